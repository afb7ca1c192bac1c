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
        outer.clearTrackInfoFields();
        // Saved right after clearing, before the title and description are set, so the stored
        // state holds the cleared fields.
        outer.saveTrackInfoState();
        // add the item's name to the Track Information display
        outer.trackInfoTitle = item.name;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
