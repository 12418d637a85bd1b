/*
 * Loads a saved audio cache map on the IntentService worker thread and publishes it. The file is
 * read under the lock shared with the saver and updater, and the map is registered in
 * AudioCacheService's registry unless the service is being destroyed. The outcome goes back as a
 * local broadcast whose action ends in the result word, so receivers match on that suffix and read
 * the echoed extras.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME, registers its map with AudioCacheService under that name and
 * replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after the whole file has been read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running is not registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME");
        String result = "LOADED";
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readFile(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
        // The caller's MERGE_AND_DELETE flag is passed back unchanged, false when it was absent,
        // for the receiver to act on.
        broadcast.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(broadcast);
    }

    /** Reads the map kept in the app's private file of the given name. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        synchronized (AudioCacheSaver.FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                return AudioCacheMap.read(in);
            }
        }
    }
}
