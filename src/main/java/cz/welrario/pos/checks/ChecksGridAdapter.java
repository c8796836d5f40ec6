/*
 * Renders a grid of orders as boxes: a placeholder "new order" box when the first entry has no id,
 * a dine-in layout for orders without a transport option, and a delivery layout for the rest. The
 * list in data is what the grid shows, while origdata is what the Filter searches; publishResults
 * swaps data and refreshes the grid. Taps and checkbox changes are reported through
 * CheckFragmentInterface, so setOnItemClickListner must be called before rows can be clicked. In
 * selectable mode a tap toggles a box's activated state and checkbox, and selectedChecks decides
 * which boxes start out checked.
 */
package cz.welrario.pos.checks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class ChecksGridAdapter extends ArrayAdapter<Orders> {

    /**
     * Rows currently shown; filtering replaces this list while origdata keeps the full set.
     */
    ArrayList<Orders> data = new ArrayList<Orders>();
    ArrayList<Orders> origdata = new ArrayList<Orders>();
    private Context mContext;
    /**
     * Orders already chosen; a row starts checked when its id matches one of these, compared with
     * Objects.equals.
     */
    ArrayList<Orders> selectedChecks= new ArrayList<Orders>();
    int resourceId;
    private Orders flashOrder;
    private boolean selectable = false;
    /**
     * Threshold in whole minutes after which a dine-in box gets the long-time colour; the
     * constructor always overwrites this default.
     */
    protected int timeLong = 15;

    public ChecksGridAdapter(Context context, int resource, ArrayList<Orders> tablesList, Orders flashO, ArrayList<Orders> selectedChecks, boolean selectable, int timeLong) {
        super(context, resource, tablesList);
        this.mContext = context;
        this.resourceId = resource;
        this.data = tablesList;
        this.origdata = tablesList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.flashOrder = flashO;
        this.selectable = selectable;
        this.selectedChecks = selectedChecks;
        this.timeLong = timeLong;
    }

    @Override
    public Orders getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever filtering reorders or shrinks
        // data.
        return position;
    }

    protected CheckFragmentInterface onItemClickListner;
    private LayoutInflater mInflater;

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * search only reads origdata and data is replaced only in publishResults.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Orders> tempList=new ArrayList<Orders>();
            //constraint is the result from text you want to filter against.
            //objects is your data set you will filter from
            if(constraint != null && origdata!=null) {
                for (Orders o : origdata) {
                    // Entries with a null id, such as the placeholder, never appear in filtered
                    // results.
                    if(o.getId()==null){
                    }else if((o.getTable() != null && Utils.normalizeCompare(constraint.toString(), o.getTable().getName()))
                            || (o.getCustomer()!=null && Utils.normalizeCompare(o.getCustomer().getFullName(), constraint.toString()))
                            || Utils.normalizeCompare(o.getName(), constraint.toString())){
                        tempList.add(o);
                    }
                }
                //following two lines is very important
                //as publish result can only take FilterResults objects
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            } else {
                // A null constraint shows the whole unfiltered list again.
                filterResults.values = origdata;
                filterResults.count = origdata != null ? origdata.size() : 0;
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // The cast holds because both branches of performFiltering store an ArrayList<Orders>.
            data = (ArrayList<Orders>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Resets both the shown list and the filter source to the same list; it does not call
     * notifyDataSetChanged itself.
     */
    public void setData(ArrayList<Orders> o){
        this.data = o;
        this.origdata = o;
    }

    public void setSelectable(boolean b) {
        this.selectable = b;
    }

    @Override
    public int getCount() {
      return  this.data.size();
    }

    static class ViewHolder {
        TextView checkEmployeName;
        TextView checkName;
        TextView checkStartTime;
        TextView checkTotal;
        CheckBox checkbox;
        ImageView noprinter;
        ImageView locked;
        FrameLayout orderwrapper;
        LinearLayout orderbox;
        TextView tablename;
        LinearLayout tableid;
        TextView deliveryTime;
        ImageView deliveryIcon;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View rowView;
        final ViewHolder viewHolder = new ViewHolder();
        // The placeholder is recognised only at position 0 with a null id; in selectable mode it
        // stays in the layout but is hidden.
        if(position == 0 && data.get(0).getId() == null){
            rowView = mInflater.inflate(R.layout.box_of_check_new_order, parent, false);
            if(selectable){
                rowView.setVisibility(View.INVISIBLE);
            }else{
                rowView.setVisibility(View.VISIBLE);
            }

            viewHolder.orderwrapper = rowView.findViewById(R.id.orderwrapper);
        }else {
            final Orders s = data.get(position);

            // The alert flag is cleared and saved to the database the first time the row is drawn,
            // so it is shown only once.
            if(s.isShow_alert()){
                s.setShow_alert(false);
                s.save();
            }

            if (s.getTransport_option() == null) {
                // Orders without a transport option use the layout given to the constructor; the
                // others use the delivery box.
                rowView = mInflater.inflate(resourceId, parent, false);
            } else {
                rowView = mInflater.inflate(R.layout.box_of_delivery, parent, false);
            }

            viewHolder.checkEmployeName = rowView.findViewById(R.id.checkEmployeName);
            viewHolder.checkTotal = rowView.findViewById(R.id.checkTotal);
            viewHolder.checkName = rowView.findViewById(R.id.checkName);
            viewHolder.checkStartTime = rowView.findViewById(R.id.checkStartTime);
            viewHolder.orderbox = rowView.findViewById(R.id.orderbox);
            viewHolder.checkbox = rowView.findViewById(R.id.checkbox);
            viewHolder.noprinter = rowView.findViewById(R.id.noprinter);
            viewHolder.locked = rowView.findViewById(R.id.locked);
            viewHolder.orderwrapper = rowView.findViewById(R.id.orderwrapper);
            viewHolder.tableid = rowView.findViewById(R.id.tableid);
            viewHolder.tablename = rowView.findViewById(R.id.tablename);

            rowView.setTag(viewHolder);

            // Both icons are hidden first and shown again only when their condition below holds.
            viewHolder.noprinter.setVisibility(View.GONE);
            viewHolder.locked.setVisibility(View.GONE);

            // executeSingle returns the first item of this order whose shippingToPrinter is
            // non-zero, or null; any such item shows the noprinter icon.
            ItemsInOrder iO = new Select().from(ItemsInOrder.class).where("orders=?", s.getId()).where("shippingToPrinter!=?", 0).executeSingle();
            if (iO != null) {
                viewHolder.noprinter.setVisibility(View.VISIBLE);
            }

            // Obriyka zamykena
            if (s.isLocked()) {
                viewHolder.locked.setVisibility(View.VISIBLE);
                viewHolder.orderwrapper.setBackgroundColor(Color.parseColor("#FFCDD2"));
            }

            // Zaskrtnuti pro zneaktivneni uctenky
            for (Orders check : selectedChecks) {
                if (Objects.equals(check.getId(), s.getId())) {
                    viewHolder.orderwrapper.setActivated(true);
                    viewHolder.checkbox.setChecked(true);
                }
            }

            viewHolder.tableid.setVisibility(View.GONE);
            if (s.getTable() != null) {
                viewHolder.tableid.setVisibility(View.VISIBLE);
                viewHolder.tablename.setText(s.getTable().getName());
            }


            // Hidden by default; only dine-in rows in selectable mode show it again.
            viewHolder.checkbox.setVisibility(View.GONE);

            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Equivalent to "not selectable, or no transport option", so in selectable
                    // mode checking a delivery row changes neither its highlight nor the listener.
                    if (!selectable || (selectable && s.getTransport_option() == null)) {
                        viewHolder.orderwrapper.setActivated(isChecked);
                        onItemClickListner.OnItemCheckboxClicked(s, isChecked);
                    }
                }
            });

            if (s.getTransport_option() == null) {


                if (selectable) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                }

                // Whole seconds since creation; 125 s gives 2 min 5 s and shows "02:05", while
                // 3725 s gives 62 min, so hours and minutes are shown as "01:02".
                long diff = (System.currentTimeMillis() - s.getDate_of_created()) / 1000;
                long minute = diff / 60;
                long second = diff % 60;

                String m = "";
                if (minute < 60) {
                    m = String.format(Locale.getDefault(), "%02d:%02d", minute, second);
                } else {
                    long hour = minute / 60;
                    long restMinute = minute % 60;
                    m = String.format(Locale.getDefault(), "%02d:%02d", hour, restMinute);
                }

                // Compares total minutes, strictly greater: with timeLong 15 the colour appears
                // from minute 16.
                if (minute > timeLong) {
                    viewHolder.orderbox.setBackgroundColor(mContext.getResources().getColor(R.color.orderLongTime));
                }

                viewHolder.checkStartTime.setText(m);
                if (s.getEmployee() != null) {
                    viewHolder.checkEmployeName.setText(String.valueOf(s.getEmployee().getFirstname() + " " + s.getEmployee().getSurname()));
                } else {
                    viewHolder.checkEmployeName.setText("");
                }

            } else {

                // deliveryTime and deliveryIcon are looked up only here, because only the delivery
                // layout is handled in this branch.
                viewHolder.deliveryTime = rowView.findViewById(R.id.deliveryTime);


                if(s.hasPickupTime()) {
                    viewHolder.deliveryTime.setText(mContext.getResources().getString(R.string.Pickup) + " " + s.getDeliveryPickupInfo(mContext));
                } else {
                    viewHolder.deliveryTime.setText(s.getCreatedDateInfo(mContext));
                }

                viewHolder.deliveryIcon = rowView.findViewById(R.id.delivery_icon);


                // PLInformace o objednavce Jidlo
                viewHolder.tableid.setVisibility(View.VISIBLE);
                viewHolder.tablename.setText("");
                // Any status other than 7, 2 or 6 leaves the label empty; for status 6, transport
                // type 1 shows the ready string and any other type the on-delivery string.
                switch (s.getStatus()) {
                    case 7:
                        viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusNewOrder));
                        break;
                    case 2:
                        viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusProcessing));
                        break;
                    case 6:

                        if(s.getTransport_option().getTransport_type_id() == 1) {
                            viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusReady));
                        } else {
                            viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusOnDelivery));
                        }
                        break;
                }

                //set icon
                viewHolder.deliveryIcon.setImageDrawable(mContext.getResources().getDrawable(s.getTransport_option().getIcon(true)));

                // set time
                viewHolder.checkStartTime.setText(s.getDeliveryRemainTime());

                viewHolder.checkEmployeName.setText(mContext.getResources().getString(R.string.OnlineOrder));
            }

            // Locale.GERMAN gives a comma as decimal separator, so 12.5 is shown as "12,50".
            viewHolder.checkTotal.setText(String.format(Locale.GERMAN, "%.2f", s.getCostTotal()));
            viewHolder.checkName.setText(String.valueOf(s.getName()));

            // Animace pri poslebnim pridani zpracovane zaplatene uctenky do gridu
            if (flashOrder != null) {
                // Only the box whose id matches flashOrder bounces, for 700 ms, each time that row
                // is drawn.
                if (Objects.equals(flashOrder.getId(), s.getId())) {
                    YoYo.with(Techniques.BounceIn)
                            .duration(700)
                            .playOn(viewHolder.orderbox);
                }
            }


        }

            // Set for every row, including the placeholder, so a tap on the placeholder also
            // reaches OnItemClicked.
            viewHolder.orderwrapper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (selectable) {
                        // view is the clicked orderwrapper itself, which findViewById also
                        // matches; setting the checkbox fires its change listener, which reports
                        // the new state.
                        FrameLayout orderwrapper = view.findViewById(R.id.orderwrapper);
                        CheckBox checkbox = view.findViewById(R.id.checkbox);
                        orderwrapper.setActivated(!orderwrapper.isActivated());
                        checkbox.setChecked(orderwrapper.isActivated());
                    }
                    // Reads data at click time, so the order passed is the one at this position in
                    // the list shown then.
                    onItemClickListner.OnItemClicked(data.get(position));
                }
            });

        return rowView;
    }

    public void setOnItemClickListner(CheckFragmentInterface mItemClickListner) {
        this.onItemClickListner = mItemClickListner;
    }

    public interface CheckFragmentInterface {
        void OnItemClicked(Orders s);
        void OnItemCheckboxClicked(Orders s, boolean checked);
    }


}
