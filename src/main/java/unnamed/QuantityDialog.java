package unnamed;

import android.widget.TextView;

/**
 * A dialog that picks a quantity with a slider (SwitchRunnable 7 follows the slider): the quantity chosen and its label.
 */
public final class QuantityDialog {
    public SliderController slider;
    public TextView label;
    public int quantity;

    /** Shows the quantity chosen. */
    public final void updateViews() {
        if (label != null) {
            label.setText(String.valueOf(quantity));
        }
    }
}
