package com.pritafen.arabicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's internal files (FILENAME, e.g. "audio_cache.dat" or an older
 * "<Activity>_cache.dat"), publishes the map with AudioCacheService.registerCache and then
 * broadcasts LOADED. MERGE_AND_DELETE is passed back unchanged.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.pritafen.arabicmusic.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(P + "AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = readFile(this, filename);
            if (map == null) {
                broadcast(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            } else {
                // The service reads the map from the registry when LOADED arrives.
                AudioCacheService.registerCache(filename, map);
                broadcast(P + "AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        } catch (IOException e) {
            broadcast(P + "AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    /**
     * Returns the map saved in the internal file, or null when there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
