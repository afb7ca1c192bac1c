package com.pritafen.arabicmusic;

final class Radio247824$17 implements Runnable {

    final Radio247824 this$0;

    final AudioItem val$item;

    Radio247824$17(Radio247824 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except the scroll is reset before the fields are filled.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingAudioItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
