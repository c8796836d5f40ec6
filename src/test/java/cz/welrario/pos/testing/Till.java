package cz.welrario.pos.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.synchronize.SyncOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A signed-in till made by the app's own code: the channel token, the settings sync against the backoffice
 * stand-in (methods 1, 2, 7, rates, taxes), then rows through the app's models. Device stand-ins run as their own process.
 */
public final class Till {
    private Till() {
    }

    public static SharedPreferences signIn() {
        BackofficeStandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_auth_token", "c1-7f3a9d2e5b8c4a61").commit();
        new SyncOptions(app).init();
        // One cashier without PIN and shift; coupons off (the cash desk reads them before it has loaded its order).
        prefs.edit().putBoolean("pref_use_employees", false).putBoolean("pref_use_shifts", false)
                .putBoolean("pref_activate_coupon", false).commit();
        Base base = new Base(app, "");
        base.setCurrencyMode(base.getBasedCurrency());
        return prefs;
    }

    /** A used payment method without cash, tips or keypad, as the settings sync stores one. */
    public static PaymentOptions method(long cloudId, String name) {
        PaymentOptions option = new PaymentOptions();
        option.setCloudId(cloudId);
        option.setName(name);
        option.setUsed(true);
        option.setCash_tender(false);
        option.setTips(false);
        option.setRefundable(true);
        option.setOrdinalNumber(10);
        option.save();
        return option;
    }

    /** An open order of espressos (item 101 of the backoffice, 45 Kč). */
    public static Orders order(int espressos) {
        Application app = RuntimeEnvironment.getApplication();
        Items item = new Items();
        item.setCloud_id(101);
        item.setName("Espresso");
        item.setPrice(45.0);
        item.setActive(true);
        item.save();
        Orders order = new Orders(app, new Base(app, ""));
        order.setStatus(2);
        order.save();
        ItemsInOrder line = new ItemsInOrder();
        line.setItem(item);
        line.setName("Espresso");
        line.setPrice(45);
        line.setAmount(espressos);
        line.setOrders(order);
        line.save();
        return order;
    }

    /**
     * Starts stubs/devices/DeviceStandIn (mode, port, ...) with its log in a file and waits for its port. Tests give
     * ports below Linux's ephemeral range, which a client socket still open in this JVM can hold.
     */
    public static Process device(File log, String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "java";
        command[1] = "stubs/devices/DeviceStandIn.java";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(args[1]))) {
                return process;
            } catch (java.io.IOException e) {
                if (!process.isAlive()) break;
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("device stand-in did not start: " + String.join(" ", args) + "\n"
                + new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    /**
     * Pairs Teya on the hardware screen (method 30 set up) as a user does: connects the account, confirms the code the
     * dialog shows at the address it names (Teya's stand-in in stubs/backoffice), then picks the store and the terminal.
     */
    public static MainBackofficeActivity pairTeya(String store, String terminal) throws Exception {
        MainBackofficeActivity till = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        till.displayView(13, true);
        shadowOf(till.getMainLooper()).idle();
        till.findViewById(R.id.fragment_hardware_pt_connect_teya).performClick();
        MaterialDialog verify = dialog(till.getString(R.string.dlg_teya_verify));
        String[] shown = verify.getContentView().getText().toString().split(" "); // Na adrese <address> zadejte kód <code>
        new URL(shown[2] + "?user_code=" + shown[shown.length - 1]).openStream().close();
        until(() -> !verify.isShowing());
        till.findViewById(R.id.fragment_hardware_pt_select_terminal).performClick();
        pick(dialog("Vyberte provozovnu"), store);
        pick(dialog("Vyberte terminal"), terminal);
        return till;
    }

    static MaterialDialog dialog(String title) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(MaterialDialog list, String label) {
        for (int i = 0; i < list.getItems().size(); i++) {
            if (list.getItems().get(i).toString().startsWith(label)) {
                list.getRecyclerView().getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label + " not in " + list.getItems());
    }

    /** Runs the main looper (its clock too) until done, for up to 20 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
