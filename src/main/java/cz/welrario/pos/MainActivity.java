/*
 * Startup screen that decides, on each launch, whether the local database must be rebuilt before
 * the app moves on. onCreate handles a one-shot reset flag and then calls initializeApplication.
 * That method requires an auth token, unlocks shifts and orders, and compares the manifest
 * database version with the stored Version row. On a mismatch, a missing row or a forced update,
 * it records the ids of pending items and orders and starts updateTimerThread on the main handler.
 * Each tick pushes that data through Base until endUpdate runs the restartDb task, which recreates
 * the tables and opens SyncActivity; otherwise it goes straight to SyncActivity or
 * MainBackofficeActivity. Base reports back through FinishTransaction and UpdateOrder, which
 * shrink the pending-order lists the timer waits on.
 */
package cz.welrario.pos;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.ReflectionUtils;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.JsonObject;

import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.BackofficeException;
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
import cz.welrario.pos.models.OrderException;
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
import cz.welrario.pos.models.Version;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity  implements CustomerDisplayBus.CustomerDisplayBusInterface, Base.BaseInterface {
    TextView textview;
    Base base;
    JSONParser jParser = new JSONParser();
    protected CustomerDisplayBus customerDisplayBus;
    PackageInfo pInfo = null;
    private static final String TAG = "MainActivityTAG";
    /**
     * Counts timer ticks; the offline message is only shown from the sixth tick on, i.e. about 50
     * seconds after the first tick, which runs with no delay.
     */
    int runnable = 0;
    /**
     * Manifest meta-data key holding the database schema version, read through
     * ReflectionUtils.getMetaData; a missing or zero value is treated as 1 wherever it is read.
     */
    private static final String WELRARIO_DB_VERSION = "WELRARIO_DB_VERSION";
    /**
     * Ids of orders that, when the update started, still needed sending to EET with an empty fik
     * and status 1 or 3; FinishTransaction removes ids once the order's EET flag is cleared.
     */
    ArrayList<Long> eetOrders = new ArrayList<>();
    /**
     * Ids of orders flagged need_send_to_bo when the update started; FinishTransaction removes an
     * id once that flag is false.
     */
    ArrayList<Long> cloudOrders = new ArrayList<>();
    /**
     * Unlike the two order lists, this is rebuilt on every tick from items whose cloud_id is still
     * 0, and it must be empty before the update can finish.
     */
    ArrayList<Long> cloudItems = new ArrayList<>();
    private long timeInMilliseconds = 0L;
    private long timeInMillisecondsDV = 0L;
    private long timeSwapBuffDV = 0L;
    private long updatedTimeDV = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;
    private long startTime = 0L;
    /**
     * Created when the activity is constructed on the main thread, so the timer's database queries
     * and view updates run on the UI thread.
     */
    private Handler customHandler = new Handler();
    TextView skipbutton;
    View decorView;
    private boolean finish;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private ActivityResultLauncher<Intent> appSettingsLauncher;



    /**
     * One pass of the pre-rebuild push: send unsynced items, then walk the pending orders,
     * handling EET before backoffice sync, recount items, refresh the screen, and either finish or
     * schedule the next pass.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            runnable++;

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Selects items never uploaded (cloud_id 0) or marked need_sync; each one is handed to
            // Base to send, and the result arrives asynchronously.
            List<Items> items = new Select()
                    .from(Items.class)
                    .where("cloud_id=0 OR need_sync=?", true)
                    .execute();
            for (Items item:items) {
                base.sendItemToBo(item);
            }
            // Same filter as the startup snapshot: paid or returned orders still waiting for EET
            // without a fik, or orders waiting for the backoffice, never status 0.
            List<Orders> orders = new Select()
                    .from(Orders.class)
                    .where("((need_send_to_eet AND fik='' AND (status=1 OR status=3)) OR need_send_to_bo) AND status !=0")
                    .execute();
            for (Orders order:orders) {
                // Orders whose id is listed in the application's getWorks() are skipped on this
                // tick and looked at again on the next one.
                if (((MyApplication)getApplication()).getWorks().contains(order.getId().intValue())) {
                    continue;
                }

                // The snapshot membership is checked together with the live record, so an order
                // that received a fik since the snapshot is not prepared again.
                if (eetOrders.contains(order.getId()) && order.getFik().isEmpty() && order.getNeed_send_to_eet()) {

                    if (order.getStatus() == base.STATUS_PAID || order.getStatus() == base.STATUS_RETURN) {
                        ((MyApplication)getApplication()).showStatus(order.getId().intValue(),base.STATUS_NOTIFICATION_GET_EET,"Účtenka "+order.getUuid());
                        try {
                            base.prepareEETData(order);
                        } catch(JSONException e){
                            Sentry.captureException(e);
                            order.delete();
                        }

                    }
                }

                // An order in both lists is only synced with the backoffice after
                // FinishTransaction has taken it out of eetOrders, so EET always comes first.
                if (!eetOrders.contains(order.getId()) && cloudOrders.contains(order.getId())){
                    try {
                        order.syncWithBackoffice(getApplication(), base, true);
                    } catch(OrderException orderException) {
                        Sentry.captureException(orderException);
                        order.delete();
                    } catch(BackofficeException backofficeException) {
                        Sentry.captureException(backofficeException);
                        order.setNeed_send_to_bo(true);
                        order.save();
                    }
                }
            }
            // Replaced rather than appended to, so the ITEMS count and the end check reflect only
            // items still lacking a cloud id after this tick's sends.
            cloudItems = new ArrayList<>();
            List<Items> items2 = new Select()
                    .from(Items.class)
                    .where("cloud_id=0")
                    .execute();

            for ( Items item: items2) {
                cloudItems.add(item.getId());
            }

            if(!((MyApplication)getApplicationContext()).isBackoffice_online(null, "")) {
                // While offline the skip button is hidden, so the user cannot jump to the rebuild
                // with data still unsent.
                skipbutton.setVisibility(View.GONE);
                if(runnable>5) {
                    textview.setText(getResources().getString(R.string.TheInternetIsNotAvailable)+", "+getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint));
                }
             } else {
                // The EET and CLOUD counts are the startup snapshots minus what the callbacks
                // removed; ITEMS is the fresh recount.
                skipbutton.setVisibility(View.VISIBLE);
                textview.setText(getResources().getString(R.string.UpdateSystem));
                textview.setText(textview.getText()+"\n EET "+eetOrders.size());
                textview.setText(textview.getText()+"\n CLOUD "+cloudOrders.size());
                textview.setText(textview.getText()+"\n ITEMS "+cloudItems.size());
            }


            // The loop ends only while the backoffice is reported online and no item lacks a cloud
            // id, and then when either both order snapshot lists are empty or this tick's query
            // found no pending orders. Because of the OR, an empty query ends the loop even with
            // ids left in the order lists. For
            // example, EET 0, CLOUD 2, ITEMS 0 with no pending orders still ends it.
            if (((MyApplication)getApplicationContext()).isBackoffice_online(null, "")
                    && (cloudItems.size()==0)
                    && (((eetOrders.size()==0) && (cloudOrders.size()==0))
                    || (orders.size()==0))
            ) {
                endUpdate();
            } else {
                // Reschedules itself until endUpdate; the skip button and onDestroy also remove it.
                customHandler.postDelayed(this, 10000);
            }
        }
    };
    /**
     * Runs on every focus change: on gaining focus it reapplies the immersive fullscreen flags,
     * and each time it sets the orientation from the is_phone resource, portrait on phones and
     * landscape otherwise.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        if(getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shared end point of the timer and the skip button; it only starts the background rebuild,
     * and navigation happens in the task's onPostExecute.
     */
    private void endUpdate() {
        try {
            textview.setText(getResources().getString(R.string.UpdateSystem));
            restartDb();
        } catch (PackageManager.NameNotFoundException e) {
            Sentry.captureException(e);
            textview.setText("Kontaktujte prosím podporu +420 555 000 111");
        }
    }

    /**
     * The method and the inner AsyncTask share a name; `new restartDb()` builds the task class.
     * The empty array matches the varargs, and doInBackground ignores its parameters.
     */
    private void restartDb() throws PackageManager.NameNotFoundException {
        new restartDb().execute(new JsonObject[0]);
    }

    /**
     * Cancels every notification this app has shown, then creates Base with this activity as its
     * listener so Base's send results come back to the callbacks below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        setContentView(R.layout.fragment_welcome);
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
        base = new Base(MainActivity.this, "");
        base.setOnExecuteListner(MainActivity.this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The flag is cleared before redirecting to LogoutActivity, so only this launch is
        // diverted; initializeApplication is not reached, and the update timer never starts.
        if (prefs.getBoolean("rdm_pending_reset", false)) {
            prefs.edit().putBoolean("rdm_pending_reset", false).apply();
            startActivity(new Intent(MainActivity.this, LogoutActivity.class));
            finish();
            return;
        }

        initializeApplication();
    }

    private boolean shouldCheckPermissionsAgain = false;

    /**
     * The skip button removes any queued tick before calling endUpdate, so the rebuild cannot
     * start twice from the timer and the button.
     */
    private void initializeApplication() {
        textview = (TextView) findViewById(R.id.textView17);
        skipbutton = findViewById(R.id.skip);
        skipbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customHandler.removeCallbacks(updateTimerThread);
                endUpdate();
            }
        });
        skipbutton.setVisibility(View.GONE);


        // Without a token nothing is reset or compared; the user is sent to LoginActivity and this
        // activity closes.
        if (base.auth_token == null) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // Reset the current shift and logged employee, then unlock all orders and shifts
        MyApplication.setCurrentShift(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("system_logged_employee", 0);
        editor.apply();

        try {
            try {
                // A database error while unlocking is swallowed so startup continues; a
                // SQLiteException from the later queries reaches the outer catch, which goes
                // straight to the rebuild.
                new Update(Shifts.class)
                        .set("locked = ?", 0)
                        .execute();
                new Update(Orders.class)
                        .set("locked = ?", 0)
                        .execute();
            } catch (SQLiteException ignored) {
            }
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            Integer versionDbCode = (Integer) ReflectionUtils.getMetaData(getApplicationContext(), WELRARIO_DB_VERSION);
            if (versionDbCode == null || versionDbCode == 0) {
                versionDbCode = 1;
            }

            Version version = (Version)new Select().from(Version.class).executeSingle();

            // A changed app version code only sets the is_new_version preference; it does not by
            // itself force a rebuild, which depends on the database version below.
            if (version == null || versionCode != version.getVersion()) {
                editor.putBoolean("is_new_version", true);
                editor.apply();
            }

            //pokud je v bundle parametr forceUpdateDb, provede se vždy update databáze
            //pokud databáze neexistuje, má smazanou data nebo má jinou verzi databáze
            //provede se update databáze
            Bundle bundle = getIntent().getExtras();
            if ((bundle!= null && bundle.getBoolean("forceUpdateDb")) || version == null || versionDbCode.intValue()!=version.getVersionDb()) {
                // The rebuild drops Items and Orders, so the ids still pending are collected here
                // and the timer tries to push them first. Example: stored versionDb 2, manifest 3,
                // one item with cloud_id 0, two orders needing the backoffice gives ITEMS 1, CLOUD
                // 2.
                List<Items> items = new Select()
                        .from(Items.class)
                        .where("cloud_id=0")
                        .execute();

                for ( Items item: items) {
                    cloudItems.add(item.getId());
                }

                List<Orders>ordersList = new Select()
                        .from(Orders.class)
                        .where("((need_send_to_eet AND fik='' AND (status=1 OR status=3)) OR need_send_to_bo) AND status !=0")
                        .execute();

                for (Orders order: ordersList) {
                    if (order.getNeed_send_to_bo()) {
                        cloudOrders.add(order.getId());
                    }

                    // Repeats the EET half of the query filter, so an order flagged for both EET
                    // and backoffice lands in both lists.
                    if (order.getNeed_send_to_eet() && order.getFik().isEmpty() && (order.getStatus()==1 || order.getStatus()==3)) {
                        eetOrders.add(order.getId());
                    }
                }

                ((MyApplication)getApplicationContext()).setBackoffice_online(false);
                // A zero delay still queues the first tick on the handler, so it runs after
                // onCreate returns; the return skips the navigation below.
                customHandler.postDelayed(updateTimerThread, 0);
                return;
            }

            // When Base asks for a sync after start, SyncActivity opens, with the partial extra
            // added only when a partial sync is active.
            if (base.isNeedSyncAfterStart()) {
                Intent intent = new Intent(MainActivity.this, SyncActivity.class);
                if (base.isActivePartialSync()) {
                    intent.putExtra("partial", true);
                }
                startActivity(intent);
                finish();
            } else {
                startActivity(new Intent(MainActivity.this, MainBackofficeActivity.class));
                finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Sentry.captureException(e);
            textview.setText("Kontaktujte prosím podporu +420 555 000 222");
        } catch (SQLiteException e) {
            try {
                restartDb();
            } catch (PackageManager.NameNotFoundException e2) {
                Sentry.captureException(e2);
                textview.setText("Kontaktujte prosím podporu +420 555 000 222");
            }
        }
    }

    /**
     * Required by the listener interfaces; this screen ignores these events.
     */
    @Override
    public void CancalInvoice(boolean state) {
    }
    @Override
    public void ReorderItem() {
    }
    @Override
    public void UpdateCustomer(Customers customer) {
    }
    @Override
    public void TransactionNotSend(Object order, String message) {
    }
    @Override
    public void SendMessage(String status) {
    }

    /**
     * Finished orders take the same path as finished transactions, updating the pending lists.
     */
    @Override
    public void FinishOrder(Object order) {
        FinishTransaction(order);
    }

    /**
     * Called back when Base finishes sending an order. getId() returns a Long, so the list
     * removals match by value, not by index. An order whose backoffice flag is false is deleted
     * locally.
     */
    @Override
    public void FinishTransaction(Object transaction) {
        if (Orders.class.equals(transaction.getClass())) {
            Orders order = ((Orders) transaction);
            if (!order.getNeed_send_to_bo()) {
                cloudOrders.remove(order.getId());
            }

            // Removal from eetOrders also requires status 1 or 3, the same statuses the snapshot
            // used.
            if (!order.getNeed_send_to_eet() && (order.getStatus()==1 || order.getStatus()==3)) {
                eetOrders.remove(order.getId());
            }
            if (!order.getNeed_send_to_bo()){
                order.delete();
            }

            order.setLocked(false);
            order.save();

            // The order's status notification is cancelled; a failed cast or a null is reported to
            // Sentry instead of stopping the callback.
            try{
                ((MyApplication)getApplicationContext()).cancelStatus(order.getId().intValue());
            } catch (ClassCastException | NullPointerException e) {
                Sentry.captureException(e);
            }

            //pokud má order status 99, smaže jej
            if (order.getStatus()==99) {
                order.delete();
            }
        } else if (Deposit.class.equals(transaction.getClass())) {

        }
    }

    /**
     * EET completion ends up in the same list removal as any finished transaction.
     */
    @Override
    public void FinishEET(Orders order) {
        FinishTransaction(order);
    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }

    @Override
    public void customerDisplayMessage(String text) {

    }

    @Override
    public void customerDisplayRequest() {

    }

    /**
     * When EET processing has cleared need_send_to_eet on a paid or returned order, the backoffice
     * sync starts right away, using the timer's exception handling.
     */
    @Override
    public void UpdateOrder(Orders order) {
        try{
            ((MyApplication)getApplicationContext()).cancelStatus(order.getId().intValue());
        } catch (ClassCastException | NullPointerException e) {
            Sentry.captureException(e);
        }
        if (!order.getNeed_send_to_eet() && (order.getStatus()==1 || order.getStatus()==3)) {
            try {
                order.syncWithBackoffice(getApplication(), base, true);
            } catch (OrderException orderException) {
                Sentry.captureException(orderException);
                order.delete();
            } catch (BackofficeException backofficeException) {
                Sentry.captureException(backofficeException);
                order.setNeed_send_to_bo(true);
                order.save();
            }
        }
    }

    /**
     * Removes any queued tick so the timer never touches this activity's views after it is
     * destroyed; a running restartDb task is not cancelled.
     */
    @Override
    protected void onDestroy() {
        customHandler.removeCallbacks(updateTimerThread);
        super.onDestroy();
    }

    /**
     * No menu items are added; returning true lets the empty menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Background task that throws away the app's tables and recreates them from the ActiveAndroid
     * table info, then stores the current versions.
     */
    class restartDb extends AsyncTask<JsonObject, String, Boolean> {

        public restartDb() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread; every row in the dropped tables is lost, which is why
         * pending data is pushed beforehand when the timer path is taken.
         */
        @Override
        protected Boolean doInBackground(JsonObject... params) {

            try{

                SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCardItemOrder");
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
                SQLiteUtils.execSql("DROP TABLE IF EXISTS FloorSections");
                SQLiteUtils.execSql("DROP TABLE IF EXISTS FloorPlans");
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
                SQLiteUtils.execSql("DROP TABLE IF EXISTS Version");

                // Each CREATE statement comes from the model class's cached table info, so the new
                // tables match the current model definitions.
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ModifierGroup.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Modifier.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ExchangeRates.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Discounts.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Customers.class)));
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
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgram.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgramCard.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyProgramItem.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyCardOrder.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(LoyaltyCardItemOrder.class)));
                SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Version.class)));

                // Uses the same null or zero to 1 fallback as initializeApplication, so the saved
                // row matches the next launch's comparison and no rebuild repeats.
                Integer versionDbCode = (Integer) ReflectionUtils.getMetaData(getApplicationContext(), WELRARIO_DB_VERSION);
                if (versionDbCode == null || versionDbCode == 0) {
                    versionDbCode = 1;
                }
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;

                // The Version table was dropped with the others, so the versions go into a new row.
                Version version = new Version();
                version.setVersion(versionCode);
                version.setVersionDb(versionDbCode);
                version.save();

            } catch (PackageManager.NameNotFoundException e) {
                // A failed package lookup is rethrown unchecked on the background thread, so the
                // task fails and onPostExecute does not run.
                throw new RuntimeException(e);
            }

            return true;
        }
        /**
         * After the tables are recreated, continue to the sync screen
         **/
        @Override
        protected void onPostExecute(Boolean url){
            // Opens SyncActivity without the partial extra that initializeApplication may add.
            Intent intent = new Intent(MainActivity.this, SyncActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
