/*
 * Hands a metadata load result for one audio item back to the owner, which displays it as track
 * info.
 */
package com.pritafen.arabicmusic;

final class Radio247822_TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
    final Radio247822 owner;
    final AudioItem item;

    Radio247822_TrackInfoLoadListener(Radio247822 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the text in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
