/*
 * Loads the item's selectable modifiers and the line's current ones and shows them as a
 * multi-choice list. On Save, the line's modifier links are deleted and recreated from the checked
 * positions, and the listener redraws the cart.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.utils.Utils;

/**
 * Offers the active modifiers of the line's item with the line's current ones checked. Saving
 * replaces the line's modifier links with the checked ones and asks the caller to redraw the cart.
 */
public class ModifierDialog extends CustomDialog {

    public interface ModifierDialogInterface {
        void initViewIII();
    }

    /**
     * Must be set before saving, because the callback calls it without a null check.
     */
    protected ModifierDialogInterface onEventListner;

    public ModifierDialog(Context context, ItemsInOrder line) {
        super(context);
        // Keeps modifiers that are active and in an active group of the line's item, ordered by
        // group ordinal and then by modifier ordinal. The callback indexes this list by position.
        List<Modifier> modifiers = new Select().from(Modifier.class)
                .as("m")
                .join(ModifierGroup.class).as("mg").on("m.modifier_group=mg.id")
                .where("m.active = ?", 1)
                .where("mg.active = ?", 1)
                .where("mg.item = ?", line.getItem().getId())
                .orderBy("mg.ordinal_number ASC, m.ordinal_number ASC")
                .execute();
        List<Modifier> current = line.getModifiers();
        List<String> labels = new ArrayList<>();
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < modifiers.size(); i++) {
            Modifier m = modifiers.get(i);
            // Same wording and sign as ItemsInOrder.getModifiersNote/getModifiersExtraPrice.
            boolean without = "nooption".equals(m.getModifierGroup().getType());
            // Example: a modifier with extra price 20 in a "nooption" group gets "  -" and the
            // normalized 20; a null or 0 price adds nothing.
            String price = m.getExtraPrice() == null || m.getExtraPrice() == 0 ? "" : (without ? "  -" : "  +") + Utils.normalizeMoney(m.getExtraPrice());
            labels.add((without ? "bez " : "") + m.getName() + price);
            // Whether a modifier is checked depends on Modifier.equals matching the instances from
            // the line.
            if (current.contains(m)) {
                checked.add(i);
            }
        }
        materialDialog.items(labels)
                .itemsCallbackMultiChoice(checked.toArray(new Integer[0]), (dialog, which, text) -> {
                    // All links are deleted first, so unchecked modifiers disappear and re-checked
                    // ones are not duplicated.
                    new Delete().from(ModifierItemOrder.class).where("item_order = ?", line.getId()).execute();
                    for (Integer i : which) {
                        ModifierItemOrder link = new ModifierItemOrder();
                        link.setItemOrder(line);
                        link.setModifier(modifiers.get(i));
                        link.save();
                    }
                    onEventListner.initViewIII();
                    return true;
                })
                .positiveText(R.string.Save)
                .negativeText(R.string.Back);
    }

    public void setOnEventListner(ModifierDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
