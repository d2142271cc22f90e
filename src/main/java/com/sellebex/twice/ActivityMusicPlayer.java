/*
 * Plays one song file from external storage, shows its title, album line and lyrics, and steps to
 * other songs through ordering tables in a SQLite database. onCreate reads the first song from
 * intent extras. When player controls are visible, it marks the song downloaded, reads the song
 * count and shuffle/repeat flags, starts a MediaPlayer, and posts a Runnable that refreshes the
 * seek bar every 100 ms while playing. If the file cannot be prepared, DownloadTask fetches it
 * over HTTP into the same folder and then calls playCurrentSong. Button clicks (controlClick) and
 * notification broadcasts (actionReceiver) change the same shared fields, and each path reopens
 * and then closes the shared database handle.
 */
package com.sellebex.twice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import androidx.appcompat.app.AppCompatActivity;

import app.music.player.SeekBarListener;
import app.music.player.DatabaseHelper;
import app.music.player.TimeHelper;
import app.music.player.PlayerNavListener;
import app.music.player.RomanClickListener;
import app.music.player.CompletionListener;
import app.music.player.PlayClickListener;
import app.media.cache.disk.CacheCleaner;
import app.media.core.AppContainer;
import base.tools.Tools;

import com.sellebex.twice.Services.OnClearFromRecentServices;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ActivityMusicPlayer extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * One handle shared by onCreate, controlClick, actionReceiver and DownloadTask. Every block
     * closes it when done, so each user first reopens it if it is closed.
     */
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public MediaPlayer mediaPlayer;
    public AppCompatSeekBar progressBar;
    public TextView currentDurationView;
    public TextView totalDurationView;
    public FloatingActionButton playButton;
    /**
     * The handler is created while the activity is constructed on the main thread, so
     * updateSongTime runs on the UI thread and may touch views.
     */
    public final Handler handler = new Handler();
    public TimeHelper timeHelper;

    /**
     * These song fields are set from intent extras and are overwritten by each previous/next
     * lookup. playCurrentSong builds the file path from songPath.
     */
    public String songTitle = "";
    public String album;
    public String year;
    public String lyric;
    public String lyricEnglish;
    public String songPath;
    /**
     * Comes first from the "isadmob" extra and then from each song row's isadmob column. When
     * true, playCurrentSong loads an interstitial ad for that song.
     */
    public boolean showAds = false;
    public TextView titleView;
    public TextView albumView;
    public TextView lyricView;

    public Button romanButton;
    public Button englishButton;
    /**
     * Parsed at each use: "true" (any case) selects the Audience Network interstitial, and any
     * other value, including null, selects AdMob.
     */
    public String interstitialFlag;

    /**
     * A 1-based position in the active ordering: favsongorder when isFavourite is set, songorder
     * otherwise. Next wraps from songCount back to 1, and shuffle draws from 1..songCount.
     */
    public int songPosition;
    /**
     * Keeps 28 until onCreate replaces it with the MAX query result. For example, with 28,
     * rand.nextInt(28) yields 0..27, and adding 1 gives positions 1..28.
     */
    public int songCount = 28;

    /**
     * Read after each previous/next: true shows lyric, false shows lyricEnglish. Nothing in this
     * class assigns it.
     */
    public boolean isRomanLyric = true;
    /**
     * Chooses between the mastermusicfavourite and mastermusicsorting tables for every position
     * lookup and download update.
     */
    public boolean isFavourite = false;

    /**
     * Holds the last AdMob interstitial that loaded. A failed load sets it to null, and so does
     * onDestroy.
     */
    public InterstitialAd interstitialAd;
    public AdView adView;
    public NotificationManager notificationManager;

    // runnable to update progress
    public final Runnable updateSongTime = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The runnable re-posts itself only while playing, so the loop ends on pause or
            // completion. Any code that resumes playback must post it again, as the actionplay
            // branch does.
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_music);

        // onCreate requires the launching intent to carry these extras. If it carries none,
        // getExtras returns null and the reads below throw.
        Bundle extras = getIntent().getExtras();

        // init db
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();

        songTitle = extras.getString("songtitle");
        album = extras.getString("album");
        year = extras.getString("year");
        lyric = extras.getString("lyric");
        songPath = extras.getString("path");
        // Boolean.parseBoolean gives true only for "true" in any case. Any other string, or a
        // missing extra, gives false.
        showAds = Boolean.parseBoolean(extras.getString("isadmob"));
        // Read as a favsongorder when isfavourite is set and as a songorder otherwise, matching
        // how songPosition is used everywhere else.
        songPosition = extras.getInt("favsequence");
        lyricEnglish = extras.getString("lyricenglish");

        isFavourite = extras.getBoolean("isfavourite");
        interstitialFlag = extras.getString("isinmobiinters");
        // When false, the screen shows only text and a banner. No MediaPlayer, handler loop,
        // receiver or notification is set up, and mediaPlayer stays null.
        boolean isPlayerControlVisible = extras.getBoolean("isvisible");
        String bannerFlag = extras.getString("isinmobibanner2");
        titleView = findViewById(R.id.tv_title);
        albumView = findViewById(R.id.tv_album);
        lyricView = findViewById(R.id.tv_lyric);
        String albumText = album + " - " + year;
        titleView.setText(songTitle);
        albumView.setText(albumText);
        lyricView.setText(lyric);

        Tools.setSystemBarColor(this, android.R.color.black);
        getSupportActionBar().hide();

        romanButton = findViewById(R.id.bt_roman);
        englishButton = findViewById(R.id.bt_english);
        // Each listener is given this activity so that it can act on the public fields above.
        romanButton.setOnClickListener(new RomanClickListener(this));
        englishButton.setOnClickListener(new PlayerNavListener(this));

        LinearLayout playerControlView = findViewById(R.id.ll_player_control);
        if (isPlayerControlVisible) {
            if (showAds) {
                // Neither interstitial branch keeps the ad waiting: each shows the ad as soon as
                // its load callback reports success.
                if (Boolean.parseBoolean(interstitialFlag)) {
                    // init interstitial ads
                    com.facebook.ads.InterstitialAd facebookAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.audienceNetworkInterstisialKey));
                    InterstitialAdListener adListener = new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The ad is shown from inside its own load callback, so nothing needs
                            // to keep a reference to it.
                            facebookAd.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    };

                    facebookAd.loadAd(
                            facebookAd.buildLoadAdConfig()
                                    .withAdListener(adListener)
                                    .build());
                } else {
                    // init interstitial ads
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(this, getString(R.string.adMobInterstisialKey), adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd loadedAd) {
                            interstitialAd = loadedAd;
                            // The ad is stored before it is shown so that onDestroy can drop the
                            // reference. A failed load leaves the field null.
                            interstitialAd.show(ActivityMusicPlayer.this);
                        }
                    });
                }
            }

            // The handle was just opened above, but this check keeps the block safe to move or
            // repeat after code that closes it.
            if (!database.isOpen())
                database = dbHelper.getWritableDatabase();

            /* To centralize the MasterMusicSorting downloaded flag */
            String sql, query;
            // Example with isFavourite set and songPosition 3: the sorting row whose seqno matches
            // favourite row 3 is flagged downloaded, and songCount becomes MAX(favsongorder).
            // Otherwise the row with songorder 3 is flagged, and the count is MAX(SeqNo) of the
            // sorting table.
            if (isFavourite) {
                sql = "update mastermusicsorting set isdownload = 'true' where seqno = ";
                sql += "(select seqno from mastermusicfavourite where favsongorder = " + songPosition;
                sql += " )";
                query = "select MAX(favsongorder) from mastermusicfavourite";
            } else {
                sql = "update mastermusicsorting set isdownload = 'true' where songorder = " + songPosition;
                query = "select MAX(SeqNo) from mastermusicsorting";
            }
            database.execSQL(sql);
            Cursor musicCount = database.rawQuery(query, null);
            // If the query returns no row, songCount keeps its default. The navigation code treats
            // positions 1..songCount as the valid range.
            if (musicCount.moveToFirst()) {
                songCount = musicCount.getInt(0);
            }
            musicCount.close();
            database.close();
            /* End Centralize */

            /* To get isShuffle and isRepeat flag */
            if (!database.isOpen())
                database = dbHelper.getWritableDatabase();
            // Only the first mastercontrol row is read. The shuffle and repeat toggles write to
            // every row of that table.
            Cursor cursor = database.rawQuery("select isshuffle,isrepeat from mastercontrol", null);
            boolean isShuffle = false, isRepeat = false;
            if (cursor.moveToFirst()) {
                isShuffle = Boolean.parseBoolean(cursor.getString(0));
                isRepeat = Boolean.parseBoolean(cursor.getString(1));
            }
            cursor.close();
            database.close();

            // init repeat and shuffle image button
            ImageButton btnShuffle = findViewById(R.id.bt_shuffle);
            ImageButton btnRepeat = findViewById(R.id.bt_repeat);

            // The button's state lives in a tag keyed by the button's own id: "selected" means on,
            // and null means off. controlClick and toggleButtonTint read that same tag, so the tag
            // and the pink tint must be set together.
            if (isShuffle) {
                btnShuffle.setTag(btnShuffle.getId(), "selected");
                btnShuffle.setColorFilter(getResources().getColor(R.color.pink_300), PorterDuff.Mode.SRC_ATOP);
            } else {
                btnShuffle.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                btnShuffle.setTag(btnShuffle.getId(), null);
            }
            if (isRepeat) {
                btnRepeat.setTag(btnRepeat.getId(), "selected");
                btnRepeat.setColorFilter(getResources().getColor(R.color.pink_300), PorterDuff.Mode.SRC_ATOP);
            } else {
                btnRepeat.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                btnRepeat.setTag(btnRepeat.getId(), null);
            }
            /* End isShuffle and isRepeat */

            // launch music player
            progressBar = findViewById(R.id.seek_song_progressbar);
            playButton = findViewById(R.id.bt_play);
            progressBar.setProgress(0);
            // updateProgress scales the played fraction to this range. For example, 30 s played of
            // 120 s gives 0.25, which becomes progress 2500.
            progressBar.setMax(10000);
            currentDurationView = findViewById(R.id.tv_song_current_duration);
            totalDurationView = findViewById(R.id.tv_song_total_duration);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new CompletionListener(ActivityMusicPlayer.this));

            timeHelper = new TimeHelper();

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // This path is built from the storage root, the dir_name string and songPath.
                // playCurrentSong and DownloadTask build the same path, so a file downloaded after
                // a failure is found on retry.
                String url = Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name) + "/" + songPath;
                mediaPlayer.setDataSource(url);
                // prepare works synchronously and throws if the file is missing or unreadable,
                // which sends control to the catch block below.
                mediaPlayer.prepare();
                // Called before start so the total duration appears at once, while the current
                // time still reads zero.
                updateProgress();
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
                handler.post(updateSongTime);
            } catch (Exception e) {
                if (isNetworkAvailable()) {
                    startDownload();
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
                }
            }

            progressBar.setOnSeekBarChangeListener(new SeekBarListener(ActivityMusicPlayer.this));
            playButton.setOnClickListener(new PlayClickListener(ActivityMusicPlayer.this));

            playerControlView.setVisibility(View.VISIBLE);

            // notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("twicesongs", "musicchannel", NotificationManager.IMPORTANCE_LOW);
                notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
                registerReceiver(actionReceiver, new IntentFilter("TWICE_SONGS"));
                startService(new Intent(getBaseContext(), OnClearFromRecentServices.class));
            }
            // The last argument is 1 wherever playback has just started and 0 where actionplay is
            // about to pause.
            Tools.createNotification(this, album + " - " + year, songTitle, 1);
            // End
        } else {
            playerControlView.setVisibility(View.GONE);
            ScrollView scrollViewTitle = findViewById(R.id.sv_title);
            // With the controls hidden, the title scroll view is placed below ll_title and given
            // 50 dp of bottom padding. For example, density 2.0 gives 100 px.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_title);
            float dpFactor = Resources.getSystem().getDisplayMetrics().density;
            int padding = (int) (dpFactor * 50);
            scrollViewTitle.setLayoutParams(layoutParams);
            scrollViewTitle.setPadding(0, 0, 0, padding);
        }

        // Any value other than "true" loads the AdMob banner, which sets adView so the lifecycle
        // methods pause, resume and destroy it. "true" adds an Audience Network banner to the
        // container and leaves adView null, so those calls skip it.
        if (!(Boolean.parseBoolean(bannerFlag))) {
            // init banner ads
            AdRequest bannerRequest = new AdRequest.Builder().build();
            adView = findViewById(R.id.adView);
            adView.loadAd(bannerRequest);
        } else {
            com.facebook.ads.AdView audienceNetworkBanner = new com.facebook.ads.AdView(this, getString(R.string.audienceNetworkBannerKey), AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(audienceNetworkBanner);
            audienceNetworkBanner.loadAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // adView is null when the Audience Network banner was chosen, so the check is required.
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Stops the progress loop before releasing the player, so the runnable never queries a
     * released MediaPlayer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(updateSongTime);
        }
        // mediaPlayer is null when the controls were hidden, because onCreate then never creates
        // it.
        if (mediaPlayer != null) mediaPlayer.release();
        if (adView != null) {
            adView.destroy();
        }
        interstitialAd = null;
        // Deletes every file the cache cleaner's directory lists and sets its tracked size to -1.
        CacheCleaner cleaner = AppContainer.get(getApplicationContext()).component.outer.storage.cleaner;
        if (cleaner != null) {
            CacheCleaner.deleteFiles(cleaner.directory.listFiles());
            cleaner.sizeTracker.setSize(-1L);
        }
        // notificationManager is set only where actionReceiver was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (notificationManager != null) {
                notificationManager.cancelAll();
                unregisterReceiver(actionReceiver);
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called with the clicked view and dispatched on its id. Previous and next change
     * songPosition, repeat and shuffle flip flags stored in mastercontrol, and any other id does
     * nothing.
     */
    public void controlClick(View view) {
        switch (view.getId()) {
            case R.id.bt_prev:
                if (!database.isOpen())
                    database = dbHelper.getWritableDatabase();
                Cursor cursor = database.rawQuery("select isshuffle from mastercontrol", null);
                boolean isShuffle = false;
                if (cursor.moveToFirst())
                    isShuffle = Boolean.parseBoolean(cursor.getString(0));
                cursor.close();
                // Shuffle picks a random position in 1..songCount. Otherwise the position goes
                // back by one but never below 1, so pressing previous on song 1 replays song 1,
                // while next wraps around.
                if (isShuffle) {
                    Random rand = new Random();
                    songPosition = rand.nextInt(songCount);
                    songPosition += 1;
                } else {
                    if (songPosition != 1) songPosition = songPosition - 1;
                }
                String whereClause = isFavourite ? "where b.favsongorder = " + songPosition : "where b.songorder = " + songPosition;
                String sortingType = isFavourite ? "mastermusicfavourite" : "mastermusicsorting";
                // Joins mastermusic to the active ordering table on seqno to fetch the song at
                // songPosition. If no row matches, the fields keep the previous song and it is
                // played again.
                cursor = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + sortingType + " b on b.seqno = a.seqno " + whereClause, null);
                if (cursor.moveToFirst()) {
                    songTitle = cursor.getString(0);
                    album = cursor.getString(1);
                    year = cursor.getString(2);
                    lyric = cursor.getString(3);
                    songPath = cursor.getString(4);
                    showAds = Boolean.parseBoolean(cursor.getString(5));
                    lyricEnglish = cursor.getString(6);
                }
                cursor.close();
                // The handle is closed before playback, so DownloadTask reopens it if
                // playCurrentSong falls back to downloading.
                database.close();
                String albumName = album + " - " + year;
                titleView.setText(songTitle);
                albumView.setText(albumName);
                if (isRomanLyric) {
                    lyricView.setText(lyric);
                } else {
                    lyricView.setText(lyricEnglish);
                }

                playCurrentSong();

                Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 1);
                break;
            case R.id.bt_next:
                if (!database.isOpen())
                    database = dbHelper.getWritableDatabase();
                cursor = database.rawQuery("select isshuffle from mastercontrol", null);
                isShuffle = false;
                if (cursor.moveToFirst()) {
                    isShuffle = Boolean.parseBoolean(cursor.getString(0));
                }
                cursor.close();
                if (isShuffle) {
                    Random rand = new Random();
                    songPosition = rand.nextInt(songCount);
                    songPosition += 1;
                } else {
                    // Next wraps around: with songCount 28, position 28 becomes 1, and any other
                    // position goes up by one.
                    if (songPosition == songCount) songPosition = 1;
                    else songPosition = songPosition + 1;
                }
                whereClause = isFavourite ? "where b.favsongorder = " + songPosition : "where b.songorder = " + songPosition;
                sortingType = isFavourite ? "mastermusicfavourite" : "mastermusicsorting";
                cursor = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + sortingType + " b on b.seqno = a.seqno " + whereClause, null);
                if (cursor.moveToFirst()) {
                    songTitle = cursor.getString(0);
                    album = cursor.getString(1);
                    year = cursor.getString(2);
                    lyric = cursor.getString(3);
                    songPath = cursor.getString(4);
                    showAds = Boolean.parseBoolean(cursor.getString(5));
                    lyricEnglish = cursor.getString(6);
                }
                cursor.close();
                database.close();
                albumName = album + " - " + year;
                titleView.setText(songTitle);
                albumView.setText(albumName);
                if (isRomanLyric) {
                    lyricView.setText(lyric);
                } else {
                    lyricView.setText(lyricEnglish);
                }

                playCurrentSong();

                Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 1);
                break;
            case R.id.bt_repeat:
                if (!database.isOpen())
                    database = dbHelper.getWritableDatabase();
                ContentValues repeatValues = new ContentValues();
                // A non-null tag means repeat is currently on, so "false" is written. The flag is
                // written from the old tag before toggleButtonTint flips it; reversing these steps
                // would store the opposite value.
                String buttonRepeatTag = (String) view.getTag(view.getId());
                if (buttonRepeatTag != null) {
                    repeatValues.put("isrepeat", "false");
                    // An empty where clause makes SQLiteDatabase.update change every row of
                    // mastercontrol.
                    database.update("mastercontrol", repeatValues, "", new String[]{});
                } else {
                    repeatValues.put("isrepeat", "true");
                    database.update("mastercontrol", repeatValues, "", new String[]{});
                }
                repeatValues.clear();
                database.close();
                ImageButton buttonRepeat = (ImageButton) view;
                toggleButtonTint(buttonRepeat);
                break;
            case R.id.bt_shuffle:
                if (!database.isOpen())
                    database = dbHelper.getWritableDatabase();
                ContentValues shuffleValues = new ContentValues();
                String buttonShuffleTag = (String) view.getTag(view.getId());
                if (buttonShuffleTag != null) {
                    shuffleValues.put("isshuffle", "false");
                } else {
                    shuffleValues.put("isshuffle", "true");
                }
                // Works like the repeat case: the stored flag is set to the opposite of the
                // current tag, and then the tag and tint are flipped to match.
                database.update("mastercontrol", shuffleValues, "", new String[]{});
                shuffleValues.clear();
                database.close();
                ImageButton buttonShuffle = (ImageButton) view;
                toggleButtonTint(buttonShuffle);
                break;
        }
    }

    /**
     * Loads songPath again and starts it. reset returns the player to its idle state, which
     * setDataSource requires. Removing pending callbacks before posting keeps only one progress
     * loop running.
     */
    public final void playCurrentSong() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            handler.removeCallbacks(updateSongTime);
            String url = Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name) + "/" + songPath;
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_pause);
            handler.post(updateSongTime);
            // Uses the showAds and interstitialFlag values current for the new song, so a song's
            // ad appears only after its playback has started.
            if (showAds) {
                if (Boolean.parseBoolean(interstitialFlag)) {
                    // init interstitial ads
                    com.facebook.ads.InterstitialAd facebookAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.audienceNetworkInterstisialKey));
                    InterstitialAdListener adListener = new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            facebookAd.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    };

                    facebookAd.loadAd(
                            facebookAd.buildLoadAdConfig()
                                    .withAdListener(adListener)
                                    .build());
                } else {
                    // init interstitial ads
                    AdRequest request = new AdRequest.Builder().build();
                    InterstitialAd.load(this, getString(R.string.adMobInterstisialKey), request, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd loadedAd) {
                            interstitialAd = loadedAd;
                            interstitialAd.show(ActivityMusicPlayer.this);
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (isNetworkAvailable()) {
                startDownload();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void startDownload() {
        // The task records songPath and songPosition as they are now, so later navigation does not
        // change which file or row it handles.
        new DownloadTask(this, songPath, songPosition).execute((Void) null);
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports itself connected. Without an
        // active network it returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Flips the button between on (tag "selected", pink tint) and off (tag null, white tint). The
     * rest of the class reads this tag as the button's state.
     */
    public final void toggleButtonTint(ImageButton imageButton) {
        String tag = (String) imageButton.getTag(imageButton.getId());
        if (tag != null) {
            imageButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            imageButton.setTag(imageButton.getId(), null);
        } else {
            imageButton.setTag(imageButton.getId(), "selected");
            imageButton.setColorFilter(getResources().getColor(R.color.pink_300), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public final void updateProgress() {
        long totalDuration = mediaPlayer.getDuration();
        long currentDuration = mediaPlayer.getCurrentPosition();
        totalDurationView.setText(timeHelper.formatTime(totalDuration));
        currentDurationView.setText(timeHelper.formatTime(currentDuration));

        // When the duration is 0, 0/0 gives NaN, and casting NaN to int gives progress 0.
        double progress = (double) currentDuration / totalDuration;
        progressBar.setProgress((int) (progress * 10000));
    }


    /**
     * Downloads one song file with a non-cancelable progress dialog, then marks it downloaded and
     * plays it, or deletes the partial file on failure. Holding the activity through a
     * WeakReference means the task does not keep the activity alive.
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, String> {

        public final String fileName;

        public final int songOrder;

        public final DatabaseHelper dbHelper;

        public SQLiteDatabase database;

        public ProgressDialog progressDialog;

        public WeakReference<ActivityMusicPlayer> activityRef;

        /**
         * Takes the activity's helper and its current database object. onPostExecute reopens the
         * database through the helper if that object has been closed by then.
         */
        public DownloadTask(ActivityMusicPlayer activity, String fileName, int songOrder) {
            activityRef = new WeakReference<>(activity);
            this.fileName = fileName;
            this.dbHelper = activityRef.get().dbHelper;
            this.database = activityRef.get().database;
            this.songOrder = songOrder;
        }

        @Override
        public String doInBackground(Void... params) {
            HttpURLConnection connection;
            InputStream input = null;

            FileOutputStream output = null;

            try {
                // The download URL is the url2 string resource followed by the song's file name.
                URL url = new URL(activityRef.get().getString(R.string.url2) + fileName);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // server response code
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // getContentLength gives -1 when the server sends no length. In that case progress
                // is never published and the dialog stays at 0.
                int fileLength = connection.getContentLength();

                // create and save file from http streaming
                File folder = new File(Environment.getExternalStorageDirectory() + "/"
                        + activityRef.get().getString(R.string.dir_name));

                if (!folder.exists()) {
                    // mkdir creates only the last folder level, directly under the external
                    // storage root.
                    folder.mkdir();  // create new folder if not exist
                }
                // download the file
                input = connection.getInputStream();

                output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() +
                        "/" + activityRef.get().getString(R.string.dir_name) + "/" + fileName);

                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // update the progress
                    if (fileLength > 0) // only if total length is known
                    {
                        // total is a long, so total * 100 cannot overflow. For example, 250,000 of
                        // 1,000,000 bytes publishes 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                // Every failure, from URL creation to a write error, is returned as text instead
                // of being thrown. The finally block still closes both streams.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();

                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog's maximum of 100 matches the percentages that doInBackground publishes,
            // and the dialog cannot be dismissed until the download ends.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat(null);  // to hide style X/100%
            progressDialog.setMessage("Downloading...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {    // show progress download
            // Runs on the main thread with the latest percentage from publishProgress.
            progressDialog.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // On failure the file is deleted so that a partly written file is not found and
            // prepared on the next attempt.
            progressDialog.dismiss();
            if (result != null) {
                Toast.makeText(activityRef.get(), "Download failed, please try again..", Toast.LENGTH_SHORT).show();
                // delete downloaded file if result is an error message
                String file = Environment.getExternalStorageDirectory().getPath() + "/" +
                        activityRef.get().getString(R.string.dir_name) + "/" + fileName;
                File f = new File(file);
                if (f.exists()) f.delete();
            } else {
                // update downloaded status column
                if (!database.isOpen())
                    database = dbHelper.getWritableDatabase();
                // songOrder is the position recorded when the task was created, not the current
                // songPosition.
                String sql = "update mastermusicsorting set isdownload = 'true' where songorder = " + songOrder;
                if (activityRef.get().isFavourite) {
                    // songOrder is then a favsongorder, as in onCreate
                    database.execSQL("update mastermusicsorting set isdownload = 'true' where seqno = "
                            + "(select seqno from mastermusicfavourite where favsongorder = ?)", new Object[]{songOrder});
                } else {
                    database.execSQL(sql);
                }
                // Closed before playCurrentSong, which itself uses only the file, not the
                // database.
                database.close();

                // Playback restarts from songPath as it is now on the activity.
                activityRef.get().playCurrentSong();
            }
        }

        @Override
        public void onCancelled() {
            Toast.makeText(activityRef.get(), "Download cancelled", Toast.LENGTH_SHORT).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activityRef.get().finish();
        }
    }

    /**
     * Registered only on API 26 and later, for "TWICE_SONGS" broadcasts. onDestroy unregisters it
     * when notificationManager was set.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "actionname" extra chooses the branch, and an unknown value does nothing.
            String action = intent.getExtras().getString("actionname");

            switch (action) {
                case "actionplay":
                    // The notification is updated from the state before the toggle: 0 when
                    // playback is about to pause, 1 when it is about to start.
                    if (mediaPlayer.isPlaying()) {
                        Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 0);
                    } else {
                        Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 1);
                    }
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playButton.setImageResource(R.drawable.ic_play_arrow);
                    } else {
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.ic_pause);
                        // The progress loop stopped re-posting when playback paused, so it has to
                        // be posted again on resume.
                        handler.post(updateSongTime);
                    }
                    break;
                case "actionprevious":
                    // Repeats the bt_prev case of controlClick step for step, so any change to
                    // navigation must be made in both places.
                    if (!database.isOpen())
                        database = dbHelper.getWritableDatabase();
                    Cursor cursor = database.rawQuery("select isshuffle from mastercontrol", null);
                    boolean isShuffle = false;
                    if (cursor.moveToFirst())
                        isShuffle = Boolean.parseBoolean(cursor.getString(0));
                    cursor.close();
                    if (isShuffle) {
                        Random rand = new Random();
                        songPosition = rand.nextInt(songCount);
                        songPosition += 1;
                    } else {
                        if (songPosition != 1) songPosition = songPosition - 1;
                    }
                    String whereClause = isFavourite ? "where b.favsongorder = " + songPosition : "where b.songorder = " + songPosition;
                    String sortingType = isFavourite ? "mastermusicfavourite" : "mastermusicsorting";
                    cursor = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + sortingType + " b on b.seqno = a.seqno " + whereClause, null);
                    if (cursor.moveToFirst()) {
                        songTitle = cursor.getString(0);
                        album = cursor.getString(1);
                        year = cursor.getString(2);
                        lyric = cursor.getString(3);
                        songPath = cursor.getString(4);
                        showAds = Boolean.parseBoolean(cursor.getString(5));
                        lyricEnglish = cursor.getString(6);
                    }
                    cursor.close();
                    database.close();
                    String albumName = album + " - " + year;
                    titleView.setText(songTitle);
                    albumView.setText(albumName);
                    if (isRomanLyric) {
                        lyricView.setText(lyric);
                    } else {
                        lyricView.setText(lyricEnglish);
                    }

                    playCurrentSong();

                    Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 1);
                    break;
                case "actionnext":
                    // Repeats the bt_next case of controlClick, including the wrap from songCount
                    // back to 1 and shuffle over 1..songCount.
                    if (!database.isOpen())
                        database = dbHelper.getWritableDatabase();
                    cursor = database.rawQuery("select isshuffle from mastercontrol", null);
                    isShuffle = false;
                    if (cursor.moveToFirst())
                        isShuffle = Boolean.parseBoolean(cursor.getString(0));
                    cursor.close();
                    if (isShuffle) {
                        Random rand = new Random();
                        songPosition = rand.nextInt(songCount);
                        songPosition += 1;
                    } else {
                        if (songPosition == songCount) songPosition = 1;
                        else songPosition = songPosition + 1;
                    }
                    whereClause = isFavourite ? "where b.favsongorder = " + songPosition : "where b.songorder = " + songPosition;
                    sortingType = isFavourite ? "mastermusicfavourite" : "mastermusicsorting";
                    cursor = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + sortingType + " b on b.seqno = a.seqno " + whereClause, null);
                    if (cursor.moveToFirst()) {
                        songTitle = cursor.getString(0);
                        album = cursor.getString(1);
                        year = cursor.getString(2);
                        lyric = cursor.getString(3);
                        songPath = cursor.getString(4);
                        showAds = Boolean.parseBoolean(cursor.getString(5));
                        lyricEnglish = cursor.getString(6);
                    }
                    cursor.close();
                    database.close();
                    albumName = album + " - " + year;
                    titleView.setText(songTitle);
                    albumView.setText(albumName);
                    if (isRomanLyric) {
                        lyricView.setText(lyric);
                    } else {
                        lyricView.setText(lyricEnglish);
                    }

                    playCurrentSong();

                    Tools.createNotification(ActivityMusicPlayer.this, album + " - " + year, songTitle, 1);
                    break;
            }
        }
    };
}
