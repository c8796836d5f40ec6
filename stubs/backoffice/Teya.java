// Stand-in for Teya's cloud (part of stubs/backoffice, served by the same process under the host names id.teya.com
// and api.teya.com), written from payment/TeyaPay: the OAuth device-code pairing (/oauth/v2/device/authorize, the
// verification page /device where the user confirms the shown code, /oauth/v2/token), the merchant's stores and
// terminals, and POSLink payment requests. The terminal finishes a request at its first status read: it declines the
// amounts listed in seed.json (teya.decline, in crowns) and approves every other one. State lives in db.teya.

import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class Teya extends Backoffice {
    static void register() {
        open("POST", "/oauth/v2/device/authorize", r -> {
            JsonObject code = obj("device_code", UUID.randomUUID().toString(), "user_code", userCode(), "client_id", s(r.body, "client_id"),
                    "scope", s(r.body, "scope"), "authorized", false);
            arr(teya(), "device_codes").add(code);
            JsonObject out = pick(code, "device_code", "user_code");
            out.addProperty("verification_uri", "https://id.teya.com/device");
            // The code is announced as lasting 600 seconds, but the token grant never checks its
            // age, so it never expires; an OAuth device-flow server would turn an outdated code
            // into an error.
            out.addProperty("expires_in", 600);
            out.addProperty("interval", 1);
            return out;
        });
        open("GET", "/device", r -> {
            JsonObject code = find(arr(teya(), "device_codes"), "user_code", r.query.get("user_code"));
            if (code == null) return new Raw(404, "text/plain; charset=utf-8", "Neplatný kód".getBytes(StandardCharsets.UTF_8));
            // Any GET that names a stored user code confirms it at once, with no sign-in. In the
            // OAuth device flow, the user authenticates on the verification page before the code
            // is approved.
            code.addProperty("authorized", true);
            return new Raw(200, "text/plain; charset=utf-8", "Zařízení je připojeno".getBytes(StandardCharsets.UTF_8));
        });
        open("POST", "/oauth/v2/token", Teya::token);
        open("GET", "/poslink/v1/stores", r -> {
            if (bearer(r) == null) return error(401, "invalid_token");
            JsonArray stores = new JsonArray();
            for (JsonObject st : list(teya(), "stores")) stores.add(pick(st, "id", "name"));
            return obj("stores", stores);
        });
        open("GET", "/poslink/v1/stores/{id}/terminals", r -> {
            if (bearer(r) == null) return error(401, "invalid_token");
            JsonObject st = find(arr(teya(), "stores"), "id", r.p(1));
            return st == null ? error(404, "store_not_found") : obj("terminals", arr(st, "terminals"));
        });
        open("POST", "/poslink/v2/payment-requests", Teya::create);
        open("GET", "/poslink/v2/payment-requests/{id}", r -> {
            JsonObject pr = request(r);
            if (pr == null) return error(bearer(r) == null ? 401 : 404, "not_found");
            if (s(pr, "status").equals("IN_PROGRESS")) finish(pr);
            return pr;
        });
        open("POST", "/poslink/v2/payment-requests/{id}/cancel", r -> {
            JsonObject pr = request(r);
            if (pr == null) return error(bearer(r) == null ? 401 : 404, "not_found");
            if (s(pr, "status").equals("IN_PROGRESS")) pr.addProperty("status", "CANCELLED");
            return pr;
        });
    }

    static JsonObject teya() { return objOf(db, "teya"); }

    static Raw error(int status, String error) {
        return new Raw(status, "application/json", GSON.toJson(obj("error", error)).getBytes(StandardCharsets.UTF_8));
    }

    static String userCode() {
        String letters = "BCDFGHJKLMNPQRSTVWXZ";
        StringBuilder b = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 8; i++) b.append(i == 4 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
        return b.toString();
    }

    /** Device-code grant (pending until the code is confirmed on /device) and refresh grant; each issues a new token. */
    static Object token(Req r) {
        JsonArray tokens = arr(teya(), "tokens");
        String scope;
        if ("urn:ietf:params:oauth:grant-type:device_code".equals(s(r.body, "grant_type"))) {
            JsonObject code = find(arr(teya(), "device_codes"), "device_code", s(r.body, "device_code"));
            if (code == null) return error(400, "invalid_grant");
            if (!code.get("authorized").getAsBoolean()) return error(400, "authorization_pending");
            arr(teya(), "device_codes").remove(code);
            scope = s(code, "scope");
        } else if ("refresh_token".equals(s(r.body, "grant_type"))) {
            JsonObject old = find(tokens, "refresh_token", s(r.body, "refresh_token"));
            if (old == null) return error(400, "invalid_grant");
            tokens.remove(old);
            scope = s(old, "scope");
        } else {
            return error(400, "unsupported_grant_type");
        }
        JsonObject t = obj("token_type", "Bearer", "access_token", "at-" + UUID.randomUUID(), "refresh_token", "rt-" + UUID.randomUUID(),
                "scope", scope, "expires_in", 3600);
        tokens.add(t);
        return t;
    }

    static JsonObject bearer(Req r) {
        String auth = r.headers.getFirst("Authorization");
        // The matching token is accepted for as long as it stays stored. Its expires_in of 3600 is
        // never checked, whereas an OAuth server rejects an access token once it has expired.
        return auth == null ? null : find(arr(teya(), "tokens"), "access_token", auth.replaceFirst("^Bearer ", ""));
    }

    static JsonObject request(Req r) {
        return bearer(r) == null ? null : find(arr(teya(), "payment_requests"), "payment_request_id", r.p(1));
    }

    /** A request for a terminal of the given store; it waits on the terminal (IN_PROGRESS) until its state is read. */
    static Object create(Req r) {
        if (bearer(r) == null) return error(401, "invalid_token");
        JsonObject st = find(arr(teya(), "stores"), "id", s(r.body, "store_id"));
        if (st == null || find(arr(st, "terminals"), "terminal_id", s(r.body, "terminal_id")) == null) return error(400, "unknown_terminal");
        JsonObject amount = r.body.getAsJsonObject("requested_amount").deepCopy();
        amount.addProperty("tip", 0);
        JsonObject pr = obj("payment_request_id", UUID.randomUUID().toString(), "status", "IN_PROGRESS", "store_id", s(r.body, "store_id"),
                "terminal_id", s(r.body, "terminal_id"), "transaction_type", s(r.body, "transaction_type"),
                "epos_reference", s(r.body, "epos_reference"), "original_gateway_payment_id", s(r.body, "original_gateway_payment_id"),
                "idempotency_key", r.headers.getFirst("Idempotency-Key"), "requested_amount", amount,
                "created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
        arr(teya(), "payment_requests").add(pr);
        return pr;
    }

    /** The terminal's answer: declined (FAILED) for a listed amount, otherwise paid by a card with its details. */
    static void finish(JsonObject pr) {
        long minor = Math.abs(l(pr.getAsJsonObject("requested_amount"), "amount", 0));
        for (JsonElement d : arr(teya(), "decline")) {
            if (Math.round(d.getAsDouble() * 100) == minor) { pr.addProperty("status", "FAILED"); return; }
        }
        pr.addProperty("status", "SUCCESSFUL");
        pr.addProperty("gateway_payment_id", "gp-" + nextId());
        pr.add("metadata", obj("payment_method_details", obj("card", obj("last4", "0119", "type", "VISA"), "mid", s(teya(), "mid"),
                "application_id", "A0000000031010", "authorisation_code", String.format("%06d", nextId()), "entry_mode", "CONTACTLESS",
                "verification_method", "NO_CVM")));
    }
}
