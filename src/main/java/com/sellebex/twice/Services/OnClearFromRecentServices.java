package com.sellebex.twice.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import base.tools.Tools;

/**
 * Started by the player; removes the player notification when the app is swiped from recents.
 */
public class OnClearFromRecentServices extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManagerCompat.from(this).cancel(Tools.NOTIFICATION_ID);
        stopSelf();
    }
}
