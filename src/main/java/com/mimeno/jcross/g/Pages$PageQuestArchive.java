package com.mimeno.jcross.g;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.R;

import java.util.ArrayList;

import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.MultiClickListener;
import unnamed.Quest;
import unnamed.SectionFiller;
import unnamed.VariantHolder;

/**
 * Quest archive: completed quests with a status other than 1, in expandable sections.
 */
public class Pages$PageQuestArchive extends BasePage
{
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_scroll, 16);
		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup contentHolder = root.findViewById(R.id.scrollContentHolder);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)contentHolder.getLayoutParams();
		// Horizontal margins are removed so the sections span the full width.
		lp.rightMargin = 0;
		lp.leftMargin = 0;
		contentHolder.requestLayout();
		ScrollView scroll = root.findViewById(R.id.scroll);
		
		VariantHolder section = null;
		ArrayList<Quest> others = new ArrayList();
		int secondaryId = 0,
				lastResId = 0;
		for(Quest q : BoardState.instance.quests)
		{
			boolean arch = q.status != 1 && q.isCompleted();
			int resId = q.titleRes;
			if (!arch) continue;
			// Category 0 quests are collected and shown last, under "other".
			if (q.category == 0)
				others.add(q);
			else
			{
				// A grouped quest joins the current section when its key, sectionId or else
				// titleRes, matches. The header then takes the latest title. A quest that is not
				// grouped always opens a new section.
				if ((section != null) &&
						((q.sectionId != 0 ? q.sectionId : resId) == secondaryId) &&
						q.grouped) //Same section:
				{
					if (lastResId != resId)
					{
						String name = activity.getString(resId);
						((TextView)section.primary).setText(BoardState.toTitleCase(name));
						lastResId = resId;
					}
				} else //Other section:
				{
					if (q.grouped)
						secondaryId = q.sectionId != 0 ? q.sectionId : resId;
					else secondaryId = 0;
					String name = activity.getString(resId);
					section = addSection(li, contentHolder, scroll, BoardState.toTitleCase(name));
					lastResId = resId;
				}
				((ArrayList)section.tertiary).add(q);
			}
		}
		if (!others.isEmpty())
		{
			VariantHolder other = addSection(li, contentHolder, scroll, activity.getString(R.string.category_other));
			ArrayList target = (ArrayList)other.tertiary;
			target.addAll(others);
		}
	}
	
	public final VariantHolder addSection(LayoutInflater inflater, ViewGroup holder, ScrollView scroll, String header)
	{
		// The section layout adds two children: a header, then an expand holder. They are taken as
		// the last two children.
		inflater.inflate(R.layout.guild_incl_archive_section, holder, true);
		int last = holder.getChildCount();
		ViewGroup groupHeader = (ViewGroup)holder.getChildAt(last - 2);
		ViewGroup expandHolder = (ViewGroup)holder.getChildAt(last - 1);
		VariantHolder v = new VariantHolder(1);
		v.secondary = (ViewGroup)expandHolder.getChildAt(0);
		TextView tvHeader = (TextView)groupHeader.getChildAt(0);
		v.primary = tvHeader;
		tvHeader.setText(header);
		SectionFiller expandView = new SectionFiller(this, v, inflater, 9);
		MultiClickListener mcl = new MultiClickListener(this, v, scroll, groupHeader, expandView, 6);
		groupHeader.setOnClickListener(mcl);
		return v;
	}
}
