package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one (action
 * SET_DOWNLOADED): KEY becomes downloaded and pinned at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is saved. Replies SAVED, CANCELLED or ERROR with the caller's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An update that has not started yet is dropped.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.KEY");
        String path = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PATH");
        String result = "SAVED";
        if (!"com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                synchronized (AudioCacheSaver.FILE_LOCK) {
                    // The registered map is the newest; else the file; else the file is new.
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        try {
                            map = AudioCacheLoader.readFile(this, filename);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    map.setPath(key, path);
                    map.setFlag(key, true);
                    map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.writeFile(this, filename, map);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }
}
