package cz.welrario.pos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.Tables;

/** A till of the stand-in's channel 1, filled by the app's own sync, with an employee logged in and a shift open. */
public final class ScreensTill {
    private ScreensTill() {
    }

    public static MainBackofficeActivity open(String pin) {
        BackofficeStandIn.reset();
        // Uses the same token, channel 1 and user 1 as SignedIn.signIn, but it never calls
        // getToken, so no pref_register_cloud_id is stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_auth_token", "c1-7f3a9d2e5b8c4a61").putInt("pref_sales_channel", 1).putInt("pref_user_id", 1).commit();
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class).setup();
        // Waits about 10 s at most. The peek leaves the intent in place so the next line can take
        // it.
        if (!waitFor(() -> shadowOf(sync.get()).peekNextStartedActivity() != null)) throw new IllegalStateException("sync did not finish");
        Intent next = shadowOf(sync.get()).getNextStartedActivity();
        // Starting the main screen with the intent that sync itself sent keeps any extras that
        // SyncActivity passes along.
        MainBackofficeActivity a = Robolectric.buildActivity(MainBackofficeActivity.class, next).setup().get();
        // Behind the PIN screen: the employee is logged in and a shift is open.
        Employees e = new Select().from(Employees.class).where("pin=?", pin).executeSingle();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("system_logged_employee", e.getId()).commit();
        // The shift is written straight to the database instead of going through the shift screen.
        // setCurrentShift is what lets order() find it later through getCurrentShift.
        Shifts s = new Shifts();
        s.setCloudId(900);
        s.setStartTime(System.currentTimeMillis());
        s.setEmployee_open(e);
        s.setLocal(true);
        s.save();
        MyApplication.setCurrentShift(s);
        return a;
    }

    /**
     * Returns the first row matching the where clause with its ? args, or null when none matches.
     * The raw Class cast is needed because Select.from is not generic over T.
     */
    public static <T> T row(Class<T> type, String where, Object... args) {
        return (T) new Select().from((Class) type).where(where, args).executeSingle();
    }

    /** An open order (status 2) with lines: item cloud id, amount, ... */
    public static Orders order(MainBackofficeActivity a, String name, String table, double... lines) {
        // Status 2 marks the order as open, as the doc comment says.
        Orders o = new Orders(a, a.getBase());
        o.setStatus(2);
        o.setName(name);
        o.setShift(MyApplication.getCurrentShift());
        if (table != null) o.setTable(row(Tables.class, "name=?", table));
        o.save();
        // lines is read in pairs of item cloud id and amount. For example, 101, 2, 102, 1 gives
        // two lines: item 101 twice and item 102 once. An odd count throws on lines[i + 1].
        for (int i = 0; i < lines.length; i += 2) {
            // The cloud id arrives as a double and is cast to long for the query. If the item is
            // missing, item is null and getName throws.
            Items item = row(Items.class, "cloud_id=?", (long) lines[i]);
            ItemsInOrder l = new ItemsInOrder();
            l.setItem(item);
            l.setName(item.getName());
            l.setPrice(item.getPrice());
            l.setTax(item.getTax());
            l.setAmount(lines[i + 1]);
            l.setNameOfDiscount("");
            l.setOrders(o);
            l.setDate_of_created(System.currentTimeMillis());
            l.save();
        }
        return o;
    }

    /** Pays the order in cash and finishes it as the app does (invoice number, backoffice). */
    public static Orders pay(MainBackofficeActivity a, Orders o) {
        PaymentsInOrders p = new PaymentsInOrders();
        // Takes the payment option whose cloudId is 1 (cash, per the doc comment).
        p.setPayment(row(PaymentOptions.class, "cloudId=?", 1));
        p.setOrder(o);
        // Both the amount and the received amount are the full total, so the payment leaves no
        // change.
        p.setAmount(o.getCostTotal());
        p.setReceivedAmount(o.getCostTotal());
        p.setDate(System.currentTimeMillis());
        p.setCurrency(a.getBase().getCurrencyMode());
        p.setEmployee(o.getEmployee());
        p.recountTip();
        p.save();
        // Status 1 together with the paid date and the send flag is the finished state;
        // closeTransaction then runs the app's own finishing path.
        o.setStatus(1);
        o.setPayment_option(p.getPayment());
        o.setDate_of_paid(System.currentTimeMillis());
        o.setNeed_send_to_bo(true);
        o.save();
        a.closeTransaction(o);
        // Re-reads the row on each poll because o is not refreshed. The order counts as sent once
        // it has a nonzero cloud id and is no longer locked.
        if (!waitFor(() -> row(Orders.class, "id=?", o.getId()).getCloudId() != 0 && !row(Orders.class, "id=?", o.getId()).isLocked())) throw new IllegalStateException("not sent");
        // Returns a freshly read row rather than o, so the caller sees the cloud id set during
        // sending.
        return row(Orders.class, "id=?", o.getId());
    }

    public static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the view showing the text (or its nearest clickable parent) inside root. */
    public static void click(View root, String text) {
        View v = find(root, text);
        // The failure message lists every visible text under root, to show what was on screen
        // instead.
        if (v == null) throw new AssertionError("no " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Idles the looper so work posted by the click runs before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a text in the latest dialog. */
    public static void pick(String text) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    public static String texts(View v) {
        // Gives each visible TextView's text followed by "|", depth first. For example, a row
        // holding "Espresso" and "45" gives "Espresso|45|". Hidden views and their subtrees add
        // nothing.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The texts of every row of a list, shown or not. */
    public static String rows(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Passing a null convertView builds every row fresh from the adapter, so rows scrolled
            // off screen are included too.
            View row = l.getAdapter().getView(i, null, l);
            s.append(texts(row)).append('\n');
        }
        return s.toString();
    }

    public static View find(View v, String text) {
        // Checks only each view's own visibility flag, unlike SignedIn.find, which uses isShown.
        // It needs an exact match of the whole text and returns the first match found depth first.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps a drawer entry (MainBackofficeActivity's identifiers: 7 items, 8 stock, 9 stock-in, 10 inventory, 11 write-off). */
    public static void show(MainBackofficeActivity a, int menuItem) {
        a.getResult().setSelection(menuItem, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the manager PIN pad of the latest dialog and confirms it. */
    public static void pin(String pin) {
        View pad = dialog().getCustomView();
        // Indexed by digit value: for example, "12" clicks button21 and then button22. Any
        // character other than 0–9 throws ArrayIndexOutOfBoundsException.
        int[] digits = {R.id.button31, R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25,
                R.id.button26, R.id.button27, R.id.button28, R.id.button29};
        for (char c : pin.toCharArray()) pad.findViewById(digits[c - '0']).performClick();
        // button33 confirms the entered PIN.
        pad.findViewById(R.id.button33).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A keyboard-wedge scanner types the code and Enter. */
    public static void scan(MainBackofficeActivity a, String code) {
        for (char c : (code + "\n").toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7. Only digits
            // and Enter map to the right keys, and only ACTION_DOWN events are sent.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an action of the toolbar menu. */
    public static void menu(MainBackofficeActivity a, int id) {
        // Idles first so that posted work runs before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What channel 1 of the stand-in holds under the key. */
    public static JsonArray bo(String key) {
        // Takes the first entry of channels as channel 1. A missing key gives null.
        return BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject().getAsJsonArray(key);
    }

    /** The order the stand-in holds for the uuid ({order, items, payments...}), or null. */
    public static JsonObject boOrder(String uuid) {
        for (JsonElement o : bo("orders")) {
            // Returns the first entry whose order.uuid matches.
            if (uuid.equals(o.getAsJsonObject().getAsJsonObject("order").get("uuid").getAsString())) return o.getAsJsonObject();
        }
        return null;
    }

    /** The requests the stand-in received whose path starts with the prefix. */
    public static JsonArray sent(String method, String path) {
        JsonArray out = new JsonArray();
        for (JsonElement r : BackofficeStandIn.state().getAsJsonArray("requests")) {
            String p = r.getAsJsonObject().get("path").getAsString();
            // The method must match exactly, while the path only needs the prefix. For example,
            // "/orders" also matches "/orders/5".
            if (r.getAsJsonObject().get("method").getAsString().equals(method) && p.startsWith(path)) out.add(r);
        }
        return out;
    }

    /** Idles the main looper until the condition holds, up to 10 s. */
    public static boolean waitFor(BooleanSupplier done) {
        // SignedIn.await idles the main looper and sleeps 50 ms, up to 200 times.
        return SignedIn.await(done);
    }
}
