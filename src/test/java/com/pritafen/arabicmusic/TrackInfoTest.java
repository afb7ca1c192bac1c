package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track info, driven as a user does: long-press a row, choose "Track info" (menu group 6), wait for
 * dialog 3 "Retrieving Track Info" to give way to dialog 2 "Track Information", and read dialog 2.
 * Screens: Radio247820 (TrackInfo* helpers), Radio247823 (its own TrackInfo* helpers), Radio247819
 * and Audio451655 ($NN helpers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class TrackInfoTest {

    private static final String NL = System.getProperty("line.separator");
    private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    // Host: the AsyncTask pool; the tasks the app starts wait here until the test runs them.
    private final PausedExecutorService pool = new PausedExecutorService();

    @Before
    public void setUp() {
        Host.boot();
        Host.bindable();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        // Host: an asset's descriptor is named by its first bytes, so the test can name its tags.
        Host.nameDescriptorsByContent();
    }

    /** A live station's /7.html reaches dialog 2 as song title and listener figures. */
    @Test
    public void liveStationShowsSongAndListeners() throws Exception {
        Object[][] stations = {
                {Radio247820.class, "rabat", "Rabat Radio", "Rabat - Live", "Live from Rabat"},
                {Radio247823.class, "baghdad", "Baghdad Radio", "Baghdad - Live", "Live from Baghdad"},
                {Radio247819.class, "beirut", "Beirut Radio", "Beirut - Live", "Live from Beirut"}};
        for (Object[] st : stations) {
            // Two other listeners are tuned in.
            listen((String) st[1]);
            listen((String) st[1]);
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) st[0]).get();
            trackInfo(screen, 0);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(pool.runAll() > 0);
            assertEquals(screen.getClass().getSimpleName(), Arrays.asList(st[2] + NL + NL + st[3], "", "", "",
                    "Status: online" + NL + "Listeners: 2 (2 unique)" + NL + "Peak listeners: 2" + NL
                            + "Max listeners: 100" + NL + "Bitrate: 128 kbps", st[4]), shown());
        }
    }

    /** An unusable /7.html is remembered as the last bad URL and not fetched again. */
    @Test
    public void unusableStatusPageIsRememberedAndNotFetchedAgain() {
        ActivityController<Radio247819> c = open(Radio247819.class);
        List<String> titleAndDescription = Arrays.asList("Silent Station 1", "", "", "", "", "A station without a status page");
        trackInfo(c.get(), 1);
        assertTrue(pool.runAll() > 0);
        assertEquals(titleAndDescription, shown());
        assertEquals("http://localhost:8047/nostatus1/stream", saved(c).getString("LastBad7Html"));

        ok();
        trackInfo(c.get(), 1);
        assertFalse(pool.hasQueuedTasks());
        assertEquals(titleAndDescription, shown());
    }

    /** The tag task's artist, album and year of an asset and of remote files reach dialog 2. */
    @Test
    public void tagsOfAssetAndRemoteFilesReachTheDialog() throws Exception {
        tags(Host.asset("track1.wav"), "Fairuz", "Ya Tayr", "1969");
        tags(DataSource.toDataSource("http://localhost:8047/files/song2.mp3", new HashMap<String, String>()),
                "Umm Kulthum", "Enta Omri", "1964");
        tags(DataSource.toDataSource("http://localhost:8047/files/song3.mp3", new HashMap<String, String>()),
                "Nazem al-Ghazali", "Fog el Nakhal", "1957");

        Object[][] tracks = {
                {Audio451655.class, 0, "Track One", "Fairuz", "Ya Tayr", "1969", "A short quiet tone"},
                {Radio247820.class, 1, "Song Two", "Umm Kulthum", "Enta Omri", "1964", "A downloadable song"},
                {Radio247823.class, 1, "Song Three", "Nazem al-Ghazali", "Fog el Nakhal", "1957", "A downloadable song"}};
        for (Object[] t : tracks) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) t[0]).get();
            trackInfo(screen, (Integer) t[1]);
            assertTrue(pool.runAll() > 0);
            assertEquals(Arrays.asList(t[2], t[3], t[4], t[5], "", t[6]), shown());
        }
    }

    /**
     * An asset the retriever cannot open shows title and description only, with no tags left
     * over from the track looked up before; dialog 3 shown with no pending track closes with the
     * "unable to get track info" toast on each helper family.
     */
    @Test
    public void unreadableAssetAndNoPendingTrackTakeTheErrorPaths() throws Exception {
        tags(Host.asset("track1.wav"), "Fairuz", "Ya Tayr", "1969");
        ShadowMediaMetadataRetriever.addException(Host.asset("track2.wav"), new IllegalArgumentException("cannot open"));
        Audio451655 audio = open(Audio451655.class).get();
        trackInfo(audio, 0);
        pool.runAll();
        assertEquals("Fairuz", shown().get(1));
        ok();
        trackInfo(audio, 1);
        assertTrue(pool.runAll() > 0);
        assertEquals(Arrays.asList("Track Two", "", "", "", "", "Another short quiet tone"), shown());
        ok();

        for (Activity screen : Arrays.asList(audio, open(Radio247820.class).get(), open(Radio247819.class).get())) {
            ShadowToast.reset();
            // As the system re-shows a managed dialog 3 (after a restore) when no track is pending.
            screen.showDialog(3);
            Host.idle();
            assertFalse(pool.hasQueuedTasks());
            assertEquals(screen.getClass().getSimpleName(), "Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Cancelling dialog 3 cancels the task; after a rotation dialog 2 comes back with its text and scroll. */
    @Test
    public void cancelStopsTheTaskAndRotationKeepsDialog2() {
        ActivityController<Radio247820> c = open(Radio247820.class);
        trackInfo(c.get(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        pool.runAll();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        trackInfo(c.get(), 0);
        pool.runAll();
        List<String> text = shown();
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());

        Dialog before = ShadowDialog.getLatestDialog();
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(text, shown());
        Dialog back = ShadowDialog.getLatestDialog();
        assertTrue(back != before && !before.isShowing());
        assertEquals(40, ((ScrollView) back.findViewById(R.id.scrollview)).getScrollY());
    }

    // ---- driving the screens as a user and as the system ----

    private <A extends Activity> ActivityController<A> open(Class<A> screen) {
        ActivityController<A> c = Robolectric.buildActivity(screen).setup();
        // Start-up tasks (cache sync) run as they would.
        pool.runAll();
        Host.idle();
        return c;
    }

    /** Long-press the row and choose "Track info" (group 6, item id = row) from its context menu. */
    private static void trackInfo(Activity screen, final int row) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        Host.until(() -> list.getChildCount() > row);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6 && "Track info".equals(item.getTitle().toString())) {
                assertEquals(row, item.getItemId());
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /**
     * Waits for dialog 2 (dialog 3 gone) and reads its rows: title, artist, album, year, shoutcast,
     * description ("" = hidden).
     */
    private static List<String> shown() {
        Host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        for (int id : FIELDS) {
            TextView t = d.findViewById(id);
            rows.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return rows;
    }

    /** Closes dialog 2 with its button. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static Bundle saved(ActivityController<?> c) {
        Bundle out = new Bundle();
        c.saveInstanceState(out);
        return out;
    }

    // ---- host set-up: the outside world and the media retriever ----

    /** Another listener tunes in to the station (its status page counts the streams served). */
    private static void listen(String station) throws IOException {
        InputStream in = new URL("http://localhost:8047/" + station + "/stream").openStream();
        try {
            while (in.read(new byte[4096]) != -1) {
                // the whole stream
            }
        } finally {
            in.close();
        }
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }



    /**
     * Host: Robolectric's ShadowActivity keeps managed dialogs in a map of its own (prepared only when
     * first created, not dismissed by removeDialog, not saved across recreation); this lets
     * Activity's own managed-dialog code run instead, as on a device.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, real).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
