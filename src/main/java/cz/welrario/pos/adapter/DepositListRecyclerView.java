/*
 * Feeds a RecyclerView with one row per DepositElement plus a trailing footer. getItemViewType
 * returns a layout resource, onCreateViewHolder inflates exactly that layout, and onBindViewHolder
 * fills element rows only. Costs are converted with the ExchangeRates given at construction. Taps
 * on a row, on its minus or on its plus go to the CashdeskFragment set with setOnItemClickListner,
 * which must be set before any tap.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ExchangeRates;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Lists the elements of a stock deposit (amount, cost and note), plus one footer row after the
 * last element, in the rows of the cash-desk cart.
 */
public class DepositListRecyclerView extends RecyclerView.Adapter<DepositListRecyclerView.ViewHolder> {

    /**
     * Receives the row taps; set through setOnItemClickListner.
     */
    protected CashdeskFragment onItemClickListner;
    protected ArrayList<DepositElement> data;
    protected ExchangeRates exchangeRate;

    public DepositListRecyclerView(Context context, ArrayList<DepositElement> data, ExchangeRates exchangeRate) {
        this.data = data;
        this.exchangeRate = exchangeRate;
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so an empty deposit still shows it.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate it without a
        // lookup.
        return position < data.size() ? R.layout.grid_item_in_invoice : R.layout.order_list_footer;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The footer has nothing to bind; its holder fields are only looked up by id.
        if (position == data.size()) {
            return;
        }
        final DepositElement item = data.get(position);
        Element element = item.getElement();
        String symbol = " " + exchangeRate.getCurrency_symbol();
        // The stored cost divided by the rate gives the display currency. A cost of 100 at rate 25
        // is 4.00, and an amount of 3 shows 12.00 as the line total.
        double cost = element.getCost() / exchangeRate.getRate();

        holder.iiiName.setText(element.getName());
        // Up to two decimals, with trailing zeros dropped: 1.5 shows as 1.5 and 2.0 shows as 2.
        holder.iiiCount.setText(new DecimalFormat("#.##").format(item.getAmount()));
        // String.format uses the default locale, so the decimal separator follows the device
        // setting.
        holder.iiiPrice_before_discount.setText(String.format("%.2f", cost * item.getAmount()) + symbol);
        // Only the line total stays visible; the price and discount views are hidden for deposit
        // rows.
        holder.iiiPrice.setVisibility(View.GONE);
        holder.iiiDiscount.setVisibility(View.GONE);
        // The weight field carries the unit cost. When the element has a unit shortcut, a slash
        // and the shortcut follow the currency symbol.
        holder.iiiWeight.setText(String.format("%.2f", cost) + symbol + (element.getUnitShortcut() != null ? "/" + element.getUnitShortcut() : ""));
        holder.iiiNote.setVisibility(item.getNote() == null || item.getNote().isEmpty() ? View.GONE : View.VISIBLE);
        holder.iiiNote.setText(item.getNote());

        holder.iiiWrapper.setOnClickListener(v -> onItemClickListner.editAVariantInCart(item));
        holder.iiiMinus.setOnClickListener(v -> onItemClickListner.itemRemove(item));
        holder.iiiPlus.setOnClickListener(v -> onItemClickListner.itemAdd(item));
    }

    public void setOnItemClickListner(CashdeskFragment onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public DepositElement getItemInOrder(int pos) {
        return data.get(pos);
    }

    public void setData(ArrayList<DepositElement> data) {
        // Replaces the list without notifying, so the caller must notify the adapter.
        this.data = data;
    }

    /**
     * Callbacks of the rows to the warehouse screen.
     */
    public interface CashdeskFragment {

        void itemAdd(DepositElement item);

        void itemRemove(DepositElement item);

        void editAVariantInCart(DepositElement item);

        void deleteInvoiceItem(int position);

        boolean dispatchKeyEvent(KeyEvent event);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView iiiCount, iiiPlus, iiiMinus, iiiName, iiiPrice, iiiPrice_before_discount, iiiDiscount, iiiNote, iiiWeight;
        LinearLayout iiiWrapper;

        public ViewHolder(View v) {
            super(v);
            iiiCount = v.findViewById(R.id.iiiCount);
            iiiPlus = v.findViewById(R.id.iiiPlus);
            iiiMinus = v.findViewById(R.id.iiiMinus);
            iiiName = v.findViewById(R.id.iiiName);
            iiiPrice = v.findViewById(R.id.iiiPrice);
            iiiPrice_before_discount = v.findViewById(R.id.iiiPrice_before_discount);
            iiiDiscount = v.findViewById(R.id.textsale);
            iiiNote = v.findViewById(R.id.textnote);
            iiiWeight = v.findViewById(R.id.textweight);
            iiiWrapper = v.findViewById(R.id.iiiWrapper);
        }
    }
}
