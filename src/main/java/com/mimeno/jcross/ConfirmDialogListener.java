/*
 * Handles the trash button of a puzzle dialog by first asking for confirmation. Only OK passes
 * control to ApplyPuzzleClickListener, which reads this object's puzzle, dialog and activity.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.view.View;

class ConfirmDialogListener implements View.OnClickListener {
	final MapRegistry.AvatarMap puzzle;
	final Dialog dialog;
	final MA listActivity;

	ConfirmDialogListener(MA listActivity, Dialog dialog, MapRegistry.AvatarMap puzzle) {
		this.listActivity = listActivity;
		this.dialog = dialog;
		this.puzzle = puzzle;
	}

	@Override
	public void onClick(View v) {
		DialogUtil b = new DialogUtil(listActivity);
		b.setTitle(UApp.localizeText(listActivity.getString(R.string.confirm_trash)));
		// Cancel gets no listener, so the puzzle is trashed only after OK.
		b.addButtonRes(R.string.cancel, null);
		b.addButtonRes(R.string.ok, new ApplyPuzzleClickListener(this));
		b.show(true);
	}
}
