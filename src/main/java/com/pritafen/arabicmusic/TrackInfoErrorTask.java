package com.pritafen.arabicmusic;

import android.widget.Toast;

/**
 * Runnable that tells the user the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Radio247818 owner; // reference to our "parent" Radio247818 instance

    /**
     * @param who the Radio247818 instance who owns us
     */
    TrackInfoErrorTask(final Radio247818 who)
    {
        super();

        owner = who;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, as in the other track info callbacks.
        owner.removeDialog(3);

        // owner is passed as the Context, so Radio247818 must be a Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
