/*
 * Shows the result of a barcode lookup made through WelrarioSync and lets the user act on it. The
 * constructor registers the dialog as the sync listener. init configures the builder, builds the
 * dialog, binds its views and starts pullMixedByBarcode. One of the sync callbacks then swaps the
 * progress bar for an offline message, a done animation or a failed animation. A customer result
 * is handed to the BarcodeNotFoundInterface listener and closes the dialog, while the buttons pass
 * the scanned barcode to the same listener.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.Model;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.WelrarioSync;
import cz.welrario.pos.models.Customers;

/**
 * Looks up a scanned barcode through WelrarioSync and shows the outcome. Call init before show,
 * since init builds the dialog, finds its views and starts the lookup that drives the sync
 * callbacks.
 */
public class BarcodeNotFoundDialog extends CustomDialog implements WelrarioSync.WelrarioSyncInterface {
    protected LoadingDialog pDialog;
    protected ProgressBar progressbar;
    protected ImageView animationDone,animationFailed;
    protected TextView etMsg, etBarcode;
    /**
     * avd keeps the compat drawable and avd2 the platform one, whichever kind was started most
     * recently.
     */
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;
    protected String barcode;
    /**
     * Decides whether init adds the create-item and create-customer buttons, and whether a
     * successful non-customer lookup relabels the positive button.
     */
    protected boolean canCreateNewItem;
    protected LinearLayout layout;
    protected WelrarioSync welrarioSync;
    protected FrameLayout ldone, lfailed;
    protected BarcodeNotFoundInterface onEventListner;
    protected Base base;

    public BarcodeNotFoundDialog(Context context, Base base) {
        super(context);
        // Every lookup result arrives through the WelrarioSyncInterface callbacks below, because
        // the dialog registers itself as the sync listener here.
        welrarioSync = new WelrarioSync(context, base);
        welrarioSync.setOnEventListner(this);
    }

    public void setOnEventListner(BarcodeNotFoundInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    @Override
    public void welrarioSyncBackofficeIsOffline() {
        // The offline case only hides the spinner and shows a message. Neither the done frame nor
        // the failed frame is made visible, so the user leaves through Back.
        progressbar.setVisibility(View.GONE);
        etMsg.setText(R.string.CashdeskIsOffline);
    }

    @Override
    public void welrarioSyncProgress(String mess) { }

    @Override
    public void welrarioSyncSuccess(String type, Model model) {
        progressbar.setVisibility(View.GONE);
        ldone.setVisibility(View.VISIBLE);

        // The image's drawable may be either the support-library compat class or the platform
        // AnimatedVectorDrawable, so both types are checked and the matching one is started; any
        // other drawable is shown without animation.
        Drawable img = animationDone.getDrawable();
        if (img instanceof AnimatedVectorDrawableCompat){
            avd = (AnimatedVectorDrawableCompat) img;
            avd.start();
        }
        else if (img instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) img;
            avd2.start();
        }

        // type names the kind of record found. Only "customers" is handled specially; every other
        // value falls to the default branch.
        switch (type) {
            case "customers":
                // The listener must be set through setOnEventListner before a customer result
                // arrives, and the dialog closes right after the customer is attached.
                onEventListner.attachCustomer((Customers) model);
                dialog.dismiss();
                break;
            default:
                etMsg.setText(R.string.BarcodeIsLoaded);
                // The positive button and its callback exist only when init was called with
                // canCreateNewItem, so the relabel is gated on the same flag; a click still calls
                // BarcodeNotFoundCreateItem.
                if(canCreateNewItem){
                    dialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.AddItemToOrder));
                }
                break;
        }
    }

    @Override
    public void welrarioSyncFailure() {
        progressbar.setVisibility(View.GONE);
        lfailed.setVisibility(View.VISIBLE);
        etMsg.setText(R.string.BarcodeNotFound);

        // Uses the same drawable type check as the success path, here for the failed animation.
        Drawable img = animationFailed.getDrawable();
        if (img instanceof AnimatedVectorDrawableCompat){
            avd = (AnimatedVectorDrawableCompat) img;
            avd.start();
        }
        else if (img instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) img;
            avd2.start();
        }
    }

    public MaterialDialog show(boolean multiple) {
        // When multiple is true, the alert sound plays once; the player releases itself in
        // onCompletion, so no reference to it is kept.
        if(multiple){
            MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

        // Records the shown instance so that isShowing and dismiss from CustomDialog act on it.
        dialog = materialDialog.show();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        // In touch mode a view can take focus only if focusableInTouchMode is set, so both flags
        // are needed before requestFocus can move focus to the background layout.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        return dialog;
    }

    public void init(final String barcode, boolean canCreateNewItem) {
        this.barcode = barcode;
        this.canCreateNewItem = canCreateNewItem;

        // Returning false lets every key event continue to default handling. Together with
        // cancelable(false) below, this means the Back key does not close the dialog.
        DialogInterface.OnKeyListener mDialogKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        };

        materialDialog.customView(R.layout.barcode_not_found, false)
                .neutralText(context.getResources().getString(R.string.Back));

        // Only when new items may be created does the dialog get the positive create-item button
        // and the negative create-customer button, each passing the scanned barcode to the
        // listener.
        if(canCreateNewItem){
            materialDialog.positiveText(context.getResources().getString(R.string.CreateNewItem))
                .positiveColorRes(R.color.primary)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onEventListner.BarcodeNotFoundCreateItem(barcode);
                        dialog.dismiss();
                    }
                })
                .negativeText(context.getResources().getString(R.string.CreateCustomer))
                .negativeColorRes(R.color.primary)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onEventListner.BarcodeNotFoundCreateCustomer(barcode);
                        dialog.dismiss();
                    }
                });
        }

        // autoDismiss(false) keeps a button press from closing the dialog by itself, which is why
        // every button callback calls dismiss.
        this.materialDialog.autoDismiss(false)
                .cancelable(false)
                .keyListener(mDialogKeyListener)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        // The dialog must be built before its custom view exists to be searched for the child
        // views below.
        this.dialog = this.materialDialog.build();

        View view = dialog.getCustomView();
        this.layout = (LinearLayout) view.findViewById(R.id.barcode_not_found___background);
        this.etBarcode = (TextView) view.findViewById(R.id.barcode_not_found___barcode);
        this.etMsg = (TextView) view.findViewById(R.id.barcode_not_found___msg);
        this.progressbar = (ProgressBar) view.findViewById(R.id.barcode_not_found___progress);
        this.ldone = (FrameLayout) view.findViewById(R.id.barcode_not_found___done);
        this.lfailed = (FrameLayout) view.findViewById(R.id.barcode_not_found___failed);
        this.animationDone = (ImageView) view.findViewById(R.id.avdDone);
        this.animationFailed = (ImageView) view.findViewById(R.id.avdFailed);

        this.etBarcode.setText(barcode);

        // init welrario sync
        ldone.setVisibility(View.GONE);
        lfailed.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);

        // Called only after the views are bound and set to the searching state, because the
        // callbacks write to them. The result arrives through welrarioSyncSuccess,
        // welrarioSyncFailure or welrarioSyncBackofficeIsOffline.
        welrarioSync.pullMixedByBarcode(barcode);
    }

    /**
     * Implemented by the caller. The two create methods receive the scanned barcode from the
     * buttons, and attachCustomer receives the customer found by the lookup.
     */
    public interface BarcodeNotFoundInterface {
        void BarcodeNotFoundCreateItem(String barcode);
        void BarcodeNotFoundCreateCustomer(String barcode);
        void attachCustomer(Customers customer);
    }
}
