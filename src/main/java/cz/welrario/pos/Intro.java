/*
 * Runs a five-slide setup wizard that creates a sales channel for the stored user and then
 * registers this device against it. As the user moves forward, the page listener copies the inputs
 * of the slide just left into one shared JSON body. Pressing Done posts that body, and a reply
 * carrying an id and a token starts a second request that registers the device. The token waits in
 * a field between the two asynchronous calls, and the results of both are written to default
 * shared preferences before SyncActivity is started with the sync flag and this activity finishes.
 * One loading dialog stays up across both requests.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel1;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel2;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel3;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel4;
import cz.welrario.pos.createSalesChannel.CreateSalesChannel5;
import cz.welrario.pos.dialog.LoadingDialog;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Intro extends AppIntro {

    /**
     * Request body for the first call. Entries build up across slides, and writing a key again
     * replaces its older value, so revisiting a slide overwrites that slide's fields.
     */
    private JsonObject data;
    /**
     * Payments and taxes are rebuilt from scratch each time their slide is read, then attached to
     * data under their own key.
     */
    private JsonObject payments;
    private JsonObject taxes;
    /**
     * Token from the first reply, kept until the second call passes it as an argument and stores
     * it as pref_auth_token.
     */
    private String buffer_token = null;
    View decorView;
    private Boolean secondClick = true;
    public LoadingDialog pDialog;

    /**
     * Created here so the page listener can add properties before any request is made.
     */
    public Intro(){
        data = new JsonObject();
        payments = new JsonObject();
        taxes = new JsonObject();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Reapplied on each focus gain so the system bars hide again once focus comes back
            // from another window.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // The is_phone resource fixes the orientation: portrait when true, landscape otherwise.
        if(getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else needs it, because onDonePressed and both network callbacks
        // use it. decorView must also be set here, since onWindowFocusChanged reads it.
        pDialog = new LoadingDialog(this);
        decorView = getWindow().getDecorView();
        addSlide(new CreateSalesChannel1());
        addSlide(new CreateSalesChannel2());
        addSlide(new CreateSalesChannel3());
        addSlide(new CreateSalesChannel4());
        addSlide(new CreateSalesChannel5());

        setVibrate(true);
        setVibrateIntensity(30);
        showSkipButton(false);
        setGoBackLock(false);
        // Disables paging on the pager itself, which leaves slide changes to the wizard's buttons.
        pager.setPagingEnabled(false);


        setDoneText(getResources().getString(R.string.Next));

        final String model = android.os.Build.MODEL;

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // user_id comes from pref_user_id and is 0 when that preference was never written. The
        // second reply later overwrites this preference.
        data.addProperty("user_id", sharedPref.getInt("pref_user_id", 0));

        getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position p reads the slide at index p-1, which is the slide just left when
                // moving forward. For example, selecting position 2 reads the tax slide. Position
                // 0 reads nothing, and case 4, reached when the fifth slide is selected, reads the
                // fourth slide.
                if(position > 0 && position <= fragments.size()) {
                    View view = fragments.get(position - 1).getView();

                    // A slide whose view is gone adds nothing, so data keeps whatever values it
                    // held before.
                    if (view == null) {
                        //previous slide has no view
                        return;
                    }

                    switch(position) {
                        case 1:
                            final EditText salesName = view.findViewById(R.id.sales_channel_name);

                            data.addProperty("sales_channel_name", salesName.getText().toString().trim());

                            break;

                        case 2:
                            RadioGroup isTaxable = view.findViewById(R.id.taxable);
                            // A fresh object, so rates ticked on an earlier visit do not carry
                            // over.
                            taxes = new JsonObject();

                            // Example: Yes with 12 and 21 ticked gives taxable 1 and taxes
                            // {"12":1,"21":1}. No gives taxable 0 and taxes {"0":1} whatever the
                            // checkboxes show. With neither button checked, no branch runs and
                            // data keeps any taxable and taxes it already held.
                            switch(isTaxable.getCheckedRadioButtonId()) {
                                case R.id.yes:
                                    data.addProperty("taxable", 1);
                                    final CheckBox tax0 = view.findViewById(R.id.sales_channel_tax_0);
                                    final CheckBox tax12 = view.findViewById(R.id.sales_channel_tax_12);
                                    final CheckBox tax21 = view.findViewById(R.id.sales_channel_tax_21);

                                    if(tax0.isChecked()) {
                                        taxes.addProperty("0", 1);
                                    }
                                    if(tax12.isChecked()) {
                                        taxes.addProperty("12", 1);
                                    }
                                    if(tax21.isChecked()) {
                                        taxes.addProperty("21", 1);
                                    }
                                    data.add("taxes", taxes);
                                    break;

                                case R.id.no:
                                    data.addProperty("taxable", 0);
                                    taxes.addProperty("0", 1);
                                    data.add("taxes", taxes);
                                    break;
                            }
                            break;

                        case 3:
                            final CheckBox payment0 = view.findViewById(R.id.payment_cash);
                            // A fresh object, so options cleared since an earlier visit are not
                            // sent.
                            payments = new JsonObject();
                            final  CheckBox payment1 = view.findViewById(R.id.payment_othercct);
                            final  CheckBox payment2 = view.findViewById(R.id.payment_loyalty_card);

                            if(payment0.isChecked()) {
                                payments.addProperty("1", 1);
                            }

                            // The key for the second checkbox depends on the device: "10" only
                            // when the manufacturer is exactly SUNMI and the model is in this
                            // list, otherwise "2". Example: both the first and second boxes ticked
                            // on a P2_PRO give {"1":1,"10":1}, and on any other model give
                            // {"1":1,"2":1}. Both comparisons are case sensitive.
                            final String[] spark_devices = new String[]{"P2-EU", "P2_PRO", "P3_MIX_STD", "P2-A11"};
                            if(payment1.isChecked() && android.os.Build.MANUFACTURER.equals("SUNMI")
                                    && Arrays.asList(spark_devices).contains(android.os.Build.MODEL)){
                                payments.addProperty("10", 1);
                            }
                            else if(payment1.isChecked()) {//no spark
                                payments.addProperty("2", 1);
                            }
                            if(payment2.isChecked())  {
                                payments.addProperty("7", 1);
                            }

                            data.add("payments", payments);
                            break;


                        case 4:
                            final EditText storeName = view.findViewById(R.id.store_name);
                            final EditText operator = view.findViewById(R.id.operator);
                            final EditText street = view.findViewById(R.id.address);
                            final EditText city = view.findViewById(R.id.city);
                            final EditText postcode = view.findViewById(R.id.postcode);
                            final EditText ico = view.findViewById(R.id.ic);
                            final EditText dic = view.findViewById(R.id.dic);

                            // Every store field is sent as a trimmed string, empty when left
                            // blank. Nothing here checks the content.
                            data.addProperty("store_name", storeName.getText().toString().trim());
                            data.addProperty("operator", operator.getText().toString().trim());
                            data.addProperty("street", street.getText().toString().trim());
                            data.addProperty("city", city.getText().toString().trim());
                            data.addProperty("postcode", postcode.getText().toString().trim());
                            data.addProperty("ico", ico.getText().toString().trim());
                            data.addProperty("dic", dic.getText().toString().trim());
                            break;
                    }


                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        pDialog.show(getResources().getString(R.string.PleaseWait));
        // The dialog is shown on every press, but only one press sends the request;
        // secondClick is set back to true only when the first request fails, so presses
        // while it is pending just show the dialog.
        if(secondClick) {
            secondClick = false;
            newSalesPointProcessWithRetrofit(data);
        }
        // The parent handler runs on every press, whether or not a request was sent.
        super.onDonePressed(currentFragment);
    }


    /*
    *  Send body when pair one Sales channel to user_id
    *
    * */
    private void newSalesPointProcessWithRetrofit(JsonObject body){

        // A new client and service are built for each request.
        WelrarioAPI welrarioAPI = getInterfaceService();

        try {

            // The call is asynchronous. Retrofit on Android delivers callbacks on the main thread,
            // so they can touch the dialog and show toasts.
            final Call<JsonObject> request = welrarioAPI.newSalesPoint(body);

            request.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                    final JsonObject jsonResponse = response.body();
                    // A missing body, which Retrofit returns for non-2xx replies, or a reply
                    // without err counts as failure and lets Done send again.
                    if (jsonResponse == null || !jsonResponse.has("err")) {
                        onSetupFailed();
                        return;
                    }
                    final int e = jsonResponse.get("err").getAsInt();

                    // All three conditions must hold; for example, err 0 without a token is a
                    // failure. On success the dialog stays up because the second request carries
                    // on.
                    if(e == 0 && jsonResponse.has("id") && jsonResponse.has("token")) { // ok


                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                        final SharedPreferences.Editor editor = sharedPref.edit();

                        //put sales channel id to shared prefs
                        editor.putInt("pref_sales_channel", jsonResponse.get("id").getAsInt());
                        // commit writes synchronously, so the channel id is stored before the next
                        // request starts.
                        editor.commit();

                        buffer_token = String.valueOf(jsonResponse.get("token").getAsString());


                        final JsonObject body = new JsonObject();

                        body.addProperty("sales_channel_id",jsonResponse.get("id").getAsInt());
                        // The device is identified by ANDROID_ID, together with the manufacturer
                        // and model of the build.
                        body.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID));
                        body.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                        body.addProperty("model", android.os.Build.MODEL);

                        getTokenProcessWithRetrofit(body);


                    }
                    else {
                        onSetupFailed();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // After reporting, this resets the flag so the next Done press sends again,
                    // matching onSetupFailed.
                    Sentry.captureException(t);

                    call.cancel();
                    secondClick = true;
                    pDialog.dismiss();
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }
            });

        }catch (IllegalArgumentException e){
            // Raised synchronously while the call is created or enqueued, and handled like a
            // network failure.
            Sentry.captureException(e);
            secondClick = true;
            pDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Shared failure path for replies: re-enables sending, closes the dialog and shows the
     * connectivity message, even when the server did answer.
     */
    private void onSetupFailed() {
        secondClick = true;
        pDialog.dismiss();
        Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
    }

    /*
    * get interface service with retrofit
    *
    * */
    private WelrarioAPI getInterfaceService(){
        // BASIC logs the request and response lines. Connect, read and write each time out after
        // 30 seconds.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // The Gson converter turns JsonObject bodies to and from JSON in both directions.
        final Retrofit retrofit = new  Retrofit
                .Builder()
                .baseUrl("https://api.possystem.example/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return  retrofit.create(WelrarioAPI.class);
    }

    /*
     *  Send body when pair one Sales channel to user_id and get API write token
     *
     * */
    private void getTokenProcessWithRetrofit(JsonObject body){

        WelrarioAPI welrarioAPI = getInterfaceService();

        // The buffered token and the ANDROID_ID are passed as separate arguments next to the body.
        // How they are sent is defined by WelrarioAPI.
        final Call<JsonObject > request = welrarioAPI
                .getToken(
                        buffer_token,
                        Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID),
                        body);

        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                final JsonObject jsonRootResponse = response.body();
                JsonObject data;

                try {
                    // data is read before err is checked, so a reply missing data throws here and
                    // lands in a catch even if err is 0.
                    data = jsonRootResponse.get("data").getAsJsonObject();
                    final int e = jsonRootResponse.get("err").getAsInt();

                    // Only err 0 stores anything. Any other value skips straight to closing the
                    // dialog, with no toast.
                    if (e == 0) { // ok

                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Intro.this);
                        final SharedPreferences.Editor editor = sharedPref.edit();

                        //put register and auth values to shared prefs
                        editor.putString("pref_register_cloud_id", String.valueOf(data.get("id").getAsString()));
                        editor.putString("pref_register_cat_id", String.valueOf(data.get("category_id").getAsString()));
                        editor.putString("pref_auth_token", buffer_token);
                        // pref_user_id is overwritten with the user_id nested under sales_channel
                        // in the reply.
                        editor.putInt("pref_user_id",jsonRootResponse.get("sales_channel").getAsJsonObject().get("user_id").getAsInt());

                        // commit writes synchronously, so the values are stored before
                        // SyncActivity starts.
                        editor.commit();

                        Intent intent = new Intent(Intro.this, SyncActivity.class);
                        intent.putExtra("sync", true);
                        startActivity(intent);

                        // finish removes the wizard, so Back from SyncActivity does not return
                        // here.
                        finish();
                    }
                }catch (NullPointerException e){
                    // NullPointerException covers a missing body or a missing member.
                    // UnsupportedOperationException covers a member that holds JSON null.
                    Sentry.captureException(e);
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }catch(UnsupportedOperationException e3){
                    Sentry.captureException(e3);
                    Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
                }
                // Runs after success and after either caught exception, so the dialog closes in
                // every handled case.
                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reports the error, cancels the call, closes the dialog and shows the
                // connectivity message.
                Sentry.captureException(t);

                call.cancel();
                pDialog.dismiss();
                Toast.makeText(Intro.this, getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
            }
        });
    }
}
