/*
 * Asks for confirmation before completing a special quest. Once the dialog's fast-click check for
 * target passes, a dialog shows the confirm prompt with the quest name in quotes, rendered from
 * HTML, plus cancel and confirm buttons. Confirm passes this listener to QuestConfirmListener,
 * which reads the quest and both groups from it.
 */
package com.mimeno.jcross.guild;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;

class QuestClickListener implements View.OnClickListener {
	final GuildDlg dlg;
	final Activity activity;
	final String questName;
	final Guild.Quest quest;
	final ViewGroup groupA, groupB;
	final Object target;
	QuestClickListener(GuildDlg dlg, Object target, Activity activity, String questName, Guild.Quest quest, ViewGroup groupA, ViewGroup groupB) {		
		this.dlg = dlg;
		this.target = target;
		this.activity = activity;
		this.questName = questName;
		this.quest = quest;
		this.groupA = groupA;
		this.groupB = groupB;
	}
	@Override
	public void onClick(View v) {
		if (!dlg.checkFastClick(target))
			return;

		  DialogUtil dialogUtil = new DialogUtil(activity);
		  
		  dialogUtil.setMessage(UApp.fromHtml(activity.getString(StringIds.questConfirm)+" \""+questName+"\""));
		  dialogUtil.setNegativeButton(StringIds.cancel, null);
		  
		  dialogUtil.setPositiveButton(activity.getString(StringIds.confirm), DrawableRes.confirmIcon, true, new QuestConfirmListener(this));
		  dialogUtil.show(true);
	}
}
