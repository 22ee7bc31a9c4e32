package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.mimeno.util.Util;
import com.mimeno.views.NumberPickerSpinner;

/**
 * Kind 0 (the filter dialog's size preset): choosing a preset sets the size range pickers; "any size"
 * (position 0) leaves them. Kind 1 (the new-puzzle dialog's width picker) takes the picked value as it is.
 */
public final class SpinnerLinkListener implements AdapterView.OnItemSelectedListener {
    public final NumberPickerSpinner minPicker;
    public final NumberPickerSpinner maxPicker;
    public final int kind;

    public SpinnerLinkListener(NumberPickerSpinner minPicker, NumberPickerSpinner maxPicker, int kind) {
        this.minPicker = minPicker;
        this.maxPicker = maxPicker;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 0 && position > 0 && position <= PuzzleColors.ranges.length) {
            Util.Point range = PuzzleColors.ranges[position - 1];
            // only a changed picker is set: each set tells the preset spinner again
            if (minPicker.getValue() != range.x) {
                minPicker.setValue(range.x);
            }
            if (maxPicker.getValue() != range.y) {
                maxPicker.setValue(range.y);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
