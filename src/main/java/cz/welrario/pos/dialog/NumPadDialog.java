package cz.welrario.pos.dialog;

import android.content.Context;
import android.text.InputType;

import cz.welrario.pos.R;

/**
 * Asks for a whole number and passes it to callback, which is read when the user confirms.
 * setToogle(true) also allows negative numbers.
 */
public class NumPadDialog extends CustomDialog {

    public interface NumPadDialogInterface {
        void numPadEnter(Integer value);
    }

    public NumPadDialogInterface callback;

    public NumPadDialog(Context context) {
        super(context);
        materialDialog.title(R.string.Number)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input("", "", false, (dialog, input) -> {
                    try {
                        callback.numPadEnter(Integer.valueOf(input.toString()));
                    } catch (NumberFormatException ignored) {
                        // A lone "-" is not a number and is dropped.
                    }
                })
                .positiveText(R.string.Ok)
                .negativeText(R.string.Back);
    }

    public void setToogle(boolean toogle) {
        materialDialog.inputType(InputType.TYPE_CLASS_NUMBER | (toogle ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
    }
}
