/*
 * A single-choice settings entry keyed by the preference name held in subtitle: entries are the
 * shown labels and entryValues the stored strings, both loaded from string-array resources through
 * onBind and onUnbind. onSelected reads the stored preference, falling back to defaultValue when
 * none is stored, and finds its position in entryValues. getTitle then shows the label at that
 * position. setSelectedIndex stores a newly chosen value and runs action.
 */
package unnamed;

import android.content.Context;

import com.mimeno.jcross.UApp;

// (Moved from com.mimeno.jcross.PrefsScreenActivity.ListPref.)
public final class RadioListOption extends SeekBarItem {
    public String defaultValue;
    public String entryValues[];
    public String entries[];
    public int selectedIndex = -1;

    @Override
    public String getTitle() {
        return (selectedIndex >= 0 && selectedIndex < entries.length) ?
            entries[selectedIndex] : null;
    }

    @Override
    public void onSelected() {
        // Reset first so that a missing key, or a stored value matching no entry, leaves no
        // selection and getTitle returns null.
        selectedIndex = -1;
        if (CommonUtils.isNullOrEmpty(subtitle)) {
            return;
        }

        // The board may store the value as an int (setSettingInt), so any stored type is read.
        Object stored = UApp.instance.getPrefs().getAll().get(subtitle);
        // String.valueOf turns a stored int such as 3 into "3", so it can match an entry value of
        // "3".
        String preference = stored == null ? defaultValue : String.valueOf(stored);
        for (int i = 0; i < entryValues.length; i++) {
            if (CommonUtils.equalsOrBothEmpty(preference, entryValues[i])) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onValueChanged(String value) {
        defaultValue = value;
    }

    @Override
    public void onBind(Context context, String entries) {
        // The string is parsed into a resource id; an id of 0 leaves the current labels unchanged.
        loadEntries(context, BasePrefsActivity.parseResId(entries));
    }

    @Override
    public void onUnbind(Context context, String entryValues) {
        loadEntryValues(context, BasePrefsActivity.parseResId(entryValues));
    }

    public void loadEntries(Context context, int resId) {
        if (resId != 0) {
            entries = context.getResources().getStringArray(resId);
        }
    }
    public void loadEntryValues(Context context, int resId) {
        if (resId != 0) {
            entryValues = context.getResources().getStringArray(resId);
        }
    }

    public void setSelectedIndex(int index) {
        if (CommonUtils.isNullOrEmpty(subtitle)) {
            return;
        }

        // Out-of-range and unchanged indexes are ignored. Otherwise the matching entry value
        // is persisted and action runs.
        if (selectedIndex != index && index >= 0 && index < entryValues.length) {
            selectedIndex = index;
            UApp.instance.putStringPref(subtitle, entryValues[index]);
            if (action != null) {
                action.run();
            }
        }
    }
}
