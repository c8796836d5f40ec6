/*
 * Shows the payments recorded on an order, one row each, with the method, date, amount and amount
 * received. getView inflates a new row on every call and picks the icon and label from the payment
 * method's cloud id. It shows a block of card terminal details only for payments flagged as card
 * payments. Row count and contents come from data, which the constructor points at the same list
 * that is passed to the ArrayAdapter base.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentsInOrders;

import java.util.ArrayList;

public class PaymentsListAdapter extends ArrayAdapter<PaymentsInOrders> implements Filterable {

    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * origdata and data start as the same list object, so a change made through the passed list
     * shows up in both, and in the base adapter too.
     */
    protected ArrayList<PaymentsInOrders> origdata = new ArrayList<>();
    protected ArrayList<PaymentsInOrders> data;
    protected int resourceId;

    /**
     * resource is the row layout that every getView call inflates, kept in resourceId.
     */
    public PaymentsListAdapter(Context context, int resource, ArrayList<PaymentsInOrders> objects){
        super(context, resource, objects);
        mContext = context;
        origdata = objects;
        data = origdata;
        resourceId = resource;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds each view of a row, including the eleven text fields of the card-details block.
     */
    static class ViewHolder {
        ImageView payment_image;
        TextView payment_type;
        TextView payment_date;
        TextView payment_amount;
        TextView payment_received;
        LinearLayout payment_credit_card_wrapper;
        TextView payment_batch_number;
        TextView payment_transaction_id;
        TextView payment_terminal_id;
        TextView payment_card_type;
        TextView payment_card_number;
        TextView payment_aid;
        TextView payment_authorization_code;
        TextView payment_request;
        TextView payment_response;
        TextView payment_status_code;
        TextView payment_reversal;
    }

    @Override
    public int getCount() {
        // The count follows data, which is the list given to the constructor.
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the order of the list stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is overwritten by a new inflate, so each bind starts from the layout's
        // defaults and nothing from an earlier payment leaks in.
        convertView = mInflater.inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder();
         holder.payment_image = (ImageView) convertView.findViewById(R.id.payment_image);
         holder.payment_type = (TextView) convertView.findViewById(R.id.payment_type);
         holder.payment_date = (TextView) convertView.findViewById(R.id.payment_date);
         holder.payment_amount = (TextView) convertView.findViewById(R.id.payment_amount);
         holder.payment_received = (TextView) convertView.findViewById(R.id.payment_received);
         holder.payment_credit_card_wrapper = (LinearLayout) convertView.findViewById(R.id.payment_credit_card_wrapper);
         holder.payment_batch_number = (TextView) convertView.findViewById(R.id.payment_batch_number);
         holder.payment_transaction_id = (TextView) convertView.findViewById(R.id.payment_transaction_id);
         holder.payment_terminal_id = (TextView) convertView.findViewById(R.id.payment_terminal_id);
         holder.payment_card_type = (TextView) convertView.findViewById(R.id.payment_card_type);
         holder.payment_card_number = (TextView) convertView.findViewById(R.id.payment_card_number);
         holder.payment_aid = (TextView) convertView.findViewById(R.id.payment_aid);
         holder.payment_authorization_code = (TextView) convertView.findViewById(R.id.payment_authorization_code);
         holder.payment_request = (TextView) convertView.findViewById(R.id.payment_request);
         holder.payment_response = (TextView) convertView.findViewById(R.id.payment_response);
         holder.payment_status_code = (TextView) convertView.findViewById(R.id.payment_status_code);
         holder.payment_reversal = (TextView) convertView.findViewById(R.id.payment_reversal);
        // The holder is stored as the tag, but each call builds a new one and does not read it
        // back.
        convertView.setTag(holder);

        // data.get throws for a position outside the list, so positions have to stay below
        // getCount.
        PaymentsInOrders payment = data.get(position);

        // The method's cloud id is narrowed to int for the switch. Ids 2 and 12 share the card
        // icon and label. Any id without a case shows the method's own name and leaves the image
        // as the layout defines it.
        switch((int)payment.getPayment().getCloudId()){
            case 1:
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.Cash));
                break;
            case 2:
            case 12:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.CreditDebitCard));
                break;
            case 3:
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.BankTransfer));
                break;
            case 4:
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.CashOnDelivery));
                break;
            case 5:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.mPOS));
                break;
            case 6:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.SumUp));
                break;
            case 7:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_loyalty_black_24dp));
                holder.payment_type.setText(mContext.getResources().getString(R.string.LoyaltyCard));
                break;
            case 8:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_black_24dp));
                holder.payment_type.setText(mContext.getResources().getString(R.string.DameJidlo));
                break;
            case 10:
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.NexoPay));
                break;

            default:
                holder.payment_type.setText(payment.getPayment().getName());
                break;
        }
         // String.valueOf writes the date and both amounts as they are, with no formatting or
         // currency added.
         holder.payment_date.setText(String.valueOf(payment.getDate()));
         holder.payment_amount.setText(String.valueOf(payment.getAmount()));
         holder.payment_received.setText(String.valueOf(payment.getReceivedAmount()));
         // The block is hidden first, so it appears only when isCreditCardPayment returns true.
         holder.payment_credit_card_wrapper.setVisibility(View.GONE);
        if(payment.isCreditCardPayment()){
             holder.payment_credit_card_wrapper.setVisibility(View.VISIBLE);
             // The terminal fields are filled only inside this branch, so a non-card row keeps the
             // layout's default text in its hidden fields.
             holder.payment_batch_number.setText(String.valueOf(payment.getBatch_number()));
             holder.payment_transaction_id.setText(String.valueOf(payment.getTransaction_id()));
             holder.payment_terminal_id.setText(String.valueOf(payment.getTerminal_id()));
             holder.payment_card_type.setText(String.valueOf(payment.getCard_type()));
             holder.payment_card_number.setText(String.valueOf(payment.getCard_number()));
             holder.payment_aid.setText(String.valueOf(payment.getAid_identifier()));
             holder.payment_authorization_code.setText(String.valueOf(payment.getAuthorization_code()));
             holder.payment_request.setText(String.valueOf(payment.getRequest()));
             holder.payment_response.setText(String.valueOf(payment.getResponse()));
             holder.payment_status_code.setText(String.valueOf(payment.getStatusCode()));
             holder.payment_reversal.setText(String.valueOf(payment.getReversal()));
        }

        return convertView;
    }
}
