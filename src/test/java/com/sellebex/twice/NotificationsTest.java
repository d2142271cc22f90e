/*
 * Checks both notification paths. The player notification's previous, play/pause and next buttons
 * must reach the open player through their pending intents, and OnClearFromRecentServices must
 * remove that notification when the task is removed. The push service must post only for messages
 * that carry data, and must store each new token.
 */
package com.sellebex.twice;

import static com.sellebex.twice.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sellebex.twice.Services.OnClearFromRecentServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        sample();
        writeSongFile(2);
    }

    private static List<Notification> notifications() {
        // Returns every notification posted so far; the player tests read index 0 as the player
        // notification.
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void press(int action) throws Exception {
        // Action index 0 is previous, 1 play/pause and 2 next, in the order
        // Tools.createNotification adds them; idling delivers the broadcast and runs the work it
        // posts.
        notifications().get(0).actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerNotificationButtonsReachTheOpenPlayer() throws Exception {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();

        press(1);
        assertFalse(activity.mediaPlayer.isPlaying());
        // Once paused, the notification is reposted with the button offering Play.
        assertEquals("Play", notifications().get(0).actions[1].title);
        press(1);
        assertTrue(activity.mediaPlayer.isPlaying());
        press(2);
        assertEquals("Song 2", activity.titleView.getText().toString());
        // The notification follows the song change, not only the screen.
        assertEquals("Song 2", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // From song 2, previous goes back to song 1 and keeps playing.
        press(0);
        assertEquals("Song 1", activity.titleView.getText().toString());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void swipingFromRecentsRemovesThePlayerNotification() {
        open(playerIntent(1, 1, false));
        // Opening the player started this service; it is rebuilt from that intent and given a
        // start command, as a started service would be.
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(OnClearFromRecentServices.class.getName(), started.getComponent().getClassName());
        ServiceController<OnClearFromRecentServices> service =
                Robolectric.buildService(OnClearFromRecentServices.class, started).create().startCommand(0, 1);

        // Called directly, as the system does when the app is swiped from recents.
        service.get().onTaskRemoved(started);

        assertTrue(notifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pushMessageWithDataRaisesANotification() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // A message with an empty data bundle must post nothing.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertTrue(notifications().isEmpty());

        Bundle data = new Bundle();
        data.putString("title", "New song");
        data.putString("body", "Listen now");
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = notifications().get(0);
        // Push messages use channel twice, and the player notification uses twicesongs.
        assertEquals("twice", notification.getChannelId());
        assertEquals("New song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void newPushTokenIsSaved() {
        Robolectric.buildService(NotificationService.class).create().get().onNewToken("token-1");
        // The token is stored in preferences file _ under key fb.
        assertEquals("token-1", context().getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", null));
    }
}
