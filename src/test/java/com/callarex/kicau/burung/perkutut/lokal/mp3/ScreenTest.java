/*
 * Drives the player screen through its views and menu while `Host` stands in for the system: it
 * launches and ends the app, runs pending work and describes what the screen shows. The playlist
 * manager's broadcasts are recorded into `manager` as short names, so startup and refresh
 * sequences can be compared as strings. `restart` replaces the host to end and restart the
 * process, and the static current playlist is cleared where a case needs a real load. Expected
 * screen text comes from `rows`, which marks the selected row and appends the control line.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** The player screen, started as the launcher starts it, with Host playing the system's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {
    /**
     * This is a title line, then four track rows, each preceded by a two-character mark that
     * `rows` fills in.
     */
    static final String ROWS = "Perkutut Lokal\n%sPerkutut Lokal 1\n%sPerkutut Lokal 2\n%sPerkutut Lokal 3\n%sPerkutut Gacor\n";

    /**
     * The host is not final because `restart` swaps in a new one to start the process again.
     */
    private Host host = new Host();
    private Activity screen;
    /**
     * Each recorded broadcast is appended as its short name followed by a space.
     */
    private final StringBuilder manager = new StringBuilder();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix `P` plus the ten characters of "broadcast." are dropped. For example, `P
            // + "broadcast.PLAYLIST_SAVED"` is recorded as "PLAYLIST_SAVED".
            manager.append(intent.getAction().substring(PlaylistManagerTest.P.length() + 10)).append(' ');
        }
    };

    @Before
    public void start() throws Exception {
        // Every media source reports a duration of 5000 ms, which is why a playing track shows
        // 0:05 as its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The current playlist is static, so one left by an earlier case would otherwise be picked
        // up at launch.
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PlaylistManagerTest.P + "broadcast." + name);
        }
        // An intent filter matches only when it holds every category the intent carries, so the
        // default category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives a test: the screen and the receiver leave it. */
    @After
    public void end() {
        // The host is ended first, so the screen leaves the broadcast manager before the receiver
        // is taken out.
        host.end();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    private void launch() throws Exception {
        screen = host.launch();
    }

    /**
     * Ends the process, runs meanwhile and starts the app again; returns what the playlist
     * manager reported.
     */
    private String restart(Runnable meanwhile) throws Exception {
        // The order matters. The old process ends, then `meanwhile` runs against the old app's
        // files, then the log is cleared just before launch. Only broadcasts sent during the new
        // start are returned.
        host.end();
        meanwhile.run();
        host = new Host();
        manager.setLength(0);
        launch();
        return manager.toString().trim();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling lets work posted by the click, such as service calls and view updates, finish
        // before anything is asserted.
        host.idle();
    }

    /** Picks the item from the toolbar's options menu, as a user does. */
    private void menu(int id) {
        MenuItem item = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // The item must be visible as well as present, so a hidden menu entry fails the case
        // instead of being picked.
        assertTrue(item != null && item.isVisible());
        screen.onOptionsItemSelected(item);
        host.idle();
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.idle();
    }

    private Playlist shown() {
        // This reads the playlist the list's adapter is actually showing, which may be the
        // manager's instance or another one.
        return ((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static String rows(int current, String controls) {
        // `current` must be 0 to 3. For example, `rows(2, c)` marks the third track row with "> ",
        // leaves the others as two spaces and appends `c`.
        String[] marks = {"  ", "  ", "  ", "  "};
        marks[current] = "> ";
        return String.format(ROWS, (Object[])marks) + controls;
    }

    /** Whether the button is tinted in the active (white) colour rather than the inactive one. */
    private boolean active(int id) {
        // A fresh white SRC_IN filter is compared by equality with the button's current filter.
        // Any other tint, or no filter at all, counts as inactive.
        return new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN).equals(((ImageView)screen.findViewById(id)).getColorFilter());
    }

    /** Whether the repeat button shows the repeat-one icon, tinted active. */
    private boolean repeatsOne() {
        ImageView button = screen.findViewById(R.id.indicator_repeat);
        // The shadow records the drawable resource the image was created from, which tells the
        // repeat-one icon apart from the plain repeat icon.
        return active(R.id.indicator_repeat) && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
    }

    @Test
    public void showsTitleRowsAndIdleControls() throws Exception {
        launch();
        // On first launch row 0 is selected, nothing is loaded into the player and both times read
        // 0:00.
        assertEquals(rows(0, "[No track] 0:00 0:00 play"), host.describe());
        assertTrue(!active(R.id.indicator_shuffle) && !active(R.id.indicator_repeat));
    }

    @Test
    public void tappingARowPlaysItThroughTheService() throws Exception {
        launch();
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("perkutut_lokal_3.wav", host.audio.getCurrentItem().uri);
        // The track length of 0:05 comes from the media info provider set in `start`.
        assertEquals(rows(2, "[Perkutut Lokal 3] 0:00 0:05 pause"), host.describe());
    }

    @Test
    public void pausePlaySeekNextPreviousAndStop() throws Exception {
        launch();
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(rows(1, "[Perkutut Lokal 2] 0:00 0:05 play"), host.describe());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with the from-user flag set, as a drag would call it, so the
        // service seeks to 2000 ms and the screen shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertEquals(2000, host.audio.getPosition());
        assertEquals(rows(1, "[Perkutut Lokal 2] 0:02 0:05 pause"), host.describe());

        click(R.id.next);
        assertEquals("perkutut_lokal_3.wav", host.audio.getCurrentItem().uri);
        assertEquals(rows(2, "[Perkutut Lokal 3] 0:00 0:05 pause"), host.describe());
        click(R.id.prev);
        // Two steps back from row 2 reach row 0.
        click(R.id.prev);
        assertEquals(rows(0, "[Perkutut Lokal 1] 0:00 0:05 pause"), host.describe());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // After a stop the title is blank, but the length of the last track stays shown.
        assertEquals(rows(0, "[] 0:00 0:05 play"), host.describe());
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileAnotherPlaylistIsTheServices() throws Exception {
        // The service holds a one-track playlist with a different id before the screen starts, so
        // the screen's own list is not the one playing.
        Playlist other = PlaylistTest.playlist("other", "perkutut_gacor.wav");
        host.audio.setPlaylist(other);
        launch();
        click(R.id.next);
        click(R.id.next);
        // Two nexts move the selection from 0 to 2, but nothing is loaded or played.
        assertEquals(rows(2, "[No track] 0:00 0:00 play"), host.describe());
        click(R.id.prev);
        assertEquals(rows(1, "[No track] 0:00 0:00 play"), host.describe());
        assertSame(other, host.audio.getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuComeBackAfterARestart() throws Exception {
        launch();
        // Each tap of the repeat button moves to the next mode: off, then one track, then all
        // tracks, then off again.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.getPlaylistOrder());
        assertTrue(active(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertTrue(!active(R.id.indicator_repeat));

        // The menu entries set the modes directly rather than stepping through them. The last
        // repeat entry chosen, single, is the one that holds.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, host.audio.getPlaylistOrder());
        assertTrue(!active(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertTrue(active(R.id.indicator_shuffle) && repeatsOne());

        // Nothing changes between the two runs, so the modes must come back from what the app
        // stored.
        restart(() -> { });
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertTrue(active(R.id.indicator_shuffle) && repeatsOne());
    }

    @Test
    public void refreshRebuildsAndSavesTheNextStartLoadsAndAStaleOneIsRebuilt() throws Exception {
        launch();
        menu(R.id.refresh);
        // A refresh expands the playlist first and saves it after, with no load.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", manager.toString().trim());
        assertSame(Audio574983_PlaylistManager.getCurrentPlaylist(), shown());
        assertTrue(Playlist.hasSavedPlaylist(host.app));
        String saved = shown().id;

        // The static playlist is cleared so the next start has to read the saved file instead of
        // reusing the instance still in memory.
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        // The fresh start loads the saved playlist, with the same id, and then saves it again.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", restart(() -> { }));
        assertEquals(saved, shown().id);
        assertSame(Audio574983_PlaylistManager.getCurrentPlaylist(), shown());
        assertEquals(rows(0, "[No track] 0:00 0:00 play"), host.describe());

        File file = host.app.getFileStreamPath(PlaylistManagerTest.F);
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED",
                restart(() -> assertTrue(file.setLastModified(System.currentTimeMillis() - PlaylistManagerTest.DAY * 2))));
        assertSame(Audio574983_PlaylistManager.getCurrentPlaylist(), shown());
        assertEquals(4, shown().size());
    }

    @Test
    public void theSavedPlaylistKeepsThePlayingTrackThroughARotationAndANewStart() throws Exception {
        launch();
        menu(R.id.refresh);
        tap(3);
        // The loop turns the screen to landscape, turns it back to portrait, and then destroys it
        // and launches it again. After each turn, the playing track (row 3) must still be marked
        // in both the list and the service.
        for (String turn : new String[] {"+land", "+port", "end"}) {
            if (turn.equals("end")) {
                host.screen.pause().stop().destroy();
                host.idle();
                launch();
            } else {
                // The qualifier is appended to the current ones, so the width and height from
                // `@Config` stay in effect.
                RuntimeEnvironment.setQualifiers(turn);
                // Robolectric shows a recreated screen's window only when told.
                host.screen.configurationChange().visible();
                screen = host.screen.get();
                host.idle();
            }
            // Landscape shows only the first rows, so there the list's playlist tells the mark.
            assertEquals(turn, 3, shown().getCurrentIndex());
            // Landscape shows only the first rows, so the full description is compared only in
            // portrait.
            if (!turn.equals("+land")) {
                assertEquals(turn, rows(3, "[Perkutut Gacor] 0:00 0:05 pause"), host.describe());
            }
            assertEquals(turn, 3, host.audio.getPlaylist().getCurrentIndex());
        }
        // Row 3 is the last track and repeat is off, so next ends playback instead of wrapping.
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void shareSendsTheSelectedOrPlayingTrack() throws Exception {
        launch();
        menu(R.id.share);
        // The share is read back as the next activity the screen asked to start.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Before anything plays, the selected row 0 is what gets shared.
        assertEquals("Listening to Perkutut Lokal 1", sent.getStringExtra(Intent.EXTRA_TEXT));
        tap(3);
        menu(R.id.share);
        assertEquals("Listening to Perkutut Gacor", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Each share started exactly one activity, so none is left queued.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
