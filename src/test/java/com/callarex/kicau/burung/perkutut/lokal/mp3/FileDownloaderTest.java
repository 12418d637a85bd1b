/*
 * Tests the download service under Robolectric against files served by CacheTestSupport. Each test
 * builds a start intent with a source URL, an optional target path and one refused MIME type,
 * starts the service, then waits for its broadcasts and checks their order, their extras and the
 * file left on disk. setUp makes a fresh support object that records the five broadcast actions,
 * and tearDown stops its server. The support collects broadcasts in support.received in the order
 * they arrive, and action() reads that list by index.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.P;
import static com.callarex.kicau.burung.perkutut.lokal.mp3.CacheTestSupport.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private CacheTestSupport support;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // These are the broadcast actions without their P prefix; the received intents carry the
        // full name, and action() strips the prefix again.
        support = new CacheTestSupport("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        support.server.stop(0);
    }

    /**
     * Every start refuses text/html, so an HTML response ends in ERROR. A null target leaves out
     * TO_PATH, which the service reports as invalid parameters. The command is sent with start id
     * 1.
     */
    private ServiceController<FileDownloader> start(String url, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(X + "FROM_URI", url);
        if (to != null) {
            intent.putExtra(X + "TO_PATH", to.getPath());
        }
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /**
     * Cuts the P prefix off the index-th recorded broadcast; an index past the list throws.
     */
    private String action(int index) {
        return support.received.get(index).getAction().substring(P.length());
    }

    @Test
    public void downloadsServedFileAndReportsEachStep() throws Exception {
        // A 40000-byte body filled with one value, so the file written to disk can be compared
        // byte for byte.
        byte[] body = new byte[40000];
        Arrays.fill(body, (byte) 7);
        String url = support.serve("/a/song.mp3", "audio/mpeg", body, null);
        File to = new File(dir, "song.mp3");
        start(url, to);
        Intent done = support.waitForBroadcast("FileDownloader.broadcast.DOWNLOADED");
        // Exactly three broadcasts: for this size the service sends a single PROGRESS between
        // DOWNLOADING and DOWNLOADED.
        assertEquals(3, support.received.size());
        assertEquals("FileDownloader.broadcast.DOWNLOADING", action(0));
        assertEquals("FileDownloader.broadcast.PROGRESS", action(1));
        // TOTAL_BYTES must equal the body length; the default of 0 would fail the check.
        assertEquals(40000L, support.received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        // The reported path is absolute even when the request gave another form of the path.
        assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void cancelEndsTheRunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // 3 << 20 is a 3 MiB body. The hook passed to serve waits on the latch for up to 10
        // seconds, so the transfer stays open while the cancel is sent.
        String url = support.serve("/big.mp3", "audio/mpeg", new byte[3 << 20], () -> {
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        });
        File to = new File(dir, "big.mp3");
        ServiceController<FileDownloader> controller = start(url, to);
        // Waiting for PROGRESS makes sure the first download is running before anything is queued
        // behind it.
        support.waitForBroadcast("FileDownloader.broadcast.PROGRESS");
        // Another download waits behind the running one.
        String next = support.serve("/next.mp3", "audio/mpeg", new byte[100], null);
        File nextTo = new File(dir, "next.mp3");
        controller.withIntent(new Intent(support.app, FileDownloader.class).putExtra(X + "FROM_URI", next)
                .putExtra(X + "TO_PATH", nextTo.getPath())).startCommand(0, 2);
        // The cancel names the download by its FROM_URI and goes in with start id 3, after the
        // queued download's id 2.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(X + "FROM_URI", url);
        controller.withIntent(cancel).startCommand(0, 3);
        // The system ends a service that stops itself, and with it the downloads still queued.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
        }
        // Releases the held transfer so the worker can notice the cancel and go on to the queued
        // download.
        cancelled.countDown();
        // The queued download still runs to completion after the cancelled one.
        Intent done = support.waitForBroadcast("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(nextTo.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        // The worker has handled the queued cancel too.
        CacheTestSupport.waitFor(() -> shadowOf(controller.get()).getStopSelfId() == 3);
        // The cancel is reported once.
        assertEquals(1, support.received.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count());
        // The partly written target of the cancelled download is deleted.
        assertFalse(to.exists());
        assertEquals(url, support.find("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        // The queued cancel is no download request, so it reports no error.
        assertNull(support.find("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void refusedTypeOrMissingTargetEndsInError() throws Exception {
        // The content type carries a charset parameter, and it is still refused as text/html.
        String url = support.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(), null);
        File to = new File(dir, "page.mp3");
        start(url, to);
        Intent error = support.waitForBroadcast("FileDownloader.broadcast.ERROR");
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());

        // Clearing the list ensures that find and waitForBroadcast see only the second run.
        support.received.clear();
        start(url, null);
        error = support.waitForBroadcast("FileDownloader.broadcast.ERROR");
        assertEquals("Invalid parameters", error.getStringExtra(X + "ERROR_MESSAGE"));
        // The missing target is rejected before any DOWNLOADING broadcast is sent.
        assertNull(support.find("FileDownloader.broadcast.DOWNLOADING"));
    }
}
