/*
 * Holds one playlist track's text fields and type, and tells where the track comes from by the
 * shape of its uri. isSameTrack matches uris after normalize, ignoring case, while equals compares
 * every field. Items travel between components as a Parcelable, with the type written as its enum
 * name. AudioItemBuilder fills only uri, title, description and type, leaving the other fields
 * null.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names an asset under the playlist's folder;
 * an http or https uri is a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The values of the track-types array are these names. */
    public enum AudioItemType {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String imageUrl;
    public AudioItemType type = AudioItemType.AUDIO_FILE;

    /**
     * One shared instance: every caller of empty() gets this same object, so its fields must not
     * be changed.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLocalAsset() {
        // Any "://" marks a full URL, so a bare name like song.mp3 counts as an asset and anything
        // with a scheme does not; null and "" are neither.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /** A remote address is worth sharing; an asset name is not. */
    public boolean showsUri() {
        return isRemote();
    }

    private boolean isRemote() {
        String lower = normalize(uri).toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Trimmed, without a trailing slash; null gives "". */
    public static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Strips every trailing slash, not just one: " a/b// " becomes "a/b".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two items with no uri are never the same track, even though equals would call them
        // equal.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && ObjectUtils.areEqual(imageUrl, other.imageUrl) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only uri keeps equal items with equal hashes, since equals also requires equal
        // uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(imageUrl);
        // The order of these writes must match the reads in createFromParcel exactly; the type
        // goes as its enum name, which valueOf turns back into the constant.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.imageUrl = in.readString();
            item.type = AudioItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.AUDIO_FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            // A null type falls back to AUDIO_FILE, the same default a new item starts with.
            item.type = type != null ? type : AudioItemType.AUDIO_FILE;
            return item;
        }
    }
}
