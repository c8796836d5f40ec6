package cz.welrario.pos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cz.welrario.pos.LoginActivity;
import cz.welrario.pos.MainActivity;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;

/**
 * The "others" tests' way in: the launcher, quick login with the seeded channel's code, the sync, the main screen
 * (PIN screen); helpers to type a PIN, wait for background work and read what the stand-in received.
 */
public final class OthersSession {
    public static final int REPORT = 4, SHIFTS = 5, PAYINPAYOUT = 6, ITEMS = 7, BACKOFFICE = 12, HELP = 15, BROWSER = 16, RESTART = 20;
    private static final int[] CALC = {R.id.cashdesk_calc_0, R.id.cashdesk_calc_1, R.id.cashdesk_calc_2, R.id.cashdesk_calc_3,
            R.id.cashdesk_calc_4, R.id.cashdesk_calc_5, R.id.cashdesk_calc_6, R.id.cashdesk_calc_7, R.id.cashdesk_calc_8, R.id.cashdesk_calc_9};

    private static ActivityController<MainBackofficeActivity> shown;

    private OthersSession() {
    }

    /** Picks a drawer entry as the user does; the screen it shows. */
    public static Fragment drawer(MainBackofficeActivity main, int item) {
        main.getResult().setSelection(item, true);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Types an amount on the keypad of the screen shown and presses its confirm button. */
    public static void keypad(MainBackofficeActivity main, String digits) {
        for (char c : digits.toCharArray()) main.findViewById(CALC[c - '0']).performClick();
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        idle();
    }

    /** Opens a shift on the shifts screen with the counted cash; the shift stored. */
    public static Shifts openShift(MainBackofficeActivity main, String cash) {
        drawer(main, SHIFTS);
        waitFor(() -> main.findViewById(R.id.cashdesk_calc_add).isEnabled(), 10);
        keypad(main, cash);
        return waitFor(() -> new Select().from(Shifts.class).where("local = 1 AND endTime = 0").<Shifts>executeSingle(), 10);
    }

    /** Pays the synced e-shop order 401 in cash the way the payment screen closes an order, and hands it to the main screen. */
    public static Orders payEshopOrder(MainBackofficeActivity main) {
        Orders order = new Select().from(Orders.class).where("cloudId = ?", 401).executeSingle();
        PaymentOptions cash = new Select().from(PaymentOptions.class).where("cloudId = ?", 1).executeSingle();
        PaymentsInOrders payment = new PaymentsInOrders();
        payment.setPayment(cash);
        payment.setOrder(order);
        payment.setAmount(173.0);
        payment.setReceivedAmount(200.0);
        payment.setDate(System.currentTimeMillis());
        payment.setCurrency(main.getBase().getCurrencyMode());
        payment.setEmployee(main.getLoggedEmployee());
        payment.save();
        order.setPayment_option(cash);
        order.setShift(main.getCurrentShift());
        order.setStatus(1);
        order.setDate_of_paid(System.currentTimeMillis());
        order.setDate_of_last_changed(System.currentTimeMillis());
        order.setNeed_send_to_bo(true);
        order.setEmployee(main.getLoggedEmployee());
        order.save();
        main.closeTransaction(order);
        return order;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** From the launcher through quick login to the end of the sync; the intent the sync screen starts last. */
    public static Intent signInAndSync() {
        // As on a device (VM "Dalvik"), Retrofit then calls back on the main thread.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, OthersSession.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // The app's sounds (res/raw) play as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BackofficeStandIn.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.useaqrcode).performClick();
        MaterialDialog quick = (MaterialDialog) ShadowDialog.getLatestDialog();
        quick.getInputEditText().setText("482913");
        click(quick, DialogAction.POSITIVE);
        Intent sync = waitFor(() -> shadowOf(login).getNextStartedActivity(), 10);
        SyncActivity syncing = Robolectric.buildActivity(SyncActivity.class, sync).setup().get();
        return waitFor(() -> shadowOf(syncing).getNextStartedActivity(), 30);
    }

    /** The main screen after sign-in and sync, signed in at the PIN screen as the given employee when pin is set. */
    public static MainBackofficeActivity main(String pin) {
        MainBackofficeActivity main = show(signInAndSync());
        // The base currency picked in the cash desk's currency menu, as the payment screen needs one.
        main.getBase().setCurrencyMode(main.getBase().getBasedCurrency());
        if (pin != null) pin(main, pin);
        return main;
    }

    /** Types the PIN on the PIN screen and signs in. */
    public static void pin(MainBackofficeActivity main, String pin) {
        int[] keys = {R.id.button16, R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button9, R.id.button10,
                R.id.button4, R.id.button11, R.id.button12};
        for (char c : pin.toCharArray()) main.findViewById(keys[c - '0']).performClick();
        main.findViewById(R.id.button15).performClick();
        idle();
    }

    /** Shows the main screen the sync screen started; close() ends it. */
    public static MainBackofficeActivity show(Intent intent) {
        shown = Robolectric.buildActivity(MainBackofficeActivity.class, intent).setup();
        return shown.get();
    }

    /** Closes the main screen as Android would when the test is over, so its screens stop their background work. */
    public static void close() {
        if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
        shown = null;
    }

    public static void click(MaterialDialog dialog, DialogAction action) {
        View button = dialog.getActionButton(action);
        button.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the value is there (not null, not false), at most the given seconds. */
    public static <T> T waitFor(Supplier<T> value, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last request the stand-in received with this method and path, waiting for it up to 10 s; null if none. */
    public static JsonObject received(String method, String path) {
        try {
            return waitFor(() -> {
                JsonObject last = null;
                for (JsonElement e : BackofficeStandIn.state().getAsJsonArray("requests")) {
                    JsonObject r = e.getAsJsonObject();
                    if (method.equals(r.get("method").getAsString()) && path.equals(r.get("path").getAsString())) last = r;
                }
                return last;
            }, 10);
        } catch (AssertionError timedOut) {
            return null;
        }
    }

    /** Queues a remote command at the stand-in (POST /_stub/rdm), as the backoffice's operator would. */
    public static void queueCommand(String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/_stub/rdm").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            c.getInputStream().close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
