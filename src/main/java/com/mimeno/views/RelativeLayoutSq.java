/*
 * Measures the layout as a square: one side is chosen from the parent's specs and given to both
 * dimensions.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutSq extends RelativeLayout {
    public RelativeLayoutSq(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w_mode = MeasureSpec.getMode(widthMeasureSpec), w = MeasureSpec.getSize(widthMeasureSpec),
                h_mode = MeasureSpec.getMode(heightMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);

        // When both sides are exact the specs pass through unchanged, so the layout need not be
        // square in that case.
        if (w_mode == MeasureSpec.EXACTLY && h_mode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            int size;
            // An exact width wins, then an exact height. Otherwise the smaller bounded size is used: for
            // example, AT_MOST 300 by 500 gives 300 by 300.
            if (w_mode == MeasureSpec.EXACTLY && w > 0) {
                size = w;
            } else
            if (h_mode == MeasureSpec.EXACTLY && h > 0) {
                size = h;
            } else
            if (h_mode != MeasureSpec.UNSPECIFIED && (w_mode == MeasureSpec.UNSPECIFIED || w >= h)) {
                size = h;
            } else {
                size = w;
            }

            // Both dimensions get the same exact spec, so children are laid out within a square of
            // that size.
            int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(spec, spec);
        }
    }
}
