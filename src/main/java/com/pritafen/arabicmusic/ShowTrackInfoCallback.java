package com.pritafen.arabicmusic;

/**
 * Shows the item name and description, together with the received track
 * information, if any, in the Track Information dialog.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio247823 outer;
    final AudioItem item;

    ShowTrackInfoCallback(Radio247823 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // interrupt "Retrieving Track Info" dialog
        outer.removeDialog(3);
        // The lookup is cleared first. A null track leaves artist, album and year as empty strings,
        // not null.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        // add the item's name to the Track Information display
        outer.trackInfoTitle = item.title;
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // The scroll is reset after the new values are set, so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
