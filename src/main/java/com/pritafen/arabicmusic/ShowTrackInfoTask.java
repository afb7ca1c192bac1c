package com.pritafen.arabicmusic;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the AudioItem.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Radio247818 owner; // reference to our "parent" Radio247818 instance
    final AudioItem item;            // the radio station we're fetching info for

    /**
     * @param who the Radio247818 instance who owns us
     * @param i the AudioItem we're fetching info for
     */
    ShowTrackInfoTask(final Radio247818 who, final AudioItem i)
    {
        super();

        owner = who;
        item = i;
    }

    @Override
    public final void run()
    {
        // Same sequence as TrackInfoCallbackListener without any track info; artist, album, year
        // and Shoutcast are cleared so no previous item's values remain.
        owner.removeDialog(3);

        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        // The scroll position is reset before the fields change, not just before showDialog.
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
