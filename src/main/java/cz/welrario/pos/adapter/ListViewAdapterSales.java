/*
 * Shows Report entries as rows with a title, a collected value and an optional line under the
 * title. Each row is inflated fresh from the layout resource given to the constructor, and the
 * entries are read through getItem.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Report;

import java.util.ArrayList;

public class ListViewAdapterSales extends ArrayAdapter<Report> {
    private LayoutInflater mInflater;
    int resourceId;
    ArrayList<Report> data = new ArrayList<>();
    private Context mContext;

    public ListViewAdapterSales(Context context,
                                int layoutResourceId,
                                ArrayList<Report> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void setData(ArrayList<Report> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from the list given to the ArrayAdapter constructor. The data field is not used
        // here.
        final Report item = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view for each call, so a text left out below cannot leak in from an earlier row.
        View rowView = mInflater.inflate(resourceId, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.firstline);
        holder.value = (TextView) rowView.findViewById(R.id.secondline);
        holder.bottom = (TextView) rowView.findViewById(R.id.bottomOfFirst);
        rowView.setTag(holder);
        holder.title.setText(item.getName());
        holder.value.setText(item.getCollected());
        // The lower line is filled only when the layout has that view and the report's second line
        // is non-empty. getSecondLine must not return null, or isEmpty throws.
        if(holder.bottom != null && !item.getSecondLine().isEmpty()){
            holder.bottom.setText(item.getSecondLine());
        }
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
        TextView title;
        TextView value;
        TextView bottom;
    }
}
