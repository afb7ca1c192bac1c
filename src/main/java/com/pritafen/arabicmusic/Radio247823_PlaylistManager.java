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

/** Manages one or more Playlist objects via a background service. */
public class Radio247823_PlaylistManager extends IntentService
{
	/* INSTANCE FIELDS */
	/** The Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** The Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Indicates whether cancel has previously been requested for load or expand. */
	private volatile boolean cancelled;
	/** Broadcaster used to send broadcast messages. */
	private LocalBroadcastManager broadcaster;
	/** Current status of loading, saving and expanding operations. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* STATIC FIELDS */
	/** The most recently loaded playlist. */
	private static Playlist currentPlaylist;
	
	/** 
	 * Required default constructor. Passes configuration info to the instantiated base class.
	 */
	public Radio247823_PlaylistManager()
	{
		// The name is used for the IntentService worker thread that runs onHandleIntent.
		super("Radio247823_PlaylistManager");
	}
	
	/**
	 * Creates a new load Intent.
	 * @param context The Context from which the Intent will be sent.
	 * @param filename The name of the playlist file to load.
	 * @return The new load Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The action must match the LOAD check in onHandleIntent, which is built from the same
		// prefix.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Radio247823_PlaylistManager.class);
		
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
   		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
   		// onHandleIntent falls back to 86400000 ms (24 hours).
   		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename Name of the playlist file.
	 * @param maxAgeMilliseconds Playlists older than this value will not be loaded.
	 * @return The loaded Playlist, or null if loading failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		// Stays null on stale, missing, failed or cancelled loads. Callers treat null as "not
		// loaded".
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Get the current (UTC) time.
				final long utcNow = System.currentTimeMillis();
				// The clock is read before the read so the age is measured from when the load
				// started.
				loader.load(this, filename);
				
				// Unless the operation was cancelled, parse the file.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check the age of the file.
					final long diff = utcNow - loader.timestamp;
					
					// Skip older files.
					if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The status becomes FRESH only after createPlaylist returns. If it
						// throws, the status stays LOADING.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}	
				}
				// Don't do anything. The service is exiting because loading was cancelled.
			}
			catch (final FileNotFoundException e)
			{
				// File not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads a saved playlist status from persistent storage.
	 * @param activity Activity owning the persisted storage.
	 * @return The saved playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper activity)
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name and "STATUS" key must match what setStatus and saveStatus write.
		final SharedPreferences preferences = activity.getSharedPreferences
			("com.pritafen.arabicmusic.Radio247823.PlaylistManager", Context.MODE_PRIVATE);			
		if (preferences != null && preferences.contains("STATUS"))
		{
			// The stored string must be a PlaylistStatus constant name. Otherwise valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString
				("STATUS", PlaylistStatus.UNKNOWN.name()));	
		}

		return status;
	}
	
	/**
	 * Gets the action prefix used for intents.
	 * @return A prefix to apply to intent actions.
	 */
	public static String getActionPrefix()
	{
		// Shared by request actions and broadcast actions, so senders and receivers must use this
		// same prefix.
		return "com.pritafen.arabicmusic.Radio247823.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// The field is static, so the playlist outlives any one service instance while the process
		// lives.
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to a file.
	 * @param playlist The playlist to be saved.
	 * @param filename The playlist file to save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{		
		// Check required parameters...
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else 
		{
			// Mark the playlist as saving.
			setStatus(PlaylistStatus.SAVING);
			
			// Try to create a playlist loader/saver object using the playlist object 
			// parameter.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// SAVED is set and broadcast only if write returns without throwing.
					loader.save(this, filename);
					
					// Mark the playlist as saved.
					setStatus(PlaylistStatus.SAVED);
					
					// Notify clients.
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the current playlist status.
	 * @param status The playlist status.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The in-memory copy feeds broadcastError and onDestroy. The persisted copy feeds the
		// static is...() checks made from other components.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Sends a broadcast message when a playlist has been saved to file.
	 * @param filename The name of the saved playlist file.
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		// Add the file name.
   		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
   		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Saves the playlist status safely to persistent storage.
	 * @param name The name to use for the status when saving.
	 * @param status The playlist status.
	 */
	private void saveStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences
			("com.pritafen.arabicmusic.Radio247823.PlaylistManager", Context.MODE_PRIVATE);			
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();		
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message, which always includes the latest playlist status. The playlist
	 * filename and playlist id may also be included depending on what was provided as parameters.
	 * @param filename The name of the playlist file.
	 * @param playlistId Identifier of the playlist.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
    	
     	// Add the status name in all cases.
		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS", status.name());
		
    	// If filename is not null, then add it.
		if (filename != null)
			intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
    	
    	// If playlist id is not null, then add it.
    	if (playlistId != null)
    		intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Checks whether expansion is in progress.
	 * @param activity The activity owning the status to be checked.
	 */
	static boolean isExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether loading or expansion is in progress.
	 * @param activity The activity owning the status to be checked.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether saving or expansion is in progress.
	 * @param activity The activity owning the status to be checked.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Lifecycle callback for when the service is first created. */
	@Override
	public void onCreate()
	{
		super.onCreate(); 
		
		// Initialize the broadcaster.
		broadcaster = LocalBroadcastManager
			.getInstance(this);
	}
	
	/** Lifecycle callback for when the service is ready to be destroyed. */
	@Override
	public void onDestroy()
	{
		// If the playlist manager is not saving a file... 
		if (status != PlaylistStatus.SAVING)
		{
			// Then if it is loading a file, cancel the load.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If it is expanding a playlist, cancel the expansion.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/** Handles each intent sent to the service. */
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		// IntentService runs this on one worker thread, one intent at a time. The cross-thread
		// fields are volatile for that reason.
		if (intent != null)
        {
        	final String action = intent.getAction();

        	if ((getActionPrefix() + "action.LOAD").equals(action))
        	{
        		// Mark the playlist as loading.
        		setStatus(PlaylistStatus.LOADING);
        		
        		// Get the necessary parameters...
        		final String filename = intent.getStringExtra(
        			"com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
        		// Used only when the extra is absent. 86400000 ms = 24 hours.
        		final long maxAgeMilliseconds = intent.getLongExtra(
        			"com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			86400000L);
        		
        		// If a filename wasn't provided...
        		if (filename == null || "".equals(filename))
        		{
        			// Then mark the playlist as failed to load.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
        		// Otherwise try to load the playlist.
        		else
        		{ 
        			// Load the playlist, and if it loaded successfully...
        			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        			
        			// Cancellation wins even when a playlist was loaded, so a cancelled load is
        			// never published.
        			if (cancelled || 
        				(loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled()))
        			{
        				// Mark the playlist as cancelled.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			}
        			else if (playlist != null)
        			{
        				if (playlist != null)
        				{
        					// Notify clients.
        					final Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        					
        					// Set the current playlist.
        					currentPlaylist = playlist;
        					
        		        	// Add the filename / playlist id.
        		        	broadcastIntent.putExtra(
        		        		"com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        		        	broadcastIntent.putExtra(
        		            	"com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        		        	
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
        			}
        			// Otherwise mark the playlist as failed to load.
        			else
        			{
        				// Notify clients.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + 
							"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						
						// Add the status and filename.
						broadcastIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS", 
							status.name());
						broadcastIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", 
							filename);
						
						broadcaster.sendBroadcast(broadcastIntent);
        			}
        		}
        	}
        	else if ((getActionPrefix() + "action.EXPAND").equals(action))
        	{
        		// Mark the playlist as expanding.
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Try to get the current playlist.
        		final Playlist originalPlaylist = currentPlaylist;
        		
        		String playlistId = null;
        		if (originalPlaylist != null)
        		{
        			playlistId = originalPlaylist.id;
        			
        			// Get the necessary parameters...
        			final int filesArrayResId = intent.getIntExtra
        				("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", 0);
        			final int titlesArrayResId = intent.getIntExtra
    					("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
        			final int descriptionsArrayResId = intent.getIntExtra
						("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			final int trackTypesArrayResId = intent.getIntExtra
    					("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			final String filename = intent.getStringExtra
        				("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
        			// A null filename passes this test. savePlaylist then rejects it with
        			// ERROR_SAVING.
        			final boolean saveAfterExpanding = 
        				(!"".equals(filename) &&
        				intent.getBooleanExtra
            				("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        			
        			// Expand the playlist, and if it expanded successfully...
        			Playlist expandedPlaylist = null;
        			
        			if (cancelled)
        			{
        				// Mark the playlist as cancelled.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, originalPlaylist.id);
        			}
        			else if (originalPlaylist != null)
        			{
        				final Resources resources = getResources();
        				if (resources != null)
        				{
        					expander = new Playlist.PlaylistExpander
        						(originalPlaylist.id, originalPlaylist.name);
        					if (expander != null)
        					{
        						final String[] filesArray = resources.
                					getStringArray(filesArrayResId);
           					 	final String[] titlesArray = resources.
                					getStringArray(titlesArrayResId);
                				final String[] descriptionsArray = resources.
                					getStringArray(descriptionsArrayResId);
                				final String[] trackTypesArray = resources.
                					getStringArray(trackTypesArrayResId);
                				
                				// The playback state is carried over from the current playlist to
                				// the expander.
                				expander.position = originalPlaylist.position;
        						expander.repeat = originalPlaylist.repeat;
        						expander.shuffle = originalPlaylist.shuffle;
        						expander.settings = originalPlaylist.settings;
        						expander.audioFolder = originalPlaylist.audioFolder;

        						expandedPlaylist = expander.addTracks(filesArray, titlesArray, 
        							descriptionsArray, trackTypesArray).build();
        					}
        				}
        			}
        			
        			// Checked before success, so a cancelled expansion is never published even if
        			// a result exists.
        			if (expander != null && expander.isCancelled())
        			{
        				// Mark the playlist as cancelled.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			}
        			else if (expandedPlaylist != null)
        			{
        				// Mark the playlist as expanded.
        				setStatus(PlaylistStatus.EXPANDED);
        				
        				// Notify the audio service.
 						AudioService.onPlaylistExpanded(originalPlaylist);
        				
        				if (expandedPlaylist != null)
        				{
        					// Notify clients.
        					final Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction
        						(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        					
        					// Set the current playlist.
        					currentPlaylist = expandedPlaylist;
        					
        					// Add the playlist id.
        		        	broadcastIntent.putExtra(
        		            	"com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        		        	
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
        				
        				// If a save was requested...
        				if (saveAfterExpanding)
        				{
        					// Then attempt to save the playlist.
        					savePlaylist(expandedPlaylist, filename);
        				}
        			}
        			// Otherwise mark the playlist as failed to expand.
        			else if (!cancelled)
        			{
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}
        		}
        		// Otherwise handle the case of a missing current playlist.
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if ((getActionPrefix() + "action.SAVE").equals(action))
        	{
        		// Mark the playlist as saving.
        		setStatus(PlaylistStatus.SAVING);
        		
        		// Get the necessary parameters...
        		final Playlist playlist = currentPlaylist;
        		final String filename = intent.getStringExtra
    				("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
        		
    			// Save the playlist to the file.
            	savePlaylist(playlist, filename);
        	}
        	else if ((getActionPrefix() + "action.CANCEL").equals(action))
        	{
        		// Intent defaults to doing nothing; see onStartCommand() below for 
        		// canceling implementation.
        	}
        }
	}
		
	/** Lifecycle callback for the (re)start of the service. */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread, so it can reach a load or expansion running
			// on the worker.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
	        {
				// Mark the request as cancelled.
				cancelled = true;

				// Cancel the loader and expander.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancel checks.
				stopSelf();
	        }		
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
