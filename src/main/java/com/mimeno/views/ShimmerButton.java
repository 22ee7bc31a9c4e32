/*
 * A Button that draws an optional ShimmerColors effect beneath its normal content. The effect is
 * supplied through setShimmer or created when needed by startShimmer.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import unnamed.Shimmerable;
import unnamed.ShimmerColors;

public class ShimmerButton extends Button implements Shimmerable {

    public ShimmerColors shimmer;

    public ShimmerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A non-null set replaces the current effect and starts it. Null removes the effect and
     * redraws without it.
     */
    public final void setShimmer(ShimmerColors set) {
        if (set != null) {
            shimmer = set;
            shimmer.init(getContext());
            shimmer.start(this);
        } else if (shimmer != null) {
            shimmer = null;
            invalidate();
        }
    }


    @Override
    public final void startShimmer() {
        // Creates an effect only when none is set, so repeated calls keep the current one.
        if (shimmer == null) {
            shimmer = new ShimmerColors();
            shimmer.init(getContext());
            shimmer.start(this);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (shimmer != null) {
            shimmer.draw(canvas, this);
        }
        super.onDraw(canvas);
    }
}
