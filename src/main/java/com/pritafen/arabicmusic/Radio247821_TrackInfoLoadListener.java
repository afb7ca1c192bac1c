/*
 * Passes a stream metadata result to Radio247821.showTrackInfo for its item; on error it stores
 * the returned HTML in lastBadHtml only for error codes -3 and -1, ignoring any other code.
 */
package com.pritafen.arabicmusic;

final class Radio247821_TrackInfoLoadListener
  implements StreamMetadataTask.LoadListener
{
  final Radio247821 radio;
  final AudioItem item;
  
  Radio247821_TrackInfoLoadListener(Radio247821 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    radio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if (errorCode == -3) {
      radio.lastBadHtml = html;
    }
    while (errorCode != -1) {
      return;
    }
    radio.lastBadHtml = html;
  }
}
