package com.sellebex.twice;

import static com.sellebex.twice.PlayerTestSupport.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * The start (see README): opens the player screen on a sample song under Robolectric, which
 * stands in for the Android host, and prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        sample();
        ActivityMusicPlayer player = open(playerIntent(1, 1, false)).get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("title:  " + player.titleView.getText());
        System.out.println("album:  " + player.albumView.getText());
        System.out.println("lyric:  " + player.lyricView.getText());
        System.out.println("time:   " + player.currentDurationView.getText() + " / " + player.totalDurationView.getText());
        System.out.println("state:  " + (player.mediaPlayer.isPlaying() ? "playing" : "paused"));
    }
}
