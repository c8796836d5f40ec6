/*
 * Pairs the register with Teya by the OAuth device-code flow, lists stores and terminals, and
 * sends card payments as cloud payment requests. The pairing and setup calls report to the
 * TeyaPayVerifyInterface listener, and the payment calls report to the TeyaPayInterface listener.
 * Every REST call goes through withToken, which refreshes an expired token before running it.
 * Payment state lives in two fields: payment and paymentRequestId. send sets them, handle polls
 * until the request reaches a final status, and cancelPayment and verifyPaymentStatus act on the
 * kept id. Callbacks arrive on Retrofit's callback thread, and polls are scheduled on the main
 * looper.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
import cz.welrario.pos.api.teya.dto.StoresResponse;
import cz.welrario.pos.api.teya.dto.TerminalsResponse;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.dto.BasePaymentResponseDto;
import cz.welrario.pos.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Teya POSLink: the device is paired by the OAuth device-code flow, the store and terminal are
 * picked from the merchant's lists, and a payment request sent to the cloud is followed every
 * 2 seconds until the terminal finishes it. A request whose state cannot be read any more is
 * reported unverified and can be checked again (verifyPaymentStatus).
 */
public class TeyaPay {

    /**
     * Payment outcome: intermediate statuses, a success with the parsed payment request, a
     * failure, or a request whose final state could not be read.
     */
    public interface TeyaPayInterface {
        void paymentStatus(String status);
        void paymentSuccess(BasePaymentResponseDto response, PaymentsInOrders payment);
        void paymentUnverified(PaymentsInOrders payment);
        void PaymentFailure(String message, PaymentsInOrders payment);
    }

    /**
     * Pairing and setup steps: the verification code to show, success, the store and terminal
     * lists to choose from, and text messages.
     */
    public interface TeyaPayVerifyInterface {
        void message(String message);
        void verified();
        void needTeyaVerify(DeviceVerificationResponse response);
        void selectStore(StoresResponse response);
        void selectTerminal(TerminalsResponse response);
    }

    private static final String API = "https://api.teya.com/poslink";
    private static final String AUTH = "https://id.teya.com/oauth/v2";
    private static final String CLIENT_ID = "<TEYA_CLIENT_ID>";
    private static final String SCOPE = "poslink/payment-requests/create poslink/payment-requests/get "
            + "poslink/payment-requests/cancel poslink/stores/get poslink/stores/id/terminals/get";

    interface Api {
        @FormUrlEncoded
        @POST
        Call<JsonObject> form(@Url String url, @FieldMap Map<String, String> fields);

        @GET
        Call<JsonObject> get(@Url String url, @Header("Authorization") String authorization);

        @POST
        Call<JsonObject> post(@Url String url, @Header("Authorization") String authorization,
                              @Header("Idempotency-Key") String key, @Body JsonObject body);
    }

    protected TeyaPayInterface onEventListner;
    protected TeyaPayVerifyInterface onVerifyListner;
    protected final TeyaPreferences preferences;
    protected final Api api;
    protected final Gson gson = new Gson();
    /**
     * Runs delayed polls on the main thread; the calls they start still complete asynchronously.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The payment being processed; handle and fail report nothing while it is null.
     */
    protected PaymentsInOrders payment;
    /**
     * Id returned when the payment request was created; null until then, and cleared again once
     * the request succeeds or ends in failure.
     */
    protected String paymentRequestId;
    /**
     * Device code of the pairing in progress. A poll carrying any other code stops, and null means
     * no pairing is active.
     */
    protected String deviceCode;

    public TeyaPay(Context context) {
        preferences = new TeyaPreferences(context);
        // Retrofit requires a base URL that ends in a slash, but each call passes a full URL, so
        // paths are never resolved against it.
        api = new Retrofit.Builder().baseUrl(API + "/").addConverterFactory(GsonConverterFactory.create())
                .build().create(Api.class);
    }

    public void setOnEventListner(TeyaPayInterface listener) {
        onEventListner = listener;
    }

    /**
     * Overload of the name above. The argument's type decides which listener is set, so both
     * listeners can be set at once.
     */
    public void setOnEventListner(TeyaPayVerifyInterface listener) {
        onVerifyListner = listener;
    }

    // ---- pairing ----

    public void verifyDevice() {
        // First step of the device flow. The JSON answer is handed to needTeyaVerify so the user
        // can confirm the device, and token polling starts after the given interval.
        Map<String, String> fields = new HashMap<>();
        fields.put("client_id", CLIENT_ID);
        fields.put("scope", SCOPE);
        api.form(AUTH + "/device/authorize", fields).enqueue(new Reply(this::message) {
            @Override
            void ok(JsonObject json) {
                deviceCode = json.get("device_code").getAsString();
                // Falls back to polling every 5 seconds when the answer gives no interval.
                int interval = json.has("interval") ? json.get("interval").getAsInt() : 5;
                if (onVerifyListner != null) onVerifyListner.needTeyaVerify(gson.fromJson(json, DeviceVerificationResponse.class));
                handler.postDelayed(() -> pollToken(deviceCode, interval), interval * 1000L);
            }
        });
    }

