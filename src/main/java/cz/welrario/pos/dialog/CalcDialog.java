package cz.welrario.pos.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The keypad logic behind the caller's own keys: a Button types its text ("," types "."; "±"
 * toggles the sign), any other view (the backspace image) deletes, and a long click clears. The
 * keys act on the text view set last. After restart() the first typed key replaces the value
 * shown.
 */
public class CalcDialog {

    public interface CalcDialogInterface {
        void calcAddChar(String character, TextView textView);

        void calcToggleOperator(TextView textView);

        void calcClear(TextView textView);

        void calcBack(TextView textView);
    }

    protected CalcDialogInterface onEventListner;
    protected TextView textView;
    protected boolean replaceOnNextKey;

    public View.OnClickListener calcHandler = v -> {
        if (!(v instanceof Button)) {
            replaceOnNextKey = false;
            onEventListner.calcBack(textView);
            return;
        }
        String key = ((Button) v).getText().toString();
        if (key.equals("±")) {
            onEventListner.calcToggleOperator(textView);
            return;
        }
        if (replaceOnNextKey) {
            clear();
        }
        // The listener compares the dot by reference, so the literal is passed.
        onEventListner.calcAddChar(key.equals(",") || key.equals(".") ? "." : key, textView);
    };

    public View.OnLongClickListener calcLongHandler = v -> {
        clear();
        return true;
    };

    public void setOnEventListner(CalcDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void restart() {
        replaceOnNextKey = true;
    }

    public void clear() {
        replaceOnNextKey = false;
        onEventListner.calcClear(textView);
    }
}
