package unnamed;

import android.view.View;
import android.widget.AdapterView;

/** The themes dialog's block-style spinner (kind 1): the style goes into the active theme (margins[1]). */
public final class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final ThemeDialog dialog;

    public ThemeSpinnerListener(int kind, ThemeDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (dialog.activity.boardState.margins[1] == position) return;
        dialog.activity.boardState.margins[1] = position;
        dialog.refreshBlockColors(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
