/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to a bound AudioService as intents. onStart
 * binds the audio and cache services and registers three local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them. The playlist comes either straight from
 * resource arrays or, when expandable, from Radio247821_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and hand it to the service. Shuffle and repeat choices
 * persist in a named preferences file and the list position in the activity's own preferences. A
 * track info dialog is filled by background metadata tasks, and the ringtone, notification and
 * alarm actions first get WRITE_SETTINGS and then WRITE_EXTERNAL_STORAGE, with the pending request
 * held in two fields.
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

/**
 * {@link Radio247821} provides a user interface for {@link AudioService} and {@link Playlist}s. Basic playback controls include
 * play, pause, stop, and skip. Buttons toggle shuffle and repeat modes. A separate dialog shows track information
 * for a selected track.
 */
public class Radio247821 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Set in {@link #onRetainCustomNonConfigurationInstance()} and cleared in {@link #onPause()}.
     */
    private boolean configRetained;

    /**
     * Set if the refresh menu item is needed.
     */
    private boolean refreshNeeded;
    /**
     * Set if the refresh spinner needs to be started once the refresh menu item is ready.
     */
    private boolean refreshSpinning;
    /**
     * Set when the refresh menu item is created.
     */
    private MenuItem refreshItem;

    /**
     * Set if {@link Playlist} can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * Track index to play automatically, or -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Used on first start only.
     */
    private boolean autoStartPending;
    /**
     * The audio item for which track info is being retrieved.
     */
    AudioItem pendingTrackItem;

    /**
     * Stream URI for which stream metadata is not requested again.
     */
    volatile String lastBadHtml;

    /**
     * Shows one row per playlist item through PlaylistAdapter. It is assigned in onCreate and used
     * without null checks in playTrackAt and onClick, and CacheSyncTask reaches it through its
     * activity field to redraw rows after reconciling the cache.
     */
    protected RecyclerView recycler;
    /**
     * Vertical list manager; its first completely visible position is what saveListPosition stores
     * and restoreListPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Maintains the list of tracks for this playlist instance.
     */
    private Playlist playlist; // We might not always have a playlist.

    /**
     * Misc control buttons.
     */
    private ImageButton playButton;
    /**
     * Shown only while the service plays this playlist, with play hidden at the same time;
     * updatePlaybackControls swaps the two.
     */
    private ImageButton pauseButton;
    /**
     * Stays visible in every state; a click sends the stop action when the service is bound.
     */
    private ImageButton stopButton;

    /**
     * Current playback time text.
     */
    private TextView timeText;
    /**
     * Audio track title info.
     */
    private TextView trackTitleText;
    /**
     * Audio track seek bar.
     */
    private SeekBar seekBar;
    /**
     * Runnable to manage the seek bar during audio playback.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is bound. A position of -1 means none and is shown as
            // 0:00. The runnable re-posts itself one second later only while the service is
            // playing, so a pause or stop ends the ticking without an explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeDisplay(TimeFormatter.format(pos));
                    } else {
                        // The seek bar still receives -1 here; only the text is replaced by 0:00.
                        seekBar.setProgress(pos);
                        setTimeDisplay("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted through the seek bar when one exists, through
                        // timeText otherwise.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted through timeText.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeDisplay(TimeFormatter.format(pos));
                    } else {
                        setTimeDisplay("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Blinks the time display while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the time text between visible and invisible each time the BlinkTimer
            // fires. blinkVisible holds the state the next tick applies; it starts false, so the
            // first tick hides the text and the second shows it again.
            if (timeText != null) {
                int visible = View.VISIBLE;
                if (!blinkVisible) {
                    visible = View.INVISIBLE;
                }
                timeText.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Time display blink state.
     */
    private boolean blinkVisible = false;

    /**
     * Track information view.
     */
    private View trackInfoView;

    /**
     * Set while the track information dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Stores the title text for the {@link #showDialog(int)} method
     */
    String trackInfoTitle;
    /**
     * Stores the album text for the {@link #showDialog(int)} method
     */
    String trackInfoAlbum;
    /**
     * Stores the artist text for the {@link #showDialog(int)} method
     */
    String trackInfoArtist;
    /**
     * Stores the year text for the {@link #showDialog(int)} method
     */
    String trackInfoYear;

    /**
     * Stores the shoutcast text for the {@link #showDialog(int)} method
     */
    String trackInfoShoutcast;

    /**
     * Stores the description text for the {@link #showDialog(int)} method
     */
    String trackInfoDescription;
    /**
     * Stores the current scroll position (Y) for track info screen.
     */
    int trackInfoScrollY;

    /**
     * The running track info task.
     */
    TrackInfoTask infoTask;

    /**
     * Handler for the track information.
     */
    private final Handler handler = new Handler();

    /**
     * Default track index, used for the share text.
     */
    int defaultIndex = -1; // -1 = not set

    /**
     * The bound audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set if the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * Set when bindService is called for the cache service, before onServiceConnected sets
     * cacheBound. Together the two flags keep onStart from binding twice and tell onStop whether
     * to unbind.
     */
    private boolean cacheBindRequested;

    private CacheSession playbackLoader;

    /**
     * Background reconcile of cache records with files on disk, created each time the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    //*********************************************************************
    // broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers it when null,
     * onStop unregisters it and sets it back to null. It listens for the RINGTONE_SET and ERROR
     * actions of SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from Radio247821_PlaylistManager and
     * installs each playlist they announce; registered and cleared with the same onStart and
     * onStop pairing as the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Process-local broadcast hub fetched in onCreate; all three receivers register on it, so only
     * broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    //Indicates the request code of a pending operation that requires WRITE_SYSTEM_SETTINGS and then WRITE_EXTERNAL_STORAGE permissions.
    private int pendingRequestCode = -1;
    /**
     * Playlist index for the pending ringtone request, -1 when none. It is set together with
     * pendingRequestCode and both are reset to -1 together whenever the request completes, is
     * refused or is cancelled.
     */
    private int pendingRingtoneItem = -1;

