package com.pritafen.arabicmusic;

final class Radio247819$16 implements TrackInfoCallback {
    final Radio247819 this$0;
    final AudioItem val$item;

    Radio247819$16(Radio247819 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from an earlier track never
        // remain.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever the lookup returned.
        this$0.trackInfoDescription = this.val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
