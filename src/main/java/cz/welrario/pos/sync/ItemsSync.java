/*
 * Downloads the item data for this device from the back office and passes the JSON data object to
 * an ItemsSyncTask, then relays that task's success or failure to the listener inherited from the
 * base sync class. A transport failure is reported to Sentry and signalled as the back office
 * being offline. An HTTP error status or a nonzero err field is signalled as a plain sync failure.
 */
package cz.welrario.pos.sync;

import android.content.Context;

import com.activeandroid.Model;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.WelrarioSync;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemsSync extends WelrarioSync implements ItemsSyncTask.ItemsSyncTaskInterface
{
    public ItemsSync(Context context, Base base)
    {
        super(context, base);
    }

    public void init()
    {
        getInterfaceService().downloadItems(base.getAuthToken(), base.getUniqueDeviceId()).enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (response.isSuccessful())
                {
                    // The body must carry an integer err field; only 0 is treated as success, and
                    // the data field is then read as an object.
                    if (response.body().get("err").getAsInt() == 0)
                    {
                        // The task calls back into success or failure below, which forward to the
                        // same listener.
                        new ItemsSyncTask(response.body().get("data").getAsJsonObject(), ItemsSync.this).execute();
                    } else
                    {
                        onEventListner.welrarioSyncFailure();
                    }
                } else
                {
                    onEventListner.welrarioSyncFailure();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                // Only transport errors land here; HTTP error statuses arrive through onResponse.
                Sentry.captureException(t);
                onEventListner.welrarioSyncBackofficeIsOffline();
            }
        });
    }

    @Override
    public void success(String name, Model model)
    {
        onEventListner.welrarioSyncSuccess(name, model);
    }

    @Override
    public void failure()
    {
        onEventListner.welrarioSyncFailure();
    }
}
