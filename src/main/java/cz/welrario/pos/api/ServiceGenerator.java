package cz.welrario.pos.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import cz.welrario.pos.BuildConfig;
import cz.welrario.pos.Constant;
import cz.welrario.pos.MyApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services for the backoffice at Constant.BACKOFFICE_URL, built like Base.getInterfaceService
 * (30 s timeouts, BODY logging under "WelrarioAPI" in debug builds, Gson). A request without the token or register
 * header gets pref_auth_token and ANDROID_ID, the values the other calls pass themselves.
 */
public class ServiceGenerator {

    private static Retrofit retrofit;

    public static synchronized <S> S createService(Class<S> serviceClass) {
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.d("WelrarioAPI", message));
            logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(withHeaders(chain.request())))
                    .addInterceptor(logging)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constant.BACKOFFICE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(serviceClass);
    }

    private static Request withHeaders(Request request) {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return request;
        }
        Request.Builder builder = request.newBuilder();
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_token", null);
        if (request.header("token") == null && token != null) {
            builder.header("token", token);
        }
        String register = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (request.header("register") == null && register != null) {
            builder.header("register", register);
        }
        return builder.build();
    }
}
