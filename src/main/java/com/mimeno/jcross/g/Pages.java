/*
 * Holds the guild screen's pages as nested BasePage subclasses. Each page builds its content in
 * onCreate from the world state, read through BoardState.instance and the page's board field, and
 * redraws in onResume, onRefresh or onLayout. The market page counts the usable offers in
 * BoardState.badges, binds one row per offer, and rebinds only the rows whose kind changed. While
 * a project runs, the projects page posts a runnable to the activity handler every 990 ms. Clicks
 * go to listener objects built from a numeric action code and the page.
 */
package com.mimeno.jcross.g;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unnamed.ActionClickListener6;
import unnamed.BaseActivity;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.Bonus;
import unnamed.Booster;
import unnamed.BottomDialog;
import unnamed.BuildingIcons;
import unnamed.CauldronRunnable;
import unnamed.CharUtils;
import unnamed.CloudSyncActivity;
import unnamed.DelegatingHolder;
import unnamed.CommonUtils;
import unnamed.CounterState;
import unnamed.CustomDialog;
import unnamed.Dialog2;
import unnamed.DismissActionListener;
import unnamed.DwlCategory;
import unnamed.ExpeditionClickListener;
import unnamed.FoundingListener;
import unnamed.GuildListAdapter;
import unnamed.GuildLootDialog;
import unnamed.GuildScreen;
import unnamed.Item2;
import unnamed.LibraryPuzzle;
import unnamed.OfferNamesCallback;
import unnamed.ItemType;
import unnamed.OutlineSpan;
import unnamed.PairList;
import unnamed.ProjectsClickListener;
import unnamed.ProjectsRunnable;
import unnamed.Quest;
import unnamed.RequestHolder;
import unnamed.VariantHolder;
import unnamed.DispatchRunnable2;
import unnamed.MultiClickListener;
import unnamed.ResourceAmount;
import unnamed.PairTable;
import unnamed.ShopClickListener;
import unnamed.SpanTextUtils;
import unnamed.SpriteSheet;
import unnamed.SpriteSource;
import unnamed.SwitchRunnable;
import unnamed.MathUtil2;
import unnamed.TextSpan;

/**
 * The guild pages, each a nested class.
 */
public class Pages {

/**
 * Market page: one row per usable offer in BoardState.badges above an inventory grid. Type-258
 * offers show remote names once offerNames holds them.
 */
public static class PageBourse extends BasePage
{
	/**
	 * Display names of the remote offers, looked up by the index of an offer's sku in offerIds;
	 * while it is null, type-258 rows show "..." and their click zones stay disabled.
	 */
	public String offerNames[];
	/**
	 * Skus of the type-258 badges in badge order, built in onCreate; an index here is the index
	 * used in offerNames.
	 */
	public ArrayList offerIds;
	public long refreshTime;
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public CorrectGridView inventoryGrid;
	/**
	 * Child i of this container is the row bound from state.getOffer(i), and updateOffers relies
	 * on that position-to-offer match.
	 */
	public ViewGroup offersHolder;
	//ClickListeners:
	public final SwitchRunnable buyListener = new SwitchRunnable(23, this);
	/**
	 * Shared by every row's click zone; each zone's tag is the row's Bonus.
	 */
	public final ActionClickListener6 clickListener = new ActionClickListener6(15, this);
	
	/**
	 * Writes the buy price on the toolbar's first bar and picks one of two bar colors by whether
	 * the inventory holds at least that many of buyItemId. For example, a price of 50 with 49 held
	 * takes the second color.
	 */
	public static void setBuyPrice(Bonus ki, ToolbarItem tb)
	{
		int price = ki.buyPrice;
		tb.setBarText(0, String.valueOf(price));
		boolean enough = BoardState.instance.inventory.getCount(ki.buyItemId) >= price;
		tb.setBarColor(0, enough ? -15198184 : -8126464, false);
	}
	
	/**
	 * Rebuilds every row. The number of usable badges sets how many indexes, from 0 upward, are
	 * bound through getOffer. Nothing happens once the page is closed.
	 */
	public final void refreshOffers()
	{
		if (isClosed()) return;
		offersHolder.removeAllViews();
		BoardState state = BoardState.instance;
		int count = 0;
		for(Bonus ki : BoardState.badges)
			if (state.isUsable(ki)) ++count;
		
		for(int i = 0; i < count; ++i)
		{
			View v = bindOffer(i, null, false);
			offersHolder.addView(v);
		}
	}
	
