/*
 * Click handler for the theme dialog. Action 0 cycles the board's mode and refreshes its view. Any
 * other action saves the current board look as the user theme for day or night.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class ThemeClickListener implements View.OnClickListener {
    public final int action;
    public final ThemeDialog owner;

    public ThemeClickListener(ThemeDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                GA activity = owner.activity;
                // Cycles 0 to 1 to 2 and back to 0.
                activity.boardState.mode = (activity.boardState.mode + 1) % 3;
                activity.boardView.refreshHandles();
                owner.updateModeButton();
                break;
            default:
                ThemeDialog dialog = owner;
                GA gameActivity = dialog.activity;
                // While the dialog is locked, the click does nothing.
                if (!dialog.locked) {
                    BoardTheme state = null;
                    if (gameActivity.nightMode) {
                        state = dialog.userNightTheme;
                    } else {
                        state = dialog.userDayTheme;
                    }
                    // The user theme is created on the first save and kept in the dialog, so later
                    // saves reuse it.
                    if (state == null) {
                        state = new BoardTheme();
                        if (gameActivity.nightMode) {
                            dialog.userNightTheme = state;
                        } else {
                            dialog.userDayTheme = state;
                        }
                    }
                    state.copyFrom(gameActivity.boardState, true);
                    // Persisted as its string form under the night or day key matching the current
                    // mode. The user preset is then shown as selected, with -1 as its index.
                    UApp.instance.putStringPref(gameActivity.nightMode ? "THEME_NIGHT_USER" : "THEME_DAY_USER", state.toString());
                    dialog.selectPreset(-1, R.id.presetUser);
                    break;
                }
                break;
        }
    }
}
