/*
 * Lists payment options, one ExchangeRates per row, and highlights the row whose position equals
 * selected. Each row first takes the rate's name as its label. A switch on the cloud id can then
 * replace the label with a fixed text and set an icon. The selected row gets a teal background,
 * white text and white icons, while every other row is white with black text and black icons. Rows
 * are reused through a ViewHolder, so every visual property is reset on each getView call.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;

public class CurrencyOptionsAdapter extends ArrayAdapter<ExchangeRates> {
    /**
     * Public, so callers can read the same list the adapter draws from.
     */
    public ArrayList<ExchangeRates> data = new ArrayList<ExchangeRates>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Compared with the row position, not with a cloud id. Changing it only changes the look of
     * the rows once the list is redrawn.
     */
    public long selected = 0;

    /**
     * Every row uses the payment_options_list layout, so resourceId only reaches the ArrayAdapter
     * superclass.
     */
    public CurrencyOptionsAdapter(Context mContext, int resourceId, ArrayList<ExchangeRates> data, long selected) {

        super(mContext, resourceId, data);
        this.mContext = mContext;
        this.data = data;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_options_list, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.payment_options_image);
            holder.text = convertView.findViewById(R.id.payment_options_text);
            holder.payment_linear = convertView.findViewById(R.id.payment_linear);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExchangeRates rates = data.get(position);

        // The name is the default label. Known cloud ids overwrite it below. Other ids (7, 9,
        // above 10) keep the name and set no icon, so the image background stays cleared.
        holder.text.setText(rates.getName());


        // The icon background is cleared before the switch, so a recycled row does not keep the
        // icon of the option it showed before.
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setBackground(null);
        // position is an int and is widened to long for this comparison. A selected value of 0
        // therefore highlights the first row.
        if (position == selected) {
            //selected

            holder.payment_linear.setBackgroundColor(Color.parseColor("#009688"));
            holder.text.setTextColor(Color.parseColor("#FFFFFF"));
            // In the selected row, ids 1, 3 and 4 get font icons tinted white and the other known
            // ids get white drawables. Ids 2, 4 and 10 all get the same card label, and id 4 is
            // the only one of them with a truck icon.
            switch (rates.getCloudId()) {
                case 1:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.WHITE).sizeDp(24));
                    holder.text.setText("Hotově");
                    break;
                case 2:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards_white));
                    holder.text.setText("Kartou");
                    break;
                case 3:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.WHITE).sizeDp(24));
                    holder.text.setText("Převod");
                    break;
                case 4:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.WHITE).sizeDp(24));
                    holder.text.setText("Kartou");
                    break;
                case 5:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards_white));
                    holder.text.setText("mPOS");
                    break;
                case 6:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards_white));
                    holder.text.setText("SumUp");
                    break;
                case 8:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_white_24dp));
                    holder.text.setText("Dáme jídlo");
                    break;
                case 10:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards_white));
                    holder.text.setText("Kartou");
                    break;
            }
        } else {
            // Unselected rows mirror the selected case with black tints and the black versions of
            // the same drawables, so each id keeps its icon and label across both states.
            holder.payment_linear.setBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.text.setTextColor(Color.parseColor("#000000"));
            switch (rates.getCloudId()) {
                case 1:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                    holder.text.setText("Hotově");
                    break;
                case 2:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                    holder.text.setText("Kartou");
                    break;
                case 3:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                    holder.text.setText("Převod");
                    break;
                case 4:
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                    holder.text.setText("Kartou");
                    break;
                case 5:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                    holder.text.setText("mPOS");
                    break;
                case 6:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                    holder.text.setText("SumUp");

                    break;
                case 8:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_black_24dp));
                    holder.text.setText("Dáme jídlo");
                    break;
                case 10:
                    holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                    holder.text.setText("Kartou");
                    break;
            }
        }


        return convertView;
    }

    /**
     * Holds the icon, label and row container of one payment option so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView image;
        LinearLayout payment_linear;
        TextView text;
    }

    /**
     * The row position doubles as the id, so the ids change whenever the order of data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

}