	/**
	 * Fills one offer row for state.getOffer(index). A null parent inflates a new row and sets up
	 * its two toolbar items; otherwise the given row is rebound in place.
	 */
	public final View bindOffer(int index, ViewGroup parent, boolean updateOnly)
	{
		boolean create = parent == null;
		View v;
		if (create)
		{
			v = screen.inflater.inflate(R.layout.guild_itm_offer, null);
			BaseActivity.applyFont(v, UApp.instance.font);
		} else
		{
			// Skips any running drawable state transitions so a reused row does not animate from
			// its old look.
			parent.jumpDrawablesToCurrentState();
			v = parent;
		}
		
		BoardState state = BoardState.instance;
		Bonus ki = state.getOffer(index);
		int purchased = ki.buyItemId;
		int resId = ki.sellItemId;
		int slots = ki.maxLots;
		int price = ki.sellCount;
		int type = ki.type;
		// A zero buyItemId means the offer has nothing to buy; bj then stays null and the buy
		// button is hidden.
		Item2 bj = purchased == 0 ? null : (Item2)BoardState.activeItemsById.get(purchased);
		
		ToolbarItem btnBuy = v.findViewById(R.id.itmBuy);
		// Price-only refresh, used by updateOffers when only prices changed; a new row, or an
		// offer without a buy item, falls through to a full bind.
		if (!create && updateOnly && bj != null) //Update price:
		{
			setBuyPrice(ki, btnBuy);
			return v;
		}
		Item2 mj = (Item2)BoardState.activeItemsById.get(resId);
		View clickZone = v.findViewById(R.id.clickItem);
		ToolbarItem btnSell = v.findViewById(R.id.itmSell);
		TextView tvSellName = v.findViewById(R.id.tvSellName);
		TextView tvBuyName = v.findViewById(R.id.tvBuyName);
		TextView tvSlotsCount = v.findViewById(R.id.tvLots);
		TextView tvHeader = v.findViewById(R.id.tvHeader);
		
		// The toolbar setup and the disabling of their clicks happen once per inflated row; taps
		// are taken by the click zone instead.
		if (create)
		{
			GuildScreen.setupToolbarItem(activity, btnSell, density, false, false, -1, false, true, false);
			GuildScreen.setupToolbarItem(activity, btnBuy, density, false, false, -1, false, true, false);
			btnSell.setClickable(false);
			btnBuy.setClickable(false);
		}
		
		btnSell.setImageResource(mj.sortOrder);
		// A zero sell count shows no number and also drops the bar's top offset.
		btnSell.setBarText(0, price == 0 ? "" : String.valueOf(price));
		if (price == 0) btnSell.setOfsTop(0);
		Context a = activity;
		int resName = ki.nameRes;
		// A set nameRes replaces the item's own built name.
		String name = resName != 0 ? a.getString(resName) : ((Item2)BoardState.activeItemsById.get(resId)).buildName(a, true, true);
		SpannableStringBuilder ssb;
		// With showDesc, the item description follows the name on a new line at 90% size. The bold
		// span below then covers just the name, which sits at index 0 after the insert.
		if (ki.showDesc)
		{
			ssb = ((Item2)BoardState.activeItemsById.get(resId)).buildDescription(a, false, false, false, true, null, null, false);
			ssb.setSpan(new RelativeSizeSpan(0.9f), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.insert(0, name + "\n");
		} else ssb = new SpannableStringBuilder(name);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvSellName.setText(ssb);
		// INVISIBLE rather than GONE keeps the button's space, because the name text is laid out
		// against itmBuy in both cases.
		btnBuy.setVisibility(bj != null ? View.VISIBLE : View.INVISIBLE);
		ViewGroup.LayoutParams layoutParams = tvSellName.getLayoutParams();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layoutParams;
		// With a buy item, the name stops left of the buy button; without one, it stretches to the
		// button's right edge. The opposite rule is removed first, so a reused row never keeps
		// both.
		if (bj != null)
		{
			lp.removeRule(RelativeLayout.ALIGN_RIGHT);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.itmBuy);
		} else
		{
			lp.removeRule(RelativeLayout.LEFT_OF);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.itmBuy);
		}
		tvSellName.requestLayout();
		// Timed offers have a 1,200,000 ms cooldown counted from the time stored under timerKey,
		// and sTimeLeft holds what remains while it runs. For example, a start 5 minutes ago
		// leaves 900,000 ms.
		long refreshGap = 1200000;
		String sTimeLeft = null;
		if (ki.timerKey != null)
		{
			long expireTime = UApp.instance.getTimerStart(ki.timerKey);
			if (!UApp.hasElapsed(expireTime, refreshGap))
			{
				long remaining = expireTime + refreshGap - SystemClock.elapsedRealtime();
				// The cast to int is exact here, since the remaining time never exceeds 1,200,000
				// ms.
				sTimeLeft = GuildScreen.formatTime((int) remaining);
			}
		}
		// Ad offers show the watch-ad label, or the cooldown time while it runs, and are clickable
		// only when no cooldown runs.
		if (type == 257) //Ad offer
		{
			tvBuyName.setTextColor(a.getResources().getColor(R.color.dark_green_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			if (sTimeLeft == null) tvBuyName.setText(R.string.watch_ad);
			else tvBuyName.setText(sTimeLeft);
			clickZone.setEnabled(sTimeLeft == null);
		} else if (type == 258) //Offer with a remote name
		{
			tvBuyName.setTextColor(a.getResources().getColor(R.color.dark_green_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			boolean nameSet = false;
			// A remote name is used only when offerNames is loaded, the sku is in offerIds and its
			// name is non-empty. Otherwise the row shows "..." and the click zone stays disabled.
			if (sTimeLeft == null)
			{
				if (offerNames != null)
				{
					int offerN = offerIds.indexOf(ki.sku);
					if (offerN != -1 && !CommonUtils.isNullOrEmpty(offerNames[offerN]))
					{
						nameSet = true;
						// For item 274, the remote name gets a second line with the smaller
						// monthly label.
						if (resId == 274)
						{
							SpannableStringBuilder ssb1 = new SpannableStringBuilder(offerNames[offerN]);
							ssb1.append("\n");
							SpanTextUtils.appendRelSizeText(ssb1, a.getString(R.string.monthly), 0.8f, false);
							tvBuyName.setText(ssb1);
						} else tvBuyName.setText(offerNames[offerN]);
					}
				}
				if (!nameSet) tvBuyName.setText("...");
			} else
			{
				tvBuyName.setText(sTimeLeft);
			}
			clickZone.setEnabled(sTimeLeft == null && nameSet);
		} else
		{
			// Plain trades show the buy item's icon, price and name, or an empty text when the
			// offer has no buy item.
			tvBuyName.setTextColor(a.getResources().getColor(R.color.guild_static_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			if (bj != null)
			{
				btnBuy.setImageResource(bj.sortOrder);
				setBuyPrice(ki, btnBuy);
				tvBuyName.setText(bj.buildName(a, true, true));
			} else tvBuyName.setText("");
		}
		// Item 274 rows show a gold tick instead of a lot count, and only when subscribed; the
		// subscription also marks the click zone selected.
		if (resId == 274)
		{
			boolean subscribed = UApp.instance.subscribed;
			tvSlotsCount.setVisibility(subscribed ? View.VISIBLE : View.GONE);
			if (subscribed)
			{
				// 32 dp in pixels; for example, density 2.0 gives 64.
				int size = (int)(32 * density);
				SpannableStringBuilder ssb1 = new SpannableStringBuilder();
				SpanTextUtils.appendDrawable(a, ssb1, R.drawable.ic_done_gold, size, 0);
				tvSlotsCount.setText(ssb1);
			}
			clickZone.setSelected(subscribed);
		} else
		{
			// Other rows show "x" and the offer's lots only when maxLots is positive, for example
			// "x3".
			tvSlotsCount.setVisibility(slots > 0 ? View.VISIBLE : View.GONE);
			if (slots > 0)
			{
				int lots = ki.lots;
				String s = "x" + lots;
				tvSlotsCount.setText(s);
			}
		}
		// Both the row and its click zone carry the Bonus: updateOffers reads the row's tag, and
		// the shared listener receives the zone.
		v.setTag(ki);
		clickZone.setTag(ki);
		clickZone.setOnClickListener(clickListener);
		// Offers are grouped by type & 0xf00, and a change from the previous offer's group marks a
		// separator. For example, 769 after 513 compares 0x300 with 0x200, so a separator appears.
		boolean showSeparator = (index > 0) &&
				((type & 0xf00) != (state.getOffer(index - 1).type & 0xf00));
		// Only 513, 769 and 1025 turn the separator into a named header; any other group change
		// gets a 25 dp top gap instead.
		boolean showSeparatorFirst = showSeparator && CommonUtils.equalsAny(type, 513, 769, 1025);
		// Inside one type group, a change of the group field gives a smaller 12 dp gap; row 0
		// never gets a gap.
		boolean isNewDay = !showSeparator && !showSeparatorFirst &&
				index > 0 && (ki.group != state.getOffer(index - 1).group);
		int ofsTop = isNewDay ? (int)(12 * density) : (showSeparator && !showSeparatorFirst) ? (int)(25 * density) : 0;
		v.setPadding(0, ofsTop, 0, v.getPaddingBottom());
		tvHeader.setVisibility(showSeparatorFirst ? View.VISIBLE : View.GONE);
		if (showSeparatorFirst)
		{
			int header = type == 513 ? R.string.smuggler :
					type == 769 ? R.string.bedouin :
							R.string.cultist;
			tvHeader.setText(header);
		}
		return v;
	}
	
	/**
	 * Rebinds rows selectively. A row's full rebind is chosen by its type: dayChanged covers 0,
	 * 513, 769 and 1025, videoOffers covers 257, and purchaseOffers covers 258. Rows not chosen
	 * are only repriced when priceChanged is set.
	 */
	public final void updateOffers(boolean dayChanged, boolean videoOffers, boolean purchaseOffers, boolean priceChanged)
	{
		if (isClosed()) return;
		int childCount = offersHolder.getChildCount();
		BoardState state = BoardState.instance;
		int totalCnt = 0;
		for(Bonus ki : BoardState.badges)
			if (state.isUsable(ki)) ++totalCnt;
		
		// A different count of usable offers means positions no longer match, so all rows are
		// rebuilt instead.
		if (childCount != totalCnt) //Count changed, refresh all:
		{
			refreshOffers();
			return;
		}
		for(int i = 0; i < childCount; ++i)
		{
			ViewGroup holder = (ViewGroup)offersHolder.getChildAt(i);
			Object tag = holder.getTag();
			// Children without a Bonus tag are skipped.
			if (!(tag instanceof Bonus)) continue;
			Bonus ki = (Bonus)tag;
			int type = ki.type;
			// The rebind reads getOffer(i) by position rather than the tag, keeping row i matched
			// to offer i.
			if ((dayChanged && CommonUtils.equalsAnyOf(type, 0, 513, 769, 1025))
					|| (videoOffers && type == 257)
					|| (purchaseOffers && type == 258)
					) bindOffer(i, holder, false);
				else if (priceChanged) bindOffer(i, holder, true);
		}
	}
	
	/**
	 * Fully rebinds ad and remote offers, so their cooldown texts match the current time, and
	 * reprices the rest.
	 */
	@Override
	public final void onResume()
	{
		updateOffers(false, true, true, true);
	}
	
	/**
	 * Same as onResume, plus a reload of the inventory grid.
	 */
	@Override
	public final void onRefresh()
	{
		updateOffers(false, true, true, true);
		if (inventoryAdapter != null) inventoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides item 1 and every item a usable offer sells or buys, binds the rows, and collects the
	 * remote skus to look up their names. It then sets up the inventory grid, checks the guild
	 * reward and plays the coin sound.
	 */
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_bourse, 6);
		board.update();
		offersHolder = root.findViewById(R.id.offersHolder);
		//Mark the items traded here as hidden:
		BoardState state = BoardState.instance;
		((Item2)BoardState.activeItemsById.get(1)).hidden = true;
		for(Bonus ki : BoardState.badges)
		{
			if (state.isUsable(ki))
			{
				Item2 bj2 = (Item2)BoardState.activeItemsById.get(ki.sellItemId);
				bj2.hidden = true;
				int itemId = ki.buyItemId;
				Item2 bj = itemId == 0 ? null : (Item2)BoardState.activeItemsById.get(itemId);
				if (bj != null) bj.hidden = true;
			}
		}
		// Rows are bound before any names are requested, so type-258 rows start with "..." until
		// they are rebound.
		refreshOffers();
		{ //Remote offers:
			offerIds = new ArrayList();
			for(Bonus ki : BoardState.badges)
			{
				if (ki.type != 258) continue;
				offerIds.add(ki.sku);
			}
			// Billing is contacted only when at least one remote offer exists; the callback is
			// handed this page.
			if (!offerIds.isEmpty())
			{
				UApp.instance.billing.runWhenReady(new OfferNamesCallback(this));
			}
		}
		inventoryGrid = root.findViewById(R.id.gridInventory);
		// Grid of the board's inventory with adapter mode 11, whose taps go to the screen's shared
		// inventory listener.
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				11, screen.inventoryListener);
		inventoryGrid.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
		GuildScreen.checkGuildReward();
		screen.playSound(R.raw.coins2, false);
	}
	
	/**
	 * Checks room for the offer's sold item. With a nonzero sell count, the room from getRoomFor
	 * divided by the count must give at least one lot; otherwise the no-space dialog shows and
	 * false is returned. For example, room 7 and count 3 give 2 lots and pass, while room 2 and
	 * count 3 give 0 and fail.
	 */
	public final boolean canAfford(Bonus ki)
	{
		int price = ki.sellCount;
		if (price != 0)
		{
			int invSlots = BoardState.instance.getRoomFor(ki.sellItemId);
			// A negative count gives 0 lots and so is refused as well.
			int maxLots = price > 0 ? invSlots/price : 0;
			if (maxLots < 1)
			{
				GuildScreen.showProdNoSpaceDialog(activity, false);
				return false;
			}
		}
		return true;
	}
}

/**
 * Cauldron page: a circular bar showing cauldronLevel out of 7 over an inventory grid. At level 7
 * or higher, the cauldron is emptied into a loot dialog.
 */
public static class PageCauldron extends BasePage
{
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public ProgrBarCircle progressBar;
	public CorrectGridView gridInventory;
	//ClickListeners:
	public final ActionClickListener6 inventoryListener = new ActionClickListener6(16, this);
	public final CauldronRunnable brewListener = new CauldronRunnable(this, 1);
	/**
	 * Handed to the loot dialog when it is shown.
	 */
	public final DismissActionListener useListener = new DismissActionListener(19, this);
	
	/**
	 * Runs only at level 7 or higher. An empty cauldron is just reset. Otherwise stones and runes
	 * are capped by level and rewards are rolled; runes may fill slots. The cauldron is then
	 * reset, the result applied to the state and logged, and the loot dialog shown.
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
				// Caps scale with level: 1000 stones and 4000 runes per level. For example, level
				// 7 caps stones at 7000 and runes at 28000.
				int maxStones = level * 1000;
				if (stones > maxStones) stones = state.cauldronStones = maxStones;
				int runes = state.cauldronRunes;
				int maxRunes = level * 4000;
				if (runes > maxRunes) state.cauldronRunes = maxRunes;
				
				int count;
				// Above level 7, the stones are split over level/7 rolls. For example, level 15
				// with 7000 stones gives 2 rolls of 3500; integer division drops any remainder of
				// stones.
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
				// With bit 9 set, bonusGold is 10% of the rolled gold, rounded down; for example,
				// 155 gold gives 15.
				if (state.isBitSet(9)) result.bonusGold = result.gold*10/100;
				boolean upgrade = state.isRuneBonusActive(true);
				// With the rune bonus active or the skill held, each full 100 runes gives one lot
				// to fill; for example, 350 runes give 3. isRuneBonusActive(true) is called in
				// every case, before the skill is checked.
				if (upgrade || state.hasRuneBonusSkill())
				{
					int lots = state.cauldronRunes/ 100;
					if (lots > 0)
					{
						result.lots = lots;
						state.fillSlots(result, lots);
					}
				}
				
				// The reset comes before processPending and applyTurnEffects, so both see an empty
				// cauldron.
				state.cauldronLevel = 0;
				state.cauldronStones = 0;
				state.cauldronRunes = 0;
				// The result's coins and goods come in, then the quests look at the new state.
				state.processPending(result);
				state.applyTurnEffects(result, true);
				// The event name ends with the roll count, for example gu_cauldron_use_2.
				UApp.instance.logEvent("gu_cauldron_use_" + count);
			}
		}
		// Only the branch with stones creates a result; an empty cauldron resets without a dialog.
		if (result != null)
		{
			inventoryAdapter.notifyDataSetChanged();
			GuildLootDialog dialog = new GuildLootDialog();
			dialog.show(activity, 3, null, result, useListener);
		}
	}
	
	/**
	 * Scales the level to the bar's 0..10000 range, with level 7 as full; for example, level 3
	 * gives 30000/7 = 4285. Animates over 550 ms when smoothChange is set.
	 */
	public final void updateProgress(boolean smoothChange)
	{
		progressBar.setProgrText(null);
		int targetP = board.cauldronLevel * 10000 / 7;
		if (smoothChange) progressBar.animateTo(targetP, 550);
			else progressBar.setProgressInstant(targetP, true, false);
	}
	
	/**
	 * Sets up the bar and grid, and draws the level without animation. If the cauldron is already
	 * at level 7, a CauldronRunnable is posted to root, so it runs after onCreate has returned.
	 */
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
		if (BoardState.instance.cauldronLevel >= 7)
			root.post(new CauldronRunnable(this, 0));
	}
}

/**
 * Chapter intro page: the first quest's scene picks a backdrop of tinted building sprites. An NPC,
 * when set, replaces the default portrait, and each quest gets a card above a continue button.
 */
public static class PageChapter extends BasePage
{
	//Custom data:
	public ArrayList quests;
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_chapter, -1);
		// With no quests, only the bare layout remains: no backdrop, cards or continue listener.
		if (quests == null || quests.isEmpty()) return;
		Quest kj = (Quest)quests.get(0);
		
		// Scenes 2, 4, 3, 5 and 1 each pick their own backdrop; any other value falls to the ship.
		boolean hideDungeon = kj.scene == 2;
		boolean hideTrain = kj.scene == 4;
		boolean hideAirship = kj.scene == 3;
		boolean hideGuild = kj.scene == 5;
		boolean showTent = kj.scene == 1;
		
		BoardState state = BoardState.instance;
		SpriteSheet sprite;
		sprite = screen.mapView.getSprite();
		// Every scene but the default hides the ocean and the ship wheel; all of them except scene
		// 1 also show the grass.
		if (showTent || hideAirship || hideDungeon || hideTrain || hideGuild)
		{
			root.findViewById(R.id.blueOcean).setVisibility(View.INVISIBLE);
			root.findViewById(R.id.shipWheelHolder).setVisibility(View.GONE);
		}
		if (hideDungeon || hideTrain || hideAirship || hideGuild) root.findViewById(R.id.greenGrass).setVisibility(View.VISIBLE);
		if (hideDungeon)
		{
			USpriteView sv = root.findViewById(R.id.spriteDungeon);
			sv.setAsset(sprite, state.allies[22].spriteFor(5));
			sv.alignX = 0;
			sv.alignY = 1;
			// SRC_ATOP lays the ARGB color over the sprite's own pixels only, leaving transparent
			// areas clear. The alpha byte, 0x30 or 0x50 on this page, sets how strong the tint is.
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideTrain)
		{
			USpriteView sv = root.findViewById(R.id.spriteTrainStation);
			sv.setVisibility(View.VISIBLE);
			sv.setAsset(sprite, state.allies[27].spriteFor(1));
			sv.alignX = 1;
			sv.alignY = -50;
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteTrainPagoda);
			sv.setAsset(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideAirship)
		{
			USpriteView sv = root.findViewById(R.id.spriteAirship);
			sv.setAsset(sprite, state.allies[23].spriteFor(2));
			sv.alignX = 0;
			sv.alignY = -1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteAirPagoda);
			sv.setAsset(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (showTent)
		{
			root.findViewById(R.id.barchanHolder).setVisibility(View.VISIBLE);
			USpriteView sv = root.findViewById(R.id.spriteTent);
			// The tent uses the slotC frame of ally 18; the camel uses the frame right after that
			// ally's spriteFor(1).
			sv.setAsset(sprite, state.allies[18].slotC.frame());
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteCamel);
			sv.setAsset(sprite, state.allies[18].spriteFor(1) + 1);
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else if (hideGuild)
		{
			USpriteView sv = root.findViewById(R.id.spriteGuild);
			sv.setAsset(sprite, state.allies[1].spriteFor(5));
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x30DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
			sv = root.findViewById(R.id.spriteAirPagoda);
			sv.setAsset(sprite, state.allies[2].spriteFor(7));
			sv.alignX = 0;
			sv.alignY = 1;
			fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		} else
		{
			USpriteView sv = root.findViewById(R.id.spriteShip);
			sv.setAsset(sprite, state.allies[15].spriteFor(3));
			sv.alignX = 0;
			sv.alignY = 1;
			int fixed = 0x50DCBB91;
			sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		}
		
		// A quest with an NPC shows it in place of the haruka picture, which is made INVISIBLE so
		// it keeps its space. Without an NPC, bit 21 swaps that picture for the pearl version.
		int npcId = kj.npcId;
		if (npcId != 0)
		{
			USpriteView svNpc = root.findViewById(R.id.spriteNpc);
			new BuildingIcons((SpriteSource)null).showNpc(kj.npcId, svNpc);
			svNpc.alignX = 0;
			svNpc.alignY = 1;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)svNpc.getLayoutParams();
			// Compact halves both margins, and on-top moves the bottom margin into the top. With
			// both, 20 and 10 become 10 and 5, then 15 and 0.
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
		// The continue button gets its text from UApp and click action 17.
		TextView btnContinue = root.findViewById(R.id.btnContinuePage);
		btnContinue.setText(UApp.getContinueText(activity));
		btnContinue.setOnClickListener(new ActionClickListener6(17, this));
	}
	
	/**
	 * Pads the scroll content by the screen's bottom inset, so the end of the page is not covered.
	 */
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

/**
 * Expedition page: while an expedition runs, it shows a treasure map with progress, the stage
 * description and buff icons. Otherwise it shows a typed greeting or, once founding 2 is reached,
 * the founding view.
 */
public static class PageExpedition extends BasePage
{
	/**
	 * A text resource queued before the page draws; updateMap takes it once and clears it, so it
	 * shows a single time.
	 */
	public static int pendingTextRes = 0;
	
	//ViewHolder fields:
	public TextView mapTitle;
	public TypeWriteTextView descText1;
	public TextView descText2;
	public TreasureMapView treasureMap;
	public RatingBar progressBar;
	public ViewGroup foundingHolder;
	public ViewGroup mainPanel;
	public ScrollView scrollView;
	public CorrectGridView gridInventory;
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	/**
	 * Greeting typed while no expedition runs; set in onCreate and replaced by a queued text.
	 */
	public String hintText;
	/**
	 * Text typed once above the stage description while an expedition runs, then reset to 0.
	 */
	public int textResId;
	public BottomDialog dialog;
	//ClickListeners:
	public final ExpeditionClickListener inventoryListener = new ExpeditionClickListener(this, 1);
	
	/**
	 * Appends one square icon sized from a medium or small dimension. Hourglass icons are drawn at
	 * 60% alpha, and left icons also get bottom padding.
	 */
	public static void addBuffIcon(CloudSyncActivity a, ViewGroup holder, int resId, boolean big, boolean hourglass, boolean left)
	{
		ImageView iv = new ImageView(a);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageResource(resId);
		if (hourglass) iv.setAlpha(0.6f);
		int buffSize = (int)a.getResources().getDimension(big ? R.dimen.gu_exped_buff_med : R.dimen.gu_exped_buff_small);
		int pad = (int)a.getResources().getDimension(R.dimen.gu_exped_buff_pad);
		iv.setPadding(pad, 0, pad, left ? pad : 0);
		holder.addView(iv, new ViewGroup.LayoutParams(buffSize, buffSize));
	}
	
	/**
	 * Redraws the buff icons, only while an expedition is active. The number of trophy icons is
	 * the value of trophyBits & 7; for example, trophyBits 13 gives 5. The map buff goes to the
	 * second holder. The artifact icon is faded while the expedition's needsRefresh is set.
	 */
	public final void refreshBuffs()
	{
		ViewGroup buffHolder = root.findViewById(R.id.buffHolder);
		ViewGroup buffHolder2 = root.findViewById(R.id.buffHolder2);
		buffHolder.removeAllViews();
		buffHolder2.removeAllViews();
		BoardState state = BoardState.instance;
		ItemType ro = state.activeExpedition;
		if (ro != null)
		{
			int trophies = ro == null ? 0 :
					(state.trophyBits & 0x7);
			if (trophies > 0)
			{
				int trophyIcon = ((Item2) BoardState.activeItemsById.get(46)).sortOrder;
				for(int i = 0; i < trophies; ++i)
					addBuffIcon(activity, buffHolder, trophyIcon, false, false, true);
			}
			if (state.hasMapBuff())
			{
				int mapIcon = ((Item2) BoardState.activeItemsById.get(272)).sortOrder;
				addBuffIcon(activity, buffHolder2, mapIcon, true, false, false);
			}
			if (state.hasArtifactBuff())
			{
				int goggleIcon = ((Item2) BoardState.activeItemsById.get(47)).sortOrder;
				addBuffIcon(activity, buffHolder, goggleIcon, true, state.activeExpedition.needsRefresh, false);
			}
		}
	}
	
	/**
	 * Switches the map, progress bar and texts between the running and idle forms.
	 */
	public final void updateMap()
	{
		BoardState state = BoardState.instance;
		boolean started = state.activeExpedition != null;
		treasureMap.setStarted(started);
		progressBar.setVisibility(started ? View.VISIBLE : View.GONE);
		if (started)
		{
			mainPanel.setVisibility(View.VISIBLE);
			// Found slots are the full sizes of the stages before stageIndex plus cursor/1000 in
			// the current stage. For example, stage sizes 4, 6 and 5 at stage 1 with cursor 2500
			// give 4 + 2 = 6 found of 15.
			int slotsFound = 0;
			int slotsAll = 0;
			for(int i = 0; i < BoardState.instance.activeExpedition.items2.length; ++i)
			{
				if (i < BoardState.instance.activeExpedition.stageIndex)
					slotsFound += BoardState.instance.activeExpedition.items2[i].size;
				else if (i == BoardState.instance.activeExpedition.stageIndex)
					slotsFound += BoardState.instance.activeExpedition.cursor/1000;
				slotsAll += BoardState.instance.activeExpedition.items2[i].size;
			}
			treasureMap.progress = slotsFound;
			treasureMap.total = slotsAll;
			treasureMap.invalidate();
			ItemType ex = BoardState.instance.activeExpedition;
			PairTable slots = ex.getStage(ex.stageIndex);
			GuildScreen.setupRatingBar(progressBar, BoardState.instance.activeExpedition.cursor, slots);
			int resId = BoardState.instance.activeExpedition.count2;
			String title = ((Item2)BoardState.activeItemsById.get(resId)).buildName(activity, true, true);
			mapTitle.setText(title);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ItemType ex1 = BoardState.instance.activeExpedition;
			ex1.describeStage(activity, ssb, 0, -1, ex1.stageIndex, ex1.cursor);
			ssb.append("\n");
			// Everything from here on, the chance line and the counting note, is gray at 90% size;
			// the stage description before it keeps its style.
			int fromPos = ssb.length();
			if (!BoardState.instance.activeExpedition.complete)
			{
				ssb.append("\n");
				// The %d in the string becomes 100 with the artifact buff, and 60 without it.
				String chances = activity.getString(R.string.chance_to_find_artifact)
						.replace("%d", String.valueOf(BoardState.instance.hasArtifactBuff() ? 100 : 60));
				ssb.append(chances);
				ssb.append("\n");
			}
			ssb.append("\n");
			ssb.append(activity.getString(R.string.big_puzzle_can_be_counted));
			ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray_text)),
					fromPos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.9f), fromPos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			descText2.setText(ssb);
			descText2.setVisibility(View.VISIBLE);
			// A queued text takes precedence over textResId and is used up here.
			if (pendingTextRes != 0)
			{
				textResId = pendingTextRes;
				pendingTextRes = 0;
			}
			if (textResId != 0) {
				String descText = activity.getString(textResId);
				CustomDialog.typeText(descText1, descText);
				descText1.setVisibility(View.VISIBLE);
				textResId = 0;
			} else descText1.setVisibility(View.GONE);
		} else //Not started:
		{
			mapTitle.setText(" ");
			// Idle: once founding 2 is reached, the text panel is hidden; otherwise the greeting,
			// or a queued text in its place, is typed.
			boolean done = state.hasFounding(2);
			if (done) mainPanel.setVisibility(View.GONE);
			else {
				mainPanel.setVisibility(View.VISIBLE);
				if (pendingTextRes != 0)
				{
					hintText = activity.getString(pendingTextRes);
					pendingTextRes = 0;
				}
				if (hintText == null)
				{
					hintText = activity.getString(R.string.hello);
				}
				CustomDialog.typeText(descText1, hintText);
				descText1.setVisibility(View.VISIBLE);
				descText2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds the views and grid, and picks the greeting by harukaProgress. It then draws the map
	 * and buffs, the founding view when founding 2 is reached, and the skills list. The learn
	 * button is enabled only once stateWord is above 0.
	 */
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_expedition, 2);
		board.update();
		scrollView = root.findViewById(R.id.scroll);
		mainPanel = root.findViewById(R.id.mainPanel);
		foundingHolder = root.findViewById(R.id.foundingHolder);
		mapTitle = root.findViewById(R.id.tvMapTitle);
		descText1 = root.findViewById(R.id.tvExpeditionDesc1);
		descText2 = root.findViewById(R.id.tvExpeditionDesc2);
		progressBar = root.findViewById(R.id.rbExpeditionProgr);
		treasureMap = root.findViewById(R.id.vMap);
		BoardState state = BoardState.instance;
		if (state.isBitSet(21))
		{
			ImageView harukaImg = root.findViewById(R.id.haruka);
			if (harukaImg != null)
				harukaImg.setImageResource(R.drawable.haruka_pearl);
		}
		gridInventory = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				10, inventoryListener);
		gridInventory.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(gridInventory, 7, true, true);
		TextView txtBasicSkills = root.findViewById(R.id.txtSkills);
		StringBuilder textSkills = new StringBuilder();
		MathUtil2.appendStringRes(activity, R.string.haruka, textSkills, " - ");
		txtBasicSkills.setText(textSkills.append(activity.getString(R.string.skills)).toString());
		// Both locals refer to the same harukaProgress object.
		CounterState pj = state.harukaProgress;
		CounterState pj2 = state.harukaProgress;
		// Below stateWord 4, the start hint shows, with the intro in front at stateWord 0. From 4
		// on, one of two greetings is chosen at random.
		if (pj.stateWord < 4)
		{
			hintText = activity.getString(R.string.start_expedition_hint);
			if (pj2.stateWord == 0)
			{
				StringBuilder intro = new StringBuilder();
				MathUtil2.appendStringRes(activity, R.string.haruka_intro, intro, "\n\n");
				hintText = intro.append(hintText).toString();
			}
		} else {
			int textId = UApp.instance.random.nextInt(2) == 0 ?
					R.string.hello : R.string.how_is_it_going;
			hintText = activity.getString(textId);
		}
		updateMap();
		refreshBuffs();
		boolean topReached = state.hasFounding(2);
		foundingHolder.setVisibility(topReached ? View.VISIBLE : View.GONE);
		if (topReached)
			PageOffice.bindFoundingView(2, foundingHolder, activity, screen, this, new FoundingListener(1, this));
		TextView tvSkills = root.findViewById(R.id.txtSkillsList);
		GuildScreen.showSkillsList(activity, state.basicSkillIds, tvSkills);
		View btnLearn = root.findViewById(R.id.btnLearnSkills);
		if (pj2.stateWord > 0)
		{
			btnLearn.setOnClickListener(new ExpeditionClickListener(this, 0));
		} else {
			btnLearn.setEnabled(false);
		}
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

/**
 * Guild welcome page: typed welcome text with icon markers filled in, tinted building sprites and
 * a single join button.
 */
public static class PageJoin extends BasePage
{
	/**
	 * In the done form, going back is refused and closing is allowed; otherwise the reverse holds.
	 */
	public final boolean finished;
	
