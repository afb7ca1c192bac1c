/*
 * Forwards a loaded result for its item to the owner's showTrackInfo. On error it keeps the error
 * text in lastBadHtml only for codes -3 and -1.
 */
package com.pritafen.arabicmusic;

final class Radio247824_TrackInfoLoadListener implements com.pritafen.arabicmusic.StreamMetadataTask.LoadListener {

    final Radio247824 owner;

    final AudioItem item;

    Radio247824_TrackInfoLoadListener(Radio247824 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code is ignored and leaves lastBadHtml as it was.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
