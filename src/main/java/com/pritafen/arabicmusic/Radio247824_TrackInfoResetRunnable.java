/*
 * Run as a Runnable, it closes dialog 3 and fills the owner's track-info fields from the captured
 * item, with artist, album, year and shoutcast blank. It then shows dialog 2.
 */
package com.pritafen.arabicmusic;

final class Radio247824_TrackInfoResetRunnable implements Runnable {

    final Radio247824 owner;

    final AudioItem item;

    Radio247824_TrackInfoResetRunnable(Radio247824 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except the scroll is reset before the fields are filled.
        owner.removeDialog(3);
        // The task and pending item are cleared, so no lookup stays recorded on the owner.
        owner.trackInfoTask = null; owner.pendingAudioItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
