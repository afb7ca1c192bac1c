/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through readStatus without a service
 * instance. The playlist itself is kept in a static field: a load or expand stores it there, and
 * expand and save read it back, so an expand needs a loaded or explicitly set playlist first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks after each step.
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

public class Radio247818_PlaylistManager extends IntentService {
    /**
     * Each action is getPrefix() plus a suffix, so ACTION_LOAD is the prefix followed by
     * action.LOAD; onHandleIntent dispatches on exact string equality with these.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String PREFS_NAME = "com.pritafen.arabicmusic.Radio247818.PlaylistManager";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used only when a load intent carries no max-age extra;
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";

    private static final String FILES_RES_ID_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";

    /**
     * Every broadcast action shares this prefix; receivers tell outcomes apart by the suffix and
     * read STATUS_EXTRA, FILENAME_EXTRA or PLAYLIST_ID_EXTRA as each sender adds them.
     */
    private static final String SAVED_INTENT_PREFIX = getPrefix() + "broadcast.";
    private static final String PLAYLIST_LOADED_INTENT = SAVED_INTENT_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = SAVED_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_INTENT = SAVED_INTENT_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_INTENT = SAVED_INTENT_PREFIX + "ERROR";
    private static final String PLAYLIST_EXPANDED_INTENT = SAVED_INTENT_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ID_EXTRA = "com.pritafen.arabicmusic." + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expand, and always before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the persisted value; broadcastError copies this field into STATUS_EXTRA, so
     * setStatus must run before any broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; the load and expand paths consult it after
     * their work returns.
     */
    private volatile boolean cancelled;

    public Radio247818_PlaylistManager() {
        super("Radio247818_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio247818_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 disables the staleness check.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return "com.pritafen.arabicmusic.Radio247818.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save wrapper created in savePlaylist, so it is left
        // alone; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Example: a max age of 0 from createLoadIntent skips the staleness check in
                // loadPlaylist, so any loaded file counts as fresh.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Cancellation from any of three sources wins over the result, even when
                    // loadPlaylist returned a playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_INTENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                // Expansion works only on a playlist already held in the static field; without
                // one, the error carries neither filename nor id.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedPlaylistId = unexpandedPlaylist.id;
                // Missing extras default to 0, which names no resource, so getStringArray in
                // expandPlaylist throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this test; with the flag true, savePlaylist then reports
                // ERROR_SAVING instead of saving.
                boolean saveAfterExpanding = !("".equals(saveFilename))
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                        false);
                Playlist expandedPlaylist = expandPlaylist(unexpandedPlaylist,
                        filesResId, titlesResId, descriptionsResId,
                        trackTypesResId);
                // The order matters: a cancelled expander is reported here, while a cancel seen
                // before any expander existed was already reported by handleCancelled, so it must
                // not be broadcast a second time.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (cancelled && expandedPlaylist == null) {
                    // Cancelled before an expander existed; handleCancelled has already reported it.
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the unexpanded playlist before the current
                    // playlist is replaced and the broadcast is sent.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_INTENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker call, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static field; a null playlist or filename ends as
                // ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Radio247818_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand on the main thread before queuing, so this reaches a
        // load or expand already running on the worker; the intent is still passed to super and
        // later falls through onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is stopped by writing its state directly rather than by calling a
                // method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of this load back to the timestamp the loader
                // reads from the file.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = startTime - loader.timestamp;
                    // Example: with the 24-hour default and a timestamp 48 hours old, diff is
                    // 172800000 > 86400000, so STALE and null are returned; a timestamp later than
                    // startTime gives diff < 0 and is also stale.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        // Status becomes FRESH before AudioService is notified and before
                        // onHandleIntent broadcasts.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private Playlist expandPlaylist(Playlist unexpandedPlaylist,
                                    int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        Playlist result = null;
        // Cancelled before work began: no expander is created and the null result is reported by
        // handleCancelled.
        if (cancelled) {
            handleCancelled(unexpandedPlaylist);
        } else if (unexpandedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(
                        unexpandedPlaylist.id,
                        unexpandedPlaylist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res
                            .getStringArray(trackTypesResId);
                    // The expander is given the source playlist's metadata before tracks are
                    // added, so the built playlist keeps the same id, name and descriptive fields.
                    expander.title = unexpandedPlaylist.title;
                    expander.subtitle = unexpandedPlaylist.subtitle;
                    expander.description = unexpandedPlaylist.description;
                    expander.imageUrl = unexpandedPlaylist.imageUrl;
                    expander.audioFolder = unexpandedPlaylist.audioFolder;
                    result = expander
                            .addTracks(files, titles, descriptions,
                                    trackTypes).build();
                }
            }
        }
        return result;
    }

    /**
     * Both the in-memory field and the persisted value change on every call, keeping readStatus in
     * step with this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Assumes a non-null playlist; onHandleIntent has already returned on null before
     * expandPlaylist can reach this.
     */
    private void handleCancelled(Playlist unexpandedPlaylist) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, unexpandedPlaylist.id);
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a wrapper around the playlist; onDestroy's SAVING
            // check relies on this to spare the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_INTENT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_INTENT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name always goes in; filename and playlist id are added only when non-null,
        // so receivers must accept either one missing.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
