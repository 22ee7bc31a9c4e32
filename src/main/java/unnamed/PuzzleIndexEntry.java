/*
 * Seek-bar item that turns typed text into parsedValue and, on selection, resolves index from
 * parsedValue and subtitle through UApp.findIndex; getTitle depends on that index.
 */
package unnamed;

import com.mimeno.jcross.UApp;

import java.util.ArrayList;

public final class PuzzleIndexEntry extends SeekBarItem {
    public int index;
    public int parsedValue;

    @Override
    public final String getTitle() {
        // An index inside BasePrefsActivity.fonts reports through Logger3 and yields null; -1, or
        // any value at or past the end, yields an empty title.
        if (this.index >= 0) {
            ArrayList arrayList = BasePrefsActivity.fonts;
            if (this.index < arrayList.size()) {
                Logger3.report();
                return null;
            }
        }
        return "";
    }

    @Override
    public final void onSelected() {
        // Resetting first means a null or empty subtitle leaves index at -1.
        this.index = -1;
        if (!CommonUtils.isNullOrEmpty(this.subtitle)) {
            this.index = UApp.instance.findIndex(this.parsedValue, this.subtitle);
        }
    }

    @Override
    public final void onValueChanged(String str) {
        // Text that is not an integer keeps the previous parsedValue.
        try {
            this.parsedValue = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
    }
}
