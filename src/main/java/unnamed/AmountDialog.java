package unnamed;

import android.widget.TextView;

/**
 * A dialog that picks a amount with a slider (SwitchRunnable 1 follows the slider): the amount chosen and its label.
 */
public final class AmountDialog {
    public SliderController slider;
    public TextView label;
    public int amount;

    /** Shows the amount chosen. */
    public final void updateViews() {
        if (label != null) {
            label.setText(String.valueOf(amount));
        }
    }
}
