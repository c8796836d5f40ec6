package cz.welrario.pos.welrarioDialog;

import android.content.Context;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.dialog.FancyDialog;

/**
 * A FancyDialog with a message. Type Constant.DIALOG_INFO gets an information title, any other
 * type an error title.
 */
public class WelrarioDialog extends FancyDialog {
    public WelrarioDialog(Context context, String message, int type) {
        super(context);
        setTitle(context.getString(type == Constant.DIALOG_INFO ? R.string.dlg_info : R.string.dlg_error));
        setMessage(message);
        setIcon(context.getResources().getDrawable(R.drawable.ic_welrario_s));
    }
}
