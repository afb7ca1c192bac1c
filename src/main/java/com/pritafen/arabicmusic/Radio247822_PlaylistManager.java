/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, one intent at a time. Cancel requests are acted on at once from onStartCommand. Each
 * operation records its progress as a PlaylistStatus, both in a volatile field and in a private
 * shared-preferences file, so the static isLoading, isExpanding, isSaving and readStatus helpers
 * can query it from other components. Results are announced through LocalBroadcastManager, and a
 * loaded or expanded playlist is first stored in the static loadedPlaylist so receivers can fetch
 * it with getCurrentPlaylist. Expansion works on that stored playlist, so one must have been
 * loaded or set first; otherwise the request ends in ERROR_EXPANDING.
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
 * PlaylistManager loads, expands and saves playlists on a worker thread so
 * that the main UI thread doesn't block. Its status is kept in shared
 * preferences and reported through local broadcasts.
 */
public class Radio247822_PlaylistManager extends IntentService {
    /**
     * The loader and expander are written on the worker thread and cancelled from the main thread
     * in onStartCommand or onDestroy, hence volatile. The loader field is also replaced in
     * savePlaylist to do the writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last status written to preferences. The broadcasts read it for their STATUS
     * extra, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; nothing here resets it, so while this instance lives, later loads
     * end as CANCELLED_LOADING and later expansions as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is shared with callers of the static accessors.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio247822_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio247822_PlaylistManager");
    }

    /**
     * Gets the loaded (and possibly expanded) playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Builds an explicit intent addressed to this class, so only this service receives the
        // LOAD action.
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.LOAD", null, context,
                Radio247822_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Actions and broadcasts start with this prefix; extra keys use
     * "com.pritafen.arabicmusic.PlaylistManager." instead, without Radio247822.
     */
    public static String getActionPrefix() {
        return "com.pritafen.arabicmusic.Radio247822.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        // Returns true while the stored status is LOADING or EXPANDING; any other status,
        // including UNKNOWN when nothing was stored, gives false.
        boolean isLoading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as SAVING; for example, after an EXPAND request the status
        // is EXPANDING, so both isLoading and isSaving return true.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that writeStatus fills, so any context of the
        // app sees the service's latest status.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.pritafen.arabicmusic.Radio247822.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text is an enum name written by writeStatus; valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance, so it must be set before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled by setting its state directly, but not while the status is
        // SAVING, because the loader field then holds the saver created in savePlaylist.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread; intents are handled one after another, so a
        // load, an expansion and a save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
                final long maxAgeInMillis = intent.getLongExtra(
                        "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast with no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked before the result, so a playlist loaded after a CANCEL
                // is not broadcast or stored, and the FRESH status loadPlaylist wrote is
                // overwritten by CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null playlist here means missing, stale or unreadable; the broadcast
                    // carries the status loadPlaylist set, such as NOT_FOUND or STALE.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each of the four resource ids must name a string array; an absent extra yields
                // 0, which is not a valid resource id.
                final int filesId = intent.getIntExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descId = intent.getIntExtra(
                        "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId = intent.getIntExtra(
                        "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
                // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterward = !"".equals(filename)
                        && intent.getBooleanExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                final Playlist expanded;
                // A CANCEL received before expansion starts skips the work and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res == null) {
                        expanded = null;
                    } else {
                        // A new expander is made per request and kept in the field, so
                        // onStartCommand can cancel it while addTracks runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander == null) {
                            expanded = null;
                        } else {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descId);
                            final String[] trackTypeStrings = res.getStringArray(typesId);
                            // Playlist-level fields are copied so the expanded playlist keeps the
                            // source's creator, info, annotation, image and audio folder alongside
                            // the new tracks.
                            this.expander.creator = playlist.creator;
                            this.expander.info = playlist.info;
                            this.expander.annotation = playlist.annotation;
                            this.expander.image = playlist.image;
                            this.expander.audioFolder = playlist.audioFolder;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypeStrings)
                                    .build();
                        }
                    }
                } else {
                    expanded = null;
                }
                // Cancellation wins over a finished result, so an expansion cancelled midway is
                // neither stored nor saved.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcastPlaylistExpanded stores the expanded playlist as current before
                    // announcing it, so a later SAVE or EXPAND sees the expanded version.
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterward) {
                        // The save runs on this same worker thread right after, moving the status
                        // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is current; savePlaylist handles a null playlist
                // or filename.
                savePlaylist(playlist, filename);
            } else if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritafen.arabicmusic.Radio247822.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancellation reaches a load or expansion still running in onHandleIntent.
                this.cancelled = true;
                // interrupt loading
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // interrupt expanding
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so a slow load does not add to the computed age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // make sure that loading hasn't been interrupted
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // A cancelled or failed load returns null without setting a status of its own;
                // onHandleIntent decides what to report.
                return playlist;
            }
            // calculate the age of the playlist
            final long age = now - this.loader.timestamp;
            // A maxAge of 0 or less skips the check. A negative age (timestamp in the future)
            // counts as stale. Example: maxAge 86400000 and timestamp 25 hours ago give age
            // 90000000, which is STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only a playlist that passed the age check is built and handed to AudioService; the
            // caller stores it when broadcasting.
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails before any file access; the error
        // broadcast includes the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, so a CANCEL from onStartCommand reaches this saver
        // too; only onDestroy skips it while SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field and the preferences are updated together, so the broadcasts and readStatus
        // agree.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.pritafen.arabicmusic.Radio247822.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after this call already sees
                // the new value.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why nothing was loaded.
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so receivers can fetch it with
        // getCurrentPlaylist; the intent itself carries only the filename and id.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the playlist becomes current before receivers are told, replacing the
        // unexpanded one.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.arabicmusic.Radio247822.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always present; the filename and playlist id are added only when known, so
        // receivers must allow either to be missing.
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
