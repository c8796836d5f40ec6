/*
 * Runs the data synchronization screen. onCreate connects the customer display and starts a
 * SyncDataTask, whose background work builds and starts each sync step in a fixed order and
 * publishes progress text to three labels. On success the task calls syncFinished, which starts
 * image and video downloads, stores refreshed preferences, acknowledges the pending remote sync
 * command and opens the back office. On failure a dialog that cannot be dismissed offers a retry,
 * an exit to login or a database reset through MainActivity. Every file write from the downloads
 * goes through one shared single-thread executor, so writes run one after another off the UI
 * thread.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customerDisplay.sunmiSecondary.VideoDisplay;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.rdm.RDMCommandHandler;
import cz.welrario.pos.synchronize.SyncButtons;
import cz.welrario.pos.synchronize.SyncCustomers;
import cz.welrario.pos.synchronize.SyncData;
import cz.welrario.pos.synchronize.SyncElements;
import cz.welrario.pos.synchronize.SyncFinish;
import cz.welrario.pos.synchronize.SyncItemDependents;
import cz.welrario.pos.synchronize.SyncItems;
import cz.welrario.pos.synchronize.SyncModifiers;
import cz.welrario.pos.synchronize.SyncOptions;
import cz.welrario.pos.synchronize.SyncOrders;
import cz.welrario.pos.utils.Utils;
import cz.welrario.pos.utils.WalDebugUtils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself with the customer display bus in onCreate as the bus's event listener.
 */
public class SyncActivity extends AppCompatActivity implements CustomerDisplayBus.CustomerDisplayBusInterface {

    private static final String TAG = "SyncActivity";

    /**
     * mainText shows the first progress value, additionalText the second (a percentage such as
     * "30%") and secondaryText the third, which carries step messages.
     */
    private TextView secondaryText;
    private TextView additionalText;
    private TextView mainText;

    /**
     * The step fields are assigned on the background thread in doInBackground, and each retry
     * replaces them with new instances.
     */
    private SyncOptions syncOptions;
    private SyncFinish syncFinish;
    private SyncCustomers syncCustomers;
    private SyncItems syncItems;
    private SyncItemDependents syncItemDependents;
    private SyncModifiers syncModifiers;
    private SyncButtons syncButtons;
    private SyncElements syncElements;
    private SyncOrders syncOrders;

    /**
     * Becomes true only when the launching intent carries "partial" set to true. It changes the
     * background color and heading, and is copied into every SyncDataTask, including retries.
     */
    private boolean partial = false;

    private View decorView;
    private Base base;
    private TextView typeUpdate;
    private Button skipButton;

    private CustomerDisplayBus customerDisplayBus;
    private SharedPreferences preferences;
    /**
     * The current task: replaced on retry and cancelled on back press.
     */
    private SyncDataTask syncData;

    // Store last error message from sync process
    private String lastSyncError = null;

    // Executor na mimo vlákno UI pro zápis souborů
    private static final ExecutorService fileWriteExecutor = Executors.newSingleThreadExecutor();

