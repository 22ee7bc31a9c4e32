package unnamed;

import android.content.Context;

import com.mimeno.jcross.UApp;

/**
 * Single-choice setting. The stored value is an element of entryValues, not its index; entries
 * and entryValues are parallel arrays given as "@id" string-array references.
 */
public final class RadioListOption extends SeekBarItem {
    public String defaultValue;
    public String[] entryValues;
    public String[] entries;
    public int selectedIndex = -1;

    /**
     * The summary is the label of the selected entry, or null (no summary line) when nothing
     * matches.
     */
    @Override
    public final String getTitle() {
        return (this.selectedIndex >= 0 && this.selectedIndex < this.entries.length) ? this.entries[this.selectedIndex] : null;
    }

    @Override
    public final void onSelected() {
        // The index stays -1 without a key or when the stored value matches no entry value.
        this.selectedIndex = -1;
        if (CommonUtils.isNullOrEmpty(this.subtitle)) {
            return;
        }
        // The board may store the value as an int (setSettingInt), so any stored type is read.
        Object stored = UApp.instance.getPrefs().getAll().get(this.subtitle);
        String value = stored == null ? this.defaultValue : String.valueOf(stored);
        for (int i = 0; i < this.entryValues.length; i++) {
            if (CommonUtils.equalsOrBothEmpty(value, this.entryValues[i])) {
                this.selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public final void onValueChanged(String value) {
        this.defaultValue = value;
    }

    @Override
    public final void onBind(Context context, String ref) {
        int resId = BasePrefsActivity.parseResId(ref);
        if (resId != 0) {
            this.entries = context.getResources().getStringArray(resId);
        }
    }

    @Override
    public final void onUnbind(Context context, String ref) {
        int resId = BasePrefsActivity.parseResId(ref);
        if (resId != 0) {
            this.entryValues = context.getResources().getStringArray(resId);
        }
    }

    /**
     * Out-of-range and unchanged indexes are ignored; otherwise the entry value is stored and the
     * change action runs.
     */
    public final void setSelectedIndex(int index) {
        if (CommonUtils.isNullOrEmpty(this.subtitle)) {
            return;
        }
        if (this.selectedIndex != index && index >= 0 && index < this.entryValues.length) {
            this.selectedIndex = index;
            UApp.instance.putStringPref(this.subtitle, this.entryValues[index]);
            if (this.action != null) {
                this.action.run();
            }
        }
    }
}
