/*
 * Reads the player type from the app's default shared preferences.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when nothing is stored; a stored name that matches no PlayerType
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
