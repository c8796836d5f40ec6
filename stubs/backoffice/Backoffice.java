// Stand-in for the app's backoffice REST API (api/WelrarioAPI.java and the legacy JSON host), written from
// this app's callers. HTTPS server (JDK HttpsServer) keeping its state in memory, seeded from seed.json.
// This file: server, routing, token check, JSON helpers, test hooks (/_stub/*). Endpoints: Catalog.java, Sales.java,
// and Teya.java (Teya's cloud, reached under its own host names).

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

/**
 * Runs an HTTPS server whose single context passes every exchange to serve. serve parses the query
 * and a JSON or form body, then, while holding the class lock, dispatches to the first registered
 * route whose method and path pattern match. It also logs each call in the db's request list,
 * which keeps the latest 300 entries. Routes added with on answer 401 unless the token header, or
 * auth_token in the body, matches a channel's or device's token; routes added with open skip that
 * check. main calls load before any route can read db.
 */
public class Backoffice {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static JsonObject db;
    static String seedPath;
    static final List<Route> routes = new ArrayList<>();

    interface Handler { Object handle(Req r) throws Exception; }

    static class Route {
        final String method; final Pattern pattern; final boolean open; final Handler h;
        Route(String method, String path, boolean open, Handler h) {
            this.method = method; this.open = open; this.h = h;
            this.pattern = Pattern.compile(path.replaceAll("\\{\\w+\\}", "([^/]+)"));
        }
    }

    static class Req {
        String method, path, dev, token;
        Matcher m;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        JsonObject body = new JsonObject();
        JsonObject ch;
        String p(int i) { return URLDecoder.decode(m.group(i), StandardCharsets.UTF_8); }
        long pl(int i) { return Long.parseLong(p(i)); }
        int qi(String k, int def) { try { return Integer.parseInt(query.get(k)); } catch (Exception e) { return def; } }
    }

    static class Raw {
        final int status; final String type; final byte[] bytes;
        Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    static void on(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }
    static void open(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        seedPath = args[3];
        load();
        open("GET", "/_stub/state", r -> db);
        open("POST", "/_stub/reset", r -> { load(); return ok(); });
        open("POST", "/_stub/rdm", Backoffice::queueCommand);
        open("POST", "/_stub/bank", r -> { arr(arr(db, "channels").get(0).getAsJsonObject(), "bank_transfers").add(r.body); return ok(); });
        Catalog.register();
        Sales.register();
        Teya.register();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String addr = args.length > 4 ? args[4] : "127.0.0.1";
        HttpsServer server = HttpsServer.create(new InetSocketAddress(addr, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backoffice::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("backoffice stand-in listening on https://" + addr + ":" + port);
    }

    static void load() throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : arr(db, "channels")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("copy_of")) continue;
            JsonObject src = find(arr(db, "channels"), "id", s(c, "copy_of"));
            for (Map.Entry<String, JsonElement> f : src.entrySet())
                if (!c.has(f.getKey()) && !f.getKey().startsWith("quick") && !f.getKey().equals("qr_token")) c.add(f.getKey(), f.getValue().deepCopy());
        }
        db.add("requests", new JsonArray());
    }

    static void serve(HttpExchange x) throws IOException {
        Req r = new Req();
        r.method = x.getRequestMethod();
        r.path = x.getRequestURI().getPath().replaceAll("/+$", "");
        r.headers = x.getRequestHeaders();
        String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (x.getRequestURI().getRawQuery() != null) r.query = form(x.getRequestURI().getRawQuery());
        Object out;
        int status = 200;
        synchronized (Backoffice.class) {
            try {
                if (raw.trim().startsWith("{")) r.body = JsonParser.parseString(raw).getAsJsonObject();
                else if (!raw.isEmpty()) for (Map.Entry<String, String> f : form(raw).entrySet()) r.body.addProperty(f.getKey(), f.getValue());
                out = dispatch(r);
            } catch (Exception e) {
                e.printStackTrace();
                out = new Raw(500, "application/json", GSON.toJson(err(500, e.toString())).getBytes(StandardCharsets.UTF_8));
            }
            if (out instanceof Raw) status = ((Raw) out).status;
            JsonArray log = arr(db, "requests");
            log.add(obj("time", now(), "method", r.method, "host", r.headers.getFirst("Host"), "path", r.path,
                    "register", r.headers.getFirst("register"), "status", status, "body", r.body));
            if (log.size() > 300) log.remove(0);
        }
        byte[] bytes = out instanceof Raw ? ((Raw) out).bytes : GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof Raw ? ((Raw) out).type : "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
        System.out.println(now() + " " + r.method + " " + r.headers.getFirst("Host") + r.path + " -> " + status);
    }

