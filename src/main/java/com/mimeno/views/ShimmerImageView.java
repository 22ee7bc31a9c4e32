/*
 * An ImageView that draws a ShimmerColors effect beneath its image once startShimmer has created
 * it. Later calls keep the existing effect.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.Shimmerable;
import unnamed.ShimmerColors;

public class ShimmerImageView extends ImageView implements Shimmerable {

    public ShimmerColors shimmer;

    public ShimmerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void startShimmer() {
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
