package com.mimeno.jcross.g;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.USpriteView;
import com.mimeno.views.TypeWriteTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActionClickListener6;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.CharUtils;
import unnamed.CustomDialog;
import unnamed.SpanTextUtils;

/**
 * Guild join page. Before it is finished it cannot be closed; once finished, back navigation is
 * refused.
 */
public class Pages$PageJoin extends BasePage
{
	public final boolean finished;
	
	@Override
	public final boolean canGoBack()
	{
		return !finished;
	}
	@Override
	public final boolean canClose() { return finished; }
	
	public Pages$PageJoin(boolean done)
	{
		finished = done;
	}
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_join, -1);
		TypeWriteTextView descText = root.findViewById(R.id.typewriteText);
		String welcomeText = activity.getString(R.string.guild_welcome);
		welcomeText = CharUtils.insertIcon(5, welcomeText, activity.getString(R.string.welcome_guild_ico5));
		welcomeText = CharUtils.insertIcon(4, welcomeText, activity.getString(R.string.welcome_guild_ico4));
		welcomeText = CharUtils.insertIcon(3, welcomeText, activity.getString(R.string.welcome_guild_ico3));
		welcomeText = CharUtils.insertIcon(2, welcomeText, activity.getString(R.string.welcome_guild_ico2));
		welcomeText = CharUtils.insertIcon(1, welcomeText, activity.getString(R.string.this_is_single_player_expansion));
		SpannableStringBuilder ssb = new SpannableStringBuilder(welcomeText);
		SpanTextUtils.applyIcons(activity, ssb);
		int probChar = TypeWriteTextView.hiddenChar;
		// Example: a 10-character tag becomes 5 asterisks, so count grows by 5.
		Pattern pattern = Pattern.compile("\\[.*?\\]");
		Matcher matcher = pattern.matcher(ssb);
		int count = 0;
		//Replace each [..] tag with a fixed mask, tracking the shift in positions:
		while (matcher.find())
		{
			int startTag = matcher.start() - count;
			int finishTag = matcher.end() - count;
			ssb.replace(startTag, finishTag, "*****");
			count += finishTag - startTag - 5;
		}
		CustomDialog.typeText(descText, ssb);
		USpriteView sv;
		sv = root.findViewById(R.id.spritePagoda);
		BoardState state = BoardState.instance;
		sv.setSpriteAndFrame(screen.mapView.getSprite(), state.allies[2].spriteFor(7));
		sv.alignX = 1;
		sv.alignY = -1;
		int fixed = 0xA8DCBB91;
		sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		sv = root.findViewById(R.id.spriteGuild);
		sv.setSpriteAndFrame(screen.mapView.getSprite(), state.allies[1].spriteFor(5));
		fixed = 0x88DCBB91;
		sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		sv = root.findViewById(R.id.spriteShip);
		sv.setSpriteAndFrame(screen.mapView.getSprite(), state.allies[15].spriteFor(3));
		sv.alignX = 0;
		sv.alignY = 1;
		TextView btnJoin = root.findViewById(R.id.btnJoin);
		// A finished page shows Ok in place of the join label.
		if (finished) btnJoin.setText(R.string.Ok);
		btnJoin.setOnClickListener(new ActionClickListener6(18, this));
	}
	
	@Override
	public final void onLayout()
	{
		if (root != null && screen != null)
		{
			View holder = root.findViewById(R.id.scrollContentHolderPage);
			holder.setPadding(0, 0, 0, screen.bottomInset);
		}
	}
}
