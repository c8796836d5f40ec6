/*
 * Launches MainActivity the way the system launcher would and checks which screen it starts next.
 * Depending on what the test stored beforehand, that is LoginActivity on a fresh install,
 * SyncActivity after a database version change, or LogoutActivity when a remote reset is pending.
 * Each test writes shared preferences and database rows first, then calls launch and nextScreen,
 * which runs the main looper until another activity has been started. The reset test then builds
 * LogoutActivity from the captured intent to follow the chain one more step.
 */
package cz.welrario.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.Version;
import cz.welrario.pos.testing.BackofficeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The process start and the launcher's ways out (sign-in, upgrade with upload, remote reset). */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Stored as pref_auth_token only in the tests that need a signed-in device; its value is never
     * compared, only its presence matters.
     */
    static final String TOKEN = "c1-7f3a9d2e5b8c4a61";
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clears the backend state before each test, so the upload checks in the upgrade test see
        // only what that launch sent.
        BackofficeStandIn.reset();
        // The application's default preferences, the store whose keys (pref_auth_token,
        // pref_sales_channel, rdm_pending_reset) the tests write and read back.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void freshInstallStartsTheWorkersAndLeadsToSignIn() throws Exception {
        // No activity has been launched yet, so this unique work must already have been enqueued
        // when the application started.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(MyApplication.getAppContext())
                .getWorkInfosForUniqueWork("DeviceStatusWorker").get().get(0).getState());
        assertEquals(LoginActivity.class.getName(), nextScreen(launch(new Intent())).getComponent().getClassName());
    }

    @Test
    public void databaseVersionChangeUploadsPendingWorkThenRebuildsTablesBeforeSync() {
        // Signed in, so the launch ends on SyncActivity rather than LoginActivity.
        prefs.edit().putString("pref_auth_token", TOKEN).commit();
        Version version = new Version();
        version.setVersion(714);
        // The final assertion expects this row to read 1 after the rebuild, so the stored 7 is
        // what triggers the rebuild.
        version.setVersionDb(7);
        version.save();
        // Raw SQL puts in a used 12 % tax; the item below links to it through executeSingle, the
        // only Taxes row.
        SQLiteUtils.execSql("INSERT INTO Taxes (cloudId, name, tax, used) VALUES (?, ?, ?, ?)", new Object[]{2, "12 %", 12, 1});
        Items item = new Items();
        item.setName("Domácí limonáda");
        item.setPrice(55.0);
        item.setTax(new Select().from(Taxes.class).executeSingle());
        item.save();
        // A synced modifier group of the item: the rebuild drops Items before ModifierGroup.
        SQLiteUtils.execSql("INSERT INTO ModifierGroup (cloud_id, item, name, active) VALUES (?, ?, ?, ?)", new Object[]{5, item.getId(), "Sirup", 1});
        Orders order = new Orders();
        order.setUuid("upgrade-order-1");
        order.setStatus(1);
        // Still flagged for the backend, so it must be uploaded before the rebuild empties Orders.
        order.setNeed_send_to_bo(true);
        order.setNeed_send_to_eet(false);
        order.save();

        Intent next = nextScreen(launch(new Intent()));

        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        // Finding the item name and the order uuid in the first channel, while both local tables
        // count zero, shows the upload ran before the tables were dropped.
        JsonObject channel = BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject();
        assertTrue(channel.getAsJsonArray("items").toString().contains("\"Domácí limonáda\""));
        assertTrue(channel.getAsJsonArray("orders").toString().contains("\"upgrade-order-1\""));
        assertEquals(0, new Select().from(Items.class).count());
        assertEquals(0, new Select().from(Orders.class).count());
        assertEquals(1, ((Version) new Select().from(Version.class).executeSingle()).getVersionDb());
    }

    @Test
    public void pendingRemoteResetLeadsToLogoutWhichForgetsTheSignIn() {
        prefs.edit().putString("pref_auth_token", TOKEN).putInt("pref_sales_channel", 1).putBoolean("rdm_pending_reset", true).commit();

        Intent next = nextScreen(launch(new Intent()));

        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means a removed key fails the check just as a true value would, so
        // the launch must write false explicitly.
        assertFalse(prefs.getBoolean("rdm_pending_reset", true));
        // Built from the captured intent so LogoutActivity receives whatever extras MainActivity
        // put on it.
        Activity logout = Robolectric.buildActivity(LogoutActivity.class, next).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(logout).getComponent().getClassName());
        assertNull(prefs.getString("pref_auth_token", null));
        // Reads 0 whether the key was removed or set to 0.
        assertEquals(0, prefs.getInt("pref_sales_channel", 0));
    }

    static Activity launch(Intent intent) {
        // Sets ACTION_MAIN on the caller's intent object itself rather than on a copy.
        return Robolectric.buildActivity(MainActivity.class, intent.setAction(Intent.ACTION_MAIN)).setup().get();
    }

    /** The screen the activity opens, waited for while the main looper runs (at most 60 s of app time). */
    static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so each poll sees only
        // new starts; the one-element array carries the result out of the lambda, whose captured
        // locals must be effectively final.
        StartApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(activity.getClass().getSimpleName() + " opened no screen", next[0]);
        return next[0];
    }
}
