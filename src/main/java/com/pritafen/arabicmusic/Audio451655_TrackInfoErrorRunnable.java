/*
 * Dismisses the owner's dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Audio451655_TrackInfoErrorRunnable implements Runnable {
  final Audio451655 owner;
  
  Audio451655_TrackInfoErrorRunnable(Audio451655 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    // Progress dialog.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
