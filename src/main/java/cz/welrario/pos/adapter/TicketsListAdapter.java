/*
 * Shows orders as rows with name, table, employee, price, elapsed or delivery time and status
 * colors, with text filtering and optional multi-selection. The full list is kept in origdata and
 * the displayed list in data. The Filter builds a subset from origdata, and publishResults swaps
 * that subset into data. Row taps and checkbox changes go to a CheckFragmentInterface, which must
 * be registered with setOnItemClickListner first. Each getView also touches the database: it
 * clears the order's alert flag and queries its items.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TicketsListAdapter extends ArrayAdapter<Orders> {
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    ArrayList<Orders> data = new ArrayList<>();
    /**
     * The unfiltered source for filtering. The constructor and setData point data and origdata at
     * the same list, and filtering only replaces data, so origdata keeps every entry.
     */
    ArrayList<Orders> origdata = new ArrayList<>();
    int resourceId;
    /**
     * Orders to draw as checked, matched to rows by id rather than by reference.
     */
    ArrayList<Orders> selectedChecks = new ArrayList<>();
    private ExchangeRates exchangeRates;
    private Context mContext;
    private boolean selectable;
    /**
     * The number of minutes after which an order without a transport option gets the orderLongTime
     * background. The constructor argument replaces this value.
     */
    protected int timeLong = 15;
    private LayoutInflater mInflater;


    public TicketsListAdapter(Context context, int resource, ArrayList<Orders> objects, ArrayList<Orders> selectedChecks, boolean selectable, ExchangeRates exchangeRates, int timeLong) {
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data = objects;
        origdata = objects;
        this.selectedChecks = selectedChecks;
        this.selectable = selectable;
        this.exchangeRates = exchangeRates;
        this.timeLong = timeLong;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Per the Filter contract, performFiltering runs on a worker thread and publishResults runs on
     * the UI thread.
     */
    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            ArrayList<Orders> tempList=new ArrayList<>();
            // match the text against the table name, customer name or order name
            if(constraint != null && origdata!=null) {

                int length=origdata.size();
                int i=0;
                while(i<length){
                    Orders item= origdata.get(i);
                    // An order matches if normalizeCompare succeeds on its table name, its
                    // customer's full name or its own name. Table and customer are null-checked
                    // first. The constraint is the first argument for the table name and the
                    // second for the other two.
                    if ((item.getTable() != null && Utils.normalizeCompare(constraint.toString(), item.getTable().getName())) || (item.getCustomer() != null && Utils.normalizeCompare(item.getCustomer().getFullName(), constraint.toString()))||Utils.normalizeCompare(item.getName(), constraint.toString()))
                        tempList.add(item);
                    i++;
                }

                // Results are filled in only when a constraint was given.
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            //Now we have to inform the adapter about the new list filtered
            data = (ArrayList<Orders>) results.values;
            // data now holds the filtered list, so getCount and getItem show the subset until
            // setData or another filter runs.
            notifyDataSetChanged();
        }

    };

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Points both the displayed list and the source list at the new list. It does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setData(ArrayList<Orders> data) {
        this.data = data;
        this.origdata = data;
    }
    @Override
    public Orders getItem(int position){return data.get(position);}

    /**
     * Affects only rows drawn afterwards; rows already on screen keep their checkbox visibility
     * until they are redrawn.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call builds a new holder and inflates a fresh row, ignoring convertView, so each
        // listener and visibility below starts from scratch.
        final ViewHolder viewHolder = new ViewHolder();
        Orders orders = getItem(position);
        // Drawing the order clears its alert flag and saves it right away, so the flag is true
        // only until the row's first draw.
        if (orders.isShow_alert()){
            orders.setShow_alert(false);
            orders.save();

        }

        convertView = mInflater.inflate(resourceId, parent, false);
        convertView.setTag(viewHolder);

        // The order's age in milliseconds since date_of_created, used for the elapsed-time text
        // and the long-wait color.
        long milliseconds = System.currentTimeMillis() - (orders.getDate_of_created());

        viewHolder.orderwrapper = (RelativeLayout) convertView.findViewById(R.id.orderwrapper);

        viewHolder.orderwrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selectable mode, a tap flips the row's activated state and copies it into the
                // checkbox.
                if (selectable){
                    final RelativeLayout cont = view.findViewById(R.id.orderwrapper);
                    final CheckBox cb=(CheckBox)view.findViewById(R.id.checkbox);
                    cont.setActivated( ! cont.isActivated());
                    cb.setChecked(cont.isActivated());

                }

                // Looks up the order in the current data list at click time, using the position
                // captured when the row was drawn. This runs whether or not the row is selectable.
                onItemClickListner.OnItemClicked(data.get(position));
            }
        });
        int color;
        // Only statuses 8 and 7 get a background here. Later steps can overwrite it, first the
        // locked color and then the long-wait color.
        switch(orders.getStatus()) {
            case 8:
                color = Color.parseColor("#4FC3F7");
                viewHolder.orderwrapper.setBackgroundColor(color);
                break;
            case 7:
                color = Color.parseColor("#FFF176");
                viewHolder.orderwrapper.setBackgroundColor(color);
                break;
        }
        viewHolder.check_order_number = (TextView) convertView.findViewById(R.id.check_order_number);
        viewHolder.check_time_elapsed = (TextView) convertView.findViewById(R.id.check_time_elapsed);
        viewHolder.check_main_name = (TextView) convertView.findViewById(R.id.check_main_name);
        viewHolder.check_employee_name = (TextView) convertView.findViewById(R.id.check_employee_name);
        viewHolder.check_price = (TextView) convertView.findViewById(R.id.check_price);
        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        viewHolder.orderwrapper.setActivated(false);
        viewHolder.checkBox.setChecked(false);
        viewHolder.noprinter = (ImageView) convertView.findViewById(R.id.noprinter);
        viewHolder.noprinter.setVisibility(View.GONE);
        viewHolder.lockedIcon = (ImageView) convertView.findViewById(R.id.locked_icon);
        viewHolder.lockedIcon.setVisibility(View.GONE);


        // Shows the noprinter icon when this order has any item with a nonzero shippingToPrinter.
        // executeSingle returns one row or null.
        ItemsInOrder withNoPrinter = new Select().from(ItemsInOrder.class).where("orders=?", orders.getId()).where("shippingToPrinter!=?", 0).executeSingle();
        if (withNoPrinter != null) {
            viewHolder.noprinter.setVisibility(View.VISIBLE);
        }

        // A locked order's background replaces the status color set above.
        if (orders.isLocked()) {
            viewHolder.lockedIcon.setVisibility(View.VISIBLE);
            String hex = "#FFCDD2";
            int colorUnlocked = Color.parseColor(hex);
            viewHolder.orderwrapper.setBackgroundColor(colorUnlocked);
        }

        // Restores the checked state of orders in selectedChecks. This happens before the checkbox
        // listener is attached, so restoring it does not notify the callback.
        for (Orders orderSelect : selectedChecks) {
            if (Objects.equals(orderSelect.getId(), orders.getId())) {
                viewHolder.orderwrapper.setActivated(true);
                viewHolder.checkBox.setChecked(true);
            }
        }
        viewHolder.checkBox.setVisibility(View.GONE);
        if (selectable) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }

        // Each later checked-state change updates the row highlight and reports the order and its
        // new state to OnItemCheckboxClicked.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                viewHolder.orderwrapper.setActivated(isChecked);

                onItemClickListner.OnItemCheckboxClicked(orders, isChecked);
            }
        });

        viewHolder.check_main_name.setText(String.valueOf(orders.getName()));

            // Without a table, the order-number field keeps the layout's default text.
            if (orders.getTable() != null) {
                viewHolder.check_order_number.setText(orders.getTable().getName());
            }

        if (orders.getEmployee() != null) {
            viewHolder.check_employee_name.setText(String.valueOf(orders.getEmployee().getFirstname()  + " " + orders.getEmployee().getSurname()));
        } else {
            viewHolder.check_employee_name.setText("");
        }
        // Locale.GERMAN uses a decimal comma, so 12.5 shows as "12,50".
        viewHolder.check_price.setText(String.format(Locale.GERMAN, "%.2f", orders.getCostTotal()));

        // Orders without a transport option show the elapsed time. Orders with one show pickup or
        // creation info and a status text instead.
        if (orders.getTransport_option() == null) {

            long totalSeconds = milliseconds / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;

            // The test is strictly greater than. With timeLong 15, a 15-minute-old order keeps its
            // color and a 16-minute-old one switches to orderLongTime, overriding the status and
            // locked colors.
            if (minutes > timeLong){
                viewHolder.orderwrapper.setBackgroundColor(mContext.getResources().getColor(R.color.orderLongTime));
            }


            String timeinteval = "";

            // under an hour show mm:ss, otherwise hh:mm
            if (minutes < 60) {
                // For example, 125 s gives 2 minutes and 5 seconds, shown as "02:05".
                timeinteval = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            } else {
                // For example, 3725 s gives 62 minutes, shown as "01:02".
                timeinteval = String.format(Locale.getDefault(), "%02d:%02d", minutes / 60, minutes % 60);
            }

            viewHolder.check_time_elapsed.setText(timeinteval);
        }else {
            if (orders.hasPickupTime()) {
                viewHolder.check_employee_name.setText(mContext.getResources().getString(R.string.Pickup) + " " + orders.getDeliveryPickupInfo(mContext));
            } else {
                viewHolder.check_employee_name.setText(orders.getCreatedDateInfo(mContext));
            }
            viewHolder.deliveryIcon = (ImageView) convertView.findViewById(R.id.delivery_icon);
            // The remaining time is set first. For statuses 7, 2 and 6 the switch below replaces
            // it with a status text, and any other status keeps the remaining time.
            viewHolder.check_time_elapsed.setText(orders.getDeliveryRemainTime());

                switch (orders.getStatus()) {
                    case 7:
                        viewHolder.check_time_elapsed.setText(mContext.getResources().getString(R.string.OrderStatusNewOrder));
                        break;
                    case 2:
                        viewHolder.check_time_elapsed.setText(mContext.getResources().getString(R.string.OrderStatusProcessing));
                        break;
                    case 6:
                        // For status 6, transport type 1 shows the Ready text and any other type
                        // shows OnDelivery.
                        if (orders.getTransport_option().getTransport_type_id() == 1) {
                            viewHolder.check_time_elapsed.setText(mContext.getResources().getString(R.string.OrderStatusReady));
                        } else {
                            viewHolder.check_time_elapsed.setText(mContext.getResources().getString(R.string.OrderStatusOnDelivery));
                        }
                        break;
                }

            viewHolder.deliveryIcon.setVisibility(View.VISIBLE);
            // The icon resource comes from the order's transport option through getIcon(false).
            viewHolder.deliveryIcon.setImageDrawable(mContext.getResources().getDrawable(orders.getTransport_option().getIcon(false)));
            // Overwrites the name set earlier with the OnlineOrder prefix.
            viewHolder.check_main_name.setText(mContext.getResources().getString(R.string.OnlineOrder) + " " + orders.getName());
        }

        return convertView;
    }
     static class ViewHolder {
        RelativeLayout orderwrapper;
        TextView check_order_number;
        TextView check_time_elapsed;
        TextView check_main_name;
        TextView check_employee_name;
        TextView check_price;
        CheckBox checkBox;
        ImageView noprinter;
        ImageView deliveryIcon;
        ImageView lockedIcon;
    }
    /**
     * Receives row taps and checkbox changes. It stays null until setOnItemClickListner is called,
     * and the row listeners call it with no null check.
     */
    CheckFragmentInterface onItemClickListner;

    public interface CheckFragmentInterface {
        void OnItemClicked(Orders orders);
        void OnItemCheckboxClicked(Orders orders, boolean isChecked);
    }
    public void setOnItemClickListner(CheckFragmentInterface onItemClickListner) {
        this.onItemClickListner=onItemClickListner;
    }
}
