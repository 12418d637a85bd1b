/*
 * download checks the response before any file is opened: a status outside the 2xx range or a
 * blocked media type throws. Then it streams the body in 16 KB reads, asks the listener after each
 * progress step and once at the end, and disconnects on every exit.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with a plain HTTP GET, reporting the total size and the progress to a
 * listener. A refused, failed or stopped download leaves no file behind.
 */
public final class HttpDownloader {

    public interface Listener {
        /** Bytes between two progress reports. */
        int getProgressStepBytes();

        /** The size the server announced, or 0 when it gave none. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private HttpDownloader() {
    }

    /**
     * This call blocks on the network and disk. A null or empty acceptHeader sends no Accept
     * header, and a null unacceptableMimeTypes or listener skips that check.
     */
    public static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // For example, a 304 or 404 throws here, so no target file is created.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            // Only the media type counts, not its parameters: "text/html; charset=utf-8" is text/html.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // getContentLengthLong gives -1 when no length is sent, and this clamps it to 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                long bytesSoFar = 0;
                // Without a listener, bytesSoFar never reaches this threshold, so no report is
                // made.
                long nextReport = listener != null ? listener.getProgressStepBytes() : Long.MAX_VALUE;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytesSoFar += read;
                    // A report fires once the count passes the threshold, not exactly on it. With
                    // a step of 50000 and full reads, 4 × 16384 = 65536 reports, and the next
                    // threshold is 115536.
                    if (listener != null && bytesSoFar >= nextReport) {
                        if (listener.onProgress(bytesSoFar)) {
                            return;
                        }
                        nextReport = bytesSoFar + listener.getProgressStepBytes();
                    }
                }
                // This final report carries the full count; returning true here still discards the
                // finished file.
                if (listener != null && listener.onProgress(bytesSoFar)) {
                    return;
                }
                complete = true;
            } finally {
                // This runs after the try-with-resources has closed both streams, on an early
                // return or an exception alike.
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
