/*
 * Listener shared by settings sliders whose tag is a SeekBarItem. It maps the raw position to a
 * clamped value, saves it under the item's hint key, and shows it in the sibling sliderText view.
 * Touch events and user-made changes are then forwarded to the item's own listener.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public final void onProgressChanged(SeekBar seekBar, int p, boolean isFromUser) {
        Object tag = seekBar.getTag();
        if (tag == null || !(tag instanceof SeekBarItem)) return;
        SeekBarItem p1 = (SeekBarItem) tag;
        // Items without a hint are ignored, since the hint is the preference key.
        if (p1.hint == null) return;

        // Example: step 5, minimum 10, position 3 gives 25, then clamped to the item's min and
        // max.
        int maxValue = (p1.stepValue * p) + p1.minValue;
        p1.currentValue = NativeCore.clampInt(maxValue, p1.minValue, p1.maxValue);
        UApp.instance.setPrefInt(p1.currentValue, p1.hint);
        ViewParent pr = seekBar.getParent();
        if (pr != null) {
            ViewGroup vg = (ViewGroup) pr;
            TextView txt = vg.findViewById(R.id.sliderText);
            txt.setText(p1.formatCount());
        }
        SeekBar.OnSeekBarChangeListener l = p1.seekListener;
        // Forwards the clamped value, not the raw position, and only for user-made changes.
        if (isFromUser && l != null) l.onProgressChanged(seekBar, p1.currentValue, isFromUser);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Object tag = seekBar.getTag();
        if (tag == null || !(tag instanceof SeekBarItem)) return;
        SeekBarItem p1 = (SeekBarItem) tag;
        SeekBar.OnSeekBarChangeListener l = p1.seekListener;
        if (l != null) l.onStartTrackingTouch(seekBar);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Object tag = seekBar.getTag();
        if (tag == null || !(tag instanceof SeekBarItem)) return;
        SeekBarItem p1 = (SeekBarItem) tag;
        SeekBar.OnSeekBarChangeListener l = p1.seekListener;
        if (l != null) l.onStopTrackingTouch(seekBar);
    }

}
