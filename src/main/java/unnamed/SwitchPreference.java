package unnamed;

import com.mimeno.jcross.UApp;

// (Moved from com.mimeno.jcross.PrefsScreenActivity.CheckBoxPref.)
/**
 * Boolean preference stored under its key (subtitle). A pref without a key never loads or changes
 * its state.
 */
public final class SwitchPreference extends SeekBarItem {
    public boolean checked;
    public boolean defaultChecked;

    @Override
    public void onSelected() {
        if (CommonUtils.isNullOrEmpty(subtitle)) {
            return;
        }
        checked = UApp.instance.getBooleanPref(subtitle, defaultChecked);
    }

    @Override
    public void onValueChanged(String value) {
        // Only the literal "true" makes the default checked.
        defaultChecked = CommonUtils.equalsOrBothEmpty(value, "true");
    }

    public void setChecked(boolean checked) {
        if (CommonUtils.isNullOrEmpty(subtitle)) {
            return;
        }
        // The value is written and action runs only on a real change, so rebinding with
        // the same value has no side effects.
        if (this.checked != checked) {
            this.checked = checked;
            UApp.instance.putBooleanPref(subtitle, checked);

            if (action != null) {
                action.run();
            }
        }
    }
}
