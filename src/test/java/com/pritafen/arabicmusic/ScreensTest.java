/*
 * Runs each user-facing test once per screen, with the screen class name, expected title,
 * expandable flag and expected rows supplied by screens(). Every test builds activities through
 * build(), which records each controller in built so that tearDown can close them all. Host is
 * used to boot the app, make services bindable, wait on conditions and reach the running
 * AudioService. The private helpers read the screen back the way a user sees it: each laid-out
 * RecyclerView row becomes "title: description", and buttons, text lines, toasts and dialogs are
 * checked after Host.until has waited for the condition.
 */
package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the nine screens, driven as a user drives them; each test runs over every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// Host: Activity's own managed dialogs (shown, removed, saved and shown again after recreation), as on a device.
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class ScreensTest {

    /**
     * Package prefix used both to load screen classes by name and to build intent action and extra
     * names, e.g. P + "audio.action.PLAY".
     */
    private static final String P = "com.pritafen.arabicmusic.";

    /**
     * The name pattern "{0}" labels each run with its screen class; the rows arrays are compared
     * in order and by exact text, so each must match the adapter's order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Screen, title, expandable, rows as the user sees them (an expandable list after expansion)
        return Arrays.asList(new Object[][]{
                {"Audio451655", "Arabic Songs", false, new String[]{"Track One: A short quiet tone", "Track Two: Another short quiet tone", "Alexandria Radio: Live from Alexandria"}},
                {"Radio247817", "Radio 1", true, new String[]{"Cairo Radio: A playlist of Arabic stations", "Beirut Radio: A playlist of Arabic stations", "Tarab Radio: Classic tarab around the clock"}},
                {"Radio247818", "Radio 2", false, new String[]{"Cairo Radio: Live from Cairo", "Song One: A downloadable song"}},
                {"Radio247819", "Radio 3", false, new String[]{"Beirut Radio: Live from Beirut", "Silent Station 1: A station without a status page"}},
                {"Radio247820", "Radio 4", false, new String[]{"Rabat Radio: Live from Rabat", "Song Two: A downloadable song"}},
                {"Radio247821", "Radio 5", true, new String[]{"Rabat Radio: A playlist of Maghreb stations", "Tunis Radio: A playlist of Maghreb stations", "Tunis Radio: Live from Tunis"}},
                {"Radio247822", "Radio 6", false, new String[]{"Dubai Radio: Live from Dubai", "Amman Radio: Live from Amman"}},
                {"Radio247823", "Radio 7", false, new String[]{"Baghdad Radio: Live from Baghdad", "Song Three: A downloadable song"}},
                {"Radio247824", "Radio 8", false, new String[]{"Doha Radio: Live from Doha", "Silent Station 2: A station without a status page"}},
        });
    }

    private final String screen;
    private final String title;
    private final boolean expandable;
    private final List<String> rows;
    /**
     * Every controller made by build(); a test that destroys one itself must remove it first, or
     * tearDown would take it through its lifecycle a second time.
     */
    private final List<ActivityController<? extends Activity>> built = new ArrayList<>();

    public ScreensTest(String screen, String title, boolean expandable, String[] rows) {
        this.screen = screen;
        this.title = title;
        this.expandable = expandable;
        this.rows = Arrays.asList(rows);
    }

    @Before
    public void setUp() {
        Host.boot();
        // Host set-up: Robolectric's MediaPlayer prepares every data source at once, an hour long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Host.bindable();
    }

    /** The user leaves the screens, so that their receivers do not hear the next test (LocalBroadcastManager is one per JVM). */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : built) c.pause().stop().destroy();
    }

    /** The launcher's drawer lists the nine screens; choosing one opens it, showing its list. */
    @Test
    public void open() throws Exception {
        Activity launcher = build(Audio451655.class, null).get();
        ListView drawer = launcher.findViewById(R.id.navigation_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.add(drawer.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Arabic Songs", "Radio 1", "Radio 2", "Radio 3", "Radio 4", "Radio 5", "Radio 6", "Radio 7", "Radio 8"), titles);

        // Clicks the drawer entry at the title's index, e.g. "Radio 3" is position 3.
        shadowOf(drawer).performItemClick(titles.indexOf(title));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Activity a = launcher;
        // Audio451655 is the launcher itself, so choosing its own entry starts no new activity.
        if (launcher.getClass() == screenClass()) {
            assertNull(started);           // the launcher is already showing
        } else {
            assertEquals(screenClass().getName(), started.getComponent().getClassName());
            a = build(screenClass(), started).get();
        }
        final Activity shown = a;
        Host.until(() -> rows(shown).equals(rows));
        assertEquals(title, shown.getTitle().toString());
    }

    /** A tapped row plays; the controls and the now-playing line follow pause, resume and stop. */
    @Test
    public void playPauseResumeStop() throws Exception {
        Activity a = show().get();
        // The last row is chosen, e.g. index 2, "Alexandria Radio", on Audio451655.
        int last = rows.size() - 1;
        row(a, last).performClick();
        // The tap starts the service; the most recently started service intent is the one it sent.
        Intent play = last(shadowOf(Host.app()).getAllStartedServices());
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(last, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Both the visible pause button and the service's playing state must hold before the
        // checks below.
        Host.until(() -> shows(a, R.id.pause) && audio().isPlaying());
        assertFalse(shows(a, R.id.play));
        // rowTitle cuts the description off, e.g. "Alexandria Radio: Live from Alexandria" gives
        // "Alexandria Radio".
        assertEquals("Listening to " + rowTitle(last), text(a, R.id.track_title));
        assertTrue(adapter(a).getItem(last).isSameAs(audio().getCurrentItem()));

        a.findViewById(R.id.pause).performClick();
        Host.until(() -> shows(a, R.id.play) && !shows(a, R.id.pause));
        assertTrue(audio().isPaused());
        a.findViewById(R.id.play).performClick();
        Host.until(() -> shows(a, R.id.pause) && !shows(a, R.id.play));
        assertTrue(audio().isPlaying());

        // Some layouts carry a stop view and others only a stop menu item; whichever exists is
        // used.
        if (a.findViewById(R.id.stop) != null) a.findViewById(R.id.stop).performClick();
        else shadowOf(a).clickMenuItem(R.id.stop);
        Host.until(() -> shows(a, R.id.play) && !shows(a, R.id.pause));
        assertTrue(audio().isStopped());
        assertFalse(text(a, R.id.track_title).startsWith("Listening to"));
    }

    /** Opening the screen while another screen's station plays leaves that station playing. */
    @Test
    public void otherStationKeepsPlaying() throws Exception {
        // Opens a different screen that starts playing by itself: Radio247818, or Radio247822 when
        // Radio247818 is the screen under test, so the two never coincide.
        build(screen.equals("Radio247818") ? Radio247822.class : Radio247818.class, null);
        Host.until(() -> audio().isPlaying());
        Playlist playing = audio().getPlaylist();

        show();
        // The very same playlist object must still be in the service after the screen under test
        // opens.
        assertSame(playing, audio().getPlaylist());
        assertTrue(audio().isPlaying());
    }

    /** Shuffle chosen from the menu holds when the screen is opened again in a new session. */
    @Test
    public void shuffleHoldsInNewSession() throws Exception {
        ActivityController<? extends Activity> first = show();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        // Taken out of built so that tearDown does not destroy it again.
        built.remove(first);
        first.pause().stop().destroy();
        // Destroying the service and making it bindable again gives a new session, so the shuffle
        // choice must survive outside that service instance.
        Host.destroy(AudioService.class);
        Host.bindable();

        show();
        // The playlist arrives asynchronously; the play order is read only once it is there.
        Host.until(() -> audio().getPlaylist() != null);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio().getPlayOrder());
    }

    /** Go-to-current-track tells that there is none and leaves the list. */
    @Test
    public void gotoCurrentTrack() throws Exception {
        Activity a = show().get();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertEquals(rows, rows(a));
    }

    /** Refresh (expandable lists only) shows the spinner until the freshly expanded list replaces the shown one. */
    @Test
    public void refresh() throws Exception {
        Activity a = show().get();
        // Null on screens whose toolbar has no refresh item, which is what non-expandable screens
        // must show.
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        if (!expandable) {
            assertNull(refresh);
            return;
        }
        AudioItem before = adapter(a).getItem(0);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The spinner is the expanded action view, present straight after the click.
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        // A different item object in row 0 with the same row text proves the list was replaced,
        // not merely redrawn.
        assertNotSame(before, adapter(a).getItem(0));
        assertEquals(rows, rows(a));
    }

    /** Share a row from the context menu and the playing track from the action bar: ACTION_SEND with title and link. */
    @Test
    public void share() throws Exception {
        Activity a = show().get();
        AudioItem item = adapter(a).getItem(0);
        // Remote items add their URL after a space; local ones give just "Listening to " and the
        // title.
        String text = "Listening to " + item.title + (item.isRemote() ? " " + item.url : "");
        // Context item group 4 is share, and its item id is the row position.
        a.onContextItemSelected(Host.contextItem(4, 0));
        assertSent(text, shadowOf(a).getNextStartedActivity());

        row(a, 0).performClick();
        Host.until(() -> audio().isPlaying());
        shadowOf(a).clickMenuItem(R.id.share);
        assertSent(text, shadowOf(a).getNextStartedActivity());
    }

    /** Rotation keeps the list position, the now-playing line and an open track-info dialog. */
    @Test
    public void rotation() throws Exception {
        ActivityController<? extends Activity> c = show();
        // With only one and a half rows visible, scrolling to position 1 makes row 1 the first
        // completely visible row, which rotation must keep.
        shrinkToOneAndAHalfRows(c);
        Activity a = c.get();
        row(a, 0).performClick();
        Host.until(() -> shows(a, R.id.pause));
        String nowPlaying = text(a, R.id.track_title);
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(1);
        Host.until(() -> firstRow(a) == 1);
        // Group 6 is "Track info"; its dialog's title row starts with row 1's title.
        a.onContextItemSelected(Host.contextItem(6, 1));
        Host.until(() -> dialogTitle() != null);
        String info = dialogTitle();
        assertTrue(info, info.startsWith(rowTitle(1)));

        // The same controller now holds a new Activity instance, so every read below must go
        // through b.
        c.recreate();
        Activity b = c.get();
        Host.until(() -> rows(b).size() > 0 && shows(b, R.id.pause));
        assertEquals(1, firstRow(b));
        assertEquals(nowPlaying, text(b, R.id.track_title));
        // The dialog was shown again by the recreated activity, not left on the old one.
        assertEquals(b, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals(info, dialogTitle());
    }

    /** A context-menu request on an invalid index, or before any playlist, shows the screen's error and does nothing else. */
    @Test
    public void mistakenActions() throws Exception {
        // Built without show() so that a request can be made before an expandable screen has its
        // list.
        Activity a = build(screenClass(), null).get();
        if (expandable) {
            // The manager has not delivered the list yet
            a.onContextItemSelected(Host.contextItem(4, 0));
            assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        Host.until(() -> rows(a).equals(rows));
        // Earlier service starts and toasts are cleared so the checks below count only the two bad
        // requests.
        shadowOf(Host.app()).clearStartedServices();
        ShadowToast.reset();
        // rows.size() is one past the last row, for both track info (6) and share (4); together
        // they must give a single toast.
        a.onContextItemSelected(Host.contextItem(6, rows.size()));
        a.onContextItemSelected(Host.contextItem(4, rows.size()));
        Host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(Host.app()).getAllStartedServices().isEmpty());
        assertEquals(rows, rows(a));
    }

    // --- the screen as the user sees it ---

    private ActivityController<? extends Activity> build(Class<? extends Activity> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; each controller is kept for
        // tearDown.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        built.add(c);
        return c;
    }

    private ActivityController<? extends Activity> show() throws Exception {
        ActivityController<? extends Activity> c = build(screenClass(), null);
        Host.until(() -> rows(c.get()).equals(rows));
        return c;
    }

    private Class<? extends Activity> screenClass() throws ClassNotFoundException {
        // Throws ClassCastException if the named class is not an Activity.
        return Class.forName(P + screen).asSubclass(Activity.class);
    }

    private String rowTitle(int i) {
        // Expects a ':' in every row; without one indexOf gives -1 and substring throws.
        return rows.get(i).substring(0, rows.get(i).indexOf(':'));
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> out = new ArrayList<>();
        // Only attached child views are counted, so a list taller than the screen yields just its
        // laid-out rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return out;
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and this
        // then throws.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int firstRow(Activity a) {
        // Returns -1 when no row is fully visible.
        return ((LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static PlaylistAdapter adapter(Activity a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AudioService audio() {
        return Host.service(AudioService.class);
    }


    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, it is not showing, or it has no title_text view, as with a
        // progress dialog.
        TextView t = d != null && d.isShowing() ? (TextView) d.findViewById(R.id.title_text) : null;
        return t != null ? t.getText().toString() : null;
    }

    private static void assertSent(String text, Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    /** Host set-up: a display just high enough for one and a half rows of the list, so that it scrolls. */
    private static void shrinkToOneAndAHalfRows(ActivityController<? extends Activity> c) {
        RecyclerView list = c.get().findViewById(R.id.recycler);
        float density = c.get().getResources().getDisplayMetrics().density;
        // The height to remove, in dp: list height minus one and a half rows in pixels, over the
        // density. E.g. a 1200px list, 200px rows and density 2 give (1200 - 300) / 2 = 450dp.
        int spare = (int) ((list.getHeight() - list.getChildAt(0).getHeight() * 3 / 2) / density);
        // Lowering the screen height qualifier takes effect only through the recreate below.
        RuntimeEnvironment.setQualifiers("h" + (c.get().getResources().getConfiguration().screenHeightDp - spare) + "dp");
        c.recreate();
        // The recreated activity lays out its list anew; rows must exist before the caller reads
        // them.
        Host.until(() -> ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildCount() > 0);
    }
}
