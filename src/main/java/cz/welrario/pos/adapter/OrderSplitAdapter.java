/*
 * Renders one row per order item while an order is split, pairing each item in the current cart
 * with the entry at the same position in a second list that holds the part moving to the new cart.
 * getView reads both lists by row position, shows both amounts and line totals, and greys out a
 * side whose amount is zero. Taps are not handled here; they are passed with the row position to
 * the OrderSplitInterface given to setOnItemClickListner, which has to be set before the first
 * tap.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;

import java.util.ArrayList;

public class OrderSplitAdapter extends ArrayAdapter<ItemsInOrder> {

    OrderSplitInterface onItemClickListner;
    int resourceId;
    private Context mContext;
    ArrayList<ItemsInOrder> data = new ArrayList<>();
    /**
     * Runs parallel to the adapter's own items: moveData.get(position) is read for every row, so
     * this list needs at least as many entries as the adapter shows.
     */
    ArrayList<ItemsInOrder> moveData;

    public OrderSplitAdapter(Context context, int resource, ArrayList<ItemsInOrder> objects, ArrayList<ItemsInOrder> moves ){
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data = objects;
        moveData= moves;
    }

    static class ViewHolder {
        TextView firstline;
        TextView inCart;
        TextView toNewCart;
        TextView secondlineLeft;
        TextView secondlineRight;


        LinearLayout splitOrderContent;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ItemsInOrder product = getItem(position);
        // The two lists are matched only by index, so their entries must stay in the same order.
        final ItemsInOrder product2 = moveData.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so nothing from an
        // earlier row carries over.
        View row = inflater.inflate(resourceId, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.firstline = (TextView) row.findViewById(R.id.firstline);
        viewHolder.secondlineLeft = (TextView) row.findViewById(R.id.secondlineLeft);
        viewHolder.secondlineRight = (TextView) row.findViewById(R.id.secondlineRight);
        viewHolder.splitOrderContent = (LinearLayout) row.findViewById(R.id.splitOrderContent);

        viewHolder.inCart = (TextView) row.findViewById(R.id.inCart);
        viewHolder.toNewCart = (TextView) row.findViewById(R.id.toNewCart);



        viewHolder.inCart.setText(String.valueOf(product.getAmount()));
        viewHolder.toNewCart.setText(String.valueOf(product2.getAmount()));

        viewHolder.toNewCart.setBackground(mContext.getResources().getDrawable(R.color.accent));
        viewHolder.inCart.setBackground(mContext.getResources().getDrawable(R.drawable.arrow_split_order));

        // A zero amount replaces the look set just above with a muted one; for example, before
        // anything is moved the new-cart cell shows the divider color.
        if(product2.getAmount()==0){
            viewHolder.toNewCart.setBackground(mContext.getResources().getDrawable(R.color.divider));
        }
        if(product.getAmount()==0){
            viewHolder.inCart.setBackground(mContext.getResources().getDrawable(R.drawable.arrow_split_order_disable));
        }
        viewHolder.firstline.setText(product.getProductName());

        // Each side's total is price times amount; for example, price 45 and amount 3 show 135
        // after the Total label.
        viewHolder.secondlineLeft.setText(mContext.getResources().getString(R.string.Total) + ": " + product.getPrice() * product.getAmount() + " Kč");
        viewHolder.secondlineRight.setText(mContext.getResources().getString(R.string.Total) + ": " + product2.getPrice() * product2.getAmount() + " Kč");

        viewHolder.inCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OrderSplitOnInCartClicked(position);
            }
        });
        // Tapping the row body does the same as tapping the in-cart cell, and both report the same
        // position.
        viewHolder.splitOrderContent.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onItemClickListner.OrderSplitOnInCartClicked(position);
            }
        });

        viewHolder.toNewCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OrderSplitOnToNewCartClicked(position);
            }
        });


        return row;
    }

    public void setOnItemClickListner(OrderSplitInterface listner){
        this.onItemClickListner = listner;
    }

    public interface OrderSplitInterface{
        void OrderSplitOnInCartClicked(int position);


        void OrderSplitOnToNewCartClicked(int position);
    }
    /**
     * Ids are positions, so an id stays stable only while the list order stays the same.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
