/*
 * Sizes an image view so its content keeps the drawable's intrinsic aspect ratio inside the space
 * the parent offers, less padding. The constructor reads from layout attributes which sides to
 * adjust, an optional ancestor id and two ratios. onMeasure first may shrink the available box to
 * a fraction of that ancestor's size. It then turns the drawable's proportions into exact measure
 * specs for ImageView's own measuring.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	
	    // adjust is a bit set: bit 1 adjusts height and bit 2 adjusts width, so 3 adjusts both.
	    // Both default to off.
	    this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
	    this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
	    // -1 means no ancestor is looked up, so the search in onMeasure is skipped.
	    this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
	    // Both ratios default to 1.0, and while both stay at 1.0 the ancestor limit is not applied
	    // even when an id is set.
	    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();
        int paddingW = pl + pr;
        int paddingH = pt + pb;
        // Bounds exclude padding here, and padding is added back when the exact specs are built
        // below.
        double maxWidth = widthSize - paddingW;
        double maxHeight = heightSize - paddingH;
        
        // Limit the available size to a ratio of the size of the ancestor with the given id.
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		for(ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent()) {
    			View pv = (View) vp;
    			if (pv.getId() == parentViewId) {
    				ViewGroup.LayoutParams lp = pv.getLayoutParams();
    				if (lp != null) {
    					// A fixed layout width is preferred; MATCH_PARENT and WRAP_CONTENT are
    					// negative, so they fall back to the ancestor's last measured size.
    					// Example: width 400 with ratio 0.5 and 20 padding gives mw 180.
    					double pmw = lp.width > 0 ? lp.width : pv.getMeasuredWidth();
    					double mw = pmw * widthRatio - paddingW; 
    					double mh = lp.height > 0 ? lp.height * heightRatio - paddingH : pv.getMeasuredHeight() * heightRatio - paddingH; 
    					// A limit can only shrink the bounds, and a zero or negative result is
    					// ignored.
    					if (mw > 0 && maxWidth > mw) {
    						maxWidth = mw;
    					}
    					if (mh > 0 && maxHeight > mh) {
    						maxHeight = mh;
    					}
    				}
    				// Stops at the nearest ancestor with the id. If none matches up to the window's
    				// root, the bounds stay as they are.
    				break;
    			}
    		}
        	
        }
        
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeight && adjustWidth) {
            	double width = d.getIntrinsicWidth();
            	double height = d.getIntrinsicHeight();
            	
            	if (width > 0 && height > 0) {
            		// Scaling by the smaller factor makes both sides fit: a 200x100 drawable in a
            		// 300x300 box gives factors 1.5 and 3, so it becomes 300x150, rounded, with
            		// padding added back.
            		double minWHRatio = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
            		width *= minWHRatio;
            		height *= minWHRatio; 
            		super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (width + 0.5)) + paddingW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(((int) (height + 0.5)) + paddingH, MeasureSpec.EXACTLY));
            	}
            	else {
            		// A drawable with no intrinsic size reports -1 and is measured the normal way.
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            }
            else if (adjustHeight) {
            	double width = d.getIntrinsicWidth();
            	if (width > 0) {
                	double height = d.getIntrinsicHeight();
                	// Height follows the available width in the drawable's proportion, e.g. 300
                	// wide for a 200x100 drawable gives 150; the width spec is passed on
                	// unchanged.
                	double rh = maxWidth * height / width;
                	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (rh + 0.5) + paddingH, MeasureSpec.EXACTLY));
            	}
            	else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);            		
            	}
            }
            else if (adjustWidth) {
            	double height = d.getIntrinsicHeight();
            	if (height > 0) {
                	double width = d.getIntrinsicWidth();
                	// Mirror of the case above: width follows the available height, e.g. 300 high
                	// for a 200x100 drawable gives 600.
                	double rw = maxHeight * width / height;
                	super.onMeasure(MeasureSpec.makeMeasureSpec((int) (rw + 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);           		
            	}
            	else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            }
            else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
