package unnamed;

import android.view.View;

/** Toggles the pet list's sell (mode 0) or morph (mode 1) mode, then updates the buttons. */
public class ModeClickListener implements View.OnClickListener {
    public final PetListAdapter adapter;
    public final Runnable updater;
    public final int mode;

    public ModeClickListener(PetListAdapter adapter, Runnable updater, int mode) {
        this.adapter = adapter;
        this.updater = updater;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            adapter.setMode(!adapter.sellMode, false);
        } else {
            adapter.setMode(false, !adapter.morphMode);
        }
        updater.run();
    }
}
