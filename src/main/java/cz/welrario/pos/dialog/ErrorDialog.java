package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

/**
 * A FancyDialog for errors: white icons (see FancyDialog.setType) on a red background.
 */
public class ErrorDialog extends FancyDialog {
    public ErrorDialog(Context context) {
        super(context);
        icon.setBackgroundColor(context.getResources().getColor(R.color.md_red_600));
    }
}
