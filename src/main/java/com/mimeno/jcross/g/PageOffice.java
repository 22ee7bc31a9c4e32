/*
 * Builds and keeps current a scrolling list of production rows: an optional collect-all banner at
 * the top, then one row per owned founding slot (indices 0 to 7), then one craft row per active
 * building with an available recipe. refreshList reconciles the existing views with board state
 * instead of rebuilding each time. It finds rows by their view tags ("COLLECT_ALL", "FOUNDING_i",
 * or a ProductRowHolder) and, for craft rows, by position. It reposts itself through refreshTask
 * on the activity handler while any row runs a timer or any building is stalled. collectProducts
 * either reports whether anything is collectable or gathers results into a Dialog2, then shows a
 * loot or no-space dialog; the static helpers fill single rows from their parameters alone.
 */
package com.mimeno.jcross.g;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

import unnamed.ActionClickListener6;
import unnamed.AnimationSegment;
import unnamed.BaseActivity;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.Building;
import unnamed.BuildingProduct;
import unnamed.BuildingRecipe;
import unnamed.CancelClickListener;
import unnamed.CloudSyncActivity;
import unnamed.ShipType;
import unnamed.CollectClickListener;
import unnamed.CommonUtils;
import unnamed.Counter;
import unnamed.CustomDialog;
import unnamed.Dialog2;
import unnamed.DialogClickHandler;
import unnamed.DismissActionListener;
import unnamed.FoundingCallback;
import unnamed.FoundingCollectListener;
import unnamed.FoundingInfo;
import unnamed.GroupInfo;
import unnamed.GuildLootDialog;
import unnamed.GuildScreen;
import unnamed.Inventory;
import unnamed.Item2;
import unnamed.ItemClickListener;
import unnamed.ItemEntry;
import unnamed.Logger2;
import unnamed.Pack;
import unnamed.ProductRowHolder;
import unnamed.SpeechListener;
import unnamed.SwitchRunnable;
import unnamed.DelayedHint;

public class PageOffice extends BasePage {
	/**
	 * Children are kept in the order banner, founding rows, craft rows; craft rows are addressed
	 * by index (orderNum), so that order must hold.
	 */
	public ViewGroup scrollContent;
	/**
	 * Sum of stages and owned upgrades over all cells plus board.bonus at the previous refresh;
	 * starting at -1 makes the first refresh count as an increase and force a full refresh.
	 */
	public int lastTotalCount = -1;
	/**
	 * getMaxTier() value from the previous refresh; -1 so the first refresh sees an increase.
	 */
	public int lastQueueCount = -1;
	/**
	 * It is removed before every repost and in onPause/onDestroy, so at most one copy is pending
	 * on the handler.
	 */
	public final SwitchRunnable refreshTask = new SwitchRunnable(21, this); // Runnable that periodically refreshes the production list

	@Override
	public final void onCreate() {
		// scrollContent must be looked up before refreshList, which reads its child count.
		setContent(R.layout.guild_page_scroll, 4);
		scrollContent = (ViewGroup)root.findViewById(R.id.scrollContentHolder);
		refreshList(true);
	}

	@Override
	public final void onResume() {
		// Passing true also runs tickDailyReward, and this restarts the timer cycle that onPause
		// stopped.
		refreshList(true);
	}

	@Override
	public final void onPause() {
		BaseActivity activity = this.activity;
		if(activity != null) {
			// Without this the pending refresh would keep rebinding rows while the page is paused.
			activity.getHandler().removeCallbacks(refreshTask);
		}
	}

	@Override
	public final void onDestroy() {
		BaseActivity activity = this.activity;
		if(activity != null) {
			activity.getHandler().removeCallbacks(refreshTask);
		}
		super.onDestroy();
	}

