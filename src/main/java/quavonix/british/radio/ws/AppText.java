/*
 * Supplies the app name as the default share text: getDefaultResId ignores its context and always
 * returns app_name, which getText resolves.
 */
package quavonix.british.radio.ws;

import android.content.Context;

/** The app's own text that a screen shares when it has nothing better to say: its name. */
final class AppText {

    private AppText() {
    }

    static int getDefaultResId(Context context) {
        return R.string.app_name;
    }

    static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
