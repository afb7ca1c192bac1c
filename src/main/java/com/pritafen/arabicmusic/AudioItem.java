package com.pritafen.arabicmusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. Created by the playlist expander and loader; travels in
 * bundles and intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, parsed from the tokens of the screens' track_types arrays.
     */
    public enum TrackType {
        STREAM("stream"),   // live station stream URL
        FILE("file"),       // remote audio file URL
        ASSET("asset"),     // file name under the playlist's audioFolder in assets
        PLS("pls"),         // remote .pls playlist, expanded into streams by the playlist manager
        M3U("m3u");         // remote .m3u playlist, likewise

        private final String token;

        TrackType(String token) {
            this.token = token;
        }

        /**
         * Throws IllegalArgumentException for a token that names no type.
         */
        static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }

        String getToken() {
            return token;
        }

        // The three spellings the screens use all mean a live stream.
        public boolean isLive() {
            return this == STREAM;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * A remote playlist that the playlist manager expands into its entries.
         */
        boolean isPlaylist() {
            return this == PLS || this == M3U;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String url;          // stream URL, remote file URL or asset file name
    public TrackType type;

    AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * A non-null item that is the same as no other item (it has no URL).
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Null-safe isSameAs: false when either item is null.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    /**
     * Same track: same URL and type. An item without a URL matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    /**
     * The url names a file in the assets, under the playlist's audioFolder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The url is a network link (a live stream or a remote file): it can be shared, and downloaded
     * when it is not live.
     */
    public boolean isRemote() {
        return type == TrackType.STREAM || type == TrackType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(url);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.url = in.readString();
            String typeName = in.readString();
            item.type = (typeName == null) ? null : TrackType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