	/**
	 * When a is true, tickDailyReward also runs; collectProducts passes false after a collection.
	 * Returns early while screen or activity is missing.
	 */
	public final void refreshList(boolean a) {
		if(screen == null || activity == null) return;
		board.updateProductions();

		if(a) board.tickDailyReward();

		int total = 0;

		for(Building b: board.cells) {
			// Example: last total 10, new total 11 gives morePlots true, which becomes fullRefresh
			// and is passed to bindProductRow as noCache.
			total += b.stage + b.countOwnedUpgrades(true);
		}

		total += board.bonus;

		boolean morePlots = lastTotalCount < total;
		lastTotalCount = total;

		int maxCraftQueue = board.getMaxTier();
		boolean moreQueues = lastQueueCount < maxCraftQueue;
		lastQueueCount = maxCraftQueue;

		// A stalled building keeps the refresh timer alive even when no row reports a running
		// timer.
		boolean hasStalled = false;
		for(Building b: board.cells) {
			if(b.isStalled()) {
				hasStalled = true;
				break;
			}
		}

		boolean fullRefresh = morePlots || moreQueues;
		// True when the list is empty, so craft rows must be inflated and appended rather than
		// reused by index.
		boolean addActiveItems = scrollContent.getChildCount() == 0;

		int craftCount = 0;

		// Uses the same hasAvailableRecipe filter as the row loop below, so this count is
		// comparable to the number of craft rows present.
		for(Building b: board.activeCells) {
			if(b.hasAvailableRecipe()) {
				craftCount += 1;
			}
		}

		// Number of craft rows shown doesn't match the number of craft buildings: clear the whole list, then re-add
		if(!addActiveItems) {
			int activeItemsCnt = 0;

			for(int i = 0, ln = scrollContent.getChildCount(); i < ln; ++i) {
				// Only craft rows carry a ProductRowHolder tag (set by bindProductRow); banner and
				// founding rows carry String tags and are not counted.
				if(scrollContent.getChildAt(i).getTag() instanceof ProductRowHolder) {
					activeItemsCnt += 1;
				}
			}

			if(craftCount != activeItemsCnt) {
				// This also drops the banner and founding rows; their findViewWithTag lookups
				// below then return null, so they are re-added.
				scrollContent.removeAllViews();
				addActiveItems = true;
			}
		}

		BoardState bs = BoardState.instance;
		boolean hasMaterial = bs.hasItemOfType(0);
		boolean hasMarket = bs.hasItemOfType(24);
		// -1 keeps the layout's own vertical padding.
		int paddingMarginOverride = -1;

		// in case of large amount of crafts reduce space between them, so more can be fit in the screen without scrolling
		if(addActiveItems && craftCount >= 7) {
			// Example: density 2.0 gives 14 px top and bottom padding; it applies only to rows
			// inflated during this call.
			paddingMarginOverride = (int) (density * 7.0F);
		}

		// Check mode: returns true at the first owned founding slot with items or the first
		// collectable cell, and changes nothing.
		boolean collectAll = collectProducts(true, false, true, null);
		boolean hasCollectAll = scrollContent.findViewWithTag("COLLECT_ALL") != null;

		if(collectAll && !hasCollectAll) {
			ViewGroup vg = (ViewGroup)screen.inflater.inflate(R.layout.guild_incl_collect_all, null);
			vg.setTag("COLLECT_ALL");
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-1, -2);
			// Index 0 keeps the banner above every founding and craft row.
			scrollContent.addView(vg, 0, lp);

			// The former first row had its top margin set to 0 by removeTaggedView, so it needs
			// the separator margin again now that the banner sits above it.
			if(scrollContent.getChildCount() >= 2) {
				View nxtChild = scrollContent.getChildAt(1);
				ViewGroup.MarginLayoutParams nxtCat_lp = (ViewGroup.MarginLayoutParams)nxtChild.getLayoutParams();
				nxtCat_lp.topMargin = (int) activity.getResources().getDimension(R.dimen.guild_cat_sep_sz_office);
				nxtChild.requestLayout();
			}

			View vwCollectAll = vg.findViewById(R.id.btnCollectAll);
			screen.playCoinSoundQuiet();
			vwCollectAll.setOnClickListener(new ActionClickListener6(14, this));
			hasCollectAll = true;
		} else if(!collectAll && hasCollectAll) {
			// removeTaggedView also resets the new first child's top margin to 0.
			removeTaggedView("COLLECT_ALL");
			hasCollectAll = false;
		}

		// Index where the next founding row is inserted or where the next craft row is expected.
		int orderNum = hasCollectAll ? 1 : 0;

		// Slot i matches the indices used by isOwned, getItemCount and getItemPrice; owned slots
		// appear in ascending order with tag FOUNDING_i.
		for(int i = 0; i < 8; ++i) {
			String tag = "FOUNDING_" + i;

			boolean isOwnedById = BoardState.instance.isOwned(i);
			boolean hasFoundingItem = scrollContent.findViewWithTag(tag) != null;

			if(!isOwnedById && hasFoundingItem) {
				removeTaggedView(tag);
				hasFoundingItem = false;
			} else if(isOwnedById && !hasFoundingItem) {
				ViewGroup vg = (ViewGroup)screen.inflater.inflate(R.layout.guild_incl_founding, null);
				if (paddingMarginOverride != -1) { vg.setPadding(vg.getPaddingLeft(), paddingMarginOverride, vg.getPaddingRight(), paddingMarginOverride); }

				vg.setTag(tag);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-1, -2);

				// top margin between last category and this item
				if (orderNum > 0) {
					lp.topMargin = (int) activity.getResources().getDimension(R.dimen.guild_cat_sep_sz_office);
				}

				// Inserting at orderNum keeps founding rows after the banner and before every
				// craft row.
				scrollContent.addView(vg, orderNum, lp);

				// top margin between this item and next category
				if(scrollContent.getChildCount() >= (orderNum + 2)) {
					View nxtChild = scrollContent.getChildAt(orderNum + 1);
					ViewGroup.MarginLayoutParams nxtCat_lp = (ViewGroup.MarginLayoutParams)nxtChild.getLayoutParams();
					nxtCat_lp.topMargin = (int) activity.getResources().getDimension(R.dimen.guild_cat_sep_sz_office);
					nxtChild.requestLayout();
				}

				// The callback receives the row's tag and is handed to the row's collect listener.
				bindFoundingView(i, vg, activity, screen, this, new FoundingCallback(this, tag));
				hasFoundingItem = true;
			}

