/*
 * Resolves each pair's item_id and dependent_item_id to local Items and saves an ItemDependent
 * with its quantity. A full sync clears the whole table on page 1 only, so later pages add to it.
 * A partial sync instead deletes just the matching pair before saving it again, so a resent pair
 * is not stored twice.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;

/**
 * Sync step: dependent items (items sold together with an item), page by page from
 * GET /sync-pos/item-dependents. A full sync replaces them all, a partial one the pairs it gets.
 */
public class SyncItemDependents extends SyncData {

    public SyncItemDependents(Context context) {
        super(context);
    }

    @Override
    public void init() {
        // Unlike most paged steps, no partial flag goes to the server; partialUpdate only changes
        // the local deletes below.
        syncBase.callApi(taskService.syncItemDependents(authToken, deviceId, page));
    }

    @Override
    public void processData(JsonElement data) {
        if (page == 1 && !partialUpdate) {
            new Delete().from(ItemDependent.class).execute();
        }
        SyncBase.eachRow(data, element -> {
            JsonObject row = element.getAsJsonObject();
            Items item = new Select().from(Items.class).where("cloud_id = ?", row.get("item_id").getAsLong()).executeSingle();
            Items dependent = new Select().from(Items.class).where("cloud_id = ?", row.get("dependent_item_id").getAsLong()).executeSingle();
            // A row whose item or dependent is not stored locally is skipped without error, and
            // nothing is deleted for it.
            if (item == null || dependent == null) {
                return;
            }
            if (partialUpdate) {
                new Delete().from(ItemDependent.class).where("item = ?", item.getId()).where("dependent_item = ?", dependent.getId()).execute();
            }
            ItemDependent itemDependent = new ItemDependent();
            itemDependent.setItem(item);
            itemDependent.setDependent_item(dependent);
            itemDependent.setQuantity(row.get("quantity").getAsDouble());
            itemDependent.save();
        });
    }
}
