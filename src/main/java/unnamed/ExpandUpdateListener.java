package unnamed;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A guild section folding in or out (MultiClickListener 1): each frame sets the height of the section's holder;
 * while it opens, the scroll view follows so the opened part comes into view below the header.
 */
public final class ExpandUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewGroup parent;
    public final boolean show;
    public final TextView header;
    public final ScrollView scroll;
    public final float density;

    public ExpandUpdateListener(ViewGroup parent, boolean show, TextView header, ScrollView scroll, float density) {
        this.parent = parent;
        this.show = show;
        this.header = header;
        this.scroll = scroll;
        this.density = density;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).height = (Integer) animation.getAnimatedValue();
        parent.requestLayout();
        if (show && scroll != null) {
            // The holder's bottom, in the scroll view's content, should not end below the visible part.
            int bottom = parent.getTop() + parent.getHeight() + (int) (8 * density);
            int over = bottom - (scroll.getScrollY() + scroll.getHeight());
            int room = header.getTop() - scroll.getScrollY();
            if (over > 0 && room > 0) {
                scroll.scrollBy(0, Math.min(over, room));
            }
        }
    }
}
