/*
 * Holds process-wide state for the point-of-sale app and sets it up when the process starts.
 * onCreate initialises the ActiveAndroid database, applies two column migrations, switches the
 * database to write-ahead logging, creates the weighing state, tags Sentry with the device and
 * schedules two WorkManager jobs. Static fields share the current shift, the invoice and label
 * printers and the main activity across screens, while the instance tracks whether the backoffice
 * answers. Marking the backoffice offline while a network is present starts a handler loop that
 * pings every 10 seconds until a successful ping marks it online again. The works list keeps at
 * most one status notification per id.
 */
package cz.welrario.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.app.Application;
import com.activeandroid.util.ReflectionUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.sumup.merchant.reader.api.SumUpState;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.Scale.WeightState;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.ErrorDialog;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.utils.NotificationHelper;
import cz.welrario.pos.utils.WalDebugUtils;
import cz.welrario.pos.workers.DeviceStatusWorker;
import cz.welrario.pos.workers.HardwareMonitorWorker;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.android.core.performance.AppStartMetrics;
import io.sentry.protocol.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyApplication extends Application {

    /**
     * Set at the end of onCreate; getInstance throws until then.
     */
    private static MyApplication instance;

    /**
     * Shared through the static setters and getters below, so every screen prints on the same
     * configured printers.
     */
    protected static PrintersHelper printerForInvoice;
    protected static PrintersHelper printerForLabel;
    /**
     * Raw shift as last set; read it through getCurrentShift, which hides a shift that has already
     * ended.
     */
    protected static Shifts current_shift;
    // Uložení všech registrovaných Cloud tiskáren
    private final HashMap<String, CloudPrinter> cloudPrinters = new HashMap<>();

    /**
     * Application context captured in onCreate, so getAppContext returns null if called before
     * then.
     */
    private static Context context;
    /**
     * Created in onCreate; getWeightService dereferences it, so it needs onCreate to have run.
     */
    protected static WeightState weightService;

    /**
     * Returns the shift only while it is open: a shift with endTime 0 is returned, one with
     * endTime 1700 (any value above 0) yields null, and null stays null.
     */
    public static Shifts getCurrentShift(){
        if(current_shift != null && current_shift.getEndTime() > 0) {
            return null;
        } else {
            return current_shift;
        }
    }
    public static void setCurrentShift(Shifts shift){
        current_shift = shift;
    }

    public static void setInvoicePrinter(PrintersHelper invoicePrinter){
        printerForInvoice = invoicePrinter;
    }

    public static void setLabelPrinter(PrintersHelper labelPrinter){
        printerForLabel = labelPrinter;
    }

    public static PrintersHelper getInvoicePrinter(){
        return printerForInvoice;
    }

    public static PrintersHelper getPrinterForLabel(){ return printerForLabel; }

    public static WeightService getWeightService(){
        return weightService.getWeightService();
    }

    public static void setMainActivity(MainBackofficeActivity activity){
        mainActivity = activity;
    }
    /**
     * Public and static, so it can also be assigned directly instead of through setMainActivity.
     */
    public static MainBackofficeActivity mainActivity;

    @Override
    public void onCreate() {
        // Sentry's start metrics are bracketed around the whole of onCreate, opened here and
        // closed by onApplicationPostCreate as the last step.
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();
        getApplicationContext().getCodeCacheDir().setReadOnly();

        // Install the Play services security provider on old devices
        checkTls12Problem();

        // Must run before Cache.openDatabase below, which relies on ActiveAndroid having opened
        // the database.
        ActiveAndroid.initialize(this);

        // ALTER TABLE fails once the column exists, and the exception is swallowed, so this
        // migration can run on every start without harm.
        try {
            SQLiteDatabase db = Cache.openDatabase();
            db.execSQL("ALTER TABLE Items ADD COLUMN is_custom_compose INTEGER DEFAULT 0");
        } catch (Exception ignored) {
            // Column already exists, ignore
        }

        // Migration: Add eet_sent_once column to Orders table
        try {
            // Same repeatable migration pattern as above, for the Orders table.
            SQLiteDatabase db = Cache.openDatabase();
            db.execSQL("ALTER TABLE Orders ADD COLUMN eet_sent_once INTEGER DEFAULT 0");
        } catch (Exception ignored) {
            // Column already exists, ignore
        }

        // WAL mode configuration
        SQLiteDatabase db = Cache.openDatabase();
        
        // Log WAL status before enabling it
        WalDebugUtils.logWalStatus(getApplicationContext(), db, "smablesystemspos.db");
        
        // Enable WAL mode on the database
        db.enableWriteAheadLogging();
        
        // Log journal mode after enabling WAL
        WalDebugUtils.logJournalMode(db);

        // Initialised before the weighing state and the Sentry and worker setup that follow.
        SumUpState.init(this);
        weightService = new WeightState(this);

        context = getApplicationContext();

        // Runs the full status logic at start: with no network it immediately posts the
        // notification with id 100, otherwise it only records the backoffice as online.
        setBackoffice_online(true);
        instance = this;
        
        // Configure Sentry with user and device context for proper error tracking
        configureSentryUser();
        
        // Schedule daily hardware monitoring worker
        scheduleHardwareMonitorWorker();
        
        // Schedule device status worker (every 15 minutes)
        scheduleDeviceStatusWorker();

        // Report initialization metrics to Sentry for app start performance tracking
        AppStartMetrics.onApplicationPostCreate(this);
    }

    private static final String TAG = "MyApplication";

    /**
     * Schedule the device status worker every 15 minutes
     */
    private void scheduleDeviceStatusWorker() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest deviceStatusWork = new PeriodicWorkRequest.Builder(DeviceStatusWorker.class, 15, TimeUnit.MINUTES)
                .addTag("DeviceStatusWorkerTag")
                .build();

        // With KEEP, an already scheduled job of this unique name is left untouched, so calling
        // this on every start does not reset its timing.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "DeviceStatusWorker",
                ExistingPeriodicWorkPolicy.KEEP,
                deviceStatusWork
        );
        Log.d(TAG, "DeviceStatusWorker scheduled (every 15 minutes)");
    }

    /**
     * Configure Sentry user with unique device ID
     * 
     * Each device's Android ID is used as the user ID, so errors from
     * different devices are reported as different users.
     */
    private void configureSentryUser() {
        // ANDROID_ID is used as the Sentry user id, so events from one device group under one
        // user; any failure is only logged and never stops startup.
        try {
        // Get unique hardware ID for each device
            String deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // Create user for Sentry
            User user = new User();
            user.setId(deviceId); // Unique user ID = Device ID
            user.setUsername("device_" + deviceId);

            // Set user in Sentry scope
            Sentry.setUser(user);
            
            // Also set as tags for better filtering in Sentry dashboard
            Sentry.setTag("device_id", deviceId);
            Sentry.setTag("device_model", Build.MODEL);
            Sentry.setTag("device_manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Failed to configure Sentry user", e);
        }
    }

    /**
     * Update Sentry context with sales channel information
     * 
     * @param channelName Sales channel name
     * @param channelCode Sales channel id
     * @param customerName Customer name (optional)
     */
    public static void updateSentryContext(String channelName, String channelCode, String customerName) {
        // Only non-null arguments overwrite a tag, so passing null keeps the value set by an
        // earlier call.
        try {
            if (channelName != null) {
                Sentry.setTag("sales_channel_name", channelName);
            }
            if (channelCode != null) {
                Sentry.setTag("sales_channel_id", channelCode);
            }
            if (customerName != null) {
                Sentry.setTag("customer_name", customerName);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("MyApplication", "Failed to update Sentry context", e);
        }
    }

    private void scheduleHardwareMonitorWorker() {
        // Schedule daily work (every 24 hours)
        PeriodicWorkRequest hardwareWork = new PeriodicWorkRequest.Builder(
                HardwareMonitorWorker.class, 1, TimeUnit.DAYS)
                .addTag("HardwareMonitorWorkerTag")
                .build();
        
        // Daily job registered under a unique name with KEEP, so repeated starts keep a single
        // schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "HardwareMonitorWorker",
                ExistingPeriodicWorkPolicy.KEEP, // Keep existing worker if already scheduled
                hardwareWork
        );
    }

    ///// Timer pinging the backoffice every 10 seconds while it is offline
    long timeInMilliseconds = 0L;
    /**
     * Total ping-loop running time from earlier offline periods; each time the loop stops, the
     * last period's length is added here.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Last known backoffice state; starts true and is changed only through the
     * setBackoffice_online methods.
     */
    private boolean backoffice_online = true;
    /**
     * Guards the ping loop so that repeated offline reports post only one runnable on the handler.
     */
    private boolean pinging_on_backoffice = false;
    private long startTime = 0L;
    /**
     * Created with the looper of the thread that constructs the application, so the ping runnable
     * runs on that thread.
     */
    private Handler customHandler = new Handler();
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // Length of the current offline period; updatedTime adds earlier periods, for example
            // 20000 ms stored plus 30000 ms now gives 50000 ms.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            checkIfCloudOnline();

            // Re-posts itself every 10 seconds; the loop ends only when setBackoffice_online(true)
            // removes the callback while a network is present.
            customHandler.postDelayed(this, 10 * 1000);
        }
    };
    ///// End of timer for status of services

    public void deleteDb(){
        // The database is closed before deletion and opened again afterwards, so ActiveAndroid
        // does not hold the deleted file.
        ActiveAndroid.dispose();
        // Database name comes from the manifest meta-data AA_DB_NAME, with Application.db used
        // when it is missing.
        String databaseName = (String) ReflectionUtils.getMetaData(getApplicationContext(), "AA_DB_NAME");
        if (databaseName == null) {
            databaseName = "Application.db";
        }

        this.deleteDatabase(databaseName);
        ActiveAndroid.initialize(this);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    /**
     * Throws IllegalStateException if called before onCreate has stored the instance.
     */
    public static MyApplication getInstance(){
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    /**
     * Sends one asynchronous ping; any 2xx response marks the backoffice online and stops the
     * loop, while an error status or transport failure keeps it offline.
     */
    public void checkIfCloudOnline(){
        final WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);
        Call<JsonObject> call = api.ping();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    setBackoffice_online(true);
                } else {
                    setBackoffice_online(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures are also reported to Sentry, so each failed ping during an
                // outage produces an event.
                Sentry.captureException(t);
                setBackoffice_online(false);
            }
        });
    }

    public boolean isInternetAvailable(){

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as no
        // internet.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();

    }

    /**
     * Returns the cached state without pinging. When offline it shows an error dialog unless
     * errorText is empty, type 100 with network and 101 without, then reasserts the offline state
     * so the ping loop is running.
     */
    public boolean isBackoffice_online(Context context, String errorText) {
        if(!backoffice_online){
            if(!errorText.isEmpty()) {
                if (isInternetAvailable()) {
                    ErrorDialog dialog = new ErrorDialog(context);
                    dialog.setType(100);
                    dialog.setMessage(errorText);
                    dialog.show();
                } else {
                    ErrorDialog dialog = new ErrorDialog(context);
                    dialog.setType(101);
                    dialog.setMessage(errorText);
                    dialog.show();
                }
            }
            setBackoffice_online(false);
        }
        return backoffice_online;
    }

    /**
     * Cancels the notification with id 100 when online. With network, going offline starts the
     * ping loop once and going online stops it; without network it only posts the notification
     * with id 100 and leaves the loop as it is.
     */
    public void setBackoffice_online(boolean backoffice_online) {
        this.backoffice_online = backoffice_online;
        if(backoffice_online){
            NotificationHelper.cancelNotification(this, 100);
        }

        if(isInternetAvailable()) {
            if(!backoffice_online){

                if(!pinging_on_backoffice){
                    pinging_on_backoffice = true;
                    startTime = SystemClock.uptimeMillis();
                    customHandler.postDelayed(updateTimerThread, 0);
                }
            }else{
                if(pinging_on_backoffice){
                    pinging_on_backoffice = false;
                    // Adds the finished period to the total before the runnable is removed, so
                    // updatedTime keeps growing across outages.
                    timeSwapBuff += timeInMilliseconds;
                    customHandler.removeCallbacks(updateTimerThread);

                }
            }
        }else{
            //// BIG problem when internet is not available
            NotificationHelper.sendNotification(this,
                    "internet_status_channel",
                    100,
                    getResources().getString(R.string.TheInternetIsNotAvailable),
                    getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint),
                    R.drawable.ic_warning_white_24dp,
                    true
            );
        }
    }

    /**
     * Same state and loop handling as the single-argument version, but going offline also shows an
     * error dialog when a context is given. A null errorText is replaced by a default message that
     * depends on whether the network is up.
     */
    public void setBackoffice_online(boolean backoffice_online, Context context, String errorText) {
        this.backoffice_online = backoffice_online;

        if(backoffice_online){
            NotificationHelper.cancelNotification(this, 100);
        }else{
            // With no context no dialog is shown, whatever the network state.
            if (isInternetAvailable() && context != null) {
                ErrorDialog dialog = new ErrorDialog(context);
                dialog.setType(100);
                if(errorText == null) {
                    errorText = getResources().getString(R.string.ErrorIsLogged);
                }
                dialog.setMessage(errorText);
                dialog.show();
            } else if (context != null) {
                ErrorDialog dialog = new ErrorDialog(context);
                dialog.setType(101);
                if(errorText == null) {
                    errorText = getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint);
                }
                dialog.setMessage(errorText);
                dialog.show();
            }
        }

        // Network check is repeated here, after the dialog, to decide between managing the ping
        // loop and posting the no-internet notification.
        if(isInternetAvailable() ) {
            if(!backoffice_online){

                if(!pinging_on_backoffice){
                    pinging_on_backoffice = true;
                    startTime = SystemClock.uptimeMillis();
                    customHandler.postDelayed(updateTimerThread, 0);
                }
            }else{
                if(pinging_on_backoffice){
                    pinging_on_backoffice = false;
                    timeSwapBuff += timeInMilliseconds;
                    customHandler.removeCallbacks(updateTimerThread);

                }
            }
        }else{
            //// BIG problem when internet is not available
            NotificationHelper.sendNotification(this,
                    "internet_status_channel",
                    100,
                    getResources().getString(R.string.TheInternetIsNotAvailable),
                    getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint),
                    R.drawable.ic_warning_white_24dp,
                    true
            );
        }
    }

    /**
     * Maps status types 1 to 5 to a fixed Czech title and an icon and posts them under the given
     * id. Unlike showNotificationIcon it does not record the id in works, so the same id can be
     * posted repeatedly.
     */
    public void showStatus(int id, int type, String message){
        String title = "";
        int icon_action = R.drawable.ic_cloud_queue_white_24dp;
        switch(type){
            case 1:
                title = "Synchronizace s Backoffice";
                break;
            case 2:
                title = "Získávání čísla účtenky";
                break;
            case 3:
                title = "Získávání kódu FIK a BKP";
                icon_action = R.drawable.ic_shop_white_24dp;
                break;
            case 4:
                title = "Probíhá tisk účtenky";
                icon_action = R.drawable.ic_print_white_24dp;
                break;
            case 5:
                title = "Probíhá tisk do kuchyně";
                icon_action = R.drawable.ic_local_dining_white_24dp;
                break;
            // Any other type returns without posting a notification.
            default:
                // Unknown status type, nothing to show
                return;
        }
        NotificationHelper.sendNotification(this,
                "general_status_channel",
                id,
                title,
                message,
                icon_action,
                true
        );
    }

    /**
     * Ids of the status notifications currently shown through showNotificationIcon; cancelStatus
     * removes them.
     */
    private ArrayList<Integer> works = new ArrayList<>();
    /**
     * Posts the notification only the first time an id is seen; later calls with that id do
     * nothing until cancelStatus removes it, so title and message changes are ignored meanwhile.
     */
    public void showNotificationIcon(int id, int icon_action, String title, String message){
        Log.d(TAG, " show id: " + id);
        boolean founded = false;
        // Iterates over a copy of the list, and == compares the unboxed int, so ids are matched by
        // value.
        for(Integer notification:new ArrayList<>(works) ) {
            if(notification == id){
                founded = true;
                break;
            }
        }
        if(!founded) {
            works.add(id);

            NotificationHelper.sendNotification(this,
                    "general_status_channel",
                    id,
                    title,
                    message,
                    icon_action,
                    true
            );
        }
    }

    public void cancelNotificationIcon(int id){
        cancelStatus(id);
    }

    public ArrayList<Integer> getWorks() {
        return works;
    }

    /**
     * Always cancels the system notification, then removes the first entry equal to id. Positions
     * counted in the copy match the real list because nothing is removed before the break.
     */
    public void cancelStatus(int id){
        int position = 0;
        NotificationHelper.cancelNotification(this, id);
        for(Integer notification:new ArrayList<>(works) ){
            if(notification == id){
                works.remove(position);
                break;
            }
            position++;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installs secondary dex files while the base context is attached, so it happens before
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Only below API level 22 does it ask Play services to install its security provider; newer
     * devices skip this step entirely.
     */
    protected void checkTls12Problem(){
        if (Build.VERSION.SDK_INT < 22) {
            try {
                // Repairable errors open the Play services store page so the user can update it;
                // unavailable errors are only printed.
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {

                // Indicates that Google Play services is out of date, disabled, etc.

                // Prompt the user to install/update/enable Google Play services.
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms"));
                    // The new-task flag is needed because the activity is started from the
                    // application context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch (ActivityNotFoundException ex){
                    // If no app handles the store scheme, the same page is opened in a browser
                    // instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates a non-recoverable error; the ProviderInstaller can't
                // repair this.
                e.printStackTrace();
            }
        }
    }
    /**
     * Printers are keyed by the name in their info, so adding a second printer with the same name
     * replaces the first.
     */
    public void addCloudPrinter(CloudPrinter cloudPrinter) {
        cloudPrinters.put(cloudPrinter.getCloudPrinterInfo().name, cloudPrinter);
    }

    /**
     * Returns null for a name that was never added.
     */
    public CloudPrinter getCloudPrinter(String key) {
        return cloudPrinters.get(key);
    }
}
