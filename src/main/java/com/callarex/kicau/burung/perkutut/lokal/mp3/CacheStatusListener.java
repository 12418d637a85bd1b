package com.callarex.kicau.burung.perkutut.lokal.mp3;

/**
 * Told whenever the status of a cache entry is set.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fileUri, CacheItem.CacheState status);
}
