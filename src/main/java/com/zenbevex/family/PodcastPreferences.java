/*
 * Reads the chosen player source from the app's private shared preferences, where it is stored as
 * the enum constant's name, with STREAM as the default when nothing is stored.
 */
package com.zenbevex.family;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio settings.
 */
final class PodcastPreferences {
    static final String PREFS_NAME = "com.zenbevex.family.PodcastPreferences";
    static final String PREF_PLAYER_SOURCE = "PLAYER_SOURCE";

    private PodcastPreferences() {
    }

    static PlayerSource getPlayerSource(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerSource.valueOf(prefs.getString(PREF_PLAYER_SOURCE, PlayerSource.STREAM.name()));
    }
}