	@Override
	public final boolean canGoBack()
	{
		return !finished;
	}
	@Override
	public final boolean canClose() { return finished; }
	
	public PageJoin(boolean done)
	{
		finished = done;
	}
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_join, -1);
		TypeWriteTextView descText = root.findViewById(R.id.typewriteText);
		String welcomeText = activity.getString(R.string.guild_welcome);
		// Markers 5 down to 1 in the welcome text are filled with their strings before markup is
		// applied.
		welcomeText = CharUtils.insertIcon(5, welcomeText, activity.getString(R.string.welcome_guild_ico5));
		welcomeText = CharUtils.insertIcon(4, welcomeText, activity.getString(R.string.welcome_guild_ico4));
		welcomeText = CharUtils.insertIcon(3, welcomeText, activity.getString(R.string.welcome_guild_ico3));
		welcomeText = CharUtils.insertIcon(2, welcomeText, activity.getString(R.string.welcome_guild_ico2));
		welcomeText = CharUtils.insertIcon(1, welcomeText, activity.getString(R.string.this_is_single_player_expansion));
		SpannableStringBuilder ssb = new SpannableStringBuilder(welcomeText);
		SpanTextUtils.applyMarkup(activity, ssb);
		// Each bracketed tag left after markup becomes five asterisks. The matcher scans a
		// snapshot string, so each match is shifted by count, the net length already removed. A
		// 4-character tag adds one character and makes count -1, so a next tag found at 10..16 is
		// replaced at 11..17.
		Pattern pattern = Pattern.compile("\\[.*?\\]");
		Matcher matcher = pattern.matcher(ssb.toString());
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
		sv.setAsset(screen.mapView.getSprite(), state.allies[2].spriteFor(7));
		sv.alignX = 1;
		sv.alignY = -1;
		int fixed = 0xA8DCBB91;
		sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		sv = root.findViewById(R.id.spriteGuild);
		sv.setAsset(screen.mapView.getSprite(), state.allies[1].spriteFor(5));
		fixed = 0x88DCBB91;
		sv.setSpriteColorFilter(new PorterDuffColorFilter(fixed, PorterDuff.Mode.SRC_ATOP));
		sv = root.findViewById(R.id.spriteShip);
		sv.setAsset(screen.mapView.getSprite(), state.allies[15].spriteFor(3));
		sv.alignX = 0;
		sv.alignY = 1;
		TextView btnJoin = root.findViewById(R.id.btnJoin);
		// The done form labels the button OK; action 18 serves both forms.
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

/**
 * Projects page: level, progress and timer of the current project, a list of items to invest, and
 * completed projects. While a project runs, updateProjectState posts updateRunnable every 990 ms
 * and spins the recycle icon.
 */
public static class PageProjects extends BasePage
{
	public final ProjectsClickListener investClickListener = new ProjectsClickListener(this, 1);
	public final ProjectsRunnable updateRunnable = new ProjectsRunnable(this, 0);
	public final ProjectsRunnable tickRunnable = new ProjectsRunnable(this, 1);
	public final ProjectsRunnable hideRunnable = new ProjectsRunnable(this, 2);
	/**
	 * Last button state drawn; -1 makes the first updateProjectState set the button and the invest
	 * visibility.
	 */
	public int projectState = -1;
	public int strokeColor, textColor;
	public ProgrBarCircle progressBar;
	public TextView levelText;
	public TextView progressText;
	public TextView timeText;
	public ViewGroup investsHolder;
	public View investsMainHolder, recycleView;
	public ObjectAnimator rotateAnimator;
	public TextView chooseButton;
	
