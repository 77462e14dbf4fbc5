/*
 * A TextView that always reports itself as focused and passes only focus gains on to TextView, so
 * behaviour that depends on focus, such as a marquee, keeps running after real focus leaves.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context,
                             AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true whatever the real focus is.
     */
    public boolean isFocused() {
        return true;
    }

    protected void onFocusChanged(boolean focused,
                                  int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView never sees focus leave.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped in the same way; gains still reach TextView.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
