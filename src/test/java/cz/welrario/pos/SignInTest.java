/*
 * Covers sign-in, the new-sales-point wizard and the change of sales channel: LoginActivity and
 * Intro are run against BackofficeStandIn, which is reset before each test and followed by
 * SignedIn.device(). Screens are built one at a time from the intent the previous one started, via
 * SignedIn.next. Input is typed into real views and clicked, while SignedIn.await runs the looper.
 * Each test then checks the next screen's class, the stored preferences, and the body of the last
 * request the backend received for a path, read through lastRequest.
 */
package cz.welrario.pos;

import static cz.welrario.pos.testing.SignedIn.await;
import static cz.welrario.pos.testing.SignedIn.click;
import static cz.welrario.pos.testing.SignedIn.lastRequest;
import static cz.welrario.pos.testing.SignedIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.SignedIn;

/** Sign-in, the new-sales-point wizard and the change of sales channel, against the stand-in. */
@RunWith(AppTestRunner.class)
public class SignInTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        BackofficeStandIn.reset();
        // Runs after the reset; SignedIn.DEVICE is the device_id the registration requests below
        // are expected to carry.
        SignedIn.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The launcher on a clean install opens the sign-in screen. */
    static LoginActivity login() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is reused, so the sign-in screen receives exactly what
        // the launcher passed it.
        return Robolectric.buildActivity(LoginActivity.class, next(main)).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types the e-mail, presses sign-in and waits for the password step. */
    static void email(LoginActivity login, String email) {
        type(login, R.id.email, email);
        click(login.findViewById(R.id.login));
        // The password field showing means the e-mail check has come back from the backend.
        assertTrue(await(() -> login.findViewById(R.id.password).isShown()));
    }

    static void password(LoginActivity login, String password) {
        type(login, R.id.password, password);
        // Does not wait; each caller waits for whatever follows, whether a dialog, a toast or a
        // screen.
        click(login.findViewById(R.id.login));
    }

    /** Waits for a list dialog other than previous and picks its row that reads text; returns the dialog. */
    static MaterialDialog pick(Dialog previous, String text) {
        MaterialDialog[] d = new MaterialDialog[1];
        // Comparing with previous matters: after the first pick, the channel dialog stays the
        // latest dialog until the next one appears, and without that check the second pick would
        // search the old dialog.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && (d[0] = (MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null));
        RecyclerView rows = d[0].getRecyclerView();
        // Only rows the RecyclerView has laid out are its children, so a row scrolled out of view
        // is not found here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (SignedIn.find(rows.getChildAt(i), text) != null) {
                click(rows.getChildAt(i));
                return d[0];
            }
        }
        throw new AssertionError(text + " not in " + d[0].getItems());
    }

    static String toast() {
        // The await result is ignored; if no toast arrives, null is returned and the caller's
        // assertEquals fails.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void opens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void emailAndPasswordLeadThroughChannelRegisterAndSyncToTheCashDesk() {
        LoginActivity login = login();
        email(login, "provoz@kavarna-lipa.example");
        assertTrue(login.findViewById(R.id.forgetpassword).isShown());
        password(login, "Lipa2024");
        // The first dialog lists the channels, and its first item is the new-sales-point entry.
        MaterialDialog channels = pick(null, "Kavárna U Lípy");
        assertEquals(login.getString(R.string.NewSalesPoint), channels.getItems().get(0).toString());
        // The second dialog picks the register category; it is stored as pref_register_cat_id "2"
        // and sent as category_id 2.
        pick(channels, "Terasa");

        Intent toSync = next(login);
        opens(SyncActivity.class, toSync);
        // The channel's token replaces the account sign-in as pref_auth_token.
        assertEquals(SignedIn.CHANNEL_TOKEN, prefs.getString("pref_auth_token", null));
        assertEquals(1, prefs.getInt("pref_sales_channel", 0));
        assertEquals("2", prefs.getString("pref_register_cat_id", null));
        JsonObject device = lastRequest("/setup/device").getAsJsonObject("body");
        assertEquals(SignedIn.DEVICE, device.get("device_id").getAsString());
        assertEquals(2, device.get("category_id").getAsInt());
        // The register's cloud id kept on the device equals the id of the first device the backend
        // registered on the first channel.
        assertEquals(prefs.getString("pref_register_cloud_id", null), BackofficeStandIn.state().getAsJsonArray("channels").get(0)
                .getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject().get("id").getAsString());

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, toSync).setup().get();
        MainBackofficeActivity main = Robolectric.buildActivity(MainBackofficeActivity.class, next(sync)).setup().get();
        // After sync, the PIN 1234 and button15 lead to the cash desk, which must show a synced
        // "Kredit 500" entry.
        SignedIn.pin(main, "1234", R.id.button15);
        assertNotNull(SignedIn.find(main.findViewById(R.id.frame_container), "Kredit 500"));
    }

    @Test
    public void wrongPasswordAndEmployeeAccountAreRefused() {
        LoginActivity login = login();
        email(login, "provoz@kavarna-lipa.example");
        // A password that differs from the accepted one by a single digit.
        password(login, "Lipa2025");
        assertEquals(login.getString(R.string.UsernameOrPasswordNotCorrect), toast());
        click(login.findViewById(R.id.back));
        // Resetting the toast shadow makes the next toast() wait for a new toast instead of
        // returning the previous one.
        ShadowToast.reset();
        email(login, "barista@kavarna-lipa.example");
        password(login, "Barista1");
        assertEquals(login.getString(R.string.UserIsEmployee), toast());
        // Neither refusal stores a token.
        assertNull(prefs.getString("pref_auth_token", null));
    }

    @Test
    public void newEmailCreatesAnAccountAndOpensTheWizard() {
        LoginActivity login = login();
        email(login, "nova@kavarna.example");
        // The forgotten-password link is hidden for an e-mail the backend does not know.
        assertFalse(login.findViewById(R.id.forgetpassword).isShown());
        password(login, "Heslo123");
        opens(Intro.class, next(login));
        assertEquals("nova@kavarna.example", lastRequest("/setup").getAsJsonObject("body").get("user_email").getAsString());
        // The new account's user id is saved, and it is greater than 1.
        assertTrue(prefs.getInt("pref_user_id", 0) > 1);
    }

    @Test
    public void forgottenPasswordIsSent() {
        LoginActivity login = login();
        email(login, "provoz@kavarna-lipa.example");
        click(login.findViewById(R.id.forgetpassword));
        assertEquals(login.getString(R.string.PasswordWasSentToEmail), toast());
        assertEquals("provoz@kavarna-lipa.example", lastRequest("/setup/forgetpass").getAsJsonObject("body").get("user_email").getAsString());
    }

    @Test
    public void googleSignInOpensGoogleAndACancelShowsTheFailure() {
        LoginActivity login = login();
        click(login.findViewById(R.id.google_login_button));
        // Google sign-in starts its hub activity for a result with request code 9001.
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9001, google.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.intent.getComponent().getClassName());
        // A cancelled result shows the LoginFailed dialog and stores nothing.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        MaterialDialog failed = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.LoginFailed), failed.getTitleView().getText().toString());
        assertNull(prefs.getString("pref_auth_token", null));
    }

    @Test
    public void quickLoginByCodeRegistersTheDevice() {
        LoginActivity login = login();
        click(login.findViewById(R.id.useaqrcode));
        MaterialDialog code = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A code the backend rejects ends in the toast and no new screen.
        code.getInputEditText().setText("111111");
        click(code.getActionButton(DialogAction.POSITIVE));
        assertEquals("Neplatný kód", toast());

        click(login.findViewById(R.id.useaqrcode));
        code = (MaterialDialog) ShadowDialog.getLatestDialog();
        code.getInputEditText().setText("482913");
        click(code.getActionButton(DialogAction.POSITIVE));
        opens(SyncActivity.class, next(login));
        assertEquals(1, prefs.getInt("pref_sales_channel", 0));
        assertEquals(lastRequest("/setup/quick-login-v2").getAsJsonObject("body").get("device_id").getAsString(), SignedIn.DEVICE);
        assertNotNull(prefs.getString("pref_auth_token", null));

        // A second sign-in screen, built without an intent, tries the scanner route through the
        // dialog's neutral button.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again.findViewById(R.id.useaqrcode));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL));
        Intent scan = shadowOf(again).getNextStartedActivity();
        // Reset so the second "Neplatný kód" toast is recognised as new.
        ShadowToast.reset();
        // Scanned text without the expected form is refused.
        shadowOf(again).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a code of another app"));
        assertEquals("Neplatný kód", toast());
        // Only the text after "TEMP:" is sent as qr_token.
        shadowOf(again).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TEMP:Q-8d41c2e07b"));
        opens(SyncActivity.class, next(again));
        assertEquals("Q-8d41c2e07b", lastRequest("/setup/quick-login-v2").getAsJsonObject("body").get("qr_token").getAsString());
    }

    @Test
    public void demoRegistersTheDeviceOnTheDemoChannel() {
        LoginActivity login = login();
        click(login.findViewById(R.id.demo));
        opens(SyncActivity.class, next(login));
        // The demo path stores this exact token and registers the device with sales_channel_id
        // 172.
        assertEquals("DEMO_TOKEN_PLACEHOLDER", prefs.getString("pref_auth_token", null));
        assertEquals(172, lastRequest("/setup/device").getAsJsonObject("body").get("sales_channel_id").getAsInt());
    }

    @Test
    public void wizardCreatesTheSalesPoint() {
        LoginActivity login = login();
        email(login, "provoz@kavarna-lipa.example");
        password(login, "Lipa2024");
        // Choosing the new-sales-point row opens Intro instead of a channel.
        pick(null, login.getString(R.string.NewSalesPoint));
        Intro intro = Robolectric.buildActivity(Intro.class, next(login)).setup().get();

        click(intro.findViewById(R.id.next));
        // Next with an empty name is refused with the name-required toast.
        assertEquals(intro.getString(R.string.create_sc_name_required), toast());
        type(intro, R.id.sales_channel_name, "Bistro Na Rohu");
        click(intro.findViewById(R.id.next));
        click(intro.findViewById(R.id.yes));
        click(intro.findViewById(R.id.sales_channel_tax_21));
        click(intro.findViewById(R.id.next));
        click(intro.findViewById(R.id.payment_cash));
        click(intro.findViewById(R.id.next));
        type(intro, R.id.store_name, "Bistro Na Rohu");
        EditText ic = intro.findViewById(R.id.ic);
        ic.requestFocus();
        ic.setText("08765432"); // a trader without a VAT number: "dic" is null
        // Moving focus away from the company-number field is what starts the lookup that fills in
        // the city.
        intro.findViewById(R.id.store_name).requestFocus();
        assertTrue(await(() -> "Olomouc".equals(((TextView) intro.findViewById(R.id.city)).getText().toString())));
        // A second number: the city must change, and the VAT field must be filled with "CZ"
        // followed by the number.
        ic.requestFocus();
        ic.setText("27074358");
        intro.findViewById(R.id.store_name).requestFocus();
        assertTrue(await(() -> "Praha".equals(((TextView) intro.findViewById(R.id.city)).getText().toString())));
        assertEquals("CZ27074358", ((TextView) intro.findViewById(R.id.dic)).getText().toString());
        click(intro.findViewById(R.id.next));
        click(intro.findViewById(R.id.done));

        Intent sync = next(intro);
        opens(SyncActivity.class, sync);
        // Sync is started with the sync extra set to true.
        assertTrue(sync.getBooleanExtra("sync", false));
        JsonObject body = lastRequest("/setup/newsalespoint").getAsJsonObject("body");
        assertEquals("Bistro Na Rohu", body.get("sales_channel_name").getAsString());
        // Taxes are keyed by rate and payments by id in the request body.
        assertTrue(body.getAsJsonObject("taxes").has("21"));
        assertTrue(body.getAsJsonObject("payments").has("1"));
        // The street was never typed, so it must come from the company-number lookup.
        assertEquals("Lipová 12", body.get("street").getAsString());
        int channel = prefs.getInt("pref_sales_channel", 0);
        JsonObject created = null;
        for (JsonElement c : BackofficeStandIn.state().getAsJsonArray("channels")) {
            // Finds the channel the backend created by the id stored on the device; its name and
            // token must match what was sent and saved.
            if (c.getAsJsonObject().get("id").getAsInt() == channel) created = c.getAsJsonObject();
        }
        assertEquals("Bistro Na Rohu", created.get("name").getAsString());
        assertEquals(created.get("token").getAsString(), prefs.getString("pref_auth_token", null));
    }

    @Test
    public void changeOfSalesChannelShowsTheChannelsAgain() throws Exception {
        MainBackofficeActivity main = SignedIn.cashdesk("1234");
        // Selecting the entry with fireOnClick true runs its handler as a tap would.
        main.getResult().setSelection(main.getMENU_CHANGE_SALES_CHANNEL(), true);
        Intent intent = next(main);
        opens(LoginActivity.class, intent);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        MaterialDialog channels = pick(null, "Kavárna U Lípy");
        // The channel list is fetched with the stored channel token, without asking for e-mail or
        // password again.
        assertEquals(SignedIn.CHANNEL_TOKEN, lastRequest("/setup/login").getAsJsonObject("body").get("auth_token").getAsString());
        pick(channels, "Bar");
        opens(SyncActivity.class, next(login));
    }
}
