package com.pritafen.arabicmusic;

/**
 * One entry of the audio cache: the source URL (also the key of its AudioCacheMap), the name and
 * path of the downloaded file, whether that file is downloaded, a progress value and the state
 * shown for the track.
 */
public class CacheItem {

    /**
     * The constant names are broadcast as the STATUS extra, so they are part of the protocol.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url = "";
    // The file name in the cache directory, and the full path of the file.
    public String fileName = "";
    public String path = "";
    // True while the downloaded file is present.
    public boolean cached;
    public int size;
    public CacheState state = CacheState.NONE;

    /**
     * Returns a new item with state NONE, no downloaded flag and empty strings.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
