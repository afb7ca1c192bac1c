/*
 * Drives a radio-style audio screen: a RecyclerView of playlist tracks with play, pause and stop
 * controls, tied to a bound AudioService for playback and a bound AudioCacheService for downloads.
 * onCreate either builds a fixed playlist at once or asks Radio247820_PlaylistManager to load or
 * expand one. That service answers with local broadcasts, and PlaylistManagerReceiver turns them
 * into a new playlist, syncs it with the playing service and shows it. onStart binds both services
 * and registers three receivers, and onStop saves the playlist and undoes each binding and
 * registration. Context-menu actions run through permission dialogs, background track-info
 * lookups, sharing and cache requests.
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

import java.io.File;
import java.io.IOException;

public class Radio247820 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on only
     * one side makes the restored value fall back to null, false or 0 with no error.
     */
    private static final String STATE_STATUS_TEXT = "StatusText",
            STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo", STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
            STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY", STATE_LAST_BAD7_HTML = "LastBad7Html",
            STATE_TRACK_INFO_TITLE = "TrackInfoTitle", STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            STATE_TRACK_INFO_ARTIST = "TrackInfoArtist", STATE_TRACK_INFO_YEAR = "TrackInfoYear",
            STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast", STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady", STATE_NEED_REFRESH = "NeedRefreshAction",
            STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in two preference files: the list index, player state and current track go to this
     * activity's own getPreferences file in saveScrollPosition, while play order and repeat mode
     * go to the named file returned by getAudioPreferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex", PREF_PLAYER_STATE = "playerState",
            PREF_CURRENT_TRACK = "currentTrack", PREF_PLAYLIST_MODE = "PLAYLIST_MODE", PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name given to the playlist manager on load, save and expand, and also used to build the
     * load PendingIntent for cached downloads, so every path reads and writes the same saved
     * playlist file.
     */
    private static final String PLAYLIST_NAME = "Radio247820_playlist.json";
    /**
     * Asset folder copied into each playlist's audioFolder; the asset track-info lookup in
     * onPrepareDialog joins that folder with an item's file name to open it.
     */
    private static final String PLAYLIST_FOLDER = "Radio247820/radio_playlist_5";

    // Playlist manager actions, broadcasts and extras.
    private static final String PLAYLIST_ACTION_LOAD = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_BROADCAST_LOADED = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = "com.pritafen.arabicmusic.Radio247820.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys leave out the class segment that the action and broadcast strings above
     * include, so the playlist manager has to read them under exactly these strings.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";

    // Audio service and audio cache actions, broadcasts and extras.
    private static final String AUDIO_ACTION_PLAY = "com.pritafen.arabicmusic.audio.action.PLAY";
    private static final String AUDIO_ACTION_START = "com.pritafen.arabicmusic.audio.action.START";
    private static final String CACHE_ACTION_DOWNLOAD = "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.pritafen.arabicmusic.AudioCache.action.DELETE";
    /**
     * Broadcasts from the audio service, received through the LocalBroadcastManager by
     * AudioServiceReceiver, which ignores all of them while the service holds a playlist other
     * than this activity's.
     */
    private static final String AUDIO_BROADCAST_STATE_CHANGED = "com.pritafen.arabicmusic.broadcast.STATE_CHANGED";
    private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_BROADCAST_POSITION_CHANGED = "com.pritafen.arabicmusic.broadcast.POSITION_CHANGED";
    private static final String AUDIO_BROADCAST_TRACK_CHANGED = "com.pritafen.arabicmusic.broadcast.TRACK_CHANGED";
    private static final String AUDIO_BROADCAST_ERROR = "com.pritafen.arabicmusic.broadcast.ERROR";
    /**
     * Extras for play and start intents; the cached-download path packs the track index, player
     * type, playlist id, manager prefix, title and a load PendingIntent into one play intent that
     * the cache service fires later.
     */
    private static final String EXTRA_TRACK_INDEX = "com.pritafen.arabicmusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pritafen.arabicmusic.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.arabicmusic.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.pritafen.arabicmusic.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.pritafen.arabicmusic.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.pritafen.arabicmusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.pritafen.arabicmusic.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pritafen.arabicmusic.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pritafen.arabicmusic.extra.ERROR_MESSAGE";

    // Ringtone service extras and broadcasts.
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extras sent to SetRingtoneService by setSoundFromTrack: the AudioItem itself, the playlist's
     * asset folder and the RingtoneManager type.
     */
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Answers from SetRingtoneService, registered in onStart for SetRingtoneReceiver and
     * unregistered in onStop.
     */
    private static final String RINGTONE_BROADCAST_SET = "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.pritafen.arabicmusic.SetRingtoneService.ERROR";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is removed again by showTrackInfo or by its own cancel listener.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission; requestSoundPermissionAndSet and
     * onRequestPermissionsResult both map each code to one RingtoneManager type, so a new sound
     * kind needs a case in both switches.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * recorded sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu groups: onContextItemSelected dispatches on the group id and reads the playlist
     * index from the item id, so every entry must be added with its action group and its track
     * position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_ONLY = 14;
    private static final int MENU_GROUP_PLAY_CONTROL = 15;
    private static final int MENU_GROUP_PAUSE_CONTROL = 16;
    private static final int MENU_GROUP_STOP_CONTROL = 17;
    private static final int MENU_GROUP_RESTART_CONTROL = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean ignoredFlag = true;
    /**
     * Static, so every instance of this activity shares one checker, which isParentReachable
     * queries.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; binding is asynchronous, so
     * most UI paths test it for null and do nothing until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together these decide whether onStop must unbind the cache connection; the requested flag
     * covers a bind whose onServiceConnected has not yet run.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set once the cache connection is made; while it is null the context-menu cache actions send
     * intents to AudioCacheService instead of calling it directly, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation, created in the cache connection callback and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Filled lazily in onCreate from AppUtils.getAppNameResId and passed to AppUtils.getAppName
     * for the fallback share text.
     */
    int themeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text shown in the track-info dialog; showTrackInfo fills these, onPrepareDialog hides each
     * section whose text is null or empty, and onSaveInstanceState keeps them so a recreated
     * dialog shows the same data.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu item whose action view is expanded as a progress effect; it is null before
     * onCreateOptionsMenu and whenever needRefresh is false, in which case only progressPending is
     * recorded.
     */
    private MenuItem refreshItem;
    /**
     * Item whose info is being looked up; saved as a parcelable so a recreated activity shows the
     * progress dialog again and restarts the lookup, and cleared once a lookup finishes or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it, and onSaveInstanceState keeps it through recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists, since
     * only those can be re-expanded.
     */
    private boolean needRefresh;
    /**
     * Scroll offset of the info dialog's description, read from the live dialog in
     * onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and nulled by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL equal to this value skips the network lookup in onPrepareDialog and shows only
     * the item's own title and description; volatile makes a write from any thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded through the playlist manager; only then does
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    // Whether to start playing the first track once the service is available.
    private boolean autoPlayPending;
    // Set while the activity is being retained for a configuration change.
    private boolean retaining;
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both are the same, so later changes here act on the list the service plays.
     */
    private Playlist playlist;
    /**
     * -1 in both means no sound request is pending. The second field receives the playlist index
     * chosen in the context menu, which onRequestPermissionsResult later passes to
     * setSoundFromTrack.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    // Contextual action colors for widgets.
    private int accentColor = -536870913, secondaryColor = -536870913;
    private CacheSession helper;
    // Indicates whether or not the audio service connection has been established or requested.
    private boolean audioBound = false, bindRequested = false;
    // Whether or not actions are enabled/disabled for tracks.
    private boolean ringtoneEnabled = false, notificationEnabled = false,
            alarmEnabled = false, shareEnabled = true;
    // Whether the share action is shown in the options menu.
    private boolean shareActionEnabled = true;
    // Blinking text effect.
    private boolean blinkState = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted by showTrackInfo and onPrepareDialog touch views on that thread.
     */
    private final Handler handler = new Handler();
    // The index of the track that needs to be played on connect (if any).
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Inflated anew whenever onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    // Controls for music playback.
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView, timeCurrentView;

    // Toggles the visibility of the time display while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view once, so two runs make one full blink; blinkState
            // records which way the next run goes, and stopBlinking forces the view visible again
            // whatever the state.
            if (timeCurrentView != null) {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after 1000 ms only while the service reports playing, so pausing or
            // stopping ends the loop after at most one more tick; onStop also removes it through
            // timeCurrentView.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // getPosition returns -1 when there is no position; that value still goes to
                    // the seek bar, and the time text falls back to 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }

                // Without a seek bar only the time text changes, and the next tick is posted
                // through timeCurrentView instead.
                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                    setTimeText(TimeFormatter.format(seekPos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds share text for one item: the title, then any non-empty artist, album and year in
     * parentheses joined by commas, then the URL for remote items. Example: title T, artist A, no
     * album, year Y gives T (A, Y); a remote item with URL u gives T (A, Y) u. Without a title the
     * URL is used alone, and a null item gives an empty string; the result always goes through the
     * listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String newStatus = "";

        // Get metadata from track info, if possible.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist, album = item.album, year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        title += year;
                    }
                    title += ")";
                }

                // The title is non-empty on this branch, so a remote URL is always joined after a
                // single space.
                newStatus = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
            } else if (item.url != null && item.url.length() > 0) {
                newStatus = item.url;
            }
        }

        return getString(R.string.listening_to, newStatus);
    }

    /**
     * Sets a sound only once WRITE_EXTERNAL_STORAGE is granted. The request is recorded first so
     * onRequestPermissionsResult can finish it later. Without the permission it shows a rationale
     * dialog, whose OK requests the permission and whose Cancel or dismissal clears the record, or
     * requests it directly. With the permission it calls setSoundFromTrack with the mapped
     * RingtoneManager type, passing the playlist index that arrives as ringtoneType, then clears
     * the record; an unknown request code sets nothing.
     */
    private void requestSoundPermissionAndSet(int requestCode, int ringtoneType) {
        // Set the state so we can recover again.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // The check runs on every call, including the retry from onActivityResult, so an already
        // granted permission goes straight to setting the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should explain the permission needs...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and Cancel share this listener, so the button id decides
                                // between requesting the permission and dropping the recorded
                                // request.
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Radio247820.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with this same request code,
                // which selects the sound type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // We have permission now!
        switch (requestCode) {
            // Each request code fixes the RingtoneManager type; the first argument is the playlist
            // index carried in ringtoneType.
            case PERMISSION_REQUEST_RINGTONE:
                setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        // If we get here, we've managed to process the pending request, so clear it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with an age limit in
     * milliseconds. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, and
     * onCreate passes 0 when a track-info dialog or lookup is being restored. The answer arrives
     * as a LOADED or NOT_LOADED broadcast, and NOT_LOADED makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load the playlist, loading a previous instance if it can be found.
        final Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null,
                this, Radio247820_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_NAME);

        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        // Load the playlist.
        startService(intent);
    }

    /**
     * Ends a track-info lookup. infoTask and trackInfoItem are cleared at once, so a state save
     * from now on does not restart the lookup; the dialog work is posted to handler so it runs on
     * the main thread whatever thread calls this. The posted code removes the progress dialog,
     * fills the info fields, resets the scroll offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // No task is running anymore.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio247820.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the LoadResult.empty() instance keeps the item title and no
                    // stream status. Example with a song title S: the dialog title is the item
                    // title, two line separators, then S; the status text lists online or offline,
                    // listener counts, peak, maximum and bitrate on separate lines.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        // We got the info - format it.
                        final String lineSeparator = System.getProperty("line.separator");
                        String title = (loadResult.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator + loadResult.getSongTitle()
                                : item.title;
                        trackInfoTitle = title;
                        // A status of 0 picks the offline string and any other value the online
                        // one.
                        trackInfoShoutcast = getString((loadResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, loadResult.currentListeners,
                                loadResult.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        // Failed to load the info.  Use the title only.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on every result, so those three dialog
                    // sections stay hidden; only the title, stream status and description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Clear the scroll position.
                    trackInfoScrollY = 0;

                    // This will allow the dialog to be launched with the appropriate data if the screen is rotated, say.
                    showingTrackInfo = true;
                    Radio247820.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * OK and Cancel both call buttonListener and are told apart by the button id passed to it;
     * cancelling the dialog without a button calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Display a dialog to explain why we need the requested permission.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is in range,
     * the item is not a live stream, and telephony exists when a ringtone is asked for; each
     * failure shows a long toast and returns. ringtoneType must be one of the three
     * RingtoneManager types, since getRingtoneTypeName throws for any other value. The copy runs
     * in SetRingtoneService, whose answer arrives at SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int menuIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // We can't save the file.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // Enforce a valid playlist range.
        if (playlist.isValidIndex(menuIndex))
            item = playlist.getItem(menuIndex);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't try to write live streams to a media file.
        if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Disallow ringtones on devices without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Need to do this in a service to avoid an ANR.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The whole AudioItem travels as an extra, together with the asset folder needed to locate
        // its file.
        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.audioFolder);
        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(intent);
    }

    /**
     * Shows Pause and hides Play only when playing is true and the service holds this playlist;
     * every other case shows Play and hides Pause. Both buttons are looked up lazily in case
     * onCreate found none.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistActive = (playing && isPlaylistActive());

        // A true playing flag alone is not enough: playback of another playlist still shows Play
        // here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            // If playing an active playlist, hide the Play button.
            if (playlistActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            // Show the Pause button only while an active playlist is playing.
            if (playlistActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, which makes the stream branch of
     * onPrepareDialog show the item without starting a network lookup.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Reuses one Toast so that rapid shuffle or repeat taps replace the message on screen rather
     * than queue several; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        // Reuse a single toast.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Reached only when canWriteSettings is false, which happens on API 23 and later. It records
     * the request, explains it, and on OK opens the system write-settings screen for this package;
     * the return lands in onActivityResult, which re-checks the setting and then continues through
     * requestSoundPermissionAndSet with the recorded values. viewId receives a permission request
     * code and ringtoneType the playlist index.
     */
    private void requestWriteSettingsAndSet(int viewId, final int ringtoneType) {
        // Set the state so we can recover again.
        pendingRequestCode = viewId;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this application's own
                            // entry.
                            intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Looks the time view up lazily and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * With themeColor -1 the accent comes from the toolbar theme's foreground color and keeps its
     * previous value if there is no toolbar_theme attribute; any other value is used as is. The
     * secondary color is then derived from the accent and the toolbar theme, and the accent tints
     * the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        // Set accent color.  If not specified, extract it from the theme.
        if (themeColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.accentColor = themeColor;
            }
        } else {
            this.accentColor = themeColor;
        }

        // Set secondary color.
        this.secondaryColor = accentColor;
        // The secondary color starts equal to the accent and stays so when the theme has no
        // toolbar_theme attribute.
        final int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(accentColor);

        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState can keep
     * it and the stop handlers can compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Sets the playlist's current index even when nothing can be played yet. Only when the adapter
     * has an item at index and the service exists does it hand the playlist to the service and
     * send a play intent with the index; the service then broadcasts its new state. If the
     * connection is not marked bound it binds with that same intent, otherwise it updates the
     * display at once. While audioService is null nothing is sent, so early callers rely on
     * autoPlayTrack or autoPlayPending being retried in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The adapter, not the playlist, decides whether index holds an item, so an index beyond
        // the shown rows plays nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        // If we have a service up and running already, reuse it.
        // Otherwise start it up and bind to it so the UI can update display the status.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            // Start up the service.  It will send out broadcasts that will
            // allow the UI to pick up the changes.
            startService(intent);

            // Reset whatever we can, in case a different playlist is played.
            trackTitleView = null;

            // Binding with the play intent also delivers onServiceConnected, which refreshes the
            // display once the service is reachable.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // If the service is already set and playing, update the display right now.
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from the expander settings without adding tracks here, stores it as the
     * manager's current playlist, then starts the manager's EXPAND action with the resource ids of
     * the four track arrays and asks it to save the result. The answer is an EXPANDED broadcast,
     * or an ERROR broadcast whose ERROR_EXPANDING status also stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                getApplicationContext(), Radio247820_PlaylistManager.class);

        // Set up the Playlist.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same folder, modes and id as the fixed playlist built in onCreate, so both ways of
        // making the playlist produce the same settings.
        expander.audioFolder = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, which the cached-download path also sends to the audio
        // service as the playlist id.
        expander.id = this.getClass().getName();
        // Create playlist now, so we don't have to copy values that change.
        Radio247820_PlaylistManager.setCurrentPlaylist(expander.build());

        // Expand playlist asynchronously, in its own service.
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio247820_track_files);

        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio247820_track_titles);

        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio247820_track_descriptions);

        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio247820_track_types);

        // Save the playlist after expanding.
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_NAME);
        // With this extra the manager writes the expanded playlist under PLAYLIST_NAME, so a later
        // load finds it.
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        // Start expanding the playlist.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and hands later playlists to the existing one, then
     * scrolls to the saved index. It then settles pending auto-play: an explicit autoPlayTrack
     * wins over autoPlayPending, and either starts playback only when the service is stopped, or
     * paused on a different playlist. Example: service paused on this same playlist with
     * autoPlayPending set, so nothing plays but the flag is cleared. With playlist or service
     * missing, both flags are kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio247820));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Start playback of a requested track if the service isn't busy with this playlist.
        if (playlist != null && audioService != null) {
            Playlist serviceList;
            boolean matchesPlaylist;

            // A track requested through the launching intent is tried once and then forgotten,
            // whether or not playback started.
            if (autoPlayTrack >= 0) {
                serviceList = audioService.getPlaylist();
                matchesPlaylist = playlist.isSameAs(serviceList);

                // A service that is playing, or paused on this same list, is left alone so
                // returning to the screen does not restart what is already playing.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                serviceList = audioService.getPlaylist();
                matchesPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the flag reset below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file rather than getPreferences, so play order and repeat mode are read
     * from a file fixed by this string and not by the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pritafen.arabicmusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the stored preference, then the current playlist's order, then the service's
     * order, then SEQUENTIAL. A stored name that is not a PlayOrder constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        final String storedOrder = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        // Once a preference has been written by setShuffleMode, the playlist and service orders
        // are no longer consulted.
        if (storedOrder != null)
            playOrder = Playlist.PlayOrder.valueOf(storedOrder);
        if (playOrder == null) {
            // See if we have an active playlist.  If so, use its setting here.
            if (playlist != null)
                playOrder = playlist.playOrder;
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                // Use the default.
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        // Get the saved index, or 0 if nothing was found.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. It runs from onPause and before a refresh
     * expansion, so refreshList can return to the same row afterwards.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row
            // fits fully, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    // Save the playback state and current track as well.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes before returning, so the value is on disk before the activity
                    // can be paused further or the list rebuilt.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches this one by isSameAs; the transport buttons,
     * broadcasts and now-playing display all depend on this test.
     */
    private boolean isPlaylistActive() {
        // If the service returns this playlist, it's active.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE hides
     * and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage makes setSoundFromTrack
     * refuse.
     */
    private static boolean isExternalStorageMounted() {
        final String testState = Environment.getExternalStorageState();

        return (testState != null && Environment.MEDIA_MOUNTED.equals(testState));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending, which onCreateOptionsMenu checks and onSaveInstanceState keeps, so the
     * animation starts once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            // No longer need to animate
            progressPending = false;
        } else {
            // Save state so we can start the effect later.
            progressPending = true;
        }
    }

    /**
     * Clears progressPending in both cases, so a finished expansion does not restart the animation
     * when the menu is next built.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. For a loaded track it sets the title
     * only when the title view reference has been cleared, shows the position, and starts the
     * one-second ticker when playing; with no track loaded it shows 0:00. The play and pause
     * buttons are updated in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isTrackLoaded()) {
                // playTrack and onStop clear trackTitleView, and that is what makes this branch
                // take the service's text again.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();
                setTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot, which must be
     * set before the SAVE intent starts; the manager answers with a SAVED broadcast that the
     * receiver ignores.
     */
    private void savePlaylist() {
        // Save the playlist asynchronously, in its own service.
        final Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null,
                this, Radio247820_PlaylistManager.class);

        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_NAME);
        // Setting the slot here replaces whatever the manager held before, including a playlist
        // built by expandPlaylist.
        Radio247820_PlaylistManager.setCurrentPlaylist(playlist);
        // Save the playlist, overwriting any previous version.
        startService(intent);
    }

    /**
     * Writes the order to the local playlist, to the service's playlist, which may be the same
     * object, and to the preferences, so getPlaylistMode returns it from now on. A null or empty
     * message shows no toast, which is how the options-menu path calls it.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null)
            playlist.playOrder = playOrder;

        // The service's own list is changed too, since it can be a separate object equal to this
        // one.
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.playOrder = playOrder;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sends the mode to the service through setRepeatMode, stores it on the local playlist and in
     * the preferences, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Checks whether the cached file for an item is still on disk.
    private boolean cacheFileExists(String fileName) {
        // False while the cache service is unbound or the name is empty; otherwise asks the
        // service for the file path and tests the file on disk. CacheSyncTask calls this from its
        // background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Keeps the current track of a newly loaded playlist in step with the service.
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service holds a different object equal to newPlaylist, carries the service's
        // current track into newPlaylist. It trusts the service list's index if that still names
        // the service's current item, otherwise searches newPlaylist by item and then by URL. A
        // service playing an unrelated playlist makes it return untouched. Otherwise newPlaylist
        // takes the service's playback state when the service had a list, and becomes the
        // service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Callers assign playlist before calling, so this test is true when the service
                // already shares the new object and no index needs copying.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Attempt to identify the current track with the existing one.
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service list's index 3 no longer names the service's current
                    // item, which is found at position 5 of newPlaylist, so newPlaylist's current
                    // index becomes 5.
                    if ((currentIndex == -1) ||
                            !AudioItem.isSameTrack(serviceList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Search first by item, then by URL.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An item found in neither way leaves index -1, which fails this check and
                    // keeps newPlaylist's own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the rows of the new list show the service's
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service exists and newPlaylist is not null, unless the early
            // return for an unrelated playlist was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the pause blink on the time view; the blinker is created with the activity, so the
     * check holds from construction.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only when the time view exists, and forces it visible so a stop between two toggles
     * never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00; the stopped-state handler calls it so the next
     * track starts from a clean display.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Tapping a row plays that track through playTrack, which needs a connected service to start
     * anything.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and its action as its group id, which
     * onContextItemSelected decodes. A missing playlist or invalid position leaves the menu empty;
     * a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so the same test runs again inside
            // setSoundFromTrack.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. The decision reads canWriteSettings instead
     * of resultCode, since the system settings screen reports the change through the setting
     * itself; a granted setting resumes the recorded request and a refused one drops it. Every
     * code, handled or not, then goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Both recorded values must still be set, since a cancelled dialog or an earlier
                // result may have cleared them.
                if (canWriteSettings()) {
                    // Re-attempt the operation to set the ringtone.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        this.requestSoundPermissionAndSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    // Permission was not granted, so drop the pending request.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop send the matching service actions. Prev and next move inside the
     * service when it holds this playlist, otherwise move the local current index and redraw the
     * list, so a later Play starts there. Shuffle toggles between two orders, and repeat cycles
     * from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int id = v.getId();
        // Each playback branch needs a connected service; a tap before the connection arrives does
        // nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The player type sent here matches the value this activity writes to the
                // service's playerType elsewhere.
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                // Start up the service.  It will send out broadcasts that will
                // allow the UI to pick up the changes.
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, let it move back one track.
            // Otherwise move back one track in the list so it starts from the right spot.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as shuffled, so the next tap switches back to
            // SEQUENTIAL.
            final Playlist.PlayOrder playOrder = getPlaylistMode();
            if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycle between all possible repeat modes.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id holds the playlist index and the group id holds the action. An id of -1 marks an
     * item that did not come from onCreateItemContextMenu and goes to the superclass, as do
     * unknown groups. Handled groups return true even when their guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is not range-checked here; the sound path checks it in setSoundFromTrack, and
        // the other branches pass it to the playlist's own getters.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
            return super.onContextItemSelected(item);

        int itemId = item.getGroupId();
        switch (itemId) {
            case MENU_GROUP_RINGTONE:
                // On API 23 and later a sound first needs write-settings access, then storage
                // permission; requestWriteSettingsAndSet leads back into
                // requestSoundPermissionAndSet through onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                    else
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
                    else
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                    else
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                }
                break;
            // Shares the formatNowPlaying text of the chosen track, or the app name through
            // listening_to when that text is empty; a missing playlist or item shows a toast
            // instead.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    int strId = -1;

                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            String shareText = formatNowPlaying(selectedItem);
                            // formatNowPlaying wraps its text in the listening_to string, so this
                            // fallback runs only if that formatted result is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            strId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        strId = R.string.error_no_playlist;
                    }

                    if (strId != -1) {
                        Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog, which runs on
            // showDialog, is what starts the lookup.
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(playlistIndex);
                    if (item2 != null) {
                        // Must be set before showDialog, because onPrepareDialog reads it
                        // synchronously to choose the lookup task.
                        trackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            // Downloads a remote, non-stream track and plays it when done. The cache service
            // receives a PendingIntent asking AudioService to play this index under this playlist
            // id, plus a nested PendingIntent that reloads the saved playlist file. Each
            // PendingIntent takes its own RequestCodes.next() value, so it does not match an
            // existing PendingIntent built from an equal intent.
            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(playlistIndex);
                    // Live streams and local assets have nothing to download, so they are skipped
                    // without a message.
                    if (item2 != null && item2.isRemote() && !item2.type.isStream()) {
                        // The AudioCacheService fires off a PendingIntent when the file
                        // is downloaded, so it can be played from the cache.
                        final int requestCode = RequestCodes.next();
                        // The playlist reference is taken once so the id written below comes from
                        // the same list the index refers to.
                        final Playlist newPlaylist = playlist;
                        final String displayName = item2.title;
                        // Create an intent for the audio service to play the track.
                        final Intent intent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);

                        // The track index.
                        intent.putExtra(EXTRA_TRACK_INDEX, playlistIndex);
                        // Player type.
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        // Playlist.
                        if (newPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        }
                        // Playlist manager.
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio247820_PlaylistManager.getActionPrefix());

                        if (displayName != null && !displayName.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, displayName);
                        }
                        // It also needs something to load the playlist from storage.
                        final Intent loadIntent = Radio247820_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_NAME);

                        // The playlist manager's load intent travels inside the play intent, so
                        // the service can reload the saved list before playing.
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Set up a PendingIntent that the service can use to call back later
                        // when it's ready.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        // PendingIntent.getService can return null, which shows the
                        // unable-to-start toast.
                        if (pendingIntent != null) {
                            // When bound, the service is called directly; otherwise the same
                            // request, with the autoplay flag and PendingIntent, is sent as an
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true,
                                        pendingIntent);
                            } else {
                                // Not bound to the cache service, so send it an intent instead.
                                Intent cacheIntent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item2.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without any autoplay callback; the bound path uses
            // downloadIfNeeded instead of a plain download.
            case MENU_GROUP_CACHE_QUEUE: {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(playlistIndex);
                    if (item2 != null && item2.isRemote() && !item2.type.isStream()) {
                        // The unbound path sends EXTRA_AUTOPLAY false so the cache service does
                        // not start playback afterwards.
                        if (cacheService == null) {
                            final Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item2.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            cacheService.downloadIfNeeded(item2.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; with none bound this branch does nothing.
            case MENU_GROUP_CACHE_CANCEL: {
                if (playlist != null && cacheService != null) {
                    final AudioItem item2 = playlist.getItem(playlistIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_ONLY:
            case MENU_GROUP_PLAY_CONTROL:
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service holds this playlist and the chosen row is its current
            // track, so a menu opened on another row cannot pause what is playing.
            case MENU_GROUP_PAUSE_CONTROL: {
                // Auto-play is turned off first so the service does not start the next track on
                // its own after this command.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP_CONTROL: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of the active playlist it seeks to 0 and, with the cache
            // bound, resets the stored item size for its URL; for any other row only that size is
            // reset, and only when the cache is bound. The list is redrawn only if something was
            // reset.
            case MENU_GROUP_RESTART_CONTROL: {
                if (audioService != null && playlist != null) {
                    boolean clearPendingTimePosition = false;

                    // Seeking is limited to the current track because the service has only one
                    // position to move.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUrl(playlistIndex), 0);
                        }

                        clearPendingTimePosition = true;
                    } else if (cacheService != null) {
                        // A row that is not playing can only be reset through its cache entry, so
                        // an unbound cache leaves it unchanged.
                        cacheService.setItemSize(
                                playlist.getUrl(playlistIndex), 0);
                        clearPendingTimePosition = true;
                    }

                    // The redraw lets rows pick up the reset size.
                    if (clearPendingTimePosition) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the track's cached file, either directly when bound or through a DELETE
            // intent that starts the cache service.
            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(playlistIndex);
                    if (item2 != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent(CACHE_ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item2.url);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(item2.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls from the ViewStub, wires the buttons, sets up the list, restores
     * dialog and refresh state, then reads AutoPlayTrack and fromNotification from the launching
     * intent. The playlist then comes one of three ways: a load request when the track arrays are
     * expandable, a fixed playlist built and shown at once, or nothing when the manager is already
     * loading, whose broadcast will deliver it. Binding to services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Display the app banner in the title bar.
        setToolbarTitle(R.string.Radio247820_activity_title);

        // Set up the playback controls in the layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is swapped for the radio controls layout before any button lookup below,
            // since the buttons live in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout rather than
            // giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler must exist in the layout; it is used without a null check here and in
        // refreshList and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the lookup happens once per instance.
        if (themeIndex == -1)
            themeIndex = AppUtils.getAppNameResId(this);

        // Becomes true when a track-info lookup was in progress; that case, like a shown dialog,
        // loads the saved playlist with an age limit of 0.
        boolean restoreAnyState = false;
        // Restore the appropriate UI state if necessary.
        if (savedInstanceState != null) {
            // Restoring these fields before the dialogs are shown again lets the managed-dialog
            // restore call onPrepareDialog with the saved text.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            // Restore the item to get track info from if necessary.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A restored item means the progress dialog is shown again and its onPrepareDialog
            // restarts the lookup for this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                restoreAnyState = true;
            }
            // Restore the track info text.
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is put back on screen at once, before any service connection can
            // supply one.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // Resume the last action in progress.
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            // Both must be restored before the menu is built, since onCreateOptionsMenu reads
            // them.
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Check for a specified track to play.
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        // AutoPlayTrack defaults to -1, meaning no track was requested, and fromNotification to
        // false.
        if (intent != null) {
            // If we specify a track number here, that will trump anything else.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Check whether we were opened from a notification.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If this is a new instance and it wasn't opened from a notification, play immediately.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // Asking first avoids starting a second load while one is in flight after recreation; in
        // that case only the expandable flag and refresh state are worked out.
        if (!Radio247820_PlaylistManager.isLoading(this)) {
            // First see if we have an expandable playlist.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio247820_track_types,
                    R.array.Radio247820_track_files);
            // Only an expandable playlist keeps the refresh menu item, so needRefresh follows this
            // flag.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs;
                if (showingTrackInfo || restoreAnyState) {
                    // Retrieve the playlist immediately.
                    maxAgeMillisecs = 0;
                } else {
                    // Only retrieve the playlist if at least 24 hours have passed
                    // since we saved it.
                    maxAgeMillisecs = 86400000;
                }

                // The playlist arrives later by broadcast, and PlaylistManagerReceiver then calls
                // refreshList, which runs any pending auto-play.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = PLAYLIST_FOLDER;
                // The fixed playlist is built from the same four resource arrays that the manager
                // expands in the other case.
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio247820_track_files,
                        R.array.Radio247820_track_titles,
                        R.array.Radio247820_track_descriptions,
                        R.array.Radio247820_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.playOrder = this.getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();

                // Shown at once; refreshList also starts any pending auto-play if the service has
                // already connected, and otherwise onServiceConnected does.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The playlist is being loaded already.
            if (savedInstanceState == null) {
                // Worked out only for a fresh start, since a recreated activity restored both
                // values from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247820_track_types,
                        R.array.Radio247820_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion already running; without a menu yet
            // this only records progressPending.
            if (Radio247820_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // We are streaming audio content, so this sets the hardware buttons to adjust the appropriate volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad loads it again later.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColor read the accent from the toolbar theme; onToolbarSwatchReady
        // later applies it again with the swatch colors.
        applyThemeColor(-1);
    }

    /**
     * Builds each managed dialog once per id; its contents come from onPrepareDialog, which runs
     * on every show. Confirming or cancelling the info dialog clears showingTrackInfo so it is not
     * shown again after recreation. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState reach its children through that field.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio247820.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio247820.this.showingTrackInfo = false;
                            }

                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets its item;
                // removeDialog also drops the managed dialog so it is not restored later.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running there is nothing to stop, and only the dialog's
                        // own cancel takes effect.
                        if (Radio247820.this.infoTask != null) {
                            Radio247820.this.infoTask.cancel(true);
                            Radio247820.this.infoTask = null;
                            Radio247820.this.trackInfoItem = null;
                            Radio247820.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes an always-shown action when enabled, otherwise it is removed. The refresh item
     * is kept only when needRefresh is set, and an animation requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem itemToSet = menu.findItem(R.id.share);
            if (itemToSet != null) {
                itemToSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemToSet != null) {
                    itemToSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemToSet.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remembering the item lets startRefreshAnimation and stopRefreshAnimation reach it later;
        // clearing it makes them only record progressPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the animation if it was requested before the menu existed.
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stops a running lookup and drops references; the service binding itself is released in
     * onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // track info
        trackInfoItem = null;
        // audio service
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so after changing the order they still go to the
     * superclass. Repeat items count as handled only when a playlist exists. Refresh saves the
     * scroll position before expanding so refreshList can return to the same row. Share builds
     * text from the service's now-playing text and URL when a track is loaded, else from the local
     * current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Playlist.PlayOrder playOrder;

        switch (item.getItemId()) {
            // No toast is passed, unlike the shuffle button in onClick.
            case R.id.shuffle_mode_on:
                playOrder = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(playOrder, null);
                break;
            case R.id.shuffle_mode_off:
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(playOrder, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }

                break;
            // This item only reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saving first matters because the expansion's broadcast calls refreshList, which
            // scrolls to the saved row.
            case R.id.refresh: {
                handled = true;
                // Remember where we were with the scrollIndex.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                handled = true;
                // Generate text to share based on what we know from the current state.
                final StringBuilder shareText = new StringBuilder();

                // A loaded track on the service is shared even when the service plays another
                // playlist.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        shareText.append(name);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText.append(" ");
                        shareText.append(currentItem.url);
                    }
                } else {
                    // With no current index the local path adds nothing, and the app-name fallback
                    // below applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText.append(formatNowPlaying(playlist.getCurrentItem()));
                    }
                }

                if (shareText.length() == 0) {
                    shareText.append(getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

                startActivity(intent);

                break;
            }
        }

        // Unhandled items, including both shuffle items, go to the superclass.
        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Saves the list position on every pause, since the activity may be destroyed without another
     * chance.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current position within the list.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
     * divider and text together when the value is null or empty. For the progress dialog it picks
     * the lookup for trackInfoItem: a stream task, an asset metadata task, or a remote track-info
     * task, each reporting through a listener built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, which showTrackInfo sets before
                // showing the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String newTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            newTitle = trackInfoTitle;
                        textView.setText(newTitle);
                    }

                    // Handle Artist field.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider line and text are shown or hidden together, so a missing
                    // value leaves no empty heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle Album field.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle Year field.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle the stream status field, which may be multiple lines.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream status built by showTrackInfo spans several lines in one text
                    // view.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // And the Description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Only the description restores the scroll offset, since it is the section
                    // that can grow long enough to scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Get the ScrollView too.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Restore the scroll position.
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            // Showing the progress dialog is what starts the lookup. The dialog stays up until a
            // callback removes it.
            case DIALOG_GETTING_TRACK_INFO: {
                // A null item posts the error runnable instead, so the progress dialog is dealt
                // with after this callback returns.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Streams never reach the asset or remote branches below, because this branch
                    // always breaks out.
                    if (item.type.isStream()) {
                        // A URL equal to lastBadHtml skips the network and shows the item right
                        // away, which also removes the progress dialog.
                        if (isNewHtml(item.url)) {
                            // The dialog is not removed until background task is done.
                            trackInfoItem = item;

                            final StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackInfoLoadListener(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // Show the track info immediately.
                            showTrackInfo(item, LoadResult.empty());
                        }
                        break;
                    }

                    // The item is kept so a recreation during the lookup can restart it from
                    // onSaveInstanceState.
                    trackInfoItem = item;

                    // Assets are read from the installed package, so their metadata needs no
                    // network.
                    if (item.isAsset()) {
                        // Extract the embedded metadata.
                        final AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoResultHandler(this, item));
                        infoTask = assetTask;
                        try {
                            final String fileName = item.url;
                            final String audioFolder = playlist.audioFolder;
                            // Example: audioFolder Radio247820/radio_playlist_5 and url a.mp3 give
                            // Radio247820/radio_playlist_5/a.mp3; a null or empty folder leaves
                            // the file name as it is.
                            final String assetPath = (audioFolder != null && !"".equals(audioFolder))
                                    ? audioFolder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when the path does not exist.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // I/O error, so show only the item's own title and description.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, item));
                            }
                        }
                    } else {
                        // Read the track info from the stream.
                        final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new TrackInfoResultHandler(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                } else {
                    // We don't have a track anymore.
                    if (handler != null) {
                        // Posting lets the error handling run after onPrepareDialog has returned.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each sound code maps to its RingtoneManager type and uses the playlist index stored in
     * pendingRingtoneType; an empty or denied result sets nothing. The pending record is cleared
     * for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, hence the length checks
        // before reading the first entry.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We either succeeded or failed.  Either way, clean up.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status from the manager starts a fresh expansion,
     * and a SAVED status starts a load with the same 86400000 ms age as onCreate; other statuses
     * do nothing. AdManager.resume is called only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio247820_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks the activity as retained for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The description's scroll offset is read from the live
     * dialog only while it is showing; otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current item if getting track info.
        if (trackInfoItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        // Written even when null, so a recreated activity starts with the same lastBadHtml value.
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        // Same for track info.
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position also updates the field, which onPrepareDialog applies when the
        // dialog is shown again.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Save whether an action was pending so it can be restored later.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Save the status text.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start cycle, guarded by audioBound and bindRequested, and
     * registers each receiver only if it is not registered yet. The cache bind sits inside the
     * audio guard, so it is requested only when the audio bind is. updateNowPlaying has an effect
     * here only when the service is already connected; otherwise onServiceConnected calls it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed setting applies when the activity comes back to the
        // front.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Both flags are cleared in onStop, so each start cycle binds again.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // Bind to the service, starting it up if necessary.
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache connection callback starts CacheSyncTask, which reconciles cache entries
            // with the playlist.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Null after onStop unregisters it, so the receiver is rebuilt on the next start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);

            // Keep us up to date regarding the play status, time position, etc.
            filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register this separately so we'll be notified if a ringtone is set.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);

            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            // Check for error conditions as well.
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is being saved already.
        if (playlistExpandable && !Radio247820_PlaylistManager.isSaving(this)) {
            // Saving here keeps a playlist changed during this visit for the next load.
            savePlaylist();
        }

        // Cancelling the sync stops its loop at the next item and keeps onPostExecute from
        // redrawing a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested bind is also released, since bindService registered the connection before
        // onServiceConnected ran.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Both flags are cleared together so the next onStart binds the cache again.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregistering here pairs with the registration in onStart; the fields go back to null so
        // it can run again.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (timeCurrentView != null) {
            // Stops the one-second position updates; updateNowPlaying and the Playing state start
            // them again.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();

        // Reset whatever we can, in case a different playlist is played.
        trackTitleView = null;
        // Dropping these references makes the next updates look the views up again.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // Tint the playback controls, since we have a toolbar color available.
        if (toolbarColor != -1) {
            // A toolbarColor of -1 leaves the controls' background alone; the theme color is
            // applied either way, with -1 there meaning read it from the theme.
            this.toolbarColor = toolbarColor;

            final LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(this.toolbarColor);
        }

        // Called after the swatch arrives, replacing the colors applyThemeColor set from the theme
        // in onCreate.
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This class represents a way to bind to the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        // Called when the AudioService connection is made.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceReference. After connecting, the
            // display and blink are refreshed, then the playlists are reconciled and any pending
            // auto-play runs under the same stopped or paused-elsewhere rule as refreshList. Both
            // auto-play flags are cleared here whether or not playback started.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Set up display for service.
            updateNowPlaying();

            // A service paused on this playlist resumes the blink on the time view at once.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a playlist yet, auto-play waits for refreshList, which runs when the
            // playlist broadcast arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean matchesPlaylist;

                // An empty or missing service list is replaced by this playlist rather than
                // compared with it.
                if (serviceList != null && serviceList.size() != 0) {
                    matchesPlaylist = playlist.isSameAs(serviceList);

                    // Adopting the service's object means shuffle, repeat and index changes made
                    // here act on the list the service plays.
                    if (matchesPlaylist) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    // The service gets this playlist with auto-play off, so it only starts when a
                    // play request is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Check the track to play in case someone specified it
                // with an extra. As in refreshList, only a stopped service, or one paused on
                // another playlist, is started.
                final boolean startAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track wins over the generic request to start at track 0.
                if (autoPlayTrack >= 0) {
                    // Start playing the correct track.
                    if (startAllowed)
                        playTrack(autoPlayTrack);
                    // We processed this request, so clear it.
                    autoPlayTrack = -1;
                    // It's not pending anymore since we played here.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startAllowed)
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        // Called when the AudioService connection drops for some reason.
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value, and the next
            // playTrack binds again.
            audioBound = false;
        }

    };

    /**
     * This class represents a way to bind to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        // Called when the AudioCacheService connection is made.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is pointed at its data file, merges this
            // activity's own cache file into it, and a CacheSyncTask is started. The task must be
            // created here because onPreExecute copies cacheService from the activity on the main
            // thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current file is set before the merge so merged entries land in it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio247820_cache.dat");
            // A new task is made on each connection, since an AsyncTask can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio247820.this;
            cacheTask.execute();
        }

        @Override
        // Called when the AudioCacheService connection drops for some reason.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            helper = null;
        }

    };

    /**
     * Registered in onStart so both ringtone answers are consumed while the activity is started;
     * neither one changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (RINGTONE_BROADCAST_SET.equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, reset its repeat mode to OFF and its order to the stored one, sync it with the
     * service and show it; LOADED also saves it again and refreshes the now-playing display.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // matchesCurrent is computed against the old playlist, before it is replaced, so the
            // service only receives the new list if it played the old one or none.
            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // Only hand the new playlist to the service if it is using this playlist or none.
                boolean matchesCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Repeat mode is reset to OFF on every load, while play order comes from the
                // stored preference.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getPlaylistMode();

                // The manager hands the result over through its static current-playlist slot
                // rather than in the broadcast extras.
                Playlist newPlaylist = Radio247820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylist(playlist);

                    refreshList();
                    // Saving after a load keeps the file's age fresh for the next age-limited
                    // load.
                    savePlaylist();

                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Continue the previous operation.
                    updateNowPlaying();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                // Let's try to expand the playlist then.
                expandPlaylist();
            } else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                // The same comparison as for LOADED, taken before the expanded list replaces the
                // current one.
                boolean matchesCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio247820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylist(playlist);

                    refreshList();

                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
                // Get the status code and update the UI as necessary.
                String statusName = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Drops every broadcast while the service holds another playlist, so another screen's playback
     * leaves these controls alone. State changes update buttons, blink and progress and then
     * redraw the list so row states follow; position broadcasts update the seek bar and time; text
     * and error broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The check runs before the action is even read, so track-change and error broadcasts
            // for other playlists are ignored too.
            if (!Radio247820.this.isPlaylistActive())
                return;

            if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra(EXTRA_STATE));

                switch (state) {
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        // Stop blinking.
                        stopBlinking();
                        // The no_track placeholder is kept on stop; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Erase the text in case it's really live.
                            setTrackTitle("");
                        }
                        break;
                    // Pause keeps the position and starts the blink, which marks the paused state
                    // in the time view.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    case Playing:
                        // Set up the visual parts of the instance if it wasn't there already.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Preparing:
                        // Show the "Connecting..." message.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing is treated like playing for the buttons, so Pause shows while
                        // connecting.
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    default:
                        break;
                }

                // Every state broadcast redraws the list, even for states the switch ignores.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows 0:00.
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPos);

                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Update the "Now Playing" text.
                String newText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track string; while the service is stopped, any real
                // title already shown is replaced by empty text instead of the new one.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Erase the text in case it's really live.
                        newText = "";
                    }
                }

                setTrackTitle(newText);
            } else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to update on a track change.
            } else if (AUDIO_BROADCAST_ERROR.equals(action)) {
                // Error text replaces the title, which also updates statusText; a null message
                // leaves the title unchanged.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asynchronous task to make sure the cache state is up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute. onPreExecute copies the activity's fields that
         * doInBackground reads off the main thread.
         */
        Radio247820 activity;
        /**
         * Main-thread copies of the activity's fields, taken in onPreExecute so the background
         * pass sees one consistent set.
         */
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        /**
         * Runs on the main thread, so these reads see the activity's current values;
         * doInBackground works on the copies, except that cacheFileExists reads
         * activity.cacheService.
         */
        @Override
        protected void onPreExecute() {
            playlist = activity.playlist;
            cacheService = activity.cacheService;
            audioService = activity.audioService;
        }

        /**
         * Walks every playlist item the cache knows about, correcting its cached flag against the
         * file on disk and the network rules, resuming queued downloads, and marking PLAYING or
         * STREAMING entries STOPPED unless they belong to the service's current item. With a
         * service it also writes STREAMING, PLAYING or PAUSED for the current item. Cancellation
         * is checked before each item, and the result tells whether anything changed.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            AudioItem currentItem, playlistItem;
            String itemUrl;
            int count;

            if (playlist != null && cacheService != null) {
                // Here a file counts as cached only while on Wi-Fi or an unmetered network and the
                // file exists. Queued downloads resume under the same network test.
                final boolean cacheUsable = NetworkUtils.isCacheUsable(),
                        downloadAllowed = NetworkUtils.isDownloadAllowed();
                // Both network tests are taken once per pass, so every item is judged against the
                // same network conditions.
                boolean itemCached;
                CacheItem.CacheState cacheState;

                // With a service, play states are reconciled as well as cache flags; the else
                // branch handles only the flags.
                if (audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row is treated as the current track.
                    final boolean itemPlayingService = playlist.isSameAs(audioService.getPlaylist());

                    // The service's current item is read once, so a track change during the pass
                    // is not seen.
                    currentItem = (itemPlayingService) ? audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();
                    // The count is read once; the loop goes over the copied playlist, so a
                    // replacement on the main thread does not change it.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        // Look for the same URL in both the playlist and the cache.
                        playlistItem = playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        itemUrl = playlistItem.url;
                        // Check for current item.
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        // Items the cache has never seen skip the cache checks but can still
                        // receive a play state below.
                        if (cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = cacheService.getItem(itemUrl);
                            // Confirm the cache state first.
                            if (cacheItem.cached) {
                                // Example: an item flagged cached whose file is gone, or any
                                // flagged item while the cache is unusable, loses its flag and
                                // counts as a change.
                                itemCached = cacheUsable && activity.cacheFileExists(cacheItem.fileName);
                                if (!itemCached) {
                                    cacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag gets it when its file is
                                // usable, or drops back to NONE; both outcomes count as a change.
                                itemCached = cacheUsable && activity.cacheFileExists(cacheItem.fileName);
                                if (itemCached) {
                                    cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                // Marked changed on both outcomes, since the entry's flag or
                                // status was written either way.
                                changed = true;
                            }
                            // Now check the current download state.
                            cacheState = cacheItem.state;
                            // Resume downloading as possible.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queued downloads resume only for remote, non-stream items and
                                // only when the network allows downloading.
                                if (playlistItem.isRemote() && !playlistItem.type.isStream()) {
                                    cacheService.downloadIfNeeded(playlistItem.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // If we're not playing this item, set the state to stopped.
                                if (!itemPlayingService || !isCurrentItem) {
                                    // A stale playing or streaming mark from earlier playback is
                                    // turned into STOPPED, except for the service's current item.
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If we know the service is playing/streaming this item, update the state.
                        if (itemPlayingService && isCurrentItem) {
                            // The current item's state follows the service; streaming is checked
                            // first so a live stream shows STREAMING rather than PLAYING.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // state and does not count as a change.
                                if (audioService.isPaused())
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                            }

                            // Setting the status counts as a change even when it equals the
                            // previous one.
                            changed = true;
                        }
                    }
                } else {
                    // Just go through and clean up the cache state.
                    count = playlist.size();
                    // Without a service only the cached flags are reconciled, and play states are
                    // left as they are.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        playlistItem = playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        itemUrl = playlistItem.url;

                        if (cacheService.hasItem(itemUrl)) {
                            final CacheItem cacheItem = cacheService.getItem(itemUrl);

                            // Confirm the cache state.
                            if (cacheItem.cached) {
                                // A flagged item whose file is still usable is left alone and not
                                // counted.
                                itemCached = cacheUsable && activity.cacheFileExists(cacheItem.fileName);

                                if (itemCached)
                                    continue;
                                cacheService.setItemFlag(itemUrl, false);
                            } else {
                                // Unflagged entries in any state other than DOWNLOADED need no
                                // correction.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                itemCached = cacheUsable && activity.cacheFileExists(cacheItem.fileName);

                                if (itemCached) {
                                    cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only when the flag or status was written.
                            changed = true;
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it from the Object result.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the pass was not cancelled and
         * changed something, so the rows show the corrected cache states.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // If we're still here, update the UI as needed.
            if (!isCancelled() && changed) {
                // The recycler is read from the activity at this point, after the background pass.
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
