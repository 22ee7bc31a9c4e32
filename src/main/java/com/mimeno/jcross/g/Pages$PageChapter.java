package com.mimeno.jcross.g;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;

import java.util.ArrayList;

import unnamed.ActionClickListener6;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.BuildingIcons;
import unnamed.GuildScreen;
import unnamed.Quest;
import unnamed.SpriteSheet;
import unnamed.SpriteSource;

/**
 * Chapter intro page. The scene of the first quest picks the backdrop, and every quest gets a
 * card.
 */
public class Pages$PageChapter extends BasePage
{
	//Custom data:
	public ArrayList quests;
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_chapter, -1);
		// With no quests, only the bare layout is shown.
		if (quests == null || quests.isEmpty()) return;
		Quest kj = (Quest)quests.get(0);
		
		// Scene 1 shows the tent, 2 the dungeon, 3 the airship, 4 the train and 5 the guild; any
		// other value falls through to the ship.
		boolean hideDungeon = kj.scene == 2;
		boolean hideTrain = kj.scene == 4;
		boolean hideAirship = kj.scene == 3;
		boolean hideGuild = kj.scene == 5;
		boolean showTent = kj.scene == 1;
		
		BoardState state = BoardState.instance;
		SpriteSheet sprite;
		sprite = screen.mapView.getSprite();
		// Every scene except the ship hides the ocean and ship wheel, and every one except the
		// tent shows grass.
		if (showTent || hideAirship || hideDungeon || hideTrain || hideGuild)
		{
			root.findViewById(R.id.blueOcean).setVisibility(View.INVISIBLE);
			root.findViewById(R.id.shipWheelHolder).setVisibility(View.GONE);
		}
		if (hideDungeon || hideTrain || hideAirship || hideGuild) root.findViewById(R.id.greenGrass).setVisibility(View.VISIBLE);
		if (hideDungeon)
		{
			USpriteView sv = root.findViewById(R.id.spriteDungeon);
			sv.setSpriteAndFrame(sprite, state.allies[22].spriteFor(5));
			sv.alignX = 0;
			sv.alignY = 1;
			// SRC_ATOP tints only the sprite's own pixels. The constants on this page differ only
			// in the alpha byte, 0x30 or 0x50, which sets how strong the tint is.
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideTrain)
		{
			USpriteView sv = root.findViewById(R.id.spriteTrainStation);
			sv.setVisibility(View.VISIBLE);
			sv.setSpriteAndFrame(sprite, state.allies[27].spriteFor(1));
			sv.alignX = 1;
			sv.alignY = -50;
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteTrainPagoda);
			sv.setSpriteAndFrame(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideAirship)
		{
			USpriteView sv = root.findViewById(R.id.spriteAirship);
			sv.setSpriteAndFrame(sprite, state.allies[23].spriteFor(2));
			sv.alignX = 0;
			sv.alignY = -1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteAirPagoda);
			sv.setSpriteAndFrame(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (showTent)
		{
			root.findViewById(R.id.barchanHolder).setVisibility(View.VISIBLE);
			USpriteView sv = root.findViewById(R.id.spriteTent);
			sv.setSpriteAndFrame(sprite, state.allies[18].slotC.frame);
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteCamel);
			// Uses the frame right after the one spriteFor returns.
			sv.setSpriteAndFrame(sprite, state.allies[18].spriteFor(1) + 1);
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideGuild)
		{
			USpriteView sv = root.findViewById(R.id.spriteGuild);
			sv.setSpriteAndFrame(sprite, state.allies[1].spriteFor(5));
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteAirPagoda);
			sv.setSpriteAndFrame(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else
		{
			USpriteView sv = root.findViewById(R.id.spriteShip);
			sv.setSpriteAndFrame(sprite, state.allies[15].spriteFor(3));
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		}
		
		int npcId = kj.npcId;
		// With an NPC the default character image is hidden. Compact halves both margins, and
		// onTop then moves the bottom margin into the top: 10/20 becomes 5/10, then 15/0.
		if (npcId != 0)
		{
			USpriteView svNpc = root.findViewById(R.id.spriteNpc);
			new BuildingIcons((SpriteSource)null).showNpc(kj.npcId, svNpc);
			svNpc.alignX = 0;
			svNpc.alignY = 1;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)svNpc.getLayoutParams();
			if (kj.npcCompact)
			{
				lp.topMargin /= 2;
				lp.bottomMargin /= 2;
			}
			if (kj.npcOnTop)
			{
				lp.topMargin += lp.bottomMargin;
				lp.bottomMargin = 0;
			}
			svNpc.requestLayout();
			svNpc.setVisibility(View.VISIBLE);
			root.findViewById(R.id.haruka).setVisibility(View.INVISIBLE);
		} else if (state.isBitSet(21))
		{
			ImageView harukaImg = root.findViewById(R.id.haruka);
			if (harukaImg != null)
				harukaImg.setImageResource(R.drawable.haruka_pearl);
		}
		
		ViewGroup questHolder = root.findViewById(R.id.questHolder);
		LayoutInflater layoutInflater = (LayoutInflater)activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int count = quests.size();
		boolean showIcon = true;
		for(int i = 0; i < count; ++i)
		{
			Quest q = (Quest)quests.get(i);
			GuildScreen.addQuestCard(activity, null, this, layoutInflater, density, questHolder, q, null,
					showIcon, false, null, true, false);
		}
		TextView btnContinue = root.findViewById(R.id.btnContinuePage);
		btnContinue.setText(UApp.getContinueText(activity));
		btnContinue.setOnClickListener(new ActionClickListener6(17, this));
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
