package com.pritafen.arabicmusic;

/**
 * Hands the fetched track info for one item back to its owner.
 */
final class TrackInfoLoadListener implements TrackInfoFetcher.FetchListener {
    final Radio247820 owner;
    final AudioItem item;

    TrackInfoLoadListener(Radio247820 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo2) {
        Radio247820.access$3100(owner, item, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the raw string as lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = str;
        }
    }
}
