package com.mimeno.jcross.g;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectGridView;

import unnamed.ActionClickListener6;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.CauldronRunnable;
import unnamed.Dialog2;
import unnamed.DismissActionListener;
import unnamed.GuildListAdapter;
import unnamed.GuildLootDialog;
import unnamed.GuildScreen;

/**
 * Cauldron page. The progress circle shows cauldronLevel on a 7-step scale.
 */
public class Pages$PageCauldron extends BasePage
{
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public ProgrBarCircle progressBar;
	public CorrectGridView gridInventory;
	//ClickListeners:
	public final ActionClickListener6 inventoryListener = new ActionClickListener6(16, this);
	public final CauldronRunnable brewListener = new CauldronRunnable(this, 1);
	public final DismissActionListener useListener = new DismissActionListener(19, this);
	
	/**
	 * Works only at level 7 or above. With no stones the cauldron is simply reset and no dialog
	 * appears. Stones are capped at level*1000 and runes at level*4000.
	 */
	public final void useCauldron()
	{
		if (BoardState.instance.cauldronLevel < 7) return;
		BoardState state = board;
		Dialog2 result = null;
		if (state.cauldronLevel >= 7)
		{
			if (state.cauldronStones <= 0)
			{
				state.cauldronLevel = 0;
				state.cauldronStones = 0;
				state.cauldronRunes = 0;
			} else
			{
				result = new Dialog2();
				int stones = state.cauldronStones;
				int level = state.cauldronLevel;
				int maxStones = level * 1000;
				if (stones > maxStones) stones = state.cauldronStones = maxStones;
				int runes = state.cauldronRunes;
				int maxRunes = level * 4000;
				if (runes > maxRunes) state.cauldronRunes = maxRunes;
				
				int count;
				// Above level 7, rewards are rolled level/7 times with the stones split evenly.
				// Level 14 with 14000 stones gives 2 rolls of 7000; any remainder is dropped.
				if (level > 7)
				{
					count = level / 7;
					int stonesDiv = stones/count;
					for(int i = 0; i < count; ++i)
						state.rollRewards(result, stonesDiv);
				} else
				{
					state.rollRewards(result, stones);
					count = 1;
				}
				// Bit 9 adds 10% of the gold, so 250 gold gives 25 bonus.
				if (state.isBitSet(9)) result.bonusGold = result.gold*10/100;
				boolean upgrade = state.isRuneBonusActive(true);
				if (upgrade || state.hasRuneBonusSkill())
				{
					// One lot per 100 runes, read after the cap: 4050 runes gives 40 lots.
					int lots = state.cauldronRunes/ 100;
					if (lots > 0)
					{
						result.lots = lots;
						state.fillSlots(result, lots);
					}
				}
				
				// Reset only after the rewards are rolled, since the rolls read stones and level.
				state.cauldronLevel = 0;
				state.cauldronStones = 0;
				state.cauldronRunes = 0;
				state.applyTurnEffects(result, true);
				UApp.instance.logEvent("gu_cauldron_use_" + count, false);
			}
		}
		if (result != null)
		{
			inventoryAdapter.notifyDataSetChanged();
			GuildLootDialog dialog = new GuildLootDialog();
			dialog.show(activity, 3, null, result, useListener);
		}
	}
	
	public final void updateProgress(boolean smoothChange)
	{
		progressBar.setProgrText(null);
		// Maps level 0..7 to 0..10000; level 3 gives 4285. Levels above 7 go past the bar's
		// maximum.
		int targetP = board.cauldronLevel * 10000 / 7;
		if (smoothChange) progressBar.animateTo(targetP, 550);
			else progressBar.setProgressInstant(targetP, true, false);
	}
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_cauldron, 7);
		progressBar = root.findViewById(R.id.progrCauldron);
		GuildScreen.setupProgrBar(progressBar, 6, -8358972, 0);
		progressBar.setProgrMax(10000);
		gridInventory = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				7, inventoryListener);
		gridInventory.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(gridInventory, 7, true, true);
		updateProgress(false);
		screen.playSound(R.raw.cauldron, false);
		// An already full cauldron is used from a posted runnable, after onCreate has finished.
		if (BoardState.instance.cauldronLevel >= 7)
			root.post(new CauldronRunnable(this, 0));
	}
}
