/*
 * One seek-bar listener serving two kinds of slider. Kind 0 treats target as the GA activity and
 * turns progress into background opacity values; any other kind treats target as a
 * SliderController and snaps progress into its value. The start and stop callbacks do nothing in
 * either mode.
 */
package unnamed;

import android.widget.SeekBar;

import com.mimeno.jcross.GA;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int cmd = kind;
        switch (cmd) {
            case 0:
                onStartA(seekBar);
                return;
            default:
                onStartB(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int cmd = kind;
        switch (cmd) {
            case 0:
                onStopA(seekBar);
                return;
            default:
                onStopB(seekBar);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int cmd = kind;
        switch (cmd) {
            case 0:
                onProgressA(seekBar, progress, fromUser);
                return;
            default:
                onProgressB(seekBar, progress, fromUser);
        }
    }

    private void onStartA(SeekBar seekBar) {
    }

    private void onStopA(SeekBar seekBar) {
    }

    // обновляем значение только когда его меняет пользователь
    private void onProgressA(SeekBar seekBar, int progress, boolean fromUser) {
        GA activity = (GA) target;
        if (activity.boardView == null)
            return;

        if (fromUser) {
            // Progress is read on a 0..10000 scale: backAlpha from 0 to 0.5 raises alphaValue from
            // 0 to 255 while alpha stays 255, and from 0.5 to 1 lowers alpha to 0. E.g. progress
            // 7500 gives backAlpha 0.75, alphaValue 255 and alpha 127.
            activity.backAlpha = progress / (float) 10000.0;
            float v2 = CommonUtils.clampFloat(activity.backAlpha * 2, 0.0f, 1.0f);
            float v1 = 1 - CommonUtils.clampFloat(activity.backAlpha * 2 - 1, 0.0f, 1.0f);

            activity.alphaValue = CommonUtils.clampInt((int) (v2 * 255), 0, 255);
            activity.alpha = CommonUtils.clampInt((int) (v1 * 255), 0, 255);

            activity.boardView.refreshHud();
        }
    }

    private void onStartB(SeekBar seekBar) {
    }

    private void onStopB(SeekBar seekBar) {
    }

    private void onProgressB(SeekBar seekBar, int progress, boolean fromUser) {
        SliderController widget = (SliderController) target;
        // While updating is true every progress change is ignored, so onChange does not fire.
        if (widget.updating)
            return;

        int val = widget.min + progress;
        if (widget.changing) {
            if (val > widget.max) {
                val = widget.max;
            }
            if (val < widget.max) {
                // While changing, values below max snap down to a multiple of 100, 10 or 1 chosen
                // from max, never below min; e.g. min 0, max 600 and progress 457 give 400, while
                // progress 600 stays at max.
                int step = widget.max >= 500 ? 100 : widget.max >= 50 ? 10 : 1;
                if (step > 1)
                    val = Math.max(val / step * step, widget.min);
            }
        }
        if (val > widget.max) {
            val = widget.max;
        }
        // onChange runs only when the stored value really changes, so repeated identical positions
        // stay silent.
        if (widget.progress != val) {
            widget.progress = val;
            if (widget.onChange != null) {
                widget.onChange.run();
            }
        }
    }
}
