/*
 * A PIN pad on a dialog: the constructor looks up the keypad, four step indicators, a confirm
 * button and a clear control in the dialog's custom view and wires their listeners. Digit taps go
 * through handlerLoginPost into calcAddNumber, which appends to pin and lights one step indicator
 * per digit. The confirm button runs the caller's listener, which can read the digits through
 * getPin. The pin and all view fields are static, so every instance shares them, and the pin
 * outlives a dismissed dialog until clearPin runs.
 */
package cz.welrario.pos.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;

/**
 * Numeric PIN pad on a dialog. Up to four digits go into the static pin. The four step buttons
 * light up one per digit, and confirmButton is enabled once the fourth digit is in.
 */
public class LockScrener {

    MaterialDialog lockDialog;
    private Context context;
    /**
     * The dialog's custom view must already hold all these view IDs. Because the view fields are
     * static, building a second instance repoints them to the new dialog's views, and listeners of
     * older instances then compare taps against the new buttons.
     */
    public LockScrener(MaterialDialog lockDialog, View.OnClickListener listener, Context context) {
        this.context = context;
        this.lockDialog = lockDialog;
        calc1 = lockDialog.getCustomView().findViewById(R.id.button21);
        calc2 = lockDialog.getCustomView().findViewById(R.id.button22);
        calc3 = lockDialog.getCustomView().findViewById(R.id.button23);
        calc4 = lockDialog.getCustomView().findViewById(R.id.button24);
        calc5 = lockDialog.getCustomView().findViewById(R.id.button25);
        calc6 = lockDialog.getCustomView().findViewById(R.id.button26);
        calc7 = lockDialog.getCustomView().findViewById(R.id.button27);
        calc8 = lockDialog.getCustomView().findViewById(R.id.button28);
        calc9 = lockDialog.getCustomView().findViewById(R.id.button29);
        calc0 = lockDialog.getCustomView().findViewById(R.id.button31);

        step1 = lockDialog.getCustomView().findViewById(R.id.button17);
        step2 = lockDialog.getCustomView().findViewById(R.id.button18);
        step3 = lockDialog.getCustomView().findViewById(R.id.button19);
        step4 = lockDialog.getCustomView().findViewById(R.id.button20);
        confirmButton = lockDialog.getCustomView().findViewById(R.id.button33);

        // The caller's listener is attached unchanged, so what confirming does, such as checking
        // the PIN or dismissing, is up to the caller.
        confirmButton.setOnClickListener(listener);
        clear = lockDialog.getCustomView().findViewById(R.id.textView38);
        clear.setOnClickListener(cancelListener);


        calc1.setOnClickListener(handlerLoginPost);
        calc2.setOnClickListener(handlerLoginPost);
        calc3.setOnClickListener(handlerLoginPost);
        calc4.setOnClickListener(handlerLoginPost);
        calc5.setOnClickListener(handlerLoginPost);
        calc6.setOnClickListener(handlerLoginPost);
        calc7.setOnClickListener(handlerLoginPost);
        calc8.setOnClickListener(handlerLoginPost);
        calc9.setOnClickListener(handlerLoginPost);
        calc0.setOnClickListener(handlerLoginPost);
        step1.setEnabled(false);
        step2.setEnabled(false);
        step3.setEnabled(false);
        step4.setEnabled(false);
        // pin is not reset here, so four digits left over from an earlier dialog leave confirm
        // enabled while the step indicators start dark; an empty pin starts it disabled.
        confirmButton.setEnabled(pin.length() == 4);
    }







    static Button calc1;
    static Button calc2;
    static Button calc3;
    static Button calc4;
    static Button calc5;
    static Button calc6;
    static Button calc7;
    static Button calc8;
    static Button calc9;
    static Button calc0;

    static Button confirmButton;
    static TextView clear;
    static TextView calcclear;
    static Button step1;
    static Button step2;
    static Button step3;
    static Button step4;


    /**
     * Returns the digits typed so far, or "" after clearPin, and stays readable after the dialog
     * is dismissed.
     */
    public static String getPin() {
        return pin;
    }



    /**
     * Resets the entry without dismissing the dialog; cancelListener calls it before dismissing.
     */
    public void clearPin(){
        confirmButton.setEnabled(false);
        pin = "";
        step1.setEnabled(false);
        step2.setEnabled(false);
        step3.setEnabled(false);
        step4.setEnabled(false);
    }

    /**
     * Casting context to MainBackofficeActivity for the beep means the constructor's context must
     * be that activity, or the first tap throws ClassCastException. Once four digits are in,
     * further taps only beep. Buttons are matched by identity against the static fields.
     */
    View.OnClickListener handlerLoginPost = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainBackofficeActivity)context).beep();

            if (pin.length() < 4) {
                if (v == calc1) {
                    calcAddNumber("1");
                } else if (v == calc2) {
                    calcAddNumber("2");
                } else if (v == calc3) {
                    calcAddNumber("3");
                } else if (v == calc4) {
                    calcAddNumber("4");
                } else if (v == calc5) {
                    calcAddNumber("5");
                } else if (v == calc6) {
                    calcAddNumber("6");
                } else if (v == calc7) {
                    calcAddNumber("7");
                } else if (v == calc8) {
                    calcAddNumber("8");
                } else if (v == calc9) {
                    calcAddNumber("9");
                } else if (v == calc0) {
                    calcAddNumber("0");
                }
            }
        }
    };

    /**
     * The clear control drops the whole entry and closes the dialog, rather than removing one
     * digit.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainBackofficeActivity)context).beep();
            clearPin();
            lockDialog.dismiss();
        }
    };




    /**
     * Static, so one value is shared by every instance and kept across dialogs.
     */
    static String pin = "";

    /**
     * There is no length check here; the four-digit limit is kept by handlerLoginPost. For
     * example, pin "12" plus "7" gives "127", length 3, so only step3 is switched on, because
     * steps 1 and 2 were lit by earlier calls. A length past four matches no case and changes
     * nothing.
     */
    public void calcAddNumber(String number) {
        pin = pin + number;
        switch (pin.length()){
            case 1:
                step1.setEnabled(true);
                break;
            case 2:
                step2.setEnabled(true);
                break;
            case 3:
                step3.setEnabled(true);
                break;
            case 4:
                step4.setEnabled(true);
                confirmButton.setEnabled(true);
                break;
        }
    }

    public MaterialDialog getLockDialog() {
        return lockDialog;
    }
}
