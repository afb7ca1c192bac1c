/*
 * Closes dialog 3, clears the pending info task and item, then opens dialog 2 scrolled to the top,
 * with the item's own title and description and blank artist, album, year and shoutcast fields.
 */
package com.pritafen.arabicmusic;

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
        this.owner.infoTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
