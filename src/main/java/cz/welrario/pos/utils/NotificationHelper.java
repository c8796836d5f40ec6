package cz.welrario.pos.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cz.welrario.pos.R;

/**
 * Status notifications of the app (internet and backoffice state, sync, printing). Each channel
 * is created the first time a notification is sent to it.
 */
public class NotificationHelper {

    /**
     * Posts (or replaces) notification id. An ongoing one stays until cancelNotification.
     */
    public static void sendNotification(Context context, String channelId, int id, String title,
                                        String message, int icon, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            int name = "internet_status_channel".equals(channelId)
                    ? R.string.notification_channel_internet_status : R.string.notification_channel_general_status;
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .build());
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
