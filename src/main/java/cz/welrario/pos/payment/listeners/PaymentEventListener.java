package cz.welrario.pos.payment.listeners;

import cz.welrario.pos.models.PaymentsInOrders;

/**
 * Result of a payment, refund or reversal sent to a payment gateway.
 */
public interface PaymentEventListener {
    void onPaymentSuccess(PaymentsInOrders payment);
    void onPaymentFailure(PaymentsInOrders payment, String message);
    void onPaymentReversal(PaymentsInOrders payment);
    void onReversalFailure(PaymentsInOrders payment, String message);
    void onPaymentMessage(String message);
}
