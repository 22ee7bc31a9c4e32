/*
 * Moves a SliderController one step down or up, then lets the controller redraw with
 * updateProgress(true).
 */
package unnamed;

import android.view.View;

/** A SliderController's minus (0) and plus (1) buttons: one step within its range. */
public final class SliderStepListener implements View.OnClickListener {
    public final SliderController slider;
    public final int direction;

    public SliderStepListener(SliderController slider, int direction) {
        this.slider = slider;
        this.direction = direction;
    }

    @Override
    public void onClick(View v) {
        int next = slider.progress + (direction == 0 ? -1 : 1);
        // A step that would leave min..max is dropped; for example, at max 10 the plus button does
        // nothing.
        if (next >= slider.min && next <= slider.max) {
            slider.progress = next;
            slider.updateProgress(true);
        }
    }
}
