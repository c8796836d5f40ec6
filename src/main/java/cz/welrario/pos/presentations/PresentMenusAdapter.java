/*
 * Builds one list row per order item, showing its amount, name, converted prices, discount,
 * per-unit weight price, note and, when enabled, its sub-items. getView inflates a fresh row on
 * each call, fills a ViewHolder and then takes one of three paths. Rows of an ordinary order use
 * the item's amount. Rows of a return order use the returned amount when nothing is left on the
 * item, otherwise the remaining amount on a light red background. Every money value is divided by
 * the rate of the exchange rate read from base in the constructor and followed by its currency
 * symbol.
 */
package cz.welrario.pos.presentations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.Constant;
import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of an order with their prices, discounts and dependent items
 */
public class PresentMenusAdapter extends ArrayAdapter<ItemsInOrder> {

    /**
     * Used to get the layout inflater and the placeholder name string.
     */
    private Context mContext;
    /**
     * Layout inflated for every row; it must contain each view id looked up in getView, since most
     * of them are used without a null check.
     */
    int resourceId;
    /**
     * Same list handed to the superclass, which getItem(position) reads.
     */
    ArrayList<ItemsInOrder> data;
    /**
     * Read once from base.getBasedCurrency(); its rate divides every displayed amount and its
     * symbol follows every price.
     */
    ExchangeRates exchangeRate;
    protected Base base;
    private LayoutInflater mInflater;

