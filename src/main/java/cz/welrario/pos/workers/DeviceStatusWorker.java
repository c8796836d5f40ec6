/*
 * Runs as a WorkManager job in gated steps. It reads the auth token, posts a device status
 * snapshot through report, and only when the backoffice accepts it flushes PosEventLogger and has
 * RDMCommandHandler fetch pending commands with the same token and the register cloud id. A failed
 * step returns retry, which reruns the whole sequence from the status report. report is static, so
 * it needs only a Context and a token, with no worker instance.
 */
package cz.welrario.pos.workers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.io.IOException;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.rdm.RDMCommandHandler;
import cz.welrario.pos.utils.NetworkUtils;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;

import retrofit2.Response;

/**
 * Every 15 minutes (MyApplication): reports the device state with POST /rdm/status, sends the
 * stored audit events and runs the pending RDM commands. Does nothing while signed out.
 */
public class DeviceStatusWorker extends Worker {

    public DeviceStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("pref_auth_token", null);
        // A missing token means signed out. Returning success ends this run without any retry
        // backoff.
        if (token == null) {
            return Result.success();
        }
        // A rejected or failed report stops the run before events are flushed or commands fetched.
        if (!report(context, token)) {
            return Result.retry();
        }
        PosEventLogger.flush(context);
        RDMCommandHandler handler = new RDMCommandHandler(context);
        handler.setCredentials(token, prefs.getString("pref_register_cloud_id", null));
        try {
            // An IOException here returns retry, and the next attempt repeats the status report
            // and the flush as well.
            handler.fetchPendingCommands();
        } catch (IOException e) {
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * POST /rdm/status; true when the backoffice accepted it.
     */
    public static boolean report(Context context, String token) {
        JsonObject status = new JsonObject();
        try {
            // If the package lookup fails, app_version and version_code are left out of the
            // payload and the rest is still sent.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            status.addProperty("app_version", info.versionName);
            status.addProperty("version_code", info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        status.addProperty("android_sdk", Build.VERSION.SDK_INT);
        status.addProperty("manufacturer", Build.MANUFACTURER);
        status.addProperty("model", Build.MODEL);
        status.addProperty("serial_number", Utils.getSerialNumber());
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Integer percentage: level 45 of scale 100 gives 45, and level 3 of scale 7 gives 300
            // / 7 = 42. A missing level yields -1 and a missing scale counts as 100. Math.max
            // stops a scale of 0 from dividing by zero.
            status.addProperty("battery_level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / Math.max(1, battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)));
            status.addProperty("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        status.addProperty("free_storage", new StatFs(context.getFilesDir().getPath()).getAvailableBytes());
        status.addProperty("ip_address", NetworkUtils.getIPAddress(true));
        // Counts local orders still flagged need_send_to_bo.
        status.addProperty("pending_orders", new Select().from(Orders.class).where("need_send_to_bo = ?", true).count());
        status.addProperty("time", System.currentTimeMillis());
        try {
            Response<JsonObject> response = ServiceGenerator.createService(WelrarioAPI.class).reportDeviceStatus(token,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), status).execute();
            // Accepted means an HTTP success with a body whose err field is 0. Any other err value
            // counts as rejected.
            return response.isSuccessful() && response.body() != null && response.body().get("err").getAsInt() == 0;
        } catch (IOException e) {
            return false;
        }
    }
}
