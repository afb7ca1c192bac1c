package com.pritafen.arabicmusic;

/**
 * Shows dialog 2 with the item's title and description only; every other track-info field is
 * blanked.
 */
final class Radio247822$17 implements Runnable {
    final Radio247822 owner;
    final AudioItem item;

    Radio247822$17(Radio247822 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio247822.access$5200(owner);
        Radio247822.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio247822.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
