/*
 * Builds one label per variant of the master and shows them as a list. A tap looks up the variant
 * at the same position and passes it to initProductToOrder with amount 1.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.utils.Utils;

/**
 * Lists the variants of a master item. A pick goes through initProductToOrder with amount 1, so a
 * weighed variant still gets the scale dialog.
 */
public class MasterVariantDialog extends CustomDialog {

    public interface MasterVariantDialogInterface {
        void initProductToOrder(Items item, double amount);

        void addVariantToOrder(Items item, double amount, ItemsInOrder dependency, ItemsInOrder itemsInOrder, boolean createEditableOrderIfNeeded);
    }

    /**
     * Must be set before a variant is tapped, because the callback calls it without a null check.
     */
    protected MasterVariantDialogInterface onEventListner;

    public MasterVariantDialog(Context context, Items master) {
        super(context);
        List<Items> variants = master.getVariants();
        List<String> labels = new ArrayList<>();
        for (Items variant : variants) {
            // A variant without a price shows only its name; otherwise two spaces and the
            // normalized price follow.
            labels.add(variant.getPrice() == null ? variant.getName() : variant.getName() + "  " + Utils.normalizeMoney(variant.getPrice()));
        }
        // The tap position indexes variants directly, because labels were built from variants in
        // the same order.
        materialDialog.items(labels)
                .itemsCallback((dialog, view, which, text) -> onEventListner.initProductToOrder(variants.get(which), 1))
                .neutralText(R.string.Back);
    }

    public void setOnEventListner(MasterVariantDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
