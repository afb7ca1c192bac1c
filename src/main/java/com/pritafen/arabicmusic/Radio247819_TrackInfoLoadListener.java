/*
 * Receives metadata load outcomes for one audio item and forwards them to its Radio247819 owner.
 */
package com.pritafen.arabicmusic;

/**
 * Passes the track info loaded for the captured item on to Radio247819.showTrackInfo.
 */
final class Radio247819_TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
    final Radio247819 owner;
    final AudioItem item;

    Radio247819_TrackInfoLoadListener(Radio247819 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL in lastFailedUrl; other error codes are ignored.
        if ((code == -3) || (code == -1))
            owner.lastFailedUrl = url;
    }
}
