package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.guild.Animator2;
import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.DwlQueue;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.DungeonState;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.util.Spanut;
import com.mimeno.views.ObservableScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import logging.Logger;

/**
 * Keeps pageStack, whose entries are GuildPage instances or raw views added to rootLayout. The top
 * entry decides header and back-button visibility.
 */
public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
	public DialogOvr dlg;
	public BaseActivity ctx;
	private View rootView;
	public LayoutInflater inflater;
	private HorizontalScrollView scrollView;
	private View contentView;
	private ObservableScrollView scrollView2;
	public float density;
	private Guild guild;
	private boolean refreshPending2;
	private View anchorView;
	private View emptyView;
	RelativeLayout rootLayout2;
	private ViewGroup bodyContainer2;
	public View backBtnHolderTop;
	private AvaView avatarView;
	private int currentTab;
	private GuildAdapter buildingAdapter;
	private GuildAdapter questAdapter;
	private GuildAdapter depositAdapter;
	private WeakReference popupRef;
	private long lastClickTime2;
	private WeakReference activeDialogRef;
	private ViewGroup bottomContainer;
	private static Guild.Building selectedBuilding;
	private static int lastCategoryId = -1;
	private static LinearLayout sharedRowLayout;
	private static long lastClickTime;

	GuildMapView mapView;
	DungameView dungeonView;
	ViewGroup container;
	boolean busy;
	DungeonState.StateListener listener;
	RelativeLayout rootLayout;
	private String guildName;
	private Runnable onCancel;
	Runnable hideAction;
	boolean bgApplied;
	ArrayList pageStack = new ArrayList<>(); // of PageEntry
	Animator2 bgDrawable;
	private Animator2 collectHandler;
	View bgView;
	private int activeIndex = -1;

	private static DialogOvr currentDialog;
	private static int lastBldBuffId = -1;
	private static long lastClickMs;

	abstract static class BuildingAction2 {
		public abstract void onBuildingAction(Guild.Building building, int itemId, int count, Guild.Loot loot);
	}

	abstract static class BuildingCallback {
		public abstract void apply(Guild.Building building, int actionType, boolean bulk);
	}

	/**
	 * A stack entry holds either a page or a raw view, never both. pushEntry keeps the page when
	 * it is non-null and ignores the view.
	 */
	static class PageEntry {
		GuildPage page;
		View view;
	}

	void showPageView(View pageView, boolean keepHeader, boolean animated) {
		// addView throws if the view still has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) pageView.getParent();
		if (parent != null) {
			parent.removeView(pageView);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// An index of -1 appends the view as the topmost child. With keepHeader it goes just below
		// backBtnHolderTop instead, or stays -1 if that view is not a child.
		int insertIndex = -1;
		if (keepHeader) {
			// Insert just before backBtnHolderTop so the back button stays on top
			for (int i = 0; i < rootLayout.getChildCount(); i++) {
				if (rootLayout.getChildAt(i) == backBtnHolderTop) {
					insertIndex = i;
					break;
				}
			}
		}
		rootLayout.addView(pageView, insertIndex, params);
		final View v = pageView;
		pushEntry(null, pageView);
		if (keepHeader) {
			backBtnHolderTop.setVisibility(View.VISIBLE);
		}

		if (animated) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(150L);
			anim.setInterpolator(new LinearInterpolator());
			pageView.startAnimation(anim);
			// This runs once the 150 ms fade ends. If another entry was pushed or this one popped
			// in the meantime, showBuildingPage is skipped.
			ctx.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (GuildDlg.this.topHasView() && GuildDlg.this.topEntry().view == v) {
						showBuildingPage();
					}
				}
			}, 150L);
			return;
		}

		showBuildingPage();
	}

	boolean collectPendingLoot(boolean withSound) {
		if (ctx == null || dlg == null || !Guild.inst.bInGuild) {
			return false;
		}

		Guild.Loot loot = guild.collectQuestLoot(true, true, ctx);
		if (loot == null) {
			return false;
		}
		showQuestLoot(loot, false, withSound);
		return true;
	}

	void scheduleChapterPage(boolean immediate, boolean playSound, boolean showChapter) {
		if (ctx == null || dlg == null || rootLayout == null) {
			return;
		}

		if (playSound) {
			preloadLootSound();
		}

		rootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pending quest loot wins: if any was collected, the chapter page is not shown on
				// this run.
				if (collectPendingLoot(playSound) || !showChapter) {
					return;
				}
				// Checked again because the dialog may have been torn down during the delay.
				if (ctx == null || dlg == null || rootLayout == null) {
					return;
				}
				if (!busy) {
					return;
				}

				ArrayList chapters = Guild.inst.startReadyQuests(false);
				if (chapters == null) {
					return;
				}

				ChapterPage page = new ChapterPage(chapters);
				showPage(page);
			}
		}, immediate ? 200L : 1000L);
	}

	void clearBackground() {
		if (!bgApplied) {
			return;
		}
		if (bgView != null) {
			bgView.setBackground(null);
			bgView = null;
			// Full alpha is restored before the drawable goes back onto rootLayout2. bgView is
			// cleared first so the drawable is not left on two views.
			bgDrawable.setFadeAlpha(255);
		}
		rootLayout2.setBackground(bgDrawable);
		bgApplied = false;
	}

	void refreshAfterLoot() {
		checkShowLvlUp(ctx, new Runnable() {
			@Override
			public void run() {
				updateExpText(false);
				buildingAdapter.notifyDataSetChanged();
			}
		});
	}

	void closePage() {
		if (!topHasPage()) {
			return;
		}
		// The entry is popped before close, so the checks below see the entry beneath it.
		PageEntry entry = popEntry();
		entry.page.close();
		if (topHasView()) {
			backBtnHolderTop.setVisibility(View.VISIBLE);
		} else if (topHasPage()) {
			updateHeader();
		}
		refreshAll(true);
	}

	boolean collectBuilding(Guild.Building building, BaseActivity ctx, BuildingAction2 onAction, BuildingCallback onNeedBuilding, boolean bulk) {
		// Upgrading buildings and buildings without a worker shortage are left untouched and
		// return false.
		if (building.isUpgrading() || !building.isWorkerShortage()) {
			return false;
		}

		Guild.Loot loot;
		boolean handledNoStock;
		int collected = 0;

		// This is read before any collect call, so onAction gets the requirement index from before
		// collecting.
		int request = building.activeRequirement.index;
		if (building.isFactory()) {
			loot = Guild.inst.collectShipLoot(building, ctx);
			if (loot == null) {
				return false;
			}
			handledNoStock = true;
			new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.SHIP, null, loot, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshAfterLoot();
				}
			});
		}
		else if (building.isHarbor()) {
			loot = Guild.inst.collectCaravanLoot(building, ctx);
			if (loot == null) {
				return false;
			}
			handledNoStock = true;
			new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.CARAVAN, null, loot, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshAfterLoot();
				}
			});
		}
		else if (!building.isLimited()) {
			loot = null;
			// For plain buildings, collecting nothing opens the order dialog and returns true
			// without calling onAction or playing the sound.
			collected = Guild.inst.collectBuilding(building, ctx, false, null);
			if (collected == 0) {
				showBuildingOrderDlg(building, ctx, this, onNeedBuilding, bulk);
				return true;
			}
			handledNoStock = false;
		} else {
			loot = Guild.inst.collectBuildingLoot(building, ctx);
			if (loot == null) {
				return false;
			}
			handledNoStock = true;
			new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.AIRSHIP, null, loot, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshAfterLoot();
				}
			});
		}

		if (onAction != null) {
			onAction.onBuildingAction(building, request, collected, loot);
		}
		if (building.isSpecial) {
			Guild.inst.ghallReportCollect(building.type, true);
		}

		playCollectSound();
		// Returns true after a loot dialog was shown, and false after a plain collection that
		// gathered something.
		return handledNoStock;
	}

	void showNotifyDialog(int count, final ArrayList messages) {
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService("layout_inflater");
		View view = inflater.inflate(LayoutRes.NOTIFY_BAR, null);
		final Dialog dialog = DialogUtil.showDialog(ctx, null, false, null, false, false, false, 0, 0, view, false, 0, false, true, false, "drawable/guildbar");
		TextView label = (TextView)view.findViewById(ViewIds.BAR_TEXT);
		label.setText(ctx.getString(StringIds.NOTIFY_PREFIX) + UApp.getSeparator(true) + count);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				collectLoot(false, true, messages);
			}
		});
	}

	void showQuestLoot(Guild.Loot loot, boolean fullScreen, boolean playSound) {
		if (loot == null) {
			return;
		}
		if (ctx == null || dlg == null || !Guild.inst.bInGuild) {
			return;
		}

		updateQuestList(true);
		new GuildDlgLoot().setFullScreen(fullScreen).show(ctx, GuildDlgLoot.SMODE.QUESTS, null, loot, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshAfterLoot();
			}
		});

		if (playSound) {
			playShortSound(SoundIds.LOOT);
		}
	}

	void showDungeon(boolean animated, boolean firstRun) {
		if (guild.curDungeon == null) {
			return;
		}
		// A non-null container means the dungeon is already on screen, so it is never inflated
		// twice.
		if (container != null) {
			return;
		}

		Logger.log("show dungeon: " + DungeonData.typeName(guild.curDungeon.type) + "-" + guild.curDungeon.level);
		container = (ViewGroup)inflater.inflate(LayoutRes.DUNGEON, null);
		dungeonView = (DungameView)container.findViewById(ViewIds.DUNGEON_VIEW);
		dungeonView.attach(ctx, this, container, guild.curDungeon);
		showPageView(container, true, animated);
		cancelHide();

		// The hint appears only on a first run while fewer than 3 are counted. It shows 500 ms
		// later, and only if the dungeon is still shown.
		if (firstRun && guild.stats.getCount(false) < 3) {
			ctx.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dungeonView != null) {
						SpannableStringBuilder text = new SpannableStringBuilder(ctx.getString(StringIds.DUNGEON_HINT));
						Spanut.applyMarkup(ctx, text);
						DialogUtil.showDialog(ctx, text, false, null, false, false, false, 0, 0, null, false, DimenRes.DIMEN_INSET, true, false, false, "drawable/guildbar");
					}
				}
			}, 500L);
		}
	}

	public boolean checkFastClick(Object dialogRef) {
		return checkFastClick(dialogRef, true);
	}

	public Guild.Loot completeDungeon() {
		if (guild.curDungeon == null) {
			return null;
		}

		Guild.Loot loot = Guild.inst.completeDungeon(ctx);
		if (loot == null) {
			return null;
		}
		// hideDungeon waits until the loot dialog is dismissed and any level-up dialog has run.
		new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.DUNGEON, null, loot, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				checkShowLvlUp(ctx, new Runnable() {
					@Override
					public void run() {
						hideDungeon();
					}
				});
			}
		});
		return loot;
	}

	/**
	 * Returns null when the stack is empty; popEntry then removes nothing.
	 */
	PageEntry topEntry() {
		if (pageStack.isEmpty()) {
			return null;
		}
		return (PageEntry)pageStack.get(pageStack.size() - 1);
	}

	@Override
	public void dwlBatchEvent(DialogHost dialogHost, boolean upload, boolean avatarUpdated, ArrayList<DwlQueue.Item> items) {
		if (avatarView != null) {
			avatarView.onDwlBatchEvent(ctx, dialogHost, upload, avatarUpdated, items);
		}
	}

	boolean hasAnyView() {
		for (int i = 0; i < pageStack.size(); i++) {
			PageEntry entry = (PageEntry)pageStack.get(i);
			if (entry.view != null) {
				return true;
			}
		}
		return false;
	}

	public void hideDungeon() {
		if (container == null) {
			return;
		}
		// The sub view is closed before release(true). The fields are then nulled so a later
		// showDungeon can inflate a new one.
		closeSubView(container);
		dungeonView.release(true);
		dungeonView = null;
		container = null;
		// If a dungeon page sits on top of the stack, closePage pops it and refreshes; otherwise
		// the dialog refreshes directly.
		if (topHasPage() && topEntry().page instanceof GuildPageDungeon) {
			closePage();
		} else {
			refreshAll(true);
		}
	}

	boolean topHasView() {
		if (!pageStack.isEmpty() && ((PageEntry)pageStack.get(pageStack.size() - 1)).view != null)
			return true;
		return false;
	}

	boolean topHasPage() {
		if (!pageStack.isEmpty() && ((PageEntry)pageStack.get(pageStack.size() - 1)).page != null)
			return true;
		return false;
	}

	boolean hasStack() {
		return !pageStack.isEmpty();
	}

	@Override
	public void onDestroyActivity() {
		currentDialog = null;
	}

	@Override
	public void onPause() {
		// Guild state is saved before the top page is paused.
		cancelHide();
		Guild.inst.saveIfNeeded();

		if (topHasPage()) {
			topEntry().page.onPause();
		}
		if (dungeonView != null) {
			dungeonView.saveZoom();
		}
	}

	@Override
	public void onPurchaseConsume(String singleSku) {
		collectRewards();
	}

	@Override
	public void onResume() {
		Guild.inst.checkRespawnTime();
		refresh(false);
		updateQuestList(false);
		if (topHasPage()) {
			topEntry().page.onResume();
		}
		// hideAction runs at most once, on the next resume.
		if (hideAction != null) {
			hideAction.run();
			hideAction = null;
		}
	}

	public void playShortSound(int soundId) {
		playSound(soundId, true);
	}

	public void preloadShortSound(int soundId) {
		playSound(soundId, false);
	}

	void dismissFullscreen() {
		clearBackground();
		if (topHasView()) {
			Logger.log("hide fullscreenHolder after close page");
			anchorView.setVisibility(View.GONE);
		}
	}

	void playCollectSound() {
		playShortSound(SoundIds.COLLECT);
	}

	PageEntry popEntry() {
		PageEntry entry = topEntry();
		if (entry != null) {
			pageStack.remove(pageStack.size() - 1);
		}
		return entry;
	}

	void preloadCollectSound() {
		preloadShortSound(SoundIds.COLLECT);
	}

	void preloadLootSound() {
		preloadShortSound(SoundIds.LOOT);
	}

	void showPage(GuildPage page) {
		// A page attaches to the view of the current top entry, so an empty stack cannot host one.
		if (!hasStack()) {
			return;
		}

		PageEntry top = topEntry();
		anchorView.setVisibility(View.VISIBLE);
		backBtnHolderTop.setVisibility(View.GONE);
		pushEntry(page, null);
		// This reads the previous top, captured before pushEntry.
		View pageView = top.view != null ? top.view : top.page.pageView;
		page.attach(this, bodyContainer2, pageView, null, null, null);
		page.show(true);
		updateHeader();
	}

	void pushEntry(GuildPage page, View view) {
		PageEntry entry = new PageEntry();
		if (page != null) {
			entry.page = page;
		} else {
			entry.view = view;
		}
		pageStack.add(entry);
	}

	public static void showItemTip(boolean force, BaseActivity ctx, GuildDlg dlg, View anchorView, View dialogHost,
								   boolean showActions, Guild.ITM_DESC item, boolean showStock, boolean quickUse, Spannable prefix,
								   boolean showAltHero, DungeonData.Hero actorA, DungeonData.Hero actorB, int attachMode, Runnable dismiss,
								   int useMode, boolean useEnabled, Runnable useTarget) {
		ctx.closePopups();
		if (!force) {
			long time = System.currentTimeMillis();
			// A second tap on the same item within 1000 ms of lastClickMs shows nothing and resets
			// lastCategoryId to -1, so the tap after it shows the tip again. Popups are already
			// closed above even when the tap is swallowed.
			if (lastCategoryId == item.id && lastClickMs + 1000L > time) {
				lastCategoryId = -1;
				return;
			}
		}
		lastCategoryId = item.id;

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService("layout_inflater");
		View view = inflater.inflate(LayoutRes.ITEM_TIP, null);
		TextView nameView = (TextView)view.findViewById(ViewIds.TITLE_TEXT);
		TextView descView = (TextView)view.findViewById(ViewIds.DESC_TEXT);

		boolean artifactLocked = false;
		if (showAltHero && item.descExtra != null && !item.descExtra.useAltTitle && !Guild.inst.isArtifactUnlocked(item.descExtra.typeId)) {
			artifactLocked = true;
		}

		boolean altTypeLocked = false;
		if (showAltHero && item.descExtra != null && item.descExtra.isLocked()) {
			altTypeLocked = true;
		}
		// Either lock replaces the title with "???" and makes getDescStr return the locked
		// description.
		String title = !artifactLocked && !altTypeLocked ? item.getName(ctx, true) : "???";
		nameView.setText(title);

		SpannableStringBuilder ssb = item.getDescStr(ctx, true, showAltHero, artifactLocked || altTypeLocked, false, actorA, actorB);
		if (prefix != null) {
			if (ssb == null) {
				ssb = new SpannableStringBuilder();
			} else if (ssb.length() != 0) {
				// Paragraph break with a smaller blank line
				ssb.append("\n\n");
				// Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE; the 8 dp size covers only the second
				// newline, so the blank line between paragraphs is short.
				ssb.setSpan(new AbsoluteSizeSpan(8, true), ssb.length() - 1, ssb.length(), 33);
			}
			ssb.append(prefix);
		}

		boolean alt = true;
		int actionIcon = 0;
		int actionText = 0;
		if (artifactLocked) {
			actionIcon = DrawableRes.ICON_ALERT;
			actionText = StringIds.CONSUME_HINT;
		} else if (quickUse && !altTypeLocked) {
			if (item.bInGame) {
				actionIcon = DrawableRes.ICON_BOTTLE;
				actionText = StringIds.BOTTLE_HINT;
			} else {
				switch (item.kind) {
					case 5:
					case 11:
					case 12:
						actionIcon = DrawableRes.ICON_ALERT;
						actionText = StringIds.CRAFT_HINT;
						break;
				}
			}
		}
		if (actionIcon != 0 && actionText != 0) {
			if (ssb == null) {
				ssb = new SpannableStringBuilder();
			} else if (ssb.length() != 0) {
				ssb.append("\n\n");
				ssb.setSpan(new AbsoluteSizeSpan(8, true), ssb.length() - 1, ssb.length(), 33);
			}
			int start = ssb.length();
			int iconStart = ssb.length();
			ssb.append(ctx.getString(actionText));
			// This newline starts the stock line, and alt is cleared so the stock block below does
			// not add a second one.
			if (showStock) {
				alt = false;
				ssb.append("\n");
			}
			int iconEnd = ssb.length();
			Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), actionIcon);
			// The icon is 30 dp square with 8 dp padding; at density 2.0 that is 60 px and 16 px.
			int sz = (int)(30F * ctx.getResources().getDisplayMetrics().density);
			int pad = (int)(8F * ctx.getResources().getDisplayMetrics().density);
			Spanut.BitmapSpan iconSpan = new Spanut.BitmapSpan(bmp, pad, sz, sz, 0, 0);
			ssb.setSpan(new AbsoluteSizeSpan(15, true), start, iconEnd, 33);
			ssb.setSpan(new android.text.style.AlignmentSpan.Standard(android.text.Layout.Alignment.ALIGN_NORMAL), iconStart, iconEnd, 33);
			ssb.setSpan(iconSpan, iconStart, iconEnd, 33);
		}

		if (showStock) {
			if (ssb == null) {
				ssb = new SpannableStringBuilder();
			} else if (alt) {
				ssb.append("\n");
			}
			int start = ssb.length();
			int n = Guild.inst.inventory.getItemCount(item.id);
			int total = n + Guild.inst.deposit.getItemCount(item.id);
			int req = Guild.inst.getRequiredCount(item);
			// The format is (inventory / inventory plus deposit / required), with the middle part
			// only when the deposit holds some. For example, 3 held, 2 deposited and 10 required
			// gives "(3 / 5 / 10)"; with nothing deposited it gives "(3 / 10)".
			String line = "(" + n;
			if (total > n) {
				line = line + " / " + total;
			}
			line = line + " / " + req + ")";
			ssb.append(line);
			int end = ssb.length();
			ssb.setSpan(new Spanut.TypefaceSpanComp(UApp.instance.getTypeface(ctx)), start, end, 33);
			// The colour counts the deposit too. The second colour starts at 90 percent with
			// integer division: req 15 gives a threshold of 13. Below that, the default colour
			// stays.
			if (total >= req) {
				ssb.setSpan(new ForegroundColorSpan(-8126464), start, end, 33);
			} else if (total >= req * 90 / 100) {
				ssb.setSpan(new ForegroundColorSpan(-9947112), start, end, 33);
			}
		}
		// The description view is hidden when no part produced text.
		if (ssb == null || ssb.length() == 0) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setText(ssb);
		}

		bindTechRow(view, ctx, dlg, anchorView, dialogHost, showActions, attachMode, dismiss, useMode, useEnabled, useTarget);
	}

	// Returns false for a repeated click on the same object within 400 ms
	public boolean checkFastClick(Object dialogRef, boolean dismissPrevious) {
		Object lastDialog = activeDialogRef == null ? null : activeDialogRef.get();
		activeDialogRef = dialogRef != null ? new WeakReference<>(dialogRef) : null;
		long currentTime = SystemClock.elapsedRealtime();
		// The 400 ms window runs from the last accepted click that had dismissPrevious set; calls
		// with it false never restart the window.
		if (currentTime - lastClickTime2 > 400L) {
			if (dismissPrevious) {
				lastClickTime2 = currentTime;
			}
			return true;
		} else {
			// Inside the window a different object still passes. If the held object has been
			// collected, lastDialog is null, so only a null dialogRef is rejected.
			return dialogRef != lastDialog;
		}
	}
}
