// Stand-in for the card-reader SDK, written from this app's callers (PaymentDialog).
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    /**
     * Only CZK is listed here, while the SDK's Currency enum covers many currencies.
     */
    public enum Currency { CZK }

    BigDecimal total;
    BigDecimal tip;
    Currency currency;
    String title;
    String foreignTransactionId;
    String receiptEmail;
    String receiptSMS;
    boolean skipSuccessScreen;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final SumUpPayment p = new SumUpPayment();

        public Builder total(BigDecimal total) {
            p.total = total;
            return this;
        }

        public Builder tip(BigDecimal tip) {
            p.tip = tip;
            return this;
        }

        public Builder currency(Currency currency) {
            p.currency = currency;
            return this;
        }

        public Builder title(String title) {
            p.title = title;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            p.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder receiptEmail(String receiptEmail) {
            p.receiptEmail = receiptEmail;
            return this;
        }

        public Builder receiptSMS(String receiptSMS) {
            p.receiptSMS = receiptSMS;
            return this;
        }

        public Builder skipSuccessScreen() {
            p.skipSuccessScreen = true;
            return this;
        }

        public SumUpPayment build() {
            return p;
        }
    }
}
