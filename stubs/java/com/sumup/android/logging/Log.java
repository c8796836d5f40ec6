// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
package com.sumup.android.logging;

public class Log {
    public static void w(String message) {
        android.util.Log.w("CardReader", message);
    }
}
