/*
 * standartPayment asks the backoffice for a code, shows it through the listener and then polls the
 * check endpoint on the main-thread handler. A failed or incomplete answer falls back to a locally
 * built code, which nothing polls. The field payment marks the one payment in progress: each
 * asynchronous callback compares it with the payment it was started for and drops stale answers,
 * and cancel clears it. paid() is the only path that reports success, whether it is reached by
 * polling or by skip.
 */
package cz.welrario.pos.payment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.PaymentsInOrders;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bank transfer paid by a QR Platba code. The backoffice creates the code (POST /qrplatba/create,
 * answer data "qr" and "variable") and reports when the transfer arrived (GET
 * /qrplatba/check/{variable}, answer data "paid"), checked every 3 seconds. Without the backoffice
 * the code is made here from the IBAN of the payment method. The cashier may confirm the payment
 * by hand at any time (skip).
 */
public class QRPlatbaPay {

    public interface QRPlatbaInterface {
        void ShowQrCode(Bitmap bitmap);
        void MessageForCustomer(String message);
        void setManualAuthorization(boolean manualAuthorization);
        void PaymentSuccess(PaymentsInOrders payment);
        void PaymentFailure(String message, PaymentsInOrders payment);
    }

    protected QRPlatbaInterface onEventListner;
    protected final Base base;
    protected PaymentsInOrders payment;
    /**
     * Set from the backoffice answer before the first check is posted; every check request sends
     * it.
     */
    protected int variable;
    /**
     * Bound to the main looper, so check runs and reposts on the UI thread, and removeCallbacks in
     * cancel and paid can stop a pending poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Captures the payment this poll belongs to. If cancel or a new payment has replaced
            // it by the time the answer arrives, the answer is ignored and this poll chain ends.
            final PaymentsInOrders asked = payment;
            base.getInterfaceService().checkQRPlatba(base.getAuthToken(), base.getUniqueDeviceId(), variable).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (payment != asked) return;
                    JsonObject data = data(response);
                    if (data != null && data.has("paid") && data.get("paid").getAsBoolean()) {
                        paid();
                    } else if (payment != null) {
                        // Not paid yet, or an unusable answer: poll again in 3 seconds. A network
                        // failure below does the same, so polling goes on until paid, skip or
                        // cancel ends it.
                        handler.postDelayed(check, 3000);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (payment != asked) return;
                    if (payment != null) handler.postDelayed(check, 3000);
                }
            });
        }
    };

    public QRPlatbaPay(android.content.Context context, Base base) {
        this.base = base;
    }

    public void setOnEventListner(QRPlatbaInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public PaymentsInOrders getPayment() {
        return payment;
    }

    public void standartPayment(final PaymentsInOrders payment) {
        // Stops any pending poll and drops the previous payment, so late answers for that payment
        // fail the identity checks.
        cancel();
        this.payment = payment;
        JsonObject body = new JsonObject();
        body.addProperty("order_uuid", payment.getOrder().getUuid());
        body.addProperty("order_id", payment.getOrder().getCloudId());
        body.addProperty("payment_id", payment.getPayment().getCloudId());
        body.addProperty("amount", payment.getReceivedAmount());
        body.addProperty("currency", "CZK");
        base.getInterfaceService().createQRPlatba(base.getAuthToken(), base.getUniqueDeviceId(), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (QRPlatbaPay.this.payment != payment) return;
                JsonObject data = data(response);
                if (data != null && data.has("qr") && data.has("variable")) {
                    variable = data.get("variable").getAsInt();
                    show(data.get("qr").getAsString());
                    // Polling starts only after a backend code is shown.
                    handler.postDelayed(check, 3000);
                } else {
                    // A successful call that lacks qr or variable, or has err other than 0, falls
                    // back to the locally built code.
                    showLocal();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (QRPlatbaPay.this.payment != payment) return;
                showLocal();
            }
        });
    }

    /** The cashier confirms that the transfer arrived. */
    public void skip() {
        paid();
    }

    public void cancel() {
        handler.removeCallbacks(check);
        payment = null;
    }

    private void paid() {
        handler.removeCallbacks(check);
        if (payment == null) return;
        PaymentsInOrders done = payment;
        // Cleared before the save and the callback, so a poll answer or a second skip that arrives
        // later finds null and cannot complete the same payment twice.
        payment = null;
        done.setReversal(false);
        done.setStatusCode("000");
        done.setDate(System.currentTimeMillis());
        done.save();
        if (onEventListner != null) onEventListner.PaymentSuccess(done);
    }

    private void showLocal() {
        if (payment == null) return;
        String iban = payment.getPayment().getIban();
        if (iban.isEmpty()) {
            if (onEventListner != null) onEventListner.PaymentFailure("QR platbu nelze vytvořit: chybí IBAN", payment);
            return;
        }
        // The variable symbol keeps only the digits of the invoice id, and at most its last 10.
        // Example: 1234567890123 gives 4567890123. An id with no digits leaves X-VS out.
        String vs = String.valueOf(payment.getOrder().getInvoiceId()).replaceAll("\\D", "");
        // Builds the payment descriptor from the account, the amount with two decimals and a dot
        // (Locale.US, so 150.5 becomes 150.50 under any default locale), the fixed currency CZK
        // and the optional variable symbol.
        show("SPD*1.0*ACC:" + iban + "*AM:" + String.format(Locale.US, "%.2f", payment.getReceivedAmount())
                + "*CC:CZK" + (vs.isEmpty() ? "" : "*X-VS:" + (vs.length() > 10 ? vs.substring(vs.length() - 10) : vs)));
    }

    private void show(String qr) {
        if (onEventListner == null) return;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            onEventListner.ShowQrCode(bitmap);
            onEventListner.MessageForCustomer("Naskenujte QR kód v aplikaci své banky");
            // Offered for codes from both sources. For a locally built code, confirming by hand is
            // the only way to finish, because nothing polls it.
            onEventListner.setManualAuthorization(true);
        } catch (WriterException e) {
            onEventListner.PaymentFailure(e.getMessage(), payment);
        }
    }

    private static JsonObject data(Response<JsonObject> response) {
        JsonObject body = response.body();
        // Accepts only an HTTP success whose body has err equal to 0 and an object under data.
        // Anything else yields null, which both callers treat like no answer.
        if (!response.isSuccessful() || body == null || !body.has("err") || body.get("err").getAsInt() != 0
                || !body.has("data") || !body.get("data").isJsonObject()) {
            return null;
        }
        return body.getAsJsonObject("data");
    }
}
