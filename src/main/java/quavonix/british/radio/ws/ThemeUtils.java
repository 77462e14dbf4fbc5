/*
 * Reads theme values through TypedValue and TypedArray, and picks toolbar text colours with a
 * fallback.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the app's themes, such as the text colours of the toolbar theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives 0 when the attribute is not set in the theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute gives. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The primary and secondary text colours of a theme (0 where it sets none). */
    static int[] getToolbarColors(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // The index of each colour follows the attribute array above, with 0 for unset.
        int[] colors = {array.getColor(0, 0), array.getColor(1, 0)};
        // The TypedArray must be recycled once its colours are copied out.
        array.recycle();
        return colors;
    }

    static int getTextColor(int[] colors) {
        return colors[0];
    }

    static int getSecondaryTextColor(int[] colors, int textColor) {
        // A secondary colour of 0, whether unset or fully transparent black, falls back to the
        // primary colour.
        return colors[1] != 0 ? colors[1] : textColor;
    }
}
