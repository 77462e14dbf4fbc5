/*
 * Gives screens static hooks for showing content ads and for activity restarts; every body is
 * empty, so calls change nothing.
 */
package quavonix.british.radio.ws;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and loads nothing.
 */
final class AdManager {

    /**
     * The private constructor keeps the class to its static calls.
     */
    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
