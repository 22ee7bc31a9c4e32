package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.GA;

/**
 * Dismiss of the game screen's dialogs: 0 the hint dialog, 1 the buy-hints dialog, 2 the
 * background-colour hint, 3 the read-only colour picker. The board takes input again.
 */
public final class HintDismissListener implements DialogInterface.OnDismissListener {
    public final GA game;
    public final int kind;

    public HintDismissListener(GA game, int kind) {
        this.game = game;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                game.hintDialog = null;
                // an item's mode (GameClickListener 28: 10, 11, 13, 14) lasts while its dialog is open
                if (game.hintsEnabled) {
                    game.hintsEnabled = false;
                    game.hintMode = 0;
                }
                break;
            case 1:
                game.exitDialog = null;
                break;
            case 2:
                game.hintDialog = null;
                break;
            default:
                break;
        }
        game.onDialogClosed();
    }
}
