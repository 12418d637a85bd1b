package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type by name; STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
