/*
 * Binds a fixed list of payment options to rows inflated from a layout the caller supplies. Holder
 * finds each row's label with firstTextView once, when the row is created. onBindViewHolder then
 * sets the name, the selected state and the opacity, based on the one selected option given to the
 * constructor.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.welrario.pos.models.PaymentOptions;

import java.util.ArrayList;

/**
 * Payment methods shown on the customer display. Each row is the given layout; the name goes
 * into its first TextView, and the chosen method is drawn selected while the others are dimmed.
 */
public class CustomerDisplayPaymentsAdapterItems extends RecyclerView.Adapter<CustomerDisplayPaymentsAdapterItems.Holder> {
    private final ArrayList<PaymentOptions> data;
    private final Context context;
    private final int layout;
    /**
     * May be null; then no row is selected and none is dimmed.
     */
    private final PaymentOptions selected;

    public CustomerDisplayPaymentsAdapterItems(ArrayList<PaymentOptions> data, Context context, int layout, PaymentOptions selected) {
        this.data = data;
        this.context = context;
        this.layout = layout;
        this.selected = selected;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View view) {
            super(view);
            name = firstTextView(view);
        }
    }

    /**
     * Searches depth-first in child order, so the first TextView in layout order wins. It returns
     * null when the row has no TextView, and the bind then leaves the text untouched.
     */
    private static TextView firstTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstTextView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PaymentOptions option = data.get(position);
        if (holder.name != null) holder.name.setText(option.getName());
        // Matched by cloud id, so a different instance of the same method still counts as
        // selected.
        boolean isSelected = selected != null && selected.getCloudId() == option.getCloudId();
        holder.itemView.setSelected(isSelected);
        // Unselected rows drop to 40 % opacity only while some method is chosen.
        holder.itemView.setAlpha(selected == null || isSelected ? 1f : 0.4f);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
