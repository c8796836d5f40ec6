package cz.welrario.pos.synchronize;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;

/**
 * Sync step: item modifiers from GET /sync-pos/modifiers. Each row is one modifier with its
 * group (modifier_group_id, modifier_group, modifier_group_type) and item (item_id).
 */
public class SyncModifiers extends SyncData {

    public SyncModifiers(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncModifiers(authToken, deviceId));
    }

    @Override
    public void processData(JsonElement data) {
        SyncBase.eachRow(data, element -> {
            JsonObject row = element.getAsJsonObject();
            JsonObject group = new JsonObject();
            group.add("id", row.get("modifier_group_id"));
            group.add("item", SyncBase.ref(Items.class, "cloud_id", row.get("item_id")));
            group.add("name", row.get("modifier_group"));
            group.add("type", row.get("modifier_group_type"));
            group.addProperty("active", true);
            row.addProperty("group", SyncBase.upsert(ModifierGroup.class, "cloud_id", group, "item", "name", "type", "active"));
            SyncBase.upsert(Modifier.class, "cloud_id", row, "modifier_group=group", "name", "extra_price", "ordinal_number", "active", "base");
        });
    }

    /**
     * The endpoint takes no page, so its one answer holds every modifier.
     */
    @Override
    public void hasNextPage() {
        finished();
    }
}
