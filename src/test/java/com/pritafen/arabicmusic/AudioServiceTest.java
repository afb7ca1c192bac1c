/*
 * Runs AudioService on Robolectric's paused main looper. setUp gives every data source the
 * playlists use a duration and a PREPARE_MS preparation delay in ShadowMediaPlayer, so advancing
 * the clock with pass moves a player through preparing, playing and completion. Each player the
 * app creates is appended to players, so earlier ones can be checked for release while player()
 * returns the newest. Local broadcasts gather in got: states() drains the state entries between
 * checks, and lastText and lastError read the newest matching extra.
 */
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
import java.util.List;

/**
 * What AudioService does that no screen test reaches (track end, errors, pause while preparing,
 * the notification, player release), driven as a screen drives it: build the playlist from the
 * screen's arrays, bind, setPlaylist, then PLAY/PAUSE/STOP intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.pritafen.arabicmusic.";
    private static final String RADIO = P + "Radio247818";
    private static final String AUDIO = P + "Audio451655";
    private static final String STATION = "http://localhost:8047/cairo/stream";
    private static final String FILE = "http://localhost:8047/files/song1.mp3";
    private static final String LIVE = "http://localhost:8047/alexandria/stream";
    /**
     * Virtual milliseconds: pass(PREPARE_MS) is just enough for a registered source to finish
     * preparing, and PREPARE_MS + TRACK_MS carries a short track from the start of preparing to
     * its completion.
     */
    private static final int PREPARE_MS = 100;
    private static final int TRACK_MS = 1000;

    private Application app;
    private AudioService svc;
    private List<Intent> got;
    /**
     * Filled by the create listener in setUp, in creation order; index 0 is the test's first
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = Host.app();
        Host.boot();
        Host.bindable();
        // Host: each player the app creates is watched; an asset's descriptor is named by its first bytes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.nameDescriptorsByContent();
        // STATION (3600000 ms) and FILE (60000 ms) outlast the longest stretch any test advances,
        // 2 × (100 + 1000) = 2200 ms, so only LIVE and the two assets ever complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION), new MediaInfo(3600000, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(60000, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(TRACK_MS, PREPARE_MS));   // Audio451655's station: its stream ends soon
        // These asset registrations match the app's descriptors only because the transform
        // installed above names a descriptor by the same first bytes that Host.asset reads.
        ShadowMediaPlayer.addMediaInfo(Host.asset("track1.wav"), new MediaInfo(TRACK_MS, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(Host.asset("track2.wav"), new MediaInfo(TRACK_MS, PREPARE_MS));
        // Registered before binding, so every broadcast from the first play onward is caught; the
        // list keeps growing, and only states() removes entries from it.
        got = Host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");

        // As the screens' onStart: bind with START
        final AudioService[] bound = new AudioService[1];
        // The connection callback runs on the main looper, which is why Host.idle comes before
        // reading bound; the one-element array lets the anonymous class hand the instance out.
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Host built this binder from the instance it keeps running, so direct calls such
                // as setPlaylist and the intents Host delivers reach the same object.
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
    public void aTrackChangeAndStopReleaseThePlayerAndStopRemovesTheNotification() {
        // STATION is still playing when the second play switches to another playlist; the player
        // it used must then be at END rather than reused.
        play(radio(), 0);
        pass(PREPARE_MS);
        play(audio(), 1);
        pass(PREPARE_MS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // STOP goes through startService and Host.deliver, the same path as a screen's button, not
        // a direct method call.
        send(svc.getStopAction());
        assertEquals("", lastText());
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        Playlist list = audio();
        // PAUSE arrives while the player is still preparing; once preparation completes the player
        // is left PREPARED rather than started.
        play(list, 0);
        send(svc.getPauseAction());
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Preparing", "Paused"), states());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());
        // The same index again starts the prepared player directly: no new Preparing state and no
        // new player.
        play(list, 0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // A different index creates the second player, which is why exactly two exist at the end.
        play(list, 1);
        send(svc.getPauseAction());
        play(list, 1);                        // resumed before it is prepared: it starts once prepared
        pass(PREPARE_MS);
        assertEquals(Arrays.asList("Preparing", "Paused", "Preparing", "Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(2, players.size());
    }

    @Test
    public void theEndOfATrackMovesOnStopsAfterTheLastAndRepeatsOneTrack() {
        Playlist list = audio();
        play(list, 1);
        // Track 1 plays to completion; the service moves to the next entry, whose now-playing text
        // is checked.
        pass(PREPARE_MS + TRACK_MS);
        assertEquals("Listening to Alexandria Radio", lastText());
        pass(PREPARE_MS + TRACK_MS);           // the last track, repeat off
        assertTrue(svc.isStopped());

        // With ONE_TRACK the completed track is prepared again at the same index, so right after
        // completion the state is Preparing, not Stopped.
        svc.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(list, 0);
        pass(PREPARE_MS + TRACK_MS);          // the track starts again
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, svc.getState());
    }

    @Test
    public void anUnplayableSourceEndsInErrorAndTheServiceStaysUsable() {
        Playlist list = radio();
        // Host: the station cannot be opened
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATION), new IOException("unreachable"));
        // setDataSource throws for STATION, so the failure shows up inside this play call:
        // Preparing, then Stopped, and an error naming the track's title.
        play(list, 0);
        assertEquals("Unable to play Cairo Radio", lastError());
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());

        // Index 1 is FILE, which has no exception registered, so the same service still plays it.
        play(list, 1);
        pass(PREPARE_MS);
        assertTrue(svc.isPlaying());

        // Host: the player fails while playing
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.idle();
        assertEquals("Unable to play Song One", lastError());
        assertTrue(svc.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, player().getState());

        // The failed player is at END, so playing again has to use a new player.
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
        // The content intent opens the activity named by RADIO, the playlist's id, with
        // fromNotification set to true.
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RADIO, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    // --- the screens' own steps ---

    private Playlist radio() {
        // Built as the screen does: an expander fed the four resource arrays, with folder and id
        // set before build; play later reads the id to choose playerType.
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

    /**
     * playerType is 0 for the Audio451655 list and 3 for any other, and autoplay is turned off
     * before each PLAY carrying TRACK_INDEX.
     */
    private void play(Playlist list, int index) {
        svc.setPlaylist(list);
        svc.playerType = AUDIO.equals(list.id) ? 0 : 3;
        svc.setAutoPlay(false);
        app.startService(new Intent(svc.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        // deliver hands the started intent to the running service; idle then runs whatever the
        // service posted to the main looper.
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
        // Advances the paused looper's clock and fires the callbacks due in that span;
        // ShadowMediaPlayer's preparation and completion events arrive this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer player() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        // Draining the state entries makes each assertion list only the states since the previous
        // check; other broadcasts stay in got.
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
        // Later matches overwrite earlier ones, so this returns the newest extra, or null if no
        // broadcast of that action was seen.
        String last = null;
        for (Intent i : got) {
            if (i.getAction().equals(action)) last = i.getStringExtra(extra);
        }
        return last;
    }


}
