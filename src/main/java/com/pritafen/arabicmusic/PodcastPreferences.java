package com.pritafen.arabicmusic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.pritafen.arabicmusic.PodcastPreferences";
    private static final String PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player mode; STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYER_MODE, null);
        if (name != null) {
            try {
                return PlayerMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to the default.
            }
        }
        return PlayerMode.STREAM;
    }
}
