/*
 * Runs the two track-info tasks as the screen does: each task runs in the background and is
 * awaited, then the main looper is idled so its result callback fires. Callback arguments are
 * collected into `got` in arrival order. Status lookups go to a local HTTP server, covering one
 * good page, one page with no data and one port with nothing listening. Asset tags are supplied
 * through the metadata retriever shadow, keyed by the asset's descriptor, offset and length.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks as the screen runs them: executed, their results delivered on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<Object> got = new ArrayList<>();

    /** Serves body as type at path on 127.0.0.1, on a free port. */
    static HttpServer serve(String path, byte[] body, String type) throws Exception {
        // Port 0 makes the system pick a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length header is set to the exact body size before the body is written, and
            // closing the exchange ends the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Waiting on `get` (up to 10 seconds) covers only the background part. The following idle
        // runs the results posted to the UI thread.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void fetchStatus(String streamUrl) throws Exception {
        // A success records the result. A failure records the url and the load state separated by
        // a space.
        run(new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onLoaded(PlaylistResult result) {
                got.add(result);
            }

            @Override
            public void onFailure(String url, int loadState) {
                got.add(url + " " + loadState);
            }
        }), streamUrl);
    }

    @Test
    public void readsStatusPageAndReportsFailures() throws Exception {
        // The page is served at /7.html while the stream url points elsewhere on the same host, so
        // the task must derive the status page path itself. The body's first six comma-separated
        // numbers feed the counts. Everything after them, commas included, becomes the subtitle
        // with `&amp;` decoded.
        HttpServer server = serve("/7.html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,25,128,Dove, Dawn &amp; Dusk</body></html>").getBytes("UTF-8"), "text/html");
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
        fetchStatus(stream);
        PlaylistResult result = (PlaylistResult) got.get(0);
        assertEquals(1, got.size());
        assertEquals("Dove, Dawn & Dusk", result.getSubtitle());
        // Read from 12,1,30,100,25,128: the current listeners are 12, the online status 1, peak
        // 30, max 100, total 25 and the bitrate 128.
        assertArrayEquals(new int[] {1, 12, 25, 30, 100, 128}, new int[] {result.onlineStatus, result.currentListeners,
                result.totalListeners, result.peakListeners, result.maxListeners, result.bitrate});
        server.stop(0);

        server = serve("/7.html", "<html><body>Not here</body></html>".getBytes("UTF-8"), "text/html");
        got.clear();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        fetchStatus(stream);
        server.stop(0);
        // A page without the numbers is reported as load state -3 for that url, followed by the
        // shared empty result.
        assertEquals(stream + " -3", got.get(0));
        assertSame(PlaylistResult.empty(), got.get(1));

        // A port is bound and then closed at once, leaving a local port with nothing listening.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        got.clear();
        stream = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        fetchStatus(stream);
        // A failed connection is reported as load state -1, again followed by the empty result.
        assertEquals(stream + " -1", got.get(0));
        assertSame(PlaylistResult.empty(), got.get(1));
    }

    @Test
    public void readsAssetTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("perkutut_gacor.wav");
        // The data source is built from the same descriptor, offset and length the task receives,
        // so the shadow hands back these tags for it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Perkutut");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Lokal");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Birdsong");
        // `got::add` serves as the callback, so the task's single result is appended.
        run(new AssetMetadataTask(got::add), asset);
        TrackInfo info = (TrackInfo) got.get(0);
        assertEquals("Perkutut Lokal Birdsong", info.artist + " " + info.album + " " + info.genre);

        // An untagged asset gives null.
        run(new AssetMetadataTask(got::add), RuntimeEnvironment.getApplication().getAssets().openFd("perkutut_lokal_1.wav"));
        // The untagged asset still triggers one callback, whose value is null.
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }
}
