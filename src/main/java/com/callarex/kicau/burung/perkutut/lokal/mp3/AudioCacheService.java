/*
 * Keeps a cache of downloaded audio files as a map from each source URI to a cached item, stored
 * under a cache filename, and hands the slow work to four worker services: a saver, a loader, a
 * file downloader and an updater. Requests arrive as onStartCommand actions or as calls from a
 * bound client. Results come back as local broadcasts to four inner receivers, which update the
 * map in use and send them on under AudioCache.broadcast actions. currentFilename names the map in
 * use, savingFilename and loadingFilename each guard one save or load in flight, and
 * downloadingNames with activeDownloads track downloads and decide when the service leaves the
 * foreground. A change is unsaved while lastChangeTime is newer than lastSaveTime; pending changes
 * are saved when the last download concludes and in onDestroy, and maps reach other components
 * through a static registry keyed by cache filename.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through onStartCommand, and as a bound one, where onBind hands
 * out a ServiceBinder over this instance; all state lives on the instance except the static map
 * registry and the not-found flags in SharedPreferences.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Start time of the last save the saver confirmed as SAVED, 0 until then; with both timestamps
     * at 0 a fresh service counts as saved.
     */
    private long lastSaveTime = 0;
    /**
     * Wall-clock millis of the latest change to the map in use, stamped by statusListener,
     * setPlaybackPosition and each applied or merged load.
     */
    private long lastChangeTime = 0;
    /** When the running save started; a change after it is not in the saved file. */
    private long saveStartTime = 0;
    /**
     * Example: two downloads started give 2; the first conclusion brings it to 1 and the service
     * stays in the foreground, the second brings it to 0 and leaves it.
     */
    private int activeDownloads = 0;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so the foreground notification and
     * every progress update share one builder and whatever was last set on it.
     */
    private NotificationCompat.Builder  notificationBuilder = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Cache filename of the save in flight, or empty; only saver broadcasts for this name are
     * acted on, and startSaving drops a second request for it.
     */
    private String savingFilename;
    /**
     * Cache filename of the load in flight, or empty; plays the same role for loader broadcasts
     * and for startLoading.
     */
    private String loadingFilename;
    /**
     * Cache filename whose map is cacheMap. It stays empty until switchTo sets it, and while it is
     * empty, SAVE_CACHE and LOAD_CACHE without a FILENAME extra and saveIfChanged all do nothing.
     */
    String currentFilename = "";
    /**
     * Name of a load to start once the running save concludes; each saver outcome starts and
     * clears it, and startLoading clears it when it starts that name directly.
     */
    private String pendingFilename = "";
    /**
     * URIs with a download in flight; null rather than empty when there are none, because each
     * release step drops the set once it empties and markDownloading creates it again.
     */
    private Set<String> downloadingNames;

    /**
     * Turns the map's per-item callback of URI, path and success into local broadcasts: success
     * sends DELETED with the URI and path, failure sends ERROR with the unable_to_delete_file text
     * formatted with the path. It is attached again to every map adopted by switchTo and by the
     * merge branch of the loader receiver.
     */
    private AudioCacheMap.CacheMapListener mapListener = (fileUri, path, success) -> {
        if (success) {
            broadcastDeleted(fileUri, path);
        } else {
            broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction with mapListener; onCreate still replaces it when it is null or is
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both static helpers get the service as context here, before startDownload can ask
        // ConnectivityChecker.isConnected or read the map's directory.
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one getNotificationBuilder gives its
        // builder; channels exist only from API 26, so older versions skip this. Low importance
        // with no lights, vibration or badge keeps progress updates quiet, and secret visibility
        // hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // With statusListener attached, every item status change this map reports stamps
        // lastChangeTime and goes out as a STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered with LocalBroadcastManager for the actions of one worker
        // service, with CATEGORY_DEFAULT added to its filter; onDestroy unregisters all four and
        // sets them back to null.
        if (downloaderReceiver == null) {
            // setup broadcast receiver
            IntentFilter filterDownloaded = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADED");
            filterDownloaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADING");
            filterDownloaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.PROGRESS");
            filterDownloaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.CANCELLED");
            filterDownloaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.ERROR");
            filterDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filterDownloaded);
            }
        }

        if (saverReceiver == null) {
            // setup broadcast receiver
            IntentFilter filterSaved = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.SAVED");
            filterSaved.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filterSaved.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.ERROR");
            filterSaved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filterSaved);
                // Starts with no save in flight, so the first startSaving for any non-empty name
                // goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // setup broadcast receiver
            IntentFilter filterLoaded = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.LOADED");
            filterLoaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filterLoaded.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.ERROR");
            filterLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filterLoaded);
                loadingFilename = "";
            }
        }

        // The updater reports back here after sendSetDownloaded has handed it a download that
        // belonged to another cache file; its SAVED, CANCELLED and ERROR conclude that download.
        if (updaterReceiver == null) {
            // setup broadcast receiver
            IntentFilter filterSaved = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.SAVED");
            filterSaved.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filterSaved.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.ERROR");
            filterSaved.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filterSaved);
            }
        }
    }

    /**
     * Handles one request per start intent, chosen by its action; an unknown action falls through
     * with no effect. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless start intents are pending, so requests lost that way are not replayed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        String filename;

        // determine what needs to be done based on given action and arguments
        action = intent.getAction();

        // START and SET_ITEM only get the service created and started; neither touches any state.
        if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.START")) {
        } else if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFilename; if that is empty as
            // well, save gets a null or empty name and startSaving returns without doing anything.
            filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only while isUnsaved; without it every
            // request saves. Example: lastChangeTime 5000 and lastSaveTime 4000 save, while 4000
            // and 5000 do not.
            if (!intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ONLY_IF_CHANGED", false) || isUnsaved()) {
                save(filename);
            }
        } else if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // nema forced filename, jadi pake filename saat ini kalo ada
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Same fallback as for saving; startLoading then ignores an empty name and a name that
            // is already loading.
            startLoading(filename);
        } else if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras read as false and a missing AUTOPLAY_INTENT as
            // null. The result of startDownload is dropped, so a refused download shows only as
            // the absence of any broadcast.
            startDownload(intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.DELETE")) {
            // The result is dropped here too; see delete for when it acts.
            delete(intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the map in use under currentFilename only while isUnsaved; it is called when the last
     * active download concludes and from onDestroy.
     */
    private void saveIfChanged() {
        if (!isUnsaved()) {
            return;
        }
        startSaving(currentFilename, cacheMap);
    }

    /**
     * Package-visible save under any name, regardless of isUnsaved.
     */
    final void save(String filename) {
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap saveItems) {
        // Needs a non-empty filename and a non-null map, otherwise nothing happens.
        if (filename == null || filename.length() == 0 || saveItems == null) {
            return;
        }
        // A second request for the name already being saved is dropped until the saver receiver
        // clears savingFilename. A request for another name replaces savingFilename, so only that
        // name's result is then accepted. Example: saving "a" and then "b" before "a" finishes
        // means the SAVED for "a" is ignored and lastSaveTime comes from the start of the "b"
        // save.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is first published in the static
        // registry under that name, where getCacheMap can reach it.
        AudioCacheService.putCacheMap(filename, saveItems);
        saverIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
        savingFilename = filename;
        // Example: a save starts at 1000, a status change lands at 1200 and SAVED arrives at 1500;
        // lastSaveTime becomes 1000, 1200 is greater than 1000, and isUnsaved stays true.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService from API 26 and plain startService before
        // that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader with plain startService for a non-empty name unless that name is
     * already loading. The loader receiver clears loadingFilename on CANCELLED, on FILE_NOT_FOUND
     * and ERROR that are not merges, and on a LOADED for currentFilename.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // Starting the pending name directly makes the deferred start after a save redundant, so
        // the pending name is dropped.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Static, so registered maps outlive any one service instance; it stays null until the first
     * putCacheMap creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers or replaces the map for a filename; a null map removes the entry, and a null or
     * empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap newCache) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (newCache != null) {
                cacheMaps.put(filename, newCache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Package-visible; makes the map for filename the one in use and sets currentFilename only at
     * the end.
     */
    final void switchTo(String filename, boolean merge) {
        // save current cacheMap and load new cacheMap for new filename
        AudioCacheMap newCache = getCacheMap(filename);
        // No map is registered, so this starts from an empty map, registers it under the name and
        // asks the loader to fill it. When called from the loader receiver, loadingFilename still
        // equals this name, so this startLoading is dropped by its duplicate check.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // A registered map may have had its listeners cleared by onDestroy of an earlier
            // instance, so both are attached again before it becomes the map in use.
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            // With merge set, the map that was in use is folded in through mergeFrom, unless there
            // is none or it is the same object.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * lastChangeTime is stamped by every item status change and by each applied load. lastSaveTime
     * takes the save's start time only when the saver confirms SAVED for the name being saved. If
     * both fall in the same millisecond, the state counts as saved.
     */
    private boolean isUnsaved() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Optional second recipient of status changes, called after the broadcast; it is skipped while
     * null.
     */
    private CacheStatusListener listener;
    /**
     * Attached as each adopted map's statusListener; every call marks the map unsaved before the
     * change is broadcast.
     */
    private CacheStatusListener statusListener = (fileUri, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.STATUS", status.name());
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(broadcast);

        if (listener != null) {
            listener.onStatusChanged(fileUri, status);
        }
    };

    /**
     * Creates the set on first use; a URI already present is kept once, so repeated DOWNLOADING
     * broadcasts for it change nothing.
     */
    private void markDownloading(String fileUri) {
        if (downloadingNames == null) {
            downloadingNames = new ArraySet<>();
        }
        downloadingNames.add(fileUri);
    }

    /**
     * False for a null URI or while no download is tracked.
     */
    final boolean isDownloading(String fileUri) {
        return downloadingNames != null
                && fileUri != null && downloadingNames.contains(fileUri);
    }

    // convenience method
    public final boolean download(String url) {
        // No overwrite, no autoplay and no autoplay intent; returns whatever startDownload
        // returns.
        return startDownload(url, false, false, null);
    }

    /**
     * Builds the notification once, on first use, with the channel id from onCreate; it is ongoing
     * and alerts once, so each PROGRESS update replaces it silently. Callers set text and progress
     * on this shared builder before build, so values from one call carry into the next unless they
     * are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, when a cached copy exists and overwrite is
     * false, or when the download was handed to FileDownloader. Returns false for a null or empty
     * URI, with no map, or with no connectivity; in those cases nothing is broadcast and the item
     * is untouched.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI already in flight is not started twice, yet the caller still gets true.
        if (isDownloading(fromUrl)) {
            return true;
        }

        // jika url kosong, abaikan
        if (cacheMap != null
                && fromUrl != null && fromUrl.length() > 0) {

            // jika url sudah ada dan file di SDCARD masih ada, lewati
            // kecuali jika overwrite diset true, paksa download ulang

            if (!overwrite
                    && cacheMap.hasEntry(fromUrl)) {
                // The shortcut needs both a map entry and its file on disk; the caller's overwrite
                // flag only decides whether it is tried. Example: an entry whose file exists is
                // marked READY and announced as ALREADY_IN_CACHE, while an entry whose file is
                // gone falls through to a fresh download.
                String path = cacheMap.getItemPath(fromUrl);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);

                    // sudah di cache, gak perlu download lagi
                    return true;
                }
            }

            // An offline request returns false with no status change and no broadcast.
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the path exists, so the item shows as queued as soon as the
                // request is accepted.
                cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);

                File dirs = new File(cacheMap.getDirectory());
                dirs.mkdirs();

                // A new path is generated and stored for every accepted download, then read back
                // through getItemPath for TO_PATH.
                String path = cacheMap.generatePath(fromUrl);
                cacheMap.setPath(fromUrl, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", cacheMap.getItemPath(fromUrl));
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", autoplay);
                // The cache filename in use at this moment goes with the download;
                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from each result broadcast and
                // compares it with currentFilename.
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Jangan simpan file dengan content type text/html
                downloadIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.OVERWRITE", false);
                ArrayList<String> bannedContentTypes = new ArrayList<String>();
                bannedContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.UNACCEPTABLE_MIME_TYPES",
                        bannedContentTypes);

                // The content text is reset to empty for each new download; the shared builder
                // keeps any progress set by earlier PROGRESS updates.
                Notification downloadingNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every download handed to the downloader counts one active download and goes
                // foreground. The receivers count activeDownloads back down, clamp it at zero, and
                // at zero save pending changes and leave the foreground.
                activeDownloads++;
                // Uses the same id that PROGRESS updates notify on, so those updates replace this
                // notification rather than adding a second one.
                startForeground(R.id.audio_download_notification, downloadingNotification);

                startService(downloadIntent);

                // Tracked from here until a receiver concludes it; until then, repeat requests for
                // the URI return true early.
                markDownloading(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a downloaded file and resets its item to READY with the flag cleared. Returns true
     * once the device is connected and the URI has an entry, even when the stored path is empty
     * and nothing is done; returns false otherwise.
     */
    public final boolean delete(String fromUrl) {
        if (cacheMap != null
                && fromUrl != null && fromUrl.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.hasEntry(fromUrl)) {
                final String path = cacheMap.getItemPath(fromUrl);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // AsyncFileDeleter removes the file off the calling thread; the item is
                        // updated and DELETED is broadcast only in its callback, and a failed
                        // delete leaves the item as it was and sends ERROR.
                        new AsyncFileDeleter(success -> {
                            if (success) {
                                cacheMap.setFlag(fromUrl, false);
                                cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUrl, path);
                            } else {
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // A file that is already gone needs no deletion: the item is reset at
                        // once, and no DELETED is broadcast.
                        cacheMap.setFlag(fromUrl, false);
                        cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors read the map in use; once onDestroy has nulled it they return
     * CacheItem.empty(), false or "", and the setters do nothing.
     */
    public final CacheItem getItem(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUri);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.isReady(fileUri);
        }
        return false;
    }

    public final boolean hasEntry(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fileUri);
        }
        return false;
    }

    public final void setFlag(String fileUri, boolean checked) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileUri, checked);
        }
    }

    /**
     * Unlike setPlaybackPosition, this does not stamp lastChangeTime itself.
     */
    public final void setItemProgress(String fileUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileUri, progress);
        }
    }

    public final void setItemStatus(String fileUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fileUri, status);
        }
    }

    /**
     * Records where playback of a track stands; like a status change, it marks the cache unsaved.
     */
    public final void setPlaybackPosition(String fileUri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fileUri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final String getItemPath(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fileUri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results that arrive later are no longer
        // applied to a map that is about to be dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, since startSaving returns on a null map; the map
        // stays in the static registry for the saver after this instance is gone.
        saveIfChanged();
        // Listeners are detached so that a map kept in the registry no longer calls back into this
        // destroyed instance; switchTo and the merge branch of the loader receiver attach them
        // again.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's onRebind(Intent)
        // method later called when new clients bind to it.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this instance, through which the client reaches
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both save and load cancellation; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic ERROR with an empty FILE extra and no ERROR_MESSAGE, used where no URI or text is
     * at hand.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    // hands a download finished for another cache file over to the updater service
    private void sendSetDownloaded(String audioFilename, String key, String path, Intent original) {
        // Does nothing unless the cache filename, the key and the path are all non-empty.
        if (audioFilename != null && !audioFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updaterIntent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (original != null) {
                        // All extras of the downloader broadcast are copied first, so AUTOPLAY and
                        // AUTOPLAY_INTENT travel on to the updater, and AudioCacheUpdaterReceiver
                        // reads the same extras from its SAVED broadcast; the three puts after
                        // this override any extras with the same names.
                        updaterIntent.putExtras(original.getExtras());
                    }
                    updaterIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUDIO_CACHE_FILENAME", audioFilename);
                    updaterIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.KEY", key);
                    updaterIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    private static final String prefsName = "AudioCacheService";
    /**
     * Sets a lasting true flag in private SharedPreferences under "notfound_" plus the cache
     * filename; a null or empty name is ignored, and apply updates memory at once and writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Package-visible reader of that flag; it expects a non-null name and returns false for an
     * empty one or for a name never marked.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Acts only on broadcasts for savingFilename; results for any other name are ignored. Each of
     * the three outcomes releases savingFilename and starts a pending load, but only SAVED
     * advances lastSaveTime, so after CANCELLED or ERROR the changes stay unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load deferred behind this save starts now that the save is done.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded entries are folded into
     * the map under currentFilename and the source file is removed; LOADED, FILE_NOT_FOUND and
     * ERROR of such a merge never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");

                if (intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // merge from old filename to current filename
                    if (filename != null && filename.length() > 0) {
                        // Merging needs a loaded name other than currentFilename and a map
                        // registered for it; without them nothing changes and no LOADED is sent.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap oldCache = AudioCacheService.getCacheMap(filename);
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.mapListener = mapListener;
                                    oldCache.statusListener = statusListener;
                                    // Example: current "b", loaded "a": the map for "a" takes in
                                    // the entries of the map for "b", becomes cacheMap and is
                                    // stored under "b", and "a" is later removed from the
                                    // registry.
                                    if (oldCache != cacheMap && cacheMap != null) {
                                        oldCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = oldCache;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                                // The source file lives in app-private storage; it is deleted in
                                // the background with the result ignored, and its name is then
                                // flagged as not found in preferences.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new AsyncFileDeleter(success -> {
                                    }).execute(path);
                                }
                                // save notfound flag
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                    }
                    // Stamping lastChangeTime makes the merged map unsaved, so the next
                    // saveIfChanged writes it under currentFilename; the LOADED broadcast names
                    // the source file, not the current one.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A plain LOADED applies only to the cache file in use; a load for any other name
                // is dropped here.
                if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    switchTo(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Applying a load counts as a change, so it stays unsaved until the next
                    // confirmed save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after switchTo, which is why the startLoading inside it for
                    // this same name is dropped.
                    loadingFilename = "";
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");

                // For a merge, a missing file only sets the not-found flag; loadingFilename and
                // the map are left alone.
                if (intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");

                // Errors of a merge load are dropped without any broadcast.
                if (intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Receives the updater's results for downloads handed over by sendSetDownloaded. SAVED
     * broadcasts DOWNLOADED for any non-empty key, while CANCELLED and ERROR only release a
     * tracked key and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PATH");

                    // For these downloads, autoplay fires on the updater's SAVED; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // The key is still tracked only when FileDownloaderReceiver skipped its own
                    // release, so this is where such a download is counted off.
                    if (isDownloading(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Applies downloader results to the map in use. A result counts when it belongs to the cache
     * file in use or when the map in use already reports the URI ready; otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFilename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUDIO_CACHE_FILENAME");
            // False after a switchTo to another file and when the extra is missing.
            boolean forCurrentFile = (audioFilename != null && audioFilename.equals(currentFilename));

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!forCurrentFile && !cacheMap.isReady(fromUrl)) {
                        return;
                    }

                    String path = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                    markDownloading(fromUrl);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Example: a download started under "a" that finishes after a switch to "b" is
                    // applied here only if the map for "b" reports the URI ready; either way, the
                    // block below passes it to the updater for "a".
                    if (forCurrentFile || cacheMap.isReady(fromUrl)) {
                        String path = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH");
                        cacheMap.setFlag(fromUrl, true);
                        cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before removal: a result for the file in use counts against
                        // activeDownloads even when its URI was not tracked, while one for another
                        // file counts only if it is still tracked.
                        boolean wasDownloading = forCurrentFile || isDownloading(fromUrl);
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUrl);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, path);
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is also recorded in that file by the
                    // updater, whose SAVED releases the count only if this block's release was
                    // skipped.
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, record it there
                        String path = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH");
                        sendSetDownloaded(audioFilename, fromUrl, path, intent);
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!forCurrentFile && !cacheMap.isReady(fromUrl)) {
                        // Lewati progress bar kalo File Changed
                        return;
                    }
                    // The int cast wraps totals above 2,147,483,647 bytes.
                    long progressBytes = intent.getLongExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes =  intent.getLongExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TO_PATH");

                    // Shows the last path segment: "/x/y/song.mp3" gives "song.mp3",
                    // "x\y\song.mp3" falls back to the backslash and also gives "song.mp3", a name
                    // with neither separator is shown whole, and a null path shows nothing.
                    String filename = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = toPath.substring(pos + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    // Both byte counts go to setProgress as ints, with indeterminate off; example:
                    // 1,048,576 of 4,194,304 bytes shows a bar a quarter full.
                    Notification downloadingNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Notifying under the foreground notification's id updates that notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!forCurrentFile && !cacheMap.isReady(fromUrl)) {
                        return;
                    }
                    cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                    // Same release rule as for DOWNLOADED: it counts when the result is for the
                    // file in use or the URI is still tracked, and the status becomes CANCELLED
                    // either way.
                    if (forCurrentFile || isDownloading(fromUrl)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUrl);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!forCurrentFile && !cacheMap.isReady(fromUrl)) {
                        return;
                    }
                    cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ERROR_MESSAGE");
                    // The downloader's message goes out with the URI when there is one; otherwise
                    // the generic ERROR without a URI is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUrl, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Released under the same rule as for CANCELLED, after the error has been
                    // broadcast.
                    if (forCurrentFile || isDownloading(fromUrl)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUrl);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
