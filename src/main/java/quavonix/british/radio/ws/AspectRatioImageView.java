/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * two flags, two ratios and an optional ancestor id from XML attributes. onMeasure first shrinks
 * the available box to a fraction of that ancestor's size when one is named. It then derives the
 * missing dimension, or both, from the drawable's proportions and hands exact measure specs to
 * ImageView. Without a drawable, or with no flag set, measuring falls through to ImageView
 * unchanged.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags come from bits of one attribute: bit 1 enables width-driven sizing and bit 2
	 * height-driven sizing, so 3 sets both, which fits the image inside the available box.
	 */
	private final boolean useHeightRatio;
	private final double heightRatio;
	private final boolean useWidthRatio;
	private final double widthRatio;
	/**
	 * Id of an ancestor whose size bounds this view; it is -1 when the attribute is absent, which
	 * turns off the bounding step.
	 */
	private final int targetViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index into the styleable array, with defaults of 0 for the flags
        // and 1.0 for both ratios.
        TypedArray aspectRatioViewStyle = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        useWidthRatio = ((aspectRatioViewStyle.getInt(0, 0) & 1) == 1);
        useHeightRatio = ((aspectRatioViewStyle.getInt(0, 0) & 2) == 2);
        targetViewId = aspectRatioViewStyle.getResourceId(2, -1);
        widthRatio = aspectRatioViewStyle.getFloat(3, 1f);
        heightRatio = aspectRatioViewStyle.getFloat(1, 1f);
        // recycle() must follow the last read, since the array goes back to a shared pool.
        aspectRatioViewStyle.recycle();
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
    	int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Space for the image itself, excluding padding; padding is added back when the exact
        // specs are built below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
    	// The ancestor bound applies only when an id is given and at least one ratio differs from
    	// 1.
    	if ((targetViewId != -1) && (widthRatio != 1 || heightRatio != 1)) {
    		View targetView = this.getParent() instanceof View ? (View) this.getParent() : null;
    		
    		// Walks up the parent chain; the root's parent is not a View, so the search ends with
    		// null when no ancestor has the id.
    		while (targetView != null && targetView.getId() != targetViewId) {
    			targetView = targetView.getParent() instanceof View ? (View) targetView.getParent() : null;
    		}
    		if (targetView != null) {
	    		ViewGroup.LayoutParams params = targetView.getLayoutParams();
	    		if (params != null) {
	    			// A fixed layout size in pixels is preferred, and MATCH_PARENT and
	    			// WRAP_CONTENT are negative, so the ancestor's measured size is used for them.
	    			// Example: width 1000 px, ratio 0.5 and padding 20 give a bound of 480.
	    			double boundingWidth = (params.width > 0 ? params.width : targetView.getMeasuredWidth()) * widthRatio - horizontalPadding;
	    			double boundingHeight = (params.height > 0 ? params.height : targetView.getMeasuredHeight()) * heightRatio - verticalPadding;
	    			
	    			// A bound only tightens the limit; a non-positive bound, as when the ancestor
	    			// is still unmeasured, is ignored.
	    			if (boundingWidth > 0 && maxWidth > boundingWidth) {
	    				maxWidth = boundingWidth;
	    			}
	    			if (boundingHeight > 0 && maxHeight > boundingHeight) {
	    				maxHeight = boundingHeight;
	    			}
	    		}
    		}
    	}    	
    	
    	Drawable drawable = getDrawable();
    	if (drawable != null) {
    		if (useWidthRatio && useHeightRatio) {
        		double desiredWidth = drawable.getIntrinsicWidth();
        		double desiredHeight = drawable.getIntrinsicHeight();
        		
        		// Drawables without an intrinsic size report -1, so they fall back to ImageView's
        		// own measuring.
        		if (desiredWidth > 0 && desiredHeight > 0) {
        			// The smaller scale keeps both sides inside the box. Example: a 200x100
        			// drawable in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150. Adding 0.5
        			// before the int cast rounds to the nearest pixel.
        			double scalingRatio = Math.min(Math.abs(maxWidth / desiredWidth), Math.abs(maxHeight / desiredHeight));
        			double imgWidth = desiredWidth * scalingRatio;
        			double imgHeight = desiredHeight * scalingRatio;

        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imgWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
        							MeasureSpec.makeMeasureSpec((int) (imgHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}
    		else if (useWidthRatio) {
        		double desiredWidth = drawable.getIntrinsicWidth();
        		
        		if (desiredWidth > 0) {
        			// This local shadows the heightRatio field; it is the scale from intrinsic
        			// width to available width. Example: a 400x200 drawable with maxWidth 200
        			// gives 0.5 and a height of 100, while the width spec is kept.
        			double heightRatio = maxWidth / desiredWidth;
        			double imgHeight = drawable.getIntrinsicHeight() * heightRatio;
        			
        			super.onMeasure(widthMeasureSpec,
        							MeasureSpec.makeMeasureSpec((int) (imgHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}
    		else if (useHeightRatio) {
        		double desiredHeight = drawable.getIntrinsicHeight();
        		
        		if (desiredHeight > 0) {
        			// Mirror of the width case; this local likewise shadows the widthRatio field.
        			double widthRatio = maxHeight / desiredHeight;
        			double imgWidth = drawable.getIntrinsicWidth() * widthRatio;
        			
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imgWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), 
        							heightMeasureSpec);
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}
    		else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	}
    	else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
	
}
