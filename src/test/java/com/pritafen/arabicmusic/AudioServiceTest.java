package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback jobs of AudioService, driven as a screen drives it: build the playlist from the
 * screen's arrays, bind, setPlaylist, then PLAY/PAUSE/STOP/NEXT/PREVIOUS intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.pritafen.arabicmusic.";
    private static final String RADIO = P + "Radio247818";
    private static final String AUDIO = P + "Audio451655";
    private static final String STATION = "http://localhost:8047/cairo/stream";
    private static final String FILE = "http://localhost:8047/files/song1.mp3";
    private static final String LIVE = "http://localhost:8047/alexandria/stream";
    private static final int PREPARE_MS = 100;
    private static final int TRACK_MS = 1000;

    private Application app;
    private AudioService svc;
    private List<Intent> got;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = Host.app();
        Host.boot();
        Host.bindable();
        // Host: each player the app creates is watched; an asset's descriptor is named by its first bytes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.nameDescriptorsByContent();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION), new MediaInfo(3600000, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(60000, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(TRACK_MS, PREPARE_MS));   // Audio451655's station: its stream ends soon
        ShadowMediaPlayer.addMediaInfo(Host.asset("track1.wav"), new MediaInfo(TRACK_MS, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(Host.asset("track2.wav"), new MediaInfo(TRACK_MS, PREPARE_MS));
        got = Host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");

        // As the screens' onStart: bind with START
        final AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        svc = bound[0];
        assertNotNull(svc);
    }

    @Test
    public void playStartsTheStationOrAssetAndBroadcastsPreparingThenPlaying() {
        play(radio(), 0);
        assertEquals(Arrays.asList("Preparing"), states());
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals("Listening to Cairo Radio", lastText());
        assertEquals(DataSource.toDataSource(STATION), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        play(audio(), 1);
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Listening to Track Two", lastText());
        assertEquals(Host.asset("track2.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void pauseResumeAndStopFollowInStateAndStopReleasesPlayerAndNotification() {
        Playlist list = radio();
        play(list, 0);
        pass(PREPARE_MS);
        states();
        ShadowMediaPlayer playing = player();

        send(svc.getPauseAction());
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playing.getState());

        // The Play button resumes the current index
        play(list, list.getCurrentIndex());
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        assertEquals(1, players.size());

        send(svc.getStopAction());
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals("", lastText());
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        Playlist list = audio();
        play(list, 0);
        send(svc.getPauseAction());
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Preparing", "Paused"), states());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());
        play(list, 0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        play(list, 1);
        send(svc.getPauseAction());
        play(list, 1);                        // resumed before it is prepared: it starts once prepared
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Preparing", "Paused", "Preparing", "Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(2, players.size());
    }

    @Test
    public void nextPreviousAndTrackEndMoveAsRepeatModeAndPlayOrderSay() {
        Playlist list = audio();
        play(list, 1);
        pass(PREPARE_MS);
        send(svc.getNextAction());
        assertEquals("Listening to Alexandria Radio", lastText());
        send(svc.getNextAction());           // last track, repeat off: stays
        assertEquals(2, list.getCurrentIndex());
        send(svc.getPreviousAction());
        assertEquals("Listening to Track Two", lastText());
        assertEquals(Host.asset("track2.wav"), player().getDataSource());

        // End of track: on to the next, and after the last one with repeat off: stop
        pass(PREPARE_MS + TRACK_MS);
        assertEquals("Listening to Alexandria Radio", lastText());
        pass(PREPARE_MS + TRACK_MS);
        assertTrue(svc.isStopped());

        svc.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(list, 0);
        pass(PREPARE_MS + TRACK_MS);          // the track starts again
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, svc.getState());
        send(svc.getNextAction());           // a manual next leaves it
        assertEquals(1, list.getCurrentIndex());

        svc.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(svc.getNextAction());
        send(svc.getNextAction());           // wraps to the first
        assertEquals(0, list.getCurrentIndex());
        send(svc.getPreviousAction());       // and back to the last
        assertEquals(2, list.getCurrentIndex());
        pass(PREPARE_MS + TRACK_MS);          // the end of the last goes on to the first
        assertEquals(0, list.getCurrentIndex());

        // Shuffle, repeat off: the ends of tracks go to each other track once, then stop
        svc.setRepeatMode(Playlist.RepeatMode.OFF);
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        got.clear();
        play(list, 1);
        pass(PREPARE_MS + TRACK_MS);
        pass(PREPARE_MS + TRACK_MS);
        Set<String> heard = new HashSet<>();
        for (Intent i : got) {
            if (i.getAction().equals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")) heard.add(i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Listening to Track One", "Listening to Track Two", "Listening to Alexandria Radio")), heard);
        pass(PREPARE_MS + TRACK_MS);
        assertTrue(svc.isStopped());
    }

    @Test
    public void seekOnAFileTrackMovesThePositionBroadcast() {
        play(radio(), 1);
        pass(PREPARE_MS);
        got.clear();
        svc.seekTo(30000);
        Host.idle();
        assertEquals(1, got.size());
        assertEquals(P + "broadcast.POSITION_CHANGED", got.get(0).getAction());
        assertEquals(30000, got.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(30000, svc.getPosition());
    }

    @Test
    public void anUnplayableSourceEndsInErrorAndTheServiceStaysUsable() {
        Playlist list = radio();
        // Host: the station cannot be opened
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATION), new IOException("unreachable"));
        play(list, 0);
        assertEquals("Unable to play Cairo Radio", lastError());
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());

        play(list, 1);
        pass(PREPARE_MS);
        assertTrue(svc.isPlaying());

        // Host: the player fails while playing
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.idle();
        assertEquals("Unable to play Song One", lastError());
        assertTrue(svc.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, player().getState());

        play(list, 1);
        pass(PREPARE_MS);
        assertTrue(svc.isPlaying());
    }

    @Test
    public void notificationShowsNowPlayingTextAndOpensThePlayingScreen() {
        play(radio(), 0);
        pass(PREPARE_MS);
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Listening to Cairo Radio", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RADIO, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    // --- the screens' own steps ---

    private Playlist radio() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.audioFolder = "Radio247818/radio_playlist_3";
        expander.addTracks(app, R.array.Radio247818_track_files, R.array.Radio247818_track_titles,
                R.array.Radio247818_track_descriptions, R.array.Radio247818_track_types);
        expander.id = RADIO;
        return expander.build();
    }

    private Playlist audio() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.audioFolder = "Audio451655/playlist_1";
        expander.addTracks(app, R.array.Audio451655_track_files, R.array.Audio451655_track_titles,
                R.array.Audio451655_track_descriptions, R.array.Audio451655_track_types);
        expander.id = AUDIO;
        return expander.build();
    }

    private void play(Playlist list, int index) {
        svc.setPlaylist(list);
        svc.playerType = AUDIO.equals(list.id) ? 0 : 3;
        svc.setAutoPlay(false);
        app.startService(new Intent(svc.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        Host.deliver();
        Host.idle();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        Host.deliver();
        Host.idle();
    }

    // --- host and reading ---

    private static void pass(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals(P + "broadcast.STATE_CHANGED")) out.add(i.getStringExtra(P + "extra.STATE"));
        }
        got.removeIf(i -> i.getAction().equals(P + "broadcast.STATE_CHANGED"));
        return out;
    }

    private String lastText() {
        return lastExtra(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "extra.NOW_PLAYING_TEXT");
    }

    private String lastError() {
        return lastExtra(P + "broadcast.ERROR", P + "extra.ERROR_MESSAGE");
    }

    private String lastExtra(String action, String extra) {
        String last = null;
        for (Intent i : got) {
            if (i.getAction().equals(action)) last = i.getStringExtra(extra);
        }
        return last;
    }


}
