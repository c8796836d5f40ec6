/*
 * Static wrappers for two platform calls: one builds a NotificationChannel from an id, a name and
 * an importance level, the other registers a receiver on a MainBackofficeActivity with a flags
 * argument and returns the Intent that registerReceiver gives back.
 */
package cz.welrario.pos.utils;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import cz.welrario.pos.MainBackofficeActivity;

public final class Utils$$ExternalSyntheticApiModelOutline0 {
  public static NotificationChannel m(String pushId, CharSequence channelName, int importance) {
    return new NotificationChannel(pushId, channelName, importance);
  }

  public static Intent m(MainBackofficeActivity $receiver, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return $receiver.registerReceiver(receiver, filter, flags);
  }
}
