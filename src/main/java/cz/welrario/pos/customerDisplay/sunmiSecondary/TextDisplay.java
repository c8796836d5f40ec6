/*
 * Payment-flow screen for the customer display. It shows a title block, an optional background
 * picture, a row of payment options read from the database, and a status icon or QR image.
 * onCreate loads the options and binds them to a grid adapter. update() moves between numbered
 * states by resetting the views and then enabling the ones each state needs. setPayment rebuilds
 * the adapter with a given option, and setQrCode shows a bitmap. Every public setter uses views
 * found in onCreate, so it must run after onCreate.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CustomerDisplayPaymentsAdapterItems;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.presentations.BasePresentation;
import cz.welrario.pos.utils.ScreenManager;

import java.util.ArrayList;
import java.util.List;

public class TextDisplay extends BasePresentation {

    public int state;
    protected ImageView animationDone;
    protected SharedPreferences preferences;
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;
    protected ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();

    private LinearLayout root;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvAdded;
    private TextView tvSafeTree;
    private ImageView imageView;
    private RecyclerView paymentSelect;
    /**
     * Static, so every instance that runs onCreate replaces the one manager shared by all
     * instances.
     */
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    private CustomerDisplayPaymentsAdapterItems gridviewAdapterItems;
    /**
     * Kept in a field because Picasso holds Target objects only weakly; without this reference the
     * target could be garbage-collected before the bitmap arrives.
     */
    private Target backgroundTarget;


    public TextDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ScreenManager.getInstance().isMinScreen()) {
            setContentView(R.layout.vice_payment_layout);
        } else {
            setContentView(R.layout.vice_payment_layout);
        }

        // Preferences come from the app's default shared preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        root = findViewById(R.id.root);

        tvTitle = findViewById(R.id.tv_title);
        tvSubTitle = findViewById(R.id.tv_subtitle);
        tvAdded = findViewById(R.id.tv_Added);
        tvSafeTree = findViewById(R.id.tv_safetree);
        imageView = findViewById(R.id.imageView);
        paymentSelect = findViewById(R.id.payment_select);
        animationDone = findViewById(R.id.avdDone);

        // ActiveAndroid query for options flagged as used and not internal, in the database's
        // default row order.
        List<PaymentOptions> pmData = new Select().from(PaymentOptions.class).where("used AND internal = 0").execute();

        ArrayList<String> paymentNames = new ArrayList<>();
        // Options are appended in query order to the list the adapter later shows.
        for (PaymentOptions paymentOptions : pmData) {
            paymentNames.add(paymentOptions.getName());
            paymentOptionses.add(paymentOptions);
        }
        GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getContext(), 80);
        mLayoutManager = new LinearLayoutManager(getContext());
        // One column per option keeps all options in a single row. With no options a single
        // column is used.
        paymentSelect.setLayoutManager(new GridLayoutManager(getContext(),Math.max(1, paymentOptionses.size())));
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        // Start dragging after long press
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // With drag-on-move turned off, a plain swipe never starts a drag.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        // The adapter is built with null in the slot that setPayment later fills with a
        // PaymentOptions.
        gridviewAdapterItems = new CustomerDisplayPaymentsAdapterItems(paymentOptionses, getContext(), R.layout.vice_payment_grid,null);

        paymentSelect.setAdapter(gridviewAdapterItems);

    }

    public void setPayment(PaymentOptions payName){
        // Builds a new adapter over the same option list, this time carrying the given option, and
        // installs it on the existing grid. Needs the options and the grid from onCreate.
        gridviewAdapterItems = new CustomerDisplayPaymentsAdapterItems(paymentOptionses, getContext(), R.layout.vice_payment_grid, payName);
        paymentSelect.swapAdapter(gridviewAdapterItems, false);
        paymentSelect.setAdapter(gridviewAdapterItems);
    }

    public void setSecondLine(String language){
        // Replaces only the subtitle; the next update() overwrites it again.
        tvSubTitle.setText(language);
    }

    /**
     * Each call first resets to a base look: the added text is shown, while the second text, the
     * option row and the image are hidden. The switch then turns views back on for the given
     * state. A state outside 0 to 3 keeps the base look.
     */
    public void update(int state, String backGround, String title, String subtitle, String added){
        this.state = state;
        tvTitle.setText(title);
        tvSubTitle.setText(subtitle);
        tvAdded.setText(added);
        tvAdded.setVisibility(View.VISIBLE);
        tvSafeTree.setVisibility(View.GONE);
        paymentSelect.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);


        // With a background URL, the gradient shows while the picture loads and stays if the load
        // fails; on success the bitmap replaces it. Without a URL, the gradient is set directly.
        if (null != backGround) {
            backgroundTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    root.setBackground(new BitmapDrawable(bitmap));
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    root.setBackground(getContext().getDrawable(R.drawable.background_gradient));
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    root.setBackground(getContext().getDrawable(R.drawable.background_gradient));
                }
            };
            // Each update that has a URL starts a new load into a new target; the field keeps only
            // the latest one.
            Picasso.get().load(backGround).into(backgroundTarget);
        } else {
            root.setBackground(getContext().getDrawable(R.drawable.background_gradient));
        }

        switch (state){
            // States 0 and 1 both show the payment option row.
            case 0: {
                paymentSelect.setVisibility(View.VISIBLE);
                break;
            }

            case 1:
                paymentSelect.setVisibility(View.VISIBLE);
                break;
            // State 2 hides the added text and puts the same text in the second text view instead,
            // with a 128dp white check icon shown.
            case 2: {
                tvAdded.setVisibility(View.GONE);
                tvSafeTree.setVisibility(View.VISIBLE);
                tvSafeTree.setText(added);
                imageView.setVisibility(View.VISIBLE);
                // The icon is set as the view's background, while setImageBitmap sets its
                // foreground, so an earlier QR bitmap would still draw on top of the icon.
                imageView.setBackground(new IconicsDrawable(getContext()).icon(FontAwesome.Icon.faw_check).color(Color.WHITE).sizeDp(128));
                break;
            }
            // State 3 shows a 128dp white smiley icon and keeps the added text visible.
            case 3: {
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackground(new IconicsDrawable(getContext()).icon(FontAwesome.Icon.faw_smile_o).color(Color.WHITE).sizeDp(128));
                break;
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    public void setQrCode(Bitmap bitmap) {
        // The bitmap stays set on the view. A later update() hides the view unless the state is 2
        // or 3.
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onSelect(boolean isSelect) {

    }
}
