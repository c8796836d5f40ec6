/*
 * Binds the items of an order to RecyclerView rows, plus one trailing footer row, and converts
 * every money amount with the exchange rate taken from Base when the adapter is built.
 * getItemViewType returns a layout resource id, which onCreateViewHolder inflates directly, so one
 * ViewHolder class serves both the item rows and the footer. onBindViewHolder first resets
 * recycled views and picks a name and takeaway icon. It then formats quantity, prices, discount
 * and note along one of two branches, chosen by whether the item's order has a dependent order,
 * and may list dependent items read from the database. Plus, minus and row taps go to the
 * CashdeskFragment set through setOnItemClickListner, which must be set before the user taps a
 * row.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import cz.welrario.pos.Constant;
import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InvoiceListRecyclerView extends RecyclerView.Adapter<InvoiceListRecyclerView.ViewHolder> {

    /**
     * Receiver for plus, minus and row taps; it stays null until setOnItemClickListner is called.
     */
    protected CashdeskFragment onItemClickListner;
    protected int resourceId;
    /**
     * The constructor and setData store the caller's list reference rather than a copy, so the
     * caller's later changes show on the next bind.
     */
    protected ArrayList<ItemsInOrder> data = new ArrayList<>();
    protected Context mContext;
    protected ViewHolder holder = null;
    protected int layout;
    /**
     * Read once in the constructor; every money amount shown is divided by its rate and followed
     * by its currency symbol.
     */
    protected ExchangeRates exchangeRate;
    protected Base base;

    public InvoiceListRecyclerView(Context mContext, ArrayList<ItemsInOrder> data, Base base) {
        this.mContext = mContext;
        this.data = data;
        this.exchangeRate = base.getCurrencyMode();
        this.base = base;
        layout = R.layout.grid_item_in_invoice;
    }

    @Override
    public long getItemId(int position) {
        // Only valid for data positions; the footer sits at position data.size() and has no model
        // behind it.
        return data.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer row, so an empty list still shows the footer.
        return data.size() + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is a layout resource id from getItemViewType, so it is inflated as is.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        ViewHolder vh = new ViewHolder(itemView);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // the last position is the footer
        if (data.size() == position) {
            // Footer views have no item fields to fill.
            return;
        }

        final ItemsInOrder iio = data.get(position);

        // Rows are recycled, so view state that is set conditionally further down is reset first:
        // on non-phone layouts plus and minus become visible again, the dependent block is hidden
        // and the name's compound drawables are cleared.
        if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)){
            holder.iiiPlus.setVisibility(View.VISIBLE);
            holder.iiiMinus.setVisibility(View.VISIBLE);
        }

        holder.iiiDependent.setVisibility(View.GONE);


        holder.counterWrapper.setVisibility(View.VISIBLE);
        holder.iiiWrapper.setClickable(true);
        holder.iiiName.setCompoundDrawables(null,null,null,null);

        // A Buttons row whose item column matches the linked item's id overrides the product name.
        // A null or empty product name shows the EmptyNameOfProduct string and skips the takeaway
        // icon.
        if (iio.getProductName() != null && !iio.getProductName().isEmpty()) {
            if (iio.getItem() != null) {
                Buttons btn = new Select().from(Buttons.class).where("item=?", iio.getItem().getId()).executeSingle();
                if (btn != null) {
                    holder.iiiName.setText(btn.getName());
                } else {
                    holder.iiiName.setText(iio.getProductName());
                }
                // The takeaway icon appears only when the item has a takeaway tax whose id differs
                // from its normal tax. The selected drawable is used when this line is marked with
                // isTaxTakeaway.
                if (iio.getItem().getTakeawayTax()!= null && !iio.getItem().getTakeawayTax().getId().equals(iio.getItem().getTax().getId())){
                    if (iio.isTaxTakeaway()){
                        holder.iiiName.setCompoundDrawablesWithIntrinsicBounds(null,null,mContext.getResources().getDrawable(R.drawable.takeaway_selected) ,null);
                    }else{
                        holder.iiiName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.takeaway), null);
                    }
                }
            } else {
                holder.iiiName.setText(iio.getProductName());
            }
        } else {
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        }


        // Items whose order has no dependent order take this branch; the else branch below handles
        // a zero and a nonzero amount separately.
        if (iio.getOrders().getDependentOrder() == null) {
            holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

            // Totals are unit price times quantity in base currency. For example, price 50 and
            // amount 2 give 100, which shows as 4.00 with rate 25.
            double price = iio.getPrice() * iio.getAmount();
            double priceDiscount = iio.getPrice_before_discount() * iio.getAmount();

            holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmount()));

            // Weighed items lose the plus and minus buttons and show the quantity with its unit;
            // the #.## pattern turns 1.256 into 1.26.
            if (iio.getItem() != null && iio.getItem().isWeigh()) {
                holder.iiiPlus.setVisibility(View.GONE);
                holder.iiiMinus.setVisibility(View.GONE);
                holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmount())
                        + " " + iio.getItem().getUnit());

                //weight per item
                if (iio.getItem() != null) {
                    // The per-unit price line is shown for weighed items unless their liability
                    // tender equals LIABILITY_TENDER_CONTAINER.
                    if (iio.getItem().isWeigh() && iio.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(String.format("%.2f", (iio.getPrice() / exchangeRate.getRate())) + " " + exchangeRate.getCurrency_symbol() + "/" + iio.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (iio.getPosNote(false) != null && !iio.getPosNote(false).isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(iio.getPosNote(false));
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            // Formatting uses %.2f in the default locale. The view named iiiPrice_before_discount
            // gets the total from getPrice, while iiiPrice, which the ViewHolder strikes through,
            // gets the total from getPrice_before_discount.
            String priceStr = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
            String priceDiscountStr = String.valueOf(String.format("%.2f", priceDiscount / exchangeRate.getRate()));
            String priceDInAmount = String.valueOf(String.format("%.2f", (iio.getDiscount_in_amount() * iio.getAmount()) / exchangeRate.getRate()));
            //zobrazenie ceny pre jeden doklad
            holder.iiiPrice_before_discount.setText(priceStr + " " + exchangeRate.getCurrency_symbol());
            holder.iiiPrice_before_discount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            //sale
            holder.iiiDiscount.setVisibility(View.GONE);
            // Discount views are hidden by default and shown only for discounted lines, when the
            // current total moves to the bottom edge.
            holder.iiiPrice.setVisibility(View.GONE);
            if (iio.isInDiscount()) {
                holder.iiiPrice_before_discount.setGravity(Gravity.START | Gravity.BOTTOM);
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiPrice.setText(priceDiscountStr + " " + exchangeRate.getCurrency_symbol());
                // If both a percent and a fixed discount are nonzero, the fixed-amount text set
                // next overwrites the percent text. The fixed amount is multiplied by the
                // quantity, so 5 off each of 3 units at rate 1 shows 15.00.
                if (iio.getDiscount() != 0.0) {
                    holder.iiiDiscount.setText(iio.getDiscountReason() + " " + String.valueOf(iio.getDiscount()) + " %");
                }
                if (iio.getDiscount_in_amount() != 0.0) {
                    holder.iiiDiscount.setText(iio.getDiscountReason() + " " + priceDInAmount + " " + exchangeRate.getCurrency_symbol());
                }
            }
        } else {

            double price;
            double priceDiscount;

            // A zero amount takes its quantity from getAmountReturn and keeps the plain
            // background. A nonzero amount uses getAmount and gives the row a distinct background
            // colour.
            if (iio.getAmount() == 0.00) {
                price = iio.getPrice() * iio.getAmountReturn();
                priceDiscount = iio.getPrice_before_discount() * iio.getAmountReturn();
                holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmountReturn()));
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

                if (iio.getItem() != null && iio.getItem().isWeigh()) {
                    holder.iiiPlus.setVisibility(View.GONE);
                    holder.iiiMinus.setVisibility(View.GONE);
                    holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmountReturn())
                            + " " + iio.getItem().getUnit());

                    //weight per item
                    if (iio.getItem() != null) {
                        if (iio.getItem().isWeigh() && iio.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE);
                            holder.iiiWeight.setText(String.format("%.2f", (iio.getPrice() / exchangeRate.getRate())) + " " + exchangeRate.getCurrency_symbol() + "/" + iio.getItem().getUnit());
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

            } else {
                price = iio.getPrice() * iio.getAmount();
                priceDiscount = iio.getPrice_before_discount() * iio.getAmount();
                holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmount()));
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));

                if (iio.getItem() != null && iio.getItem().isWeigh()) {
                    holder.iiiPlus.setVisibility(View.GONE);
                    holder.iiiMinus.setVisibility(View.GONE);
                    holder.iiiCount.setText(new DecimalFormat("#.##").format(iio.getAmount())
                            + " " + iio.getItem().getUnit());

                    //weight per item
                    if (iio.getItem() != null) {
                        if (iio.getItem().isWeigh() && iio.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE);
                            holder.iiiWeight.setText(String.format("%.2f", (iio.getPrice() / exchangeRate.getRate())) + " " + exchangeRate.getCurrency_symbol() + "/" + iio.getItem().getUnit());
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

            }

            if (iio.getPosNote(false) != null && !iio.getPosNote(false).isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(iio.getPosNote(false));
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            String priceStr = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
            String priceDiscountStr = String.valueOf(String.format("%.2f", priceDiscount / exchangeRate.getRate()));
            // The fixed discount follows the same quantity rule: getAmountReturn when the amount
            // is zero.
            String priceDInAmount = String.valueOf(String.format("%.2f", (iio.getDiscount_in_amount() * (iio.getAmount() == 0.00 ? iio.getAmountReturn() : iio.getAmount())) / exchangeRate.getRate()));
            //zobrazenie ceny pre jeden doklad
            holder.iiiPrice_before_discount.setText(priceStr + " " + exchangeRate.getCurrency_symbol());
            holder.iiiPrice_before_discount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            //sale
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);
            if (iio.isInDiscount()) {
                holder.iiiPrice_before_discount.setGravity(Gravity.START | Gravity.BOTTOM);
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiPrice.setText(priceDiscountStr + " " + exchangeRate.getCurrency_symbol());
                if (iio.getDiscount() != 0.0) {
                    holder.iiiDiscount.setText(iio.getDiscountReason() + " " + String.valueOf(iio.getDiscount()) + " %");
                }
                if (iio.getDiscount_in_amount() != 0.0) {
                    holder.iiiDiscount.setText(iio.getDiscountReason() + " " + priceDInAmount + " " + exchangeRate.getCurrency_symbol());
                }
            }
        }


        // When Base reports dependent items as locked, rows whose dependent_item column holds this
        // item's id are loaded, newest last_update first. Each is shown on its own line as an
        // arrow, the unformatted amount, the name and the converted total. If none are found, the
        // block stays hidden from the reset above.
        if (base.isDependentItemsLocked()) {
            List<ItemsInOrder> dependentOrders = new Select().from(ItemsInOrder.class).where("dependent_item=?", iio.getId()).orderBy("last_update DESC").execute();
            if (dependentOrders.size() > 0) {
                List<String> answer = new ArrayList<>();
                holder.iiiDependent.setVisibility(View.VISIBLE);
                for (ItemsInOrder dependentOrder : dependentOrders) {
                    answer.add(
                            "↳ " + (dependentOrder.getAmount()) + "x " + dependentOrder.getName() + " " +
                                    String.format("%.2f", ((dependentOrder.getPrice() * dependentOrder.getAmount()) / exchangeRate.getRate())) + " " + exchangeRate.getCurrency_symbol());
                }
                holder.dependentItems.setText(TextUtils.join("\n", answer));
            }
        }

        // Non-editable lines lose plus and minus whatever the branches above chose.
        if (!iio.isEditable()) {
            holder.iiiPlus.setVisibility(View.GONE);
            holder.iiiMinus.setVisibility(View.GONE);
        }
        // Each handler reads data.get(position) at tap time, so it acts on the item at that index
        // in the current list. A row tap is ignored while the item is in process or not editable;
        // plus and minus check only the in-process flag.
        holder.iiiWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (data.get(position).isInProcess() || !data.get(position).isEditable()) {
                    return;
                }
                onItemClickListner.editAVariantInCart(data.get(position));
            }
        });

        holder.iiiMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (data.get(position).isInProcess() ) {
                    return;
                }
                onItemClickListner.itemRemove(data.get(position));
            }
        });

        holder.iiiPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).isInProcess() ) {
                    return;
                }
                onItemClickListner.itemAdd(data.get(position));
            }
        });

    }


    @Override
    public int getItemViewType(int position) {

        // Returning layout ids as view types lets onCreateViewHolder inflate the right layout
        // without a lookup table. Every position past the data gets the footer.
        if (position < data.size()) {
            return R.layout.grid_item_in_invoice;
        }

        return R.layout.order_list_footer;
    }


    /**
     * Must be called before the user can tap a row, because the click handlers call methods on
     * this field.
     */
    public void setOnItemClickListner(CashdeskFragment onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public ItemsInOrder getItemInOrder(int pos) {
        return data.get(pos);
    }

    /**
     * setData and clear only swap the list reference; neither notifies the RecyclerView, so the
     * caller must trigger a refresh.
     */
    public void setData(ArrayList<ItemsInOrder> data) {
        this.data = data;
    }

    public ArrayList<ItemsInOrder> getData() {
        return this.data;
    }

    public void clear() {
        // A new empty list is assigned, so the list passed in earlier is left as it was.
        this.data = new ArrayList<>();
    }

    /**
     * Interface to handle interactivity between the adapter view and the parent view.
     */
    public interface CashdeskFragment {

        /**
         * This adapter calls itemAdd, itemRemove and editAVariantInCart, from the plus button, the
         * minus button and a row tap.
         */
        void itemAdd(ItemsInOrder item);

        void itemRemove(ItemsInOrder item);

        void editAVariantInCart(ItemsInOrder item);

        void toggleTakeaway(ItemsInOrder item);

        void deleteInvoiceItem(int position);

        boolean dispatchKeyEvent(KeyEvent event);

    }

    /**
     * Used for both item rows and the footer, with dragging support from the advrecyclerview base
     * class. findViewById returns null for ids missing from the inflated layout, so only item rows
     * get these fields filled.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public Long id;

        public LinearLayout counterWrapper;
        public Button swipeDelete;
        public LinearLayout swipeLayout;

        public TextView iiiCount;
        public TextView iiiPlus;
        public TextView iiiMinus;
        public TextView iiiName;
        public TextView iiiPrice;
        public TextView iiiPrice_before_discount;
        public TextView iiiDiscount;
        public TextView iiiNote;
        public TextView iiiWeight;
        public LinearLayout iiiWrapper;
        public LinearLayout iiiDependent;
        public TextView dependentItems;

        public ViewHolder(View v) {
            super(v);

            counterWrapper = (LinearLayout) v.findViewById(R.id.counter);

            swipeDelete = (Button) v.findViewById(R.id.delete);
            swipeLayout = (LinearLayout) v.findViewById(R.id.swipe);


            iiiCount = (TextView) v.findViewById(R.id.iiiCount);
            iiiPlus = (TextView) v.findViewById(R.id.iiiPlus);
            iiiMinus = (TextView) v.findViewById(R.id.iiiMinus);
            iiiName = (TextView) v.findViewById(R.id.iiiName);
            iiiPrice = (TextView) v.findViewById(R.id.iiiPrice);
            if (iiiPrice != null) {
                // The struck-through text marks this view as the total before discount.
                iiiPrice.setPaintFlags(iiiPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            iiiPrice_before_discount = (TextView) v.findViewById(R.id.iiiPrice_before_discount);
            iiiDiscount = (TextView) v.findViewById(R.id.textsale);
            iiiNote = (TextView) v.findViewById(R.id.textnote);
            iiiWeight = (TextView) v.findViewById(R.id.textweight);
            iiiWrapper = (LinearLayout) v.findViewById(R.id.iiiWrapper);
            iiiDependent = (LinearLayout) v.findViewById(R.id.iiiDependent);
            dependentItems = (TextView) v.findViewById(R.id.dependentItems);

        }

    }

}
