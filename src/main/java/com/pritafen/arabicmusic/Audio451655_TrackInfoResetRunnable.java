/*
 * Opens dialog 2 with only the item's own title and description: it clears the pending task and
 * item, blanks artist, album, year and stream fields, and resets scrolling.
 */
package com.pritafen.arabicmusic;

final class Audio451655_TrackInfoResetRunnable implements Runnable {
  final Audio451655 owner;
  final AudioItem item;
  
  Audio451655_TrackInfoResetRunnable(Audio451655 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Progress dialog.
    owner.removeDialog(3);
    owner.trackInfoTask = null; owner.pendingTrackItem = null;
    owner.trackInfoScrollY = 0;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.showingTrackInfo = true;
    // Track info dialog.
    owner.showDialog(2);
  }
}
