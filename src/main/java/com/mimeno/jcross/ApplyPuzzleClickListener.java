/*
 * Carries out a confirmed trash: it closes the dialog that held the trash button, rates the puzzle
 * with -1, moves the puzzle to trash, and then refreshes the whole list.
 */
package com.mimeno.jcross;

import android.view.View;

class ApplyPuzzleClickListener implements View.OnClickListener {
	final  ConfirmDialogListener parent;

	ApplyPuzzleClickListener(ConfirmDialogListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		parent.dialog.dismiss();
        UApp.instance.gameData.ratePuzzle(parent.listActivity, parent.puzzle, -1, 0, 0);
		UApp.instance.gameData.trashPuzzle(parent.puzzle, parent.listActivity);
		parent.listActivity.refreshAll();
	}
}
