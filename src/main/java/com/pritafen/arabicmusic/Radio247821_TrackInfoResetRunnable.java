package com.pritafen.arabicmusic;

final class Radio247821_TrackInfoResetRunnable
  implements Runnable
{
  final Radio247821 radio;
  final AudioItem item;
  
  Radio247821_TrackInfoResetRunnable(Radio247821 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same as the null-info path of Radio247821_TrackInfoResultHandler, except that the scroll reset runs before the
    // fields are filled rather than after.
    radio.removeDialog(3);
    radio.infoTask = null; radio.pendingTrackItem = null;
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
