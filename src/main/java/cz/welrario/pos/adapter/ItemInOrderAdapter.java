/*
 * Builds list rows for order items in an ArrayAdapter. Each getView inflates a fresh row from
 * resourceId and fills the quantity times the unit price, the name with an optional note in
 * parentheses, and the final price. It also shows the pre-discount price only when it differs, a
 * discount label and an optional compose badge. Money is formatted through Utils.normalizeMoney,
 * and row ids are list positions.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter pre list polozky v objednavke
 */

public class ItemInOrderAdapter extends ArrayAdapter<ItemsInOrder> {

    private Context mContext;
    private LayoutInflater mInflater;
    ArrayList<ItemsInOrder> data = new ArrayList<>();
    int resourceId;
    ExchangeRates exchangeRates;

    static class ViewHolder {
        TextView iiiCount;
        TextView iiiName;
        TextView iiiPrice;
        TextView iiiDiscount;
        TextView iiiBeforeDiscount;
        TextView iiiComposeBadge;

    }

    public ItemInOrderAdapter(Context context, int resourceId, ArrayList<ItemsInOrder> objects, ExchangeRates exchangeRates) {
        super(context, resourceId, objects);
        mContext = context;
        this.resourceId = resourceId;
        this.data = objects;
        this.exchangeRates = exchangeRates;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemsInOrder iio = getItem(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is replaced by a newly inflated row on every call; the holder tag is set but
        // not read back here.
        convertView = inflater.inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.iiiCount = (TextView) convertView.findViewById(R.id.iiiCount);
        holder.iiiName = (TextView) convertView.findViewById(R.id.iiiName);
        holder.iiiPrice = (TextView) convertView.findViewById(R.id.iiiPrice);
        holder.iiiDiscount = (TextView) convertView.findViewById(R.id.textsale);
        holder.iiiBeforeDiscount = (TextView) convertView.findViewById(R.id.iiiPriceBeforeDiscount);
        holder.iiiComposeBadge = (TextView) convertView.findViewById(R.id.iiiComposeBadge);
        convertView.setTag(holder);

        holder.iiiCount.setText(String.valueOf(iio.getAmount()) + " × " + iio.getPrice_before_discount());
        holder.iiiName.setText(String.valueOf(iio.getProductName()) + (iio.getNote() != null && !iio.getNote().isEmpty() ? " (" + iio.getNote() + ")" : ""));

        holder.iiiPrice.setText(Utils.normalizeMoney(iio.getFinalPrice()));
        // This is an exact double comparison, so the old price is blank whenever the two final
        // prices are equal.
        holder.iiiBeforeDiscount.setText(iio.getFinalPriceBeforeDiscount() != iio.getFinalPrice() ? Utils.normalizeMoney(iio.getFinalPriceBeforeDiscount()) : "");

        if(iio.isInDiscount()){
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            // A fixed-amount discount wins over a percent. Its text is the unit discount times the
            // quantity as a raw double, so 5 and 3 give (-15.0).
            if(iio.getDiscount_in_amount() > 0.0) {
                holder.iiiDiscount.setText(iio.getDiscountReason() + " (-" + iio.getDiscount_in_amount() * iio.getAmount() + ")");
            } else if(iio.getDiscount() > 0.0) {
                holder.iiiDiscount.setText(iio.getDiscountReason() + " (" + String.valueOf(iio.getDiscount()) + " %)");
            }
        }

        // The null check covers layouts without iiiComposeBadge; the badge appears for items
        // marked isCustomCompose.
        if(holder.iiiComposeBadge != null) {
            if (iio.getItem() != null && iio.getItem().isCustomCompose()) {
                holder.iiiComposeBadge.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are list positions, not model ids, so they change when items shift.
        return position;
    }

}
