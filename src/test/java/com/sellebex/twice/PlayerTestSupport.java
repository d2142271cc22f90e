package com.sellebex.twice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import app.media.core.AppContainer;
import app.music.player.DatabaseHelper;

/**
 * The host's part for tests and the start: songs in the app's database, song files under external
 * storage, Robolectric's media player told of each file there, and the Intent that opens the
 * player.
 */
public final class PlayerTestSupport {

    public static final int DURATION_MS = 200_000;

    private PlayerTestSupport() {
    }

    /** A fresh process: the app's singletons forget the previous test's files. */
    public static void newProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{DatabaseHelper.class, AppContainer.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The host's media player knows a song file while it exists.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            File[] files = songFolder().listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (DataSource.toDataSource(file.getPath()).equals(dataSource)) {
                    return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
                }
            }
            return null;
        });
    }

    /** A fresh process with the sample: songs 1 and 2 in song order, song 1's file in the folder. */
    public static void sample() throws Exception {
        newProcess();
        addSong(1, 1, 0);
        addSong(2, 2, 0);
        writeSongFile(1);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase database() {
        return DatabaseHelper.getInstance(context()).getWritableDatabase();
    }

    /** Adds song seqno at position songOrder (and favSongOrder in favourites when above 0). */
    public static void addSong(int seqno, int songOrder, int favSongOrder) {
        SQLiteDatabase database = database();
        ContentValues song = new ContentValues();
        song.put("seqno", seqno);
        song.put("title", "Song " + seqno);
        song.put("album", "Album " + seqno);
        song.put("year", String.valueOf(2000 + seqno));
        song.put("lyric", "Roman lyric " + seqno);
        song.put("path", "song" + seqno + ".mp3");
        song.put("isadmob", "false");
        song.put("lyricenglish", "English lyric " + seqno);
        database.insert("mastermusic", null, song);
        ContentValues sorting = new ContentValues();
        sorting.put("seqno", seqno);
        sorting.put("songorder", songOrder);
        sorting.put("isdownload", "false");
        database.insert("mastermusicsorting", null, sorting);
        if (favSongOrder > 0) {
            ContentValues favourite = new ContentValues();
            favourite.put("seqno", seqno);
            favourite.put("favsongorder", favSongOrder);
            database.insert("mastermusicfavourite", null, favourite);
        }
        database.close();
    }

    public static File songFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/" + context().getString(R.string.dir_name));
    }

    public static File songFile(int seqno) {
        return new File(songFolder(), "song" + seqno + ".mp3");
    }

    public static void writeSongFile(int seqno) throws IOException {
        File file = songFile(seqno);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** The Intent the song list sends for song seqno at position, with the player controls shown. */
    public static Intent playerIntent(int seqno, int position, boolean favourite) {
        return new Intent(context(), ActivityMusicPlayer.class)
                .putExtra("songtitle", "Song " + seqno)
                .putExtra("album", "Album " + seqno)
                .putExtra("year", String.valueOf(2000 + seqno))
                .putExtra("lyric", "Roman lyric " + seqno)
                .putExtra("lyricenglish", "English lyric " + seqno)
                .putExtra("path", "song" + seqno + ".mp3")
                .putExtra("isadmob", "false")
                .putExtra("favsequence", position)
                .putExtra("isfavourite", favourite)
                .putExtra("isvisible", true)
                .putExtra("isinmobiinters", "false")
                .putExtra("isinmobibanner2", "false");
    }

    public static ActivityController<ActivityMusicPlayer> open(Intent intent) {
        return Robolectric.buildActivity(ActivityMusicPlayer.class, intent).setup();
    }
}
