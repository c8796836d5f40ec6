// Stand-in for the card-reader SDK, written from this app's callers (PaymentDialog).
// Abstract: a transaction is made by the SDK's checkout screen, which is not part of this build.
package com.sumup.merchant.reader.models;

import android.os.Parcelable;

public abstract class TransactionInfo implements Parcelable {
    public interface Card {
        String getLast4Digits();

        String getType();
    }

    public abstract Double getAmount();

    public abstract Double getTipAmount();

    public abstract Card getCard();

    public abstract String getEntryMode();

    public abstract String getMerchantCode();

    public abstract String getTransactionCode();

    public abstract Integer getInstallments();
}
