/*
 * Closes dialog 3 on the owner activity and shows a long toast saying track info could not be
 * fetched; no track-info field changes.
 */
package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247824_TrackInfoErrorRunnable implements Runnable {

    final Radio247824 owner;

    Radio247824_TrackInfoErrorRunnable(Radio247824 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
