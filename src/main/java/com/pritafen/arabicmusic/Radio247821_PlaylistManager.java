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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand() instead. Every status change is also written to shared preferences, so the
 * static isXxx() checks can read it without a service instance.
 */
public class Radio247821_PlaylistManager extends IntentService 
{			
	// max age of given playlist (if not provided) = 1 day
	private final static long MAX_PLAYLIST_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L;			
	
	// name of the shared preferences holding the status
	private final static String PERSISTED_PREFERENCES_NAME = "com.pritafen.arabicmusic.Radio247821.PlaylistManager";
	
	// shared preferences key of the status
	private final static String SHARED_PREF_KEY_STATUS = "STATUS";
	
	// actions handled by the playlist manager
	private static final class Actions
	{
		/**
		 * These action strings all start with getActionPrefix(), so a caller can build or match
		 * them from that prefix.
		 */
		static final String LOAD = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.CANCEL";
	}
	
	// intent extras
	private static final class Extras
	{
		/**
		 * Extras use a different prefix from actions and broadcasts, so getActionPrefix() cannot
		 * be used to build them.
		 */
		static final String FILENAME = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	// broadcasts sent by the playlist manager
	private static final class Broadcasts
	{
		static final String PLAYLIST_SAVED = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.ERROR";
		static final String PLAYLIST_LOADED = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	}
	
	// currently loaded playlist
	private static Playlist currentPlaylist;
	
	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// cancellation flag - only for loading and expanding
	private volatile boolean cancelled;
	
	// loader used for loading and saving
	private volatile Playlist.PlaylistLoader loader;
	
	// expander used for expanding
	private volatile Playlist.PlaylistExpander expander;

	// used for broadcasting
	private LocalBroadcastManager broadcaster;
		
	// constructor
	public Radio247821_PlaylistManager() 
	{
		// The name given here is used for the worker thread that runs onHandleIntent().
		super("Radio247821_PlaylistManager");
	}
	
	// creates "load playlist" intent with no max age
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// specify max age of acceptable loaded playlist (0 = any age)
		final long maxAge = 0;
		
		// create intent
		Intent intent;
		// Names this class explicitly, so the intent is delivered to this service and not resolved
		// by action.
		intent = new Intent(Actions.LOAD, null, context, Radio247821_PlaylistManager.class);
		
		// add filename and max age to intent
		intent.putExtra(Extras.FILENAME, playlistFilename);
		// A value of 0 turns off the age check in loadPlaylist(). If this extra were left out,
		// onHandleIntent() would fall back to one day (24*60*60*1000 = 86,400,000 ms).
		intent.putExtra(Extras.MAX_AGE_MILLISECS, maxAge);
		
		return intent;
	}
	
	// load playlist
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
	{		
		// playlist to be returned
		Playlist playlist = null;
		
		// create playlist loader
		loader = new Playlist.PlaylistLoader();				
		if (loader == null)
		{			
			// should never happen since Playlist is not abstract
			return null;
		}
		
		// The age is measured from a time taken before the file is read. With now = 1,000,000 and
		// timestamp = 900,000 the age is 100,000 ms. A negative age, meaning the timestamp is
		// in the future, also counts as stale when maxAge > 0. A cancelled or failed load returns
		// null without changing the status.
		try 
		{
			// get current system time
			long nowMilliSecs = System.currentTimeMillis();
			
			// load playlist from file
			loader.load(this, playlistFilename);
			
			// if loading has been cancelled or has failed
			if (loader.isCancelled() || loader.hasFailed())
			{
				// No more work to do since loader has been cancelled or there was an error
				return playlist;
			}
			
			// compute playlist age
			long playlistAgeMilliSecs = nowMilliSecs - loader.timestamp;
			
			// if max age of acceptable playlist is positive number and
			// loaded playlist is too old or has invalid age
			if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0L	|| playlistAgeMilliSecs > maxAgeMilliSecs))										
			{			
				// update playlist status
				setStatus(PlaylistStatus.STALE);
				
				// No playlist to be returned since it's too old or has invalid age
				return playlist;
			}
		
