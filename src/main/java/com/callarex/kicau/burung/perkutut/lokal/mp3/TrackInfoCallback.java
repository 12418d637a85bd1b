package com.callarex.kicau.burung.perkutut.lokal.mp3;

/**
 * Receives a track's tags on the UI thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
