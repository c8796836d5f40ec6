/*
 * log inserts each event with a raw SQLite insert and then queues a flush on one background
 * thread, so a failed send leaves the rows for the flush after the next log call. flush is
 * synchronized on the class, so a queued run and a direct call never read and send the table at
 * the same time. Rows are deleted only up to the last id sent, which keeps events inserted during
 * the request.
 */
package cz.welrario.pos.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.PosEvent;

import io.sentry.Sentry;

import retrofit2.Response;

/**
 * Audit log of the cash desk (voids, removed lines, manager PINs, drawer, payments). Each event is
 * stored as a PosEvent row at once and sent with POST /pos/events; rows are deleted when the
 * backoffice has accepted them, so events logged offline go with the next send.
 */
public class PosEventLogger {

    private static final String TAG = "PosEventLogger";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void log(String eventType, Long orderId, Long employeeId, Double amount, String reason, JsonObject payload) {
        Context context = MyApplication.getAppContext();
        // Without an application context the event is dropped, not stored.
        if (context == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("event_type", eventType);
        values.put("order_id", orderId);
        values.put("employee_id", employeeId);
        values.put("amount", amount);
        values.put("reason", reason);
        values.put("payload", payload == null ? null : payload.toString());
        values.put("created_at", System.currentTimeMillis());
        // A failed insert is reported to Sentry and no flush is queued.
        try {
            Cache.openDatabase().insert(Cache.getTableInfo(PosEvent.class).getTableName(), null, values);
        } catch (RuntimeException e) {
            Sentry.captureException(e);
            return;
        }
        sender.execute(() -> flush(context));
    }

    /**
     * Sends the stored events (at most 200 a time). Runs on the calling thread.
     */
    public static synchronized void flush(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_token", null);
        // Without a stored auth token nothing is read or sent; the rows wait.
        if (token == null) {
            return;
        }
        TableInfo table = Cache.getTableInfo(PosEvent.class);
        SQLiteDatabase db = Cache.openDatabase();
        JsonArray events = new JsonArray();
        long lastId = 0;
        // Oldest rows go first by id, so with 250 rows stored one flush sends the 200 lowest ids
        // and leaves 50 for a later flush.
        try (Cursor c = db.rawQuery("SELECT " + table.getIdName() + ", event_type, order_id, employee_id, amount, reason, payload, created_at FROM "
                + table.getTableName() + " ORDER BY " + table.getIdName() + " LIMIT 200", null)) {
            while (c.moveToNext()) {
                // lastId ends as the highest id in the batch and bounds the delete.
                lastId = c.getLong(0);
                JsonObject event = new JsonObject();
                event.addProperty("event_type", c.getString(1));
                event.addProperty("order_id", c.isNull(2) ? null : c.getLong(2));
                event.addProperty("employee_id", c.isNull(3) ? null : c.getLong(3));
                event.addProperty("amount", c.isNull(4) ? null : c.getDouble(4));
                event.addProperty("reason", c.getString(5));
                // payload is stored as JSON text and parsed back into an object; a null column
                // becomes JSON null.
                event.add("payload", c.isNull(6) ? null : JsonParser.parseString(c.getString(6)));
                event.addProperty("created_at", c.getLong(7));
                events.add(event);
            }
        }
        if (events.size() == 0) {
            return;
        }
        JsonObject body = new JsonObject();
        body.add("events", events);
        // The device's ANDROID_ID identifies the register to the backoffice.
        String register = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            Response<JsonObject> response = ServiceGenerator.createService(WelrarioAPI.class)
                    .sendPosEvents(token, register, body).execute();
            // A missing err field makes getAsInt throw, which the catch below handles, so those
            // rows are kept.
            if (response.isSuccessful() && response.body() != null && response.body().get("err").getAsInt() == 0) {
                db.delete(table.getTableName(), table.getIdName() + " <= ?", new String[]{String.valueOf(lastId)});
            }
        } catch (Exception e) {
            // Network and parse failures are only logged; the rows stay for a later flush.
            Log.d(TAG, "events not sent: " + e);
        }
    }
}
