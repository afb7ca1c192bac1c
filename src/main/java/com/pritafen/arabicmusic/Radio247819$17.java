package com.pritafen.arabicmusic;

/**
 * Same steps as the track-info callback with no info. Artist, album, year and shoutcast are
 * blanked, while title and description come from the item. Here the scroll reset runs before the
 * fields are set.
 */
final class Radio247819$17
        implements Runnable
{
    final Radio247819 this$0;
    final AudioItem val$item;

    Radio247819$17(Radio247819 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
