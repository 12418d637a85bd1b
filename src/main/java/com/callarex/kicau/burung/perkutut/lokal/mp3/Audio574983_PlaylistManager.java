/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast whose action starts with ACTION_PREFIX. onHandleIntent dispatches on the
 * intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four
 * string-array resources starting from the static currentPlaylist, and SAVE writes currentPlaylist
 * through savePlaylist. Every stage records a PlaylistStatus through setStatus, both in a field
 * and in shared preferences, so other components can query it with getStatus without binding. A
 * CANCEL intent is acted on in onStartCommand on the main thread, flagging the in-flight file or
 * expander and stopping the service. EXPAND and SAVE need currentPlaylist to be set first, by a
 * LOAD or by setCurrentPlaylist.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574983_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this prefix also names the shared preferences file that holds
	 * the status.
	 */
	private static final String ACTION_PREFIX = "com.callarex.kicau.burung.perkutut.lokal.mp3.Audio574983.PlaylistManager.";
	
	
	/**
	 * Static, so it is shared with callers and across service instances; EXPAND and SAVE read it,
	 * and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio574983_PlaylistManager.currentPlaylist = playlist;
	} // setCurrentPlaylist
	
	static Playlist getCurrentPlaylist() {
		return Audio574983_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager lbm;
	
	
	public Audio574983_PlaylistManager() {
		super("Audio574983_PlaylistManager");
	} // constructor
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here, before any intent is handled, because every result and error is sent
		// through it.
		lbm = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	
	// onDestroy (for cleanup)
	@Override
	public void onDestroy() {
		// try and ensure playlist file is left in a consistent state
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
				|| playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
			// A load or save still in progress is marked cancelled, except while the status is
			// SAVING.
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		} // if
		
		
		// if expanding a playlist, force it to cancel itself
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED
				|| expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
			// Only an expander that is still STARTED or EXPANDING is cancelled.
			expander.cancel();
		}
		
		
		super.onDestroy();
	} // onDestroy
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onHandleIntent handles intents one at a time, so a
		// queued CANCEL would run only after the current work had finished.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			
			// If this service was started by action == cancel
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
	    
	    // The intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// preset playlist to null in case of loading error or interruption
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME");
				
				// The default maximum age is one day, 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent passes 0 instead, which turns the age check off.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L);

				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

					// A cancel from any of three places (service flag, file, expander) is reported
					// as CANCELLED_LOADING with the filename.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// broadcast loaded playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio574983_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before sending, so a receiver calling
								// getCurrentPlaylist gets the new instance.
								currentPlaylist = playlist; // store local reference to playlist instance
								broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								
								lbm.sendBroadcast(broadcastIntent);
							}
						} else {
							// The STATUS extra carries what loadPlaylist recorded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the file ended in its
							// ERROR state without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio574983_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", filename);
							
							lbm.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a setCurrentPlaylist call during expansion does not change the
				// playlist in use.
				final Playlist playlistToExpand = currentPlaylist; // store a local copy of playlist instance
				
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.playlistId;
					final int filesResId          = intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId         = intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId   = intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId     = intent.getIntExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
					} else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						
						if (res != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while it expands.
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.folder);
							
							if (this.expander != null) {
								final String[] files        = res.getStringArray(filesResId);
								final String[] titles       = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes   = res.getStringArray(trackTypesResId);

								expander.name = playlistToExpand.name;
								expander.url = playlistToExpand.url;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;

								// A null result here is reported below as ERROR_EXPANDING.
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					} // if

					
					// check if the expander was cancelled during playlist expansion
					if (!cancelled && expander != null && expander.isCancelled()) {
						// When the service flag is set, neither branch runs, so the only report is
						// the one sent above if the flag was already set before expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the broadcast is sent.
							AudioService.onPlaylistExpanded(playlist);

							// broadcast expanded playlist
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio574983_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist; // store local reference to playlist instance
								broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

								lbm.sendBroadcast(broadcastIntent);
							}

							// store the playlist to file
							if (saveAfterExpanding) {
								// Saving happens after the EXPANDED broadcast, so the status then
								// moves on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist; // store a local copy of playlist instance
				final String filename = intent.getStringExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME");

				// savePlaylist sets SAVING again, and turns a null playlist or filename into
				// ERROR_SAVING.
				savePlaylist(playlistToSave, filename);
				
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// ignored
			}
		}
	} // onHandleIntent

	
	/**
	 * Reads the file into a new PlaylistFile kept in the field, where a cancel can reach it. A
	 * Playlist is returned only when the load succeeds and the file is fresh. For example, with a
	 * limit of 86,400,000 ms, a file last modified 90,000,000 ms ago gives STALE and null. A
	 * negative age also counts as stale, and a limit of 0 accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
	    Playlist playlist = null;

	    this.playlistFile = new Playlist.PlaylistFile();
	    
	    if (playlistFile != null) {
	    	try {
	    		// The time is taken before loading, so time spent loading does not add to the
	    		// file's age.
	    		final long currentTimeMillis = System.currentTimeMillis();

	    		this.playlistFile.load(this, filename);

	    		if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
	    			// check if the playlist loaded from the local file is 'fresh' or 'stale'
	    			final long playlistAgeMillis = currentTimeMillis - this.playlistFile.lastModified;
	    			
	    			if (maxPlaylistAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = new Playlist(playlistFile, this);

	    				setStatus(PlaylistStatus.FRESH);

	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// do nothing 'playlist' will be set to null
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();

	    		// do nothing 'playlist' will be set to null
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }

	    return playlist;
	} // loadPlaylist

	
	/**
	 * Writes the playlist to an app-private file, replacing any earlier contents. Success
	 * broadcasts PLAYLIST_SAVED and returns early. Rejected input and any IOException fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

    		this.playlistFile = new Playlist.PlaylistFile(playlist);

    		if (this.playlistFile == null) {
    			return;
    		}

    		try {
    			// While the status is SAVING, onDestroy leaves this file state alone.
    			this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
    			DataOutputStream stream = null;

    			try {
    				stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));

    				this.playlistFile.write(stream);

    				this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
    			} catch (IOException e) {
    				this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;

    				// Rethrown so that the outer catch skips the success path.
    				throw e;
    			} finally {
    				// flush runs inside try and close inside finally, so the stream is closed even
    				// if flush throws.
    				if (stream != null) {
    					try {
    						stream.flush();
    					} finally {
    						stream.close();
    					}
    				}
    			}

    			setStatus(PlaylistStatus.SAVED);

    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(Audio574983_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", filename);

    			lbm.sendBroadcast(broadcastIntent);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist
	
	
	/**
	 * commit writes synchronously, so a reader in another component sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// store the status in local variable and shared preferences
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) { 
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	} // setStatus

	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(Audio574983_PlaylistManager.ACTION_PREFIX.substring(0, Audio574983_PlaylistManager.ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) 
			return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	} // getStatus
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	} // isExpanding

	/**
	 * Returns true only for LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	} // isLoadingOrExpanding
	
	/**
	 * Returns true only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding

	
	/**
	 * A max age of 0 means the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio574983_PlaylistManager.ACTION_PREFIX + "action.LOAD", null, context, Audio574983_PlaylistManager.class);
		
		intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	} // createLoadIntent

	
	/**
	 * Carries the current status so receivers can tell which stage failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// broadcast error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio574983_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null)
			broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.FILENAME", playlistFilename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.callarex.kicau.burung.perkutut.lokal.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		lbm.sendBroadcast(broadcastIntent);
	} // broadcastError
	
	
	/**
	 * Lets receivers build action names, for example the prefix plus "broadcast.ERROR".
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	} // getActionPrefix
}
