/*
 * Checks the player screen from opening to leaving with the sample songs: what it shows, plays and
 * posts on open, the lyrics-only mode, and which banner and interstitial the ad flags pick. It
 * also checks that leaving removes the refresh loop, releases the MediaPlayer, clears the
 * notification and the TWICE_SONGS receiver, and empties the cache folder held by AppContainer.
 */
package com.sellebex.twice;

import static com.sellebex.twice.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import app.media.core.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Before
    public void setUp() throws Exception {
        sample();
    }

    @Test
    public void openingASongShowsItPlaysItAndPostsTheNotification() {
        // Shuffle is stored as on before opening, so its button must come up pink and repeat,
        // still off, white.
        database().execSQL("update mastercontrol set isshuffle = 'true'");
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();

        assertEquals("Song 1", activity.titleView.getText().toString());
        assertEquals("Album 1 - 2001", activity.albumView.getText().toString());
        assertEquals("Roman lyric 1", activity.lyricView.getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        // After opening, song 1's sorting row must read 'true'.
        try (Cursor cursor = database().rawQuery("select isdownload from mastermusicsorting where seqno = 1", null)) {
            cursor.moveToFirst();
            assertEquals("true", cursor.getString(0));
        }
        assertEquals(2, activity.songCount);
        ImageButton shuffle = activity.findViewById(R.id.bt_shuffle);
        ImageButton repeat = activity.findViewById(R.id.bt_repeat);
        int pink = activity.getResources().getColor(R.color.pink_300);
        int white = activity.getResources().getColor(R.color.white);
        // Both tints use SRC_ATOP; the filters compare equal by colour and mode.
        assertEquals(new PorterDuffColorFilter(pink, PorterDuff.Mode.SRC_ATOP), shuffle.getColorFilter());
        assertEquals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), repeat.getColorFilter());

        assertTrue(activity.mediaPlayer.isPlaying());
        // 3.5 s of main-looper time lets the refresh loop tick while the song plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3500 ms is 3 whole seconds, so the view shows 0:03.
        assertEquals("0:03", activity.currentDurationView.getText().toString());
        assertEquals("3:20", activity.totalDurationView.getText().toString());
        // 3.45 s of 200 s on a bar of 10000 is about 172.5; the delta of 5 absorbs the tick
        // timing.
        assertEquals(172, activity.progressBar.getProgress(), 5); // 3.4 to 3.5 s of 200 s

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("twicesongs", notification.getChannelId());
        assertEquals("Song 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Album 1 - 2001", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lyricsOnlyViewHidesTheControlsAndMovesTheLyricsBelowTheTitle() {
        // With isvisible false, no MediaPlayer is created and the scroll view sits under the title
        // block.
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false).putExtra("isvisible", false)).get();

        assertEquals(View.GONE, activity.findViewById(R.id.ll_player_control).getVisibility());
        assertNull(activity.mediaPlayer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.sv_title).getLayoutParams();
        assertEquals(R.id.ll_title, params.getRules()[RelativeLayout.BELOW]);
        assertEquals("Roman lyric 1", activity.lyricView.getText().toString());
    }

    @Test
    public void adFlagsPickTheBannerAndTheInterstitial() {
        // isadmob alone gives the layout's AdView, one banner child and no interstitial.
        ActivityMusicPlayer adMob = open(playerIntent(1, 1, false).putExtra("isadmob", "true")).get();
        assertSame(adMob.findViewById(R.id.adView), adMob.adView);
        assertEquals(1, ((LinearLayout) adMob.findViewById(R.id.banner_container)).getChildCount());
        assertNull(adMob.interstitialAd);

        // With both further flags set, the layout's AdView is not used and a second banner view,
        // of the other library's AdView class, is added; playback still starts.
        ActivityMusicPlayer audienceNetwork = open(playerIntent(1, 1, false).putExtra("isadmob", "true")
                .putExtra("isinmobiinters", "true").putExtra("isinmobibanner2", "true")).get();
        assertNull(audienceNetwork.adView);
        LinearLayout container = audienceNetwork.findViewById(R.id.banner_container);
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(1) instanceof com.facebook.ads.AdView);
        assertTrue(audienceNetwork.mediaPlayer.isPlaying());
    }

    @Test
    public void leavingThePlayerReleasesItAndEmptiesTheMediaCache() throws Exception {
        // A file is placed in the cache folder of the process's AppContainer, and leaving the
        // player must delete it.
        File cached = new File(AppContainer.get(context()).component.outer.storage.cleaner.directory, "part.bin");
        assertTrue(cached.createNewFile());
        ActivityController<ActivityMusicPlayer> controller = open(playerIntent(1, 1, false));
        ActivityMusicPlayer activity = controller.get();

        // Full teardown; each check below is a resource the player must give back.
        controller.pause().stop().destroy();

        assertFalse(activity.handler.hasCallbacks(activity.updateSongTime));
        // END is the state a MediaPlayer enters once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(cached.exists());
        // No receiver may still match TWICE_SONGS after destroy.
        assertFalse(shadowOf((Application) context()).hasReceiverForIntent(new Intent("TWICE_SONGS")));
    }
}
