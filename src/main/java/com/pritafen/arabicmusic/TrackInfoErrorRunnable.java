package com.pritafen.arabicmusic;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead. It does not open dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final android.app.Activity owner;

    TrackInfoErrorRunnable(android.app.Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // interrupt "Retrieving Track Info" dialog if it is still being shown
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
