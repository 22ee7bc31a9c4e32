/*
 * Drives a SeekBar plus minus and plus buttons over an integer range min..max. progress keeps the
 * absolute value, while the bar works in offsets from min, 0..max-min. bind sets the range, clamps
 * the start value and wires listeners and onChange. setValue later resets the range with the
 * minimum fixed at 1.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;

public final class SliderController {
    /**
     * updating is true only around the setProgress call in updateProgress, marking that change as
     * coming from code.
     */
    public boolean updating;
    public boolean changing;
    public int progress;
    public int min, max;
    public Runnable onChange;
    public final SeekBar seekBar;
    public final ToolbarItem minusButton, plusButton;

    public SliderController(Context c, View rootView) {
        this.seekBar = (SeekBar) rootView.findViewById(R.id.sliderCount);
        this.minusButton = (ToolbarItem) rootView.findViewById(R.id.sliderMinus);
        this.plusButton = (ToolbarItem) rootView.findViewById(R.id.sliderPlus);
        minusButton.setVisibility(View.VISIBLE);
        plusButton.setVisibility(View.VISIBLE);
        // Two density-independent pixels converted to device pixels for both buttons.
        int paddingPx = (int) (2 * c.getResources().getDisplayMetrics().density);
        minusButton.setPadding(paddingPx);
        plusButton.setPadding(paddingPx);
        minusButton.normalAlpha = 100;
        plusButton.normalAlpha = 100;
    }

    public final void bind(boolean enabled, int count, int min, int max, boolean changeMode, Runnable onChange) {
        setRange(min, max, enabled);
        changing = changeMode;
        // The count is clamped to the range just stored. For example, min 1, max 10 and count 15
        // give progress 10 and bar position 9.
        progress = MathUtil.clampInt(count, this.min, this.max);
        seekBar.setProgress(progress - this.min);
        this.onChange = onChange;

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(1, this));

        // set listeners for plus/minus buttons
        minusButton.setOnClickListener(new SliderStepListener(this, 0));

        plusButton.setOnClickListener(new SliderStepListener(this, 1));
    }

    public final void setRange(int min, int max, boolean enabled) {
        this.min = min;
        this.max = max;
        // Controls are disabled unless max exceeds min. For example, min 5 and max 5 disable them
        // and give a bar max of 0.
        enabled = enabled && max > min;
        seekBar.setEnabled(enabled);
        this.seekBar.setMax(this.max - this.min);
        this.minusButton.setEnabled(enabled);
        this.plusButton.setEnabled(enabled);
    }

    /**
     * onChange runs only when callback is true and a runnable was bound; the bar is moved first
     * either way.
     */
    public final void updateProgress(boolean callback) {
        updating = true;
        seekBar.setProgress(progress - min);
        updating = false;
        if (callback) {
        	Runnable u = this.onChange;
            if (u != null) {
            	u.run();
            }
        }
    }

    public final void setValue(int count, int max, boolean enabled) {
        // Range is reset to 1..max and progress re-clamped, without invoking onChange.
        setRange(1, max, enabled);
        progress = MathUtil.clampInt(count, this.min, this.max);
        updateProgress(false);
    }
}
