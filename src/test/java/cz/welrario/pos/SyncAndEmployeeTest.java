package cz.welrario.pos;

import static cz.welrario.pos.testing.SignedIn.await;
import static cz.welrario.pos.testing.SignedIn.click;
import static cz.welrario.pos.testing.SignedIn.lastRequest;
import static cz.welrario.pos.testing.SignedIn.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.SuccessDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.ScreensTill;
import cz.welrario.pos.testing.SignedIn;

/** Synchronisation, employee PIN login, clock in/out and the manager PIN. */
@RunWith(AppTestRunner.class)
public class SyncAndEmployeeTest {

    @Before
    public void setUp() {
        BackofficeStandIn.reset();
    }

    /**
     * Returns whatever fragment currently fills frame_container, or null if none is attached;
     * tests use it to tell the PIN screen from the cash desk.
     */
    static Fragment shown(MainBackofficeActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void syncStoresTheBackofficeDataAndOpensTheEmployeePinScreen() throws Exception {
        // synced() returns the main activity after a completed sync, already showing the employee
        // PIN screen that the last assertion checks.
        MainBackofficeActivity main = SignedIn.synced();

        JsonObject channel = BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject();
        assertEquals(channel.getAsJsonArray("items").size(), new Select().from(Items.class).count());
        assertEquals(channel.getAsJsonArray("buttons").size(), new Select().from(Buttons.class).count());
        assertEquals(channel.getAsJsonArray("customers").size(), new Select().from(Customers.class).count());
        assertTrue(new Select().from(Orders.class).where("cloudId=?", 401).exists()); // the open e-shop order
        Employees jana = new Select().from(Employees.class).where("pin=?", "1234").executeSingle();
        assertEquals("Jana", jana.getFirstname());
        assertTrue(jana.isShiftsPermission());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Kavárna U Lípy", prefs.getString("pref_sales_channel_name", null));
        assertTrue(prefs.getBoolean("pref_use_employees", false));
        assertTrue(prefs.getBoolean("pref_use_items", false));
        // The finish call must carry this device as its register field.
        assertEquals(SignedIn.DEVICE, lastRequest("/sync-pos/finish").get("register").getAsString());
        assertTrue(shown(main) instanceof LoginEmployeeFragment);
    }

    @Test
    public void partialSyncIsAnnouncedAndAskedFor() throws Exception {
        SignedIn.signIn();
        // The partial extra changes both the label on the sync screen and the partial flag in the
        // settings request body.
        Intent intent = new Intent().putExtra("partial", true);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        assertEquals(sync.getString(R.string.PartialUpdate), ((TextView) sync.findViewById(R.id.typeUpdate)).getText().toString());
        // next runs the sync until it starts its next activity, so the requests and stored items
        // below exist by then.
        SignedIn.next(sync);
        assertTrue(lastRequest("/sync-pos/settings").getAsJsonObject("body").get("partial").getAsBoolean());
        assertTrue(new Select().from(Items.class).count() > 0);
    }

    @Test
    public void failedSyncIsRunAgainByTheRetryInItsDialog() throws Exception {
        SignedIn.signIn();
        SQLiteDatabase db = Cache.openDatabase();
        db.execSQL("ALTER TABLE Items RENAME TO ItemsAside"); // the items step fails
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()));
        // The table must be restored before the retry is pressed, or the retried items step fails
        // again.
        db.execSQL("ALTER TABLE ItemsAside RENAME TO Items");
        // The positive action of the error dialog reruns the sync, which now ends by starting the
        // main screen.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(MainBackofficeActivity.class.getName(), SignedIn.next(sync).getComponent().getClassName());
        assertTrue(new Select().from(Items.class).count() > 0);
    }

    @Test
    public void backDuringTheSyncOpensTheMainScreenOnlyOnce() throws Exception {
        SignedIn.signIn();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Pressing back mid-sync still leads to the main screen, once.
        sync.onBackPressed();
        assertEquals(MainBackofficeActivity.class.getName(), SignedIn.next(sync).getComponent().getClassName());
        // await returns false when no second start happens within its wait, which shows the main
        // screen was not opened twice.
        assertFalse(await(() -> shadowOf(sync).getNextStartedActivity() != null));
    }

    @Test
    public void syncIconOnThePinScreenSynchronisesAfterConfirmation() throws Exception {
        MainBackofficeActivity main = SignedIn.synced();
        // The sync icon first asks for confirmation; confirming starts SyncActivity and finishes
        // the main activity.
        click(main.findViewById(R.id.sync));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        Intent next = SignedIn.next(main);
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pinLogsTheEmployeeInToTheCashDeskAndWrongPinsAreRefused() throws Exception {
        MainBackofficeActivity main = SignedIn.synced();
        // pin types the digits and presses the given key; in this class button15 logs in, button13
        // clocks in and button14 clocks out.
        pin(main, "4321", R.id.button15);
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        // An inactive employee's PIN gets the same message as an unknown PIN.
        pin(main, "9999", R.id.button15); // inactive
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        pin(main, "5678", R.id.button15); // no shift right and no shift open
        assertEquals(main.getString(R.string.ShiftIsClosed), ShadowToast.getTextOfLatestToast());
        click(main.findViewById(R.id.textView19)); // the refusal keeps the PIN: clear
        // Scanning the inactive employee's badge gives a different message, NotFound followed by
        // the scanned code.
        ScreensTill.scan(main, "9999"); // the badge of the inactive employee
        assertEquals(main.getString(R.string.NotFound) + " - 9999", ShadowToast.getTextOfLatestToast());
        ScreensTill.scan(main, "5678");
        assertEquals(main.getString(R.string.ShiftIsClosed), ShadowToast.getTextOfLatestToast());
        // None of the refusals leaves the PIN screen or sets a logged-in employee.
        assertTrue(shown(main) instanceof LoginEmployeeFragment);
        assertNull(main.getLoggedEmployee());

        pin(main, "1234", R.id.button15);
        assertTrue(shown(main) instanceof CashdeskFragment);
        assertEquals("Jana", main.getLoggedEmployee().getFirstname());
        // The action bar shows the cash desk title, which ends with the employee's full name.
        assertEquals(main.getTitleCashdesk(), main.getSupportActionBar().getTitle().toString());
        assertTrue(main.getTitleCashdesk().endsWith("Jana Nováková"));
    }

    @Test
    public void clockInAndOutReachTheBackoffice() throws Exception {
        MainBackofficeActivity main = SignedIn.synced();
        pin(main, "5678", R.id.button13);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Příchod zaznamenán"));
        assertEquals(SignedIn.DEVICE, lastRequest("/shift/clockin/12").get("register").getAsString());
        assertFalse(new Select().from(Employees.class).where("pin=?", "5678").<Employees>executeSingle().isNeedTimeClock());

        // A second clock-in by the same employee shows an InfoDialog instead of a success.
        pin(main, "5678", R.id.button13);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog));
        pin(main, "5678", R.id.button14);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Clocking out sets the need-time-clock flag again.
        assertTrue(new Select().from(Employees.class).where("pin=?", "5678").<Employees>executeSingle().isNeedTimeClock());
        pin(main, "4321", R.id.button14);
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerPinLetsAnEmployeeWithoutTheRightEditItems() throws Exception {
        SignedIn.signIn();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        Intent next = SignedIn.next(sync);
        // A saved local shift lets 5678 log in here, although the same PIN got ShiftIsClosed above
        // when no shift was open.
        Shifts shift = new Shifts();
        shift.setLocal(true);
        shift.save();
        MainBackofficeActivity main = Robolectric.buildActivity(MainBackofficeActivity.class, next).setup().get();
        pin(main, "5678", R.id.button15);
        assertTrue(shown(main) instanceof CashdeskFragment);

        // Creating an item without the right opens a lock dialog that asks for a manager PIN.
        assertTrue(shadowOf(main).clickMenuItem(R.id.createItem));
        MaterialDialog lock = (MaterialDialog) ShadowDialog.getLatestDialog();
        // keys maps a digit to its key in the lock dialog: for '5', c - '0' is 5 and keys[5] is
        // button25, while '0' maps to button31.
        int[] keys = {R.id.button31, R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25, R.id.button26,
                R.id.button27, R.id.button28, R.id.button29};
        for (char c : "5678".toCharArray()) click(lock.findViewById(keys[c - '0']));
        // button33 confirms the typed PIN.
        click(lock.findViewById(R.id.button33));
        // The employee's own PIN is refused and the lock stays open.
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        for (char c : "1234".toCharArray()) click(lock.findViewById(keys[c - '0']));
        click(lock.findViewById(R.id.button33));
        // The manager PIN closes the lock, and the create-item dialog that was asked for opens.
        assertFalse(lock.isShowing());
        assertEquals(main.getString(R.string.CreateNewItem), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }
}
