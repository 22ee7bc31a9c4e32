/*
 * Drives a page's root view between two sizes while a ValueAnimator runs, changing height, top
 * margin and optionally width on each frame and requesting a new layout.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class ExpandAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final BasePage page;
    public final boolean expand;
    public final int fromHeight;
    public final int toHeight;
    public final int topMargin;
    public final int fromWidth;
    public final int toWidth;

    public ExpandAnimListener(BasePage basePage, boolean expand, int fromHeight, int toHeight, int topMargin, int fromWidth, int toWidth) {
        this.page = basePage;
        this.expand = expand;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        this.topMargin = topMargin;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        BasePage basePage = this.page;
        // The root's layout params must be MarginLayoutParams, or the cast fails.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) basePage.root.getLayoutParams();
        float animatedFraction = valueAnimator.getAnimatedFraction();
        // Collapsing runs the same curve backwards: the fraction goes from 1 to 0, so the view
        // starts at toHeight with no margin and ends at fromHeight.
        if (!this.expand) {
            animatedFraction = 1.0f - animatedFraction;
        }
        marginLayoutParams.height = (int) CommonUtils.lerp(this.fromHeight, this.toHeight, animatedFraction);
        // The margin shrinks as the fraction grows; with topMargin 100 and fraction 0.25 it is (1
        // - 0.25) * 100 = 75, and it reaches 0 when fully expanded.
        marginLayoutParams.topMargin = (int) ((1.0f - animatedFraction) * this.topMargin);
        int startWidth = this.fromWidth;
        // -1 means the width is not animated
        if (startWidth != -1) {
            marginLayoutParams.width = (int) CommonUtils.lerp(startWidth, this.toWidth, animatedFraction);
        }
        // The params object is changed in place, so the layout request is what makes the new size
        // take effect.
        basePage.root.requestLayout();
    }
}
