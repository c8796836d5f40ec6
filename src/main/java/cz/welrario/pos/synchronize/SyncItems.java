package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;

import cz.welrario.pos.models.Items;

/**
 * Sync step: items, page by page from GET /sync-pos/items, stored with Base.saveItemByJson.
 */
public class SyncItems extends SyncData {

    public SyncItems(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncItems(authToken, deviceId, page, partialUpdate ? 1 : 0));
    }

    @Override
    public void processData(JsonElement data) {
        SyncBase.eachRow(data, this::processRow);
    }

    /**
     * Stores one item of the backoffice and returns the stored row.
     */
    public Items processRow(JsonElement row) {
        Items item = syncBase.base().saveItemByJson(row);
        return item != null ? item : new Select().from(Items.class)
                .where("cloud_id = ?", row.getAsJsonObject().get("id").getAsLong()).executeSingle();
    }
}
