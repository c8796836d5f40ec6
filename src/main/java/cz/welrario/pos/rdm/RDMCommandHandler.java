/*
 * Carries out remote device management commands and reports each outcome to the backoffice as an
 * acknowledgement. Commands arrive through handleCommand, either pushed or listed by
 * fetchPendingCommands. sync, reset and report_status are handled directly, upload_logs sends the
 * app's log, and any other type is acknowledged as failed. Network work runs one job at a time on
 * a shared single-thread executor. A sync is acknowledged later, through the id stored in the
 * preferences, once SyncActivity finishes. setCredentials must run before commands, because
 * acknowledgements and uploads send its token and register id.
 */
package cz.welrario.pos.rdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.welrario.pos.Constant;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.workers.DeviceStatusWorker;

import retrofit2.Response;

/**
 * Runs remote device management commands (pushed, or fetched with GET /rdm/commands) and
 * acknowledges each with POST /rdm/commands/{id}/ack {success, message, register_id}.
 * "sync": MainBackofficeActivity syncs on the RDM_COMMAND broadcast and SyncActivity acknowledges
 * it; "reset": rdm_pending_reset, MainActivity signs out at the next start; "report_status":
 * POST /rdm/status; "upload_logs": the app's logcat to POST /rdm/logs.
 */
public class RDMCommandHandler {

    private static final String TAG = "RDMCommandHandler";
    private static final String PREF_PENDING_SYNC = "rdm_pending_sync_command";
    /**
     * Static, so acknowledgements from every instance, including acknowledgePendingSyncCommand,
     * run one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);
    private String authToken;
    private String registerId;

    public RDMCommandHandler(Context context) {
        // Keeps the application context, so the handler can run its background work after the
        // calling activity is gone.
        this.context = context.getApplicationContext();
    }

    public void setCredentials(String authToken, String registerId) {
        this.authToken = authToken;
        this.registerId = registerId;
    }

    public void handleCommand(String commandId, String commandType, JsonObject payload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (commandType) {
            case "sync":
                // Only the id is stored here. Only one sync can wait, so a second sync replaces
                // the first, which is then never acknowledged.
                prefs.edit().putString(PREF_PENDING_SYNC, commandId).apply();
                break;
            case "reset":
                // commit writes the flag to disk before the acknowledgement is queued, so the flag
                // exists before the server is told about the reset.
                prefs.edit().putBoolean("rdm_pending_reset", true).commit();
                executor.execute(() -> acknowledge(commandId, true, "Reset at next start"));
                break;
            case "report_status":
                // The acknowledgement carries the boolean result of the status report.
                executor.execute(() -> acknowledge(commandId, DeviceStatusWorker.report(context, authToken), null));
                break;
            case "upload_logs":
                executor.execute(() -> acknowledge(commandId, uploadLogs(commandId), null));
                break;
            default:
                executor.execute(() -> acknowledge(commandId, false, "Unknown command " + commandType));
        }
    }

    /**
     * Acknowledges the sync command that SyncActivity has just carried out, if one is pending.
     */
    public static void acknowledgePendingSyncCommand(Context context, boolean success, String message) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String commandId = prefs.getString(PREF_PENDING_SYNC, null);
        if (commandId == null) {
            return;
        }
        prefs.edit().remove(PREF_PENDING_SYNC).apply();
        RDMCommandHandler handler = new RDMCommandHandler(context);
        // Credentials come from the preferences, because no handler from handleCommand is at hand
        // here.
        handler.setCredentials(prefs.getString("pref_auth_token", null), prefs.getString("pref_register_cloud_id", null));
        executor.execute(() -> handler.acknowledge(commandId, success, message));
    }

    /**
     * Fetches the commands not yet acknowledged by this register and runs them as pushed ones
     * (broadcast RDM_COMMAND, then handleCommand). Blocking.
     */
    public void fetchPendingCommands() throws IOException {
        // execute blocks, so this must run off the main thread.
        Response<JsonObject> response = api.getPendingCommands(authToken, deviceId()).execute();
        JsonObject body = response.body();
        // Does nothing when the HTTP call fails, the body is missing, err is not 0, or data is not
        // an array.
        if (!response.isSuccessful() || body == null || body.get("err").getAsInt() != 0 || !body.get("data").isJsonArray()) {
            return;
        }
        String pendingSync = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PENDING_SYNC, null);
        for (JsonElement element : body.getAsJsonArray("data")) {
            JsonObject command = element.getAsJsonObject();
            String id = command.get("id").getAsString();
            String type = command.get("command_type").getAsString();
            // A sync waiting for SyncActivity is not started again.
            if (id.equals(pendingSync)) {
                continue;
            }
            JsonObject payload = command.has("payload") && command.get("payload").isJsonObject() ? command.getAsJsonObject("payload") : null;
            Intent intent = new Intent(Constant.INTENT_RDM_COMMAND).putExtra("command_id", id).putExtra("command_type", type);
            if (payload != null) {
                intent.putExtra("payload", payload.toString());
            }
            // The broadcast goes out before handleCommand, so MainBackofficeActivity can start a
            // sync while the id is being stored.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            handleCommand(id, type, payload);
        }
    }

    private boolean uploadLogs(String commandId) {
        StringBuilder logs = new StringBuilder();
        try {
            // -d dumps the log and exits instead of following it, and -t 2000 limits the dump to
            // the last 2000 lines.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "2000"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logs.append(line).append('\n');
                }
            }
            JsonObject body = new JsonObject();
            body.addProperty("command_id", commandId);
            body.addProperty("logs", logs.toString());
            // The result is the upload's HTTP success. An IOException from reading or sending
            // makes it false.
            return api.uploadLogs(authToken, deviceId(), body).execute().isSuccessful();
        } catch (IOException e) {
            Log.w(TAG, "logs not uploaded: " + e);
            return false;
        }
    }

    private void acknowledge(String commandId, boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        body.addProperty("register_id", registerId);
        try {
            // The response is not checked, and an IOException is only logged, so the command stays
            // unacknowledged and fetchPendingCommands will list it again.
            api.acknowledgeCommand(authToken, deviceId(), commandId, body).execute();
        } catch (IOException e) {
            Log.w(TAG, "command " + commandId + " not acknowledged: " + e);
        }
    }

    private String deviceId() {
        // Every command call identifies the register by the device's ANDROID_ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
