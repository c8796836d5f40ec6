package cz.welrario.pos.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

/**
 * A device signed in to the stand-in's channel 1 ("Kavárna U Lípy", register category 1) as the sign-in
 * leaves it, then synced through the app's SyncActivity; plus the waits that screens over the network need.
 */
public final class SignedIn {
    public static final String DEVICE = "test-device-1";
    public static final String CHANNEL_TOKEN = "c1-7f3a9d2e5b8c4a61";

    private SignedIn() {
    }

    /** The device's ANDROID_ID, which the app sends as its register (null under Robolectric otherwise). */
    public static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** Runs the main looper until cond holds, up to 10 s; true when it held. */
    public static boolean await(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** The next screen that from starts (waited for). */
    public static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(from.getLocalClassName() + " opened no screen", next[0]);
        return next[0];
    }

    /** The last request the stand-in received on path (its method, register, body...). */
    public static JsonObject lastRequest(String path) {
        JsonObject found = null;
        for (JsonElement r : BackofficeStandIn.state().getAsJsonArray("requests")) {
            if (r.getAsJsonObject().get("path").getAsString().equals(path)) {
                found = r.getAsJsonObject();
            }
        }
        assertNotNull(path + " not requested", found);
        return found;
    }

    /** The shown TextView under view that reads text, or null. */
    public static TextView find(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Registers this device on the stand-in and stores what LoginActivity stores after the channel choice. */
    public static void signIn() throws Exception {
        device();
        JsonObject body = new JsonObject();
        body.addProperty("sales_channel_id", 1);
        body.addProperty("device_id", DEVICE);
        body.addProperty("category_id", 1);
        JsonObject res = ServiceGenerator.createService(WelrarioAPI.class).getToken(CHANNEL_TOKEN, DEVICE, body).execute().body();
        assertEquals(0, res.get("err").getAsInt());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_sales_channel", 1).putInt("pref_user_id", 1).putString("pref_auth_token", CHANNEL_TOKEN)
                .putString("pref_register_cloud_id", res.getAsJsonObject("data").get("id").getAsString())
                .putString("pref_register_cat_id", "1").commit();
    }

    /**
     * Signed in and synced: SyncActivity stores the stand-in's settings, items, buttons, customers... and opens the
     * main screen, returned here (it shows the employee PIN screen first, as the seed turns employees on).
     */
    public static MainBackofficeActivity synced() throws Exception {
        signIn();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        return Robolectric.buildActivity(MainBackofficeActivity.class, next(sync)).setup().get();
    }

    /** Types pin on the employee PIN screen of main and presses button (R.id.button15 login, button13/14 clock in/out). */
    public static void pin(Activity main, String pin, int button) {
        int[] keys = {R.id.button16, R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button9, R.id.button10,
                R.id.button4, R.id.button11, R.id.button12};
        for (char c : pin.toCharArray()) {
            click(main.findViewById(keys[c - '0']));
        }
        click(main.findViewById(button));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks v as a user can: it must be shown and enabled. */
    public static void click(View v) {
        assertTrue("not clickable: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }

    /** Synced, and the employee with pin logged in on the PIN screen: the cash desk shows. */
    public static MainBackofficeActivity cashdesk(String pin) throws Exception {
        MainBackofficeActivity main = synced();
        pin(main, pin, R.id.button15);
        return main;
    }
}
