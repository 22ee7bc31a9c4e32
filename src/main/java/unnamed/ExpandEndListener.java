package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The end of a guild section's fold (MultiClickListener 1): an opened section's holder wraps its content again;
 * a closed one hides its block.
 */
public final class ExpandEndListener extends AnimatorListenerAdapter {
    public final boolean show;
    public final ViewGroup block;
    public final ViewGroup parent;
    public final TextView header;

    public ExpandEndListener(boolean show, ViewGroup block, ViewGroup parent, TextView header) {
        this.show = show;
        this.block = block;
        this.parent = parent;
        this.header = header;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!show) {
            block.setVisibility(View.GONE);
        }
        ((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((ViewGroup.MarginLayoutParams) block.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
        parent.requestLayout();
    }
}
