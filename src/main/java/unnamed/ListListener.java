/*
 * Opens the colour picker for the palette slot it holds when that slot's button is long-clicked,
 * as long as the game's board is still shown.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

/** Long click on a palette colour button: its colour picker opens. */
public final class ListListener implements View.OnLongClickListener {
    public final GA game;
    public final PaletteColorSlot slot;
    public final int kind;

    public ListListener(GA game, PaletteColorSlot slot, int kind) {
        this.game = game;
        this.slot = slot;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false without a board view leaves the long click unconsumed, so the view's
        // default handling still runs.
        if (game.boardView == null) return false;
        game.showColorPicker(slot, false);
        return true;
    }
}
