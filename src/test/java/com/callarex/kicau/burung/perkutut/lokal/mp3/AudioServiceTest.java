/*
 * Robolectric tests of AudioService playback. Each step sends a start intent, runs the main looper
 * and compares the local broadcasts that followed. The broadcasts are written as one
 * space-separated string of action suffixes, each followed by ":value" for every known extra it
 * carries. ShadowMediaPlayer gives every source a 5000 ms duration, and its create listener keeps
 * the shadow of the newest player, so the tests can check that player's state and data source. The
 * playlist set in setUp has four items: two assets, the stream URL and an asset that does not
 * exist.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A is the package prefix of every action and extra name these tests build or decode.
     */
    static final String A = "com.callarex.kicau.burung.perkutut.lokal.mp3.";
    static final String STREAM = "http://127.0.0.1/live.mp3";

    private final Context app = RuntimeEnvironment.getApplication();
    private final StringBuilder sent = new StringBuilder();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * This always holds the shadow of the most recently created MediaPlayer, because the service
     * may create a new one for each track.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) gives every data source a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(A + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This strips A plus "broadcast." (10 characters). For example, A +
                // "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                sent.append(intent.getAction().substring(A.length() + 10));
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "TRACK_INDEX", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(A + "extra." + extra)) {
                        // Only the extras that are present are appended, in this fixed order. A
                        // track change therefore reads "TRACK_CHANGED:1".
                        sent.append(':').append(intent.getExtras().get(A + "extra." + extra));
                    }
                }
                sent.append(' ');
            }
        }, filter);
        // Clearing the manager's current playlist keeps one test's playlist from leaking into the
        // next.
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist playlist = PlaylistTest.playlist("p", "perkutut_lokal_1.wav", "perkutut_gacor.wav", STREAM, "missing.wav");
        // Only item 1 gets a title. For the untitled stream item, the now-playing text is its URL,
        // as the second assertion in playsAssetsAndStreams shows.
        playlist.getItem(1).title = "Gacor";
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Starts the service with action as startService does; returns the broadcasts that follow. */
    private String start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative trackIndex means the intent carries no track extra, as PAUSE, STOP, NEXT and
        // PREVIOUS are sent.
        if (trackIndex >= 0) {
            intent.putExtra(A + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return idle();
    }

    private String idle() {
        // Running the looper delivers the broadcasts the command posted. Clearing sent afterwards
        // makes each call return only its own broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // trim drops the trailing space that the receiver adds after each broadcast.
        String result = sent.toString().trim();
        sent.setLength(0);
        return result;
    }

    @Test
    public void playsAssetsAndStreams() throws Exception {
        assertEquals("TRACK_CHANGED:1 NOW_PLAYING_TEXT_CHANGED:Gacor STATE_CHANGED:Preparing STATE_CHANGED:Playing",
                start(service.getPlayAction(), 1));
        assertFalse(service.isStreaming());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(5000, service.getDuration());

        assertEquals("TRACK_CHANGED:2 NOW_PLAYING_TEXT_CHANGED:" + STREAM + " STATE_CHANGED:Preparing STATE_CHANGED:Playing",
                start(service.getPlayAction(), 2));
        // A stream with no cached download is given to the player as its URL.
        assertEquals(DataSource.toDataSource(STREAM), player.getDataSource());
        assertTrue(service.isStreaming());

        // A finished download of the same URL in the screen's cache file plays from its file.
        File cached = new File(app.getFilesDir(), "live.mp3");
        assertTrue(cached.createNewFile());
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setPath(STREAM, cached.getPath());
        cacheMap.setFlag(STREAM, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        start(service.getPlayAction(), 2);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());

        // The missing asset makes the service stop and then report the FileNotFoundException,
        // whose message names the file. After that, no track is loaded.
        String error = start(service.getPlayAction(), 3);
        assertTrue(error, error.matches(".*STATE_CHANGED:Stopped ERROR:java.io.FileNotFoundException.*missing.wav.*"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        start(service.getPlayAction(), 0);
        assertEquals("STATE_CHANGED:Paused", start(service.getPauseAction(), -1));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // A seek while paused still reports the new position.
        service.seekTo(1500);
        assertEquals("POSITION_CHANGED:1500", idle());
        assertEquals(1500, service.getPosition());
        // PLAY with the index of the paused current track resumes it. Only the state changes, so
        // no TRACK_CHANGED is broadcast.
        assertEquals("STATE_CHANGED:Playing", start(service.getPlayAction(), 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("STATE_CHANGED:Stopped", start(service.getStopAction(), -1));
        // After STOP, position and duration are reported as -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextPreviousAndTrackEndFollowOrderAndRepeatMode() {
        // Removing the missing asset leaves three playable tracks, indices 0 to 2.
        service.getPlaylist().items.remove(3);
        start(service.getPlayAction(), 0);
        assertTrue(start(service.getNextAction(), -1).startsWith("TRACK_CHANGED:1 "));
        assertTrue(start(service.getPreviousAction(), -1).startsWith("TRACK_CHANGED:0 "));
        // PREVIOUS at track 0, before any repeat mode is set here, changes nothing and broadcasts
        // nothing.
        assertEquals("", start(service.getPreviousAction(), -1));

        // With ONE_TRACK, reaching the end replays the same track, but NEXT still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        player.invokeCompletionListener();
        assertTrue(idle().startsWith("TRACK_CHANGED:0 "));
        assertTrue(start(service.getNextAction(), -1).startsWith("TRACK_CHANGED:1 "));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS wraps around: from 1 to 0, then from 0 to the last track, 2.
        // Completing 2 then wraps to 0.
        assertTrue(start(service.getPreviousAction(), -1).startsWith("TRACK_CHANGED:0 "));
        assertTrue(start(service.getPreviousAction(), -1).startsWith("TRACK_CHANGED:2 "));
        player.invokeCompletionListener();
        assertTrue(idle().startsWith("TRACK_CHANGED:0 "));

        service.getPlaylist().order = Playlist.PlaylistOrder.SHUFFLE;
        // In shuffle order, the next track follows the list 0, 2, 1, so NEXT from track 0 goes to
        // 2.
        service.getPlaylist().shuffleOrder = java.util.Arrays.asList(0, 2, 1);
        assertTrue(start(service.getNextAction(), -1).startsWith("TRACK_CHANGED:2 "));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 2);
        // With repeat OFF, finishing track 2 moves to 1, the next in shuffle order. NEXT from 1,
        // the last in that order, stops instead of changing track.
        player.invokeCompletionListener();
        assertTrue(idle().startsWith("TRACK_CHANGED:1 "));
        assertEquals("STATE_CHANGED:Stopped", start(service.getNextAction(), -1));
    }

    @Test
    public void bindsAndReloadsTheManagersPlaylist() throws Exception {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(A + "audio.action.START", null, app, AudioService.class));
        // The binder holds a reference that gives back this same service.
        assertSame(service, binder.serviceReference.get());

        PlaylistManagerTest.handOverShell(app);
        Playlist saved = Audio574983_PlaylistManager.getCurrentPlaylist();
        // The manager's playlist gets three asset items and is written to the manager's file. The
        // load below therefore brings in exactly these items.
        saved.items = PlaylistTest.playlist("x", "perkutut_lokal_1.wav", "perkutut_lokal_2.wav", "perkutut_lokal_3.wav").items;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(PlaylistManagerTest.F, 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        // The PLAY names a playlist id the service does not hold, so the service fires the given
        // PendingIntent to have the manager load it, and holds the PLAY until then.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(A + "extra.TRACK_INDEX", 2)
                .putExtra(A + "extra.PLAYLIST_ID", saved.id)
                .putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio574983_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.F), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);
        // The load intent that the PendingIntent started is taken from the started-services queue
        // and run through a real manager service.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaylistManagerTest.P + "action.LOAD", load.getAction());
        ServiceController<Audio574983_PlaylistManager> manager = Robolectric.buildService(Audio574983_PlaylistManager.class, load).create();
        PlaylistManagerTest.start(manager, load);
        assertEquals(saved.id, service.getPlaylist().id);
        // Track index 2 is applied to the loaded playlist, so the third asset plays.
        assertEquals("perkutut_lokal_3.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // a playlist the manager expands meets a PLAY waiting for it too
        controller.withIntent(play.putExtra(A + "extra.PLAYLIST_ID", "other").putExtra(A + "extra.TRACK_INDEX", 3)).startCommand(0, 3);
        PlaylistManagerTest.handOverShell(app);
        PlaylistManagerTest.start(manager, PlaylistManagerTest.expand());
        assertEquals(4, service.getPlaylist().size());
        assertEquals("perkutut_gacor.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
