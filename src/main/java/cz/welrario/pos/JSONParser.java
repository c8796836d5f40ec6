package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a form-encoded POST or a query-string GET and parses the response body as one JSON object.
 * The stream, text and result are static, so all instances share them. A failed request or parse
 * returns null.
 */
public class JSONParser {
    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    String auth_token = "";

    private Context context = MyApplication.getAppContext();
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // function get json from url
    // by making HTTP POST or GET method
    public JSONObject makeHttpRequest(String url, String method,
                                      List<NameValuePair> params) {

        // With a stored token, the token, sales channel (0 if unset) and Android ID are appended
        // to the caller's list, which is changed in place. Without a token none of them is sent.
        String auth_token = prefs.getString("pref_auth_token", null);
        Integer sales_channel = prefs.getInt("pref_sales_channel", 0);

        if(auth_token != null) {
            params.add(new BasicNameValuePair("auth_token", String.valueOf(auth_token)));
            params.add(new BasicNameValuePair("channel_id", String.valueOf(sales_channel)));
            params.add(new BasicNameValuePair("device_id", String.valueOf(android.provider.Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID))));
        }

        // Nothing of an earlier request is kept, so a failed request or parse returns null.
        is = null;
        json = "";
        jObj = null;

        // Making HTTP request
        DefaultHttpClient httpClient = null;
        try {

            // check for request method
            if (method == "POST") {
                // request method is POST
                // defaultHttpClient
                httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                // Parameters go in the body as a UTF-8 URL-encoded form.
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

            } else if (method == "GET") {
                // request method is GET
                httpClient = new DefaultHttpClient();
                // For GET the same parameters become the query string, for example a=1&b=x+y.
                String paramString = URLEncodedUtils.format(params, "utf-8");

                if(paramString != "")
                    url += "?" + paramString;

                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Content-Type", "application/json;charset=UTF-8");

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            }

        } catch (Exception e) {
            // Network errors are reported, not rethrown, and reading still continues.
            Sentry.captureException(e);
        }
        try {
            // The body is read line by line, and each line is kept with a trailing newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            json = sb.toString();

        } catch (Exception e) {
            Sentry.captureException(e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }

        // try parse the string to a JSON object
        try {
            // A parse failure is reported and null is returned.
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            Sentry.captureException(e);
        }

        // return JSON object
        return jObj;
    }
}