    /**
     * The player mode from the podcast preferences.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Tint for the control icons and the title and time texts. It starts as an ARGB white with
     * alpha 0xDF and is replaced in applyToolbarTint by the theme's contrast color or by a swatch
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarTint from the toolbar background and the accent through
     * ThemeUtils.getTextColor.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Window background color from the toolbar swatch, painted onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Reusable toast variable.
     */
    private Toast toast = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent activity can be reached, under the key
        // "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the music_controls stub, the ad
        // container and the control ids looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    //*******************************************************************************************
    // AudioService variables.

    /**
     * The {@link AudioService} instance.
     */
    private AudioService audioService;

    /**
     * Set if player service is bound
     */
    private boolean playerBound = false;
    /**
     * Set if player service binding was requested
     */
    private boolean playerBindRequested = false;

    //*******************************************************************************************
    // Preferences

    /**
     * Preference to show or hide "set ringtone" menu item.
     */
    private boolean ringtoneMenuEnabled = false;

    /**
     * Preference to show or hide "set notification" menu item.
     */
    private boolean notificationMenuEnabled = false;

    /**
     * Preference to show or hide "set alarm" menu item.
     */
    private boolean alarmMenuEnabled = false;

    /**
     * Preference to show or hide "share" menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Preference to show or hide "share" control action.
     */
    private boolean shareActionEnabled = true;

