package unnamed;

import android.app.Dialog;

import com.mimeno.jcross.GA;

/**
 * The editor's background picture was picked: background_mode's choice. 0 default background (the
 * picture is dropped), 1 the picture from the gallery is shown behind the board, 2 no background.
 */
public final class BackgroundModeCallback implements ChoiceClickListener {
    public final GA game;

    public BackgroundModeCallback(GA game) {
        this.game = game;
    }

    @Override
    public void onClick(Dialog dialog, int which) {
        if (dialog != null) dialog.dismiss();
        if (game.boardView == null) return;
        if (which == 1) {
            game.reloadBackground();
        } else {
            java.io.File f = game.getBackImageFile();
            if (f != null) f.delete();
            game.clearBackground(which == 2);
        }
        game.boardView.refreshHud();
    }
}
