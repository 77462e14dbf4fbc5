/*
 * Checks two custom views by measuring and drawing them directly under Robolectric with native
 * graphics, so real pixels can be read back. aspectView builds an AspectRatioImageView from an
 * attribute set and gives it a 200x100 shape drawable. That view is then measured under an at-most
 * 300 spec in three settings: free, bounded by an ancestor found by id, and inside a window with
 * no such ancestor. ScrimInsetsFrameLayout is laid out at 100x200 and drawn before and after
 * insets arrive, and the colour is sampled inside and outside each inset band.
 */
package quavonix.british.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the custom views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    /**
     * With bounded false only the aspect flag is set, so the view scales purely from the drawable;
     * with bounded true it also points at R.id.recycler with ratios 0.5 and 0.25 of that
     * ancestor's size.
     */
    private static AspectRatioImageView aspectView(Context context, boolean bounded) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, "width|height");
        if (bounded) {
            attrs.addAttribute(R.attr.targetViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.heightRatio, "0.25");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        // The 200x100 intrinsic size fixes a 2:1 ratio, which every expected width and height
        // below keeps.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void aspectRatioImageFitsTheSpecOrTheAncestorBound() {
        Context context = RuntimeEnvironment.getApplication();
        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

        // No ancestor bound: a 200x100 image in 300x300 scales by 1.5.
        AspectRatioImageView free = aspectView(context, false);
        free.measure(atMost300, atMost300);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Bound by the ancestor: half of its 400 width, a quarter of its 400 height (100) wins.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the 400x400 it offers comes only from these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The middle layer puts the target two levels up, so the lookup has to walk past the
        // direct parent.
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView bounded = aspectView(context, true);
        middle.addView(bounded);
        bounded.measure(atMost300, atMost300);
        assertEquals(200, bounded.getMeasuredWidth());
        assertEquals(100, bounded.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk ends at the root and the bound is skipped.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView unbound = aspectView(activity, true);
        activity.setContentView(unbound);
        unbound.measure(atMost300, atMost300);
        assertEquals(300, unbound.getMeasuredWidth());
        assertEquals(150, unbound.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOnlyOverTheInsets() {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);

        Bitmap before = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // Before any insets arrive nothing is drawn, so the pixel stays fully transparent.
        assertEquals(0, before.getPixel(50, 5));

        // Insets are left 10, top 20, right 0, bottom 30, so the red bands are x<10, y<20 and
        // y>=170; (95,100) falls in the zero right inset and (50,100) in the middle, and both stay
        // uncoloured.
        layout.fitSystemWindows(new Rect(10, 20, 0, 30));
        Bitmap after = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));
        assertEquals(Color.RED, after.getPixel(50, 5));
        assertEquals(Color.RED, after.getPixel(50, 195));
        assertEquals(Color.RED, after.getPixel(5, 100));
        assertNotEquals(Color.RED, after.getPixel(50, 100));
        assertNotEquals(Color.RED, after.getPixel(95, 100));
    }
}