	@Override
	public final void onCreate()
	{
		strokeColor = activity.getResources().getColor(R.color.projects_stroke_beige);
		textColor = activity.getResources().getColor(R.color.black_text);
		setContent(R.layout.guild_page_projects, 10);
		progressBar = root.findViewById(R.id.progrProject);
		GuildScreen.setupProgrBar(progressBar, 6, -13588448, 0);
		progressBar.bkColor = -12566464;
		progressBar.secondaryColor = -14125024;
		progressBar.tertiaryColor = -10461088;
		progressBar.setProgrMax(10000);
		progressBar.setProgr3(3334);
		recycleView = root.findViewById(R.id.imgRecycle);
		// One full turn every 30 s, repeated without end at constant speed; started, paused,
		// resumed and ended by updateProjectState, onPause and onDestroy.
		rotateAnimator = ObjectAnimator.ofFloat(recycleView, "rotation", 0f, 360f);
		rotateAnimator.setDuration(30000);
		rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		rotateAnimator.setInterpolator(new LinearInterpolator());
		levelText = root.findViewById(R.id.tvProjLvl);
		progressText = root.findViewById(R.id.tvProjProgr);
		timeText = root.findViewById(R.id.tvProjTime);
		levelText.setTypeface(UApp.instance.getTypeface(activity));
		progressText.setTypeface(UApp.instance.getTypeface(activity));
		timeText.setTypeface(UApp.instance.getTypeface(activity));
		investsMainHolder = root.findViewById(R.id.investsMainHolder);
		investsHolder = root.findViewById(R.id.investsHolder);
		chooseButton = root.findViewById(R.id.btnChooseProject);
		updateProjectState();
		updateLevel();
		updateInvests(true);
		updateProgressText();
		refreshCurrentProject();
		refreshCompletedProjects();
		screen.playSound(R.raw.combat, false);
		chooseButton.setOnClickListener(new ProjectsClickListener(this, 0));
	}
	
