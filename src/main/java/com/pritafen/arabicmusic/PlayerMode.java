package com.pritafen.arabicmusic;

/**
 * How remote audio files are played: STREAM plays from the network, CACHE plays the downloaded
 * copy first. Read by the screens through PodcastPreferences.getPlayerMode.
 */
public enum PlayerMode {
    STREAM,
    CACHE
}
