/*
 * Looks up one item or one customer by barcode with a single request and hands the decoded model
 * to a listener. pullMixedByBarcode enqueues a call on the service built by getInterfaceService.
 * On a response with err 0, it checks "items" and then "customers" under "data", converts only the
 * first array element, and passes it to welrarioSyncSuccess with the matching table name. Every
 * other outcome ends in welrarioSyncFailure. setOnEventListner must be called before
 * pullMixedByBarcode, because the callbacks use the listener without a null check.
 */
package cz.welrario.pos;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.synchronize.SyncCustomers;
import cz.welrario.pos.synchronize.SyncItems;

import io.sentry.Sentry;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Pulls single records from the backend by barcode and reports the result through
 * WelrarioSyncInterface.
 */
public class WelrarioSync {

    /**
     * tableName is "items" or "customers", matching the key that was found in the response.
     */
    public interface WelrarioSyncInterface {
        void welrarioSyncSuccess(String tableName, Model model);
        void welrarioSyncBackofficeIsOffline();
        void welrarioSyncProgress(String message);
        void welrarioSyncFailure();
    }

    protected Context context;
    protected Base base;

    protected WelrarioSyncInterface onEventListner;

    public WelrarioSync(Context context, Base base) {
        this.context = context;
        this.base = base;
    }

    public void setOnEventListner(WelrarioSyncInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void pullMixedByBarcode(String barcode){
        WelrarioAPI welrario = getInterfaceService();

        Call<JsonObject> request = welrario.getMixedByBarcode(base.auth_token, base.device_id, barcode);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject body = response.body();
                    int err = body.get("err").getAsInt();

                    if (err == 0) {
                        JsonElement products = body.get("data");

                        // When both keys are present, "items" wins and customers are ignored.
                        if (products.getAsJsonObject().get("items") != null) {
                            // The same first element is both converted through SyncItems and saved
                            // through Base. The customer branch only converts its row.
                            Items item = new SyncItems(context).processRow(products.getAsJsonObject().get("items")
                                    .getAsJsonArray()
                                    .get(0));
                            base.saveItemByJson(products.getAsJsonObject().get("items")
                                    .getAsJsonArray()
                                    .get(0));
                            onEventListner.welrarioSyncSuccess("items", item);
                        } else if (products.getAsJsonObject().get("customers") != null) {
                            Customers customer = new SyncCustomers(context).processRow(products.getAsJsonObject().get("customers")
                                    .getAsJsonArray()
                                    .get(0));
                            onEventListner.welrarioSyncSuccess("customers", customer);
                        } else {
                            onEventListner.welrarioSyncFailure();
                        }
                    } else {
                        onEventListner.welrarioSyncFailure();
                    }
                }catch (NullPointerException | IndexOutOfBoundsException | IllegalStateException e){
                    onEventListner.welrarioSyncFailure();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                // The listener gets two calls on a transport failure, offline first and then
                // failure, so it should not treat these as separate outcomes.
                onEventListner.welrarioSyncBackofficeIsOffline();
                onEventListner.welrarioSyncFailure();
                call.cancel();
            }
        });
    }


    /**
     * Builds a new OkHttp client and Retrofit instance on every call. In debug builds BODY-level
     * logging writes full request and response headers and bodies to logcat under the tag
     * "WelrarioAPI"; otherwise nothing is logged.
     */
    public WelrarioAPI getInterfaceService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("WelrarioAPI", message);
            }
        });

        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Read, connect and write each time out after 30 seconds, which also fixes the longest
        // wait before onFailure runs.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl("https://api.pos-backend.example/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return restAdapter.create(WelrarioAPI.class);
    }
}
