package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: an asset under the playlist's folder, a
 * file the audio cache holds, or else the track's URL as a stream. Bound (action START) by the
 * player screen, started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; tells what it
 * does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.callarex.kicau.burung.perkutut.lokal.mp3.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlists the manager hands over. */
    private static AudioService instance;

    /** Where the next track starts, in ms; used once. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** Set while a PLAY waits for its playlist to be reloaded; pendingTrack is then played. */
    private boolean autoPlay;
    private int pendingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have the manager load it; onPlaylistLoaded then plays the track.
                try {
                    autoPlay = true;
                    pendingTrack = index;
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                    broadcastError(e.toString());
                }
            } else if (playlist != null) {
                if (index < 0) {
                    index = playlist.getCurrentIndex();
                }
                if (state == PlaybackState.Paused && mediaPlayer != null && index == playlist.getCurrentIndex()) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.movePrevious();
                if (index != -1) {
                    play(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    /** The manager loaded playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager expanded playlist from the track resources. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the manager's thread; the service takes the playlist on its own thread when it has
     * none, or when a PLAY waits for it.
     */
    private static void handOver(final Playlist handed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || handed == null) {
                    return;
                }
                if (service.autoPlay) {
                    service.autoPlay = false;
                    service.setPlaylist(handed);
                    service.play(service.pendingTrack);
                } else if (service.playlist == null) {
                    service.setPlaylist(handed);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** false drops a PLAY still waiting for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Free to take a new track: anything but a pause, which waits for the user. */
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Preparing counts as playing. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** The current track comes from its URL rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded in the player. */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track last played, null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, else its uri; "" without a track. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : AudioItem.normalize(currentItem.uri);
    }

    /** In ms; -1 without a prepared track. */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /** Seeks a prepared track; a track still preparing starts there. */
    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    private boolean isPrepared() {
        return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Starts preparing track index of the playlist; it plays once prepared. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            String cachedPath = item.isLocalAsset() ? null : getCachedPath(item);
            streaming = false;
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    /** The path of item's downloaded file, or null to stream it. */
    private String getCachedPath(AudioItem item) {
        // The screen opens the cache file "audio_cache.dat"; its map is in the cache's registry.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // An unknown URL gives an empty, unpinned item.
        CacheItem cached = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
        return cached.pinned && new File(cached.path).exists() ? cached.path : null;
    }

    /** Moves on by order and repeat mode; stops when nothing follows. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return;
        }
        int index = playlist.advance(reason);
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        startPosition = 0;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        advance(Playlist.AdvanceReason.TRACK_END);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
