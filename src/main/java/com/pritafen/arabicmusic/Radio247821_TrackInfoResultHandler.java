/*
 * Fills the track-info fields of Radio247821 and then swaps dialog 3 for dialog 2. Title and
 * description come from the item, while artist, album and year come from trackInfo, or are empty
 * strings when it is null. It also clears infoTask and pendingTrackItem and resets the scroll
 * position.
 */
package com.pritafen.arabicmusic;

final class Radio247821_TrackInfoResultHandler
  implements TrackInfoCallback
{
  final Radio247821 radio;
  final AudioItem item;
  
  Radio247821_TrackInfoResultHandler(Radio247821 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.infoTask = null; radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
  }
}
