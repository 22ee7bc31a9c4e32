package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.GA;

/** The colour picker's "make background" button: the slot's colour and the background colour swap places. */
public final class BackgroundToggleListener implements View.OnClickListener {
    public final GA game;
    public final PaletteColorSlot slot;
    public final Dialog picker;

    public BackgroundToggleListener(GA game, PaletteColorSlot slot, Dialog picker) {
        this.game = game;
        this.slot = slot;
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        picker.dismiss();
        if (game.boardView == null) return;
        game.swapColor(slot);
    }
}
