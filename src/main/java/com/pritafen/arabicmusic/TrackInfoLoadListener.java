/*
 * Hands loaded stream metadata for one item to Radio247820's showTrackInfo; on error codes -3 or
 * -1 it only stores the error string in lastBadHtml.
 */
package com.pritafen.arabicmusic;

final class TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
    final Radio247820 owner;
    final AudioItem item;

    TrackInfoLoadListener(Radio247820 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = str;
        }
    }
}
