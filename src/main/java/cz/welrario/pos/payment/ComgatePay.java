/*
 * Drives a card payment terminal reached over HTTP at an address and port read from the default
 * shared preferences, building a fresh Retrofit service for every request. Payments, refunds and
 * reversals each send a JSON body holding a nested "request" object and the terminal password.
 * When the terminal replies that the transaction "isStarted", a 3-second polling loop on a Handler
 * calls checkStatus until the terminal reports a finished state. checkResult then copies the card
 * and authorisation details into the PaymentsInOrders record and saves it, and a non-reversal
 * result goes on to confirm, which either reports success or marks the payment reversed. Shared
 * mutable fields (payment, transactionId, the timer values, statusInFlight) carry state between
 * these steps, so a new call overwrites the fields of any transaction still in progress; batch
 * closing, handshake and getStatus report their outcome without polling.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.api.comgate.ComgateApi;
import cz.welrario.pos.api.comgate.ComgateServicePaymentGenerator;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.payment.listeners.TerminalEventListener;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComgatePay extends BasePaymentGateway {

    /**
     * Public labels for kinds of failure, available to other classes to compare against.
     */
    public final static String FAILURE_MESSAGE_FAILURE = "Failure";
    public final static String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";
    public final static String FAILURE_SERVER_BUSY = "Server busy";

    /**
     * Receives payment progress, success, failure and reversal events; it must be set before
     * standartPayment, refundPayment, the reversal calls or getStatus, because their callbacks
     * call it directly.
     */
    protected PaymentEventListener listener;
    /**
     * Receives batch-closing and handshake results; it must be set before closingBatch or
     * handshake, whose callbacks call it directly.
     */
    protected TerminalEventListener terminalListener;

    /**
     * The record of the transaction in progress; each payment, refund or reversal call overwrites
     * it, and all later steps (status, result, confirm) read this field rather than a parameter,
     * so starting a second transaction before the first ends sends the first one's results to the
     * second record.
     */
    protected PaymentsInOrders payment;

    /**
     * Stays null until the terminal answers a start request; every status reply then overwrites
     * it, and checkResult and confirm send whatever value it holds at that moment.
     */
    protected String transactionId = null;

    /**
     * Timer values in uptime milliseconds: startTime is set when a transaction starts,
     * timeInMilliseconds is the time elapsed since then, recomputed on each tick, timeSwapBuff
     * collects that elapsed time once a status comes back finished, and updatedTime is their sum.
     */
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;

    /**
     * An empty address or port 0, which are the preference defaults, mean the terminal is not
     * configured, and standartPayment refuses to start in that case.
     */
    protected String server_ip;
    protected int server_port;
    protected String password;

    /**
     * Kept so reConnect can read the address again without a new instance.
     */
    protected SharedPreferences preferences;

    /**
     * Reads the terminal address once here; later changes to the preferences take effect only
     * after reConnect.
     */
    public ComgatePay(Activity activity, Context context) {
        super(activity, context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.server_ip = preferences.getString("pref_payment_terminal_ip", "");
        this.server_port = preferences.getInt("pref_payment_terminal_port", 0);

        /**
         * Heslo k terminálu
         */
        this.password = "<TERMINAL_PASSWORD>";
    }

    /**
     * Poslouchač pro sledování průběhu platby komunikace s terminálem
     * @param paymentEventListener
     */
    public void setPaymentEventListener(PaymentEventListener paymentEventListener) {
        this.listener = paymentEventListener;
    }

    /**
     * Poslouchač pro sledování diagnostických zpráv terminálu
     * @param terminalEventListener
     */
    public void setTerminalEventListener(TerminalEventListener terminalEventListener) {
        this.terminalListener = terminalEventListener;
    }

    /**
     * Only reloads the address fields and does not contact the terminal; because every request
     * builds its service from these fields, the next call uses the new values.
     */
    public void reConnect() {
        this.server_ip = preferences.getString("pref_payment_terminal_ip", "");
        this.server_port = preferences.getInt("pref_payment_terminal_port", 0);
    }

    @Override
    public void createPayment(PaymentsInOrders payment) {

    }

    @Override
    public void createRefund(PaymentsInOrders payment) {
    }

    /**
     * Reverses the transaction named by originalTransId: the body is built on a new thread and the
     * outcome arrives through callReversal, which reports failures to onReversalFailure.
     */
    @Override
    public void createReversal(final PaymentsInOrders payment, final String originalTransId) {
        this.payment = payment;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String currentTimeAndDate = df.format(new Date(System.currentTimeMillis()));

                JsonObject callObj = new JsonObject();
                JsonObject requestObj = new JsonObject();
                // The order's new UUID identifies this reversal request itself, while
                // originalTransactionId names the earlier transaction that is being undone.
                requestObj.addProperty("transactionId", payment.getOrder().getNewUuid());
                requestObj.addProperty("originalTransactionId", originalTransId);
                callObj.add("request", requestObj);
                // The terminal password travels in every request body, which is why request
                // logging in this class goes through withoutSecret.
                callObj.addProperty("secureString", password);

                callReversal(callObj);
            }
        });
        thread.start();
    }

    /**
     * Same flow as createReversal, but the request carries only its own transactionId, with no
     * originalTransactionId.
     */
    @Override
    public void createLastReversal(final PaymentsInOrders payment) {
        this.payment = payment;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String currentTimeAndDate = df.format(new Date(System.currentTimeMillis()));

                JsonObject callObj = new JsonObject();
                JsonObject requestObj = new JsonObject();
                requestObj.addProperty("transactionId", payment.getOrder().getNewUuid());
                callObj.add("request", requestObj);
                callObj.addProperty("secureString", password);

                callReversal(callObj);
            }
        });
        thread.start();
    }

    /**
     * Asks the terminal to close its batch under a fresh Utils.Uuid id that is not tied to any
     * order, with an empty daughterCompanyId; every outcome goes to terminalListener, and nothing
     * polls afterwards.
     */
    @Override
    public void closingBatch() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject callObj = new JsonObject();
                JsonObject requestObj = new JsonObject();
                requestObj.addProperty("transactionId", Utils.Uuid());
                requestObj.addProperty("daughterCompanyId", "");
                callObj.add("request", requestObj);
                callObj.addProperty("secureString", password);

                try {
                    ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
                    // Logs a copy of the request with the password removed.
                    Log.i("Comgate", "REQUEST 488:" + withoutSecret(callObj));
                    createService.closing(callObj).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            Log.i("Comgate", "RESPONSE 188:" + response.body());

                            // An HTTP 2xx reply counts as a closed batch; the body is logged but
                            // not inspected.
                            if (response.isSuccessful()) {
                                JsonObject json = response.body();

                                terminalListener.onSuccessCloseBatch();

                            } else {
                                // On a non-2xx reply, the HTTP status message is passed on as the
                                // terminal message.
                                terminalListener.onTerminalMessage(response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            SentryLogcatAdapter.w("Comgate", "Terminal connection failed during closing batch: " + t.getMessage());
                            terminalListener.onTerminalMessage(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while building the service or enqueueing land here;
                    // network errors arrive asynchronously in onFailure.
                    Log.i("Comgate", "RESPONSE 512:" + e.getMessage());
                    terminalListener.onTerminalMessage(e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Checks that the terminal is reachable, sending checkOnline without a nested request object;
     * every outcome, whether the reply body, the HTTP message or an exception message, goes to
     * onLogReceiver as text.
     */
    @Override
    public void handshake() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject callObj = new JsonObject();
                callObj.addProperty("secureString", password);
                callObj.addProperty("checkOnline", true);

                try {
                    ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);

                    createService.handshake(callObj).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            // Logs the request that was sent, minus the password, not the reply.
                            Log.i("Comgate", "RESPONSE 143:" + withoutSecret(callObj).toString());

                            if (response.isSuccessful()) {
                                JsonObject json = response.body();
                                terminalListener.onLogReceiver(json.toString());
                            } else {
                                terminalListener.onLogReceiver(response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            SentryLogcatAdapter.w("Comgate", "Terminal connection failed during handshake: " + t.getMessage());
                            terminalListener.onLogReceiver(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    terminalListener.onLogReceiver(e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a sale: it checks the configured address, converts the amount to hundredths, requires
     * a currency, then sends the request from a new thread through callPayment, whose start reply
     * begins the polling loop. Every failure is reported through listener.onPaymentFailure.
     */
    public void standartPayment(final PaymentsInOrders payment) {
        this.payment = payment;

        // The missing-address failure is reported synchronously on the caller's thread, and no
        // thread or request is started.
        if (Objects.equals(server_ip, "") || server_port == 0) {
            listener.onPaymentFailure(payment, context.getResources().getString(R.string.ComgateNeedSetIp));
        } else {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    JsonObject callObj = new JsonObject();
                    JsonObject requestObj = new JsonObject();
                    requestObj.addProperty("transactionId", payment.getOrder().getNewUuid());
                    // The terminal takes whole hundredths, so a received amount of 123.45 becomes
                    // 12345; the product goes through Utils.round before the int cast, so a value
                    // such as 0.29 * 100 = 28.999... is rounded before it is truncated.
                    int fee = (int) Utils.round(payment.getReceivedAmount() * 100.0, 0);
                    requestObj.addProperty("amount", fee);

                    // Without a currency, the failure is reported from the background thread and
                    // the method returns before any network call is made.
                    if (payment.getCurrency() != null) {
                        requestObj.addProperty("currencyCode", payment.getCurrency().getCurrency_code());
                    } else {
                        listener.onPaymentFailure(payment, "Currency not set");
                        return;
                    }

                    // The invoice number is always sent empty.
                    requestObj.addProperty("invoiceNumber", "");
                    callObj.add("request", requestObj);
                    callObj.addProperty("secureString", password);

                    // This catches synchronous exceptions from callPayment (service creation or
                    // enqueueing); its network failures come through its own onFailure.
                    try {
                        callPayment(callObj);
                    } catch (Exception e) {
                        Log.i("Comgate", "RESPONSE 119:" + withoutSecret(callObj).toString());

                        listener.onPaymentFailure(payment, e.getMessage());
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Starts a refund from a new thread through callRefund; a started refund runs the same
     * polling, result and confirm steps as a sale.
     */
    public void refundPayment(final PaymentsInOrders payment) {
        this.payment = payment;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String currentTimeAndDate = df.format(new Date(System.currentTimeMillis()));

                JsonObject callObj = new JsonObject();
                JsonObject requestObj = new JsonObject();
                requestObj.addProperty("transactionId", payment.getOrder().getNewUuid());
                // The amount is negated before it is sent, so a received amount of 50.00 is sent
                // as -5000.
                int fee = (int) Utils.round((payment.getReceivedAmount() * 100.0) * -1.0, 0);
                requestObj.addProperty("amount", fee);

                if (payment.getCurrency() != null) {
                    requestObj.addProperty("currencyCode", payment.getCurrency().getCurrency_code());
                } else {
                    // Without a currency, the failure is reported and the method returns before
                    // any request is sent.
                    listener.onPaymentFailure(payment, "Currency not set");
                    return;
                }
                requestObj.addProperty("invoiceNumber", "");
                callObj.add("request", requestObj);
                callObj.addProperty("secureString", password);

                callRefund(callObj);
            }
        });
        thread.start();
    }

    // Status platby
    public void checkStatus() {
        // Runs on the handler's thread from each polling tick, without a thread of its own; the
        // status in the reply decides whether polling continues, the result is fetched, or the
        // payment fails.
        JsonObject callObj = new JsonObject();
        callObj.addProperty("transactionId", transactionId);
        callObj.addProperty("secureString", password);

        ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        createService.status(callObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Cleared on every reply, including the null-body return below, so the next tick
                // may send another request; without this, polling would never issue a second
                // status check.
                statusInFlight = false;

                if (response.isSuccessful()) {
                    // A successful reply with no body ends this round without stopping the loop,
                    // so the next tick asks again.
                    if (response.body() == null) {
                        return;
                    }
                    JsonObject json = response.body();

                    // The id the terminal returns replaces the stored one, and checkResult and
                    // confirm send it afterwards.
                    transactionId = json.getAsJsonPrimitive("transactionId").getAsString();
                    String status = json.getAsJsonPrimitive("status").getAsString();

                    switch (status) {

                        /**
                         * Transakce na terminálu stále probíhá,
                         * stav se zkontroluje při dalším kole
                         */
                        case "Disconnected":
                        case "Idle":
                        case "Receiving":
                        case "WaitForCard":
                        case "WaitForUserInput":
                        case "WaitForPin":
                        case "Sending":
                        case "Connected":
                        case "Connecting":

                            break;

                        case "Finished":
                        case "FinishedPlain":
                            /**
                             * Transakce proběhla a je čas stáhnout data
                             */
                            timeSwapBuff += timeInMilliseconds;
                            // The tick that sent this request has already queued the next one, so
                            // removing it here is what ends the loop; this way checkResult runs
                            // once per finished status.
                            customHandler.removeCallbacks(updateTimerThread);

                            checkResult();
                            break;

                        default:
                            // Any status not listed above ends polling, is reported to Sentry, and
                            // fails the payment with that status in the message.
                            customHandler.removeCallbacks(updateTimerThread);
                            Sentry.captureMessage("Comgate Pay unexpected status: " + status);
                            listener.onPaymentFailure(payment, "Unexpected terminal status: " + status);
                            break;
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                statusInFlight = false;
                // A single failed status request ends polling and fails the payment, with no
                // retry.
                customHandler.removeCallbacks(updateTimerThread);
                SentryLogcatAdapter.w("Comgate", "Terminal connection failed during status check: " + t.getMessage());
                listener.onPaymentFailure(payment, t.getMessage());
            }
        });
    }

    // Výsledek zaplacení
    public void checkResult() {
        // Fetches the final outcome on a new thread. Only the approval codes listed below copy the
        // terminal's details into the payment and save it; the reply's reversal flag then chooses
        // between onPaymentReversal and confirm.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject callObj = new JsonObject();
                callObj.addProperty("transactionId", transactionId);
                callObj.addProperty("secureString", password);

                ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);

                createService.result(callObj).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Terminál nevrátil žádná data
                        if (response.body() == null) {
                            // Retrofit leaves the body null for non-2xx replies, so those replies
                            // also end up in this branch.
                            SentryLogcatAdapter.w("Comgate", "Result response body is null");
                            listener.onPaymentFailure(payment, "Result response body is null");
                            return;
                        }

                        Log.i("Comgate", "RESPONSE 277:" + response.body().toString());

                        if (response.isSuccessful()) {

                            JsonObject json = response.body();
                            // These three fields are read as required values before the response
                            // code is checked.
                            String responseCode = json.getAsJsonPrimitive("responseCode").getAsString();
                            String transactionType = json.getAsJsonPrimitive("transactionType").getAsString();
                            String responseMessage = json.getAsJsonPrimitive("responseMessage").getAsString();

                            // Only the codes listed here count as approval; any other code fails
                            // the payment, with the code itself as the message.
                            switch (responseCode) {
                                /**
                                 * Platba proběhla v pořádku, je třeba komunikovat i s POS
                                 */
                                case "MONEMV_CLS_KERNEL_STATUS_OK":
                                case "ApprovedNoBalancesAvailable":
                                case "ApprovedBalancesAvailable":
                                case "ApprovedVIPStatus":
                                case "ApprovedCountryClubStatus":
                                case "ApprovedCommercialStatus":
                                case "ApprovedPendingIdentification":
                                case "ApprovedNegativeCardFileHitOK":
                                case "ApprovedAdministrativeTransaction":
                                case "ApprovedForPartialAmount":
                                case "ApprovedBlind":
                                case "Approved":
                                case "OK":

                                    // Each optional field below is copied only when it is present
                                    // and not JSON null; when it is absent, the payment keeps its
                                    // earlier value.
                                    JsonObject transaction = json.getAsJsonObject();

                                    if (transaction.has("aid") && !transaction.get("aid").isJsonNull()) {
                                        payment.setAid_identifier(transaction.get("aid").getAsString());
                                    }

                                    if (transaction.has("transactionType") && !transaction.get("transactionType").isJsonNull()) {
                                        payment.setTransactionType(transaction.get("transactionType").getAsString());
                                    }

                                    if (transaction.has("amount") && !transaction.get("amount").isJsonNull()) {
                                        // Converts hundredths back to currency: 12345 becomes
                                        // 123.45, and it is stored as -123.45 when the order has a
                                        // dependent order.
                                        double amount = transaction.get("amount").getAsDouble() / 100.0;
                                        if (payment.getOrder().getDependentOrder() == null) {
                                            payment.setReceivedAmount(amount);
                                        } else {
                                            payment.setReceivedAmount(amount * -1);
                                        }
                                    }

                                    if (transaction.has("authCode") && !transaction.get("authCode").isJsonNull()) {
                                        payment.setAuthorization_code(
                                                transaction.get("authCode").getAsString()
                                        );
                                    }

                                    if (transaction.has("conto") && !transaction.get("conto").isJsonNull()) {
                                        payment.setCard_type(
                                                transaction.get("conto").getAsString()
                                        );
                                    }

                                    if (transaction.has("pan") && !transaction.get("pan").isJsonNull()) {
                                        payment.setCard_number(
                                                transaction.get("pan").getAsString()
                                        );
                                    }

                                    if (transaction.has("sequenceNumber") && !transaction.get("sequenceNumber").isJsonNull()) {
                                        payment.setBatch_number(
                                                transaction.get("sequenceNumber").getAsString()
                                        );
                                    }

                                    if (transaction.has("terminalIdIssuer") && !transaction.get("terminalIdIssuer").isJsonNull()) {
                                        payment.setTerminal_id(
                                                transaction.get("terminalIdIssuer").getAsString()
                                        );
                                    }

                                    if (transaction.has("merchantIdIssuer") && !transaction.get("merchantIdIssuer").isJsonNull()) {
                                        payment.setMerchantId(
                                                transaction.get("merchantIdIssuer").getAsString()
                                        );
                                    }

                                    if (transaction.has("cardInputType") && !transaction.get("cardInputType").isJsonNull()) {
                                        payment.setPresentationMode(
                                                transaction.get("cardInputType").getAsString()
                                        );
                                    }

                                    if (transaction.has("dateTimeTerminal") && !transaction.get("dateTimeTerminal").isJsonNull()) {
                                        // The terminal's own timestamp is used when it parses; if
                                        // it is unparseable or missing, the current device time is
                                        // used instead.
                                        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                                        try {
                                            java.util.Date myDate = df.parse(json.getAsJsonPrimitive("dateTimeTerminal").getAsString());
                                            payment.setDate(myDate.getTime());
                                        } catch (java.text.ParseException e) {
                                            payment.setDate(System.currentTimeMillis());
                                        }
                                    } else {
                                        payment.setDate(System.currentTimeMillis());
                                    }

                                    // The reversal flag is a required field and decides the branch
                                    // below.
                                    payment.setReversal(json.getAsJsonPrimitive("reversal").getAsBoolean());
                                    // The recount runs after the received amount has been
                                    // replaced, so it works from the terminal's amount.
                                    payment.recountTip();
                                    // The details are saved before confirmation, so they persist
                                    // even if confirm fails; confirm saves again with either the
                                    // transaction id or the reversal flag.
                                    payment.save();

                                    // Reversal results are reported directly and skip
                                    // confirmation.
                                    if (payment.getReversal()) {
                                        listener.onPaymentReversal(payment);
                                    } else {
                                        // Confirm builds its request only from the stored
                                        // transactionId.
                                        confirm(json);
                                    }

                                    break;

                                default:

                                    listener.onPaymentFailure(payment, responseCode);


                                    break;

                            }

                        } else {
                            SentryLogcatAdapter.w("Comgate", "Result request failed: " + response.code() + " " + response.message());
                            listener.onPaymentFailure(payment, response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        SentryLogcatAdapter.w("Comgate", "Terminal connection failed during result check: " + t.getMessage());
                        Sentry.captureException(t);
                        listener.onPaymentFailure(payment, t.getMessage());
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Confirms the transaction on a new thread. Only a reply with isConfirmed true stores the
     * returned id and reports success; a null body, a false flag, an HTTP error or a network
     * failure each mark the payment reversed, save it, and report failure.
     */
    public void confirm(JsonObject json) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject callObj = new JsonObject();
                callObj.addProperty("transactionId", transactionId);
                callObj.addProperty("secureString", password);
                callObj.addProperty("confirm", true);

                ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);

                createService.confirm(callObj).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // A missing body, which also covers non-2xx replies, is treated like a
                        // refused confirmation.
                        if (response.body() == null)    {
                            SentryLogcatAdapter.w("Comgate", "Confirm response body is null");
                            payment.setReversal(true);
                            payment.save();
                            listener.onPaymentFailure(payment, "Confirm response body is null");
                        } else {
                            Log.i("Comgate", "RESPONSE 342:" + response.body().toString());
                            if (response.isSuccessful()) {
                                JsonObject json = response.body();
                                // The id returned here is written to the payment only when the
                                // terminal confirms.
                                String newTransactionId = json.getAsJsonPrimitive("transactionId").getAsString();
                                Boolean isConfirmed = json.getAsJsonPrimitive("isConfirmed").getAsBoolean();


                                if (isConfirmed) {
                                    payment.setTransaction_id(newTransactionId);
                                    payment.save();
                                    listener.onPaymentSuccess(payment);
                                } else {
                                    payment.setReversal(true);
                                    payment.save();
                                    listener.onPaymentFailure(payment, "error transaction return");
                                }
                            } else {
                                payment.setReversal(true);
                                payment.save();
                                listener.onPaymentFailure(payment, response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        SentryLogcatAdapter.w("Comgate", "Terminal connection failed during confirm: " + t.getMessage());
                        Sentry.captureException(t);
                        payment.setReversal(true);
                        payment.save();
                        listener.onPaymentFailure(payment, t.getMessage());
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Queries the terminal endpoint with checkOnline; the reply body goes to onPaymentMessage,
     * while HTTP and network failures go to onPaymentFailure with the current payment field, which
     * is still null if no transaction has been started.
     */
    public void getStatus() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                JsonObject callObj = new JsonObject();
                callObj.addProperty("secureString", password);
                callObj.addProperty("checkOnline", true);

                try {
                    ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);

                    createService.terminal(callObj).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            Log.i("Comgate", "RESPONSE 143:" + withoutSecret(callObj).toString());

                            if (response.isSuccessful()) {
                                JsonObject json = response.body();
                                listener.onPaymentMessage(json.toString());
                            } else {
                                listener.onPaymentFailure(payment, response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            SentryLogcatAdapter.w("Comgate", "Terminal connection failed: " + t.getMessage());
                            listener.onPaymentFailure(payment, t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    // Synchronous exceptions are reported as a plain message rather than as a
                    // payment failure.
                    listener.onPaymentMessage(e.getMessage());

                }
            }
        });
        thread.start();
    }


    // Periodická kontrola stavu transakce každé 3 sekundy
    private Handler customHandler = new Handler();

    // True while a status request has been sent and its reply has not been handled yet
    private boolean statusInFlight = false;

    /**
     * Polls the terminal every 3000 ms by posting itself again after each round, skipping the
     * check while an earlier status reply is still pending. Only checkStatus
     * stops it, by removing pending posts on a finished status, an unknown status or a network
     * failure. Any code that starts the loop must expect it to run until one of those happens.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // Example: with startTime 10000 and uptime 16000, timeInMilliseconds is 6000, and
            // updatedTime is timeSwapBuff + 6000.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // While a status reply is still pending, this tick sends nothing, so a slow terminal
            // does not pile up requests; the loop still reschedules below.
            if (!statusInFlight) {
                statusInFlight = true;
                checkStatus();
            }

            // Reschedules after every tick, including skipped ones; checkStatus's removeCallbacks
            // is what stops the loop.
            customHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Sends the sale request. A reply with isStarted true begins polling at once, while a refused
     * start or an HTTP error is reported to Sentry and fails the payment. Exceptions from building
     * the service propagate to standartPayment's catch.
     */
    protected void callPayment(JsonObject callObj) {
        ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        Log.i("Comgate", "REQUEST 385:" + withoutSecret(callObj).toString());
        createService.payment(callObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.i("Comgate", "RESPONSE 392:" + response.body());

                if (response.isSuccessful()) {
                    Log.i("Comgate", "RESPONSE 409: isSuccessful");

                    JsonObject json = response.body();

                    // The id is stored before the branch, so the first status check asks about
                    // this transaction.
                    transactionId = json.getAsJsonPrimitive("transactionId").getAsString();
                    boolean isStarted = json.getAsJsonPrimitive("isStarted").getAsBoolean();
                    String status = json.getAsJsonPrimitive("status").getAsString();

                    if (isStarted) {
                        // startTime is reset so elapsed time counts from this start, and a 0 ms
                        // delay runs the first tick as soon as the handler gets to it.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                    } else {
                        Sentry.captureMessage(response.message());
                        // The terminal's status string becomes the failure message.
                        listener.onPaymentFailure(payment, status);
                    }

                } else {
                    Log.i("Comgate", "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());
                    listener.onPaymentFailure(payment, response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.w("Comgate", "Terminal connection failed during payment: " + t.getMessage());
                listener.onPaymentFailure(payment, t.getMessage());
            }
        });
    }

    /**
     * Same flow as callPayment on the refund endpoint: a started refund enters the same polling
     * loop, so its outcome also passes through checkStatus, checkResult and confirm.
     */
    protected void callRefund(JsonObject callObj) {
        ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        createService.refund(callObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    JsonObject json = response.body();

                    transactionId = json.getAsJsonPrimitive("transactionId").getAsString();
                    boolean isStarted = json.getAsJsonPrimitive("isStarted").getAsBoolean();
                    String status = json.getAsJsonPrimitive("status").getAsString();

                    if (isStarted) {

                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                    } else {
                        // A refused start reports the terminal's status as a payment failure.
                        listener.onPaymentFailure(payment, status);
                    }

                } else {
                    listener.onPaymentFailure(payment, response.message());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.w("Comgate", "Terminal connection failed during refund: " + t.getMessage());
                listener.onPaymentFailure(payment, t.getMessage());
            }
        });
    }

    /**
     * Same start-and-poll flow on the reverse endpoint, but start failures go to
     * onReversalFailure; a finished reversal is then handled by checkResult like any other
     * transaction.
     */
    protected void callReversal(JsonObject callObj) {
        ComgateApi createService = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        createService.reverse(callObj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    JsonObject json = response.body();

                    transactionId = json.getAsJsonPrimitive("transactionId").getAsString();
                    boolean isStarted = json.getAsJsonPrimitive("isStarted").getAsBoolean();
                    String status = json.getAsJsonPrimitive("status").getAsString();

                    if (isStarted) {

                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                    } else {
                        // A refused start reports the terminal's status as a reversal failure.
                        listener.onReversalFailure(payment, status);
                    }

                } else {
                    listener.onReversalFailure(payment, response.message());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.w("Comgate", "Terminal connection failed during reversal: " + t.getMessage());
                listener.onReversalFailure(payment, t.getMessage());
            }
        });
    }

    // Kopie požadavku bez hesla terminálu pro výpis do logu
    private static JsonObject withoutSecret(JsonObject callObj) {
        // A deep copy is made so that removing the password does not alter the body actually sent;
        // the copy keeps "request" and every other key except secureString.
        JsonObject copy = callObj.deepCopy();
        copy.remove("secureString");
        return copy;
    }

}
