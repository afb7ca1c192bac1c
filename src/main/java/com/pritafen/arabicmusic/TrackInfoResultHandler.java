package com.pritafen.arabicmusic;

/**
 * Fills the track info fields from the result, then swaps dialog 3 for dialog 2.
 */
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
        Radio247820.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown. Title and description always come from the item.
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
        this.owner.setTrackInfoTextViews();
        this.owner.showingTrackInfo = true;
        Radio247820.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
