/*
 * Sends this device's push registration to the backend off the main thread. doInBackground builds
 * a "register" object whose "pushy" field holds a Pushy token when Pushy is enabled, or an empty
 * string after unregistering when it is not. It then posts that object with the auth token and
 * device id. The reply is handled asynchronously, and an "err" of 0 calls the listener given to
 * setOnEventListner, so that listener should be set before execute.
 */
package cz.welrario.pos.pushy;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import cz.welrario.pos.Base;

import io.sentry.Sentry;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Object> {

    /**
     * Interface for event listner
     */
    public interface RegisterForPushNotificationsAsyncInterface {
        void pushyRegister();
    }

    /**
     * Variables
     */
    protected RegisterForPushNotificationsAsyncInterface onEventListner;
    protected Context context;
    protected Base base;

    /**
     * Constructor
     * @param context
     * @param base
     */
    public RegisterForPushNotificationsAsync(Context context, Base base){
        this.context = context;
        this.base = base;
    }

    /**
     * Set event listener
     * @param agentRequestInterface
     */
    public void setOnEventListner(RegisterForPushNotificationsAsyncInterface agentRequestInterface){
        this.onEventListner = agentRequestInterface;
    }

    @Override
    protected Object doInBackground(Void... criteria) {
        try {

            JsonObject gate = new JsonObject();

            // Pushy.register can block, hence the background thread; if it throws, the error goes
            // to Sentry and "pushy" is left out, but the request is still sent.
            if(base.isPushyEnabled()){
                try {
                    gate.addProperty("pushy", Pushy.register(context));
                } catch (PushyException e) {
                    Sentry.captureException(e);
                }
            } else if(base.isPushyEnabled() == false) {
                gate.addProperty("pushy", "");
                Pushy.unregister(context);
            }

            JsonObject data = new JsonObject();
            data.add("register", gate);

            Call<JsonObject> call = base.getInterfaceService().registerPushy(base.getAuthToken(), base.getUniqueDeviceId(), data);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    JsonObject rawResponse = response.body();
                    try {
                        int err = rawResponse.get("err").getAsInt();

                        if(err ==0){
                            onEventListner.pushyRegister();
                        }
                    } catch (NullPointerException e){
                        Sentry.captureException(e);
                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Sentry.captureException(t);
                    call.cancel();
                }
            });
            // True only means the request was queued; the server's answer arrives later in the
            // callback, which is why onPostExecute has nothing to act on.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object result) {

    }

}
