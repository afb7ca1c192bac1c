package com.pritafen.arabicmusic;

/**
 * Listener for the track info fetch of an AudioItem.
 */
final class Radio247818_TrackInfoLoadListener implements StreamMetadataTask.LoadListener
{
    final Radio247818 owner; // reference to our "parent" Radio247818 instance
    final AudioItem item;            // the radio station we're fetching info for

    /**
     * @param who the Radio247818 instance who owns us
     * @param i the AudioItem we're fetching info for
     */
    Radio247818_TrackInfoLoadListener(final Radio247818 who, final AudioItem i)
    {
        super();

        owner = who;
        item = i;
    }

    @Override
    public void onLoaded(final LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(final String lastHtml, final int lastStatusCode)
    {
        // Only status codes -3 and -1 record the stream URL in owner.lastBadHtml; other failures
        // leave the previous value untouched.
        if (lastStatusCode == -3 ||
            lastStatusCode == -1)
            owner.lastBadHtml = lastHtml;
    }
}
