/*
 * Shows TaxReport entries as table rows with four columns: name, base, tax and collected amount.
 * Each row is inflated fresh from the layout resource given to the constructor and filled from the
 * entry's getters.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.TaxReport;

import java.util.ArrayList;

public class ListViewAdapterSalesTaxes extends ArrayAdapter<TaxReport> {
    private LayoutInflater mInflater;
    int resourceId;
    ArrayList<TaxReport> data = new ArrayList<>();
    private Context mContext;

    public ListViewAdapterSalesTaxes(Context context,
                                     int layoutResourceId,
                                     ArrayList<TaxReport> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from the list given to the ArrayAdapter constructor.
        final TaxReport item = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row on every call. convertView is ignored, so every column is set from scratch.
        View rowView = mInflater.inflate(resourceId, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) rowView.findViewById(R.id.column_name);
        holder.base = (TextView) rowView.findViewById(R.id.column_base);
        holder.tax = (TextView) rowView.findViewById(R.id.column_tax);
        holder.collection = (TextView) rowView.findViewById(R.id.column_collection);
        rowView.setTag(holder);
        // Each column takes its getter's value as text unchanged, so any formatting must already
        // be done in the TaxReport.
        holder.name.setText(item.getName());
        holder.base.setText(item.getBase());
        holder.tax.setText(item.getTax());
        holder.collection.setText(item.getCollected());
        return rowView;
    }

    /**
     * Ids are row positions, valid only for the current list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView name;
        TextView base;
        TextView tax;
        TextView collection;
    }
}
