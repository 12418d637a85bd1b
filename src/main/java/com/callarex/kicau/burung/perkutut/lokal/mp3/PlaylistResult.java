package com.callarex.kicau.burung.perkutut.lokal.mp3;

/**
 * A live stream server's status: whether it is online, its listener counts, its bitrate and the
 * title of the song on air.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int onlineStatus;
    public final int currentListeners;
    /** Unique listeners. */
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public PlaylistResult(int onlineStatus, int currentListeners, int totalListeners, int peakListeners,
                          int maxListeners, int bitrate, String songTitle) {
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one result that stands for "no status"; callers compare with it by reference. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /** The song on air, or "" when the server names none. */
    public String getSubtitle() {
        return songTitle;
    }
}
