/*
 * Click listener with two behaviours fixed by the constructor: kind 0 recolours a palette slot
 * with the initial colour at index from the game state, and kind 1 closes a dialog and starts a
 * dungeon on a page. target and payload are stored as Object and cast back in onClick, so those
 * casts only hold for the constructor that set kind.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.g.PageDungeon;

public final class ActionClickListener4 implements View.OnClickListener {
	public final int kind;
	public final boolean flag;
	public final int index;
	public final Object payload;
	public final Object target;

	public ActionClickListener4(PageDungeon page, Dialog dialog, int index, boolean flag) {
		kind = 1;
		target = page;
		payload = dialog;
		this.index = index;
		this.flag = flag;
	}

	public ActionClickListener4(GA game, PaletteColorSlot slot, boolean flag, int index) {
		kind = 0;
		target = game;
		payload = slot;
		this.flag = flag;
		this.index = index;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			case 0:
				final GA game = (GA)target;
				game.applyPaperColor((PaletteColorSlot)payload, flag, game.gameState2.initialColors[index]);
				break;
			default:
				PageDungeon page = (PageDungeon)target;
				// Nothing happens, not even dismissal, unless the screen allows the click. The
				// combat sound plays only if starting the dungeon left an active dialog in place.
				if(page.screen.isClickAllowed(page, true)) {
					((Dialog)payload).dismiss();

					// the level being played is the guild state's activeDialog
					if(page.board.activeDialog == null) {
						page.startDungeon(index, flag);

						if(page.board.activeDialog != null && page.board.activeDialog.isActive())
							page.screen.playSound(R.raw.combat, true);
					}
				}
				break;
		}
	}

}
