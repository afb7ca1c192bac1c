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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
