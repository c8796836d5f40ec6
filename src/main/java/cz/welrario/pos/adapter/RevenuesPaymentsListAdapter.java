/*
 * Shows one row per payment option with the summed total of the orders paid that way. On every
 * draw, getView scans the whole order list given to the constructor, so each sum is recomputed and
 * reflects that list's current contents.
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
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.util.ArrayList;

public class RevenuesPaymentsListAdapter extends ArrayAdapter<PaymentOptions> {
    public ArrayList<PaymentOptions> data = new ArrayList<>();
    public ArrayList<Orders> dataOrders;
    private Context mContext;
    public String charAZ = "0";
    private LayoutInflater mInflater;
    ExchangeRates exchangeRates;




    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public RevenuesPaymentsListAdapter(Context context, int resource, ArrayList<PaymentOptions> objects, ArrayList<Orders> orders, ExchangeRates exchangeRates) {
        super(context, resource, objects);
        mContext = context;
        data = objects;
        dataOrders = orders;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.exchangeRates = exchangeRates;
    }

    @Override
    public int getCount() {
        return data.size();
    }


    @Override
    public long getItemId(int position) {
        // The row id is the list position.
        return position;
    }

    /**
     * Holder for the list items.
     */
    static class ViewHolder{
        TextView firstline;
        TextView secondline;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Child views are looked up only for a new row, and recycled rows reuse the holder stored
        // in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_doubleline, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.firstline = (TextView) convertView.findViewById(R.id.firstline);
            viewHolder.secondline = (TextView) convertView.findViewById(R.id.secondline);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PaymentOptions taxInfo = data.get(position);
        Double suma = 0.0;

        // Adds the costTotal of each order whose payment option is this row's object, compared
        // with == (object identity). For example, orders of 100.0 and 50.5 give 150.5, and a row
        // with no matching orders shows 0.
        for(Orders order:dataOrders){
                if (order.getPayment_option() == taxInfo){
                    suma = suma + order.getCostTotal();
                }
        }
        // Shows two decimals in the default locale, followed by the currency symbol of the
        // exchangeRates passed in, for example "150.50" and the symbol.
        viewHolder.firstline.setText(String.format("%.2f", suma) + " " + exchangeRates.getCurrency_symbol());
        viewHolder.secondline.setText(taxInfo.getName());


        return convertView;
    }
}
