/*
 * Drives a radio-style audio list screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. Playlists come either straight from resource arrays
 * or, later, from Radio247819_PlaylistManager, whose local broadcasts hand back a loaded or
 * expanded playlist that is then matched against whatever the service already holds. Service state
 * reaches the controls through local broadcasts and a one-second position ticker, and user actions
 * go back to the service as started intents. onStart binds and registers, onStop saves, unbinds
 * and unregisters, so code that uses the service checks it for null first.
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
 * <p>The activity class for the Audio view
 *
 */
public class Radio247819 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays null until
     * the first connection, which is why every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and not cleared on disconnect. Callers that find it null
     * send AudioCacheService a started intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private static boolean initialized = true;

    /**
     * serviceBinding is true from the bindService call until onStop, while serviceBound becomes
     * true only once the connection callback runs. onStart binds only when both are false, and
     * onStop unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pairing for the cache service: cacheBinding is set right after its bindService call in
     * onStart, and cacheBound is set when the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Looked up lazily by id and then reused. updatePlayPauseButtons keeps exactly one of play or
     * pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cached views, looked up on first use. onStop nulls seekBar and trackTitleView so that the
     * next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Title colour from the toolbar swatch, also used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Both start as white with alpha 0xDF. applyThemeColor replaces themeColor with the toolbar
     * title colour, and accentColor follows it or the theme's own title text colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the No
     * Track string so that a stop does not wipe that message.
     */
    private String statusText;

    /**
     * The playlist this screen shows. It can be swapped for the service's copy on connection or
     * for the manager's loaded playlist, so a reference taken earlier may no longer be the one
     * shown.
     */
    private Playlist playlist;

    /**
     * Receivers for local broadcasts; each is non-null exactly while it is registered, between
     * onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager, obtained in onCreate and used to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. autoPlayPending
     * asks for track 0 on a fresh launch that did not come from a notification. Both are consumed
     * by whichever of onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Ringtone request remembered while a settings screen or permission dialog is open. -1 means
     * nothing is pending, and every outcome of the request resets both values to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    private boolean retainingInstance;
    /**
     * Created in onCreate. The adapter is attached later by refreshList, so getAdapter can return
     * null before the first playlist arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh action item, kept only when needRefresh is set. While it is null, requests to
     * animate are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * One reusable toast, so a quick series of mode changes replaces the text instead of stacking
     * several toasts.
     */
    private Toast toast = null;
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * progressPending asks onCreateOptionsMenu to start the refresh animation once the menu
     * exists. needRefresh decides whether the Refresh item is shown. playlistExpandable says the
     * playlist comes from the playlist manager rather than straight from resources. All three
     * survive recreation through the saved state.
     */
    private boolean progressPending;
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Switches for the per-track context menu entries. Each one is checked both when the menu is
     * built and again when the chosen entry runs.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the Share item is shown as a toolbar icon; otherwise it is removed from the
     * options menu.
     */
    private boolean shareInToolbar = true;

    /**
     * Cache reconciliation task, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The running metadata fetch for the info dialog, or null. The progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private CacheSession boundHelper;

    /**
     * Which visibility the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks that arrive before the time view has been looked up are skipped and do not
            // flip the phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the activity's thread, so runnables posted to it from task callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Resource id of the app name, filled from AppUtils once per instance; -1 means not yet looked
     * up. Share text falls back to this name when there is no track text.
     */
    int stationIndex = -1;

    /**
     * Display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The inflated info dialog layout. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Volatile, so a write from another thread is seen on the UI thread. isNewFailedUrl compares
     * against it so that stream metadata is not fetched again for the URL held here.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is open; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Text pieces for the info dialog. They are kept as fields so they survive recreation and can
     * be bound again in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and applied
     * again after layout.
     */
    int trackInfoScrollY;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles this playlist
     * with the service's, and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the null checks below allow for get
            // returning null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI to reflect current state
            updatePlaybackUi();

            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getState() ==
                            AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: a fresh service with an empty playlist receives ours with auto-play
                // off. A service already on an equal playlist keeps its copy, which becomes ours
                // so that its current index and state show in the list. A service on a different
                // playlist is left alone unless auto-play below starts a track.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this screen always gives the service; the same value
                    // goes in every PLAYER_TYPE extra sent from here.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist))
                {
                    // Playlist is loaded into service.
                    // Retain the service's copy, which holds the most recent player state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the shared copy so that the list shows the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track index from the launch intent takes precedence over the default of track
                // 0. Both flags are cleared after use so a later reconnect does not start playback
                // again. As in refreshList, only a stopped service, or one paused on another
                // playlist, is started.
                boolean startAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays and both flags clear. If the service is playing this playlist, the flags
                // still clear and nothing new starts.
                if (autoPlayTrack >= 0)
                {
                    if (startAllowed)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    if (startAllowed)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each new connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = ((ServiceBinder) service);
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The service's current file is set before the merge-and-delete of this screen's own
            // file starts, and the sync task begins only after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio247819_cache.dat");
            // The task reads the activity's fields from its background thread, so it is given a
            // direct reference to this instance.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio247819.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            boundHelper = null;
        }
    };

    /**
     *
     * @param item
     * @return A user-friendly playing string
     */
    private String nowPlayingText(AudioItem item)
    {
        // Example: title Song, no album, artist Ana and year 1999 give Song (Ana, 1999). A remote
        // item then adds its URL after a space. An item without a title falls back to its URL
        // alone. The text is finally wrapped in the listening_to string.
        String nowPlaying = "";

        if ((item != null) && (item.title != null) &&
                (item.title.length() > 0))
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            nowPlaying = item.title;
            if (haveAlbum || haveArtist || haveYear)
            {
                nowPlaying += " (";
                if (haveAlbum)
                {
                    nowPlaying += album;
                    if (haveArtist)
                        nowPlaying += ", " + artist;
                    if (haveYear)
                        nowPlaying += ", " + year;
                } else if (haveArtist)
                {
                    nowPlaying += artist;
                    if (haveYear)
                        nowPlaying += ", " + year;
                } else
                {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }

            if (item.isRemote())
            {
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";

                nowPlaying += item.url;
            }
        } else if ((item != null) && (item.url != null) &&
                (item.url.length() > 0))
        {
            nowPlaying = item.url;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventName()
    {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions stop here, before playTrack would set them as the playlist's current
        // index.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Out-of-range positions get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        // set the header title
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group ids tell onContextItemSelected which action was picked, and the item id
            // carries the track position: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
            // share.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add "contact ringtone" item
        if (ringtoneAllowed && isGsmPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        // add "notification" item
        if (notificationAllowed)
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);

        // add "alarm" item
        if (alarmAllowed)
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);

        // add "share" item
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio247819_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private void requestWriteSettingsPermission(int type, int itemId)
    {
        // The request is stored before the dialog opens so that the result handlers can resume it;
        // only choosing OK leaves it set.
        pendingRingtoneType = type;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings grant.
                        // onActivityResult picks up request code 50 and continues with the storage
                        // permission.
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.pritafen.arabicmusic"));
                        startActivityForResult(intent, 50);
                        break;

                    // Cancel, or any other button, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        // OK and Cancel share one listener, told apart by which. Dismissing with back goes through
        // the cancel listener, which also clears the request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void requestRingtonePermission(int type, int itemId)
    {
        // The permission request code is the menu type itself, 1 to 3, which
        // onRequestPermissionsResult maps back to a ringtone type.
        pendingRingtoneType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the
                // permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending type is used as the request code, the same as
                                // in the direct request below.
                                ActivityCompat.requestPermissions(
                                        Radio247819.this,
                                        new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else
        {
            // Permission has already been granted
            switch (type)
            {
                // Menu types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4. Example: the
                // alarm entry ends in setAsRingtone(itemId, 4), which getRingtoneTypeName names
                // alarm_sound.
                case 1:
                    setAsRingtone(itemId, 1);
                    break;

                case 2:
                    setAsRingtone(itemId, 2);
                    break;

                case 3:
                    setAsRingtone(itemId, 4);
                    break;
            }

            // Cleared here because no permission callback follows when the grant already exists.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    private void setAsRingtone(int itemId, int ringtoneType)
    {
        // Checks run in order, and the first failure shows a long toast and returns: storage
        // mounted, playlist present, index valid, item not a live stream, and for type 1 a phone
        // radio present.
        if (!isStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) :
                null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        // Type 1 needs a phone. isGsmPhone is true when no telephony service is found or when the
        // phone type is anything other than none.
        if (!isGsmPhone() && (ringtoneType == 1))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        // The work is handed to SetRingtoneService with the item, the playlist's audio folder and
        // the type; SetRingtoneReceiver is registered for its result broadcasts.
        Intent setRingtoneIntent = new Intent(this,
                SetRingtoneService.class);

        setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER",
                playlist.audioFolder);
        setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(setRingtoneIntent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        // Only 1, 2 and 4 are accepted, and any other value throws, so callers must map menu types
        // first.
        switch (ringtoneType)
        {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the playlist manager service to load the saved JSON playlist. The answer comes back
        // later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent loadPlaylist = new Intent("com.pritafen.arabicmusic.Radio247819.PlaylistManager.action.LOAD",
                null,
                this,
                Radio247819_PlaylistManager.class);

        loadPlaylist.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247819_playlist.json");
        // The maximum age is passed through unchanged. onCreate passes one day (86400000 ms) or 0,
        // and onRestart passes one day.
        loadPlaylist.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadPlaylist);
    }

    /**
     * Called from the stream metadata task's listener and directly from onPrepareDialog. The task
     * fields are cleared at once. The dialog work is posted to the handler, which was created with
     * the activity on its thread, so the dialogs are never touched from a background callback.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        // Cleared at once on the calling thread, so a later cancel of the progress dialog finds no
        // task and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3, the progress dialog, is removed before the info dialog is shown.
                    removeDialog(3);

                    // LoadResult.empty() is compared by identity, so only that shared empty
                    // result, or null, counts as having no metadata.
                    if ((info == null) || (info == LoadResult.empty()) )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // Example: item title Station and song title Song give Station, a blank
                        // line, then Song. The status block lists online or offline (a non-zero
                        // status means online), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String NEW_LINE =
                                System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEW_LINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is the info dialog; onPrepareDialog fills its view from the fields
                    // set above.
                    showDialog(2);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // True only with a connected cache service, a non-empty name, and an existing file at the
        // path the service gives for that name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing until both a service and a loaded playlist exist.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this very object, only the playback state is
                // carried over.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // Only replace a service playlist that matches the loaded one
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // Restore track index
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the loaded
                    // list, first by equality and then by URL. Example: service index 3 with its
                    // current item now at 5 in the loaded list gives 5. An item not found gives
                    // -1, and the loaded index is left unchanged.
                    if ((serviceTrack == -1) ||
                            (!AudioItem.isSameTrack(
                                    servicePlaylist.getItem(serviceTrack),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null)
                        {
                            serviceTrack = loadedPlaylist.indexOf(currentAudio);
                            if (serviceTrack == -1)
                            {
                                serviceTrack = loadedPlaylist.indexOfUrl(currentAudio.url);
                            }
                        } else
                        {
                            serviceTrack = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(serviceTrack)) {
                        loadedPlaylist.setCurrentIndex(serviceTrack);
                    }
                }

                // Retain playback state
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist. In every case that does not return
            // early, the loaded playlist replaces the service's.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247819_activity_title);

        // The controls layout is inflated into the stub; a stub that yields no view is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null){
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }

        // The layout must contain a recycler with this id, because later code uses recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do
        // not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name's string resource is chosen once per instance, from AppUtils.
        if (stationIndex == -1)
            stationIndex = AppUtils.getAppNameResId(this);

        // Set when the saved state shows that the info dialog was open or a fetch was pending; in
        // that case the playlist is loaded with maximum age 0.
        boolean haveTrackInfo = false;

        if (state != null)
        {
            // These keys mirror onSaveInstanceState exactly; renaming a key on one side loses that
            // value on recreation.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastFailedUrl = state.getString("LastBad7Html");

            trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                haveTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Restore playback status text
            statusText = state.getString("StatusText");
            // The restored text goes straight to the title view, so the status shows before the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending =
                    state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    state.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        boolean fromNotification = false;
        if (launchIntent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            fromNotification =
                    launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 auto-plays only on a first launch that was not opened from a notification.
        // Recreation and notification launches leave playback alone.
        autoPlayPending = ((state == null) && (!fromNotification));

        // When the manager is already loading or expanding for this screen, no second request is
        // sent, and its broadcast delivers the playlist.
        if (!Radio247819_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays. An expandable playlist comes from the
            // manager; otherwise it is built here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio247819_track_types,
                    R.array.Radio247819_track_files);

            // If the playlist is expandable, try to load it. Else build it
            // from the resource arrays.
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh start asks for a saved playlist at most a day old. With the
                // info dialog open or a fetch pending, the age passed is 0.
                loadPlaylist((!showingTrackInfo && !haveTrackInfo) ?
                        86400000L : 0L);
            } else
            {
                // Built synchronously from the resource arrays, with its play order from saved
                // preferences, repeat off, and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Radio247819/radio_playlist_4";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio247819_track_files,
                        R.array.Radio247819_track_titles,
                        R.array.Radio247819_track_descriptions,
                        R.array.Radio247819_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                // refreshList attaches the adapter and may start auto-play if the service is
                // already bound.
                refreshList();
            }
        } else
        {
            // If this is the first time, then start playlist expanding.
            if (state == null)
            {
                // On a first creation, expandability is computed here as well, since no saved
                // value exists. After recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio247819_track_types,
                        R.array.Radio247819_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the refresh spinner for an expansion already under way; if the menu is not
            // built yet, the start is deferred.
            if (Radio247819_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is placed in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, layout);

        WindowManager window = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Receives AudioService broadcasts and mirrors them in the controls and the list. Every
     * broadcast is ignored unless the service holds a playlist equal to this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.pritafen.arabicmusic.extra.STATE");

                intent.getIntExtra(
                        "com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                stateString);

                switch (state)
                {
                    // Preparing shows pause and the new title, stops the blink, and resets the
                    // position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar may have been forgotten in onStop, so it is looked up again
                        // here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Don't replace No Track message
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes the title and position and restarts the one-second
                        // ticker through updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts blinking the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();

                        break;
                    }

                    // Ignore other states
                    default: break;
                }

                // Each state change redraws the whole list, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position drives both the bar and the time text; without a bar, only
                    // the text changes.
                    int seekPosition = intent.getIntExtra(
                            "com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);

                    // Update seek bar and current time indicator
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the No Track message. With a stopped service, any other text
                // is blanked unless No Track is already showing, matching the Stopped branch.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            } else if ("com.pritafen.arabicmusic.broadcast.ERROR".equals(action))
            {
                // An error replaces the title text; no toast or dialog is shown.
                String errMessage = intent.getStringExtra(
                        "com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                if (errMessage != null)
                    setTrackTitle(errMessage);
            }
        }
    }

    /**
     * Registered for ringtone results; both actions are accepted and nothing further is done with
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            } else if ("com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace this screen's,
     * a missing saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests the old playlist. It is true
                // when the service has no playlist or an equal one, and in that case the new copy
                // goes to the service as well.
                boolean playlistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF, and play order comes from getShuffleMode; both override
                // what the loaded playlist carried.
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Radio247819_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore saved preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Syncing first gives the loaded copy the service's track index and state
                    // before the list is drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Ensure the current preferences are stored in the
                    // playlist.
                    savePlaylist();

                    // If we swapped out the playlist in the service,
                    // update the service again.
                    if (playlistPlaying)
                    {
                        // audioService is non-null here, because playlistPlaying requires it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are then refreshed, and the blink restarts if the service is
                    // paused on this playlist.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved playlist to load, so the track arrays are expanded afresh.
                expandPlaylist();
            } else if ("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without a save here; the request sent by
                // expandPlaylist already set SAVE_AFTER_EXPANDING.
                boolean playlistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Radio247819_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore saved preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // In case we swapped out the playlist in the service,
                    // update the service again.
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            } else if ("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING is
                // acted on.
                String status = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Track info
            case 2:
            {
                // Dialog 2 is the track info dialog. Its view is kept in trackInfoView so that
                // onPrepareDialog can fill it again each time the dialog is shown.
                trackInfoView = LayoutInflater.from(
                        this).inflate(
                        R.layout.audio_track_info,
                        null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        // OK and cancel both clear the flag, which onPrepareDialog and
                        // onSaveInstanceState read.
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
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
            // Progress while getting track info
            case 3:
            {
                // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
                // cancels the task and removes the dialog, so the next showDialog builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // If the result has already arrived, the task is null and cancelling does
                        // nothing.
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped unless showingTrackInfo is set. Each of the artist, album, year, status
                // and description sections is shown only when its text is non-empty, and its
                // heading and divider line follow the text's visibility.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null){
                        // A null or empty title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null){
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Post the scrolling so it runs after layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so that the saved offset is applied after the dialog's
                                // layout pass.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // Dialog 3 starts the fetch here, with the task chosen by item type: live streams
                // use StreamMetadataTask, bundled assets use AssetMetadataTask, and other items
                // use RemoteTrackInfoTask.
                final AudioItem progressItem = trackInfoItem;
                if (progressItem != null)
                {
                    if (progressItem.type.isLiveStream())
                    {
                        // A stream whose URL equals lastFailedUrl is not fetched again; the dialog
                        // shows the item's own text through the empty result.
                        if (isNewFailedUrl(progressItem.url))
                        {
                            trackInfoItem = progressItem;

                            StreamMetadataTask streamTask = new StreamMetadataTask(new Radio247819_TrackInfoLoadListener(this, progressItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{progressItem.url});
                        } else
                        {
                            showTrackInfo(progressItem, LoadResult.empty());
                        }
                    } else
                    {
                        trackInfoItem = progressItem;

                        if (progressItem.isAsset())
                        {
                            AssetMetadataTask metadataTask =
                                    new AssetMetadataTask(new Radio247819_TrackInfoResultHandler(this, progressItem));
                            trackInfoTask = metadataTask;

                            try
                            {
                                // The asset path is the playlist's audio folder, a slash and the
                                // item URL, or the URL alone when the folder is empty. Example:
                                // folder Radio247819/radio_playlist_4 and URL a.mp3 give
                                // Radio247819/radio_playlist_4/a.mp3.
                                String trackFile = progressItem.url;
                                Playlist loadedPlaylist = playlist;
                                String folder = loadedPlaylist.audioFolder;
                                if ((folder != null) && !"".equals(folder))
                                    trackFile = folder + "/" + trackFile;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below handles that case.
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(
                                        trackFile)});
                            } catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // info dialog shows the item's own title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio247819_TrackInfoResetRunnable(this, progressItem));
                                }
                            }
                        } else
                        {
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(new Radio247819_TrackInfoResultHandler(this, progressItem));
                            trackInfoTask = infoTask;

                            infoTask.execute(new String[]{progressItem.url});
                        }
                    }
                } else
                {
                    // With nothing to fetch the progress dialog is removed at once and a toast says
                    // the info could not be had. The removal is posted so it runs after showDialog
                    // has finished.
                    if (handler != null)
                    {
                        handler.post(new Radio247819_TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    private boolean isNewFailedUrl(String url)
    {
        // True for any non-null URL other than the one recorded as failed; null never counts as
        // new.
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Move the "Share" menu item to the toolbar so it shows an icon
        if (shareInToolbar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            // With shareInToolbar off, the Share entry is removed entirely rather than left in the
            // overflow.
            menu.removeItem(R.id.share);
        }

        // Keep reference to "Refresh" menu item so it can be animated
        if (needRefresh)
        {
            // Kept so that the refresh animation can expand and collapse its action view. A start
            // requested before the menu existed runs now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            // Without expansion there is nothing to refresh, so the item is removed and animation
            // requests only set progressPending.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before expanding so that refreshList can scroll back
                // to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only tells the user that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                        null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item falls through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes to the service as a started intent, built from the bound service's
                    // own stop action and class.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Radio247819.this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text while the service is
                // active, then from the current playlist item, then from the app name. The No
                // Track message is never shared.
                String nowPlaying = "";
                if ((audioService != null) &&
                        audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(
                                    R.string.no_track)))
                    {
                        nowPlaying = title;
                    }

                    // A remote current item adds its URL after the text, the same way
                    // nowPlayingText does.
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ((serviceItem != null) && serviceItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += serviceItem.url;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    // Without a loaded track, the playlist's current item is formatted instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0)
                {
                    // Last fallback: listening_to with the app name chosen by stationIndex.
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                }

                // A plain-text ACTION_SEND is started directly, without a chooser.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 is not a track position, so the item goes to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Track info
            case 6:
            {
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Ringtone
            case 1:
                if (ringtoneAllowed)
                {
                    // Without the write-settings grant, the user is first sent to the system
                    // screen; with it, the storage permission is checked next. The menu type, 1 to
                    // 3, is passed on in both cases.
                    if (canWriteSettings())
                        requestRingtonePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            // Notification sound
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            // Alarm sound
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            // Share
            case 4:
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }

            // Download and play
            case 11:
            {
                // Group 11 acts only on remote, non-live items. The play action is wrapped in a
                // PendingIntent and handed over with the download request.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Each call draws fresh request codes so every PendingIntent stays
                        // distinct. With FLAG_IMMUTABLE alone, an earlier PendingIntent for the
                        // same component, action and request code would be returned unchanged,
                        // still carrying its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.pritafen.arabicmusic.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        // The play intent carries the track index, the player type, the playlist
                        // id, the manager prefix, the title when present, and a PendingIntent for
                        // loading the saved playlist file.
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247819_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.pritafen.arabicmusic.extra.TITLE", title);

                        Intent loadIntent = Radio247819_PlaylistManager.createLoadIntent(this,
                                "Radio247819_playlist.json");
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playAction = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                PendingIntent.FLAG_IMMUTABLE);

                        // A null PendingIntent is reported with a toast, and no download is
                        // requested.
                        if (playAction != null)
                        {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url,
                                        false,
                                        true,
                                        playAction);
                            } else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT",
                                        playAction);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download
            case 12:
            {
                // Group 12 downloads without playing: a bound cache service downloads if needed,
                // and otherwise a DOWNLOAD intent with autoplay off is sent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                    "com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                        } else
                        {
                            cacheService.downloadIfNeeded(audioItem.url);
                        }
                    }
                }
                break;
            }

            // Remove from the download queue
            case 13:
            {
                // Group 13 needs a bound cache service; without one, nothing is cancelled.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            }

            // Play
            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16:
            {
                // Pause here, and stop in group 17, act only when the chosen row is the current
                // track of a playlist equal to the service's.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            // Stop
            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            // Restart from the beginning
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    // Restart seeks the current track to 0 and also resets its cached size. For
                    // any other track, only the cache's size record for its URL is set to 0, which
                    // needs the cache service. The list redraws only if one of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUrl(itemId), 0);

                        changed = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete the downloaded file
            case 19:
            {
                // Group 19 deletes through the bound cache service, or with a DELETE intent when
                // the service is not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                    "com.pritafen.arabicmusic.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI",
                                    audioItem.url);

                            startService(deleteIntent);
                        } else
                        {
                            cacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service is bound, this screen has a playlist, and the service's
        // playlist is equal to it by isSameAs.
        Playlist servicePlaylist =
                (audioService == null ? null : audioService.getPlaylist());

        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(servicePlaylist)));
    }

    private void updatePlayPauseButtons(boolean updatePause)
    {
        // Show play and pause depending on playing status
        boolean playPauseMatches = (updatePause && isPlayingThisPlaylist());

        // Pause shows only when asked for and the service is on this playlist; otherwise play
        // shows. Example: updatePause true while another playlist plays still shows play.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null)
        {
            if (playPauseMatches)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playPauseMatches)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        int id;

        if (view != null)
            id = view.getId();
        else
            return;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this screen's playlist to the service, then starts its current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent startIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                startIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev)
        {
            // With the service on this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                startService(prevIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                startService(nextIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two orders and shows a toast naming the one now in
            // effect.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
            {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else
            {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
            // playlist, the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        // The mode goes to the service, the local playlist, and the shared audio preferences under
        // REPEAT_MODE; commit writes synchronously.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private void setPlayOrder(Playlist.PlayOrder playOrder,
                              String toastText)
    {
        // Play order is set on both playlists, since the service may hold a different object, and
        // is then saved under PLAYLIST_MODE, which getShuffleMode reads.
        if (playlist != null)
            playlist.playOrder = playOrder;

        Playlist servicePlaylist =
                (audioService == null ? null : audioService.getPlaylist());
        if (servicePlaylist != null)
            servicePlaylist.playOrder = playOrder;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The toast is made once with empty text and then reused with each new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // A named preferences file, so any code in the app opening the same name sees these modes.
        return getSharedPreferences(
                "com.pritafen.arabicmusic.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        // Order of preference: the saved PLAYLIST_MODE, then the playlist's order, then the
        // service's, then SEQUENTIAL. A saved name that is not a PlayOrder constant makes valueOf
        // throw.
        String savedMode = (prefs == null) ? null : prefs.getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            shuffleMode = Playlist.PlayOrder.valueOf(savedMode);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.playOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Reads the first list position saved by saveListState from this activity's own
        // preferences, or 0 when none was saved.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null)
        {
            int firstItem = p.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // For smoother transition, record the first item that's not only
            // visible, but completely visible.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null)
            {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        // The playlist's state name and current index are stored alongside the
                        // position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Sends the manager an EXPAND request with the track array resource ids and the file name;
        // the result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.pritafen.arabicmusic.Radio247819.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Radio247819_PlaylistManager.class);

        // The expander carries the folder, expand mode, play order, repeat mode and id. Its built
        // playlist is placed with the manager through setLoadedPlaylist before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Radio247819/radio_playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio247819_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247819_track_files);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247819_track_titles);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247819_track_descriptions);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247819_track_types);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247819_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status is
        // reported.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Before onCreate has set up the recycler, there is nothing to refresh.
        if (recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only swap its playlist.
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247819);
            recyclerView.setAdapter(listAdapter);
        }else{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListState.
        restoreListPosition();

        // Auto-play the requested track if the service is idle
        // or busy with another playlist.
        if ((playlist != null) && (audioService != null))
        {
            boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrack >= 0)
            {
                // Example: a service paused on another playlist gives way, while one paused on
                // this playlist keeps its place; a playing service is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private void startRefreshAnimation()
    {
        // With the item present, its action view expands now; otherwise the request waits in
        // progressPending until onCreateOptionsMenu runs.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshAnimation()
    {
        // Also clears progressPending, so a deferred start requested earlier is dropped.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    private void updatePlaybackUi()
    {
        // Acts only while the service holds a playlist equal to this screen's.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.isTrackLoaded())
            {
                // If there is a pending title update,
                // set it before updating positions.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of -1 is shown as 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormatter.format(currentPosition));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Starts the one-second ticker while playing; progressUpdater then keeps
                        // reposting itself.
                        currentTimeView.postDelayed(progressUpdater,
                                1000);
                    }
                }
            } else
            {
                setTimeText("0:00");
            }

            // Show play and pause depending on playing status
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the bar and time from the service once a second. It reposts itself only while the
     * service is playing, so the loop ends on pause or stop.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void savePlaylist()
    {
        // Places this playlist with the manager and asks it to save to the JSON file; the reply
        // arrives as PLAYLIST_SAVED.
        Intent savePlaylist = new Intent("com.pritafen.arabicmusic.Radio247819.PlaylistManager.action.SAVE",
                null,
                this,
                Radio247819_PlaylistManager.class);

        savePlaylist.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247819_playlist.json");
        Radio247819_PlaylistManager.setLoadedPlaylist(playlist);

        startService(savePlaylist);
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The current index is set even when no adapter exists yet. Playback starts only if
            // the adapter has an item at that index and a service is connected.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter == null ? null :
                adapter.getItem(trackIndex));
        if (track != null)
        {
            if (audioService != null)
            {
                // The service receives this playlist before the PLAY intent, so the index refers
                // to it.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Radio247819.this,
                                audioService.getClass());
                playIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // The title view is forgotten so that updatePlaybackUi sets the new title.
                trackTitleView = null;

                // If the service is not yet bound, the play intent is also used to bind; otherwise
                // the controls update now.
                if (!serviceBound)
                {
                    Intent bindIntent = playIntent;

                    serviceBinding = true;
                    bindService(bindIntent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share the given listener, which tells them apart by which; dismissing with
        // back calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
    {
        // -1 means the swatch has no title colour; only a real colour recolours the background of
        // the controls.
        if (titleColor != -1)
        {
            toolbarColor = titleColor;

            // Change the music controls background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(bodyTextColor);
    }

    private void applyThemeColor(int themeColor)
    {
        // -1 takes the toolbar theme's title colour. When there is no toolbar theme, the previous
        // themeColor is kept. Any other value is used as given.
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int titleTextAppearance = ThemeUtils.getTitleTextAppearance(this,
                        toolbarTheme);

                int titleTextColor = ThemeUtils.getTextColor(
                        titleTextAppearance);

                themeColor = titleTextColor;
                this.themeColor = titleTextColor;
            }
        } else
        {
            this.themeColor = themeColor;
        }

        // accentColor defaults to themeColor. When a toolbar theme exists, it becomes that theme's
        // title text colour, with themeColor as its fallback.
        accentColor = this.themeColor;
        {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int titleTextAppearance = ThemeUtils.getTitleTextAppearance(this,
                        toolbarTheme);

                int titleTextColor = ThemeUtils.getTextColorOrDefault(
                        titleTextAppearance,
                        this.themeColor);

                accentColor = titleTextColor;
            }
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackTitle(String trackTitle)
    {
        // Stored even when the view is missing, so onSaveInstanceState still keeps the status.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setTimeText(String timeText)
    {
        // Looked up once and cached; unlike the title view, onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing.
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes are the menu types 1 to 3 set by requestRingtonePermission, and 3 maps to
        // ringtone type 4. Any other code goes to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, 1);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, 2);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, 4);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // The pending values are cleared after every result, whether granted or not.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Marked as binding before the calls so that a second onStart does not bind twice. The
            // START intent carries player type 3.
            serviceBinding = true;

            Intent startIntent = new Intent("com.pritafen.arabicmusic.audio.action.START",
                    null,
                    Radio247819.this,
                    AudioService.class);
            startIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);

            bindService(startIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so it too is bound only when the audio
            // service is neither bound nor binding.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        // Create the receivers and register them
        if (audioReceiver == null)
        {
            // Each receiver is created and registered only if absent. onStop unregisters and nulls
            // it, which keeps registration and unregistration paired.
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.arabicmusic.Radio247819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Reflects the service at once if it is still bound from an earlier start.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop, an expandable playlist is refreshed according to the manager's status.
        // EXPANDED triggers a new expansion, SAVED triggers a load with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio247819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                (!Radio247819_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled before the services are
        // released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Detach our existing connection
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress ticker and the blink end here; the service connection made in onStart
        // starts them again.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so that its result does not reach a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // audioService is cleared only here; onServiceDisconnected leaves it set.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Record what track we were getting info for
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Written even when null, so the restored state always carries the key.
        outState.putString("LastBad7Html", lastFailedUrl);

        // Record if we were showing the dialog, and its scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Record UI state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is stored on every pause, so restoreListPosition has a recent value.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // On return from the system settings screen, the storage step runs only if the
                // grant now exists and a request is still pending. Otherwise the request is
                // dropped.
                if (canWriteSettings())
                {
                    // Now request the storage permission
                    if ((pendingRingtoneType != -1) &&
                            (pendingItemId != -1))
                    {
                        requestRingtonePermission(pendingRingtoneType,
                                pendingItemId);
                    }
                } else
                {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        boolean allowed = true;

        // Below API 23 there is no separate grant, so writing counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
        {
            allowed = android.provider.Settings.System.canWrite(this);
        }

        return allowed;
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Mark that this instance is being retained
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void setContentView()
    {
        // The layout used for this screen; it holds the controls stub, the recycler and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    private boolean isGsmPhone()
    {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // True when no telephony service is found or when the device reports any phone type other
        // than none.
        return ((telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; a read-only mount is a different state and returns
        // false.
        return (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner into the same layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Class to start an async task to cleanup cache
     *
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by its creator before execute. The task reads the playlist and both services through
         * it on a background thread.
         */
        Radio247819 activity;

        @Override
        protected final Boolean doInBackground(Object... objects)
        {
            // Reconciles cache records with the files on disk for each track of the current
            // playlist, stops early when cancelled, and returns whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) &&
                    (activity.cacheService != null))
            {
                // Both network checks are taken once for the whole pass.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean matchesServicePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each track is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = ((matchesServicePlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;

                            boolean isCurrent = item.isSameAs(currentItem);

                            // Tracks unknown to the cache skip the reconciliation and reach only
                            // the current-track marking below.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                // A valid entry becomes invalid when its file is gone or no Wi-Fi
                                // or unmetered network is connected. An invalid DOWNLOADED entry
                                // becomes valid again if its file exists; otherwise it goes back
                                // to NONE.
                                if (cacheItem.cached)
                                {
                                    // A missing file counts as a cache failure
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        // Example: a cached entry whose file was deleted, or one
                                        // checked while the cache is not usable, is unflagged and
                                        // counts as a change.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Add/remove queued items to cache
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi or an unmetered network, queued tracks that are
                                // downloadable and not live are queued again. A PLAYING or
                                // STREAMING mark on a track that is no longer current becomes
                                // STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Queue for download
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream())
                                    {
                                        // downloadIfNeeded leaves it to the cache service to
                                        // decide whether a copy already exists.
                                        activity.cacheService.downloadIfNeeded(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!matchesServicePlaylist || !isCurrent))
                                {
                                    // Unmark a track that is no longer playing
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark current track status
                            if (matchesServicePlaylist && isCurrent)
                            {
                                // The current track's status comes from the live service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. In any
                                // other state the loop moves on to the next track without writing.
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        currentState = CacheItem.CacheState.STREAMING;
                                    else
                                        currentState = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                {
                                    currentState = CacheItem.CacheState.PAUSED;
                                } else
                                {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(uri, currentState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service, only the cached flags are checked. Entries that are
                    // neither cached nor DOWNLOADED, and valid cached ones, are skipped without
                    // counting a change.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                // Every flag or status write in this branch counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list redraws only after an uncancelled pass that changed something, and only
            // while the recycler exists.
            if (!isCancelled() && changed &&
                    (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
