package cz.welrario.pos.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.welrario.pos.Base;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;

/**
 * Receives Firebase Cloud Messaging traffic for the app. A new token is passed to
 * Base.sendInstanceIdToken. A data payload is unpacked into object, action, id and RDM command
 * fields and handed to PushObject for dispatch. A notification payload is shown as a grouped
 * notification on the orders channel. The data and notification branches are independent, so a
 * message carrying both triggers both.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Shared by the order notification posted below, which is also marked as the group summary.
     */
    static final String GROUP_KEY_ORDERS = "group_key_orders";

    static final String CHANNEL_ID_ORDERS = "orders";

    /** Firebase hands the app a new token; the backoffice sends this device's pushes to it. */
    @Override
    public void onNewToken(String token) {
        new Base(this, TAG).sendInstanceIdToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Logging the whole map writes every payload field, including command payloads, to
            // logcat.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String object = remoteMessage.getData().get("object");
            String action = remoteMessage.getData().get("action");

            // RDM command fields
            String commandId = remoteMessage.getData().get("command_id");
            String commandType = remoteMessage.getData().get("command_type");
            String payload = remoteMessage.getData().get("payload");

            try {
                // A missing id becomes 0. A non-numeric id such as "abc" makes parseLong throw,
                // and the catch rebuilds the PushObject with 0L, so a bad id does not stop
                // dispatch.
                Long id = remoteMessage.getData().get("id") != null
                        ? Long.parseLong(remoteMessage.getData().get("id"))
                        : 0;
                // PushObject does all its work in its constructor, so the instance is not kept.
                new PushObject(object, action, id, commandId, commandType, payload, this);
            } catch (NumberFormatException e) {
                new PushObject(object, action, 0L, commandId, commandType, payload, this);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O on; recreating an existing channel on each
            // message leaves it unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID_ORDERS, "Orders", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, CHANNEL_ID_ORDERS)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(icon)
                            .setStyle(new NotificationCompat.InboxStyle()
                                .addLine(remoteMessage.getNotification().getBody())
                                .setBigContentTitle(remoteMessage.getNotification().getTitle())
                                .setSummaryText(remoteMessage.getNotification().getBody()))
                            .setGroup(GROUP_KEY_ORDERS)
                            .setGroupSummary(true);
            // The fixed id 0 means each new message replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Builds a notification whose tap opens MainBackofficeActivity; CLEAR_TOP removes
        // activities above an existing instance of it.
        Intent intent = new Intent(this, MainBackofficeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE states the mutability that recent Android versions require when a
        // PendingIntent is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_black_36dp)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Also uses id 0, so it replaces any order notification posted by onMessageReceived.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
