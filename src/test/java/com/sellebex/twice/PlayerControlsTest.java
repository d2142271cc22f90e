/*
 * Drives the player's buttons, seek bar and song end over three songs with local files. It checks
 * what plays, what the lyric view, icons and notification show, and what mastercontrol stores.
 * Every click is followed by idling the main looper, so work posted by the handlers finishes
 * before the asserts. assertPlays ties title, album line, MediaPlayer data source and playing
 * state to one seqno.
 */
package com.sellebex.twice;

import static com.sellebex.twice.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
        // song order 1, 2, 3; favourites order: song 3, then song 1
        addSong(1, 1, 2);
        // Favourite order 0 keeps song 2 out of the favourites, which is why the favourites test
        // counts 2 songs.
        addSong(2, 2, 0);
        addSong(3, 3, 1);
        for (int seqno = 1; seqno <= 3; seqno++) writeSongFile(seqno);
    }

    private static void click(ActivityMusicPlayer activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPlays(ActivityMusicPlayer activity, int seqno) {
        assertEquals("Song " + seqno, activity.titleView.getText().toString());
        // The album line is album, a dash and the year, so song 3 reads Album 3 - 2003.
        assertEquals("Album " + seqno + " - " + (2000 + seqno), activity.albumView.getText().toString());
        assertEquals(DataSource.toDataSource(songFile(seqno).getPath()), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    private static String mastercontrol(String column) {
        // mastercontrol holds one row, so the first row is the setting.
        try (Cursor cursor = database().rawQuery("select " + column + " from mastercontrol", null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void lyricsLanguageButtonsSwitchTheLyricAndNextKeepsTheChoice() {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();

        click(activity, R.id.bt_english);
        assertEquals("English lyric 1", activity.lyricView.getText().toString());
        // Next keeps the English choice, and previous below keeps the Roman one.
        click(activity, R.id.bt_next);
        assertEquals("English lyric 2", activity.lyricView.getText().toString());
        click(activity, R.id.bt_roman);
        assertEquals("Roman lyric 2", activity.lyricView.getText().toString());
        click(activity, R.id.bt_prev);
        assertEquals("Roman lyric 1", activity.lyricView.getText().toString());
    }

    @Test
    public void playButtonPausesAndResumesWithIconAndNotification() {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);

        // The player opens playing, so the first click pauses.
        click(activity, R.id.bt_play);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
        assertEquals("Play", shadowOf(manager).getAllNotifications().get(0).actions[1].title);

        click(activity, R.id.bt_play);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
        assertEquals("Pause", shadowOf(manager).getAllNotifications().get(0).actions[1].title);
        // Resuming posts the time refresh loop again.
        assertTrue(activity.handler.hasCallbacks(activity.updateSongTime));
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackToThatFraction() {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(activity.progressBar).getOnSeekBarChangeListener();

        listener.onStartTrackingTouch(activity.progressBar);
        // The start of the touch must have removed the loop.
        assertFalse(activity.handler.hasCallbacks(activity.updateSongTime));
        activity.progressBar.setProgress(5000);
        // 5000 of the bar's 10000 is half: with 200 s songs, 5000 × 200 000 / 10000 gives 100 000
        // ms.
        listener.onStopTrackingTouch(activity.progressBar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DURATION_MS / 2, activity.mediaPlayer.getCurrentPosition(), 100);
        // 100 000 ms shows as 1:40 once the reposted loop runs; the position assert above allows
        // 100 ms either way.
        assertEquals("1:40", activity.currentDurationView.getText().toString());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void nextWrapsAndPreviousStopsAtTheFirstSong() {
        ActivityMusicPlayer activity = open(playerIntent(3, 3, false)).get();

        // From the last of three songs, next wraps to song 1, while previous at song 1 stays
        // there.
        click(activity, R.id.bt_next);
        assertPlays(activity, 1);
        click(activity, R.id.bt_prev);
        assertPlays(activity, 1);
        click(activity, R.id.bt_next);
        assertPlays(activity, 2);
        click(activity, R.id.bt_prev);
        assertPlays(activity, 1);
    }

    @Test
    public void favouritesFollowTheFavouritesOrder() {
        // Song 3 opens as the first favourite; with song 2 left out, the list has 2 entries.
        ActivityMusicPlayer activity = open(playerIntent(3, 1, true)).get();
        assertEquals(2, activity.songCount);

        click(activity, R.id.bt_next);
        assertPlays(activity, 1);
        click(activity, R.id.bt_next);
        // Next from the last favourite, song 1, wraps back to song 3.
        assertPlays(activity, 3);
    }

    @Test
    public void shuffleAndRepeatButtonsToggleTintAndPersist() {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();

        click(activity, R.id.bt_shuffle);
        click(activity, R.id.bt_repeat);
        assertEquals("true", mastercontrol("isshuffle"));
        assertEquals("true", mastercontrol("isrepeat"));
        click(activity, R.id.bt_repeat);
        assertEquals("false", mastercontrol("isrepeat"));
        // The tag is keyed by the view's own id, the same key CompletionListener reads for repeat.
        assertNull(activity.findViewById(R.id.bt_repeat).getTag(R.id.bt_repeat));

        // A fresh player reads the stored state: shuffle is tagged selected and repeat is
        // untagged.
        ActivityMusicPlayer reopened = open(playerIntent(1, 1, false)).get();
        assertEquals("selected", reopened.findViewById(R.id.bt_shuffle).getTag(R.id.bt_shuffle));
        assertNull(reopened.findViewById(R.id.bt_repeat).getTag(R.id.bt_repeat));
    }

    @Test
    public void shufflePicksPositionsFromOneToTheSongCount() {
        ActivityMusicPlayer activity = open(playerIntent(1, 1, false)).get();
        click(activity, R.id.bt_shuffle);

        // The array is indexed by position, so slot 0 stays unused.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 60; i++) {
            click(activity, i % 2 == 0 ? R.id.bt_next : R.id.bt_prev);
            assertTrue(activity.songPosition >= 1 && activity.songPosition <= 3);
            // In this order each song's position equals its seqno, so the position names the song
            // to expect.
            assertPlays(activity, activity.songPosition);
            seen[activity.songPosition] = true;
        }
        assertTrue(seen[1] && seen[2] && seen[3]);
    }

    @Test
    public void songEndRepeatsWithRepeatOnElsePlaysTheNext() {
        // Repeat is stored before opening, so the player starts with it on.
        database().execSQL("update mastercontrol set isrepeat = 'true'");
        ActivityMusicPlayer activity = open(playerIntent(3, 3, false)).get();

        // Advancing 50 ms past the song's length lets it finish and fire the completion listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 50));
        assertPlays(activity, 3);
        // A position under one second means the song started again.
        assertTrue(activity.mediaPlayer.getCurrentPosition() < 1000);

        click(activity, R.id.bt_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 50));
        // With repeat off, the end of song 3 moves on and wraps to song 1.
        assertPlays(activity, 1);
    }
}
