/*
 * Re-enables up to three views, but only while the game's board view exists and its exit dialog is
 * showing. In that case the main view is re-enabled and its flag set to true. The other two views
 * are enabled only if their shared flags are already true. If either condition fails, nothing
 * changes, not even the flags.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EnableViewsTask implements Runnable {
    public final GA game;
    public final AtomicBoolean mainEnabled;
    public final View mainView;
    public final AtomicBoolean secondaryEnabled;
    public final View secondaryView;
    public final AtomicBoolean tertiaryEnabled;
    public final View tertiaryView;

    public EnableViewsTask(View view, View view2, View view3, GA game, AtomicBoolean mainEnabled, AtomicBoolean secondaryEnabled, AtomicBoolean tertiaryEnabled) {
        this.game = game;
        this.mainEnabled = mainEnabled;
        this.mainView = view;
        this.secondaryEnabled = secondaryEnabled;
        this.secondaryView = view2;
        this.tertiaryEnabled = tertiaryEnabled;
        this.tertiaryView = view3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.game.boardView != null) {
            CustomDialog customDialog = this.game.exitDialog;
            // A null exit dialog and a hidden one are treated alike, so both leave everything
            // untouched.
            if (customDialog != null && customDialog.dialog.isShowing()) {
                this.mainEnabled.set(true);
                this.mainView.setEnabled(true);
                if (this.secondaryEnabled.get()) {
                    this.secondaryView.setEnabled(true);
                }
                if (this.tertiaryEnabled.get()) {
                    this.tertiaryView.setEnabled(true);
                }
            }
        }
    }
}