	/**
	 * Shows value/target outlined, and sets the second progress to value*10000/target; for
	 * example, 45 of 120 gives 3750.
	 */
	public final void updateProgressText()
	{
		BoardState state = BoardState.instance;
		int target = state.getProjectTarget();
		String text = state.projectProgress.getValue() + "/" + target;
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		ssb.setSpan(new OutlineSpan(6 * density,
						textColor, true),
				0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		progressText.setText(ssb);
		int p = state.projectProgress.getValue()*10000/target;
		progressBar.setProgr2(p);
	}
	
	/**
	 * Shows the project level outlined in the stroke color.
	 */
	public final void updateLevel()
	{
		String level = String.valueOf(BoardState.instance.getProjectLevel());
		SpannableStringBuilder ssb = new SpannableStringBuilder(level);
		ssb.setSpan(new OutlineSpan(6 * density,
						strokeColor, true),
				0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		levelText.setText(ssb);
	}
	
	/**
	 * Binds the row for bonusPool[index]. The bar shows the owned count against the invest target,
	 * with the stash counted in its value. Icon, name, needed count, tags and listener are set
	 * only on a new row or a full bind.
	 */
	public final View bindInvest(int index, ViewGroup parent, boolean updateOnly)
	{
		boolean create = parent == null;
		View v;
		if (create)
		{
			v = screen.inflater.inflate(R.layout.guild_itm_proj_invest, null);
			BaseActivity.applyFont(v, UApp.instance.font);
		} else
		{
			parent.jumpDrawablesToCurrentState();
			v = parent;
		}
		ResourceAmount span = BoardState.bonusPool[index];
		int resId = span.itemId;
		Item2 mj = (Item2)BoardState.activeItemsById.get(resId);
		ToolbarItem tbItem = v.findViewById(R.id.tbItm);
		TextView tvCount = v.findViewById(R.id.tvCount);
		if (create)
		{
			GuildScreen.setupToolbarItem(activity, tbItem, density, false, false, 0, false, true, false);
			tbItem.setClickable(false);
			tvCount.setTypeface(UApp.instance.getTypeface(activity));
		}
		BoardState state = BoardState.instance;
		int owned = state.inventory.getCount(resId);
		int stash = state.stash.getCount(resId);
		int totalOwned = stash + owned;
		int price = state.getInvestTarget(mj);
		// Bar color: the first color when owned is below the entry's getLength; otherwise the
		// second when owned plus stash reach 90% of the target, rounded down; otherwise the third.
		// For a target of 200, 180 in total is enough for the second color.
		tbItem.setBarColor(0, owned < span.getLength() ? -8126464 :
				totalOwned >= (price*90/100) ? -9947112 :
				-14671840, true);
		tbItem.setBarText(0, String.valueOf(owned));
		tbItem.setBarValue(0, totalOwned, price);
		if (create || !updateOnly)
		{
			View clickZone = v.findViewById(R.id.clickItem);
			TextView tvName = v.findViewById(R.id.tvName);
			tbItem.setImageResource(mj.sortOrder);
			tvName.setText(mj.buildName(activity, true, true));
			tvCount.setText(String.valueOf(span.getLength()));
			// Tags hold the bonusPool index, not the child position, because blocked items leave
			// gaps; updateInvests reads them back.
			v.setTag(index);
			clickZone.setTag(index);
			clickZone.setOnClickListener(investClickListener);
		}
		return v;
	}
	
	/**
	 * With reCreate, rows are rebuilt for each pool entry whose item is not blocked. Otherwise
	 * each existing row is refreshed price-only, by its stored index.
	 */
	public final void updateInvests(boolean reCreate)
	{
		if (isClosed()) return;
		ViewGroup holder = investsHolder;
		if (reCreate)
		{
			holder.removeAllViews();
			for(int i = 0; i < BoardState.bonusPool.length; ++i)
			{
				ResourceAmount span = BoardState.bonusPool[i];
				int resId = span.itemId;
				if (((Item2)BoardState.activeItemsById.get(resId)).isBlocked()) continue;
				View v = bindInvest(i, null, false);
				investsHolder.addView(v);
			}
			return;
		}
		int count = holder.getChildCount();
		for(int i = 0; i < count; ++i)
		{
			ViewGroup v = (ViewGroup)investsHolder.getChildAt(i);
			int index = (Integer)v.getTag();
			bindInvest(index, v, true);
		}
	}
	
	/**
	 * Rebuilds the completed list; the header and list are hidden when nothing was added.
	 */
	public final void refreshCompletedProjects()
	{
		ViewGroup holder = root.findViewById(R.id.completedProjsHolder);
		holder.removeAllViews();
		RequestHolder.bindProjectList(activity, false,
				true, holder, screen, null, null, null);
		boolean has = holder.getChildCount() > 0;
		root.findViewById(R.id.tvCompletedProjs).setVisibility(has ? View.VISIBLE : View.GONE);
		holder.setVisibility(!has ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Shows the current project card with its choose button hidden, or hides the header and holder
	 * when there is none.
	 */
	public final void refreshCurrentProject()
	{
		if (isClosed()) return;
		BoardState state = BoardState.instance;
		Booster rs = state.getCurrentProject();
		View tvHeader = root.findViewById(R.id.tvCurrentProject);
		ViewGroup holder = root.findViewById(R.id.currentProjectHolder);
		tvHeader.setVisibility(rs != null ? View.VISIBLE : View.GONE);
		holder.setVisibility(rs == null ? View.GONE : View.VISIBLE);
		holder.removeAllViews();
		if (rs != null)
		{
			CloudSyncActivity activity = this.activity;
			GuildScreen screen = this.screen;
			ViewGroup projectView = (ViewGroup)screen.inflater.inflate(R.layout.guild_itm_class_proj, null);
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			projectView.setTag(rs.id);
			holder.addView(projectView, lp);
			RequestHolder.bindItemView(activity, false, true, projectView, rs, screen);
			View btnChoose = projectView.findViewById(R.id.btnChoose);
			btnChoose.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Advances the project when count is not -1, projectElapsed is not -1, and elapsed is still
	 * below a positive projectLimit. It then draws the time left and the circle. The circle is
	 * elapsed*10000/duration in long math: empty for a zero duration, full for elapsed -1; for
	 * example, 30 of 120 gives 2500. It also updates the button and invest visibility, and reposts
	 * updateRunnable under the same condition.
	 */
	public final void updateProjectState()
	{
		if (isClosed()) return;
		BoardState state = BoardState.instance;
		if ((state.count != -1) && (state.projectElapsed != -1)
				&& (state.projectLimit > 0)
				&& (state.projectElapsed < state.projectLimit)) state.updateProject();
		SpannableStringBuilder timeLeft;
		// Time left is duration minus elapsed, never below zero; an elapsed of -1 shows zero.
		timeLeft = new SpannableStringBuilder(
				GuildScreen.formatDuration(state.projectElapsed == -1 ? 0 :
						Math.max(state.projectDuration - state.projectElapsed, 0)));
		OutlineSpan bs = new OutlineSpan(5 * density,
						strokeColor, true);
		bs.fixedWidth = true;
		timeLeft.setSpan(bs,
				0, timeLeft.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		timeText.setText(timeLeft);
		//Progr. circle
		progressBar.setProgressInstant(
				state.projectDuration == 0 ? 0 :
						state.projectElapsed == -1 ? 10000 :
								(int)(state.projectElapsed * 10000L / state.projectDuration),
				true, false);
		// Button states: 0 for no project, 1 for not started, 2 for started but not funded, 3 for
		// funded, and 4 for funded with elapsed -1, shown as complete.
		int currentState = state.getCurrentProject() == null ? 0 : (!state.isProjectStarted() ? 1 :
				state.isProjectFunded() ? ((state.isProjectFunded() && state.projectElapsed == -1) ? 4 : 3) : 2);
		// The button and the invest list change only when the state changes; investments show only
		// in states 1 and 2.
		if (projectState != currentState)
		{
			projectState = currentState;
			if (currentState == 4)
			{
				chooseButton.setText(R.string.project_complete);
				chooseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.itm_arrow_right_small, 0, 0, 0);
			} else {
				chooseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				chooseButton.setText(projectState == 0 ? R.string.choose_project : R.string.projects);
			}
			boolean hasInvests = CommonUtils.equalsEither(projectState, 1, 2);
			investsMainHolder.setVisibility(!hasInvests ? View.GONE : View.VISIBLE);
		}
		// A pending post is removed before reposting, so repeated calls do not stack
		// updateRunnable posts.
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		if ((state.count != -1) && (state.projectElapsed != -1)
				&& (state.projectLimit > 0)
				&& (state.projectElapsed < state.projectLimit))
		{
			// Posted 990 ms later, while the icon is started or resumed; otherwise the icon is
			// paused.
			activity.getHandler().postDelayed(updateRunnable, 990);
			if (!rotateAnimator.isStarted()) rotateAnimator.start();
			else if (rotateAnimator.isPaused()) rotateAnimator.resume();
		} else 
		{
			if (rotateAnimator.isStarted() && !rotateAnimator.isPaused())
				rotateAnimator.pause();
		}
	}
	
	@Override
	public final void onResume()
	{
		updateProjectState();
	}
	
	/**
	 * Stops the polling and pauses the icon while the page is away; onResume restarts both through
	 * updateProjectState.
	 */
	@Override
	public final void onPause()
	{
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		rotateAnimator.pause();
	}
	
	/**
	 * Removes the pending post and ends the animator before the base teardown.
	 */
	@Override
	public final void onDestroy()
	{
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		rotateAnimator.end();
		super.onDestroy();
	}
}

/**
 * Quest list page: one card per shown quest, plus a button to the archive.
 */
public static class PageQuest extends BasePage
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
	
	/**
	 * Does nothing until onCreate has set contentHolder, or while it is not visible. The archive
	 * button appears when any quest is completed with a status other than 1. It gets a 2 dp top
	 * margin when it is the only child, else 10 dp.
	 */
	public final void refreshQuests(boolean updateChapter)
	{
		if (contentHolder == null || contentHolder.getVisibility() != View.VISIBLE) return;
		if (updateChapter) board.update();
		contentHolder.removeAllViews();
		BoardState state = BoardState.instance;
		boolean showArchive = false;
		boolean arch;
		for(Quest q : state.quests)
		{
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
			int topMargin = first ? 2 : 10;
			lp.topMargin = (int)(topMargin*density);
			v.requestLayout();
			v.setOnClickListener(new ActionClickListener6(19, this));
		}
	}
}

/**
 * Archive page: groups archived quests into expandable sections, and collects quests with category
 * 0 into a final Other section.
 */
public static class PageQuestArchive extends BasePage
{
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_scroll, 16);
		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup contentHolder = root.findViewById(R.id.scrollContentHolder);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)contentHolder.getLayoutParams();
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
			if (q.category == 0)
				others.add(q);
			else
			{
				// A grouped quest joins the open section when its key equals the section's; the
				// key is sectionId, or titleRes when sectionId is 0. The header then shows the
				// latest title, so two grouped quests with sectionId 7 and titles T1 and T2 share
				// one section headed T2.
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
					// Otherwise a new section opens under this quest's title; an ungrouped quest
					// records key 0 and always opens its own section.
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
	
	/**
	 * Inflates the section layout into holder and takes its last two children as header and expand
	 * holder, so the layout must add exactly two. The VariantHolder keeps the title view, the
	 * expand holder's first child and, in tertiary, the quest list the caller fills. Tapping the
	 * header runs the MultiClickListener, which is given the expand runnable.
	 */
	public final VariantHolder addSection(LayoutInflater inflater, ViewGroup holder, ScrollView scroll, String header)
	{
		inflater.inflate(R.layout.guild_incl_archive_section, holder, true);
		int last = holder.getChildCount();
		ViewGroup groupHeader = (ViewGroup)holder.getChildAt(last - 2);
		ViewGroup expandHolder = (ViewGroup)holder.getChildAt(last - 1);
		VariantHolder v = new VariantHolder(1);
		v.secondary = (ViewGroup)expandHolder.getChildAt(0);
		TextView tvHeader = (TextView)groupHeader.getChildAt(0);
		v.primary = tvHeader;
		tvHeader.setText(header);
		DispatchRunnable2 expandView = new DispatchRunnable2(this, v, inflater, 9);
		MultiClickListener mcl = new MultiClickListener(this, v, scroll, groupHeader, expandView, 6);
		groupHeader.setOnClickListener(mcl);
		return v;
	}
}

/**
 * Shop page: a grid of the board's shop items and a grid of the inventory, each with its own
 * listener.
 */
public static class PageShop extends BasePage
{
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public CorrectGridView shopGrid;
	public CorrectGridView gridInventory;
	//ClickListeners:
	public final SwitchRunnable buyListener = new SwitchRunnable(28, this);
	public final ShopClickListener shopListener = new ShopClickListener(this, 0);
	public final ShopClickListener inventoryListener = new ShopClickListener(this, 1);
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_shop, 5);
		board.update();
		shopGrid = root.findViewById(R.id.gridShop);
		shopAdapter = new GuildListAdapter(activity, board.shopItems,
				5, shopListener);
		shopGrid.setAdapter(shopAdapter);
		GuildScreen.setupInventoryGrid(shopGrid, 7, true, true);
		
		gridInventory = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				6, inventoryListener);
		gridInventory.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(gridInventory, 7, true, true);
		screen.playSound(R.raw.coins2, false);
	}
	/**
	 * Adapter of the shop grid, created in onCreate.
	 */
	public GuildListAdapter shopAdapter;
}

/**
 * Tavern page: it has no layout of its own; it opens a comment dialog for puzzle 45 and shows that
 * dialog's view as its root.
 */
public static class PageTavern extends BasePage
{
	public final DelegatingHolder listener = new DelegatingHolder(19, this);
	public CommentDialogs.CommentDialog popup;
	public android.content.DialogInterface.OnDismissListener dismissListener;
	public android.view.ViewGroup container;
	public Object options;

