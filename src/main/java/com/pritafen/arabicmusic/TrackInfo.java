package com.pritafen.arabicmusic;

/**
 * Tags of an audio file as read by MediaMetadataRetriever. A missing tag is <b>null</b>.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
