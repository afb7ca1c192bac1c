/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers and broadcast receivers can
 * see how far the work has got. Results pass by reference through the static currentPlaylist. A
 * load stores the loaded playlist there, an expand reads it as the base and replaces it with the
 * expanded one, and a save writes whatever it holds. Expand and save therefore need a prior load
 * or setCurrentPlaylist call. Cancel requests are handled in onStartCommand as they arrive,
 * instead of waiting in the queue.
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
 * A service that loads and saves playlists in the background.
 */
public class Audio451651_PlaylistManager extends IntentService {

  // Actions.
  private static final String ACTION_PREFIX = "com.pritafen.arabicmusic.Audio451651.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // Intent signals.
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  // Intent param names.
  private static final String PARAM_PREFIX = "com.pritafen.arabicmusic.PlaylistManager.extra.";
  private static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
  private static final String PARAM_MAX_AGE_MILLIS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
  private static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
  private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
  private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
  private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
  private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
  
  // Preferences.
  private static final String APP_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PREF_STATUS = "STATUS";
  
  // Default maximum age of playlist file cache in milliseconds (one day). A value of 0 or
  // less loads without checking if stale.
  private static final long MAX_CACHED_PLAYLIST_AGE_MILLIS = 24 *  60 * 60 * 1000;  
  
  
  // Instance fields
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The loader and expander are written on the worker thread and read on the main thread by
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
   * setStatus must run before they do.
   */
  private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel request and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  
  // Passing data by reference
  private static Playlist currentPlaylist;  
  
  
  /**
   * Helper for creating the intent to load a playlist.
   * @param context
   * @param filename
   * @return the intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Passing 0 as the maximum age turns off the staleness check in loadPlaylist, so a load
    // started through this intent never ends as STALE.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio451651_PlaylistManager.class);
    intent.putExtra(PARAM_FILENAME, filename);
    intent.putExtra(PARAM_MAX_AGE_MILLIS, 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    
    if(prefs != null && prefs.contains(PREF_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
  }

  /**
   * Constructs the PlaylistManager IntentService.
   */
  public Audio451651_PlaylistManager() {
    super("Audio451651_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * onHandleIntent runs queued intents one after another, so a cancel queued behind a running load
   * would arrive too late. Catching it here, before queueing, flags the flag, loader and expander
   * while the work is still running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;          
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, but onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * savePlaylist reuses the loader field for writing, so the loader is left alone while the status
   * is SAVING; this keeps a save from being cut short when the service stops.
   */
  @Override
  public void onDestroy() {
    
    // Don't cancel the loader while saving.
    if (_status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }      
    super.onDestroy();
    
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (null == intent) {
      return;       
    }
    
    String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(PARAM_FILENAME);
      // Without the extra the default of one day applies; createLoadIntent always sends 0 instead.
      long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLIS, MAX_CACHED_PLAYLIST_AGE_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);                    
      } else {
        
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after the load returns, because the load itself runs to
        // completion or stops on the cancelled loader state.
        if (this.cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {        
          // A null playlist's status tells why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
          // when the loader reports failure without throwing.
          if (playlist == null) {
            Intent failedIntent = new Intent();
            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            failedIntent.putExtra(PARAM_STATUS, _status.name());
            failedIntent.putExtra(PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(failedIntent);
          } else {

            // Broadcast it.
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so that receivers calling getCurrentPlaylist already see
            // the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(PARAM_FILENAME, filename);
            loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);

          }        
        }
      }      
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The base comes from the last load; with none, the else branch at the end reports
      // ERROR_EXPANDING with no playlist id.
      Playlist basePlaylist = currentPlaylist;
      String basePlaylistId = null;
      Playlist playlist = null;
      if (basePlaylist != null) {
        basePlaylistId = basePlaylist.id;
        Resources res = getResources();
        int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(PARAM_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename also passes this check, but savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
        }

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);          
        } else {
          
          if (basePlaylist != null && res != null) {
            
            // Expand.
            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
            if (expander != null) {
              
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // Carry the base playlist's details over to the expanded one.
              expander.author = basePlaylist.author;
              expander.imageName = basePlaylist.imageName;
              expander.description = basePlaylist.description;
              expander.copyright = basePlaylist.copyright;
              expander.audioFolder = basePlaylist.audioFolder;
              
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        // An expander cancelled from onStartCommand wins over a playlist it may still have built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylistId);
        } else {
          if (playlist != null) {
            // AudioService gets the base playlist before currentPlaylist is replaced by the
            // expanded one, whose id is what the broadcast carries.
            setStatus(PlaylistStatus.EXPANDED);

            // Hand the base playlist to the AudioService.
            AudioService.onPlaylistExpanded(basePlaylist);

            if (playlist != null) {

              // Broadcast it.
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }          
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);          
          }                    
        }     
        
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, basePlaylistId);        
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds at the time this intent is handled, which may be an
      // expanded playlist from an earlier request.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }            
  }

  
  /**
   * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
   * enough; every other path returns null with the status explaining why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The current time is taken before loading, so the file's age is measured from the start
        // of the load.
        long lastModified2 = System.currentTimeMillis();
        loader.load(this, filename);              

        if (loader.isCancelled() || loader.hasFailed()) {
          // Cancelled or failed: no playlist.
        } else {

          long ageMillis = lastModified2 - loader.timestamp;
          // Example: with a maximum of 86,400,000 ms and a file timestamp two days old, the age is
          // about 172,800,000 ms, so the status becomes STALE and null is returned. A timestamp in
          // the future gives a negative age and is also stale, while a maximum of 0 or less skips
          // the check.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // Hand the loaded playlist to the AudioService.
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
   * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException from the
   * write, it reports ERROR_SAVING with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean savedFine = false;
    
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field with a wrapper around the playlist; the SAVING status set
      // just before keeps onDestroy from cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          savedFine = true;
          broadcastPlaylistSaved(filename);
          
        } catch(IOException ioe) {
          
          ioe.printStackTrace();                
        }
      }
    } 
    
    if (!savedFine) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);                
    }
    
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PARAM_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);    
  }
  
  /**
   * The status comes from the current field, and the filename and playlist id extras are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PARAM_STATUS, _status.name());
    if (filename != null) {
      intent.putExtra(PARAM_FILENAME, filename);      
    }
    if (playlistId != null) {
      intent.putExtra(PARAM_PLAYLIST_ID, playlistId);      
    }
    broadcastManager.sendBroadcast(intent);    
  }
  
  /**
   * The field and the stored copy are updated together so that in-process reads and the static
   * preference-based helpers agree.
   */
  private void setStatus(PlaylistStatus status) {
    this._status = status;
    saveStatus(PREF_STATUS, status);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audio451651_PlaylistManager.currentPlaylist = playlist;
  }

  private void saveStatus(String prefKey, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null) {
        editor.putString(prefKey, status.name());
        // commit writes synchronously, so a readStatus call made right after this method returns
        // sees the new value; the enum name is stored to match valueOf in readStatus.
        editor.commit();
      }
    }
  }

}
