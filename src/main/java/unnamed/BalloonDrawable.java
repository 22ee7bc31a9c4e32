/*
 * Draws a stretchable balloon background from three drawables placed side by side, with a
 * fixed-width middle piece (the pointer) set offset pixels in from one edge. attach measures two
 * views on screen to find where the pointer should sit, builds the drawable from the balloon_l,
 * balloon_mid and balloon_r resources, and installs it as the background of the dross view. draw
 * works out all three piece bounds from getBounds on every call, so a resize needs no extra step.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.R;

public final class BalloonDrawable extends Drawable {
    /**
     * Distance in pixels from the pointer-side edge (the right edge when pointsLeft, the left
     * otherwise) to the near edge of the middle piece.
     */
    public int offset;
    public boolean pointsLeft;
    public float density;

    public Drawable leftDrawable;
    public Drawable rightDrawable;
    public Drawable middleDrawable;

    public static void attach(Context context, View dross, View next, View previous) {

        int balloon_w;
        if (next != null && previous != null) {
            int[] xy1 = new int[2];
            next.getLocationOnScreen(xy1);

            int[] xy2 = new int[2];
            previous.getLocationOnScreen(xy2);


            // balloon_offset is the horizontal distance from previous's left edge to next's
            // centre; e.g. next at x 300, previous at x 20 and next 60 wide give 280 + 30 = 310.
            float offset = xy1[0] - xy2[0];
            int balloon_offset = (int) (offset + next.getWidth() * 0.5F);
            int toolbar_margin = 0;
            ViewGroup.LayoutParams layoutParams = dross.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                toolbar_margin = ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
            }
            // The width left from next's centre to previous's right edge, less the right margin of
            // dross.
            balloon_w = previous.getWidth() - toolbar_margin - balloon_offset;

        } else {
            balloon_w = 100;
        }


        final BalloonDrawable drawable_bkgnd = new BalloonDrawable();
        drawable_bkgnd.offset = 60;
        drawable_bkgnd.leftDrawable = context.getResources().getDrawable(R.drawable.balloon_l);
        drawable_bkgnd.rightDrawable = context.getResources().getDrawable(R.drawable.balloon_r);
        drawable_bkgnd.middleDrawable = context.getResources().getDrawable(R.drawable.balloon_mid);
        drawable_bkgnd.density = context.getResources().getDisplayMetrics().density;

        // Subtracting 9dp, half of the 18dp middle piece, centres the pointer balloon_w pixels in
        // from the right edge of the bounds.
        drawable_bkgnd.offset = (int) (balloon_w - 9 * drawable_bkgnd.density);
        drawable_bkgnd.pointsLeft = true;

        dross.setBackgroundDrawable(drawable_bkgnd);
    }

    @Override
    public void draw(Canvas canvas) {

        float density = this.density;
        Drawable rightDrawable = this.rightDrawable;
        Drawable middleDrawable = this.middleDrawable;
        Drawable leftDrawable = this.leftDrawable;
        int v2 = this.offset;

        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Width of the middle piece, 18dp; e.g. density 2, offset 100 and bounds 0..500 give left
        // 0..364, middle 363..401 and right 400..500.
        int v3 = (int) (18 * density);

        if (pointsLeft) {
            int v2_2 = bounds.right - (v3 + v2);
            leftDrawable.setBounds(bounds.left, bounds.top, v2_2, bounds.bottom);
            leftDrawable.draw(canvas);

            // The middle piece overlaps each neighbour by one pixel so no gap shows between the
            // pieces.
            middleDrawable.setBounds(bounds.right - (v3 + v2) - 1, bounds.top, bounds.right - v2 + 1, bounds.bottom);
            middleDrawable.draw(canvas);

            rightDrawable.setBounds(bounds.right - v2, bounds.top, bounds.right, bounds.bottom);
            rightDrawable.draw(canvas);

        } else {
            int v2_3 = v3 + v2;
            leftDrawable.setBounds(bounds.left, bounds.top, bounds.left + v2, bounds.bottom);
            leftDrawable.draw(canvas);

            middleDrawable.setBounds(bounds.left + v2, bounds.top, bounds.left + v2_3, bounds.bottom);
            middleDrawable.draw(canvas);

            rightDrawable.setBounds(bounds.left + v2_3, bounds.top, bounds.right, bounds.bottom);
            rightDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int opacity) {
    }

    @Override
    public void setColorFilter(ColorFilter arg4) {
    }

    @Override
    public int getOpacity() {
        // -1 is the value of PixelFormat.OPAQUE.
        return -1;
    }
}
