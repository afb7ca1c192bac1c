package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247824$18 implements Runnable {

    final Radio247824 this$0;

    Radio247824$18(Radio247824 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
