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
 * Serves as the click target for its own control buttons and as both listener interfaces of the
 * PlaylistAdapter it creates in refreshList, which is why refreshList passes this activity to the
 * adapter three times.
 */
public class Radio247817 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;                // List view
    protected LinearLayoutManager layoutManager;        // Reference to the layout manager
    View infoView;                                      // The inflated track info view
    int infoScrollY;                                    // Scroll y position of track info scrollview
    /**
     * The track fields are filled by applyTrackInfo and read by onPrepareDialog to fill dialog 2;
     * onSaveInstanceState stores them so a re-created activity shows the same info.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose metadata is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), and cleared by showTrackInfo, a cancel or an asset that cannot be
     * opened. It is saved as a parcelable so it is still present after re-creation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no lookup is running.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata request failed with code -3 or -1; hasNewHtml
     * makes onPrepareDialog skip the request for that URL. It is kept across re-creation under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it,
     * and it is restored from the saved state so onPrepareDialog refills the views.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so it is shared by all instances; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;                  // Holds playlist
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission or settings prompt is
     * open, together with pendingTrackIndex. A value of -1 in either means nothing is pending, and
     * the prompt handlers reset both to -1 when they finish or are declined.
     */
    private int pendingRequestCode = -1;        // Code for pending request
    private int pendingTrackIndex = -1;         // Index of selected track
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;           // Default to stream
    private Toast toast = null;                 // For showing toast notifications
    private int toolbarColor;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time text.
     * applyThemeColor replaces it, so the initial value remains only when no colour and no toolbar
     * theme are found.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Secondary colour that applyThemeColor derives from accentColor through the toolbar theme; it
     * equals accentColor when no toolbar theme resolves.
     */
    private int accentColorDark = 0xDFFFFFFF;
    private String statusText;                  // Now playing or error text
    /**
     * True when the resource arrays describe a playlist that Radio247817_PlaylistManager must load
     * or expand. It decides whether onRestart reloads the playlist file and whether onStop saves
     * it, and is kept across re-creation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that was not launched from the notification. Whichever of
     * refreshList and the audio service connection first finds both a playlist and the service
     * consumes it, and may start track 0.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private boolean cacheConnected;
    /**
     * serviceBound becomes true when AudioService connects. bindPending marks bind calls that have
     * been made, so onStart does not bind twice and onStop unbinds after a bind whether or not the
     * connection arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * These flags gate both the context menu entries and the matching cases in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;         // Can ringtone be set
    private boolean notificationAllowed = false;     // Can notification sound be set
    private boolean alarmAllowed = false;            // Can alarm be set
    private boolean shareAllowed = true;             // Can audio file be shared
    private boolean shareInActionBar = true;         // Show share link in action bar

    @Override
    protected boolean isDetailActivity() {
        return false;
    }                      // Is this main or detail activity?

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;           // Use toolbar instead of action bar?
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247817_activity_title);
    }

    /**
     * Resource id of the app name, looked up in onCreate while still -1 and used in the fallback
     * share text.
     */
    int radioId = -1;

    /**
     * Apply the given foreground color (or the toolbar theme's color for -1) to the player controls
     */
    private void applyThemeColor(int color) {
        // -1 is the sentinel for the toolbar theme's foreground colour. If no toolbar theme
        // attribute resolves, accentColor keeps its previous value, which starts as 0xDFFFFFFF.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // accentColorDark starts equal to accentColor and is replaced by the theme's secondary
        // colour computed against it, so with no toolbar theme the two stay equal.
        accentColorDark = accentColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Each view is looked up and skipped when absent, because the controls come from a
        // ViewStub whose inflation can fail. SRC_IN recolours the opaque pixels of each icon with
        // the accent colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(accentColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(accentColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Main methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Code 50 is the request code requestWriteSettings passes to startActivityForResult.
            // If the user granted the right, the recorded action resumes in requestRingtoneAction,
            // which next checks the storage permission. Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called in every case so AndromoActivity still receives other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to AudioService as start-service
     * intents built from the action names the service reports. Shuffle and repeat change the
     * stored modes and show a toast naming the new mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service and starts the playlist's current track, or
            // track 0 when there is no playlist. Player type 3 is the value this class sends with
            // every service request.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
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
            // When the service holds this playlist it moves the track itself. Otherwise only the
            // local playlist's cursor moves, and the list is redrawn so the rows reflect the new
            // current index.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }


        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between the two play orders: SEQUENTIAL becomes SHUFFLE, and any other order
            // becomes SEQUENTIAL. setPlaylistMode stores the choice in preferences.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                default:
                    break;
            }
        }
    }

    /**
     * Let activity handle item selection of context menu
     *
     * @param item Selected item
     * @return True if event handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item id contains the selected track index
        int trackIndex = item.getItemId();
        // The group id selects the action. An item id of -1, and any group this switch does not
        // list, is passed to the superclass unchanged.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
            // the metadata lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm share one path. Without the system write-settings
            // right the user is first asked to open the settings screen; with it,
            // requestRingtoneAction checks the storage permission and then starts
            // SetRingtoneService. The group number doubles as the permission request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) requestRingtoneAction(1, trackIndex);
                    else requestWriteSettings(1, trackIndex);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) requestRingtoneAction(2, trackIndex);
                    else requestWriteSettings(2, trackIndex);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) requestRingtoneAction(3, trackIndex);
                    else requestWriteSettings(3, trackIndex);
                }
                break;

            // Share sends the track's listening text as plain text through ACTION_SEND.
            // buildListeningText already wraps its result in the listening_to string, and the
            // app-name text replaces it only when that result is empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    // Get file item at selected index
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String listeningTo = buildListeningText(item1);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, radioId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            // Download with auto play applies only to remote, non-live tracks. The cache service
            // gets a PendingIntent that plays this track, and it carries the playlist id, the
            // manager's action prefix and a nested PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                        // Each download gets its own request code. PendingIntents with matching
                        // intents and the same request code share one record, and FLAG_IMMUTABLE
                        // keeps its first extras, so without this a later track index and title
                        // would be lost.
                        int notificationId = RequestCodes.next();
                        // The playlist reference is copied only to add its id to the play intent.
                        Playlist pl = playlist;
                        String title = item1.title;

                        Intent playAction = new Intent("com.pritafen.arabicmusic.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", trackIndex);
                        playAction.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playAction.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_ID", pl.id);
                        }
                        playAction.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio247817_PlaylistManager.getActionPrefix());
                        if (title != null && !(title.isEmpty())) {
                            playAction.putExtra("com.pritafen.arabicmusic.extra.TITLE", title);
                        }

                        // Intent that reloads the saved playlist before the play action runs
                        Intent loadIntent = Radio247817_PlaylistManager.createLoadIntent(this, "Radio247817_playlist.json");
                        // A fresh request code here too keeps this record apart from earlier load
                        // PendingIntents.
                        PendingIntent pluginLoadAction = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playAction.putExtra("com.pritafen.arabicmusic.extra.PLAYLIST_LOAD_INTENT", pluginLoadAction);

                        PendingIntent pluginAutoPlayAction = PendingIntent.getService(this, notificationId, playAction, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent comes back, only an error toast is shown. With the
                        // cache service bound the download is requested directly; otherwise a
                        // DOWNLOAD intent starts AudioCacheService with the URL, the auto-play
                        // flag and the play PendingIntent as extras.
                        if (pluginAutoPlayAction != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.url, false, true, pluginAutoPlayAction);
                            } else {
                                Intent downloadCommand = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadCommand.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item1.url);
                                downloadCommand.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", true);
                                downloadCommand.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY_INTENT", pluginAutoPlayAction);
                                startService(downloadCommand);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string
                                    .error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Plain download uses the same remote, non-live test without auto play:
            // downloadIfNeeded on the bound service, or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(item1.url);
                        } else {
                            Intent downloadCommand = new Intent("com.pritafen.arabicmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadCommand.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item1.url);
                            downloadCommand.putExtra("com.pritafen.arabicmusic.extra.AUTOPLAY", false);
                            startService(downloadCommand);
                        }
                    }
                }
                break;

            // Cancelling a download goes only through the bound cache service; without it nothing
            // happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                }
                break;

            // Both groups play the chosen track through playTrack.
            case 14:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen track is the current track of the playlist
            // the service holds, and they switch the service's auto play off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the service's current track this seeks to 0 and sets the cached size to 0. For
            // any other track only the cached size is reset, and only when the cache service is
            // bound. The list is redrawn when anything changed.
            case 18:
                boolean listChanged = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Move to beginning
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                        }
                        listChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            listChanged = true;
                        }
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, either directly or through a DELETE intent to
            // AudioCacheService when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.url);
                        } else {
                            Intent downloadCommand = new Intent("com.pritafen.arabicmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadCommand.putExtra("com.pritafen.arabicmusic.extra.FROM_URI", item1.url);
                            startService(downloadCommand);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout, views and list are set up before the playlist, because refreshList needs
        // recyclerView, and the saved state is read first because it decides how the playlist is
        // loaded.
        super.onCreate(savedInstanceState);

        // onStart registers every receiver on this manager and onStop unregisters them, so it must
        // exist before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247817_activity_title);

        // The control bar comes from a ViewStub. NO_ID lets the inflated root keep the id from its
        // own layout instead of taking one from the stub.
        ViewStub topStub = (ViewStub) findViewById(R.id.music_controls);
        if (topStub != null) {
            topStub.setLayoutResource(R.layout.radio_controls);
            topStub.setInflatedId(View.NO_ID);
            if (topStub.inflate() == null) {
                topStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and wired to onClick; updateControlButtons looks them
        // up again if they are still null.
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

        // With a fixed size, RecyclerView does not re-measure itself when the adapter contents
        // change; the adapter itself is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (radioId == -1) radioId = AppUtils.getAppNameResId(this);

        boolean addedPendingTrack = false;
        // Restores the track-info dialog state, the status line and the refresh-menu flags written
        // by onSaveInstanceState. A restored pendingItem means a metadata lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) addedPendingTrack = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto play only on a fresh start that was not launched from the notification
        boolean fromNotification = false;
        // AutoPlayTrack names a track index to start; it is -1 when the extra is absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A re-created activity, which has saved state, and a launch from the playback
        // notification do not auto start.
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is already loading or expanding, no new request is sent; that
        // job's broadcasts are handled by PlaylistManagerReceiver.
        if (!Radio247817_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247817_track_types,
                    R.array.Radio247817_track_files);

            // refreshNeeded keeps the refresh action in the options menu for expandable playlists.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load from saved playlist
                long maxAge = ((!showingTrackInfo) && (!addedPendingTrack)) ? 86400000L : 0L;
                // 86400000 ms is 24 hours. When the info dialog or a pending lookup was restored,
                // 0 is passed instead. The manager answers with a loaded or not-loaded broadcast.
                loadPlaylistFile(maxAge);
            } else {
                // Create playlist from static resource data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Radio247817/radio_playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio247817_track_files,
                        R.array.Radio247817_track_titles,
                        R.array.Radio247817_track_descriptions,
                        R.array.Radio247817_track_types);
                // The id is the activity's class name, the same id expandPlaylist gives its
                // playlist.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist and audioService are still null here, so without a stored preference
                // getPlaylistMode yields SEQUENTIAL. Repeat starts OFF.
                resourceExpander.playOrder = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Populate list
                refreshList();
            }

        } else {
            // On a fresh start while the manager is busy, expandability is computed again; a
            // re-created activity already restored it. The refresh spinner is requested while an
            // expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247817_track_types,
                        R.array.Radio247817_track_files);
            }
            if (Radio247817_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's foreground; onToolbarSwatchReady may recolour the
        // controls later.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in an inflated audio_track_info view, and
     * 3 is an indeterminate progress dialog shown while metadata is fetched. onPrepareDialog,
     * which runs each time a dialog is shown, fills dialog 2 and starts the work for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its child views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:   // getting metadata
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, clears the pending item
                // and removes the dialog so it is built afresh next time. With no task running,
                // the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Without a share link in the action bar, remove the share item altogether
        if (shareInActionBar) {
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

        // The refresh action is kept only when refreshNeeded is set. If showRefreshProgress ran
        // before the menu existed, progressWhenReady is set and the spinner starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops the references to the pending item and the
        // service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Process menu click
     *
     * @param menuItem MenuItem that was selected
     * @return True if method processed user selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // repeatMessage and shuffleMessage stay null, so mode changes made from this menu show no
        // toast, because showToast ignores null.
        String repeatMessage = null;
        String shuffleMessage = null;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R
                        .string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the list position first, then asks the playlist manager to expand the
            // playlist again.
            case R.id.refresh:
                // Save current position
                saveListState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                    handled = true;
                }
                break;

            // Share uses the text the service reports as now playing, unless it equals the
            // no_track string, followed by the URL of a remote current item. Without a loaded
            // track it uses the playlist's current item, and the app-name text is the last
            // fallback.
            case R.id.share: {
                String listeningTo = "";

                // Something playing?
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !(nowPlaying.equals(getString(R.string.no_track)))) {
                        listeningTo = nowPlaying;
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
                        listeningTo = listeningTo + item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    listeningTo = buildListeningText(item);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, radioId));
                }

                // Build share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the return value comes from the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, shuffleMessage);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, shuffleMessage);
                break;

            // Stop sends the service's stop action and reports the item as handled even when no
            // service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the first fully visible row and the playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 this fills the info view from the track fields and hides each section (heading,
     * line view and text) whose value is empty. For dialog 3 it starts the lookup for pendingItem
     * and returns; the lookup's callback later replaces dialog 3 with dialog 2 through
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // infoView is null until onCreateDialog(2) has run.
            if (showingTrackInfo && infoView != null) {
                TextView title = (TextView) infoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = getString(R.string.track_has_no_title);
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText = trackTitle;
                    }
                    title.setText(titleText);
                }
                // Artist
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                // applyTrackInfo sets artist, album and year to empty strings, so after a lookup
                // these three sections are hidden and only the title, the trackShoutcast text and
                // the description appear.
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Album name
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R
                        .id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // scroll view has laid out its new text. showTrackInfo resets infoScrollY
                        // to 0 for each new result.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {   // gathering metadata
            // Copied to a final local so the callbacks below can refer to it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried with StreamMetadataTask unless their URL equals
                // lastBadHtml; in that case empty info is shown without a request.
                if (item.type.isLive()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        StreamMetadataTask.LoadListener streamCallback = new StreamMetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                LoadResult returnedInfo = result;
                                showTrackInfo(item, returnedInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL in lastBadHtml.
                                if (code == -3 || code == -1) lastBadHtml = url;
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                // For assets and remote files the callback ignores the TrackInfo it receives and
                // shows the item's own title and description with LoadResult.empty().
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, LoadResult.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        // Asset paths are relative to the playlist's audio folder: url a.mp3 with
                        // folder Radio247817/radio_playlist_2 opens
                        // Radio247817/radio_playlist_2/a.mp3, and a null or empty folder leaves
                        // the url unchanged.
                        String relPath = item.url;
                        String folder = playlist.audioFolder;
                        if (folder != null && !"".equals(folder)) relPath = folder + "/" + relPath;
                        AssetFileDescriptor file = getAssets().openFd(relPath);
                        assetTask.execute(new AssetFileDescriptor[]{file});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the request: the progress dialog is
                        // removed and no info dialog appears.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other non-live item is fetched by RemoteTrackInfoTask.
                RemoteTrackInfoTask htmlTask = new RemoteTrackInfoTask(callback);
                infoTask = htmlTask;
                htmlTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted runnable, after this preparation has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks user response to request for write storage permission
     *
     * @param requestCode  The code used to request permission
     * @param permissions  Permission being checked
     * @param grantResults Result of request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones requestRingtoneAction uses, and they map to the three
        // RingtoneManager types. The action runs on pendingTrackIndex only when the first result
        // is a grant. Afterwards the pending request is cleared whatever the outcome, including
        // for codes the superclass handles.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called after {@link #onStop} when the current activity is being re-displayed
     * to the user (the user has navigated back to it).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager's stored status. EXPANDED starts a fresh
        // expansion, SAVED reloads the file with the 24-hour maximum age, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio247817_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Expand template URLs
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Restore previously-saved playlist
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate, and the two lists must stay in step,
        // including the spelling of LastBad7Html.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get player type (podcast preferences may have changed)
        playerType = PodcastPreferences.getPlayerMode(this);

        // bindPending blocks a second bind while the first is outstanding. It stays true until
        // onStop, because onServiceConnected sets serviceBound but does not clear it.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The start intent carries player type 3, and BIND_AUTO_CREATE creates each service if
            // needed. Both bindings share serviceBound and bindPending.
            Intent intent = new Intent("com.pritafen.arabicmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is null while its receiver is unregistered, so each receiver is
        // registered at most once between onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.arabicmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.arabicmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }


        // Brings the buttons and the time up to date if the service is already connected and holds
        // this playlist.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (!Radio247817_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        // Cancels the cache reconciliation; its loop checks isCancelled before each item, and
        // onPostExecute skips the redraw for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound together because onStart binds them together.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }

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
            timeCurrentView.removeCallbacks(progressUpdater);
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping these cached views makes updatePlaybackUi set the title again on the next
        // start, and makes the Stopped broadcast look the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int primaryDark) {

        // A background of -1 leaves the controls' background as it is. primaryDark is passed
        // straight on, so -1 there also falls back to the toolbar theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * progressWhenReady records a spinner request made before refreshItem existed, and
     * refreshNeeded keeps the refresh action in the menu; both are saved across re-creation.
     * refreshItem is null when that action was removed or the menu has not been built.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Show spinning refresh action
     */
    private void showRefreshProgress() {
        // If the menu has not been built yet, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop spinning refresh action
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * On connection the binder yields the service, the UI is synced, a paused service on this
     * playlist makes the time blink, and the two playlists are reconciled before any pending auto
     * play is settled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Check if already playing before checking if playlist is loaded
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's object so both share one current index and state. A different
            // playlist in the service is left alone, and an empty or missing one is replaced with
            // this playlist.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Only change playlists on service if current playlist is same as the one
                    // in the service
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Check for auto play; as in refreshList, only a stopped service, or one paused
                // on another playlist, is started
                boolean startAllowed = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a start is allowed when the service is stopped, or
                // when it is paused on a different playlist. A service that is playing, or paused
                // on this playlist, is left alone, yet either request is consumed anyway.
                if (autoPlayTrack >= 0) {
                    if (startAllowed) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (startAllowed) playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is pointed at audio_cache.dat and asked to merge
            // and delete Radio247817_cache.dat, and then CacheSyncTask reconciles this playlist's
            // entries in the background.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio247817_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio247817.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            pendingLoader = null;
        }
    };

    private CacheSyncTask cacheTask;

    /**
     * Process state change for service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds a playlist that isSameAs this
            // activity's.
            if (!isPlayingThisPlaylist()) return;

            if ("com.pritafen.arabicmusic.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.pritafen.arabicmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.arabicmusic.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // the blinking and resets the seek bar and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // The seek bar field may have been cleared by onStop, so it is looked up again
                    // here. The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the one-second progress ticker.
                    case Playing:
                        updatePlaybackUi();

                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Refresh adapter to highlight stopped/playing audio
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.pritafen.arabicmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when there is no seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pritafen.arabicmusic.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pritafen.arabicmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pritafen.arabicmusic.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows something other than no_track, new text is replaced by an empty
                // string, so a stopped player keeps a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.pritafen.arabicmusic.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.pritafen.arabicmusic.broadcast.ERROR".equals(action)) {

                String errorText = intent.getStringExtra("com.pritafen.arabicmusic.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitle(errorText);

            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Radio247817_PlaylistManager. A loaded or expanded playlist replaces the activity's playlist,
     * takes the stored play order with repeat OFF, is matched against the service's playlist and
     * is shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Capture whether or not the current audio service playlist is the same as
                // the activity playlist
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Capture repeat mode and play order, then apply them to the loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // isCurrentPlaylist is captured before playlist is replaced, because afterwards
                // the check would compare against the new list; a service with no playlist counts
                // as current.
                Playlist.PlayOrder playMode = getPlaylistMode();
                Playlist pl = Radio247817_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylistFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Check if already playing
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }

                }

            } else if ("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded or expired - build now
                expandPlaylist();

            } else if ("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Capture whether or not the current audio service playlist is the same as
                // the activity playlist
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Capture playlist repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;           // Start off turning repeat off...
                Playlist.PlayOrder playMode = getPlaylistMode();             // ...and capture activity's play order

                Playlist pl = Radio247817_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    // Adjust current index, playback state, etc., in new playlist based on service playlist
                    mergeServicePlaylist(playlist);

                    refreshList();

                    // If we're expanding the playing playlist,
                    // replace audio service's pre-expansion playlist with the new one
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion even if the manager returned no playlist.
                hideRefreshProgress();

            } else if ("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing

            } else if ("com.pritafen.arabicmusic.Radio247817.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner, and other statuses are ignored. valueOf
                // throws if the name is not a PlaylistStatus constant.
                String s = intent.getStringExtra("com.pritafen.arabicmusic.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Process state change for cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.arabicmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs once per cache-service connection and reaches the activity through a field set before
     * execute. doInBackground walks the playlist and updates cache entries through the cache
     * service; onPostExecute redraws the list if any entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247817 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist reference is read once, and the loop works on it even if the activity
            // swaps playlists meanwhile.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are read once for the whole pass.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playing means the service's playlist isSameAs this one. Only then is each
                    // row compared with the service's current item; otherwise each row is compared
                    // with AudioItem.empty().
                    boolean playing = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int fileCount = currentPlaylist.size();
                    for (int index = 0; index < fileCount && (!isCancelled()); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry whose file is gone, or whose cache is not usable,
                                // loses its cached flag. An entry marked DOWNLOADED but not cached
                                // gains the flag when its file exists, and otherwise drops back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item marked as downloaded: pin it if its file exists,
                                    // otherwise reset it
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The else-if below pairs with the whole QUEUED test, so PLAYING
                                // and STREAMING entries are checked whenever the entry is not a
                                // QUEUED one with downloading allowed.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads when downloading is allowed
                                if ((downloadAllowed) && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && (!item.type.isLive())) {
                                        activity.cacheService.downloadIfNeeded(item.url);
                                    }
                                }

                                // If an item is playing or streaming but isn't the current track
                                // of this playlist, change its status to STOPPED
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: the service is playing row 2 of this playlist, and
                                    // row 5, still marked PLAYING, becomes STOPPED. Row 2 is left
                                    // here and then set below.
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set status to PLAYING, STREAMING, or PAUSED if track is current
                            if (playing && isCurrentItem) {
                                // This runs for the current row whether or not it has a cache
                                // entry. Streaming playback maps to STREAMING, other playback to
                                // PLAYING, and a paused service to PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run. continue skips
                    // entries that need no change, so changed is set only for entries that were
                    // updated.
                    int fileCount = currentPlaylist.size();
                    for (int index = 0; index < fileCount && (!isCancelled()); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored.
        if (index < 0) return;
        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populate context menu options
     *
     * @param menu  ContextMenu being populated
     * @param index Track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Each entry carries the action in its group id and the track index in its item id, which
        // onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone
        // entry also needs a phone radio.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Playlists are compared with isSameAs rather than by reference.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String analyticsEventName() {
        // The prefix is lower-cased, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /****************************************************
     * Audio player options
     ****************************************************/
    private CacheSession pendingLoader;
    private AudioServiceReceiver audioReceiver;

    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 when there is none, and reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The visibility that the next blink tick applies.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so runnables posted to it, such as the dialog swaps, run on the
     * activity's main thread.
     */
    private final Handler handler = new Handler();

    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean sPlaybackEnabled = true;

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The Preparing, Stopped
     * and Playing states stop the timer and leave the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean canWriteSettings() {
        // The write-settings check exists only from API 23; on older systems it is treated as
        // granted.
        return (Build.VERSION.SDK_INT >= 23)
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService
                (Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Called for the position updates
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position once and reschedules itself one second later only while the
            // service is playing, so the ticker ends at the first tick after playback stops. A
            // position of -1 shows 0:00, and with no seek bar the reschedule goes through
            // timeCurrentView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the title, then artist, album and year in parentheses joined by commas, then the URL
     * for a remote item, and wraps the result in the listening_to string. Example: title Song,
     * artist A, no album and year 1999 on a local file gives Song (A, 1999). With no title the URL
     * alone is used, and a null item formats an empty string.
     */
    private String buildListeningText(AudioItem currentItem) {
        String listeningText = "";
        if (currentItem != null) {
            String itemTitle = currentItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = currentItem.artist;
                String itemAlbum = currentItem.album;
                String itemYear = currentItem.year;

                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                String nowPlaying = itemTitle;
                if (hasArtist || hasAlbum || hasYear) nowPlaying = nowPlaying + " (";
                if (hasArtist) {
                    nowPlaying = nowPlaying + itemArtist;
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + ", " + itemAlbum;
                    }
                    if (hasYear) {
                        nowPlaying = nowPlaying + ", " + itemYear;
                    }
                } else if (hasAlbum) {
                    nowPlaying = nowPlaying + itemAlbum;
                    if (hasYear) {
                        nowPlaying = nowPlaying + ", " + itemYear;
                    }
                } else if (hasYear) {
                    nowPlaying = nowPlaying + itemYear;
                }
                if (hasArtist || hasAlbum || hasYear) nowPlaying = nowPlaying + ")";

                if (currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + currentItem.url;
                }

                listeningText = nowPlaying;
            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    listeningText = currentItem.url;
                }
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Requests storage permission if needed, then sets the selected track as ringtone or sound
     *
     * @param trackIndex Index of selected audio file
     */
    private void requestRingtoneAction(int requestCode, int trackIndex) {

        // The request is recorded first so that the permission result, or the rationale dialog,
        // knows which action and track to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // When Android asks for a rationale, a confirm dialog is shown and OK requests the
        // permission under the recorded code, while Cancel or dismissal clears the request.
        // Without a rationale the permission is requested at once.
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio247817.this,
                                                new String[]{android.Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // If we've already got write permission, do the action. Otherwise,
            // onRequestPermissionsResult is called after the user grants permission
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the user to allow modifying system settings before setting a ringtone or sound
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's modify-settings
                                // right; onActivityResult handles the return under code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pritafen.arabicmusic"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts the service that sets the selected track as ringtone or sound
     *
     * @param trackIndex Index of selected audio file
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {

        // The checks run in order: external storage mounted, a playlist, a valid index, a non-live
        // item, and a phone radio for the ringtone type. The first failure shows a toast and
        // stops; otherwise SetRingtoneService gets the item, the playlist's audio folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            // Must have playlist and track
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    // Can't set ringtone from live stream
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Cannot set ringtone on a device without phone radio
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER", playlist
                            .audioFolder);
                    setRingtoneIntent.putExtra("com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {    // External storage not mounted

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get localized name for the selected ringtone type
     *
     * @param ringtoneType Selected ringtone type
     * @return Localized name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            default:
                // Only the three RingtoneManager types used in this class have names, and any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private void setTimeText(String timeText) {
        // The view is looked up on first use and cached; nothing is shown if the layout lacks it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text still reaches the
        // saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist cursor moves first, so the service, once handed this playlist, starts
            // at the chosen row. The item comes from the adapter, so nothing starts when there is
            // no adapter or no service.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.arabicmusic.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi show the new now-playing text.
            trackTitleView = null;
            // If the service object exists but is not bound, the play intent is also used to bind,
            // and the UI update waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Prepare UI and start progress timer
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set from the service
        // only when the cached title view is null, which playTrack and onStop arrange, and the
        // ticker is posted only while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Show/hide play and pause buttons
     *
     * @param playing True if audio is playing
     */
    private void updateControlButtons(boolean playing) {
        // Play and pause swap visibility: pause shows only when playing is true and the service
        // holds this playlist. The stop button is not changed.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }

    }

    private SharedPreferences getPrefs() {
        // Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position and current
        // track go to getPreferences instead.
        return getSharedPreferences("com.pritafen.arabicmusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Record selected repeat mode
     *
     * @param repeatMode Selected repeat mode
     * @param toast      Message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Applies the mode to the service and the playlist, stores the enum name with commit,
        // which writes synchronously, and shows the toast when one is given.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToast(toast);
    }

    /**
     * Get default play order
     *
     * @return Selected play order
     */
    private Playlist.PlayOrder getPlaylistMode() {

        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name takes priority; valueOf throws IllegalArgumentException for a name that is
        // not a PlayOrder constant.
        if (savedOrder != null) playOrder = Playlist.PlayOrder.valueOf(savedOrder);

        // If no play order is set, see if playlist or audio service specifies an order
        if (playOrder == null) {
            // Fallback order is the playlist's order, then the service's, then SEQUENTIAL.
            if (playlist != null) playOrder = playlist.playOrder;
            else if (audioService != null) playOrder = audioService.getPlayOrder();
            else playOrder = Playlist.PlayOrder.SEQUENTIAL;     // default value
        }

        return playOrder;
    }

    /**
     * Record selected shuffle mode
     *
     * @param playOrder Selected play order
     * @param toast     Message to display
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String toast) {
        // The service's playlist object is changed as well, since it may be a different object
        // from this one.
        if (playlist != null) playlist.playOrder = playOrder;
        if (audioService != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                pl.playOrder = playOrder;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        showToast(toast);
    }


    /**
     * Restore scroll position for list
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Save the first completely visible item in the list so we can return to it
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor state = prefs.edit();
                if (state != null) {
                    state.putInt("listIndex", index);

                    // The playback state and current track index are stored alongside the list
                    // position.
                    if (playlist != null) {
                        state.putString("playerState", playlist.playbackState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    state.commit();
                }
            }
        }
    }

    /**
     * Set the playlist on the list adapter and handle pending auto play
     */
    private void refreshList() {
        // Creates the PlaylistAdapter on the first call and afterwards swaps in the new playlist,
        // then restores the saved scroll position. If the service is also connected, pending auto
        // play is settled with the same rule as in onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247817));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on another playlist, AutoPlayTrack 4 starts
                // track 4; paused on this playlist it does not start, yet the request is still
                // cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Match the new playlist's current track and state to the service playlist and hand it to the service
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Called after playlist has been set to newPlaylist, so the isSameObject test asks whether
        // the service already holds this very object; in that case only the playback state is
        // copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service holding an unrelated playlist keeps it, and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only while that row still is the track the
                    // service reports; otherwise the track is searched in newPlaylist by item and
                    // then by URL. Example: service index 2 no longer matches, and the URL is
                    // found at row 7 of the new list, so row 7 becomes current.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Try to get the track index from the current audio item - if not
                        // there try to get the track index from the track's url
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Re-expand playlist
     */
    private void expandPlaylist() {
        // The manager gets the resource array ids, the file name and the save flag as extras. The
        // playlist set as its current playlist carries the folder, modes and id but has no
        // addTracks call, unlike the one built in onCreate.
        Intent expanderIntent = new Intent("com.pritafen.arabicmusic.Radio247817.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247817_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist
                .PlaylistExpander(this);
        expander.audioFolder = "Radio247817/radio_playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio247817_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247817_track_files);
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247817_track_titles);
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247817_track_descriptions);
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247817_track_types);
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247817_playlist.json");
        expanderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expanderIntent);

        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives, or
        // until onStop.
        showRefreshProgress();
    }

    /**
     * Display toast message (no duplicates)
     *
     * @param message Message to display
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queueing another. Null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasNewHtml(String url) {
        // Returns false for null and for the URL that last failed.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String filename) {
        // Requires a bound cache service and a non-empty name; the full path comes from the
        // service.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Show the track info dialog for the given item
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        // Clears the lookup state at once, then posts the dialog swap through handler so it runs
        // on the activity's main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so it is built afresh for the
                    // next lookup, and infoScrollY is reset so new info opens at the top.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        // A result that is the LoadResult.empty() object counts as no info.
        if (info != null && info != LoadResult.empty()) {
            // Example: item title Radio A with song title X gives Radio A, two line separators,
            // then X; an empty song title leaves just Radio A. The trackShoutcast text lists the
            // status, current and unique listeners, peak, maximum and bitrate, one per line.
            String separator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // Artist, album and year are cleared for every item, and the description comes from the
        // playlist entry.
        trackDescription = item.description;
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file, passing maxAgeMillis as the age limit; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loaderIntent = new Intent("com.pritafen.arabicmusic.Radio247817.PlaylistManager.action.LOAD", null, this, Radio247817_PlaylistManager.class);
        loaderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247817_playlist.json");
        loaderIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.pritafen.arabicmusic.Radio247817.PlaylistManager.action.SAVE", null, this, Radio247817_PlaylistManager.class);
        saveIntent.putExtra("com.pritafen.arabicmusic.PlaylistManager.extra.FILENAME",
                "Radio247817_playlist.json");
        // The manager saves its current playlist, so this one is set as current before the SAVE
        // intent is sent.
        Radio247817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
