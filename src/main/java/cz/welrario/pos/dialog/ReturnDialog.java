/*
 * Shows a two-row list and sends the chosen row to the listener set through setOnEventListner;
 * Back only closes the dialog.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

/**
 * Asks whether the whole transaction or only some of its items are returned.
 */
public class ReturnDialog extends CustomDialog {

    public interface DialogReturnInterface {
        void fullReturn();

        void partialReturn();
    }

    /**
     * Must be set before a row is tapped, since the callback calls it without a null check.
     */
    protected DialogReturnInterface onEventListner;

    public ReturnDialog(Context context) {
        super(context);
        materialDialog.title(R.string.ReturnTransation)
                .items(context.getString(R.string.dlg_return_full), context.getString(R.string.dlg_return_partial))
                .itemsCallback((dialog, view, which, text) -> {
                    // Row 0 is the full-return label; every other index goes to partialReturn.
                    if (which == 0) {
                        onEventListner.fullReturn();
                    } else {
                        onEventListner.partialReturn();
                    }
                })
                .neutralText(R.string.Back);
    }

    public void setOnEventListner(DialogReturnInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
