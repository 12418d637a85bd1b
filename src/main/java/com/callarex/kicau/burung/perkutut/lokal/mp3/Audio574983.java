/*
 * Plays a fixed list of audio tracks on one Android screen. It builds or loads a playlist, shows
 * it in a RecyclerView, and drives a separate audio service and audio cache service through bound
 * connections, started intents and local broadcasts. onCreate either builds the playlist from four
 * parallel string-array resources or asks the playlist manager service to load or expand it; the
 * manager's results come back as the broadcasts that PlaylistManagerReceiver handles, which
 * replace the playlist and hand it to the audio service. onStart binds both services and registers
 * four receivers, and onStop undoes each of those steps. The playlist field is shared with the
 * audio service, the adapter and a background cache sync task, and the buttons, options menu and
 * context menu act on it by index. Track info is fetched behind a progress dialog (id 3) and then
 * shown in an info dialog (id 2), and permission prompts guard the ringtone, notification and
 * alarm actions.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is itself the click listener for the transport buttons and the item-click and
 * context-menu listener for the list, so the adapter created in updateAdapter receives this same
 * object in all three listener slots and calls straight back into playTrack and
 * onCreateContextMenu.
 */
public class Audio574983 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
// ------------------------------>>

    private static boolean ready = true;
    /** Used to determine whether the parent activity is reachable. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


// ----------------------------------------------------------
// Constants for inherited abstract methods.
//

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed category label handed to the base class for analytics; getEventName builds its
        // own name from the same word.
        return "Audio";
    }


// ----- Activity methods -----

    @Override
    protected void setContentView() {
        // The inflated layout must provide the music_controls stub, the recycler, the seek bar and
        // the ad container; onCreate and later methods look these up by id, and some of them use
        // the recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color of the controls bar, taken from the toolbar swatch; it stays 0 until
     * onToolbarSwatchReady receives a real swatch.
     */
    private int controlsBackgroundColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key; because the checker is static,
        // every instance of this screen shares it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string-array resource, so the list of parent screens changes with
        // the resources and not with code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reads the same title resource that onCreate puts on the toolbar, so analytics and the
        // visible title stay in step.
        return getString(R.string.Audio574983_activity_title);
    }


    /**
     * The in-process broadcast manager. All four receivers below are registered on it in onStart
     * and removed in onStop, so only broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field also serves as a registered flag: non-null means registered, onStart
     * skips creating a second receiver, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Only one sync is kept: startCacheSync cancels the previous task before replacing it, and
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers the receivers on it and later code assumes it
        // is set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Records whether a track info dialog was open or being fetched before the restore. When
        // true, the saved playlist below is loaded with a max age of 0 instead of the usual one.
        boolean savedShowingTrackInfo = false;

        setToolbarTitle(R.string.Audio574983_activity_title);

        // Inflates the transport controls into the stub. With NO_ID the inflated root keeps
        // whatever id its own layout gives it; onToolbarSwatchReady later looks up
        // R.id.music_controls as a LinearLayout to set its background.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // -1
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields, and setPlayButtonVisible looks them up again while
        // they are still null; the other four buttons are only wired here and are found again by
        // id where needed.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // A missing recycler would throw at setHasFixedSize. playTrack, the receivers and the
        // service connection also call recyclerView.getAdapter without checking recyclerView
        // first.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station has been resolved yet; the station id is only used for the share
        // fallback text that names the station.
        if (stationId == -1) {
            stationId = StationUtils.getStationId(this);
        }

        // If we're being restored from a previous state, then we don't need to
        // initialize everything because it all still exists.
        if (savedInstanceState != null) {
            // Each key read here is written under the identical literal in onSaveInstanceState;
            // renaming one side alone silently drops the value on the next restore.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false); // Previous state
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was still in progress counts as showing track info, so the reload below
            // also ignores the saved playlist's age.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title view is filled straight away, so the controls do not flash the idle text
            // before the service connects.
            if (statusText != null) {
                // Set the saved status text immediately.
                setTrackTitle(statusText);
            }

            // Restores whether the refresh spinner is still owed to the menu, whether the refresh
            // item is offered, and whether the playlist is backed by the saved file.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both the playlist and the service are available; -1
            // means none. updateAdapter or the service connection consumes it and sets it back to
            // -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing on this screen sets this flag to true, and it is only read in updateAdapter and
        // the audio connection.
        playFirstOnConnect = false;

        // There are three ways to get the playlist. If the manager is already loading or
        // expanding, the screen waits for its broadcast. If a saved copy exists, the manager is
        // asked to load it. Otherwise the playlist is built right here from the track resources.
        if (Audio574983_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while the manager is busy, the existence of the saved file decides
            // both expandability and the refresh item. After a restore, both flags came from the
            // bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio574983_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the spinner; a load that is still running does not.
                startRefresh();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // MAX_PLAYLIST_AGE is 24 * 60 * 60 * 1000 = 86,400,000 ms, and that value is
                // handed to the manager as the allowed age of the saved file.
                long maxAge = MAX_PLAYLIST_AGE;
                if (showingTrackInfo || savedShowingTrackInfo) {
                    // With the info dialog showing or pending, a max age of 0 is passed instead of
                    // 24 hours.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist locally from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in requestPlaylistExpand, so the locally built
                // playlist and the manager-built one carry one id.
                expander.playlistId = "Audio574983/playlist_1015016_622955_574983";
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio574983_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio574983_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio574983_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio574983_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                expanding:
                {
                    // The four arrays are parallel: entry i of each describes track i. Items are
                    // built only when all four exist and have the same length. For lengths 3, 3, 3
                    // and 2, items stays null, and the playlist is still built below without
                    // items.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null &&
                        trackFiles.length == trackTitles.length &&
                        trackFiles.length == trackDescriptions.length &&
                        trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<>(trackFiles.length);
                        for (int trackIndex = 0, trackCount = trackFiles.length; trackIndex < trackCount; ++trackIndex) {
                            // Breaking out of the labeled block skips the timestamp and the DONE
                            // state, so the expander is left unfinished.
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expanding; // abort!
                            }
                            String uri = trackFiles[trackIndex];
                            // The type string must be the exact name of an AudioItemType constant;
                            // Enum.valueOf throws IllegalArgumentException for anything else, and
                            // that would end onCreate.
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[trackIndex]);
                            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                            builder.uri = uri;
                            builder.title = trackTitles[trackIndex];
                            builder.description = trackDescriptions[trackIndex];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    // The timestamp and the DONE state are set even when the arrays did not line
                    // up and items is null.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }

                // Expander has done its thing...now assemble the playlist!
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order and repeat mode come from the shared audio preferences, so a playlist
                // rebuilt here keeps the user's last shuffle and repeat choice.
                expander.initialOrder = getPlaylistOrder();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // updateAdapter runs here before onStart has bound the service, so on a fresh
                // create audioService is still null and the autoplay part is skipped; the audio
                // connection handles autoplay once the service arrives.
                playlist = expander.build();
                updateAdapter();
                // Refresh rebuilds the list through the playlist manager and saves it, so that
                // later starts load the saved playlist.
                needRefreshAction = true;
            }
        }

        // Must do this to make volume work properly.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad attaches the banner again into the same container.
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));

        // Stores the current screen rotation in displayRotation; it stays -1 when no display is
        // returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1: resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The two tint colors for the controls. applyThemeColors overwrites both, and
     * updateShuffleButton and updateRepeatButton choose between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * With -1, the active color is the primary color of the toolbar theme attribute, and it keeps
     * its old value if that attribute resolves to 0; any other argument is used as the active
     * color directly. The inactive color is the theme's secondary color, worked out from the
     * active one. For example, onCreate passes -1, while a later swatch callback passes its
     * toolbar color and every control is repainted.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarColor;
        }

        // The inactive color starts as the active one, so it still has a value when no toolbar
        // theme is set.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId), activeColor);
        }

        ImageView icon;
        icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(activeColor);
        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(activeColor);
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are painted with the inactive tint here. updateShuffleButton and
        // updateRepeatButton, called from the audio connection and the mode setters, switch them
        // to the active tint for the enabled modes.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch was found: the background is only changed for a real color, while the
        // tints are reapplied either way.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Package-private and resolved lazily in onCreate; it only feeds the station name used in
     * share text.
     */
    int stationId = -1;
    /**
     * The menu item that can show the spinner. It is null until the options menu is created, and
     * also when the refresh item was removed; startRefresh then defers the spinner instead of
     * failing.
     */
    private MenuItem refreshItem;

    /**
     * The context-menu group and list index of a ringtone, notification or alarm request waiting
     * on a permission; -1 in both means nothing is pending. Every exit of the permission flow sets
     * both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private static String getEventName() {
        // Lower-cases the fixed word and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; its connection starts the cache sync.
        if (!this.cacheServiceBound) {
            // Unlike the audio service there is no in-progress flag: cacheServiceBound only turns
            // true in the connection callback, so a restart before that callback would bind again.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to receive audio service broadcasts.
        if (this.audioServiceReceiver == null) {
            // One receiver handles five service actions: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive ringtone service broadcasts.
        if (this.ringtoneReceiver == null) {
            // Ringtone results arrive as either RINGTONE_SET or ERROR from the ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Register to hear when the cache file has been read, which happens after the connection,
        // and when an item's cache status changes.
        if (this.cacheReceiver == null) {
            // LOADED arrives once the cache file has been read after the connection; STATUS_CHANGE
            // arrives per item.
            IntentFilter intentFilter = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        // Register to receive notifications from PlaylistManager
        if (this.playlistManagerReceiver == null) {
            // The playlist manager reports load, no-load, save, expand and error through these
            // five actions.
            IntentFilter intentFilter = new IntentFilter("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held. On a first start
        // audioService is still null, so the controls show the idle state until the connection
        // callback calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only when coming back from the stopped state, and only for a playlist backed by the
        // saved file. If the manager reports an expanded playlist, expansion is requested again;
        // if it reports a saved one, the file is reloaded when it is no older than 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio574983_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); // Exit
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and the playlist's state are saved on every pause, so updateAdapter
        // can scroll back to the same row next time.
        savePosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A banner that loads late is attached into the same container that onCreate used.
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a playlist backed by the saved file is written again, and not while the manager
        // reports that it is saving or expanding.
        if (playlistExpandable) {
            if (!Audio574983_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads cacheService and audioService from this activity, and both bindings
        // end just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared together, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping the view references makes updatePlaybackUi and setTrackTitle look them up again
        // after the next start; a null title view also lets updatePlaybackUi rewrite the title.
        this.trackTitleView = null;

        seekBar = null;

        // Removes the spinner and the deferred spinner request, so a restart does not show a stale
        // spinner.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // The running fetch task's listener refers to this activity. Cancelling it means an
        // AsyncTask delivers onCancelled instead of onPostExecute, so the result is not handed to
        // a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework while the activity is being recreated for a configuration
        // change, after onPause; the next onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog and playlist state across configuration changes such as screen rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is Parcelable, and storing it lets onCreate treat a fetch that was in progress
        // as showing track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist shell carrying the id, order, repeat mode and owner, and parks it
     * in the manager's static current playlist. It then starts the manager's EXPAND action with
     * the resource ids of the four parallel arrays and the save file name. The outcome returns as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both stop the spinner started
     * here.
     */
    private void requestPlaylistExpand() {
        // Ask the playlist manager service to expand the playlist from the track resources.
        Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574983_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio574983/playlist_1015016_622955_574983";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.initialOrder = getPlaylistOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is passed through the manager's static slot rather than the intent, and it is
        // set before the service is started.
        Audio574983_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids, not the arrays themselves, go in the extras, so the manager reads the same
        // four parallel arrays that onCreate uses.
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574983_track_files);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574983_track_titles);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574983_track_descriptions);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574983_track_types);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", "Audio574983_playlist.json");
        // Save the playlist only after expanding.
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not created yet, the spinner is only requested and appears in
        // onCreateOptionsMenu.
        startRefresh();
    }

    /**
     * The activity's current playlist. It is replaced by the manager's broadcasts, can be swapped
     * for the service's instance on connection, and is read by the background sync task.
     */
    private Playlist playlist;

    /**
     * Creates or updates the list adapter for the current playlist, scrolls to the saved row, and
     * then starts any pending autoplay once the service is known.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as all three listeners and the cache
        // service if it is already bound; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            adapter.cache = cacheService;
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePosition, and 0 when nothing has
        // been saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // AutoPlayTrack takes precedence over playing the first track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /** Starts a sync of the cache with the playlist, in place of one still running. */
    private void startCacheSync() {
        // Cancelling does not wait; the old task can still be running when the new one starts, and
        // its onPostExecute skips the redraw once it is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache service's per-track entries with the files on storage and with the
     * audio service's current track, off the UI thread. It returns whether anything changed so the
     * list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask { // <Params, Progress, Result>

        Audio574983 owner;

        @Override
        protected Object doInBackground(Object[] params) { // returning: Result
            Playlist playlist = owner.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && owner.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount also counts as ready, since only the existence of cached files
                // is checked.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();

                // Flag the cache items that correspond to the audio service's current item.
                if (owner.audioService != null) {
                    // When the service plays this playlist, its current item marks the track being
                    // played; otherwise AudioItem.empty() is used, and every URI comparison below
                    // is made against it.
                    boolean isAudioServicePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isAudioServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfItems = owner.playlist.size();
                    for (int i = 0; i < numberOfItems && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // URIs are compared after AudioItem.normalize and ignoring case; a null
                        // URI on either side gives false.
                        boolean uriMatch = currentItem != null && item.uri != null && currentItem.uri != null ?
                                AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri)) :
                                false;

                        // Entries the cache service does not report as ready skip these checks,
                        // though the current-track step below still applies to them.
                        if (owner.cacheService.isReady(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A pinned entry whose file is gone, or whose storage is unmounted,
                            // loses its flag. A pinned entry whose file is present is left as it
                            // is.
                            if (cacheItem.pinned) {
                                if (!(storageReady && owner.cacheFileExists(cacheItem.filename))) {
                                    owner.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && owner.cacheFileExists(cacheItem.filename)) {
                                    owner.cacheService.setFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued entries start downloading only when the network is up and the
                            // item is a cacheable track that is not a live stream. An entry shown
                            // as PLAYING or STREAMING that is not the service's current track is
                            // marked STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri); // Async
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isAudioServicePlaylist || !uriMatch) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track becomes STREAMING or PLAYING while it plays
                        // and PAUSED while it is paused; in any other service state the loop moves
                        // on without marking it.
                        if (isAudioServicePlaylist && uriMatch) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the pinned and downloaded checks run and
                    // playback statuses are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (!owner.cacheService.isReady(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (storageReady && owner.cacheFileExists(cacheItem.filename)) {
                                continue;
                            }
                            owner.cacheService.setFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageReady && owner.cacheFileExists(cacheItem.filename)) {
                                owner.cacheService.setFlag(uri, true);
                            } else {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The result is boxed, because the raw AsyncTask hands onPostExecute an Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) { // Parameters: Result
            // The redraw is skipped when the task was cancelled or when nothing changed.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set by audioConnection and cleared only in onDestroy. It is null until the first connection,
     * so every user checks it.
     */
    private AudioService audioService; // From the service
    /**
     * Set by cacheConnection; onServiceDisconnected leaves it in place and only clears the bound
     * flag.
     */
    private AudioCacheService cacheService; // From the service

    /**
     * When true, track 0 is played once both the playlist and the service are present; both
     * updateAdapter and the connection callback set it back to false.
     */
    private boolean playFirstOnConnect;

    /**
     * Selects the index in the activity's playlist. When the adapter has an item there and the
     * service is known, it hands over the playlist and sends the play action with TRACK_INDEX. If
     * the service is not bound yet, the same intent is also used to bind, and the controls then
     * update in the connection callback.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The selection changes even when no play request can be sent.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Each play request starts the track from the beginning, with the service's own
            // autoplay turned off.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view lets updatePlaybackUi replace the title with the new
            // track's.
            trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, it
     * is not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioActivity", 0);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the button, then stores
     * its name so getRepeatMode returns it later; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call straight after already sees
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's playlist, reshuffling
     * where needed, then updates the button and stores the choice under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // Reuse our shuffle order so both playlists play in the same order.
                boolean copied = false;
                // The activity's shuffle order is copied only when it fits the service's item
                // count, or when the service has no items. For example, 10 shuffled positions and
                // 10 service items are copied; against 12 items, the service shuffles on its own
                // instead.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(order);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * valueOf throws if the stored name matches no constant. The fallback chain below is reached
     * only when no preferences object is returned, and OFF is the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and the same valueOf rule
     * for a stored name that matches no constant.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistOrder order;
        if (preferences != null) {
            order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row, and, when there is a playlist, its playback state name
     * and current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as an empty list; the position is saved as 0 then.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


// ----------------------------------------------------------
// User Interface: Play / pause / stop controls
//

    private static final int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;		// 24 hours
    /**
     * The request code for the system write-settings screen. It must stay apart from the group ids
     * 1 to 3, which serve as the permission request codes.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Replaced from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The item whose info is being fetched; it is non-null from the context-menu choice until the
     * fetch ends. Package-private so the nested listeners can reach it, and Parcelable so a fetch
     * in progress survives a restore.
     */
    AudioItem gettingTrackInfo;
    private Toast toast = null;
    private MetadataFetchTask metadataTask;

    /**
     * The URL of the last stream whose status fetch failed in one of the two recorded ways; a
     * matching URL is not fetched again. It is volatile, so a write from another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's text, saved with the state and applied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * The text for each section of the info dialog; a null or empty value hides that section in
     * onPrepareDialog. All of them are saved with the state, so a rotated dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running fetch of any of the three kinds. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; its OK and cancel handlers set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Visibility the next blink tick applies to the current-time view.
     */
    private boolean blinkOn = false;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu offers the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * True when the playlist is backed by the saved file. It drives saving in onStop and reloading
     * in onRestart, and a refresh from the menu sets it.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time view between visible and invisible. startBlink and
     * stopBlink drive the timer's handler, interval and running flag. For example, a pause calls
     * startBlink, which posts the first tick after blinkTimer.interval.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null ) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true once the connection callback has run; serviceBinding is true from the
     * bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created along with the activity on the main thread, so the runnables it posts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Feature switches for the context menu. onContextItemSelected checks the first four again
     * before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * -1 when no track is waiting to autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the service's playlist when it is the same one, or hands over the activity's playlist
     * when the service has none. It then starts any pending autoplay and repaints the controls and
     * mode buttons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the cast fails for any other binder.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // Restart the blinking of the current time if we're paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches replaces the activity's instance, so
                // both share one selection and state. A non-empty one that does not match is left
                // alone. An empty or missing one receives the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // AutoPlayTrack takes precedence over playing the first track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Mode buttons are repainted from the stored preferences each time the service
            // connects.
            updateShuffleButton(getPlaylistOrder());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Points the cache service at the shared cache file, merges in this screen's own cache file,
     * and starts a sync once the service is known.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            String initialFile = "audio_cache.dat";

            // The service is switched to audio_cache.dat unless it is already on it. With no map
            // loaded it switches passing false; with a map but no current name it switches passing
            // true; with a map under another name, that map is first put back under its name and
            // saved.
            if (initialFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!initialFile.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchTo(initialFile, true);
                        } else {
                            // Persist the previously loaded map before switching to the new one.
                            AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.switchTo(initialFile, false);
                        }
                    }
                } else {
                    cacheService.switchTo(initialFile, false);
                }
            }

            // Merge this activity's cache file into the current cache.
            String filename = "Audio574983_cache.dat";
            // This screen's own cache file is handed to AudioCacheLoader to merge and delete,
            // unless the service records it as not found or it is already the current file.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(cacheService, filename) && !filename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FILENAME", filename);
                intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The rows show the cache states, which the sync task brings up to date.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads cache states from the service to draw each row.
                adapter.cache = cacheService;
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the metadata task reference along with the bound flag.
            metadataTask = null;
        }
    };

    /**
     * Reposts itself every 1000 ms through the seek bar while the service is playing, so the chain
     * ends on its own after a pause or stop; updatePlaybackUi posts the first run. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the list options. It pins share as a toolbar action or removes it, and keeps the
     * refresh item only when needRefreshAction is set, starting a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be set before startRefresh, because startRefresh only shows the spinner
        // through this item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
     * preferences rather than a value kept in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                final int CHECK_ON = R.id.shuffle_mode_on;
                final int CHECK_OFF = R.id.shuffle_mode_off;

                // Any order other than SEQUENTIAL checks the "on" entry.
                MenuItem checkableItem = shuffleSubMenu.findItem(
                        getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        CHECK_OFF :
                        CHECK_ON);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is checked unless the stored mode is one of the two repeat modes.
                int CHECK = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        CHECK = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        CHECK = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkableItem = repeatSubMenu.findItem(CHECK);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch handles return true; everything else, including the two shuffle
        // entries, also goes to the base class.
        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId) {
            case R.id.share:
                // Find the text we should share (the track info, if possible)
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The service's no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild replaces the playlist, so the
                // adapter can scroll back to it.
                savePosition();
                requestPlaylistExpand();
                // The rebuilt list is saved, so from now on it is kept as a saved one is: saved
                // on stop with its selected track, and loaded again on return.
                playlistExpandable = true;
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.stop:
                // Stop goes to the service as a started intent, and the state broadcast then
                // updates the controls.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Each repeat entry is handled only when a playlist exists; without one it falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The shared test used by the transport buttons, the seek bar and the broadcast receiver: true
     * only when both are known and matches() says the service is playing this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return  audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                // The ringtone entry is only offered on a phone; notification and alarm entries
                // are offered everywhere.
                if (isPhone()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback groups, each under the conditions onContextItemSelected
            // checks for it.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Cache-and-play and download are offered only for cacheable tracks that are not
                // live streams, the same test that onContextItemSelected applies.
                menu.add(CONTEXT_MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(CONTEXT_MENU_GROUP_QUEUE, position, 0, R.string.audio_context_menu_download);
            }
            if (audioItem != null && cacheService != null && cacheService.cacheMap != null && audioItem.uri != null) {
                CacheItem.CacheState state = cacheService.cacheMap.getState(audioItem.uri);
                // Cancel is offered only while the item's cache entry is queued or downloading.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_QUEUED, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(CONTEXT_MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
            menu.add(CONTEXT_MENU_GROUP_PLAY_AND_CACHE, position, 0, R.string.audio_context_menu_play_and_cache);
            // The outer check already ensures playlist is not null here; pause and stop are only
            // offered when the service plays this playlist and it can play the row.
            boolean same = audioService != null && playlist.matches(audioService.getPlaylist());
            if (same && playlist.canPlay(position)) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset position is offered only with a service present, and when this row can be
            // reset either through the service or through the cache's stored position.
            if (audioService != null && ((same && playlist.canPlay(position)) || cacheService != null)) {
                menu.add(CONTEXT_MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
            if (audioItem != null) {
                menu.add(CONTEXT_MENU_GROUP_UNCACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The first three group ids also serve as the permission request codes read back in
     * onRequestPermissionsResult, so they must stay distinct from each other and from
     * CODE_WRITE_SETTINGS_PERMISSION (50).
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_QUEUED = 13; // Downloads
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_AND_CACHE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 19;

    /**
     * Track info uses group 6, kept apart from the two ranges above.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position set in onCreateContextMenu.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item must be stored first, because onPrepareDialog for id 3
                            // reads gettingTrackInfo to start the fetch.
                            gettingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Ringtone-type actions need two grants in turn: first write settings, through
                    // the system screen when missing, then external storage. saveRingtone runs
                    // only once both are in place.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // A share with no usable item text falls back to naming the
                                // station.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        // The same cacheable, non-live test as the menu is applied again, since
                        // the menu could be stale.
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Two fresh request codes keep the PendingIntents apart. Without
                            // FLAG_UPDATE_CURRENT, an equal intent under the same request code
                            // returns the existing PendingIntent with its old extras, so the track
                            // index and title would be stale. They are immutable, as Android 12
                            // requires.
                            int reqCode = RequestCodes.nextRequestCode();
                            String title = item.title;

                            Intent playAudio = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.audio.action.PLAY", null, this, AudioService.class);
                            playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TRACK_INDEX", index);
                            playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYER_TYPE", 0);

                            playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYLIST_ID", playlist.id);
                            playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio574983_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TITLE", title);
                            }
                            // Lets the audio service reload the playlist if it needs to.
                            Intent loadIntent = Audio574983_PlaylistManager.createLoadIntent(this, "Audio574983_playlist.json");
                            playAudio.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playAudioIntent = PendingIntent.getService(this, reqCode, playAudio, PendingIntent.FLAG_IMMUTABLE);

                            // With the cache service bound it downloads directly; otherwise the
                            // DOWNLOAD intent carries the same autoplay PendingIntent to the
                            // service.
                            if (playAudioIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, playAudioIntent);
                                } else {
                                    Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY_INTENT", playAudioIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_QUEUE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Download only, with no autoplay; the cache service is used directly when
                        // bound and reached by intent otherwise.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_QUEUED:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                                // The state is checked again, since the download may have finished
                                // since the menu was built.
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", uri);
                                    // The timestamp and the cache file name go with the cancel
                                    // request alongside the URI.
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_NOW: // fall through
                case CONTEXT_MENU_GROUP_PLAY_AND_CACHE:
                    // Both entries simply play the row; caching during playback is left to the
                    // services.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the row
                        // can play, matching when the menu offered them.
                        if (same && playlist.canPlay(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.canPlay(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean same = playlist.matches(audioService.getPlaylist());
                        // When this row is playing, the service seeks to 0 and the cache's stored
                        // position is cleared too; otherwise only the stored position is cleared.
                        // The list is redrawn so progress shown per row updates.
                        if (same && playlist.canPlay(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_UNCACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                // The bound cache service deletes directly; otherwise a DELETE
                                // intent reaches the service.
                                cacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class rather than returning true.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the pending action, then either asks for the storage permission (with a rationale
     * dialog first when the system suggests one) or, when it is already granted, saves the
     * ringtone at once. The request code is the group id, so onRequestPermissionsResult knows
     * which sound type to save.
     */
    private void requestStoragePermission(final int groupId, final int listIndex) {
        pendingType = groupId;
        pendingIndex = listIndex;

        // WRITE_EXTERNAL_STORAGE is a dangerous permission.
        // If necessary, prompt the user.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals groupId here unless the dialog flow was
                                // reset in between.
                                ActivityCompat.requestPermissions(Audio574983.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
            }
        } else {
            // Permission has already been granted.
            switch (groupId) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by whichButton; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups; the save runs only when the first result
     * is a grant. The pending action is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Shows a prompt that, on OK, opens the system write-settings screen for this package; the
     * result arrives in onActivityResult under CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(final int groupId, final int listIndex) {
        pendingType = groupId;
        pendingIndex = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own entry.
                        intent.setData(Uri.parse("package:com.callarex.kicau.burung.perkutut.lokal.mp3"));
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the info fields from a live stream's server status and shows the info dialog. The work
     * is posted to the handler, so the listener may call this from any thread while the dialogs
     * are touched on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
        trackInfoTask = null;

        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty result is compared by reference. It and null both give the plain
                    // title with no status section.
                    if (metadata != null && metadata != PlaylistResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSubtitle().length() > 0) {
                            // For a title "T" and a subtitle "S", the title becomes T, two line
                            // separators, then S.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSubtitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and total listeners, peak,
                        // maximum, and bitrate, each joined by the platform line separator.
                        trackInfoShoutcast = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream's status gives no tags, so the artist, album and year sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0; // Clear previous scroll position
                    showingTrackInfo = true;
                    // Show it even if already showing.
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last one recorded as failed; a URL that failed
     * before is not fetched again.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Forgets the track info fetch once its result is in. */
    private void endTrackInfoFetch() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** A file's tags give no year, so the year section stays hidden. */
    private void clearTrackInfoYear() {
        trackInfoYear = "";
    }

    /** The track info dialog opens scrolled to the top. */
    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Hands a live stream's server status to showTrackInfo. After a failure the task hands on
     * PlaylistResult.empty(), so the plain info shows.
     */
    static final class MetadataResultListener implements MetadataFetchTask.ResultCallback {
        final Audio574983 activity;
        final AudioItem item;

        MetadataResultListener(Audio574983 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        } // constructor

        @Override
        public final void onLoaded(PlaylistResult meta) {
            // showTrackInfo posts to the handler, so this callback may arrive on any thread.
            activity.showTrackInfo(item, meta);
        } // onLoaded

        @Override
        public final void onFailure(String streamUrl, int loadState) {
            // Only these two load states record the stream; other failures are ignored.
            if (loadState == MetadataFetchTask.NOT_A_STATUS_PAGE || loadState == MetadataFetchTask.NO_ANSWER)
                activity.lastBadHtml = streamUrl;
        }
    }

    /**
     * Shows a file's tags in the track info dialog, in place of the progress dialog. Runs on the
     * UI thread.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio574983 activity;
        final AudioItem item;

        TrackInfoListener(Audio574983 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        } // constructor

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed, so the next fetch for id 3 creates a fresh one.
            activity.removeDialog(3);
            activity.endTrackInfoFetch();

            activity.trackInfoTitle = item.title;

            // The genre has no section in dialog 2.
            if (trackInfo != null) {
                // Only artist and album are taken from the tags; the title and description come
                // from the playlist item.
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.clearTrackInfoYear();
            // showingTrackInfo is set before showing dialog 2.
            activity.showingTrackInfo = true;
            activity.resetTrackInfoScroll();
            activity.showDialog(2);
        } // onTrackInfo
    }

    /**
     * Posted when a local asset cannot be opened: the dialog then shows only the title and
     * description.
     */
    static final class TrackInfoLoadFailure implements Runnable {
        final Audio574983 activity;
        final AudioItem item;

        TrackInfoLoadFailure(Audio574983 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        } // constructor

        @Override
        public final void run() {
            // The same cleanup as a successful fetch, then the dialog shows only the item's own
            // title and description.
            activity.removeDialog(3);
            activity.endTrackInfoFetch();

            activity.resetTrackInfoScroll();

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.clearTrackInfoYear();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        } // run
    }

    /** Posted when dialog 3 is prepared with no pending item. */
    static final class DismissTrackInfoRunnable implements Runnable {
        final Audio574983 activity;

        DismissTrackInfoRunnable(Audio574983 activity) {
            this.activity = activity;
        } // constructor

        @Override
        public void run() {
            // Removing the progress dialog and showing a toast ends a fetch that has no item to
            // work on.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialogs: id 2 is the info dialog, built around a fresh audio_track_info view kept in
     * trackInfoView, and id 3 is the progress dialog. Each is created once until removeDialog
     * drops it, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = trackInfoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both clear showingTrackInfo, so the saved state
                                // and onPrepareDialog see the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch, and clears the
                        // item so no late result is shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, copies the stored info fields into the dialog view, hiding each section that has
     * no text. For id 3, starts the fetch that fits the pending item; this also runs when the
     * framework shows the managed dialog again after a restore.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Nothing is filled while no info is marked as showing or before the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
                break;
            case 3:
                // The pending item decides the fetch: a status page for a live stream, embedded
                // tags from an asset file descriptor for a local asset, and a remote fetch for any
                // other URI.
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A stream URL recorded as failed is not fetched again, and the dialog
                        // shows the plain info at once.
                        if (isNewTrackInfoUrl(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataResultListener metadataResult = new MetadataResultListener(this, item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataResult);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);
                        if (item.isLocalAsset()) {
                            AssetMetadataTask assetMetadata = new AssetMetadataTask(trackInfoListener);
                            this.trackInfoTask = assetMetadata;
                            try {
                                String audioFilename = item.uri;
                                // After a rotation the playlist may still be loading, with no folder yet.
                                String albumFolder = playlist != null ? playlist.folder : null;
                                // Assets inside the playlist's folder are opened by a relative
                                // path; for example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3".
                                if (albumFolder != null && !"".equals(albumFolder)) {
                                    audioFilename = albumFolder + "/" + audioFilename;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed in the package; the catch below handles both the same
                                // way.
                                AssetFileDescriptor audioAsset = getAssets().openFd(audioFilename);

                                assetMetadata.execute(new AssetFileDescriptor[] { audioAsset });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                // The failure is posted rather than run here, because this code
                                // runs while the dialog is being prepared.
                                if (handler != null) handler.post(new TrackInfoLoadFailure(this, item));
                            }
                        } else {
                            RemoteMetadataTask remoteMetadata = new RemoteMetadataTask(trackInfoListener);
                            this.trackInfoTask = remoteMetadata;
                            remoteMetadata.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item the progress dialog is dismissed on the next handler
                    // turn, with a toast.
                    if (handler != null) handler.post(new DismissTrackInfoRunnable(this));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled; all results also reach the base class.
        switch(requestCode) {
            case CODE_WRITE_SETTINGS_PERMISSION:
                // Returned from the write settings screen we launched.
                if (canWriteSettings()) {
                    // Once settings are writable, the storage step continues with the action
                    // recorded before leaving; without the grant the pending action is dropped.
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no telephony manager counts as a phone; otherwise the phone type must be
     * something other than NONE.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the index and the item type, then has
     * SetRingtoneService set the item as the given sound type; each failed check shows its own
     * toast.
     */
    private void saveRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device, but the
                        // ringtone type only where isPhone is true.
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are named; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the URI when
     * the item shows it, and wraps the result in the listening_to string. For example, title "T",
     * artist "A" and album "B" give "T (A, B)". With no title, the URI alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    shareText = title + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }


// ----------------------------------------------------------
// ClickListener implementation

    @Override
    public void onClick(View view) {
        // Each control sends a service action by intent. Previous and next only move the selection
        // when the service is not playing this playlist, and the shuffle and repeat buttons cycle
        // their modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's selected track, or index 0 when there is no playlist.
                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // When the service plays this playlist it moves the track itself; the list
                    // then updates from its broadcasts.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing this playlist: just move the selection.
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing this playlist: just move the selection.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders, with a toast naming the new state.
                if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


// ----------------------------------------------------------
// Refreshing indicator management.
//

    private void startRefresh() {
        // Shows the spinner in the refresh item when it exists; otherwise it records the request
        // so onCreateOptionsMenu can start it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a later menu creation does not start it
     * again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }


// ----------------------------------------------------------
// Playback initialization and user interface updates.
//

    private void updatePlaybackUi() {
        // When the service plays this playlist, the seek bar, times, title and button follow its
        // track; otherwise the controls are reset to the idle state with the no_track title. The
        // seek bar is looked up again each time, since onStop drops it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track's duration, so progress values are
                    // positions in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when no title view is cached, no status is
                    // stored, or the status is the no_track placeholder, so a now-playing text set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTime(TimeFormatter.formatTime(totalPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each update; only user drags seek, so setProgress
                // calls from code never move playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Outside this playlist a drag only changes the shown time and
                                // does not seek.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The idle state also redraws the list, so row highlights follow the service
                // leaving this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age, for
     * example 86,400,000 ms for 24 hours. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.action.LOAD", null, this, Audio574983_PlaylistManager.class);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", "Audio574983_playlist.json");
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static slot, then SAVE writes it under the same
     * file name that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.action.SAVE", null, this, Audio574983_PlaylistManager.class);
        intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", "Audio574983_playlist.json");
        Audio574983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The argument means "show pause": true hides play and shows pause, but only while the service
     * plays this playlist; otherwise play is shown whatever was asked.
     */
    private void setPlayButtonVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other order, set the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleButton(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode sets its icon and tint: the one-track icon for ONE_TRACK, the plain icon
     * otherwise, and the active tint for both repeat modes.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused: each message sets its text and shows it again.
     */
    private void showMessage(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                // A single toast is reused for all messages.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is also stored in statusText, which is saved with the state and compared against
     * no_track by the receivers.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Removes the pending tick and leaves the time visible; it does nothing until the time view
     * has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second tick being posted while one is already pending.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Checks the cached file's full path as given by the cache service; a null or empty name, or
     * no bound service, gives false.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected when both playlists match.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Gives a newly loaded playlist to the service. If the service's own playlist differs and
        // does not match the new one, the handover is skipped. Otherwise the new playlist selects
        // the service's current track, takes its playback state, and is handed over with start
        // position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                boolean samePlaylist = true;
                // The same object means the same playlist; otherwise every listed field is
                // compared, and any difference counts as a different playlist.
                if (playlist != servicePlaylist) {
                    // A missing activity playlist is always treated as different.
                    if (playlist != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.initialOrder, playlist.initialOrder)
                                || !ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, playlist.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.order, playlist.order)
                                || !ObjectUtils.areEqual(servicePlaylist.state, playlist.state)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.startIndex, playlist.startIndex)
                                || !ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service playing some other playlist keeps it, and the new playlist is not
                    // handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int foundIndex = servicePlaylist.getCurrentIndex();
                    // The saved index is kept when it still points at the service's current track;
                    // otherwise the track is searched for in the new playlist.
                    if (foundIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        foundIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The search is by item equality first, then by
                                    // case-insensitive URI. For example, a current item equal to
                                    // entry 3 gives index 3; a differing item whose URI matches
                                    // entry 5 gives 5.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        foundIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (foundIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            foundIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, which is not a valid index, so the
                    // selection stays as it is.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }
                // The playlist takes the service's state so the rows show the right playback
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

// ----------------------------------------------------------
// Message handlers (RingtoneReceiver)
//

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the current one, with
     * the stored repeat and order applied; PLAYLIST_NOT_LOADED leads to an expand; and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is !(service == null || (its playlist != null && !matches)): true when a
                // service exists and either has no playlist or plays one that matches the old
                // playlist. It is computed before the playlist is replaced, and true implies
                // audioService is not null.
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist loadedPlaylist = Audio574983_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getPlaylistOrder());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is saved straight back, now with the applied order and
                    // repeat mode.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                requestPlaylistExpand();
            } else if ("com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist expandedPlaylist = Audio574983_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleButton(getPlaylistOrder());
                    updateRepeatButton(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was returned.
                stopRefresh();
            } else if (!"com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only an expand error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast starts a new sync; any cache broadcast redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loaded cache is synced in turn, and the rows show its entries. A status change
            // only rebinds the rows: the sync sets statuses itself.
            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before the action is checked.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.STATE");
                intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for another
                // name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayButtonVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole control bar, which also starts the progress
                        // chain.
                        updatePlaybackUi();
                        setPlayButtonVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        // A pause shows the play button and makes the current time blink.
                        setPlayButtonVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int currentPosition = intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, a text
                // arriving when the title is not no_track is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callarex.kicau.burung.perkutut.lokal.mp3.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title as it is.
                String exceptionMessage = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.extra.ERROR_MESSAGE");
                if (exceptionMessage != null) {
                    setTrackTitle(exceptionMessage);
                }
            }
        }
    }

}
