/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist with track arrays from resources, and saving it back to a file. onHandleIntent picks
 * the job from the intent's action, and results go out as local broadcasts. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through readStatus and the isLoading, isSaving and isExpanding helpers. The static
 * currentPlaylist is set by a load or an expand and read by expand and save, so those two need an
 * earlier load in the same process. Cancel intents are caught in onStartCommand on the main
 * thread, before they are queued.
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
 * Intents are handled one at a time on the single worker thread that IntentService provides, so
 * load, expand and save never overlap within one instance.
 */
public class Audio451655_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.CANCEL";

    /**
     * Used as the source file for a load, the target file for save and save-after-expand, and an
     * extra in result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_TITLES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus name, so receivers can tell NOT_FOUND, STALE, ERROR_LOADING and
     * cancellation apart.
     */
    public static final String EXTRA_STATUS = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.ERROR";

    /**
     * This preferences file stores only the status, under SHARED_PREFS_STATUS_KEY, as a
     * PlaylistStatus name.
     */
    private static final String SHARED_PREFS_NAME = "com.pritafen.arabicmusic.Audio451655.PlaylistManager";

    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    public static final String ACTION_SAVE =
            "com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.SAVE";

    /**
     * Returns the prefix shared by the action and broadcast names (the EXTRA_ keys use a shorter
     * one).
     */
    public static String getPrefix() {
        return "com.pritafen.arabicmusic.Audio451655.PlaylistManager.";
    }


    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written to preferences; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and stays available to getCurrentPlaylist after
     * the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for every load and every save; volatile because onStartCommand and onDestroy change
     * its state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so once set it marks all later work in this
     * instance as cancelled.
     */
    private volatile boolean cancelled;

    public Audio451655_PlaylistManager() {
        // The name becomes the name of the worker thread.
        super(Audio451655_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age is set to zero, so a load from this intent accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = null;

        result = new Intent(ACTION_LOAD, null /* no data */, context, Audio451655_PlaylistManager.class);
        result.putExtra(Audio451655_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        result.putExtra(Audio451655_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    /**
     * Loads the playlist file; a positive maximum age rejects files that are
     * older than it (or dated in the future) as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;

        // A new loader per call, so a loader cancelled earlier does not affect this load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load began.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader was cancelled or failed, the status stays as the caller left it
                // (LOADING) and null is returned.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a file timestamped 90,000,000 ms before now with a max age of
                    // 86,400,000 gives age 90,000,000, which is over the limit, so STALE is set
                    // and null is returned.
                    long playlistFileAgeInMilliseconds = currentTime - this.loader.timestamp;
                    // A negative age means the file's timestamp is later than the device clock;
                    // with a positive max age such a file counts as stale.
                    boolean poorSystemTime = (playlistFileAgeInMilliseconds < 0);
                    if (maxAgeInMilliseconds <= 0 || (!poorSystemTime && playlistFileAgeInMilliseconds <= maxAgeInMilliseconds)) {
                        result = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from saveStatus via
     * name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() { return Audio451655_PlaylistManager.currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { Audio451655_PlaylistManager.currentPlaylist = playlist; }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may save
        // its result afterwards.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Writes the field and the preferences together, so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        saveStatus(SHARED_PREFS_STATUS_KEY, stat);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a running or pending load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING ) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     *
     * @param key The key to the {@link android.content.SharedPreferences} map
     *
     * @param status The value to store.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent i = new Intent();
        // Receivers must register for this exact action string.
        i.setAction("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        // Either extra may be null; a null one is left out, so receivers should check before
        // reading.
        if (playlistFilename != null) {
            i.putExtra(Audio451655_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            i.putExtra(Audio451655_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            //Do nothing
        } else {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Cancellation is checked after the load returns and wins over any result; the
                    // expander check can also see one left from an earlier expand in this
                    // instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(Audio451655_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (loadedPlaylist != null) {
                            //Broadcast the results back to the UI
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio451655_PlaylistManager.currentPlaylist = loadedPlaylist;

                            i.putExtra(Audio451655_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio451655_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (Audio451655_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlistToExpand = null;
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or expand, not on a file
                // named in the intent.
                playlistToExpand = Audio451655_PlaylistManager.currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    // All four ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id it cannot find, so callers must supply all of them.
                    int filesResId = intent.getIntExtra(Audio451655_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio451655_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio451655_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio451655_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSaveExpandedPlaylist = intent.getStringExtra(Audio451655_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename is null, not "", so the flag can still be true;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filenameToSaveExpandedPlaylist))
                            && intent.getBooleanExtra(Audio451655_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier stops the expand before any resources are read.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        Resources res = null;
                        if (playlistToExpand != null && (res = this.getResources()) != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata from the source playlist is copied into the expander so
                                // the built playlist keeps it.
                                this.expander.title = playlistToExpand.title;
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;
                                this.expander.language = playlistToExpand.language;
                                this.expander.audioFolder = playlistToExpand.audioFolder;

                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build marks the expander cancelled, and
                    // that takes precedence over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before expansion; currentPlaylist is
                        // replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            //Broadcast the results back to the UI
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio451655_PlaylistManager.currentPlaylist = expandedPlaylist;

                            i.putExtra(Audio451655_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }


                        // Runs on the same worker after the expanded broadcast, so the status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSaveExpandedPlaylist);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Audio451655_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filenameToSaveExpandedPlaylist = intent.getStringExtra(Audio451655_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is current; if nothing has been loaded it is null and
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio451655_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filenameToSaveExpandedPlaylist);
            } else if (Audio451655_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Intentionally do nothing
                // The stopping mechanism will occur in onStartCommand
            } else {
                //Do nothing
            }
        }
    }

    /**
     * NOTE: USE THIS SAVE IN A SEPARATE THREAD from the UI Thread
     */
    private void savePlaylist(Playlist playlist, String savedFilename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename.
        if (playlist == null || savedFilename == null || "".equals(savedFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist does the writing; it takes over the loader field,
            // which onDestroy skips while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, savedFilename);

                    // SAVED is recorded only if save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(savedFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savedFilename, null);
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while the worker is still busy with earlier work.
        if (intent != null) {
            String action = intent.getAction();

            if (Audio451655_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still running or pending.
                this.stopSelf();
            }
        }

        // The superclass still queues every intent, including cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
