package unnamed;

import com.mimeno.jcross.UApp;

/**
 * Boolean setting stored under its key (subtitle). A row without a key never loads or changes its
 * state.
 */
public final class SwitchPreference extends SeekBarItem {
    public boolean checked;
    public boolean defaultChecked;

    @Override
    public final void onSelected() {
        if (CommonUtils.isNullOrEmpty(this.subtitle)) {
            return;
        }
        this.checked = UApp.instance.getBooleanPref(this.subtitle, this.defaultChecked);
    }

    @Override
    public final void onValueChanged(String value) {
        // Only the literal "true" makes the default checked.
        this.defaultChecked = "true".equals(value);
    }

    /**
     * Stores the value and runs the change action only on a real change, so rebinding a row with
     * the same value has no side effects.
     */
    public final void setChecked(boolean checked) {
        if (CommonUtils.isNullOrEmpty(this.subtitle) || this.checked == checked) {
            return;
        }
        this.checked = checked;
        UApp.instance.putBooleanPref(this.subtitle, checked);
        if (this.action != null) {
            this.action.run();
        }
    }
}
