package cz.welrario.pos.synchronize;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * Last sync step: POST /sync-pos/finish with the additional data (duration) and the partial flag.
 */
public class SyncFinish extends SyncData {

    public SyncFinish(Context context) {
        super(context);
    }

    @Override
    public void init() {
        JsonObject body = additionalData != null ? additionalData : new JsonObject();
        body.addProperty("partial", partialUpdate);
        syncBase.callApi(taskService.syncFinish(authToken, deviceId, body));
    }
}
