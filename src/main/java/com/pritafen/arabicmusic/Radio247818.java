/*
 * Runs a screen that lists radio stations, plays them through a bound audio service and tracks
 * their cached state through a bound audio cache service. The playlist is either built in place
 * from resource arrays, or loaded, expanded and saved by a playlist manager service that replies
 * with local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns the audio
 * service's broadcasts into button visibility, seek bar, time and title updates, but only while
 * the service holds a playlist matching this screen's. Service bindings and the three receivers
 * are set up in onStart and torn down in onStop, so live updates happen only while the screen is
 * visible. Context menu actions for ringtones pass through permission checks before work is handed
 * to a ringtone service.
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

import com.pritafen.arabicmusic.AudioService.PlaybackState;
import com.pritafen.arabicmusic.Playlist.PlayOrder;
import com.pritafen.arabicmusic.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio247818 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener{

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the five audio service broadcasts registered in onStart. Each broadcast is ignored
     * while the service plays a different playlist, and also while audioService is still null
     * before the first connection, because isPlayingPlaylist is then false.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The audio service is shared, so events about another screen's playlist must not move
            // this screen's buttons, seek bar or title.
            if(!isPlayingPlaylist()) return;

            if(BROADCAST_STATE_CHANGED.equals(action)) {
                String playerState = intent.getStringExtra(EXTRA_STATE);
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // PlaybackState constant, and NullPointerException when the state extra is
                // missing.
                PlaybackState state = PlaybackState.valueOf(playerState);

                switch(state) {
                    // Preparing shows the pause button and resets the position to zero. The
                    // service's now-playing text becomes the title before the stream reports any
                    // progress.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // The blinker toggles currentTimeView between visible and invisible, so
                        // stopping it could leave the time hidden; forcing VISIBLE afterwards
                        // restores it.
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop and only looked up again here, so the
                        // Stopped case is where it is first found after a restart.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // placeholder. For example, "Station X" becomes "", while the no-track
                        // text, or a null statusText, stays as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused swaps back to the play button and starts the blinker, which
                        // flashes the time view until another state stops it.
                        updatePlayButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows so that per-row play indicators follow the
                // new state; recyclerView is assigned in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(BROADCAST_POSITION_CHANGED.equals(action)) {
                // seekBar may still be null here, since it is only looked up in the Stopped case;
                // then only the time text follows the position, formatted by TimeFormatter.
                if(seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String s = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Missing or empty text becomes the placeholder. When the service is stopped and
                // the title already shows real text, the title is blanked instead. For example,
                // stopped with title "Station X" and new text "Station Y" gives "".
                if(s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if(BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if(BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A null message leaves the current title in place; otherwise the error text takes
                // the title's place until the next state or text broadcast.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * type is one of the PERMISSION_REQUEST_* codes, which also serve as context menu group ids
     * and permission request codes. The pending pair lets the dialog callbacks,
     * onRequestPermissionsResult and onActivityResult finish or drop this request later. There are
     * three paths: a rationale dialog, a direct system request whose result arrives in
     * onRequestPermissionsResult, or immediate action when storage write is already granted.
     */
    private void setTrackAsSound(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, the confirm dialog explains first. OK starts
            // the system request, while Cancel, any other button or dismissal clears the pending
            // pair so a later result cannot act on it.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the request code back from the field set at the top rather than
                                // from the parameter.
                                ActivityCompat.requestPermissions(Radio247818.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);

                return;
            }
            // The request code equals type, so the switch in onRequestPermissionsResult picks the
            // matching RingtoneManager type, and pendingTrackIndex supplies the row.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // Each known code maps to its RingtoneManager type; any other code does nothing, yet still
        // clears the pending pair below.
        switch(type) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsSoundType(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The pair is cleared after acting so that a later onActivityResult, which requires both
        // values to differ from -1, cannot repeat the request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are shown one at a time in the same spot. Pause appears only when playing is
     * true and the service plays this playlist. For example, playing=true while the service plays
     * another screen's playlist still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlayingPlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any non-null string that differs from lastBadHtml counts as new, so while lastBadHtml is
     * null every non-null value is new. Null always gives false. onPrepareDialog uses the result
     * to decide whether to fetch stream metadata or show the item's own fields.
     */
    private boolean isNewHtml(String html) {
        if(html == null) {
            return false;
        }
        if(!html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * On OK, opens the system screen that manages write-settings for this package. Its result
     * returns to onActivityResult under REQUEST_ID_WRITE_SETTINGS, which checks canWriteSettings
     * again and replays setTrackAsSound with the pending pair. Cancel or dismissal clears the
     * pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                        startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * One Toast instance is reused, so quick repeated toggles replace the visible text instead of
     * queueing several toasts. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no color was given, so the accent is taken from the toolbar theme's
     * foreground. If that theme attribute is absent, accentColor keeps its previous value. Play,
     * pause and stop icons are tinted with SRC_IN, which paints the accent inside each icon's own
     * alpha shape, and the title and time texts take the same color.
     */
    private void applyThemeColor(int toolbarAccentColor) {
        if(toolbarAccentColor == -1) {
            int attr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(attr != 0) {
                toolbarAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, attr));
                accentColor = toolbarAccentColor;
            }
        } else {
            accentColor = toolbarAccentColor;
        }

        // tintColor starts as the accent and is replaced by the theme's secondary color relative
        // to that accent when the toolbar theme attribute exists.
        tintColor = accentColor;
        int attr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(attr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attr), accentColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The guards run in a fixed order: external storage mounted, playlist present, item found at
     * index, item not a live stream, and telephony present for ringtones. Each failure shows its
     * own long toast. When all pass, SetRingtoneService receives the item, the playlist's audio
     * folder and the type; its outcome is broadcast as BROADCAST_RINGTONE_SET or
     * BROADCAST_RINGTONE_ERROR.
     */
    private void setAsSoundType(int index, int ringtoneType) {

        if(isExternalStorageMounted()) {
            if(playlist != null) {
                final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if(item != null) {
                    if(item.type.isStream()) {
                        // getSoundTypeName throws for unknown values, but every caller here passes
                        // one of the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds still proceed on
                    // devices without telephony.
                    if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.audioFolder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String value) {
        // The view is looked up on first use and cached. A layout without the time view makes this
        // method do nothing.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Selects index on the local playlist, then reads the row's item from the adapter at the same
     * index, so both must share indexing. Nothing is played when the adapter has no item there or
     * audioService is null. The service receives this playlist, the radio player type and autoplay
     * off, then a play intent carrying the index. audioService keeps its value after onStop and is
     * only cleared in onDestroy, so this can run while unbound; in that case it binds again.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                audioService.setAutoPlay(false);  // the user has taken control

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);

                startService(intent);
                // updatePlaybackUi copies the service's now-playing text into the title only when
                // trackTitleView is null, so clearing it here makes the next update refresh the
                // title.
                trackTitleView = null;
                // serviceBinding is set before bindService so that onStart, seeing it, does not
                // bind a second time while this connection is pending.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String value) {
        // statusText is stored even when the view is missing. It is saved across recreation and is
        // read by the receiver's placeholder checks.
        statusText = value;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException with the value in its message.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Always returns "radio_event", since "Radio" is lower-cased before the suffix is added.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Extra keys and broadcast actions for SetRingtoneService. The two broadcast actions are the
     * ones registered for SetRingtoneReceiver in onStart.
     */
    private static final String EXTRA_AUDIO_ITEM =
            "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.pritafen.arabicmusic.SetRingtoneService.ERROR";

    /**
     * Request code for the write-settings screen started in requestWriteSettingsPermission and
     * matched in onActivityResult.
     */
    private static final int REQUEST_ID_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    private AudioService audioService;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheSession cacheSession;

    /**
     * State of the track info dialog. The strings and the scroll offset are written in
     * onSaveInstanceState and read back in onCreate, so an open dialog shows the same content
     * after recreation.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set while the progress dialog is up, cleared
     * when the result is shown or the fetch is cancelled, and a restored non-null value makes
     * onCreate treat the instance as retained.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    volatile String lastBadHtml;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * serviceBinding is true from each bindService call until onStop, including after the
     * connection arrives, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set on a fresh launch that did not come from the notification. onServiceConnected or
     * refreshList consumes it once, whichever runs first with both a playlist and a service.
     */
    private boolean startPlaybackPending;
    private boolean isRetainingInstance;
    /**
     * These flags are not reassigned in this class. They decide which context menu entries are
     * added and whether selecting one acts.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressRunning records that
     * refresh progress was requested before the menu item existed, and it is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean progressRunning;
    private int toolbarColor;
    /**
     * Accent color applied by applyThemeColor to the player icons and texts; the theme or the
     * toolbar swatch replaces it.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Replaced in each onStart with the mode read from PodcastPreferences.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;

    /**
     * True when the playlist must be loaded or expanded by the playlist manager service. It picks
     * the loading path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each blinker tick to alternate the time view's visibility.
     */
    private boolean titleBlinkState = false;
    /**
     * Used to move dialog work onto the main thread, both from showTrackInfo and from
     * onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, or -1 when none. It is consumed and reset by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * String resource for the app name, used when building share text with no track information.
     * It is resolved in onCreate if still -1.
     */
    int fallbackStringId = -1;

    /**
     * These codes also serve as context menu group ids, so one value carries the sound type from
     * menu creation through permission handling to the result callbacks.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * -1 means nothing is pending. onActivityResult acts only when both values differ from -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Views are found lazily and cached. seekBar and trackTitleView are cleared in onStop, so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    private String statusText;

    /**
     * On connect, takes the service from the binder, refreshes the controls, resumes the paused
     * blink, reconciles playlists with the service and then starts any pending playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound is set before the null checks below, so it becomes true even if the
            // binder's reference yields no service.
            serviceBound = true;
            updatePlaybackUi();
            if(audioService != null) {
                if(isPlayingPlaylist()) {
                    if(audioService.getState() == PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // If the service already holds a non-empty playlist matching this one, the service's
            // instance is adopted, keeping its index and modes, and the adapter is rebound. If the
            // service has no playlist or an empty one, it receives this one. A different non-empty
            // playlist in the service is left alone, so another screen's playback continues.
            if(playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if(sp != null && sp.size() != 0) {
                    // Do further synchronization of the playlist
                    if (playlist.isSameAs(sp)) {
                        // Preserve playlist settings
                        playlist = sp;
                        audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                        audioService.setAutoPlay(false);  // the user has taken control

                        // refresh UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }

                    }
                }
                else {
                    // set playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                    audioService.setAutoPlay(false);  // the user has taken control
                }

                // A track index requested by the launching intent takes priority over the default
                // start at track 0. The return skips the startPlaybackPending branch, and that
                // flag is cleared here as well. As in refreshList, autoplay never interrupts
                // playback.
                boolean externalPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Start is allowed when the service is stopped, or paused on a different playlist.
                // For example, paused on this very playlist gives false, so the paused track is
                // left for the user to resume.
                boolean startAllowed = audioService.isStopped()
                        || (audioService.isPaused() && externalPlaylist);
                if(autoPlayTrackIndex >= 0) {
                    if (startAllowed) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                    return;
                }
                if(startPlaybackPending) {
                    if (startAllowed) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // The platform calls this when the service's process is lost, not on unbindService;
            // only the flag is cleared, and audioService keeps its value.
            serviceBound = false;
        }
    };

    /**
     * On connect, tells the cache service which file to use and starts merging this screen's cache
     * file into it. CacheSyncTask then reconciles each playlist item's cache state on a background
     * thread. onStop cancels that task.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service must be set before the task starts, because doInBackground returns FALSE
            // when audioCacheService is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio247818_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247818.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. It is started for the Paused
     * state and stopped for the other states and in onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkState) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Player Controls Callback
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else{
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view is present, seekBar here or
                        // currentTimeView below, and onStop removes it through currentTimeView.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private static final String EXTRA_MAX_AGE_MS = "com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1 * 24 * 3600 * 1000 = 86,400,000, well inside the int range, so the int arithmetic does not
     * overflow before widening to long.
     */
    private static final long PLAYLIST_REFRESH_TIMEOUT_MILLISECS = 1 * 24 * 3600 * 1000;  // 1 days in ms
    /**
     * File name that the playlist manager loads, expands into and saves; it also names the
     * playlist in the load intent built for download-and-play.
     */
    private static final String PLAYLIST_NAME = "Radio247818_playlist.json";

    /**
     * Actions and extras for the playlist manager service. The broadcast actions are the ones
     * PlaylistManagerReceiver filters in onStart.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.pritafen.arabicmusic.Radio247818.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_NAME = "com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DATA_RESID = "com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_RESID = "com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTION_RESID = "com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPE_RESID = "com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_EXPAND_AND_SAVE = "com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.pritafen.arabicmusic.PlaylistManager.extra.STATUS";

    /**
     * Actions and extras exchanged with AudioService. The broadcast actions match the
     * AudioServiceReceiver filter built in onStart.
     */
    private static final String ACTION_AUDIO_START = "com.pritafen.arabicmusic.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.pritafen.arabicmusic.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.pritafen.arabicmusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pritafen.arabicmusic.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.arabicmusic.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.pritafen.arabicmusic.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.pritafen.arabicmusic.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pritafen.arabicmusic.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pritafen.arabicmusic.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.pritafen.arabicmusic.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pritafen.arabicmusic.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pritafen.arabicmusic.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pritafen.arabicmusic.broadcast.ERROR";
    /**
     * Sent with service intents and assigned to audioService.playerType before each playback
     * request, so the shared service behaves as the radio player.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private static final String ACTION_CACHE_DOWNLOAD = "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.pritafen.arabicmusic.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.pritafen.arabicmusic.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.pritafen.arabicmusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT";

    /**
     * Plain keys read from the launching intent in onCreate: the track to autoplay and whether the
     * playback notification opened the screen.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Play order and repeat mode go to this named preferences file. The list position, player
     * state and current track go to the activity's own getPreferences file.
     */
    private static final String PREFS_FILE_NAME = "com.pritafen.arabicmusic.AudioActivity";
    private static final String PREF_KEY_PLAY_ORDER = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LISTINDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, sets up the list, restores dialog and title
        // state from the bundle, reads autoplay extras and then chooses how the playlist is
        // obtained. Binding waits for onStart, so playback starts from the connection callback or
        // from refreshList.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247818_activity_title);

        // Player Controls
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            playerControlsStub.setInflatedId(View.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the RecyclerView itself, which lets it skip relayout of its
        // bounds on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackStringId == -1) {
            fallbackStringId = AppUtils.getAppNameResId(this);
        }

        // True when a track info fetch was in progress at save time. Together with an open info
        // dialog it makes the load below pass maxAge 0 instead of one day.
        boolean retainedInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWINGTRACKINFO);
            lastBadHtml = savedInstanceState.getString(STATE_LASTBADHTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTINGTRACKINFO);
            if(pendingTrackItem != null) {
                retainedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFOTITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFOALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFOARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFOYEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFOSHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFOSCROLLY, 0);

            // The saved title is shown at once, so it survives rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLISTEXPANDABLE);
        }

        // See if activity was launched by the playback notification
        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // autoPlayTrackIndex is -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            launchedFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // On a launcher start this is true, and track 0 plays once the service connects and is
        // stopped. When recreated or opened from the notification it is false, so the current
        // playback is not disturbed.
        startPlaybackPending = (savedInstanceState == null && !launchedFromNotification);

        // When the manager is idle, an expandable playlist is loaded through it, while a plain one
        // is built here from resource arrays. When the manager is busy, its broadcast delivers the
        // playlist later; on a fresh creation the flags are recomputed, and progress is shown
        // while it expands.
        if(!Radio247818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247818_track_types, R.array.Radio247818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean loadOnly = (!showingTrackInfo && !retainedInstance);
                long maxAge = (loadOnly) ? PLAYLIST_REFRESH_TIMEOUT_MILLISECS : 0;
                // The outcome arrives as BROADCAST_PLAYLIST_LOADED, or as
                // BROADCAST_PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Expand list of radio stations
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // onPrepareDialog uses this folder to prefix asset file names before opening them.
                expander.audioFolder = "Radio247818/radio_playlist_3";   // relative path to assets folder
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio247818_track_files,
                        R.array.Radio247818_track_titles,
                        R.array.Radio247818_track_descriptions,
                        R.array.Radio247818_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The stored play order wins; see getPlaylistMode for the fallback chain when none
                // is stored.
                resourceExpander.playOrder = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Create adapter to generate the views for each row of the list
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // The manager is still loading or expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247818_track_types, R.array.Radio247818_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio247818_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize Ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Rotation at creation, read once from the default display.
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the accent from the toolbar theme; onToolbarSwatchReady may apply a
        // real color later.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause, so restoreListPosition can return
        // to it when the list is rebuilt.
        saveListPosition();
        isRetainingInstance = false;

    }

    private void restoreListPosition() {
        // With nothing stored, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (NO_POSITION), along with
     * the playlist's playback state and current index. commit writes synchronously. Nothing is
     * stored while layoutManager is null.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();  // find first completely visible item;
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LISTINDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist, then restores the
     * scroll position. It then starts autoplay under the same rule as onServiceConnected: an
     * explicit index wins over the pending start at track 0. Either one plays only when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean externalPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && externalPlaylist)) {
                    // Start playing the current playlist
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if(startPlaybackPending) {
                boolean externalPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && externalPlaylist)) {
                    playTrack(0);
                }
            }
            // The pending start is cleared whenever playlist and service are both present, even
            // when playback was not allowed, so it never fires later.
            startPlaybackPending = false;
        }
    }

    /**
     * Acts only while the service plays this playlist. With a track loaded, it shows the position,
     * refreshes the title if trackTitleView was cleared and starts the progress ticker after 1000
     * ms when playing. Without a loaded track, the time shows "0:00".
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.isTrackLoaded()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the manager a playlist with folder, order, repeat mode and id, but without the
     * addTracks step used in onCreate, through the static setCurrentPlaylist, plus the four
     * resource arrays. The manager expands it and then saves it to PLAYLIST_NAME. The reply is
     * BROADCAST_PLAYLIST_EXPANDED or an error broadcast, and both stop the refresh progress
     * started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Radio247818_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Radio247818/radio_playlist_3";   // relative path to assets folder
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio247818_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_DATA_RESID, R.array.Radio247818_track_files);
        intent.putExtra(EXTRA_TITLE_RESID, R.array.Radio247818_track_titles);
        intent.putExtra(EXTRA_DESCRIPTION_RESID, R.array.Radio247818_track_descriptions);
        intent.putExtra(EXTRA_TYPE_RESID, R.array.Radio247818_track_types);
        intent.putExtra(EXTRA_PLAYLIST_NAME, PLAYLIST_NAME);
        intent.putExtra(EXTRA_EXPAND_AND_SAVE, true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * False until the service is bound and a playlist exists; otherwise the comparison uses
     * isSameAs rather than object identity.
     */
    private boolean isPlayingPlaylist() {
        if(audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored without any toast.
        if(index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action constant as group id and the row position as item id, and
     * onContextItemSelected decodes both. Track info is offered only when the row has an item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(allowRingtone && isPhoneAvailable()) {
                menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(allowNotificationSound) {
                menu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(allowAlarmSound) {
                menu.add(PERMISSION_REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(allowShare) {
                menu.add(SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage also returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 this always returns true; from API 23 the app must have been allowed to modify
     * system settings.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * If the refresh item does not exist yet, progressRunning records the request so
     * onCreateOptionsMenu can start it later. If it exists, its action view is expanded and the
     * flag is false.
     */
    private void startRefreshProgress() {
        progressRunning = (refreshMenuItem == null);
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react here. A manager status of EXPANDED starts a fresh
        // expansion, while SAVED reloads with the one-day maximum age. Other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio247818_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = PLAYLIST_REFRESH_TIMEOUT_MILLISECS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is stored only while the dialog shows; otherwise the key is
     * absent and onCreate restores 0. The info strings are stored even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTINGTRACKINFO, pendingTrackItem);
        }
        outState.putString(STATE_LASTBADHTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWINGTRACKINFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFOTITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFOARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFOYEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFODESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS, progressRunning);
        outState.putBoolean(STATE_NEEDREFRESHACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLISTEXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start, so a mode changed on another screen applies on return.
        streamingMode = PodcastPreferences.getPlayerMode(this);

        // Both services are bound under the same flags, so onStop unbinds them together. Binding
        // with BIND_AUTO_CREATE creates the service if it is not running.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Enable broadcast receivers
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the previous connection's service after a restart, so this
        // can refresh the controls before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the save.
     * The reply, BROADCAST_PLAYLIST_SAVED, is received without any action.
     */
    private void savePlaylist() {
        // save changes to local playlist file
        Intent intent = new Intent(
                ACTION_PLAYLIST_SAVE,
                null,
                this,
                Radio247818_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_NAME, PLAYLIST_NAME);

        Radio247818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            // Only expandable lists are written, and only when the manager is not saving or
            // expanding them.
            if(!Radio247818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the stopped screen's
        // list is not refreshed.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting is unbound too; both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disable broadcast receivers
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress ticker and the blink end here; the service connection made in onStart
        // starts them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // These are cleared so they are looked up again after a restart. seekBar is only looked up
        // again in the Stopped broadcast case.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        // -1 leaves the controls' background unchanged, and an accent of -1 falls back to the
        // theme inside applyThemeColor.
        if(themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout playerContainer = (LinearLayout)findViewById(R.id.music_controls);
            if(playerContainer != null) {
                playerContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Dialog ids for showDialog, and context menu group ids. The group ids appear as case labels
     * in one switch in onContextItemSelected, so each must differ from the others and from the
     * permission codes 1 to 3.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTINGTRACKINFO = 3;
    private static final int TRACK_INFO_TYPE = 6;
    protected static final int SHARE_TYPE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key changed on one side
     * only loses that value on recreation.
     */
    private static final String STATE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String STATE_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String STATE_LASTBADHTML = "LastBad7Html";
    private static final String STATE_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFOYEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLISTEXPANDABLE = "PlaylistIsExpandable";

    /**
     * Routes control clicks by view id. Play hands over this playlist and plays its current index,
     * or 0 without a playlist. Previous and next move the service when it plays this playlist,
     * otherwise only the local selection moves and the rows refresh. Shuffle toggles the play
     * order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if(playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // isPlayingPlaylist is true only with a non-null audioService, so the service calls in
            // this branch have one.
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // getPlaylistMode prefers the stored preference, so the toggle flips the last saved
            // choice. Any mode other than SEQUENTIAL switches to SEQUENTIAL.
            PlayOrder mode = getPlaylistMode();
            if(mode == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch(mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to the base class. Each matched group returns
     * true, even when a guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        int groupId = item.getGroupId();

        switch (groupId) {
            case TRACK_INFO_TYPE: {
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        pendingTrackItem = item2;
                        // showDialog creates the progress dialog, and onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        showDialog(DIALOG_GETTINGTRACKINFO);
                    }
                }
                break;
            }
            case SHARE_TYPE:
                if(allowShare) {
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Send the track title and metadata in the share intent
                            String shareInfo = buildNowPlayingText(item2);
                            if(shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackStringId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case PERMISSION_REQUEST_RINGTONE:
                if(allowRingtone) {
                    if(canWriteSettings()) {
                        setTrackAsSound(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if(allowNotificationSound) {
                    if(canWriteSettings()) {
                        setTrackAsSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if(allowAlarmSound) {
                    if(canWriteSettings()) {
                        setTrackAsSound(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            // Only remote items that are not streams are downloaded. The play intent for after the
            // download carries the index, player type, playlist id, manager prefix, title and a
            // pending intent that reloads the playlist, and is wrapped in an immutable
            // PendingIntent. A bound cache service downloads directly; otherwise a start intent
            // asks the cache service to download and autoplay.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if(playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(position);
                    if(audioItem3 != null && audioItem3.isRemote() && !audioItem3.type.isStream()) {
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same, so each gets its own request code to keep them from replacing one
                        // another.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String trackTitle = audioItem3.title;
                        intent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if(pl != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio247818_PlaylistManager.getPrefix());

                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, trackTitle);
                        }

                        Intent loadIntent = Radio247818_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if(pi != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem3.url, false, true, pi);
                            }
                            else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem3.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(position);
                    if(audioItem3 != null && audioItem3.isRemote() && !audioItem3.type.isStream()) {
                        // Without a bound cache service, the download goes through a start intent
                        // with autoplay off; a bound service decides by itself whether a download
                        // is needed.
                        if(audioCacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem3.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadIfNeeded(audioItem3.url);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem3 = playlist.getItem(position);
                    if(audioItem3 != null) {
                        audioCacheService.cancelDownload(audioItem3.url);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALTERNATE:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the service's current track in this playlist, playback seeks to 0 and the cached
            // size is zeroed. For any other row only the cached size is zeroed, and only when the
            // cache service is bound. The rows refresh only if something changed.
            case MENU_GROUP_RESET: {
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file, through the bound cache service or, when unbound,
            // through a start intent.
            case MENU_GROUP_DELETE: {
                if(playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(position);
                    if(audioItem3 != null) {
                        if(audioCacheService == null) {
                            intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem3.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem3.url);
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
     * Applies the mode to the service and the local playlist, then stores its name with a
     * synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the order on both the local playlist and the service's playlist, which may be the same
     * object after onServiceConnected adopts the service's instance, then stores the name.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.playOrder = shuffleMode;
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(audioServicePlaylist != null) {
            audioServicePlaylist.playOrder = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_KEY_PLAY_ORDER, shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A stored name wins, and valueOf throws for a name that matches no PlayOrder constant.
     * Otherwise the local playlist's order, the service's order or SEQUENTIAL is used, in that
     * order.
     */
    private PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            String name = prefs.getString(PREF_KEY_PLAY_ORDER, null);
            if(name != null) {
                mode = PlayOrder.valueOf(name);
            }
        }
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * maxAge goes to the manager with the file name; onCreate passes one day or 0, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                ACTION_PLAYLIST_LOAD,
                null,
                this,
                Radio247818_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_NAME, PLAYLIST_NAME);
        intent.putExtra(EXTRA_MAX_AGE_MS, maxAge);

        startService(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenuItem = false;
        switch(item.getItemId()) {
            // With a loaded track, the text is the service's now-playing text, unless it is the
            // placeholder, followed by the URL for remote items; for example, title T and remote
            // URL U give "T U". Without a loaded track, the playlist's current item is formatted
            // instead. Empty text falls back to the listening-to message with the app name.
            case R.id.share: {
                String shareInfo = "";
                if(audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareInfo = trackTitle;
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if(ai != null && ai.isRemote()) {
                        if(shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += ai.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(shareInfo.length() == 0) {
                    shareInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackStringId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(intent);

                handledMenuItem = true;
                break;
            }

            // The scroll position is stored before the expansion replaces the list, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handledMenuItem = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledMenuItem = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                PlayOrder shuffleMode = PlayOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handledMenuItem = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handledMenuItem = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handledMenuItem = true;
                }
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledMenuItem = true;
                break;
        }
        return (handledMenuItem || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an action with its icon, or removed. Refresh is kept only when
        // needRefreshAction is set, and a progress request recorded earlier through
        // progressRunning starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACKINFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling immediately would measure against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTINGTRACKINFO) {
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                // For a stream whose URL equals lastBadHtml, the fetch is skipped and the item's
                // own fields are shown with the empty result.
                if (item.type.isStream()) {
                    if(isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Radio247818_TrackInfoLoadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if(item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallbackListener(this, item));
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            // With folder F and file name N the path becomes "F/N"; a null or
                            // empty folder leaves N unchanged.
                            String mediaFolder = playlist.audioFolder;
                            if(mediaFolder != null && !"".equals(mediaFolder)) {
                                filename = mediaFolder + "/" + filename;
                            }
                            // openFd throws IOException for assets it cannot open as a file
                            // descriptor, such as compressed ones, which leads into the catch
                            // below.
                            AssetFileDescriptor retriever = getAssets().openFd(filename);
                            task.execute(retriever);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Posted instead of run during prepare, so the progress dialog finishes
                            // showing before the info dialog, with the item's own fields, replaces it.
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(new TrackInfoCallbackListener(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no pending item, as after a restore without one, the progress dialog
                // closes and a toast says the info could not be had.
                if(mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Called when a metadata fetch ends, possibly off the main thread. Task state is cleared at
     * once; the rest runs on the main thread, where it closes the progress dialog, fills the info
     * fields and shows the info dialog. With a stream result carrying song S, the title becomes
     * the item title, a blank line, then S, and the listener figures fill the second section.
     */
    void showTrackInfo(final AudioItem item, final LoadResult trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTINGTRACKINFO);

                    String shoutcastInfo = "";
                    // The empty result is recognised by identity with LoadResult.empty(), and then
                    // only the item's own title is shown.
                    if(trackInfo == null || trackInfo == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                        // A non-zero status reads as online. Each figure goes into its own
                        // formatted string, joined by the platform line separator.
                        shoutcastInfo = getString((trackInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The info view is inflated once per dialog creation and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState. OK or cancel clears showingTrackInfo, so it
            // is not restored open.
            case DIALOG_TRACKINFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTINGTRACKINFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the managed dialog
                // with removeDialog. The next request therefore creates a fresh dialog, and
                // onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial. The
        // pending pair is cleared after every result, granted or not.
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        // call through to the base method
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // tell the ad manager to load the ad now
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the write check runs again. A pending request resumes
        // through setTrackAsSound, which may still ask for storage permission; if the permission
        // is still missing, the pair is cleared.
        switch(requestCode) {
            case REQUEST_ID_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {

        // The task is cancelled so its callback does not show dialogs on a destroyed screen, and
        // the service reference is dropped.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds "title (artist, album, genre)" from the parts that are present, appends the URL for
     * remote items, and uses the URL alone when there is no title. For example, title T, artist A
     * and genre G give "T (A, G)". The result is always wrapped in the listening-to string, even
     * when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if(item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasTrackArtist = false;
                boolean hasTrackAlbum = false;
                boolean hasTrackGenre = false;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackGenre = item.genre;

                if (trackArtist != null && trackArtist.length() > 0) {
                    hasTrackArtist = true;
                }
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasTrackAlbum = true;
                }
                if (trackGenre != null && trackGenre.length() > 0) {
                    hasTrackGenre = true;
                }
                if (hasTrackArtist || hasTrackAlbum || hasTrackGenre) {
                    StringBuilder sb = new StringBuilder(trackTitle + " (");

                    if (hasTrackArtist) {
                        sb.append(trackArtist);

                        if (hasTrackAlbum) {
                            sb.append(", ");
                            sb.append(trackAlbum);
                        }
                        if (hasTrackGenre) {
                            sb.append(", ");
                            sb.append(trackGenre);
                        }
                    } else if (hasTrackAlbum) {
                        sb.append(trackAlbum);

                        if (hasTrackGenre) {
                            sb.append(", ");
                            sb.append(trackGenre);
                        }
                    } else if (hasTrackGenre) {
                        sb.append(trackGenre);
                    }
                    sb.append(")");
                    trackTitle = sb.toString();
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
                playingText = trackTitle;
            }
            else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    playingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    /**
     * When the service holds a different playlist object that does not match pl, the service is
     * left untouched. When it matches, pl selects the service's current track and copies its
     * playback state before the service receives pl. When the service has no playlist, it simply
     * receives pl.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                // Callers have already assigned pl to the playlist field, so this identity check
                // compares the service's list with the new one.
                if (!sp.isSameObject(playlist)) {
                    if (!sp.isSameAs(pl)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int itemIndex = sp.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, the
                    // item is looked up in pl by identity and then by URL; with no current item,
                    // the index becomes -1 and nothing is selected.
                    if(itemIndex == -1 || !AudioItem.isSameTrack(sp.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            itemIndex = pl.indexOf(item);
                            if(itemIndex == -1) {
                                itemIndex = pl.indexOfUrl(item.url);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if(pl.isValidIndex(itemIndex)) {
                        pl.setCurrentIndex(itemIndex);
                    }
                }
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
        }
    }


    /**
     * Brings the cache service's per-item flags in line with the files on disk and the current
     * playback. It returns TRUE when any item changed, so onPostExecute refreshes the list only
     * when needed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio247818 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Fields of the activity are read on the background thread, and the loops stop early
            // once the task is cancelled.
            Playlist playlist = activity.playlist;
            if(playlist == null || activity.audioCacheService == null) {
                return Boolean.FALSE;
            }

            boolean anyCacheItemsUpdated = false;
            boolean cacheUsable = NetworkUtils.isCacheUsable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            if(activity.audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, currentItem is AudioItem.empty(), and
                // isNowPlayingItem is only acted on together with playingCurrentPlaylist.
                AudioItem currentItem = (playingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        boolean isNowPlayingItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A cached flag whose file is gone, or whose cache is unusable, is
                            // cleared. A DOWNLOADED state without the flag becomes flagged if the
                            // file exists, or NONE if it does not.
                            if (cacheItem.cached) {
                                boolean validCacheFile = ((cacheUsable && activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!validCacheFile) {
                                    // Cache file for this item is gone
                                    activity.audioCacheService.setItemFlag(url, false);
                                    anyCacheItemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheFile = ((cacheUsable && activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (validCacheFile) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // Cache file for this item is gone
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyCacheItemsUpdated = true;
                            }

                            CacheItem.CacheState playState = cacheItem.state;
                            // Queued remote, non-stream items resume downloading when downloads
                            // are allowed. A leftover PLAYING or STREAMING state on any item other
                            // than the one now playing becomes STOPPED.
                            if (downloadAllowed && playState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isStream()) {
                                    activity.audioCacheService.downloadIfNeeded(item.url);
                                }
                            }
                            else if ((playState == CacheItem.CacheState.PLAYING ||
                                    playState == CacheItem.CacheState.STREAMING) &&
                                    !(playingCurrentPlaylist && isNowPlayingItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                anyCacheItemsUpdated = true;
                            }
                        }

                        // The now-playing item's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (playingCurrentPlaylist && isNowPlayingItem) {
                            if(activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                anyCacheItemsUpdated = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                anyCacheItemsUpdated = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound audio service, only the cache file checks run, and play states
                // are left as they are.
                int count = playlist.size();
                for(int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if(item != null) {
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean validCacheFile = ((cacheUsable && activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (!validCacheFile) {
                                    // Cache file for this item is gone
                                    activity.audioCacheService.setItemFlag(url, false);
                                    anyCacheItemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheFile = ((cacheUsable && activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if (validCacheFile) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // Cache file for this item is gone
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyCacheItemsUpdated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(anyCacheItemsUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean trackCacheItemsChanged = (Boolean)result;
            // The list refreshes only when the task was not cancelled and at least one item
            // changed.
            if(!isCancelled() && trackCacheItemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * LOADED adopts the manager's playlist with repeat OFF and the stored order, syncs it with the
     * service, rebinds the list, saves it back and resumes the paused blink. NOT_LOADED starts an
     * expansion. EXPANDED adopts the playlist the same way without saving and stops the progress.
     * ERROR_EXPANDING also stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before the playlist field is replaced. A service without any playlist
                // counts as playing this one, so it is handed the new playlist below.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = getPlaylistMode();
                Playlist pl = Radio247818_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                    }

                    updatePlaybackUi();
                    if(audioService != null) {
                        if(isPlayingPlaylist()) {
                            if(audioService.getState() == PlaybackState.Paused) {
                                if(titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if(BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = getPlaylistMode();
                Playlist pl = Radio247818_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;     // ensure audio service is configured for radio
                    }
                }

                stopRefreshProgress();
            }
            else if(BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if(BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if(statusString != null) {
                    // valueOf throws for a status name that matches no PlaylistStatus constant, so
                    // only names the manager sends may arrive here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                    switch(errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

}
