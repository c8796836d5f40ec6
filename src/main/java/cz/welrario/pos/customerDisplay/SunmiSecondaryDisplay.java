/*
 * Drives a secondary screen through five presentation objects, all built on the one display that
 * `ScreenManager` returns. `connect` must run first: it finds the presentation display and creates
 * the presentations, with image paths taken from the default `SharedPreferences`. Each event
 * checks that its presentation exists, shows it if it is hidden, and fills it with order figures
 * and preference texts. `TextDisplay` serves checkout, payment, payment receipt and thanks, told
 * apart by the integer passed first to `update`. `disconnect` dismisses every presentation that
 * was created.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.Display;

import cz.welrario.pos.Base;
import cz.welrario.pos.customerDisplay.sunmiSecondary.HelloDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.ImageDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.ImageSaleDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.TextDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.VideoDisplay;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONObject;

public class SunmiSecondaryDisplay extends CustomerDisplayAbstract {
    protected TextDisplay textDisplay = null;
    protected VideoDisplay videoDisplay = null;
    protected HelloDisplay helloDisplay = null;
    protected ImageDisplay imageDisplay = null;
    protected ImageSaleDisplay imageSaleDisplay = null;
    /**
     * Shared singleton; it must be initialised with a context in `connect` before any display is
     * queried.
     */
    protected ScreenManager screenManager = ScreenManager.getInstance();
    protected Display[] displays = null;
    protected Display display = null;
    /**
     * Default preferences, read on every event, so changes to the `pref_cudi_*` texts and images
     * take effect on the next update.
     */
    protected SharedPreferences preferences;

    private Context context;

    private CustomerDisplay customerDisplay;
    private Base base;


    public SunmiSecondaryDisplay(CustomerDisplay cd, Base base, Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.customerDisplay = cd;
        this.context = context;
        this.base = base;
    }

     @Override
    public void welcome() {
        // Video is preferred whenever one exists; otherwise the welcome image is used. If neither
        // presentation exists, nothing is shown.
        if (videoDisplay != null && videoDisplay.isVideoExist()) {
            videoDisplay.show();
        } else {
            if (imageDisplay != null) {
                imageDisplay.show();
            }
        }
    }

    @Override
    public void goToPay(Orders order) {
        // Stays empty unless the order has a positive total discount, so the savings line appears
        // only when there is something to show.
        String onair = "";
        if (order.getDiscountTotal() > 0) {
            onair = "You save " + order.renderTotalDiscount();
        }

        // Both branches pass the same arguments; the only difference is that a hidden presentation
        // is shown before it is updated.
        if (textDisplay != null && !textDisplay.isShow) {
            textDisplay.show();

            // The leading integer differs per event: 0 here, 1 in payment, 2 in paymentReceive and
            // 3 in thanksYou.
            textDisplay.update(
                    0,
                    null,
                    order.renderTotalPrice(),
                    onair,
                    preferences.getString("pref_cudi_text_choose_payment", "")
            );
        } else if (textDisplay != null) {
            textDisplay.update(
                    0,
                    null,
                    order.renderTotalPrice(),
                    onair,
                    preferences.getString("pref_cudi_text_choose_payment", "")
            );
        }
    }

    @Override
    public void payment(Orders order, PaymentOptions paymentOption, Double sum) {
        if (textDisplay != null && !textDisplay.isShow) {
            textDisplay.show();

            // A fixed status text replaces the savings line while a payment is running.
            textDisplay.update(
                    1,
                    null,
                    order.renderTotalPrice(),
                    "Probíhá platba",
                    preferences.getString("pref_cudi_text_choose_payment", "")
            );
            // The payment option is applied after `update`, in both branches.
            textDisplay.setPayment(paymentOption);
        } else if (textDisplay != null) {
            textDisplay.update(
                    1,
                    null,
                    order.renderTotalPrice(),
                    "Probíhá platba",
                    preferences.getString("pref_cudi_text_choose_payment", "")
            );
            textDisplay.setPayment(paymentOption);
        }
    }

    @Override
    public void addPaymentQrCode(Bitmap qrCode) {
        if (textDisplay != null) {
            // The QR code goes onto the text presentation. This does nothing if `connect` has not
            // created it.
            textDisplay.setQrCode(qrCode);
        }
    }

    @Override
    public void addPaymentMessage(String msg) {
        if (textDisplay != null) {
            // The message replaces the second text line without changing the screen's mode.
            textDisplay.setSecondLine(msg);
        }
    }

    @Override
    public void paymentReceive(Orders order, String title, String cost) {
        if (textDisplay != null && !textDisplay.isShow) {
            textDisplay.show();

            // The image path defaults to null when the preference is unset; the title and cost
            // come straight from the caller.
            textDisplay.update(
                    2,
                    preferences.getString("pref_cudi_payment_receive_image_src", null),
                    title,
                    cost,
                    preferences.getString("pref_cudi_text_payment_receive", "")
            );
        } else if (textDisplay != null) {
            textDisplay.update(
                    2,
                    preferences.getString("pref_cudi_payment_receive_image_src", null),
                    title,
                    cost,
                    preferences.getString("pref_cudi_text_payment_receive", "")
            );
        }
    }

    @Override
    protected void hello() {

        // Only shows the logo screen and never updates it, so a screen that is already visible is
        // left as it is.
        if (helloDisplay != null && !helloDisplay.isShow) {
            helloDisplay.show();
        }
    }

    @Override
    public void thanksYou(Orders order) {
        if (textDisplay != null && !textDisplay.isShow) {
            textDisplay.show();

            // All texts come from preferences, with an empty fifth argument.
            textDisplay.update(
                    3,
                    preferences.getString("pref_cudi_thanks_you_image_src", null),
                    preferences.getString("pref_cudi_text_thanks_first", ""),
                    preferences.getString("pref_cudi_text_thanks_second", ""),
                    ""
            );
        } else if (textDisplay != null) {
            textDisplay.update(
                    3,
                    preferences.getString("pref_cudi_thanks_you_image_src", null),
                    preferences.getString("pref_cudi_text_thanks_first", ""),
                    preferences.getString("pref_cudi_text_thanks_second", ""),
                    ""
            );
        }
    }

    /**
     * Cart changes and discounts do not change this screen.
     */
    @Override
    public void addToCart(ItemsInOrder item) {
    }

    @Override
    public void discount(Orders order) {
    }

    @Override
    public void summary(Orders order, String additionalText) {
        try {
            // An empty `JSONObject`, so `update` receives the string "{}".
            JSONObject data = new JSONObject();
            ImageSaleDisplay sale = imageSaleDisplay;

            if (sale != null && !imageSaleDisplay.isShow) {
                imageSaleDisplay.show();
                imageSaleDisplay.update(order, data.toString());
            } else if (sale != null) {
                imageSaleDisplay.update(order, data.toString());
            }
        } catch (Exception e) {
            // Errors are only printed; unlike the LCD class, the listener is not told.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice scannerDevice) {
        screenManager.init(context);
        displays = screenManager.getDisplays();
        display = screenManager.getPresentationDisplays();

        // With no presentation display, nothing is created, so every later event finds null
        // presentations and does nothing.
        if (display == null) {
            SentryLogcatAdapter.e("SunmiSecondaryDisplay", "Failed to get secondary display");
            return false;
        } else {
            try {
                String welcomeImg = preferences.getString("pref_cudi_welcome_image_src", null);
                String onAirImg = preferences.getString("pref_cudi_onsale_image_src", null);
                String logoImg = preferences.getString("pref_cudi_logo_image_src", null);

                // All four presentations share the one display. A `NullPointerException` from any
                // constructor makes `connect` return false before `textDisplay` is built.
                imageDisplay = new ImageDisplay(context, display, welcomeImg);
                imageSaleDisplay = new ImageSaleDisplay(context, base, display, onAirImg, preferences.getString("pref_ticket_name", "Welrario"));
                helloDisplay = new HelloDisplay(context, display, logoImg);
                videoDisplay = new VideoDisplay(context, display);
            } catch (NullPointerException e) {
                SentryLogcatAdapter.e("SunmiSecondaryDisplay", "Error creating display objects", e);
                return false;
            }
        }
        // Reached only when the display exists and all four presentations were created.
        textDisplay = new TextDisplay(context, display);
        return true;
    }

    @Override
    protected void disconnect() {
        // Each presentation is dismissed only if `connect` created it; the fields keep their
        // references afterwards.
        if (helloDisplay != null) helloDisplay.dismiss();
        if (textDisplay != null) textDisplay.dismiss();
        if (imageSaleDisplay != null) imageSaleDisplay.dismiss();
        if (imageDisplay != null) imageDisplay.dismiss();
        if (videoDisplay != null) videoDisplay.dismiss();
    }
}
