/*
 * Downloads one URI to a file per request on the IntentService worker thread, announcing each
 * stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the request intent's extras, with FROM_URI and related values set on top.
 * Cancel intents are handled first in onStartCommand on the main thread. They either flag the
 * running download, through the volatile fields and the ProgressCallback's flag, or record the URI
 * in queuedCancels so onHandleIntent skips it later. While bytes arrive, ProgressCallback reports
 * progress and hands the cancel flag back to HttpDownloader. After the download returns,
 * onHandleIntent rechecks the flag to decide between CANCELLED and DOWNLOADED.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Replaced for every download that starts. onStartCommand and onDestroy set its flag from the
     * main thread so that the running transfer sees a cancel.
     */
    ProgressCallback progressCallback;
    LocalBroadcastManager broadcaster;

    /**
     * Set by the worker for the request now running. It is read by onStartCommand to decide
     * whether a cancel targets it.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Set once the running download's cancel has been broadcast, so the worker does not repeat it. */
    private volatile boolean cancelReported;
    /** Cancel requests, by URI, for downloads still waiting in the queue, with their timestamps. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Flags both the service and the live callback, so a transfer still running when the
        // service is destroyed stops at its next progress report.
        this.cancelled = true;
        if (this.progressCallback != null) {
            this.progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download does not apply to it
                boolean notStale = !(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp);
                // A null FROM_URI cancels whatever is running. A non-empty URI cancels only if it
                // matches and is not stale. For example, a cancel stamped 100 against a download
                // stamped 200 is ignored, but if either stamp is 0 the age check is skipped.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && notStale)) {
                    this.cancelled = true;
                    if (this.progressCallback != null) {
                        this.progressCallback.cancelled = true;
                    }
                    // The CANCELLED broadcast copies the cancel intent's extras, not the download
                    // request's, but carries the running URI.
                    sendCancelled(this.currentUri, intent);
                    // Without this, onHandleIntent would broadcast CANCELLED a second time when
                    // the download returns.
                    this.cancelReported = true;
                } else if (fromUri.length() > 0) {
                    // Not the running download: a queued one is skipped when its turn comes.
                    this.queuedCancels.put(fromUri, cancelTimestamp);
                }
            }
            // The cancel intent is still passed on, so it is also queued for onHandleIntent, and
            // the service stops once the downloads queued before it are done.
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(null, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // A queued cancel was dealt with in onStartCommand; it is no download request.
        if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel is for the download it names; the one that starts now begins uncancelled.
        this.cancelled = false;
        this.cancelReported = false;
        this.currentUri = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the request does not say otherwise.
        boolean overwrite = intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.OVERWRITE", true);
        if (this.currentUri == null || toPath == null) {
            // currentUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
            sendError(this.currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A download cancelled while it waited in the queue is not started.
        Long cancelledAt = this.queuedCancels.remove(this.currentUri);
        // The cancel applies only if it is not older than this request. For example, a cancel
        // stamped 50 against a request stamped 80 is dropped and the download runs, while equal
        // stamps, including both 0, cancel it.
        if (cancelledAt != null && cancelledAt >= this.timestamp) {
            sendCancelled(this.currentUri, intent);
            return;
        }
        File downloaded = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked after the download returns, so a stopped download reports
        // CANCELLED, unless a cancel request already did, instead of DOWNLOADED.
        if (this.cancelled) {
            if (!this.cancelReported) {
                sendCancelled(this.currentUri, intent);
            }
            return;
        }
        // A null result means an error was already broadcast. A file that existed and was kept
        // because overwrite was false still counts as downloaded.
        if (downloaded != null) {
            String fromUri = this.currentUri;
            String absolutePath = downloaded.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request's extras go in first so that the FROM_URI and TO_PATH put next
                // override them. TO_PATH then becomes the resolved file, which differs from the
                // request when a directory was given.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", absolutePath);
            this.broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Resolves the target file, then downloads unless an existing file must be kept. It returns
     * the target on success or when skipping, and null when url or toPath is null or an
     * IOException occurs, in which case ERROR has been broadcast.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (url != null && toPath != null) {
            File target = new File(toPath);
            // For a directory target, the file name is guessed from the URL and the file is placed
            // inside that directory.
            if (target.isDirectory()) {
                String guessFileName = URLUtil.guessFileName(url, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, guessFileName);
            }
            // With overwrite off, an existing file is returned untouched and no DOWNLOADING or
            // PROGRESS broadcast is sent.
            if (overwrite || !target.exists()) {
                // A full-mode Wi-Fi lock is held for the length of the transfer so the radio stays
                // up while the device would otherwise idle.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // A non-counted lock is freed by a single release, matching the single
                        // acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            e.printStackTrace();
                        }
                    }
                    String absolutePath = target.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", url);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", absolutePath);
                    this.broadcaster.sendBroadcast(broadcast);
                    // The callback gets its own copy of the request intent and is stored in the
                    // field so that cancels can reach it while the download runs.
                    this.progressCallback = new ProgressCallback(url, new Intent(intent));
                    HttpDownloader.download(url, target, acceptHeader, unacceptableMimeTypes, this.progressCallback);
                    // If the download call returns normally after a cancel, this still returns the
                    // target, and onHandleIntent's flag check reports CANCELLED instead.
                    return target;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(url, e.getMessage(), intent);
                    return null;
                } finally {
                    // Released only if held, since acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            return target;
        }
        return null;
    }

    /**
     * Extras from the given intent are copied first, and FROM_URI then replaces any value they
     * held.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUri);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * ERROR_MESSAGE may be null, for example when an IOException has no message.
     */
    private void sendError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ERROR_MESSAGE", message);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Listener handed to HttpDownloader for one download. It stores the total size it is given,
     * sizes the progress step from it, and answers each progress report with whether the download
     * was cancelled.
     */
    private final class ProgressCallback implements HttpDownloader.Listener {
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressStepBytes() {
            // For example, a 100 MiB total gives 5 MiB steps, while a 10 MiB total gives 0.5 MiB,
            // raised to 2 MiB. A total of 0 also yields 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.sourceIntent != null) {
                    broadcast.putExtras(this.sourceIntent.getExtras());
                }
                broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", this.fromUri);
                broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcaster.sendBroadcast(broadcast);
            }
            // The returned flag is how HttpDownloader learns that the download should stop.
            return this.cancelled;
        }
    }
}
