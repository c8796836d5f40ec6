/*
 * Turns each scan result into a label and shows the labels as a list. The index of the tapped row
 * picks the same result back out of results, and the listener must be set before any row is
 * tapped.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.R;
import cz.welrario.pos.models.BarcodeScanResult;

/**
 * Lets the user pick one of several rows a scanned code matched (items or customers).
 */
public class SelectItemDialog extends CustomDialog {

    public interface SelectItemDialogInterface {
        void onItemSelected(BarcodeScanResult result);
    }

    protected SelectItemDialogInterface onEventListner;

    public SelectItemDialog(Context context, List<BarcodeScanResult> results) {
        super(context);
        List<String> labels = new ArrayList<>();
        for (BarcodeScanResult result : results) {
            // Customer rows get a localized "Customer: " prefix so they stand apart from items
            // with the same name, e.g. "Customer: <name>".
            labels.add(result.getType() == BarcodeScanResult.ResultType.CUSTOMER
                    ? context.getString(R.string.Customer) + ": " + result.getName() : result.getName());
        }
        // labels is built in the order of results, so which indexes results directly.
        materialDialog.title(R.string.dlg_select_item)
                .items(labels)
                .itemsCallback((dialog, view, which, text) -> onEventListner.onItemSelected(results.get(which)))
                .neutralText(R.string.Back);
    }

    public void setOnEventListner(SelectItemDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
