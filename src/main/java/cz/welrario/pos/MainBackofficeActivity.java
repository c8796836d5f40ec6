/*
 * Hosts the point-of-sale screens under a navigation drawer and routes drawer choices, back
 * presses and keyboard-scanner input to the fragment in frame_container. Closed orders move
 * through a pending set: closeTransaction admits each order once, Base is asked for an invoice
 * number or EET data when needed, and UpdateOrder then sends tickets, prints and uploads before
 * FinishTransaction unlocks, e-mails and cleans up. Push broadcasts become pulls, prints or syncs;
 * a sync waits in pref_need_sync while an order is open. Printer helpers are looked up on the
 * calling thread but connected and destroyed one after another on a single-thread executor.
 */
package cz.welrario.pos;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.checks.ChecksFragment;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.dialog.ChangelogDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.pushy.RegisterForPushNotificationsAsync;
import cz.welrario.pos.synchronize.SyncOptions;

import io.sentry.Sentry;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main screen: a navigation drawer over frame_container (and second_pane on tablets). It holds
 * the current order, shift and logged employee, the printers and the customer display, finishes
 * closed orders (invoice number, EET, tickets, receipt, e-mail, backoffice) and turns the in-app
 * push broadcasts into pulls, prints and syncs.
 */
public class MainBackofficeActivity extends AppCompatActivity implements Base.BaseInterface,
        CustomerDisplayBus.CustomerDisplayBusInterface, PermissionFragment.PermissionResultListener,
        RegisterForPushNotificationsAsync.RegisterForPushNotificationsAsyncInterface {

    // Drawer identifiers; displayView takes them.
    private static final int MENU_ITEM_CASHDESK = Constant.MENU_ITEM_CASHDESK;
    /**
     * Each id must differ from the others and from Constant.MENU_ITEM_CASHDESK, because
     * displayView switches on them as case labels and a clash would stop it compiling.
     */
    private static final int MENU_ITEM_ORDERS = 2;
    private static final int MENU_TRANSACTION = 3;
    private static final int MENU_REPORT = 4;
    private static final int MENU_SHIFTS = 5;
    private static final int MENU_PAYINPAYOUT = 6;
    private static final int MENU_ITEMS = 7;
    private static final int MENU_STOCK = 8;
    private static final int MENU_STOCKING = 9;
    private static final int MENU_INVENTORY = 10;
    private static final int MENU_DEPRECATION = 11;
    private static final int MENU_BACKOFFICE = 12;
    private static final int MENU_HARDWARE = 13;
    private static final int MENU_SYNC = 14;
    private static final int MENU_HELP = 15;
    private static final int MENU_BROWSER = 16;
    private static final int MENU_ITEM_LOGOUT_EMPLOYEE = 17;
    private static final int MENU_CHANGE_SALES_CHANNEL = 18;
    /**
     * Has no drawer entry of its own; displayView opens the cash desk for it and selects the cash
     * desk entry.
     */
    private static final int MENU_ITEM_CASHDESK_DETAIL = 19;
    private static final int MENU_ITEM_RESTART = 20;
    private static final int MENU_TURN_OFF = 21;

    /**
     * The drawer, built in onCreate; displayView moves its selection, onBackPressed closes it and
     * updateNotSendEET sets its badge.
     */
    private Drawer result;
    /**
     * Stays null when onCreate finishes early for a payment answer, and onDestroy uses that to
     * skip the teardown of things that were never set up.
     */
    private Base base;
    private SharedPreferences prefs;
    private CustomerDisplayBus customerDisplayBus;
    private ToneGenerator toneGenerator;
    /**
     * The order open on the cash desk; while it is non-null a pushed sync is only recorded in
     * pref_need_sync instead of leaving this screen.
     */
    private Orders order;
    /**
     * Cache of the employee whose id sits in system_logged_employee; filled lazily by
     * getLoggedEmployee and cleared when the PIN screen is shown.
     */
    private Employees loggedEmployee;
    /**
     * Screen that receives onActivityResult ahead of the main pane; showFragment clears it on
     * every screen change.
     */
    private Fragment activeFragment;
    /**
     * Each is null when no active Printers row exists for its role. They are volatile so that a
     * new value written by connect or disconnect is seen by any thread that reads it afterwards.
     */
    private volatile PrintersHelper printerForInvoice, printerForKitchen, printerForBar;
    // Connects and disconnects run one after another, so a reconnect never races a disconnect.
    private final ExecutorService printerExecutor = Executors.newSingleThreadExecutor();
    // Orders between closeTransaction and the end of their invoice-number / EET steps.
    private final Set<Long> pending = new HashSet<>();
    /**
     * Ids of orders whose EET step has been started; removed together with pending once
     * UpdateOrder gets past that step.
     */
    private final Set<Long> eetAsked = new HashSet<>();
    // Cloud ids of orders to print once a pull has stored them.
    private final Set<Long> printAfterPull = new HashSet<>();
    /**
     * Characters typed outside text fields, collected until Enter; showFragment empties it so half
     * a scan is not handed to the next screen.
     */
    private final StringBuilder scanBuffer = new StringBuilder();

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * runs while this activity is alive.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action matches no case and is dropped.
            if (action == null) return;
            switch (action) {
                case Constant.INTENT_FCM_ORDER:
                    // A missing extra reads as 0, and 0 is treated as no id, so nothing is pulled.
                    long orderId = intent.getLongExtra("order", 0);
                    if (orderId != 0) base.pullOrder(orderId);
                    break;
                case Constant.INTENT_FCM_ITEM:
                    long itemId = intent.getLongExtra("item", 0);
                    if (itemId != 0) base.pullItem(itemId);
                    break;
                case Constant.INTENT_FCM_ELEMENT:
                    // Element pushes carry their id under the same "item" extra as item pushes.
                    long elementId = intent.getLongExtra("item", 0);
                    if (elementId != 0) base.pullElement(elementId);
                    break;
                case Constant.INTENT_FCM_CUSTOMER:
                    long customerId = intent.getLongExtra("customer", 0);
                    if (customerId != 0) base.pullCustomer(customerId);
                    break;
                case Constant.INTENT_FCM_ORDER_RECEIPT:
                    // printReceipt itself ignores a missing id (0).
                    printReceipt(intent.getLongExtra("order", 0));
                    break;
                case Constant.INTENT_FCM_SYNC:
                    syncWhenFree(false);
                    break;
                case Constant.INTENT_FCM_PARTIAL_UPDATE:
                    // When automatic partial syncs are off, the request is only recorded and runs
                    // from the Restart entry.
                    if (base.isAllowAutoPartialSync()) {
                        syncWhenFree(true);
                    } else {
                        // Math.max keeps a stronger request: if 2 (full sync) is already stored,
                        // max(2, 1) = 2 stays, so a partial push never downgrades a pending full
                        // sync.
                        prefs.edit().putInt("pref_need_sync", Math.max(prefs.getInt("pref_need_sync", 0), 1)).apply();
                    }
                    break;
                case Constant.INTENT_FCM_PARTIAL_FORCE_UPDATE:
                    syncWhenFree(true);
                    break;
                case Constant.INTENT_RDM_COMMAND:
                    // RDMCommandHandler runs the command itself; a sync needs this screen to hand
                    // over to SyncActivity, which acknowledges it.
                    if ("sync".equals(intent.getStringExtra("command_type"))) {
                        syncWhenFree(false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be loaded first, because storePaymentResponse writes through it before anything
        // else is set up.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The mPOS payment app returns here (cz.welrario.pos://response); the payment screen below
        // reads the stored answer when it resumes.
        if (storePaymentResponse(getIntent())) {
            // Leaves before the layout, Base and receivers exist; base stays null, which onDestroy
            // relies on.
            finish();
            return;
        }
        setContentView(R.layout.activity_main_backoffice);
        // Phones are held in portrait and other devices in landscape, decided by the is_phone
        // resource.
        setRequestedOrientation(getResources().getBoolean(R.bool.is_phone)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Registered before Base is built; onDestroy unregisters it only if no newer instance has
        // taken its place.
        MyApplication.setMainActivity(this);

        base = new Base(this, "MainBackofficeActivity");
        base.setOnExecuteListner(this);
        if (base.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (base.isActiveShiftModule() && MyApplication.getCurrentShift() == null) {
            // Restores the open shift after a restart: the local shift row whose endTime is still
            // 0, or null when there is none.
            MyApplication.setCurrentShift(new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Built after Base because drawerItems reads Base's module switches to decide which
        // entries exist.
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withDrawerItems(drawerItems())
                .withOnDrawerItemClickListener((view, position, item) -> {
                    // Returning false leaves the click to the drawer's own default handling.
                    displayView((int) item.getIdentifier(), true);
                    return false;
                })
                // With the drawer indicator turned off (detail screens on phones) the arrow goes back.
                .withOnDrawerNavigationListener(view -> {
                    onBackPressed();
                    return true;
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // Uses the first stored CustomerDisplay row as its configuration, which is null when none
        // is stored.
        customerDisplayBus = new CustomerDisplayBus(this, base, new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.findAndConnect();
        // The welcome text is sent only if findAndConnect has already connected.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.welcome();
        }
        // Looks up the printers now and connects them in the background; no callback is needed at
        // start.
        connectPrintersAsync(null);

        IntentFilter filter = new IntentFilter();
        // These nine actions must match the cases in pushReceiver; an action handled there but
        // missing here never arrives.
        for (String action : new String[]{Constant.INTENT_FCM_ORDER, Constant.INTENT_FCM_ITEM, Constant.INTENT_FCM_ELEMENT,
                Constant.INTENT_FCM_CUSTOMER, Constant.INTENT_FCM_ORDER_RECEIPT, Constant.INTENT_FCM_SYNC,
                Constant.INTENT_FCM_PARTIAL_UPDATE, Constant.INTENT_FCM_PARTIAL_FORCE_UPDATE, Constant.INTENT_RDM_COMMAND}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);

        // Shows the EET badge right away instead of waiting for the first order to finish.
        updateNotSendEET();
        // On recreation the fragment manager restores the shown screen, so the first screen,
        // changelog and push registration are set up only on a fresh start.
        if (savedInstanceState == null) {
            // Open orders list of another host hands its order over through this static field.
            if (ChecksFragment.pendingOrderIdForCashdesk != null) {
                // The static field is cleared right after reading, so the handed-over order is
                // taken only once.
                order = new Select().from(Orders.class).where("id=?", ChecksFragment.pendingOrderIdForCashdesk).executeSingle();
                ChecksFragment.pendingOrderIdForCashdesk = null;
            }
            // With the employee module on, the PIN screen comes first.
            displayView(Base.cPref_use_employees && getLoggedEmployee() == null ? MENU_ITEM_LOGOUT_EMPLOYEE : MENU_ITEM_CASHDESK, false);
            if (base.isAllowShowChangeLog() && prefs.getBoolean("is_new_version", false)) {
                new ChangelogDialog(this, null, true).show();
            }
            // Signed in and synced: the backoffice learns this device's Pushy token (or that Pushy is off).
            RegisterForPushNotificationsAsync pushy = new RegisterForPushNotificationsAsync(this, base);
            pushy.setOnEventListner(this);
            pushy.execute();
        }
    }

    @Override
    public void pushyRegister() {
        // The backoffice holds the token; nothing here waits for it.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        storePaymentResponse(intent);
    }

    /**
     * Returns true only for an intent whose data URI has scheme cz.welrario.pos and host response;
     * a null intent or data gives false. The whole URI string is stored under responseWN.
     */
    private boolean storePaymentResponse(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"cz.welrario.pos".equals(data.getScheme()) || !"response".equals(data.getHost())) {
            return false;
        }
        // commit writes synchronously, so the stored answer is on disk before the activity
        // finishes and the payment screen resumes.
        prefs.edit().putString("responseWN", data.toString()).commit();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Without base, onCreate stopped at the payment answer and registered nothing, so nothing
        // is released.
        if (base != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            if (customerDisplayBus.isConnected()) {
                customerDisplayBus.disconnect();
            }
            // Queued before shutdown: shutdown still runs tasks already on the executor, so the
            // printers are destroyed, but later disconnectPrinters calls only clear the fields.
            disconnectPrinters(null);
            printerExecutor.shutdown();
            if (toneGenerator != null) {
                toneGenerator.release();
            }
            // A newer instance may already be registered before this one's onDestroy runs; only
            // this instance's own registration is cleared.
            if (MyApplication.mainActivity == this) {
                MyApplication.setMainActivity(null);
            }
        }
        super.onDestroy();
    }

    /**
     * The list order is the drawer order. Entries of switched-off modules are left out, so with
     * the warehouse module off the four stock entries are missing, though displayView still
     * accepts their ids.
     */
    private List<IDrawerItem> drawerItems() {
        List<IDrawerItem> items = new ArrayList<>();
        items.add(item(MENU_ITEM_CASHDESK, R.string.drawer_cashdesk));
        if (base.isPref_use_checks()) items.add(item(MENU_ITEM_ORDERS, R.string.OpenBills));
        items.add(item(MENU_TRANSACTION, R.string.drawer_transactions));
        items.add(item(MENU_REPORT, R.string.Report));
        if (base.isActiveShiftModule()) items.add(item(MENU_SHIFTS, R.string.Shifts));
        if (base.isActivePayinsPayoutModule()) items.add(item(MENU_PAYINPAYOUT, R.string.drawer_payinpayout));
        items.add(item(MENU_ITEMS, R.string.drawer_items));
        if (base.isAllowModulWarehouse()) {
            items.add(item(MENU_STOCK, R.string.SkladoveZasoby));
            items.add(item(MENU_STOCKING, R.string.Naskladneni));
            items.add(item(MENU_INVENTORY, R.string.Inventura));
            items.add(item(MENU_DEPRECATION, R.string.Odpis));
        }
        items.add(item(MENU_BACKOFFICE, R.string.drawer_backoffice));
        items.add(item(MENU_HARDWARE, R.string.drawer_hardware));
        items.add(item(MENU_SYNC, R.string.drawer_sync));
        items.add(item(MENU_HELP, R.string.drawer_help));
        items.add(item(MENU_BROWSER, R.string.drawer_browser));
        if (Base.cPref_use_employees) items.add(item(MENU_ITEM_LOGOUT_EMPLOYEE, R.string.drawer_change_employee));
        if (base.isAllowChangeSalesChannel()) items.add(item(MENU_CHANGE_SALES_CHANNEL, R.string.SalesChanels));
        items.add(item(MENU_ITEM_RESTART, R.string.Restart));
        items.add(item(MENU_TURN_OFF, R.string.drawer_turn_off));
        return items;
    }

    /**
     * The drawer identifier is the MENU_ constant, which is what the click listener hands to
     * displayView.
     */
    private PrimaryDrawerItem item(int id, int name) {
        return new PrimaryDrawerItem().withIdentifier(id).withName(name);
    }

    /**
     * Shows the screen of a drawer entry. fromDrawer false also moves the drawer selection.
     */
    public void displayView(int menuItem, boolean fromDrawer) {
        // Entries that leave this screen (sync, sales channel, restart, turn off) or are unknown
        // return before showFragment; the rest show a new fragment, then fix the drawer selection
        // and title.
        Fragment fragment = null;
        String tag = null;
        Bundle args = new Bundle();
        switch (menuItem) {
            case MENU_ITEM_CASHDESK:
            case MENU_ITEM_CASHDESK_DETAIL:
                fragment = new CashdeskFragment();
                tag = Constant.FRAGMENT_CASHDESK;
                break;
            case MENU_ITEM_ORDERS:
                // Open orders show as a table map when tables are used and table map mode is on,
                // else as the list of open checks.
                fragment = base.isPref_use_tables() && SyncOptions.isTableMapModeEnabled(this)
                        ? new TableMapFragment() : ChecksFragment.newInstance(false);
                tag = Constant.FRAGMENT_ORDERS;
                break;
            case MENU_TRANSACTION:
                fragment = new TransactionFragment();
                tag = Constant.FRAGMENT_TRANSACTIONS;
                break;
            case MENU_REPORT:
                // With the shift module on the report needs a shift id; 0 means the latest shift.
                args.putLong("shift_id", getCurrentShift() == null ? 0 : getCurrentShift().getCloudId());
                fragment = new salesFragment();
                fragment.setArguments(args);
                tag = Constant.FRAGMENT_REPORT;
                break;
            case MENU_SHIFTS:
                fragment = new ShiftsFragment();
                tag = Constant.FRAGMENT_SHIFTS;
                break;
            case MENU_PAYINPAYOUT:
                fragment = new PayinPayoutFragment();
                // This screen gets no tag, so it cannot be found later by tag.
                break;
            case MENU_ITEMS:
                fragment = new ItemsFragment();
                tag = Constant.FRAGMENT_ITEMS;
                break;
            case MENU_STOCK:
            case MENU_STOCKING:
            case MENU_INVENTORY:
                // One overview screen serves three drawer entries, told apart only by the type
                // argument.
                args.putInt("type", menuItem == MENU_STOCK ? 30 : menuItem == MENU_STOCKING ? 13 : 14);
                fragment = new WarehouseOverviewFragment();
                fragment.setArguments(args);
                tag = Constant.FRAGMENT_WAREHOUSE_OVERVIEW;
                break;
            case MENU_DEPRECATION:
                args.putInt("type", 15);
                fragment = new WarehouseFragment();
                fragment.setArguments(args);
                tag = Constant.FRAGMENT_WAREHOUSE;
                break;
            case MENU_BACKOFFICE:
                fragment = new SalesRevenuesFragment();
                tag = Constant.FRAGMENT_BACKOFFICE;
                break;
            case MENU_HARDWARE:
                fragment = new HardwareFragment();
                tag = Constant.FRAGMENT_HARDWARE;
                break;
            case MENU_HELP:
                fragment = new HelpFragment();
                tag = Constant.FRAGMENT_HELP;
                break;
            case MENU_BROWSER:
                fragment = new WebBrowser();
                tag = Constant.FRAGMENT_BROWSER;
                break;
            case MENU_ITEM_LOGOUT_EMPLOYEE:
                // Cleared both in memory and in preferences; getLoggedEmployee reads the stored 0
                // as nobody logged in.
                loggedEmployee = null;
                prefs.edit().putLong("system_logged_employee", 0).apply();
                fragment = new LoginEmployeeFragment();
                tag = Constant.FRAGMENT_LOGINEMP;
                break;
            case MENU_SYNC:
                // The drawer entry runs a full sync (partial false) and leaves this activity.
                synchronizeApp(false);
                return;
            case MENU_CHANGE_SALES_CHANNEL:
                Intent login = new Intent(this, LoginActivity.class);
                login.putExtra("changeSalesChannel", "1");
                // Clearing the task finishes this screen and everything under it, so the login
                // screen starts alone.
                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);
                finish();
                return;
            case MENU_ITEM_RESTART:
                // A sync announced by a push while an order was open runs now; otherwise the app
                // starts again from the launcher screen.
                int needSync = prefs.getInt("pref_need_sync", 0);
                if (needSync > 0) {
                    // Stored 1 runs a partial sync and 2 a full one; for example a partial push
                    // followed by a full push leaves 2, so Restart calls synchronizeApp(false).
                    synchronizeApp(needSync == 1);
                } else {
                    Intent restart = new Intent(this, MainActivity.class);
                    restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restart);
                    finish();
                }
                return;
            case MENU_TURN_OFF:
                // Closes every activity of this task, which ends the app from the user's side.
                finishAffinity();
                return;
            default:
                return;
        }
        showFragment(fragment, tag);
        if (!fromDrawer) {
            // Passing false moves the highlight without firing the click listener again, which
            // would otherwise call displayView a second time.
            result.setSelection(menuItem == MENU_ITEM_CASHDESK_DETAIL ? MENU_ITEM_CASHDESK : menuItem, false);
        }
        // getDrawerItem has nothing for ids without an entry, such as the cash desk detail;
        // instanceof is then false and the title stays as it was.
        IDrawerItem drawerItem = result.getDrawerItem(menuItem);
        if (drawerItem instanceof PrimaryDrawerItem && ((PrimaryDrawerItem) drawerItem).getName() != null) {
            setActionBarTitle(((PrimaryDrawerItem) drawerItem).getName().getText(this));
        }
    }

    /**
     * Every screen change starts from a clean state: back stack emptied, detail target and scan
     * buffer cleared, pane widths reset, action bar shown and the second pane emptied.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no screen from before the
        // change remains on the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activeFragment = null;
        scanBuffer.setLength(0);
        // Lists that split the screen set their own weights; every screen starts full width.
        ((FrameLayout) findViewById(R.id.frame_container)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        ((FrameLayout) findViewById(R.id.second_pane)).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
        // A previous screen may have hidden the action bar; each new screen starts with it
        // visible.
        getSupportActionBar().show();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment second = fm.findFragmentById(R.id.second_pane);
        if (second != null) ft.remove(second);
        // Allowed after onSaveInstanceState, so it can run from late callbacks without throwing,
        // at the cost that this change may not be saved with the state.
        ft.replace(R.id.frame_container, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Let fragments ask for a drawer id to pass back to displayView without the constants being
     * public.
     */
    public int getMENU_ITEM_CASHDESK() { return MENU_ITEM_CASHDESK; }
    public int getMENU_ITEM_CASHDESK_DETAIL() { return MENU_ITEM_CASHDESK_DETAIL; }
    public int getMENU_ITEM_ORDERS() { return MENU_ITEM_ORDERS; }
    public int getMENU_TRANSACTION() { return MENU_TRANSACTION; }
    public int getMENU_REPORT() { return MENU_REPORT; }
    public int getMENU_PAYINPAYOUT() { return MENU_PAYINPAYOUT; }
    public int getMENU_ITEM_LOGOUT_EMPLOYEE() { return MENU_ITEM_LOGOUT_EMPLOYEE; }
    public int getMENU_CHANGE_SALES_CHANNEL() { return MENU_CHANGE_SALES_CHANNEL; }
    public int getMENU_ITEM_RESTART() { return MENU_ITEM_RESTART; }
    public int getMENU_TURN_OFF() { return MENU_TURN_OFF; }

    public Drawer getResult() {
        return result;
    }

    public Base getBase() {
        return base;
    }

    public CustomerDisplayBus getCustomerDisplayBus() {
        return customerDisplayBus;
    }

    public Orders getOrder() {
        return order;
    }

    public void setOrder(Orders order) {
        this.order = order;
    }

    /**
     * The shift lives in MyApplication, not in this activity, so it outlives a restart of this
     * screen and LogoutActivity can clear it.
     */
    public Shifts getCurrentShift() {
        return MyApplication.getCurrentShift();
    }

    public void setCurrentShift(Shifts shift) {
        MyApplication.setCurrentShift(shift);
    }

    /**
     * Also asked by Base's constructor while this activity is being created.
     */
    public Employees getLoggedEmployee() {
        // A stored id of 0 or a row that no longer exists leaves the cache null, so each later
        // call queries again.
        if (loggedEmployee == null) {
            long id = PreferenceManager.getDefaultSharedPreferences(this).getLong("system_logged_employee", 0);
            if (id > 0) {
                loggedEmployee = new Select().from(Employees.class).where("id=?", id).executeSingle();
            }
        }
        return loggedEmployee;
    }

    /**
     * Logs the employee in. From the PIN screen it goes on to the cash desk; elsewhere (a scanned
     * employee card) the screen stays.
     */
    public void updateEmployee(Employees employee) {
        // employee must be non-null; its id is stored at once so that a restarted screen finds the
        // same employee.
        loggedEmployee = employee;
        prefs.edit().putLong("system_logged_employee", employee.getId()).apply();
        if (base.isAllowShowChangeLog() && employee.isNeedChangelog()) {
            new ChangelogDialog(this, employee, true).show();
        }
        // Only the PIN screen moves on; a card scanned on any other screen keeps that screen.
        if (getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof LoginEmployeeFragment) {
            displayView(MENU_ITEM_CASHDESK, false);
        }
    }

    public String getTitleCashdesk() {
        Employees employee = getLoggedEmployee();
        // For example channel "Bar" with employee "Jan Novák" gives "Bar - Jan Novák"; without a
        // logged employee only "Bar".
        return base.getSalesChannelName() + (employee != null ? " - " + employee.getFullname() : "");
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showSnackBar(String message) {
        // Posted to the UI thread, so background callbacks can call it.
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.frame_container), message, Snackbar.LENGTH_LONG).show());
    }

    public void beep() {
        if (!base.isBeepAllow()) return;
        if (toneGenerator == null) {
            // Created on first use at volume 80 of 100 on the notification stream, and released in
            // onDestroy.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        }
        // The second argument is the tone length in milliseconds.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
    }

    /**
     * Asks for storage on a screen of its own; the cash desk comes back once it is granted.
     */
    public void requestStoragePermission() {
        // The permission screen has no tag; onAllPermissionsGranted returns to the cash desk.
        showFragment(PermissionFragment.newInstance(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), null);
    }

    @Override
    public void onAllPermissionsGranted() {
        displayView(MENU_ITEM_CASHDESK, false);
    }

    /**
     * Leaves for SyncActivity; the customer display is released so that the sync screen can use it.
     */
    public void synchronizeApp(boolean partial) {
        // Finishing this activity also runs onDestroy, which disconnects the printers.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.disconnect();
        }
        Intent intent = new Intent(this, SyncActivity.class);
        intent.putExtra("partial", partial);
        startActivity(intent);
        finish();
    }

    /**
     * A sync runs at once only with no open order. For example, with 1 stored a full push stores
     * max(1, 2) = 2, while a partial push over a stored 2 keeps 2.
     */
    private void syncWhenFree(boolean partial) {
        if (order == null) {
            synchronizeApp(partial);
        } else {
            // The cash desk asks for a restart once the open order is closed.
            prefs.edit().putInt("pref_need_sync", Math.max(prefs.getInt("pref_need_sync", 0), partial ? 1 : 2)).apply();
        }
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Apps started on behalf of a detail screen (payment terminal refunds) or of the shown screen (a camera scan) answer here.
        Fragment target = activeFragment != null ? activeFragment : getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // A fragment that is no longer added is not given the result.
        if (target != null && target.isAdded()) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press.
        if (result.isDrawerOpen()) {
            result.closeDrawer();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // A root screen other than the cash desk or the PIN screen goes back to the cash desk
        // instead of closing the app; the cash desk and PIN screen fall through to the default
        // back handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && current != null
                && !(current instanceof CashdeskFragment) && !(current instanceof LoginEmployeeFragment)) {
            displayView(MENU_ITEM_CASHDESK, false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * A keyboard-wedge scanner types its code and Enter; outside text fields the code goes to the
     * screen shown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The shown item screen gets the key first. Only key-down events are buffered, so each
        // scanned character is taken once; a scanner typing 8590 then Enter delivers "8590" to the
        // cash desk's getProductByScanner.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (current instanceof BaseItemFragment && ((BaseItemFragment) current).dispatchKeyEvent(event)) {
            return true;
        }
        if (!(getCurrentFocus() instanceof EditText) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter with an empty buffer is not a scan and goes on to the normal handling. On a
            // screen none of the four branches matches, the code is dropped but Enter is still
            // consumed.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && scanBuffer.length() > 0) {
                String code = scanBuffer.toString();
                scanBuffer.setLength(0);
                if (current instanceof CashdeskFragment) {
                    ((CashdeskFragment) current).getProductByScanner(code);
                } else if (current instanceof LoginEmployeeFragment) {
                    ((LoginEmployeeFragment) current).getEmployeeByScanner(code);
                } else if (current instanceof WarehouseFragment) {
                    ((WarehouseFragment) current).barcodeCheck(code);
                } else if (current instanceof WarehouseOverviewFragment) {
                    ((WarehouseOverviewFragment) current).barcodeCheck(code);
                }
                return true;
            }
            int c = event.getUnicodeChar();
            // Only printable characters above space are kept; keys without a character give 0 and
            // also fall through.
            if (c > ' ') {
                scanBuffer.append((char) c);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Printers: one helper per role (clip_to 1 receipt, 2 kitchen, 3 bar, 4 label) from the active Printers rows.

    public PrintersHelper getPrinterForInvoice() {
        return printerForInvoice;
    }

    public PrintersHelper getPrinterForKitchen() {
        return printerForKitchen;
    }

    public PrintersHelper getPrinterForBar() {
        return printerForBar;
    }

    /**
     * Helpers are looked up and published on the calling thread, so getters see the new objects at
     * once, while connecting runs on the executor. Cloud printers and the label printer are not
     * connected here; a failure is reported to Sentry and the remaining printers still connect.
     */
    public void connectPrintersAsync(final Runnable onConnected) {
        printerForInvoice = helperFor(Constant.PRINTER_RECEIPT);
        printerForKitchen = helperFor(Constant.PRINTER_KITCHEN);
        printerForBar = helperFor(Constant.PRINTER_BAR);
        MyApplication.setInvoicePrinter(printerForInvoice);
        MyApplication.setLabelPrinter(helperFor(Constant.PRINTER_LABEL));
        // A snapshot, so the loop connects these helpers even if the fields change before the task
        // runs.
        final PrintersHelper[] helpers = {printerForInvoice, printerForKitchen, printerForBar};
        printerExecutor.execute(() -> {
            for (PrintersHelper helper : helpers) {
                if (helper != null && !helper.isCloud()) {
                    try {
                        helper.connectSafe();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
            // The callback runs on the UI thread after every helper has been tried, whether or not
            // each connected.
            if (onConnected != null) runOnUiThread(onConnected);
        });
    }

    /**
     * Takes a single active row for that role, or null when there is none.
     */
    private PrintersHelper helperFor(int clipTo) {
        Printers printer = new Select().from(Printers.class).where("active AND clip_to=?", clipTo).executeSingle();
        return printer == null ? null : new PrintersHelper(printer, this);
    }

    public void disconnectPrinters(final Runnable onDisconnected) {
        // The label printer is taken from MyApplication because this activity keeps no field for
        // it.
        final PrintersHelper[] helpers = {printerForInvoice, printerForKitchen, printerForBar, MyApplication.getPrinterForLabel()};
        // Cleared before the background destroy, so callers see no printer while the old helpers
        // are being shut down.
        printerForInvoice = printerForKitchen = printerForBar = null;
        MyApplication.setInvoicePrinter(null);
        MyApplication.setLabelPrinter(null);
        // After shutdown the old helpers are not destroyed here and onDisconnected is not called.
        if (printerExecutor.isShutdown()) return;
        printerExecutor.execute(() -> {
            for (PrintersHelper helper : helpers) {
                if (helper != null) {
                    try {
                        helper.destroy();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
            if (onDisconnected != null) runOnUiThread(onDisconnected);
        });
    }

    // Scale: the USB scale that MyApplication's WeightService serves.

    public Double getDataFromWeightViaFTDI() {
        // Reads 0.0 when no weight service exists.
        WeightService service = MyApplication.getWeightService();
        return service == null ? 0.0 : service.getAmount();
    }

    public boolean isWeighOpen() {
        WeightService service = MyApplication.getWeightService();
        return service != null && service.isConnected();
    }

    /**
     * Orders still to be sent to the backoffice.
     */
    public int getOrdersWithWait() {
        // Counts rows with need_send_to_bo set and a status other than 0.
        return new Select().from(Orders.class).where("(need_send_to_bo) AND status !=0").count();
    }

    /**
     * Shows the number of paid orders still without EET confirmation on the transactions entry.
     */
    public void updateNotSendEET() {
        // A count of 0 passes a null text, which leaves the badge empty; for example 3 pending
        // orders show "3".
        int count = new Select().from(Orders.class).where("need_send_to_eet AND fik='' AND (status=1 OR status=3)").count();
        result.updateBadge(MENU_TRANSACTION, new StringHolder(count > 0 ? String.valueOf(count) : null));
    }

    /**
     * Finishes a closed, fired or cancelled order: invoice number and EET for paid ones (both
     * answer through UpdateOrder), then kitchen/bar tickets, the receipt and the backoffice upload.
     */
    public void closeTransaction(Orders order) {
        // pending.add returns false for an order already in progress, so a second call for the
        // same order is ignored; an unsaved order without an id is ignored too.
        if (order == null || order.getId() == null || !pending.add(order.getId())) {
            return;
        }
        // Paths that pay without the payment screen leave the paid time to this step.
        if (isPaid(order) && order.getDate_of_paid() == 0) {
            order.setDate_of_paid(System.currentTimeMillis());
            order.save();
        }
        // A paid order without an invoice number waits for Base to obtain one; any other order,
        // such as a return that already has its number, goes straight on.
        if (isPaid(order) && TextUtils.isEmpty(order.getInvoiceId())) {
            base.obtainInvoiceId(order);
        } else {
            UpdateOrder(order);
        }
    }

    private static boolean isPaid(Orders order) {
        // Returns count as paid, so they get invoice numbers, EET, tickets and receipts the same
        // way.
        return order.getStatus() == Constant.STATUS_PAID || order.getStatus() == Constant.STATUS_RETURN;
    }

    @Override
    public void UpdateOrder(Orders order) {
        if (order == null) return;
        // Orders not started by closeTransaction are printed only if printReceipt asked for them;
        // remove makes that a single print.
        if (!pending.contains(order.getId())) {
            // An order stored by a pull.
            if (printAfterPull.remove(order.getCloudId())) base.PrintInvoice(order, true);
            return;
        }
        // eetAsked makes this a single attempt: offline, prepareEETData answers at once.
        if (isPaid(order) && order.getNeed_send_to_eet() && base.isEETReady() && eetAsked.add(order.getId())) {
            try {
                base.prepareEETData(order);
                return;
            } catch (JSONException e) {
                // A JSON failure is reported and the order continues without EET rather than
                // staying in pending.
                Sentry.captureException(e);
            }
        }
        // Clearing both ids lets a later closeTransaction of the same order run the whole path
        // again.
        pending.remove(order.getId());
        eetAsked.remove(order.getId());

        int status = order.getStatus();
        // Tickets go out for paid orders and for STATUS_ORDER; hasItemsToSend checks printer 1 for
        // the kitchen and 2 for the bar.
        if (isPaid(order) || status == Constant.STATUS_ORDER) {
            if (hasItemsToSend(order, 1)) order.sendBonyToKitchen(base);
            if (hasItemsToSend(order, 2)) order.sendBonyToBar(base);
        }
        // A cloud printer prints orders the backoffice knows, so it waits for FinishTransaction.
        if (isPaid(order) && order.isNeed_print() && (printerForInvoice == null || !printerForInvoice.isCloud())) {
            base.PrintInvoice(order, true);
        }
        // An upload error is only reported to Sentry; the order stays marked for sending.
        if (order.getNeed_send_to_bo()) {
            try {
                order.syncWithBackoffice(getApplication(), base, false);
            } catch (OrderException | BackofficeException e) {
                Sentry.captureException(e);
            }
        }
        updateNotSendEET();
    }

    /**
     * True when the order has an item assigned to that printer whose shippingToPrinter is not 0.
     */
    private boolean hasItemsToSend(Orders order, int printer) {
        return new Select().from(ItemsInOrder.class).where("orders=?", order.getId())
                .where("printer=?", printer).where("shippingToPrinter != 0").count() > 0;
    }

    /**
     * A local copy is printed at once; otherwise the cloud id is remembered and the order pulled,
     * and UpdateOrder prints it once the pull stores it.
     */
    private void printReceipt(long cloudId) {
        if (cloudId == 0) return;
        Orders found = new Select().from(Orders.class).where("cloudId=?", cloudId).executeSingle();
        if (found != null) {
            base.PrintInvoice(found, true);
        } else {
            printAfterPull.add(cloudId);
            base.pullOrder(cloudId);
        }
    }

    @Override
    public void FinishTransaction(Object data) {
        // Data other than an order only refreshes the badge.
        if (data instanceof Orders) {
            Orders order = (Orders) data;
            ((MyApplication) getApplication()).cancelStatus(order.getId().intValue());
            // The send locked it; as the other screens do, it is unlocked once the send is done.
            order.setLocked(false);
            order.save();
            // Both need the backoffice id.
            if (isPaid(order) && order.getCloudId() != 0) {
                // A typed address, else the attached customer's (the payment screen sets only the flag for a customer).
                String email = !TextUtils.isEmpty(order.getEmail()) || order.getCustomer() == null ? order.getEmail() : order.getCustomer().getEmail();
                // For example an order with no typed address and an attached customer whose
                // address is filled is e-mailed to that customer, provided the e-mail flag is set.
                if (order.isNeed_send_email() && !TextUtils.isEmpty(email)) {
                    order.emailReceipt(base, email);
                }
                if (order.isNeed_print() && printerForInvoice != null && printerForInvoice.isCloud()) {
                    base.PrintInvoice(order, true);
                }
            }
            // Removed orders are deleted locally only after the backoffice has the change.
            if (order.getStatus() == Constant.STATUS_REMOVE) {
                order.delete();
            }
        }
        updateNotSendEET();
    }

    @Override
    public void FinishOrder(Object data) {
        // A null result finishes nothing.
        if (data != null) FinishTransaction(data);
    }

    @Override
    public void TransactionNotSend(Object data, String message) {
        showSnackBar(message);
    }

    @Override
    public void SendMessage(String message) {
        // Empty messages show no snackbar.
        if (!TextUtils.isEmpty(message)) showSnackBar(message);
    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {
        // Warns only when the printer for that ticket is not set; any other status shows nothing.
        if (status == 2 && printerForKitchen == null) {
            showSnackBar(getString(R.string.PrinterInKitchenNotSet));
        } else if (status == 6 && printerForBar == null) {
            showSnackBar(getString(R.string.PrinterInBarNotSet));
        }
    }

    // Callbacks this screen has no use for.
    @Override
    public void UpdateCustomer(Customers data) {}
    @Override
    public void ReorderItem() {}
    @Override
    public void FinishEET(Orders data) {}
    @Override
    public void CancalInvoice(boolean future) {}
    @Override
    public void customerDisplayRequest() {}
    @Override
    public void customerDisplayMessage(String message) {}
}
