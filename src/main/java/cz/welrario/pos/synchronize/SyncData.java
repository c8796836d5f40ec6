/*
 * Base for one paged sync step. It registers itself as the listener of a SyncBase, and the
 * constructor reads the device id, the stored auth token and the app version. It forwards SyncBase
 * events to a SyncInterface listener, which must be set before any event arrives. Here init,
 * processData and finished do nothing unless skipped is set: start calls init, hasNextPage raises
 * page and calls init again, and recoverable errors retry init after two seconds on the main
 * looper. A skip button sets the skipped flag, so the next init or page boundary calls finished
 * instead of continuing.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

public class SyncData implements SyncBase.SyncInterface
{
    // tasks and services
    protected SyncInterface onEventListner;
    protected SyncBase syncBase;
    protected WelrarioAPI taskService = ServiceGenerator.createService(WelrarioAPI.class);
    protected String authToken = "";
    protected String deviceId = "";
    protected String versionManifest = "";
    protected String versionCode = "";
    /**
     * Page of the current request, starting at 1 and raised by one in hasNextPage; this class
     * never resets it.
     */
    protected int page = 1;
    /**
     * Set by the skip button and cleared by setSkipButton; init and hasNextPage check it to end
     * the step through finished.
     */
    protected boolean skipped = false;
    protected JsonObject additionalData;
    protected boolean partialUpdate = false;

    // layout tools
    protected Context context = null;
    protected Button skipButton = null;

    // data types
    public static final String SYNC_DATA_TYPE_ELEMENTS = "elements";
    public static final String SYNC_DATA_TYPE_BUTTONS = "buttons";
    public static final String SYNC_DATA_TYPE_ITEM_DEPENDENTS = "item_dependents";
    public static final String SYNC_DATA_TYPE_CUSTOMERS = "customers";
    public static final String SYNC_DATA_TYPE_ORDERS = "orders";
    public static final String SYNC_DATA_TYPE_SETTINGS = "settings";
    public static final String SYNC_DATA_TYPE_MODIFIERS = "modifiers";
    public static final String SYNC_DATA_TYPE_ITEMS = "items";
    public static final String SYNC_DATA_TYPE_FINISH = "finish";

    public SyncData(Context context)
    {
        this.context = context;
        syncBase = new SyncBase(context);
        syncBase.setOnEventListner(this);
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        android.content.SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Null when no token was stored, because null is the default passed here.
        authToken = mSharedPreferences.getString("pref_auth_token", null);
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionManifest = pInfo.versionName;
            // The integer version code is kept as its decimal string, e.g. 42 becomes "42".
            versionCode = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, both version fields keep their initial values.
            e.printStackTrace();
        }
    }

    public void setOnEventListner(SyncInterface onEventListner)
    {
        this.onEventListner = onEventListner;
    }

    public interface SyncInterface
    {
        void internetException(NetworkOnMainThreadException ex);

        void message(String message);

        void restApiMessage(String message);

        void syncException(Exception ex);

        void restartDb();

        void updateStatus(String... status);
    }

    /**
     * Empty in this class, so calling it here has no effect; the same holds for finished.
     */
    public void processData(JsonElement data)
    {

    }

    public void finished()
    {

    }

    @Override
    public void hasNextPage()
    {
        // Example: page 1 reports a next page with no skip, so page becomes 2 and init runs again;
        // once skipped, the step finishes at this boundary.
        if (skipped)
        {
            finished();
        } else
        {
            page++;
            init();
        }
    }

    @Override
    public void restApiMessage(String message)
    {
        onEventListner.message(message);
        // A message from the REST API is shown and the same page is requested again after the
        // delay.
        tryAgain();
    }

    @Override
    public void restApiUnauthorized()
    {
        // An authorization failure is reported and the step ends without a retry.
        onEventListner.message("restApiUnauthorized 401");
        finished();
    }

    @Override
    public void restApiUnexpected(int code)
    {
        onEventListner.message("restApiUnexpected " + code);
        // Status 500 or above ends the step; lower codes, e.g. 404, are retried after the delay.
        if (code >= 500)
        {
            finished();
        } else
        {
            tryAgain();
        }
    }

    @Override
    public void restartDb()
    {
        onEventListner.restartDb();
    }

    @Override
    public void internetException(NetworkOnMainThreadException ex)
    {
        onEventListner.internetException(ex);
    }

    @Override
    public void syncException(Exception ex)
    {
        onEventListner.syncException(ex);
    }

    public void start()
    {
        init();
    }

    public void addAdditionalData(JsonObject jsonObject)
    {
        this.additionalData = jsonObject;
    }

    protected void tryAgain()
    {
        // Runs init on the main looper after 2000 ms; every call schedules one more attempt, with
        // no retry limit in this class.
        retryHandler.postDelayed(this::init, 2000L);
    }

    public void init()
    {
        // In this class init only ends the step when a skip was requested; otherwise it does
        // nothing.
        if (skipped)
        {
            finished();
        }
    }

    public boolean isPartialUpdate()
    {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate)
    {
        this.partialUpdate = partialUpdate;
    }

    /**
     * Bound to the main looper, so retries and skip-button view updates all run on the UI thread.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    public Button getSkipButton()
    {
        return skipButton;
    }

    public void setSkipButton(Button skipButton)
    {
        this.skipButton = skipButton;
        // A new button clears any earlier skip request; its view setup is posted to the main
        // looper, so callers need not be on the UI thread.
        skipped = false;
        retryHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                skipButton.setEnabled(true);
                skipButton.setText(R.string.sync_pos_skip_loading);
                skipButton.setOnClickListener(handlerSkipButton);
            }
        });
    }

    public View.OnClickListener handlerSkipButton = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The flag is set at once, but the step ends only when init or hasNextPage next checks
            // it, so the data being processed still completes. The button is disabled and the user
            // is asked to wait.
            skipped = true;
            retryHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    skipButton.setEnabled(false);
                    skipButton.setText("Přeskakování, prosím počkejte...");
                    Toast.makeText(context, "Aktuální část bude přeskočena po dokončení zpracování dat. Prosím počkejte...", Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
