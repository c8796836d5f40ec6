/*
 * Runs the app end to end under Robolectric with native graphics on a landscape 1280 × 800 dp
 * screen. Navigation follows the intents each activity starts: next takes the latest started
 * intent, open builds its activity, and follow repeats this until a screen of the wanted class
 * appears. Views and dialog rows are found by exact visible text. await advances the looper clock
 * until a condition holds, and show rethrows the first crash from any thread before recording a
 * screen. With start.until=all, the run goes on through every drawer entry, payment, customer
 * search, split, sync, restart, turn-off and a relaunch that changes the sales channel.
 */
package cz.welrario.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import cz.welrario.pos.bluetoothconnector.BluetoothActivity;
import cz.welrario.pos.testing.BackofficeStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (start.sh): the app as Android starts it, MyApplication, then the launcher
 * MainActivity and the screens it opens by itself. Each screen's class and visible texts are printed and a PNG is
 * saved under target/screens/. -Dstart.until=login|main|all says how far to go.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {
    static final File SHOTS = new File("target/screens");
    static final int MENU_SYNC = 14; // MainBackofficeActivity's drawer entry "Sync" (no getter)
    /**
     * A thread-safe list, because the default handler may run on any thread; show rethrows its
     * first entry as the test's failure.
     */
    static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();
    /**
     * A running count that prefixes each PNG name, so the files sort in the order the screens were
     * shown.
     */
    int shot;

    @Test
    public void start() throws Exception {
        String until = System.getProperty("start.until", "login");
        // An exception on a background thread does not fail a JUnit test by itself, so each one is
        // wrapped and kept for the next show.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> CRASHES.add(new AssertionError("crash in " + t.getName(), e)));
        BackofficeStandIn.reset();
        SHOTS.mkdirs();
        System.out.println("== MyApplication started (" + MyApplication.getAppContext().getClass().getSimpleName() + ")");
        // The launcher intent, then every screen that starts by itself, until LoginActivity.
        Activity login = follow(open(launcher()), LoginActivity.class);
        if (until.equals("login")) return;
        MainBackofficeActivity main = cashdesk((MainBackofficeActivity) signIn(login));
        if (until.equals("main")) return;
        drawer(fromCashdesk(main));
        // Browser, with an empty url extra, and BluetoothActivity are built straight from intents
        // and recorded once each.
        open(new Intent(main, Browser.class).putExtra("url", ""));
        open(new Intent(main, BluetoothActivity.class));
        // Sync and restart each leave the main screen; leave returns the new
        // MainBackofficeActivity instance, which replaces the old reference.
        main = leave(main, MENU_SYNC);
        main = leave(main, main.getMENU_ITEM_RESTART());
        main.getResult().setSelection(main.getMENU_TURN_OFF(), true);
        idle();
        // Turning off must finish the main screen; the check comes after idle so that posted work
        // has run.
        if (!main.isFinishing()) throw new AssertionError("turn off left the main screen open");
        System.out.println("== turned off; the launcher starts the app again");
        // Still signed in, so the relaunch follows on to the main screen instead of sign-in.
        main = cashdesk((MainBackofficeActivity) follow(open(launcher()), MainBackofficeActivity.class));
        main.getResult().setSelection(main.getMENU_CHANGE_SALES_CHANNEL(), true);
        Activity again = next(main);
        // The change of sales channel opens a screen with the channel dialog; picking the
        // new-sales-point row leads to one more screen.
        pick(again.getString(R.string.NewSalesPoint), again);
        next(again);
    }

    /** Each drawer entry that stays on the main screen, as the drawer opens it, once the screen has loaded. */
    void drawer(MainBackofficeActivity main) {
        // Iterates a copy, so any change a selection makes to the drawer's list cannot upset the
        // loop.
        for (IDrawerItem item : new ArrayList<>(main.getResult().getDrawerItems())) {
            int id = (int) item.getIdentifier();
            // Skips sync, the channel change and every id from MENU_ITEM_RESTART up, since start
            // handles those separately; this relies on the entries that leave the screen having
            // ids at or above restart.
            if (id == MENU_SYNC || id == main.getMENU_CHANGE_SALES_CHANNEL() || id >= main.getMENU_ITEM_RESTART()) continue;
            main.getResult().setSelection(id, true);
            // Up to 100 steps for the dialog to close and no progress bar to show; the result is
            // ignored, so a screen still loading is recorded as it is.
            await(() -> dialog(main) == null && !busy(main.getWindow().getDecorView()), 100);
            show(main, null);
            // Closes a dialog the entry left open, so the next entry starts clean.
            if (dialog(main) != null) dialog(main).onBackPressed();
            // Logging out the employee brings back the PIN screen, and cashdesk enters the PIN
            // again.
            if (id == main.getMENU_ITEM_LOGOUT_EMPLOYEE()) cashdesk(main);
        }
    }

    /**
     * An item into the order (opening a shift first when the shift module asks for one), then the payment screen,
     * the customer search and the split of the order.
     */
    MainBackofficeActivity fromCashdesk(MainBackofficeActivity main) {
        espresso(main);
        // A MaterialDialog after the first espresso means no shift is open and the item was not
        // added.
        if (dialog(main) instanceof MaterialDialog) {
            show(main, "no shift");
            ((MaterialDialog) dialog(main)).getActionButton(DialogAction.POSITIVE).performClick();
            show(main, null);
            // 100 in the drawer, then "Open shift"
            for (int key : new int[]{R.id.cashdesk_calc_1, R.id.cashdesk_calc_0, R.id.cashdesk_calc_0, R.id.cashdesk_calc_add}) {
                main.findViewById(key).performClick();
            }
            // Once the shift is open, the cash desk returns; the PIN and category are done again,
            // and espresso is added a second time.
            await(() -> current(main) instanceof CashdeskFragment && current(main).isResumed());
            espresso(cashdesk(main));
        }
        show(main, "order");
        main.findViewById(R.id.gotopay).performClick();
        Activity pay = next(main);
        pay.finish();
        // The payment screen is finished and a cancelled result delivered, so the main screen
        // handles the return as it would after a back press.
        shadowOf(main).receiveResult(pay.getIntent(), Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.container_customer).performClick();
        next(main).finish();
        shadowOf(main).clickMenuItem(R.id.splitorder);
        // The customer search and split screens are each opened by the tap or menu item and closed
        // straight away.
        next(main).finish();
        idle();
        return main;
    }

    static void espresso(MainBackofficeActivity main) {
        GridView grid = main.findViewById(R.id.gridView1);
        // The item's position in the grid comes from the view holding its name.
        int espresso = grid.getPositionForView(find(grid, "Espresso"));
        // performItemClick calls the grid's item listener as a tap on that cell would.
        grid.performItemClick(grid.getChildAt(espresso), espresso, grid.getItemIdAtPosition(espresso));
        idle();
    }

    /** A drawer entry that leaves the main screen, followed until the main screen is back. */
    MainBackofficeActivity leave(MainBackofficeActivity main, int entry) {
        main.getResult().setSelection(entry, true);
        return cashdesk((MainBackofficeActivity) follow(next(main), MainBackofficeActivity.class));
    }

    static Intent launcher() {
        // An explicit component, so open can load the class by name.
        return new Intent(Intent.ACTION_MAIN).setClassName("cz.welrario.pos", MainActivity.class.getName());
    }

    /** The PIN screen first when employees are on (PIN 1234), then the cash desk with the synced items. */
    MainBackofficeActivity cashdesk(MainBackofficeActivity main) {
        if (current(main) instanceof LoginEmployeeFragment) {
            View pad = current(main).getView();
            // "1234".split("") gives the four digits; each digit's text is found and its nearest
            // clickable ancestor is tapped.
            for (String digit : "1234".split("")) clickable(find(pad, digit)).performClick();
            // button15 is tapped only when it shows after the digits.
            if (pad.findViewById(R.id.button15).isShown()) pad.findViewById(R.id.button15).performClick();
        }
        // The cash desk counts as loaded only when the item grid has at least one item.
        if (!await(() -> current(main) instanceof CashdeskFragment && ((GridView) main.findViewById(R.id.gridView1)).getCount() > 0)) {
            throw new AssertionError("no cash desk with items; it shows " + texts(main.getWindow().getDecorView()));
        }
        // Closes a dialog that offers OK over the cash desk.
        if (dialog(main) != null && find(dialog(main).getWindow().getDecorView(), "OK") != null) {
            clickable(find(dialog(main).getWindow().getDecorView(), "OK")).performClick();
        }
        ListView tabs = main.findViewById(R.id.categories);
        // Selects the first category, so the grid shows its items.
        tabs.performItemClick(tabs.getChildAt(0), 0, tabs.getItemIdAtPosition(0));
        show(main, null);
        return main;
    }

    static Fragment current(MainBackofficeActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** E-mail, password, the stand-in's channel and register category, as a user types and taps them. */
    Activity signIn(Activity login) {
        ((EditText) login.findViewById(R.id.email)).setText("provoz@kavarna-lipa.example");
        login.findViewById(R.id.login).performClick();
        await(() -> login.findViewById(R.id.password).isShown());
        ((EditText) login.findViewById(R.id.password)).setText("Lipa2024");
        show(login, "password");
        login.findViewById(R.id.login).performClick();
        pick("Kavárna U Lípy", login);
        // Channel, then register category, both from dialogs over the sign-in screen.
        pick("Bar", login);
        return follow(login, MainBackofficeActivity.class);
    }

    /** Taps the row with this text in the dialog that shows it. */
    void pick(String text, Activity under) {
        // Waits until a dialog over under shows the text, then records it and taps the row.
        await(() -> dialog(under) != null && find(dialog(under).getWindow().getDecorView(), text) != null);
        show(under, "dialog");
        clickable(find(dialog(under).getWindow().getDecorView(), text)).performClick();
        idle();
    }

    /** Opens each screen the app starts by itself until one of class stop shows. */
    Activity follow(Activity from, Class<?> stop) {
        Activity current = from;
        while (!stop.isInstance(current)) current = next(current);
        return current;
    }

    /** Opens the screen that a started. */
    Activity next(Activity a) {
        Intent[] next = new Intent[1];
        // Each failed poll also advances the looper, so delayed starts still get their chance.
        if (!await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null)) {
            throw new AssertionError(a.getClass().getSimpleName() + " opened no screen; it shows " + texts(a.getWindow().getDecorView()));
        }
        return open(next[0]);
    }

    Activity open(Intent intent) {
        try {
            // The class is loaded from the intent's component; asSubclass throws
            // ClassCastException for a class that is not an Activity.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            show(a, null);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's class and visible texts and saves a PNG of it (with a dialog on top, if one shows). */
    void show(Activity a, String what) {
        // Idles first, so crashes from posted work are caught before the screen is recorded.
        idle();
        if (!CRASHES.isEmpty()) throw (AssertionError) CRASHES.get(0);
        String name = a.getClass().getSimpleName();
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                // Visible fragments are appended, so the same activity gives different names per
                // screen.
                if (f.isVisible()) name += "/" + f.getClass().getSimpleName();
            }
        }
        if (what != null) name += " (" + what + ")";
        View root = a.getWindow().getDecorView();
        Dialog d = dialog(a);
        System.out.println("== " + name + "\n   " + String.join(" | ", texts(root))
                + (d == null ? "" : "\n   dialog: " + String.join(" | ", texts(d.getWindow().getDecorView()))));
        // Bitmap.createBitmap rejects a width or height of 0, so a view not laid out yet is drawn
        // as 1 × 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centred over the activity's window.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // For example, shot 3 named "MainBackofficeActivity/CashdeskFragment (order)" is saved as
        // 03-MainBackofficeActivity-CashdeskFragment-order.png: each run of other characters
        // becomes "-", and the trailing "-" left by ")" is dropped.
        File file = new File(SHOTS, String.format("%02d-%s.png", ++shot, name.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("-$", "")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   -> " + file);
    }

    /** The dialog showing over activity a, if any. */
    static Dialog dialog(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it shows.
        if (d == null || !d.isShowing()) return null;
        Context c = d.getContext();
        while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c == a ? d : null;
    }

    /** A progress bar shows: the screen is still loading. */
    static boolean busy(View v) {
        // Anything inside a hidden view cannot make the screen busy.
        if (!v.isShown()) return false;
        if (v instanceof ProgressBar) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (busy(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        // Texts are trimmed, and empty ones are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first shown TextView whose whole text equals text.
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /** Runs the main looper, its clock four times as fast as real time, until the condition holds (at most steps * 50 ms). */
    static boolean await(BooleanSupplier condition) {
        // 400 steps: up to 20 s of real waiting and 80 s of looper time.
        return await(condition, 400);
    }

    static boolean await(BooleanSupplier condition, int steps) {
        for (int i = 0; i < steps; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                // The real sleep gives background threads time to finish work the condition
                // depends on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Advances the paused main looper's clock by 200 ms, running the delayed tasks due in
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return false;
    }

    static void idle() {
        // Runs every task already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
