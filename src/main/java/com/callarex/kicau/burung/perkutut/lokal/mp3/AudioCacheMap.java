package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries keyed by URL. Receivers on the main thread and the saver, loader and
 * updater threads use it at the same time, so each entry is changed atomically.
 */
public class AudioCacheMap {

    /** Told about file deletions the map does by itself. */
    public interface CacheMapListener {
        void onFileDeleted(String fileUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    private static String directory = "";

    public CacheStatusListener statusListener;
    public CacheMapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Keeps the downloads in the app's music folder, or in its private files without one. */
    public static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public boolean hasEntry(String fileUri) {
        return fileUri != null && items.containsKey(fileUri);
    }

    /** An entry is ready for events and checks once the map knows its URL. */
    public boolean isReady(String fileUri) {
        return hasEntry(fileUri);
    }

    /** A copy of the entry, or an empty item for an unknown URL. */
    public CacheItem getItem(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fileUri) {
        return getItem(fileUri).state;
    }

    /** The file path recorded for a key, or "" when there is none. */
    public String getItemPath(String fileUri) {
        return getItem(fileUri).path;
    }

    public void setItemStatus(String fileUri, CacheItem.CacheState status) {
        if (fileUri == null) {
            return;
        }
        update(fileUri, item -> item.state = status);
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fileUri, status);
        }
    }

    public void setFlag(String fileUri, boolean pinned) {
        update(fileUri, item -> item.pinned = pinned);
    }

    public void setProgress(String fileUri, int progress) {
        update(fileUri, item -> item.progress = progress);
    }

    public void setPosition(String fileUri, int position) {
        update(fileUri, item -> item.position = position);
    }

    public void setPath(String fileUri, String path) {
        update(fileUri, item -> item.path = path != null ? path : "");
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /** Applies a change to the entry, making the entry first if the URL has none. */
    private void update(String fileUri, Change change) {
        if (fileUri == null) {
            return;
        }
        items.compute(fileUri, (key, item) -> {
            if (item == null) {
                item = new CacheItem();
                item.filename = key;
            }
            change.apply(item);
            return item;
        });
    }

    /**
     * A path in the cache directory for a URL: a digest of the whole URL keeps it unique, and the
     * URL's own file name (with its extension) follows it.
     */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                prefix.append(String.format("%02x", digest[i]));
            }
            return new File(getDirectory(), prefix + "_" + name).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes in the other map's entries, which are the newer ones, except where only this map's
     * entry holds a pinned download. A file left behind by a replaced entry is deleted and the
     * deletion reported to mapListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue().copy();
            CacheItem mine = items.get(key);
            if (mine != null && mine.pinned && !theirs.pinned) {
                continue;
            }
            items.put(key, theirs);
            if (mine != null && mine.path.length() > 0 && !mine.path.equals(theirs.path)
                    && new File(mine.path).exists()) {
                String path = mine.path;
                new AsyncFileDeleter(success -> {
                    CacheMapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count written matches the entries that follow it.
        List<CacheItem> snapshot = new ArrayList<>();
        for (CacheItem item : items.values()) {
            snapshot.add(item.copy());
        }
        out.writeInt(FORMAT_VERSION);
        out.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            out.writeUTF(item.filename);
            out.writeUTF(item.path);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
        out.flush();
    }

    /** Reads a map written by write; it has no listeners yet. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format " + version);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(item.filename, item);
        }
        return map;
    }
}
