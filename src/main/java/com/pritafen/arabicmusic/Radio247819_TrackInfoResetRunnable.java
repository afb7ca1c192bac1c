package com.pritafen.arabicmusic;

/**
 * Same steps as the track-info callback with no info. Artist, album, year and shoutcast are
 * blanked, while title and description come from the item. Here the scroll reset runs before the
 * fields are set.
 */
final class Radio247819_TrackInfoResetRunnable
        implements Runnable
{
    final Radio247819 owner;
    final AudioItem item;

    Radio247819_TrackInfoResetRunnable(Radio247819 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
