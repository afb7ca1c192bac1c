package com.pritafen.arabicmusic;

/**
 * Receives the result of an AssetMetadataTask or RemoteTrackInfoTask on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info the tags, or <b>null</b> if the track has none or could not be read
     */
    void onTrackInfo(TrackInfo info);
}
