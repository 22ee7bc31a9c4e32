package com.mimeno.jcross.g;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectGridView;

import java.util.ArrayList;

import unnamed.ActionClickListener6;
import unnamed.BaseActivity;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.Bonus;
import unnamed.CommonUtils;
import unnamed.GuildListAdapter;
import unnamed.GuildScreen;
import unnamed.Item2;
import unnamed.OfferNamesCallback;
import unnamed.SpanTextUtils;
import unnamed.SwitchRunnable;

/**
 * Trading page. Its rows are the usable entries of BoardState.badges, and the inventory grid sits
 * below them.
 */
public class Pages$PageBourse extends BasePage
{
	public String offerNames[];
	public ArrayList offerIds;
	public long refreshTime;
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public CorrectGridView inventoryGrid;
	public ViewGroup offersHolder;
	//ClickListeners:
	public final SwitchRunnable buyListener = new SwitchRunnable(23, this);
	public final ActionClickListener6 clickListener = new ActionClickListener6(15, this);
	
	/**
	 * Shows the buy price on the toolbar item. The first colour is used when the inventory holds
	 * at least price of buyItemId, the second when it holds fewer.
	 */
	public static void setBuyPrice(Bonus ki, ToolbarItem tb)
	{
		int price = ki.buyPrice;
		tb.setLabel(0, String.valueOf(price));
		boolean enough = BoardState.instance.inventory.getCount(ki.buyItemId) >= price;
		tb.setLabelColor(0, enough ? -15198184 : -8126464, false);
	}
	
