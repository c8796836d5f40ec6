/*
 * Customer-facing view of the current order on a secondary screen: a picture from the
 * constructor's path beside the list of ordered items, an optional discount row and the total in
 * the active currency. onCreate picks one of three layouts and finds the views. Each update()
 * binds an order and rebuilds the list adapter and the summary texts. update() must come after
 * onCreate, because it writes to the views found there. Two JSON helpers can also fill the summary
 * rows and scroll the list.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.customerDisplay.player.MPlayer;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.presentations.BasePresentation;
import cz.welrario.pos.presentations.PresentMenusAdapter;
import cz.welrario.pos.utils.ScreenManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSaleDisplay extends BasePresentation {

    private SurfaceView mPlayerView;
    private ImageView imageView;
    private LinearLayout container;
    private LinearLayout llyRight;
    private TextView mTitle;
    private ListView mLv;
    private TextView tvMenusLeft1, tvMenusRight1, tvMenusLeft2, tvMenusRight2;
    private PresentMenusAdapter menusAdapter;
    private MPlayer player;
    private final String TAG = "SUNMI";
    private String path;
    private List<ItemsInOrder> menus = new ArrayList<ItemsInOrder>();
    private Orders order = null;
    private Base base;
    private String store_name;
    protected SharedPreferences preferences;
    protected Context context;

    public ImageSaleDisplay(Context outerContext, Base base, Display display, String path, String store_name) {
        super(outerContext, display);
        this.path = path;
        this.base = base;
        this.store_name = store_name;
    }

    /**
     * Replaces the shown order and redraws the list and summary. The order must be non-null,
     * because initData reads its items, discount and cost directly.
     */
    public void update(Orders order, String storeName) {
        this.order = order;
        initData(storeName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The minimal-screen check is tested first. The device check needs an exact,
        // case-sensitive match on both manufacturer and model. Anything else gets the default
        // layout.
        if (ScreenManager.getInstance().isMinScreen()) {
            setContentView(R.layout.vice_image_menu_min_layout);
        } else if (Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("D3 MINI")) {
            setContentView(R.layout.vice_image_menu_small_layout);
        } else {
            setContentView(R.layout.vice_image_menu_layout);
        }

        initView();

        // fit() defers loading until the image view has a measured size, then scales the picture
        // into it.
        Picasso.get().load(path)
                .fit().into(imageView);
    }

    /**
     * Every id must exist in whichever of the three layouts was inflated. A missing one leaves its
     * field null, and initData then fails when it writes to that field.
     */
    private void initView() {
        imageView = findViewById(R.id.mImageView);
        mPlayerView = findViewById(R.id.mPlayerView);
        container = findViewById(R.id.playerContainer);
        llyRight = findViewById(R.id.lly_right);
        mTitle = findViewById(R.id.title);
        mLv = findViewById(R.id.lv);
        tvMenusLeft1 = findViewById(R.id.tv_menus_left1);
        tvMenusRight1 = findViewById(R.id.tv_menus_right1);
        tvMenusLeft2 = findViewById(R.id.tv_menus_left2);
        tvMenusRight2 = findViewById(R.id.tv_menus_right2);
    }

    private void initData(String strName) {
        int layout = R.layout.vice_item_in_order;
        // Uses the same exact device match as onCreate, so the small-screen layout gets the
        // matching row layout.
        if (Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("D3 MINI")) {
            layout = R.layout.vice_item_in_order_for_small;
        }
        // A fresh adapter over the order's item list is built on every update, so the list shows
        // exactly the current order's items.
        menusAdapter = new PresentMenusAdapter(getContext(), layout, order.getItems(), base);
        menusAdapter.notifyDataSetChanged();
        mLv.setAdapter(menusAdapter);
        // All four summary texts are cleared first, so a discount from the previous order does not
        // stay on screen when the new order has none.
        tvMenusLeft1.setText("");
        tvMenusRight1.setText("");
        tvMenusLeft2.setText("");
        tvMenusRight2.setText("");
        mTitle.setText(store_name);
        // The discount row is filled only for a positive value. For example, a discount of 10
        // shows "10%" with the reason on the left; zero leaves both texts blank.
        if (order.getDiscount()>0) {
            tvMenusLeft1.setText(order.getDiscount_reason());
            tvMenusRight1.setText(order.getDiscount() + "%");
        }
        tvMenusLeft2.setText(getContext().getResources().getString(R.string.Total));
        double pays = 0;
        // With price rounding on and currency code 203, the order's own rounded cost is shown.
        // Otherwise the total is divided by the currency rate; for example, a cost of 250 at rate
        // 25 gives 10.00.
        if (base.iscPref_rounded_price() && base.getCurrencyMode().getCurrency_code() == 203) {
            pays=order.getRoundedCost().doubleValue();
        }else {
            pays = order.getCostTotal() / base.getCurrencyMode().getRate();
        }
        // String.format uses the default locale, so the decimal separator can be a comma, for
        // example "10,00".
        tvMenusRight2.setText(String.format("%.2f", pays) + " " + base.getCurrencyMode().getCurrency_symbol());
    }

    /**
     * Collects the string value of every top-level key, in the object's key iteration order. If
     * any read fails, collection stops and the values gathered so far are returned.
     */
    private ArrayList<String> getValueListByJsonObject(JSONObject object) {
        ArrayList<String> arrayList = new ArrayList<String>();
        try {
            for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
                String key = iterator.next().toString();
                String value = object.getString(key);
                arrayList.add(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    private void setlistView(JSONArray jsonArray) {
        // Before the first update there is no adapter, and nothing happens. Otherwise the list
        // refreshes, jumps to the last row and then smooth-scrolls there, so the newest item is
        // visible.
        if (menusAdapter != null) {
            menusAdapter.notifyDataSetChanged();
            mLv.setSelection(menusAdapter.getCount() - 1);
            mLv.smoothScrollToPosition(menusAdapter.getCount() - 1);
        }
    }

    /**
     * Maps array positions to summary texts: 0 fills the top-right text, 2 the top-left one, and 3
     * the total label and value. Index 1 and anything beyond 3 are skipped. A malformed entry is
     * logged, and the loop goes on with the next one.
     */
    private void setSMView(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                switch (i) {
                    case 0:
                        tvMenusRight1.setText(jsonObject.getString("name") + ":    " + jsonObject.getString("value"));
                        break;
                    case 2:
                        tvMenusLeft1.setText((jsonObject.getString("name") + ":    " + jsonObject.getString("value")));
                        break;
                    case 3:
                        tvMenusLeft2.setText((jsonObject.getString("name") + ":    "));
                        SpannableString spannableString = new SpannableString(jsonObject.getString("value"));
                        // Shrinks only the first character of the value to 65% size, so the value
                        // must have at least one character for this span range.
                        spannableString.setSpan(new RelativeSizeSpan(0.65f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        tvMenusRight2.setText(spannableString);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDisplayRemoved() {
        super.onDisplayRemoved();

    }

    @Override
    public void onSelect(boolean isSelect) {

    }
}
