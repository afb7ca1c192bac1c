package com.pritafen.arabicmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification sound and alarm, started as Audio451655 starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String S = "com.pritafen.arabicmusic.SetRingtoneService.";

    /** Host: the media store, as far as RingtoneManager needs it (rows and their MIME type). */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private MediaStoreProvider media;
    private List<Intent> got;

    @Before
    public void setUp() {
        app = Host.app();
        Host.boot();
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        got = Host.record(S + "RINGTONE_SET", S + "ERROR");
    }

    @Test
    public void setsEachDefaultSoundToTheCopiedFileAndRefusesALiveStream() throws IOException {
        Playlist audio = playlist("Audio451655/playlist_1", R.array.Audio451655_track_files,
                R.array.Audio451655_track_titles, R.array.Audio451655_track_descriptions, R.array.Audio451655_track_types);
        byte[] track = read(app.getAssets().open("Audio451655/playlist_1/track1.wav"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            assertEquals(S + "RINGTONE_SET", set(audio.getItem(0), audio.audioFolder, types[i]));
            File copied = new File(media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))
                    .getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copied.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copied.toPath()));
        }

        Playlist radio = playlist("Radio247818/radio_playlist_3", R.array.Radio247818_track_files,
                R.array.Radio247818_track_titles, R.array.Radio247818_track_descriptions, R.array.Radio247818_track_types);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", set(radio.getItem(0), radio.audioFolder, RingtoneManager.TYPE_RINGTONE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** As Audio451655 starts the service; the action of its answer. */
    private String set(AudioItem item, String folder, int type) {
        got.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        app.startService(intent);
        Host.until(() -> !got.isEmpty());
        assertTrue(got.size() == 1);
        return got.get(0).getAction();
    }

    private Playlist playlist(String folder, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.audioFolder = folder;
        expander.addTracks(app, files, titles, descriptions, types);
        return expander.build();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
