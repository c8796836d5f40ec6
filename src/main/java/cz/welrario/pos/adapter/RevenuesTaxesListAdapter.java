/*
 * Shows one row per tax rate with the value of the items taxed at that rate, summed across a list
 * of orders. For each row, getView loads every order's items through an ActiveAndroid Select and
 * keeps those whose tax is this row's object, compared with ==. It adds price times amount,
 * reduced by the order's percentage discount. The work grows with orders times items for each row
 * drawn, and it runs on whichever thread calls getView.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;

import java.util.ArrayList;
import java.util.List;

public class RevenuesTaxesListAdapter extends ArrayAdapter<Taxes> {
    public ArrayList<Taxes> data = new ArrayList<>();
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
    public RevenuesTaxesListAdapter(Context context, int resource, ArrayList<Taxes> objects, ArrayList<Orders> orders, ExchangeRates exchangeRates) {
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
        Taxes taxInfo = data.get(position);
        Double suma = 0.0;


        for(Orders order:dataOrders){
            // Runs one query per order for every row drawn, matching items on the order_id column.
            List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("order_id=" + order.getId()).execute();

            for (ItemsInOrder itemInOrderTTT : itemsInOrder) {
                if (itemInOrderTTT.getTax() == taxInfo){
                    Double itemPrice=0.0;
                    itemPrice=Double.valueOf(itemInOrderTTT.getPrice());
                    Double taxableAmountNetto = itemPrice * itemInOrderTTT.getAmount();
                    Double finalTax = taxableAmountNetto;
                    // The discount is a percentage of the line total. For example, price 100,
                    // amount 2 and discount 10 give 200 - 2 × 10 = 180. A discount of 0 or less
                    // leaves the line total unchanged.
                    if (order.getDiscount() > 0) {
                        Double per = taxableAmountNetto / 100;
                        finalTax = taxableAmountNetto - (per * order.getDiscount());
                    }
                    suma = suma + finalTax;
                }
            }
        }
        // The Double is concatenated without formatting, so 180 shows as "180.0" followed by the
        // currency symbol.
        viewHolder.firstline.setText(suma +" " + exchangeRates.getCurrency_symbol());
        viewHolder.secondline.setText(taxInfo.getName());


        return convertView;
    }
}
