/*
 * Shows a form for label count, template and print method. Each radio button is enabled only when
 * its printer exists, and one is checked initially. Print passes the count, template text and
 * "label" or "receipt" to the listener.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

/**
 * Asks for the number of labels, the label template and where to print: "label" (label printer,
 * template from the backoffice) or "receipt" (receipt printer). Only printers that are set up can
 * be chosen.
 */
public class PrintLabelDialog extends CustomDialog {

    public interface PrintLabelDialogListener {
        void onPrintLabelConfirmed(int amount, String template, String method);
    }

    public PrintLabelDialog(Context context, PrintLabelDialogListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_print_label, null);
        EditText count = view.findViewById(R.id.label_count);
        EditText template = view.findViewById(R.id.label_template);
        RadioButton label = view.findViewById(R.id.label_method_label);
        RadioButton receipt = view.findViewById(R.id.label_method_receipt);
        // The label option needs a label printer, and the receipt option needs an invoice printer.
        label.setEnabled(MyApplication.getPrinterForLabel() != null);
        receipt.setEnabled(MyApplication.getInvoicePrinter() != null);
        (label.isEnabled() ? label : receipt).setChecked(true);
        materialDialog.title(R.string.PrintLabel)
                .customView(view, true)
                .positiveText(R.string.Print)
                .negativeText(R.string.Back)
                .onPositive((dialog, which) -> {
                    // An empty or non-numeric count falls back to 1.
                    int amount = 1;
                    try {
                        amount = Integer.parseInt(count.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    // When the receipt button is not checked, the method is "label".
                    listener.onPrintLabelConfirmed(amount, template.getText().toString(), receipt.isChecked() ? "receipt" : "label");
                });
    }
}
