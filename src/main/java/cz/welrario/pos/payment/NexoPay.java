package cz.welrario.pos.payment;

import com.google.gson.JsonObject;

import cz.welrario.pos.api.PaymentAPI;
import cz.welrario.pos.api.ServicePaymentGenerator;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will communicate with POI terminal over WIFI (localhost or different IP address)
 */
public class NexoPay {

    /**
     * Failure texts handed to PaymentFailure. FAILURE_MESSAGE_FAILURE is used when the terminal
     * reports "Failure" without an AdditionalResponse.
     */
    public static final String FAILURE_MESSAGE_FAILURE = "Failure";
    public static final String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";
    /**
     * The callbacks in call() use this listener without a null check, so setOnEventListner must be
     * called before a payment is started.
     */
    protected NexoPayInterface onEventListner;
    protected String address = "localhost";

    /**
     * Init
     * @param address IP address of the terminal; an empty or invalid address keeps "localhost"
     */
    public NexoPay (String address){

        // The address must not be null. An empty address is rejected before the regex runs, and
        // anything that fails the IP check leaves the target at "localhost".
        if (!address.isEmpty() && Utils.checkIpRegex(address)) {
            this.address = address;
        }
    }

    /**
     * Results of a terminal request. In this class PaymentFailure always gets null for
     * paymentsInOrder, and PaymentInitApp and PaymentAppFailure are never called.
     */
    public interface NexoPayInterface {

        void PaymentInitApp(JsonObject jsonObject);
        void PaymentSuccess(JsonObject jsonObject);
        void PaymentFailure(String message, PaymentsInOrders paymentsInOrder);
        void PaymentAppFailure();

    }

    public void setOnEventListner(NexoPayInterface eventListner){
        this.onEventListner = eventListner;
    }

    /**
     * This will call some process which create payment order on payment terminal
     * @param order order being paid
     * @param amountToProcess amount requested from the terminal
     */
    public void standartPayment(final Orders order, final double amountToProcess){

        // The request is built on a new thread for each payment, so two quick calls send two
        // independent requests.
        Thread thread = new Thread() {

            @Override
            public void run() {

                // A new SimpleDateFormat is made inside each thread because instances are not
                // thread-safe. The pattern gives local time with no zone offset and no
                // milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String ts = sdf.format(new Date(System.currentTimeMillis()));

                // root
                JsonObject root = new JsonObject();

                JsonObject saleToPoiRequest = new JsonObject();
                JsonObject messageHeader = new JsonObject();

                // The order UUID fills both SaleID here and TransactionID below.
                messageHeader.addProperty("SaleID", order.getUuid());
                messageHeader.addProperty("MessageClass", "Service"); // * jako jsou hlavičky zpráv.
                messageHeader.addProperty("POIID", "POITerm1"); // * kdyz je vic komunikacnich zarizeni
                messageHeader.addProperty("ServiceID", UUID.randomUUID().toString()); // * Musi byt unikatni v ramci Intervalu (kdyz delam jen platby, tak muze byt unikatni jen v ramci beh aplikace)
                messageHeader.addProperty("MessageType", "Request");
                messageHeader.addProperty("ProtocolVersion", "3.1"); // Specifikace
                messageHeader.addProperty("MessageCategory", "Payment"); // * dulezite
                messageHeader.addProperty("PrintReceipt", false);

                // root -> SaleToPOIRequest -> PaymentRequest -> SaleData
                JsonObject saleTransactionId = new JsonObject();
                saleTransactionId.addProperty("TransactionID", order.getUuid()); // ID objednavky
                saleTransactionId.addProperty("TimeStamp", ts); // aktualni cas

                JsonObject saleData = new JsonObject();
                saleData.add("SaleTransactionID", saleTransactionId);

                // root -> SaleToPOIRequest -> PaymentRequest -> PaymentTransaction
                JsonObject amountsReq = new JsonObject();
                amountsReq.addProperty("Currency", "CZK");
                // Sent as a JSON number in major units, e.g. 149.5 stays 149.5.
                amountsReq.addProperty("RequestedAmount", amountToProcess); // mena Kč

                JsonObject paymentTransaction = new JsonObject();
                paymentTransaction.add("AmountsReq", amountsReq);

                // root -> SaleToPOIRequest -> PaymentRequest -> PaymentData
                JsonObject paymentData = new JsonObject();
                paymentData.addProperty("PaymentType", "Normal"); // * dulezite Kdyz ma je hodnota "Refund", tak je refundace

                JsonObject paymentRequest = new JsonObject();
                paymentRequest.add("SaleData", saleData);
                paymentRequest.add("PaymentTransaction", paymentTransaction);
                paymentRequest.add("PaymentData", paymentData);

                saleToPoiRequest.add("MessageHeader", messageHeader);
                saleToPoiRequest.add("PaymentRequest", paymentRequest);

                root.add("SaleToPOIRequest", saleToPoiRequest);

                // send request
                call(root);
            }
        };

        // Returns at once. The outcome arrives only through the listener.
        thread.start();

    }

