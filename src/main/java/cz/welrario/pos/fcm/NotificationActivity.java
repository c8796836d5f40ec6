package cz.welrario.pos.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import cz.welrario.pos.R;
import cz.welrario.pos.SyncActivity;

/**
 * Posts a sync notification when started with the extras remoteTitle and remoteMessage. Tapping
 * the notification opens SyncActivity and clears activities above an existing instance of it.
 */
public class NotificationActivity extends AppCompatActivity {

    private static final String CHANNEL_ID = "sync_notifications";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Without extras nothing is posted; a missing key passes null as the title or text.
        if(getIntent().getExtras() != null)
            sendNotification(getIntent().getExtras().getString("remoteTitle"), getIntent().getExtras().getString("remoteMessage"));
    }

    public void sendNotification(String setTitle, String setMessage) {
        // Request code 0 with an identical intent makes Android return the same PendingIntent on
        // later calls.
        Intent intent = new Intent(this, SyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sync_notifications channel must exist on Android O and later before posting to it;
        // creating it again on each call leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Sync",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_black_36dp)
                .setContentTitle(setTitle)
                .setContentText(setMessage)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Id 0 makes each call replace the previous sync notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