    /**
     * Returning true makes the inflated action bar menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // adds items to action bar
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action_tablet, menu);
        return true;
    }

    /**
     * The immersive system UI flags are set only when the window gains focus. The orientation lock
     * and keep-screen-on flag are reapplied on every focus change, with the phone resource
     * choosing portrait and any other device landscape.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * setupUI must run before the partial check, because it looks up typeUpdate, which the partial
     * branch writes to.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.fragment_getupdates);
        setupUI();
        Bundle intentBundle = this.getIntent().getExtras();
        // Without extras, partial stays false and a full update runs.
        if (intentBundle != null) {
            if (intentBundle.getBoolean("partial"))
                partial = intentBundle.getBoolean("partial");
        }
        if (partial) {
            ((RelativeLayout) findViewById(R.id.background)).setBackgroundColor(getApplicationContext()
                    .getResources().getColor(R.color.primary));
            typeUpdate.setText(getApplicationContext().getResources().getString(R.string.PartialUpdate));
        }

        TextView environment = (TextView) findViewById(R.id.environment);
        environment.setText("apk");

        // Only the synchronous work here can reach the catch, such as the CustomerDisplay query.
        // Errors inside the task's background work are handled by doInBackground instead. A caught
        // SQLiteException takes the same route as performRestartDb.
        try {

            // The bus is built from the single stored CustomerDisplay row, which is passed on
            // exactly as executeSingle returns it.
            customerDisplayBus = new CustomerDisplayBus(this, base, new Select().from(CustomerDisplay.class).executeSingle());
            customerDisplayBus.setOnEventListner(this);
            customerDisplayBus.findAndConnect();
            // hello is sent only if findAndConnect has left the bus connected.
            if (customerDisplayBus.isConnected()){
                customerDisplayBus.hello();
            }

            syncData = new SyncDataTask(partial);
            syncData.execute();
        } catch (SQLiteException e) {
            Sentry.captureException(e);

            Intent reboot = new Intent(this, MainActivity.class);
            reboot.putExtra("forceUpdateDb", true);
            startActivity(reboot);
            finish();
        }

    }

    /**
     * The skip button is made visible here, and each sync step later receives it through
     * setSkipButton.
     */
    private void setupUI() {
        additionalText = (TextView) findViewById(R.id.additionalText);
        secondaryText = (TextView) findViewById(R.id.secondaryText);
        mainText = (TextView) findViewById(R.id.mainText);
        typeUpdate = (TextView) findViewById(R.id.typeUpdate);
        skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setVisibility(View.VISIBLE);

    }

    /**
     * Runs on the UI thread after a successful sync. The image and video downloads are started
     * before the preferences are written, and the back office opens last.
     */
    private void startSyncProcess() {
        downloadImages();

        preferences.getInt("pref_need_sync", 0);
        // pref_need_sync is reset to 0. apply writes to disk asynchronously, but the in-memory
        // preferences update at once, so the next activity already reads the new values.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_need_sync", 0);

        // Records whether any Buttons row exists after the sync; for example, zero rows stores
        // false.
        editor.putBoolean("pref_use_items", new Select().from(Buttons.class).count() > 0);
        editor.apply();

        // Acknowledge pending sync command as completed successfully
        RDMCommandHandler.acknowledgePendingSyncCommand(this, true, null);

        // finish removes this screen, so back navigation from the back office does not return to
        // it.
        Intent b = new Intent(this, MainBackofficeActivity.class);
        startActivity(b);
        finish();
    }

    /**
     * The three customer display images are always passed on and saved under fixed names at JPEG
     * quality 100. The receipt logo and footer are passed on only when their print preference is
     * on, and are saved at quality 80 under names also read from preferences. An empty URL makes
     * downloadAndSaveImage return at once.
     */
    private void downloadImages() {
        // Stáhnout obrázky přímo do paměti přes URL
        String cudiOnsaleUrl = preferences.getString("pref_cudi_onsale_image_src", "");
        downloadAndSaveImage(cudiOnsaleUrl, "cudi_sale", 100);

        String cudiPaymentReceiveUrl = preferences.getString("pref_cudi_payment_receive_image_src", "");
        downloadAndSaveImage(cudiPaymentReceiveUrl, "cudi_payment_receive", 100);

        String cudiThankYouUrl = preferences.getString("pref_cudi_thanks_you_image_src", "");
        downloadAndSaveImage(cudiThankYouUrl, "cudi_thanks_you", 100);

        // Logo do paragonu
        if (preferences.getBoolean("pref_ticket_print_logo", false)) {
            String logoUrl = preferences.getString("pref_ticket_logo_src", "");
            String logoName = preferences.getString("pref_ticket_logo_src_name", "");
            downloadAndSaveImage(logoUrl, logoName, 80);
        }

        if (preferences.getBoolean("pref_ticket_print_footer", false)) {
            String footerUrl = preferences.getString("pref_ticket_footer_src", "");
            String footerName = preferences.getString("pref_ticket_footer_src_name", "");
            downloadAndSaveImage(footerUrl, footerName, 80);
        }

        // Stáhnout video pro customer display
        String welcomeVideoUrl = preferences.getString("pref_cudi_welcome_video_src", "");
        // Called even when the URL is empty, because downloadCustomerDisplayVideo treats an empty
        // URL as a request to delete the existing video.
        downloadCustomerDisplayVideo(welcomeVideoUrl);
    }