    private void pollToken(String code, int interval) {
        // Ends a stale polling chain. If verifyDevice runs again, or pairing finished or failed,
        // deviceCode no longer equals this code.
        if (!code.equals(deviceCode)) return;
        Map<String, String> fields = new HashMap<>();
        fields.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
        fields.put("device_code", code);
        fields.put("client_id", CLIENT_ID);
        api.form(AUTH + "/token", fields).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Pairing done: the token is stored, and clearing deviceCode stops any other
                    // scheduled poll.
                    deviceCode = null;
                    preferences.saveToken(gson.fromJson(response.body(), OAuthTokenResponse.class));
                    if (onVerifyListner != null) onVerifyListner.verified();
                } else {
                    String error = tokenError(response);
                    // An unreadable error, authorization_pending and slow_down all poll again.
                    // slow_down adds 5 seconds, and the new interval carries into every later
                    // poll: 5 becomes 10, then 15 after another slow_down.
                    if (error == null || "authorization_pending".equals(error) || "slow_down".equals(error)) {
                        int next = "slow_down".equals(error) ? interval + 5 : interval;
                        handler.postDelayed(() -> pollToken(code, next), next * 1000L);
                    } else {
                        // Any other OAuth error ends the pairing and shows the error code.
                        deviceCode = null;
                        message("Teya: " + error);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures retry at the same interval and never end the pairing.
                handler.postDelayed(() -> pollToken(code, interval), interval * 1000L);
            }
        });
    }

    /**
     * Reads the error field from the JSON error body; returns null when there is no body, the
     * field is missing, or parsing throws.
     */
    private String tokenError(Response<JsonObject> response) {
        if (response.errorBody() == null) return null;
        try {
            JsonObject json = gson.fromJson(response.errorBody().charStream(), JsonObject.class);
            return json != null && json.has("error") ? json.get("error").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void selectStore() {
        withToken(token -> api.get(API + "/v1/stores", token).enqueue(new Reply(this::message) {
            @Override
            void ok(JsonObject json) {
                if (onVerifyListner != null) onVerifyListner.selectStore(gson.fromJson(json, StoresResponse.class));
            }
        }), this::message);
    }

    public void selectTerminal(String storeId) {
        // The store id is saved before its terminals are fetched, so it stays stored even if the
        // request fails.
        preferences.saveStoreId(storeId);
        withToken(token -> api.get(API + "/v1/stores/" + storeId + "/terminals", token).enqueue(new Reply(this::message) {
            @Override
            void ok(JsonObject json) {
                if (onVerifyListner != null) onVerifyListner.selectTerminal(gson.fromJson(json, TerminalsResponse.class));
            }
        }), this::message);
    }

    public void isConnected() {
        // Fetching the store list checks the token and the connection. The message also tells
        // whether a terminal is already stored.
        withToken(token -> api.get(API + "/v1/stores", token).enqueue(new Reply(this::message) {
            @Override
            void ok(JsonObject json) {
                message(preferences.getTerminalId() == null ? "Spojení funguje, vyberte terminál." : "Spojení s Teya funguje.");
            }
        }), this::message);
    }

    // ---- payments ----

    public void createPayment(PaymentsInOrders payment) {
        send(payment, "SALE", null);
    }

    public void createRefund(PaymentsInOrders payment, String originalTransactionId) {
        send(payment, "REFUND", originalTransactionId);
    }

    public void cancelPayment() {
        // Without a created request, there is nothing to cancel.
        if (paymentRequestId == null) return;
        // Copied so that the id is still the one to cancel if paymentRequestId changes before the
        // token is ready.
        String id = paymentRequestId;
        // The cancel answer is ignored; the final status arrives through the running follow loop.
        // Errors go only to paymentStatus.
        withToken(token -> api.post(API + "/v2/payment-requests/" + id + "/cancel", token, Utils.Uuid(), new JsonObject())
                .enqueue(new Reply(this::status) {
                    @Override
                    void ok(JsonObject json) {
                    }
                }), this::status);
    }

    public void verifyPaymentStatus() {
        // Resumes following after paymentUnverified, because follow does not clear the id. Does
        // nothing before the request was created or after it ended.
        if (paymentRequestId != null) follow();
    }

    private void send(PaymentsInOrders payment, String type, String originalTransactionId) {
        this.payment = payment;
        // Cleared first, so cancelPayment and verifyPaymentStatus do nothing until this request
        // has an id.
        this.paymentRequestId = null;
        JsonObject amount = new JsonObject();
        // Minor units without sign: 99.99 gives 9999 and -40.5 gives 4050; transaction_type alone
        // tells a sale from a refund.
        amount.addProperty("amount", Math.abs(Math.round(payment.getAmount() * 100)));
        amount.addProperty("currency", "CZK");
        JsonObject body = new JsonObject();
        body.addProperty("store_id", preferences.getStoreId());
        body.addProperty("terminal_id", preferences.getTerminalId());
        body.addProperty("transaction_type", type);
        body.addProperty("epos_reference", payment.getTransaction_id());
        // Sent only for refunds that name the gateway payment they return money for.
        if (originalTransactionId != null) body.addProperty("original_gateway_payment_id", originalTransactionId);
        body.add("requested_amount", amount);
        // The payment's transaction id is the Idempotency-Key, so sending the same payment again
        // carries the same key.
        withToken(token -> api.post(API + "/v2/payment-requests", token, payment.getTransaction_id(), body).enqueue(new Reply(this::fail) {
            @Override
            void ok(JsonObject json) {
                // The id must be stored before handle runs, so polling, cancelling and
                // verification all refer to this request.
                paymentRequestId = json.get("payment_request_id").getAsString();
                handle(json);
            }
        }), this::fail);
    }

    private void follow() {
        // Read when follow runs; a later send that clears or replaces the field does not change
        // this call.
        String id = paymentRequestId;
        withToken(token -> api.get(API + "/v2/payment-requests/" + id, token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    handle(response.body());
                } else if (onEventListner != null) {
                    // A failed status read is reported as unverified, not as failed, and polling
                    // stops. The kept id lets verifyPaymentStatus try again.
                    onEventListner.paymentUnverified(payment);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (onEventListner != null) onEventListner.paymentUnverified(payment);
            }
        }), this::fail);
    }

    private void handle(JsonObject json) {
        // A missing status becomes an empty string, which falls into the default branch and keeps
        // polling.
        String status = json.has("status") ? json.get("status").getAsString() : "";
        // Returning here also ends the polling loop.
        if (onEventListner == null || payment == null) return;
        switch (status) {
            case "SUCCESSFUL":
                onEventListner.paymentSuccess(gson.fromJson(json, PaymentRequest.class), payment);
                paymentRequestId = null;
                break;
            case "FAILED":
            case "CANCELLED":
            case "REJECTED":
            case "EXPIRED":
                // Any of these final statuses flags the payment as a reversal, saves it, and drops
                // the request id before reporting the status.
                payment.setReversal(true);
                payment.save();
                paymentRequestId = null;
                onEventListner.PaymentFailure(status, payment);
                break;
            default:
                // Any other status is passed to the listener as it is, and the request is read
                // again 2 seconds later.
                onEventListner.paymentStatus(status);
                handler.postDelayed(this::follow, 2000);
        }
    }

    // ---- token and replies ----

    private interface WithToken {
        void run(String authorization);
    }

    private interface OnError {
        void error(String message);
    }

    /** Runs the call with a valid token, refreshing it first when it expired. */
    private void withToken(WithToken call, OnError onError) {
        OAuthTokenResponse token = preferences.getToken();
        if (token == null) {
            onError.error("Teya účet není připojen");
        } else if (preferences.isTokenValid()) {
            call.run("Bearer " + token.getAccessToken());
        } else {
            Map<String, String> fields = new HashMap<>();
            fields.put("grant_type", "refresh_token");
            fields.put("refresh_token", token.getRefreshToken());
            fields.put("client_id", CLIENT_ID);
            api.form(AUTH + "/token", fields).enqueue(new Reply(onError) {
                @Override
                void ok(JsonObject json) {
                    OAuthTokenResponse fresh = gson.fromJson(json, OAuthTokenResponse.class);
                    // When the refresh answer has no new refresh token, the old one is kept, so
                    // the next refresh can still succeed.
                    if (fresh.getRefreshToken() == null) fresh.setRefreshToken(token.getRefreshToken());
                    preferences.saveToken(fresh);
                    call.run("Bearer " + fresh.getAccessToken());
                }
            });
        }
    }

    /**
     * Sends a successful answer with a body to ok. A failed HTTP status becomes "Teya: <code>
     * <message>", and a network failure becomes "Teya: " plus the exception message; both go to
     * onError.
     */
    private abstract static class Reply implements Callback<JsonObject> {
        private final OnError onError;

        Reply(OnError onError) {
            this.onError = onError;
        }

        abstract void ok(JsonObject json);

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (response.isSuccessful() && response.body() != null) {
                ok(response.body());
            } else {
                onError.error("Teya: " + response.code() + " " + response.message());
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            onError.error("Teya: " + t.getMessage());
        }
    }

    private void message(String message) {
        if (onVerifyListner != null) onVerifyListner.message(message);
    }

    private void status(String message) {
        if (onEventListner != null) onEventListner.paymentStatus(message);
    }

    private void fail(String message) {
        // A failure is reported only when a payment is being processed.
        if (onEventListner != null && payment != null) onEventListner.PaymentFailure(message, payment);
    }
}
