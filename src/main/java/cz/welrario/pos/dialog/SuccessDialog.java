package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

/**
 * A FancyDialog whose white icons (see FancyDialog.setType) sit on a green background.
 */
public class SuccessDialog extends FancyDialog {
    public SuccessDialog(Context context) {
        super(context);
        icon.setBackgroundColor(context.getResources().getColor(R.color.app_green));
    }
}
