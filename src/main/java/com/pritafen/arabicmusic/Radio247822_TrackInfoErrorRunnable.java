/*
 * When run, removes dialog 3 from the owner and shows a long toast reporting that track info could
 * not be fetched.
 */
package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247822_TrackInfoErrorRunnable implements Runnable {
    final Radio247822 owner;

    Radio247822_TrackInfoErrorRunnable(Radio247822 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
