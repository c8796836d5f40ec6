/*
 * Starts a Switchio app transaction by Intent, then turns the Intent that the host activity passes
 * back into listener calls and saved payment fields. Each create method goes through start, which
 * records the transaction type and payment in fields. handleActivityResult and fail read those
 * fields later, so only the latest request is answered, and a start before the previous result
 * arrives replaces it. Batch closing keeps no payment, so neither its result nor its failure
 * reaches the listener.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.Utils;

/**
 * Switchio payment app on the device, called app to app: the request is an Intent with action
 * ACTION and extras type, amount (minor units), currency, reference and originalTransactionId,
 * started for result (1234 sale and refund, 4321 reversal and batch closing). The host screen
 * hands the returned Intent to handleActivityResult: extra result "APPROVED" means done, other
 * values fail with extra message; transactionId, authCode, cardNumber, cardType and terminalId are
 * stored on the payment.
 */
public class SwitchioPayGateway extends BasePaymentGateway {
    public static final String ACTION = "cz.switchio.intent.action.TRANSACTION";
    public static final int REQUEST_PAYMENT = 1234;
    public static final int REQUEST_REVERSAL = 4321;

    protected PaymentEventListener listener;
    protected PaymentsInOrders payment;
    /**
     * Type of the last started request; decides whether the outcome is reported as a reversal or
     * as a payment.
     */
    protected String type;

    public SwitchioPayGateway(Activity activity, Context context) {
        super(activity, context);
    }

    public void setPaymentEventListener(PaymentEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void createPayment(PaymentsInOrders payment) {
        start("SALE", payment, null, REQUEST_PAYMENT);
    }

    @Override
    public void createRefund(PaymentsInOrders payment) {
        start("REFUND", payment, null, REQUEST_PAYMENT);
    }

    @Override
    public void createReversal(PaymentsInOrders payment, String originalTransactionId) {
        start("REVERSAL", payment, originalTransactionId, REQUEST_REVERSAL);
    }

    @Override
    public void createLastReversal(PaymentsInOrders payment) {
        // Reverses the payment by its own transaction id, which start also sends as the reference
        // extra.
        start("REVERSAL", payment, payment.getTransaction_id(), REQUEST_REVERSAL);
    }

    @Override
    public void closingBatch() {
        // With a null payment, both handleActivityResult and fail return at once, so this request
        // never reaches the listener.
        start("CLOSE_BATCH", null, null, REQUEST_REVERSAL);
    }

    @Override
    public void handshake() {
    }

    protected void start(String type, PaymentsInOrders payment, String originalTransactionId, int requestCode) {
        // Kept for handleActivityResult and fail, which run after the Switchio app returns.
        this.type = type;
        this.payment = payment;
        Intent intent = new Intent(ACTION).putExtra("type", type).putExtra("currency", "CZK");
        if (payment != null) {
            // Minor units without sign: a received amount of -40.25 becomes -4025.0, rounds to
            // -4025 and is sent as 4025. Only the type extra tells a sale from a refund.
            intent.putExtra("amount", Math.abs(Math.round(Utils.round(payment.getReceivedAmount() * 100.0, 0))))
                    .putExtra("reference", payment.getTransaction_id());
        }
        if (originalTransactionId != null) intent.putExtra("originalTransactionId", originalTransactionId);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fail("Aplikace Switchio není nainstalována");
        }
    }

    public void handleActivityResult(Intent data) {
        // Nothing to report without a kept payment or listener, as after closingBatch.
        if (payment == null || listener == null) return;
        // A null Intent or any result other than APPROVED is a failure, carrying the message extra
        // when present and CANCELED otherwise.
        if (data == null || !"APPROVED".equals(data.getStringExtra("result"))) {
            fail(data != null && data.getStringExtra("message") != null ? data.getStringExtra("message") : "CANCELED");
            return;
        }
        // A returned detail overwrites its payment field only when present, so a missing extra
        // keeps the earlier value.
        if (data.getStringExtra("transactionId") != null) payment.setTransaction_id(data.getStringExtra("transactionId"));
        if (data.getStringExtra("authCode") != null) payment.setAuthorization_code(data.getStringExtra("authCode"));
        if (data.getStringExtra("cardNumber") != null) payment.setCard_number(data.getStringExtra("cardNumber"));
        if (data.getStringExtra("cardType") != null) payment.setCard_type(data.getStringExtra("cardType"));
        if (data.getStringExtra("terminalId") != null) payment.setTerminal_id(data.getStringExtra("terminalId"));
        payment.setDate(System.currentTimeMillis());
        // Reversals are saved with the reversal flag and go to onPaymentReversal. Sales and
        // refunds clear the flag, get status code 000 and go to onPaymentSuccess.
        if ("REVERSAL".equals(type)) {
            payment.setReversal(true);
            payment.save();
            listener.onPaymentReversal(payment);
        } else {
            payment.setReversal(false);
            payment.setStatusCode("000");
            payment.save();
            listener.onPaymentSuccess(payment);
        }
    }

    private void fail(String message) {
        if (listener == null || payment == null) return;
        if ("REVERSAL".equals(type)) {
            listener.onReversalFailure(payment, message);
        } else {
            listener.onPaymentFailure(payment, message);
        }
    }
}
