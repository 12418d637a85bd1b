package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.PendingIntent;

/**
 * What the screen asks of the audio cache: downloads, deletions and the entries' state.
 */
public interface AudioCacheApi {
    boolean download(String url);

    boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUrl);

    CacheItem getItem(String fileUri);

    boolean isReady(String fileUri);

    boolean hasEntry(String fileUri);

    String getItemPath(String fileUri);

    void setFlag(String fileUri, boolean checked);

    void setItemStatus(String fileUri, CacheItem.CacheState status);

    void setPlaybackPosition(String fileUri, int position);
}
