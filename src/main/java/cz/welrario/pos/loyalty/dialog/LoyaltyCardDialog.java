package cz.welrario.pos.loyalty.dialog;

import android.content.Context;

import cz.welrario.pos.R;
import cz.welrario.pos.dialog.CustomDialog;

/**
 * Asks for a loyalty card code, which the cash desk checks like a scanned code; the neutral
 * button turns to the customer instead.
 */
public class LoyaltyCardDialog extends CustomDialog {

    public interface LoyaltyCardDialogInterface {
        boolean barcodeCheck(String barcode, boolean notFoundDialog);

        void attachCustomer();
    }

    protected LoyaltyCardDialogInterface onEventListner;

    public LoyaltyCardDialog(Context context) {
        super(context);
        materialDialog.title(R.string.LoyaltyCard)
                .input(context.getString(R.string.dlg_card_number), "", (dialog, input) -> onEventListner.barcodeCheck(input.toString(), true))
                .positiveText(R.string.Ok)
                .neutralText(R.string.Customer)
                .onNeutral((dialog, which) -> onEventListner.attachCustomer());
    }

    public void setOnEventListner(LoyaltyCardDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
