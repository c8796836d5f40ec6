/*
 * Starts a card purchase in an external payment app through a deep link, then waits for its answer
 * by polling the default SharedPreferences. call builds the link from the amount, the base's
 * currency code and the order's invoice id, launches it, starts a once-per-second poll and tells
 * the listener that processing has begun. The poll ends when the responseWN value becomes
 * non-empty; that value is cleared and passed unparsed to mposResult.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

public class MPosPay {

    protected Activity activity;
    protected NexoPayInterface onEventListner;
    protected Orders order;
    protected Base base;

    public MPosPay(Activity activity, Orders order, Base base) {
        this.activity = activity;
        this.order = order;
        this.base = base;
    }

    public void setOnEventListner(NexoPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Any earlier poll is stopped first so that only one chain runs. If no app handles the link,
     * the store listing opens instead and polling does not start; a failure of the web fallback is
     * not caught here.
     */
    public void call(double price) {
        StopWincorNixdorfResponse();

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, buildUri(price)));
            StartWincorNixdorfResponse();
            onEventListner.PaymentInProcess(true);
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.aevi.mpos.gp.cz")));
            } catch (ActivityNotFoundException anfe2) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.aevi.mpos.gp.cz")));
            }
        }
    }

    protected Uri buildUri(double amount) {
        // Hundredths without a separator in any locale: 12.5 gives "1250".
        String price = String.format(java.util.Locale.US, "%.2f", amount);
        // Example: 1234.567 formats as 1234.57 and is sent as 123457.
        return new Uri.Builder()
            .scheme("com.aevi.payment").authority("purchaseV2")
            .appendQueryParameter("AM", price.replace(".","")) // amount
            .appendQueryParameter("CC", String.valueOf(this.base.getCurrencyMode().getCurrency_code())) // currency in ISO 4217
            .appendQueryParameter("RM", this.order.getInvoiceId()) // reference to merchant
            .appendQueryParameter("BU", "cz.welrario.pos://response").build(); //back uri
    }

    protected long startTimeWNR = 0L;

    protected Handler customHandlerWNR = new Handler();

    protected void StartWincorNixdorfResponse() {
        startTimeWNR = SystemClock.uptimeMillis();
        customHandlerWNR.postDelayed(updateTimerThreadWNR, 0);
    }

    protected void StopWincorNixdorfResponse() {
        timeSwapBuffWNR += timeInMillisecondsWNR;
        customHandlerWNR.removeCallbacks(updateTimerThreadWNR);
    }

    protected long timeInMillisecondsWNR = 0L;

    protected long timeSwapBuffWNR = 0L;

    protected long updatedTimeWNR = 0L;

    /**
     * The stored response is cleared before the callback so a later call does not pick up the same
     * value again; commit writes synchronously. Until a response appears, the runnable re-posts
     * itself every 1000 ms.
     */
    protected Runnable updateTimerThreadWNR = new Runnable() {

        public void run() {

            timeInMillisecondsWNR = SystemClock.uptimeMillis() - startTimeWNR;

            updatedTimeWNR = timeSwapBuffWNR + timeInMillisecondsWNR;

            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String response = sharedPreferences.getString("responseWN", "");
                if(!response.isEmpty()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("responseWN","");
                    editor.commit();

                    StopWincorNixdorfResponse();

                    onEventListner.mposResult(response);
                    return;
                }
            } catch (NullPointerException ignored) {}

            customHandlerWNR.postDelayed(this, 1000);
        }

    };

    /**
     * Stops waiting for a response but leaves any stored responseWN value in place.
     */
    public void reinit() {
        StopWincorNixdorfResponse();
    }

    public interface NexoPayInterface {
        void PaymentInProcess(boolean processing);
        void PaymentAppFailure();
        void PaymentSuccess(JsonObject response);
        void PaymentFailure(String message, PaymentsInOrders payment);
        void mposResult(String response);
        void PaymentInitApp(JsonObject request);
    }
}
