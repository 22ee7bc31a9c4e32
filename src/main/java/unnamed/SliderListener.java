/*
 * Stores the slider's value for one resource index in the owner's chosenCrewCount array, then has
 * the owner refresh that row's count text.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

/** A resource row's slider in the building dialog's upgrade panel: the amount chosen to put towards the level. */
public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
    public final BuildingDialog owner;
    public final int index;
    public final TextView countView;

    public SliderListener(BuildingDialog owner, int index, TextView countView) {
        this.owner = owner;
        this.index = index;
        this.countView = countView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing happens until the owner has the array, or for an index past its end.
        if (owner.chosenCrewCount != null && index < owner.chosenCrewCount.length) {
            // The raw progress is stored with no offset, and changes made by the user and by code
            // are treated alike.
            owner.chosenCrewCount[index] = progress;
            owner.updateResourceCount(countView, index);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
