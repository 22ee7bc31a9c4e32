package unnamed;

import android.widget.CompoundButton;

/**
 * The switches of the settings rows: stores the new state and enables the row's slider with it.
 */
public final class PrefsItemListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SwitchPreference item = (SwitchPreference) buttonView.getTag();
        item.setChecked(isChecked);
        BasePrefsActivity.setSliderEnabled(item, buttonView, isChecked);
    }
}
