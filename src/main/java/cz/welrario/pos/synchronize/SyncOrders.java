package cz.welrario.pos.synchronize;

import android.content.Context;

import com.google.gson.JsonElement;

import cz.welrario.pos.Base;

/**
 * Sync step: open orders of the backoffice (e-shop, other registers) from GET /sync-pos/orders,
 * stored with Base.saveOrderByJson.
 */
public class SyncOrders extends SyncData {

    public SyncOrders(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncOrders(authToken, deviceId));
    }

    @Override
    public void processData(JsonElement data) {
        SyncBase.eachRow(data, row -> Base.saveOrderByJson(row, context, false, false));
    }

    /**
     * The endpoint takes no page, so its one answer holds every order.
     */
    @Override
    public void hasNextPage() {
        finished();
    }
}