    /**
     * The target path comes from VideoDisplay.getSyncedPath; if it is null, nothing is queued.
     * Missing parent directories are created on the calling thread before any task is queued, so
     * the later tasks can write into them.
     */
    private void downloadCustomerDisplayVideo(final String videoUrl) {
        final String targetPath = VideoDisplay.getSyncedPath(this);
        if (targetPath == null) {
            SentryLogcatAdapter.e(TAG, "Cannot determine target path for customer display video (external storage unavailable)");
            return;
        }
        final File targetFile = new File(targetPath);
        File parentDir = targetFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Úklid starého videa z interního úložiště
        fileWriteExecutor.execute(() -> {
            // Removes the copy from the private "video" directory. Exceptions are swallowed so
            // that this cleanup never blocks the download. Because the executor is
            // single-threaded, this task finishes before the download task queued after it starts.
            try {
                File legacyFile = new File(new ContextWrapper(SyncActivity.this).getDir("video", Context.MODE_PRIVATE), "cudi_welcome.mp4");
                if (legacyFile.exists()) {
                    legacyFile.delete();
                }
            } catch (Exception ignored) {
            }
        });

        // With an empty URL, the existing target is deleted on the executor and no download
        // happens.
        if (TextUtils.isEmpty(videoUrl)) {
            // Pokud je URL prázdná, smaž existující soubor
            if (targetFile.exists()) {
                fileWriteExecutor.execute(targetFile::delete);
            }
            return;
        }

        // Stáhnout video v background vlákně (ne přes Utils.getBitmapFromURL)
        fileWriteExecutor.execute(() -> {
            // Allows 15 s to connect and 60 s between reads. Only HTTP 200 is accepted; any other
            // status, such as 404, is logged and leaves the existing video in place.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(videoUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    SentryLogcatAdapter.e(TAG, "Video download failed " + responseCode + " for " + videoUrl);
                    return;
                }

                // Stáhnout do dočasného souboru a pak přesunout
                File tmpFile = new File(parentDir, "cudi_welcome.mp4.tmp");
                // The download goes to a temporary file first, so an IOException during the copy
                // leaves the current target untouched. The loop copies in 8192-byte chunks until
                // read returns -1 at the end of the stream.
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(tmpFile), tmpFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }

                // Přesun na cílové místo
                if (targetFile.exists()) {
                    // File.renameTo is not guaranteed to replace an existing file, so the old one
                    // is deleted first; between these two steps no video exists at the target
                    // path.
                    targetFile.delete();
                }
                // A failed rename is only logged; the caller is not told.
                if (!tmpFile.renameTo(targetFile)) {
                    SentryLogcatAdapter.e(TAG, "Failed to move downloaded video to " + targetFile);
                }
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Failed to download video " + videoUrl, e);
                Sentry.captureException(e);
            } finally {
                // Runs on every exit path, including the early return for a status other than 200.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * An empty URL returns without touching any stored file. The bitmap arrives through the
     * Utils.getBitmapFromURL callback, and saving it is queued on fileWriteExecutor. The file goes
     * into the private "receipt" directory under imageName, and FileOutputStream truncates any
     * existing file of that name. quality is the JPEG quality, from 0 to 100.
     */
    private void downloadAndSaveImage(String imageUrl, String imageName, int quality) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // Stáhnout obrázek přímo do paměti
        Utils.getBitmapFromURL(imageUrl, new Utils.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // A null bitmap is logged and nothing is written, so the previously saved file
                // stays.
                if (bitmap == null) {
                    SentryLogcatAdapter.e(TAG, "Bitmap is null for URL: " + imageUrl);
                    return;
                }

                // Uložit bitmap do souboru mimo vlákno UI
                fileWriteExecutor.execute(() -> {
                    // The directory is resolved on the executor thread, so getDir's directory
                    // creation also stays off the UI thread.
                    ContextWrapper cw = new ContextWrapper(SyncActivity.this);
                    File directory = cw.getDir("receipt", Context.MODE_PRIVATE);
                    File myPath = new File(directory, imageName);

                    // SentryFileOutputStream - timing metrika zápisu souboru do Sentry Performance
                    try (FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(myPath), myPath)) {
                        // try-with-resources closes the stream even if compress fails.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                });
            }

            @Override
            public void onBitmapLoadFailed() {
                // A load failure is only logged; there is no retry, and any earlier file keeps its
                // content.
                SentryLogcatAdapter.e(TAG, "Failed to load bitmap from URL: " + imageUrl);
            }
        });
    }

