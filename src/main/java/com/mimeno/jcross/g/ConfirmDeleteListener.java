/*
 * Handles a delete click by asking for confirmation. When the host allows navigation for the item,
 * a message dialog names the item in quotes and offers cancel and confirm. Confirm gets a
 * ConfirmOkListener wrapping this listener, which reads its fields to carry out the deletion.
 */
package com.mimeno.jcross.g;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.MessageDialog;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.UApp;

class ConfirmDeleteListener
		implements View.OnClickListener
{

final Activity activity;
final GameDialogs gameDialogs;
final ViewGroup childGroup;
/**
 * All fields are read by ConfirmOkListener except item, which is only passed to canNavigate.
 */
final Object item;
final GameState.ChapterEntry entry;
final String name;
final ViewGroup parentGroup;

ConfirmDeleteListener(
		GameDialogs gameDialogs,
		Object item,
		Activity activity,
		String name,
		GameState.ChapterEntry entry,
		ViewGroup parentGroup,
		ViewGroup resGroup)
{
	this.gameDialogs = gameDialogs;
	this.item = item;
	this.activity = activity;
	this.name = name;
	this.entry = entry;
	this.parentGroup = parentGroup;
	// resGroup is stored as childGroup, the view later removed from parentGroup.
	this.childGroup = resGroup;

}

@Override
public void onClick(View v)
{
	if (this.gameDialogs.canNavigate(this.item))
	{
		MessageDialog messageDialog = new MessageDialog(activity);

		messageDialog.setTitle(
				UApp.localizeText(
						activity.getString(ResourceIds3.confirmTitle) +
								" \"" +
								name +
								"\""));
		messageDialog.addButtonRes(ResourceIds3.cancel, null);
		messageDialog.addButtonView(
				activity.getString(ResourceIds3.confirm),
				ResourceIds.confirmIcon,
				true,
				new ConfirmOkListener(this));
		messageDialog.show(true);
	}
}
}
