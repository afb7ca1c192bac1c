/*
 * Removes the owner's dialog 3, then shows a long toast with the unable-to-get-track-info message,
 * using the owner activity as the toast's context.
 */
package com.pritafen.arabicmusic;

import android.widget.Toast;

final class Radio247819_TrackInfoErrorRunnable
        implements Runnable
{
    final Radio247819 owner;

    Radio247819_TrackInfoErrorRunnable(Radio247819 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
