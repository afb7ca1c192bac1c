package com.pritafen.arabicmusic;

final class Radio247824$15 implements com.pritafen.arabicmusic.StreamMetadataTask.LoadListener {

    final Radio247824 this$0;

    final AudioItem val$item;

    Radio247824$15(Radio247824 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
