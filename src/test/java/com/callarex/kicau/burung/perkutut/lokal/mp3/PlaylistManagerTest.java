/*
 * Drives the playlist IntentService through its LOAD, EXPAND, SAVE and CANCEL intents. Each
 * request's worker looper and then the main looper are run by hand, so every request finishes and
 * its local broadcasts arrive before the checks. run turns each request into one line of text: the
 * broadcast names with their STATUS, then the status that getStatus reads back. The current
 * playlist is static and shared, so it is reset before each test. One service instance is reused
 * across a test's runs, so a cancel carries over to later requests.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * run removes this prefix plus "broadcast.", whose 10 characters account for the + 10.
     */
    static final String P = "com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.";
    static final String X = "com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.";
    static final String F = "Audio574983_playlist.json";
    static final String ID = "Audio574983/playlist_1015016_622955_574983";
    /**
     * 86,400,000 ms, used to backdate the saved file by two days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<Audio574983_PlaylistManager> manager;

    @Before
    public void listen() {
        // Clears the static playlist so that a playlist left by an earlier test cannot change this
        // one's results.
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent matches only if every one of its categories is in the filter, so adding the
        // default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    /** The screen's playlist shell, as requestPlaylistExpand hands it over. */
    static void handOverShell(Context context) {
        // The shell holds only the playlist id; EXPAND fills in the tracks from resource arrays.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.playlistId = ID;
        Audio574983_PlaylistManager.setCurrentPlaylist(shell.build());
    }

    static Intent intent(String action) {
        return new Intent(P + "action." + action, null, RuntimeEnvironment.getApplication(), Audio574983_PlaylistManager.class);
    }

    static Intent expand() {
        // SAVE_AFTER_EXPANDING makes the service save right after expanding, so PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio574983_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio574983_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio574983_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio574983_track_types)
                .putExtra(X + "FILENAME", F).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts intent on controller as Android does and waits for the worker and its broadcasts. */
    static void start(ServiceController<Audio574983_PlaylistManager> controller, Intent intent) {
        // Every start uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // IntentService runs onHandleIntent on its private mServiceLooper. Idling it finishes the
        // request, and idling the main looper then delivers the local broadcasts.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts intent gave (with their STATUS), then the status in the preferences. */
    private String run(Intent intent) {
        sent.clear();
        // The service is built with the first run's intent and then reused by every later run in
        // the same test.
        if (manager == null) {
            manager = Robolectric.buildService(Audio574983_PlaylistManager.class, intent).create();
        }
        start(manager, intent);
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : sent) {
            String status = broadcast.getStringExtra(X + "STATUS");
            // For example, P + "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE ".
            result.append(broadcast.getAction().substring(P.length() + 10)).append(status != null ? ":" + status : "").append(' ');
        }
        // A run with no broadcasts gives just "/ " followed by the status, as in "/ UNKNOWN".
        return result + "/ " + Audio574983_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        handOverShell(app);
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED / SAVED", run(expand()));
        Playlist expanded = Audio574983_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.playlistId);
        // The four tracks come from the Audio574983 resource arrays.
        assertEquals(4, expanded.size());
        assertEquals("perkutut_gacor.wav", expanded.getUri(3));
        assertEquals("Suara perkutut gacor panjang", expanded.getItem(3).description);
        assertTrue(Playlist.hasSavedPlaylist(app));

        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        // A file that was just saved loads with the status FRESH.
        assertEquals("PLAYLIST_LOADED / FRESH", run(intent("LOAD").putExtra(X + "FILENAME", F)));
        assertEquals(expanded.items, Audio574983_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(expanded.id, Audio574983_PlaylistManager.getCurrentPlaylist().id);

        // Backdating the file by two days makes the next load report STALE and leave the playlist
        // unloaded.
        assertTrue(app.getFileStreamPath(F).setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertEquals("PLAYLIST_NOT_LOADED:STALE / STALE", run(intent("LOAD").putExtra(X + "FILENAME", F)));

        try (FileOutputStream out = app.openFileOutput(F, 0)) {
            // Truncated JSON ends in ERROR_LOADING.
            out.write("{\"items\": 1".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING / ERROR_LOADING", run(intent("LOAD").putExtra(X + "FILENAME", F)));

        assertTrue(app.deleteFile(F));
        // A deleted file gives NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND / NOT_FOUND", run(intent("LOAD").putExtra(X + "FILENAME", F)));

        // A current playlist is still set at this point; reportsErrors shows that SAVE without one
        // fails with ERROR_SAVING.
        assertEquals("PLAYLIST_SAVED / SAVED", run(intent("SAVE").putExtra(X + "FILENAME", F)));
        assertTrue(Playlist.hasSavedPlaylist(app));
    }

    @Test
    public void reportsErrors() {
        // A LOAD with no FILENAME, or with an empty one, fails in the same way.
        assertEquals("ERROR:ERROR_LOADING / ERROR_LOADING", run(intent("LOAD")));
        assertEquals("ERROR:ERROR_LOADING / ERROR_LOADING", run(intent("LOAD").putExtra(X + "FILENAME", "")));
        // EXPAND without a shell handed over fails with ERROR_EXPANDING.
        assertEquals("ERROR:ERROR_EXPANDING / ERROR_EXPANDING", run(expand()));
        assertEquals("ERROR:ERROR_SAVING / ERROR_SAVING", run(intent("SAVE").putExtra(X + "FILENAME", F)));
        handOverShell(app);
        // With a shell set but no FILENAME, SAVE still fails with ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING / ERROR_SAVING", run(intent("SAVE")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // A CANCEL with nothing running sends no broadcast and leaves the status UNKNOWN. On the
        // same service instance, both the LOAD and the EXPAND that follow it then end as
        // cancelled.
        assertEquals("/ UNKNOWN", run(intent("CANCEL")));
        assertEquals("ERROR:CANCELLED_LOADING / CANCELLED_LOADING", run(intent("LOAD").putExtra(X + "FILENAME", F)));
        handOverShell(app);
        assertEquals("ERROR:CANCELLED_EXPANDING / CANCELLED_EXPANDING", run(expand()));
    }
}
