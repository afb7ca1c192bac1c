/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView and
 * controls an AudioService and an AudioCacheService that onStart binds and onStop unbinds.
 * Playback commands go to the audio service as start intents. State, position, now-playing text
 * and errors come back as local broadcasts to AudioServiceReceiver, which ignores them unless the
 * service plays a playlist with the same id. Loading, expanding and saving run in
 * Radio247823_PlaylistManager, which passes playlists through its static current playlist and
 * reports through PlaylistManagerReceiver. Context menu groups, keyed by item position, set
 * ringtones after permission checks, share text, manage cache downloads and open track info
 * dialogs.
 */
package com.pritafen.arabicmusic;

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

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for the playlist adapter. Taps on list rows and controls therefore end in
 * onClick, onItemClick and onCreateItemContextMenu of this class.
 */
public class Radio247823 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Saved state keys
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * STATE_PLAYER_STATE and STATE_CURRENT_TRACK are keys in the activity preferences, not in the
     * instance bundle. saveListState writes them next to the list index.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Key under which onSaveInstanceState stores the parcelable trackInfoItem while a track info
     * load is pending. When onCreate finds it, it counts the track info as still being shown.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TITLE_TEXT = "StatusText";
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so the code that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFR_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Play intents carry the playlist position to start under this key. The download-and-play
     * PendingIntent in onContextItemSelected carries it too.
     */
    private static final String EXTRA_TRACK_INDEX = "com.pritafen.arabicmusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pritafen.arabicmusic.extra.PLAYER_TYPE";

    /**
     * Static
     */
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity, so it posts to the main looper. showTrackInfoAsync and
     * onPrepareDialog use it to move results from track info loading back onto the main thread
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by showTrackInfoAsync and cleared by the OK button or cancel of dialog 2. It is saved
     * across recreation, and onPrepareDialog needs it to fill the dialog and onSaveInstanceState
     * needs it to record the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate resolves the app name resource. The share actions use that resource
     * when they have no track text.
     */
    int fallbackTextRes = -1;
    /**
     * Playlists
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * others
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean wasRetained;
    private Toast toast = null;
    /**
     * autoPlayOnStart asks for the first track on a fresh launch. autoPlayTrack, when 0 or more,
     * asks for a specific position and takes priority. Both are cleared after the first attempt,
     * whether playback started or not.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Together these hold a ringtone request across permission dialogs. pendingPermissionCode is
     * 1, 2 or 3 for ringtone, notification or alarm, and pendingRingtoneType holds the track
     * index. -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Ringtone and share
     */
    private boolean ringtoneEnabled = false;
    /**
     * Stores the display rotation that onCreate read, or -1 when there was no display.
     */
    private int rotation = -1;
    /**
     * Starting value only. applyToolbarColors replaces normalColor and themeColor with theme or
     * swatch colors when they are available.
     */
    private int normalColor = -536870913;
    private int themeColor = -536870913;
    private int toolbarSwatchColor;
    private boolean shareEnabled = true;
    /**
     * serviceBound is true once the audio service connection has arrived. serviceBinding is true
     * from the bind request until onStop unbinds. onStart checks both so that it does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Started on every cache service connection and cancelled in onStop. It reconciles cache flags
     * with the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean shareMenuEnabled = true;
    /**
     * Connection objects
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Metadata states
     */
    private boolean titleBlinkVisible = false;
    /**
     * The trackInfo* fields hold the text of the track info dialog. They survive recreation
     * through the instance bundle and onPrepareDialog(2) reads them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Only nulled when the cache service disconnects.
     */
    private CacheSession trackInfoLoader; // not saved
    TrackInfoTask trackInfoTask; // not saved
    /**
     * Holds a live stream url. When a stream's url equals it, onPrepareDialog shows track info
     * right away with empty metadata instead of fetching.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh animation requested before the options menu
     * existed. needRefreshAction decides whether the refresh menu item is kept. Both are saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Mirror of the title text, updated even while the view is missing, so that it can be saved
     * and shown again after recreation.
     */
    private String statusText;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * Runs on connection: it refreshes the UI, reconciles the activity's playlist with the
     * service's playlist by id, and then handles a pending auto-play request. The activity keeps
     * the service's playlist object when the ids match, so both share one current index and
     * playback state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a
            // explicit service that we know is running in our own process,
            // we can cast its IBinder to a concrete class and directly
            // access it.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist swap. isCurrentPlaying compares ids, so the UI reflects the
            // service even while the activity still holds its own playlist object.
            updateUiFromService();
            // A pause on this playlist is shown by blinking the time display. The same applies
            // after the activity comes back while paused.
            if (audioService != null && isCurrentPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    // If both playlists have the same ID, reuse the audio
                    // service playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Replace audio activity playlist with
                        // audio service playlist.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update playlist adapter.
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)
                                        playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // the audio service has no playlist yet: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track index wins over plain auto-play. Returning here leaves both
                // flags cleared so the first track is not started as well. As in refreshList,
                // only a stopped service, or one paused on another playlist, is started.
                boolean startAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: AutoPlayTrack 3 with the service stopped plays position 3. If the
                // service is paused on this same playlist, nothing starts, but both flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    // play track at requested index
                    if (startAllowed)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Reached only when no track index was requested. The first playlist position is
                // started under the same start rule.
                if (autoPlayOnStart) {
                    // play first track
                    if (startAllowed)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * On connection it names the working cache file, merges and deletes this screen's own cache
     * file through the service, and starts a CacheSyncTask over the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Set and maintain audio cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge and delete audio cache file.
            audioCacheService.startMergeAndDelete("Radio247823_cache.dat");
            // A new task is created on each connection because an AsyncTask can only be executed
            // once. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247823.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheServiceBound = false;
            // Without the cache service, a loader tied to it cannot be used any more.
            trackInfoLoader = null;
        }
    };

    // toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility of the time display. titleBlinkVisible starts false,
            // so the first tick hides the text and the next one shows it again. There is no view
            // until setTimeText or another lookup has found it.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar when there is one and always the time text,
     * and posts itself again after 1000 ms while the service reports playing. The chain therefore
     * ends on its own when playback stops, and onStop removes pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            // Update the progress bar.
            if (seekBar != null) {
                int playPos = audioService.getPosition();
                // -1 means the service has no position. The time is then reset to "0:00" instead
                // of being formatted.
                if (playPos != -1) {
                    seekBar.setProgress(playPos);
                    String newTimeText =
                            TimeFormatter.format(playPos);
                    setTimeText(newTimeText);
                } else {
                    seekBar.setProgress(playPos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // without seek bar
                int playPos = audioService.getPosition();
                if (playPos != -1) {
                    String newTimeText =
                            TimeFormatter.format(playPos);
                    setTimeText(newTimeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item. Example: title "Song", genre "Pop", no year, album "Best Of"
     * and a remote item give "Song (Pop, Best Of)" followed by a space and the url, all passed
     * through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // we have now playing text
                shareText = audioItem.title;

                // use genre, year and or album if available
                boolean useGenre = (audioItem.genre != null && audioItem.genre.length() > 0);
                boolean useYear = (audioItem.year != null && audioItem.year.length() > 0);
                boolean useAlbum = (audioItem.album != null && audioItem.album.length() > 0);

                // The parentheses are only added when at least one of genre, year or album is
                // non-empty. The values are joined with ", " in the order genre, year, album.
                if (useGenre || useYear || useAlbum) {
                    shareText += " (";
                    if (useGenre) {
                        shareText += audioItem.genre;
                        if (useYear) {
                            shareText += ", " + audioItem.year;
                        }
                        if (useAlbum) {
                            shareText += ", " + audioItem.album;
                        }
                    } else if (useYear) {
                        shareText += audioItem.year;
                        if (useAlbum) {
                            shareText += ", " + audioItem.album;
                        }
                    } else if (useAlbum) {
                        shareText += audioItem.album;
                    }
                    shareText += ")";
                }

                // append URL if available
                if (audioItem.isRemote()) {
                    // The url is only appended for remote items, so local or asset paths never
                    // appear in shared text.
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.url;
                }
            } else {
                // use URL if available
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    // Without a title, the url is used whether or not the item is remote. An item
                    // with neither title nor url gives an empty inner text.
                    shareText = audioItem.url;
                }
            }
        }

        // show now playing text
        shareText = getString(R.string.listening_to, shareText);
        // The result always goes through the listening_to format, including when the inner text is
        // empty.
        return shareText;
    }

    /**
     * Entry point for saving a track as a ringtone, notification or alarm sound. With storage
     * permission it calls setRingtone at once. Otherwise it requests the permission, with a
     * rationale dialog first when Android suggests one, and onRequestPermissionsResult finishes
     * the job. The pending fields carry the request across these steps.
     */
    private void saveWithPermission(int permissionCode, int trackIndex) {
        // store permission code and track index
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = trackIndex;
        // is permission granted?
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // no - explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // show explanation and request permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode is used as the request code, so
                                        // onRequestPermissionsResult can tell from the code alone
                                        // which ringtone type to set.
                                        ActivityCompat.requestPermissions(Radio247823.this,
                                                new String[]
                                                        {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        break;
                                    // The negative button arrives here as well, because
                                    // showConfirmDialog gives both buttons this listener.
                                    // Declining drops the pending request.
                                    default:
                                        // remove stored permission code and track index
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface alertDialog)
                            {
                                // remove stored permission code and track index
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            // request permission else
            else
            {
                // request permission without explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionCode);
            }
        }
        // have permission - save ringtone else
        else
        {
            // Permission code to ringtone type: 1 is a ringtone, 2 a notification sound and 3 an
            // alarm sound. Any other code saves nothing.
            switch (permissionCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // remove stored permission code and track index
            pendingPermissionCode = -1;
            // The pending state is cleared once the save has been handed on, so a later permission
            // result cannot repeat it.
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. Saves older
     * than itemMaxAge milliseconds are meant to be rejected, and the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long itemMaxAge) {
        Intent loadIntent =
                new Intent("com.pritafen.arabicmusic.Radio247823.PlaylistManager.action.LOAD",
                        null, this, Radio247823_PlaylistManager.class);
        loadIntent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247823_playlist.json");
        loadIntent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                itemMaxAge);
        startService(loadIntent);
    }

    /**
     * Called when a metadata load has finished, possibly off the main thread. It drops the task
     * references right away, and the posted runnable fills the trackInfo* fields on the main
     * thread and swaps the progress dialog for the info dialog.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfoAsync(final AudioItem item,
                                    final LoadResult result) {
        // task clean-up
        trackInfoTask = null;
        trackInfoItem = null;

        // queue showing the track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the indeterminate "getting track info" dialog. It is removed
                    // before dialog 2 is shown.
                    removeDialog(3);
                    // The result counts as metadata only when it is non-null and is not the very
                    // object returned by LoadResult.empty(). Otherwise only the item's title is
                    // shown and the status section stays empty.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // a blank line, then "Tune". An empty song title leaves only "Radio One".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + newLine + newLine +
                                    result.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The other lines format listener
                        // counts, peak, maximum and bitrate from the result, one per line.
                        String onlineStatus = (result.status != 0) ?
                                (getString(R.string.metadata_status_online)) :
                                (getString(R.string.metadata_status_offline));
                        trackInfoShoutcast =
                                (onlineStatus + newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_bitrate,
                                                result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track info opens scrolled to the top. A saved scroll offset only
                    // applies after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog(2),
                    // which copies the fields into the views.
                    showDialog(2);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a play order to the activity's playlist and to the service's playlist, which may be
     * the same object, then persists its enum name under PLAYLIST_MODE. getPlaylistMode reads it
     * back on the next start.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode,
                                 String modeToast) {
        // set playlist mode
        if (playlist != null) {
            playlist.playOrder = playlistMode;
        }
        // The local variable shadows the field, so the field keeps the activity's playlist while
        // this names the service's playlist.
        Playlist playlist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playOrder = playlistMode;
        }

        // store state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                prefsEditor.commit();
            }
        }

        // show mode toast
        if (modeToast != null && modeToast.length() > 0) {
            showToast(modeToast);
        }
    }

    /**
     * The service gets the repeat mode through its setter, and the activity's playlist gets it
     * directly. The enum name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String modeToast) {
        // set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // store state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }

        // show mode toast
        if (modeToast != null && modeToast.length() > 0) {
            showToast(modeToast);
        }
    }

    private boolean differsFromLastBadHtml(String html) {
        // A null url never counts as differing. A url equal to lastBadHtml does not differ either,
        // and such a stream skips the metadata fetch in onPrepareDialog.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Shows an OK/Cancel dialog with the given message.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or touching outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @param show whether or not to show buttons
     */
    private void updateControlButtons(final boolean show) {
        // button visibilities depend on play mode
        final boolean playing = (show && isCurrentPlaying());

        // get play button
        if (playButton == null) {
            // The button views are looked up on first use and cached in the fields.
            playButton = findViewById(R.id.play);
        }
        // The play button shows unless show is true and the service plays this playlist, and then
        // the pause button shows instead. Exactly one of the two is visible.
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        // get pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * On API 23 and later, writing system settings needs a grant from a system settings screen
     * rather than a runtime permission. After confirmation this opens that screen for the package
     * with request code 50, and onActivityResult resumes the pending save.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // store permission code and track index
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.pritafen.arabicmusic"));
                                // 50 is the request code that onActivityResult checks to continue
                                // a ringtone save.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // remove stored permission code and track index
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface alertDialog)
                    {
                        // remove stored permission code and track index
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Displays a toast.
     *
     * @param msg The message to show; nothing is shown if it is null or empty.
     */
    private void showToast(String msg) {
        // default to no toast
        if (msg == null) return;
        // Null and empty messages show nothing.
        if (msg.length() > 0) {
            // One Toast is kept and reused, so a new message replaces the text of the shown toast
            // instead of queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast == null)
                return;

            // display the toast
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applies our custom swatch and a custom toolbar color (if set).
     *
     * @param customToolbarColor the custom toolbar color (if set).
     *                           Pass -1 to not set a custom toolbar
     *                           color.
     */
    private void applyToolbarColors(int customToolbarColor) {
        // get toolbar color from the color theme
        if (customToolbarColor == -1) {
            // With no custom color, the toolbar theme's foreground color is used. Without a
            // toolbar theme, normalColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customToolbarColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.obtainTheme(this, toolbarTheme));
                normalColor = customToolbarColor;
            }
        } else normalColor = customToolbarColor;

        // theme color depends on color theme
        themeColor = normalColor;
        // themeColor is derived from the toolbar theme's secondary color, with normalColor as
        // fallback. It stays equal to normalColor when there is no toolbar theme.
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), normalColor);
        }

        // apply toolbar color to buttons and texts
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and paints its opaque pixels in the toolbar color.
            // Play, pause, title, time and stop all get the same color.
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the audio as a system ringtone, notification sound or alarm sound.
     *
     * @param trackIndex  the index in the list of the URL of the track to access.
     *                    <code>PlaylistAdapter</code> list items and
     *                    <code>Playlist</code> items have the same index.
     * @param ringtoneType The type of ringtone.
     *                    Must be one of <code>RingtoneManager.TYPE_RINGTONE</code>,
     *                    <code>RingtoneManager.TYPE_NOTIFICATION</code> or
     *                    <code>RingtoneManager.TYPE_ALARM</code>.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // external storage must be available for storing the ringtone file
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for the ringtone type only. Each failure shows a long toast and
        // returns.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An index outside the playlist gives null and the "could not get selected item" toast.
        AudioItem selItem = (playlist.isValidIndex(trackIndex)) ?
                playlist.getItem(trackIndex) : null;
        if (selItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to save, so it is refused.
        if (selItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            // Devices without telephony still accept notification and alarm sounds. Only the phone
            // ringtone is refused.
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The copying runs in SetRingtoneService with the item, its audio folder and the type. The
        // service reports back through the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", selItem);
        intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTimeText(String newTime) {
        // The time view is looked up lazily. The call does nothing when the layout has no time
        // view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Marks trackIndex as current, hands the playlist to the service and starts it with a play
     * intent carrying the index. The service is bound when no connection exists yet, and the UI is
     * refreshed when one does. Nothing happens unless the adapter has an item at that index and
     * the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start the audio service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            startService(intent);
            // Nulling the cached title view makes updateUiFromService set the new now-playing
            // title, because it only writes the title when this field is null.
            trackTitleView = null;
            // The same intent is used for binding. serviceBinding is set so that onStop unbinds
            // it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateUiFromService();
            }
        }
    }

    private void setTitleText(String newTitle) {
        // statusText is stored before the view lookup, so the text survives even without a title
        // view.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Other values throw
     * IllegalArgumentException, and the callers here pass only the three supported constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(res);
    }

    private static String analyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or as ERROR. The refresh animation runs
     * until one of them.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.pritafen.arabicmusic.Radio247823.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio247823_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.audioFolder = "Radio247823/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The manager reads the template playlist from its static slot. It is set before
        // startService so the service can see the folder, modes and id when it handles EXPAND.
        Radio247823_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247823_track_files);
        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247823_track_titles);
        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247823_track_descriptions);
        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247823_track_types);
        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247823_playlist.json");
        intent.putExtra(
                "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved position, then applies a pending
     * auto-play request. Until the view exists nothing happens, and the request stays pending.
     */
    private void refreshPlaylistAdapter() {
        // return if we have not yet created view
        if (playlistView == null) return;

        // set adapter
        if (playlistView.getAdapter() == null) { // first time
            // The adapter is created once with this activity as click and context menu listener.
            // Later calls only swap its playlist.
            playlistView.setAdapter(new PlaylistAdapter(
                    this, // context
                    this, // listener for clicking list item
                    this, // listener for context menu
                    playlist, // playlist
                    R.layout.audio_list_row_radio247823));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // start playback on list import if auto-play is set
        if (playlist == null || audioService == null) return;
        // Without a playlist or a service this point is not reached. Both auto-play flags then
        // stay set for onServiceConnected or a later refresh.
        if (autoPlayTrack >= 0) {
            // check if the audio service plays this playlist
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback starts only when the service is stopped or paused on a different playlist.
            // Music already playing, or paused on this playlist, is left alone.
            if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !samePlaylist)) {
                // play track at requested index
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            // check if the audio service plays this playlist
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !samePlaylist)) {
                // play first track
                playTrack(0);
            }
        }
        // Reached after any auto-play attempt. The flag is cleared even when no playback was
        // started.
        autoPlayOnStart = false;
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // activity preferences that hold the list position.
        return getSharedPreferences(
                "com.pritafen.arabicmusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Otherwise the activity's playlist order, then the service's order,
     * then SEQUENTIAL is used.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            try {
                // An unknown stored name makes valueOf throw. It is treated as no stored mode, so
                // the fallbacks apply.
                playlistMode = Playlist.PlayOrder.valueOf(storedMode);
            } catch (IllegalArgumentException e) {
                playlistMode = null;
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scroll list to last saved index.
     */
    private void restoreListPosition() {
        // Reads the position that saveListState stored. When nothing was stored it scrolls to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save current state of list.
     */
    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible. It also stores the
        // playlist's playback state name and current index. Without a layout manager nothing is
        // written.
        if (playlistLayoutManager != null) {
            int listIndex =
                    playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist has the same id as the activity's playlist. The
     * objects may differ.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23, write-settings access came with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit
        // PHONE_TYPE_NONE, as on Wi-Fi-only tablets, reports none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Before the options menu has been created there is no menu item. The request is then
        // stored, and onCreateOptionsMenu starts the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from restarting an animation that has
        // already ended.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only when the time view exists. The view is then made visible, so a
        // pause never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and time text back to zero after the service stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for it exists.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With nothing to sync it does nothing. Otherwise the new playlist ends with the service's
        // current track and playback state whenever the service's playlist has the same id. It is
        // then handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service already holds the activity's own playlist object, the index
                // search is skipped and only the state is copied.
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    // A service playing another playlist keeps it, and setPlaylist is not called.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // use current track from service
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the track
                    // the service is playing. Otherwise the playlist is searched for the item,
                    // then for its url.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // find matching item, or else the first item with a
                        // matching url
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(audioServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(audioServiceItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When no match is found, the index stays -1 or invalid and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // set playlist state
                newPlaylist.playbackState = audioService.getState();
            }
            // update service - synced with activity
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateUiFromService() {
        // Only acts while the service plays this playlist. Title, time and buttons belong to
        // another screen's playlist otherwise.
        if (audioService != null && isCurrentPlaying()) {
            // get status text
            if (audioService.isTrackLoaded()) {
                // The title is written only when the cached title view is null. playTrack and
                // onStop null it to force this update.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int playPos = audioService.getPosition();
                String newTimeText;
                if (playPos != -1) {
                    newTimeText = TimeFormatter.format(playPos);
                } else {
                    newTimeText = "0:00";
                }
                setTimeText(newTimeText);
                // The progress chain starts again here after onStop removed it, but only while
                // playing.
                if (audioService.isPlaying()) {
                    // keep updating the time display
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Passing isPlaying as show means a paused or stopped service shows the play button.
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247823.PlaylistManager.action.SAVE",
                null, this, Radio247823_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247823_playlist.json");
        // The playlist is passed through the manager's static slot before the service starts, as
        // expandPlaylist does.
        Radio247823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row and is ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each menu item's group id names the action and its item id is the row position, so
        // onContextItemSelected can read both from the MenuItem. Example: sharing row 4 adds group
        // 4 with item id 4.
        if (playlist == null) return;
        // only if item exists in playlist
        if (playlist.isValidIndex(position)) {
            // Track info is only offered for an existing item. A null item gets the generic header
            // and no track info entry.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(
                        6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(
                        1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(
                        2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(
                        3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(
                        4,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247823_activity_title);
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
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change retains this instance. onPause resets the mark.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent intent) {
        // 50 returns from the system write-settings screen. When access is now granted, the stored
        // request continues into the storage permission step.
        if (requestCode == 50) {
            // check if we now can write settings
            if (canWriteSettings()) {
                // Both pending values must still be set, since a cancel or a finished save clears
                // them.
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    saveWithPermission(pendingPermissionCode,
                            pendingRingtoneType);
                }
            }
            else
            {
                // remove stored permission code and track index
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause, stop, previous and next go to the service as intents. Shuffle and repeat
        // change the modes directly.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so pressing play switches
                // the service to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra(EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, the service moves the track. Otherwise only
            // the highlighted position moves locally and the list is redrawn.
            if (isCurrentPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL, or none, switches to SEQUENTIAL. SEQUENTIAL
            // switches to SHUFFLE, with a toast either way.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF.
            switch ((playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position and the group id selects the action. Both come from
        // onCreateItemContextMenu.
        int position = menuItem.getItemId();
        // -1 carries no position, and super handles it.
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Dialog 3 is the loading dialog. onPrepareDialog(3) starts the task
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 1 to 3 run only when their feature flag is set. The write-settings grant
                // is needed first, then the storage permission through saveWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // Shares the built text through ACTION_SEND as plain text. A missing playlist or
                // item gives an error toast and no intent.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText =
                                        buildNowPlayingText(audioItem);
                                // Only empty text falls back to the app name, using the resource
                                // resolved in onCreate.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, fallbackTextRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                // Only remote items that are not live streams are downloaded. The play intent
                // carries the position, player type, playlist id, manager action prefix, title and
                // a pending load intent, so the service can load the playlist before playing when
                // the download finishes.
                case 11:
                    // download to cache and offer to play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Without FLAG_UPDATE_CURRENT, getService returns
                            // an already existing matching PendingIntent and keeps its old extras.
                            // A shared code would therefore let a later download start an earlier
                            // track's play intent.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.pritafen.arabicmusic.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.pritafen.arabicmusic.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio247823_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.pritafen.arabicmusic.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio247823_PlaylistManager.createLoadIntent(
                                    this, "Radio247823_playlist.json");
                            // The load intent gets its own PendingIntent with another request
                            // code, so it cannot merge with the play intent.
                            playIntent.putExtra(
                                    "com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playIntent, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent cannot start playback later. The user sees an
                            // error instead of a download.
                            if (autoplayIntent != null) {
                                // download to cache with above actions
                                if (audioCacheService != null) {
                                    // With a bound cache service the download is requested
                                    // directly. Otherwise the cache service is started with the
                                    // url, the autoplay flag and the PendingIntent as extras.
                                    audioCacheService.download(
                                            audioItem.url,
                                            false, true,
                                            autoplayIntent);
                                } else {
                                    // start the audio cache service
                                    Intent intent = new Intent(
                                            "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.pritafen.arabicmusic.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra(
                                            "com.pritafen.arabicmusic.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // Downloads without autoplay, through the bound service or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(audioItem.url);
                            } else {
                                // start the audio cache service
                                Intent intent = new Intent(
                                        "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pritafen.arabicmusic.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.pritafen.arabicmusic.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service. Without it nothing is cancelled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the track at this position.
                case 14:
                case 15:
                    // play track at specified index
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop only act when this row is the current track of the playlist that
                // the service plays.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent actionIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(actionIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18:
                    boolean actionPerformed = false;
                    if (audioService != null &&
                            playlist != null) {
                        // For the current track the service seeks to 0 and the cached size is
                        // reset. For other rows only the size is reset, which needs the cache
                        // service. The list is redrawn only when something was done.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // set size to 0
                                audioCacheService.setItemSize(
                                        playlist.getUrl(position),
                                        0);
                            }
                            actionPerformed = true;
                        } else if (audioCacheService != null) {
                            // set size to 0
                            audioCacheService.setItemSize(
                                    playlist.getUrl(position),
                                    0);
                            actionPerformed = true;
                        }
                        if (actionPerformed) {
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound service, or by starting the cache service
                            // with a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else
                            {
                                // start the audio cache service
                                Intent intent = new Intent(
                                        "com.pritafen.arabicmusic.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pritafen.arabicmusic.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Unknown groups and the -1 id go to the default handling.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers of this activity register with this in-process manager, so only broadcasts
        // sent through it reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Radio247823_activity_title);

        // The control bar is a ViewStub filled with radio_controls. When nothing is inflated, the
        // stub is hidden.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(
                    R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout, so lookups of the controls by their own
            // ids work.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }

        }

        // Each control button gets this activity as click listener when the layout has it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the playlist contents
        // change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (fallbackTextRes == -1) {
            fallbackTextRes = AppUtils.getAppNameResId(this);
        }

        boolean restoredShowingTrackInfo = false;

        // Restores the dialog texts, the status title, the refresh flags and the expandable state
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoredShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved trackInfoItem means a load was still running. It counts as showing track
            // info, which affects the max age below.
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_TITLE_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFR_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        // Intent extras can request a start track ("AutoPlayTrack") or mark an entry from the
        // notification ("fromNotification").
        boolean playOnEnter = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playOnEnter = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that does not come from the notification auto-plays. Example: opened
        // from the launcher gives true, while a rotation or a tap on the notification gives false.
        autoPlayOnStart = savedInstanceState == null && !playOnEnter;

        // When the manager is not already loading or expanding, the playlist comes either from a
        // saved or expanded load or from the resource arrays directly, depending on whether the
        // track types need expanding.
        if (!Radio247823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247823_track_types,
                    R.array.Radio247823_track_files);

            // Create the list of available tracks
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing, max age 0 is passed. Otherwise saves up to 86400000
                // ms, which is 24 hours, are accepted.
                startPlaylistLoad(
                        (showingTrackInfo || restoredShowingTrackInfo) ?
                                0 : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the resource arrays and needs no
                // manager round trip or refresh action.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.audioFolder = "Radio247823/radio_playlist_8";
                builder = builder.addTracks(this,
                        R.array.Radio247823_track_files,
                        R.array.Radio247823_track_titles,
                        R.array.Radio247823_track_descriptions,
                        R.array.Radio247823_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running, so its broadcast will deliver the playlist. A fresh start
            // only recomputes the refresh flag, and an expansion in progress shows the animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio247823_track_types,
                        R.array.Radio247823_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio247823_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // set stream type
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // ADS
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation. A missing display leaves it at -1.
        Display display =
                ((WindowManager) getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the toolbar color from the theme. onToolbarSwatchReady later calls it again
        // with a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info from trackInfoView. OK and cancel both clear
            // showingTrackInfo, so it is not restored after recreation.
            case 2:
            {
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Dialog 3 is an indeterminate progress dialog. Back cancels it, and that cancels the
            // running metadata task.
            case 3:
            {
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // allow canceling with the Back button
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling drops the task and the pending item and removes the dialog,
                        // so recreation does not restart the load.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem actionMenuItem =
                    menu.findItem(R.id.share);
            if (actionMenuItem != null) {
                actionMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionMenuItem != null) {
                    actionMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * A running metadata task is cancelled so that it does not post into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The handled flag decides whether super also sees the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items leave handled false, so the default handling still runs after the mode
            // change.
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            // Repeat changes need a playlist. Without one the item falls through to super.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the list position before rebuilding, so refreshPlaylistAdapter can scroll back
            // after the expansion.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String message = "";
                // A loaded track in the service supplies the text. Otherwise the playlist's
                // current item does. Otherwise the app name fallback is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // use now playing text of the audio service
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's no-track placeholder is not shared. Only the url, if remote,
                    // is then used.
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        // use now playing text
                        message = nowPlayingText;
                    }
                    // use URL
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += nowPlaying.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // use playlist item now playing text
                    AudioItem audioItem = playlist.getCurrentItem();
                    String nowPlayingText = buildNowPlayingText(audioItem);
                    message = nowPlayingText;
                }

                // With no text at all, the app name from fallbackTextRes is used.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTextRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                // no menu item handled
                break;
        }
        if (handled) return true;
        // default click action
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is persisted on every pause, so restoreListPosition finds it after any
        // restart.
        saveListState();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo* fields. Each section heading, line and text is
        // visible only when its value is non-empty.
        if (id == 2)
        {
            // track info
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title shows the "track has no title" text instead.
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                // Artist, album, year, status and description follow the same rule. An empty or
                // null value hides all three views of its section.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionTextView != null) {
                        trackDescriptionTextView.setText(trackInfoDescription);
                        trackDescriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        final ScrollView scrollView_ = scrollView;
                        // The scroll is posted so that it runs after layout, when the text has a
                        // height. Before layout, scrollTo would have no room to move.
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView_.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackDescriptionTextView != null) {
                        trackDescriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3)
        {
            // getting track info
            final AudioItem item = trackInfoItem;
            // Dialog 3 starts loading for trackInfoItem. Live streams use stream metadata, assets
            // are read through a file descriptor, and other items use the remote task.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose url equals lastBadHtml skips the fetch and shows the dialog
                    // with empty metadata.
                    if (!differsFromLastBadHtml(item.url))
                    {
                        showTrackInfoAsync(item, LoadResult.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        StreamMetadataTask streamTask =
                                new StreamMetadataTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    }
                }
                else
                {
                    trackInfoItem = item;
                    if (item.isAsset())
                    {
                        AssetMetadataTask metadataTask =
                                new AssetMetadataTask(new ShowTrackInfoCallback(this, item));
                        trackInfoTask = metadataTask;
                        try {
                            String assetName = item.url;
                            // Asset names are relative to the audio folder. Example: folder
                            // "Radio247823/radio_playlist_8" and url "a.mp3" open
                            // "Radio247823/radio_playlist_8/a.mp3".
                            String audioFolder = (playlist != null) ?
                                    playlist.audioFolder : "Radio247823/radio_playlist_8";
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetName = audioFolder + '/' +
                                        assetName;
                            AssetFileDescriptor assetFd =
                                    getAssets().openFd(assetName);
                            metadataTask.execute(assetFd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, no task runs. A TrackInfoRunnable
                            // is posted for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask streamTask =
                                new RemoteTrackInfoTask(new ShowTrackInfoCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    }
                }
            }
            else if (handler != null)
            {
                // Without an item there is nothing to load. The removal and an error toast are
                // posted instead of being done while the dialog is being prepared.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and select the ringtone type.
     * pendingRingtoneType supplies the track index. An empty result array, as on cancel, saves
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // remove stored permission code and track index
        pendingPermissionCode = -1;
        // Cleared for every request code, so a stale request never survives a permission result.
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return. EXPANDED expands again, and SAVED
        // loads the save if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Radio247823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load saved playlist
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a load is pending. onCreate relies on its presence to know
        // that.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing. Otherwise no offset is
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR,
                trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFR_ACTION,
                needRefreshAction);
        savedInstanceState.putBoolean(STATE_IS_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(STATE_TITLE_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start, so a preference changed elsewhere applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The audio and cache services are bound together under one binding flag, and onStop
        // unbinds both the same way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.pritafen.arabicmusic.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(bindIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered once per start and unregistered in onStop, so broadcasts
        // only arrive while the activity is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // With no connection yet, audioService is null here and nothing changes. The connection
        // callback updates the UI later.
        updateUiFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved when leaving, unless the manager is already saving or
        // expanding one.
        if (playlistExpandable &&
                !Radio247823_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist for next time
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called for any requested binding, connected or not. serviceBinding is
        // reset with it so that onStart binds again.
        if (serviceBinding)
        {
            // Both connections are unbound, matching the paired binds in onStart.
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress ticker and the blink end here; the service connection made in onStart
        // starts them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // Nulling the view caches makes the next updateUiFromService and setTitleText look the
        // views up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        // -1 means no muted color. The control bar then keeps its background, and the vibrant
        // color, possibly -1, decides the toolbar tint.
        if (mutedColor != -1)
        {
            toolbarSwatchColor = mutedColor;
            LinearLayout controlBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    /**
     * Registered in onStart for the success and error broadcasts of SetRingtoneService, and the
     * two are told apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the activity's
     * playlist, is synced to the service and redrawn. A missing save triggers an expansion, and an
     * expand error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed against the old playlist before it is replaced. A service
            // without a playlist also counts as same, so it gets the new list.
            if ("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // get loaded playlist object
                boolean samePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always gets repeat OFF and the stored or derived play order.
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder =
                        getPlaylistMode();
                Playlist playlist =
                        Radio247823_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio247823.this.playlist = playlist;

                    // set playlist mode and adapter
                    Radio247823.this.playlist.repeatMode =
                            repeatMode;
                    Radio247823.this.playlist.playOrder =
                            playOrder;
                    syncServicePlaylist(Radio247823.this.playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved again at once, which renews its saved copy for
                    // the next max-age check.
                    savePlaylist();
                    // if same playlist, resume our playlist state in service
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio247823.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateUiFromService();
                    // After a load, a paused service on this playlist shows the blinking time, as
                    // on connection.
                    if (audioService != null &&
                            isCurrentPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable save exists, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // get expanded playlist object
                boolean samePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist()
                                                .isSameAs(Radio247823.this.playlist)));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder =
                        getPlaylistMode();
                Playlist playlist =
                        Radio247823_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio247823.this.playlist = playlist;

                    // set playlist mode and adapter
                    Radio247823.this.playlist.repeatMode =
                            repeatMode;
                    Radio247823.this.playlist.playOrder =
                            playOrder;
                    syncServicePlaylist(Radio247823.this.playlist);
                    refreshPlaylistAdapter();

                    // if same playlist, resume our playlist state in service
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio247823.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritafen.arabicmusic.Radio247823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes anything: it
                // stops the refresh animation.
                String playlistStatusErrorCode =
                        intent.getStringExtra(
                                "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                if (playlistStatusErrorCode != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(
                                    playlistStatusErrorCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // ignore other codes
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the title, time, seek bar, buttons and list. It ignores
     * everything while the service plays another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // dispatch on intent action
            // ignore broadcasts received when other audio type playing
            String action = intent.getAction();
            if (!isCurrentPlaying())
                return;
            if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra(
                                "com.pritafen.arabicmusic.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name. Playing refreshes from the service,
                // Preparing resets progress and shows the pending title, Paused blinks and Stopped
                // clears.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updateUiFromService();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow playback.
                RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast carries the position, which is formatted the same way with or
                // without a seek bar.
                if (seekBar != null) {
                    int positionSeconds = intent.getIntExtra(
                            "com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionSeconds);
                    String newTimeText =
                            TimeFormatter.format(positionSeconds);
                    setTimeText(newTimeText);
                }
                else
                {
                    int positionSeconds = intent.getIntExtra(
                            "com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    String newTimeText =
                            TimeFormatter.format(positionSeconds);
                    setTimeText(newTimeText);
                }
            } else if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text arriving while the service
                // is stopped blanks the title, unless the title already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null  &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pritafen.arabicmusic.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra(
                        "com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                // Error messages replace the title. A broadcast without a message leaves it
                // unchanged.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // an AsyncTask that syncs the cache flags and states with the playlist
    final class CacheSyncTask extends AsyncTask
    {
        // strong reference to the activity
        Radio247823 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. A cached flag is kept
         * only while on Wi-Fi or an unmetered network and the file exists. A DOWNLOADED item with
         * its file gets the flag, and one without it falls back to NONE.
         */
        @Override
        protected Object doInBackground(Object[] unused)
        {
            // The playlist reference is read once, so a swap on the main thread during the loop
            // does not change which list is scanned.
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // cacheUsable controls whether cached files count. downloadAllowed controls
                // whether queued items are started.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // currentItem is the service's item only when the service plays this playlist.
                    // Otherwise it is AudioItem.empty().
                    boolean samePlaylist =
                            playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            // me marks the row of the item that the service is on.
                            boolean me =
                                    item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheUsable &&
                                            activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The queue and playback checks use the state read here, after the
                                // flag steps above.
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // Queued remote items that are not live streams start downloading
                                // when downloads are allowed.
                                if (downloadAllowed &&
                                        cacheItemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService
                                                .downloadIfNeeded(item.url);
                                    }
                                }
                                else if ((cacheItemStatus == CacheItem.CacheState.PLAYING ||
                                        cacheItemStatus == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !me))
                                {
                                    // A row left in PLAYING or STREAMING is reset to STOPPED when
                                    // the service is not on it.
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // by source, and PAUSED while paused. Other service states leave it
                            // untouched.
                            if (samePlaylist && me)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // streaming from URL
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        // playing from file
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only cached flags and DOWNLOADED states are
                    // reconciled. Playback states are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheUsable &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // A cached item whose file is usable is already correct
                                        // and is skipped without counting as an update.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(
                                            uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheUsable &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService =
                        activity.audioCacheService;
            }
            // Reports whether any cache entry changed, so onPostExecute redraws only then.
            return updated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task, no change or no list view skips the redraw.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter =
                        activity.playlistView.getAdapter();
                // notifyDataSetChanged can only be called from the main thread
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
