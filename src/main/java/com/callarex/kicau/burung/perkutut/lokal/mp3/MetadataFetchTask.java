package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status from the SHOUTcast-style page "7.html" on the stream's host
 * and port. The page's body is "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title", where the song title may itself hold commas.
 */
public class MetadataFetchTask extends TrackInfoTask<String, PlaylistResult> {

    public interface ResultCallback {
        /** Called on the UI thread; PlaylistResult.empty() after a failure. */
        void onLoaded(PlaylistResult result);

        /** Called on the UI thread before onLoaded, with NO_ANSWER or NOT_A_STATUS_PAGE. */
        void onFailure(String streamUrl, int loadState);
    }

    /** The server could not be reached. */
    public static final int NO_ANSWER = -1;
    /** The server answered with something that is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -3;

    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** A status page is a few hundred bytes; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 8192;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STATUS = Pattern.compile(
            "(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)", Pattern.DOTALL);

    private final ResultCallback callback;
    private String streamUrl;
    private int loadState;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            loadState = NO_ANSWER;
            return null;
        }
        PlaylistResult result = page != null ? parse(page) : null;
        if (result == null) {
            loadState = NOT_A_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onFailure(streamUrl, loadState);
            result = PlaylistResult.empty();
        }
        callback.onLoaded(result);
    }

    /** The page's text, or null when the server answers with an error or too much. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            // These servers send the audio itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                    if (page.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the page holds none. */
    @SuppressWarnings("deprecation")
    static PlaylistResult parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page;
        // The body may hold tags and entities such as &amp; in the song title.
        Matcher status = STATUS.matcher(Html.fromHtml(text).toString().trim());
        if (!status.matches()) {
            return null;
        }
        return new PlaylistResult(
                Integer.parseInt(status.group(2)),
                Integer.parseInt(status.group(1)),
                Integer.parseInt(status.group(5)),
                Integer.parseInt(status.group(3)),
                Integer.parseInt(status.group(4)),
                Integer.parseInt(status.group(6)),
                status.group(7).trim());
    }
}
