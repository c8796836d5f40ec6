/*
 * Executes one backoffice call of a sync step and sends its parsed answer to the step's
 * SyncInterface. An HTTP error, an err code or an exception each goes to its own listener method.
 * Each page's data is stored in one ActiveAndroid transaction. For the settings call, saveSettings
 * runs before processData, inside that same transaction. saveSettings writes typed values into the
 * default preferences and each list into its table through upsert, which matches rows by cloud id.
 * A shared Base activity, created on the main thread, provides the step savers' save methods. The
 * static helpers eachRow, upsert, ref and localId are package-visible for those savers.
 */
package cz.welrario.pos.synchronize;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import cz.welrario.pos.Base;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs one backoffice call of a sync step and hands the answer {err, msg, data, page, pages} to
 * the step: data to processData (in one transaction), then hasNextPage while page < pages, else
 * finished. The /sync-pos/settings answer is stored here: its typed settings into the preferences
 * and its lists into their tables. The call blocks; failures on the sync task's thread are
 * rethrown so SyncActivity shows its error dialog, on the main thread (retries) they are reported.
 */
public class SyncBase {

    /**
     * Only one of finished, hasNextPage, or the error methods is called for each call.
     */
    public interface SyncInterface {
        void processData(JsonElement data);

        void hasNextPage();

        void finished();

        void restApiMessage(String message);

        void restApiUnauthorized();

        void restApiUnexpected(int code);

        void restartDb();

        void internetException(NetworkOnMainThreadException ex);

        void syncException(Exception ex);
    }

    /**
     * Static, so every SyncBase in the process shares one Base.
     */
    private static Base base;
    private final Context context;
    private SyncInterface onEventListner;

    public SyncBase(Context context) {
        this.context = context;
        // Creating the Base early means a main-thread hop never happens while a transaction is
        // open.
        base();
    }

