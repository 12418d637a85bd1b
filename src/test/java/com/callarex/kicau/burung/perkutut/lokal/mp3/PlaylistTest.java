/*
 * Checks the playlist model: stepping forward and back under each order and repeat mode, shuffle
 * orders, index and identity rules, and a round trip through the saved file. Each case builds its
 * playlist with the helper `playlist`, which uses the same expander path the manager uses, so the
 * items match real ones. Fields such as `order`, `repeatMode` and `shuffleOrder` are set directly
 * between calls to steer the next move.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static com.callarex.kicau.burung.perkutut.lokal.mp3.Playlist.AdvanceReason.MANUAL;
import static com.callarex.kicau.burung.perkutut.lokal.mp3.Playlist.AdvanceReason.TRACK_END;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A playlist of the given uris, built as the manager builds one. */
    static Playlist playlist(String playlistId, String... uris) {
        // Every uri is typed as a plain audio file. The same uris array fills each of the first
        // three string arguments of `expand`.
        String[] types = new String[uris.length];
        Arrays.fill(types, "AUDIO_FILE");
        // The second argument is empty. The expander is used once and thrown away after
        // `getPlaylist`.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlistId, "");
        return expander.expand(uris, uris, uris, types).getPlaylist();
    }

    @Test
    public void advancesByOrderAndRepeatMode() {
        // A new playlist starts at index 0. With the default order and repeat mode it moves
        // forward 0, 1, 2. Past the last item, `advance` returns -1 for both reasons and leaves
        // the index at 2. `movePrevious` steps back to 0 and then returns -1 in the same way.
        Playlist p = playlist("p", "a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        assertEquals(1, p.advance(MANUAL));
        assertEquals(2, p.advance(TRACK_END));
        assertEquals(-1, p.advance(TRACK_END));
        assertEquals(-1, p.advance(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.movePrevious());
        assertEquals(0, p.movePrevious());
        assertEquals(-1, p.movePrevious());
        assertEquals(0, p.getCurrentIndex());

        // With one-track repeat, the end of a track replays it, so index 0 is returned again. A
        // manual skip still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.advance(TRACK_END));
        assertEquals(1, p.advance(MANUAL));

        // With all-tracks repeat both ends wrap. From 2, the end of a track gives 0, and going
        // back from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.advance(TRACK_END));
        assertEquals(2, p.movePrevious());

        // In shuffle the steps follow positions in `shuffleOrder`, not item indices. The current
        // index is 2, at position 0 of [2, 0, 1]. So the steps give 0, then 1, then wrap to 2.
        // Going back from 2 wraps to the last position, which holds 1.
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(0, p.advance(MANUAL));
        assertEquals(1, p.advance(MANUAL));
        assertEquals(2, p.advance(MANUAL));
        assertEquals(1, p.movePrevious());
    }

    @Test
    public void shuffleHoldsEveryIndexOnce() {
        Playlist p = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h");
        p.shuffle();
        // The shuffle is checked as a permutation: sorted, it must hold 0 to 7 exactly once each.
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);
        // a shuffle order that no longer fits the items is made again
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.shuffleOrder = Arrays.asList(0);
        p.advance(MANUAL);
        // A one-entry order against eight items is rebuilt by `advance` to cover all eight.
        assertEquals(8, p.shuffleOrder.size());
    }

    @Test
    public void matchesAndIndexRules() {
        // The second uri is empty, so item 1 exists but cannot be played.
        Playlist p = playlist("p", "a", "");
        // `matches` goes by playlist id alone: an empty playlist with id "p" matches, while the
        // same items under "q" do not, and null never matches.
        assertTrue(p.matches(playlist("p")));
        assertFalse(p.matches(playlist("q", "a", "")));
        assertFalse(p.matches(null));
        assertTrue(p.canPlay(0));
        assertFalse(p.canPlay(1));
        assertFalse(p.isValidIndex(-1));
        assertNull(p.getItem(2));
        p.setCurrentIndex(5);
        // An index outside the items is not kept. Setting 5 on a two-item playlist leaves the
        // current index at -1.
        assertEquals(-1, p.getCurrentIndex());
        // A playlist with no items has nowhere to advance to.
        assertEquals(-1, playlist("p").advance(MANUAL));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "");
        cancelled.cancel();
        // Once cancelled, the expander still returns a result, but its `items` is null.
        assertNull(cancelled.expand(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"AUDIO_FILE"}).items);
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void fileKeepsEveryFieldSyncPlaylistComparesWithTheSelectedTrackAsStart() throws Exception {
        Playlist p = playlist("p", "a.wav", "http://127.0.0.1/b.mp3");
        AudioItem item = p.getItem(1);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        item.imageUrl = "http://127.0.0.1/b.png";
        item.type = AudioItem.AudioItemType.LIVE_STREAM;
        p.folder = "tracks";
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.initialOrder = Playlist.PlaylistOrder.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleOrder = Arrays.asList(1, 0);
        p.setCurrentIndex(1);
        // Mode 0 opens the app-private file for overwriting. The try-with-resources closes it
        // before it is read back.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio574983_playlist.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "Audio574983_playlist.json");
        // The loaded file records the modification time the file system reports for it.
        assertEquals(app.getFileStreamPath("Audio574983_playlist.json").lastModified(), file.lastModified);
        Playlist q = new Playlist(file, app);
        // All saved fields are compared in one list. The written current index comes back as
        // `startIndex` on the rebuilt playlist.
        assertEquals(Arrays.asList(p.initialOrder, p.id, p.playlistId, p.source, p.folder, p.order, p.state, p.repeatMode, p.getCurrentIndex(), p.items, p.shuffleOrder),
                Arrays.asList(q.initialOrder, q.id, q.playlistId, q.source, q.folder, q.order, q.state, q.repeatMode, q.startIndex, q.items, q.shuffleOrder));
        assertEquals("1999", q.getItem(1).year);
        assertEquals(1, q.getCurrentIndex());
        // The saved playlist is found while the file exists, and no longer once it is deleted.
        assertTrue(Playlist.hasSavedPlaylist(app));

        app.deleteFile("Audio574983_playlist.json");
        assertFalse(Playlist.hasSavedPlaylist(app));
        try {
            file.load(app, "Audio574983_playlist.json");
            // The `AssertionError` is not a `FileNotFoundException`, so it escapes the catch and
            // fails the case if the load succeeds.
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
