/*
 * Handles a pick from a color picker dialog: a color that differs from the starting one saves the
 * dialog's recent colors, then goes to the captured item through one of two activity methods,
 * chosen by the activity's edit mode.
 */
package com.mimeno.jcross;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

class GameActivity$35 extends GameActivity.ColorChangeListener
{
	final GameActivity activity;
	final int oldColor;
	final ColorPickerDialog dialog;
	final GameActivity.ColorItem colorItem;
	final boolean flag;
	
	
	GameActivity$35(GameActivity activity, int oldColor, ColorPickerDialog dialog, GameActivity.ColorItem colorItem, boolean flag)
	{
		activity.super();
		this.activity = activity;
		this.oldColor = oldColor;
		this.dialog = dialog;
		this.colorItem = colorItem;
		this.flag = flag;
	}

	
	@Override
	public void onColorChanged(int newColor)
	{
		// Picking the starting color again returns early, so neither the recent colors nor the
		// item change.
		if (newColor == oldColor)
		{
			return;
		}

		activity.saveRecentColors(dialog);
		if (activity.editMode)
			activity.applyColor(colorItem, flag, newColor);
		else
			activity.setColorFromValue(colorItem, flag, newColor);
	}
}
