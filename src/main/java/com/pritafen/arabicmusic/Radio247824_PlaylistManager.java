/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * on the IntentService worker thread and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus in the volatile field and in a private preferences file, so the static
 * helpers can query progress from any context without a service instance. The static
 * loadedPlaylist is the hand-off between jobs: LOAD sets it, EXPAND needs it and replaces it, SAVE
 * writes it out. CANCEL is acted on in onStartCommand on the main thread while a job may be
 * running on the worker, which is why the job handles and flags are volatile.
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

public class Radio247824_PlaylistManager extends IntentService {

    /**
     * Handled one at a time by onHandleIntent; CANCEL is acted on only in onStartCommand.
     */
    public static final String ACTION_PLAYLIST_LOAD = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.EXPAND";

    public static final String ACTION_PLAYLIST_SAVE = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.SAVE";

    public static final String ACTION_PLAYLIST_CANCEL = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them; ERROR
     * and NOT_LOADED carry EXTRA_STATUS so receivers can tell why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.ERROR";

    /**
     * Action and broadcast strings start with this prefix, but the EXTRA_ keys use a different
     * one, so a prefix match on NAME_PREFIX does not cover the extras.
     */
    public static final String NAME_PREFIX = "com.pritafen.arabicmusic.Radio247824.PlaylistManager.";
    /** Name of the preferences file that holds the status. */
    private static final String PREFERENCES_NAME = "com.pritafen.arabicmusic.Radio247824.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; zero or below turns off the staleness check, and when absent the
     * load job uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";
    /** Preferences key for saving the status. */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each short-lived service instance for as long as the process lives,
     * and it is shared with callers through the get and set helpers.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Handle of the current load or save job, replaced for every job, so a cancel reaches only the
     * latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Handle of the current expand job; it is not cleared afterwards, so the LOAD cancel check
     * also sees an expander from an earlier job in the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared by the code here, so it stays true until stopSelf
     * ends this instance and a new one starts with false.
     */
    private volatile boolean cancelled;

    public Radio247824_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Radio247824_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age turns off the staleness check, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio247824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled without failing, the status stays LOADING and the
     * caller's cancel check takes over.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from when loading began, e.g. start 100,000,000 minus
                    // timestamp 10,000,000 gives 90,000,000 ms, which is over the one-day default
                    // of 86,400,000, so the playlist is STALE.
                    long ageOfData = startTime - loader.timestamp;

                    // A negative age (the saved timestamp is later than now) is also treated as
                    // stale, but only when a positive maximum age is set.
                    if (maxAgeMillisecs > 0
                            && ((ageOfData < 0) || (ageOfData > maxAgeMillisecs))) {

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any context. It returns UNKNOWN
     * when nothing is stored. Only saveStatus writes the key, using name(), so valueOf gets back a
     * valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    /**
     * Installs the playlist that later EXPAND and SAVE jobs will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio247824_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the loader field is set to a saver for this playlist,
     * and onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and then the persisted copy, so broadcastError, which reads the field,
     * must be called only after this.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a readStatus made after setStatus
        // returns sees the new value.
        editor.commit();
    }

    /**
     * The status sent is the field's current value, so each caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each of these checks reads the persisted status, so the answer reflects the last job step
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the broadcast manager is
        // always set before a job sends a broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is not cancelled on destroy, so a partly written file is not abandoned
        // midway; load and expand jobs are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                // LOADING is persisted before the input is checked, so the status helpers report a
                // load in progress at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before
                // it is widened to long.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                1000 * 60 * 60 * 24
                );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The checks run after loadPlaylist returns, so a cancel during loading is
                // reported as CANCELLED_LOADING even if a playlist was built.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is assigned before the broadcast, so receivers that
                            // call getLoadedPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why there is no playlist, e.g. STALE or
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                return;
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                Playlist existingPlaylist = loadedPlaylist;
                // Expanding needs a playlist from an earlier LOAD or setLoadedPlaylist; without
                // one the job ends with ERROR_EXPANDING.
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the later error broadcasts still name the playlist that was being
                // expanded.
                String playlistToExpandId = existingPlaylist.id;

                // The four resource ids default to 0, which names no resource, so getStringArray
                // would throw; callers must supply all four.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);

                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);

                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no filename extra, saveFilename is null, "".equals(null) is false, and the
                // flag alone decides; savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(saveFilename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this point skips building the playlist entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                } else {

                    Resources resources = getResources();
                    if (resources != null) {

                        expander =
                                new Playlist.PlaylistExpander(existingPlaylist.id,
                                        existingPlaylist.name
                                );

                        if (expander != null) {

                            String[] filesToExpand =
                                    resources.getStringArray(filesResId);
                            String[] titlesToExpand =
                                    resources.getStringArray(titlesResId);
                            String[] descriptionsToExpand =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Copies index, shuffle, repeat, position and audio folder, so
                            // playback continues where it was in the expanded playlist.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Carry the settings of the existing playlist over to the expanded one
                            playlistExpander.currentIndex = existingPlaylist.currentIndex;
                            playlistExpander.shuffle = existingPlaylist.shuffle;
                            playlistExpander.repeat = existingPlaylist.repeat;
                            playlistExpander.position = existingPlaylist.position;
                            playlistExpander.audioFolder = existingPlaylist.audioFolder;
                            newPlaylist = playlistExpander.addTracks(filesToExpand, titlesToExpand,
                                    descriptionsToExpand, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build wins even if a playlist was produced, and
                // loadedPlaylist is left unchanged.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the old playlist here, before loadedPlaylist is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // A chained save moves the status from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, all within this one job.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
                return;
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {

                // savePlaylist sets SAVING again once its input passes the checks; setting it here
                // makes the status report a save even when the input is rejected.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