    /**
     * Shows dialog when sync fails with options: Retry, Exit or Reset database
     */
    private void showSyncErrorDialog() {
        // Reached from onPostExecute when doInBackground returns false. lastSyncError holds the
        // message set by doInBackground's catch blocks, with a general text used when it is null.
        // cancelable(false) means back presses and outside taps do nothing, so the user must
        // choose one of the three buttons.
        SentryLogcatAdapter.e(TAG, "Sync failed - showing error dialog");

        String errorMessage = lastSyncError != null ? lastSyncError :
                "Synchronizace dat selhala. Zkontrolujte internetové připojení a zkuste to znovu.\n\n" +
                "Bez úspěšné synchronizace nebude aplikace fungovat správně.";

        // When called from the UI thread, runOnUiThread runs the block immediately.
        runOnUiThread(() -> {
            new MaterialDialog.Builder(this)
                    .title("Chyba synchronizace")
                    .content(errorMessage)
                    .positiveText("Zkusit znovu")
                    .negativeText("Ukončit aplikaci")
                    .neutralText("Resetovat databázi")
                    .cancelable(false)
                    .onPositive((dialog, which) -> {
                        SentryLogcatAdapter.e(TAG, "User chose to retry sync");
                        // A new task is required because an AsyncTask instance can be executed
                        // only once. The stored partial flag keeps the same update mode.
                        syncData = new SyncDataTask(partial);
                        syncData.execute();
                    })
                    .onNegative((dialog, which) -> {
                        SentryLogcatAdapter.e(TAG, "User chose to exit app");
                        // The clear-task flags remove every earlier screen, so the login screen
                        // starts a fresh back stack.
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    })
                    .onNeutral((dialog, which) -> {
                        SentryLogcatAdapter.e(TAG, "User chose to restart DB");
                        performRestartDb();
                    })
                    .show();
        });
    }

    /**
     * Uses the same forceUpdateDb intent as the catch in onCreate and as the task's restartDb
     * callback.
     */
    private void performRestartDb() {
        Intent reboot = new Intent(this, MainActivity.class);
        reboot.putExtra("forceUpdateDb", true);
        startActivity(reboot);
        finish();
    }

    /**
     * Marks the back office as offline on the application object, and acknowledges the sync
     * command as failed with a message before opening the back office.
     */
    private void errorResponse() {
        ((MyApplication) this.getApplication()).setBackoffice_online(false);

        // Acknowledge pending sync command with failure
        RDMCommandHandler.acknowledgePendingSyncCommand(this, false, "Sync failed - offline mode");

        Intent b = new Intent(this, MainBackofficeActivity.class);
        startActivity(b);
        finish();
    }

    @Override
    public void onBackPressed() {
        // cancel(true) interrupts the background thread. After cancellation, AsyncTask calls
        // onCancelled instead of onPostExecute, so neither syncFinished nor the error dialog runs,
        // and no sync command is acknowledged on this path.
        syncData.cancel(true);
        Intent b = new Intent(this, MainBackofficeActivity.class);
        startActivity(b);
        finish();
    }

    /**
     * Success entry point called from onPostExecute.
     */
    private void syncFinished() {
        startSyncProcess();
    }


