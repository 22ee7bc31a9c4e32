package unnamed;

import android.view.View;

import java.io.File;

/** Kind 1 is the OK button of the folder browser; kind 25 imports the puzzle files of the chosen folder. */
public final class BrowserButtonListener implements View.OnClickListener, Runnable {
    public final FileBrowserState state;
    public final int kind;

    public BrowserButtonListener(FileBrowserState state, int kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        state.dialog.dismiss();
        if (state.onSelect != null) {
            state.onSelect.run();
        }
    }

    @Override
    public void run() {
        state.activity.importMaps(new File(state.currentPath), null);
    }
}
