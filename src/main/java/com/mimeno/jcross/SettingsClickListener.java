/*
 * Opens the settings editor for a user puzzle: it closes the options dialog and shows the import
 * dialog for that puzzle, with SettingsChangeCallback receiving the edits.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	final MapRegistry.UserPuzzle puzzle;
	final Dialog dialog;
	final MA listActivity;

	SettingsClickListener(MA listActivity, Dialog dialog, MapRegistry.UserPuzzle puzzle) {
		this.listActivity = listActivity;
		this.dialog = dialog;
		this.puzzle = puzzle;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();

		// These values are captured before editing so that the callback can tell whether anything
		// changed and skip the save when nothing did.
		String oldTitle = puzzle.getTitle();
		String oldAuthor = puzzle.getAuthor();

		ImageImportDialog.showImportDialog(listActivity, puzzle, null, new SettingsChangeCallback(this, oldTitle, oldAuthor));
	}
}
