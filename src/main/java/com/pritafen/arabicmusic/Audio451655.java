/*
 * Runs the audio playlist screen: a scrolling list of tracks, a control bar with play, pause,
 * previous, next, shuffle and repeat, and a seek bar, with playback carried out by a bound
 * AudioService and download state kept by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio451655_PlaylistManager, whose local
 * broadcasts replace the playlist field and hand it to the service through syncServicePlaylist.
 * Playback events come back through AudioServiceReceiver, and isPlayingPlaylist() decides whether
 * the service's state belongs on this screen at all. onStart binds both services and registers the
 * receivers, onStop undoes all of it, and shuffle, repeat and list position are kept in
 * SharedPreferences between runs.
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
import android.view.SubMenu;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, which reports the row position to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio451655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstRun;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, painted onto the control bar.
     */
    private int toolbarColor;

    /// properties: ///////////////////////////////////////////////////////////////////////////////

    static {
        firstRun = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * These trackInfo strings, with the album, year, artist and description fields below, hold
     * what the track info dialog shows; onPrepareDialog reads them and onSaveInstanceState stores
     * them so the dialog can be refilled after recreation.
     */
    String trackInfoShoutcast, trackInfoTitle;
    /**
     * Last text given to setTrackTitle. refreshPlaybackUi and the Stopped handling compare it with
     * the no_track string to decide whether the title may be replaced, and it survives recreation
     * through the saved state.
     */
    private String statusText;
    /**
     * Created in the constructor, which runs on the UI thread, so runnables posted to it run on
     * the UI thread as well.
     */
    private final Handler handler;
    private ImageButton pauseButton;
    private Playlist playlist;
    private TextView totalTimeView;
    /**
     * Set only in the connection callback. bindRequested covers the gap between bindService and
     * that callback, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheMonitor;
    private ImageButton playButton;
    /**
     * Self-reposting runnable that moves the seek bar once a second while the service plays; see
     * its body in the constructor.
     */
    private Runnable progressUpdater;
    private TextView trackTitleView;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick, so the
     * elapsed-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private boolean bindRequested;
    private BlinkTimer blinker;

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the live
     * dialog, onPrepareDialog scrolls back to it, and showTrackInfoDialog resets it to 0 for new
     * info.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of the
     * service connection or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrackIndex;
    int themeId;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the refresh menu item is kept; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private int displayRotation;
    String trackInfoAlbum;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    /**
     * Playlist position of the track waiting for a permission or settings result, or -1 when
     * nothing waits.
     */
    private int pendingRingtoneType;
    private SeekBar seekBar;
    private ServiceConnection serviceConnection;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean retainedForConfigChange;
    String trackInfoYear;
    String trackInfoArtist;
    private boolean autoPlayOnStart;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    /**
     * Background pass that reconciles list items with the cache; started when the cache service
     * connects, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True when the playlist is managed by Audio451655_PlaylistManager; decides whether onStop
     * saves it and onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission or settings result is
     * awaited, -1 otherwise.
     */
    private int permissionRequestCode;
    /**
     * isNewHtml treats a URL equal to this value as not new, which makes onPrepareDialog skip the
     * stream metadata request and show the dialog without station data.
     */
    volatile String lastBadHtml;
    /**
     * The metadata load in flight for the track info dialog, or null; cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Switches for the context-menu and share entries; all start enabled in the constructor, and
     * each menu builder and handler checks its switch.
     */
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean shareMenuEnabled; private boolean shareActionEnabled;
    private int tintColor;
    /**
     * Single Toast reused by showToast.
     */
    private Toast statusToast;
    /**
     * Accent for the play, pause, previous and next icons and the title and time text; tintColor
     * is the secondary shade used for the shuffle and repeat indicators when they are off.
     */
    private int accentColor;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerMode playerMode;

    /**
     * Sets defaults and builds the two service connections, the blink timer and the progress
     * runnable. No view exists yet, so every view access inside these callbacks happens after
     * onCreate.
     */
    public Audio451655() {
        themeId = -1;
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
        playerMode = PlayerMode.STREAM;
        statusToast = null;
        accentColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        autoPlayTrackIndex = -1;
        displayRotation = -1;
        // Player connection. On connect it refreshes the controls, then reconciles the screen's
        // playlist with the one the service already holds, and finally performs any pending
        // auto-play.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name,
                                           final IBinder service) {
                // The service comes from the binder's serviceReference; the null checks on
                // audioService that follow allow for it being absent.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Refreshing before the playlist handover means the controls first show whatever
                // the service was doing when the screen attached.
                refreshPlaybackUi();
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A paused service that holds this list makes the elapsed time blink, the same
                    // signal the Paused broadcast gives.
                    startBlinking();
                }
                // When the service holds a non-empty list that is not this one, neither list is
                // replaced, so returning to the screen does not take over another screen's
                // playback.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Same playlist, so use the service's instance.
                            playlist = servicePlaylist;
                            // On both paths the player type is set to audio (0) and auto-play is
                            // cleared, so the service waits for the user's next play.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            // Update currently displayed list.
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // No playlist is loaded, so load this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent takes priority over plain
                    // auto-play. Both flags are cleared so reconnecting to the service never
                    // starts playback a second time. As in refreshList, only a stopped service, or
                    // one paused on another list, is started.
                    final boolean startAllowed = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                    // plays once; if the service is already playing this list, nothing starts but
                    // the index is still cleared.
                    if (autoPlayTrackIndex >= 0) {
                        if (startAllowed) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (startAllowed) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
                // Runs last because getShuffleMode and getRepeatMode can fall back to the
                // service's own settings.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // audioService is left set here; playTrack uses serviceBound to decide whether it
                // must bind again.
                serviceBound = false;
            }
        };
        // Cache connection. On connect it gives the service its file names and then starts
        // CacheSyncTask, so the sync reads the cache only after those calls.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Audio451655_cache.dat");
                cacheTask = new CacheSyncTask();
                // The task reads the playlist and both services through owner rather than as an
                // inner class.
                cacheTask.owner = Audio451655.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // Clears the monitor reference along with the bound flag.
                cacheMonitor = null;
            }
        };
        // Each tick toggles the elapsed-time text; without a time view it does nothing, and the
        // flag stays as it was.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and elapsed time, and reposts itself after
        // 1000 ms only while the service reports playing, so a pause or stop ends the loop by
        // itself. A position of -1 shows 0:00 and gives the seek bar -1, which it clamps to 0.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Quietly ends the loop when the service or the seek bar is gone, for example
                // after onStop drops the seek bar reference.
                if (audioService == null) {
                    return;
                }

                if (seekBar == null) {
                    return;
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Enqueue another runnable to update the progress again in a second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Name and type reported to the base activity's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451655_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the shared checker accepts this activity with the
        // "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URL for
     * remote items, and falls back to the URL alone when the title is empty. For title Song,
     * artist Ann and year 1999 it gives "Song (Ann, 1999)"; with only a year it gives "Song
     * (1999)". A null item, or one with neither title nor URL, gives an empty inner text, and
     * every result is wrapped by the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // The parentheses appear only when at least one of artist, album or year is
                // present; commas go only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    StringBuilder builder;
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(", ").append(album).toString();
                        }

                        if (hasYear) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        text = builder.append(text).append(year).toString();
                    }

                    text = text + ")";
                }

                // Remote items get their URL after a space so shared text points back to the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Ringtone flow once writing settings is allowed. It records the request code and position,
     * then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the system says
     * one is due. When the permission is already granted (check result 0 is PERMISSION_GRANTED) it
     * calls setRingtone at once and clears the pending state; later grants are handled in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                        // showConfirmDialog gives this one listener to both buttons, so the switch
                        // separates cancel from OK.
                        switch (which) {
                            case -2:
                                Audio451655.this.permissionRequestCode = -1;
                                Audio451655.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // The stored code is reused as the request code so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio451655.this, new String[]
                                                {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio451655.this.permissionRequestCode);
                                return;
                            default:
                                Audio451655.this.permissionRequestCode = -1;
                                Audio451655.this.pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio451655.this.permissionRequestCode = -1;
                        Audio451655.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            int ringtoneType;
            // Request codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE (1),
            // TYPE_NOTIFICATION (2) and TYPE_ALARM (4), the same mapping
            // onRequestPermissionsResult uses; any other code sets nothing but still clears the
            // pending state.
            switch (requestCode) {
                case 1:
                    ringtoneType = 1;
                    this.setRingtone(position, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setRingtone(position, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setRingtone(position, ringtoneType);
            }

            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver listens for the manager's PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.LOAD", (Uri) null, this, Audio451655_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Audio451655_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void showTrackInfo(AudioItem item, LoadResult info) {
        // With station data the title gains the current song after a blank line, and the station
        // block lists status, current and unique listeners, peak, maximum and bitrate, one per
        // line. Artist, album and year are always blanked here, so onPrepareDialog hides those
        // sections.
        String shoutcast;
        // Compared by reference against LoadResult.empty(), so only real station data adds the
        // status lines.
        if (info != null && info != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline, any other value as online.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes straight from the playlist item, with or without station data.
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata load finishes. It clears the task and pending item at once, then on
     * the UI thread removes the progress dialog (id 3), fills the info fields and shows the info
     * dialog (id 2). The fields are filled before showDialog because onPrepareDialog reads them
     * while the dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio451655.this.removeDialog(3);
                    Audio451655.this.showTrackInfo(item, info);
                    Audio451655.this.trackInfoScrollY = 0;
                    Audio451655.this.showingTrackInfo = true;
                    Audio451655.this.showDialog(2);
                    Audio451655.this.isNewHtml(item.url);
                }
            });
        }

    }

    /**
     * SEQUENTIAL draws the shuffle icon in tintColor and SHUFFLE recolours it with accentColor, so
     * the lit icon marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch(order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the play order to both the screen's list and the service's list, stores it under
     * PLAYLIST_MODE, refreshes the indicator and shows the optional message. The saved value is
     * what getShuffleMode returns afterwards, which the shuffle button toggles on.
     */
    private void setPlaylistMode(final Playlist.PlayOrder order, final String message) {
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the screen's
                // freshly shuffled list, or when the screen has no list; a list already in the
                // same order is left alone so both stay aligned.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * OFF draws the plain repeat icon in tintColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon; both end in accentColor because the final setColorFilter
     * applies after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Fixed-name preference file holding REPEAT_MODE and PLAYLIST_MODE. List position and player
     * state go to getPreferences instead, whose file is named after the activity class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.pritafen.arabicmusic.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the repeat mode to the service and the screen's list, refreshes the indicator,
     * stores it under REPEAT_MODE and shows the optional message; getRepeatMode then reads it
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share positiveListener, which tells them apart through its which argument; the
     * back key or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this screen's list; otherwise
     * play is shown. When both buttons are found exactly one is visible, and their references are
     * looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null URL that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system page for this package's
     * write-settings permission with request code 50, and onActivityResult resumes the ringtone
     * flow from the stored code and position; cancel or dismissal clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio451655.this.permissionRequestCode = -1;
                        Audio451655.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI lets the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                        Audio451655.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio451655.this.permissionRequestCode = -1;
                        Audio451655.this.pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio451655.this.permissionRequestCode = -1;
                Audio451655.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Empty or null messages are dropped. Reusing one Toast means a new message replaces the text
     * of the one on screen rather than queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    /**
     * A colour of -1 means none was supplied, so the toolbar theme's foreground colour is used; if
     * the theme attribute is missing, accentColor keeps its previous value. tintColor is then
     * derived from the theme's secondary colour against the accent, falling back to the accent
     * itself. The remaining lines paint accent onto play, pause, previous, next and the title and
     * time text, and tint onto the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start so a changed preference applies on return.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Connect to the player service:
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.START", null, this, AudioService.class);
            // Player type 0 marks audio, the same value the service is given wherever this screen
            // hands it a playlist.
            intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop; broadcastManager
        // is set in onCreate, which the framework runs before onStart.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the reset state until the service connects and refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist, stops the cache sync, unbinds, unregisters
     * the receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist:
        if (playlistExpandable && !Audio451655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop cache sync, if still underway.
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread; doInBackground also checks
            // isCancelled on each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from player service:
        if (serviceBound) {
            // bindRequested is reset with serviceBound so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Stop listening for service events:
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink ends here; the service connection made in onStart starts it again.
        stopBlinking();

        // Do not hold on to any UI element references.
        trackTitleView = null;
        seekBar = null;

        // The spinner state does not outlive the stop; startProgressWhenReady is cleared too.
        stopRefreshSpinner();
    }

    /**
     * Cancels any track info load so its result does not arrive after the activity is gone, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
     * seek bar in the layout nothing changes. When the service is absent or holds another list,
     * everything resets to 0:00 and no_track and blinking stops.
     */
    private void refreshPlaybackUi() {
        // Get the SeekBar, if it's visible.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // The service isn't active or is playing another playlist: reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn against the reset state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Enable and set initial position.
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                // The seek bar maximum is the service's duration, so progress and position share
                // units and TimeFormatter formats both.
                seekBar.setMax(audioService.getDuration());

                // Set the initial track display.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the initial position.
                int position = audioService.getPosition();
                // -1 means no position or duration is known; both show 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update the progress bar once a second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Setup to handle user tracking the progress bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(final SeekBar seekBar,
                                              final int progress,
                                              final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Final play/pause state uses the same playlist check as the rest of this method.
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll index, player state and current track while the list is still laid out;
     * restoreListPosition reads the index back.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list index so we can recreate the state on resume.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being kept across a configuration change; onPause clears it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores what onCreate restores: the pending info request, whether the dialog is up and its
     * scroll, the info text, the spinner and refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save a pending track info request, if any.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save current track info.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live dialog so it matches what the user last saw.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Save state of refresh animation:
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // State of expandability:
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        // Layout for the list, with a stub for the control bar.
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the control bar as it is; the foreground always goes to
     * applyThemeColors, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state and the
     * auto-play request, and starts building or loading the playlist. The order matters:
     * recyclerView and layoutManager must exist before refreshPlaylistView or any restore touches
     * them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything registers or sends local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451655_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);

            final View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up list view:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameResId(this);
        }

        // True when the dialog was up or a load was pending before recreation; it shortens the
        // playlist max age to 0 below.
        boolean savedGettingInfo = false;
        if (savedInstanceState != null) {
            // Restore track info:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedGettingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore pending request, if any.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text before any service exists.
                setTrackTitle(statusText);
            }

            // Restore state of refresh animation:
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restoring state of expandability:
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play specified track.
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only on a fresh launch that did not come from a notification, so
        // rotation or reopening from the notification does not restart a track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, for example across recreation, no second load
        // starts; the registered receiver handles the result.
        if (!Audio451655_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio451655_track_types, R.array.Audio451655_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load expandable playlist from stored file, or expand from embedded resources.
                loadPlaylist((!showingTrackInfo && !savedGettingInfo) ? 24 * 60 * 60 * 1000L : 0);
            } else {
                // Build the playlist from the embedded resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Audio451655/playlist_1";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio451655_track_files, R.array.Audio451655_track_titles, R.array.Audio451655_track_descriptions, R.array.Audio451655_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio451655_track_types, R.array.Audio451655_track_files);
                // On recreation the restored flags are kept; only a fresh start computes them.
                needRefreshAction = playlistExpandable;
            }
            if (Audio451655_PlaylistManager.isExpanding(this)) {
                // Keeps the spinner turning for an expansion begun before recreation.
                startRefreshSpinner();
            }
        }

        // Set the volume control stream type to the music audio stream via hardware buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Banner is placed in the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colours come from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the info task. As managed dialogs they are created once
     * by showDialog, refreshed by onPrepareDialog on each show, and dropped by removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setTitle(R.string.track_info_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dialog is closing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dialog is closing.
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // User cancelled the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Unknown ids go to the base activity.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Refilling on each show matters because the same dialog instance is reused for every
        // track.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist:
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section, artist, album, year, station and description, shows its heading,
                // rule and text only when its field is non-empty, and hides all three otherwise.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // album:
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // year:
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // shoutcast:
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // description:
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out; scrolling
                            // before layout would have no content to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Load metadata for pending track item:
            final AudioItem track = pendingTrackItem;
            // Loading starts from the pending item; without one an error runnable is posted
            // instead.
            if (track != null) {
                // Live streams get station metadata from their URL, unless isNewHtml rejects the
                // URL, in which case the dialog opens with no station data.
                if (track.type.isLive()) {
                    if (isNewHtml(track.url)) {
                        pendingTrackItem = track;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio451655_TrackInfoLoadListener(this, track));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfoDialog(track, LoadResult.empty());
                    }
                    return;
                }

                pendingTrackItem = track;
                // Asset tracks are read through an asset file descriptor, with the list's audio
                // folder prepended to the relative path.
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio451655_TrackInfoResultHandler(this, track));
                    trackInfoTask = assetTask;
                    try {
                        String path = track.url;
                        // If playlist comes from a directory, prepend.
                        String playlistDir = playlist != null ? playlist.audioFolder : "Audio451655/playlist_1";
                        if (playlistDir != null && !"".equals(playlistDir)) {
                            path = playlistDir + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // A missing asset clears the request and posts a reset runnable so the
                        // progress dialog does not stay up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio451655_TrackInfoResetRunnable(this, track));
                        }
                    }
                    return;
                }
                // Any other track is read by URL with a remote task.
                RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Audio451655_TrackInfoResultHandler(this, track));
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{track.url});
            } else {
                if (handler != null) {
                    handler.post(new Audio451655_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps the share item as an always-shown action when enabled, and
     * keeps the refresh item only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu subClassMenu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, subClassMenu);

        // Manipulate the placeholder share menu item.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = subClassMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            subClassMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = subClassMenu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is known.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            subClassMenu.removeItem(R.id.refresh);
        }

        // The base activity adds its own items without inflating again.
        result = super.onCreateOptionsMenu(inflater, subClassMenu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner again once the base activity's delayed ad load fires.
        AdManager.loadBanner(this, adLayout);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches control bar taps by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts at its current index, or 0
                // without a list, so tapping play always takes over playback for this screen.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service holds this list, previous and next go to the service; otherwise
            // they only move the list's selection and redraw the rows.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio451655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio451655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Set to single.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Set to all.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Set to none.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /// Context menu: /////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, which can come from a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, using the position as every item's id and the group id as the
     * action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone type.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position; -1 marks an item this screen did not add.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Set as ringtone:
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Setting a sound needs the system write-settings permission first, then storage
                // permission; without the former the settings page is requested first.
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            // Set as notification sound:
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            // Set as alarm sound:
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            // Share:
            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    // Shares the selected track's now-playing text as plain text, falling back to
                    // the app name when that text is empty.
                    if (selectedItem != null) {
                        // Construct track title:
                        String trackTitle = buildNowPlayingText(selectedItem);
                        // If empty, use station name:
                        if (trackTitle.length() == 0) {
                            trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }

                        // Create send intent.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            // Show track info:
            case 6:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // showDialog(3) reaches onPrepareDialog, which starts loading info for
                        // this item.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play:
            case 11:
                // Download and play works only for remote, non-live tracks. A play intent naming
                // the index, list id, manager prefix, title and a pending load intent is wrapped
                // in an immutable PendingIntent and given to the cache service as the auto-play
                // action for when the download completes.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.pritafen.arabicmusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio451655_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pritafen.arabicmusic.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio451655_PlaylistManager.createLoadIntent(this, "Audio451655_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the load and play intents stay separate.
                        playIntent.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download:
            case 12:
                // Plain download for remote, non-live tracks; the bound path asks the service to
                // download only if needed.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(trackItem.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancel download:
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            // Play
            case 14:
            // Both play groups share one action.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only on the row that is current in the list the service is
                // playing.
                if (audioService != null && playlist != null && isPlayingPlaylist() &&
                        playlist.isCurrentIndex(position)) {

                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset
            case 18:
                // Reset rewinds the current track to 0 if it is playing from this list, and sets
                // the cache item size to 0 whenever the cache service is bound; rows redraw only
                // if something was reset.
                if (audioService != null && playlist != null) {
                    boolean serviceReset = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(position), 0);
                        }
                        serviceReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(position), 0);
                        serviceReset = true;
                    }

                    // Reset progress display.
                    if (serviceReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete file:
            case 19:
                // Deleting the cached file goes through the bound service or, failing that, a
                // DELETE intent.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.pritafen.arabicmusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when nothing happened.
        return true;
    }

    /**
     * Selects the index, then, when the adapter has an item there and a service reference exists,
     * gives the service this list and starts playback of that index. If the connection was lost,
     * it binds again with the same intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which shows the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view lets refreshPlaybackUi treat the title as unset and take the
            // service's text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Before API 23 no special permission is needed, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean delayed = true;
        if (refreshMenuItem != null) {
            delayed = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = delayed;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent starts, so the service reads it from there.
        Intent intent = new Intent("com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.SAVE",
                null, this, Audio451655_PlaylistManager.class);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Audio451655_playlist.json");
        Audio451655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListPosition() {
        // Records the first fully visible row, or 0 when none is, plus the list's playback state
        // and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a list exists; otherwise they pass to
                // the base activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so they also reach
                // super.onOptionsItemSelected.
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share the current track.
            case R.id.share:
                // Default text:
                String trackTitle = "";
                // Prefers the service's now-playing text, unless it is the no_track string, with
                // the URL added for remote items; otherwise builds text from the list's current
                // item, and finally falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle = title;
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += item1.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                // Create send intent.
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent1);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * The central check of whether the service's state belongs on this screen: both objects exist
     * and the service holds a list isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Sub-menu indicators:
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(repeatModeID);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
     * permission is now granted and a request is stored, the flow continues with storage
     * permission; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Called when the write settings activity returns.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any value other than 1,
     * 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int stringID;
        switch (ringtoneType) {
            case 1:
                stringID = R.string.ringtone;
                break;
            case 2:
                stringID = R.string.notification_sound;
                break;
            case 4:
                stringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringID);
    }

    /**
     * Checks storage, the list and the item, refuses live streams and refuses ringtones on devices
     * without a phone, then hands the item, the list's audio folder and the type to
     * SetRingtoneService. Each refusal shows a message naming the sound type.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {

                // If the item is live, don't allow it:
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If not a phone device, don't allow setting ringtones:
                if (!isPhoneDevice() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int position;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingRingtoneType;
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingRingtoneType;
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingRingtoneType;
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed here. An EXPANDED status expands again from resources,
     * and a SAVED status reloads the saved file with a one-day (86,400,000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist depending on the playlist manager's status.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio451655_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the embedded resources.
     */
    private void expandPlaylist() {
        // Expands the playlist from the resource arrays through the manager service; the
        // PLAYLIST_EXPANDED broadcast installs the result and stops the spinner.
        Intent intent = new Intent("com.pritafen.arabicmusic.Audio451655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio451655_PlaylistManager.class);

        // Before we can expand the playlist, we must set it in the playlist manager:
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Audio451655/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio451655_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays and the file name tell the manager what to expand and where to save it
        // afterwards.
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451655_track_files);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451655_track_titles);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451655_track_descriptions);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451655_track_types);
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME", "Audio451655_playlist.json");
        intent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start progress animation.
        startRefreshSpinner();
    }

    /**
     * Shows the current list in the adapter, creating it on first use, restores the scroll
     * position and performs any pending auto-play. The auto-play rules match the service
     * connection's, so whichever runs first consumes the request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Display the playlist:
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio451655));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If we aren't already playing and we have a track to auto-play, start it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list; a
                // service playing this list, or playing anything, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // Reads the index saved by saveListPosition, defaulting to 0.
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Because the saved lookup defaults to SEQUENTIAL, the playlist and service fallbacks run only
     * when getPrefs returns null.
     */
    private Playlist.PlayOrder getShuffleMode() {
        // Check prefs for saved mode:
        Playlist.PlayOrder shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            // Default from playlist:
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * As with shuffle, the saved lookup defaults to OFF, so the fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Check prefs for saved mode:
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            // Default from playlist:
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the service's playlist in line with the newly loaded one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs a newly loaded list in the service without losing its place. If the service
        // holds a different object that is not the same list, nothing changes. If it holds the
        // same list as another object, its current index moves over, re-found by item or by URL
        // when the index no longer matches the playing item. The playback state is copied, and the
        // service then holds the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current position over to the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has index 4 but a shuffle moved the playing
                    // track; the track is looked up in the new list, first as an item, then by
                    // URL, and set only if the index found is valid.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // If the item could not be found in the list, try by URI:
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // From here on, isPlayingPlaylist() compares against this instance, and the service
            // is told that an audio (type 0) screen holds it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's path for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even when the view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String theTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(theTime);
        }
    }

    private void setTotalTime(String theTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(theTime);
        }
    }

    /**
     * The blink timer drives the runnable built in the constructor.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so a blink never leaves it hidden; without a
     * time view the timer is left running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlayOrder loadSavedShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with repeat mode, an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Returns the event name for analytics.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Receives status broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs lists delivered by the playlist manager. LOADED and EXPANDED replace the
         * playlist with the saved modes, sync it with the service and redraw; LOADED also saves
         * and refreshes the controls, NOT_LOADED falls back to expansion, and an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resume is true when a service exists and either has no list or holds the same
                // list as the one about to be replaced; it decides whether the service is pointed
                // at the new list.
                final boolean resume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Modes are read while the old list is still in place, so the fallbacks inside
                // them still see it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                final Playlist list = Audio451655_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list:
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Saving right after a load keeps the file in step with any index or mode
                    // changes just applied.
                    savePlaylist();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service holding the new list makes the time text blink, as on
                    // connect.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean resume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                final Playlist list = Audio451655_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list:
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops on an EXPANDED broadcast even when the manager had no list to
                // deliver.
                stopRefreshSpinner();
            } else if (!"com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritafen.arabicmusic.Audio451655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; only an ERROR with status ERROR_EXPANDING stops
                // the spinner, and an unknown status name makes valueOf throw.
                final String status = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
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

    /**
     * Receives playback broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every event while the service holds another list, so playback from elsewhere
         * does not change this screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only handle events while our playlist is loaded in the service.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pritafen.arabicmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to pause and zeroes the position
                    // before playback starts.
                    case Preparing:
                        // Set the initial track display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped re-finds the seek bar if it was dropped, zeroes it and clears the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear track text for stop:
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing runs a full refresh, which also starts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the time; the progress loop ends on its own because the
                    // service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is in the same units as the seek bar maximum taken from
                    // getDuration.
                    int position = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get now playing text.
                String nowPlayingText = intent.getStringExtra("com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Text arriving while the service is stopped is blanked
                // instead, unless no_track is already showing, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No track is currently playing.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.arabicmusic.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action; only ERROR shows its message, and a missing
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * CacheSyncTask synchronizes the playlist items with the cache service,
     * so that when cache state is lost the UI is updated accordingly.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; set before execute.
         */
        Audio451655 owner;

        /**
         * Runs on a background thread. For each list item known to the cache it unpins files that
         * are missing or unusable, pins or resets finished downloads, requeues queued downloads,
         * and marks playing or streaming entries as stopped unless they are the service's current
         * item. It returns true when it changed anything, so onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean dirty = false;
            if (list != null && owner.audioCacheService != null) {

                // Both network checks are read once for the whole pass.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean playlistLoaded = list.isSameAs(owner.audioService.getPlaylist());
                    // Currently playing item, if this playlist is loaded.
                    AudioItem currentItem = playlistLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // A placeholder from AudioItem.empty() stands in for the current item when the
                    // service holds another list.
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only while on Wi-Fi or an unmetered
                                // network and its file exists.
                                if (cacheItem.cached) {
                                    // A pinned item stays pinned only while the cache is usable
                                    // and its file exists.
                                    if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName))) {
                                        // File deleted or not on Wi-Fi/unmetered network, unpin.
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is pinned when its file is usable,
                                    // otherwise reset to NONE; either way the UI needs redrawing.
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // Check queued tracks:
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live tracks are requested again only when
                                // downloads are allowed.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadIfNeeded(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                                || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistLoaded || !isCurrent)) {
                                    // Not the current item of the loaded playlist, so mark stopped:
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Adjust the state of the playing or paused cache item:
                            if (playlistLoaded && isCurrent) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; when neither, its state is left
                                // as it is.
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(uri, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Nothing's playing, so only the cached files need checking:
                    final int count = list.size();
                    // Without a service only pin and download state is checked; playing states are
                    // left untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }

            } else if (list != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws the rows only when the task ran to completion and reported a change.
            Boolean dirty = (Boolean) o;
            // If the state has changed, update the UI.
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver receives updates from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone actions are matched but neither changes any state.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
}
