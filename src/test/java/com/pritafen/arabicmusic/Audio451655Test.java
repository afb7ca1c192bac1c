/*
 * Drives the Audio451655 screen under Robolectric through its player controls and its set-as-sound
 * menu. setUp makes every track report a length of one hour, launches the screen and waits until
 * the list shows three rows, so that each test starts with a laid-out playlist. Tests act through
 * clicks, menu items and context items, and then poll with Host.until until the playback service
 * or the broadcasts catch up. The ringtone test walks the write-settings dialog, the settings
 * screen and the storage permission in that order before any SetRingtoneService reply arrives.
 * tearDown destroys the screen so its receivers do not outlive the test.
 */
package com.pritafen.arabicmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The jobs only the launcher screen has: its player controls (next, previous, seek, repeat and
 * shuffle) and setting a track as ringtone, notification sound or alarm.
 */
@RunWith(RobolectricTestRunner.class)
// Host: Activity's own managed dialogs (shown, removed, saved and shown again after recreation), as on a device.
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class Audio451655Test {

    /**
     * With this prefix, S + "RINGTONE_SET" and S + "ERROR" equal SetRingtoneService's reply
     * actions.
     */
    private static final String S = "com.pritafen.arabicmusic.SetRingtoneService.";

    /**
     * Kept so tearDown can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<Audio451655> screen;
    private Audio451655 a;

    @Before
    public void setUp() {
        Host.boot();
        // Each track reports 3,600,000 ms (one hour) with no preparation delay, so a seek to 1:30
        // stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Host.bindable();
        screen = Robolectric.buildActivity(Audio451655.class).setup();
        a = screen.get();
        // findViewHolderForAdapterPosition in highlighted needs the rows laid out, so the tests
        // wait for three children here.
        Host.until(() -> list().getChildCount() == 3);
    }

    /** The user leaves the screen, so that its receivers do not hear the next test (LocalBroadcastManager is one per JVM). */
    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** A fresh launch plays the first track; next and previous change the track and its highlight; the seek bar seeks. */
    @Test
    public void nextPreviousAndSeek() {
        // The first track plays without any click.
        Host.until(() -> now().equals("Listening to Track One") && audio().isPlaying());
        click(R.id.next);
        Host.until(() -> now().equals("Listening to Track Two") && audio().isPlaying());
        assertTrue(highlighted(1) && !highlighted(0));
        click(R.id.prev);
        Host.until(() -> now().equals("Listening to Track One") && audio().isPlaying());
        assertTrue(highlighted(0) && !highlighted(1));

        SeekBar seek = a.findViewById(R.id.seekbar);
        assertTrue(seek.isEnabled());
        // The change listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 90000, true);   // the user drags to 1:30
        Host.idle();
        assertEquals(90000, audio().getPosition());
        // 90000 ms gives 90 seconds, 0 hours, 1 minute and 30 seconds, so the label reads "1:30"
        // and not the hour form.
        assertEquals("1:30", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
    }

    /** The repeat and shuffle indicators cycle the modes with their toasts; the menu sets them too and shows them checked. */
    @Test
    public void repeatAndShuffle() {
        Host.until(() -> audio().isPlaying());
        // The i-th click is expected to give the i-th toast, mode and icon, so three clicks cycle
        // from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getRepeatMode());
            // The icon is compared by the resource id its drawable was created from; ALL_TRACKS
            // and OFF share one icon.
            assertEquals(icons[i], shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio().getPlayOrder());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, audio().getPlayOrder());

        // The toast log is cleared so that the count below covers only the menu choices, which
        // must set the modes without a toast.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio().getPlayOrder());
        assertEquals(0, ShadowToast.shownToastCount());
        // The menu is rebuilt so that its checked states are read again from the current modes;
        // idle lets the rebuild run.
        a.invalidateOptionsMenu();
        Host.idle();
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * A track becomes the ringtone through the write-settings and storage permission steps;
     * with both held, notification sound and alarm go straight to SetRingtoneService, and the live
     * stream is refused with its message, starting no SetRingtoneService.
     */
    @Test
    public void setAsRingtoneNotificationAndAlarm() throws IOException {
        // Mounted storage lets SetRingtoneService create the public ringtones, notifications and
        // alarms folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering this provider under the "media" authority sends the service's delete and
        // insert calls to it, and media.row reads the rows back.
        Host.MediaStoreProvider media = Robolectric.setupContentProvider(Host.MediaStoreProvider.class, "media");
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        // Write-settings starts out denied, so the first request has to go through the explanation
        // dialog.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Both actions are recorded so that an ERROR reply would fail the action check below
        // instead of hanging.
        List<Intent> got = Host.record(S + "RINGTONE_SET", S + "ERROR");

        // Type 1 (ringtone) for row 1, whose asset is track2.wav according to the copies table.
        a.onContextItemSelected(Host.contextItem(1, 1));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The dialog's positive button opens the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The user allows it in the system's settings screen and comes back
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the permission allowed makes the screen request storage
        // permission next.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(storage.requestedPermissions);
        // The permission is granted both in the shadow and through the callback, which lets the
        // first SetRingtoneService start.
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.until(() -> got.size() == 1);

        // With both permissions held, notification (type 2) and alarm (type 3) for row 0 start the
        // service without any dialog.
        a.onContextItemSelected(Host.contextItem(2, 0));
        a.onContextItemSelected(Host.contextItem(3, 0));
        // Three replies in total: one for the ringtone and one each for these two.
        Host.until(() -> got.size() == 3);
        for (Intent answer : got) assertEquals(S + "RINGTONE_SET", answer.getAction());
        // Each default sound names a copy of its track in the matching public folder.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[][] copies = {{Environment.DIRECTORY_RINGTONES, "track2.wav"}, {Environment.DIRECTORY_NOTIFICATIONS, "track1.wav"},
                {Environment.DIRECTORY_ALARMS, "track1.wav"}};
        for (int i = 0; i < types.length; i++) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(copies[i][0]), copies[i][1]);
            // Each type's default URI must lead to a row whose DATA path is the copy in that
            // type's folder, and the copy must match the asset byte for byte.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, types[i]);
            assertEquals(copy.getPath(), media.row(uri).getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(a.getAssets().open("Audio451655/playlist_1/" + copies[i][1]).readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        // Row 2 is the live stream; it is refused with a toast that names the ringtone type.
        a.onContextItemSelected(Host.contextItem(1, 2));
        Host.idle();
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    /** The current track's row has a coloured background and a bold title. */
    private boolean highlighted(int position) {
        // Throws if the row is not laid out; setUp waited for all three rows.
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        Typeface face = ((TextView) row.findViewById(R.id.title)).getTypeface();
        boolean bold = face != null && (face.getStyle() & Typeface.BOLD) != 0;
        // The bold title and the ColorDrawable background must agree, so a half-applied highlight
        // fails here and not as a wrong position.
        assertEquals(bold, row.getBackground() instanceof ColorDrawable);
        return bold;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String now() {
        return ((TextView) a.findViewById(R.id.track_title)).getText().toString();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static AudioService audio() {
        return Host.service(AudioService.class);
    }

}
