/*
 * Drives Radio247817_PlaylistManager and Audio451651_PlaylistManager with the intents the screens
 * start them with, then checks the local broadcasts they answer with and the playlist they hold.
 * Each test registers a recorder for one manager's prefix, sets or clears that manager's static
 * current playlist, and starts the service. It then waits with Host.until, which keeps delivering
 * intents and idling the looper until the expected number of broadcasts has arrived, failing after
 * ten seconds. Saves go to a JSON file in the app's files directory, and expansion fetches from
 * StationServer, which Host.boot starts.
 */
package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names use a prefix per manager, but the extra keys share one prefix for
     * both managers.
     */
    private static final String R17 = "com.pritafen.arabicmusic.Radio247817.PlaylistManager.";
    private static final String A51 = "com.pritafen.arabicmusic.Audio451651.PlaylistManager.";
    private static final String EXTRA = "com.pritafen.arabicmusic.PlaylistManager.extra.";
    private static final String FILE = "Radio247817_playlist.json";
    /**
     * Milliseconds in a day, the maximum age sent with LOAD.
     */
    private static final long ONE_DAY = 86400000L;

    private Context app;

    @Before
    public void setUp() {
        Host.boot();
        app = Host.app();
    }

    /**
     * Adds a new receiver on each call; each test records one prefix, so got holds only that
     * manager's answers, in arrival order.
     */
    private static List<Intent> record(String prefix) {
        return Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * True once at least n broadcasts have arrived; the exact-content assertions that follow would
     * expose any surplus.
     */
    private static Callable<Boolean> count(final List<Intent> got, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() >= n;
            }
        };
    }

    /** The intent a screen starts its manager with: LOAD with a maximum age, SAVE, or EXPAND of its four arrays. */
    private Intent intent(String prefix, Class<?> manager, String action, String file) {
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(String prefix, Class<?> manager, int files, int titles, int descriptions, int types, String file) {
        // SAVE_AFTER_EXPANDING set to true makes a successful expand be followed by
        // PLAYLIST_SAVED, which the tests count on.
        return intent(prefix, manager, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent expandRadio247817() {
        return expand(R17, Radio247817_PlaylistManager.class, R.array.Radio247817_track_files, R.array.Radio247817_track_titles,
                R.array.Radio247817_track_descriptions, R.array.Radio247817_track_types, FILE);
    }

    /** The template an expandable screen hands its manager: id, folder and modes, no tracks. */
    private Playlist template(String screen) {
        // No tracks are added; the folder and id set here are expected to carry over into the
        // expanded playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.audioFolder = screen + "/radio_playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = Playlist.PlayOrder.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = "com.pritafen.arabicmusic." + screen;
        return expander.build();
    }

    private static List<String> titles(Playlist playlist) {
        // Collects titles by index, so the assertions also check their order.
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = playlist.getItem(i).title;
        return Arrays.asList(titles);
    }

    @Test
    public void loadOfSavedListAnswersLoadedWithTheListReadBack() {
        // Built from Radio247818's arrays but saved to the Radio247817 manager's file, so the
        // titles loaded back come from that file.
        Playlist saved = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Radio247818_track_files,
                R.array.Radio247818_track_titles, R.array.Radio247818_track_descriptions, R.array.Radio247818_track_types).build();
        // A non-zero current index is set before saving, so the reload shows that the index is
        // kept.
        saved.setCurrentIndex(1);
        List<Intent> got = record(R17);
        Radio247817_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(intent(R17, Radio247817_PlaylistManager.class, "SAVE", FILE));
        Host.until(count(got, 1));
        // Clearing the static playlist before LOAD means getCurrentPlaylist can then only return
        // what was read back.
        Radio247817_PlaylistManager.setCurrentPlaylist(null);
        app.startService(intent(R17, Radio247817_PlaylistManager.class, "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
        Host.until(count(got, 2));

        assertEquals(Arrays.asList(R17 + "broadcast.PLAYLIST_SAVED", R17 + "broadcast.PLAYLIST_LOADED"), Host.actions(got));
        Playlist loaded = Radio247817_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Cairo Radio", "Song One"), titles(loaded));
        assertEquals("http://localhost:8047/files/song1.mp3", loaded.getUrl(1));
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfMissingOrStaleFileAnswersNotLoaded() throws Exception {
        // A list saved two days ago, as the one-day limit of the screens finds it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Radio247818_track_files,
                R.array.Radio247818_track_titles, R.array.Radio247818_track_descriptions, R.array.Radio247818_track_types);
        // Written directly through PlaylistLoader, then its timestamp rewritten to two days ago,
        // older than the one-day maximum, so the answer should be STALE.
        new Playlist.PlaylistLoader(expander.build()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        List<Intent> got = record(R17);
        // Both LOADs are started before waiting; reading got.get(0) as missing.json's answer
        // relies on the answers arriving in start order.
        app.startService(intent(R17, Radio247817_PlaylistManager.class, "LOAD", "missing.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
        app.startService(intent(R17, Radio247817_PlaylistManager.class, "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
        Host.until(count(got, 2));

        assertEquals(Arrays.asList(R17 + "broadcast.PLAYLIST_NOT_LOADED", R17 + "broadcast.PLAYLIST_NOT_LOADED"), Host.actions(got));
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", got.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesRemotePlaylistAnswersExpandedThenSaved() throws Exception {
        List<Intent> got = record(R17);
        Radio247817_PlaylistManager.setCurrentPlaylist(template("Radio247817"));
        app.startService(expandRadio247817());
        Host.until(count(got, 2));

        assertEquals(Arrays.asList(R17 + "broadcast.PLAYLIST_EXPANDED", R17 + "broadcast.PLAYLIST_SAVED"), Host.actions(got));
        Playlist expanded = Radio247817_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Cairo Radio", "Beirut Radio", "Tarab Radio"), titles(expanded));
        assertEquals("http://localhost:8047/beirut/stream", expanded.getUrl(1));
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(1).type);
        assertEquals("com.pritafen.arabicmusic.Radio247817", expanded.id);
        assertEquals("Radio247817/radio_playlist_2", expanded.audioFolder);
        // A fresh loader reading the saved file gives the same titles, so the save after expanding
        // wrote the expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(titles(expanded), titles(loader.createPlaylist(app)));
    }

    @Test
    public void expandOfUnansweredPlaylistEndsInErrorExpanding() {
        // The stations are down: the remote playlist does not answer
        StationServer.stop();
        try {
            List<Intent> got = record(R17);
            Radio247817_PlaylistManager.setCurrentPlaylist(template("Radio247817"));
            app.startService(expandRadio247817());
            Host.until(count(got, 1));

            assertEquals(Arrays.asList(R17 + "broadcast.ERROR"), Host.actions(got));
            assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("com.pritafen.arabicmusic.Radio247817", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The manager also reports this status through readStatus, not only in the broadcast.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio247817_PlaylistManager.readStatus(Host.app()));
        } finally {
            StationServer.start();
        }
    }

    @Test
    public void audio451651ManagerExpandsSavesAndLoadsBack() {
        List<Intent> got = record(A51);
        Audio451651_PlaylistManager.setCurrentPlaylist(template("Audio451651"));
        // Audio451651's manager is given Radio247821's arrays, so the titles checked below belong
        // to that list.
        app.startService(expand(A51, Audio451651_PlaylistManager.class, R.array.Radio247821_track_files, R.array.Radio247821_track_titles,
                R.array.Radio247821_track_descriptions, R.array.Radio247821_track_types, "Audio451651_playlist.json"));
        Host.until(count(got, 2));
        Audio451651_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent builds this LOAD intent, unlike the hand-built ones in the other tests.
        app.startService(Audio451651_PlaylistManager.createLoadIntent(app, "Audio451651_playlist.json"));
        Host.until(count(got, 3));

        assertEquals(Arrays.asList(A51 + "broadcast.PLAYLIST_EXPANDED", A51 + "broadcast.PLAYLIST_SAVED",
                A51 + "broadcast.PLAYLIST_LOADED"), Host.actions(got));
        Playlist loaded = Audio451651_PlaylistManager.getCurrentPlaylist();
        // Two entries are expected to carry the same title.
        assertEquals(Arrays.asList("Rabat Radio", "Tunis Radio", "Tunis Radio"), titles(loaded));
        assertEquals("http://localhost:8047/rabat/stream", loaded.getUrl(0));
        assertEquals("com.pritafen.arabicmusic.Audio451651", loaded.id);
    }
}
