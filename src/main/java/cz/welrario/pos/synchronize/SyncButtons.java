package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Tabs;

/**
 * Sync step: cash desk buttons with their tabs, page by page from GET /sync-pos/buttons, stored
 * with Base.saveButtonsByJson.
 */
public class SyncButtons extends SyncData {

    public SyncButtons(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncButtons(authToken, deviceId, page, partialUpdate ? 1 : 0));
    }

    /**
     * saveButtonsByJson needs each tab of the page stored before it (it fills in the name, order
     * and colour), so new tabs are created first with their id and parent.
     */
    @Override
    public void processData(JsonElement data) {
        for (JsonElement element : data.getAsJsonArray()) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("tab_id").isJsonNull()
                    || new Select().from(Tabs.class).where("cloud_id = ?", row.get("tab_id").getAsLong()).exists()) {
                continue;
            }
            Tabs tab = new Tabs();
            tab.setCloud_id(row.get("tab_id").getAsLong());
            tab.setParentId(row.has("parent_id") && !row.get("parent_id").isJsonNull() ? row.get("parent_id").getAsLong() : 0);
            tab.save();
        }
        syncBase.base().saveButtonsByJson(data.getAsJsonArray());
    }
}
