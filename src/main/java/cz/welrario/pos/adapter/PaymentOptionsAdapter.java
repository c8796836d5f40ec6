/*
 * Lists the payment options and turns taps into onPaymentOptionClicked calls that carry the chosen
 * option and an amount. getView binds a recycled row through a ViewHolder and picks the icon and
 * label from the option's cloud id. For cash in horizontal mode it also shows quick-pay note
 * buttons, filtered by the amount given to setAmountToPay. Every click first goes through the one
 * shared Blocker and reaches the listener only when block() returns false. The listener must be
 * set with setOnItemClickListner before the first tap, because the click handlers call it without
 * a check.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.utils.Blocker;

import java.util.ArrayList;

public class PaymentOptionsAdapter extends ArrayAdapter<PaymentOptions> {
    public interface PaymentOptionsInterface{
        /**
         * amount is a preset note value such as 100 or 500, or -1 when the whole row or the custom
         * button was tapped.
         */
        void onPaymentOptionClicked(PaymentOptions paymentOption, double amount);
    }
    PaymentOptionsInterface onItemClickListner;
    /**
     * Only when this is true can the cash row show its quick-pay buttons.
     */
    protected  boolean isHorizontal;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<PaymentOptions> data = new ArrayList<>();
    /**
     * Sum still due. getView reads it to decide which preset notes to offer, and it stays 0 until
     * setAmountToPay is called.
     */
    protected double amountToPay = 0;

    /**
     * There is one Blocker per adapter, so the buttons of every row share the same gate.
     */
    protected Blocker blocker;


    public PaymentOptionsAdapter(Context context, int resource, ArrayList<PaymentOptions> mdata, boolean horizontal){
        super(context, resource, mdata);
        mContext = context;
        data = mdata;
        isHorizontal = horizontal;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        blocker = new Blocker();
    }

    /**
     * Holds a row's views so a recycled row skips the lookups. The pay buttons are kept even for
     * non-cash rows, where their strip is hidden.
     */
    static class ViewHolder {
        ImageView image;
        TextView text;

        LinearLayout fastPayments;
        LinearLayout payment_linear;
        Button pay100;
        Button pay200;
        Button pay500;
        Button pay1000;
        Button pay2000;
        Button pay5000;
        Button payCustom;
    }

    /**
     * The value is read only at bind time, so rows already on screen keep their old buttons until
     * they are bound again, for example after notifyDataSetChanged.
     */
    public void setAmountToPay(double amount){
        amountToPay = amount;
    }

    @Override
    public int getCount() {
        // The count comes from the same list object that was passed to super, so it matches the
        // base adapter's items.
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is given; otherwise the holder stored in
        // its tag spares the findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_options_list, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.payment_options_image);
            holder.text = (TextView) convertView.findViewById(R.id.payment_options_text);
            holder.payment_linear = (LinearLayout) convertView.findViewById(R.id.payment_linear);
            holder.fastPayments = (LinearLayout) convertView.findViewById(R.id.fastPayments);
            holder.pay100 = (Button) convertView.findViewById(R.id.pay100);
            holder.pay200 = (Button) convertView.findViewById(R.id.pay200);
            holder.pay500 = (Button) convertView.findViewById(R.id.pay500);
            holder.pay1000 = (Button) convertView.findViewById(R.id.pay1000);
            holder.pay2000 = (Button) convertView.findViewById(R.id.pay2000);
            holder.pay5000 = (Button) convertView.findViewById(R.id.pay5000);
            holder.payCustom = (Button) convertView.findViewById(R.id.payCustom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        PaymentOptions option = data.get(position);
        holder.text.setText(option.getName());

        // Resets parts that a recycled row may carry over from another option: the image is shown
        // and cleared, and the quick-pay strip is hidden.
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setBackground(null);
        holder.fastPayments.setVisibility(View.GONE);

        // The cloud id is narrowed to int for the switch. An id with no case keeps the option's
        // own name from above and an empty image.
        switch ((int) option.getCloudId()) {
            case 1:
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.Cash));
                // All buttons are made visible first, so the amount checks below only ever hide
                // them. Outside horizontal mode the strip stays hidden from the reset above.
                if(isHorizontal){
                     holder.pay100.setVisibility(View.VISIBLE);
                     holder.pay200.setVisibility(View.VISIBLE);
                     holder.pay500.setVisibility(View.VISIBLE);
                     holder.pay1000.setVisibility(View.VISIBLE);
                     holder.pay2000.setVisibility(View.VISIBLE);
                     holder.pay5000.setVisibility(View.VISIBLE);
                     holder.payCustom.setVisibility(View.VISIBLE);
                     holder.fastPayments.setVisibility(View.VISIBLE);
                }
                // A note is hidden once it is below the sum, and 2000 and 5000 are also hidden
                // when a smaller note already covers it. For a sum of 750, the 100, 200 and 500
                // notes are hidden for being below it, and 5000 because 750 <= 1000, leaving 1000,
                // 2000 and custom. For a sum of 80, only 2000 and 5000 are hidden.
                if (amountToPay > 100) {
                     holder.pay100.setVisibility(View.GONE);
                }
                if (amountToPay > 200) {
                     holder.pay200.setVisibility(View.GONE);
                }
                if (amountToPay > 500) {
                     holder.pay500.setVisibility(View.GONE);
                }
                if (amountToPay > 1000) {
                     holder.pay1000.setVisibility(View.GONE);
                }
                if (amountToPay > 2000 || amountToPay <= 500) {
                     holder.pay2000.setVisibility(View.GONE);
                }
                if (amountToPay > 5000 || amountToPay <= 1000) {
                     holder.pay5000.setVisibility(View.GONE);
                }
                break;
            case 2:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.CreditDebitCard));
                break;
            case 3:
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.BankTransfer));
                break;
            case 4:
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.CashOnDelivery));
                break;
            case 5:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.mPOS));
                break;
            case 6:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.SumUp));
                break;
            case 7:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_loyalty_black_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.LoyaltyCard));
                break;
            case 8:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_black_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.DameJidlo));
                break;
            case 10:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.NexoPay));
                break;

            // These two ids share the same icon and label.
            case 15:
            case 31:
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.Comgate));
                break;
        }
        // Listeners are set on every bind, not only when a row is inflated, so a recycled row
        // reports its current position rather than the one it was created for.
        holder.payment_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    // data.get(position) runs at click time, so it reads the list as it is when
                    // the tap happens.
                    onItemClickListner.onPaymentOptionClicked(data.get(position), -1);
                }
            }
        });
         holder.pay100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 100);
                }
            }
        });
         holder.pay200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 200);
                }
            }
        });
         holder.pay500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 500);
                }
            }
        });
         holder.pay1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 1000);
                }
            }
        });
         holder.pay2000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 2000);
                }
            }
        });
         holder.pay5000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), 5000);
                }
            }
        });
         // The custom button sends -1 like a plain row tap, so the amount is left to the listener.
         holder.payCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blocker.block()) {
                    onItemClickListner.onPaymentOptionClicked(data.get(position), -1);
                }
            }
        });

        return convertView;
    }

    public void setOnItemClickListner(PaymentOptionsInterface listner){
        this.onItemClickListner = listner;
    }

}
