package cz.welrario.pos.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The tests' view of the backoffice stand-in (stubs/backoffice), reached like the app reaches it. */
public final class BackofficeStandIn {
    private BackofficeStandIn() {
    }

    /** Back to the seeded state, so a test starts from the same backoffice. */
    public static void reset() {
        call("POST", "/_stub/reset");
    }

    /** Everything the stand-in holds, with the last requests it received ("requests"). */
    public static JsonObject state() {
        return call("GET", "/_stub/state");
    }

    /** Posts a JSON body to a test hook, e.g. /_stub/bank. */
    public static JsonObject post(String path, String json) {
        return call("POST", path, json);
    }

    private static JsonObject call(String method, String path) {
        return call(method, path, "");
    }

    private static JsonObject call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
            c.setRequestMethod(method);
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                c.getOutputStream().close();
            }
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("backoffice stand-in not reachable: start it with stubs/backoffice/run.sh start", e);
        }
    }
}