    /**
     * Get the SharedPreferences for this activity.
     *
     * @return SharedPreferences instance, or {@code null} if not found.
     */
    private SharedPreferences getPrefs() {
        // Uses a fixed file name rather than this class's name; shuffle and repeat choices live in
        // that one file under PLAYLIST_MODE and REPEAT_MODE, separate from the activity
        // preferences used for the list position.
        return getSharedPreferences("com.pritafen.arabicmusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the current playback mode.
     *
     * @return One of the {@code PlayOrder} values. The default is {@code PlayOrder.SEQUENTIAL}.
     */
    private Playlist.PlayOrder currentPlaybackMode() {
        // Resolution order: the saved PLAYLIST_MODE, then the playlist's own order, then the
        // service's, then SEQUENTIAL. A saved SHUFFLE therefore wins even when the playlist still
        // says SEQUENTIAL.
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                try {
                    mode = Playlist.PlayOrder.valueOf(saved);
                } catch (IllegalArgumentException ex) {
                    mode = null;
                }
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
     * Writes the order into this activity's playlist and into the service's playlist, which may be
     * the same object, so running playback picks up the change without restarting; then persists
     * it and shows msg. Menu items pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String msg) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null){
            serviceList.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE",mode.name());
                // commit blocks until the preference is written to disk, so the choice survives
                // even if the process ends right after.
                editor.commit();

            }

        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode instead of a field on
     * its playlist. Playlists built or received in this class start with RepeatMode.OFF, and this
     * call changes it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null){
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE",mode.name());
                editor.commit();

            }

        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows the playlist in the list view, restores the last list position and starts a pending
     * automatic playback.
     */
    private void refreshPlaylistView() {
        // Returns early before onCreate has assigned recycler. The first call creates the adapter;
        // later calls swap the playlist into the existing adapter, so its click and context-menu
        // listeners stay attached.
        if ( recycler == null ) { return; }
        if ( recycler.getAdapter() == null ) {
            recycler.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio247821));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListPosition at the last pause.
        restoreListPosition();
        // Autoplay needs both a playlist and a bound service; whichever of this method and
        // onServiceConnected runs with both present starts it.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index wins over first-start autoplay. It plays only if the
            // service is stopped, or paused on a different playlist. Example: service paused on
            // this same playlist gives isSame true, isChanged false, isStopped false, so nothing
            // plays, yet autoPlayTrack is still reset to -1.
            if ( autoPlayTrack >= 0 ) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isChanged = (audioService.isPaused() && !isSame);
                if (isStopped || isChanged) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isChanged = (audioService.isPaused() && !isSame);
                if (isStopped || isChanged) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay request pending, so there is nothing to clear.
                return;
            }
            // The first-start request is cleared after one attempt, whether or not it played.
            autoStartPending = false;
        }
    }

    //*********************************************************************
    // State save and restore methods.

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // getPreferences uses the activity's own preferences file, separate from getPrefs. A
        // missing listIndex scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int ndx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(ndx);
            }
        }
    }

    /**
     * Saves the current position in the list, the player state and the current track.
     * <p>
     * The position is the playlist index of the first fully visible row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is completely visible as with an empty list, is
            // stored as 0.
            int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ndx == RecyclerView.NO_POSITION) {
                ndx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", ndx);

                    if (playlist != null) {
                        // The playback state is stored by its enum name and the current index as
                        // an int, and only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();

                }

            }
        }
    }

    /**
     * Check if the audio service holds this activity's playlist.
     *
     * @return {@code true} if the audio service holds this playlist; {@code false} if not.
     */
    private boolean isPlayingThisPlaylist() {
        // Most UI updates and all AudioServiceReceiver handling are gated on this. It uses
        // isSameAs rather than isSameObject, the identity check seen in syncServicePlaylist, so
        // matching follows Playlist's own comparison.
        return (     audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
        );
    }

    //*******************************************************************************************
    // Permission methods.

    /**
     * Check if the WRITE_SETTINGS permission is allowed.
     *
     * @return {@code true} if permission is granted; otherwise {@code false}.
     */
    private boolean canWriteSystemSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so true is returned; from 23 on
        // Settings.System.canWrite reports the special per-app grant that the user toggles in
        // settings.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks the WRITE_EXTERNAL_STORAGE permission and sets the ringtone or sound once it is granted.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param pos Index of the playlist item.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int pos) {
        // The request is recorded first so the dialog and onRequestPermissionsResult can use it.
        // Three paths follow: permission held, act at once; rationale wanted, confirm then
        // request; otherwise request directly. requestCode doubles as the permission request code,
        // so 1, 2 or 3 come back to onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRingtoneItem = pos;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener (see showConfirmDialog), so which
                            // tells OK from Cancel; anything but OK drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneItem = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still equals requestCode here, so the
                                    // result arrives under the same code.
                                    ActivityCompat.requestPermissions(Radio247821.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneItem = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the code maps to a RingtoneManager type and the item is set at
        // once. Example: code 2 gives TYPE_NOTIFICATION for pendingRingtoneItem's track.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so the pending pair is reset to -1.
        pendingRequestCode = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * Asks the user to allow WRITE_SETTINGS and opens the system settings screen for it.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param pos Index of the playlist item.
     */
    private void requestWriteSettingsForRingtone(int requestCode, int pos) {
        // WRITE_SETTINGS cannot be asked through requestPermissions; the user has to allow it on a
        // system settings page. Request code 50 routes the return to onActivityResult, which
        // continues with the storage permission using the pending fields stored here.
        pendingRequestCode = requestCode;
        pendingRingtoneItem = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this application id
                            // instead of the general list.
                            intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneItem = -1;
                }
            });
    }

    /**
     * Check if external storage is mounted.
     *
     * @return {@code true} is external storage is mounted; {@code false} if not.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount and every other state return false.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Check if this device has telephony capabilities.
     *
     * @return {@code true} if this device has telephony capability; {@code false} if not.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so only a manager reporting
        // PHONE_TYPE_NONE, as on a device without a phone radio, returns false.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set the selected track as the system default ringtone, notification sound, or alarm sound.
     * @param item Index of the playlist item.
     * @param actionType One of the {@link RingtoneManager} types.
     */
    private void setAsRingtoneOrSound(int item, int actionType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a stream, and
        // for ringtones telephony. The work is done by SetRingtoneService with the item, the
        // playlist's audio folder and the type as extras; each failed check shows a toast and
        // starts nothing.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(actionType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            }
            if (audioItem != null) {
                // A live stream has no file to copy, so it is refused for all three sound types.
                if (audioItem.type.isStream()) {
                    // Playing streaming media.
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(actionType)),
                        Toast.LENGTH_LONG).show();
                    return;
                } else if (hasTelephony() || actionType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE", actionType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save to current playlist state.
     */
    private void savePlaylistState() {
        // The playlist is not put in the intent; it is handed over through the static
        // setCurrentPlaylist before startService. The file name matches the one loadPlaylist and
        // expandPlaylistFromFiles use, so all three act on the same saved copy.
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.SAVE", null, this,
                Radio247821_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247821_playlist.json");
        Radio247821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Update the player UI based on player state, if the audio service holds this playlist.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set only while
        // trackTitleText is still null, that is after playTrackAt or onStop cleared it;
        // setTrackTitle then stores the view again, so later calls leave newer broadcast titles
        // alone.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeDisplay((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                boolean playing = audioService.isPlaying();
                // Starts the one-second progress loop; progressRunnable then re-posts itself for
                // as long as the service plays.
                if (playing && timeText != null) { // Update the time display once per second.
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeDisplay("0:00");
            }
            final boolean playing = audioService.isPlaying();
            updatePlaybackControls(playing);
        }
    }
    /**
     * Update the playback control buttons based on the player state.
     *
     * @param playing   {@code true} if currently playing; {@code false} if not.
     */
    private void updatePlaybackControls(boolean playing) {
        // Play and pause swap: pause shows only when playing is true and the service holds this
        // playlist, play shows otherwise. A service playing some other playlist still leaves play
        // visible here.
        if (playing && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
        } else { // not playing our playlist
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing && isPlayingThisPlaylist()) {
                pauseButton.setVisibility(View.VISIBLE);
            } else { // not playing our playlist
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, passing the maximum age of the saved copy.
     * <p>
     * To expand the playlist from resources use {@link #expandPlaylistFromFiles()}.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager's answer reaches PlaylistManagerReceiver: PLAYLIST_LOADED installs the
        // playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylistFromFiles. Callers pass
        // 86400000 ms, one day, or 0, which onCreate uses while track info is showing or being
        // fetched.
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.LOAD", null, this,
                Radio247821_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247821_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Handle file permission result.
     * @param requestCode  Request codes
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestStoragePermissionForRingtone uses; the item index comes
        // from pendingRingtoneItem because the system result carries no extras. An empty
        // grantResults counts as denied. The pending pair is cleared for every code, including
        // ones handed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneItem,RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneItem = -1;
    } // End onRequestPermissionsResult(int, String[], int[])

    /**
     * Show an alert dialog to prompt the user for a permission.
     * @param message
     * @param positiveListener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it must switch on which; dismissing with back
        // or a touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Get the localized text identifying the ringtone type.
     *
     * @param ringtoneType
     * @return The localized label.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int textRes;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                textRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                textRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                textRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textRes);
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to re-show the track info dialog or resume a fetch after recreation is
        // stored under fixed keys that onCreate reads back. The scroll offset is written only
        // while the dialog shows; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // A non-null pending item means a metadata fetch was running; onCreate treats it as a
            // fetch to resume.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The stream URI held in lastBadHtml is kept so isNewLastBad keeps skipping it after
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Serialize the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save state of the action bar refresh indicator
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is the last title shown; onCreate puts it straight back into the title view.
        outState.putString("StatusText", statusText);

    } // End onSaveInstanceState(Bundle)

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247821_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; NO_ID leaves the
        // inflated root with the id from its own layout instead of the stub's.
        ViewStub audio_viewStub = findViewById(R.id.music_controls);
        if ( audio_viewStub != null ) {
            audio_viewStub.setLayoutResource(R.layout.radio_controls);
            audio_viewStub.setInflatedId(ViewStub.NO_ID);
            View vw = audio_viewStub.inflate();
            if (vw == null) {
                audio_viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop each get this activity as click listener; onClick dispatches on the
        // view id.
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

        // recycler is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Stores the app-name resource id from AppUtils; the share text falls back to it when
        // nothing else is available.
        if (defaultIndex == -1) { // default index not set
            defaultIndex = AppUtils.getAppNameResId(this);
        }

        // gettingTrackInfo becomes true if the info dialog was showing or a fetch was pending, and
        // makes the playlist load below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Recall the track info dialog:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title at once, before the service connects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Recall state of the action bar refresh indicator
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Get the intent that started activity
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every creation, -1 when absent; an intent with
            // fromNotification true suppresses first-start autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // First-start autoplay happens only on a fresh creation not launched from a notification;
        // a rotation restores state and so does not autoplay track 0.
        autoStartPending = (savedInstanceState == null && ! fromNotification);

        // Look for an expandable playlist:
        if (!Radio247821_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247821_track_types,
                    R.array.Radio247821_track_files);
            if (this.playlistExpandable) {
                refreshNeeded = true;
                // The saved copy is used if it is at most one day old (86400000 ms); with track
                // info involved the max age passed is 0.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same folder, order, repeat and id as expandPlaylistFromFiles, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Radio247821/radio_playlist_6";
                expander = expander.addTracks(this, R.array.Radio247821_track_files,
                        R.array.Radio247821_track_titles,
                        R.array.Radio247821_track_descriptions,
                        R.array.Radio247821_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = currentPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, and the download autoplay intent later sends it as
                // PLAYLIST_ID.
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else { // Loading or expanding playlist
            // Only a fresh creation recomputes expandability; after recreation the flags restored
            // from the bundle stand.
            if (savedInstanceState == null) { // This is the first time the activity has ever been created
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247821_track_types,
                        R.array.Radio247821_track_files);
                refreshNeeded = this.playlistExpandable;
            }
            // An expansion already running gets its spinner back, deferred until the menu exists.
            if ( Radio247821_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        //  Bind volume keys to the music volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad reloads it into the same
        // container.
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this,ll);

        Display d = (( WindowManager ) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // Records the default display's rotation at creation.
            displayRotation = d.getRotation();
        }

        // -1 means no swatch color yet, so the accent is derived from the toolbar theme;
        // onToolbarSwatchReady calls it again with real colors.
        applyToolbarTint(-1);

    } // End onCreate(Bundle)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an always-shown icon or removed, following shareActionEnabled. The
        // refresh item is kept only when refreshNeeded is set; its reference is stored so the
        // spinner can start later, and a spinner requested before the menu existed starts here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Button handler method
     * @param view  The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; every branch below needs its id.
        if (view == null) { return; }

        int id =  view.getId();
        /*
         * The Play button starts the audio service, loading it with the current
         * playlist for the activity and starting at the current track position.
         */
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                // Player type 3 is set both on the service and in the intent, the same value every
                // path in this class gives the service.
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback resumes from the playlist's current index; without a playlist index 0
                // is sent.
                int trackPos = playlist != null ? playlist.getCurrentIndex() : 0; // Start playing from track position, or 0 if there is no playlist
                intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", trackPos);
                intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            /*
             * Send the Pause button command to AudioService.
             */
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            /*
             * Send the Stop button command to AudioService.
             */
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            /*
             * When the service holds this playlist, the Prev button sends the previous command to it.
             * Otherwise it moves the playlist to the previous track without playing it.
             */
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Only the local cursor moves, and the rows are redrawn so the adapter
                    // reflects the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            /*
             * When the service holds this playlist, the Next button sends the next command to it.
             * Otherwise it moves the playlist to the next track without playing it.
             */
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Advances the local cursor in MANUAL mode without starting playback, then
                    // redraws the rows.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles using the resolved mode, so a saved SHUFFLE turns into SEQUENTIAL; any order
            // other than SEQUENTIAL is treated as shuffle on.
            Playlist.PlayOrder playbackMode = currentPlaybackMode();
            if (playbackMode == Playlist.PlayOrder.SEQUENTIAL) {
                playbackMode = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(playbackMode, getString(R.string.audio_shuffle_is_on));
            } else {
                playbackMode = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(playbackMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's mode
            // or OFF when there is no playlist. Example: ONE_TRACK becomes ALL_TRACKS with the
            // repeating-all toast.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    } // End onClick(View)
    //*******************************************************************************************

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // result true marks the item handled; the two shuffle cases leave it false, so super also
        // receives them after the mode is set.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded playlist is shown
                // through refreshPlaylistView, which scrolls back to the saved index.
                saveListPosition();
                expandPlaylistFromFiles();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }

            case R.id.share:
                // Text priority: the service's now-playing text plus the URL for remote items,
                // else the playlist's current item through formatNowPlaying, else the listening-to
                // string with the app name.
                String extra = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        extra = nowPlaying;
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (extra.length() > 0) {
                            // Text T and URL U become "T U"; with no text the URL stands alone.
                            extra += " ";
                        }
                        extra += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extra = formatNowPlaying(playlist.getCurrentItem());
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                result = true;
                break;
            // The stop menu item sends the same stop action as the stop button and counts as
            // handled even with no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 is an indeterminate progress dialog whose
        // cancel stops the fetch. Each is built once per id and reused until removeDialog, while
        // onPrepareDialog refills it on every showDialog.
        Dialog dialog;
        switch (id) {
            case 2: { // Track Info
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;

                            }
                        })
                        .create();
                break;
            }
            case 3: { // Getting track info -- This dialog is a method of cancelling the task
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task present
                        // nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break; }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /*
     * This method updates the track info dialog before it is displayed, or starts retrieving
     * the track info for the progress dialog.
     * @param id int the dialog id.
     * @param dialog Dialog the dialog we are updating.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track Info
                // Returns without filling unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the no-title string instead of a blank line.
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                //trackInfoArtist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section below follows one rule: with non-empty text its heading, divider
                // and text are shown; otherwise all three are hidden.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //trackInfoAlbum
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //trackInfoYear
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //trackInfoShoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //trackInfoDescription
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known; scrolling before that would be clamped to the old
                        // content height.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) { // restore saved scroll position
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                break; }
            case 3: { // Getting track info -- Async tasks are used. This dialog is a method of cancelling the task.
                // The fetch depends on the item: streams use StreamMetadataTask unless the URI is
                // the one in lastBadHtml, assets open a file descriptor under the playlist folder,
                // and other items use RemoteTrackInfoTask. Results go to handler objects built
                // with this activity and the item.
                final AudioItem item = pendingTrackItem;
                if (item != null) {

                    if (item.type.isStream()) {
                        // isNewLastBad is false for a null URI or one equal to lastBadHtml; then
                        // the dialog is filled at once from an empty LoadResult without any
                        // request.
                        if (isNewLastBad(item.url)) {

                            pendingTrackItem = item;

                            StreamMetadataTask metadataTask = new StreamMetadataTask(new Radio247821_TrackInfoLoadListener(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});

                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {

                        pendingTrackItem = item;

                        // Not a stream
                        // Assets are opened under the playlist folder: folder music and path t.mp3
                        // give music/t.mp3. A null or empty folder uses the path alone.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(new Radio247821_TrackInfoResultHandler(this, item));
                            infoTask = assetTask;
                            try {
                                String path = item.url;
                                String folder = playlist.audioFolder;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // An asset that fails to open shows dialog 2 without tags.
                                // Radio247821_TrackInfoResetRunnable is posted, so it runs after the
                                // current showDialog call has finished.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio247821_TrackInfoResetRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items go through RemoteTrackInfoTask with their path.
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Radio247821_TrackInfoResultHandler(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else {

                    // No pending item, as after a cancel, so the progress dialog is closed in the
                    // same posted way and a toast says the info could not be had.
                    if (handler != null) {
                        handler.post(new Radio247821_TrackInfoErrorRunnable(this));
                    }
                }

                break; }
        }

    } // End onPrepareDialog(int,Dialog)

    /**
     * Builds the share text for an item: title with album, artist and year, followed by the
     * item's path when it is a remote item.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Examples: title T with album A and year Y gives listening_to of "T (A, Y)"; artist R
        // alone gives "T (R)"; no title but path P gives listening_to of P. A remote item with a
        // title also gets its URL appended after a space.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String path = audioItem.url;
                if (path != null && path.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            } else {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            }
        }
        // Every branch ends wrapped in the listening_to format, including an empty nowPlaying when
        // the item is null.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /*
     * Start the progress spinner on the refresh item, or defer it until the refresh item is ready.
     */
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without the menu item yet,
        // refreshSpinning defers it to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true; // Defer spinner until the refresh action is ready.
        }
    }

    /*
     * Stop the progress spinner on the refresh item.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferral is cleared too, so a menu created later does not start the spinner.
        refreshSpinning = false;
    }

    /**
     * Last title given to setTrackTitle, kept even when the view is missing; saved in
     * onSaveInstanceState and compared with no_track by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * The title view is looked up lazily; onStop and playTrackAt set it to null to force a fresh
     * lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ( trackTitleText == null ) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleText != null ) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Callers pass the formatted current position or 0:00; the view is looked up lazily and
     * cached.
     */
    private void setTimeDisplay(String timeRemaining) {
        if ( timeText == null ) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if ( timeText != null ) {
            timeText.setText(timeRemaining);
        }
    }

    /*
     * Helper method to start a track and start the service.
     * @param trackIndex The index of the track to be played.
     */
    private void playTrackAt(int trackIndex) {
        // Sets the playlist cursor, then resolves the item through the adapter; an index the
        // adapter cannot resolve, or a missing service, starts nothing. recycler is dereferenced
        // directly, so onCreate must have run.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Set the current playlist for the player to the one we have loaded
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start playing the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes updatePlaybackUi write the new now-playing title
                // once.
                trackTitleText = null;

                // If the service is not yet bound, binding with the play intent lets
                // onServiceConnected update the controls; otherwise they are updated now.
                if (!playerBound) {
                    // Bind service, which in turn updates the player controls
                    playerBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    } // End playTrackAt(int)

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(CharSequence msg) {
        if ( msg == null || msg.length() <= 0 ) { return; }
        if ( toast == null ) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if ( toast != null ) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * -1 asks for the theme-derived color: the contrast color of the toolbar theme's color becomes
     * the accent when that theme attribute resolves to a non-zero id, otherwise the previous
     * accent stays. Any other value becomes the accent directly.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getThemeColor(this, themeId);
                color = ThemeUtils.getContrastColor(color);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        toolbarTextColor = accentColor;
        // The text color is worked out from the toolbar background and the accent, when the theme
        // attribute resolves.
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int backgroundColor = ThemeUtils.getThemeColor(this, themeId);
            toolbarTextColor = ThemeUtils.getTextColor(backgroundColor, accentColor);
        }

        // The accent then tints play, pause and stop with SRC_IN, which keeps each icon's shape
        // and replaces its color, and colors the title and time texts.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the result of the WRITE_SETTINGS screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 returns from the write-settings page; that page reports no grant in its result,
        // so canWrite is read again instead of resultCode.
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    // WRITE_SETTINGS was just granted - get WRITE_EXTERNAL_STORAGE if needed.
                    if (pendingRequestCode != -1 && pendingRingtoneItem != -1) {
                        requestStoragePermissionForRingtone(pendingRequestCode, pendingRingtoneItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    } // End onActivityResult(int,int,Intent)

    @Override
    protected void onToolbarSwatchReady(int windowBackgroundColor,
                                        int actionBarBackgroundColor) {
        // A window color of -1 means none; otherwise it paints the music controls. The action bar
        // color then goes to applyToolbarTint, where -1 again means derive from the theme.
        if (windowBackgroundColor != -1) {
            //use this color for the music controls
            toolbarColor = windowBackgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(actionBarBackgroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247821_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String analyticsEventName() {
        // Lowercases the type string, so the result is radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata task so it does not deliver into a destroyed activity, and drops
        // the service reference; unbinding already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition sees the latest scroll
        // even if the activity is then destroyed.
        saveListPosition();
        // configRetained is true only between onRetainCustomNonConfigurationInstance and the next
        // pause.
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists only: the manager's saved status decides. EXPANDED expands again
        // from resources, SAVED reloads a saved copy at most one day old, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio247821_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromFiles();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state until the next pause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode is re-read from the podcast preferences on every start.
        streamMode = PodcastPreferences.getPlayerMode(this);
        // Binds with a START intent carrying player type 3; BIND_AUTO_CREATE creates the service
        // if needed without startService.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start; its connection callback starts CacheSyncTask.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The five service actions go to AudioServiceReceiver, which ignores them unless the
        // service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date when the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio247821_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager reads the playlist that savePlaylistState sets statically.
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            // Cancelling ends the background loop at its next isCancelled check, before the next
            // item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbound when bound or when a bind was requested; resetting both flags lets onStart bind again.
        if (playerBound || playerBindRequested) {
            // A requested bind is unbound too, since the connection is registered from the
            // bindService call on.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again and updatePlaybackUi sets
        // the title afresh.
        trackTitleText = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //*********************************************************************
    // OnItemClickListener method.

    @Override
    public void onItemClick(final int position) {

        // A negative position, as the adapter may pass for a row without one, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    //*********************************************************************
    // OnItemContextMenuListener method.

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a ContextMenuGroup value as its
        // group id; onContextItemSelected reads both back to find the track and the action.
        // Entries are added only for a valid index.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroup.TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device with telephony, matching
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ContextMenuGroup.RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ContextMenuGroup.NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ContextMenuGroup.ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ContextMenuGroup.SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //*********************************************************************
    // OnContextItemSelectedListener method.
    /**
     * Groups and IDs for context menu items
     */
    private static final class ContextMenuGroup {
        /**
         * Values must stay distinct because onContextItemSelected switches on the group id.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int PLAY_ITEM = 14;
        static final int PLAY_ITEM_EXPLICIT = 15;
        static final int DOWNLOAD_ITEM = 11;
        static final int DOWNLOAD_ITEM_EXPLICIT = 12;
        static final int DELETE_ITEM = 13;
        static final int PAUSE_ITEM = 16;
        static final int STOP_ITEM = 17;
        static final int RESET_PLAYBACK_POSITION = 18;
        static final int DELETE_CACHED_ITEM_EXPLICT = 19;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean logEvent = false;
        // The item id carries the playlist position; -1 goes straight to super.
        int itemId = item.getItemId();
        if ( itemId == -1 ) {
            return super.onContextItemSelected( item );
        }
        switch (item.getGroupId()) {
            case ContextMenuGroup.RINGTONE:
                if ( ringtoneMenuEnabled ) {
                    // Each sound action first checks WRITE_SETTINGS: held, go straight to the
                    // storage step; missing, open the settings page, whose result continues in
                    // onActivityResult. Codes 1, 2 and 3 mean ringtone, notification and alarm.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForRingtone(1, itemId);
                    } else {
                        requestWriteSettingsForRingtone(1, itemId);
                    }
                }
                break;
            case ContextMenuGroup.NOTIFICATION:
                if ( notificationMenuEnabled ) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForRingtone(2, itemId);
                    } else {
                        requestWriteSettingsForRingtone(2, itemId);
                    }
                }
                break;
            case ContextMenuGroup.ALARM:
                if ( alarmMenuEnabled ) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForRingtone(3, itemId);
                    } else {
                        requestWriteSettingsForRingtone(3, itemId);
                    }
                }
                break;
            case ContextMenuGroup.SHARE:
                if ( shareMenuEnabled ) {
                    // intent stays null when the item or playlist is missing, so the toast is
                    // shown and nothing is started.
                    intent = null;
                    if ( playlist != null ) {
                        AudioItem theItem = playlist.getItem(itemId);
                        if ( theItem != null ) {
                            String extra = formatNowPlaying(theItem);
                            if ( extra.length() == 0 ) {
                                extra = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            case ContextMenuGroup.PLAY_ITEM:
            case ContextMenuGroup.PLAY_ITEM_EXPLICIT:
                playTrackAt(itemId);
                logEvent = true;
                break;

            case ContextMenuGroup.PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    // Pause acts only on the service's current track of this playlist; other rows
                    // are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuGroup.STOP_ITEM:
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuGroup.RESET_PLAYBACK_POSITION:
                // For the current track of a held playlist the player seeks to 0 and the cached
                // size is zeroed; for other rows only the cached size is zeroed, when the cache
                // service is bound. Rows are redrawn only when something changed.
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null ) {
                            AudioItem aItem = playlist.getItem(itemId);
                            audioCacheService.setItemSize(aItem.url,0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        AudioItem aItem = playlist.getItem(itemId);
                        audioCacheService.setItemSize(aItem.url,0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                        }
                    }
                }
                break;
            case ContextMenuGroup.DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote, non-stream items can be downloaded; anything else is ignored
                    // without a message.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // A fresh request code keeps this autoplay PendingIntent distinct. With
                        // FLAG_IMMUTABLE alone, asking again for the same service, action and
                        // request code returns the existing PendingIntent with its first extras,
                        // so an earlier download's TRACK_INDEX would be played instead.
                        int requestCode = RequestCodes.next();
                        Playlist autoplayPlaylist = playlist;
                        String autoplayTitle = audioItem.title;
                        // Set up "autoplay" intent:
                        Intent autoplayIntent =
                                new Intent("com.pritafen.arabicmusic.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                        if (autoplayPlaylist != null) {
                            autoplayIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247821_PlaylistManager.getActionPrefix());
                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.pritafen.arabicmusic.extra.TITLE", autoplayTitle);
                        }
                        // A PendingIntent for loading this activity's playlist file travels inside
                        // the autoplay intent, under its own fresh request code.
                        Intent playlistLoadIntent = Radio247821_PlaylistManager.createLoadIntent(this,
                                "Radio247821_playlist.json");
                        PendingIntent playlistLoadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
                        autoplayIntent.putExtra(
                                "com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        // Create the autoplay pending intent for the cache service:
                        PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(this, requestCode, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // request goes as a DOWNLOAD intent with the autoplay PendingIntent,
                            // which starts the cache service if needed.
                            if (audioCacheService != null) {
                                // Have the cache service download the current item and begin playing when finished:
                                audioCacheService.download(audioItem.url, false, true, autoplayPendingIntent);
                            } else {
                                // Queue cache download of the current item with autoplay:
                                intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ContextMenuGroup.DOWNLOAD_ITEM_EXPLICIT:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Downloads without autoplay; a bound service decides itself whether the
                        // item still needs fetching.
                        if (audioCacheService != null) { // Have the cache service download the current item.
                            audioCacheService.downloadIfNeeded(audioItem.url);
                        } else {
                            // Queue cache download of the current item.
                            intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case ContextMenuGroup.DELETE_ITEM:
                // Needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case ContextMenuGroup.DELETE_CACHED_ITEM_EXPLICT:
                // Deletes the cached copy directly through a bound service or by a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Have the cache service delete the current item.
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            // Queue cache delete of the current item.
                            intent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case ContextMenuGroup.TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Stores the item and shows the progress dialog; onPrepareDialog for id 3
                        // reads pendingTrackItem and starts the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        if (logEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group consumes the event, even when its action found nothing to do.
        return true;

    } // End onContextItemSelected(MenuItem)

    /**
     * Clears the task and pending item at once, then posts the dialog switch so it runs after the
     * current call returns. A non-empty result builds the title from the item title and song title
     * plus a status block with listener counts and bitrate; otherwise the item title stands alone.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) { // Post the update to the message queue, thus allowing the UI to repaint.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (result != null && result != LoadResult.empty() ) {
                        String CRLF = System.getProperty("line.separator");
                        shoutcastInfo = result.getSongTitle();
                        // Title T and song S give T, a blank line, then S; an empty song title
                        // leaves T alone.
                        trackInfoTitle = (shoutcastInfo.length() > 0 ?
                                item.title + CRLF + CRLF + shoutcastInfo : item.title);
                        shoutcastInfo =
                                getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        +
                                        CRLF +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners)
                                        +
                                        CRLF +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners)
                                        +
                                        CRLF +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners)
                                        +
                                        CRLF +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else { // no shoutcast data
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied, so their sections are hidden after every
                    // stream lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;

                    // The scroll is reset so a new track's info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 was removed above, so the progress dialog closes before the info
                    // dialog opens.
                    showDialog(2);
                    isNewLastBad(item.url);

            }
        });

        }

    }

    /**
     * True for a non-null URI different from lastBadHtml; a null URI is never new, so an item
     * without a URL shows its info without a request.
     */
    private boolean isNewLastBad(String uri) {
        return (uri != null && ! uri.equals(lastBadHtml));
    }

    /**
     * Hands the new playlist to the audio service. If the service holds a matching playlist, the
     * current track and player state are carried over to the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds this very playlist object, the new list keeps its own index. If it
        // holds a different but matching playlist, the service's current item is located in the
        // new list by item, then by URL. A non-matching service playlist returns before anything
        // is handed over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                if ( ! serviceList.isSameObject(playlist) ) {
                    if ( ! serviceList.isSameAs(newPlaylist) ) {
                        return;
                    }
                    int serviceListIndex = serviceList.getCurrentIndex();
                    // The service index is trusted only when it points at the item actually
                    // playing. Example: index 4 while the current item is the URL of track 2, so
                    // the item is looked up again in the new list.
                    if ( serviceListIndex == -1
                            || ! AudioItem.isSameTrack(serviceList.getItem(serviceListIndex), audioService.getCurrentItem()) ) {
                        AudioItem playListItem = audioService.getCurrentItem();
                        if ( playListItem != null ) {
                            serviceListIndex = newPlaylist.indexOf(playListItem); // Find current item in new playlist
                            if ( serviceListIndex == -1 ) {
                                serviceListIndex = newPlaylist.indexOfUrl(playListItem.url);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    // An index is applied only when isValidIndex accepts it; otherwise the new
                    // list keeps its own cursor.
                    if ( newPlaylist.isValidIndex(serviceListIndex) ) { // A valid index was found
                        newPlaylist.setCurrentIndex(serviceListIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service holds a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist skips the matching and simply gets the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //*********************************************************************
    // Broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED take the manager's static current playlist, set repeat to OFF and the
     * resolved shuffle order, sync it into the service and redraw; LOADED also saves it and
     * refreshes the controls and blink. NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // useThisPlaylist is decided before playlist is replaced, against the old one: if
                // the service had no playlist or this one, it also gets the new list.
                boolean useThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = currentPlaybackMode();
                // The playlist arrives through a static on the manager, not inside the broadcast.
                Playlist currentPlaylist = Radio247821_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null){
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistState();

                    if (useThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session of this playlist resumes blinking once the list is
                    // installed.
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }

            } else if ( "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylistFromFiles();

            } else if ("com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                boolean useThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = currentPlaybackMode();
                Playlist currentPlaylist = Radio247821_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null){

                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (useThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();

            } else if ( "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

                // Nothing to do

            } else if ( "com.pritafen.arabicmusic.Radio247821.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusStr = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                if ( statusStr != null ) {
                    // The status string must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    //*********************************************************************
    // Audio player service connection

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference; a null result leaves updatePlaybackUi
            // and the block below skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            updatePlaybackUi();
            // A session already paused on this playlist starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this playlist. A matching one is adopted as the playlist
                // object, so the activity and service share one current index and state, and the
                // adapter is pointed at it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The playlists match: take over the service's playlist with its player state.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // As in refreshPlaylistView, a pending autoplay starts only a stopped service, or
                // one paused on another playlist. It needs a playlist; without one the pending
                // values wait for refreshPlaylistView.
                boolean startAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track clears both autoplay requests; first-start autoplay clears
                // only its own.
                if (autoPlayTrack >= 0) {
                    if (startAllowed) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (startAllowed) playTrackAt(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService is left as it is.
            playerBound = false;
        }

    };

    /*
     * Local audio cache connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // On connect the cache service switches to audio_cache.dat, starts merging and
            // deleting Radio247821_cache.dat, and a CacheSyncTask reconciles this playlist's
            // items.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio247821_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247821.this;
            // The task keeps the playlist current at bind time; a playlist replaced later is not
            // seen by this run.
            cacheSyncTask.playlist = playlist;
            cacheSyncTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                playbackLoader = null;
        }
    };

    /**
     * Receives state, position, now-playing text and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service holds another playlist are dropped, so the controls
            // show only this playlist's playback.
            if ( ! isPlayingThisPlaylist() ) { return; }

            if ( "com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action) ) {
                String strState = intent.getStringExtra("com.pritafen.arabicmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE",0);
                // The STATE extra must be a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time text and 0:00
                    // while the track loads.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackControls(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeDisplay("0:00");
                        break;
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {

                            seekBar.setProgress(0);
                        }
                        setTimeDisplay("0:00");
                        updatePlaybackControls(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlaybackControls(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play again and starts the blinking time display.
                        updatePlaybackControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter reflects the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {

                    // The SEEK_POSITION extra defaults to 0 and is applied to the seek bar, when
                    // present, and to the time text.
                    int progress = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION",0);
                    seekBar.setProgress(progress);
                    setTimeDisplay(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION",0);
                    setTimeDisplay(TimeFormatter.format(progress));
                }
            } else if ( "com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, new text becomes blank; with the placeholder or no earlier title it is
                // shown as sent.
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ( "com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do
            } else if ( "com.pritafen.arabicmusic.broadcast.ERROR".equals(action) ) {
                // An error message replaces the title; a null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }


        }

    }


    //*******************************************************************************************
    // Ringtone receiver.

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //*******************************************************************************************
    // Playlist manager service: expand the playlist.

    /**
     * Expands the playlist from resources. To load the saved playlist use {@link #loadPlaylist(long)}.
     */
    private void expandPlaylistFromFiles() {

        // The playlist is built without addTracks, unlike onCreate, and stored statically for the
        // manager; the intent carries the ids of the four track arrays and asks for a save to the
        // same JSON file. PlaylistManagerReceiver handles the EXPANDED and ERROR broadcasts that
        // follow.
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247821.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247821_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Radio247821/radio_playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist thePlaylist = expander.build();
        Radio247821_PlaylistManager.setCurrentPlaylist(thePlaylist);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247821_track_files);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247821_track_titles);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247821_track_descriptions);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247821_track_types);

        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Radio247821_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * An inner AsyncTask that reaches the services and the list through its activity field.
     * doInBackground returns a Boolean that onPostExecute uses to redraw rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads both services through it.
         */
        Radio247821 activity;
        /**
         * The playlist to reconcile, taken on the UI thread before execute.
         */
        Playlist playlist;


        /* Brings the cache states of the playlist items in line with the cached files and the player state.
         *
         * @return Boolean - Indicates if the cache was modified, so that the list can be refreshed
         *         on the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // With the audio service bound, each item gets its cache flag checked against the
            // file, queued downloads restarted, stale playing marks stopped and, for the current
            // item, its state set from the player; without the service only the flag and file
            // checks run. The result is true when any record changed.
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the comparison
                    // item.
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nFiles = playlist.size();
                    for (int i = 0; i < nFiles && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemPathStr = item.url;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (activity.audioCacheService.hasItem(itemPathStr)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPathStr);
                                if (cacheItem.cached) {
                                    boolean hasFile = false;
                                    // File existence is checked only on Wi-Fi or an unmetered
                                    // network. Otherwise hasFile stays false, so cached items lose
                                    // their flag and DOWNLOADED ones go back to NONE.
                                    if (cacheUsable) {
                                        // Check for file as well as database record:
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    // Example: a record marked cached whose file is missing, or
                                    // not checked on a metered network, loses its cached flag and
                                    // marks the run as changed.
                                    if (!hasFile) { // If the file is missing then reflect that fact
                                        activity.audioCacheService.setItemFlag(itemPathStr, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (cacheUsable) {
                                        // Check for file as well as database record:
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    // A DOWNLOADED record always counts as a change: with the file
                                    // it gets the cached flag, without it the state goes back to
                                    // NONE.
                                    if (hasFile) { // If the file is available then reflect that fact
                                        activity.audioCacheService.setItemFlag(itemPathStr, true);
                                    } else {
                                        // Remove the downloaded flag:
                                        activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only when NetworkUtils allows
                                // downloading.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads of cacheable, non-stream items:
                                    if (item.isRemote() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // An item marked as playing that is not the service's current item is stopped:
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // If this is the current audio item...
                            if (isPlaying && isCurrentItem) {
                                // Update the cache state of the current item from the player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the current item keeps its state
                                    // and does not mark the run as changed.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service no row can be current, so only the cached and
                    // downloaded checks run.
                    int nFiles = playlist.size();
                    for (int i = 0; i < nFiles && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemPathStr = item.url;
                            if (activity.audioCacheService.hasItem(itemPathStr)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPathStr);
                                if (cacheItem.cached) {
                                    boolean hasFile = false;
                                    if (cacheUsable) {
                                        // Check for file as well as database record:
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFile) { // If the file is missing then reflect that fact
                                        activity.audioCacheService.setItemFlag(itemPathStr, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (cacheUsable) {
                                        // Check for file as well as database record:
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (hasFile) { // If the file is available then reflect that fact
                                        activity.audioCacheService.setItemFlag(itemPathStr, true);
                                    } else {
                                        // Remove the downloaded flag:
                                        activity.audioCacheService.setItemStatus(itemPathStr, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }


        @Override
        protected void onCancelled() {
        }


        /*
         * Tells the adapter that its data set changed when the cache was modified.
         *
         * @param resultObj Boolean - whether the cache was modified.
         */
        @Override
        protected void onPostExecute(Object resultObj) {
            // The Boolean unboxes the value from doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean result = (Boolean) resultObj;
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    } // End CacheSyncTask extends AsyncTask

}
