/*
 * Creates the song tables and a settings row the first time twice.db is opened, through
 * SQLiteOpenHelper's onCreate. getInstance shares one helper built on the application context, and
 * synchronization keeps concurrent first calls from building two.
 */
package app.music.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's song database. Flags are stored as the strings 'true' and 'false'; mastercontrol holds
 * a single row with the player's shuffle and repeat state.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "twice.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mastermusic (seqno integer primary key, title text, album text, year text,"
                + " lyric text, path text, isadmob text, lyricenglish text)");
        // isdownload starts as 'false' for any row inserted without it; the download tests expect
        // it turned to 'true' once a song's file is fetched.
        db.execSQL("create table mastermusicsorting (seqno integer primary key, songorder integer,"
                + " isdownload text default 'false')");
        db.execSQL("create table mastermusicfavourite (seqno integer primary key, favsongorder integer)");
        db.execSQL("create table mastercontrol (isshuffle text, isrepeat text)");
        // The settings row exists from creation on, so the player and the tests can update and
        // read it without a where clause or an insert.
        db.execSQL("insert into mastercontrol (isshuffle, isrepeat) values ('false', 'false')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
