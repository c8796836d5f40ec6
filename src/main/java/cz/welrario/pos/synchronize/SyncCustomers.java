/*
 * Sends the page number and partialUpdate as 1 or 0 with each request, then hands every row of the
 * answer to processRow through SyncBase.eachRow.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;

import com.google.gson.JsonElement;

import cz.welrario.pos.models.Customers;

/**
 * Sync step: customers, page by page from GET /sync-pos/customers, stored with
 * Base.saveCustomerByJson.
 */
public class SyncCustomers extends SyncData {

    public SyncCustomers(Context context) {
        super(context);
    }

    @Override
    public void init() {
        syncBase.callApi(taskService.syncCustomers(authToken, deviceId, page, partialUpdate ? 1 : 0));
    }

    @Override
    public void processData(JsonElement data) {
        SyncBase.eachRow(data, this::processRow);
    }

    /**
     * Returns exactly what saveCustomerByJson gives back, with no lookup by cloud_id when that
     * result is null.
     */
    public Customers processRow(JsonElement row) {
        return syncBase.base().saveCustomerByJson(row);
    }
}
