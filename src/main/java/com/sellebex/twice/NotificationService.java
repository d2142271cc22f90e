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

import b.j.c.i_2;
import b.j.c.j;
import b.j.d.a_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {

    public static int notificationID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with a data payload raise a notification; a missing "title" or "body" key
        // leaves that text null.
        if (remoteMessage.getData().size() > 0) {
            String body = remoteMessage.getData().get("body");
            String title = remoteMessage.getData().get("title");

            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            j notification = new j(this, "twice");
            notification.s.icon = R.drawable.ic_notif;
            notification.g(16, true);
            notification.i(sound);
            notification.f(title);
            notification.e(body);
            notification.o = getResources().getColor(R.color.pink2);
            i_2 bigText = new i_2();
            bigText.j(body);
            // attach the big text style to the builder
            if (notification.l != bigText) {
                notification.l = bigText;
                bigText.i(notification);
            }
            notification.g = contentIntent;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from API 26. The id must match the "twice" passed to j above,
            // and re-creating an existing channel keeps the user's settings.
            if (Build.VERSION.SDK_INT >= 26) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("twice", "twice", importance);
                channel.setDescription("Notifications message");
                channel.enableLights(true);
                channel.setLightColor(a_2.b(getApplicationContext(), R.color.pink2));
                notificationManager.createNotificationChannel(channel);
            }
            // Wraps before int overflow. The counter is static and restarts at 1 with each
            // process, so a reused ID replaces a notification still shown.
            if (notificationID > 1073741824) notificationID = 0;
            notificationManager.notify(notificationID++, notification.b());
        }
    }

    @Override
    public void onNewToken(String s) {
        // Each refreshed token overwrites the previous one under key "fb"; apply() writes
        // asynchronously.
        final SharedPreferences sharedPref1 = getSharedPreferences("_", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref1.edit();
        editor.putString("fb", s).apply();
    }
}
