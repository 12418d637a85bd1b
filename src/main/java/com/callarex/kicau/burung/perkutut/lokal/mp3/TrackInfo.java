package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (artist == null && album == null && genre == null) {
            return null;
        }
        return new TrackInfo(artist, album, genre);
    }
}