    /**
     * base must not be null, because its base currency is read right here.
     */
    public PresentMenusAdapter(Context context, int resource, ArrayList<ItemsInOrder> objects, Base base) {
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data = objects;
        exchangeRate = base.getBasedCurrency();
        this.base = base;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so an id follows the position rather than the item when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The item's order is dereferenced further down to detect a return, so each item needs a
        // non-null order.
        final ItemsInOrder itemInOrder = getItem(position);

        // 2. create row
        convertView = inflater.inflate(resourceId, parent, false);

        // 3. create new ViewHolder
        final ViewHolder holder = new ViewHolder();
        holder.iiiCount = convertView.findViewById(R.id.iiiCount);
        holder.iiiName = convertView.findViewById(R.id.iiiName);
        holder.iiiPrice = convertView.findViewById(R.id.iiiPrice);
        // Only this view is null-checked; the strike-through marks it as the struck-out price
        // shown beside a discounted total.
        if (holder.iiiPrice != null) {
            holder.iiiPrice.setPaintFlags(holder.iiiPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        holder.iiiDiscount = convertView.findViewById(R.id.textsale);
        holder.iiiWeight = convertView.findViewById(R.id.textweight);
        holder.iiiNote = convertView.findViewById(R.id.textnote);
        holder.iiiBeforeDiscount = convertView.findViewById(R.id.iiiPriceBeforeDiscount);
        holder.iiiWrapper = convertView.findViewById(R.id.iiiWrapper);
        holder.iiiDependent = convertView.findViewById(R.id.iiiDependent);
        holder.dependentItems = convertView.findViewById(R.id.dependentItems);
        // The holder is stored on the row, though each call builds a new holder for the row it
        // just inflated.
        convertView.setTag(holder);

        // 4. name of product
        if(itemInOrder.getProductName() != null && !itemInOrder.getProductName().isEmpty()) {

            if(itemInOrder.getItem() != null) {
                // A Buttons record linked to the item replaces the product name, but only when the
                // product name is non-empty; otherwise the placeholder below is used even if such
                // a record exists.
                Buttons b = new Select().from(Buttons.class).where("item=?", itemInOrder.getItem().getId()).executeSingle();
                if (b != null) {
                    holder.iiiName.setText(b.getName());
                } else holder.iiiName.setText(itemInOrder.getProductName());
            } else {
                holder.iiiName.setText(itemInOrder.getProductName());
            }

        } else {
            // A null or empty product name shows a placeholder string.
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        }

        // 5.1 If order is not return
        boolean is_return = itemInOrder.getOrders().getDependentOrder() != null;
        // An item counts as part of a return when its order has a dependent order; this picks
        // between the ordinary and the two return layouts below.
        if(!is_return) {

            // calculate final price after discounts & othet action
            double price = itemInOrder.getPrice() * itemInOrder.getAmount();
            // Line totals are per-unit price times amount: price 50, pre-discount price 60 and
            // amount 2 give 100 and 120.
            double price_before_discount = itemInOrder.getPrice_before_discount() * itemInOrder.getAmount();

            // 1. Set title for amount
            holder.iiiCount.setText(new DecimalFormat("#.##").format(itemInOrder.getAmount()));

            // For weighed items the count carries the unit; "#.##" keeps at most two decimals and
            // drops trailing zeros, so 2.0 shows as "2" and 1.5 as "1.5".
            if(itemInOrder.getItem() != null && itemInOrder.getItem().isWeigh()) {

                holder.iiiCount.setText(new DecimalFormat("#.##").format(itemInOrder.getAmount()) + " " + itemInOrder.getItem().getUnit());

                // kontrola jeslti je zbozi vazene -
                // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                if(itemInOrder.getItem() != null) {
                    // The per-unit price line appears for weighed items unless the item's
                    // liability tender equals the container constant.
                    if (itemInOrder.getItem().isWeigh() && itemInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        // GONE takes no space in the layout.
                        holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                        // The unit price is shown, not the line total: price 250 at rate 25 shows
                        // "10.00" plus symbol and "/unit"; String.format uses the default locale,
                        // so the decimal separator may be a comma.
                        String weightPrice = String.format("%.2f", itemInOrder.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemInOrder.getItem().getUnit();
                        holder.iiiWeight.setText(weightPrice);
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }

            } else {
                // Non-weighed items hide the weight line so it takes no space.
                holder.iiiWeight.setVisibility(View.GONE);
            }

            // pos note
            if (itemInOrder.getPosNote(false) != null && !itemInOrder.getPosNote(false).isEmpty()) {
                // The note is read three times with the same argument; the view shows only when
                // the note is non-empty.
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(itemInOrder.getPosNote(false));
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            // 3. Count final prices depending on selected currency
            String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
            // The discounted total goes into iiiBeforeDiscount and the pre-discount total into the
            // struck-out iiiPrice, so the names do not match what each view shows.
            String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
            // An amount discount is stored per unit and scaled by the amount: 5 off per unit,
            // amount 3, rate 1 gives "15.00".
            String iid_discount_in_amount = String.valueOf(String.format("%.2f", (itemInOrder.getDiscount_in_amount() * itemInOrder.getAmount()) / exchangeRate.getRate()));

            // 4. Set prices and control for discounts
            holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
            // Defaults for an undiscounted row are set first; the discount block below overrides
            // them.
            holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            // discount control
            if (itemInOrder.isInDiscount()) {
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                // When both a percentage and an amount discount are non-zero, the amount text is
                // set second and so wins.
                if (itemInOrder.getDiscount() != 0) {
                    holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + String.valueOf(itemInOrder.getDiscount()) + " %");
                }
                if (itemInOrder.getDiscount_in_amount() != 0) {
                    holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                }
            }
        }
        // 5.2 order is return
        else {

            // no amount left on the item -> show the returned amount
            if (itemInOrder.getAmount() == 0) {

                // calculate final price after discounts & othet action
                double price = itemInOrder.getPrice() * itemInOrder.getAmountReturn();
                // Here the remaining amount is zero, so totals use the returned amount: price 40
                // and 3 returned give 120.
                double price_before_discount = itemInOrder.getPrice_before_discount() * itemInOrder.getAmountReturn();

                // 1. Set title for amount
                holder.iiiCount.setText(String.valueOf(itemInOrder.getAmountReturn()));
                // White background marks a fully returned item.
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

                if(itemInOrder.getItem() != null && itemInOrder.getItem().isWeigh()) {

                    // Unlike the other paths, the returned amount is written with String.valueOf
                    // instead of "#.##", so it shows in the value's default string form.
                    holder.iiiCount.setText(String.valueOf(itemInOrder.getAmountReturn()) + " " + itemInOrder.getItem().getUnit());

                    // kontrola jeslti je zbozi vazene -
                    // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                    if(itemInOrder.getItem() != null) {
                        if (itemInOrder.getItem().isWeigh() && itemInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                            // Same unit-price text as for ordinary rows, built from the per-unit
                            // price, not from the returned amount.
                            String weightPrice = String.format("%.2f", itemInOrder.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemInOrder.getItem().getUnit();
                            holder.iiiWeight.setText(weightPrice);
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

                // pos note
                if (itemInOrder.getPosNote(false) != null && !itemInOrder.getPosNote(false).isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(itemInOrder.getPosNote(false));
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                // 3. Count final prices depending on selected currency
                String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
                // Totals are converted with the same rate as ordinary rows; only the multiplier
                // differs.
                String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
                // Uses getAmountReturn(), as the remaining amount is zero here.
                String iid_discount_in_amount = String.valueOf(String.format("%.2f", (itemInOrder.getDiscount_in_amount() * itemInOrder.getAmountReturn()) / exchangeRate.getRate()));

                // 4. Set prices and control for discounts
                holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                // discount control
                if (itemInOrder.isInDiscount()) {
                    holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                    // Same discount rule as above: the amount discount text overrides the
                    // percentage text when both are set.
                    if (itemInOrder.getDiscount() != 0) {
                        holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + String.valueOf(itemInOrder.getDiscount()) + " %");
                    }
                    if (itemInOrder.getDiscount_in_amount() != 0) {
                        holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                    }
                }
            } else {

                // calculate final price after discounts & othet action
                double price = itemInOrder.getPrice() * itemInOrder.getAmount();
                // Items of a return order that still have an amount are priced from that remaining
                // amount.
                double price_before_discount = itemInOrder.getPrice_before_discount() * itemInOrder.getAmount();

                holder.iiiCount.setText(String.valueOf(new DecimalFormat("#.##").format(itemInOrder.getAmount())));
                // Light red background marks items of a return order that still carry an amount.
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));

                if(itemInOrder.getItem() != null && itemInOrder.getItem().isWeigh()) {

                    holder.iiiCount.setText(new DecimalFormat("#.##").format(itemInOrder.getAmount()) + " " + itemInOrder.getItem().getUnit());

                    // kontrola jeslti je zbozi vazene -
                    // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                    if(itemInOrder.getItem() != null) {
                        if (itemInOrder.getItem().isWeigh() && itemInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                            // Unit price line, shown under the same container rule as the other
                            // two paths.
                            String weightPrice = String.format("%.2f", itemInOrder.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemInOrder.getItem().getUnit();
                            holder.iiiWeight.setText(weightPrice);
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

                // pos note
                if (itemInOrder.getPosNote(false) != null && !itemInOrder.getPosNote(false).isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(itemInOrder.getPosNote(false));
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                // 3. Count final prices depending on selected currency
                String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
                String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
                // The amount discount is scaled by the remaining amount here, not the returned
                // one.
                String iid_discount_in_amount = String.valueOf(String.format("%.2f", (itemInOrder.getDiscount_in_amount() * itemInOrder.getAmount()) / exchangeRate.getRate()));

                // 4. Set prices and control for discounts
                holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                // discount control
                if (itemInOrder.isInDiscount()) {
                    holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                    if (itemInOrder.getDiscount() != 0) {
                        holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + String.valueOf(itemInOrder.getDiscount()) + " %");
                    }

                    // As elsewhere, this second check replaces any percentage text set just above.
                    if (itemInOrder.getDiscount_in_amount() != 0) {
                        holder.iiiDiscount.setText(itemInOrder.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                    }
                }
            }
        }

        // 6. check for dependents
        if(base.isDependentItemsLocked()) {

            // Sub-items are rows whose dependent_item holds this item's id, newest update first;
            // this database query runs each time a row is drawn, and only when base reports
            // dependent items as locked.
            List<ItemsInOrder> iio = new Select()
                    .from(ItemsInOrder.class)
                    .where("dependent_item=?", itemInOrder.getId())
                    .orderBy("last_update DESC")
                    .execute();

            // v případě že ma zaznam dependentItemId a je jich vic nez 0 > tak je ukaz pod hlavni rad vcetne ceny
            if(iio.size() > 0) {

                List<String> children = new ArrayList<>();

                // The sub-item block is made visible only when at least one child exists;
                // otherwise its visibility is left as the layout sets it.
                holder.iiiDependent.setVisibility(View.VISIBLE);

                for (ItemsInOrder id : iio) {
                    // Each child line shows amount, name and converted line total: amount 2, price
                    // 30 and rate 1 give a price part of "60.00" plus symbol.
                    String text = ("↳ " + id.getAmount() + "x " + id.getName() + " " + String.format("%.2f", id.getPrice() * id.getAmount() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
                    children.add(text);
                }

                // Children are shown one per line in a single text view.
                holder.dependentItems.setText(TextUtils.join("\n", children));
            }
        }

        // The freshly inflated row is returned; a passed-in row is not reused.
        return convertView;
    }

    // Holds the views of one row
    static class ViewHolder {
        TextView iiiCount;
        TextView iiiName;
        TextView iiiPrice;
        TextView iiiDiscount;
        TextView iiiWeight;
        TextView iiiNote;
        TextView iiiBeforeDiscount;
        /**
         * Background of the whole row; only the two return paths set its color.
         */
        LinearLayout iiiWrapper;
        LinearLayout iiiDependent;
        TextView dependentItems;
    }
}
