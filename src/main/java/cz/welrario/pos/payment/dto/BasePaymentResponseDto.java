package cz.welrario.pos.payment.dto;

/**
 * Base type of the payment gateways' success responses passed to paymentSuccess.
 */
public class BasePaymentResponseDto {
}
