// Stand-in for the card-reader SDK, written from this app's callers (PaymentDialog).
// It starts the SDK's checkout and login screens for result, as the SDK does, with what the app passed as
// extras. The screens themselves belong to the SDK on the device and are not part of this build: whoever
// answers the started intent (the SDK's screen, a test) sends the result back to the app's onActivityResult.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent("com.sumup.merchant.reader.CHECKOUT")
                .putExtra("total", payment.total)
                .putExtra("tip", payment.tip)
                .putExtra("currency", payment.currency)
                .putExtra("title", payment.title)
                .putExtra("foreign-tx-id", payment.foreignTransactionId)
                .putExtra("receipt-email", payment.receiptEmail)
                .putExtra("receipt-mobilephone", payment.receiptSMS)
                .putExtra("skip-screen-success", payment.skipSuccessScreen);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(new Intent("com.sumup.merchant.reader.LOGIN").putExtra("affiliate-key", login.affiliateKey), requestCode);
    }
}
