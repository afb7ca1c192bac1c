/*
 * Receives a TrackInfo result for one item, closes dialog 3, clears the owner's pending task and
 * item, fills the track-info fields and reopens dialog 2 scrolled to the top. Title and
 * description always come from the item, and only artist, album and year come from the result.
 */
package com.pritafen.arabicmusic;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Radio247820 owner;
    final AudioItem item;

    TrackInfoResultHandler(Radio247820 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the same blank fields TrackInfoResetRunnable
        // sets.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
