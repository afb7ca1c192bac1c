/*
 * Handles a track-info result for one audio item: it removes dialog 3, clears the owner's task and
 * pending item, copies the result or blanks into the owner's track-info fields, and shows dialog
 * 2.
 */
package com.pritafen.arabicmusic;

final class Radio247824_TrackInfoResultHandler implements TrackInfoCallback {

    final Radio247824 owner;

    final AudioItem item;

    Radio247824_TrackInfoResultHandler(Radio247824 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingAudioItem = null;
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
        // Shoutcast is blanked and trackInfoScrollY is reset to 0 on every call, whether or not
        // info arrived, so these fields never keep an earlier item's values.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
