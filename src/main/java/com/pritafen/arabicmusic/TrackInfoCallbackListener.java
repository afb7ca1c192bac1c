package com.pritafen.arabicmusic;

/**
 * Callback that shows the track info dialog for an AudioItem once its track info is known.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback
{
    final Radio247818 owner; // reference to our "parent" Radio247818 instance
    final AudioItem item;            // the radio station we're fetching info for

    /**
     * @param who the Radio247818 instance who owns us
     * @param i the AudioItem we're fetching info for
     */
    TrackInfoCallbackListener(final Radio247818 who, final AudioItem i)
    {
        super();

        owner = who;
        item = i;
    }

    /**
     * @param result the track info, or <b>null</b> if none is available; the artist,
     *               album and year are then left empty
     */
    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        // Dialog 3 is removed and the lookup cleared before the fields are filled; the scroll
        // position is reset and dialog 2 shown last, after every field is set.
        owner.removeDialog(3);

        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else
        {
            // Cleared to "" so artist, album and year from a previously shown item do not appear.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
