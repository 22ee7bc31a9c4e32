package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;
import com.mimeno.views.PaletteBtn;

/**
 * Click listener for palette and dialog buttons, with its branch chosen by kind: 0 opens a colour
 * editor for a theme palette entry, 1 runs a production step, 3 selects a palette slot as the
 * tool, and any other kind forwards to a choice listener. source and view are cast back per kind,
 * so they must match the constructor used.
 */
public final class PaletteClickListener implements View.OnClickListener {
	public final int kind;
	public final int index;
	public final Object source;
	public final Object view;

	public PaletteClickListener(ThemeDialog themeDialog, int index, PaletteBtn button) {
		kind = 0;
		source = themeDialog;
		this.index = index;
		view = button;
	}

	/** Kind 3: a palette colour button of the game screen; its colour becomes the drawing tool. */
	public PaletteClickListener(GA game, PaletteColorSlot slot, int index) {
		kind = 3;
		source = game;
		this.index = index;
		view = slot;
	}

	public PaletteClickListener(Object source, Object view, int index, int kind) {
		this.kind = kind;
		this.source = source;
		this.view = view;
		this.index = index;
	}

	@Override
	public final void onClick(View v) {
		net.margaritov.preference.colorpicker.a dialog;
		switch (kind) {
			case 0:
				int idx = index;
				ThemeDialog pal = (ThemeDialog) source;
				GA g = pal.activity;
				// index selects the palette entry, and that colour seeds the picker.
				int color = ((int[]) g.boardState.palette)[idx];

				dialog = g.createColorPicker(color, false, false);

				Window w = dialog.getWindow();
				w.clearFlags(2);

				ColorConflictListener listener = new ColorConflictListener(this, color, dialog);

				// The same listener is attached twice, once on the dialog and once on its b
				// member, so both feed the colour-conflict check.
				dialog.l = listener;
				dialog.b.setColorTooCloseListener(listener);

				dialog.show();
				break;
			case 1:
				((Dialog)view).dismiss();
				ProduceAction btn = (ProduceAction)source;
				boolean direction;
				// An experiment uses amount 1 with the board's bonus and only proceeds when the
				// building is special for the recipe item. A normal run uses the action's own
				// amount and no bonus.
				if(btn.experiment) {
					BoardState game = BoardState.instance;
					Building pg = btn.building;
					BuildingProduct elem = btn.recipe;
					boolean isrun = false;
					if(pg.isSpecialFor(elem.itemId)) {
						MenuItem2 btn2 = game.board;
						boolean dir = game.placeWord(pg, elem, 1, btn2.bonus, false, true);
						if(dir) {
							UApp.instance.trackEvent("gu_exprm_" + btn2.level, false);
							isrun = dir;
						}
					}

					direction = isrun;
				}else {
					BoardState state1 = BoardState.instance;
					direction = state1.placeWord(btn.building, btn.recipe, btn.amount, 0, false, true);
				}

				if(direction) {
					if(btn.onDone!=null)
						btn.onDone.run();
					// On success, index is passed to playSound as the sound to play, after the
					// optional onDone task.
					btn.screen.playSound(index, true);
					UApp.instance.trackEvent("gu_prod_" + btn.product.id, false);
				}
				break;
			case 3: {
				GA game = (GA) source;
				// Without a board view nothing is selected.
				if (game.boardView != null) game.selectTool((PaletteColorSlot) view, true, false);
				break;
			}
			default:
				((ChoiceClickListener) view).onClick(((CustomDialog) source).dialog, index);
				break;
		}
	}
}
