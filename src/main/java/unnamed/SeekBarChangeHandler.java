/*
 * Copies a seek bar's position into a SliderController, offsetting it by the controller's min, and
 * then runs the controller's onChange callback if it has one.
 */
package unnamed;

import android.widget.SeekBar;

/** A SliderController's seek bar (kind 1): the value follows the bar and the controller's onChange runs. */
public final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final SliderController slider;

    public SeekBarChangeHandler(int kind, SliderController slider) {
        this.kind = kind;
        this.slider = slider;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // A change that arrives while the controller's updating flag is set is ignored, so neither
        // progress nor onChange is touched.
        if (slider.updating) {
            return;
        }
        // The bar counts from 0, so with min 5 a bar value of 3 gives progress 8.
        slider.progress = value + slider.min;
        if (slider.onChange != null) {
            slider.onChange.run();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
