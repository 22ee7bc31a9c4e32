/*
 * On confirm, completes the special quest, removes both groups through GuildDlg.removeFromGroup,
 * and schedules a guild save.
 */
package com.mimeno.jcross.guild;

import android.view.View;

class QuestConfirmListener implements View.OnClickListener {
	final QuestClickListener click;
	QuestConfirmListener(QuestClickListener click) {
		this.click = click;
	}
	@Override
	public void onClick(View v) {
		click.quest.completeSpecial();
		GuildDlg.removeFromGroup(click.groupA, click.groupB);				
		Guild.inst.scheduleSave();
	}
}
