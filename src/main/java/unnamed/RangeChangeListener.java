package unnamed;

import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.views.RatingBar;

/** Keeps a range label of the filter dialog in step with its bar while it is dragged. */
public final class RangeChangeListener implements Runnable {
    public final MA activity;
    public final TextView label;
    public final RatingBar bar;
    /** 0 quality, 1 difficulty (a range), 2 score, 3 colour count. */
    public final int which;

    public RangeChangeListener(MA activity, TextView label, RatingBar bar, int which) {
        this.activity = activity;
        this.label = label;
        this.bar = bar;
        this.which = which;
    }

    @Override
    public void run() {
        if (which == 3) {
            activity.showSizeRange(label, bar);
        } else {
            activity.showRatingRange(label, bar, which == 1);
        }
    }
}
