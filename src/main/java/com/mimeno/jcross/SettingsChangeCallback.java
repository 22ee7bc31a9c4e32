/*
 * Receives the values edited in the import dialog that was opened for a user puzzle's settings.
 * Width, height, palette and pixel arguments are ignored here, and only the title, the author and
 * the lock flag are written back to the puzzle.
 */
package com.mimeno.jcross;

import com.mimeno.util.Util;

class SettingsChangeCallback implements ImageImportDialog.ImportListener {
	final SettingsClickListener parent;
	final String oldTitle;
	final String oldAuthor;

	SettingsChangeCallback(SettingsClickListener parent, String oldTitle, String oldAuthor) {
		this.parent = parent;
		this.oldTitle = oldTitle;
		this.oldAuthor = oldAuthor;
	}

	@Override
	public void onImportConfirmed(int width, int height, int palette, String title, String author, boolean locked, int[] vec) {
		// Save only when title, author or the lock bit (0x800000) changed
		if(!Util.equalsOrBothEmpty(title, oldTitle) || !Util.equalsOrBothEmpty(author, oldAuthor) || ((parent.puzzle.flags & 0x800000) != 0) != locked) {
			parent.puzzle.setTitle(title);
			parent.puzzle.setAuthor(author);
			parent.puzzle.setFlagBits(0x800000, locked);
			// The puzzle is saved to its map file first, and then the list is refreshed so the new
			// values appear.
			MapRegistry.writeMapFile(parent.listActivity, parent.puzzle);
			parent.listActivity.adapter.notifyDataSetChanged();
		}
	}
}
