/*
 * Handles one SET_DOWNLOADED intent at a time on the IntentService worker thread and answers with
 * a local broadcast carrying the KEY. The map it edits may be the very object AudioCacheService
 * has registered, so the registry sees the change as well as the file. AudioCacheSaver.writeFile
 * does the save, holding that class's lock alongside any other save.
 */
package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one saved in that file, else a new one. KEY is
 * marked downloaded at PATH, and the map is saved. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.pritafen.arabicmusic.";
    private static final String EXTRA_KEY = P + "extra.KEY";
    private static final String EXTRA_PATH = P + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";
    // Not R.id.audio_download_notification: that one belongs to AudioCacheService.
    private static final int NOTIFICATION_ID = 24782;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, sharing AudioCacheSaver's helper and channel but with
        // its own notification id.
        AudioCacheSaver.startForegroundNotice(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped with no broadcast at all.
        if (intent == null || !(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The key goes on every reply so a receiver can match it to its request; the action is set
        // per branch below.
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        // A missing or empty extra cancels before any map is read or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcastIntent.setAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = AudioCacheLoader.readFile(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Each setter creates the entry if missing, which may evict the least recently
                // used entry and delete its file; setPath also derives fileName from the path.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, map);
                broadcastIntent.setAction(P + "AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.putExtra(EXTRA_PATH, path);
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            } catch (IOException e) {
                // Covers a file that fails the format check in readFrom as well as a failed write.
                broadcastIntent.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
