/*
 * Copies a non-live audio item into the public folder that matches the requested sound type and
 * makes that copy the default sound. onHandleIntent checks the intent's extras, runs the whole job
 * on the service's worker thread through setRingtone, and turns its result or any IOException or
 * RuntimeException into one local broadcast. setRingtone does its steps in a fixed order: choose
 * the folder, derive the file name, open a source stream (asset, cached file or network), copy it,
 * replace the media-store row for that path, and then set the default. Any step that cannot go on
 * returns false.
 */
package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm. The audio (an asset
 * under the playlist folder, the cached download or the remote file) is copied to the public
 * ringtones, notifications or alarms folder, registered with the media store and handed to
 * RingtoneManager. Answers with a local RINGTONE_SET or ERROR broadcast; live streams are refused.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys that onHandleIntent reads; callers must use exactly these strings.
     */
    static final String AUDIO_ITEM = "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.pritafen.arabicmusic.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two reply actions; each handled intent sends exactly one of them.
     */
    static final String RINGTONE_SET = "com.pritafen.arabicmusic.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.pritafen.arabicmusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setRingtone returns true, so a null intent, a missing item, url or
        // type, a live stream or a thrown exception all end in the ERROR broadcast.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // An absent type counts as a ringtone; any value other than notification or alarm also
            // goes to the ringtones folder.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A live stream has no end, so it cannot be copied.
            if (item != null && item.url != null && item.type != null && !item.type.isLive()) {
                try {
                    done = setRingtone(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    // Catching RuntimeException as well means a failed media-store or settings
                    // call is reported as ERROR instead of ending the worker thread.
                    done = false;
                }
            }
        }
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? RINGTONE_SET : ERROR));
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        // The folder follows the type, for example TYPE_ALARM leads to the public alarms
        // directory.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs creates any missing parent folders; if the folder can still not be made, nothing
        // is copied.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The file keeps the last path segment of the asset name or URL, without a query.
        String name = Uri.parse(item.url).getLastPathSegment();
        // A URL whose path has no segment gives null here.
        if (name == null || name.length() == 0) {
            return false;
        }
        // FileOutputStream truncates an existing file of this name, so setting the same track
        // again overwrites the earlier copy.
        File file = new File(dir, name);

        InputStream in;
        // For assets the path is folder plus url, for example folder "Audio451655/playlist_1" and
        // url "track1.wav" open "Audio451655/playlist_1/track1.wav".
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.url);
        } else {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // An empty path means no registered cache or no cached entry; the exists check below
            // also falls back to the network when the recorded file has been deleted.
            String cachedPath = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : "";
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                in = new FileInputStream(cachedPath);
            } else {
                in = new URL(item.url).openStream();
            }
        }
        // The nested finally blocks close the output before the input, and they close the input
        // even when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at the end of the stream, and only the n bytes it filled
                // are written.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension that MimeTypeMap does not know gives null, which is stored as audio/mpeg.
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Without a title, the row is named by the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy of the same file is replaced.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        // If the insert returns null, the default sound is not changed and the reply is ERROR.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            return false;
        }
        // The new row's content URI becomes the default for the type; writing this setting needs
        // the write-settings permission that the screen asks for first.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
