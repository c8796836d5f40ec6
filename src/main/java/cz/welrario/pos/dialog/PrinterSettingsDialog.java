/*
 * Reuses the AddPrinterDialog form for an existing printer and shows its connection state.
 * Auto-dismiss is off: save and delete close the dialog themselves before notifying the listener.
 * The test print button stays open, disables itself and waits for the caller's completion
 * callback.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Printers;

/**
 * The printer form for an existing printer, with its connection state, delete and a test print.
 * The test print button stays disabled until the caller runs the given Runnable.
 */
public class PrinterSettingsDialog extends AddPrinterDialog {

    public interface OnPrinterChangedListener {
        void onPrinterSaved();

        void onPrinterDeleted();
    }

    public interface OnTestPrintListener {
        void onTestPrint(Runnable onComplete);
    }

    protected OnPrinterChangedListener onPrinterChangedListener;
    protected OnTestPrintListener onTestPrintListener;

    public PrinterSettingsDialog(Context context, Printers printer, Base base, boolean connected) {
        // The protected constructor fills the form from this printer instead of a new one.
        super(context, printer, base);
        TextView status = view.findViewById(R.id.printer_status);
        status.setVisibility(View.VISIBLE);
        status.setText(connected ? R.string.dlg_printer_connected : R.string.dlg_printer_not_connected);
        // With autoDismiss off, each handler decides when to close, so a test print leaves the
        // dialog open.
        materialDialog.title(printer.getPrinter_name())
                .autoDismiss(false)
                .negativeText(R.string.dlg_delete)
                .neutralText(R.string.dlg_test_print)
                .onPositive((dialog, which) -> {
                    // save() stores the form values before the listener is told.
                    save();
                    dialog.dismiss();
                    onPrinterChangedListener.onPrinterSaved();
                })
                .onNegative((dialog, which) -> {
                    // The backoffice delete runs before the local delete.
                    base.deletePrinterFromBo(printer);
                    printer.delete();
                    dialog.dismiss();
                    onPrinterChangedListener.onPrinterDeleted();
                })
                .onNeutral((dialog, which) -> {
                    // The button stays disabled until the listener runs the Runnable, so repeated
                    // taps cannot start overlapping test prints.
                    View button = dialog.getActionButton(DialogAction.NEUTRAL);
                    button.setEnabled(false);
                    onTestPrintListener.onTestPrint(() -> button.setEnabled(true));
                });
    }

    public void setOnPrinterChangedListener(OnPrinterChangedListener onPrinterChangedListener) {
        this.onPrinterChangedListener = onPrinterChangedListener;
    }

    public void setOnTestPrintListener(OnTestPrintListener onTestPrintListener) {
        this.onTestPrintListener = onTestPrintListener;
    }
}