	/**
	 * Rebuilds every offer row. The number of rows equals the number of usable badges, and indices
	 * 0..count-1 go to getOffer, so getOffer must cover that same range.
	 */
	public final void refreshOffers()
	{
		// Does nothing once the page is closed.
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
	 * Binds one offer row. A null parent inflates a new row; otherwise the given row is rebound in
	 * place. With updateOnly set, a reused row that has a buy item only gets its price refreshed.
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
			// A reused row skips pending state-change animations so it redraws at once.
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
		// buyItemId 0 means the offer has nothing to buy. bj is then null and the buy button is
		// hidden.
		Item2 bj = purchased == 0 ? null : (Item2)BoardState.activeItemsById.get(purchased);
		
		ToolbarItem btnBuy = v.findViewById(R.id.itmBuy);
		// The price-only path applies only to rows with a buy item; any other row is fully rebound
		// even when updateOnly is set.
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
		
		// One-time setup for a freshly inflated row. Both buttons are made unclickable so taps
		// land on clickZone, which carries the tag and listener.
		if (create)
		{
			GuildScreen.setupToolbarItem(activity, btnSell, density, false, false, -1, false, true, false);
			GuildScreen.setupToolbarItem(activity, btnBuy, density, false, false, -1, false, true, false);
			btnSell.setClickable(false);
			btnBuy.setClickable(false);
		}
		
		btnSell.setImageResource(mj.sortOrder);
		btnSell.setLabel(0, price == 0 ? "" : String.valueOf(price));
		// A zero price leaves the label empty and drops its top offset.
		if (price == 0) btnSell.setOfsTop(0);
		Context a = activity;
		int resName = ki.nameRes;
		String name = resName != 0 ? a.getString(resName) : ((Item2)BoardState.activeItemsById.get(resId)).buildName(a, true, true);
		SpannableStringBuilder ssb;
		if (ki.showDesc)
		{
			ssb = ((Item2)BoardState.activeItemsById.get(resId)).buildDescription(a, false, false, false, true, null, null, false);
			// The 90% size is applied before the name is inserted at 0. An exclusive span does not
			// grow on insertion at its start, so the name keeps full size, and the bold span then
			// covers only the name.
			ssb.setSpan(new RelativeSizeSpan(0.9f), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.insert(0, name + "\n");
		} else ssb = new SpannableStringBuilder(name);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvSellName.setText(ssb);
		btnBuy.setVisibility(bj != null ? View.VISIBLE : View.INVISIBLE);
		ViewGroup.LayoutParams layoutParams = tvSellName.getLayoutParams();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layoutParams;
		// The buy button is INVISIBLE, not GONE, so it still has a position to align to. The other
		// rule is removed first because reused rows keep the previous binding's rule.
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
		// Cooldown of 1,200,000 ms, that is 20 minutes, counted from the timer start. If the timer
		// started 5 minutes ago, 15 minutes are shown.
		long refreshGap = 1200000;
		String sTimeLeft = null;
		if (ki.timerKey != null)
		{
			long expireTime = UApp.instance.getTimerStart(ki.timerKey);
			if (!UApp.hasElapsed(expireTime, refreshGap))
			{
				long remaining = expireTime + refreshGap - SystemClock.elapsedRealtime();
				sTimeLeft = GA.formatTimeLeft(remaining);
			}
		}
		if (type == 257) //Ad offer
		{
			tvBuyName.setTextColor(a.getResources().getColor(R.color.dark_green_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			if (sTimeLeft == null) tvBuyName.setText(R.string.watch_ad);
			else tvBuyName.setText(sTimeLeft);
			// The row can be tapped only after the cooldown has run out.
			clickZone.setEnabled(sTimeLeft == null);
		} else if (type == 258) //Offer with a remote name
		{
			tvBuyName.setTextColor(a.getResources().getColor(R.color.dark_green_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			boolean nameSet = false;
			if (sTimeLeft == null)
			{
				if (offerNames != null)
				{
					// offerNames is read at the sku's position in offerIds, so both must keep the
					// same order. offerNames stays null until filled, so the row shows "..." until
					// then.
					int offerN = offerIds.indexOf(ki.sku);
					if (offerN != -1 && !CommonUtils.isNullOrEmpty(offerNames[offerN]))
					{
						nameSet = true;
						if (resId == 274)
						{
							SpannableStringBuilder ssb1 = new SpannableStringBuilder(offerNames[offerN]);
							ssb1.append("\n");
							SpanTextUtils.appendScaled(ssb1, a.getString(R.string.monthly), 0.8f, false);
							tvBuyName.setText(ssb1);
						} else tvBuyName.setText(offerNames[offerN]);
					}
				}
				if (!nameSet) tvBuyName.setText("...");
			} else
			{
				tvBuyName.setText(sTimeLeft);
			}
			// A remote offer is tappable only when its cooldown is over and its name has arrived.
			clickZone.setEnabled(sTimeLeft == null && nameSet);
		} else
		{
			tvBuyName.setTextColor(a.getResources().getColor(R.color.guild_static_text));
			tvBuyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			if (bj != null)
			{
				btnBuy.setImageResource(bj.sortOrder);
				setBuyPrice(ki, btnBuy);
				tvBuyName.setText(bj.buildName(a, true, true));
			} else tvBuyName.setText("");
		}
		// For item 274 the lot counter shows a check mark while subscribed and is hidden
		// otherwise. The selected state also follows the subscription.
		if (resId == 274)
		{
			boolean subscribed = UApp.instance.subscribed;
			tvSlotsCount.setVisibility(subscribed ? View.VISIBLE : View.GONE);
			if (subscribed)
			{
				int size = (int)(32 * density);
				SpannableStringBuilder ssb1 = new SpannableStringBuilder();
				SpanTextUtils.appendImage(a, ssb1, R.drawable.ic_done_gold, size, 0);
				tvSlotsCount.setText(ssb1);
			}
			clickZone.setSelected(subscribed);
		} else
		{
			// The lot count is shown only for offers with slots, for example "x3".
			tvSlotsCount.setVisibility(slots > 0 ? View.VISIBLE : View.GONE);
			if (slots > 0)
			{
				int lots = ki.lots;
				String s = "x" + lots;
				tvSlotsCount.setText(s);
			}
		}
		// updateOffers reads the Bonus back from the row tag, and the click listener reads it from
		// clickZone.
		v.setTag(ki);
		clickZone.setTag(ki);
		clickZone.setOnClickListener(clickListener);
		// Offers are grouped by type & 0xf00. 513 gives 0x200 and 769 gives 0x300, so a 769 row
		// after a 513 row starts a new block.
		boolean showSeparator = (index > 0) &&
				((type & 0xf00) != (state.getOffer(index - 1).type & 0xf00));
		// Only the blocks opened by 513, 769 or 1025 get a text header. A change of group inside
		// the same block adds a smaller gap instead.
		boolean showSeparatorFirst = showSeparator && CommonUtils.equalsAny(type, 513, 769, 1025);
		boolean isNewDay = !showSeparator && !showSeparatorFirst &&
				index > 0 && (ki.group != state.getOffer(index - 1).group);
		// Top padding is 12dp for a group change, 25dp for a separator without a header, and 0
		// otherwise.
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
	 * If the number of usable offers changed, the whole list is rebuilt. Otherwise each row is
	 * rebound according to the flags, and priceChanged alone only refreshes prices.
	 */
	public final void updateOffers(boolean dayChanged, boolean videoOffers, boolean purchaseOffers, boolean priceChanged)
	{
		if (isClosed()) return;
		int childCount = offersHolder.getChildCount();
		BoardState state = BoardState.instance;
		int totalCnt = 0;
		for(Bonus ki : BoardState.badges)
			if (state.isUsable(ki)) ++totalCnt;
		
		if (childCount != totalCnt) //Count changed, refresh all:
		{
			refreshOffers();
			return;
		}
		for(int i = 0; i < childCount; ++i)
		{
			ViewGroup holder = (ViewGroup)offersHolder.getChildAt(i);
			Object tag = holder.getTag();
			// Children without a Bonus tag are left alone.
			if (!(tag instanceof Bonus)) continue;
			Bonus ki = (Bonus)tag;
			int type = ki.type;
			if ((dayChanged && CommonUtils.equalsAnyOf(type, 0, 513, 769, 1025))
					|| (videoOffers && type == 257)
					|| (purchaseOffers && type == 258)
					) bindOffer(i, holder, false);
				else if (priceChanged) bindOffer(i, holder, true);
		}
	}
	
	@Override
	public final void onResume()
	{
		// A resume refreshes ad, remote and price rows, but not day-dependent ones.
		updateOffers(false, true, true, true);
	}
	
	@Override
	public final void onRefresh()
	{
		updateOffers(false, true, true, true);
		if (inventoryAdapter != null) inventoryAdapter.notifyDataSetChanged();
	}
	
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
		refreshOffers();
		{ //Remote offers:
			// offerIds is built after the first refreshOffers, so remote rows start with "...".
			// The query runs only when at least one type 258 offer exists.
			offerIds = new ArrayList();
			for(Bonus ki : BoardState.badges)
			{
				if (ki.type != 258) continue;
				offerIds.add(ki.sku);
			}
			if (!offerIds.isEmpty())
			{
				UApp.instance.billing.queryOffers(new OfferNamesCallback(this));
			}
		}
		inventoryGrid = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				11, screen.inventoryListener);
		inventoryGrid.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
		GuildScreen.checkGuildReward();
		screen.playSound(R.raw.coins2, false);
	}
	
	/**
	 * A zero price always passes. Otherwise the room for sellItemId must hold at least one lot:
	 * room 5 at price 3 gives 1 lot and passes, room 2 gives 0 and opens the no-space dialog. A
	 * negative price also gives 0.
	 */
	public final boolean canAfford(Bonus ki)
	{
		int price = ki.sellCount;
		if (price != 0)
		{
			int invSlots = BoardState.instance.getRoomFor(ki.sellItemId);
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
