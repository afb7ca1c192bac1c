package com.pritafen.arabicmusic;

/**
 * Shows dialog 2 with only the item's title and description, with every fetched field blanked.
 */
final class TrackInfoResetRunnable implements Runnable {
    final Radio247820 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Radio247820 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio247820.access$5200(this.owner);
        Radio247820.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are assigned before this call so the views read the new values.
        this.owner.setTrackInfoTextViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
