/*
 * Runs one Retrofit request that returns a JsonObject and turns the reply into a listener
 * callback, with an application-wide status message shown while the request is pending. The caller
 * builds the Call, sets the listener with setOnEventListner, then passes the Call to call.
 */
package cz.welrario.pos.api;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallApi {

    CallApiInterface onEventListner;
    private Context context;
    private int hashcode;

    public CallApi(Context context){

        this.context = context;

    }

    public interface CallApiInterface {
        void onFinishOk(Context context,JsonObject data);
        void onFinishFailed(Context context,String message);
    }


    public void call(Call<JsonObject> call){

        // The instance hash keys the status entry, so cancelStatus in both callbacks removes the
        // same message that showStatus added here.
        hashcode = this.hashCode();

        ((MyApplication) context.getApplicationContext()).showStatus(hashcode,20,context.getResources().getString(R.string.update_with_bo));

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try{

                    JsonObject body = response.body();

                    // A null body (Retrofit gives null for a non-2xx reply) or a missing err, data
                    // or msg field raises NullPointerException, which is handled below as a
                    // failure.
                    if(body.get("err").getAsInt() == 0){

                        JsonObject data = body.get("data").getAsJsonObject();

                        onEventListner.onFinishOk(context,data);

                    }else{

                        onEventListner.onFinishFailed(context,body.get("msg").getAsString());

                    }

                }catch (NullPointerException e){

                    // A NullPointerException thrown inside the listener's own onFinishOk also
                    // lands here, so that listener then receives onFinishFailed as well.
                    Sentry.captureException(e);
                    if(onEventListner != null){
                        onEventListner.onFinishFailed(context,"not found");
                    }

                }

                ((MyApplication) context.getApplicationContext()).cancelStatus(hashcode);

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Retrofit calls this for transport errors and for replies Gson cannot convert;
                // the listener is called without a null check, so it must be set by now.
                Sentry.captureException(t);
                onEventListner.onFinishFailed(context,"not found");
                ((MyApplication) context.getApplicationContext()).cancelStatus(hashcode);
                call.cancel();

            }
        });

    }

    public void setOnEventListner(CallApiInterface onEventListner){

        this.onEventListner = onEventListner;

    }

}
