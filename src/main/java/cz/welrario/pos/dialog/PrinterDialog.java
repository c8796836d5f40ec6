/*
 * Shows a printer's name, model and address, and offers delete. Delete removes the printer from
 * the backoffice, then locally, then notifies the listener.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Printers;

/**
 * Shows a label printer (model and address) and lets the user delete it.
 */
public class PrinterDialog extends CustomDialog {

    public interface OnPrinterDeletedListener {
        void onPrinterDeleted();
    }

    /**
     * Must be set before delete is pressed, because the handler calls it without a null check.
     */
    protected OnPrinterDeletedListener onPrinterDeletedListener;

    public PrinterDialog(Context context, Printers printer, Base base) {
        super(context);
        // A null address shows as an empty second line.
        materialDialog.title(printer.getPrinter_name())
                .content(printer.getPrinter_model() + "\n" + (printer.getMacAddress() != null ? printer.getMacAddress() : ""))
                .negativeText(R.string.dlg_delete)
                .onNegative((dialog, which) -> {
                    // The backoffice delete uses the printer before its local delete.
                    base.deletePrinterFromBo(printer);
                    printer.delete();
                    onPrinterDeletedListener.onPrinterDeleted();
                })
                .neutralText(R.string.Back);
    }

    public void setOnPrinterDeletedListener(OnPrinterDeletedListener onPrinterDeletedListener) {
        this.onPrinterDeletedListener = onPrinterDeletedListener;
    }
}
