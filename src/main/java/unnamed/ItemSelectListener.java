package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.mimeno.jcross.MA;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.SimpleSpinner;

/**
 * A size range picker of the filter dialog: the other end follows so the range stays ordered, and
 * the preset spinner shows the preset the range matches.
 */
public final class ItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final NumberPickerSpinner minPicker;
    public final NumberPickerSpinner maxPicker;
    public final SimpleSpinner presets;
    /** 0 for the lower end, 1 for the upper. */
    public final int which;

    public ItemSelectListener(NumberPickerSpinner minPicker, NumberPickerSpinner maxPicker, SimpleSpinner presets, int which) {
        this.minPicker = minPicker;
        this.maxPicker = maxPicker;
        this.presets = presets;
        this.which = which;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int min = minPicker.getValue();
        int max = maxPicker.getValue();
        if (min > max) {
            if (which == 0) {
                maxPicker.setValue(min);
            } else {
                minPicker.setValue(max);
            }
        }
        MA.selectSpinnerPreset(presets, minPicker.getValue(), maxPicker.getValue());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
