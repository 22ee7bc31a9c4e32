/*
 * Rewrites the incoming measure specs before LinearLayout measures its children. It caps each
 * dimension at a maximum, given either in pixels or as a fraction of the display size. It can also
 * derive the height from the width times an aspect ratio. The limits are read once from styled
 * attributes in the constructor. A positive fraction recomputes its maximum on every measure pass.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.AttrIds;

public class LimitedLinearLayout
	extends LinearLayout
{
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	final Resources res = getResources();
        int widthSize    = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize   = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A fraction above zero overrides any pixel maximum, including one set through
        // setMaxHeight. For example, a 1080 px display with a width fraction of 0.8 gives maxWidth
        // 864.
        if (widthFraction > 0.0f)
        	maxWidth = (int)(res.getDisplayMetrics().widthPixels*widthFraction);
        if (heightFraction > 0.0f)
        	maxHeight = (int)(res.getDisplayMetrics().heightPixels*heightFraction);

        if (maxWidth > 0)
        {
        	// An unbounded dimension becomes bounded by the maximum. Otherwise the size is only
        	// clipped, and EXACTLY stays EXACTLY.
        	if (widthMode == MeasureSpec.UNSPECIFIED) {
        		widthSize = maxWidth;
                widthMode = MeasureSpec.AT_MOST;
        	}
        	else if (widthSize > maxWidth)
        		widthSize = maxWidth;
        }
        if (maxHeight > 0)
        {
        	if (heightMode == MeasureSpec.UNSPECIFIED) {
        		heightSize = maxHeight;
                heightMode = MeasureSpec.AT_MOST;
        	}
        	else if (heightSize > maxHeight)
        		heightSize = maxHeight;
        }

        // The ratio applies only when the width is bounded and the height is not fixed, and ratios
        // up to 0.01 disable it. With width AT_MOST 600, ratio 0.5 and height AT_MOST 250, the
        // result is width EXACTLY 600 and height EXACTLY min(250,300) = 250.
        if (aspectRatio > 0.01f && widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.EXACTLY)
        {
			widthMode = widthMode == MeasureSpec.AT_MOST ? MeasureSpec.EXACTLY : widthMode;
        	int calcHeight = (int)(widthSize*aspectRatio);
        	heightSize = heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize,calcHeight) : calcHeight;
        	heightMode = MeasureSpec.EXACTLY;
        }
        super.onMeasure(
        	MeasureSpec.makeMeasureSpec(widthSize,widthMode),
        	MeasureSpec.makeMeasureSpec(heightSize,heightMode)
        );
    }

	public LimitedLinearLayout(Context context,AttributeSet attrs)
	{
    	super(context,attrs);
    	// The attributes are read by index into the styled array, and a default of 0 disables each
    	// limit. Fractions use base 1, so the raw fraction is returned.
    	final TypedArray a = context.obtainStyledAttributes(attrs,AttrIds.LIMITED_LINEAR_LAYOUT);
    	maxWidth  = a.getDimensionPixelSize(2, 0);
    	maxHeight = a.getDimensionPixelSize(0, 0);
    	widthFraction = a.getFraction(3, 1, 1, 0.0f);
    	heightFraction = a.getFraction(1, 1, 1, 0.0f);
    	aspectRatio = a.getFloat(4, 0.0f);
    	// The TypedArray must be recycled after reading.
    	a.recycle();
	}

	public final float	     widthFraction;
	public final float	     heightFraction;
	public final float	     aspectRatio;
	public int	             maxWidth;
	public int	             maxHeight;

	public void setMaxHeight(int value) {
		maxHeight = value;
		// A new limit needs a fresh measure pass.
		requestLayout();
	}
}
