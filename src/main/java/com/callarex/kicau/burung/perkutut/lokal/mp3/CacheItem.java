package com.callarex.kicau.burung.perkutut.lokal.mp3;

/**
 * One entry of the audio cache: where a URL's file is kept and what is happening to it.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The entry's key in its map (the URL), which getItemPath resolves. */
    public String filename = "";
    /** The downloaded file's path, empty until one is chosen. */
    public String path = "";
    /** Set while the entry holds a downloaded file that is to be kept. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int progress;
    /** The playback position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.path = path;
        item.pinned = pinned;
        item.state = state;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
