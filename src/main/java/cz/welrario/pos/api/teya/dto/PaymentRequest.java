package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import cz.welrario.pos.payment.dto.BasePaymentResponseDto;

/**
 * A Teya payment request and its state; amounts are in minor units (cents).
 */
public class PaymentRequest extends BasePaymentResponseDto {

    private Metadata metadata;

    @SerializedName("terminal_id")
    private String terminalId;

    @SerializedName("gateway_payment_id")
    private String gatewayPaymentId;

    private String status;

    @SerializedName("requested_amount")
    private RequestedAmount requestedAmount;

    @SerializedName("created_at")
    private String createdAt;

    public Metadata getMetadata() {
        return metadata;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getGatewayPaymentId() {
        return gatewayPaymentId;
    }

    public String getStatus() {
        return status;
    }

    public RequestedAmount getRequestedAmount() {
        return requestedAmount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public static class Metadata {

        @SerializedName("payment_method_details")
        private PaymentMethodDetails paymentMethodDetails;

        public PaymentMethodDetails getPaymentMethodDetails() {
            return paymentMethodDetails;
        }
    }

    public static class RequestedAmount {

        private long amount;

        private long tip;

        public long getAmount() {
            return amount;
        }

        public long getTip() {
            return tip;
        }
    }
}
