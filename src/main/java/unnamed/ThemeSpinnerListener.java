package unnamed;

import android.view.View;
import android.widget.AdapterView;

/**
 * The themes dialog's spinners: the block style (kind 1) and the font (kind 2) go into the active theme
 * (margins[1], margins[2]).
 */
public final class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final ThemeDialog dialog;

    public ThemeSpinnerListener(int kind, ThemeDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int slot = kind == 2 ? 2 : 1;
        if (dialog.activity.boardState.margins[slot] == position) return;
        dialog.activity.boardState.margins[slot] = position;
        dialog.refreshBlockColors(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
