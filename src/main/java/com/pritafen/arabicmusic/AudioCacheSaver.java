package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that internal file.
 * It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.pritafen.arabicmusic.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    // Not R.id.audio_download_notification: that one belongs to AudioCacheService.
    private static final int NOTIFICATION_ID = 24781;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        if (map == null) {
            // Nothing registered under that name: nothing to write.
            action = P + "AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                action = P + "AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = P + "AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map to the internal file atomically: into filename + ".tmp", then renamed over
     * the file. Saves of any file are done one at a time.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (AudioCacheSaver.class) {
            String tempName = filename + ".tmp";
            File temp = context.getFileStreamPath(tempName);
            try {
                FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    map.writeTo(out);
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to replace " + filename);
                }
            } catch (IOException e) {
                temp.delete();
                throw e;
            }
        }
    }

    /**
     * From Android O on, a service started with startForegroundService must call startForeground
     * within a few seconds. The "audio_cache" channel is created by AudioCacheService.
     */
    static void startForegroundNotice(android.app.Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
    }
}
