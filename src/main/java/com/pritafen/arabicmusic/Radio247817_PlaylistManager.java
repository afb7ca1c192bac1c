/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus. Expand and save work on the static current playlist, so a successful load or a
 * setCurrentPlaylist call must come first. Cancel requests are handled on the main thread in
 * onStartCommand. They flag the running loader or expander instead of waiting in the queue.
 */
package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, save and expand playlists
 */
public class Radio247817_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix for every action and broadcast name and also as the SharedPreferences
     * file name; extras use the separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_NAME = "com.pritafen.arabicmusic.Radio247817.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.pritafen.arabicmusic.PlaylistManager.extra";
    
    // Actions
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    // Values passed in intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    
    // SharedPreference file and keys
    private static final String PREFERENCES_FILE_NAME = PACKAGE_NAME;
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".broadcast";
    
    // Local broadcasts
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    
    // The playlist that has been loaded
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the same value is mirrored to preferences by updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel the current operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Used to cancel the task
    private volatile boolean cancelled;

    /**
     * The string becomes the name of the IntentService worker thread.
     */
    public Radio247817_PlaylistManager() {
        super("Radio247817_PlaylistManager");
    }
    
    /**
     * Get the prefix for intent action values that can be sent to
     * the PlaylistManager.
     */
    public static String getActionPrefix() {
    	// Every ACTION_ constant starts with this value, e.g. the load action is this prefix
    	// followed by "action.LOAD".
    	return PACKAGE_NAME + '.';
    }

    /**
     * Keep track of the playlist when it is loaded or created (e.g. if the playlist is expanded
     * before being saved, the expanded playlist is set as the new currentPlaylist)
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static, so the value is shared by all service instances and outlives a destroyed service
    	// for as long as the process lives.
    	currentPlaylist = playlist;
    }
    
    /**
     * Get the current playlist, i.e. the one the user is expecting to interact with,
     * either the one that was loaded from storage or the version that was modified
     * and expanded after it was loaded
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Writes the field first and then commits to preferences. Once this returns, readStatus from
     * any component sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	storeStatus(PREFERENCES_KEY_STATUS, newStatus);
    }

    /**
     * Send a notification that the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends the status field as it is at call time, so callers update the status before calling;
     * null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void storeStatus(String key, PlaylistStatus status_) {
        // commit() writes synchronously; this only runs on the worker thread, not the main thread.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status_.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
        	// The stored string must be a PlaylistStatus name, since valueOf throws
        	// IllegalArgumentException for any other text.
        	return PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * Reads preferences rather than the field, so an Activity can check progress without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is flagged
		// CANCELLED. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Create an intent to load a playlist
	 * @param filename filename to load from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio247817_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, overriding the one-day default that
		// onHandleIntent uses when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from storage.
	 * @param filename filename to load from
	 * @param maxAgeMillisecs maximum age the stored version may have. If the stored version 
	 * is older than this time, the status is set to STALE and nothing is returned. Set to 0 
	 * or less to accept a playlist of any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stores one outcome per call: FRESH with a non-null playlist, or STALE, NOT_FOUND or
		// ERROR_LOADING with null. The caller builds the broadcast from that.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure ERROR_LOADING is stored and null is
				// returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Couldn't load playlist
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Playlist loaded
					long playlistAgeMilliSecs = loadTime - loader.timestamp;
					// Example: with a max age of 86400000 and loadTime minus timestamp equal to
					// 90000000, the playlist is STALE and null is returned. A timestamp later than
					// loadTime gives a negative age, which is also STALE.
					if (maxAgeMillisecs > 0
							&& (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMillisecs)) {
						// Playlist is too old (or has invalid creation date)
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Use this playlist
						playlist = loader.createPlaylist(this);
						// The status is FRESH before AudioService is told, so a status poll from
						// its callback already sees the load as done.
						updateStatus(PlaylistStatus.FRESH);

						// Send this to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the SAVING state and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being written. While the status is SAVING,
			// onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    	
    }

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			String action = workIntent.getAction();
			    
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a stored playlist older than one day (86400000 ms) is
				// treated as STALE.
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, so a cancel overrides whatever status the
				// load stored, even FRESH. A cancelled expander left from an earlier expand also
				// counts here.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Broadcast to listeners, if there are any
						if (playlist != null) {
				        	Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Set before sending so that receivers calling getCurrentPlaylist get
				    		// the playlist named by this broadcast.
				    		setCurrentPlaylist(playlist);
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast the playlist could not be loaded for some reason
			        	Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING
			    		// (also when the loader failed or was cancelled).
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set first so isExpanding reports true while the resource arrays are read and the
				// tracks are built.
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied. 0 is no valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    // Catches a cancel that arrived before any expansion work started.
				    if (cancelled) {
				    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	return;
				    } else {
						if (playlist != null) {
				            Resources resources = getResources();
				            if (resources != null) {
					            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
						            String[] stationFiles = resources.getStringArray(filesResId);
						            String[] stationTitles = resources.getStringArray(titlesResId);
						            String[] stationDescriptions = resources.getStringArray(descriptionsResId);
						            String[] stationTrackTypes = resources.getStringArray(trackTypeResId);
						            // Copies the playlist metadata so that the built playlist
						            // keeps the same description, version, author, cover and
						            // folder as the original.
						            expander.description = playlist.description;
						            expander.version = playlist.version;
						            expander.author = playlist.author;
						            expander.coverUrl = playlist.coverUrl;
						            expander.audioFolder = playlist.audioFolder;
						            
						            // Tell the expander to start expanding
						            expandedPlaylist = expander.addTracks(stationFiles, stationTitles, stationDescriptions, stationTrackTypes).build();
								}
				            }
						}
				    }
				    
					// Catches a cancel made on the main thread while addTracks or build was
					// running.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								// Broadcast the playlist is expanded
								Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// The expanded playlist becomes current, so a later save, or the
					    		// save just below, writes it rather than the loaded one.
					    		setCurrentPlaylist(expandedPlaylist);
					    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    	broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
					    	broadcastError(null, playlistId);
							// Returning here means a failed expansion is never saved.
							return;
						}
						// Runs after the EXPANDED broadcast, so listeners then also see SAVING
						// followed by SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// Reached when no playlist has been loaded or set yet; the error broadcast
					// then carries neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING when
				// the playlist or filename is unusable.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, before it is
		// queued. This lets a cancel reach the operation currently running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
