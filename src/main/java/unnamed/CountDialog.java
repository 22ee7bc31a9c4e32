package unnamed;

import android.widget.TextView;

/**
 * A dialog that picks a count with a slider (SwitchRunnable 6 follows the slider): the count chosen and its label.
 */
public final class CountDialog {
    public SliderController slider;
    public TextView label;
    public int count;

    /** Shows the count chosen. */
    public final void updateViews() {
        if (label != null) {
            label.setText(String.valueOf(count));
        }
    }
}
