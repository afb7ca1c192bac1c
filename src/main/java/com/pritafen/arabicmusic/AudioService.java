package com.pritafen.arabicmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current item of a playlist with MediaPlayer: a live stream or remote file URL (the
 * cached download when there is one) or an asset under the playlist's folder. Screens bind to it
 * for its state and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions with startService.
 * It answers with local broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.pritafen.arabicmusic.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The service now running, for the static playlist callbacks of the playlist managers.
     * Written and read on the main thread only.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 3 for the radio screens, 0 for the audio screen; kept when a PLAY carries no PLAYER_TYPE.
     */
    public int playerType;

    // Read by CacheSyncTask off the main thread, hence volatile.
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private volatile boolean autoPlay;

    private MediaPlayer player;
    private volatile boolean prepared;

    // A PLAY for a playlist the service does not hold waits here for the manager to load it.
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        // A paused track's notification is not tied to the foreground state.
        notificationManager.cancel(R.id.audio_player_notification);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any command replaces a PLAY still waiting for its playlist.
        clearPending();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            // At the last track with repeat off nothing changes.
            if (list != null && list.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(list.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                list.previous();
                startTrack(list.getCurrentIndex());
            }
        }
        // A PLAY that was waiting for its playlist and was not replaced by a track ends here.
        if (player == null && pendingPlaylistId == null && state != PlaybackState.Stopped) {
            stopPlayback();
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        Playlist list = playlist;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId == null || (list != null && playlistId.equals(list.id)) || loadIntent == null) {
            play(index);
            return;
        }
        // Another playlist (a download finished after its screen went away): ask its manager to
        // load it and play once onPlaylistLoaded hands it over.
        releasePlayer();
        currentItem = null;
        streaming = false;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoPlay = true;
        final String title = intent.getStringExtra(EXTRA_TITLE) != null ? intent.getStringExtra(EXTRA_TITLE) : "";
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // The manager could not load the list: give up.
                    clearPending();
                    sendError(getString(R.string.error_playing_audio, title));
                    stopPlayback();
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        nowPlayingText = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        setState(PlaybackState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            stopPlayback();
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the one paused.
     */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = list != null && list.isValidIndex(index) ? list.getItem(index) : null;
        if (player != null && state != PlaybackState.Stopped && item != null && item.isSameAs(currentItem)) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Starts the track at index from the beginning; stops when there is none.
     */
    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null && list.isValidIndex(index) ? list.getItem(index) : null;
        releasePlayer();
        if (item == null || item.url == null) {
            stopPlayback();
            return;
        }
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = getString(R.string.listening_to, item.title);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(list.audioFolder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A downloaded copy in the cache is played instead of the network URL.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                String path = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? item.url : path);
            }
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause while preparing leaves the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist follows its RepeatMode and PlayOrder; at the end with repeat off it stops.
        Playlist list = playlist;
        if (list != null && list.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(list.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        sendError(getString(R.string.error_playing_audio, item != null ? item.title : ""));
        stopPlayback();
        return true;
    }

    private void pause() {
        if (player == null) {
            return;
        }
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * Releases the player, clears the track and removes the notification.
     */
    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Records the state on the service and its playlist, tells the screens and updates the
     * notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        Intent stateIntent = new Intent(P + "broadcast.STATE_CHANGED");
        stateIntent.putExtra(P + "extra.STATE", newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(stateIntent);
        Intent textIntent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        updateNotification();
    }

    private void sendError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
            return;
        }
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.button_pause : R.string.button_play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.button_stop),
                        serviceIntent(ACTION_STOP));
        Playlist list = playlist;
        if (list != null && list.id != null) {
            // The playlist id is the class name of the screen that plays it.
            Intent screen = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (playing) {
            startForeground(R.id.audio_player_notification, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist is loaded. A PLAY
     * waiting for that playlist (matched by id) then starts.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingIndex;
                    service.clearPending();
                    // A screen that took control in the meantime cleared autoPlay.
                    if (service.autoPlay) {
                        service.setPlaylist(loaded);
                        service.startTrack(index);
                    } else {
                        service.stopPlayback();
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the playlist as it was before
     * expansion. The expanded playlist reaches the service through the screens' setPlaylist. A
     * stopped service drops its copy of the unexpanded playlist (matched by id), so that a screen
     * binding later does not adopt the stale entries; a track playing or paused is left alone.
     */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        if (unexpanded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                Playlist list = service != null ? service.playlist : null;
                if (list != null && service.isStopped() && service.pendingPlaylistId == null
                        && unexpanded.id != null && unexpanded.id.equals(list.id)) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as it is (the same instance), without restarting the current track.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist old = this.playlist;
        if (old != null && old != playlist) {
            old.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Whether a PLAY waiting for its playlist may still start by itself; screens clear it when
     * the user takes control.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current item is played from its network URL rather than an asset or a
     * cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * Position in ms, or -1 when no track is prepared.
     */
    public int getPosition() {
        MediaPlayer mp = player;
        return mp != null && prepared ? mp.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, or -1 when unknown.
     */
    public int getDuration() {
        MediaPlayer mp = player;
        return mp != null && prepared ? mp.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * "Listening to …" while a track is loaded, "" when there is none.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The item actually playing, which need not be the playlist's current item; null when none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlayOrder getPlayOrder() {
        Playlist list = playlist;
        return list != null && list.playOrder != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null && list.repeatMode != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
