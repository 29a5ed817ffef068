/*
 * Reads the stored player mode from a private preferences file, so that a screen can start in the
 * mode last chosen instead of always in STREAM.
 */
package nl.aldatia.apps;

import android.content.Context;

/**
 * The player settings that the screens read when they start.
 */
final class PodcastPreferences {

    static final String PREFS_NAME = "nl.aldatia.apps.PodcastPreferences";
    static final String PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored player mode, STREAM when none is stored.
     */
    static PlayerMode getPlayerMode(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerMode
        // constant, so a stored name must match a constant exactly.
        return PlayerMode.valueOf(name);
    }
}