    public void setOnEventListner(SyncInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void callApi(Call<JsonObject> call) {
        // Decides whether failures are rethrown (sync task thread) or only reported (main thread).
        boolean inTask = Looper.myLooper() != Looper.getMainLooper();
        try {
            Response<JsonObject> response = call.execute();
            JsonObject body = response.body();
            // 401 is checked before the generic failure, so an expired login gets its own
            // callback.
            if (response.code() == 401) {
                onEventListner.restApiUnauthorized();
            } else if (!response.isSuccessful() || body == null) {
                onEventListner.restApiUnexpected(response.code());
            } else if (body.get("err").getAsInt() != 0) {
                // Uses the server's msg when present, else "err " plus the code, for example "err
                // 3".
                onEventListner.restApiMessage(body.has("msg") ? body.get("msg").getAsString() : "err " + body.get("err"));
            } else {
                JsonElement data = body.get("data");
                // A null or missing data field skips storing, but paging still continues.
                if (data != null && !data.isJsonNull()) {
                    ActiveAndroid.beginTransaction();
                    try {
                        if (call.request().url().encodedPath().endsWith("/sync-pos/settings")) {
                            saveSettings(data.getAsJsonObject());
                        }
                        onEventListner.processData(data);
                        // Marked successful only when both saves complete. If either throws,
                        // endTransaction in the finally block rolls the whole page back.
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
                // Page 1 of 3 asks for the next page; page 3 of 3, or an answer without pages,
                // finishes the step.
                if (body.has("pages") && body.get("page").getAsInt() < body.get("pages").getAsInt()) {
                    onEventListner.hasNextPage();
                } else {
                    onEventListner.finished();
                }
            }
        } catch (NetworkOnMainThreadException e) {
            onEventListner.internetException(e);
        } catch (IOException e) {
            // Reported first; on the task thread it is then thrown as an IllegalStateException, so
            // the caller also stops.
            onEventListner.syncException(e);
            if (inTask) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } catch (RuntimeException e) {
            if (inTask) {
                throw e;
            } else if (e instanceof SQLiteException) {
                onEventListner.restartDb();
            } else {
                onEventListner.syncException(e);
            }
        }
    }

    /**
     * The Base whose save*ByJson methods store the rows. It is an activity, so it is made on the
     * main thread (before any sync transaction is open).
     */
    Base base() {
        if (base == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                base = new Base();
            } else {
                // Off the main thread, the Base is built on the main looper, and this thread
                // blocks in get until it exists. Construction errors become an
                // IllegalStateException.
                FutureTask<Base> task = new FutureTask<>(Base::new);
                new Handler(Looper.getMainLooper()).post(task);
                try {
                    base = task.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return base;
    }

    /**
     * Saves each row of a page; a row the saver rejects is reported and skipped, so the others
     * still load. Database errors end the step.
     */
    static void eachRow(JsonElement data, Consumer<JsonElement> saver) {
        // The data must be a JSON array; anything else throws before any row is saved.
        for (JsonElement row : data.getAsJsonArray()) {
            try {
                saver.accept(row);
            } catch (SQLiteException e) {
                // Rethrown so callApi rolls back the page's transaction and reports the error.
                throw e;
            } catch (RuntimeException e) {
                Log.w("SyncBase", "row skipped: " + row, e);
                Sentry.captureException(e);
            }
        }
    }

    private void saveSettings(JsonObject data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (JsonObject setting : rows(data, "settings")) {
            String key = setting.get("key").getAsString();
            String type = setting.get("type").getAsString();
            JsonElement value = setting.get("value");
            // A JSON null removes the key, so the app reads its default again.
            if (value == null || value.isJsonNull()) {
                editor.remove(key);
            } else if (type.equals("boolean")) {
                editor.putBoolean(key, value.getAsBoolean());
            } else if (type.equals("int")) {
                editor.putInt(key, value.getAsInt());
            } else if (type.equals("long")) {
                editor.putLong(key, value.getAsLong());
            } else {
                // Any other type is stored as a string. An object or array is stored as its JSON
                // text, for example {"a":1}.
                editor.putString(key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        // apply writes asynchronously and is not part of the database transaction, so a
        // rolled-back page keeps its preference changes.
        editor.apply();

        for (JsonObject row : rows(data, "taxes")) {
            upsert(Taxes.class, "cloudId", row, "name", "tax", "used", "default_tax");
        }
        for (JsonObject row : rows(data, "exchange_rates")) {
            upsert(ExchangeRates.class, "cloudId", row, "name", "currency_code", "currency_symbol", "rate", "active");
        }
        for (JsonObject row : rows(data, "payment_options")) {
            upsert(PaymentOptions.class, "cloudId", row, "name", "cash_tender", "internal", "maxRefundable=max_refundable",
                    "receive_calc", "used", "tips", "refundable", "data", "ordinal_number");
        }
        for (JsonObject row : rows(data, "transport_options")) {
            upsert(TransportOptions.class, "cloudId", row, "name", "transport_type_id");
        }
        for (JsonObject row : rows(data, "element_categories")) {
            upsert(ElementCategory.class, "cloud_id", row, "name");
        }
        for (JsonObject row : rows(data, "discounts")) {
            upsert(Discounts.class, "cloud_id", row, "name", "description", "value", "is_active", "schedule_days",
                    "schedule_time_from", "schedule_time_to", "valid_from", "valid_to");
        }
        for (JsonObject row : rows(data, "table_categories")) {
            upsert(TableCategories.class, "cloud_id", row, "name", "ordinal_number", "activated");
        }
        for (JsonObject row : rows(data, "floor_plans")) {
            upsert(FloorPlans.class, "cloud_id", row, "name", "activated");
        }
        for (JsonObject row : rows(data, "tables")) {
            // Table categories are saved above, so category_id resolves to a local id here. An
            // unknown id stores NULL.
            row.add("category", ref(TableCategories.class, "cloud_id", row.get("category_id")));
            upsert(Tables.class, "cloud_id", row, "name", "activated", "ordinal_number", "color", "takeaway", "capacity",
                    "shape", "width", "height", "rotation", "position_x", "position_y", "section_id", "floor_plan_id",
                    "status", "category");
        }
        SQLiteDatabase db = Cache.openDatabase();
        String authorizations = Cache.getTableInfo(EmployeeAuthorization.class).getTableName();
        for (JsonObject row : rows(data, "employees")) {
            long employee = upsert(Employees.class, "cloudId", row, "pin", "firstname", "surname", "active", "barcode",
                    "token", "backoffice_manager", "backoffice_warehouse", "admin", "manager", "need_changelog",
                    "need_time_clock", "max_discount_in_percent");
            // The employee's authorizations are replaced, not merged: old rows are deleted and
            // each listed id is inserted again.
            db.delete(authorizations, "employee = ?", new String[]{String.valueOf(employee)});
            for (JsonElement authorization : array(row, "authorizations")) {
                ContentValues values = new ContentValues();
                values.put("employee", employee);
                values.put("authorization_id", authorization.getAsInt());
                db.insert(authorizations, null, values);
            }
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String printers = Cache.getTableInfo(Printers.class).getTableName();
        for (JsonObject row : rows(data, "printers")) {
            // Local printers of other registers are not this one's; a printer this register sent
            // up (cloud_id 0) gets its cloud id.
            if (!bool(row, "cloud") && row.has("device") && !row.get("device").isJsonNull() && !row.get("device").getAsString().equals(device)) {
                continue;
            }
            ContentValues link = new ContentValues();
            link.put("cloud_id", row.get("id").getAsLong());
            // Gives the new cloud id to the matching local row, by name and MAC address, so the
            // upsert below updates that row instead of inserting a duplicate.
            db.update(printers, link, "cloud_id = 0 AND printer_name = ? AND mac_adress = ?",
                    new String[]{string(row, "printer_name"), string(row, "mac_adress")});
            upsert(Printers.class, "cloud_id", row, "device_name", "cloud", "devtype", "product_id", "mac_adress",
                    "printer_model", "printer_name", "width_of_paper", "amount_chars_on_line", "printer_type", "codepage",
                    "end_lines", "clip_to", "active=activated", "without_accent", "beeper", "cash_drawer");
        }
        String programItems = Cache.getTableInfo(LoyaltyProgramItem.class).getTableName();
        for (JsonObject row : rows(data, "loyalty_programs")) {
            long program = upsert(LoyaltyProgram.class, "cloud_id", row, "name", "number_of_stamps");
            // As with authorizations, the program's items are rebuilt, and a missing stamps value
            // counts as 1.
            db.delete(programItems, "loyalty_program = ?", new String[]{String.valueOf(program)});
            for (JsonElement item : array(row, "items")) {
                ContentValues values = new ContentValues();
                values.put("loyalty_program", program);
                values.put("item_id", item.getAsJsonObject().get("item_id").getAsLong());
                values.put("stamps", item.getAsJsonObject().has("stamps") ? item.getAsJsonObject().get("stamps").getAsInt() : 1);
                db.insert(programItems, null, values);
            }
        }
        if (data.has("customer_display") && data.get("customer_display").isJsonObject()) {
            // A null key updates the table's single row, or inserts it when the table is empty.
            upsert(CustomerDisplay.class, null, data.getAsJsonObject("customer_display"), "enable", "color_background",
                    "color_font", "store_name", "store_name_second_line", "welcome_first_line", "welcome_second_line",
                    "welcome_third_line", "welcome_fourth_line", "thanks_first_line", "thanks_second_line",
                    "thanks_third_line", "thanks_fourth_line", "diacritics");
        }
    }

    /**
     * Writes row into the table of type: the row whose key column equals row.id is updated, or a
     * new one inserted (key null: the table's single row). cols are "column" or "column=json_key";
     * keys the row lacks are left as they are. Returns the local id.
     */
    static long upsert(Class<? extends Model> type, String key, JsonObject row, String... cols) {
        TableInfo table = Cache.getTableInfo(type);
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        // The key column also receives row.id as a string, so an inserted row can be found by its
        // cloud id later.
        String[] args = key == null ? null : new String[]{row.get("id").getAsString()};
        if (key != null) {
            values.put(key, args[0]);
        }
        for (String col : cols) {
            // "active=activated" writes the JSON key activated to the column active; a plain name
            // uses the same name for both.
            String[] names = col.split("=");
            JsonElement value = row.get(names[names.length - 1]);
            if (value == null) {
                // A key the row lacks leaves the column as it is on update, and unset on insert.
                continue;
            } else if (value.isJsonNull()) {
                values.putNull(names[0]);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                values.put(names[0], value.getAsBoolean());
            } else {
                // Other primitives are stored as their string form, and objects and arrays as JSON
                // text.
                values.put(names[0], value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        // For row {"id":7,"name":"A"} with key cloud_id, this updates WHERE cloud_id = '7'. When
        // no row matches, it inserts, and the insert's row id is returned.
        if (db.update(table.getTableName(), values, key == null ? null : key + " = ?", args) == 0) {
            return db.insert(table.getTableName(), null, values);
        }
        // An update that found rows returns the local id by lookup, except with a null key, which
        // returns -1.
        return key == null ? -1 : localId(type, key, args[0]);
    }

    /**
     * The local id of the row whose key column is cloudId, as a JSON value (null when unknown).
     */
    static JsonElement ref(Class<? extends Model> type, String key, JsonElement cloudId) {
        if (cloudId == null || cloudId.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        long id = localId(type, key, cloudId.getAsString());
        // A cloud id with no local row also becomes JSON null.
        return id < 0 ? JsonNull.INSTANCE : new JsonPrimitive(id);
    }

    static long localId(Class<? extends Model> type, String key, String cloudId) {
        TableInfo table = Cache.getTableInfo(type);
        try (Cursor cursor = Cache.openDatabase().rawQuery("SELECT " + table.getIdName() + " FROM " + table.getTableName()
                + " WHERE " + key + " = ?", new String[]{cloudId})) {
            // Id of the first matching row, or -1 when none matches.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private static List<JsonObject> rows(JsonObject data, String key) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : array(data, key)) {
            rows.add(row.getAsJsonObject());
        }
        return rows;
    }

    private static JsonArray array(JsonObject data, String key) {
        // A missing or non-array value gives an empty array, so a list left out of the answer
        // changes nothing.
        return data.has(key) && data.get(key).isJsonArray() ? data.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean bool(JsonObject row, String key) {
        JsonElement value = row.get(key);
        // True for a JSON true or any value whose string form is "1", such as 1 or "1". Anything
        // else, including a missing key, is false.
        return value != null && value.isJsonPrimitive()
                && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsString().equals("1"));
    }

    private static String string(JsonObject row, String key) {
        // A missing or null value becomes an empty string, which the printer link query above then
        // matches.
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }
}
