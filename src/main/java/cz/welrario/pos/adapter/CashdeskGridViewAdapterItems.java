/*
 * Shows category buttons in a grid from a single layout, with each tile showing the bold name and,
 * for image buttons, a picture loaded with Picasso. getView inflates a tile only when there is no
 * row to reuse, then recolours it on every call. The tile background is the item colour, and the
 * text is black or white depending on how that colour contrasts with white compared with Base's
 * colour ratio. getCount and getView both read the same data list, so positions match the list
 * given to the constructor.
 */
package cz.welrario.pos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.object.ButtonsKeeper;

import java.util.ArrayList;

public class CashdeskGridViewAdapterItems extends ArrayAdapter<ButtonsKeeper> {

    private Context mContext;
    private Base base;
    int resourceId;

    ArrayList<ButtonsKeeper> origdata = new ArrayList<>();
    ArrayList<ButtonsKeeper> data = new ArrayList<>();
    Boolean submenu;
    String language;
    Activity activity;

    private LayoutInflater mInflater;
    int resourceIdWi;


    public CashdeskGridViewAdapterItems(Context mContext, int resourceId, ArrayList<ButtonsKeeper> data, Base base){

        super(mContext, resourceId, data);
        origdata = new ArrayList<ButtonsKeeper>();
        this.mContext = mContext;
        this.resourceId = resourceId;
        this.origdata = data;
        this.data = data;
        this.base=base;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final ButtonsKeeper dataObject_filteredData = data.get(position);


        if (convertView == null) {
            // The bold typeface is set once at inflation and stays on the reused row, since later
            // calls never change it.
            convertView = mInflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.imgItem = convertView.findViewById(R.id.imageView);
            holder.txtItem = convertView.findViewById(R.id.category_name);
            holder.txtItem.setTypeface(null, Typeface.BOLD);
            holder.layout = convertView.findViewById(R.id.itembox);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // A recycled row may still have its image visible, so it is hidden before the item type is
        // checked.
        holder.imgItem.setVisibility(View.GONE);

        if (dataObject_filteredData.isimage()) {
            holder.imgItem.setVisibility(View.VISIBLE);
            // The text is black when the colour's contrast with white is at or below the
            // configured ratio, otherwise white. For example, a white colour has contrast 1.0 and
            // gets black text. A null colour is caught and gives a white background with dark grey
            // text.
            try {
                holder.layout.setBackgroundColor(Color.parseColor(dataObject_filteredData.getColor()));
                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(dataObject_filteredData.getColor())) <= base.getColorRatio()) {
                    holder.txtItem.setTextColor(Color.parseColor("#000000"));
                } else {
                    holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } catch (NullPointerException e) {
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.txtItem.setTextColor(Color.parseColor("#333333"));
            }


            // Layout type 1 keeps the image at its natural size. Any other value fits it to the
            // view and crops the overflow.
            if (base.getImageScreenTypePosLayout() != 1) {
                Picasso.get().load(dataObject_filteredData.getImage())
                        .fit()
                        .centerCrop()
                        .into(holder.imgItem);
            } else {
                Picasso.get().load(dataObject_filteredData.getImage()).into(holder.imgItem);
            }
        } else {
            // Plain buttons use the same colour and contrast rule as image buttons, but this
            // branch has no catch around the colour parsing.
            holder.layout.setBackgroundColor(Color.parseColor((dataObject_filteredData.getColor())));
            holder.imgItem.setVisibility(View.GONE);
            if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(dataObject_filteredData.getColor())) <= base.getColorRatio()) {
                holder.txtItem.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            }

        }
        holder.txtItem.setText(dataObject_filteredData.getName());

        return convertView;
    }

    /**
     * Holds the views of one tile for reuse. textWrapper is declared but getView never sets or
     * reads it.
     */
    static class ViewHolder {
        ImageView imgItem;
        TextView txtItem;
        LinearLayout textWrapper;
        FrameLayout layout;
    }

}
