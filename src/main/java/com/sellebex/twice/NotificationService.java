/*
 * Turns incoming Firebase data messages into system notifications and records the latest messaging
 * token. onMessageReceived reads "title" and "body" from the data payload and builds a
 * notification for the "twice" channel. On API 26 and up it makes sure that channel exists, then
 * posts the notification under an id taken from a static counter. onNewToken saves each new token
 * to private preferences.
 */
package com.sellebex.twice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {

    /**
     * Shared by every message handled in this process, so each notification gets a new id and does
     * not replace the one before it. It starts again at 1 when the process restarts.
     */
    public static int notificationID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map post nothing. A missing key leaves the title or body
        // null.
        if (remoteMessage.getData().size() > 0) {
            String body = remoteMessage.getData().get("body");
            String title = remoteMessage.getData().get("title");

            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "twice");
            notification.setSmallIcon(R.drawable.ic_notif);
            notification.setAutoCancel(true);
            notification.setSound(sound);
            notification.setContentTitle(title);
            notification.setContentText(body);
            notification.setColor(getResources().getColor(R.color.pink2));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(body);
            // attach the big text style to the builder
            notification.setStyle(bigText);
            notification.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from API 26. The id must match the "twice" passed to the builder above,
            // and re-creating an existing channel keeps the user's settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("twice", "twice", importance);
                channel.setDescription("Notifications message");
                channel.enableLights(true);
                channel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.pink2));
                notificationManager.createNotificationChannel(channel);
            }
            // Resets the counter once it passes 2^30 so the post-increment cannot overflow int.
            // For example, if the counter is 1073741825, this notification uses id 0 and the
            // counter becomes 1.
            if (notificationID > 1073741824) notificationID = 0;
            notificationManager.notify(notificationID++, notification.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        // Stored in the preferences file "_" under key "fb". apply() writes asynchronously, and
        // each new token overwrites the previous one.
        final SharedPreferences preferences = getSharedPreferences("_", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fb", token).apply();
    }
}
