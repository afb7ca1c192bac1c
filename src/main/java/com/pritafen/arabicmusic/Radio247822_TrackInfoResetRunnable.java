/*
 * Run as a Runnable, it rewrites the owner's track-info state from the captured item alone and
 * swaps dialog 3 for dialog 2.
 */
package com.pritafen.arabicmusic;

/**
 * Shows dialog 2 with the item's title and description only; every other track-info field is
 * blanked.
 */
final class Radio247822_TrackInfoResetRunnable implements Runnable {
    final Radio247822 owner;
    final AudioItem item;

    Radio247822_TrackInfoResetRunnable(Radio247822 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The finished task and its item are dropped, so the owner holds no pending lookup.
        owner.trackInfoTask = null; owner.gettingTrackItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
