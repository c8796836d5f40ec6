package cz.welrario.pos.dialog;

import android.content.Context;

/**
 * The plain FancyDialog: accent icons on the layout's own background.
 */
public class InfoDialog extends FancyDialog {
    public InfoDialog(Context context) {
        super(context);
    }
}
