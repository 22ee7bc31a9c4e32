package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class SlideInAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final View view;
    public final int offset;
    public final CommentsPanel host;

    /**
     * Moves the view in by shrinking its top margin as the animation runs.
     *
     * @param view   - on the screen
     * @param offset - from where to fly in
     */
    public SlideInAnimatorListener(View view, int offset, CommentsPanel host) {
        this.view = view;
        this.offset = offset;
        this.host = host;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        var lp =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin =
                (int) ((1.0f - valueAnimator.getAnimatedFraction()) * offset) - view.getHeight() - (int) (host.adapter.density * 20.0f);
        view.requestLayout();
    }
}
