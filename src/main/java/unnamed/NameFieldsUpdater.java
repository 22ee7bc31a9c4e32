/*
 * Sets which name lines the puzzle properties dialog shows: when engMode is set or the English box
 * is ticked, the native-name line is hidden, and the English-name line is made visible in every
 * case.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Puzzle properties dialog: an English-only puzzle (English UI, or the English box ticked) has
 * just the English name line.
 */
public final class NameFieldsUpdater implements Runnable {
    public final boolean engMode;
    public final CheckBox chkEnglish;
    public final Activity activity;
    public final String language;
    public final EditText nameEdit, engNameEdit;
    public final LinearLayout nameLine, engNameLine;
    public final View root;

    public NameFieldsUpdater(boolean engMode, CheckBox chkEnglish, Activity activity, String language, EditText nameEdit, EditText engNameEdit,
                             LinearLayout nameLine, LinearLayout engNameLine, View root) {
        this.engMode = engMode;
        this.chkEnglish = chkEnglish;
        this.activity = activity;
        this.language = language;
        this.nameEdit = nameEdit;
        this.engNameEdit = engNameEdit;
        this.nameLine = nameLine;
        this.engNameLine = engNameLine;
        this.root = root;
    }

    @Override
    public void run() {
        // engMode is fixed when the updater is built, but the checkbox is read on each run, so
        // running it again after the box changes brings the lines up to date.
        boolean englishOnly = engMode || chkEnglish.isChecked();
        nameLine.setVisibility(englishOnly ? View.GONE : View.VISIBLE);
        engNameLine.setVisibility(View.VISIBLE);
    }
}
