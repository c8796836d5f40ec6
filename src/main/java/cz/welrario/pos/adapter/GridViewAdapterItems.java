/*
 * Shows ButtonsKeeper entries as colored tiles in a RecyclerView grid, each with a name, an
 * optional image loaded through Picasso, a price, a shortened SKU and an optional stock quantity.
 * Two list references share the data: mProviderOrig is the source that filtering searches, and
 * mProvider is what is displayed, counted and bound. The constructor and swap point both fields at
 * the same list, while the Filter replaces only mProvider with a new list of matches. Taps are
 * forwarded with the bound position to a PhoneItemsListInterface, which setOnItemClickListner must
 * supply before any tile can be tapped. Text colors follow the contrast of white against each
 * entry's color, compared with base.getColorRatio().
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.object.ButtonsKeeper;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Locale;

public class GridViewAdapterItems extends RecyclerView.Adapter<GridViewAdapterItems.ViewHolder> implements Filterable {

    private static final String TAG = "GridViewAdapterItems";
    private Context mContext;
    private Base base;
    PhoneItemsListInterface onItemClickListner;
    /**
     * Tile width setting; onBindViewHolder compares it against exact values to pick line counts
     * and SKU visibility.
     */
    protected int width;
    /**
     * Layout to inflate for every tile; compared with button_keeper_phone to switch phone-specific
     * sizing and hiding on or off.
     */
    int layout = R.layout.button_keeper_phone;
    /**
     * Currently displayed entries; after filtering this is a separate list of matches.
     */
    private ArrayList<ButtonsKeeper> mProvider = new ArrayList<>();
    /**
     * Unfiltered source searched by the filter; it is only replaced by the constructor and by
     * swap.
     */
    private ArrayList<ButtonsKeeper> mProviderOrig = new ArrayList<>();
    /**
     * Both fields keep the caller's list reference itself, so there is no copy. Stable ids rely on
     * getItemId, so ButtonsKeeper ids should be unique within the list.
     */
    public GridViewAdapterItems(ArrayList<ButtonsKeeper> mProvider, Context mContext, int layout, Base base, int width) {
        this.mContext = mContext;
        this.mProviderOrig = mProvider;
        this.mProvider = mProvider;
        this.base = base;
        this.width = width;
        this.layout = layout;
        setHasStableIds(true);
    }

    /**
     * The old lists are cleared only when they are not the incoming list, because clearing data1
     * itself would empty the new data when a caller passes the same reference again. Clearing also
     * empties whatever list the caller handed in earlier. Afterwards both fields point at data1,
     * so any active filter result is dropped. The lock is shared with performFiltering, so the
     * source cannot be replaced mid-scan.
     */
    public void swap(ArrayList<ButtonsKeeper> data1) {
        synchronized (this) {
            if (mProvider != data1) {
                mProvider.clear();
            }
            if (mProviderOrig != data1) {
                mProviderOrig.clear();
            }
            mProvider = data1;
            mProviderOrig = data1;
        }
        notifyDataSetChanged();
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Counts the displayed, possibly filtered, list, exactly like getItemCount.
     */
    public int getCount() {
        return mProvider.size();
    }

    @Override
    public long getItemId(int pos) {
        // The position indexes the displayed list, so ids follow the filtered order.
        return mProvider.get(pos).getId();
    }

    /**
     * Views are looked up once per holder and reused across binds. A layout without one of these
     * ids leaves that field null, which is why stockItem is null-checked before use.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public ImageView imgItem;
        public TextView txtItem;
        public FrameLayout layout;
        public LinearLayout wrapper;
        public TextView priceItem;
        public TextView itemidItem;
        public TextView stockItem;
        public FrameLayout mContainer;

        public ViewHolder(View v) {
            super(v);
            imgItem = (ImageView) v.findViewById(R.id.imageView);
            txtItem = (TextView)v.findViewById(R.id.category_name);
            layout = (FrameLayout) v.findViewById(R.id.textWrapper);
            priceItem = (TextView)v.findViewById(R.id.product_card_price);
            itemidItem = (TextView)v.findViewById(R.id.product_card_item_id);
            stockItem = (TextView)v.findViewById(R.id.product_card_stock);
            mContainer = (FrameLayout) v.findViewById(R.id.container);
            wrapper = (LinearLayout) v.findViewById(R.id.wrapper);
        }
    }



    public interface PhoneItemsListInterface {
        /**
         * position is the adapter position captured when the tile was bound. long_click is true
         * only for entries that carry an item.
         */
        void OnItemClicked(boolean long_click, int position);
    }

    /**
     * performFiltering runs on a Filter worker thread and publishResults runs on the main thread.
     * Only entries with a non-null item can match. An entry matches when its name or ascii text
     * contains the constraint, ignoring case. For example, "col" matches "Cola 0,5". An empty
     * constraint keeps every entry that has an item. An entry whose name or ascii is null throws
     * inside the try block and is skipped silently.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            ArrayList<ButtonsKeeper> results = new ArrayList<>();
            synchronized (GridViewAdapterItems.this) {
            if (constraint!= null && mProviderOrig != null) {
                int size = mProviderOrig.size();
                for (int i = 0; i < size; i++) {
                    ButtonsKeeper g =  mProviderOrig.get(i);
                    try {
                        if (g.getItem() != null) {
                            if (g.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || g.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                results.add(g);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                oReturn.values = results;
                oReturn.count = results.size();
            }
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list is replaced, so the next filter pass again searches the full
            // source list.
            mProvider = (ArrayList<ButtonsKeeper>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // There is a single view type, and every holder uses the layout chosen at construction.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(layout, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final ButtonsKeeper item = mProvider.get(position);

        // The listeners capture the bound position. A rebind after the data changes installs fresh
        // listeners.
        viewHolder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnItemClicked(false, position);
            }
        });

        viewHolder.wrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the view can still deliver
                // a normal click when the finger lifts.
                if(item.getItem() != null) {
                    onItemClickListner.OnItemClicked(true, position);
                }
                return false;
            }
        });
        // Holders are recycled, so both fields are made visible again here before the branches
        // below hide them as needed.
        viewHolder.priceItem.setVisibility(View.VISIBLE);
        viewHolder.itemidItem.setVisibility(View.VISIBLE);

        boolean buttonStockRow = base.isButtonStockRow();

        // With the stock row enabled, phone tiles get a taller height to fit the extra line.
        if(layout == R.layout.button_keeper_phone && buttonStockRow){
            ViewGroup.LayoutParams layoutParams = viewHolder.wrapper.getLayoutParams();
            layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.button_height_phone_stock);
            viewHolder.wrapper.setLayoutParams(layoutParams);
        }

        if(layout != R.layout.button_keeper_phone){
            viewHolder.layout = viewHolder.mContainer;
        } else {

            // Only the exact values 126, 157 and 210 change anything. 126 hides the SKU and allows
            // 2 name lines, 157 hides the SKU and allows 4, and 210 keeps the SKU and allows 4.
            // Any other width leaves the holder as it is.
            switch (width) {
                case 126:
                    viewHolder.itemidItem.setVisibility(View.GONE);
                    viewHolder.txtItem.setMaxLines(2);
                    break;
                case 157:
                    viewHolder.itemidItem.setVisibility(View.GONE);
                    viewHolder.txtItem.setMaxLines(4);
                    break;
                case 210:
                    viewHolder.txtItem.setMaxLines(4);
                    break;
            }

        }

        // The entry color tints the background with SRC mode. Text turns black when white's
        // contrast against that color is at most the configured ratio, and white otherwise. For
        // example, if the ratio were 3, yellow #FFFF00 (contrast about 1.07) would get black text
        // and navy #000080 (about 16) would get white text. A missing or malformed color is
        // reported to Sentry and falls back to a white background with dark gray text.
        if (item.isimage()) {
            try {
                viewHolder.wrapper.getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);

                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                    viewHolder.txtItem.setTextColor(Color.parseColor("#000000"));
                } else {
                    viewHolder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } catch (NullPointerException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Sentry.captureException(e);
                viewHolder.wrapper.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                viewHolder.txtItem.setTextColor(Color.parseColor("#333333"));
            }

            viewHolder.imgItem.setVisibility(View.VISIBLE);
            // Phone image tiles show only the picture and the name, at 2 lines and 14dp.
            if(layout == R.layout.button_keeper_phone){
                viewHolder.priceItem.setVisibility(View.GONE);
                viewHolder.itemidItem.setVisibility(View.GONE);
                viewHolder.txtItem.setMaxLines(2);
                viewHolder.txtItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            // Screen type 1 scales the image to the view's size without cropping, and every other
            // value center-crops it.
            if (base.getImageScreenTypePosLayout() != 1) {
                Picasso.get()
                        .load(item.getImage())
                        .fit()
                        .centerCrop()
                        .into(viewHolder.imgItem);
            } else {
                Picasso.get()
                        .load(item.getImage())
                        .fit()
                        .into(viewHolder.imgItem);
            }
        }
        else{
            try {
                viewHolder.wrapper.getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
                viewHolder.imgItem.setVisibility(View.GONE);

                if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                    viewHolder.txtItem.setTextColor(Color.parseColor("#000000"));
                } else {
                    viewHolder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } catch (NullPointerException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Sentry.captureException(e);
                viewHolder.wrapper.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                viewHolder.imgItem.setVisibility(View.GONE);
                viewHolder.txtItem.setTextColor(Color.parseColor("#333333"));
            }
        }
        viewHolder.txtItem.setText(item.getName());

        // Price and SKU appear only for entries whose item class is exactly Items, not a subclass.
        // Phone image tiles are excluded because they hide these fields above.
        if(item.getItem() != null && item.getItem().getClass() == Items.class && (item.isimage() && layout != R.layout.button_keeper_phone || !item.isimage())) {

            Items items = (Items) item.getItem();
            if (items != null && items.getPrice() != null) {
                // Locale.GERMAN uses a decimal comma, so 12.5 becomes "12,50".
                viewHolder.priceItem.setText(String.format(Locale.GERMAN, "%.2f", items.getPrice()));

                try {
                    if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                        viewHolder.priceItem.setTextColor(Color.parseColor("#000000"));
                        viewHolder.itemidItem.setTextColor(Color.parseColor("#000000"));
                    } else {
                        viewHolder.priceItem.setTextColor(Color.parseColor("#FFFFFF"));
                        viewHolder.itemidItem.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                } catch (NullPointerException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    viewHolder.priceItem.setTextColor(Color.parseColor("#333333"));
                    viewHolder.itemidItem.setTextColor(Color.parseColor("#333333"));
                }

            }
            if (items != null && items.getSku() != null) {
                // The SKU is cut to its first 6 characters, so "ABC12345" is shown as "ABC123".
                if (items.getSku().length() > 6) {
                    viewHolder.itemidItem.setText(items.getSku().substring(0, 6));
                } else {
                    viewHolder.itemidItem.setText(items.getSku());
                }
            } else {
                viewHolder.itemidItem.setVisibility(View.GONE);
            }
        }
        else {
            viewHolder.priceItem.setVisibility(View.GONE);
            viewHolder.itemidItem.setVisibility(View.GONE);
        }

        // Unlike the price check, instanceof here also accepts subclasses of Items.
        if(viewHolder.stockItem != null){
            if(buttonStockRow && item.getItem() instanceof Items) {

                viewHolder.stockItem.setVisibility(View.VISIBLE);
                Element element = ((Items) item.getItem()).getElement();
                if(element != null && element.getQuantity() != null) {
                    String quantity;
                    // Weighed goods keep 2 decimals and others are rounded to whole numbers. For
                    // example, 3.456 becomes "3,46" and 7.0 becomes "7", and with a unit shortcut
                    // of "kg" the text is "3,46 kg".
                    if(element.isWeigh()){
                        quantity = String.format(Locale.GERMAN, "%.2f", element.getQuantity());
                    } else {
                        quantity = String.format(Locale.GERMAN, "%.0f", element.getQuantity());
                    }
                    String unitShortcut = element.getUnitShortcut();
                    if(unitShortcut != null && !unitShortcut.isEmpty()){
                        quantity += " "+unitShortcut;
                    }
                    viewHolder.stockItem.setText(quantity);
                } else {
                    viewHolder.stockItem.setText("");
                }

                try {
                    if (ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(item.getColor())) <= base.getColorRatio()) {
                        viewHolder.stockItem.setTextColor(Color.parseColor("#000000"));
                    } else {
                        viewHolder.stockItem.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                } catch (NullPointerException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    viewHolder.stockItem.setTextColor(Color.parseColor("#333333"));
                }

            } else if(buttonStockRow) {
                viewHolder.stockItem.setVisibility(View.VISIBLE);
                viewHolder.stockItem.setText("");
            } else {
                viewHolder.stockItem.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {
        return mProvider.size();
    }


    /**
     * This must be called before any tile is tapped, because the click handlers call the listener
     * without a null check.
     */
    public void setOnItemClickListner(PhoneItemsListInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    private interface Draggable extends DraggableItemConstants {
    }

}
