// Stand-in for the card-reader SDK, written from this app's callers (MyApplication).
package com.sumup.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    public static void init(Context context) {
    }
}
