package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio cache: download, failed download, delete, persistence with the merge of an
 * older screen cache, offline behaviour, and a screen's CacheSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.pritafen.arabicmusic.";
    private static final String FILES = "http://localhost:" + StationServer.PORT + "/files/";
    // Radio247818's "file" track
    private static final String SONG1 = FILES + "song1.mp3";

    @Before
    public void setUp() {
        Host.boot();
        // The static registry outlives the app between tests in this JVM; a new process starts without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** DOWNLOAD by intent fetches the file, marks it downloaded with its path and broadcasts the state. */
    @Test
    public void download() throws Exception {
        List<Intent> got = Host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.STATUS_CHANGE");
        command("DOWNLOAD", FILES + "a.mp3");
        Host.until(() -> Host.actions(got).contains(P + "AudioCache.broadcast.DOWNLOADED"));

        AudioCacheService cache = Host.service(AudioCacheService.class);
        CacheItem item = cache.getItem(FILES + "a.mp3");
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(16 * 417, new File(item.path).length());      // the stand-in's whole file
        Intent done = got.get(got.size() - 1);
        assertEquals(FILES + "a.mp3", done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(item.path, done.getStringExtra(P + "extra.TO_PATH"));
        List<String> states = new ArrayList<>();
        for (Intent i : got) if (i.hasExtra(P + "extra.STATUS")) states.add(i.getStringExtra(P + "extra.STATUS"));
        assertTrue(states.containsAll(Arrays.asList("QUEUED", "DOWNLOADING")));
        assertEquals("DOWNLOADED", states.get(states.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());         // the "Downloading" notification is gone
    }

    /** An HTML answer, a 404 and a closed port each end in ERROR and leave no file or partial file. */
    @Test
    public void failedDownloads() throws Exception {
        List<Intent> errors = Host.record(P + "AudioCache.broadcast.ERROR");
        List<String> urls = Arrays.asList(FILES + "page.html", FILES + "missing.ogg", "http://localhost:1/files/b.mp3");
        for (String url : urls) command("DOWNLOAD", url);
        Host.until(() -> errors.stream().map(i -> i.getStringExtra(P + "extra.FILE")).filter(urls::contains).distinct().count() == 3);

        AudioCacheService cache = Host.service(AudioCacheService.class);
        for (Intent e : errors) if (urls.contains(e.getStringExtra(P + "extra.FILE"))) {
            assertFalse(e.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        }
        for (String url : urls) {
            CacheItem item = cache.getItem(url);
            assertEquals(url, CacheItem.CacheState.ERROR, item.state);
            assertFalse(url, item.cached);
            assertFalse(url, item.path.isEmpty());
            assertFalse(url, new File(item.path).exists());
            assertFalse(url, new File(item.path + ".part").exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** DELETE removes the downloaded file and the entry's downloaded mark. */
    @Test
    public void delete() throws Exception {
        AudioCacheService cache = downloaded(FILES + "a.mp3");
        String path = cache.getItemPath(FILES + "a.mp3");
        List<Intent> deleted = Host.record(P + "AudioCache.broadcast.DELETED");
        command("DELETE", FILES + "a.mp3");
        Host.until(() -> !deleted.isEmpty());

        assertEquals(FILES + "a.mp3", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isCached(FILES + "a.mp3"));
        assertFalse(new File(path).exists());
    }

    /**
     * An older Radio247818_cache.dat is merged into the map and removed when the screen's
     * cache connection connects; the map is saved and read back by a recreated service.
     */
    @Test
    public void saveAndReadBackWithLegacyMerge() throws Exception {
        Host.bindable();
        String path = Host.service(AudioCacheService.class).getFilePath("song1.mp3");
        writeCache("Radio247818_cache.dat", SONG1, path, true);     // as the older app version saved it
        File legacy = Host.app().getFileStreamPath("Radio247818_cache.dat");

        ActivityController<Radio247818> screen = Robolectric.buildActivity(Radio247818.class).setup();
        Host.until(() -> !legacy.exists() && Host.service(AudioCacheService.class).isCached(SONG1));
        // The user leaves the screen; the unbound service is destroyed and saves its map.
        screen.pause().stop().destroy();
        Host.destroy(AudioCacheService.class);
        Host.until(() -> Host.app().getFileStreamPath("audio_cache.dat").exists());

        // Stand-in for a process restart: the new process has no registered maps.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.boot();
        Host.bindable();
        Robolectric.buildActivity(Radio247818.class).setup();
        AudioCacheService recreated = Host.service(AudioCacheService.class);
        Host.until(() -> recreated.isCached(SONG1));
        assertEquals(path, recreated.getItemPath(SONG1));
    }

    /** With no network a DOWNLOAD starts nothing and a DELETE leaves the file, which stays usable. */
    @Test
    public void offline() throws Exception {
        AudioCacheService cache = downloaded(FILES + "a.mp3");
        // Host set-up: the device loses its network.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);

        List<Intent> ready = Host.record(P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED");
        command("DOWNLOAD", FILES + "b.mp3");
        command("DELETE", FILES + "a.mp3");
        command("DOWNLOAD", FILES + "a.mp3");
        Host.until(() -> !ready.isEmpty());
        Thread.sleep(300);                               // time enough for a delete task to finish
        Host.idle();

        assertEquals(Arrays.asList(P + "AudioCache.broadcast.ALREADY_IN_CACHE"), Host.actions(ready));
        assertFalse(cache.hasItem(FILES + "b.mp3"));     // never queued, so no downloader was started
        assertTrue(cache.isCached(FILES + "a.mp3"));
        assertEquals(cache.getItemPath(FILES + "a.mp3"), ready.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(new File(cache.getItemPath(FILES + "a.mp3")).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());         // no "Downloading" notification left up
    }

    /**
     * Each time Radio247818's cache connection connects, its CacheSyncTask marks a
     * downloaded track whose file is present as cached while on Wi-Fi; on a metered network it
     * clears the mark though the file is there, and once the file is gone it resets the state.
     */
    @Test
    public void screenSyncsCacheState() throws Exception {
        Host.bindable();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath("song1.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A map saved by an earlier run: the track downloaded, its mark cleared while offline.
        writeCache("audio_cache.dat", SONG1, file.getPath(), false);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);

        ActivityController<Radio247818> screen = Robolectric.buildActivity(Radio247818.class).setup();
        // The first pass may run before the saved map is loaded: the user returns to the screen.
        Host.until(() -> cache.hasItem(SONG1));
        screen.pause().stop().restart().resume();
        Host.until(() -> cache.isCached(SONG1));

        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        screen.pause().stop().restart().resume();
        Host.until(() -> !cache.isCached(SONG1));
        assertTrue(file.exists());

        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(file.delete());
        screen.pause().stop().restart().resume();
        Host.until(() -> cache.getItem(SONG1).state == CacheItem.CacheState.NONE);
    }

    /** Host set-up: the device's active network. */
    private static void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
    }

    private static void command(String action, String url) {
        Host.app().startService(new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    private static AudioCacheService downloaded(String url) {
        command("DOWNLOAD", url);
        Host.until(() -> Host.service(AudioCacheService.class).isCached(url));
        return Host.service(AudioCacheService.class);
    }

    /** Writes a one-entry cache file in the format the app saves (a DOWNLOADED track at path). */
    private static void writeCache(String name, String url, String path, boolean cached) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath(url, path);
        map.setDownloaded(url, cached);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = Host.app().openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }
}
