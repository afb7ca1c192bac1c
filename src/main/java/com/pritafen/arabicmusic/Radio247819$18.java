package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247819$18
        implements Runnable
{
    final Radio247819 this$0;

    Radio247819$18(Radio247819 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before a long toast says track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
