package com.pritafen.arabicmusic;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The URL to CacheItem map of one cache file. Entries are kept in least-recently-used order; above
 * maxEntries the oldest are dropped and their downloaded files deleted off the main thread.
 * Used from the main, AsyncTask and saver threads, so every access is synchronized. Callbacks are
 * called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean isSuccessful);
    }

    // Compared by identity only: the map a service holds before it has a real one.
    public static final AudioCacheMap EMPTY =
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    // "ACM1": first int of a saved map.
    private static final int FORMAT_MAGIC = 0x41434d31;

    private static volatile String directory = "";

    public volatile CacheSession.CacheStatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    private final int maxEntries;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the audio folder: getExternalFilesDir(null)/audio_cache, or getFilesDir()/audio_cache
     * when there is no external storage.
     */
    public static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the path a download of this URL is written to: the audio folder plus a name made of
     * a hash of the URL and its last path segment, e.g. ".../audio_cache/1a2b3c4d_song.mp3".
     */
    public synchronized String createPath(String url) {
        String base = "";
        if (url != null) {
            String segment = Uri.parse(url).getLastPathSegment();
            if (segment != null) {
                base = segment.replaceAll("[^A-Za-z0-9._-]", "_");
                if (base.length() > 64) {
                    base = base.substring(base.length() - 64);
                }
            }
        }
        if (base.length() == 0) {
            base = "audio";
        }
        String prefix = String.format(Locale.US, "%08x", (url != null) ? url.hashCode() : 0);
        String name = prefix + "_" + base;
        // Another URL with the same hash and segment gets a numbered name.
        for (int n = 2; isNameUsedByOther(url, name); n++) {
            name = prefix + "_" + n + "_" + base;
        }
        return new File(directory, name).getPath();
    }

    private boolean isNameUsedByOther(String url, String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName) && !item.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * Returns "" (not null) for an unknown key.
     */
    public synchronized String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.path : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.fileName : "";
    }

    // The setters create a missing entry, and every change is reported to statusCallback.

    public void setStatus(String key, CacheItem.CacheState state) {
        if (key == null || key.length() == 0 || state == null) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        synchronized (this) {
            obtain(key, evicted).state = state;
        }
        changed(key, state, evicted);
    }

    public void setSize(String key, int size) {
        if (key == null || key.length() == 0) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            item.size = size;
            state = item.state;
        }
        changed(key, state, evicted);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        if (key == null || key.length() == 0 || state == null) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            item.size = size;
            item.state = state;
        }
        changed(key, state, evicted);
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key == null || key.length() == 0) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            item.cached = downloaded;
            state = item.state;
        }
        changed(key, state, evicted);
    }

    public void setPath(String key, String path) {
        if (key == null || key.length() == 0) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            item.path = (path != null) ? path : "";
            item.fileName = new File(item.path).getName();
            state = item.state;
        }
        changed(key, state, evicted);
    }

    /**
     * Adds the other map's entries. The other map holds the newer state and wins, unless only this
     * map's entry is cached.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> taken = new ArrayList<CacheItem>();
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (CacheItem item : entries) {
                CacheItem mine = items.get(item.url);
                if (mine == null || !mine.cached || item.cached) {
                    items.put(item.url, item);
                    taken.add(item);
                }
            }
            evictOverflow(evicted);
        }
        deleteFiles(evicted);
        for (CacheItem item : taken) {
            notifyChanged(item.url, item.state);
        }
    }

    /**
     * Writes the entries, least recently used first. The stream is flushed, not closed.
     */
    public void writeTo(OutputStream out) throws IOException {
        List<CacheItem> entries = snapshot();
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FORMAT_MAGIC);
        data.writeInt(entries.size());
        for (CacheItem item : entries) {
            data.writeUTF(item.url);
            data.writeUTF(item.fileName);
            data.writeUTF(item.path);
            data.writeBoolean(item.cached);
            data.writeInt(item.size);
            data.writeUTF(item.state.name());
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo. A download that was running is queued again and a track that
     * was playing is stopped. The map has no callbacks.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FORMAT_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.url = data.readUTF();
            item.fileName = data.readUTF();
            item.path = data.readUTF();
            item.cached = data.readBoolean();
            item.size = data.readInt();
            String stateName = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(stateName);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            switch (item.state) {
                case DOWNLOADING:
                    item.state = CacheItem.CacheState.QUEUED;
                    break;
                case PLAYING:
                case STREAMING:
                case PAUSED:
                    item.state = CacheItem.CacheState.STOPPED;
                    break;
                default:
                    break;
            }
            map.items.put(item.url, item);
        }
        return map;
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> entries = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            entries.add(copy(item));
        }
        return entries;
    }

    // Called with the lock held. A new entry may push older ones out; they are added to evicted.
    private CacheItem obtain(String key, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            items.put(key, item);
            evictOverflow(evicted);
        }
        return item;
    }

    private void evictOverflow(List<CacheItem> evicted) {
        while (items.size() > maxEntries && !items.isEmpty()) {
            String eldest = items.keySet().iterator().next();
            evicted.add(items.remove(eldest));
        }
    }

    private void changed(String key, CacheItem.CacheState state, List<CacheItem> evicted) {
        deleteFiles(evicted);
        notifyChanged(key, state);
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        CacheSession.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    // The downloaded files of evicted entries are deleted on a background thread; the result goes
    // to the deleteCallback in place when the deletion runs.
    private void deleteFiles(List<CacheItem> evicted) {
        for (final CacheItem item : evicted) {
            if (item.cached && item.path.length() > 0) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(item.path);
                        boolean isSuccessful = !file.exists() || file.delete();
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onFileDeleted(item.url, item.path, isSuccessful);
                        }
                    }
                });
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.url = item.url;
        result.fileName = item.fileName;
        result.path = item.path;
        result.cached = item.cached;
        result.size = item.size;
        result.state = item.state;
        return result;
    }
}
