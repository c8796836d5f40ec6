// Stand-in for the card-reader SDK, written from this app's callers (PaymentDialog).
// The reader service is not part of this build: nothing is started and no result is delivered,
// so no payment or login ever succeeds through it.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;

public class SumUpAPI {
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
    }
}
