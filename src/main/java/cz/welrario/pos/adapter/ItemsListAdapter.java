/*
 * Shows a searchable list of sale items, one row per item, with name, measure, barcode and SKU,
 * category and supplier, price, discounted price and stock. Two lists back it. origdata is the
 * full set, and data is what is shown now. The filter searches origdata and publishes its matches
 * into data, and getCount and getView read only data. A click on a row hands its item to the
 * registered ItemsInterface. Money text comes from the supplied Base.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;

import java.util.ArrayList;

public class ItemsListAdapter extends ArrayAdapter<Items> implements Filterable {
    private LayoutInflater mInflater;
    /**
     * Rows currently on screen. The filter replaces this list, and getCount and getView both index
     * into it, so positions refer to this list and not to the full set.
     */
    ArrayList<Items> data = new ArrayList<Items>();
    ItemsInterface onItemClickListner;
    /**
     * Full unfiltered list that every filter pass searches. It starts as the same list object as
     * data.
     */
    ArrayList<Items> origdata = new ArrayList<Items>();
    Base base;

    public ItemsListAdapter(Context context,
                            int layoutResourceId, ArrayList<Items> data, Base base) {
        super(context, layoutResourceId, data);
        this.base = base;
        this.origdata = data;
        this.data = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Points both lists at the new list so that later searches run over it. No redraw is requested
     * here, so the view changes only on the next notify or filter pass.
     */
    public void setItems(ArrayList<Items> data) {
        this.origdata = data;
        this.data = data;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * data is only replaced on the UI thread.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Items> cus = new ArrayList<>();

            // With a null constraint, results.values stays null, and publishResults then falls
            // back to the full list.
            if (constraint != null && origdata != null) {
                int length = origdata.size();
                int i = 0;
                while (i < length) {
                    Items t = origdata.get(i);
                    // Case-insensitive substring test over six fields in turn. The else-if chain
                    // adds an item at most once even if several fields match. For example, "mil"
                    // matches the name "Milk". A null field becomes the text "null" through
                    // String.valueOf. An empty constraint matches every item.
                    if (String.valueOf(t.getName()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    } else if (String.valueOf(t.getAscii()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    } else if (String.valueOf(t.getBarcode()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    } else if (String.valueOf(t.getSku()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    } else if (String.valueOf(t.getCategoryName()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    } else if (String.valueOf(t.getSupplierName()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        cus.add(t);
                    }
                    i++;
                }

                results.values = cus;
                results.count = cus.size();
            }

            return results;
        }


        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Null values occur only for a null constraint, and then the whole list is shown
            // again.
            data = results.values != null ? (ArrayList<Items>) results.values : origdata;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Caches the row's child views so a recycled row skips repeated findViewById lookups.
     */
    static class ViewHolder {
        TextView measure;
        TextView name;
        TextView price;
        TextView discount_price;
        TextView barcode_item_id;
        TextView category_supplier;
        TextView inventory;
        LinearLayout layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        // Inflates and wires up a holder only for a new row. A recycled row brings its holder back
        // through its tag.
        if (convertView == null) {
            row = mInflater.inflate(R.layout.listview_itemslist, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) row
                    .findViewById(R.id.items_list___name);
            holder.measure = (TextView) row
                    .findViewById(R.id.items_list___measure);
            holder.barcode_item_id = (TextView) row
                    .findViewById(R.id.items_list___barcode_item_id);
            holder.category_supplier = (TextView) row
                    .findViewById(R.id.items_list___category_supplier);
            holder.price = (TextView) row
                    .findViewById(R.id.items_list___price);
            holder.discount_price = (TextView) row
                    .findViewById(R.id.items_list___discount_price);
            holder.inventory = (TextView) row
                    .findViewById(R.id.items_list___discount_inventory);
            holder.layout = (LinearLayout) row
                    .findViewById(R.id.items_list___layout);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads from data, not from the ArrayAdapter's own list, so the row matches the filtered
        // positions.
        final Items item = data.get(position);

        holder.name.setText(item.getName());

        holder.measure.setText(item.getMeasureText());


        // A missing value shows as "-". For example, no barcode and SKU "A1" gives "- | A1".
        holder.barcode_item_id.setText((item.getBarcode() != null ? item.getBarcode() : "-") +
                " | " + (item.getSku() != null ? item.getSku() : "-"));
        holder.category_supplier.setText((item.getCategoryName() != null ? item.getCategoryName() : "-") +
                " | " + (item.getSupplierName() != null ? item.getSupplierName() : "-"));

        // A null price shows as blank text, not as zero.
        holder.price.setText(item.getPrice() != null ? base.showMoneyNice(item.getPrice()) : "");

        // The discounted price appears only when it differs from the price. For example, a price
        // of 100 with 80 after discount shows 80, and 100 with 100 shows nothing. Any
        // NullPointerException raised while building it leaves the field blank instead of failing
        // the row.
        try {
            holder.discount_price.setText(item.getPriceAfterDiscount() != null && !item.getPriceAfterDiscount().equals(item.getPrice()) ? base.showMoneyNice(item.getPriceAfterDiscount()) : "");
        } catch (NullPointerException exception) {
            holder.discount_price.setText("");
        }

        // Stock shows only for inventory items that have an element. Weighed items use the
        // element's unit shortcut, and others use the "pcs" string resource.
        if (item.isWeigh()) {
            holder.inventory.setText(item.isInventory() && item.getElement() != null ? item.getElement().getQuantity() + " " + item.getElement().getUnitShortcut() : "");
        } else {
            holder.inventory.setText(item.isInventory() && item.getElement() != null ? item.getElement().getQuantity() + " " + getContext().getResources().getString(R.string.pcs) : "");
        }

        // The colour string from the element goes through Color.parseColor, so it must be in a
        // form that method accepts.
        if (item.isInventory() && item.getElement() != null) {
            holder.inventory.setTextColor(Color.parseColor(item.getElement().getColor()));
        }

        // The listener is called without a null check, so setOnItemClickListner must run before
        // any row can be clicked.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnItemClicked(item);
            }
        });


        return row;
    }

    public void setOnItemClickListner(ItemsInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Ids equal row positions, so an id identifies a row only within the current list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface ItemsInterface {
        public void OnItemClicked(Items item);
    }
}
