/*
 * Wraps one boolean key of the store's SharedPreferences and keeps its value in memory. getValue
 * reads the preferences only until the loaded flag is set. setValue writes through an editor and
 * updates the in-memory field.
 */
package unnamed;

import android.content.SharedPreferences;

/** A boolean setting backed by SharedPreferences, read lazily on first access. */
public final class BooleanPreference {
    public final PrefsProvider store;
    public final String key;
    public final boolean defaultValue;
    public boolean value;
    public boolean loaded;

    public BooleanPreference(PrefsProvider store, String key, boolean defaultValue) {
        this.store = store;
        ScriptHelpers.checkNotEmpty(key);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getValue() {
        // The flag is set before the read. Later calls return the cached field even if the
        // preferences change elsewhere.
        if (!loaded) {
            loaded = true;
            var defaultValue = this.defaultValue;
            this.value = this.store.getPreferences().getBoolean(this.key, defaultValue);
        }
        return this.value;
    }

    public void setValue(boolean value) {
        SharedPreferences.Editor editor = this.store.getPreferences().edit();
        editor.putBoolean(this.key, value);
        // apply() writes in the background, and the field is set straight after. Callers of
        // getValue therefore see the new value without waiting for the write.
        editor.apply();
        this.value = value;
    }
}
