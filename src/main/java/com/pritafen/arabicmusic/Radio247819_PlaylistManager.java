/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each job sets a PlaylistStatus that is kept both
 * in a field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can
 * query progress without a service instance. A successful load or expand stores its result in the
 * static loadedPlaylist, and a later EXPAND or SAVE works on that, so a load must happen first.
 * CANCEL is handled on the main thread in onStartCommand, where it flags the running loader or
 * expander and stops the service.
 */
package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.arabicmusic.Playlist.PlaylistExpander;
import com.pritafen.arabicmusic.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247819_PlaylistManager extends IntentService {
	/**
	 * Common prefix for the intent and broadcast action names below; getPrefix exposes it to other
	 * classes.
	 */
	private static final String PREFIX = "com.pritafen.arabicmusic.Radio247819.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.pritafen.arabicmusic.Radio247819.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	// 'in' extras
	private static final String EXTRA_PREFIX = "com.pritafen.arabicmusic.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// broadcast-only 'out' extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		
	// methods
	public static String getPrefix() {
		return PREFIX;
	}
	
	// intent actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// broadcast intent actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
		
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance; it is set just before the loaded or
	 * expanded broadcast is sent, so receivers can read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	    
    private LocalBroadcastManager broadcaster;
    
    public Radio247819_PlaylistManager() {
        super("Radio247819_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns the staleness check
     * off, so any saved playlist that loads is accepted.
     */
    static Intent createLoadIntent(Context context, String aFilename) {
    	Intent intent = new Intent(Radio247819_PlaylistManager.ACTION_LOAD, null, context, Radio247819_PlaylistManager.class);
		intent.putExtra(Radio247819_PlaylistManager.FILENAME, aFilename);
		intent.putExtra(Radio247819_PlaylistManager.MAX_AGE_MILLISECS, (long)0);
		return intent;
    }
    
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or failed; each case except cancelled or failed leaves its own status.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, aFilename);
					
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (age < 0) also counts as stale. Example: with a 24
					// h limit, a playlist expanded 25 h ago has age 90,000,000 > 86,400,000, so it
					// is STALE and null is returned.
					if (aMaxAgeMs > 0 && (age < 0 || age > aMaxAgeMs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// A Playlist is built only for a fresh file; loadedPlaylist itself is set
						// later, in broadcastPlaylistLoaded.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status written by putStatus, or UNKNOWN if nothing is stored yet; the stored
	 * string must be an enum constant name, which putStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper aWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aWrapper.getSharedPreferences(Radio247819_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Radio247819_PlaylistManager.STATUS)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(Radio247819_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return readStatus;
	}
		  	
  	static void setLoadedPlaylist(Playlist aPlaylist) {
  		Radio247819_PlaylistManager.loadedPlaylist = aPlaylist;
  	}

  	static Playlist getLoadedPlaylist() {
  		return Radio247819_PlaylistManager.loadedPlaylist;
  	}

  	static boolean isExpanding(ContextWrapper aWrapper) {
		return Radio247819_PlaylistManager.readStatus(aWrapper) == PlaylistStatus.EXPANDING;
  	}
  	
	static boolean isLoadingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus readStatus = Radio247819_PlaylistManager.readStatus(aWrapper);
		return (
			readStatus == PlaylistStatus.LOADING ||
			readStatus == PlaylistStatus.EXPANDING
		);
  	}
  	
  	static boolean isSavingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus readStatus = Radio247819_PlaylistManager.readStatus(aWrapper);
		return (
			readStatus == PlaylistStatus.SAVING ||
			readStatus == PlaylistStatus.EXPANDING
		);
  	}
  	
  	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
    	// A loader in use for saving is left alone, so destroying the service does not mark a save
    	// cancelled.
    	if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {    		
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio247819_PlaylistManager.ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(Radio247819_PlaylistManager.FILENAME);
            	// With no age extra the limit defaults to 24 hours (86,400,000 ms);
            	// createLoadIntent always sends 0 instead.
            	final long maxAgeMs = intent.getLongExtra(Radio247819_PlaylistManager.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	if (!"".equals(filename) && filename != null) {
            		// Load the saved playlist
            		Playlist playlist = loadPlaylist(filename, maxAgeMs);
                	// Any of the three cancel signals wins over the load result, even when a
                	// playlist was returned.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		if (playlist != null) {
	                		broadcastPlaylistLoaded(filename, playlist);
	    					return;
	    				}
	                	// Stale, missing or unreadable files end here; the status sent is STALE,
	                	// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
	                	// failure without throwing.
	                	Intent messageIntent = new Intent();
	    		        messageIntent.setAction(Radio247819_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    		        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        messageIntent.putExtra(Radio247819_PlaylistManager.EXTRA_STATUS, status.name());
	    		        messageIntent.putExtra(Radio247819_PlaylistManager.FILENAME, filename);
	    		        broadcaster.sendBroadcast(messageIntent);
                	}            	
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);	
            	}
            } else if (Radio247819_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Snapshot of the shared playlist; if nothing has been loaded or expanded yet, the
            	// branch at the end reports ERROR_EXPANDING with no filename or id.
            	Playlist currentPlaylist = Radio247819_PlaylistManager.loadedPlaylist;
            	if (currentPlaylist != null) {
	            	// Kept aside so the error broadcasts below can name the playlist.
	            	String playlistId = currentPlaylist.id;
            		int filesResId = intent.getIntExtra(Radio247819_PlaylistManager.FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(Radio247819_PlaylistManager.TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(Radio247819_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(Radio247819_PlaylistManager.TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(Radio247819_PlaylistManager.FILENAME);
            		// Saving needs the flag and a non-empty filename; a null filename still passes
            		// here, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = (
            			"".equals(filename) == false &&
            			intent.getBooleanExtra(Radio247819_PlaylistManager.SAVE_AFTER_EXPANDING, false)
            		);
            		Playlist playlist = null;
            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                	} else {
	            		if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes over the current playlist's metadata, then
								// appends tracks from four string-array resources read as parallel
								// arrays.
								expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
				            		final String[] files = res.getStringArray(filesResId);
				            		final String[] titles = res.getStringArray(titlesResId);
				            		final String[] descriptions = res.getStringArray(descriptionsResId);
				            		final String[] trackTypes = res.getStringArray(trackTypesResId);
				            		expander.title = currentPlaylist.title;
				            		expander.category = currentPlaylist.category;
				            		expander.description = currentPlaylist.description;
				            		expander.type = currentPlaylist.type;
				            		expander.audioFolder = currentPlaylist.audioFolder;
	
				    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				    			}
							}
	            		}
                	}
                	
                	// A cancel during addTracks is checked first, so a playlist built despite it
                	// is dropped.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(currentPlaylist);
    					broadcastPlaylistExpanded(playlist);
    					if (saveAfterExpanding) {
    						savePlaylist(playlist, filename);
    					}
    				} else if (!cancelled) {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);    					
    				}
            	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (Radio247819_PlaylistManager.ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(Radio247819_PlaylistManager.FILENAME);
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(Radio247819_PlaylistManager.loadedPlaylist, filename);
            } else if (Radio247819_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// CANCEL does its work in onStartCommand; by the time it reaches this queue
            	// nothing is left to do.
            	;
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        
        if (intent != null) {
        	final String action = intent.getAction();
        	if (Radio247819_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels a loader or expander
            	// still running or pending.
            	this.stopSelf();
            }
        }
        
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds a loader around the playlist and writes it to the file; any rejected argument or
	 * IOException falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy recognise, through the SAVING status, that
			// it is a save in progress.
			loader = new PlaylistLoader(aPlaylist);
			if (loader == null) {
				return;
			}
            try {
                loader.save(this, aFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(aFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }   
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}
	
	/**
	 * Keeps the field and the stored copy together, so the static readers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		putStatus(Radio247819_PlaylistManager.STATUS, aStatus);
	}
	   	
	private void putStatus(String aKey, PlaylistStatus aValue) {
		SharedPreferences prefs = getSharedPreferences(Radio247819_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(aKey, aValue.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}				
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(Radio247819_PlaylistManager.BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(Radio247819_PlaylistManager.EXTRA_STATUS, status.name());
        if (aFilename != null) {
			messageIntent.putExtra(Radio247819_PlaylistManager.FILENAME, aFilename);
		}
        if (aPlaylistId != null) {
			messageIntent.putExtra(Radio247819_PlaylistManager.PLAYLIST_ID, aPlaylistId);
		}
        broadcaster.sendBroadcast(messageIntent);
	}
	
	private void broadcastPlaylistLoaded(String aFilename, Playlist aPlaylist) {
		if (aPlaylist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(Radio247819_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio247819_PlaylistManager.loadedPlaylist = aPlaylist;
            messageIntent.putExtra(Radio247819_PlaylistManager.FILENAME, aFilename);
            messageIntent.putExtra(Radio247819_PlaylistManager.PLAYLIST_ID, aPlaylist.id);
            broadcaster.sendBroadcast(messageIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist aPlaylist) {
		if (aPlaylist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(Radio247819_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio247819_PlaylistManager.loadedPlaylist = aPlaylist;
            messageIntent.putExtra(Radio247819_PlaylistManager.PLAYLIST_ID, aPlaylist.id);
            broadcaster.sendBroadcast(messageIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String aFilename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(Radio247819_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(Radio247819_PlaylistManager.FILENAME, aFilename);
        broadcaster.sendBroadcast(messageIntent);
	}	
}
