/*
 * Checks a number of screens and helpers after a PIN sign-in through OthersSession: the web views
 * opened from the drawer, the changelog dialogs, restart and change of employee, a printed report,
 * the storage permission screen, an A2DP connection, and an audio card reader decoding samples
 * built by swipe. Background work is awaited with idle or with waitFor, and close runs after each
 * test. swipe encodes a track into F2F samples that CardDataParser.Parse decodes back, with a code
 * that reports success or the kind of failure.
 */
package cz.welrario.pos.others;

import static cz.welrario.pos.testing.OthersSession.drawer;
import static cz.welrario.pos.testing.OthersSession.prefs;
import static cz.welrario.pos.testing.OthersSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.Browser;
import cz.welrario.pos.CashdeskFragment;
import cz.welrario.pos.LoginEmployeeFragment;
import cz.welrario.pos.MainActivity;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.PermissionFragment;
import cz.welrario.pos.R;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.audioReader.CardDataParser;
import cz.welrario.pos.audioReader.ParseResult;
import cz.welrario.pos.bluetoothconnector.BluetoothActivity;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.testing.OthersSession;
import cz.welrario.pos.testing.PrinterStandIn;

/** Backoffice pages, help and browser, changelog, restart/change employee, A2DP, receipt language and permissions. */
@RunWith(AppTestRunner.class)
public class MiscTest {

    @After
    public void close() {
        OthersSession.close();
    }

    static WebView web(MainBackofficeActivity main) {
        return main.findViewById(R.id.webView);
    }

    /** Backoffice pages with the employee's token, the help page, the browser's start page and address bar, the browser screen. */
    @Test
    public void webPages() {
        MainBackofficeActivity main = OthersSession.main("1234");
        drawer(main, OthersSession.BACKOFFICE);
        // The backoffice page is loaded with the employee token in the user header and the
        // register id in the register header.
        assertEquals("https://backoffice.pos.example/", shadowOf(web(main)).getLastLoadedUrl());
        assertEquals("emp-11-a81c", shadowOf(web(main)).getLastAdditionalHttpHeaders().get("user"));
        assertEquals("a1b2c3d4e5f60718", shadowOf(web(main)).getLastAdditionalHttpHeaders().get("register"));

        drawer(main, OthersSession.HELP);
        assertEquals("https://backoffice1.pos-vendor.example/android/json/help/", shadowOf(web(main)).getLastLoadedUrl());

        drawer(main, OthersSession.BROWSER);
        assertEquals("https://www.pos-vendor.example/", shadowOf(web(main)).getLastLoadedUrl());
        SearchView address = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        address.setQuery("www.kavarna-lipa.example", true);
        assertEquals("http://www.kavarna-lipa.example", shadowOf(web(main)).getLastLoadedUrl());

        // An empty url extra falls back to the browser's start page.
        Browser browser = Robolectric.buildActivity(Browser.class, new Intent().putExtra("url", "")).setup().get();
        assertEquals("https://www.pos-vendor.example/", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Allowed by the backoffice, the changelog follows an update and an employee's flag; "I have read it" clears each. */
    @Test
    public void changelogAfterUpdate() {
        Intent next = OthersSession.signInAndSync();
        // Both flags are set before the main screen is shown, because the changelog is checked
        // while it is being shown.
        prefs().edit().putBoolean("pref_allow_show_changelog", true).putBoolean("is_new_version", true).commit();
        new Update(Employees.class).set("need_changelog = 1").where("pin = ?", "1234").execute();
        MainBackofficeActivity main = OthersSession.show(next);
        MaterialDialog changelog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.changelog_title), changelog.getTitleView().getText().toString());
        OthersSession.click(changelog, DialogAction.POSITIVE);
        assertFalse(prefs().getBoolean("is_new_version", true));

        // Entering the PIN again shows a second changelog for the employee flagged with
        // need_changelog, and confirming it clears that flag.
        OthersSession.pin(main, "1234");
        MaterialDialog forEmployee = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(forEmployee != changelog && forEmployee.isShowing());
        OthersSession.click(forEmployee, DialogAction.POSITIVE);
        assertFalse(new Select().from(Employees.class).where("pin = ?", "1234").<Employees>executeSingle().isNeedChangelog());
    }

    /** Restart runs a sync a push left waiting, otherwise restarts from the launcher; changing employee returns to the PIN screen. */
    @Test
    public void restartAndChangeEmployee() {
        MainBackofficeActivity main = OthersSession.main("1234");
        // Drawer entry 17 goes back to the PIN screen and stores 0 as the logged-in employee.
        drawer(main, 17);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof LoginEmployeeFragment);
        assertEquals(0, prefs().getLong("system_logged_employee", -1));

