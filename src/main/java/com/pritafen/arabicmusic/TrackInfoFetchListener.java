package com.pritafen.arabicmusic;

/**
 * Receives the result of a track information fetch.
 */
final class TrackInfoFetchListener implements StreamMetadataTask.LoadListener {

    final Radio247823 outer;
    final AudioItem item;

    TrackInfoFetchListener(Radio247823 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult track) {
        // update UI with the newly
        // arrived station data
        outer.showTrackInfoAsync(item, track);
    }

    /**
     * Called when the fetch failed.
     * 
     * @param html the stream URL the fetch was started with
     * @param reason the reason for failure
     */
    @Override
    public final void onError(final String html, final int reason) {
        // Only reasons -3 and -1 keep the URL; any other reason is dropped, and nothing reaches
        // the UI from here.
        if (reason == -3 || reason == -1) {
            // keep the stream URL in Radio247823
            outer.lastBadHtml = html;
        }
    }
}