	/**
	 * Shows the bottom bar and clears the header each time the page shows; onDestroy hides the bar
	 * again.
	 */
	@Override
	public final void onShow(boolean forward)
	{
		super.onShow(forward);
		screen.bottomBar.setVisibility(View.VISIBLE);
		screen.setHeader(null, 0);
	}
	
	@Override
	public final void onCreate()
	{
		// Uses the cell "45" from the current category when there is one, else a new puzzle with
		// id 45.
		LibraryPuzzle lp = DwlCategory.current == null ? null : DwlCategory.current.findCell("45");
		if (lp == null)
		{
			lp = new LibraryPuzzle();
			lp.id = 45;
		}
		gridLayout = BoardState.gridLayouts[8];
		GuildScreen screen = this.screen;
		// the panel inflates its view into container (DelegatingHolder 19), which BasePage.show adds to the page holder
		popup = CommentDialogs.openDialog(screen.activity, lp, false, true, null, null, -1, null, null, null, null, null, listener);
		// Assigned after openDialog returns; root is whatever container holds at that point.
		root = container;
	}
	
	/**
	 * Runs the dismiss listener once with a null dialog and clears it, so a second destroy does
	 * not run it again.
	 */
	@Override
	public final void onDestroy()
	{
		if (dismissListener != null)
		{
			dismissListener.onDismiss(null);
			dismissListener = null;
		}
		screen.bottomBar.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	/**
	 * Passes the screen's bottom inset to the dialog as its bottom padding.
	 */
	@Override
	public final void onLayout()
	{
		if (root != null && screen != null && popup != null)
		{
			popup.bottomPadding = screen.bottomInset;
			popup.updatePadding();
		}
	}
	
	/**
	 * Back first clears a reply target and consumes the press; with none set, it returns false.
	 */
	@Override
	public final boolean onBackPressed()
	{
		if (popup.replyTarget != null)
		{
			popup.clearReplyTarget();
			return true;
		}
		return false;
	}
}
}