        // With a sync waiting, restart starts a partial SyncActivity instead of the launcher.
        prefs().edit().putInt("pref_need_sync", 1).commit();
        drawer(main, OthersSession.RESTART);
        Intent sync = shadowOf(main).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("partial", false));

        prefs().edit().putInt("pref_need_sync", 0).commit();
        drawer(main, OthersSession.RESTART);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Without a waiting sync, restart launches MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so
        // the old task is discarded.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The report printed on a LAN receipt printer carries the store header in the receipt language. */
    @Test
    public void reportPrintedInReceiptLanguage() throws Exception {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.openShift(main, "500");
        try (PrinterStandIn printer = new PrinterStandIn()) {
            new Update(Printers.class).set("cloud = 0, devtype = 5, mac_adress = ?", printer.address()).where("clip_to = 1").execute();
            prefs().edit().putString("pref_language_code", "en").commit();
            main.connectPrintersAsync(null);
            drawer(main, OthersSession.REPORT);
            // Printing waits until the report text is filled; printing earlier would not include
            // the report.
            waitFor(() -> !"".equals(((android.widget.TextView) main.findViewById(R.id.transactions)).getText().toString()), 10);
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.print, 0);
            // The cut marker ends a receipt, so the test waits for it before looking for the
            // English header lines.
            String printed = waitFor(() -> printer.printed().contains("[CUT]") ? printer.printed() : null, 15);
            assertTrue(printed, printed.contains("Company ID: 27074358"));
            assertTrue(printed, printed.contains("VAT ID: CZ27074358"));
        }
    }

    /** The storage request shows the permission screen; once granted the cash desk comes back. */
    @Test
    public void storagePermission() {
        MainBackofficeActivity main = OthersSession.main("1234");
        main.requestStoragePermission();
        OthersSession.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PermissionFragment);
        main.findViewById(R.id.grant_permissions_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // The permission is granted on the shadow application before the result callback runs, so
        // the activity sees it as granted and the cash desk returns.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        OthersSession.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment);
    }

    /** With Bluetooth off the screen switches it on, waits for it, then connects A2DP to the bonded car kit. */
    @Test
    public void a2dpToBondedCarKit() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(carKit).setName("HTC Car A100 V2.4B");
        shadowOf(adapter).setBondedDevices(Collections.singleton(carKit));
        // BluetoothA2dp is built by reflection and registered as the adapter's A2DP proxy, so that
        // the activity gets this instance.
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        Robolectric.buildActivity(BluetoothActivity.class).setup();
        assertTrue(adapter.isEnabled());
        // The activity has switched Bluetooth on and waits for the ON state broadcast; only after
        // it does the A2DP proxy become active and connect get logged.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        OthersSession.idle();
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertTrue(ShadowLog.getLogsForTag("BluetoothA2dp").stream().anyMatch(l -> l.msg.startsWith("connect(")));
    }

    /** An F2F track as the audio jack records it: a peak of alternating sign at each flux change, 20 samples a bit. */
    static short[] swipe(String track, boolean badLrc) {
        // Twenty leading zero bits, which give one transition each before the data starts.
        StringBuilder bits = new StringBuilder("00000000000000000000");
        int lrc = 0;
        // A 0 character is appended as a terminator and is encoded as the check character.
        for (char c : (track + (char) 0).toCharArray()) {
            // Each character becomes c − '0', so ';' is 11 and '?' is 15. The check value is the
            // XOR of all the values, and badLrc flips its lowest bit.
            int v = c == 0 ? lrc ^ (badLrc ? 1 : 0) : c - '0';
            lrc ^= v;
            int ones = 0;
            // Four data bits are written low bit first, followed by an odd parity bit that is 1
            // when the count of ones is even.
            for (int b = 0; b < 4; b++) {
                bits.append((v >> b) & 1);
                ones += (v >> b) & 1;
            }
            bits.append(ones % 2 == 0 ? 1 : 0);
        }
        bits.append("00000000000000000000");
        // Each bit takes 20 samples, and the extra 40 leave margin at both ends; writing starts at
        // sample 20.
        short[] samples = new short[bits.length() * 20 + 40];
        int pos = 20, sign = 1;
        samples[pos] = 8000;
        for (char bit : bits.toString().toCharArray()) {
            // A 1 bit makes two peaks 10 samples apart and a 0 bit makes one peak after 20
            // samples. Every peak flips sign at amplitude 8000.
            for (int half = 0; half < (bit == '1' ? 2 : 1); half++) {
                pos += bit == '1' ? 10 : 20;
                sign = -sign;
                samples[pos] = (short) (sign * 8000);
            }
        }
        return samples;
    }

    /** A swiped card track decodes with its sentinels; a damaged check character is reported. */
    @Test
    public void audioCardTrack() {
        ParseResult ok = CardDataParser.Parse(swipe(";6011000990139424?", false));
        // Code 0 returns the whole track, sentinels included. A flipped check bit gives −5, and an
        // all-zero buffer with no peaks gives −1.
        assertEquals(0, ok.code);
        assertEquals(";6011000990139424?", ok.data);
        assertEquals(-5, CardDataParser.Parse(swipe(";6011000990139424?", true)).code);
        assertEquals(-1, CardDataParser.Parse(new short[100]).code);
    }
}
