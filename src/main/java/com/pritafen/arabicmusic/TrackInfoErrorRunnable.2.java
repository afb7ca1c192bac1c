package com.pritafen.arabicmusic;

import android.widget.Toast;

/**
 * Closes the "Retrieving Track Info" dialog and shows a long toast; no Track Information dialog is
 * opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio247823 outer;

    TrackInfoErrorRunnable(Radio247823 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // interrupt "Retrieving Track Info" dialog if it is still being shown
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
