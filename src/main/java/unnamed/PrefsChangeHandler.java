package unnamed;

import android.widget.SeekBar;

import com.mimeno.jcross.PrefsActivity;

/**
 * Slider listener of the settings rows with a preview, by kind: 0 the cursor size
 * (CURSOR_SIZE_MUL), 1 the quickbar size (QUICKBAR_SIZE_MUL). The preview shows while the slider
 * moves and hides a second after it is let go.
 */
public final class PrefsChangeHandler implements SeekBar.OnSeekBarChangeListener {
    public final PrefsActivity activity;
    public final int kind;

    public PrefsChangeHandler(PrefsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    private Runnable hideTask() {
        return this.kind == 0 ? this.activity.itemClickHandler : this.activity.secondItemClickHandler;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        this.activity.showPreview(this.kind);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.list.removeCallbacks(hideTask());
        this.activity.showPreview(this.kind);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.list.postDelayed(hideTask(), 1000);
    }
}
