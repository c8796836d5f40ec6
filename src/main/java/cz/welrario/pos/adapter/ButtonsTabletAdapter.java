/*
 * Builds the tablet product grid: each ButtonsKeeper becomes a tile that uses one of two layouts,
 * one for items with an image and one for items without. getView inflates or reuses a tile, fixes
 * its height from the price and stock settings held in Base, colours it from the item colour, and
 * then fills in the name, price, SKU and stock. The adapter keeps two lists. origdata stays as
 * given, while data is what getCount, getItem and getView read. The filter swaps in a new data
 * list, so every position refers to the filtered list.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.object.ButtonsKeeper;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Locale;

public class ButtonsTabletAdapter extends ArrayAdapter<ButtonsKeeper>
        implements Filterable {

    private Context mContext;
    private Base base;
    int resourceId, resourceIdWi;

    /**
     * Both fields start as the same list object passed to the constructor. The filter only
     * reassigns data, so origdata keeps the full list and each new search runs over all buttons,
     * not over the last result.
     */
    ArrayList<ButtonsKeeper> origdata = new ArrayList<>();
    ArrayList<ButtonsKeeper> data = new ArrayList<>();

    private LayoutInflater mInflater;

    /**
     * resourceId is the layout for image tiles and resourceIdWi is the layout for tiles without an
     * image. resourceId also picks the tile height in getView.
     */
    public ButtonsTabletAdapter(Context mContext, int resourceId, int resourceIdWi, ArrayList<ButtonsKeeper> data, Base base) {
        super(mContext, resourceId, resourceIdWi, data);

        this.mContext = mContext;
        this.resourceId = resourceId;
        this.resourceIdWi = resourceIdWi;
        this.origdata = data;
        this.data = data;
        this.base = base;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the filtered list, so a position from a click or scroll maps to the button that is
     * actually on screen.
     */
    @Override
    public ButtonsKeeper getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is an image tile and type 1 is a plain tile. With two declared types, the ListView
     * only hands getView a recycled row of the same type, so a reused holder always matches its
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return data.get(position).isimage() ? 0 : 1;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only the publish step touches data.
     */
    Filter myFilter = new Filter() {
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<ButtonsKeeper> tempList = new ArrayList<>();
            // match the constraint against the name or the ASCII form of the name
            if (constraint != null && origdata != null) {
                for (int i = 0, l = origdata.size(); i < l; i++) {
                    ButtonsKeeper item = origdata.get(i);
                    // The match is a case-insensitive substring test on the name or on the ASCII
                    // form. For example, typing "cafe" finds a button whose ASCII form contains
                    // "cafe" even when its name is written with accents.
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase()))
                        tempList.add(item);
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // Replaces the visible list with the result list and redraws the grid. origdata is
            // left untouched.
            data = (ArrayList<ButtonsKeeper>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        ButtonsKeeper item;

        item = data.get(position);

        // The layout is inflated only when there is no row to reuse. A recycled row already has
        // the right layout because of getItemViewType.
        if (convertView == null) {

            if (item.isimage()) {

                try {
                    row = mInflater.inflate(resourceId, parent, false);
                } catch (Resources.NotFoundException ex) {
                    Sentry.captureException(ex);
                }

                holder = new ViewHolder();
                holder.imgItem = row.findViewById(R.id.imageView);
                holder.txtItem = row.findViewById(R.id.category_name);
                holder.priceItem = row.findViewById(R.id.product_card_price);
                holder.itemidItem = row.findViewById(R.id.product_card_item_id);
                holder.stockItem = row.findViewById(R.id.product_card_stock);
                holder.layout = row.findViewById(R.id.itembox);
                holder.textWrapper = row.findViewById(R.id.textWrapper);
                holder.wrapper = row.findViewById(R.id.wrapper);
                row.setTag(holder);
            } else {
                row = mInflater.inflate(resourceIdWi, parent, false);
                holder = new ViewHolder();
                holder.imgItem = row.findViewById(R.id.imageView);
                holder.txtItem = row.findViewById(R.id.category_name);
                holder.priceItem = row.findViewById(R.id.product_card_price);
                holder.itemidItem = row.findViewById(R.id.product_card_item_id);
                holder.stockItem = row.findViewById(R.id.product_card_stock);
                holder.layout = row.findViewById(R.id.itembox);
                holder.textWrapper = row.findViewById(R.id.textWrapper);
                holder.wrapper = row.findViewById(R.id.wrapper);
                row.setTag(holder);
            }

        } else {
            // get view holder back...much faster than inflate
            holder = (ViewHolder) row.getTag();
        }

        // A tile grows taller when the price row, the stock row, or both are enabled. If neither
        // is enabled, the wrapper keeps its layout height.
        boolean showPrice = base.isButtonPriceRow();
        boolean showStock = base.isButtonStockRow();

        boolean showBoth = false;

        if (showPrice && showStock) {
            showBoth = true;
        }

        if (showPrice || showStock) {
            int dimenResId = 0;

            // The height comes from resourceId even for plain tiles. A layout other than these
            // three leaves dimenResId at 0, so no height is set.
            switch (resourceId) {
                case R.layout.grid_product_large_universal:
                    if (showBoth) {
                        dimenResId = R.dimen.button_height_large_price_stock;
                    } else {
                        dimenResId = R.dimen.button_height_large_price;
                    }
                    break;
                case R.layout.grid_product_small_universal:
                    if (showBoth) {
                        dimenResId = R.dimen.button_height_small_price_stock;

                    } else {
                        dimenResId = R.dimen.button_height_small_price;

                    }
                    break;
                case R.layout.grid_product_extra_small_universal:
                    if (showBoth) {
                        dimenResId = R.dimen.button_height_extra_small_price_stock;

                    } else {
                        dimenResId = R.dimen.button_height_extra_small_price;

                    }
                    break;
            }

            if (dimenResId != 0) {

                ViewGroup.LayoutParams params = holder.wrapper.getLayoutParams();
                params.height = mContext.getResources().getDimensionPixelSize(dimenResId);
                holder.wrapper.setLayoutParams(params);

            }


        }


        // A null item colour makes parseColor fail with a NullPointerException. The catch then
        // gives the text strip the accent colour and leaves the text colour as it was.
        try {
            holder.textWrapper.setBackgroundColor(Color.parseColor(item.getColor()));

            // If the contrast against white is at or below the configured ratio, the text is
            // black, otherwise it is white. For example, a white tile has contrast 1.0 and gets
            // black text, while a black tile has contrast 21 and gets white text whenever the
            // ratio is below 21.
            if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                holder.txtItem.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            }
        } catch (NullPointerException ex) {
            holder.textWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent));
        }
        holder.item = data.get(position);

        // Hiding the image first clears a VISIBLE state left over from a recycled row.
        holder.imgItem.setVisibility(View.GONE);

        if (item.isimage()) {
            holder.txtItem.setMaxLines(2);
            if (item.getColor() != null) {
                holder.layout.setBackgroundColor(Color.parseColor(item.getColor()));
                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                    holder.txtItem.setTextColor(Color.parseColor("#000000"));
                }
            }
            holder.imgItem.setVisibility(View.VISIBLE);
            // Layout type 1 loads the image at its natural size. Any other value scales it to fill
            // the view and crops the overflow.
            if (base.getImageScreenTypePosLayout() != 1) {
                Picasso.get().load(item.getImage())
                        .fit()
                        .centerCrop()
                        .into(holder.imgItem);
            } else {
                Picasso.get().load(item.getImage()).into(holder.imgItem);
            }
        } else {
            holder.txtItem.setMaxLines(6);
            if (item.getColor() != null) {
                holder.layout.setBackgroundColor(Color.parseColor(item.getColor()));
                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                    holder.txtItem.setTextColor(Color.parseColor("#000000"));
                }
            }
            holder.imgItem.setVisibility(View.GONE);

        }
        holder.txtItem.setText(item.getName());
        // Image tiles show the price and SKU only when the price row is enabled. Plain tiles show
        // them whenever the item is an Items.
        boolean showIdAndPrice = true;

        if (item.isimage() && !base.isButtonPriceRow()) {
            showIdAndPrice = false;
        }

        // The exact class check leaves out subclasses of Items, unlike the instanceof test used
        // for stock below.
        if (item.getItem() != null && item.getItem().getClass() == Items.class && showIdAndPrice
        ) {
            final Items dataResponseUo = (Items) item.getItem();

            holder.priceItem.setVisibility(View.VISIBLE);
            holder.itemidItem.setVisibility(View.VISIBLE);

            if (dataResponseUo != null && dataResponseUo.getPrice() != null) {
                // Locale.GERMAN gives a decimal comma with two places, so a price of 12.5 shows as
                // "12,50".
                holder.priceItem.setText(String.format(Locale.GERMAN, "%.2f", dataResponseUo.getPrice()));

                try {
                    // Price and SKU follow the same black or white rule as the name. A null colour
                    // is caught and leaves their previous text colours.
                    if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                        holder.priceItem.setTextColor(Color.parseColor("#000000"));
                        holder.itemidItem.setTextColor(Color.parseColor("#000000"));
                    } else {
                        holder.priceItem.setTextColor(Color.parseColor("#FFFFFF"));
                        holder.itemidItem.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                } catch (NullPointerException ex) {
                }
            } else {
                holder.priceItem.setVisibility(View.GONE);
            }

            if (dataResponseUo != null && dataResponseUo.getSku() != null) {
                // The SKU is cut to six characters, so "ABC12345" shows as "ABC123".
                if (dataResponseUo.getSku().length() > 6) {
                    holder.itemidItem.setText(dataResponseUo.getSku().substring(0, 6));
                } else {
                    holder.itemidItem.setText(dataResponseUo.getSku());
                }
            } else {
                holder.itemidItem.setVisibility(View.GONE);
            }
        } else {
            holder.priceItem.setVisibility(View.GONE);
            holder.itemidItem.setVisibility(View.GONE);
        }

        // Stock uses instanceof, so subclasses of Items also show their element quantity.
        if (showStock && item.getItem() instanceof Items) {
            holder.stockItem.setVisibility(View.VISIBLE);
            Element element = ((Items) item.getItem()).getElement();

            if (element != null && element.getQuantity() != null) {

                String quantity = "";

                // Weighed goods show two decimals and others show none, so 1.234 shows as "1,23"
                // and 3.0 shows as "3". A non-empty unit shortcut is then added after a space.
                if (element.isWeigh()) {
                    quantity = String.format(Locale.GERMAN, "%.2f", element.getQuantity());

                } else {
                    quantity = String.format(Locale.GERMAN, "%.0f", element.getQuantity());

                }

                String unitShortcut = element.getUnitShortcut();

                if (unitShortcut != null && !unitShortcut.isEmpty()) {
                    quantity = quantity + " " + unitShortcut;
                }

                holder.stockItem.setText(quantity);
            } else {
                holder.stockItem.setText("");
            }

            try {
                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                    holder.stockItem.setTextColor(Color.parseColor("#000000"));

                } else {
                    holder.stockItem.setTextColor(Color.parseColor("#FFFFFF"));

                }
            } catch (NullPointerException ex) {
            }
        } else if (showStock) {
            holder.stockItem.setVisibility(View.VISIBLE);
            holder.stockItem.setText("");
        } else {
            holder.stockItem.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Returns the current, possibly filtered list, not origdata.
     */
    public ArrayList<ButtonsKeeper> getItems() {
        return data;
    }


    /**
     * Keeps the views of one tile so that refilling a recycled row skips findViewById. item
     * records which button the row last showed.
     */
    public static class ViewHolder {
        public ButtonsKeeper item;
        ImageView imgItem;
        TextView txtItem, priceItem, itemidItem, stockItem;
        LinearLayout wrapper;
        FrameLayout textWrapper;
        LinearLayout layout;

    }

}
