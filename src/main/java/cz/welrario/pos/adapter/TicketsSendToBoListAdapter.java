/*
 * Shows orders as rows with the order name, the total plus the app's currency string, and the
 * minutes since creation. Each getView inflates a new row from the constructor's resource and
 * fills it directly from the order, without reusing any view.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TicketsSendToBoListAdapter extends ArrayAdapter<Orders> {
    /**
     * Shared by every instance of the adapter; getView only clears it.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    ArrayList<Orders> data=new ArrayList<>();
    int resourceId;
    private Context mContext;
    private LayoutInflater mInflater;

    public TicketsSendToBoListAdapter(Context context, int resource, ArrayList<Orders> objects) {
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data=objects;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holder for the list items.
     */
    static class ViewHolder{
        TextView ticketname;
        TextView tickettotal;
        TextView tickettime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Gets a fresh inflater on each call instead of using mInflater. convertView is ignored,
        // so every call creates a new view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Orders orders = getItem(position);
        View mView = inflater.inflate(resourceId, parent, false);
        ViewHolder viewHolderx = new ViewHolder();

        // The order's age in milliseconds since date_of_created.
        long milliseconds = new Date().getTime() - (orders.getDate_of_created());
        dataItemsInInvoice.clear();

        viewHolderx.ticketname = (TextView) mView.findViewById(R.id.ticketname);
        viewHolderx.tickettotal = (TextView) mView.findViewById(R.id.tickettotal);
        viewHolderx.tickettime = (TextView) mView.findViewById(R.id.tickettime);


        mView.setTag(viewHolderx);


        viewHolderx.ticketname.setText(String.valueOf(orders.getName()));
        // The total uses String.valueOf, so 150.5 shows as "150.5" followed by the Currency
        // string.
        viewHolderx.tickettotal.setText(String.valueOf(orders.getCostTotal()) + " " + getContext().getResources().getString(R.string.Currency));

        // Only the first argument fills %d, giving whole minutes. For example, 150000 ms shows "2
        // " followed by the MinAgo string.
        viewHolderx.tickettime.setText(String.format("%d ",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))  + getContext().getResources().getString(R.string.MinAgo));

        return mView;
    }


    @Override
    public long getItemId(int position) {
        // The row id is the list position.
        return position;
    }
}
