/*
 * Checks the player's path for a song whose file is not on the device. A served file is saved
 * whole, flagged in mastermusicsorting and played; a 404 or a broken-off answer shows the failure
 * toast and leaves no file; with no active network no progress dialog appears. Tests fill
 * hostFolder before opening the player and then wait on its progress dialog.
 */
package com.sellebex.twice;

import static com.sellebex.twice.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/** The song host behind url2, served by the JDK's HttpServer from a folder the test fills. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer songHost;
    private java.io.File hostFolder;
    /** The host breaks off each answer before its end. */
    private boolean truncate;

    @Before
    public void setUp() throws Exception {
        newProcess();
        // favourites order: song 2, then song 1
        addSong(1, 1, 2);
        addSong(2, 2, 1);
        hostFolder = Files.createTempDirectory("songhost").toFile();
        // The server binds to localhost at the port written in url2; URI.getPort returns -1 if the
        // string names none, and the socket address would then be rejected.
        int port = URI.create(context().getString(R.string.url2)).getPort();
        songHost = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        songHost.createContext("/", exchange -> {
            // The request path is resolved under hostFolder, so GET /song2.mp3 reads
            // hostFolder/song2.mp3.
            java.io.File file = new java.io.File(hostFolder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A length of 0 makes HttpServer send the body chunked; throwing before close then
                // leaves the answer without its final chunk, so the client sees it end early.
                exchange.sendResponseHeaders(200, truncate ? 0 : file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
                if (truncate) {
                    exchange.getResponseBody().flush();
                    throw new java.io.IOException("the host breaks off the answer");
                }
            }
            exchange.close();
        });
        songHost.start();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once for the next test's setUp.
        songHost.stop(0);
    }

    /** Runs the main looper until the download's progress dialog is gone. */
    private static void awaitDownload() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // This allows up to 500 rounds of 10 ms, about 5 s; each idle runs what was posted to the
        // main looper, such as the dialog's dismissal.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    private static String isDownload(int seqno) {
        try (Cursor cursor = database().rawQuery("select isdownload from mastermusicsorting where seqno = " + seqno, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void missingSongIsDownloadedMarkedAndPlayed() throws Exception {
        Files.write(new java.io.File(hostFolder, "song2.mp3").toPath(), new byte[5000]);
        ActivityMusicPlayer activity = open(playerIntent(2, 1, true)).get();

        awaitDownload();

        assertEquals(5000, songFile(2).length());
        assertEquals("true", isDownload(2));
        // Song 1 stays 'false', so only the fetched song gets flagged.
        assertEquals("false", isDownload(1));
        assertTrue(activity.mediaPlayer.isPlaying());
        // A 200 000 ms duration is 200 s, which formats as 3 minutes and 20 seconds.
        assertEquals("3:20", activity.totalDurationView.getText().toString());
    }

    @Test
    public void failedDownloadShowsAToastAndLeavesNoFile() throws Exception {
        // There is no file on the host yet, so this request gets a 404.
        open(playerIntent(2, 2, false));
        awaitDownload();
        assertEquals("Download failed, please try again..", ShadowToast.getTextOfLatestToast());

        // After the reset, the next assertion can only pass on a new toast.
        ShadowToast.reset();
        truncate = true;
        Files.write(new java.io.File(hostFolder, "song2.mp3").toPath(), new byte[5000]);
        open(playerIntent(2, 2, false));
        awaitDownload();
        assertEquals("Download failed, please try again..", ShadowToast.getTextOfLatestToast());
        assertFalse(songFile(2).exists());
    }

    @Test
    public void withoutANetworkNothingIsFetched() throws Exception {
        Files.write(new java.io.File(hostFolder, "song2.mp3").toPath(), new byte[5000]);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ActivityMusicPlayer activity = open(playerIntent(2, 2, false)).get();

        assertEquals("No internet connection, please try again...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(songFile(2).exists());
        assertFalse(activity.mediaPlayer.isPlaying());
    }
}
