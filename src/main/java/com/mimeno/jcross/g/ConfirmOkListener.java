/*
 * Carries out a confirmed delete: it closes the entry, removes its view from the parent group and
 * tells the game state that an item was deleted.
 */
package com.mimeno.jcross.g;

import android.view.View;

class ConfirmOkListener implements View.OnClickListener
{

	final ConfirmDeleteListener outer;

	ConfirmOkListener(ConfirmDeleteListener confirmDeleteListener)
	{
		super();
		this.outer = confirmDeleteListener;
	}

	@Override
	public void onClick(View v) // go on pressed
	{
		outer.entry.close();
		GameDialogs.removeChildView(
				outer.parentGroup,
				outer.childGroup);
		GameState.instance.onItemDeleted();
	}
}
