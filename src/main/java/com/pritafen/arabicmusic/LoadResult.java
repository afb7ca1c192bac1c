package com.pritafen.arabicmusic;

/**
 * Status of a SHOUTcast v1 station, as listed by its /7.html page:
 * currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate, songtitle.
 */
final class LoadResult {
    // Stands for "no station data"; callers compare against it by identity.
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;             // 1 = stream online, 0 = offline
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * @return the result that stands for "no station data", always the same instance
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * @return the title of the song now playing, "" if the station gives none
     */
    String getSongTitle() {
        return songTitle;
    }
}
