/*
 * Gives subclasses shared access to settings and the backend through a passed Context. The
 * constructor opens the default SharedPreferences, which getAuthToken reads. getInterfaceService
 * builds a Retrofit client for the back-office API. getUniqueDeviceId reads the Android ID through
 * the same Context.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Model;

import cz.welrario.pos.api.WelrarioAPI;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseController extends AppCompatActivity {
    protected Context context;
    protected Model model;
    protected SharedPreferences preferences;

    /**
     * All lookups go through this passed Context rather than the activity's own, so it must be set
     * before any getter is called.
     */
    public BaseController(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit instance. In debug builds, BODY logging
     * writes full request and response bodies to the log. Connect, read and write each time out after 30 seconds.
     */
    public WelrarioAPI getInterfaceService() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Requests resolve against the fixed back-office base URL, and JSON bodies are converted
        // with Gson.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(Constant.BACKOFFICE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return restAdapter.create(WelrarioAPI.class);
    }

    public String getAuthToken() {
        // Returns null when no token has been stored under this key.
        return preferences.getString("pref_auth_token", null);
    }

    public String getUniqueDeviceId() {
        // The Android ID is stable per device and, on newer Android versions, per app signing key;
        // a factory reset changes it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
