/*
 * Reads the player type from the default shared preferences, under the key player_type.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback preferences. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when nothing is stored; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
