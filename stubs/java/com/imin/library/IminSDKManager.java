// Stand-in for the iMin device SDK, written from this app's callers: no cash drawer is driven.
package com.imin.library;

import android.content.Context;

public class IminSDKManager {
    public static void opencashBox(Context context) {
    }
}
