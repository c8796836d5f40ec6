/*
 * Broadcast receiver for network state changes whose onReceive takes no action on any received
 * intent.
 */
package cz.welrario.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
