/*
 * Builds Retrofit service proxies for a server reached over plain HTTP on port 7500, optionally
 * adding Basic authentication. The four-argument createService puts fresh builders in static
 * fields and delegates to the two-argument overload, which reads those fields; calling the
 * two-argument overload first finds them null, and concurrent calls overwrite one another's
 * builders.
 */
package cz.welrario.pos.api;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServicePaymentGenerator {

    private static Retrofit.Builder builder;
    private static OkHttpClient.Builder httpClient;
    private static Retrofit retrofit;


    public static <S> S createService(Class<S> serviceClass, String username, String password, String ipAddress)
    {

        String baseUrl = "http://" + ipAddress + ":7500";
        httpClient = new OkHttpClient.Builder();

        builder =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create());

        retrofit = builder.build();

        String authToken = null;

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            // Credentials.basic yields a "Basic " header value built from the Base64 of
            // username:password; if either input is empty, no token is made and the plain client
            // is used.
            authToken = Credentials.basic(username, password);
            return createService(serviceClass, authToken);
        }
        else
        {
            //gets apiService if no username or password has been provided
            return createService(serviceClass, authToken);
        }
    }

    public static <S> S createService(Class<S> serviceClass, final String authToken)
    {
        if (!TextUtils.isEmpty(authToken))
        {
            AuthenticationInterceptor interceptor =
                    new AuthenticationInterceptor(authToken);

            if (!httpClient.interceptors().contains(interceptor))
            {
                httpClient.addInterceptor(interceptor);
                // The two-minute read timeout is set only on this authenticated path; without a
                // token, retrofit keeps the default client it was first built with.
                httpClient.readTimeout(2, TimeUnit.MINUTES);

                builder.client(httpClient.build());
                retrofit = builder.build();
            }
        }

        return retrofit.create(serviceClass);
    }

}
