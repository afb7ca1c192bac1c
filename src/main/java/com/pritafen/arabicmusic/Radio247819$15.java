package com.pritafen.arabicmusic;

/**
 * Passes the track info loaded for the captured item on to Radio247819.showTrackInfo.
 */
final class Radio247819$15 implements StreamMetadataTask.LoadListener {
    final Radio247819 this$0;
    final AudioItem val$item;

    Radio247819$15(Radio247819 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL in lastFailedUrl; any other code is dropped.
        if ((code == -3) || (code == -1))
            this$0.lastFailedUrl = url;
    }
}
