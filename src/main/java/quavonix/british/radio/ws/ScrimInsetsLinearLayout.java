/*
 * A LinearLayout that paints a drawable, the scrim, over the edge strips covered by system window
 * insets. It reads the same ScrimInsetsFrameLayout styleable as the frame version, taking the
 * first attribute as the scrim. fitSystemWindows keeps a copy of the insets and turns drawing on
 * when a scrim exists, and draw then paints the four strips over the children. The scrim's
 * callback is set on attach and cleared on detach.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    /**
     * Reused on every draw so that no Rect is allocated per frame.
     */
    private Rect tempRect = new Rect();
    /**
     * Null until the first fitSystemWindows call; draw paints no scrim before then.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This class reads the ScrimInsetsFrameLayout styleable too, so the same XML attribute
        // sets its scrim.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it back on when a scrim is
        // set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the strips are painted on top of the children.
        super.draw(canvas);
        // With width 1080, height 1920, insets left 0 and right 0, the side strips have zero width
        // and only the top and bottom strips show.
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Offsets the scroll, so the strips stay on the view's edges when its content is
            // scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // Done
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying means later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not applied as padding to this
        // view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
