/*
 * Runs the login screen of a point-of-sale app. On creation it drops and recreates the local
 * ActiveAndroid tables, then lets the user sign in by email and password, Google sign-in, a
 * six-digit code, a scanned QR code or a demo button. Email login takes two presses: the first
 * checks the address with the server and switches the form to one of two modes, and the second
 * sends the credentials to authenticate or to register. After an account login the user picks a
 * sales channel and, if there are several, a register category; getTokenProcessWithRetrofit then
 * registers the device, saves the register ids and auth token in default SharedPreferences, and
 * opens SyncActivity. The buffer_token field carries the channel token between these asynchronous
 * steps, and showProgress keeps one blocking progress dialog shared by all of them.
 */
package cz.welrario.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.Cache;
import com.activeandroid.util.SQLiteUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.jetbrains.annotations.NotNull;

import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.FloorSections;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both listener interfaces have empty implementations here. All real click handling is done by
 * anonymous listeners that onCreate attaches to each view.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    private static final String TAG = "SignInActivity";
    /**
     * Request code given to startActivityForResult for Google sign-in. onActivityResult compares
     * against it to recognise that result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built at the start of onCreate. Every network method gets its Retrofit API interface from
     * here, so it must exist before any request is made.
     */
    private Base base;
    Button button;
    String device_id, tab = "login";
    JSONParser jParser = new JSONParser();
    View decorView;
    protected GoogleSignInClient mGoogleSignInClient;
    /**
     * Set by loginValidation and emailValidation from the text fields. sendForgetPassword and the
     * login payloads read these fields rather than the views.
     */
    String email = "", password = "";
    /**
     * Only one progress dialog is tracked. showProgress(true) dismisses the current one before
     * creating a replacement, so dialogs never stack.
     */
    private MaterialDialog progressBar;
    private EditText mEmailView;
    private EditText mPasswordView;
    private LinearLayout mWelcomeLayoutView;
    private LinearLayout mLayoutAfterLoginView;
    private TextView mTopText;

    /**
     * The visibility of this link also acts as the mode flag for attemptLogin. When visible, the
     * next submit goes to loginProcessWithRetrofit; when gone, it goes to
     * registrationProcessWithRetrofit.
     */
    private TextView mForgetPassword;
    /**
     * Holds the last field that failed validation. It is assigned only in failure branches, so it
     * is non-null whenever a validation method returns true.
     */
    View focusView = null;

    /**
     * Re-applies the orientation lock each time the window gains or loses focus. The choice comes
     * from the is_phone boolean resource: portrait on phones, landscape otherwise.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The order of steps matters. The API helper and the broadcast receiver come first, then the
     * database reset, then the launch-mode branch, then view binding. The branch may start a login
     * request, but Retrofit delivers callbacks on the main thread after onCreate returns, so the
     * views bound below are in place by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        decorView = getWindow().getDecorView();
        base = new Base(LoginActivity.this, "");
        Bundle extras       = getIntent().getExtras();
        // Listens for local broadcasts with the action "tokenReceiver". onDestroy unregisters the
        // same instance, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

        // Drop and recreate the local tables
        SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCardItemOrder");
        // Every time this screen is created, these tables are dropped, so orders, shifts,
        // catalogue and loyalty data from earlier sessions are discarded. Variants_In_Order is
        // dropped but not recreated below. FloorPlans, FloorSections and PosEvent are created
        // below but are not in this drop list.
        SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCardOrder");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCards");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyProgramItems");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyPrograms");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS ModifierItemOrder");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Modifier");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS ModifierGroup");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS EmployeeAuthorization");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS ItemDependent");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS PaymentsInOrders");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Items_In_Order");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Variants_In_Order");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Coupons");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS CustomerDisplay");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Orders");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Buttons");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Tabs");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Items");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS DepositElement");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Deposit");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Element");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS ElementCategory");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Shifts");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Tables");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Taxes");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS TableCategories");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS PaymentOptions");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS TransportOptions");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Employees");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Customers");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Discounts");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS ExchangeRates");
        SQLiteUtils.execSql("DROP TABLE IF EXISTS Printers");

        // Tables are recreated from each model's ActiveAndroid table info, so their columns follow
        // the current model classes. These calls must run after the drops so the new definitions
        // replace the old ones.
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ModifierGroup.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Modifier.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ExchangeRates.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Customers.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Discounts.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Employees.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(PaymentOptions.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(TransportOptions.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Printers.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(TableCategories.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Taxes.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Tables.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(FloorPlans.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(FloorSections.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Shifts.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Items.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Element.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ElementCategory.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Deposit.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DepositElement.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Tabs.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Buttons.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Orders.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Coupons.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(CustomerDisplay.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ItemsInOrder.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(PaymentsInOrders.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ItemDependent.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(EmployeeAuthorization.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(PosEvent.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ModifierItemOrder.class)));

        // Loyalty program tables
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgram.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgramCard.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgramItem.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyCardOrder.class)));
        SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyCardItemOrder.class)));

        // The default SharedPreferences file is the shared store for the session keys used across
        // this screen: pref_sales_channel, pref_auth_token, pref_user_id and the register ids.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        // When the intent carries a "changeSalesChannel" extra, manual login is skipped. The
        // stored channel id and auth token are sent to authenticate, and on success the channel
        // chooser opens again.
        if (extras != null && !extras.getString("changeSalesChannel").isEmpty()) {
            showProgress(true);
            JsonObject data = new JsonObject();
            data.addProperty("sales_channel_id", mPreferences.getInt("pref_sales_channel",0));
            data.addProperty("auth_token", mPreferences.getString("pref_auth_token", null));
            loginProcessWithRetrofit(data);
        } else {
            // Without that extra the stored session is cleared: channel 0 and a null token. commit
            // writes synchronously, so later reads in this process see the cleared values.
            mEditor.putInt("pref_sales_channel", 0);
            mEditor.putString("pref_auth_token", null);
            mEditor.commit();
        }

        button = findViewById(R.id.login);
        mPasswordView = findViewById(R.id.password);
        mWelcomeLayoutView = findViewById(R.id.welcome_page);
        mLayoutAfterLoginView = findViewById(R.id.layout_after_login);
        mTopText = findViewById(R.id.SignInOrSignUp);
        mForgetPassword = findViewById(R.id.forgetpassword);
        mEmailView = findViewById(R.id.email);

        // Starts in the email-only step. With the password field hidden, the first press of login
        // runs checkEmail.
        restartUI();

        // The back link returns to the email step and clears any typed password.
        TextView mRestartUI = findViewById(R.id.back);
        mRestartUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartUI();
            }
        });

        mForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForgetPassword();
            }
        });

        Button loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        //Google Login
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        Button google_button = findViewById(R.id.google_login_button);
        google_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signGoogleIn();
            }
        });

        // QR Code / Quick Login icon click
        ImageView useaqrcode = findViewById(R.id.useaqrcode);
        useaqrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickLoginDialog();
            }
        });

        // Submits from the keyboard when the editor action id equals R.id.login, or is IME_NULL as
        // sent for a hardware Enter. Returning true consumes the event; other actions fall through
        // to default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        TextView help = findViewById(R.id.help_manual);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help manual with whichever app handles ACTION_VIEW for that link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/img/manual.pdf"));
                startActivity(browserIntent);

            }
        });

        Button demo = findViewById(R.id.demo);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The demo login skips account authentication and register-category lookup. It
                // sends a fixed sales channel with this device's details straight to device
                // registration.
                JsonObject data = new JsonObject();
                data.addProperty("sales_channel_id", 172);
                data.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                data.addProperty("model", android.os.Build.MODEL);
                // Must be set before getTokenProcessWithRetrofit, which passes buffer_token as the
                // first argument of getToken and stores it as the auth token on success.
                buffer_token = "DEMO_TOKEN_PLACEHOLDER";
                SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor Editor = mPreferences.edit();
                Editor.putInt("pref_sales_channel", 172);
                Editor.putInt("pref_user_id", 87);
                // apply writes to disk in the background, but the in-memory preferences update at
                // once, so later reads in this process see the fixed channel and user id.
                Editor.apply();
                getTokenProcessWithRetrofit(data);
            }
        });
    }
    /**
     * Called when the email check returns a non-zero err. The forgot-password link is hidden, so
     * attemptLogin sends the next submit to registrationProcessWithRetrofit.
     */
    protected void signInUI() {
        mPasswordView.setVisibility(View.VISIBLE);
        mLayoutAfterLoginView.setVisibility(View.VISIBLE);
        mForgetPassword.setVisibility(View.GONE);
        mWelcomeLayoutView.setVisibility(View.GONE);
        mTopText.setText(R.string.SignInText);
        mPasswordView.requestFocus();
    }
    /**
     * Called when the email check returns err 0. The forgot-password link is shown, so
     * attemptLogin sends the next submit to loginProcessWithRetrofit.
     */
    protected void signUpUI() {
        mPasswordView.setVisibility(View.VISIBLE);
        mLayoutAfterLoginView.setVisibility(View.VISIBLE);
        mForgetPassword.setVisibility(View.VISIBLE);
        mWelcomeLayoutView.setVisibility(View.GONE);
        mTopText.setText(R.string.WelcomeBack);
        mPasswordView.requestFocus();
    }
    /**
     * Returns to the email-only step. Hiding the password field makes attemptLogin run checkEmail
     * next, and clearing it keeps an old password from being sent.
     */
    protected void restartUI() {
        mPasswordView.setVisibility(View.GONE);
        mForgetPassword.setVisibility(View.GONE);
        mLayoutAfterLoginView.setVisibility(View.GONE);
        mWelcomeLayoutView.setVisibility(View.VISIBLE);
        mTopText.setText(R.string.SignInOrSignUp);
        mPasswordView.setText("");
        mEmailView.requestFocus();
    }

    /**
     * The Google account picker result comes back through onActivityResult with RC_SIGN_IN.
     */
    private void signGoogleIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Both checks run for every result. The Google branch handles RC_SIGN_IN, and
     * IntentIntegrator.parseActivityResult returns null for results that did not come from its
     * scanner, so each branch ignores the other's results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // Handle QR code scan result
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String qrContent = scanResult.getContents();
            if (qrContent != null) {
                // Check if this is a temp QR token (TEMP:xxxx format)
                if (qrContent.startsWith("TEMP:")) {
                    // Drops the five-character "TEMP:" prefix. For example, "TEMP:ab12" gives the
                    // token "ab12", which goes to the quick-login endpoint instead of device
                    // registration.
                    String tempToken = qrContent.substring(5);
                    quickLoginWithToken(tempToken);
                    return;
                }

                // Format: token;saleschannel
                String[] parts = qrContent.split(";");
                int scannedSalesChannel;
                // Any other code must be "token;channel". For "abc;12", parts[0] is the token
                // "abc" and the channel is 12. "abc" alone has no parts[1] and throws
                // ArrayIndexOutOfBoundsException; "abc;x" throws NumberFormatException. Either way
                // the user sees an invalid-code toast and nothing else happens.
                try {
                    scannedSalesChannel = Integer.parseInt(parts[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    Toast.makeText(this, "Neplatný kód", Toast.LENGTH_LONG).show();
                    return;
                }

                JsonObject  data2 = new JsonObject();
                // The request carries the channel exactly as scanned, as a string. The preference
                // below stores the parsed int.
                data2.addProperty("sales_channel_id", parts[1]);
                data2.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                data2.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                data2.addProperty("model", android.os.Build.MODEL);
                // Set before the registration call because getTokenProcessWithRetrofit reads
                // buffer_token and saves it as the auth token on success.
                buffer_token = String.valueOf(parts[0]);

                SharedPreferences _mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor mEditor = _mPreferences.edit();
                mEditor.putInt("pref_sales_channel", scannedSalesChannel);
                mEditor.commit();

                // The QR path goes straight to device registration without loadRegisterCategories,
                // so no category_id is added to this payload.
                getTokenProcessWithRetrofit(data2);
            }
        }
    }

    /**
     * The scan result is delivered to onActivityResult, where parseActivityResult picks it up.
     */
    private void scanQRCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * inputRange(6, 6) makes the dialog accept exactly six digits, and the input callback checks
     * the length again before sending. The neutral button closes the dialog and opens the scanner
     * instead.
     */
    private void showQuickLoginDialog() {
        new MaterialDialog.Builder(this)
                .title("Rychlé přihlášení")
                .content("Zadejte 6-místný kód z backoffice nebo naskenujte QR kód")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRange(6, 6)
                .input("000000", null, (dialog, input) -> {
                    String code = input.toString();
                    if (code.length() == 6) {
                        quickLoginWithCode(code);
                    }
                })
                .positiveText("Přihlásit")
                .negativeText("Zrušit")
                .neutralText("Naskenovat QR")
                .onNeutral((dialog, which) -> scanQRCode())
                .show();
    }

    /**
     * Payload for a typed six-digit code, with this device's ANDROID_ID, manufacturer and model.
     * It goes through the same handler as a scanned temporary token.
     */
    private void quickLoginWithCode(String code) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
        data.addProperty("model", android.os.Build.MODEL);

        quickLoginProcess(data);
    }

    /**
     * Same shape as quickLoginWithCode, but the value goes under "qr_token" instead of "code".
     */
    private void quickLoginWithToken(String tempToken) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("qr_token", tempToken);
        data.addProperty("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
        data.addProperty("model", android.os.Build.MODEL);

        quickLoginProcess(data);
    }

    /**
     * Shared response handler for both quick-login forms. On success it stores the token and
     * channel, plus register ids and user id when the response has them, then opens SyncActivity
     * without the "sync" extra that getTokenProcessWithRetrofit adds.
     */
    private void quickLoginProcess(JsonObject data) {
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        welrarioAPI.quickLoginV2(data).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                showProgress(false);
                JsonObject res = response.body();

                try {
                    // A null body counts as a failure. A body with no "err" field throws, and the
                    // generic catch below logs it to Sentry and shows a login-error toast.
                    if (res != null && res.get("err").getAsInt() == 0) {
                        String token = res.get("token").getAsString();
                        int salesChannelId = res.get("sales_channel_id").getAsInt();

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("pref_auth_token", token);
                        editor.putInt("pref_sales_channel", salesChannelId);

                        // Save register cloud ID and category if provided
                        if (res.has("data")) {
                            JsonObject regData = res.get("data").getAsJsonObject();
                            if (regData.has("id")) {
                                editor.putString("pref_register_cloud_id", regData.get("id").getAsString());
                            }
                            if (regData.has("category_id")) {
                                editor.putString("pref_register_cat_id", regData.get("category_id").getAsString());
                            }
                        }

                        // Save user_id if provided
                        if (res.has("sales_channel")) {
                            JsonObject scData = res.get("sales_channel").getAsJsonObject();
                            if (scData.has("user_id")) {
                                editor.putInt("pref_user_id", scData.get("user_id").getAsInt());
                            }
                        }

                        // One apply after all the puts, then SyncActivity starts. The in-memory
                        // preferences already hold the new token when the next screen reads them.
                        editor.apply();

                        Intent intent = new Intent(LoginActivity.this, SyncActivity.class);
                        startActivity(intent);
                        // Finishing this activity keeps Back from returning to the login form
                        // after a successful login.
                        finish();
                    } else {
                        // Prefers the server's "msg" text and falls back to a fixed invalid-code
                        // message when the body is null or has no message.
                        String msg = (res != null && res.has("msg")) ? res.get("msg").getAsString() : "Neplatný kód";
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                    Toast.makeText(LoginActivity.this, "Chyba při přihlášení", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showProgress(false);
                Toast.makeText(LoginActivity.this, "Chyba připojení k serveru", Toast.LENGTH_LONG).show();
                Sentry.captureException(t);
            }
        });
    }
    /**
     * getResult throws ApiException when sign-in did not succeed, for example when the user
     * cancels the picker. That case shows a login-failed dialog and reports to Sentry. On success
     * the account email, id and ID token go to attemptGoogleLogin.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            attemptGoogleLogin(signInAccount.getEmail(),signInAccount.getId(), signInAccount.getIdToken());
        } catch (ApiException e) {
            new MaterialDialog.Builder(this)
                    .title(R.string.LoginFailed)
                    .positiveText(getResources().getString(R.string.Agree))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .content(R.string.signInResultCodeDefault)
                    .show();
            Sentry.captureException(e);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Decides which form the user sees next. err 0 leads to signUpUI, where the next submit logs
     * in; any other err leads to signInUI, where the next submit registers. A null body throws
     * NullPointerException on get, which is caught and reported as a server error.
     */
    private void checkEmailProcessWithRetrofit(JsonObject data) {
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        try {
            welrarioAPI.checkEmail(data).enqueue(new Callback<JsonObject>()
            {
                @Override
                public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                    JsonObject res = response.body();
                    try
                    {
                        showProgress(false);
                        if (res.get("err").getAsInt() == 0) {
                            signUpUI();
                        } else {
                            signInUI();
                        }
                    } catch (NullPointerException ex)
                    {
                        Sentry.captureException(ex);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }
                @Override
                public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                    Sentry.captureException(t);
                    showProgress(false);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }catch (IllegalArgumentException ex)
        {
            showProgress(false);
            Sentry.captureException(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the email field, which already holds a validated address: the forgot-password link only
     * appears after checkEmail has validated and stored the email.
     */
    private void sendForgetPassword() {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", email);
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        try {
            welrarioAPI.forgetPassword(data).enqueue(new Callback<JsonObject>()
            {
                @Override
                public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                    JsonObject res = response.body();
                    try
                    {
                        showProgress(false);
                        // err 0 shows a "password was sent" toast; any other value shows a toast
                        // telling the user to contact support.
                        if (res.get("err").getAsInt() == 0) {

                            Toast.makeText(LoginActivity.this, R.string.PasswordWasSentToEmail, Toast.LENGTH_LONG).show();

                        } else {

                            Toast.makeText(LoginActivity.this, R.string.ContactTechSupport, Toast.LENGTH_LONG).show();

                        }
                    } catch (NullPointerException ex)
                    {
                        Sentry.captureException(ex);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }
                @Override
                public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                    Sentry.captureException(t);
                    showProgress(false);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }catch (IllegalArgumentException ex)
        {
            showProgress(false);
            Sentry.captureException(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shared authenticate call used by password login, social logins, the registration fallback
     * and the channel-change relaunch from onCreate. err 0 stores the user id and shows the
     * sales-channel chooser, err 2 reports that the user is an employee, and any other value
     * reports wrong credentials.
     */
    private void loginProcessWithRetrofit(JsonObject data) {
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        try {
            welrarioAPI.authenticate(data).enqueue(new Callback<JsonObject>()
            {
                @Override
                public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                    JsonObject res = response.body();
                    try
                    {
                        if (res.get("err").getAsInt() == 0) {

                            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                            SharedPreferences.Editor Editor = mPreferences.edit();
                            // commit runs before the dialog opens. The same Editor is reused by
                            // the dialog's Logout button to clear the channel and token.
                            Editor.putInt("pref_user_id", res.get("id").getAsInt());
                            Editor.commit();

                            final JsonArray chanels = res.get("sales_channels").getAsJsonArray();
                            // Index 0 of the list is always the "new sales point" entry, so each
                            // channel sits one position higher than in the JSON array. For
                            // channels [A, B] the list is [new, A, B], and picking index 2 selects
                            // chanels.get(1), which is B.
                            List<String> list = new ArrayList<>();
                            list.add(getResources().getString(R.string.NewSalesPoint));
                            for (int i = 0; i < chanels.size(); i++) {
                                list.add(chanels.get(i).getAsJsonObject().get("name").getAsString());
                            }
                            // With no channels at all, the chooser is skipped and the user goes
                            // straight to Intro.
                            if(chanels.size() > 0)
                            {
                                showProgress(false);

                                // Because autoDismiss is off and the dialog cannot be cancelled,
                                // it stays open until a branch closes it. Logout clears the stored
                                // channel and token and dismisses it, leaving the user on the
                                // login form.
                                new MaterialDialog.Builder(LoginActivity.this)
                                        .title(R.string.SalesChanels)
                                        .items(list)
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .neutralText(R.string.Logout)
                                        .onNeutral(new MaterialDialog.SingleButtonCallback()
                                        {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                showProgress(false);
                                                Editor.putInt("pref_sales_channel", 0);
                                                Editor.putString("pref_auth_token", null);
                                                Editor.commit();
                                                dialog.dismiss();
                                            }
                                        })
                                        .canceledOnTouchOutside(false)
                                        .itemsCallback(new MaterialDialog.ListCallback()
                                        {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text)
                                            {
                                                // The "new sales point" entry opens Intro and
                                                // finishes this activity without storing a channel.
                                                if (index == 0) {
                                                    showProgress(false);
                                                    Intent intent = new Intent(LoginActivity.this, Intro.class);
                                                    startActivity(intent);
                                                    finish();
                                                }else{
                                                    dialog.dismiss();
                                                    showProgress(true);
                                                    JsonObject data = new JsonObject();
                                                    // Builds the device-registration payload for the
                                                    // chosen channel, adjusting the list index by one as
                                                    // described above.
                                                    data.addProperty("sales_channel_id", chanels.get(index -1).getAsJsonObject().get("id").getAsInt());
                                                    data.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                                    data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                                                    data.addProperty("model", android.os.Build.MODEL);
                                                    // The chosen channel's token must be in buffer_token
                                                    // before loadRegisterCategories runs. That method
                                                    // and getTokenProcessWithRetrofit both read it.
                                                    buffer_token = String.valueOf(chanels.get(index-1).getAsJsonObject().get("token").getAsString());

                                                    SharedPreferences _mPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                                    SharedPreferences.Editor _Editor = _mPreferences.edit();
                                                    int selectedSalesChannelId = chanels.get(index-1).getAsJsonObject().get("id").getAsInt();
                                                    // The chosen channel id is committed before the
                                                    // register lookup starts. That lookup may end in any
                                                    // of several branches, and all of them rely on this
                                                    // stored channel.
                                                    _Editor.putInt("pref_sales_channel", selectedSalesChannelId);
                                                    _Editor.commit();

                                                    // Check for multiple registers before device registration
                                                    loadRegisterCategories(selectedSalesChannelId, data);
                                                }
                                            }
                                        })
                                        .show();
                            }else
                            {
                                showProgress(false);
                                Intent intent = new Intent(LoginActivity.this, Intro.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        else if(res.get("err").getAsInt() == 2)
                        {
                            // err 2 keeps the user on the form with a toast saying the account is
                            // an employee account.
                            showProgress(false);
                            Toast.makeText(LoginActivity.this, R.string.UserIsEmployee, Toast.LENGTH_LONG).show();
                            mPasswordView.requestFocus();
                        } else {
                            showProgress(false);
                            Toast.makeText(LoginActivity.this, R.string.UsernameOrPasswordNotCorrect, Toast.LENGTH_LONG).show();
                            mPasswordView.requestFocus();
                        }
                    } catch (NullPointerException ex)
                    {
                        Sentry.captureException(ex);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }
                @Override
                public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                    Sentry.captureException(t);
                    showProgress(false);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }catch (IllegalArgumentException ex)
        {
            showProgress(false);
            Sentry.captureException(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * err 0 stores the new user id and opens Intro. Any other err resends the same email and
     * password through loginProcessWithRetrofit, so an address that already has an account ends up
     * logging in, and that call's callbacks handle the progress dialog and error toasts.
     */
    private void registrationProcessWithRetrofit(JsonObject data) {
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        welrarioAPI.registration(data).enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                JsonObject res = response.body();
                try
                {
                    if (res.get("err").getAsInt() == 0) {


                        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor Editor = mPreferences.edit();
                        Editor.putInt("pref_user_id", res.get("id").getAsInt());
                        Editor.commit();

                        showProgress(false);
                        Intent intent = new Intent(LoginActivity.this, Intro.class);
                        startActivity(intent);
                        finish();
                    } else {
                        loginProcessWithRetrofit(data);
                        mPasswordView.requestFocus();
                    }
                } catch (NullPointerException ex)
                {
                    Sentry.captureException(ex);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
            }
            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                Sentry.captureException(t);
                showProgress(false);
                call.cancel();
                Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Final device-registration step, reached from channel selection, the register-category
     * lookup, the QR code and the demo button. It sends buffer_token, this device's ANDROID_ID and
     * the payload. On success it saves the register ids, token and user id, then opens
     * SyncActivity.
     */
    private void getTokenProcessWithRetrofit(JsonObject data) {
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        welrarioAPI.getToken(buffer_token, Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID), data).enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                JsonObject res = response.body();
                try
                {
                    // The "data" object is read before err is checked. A response without it
                    // throws NullPointerException, which the catch below reports as a server
                    // error.
                    JsonObject DataObj = res.get("data").getAsJsonObject();

                    if(res.get("err").getAsInt() == 0)

                        {

                            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                            SharedPreferences.Editor Editor = mPreferences.edit();
                            // Reading a JSON null with getAsString throws
                            // UnsupportedOperationException, which is why that exception has its
                            // own catch below.
                            Editor.putString("pref_register_cloud_id", String.valueOf(DataObj.get("id").getAsString()));
                            Editor.putString("pref_register_cat_id", String.valueOf(DataObj.get("category_id").getAsString()));
                            // The channel token becomes the stored auth token only at this point,
                            // once device registration has succeeded.
                            Editor.putString("pref_auth_token",buffer_token );
                            JsonObject sales_channels = res.get("sales_channel").getAsJsonObject();
                            Editor.putInt("pref_user_id", sales_channels.get("user_id").getAsInt());
                            Editor.commit();
                            showProgress(false);
                            Intent intent = new Intent(LoginActivity.this, SyncActivity.class);
                            // The "sync" extra is true here, while quick login opens SyncActivity
                            // without it.
                            intent.putExtra("sync", true);
                            startActivity(intent);
                            finish();
                    }
                    // A positive err shows the whole response JSON as the toast text and returns
                    // focus to the password field.
                    if (res.get("err").getAsInt() > 0) {
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, res.toString(), Toast.LENGTH_LONG).show();
                        mPasswordView.requestFocus();
                    }

                } catch (NullPointerException ex)
                {
                    Sentry.captureException(ex);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                } catch(UnsupportedOperationException ex){
                    Sentry.captureException(ex);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
            }
            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                Sentry.captureException(t);
                showProgress(false);
                call.cancel();
                Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Load available registers for the selected sales channel.
     * If 0 or 1 registers found, skip dialog and proceed with device registration.
     * If 2+ registers found, show selection dialog.
     */
    private void loadRegisterCategories(final int salesChannelId, final JsonObject deviceData) {
        // Every failure path leads to registration without a category: a null body, a non-zero
        // err, an exception while parsing, or a network failure. The progress dialog from channel
        // selection stays up until getTokenProcessWithRetrofit or the category dialog takes over.
        WelrarioAPI welrarioAPI = base.getInterfaceService();
        welrarioAPI.getRegisterCategories(buffer_token, salesChannelId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                try {
                    JsonObject res = response.body();
                    if (res == null || res.get("err").getAsInt() != 0) {
                        // Error — proceed with normal registration
                        getTokenProcessWithRetrofit(deviceData);
                        return;
                    }

                    // Reads the "data" array of categories. Each element must have an "id", and
                    // for the dialog also a "name".
                    JsonArray categories = res.get("data").getAsJsonArray();

                    if (categories.size() == 0) {
                        // No categories — register without one
                        getTokenProcessWithRetrofit(deviceData);
                    } else if (categories.size() == 1) {
                        // Single category — auto-select
                        int catId = categories.get(0).getAsJsonObject().get("id").getAsInt();
                        // category_id is added to the same payload object that
                        // getTokenProcessWithRetrofit sends.
                        deviceData.addProperty("category_id", catId);
                        getTokenProcessWithRetrofit(deviceData);
                    } else {
                        // Multiple categories — show selection dialog
                        showRegisterCategoryDialog(categories, deviceData);
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                    // Fallback — proceed with normal registration
                    getTokenProcessWithRetrofit(deviceData);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                Sentry.captureException(t);
                // Fallback — proceed with normal registration
                getTokenProcessWithRetrofit(deviceData);
            }
        });
    }

    /**
     * Show MaterialDialog with list of available register categories.
     */
    private void showRegisterCategoryDialog(final JsonArray categories, final JsonObject deviceData) {
        // The names are listed in array order with no extra entry, so the dialog index maps
        // straight to categories.get(index), unlike the channel list with its offset of one.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            items.add(categories.get(i).getAsJsonObject().get("name").getAsString());
        }

        new MaterialDialog.Builder(LoginActivity.this)
                .title(R.string.SelectRegisterCategory)
                .items(items)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text) {
                        int catId = categories.get(index).getAsJsonObject().get("id").getAsInt();
                        deviceData.addProperty("category_id", catId);
                        dialog.dismiss();
                        getTokenProcessWithRetrofit(deviceData);
                    }
                })
                .show();
    }

    /**
     * true always creates a fresh indeterminate dialog that cannot be cancelled, after closing any
     * one already showing. false only dismisses the dialog if it is showing, so repeated calls
     * with false are harmless.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            progressBar = new MaterialDialog.Builder(LoginActivity.this)
                    .title(getResources().getString(R.string.PleaseWait))
                    .progress(true, 0)
                    .cancelable(false).canceledOnTouchOutside(false)
                    .show();
        } else {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
    }
    /**
     * The only check is that the text contains '@'. For example, "a@" passes and "name.example"
     * fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }
    /**
     * The password needs at least six characters: "12345" fails and "123456" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, before the activity is torn down.
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns true when there are errors, not when input is valid. Password checks run before
     * email checks, so if both fields fail, focusView ends on the email field. For example, an
     * empty email with password "abc" marks both fields and focuses the email field.
     */
    private boolean loginValidation() {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        email = mEmailView.getText().toString();
        password = mPasswordView.getText().toString();

        boolean cancel = false;

        // The length rule applies only to non-empty passwords. An empty one gets the "required"
        // error from the next check instead.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.PasswordMustHaveMin6Chars));
            focusView = mPasswordView;
            cancel = true;
        }
        if(TextUtils.isEmpty(password))
        {
            mPasswordView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.EnterTheCorrectEmail));
            focusView = mEmailView;
            cancel = true;
        }
        return cancel;
    }
    /**
     * Same convention as loginValidation: returns true when the email is missing or has no '@'. It
     * also stores the text into email for checkEmail to send.
     */
    private boolean emailValidation() {
        mEmailView.setError(null);
        email = mEmailView.getText().toString();

        boolean cancel = false;

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.EnterTheCorrectEmail));
            focusView = mEmailView;
            cancel = true;
        }
        return cancel;
    }

    /**
     * A failed validation focuses the field that has the error. Otherwise the progress dialog
     * appears and the address goes to the server, whose answer picks the form mode.
     */
    private void checkEmail()
    {
        if (emailValidation()) {
            focusView.requestFocus();
        } else
        {
            showProgress(true);
            JsonObject data = new JsonObject();
            data.addProperty("user_email", email);
            checkEmailProcessWithRetrofit(data);
        }
    }

    /**
     * Sends the email, facebook id and token to the same authenticate endpoint as password login,
     * so the channel chooser follows on success.
     */
    private void attemptFbLogin(String user_email, String facebook_id, String token) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", user_email);
        data.addProperty("facebook_id", facebook_id);
        data.addProperty("token", token);
        loginProcessWithRetrofit(data);
    }
    /**
     * Called from handleSignInResult with the Google account's email, id and ID token. The result
     * goes through the same authenticate flow and channel chooser as password login.
     */
    private void attemptGoogleLogin(String user_email, String google_id, String token) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", user_email);
        data.addProperty("google_id", google_id);
        data.addProperty("token", token);
        loginProcessWithRetrofit(data);
    }

    /**
     * Token of the selected channel, held between asynchronous steps. Channel selection, the QR
     * code or the demo button sets it; loadRegisterCategories and getTokenProcessWithRetrofit read
     * it; and it is saved as pref_auth_token only after registration succeeds.
     */
    private String buffer_token = null;

    /**
     * Receiver for the local "tokenReceiver" action; onCreate registers it and onDestroy
     * unregisters it.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
          String token = intent.getStringExtra("token");
        }
    };

    /**
     * Entry point for the login button and the keyboard action. If the password field is hidden,
     * only the email is checked. Otherwise both fields are validated and the credentials are sent.
     */
    private void attemptLogin() {
        if (mPasswordView.getVisibility() == View.GONE) {
            checkEmail();
        } else {
            if (loginValidation()) {
                focusView.requestFocus();
            } else {
                showProgress(true);
                JsonObject data = new JsonObject();
                data.addProperty("user_email", email);
                data.addProperty("user_pass", password);
                // The forgot-password link's visibility, set by signUpUI or signInUI after the
                // email check, decides between login and registration.
                if (mForgetPassword.getVisibility() == View.VISIBLE) {
                    loginProcessWithRetrofit(data);
                } else {
                    registrationProcessWithRetrofit(data);
                }
            }
        }
    }
}
