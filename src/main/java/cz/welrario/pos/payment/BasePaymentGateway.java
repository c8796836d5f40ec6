/*
 * Abstract base that every card terminal driver extends. It keeps the activity and context passed
 * in, for use by subclasses, and declares the payment, refund, reversal, last-reversal,
 * batch-closing and handshake operations. All of them return void, so their outcomes cannot come
 * back as return values.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.Context;

import cz.welrario.pos.models.PaymentsInOrders;

/**
 * Common operations of a card payment gateway; each subclass speaks its own terminal protocol.
 */
public abstract class BasePaymentGateway {
    protected Activity activity;
    protected Context context;

    public BasePaymentGateway(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public abstract void createPayment(PaymentsInOrders payment);

    public abstract void createRefund(PaymentsInOrders payment);

    public abstract void createReversal(PaymentsInOrders payment, String originalTransactionId);

    public abstract void createLastReversal(PaymentsInOrders payment);

    public abstract void closingBatch();

    public abstract void handshake();
}
