/*
 * Turns a track info lookup into the owner's dialog state. It drops the progress dialog and
 * pending task, takes title and description from the item and artist, album and year from the
 * result, then opens dialog 2 scrolled to the top.
 */
package com.pritafen.arabicmusic;

final class Audio451655_TrackInfoResultHandler implements TrackInfoCallback {
  final Audio451655 owner;
  final AudioItem item;
  
  Audio451655_TrackInfoResultHandler(Audio451655 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Progress dialog.
    owner.removeDialog(3);

    owner.trackInfoTask = null; owner.pendingTrackItem = null;
    
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    // Track info dialog.
    owner.showDialog(2);
  }
}
