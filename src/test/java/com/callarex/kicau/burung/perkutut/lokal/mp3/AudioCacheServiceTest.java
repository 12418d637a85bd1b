/*
 * Robolectric tests drive AudioCacheService with start intents and read its results from the local
 * broadcasts that CacheTestSupport records. The worker services it asks for do not run on their
 * own. Each test starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater
 * with startNext, in the order the flow needs, and then waits for the broadcast that ends that
 * step. The last test drives two AudioCacheMap objects directly to check how mergeFrom settles
 * conflicting entries.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.P;
import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.X;
import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.startNext;
import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private CacheTestSupport support;

    @Before
    public void setUp() throws Exception {
        // Putting null under each cache file name these tests use clears any map a previous test
        // registered there.
        for (String name : new String[] {"c.dat", "a.dat", "b.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // The actions are given without the package prefix, because CacheTestSupport prepends P to
        // each one.
        support = new CacheTestSupport("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "FileDownloader.broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        support.server.stop(0);
    }

    private Intent intent(String action, String extra, String value) {
        // The intent is explicit and targets AudioCacheService. Its action is P +
        // "AudioCache.action." + action, and it carries one string extra whose key is X + extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, support.app, AudioCacheService.class);
        return intent.putExtra(X + extra, value);
    }

    private ServiceController<AudioCacheService> start(String action, String extra, String value) {
        // The first command uses start id 1. Later commands on the same controller use ids 2 and
        // 3, so each one reaches the same service instance.
        return Robolectric.buildService(AudioCacheService.class, intent(action, extra, value)).create().startCommand(0, 1);
    }

    @Test
    public void downloadIsRecordedThenFoundThenDeleted() throws Exception {
        String url = support.serve("/t/song.mp3", "audio/mpeg", new byte[5000], null);
        ServiceController<AudioCacheService> controller = start("DOWNLOAD", "FROM_URI", url);
        AudioCacheService service = controller.get();
        // Right after the command, the item is only QUEUED, because the download runs in
        // FileDownloader and that has not been started yet.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        String path = service.getItemPath(url);
        // The target path is fixed before any byte arrives. It lies inside the cache directory and
        // ends with the URL's file name.
        assertTrue(path.startsWith(service.cacheMap.getDirectory()) && path.endsWith("song.mp3"));
        startNext(FileDownloader.class);
        Intent downloaded = support.waitForBroadcast("AudioCache.broadcast.DOWNLOADED");
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download is pinned and its file holds all 5000 bytes, and the service has
        // left the foreground.
        assertTrue(item.pinned && new File(path).length() == 5000);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of the same URL finds the pinned file and answers with the same path.
        // It does not queue another download.
        controller.withIntent(intent("DOWNLOAD", "FROM_URI", url)).startCommand(0, 2);
        assertEquals(path, support.waitForBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Nothing is downloaded, so the service does not stay in the foreground.
        assertNull(shadowOf(support.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(intent("DELETE", "FROM_URI", url)).startCommand(0, 3);
        assertEquals(path, support.waitForBroadcast("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        // DELETE removes the file and unpins the item. The URL's entry is still there, because
        // getItem returns it.
        assertFalse(new File(path).exists() || service.getItem(url).pinned);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String url = "http://127.0.0.1/x/track.mp3";
        // A START with an empty URI only creates the service. The entry below is then set by hand,
        // with no download.
        ServiceController<AudioCacheService> first = start("START", "FROM_URI", "");
        first.get().setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        first.get().setFlag(url, true);
        first.get().cacheMap.setPath(url, "/music/track.mp3");
        first.get().setPlaybackPosition(url, 1234);
        // SAVE_CACHE hands the writing of c.dat to AudioCacheSaver, which reports SAVED when it is
        // done.
        first.withIntent(intent("SAVE_CACHE", "FILENAME", "c.dat")).startCommand(0, 2);
        startNext(AudioCacheSaver.class);
        support.waitForBroadcast("AudioCache.broadcast.SAVED");

        // Clearing the registered map makes the second service read c.dat from disk, not reuse the
        // first service's map.
        AudioCacheService.putCacheMap("c.dat", null);
        AudioCacheService second = start("LOAD_CACHE", "FILENAME", "c.dat").get();
        startNext(AudioCacheLoader.class);
        support.waitForBroadcast("AudioCacheLoader.broadcast.LOADED");
        // Not the current file, so the reply is not applied...
        assertFalse(second.hasEntry(url));
        // ...until the file is opened, which adopts the loaded map.
        second.switchTo("c.dat", true);
        CacheItem item = second.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals("/music/track.mp3", second.getItemPath(url));
        assertEquals(1234, item.position);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = support.serve("/o/other.mp3", "audio/mpeg", new byte[300], null);
        ServiceController<AudioCacheService> controller = start("START", "FROM_URI", "");
        AudioCacheService service = controller.get();
        // a.dat is current when DOWNLOAD arrives, and b.dat is current by the time the download
        // runs. The result must still go to a.dat.
        service.switchTo("a.dat", false);
        controller.withIntent(intent("DOWNLOAD", "FROM_URI", url)).startCommand(0, 2);
        service.switchTo("b.dat", false);
        startNext(FileDownloader.class);
        support.waitForBroadcast("FileDownloader.broadcast.DOWNLOADED");
        // After FileDownloader reports, AudioCacheUpdater records the result in the file the
        // download belongs to.
        startNext(AudioCacheUpdater.class);
        Intent downloaded = support.waitForBroadcast("AudioCache.broadcast.DOWNLOADED");
        // readFile reads a.dat straight from disk, so this checks what was written and not a map
        // held in memory.
        CacheItem item = AudioCacheLoader.readFile(support.app, "a.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(downloaded.getStringExtra(X + "TO_PATH"), item.path);
        assertTrue(new File(item.path).exists());
        // b.dat, now current, never learned of the URL.
        assertFalse(service.hasEntry(url));
    }

    @Test
    public void mergeKeepsPinnedDownloadsAndDeletesReplacedFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap.setDirectory(support.app);
        // Each deletion the map reports is recorded as "uri success", so the test can see which
        // file went and whether removing it worked.
        AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        String a = "http://h/a/song.mp3";
        // b has the same file name as a but a different directory and a query. generatePath must
        // still give it its own path.
        String b = "http://h/b/song.mp3?v=2";
        String pathB = theirs.generatePath(b);
        assertNotEquals(mine.generatePath(a), pathB);
        assertTrue(pathB.startsWith(mine.getDirectory()) && pathB.endsWith("song.mp3"));
        // a is pinned in mine with a kept path, while theirs only has it queued.
        mine.setPath(a, "/kept.mp3");
        mine.setFlag(a, true);
        theirs.setItemStatus(a, CacheItem.CacheState.QUEUED);
        File old = new File(support.app.getFilesDir(), "old.mp3");
        assertTrue(old.createNewFile());
        // For b, mine points at a real old file and theirs at the newly generated path. The merge
        // takes theirs and must remove the old file.
        mine.setPath(b, old.getPath());
        theirs.setPath(b, pathB);
        mine.mergeFrom(theirs);
        assertEquals("/kept.mp3", mine.getItemPath(a));
        // The pinned download keeps its path, but the QUEUED state from theirs is not taken over,
        // so the state stays NONE.
        assertEquals(CacheItem.CacheState.NONE, mine.getState(a));
        assertEquals(pathB, mine.getItemPath(b));
        // The deletion report may arrive after mergeFrom returns, so the test polls for it.
        waitFor(() -> !deleted.isEmpty());
        assertEquals(b + " true", deleted.get(0));
        assertFalse(old.exists());
    }
}
