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
     * Prices are stored in the base currency and divided by the rate from base.getBasedCurrency(),
     * which is read once in the constructor.
     */
    private Context mContext;
    int resourceId;
    ArrayList<ItemsInOrder> data;
    ExchangeRates exchangeRate;
    protected Base base;
    private LayoutInflater mInflater;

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
        // Ids are list positions, so they change when the list changes.
        return position;
    }

    /**
     * Each row is inflated fresh and never taken from convertView. Every branch therefore sets
     * each optional view explicitly, and anything left unset keeps the layout default.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ItemsInOrder ifoop = getItem(position);

        // 2. create row
        convertView = inflater.inflate(resourceId, parent, false);

        // 3. create new ViewHolder
        final ViewHolder holder = new ViewHolder();
        holder.iiiCount = convertView.findViewById(R.id.iiiCount);
        holder.iiiName = convertView.findViewById(R.id.iiiName);
        holder.iiiPrice = convertView.findViewById(R.id.iiiPrice);
        if (holder.iiiPrice != null) {
            // iiiPrice shows the pre-discount price, hence the strike-through.
            holder.iiiPrice.setPaintFlags(holder.iiiPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        holder.iiiDiscount = convertView.findViewById(R.id.textsale);
        holder.iiiWeight = convertView.findViewById(R.id.textweight);
        holder.iiiNote = convertView.findViewById(R.id.textnote);
        holder.iiiBeforeDiscount = convertView.findViewById(R.id.iiiPriceBeforeDiscount);
        holder.iiiWrapper = convertView.findViewById(R.id.iiiWrapper);
        holder.iiiDependent = convertView.findViewById(R.id.iiiDependent);
        holder.dependentItems = convertView.findViewById(R.id.dependentItems);
        convertView.setTag(holder);

        // 4. name of product
        if(ifoop.getProductName() != null && !ifoop.getProductName().isEmpty()) {

            // A button linked to the item overrides the product name. A null or empty product name
            // always shows the placeholder, and no button lookup is made.
            if(ifoop.getItem() != null) {
                Buttons b = new Select().from(Buttons.class).where("item=?", ifoop.getItem().getId()).executeSingle();
                if (b != null) {
                    holder.iiiName.setText(b.getName());
                } else holder.iiiName.setText(ifoop.getProductName());
            } else {
                holder.iiiName.setText(ifoop.getProductName());
            }

        } else {
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        }

        // 5.1 If order is not return
        boolean is_return = ifoop.getOrders().getDependentOrder() != null;
        if(!is_return) {

            // calculate final price after discounts & othet action
            double price = ifoop.getPrice() * ifoop.getAmount();
            double price_before_discount = ifoop.getPrice_before_discount() * ifoop.getAmount();

            // 1. Set title for amount
            holder.iiiCount.setText(new DecimalFormat("#.##").format(ifoop.getAmount()));

            // Weighed items add the unit to the count, e.g. "1.25 kg".
            if(ifoop.getItem() != null && ifoop.getItem().isWeigh()) {

                holder.iiiCount.setText(new DecimalFormat("#.##").format(ifoop.getAmount()) + " " + ifoop.getItem().getUnit());

                // kontrola jeslti je zbozi vazene -
                // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                if(ifoop.getItem() != null) {
                    // The per-unit price line is shown only when getLiability_tender() is not 6.
                    // With price 250 and rate 1 it reads "250.00 <symbol>/kg".
                    if (ifoop.getItem().isWeigh() && ifoop.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        // GONE takes no space in the layout.
                        holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                        String weightPrice = String.format("%.2f", ifoop.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + ifoop.getItem().getUnit();
                        holder.iiiWeight.setText(weightPrice);
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }

            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            // pos note
            if (ifoop.getPosNote(false) != null && !ifoop.getPosNote(false).isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(ifoop.getPosNote(false));
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            // 3. Count final prices depending on selected currency
            String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
            // Converted amounts are divided by the rate, e.g. 100 at rate 25 gives "4.00".
            String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
            // Amount discounts are per unit and scale with the amount, e.g. 10 × 3 at rate 1 gives
            // "30.00".
            String iid_discount_in_amount = String.valueOf(String.format("%.2f", (ifoop.getDiscount_in_amount() * ifoop.getAmount()) / exchangeRate.getRate()));

            // 4. Set prices and control for discounts
            holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
            holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            // discount control
            if (ifoop.isInDiscount()) {
                // With a discount the final price moves to the bottom to make room for the
                // discount line.
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                if (ifoop.getDiscount() != 0) {
                    holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + String.valueOf(ifoop.getDiscount()) + " %");
                }
                // When both discount kinds are non-zero, this later text replaces the percentage
                // text.
                if (ifoop.getDiscount_in_amount() != 0) {
                    holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                }
            }
        }
        // 5.2 order is return
        else {

            // no amount left on the item -> show the returned amount
            if (ifoop.getAmount() == 0) {

                // calculate final price after discounts & othet action
                double price = ifoop.getPrice() * ifoop.getAmountReturn();
                double price_before_discount = ifoop.getPrice_before_discount() * ifoop.getAmountReturn();

                // 1. Set title for amount
                holder.iiiCount.setText(String.valueOf(ifoop.getAmountReturn()));
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

                if(ifoop.getItem() != null && ifoop.getItem().isWeigh()) {

                    holder.iiiCount.setText(String.valueOf(ifoop.getAmountReturn()) + " " + ifoop.getItem().getUnit());

                    // kontrola jeslti je zbozi vazene -
                    // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                    if(ifoop.getItem() != null) {
                        if (ifoop.getItem().isWeigh() && ifoop.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                            String weightPrice = String.format("%.2f", ifoop.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + ifoop.getItem().getUnit();
                            holder.iiiWeight.setText(weightPrice);
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

                // pos note
                if (ifoop.getPosNote(false) != null && !ifoop.getPosNote(false).isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(ifoop.getPosNote(false));
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                // 3. Count final prices depending on selected currency
                String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
                String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
                // Uses getAmountReturn(), as the remaining amount is zero here.
                String iid_discount_in_amount = String.valueOf(String.format("%.2f", (ifoop.getDiscount_in_amount() * ifoop.getAmountReturn()) / exchangeRate.getRate()));

                // 4. Set prices and control for discounts
                holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                // discount control
                if (ifoop.isInDiscount()) {
                    holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                    if (ifoop.getDiscount() != 0) {
                        holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + String.valueOf(ifoop.getDiscount()) + " %");
                    }
                    if (ifoop.getDiscount_in_amount() != 0) {
                        holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                    }
                }
            } else {

                // calculate final price after discounts & othet action
                double price = ifoop.getPrice() * ifoop.getAmount();
                double price_before_discount = ifoop.getPrice_before_discount() * ifoop.getAmount();

                holder.iiiCount.setText(String.valueOf(new DecimalFormat("#.##").format(ifoop.getAmount())));
                // A return item that still has an amount is tinted light red.
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));

                if(ifoop.getItem() != null && ifoop.getItem().isWeigh()) {

                    holder.iiiCount.setText(new DecimalFormat("#.##").format(ifoop.getAmount()) + " " + ifoop.getItem().getUnit());

                    // kontrola jeslti je zbozi vazene -
                    // pokud je vazene -> zapis na novy radek JS na cenu podle hmotnosti
                    if(ifoop.getItem() != null) {
                        if (ifoop.getItem().isWeigh() && ifoop.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE); // V template ma toto View
                            String weightPrice = String.format("%.2f", ifoop.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + ifoop.getItem().getUnit();
                            holder.iiiWeight.setText(weightPrice);
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }

                // pos note
                if (ifoop.getPosNote(false) != null && !ifoop.getPosNote(false).isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(ifoop.getPosNote(false));
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                // 3. Count final prices depending on selected currency
                String price_before_discountCURRENT = String.valueOf(String.format("%.2f", price_before_discount / exchangeRate.getRate()));
                String priceCURRENT = String.valueOf(String.format("%.2f", price / exchangeRate.getRate()));
                String iid_discount_in_amount = String.valueOf(String.format("%.2f", (ifoop.getDiscount_in_amount() * ifoop.getAmount()) / exchangeRate.getRate()));

                // 4. Set prices and control for discounts
                holder.iiiBeforeDiscount.setText(priceCURRENT + " " + exchangeRate.getCurrency_symbol());
                holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                // discount control
                if (ifoop.isInDiscount()) {
                    holder.iiiBeforeDiscount.setGravity(Gravity.START | Gravity.BOTTOM);
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setText(price_before_discountCURRENT + " " + exchangeRate.getCurrency_symbol());

                    if (ifoop.getDiscount() != 0) {
                        holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + String.valueOf(ifoop.getDiscount()) + " %");
                    }

                    if (ifoop.getDiscount_in_amount() != 0) {
                        holder.iiiDiscount.setText(ifoop.getDiscountReason() + " " + iid_discount_in_amount + " " + exchangeRate.getCurrency_symbol());
                    }
                }
            }
        }

        // 6. check for dependents
        if(base.isDependentItemsLocked()) {

            // Children are rows whose dependent_item is this row's id, listed newest first.
            List<ItemsInOrder> iio = new Select()
                    .from(ItemsInOrder.class)
                    .where("dependent_item=?", ifoop.getId())
                    .orderBy("last_update DESC")
                    .execute();

            // v případě že ma zaznam dependentItemId a je jich vic nez 0 > tak je ukaz pod hlavni rad vcetne ceny
            if(iio.size() > 0) {

                List<String> children = new ArrayList<>();

                // Made visible only when children exist. Otherwise the freshly inflated layout's
                // default applies.
                holder.iiiDependent.setVisibility(View.VISIBLE);

                for (ItemsInOrder id : iio) {
                    // A line reads e.g. "↳ 2x Name 40.00 <symbol>" for price 20, amount 2 and rate
                    // 1. The amount is concatenated unformatted.
                    String text = ("↳ " + id.getAmount() + "x " + id.getName() + " " + String.format("%.2f", id.getPrice() * id.getAmount() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
                    children.add(text);
                }

                holder.dependentItems.setText(TextUtils.join("\n", children));
            }
        }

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
        LinearLayout iiiWrapper;
        LinearLayout iiiDependent;
        TextView dependentItems;
    }
}
