/*
 * Plays a radio playlist: the activity builds or loads the playlist, shows it in a RecyclerView,
 * and drives a bound AudioService by sending it play, pause, stop, previous and next intents.
 * Loading and expanding run in Radio247824_PlaylistManager, which answers with local broadcasts;
 * PlaylistManagerReceiver turns them into a new playlist that is synced with whatever the player
 * already holds. AudioServiceReceiver turns player broadcasts into button, seekbar, time and title
 * updates. Binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService and cacheService can be null at many points and most methods check for that.
 * Context menu actions cover track info lookups, ringtone setting behind a write-settings then
 * storage permission chain, sharing and cache downloads, while CacheSyncTask reconciles cache
 * records with files on disk.
 */
package com.pritafen.arabicmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.arabicmusic.Playlist.PlayOrder;
import com.pritafen.arabicmusic.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio from a playlist
 */
public class Radio247824 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    // Services
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so a
     * non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onCreate; all three receivers register with it, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Like audioServiceReceiver, its null state marks whether it is registered; onStart creates it
     * and onStop removes it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR results of the playlist manager
     * actions started by loadPlaylist, savePlaylist and expandPlaylist.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Dialog tracking
    boolean showingTrackInfo;
    /**
     * Written only when onCreate restores it from the saved Bundle and read by isNewLastBadHtml;
     * it is volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers; starting false, those three entries are not added to the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Share starts enabled, so the context menu always offers Share for a valid row.
     */
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown action, false
     * removes it from the menu.
     */
    private boolean shareMenuEnabled = true;

    // Data
    private Playlist playlist;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog displays them and onSaveInstanceState/onCreate carry them across a
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to pick a lookup task, and it is cleared when the
     * result arrives or the lookup is cancelled. It is also put in the saved state, so a rotation
     * during a lookup runs it again.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog and reused; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // State
    private boolean retainingInstance;
    /**
     * Set in onCreate and used without a null check by several handlers, so those handlers depend
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves the app name's string id.
     */
    int toolbarTheme = -1;
    /**
     * The starting value is replaced by applyToolbarColors, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set by onToolbarSwatchReady and painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only when
     * the playlist is expandable.
     */
    private boolean hasRefreshAction;
    /**
     * Kept so startRefreshAnimation and stopRefreshAnimation can reach the item; null when the
     * menu is not built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means an animation was requested before the menu existed; onCreateOptionsMenu then
     * starts it. It is saved in the instance state so the spinner survives a rotation.
     */
    private boolean refreshAnimating;
    /**
     * Drives three choices: load versus build the playlist in onCreate, save the playlist in
     * onStop, and reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; whichever of
     * refreshPlaylistView and onServiceConnected gets there first consumes it.
     */
    private boolean autoPlayOnStart;
    /**
     * Index from the launching intent, -1 when none. It takes priority over autoPlayOnStart and is
     * reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text given to the track title, kept even when no view exists, so it can be saved
     * and compared against the no_track string.
     */
    private String statusText;
    /**
     * bindRequested is set before bindService returns, so onStart does not bind twice while the
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Despite its name, this holds the playlist position of the track waiting for a permission
     * result; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Set when the cache service connects; null before that, in which case cache actions fall back
     * to startService intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheObserver;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the literal before appending, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247824_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns true when no TelephonyManager is available, so only a phone type of NONE counts as
     * having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records statusText even if the view cannot be found, so the text is kept for saving; the
     * view is looked up again because onStop and playTrack set trackTitleView to null.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION : id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM : id = R.string.alarm_sound; break;
            default : throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls back
     * to the saved row and handles any pending auto-play. A request is consumed only when the
     * service is bound; otherwise onServiceConnected handles it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its click and context menu listener, which is how
        // onItemClick and onCreateItemContextMenu get called.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247824));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Example: launched with AutoPlayTrack 4 and the service stopped, track 4 plays, then both
        // autoPlayTrack and autoPlayOnStart are cleared so a later refresh does not play again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start only when the player is stopped, or is paused on a different playlist. A
                // paused player already on this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the player was busy, so an auto-play request is tried at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as the auto-play track: a paused player on this same playlist is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }

            } else {
                // Nothing
                return;
            }

            // Also reached after the autoPlayTrack branch, so an explicit track request cancels
            // the default start at track 0 too.
            autoPlayOnStart = false;
        }
    }

    /**
     * Starts the manager with the LOAD action; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 0 when restoring a track-info lookup or dialog and one
     * day otherwise, onRestart one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Start the service to load the playlist
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.LOAD", null, this, Radio247824_PlaylistManager.class);    // Use "this" for theme
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them read and write one stored playlist.
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247824_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The Playlist object is not put in the intent; it is handed over through the manager's static
     * setLoadedPlaylist before the service starts, so that call must come first.
     */
    private void savePlaylist() {
        // Save it
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.SAVE", null, this, Radio247824_PlaylistManager.class);    // Use "this" for theme
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247824_playlist.json");
        Radio247824_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives a finished lookup result. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler, which was created with the activity, so it runs on
     * that thread's looper.
     */
    void showTrackInfo(final AudioItem pendingAudioItem, final LoadResult metadata) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // LoadResult.empty() is compared by reference, so only that shared empty value
                    // or null takes the title-only path.
                    if (metadata == null || metadata == LoadResult.empty()) {
                        Radio247824.this.trackInfoTitle = pendingAudioItem.title;
                        Radio247824.this.trackInfoShoutcast = "";

                    } else {
                        // Example: station title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song" in the title row.
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Radio247824.this.trackInfoTitle = pendingAudioItem.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            Radio247824.this.trackInfoTitle = pendingAudioItem.title;
                        }

                        // Builds the stream statistics text one line per value; a status of 0
                        // reads as offline, any other value as online.
                        Radio247824.this.trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // stream results.
                    Radio247824.this.trackInfoArtist = "";
                    Radio247824.this.trackInfoAlbum = "";
                    Radio247824.this.trackInfoYear = "";
                    Radio247824.this.trackInfoDescription = pendingAudioItem.description;
                    Radio247824.this.trackInfoScrollY = 0;    // Reset the scroll position

                    // Set before showDialog, because onPrepareDialog only fills the rows when this
                    // flag is true.
                    Radio247824.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_URL);

                    isNewLastBadHtml(pendingAudioItem.url);
                }
            });
        }
    }

    /**
     * Writes the order to the activity's playlist and to the player's, since they can be different
     * objects, then saves it so getPlaybackMode prefers it next time.
     */
    private void setPlaybackMode(PlayOrder mode, String notification) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.playOrder = mode;
        }

        // commit writes synchronously; the stored name is read back with PlayOrder.valueOf in
        // getPlaybackMode.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu actions pass null and so change the mode silently; the shuffle button passes a
        // message.
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Applies the mode through the service and to the activity's playlist, then stores its name
     * under REPEAT_MODE. The playlist receivers set OFF on every incoming playlist rather than
     * reading this stored value.
     */
    private void setRepeatMode(RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Syncs the playback position of the player's playlist into the given playlist
     */
    private void syncWithPlayingPlaylist(Playlist newPlaylist) {
        // If the player's playlist is the very object this activity holds, index matching is
        // skipped and only the state is copied. If it is a different object that isSameAs rejects,
        // the method returns and the service keeps its own playlist. With no playlist in the
        // player, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (! currentPlaylist.isSameObject(playlist)) {
                    if (! currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the item being
                    // played; otherwise the item is searched in the new playlist by identity and
                    // then by URL. Example: the player is on index 2 of an older copy playing URL
                    // X and the new list has X at 3, so the new current index becomes 3.
                    int playingIndex = currentPlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                            ! AudioItem.isSameTrack(currentPlaylist.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        // Try to find the same track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, so the new playlist keeps its own current
                    // index when no match is found.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            // Player type 3 is the same value sent as the PLAYER_TYPE extra in the intents this
            // activity sends to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the two results of SetRingtoneService; both are accepted and no
     * action is taken.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We don't care

            } else if ("com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action)) {
                // We don't care
            }
        }
    }


    /**
     * Listens for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the player is on this activity's playlist, so another
         * player's state never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts from other audio players
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state has changed
                String stateName = intent.getStringExtra("com.pritafen.arabicmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws on a null or unknown name, so each STATE_CHANGED
                // broadcast must carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the pause button and the new title at once, before
                            // any audio plays, and zeroes the seekbar and time.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset the current time
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Reset the seekbar
                        if (seekBar == null) {
                            // The seekbar is looked up again because onStop sets it to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset the current time
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking and show the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title other than the no_track text is cleared on stop, so a stopped
                        // player does not keep showing the last track name.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    case Playing : {
                        // Refreshes the title and time and starts the one-second progress ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused
                        if (blinkTimer != null) {
                            // The blink continues until a Preparing, Stopped or Playing state, or
                            // onStop, stops it.
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Update the playlist display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track state, so the whole list is redrawn after each state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position has been updated
                if (seekBar != null) {
                    // The position is formatted with TimeFormatter for the time label; both
                    // branches update the text, and only the first moves the seekbar.
                    int currentTime = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }

            } else if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "now playing" text has changed
                String text = intent.getStringExtra("com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. When the player is stopped, a title
                // other than no_track is replaced by an empty string, matching the Stopped state
                // handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);

            } else if ("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action)) {
                /* ignore for now */

            } else if ("com.pritafen.arabicmusic.broadcast.ERROR".equals(action)) {
                // An error occurred while fetching or playing the track
                String errorMsg = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the player has no
                // playlist or its playlist matches the one shown until now, so the new playlist is
                // then handed to the player.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                // Incoming playlists start with repeat off and the stored shuffle order.
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                PlayOrder shuffleMode = getPlaybackMode();

                Playlist incomingPlaylist = Radio247824_PlaylistManager.getLoadedPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // If there is already a playing playlist, sync the new one
                    syncWithPlayingPlaylist(playlist);

                    // This may trigger the pending auto-play, since it is the first point where
                    // the playlist exists.
                    refreshPlaylistView();

                    // Save it
                    savePlaylist();

                    // The playlist is also saved back to its file before the service is given the
                    // new object.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the player is paused on this playlist, the time blink is restarted
                    // because the controls were just redrawn.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist
                expandPlaylist();

            } else if ("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that it does not save: expandPlaylist asks
                // the manager to save after expanding.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                PlayOrder shuffleMode = getPlaybackMode();
                Playlist incomingPlaylist = Radio247824_PlaylistManager.getLoadedPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // If there is already a playing playlist, sync the new one
                    syncWithPlayingPlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Done and expanded
                stopRefreshAnimation();

            } else if ("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved so we don't care

            } else if ("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred in the playlist manager
                String statusName = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING affects
                // the screen, by stopping the refresh spinner.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING : {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the player preferences
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file for the play order and repeat mode, separate from the
        // activity-private file that restoreListPosition and saveListPosition use.
        return getSharedPreferences(PREFS_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored preference, then the playlist's own order, then the player's
     * order, and finally SEQUENTIAL. A stored name that is not a PlayOrder constant is ignored.
     * Example: a stored SHUFFLE wins even if the playlist says SEQUENTIAL.
     */
    private PlayOrder getPlaybackMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (modeName != null) {
            try {
                mode = PlayOrder.valueOf(modeName);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only when both the service and the playlist exist and isSameAs accepts the player's
     * playlist; the receivers, buttons and UI updates use it to stay out of other players'
     * playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looked up lazily, since the controls come from an inflated ViewStub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void updatePlayPauseButtons(boolean playing) {
        // Forced to false when another playlist is playing, so this screen then shows the play
        // button; exactly one of play and pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * ringtoneType here is the menu code 1, 2 or 3, not a RingtoneManager constant; it doubles as
     * the permission request code so onRequestPermissionsResult can tell which sound to set. There
     * are three paths: a rationale dialog, a direct request, or, when already granted, setting the
     * sound at once.
     */
    private void requestStoragePermission(int ringtoneType, int position) {

        // Both values are stored first, because the rationale dialog and the permission result
        // arrive later and need them.
        pendingRequestCode = ringtoneType;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to show a rationale and request permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // One listener serves both buttons: OK requests the permission with the stored
                    // code, and Cancel or any other button clears the pending request.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask for permission
                                ActivityCompat.requestPermissions(Radio247824.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // The answer comes back in onRequestPermissionsResult with ringtoneType as its
                // request code.
                return;
            }

        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Codes map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other code sets nothing but still clears the pending values. Example: Alarm on
                // row 5 calls setAsRingtone(5, TYPE_ALARM).
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Shows a dialog and, on OK, opens the system write-settings screen for this package. The
     * pending values stay set through that trip so onActivityResult can continue with the storage
     * permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Ask for permission
        pendingRequestCode = ringtoneType;
        pendingPermissionType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask for permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        // Returns without clearing the pending values, which onActivityResult
                        // needs.
                        return;    // onActivityResult() will be called if accepted
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };
        // Dismissing the dialog with Back drops the pending request just like Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M there is no runtime grant for writing settings, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The same click listener is used for OK and Cancel, so it must tell them apart by the button
     * id.
     */
    private void showPermissionDialog(String request,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(request)

                .setPositiveButton(android.R.string.ok, clickListener)

                .setNegativeButton(android.R.string.cancel, clickListener)

                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Keys inside the PREFS_PREFERENCES file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PREFERENCES = "com.pritafen.arabicmusic.AudioActivity";
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    private Toast toast = null;

    // Updates the seekbar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later while the service reports playing, so the ticker
        // stops by itself on pause or stop. A position of -1 means no position and shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seekbar only the time label is updated, and the next tick is posted on
                // that label.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds an empty playlist with the folder, id and modes used in onCreate and hands it to the
     * manager through setLoadedPlaylist, then passes the four track resource arrays for expansion.
     * The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner starts now or
     * once the menu exists.
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247824_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same folder is used for the non-expandable playlist built in onCreate. Keep the two
        // identical.
        expander.audioFolder = "Radio247824/radio_playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        // The class name is the playlist id, the same as for the playlist built in onCreate.
        expander.id = getClass().getName();
        Playlist expandPlaylist = expander.build();
        Radio247824_PlaylistManager.setLoadedPlaylist(expandPlaylist);

        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247824_track_files);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247824_track_titles);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247824_track_descriptions);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247824_track_types);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247824_playlist.json");
        // Tells the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reads the activity-private preferences, defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the playback state
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0. The playback state and current index are written only when a playlist
        // exists, all in one commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);    // Save the list index so we can scroll to it later or after a rotation
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_URL = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service before sending the play action, so pressing
            // play takes the player over from any other playlist. The track sent is the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String name = getEventName();
                    String category = getActivityTitleForAnalytics();
                    return;
                }

            } else if (id == R.id.pause) {
                // Pause and stop need a bound service; without one the tap does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            } else if (id == R.id.prev) {
                // When this playlist is playing the service moves the track; otherwise only the
                // local cursor moves and the list is redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    // Nothing to do
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                return;

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // MANUAL is the advance mode for a user-initiated skip.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    // Nothing to do
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                return;

            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so the button switches
                // between SEQUENTIAL and SHUFFLE.
                if (getPlaybackMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String name = getEventName();
        String category = getActivityTitleForAnalytics();
    }


    /**
     * Moves the playlist's cursor, then takes the item from the adapter; both an item and a bound
     * service are needed to play. trackTitleView is reset because updatePlaybackUi writes the
     * title only when that field is null. When not bound yet, the play intent is also used to
     * bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is switched off before the explicit play action is sent.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Null gives false; any other URL gives true unless it equals lastBadHtml, including when
     * lastBadHtml is null. onPrepareDialog uses this to choose between a stream metadata lookup
     * and an empty result.
     */
    private boolean isNewLastBadHtml(String html) {
        boolean isNewLastBad;
        if (html == null) {
            isNewLastBad = false;
        } else {
            isNewLastBad = ! html.equals(lastBadHtml);
        }
        return isNewLastBad;
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Fires when the context menu is selected
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 is not one of these entries and goes to the
        // parent.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info
            case 6: {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }


            // Ringtone
            case 1: {
                // Write-settings access is obtained first when needed, then the storage
                // permission, and only then is the sound set; the same chain applies to groups 2
                // and 3.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        // Request permission first
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            // Notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        // Request permission first
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            // Alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        // Request permission first
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            // Share
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText already wraps its text in the listening_to
                            // string; the default message uses the app name resolved from
                            // toolbarTheme.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // Create the default message
                                String appName = AppUtils.getAppName(this, toolbarTheme);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    // Only remote, non-live items can be cached; live streams and local items are
                    // skipped.
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code because PendingIntent
                        // matching ignores extras; without it, a later download could reuse an
                        // earlier item's play intent.
                        int notificationRequestCode = RequestCodes.next();
                        Playlist action = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", position);
                        intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                        if (action != null) {
                            intent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID", action.id);
                        }
                        intent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio247824_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("com.pritafen.arabicmusic.extra.TITLE", title);
                        }

                        // The cache service is given both the play intent and a PendingIntent that
                        // reloads the stored playlist, to fire after the download.
                        Intent loadIntent = Radio247824_PlaylistManager.createLoadIntent(this, "Radio247824_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        intent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                notificationRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Leaves the switch and returns true at the end of the method.
                            break;

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLive()) {
                        Intent intent;
                        // downloadIfNeeded on a bound service, otherwise a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.url);
                        } else {
                            intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancel download
            case 13: {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            // Start streaming
            case 14:
            // Start playing
            case 15: {
                // Both streaming and playing go through playTrack; the break leads to the final
                // return true.
                playTrack(position);
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the player holds this playlist and the position
                    // is valid, so a stale menu cannot control another player.
                    boolean isSamePlaylis = playlist.isSameAs(audioService.getPlaylist());
                    if ( ! isSamePlaylis || ! playlist.isValidIndex(item.getItemId())) {
                        // It's for the wrong playlist
                        return true;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }

            // Stop
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylis = playlist.isSameAs(audioService.getPlaylist());
                    if ( ! isSamePlaylis || ! playlist.isValidIndex(item.getItemId())) {
                        // It's for the wrong playlist
                        return true;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }

            // Rewind
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Rewind seeks to 0 only for this playlist's player; with a bound cache
                    // service, the item's stored size is reset to 0 either way. The list is
                    // redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(item.getItemId()), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(item.getItemId()), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Delete
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        Intent intent;
                        // Deletion goes through the bound service when present, otherwise through
                        // a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.url);
                        } else {
                            intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Only download-and-play that reached its break and the streaming or playing cases get
        // here; the others return inside the switch.
        String name = getEventName();
        String category = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Build the share text
     * @param item audio item
     * @return share text
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts present, appends the URL for remote
        // items, and wraps the result in listening_to. Example: title Song, artist A, year 1999,
        // remote URL u gives "Song (A, 1999) u". With no title only the URL is used, and with a
        // null item the wrapper gets an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                text = title;

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Holds the 1 to 3 ringtone code during the permission flow, -1 when none; 50 below is kept
     * apart from those codes.
     */
    private int pendingRequestCode = -1;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Continues the pending request once the write settings permission was handled
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on re-checking canWriteSettings, not on resultCode. When granted with
        // a request still pending, the storage permission step runs next.
        switch (requestCode) {

            case REQUEST_CODE_MANAGE_WRITE_SETTINGS : {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    // Failed to give permission to write the setting
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Set ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Set notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Set alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Check if the external storage is writable
     *
     * @return true if the external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is reported as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the saved state, reads the
     * auto-play extras, then either loads, builds or waits for the playlist. Colors are applied
     * last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247824_activity_title);

        ViewStub auCtl = (ViewStub) findViewById(R.id.music_controls);
        if (auCtl != null) {
            // The stub is replaced with the radio controls; NO_ID keeps the ids from that layout,
            // which the later findViewById calls rely on.
            auCtl.setLayoutResource(R.layout.radio_controls);
            auCtl.setInflatedId(View.NO_ID);
            View controlsView = auCtl.inflate();
            if (controlsView == null) {
                auCtl.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance because the size of the contents will not change
        recyclerView.setHasFixedSize(true);

        // Set the LayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, then used as the app name resource when building default share text.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getAppNameResId(this);
        }

        boolean restored = false;

        // Restore the track title and player state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_HTML);

            // A lookup in progress at save time marks the state as restored, which makes the
            // playlist load below use a max age of 0.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                restored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores a pending refresh spinner, which onCreateOptionsMenu then starts.
            refreshAnimating = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY);

            hasRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
        }

        // If the track is specified from the notification, play it
        Intent intent = getIntent();
        boolean autoPlayRequested = false;
        if (intent != null) {
            // -1 when the extra is absent, so auto-play by track is off by default.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            autoPlayRequested = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play of track 0 happens only on a fresh launch that did not come from the
        // notification. Example: after a rotation savedInstanceState is non-null, so nothing
        // restarts.
        autoPlayOnStart = (savedInstanceState == null && ! autoPlayRequested);

        // If there is already a playlist manager task running, leave it to run
        if (! Radio247824_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track type and file arrays whether the manager must
            // expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247824_track_types, R.array.Radio247824_track_files);
            if (playlistExpandable) {
                hasRefreshAction = true;

                // Start the service to load the playlist
                long maxAge = 0L;
                // A shown track info dialog or a restored lookup forces a max age of 0; otherwise
                // a playlist up to one day old is accepted.
                if (! showingTrackInfo && ! restored) {
                    maxAge = 86400000L; // 1 day
                }
                loadPlaylist(maxAge);

            } else {
                // With nothing to expand, the playlist is built directly from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Radio247824/radio_playlist_9";
                expander = expander.addTracks(this, R.array
                                .Radio247824_track_files, R.array.Radio247824_track_titles,
                        R.array.Radio247824_track_descriptions, R.array.Radio247824_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getPlaybackMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                Playlist initialPlaylist = expander.build();

                playlist = initialPlaylist;

                refreshPlaylistView();
            }

        } else {
            // There is a loading/expanding task running so don't interfere
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247824_track_types, R.array.Radio247824_track_files);
                hasRefreshAction = playlistExpandable;
            }

            // Is it expanding?
            if (Radio247824_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Applies the control colors; -1 uses the primary color of the toolbar theme
     */
    private void applyToolbarColors(int headerColor) {
        // With -1, the foreground color of the toolbar theme is used; if the theme attribute is 0,
        // toolbarColor keeps its previous value. The accent defaults to toolbarColor and is
        // replaced by the theme's secondary color when the theme resolves. The play, pause and
        // stop icons and the title and time text are then tinted.
        if (headerColor == -1) {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                headerColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
                toolbarColor = headerColor;
            }
        } else {
            toolbarColor = headerColor;
        }

        accentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the swatch color (the color of the panel behind the screen title)
     *
     * @param withSwatch with swatch #aarrggbb
     * @param atopWithAccent atop with accent #aarrggbb
     */
    @Override
    protected void onToolbarSwatchReady(int withSwatch, int atopWithAccent) {
        // A value of -1 leaves the controls' background unchanged; the icon colors are applied in
        // either case.
        if (withSwatch != -1) {
            swatchColor = withSwatch;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(atopWithAccent);
    }

    private int rotation = -1;

    /**
     * Managed dialogs are built once per id and then reused; onPrepareDialog fills them on each
     * show. Both ways of closing the info dialog clear showingTrackInfo, so it is not shown again
     * after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_URL:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio247824.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio247824.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action or removed; the refresh item is kept only when
     * hasRefreshAction is set. refreshMenuItem is captured so a deferred spinner request can start
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (hasRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each case sets handled; any item left unhandled also goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved first, so the list can scroll back after the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                String name = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items act only when a playlist exists; otherwise they fall to the parent.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers the player's now-playing text, skipping the no_track
                // string, and adds the URL of a remote item. Without a loaded track it uses the
                // playlist's current item, and when still empty it uses the app name message.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        text = title;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but leave handled false, so the parent also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each of the artist, album, year, stream and description rows is shown
     * only when its text is non-empty and hidden otherwise. For the progress dialog it chooses and
     * starts the lookup task for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_URL) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would have no height to move in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio247824.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                // Live streams get a stream metadata task when isNewLastBadHtml accepts their URL,
                // and otherwise go straight to showTrackInfo with an empty result.
                if (audioItem.type.isLive()) {
                    if (isNewLastBadHtml(audioItem.url)) {
                        this.pendingAudioItem = audioItem;
                        StreamMetadataTask.LoadListener callback = new Radio247824_TrackInfoLoadListener(this, audioItem);
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                TrackInfoCallback callback = new Radio247824_TrackInfoResultHandler(this, audioItem);
                // Assets are opened relative to the playlist's audio folder. Example: folder
                // "Radio247824/radio_playlist_9" and URL "a.mp3" give
                // "Radio247824/radio_playlist_9/a.mp3".
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.url;
                        String audioFolder = playlist.audioFolder;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On an open failure the lookup state is cleared and a reset runnable is
                        // posted, so the progress dialog is not left waiting.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Radio247824_TrackInfoResetRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Anything that is neither live nor an asset is looked up remotely by URL.
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, the progress dialog is removed and a toast says the info could
            // not be had. This is posted rather than done while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Radio247824_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio247824_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so a later restoreListPosition finds it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable(TAG_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(TAG_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(TAG_NEED_REFRESH_ACTION, hasRefreshAction);
        outState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(TAG_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start-stop cycle, registers the three receivers, and refreshes
     * the controls from whatever the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerMode(this);
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // Player type 3 goes with the start intent used for binding, matching the value this
            // activity sets on the service.
            Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.arabicmusic.Radio247824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service is connected as well; with audioService null it changes nothing.
        updatePlaybackUi();
    }

    /**
     * Save the current playlist and release the services
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it,
        // cancels the cache sync, unbinds both services and removes all receivers.
        super.onStop();

        // Save the playlist if it was expandable
        if (playlistExpandable && ! Radio247824_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || bindRequested) {
            // Both connections are unbound together, matching the paired bindService calls in
            // onStart.
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress ticker and the blink end here; the service connection made in onStart
        // starts them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    private TextView currentTimeView;

    /**
     * Created when the activity is constructed and used to post dialog work from lookup callbacks.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time label's visibility; blinkVisible starts false, so the first
        // tick hides the label.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;

    /**
     * Connects the activity to the player service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder holding a reference to the service. If the player already
        // holds a non-empty playlist that isSameAs ours, the activity adopts the player's object
        // so both share one cursor and state. If the player's playlist is empty, ours is handed
        // over; if it differs, neither is changed.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Starting is allowed when the player is stopped, or paused on another playlist; a
                // pause on this playlist is respected.
                boolean startAllowed = audioService.isStopped() || (audioService.isPaused()
                        && ! playlist.isSameAs(audioService.getPlaylist()));
                // The explicit track wins and also cancels the start at track 0; both requests are
                // consumed even when not allowed to start.
                if (autoPlayTrack >= 0) {
                    if (startAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (startAllowed) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the activity to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect the cache service is told which file to use and to merge in this screen's
        // cache file, and then the sync task checks every playlist item against the cache.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio247824_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247824.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };


    /**
     * Updates the display based on the service state
     */
    private void updatePlaybackUi() {
        // Does nothing unless this playlist is the player's. The title is written only when the
        // title view has not been looked up yet, which playTrack and onStop arrange by clearing
        // it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Start the progress timer
                if (audioService.isPlaying()) {
                    // The first progress tick runs one second after this call, and then reposts
                    // itself while playing.
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // Initialize the play and pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * With the menu item present its action view is expanded right away; otherwise the request is
     * saved and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;

        } else {
            // Defer the action until the options menu is created
            refreshAnimating = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /* Shared preferences */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the activity-private preferences written by saveListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";

    // Tags for restoring some state
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the saved instance state Bundle, used by onSaveInstanceState and onCreate.
     */
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TAG_STATUS_TEXT = "StatusText";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TAG_LAST_BAD_HTML = "LastBad7Html";

    // Intent data
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The launching intent can carry a track index and a flag that it came from the notification.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. It then hands the item, its audio folder and the RingtoneManager
     * type to SetRingtoneService, whose result goes to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedSong = null;

            if (playlist != null) {
                selectedSong = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedSong != null) {
                    boolean isLiveStream = selectedSong.type.isLive();
                    if (isLiveStream) {
                        String type = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", selectedSong);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                // Nothing to do
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // External storage is not mounted
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the activity's fields from a background thread and walks the playlist once. For each
     * item the cache knows, the cached flag is matched to the file on disk and queued items are
     * downloaded when allowed; the item the player is on gets its playing, streaming or paused
     * state, and any other item marked playing or streaming is set to stopped.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio247824 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // True when any cache record changed, which makes onPostExecute redraw the list.
            boolean updated = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                boolean isSamePlaylist;
                boolean isPlayingId;
                AudioItem currentItem;

                // Off Wi-Fi or an unmetered network, every cached file is treated as missing.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                // Queued downloads start only when this allows it.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    isSamePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without the same playlist, AudioItem.empty() is compared against;
                    // isPlayingId is only acted on together with isSamePlaylist.
                    currentItem = isSamePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int listLength = playlist.size();
                    for (int i = 0; i < listLength; ++i) {
                        // Checked on each item, so cancelling in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaId = audioItem.url;
                            isPlayingId = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(mediaId)) {
                                CacheItem item = activity.cacheService.getItem(mediaId);
                                // A record marked cached whose file is gone, or whose cache is
                                // unusable, loses its cached flag.
                                if (item.cached) {
                                    boolean fileExists = cacheUsable ? (activity.cacheService != null &&
                                            (item.url != null && item.url.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(item.url)).exists()))
                                            : false;
                                    if (! fileExists) {
                                        activity.cacheService.setItemFlag(mediaId, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheUsable ? (activity.cacheService != null &&
                                            (item.url != null && item.url.length() > 0 &&
                                             new File(activity.cacheService.getItemPath(item.url)).exists()))
                                            : false;
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && ! audioItem.type.isLive()) {
                                        activity.cacheService.downloadIfNeeded(audioItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Make sure it's the only playing item
                                    if (! isPlayingId || ! isSamePlaylist) {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isPlayingId && isSamePlaylist) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(mediaId, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(mediaId, cacheState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not connected to the player; only check the downloaded files

                    int listLength = playlist.size();
                    // The same file check as above, without touching play states, because there is
                    // no player to compare with.
                    for (int i = 0; i < listLength; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaId = audioItem.url;
                            if (activity.cacheService.hasItem(mediaId)) {
                                CacheItem item = activity.cacheService.getItem(mediaId);
                                if (item.cached) {
                                    boolean fileExists = cacheUsable ? (activity.cacheService != null &&
                                            (item.url != null && item.url.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(item.url)).exists()))
                                            : false;
                                    if (! fileExists) {
                                        activity.cacheService.setItemFlag(mediaId, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheUsable ? (activity.cacheService != null &&
                                            (item.url != null && item.url.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(item.url)).exists()))
                                            : false;
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Skipped when cancelled, so a stopped activity's list is not redrawn.
            if (! isCancelled() && updated) {
                // Something has changed
                if (activity.recyclerView != null) {
                    // Refresh the list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {}
}
