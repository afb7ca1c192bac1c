package com.pritafen.arabicmusic;

/**
 * Displays the item name and description in the Track Information dialog.
 */
final class TrackInfoRunnable implements Runnable {

    final Radio247823 outer;
    final AudioItem item;

    TrackInfoRunnable(Radio247823 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // interrupt "Retrieving Track Info" dialog
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        // The scroll is reset right after clearing, before the title and description are set, so
        // the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        // add the item's name to the Track Information display
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
