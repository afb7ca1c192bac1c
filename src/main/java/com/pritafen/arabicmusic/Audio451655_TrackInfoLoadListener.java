/*
 * Receives stream-metadata results for one track: a successful load opens the owner's track info
 * dialog for the item, while an error only records the returned html.
 */
package com.pritafen.arabicmusic;

final class Audio451655_TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
  final Audio451655 owner;
  final AudioItem item;
  
  Audio451655_TrackInfoLoadListener(Audio451655 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    owner.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String html, int errorCode) {            
    
    // Keep the failed stream URL for these two error codes.
    if (errorCode == -3
        || errorCode == -1) {
      owner.lastBadHtml = html;
    }
  }
  
}
