/*
 * Shows a searchable list of orders, each row with the last-change time, invoice number and item
 * list, total with currency symbol, and a payment-type icon. Like the other filterable adapters,
 * it keeps the full list in origdata and the shown list in data, and the filter swaps data.
 * Binding a row queries the database for the order's non-reversed payments to pick its icon. It
 * then styles the row by status, by the need to send it, and by selection, in that order, so each
 * later rule overrides the colours set before it. A click stores the order as selected and then
 * notifies the OrdersInterface.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter<Orders> implements Filterable {
    private LayoutInflater mInflater;
    /**
     * Shown rows. getCount and getView index into this list.
     */
    ArrayList<Orders> data = new ArrayList<Orders>();
    OrdersInterface onItemClickListner;
    /**
     * Full list searched by the filter. It starts as the same object as data.
     */
    ArrayList<Orders> origdata = new ArrayList<Orders>();
    /**
     * Order clicked most recently. Rows whose id matches it get the selection colours on their
     * next bind.
     */
    Orders orderSelected = null;
    /**
     * Supplies the currency symbol appended to each total.
     */
    ExchangeRates exchangeRates;

    public OrderListAdapter(Context context,
                            int layoutResourceId,
                            ArrayList<Orders> data,
                            ExchangeRates exchangeRates) {
        super(context, layoutResourceId, data);
        this.exchangeRates = exchangeRates;
        this.origdata = data;
        this.data = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * performFiltering runs on a worker thread and publishResults on the UI thread.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Orders> cus = new ArrayList<Orders>();
            if (constraint != null && origdata != null) {
                int length = origdata.size();
                int i = 0;
                while (i < length) {
                    Orders t = origdata.get(i);
                    // Case-insensitive substring match on table name, customer full name or order
                    // name. Table and customer are checked only when present. For example, "ter"
                    // matches a table named "Terrace".
                    if ((t.getTable() != null && String.valueOf(t.getTable().getName()).toLowerCase().contains(constraint.toString().toLowerCase())) || ((t.getCustomer() != null && String.valueOf(t.getCustomer().getFullName()).toLowerCase().contains(constraint.toString().toLowerCase())) || String.valueOf(t.getName()).toLowerCase().contains(constraint.toString().toLowerCase()))) {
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
            // The filtered list replaces the shown list directly, and the redraw is then
            // requested.
            data = (ArrayList<Orders>) results.values;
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
     * Cached child views of a row, kept in the row's tag.
     */
    static class ViewHolder {
        TextView shopid;
        TextView total;
        TextView uuid;
        TextView date;
        LinearLayout listoforder;
        ImageView listview_order_payment_method;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        // Only a new row is inflated and looked up. A recycled row reuses its holder, so every
        // property set further down must be set again on each bind.
        if (convertView == null) {
            row = mInflater.inflate(R.layout.listview_orderlist, parent, false);
            holder = new ViewHolder();
            holder.listview_order_payment_method = (ImageView) row.findViewById(R.id.listview_order_payment_method);
            holder.date = (TextView) row
                    .findViewById(R.id.date);

            holder.total = (TextView) row
                    .findViewById(R.id.total);
            holder.shopid = (TextView) row
                    .findViewById(R.id.shopid);
            holder.listoforder = (LinearLayout) row
                    .findViewById(R.id.listoforder);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Orders item = data.get(position);
        // The timestamp is passed to Date as milliseconds and shown as 24-hour hours and minutes
        // in the default time zone, such as "14:05".
        long timestamp = item.getDate_of_last_changed();
        SimpleDateFormat sfd = new SimpleDateFormat("HH:mm");
        Date d = new Date(timestamp);
        holder.date.setText(sfd.format(d));

        // Runs a query for each bound row. It finds payments of this order that are not reversed,
        // grouped by payment so each distinct payment counts once.
        List<PaymentsInOrders> paymentsInOrders = new Select().from(PaymentsInOrders.class)
                .where("reversal = ? AND orders = ?", 0, item.getId())
                .groupBy("payment")
                .execute();

        // The icon is set before the status switch so that status 4 can replace it with its own
        // icon.
        initLineIcon(paymentsInOrders, holder);

        // Resets the transition alpha first, because a recycled row may still carry the 0.5 set
        // for status 4.
        if (Build.VERSION.SDK_INT >= 29) {
            holder.listoforder.setTransitionAlpha(1f);
        }
        // Status picks the text and colours. Status 1 and any status not listed look the same, 3
        // shows the total in red, and 4 adds a trash icon and fades the row.
        switch (item.getStatus()) {
            case 0:
                // Status 0 hides the row content completely. Its texts are left as they were.
                holder.listoforder.setVisibility(View.GONE);
                break;
            case 1:
                holder.shopid.setText(String.valueOf("#" + item.getInvoiceId() + " | " + item.getListItems()));
                holder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.date.setTextColor(Color.parseColor("#000000"));
                holder.total.setTextColor(Color.parseColor("#669900"));
                holder.shopid.setTextColor(Color.parseColor("#000000"));
                holder.listoforder.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.shopid.setText("#" + String.valueOf(item.getInvoiceId() + " | " + item.getListItems()));
                holder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.date.setTextColor(Color.parseColor("#000000"));
                holder.total.setTextColor(Color.parseColor("#E53935"));
                holder.shopid.setTextColor(Color.parseColor("#000000"));
                holder.listoforder.setVisibility(View.VISIBLE);
                break;
            // Status 4 overrides the payment icon chosen by initLineIcon, and on API 29 and above
            // it draws the row at half transparency.
            case 4:
                holder.shopid.setText("#" + item.getInvoiceId() + " | " + item.getListItems());
                holder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.date.setTextColor(Color.parseColor("#000000"));
                holder.total.setTextColor(Color.parseColor("#000000"));
                holder.shopid.setTextColor(Color.parseColor("#000000"));
                holder.listoforder.setVisibility(View.VISIBLE);
                holder.listview_order_payment_method.setBackground(
                        new IconicsDrawable(getContext())
                                .icon(FontAwesome.Icon.faw_trash)
                                .color(Color.BLACK)
                                .sizeDp(24));
                if (Build.VERSION.SDK_INT >= 29) {
                    holder.listoforder.setTransitionAlpha((float) 0.5);
                }
                break;
            default:
                holder.shopid.setText(String.valueOf("#" + item.getInvoiceId() + " | " + item.getListItems()));
                holder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.date.setTextColor(Color.parseColor("#000000"));
                holder.total.setTextColor(Color.parseColor("#669900"));
                holder.shopid.setTextColor(Color.parseColor("#000000"));
                holder.listoforder.setVisibility(View.VISIBLE);
        }

        // A row that still needs sending gets its own background over the status colour.
        if (item.getNeed_send_to_bo()) {
            holder.listoforder.setBackgroundColor(Color.parseColor("#ffcdd2"));
        }

        // Selection is applied last, so it overrides both the status and the need-to-send colours.
        if (orderSelected != null) {
            if (item.getId().equals(orderSelected.getId())) {
                holder.listoforder.setBackgroundColor(Color.parseColor("#BBDEFB"));
                holder.date.setTextColor(Color.parseColor("#0D47A1"));
                holder.shopid.setTextColor(Color.parseColor("#0D47A1"));
                holder.total.setTextColor(Color.parseColor("#0D47A1"));
            }
        }

        // The total text goes through Utils.normalizeMoney and then the currency symbol is added,
        // for every status.
        holder.total.setText(Utils.normalizeMoney(item.getCostTotal()) + " " + exchangeRates.getCurrency_symbol());

        // Selection is recorded before the listener runs, so the listener can already see the new
        // choice.
        holder.listoforder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderSelected = item;
                onItemClickListner.OnItemClicked(item);
            }
        });

        return row;
    }

    /**
     * Shows nothing when the order has no payments, a red money icon when it has several distinct
     * payments, and with exactly one an icon chosen by that payment's cloud id. The view is made
     * visible first, because a recycled row may have been hidden by an earlier bind.
     */
    private void initLineIcon(List<PaymentsInOrders> paymentsInOrders, ViewHolder holder) {
        holder.listview_order_payment_method.setVisibility(View.VISIBLE);
        if (paymentsInOrders.isEmpty()) {
            holder.listview_order_payment_method.setVisibility(View.GONE);
        } else if (paymentsInOrders.size() > 1) {
            holder.listview_order_payment_method.setBackground(new IconicsDrawable(getContext())
                    .icon(FontAwesome.Icon.faw_money)
                    .color(Color.parseColor("#E53935"))
                    .sizeDp(24));
        } else if (paymentsInOrders.size() == 1) {
            Drawable background;
            // The cloud id is cast to int to switch on it. Several ids share an icon, and any id
            // not listed gets the bank icon.
            switch ((int)paymentsInOrders.get(0).getPayment().getCloudId()){
                case 2:
                case 15:
                case 12:
                case 31:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_credit_card)
                            .color(Color.parseColor("#333333"))
                            .sizeDp(24);
                    break;
                case 1:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_money)
                            .color(Color.parseColor("#333333"))
                            .sizeDp(24);
                    break;
                case 17:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_phone)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                case 22:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_money)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                case 16:
                case 13:
                case 10:
                case 6:
                case 5:
                case 9:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_credit_card)
                            .color(Color.parseColor("#333333"))
                            .sizeDp(24);
                    break;
                case 21:
                case 19:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_credit_card)
                            .color(Color.parseColor("#333333"))
                            .sizeDp(24);
                    break;
                case 8:
                case 14:
                case 11:
                case 20:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_money)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                case 23:
                case 3:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_bank)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                case 7:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_user)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                case 4:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_truck)
                            .color(Color.BLACK)
                            .sizeDp(24);
                    break;
                default:
                    background = new IconicsDrawable(getContext())
                            .icon(FontAwesome.Icon.faw_bank)
                            .color(Color.BLACK)
                            .sizeDp(24);
            }
            holder.listview_order_payment_method.setBackground(background);
        } else {
            holder.listview_order_payment_method.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListner(OrdersInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Ids are row positions, valid only for the current list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Callback fired with the clicked order after it has been stored as selected.
     */
    public interface OrdersInterface {
        public void OnItemClicked(Orders item);
    }

}
