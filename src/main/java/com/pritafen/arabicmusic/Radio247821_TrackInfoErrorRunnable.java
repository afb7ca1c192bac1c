/*
 * Closes dialog 3 on the given Radio247821 and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247821_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio247821 radio;
  
  Radio247821_TrackInfoErrorRunnable(Radio247821 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