    static Object dispatch(Req r) throws Exception {
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!rt.method.equals(r.method) || !m.matches()) continue;
            r.m = m;
            r.dev = r.headers.containsKey("register") ? r.headers.getFirst("register") : "";
            r.token = r.headers.containsKey("token") ? r.headers.getFirst("token") : s(r.body, "auth_token");
            r.ch = channelByToken(r.token);
            if (!rt.open && r.ch == null) return new Raw(401, "application/json", GSON.toJson(err(401, "Unauthorized")).getBytes(StandardCharsets.UTF_8));
            return rt.h.handle(r);
        }
        return new Raw(404, "application/json", GSON.toJson(err(404, "Not found: " + r.method + " " + r.path)).getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject channelByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonElement e : arr(db, "channels")) {
            JsonObject c = e.getAsJsonObject();
            if (token.equals(s(c, "token")) || find(arr(c, "devices"), "token", token) != null) return c;
        }
        return null;
    }

    static Object queueCommand(Req r) {
        JsonObject c = r.body.has("channel_id") ? find(arr(db, "channels"), "id", s(r.body, "channel_id")) : arr(db, "channels").get(0).getAsJsonObject();
        JsonObject cmd = obj("id", "cmd-" + nextId(), "register", r.body.get("register"), "command_type", s(r.body, "command_type"),
                "payload", r.body.has("payload") ? r.body.get("payload") : new JsonObject(), "created_at", now(), "acks", new JsonObject());
        arr(c, "rdm_commands").add(cmd);
        return ok(cmd);
    }

    // ---- JSON helpers ----

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static JsonObject objOf(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    static String str(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        String v = e.getAsString();
        return v.endsWith(".0") && e.getAsJsonPrimitive().isNumber() ? v.substring(0, v.length() - 2) : v;
    }

    static String s(JsonObject o, String k) { return o == null ? null : str(o.get(k)); }

    static String s(JsonObject o, String k, String def) { String v = s(o, k); return v == null ? def : v; }

    static double d(JsonObject o, String k, double def) {
        try { return Double.parseDouble(s(o, k).trim().replace(',', '.')); } catch (Exception e) { return def; }
    }

    static long l(JsonObject o, String k, long def) {
        try { return (long) Double.parseDouble(s(o, k).trim()); } catch (Exception e) { return def; }
    }

    static boolean empty(String v) { return v == null || v.trim().isEmpty() || v.equals("null"); }

    static JsonObject find(JsonArray a, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : a) if (e.isJsonObject() && value.equals(s(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    static JsonObject byId(JsonArray a, Object id) { return find(a, "id", id == null ? null : String.valueOf(id)); }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(o, k)) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    /** Copies the given keys of src (JSON null when absent), so the app's readers always find every key. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, src.has(k) ? src.get(k) : JsonNull.INSTANCE);
        return o;
    }

    static JsonObject ok() { return obj("err", 0, "msg", ""); }

    static JsonObject ok(Object data) { JsonObject o = ok(); o.add("data", json(data)); return o; }

    static JsonObject err(int code, String msg) { return obj("err", code, "msg", msg); }

    static long nextId() { long id = l(db, "next_id", 5000); db.addProperty("next_id", id + 1); return id; }

    static String newToken(String prefix, Object id) { return prefix + id + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()); }

    /** "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd HH:mm:ss" (local time, as the app sends) to epoch seconds; 0 when absent. */
    static long secs(String t) {
        if (empty(t)) return 0;
        try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(t.replace(' ', 'T')).getTime() / 1000; } catch (Exception e) { return 0; }
    }

    static JsonObject device(Req r) { return find(arr(r.ch, "devices"), "device_id", r.dev); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }
}
