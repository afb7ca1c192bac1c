/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose action names start with ACTION_PREFIX. A
 * LOAD reads a playlist file, publishes it as the static sharedPlaylist and tells AudioService. An
 * EXPAND builds a full playlist from that shared one plus string-array resources named in the
 * intent, and can save it afterwards. A SAVE writes sharedPlaylist to a file. Each step records a
 * PlaylistStatus in SharedPreferences so the static isLoading, isSaving and isExpanding checks
 * work without a service instance, while a CANCEL intent is acted on in onStartCommand on the main
 * thread by flagging the worker's loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio247820_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcast names are built by appending to this prefix; with its final dot
	 * removed it also names the SharedPreferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.";
	/**
	 * Prefix for every intent extra key read or written here.
	 */
	private static final String EXTRA_PREFIX = "com.pritafen.arabicmusic.PlaylistManager.extra.";

	/**
	 * Static so the playlist outlives a service instance: LOAD and EXPAND store their result here,
	 * EXPAND and SAVE read from it, and setCurrentPlaylist lets other code set it directly.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
	 * volatile; once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy can mark the running
	 * load, or save, as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so updateStatus must run before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Radio247820_PlaylistManager() {
		super("Radio247820_PlaylistManager");
	}

    /**
     * Creates an intent that asks this service to perform the load action. If
     * the service is already performing a task this action will be queued.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The zero max age written below turns off the staleness check in loadPlaylist, because
        // that check only applies to a positive limit.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Radio247820_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without being cancelled or failing and is
     * young enough; otherwise it returns null with the status left at STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // create an instance of the playlistLoader because we support cancellation (see onDestroy())
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
        	if(playlistLoader != null) {
                // Taken before the load, so the age is measured against the time the request
                // started.
                long now = System.currentTimeMillis();
            	playlistLoader.load(this, playlistFilename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before now, the elapsed time exceeds the limit, so the status becomes
                    // STALE and null is returned; a timestamp in the future gives a negative
                    // elapsed time and is treated as stale too.
                    long elapsedTimeMillis = now - playlistLoader.timestamp;
                    if(maxAgeMillis > 0 && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent runs its cancellation
                        // check and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
        	}
        } catch (FileNotFoundException e) {
        	// FileNotFoundException is caught ahead of its superclass IOException, so a missing
        	// file reports NOT_FOUND rather than ERROR_LOADING.
        	updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
    }
    /**
     * Reads the same preferences file that persistStatus writes, so any component can query the
     * status; UNKNOWN comes back when nothing is stored yet, and stored values are enum names that
     * valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(ACTION_PREFIX
                .substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on; the next successful LOAD or EXPAND
     * overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Sets SAVING, then either SAVED plus a PLAYLIST_SAVED broadcast or ERROR_SAVING plus an ERROR
     * broadcast; a null playlist or a null or empty file name goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if(playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Reassigning the shared loader field lets onDestroy see this save loader, and its
            // SAVING status check keeps that loader from being marked cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
            	try {
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
    		        // broadcast success
                    broadcastPlaylistSaved(fileName);
                    // Returning here skips the failure branch below, which is reached only after
                    // an IOException.
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
                
            	updateStatus(PlaylistStatus.ERROR_SAVING);
		        // broadcast failure
                broadcastError(fileName, null);
            }
    	} else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // no filename to save to
            broadcastError(fileName, null);
        }        	
    }
    /**
     * The field and the persisted copy change together, so readers inside and outside the service
     * agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /** Persists the current status using SharedPreferences.
     */
    private void persistStatus(String extra, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(ACTION_PREFIX
                .substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor sharedEditor = sharedPref.edit();
            if(sharedEditor != null) {
                sharedEditor.putString(extra, status.name());
                // commit writes synchronously, so the new status is stored before the caller
                // broadcasts; this runs on the worker thread.
                sharedEditor.commit();
            }
        }
    }
    /**
     * Carries the current status so receivers can tell which step failed; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if(playlistFilename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        if(playlistName != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistName);
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast goes through it;
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure we interrupt any reads and stop in case we have been cancelled
        if(status != PlaylistStatus.SAVING && playlistLoader != null
        		&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Only a loader that is pending or running, and not in a save (status SAVING), is
            // marked cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // make sure we interrupt the expander and stop in case we have been cancelled
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently from
	 * other application logic. So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOAD sets LOADING, checks the file name, loads, and then sends exactly one
                // broadcast: ERROR (no name or cancelled), PLAYLIST_NOT_LOADED or PLAYLIST_LOADED.
                updateStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A missing extra gives one day, 24*60*60*1000 = 86,400,000 ms; intents from
                // createLoadIntent carry 0 and so are never treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        24*60*60*1000);
				if(null == playlistFilename || "".equals(playlistFilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
                    // no filename to load from
                    broadcastError(playlistFilename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// check if we've been interrupted from the above
				if(cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancel can arrive during the load, through the flag or the loader state
                    // set by onStartCommand, so this check follows loadPlaylist and replaces
                    // whatever status it set.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast failure
                    broadcastError(playlistFilename, null);
					return;
				}
				// The status extra here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING or LOADING.
				if(playlist == null) {
                    // broadcast failure
					Intent intent2 = new Intent();
					intent2.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					intent2.putExtra(EXTRA_PREFIX + "FILENAME",
							playlistFilename);
					broadcaster.sendBroadcast(intent2);
				} else {
                    // broadcast success
					if(playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						sharedPlaylist = playlist;
						intent2.putExtra(EXTRA_PREFIX + "FILENAME",
								playlistFilename);
						intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(intent2);
	                }
	            }
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                final Playlist shallowPlaylist;
                // EXPAND needs sharedPlaylist from an earlier LOAD or setCurrentPlaylist; without
                // it the request fails at once with ERROR_EXPANDING.
                updateStatus(PlaylistStatus.EXPANDING);

                shallowPlaylist = sharedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String playlistFilename;
                final int arrayIdFiles;
                final int arrayIdTitles;
                final int arrayIdDescription;
                final int arrayIdTrackTypes;
                final boolean saveAfterExpanding;
				if(null == shallowPlaylist) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast failure
                    broadcastError(null, null);
                    return;
				}
                playlistId = shallowPlaylist.id;
                // The four extras give ids of string-array resources and default to 0 when absent.
                arrayIdFiles = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                arrayIdTitles = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                arrayIdDescription = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                arrayIdTrackTypes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving needs the flag plus a file name other than the empty string; a null name
                // still yields true here, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast failure
                    broadcastError(null, shallowPlaylist.id);
                    playlist = null;
                    return;
                } else if (shallowPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                    	// The new expander gets the shallow playlist's id, title and metadata, and
                    	// then builds the full playlist from the resource arrays.
                    	playlistExpander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
						if (playlistExpander != null) {
							String[] paths = resources.getStringArray(arrayIdFiles);
							String[] names = resources.getStringArray(arrayIdTitles);
							String[] descriptions = resources.getStringArray(arrayIdDescription);
							String[] types = resources.getStringArray(arrayIdTrackTypes);

							playlistExpander.description = shallowPlaylist.description;
							playlistExpander.author = shallowPlaylist.author;
							playlistExpander.category = shallowPlaylist.category;
							playlistExpander.imageUrl = shallowPlaylist.imageUrl;
							playlistExpander.audioFolder = shallowPlaylist.audioFolder;
							playlist = playlistExpander.addTracks(paths,
									names, descriptions, types)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
                }
				// check if we've been interrupted from the above
				if(playlistExpander != null && playlistExpander.isCancelled()) {
                    // A cancel from onStartCommand can land during addTracks or build, so it is
                    // checked after them.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast failure
                    broadcastError(null, playlistId);
					return;
				}
				if(playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the shallow playlist, before sharedPlaylist is switched to
					// the expanded one below.
					AudioService.onPlaylistExpanded(shallowPlaylist);
					// broadcast success
					if(playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(intent2);
	                }
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast failure
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // SAVE writes whatever sharedPlaylist holds; savePlaylist sets SAVING again and
                // handles a null playlist or file name.
                updateStatus(PlaylistStatus.SAVING);
            	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            	// cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a CANCEL
        // takes effect while an earlier request is still running on the worker thread.
        if(intent != null
                && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // we've been cancelled
            cancelled = true;
            // stop the playlistLoader and the playlistExpander if they exist
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop ourselves
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
