package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README: mvn -B -q test -Dtest=StartApp): starts the stand-in station server,
 * launches the screen the manifest names for MAIN/LAUNCHER, plays the system's part for it and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
// Host: Activity's own managed dialogs (shown, removed, saved and shown again after recreation), as on a device.
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.boot();
        // Host set-up: Robolectric's MediaPlayer prepares every data source at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Host.bindable();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView nowPlaying = screen.findViewById(R.id.track_title);
        Host.until(() -> list.getChildCount() == 3);
        // A fresh launch may start its first track: let it get going before the line is read.
        Host.until(() -> Host.service(AudioService.class).getState() != AudioService.PlaybackState.Preparing);

        String title = String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        StringBuilder out = new StringBuilder("\n== " + title + " ==\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
        }
        out.append("Now playing: ").append(nowPlaying.getText()).append('\n');
        System.out.println(out);

        assertEquals(screen.getString(R.string.Audio451655_activity_title), title);
        controller.pause().stop().destroy();
    }
}
