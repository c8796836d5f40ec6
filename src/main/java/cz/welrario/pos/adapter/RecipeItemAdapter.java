/*
 * Shows a recipe's entries in a RecyclerView and, in editable mode, lets the user change or remove
 * them. Edits replace or remove items in the very list passed to the constructor, so the caller's
 * list changes too. After each edit the adapter redraws all rows and calls changed(), which runs
 * the optional change listener. setEditable switches the mode and rebinds every row.
 */
package cz.welrario.pos.adapter;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.RecipeEntry;

/**
 * Rows of a recipe: element name and quantity with its unit. When editable, tapping the quantity
 * asks for a new one and the cross removes the row; both edit the given list in place and then
 * run the change listener.
 */
public class RecipeItemAdapter extends RecyclerView.Adapter<RecipeItemAdapter.ViewHolder> {

    protected ArrayList<RecipeEntry> entries;
    protected boolean editable;
    /**
     * Optional; while null, edits happen without notice.
     */
    protected Runnable onRecipeChangedListener;

    public RecipeItemAdapter(ArrayList<RecipeEntry> entries, boolean editable) {
        this.entries = entries;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setOnRecipeChangedListener(Runnable onRecipeChangedListener) {
        this.onRecipeChangedListener = onRecipeChangedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recipe_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecipeEntry entry = entries.get(position);
        Element element = entry.getElement();
        String unit = element.getUnitShortcut();
        holder.name.setText(element.getName());
        // stripTrailingZeros drops zeros after the point, and toPlainString avoids exponent
        // notation. So 2.50 shows as 2.5, and 100.0 shows as 100 rather than 1E+2.
        holder.quantity.setText(BigDecimal.valueOf(entry.getQuantity()).stripTrailingZeros().toPlainString() + (unit != null ? " " + unit : ""));
        // A disabled quantity does not respond to taps, so the edit dialog only opens in editable
        // mode.
        holder.quantity.setEnabled(editable);
        holder.remove.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(v -> {
            // The position is read at tap time, not at bind time, because earlier removals shift
            // the rows.
            entries.remove(holder.getAdapterPosition());
            notifyDataSetChanged();
            changed();
        });
        holder.quantity.setOnClickListener(v -> new MaterialDialog.Builder(v.getContext())
                .title(element.getName())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input("", String.valueOf(entry.getQuantity()), (dialog, input) -> {
                    try {
                        // A comma is accepted as the decimal separator, so 1,5 becomes 1.5. Zero,
                        // negative or unreadable input closes the dialog and leaves the list
                        // unchanged.
                        double quantity = Double.parseDouble(input.toString().replace(',', '.'));
                        if (quantity > 0) {
                            // The entry is replaced by a new RecipeEntry rather than changed in
                            // place.
                            entries.set(holder.getAdapterPosition(), new RecipeEntry(element, quantity));
                            notifyDataSetChanged();
                            changed();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                })
                .show());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    protected void changed() {
        if (onRecipeChangedListener != null) {
            onRecipeChangedListener.run();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, quantity, remove;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.recipe_item_name);
            quantity = view.findViewById(R.id.recipe_item_quantity);
            remove = view.findViewById(R.id.recipe_item_remove);
        }
    }
}
