/*
 * loadBarcode starts an asynchronous CallApi request with this object as its callback, so the
 * result arrives in onFinishOk or onFinishFailed. onFinishOk saves the customer through Base, then
 * the program and its items through saveProgram, then the card. It writes these rows directly with
 * ContentValues and upsert rather than through model objects. It then reads the card back with
 * ActiveAndroid, so the listener gets a loaded model. The listener must be set before the response
 * arrives.
 */
package cz.welrario.pos.loyalty.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.BaseController;
import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;

/**
 * Loads a loyalty card from the backoffice, stores it with its program, program items and customer
 * (replacing the stored copies), and reports the stored card. The cash desk then computes the
 * rewards of the order from it.
 */
public class LoyaltyProgramController extends BaseController implements CallApi.CallApiInterface {

    public interface LoyaltyProgramControllerInterface {
        void LoyaltyProgramControllerCardUpdate(LoyaltyProgramCard card);

        void LoyaltyProgramControllerCardFailed(String error);
    }

    protected LoyaltyProgramControllerInterface onEventListner;

    public LoyaltyProgramController(Context context) {
        super(context);
    }

    public void setOnEventListner(LoyaltyProgramControllerInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Card codes start with "lc"; a scanned code arrives without it, a stored one with it.
     */
    public void loadBarcode(String barcode) {
        // Example: "123" is sent as "lc123", while "lc123" is sent as it is.
        String code = barcode.startsWith("lc") ? barcode : "lc" + barcode;
        CallApi callApi = new CallApi(context);
        callApi.setOnEventListner(this);
        callApi.call(getInterfaceService().loadLoyaltyCard(getAuthToken(), getUniqueDeviceId(), code));
    }

    @Override
    public void onFinishOk(Context context, JsonObject data) {
        // Stays null, and is stored as a NULL customer link, when the response has no customer
        // object.
        Long customer = null;
        if (data.has("customer") && data.get("customer").isJsonObject()) {
            customer = new Base(context, "LoyaltyProgramController").saveCustomerByJson(data.get("customer")).getId();
        }
        Long program = null;
        if (data.has("program") && data.get("program").isJsonObject()) {
            program = saveProgram(data.getAsJsonObject("program"));
        }
        ContentValues card = new ContentValues();
        // uniq is required: it is the key of the upsert and of the lookup below.
        card.put("uniq", data.get("uniq").getAsString());
        card.put("customer_id", customer);
        card.put("loyalty_program", program);
        // JSON numbers are read as doubles and cut to int, so 3.9 stamps are stored as 3; missing
        // or null fields store 0.
        card.put("stamps", (int) number(data, "stamps", 0));
        card.put("rewards", (int) number(data, "rewards", 0));
        card.put("discount", number(data, "discount", 0));
        // Updating by uniq keeps one row per card code, however often the card is loaded.
        upsert(LoyaltyProgramCard.class, card, "uniq");
        // Read back through ActiveAndroid so the listener gets a model whose customer and program
        // links load from their rows.
        onEventListner.LoyaltyProgramControllerCardUpdate(new Select().from(LoyaltyProgramCard.class)
                .where("uniq = ?", card.getAsString("uniq")).executeSingle());
    }

    @Override
    public void onFinishFailed(Context context, String message) {
        onEventListner.LoyaltyProgramControllerCardFailed(message);
    }

    /**
     * Stores the program and replaces its items; an item without "stamps" earns one stamp.
     */
    private long saveProgram(JsonObject json) {
        ContentValues program = new ContentValues();
        // id is required, and the program row is matched by this cloud id.
        program.put("cloud_id", json.get("id").getAsLong());
        program.put("name", json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : "");
        program.put("number_of_stamps", (int) number(json, "number_of_stamps", 0));
        // Card rows and item rows reference this local row id.
        long id = upsert(LoyaltyProgram.class, program, "cloud_id");
        String items = Cache.getTableInfo(LoyaltyProgramItem.class).getTableName();
        // Old items are removed before the insert, so items dropped from the program disappear; a
        // response without an items array leaves the program with none.
        SQLiteUtils.execSql("DELETE FROM " + items + " WHERE loyalty_program = ?", new Object[]{id});
        if (json.has("items") && json.get("items").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("loyalty_program", id);
                // item_id is required for every entry; it holds the item's cloud id, which is
                // matched against Items.cloud_id when stamps are counted.
                values.put("item_id", item.get("item_id").getAsLong());
                values.put("stamps", (int) number(item, "stamps", 1));
                Cache.openDatabase().insert(items, null, values);
            }
        }
        return id;
    }

    private static double number(JsonObject json, String key, double fallback) {
        // A missing key and JSON null both give the fallback; any other value must be numeric.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : fallback;
    }

    /**
     * Updates the row whose key column equals the value in values, or inserts it; returns its id.
     */
    private static long upsert(Class<? extends Model> type, ContentValues values, String key) {
        String table = Cache.getTableInfo(type).getTableName();
        String[] args = {values.getAsString(key)};
        SQLiteDatabase db = Cache.openDatabase();
        // update returns the number of changed rows. 0 means no row has this key yet, and insert
        // then returns the new row id, or -1 if the insert fails.
        if (db.update(table, values, key + " = ?", args) == 0) {
            return db.insert(table, null, values);
        }
        // When the update hit a row, its id is read back by the same key; with duplicate keys the
        // first row the cursor returns is used.
        try (Cursor cursor = db.query(table, new String[]{Cache.getTableInfo(type).getIdName()}, key + " = ?", args, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
