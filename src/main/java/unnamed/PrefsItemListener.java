package unnamed;

import android.widget.CompoundButton;

/**
 * The switches of the settings rows. (Moved from com.mimeno.jcross.PrefsScreenActivity's
 * checkChangeListener.)
 */
public final class PrefsItemListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is set in getView for every checkbox row.
        SwitchPreference pref = (SwitchPreference) buttonView.getTag();
        pref.setChecked(isChecked);
        // set slider enabled state
        BasePrefsActivity.setSliderEnabled(pref, buttonView, isChecked);
    }
}
