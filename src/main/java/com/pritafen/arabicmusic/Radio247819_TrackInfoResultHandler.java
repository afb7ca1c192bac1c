/*
 * Callback for a track-info lookup on one audio item: it clears the owner's pending task and item,
 * fills the owner's track-info fields from the result or with blanks, then shows dialog 2.
 */
package com.pritafen.arabicmusic;

final class Radio247819_TrackInfoResultHandler implements TrackInfoCallback {
    final Radio247819 owner;
    final AudioItem item;

    Radio247819_TrackInfoResultHandler(Radio247819 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while
        // title and description always come from the item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
