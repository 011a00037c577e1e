/*
 * Reads the player type from a private shared-preferences file, where it is stored as an enum
 * constant's name.
 */
package com.obrevik.nussadanraramp3;

import android.content.Context;

/** Stored playback settings. */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.obrevik.nussadanraramp3.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, null);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