			// try to retrieve playlist
			playlist = loader.createPlaylist(this);
			
			// update playlist status
			setStatus(PlaylistStatus.FRESH);
					
			// update auto-advance info					
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) // file not found
		{
			// update playlist status
			setStatus(PlaylistStatus.NOT_FOUND);
		} 		
		catch (IOException e) 
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first. Only
			// other IO errors reach this block and become ERROR_LOADING.
			e.printStackTrace();
			
			// update playlist status
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
					
		// return loaded playlist (or null if there was an error)
		return playlist;
	}

	// returns status saved in shared preferences
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has ever been stored. A stored string must be a
		// PlaylistStatus constant name, because valueOf() throws on anything else.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences;		
		sharedPreferences = context.getSharedPreferences(PERSISTED_PREFERENCES_NAME,
													     Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains(SHARED_PREF_KEY_STATUS))
		{
			// get status
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString(SHARED_PREF_KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name()));			
		}
		
		return result;
	}
	
	// used for playlist manager actions and broadcasts
	public static String getActionPrefix() 
	{
		// Shared by actions and broadcasts only. Extras do not start with this prefix.
		return "com.pritafen.arabicmusic.Radio247821.PlaylistManager.";
	}

	// sets current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		// This is a static field, so the playlist outlives the service instance and is seen by
		// every caller of getCurrentPlaylist().
		currentPlaylist = playlist;		
	}
	
	// saves playlist to file
	private void savePlaylist(Playlist playlistToSave, 
							  String playlistFilename)
	{
		// if playlist or filename missing
		if (playlistToSave == null || playlistFilename == null || 
			"".equals(playlistFilename))
		{
			// update playlist status
			setStatus(PlaylistStatus.ERROR_SAVING);			
		
			// broadcast error message
			broadcastError(playlistFilename, null);
			
			// A null or empty filename ends here, before any loader is created.
			return;
		}
		
		// update playlist status
		setStatus(PlaylistStatus.SAVING);
		 
		// create playlist loader
		loader = new Playlist.PlaylistLoader(playlistToSave);		
		if (loader == null) 
		{
			// should never happen since Playlist is not abstract
			return;
		}
			
		// try to save playlist to file
		try 
		{
			// The status is already SAVING, which keeps onDestroy() from cancelling this loader
			// while the save is running.
			loader.save(this, playlistFilename);
			
			// update playlist status
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast "saved" message			
			broadcastPlaylistSaved(playlistFilename);
			
			return;
		}
		catch (IOException e) 
		{
			// Falls through to the error status and error broadcast below.
			e.printStackTrace();			
		}
			
		// saving failed: update playlist status
		setStatus(PlaylistStatus.ERROR_SAVING);			
	
		// broadcast error message
		broadcastError(playlistFilename, null);			
	}
	
	// updates current status and saves it in shared preferences
	private void setStatus(PlaylistStatus statusToSet) 
	{
		// update status
		status = statusToSet;

		// save status in shared preferences
		saveStatus(SHARED_PREF_KEY_STATUS, statusToSet);		
	}

	// prepares and sends playlist saved broadcast message 
	// used by activity to update table rows containing
	// playlist
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		// create intent with "saved" broadcast string		
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		// Because the intent carries this category, receivers only match it if their IntentFilter
		// also lists DEFAULT. The same applies to every broadcast sent here.
		intent.addCategory("android.intent.category.DEFAULT");		

		// add playlist filename
		intent.putExtra(Extras.FILENAME, playlistFilename);
		
		// broadcast
		broadcaster.sendBroadcast(intent);		
	}	
	
	// saves current status in shared preferences
	private void saveStatus(String key, PlaylistStatus statusToSet)
	{
		// create/get shared preferences
		SharedPreferences sharedPreferences;		
		sharedPreferences = getSharedPreferences(PERSISTED_PREFERENCES_NAME,
											     Context.MODE_PRIVATE);				
		if (sharedPreferences != null)
		{												
			// save status to shared preferences
			SharedPreferences.Editor editor;
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, statusToSet.name());
				// commit() writes to disk before it returns. This blocks the calling thread, but
				// the status is stored once the call completes.
				editor.commit();				
			}
		}			
	}
	
	// broadcasts error message
	private void broadcastError(String playlistFilename, String playlistId)
	{
		// create intent with "error" broadcast string		
		Intent intent = new Intent();
		// The STATUS extra carries whatever status was set just before this call. Callers
		// therefore call setStatus() first.
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory("android.intent.category.DEFAULT");	

		// add status
		intent.putExtra(Extras.STATUS, status.name());
		
		// add playlist filename
		if (playlistFilename != null)
		{
			intent.putExtra(Extras.FILENAME, playlistFilename);
		}
		
		// add playlist id
		if (playlistId != null)
		{
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		
		// broadcast err message
		broadcaster.sendBroadcast(intent);		
	}	
	
	// returns currently loaded playlist (or null if there isn't one)
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	// returns true if playlist is already expanding
	static boolean isExpanding(ContextWrapper context)
	{
		// read status from shared preferences
		PlaylistStatus playlistStatus = readStatus(context);
		
		// if playlist is expanding
		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			// playlist is already expanding
			return true;
		}
				
		// playlist is not already expanding
		return false;	
	}

	// verifies if playlist is already loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// read status from shared preferences
		PlaylistStatus playlistStatus = readStatus(context);
		
		// if playlist is loading or expanding
		if (playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING)
		{
			// playlist is already being loaded or expanded
			return true;
		}
				
		// no expanding in progress
		return false;	
	}

	// verifies if playlist is already saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		// read status from shared preferences
		PlaylistStatus playlistStatus = readStatus(context);
		
		// if playlist is saving or expanding
		if (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING)
		{
			// playlist is already being saved or expanded
			return true;
		}
				
		// no saving or expanding in progress
		return false;	
	}

	// during service creation
	@Override
	public void onCreate() 
	{
		// Must run before any onHandleIntent(), since every broadcast goes through this instance.
		super.onCreate();

		// retrieve a local broadcast instance (to be used for sending
		// notifications)
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	// called when the service is no longer used and is being destroyed		
	@Override
	public void onDestroy() 
	{
		// cancel any ongoing work except saving
		
		// if playlist manager is not saving
		if (status != PlaylistStatus.SAVING &&
			// and playlist loader is not null
			loader != null &&
			// and playlist loader is still pending or running
			(loader.isPending() || loader.isRunning()))
		{
			// request cancellation of playlist loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;								
		}
		
		// The loader check above skips SAVING because the same loader field also holds the saving
		// loader. The expander is cancelled whatever the status.
		if (
			// if playlist expander is not null and			
			expander != null &&
			// playlist expander is still pending or running
			(expander.isPending() || expander.isRunning()))
		{			
			// request cancellation of expanding
			expander.cancel();
		}
		
		// delegate to superclass
		super.onDestroy();	
	}

	// override of IntentService's onHandleIntent()
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// if intent present
		if (intent != null)
		{						
			// get action specified in intent			
			final String action = intent.getAction();			
			
			// if action is "load playlist"
			if (Actions.LOAD.equals(action)) 
			{
				// update loading status
				setStatus(PlaylistStatus.LOADING);				
				
				// get name of playlist to load
				String playlistFilename = intent.getStringExtra(Extras.FILENAME);
								
				// get max age of acceptable playlist
				long maxAgeMilliSecs = 
					intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 
										           MAX_PLAYLIST_AGE_MILLISECS_DEFAULT);
				
				// if filename missing
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					// update playlist status
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// broadcast error message
					broadcastError(playlistFilename, null);
					
					// FILENAME is left out of the error broadcast when it is null.
					return;
				}
				
				// load playlist from file
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
				
				// if loading has been cancelled
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
					)
				{
					// update playlist status
					setStatus(PlaylistStatus.CANCELLED_LOADING);		
				
					// broadcast error message
					broadcastError(playlistFilename, null);
				}
				// if there is an error or the playlist is stale
				else 
				if (playlist == null)
				{
					// Note: this may happen either because of error or because
					// the loaded playlist has expired. If loading has been cancelled,
					// playlist is also null but this is handled above!					
					
					// create intent with "not-loaded" broadcast string		
					Intent notLoadedIntent = new Intent();
					// Reached with status STALE, NOT_FOUND or ERROR_LOADING. The status is still
					// LOADING when the loader failed without an exception. The STATUS extra lets
					// receivers tell these cases apart.
					notLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");		

					// add playlist status							
					notLoadedIntent.putExtra(Extras.STATUS, status.name());
					
					// add playlist filename
					notLoadedIntent.putExtra(Extras.FILENAME, playlistFilename);

					// broadcast not-loaded message
					broadcaster.sendBroadcast(notLoadedIntent);
				}				
				// otherwise return loaded playlist
				else
				{
					// prepare and send playlist loaded message 
					// (used by activity to update ui) 
					broadcastPlaylistLoaded(playlistFilename, playlist);
				}								
			} 
			// if action is "expand playlist"
			else if (Actions.EXPAND.equals(action)) 
			{
				// update expanding status
				setStatus(PlaylistStatus.EXPANDING);				
				
				// get current playlist
				Playlist playlistToExpand = getCurrentPlaylist();
				
				// if playlist missing
				if (playlistToExpand == null)
				{
					// update playlist status
					setStatus(PlaylistStatus.ERROR_EXPANDING);		
						
					// broadcast error message
					broadcastError(null, null);
					
					// EXPAND only works on the playlist already set as current, for example by a
					// successful LOAD.
					return;
				}
				
				// keep playlist id for the response, even if currentPlaylist
				// is reset in the meantime
				String playlistId;
				playlistId = playlistToExpand.id; 

				// get arrays of files and titles
				final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				// All four ids must be supplied. The default 0 is not a valid resource id, so
				// getStringArray() would throw Resources.NotFoundException.
				final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				
				// get specified filename (used after saving expanded playlist) 				
				String playlistFilename = intent.getStringExtra(Extras.FILENAME);
				
				// get flag indicating whether or not to save playlist after expanding 
				boolean saveAfterExpanding = 
					("".equals(playlistFilename) ? false : 
						intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));				

				// expand playlist
				Playlist playlist = null;							
				
				// if playlist has been cancelled
				if (cancelled)
				{
					// update playlist status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
						
					// broadcast error message
					broadcastError(null, playlistToExpand.id);						
				}				
				else
				{
					// get resources from context
					Resources resources = getResources();
					// If resources or the expander are missing, playlist stays null and
					// ERROR_EXPANDING is reported below.
					if (resources != null)
					{						
						// create playlist expander
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
															 	playlistToExpand.name);
						if (expander != null)
						{
							// get track files 
							String[] trackFiles = resources.getStringArray(filesResId);

							// get track titles
							String[] trackTitles = resources.getStringArray(titlesResId);
							
							// get track descriptions
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							
							// get track types
							String[] trackTypes = resources.getStringArray(trackTypesResId);						
													
							// pass playlist info to be used by expander						
							expander.description = playlistToExpand.description;
							// These fields are not passed to the constructor, so they are copied
							// here to carry them into the expanded playlist.
							expander.imageName = playlistToExpand.imageName;
							expander.category = playlistToExpand.category;
							expander.language = playlistToExpand.language;
							expander.audioFolder = playlistToExpand.audioFolder;
							
							// expand playlist
							playlist = expander.addTracks(trackFiles, trackTitles, 
														trackDescriptions, trackTypes).build();
						} 
					}
				}				
				
				// if expanding has been cancelled				
				if (expander != null && expander.isCancelled())
				{
					// update playlist status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
						
					// broadcast cancellation error message
					broadcastError(null, playlistId);					
				}
				else 
				if (playlist != null)
				{					
					// update playlist status					
					setStatus(PlaylistStatus.EXPANDED);
					
					// update auto-advance info					
					AudioService.onPlaylistExpanded(playlistToExpand);					
					
					// prepare and send playlist expanded message 
					// (used by activity to update ui)
					broadcastPlaylistExpanded(playlist);
				
					// save playlist (if required)
					if (saveAfterExpanding)
					{
						// savePlaylist() sets SAVING and then SAVED or ERROR_SAVING, so the stored
						// status no longer reads EXPANDED afterwards.
						savePlaylist(playlist, playlistFilename);
					}
				}
				else if (!cancelled)
				{				
					// update playlist status					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast error message
					broadcastError(null, playlistId);					
				}				
			}
			// if action is "save playlist"
			else 
			if (Actions.SAVE.equals(action)) 
			{
				// update saving status
				setStatus(PlaylistStatus.SAVING);
				
				// get playlist to save
				Playlist playlist = getCurrentPlaylist();										
				
				// get name of playlist to save
				String playlistFilename = intent.getStringExtra(Extras.FILENAME);
				
				// save playlist to file
				savePlaylist(playlist, playlistFilename);			
			}
			// if action is "cancel"
			else 
			if (Actions.CANCEL.equals(action)) 
			{
				// do nothing here since cancellation is handled in onStartCommand()
			}
		}
	}

	// override of Service's onStartCommand()
	// the cancel intent is handled here, before it is queued, so that
	// ongoing loading or expanding can be cancelled right away
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		// if intent present
		if (intent != null)
		{						
			// get action specified in intent			
			final String action = intent.getAction();
			
			// if action is "cancel"
			if (Actions.CANCEL.equals(action)) 
			{
				// set a flag to be checked by playlist loading and expanding
				cancelled = true;
				
				// cancel loading if any in progress
				if (loader != null)
				{
					// request cancellation of loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;								
				}				
				
				// cancel expander if any in progress
				if (expander != null)
				{
					// request cancellation of expanding
					expander.cancel();
				}
								
				// stop service
				stopSelf();
			}
		}
		
		// CANCEL is still handed to the superclass and queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);	
	}
	
	// prepares and sends playlist loaded message 
	// used by activity to update ui
	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist)
	{
		// Does nothing for a null playlist, leaving the current playlist unchanged. The current
		// playlist is set before the broadcast, so receivers that call getCurrentPlaylist() see
		// the new one.
		if (playlist != null)
		{		
			// create intent with "loaded" broadcast string
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_LOADED);
			intent.addCategory("android.intent.category.DEFAULT");
			
			// set playlist as the currently-loaded one
			setCurrentPlaylist(playlist);
			
			// add playlist filename
			intent.putExtra(Extras.FILENAME, playlistFilename);		
			
			// add playlist id
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
	
			// broadcast
			broadcaster.sendBroadcast(intent);
		}
	}
	
	// prepares and sends playlist expanded message 
	// used by activity to update ui
	private void broadcastPlaylistExpanded(Playlist playlist)
	{	
		// Same order as for loading: the current playlist is set before broadcasting, and a null
		// playlist sends nothing.
		if (playlist != null)
		{		
			// create intent with "expanded" broadcast string
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
			intent.addCategory("android.intent.category.DEFAULT");
	
			// set playlist as the currently-loaded one
			setCurrentPlaylist(playlist);
			
			// add playlist id
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
	
			// broadcast
			broadcaster.sendBroadcast(intent);
		}		
	}
}
