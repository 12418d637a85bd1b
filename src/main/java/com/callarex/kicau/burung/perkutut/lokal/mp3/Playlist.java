package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of the player screen, with the play order, the repeat mode and the selected track.
 * Built by a PlaylistExpander from the track resources, or read back from its PlaylistFile.
 */
public class Playlist {

    /** The file, in the app's files, that holds the saved playlist. */
    static final String FILENAME = "Audio574983_playlist.json";

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or a track ended. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /** Shared by every shuffle. */
    private static Random random = new Random();

    /** This build of the playlist: its playlist id and the time it was expanded. */
    public String id;
    /** Which playlist this is; playlists with the same id match. */
    public String playlistId;
    public String name;
    public String url;
    public String description;
    public String artwork;
    /** The assets folder that the items' asset names are under; "" for the root. */
    public String folder = "";
    public List<AudioItem> items;
    /** Under SHUFFLE, position i of the play order plays item shuffleOrder.get(i). */
    public List<Integer> shuffleOrder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** How far the expander got when it built this playlist. */
    public PlaylistExpander.ExpanderState state = PlaylistExpander.ExpanderState.IDLE;
    /** The track selected when the playlist is built or loaded. */
    public int startIndex;
    public PlaylistOrder initialOrder = PlaylistOrder.SEQUENTIAL;

    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist read by file.load. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        id = saved.id;
        playlistId = saved.playlistId;
        name = saved.name;
        url = saved.url;
        description = saved.description;
        artwork = saved.artwork;
        folder = saved.folder;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        order = saved.order;
        repeatMode = saved.repeatMode;
        source = saved.source;
        state = saved.state;
        startIndex = saved.startIndex;
        initialOrder = saved.initialOrder;
        setCurrentIndex(startIndex);
    }

    /** Starts a fresh random sequence for the shuffles that follow. */
    public static void reset() {
        random = new Random();
    }

    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(FILENAME).exists();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** An item that exists and names something to play. */
    public boolean canPlay(int index) {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range selects no track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, whatever build of it. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    /** A new shuffle order: every index once. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); ++i) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        shuffleOrder = newOrder;
    }

    /**
     * Selects the next track by order and repeat mode and returns its index, or -1 when nothing
     * follows (the selection then stays). A track that ends under ONE_TRACK plays again; the user
     * moving on leaves it. Only ALL_TRACKS wraps from the last track to the first.
     */
    public int advance(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Selects the track before the current one in the play order and returns its index, or -1
     * when there is none (ALL_TRACKS wraps to the last track).
     */
    public int movePrevious() {
        if (currentIndex == -1) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (order != PlaylistOrder.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }


    /** The saved form of a playlist: the JSON file FILENAME in the app's files. */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, SAVING, SAVED, CANCELLED, ERROR }

        /** Set from other threads to cancel a load. */
        public volatile PlaylistFileState state;
        /** When the loaded file was last written, in ms. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistFile() {
        }

        /** A file to write playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Reads filename from the app's files; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = PlaylistFileState.SAVED;
            }
        }

        public void write(DataOutputStream stream) throws IOException {
            try {
                stream.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", orNull(playlist.id));
            json.put("playlistId", orNull(playlist.playlistId));
            json.put("name", orNull(playlist.name));
            json.put("url", orNull(playlist.url));
            json.put("description", orNull(playlist.description));
            json.put("artwork", orNull(playlist.artwork));
            json.put("folder", orNull(playlist.folder));
            json.put("order", orNull(playlist.order));
            json.put("repeatMode", orNull(playlist.repeatMode));
            json.put("source", orNull(playlist.source));
            json.put("state", orNull(playlist.state));
            // The selected track, so that a loaded playlist selects it again.
            json.put("startIndex", playlist.currentIndex != -1 ? playlist.currentIndex : playlist.startIndex);
            json.put("initialOrder", orNull(playlist.initialOrder));
            json.put("shuffleOrder", playlist.shuffleOrder == null ? JSONObject.NULL : new JSONArray(playlist.shuffleOrder));
            if (playlist.items == null) {
                json.put("items", JSONObject.NULL);
            } else {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", orNull(item.uri));
                    jsonItem.put("title", orNull(item.title));
                    jsonItem.put("description", orNull(item.description));
                    jsonItem.put("artist", orNull(item.artist));
                    jsonItem.put("album", orNull(item.album));
                    jsonItem.put("year", orNull(item.year));
                    jsonItem.put("imageUrl", orNull(item.imageUrl));
                    jsonItem.put("type", orNull(item.type));
                    items.put(jsonItem);
                }
                json.put("items", items);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.playlistId = string(json, "playlistId");
            playlist.name = string(json, "name");
            playlist.url = string(json, "url");
            playlist.description = string(json, "description");
            playlist.artwork = string(json, "artwork");
            playlist.folder = string(json, "folder");
            playlist.order = enumValue(json, "order", PlaylistOrder.class);
            playlist.repeatMode = enumValue(json, "repeatMode", RepeatMode.class);
            playlist.source = enumValue(json, "source", PlaylistSource.class);
            playlist.state = enumValue(json, "state", PlaylistExpander.ExpanderState.class);
            playlist.startIndex = json.getInt("startIndex");
            playlist.initialOrder = enumValue(json, "initialOrder", PlaylistOrder.class);
            if (!json.isNull("shuffleOrder")) {
                JSONArray shuffleOrder = json.getJSONArray("shuffleOrder");
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder.length());
                for (int i = 0; i < shuffleOrder.length(); ++i) {
                    playlist.shuffleOrder.add(shuffleOrder.getInt(i));
                }
            }
            if (!json.isNull("items")) {
                JSONArray items = json.getJSONArray("items");
                playlist.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject jsonItem = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = string(jsonItem, "uri");
                    item.title = string(jsonItem, "title");
                    item.description = string(jsonItem, "description");
                    item.artist = string(jsonItem, "artist");
                    item.album = string(jsonItem, "album");
                    item.year = string(jsonItem, "year");
                    item.imageUrl = string(jsonItem, "imageUrl");
                    item.type = AudioItem.AudioItemType.valueOf(jsonItem.getString("type"));
                    playlist.items.add(item);
                }
            }
            return playlist;
        }

        private static Object orNull(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E enumValue(JSONObject json, String key, Class<E> type) throws JSONException {
            String value = string(json, key);
            return value == null ? null : Enum.valueOf(type, value);
        }
    }


    /** Builds a playlist from the track resources: entry i of each array describes track i. */
    public static class PlaylistExpander {

        public enum ExpanderState { IDLE, STARTED, EXPANDING, CANCELLED, DONE }

        public String playlistId;
        /** Set from other threads to cancel an expansion. */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public List<AudioItem> items;
        /** When the expansion finished, in ms. */
        public long timestamp;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder initialOrder = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String name;
        public String url;
        public String description;
        public String artwork;

        private final String folder;

        /** For the screen's own tracks, which are at the root of the app's assets. */
        public PlaylistExpander(Context context) {
            this(null, "");
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Turns the arrays into items. Arrays of unequal length give no items; a cancel stops
         * the expansion short of DONE.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items = null;
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int trackIndex = 0; trackIndex < files.length; ++trackIndex) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.uri = files[trackIndex];
                    builder.title = titles[trackIndex];
                    builder.description = descriptions[trackIndex];
                    builder.type = AudioItem.AudioItemType.valueOf(trackTypes[trackIndex]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return this;
        }

        /** The playlist that expand built. */
        public Playlist getPlaylist() {
            return build();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId + "@" + timestamp;
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.url = url;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.items = items != null ? new ArrayList<>(items) : null;
            playlist.source = source;
            playlist.initialOrder = initialOrder;
            playlist.order = initialOrder;
            playlist.repeatMode = repeatMode;
            playlist.state = state;
            playlist.startIndex = 0;
            if (playlist.order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.setCurrentIndex(playlist.startIndex);
            return playlist;
        }
    }
}
