package cz.welrario.pos.synchronize;

import android.content.Context;

import com.google.gson.JsonElement;

/**
 * Sync step: warehouse elements, page by page from GET /sync-pos/elements, stored with
 * Base.saveElementByItem.
 */
public class SyncElements extends SyncData {

    public SyncElements(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncElements(authToken, deviceId, page, partialUpdate ? 1 : 0));
    }

    @Override
    public void processData(JsonElement data) {
        SyncBase.eachRow(data, row -> syncBase.base().saveElementByItem(row));
    }
}
