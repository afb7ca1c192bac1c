package com.pritafen.arabicmusic;

final class Radio247824$16 implements TrackInfoCallback {

    final Radio247824 this$0;

    final AudioItem val$item;

    Radio247824$16(Radio247824 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Missing info clears artist, album and year so values from a previous track are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank. The title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