			// Rows that already existed also advance orderNum, so the craft-row indices below stay
			// correct.
			if(hasFoundingItem) {
				orderNum += 1;
			}
		}

		boolean needsTimer = false;

		for(Building b: board.activeCells) {
			if(!b.hasAvailableRecipe()) {
				continue;
			}

			ViewGroup vgProd;

			if(addActiveItems) {
				vgProd = (ViewGroup)screen.inflater.inflate(R.layout.guild_itm_craft, null);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-1, -2);
				// Appended at the end; since the list was empty or cleared, craft rows follow the
				// banner and founding rows.
				scrollContent.addView(vgProd, lp);

				// Only the row that ends up first in the list gets no separator margin.
				if(orderNum > 0) {
					ViewGroup.MarginLayoutParams cat_lp = (ViewGroup.MarginLayoutParams)vgProd.getLayoutParams();
					cat_lp.topMargin = (int) activity.getResources().getDimension(R.dimen.guild_cat_sep_sz_office);
				}

				TextView tvTitle = (TextView)vgProd.findViewById(R.id.title);
				int cost = b.titleRes;
				Context ctx = activity;
				// Uses titleRes when nonzero, otherwise describeName, and title-cases either.
				tvTitle.setText(BoardState.toTitleCase(cost != 0 ? ctx.getString(cost) : b.describeName(ctx, true)));

				if (paddingMarginOverride != -1) { vgProd.setPadding(vgProd.getPaddingLeft(), paddingMarginOverride, vgProd.getPaddingRight(), paddingMarginOverride); }
				BaseActivity.enableSoundFxReqByPref(vgProd);
			} else {
				// Rows are matched by position only, so this relies on activeCells keeping the
				// same order between refreshes.
				vgProd = (ViewGroup)scrollContent.getChildAt(orderNum);
			}

			DelayedHint updateTask = screen.updateTask;
			// bindProductRow returns true when the row's status changes over time; any such row
			// keeps the timer. fullRefresh is passed as noCache, forcing idle rows to rebuild.
			needsTimer |= bindProductRow(activity, screen, false, screen, this, vgProd, b, true, fullRefresh, hasMaterial, hasMarket, updateTask, updateTask, screen.helper, screen.resultSink, screen.clickTask, screen.dismissTask, false);

			orderNum += 1;
		}

		// cancel existing time refresh and postpone with new time
		if(activity != null) {
			// Removing first means a second refreshList call replaces, rather than adds, the
			// pending post.
			activity.getHandler().removeCallbacks(refreshTask);
		}
		if(needsTimer || hasStalled) {
			// Reruns just under once per second while timers or stalls exist.
			activity.getHandler().postDelayed(refreshTask, 990L);
		}
	}

	/**
	 * Does nothing when no child has the tag. After removal the new first child's top margin is
	 * set to 0, so the topmost row never has a separator above it.
	 */
	public final void removeTaggedView(String tag) {
		if(scrollContent == null) { return; }
		View vw = scrollContent.findViewWithTag(tag);
		if(vw != null) {
			scrollContent.removeView(vw);

			if(scrollContent.getChildCount() > 0) {
				View nxtCat_child = scrollContent.getChildAt(0);
				ViewGroup.MarginLayoutParams nxtCat_lp = (ViewGroup.MarginLayoutParams)nxtCat_child.getLayoutParams();
				nxtCat_lp.topMargin = 0;
				nxtCat_child.requestLayout();
			}
		}
	}

	// checkAccum: only report whether anything can be collected, without collecting
	public final boolean collectProducts(boolean checkAccum, boolean notEnoughSpace, boolean autoCollectAll, ArrayList<Building> autoCol_excl) {
		// dialog2 gathers every result for the loot dialog; its inventory p receives founding
		// items and special-item yields. overFlowBuff exists only when neither checkAccum nor
		// notEnoughSpace is set; pendingStats only when not checking and autoCollectAll is set.
		Dialog2 dialog2 = new Dialog2();
		boolean newProductObtained = false;
		ArrayList<Building> overFlowBuff		= null;
		if(!checkAccum && !notEnoughSpace)	{ overFlowBuff = new ArrayList<>(); }
		int capacityOverflow = 0;

		ArrayList<Building> pendingStats		= null;
		if(!checkAccum && autoCollectAll)		{ pendingStats = new ArrayList<>(); }

		Logger2 logger = new Logger2(0, 0);
		// Created only with autoCollectAll; cx.flag is read only under that same condition, so it
		// is never dereferenced as null.
		SpeechListener cx = autoCollectAll ? new SpeechListener() : null;

		// items above the stock capacity are either converted or, if not, counted as overflow
		Inventory p = dialog2.inventory;
		for(int idx = 0; idx < 8; ++idx) {
			BoardState bs = BoardState.instance;
			if(!bs.isOwned(idx)) { continue; }
			// In check mode the first owned founding slot holding items is enough to report
			// something collectable, before anything is changed.
			if(checkAccum) { if(bs.getItemCount(idx) > 0) { return true; } continue; }

			int itemId 			= bs.getItemPrice(idx);
			int qty;
			int whichPath; // 1 = collected, -1 = not collected because of overflow, 0 = nothing
			int overflowValue;

			collect: {
				if(bs.isOwned(idx) && (qty = bs.getItemCount(idx)) > 0) {
					int capacity = bs.getStock(itemId);
					if(qty > capacity) {
						int obsoleteChanged = qty - capacity;
						// Example: qty 15, capacity 10 gives 5 surplus; with expValue 3,
						// overflowValue is 15. Without notEnoughSpace the slot is left as is and
						// 15 goes to capacityOverflow; with it, addTimeAndReset(15) runs and 10
						// are collected.
						overflowValue = ((Item2)BoardState.activeItemsById.get(itemId)).expValue * obsoleteChanged;

						if(!notEnoughSpace) {
							whichPath = -1;
							qty = 0;
							break collect;
						}
						bs.addTimeAndReset(overflowValue);
						qty -= obsoleteChanged;
					} else {
						overflowValue = 0;
					}

					if(qty > 0) {
						// Collected items go into the board inventory; resolveAnchors and
						// markChanged follow every addition.
						bs.inventory.add(itemId, qty);
						bs.resolveAnchors(itemId, false);
						bs.markChanged(false);
					} else {
						qty = 0;
					}

					bs.setNoFlagBit(idx, false);
					bs.unsaved = true;
					whichPath = 1;
				} else {
					whichPath = 0;
					qty = 0;
					overflowValue = 0;
				}
			}

			if(whichPath == 1) {
				// Records what was taken for the loot dialog; qty can be 0 when the whole amount
				// was surplus.
				p.add(itemId, qty);
			}

			if(whichPath == 1) {
				newProductObtained = true;
			} else if(whichPath == -1) {
				capacityOverflow += overflowValue;
			}
		}

		Building firstCollected = null;

		for(Building b: BoardState.instance.cells) {
			// Blocked, stalled or idle cells are skipped; in check mode the first remaining cell
			// makes the call return true.
			if(b.isBlocked() || !b.needsAttention() || b.isStalled()) { continue; }

			if(checkAccum) {
				return true;
			}

			// collect only the listed buildings
			if(autoCol_excl != null && !autoCol_excl.contains(b)) {
				continue;
			}

			boolean obtained;
			Dialog2 result;

			// Ship, focused ship, caravan, train and airship each use their own BoardState call
			// that returns a Dialog2 or null; non-null results are merged and count as obtained.
			if(b.isShip()) {
				result = BoardState.instance.generateTurn(b, activity);
				if(result != null) {
					dialog2.merge(result);
					obtained = true;
					newProductObtained = true;
				} else {
					obtained = false;
				}
			} else if(b.isFocusedShip()) {
				result = BoardState.instance.rollFor(b);
				if(result != null) {
					dialog2.merge(result);
					obtained = true;
					newProductObtained = true;
				} else {
					obtained = false;
				}
			} else if(b.isCaravan()) {
				result = BoardState.instance.tryHarvest(b, activity, autoCollectAll, cx);
				if(result != null) {
					dialog2.merge(result);
					obtained = true;
					newProductObtained = true;
				} else {
					// autoCollectAll is tested first, so cx and pendingStats are non-null here; a
					// building whose call set cx.flag is queued for the no-space dialog.
					if(autoCollectAll && cx.flag) {
						pendingStats.add(b);
					}
					obtained = false;
				}
			} else if(b.isTrain()) {
				result = BoardState.instance.tryCollect(b, activity, autoCollectAll, cx);
				if(result != null) {
					dialog2.merge(result);
					obtained = true;
					newProductObtained = true;
				} else {
					if(autoCollectAll && cx.flag) {
						pendingStats.add(b);
					}
					obtained = false;
				}
			} else if(b.isAirship()) {
				result = BoardState.instance.tryActivate(b, autoCollectAll, cx);
				if(result != null) {
					dialog2.merge(result);
					obtained = true;
					newProductObtained = true;
				} else {
					if(autoCollectAll && cx.flag) {
						pendingStats.add(b);
					}
					obtained = false;
				}
			} else {
				int type = b.current.itemId;

				// A yield of zero or less means nothing was produced.
				int yieldBonus = BoardState.instance.useSpecialItem(b, activity, notEnoughSpace, logger);

				if(yieldBonus <= 0) {
					if(!notEnoughSpace) {
						int leftTime = b.leftoverTime();
						if(leftTime > 0) {
							// Example: leftoverTime 4 and expValue 5 add 20 to capacityOverflow.
							// overFlowBuff is non-null here because notEnoughSpace is false and
							// check mode returned earlier.
							capacityOverflow += leftTime * ((Item2)BoardState.activeItemsById.get(b.current.itemId)).expValue;
							overFlowBuff.add(b);
						}
					}
					obtained = false;
				} else {
					ItemEntry obMerchandise = p.add(type, yieldBonus);
					if(notEnoughSpace) {
						// With notEnoughSpace, the logger's level goes into extraLevel and the
						// entry is marked collected.
						dialog2.extraLevel += logger.level;
						obMerchandise.collected = true;
					}
					obtained = true;
					newProductObtained = true;
				}
			}

			// Only the first such building in normal mode is kept; its typeId is sent with
			// sendStats after the dialog.
			if(obtained && !notEnoughSpace && b.hasMinorFlag && firstCollected == null) {
				firstCollected = b;
			}
		}

		// collectResults is merged before refreshList(false) rebuilds the rows, so the list
		// already shows the new state when the dialog appears.
		if(!checkAccum) {
			if(newProductObtained) {
				Dialog2 results2 = board.collectResults(activity);
				if (results2 != null) {
					dialog2.merge(results2);
				}

				refreshList(false);

				// With notEnoughSpace and no extra results, only a level-up check runs instead of
				// the loot dialog.
				if (notEnoughSpace && results2 == null) {
					this.screen.checkLevelUp(false);
				} else {
					new GuildLootDialog().show(activity, 11, null, dialog2, new DismissActionListener(18, this));
				}

				if (!notEnoughSpace && firstCollected != null) {
					BoardState.instance.sendStats(firstCollected.typeId, true);
				}

				screen.playCoinSound();
				// Outside check mode the result is always false; only check mode can return true.
				return false;
			}

			// pendingStats is non-null here because autoCollectAll is set and check mode returned
			// earlier; this path passes cx.count as the amount instead of an exp sum.
			if(autoCollectAll && !pendingStats.isEmpty()) {
				showNoSpaceDialog(cx.count, true, cx, pendingStats);
				return false;
			}

			// capacityOverflow sums founding surplus and leftover-time values, and overFlowBuff
			// lists the buildings that had leftover time.
			if(!notEnoughSpace && capacityOverflow > 0) {
				showNoSpaceDialog(capacityOverflow, false, null, overFlowBuff);
			}
		}

		return false;
	}

	/**
	 * The button shows the experience label, a separator and the amount; clicking it hands the
	 * dialog, the autoCollectAll flag and the building list to DialogClickHandler.
	 */
	public final void showNoSpaceDialog(int capacityOverflow, boolean autoCollectAll, SpeechListener cx, final ArrayList<Building> whichTasks) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vwDlg = inflater.inflate(R.layout.guild_dlg_prod_no_spc, null);

		if(autoCollectAll && cx != null) {
			// Warehouse-full content is added only on the auto-collect path and only when cx is
			// given.
			GuildScreen.showWarehouseFull(activity, vwDlg, cx);
		}

		final TextView tvConvToExp = (TextView)vwDlg.findViewById(R.id.btnConvToExp);
		tvConvToExp.setText(activity.getString(R.string.experience) + UApp.getSeparator(true) + capacityOverflow);


		final Dialog dialog = CustomDialog.showDecoratedDialog(activity, null, false, null, false, false, false, 0, vwDlg, false, 0, false, true, false, "drawable/guildbar");

		tvConvToExp.setOnClickListener(new DialogClickHandler(this, dialog, autoCollectAll, whichTasks, 1));
	}

	/**
	 * Badge buildings show "x" plus a count only for a caravan, train or airship with a timer,
	 * otherwise an empty text; other buildings show leftoverTime when they need attention, else
	 * stored.
	 */
	public static void setProdCountText(TextView tvCount, Building b) {
		if(b.hasCountBadge()) {
			int item_count = -1;

			if(b.hasTimer()) {
				if(b.isCaravan()) {
					item_count = BoardState.instance.layoutA.currentCount();
				} else if(b.isTrain()) {
					BoardState bs = BoardState.instance;
					int amount = bs.getSelectedUnit().amount;
					// Example: party count 3 and unit amount 5 give "x15".
					item_count = bs.getPartyCount(false, true) * amount;
				} else if(b.isAirship()) {
					BoardState bs = BoardState.instance;
					boolean modeOne = bs.isModeOne();
					Counter cursor = bs.cursor;
					item_count = modeOne ? cursor.count : cursor.computeCount();
				}
			}

			tvCount.setText(item_count == -1 ? "" : "x" + String.valueOf(item_count));
			return;
		}

		GuildScreen.setCountText(tvCount, b.needsAttention() ? b.leftoverTime() : b.stored);
	}

	/**
	 * Fills one founding row for slot type: title from its FoundingInfo, or a bold fallback string
	 * when titleRes is 0, then the product icon, the item count and the collect listener.
	 * refreshList calls it only when the row is created.
	 */
	public static void bindFoundingView(int type, View vw, CloudSyncActivity activity, GuildScreen screen, final BasePage page, Runnable helper) {
		TextView tvTitleLetter = (TextView)vw.findViewById(R.id.foundingTitle);
		ViewGroup vgProduct		= (ViewGroup)vw.findViewById(R.id.foundingProductsHolder);
		TextView tvCount 		= (TextView)vw.findViewById(R.id.foundingProdCount);
		View collectBtn		= vw.findViewById(R.id.foundingBtnCollect);
		final FoundingInfo info = BoardState.backgroundImages[type];

		int tString = info.titleRes;
		tvTitleLetter.setText(tString == 0 ? R.string.guild : tString);
		if(info.titleRes == 0) {
			tvTitleLetter.setTypeface(tvTitleLetter.getTypeface(), Typeface.BOLD);
		}

		BoardState bs = BoardState.instance;
		int itemCode	= bs.getItemPrice(type);
		int count		= bs.getItemCount(type);

		// product
		Item2 grainsItem = (Item2) BoardState.activeItemsById.get(itemCode);
		// Clearing first keeps a rebind from stacking a second product icon.
		vgProduct.removeAllViews();
		GuildScreen.createToolbarItem(activity, vgProduct, grainsItem.sortOrder, 0, true, false, false);
		GuildScreen.setCountText(tvCount, count);

		screen.playCoinSoundQuiet();
		collectBtn.setOnClickListener(new FoundingCollectListener(screen, page, type, activity, helper));
	}


	public static boolean bindProductRow(BaseActivity activity, GuildScreen screen,
										 boolean forceRefresh,
										 GuildScreen parCompat,
										 Object _parCompat,
										 ViewGroup vgProd, Building p,
										 boolean isEmbeddedVersion,
										 boolean noCache, boolean hasMaterial, boolean hasMarket, Runnable refreshTask, Runnable refreshTaskQ, Object _helper, Object _activeRes, DelayedHint _taskClk, DelayedHint _taskDismiss, boolean useBulkAccAll) {
		boolean needsAttn = p.needsAttention();

		int cd = p.typeId;
		boolean isTimerType = p.hasTimer();
		// Both require a timer and exclude each other; isMod1 applies only when the building is
		// not marked.
		boolean isMod2 = isTimerType && p.isMarked();
		boolean isMod1 = isTimerType && !isMod2 && p.canAutoRun();
		// In the stalled case the status is 31 when this parent's upgrade at priceIndex exists and
		// is blocked, else 3. Example: a timer building that is neither blocked, stalled, ready
		// nor marked but canAutoRun gets status 11.
		Building parCheck = p.parentLink != null ? p.parentLink : p;

		// row state: 0 idle, 1/11/12 running, 2/21 ready to collect, 3/31 stalled, 4 blocked by parent
		int status = isEmbeddedVersion && p.isBlocked() ? 4 : isEmbeddedVersion && p.isStalled() ? ((parCheck.priceIndex == 0 || parCheck.upgradeAt(parCheck.priceIndex) == null || !parCheck.upgradeAt(parCheck.priceIndex).isBlocked()) ? 3 : 31) : needsAttn ? (isTimerType ? 21 : 2) : isTimerType ? (isMod2 ? 12 : (isMod1 ? 11 : 1)) : 0;

		ProductRowHolder pr;

		// The holder is created once per view and stored as its tag; lastState -1 makes the first
		// bind always rebuild. refreshList counts craft rows by this tag.
		if(vgProd.getTag() == null) {
			pr = new ProductRowHolder();
			pr.lastState = -1;
			pr.lastBuff = 0;
			vgProd.setTag(pr);

			pr.productsHolder = (LinearLayout)vgProd.findViewById(R.id.productsHolder);
			pr.prodCountView = (TextView)vgProd.findViewById(R.id.prodCount);
			pr.progressBar = (ProgrBarRRect)vgProd.findViewById(R.id.progrRR);
			pr.timeRemainView = (TextView)vgProd.findViewById(R.id.tvTimeRemain); // remaining time
			pr.subtaskView	= (TextView)vgProd.findViewById(R.id.tvSubtask); // sub-task
			pr.collectButton	= vgProd.findViewById(R.id.btnCollect);
			pr.cancelButton	= vgProd.findViewById(R.id.btnCancel);
			pr.buffBarrel	= (ProgrBarrel)vgProd.findViewById(R.id.progrBuffItm);
		} else {
			pr = (ProductRowHolder)vgProd.getTag();
		}

		if(!forceRefresh) {
			// Runs on every call regardless of the cache below; typeId 24 uses hasMarket, others
			// hasMaterial.
			GuildScreen.bindBuffBarrel(activity, parCompat, screen.rootView, false, pr.buffBarrel, p, cd == 24 ? hasMarket : hasMaterial, false, _taskDismiss);
		}

		// isCondition covers blocked or stalled rows. toUpdate2 covers statuses whose display
		// changes over time and is what the caller uses to keep its timer running; 0, 2 and 12 are
		// not among them.
		boolean isCondition = CommonUtils.equalsAny(status, 3, 31, 4);
		boolean toUpdate2 = CommonUtils.equalsAnyOf(status, 1, 11, 21, 3, 31);

		// icon of the produced item; together with the status it decides whether the row is rebuilt
		int updItmSpr = 0;
		// The icon is chosen from the modifier icon, then the per-kind source for upgraded timer
		// buildings, then the current item's sortOrder; it stays 0 for condition rows or rows
		// without progress.
		if(!isCondition && p.hasProgress() && p.current != null) {
			if(isMod2)	   { updItmSpr = p.currentModifier().getIconRes(); }
			if(updItmSpr == 0 && isTimerType) {
				if(p.hasUpgrade) {
					if(p.isShip()) {
						BoardState brd = BoardState.instance;
						ShipType[] item6Fields = brd.shipTypes;
						brd.validateSelection();
						updItmSpr = item6Fields[brd.selectedShip].value;
					} else if(p.isCaravan()) {
						updItmSpr = BoardState.instance.getCurrent().getValue();
					} else if(p.isTrain()) {
						updItmSpr = BoardState.instance.getSelectedUnit().getCount();
					} else if(p.isAirship()) {
						BoardState brd = BoardState.instance;
						GroupInfo group = brd.getActiveGroup();
						boolean modeOne = brd.isModeOne();
						updItmSpr = ((Item2)BoardState.activeItemsById.get(modeOne ? 1 : group.itemId)).sortOrder;
					}
				}
			}

			if(updItmSpr == 0) {
				updItmSpr = ((Item2)BoardState.activeItemsById.get(p.current.itemId)).sortOrder;
			}
		}

		// A rebuild happens when the status or icon changed, or when the row is idle and noCache
		// is set; otherwise only progress and count are refreshed in the final branch.
		if(status != pr.lastState || (status == 0 && noCache) || updItmSpr != pr.lastBuff) {
			pr.lastState = status;
			pr.lastBuff  = updItmSpr;

			pr.productsHolder.removeAllViews();
			pr.productsHolder.setOrientation(LinearLayout.HORIZONTAL);

			if(isCondition) {
				pr.prodCountView.setVisibility(View.INVISIBLE);
				pr.progressBar.setVisibility(View.VISIBLE);
				pr.timeRemainView.setVisibility(View.VISIBLE);
				pr.subtaskView.setVisibility(View.GONE);
				pr.collectButton.setVisibility(View.GONE);
				pr.cancelButton.setVisibility(View.GONE);
				// Status 4 uses the arrow icon, 31 the tech icon and 3 the saw icon.
				int pic = status == 4 ? R.drawable.itm_arrow_up : (status == 31 ? R.drawable.itm_tech : R.drawable.itm_saw);
				GuildScreen.createToolbarItem(activity, pr.productsHolder, pic, 0, true, false, false);
				updateProgress(pr, p, true);
				// Condition rows end here with the parent's progress shown and no product icons.
				return toUpdate2;
			} else {
				// Example: an idle non-timer row (status 0) hides the count and progress bar and
				// shows neither button.
				boolean toShowCount = status == 0 || isMod2;
				pr.prodCountView.setVisibility(!toShowCount ? View.VISIBLE : View.GONE);
				pr.progressBar.setVisibility(isMod2 ? View.GONE : (isTimerType ? View.VISIBLE : (status == 0 ? View.GONE : View.INVISIBLE)));
				pr.timeRemainView.setVisibility(!isMod2 && isTimerType && !needsAttn ? View.VISIBLE : View.GONE);
				pr.subtaskView.setVisibility(isMod2 ? View.VISIBLE : View.GONE);
				pr.collectButton.setVisibility(needsAttn ? View.VISIBLE : View.GONE);
				pr.cancelButton.setVisibility(isMod1 ? View.VISIBLE : View.GONE);

				if(isMod1) {
					screen.playCoinSoundQuiet();
					pr.cancelButton.setOnClickListener(new CancelClickListener(screen, _parCompat, p, refreshTaskQ, activity, useBulkAccAll));
				}
			}

			if (p.hasProgress()) {
				// A row without a current product requests no timer.
				if(p.current == null) {return false;}
				GuildScreen.createToolbarItem(activity, pr.productsHolder, updItmSpr, 0, true, false, false);
				setProdCountText(pr.prodCountView, p);

				// text only for packed products
				if(isMod2) {
					SpannableStringBuilder txt = new SpannableStringBuilder();
					txt.append(activity.getString(p.currentModifier().getTitleRes(p)));
					txt.append("\n");

					Pack nb = p.currentModifier();
					// Example: 5 segments and modifierFlags & 7 equal to 2 give pi 3; the bounds
					// check below leaves cm null when pi falls outside the segments.
					int pi = nb != null ? nb.countSegments(p.modifierFlags) - (p.modifierFlags & 7) : -1;
					AnimationSegment cm = nb != null && pi >= 0 && pi < nb.countSegments(p.modifierFlags) ? nb.getSegment(p.modifierFlags, pi) : null;

					if(cm != null) {
						// Segment text is drawn at 20 scaled pixels.
						cm.appendTo(activity, txt, (int) (activity.getResources().getDisplayMetrics().scaledDensity * 20.0F));
					}
					pr.subtaskView.setText(txt);
				} else  {
					// progr bar
					if(isTimerType) {
						updateProgress(pr, p, false);
					}

					// action button
					if(needsAttn) {
						screen.playCoinSoundQuiet();
						pr.collectButton.setOnClickListener(new CollectClickListener(screen, _parCompat, p, activity, _helper, _activeRes, useBulkAccAll, pr));
					}
				}
			} else if(!p.isBusy() && !(p.hasUpgrade && forceRefresh)) {
				// recipe ingredients
				boolean toStorageBasedFormat = p.hasUpgrade;
				BuildingProduct[] em = p.recipes;
				int maxC = 0, groupsN = 1;
				boolean newR = false;

				int collection = em.length;
				// pointerSet[i]: a group of ingredients ends at i
				boolean[] pointerSet = new boolean[collection];

				// At first a group ends at every unlocked recipe.
				for(int index = 0; index < collection; index += 1) {
					pointerSet[index] = em[index].unlocked;
				}

				for(int index = 0; index < collection; index += 1) {
					// an optional group break is dropped if its merged group stays small
					if(em[index].optional) {
						// clr counts unmet ingredients upward from index, including it, until just
						// after the previous break, then downward until the next break, inclusive;
						// a total of 6 or fewer drops the break at index, merging the two
						// neighbouring lines.
						int clr = 0;
						// UP look for mandatory positions
						for(int index2 = index; index2 >= 0; index2 -= 1) {
							if(index2 < index && pointerSet[index2]) {
								break;
							}

							if(!em[index2].isMet(p)) { clr += 1; }
						}

						// DOWN look for mandatory positions
						for(int index2 = index + 1; index2 < collection; index2 += 1) {
							if(!em[index2].isMet(p)) { clr += 1; }

							if(pointerSet[index2]) {
								break;
							}
						}

						if(clr <= 6) {
							pointerSet[index] = false;
						}
					}
				}


				// longest group of missing ingredients and number of groups
				for(int index = 0, sk = 0; index < p.recipes.length; index += 1) {
					BuildingProduct product = p.recipes[index];

					if(!product.isMet(p)) {
						sk += 1;
						if(maxC < sk) {
							maxC = sk;
						}
					}

					if(pointerSet[index]) {
						sk = 0;
						groupsN += 1;
						newR = true;
					}
				}

				LinearLayout pt = pr.productsHolder;
				// With any break, the outer holder turns vertical and each line becomes a centred
				// horizontal child; the first line is created here.
				if(newR) {
					pt.setOrientation(LinearLayout.VERTICAL);
					pt = new LinearLayout(activity);
					pt.setOrientation(LinearLayout.HORIZONTAL);
					pt.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams	(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					pr.productsHolder.addView(pt, lp);
				}

				// The plain style is used when the largest group has fewer than 6 missing items
				// and either forceRefresh is set or there is one group, or when large items are
				// enabled. Example: maxC 4 and groupsN 1 give false.
				boolean theStyleDraw = !(maxC < 6 && (forceRefresh || groupsN < 2) || UApp.settings.useLargeItems());

				boolean heavyCapacityMode = false;

				// heavyCapacityMode holds a pending "start a new line" request; met ingredients
				// are skipped but pass that request on to the next unmet one.
				for(int index = 0; index < p.recipes.length; index += 1) {
					BuildingProduct product = p.recipes[index];
					// a new line starts after the end of a group
					boolean nextNewLine = pointerSet[index] || heavyCapacityMode;

					boolean met = product.isMet(p);
					int itemId = product.itemId;
					if(met) {
						heavyCapacityMode = nextNewLine;
						continue;
					}

					// new line
					if(heavyCapacityMode) {
						pt = new LinearLayout(activity);
						pt.setOrientation(LinearLayout.HORIZONTAL);
						pt.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams	(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						pr.productsHolder.addView(pt, lp);
						// After opening a line, only this item's own break decides whether the
						// next unmet item opens another.
						nextNewLine = pointerSet[index];
					}

					// The alternate style applies to every item except id 266.
					ToolbarItem cr = GuildScreen.createToolbarItem(activity, pt, ((Item2)BoardState.activeItemsById.get(itemId)).sortOrder, product.count, false, theStyleDraw && itemId != 266, true);

					cr.setColorFilter(null);
					// Ingredients that canUse rejects are drawn transparent.
					cr.setTransparent(!product.canUse(p));
					cr.setOnClickListener(new ItemClickListener(screen, _parCompat, p, toStorageBasedFormat, activity, _taskClk, refreshTask, _taskDismiss, useBulkAccAll, product));
					cr.setClickable(true);
					heavyCapacityMode = nextNewLine;
				}
			}
		} else {
			// Cached path: only progress and count text change. The count is refreshed for ready
			// rows and for typeId 24 rows that are running.
			if(toUpdate2 || isCondition) {
				updateProgress(pr, p, isCondition);
			}

			if(status == 2 || status == 21 || (cd == 24 && (status == 11 || status == 1))) {
				setProdCountText(pr.prodCountView, p);
			}
		}

		return toUpdate2;

	}

	/**
	 * Stops are cleared on every call so segment markers from an earlier bind don't stay. With
	 * isPrm the bar shows the parent's progress and remaining time; otherwise only timer buildings
	 * are updated.
	 */
	public static void updateProgress(ProductRowHolder pr, Building el, boolean isPrm) {
		ProgrBarRRect bar = pr.progressBar;


		bar.stops = null;
		bar.stopIndex = 0;
		bar.invalidate();

		if (isPrm) {
			// a stalled or blocked row shows the parent's progress
			el = el.parentLink != null ? el.parentLink : el;
			ProgrBarRRect rr = pr.progressBar;
			float mainProgress = el.progressFraction();
			BuildingRecipe br = el.currentMarket();
			// The elapsedTime to duration*1000 ratio goes through CommonUtils.lerp with bounds 0
			// and 0.999; example: elapsed 30000 and duration 60 give a ratio of 0.5.
			float subRatio = br == null ? 0.f : CommonUtils.lerp((float) el.elapsedTime / (br.duration * 1000), 0.f, 0.999f);
			rr.animDuration = 0;
			rr.progress = CommonUtils.lerp(mainProgress, 0.f, 1.f);
			rr.secondaryProgress = CommonUtils.lerp(subRatio, 0.f, 1.f);
			rr.invalidate();

			// show parent remaining time
			pr.timeRemainView.setText(GuildScreen.formatTime(el.remainingTime(null, 0)));
			return;
		}

		// Rows without a timer keep the reset bar and their time text unchanged.
		if(!el.hasTimer()) { return; }

		int p = 0, m = 0;
		boolean hasCatFlag = false;

		// p is the segment count and m the low three bits of modifierFlags; with bar fractions the
		// stops are drawn up to p - m (example: p 4, m 1 gives stopIndex 3), without them m > 0
		// sets hasCatFlag.
		if(el.modifierFlags != 0) {
			Pack pack = el.currentModifier();

			if(pack != null) {
				p			= pack.countSegments(el.modifierFlags);
				m			= el.modifierFlags & 7;

				float[] arBrStats	= pack.getBarFractions();
				hasCatFlag = arBrStats == null && m > 0;

				if(arBrStats != null) {
					bar.secondaryColor = 0xFFE0C24C;
					bar.stops = arBrStats;
					bar.stopIndex = p - m;
					bar.invalidate();
				}
			}
		}

		int cap;
		if(hasCatFlag && el.progress != -1 && el.current != null) {
			if(el.modifierFlags != 0 && (el.modifierFlags & 7) > 0) {
				int income 		= el.computeIncome();
				// Example: income 5 and progress 2000 give baseNet 3000; cooldown 4000 then leaves
				// residual 1000 for computeSale.
				int baseNet 	= Math.max(income * 1000 - el.progress, 0);
				int residual 	= Math.max(el.cooldown - baseNet, 0);

				int gross 		= el.computeSale(el.current.duration * el.multiplier, income, el.earned, residual);
				int level		= el.current.duration;
				cap 			= (level - el.bonusFor(level)) * el.multiplier - gross;
			} else { cap = el.currentIncome(); }
		} else { cap = 0; }

		// Three cases: cap-based with hasCatFlag; with m > 0 the income fraction scaled by (p - m
		// + 1)/(p + 1), e.g. p 4 and m 1 scale it by 4/5; otherwise the plain currentIncome
		// fraction.
		float fraction = hasCatFlag ? el.timerFraction(cap) : (m > 0 ? el.timerFraction(el.computeIncome()) * (p - m + 1) / (p + 1) : el.timerFraction(el.currentIncome()));

		pr.progressBar.setProgr(fraction);
		// With hasCatFlag the remaining time is cap*1000 minus progress, floored at 0; otherwise
		// remainingMillis(true).
		int duration = hasCatFlag ? Math.max(cap * 1000 - el.progress, 0) : el.remainingMillis(true);

		pr.timeRemainView.setText(GuildScreen.formatTime(duration));
	}
}
