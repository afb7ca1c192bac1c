package com.pritafen.arabicmusic;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead. It does not open dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio247820 owner;

    TrackInfoErrorRunnable(Radio247820 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