    @Override
    public void onDestroy() {
        // Disconnects only a bus that is connected, and skips a null bus.
        if (customerDisplayBus != null && customerDisplayBus.isConnected()){
            customerDisplayBus.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void customerDisplayMessage(String message) {

    }

    @Override
    public void customerDisplayRequest() {

    }

    /**
     * Also acts as the listener for every sync step. Step callbacks are routed into
     * publishProgress, so label updates always happen on the UI thread. The task is executed with
     * no parameters, and its progress values are up to three strings, one for each label.
     */
    class SyncDataTask extends AsyncTask<JsonObject, String, Boolean> implements SyncData.SyncInterface {

        /**
         * Captured at construction, so later changes to the activity field do not affect a running
         * task.
         */
        private final boolean partialFlag;

        public SyncDataTask(boolean partial) {
            this.partialFlag = partial;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(JsonObject... params) {
            try {
                // The elapsed time since this point is sent to SyncFinish as "duration"; for
                // example, a 42-second sync sends 42000.
                long totalStart = System.currentTimeMillis();

                // The steps run in this order: options, elements, items, item dependents,
                // modifiers, customers, buttons, orders, finish. Each receives the same flag,
                // listener and skip button before start. An exception from any start skips every
                // later step and goes to the catch blocks.
                syncOptions = new SyncOptions(getApplicationContext());
                syncOptions.setPartialUpdate(partialFlag);
                syncOptions.setOnEventListner(this);
                syncOptions.setSkipButton(skipButton);
                syncOptions.start();


                publishProgress(getString(R.string.LoadingElements), "10%");
                // Write-ahead logging is switched on for the ActiveAndroid database before the
                // elements step. Logging before and after the switch records the journal mode
                // change.
                SQLiteDatabase db = Cache.openDatabase();
                WalDebugUtils.logWalStatus(getApplicationContext(), db, "smablesystemspos.db");
                db.enableWriteAheadLogging();
                WalDebugUtils.logJournalMode(db);
                syncElements = new SyncElements(getApplicationContext());
                syncElements.setPartialUpdate(partialFlag);
                syncElements.setOnEventListner(this);
                syncElements.setSkipButton(skipButton);
                syncElements.start();

                publishProgress(getString(R.string.LoadingItems), "30%");
                syncItems = new SyncItems(getApplicationContext());
                syncItems.setPartialUpdate(partialFlag);
                syncItems.setOnEventListner(this);
                syncItems.setSkipButton(skipButton);
                syncItems.start();

                // The items label is reused for the dependents step; only the percentage changes.
                publishProgress(getString(R.string.LoadingItems), "40%");
                syncItemDependents = new SyncItemDependents(getApplicationContext());
                syncItemDependents.setPartialUpdate(partialFlag);
                syncItemDependents.setOnEventListner(this);
                syncItemDependents.setSkipButton(skipButton);
                syncItemDependents.start();

                publishProgress(getString(R.string.LoadingModifier), "45%");
                syncModifiers = new SyncModifiers(getApplicationContext());
                syncModifiers.setPartialUpdate(partialFlag);
                syncModifiers.setOnEventListner(this);
                syncModifiers.setSkipButton(skipButton);
                syncModifiers.start();

                publishProgress(getString(R.string.LoadingCustomers), "50%");
                syncCustomers = new SyncCustomers(getApplicationContext());
                syncCustomers.setPartialUpdate(partialFlag);
                syncCustomers.setOnEventListner(this);
                syncCustomers.setSkipButton(skipButton);
                syncCustomers.start();

                publishProgress(getString(R.string.LoadingButtons), "70%");
                syncButtons = new SyncButtons(getApplicationContext());
                syncButtons.setPartialUpdate(partialFlag);
                syncButtons.setOnEventListner(this);
                syncButtons.setSkipButton(skipButton);
                syncButtons.start();

                publishProgress(getString(R.string.LoadingOrders), "90%");
                syncOrders = new SyncOrders(getApplicationContext());
                syncOrders.setPartialUpdate(partialFlag);
                syncOrders.setOnEventListner(this);
                syncOrders.setSkipButton(skipButton);
                syncOrders.start();

                publishProgress(getString(R.string.LoadingDone), "95%");
                // Yields a JSON object such as {"duration": 42000} for SyncFinish.
                JsonObject additional = new JsonObject();
                additional.addProperty("duration", System.currentTimeMillis() - totalStart);

                syncFinish = new SyncFinish(getApplicationContext());
                syncFinish.addAdditionalData(additional);
                syncFinish.setPartialUpdate(partialFlag);
                syncFinish.setOnEventListner(this);
                syncFinish.setSkipButton(skipButton);
                syncFinish.start();

                // Published only after the finish step returns without throwing.
                publishProgress(getString(R.string.LoadingDone), "100%");


            } catch (SQLiteException e) {
                // Catch database-specific errors
                lastSyncError = "Chyba databáze: " + e.getMessage() + "\n\nMůže pomoci resetování databáze.";
                // SQLiteException is caught before the general Exception, so database failures get
                // the message that suggests a database reset.
                SentryLogcatAdapter.e(TAG, "SQLiteException during sync", e);
                Sentry.captureException(e);
                // A single value updates only mainText; the percentage and the step message keep
                // their last text.
                publishProgress("Chyba databáze při synchronizaci");
                return false;
            } catch (NetworkOnMainThreadException e) {
                // Catch network errors
                lastSyncError = "Chyba sítě: Nelze provést síťovou operaci na hlavním vláknu.\n\nZkuste to znovu.";
                SentryLogcatAdapter.e(TAG, "NetworkOnMainThreadException during sync", e);
                Sentry.captureException(e);
                publishProgress("Chyba sítě při synchronizaci");
                return false;
            } catch (Exception e) {
                // Catch general errors
                lastSyncError = "Neočekávaná chyba: " + e.getMessage() + "\n\nZkuste synchronizaci znovu nebo resetujte databázi.";
                SentryLogcatAdapter.e(TAG, "Exception during sync", e);
                Sentry.captureException(e);
                publishProgress("Chyba při synchronizaci: " + e.getMessage());
                return false;
            }
            // Reached only when every step has returned without an exception.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Null or empty entries are skipped so that callers can update one label alone; for
            // example, message() sends (null, null, text) and leaves the main text and percentage
            // unchanged.
            if (progress.length > 0 && !TextUtils.isEmpty(progress[0])) {
                mainText.setText(progress[0]);
            }
            if (progress.length > 1 && !TextUtils.isEmpty(progress[1])) {
                additionalText.setText(progress[1]);
            }
            if (progress.length > 2 && !TextUtils.isEmpty(progress[2])) {
                secondaryText.setText(progress[2]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground returns only true or false, so unboxing here never meets null.
            if (result) {
                syncFinished();
            } else {
                showSyncErrorDialog();
            }
        }

        @Override
        public void message(String message) {
            // Step messages go only to secondaryText.
            publishProgress(null, null, message);
        }

        @Override
        public void updateStatus(String... progress) {
            // Callers must pass at least two values. The empty third value is skipped by
            // onProgressUpdate, so secondaryText keeps its last message.
            publishProgress(progress[0], progress[1], "");
        }

        @Override
        public void restApiMessage(String message) {
            publishProgress(null, null, message);
        }

        /**
         * Same restart as performRestartDb. Cancelling interrupts the task, so the steps left stop
         * at their next request and the finished task opens no other screen.
         */
        @Override
        public void restartDb() {
            cancel(true);
            Intent reboot = new Intent(SyncActivity.this, MainActivity.class);
            reboot.putExtra("forceUpdateDb", true);
            startActivity(reboot);
            finish();
        }

        @Override
        public void syncException(Exception e) {
            // Only updates mainText. It neither stops the remaining steps nor sets lastSyncError,
            // so whether the sync fails still depends on doInBackground.
            publishProgress("Chyba při synchronizaci: " + e.getMessage());
        }

        @Override
        public void internetException(NetworkOnMainThreadException e) {
            // Unlike syncException, reports the exception to Sentry before showing a fixed
            // connection hint.
            Sentry.captureException(e);
            publishProgress("Chyba při synchronizaci: zkontrolujte prosím internetové připojení");
        }
    }
}
