/*
 * Receives track info for one audio item, copies it into the owner's track-info fields, clears the
 * pending request and swaps dialog 3 for dialog 2.
 */
package com.pritafen.arabicmusic;

final class Radio247822_TrackInfoResultHandler implements TrackInfoCallback {
    final Radio247822 owner;
    final AudioItem item;

    Radio247822_TrackInfoResultHandler(Radio247822 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // The scroll position is reset to zero for each new result.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
