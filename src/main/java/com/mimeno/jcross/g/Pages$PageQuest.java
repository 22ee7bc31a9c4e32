package com.mimeno.jcross.g;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.R;

import unnamed.ActionClickListener6;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.GuildScreen;
import unnamed.Quest;

public class Pages$PageQuest extends BasePage
{
	public ViewGroup contentHolder;
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_scroll, 1);
		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentHolder = root.findViewById(R.id.scrollContentHolder);
		refreshQuests(true);
	}
	
	public final void refreshQuests(boolean updateChapter)
	{
		// Only refreshes while the holder exists and is visible.
		if (contentHolder == null || contentHolder.getVisibility() != View.VISIBLE) return;
		if (updateChapter) board.update();
		contentHolder.removeAllViews();
		BoardState state = BoardState.instance;
		boolean showArchive = false;
		boolean arch;
		for(Quest q : state.quests)
		{
			// The archive button appears if any quest is completed with a status other than 1,
			// even when that quest itself is not shown.
			arch = q.status != 1 && q.isCompleted();
			showArchive = arch || showArchive;
			if (!q.isShown()) continue;
			GuildScreen.addQuestCard(activity, screen, this, screen.inflater, density, contentHolder, q, null, false, false, null, true, false);
		}
		boolean first = contentHolder.getChildCount() == 0;
		if (showArchive)
		{
			View v = screen.inflater.inflate(R.layout.guild_incl_archive_btn, null);
			contentHolder.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			// The top margin is 2dp when no cards were added and 10dp after cards.
			int topMargin = first ? 2 : 10;
			lp.topMargin = (int)(topMargin*density);
			v.requestLayout();
			v.setOnClickListener(new ActionClickListener6(19, this));
		}
	}
}