    /**
     * This will call some process which create refund order on payment terminal
     * @param order refund order, referencing the original order
     * @param amountToProcess amount requested from the terminal
     */
    public void refundPayment(final Orders order, final double amountToProcess){

        // Builds the same message as standartPayment, except for TransactionID, the sign of the
        // amount and PaymentType "Refund".
        Thread thread = new Thread() {

            @Override
            public void run() {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String ts = sdf.format(new Date(System.currentTimeMillis()));

                // root
                JsonObject root = new JsonObject();

                JsonObject saleToPoiRequest = new JsonObject();
                JsonObject messageHeader = new JsonObject();

                messageHeader.addProperty("SaleID", order.getUuid());
                messageHeader.addProperty("MessageClass", "Service"); // * jako jsou hlavičky zpráv.
                messageHeader.addProperty("POIID", "POITerm1"); // * kdyz je vic komunikacnich zarizeni
                messageHeader.addProperty("ServiceID", UUID.randomUUID().toString()); // * Musi byt unikatni v ramci Intervalu (kdyz delam jen platby, tak muze byt unikatni jen v ramci beh aplikace)
                messageHeader.addProperty("MessageType", "Request");
                messageHeader.addProperty("ProtocolVersion", "3.1"); // Specifikace
                messageHeader.addProperty("MessageCategory", "Payment"); // * dulezite
                messageHeader.addProperty("PrintReceipt", false);

                // root -> SaleToPOIRequest -> PaymentRequest -> SaleData
                JsonObject saleTransactionId = new JsonObject();
                // SaleID stays the refund order's own UUID, while TransactionID points at the
                // order being refunded, or at the refund order itself when there is none.
                saleTransactionId.addProperty("TransactionID", order.getDependentOrder() != null ? order.getDependentOrder().getUuid() : order.getUuid()); // ID originální objednavky
                saleTransactionId.addProperty("TimeStamp", ts); // aktualni cas

                JsonObject saleData = new JsonObject();
                saleData.add("SaleTransactionID", saleTransactionId);

                // root -> SaleToPOIRequest -> PaymentRequest -> PaymentTransaction
                JsonObject amountsReq = new JsonObject();
                amountsReq.addProperty("Currency", "CZK");
                // With a dependent order the sign of amountToProcess is flipped, e.g. -250.0 is
                // sent as 250.0. Without one it is sent unchanged.
                if (order.getDependentOrder() == null) {
                    amountsReq.addProperty("RequestedAmount", amountToProcess); // mena Kč
                } else {
                    amountsReq.addProperty("RequestedAmount", amountToProcess * -1);
                }

                JsonObject paymentTransaction = new JsonObject();
                paymentTransaction.add("AmountsReq", amountsReq);

                // root -> SaleToPOIRequest -> PaymentRequest -> PaymentData
                JsonObject paymentData = new JsonObject();
                paymentData.addProperty("PaymentType", "Refund"); // * dulezite Kdyz ma je hodnota "Refund", tak je refundace

                JsonObject paymentRequest = new JsonObject();
                paymentRequest.add("SaleData", saleData);
                paymentRequest.add("PaymentTransaction", paymentTransaction);
                paymentRequest.add("PaymentData", paymentData);

                saleToPoiRequest.add("MessageHeader", messageHeader);
                saleToPoiRequest.add("PaymentRequest", paymentRequest);

                root.add("SaleToPOIRequest", saleToPoiRequest);

                // send request
                call(root);
            }
        };

        thread.start();

    }

    /**
     * Posts the message to the terminal and maps the answer to exactly one listener callback. The
     * request is asynchronous.
     */
    protected void call(JsonObject object){

        // A new service is created for each request, against the address fixed at construction.
        Call<JsonObject> call = ServicePaymentGenerator.createService(PaymentAPI.class, "user", "pass", address)
                .payment(object);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Only HTTP 2xx answers are parsed. Any other status is reported with its HTTP
                // reason phrase.
                if(response.isSuccessful()) {

                    // send response * odpoved od spockana nexo
                    JsonObject saleToPOIResponse = response.body().getAsJsonObject("SaleToPOIResponse"); // *response od platebniho zarizeni
                    saleToPOIResponse.getAsJsonObject("MessageHeader"); // * metainformace
                    JsonObject paymentResponse = saleToPOIResponse.getAsJsonObject("PaymentResponse"); // * Odpoved

                    JsonObject responseResult = paymentResponse.getAsJsonObject("Response");

                    // Only a Result of exactly "Failure" counts as a failure. Any other value is
                    // passed to PaymentSuccess.
                    if(responseResult.get("Result").getAsString().equals("Failure")){

                        String errorMessage = FAILURE_MESSAGE_FAILURE;
                        // AdditionalResponse replaces the generic text only when it is present and
                        // not JSON null.
                        if(responseResult.has("AdditionalResponse") && !responseResult.get("AdditionalResponse").isJsonNull()) {
                            errorMessage = responseResult.get("AdditionalResponse").getAsString();
                        }
                        // log
                        Sentry.captureMessage(errorMessage);
                        // notify platform
                        onEventListner.PaymentFailure(errorMessage, null);

                    } else {
                        // The listener receives the PaymentResponse object, not the whole body.
                        onEventListner.PaymentSuccess(paymentResponse);
                    }
                } else {
                    // log
                    Sentry.captureMessage(response.message());
                    // notify platform
                    onEventListner.PaymentFailure(response.message(), null);
                }

            }

            // Called when no HTTP answer was received, e.g. the terminal was unreachable.
            // t.getMessage() may be null.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                SentryLogcatAdapter.w("NexoPay", "Payment terminal connection failed: " + t.getMessage()); // log
                onEventListner.PaymentFailure(t.getMessage(), null); // notify platform

            }
        });
    }

}
