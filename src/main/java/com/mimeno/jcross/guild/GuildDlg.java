package com.mimeno.jcross.guild;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.Backgrounds;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.BaseDialog;
import com.mimeno.jcross.BgDrawable;
import com.mimeno.jcross.CollectHandler;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.DungeonState;
import com.mimeno.jcross.DwlQueue;
import com.mimeno.jcross.Events;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.GuildListener;
import com.mimeno.jcross.HighlightDrawable;
import com.mimeno.jcross.InputHandler;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.MapsActivity;
import com.mimeno.jcross.Overlay;
import com.mimeno.jcross.PageController;
import com.mimeno.jcross.Popup;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.SaveData;
import com.mimeno.jcross.ServerSync;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.Styles;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.UiHelper;
import com.mimeno.jcross.UiTools;
import com.mimeno.jcross.ViewHelper;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.jcross.dungen.DungeonActions;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.jcross.guild.Animator2;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RatingBar;
import com.mimeno.views.RealViewSwitcher;
import com.mimeno.views.TypeWriteTextView;
import drawables.ResDrawable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import logging.Logger;

/**
 * Guild dialog with collapsible building groups and a deposit list, plus static helpers for
 * building buff popups, loot and order confirmations, and stat text.
 */
/**
 * Keeps pageStack, whose entries are GuildPage instances or raw views added to rootLayout. The top
 * entry decides header and back-button visibility.
 */
/**
 * Hosts the guild dialogs as nested classes. CauldronItemDlg and BuyItemDlg are self-contained and
 * only need a host activity.
 */
public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
	
	private static int lastCategoryId = -1;
	private static int lastBldBuffId = -1;

	public BaseActivity ctx;
	RelativeLayout rootLayout;
	GuildMapView mapView;
	
	public DialogOvr dlg;
	
	private int arrowCount;
	private View rootView;
	private LinearLayout contentLayout;
	
	private static long lastClickMs;
	
	private ObservableScrollView scrollView2;
	
	private int currentTab;
	private View buttonBar;
	private View closeBtnView;
	private ViewGroup bottomBar;
	private TextView countText;
	private View footerView;
	
	boolean refreshPending;
	
	private RealViewSwitcher mosaicSwitcher;
	
	private Guild guild;

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			refresh(false);
		}
	};
	
	interface ClickGate {
		boolean canClose();
}
	
	abstract static class CollectListener {
        public abstract void onCollected(boolean needDraw, Guild.Building building, Guild.Tally indicated);
}
	
	private View anchorView;

	
	RelativeLayout rootLayout2;

	public float density;

	static void styleToolbarItem(Context ctx, ToolbarItem tb, float density) {
		final int BTN_WIDTH = 7;
		// Slot 0 starts at (4 + 7) dp, which is 22 px at density 2.
		tb.setSlotStyle(0, (int)(4*density + BTN_WIDTH*density), 
				(int)(ctx.getResources().getDimension(DimenRes.toolbarItemWidth)-10*density),
				(int)(16*density), true, 0xc0f5ead7);
		tb.setTypeface(0, UApp.instance.getTypeface(ctx));
		tb.setTextColor(0, 0xff181818, true);
		tb.setTextAlign(0, Paint.Align.RIGHT);
		tb.setTextSize(0, 18*density);
		tb.setTextOffset(0, (int)(25*density), (int)(BTN_WIDTH*density));
		tb.setShadow(0, (int)(15*density), (int)(3*density), (int)(2*density), false);
	}

	private void bindToggle(int tvRes, int llRes, final String key, final Runnable onToggle) {
		final TextView tv = (TextView) rootLayout2.findViewById(tvRes);
		final ViewGroup ll = (ViewGroup) rootLayout2.findViewById(llRes);
		boolean bToggle = UApp.instance.getBool(key, false);
		if (bToggle) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.groupCollapsedArrow, 0);
			tv.setBackgroundResource(DrawableRes.groupCollapsedBg);
			ll.setVisibility(View.GONE);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean b = ll.getVisibility() != View.VISIBLE;
				UApp.instance.setBool(key, !b);
				animateGroupToggle(tv, ll, b, onToggle);
			}
		});
	}

	static void setupRewardRow(final int rewardType, View view, final Activity activity, final GuildDlg dlg,
			final Object clickTag, final CollectListener listener) {
		TextView title = (TextView) view.findViewById(ViewIds.rewardTitle);
		ViewGroup iconGroup = (ViewGroup) view.findViewById(ViewIds.rewardIcon);
		TextView countView = (TextView) view.findViewById(ViewIds.rewardCount);
		View collectBtn = view.findViewById(ViewIds.rewardButton);
		boolean bAlt = rewardType == 2;
		title.setText(bAlt ? StringIds.rewardTitleAlt : StringIds.rewardTitle);
		if (!bAlt) title.setTypeface(title.getTypeface(), Typeface.BOLD);
		int itemId = Guild.inst.getRewardItemId(rewardType);
		int itemCount = Guild.inst.getRewardItemCount(rewardType);
		Guild.ITM_DESC desc = Guild.itmDescMap.get(itemId);
		// Clear first so repeated setup does not stack icons.
		iconGroup.removeAllViews();
		addToolbarItem(activity, iconGroup, desc.icoId, 0, true, false, false);
		setCountText(countView, itemCount);
		dlg.refreshLayout();
		collectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dlg.checkFastClick(clickTag)) return;
				Guild.Tally tally = new Guild.Tally();
				int result = Guild.inst.collectItem(rewardType, false, tally);
				// A result of -1 hands the collect off to the dialog flow. Only 1 counts as
				// collected, and every other value is reported to the listener as not collected.
				if (result == -1) {
					// collecting did not go through directly, hand over to the dialog flow
					GuildDlg.showCollectDialog(rewardType, activity, dlg, null, tally, listener, false);
					return;
				}
				boolean bCollected = result == 1;
				if (bCollected) dlg.onItemsCollected();
				if (listener != null) listener.onCollected(bCollected, null, tally);
			}
		});
	}

	private void showScrollHint() {
		if (!Guild.inst.bInGuild) return;
		final View hint = rootLayout2.findViewById(ViewIds.scrollHint);
		if (hint == null) return;
		if (UApp.instance.getBool("GUILD_SCROLL_HINT_SHOWN", false)) {
			BaseActivity.removeViewFromParent(hint);
			return;
		}
		final float threshold = 60 * density;
		int sh = scrollView2.getHeight();
		int ch = scrollView2.getChildAt(0).getHeight();
		// Before layout both heights are 0. Return and let a later call decide.
		if (sh == 0 || ch == 0) return;
		// Show the hint only when the content overflows by more than 1.2 thresholds. At density 2
		// that is more than 144 px.
		boolean b = ch - sh > (int)(1.2f*threshold);
		// Visibility already matches, so the listener is not registered again.
		if (b == (hint.getVisibility() == View.VISIBLE)) return;
		hint.setVisibility(b ? View.VISIBLE : View.GONE);
		scrollView2.setOnScrollChangedListener(
			!b ? null : 
			new ObservableScrollView.OnScollChangedListener() {
				@Override
				public void onScrollChanged(ObservableScrollView v, int l, int t, int oldl, int oldt) {
					// Once the user scrolls past the threshold, the hint is removed for good and
					// the flag stops it from returning.
					if (t > threshold) {
						BaseActivity.removeViewFromParent(hint);
						UApp.instance.setBool("GUILD_SCROLL_HINT_SHOWN", true);
						scrollView2.setOnScrollChangedListener(null);
					}
				}
			}
		);
	}
	
	private void initMosaic() {
		mosaicSwitcher = (RealViewSwitcher) rootLayout2.findViewById(ViewIds.mosaicSwitcher);

		currentTab = guild.mosaicInd;
		arrowCount = Guild.inst.getMosaicCount();
		
		// currentTab names the mosaic held by the middle of the switcher's three screens, so the
		// mosaic on screen is currentTab + screen - 1. For example, with 5 mosaics and index 4,
		// screen 2 is shown and currentTab becomes 3.
		if (currentTab >= arrowCount) {
			// fall back to the last mosaic the user looked at
			int mind = UApp.instance.getInt("GU_SHOW_MOSAIC_IND", -1);
			if (mind != -1) currentTab = mind;
		}
		// keep the index within the available mosaics
		if (currentTab >= arrowCount) currentTab = arrowCount - 1;
		int screen;
		if (currentTab == 0) {
			screen = 0;
			currentTab++;
		}
		else if (currentTab == arrowCount - 1) {
			screen = 2;
			currentTab--;
		}
		else screen = 1;
		
		mosaicSwitcher.setCurrentScreen(screen);
		updateMosaic(screen);
		
		mosaicSwitcher.setOnScreenSwitchListener(new RealViewSwitcher.ScreenSwitchListener() {
			@Override public void onSwitchStarted(int whichScreen) {
				updateMosaic(whichScreen);
			}
			@Override public void onSwitchProgress(int whichScreen) {
				updateScrollArrows(whichScreen);
			}
			@Override public void onSwitchFinished(int whichScreen) {
				// the switcher holds three screens; rotate them so the current one stays in the middle
				if (whichScreen == 0) {
					if (currentTab > 1) {
						View v = mosaicSwitcher.getChildAt(2);
						mosaicSwitcher.removeView(v);
						mosaicSwitcher.addView(v, 0);
						mosaicSwitcher.setCurrentScreen(1);
						currentTab--;
					}
				}
				else if (whichScreen == 2) {
					// Mirrors the left edge: at the last mosaic the switcher stays on screen 2.
					if (currentTab < arrowCount - 2) {
						View v = mosaicSwitcher.getChildAt(0);
						mosaicSwitcher.removeView(v);
						mosaicSwitcher.addView(v, 2);
						mosaicSwitcher.setCurrentScreen(1);
						currentTab++;
					}
				}
				if (guild.mosaicInd >= arrowCount) {
					UApp.instance.setInt("GU_SHOW_MOSAIC_IND", currentTab + (mosaicSwitcher.getCurrentScreen() - 1));
				}
				updateScrollArrows(-1);
			}
		});

		buttonBar = rootLayout2.findViewById(ViewIds.mosaicPrev);
		closeBtnView = rootLayout2.findViewById(ViewIds.mosaicNext);
		updateScrollArrows(-1);
		closeBtnView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
		        // Clicks during a slide are dropped. The screen index stays within 0..2.
		        if (mosaicSwitcher.isAnimating()) return;
		        int cs = mosaicSwitcher.getCurrentScreen();
		        if (cs < 2) {
		            cs++;
		    		// Fill the target screen before snapping so it slides in with its content.
		    		updateMosaic(cs);
		            mosaicSwitcher.snapToScreen(cs);
		        }				
			}
		});
		buttonBar.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
		        if (mosaicSwitcher.isAnimating()) return;
		        int cs = mosaicSwitcher.getCurrentScreen();
		        if (cs > 0) {
		            cs--;
		    		updateMosaic(cs);
		            mosaicSwitcher.snapToScreen(cs);
		        }				
			}
		});
		for (int i = 0; i < mosaicSwitcher.getChildCount(); i++) {
			((GuildMosaicView)mosaicSwitcher.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!checkFastClick(GuildDlg.this)) return;
					// Posting defers the refresh until the click handling has finished.
					rootLayout2.post(new Runnable() {
						@Override public void run() { refreshViews(); }
					});
				}
			});
		}
	}

	private void bindToolbarRow(final int slot, final int llRes, final int tvRes, final Class c, final ClickGate gate, 
			final int llToggleRes, final View anchor, final Runnable onToggle) {
		final BaseActivity a = ctx;
		final int slotOpened = guild.isSlotUnlocked(slot) ? 1 : 0;
		final ViewGroup ll = (ViewGroup) rootLayout2.findViewById(llRes);
		Guild.BuildBonus bb = Guild.getFarmPlot(slot);
		ToolbarItem tb;
		if (!refreshPending) {
			TextView tv = (TextView) ll.getChildAt(0);
			tv.setText(bb.bonusSecondary);
			if (bb.baseCost != 0) {
				Drawable d = a.getResources().getDrawable(bb.baseCost);
				// This gives a separate drawable so setBounds below does not resize a shared one.
				// If that fails, the shared drawable is used.
				try {
					d = d.getConstantState().newDrawable(a.getResources());
				} catch (Exception e) {}
				// Icon side is row height minus the rounded padding on both sides. For example, 48
				// px minus 2*4 gives 40.
				int sz = (int)(a.getResources().getDimension(DimenRes.rowHeight)) 
						- 2*((int)(a.getResources().getDimension(DimenRes.rowPadding)+0.5f));
				d.setBounds(0, 0, sz, sz);
				tv.setCompoundDrawables(d, null, null, null);
			}
		}
		boolean bHasIcon = bb.flagB && bb.baseCost != 0;
		if (!bHasIcon) tb = null;
		else {
			if (!refreshPending) {
				tb = new ToolbarItem(a);
				int wid = (int)a.getResources().getDimension(DimenRes.toolbarButtonWidth);
				tb.setPadding((int)a.getResources().getDimension(DimenRes.toolbarButtonPadding));
				tb.setImageResource(bb.baseCost);
				tb.setTag(slot);
				contentLayout.addView(tb, new LinearLayout.LayoutParams(wid, LinearLayout.LayoutParams.MATCH_PARENT));
			} else tb = (ToolbarItem) contentLayout.findViewWithTag(slot);
		}
		// The tag records the last applied unlock state, and it is -1 on the first call. When the
		// state is unchanged, listeners are left as they are.
		Object tag = ll.getTag();
		int oldValue = tag instanceof Integer ? (Integer)tag : -1;
		if (slotOpened == oldValue) return;
		if (tb != null) tb.setVisibility(slotOpened == 1 ? View.VISIBLE : View.GONE);
		ll.setTag(slotOpened);
		
		// The slot was locked before, so its locked placeholder is hidden.
		if (oldValue == 0) hideStub(tvRes);

		if (slotOpened == 1) {
			if (c != null) {
				View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkFastClick(GuildDlg.this)) return;
						// When the gate returns true, the page is not opened.
						if (gate != null) if (gate.canClose()) return;
						showPage(createPage(c), ll, anchor, true);
					}
				};
				ll.setOnClickListener(ocl);
				if (tb != null) tb.setOnClickListener(ocl);
				if (anchor != null) anchor.setOnClickListener(ocl);
			} else {
				ViewGroup llToggle = (ViewGroup) rootLayout2.findViewById(llToggleRes);
				setupToggle(ll, tb, llToggle, onToggle);
			}
		} else addProductionInfo(slot, ll, tb, tvRes);
	}

	private int takeLoot(int itemId, boolean bStrictMode, Guild.Tally tally, Guild.Loot loot) {
		int gotLoot = Guild.inst.collectItem(itemId, bStrictMode, tally);
		// Loot is recorded only for a result of 1.
		if (gotLoot == 1) {
			loot.m.addItem(tally.minCount, tally.maxCount);
		}
		return gotLoot;
	}
	
	static void styleToolbarItemLayout(Context ctx, ToolbarItem tb, float density,
			boolean regularBar, boolean origIco2_pathEffects, int sz9alt, boolean bSimpleLayout, boolean bTall, boolean bStretch) {
		final int BTN_WIDTH = 7;
		final int COUNTER_HEIGHT = 20;
		int ptop = 0;
		tb.iconSpacing = (int) (1.25f*density);

		if (bStretch) tb.widthLimit = 100;

		// Simple layout keeps the default text styling and only trims the height by 2 dp.
		if (bSimpleLayout) {
			tb.setPadding((int)(5*density));
			tb.getLayoutParams().height -= (int)(2*density);
			tb.requestLayout();
			return;
		}
		
		tb.setPadding((int)(BTN_WIDTH*density));
		// Regular bars without path effects reserve 36 dp on the right, all others 20 dp.
		int ofsRight = (int)((regularBar && !origIco2_pathEffects ? 36 : 20)*density);
		float ts = (regularBar ? 15 : 18)*density;
		tb.setTypeface(0, UApp.instance.getTypeface(ctx));
		tb.setTextColor(0, regularBar ? 0xb0181818 : 0xff181818, true);
		tb.setTextAlign(0, Paint.Align.CENTER);
		tb.setTextSize(0, ts);
		tb.setTextOffset(0, 0, ofsRight);
		// sz9alt picks the slot to style, and -1 skips it. Slot 1 uses a fixed 20 dp offset and an
		// 18 dp height.
		if (sz9alt != -1) {
			boolean isBarSt = sz9alt == 1;
			boolean isBarCompact = regularBar && !isBarSt;
			tb.setSlotStyle(sz9alt, (int)((isBarSt ? 20*density : ofsRight) + (isBarCompact ? 2.75f : 3.75f) * density),
					(int)(ctx.getResources().getDimension(DimenRes.toolbarItemWidth)-10*density),
					(int)((isBarSt ? density*18 : ts) - (isBarCompact ? 0.50f : 0.75f) * density), true, 0x20181818);
		}
		if (regularBar) {
			tb.setTypeface(1, UApp.instance.getTypeface(ctx));
			tb.setTextColor(1, 0xff181818, true);
			tb.setTextAlign(1, Paint.Align.CENTER);
			tb.setTextSize(1, 18*density);
			tb.setTextOffset(1, 0, (int)((origIco2_pathEffects ? 34 : COUNTER_HEIGHT)*density));
			tb.setShadow(1, (int)((bTall ? 19 : 15)*density), (int)(3*density), (int)((bTall ? 3 : 1)*density), false);
			tb.getLayoutParams().height += (int)(14*density);
			tb.requestLayout();
			ptop = -16;
		} else if (bTall) {
			tb.getLayoutParams().height += (int)(4*density);
			tb.requestLayout();
			ptop = -9;
		} else ptop = -7;
		tb.setOfsTop((int)(ptop*density));
	}

	/**
	 * Read once by showDialog to open the dungeon page and cleared there, so setting it affects
	 * only the next opening.
	 */
	static public boolean bOnStartGotoDungeon;
	static private LinearLayout sharedRowLayout;
	public LayoutInflater inflater;
	Animator2 bgDrawable;
	public boolean bGotoCategories;
	public boolean bGotoPuzzles;

	private DialogInterface.OnDismissListener dismissListener;
	GameEvents.ActionListener pageHost;
	private Runnable pendingAction;
	private Runnable onCancel;
	boolean pendingRefresh;

	/**
	 * Shared across instances; set just before show and cleared on dismiss.
	 */
	static private DialogOvr currentDialog;

	private SoundPool soundPool;
	private HashMap cachedViews;
	private int selectedIndex = -1;
	private boolean soundEnabled;
	private WeakReference weakRef;

	View bgView;
	DungeonState.StateListener listener;
	DungameView dungeonView;

	private View headerView;
	private View bottomBar2;
	private View emptyView;
	private TextView titleView;
	private ImageView iconView;

	ViewGroup container;

	private ViewGroup buildingContainer;
	private View headerView2;
	private ImageView iconView2;
	private HorizontalScrollView scrollView;
	public View backBtnHolderTop;
	private View headerView3;
	private Animator2 collectHandler;
	private ViewGroup bodyContainer2;
	private ViewGroup bodyContainer;
	private ViewGroup listContainer;
	private ViewGroup extraContainer;
	private String guildName;
	private TextView titleView2;
	private AvaView avatarView;
	private ProgrBarCircle progressCircle;
	private View contentView;
	private View bottomView;
	private ImageView iconView3;

	private GuildAdapter buildingAdapter;
	private GuildAdapter questAdapter;
	private GuildAdapter craftAdapter;
	private GuildAdapter depositAdapter;
	private View depositHolder;
	private LimitedLinearLayout limitedLayout;

	private View.OnClickListener fastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignored while busy or when clicks come too quickly.
			if (!busy && checkFastClick(GuildDlg.this))
				openMap(true);
		}
	};

	private Runnable inventoryRefresh = new Runnable() {
		@Override
		public void run() {
			buildingAdapter.notifyDataSetChanged();
			refresh(false);
		}
	};

	private BuildingListener buildingListener = new BuildingListener() {
		@Override
		public void onBuildingChanged(Guild.Building building, int value, boolean flag) {
			// Buildings are rebuilt before the adapter and the rest of the view refresh, and guild
			// state is updated last.
			refreshBuildings(false);
			buildingAdapter.notifyDataSetChanged();
			refresh(false);
			updateGuildState();
		}
	};

	private void showDialog(BaseActivity ctx, DialogInterface.OnDismissListener dismissListener, Runnable pendingAction, Runnable onCancel, GameEvents.ActionListener pageHost, DungeonState.StateListener listener) {
		this.ctx = ctx;
		this.dismissListener = dismissListener;
		this.pendingAction = pendingAction;
		this.onCancel = onCancel;
		this.pageHost = pageHost;
		this.listener = listener;

		guild = Guild.inst;

		density = ctx.getResources().getDisplayMetrics().density;

		this.inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		soundEnabled = UApp.prefs.getBool("sound_guild", true);

		// Both registrations are undone in the dismiss listener below. Any path that drops the
		// dialog without dismissing it leaves them in place.
		this.ctx.registerDialog(this);
		DialogHost.instance.register(this);

		dlg = new DialogOvr(this.ctx, Styles.GuildDialog);

		BaseActivity.applyWindowStyle(this.ctx, dlg.getWindow());
		BaseActivity.applyWindowFlags(dlg.getWindow());
		// Lets the window resize when the soft keyboard opens.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);

		int layId = LayoutRes.layout_guild;
		rootLayout2 = (RelativeLayout) inflater.inflate(layId, null /* root */);
		BaseActivity.enableSoundFxReqByPref(rootLayout2);

		// Wood texture background behind the stone
		Animator2 woodDrawable = new Animator2(this.ctx, 0, "img/wood.jpg", true, density * 0.75f, 0, 0);
		rootLayout2.findViewById(ViewIds.wood_bg).setBackground(woodDrawable);

		// prepare guild main frame
		bgDrawable = new Animator2(this.ctx, 0, null, true, 0, DrawableRes.stone_bg, 0);

		this.rootLayout = (RelativeLayout) rootLayout2.findViewById(ViewIds.guild_frame);
		this.rootLayout.setBackground(bgDrawable);

		collectHandler = new Animator2(this.ctx, 0, null, true, 0, DrawableRes.stone_bg, 0);
		collectHandler.setAnimated(true);
		collectHandler.setCornerRadius(70);

		emptyView = rootLayout2.findViewById(ViewIds.level_panel);
		bottomBar = rootLayout2.findViewById(ViewIds.level_panel_inner);

		emptyView.setBackground(collectHandler);

		iconView2 = (ImageView) rootLayout2.findViewById(ViewIds.level_toggle_icon);
		bottomBar2 = rootLayout2.findViewById(ViewIds.level_toggle);
		titleView = (TextView) rootLayout2.findViewById(ViewIds.title_text);

		iconView3 = (ImageView) rootLayout2.findViewById(ViewIds.title_icon);
		iconView3.setVisibility(View.GONE);

		headerView = rootLayout2.findViewById(ViewIds.header);
		scrollView = (HorizontalScrollView) rootLayout2.findViewById(ViewIds.tabs_scroll);
		contentLayout = (LinearLayout) rootLayout2.findViewById(ViewIds.tabs);

		scrollView2 = (ObservableScrollView) rootLayout2.findViewById(ViewIds.main_scroll);

		headerView3 = rootLayout2.findViewById(ViewIds.fixed_header);
		bodyContainer = (ViewGroup) rootLayout2.findViewById(ViewIds.body_content);
		bodyContainer2 = (ViewGroup) rootLayout2.findViewById(ViewIds.stage_card);

		ImageView topBar = (ImageView) rootLayout2.findViewById(ViewIds.top_bar);
		topBar.setColorFilter(new PorterDuffColorFilter(0x8860A0F0, PorterDuff.Mode.MULTIPLY));
		rootView = contentView = rootLayout2.findViewById(ViewIds.info_content);
		bottomView = rootLayout2.findViewById(ViewIds.info_bottom);
		iconView = (ImageView) rootLayout2.findViewById(ViewIds.info_icon);
		updateTopBar(true);

		guildName = ServerSync.getGuildName();
		titleView2 = (TextView) rootLayout2.findViewById(ViewIds.guild_name);
		// With no guild name the title is hidden and avatarView stays null.
		if ( !Util.isEmpty(guildName) )
		{
			titleView2.setText(guildName);
			avatarView = rootLayout2.findViewById(ViewIds.avatar);
			avatarView.setPadPerc(0.01f);
			avatarView.load(this.ctx, GuildListener.current(), DialogHost.instance, 8);
		}
		else
		{
			titleView2.setVisibility(View.GONE);
		}

		progressCircle = (ProgrBarCircle) rootLayout2.findViewById(ViewIds.progress_circle);
		countText = (TextView) rootLayout2.findViewById(ViewIds.progress_text);

		View.OnClickListener collapseListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Each click flips the stored GU_COLLAPSE_LVL pref. animateExpand receives the
				// value the pref held before the click.
				boolean collapsed = !UApp.prefs.getBool("GU_COLLAPSE_LVL", false);
				UApp.prefs.putBool("GU_COLLAPSE_LVL", collapsed);
				animateExpand(!collapsed);
			}
		};
		iconView2.setOnClickListener(collapseListener);
		bottomBar2.setOnClickListener(collapseListener);

		// Same expression as in the click handler. With the pref unset (default false) this is
		// true.
		boolean collapsed = !UApp.prefs.getBool("GU_COLLAPSE_LVL", false);

		setStatusIcon(collapsed);
		setInfoVisible(collapsed);

		refreshBuildings(true);
		updateClassInfo();
		refreshPlayerSkills();
		fillStatsText();

		// Inventory grid
		CorrectGridView grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.inventory_grid);
		GuildAdapter.ItemGridMode mode = GuildAdapter.ItemGridMode.INVENTORY;
		buildingAdapter = new GuildAdapter(this.ctx, guild.inventory, mode, onItemTipClick);
		grid.setAdapter(buildingAdapter);
		setupGrid(grid, 7);

		depositHolder = rootLayout2.findViewById(ViewIds.deposit_holder);

		// The deposit section is hidden when the deposit is empty. This is evaluated once here.
		depositHolder.setVisibility(Guild.inst.deposit.items.isEmpty() ? View.GONE : View.VISIBLE);
		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.deposit_grid);
		depositAdapter = new GuildAdapter(this.ctx, guild.deposit, mode, onItemSelectClick);
		grid.setAdapter(depositAdapter);
		setupGrid(grid, 7);

		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.artifacts_grid);
		// Created with no item source; the ARTIFACTS mode supplies the content.
		questAdapter = new GuildAdapter(this.ctx, null, GuildAdapter.ItemGridMode.ARTIFACTS, onItemDetailClick);
		grid.setAdapter(questAdapter);
		setupGrid(grid, 5);

		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.craftifacts_grid);
		mode = GuildAdapter.ItemGridMode.CRAFTIFACTS;
		craftAdapter = new GuildAdapter(this.ctx, null, mode, onItemCraftClick);
		grid.setAdapter(craftAdapter);
		setupGrid(grid, 5);

		initMosaic();

		limitedLayout = (LimitedLinearLayout)rootLayout2.findViewById(ViewIds.map_holder);
		mapView = (GuildMapView)rootLayout2.findViewById(ViewIds.guild_map);
		// Respawn time is checked before the map is put into preview mode.
		Guild.inst.checkRespawnTime();
		mapView.setPreview(true);
		// The intro text is shown until the GUILD_MAP_TAPPED pref is set.
		if ( !UApp.prefs.getBool("GUILD_MAP_TAPPED", false) )
			mapView.setStrIntro(this.ctx.getString(StringIds.guild_map_intro));
		mapView.setOnClickListener(fastClickListener);

		// Collapsible section headers
		bindToggle(ViewIds.section1_header, ViewIds.section1, "GU_COLLAPSE1", null);
		bindToggle(ViewIds.section2_header, ViewIds.section2, "GU_COLLAPSE2", null);
		bindToggle(ViewIds.inventory_header, ViewIds.inventory_grid, "GU_COLLAPSE3", null);
		bindToggle(ViewIds.deposit_header, ViewIds.deposit_grid, "GU_COLLAPSE6", null);
		bindToggle(ViewIds.artifacts_header, ViewIds.artifacts_grid, "GU_COLLAPSE4", null);
		bindToggle(ViewIds.craftifacts_header, ViewIds.craftifacts_grid, "GU_COLLAPSE5", null);

		refresh(false);

		// Back buttons
		headerView2 = rootLayout2.findViewById(ViewIds.header_3_mini);
		headerView2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.onBackPressed();
			}
		});
		anchorView = rootLayout2.findViewById(ViewIds.root_content);
		backBtnHolderTop = rootLayout2.findViewById(ViewIds.back_btn_holder_top);
		// Hidden at start; its height is kept equal to the mini header by the layout listener.
		backBtnHolderTop.setVisibility(View.GONE);
		backBtnHolderTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.onBackPressed();
			}
		});

		// Header height depends on orientation
		rootLayout2.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				int lastHeight;
				@Override public void onGlobalLayout() {
					int w = rootLayout2.getWidth();
					int h = rootLayout2.getHeight();
					// requestLayout below triggers another global layout pass. Stopping on an
					// unchanged height keeps this from looping, and zero sizes mean the root is
					// not laid out yet. A width-only change is ignored.
					if ( w == 0 || h == 0 || h == lastHeight ) return;
					boolean landscape = w > h;
					int mins = (int)GuildDlg.this.ctx.getResources().getDimension(landscape ? DimenRes.header3_height_landscape : DimenRes.header3_height);
					headerView2.getLayoutParams().height = mins;
					headerView2.requestLayout();
					backBtnHolderTop.getLayoutParams().height = mins;
					backBtnHolderTop.requestLayout();
					lastHeight = h;
					showScrollHint();
				}
			});

		// Classes card opens the classes dialog
		rootLayout2.findViewById(ViewIds.classes_card).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!GuildDlg.this.checkFastClick(GuildDlg.this)) return;
				ClassesDlg dlg = new ClassesDlg();
				dlg.show(GuildDlg.this.ctx, GuildDlg.this, new Runnable() {
					public void run() {
						updateClassInfo();
						buildingAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Skills card opens the skills dialog
		rootLayout2.findViewById(ViewIds.skills_card).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!GuildDlg.this.checkFastClick(GuildDlg.this)) return;
				// ctx is null once the dialog has been dismissed, so a late click does nothing.
				if ( GuildDlg.this.ctx == null )
					return;

				SkillsDlg dlg = new SkillsDlg();
				dlg.show(GuildDlg.this.ctx, Guild.inst.playerSkills, GuildDlg.this, new Runnable() {
					public void run() {
						refreshPlayerSkills();
						buildingAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Join guild button
		rootLayout2.findViewById(ViewIds.join_guild_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkFastClick(GuildDlg.this)) return;
				JoinPage joinPage = new JoinPage(true);
				showPage(joinPage, bodyContainer2, null, true);
			}
		});
		// Leave Guild button
		rootLayout2.findViewById(ViewIds.leave_guild_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkFastClick(GuildDlg.this)) return;
				BaseActivity act = GuildDlg.this.ctx;
				showYesNoDlg(act, UApp.toUpper(act.getString(StringIds.leave_guild_confirm)), false, new Runnable() {
					@Override public void run() {
						Guild.inst.leaveGuild(true);
						// Leaves the guild first, then dismisses, which runs the teardown in the
						// dismiss listener.
						dlg.dismiss();
					}
				});
			}
		});

		dlg.setContentView(rootLayout2);

		// Show initial page: Join for non-members, chapters or dungeon for members
		if (!guild.bInGuild) {
			JoinPage joinPage = new JoinPage(false);
			// Shows the scroll hint again when this join page is closed.
			joinPage.closeCallback = new Runnable() {
				@Override public void run() {
					showScrollHint();
				}
			};
			showPage(joinPage, bodyContainer2, null, false);
		} else {
			// Ready quests take precedence over the dungeon request. With neither, no page is
			// shown here.
			ArrayList quests = Guild.inst.startReadyQuests(false);
			if (quests != null) {
				showPage(new ChapterPage(quests), bodyContainer2, null, false);
			} else if (bOnStartGotoDungeon && Guild.inst.curDungeon != null) {
				showPage(new GuildPageDungeon(), bodyContainer2, null, false);
			}
		}
		// Reset whether or not the dungeon page was shown, so the request applies to one opening
		// only.
		bOnStartGotoDungeon = false; // consume the flag
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				// Only clear the static reference if it still points at this dialog, so a newer
				// GuildDlg shown meanwhile stays current.
				if (currentDialog == dlg)
					currentDialog = null;
				DialogHost.instance.unregister(GuildDlg.this);
				// ctx is set to null further down, so teardown runs once even if dismiss is
				// delivered again. DialogHost unregistration still runs each time.
				if (GuildDlg.this.ctx == null)
					return;

				cancelHide();
				GuildDlg.this.ctx.unregisterDialog(GuildDlg.this);
				GuildDlg.this.ctx = null;
				GuildDlg.this.dlg = null;
				if (soundPool != null) {
					soundPool.release();
					soundPool = null;
					// cachedViews is cleared only when a SoundPool was created.
					cachedViews = null;
				}
				// Clean up mosaic views
				for (int i = 0; i < mosaicSwitcher.getChildCount(); i++) {
					GuildMosaicView mosaic = (GuildMosaicView) mosaicSwitcher.getChildAt(i);
					mosaic.onDismiss();
				}
				// Save guild state before closing
				Guild.inst.saveIfNeeded();

				if (dungeonView != null)
					dungeonView.saveZoom();

				if (GuildDlg.this.dismissListener != null)
					GuildDlg.this.dismissListener.onDismiss(dialog);

				// bGotoCategories takes precedence over bGotoPuzzles. Each flag is reset after its
				// callback, and both callbacks run only after the external dismiss listener.
				if ( GuildDlg.this.bGotoCategories )
				{
					if ( GuildDlg.this.pendingAction != null )
						GuildDlg.this.pendingAction.run();
					GuildDlg.this.bGotoCategories = false;
				}
				else if ( GuildDlg.this.bGotoPuzzles )
				{
					if ( GuildDlg.this.onCancel != null )
						GuildDlg.this.onCancel.run();
					GuildDlg.this.bGotoPuzzles = false;
				}
			}
		});
		currentDialog = dlg;
		dlg.show();

		// scroll to top so content is visible immediately without manual scroll
		if ( guild.bInGuild )
			scrollView2.post(new Runnable() { public void run() {
				scrollView2.scrollTo(0, 0); }});

		collectRewards();

		// Switch the window animation once the dialog is shown
		rootLayout2.postDelayed(new Runnable() {
			@Override public void run() {
				if ( dlg == null || !dlg.isShowing() )
					return;
				Activity act = GuildDlg.this.ctx;
				if ( act == null || act.isFinishing() )
					return;
				Window w = dlg.getWindow();
				if ( w == null )
					return;
				WindowManager.LayoutParams lp = w.getAttributes();
				if ( lp != null ) {
					lp.windowAnimations = Styles.DialogAnimation;
					w.setAttributes(lp);
				}
			}
		}, 400);
	}

	/**
	 * Returns the value of hasRewards in every branch, and the row tagged COLLECT_ALL exists
	 * afterwards exactly when it is true. Repeated calls with an unchanged result add or remove
	 * nothing.
	 */
	private boolean updateCollectAll() {
		boolean result = true;
		boolean hasRewards = collectLoot(true, false, null);
		ViewGroup bc = listContainer;
		View existing = bc.findViewWithTag("COLLECT_ALL");
		boolean exists = (existing != null);

		if (!hasRewards && exists) {
			removeFoundingView("COLLECT_ALL");
			result = false;
		} else if (hasRewards && !exists) {
			View row = (ViewGroup) inflater.inflate(LayoutRes.item_grid_guild_row, null);
			row.setTag("COLLECT_ALL");
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
			    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The row goes first. The child it pushes to index 1 gets a top margin to separate it
			// from the row, and that child's params must be MarginLayoutParams for this cast.
			bc.addView(row, 0, lp);
			if (bc.getChildCount() >= 2) {
				((ViewGroup.MarginLayoutParams) bc.getChildAt(1).getLayoutParams()).topMargin =
				    (int) ctx.getResources().getDimension(DimenRes.block_margin);
			}

			View button = row.findViewById(ViewIds.collect_all_btn);
			// Sound is prepared when the row appears, ahead of the first tap.
			preloadCollectSound();
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { if (checkFastClick(GuildDlg.this)) collectLoot(false, false, null); }
			});
		} else {
			result = exists;
		}
		return result;
	}
	private ViewGroup expandedGroup;
	private boolean refreshPending2;
	private WeakReference activeDialogRef;
	private View depositBadge;
	private WeakReference popupRef;
	private int activeIndex = -1;

	/**
	 * apply gets the building, the value produced by the action, and whether it is an allocation.
	 */
    abstract static class BuildingCallback {
		public abstract void apply(Guild.Building building, int value, boolean isAllocate);
}

	/**
	 * The building and buff row of the buff popup that is open now; its dismiss listener clears
	 * them again.
	 */
	private static Guild.Building selectedBuilding;
	static private long lastClickTime;
	static void showBldBuffPopup(final BaseActivity ctx,
								 final GuildDlg dlg, final View root2, final View root, boolean ok,
								 final Guild.Building bld, final Runnable postCallback){
		boolean hasBuff = bld.hasBuff();
		boolean showBuffs = bld.isWithinBuffWindow() && bld.isOperational();
		// The step label needs an active buff with more than one hour (3600000 ms) left.
		boolean hasStep = hasBuff && showBuffs && bld.buffRemainMs > 3600000;
		if(!Guild.inst.isBldBuffsExist(bld.type)) showBuffs = false;
		// With neither buff info nor buff items there is nothing to show, and any open popup is
		// left as it is.
		if(!hasBuff && !showBuffs) return;

		// The current popup is hidden before the close-tap check, so that tap always closes it.
		ctx.hidePopup();

		// a tap on the same building right after its popup closed only closes it
		if(lastBldBuffId == bld.type && lastClickMs + 1000L > System.currentTimeMillis()){
			lastBldBuffId = -1;
			return;
		}//if
		// Arms the guard that the close-tap check reads against lastClickMs.
		lastBldBuffId = bld.type;

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout popupView = (LinearLayout) inflater.inflate(LayoutRes.bld_buff_popup, null);
		final LinearLayout buildingBgLayout = (LinearLayout) popupView.findViewById(ViewIds.buff_info_layout);
		final LinearLayout items2Layout = (LinearLayout) popupView.findViewById(ViewIds.buff_items_layout);
		final TextView boostText = (TextView) popupView.findViewById(ViewIds.buff_step_text);

		buildingBgLayout.setVisibility(hasBuff ? View.VISIBLE : View.GONE);
		items2Layout.setVisibility(showBuffs ? View.VISIBLE : View.GONE);
		boostText.setVisibility(hasStep ? View.VISIBLE : View.GONE);

		final LinearLayout finalBgLayout2 = buildingBgLayout;
		if(hasBuff){
			// Only a popup that shows the buff row publishes its building and row to the static
			// fields.
			selectedBuilding = bld;
			sharedRowLayout = finalBgLayout2;
			bindBuildingProgress(finalBgLayout2, bld);
		}
		if(hasStep){
			boostText.setText("(>>" + formatHourMinSecMS(3600000) + ")");
		}

		if(showBuffs){
			float density2 = ctx.getResources().getDisplayMetrics().density;
			int ibw = (int) ctx.getResources().getDimension(DimenRes.toolbar_item_width);
			int ibh = (int) ctx.getResources().getDimension(DimenRes.toolbar_item_height);
			// Only inventory items of the kind picked by the building type are offered.
			int bldKindId = bld.type == 24
				? 16
				: 15;
			for(Guild.Item item : Guild.inst.inventory.items){
				if(item.desc.kind != bldKindId) continue;
				ToolbarItem itemIcon = new ToolbarItem(ctx);
				itemIcon.setLayoutParams(new ViewGroup.LayoutParams(ibw, ibh));
				styleToolbarItemLayout(ctx, itemIcon, density2,
					true,
					true,
					-1,
					false,
					false,
					false);

				itemIcon.setImageResource(item.desc.icoId);
				itemIcon.setCornerText(1, String.valueOf(item.getCount()));
				// descParam is in hours, so 2 becomes 7200 seconds for the corner label.
				itemIcon.setCornerText(0, formatHourMinFromSec(item.desc.descParam*3600, true));
				// The tag marks this view as a buff item; the click wiring below keys on it.
				itemIcon.setTag(item.desc);
				items2Layout.addView(itemIcon);
			}//for
		}//if

		final ViewGroup finIconLayout = items2Layout;
		final PopupWindow popup = showPopupAt(ctx, root2, root, ok, popupView, dlg);

		if(showBuffs){
			View.OnClickListener itemClick = new View.OnClickListener(){
				@Override
				public void onClick(View v){
					final Object itemTag = v.getTag();
					if(!(itemTag instanceof Guild.ITM_DESC)) return;
					// Resets the guard so a dismissal caused by applying a buff does not swallow
					// the next tap on the building.
					lastBldBuffId = -1;
					popup.dismiss();
					Guild.ITM_DESC desc = (Guild.ITM_DESC) itemTag;
					Guild.inst.applyBldBuff(bld, desc);

					if(postCallback != null) postCallback.run();
				}//onClick()
			};
			for(int i = 0; i < finIconLayout.getChildCount(); i++){
				View child = finIconLayout.getChildAt(i);
				final Object tag = child.getTag();
				// Only children tagged with an item description get the click listener.
				if(!(tag instanceof Guild.ITM_DESC)) continue;
				child.setOnClickListener(itemClick);
			}//for
		} else {
			// Without a buff list, any touch on the popup closes it.
			popupView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event){
					lastBldBuffId = -1;
					popup.dismiss();
					return true;
				}
			});
		}

		final LinearLayout finalBgLayout = buildingBgLayout;
		popup.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss(){
				// Clears the shared fields only if they still belong to this popup's row, so a
				// later popup's row is never cleared.
				if(sharedRowLayout == finalBgLayout){
					selectedBuilding = null;
					sharedRowLayout = null;
				}//if
				// The close time starts the one-second window of the close-tap check.
				lastClickMs = System.currentTimeMillis();
				if(dlg != null) dlg.popupRef = null;
				ctx.curPopup = null;
			}//onDismiss()
		});
	}//showBldBuffPopup()

	/**
	 * Adds or removes the founding row for changeUid at the top of the building list, following
	 * canProduce; returns whether the row is present afterwards.
	 */
	private boolean syncFoundingView(final int changeUid){
		final String tag = "FOUNDING_" + changeUid;

		boolean canShow = Guild.inst.canProduce(changeUid);
		View existing = buildingContainer.findViewWithTag(tag);
		if(!canShow && existing != null){
			removeFoundingView(tag);
			existing = null;
		} else if(canShow && existing == null){
			ViewGroup foundingLayout = (ViewGroup) inflater.inflate(LayoutRes.founding_row, null);
			foundingLayout.setTag(tag);
			ViewGroup.MarginLayoutParams lpFounding = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			// The founding row goes in at index 0, and the former first row gets the founding
			// margin on top; children must use MarginLayoutParams.
			buildingContainer.addView(foundingLayout, 0, lpFounding);
			if(buildingContainer.getChildCount() >= 2){
				View nextView = buildingContainer.getChildAt(1);
				((ViewGroup.MarginLayoutParams) nextView.getLayoutParams()).topMargin =
					(int) ctx.getResources().getDimension(DimenRes.founding_margin);
			}//if
			bindItemRow(changeUid, foundingLayout, ctx, this, this, new CollectListener(){
				@Override
				public void onCollected(boolean collected, Guild.Building b, Guild.Tally out){
					// The dialog may already be closed when the result arrives.
					if(dlg == null) return;
					removeFoundingView(tag);
					buildingAdapter.notifyDataSetChanged();
					updateExpText(false);
					refreshAfterLoot();
				}//onBuildingResult
			});
			existing = foundingLayout;
		}//if

		return existing != null;
	}//syncFoundingView()

	private void removeFoundingView(String tag){
		if(buildingContainer == null) return;
		View foundingView = buildingContainer.findViewWithTag(tag);
		if(foundingView == null) return;
		buildingContainer.removeView(foundingView);
		// Whatever row is now first loses the top margin added for the founding row.
		if(buildingContainer.getChildCount() > 0){
			View firstBuildingView = buildingContainer.getChildAt(0);
			((ViewGroup.MarginLayoutParams) firstBuildingView.getLayoutParams()).topMargin = 0;
			firstBuildingView.requestLayout();
		}//if
	}//removeFoundingView()

	/**
	 * Animates the wrapper around contentLayout between 1 px and its full height over 300 ms,
	 * adding its margins, and turns the header arrow.
	 */
	private void animateGroupToggle(final TextView headerText, final ViewGroup contentLayout,
									 final boolean expand, final Runnable onExpandReady){
		headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
			expand ? DrawableRes.arrow_expanded : DrawableRes.arrow_collapsed, 0);

		final ViewGroup wrapper = (ViewGroup)contentLayout.getParent();

		if(expand){
			headerText.setBackgroundResource(0);
			contentLayout.setVisibility(View.VISIBLE);
			// Runs before measuring, so views it adds count toward the target height.
			if(onExpandReady != null) onExpandReady.run();
		}//if
		ViewGroup.MarginLayoutParams clpGroup = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		int contentHeight;
		if(expand){
			// Measures at the wrapper width minus margins, capped at 4000 dp, because a collapsed
			// group has no height to read.
			contentLayout.measure(
				View.MeasureSpec.makeMeasureSpec(
					wrapper.getWidth() - clpGroup.leftMargin - clpGroup.rightMargin, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (density*4000.0F), View.MeasureSpec.AT_MOST));
			contentHeight = contentLayout.getMeasuredHeight();
		} else {
			contentHeight = contentLayout.getHeight();
		}
		// Fixing the content height keeps children from laying out again while the wrapper grows
		// or shrinks.
		clpGroup.height = contentHeight;
		contentLayout.requestLayout();
		int fullHeight = contentHeight + clpGroup.topMargin + clpGroup.bottomMargin;

		int from = expand ? 1 : fullHeight;
		int to = expand ? fullHeight : 1;
		((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).height = from;
		wrapper.requestLayout();

		ValueAnimator anim = ValueAnimator.ofInt(from, to);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation){
				ViewGroup.LayoutParams clp = wrapper.getLayoutParams();
				clp.height = (Integer) animation.getAnimatedValue();
				wrapper.requestLayout();
				// keep the expanding group in view while it grows
				if(expand && headerText != null){
					int scrollY = scrollView2.getScrollY();
					int targetTop = headerText.getTop();
					int targetBottom = wrapper.getTop() + clp.height + (int) (density*5.0F);
					// Scrolls down just far enough to show the group's bottom plus 5 dp, but never
					// past the header top; e.g. header top 500, wrapper top 540, height 300,
					// density 2, view height 600 gives min(500, 850 - 600) = 250.
					int needScroll = Math.min(targetTop, targetBottom - scrollView2.getHeight());
					// The view only ever scrolls down here, never up.
					if(needScroll > scrollY) scrollView2.scrollTo(0, needScroll);
				}//if
			}//onAnimationUpdate
		});
		anim.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation){
				if(expand){
					// WRAP_CONTENT is restored after expanding so later content changes resize the
					// group; a collapsed wrapper stays at 1 px.
					contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					contentLayout.requestLayout();
					wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					wrapper.requestLayout();
				} else {
					contentLayout.setVisibility(View.GONE);
					headerText.setBackgroundResource(DrawableRes.group_header_bg);
				}//if
			}//onAnimationEnd
		});
		anim.start();
	}//animateGroupToggle()

	private void showDepositDlg(final Guild.ITM_DESC desc){
		new DepositDlg().show(ctx, this, desc.id, new Runnable(){
			@Override
			public void run(){
				buildingAdapter.notifyDataSetChanged();
				depositAdapter.notifyDataSetChanged();
				depositBadge.setVisibility(Guild.inst.deposit.items.isEmpty() ? View.GONE : View.VISIBLE);
			}//run
		});
	}//showDepositDlg()

	/**
	 * Same as animateGroupToggle, but the group never gets smaller than the header height and
	 * expanding also shows part of the next group.
	 */
	private void animateGroupScrollToggle(final View headerView, final ViewGroup contentLayout, final boolean expand, Runnable onExpandDone){
		// Set before the attach check, so it changes even when no animation runs.
		expandedGroup = expand ? contentLayout : null;
		final ViewGroup wrapper = (ViewGroup)contentLayout.getParent();
		if(wrapper == null) return;

		if(expand){
			contentLayout.setVisibility(View.VISIBLE);
			if(onExpandDone != null) onExpandDone.run();
		}//if

		if(expand && headerView != null){
			int scrollY = scrollView2.getScrollY();
			int groupTop = headerView.getTop();
			// Scrolls up to a header that sits above the visible area before expanding.
			if(groupTop < scrollY) scrollView2.scrollTo(0, groupTop);
		}//if

		// extra room to show a part of the next group below the expanded one
		int padding = 0;
		if(expand){
			ViewGroup parent = (ViewGroup)wrapper.getParent();
			// Stops before the last child, so the last group gets no padding.
			for(int i = 0; i < parent.getChildCount()-1; i++){
				if(parent.getChildAt(i) != wrapper) continue;
				View next = parent.getChildAt(i+1);
				int remaining = next.getHeight();
				int sv = scrollView2.getHeight() + scrollView2.getScrollY() - wrapper.getBottom();
				remaining = Math.min(remaining, sv);
				// Up to 60 dp, limited by the next group's height and the free space below the
				// wrapper; e.g. density 2 caps it at 120, a 200 px next group with 80 px free
				// gives 80.
				padding = Math.min((int) (density * 60.0F), remaining);
				// Negative free space, when the wrapper ends below the view, clamps to 0.
				padding = Math.max(0, padding);
				break;
			}//for
		}//if

		ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
		int contentHeight;
		if(expand){
			contentLayout.measure(
				View.MeasureSpec.makeMeasureSpec(
					wrapper.getWidth() - clp.leftMargin - clp.rightMargin, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (density * 4000.0F), View.MeasureSpec.AT_MOST));
			contentHeight = contentLayout.getMeasuredHeight();
		} else {
			contentHeight = contentLayout.getHeight();
		}
		clp.height = contentHeight;
		contentLayout.requestLayout();
		int fullHeight = contentHeight + clp.topMargin + clp.bottomMargin;

		int headerHeight = (int) ctx.getResources().getDimension(DimenRes.group_header_height);
		int from = expand ? headerHeight : fullHeight;
		int to = expand ? fullHeight : headerHeight;

		((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).height = from;
		wrapper.requestLayout();

		ValueAnimator anim = ValueAnimator.ofInt(from, to);
		final int finalPadding = padding;
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation){
				ViewGroup.LayoutParams clp = wrapper.getLayoutParams();
				clp.height = (Integer) animation.getAnimatedValue();
				wrapper.requestLayout();
				if(expand && headerView != null){
					int scrollY = scrollView2.getScrollY();
					int targetTop = headerView.getTop();
					int targetBottom = wrapper.getTop() + clp.height + finalPadding;
					int needScroll = Math.min(targetTop, targetBottom - scrollView2.getHeight());
					if(needScroll > scrollY) scrollView2.scrollTo(0, needScroll);
				}//if
			}//onAnimationUpdate
		});
		anim.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation){
				if(expand){
					contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					contentLayout.requestLayout();
					wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					wrapper.requestLayout();
				} else {
					contentLayout.setVisibility(View.GONE);
				}//if
			}//onAnimationEnd
		});
		anim.start();
	}//animateGroupScrollToggle()

	static void appendStatsText(Context ctx, SpannableStringBuilder ssb, int iconSize, int statsIconSize, boolean forPopup, boolean forInfo){
		Guild g = Guild.inst;

		// In info mode the town tick text follows the counts; otherwise it comes first, with a
		// space or, for popups, a newline between.
		if(!forInfo){
			Spanut.appendIcon(ctx, ssb, DrawableRes.town_tick_icon, iconSize, 0);
			ssb.append(" " + ctx.getString(StringIds.town_tick)+UApp.labelSep(true)+g.stats.townTick);
		}//if

		// Counts are shown only when at least one is positive.
		if(g.stats.townTickA > 0 || g.stats.townTickB > 0 || g.stats.townTickC > 0){
			if(!forInfo) ssb.append(!forPopup ? " " : "\n");
			appendCountSpans(ctx, ssb, g.stats.townTickA, g.stats.townTickB, g.stats.townTickC, statsIconSize, 0);
			if(forInfo) ssb.append(!forPopup ? " " : "\n");
		}//if

		if(forInfo){
			Spanut.appendIcon(ctx, ssb, DrawableRes.town_tick_icon, iconSize, 0);
			ssb.append(" " + ctx.getString(StringIds.town_tick)+UApp.labelSep(true)+g.stats.townTick);
		}//if
	}//appendStatsText()

	static void showLootDlg(final int lootUid, final Activity ctx, final GuildDlg dlg, final Guild.Building b,
							final Guild.Tally tally, final CollectListener bah, boolean isNarrow) {
		// No dialog for zero or negative weight or for loot that cannot be produced.
		if (tally.weight <= 0 || !Guild.inst.canProduce(lootUid)) return;
		dlg.preloadCollectSound();

		View dlgRoot = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.confirm_dlg, null);
		final Dialog dialog = DialogUtil.createDialog(ctx, null, false, null, false, false, false, 0, 0, dlgRoot, false, 0, false, true, false, "drawable/guildbar");
		if (isNarrow) DialogUtil.setNarrow(dialog);

		TextView lootButton = (TextView) dlgRoot.findViewById(ViewIds.confirm_button);
		lootButton.setText(ctx.getString(StringIds.price) + UApp.labelSep(true) + tally.weight);

		lootButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Checked again on click because the state can change while the dialog is open; if
				// it fails, the dialog stays open.
				if(Guild.inst.canProduce(lootUid)){
					Guild.Tally out = new Guild.Tally();
					// Only a return value of 1 counts as collected and plays the sound.
					boolean collected = Guild.inst.collectItem(lootUid, true, out) == 1;
					dialog.dismiss();
					if(collected) dlg.playCollectSound();

					if(bah != null) bah.onCollected(collected, b, out);
				}//if
			}//onClick()
		});
	}

	/**
	 * Each positive count gets its icon, and the number only when above 1; e.g. 1, 3, 0 gives icon
	 * A, then icon B followed by 3.
	 */
	static void appendCountSpans(Context ctx, SpannableStringBuilder ssb,
								 int c1, int c2, int c3, int iconSize, int line){
		if(c1 > 0){
			Spanut.appendIcon(ctx, ssb, DrawableRes.town_tick_a, iconSize, line);
			if(c1 > 1) ssb.append(String.valueOf(c1));
		}//if
		if(c2 > 0){
			Spanut.appendIcon(ctx, ssb, DrawableRes.town_tick_b, iconSize, line);
			if(c2 > 1) ssb.append(String.valueOf(c2));
		}//if
		if(c3 > 0){
			Spanut.appendIcon(ctx, ssb, DrawableRes.town_tick_c, iconSize, line);
			if(c3 > 1) ssb.append(String.valueOf(c3));
		}//if
	}//appendCountSpans()

	/**
	 * Shows level-up loot one level per dialog until none is pending; postCallback runs only after
	 * the last dialog closes, or right away if none is pending.
	 */
	private static void checkNewLevelLoot(final BaseActivity activity, final Runnable postCallback){
		if(!Guild.inst.hasPendingLevelUp()){
			if(postCallback != null) postCallback.run();
			return;
		}//if

		Guild.Loot newLevelLoot = Guild.inst.levelUp(true);
		Events.send(new Events.ActivityEvent(activity), true);
		// shows one level's loot at a time, then checks again after it is closed
		new GuildDlgLoot().show(activity, GuildDlgLoot.SMODE.NEWLVL, null, newLevelLoot, new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface d){
				checkNewLevelLoot(activity, postCallback);
			}//onDismiss
		});
	}//checkNewLevelLoot

	/**
	 * lvl is 1-based: level 1 reads COOKING_LVLS[0].
	 */
	static void appendCookingLine(Context ctx, float density, SpannableStringBuilder ssb, int lvl){
		Guild.ITM_DESC rewardDesc = Guild.itmDescMap.get(Guild.COOKING_LVLS[lvl-1].itemId);
		ssb.append(ctx.getString(StringIds.cooking_reward)).append(UApp.labelSep(true));
		Spanut.appendIcon(ctx, ssb, rewardDesc.icoId, (int) (density*20.0F), 0);
		ssb.append(" ").append(rewardDesc.getName(ctx, false))
			.append(" x").append(
				String.valueOf(Guild.inst.getCookingRemaining(lvl)));
	}//appendCookingLine()

	static void showBuildingOrderDlg(final Guild.Building b, final Activity ctx, final GuildDlg dlg,
									 final BuildingCallback bah, boolean isNarrow){
		if(!b.isWorkerShortage()) return;
		dlg.preloadCollectSound();

		View dlgRoot = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.confirm_dlg, null);
		final Dialog dialog = DialogUtil.createDialog(ctx, null,
			false, null, false, false, false, 0, 0, dlgRoot, false,
			0, false, true, false, "drawable/guildbar");
		if(isNarrow) DialogUtil.setNarrow(dialog);

		TextView lootButton = (TextView) dlgRoot.findViewById(ViewIds.confirm_button);
		// Price is upkeep cost times the required item's param3; e.g. 3 and 5 give 15.
		int reqPp = b.getUpkeepCost() * Guild.itmDescMap.get(b.activeRequirement.itemId).param3;
		lootButton.setText(ctx.getString(StringIds.price) + UApp.labelSep(true) + reqPp);

		lootButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shortage may be gone by the time of the click; then the dialog only closes.
				if(!b.isWorkerShortage()){
					dialog.dismiss();
					return;
				}//if

				Guild.DonateOutput out = new Guild.DonateOutput();
				int collectRes = Guild.inst.collectBuilding(b, ctx, true, out);
				dialog.dismiss();
				if(collectRes > 0){
					// The callback needs a positive collect result and a positive value, while the
					// sound needs only the positive result.
					if(bah != null && out.value > 0) bah.apply(b, out.value, false);
					dlg.playCollectSound();
				}//if
			}//onClick
		});
	}
  private HashMap soundIds;

    boolean busy = false;
  private boolean mosaicZoomed;
  boolean pendingToggle;
  private TextView statusView;
  private UiHelper uiHelper;


  public static View addQuestView(final Activity ctx, final GuildDlg owner, Object o, final LayoutInflater inflater, final float density, final ViewGroup parent, final Guild.Quest quest, final Guild.QuestLoot preset, final boolean abort, final boolean preview, TypeWriteTextView inView) {
    final String strFullId, title;
    final int ecmResId;

    final boolean withLoot = preset!=null;
    // With a loot preset, the stage and reward come from that snapshot rather than the quest's
    // live state.
    final int stage = withLoot ? preset.taskProgress: quest.stageIndex;
    final Guild.Bonus reward = withLoot ? preset.lootTable: quest.currentReward();

    // Quest 2 targets a map. When SaveData.l gives -1 a live quest is completed on the spot and no
    // view is added, so callers must accept null.
    if (quest.id==2) {
      final int nMap = SaveData.l(stage);
      if (nMap==-1) {
        if (!withLoot) {
          quest.completeSpecial();
        }
        return null;
      }

      String strTarget = MapsActivity.getMapTitle(ctx, nMap, true, true);
      strFullId = strTarget + "\n(" + ctx.getString(StringIds.quest_map_note) + ")";
      ecmResId = MapsActivity.getMapIconRes(nMap);
    } else if (quest.id==3) {
      strFullId = "#"+(stage+1);
      ecmResId = 0;
    } else {
      strFullId = null;
      ecmResId = 0;
    }

    ViewGroup questRoot = (ViewGroup)inflater.inflate(LayoutRes.quest_item, null);
    // True when earlier items already exist, so the spacing margin goes only between items, never
    // above the first.
    boolean bFirst = parent.getChildCount()>0;
    parent.addView(questRoot, new ViewGroup.MarginLayoutParams(-2, -2));

    if (bFirst) {
      ((ViewGroup.MarginLayoutParams)questRoot.getLayoutParams()).topMargin = (int)ctx.getResources().getDimension(DimenRes.quest_item_spacing);
    }


    // -- title
    TextView textView = (TextView)questRoot.findViewById(ViewIds.quest_title);
    title = ctx.getString(quest.group);
    final String strTitle;
    if (quest.instant) {
      strTitle = title.toUpperCase();
      textView.setTextColor(0xff5f4aad);
    } else {
      strTitle = Guild.toTitleCaseIfNeeded(title);
    }

    textView.setText(strTitle);
    // -- /title


    if (quest.requiredStageMin>0 && quest.requiredStageMax!=0) {
      String rank = Guild.toTitleCaseIfNeeded(UApp.cleanText(ctx.getString(quest.requiredStageMax)));

      String strStage = String.format(Locale.US, ctx.getString(StringIds.quest_stage_fmt), Guild.getRomanNumber(quest.requiredStageMin)) + "\n" + rank;

      textView = (TextView)questRoot.findViewById(ViewIds.quest_stage);
      textView.setText(strStage);
      textView.setVisibility(View.VISIBLE);
    }


    // -- task (descr&prompt) ------------
    TypeWriteTextView hintView = (TypeWriteTextView)questRoot.findViewById(ViewIds.quest_text);
    final TextView extPrompt = (TextView)questRoot.findViewById(ViewIds.quest_prompt);

    CharSequence msg = quest.buildHint(ctx, null, strFullId, withLoot);

    if (msg!=null && msg.length()!=0) {
      // Given an external type-writer view, the hint is typed there and this item's own hint view
      // is hidden.
      if (inView!=null) {
        DialogUtil.typeWrite(inView, msg);

        hintView.setVisibility(View.GONE);
      } else if (abort) {
        DialogUtil.typeWrite(hintView, msg);
      } else {
        hintView.setText(msg);
      }

      // Quests with conditions or rewards get a smaller, left-aligned hint.
      if (quest.conditions!=null||quest.rewards!=null) {
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hintView.setGravity(Gravity.LEFT);
      }
    } else {
      hintView.setVisibility(View.GONE);
    }

    msg = quest.describe(ctx, withLoot, preview, false, false, false, false);
    if (msg!=null && msg.length()>0) {
      extPrompt.setText(msg);
      extPrompt.setVisibility(View.VISIBLE);
    }

    if (withLoot||preview) {
      if (quest.promptStrId!=0) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The leading newline only separates the text inside this item's own view.
        if (inView==null) {
          builder.append("\n");
        }

        quest.appendExtraText(ctx, builder);

        if (inView!=null) {
          DialogUtil.typeWrite(inView, builder);
        } else {
          TypeWriteTextView extraView = (TypeWriteTextView)questRoot.findViewById(ViewIds.quest_extra);
          if (withLoot) {
            DialogUtil.typeWrite(extraView, builder);
          } else {
            extraView.setText(builder);
          }
          extraView.setVisibility(View.VISIBLE);
        }
      }

      SpannableStringBuilder builder = new SpannableStringBuilder();
      if (quest.appendTechUnlocks(ctx, builder, false, false)) {
        textView = (TextView)questRoot.findViewById(ViewIds.quest_unlocks);
        textView.setText(builder);
        textView.setVisibility(View.VISIBLE);
      }
    }
    // -- /task (descr&prompt) ------------


    // -- stages
    RatingBar totalStagesBar = (RatingBar)questRoot.findViewById(ViewIds.quest_stages);
    int totalStages;
    // Stage stars appear only for live quests, never for loot or preview.
    if (!withLoot && !preview) {
      totalStages = quest.getMaxStage();
    } else {
      totalStages = 0;
    }

    totalStagesBar.setVisibility(totalStages>0 ? View.VISIBLE : View.GONE);

    if (totalStages>0) {
      int currentStageId = quest.getCurStage();

      totalStagesBar.setStars(totalStages);
      totalStagesBar.setRating(currentStageId);
    }


    // -- rewards ------------
    textView = (TextView)questRoot.findViewById(ViewIds.quest_rewards_label);
    textView.setText(ctx.getString(StringIds.rewards_label)+UApp.labelSep(false));

    final float density_ = density;

    LinearLayout rewardCont = (LinearLayout)questRoot.findViewById(ViewIds.quest_rewards);
    if (reward.items!=null&&reward.items.length>0) {
      for (int i=0;i<reward.items.length;i++) {
        // Live repeatable quests show faded 32 dp placeholders instead of the real rewards. Every
        // icon after the first gets a 10 dp left gap.
        if (quest.repeatable && !withLoot&&!preview) {
          int iconSize = (int)(ctx.getResources().getDisplayMetrics().density * 32.f);
          View v = addIconView(ctx, rewardCont, DrawableRes.reward_placeholder, iconSize, 0);
          v.setAlpha(0.33f);
          if (i>=1) {
            ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).leftMargin = (int)(10*density_);

            v.requestLayout();
          }
        } else {
          Guild.RRES rres = reward.items[i];

          TextView m = addCostLabel(inflater, density_, rewardCont, i, rres.itemId, quest.rewardAmount(rres), false, false);

          if (withLoot) {
            boolean[] claimed = preset.claimed;
            // Rewards already claimed in the loot are drawn red. The bounds check covers a claimed
            // array shorter than the items.
            if (claimed!=null&&i<claimed.length&&claimed[i]) {
              m.setTextColor(0xff840000);
            }
          }
        }
      }
    } else {
      rewardCont.setVisibility(View.GONE);
    }

    textView = (TextView)questRoot.findViewById(ViewIds.quest_exp);
    // reward.id is shown as the exp amount, and the label is hidden when it is 0 or less.
    textView.setVisibility(reward.id>0 ? View.VISIBLE: View.GONE);
    if (reward.id>0) {
      String strGp = ctx.getString(StringIds.exp_label)+UApp.labelSep(true)+reward.id;

      if (!withLoot&&quest.extraA!=0) {
        SpannableStringBuilder builder = new SpannableStringBuilder(strGp);
        builder.append("\n");

        int nPos = builder.length();
        builder.append(ctx.getString(quest.extraA));

        if (quest.instant) {
          builder.setSpan(new ForegroundColorSpan(0xff5f4aad), nPos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        textView.setText(builder);

      } else {
        textView.setText(strGp);
      }
    }
    // -- /rewards ------------


    // -- Action -- //
    if (quest.rewards==null || withLoot || abort || owner==null || (quest.requiredBit!=-1&&quest.hasFlag(quest.requiredBit))) {
    } else {
      final Object target = o;
      View v = questRoot.findViewById(ViewIds.quest_collect);
      v.setVisibility(View.VISIBLE);
      v.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          // State is checked again at click time, since the dialog may have closed or the quest
          // changed after this view was built.
          if (owner.ctx==null||owner.dlg==null||!quest.isStarted()||!owner.checkFastClick(target)) {
            return;
          }


          if (quest.requiredBit!=-1&&quest.hasFlag(quest.requiredBit)) {
            return;
          }

          LayoutInflater inflater_ = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View dialogBase = inflater_.inflate(LayoutRes.quest_collect_dialog, null);


          TextView m = (TextView)dialogBase.findViewById(ViewIds.quest_prompt);
          m.setText(quest.describe(ctx, false, false, true, false, false, true));

          owner.preloadLootSound();
          final Dialog dialog = DialogUtil.showDialog(ctx, null, false, null, false, false, false, 0, 0, dialogBase, false, DimenRes.guild_dialog_size, false, true, false, "drawable/guildbar");

          dialogBase.findViewById(ViewIds.btn_cancel).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
              dialog.dismiss();
            }
          });


          View button = dialogBase.findViewById(ViewIds.btn_ok);

          // OK stays disabled unless the guild holds the required resources.
          if (Guild.inst.hasResources(quest.rewards, 1)) {
            button.setOnClickListener(new View.OnClickListener(){
              @Override public void onClick(View v){
                dialog.dismiss();

                Guild.Loot loot = Guild.inst.collectQuestReward(quest);

                if (loot!=null) {
                  // For quests 16 and 22 the map is opened full-size if not already. The argument
                  // false skips scheduling the chapter page.
                  boolean bMosaic = Util.isOneOf(quest.id, 16, 22);
                  if (bMosaic) {
                    if (!owner.busy) {
                      owner.toggleMapMode(false);
                    }

                    owner.mapView.spawnActive = true;
                  }
                  owner.showQuestLoot(loot, bMosaic, true);

                } else {
                  owner.updateQuestList(true);
                }
              }
            });
          } else {
            button.setEnabled(false);
          }
        }
      });
    }
    // -- /Action -- //



    View specIcon = questRoot.findViewById(ViewIds.quest_map);
    specIcon.setVisibility(ecmResId==0 ? View.GONE: View.VISIBLE);
    if (ecmResId!=0) {
      ImageView iconView = (ImageView)questRoot.findViewById(ViewIds.quest_map_icon);
      iconView.setImageResource(ecmResId);
      // The map icon jumps to categories only for a live quest 2 with an owner. The flag is set
      // before dismissing.
      if (!withLoot && !preview && quest.id==2 && owner!=null) {
        final Object target = o;

        specIcon.setOnClickListener(new View.OnClickListener(){
          @Override public void onClick(View v) {
            if (owner.checkFastClick(target)) {
              owner.bGotoCategories = true;
              owner.dlg.dismiss();
            }
          }
        });
      }
    }


    final boolean questShown = withLoot||preview;

    ImageView progressBar = (ImageView)questRoot.findViewById(ViewIds.quest_info);
    if (questShown) {
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setImageResource(DrawableRes.quest_done);
      progressBar.setClickable(false);

    } else if (abort||owner==null) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(quest.isSpecial() ? View.VISIBLE: View.GONE);
      if (quest.isSpecial()) {
        // Only special quests get the info button.
        progressBar.setOnClickListener(new QuestClickListener(owner, o, ctx, strTitle, quest, parent, questRoot));
      } else {
        progressBar.setOnClickListener(null);
      }
    }


    BaseActivity.enableSoundFxReqByPref(questRoot);

    return questRoot;
  }

  // page class by its place id
  static Class getPageClass(int id) {
    if (id==4) {
      return ShopPage.class;
    }
    if (id==6) {
      return CauldronPage.class;
    }
    if (id==1) {
      return ExpeditionPage.class;
    }
    if (id==22) {
      return GuildPageDungeon.class;
    }
    if (id==3) {
      return BoursePage.class;
    }
    if (id==17) {
      return GuildPageHall.class;
    }
    return null;
  }

  static void showGuildInfoDialog(Activity activity, boolean bStyled) {
    View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.guild_info_dialog, null);
    view.findViewById(ViewIds.guild_info_extra).setVisibility(View.GONE);
    Dialog dialog = DialogUtil.showDialog(activity, null, false, null, false, false, false, 0, 0, view, false, 0, false, true, false, "drawable/guildbar");
    if (bStyled) {
      DialogUtil.applyStyle(dialog);
    }
  }

  // text about exp left to the next level, or null
  static String getNextLevelText(Context context, int addExp, boolean bShowReady, boolean bOnlyNear) {
    int exp = Guild.inst.getExp();
    // Exp still needed, clamped at 0 so an overshoot never shows as negative. addExp lets callers
    // preview the state after a gain.
    int left = Math.max(Guild.inst.getNextLevelExp() - (addExp + exp), 0);
    String str = null;
    // With bOnlyNear, null unless 2000 or less is left.
    if (bOnlyNear && left>2000) {
      return null;
    }
    if (bShowReady && left==0) {
      str = context.getString(StringIds.level_up_ready);
    } else if (exp<Guild.maxExp) {
      str = context.getString(StringIds.exp_to_next_level) + UApp.labelSep(true) + left;
    }
    return str;
  }

  private static void setupPopup(View view, final BaseActivity activity, final GuildDlg dlg, View anchor, View anchor2, boolean bAlign, int iconResId, final Runnable onIcon, int textResId, boolean bTextEnabled, final Runnable onText) {
    TextView textBtn = null;
    View iconClick;
    View textClick;
    if (iconResId==0 && textResId==0) {
      iconClick = null;
      textClick = null;
    } else {
      view.findViewById(ViewIds.popup_buttons).setVisibility(View.VISIBLE);
      ImageButton button;
      if (iconResId!=0) {
        button = (ImageButton)view.findViewById(ViewIds.popup_icon_btn);
        button.setImageResource(iconResId);
        button.setVisibility(View.VISIBLE);
      } else {
        button = null;
      }
      if (textResId!=0) {
        textBtn = (TextView)view.findViewById(ViewIds.popup_text_btn);
        textBtn.setText(textResId);
        textBtn.setVisibility(View.VISIBLE);
        textBtn.setEnabled(bTextEnabled);
      }
      textClick = textBtn;
      iconClick = button;
    }

    // Button listeners are attached only after the popup exists, because each one dismisses it.
    final PopupWindow popup = createPopup(activity, anchor, anchor2, bAlign, view, dlg);
    if (iconClick!=null) {
      iconClick.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Every popup action resets lastCategoryId to -1.
          GuildDlg.lastCategoryId = -1;
          popup.dismiss();
          Runnable runnable = onIcon;
          if (runnable!=null) {
            runnable.run();
          }
        }
      });
    }
    // A disabled text button gets no listener.
    if (textClick!=null && bTextEnabled) {
      textClick.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuildDlg.lastCategoryId = -1;
          popup.dismiss();
          Runnable runnable = onText;
          if (runnable!=null) {
            runnable.run();
          }
        }
      });
    }
    // a touch anywhere closes the popup
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        GuildDlg.lastCategoryId = -1;
        popup.dismiss();
        // Consumes every touch on the popup body.
        return true;
      }
    });
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // The dismiss time is stored in lastClickMs, and both popup references are cleared so
        // neither outlives the popup.
        GuildDlg.lastClickMs = System.currentTimeMillis();
        GuildDlg owner = dlg;
        if (owner!=null) {
          owner.popupRef = null;
        }
        activity.curPopup = null;
      }
    });
  }

  public static void checkPreloadGuildRwAd() {
    if (!Guild.inst.bInGuild) {
      return;
    }
    // Preloads at most once per 600000 ms (10 min).
    if (!UApp.isElapsed(UApp.inst.lastRwAdPreloadTime, 600000L)) {
      return;
    }
    long rewardTime = UApp.inst.getPrefLong("GUILD_REWARD_TIME", 0L);
    // No preload when no reward time is saved, or once 432000000 ms (5 days) have passed since it.
    if (rewardTime==0L) {
      return;
    }
    if (UApp.isElapsed(rewardTime, 432000000L)) {
      return;
    }
    // Also waits until isElapsedSince reports 1190000 ms since the saved monetize time.
    if (!UApp.isElapsedSince(UApp.inst.getPrefLong("GUILD_MONETIZE_TIME", 0L), 1190000L, true)) {
      return;
    }
    if (!UApp.inst.canLoadRwAd()) {
      return;
    }
    Logger.log("preload rwad");
    UApp.inst.preloadRwAd("1=01665230");
    // The time is recorded only after a preload is actually requested.
    UApp.inst.lastRwAdPreloadTime = System.currentTimeMillis();
  }

  public static void checkShowLvlUp(BaseActivity activity, Runnable runnable) {
    showLvlUpIfNeeded(activity, runnable);
  }

  // switches the map between its preview and the full view
  private void toggleMapMode(boolean bScheduleChapter) {
    // The toggle flips busy and tests the new value: true means the map leaves the preview and
    // opens full-size with input on. False puts it back into limitedLayout as a clickable preview.
    if (busy ^= true) {
      mapView.setOnClickListener(null);
      mapView.setStrIntro(null);
      UApp.inst.setPrefBool("GUILD_MAP_TAPPED", true);
      Guild.inst.checkRespawnTime();
      mapView.setPreview(false);
      showPageView(mapView, true, false);
      mapView.setInput(true, ctx, this);
      refreshLayout();
      if (bScheduleChapter) {
        scheduleChapterPage(true, true, false);
      }
    } else {
      // The animation is cleared and input detached before the map view is moved back into the
      // preview container.
      mapView.clearAnimation();
      mapView.setInput(false, null, null);
      closeSubView(mapView);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      limitedLayout.addView(mapView, params);
      mapView.setPreview(true);
      mapView.setOnClickListener(fastClickListener);
      updateLayout(true);
    }
  }

  public static void dismissCurGuildDlg() {
    // Read once into a local, then cleared after dismissing.
    Dialog dialog = currentDialog;
    if (dialog!=null) {
      dialog.dismiss();
      currentDialog = null;
    }
  }

  // loads the sound on first use and plays it if asked
  private void playSound(int soundResId, boolean bPlay) {
    if (ctx!=null && soundEnabled) {
      if (UApp.inst.isSoundMuted()) {
        return;
      }
      // Created on first use with 4 streams. Each resource is loaded once and its id cached, so a
      // call with bPlay false just preloads.
      if (soundPool==null) {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
      }
      Integer soundId = (Integer)soundIds.get(soundResId);
      if (soundId==null) {
        soundId = soundPool.load(ctx, soundResId, 1);
        soundIds.put(soundResId, soundId);
      }
      // A zero id is never played.
      if (bPlay && soundId.intValue()!=0) {
        soundPool.play(soundId, 1.f, 1.f, 10, 0, 1.f);
      }
    }
  }

  private void toggleMosaicZoom() {
    // Same flip-then-test pattern. The loop below starts from the i declared above and assumes
    // every child of mosaicSwitcher is a GuildMosaicView.
    boolean bZoomed = mosaicZoomed ^= true;
    int i = 0;
    if (bZoomed) {
      showPageView(mosaicSwitcher, false, false);
    } else {
      closeSubView(mosaicSwitcher);
      ViewGroup group = (ViewGroup)rootLayout2.findViewById(ViewIds.mosaic_container);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      group.addView(mosaicSwitcher, params);
      updateLayout(false);
    }
    if (mosaicZoomed) {
      mosaicSwitcher.setBackgroundColor(0xff000000);
    } else {
      mosaicSwitcher.setBackground(null);
    }
    for (; i<mosaicSwitcher.getChildCount(); i++) {
      ((GuildMosaicView)mosaicSwitcher.getChildAt(i)).setZoomPan(mosaicZoomed);
    }
  }

  private void updateClassInfo() {
    Guild.CLS_DESC desc = guild.getClassDesc();
    if (desc!=null) {
      TextView view = (TextView)rootLayout2.findViewById(ViewIds.class_name);
      String name = ctx.getString(desc.nameRes);
      new SpannableStringBuilder();
      view.setText(name);
      ((TextView)rootLayout2.findViewById(ViewIds.class_title)).setText(ctx.getString(StringIds.class_label) + UApp.labelSep(false) + "\n" + name);
      TextView descView = (TextView)rootLayout2.findViewById(ViewIds.class_desc);
      fillClassDesc(ctx, desc, descView);
    }
  }

  public static String formatHourMinFromSec(int sec, boolean bForceHours) {
    int minutes;
    if (sec==0) {
      minutes = 0;
    } else {
      // Rounds seconds up to whole minutes, e.g. 61 s gives 2 min, 60 s gives 1 min and 3661 s
      // gives 62 min, shown as "1:02". Zero stays 0.
      minutes = (sec - 1) / 60 + 1;
    }
    int min = minutes % 60;
    int hours = minutes / 60;
    // Without hours the minutes are padded to width 2, so 5 shows as " 5".
    return hours<=0 && !bForceHours ? String.format(Locale.US, "%2d", Integer.valueOf(min))
        : String.format(Locale.US, "%d:%02d", Integer.valueOf(hours), Integer.valueOf(min));
  }

  public static String formatHourMinSecMS(int ms) {
    int seconds;
    if (ms==0) {
      seconds = 0;
    } else {
      // Rounds milliseconds up to whole seconds, e.g. 1001 ms gives 2 s. 61000 ms shows as " 1:01"
      // and 3600000 ms as "1:00:00".
      seconds = (ms - 1) / 1000 + 1;
    }
    int sec = seconds % 60;
    int minutes = seconds / 60;
    int min = minutes % 60;
    int hours = minutes / 60;
    return hours>0
        ? String.format(Locale.US, "%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(min), Integer.valueOf(sec))
        : String.format(Locale.US, "%2d:%02d", Integer.valueOf(min), Integer.valueOf(sec));
  }

  static GuildPage createPage(Class pageClass) {
    if (pageClass==null) {
      return null;
    }
    try {
      // Needs an accessible no-argument constructor. Any failure yields null.
      return (GuildPage)pageClass.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  private void updateExp(boolean bAnim) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    Spanut.append(builder, ctx.getString(StringIds.exp_label) + UApp.labelSep(true) + guild.getExp());
    String str = getNextLevelText(ctx, 0, false, false);
    if (str!=null) {
      builder.append("\n");
      Spanut.appendScaled(builder, str, 0.875f, false);
    }
    countText.setText(builder);
    updateExpProgress(ctx, bAnim, progressCircle, 0, 0, false, false);
  }

  // true if the group is visible and crosses the scroll view on screen
  private boolean isHeaderOverlappingScroll() {
    View view = expandedGroup;
    boolean bOverlap = false;
    if (view!=null && view.getVisibility()==View.VISIBLE) {
      int[] scrollPos = new int[2];
      scrollView2.getLocationOnScreen(scrollPos);
      int[] groupPos = new int[2];
      expandedGroup.getLocationOnScreen(groupPos);
      int groupBottom = groupPos[1] + expandedGroup.getHeight();
      int scrollTop = scrollPos[1];
      // The two vertical spans intersect, e.g. a group at 100..300 and a scroll view at 250..800
      // overlap, but a group ending exactly at 250 does not.
      if (groupBottom>scrollTop && groupPos[1]<scrollTop + scrollView2.getHeight()) {
        bOverlap = true;
      }
    }
    return bOverlap;
  }

    private ValueAnimator animator = null;

    private void refreshPlayerSkills() {
        TextView skillsText = (TextView) rootLayout2.findViewById(ViewIds.Lg);
        fillSkillsText(ctx, Guild.inst.playerSkills, skillsText);
    }

    private Runnable notifyAdapterTask = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
        }
    };

    private BuildingCallback buildingChangeListener = new BuildingCallback() {
        @Override
        public void apply(final Guild.Building b, final int changeType, final boolean skipState) {
            // The building arguments are ignored. Any change triggers the same full refresh of
            // experience text, list, view and loot.
            updateExpText(false);
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            refreshAfterLoot();
        }
    };

    private static void setCountLabel(TextView tv, int count) {
        tv.setText("x" + count);
    }

    private static void setCountAndPercent(TextView tv, int count, int prod) {
        final SpannableStringBuilder s = new SpannableStringBuilder("x" + count);
        // The production figure is appended dimmed (alpha 0xB0) and at 0.8 size after the count.
        Spanut.appendColored(s, " ("+prod+")", 0xB0181818, 0.8f);
        tv.setText(s);
    }

    public static void initProgrLvl(Context ctx, ProgrBarCircle pb, int direction, int progr_clr, int txt_color) {
        pb.setMode(direction);
        pb.bgColor = 0xff202020;
        pb.trackColor = 0xff505050;
        pb.progressColor = progr_clr;
        pb.setTextColor(txt_color);
    }

    public static void initProgrShip(Context ctx, ProgrBarCircle pb) {
        initProgrLvl(ctx, pb, 4, 0xFF5CA0EB, ctx.getResources().getColor(ColorRes.k));
    }

    public static Drawable instRoundRectGradient(Context ctx) {
        ResDrawable border = new ResDrawable(ctx, DrawableRes.f1, false, 10.f, 0.f, 0);
        border.setOverlay(ctx.getResources().getDrawable(DrawableRes.g1));
        return border;
    };

    private static void setBuildingLevelText(TextView tv, Guild.Building b) {
        // Custom-production buildings show no count at all.
        if (b.hasCustomProduction()) {
            tv.setText("");
            return;
        }
        // During a worker shortage the upkeep cost is shown in place of the production time.
        setCountLabel(tv, b.isWorkerShortage() ? b.getUpkeepCost() : b.productionTime);
    }

    private void animateExpand(boolean expand) {
        // Cancel in-flight animation if any
        if (animator != null) {
            // cancel() also fires onAnimationEnd of the old animator. That resets heights and
            // translation before this run reads them, so two animators never write the same layout
            // params.
            animator.cancel();
            animator = null;
        }

        setStatusIcon(expand);

        // Make content visible before measurements & layout
        setInfoVisible(true);

        // Measure target height for content
        final int targetH;
        if (expand) {
            // The content is measured at the empty view's inner width with a height cap of 4000dp
            // (12000px at density 3). Without the cap an AT_MOST spec could not bound a very tall
            // panel.
            int w = emptyView.getWidth()
                    - emptyView.getPaddingLeft()
                    - emptyView.getPaddingRight();
            int wSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec((int) (4000 * density), View.MeasureSpec.AT_MOST);
            rootView.measure(wSpec, hSpec);
            targetH = rootView.getMeasuredHeight();
            // ensure rootView has final bounds before the animation starts
            rootView.layout(0, 0, rootView.getMeasuredWidth(), targetH);
        } else {
            // When collapsing, the panel's current height is the starting size, so no re-measure
            // is needed.
            targetH = rootView.getHeight(); // current height
        }

        // Compute start/end values
        final int fullH = bottomBar.getTop();
        final int btnH = bottomBar.getHeight();
        // The content is never shorter than the bottom bar, so the collapsed end height never
        // exceeds the expanded one.
        final int contentH = Math.max(btnH, targetH);
        ViewGroup.MarginLayoutParams rootLp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        // Margins are included: top 8 + content 300 + bottom 8 gives 316.
        final int outerH = rootLp.topMargin + contentH + rootLp.bottomMargin;

        final int startH_empty = expand ? btnH : outerH;
        final int endH_empty = expand ? outerH : btnH;
        final int startY = expand ? -fullH : 0;
        final int endY = expand ? 0 : -fullH;

        // Keep layout from fighting animation
        rootLp.height = contentH;
        rootView.requestLayout();
        ((ViewGroup.MarginLayoutParams) emptyView.getLayoutParams()).height = startH_empty;
        emptyView.requestLayout();

        // Animate
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float t = (float) a.getAnimatedValue();
                // Y shift
                float y = Util.lerp(startY, endY, t);
                rootView.setTranslationY(y);
                // emptyView height
                int eh = (int) Util.lerp(startH_empty, endH_empty, t);
                // Height is set and re-laid out every frame, in step with the translation.
                emptyView.getLayoutParams().height = eh;
                emptyView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restore sane params after animation
                rootView.setTranslationY(0f);
                // WRAP_CONTENT is restored for both views so later content changes resize them
                // normally.
                rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootView.requestLayout();
                emptyView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                emptyView.requestLayout();

                // This runs after both expand and collapse, so with the preference on the info
                // part is hidden again once the motion ends.
                if (UApp.app.getPrefBool("GU_COLLAPSE_LVL", false))
                    setInfoVisible(false);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    private static void fillSkillsText(final Context ctx, final Guild.SKILL[] playerSkills, TextView skillsText) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (Guild.SKILL sk : playerSkills) {
            // Skills at level 0 or below are left out entirely.
            if (sk.curLevel <= 0)
                continue;
            if (sb.length() > 0) {
                // The blank-line separator is shrunk to 3dp so entries are only slightly spaced
                // apart.
                sb.append("\n\n");
                sb.setSpan(new AbsoluteSizeSpan(3, true), sb.length()-2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(ctx.getString(sk.nameId));
            // Level 1 shows the bare name. The number appears only from level 2.
            if (sk.curLevel > 1)
                sb.append(" (" + sk.curLevel + ")");
        }
        skillsText.setText(sb);
        // The view is hidden when no skill has a level.
        skillsText.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindGroupToggle(final View toggle, View altToggle, final ViewGroup group, final Runnable onDone) {
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Direction comes from the group's current visibility, so repeated clicks
                // alternate.
                boolean expand = group.getVisibility() != View.VISIBLE;
                animateGroupScrollToggle(toggle, group, expand, onDone);
            }
        });
        if (altToggle != null) {
            // the second toggle only expands; on an open group it scrolls to it
            altToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean expand = group.getVisibility() != View.VISIBLE;
                    if (expand)
                        animateGroupScrollToggle(toggle, group, expand, onDone);
                    else
                        scrollToView(toggle, group);
                }
            });
        }
    }

    private void fillStatsText() {
        final String idx_c = UApp.getSeparator(true), idx_c2 = UApp.getSeparator(false);
        TextView statsText = (TextView) rootLayout2.findViewById(ViewIds.Og);

        int iconSize = (int)(20 * this.density), iconSizeSm = (int)(16 * this.density);
        int subBlgIndent = (int)(34 * this.density), subPanelIndent = (int)(16 * this.density);
        int sublvlIndent = (int)(70 * this.density);
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Spanut.appendIcon(ctx, sb, DrawableRes.j8, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.v9) + idx_c + guild.getLvl());
        sb.append("\n");

        Spanut.appendIcon(ctx, sb, DrawableRes.Fa, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.p4) + idx_c + guild.getExp());
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.P1, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.Ob) + idx_c + guild.stats.questOfDay);
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.Aa, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.p) + idx_c + guild.stats.questWanted);
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.Z6, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.o4) + idx_c + guild.stats.expeditions);
        // Index i is shown as level i+1, and index 4 gets its own label. An icon is added only
        // where iconIds has an entry, so a longer counts array still renders.
        for (int i = 0; i < guild.stats.levelCounts.length; ++i)
            if (guild.stats.levelCounts[i] > 0) {
                sb.append("\n");
                int start2 = sb.length();
                if (i < Guild.iconIds.length) {
                    Spanut.appendIcon(ctx, sb, Guild.iconIds[i], iconSize, 0);
                    sb.append(" ");
                }
                if (i == 4)
                    sb.append(ctx.getString(StringIds.D1));
                else
                    sb.append(ctx.getString(StringIds.v9) + " " + (i+1));
                sb.append(idx_c + guild.stats.levelCounts[i]);
                sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.x5, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.Kd) + idx_c + guild.stats.shipTaskSum());
        if (guild.stats.shipTaskQuarters > 0) {
            sb.append(" (");
            Spanut.appendIcon(ctx, sb, DrawableRes.Pa, iconSizeSm, 0);
            // Quarters are shown as a whole number plus a fraction glyph: 7 gives "1 ¾", 2 gives
            // "½", 4 gives "1".
            int whole = guild.stats.shipTaskQuarters / 4,  rem = guild.stats.shipTaskQuarters % 4;
            if (whole > 0) sb.append(String.valueOf(whole));
            if (whole > 0 && rem > 0) sb.append(" ");
            if (rem > 0) sb.append(rem == 1 ? "\u00bc" : (rem == 2 ? "\u00bd" : "\u00be"));
            sb.append(")");
        }
        for (int i = 0; i < guild.stats.shipTaskCounts.length; ++i) {
            // SORT_ORDER maps display position to slot index, so it must be at least as long as
            // shipTaskCounts.
            int ci = Guild.SORT_ORDER[i];
            if (guild.stats.shipTaskCounts[ci] > 0) {
                sb.append("\n");
                int start2 = sb.length();
                Spanut.appendIcon(ctx, sb, Guild.inst.shipTaskSlots[ci].iconId, iconSize, 0);
                sb.append(" ");
                sb.append(ctx.getString(guild.shipTaskSlots[ci].nameId) + idx_c + guild.stats.shipTaskCounts[ci]);
                sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        int expeditionsTotal = guild.stats.caravanCitySum(false);
        if (expeditionsTotal > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.Z5, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.y1) + idx_c + expeditionsTotal);
            for (int i = 0; i < guild.stats.caravanCityCounts.length; ++i) {
                if (guild.stats.caravanCityCounts[i] > 0) {
                    sb.append("\n");
                    int start2 = sb.length();
                    Spanut.appendIcon(ctx, sb, Guild.inst.caravanCities[i].getIconId(), iconSize, 0);
                    sb.append(" ");
                    sb.append(ctx.getString(guild.caravanCities[i].nameId) + idx_c + guild.stats.caravanCityCounts[i]);
                    sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
        }

        int airshipsTotal = guild.stats.airshipCitiesSum();
        if (airshipsTotal > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.s5, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.d0) + idx_c + airshipsTotal);
            for (int i = 0; i < guild.stats.airshipCityCounts.length; ++i) {
                if (guild.stats.airshipCityCounts[i] > 0) {
                    sb.append("\n");
                    int start2 = sb.length();
                    Spanut.appendIcon(ctx, sb, Guild.inst.airshipCities[i].getIconId(), iconSize, 0);
                    sb.append(" ");
                    sb.append(ctx.getString(guild.airshipCities[i].nameId) + idx_c + guild.stats.airshipCityCounts[i]);
                    sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.d6, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.H1) + idx_c + guild.stats.cauldronUsed);

        if (guild.stats.scriptoriumCount > 0) {
            sb.append("\n");
            appendStatsText(ctx, sb, iconSize, iconSize, false, false);
        }

        int seedsSum = guild.stats.magicSeedSum();
        if (seedsSum > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.s7, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.R1) + idx_c + seedsSum);
        }

        if (guild.stats.cometCount > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.e7, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.f7) + idx_c + guild.stats.cometCount);
        }
        // Unlocked technologies
        int tech_count = 0;
        // Buildings with a null technologies list contribute nothing.
        for (Guild.Building b : guild.buildings)
            if (b.technologies != null)
                for (Guild.Technology tech : b.technologies)
                    if (b.isTechUnlocked(tech.id))
                        ++tech_count;
        if (tech_count > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.X9, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.Yf) + idx_c + tech_count);
        }
        int sumProjectLvl = guild.getProjectLevelSum();
        if (sumProjectLvl > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.n9, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.Ab) + idx_c + sumProjectLvl);
        }

        if (!guild.stats.itemsInvested.items.isEmpty()) {
            sb.append("\n\n" + ctx.getString(StringIds.m6) + idx_c2);
            appendInventoryItems(sb, guild.stats.itemsInvested, idx_c, iconSize, subPanelIndent);
        }
        // Dungeon (section)
        Guild.Building bLevel = Guild.inst.getBuilding(22);
        // The whole dungeon section appears only once building 22 is built.
        if (bLevel.builtLvl > 0) {
            sb.append("\n\n");
            sb.append(" " + ctx.getString(StringIds.Q3) + idx_c2);
            int sectionStart = sb.length();
            {
                // Row -1 is the extra row for levels 15 and up. Rows 0..4 show three levels each
                // (i*3+x), e.g. row 2 shows levels 6, 7, 8, covering 0..14.
                for (int i = -1; i < 5; ++i) {
                    int lineStart;
                    if (i == -1) {
                        // The extra row appears only if level 15 is revealed. Within it, levels
                        // 15..18 stop at the first unrevealed one.
                        if (!guild.isForestLvlRevealed(15))
                            continue;

                        sb.append("\n");
                        lineStart = sb.length();

                        // special line: levels from 15 on, while revealed
                        for (int lvl = 0; lvl < 4; ++lvl) {
                            int curTierLvl = 15 + lvl;
                            if (!guild.isForestLvlRevealed(curTierLvl))
                                break;
                            if (lvl > 0)
                                sb.append(" \t");
                            Spanut.appendFilteredIcon(ctx, sb, DrawableRes.i7, iconSize, 0, Guild.filterForTier(curTierLvl));
                            sb.append(" " + guild.stats.getDngLevel(curTierLvl));
                        }
                    } else {
                        // highest level in tier
                        sb.append("\n");
                        lineStart = sb.length();
                        for (int x = 0; x < 3; ++x) {
                            if (x > 0)
                                sb.append(" \t");
                            Spanut.appendFilteredIcon(ctx, sb, DrawableRes.I6, iconSize, 0, Guild.filterForTier(x));
                            sb.append(" " + guild.stats.getDngLevel(i * 3 + x));
                        }
                    }
                    // Tab stops at 1×, 2× and 3× sublvlIndent line up the " \t"-separated entries
                    // as columns of up to four.
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent * 2), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent * 3), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new LeadingMarginSpan.Standard(subPanelIndent), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The 17sp size applies only to the tier rows. The summary lines appended below keep
            // the default size.
            sb.setSpan(new AbsoluteSizeSpan(17, true), sectionStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.Bg) + idx_c + guild.stats.totalDngLevels(false), iconSize, subPanelIndent);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.u3) + idx_c + guild.stats.dngRunCount, iconSize, subPanelIndent);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.i4) + idx_c + guild.stats.dngWinCount, iconSize, subPanelIndent);
            if (guild.stats.dngPersonsRescued > 0)
                appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.ib) + idx_c + guild.stats.dngPersonsRescued, iconSize, subPanelIndent);
            appendIconLine(ctx, sb, DrawableRes.E8, null, ctx.getString(StringIds.da) + idx_c + guild.stats.dngTotalMP, iconSize, subPanelIndent);
            int xpSum = 0;
            // This sums the experience of every hero in the global instance.
            for (int i = 0; i < Guild.inst.heroes.length; ++i)
                xpSum += Guild.inst.heroes[i].getExp();
            appendIconLine(ctx, sb, DrawableRes.U7, null, ctx.getString(StringIds.p4) + idx_c + xpSum, iconSize, subPanelIndent);

            int valor = guild.getValor();
            if (valor > 0)
                appendIconLine(ctx, sb, DrawableRes.xa, null, ctx.getString(StringIds.Zj) + idx_c + valor, iconSize, subPanelIndent);
        }

        // Items Looted:
        sb.append("\n\n" + UApp.formatHeading(ctx.getString(StringIds.I9)) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsLooted, idx_c, iconSize, subPanelIndent);

        // Items Crafted:
        sb.append("\n\n" + ctx.getString(StringIds.C4) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsCrafted, idx_c, iconSize, subPanelIndent, 22, 23);

        sb.append("\n\n" + ctx.getString(StringIds.e3) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsCrafted, idx_c, iconSize, subPanelIndent,
                4, 5, 17, 24, 15);

        // Items Used:
        sb.append("\n\n" + ctx.getString(StringIds.p6) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsUsed, idx_c, iconSize, subPanelIndent);

        sb.append("\n\n");
        // Dates follow the app's chosen language rather than the device locale.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, new Locale(UApp.app.getLangCode()));
        sb.append(ctx.getString(StringIds.w5) + idx_c2 + "\n");
        int start2 = sb.length();
        // stored as unsigned seconds
        sb.append(dateFormatter.format(new Date((guild.bonusPoints2 & 0xffffffffL) * 1000L)));
        sb.setSpan(new LeadingMarginSpan.Standard(subPanelIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        statsText.setText(sb);
    }

    static PopupWindow showPopupAt(BaseActivity a, View target, View container, boolean bldExchange, View container2, GuildDlg dlg) {
        PopupWindow bldBuffPopup = new PopupWindow(container2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measure to know exact size
        container2.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The popup is not focusable but dismisses on outside touches, so the dialog beneath keeps
        // input focus.
        bldBuffPopup.setFocusable(false);
        bldBuffPopup.setTouchable(true);
        bldBuffPopup.setOutsideTouchable(true);
        bldBuffPopup.setAnimationStyle(Styles.h);
        float d = a.getResources().getDisplayMetrics().density;

        int grandHeight = container.getRootView().getHeight();
        int[] tloc = new int[2];
        int[] rloc = new int[2];
        target.getLocationOnScreen(tloc);
        if (bldExchange)
            container.getLocationOnScreen(rloc);

        int gap = (int)(20 * d);
        int vgap = (int)(8 * d);

        // The popup's left edge starts gap pixels left of the target.
        int x = tloc[0] - rloc[0] - gap;
        // With Gravity.BOTTOM, y is measured up from the bottom edge, which puts the popup's
        // bottom vgap above the target's top. Example: root height 2000, target top 1200, density
        // 2 (vgap 16) gives y = 2000 - 1184 = 816. rloc stays {0,0} unless bldExchange, so
        // otherwise raw screen coordinates are used.
        int y = grandHeight - (tloc[1] - rloc[1] - vgap); // just above the target
        bldBuffPopup.showAtLocation(container, Gravity.BOTTOM | Gravity.LEFT, x, y);
        // Both references are weak, so holding the popup here does not keep it alive after it is
        // dismissed.
        if (dlg != null)
            dlg.popupRef = new WeakReference<>(bldBuffPopup);
        a.activePopup = new WeakReference<>(bldBuffPopup);
        return bldBuffPopup;
    }

    static void updateBuildingSlot(BaseActivity a, GuildDlg dlg, View container, boolean bldExchange, ProgrBarrel talentBarrel, Guild.Building b, boolean alwaysShowBuffIcon, boolean skipState, Runnable onDone) {
        final boolean isActive = !skipState && b.hasActiveItem();
        final boolean isExchange = !skipState && !isActive && alwaysShowBuffIcon && b.hasExchangeOffer();
        final boolean viisble = isActive || isExchange;
        float prof = isActive ? b.getProgress() : 0.f;
        // Dedupe tag: item id and progress step, or a fixed state code
        final int state = isActive ? (((int)(50.f * prof) << 16) | b.itemId) : (isExchange ? -3 : -2);
        final Object o = talentBarrel.getTag();
        // A missing or non-Integer tag reads as -1, which matches neither -2 nor -3, so the first
        // call after a slot is created always draws it.
        final int s = o instanceof Integer ? (Integer)o : -1;
        // This runs before the dedupe return, so the selected building's shared row keeps updating
        // even when this slot has nothing new to show.
        if (sharedRowLayout != null && selectedBuilding != null)
            bindBuildingProgress(sharedRowLayout, selectedBuilding);
        if (state == s) {
            return; // no visual change needed
        }
        // Update tag
        talentBarrel.setTag(state);
        // INVISIBLE rather than GONE keeps the slot's space, so neighbouring views do not shift as
        // buffs come and go.
        talentBarrel.setVisibility(viisble ? View.VISIBLE : View.INVISIBLE);
        if (!viisble)
            return;
        if (isExchange) {
            // An exchange offer shows a full icon (progress 1). Type 24 uses a different icon from
            // every other building type.
            talentBarrel.setIconProgress((b.typeId == 24) ? DrawableRes.h6 : DrawableRes.O5, 1.f);
        } else {
            Guild.ITM_DESC idc = Guild.itmDescMap.get(b.itemId);
            // An item id with no descriptor entry falls back to icon id 0 instead of failing.
            talentBarrel.setIconProgress(idc != null ? idc.icoId : 0, prof);
        }
        talentBarrel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor2) {
                showBldBuffPopup(a, dlg, talentBarrel, container, bldExchange, b, onDone);
            }
        });
    }
    boolean shown;
    ArrayList pageStack = new ArrayList<>();
    private ViewGroup bottomContainer;
    /**
     * Full refresh that also redraws the map. It is passed to bindBuildingRow as both r1 and r2.
     */
    private Runnable action2 = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            mapView.invalidate();
        }
    };
    private Runnable action = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
        }
    };
    /**
     * Rebinds the list only, without refreshing the dialog.
     */
    private Runnable notifyAction = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
        }
    };

    abstract static class BuildingAction2 {
        public abstract void onLoot(Guild.Building building, int index, int count, Guild.Loot loot);

		public abstract void onBuildingAction(Guild.Building building, int itemId, int count, Guild.Loot loot);
}

    /**
     * A resId of 0 means there is nowhere to attach the info, and nothing happens. The inflated
     * view is tagged "stub".
     */
    private void addProductionInfo(int plotType, View v1, View v2, int resId) {
        Guild.Building ghall;
        if (resId == 0) {
            return;
        }
        ViewGroup vg = rootLayout.findViewById(resId);
        ViewGroup v = (ViewGroup) inflater.inflate(LayoutRes.t0, vg, false);
        v.setTag("stub");
        vg.addView(v);
        Guild.BuildBonus ghData = Guild.getFarmPlot(plotType);
        if (ghData.descRes != 0) {
            TextView tv = v.findViewById(ViewIds.Md);
            tv.setVisibility(View.VISIBLE);
            String text = ctx.getString(ghData.descRes);
            tv.setText(text);
        }

        String s;
        // Plot type 11 lists every building in LEVEL_STEPS with its level count. Other types list
        // only the building matching the bonus, with a level suffix only when maxLevel is above 1.
        if (plotType == 11) {
            s = ctx.getString(StringIds.Vc) + UApp.colonSep(false) + "\n";
            s = s + ctx.getString(StringIds.v9) + UApp.colonSep(true) + "80\n";
            for (int lvl : Guild.LEVEL_STEPS) {
                ghall = Guild.inst.getBuilding(lvl);
                s = s + ghall.getLevelName(ctx, false);
                s = s + " " + Guild.getLvlShortStr(ctx, ghall.levels.length) + "\n";
            }
            s = s + ctx.getString(StringIds.Yf) + UApp.colonSep(true) + "15";
        } else {
            s = ctx.getString(StringIds.ta) + UApp.colonSep(false) + "\n";
            ghall = guild.getBuildingFor(ghData);
            if (ghall != null) {
                s = s + ghall.getLevelName(ctx, false);
                if (ghData.maxLevel > 1) {
                    s += " " + Guild.getLvlShortStr(ctx, ghData.maxLevel);
                }
            }
        }
        TextView tv = v.findViewById(ViewIds.Cd);
        tv.setText(s);

        setupToggle(v1, v2, v, null);
    }

	/**
	 * A stack entry holds either a page or a raw view, never both. pushEntry keeps the page when
	 * it is non-null and ignores the view.
	 */
    static class PageEntry
    {
        GuildPage page;
        View view;
}

    /**
     * A buffId of 0, or one not in the map, clears the barrel; the timer text is set either way.
     */
    static void bindBuildingProgress(LinearLayout row, Guild.Building bld) {
        ProgrBarrel prb = row.findViewById(ViewIds.V9);
        TextView progrText = row.findViewById(ViewIds.Wf);
        Guild.ITM_DESC idd = bld.buffId != 0 ? Guild.itmDescMap.get(bld.buffId) : null;
        if (idd != null) {
            prb.setItem(idd.icoId, bld.getProgressRatio());
        } else {
            prb.clear();
        }

        progrText.setText(GuildDlg.formatHourMinSecMS(bld.remainingMs));
    }

    /**
     * With collect1EnabledIncomeOnly set, this only probes: it returns true as soon as anything is
     * collectible and collects nothing. In every other case it returns false.
     */
    private boolean collectLoot(boolean collect1EnabledIncomeOnly, boolean fridayColAll, ArrayList collectFilt) {
        ArrayList<Guild.Building> originalIncomeBlds = null;

        Guild.Loot loot = new Guild.Loot();
        if (!collect1EnabledIncomeOnly && !fridayColAll) {
            originalIncomeBlds = new ArrayList<>();
        }

        Guild.Tally tallyIn = new Guild.Tally();

        boolean res = false;
        int tallyTs = 0;
        // Three production slots. A takeLoot result of 1 means something was collected; -1 adds
        // the slot's tally weight to the upkeep total.
        for (int k = 0; k < 3; ++k) {
            if (!Guild.inst.canProduce(k))
                continue;
            if (collect1EnabledIncomeOnly)
                return true;
            int r = takeLoot(k, fridayColAll, tallyIn, loot);
            if (r == 1)
                res = true;
            else if (r == -1)
                tallyTs += tallyIn.weight;
        }

        Guild.DonateOutput donate = new Guild.DonateOutput();
        Guild.Building incomeBldWithMaxUp = null;
        for (Guild.Building bld : Guild.inst.buildings) {
            if (bld.isIdle())
                continue;

            // Only buildings that are not idle, report a worker shortage and are not upgrading are
            // collected.
            if (!bld.isWorkerShortage() || bld.isUpgrading()) {
                continue;
            }
            if (collect1EnabledIncomeOnly)
                return true;

            // A non-null filter restricts collection to the listed buildings.
            if (collectFilt != null) {
                if (!collectFilt.contains(bld))
                    continue;
            }

            boolean collected = false;
            if (bld.isFactory()) {
                Guild.Loot loot2 = Guild.inst.collectFactoryLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    res = true;
                    collected = true;
                }
            }
            else if (bld.isHarbor()) {
                Guild.Loot loot2 = Guild.inst.collectCaravanLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    if (loot2.bCaravanRobbedOrHeroDie)
                        loot.bCaravanRobbedOrHeroDie = true;
                    res = true;
                    collected = true;
                }
            }
            else if (bld.isLimited()) {
                Guild.Loot loot2 = Guild.inst.collectBuildingLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    res = true;
                    collected = true;
                }
            }
            else {
                int itemType = bld.activeRequirement.baseBits;
                int itemCount = Guild.inst.collectProduction(bld, ctx, fridayColAll, donate);
                if (itemCount > 0) {
                    Guild.Item item = loot.items.addItem(itemType, itemCount);
                    // In this mode the donation bonus is added and the item is locked.
                    if (fridayColAll) {
                        loot.bonus += donate.value;
                        item.bLocked = true;
                    }
                    res = true;
                    collected = true;
                } else if (!fridayColAll) {
                    // Nothing was produced: sum up what the upkeep would cost
                    int upkeep = bld.getUpkeepCost();
                    if (upkeep > 0) {
                        Guild.ITM_DESC itemDesc = Guild.itmDescMap.get(bld.activeRequirement.baseBits);
                        tallyTs += upkeep * itemDesc.price;
                        // The list is non-null here: it is only null when a flag is set, and
                        // fridayColAll is excluded and collect1EnabledIncomeOnly has already
                        // returned.
                        originalIncomeBlds.add(bld);
                    }
                }
            }
            // Only the first special building that yielded something is reported, and not in
            // fridayColAll mode.
            if (collected && !fridayColAll && bld.isSpecial && incomeBldWithMaxUp == null)
                incomeBldWithMaxUp = bld;
        }

        if (collect1EnabledIncomeOnly)
            return false;

        if (res) {
            // Quest loot is collected only when something else was collected.
            Guild.Loot questLoot = guild.collectQuestLoot(true, true, ctx);
            if (questLoot != null)
                loot.add(questLoot);

            mapView.invalidate();
            buildingAdapter.notifyDataSetChanged();
            updateExpText(false);
            fillStatsText();
            refresh(false);
            updateQuestList(false);
            // In fridayColAll mode without quest loot, no loot dialog appears and the refresh runs
            // at once. Otherwise it waits for the dialog to be dismissed.
            if (fridayColAll && questLoot == null) {
                refreshAfterLoot();
            } else {
                new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.COLLECT_ALL, null, loot, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refreshAfterLoot();
                    }
                });
            }

            if (!fridayColAll && incomeBldWithMaxUp != null) {
                Guild.inst.ghallReportCollect(incomeBldWithMaxUp.type, true);
            }

            playCollectSound();
        } else if (!fridayColAll && tallyTs > 0) {
            showNotifyDialog(tallyTs, originalIncomeBlds);
        }
        return false;
    }

    private boolean rebuildBuildingList(boolean invokerIsClick) {
        if (buildingContainer == null || buildingContainer.getVisibility() != View.VISIBLE)
            return false;

        boolean changed = false;

        // Rows are rebuilt from scratch when the number of BuildingRow-tagged children differs
        // from the number of eligible buildings. Untagged rows do not count.
        boolean bCreate = buildingContainer.getChildCount() == 0;

        int cntReq = 0;
        for (Guild.Building bld : guild.buildings) {
            if (bld.meetsRequirement())
                ++cntReq;
        }
        if (!bCreate) {
            int cntReq2 = 0;
            for (int k = 0, cnt = buildingContainer.getChildCount(); k < cnt; ++k) {
                View v = buildingContainer.getChildAt(k);
                if (v.getTag() instanceof BuildingRow) {
                    ++cntReq2;
                }
            }
            if (cntReq != cntReq2) {
                buildingContainer.removeAllViews();
                bCreate = true;
            }
        }

        boolean fuelAllowed = Guild.inst.isBldBuffsExist(0);
        boolean skipAllowed = Guild.inst.isBldBuffsExist(24);

        // Many rows get a tighter vertical padding.
        int vPad = -1;
        if (bCreate) {
            int nReg = cntReq;
            int N_massScale = 7;
            if (nReg >= N_massScale) {
                vPad = (int) (density * N_massScale);
            }
        }

        // Rows shown above the regular buildings.
        int viewIdx = 0;
        for (int k = 2; k >= 0; --k) {
            if (syncFoundingView(k))
                ++viewIdx;
        }
        if (hasExtraRow())
            viewIdx++;

        int viewIdx2 = viewIdx;
        for (int k = 0; k < guild.buildings.length; ++k) {
            Guild.Building bld = guild.buildings[k];
            if (!bld.meetsRequirement())
                continue;
            ViewGroup v2;
            if (bCreate) {
                v2 = (ViewGroup) inflater.inflate(LayoutRes.E0, null);
                {
                    ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(-1, -2);
                    buildingContainer.addView(v2, mp);
                }
                // Every row that has something above it gets the top margin.
                if (viewIdx2 > 0) {
                    float dp8 = ctx.getResources().getDimension(DimenRes.S);
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v2.getLayoutParams();
                    mp.topMargin = (int) dp8;
                }
                TextView tv = v2.findViewById(ViewIds.ve);
                tv.setText(bld.getLevelName(ctx, true));
                if (vPad != -1) {
                    v2.setPadding(v2.getPaddingLeft(), vPad, v2.getPaddingRight(), vPad);
                }
                BaseActivity.enableSoundFxReqByPref(v2);
            }
            else {
                v2 = (ViewGroup) buildingContainer.getChildAt(viewIdx2);
            }
            // The result is the OR over all rows of bindBuildingRow's needs-check flag.
            changed |= bindBuildingRow(ctx, this, false, this, this, v2, bld, true, invokerIsClick, fuelAllowed, skipAllowed, action2, action2, lootListener, buildingChangeListener, notifyAction, action, false);
            ++viewIdx2;
        }
        return changed;
    }

    /**
     * Hides the list and the view of the page just below the top of the stack.
     */
    private void showBuildingPage() {
        anchorView.setVisibility(View.GONE);

        scrollView2.setVisibility(View.GONE);
        headerView3.setVisibility(View.VISIBLE);

        if (pageStack.size() >= 2) {
            ArrayList list = this.pageStack;
            PageEntry prev = (PageEntry) list.get(list.size() - 2);
            if (prev.view != null) {
                prev.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View holder kept in the row's tag. A selectedIndex of -1 matches no mode, so the first bind
     * always does a full build.
     */
    static class BuildingRow {
        LinearLayout container;
        TextView levelText;
        ProgrBarRRect progressBar;
        TextView nameText;
        TextView countText;
        View actionButton;
        View badgeView;
        ProgrBarrel barrel;
        int selectedIndex = -1;
        int iconId = 0;

        {
            selectedIndex = -1;
            iconId = 0;
        }

        LinearLayout icons;
        TextView title;
        ProgrBarRRect progress;
        TextView timeLabel;
        TextView infoLabel;
        View actionView;
        View extraView;
        int buildingId = -1;
        int state = 0;
}

    /**
     * Binds one building row, caching its views and last state in a BuildingRow tag. It returns
     * whether the row is in a timed or upgrading state. It returns false when production has
     * started without an active requirement.
     */
    static boolean bindBuildingRow(BaseActivity ctx,
                                   GuildDlg gdlg,
                                   boolean doSkipUpdate,
                                   GuildDlg dlg,
                                   Object tag,
                                   ViewGroup row,
                                   Guild.Building bld,
                                   boolean useCount,
                                   boolean doSkipUpdate2,
                                   boolean flag2,
                                   boolean flag3,
                                   Runnable r1,
                                   Runnable r2,
                                   BuildingAction2 buildingListener,
                                   BuildingCallback buildingChangeLis,
                                   Runnable r5,
                                   Runnable runnableAbst,
                                   boolean collectBuildingPage) {
        boolean idle = bld.isWorkerShortage();
        boolean occupied = bld.isActiveWithTimer();
        boolean collected = occupied && (bld.isMarked());
        boolean urgentAttn = occupied && !collected && bld.isUrgent();

        // Row state; when it has not changed only the progress and level texts are refreshed.
        int bdMode;
        if (useCount && bld.isIdle())
            bdMode = 4;
        else if (useCount && bld.isUpgrading()) {
            if (bld.upgradeMode != 0)
                bdMode = 31;
            else
                bdMode = 3;
        } else if (idle) {
            if (occupied) {
                bdMode = 21;
            } else {
                bdMode = 2;
            }
        }
        else if (occupied) {
            if (collected)
                bdMode = 12;
            else if (urgentAttn)
                bdMode = 11;
            else
                bdMode = 1;
        } else
            bdMode = 0;

        Object viewTag = row.getTag();
        BuildingRow inst;
        if (viewTag == null) {
            inst = new BuildingRow();
            row.setTag(inst);
            inst.container = row.findViewById(ViewIds.S9);
            inst.levelText = row.findViewById(ViewIds.Q9);
            inst.progressBar = row.findViewById(ViewIds.ia);
            inst.nameText = row.findViewById(ViewIds.Wf);
            inst.countText = row.findViewById(ViewIds.Of);
            inst.actionButton = row.findViewById(ViewIds.o0);
            inst.badgeView = row.findViewById(ViewIds.j0);
            inst.barrel = row.findViewById(ViewIds.X9);
            // State-dependent visibility is applied below when the state changes.
        } else {
            inst = (BuildingRow) viewTag;
        }

        // Type 24 uses flag3; rebuildBuildingList passes skipAllowed there, and fuelAllowed as
        // flag2 for the others.
        if (!doSkipUpdate)
            updateBuildingSlot(ctx, dlg, gdlg.rootLayout, false, inst.barrel, bld, bld.type == 24 ? flag3 : flag2, false, runnableAbst);
        // Idle and upgrading rows show a fixed state icon with progress instead of products.
        boolean v = Util.isAnyOf3(bdMode, 3, 31, 4);

        boolean needsNetCheck = Util.isAnyOf5(bdMode, 1, 11, 21, 3, 31);
        int resItemId = 0;
        // The icon id is part of the row's cache key, so switching product or custom production
        // forces a full rebuild.
        if (!v && bld.isStarted2()) {
            Guild.BuildRequirement br = bld.activeRequirement;
            if (br != null) {
                resItemId = Guild.itmDescMap.get(br.baseBits).icoId;
                if (occupied && bld.hasCustomProduction()) {
                    if (bld.isFactory())
                        resItemId = Guild.inst.shipTaskSlots[Guild.inst.getCurTierA()].iconId;
                    else if (bld.isHarbor())
                        resItemId = Guild.inst.getCurrentCaravan().getIconId();
                    else if (bld.isLimited())
                        resItemId = Guild.inst.getCurAirship().getIconId();
                }
            }
        }
        // Fast path: the same state and icon as the last bind only refresh progress and level
        // text. State 0 always rebuilds when doSkipUpdate2 is set; rebuildBuildingList passes
        // invokerIsClick there.
        if (bdMode == inst.selectedIndex && ((bdMode != 0) || !doSkipUpdate2) && resItemId == inst.iconId) {
            if ((bdMode == 1 || bdMode == 11 || bdMode == 21) || v) {
                updateRowProgress(inst, bld, v);
            }
            if (bdMode == 2 || bdMode == 21) {
                setBuildingLevelText(inst.levelText, bld);
            }
            return needsNetCheck;
        }

        inst.selectedIndex = bdMode;
        inst.iconId = resItemId;
        // A full rebuild drops all icons before they are recreated for the new state.
        inst.container.removeAllViews();
        inst.container.setOrientation(LinearLayout.HORIZONTAL);

        if (v) {
            int ibx;
            inst.levelText.setVisibility(View.INVISIBLE);
            inst.progressBar.setVisibility(View.VISIBLE);
            inst.nameText.setVisibility(View.VISIBLE);
            inst.countText.setVisibility(View.GONE);
            inst.actionButton.setVisibility(View.GONE);
            inst.badgeView.setVisibility(View.GONE);
            if (bdMode == 4) {
                ibx = DrawableRes.C5;
            } else if (bdMode == 31) {
                ibx = DrawableRes.X9;
            } else {
                ibx = DrawableRes.y9;
            }
            createToolbarItem(ctx, inst.container, ibx, 0, true, false, false);
            updateRowProgress(inst, bld, true);
            return needsNetCheck;
        }

        boolean isCraft = bld.hasCustomProduction();

        // Visibility follows the state. Collected rows show only the count text, running rows show
        // the progress, and the action button appears only on worker shortage.
        inst.levelText.setVisibility(bdMode != 0 && !collected ? (isCraft ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        inst.progressBar.setVisibility(collected ? View.GONE : occupied ? View.VISIBLE : (bdMode == 0 ? View.GONE : View.INVISIBLE));
        inst.nameText.setVisibility(occupied && !collected && !idle ? View.VISIBLE : View.GONE);
        inst.countText.setVisibility(collected ? View.VISIBLE : View.GONE);
        inst.actionButton.setVisibility(idle ? View.VISIBLE : View.GONE);
        inst.badgeView.setVisibility(urgentAttn ? View.VISIBLE : View.GONE);
        // Status 1 from handleUrgent runs r2 and plays the sound; status 2 shows a simple dialog.
        if (urgentAttn) {
            gdlg.preloadCollectSound();
            inst.badgeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ignores repeated taps that come too fast.
                    if (!gdlg.checkFastClick(tag))
                        return;
                    final int status = Guild.inst.handleUrgent(bld);
                    if (status == 1) {
                        if (r2 != null) {
                            r2.run();
                        }
                        gdlg.playCollectSound();
                    } else if (status == 2) {
                        GuildDlg.showSimpleDialog(ctx, collectBuildingPage);
                    }
                }
            });
        }

        if (bld.isStarted2()) {
            if (bld.activeRequirement == null)
                return false;
            createToolbarItem(ctx, inst.container, resItemId, 0, true, false, false);

            setBuildingLevelText(inst.levelText, bld);

            if (collected) {
                SpannableStringBuilder b = new SpannableStringBuilder();
                b.append(ctx.getString(StringIds.mk));
                b.append("\n");
                Guild.GuildLevelSpec bLvl = bld.currentStage();
                if (bLvl != null) {
                    bLvl.describe(ctx, b, (int) (ctx.getResources().getDisplayMetrics().scaledDensity * 20.0f));
                }
                inst.countText.setText(b);
            } else {
                if (occupied) {
                    updateRowProgress(inst, bld, false);
                }

                if (idle) {
                    gdlg.preloadCollectSound();
                    inst.actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!gdlg.checkFastClick(tag))
                                return;

                            gdlg.collectBuilding(bld, ctx, buildingListener, buildingChangeLis, collectBuildingPage);

                            setBuildingLevelText(inst.levelText, bld);
                        }
                    });
                }
            }
        } else if (!bld.isTimedProduct() && (!isCraft || !doSkipUpdate)) {
            // Longest run of unlocked products in one line, and the number of lines.
            boolean hasBreak = false;
            int rowSp = 0;
            int rowSpan = 0;
            int rowCnt = 1;
            for (Guild.BuildRequirement buildRequirement : bld.products) {
                if (!buildRequirement.isLocked() && rowSp < ++rowSpan) {
                    rowSp = rowSpan;
                }
                if (buildRequirement.isPrivileged) {
                    rowCnt++;
                    hasBreak = true;
                    rowSpan = 0;
                }
            }
            LinearLayout pane = inst.container;
            // With breaks, the row container stacks horizontal panes vertically, one pane per
            // line.
            if (hasBreak) {
                pane.setOrientation(LinearLayout.VERTICAL);
                pane = new LinearLayout(ctx);
                pane.setOrientation(LinearLayout.HORIZONTAL);
                pane.setGravity(Gravity.CENTER);
                inst.container.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Compact icons are used on non-large screens when one line holds 6 or more products,
            // or when there are 3 or more lines and doSkipUpdate is false.
            boolean usesQuest = (rowSp >= 6 || !doSkipUpdate && rowCnt >= 3) && !UApp.app.isLargeScreen();
            boolean forceSwDown = false;
            for (Guild.BuildRequirement bd2 : bld.products) {
                // A new line opens just before the product that follows a privileged one. Locked
                // products still set the break, because the flag is set before the lock check.
                if (forceSwDown) {
                    pane = new LinearLayout(ctx);
                    pane.setOrientation(LinearLayout.HORIZONTAL);
                    pane.setGravity(Gravity.CENTER);
                    inst.container.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    forceSwDown = false;
                }
                if (bd2.isPrivileged) forceSwDown = true;

                if (bd2.isLocked()) {
                    continue;
                }

                int iconResId = Guild.itmDescMap.get(bd2.baseBits).icoId;
                Guild.BuildRequirement prod = bd2;
                ToolbarItem item = createToolbarItem(ctx, pane, iconResId, bd2.cap, false, usesQuest, true);
                item.setColorFilter(null);
                item.setTransparent(!prod.isAvailable(bld));
                boolean whenCraft = isCraft;
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!gdlg.checkFastClick(tag)) {
                            return;
                        }

                        // A tap does nothing once production has started.
                        if (bld.isStarted2())
                            return;

                        if (whenCraft) {
                            new GuildDlgBuilding().show(ctx, gdlg, bld, true, r5, null, null, r1, runnableAbst);
                        } else {
                            new ProdItemDlg().show(ctx, gdlg, collectBuildingPage, bld, prod, new Runnable() {
                                @Override
                                public void run() {
                                    if (r1 != null)
                                        r1.run();
                                }
                            });
                        }
                    }
                });
                item.setClickable(true);
            }
        }

        return needsNetCheck;
    }

    private void updateMosaic(int pos)
    {
        // The switcher's child at pos 1 shows currentTab, and its neighbours show the tabs on
        // either side. For example, with currentTab 5, pos 0 gets mosaic 4 and pos 2 gets 6. A
        // child is only reloaded when it holds a different index.
        final int mInd = currentTab + pos - 1;
        GuildMosaicView gmv = (GuildMosaicView) mosaicSwitcher.getChildAt(pos);
        if (gmv.getMosaiInd() != mInd) {
            gmv.setMosaic(guild.coins, guild.mosaicInd, guild.bonusLevel, mInd);
        }
    }

    private static DialogOvr overlayDlg;
    private static long lastShowTime;
    private View shortcutsBar;
    private int screenCount;
    private HorizontalScrollView shortcutsScroll;
    private View collapseBtn;
    private ImageView collapseIcon;
    boolean sectionsInited;
    RelativeLayout bgLayout;
    HighlightDrawable highlightDrawable;
    boolean highlightShown;
    View highlightView;
    private GuildAdapter mainAdapter;
    private GuildAdapter sideAdapter;
    private RealViewSwitcher pageSwitcher;
    private View prevArrow;
    private View nextArrow;
    private int screenOffset;
    private ViewGroup buildingsContainer;
    private ViewGroup questsContainer;
    private View shortcutsHolder;
    private View topBar;
    private ObservableScrollView mainScroll;
    private View pageHolder;
    Runnable pendingTask;
    private long savedTime;
    private ViewGroup pageContainer;
    private WeakReference tipRef;
    private ImageView titleIcon;
    private int lastLevel = -1;
    private int lastCookingLvl = -1;
    private View.OnClickListener mapBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GuildDlg dlg = GuildDlg.this;
            // Clicks are ignored while the dialog is busy or when they come too fast.
            if (!dlg.busy && dlg.checkFastClick(dlg)) {
                GuildDlg.this.toggleMapMode(true);
            }
        }
    };
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            GuildDlg.this.refresh(false);
        }
    };
    private Runnable fullRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter is notified before refresh, and the list is invalidated afterwards to
            // redraw rows that did not change size.
            GuildDlg.this.mainAdapter.notifyDataSetChanged();
            GuildDlg.this.refresh(false);
            GuildDlg.this.itemsList.invalidate();
        }
    };
    /**
     * Lists only the quests that report isNormalComplete, in the order of Guild.inst.quests.
     */
    public static class QuestArchievePage extends GuildPage {
        public void prepare() {
            inflate2(LayoutRes.questPageLayout, 16);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) pageView.findViewById(ViewIds.questList);
            for (Guild.Quest quest : Guild.inst.quests) {
                if (quest.isNormalComplete()) {
                    addQuestView(context, null, this, inflater, density, container, quest, null, false, true, null);
                }
            }
        }
}

    private void initSections(boolean changed) {
        // Sections are bound only when refresh reports a level rise.
        if (!changed) {
            return;
        }
        bindToolbarRow(1, ViewIds.btnQuests, ViewIds.shortcutQuests, null, null, ViewIds.questsList, null, new Runnable() {
            @Override
            public void run() {
                // The quest and building containers are looked up lazily, the first time their row
                // runs.
                if (GuildDlg.this.questsContainer == null) {
                    GuildDlg dlg = GuildDlg.this;
                    dlg.questsContainer = (ViewGroup) dlg.rootLayout.findViewById(ViewIds.questsList);
                }
                GuildDlg.this.refreshQuests(true);
            }
        });
        bindToolbarRow(2, ViewIds.btnExpedition, ViewIds.shortcutExpedition, ExpeditionPage.class, null, 0, null, null);
        bindToolbarRow(3, ViewIds.btnDungeon, ViewIds.shortcutDungeon, GuildPageDungeon.class, new ClickGate() {
            @Override
            public boolean canClose() {
                return false;
            }
        }, 0, null, null);
        bindToolbarRow(4, ViewIds.btnBuildings, ViewIds.shortcutBuildings, null, null, ViewIds.buildingsList, null, new Runnable() {
            @Override
            public void run() {
                if (GuildDlg.this.buildingsContainer == null) {
                    GuildDlg dlg = GuildDlg.this;
                    dlg.buildingsContainer = (ViewGroup) dlg.rootLayout.findViewById(ViewIds.buildingsList);
                    dlg.buildingContainer = dlg.buildingsContainer;
                }
                GuildDlg.this.refresh(true);
            }
        });
        bindToolbarRow(5, ViewIds.btnShop, ViewIds.shortcutShop, ShopPage.class, null, 0, null, null);
        bindToolbarRow(6, ViewIds.btnBourse, ViewIds.shortcutBourse, BoursePage.class, null, 0, null, null);
        bindToolbarRow(7, ViewIds.btnCauldron, ViewIds.shortcutCauldron, CauldronPage.class, null, 0, null, null);
        bindToolbarRow(8, ViewIds.btnTavern, ViewIds.shortcutTavern, TavernPage.class, null, 0, null, null);
        bindToolbarRow(9, ViewIds.btnHall, ViewIds.shortcutHall, GuildPageHall.class, null, 0, null, null);
        bindToolbarRow(10, ViewIds.btnInfo, ViewIds.shortcutInfo, null, null, ViewIds.infoContent, null, null);
        boolean hasProjects = Guild.inst.hasProjects();
        // The projects button and shortcut are shown or hidden before row 11 is bound.
        rootLayout.findViewById(ViewIds.btnProjects).setVisibility(hasProjects ? 0 : 8);
        rootLayout.findViewById(ViewIds.shortcutProjects).setVisibility(!hasProjects ? 8 : 0);
        bindToolbarRow(11, ViewIds.btnProjects, ViewIds.shortcutProjects, ProjectsPage.class, null, 0, null, null);
        bindToolbarRow(12, ViewIds.btnExtra, ViewIds.shortcutExtra, null, null, ViewIds.extraContent, null, null);
        sectionsInited = true;
    }

    private void refresh(boolean checkRespawn) {
        if (dlg != null && ctx != null) {
            guild.updateState();
            if (checkRespawn) {
                guild.checkRespawnTime();
            }
            // The level that drives a rebuild is the sum of the building level and the guild
            // level. On the first call lastLevel is -1, so any level of 0 or more counts as a rise
            // and the sections get bound.
            int level = guild.getBuildingsLvl() + guild.getLvl();
            int oldLevel = lastLevel;
            boolean force = true;
            boolean levelUp;
            if (oldLevel < level) {
                levelUp = true;
            } else {
                levelUp = false;
            }
            lastLevel = level;
            int cookingLvl = guild.getCookingLvl();
            int cookingUp = lastCookingLvl < cookingLvl ? 1 : 0;
            lastCookingLvl = cookingLvl;
            initSections(levelUp);
            boolean timersActive = guild.hasActiveTimers();
            // The building list is rebuilt in full only after a rise in level or cooking level;
            // otherwise it is updated in place.
            boolean inProgress = rebuildBuildingList(!levelUp && cookingUp == 0 ? false : force);
            cancelHide();
            // keep refreshing while something is still running
            if ((inProgress || timersActive) && !hasStack()) {
                ctx.getHandler().postDelayed(refreshRunnable, 990L);
            }
        }
    }

    public static void showDungeonActionTip(BaseActivity activity, GuildDlg dlg, View anchorView, View highlightView,
            boolean selectable, DungeonActions.Action action, int tipGravity, Runnable onDismiss) {
        // Actions with no title get no tip.
        if (action.titleId == 0) {
            return;
        }
        // Other tips are hidden first, so only one is shown at a time.
        activity.hideTips();
        View tipView = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(LayoutRes.actionTip, null);
        TextView titleText = (TextView) tipView.findViewById(ViewIds.tipTitle);
        TextView descText = (TextView) tipView.findViewById(ViewIds.tipDesc);
        titleText.setText(activity.getString(action.titleId));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        action.appendDesc(activity, builder);
        // The description line is hidden when the action adds no text.
        if (builder.length() == 0) {
            descText.setVisibility(8);
        } else {
            descText.setText(builder);
        }
        bindTechRow(tipView, activity, dlg, anchorView, highlightView, selectable, tipGravity, onDismiss, 0, false, null);
    }

    public static void showGuildDlg(BaseActivity activity, DialogInterface.OnDismissListener onDismiss, Runnable onOpen,
            Runnable onClose, GameEvents.ActionListener actionListener, DungeonState.StateListener stateListener) {
        // ignore repeated opens within a second
        if (SystemClock.elapsedRealtime() < lastShowTime + 1000L) {
            return;
        }
        // The time is stored before the level-up check runs, so a second tap is dropped even if
        // the dialog has not appeared yet.
        lastShowTime = SystemClock.elapsedRealtime();
        checkShowLvlUp(activity, new Runnable() {
            @Override
            public void run() {
                new GuildDlg().showDlg(activity, onDismiss, onOpen, onClose, actionListener, stateListener);
            }
        });
    }

    public static void showItemTip(BaseActivity ctx, GuildDlg dlg, View anchorView, View highlightView, boolean selectable,
            Guild.ITM_DESC itmDesc, boolean shortClick, boolean hasBuff, boolean rootArea) {
        showItemTip(false, ctx, dlg, anchorView, highlightView, selectable, itmDesc, shortClick, hasBuff, null, rootArea, null,
                null, 0, null, 0, false, null);
    }

    public static void showYesNoDlg(Activity activity, String message, boolean modal, Runnable onYes) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(LayoutRes.yesNoDlg, null);
        ((TextView) view.findViewById(ViewIds.yesNoMessage)).setText(message);
        Dialog dialog = DialogUtil.createDialog(activity, null, false, null, false, false, false, 0, 0, view, false, 0,
                false, true, false, "drawable/guildbar");
        if (modal) {
            DialogUtil.makeModal(dialog);
        }
        view.findViewById(ViewIds.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
            }
        });
        view.findViewById(ViewIds.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The dialog is dismissed before onYes runs, so onYes may open another dialog.
                // onYes may be null.
                dialog.dismiss();
                Runnable runnable = onYes;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    private static void updateBuildingProgress(BuildingRow row, Guild.Building building, boolean upgrading) {
        ProgrBarRRect progress = row.progress;
        int left = 0;
        // Old batch marks are cleared first, so a row that stopped batching or started upgrading
        // does not keep them.
        progress.setMarks(null, 0);
        if (upgrading) {
            row.progress.setValues(building.getUpgradeElapsed(), building.getUpgradeDuration());
            row.timeLabel.setText(formatHourMinSecMS(building.getUpgradeTimeLeft(true, null, 0)));
            return;
        }
        // A building that is neither upgrading nor producing keeps its last values; only the marks
        // were cleared.
        if (!building.isProducing()) {
            return;
        }
        Guild.Batch batch;
        int length;
        if (building.batchSize != 0 && (batch = building.getBatch()) != null) {
            length = batch.items.length;
            left = building.getBatchLeft();
            ProgrBarRRect bar = row.progress;
            bar.markColor = -2047412;
            // The mark colour is set before the marks, and the marks stop at the number of items
            // already done (length - left).
            bar.setMarks(batch.marks, length - left);
        } else {
            length = 0;
        }
        int timeLeft = building.getTimeLeft(true);
        // While a batch is running, the current item's progress is scaled into the share of the
        // batch it covers. With 4 items, 2 left and the item half done, this is 0.5 * (4 - 2 + 1)
        // / (4 + 1) = 0.3. Otherwise the bar shows the whole cycle.
        float progr = left > 0 ? building.getProgress(building.getItemTime()) * (length - left + 1) / (length + 1)
                : building.getProgress(building.getCycleTime());
        row.progress.setProgr(progr);
        row.timeLabel.setText(formatHourMinSecMS(timeLeft));
    }

    private void refreshQuests(boolean checkRespawn) {
        View container = questsContainer;
        // The quest list is rebuilt only while its container exists and is visible (0 is
        // View.VISIBLE).
        if (container != null && container.getVisibility() == 0) {
            if (checkRespawn) {
                guild.checkRespawnTime();
            }
            // The archive button lives in the same container. It is taken out before
            // removeAllViews and added back afterwards, so it always ends up as the last child.
            View archiveBtn = questsContainer.findViewById(ViewIds.btnQuestArchive);
            questsContainer.removeAllViews();
            Guild.Quest[] quests = Guild.inst.quests;
            int length = quests.length;
            int visible = 0;
            int hasFinished = 0;
            int index = 0;
            int isEmpty;
            while (true) {
                isEmpty = 1;
                if (index >= length) {
                    break;
                }
                Guild.Quest quest = quests[index];
                hasFinished = quest.isFinished() ? 1 : hasFinished;
                // Only started quests are listed here; finished ones only make the archive button
                // appear.
                if (quest.isStarted()) {
                    addQuestView(ctx, this, this, inflater, density, questsContainer, quest, null, false, false, null);
                }
                index++;
            }
            if (questsContainer.getChildCount() != 0) {
                isEmpty = 0;
            }
            questsContainer.addView(archiveBtn);
            if (hasFinished != 0) {
                ((ViewGroup.MarginLayoutParams) archiveBtn.getLayoutParams()).topMargin = (int) ((isEmpty != 0 ? 2 : 10)
                        * density);
            }
            archiveBtn.setVisibility(hasFinished == 0 ? 8 : visible);
            archiveBtn.setOnClickListener(hasFinished != 0 ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuildDlg dlg = GuildDlg.this;
                    if (dlg.checkFastClick(dlg)) {
                        GuildDlg.this.showPage(new QuestArchievePage(), GuildDlg.this.pageContainer, null, true);
                    }
                }
            } : null);
            return;
        }
    }

    private static ImageView addSmallIcon(Context context, ViewGroup group, int resId, boolean large, boolean dimmed) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(resId);
        // Dimmed icons are drawn at 60% opacity. The icon size is a square taken from the large or
        // normal dimension.
        if (dimmed) {
            view.setAlpha(0.6F);
        }
        int size = (int) context.getResources().getDimension(large ? DimenRes.iconSizeLarge : DimenRes.iconSize);
        int padding = (int) context.getResources().getDimension(DimenRes.iconPadding);
        view.setPadding(padding, padding, padding, padding);
        group.addView(view, new ViewGroup.LayoutParams(size, size));
        return view;
    }

    private void updateAll(boolean full) {
        // Nothing is redrawn while a page is stacked on top.
        if (hasStack()) {
            return;
        }
        refresh(false);
        if (!full) {
            return;
        }
        updateTitle();
        updateExpText(false);
        mainAdapter.notifyDataSetChanged();
        sideAdapter.notifyDataSetChanged();
        Guild.inst.checkRespawnTime();
        refreshQuests(false);
        updateBadges();
        clearBackground();
    }

    private void updateArrows(int screen) {
        // A screen of -1 means the switcher's current screen.
        int current = screen == -1 ? pageSwitcher.getCurrentScreen() : screen;
        // Position is counted from the switcher's screen offset. With offset 0 and current screen
        // 1 the position is 0, so the previous arrow is hidden.
        int position = screenOffset + current - 1;
        // Arrows use INVISIBLE (4) rather than GONE, so they keep their space.
        prevArrow.setVisibility(position > 0 ? 0 : 4);
        nextArrow.setVisibility(position >= screenCount - 1 ? 4 : 0);
    }

    static View addInfoBlock(Context context, LayoutInflater inflater, float density, ViewGroup group, boolean fillWidth,
            boolean resetScale, String title, CharSequence text, boolean showEmptyDesc, String desc, int reward,
            Guild.Inventory inventory, boolean asIcons, boolean hideSingleCount) {
        View view = (ViewGroup) inflater.inflate(LayoutRes.infoBlock, null);
        // Spacing is added only above blocks that follow an existing child.
        int notFirst = group.getChildCount() > 0 ? 1 : 0;
        group.addView(view, new ViewGroup.MarginLayoutParams(fillWidth ? -1 : -2, -2));
        if (notFirst != 0) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = (int) context.getResources()
                    .getDimension(DimenRes.blockSpacing);
        }
        if (title == null) {
            view.findViewById(ViewIds.infoTitleRow).setVisibility(8);
        } else {
            TextView titleText = (TextView) view.findViewById(ViewIds.infoTitle);
            if (resetScale) {
                titleText.setScaleY(1.0F);
            }
            titleText.setText(title);
        }
        TextView textView = (TextView) view.findViewById(ViewIds.infoText);
        if (text != null && text.length() != 0) {
            textView.setText(text);
        } else {
            textView.setVisibility(8);
        }
        TextView descView = (TextView) view.findViewById(ViewIds.infoDesc);
        if (!Util.isEmpty(desc)) {
            descView.setText(desc);
            ((ViewGroup.MarginLayoutParams) descView.getLayoutParams()).topMargin = (int) (title == null && text == null
                    ? 0.0F : 10.0F * density);
        } else if (showEmptyDesc) {
            descView.setText(context.getString(StringIds.emptyDesc) + UApp.separator(false));
        } else {
            descView.setVisibility(8);
        }
        LinearLayout itemsLayout = (LinearLayout) view.findViewById(ViewIds.infoItems);
        int gone;
        if (inventory != null && inventory.items.size() > 0) {
            for (int i = 0; i < inventory.items.size(); i++) {
                Guild.Item item = inventory.items.get(i);
                int count;
                // With hideSingleCount, a count of 1 becomes -1, so the item shows without a
                // number.
                if (hideSingleCount && item.getCount() == 1) {
                    count = -1;
                } else {
                    count = item.getCount();
                }
                if (asIcons) {
                    addItemView(context, inflater, itemsLayout, item.desc.icoId, count, true, item.highlighted);
                } else {
                    TextView countView = addItemCount(inflater, density, itemsLayout, i, item.desc.id, count, false, false);
                    if (item.highlighted) {
                        countView.setTextColor(-8126464);
                    }
                }
            }
            gone = 8;
        } else {
            gone = 8;
            itemsLayout.setVisibility(8);
        }
        TextView rewardView = (TextView) view.findViewById(ViewIds.infoReward);
        // The reward line appears only for a positive reward.
        rewardView.setVisibility(reward > 0 ? 0 : gone);
        if (reward > 0) {
            rewardView.setText(context.getString(StringIds.reward) + UApp.separator(true) + reward);
        }
        return view;
    }

    private void updateShortcuts(boolean applyVisibility) {
        boolean stack = hasStack();
        int scrollMode = 1;
        boolean enabled = !stack;
        int visible = 0;
        // The scrolling row is used only when the dialog has no stacked page and the collapse
        // preference, which defaults to true, is off.
        if (!enabled || UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true)) {
            scrollMode = 0;
        }
        collapseBtn.setVisibility(enabled ? 0 : 4);
        collapseBtn.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean collapse = !UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true);
                UApp.instance.setPrefBool("GU_COLLAPSE_SHORTCUTS", collapse);
                // The icon and listener are refreshed without applying visibility, so the panels
                // do not snap before the animation runs.
                GuildDlg.this.updateShortcuts(false);
                // Both panels slide 80% of the holder height. Both are made visible for the 160 ms
                // animation, and the delayed task then hides the one that slid out.
                int offset = (int) (GuildDlg.this.shortcutsHolder.getHeight() * 0.8F);
                GuildDlg.this.shortcutsBar.setVisibility(0);
                GuildDlg.this.shortcutsScroll.setVisibility(0);
                Animation barAnimation = collapse ? new TranslateAnimation(0.0F, 0.0F, -offset, 0.0F)
                        : new TranslateAnimation(0.0F, 0.0F, 0.0F, -offset);
                barAnimation.setDuration(160L);
                barAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                GuildDlg.this.shortcutsBar.startAnimation(barAnimation);
                Animation scrollAnimation;
                if (collapse) {
                    scrollAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, offset);
                } else {
                    scrollAnimation = new TranslateAnimation(0.0F, 0.0F, offset, 0.0F);
                }
                scrollAnimation.setDuration(160L);
                scrollAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                GuildDlg.this.shortcutsScroll.startAnimation(scrollAnimation);
                // hide the panel that slid out once the animation is over
                GuildDlg.this.ctx.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have closed during the animation.
                        if (GuildDlg.this.dlg == null) {
                            return;
                        }
                        // The preference is read again here, so quick repeated taps settle on the
                        // last chosen state.
                        boolean collapsed = UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true);
                        GuildDlg.this.shortcutsBar.clearAnimation();
                        GuildDlg.this.shortcutsScroll.clearAnimation();
                        if (collapsed) {
                            GuildDlg.this.shortcutsScroll.setVisibility(8);
                        } else {
                            GuildDlg.this.shortcutsBar.setVisibility(8);
                        }
                    }
                }, 160L);
            }
        } : null);
        if (enabled) {
            collapseIcon.setImageResource(scrollMode != 0 ? DrawableRes.icExpand : DrawableRes.icCollapse);
        }
        if (applyVisibility) {
            shortcutsBar.setVisibility(scrollMode != 0 ? 8 : 0);
            shortcutsScroll.setVisibility(scrollMode == 0 ? 8 : visible);
        }
    }

    private static ImageView addIconView(Context context, ViewGroup group, int resId, int size, int padding) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(resId);
        view.setPadding(padding, padding, padding, padding);
        group.addView(view, new ViewGroup.LayoutParams(size, size));
        return view;
    }

    private void updateTitle() {
        Guild.PageHeader header;
        if (topHasPage()) {
            header = topEntry().page.header;
        } else {
            header = null;
        }
        updateShortcuts(true);
        int visible = 0;
        int titleId;
        if (header == null) {
            titleId = 0;
        } else {
            titleId = header.titleId;
        }
        // The guild title is the fallback when no page header or title id is set. The icon is
        // hidden when its id is 0.
        int textId = titleId == 0 ? StringIds.guildTitle : titleId;
        titleView.setText(textId);
        int iconId;
        if (header == null) {
            iconId = 0;
        } else {
            iconId = header.iconId;
        }
        if (iconId != 0) {
            titleIcon.setImageResource(iconId);
        }
        titleIcon.setVisibility(iconId == 0 ? 8 : visible);
    }

    private static void appendSetBonuses(Context context, SpannableStringBuilder builder, Guild.CLS_DESC desc, int textColor,
            int valueColor, boolean compact) {
        if (desc.setBonuses.isEmpty()) {
            return;
        }
        for (int i = 0; i < desc.setBonuses.size(); i++) {
            Guild.SetBonus bonus = (Guild.SetBonus) desc.setBonuses.get(i);
            // a non-zero count starts a group of effects sharing one bonus header
            if (bonus.count != 0) {
                appendColoredText(context, builder,
                        context.getString(StringIds.setBonus)
                        .replace("%s",
                        new StringBuilder().append(bonus.percent > 0 ? "+" : "").append(bonus.percent).append("%").toString())
                        + "\n",
                        true, false, bonus.percent);
                for (int j = 0; j < bonus.count; j++) {
                    Guild.appendEffect(context, builder, ((Guild.SetBonus) desc.setBonuses.get(i + j)).effect, textColor,
                            valueColor);
                }
            }
        }
    }

    static TextView addItemCount(LayoutInflater inflater, float density, ViewGroup group, int index, int itemId, int count,
            boolean compact, boolean vertical) {
        TextView view = (TextView) inflater.inflate(LayoutRes.countLabel, null);
        int smallScreen;
        // The compact spacing is reduced further only on screens 360 dp wide or narrower.
        if (compact && UApp.instance.getScreenWidthDp() <= 360) {
            smallScreen = 1;
        } else {
            smallScreen = 0;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (index > 0) {
            if (vertical) {
                params.topMargin = (int) (4.0F * density);
            } else {
                // Spacing is added only between labels: 5 dp for compact on small screens, 10 dp
                // for compact, 15 dp otherwise.
                params.leftMargin = (int) ((compact ? smallScreen != 0 ? 5 : 10 : 15) * density);
            }
        }
        if (smallScreen != 0) {
            view.setCompoundDrawablePadding((int) (density * 2.0F));
        }
        // itemId must be present in itmDescMap, because its icon is read directly.
        view.setCompoundDrawablesWithIntrinsicBounds(Guild.itmDescMap.get(Integer.valueOf(itemId)).icoId, 0, 0, 0);
        // A count of -1 shows the icon without a number.
        if (count != -1) {
            view.setText(String.valueOf(count));
        }
        group.addView(view, params);
        return view;
    }

    void showHighlight(View view, int color) {
        // Only one highlight can be shown until highlightShown is reset; the background layout
        // loses its own background while it is up.
        if (highlightShown) {
            return;
        }
        bgLayout.setBackground(null);
        highlightShown = true;
        if (view != null) {
            highlightView = view;
            // A colour of 0 keeps the drawable's previous colour.
            if (color != 0) {
                highlightDrawable.setColor(color);
            }
            highlightView.setBackground(highlightDrawable);
        }
    }

    void closePage(View view) {
        // With no page view on top, nothing is removed or popped, not even the view passed in.
        if (!topHasView()) {
            return;
        }
        view.clearAnimation();
        rootLayout.removeView(view);
        popEntry();
        if (topHasView()) {
            // The page below is shown again.
            topEntry().view.setVisibility(0);
        } else {
            // Once the last page view is gone, the top bar comes back and the back button is
            // hidden.
            topBar.setVisibility(0);
            backBtnHolderTop.setVisibility(8);
            // The main scroll is restored only when the stack holds no views at all.
            if (!hasAnyView()) {
                pageHolder.setVisibility(8);
                mainScroll.setVisibility(0);
            }
        }
    }
	private long lastClickTime2;
	Runnable hideAction;
	boolean bgApplied;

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

	public class DialogOvr extends Dialog {

        public DialogOvr(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onBackPressed() {

            // we should check for popup windows
            if (popupRef != null) {
                // popupRef is cleared before the check, so a later back press does not find an
                // already-dismissed popup.
                PopupWindow pw = (PopupWindow)popupRef.get();
                popupRef = null;
                if (pw != null && pw.isShowing()) {
                    pw.dismiss();
                    // Resetting lastClickMs lets the next click through immediately after the
                    // popup closes.
                    lastClickMs = 0;
                    return;
                }
            }

			// Checked in priority order: pending refresh, then dungeon view, then open page, then
			// busy map mode, then collapsing the expanded group. Only when none apply does the
			// dialog close.
			if (refreshPending2)
                refreshViews();
			else if (container != null)
                hideDungeon();
			else {
				if (topHasPage()) {

					GuildPage gp = topEntry().page;
					// let the page handle back-press first
					if (!gp.onBackPressed()) {
						if (gp.isBackPressClosePage())
							closePage();
						else if (gp.isBackPressCloseGuildDlg())
							super.onBackPressed();
					}

                } else if (busy)
                    toggleMapMode(false);
				else if (expandedGroup != null && isHeaderOverlappingScroll()) {
                    animateGroupScrollToggle(null, expandedGroup, false, null);
                } else
                    super.onBackPressed();
			}
		}
	}
    private View mainView;

    static class GuildAdapter extends BaseAdapter {

        Context context;
        enum ItemGridMode {
            INVENTORY, LOOT, LOOT_NO_ANI, LOOT_DNG, SHOP_SELL, SHOP_BUY, CAULDRON,
            ARTIFACTS, CRAFTIFACTS, EXPED, BOURSE, CARAVAN, AIRSHIP, DUNGEON_ITEMS, HERO_EQUIP
        }
        ItemGridMode mode;
        Guild.Inventory inventory;
        View.OnClickListener clickListener;
        public View.OnLongClickListener longClickListener;

        LayoutInflater inflater;
        float density;
        boolean shopMode, techUnlocked, dungeonLoot, priceMode, showCount, blinkSuppressed;
        int highlightId, dungeonCount;
        Guild.Item sellItem;
        ColorFilter expedFilter;
        Guild.CaravanCity caravanCity;
        PorterDuffColorFilter[] artifactFilters;
        int itemWidth, itemHeight, itemPadding; // in pixels

        // animation, if not 0 we are animating
        long animEndTime;

        public GuildAdapter(Context context, Guild.Inventory inventory, ItemGridMode mode, View.OnClickListener clickListener) {
            this.context = context;
            this.mode = mode;
            // ani is read from the mode as passed, before LOOT_NO_ANI and LOOT_DNG are rewritten
            // to LOOT. So LOOT_NO_ANI behaves like LOOT but never starts the animation.
            boolean ani = mode == ItemGridMode.LOOT || mode == ItemGridMode.LOOT_DNG;

            if (mode == ItemGridMode.LOOT_NO_ANI)
                this.mode = ItemGridMode.LOOT;
            else if (mode == ItemGridMode.LOOT_DNG) {
                dungeonLoot = true;
                this.mode = ItemGridMode.LOOT;

                // get dungeon count
                dungeonCount = 0;
                // This predicate must match the one in getItemAt's dungeon-loot pass. dungeonCount
                // marks where the non-dungeon items begin.
                for (Guild.Item iitem : inventory.items) {
                    Guild.ITM_DESC idesc = iitem.desc;
                    if (idesc.dungeonAutoEquip > 0 || idesc.kind == 19)
                        ++dungeonCount;
                }
            }

            // These flags are computed after the rewrite, so LOOT_DNG and LOOT_NO_ANI are treated
            // as LOOT here. Loot variants never show counts.
            shopMode = this.mode == ItemGridMode.SHOP_BUY || this.mode == ItemGridMode.SHOP_SELL;
            priceMode = shopMode || this.mode == ItemGridMode.CARAVAN;
            // exclude artifacts from count display
            showCount = this.mode != ItemGridMode.ARTIFACTS
                    && this.mode != ItemGridMode.CRAFTIFACTS
                    && this.mode != ItemGridMode.LOOT // not in loot page
                    && this.mode != ItemGridMode.SHOP_SELL; // not in sales page
            // techUnlocked is only ever true in the two shop modes.
            techUnlocked = shopMode && Guild.inst.getBuilding(4).isTechUnlocked(2);

            // artifacts pages use their own inventory
            this.inventory = this.mode == ItemGridMode.ARTIFACTS || this.mode == ItemGridMode.CRAFTIFACTS
                    ? new Guild.Inventory() : inventory;
            this.clickListener = clickListener;


            if (this.mode == ItemGridMode.ARTIFACTS || this.mode == ItemGridMode.CRAFTIFACTS) {

                // tint filters for locked artifacts
                artifactFilters = new PorterDuffColorFilter[] {
                        new PorterDuffColorFilter(0xff6f604e, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff82705b, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff927e65, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff9b856a, PorterDuff.Mode.SRC_IN)
                };

            } else if (this.mode == ItemGridMode.EXPED)
                expedFilter = new LightingColorFilter(0xffffffff, 0xff404040);
            else if (this.mode == ItemGridMode.SHOP_SELL)
                sellItem = new Guild.Item(Guild.itmDescMap.get(1), 0);

            // prepare inflater
            this.density = context.getResources().getDisplayMetrics().density;
            // Dimensions are truncated to whole pixels.
            this.itemWidth = (int)context.getResources().getDimension(DimenRes.gridItemWidth);
            this.itemHeight = (int)context.getResources().getDimension(DimenRes.gridItemHeight);
            this.itemPadding = (int)context.getResources().getDimension(DimenRes.gridItemIconSize);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // fill artifacts inventory
            loadArtifacts();

            if (ani)
                startAnimation();
        }

        private Guild.Item getItemAt(int position) {

            if (mode == ItemGridMode.EXPED) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    if (idesc.id == 1 || idesc.id == 40
                            || idesc.kind == 11
                            || idesc.kind == 12
                            || idesc.kind == 5) {

                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.BOURSE) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.bOneShot) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.DUNGEON_ITEMS) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.dungeonAutoEquip > 0) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.HERO_EQUIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.kind == 21 || it.desc.id == 187) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.CARAVAN) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.altMax > 0 || it.desc.id == 100) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

            	return null;

            } else if (mode == ItemGridMode.AIRSHIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.id == 1 || isOnAirshipRoute(it.desc.id)) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (shopMode) {

                int i = 0;

                // add empty sell item
                if (mode == ItemGridMode.SHOP_SELL && !inventory.isItemExist(1)) {
                    if (i == position)
                        return sellItem;
                    ++i;
                }

                // shop
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    // && binds tighter than ||, so the altLevel 224 exclusion applies only to the
                    // baseMax/altPrice/rangeEnd group. With techUnlocked, ids 110 and 224 are
                    // always listed.
                    if ((idesc.baseMax > 0
                            || idesc.altPrice > 0
                            || idesc.rangeEnd > 0)
                            && idesc.altLevel != 224

                            || (techUnlocked && Util.isOneOf(idesc.id, 110, 224))) {

                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (dungeonLoot) {

                int i = 0;
                // dungeon items first, then the rest
                for (int dg = 0; dg < 2; ++dg) {
                    for (Guild.Item it : inventory.items) {

                        boolean iIsDng = it.desc.dungeonAutoEquip > 0 || it.desc.kind == 19;
                        if (iIsDng == (dg == 0)) {

                            if (i == position)
                                return it;
                            ++i;
                        }
                    }
                }

                return null;
            } else
                return inventory.items.get(position);
        }
        
        private int countItems() {
            
            if (mode == ItemGridMode.EXPED) {
                
                int i = 0;
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    if (idesc.id == 1 || idesc.id == 40
                            || idesc.kind == 11
                            || idesc.kind == 12
                            || idesc.kind == 5)
                        ++i;
                }
                
                return i;
            } else if (mode == ItemGridMode.BOURSE) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.bOneShot)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.DUNGEON_ITEMS) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.dungeonAutoEquip > 0)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.HERO_EQUIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.kind == 21 || it.desc.id == 187)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.CARAVAN) {
                
                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.altMax > 0 || it.desc.id == 100)
                        ++i;
                }

                return i;
                
            } else if (mode == ItemGridMode.AIRSHIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.id == 1 || isOnAirshipRoute(it.desc.id))
                        ++i;
                }

                return i;

            } else if (shopMode) {
                
                int i = 0;

                // sales purpose
                if (mode == ItemGridMode.SHOP_SELL && !inventory.isItemExist(1))
                    ++i;

                for (Guild.Item it : inventory.items) {

                    Guild.ITM_DESC idesc = it.desc;
                    // Same predicate as getItemAt's shop branch, with the same precedence, so the
                    // count matches the items returned.
                    if ((idesc.baseMax > 0
                            || idesc.altPrice > 0
                            || idesc.rangeEnd > 0)
                            && (idesc.altLevel != 224)

                            || (techUnlocked && Util.isOneOf(idesc.id, 110, 224))) {

                        ++i;
                    }
                }

                return i;
            } else
                return inventory.items.size();
        }

        /**
         * Only cities that are neither completed nor waiting on a quest count. An item matches if
         * it is the city's itemId or its costA.
         */
        private boolean isOnAirshipRoute(int itemId) {

            for (Guild.AirshipCity city : Guild.inst.airshipCities) {

                if (!city.isCompleted() && !city.isQuestPending()) {
                    if (itemId == city.itemId || itemId == city.costA)
                        return true;
                }
            }

            return false;
        }

        private void startAnimation() {

            boolean lowSystem = UApp.app.getPrefInt("ANIMATION", 4) < 4;
            // An ANIMATION preference below 4 leaves animEndTime at 0, so getView never animates.
            // Otherwise, views bound within the next 200 ms get an appear animation.
            animEndTime = lowSystem ? 0 : System.currentTimeMillis() + 200;
        }

        private void loadArtifacts() {

            if (mode != ItemGridMode.ARTIFACTS && mode != ItemGridMode.CRAFTIFACTS)
                return;
            
            // Cleared first so repeated calls do not add duplicates.
            inventory.clear();
            // CRAFTIFACTS lists kind 14 descriptors and ARTIFACTS lists kind 13. Only those with
            // an artifact attached get one item each.
            int matKind = mode == ItemGridMode.CRAFTIFACTS ? 14 : 13;

            for (Guild.ITM_DESC idesc : Guild.itemDescs) {
                if (idesc.kind != matKind)
                    continue;

                if (idesc.artifact != null)
                    inventory.createItem(idesc.id, 1);
            }
        }

        /**
         * This restarts the 200 ms animation window but does not refresh the grid itself.
         */
        public void setHighlightId(int itemId) {
            highlightId = itemId;
            startAnimation();
        }

        void setBlinkSuppressed(boolean blinkSuppressed) {
            this.blinkSuppressed = blinkSuppressed;
        }

        private boolean locked;

        private void setLocked(boolean locked) {
            this.locked = locked;
        }

        /**
         * Changes which items are enabled in CARAVAN mode, so the views are rebound.
         */
        public void setCaravanCity(Guild.CaravanCity city) {
            this.caravanCity = city;
            notifyDataSetChanged();
        }

        // dungeon hero used to filter items
        DungeonData.Hero dungeonFilter;
        /**
         * The hero changes equip limits and locked items in DUNGEON_ITEMS mode, so the views are
         * rebound.
         */
        public void setDungeonFilter(DungeonData.Hero hero) {
            this.dungeonFilter = hero;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return countItems();
        }

        @Override
        public Object getItem(int i) {

            // Items are not exposed here. Each cell carries its Guild.Item as the view tag
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int gridPosition, View convertView, ViewGroup parent) {

            // Positions at or past the current count are mapped to slot 0. This keeps getItemAt
            // from indexing past the filtered list when the count shrinks before the grid has
            // re-laid out.
            int cnt = getCount();
            if (gridPosition >= cnt)
                gridPosition = 0; // redirect to the first toolbar item

            ToolbarItem item = null;
            if (convertView == null) {

                convertView = item = new ToolbarItem(context);

                // prepare layout params
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                item.setIconSize(itemPadding, 0);
                // This centres the icon horizontally. For example, itemWidth 80 and icon size 48
                // give an offset of 16.
                item.setOfsLeft((itemWidth - itemPadding) / 2);

                // The label argument is 1 for DUNGEON_ITEMS, 0 when counts are shown, and -1
                // otherwise.
                styleToolbarItemLayout(context, item, density, priceMode || mode == ItemGridMode.DUNGEON_ITEMS,
                        false, mode == ItemGridMode.DUNGEON_ITEMS ? 1 : showCount ? 0 : -1,
                        mode == ItemGridMode.ARTIFACTS || mode == ItemGridMode.CRAFTIFACTS, false, true);

            } else
                (item = (ToolbarItem)convertView).jumpDrawablesToCurrentState();

            // getItemAt and countItems must use the same filter for each mode. Otherwise getCount
            // and the item shown at a position disagree.
            Guild.Item it = getItemAt(gridPosition);

            // looted items have animation
            if ((mode == ItemGridMode.LOOT || highlightId == it.desc.id) && animEndTime > System.currentTimeMillis()) {

                // Only LOOT cells or the highlighted item animate, and only while inside the
                // window set by startAnimation.
                int slotNum = gridPosition;

                // in dungeon loot the dungeon items come first and are not animated
                if (!dungeonLoot || slotNum >= dungeonCount) {

                    // The stagger starts at slot 1 for the first animated cell. With dungeonCount
                    // 3, position 5 gets slot 3 and a delay of 420 ms. In plain loot, position 0
                    // gets slot 1 and 140 ms. A highlighted item always uses slot 1.
                    if (dungeonLoot)
                        slotNum = gridPosition + 1 - dungeonCount;
                    else if (mode == ItemGridMode.LOOT)
                        slotNum = gridPosition + 1;
                    else
                        slotNum = 1;

                    float delay = slotNum * (int)140;
                    item.startAppearAnimation(gridPosition, (int)delay);
                }
            }

            item.setImageResource(it.desc.icoId);

            if (mode == ItemGridMode.DUNGEON_ITEMS) {

                final int ct = it.getCount();
                item.setLabel(0, String.valueOf(ct));
                // Without a hero filter, the limit is the descriptor's dungeonAutoEquip.
                int max = dungeonFilter != null ? dungeonFilter.getEquipLimit(it.desc, inventory) : it.desc.dungeonAutoEquip;
                // The shown cost is capped at the limit. For example, a count of 5 with a limit of
                // 3 shows 3 of 3, coloured as full.
                final int cost = Math.min(ct, max);
                item.setLabel(1, String.valueOf(cost));
                item.setLabelProgress(1, cost, max);
                item.setLabelColor(1, cost >= max ? 0xff184818 : 0xff181818, true);

                // Items the filter hero has locked are multiply-tinted and get the blocked
                // overlay. Otherwise the overlay and tint are reset, which recycled cells need.
                boolean dim = dungeonFilter != null && dungeonFilter.lockedItems.contains(it.desc.id);
                if (dim)
                    item.setOverlayBounds(0.6f, 0.45f, 0.4f);

                item.setOverlay(dim ? DrawableRes.icDungeonBlocked : 0, null);
                item.setColorFilter(dim ? Guild.TINT_MULTIPLY : null);

            } else if (mode == ItemGridMode.ARTIFACTS || mode == ItemGridMode.CRAFTIFACTS) {

                boolean art = Guild.inst.isArtifactUnlocked(it.desc.artifact.id);
                // The tint index is level minus 1, clamped to 0..3. Level 1 or lower uses the
                // first filter and level 4 or above uses the last. Unlocked artifacts get no tint.
                PorterDuffColorFilter pdcf = art ? null :
                        artifactFilters[Util.clamp(it.desc.artifact.level - 1, 0, artifactFilters.length - 1)];
                item.setColorFilter(pdcf);

                // In CRAFTIFACTS, only locked craftable artifacts use the artifact lock overlay.
                // Other locked ones get the craftifact lock, placed with its own bounds.
                boolean crunlock = !art && mode == ItemGridMode.CRAFTIFACTS && it.desc.artifact.isCraftable();
                if (mode == ItemGridMode.ARTIFACTS || crunlock) {
                    item.setOverlay(art ? 0 : DrawableRes.icArtifactLocked, pdcf);
                    if (!art)
                        item.setOverlayBounds(0f, 0f, 0f);
                } else {

                    item.setOverlay(art ? 0 : DrawableRes.icCraftifactLocked, null);
                    if (!art)
                        item.setOverlayBounds(.5f, .48f, .58f);
                }

                
            } else {
                
                // priceMode text uses different color, we have extra priceMode icon on it
                final int ct = it.getCount();
                // In price modes the same colours are used with alpha 0xb0 instead of 0xff.
                int col = 0xff181818;
                if (priceMode)
                col = 0xb0181818;

                if (showCount) {
                int ourCount = Guild.inst.getStoredCount(it.desc.id);
                int reqCount = Guild.inst.getRequiredCount(it.desc);
                    if (ourCount >= reqCount) {
                        col = 0xff581818;
                        if (priceMode)
                            col = 0xb0581818;
                    } else if (ourCount >= reqCount * 90 / 100) {
                        col = 0xff441818;
                        if (priceMode)
                            col = 0xb0441818;
                    }

                    // draw require progress
                    item.setLabelProgress(0, ourCount, reqCount);
                } else {
                    // Without counts, only new loot items get a distinct colour.
                    if (mode == ItemGridMode.LOOT && it.isNew) {

                        // show with different color
                        col = 0xff701818;
                    }
                }

                item.setLabelColor(0, col, true);
                item.setLabel(0, String.valueOf(ct));

                if (priceMode) {

                    int maxLevel;
                    int price = 0;
                    boolean enabled;
                    if (shopMode) {

                        maxLevel = it.desc.getMaxLevel(mode == ItemGridMode.SHOP_SELL);
                        price = it.desc.getCost(mode == ItemGridMode.SHOP_SELL);
                        // A shop item is enabled only with a non-zero maxLevel and a positive
                        // price.
                        enabled = maxLevel != 0 && price > 0;

                        // Exception: with the tech unlocked and item 110 present in the shop, item
                        // 224 can be bought once its count reaches item 110's altPrice.
                        if (!enabled && techUnlocked && it.desc.id == 224 && mode == ItemGridMode.SHOP_BUY
                                && Guild.inst.shopItems.isItemExist(110)) {

                            enabled = it.getCount() >= Guild.itmDescMap.get(110).altPrice;
                        }

                    } else {

                        price = it.desc.altMax;
                        enabled = caravanCity != null && caravanCity.acceptsItem(it.desc.id);
                        // For caravans, 100 is the maxLevel value, and below it is used as an item
                        // id.
                        maxLevel = 100;

                    }

                    item.setEnabled(enabled);
                    item.setLabelColor(1, enabled ? 0xff181818 : 0xb0181818, true);

                    if (enabled && price > 0) {
                        // display price and currency icon
                        item.setLabel(1, String.valueOf(price));

                        // maxLevel doubles as the item id whose icon is shown next to the price. A
                        // missing descriptor shows no icon.
                        Guild.ITM_DESC curDesc = Guild.itmDescMap.get(maxLevel);
                        item.setLabelIcon(1, curDesc == null ? 0 : curDesc.icoId);
                    } else {
                        // display placeholder info instead of price
                        item.setLabel(1, "-");
                        item.setLabelIcon(1, 0);
                    }

                } else if (mode == ItemGridMode.CAULDRON)
                    item.setEnabled(it.desc.childWidth > 0);
                else if (mode == ItemGridMode.EXPED) {

                    if (it.desc.kind == 5) {
                        item.setEnabled(true);

                        // Item 47 is transparent only if there is no active quest or the quest
                        // item can be used. Item 46 is transparent only if workers are maxed or
                        // none are idle.
                        item.setTransparent((Guild.inst.activeQuest == null
                                || it.desc.id != 47
                                || Guild.inst.canUseQuestItem())
                                && (it.desc.id != 46
                                || Guild.inst.hasMaxWorkers() || !Guild.inst.hasIdleWorkers()));

                    } else {

                        item.setEnabled(it.desc.kind == 11
                                || it.desc.kind == 12);
                        item.setTransparent(false);
                    }

                    // Blinking only happens before the first expedition with no active quest. It
                    // applies to item 50, or to item 53 with at least 10 in stock while item 50 is
                    // absent.
                    boolean blink = !blinkSuppressed && Guild.inst.stats.expeditions == 0
                            && Guild.inst.activeQuest == null
                            && (it.desc.id == 50
                            || (it.desc.id == 53
                            && ct >= 10 && !inventory.isItemExist(50)));

                    item.setBlinking(blink, false);
                    if (blink) {
                        item.setBlinkColorFilter(expedFilter);
                        item.setBlinkPattern2(true);
                    }
                } else if (mode == ItemGridMode.HERO_EQUIP) {

                    if (it.desc.id == 187)
                        item.setTransparent(!Guild.inst.canHeroUseMandraCola(false));
                    else
                        item.setTransparent(false);
                }
		    }
			
			// bind item/cell
			item.setTag(it);

            // we have custom click handler
            item.setOnClickListener(clickListener);
            // A recycled cell keeps whatever long-click listener it had when this one is null.
            if (longClickListener != null)
                item.setOnLongClickListener(longClickListener);

			return convertView;
        }
    }
	UiTools.Holder uiHolder;
	
	public static class ShopPage extends GuildPage {
		GuildAdapter shopAdapter,inventoryAdapter;
		CorrectGridView shopGrid, inventoryGrid;
		private Runnable refreshRunnable = new Runnable() { @Override public void run() {
			// Callbacks can arrive after the page has closed; this guard keeps them off its views.
			if(isClosed())return;
			shopAdapter.notifyDataSetChanged();
			inventoryAdapter.notifyDataSetChanged();
			dialog.playShortSound(SoundIds.trade);
		}};
		View.OnClickListener sellClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				// Taps that checkFastClick refuses are dropped before any dialog opens.
				if(!dialog.checkFastClick(ShopPage.this))return;
				Object o=v.getTag();
				// Cells without a Guild.Item tag are ignored.
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				BuyItemDlg.show(context,true,item,null,refreshRunnable);
			}
		};
		View.OnClickListener buyClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				if(!dialog.checkFastClick(ShopPage.this))return;
				Object o=v.getTag();
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				
				// item 224 in the inventory opens the shop offer of item 110
				if(item.desc.id==224){
					// If item 110 is not in the shop, the tap is dropped; otherwise it opens with
					// the same true flag that the shop grid's listener passes.
					item=Guild.inst.shopItems.findItem(110);
					if(item==null)return;
					BuyItemDlg.show(context,true,item,null,refreshRunnable);
				} else
					BuyItemDlg.show(context,false,item,null,refreshRunnable);
			}
		};
		@Override
		public void prepare() {
			inflate2(LayoutRes.shopPage,5);
			guild.checkRespawnTime();
			shopGrid=(CorrectGridView) pageView.findViewById(ViewIds.shopGrid);
			shopAdapter=new GuildAdapter(context,guild.shopItems, GuildAdapter.ItemGridMode.SHOP_SELL,sellClickListener);
			shopGrid.setAdapter(shopAdapter);
			setupGrid(shopGrid,7);
			inventoryGrid=(CorrectGridView) pageView.findViewById(ViewIds.inventoryGrid);
			inventoryAdapter=new GuildAdapter(context,guild.inventory, GuildAdapter.ItemGridMode.SHOP_BUY,buyClickListener);
			inventoryGrid.setAdapter(inventoryAdapter);
			setupGrid(inventoryGrid,7);
			// Preloaded here so the trade sound can play from refreshRunnable.
			dialog.preloadShortSound(SoundIds.trade);
		}		
	}
	public static class CauldronPage extends GuildPage{
		ProgrBarCircle progressBar;
		CorrectGridView inventoryGrid;
		GuildAdapter inventoryAdapter;
		
		private Runnable refreshRunnable = new Runnable() { @Override public void run() {
			if(isClosed())return;
			updateProgress(true);
			inventoryAdapter.notifyDataSetChanged();
			
			showLootDialog();

			dialog.playShortSound(SoundIds.cauldron);
		}};
		private void showLootDialog() {
			// Loot is offered only once airshipCount reaches 7; getCauldronLoot may still return
			// null, and then nothing is shown.
			if(Guild.inst.airshipCount<7)return;
			Guild.Loot loot=guild.getCauldronLoot(true);
			if(loot==null)return;
			inventoryAdapter.notifyDataSetChanged();
			new GuildDlgLoot().show(context, GuildDlgLoot.SMODE.CAULDRON,null,loot, dismissListener);
		}
		
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				if(!dialog.checkFastClick(CauldronPage.this))return;
				Object o=v.getTag();
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				// Items with no cauldron points do nothing on tap.
				if(item.desc.cauldronPoints<=0)return;
				CauldronItemDlg dlg=new CauldronItemDlg();
				dlg.show(context, item, refreshRunnable);
			}
		};
		/**
		 * Runs when the loot dialog closes: redraws progress without animation, then the level-up
		 * check refreshes the grid again when it finishes.
		 */
		private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() { 
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(isClosed())return;
				updateProgress(false);
				inventoryAdapter.notifyDataSetChanged();
				checkShowLvlUp(context,new Runnable(){ @Override public void run() {
					inventoryAdapter.notifyDataSetChanged();
				}});	
		}};
		private void updateProgress(boolean anim){
			progressBar.setProgrText(null);
			// Progress runs on a 0..10000 scale to match setProgrMax(10000); integer division, so
			// 3 airships give 30000/7 = 4285 and 7 give exactly 10000.
			int progr=guild.airshipCount*10000/7;
			if(anim)progressBar.animateProgr(progr,550);
			else progressBar.setProgr(true,false,progr);		
		}
		
		@Override
		public void prepare() {
			inflate2(LayoutRes.cauldronPage,7);
			progressBar=(ProgrBarCircle) pageView.findViewById(ViewIds.progressCircle);
			initProgrLvl(context,progressBar,6,0xFF8073C4,0);
			progressBar.setProgrMax(10000);		
			inventoryGrid=(CorrectGridView) pageView.findViewById(ViewIds.inventoryGrid);
			inventoryAdapter=new GuildAdapter(context,guild.inventory, GuildAdapter.ItemGridMode.CAULDRON,itemClickListener);
			inventoryGrid.setAdapter(inventoryAdapter);
			setupGrid(inventoryGrid,7);		
			updateProgress(false);
			// Preloaded here so the cauldron sound can play from refreshRunnable.
			dialog.preloadShortSound(SoundIds.cauldron);

			// The loot dialog is posted so it opens after prepare() has returned, not while the
			// page is still being built.
			if(Guild.inst.airshipCount>=7){
				pageView.post(new Runnable() {
					@Override
					public void run() {
						showLootDialog();						
					}
				});
			}
		}
	}
    private Runnable refreshAllTask = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            mapView.invalidate();
        }
    };

    public static class ExpeditionPage extends GuildPage
    {
        /**
         * This field is static, so a message set here is shared by all ExpeditionPage instances
         * until one refresh consumes it.
         */
        static int pendingMessageResId;
        private CorrectGridView iconGrid;
        private GuildAdapter inventoryAdapter;
        private int messageResId;
        private String messageText;
        private ScrollView scrollPane;
        private ViewGroup progressGroup;
        private ViewGroup buildingGroup;
        private TextView descView;
        private GuildTreasureMapView treasureMap;
        private RatingBar difficultyBar;
        private TypeWriteTextView typeWriteView;
        private TextView detailView;
        private DialogUtil.ItemPopup popup;

        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are ignored once the page is closed, while an item popup is already open,
                // or when they come too soon after the previous click.
                if (isClosed() || popup != null || !dialog.checkFastClick(ExpeditionPage.this)) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof Guild.Item)) {
                    return;
                }
                final Guild.Item item = (Guild.Item)tag;
                Guild.ITM_DESC desc = item.desc;
                int kind = desc.kind;
                if (kind == 11) {
                    // The grid is locked while the expedition dialog is open.
                    inventoryAdapter.setLocked(true);
                    inventoryAdapter.notifyDataSetChanged();
                    showItemDialog(item);
                }
                else if (kind == 12) {
                    // find the hand-craft recipe whose first cost is this item
                    Guild.BuildRequirement reqBuild = null;
                    // The first recipe whose first cost is this item wins. Every recipe must have
                    // at least one resource cost, or the [0] index throws.
                    for (Guild.BuildRequirement r : Guild.CRAFT_RECIPES) {
                        if (r.resourceCosts[0].itemId == item.desc.id) {
                            reqBuild = r;
                            break;
                        }
                    }
                    // With no matching recipe the tap does nothing and the grid stays unlocked.
                    if (reqBuild != null) {
                        inventoryAdapter.setLocked(true);
                        inventoryAdapter.notifyDataSetChanged();
                        (new CraftByHandsDlg()).show(context, dialog, reqBuild, false, false, null, null, new Runnable() {
                            @Override
                            public void run() {
                                // The craft dialog can finish after the page has closed. A null
                                // context marks that case, so no views are touched.
                                if (context == null) {
                                    return;
                                }
                                // Unlocks the grid that was locked before the craft dialog opened.
                                inventoryAdapter.setLocked(false);
                                inventoryAdapter.notifyDataSetChanged();
                                setMessageText(context.getString(StringIds.crafted_msg));
                                if (dialog != null) {
                                    dialog.scheduleChapterPage(false, true, false);
                                }
                            }
                        });
                    }
                }
                else if (kind == 5) {
                    Guild inst = Guild.inst;
                    // Java binds && tighter than ||, so this popup opens for two separate cases:
                    // item 47 while a quest is running and wide mode is not yet active, or item 46
                    // while the crafting level can still be raised.
                    if (inst.activeQuest != null && desc.id == 47 && !inst.isWideActive()
                            || item.desc.id == 46 && !Guild.inst.isCraftLevelMax() && Guild.inst.canRaiseCraftLevel())
                    {
                        RelativeLayout root = (RelativeLayout)pageView.findViewById(ViewIds.page_root);
                        SpannableStringBuilder hint = item.desc.getDescStr(context, true, false, false);
                        popup = new DialogUtil.ItemPopup(root, hint);
                        popup.setTextColor(0xffffffff);
                        int ssize = (int)context.getResources().getDimension(DimenRes.popup_icon_size);
                        popup.setIcon(item.desc.icoId, ssize, ssize, Gravity.CENTER);
                        popup.offsetX = 8;

                        dialog.preloadShortSound(SoundIds.sound_artifact);
                        View cancelButton = popup.addButton(DrawableRes.btn_cancel, null);
                        View okButton = popup.addButton(DrawableRes.btn_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Message, icons and sound change only when the artifact was
                                // actually used. Artifacts other than 46 and 47 refresh without a
                                // message.
                                if (Guild.inst.useArtifact(item.desc.id)) {
                                    int msg = 0;
                                    if (item.desc.id == 46) {
                                        msg = StringIds.craft_boost_used_msg;
                                    }
                                    else if (item.desc.id == 47) {
                                        msg = StringIds.wide_mode_used_msg;
                                    }

                                    if (msg != 0) {
                                        setMessageResId(msg);
                                    }
                                    refreshIcons();
                                    inventoryAdapter.notifyDataSetChanged();
                                    scrollPane.smoothScrollTo(0, 0);
                                    dialog.playShortSound(SoundIds.sound_artifact);
                                }
                            }
                        });
                        popup.setBackground(instRoundRectGradient(context));
                        cancelButton.setBackgroundResource(DrawableRes.btn_bg);
                        okButton.setBackgroundResource(DrawableRes.btn_bg);
                        // Ok-button padding becomes 1.4 times its top padding on all sides. For
                        // example, a top padding of 10 gives 14 on each side.
                        int inf = (int)((float) okButton.getPaddingTop()*1.4f);
                        okButton.setPadding(inf, inf, inf, inf);

                        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Clearing popup here is what re-allows item taps, because onClick
                                // returns early while popup is non-null.
                                popup = null;
                            }
                        });
                        popup.show();
                    }
                    else {
                        // Items that qualify for neither case only get a read-only tip.
                        showItemTip(false, context, dialog, view, dialog.rootLayout2, false, item.desc, false,false, null, false, null, null, 0 , null, 0, false, null);
                    }
                }
            }
        };

        private void refreshView(boolean startup)
        {
            final boolean travel = Guild.inst.hasActiveTask();
            treasureMap.setStarted(travel);

            difficultyBar.setVisibility(travel ? View.VISIBLE : View.GONE);
            if (travel) {
                progressGroup.setVisibility(View.VISIBLE);

                int i = 0;
                int sumCur = 0;
                int sumMax = 0;
                // Stages before stageIndex count their full goal, the current stage counts pending
                // / 1000 (integer division drops the remainder), and later stages add only to the
                // maximum. For example, goals 5, 8, 4 with stageIndex 1 and pending 3500 give
                // sumCur 5 + 3 = 8 and sumMax 17.
                while (true) {
                    Guild.Expedition quest = Guild.inst.activeQuest;
                    Guild.CityStage[] lines = quest.lines;
                    if (i >= lines.length) {
                        break;
                    }
                    byte current = quest.stageIndex;
                    if (i < current) {
                        sumCur += lines[i].goal;
                    } else if (i == current) {
                        // the current stage adds only its partial progress
                        sumCur += quest.pending / 1000;
                    }
                    sumMax += lines[i].goal;
                    i++;
                }
                treasureMap.setProgr(sumCur, sumMax);

                Guild.CityStage stage = Guild.inst.activeQuest.currentLine();
                setRatingBar(difficultyBar, Guild.inst.activeQuest.pending, stage);

                descView.setText(Guild.itmDescMap.get(Integer.valueOf(Guild.inst.activeQuest.levelB)).getName(context, true));

                SpannableStringBuilder sb = new SpannableStringBuilder();
                Guild.Expedition active = Guild.inst.activeQuest;
                active.renderLines(context, sb, 0, -1, active.stageIndex, active.pending);
                sb.append("\n");
                // hintStart is taken after the first newline, so the colour and size spans cover
                // the minimum-stat line and the hint but never the rendered stage lines.
                final int hintStart = sb.length();
                if (!Guild.inst.activeQuest.noBackLink) {
                    sb.append("\n");
                    // The minimum stat is 100 while wide mode is active and 60 otherwise. The %d
                    // placeholder is replaced as literal text, not through String.format.
                    sb.append(context.getString(StringIds.expedition_min_stat).replace("%d", String.valueOf(Guild.inst.isWideActive() ? 100 : 60)));
                    sb.append("\n");
                }
                sb.append("\n");
                sb.append(context.getString(StringIds.expedition_hint));
                sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.hint_text)), hintStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new RelativeSizeSpan(0.9f), hintStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailView.setText(sb);
                detailView.setVisibility(View.VISIBLE);

                // The static pendingMessageResId is consumed once, whichever page instance
                // refreshes first. It becomes messageResId here, but messageText in the idle
                // branch.
                if (pendingMessageResId != 0) {
                    messageResId = pendingMessageResId;
                    pendingMessageResId = 0;
                }
                if (messageResId != 0) {
                    DialogUtil.typeText(typeWriteView, context.getString(messageResId));
                    typeWriteView.setVisibility(View.VISIBLE);
                    // Clearing the id after typing keeps later refreshes from retyping the same
                    // message.
                    messageResId = 0;
                } else {
                    typeWriteView.setVisibility(View.GONE);
                }
            } else {
                descView.setText(" ");

                // When building 2 exists, the idle state hides the progress group.
                // refreshBuildingView shows the building row instead.
                if (Guild.inst.hasBuilding(2)) {
                    progressGroup.setVisibility(View.GONE);
                } else {
                    progressGroup.setVisibility(View.VISIBLE);

                    if (pendingMessageResId != 0) {
                        messageText = context.getString(pendingMessageResId);
                        pendingMessageResId = 0;
                    }
                    // Falls back to the idle message when nothing else was set.
                    if (messageText == null) {
                        messageText = context.getString(StringIds.expedition_idle_msg);
                    }
                    DialogUtil.typeText(typeWriteView, messageText);
                    typeWriteView.setVisibility(View.VISIBLE);
                    detailView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The icon changes only once artifact 21 is unlocked. A layout without artifact_icon is
         * tolerated.
         */
        static void applyArtifactIcon(View ic) {
            if (Guild.inst.isArtifactUnlocked(21)) {
                ImageView civ = (ImageView)ic.findViewById(ViewIds.artifact_icon);
                if (civ != null) {
                    civ.setImageResource(DrawableRes.artifact_unlocked);
                }
            }
        }

        private void setMessageText(String messageText)
        {
            // Equal text returns without a refresh, so the typewriter text is not restarted.
            if (Util.strEquals(messageText, this.messageText)) {
                return;
            }
            this.messageText = messageText;

            refreshView(false);
        }

        /**
         * messageResId is only shown and cleared while a task is active. Otherwise it stays set
         * and is typed on the next refresh that finds an active task.
         */
        private void setMessageResId(int messageResId)
        {
            this.messageResId = messageResId;
            refreshView(false);
        }

        private void showItemDialog(final Guild.Item item)
        {
            // Items with no matching expedition open no dialog.
            Guild.Expedition quest = Guild.inst.findExpedition(item.desc.id);
            if (quest == null) {
                return;
            }
            final Dialog startDialog = new Dialog(context);
            DialogUtil.initDialog(startDialog, true);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View content = inflater.inflate(LayoutRes.guild_expedition_dlg, null);
            UApp.setupViews(content, false);
            BaseActivity.enableSoundFxReqByPref(content);
            ((TextView) content.findViewById(ViewIds.dlg_title)).setText(item.desc.getName(context, true));
            ((ImageView) content.findViewById(ViewIds.dlg_icon)).setImageResource(item.desc.icoId);
            TextView startButton = (TextView) content.findViewById(ViewIds.start_button);
            ViewGroup costList = (ViewGroup) content.findViewById(ViewIds.cost_list);
            View.OnClickListener costClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (!(tag instanceof Guild.ITM_DESC)) {
                        return;
                    }
                    Guild.ITM_DESC costDesc = (Guild.ITM_DESC) tag;
                    showItemTip(context, null, view, content, true, costDesc, false, false, false);
                }
            };
            // one icon per required resource, marked when the inventory lacks it
            for (Guild.RRES rres : quest.costs) {
                // A cost icon is marked as lacking when the inventory holds fewer than the
                // required count.
                int need = Guild.inst.requiredCount(rres);
                boolean enough = Guild.inst.inventory.getItemCount(rres.itemId) >= need;
                Guild.ITM_DESC costDesc = Guild.itmDescMap.get(rres.itemId);
                View costView = addResourceView(context, inflater, costList, costDesc.icoId, need, false, !enough);
                costView.setTag(costDesc);
                costView.setOnClickListener(costClickListener);
            }
            StringBuilder sb = new StringBuilder();
            boolean ready = Guild.inst.canStart(item.desc.id, quest, context, sb);
            TextView errorView = (TextView) content.findViewById(ViewIds.error_text);
            // The error line is shown only when the expedition cannot start and canStart wrote a
            // reason into sb.
            errorView.setVisibility(!ready && sb.length() > 0 ? View.VISIBLE : View.GONE);
            if (sb.length() > 0) {
                errorView.setText(sb);
            }
            if (ready) {
                dialog.preloadShortSound(SoundIds.sound_expedition_start);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guarded against double taps. The dialog is dismissed before starting, so
                        // it closes even when startExpedition fails.
                        if (dialog.checkFastClick(startDialog)) {
                            startDialog.dismiss();
                            if (Guild.inst.startExpedition(item.desc.id, false)) {
                                int type = Guild.inst.activeQuest.type;
                                // Quest types 5 and 4 have their own start message. Every other
                                // type uses the generic one.
                                messageResId = type == 5 ? StringIds.expedition_started_type5
                                        : type == 4 ? StringIds.expedition_started_type4 : StringIds.expedition_started;
                                refreshView(false);
                                refreshIcons();
                                scrollPane.smoothScrollTo(0, 0);
                                inventoryAdapter.notifyDataSetChanged();
                                dialog.playShortSound(SoundIds.sound_expedition_start);
                            }
                        }
                    }
                });
            } else {
                // The start button stays disabled when the expedition is not ready, so no listener
                // is attached.
                startButton.setEnabled(false);
            }
            startDialog.setContentView(content);
            startDialog.show();
        }

        private void refreshIcons()
        {
            final ViewGroup sl = (ViewGroup)pageView.findViewById(ViewIds.icon_list);
            // The icon row is rebuilt from scratch on every call and left empty when no quest is
            // active.
            sl.removeAllViews();
            Guild inst = Guild.inst;
            if (inst.activeQuest == null) {
                return;
            }

            final int crLevel = inst.craftingLevel();
            // One boost icon is added per crafting level.
            if (crLevel > 0) {
                final int icon = Guild.itmDescMap.get(46).icoId;
                for (int i = 0; i < crLevel; i++) {
                    addIconView(context, sl, icon, false, false);
                }
            }

            if (Guild.inst.isWideActive()) {
                final int icon = Guild.itmDescMap.get(47).icoId;
                // The last flag shows whether the active quest itself runs in wide mode.
                addIconView(context, sl, icon, true, Guild.inst.activeQuest.wide);
            }
        }

        private void refreshSkillsText()
        {
            TextView t = (TextView)pageView.findViewById(ViewIds.skills_text);
            fillSkillsText(context, Guild.inst.skills, t);
        }

        private void refreshBuildingView()
        {
            final boolean has = Guild.inst.hasBuilding(2);
            buildingGroup.setVisibility(has? View.VISIBLE : View.GONE);

            if (has) {
                bindItemRow(2, buildingGroup, context, dialog, ExpeditionPage.this, new CollectListener() {
                    @Override
                    public void onCollected(boolean needDraw, Guild.Building building, Guild.Tally indicated) {

                        // The building action can complete after the page has closed. A null
                        // context means nothing is updated.
                        if (context == null) {
                            return;
                        }
                        buildingGroup.setVisibility(View.GONE);
                        inventoryAdapter.notifyDataSetChanged();
                        messageText = context.getString(needDraw ? StringIds.building_done_msg : StringIds.expedition_idle_msg);
                        refreshView(false);
                        dialog.refreshAfterLoot();
                    }
                });
            }
        }

        @Override
        public void prepare()
        {
            // The layout must be inflated before any findViewById call below.
            inflate2(LayoutRes.guild_expedition_page, 2);

            // Respawn time is checked before the page reads guild state.
            guild.checkRespawnTime();

            scrollPane = (ScrollView) pageView.findViewById(ViewIds.scroll);
            progressGroup = (ViewGroup) pageView.findViewById(ViewIds.progress_group);
            buildingGroup = (ViewGroup) pageView.findViewById(ViewIds.building_group);
            descView = (TextView) pageView.findViewById(ViewIds.desc_text);
            typeWriteView = (TypeWriteTextView) pageView.findViewById(ViewIds.typewrite_text);
            detailView = (TextView) pageView.findViewById(ViewIds.detail_text);

            difficultyBar = (RatingBar) pageView.findViewById(ViewIds.rating_bar);
            treasureMap = (GuildTreasureMapView) pageView.findViewById(ViewIds.treasure_map);
            applyArtifactIcon(pageView);

            iconGrid = (CorrectGridView) pageView.findViewById(ViewIds.item_grid);
            inventoryAdapter = new GuildAdapter(context, guild.inventory,
                    GuildAdapter.ItemGridMode.EXPED, itemClickListener);
            iconGrid.setAdapter(inventoryAdapter);
            setupGrid(iconGrid, 7);
            TextView tv = (TextView) pageView.findViewById(ViewIds.page_title);
            tv.setText(context.getString(StringIds.expedition_title) + " - " + context.getString(StringIds.expedition_subtitle));

            // The first four expeditions show the intro, and the very first also prepends the
            // welcome text. After that, one of two idle messages is picked at random.
            if (Guild.inst.stats.expeditions < 4) {
                messageText = context.getString(StringIds.expedition_intro);
                if (Guild.inst.stats.expeditions == 0) {
                    messageText = context.getString(StringIds.expedition_welcome) + "\n\n" + messageText;
                }
            }
            else {
                int msg = UApp.inst.rnd.nextInt(2) == 0 ? StringIds.expedition_idle_msg : StringIds.expedition_idle_msg2;
                messageText = context.getString(msg);
            }
            // refreshView types the messageText chosen above when no task is active.
            refreshView(true);
            refreshIcons();
            refreshBuildingView();
            refreshSkillsText();

            View skillsButton = pageView.findViewById(ViewIds.skills_button);
            // The skills button works only after at least one expedition. Before that it is
            // disabled.
            if (Guild.inst.stats.expeditions > 0) {
                skillsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!dialog.checkFastClick(ExpeditionPage.this)) {
                            return;
                        }
                        if (context == null) {
                            return;
                        }
                        (new SkillsDlg()).show(context, Guild.inst.skills, dialog, new Runnable() {
                            @Override
                            public void run() {
                                if (context == null) {
                                    return;
                                }
                                refreshSkillsText();
                                inventoryAdapter.notifyDataSetChanged();
                                setMessageText(context.getString(StringIds.skills_changed_msg));
                            }
                        });
                    }
                });
            }
            else {
                skillsButton.setEnabled(false);
            }
        }
    }
    PageController pageController;
    private ItemAdapter adapter;
    private ValueAnimator valueAnimator = null;
    private Runnable onClose;


    public static class ProjectsPage extends GuildPage {
        ObjectAnimator spinAnimator;
        private int goldColor;
        private int normalColor;
        ProgrBarCircle progressCircle;
        View rotorView;
        ViewGroup investContainer;
        TextView goldText;
        TextView progressText;
        TextView timeText;
        TextView stateButton;
        View investBlock;

        int stateIndex = -1;

        private Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        };

        /**
         * context may be null here, so the handler is touched only when it exists.
         */
        private void cancelTick() {
            if (context != null)
                context.getHandler().removeCallbacks(tickRunnable);
        }

        private View.OnClickListener investClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClosed()) return;
                if (!dialog.checkFastClick(ProjectsPage.this)) return;

                // The tag is the ITEM_REWARDS index set in getInvestItemView. Views without an
                // Integer tag are ignored.
                final Object tag = v.getTag();
                if (!(tag instanceof Integer))
                    return;

                final int item = (Integer) tag;

                new ProjectInvestDlg().show(context, dialog, item, reloadRunnable);
            }
        };

        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // This runs after the projects dialog closes. It rebuilds the skill row, updates
                // the timer and scrolls back to the top.
                if (isClosed()) return;

                refreshSkill();
                updateTimer();

                ((ScrollView)pageView.findViewById(R.id.projects_scroll)).smoothScrollTo(0, 0);
            }
        };

        private Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                // This runs after an investment. It updates the existing invest rows in place
                // instead of rebuilding them.
                if (isClosed()) return;

                refreshInvestItems(false);
                updateProgressText();
                updateTimer();
            }
        };

        @Override
        public void close() {
            // The tick is removed and the rotation ended so that no callback updates views after
            // the page closes. This relies on prepare having created spinAnimator.
            cancelTick();
            spinAnimator.end();

            super.close();
        }

        private void refreshProjects() {
            final ViewGroup container = (ViewGroup) pageView.findViewById(R.id.projects_list);
            container.removeAllViews();

            ProjsDlg.populateProjects(context, true, false, true, container, dialog, null, null,
                    null);

            // The title and list stay hidden when populateProjects adds no rows.
            final boolean hasElements = container.getChildCount() > 0;

            pageView.findViewById(R.id.projects_title).setVisibility(hasElements ? View.VISIBLE : View.GONE);
            container.setVisibility(hasElements ? View.VISIBLE : View.GONE);
        }

        private void refreshSkill() {
            if (isClosed()) return;

            final Guild.SKILL p = Guild.inst.getSelectedProject();

            View lbl = pageView.findViewById(R.id.skill_title);
            ViewGroup container = (ViewGroup) pageView.findViewById(R.id.skill_list);

            // The skill section is hidden while no project is selected.
            lbl.setVisibility(p != null ? View.VISIBLE : View.GONE);
            container.setVisibility(p != null ? View.VISIBLE : View.GONE);

            container.removeAllViews();

            if (p != null)
                ProjsDlg.addSkillRow(context, true, p, container, dialog);
        }

        /**
         * With init false, investContainer must already hold one row per ITEM_REWARDS entry, in
         * order.
         */
        private void refreshInvestItems(boolean init) {
            if (isClosed()) return;

            if (init) {
                investContainer.removeAllViews();

                for (int i=0; i < Guild.ITEM_REWARDS.length; ++i) {
                    final View rowView = getInvestItemView(i, null, false);
                    investContainer.addView(rowView);
                }

            } else { // update, no removing/adding
                for (int i=0; i < Guild.ITEM_REWARDS.length; ++i) {
                    getInvestItemView(i, (ViewGroup) investContainer.getChildAt(i), true);
                }
            }
        }

        public View getInvestItemView(final int index, View view, boolean skipIfDone) {
            boolean isNew = false;
            if (view == null) {
                isNew = true;
                view = dialog.inflater.inflate(R.layout.list_item_projinv0, null);
                BaseActivity.enableFtSmoothing(view, UApp.instance.ftSmoothing);
            } else {
                // A reused row ends any pending drawable state transitions, so it does not replay
                // press or selection animations.
                view.jumpDrawablesToCurrentState();
            }

            final Guild.RRES pair = Guild.ITEM_REWARDS[index];
            final Guild.ITM_DESC descr = Guild.itmDescMap.get(pair.itemId);

            final ToolbarItem iconView = (ToolbarItem) view.findViewById(R.id.item_icon);
            final TextView countView = (TextView) view.findViewById(R.id.item_amount);

            if (isNew) {
                GuildDlg.styleToolbarItemLayout(context, iconView, density, false,false,0, false, true,
                        false);
                iconView.setClickable(false);
                countView.setTypeface(UApp.instance.getDigitsTypeface(context));
            }

            final int cur = Guild.inst.inventory.getItemCount(pair.itemId);
            final int total = cur + Guild.inst.deposit.getItemCount(pair.itemId);
            final int limit = Guild.inst.getItemLimit(descr);
            // When the inventory holds at least the amount this reward needs, the label color
            // depends on whether inventory plus deposit has reached 90% of the item limit;
            // otherwise a third color is used. For example, a limit of 200 gives a threshold of
            // 180.
            final int fillColor = (cur >= pair.getAmount()) ? (total >= (limit * 90 / 100) ? 0xFF683818 : 0XFF202020) : 0xFF840000;
            iconView.setLabelColor(0, fillColor, true);
            iconView.setLabelText(0, String.valueOf(cur));
            iconView.setLabelProgress(0, total, limit);

            // Reused rows only get their labels refreshed here. Icon, name, amount and the click
            // tag are set only when the row is first created, or when skipIfDone is false.
            if (!isNew && skipIfDone)
                return view;

            final View btn = view.findViewById(R.id.invest_button);
            TextView nameText = (TextView) view.findViewById(R.id.item_name);

            iconView.setImageResource(descr.icoId);
            nameText.setText(descr.getName(context, true));
            countView.setText(String.valueOf(pair.getAmount()));

            btn.setTag(Integer.valueOf(index));
            btn.setOnClickListener(investClickListener);


            return view;
        }


        private void updateGoldText() {
            final int gold = Guild.inst.getProjectLevelSum();

            SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(gold));
            sb.setSpan(new Spanut.OutlineSpan(6.0f*density, goldColor, true), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            goldText.setText(sb);
        }

        private void updateProgressText() {
            final int a = Guild.inst.getProgressMax();
            SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(Guild.inst.getProgress()) + "/" + String.valueOf(a));
            sb.setSpan(new Spanut.OutlineSpan(6.0f * density, normalColor, true), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setText(sb);

            // This scales the progress to the circle's 0..10000 range set in prepare. For example,
            // 30/120 gives 2500. getProgressMax must not be zero, and the product is done in int.
            final int p10000 = Guild.inst.getProgress() * 10000 / a;
            progressCircle.setProgr2(p10000);
        }

        private void updateTimer() {
            if (isClosed()) return;

            final boolean isActive = Guild.inst.isProjectRunning();

            if (isActive) {
                Guild.inst.updateProjectTimer();
            }

            final int time = Guild.inst.getProjectTime();
            SpannableStringBuilder sb = new SpannableStringBuilder(GuildDlg.formatHourMinSecMS(time));
            sb.setSpan(new Spanut.OutlineSpan(5.0f*density, goldColor, true).altStyle(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeText.setText(sb);

            // A total of 0 shows empty, and projectDone == -1 shows full. Otherwise the long
            // multiply keeps done*10000 from overflowing. For example, 450 done of 1800 gives
            // 2500.
            final int percentage = Guild.inst.projectTotal==0 ? 0 :
                    (Guild.inst.projectDone==-1 ? 10000 : (int)((long)Guild.inst.projectDone * 10000 / Guild.inst.projectTotal) );

            progressCircle.updateProgr(true, false, percentage);

            updateStateLabel();


            // Removing the pending tick before posting a new one keeps at most one tickRunnable
            // queued, however often updateTimer is called.
            cancelTick(); // free last one timer in handler queue

            if (Guild.inst.isProjectRunning()) {
                // The timer re-runs itself just under once per second while the project runs. It
                // stops when the project stops, on pause, or on close.
                context.getHandler().postDelayed(tickRunnable, 990);

                // Starting a running animator again would restart it from 0 degrees, so a paused
                // one is resumed instead.
                if (!spinAnimator.isStarted()) {
                    spinAnimator.start();
                } else {
                    if (spinAnimator.isPaused())
                        spinAnimator.resume();
                }
            } else {
                if (spinAnimator.isStarted() && !spinAnimator.isPaused())
                    spinAnimator.pause();
            }
        }

        private void updateStateLabel() {
            final Guild.SKILL project = Guild.inst.getSelectedProject();
            // State codes: 0 no project selected, 1 not started, 2 not funded, 3 running, 4 ready
            // to collect.
            final int newState =
                    project == null ? 0 : (!Guild.inst.isProjectStarted() ? 1 :
                    (!Guild.inst.isProjectFunded() ? 2 : (Guild.inst.isProjectReady() ? 4 : 3)));

            // The initial -1 matches no state, so the first call always sets the label and the
            // invest block.
            if (stateIndex == newState)
                return;

            stateIndex = newState;

            if (stateIndex == 4) {
                stateButton.setText(StringIds.collect);
                stateButton.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.collect, 0, 0, 0);
            } else {
                stateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                stateButton.setText(stateIndex == 0 ? StringIds.select_project : StringIds.projects);
            }

            // The invest list is shown only while a project is selected and not yet funded.
            final boolean showinv = Util.isAnyOf(stateIndex, 1, 2);
            investBlock.setVisibility(!showinv ? View.GONE : View.VISIBLE);
        }
        @Override
        public void onPause() {
            // Pausing stops the tick and the spin. onResume restarts both through updateTimer when
            // a project is running.
            cancelTick();
            spinAnimator.pause();
        }

        @Override
        public void onResume() {
            updateTimer();
        }

        @Override
        public void prepare() {
            final Resources res = context.getResources();
            goldColor = res.getColor(ColorRes.gold);
            normalColor = res.getColor(ColorRes.normal);

            inflate2(R.layout.page_projects, 11);

            progressCircle = (ProgrBarCircle) pageView.findViewById(R.id.progress_circle);
            GuildDlg.initProgrLvl(context, progressCircle, 6, 0xFF30A820, 0);
            progressCircle.backColor = 0XFF404040;
            progressCircle.progr2Color = 0xFF287820;
            progressCircle.progr3Color = 0xFF606060;
            // This must match the 0..10000 scale used by updateProgressText and updateTimer.
            progressCircle.setProgrMax(10000);
            progressCircle.setProgr3(3334);

            rotorView = pageView.findViewById(R.id.rotor);
            // One full turn every 30 seconds, repeated without end at a constant speed.
            spinAnimator = ObjectAnimator.ofFloat(rotorView, "rotation", 0.0f, 360.0f);
            spinAnimator.setDuration(30000);
            spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());

            goldText = (TextView) pageView.findViewById(R.id.gold_text);
            progressText = (TextView) pageView.findViewById(R.id.progress_text);
            timeText = (TextView) pageView.findViewById(R.id.time_text);
            goldText.setTypeface(UApp.instance.getDigitsTypeface(context));
            progressText.setTypeface(UApp.instance.getDigitsTypeface(context));
            timeText.setTypeface(UApp.instance.getDigitsTypeface(context));

            investBlock = pageView.findViewById(R.id.invest_block);
            investContainer = (ViewGroup) pageView.findViewById(R.id.invest_list);

            stateButton = (TextView) pageView.findViewById(R.id.state_button);

            // Every view and the animator used by updateTimer and updateStateLabel must be
            // assigned before this call.
            updateTimer();
            updateGoldText();
            // The initial build creates one child per ITEM_REWARDS entry. Later non-init refreshes
            // index children by that same order.
            refreshInvestItems(true);
            updateProgressText();
            refreshSkill();
            refreshProjects();


            dialog.preloadShortSound(SoundIds.collect);

            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClosed()) return;
                    if (!dialog.checkFastClick(ProjectsPage.this)) return;

                    // A ready project is collected and every section is refreshed. In any other
                    // state, the button opens the projects dialog.
                    if (Guild.inst.isProjectReady()) {
                        final boolean collected = Guild.inst.collectProject(context);

                        updateTimer();
                        updateGoldText();
                        updateProgressText();
                        refreshSkill();
                        refreshProjects();

                        // The sound plays only when collectProject reports success. The views are
                        // refreshed either way.
                        if (collected)
                            dialog.playShortSound(SoundIds.collect);

                    } else {
                        new ProjsDlg().show(context, dialog, refreshRunnable);
                    }
                }
            });
        }
    }

    public static class DepositDlg {
        private BaseActivity activity;
        private int maxAmount;
        private int depositAmount;
        private Guild.ITM_DESC itemDesc;
        private TextView depositText;
        private TextView totalText;

        /**
         * Caps n at maxAmount. Below the cap, n is rounded down to a step of 100 when maxAmount >=
         * 500, 10 when >= 50, and 1 otherwise. The cap itself is always reachable. For example,
         * with a max of 730, 467 becomes 400 and 730 stays 730.
         */
        private int clampAmount(int n) {
            if (n > maxAmount)
                n = maxAmount;

            int step = 1;
            if (n < maxAmount) {

                if (maxAmount >= 500)
                    step = 100;
                else if (maxAmount >= 50) {
                    step = 10;
                }

                if (step > 1)
                    n = Math.max((n / step) * step, 0);
            }
            return n;
        }

        private void refreshLabels() {
            // maxAmount is the item's total, so the two labels split it between what stays in
            // inventory and what goes to deposit.
            depositText.setText(String.valueOf(maxAmount - depositAmount));
            totalText.setText(String.valueOf(depositAmount));
        }


        public void show(final BaseActivity activity_, final GuildDlg owner, final int id, final Runnable onDone) {
            activity = activity_;

            itemDesc = Guild.itmDescMap.get(id);
            maxAmount = Guild.inst.getItemTotal(itemDesc.id);
            // With none of the item, no dialog is shown and onDone never runs.
            if (maxAmount <= 0) {
                return;
            }

            depositAmount = Guild.inst.deposit.getItemCount(itemDesc.id);

            final Dialog dialog = new Dialog(activity);

            DialogUtil.setupDialog(dialog, true);

            View rootView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dlg_deposit, null);

            UApp.setupDialogView(rootView, false);

            BaseActivity.enableSoundFxReqByPref(rootView);


            TextView nameText = (TextView) rootView.findViewById(R.id.item_name);
            nameText.setText(itemDesc.getName(activity, false));


            TextView capacityText = (TextView)rootView.findViewById(R.id.capacity_text);
            final int globalLimit = Guild.inst.getItemLimit(itemDesc);
            String capacityString = "("+maxAmount+" / "+globalLimit+")";

            SpannableStringBuilder sb = new SpannableStringBuilder(capacityString);
            sb.setSpan(new Spanut.TypefaceSpanComp(UApp.instance.getDigitsTypeface(activity)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // At or above the limit one color is used, and from 90% of the limit another. For
            // example, a limit of 200 gives 180.
            if (maxAmount >= globalLimit)
                sb.setSpan(new ForegroundColorSpan(0xFF840000), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (maxAmount >= (globalLimit * 90 / 100))
                sb.setSpan(new ForegroundColorSpan(0xFF683818), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            capacityText.setText(sb);


            ToolbarItem fromItem = (ToolbarItem) rootView.findViewById(R.id.inventory_item);
            ToolbarItem toItem = (ToolbarItem) rootView.findViewById(R.id.deposit_item);
            depositText = (TextView) rootView.findViewById(R.id.inventory_count);
            totalText = (TextView) rootView.findViewById(R.id.deposit_count);

            fromItem.setImageResource(itemDesc.icoId);
            fromItem.setClickable(false);
            toItem.setImageResource(itemDesc.icoId);
            toItem.setClickable(false);

            SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
            seekBar.setMax(maxAmount);
            seekBar.setProgress(depositAmount);
            refreshLabels();

            seekBar.setThumb(activity.getResources().getDrawable(itemDesc.icoId));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only depositAmount is snapped to the step. The bar's own position is left as
                    // dragged.
                    int da = clampAmount(progress);
                    if (depositAmount != da) {
                        depositAmount = da;
                        refreshLabels();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The sound is loaded before the dialog shows, so it is ready when OK plays it.
            owner.preloadShortSound(SoundIds.deposit);

            rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the deposit is applied. If setDeposit fails, onDone
                    // and the sound are skipped.
                    dialog.dismiss();

                    final boolean ok = Guild.inst.setDeposit(itemDesc.id, depositAmount);
                    if (!ok) return;

                    if (onDone != null)
                        onDone.run();

                    owner.playShortSound(SoundIds.deposit);
                }
            });

            rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            // This is paired with onDialogDismiss in the dismiss listener, which runs for OK,
            // Cancel and any other dismissal.
            UApp.instance.onDialogShow(activity);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    UApp.instance.onDialogDismiss();
                }
            });

            dialog.setContentView(rootView);

            dialog.show();
        }


    }
  private GuildAdapter buildingAdapter2;

  /**
   * Receives the technology picked in PickTechDlg after that dialog has been dismissed.
   */
  abstract static class TechPickListener {
        public abstract void applyTechnology(Guild.Technology technology);
}

  /**
   * Dialog listing one carrier's unlock conditions and rewards, with a redeem button when they are
   * met.
   */
  public static class CarrierUnlockDlg {

    Guild.GuildTask carrier;
    BaseActivity activity;
    Dialog dialog;
    GuildDlg owner;
    Runnable onDone;
    LimitedLinearLayout layout;

    private boolean fillRequirements(final LayoutInflater inflater) {

      ViewGroup cont = (ViewGroup)layout.findViewById(ViewIds.listContainer);
      ViewGroup parent = (ViewGroup)inflater.inflate(LayoutRes.carrierUnlockItem, null);
      cont.addView(parent, new ViewGroup.MarginLayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));

      ViewGroup.MarginLayoutParams lp =
              (ViewGroup.MarginLayoutParams)parent.getLayoutParams();
      // 10 dp side margins, for example 20 px at density 2.0.
      lp.leftMargin = lp.rightMargin = (int)(10 * owner.density);

      TextView tv = (TextView)parent.findViewById(ViewIds.itemTitle);
      tv.setText(activity.getString(carrier.iconId));

      tv = (TextView)parent.findViewById(ViewIds.itemDesc);
      tv.setText(carrier.describe(activity));

      View btnRedeem = parent.findViewById(ViewIds.actionBtn);
      boolean hasRes = false;
      // Both checks must pass for the redeem button to appear. When either fails, the matching
      // requirement lines are shown instead.
      boolean cost = carrier.cost <= Guild.inst.getLvl();
      // A minLevel2 of 0 means no quest is required; otherwise that quest must be complete.
      boolean lvl = carrier.minLevel2 == 0|| Guild.inst.getQuest(carrier.minLevel2).isComplete();

      boolean anyOk = cost && lvl;
      btnRedeem.setVisibility(anyOk ? View.VISIBLE : View.GONE);
      if (anyOk) {

        if (carrier.rewards != null) {

          class ITMClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {

              Object tag = view.getTag();
              if (!(tag instanceof Guild.ITM_DESC)) return;
              Guild.ITM_DESC itmDesc = (Guild.ITM_DESC)tag;

              showItemTip(activity, null, view, layout, true, itmDesc, false, false, false);
            }
          }

          LinearLayout icoCont = (LinearLayout)parent.findViewById(ViewIds.itemIcons);

          ITMClickListener itmClickListener = new ITMClickListener();

          for (int i = 0; i < carrier.rewards.length; i++) {

            Guild.RRES res = carrier.rewards[i];

            // Rewards the player lacks are flagged when their icons are added, so the shortfall is
            // visible. The button itself is governed by hasResources below.
            boolean enough = Guild.inst.inventory.getItemCount(res.itemId) >= res.getAmount();

            Guild.ITM_DESC itmDesc = Guild.itmDescMap.get(res.itemId);
            View itmView = addItemView(activity, inflater, icoCont, itmDesc.icoId, res.getAmount(), false, !enough);
            itmView.setTag(itmDesc);
            itmView.setOnClickListener(itmClickListener);
          }
        }
        // The button stays visible but disabled when resources are short; only an enabled button
        // gets a click handler.
        hasRes = Guild.inst.hasResources(carrier.rewards, 1);
        btnRedeem.setEnabled(hasRes);
        if (hasRes) btnRedeem.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            // The dialog closes and onDone runs only when unlockCarrier reports success; on
            // failure it stays open.
            if (Guild.inst.unlockCarrier(carrier)) {

              dialog.dismiss();
              owner.playShortSound(SoundIds.unlock);
              if (onDone != null) onDone.run();
            }
          }
        });
      }
      else {

        tv = (TextView)parent.findViewById(ViewIds.reqText);
        String descr = "";

        if (!cost) {

          descr += activity.getString(StringIds.reqLabel) + UApp.getSeparator(true);
          descr += activity.getString(StringIds.levelLabel) + " " + carrier.cost;
        }

        if (!lvl) {

          if (!descr.isEmpty()) descr += "\n";
          descr += activity.getString(StringIds.reqLabel) + UApp.getSeparator(true);
          descr += Guild.toTitleCaseIfNeeded(activity.getString(Guild.inst.getQuest(carrier.minLevel2).nameRes));
        }

        tv.setText(descr);
      }

      // False whenever the level or quest checks fail, since hasRes is computed only in the branch
      // where both pass.
      return hasRes;
    }

    public void show(BaseActivity activity, Guild.GuildTask carrier, GuildDlg owner, boolean fillPar, Runnable onDone) {

      this.activity = activity;
      this.onDone = onDone;

      this.carrier = carrier;

      // A carrier that cannot be used opens no dialog.
      if (!carrier.canUse()) return;

      this.owner = owner;

      dialog = new Dialog(this.activity);
      DialogUtil.initDialog(dialog, true);

      LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      layout = (LimitedLinearLayout)inflater.inflate(LayoutRes.listDlg, null);
      UApp.prepareView(layout, false);
      DialogUtil.initLayout(this.activity, layout);

      TextView title = (TextView)layout.findViewById(ViewIds.dlgTitle);
      title.setVisibility(View.GONE);

      UApp app = UApp.inst;

      // The rows are filled before dialogOpened, and the unlock sound is preloaded only when the
      // redeem button can be pressed.
      boolean hasRes = fillRequirements(inflater);
      app.dialogOpened(activity);

      // Clears the activity and dialog references on dismiss and balances the earlier dialogOpened
      // with dialogClosed.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

          CarrierUnlockDlg.this.activity = null;
          CarrierUnlockDlg.this.dialog = null;
          UApp.inst.dialogClosed();
        }
      });

      if (fillPar) DialogUtil.fillParent(dialog);
      BaseActivity.enableSoundFxReqByPref(layout);
      dialog.setContentView(layout);
      dialog.show();

      if (hasRes) owner.preloadShortSound(SoundIds.unlock);
    }
  }
  
  /**
   * Dialog listing a hero's skills in DungeonData.skillOrder, with costs and learn buttons when
   * allowToLearn is set.
   */
  public static class HeroSkillsDlg {

    DungeonData.Hero heroState;
    BaseActivity activity;
    Dialog dialog;
    GuildDlg owner;
    Runnable onDone;
    LimitedLinearLayout layout;

    private boolean fillSkillList(boolean initial, final boolean allowToLearn) {

      ViewGroup cont = (ViewGroup)layout.findViewById(ViewIds.listContainer);
      boolean anyResources = false;

      // idx is incremented on every pass, so it always equals i. Only rows after the first get the
      // top spacing.
      for (int i = 0, idx = -1; i < heroState.levels.length; i++) {

        int skillId = DungeonData.skillOrder[i];
        final DungeonData.SkillDef skill = DungeonData.skillDefs[skillId];
        byte skillLevel = heroState.levels[skillId];

        idx++;

        ViewGroup parent;
        // The first call inflates one row per skill and tags it with its skill id. Later calls
        // find the same rows by that tag and refresh them in place. Nothing is added or removed,
        // so the row order set on the first pass is kept.
        if (initial) {

          parent = (ViewGroup)owner.inflater.inflate(LayoutRes.heroSkillItem, null);
          ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                  ViewGroup.LayoutParams.FILL_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
          parent.setTag(skillId);
          cont.addView(parent, marginLayoutParams);

          ViewGroup.MarginLayoutParams lp =
                  (ViewGroup.MarginLayoutParams)parent.getLayoutParams();
          lp.leftMargin = lp.rightMargin = (int)(10 * owner.density);
          if (idx > 0) lp.topMargin = (int)activity.getResources().getDimension(DimenRes.itemSpacing);
        }
        else
          // rows are tagged with their skill id when first created
          parent = (ViewGroup)cont.findViewWithTag(skillId);

        TextView tv = (TextView)parent.findViewById(ViewIds.itemTitle);
        String name = activity.getString(skill.nameRes) + "\n(" + skillLevel + "/" + skill.maxLevel() + ")";
        if (skill.bonusRes != 0|| skill.tier != null && skill.tier.amount != 0) {

          int sz = (int)(owner.density * 30);

          SpannableStringBuilder sb = new SpannableStringBuilder();
          // The icon is bonusRes when it is non-zero, otherwise tier.altAmount when non-zero,
          // otherwise tier.amount. At density 2.0 it is 60 px.
          Spanut.appendIcon(activity, sb,
                  skill.bonusRes != 0? skill.bonusRes:
                          skill.tier.altAmount != 0? skill.tier.altAmount: skill.tier.amount, sz, 0);

          sb.append("\n");
          sb.append(name);
          tv.setText(sb);
        }
        else
          tv.setText(name);

        tv = (TextView)parent.findViewById(ViewIds.itemDesc);
        SpannableStringBuilder sb = skill.describe(activity);
        // An empty description hides the view instead of showing a blank line.
        if (sb.length() > 0) tv.setText(sb);
        tv.setVisibility(sb.length() > 0? View.VISIBLE: View.GONE);

        boolean skillTaken = heroState.hasSkill(skill.id);

        tv = (TextView)parent.findViewById(ViewIds.reqText);
        ViewGroup reqs = (ViewGroup)parent.findViewById(ViewIds.itemIcons);
        TextView btn = (TextView)parent.findViewById(ViewIds.actionBtn);

        tv.setVisibility(skillTaken? View.GONE: View.VISIBLE);

        if (skillTaken) {

          reqs.setVisibility(View.GONE);
          btn.setVisibility(View.GONE);
        }
        else {

          // The requirement for the next level is indexed by the current level: a skill at level 1
          // reads reqs[1].
          DungeonData.SkillRequirement skillReq = skill.reqs[skillLevel];

          boolean reqLevelComplete = skill.prereqId == -1|| heroState.skillLevel(skill.prereqId) >= skill.prereqLevel;
          // The hero must have at least skillReq.level points. When this fails, the text below
          // names that level instead of showing costs.
          boolean cost = heroState.getPoints(true) >= skillReq.level;
          boolean reqsReached = reqLevelComplete && cost;
          // Costs and the learn button appear only when the requirements are met and learning is
          // allowed. When learning is not allowed, the requirement text is hidden as well.
          reqs.setVisibility(reqsReached && allowToLearn? View.VISIBLE: View.GONE);
          btn.setVisibility(reqsReached && allowToLearn? View.VISIBLE: View.GONE);

          if (reqsReached) {

            if (allowToLearn) {

              reqs.removeAllViews();

              tv.setText(StringIds.costTitle);

              for (int j = 0; j < skillReq.costs.length; j++) {

                Guild.RRES res = skillReq.costs[j];

                boolean hasRes = Guild.inst.inventory.getItemCount(res.itemId) >= res.getAmount();

                Guild.ITM_DESC itmDesc = Guild.itmDescMap.get(res.itemId);
                addItemView(activity, owner.inflater, reqs, itmDesc.icoId, res.getAmount(), false, !hasRes);
              }

              // The cost icons are always listed, but the button is enabled only when
              // canHeroTakeQuest allows it.
              if (Guild.inst.canHeroTakeQuest(heroState, skill)) {

                anyResources = true;

                btn.setEnabled(true);
                btn.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                    // checkFastClick gates the handler so a repeated tap does not learn the same
                    // skill twice.
                    if (owner.checkFastClick(GuildDlg.HeroSkillsDlg.this)) {

                      if (Guild.inst.learnHeroSkill(heroState, skill)) {

                        // Refills the existing rows rather than rebuilding them, so the new level,
                        // costs and button states show without reopening the dialog.
                        fillSkillList(false, allowToLearn);

                        owner.playShortSound(SoundIds.unlock);
                        if (onDone != null) onDone.run();
                      }
                    }
                  }
                });
              }
              else
                btn.setEnabled(false);
            }
            else
              tv.setVisibility(View.GONE);
          }
          else {

            String descr = "";

            if (!cost) {

              descr = activity.getString(StringIds.reqLabel) + UApp.getSeparator(true);
              descr += activity.getString(StringIds.levelLabel) + " " + skillReq.level;
            }

            if (!reqLevelComplete) {

              // Each missing requirement goes on its own line; the line break is added only when
              // earlier text exists.
              if (!Util.isEmpty(descr)) descr += "\n";
              descr += activity.getString(StringIds.reqLabel) + UApp.getSeparator(true);
              descr += activity.getString(DungeonData.skillDefs[skill.prereqId].nameRes) + " "+
                      Guild.getLvlShortStr(activity, skill.prereqLevel);
            }

            tv.setText(descr);
          }
        }
      }

      // True when at least one learn button is enabled. show() uses this to preload the unlock
      // sound only when it can be played.
      return anyResources;
    }

    public void show(BaseActivity activity, DungeonData.Hero heroState, GuildDlg owner, boolean allowToLearn,
            Runnable onDone) {

      this.activity = activity;
      this.onDone = onDone;
      this.heroState = heroState;
      this.owner = owner;

      dialog = new Dialog(this.activity);
      DialogUtil.initDialog(dialog, true);

      layout = (LimitedLinearLayout)owner.inflater.inflate(LayoutRes.listDlg, null);
      UApp.prepareView(layout, false);
      DialogUtil.initLayout(this.activity, layout);

      TextView title = (TextView)layout.findViewById(ViewIds.dlgTitle);
      title.setText(StringIds.heroSkillsTitle);

      UApp app = UApp.inst;

      boolean anyResources = fillSkillList(true, allowToLearn); app.dialogOpened(activity);

      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

          HeroSkillsDlg.this.activity = null;
          HeroSkillsDlg.this.dialog = null;
          UApp.inst.dialogClosed();
        }
      });

      BaseActivity.enableSoundFxReqByPref(layout);
      dialog.setContentView(layout);
      dialog.show();

      if (anyResources) owner.preloadShortSound(SoundIds.unlock);
    }
  }

  /**
   * Dialog offering the building's technologies that are neither locked nor already unlocked.
   */
  public static class PickTechDlg {

    Guild.Building building;
    BaseActivity activity;
    Dialog dialog;
    TechPickListener listener;
    GuildDlg owner;
    LimitedLinearLayout layout;

    private final View.OnClickListener itemClick = new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Object tag = view.getTag();
        if (!(tag instanceof Guild.ITM_DESC)) return;
        Guild.ITM_DESC itmDesc = (Guild.ITM_DESC)tag;

        showItemTip(activity, null, view, layout, true, itmDesc, false, false, false);
      }
    };

    private void fillTechList() {

      ViewGroup cont = (ViewGroup)layout.findViewById(ViewIds.listContainer);

      for (int i = 0, c = -1; i < building.techRemap.length; i++) {

        final Guild.Technology tech = building.techRemap[i];

        // Techs that are locked or already unlocked in this building get no row. c counts only the
        // rows shown, so the first visible row has no top margin.
        if (tech.isLocked() || building.isTechUnlocked(tech.id)) continue;

        c++;

        ViewGroup parent = (ViewGroup)owner.inflater.inflate(LayoutRes.techItem, null);
        cont.addView(parent, new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams)parent.getLayoutParams();
        lp.leftMargin = lp.rightMargin = (int)(10 * owner.density);

        if (c > 0) {

          lp.topMargin = (int)activity.getResources().getDimension(DimenRes.itemSpacing);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        building.appendTechDescription(activity, sb, true, tech.id, true);
        // drop the trailing line break of the description
        if (sb.length() > 0&& sb.charAt(sb.length() - 1) == '\n') sb.delete(sb.length() -1, sb.length());

        StringBuilder sb2 = new StringBuilder();
        boolean techAvailable = Guild.inst.checkTechAvailable(building, tech.id, activity, sb2);
        if (techAvailable) {

          sb.append("\n" + activity.getString(StringIds.reqLabel) + UApp.getSeparator(false));

          ViewGroup reqs = (ViewGroup)parent.findViewById(ViewIds.reqIcons);
          reqs.setVisibility(View.VISIBLE);

          int icoSz = (int)(owner.density * 28);
          Guild.BuildUpgradeBase upgrade = building.upgradeFor(tech.id);

          for (int k = 0; k < upgrade.costs.length; k++) {

            // When upgrade.slots is set, slot k picks the cost entry slots[k] rather than k, so
            // icons follow the slot order. For example, slots {2, 0} shows costs[2] first, then
            // costs[0].
            Guild.RRES res = upgrade.costs[upgrade.slots != null ? upgrade.slots[k]: k];

            Guild.ITM_DESC itmDesc = Guild.itmDescMap.get(res.itemId);
            View view = addIconView(activity, reqs, itmDesc.icoId, icoSz, 0);

            // A cost item not in the inventory dims its icon to half alpha and hides the pick
            // button. The button is visible only when the building-level check and every cost item
            // pass.
            if (!Guild.inst.inventory.isItemExist(res.itemId)) {

              view.setAlpha(0.5f);
              techAvailable = false;
            }

            view.setTag(itmDesc);
            view.setOnClickListener(itemClick);
          }
        }
        else
          sb.append("\n" + sb2);

        TextView tv = (TextView)parent.findViewById(ViewIds.itemDesc);
        tv.setText(sb);

        tv = (TextView)parent.findViewById(ViewIds.actionBtn);
        tv.setVisibility(techAvailable ? View.VISIBLE: View.GONE);
        if (techAvailable) tv.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            // Guarded by checkFastClick so a double tap cannot apply the technology twice.
            if (owner.checkFastClick(PickTechDlg.this)) {

              // The dialog is dismissed before the listener runs, so the listener sees it closed.
              dialog.dismiss();
              if (listener != null) listener.applyTechnology(tech);
            }
          }
        });
      }
    }

    public void show(BaseActivity activity, GuildDlg owner, Guild.Building building, TechPickListener listener) {

      // Shows nothing unless the building is fully researched; no field is set in that case.
      if (!building.isFullyResearched()) return;

      this.activity = activity;

      this.building = building;
      this.listener = listener;

      this.owner = owner;

      dialog = new Dialog(this.activity);
      DialogUtil.initDialog(dialog, true);

      layout = (LimitedLinearLayout)this.owner.inflater.inflate(LayoutRes.listDlg, null);
      UApp.prepareView(layout, false);
      DialogUtil.initLayout(this.activity, layout);

      TextView title = (TextView)layout.findViewById(ViewIds.dlgTitle);
      title.setText(StringIds.pickTechTitle);

      fillTechList();

      UApp app = UApp.inst;
      app.dialogOpened(activity);

      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

          PickTechDlg.this.activity = null;
          PickTechDlg.this.dialog = null;
          UApp.inst.dialogClosed();
        }
      });

      BaseActivity.enableSoundFxReqByPref(layout);
      dialog.setContentView(layout);
      dialog.show();
    }
  }

	private int lastMode;
	private HorizontalScrollView horizontalScroll;
	Overlay overlay;
	Popup.Handle popupHandle;
	private int selectedPage = -1;

	public static class SkillsDlg {
		BaseActivity activity;
		Dialog dialog;
		Runnable onDone;
		Guild.SKILL[] skills;
		LimitedLinearLayout content;
		GuildDlg owner;

		// Rows are tagged with the skill index so that they can be refreshed in place.
		private boolean populateSkills(boolean forNewDlg, LayoutInflater li) {
			ViewGroup cont = (ViewGroup)content.findViewById(ViewIds.list);
			boolean listening = false;
			int rowNumber = -1;
			for(int skillNo = 0; skillNo < skills.length; skillNo++) {
				final Guild.SKILL skill = skills[skillNo];
				if(skill.isLocked()) continue;
				// rowNumber counts only the rows shown, so the top spacing starts at the second
				// visible row, not the second skill.
				rowNumber++;
				ViewGroup row = null;

				if(forNewDlg) {
					row = (ViewGroup)li.inflate(LayoutRes.skill_row, null);
					final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					row.setTag(skillNo);
					cont.addView(row, layoutParams);
					final ViewGroup.MarginLayoutParams layoutParamsL = (ViewGroup.MarginLayoutParams)row.getLayoutParams();
					// Side margins are 10dp converted to pixels, for example 20px at density 2.0.
					layoutParamsL.leftMargin = layoutParamsL.rightMargin = (int)(10 * owner.density);
					if(rowNumber > 0)
						layoutParamsL.topMargin = (int)activity.getResources().getDimension(DimenRes.row_spacing);
				} else {
					// Refresh reuses the rows made on first build, found by the skillNo tag, so
					// locked skills must be skipped the same way both times.
					row = (ViewGroup)cont.findViewWithTag(skillNo);
				}

				((TextView)row.findViewById(ViewIds.title)).setText(activity.getString(skill.nameId) + "\n(" + skill.curLevel + "/" + skill.maxLevel() + ")");
				TextView desc = (TextView)row.findViewById(ViewIds.desc);
				SpannableStringBuilder ssb = skill.describe(activity, false);
				if(ssb.length() > 0) desc.setText(ssb);
				desc.setVisibility(ssb.length() > 0 ? View.VISIBLE : View.GONE);

				final boolean maxed = skill.isMaxed();

				TextView tvReq = (TextView)row.findViewById(ViewIds.req_text);
				ViewGroup llReq = (ViewGroup)row.findViewById(ViewIds.req_items);
				TextView tvCost = (TextView)row.findViewById(ViewIds.btn_learn);

				tvReq.setVisibility(maxed ? View.GONE : View.VISIBLE);
				if(maxed) {
					llReq.setVisibility(View.GONE);
					tvCost.setVisibility(View.GONE);
				} else {
					// The row is not maxed here, so levels[curLevel] is the entry for the next
					// level to learn.
					final Guild.SkillLevel nextLvlC = skill.levels[skill.curLevel];

					boolean levelOk = nextLvlC.minLevel <= Guild.inst.getLvl();
					boolean buildOk = true;
					int[] deps = skill.reqBuildings;
					// Only the first required building is checked, and only once the level
					// requirement passes. A missing building also clears levelOk, so one flag
					// hides both the item list and the learn button.
					if(levelOk && deps != null) {
						buildOk = Guild.inst.getBuilding(deps[0]).builtLvl != 0;
						if(!buildOk) levelOk = false;
					}

					llReq.setVisibility(levelOk ? View.VISIBLE : View.GONE);
					tvCost.setVisibility(levelOk ? View.VISIBLE : View.GONE);

					if(levelOk) {
						llReq.removeAllViews();
						tvReq.setText(StringIds.required_items);
						for (int i = 0; i < nextLvlC.items.length; i++) {
							Guild.RRES rres = nextLvlC.items[i];
							// An item is flagged as short when the inventory holds fewer than the
							// amount needed.
							boolean rOk = Guild.inst.inventory.getItemCount(rres.itemId) >= rres.getAmount();
							GuildDlg.addItemView(activity, li, llReq, Guild.itmDescMap.get(rres.itemId).icoId,
									rres.getAmount(), false, !rOk);
						}

						boolean learnOk = Guild.inst.canAffordSkill(skill);
						tvCost.setEnabled(learnOk);
						if(learnOk) {
							tvCost.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if(owner.checkFastClick(SkillsDlg.this) && Guild.inst.learnSkill(skill, activity)) {
										// Rebuilds the rows in place with forNewDlg false after a
										// level is learned, so costs, levels and button states
										// stay current without reopening the dialog.
										populateSkills(false, li);
										owner.playShortSound(SoundIds.learn);
										if (onDone != null) onDone.run();
									}
								}
							});
							listening = true;
						}
					} else {
						// When the building is missing, its name is shown; otherwise the shortfall
						// is the guild level.
						tvReq.setText(activity.getString(StringIds.requires) + UApp.separator(true) +
								(buildOk ? (activity.getString(StringIds.level)+" " + nextLvlC.minLevel)
									: Guild.inst.getBuilding(skill.reqBuildings[0]).getName(activity, false)));
					}
				}
			}
			// True when at least one learn button got a listener; show() uses this to decide
			// whether the learn sound is worth preloading.
			return listening;
		}
		public void show(BaseActivity act, Guild.SKILL[] ss, GuildDlg guildDlg, Runnable onDone) {
			activity = act;
			this.onDone = onDone;
			skills = ss;
			owner = guildDlg;

			dialog = new Dialog(activity);
			DialogUtil.setupDialog(dialog, true);
			content = (LimitedLinearLayout)owner.inflater.inflate(LayoutRes.list_dialog, null);
			UApp.setupContent(content, false);
			DialogUtil.fitContent(activity, content);

			TextView tv = (TextView)content.findViewById(ViewIds.dlg_title);
			tv.setText(StringIds.skills);

			// Rows are built before the dialog is shown; the result decides the sound preload
			// below.
			boolean listening = populateSkills(true, owner.inflater);

			UApp.instance.onDialogOpened(activity);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// Drops the activity and dialog references and pairs the earlier onDialogOpened
				// with onDialogClosed.
				public void onDismiss(DialogInterface dialog) {
					activity = null;
					SkillsDlg.this.dialog = null;
					UApp.instance.onDialogClosed();
				}
			});
			BaseActivity.enableSoundFxReqByPref(content);
			dialog.setContentView(content);
			dialog.show();

			if(listening) owner.preloadShortSound(SoundIds.learn);

		}
	}

	public static class ProjsDlg {
		BaseActivity activity;
		Dialog dialog;
		Runnable onDone;
		LimitedLinearLayout content;
		GuildDlg owner;

		static void addSkillRow(Context ctx, boolean forNewDlg, final Guild.SKILL skill, ViewGroup cont, GuildDlg ctx2) {
			ViewGroup row = null;
			if(forNewDlg) {
				row = (ViewGroup)ctx2.inflater.inflate(LayoutRes.project_row, null);
				final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// These rows are tagged with skill.id, not the list index, so a refresh must look
				// them up by id.
				row.setTag(skill.id);
				cont.addView(row, layoutParams);
			} else {
				row = (ViewGroup)cont.findViewWithTag(skill.id);
			}
			bindSkillRow(ctx, false, true, row, skill, ctx2);
			row.findViewById(ViewIds.btn_add).setVisibility(View.GONE);
		}
		static void bindSkillRow(Context ctx, boolean showFull, boolean noBr, View row, final Guild.SKILL skill, GuildDlg ctx2) {
			TextView title = (TextView)row.findViewById(ViewIds.title);
			TextView desc = (TextView)row.findViewById(ViewIds.desc);
			TextView tvTitle = (TextView)row.findViewById(ViewIds.level);
			ImageView img = (ImageView)row.findViewById(ViewIds.level_icon);
			final int maxLevel = skill.maxLevel();
			String pfx = skill.levelTag(noBr, 0);

			int iconWidth = (int)(28 * ctx2.density);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			Spanut.appendIcon(ctx, ssb, DrawableRes.ic_skill, iconWidth, 0);
			ssb.append(" ");
			ssb.append(pfx);
			title.setTypeface(UApp.instance.getTitleFont(ctx));
			title.setText(ssb);
			pfx = "(" + skill.curLevel;
			// With curLevel 2 and maxLevel 5 this shows "(2/5)", or "(2)" in the full view.
			tvTitle.setText((!showFull ? pfx + "/" + maxLevel : pfx) + ")");
			ssb = skill.describe(ctx2.ctx, noBr);
			if(ssb.length() > 0) desc.setText(ssb);
			desc.setVisibility(ssb.length() > 0 ? View.VISIBLE : View.GONE);

			// The badge appears when the skill is maxed, or in the full view once at least one
			// level is learned. INVISIBLE keeps its space so the titles stay aligned.
			boolean raised = ((showFull && skill.curLevel > 0) || skill.curLevel >= maxLevel);
			img.setVisibility(raised ? View.VISIBLE : View.INVISIBLE);
			if(raised)
				img.setImageResource(skill.curLevel >= maxLevel ? DrawableRes.ic_maxed : DrawableRes.ic_learned);

		}


		static void populateProjects(Context ctx, boolean forNewDlg, boolean canLearn, boolean showFull,
									 ViewGroup cont, final GuildDlg ctx2, final ProjsDlg owner, final Dialog dialog,
									 final Runnable onDone) {
			// Without an owning dialog there is nothing to dismiss after a pick, so adding
			// projects is turned off.
			if(owner == null) canLearn = false;
			int rowNumber = -1;

			for(int skillNo = 0; skillNo < Guild.inst.projects.length; skillNo++) {
				final Guild.SKILL skill = Guild.inst.projects[skillNo];
				// The full view lists only projects that have been started at least once.
				if(skill.isLocked() || (showFull && skill.curLevel <= 0))
					continue;
				rowNumber++;

				ViewGroup row;
				if(forNewDlg) {
					int marMal = (int)(10 * ctx2.density);
					row = (ViewGroup)ctx2.inflater.inflate(LayoutRes.project_row, null);
					final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					row.setTag(skillNo);
					cont.addView(row, layoutParams);
					final ViewGroup.MarginLayoutParams layoutParamsL = (ViewGroup.MarginLayoutParams)row.getLayoutParams();
					if(!showFull) {
						layoutParamsL.leftMargin = layoutParamsL.rightMargin = marMal;
					}
					// The full view uses a tight 4dp gap between rows and no side margins.
					if(rowNumber > 0)
						layoutParamsL.topMargin = showFull ? (int)(4 * ctx2.density)
								: (int)ctx2.ctx.getResources().getDimension(DimenRes.row_spacing);
				} else {
					row = (ViewGroup)cont.findViewWithTag(skillNo);
				}

				bindSkillRow(ctx, showFull, !showFull, row, skill, ctx2);

				TextView tvCost = (TextView)row.findViewById(ViewIds.info);
				TextView btnAddPrj = (TextView)row.findViewById(ViewIds.btn_add);

				final boolean maxed = skill.isMaxed();
				final boolean canAdd = Guild.inst.canStartProject(skill);
				final View.OnClickListener addProjListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(ctx2.checkFastClick(owner)) {
							// The dialog is dismissed before the project is selected and onDone
							// runs.
							dialog.dismiss();
							Guild.inst.selectProject(skill.id);
							if(onDone != null)
								onDone.run();
						}
					}
				};
				// The add button appears only when learning is allowed, the project is not maxed
				// and it can be started. If learning is allowed but the start check fails, the
				// cost is shown instead. In other cases the cost view keeps the visibility it
				// already has.
				if(!canLearn || maxed || !canAdd) {
					if(canLearn && !maxed && !canAdd) {
						tvCost.setVisibility(View.VISIBLE);
						tvCost.setText(
								ctx2.ctx.getString(StringIds.requires) + UApp.separator(false) + "\n" + ctx2.ctx.getString(StringIds.cost) + UApp.separator(true) +
										Guild.inst.skillCost(skill));
					}
					btnAddPrj.setVisibility(View.GONE);
				} else {
					tvCost.setVisibility(View.GONE);
					btnAddPrj.setVisibility(View.VISIBLE);
					btnAddPrj.setText(StringIds.add_project);
					btnAddPrj.setOnClickListener(addProjListener);
				}
			}
		}

		public void show(final BaseActivity act, GuildDlg guildDlg, final Runnable onDone) {
			activity = act;
			this.onDone = onDone;
			owner = guildDlg;

			dialog = new Dialog(activity);
			DialogUtil.setupDialog(dialog, true);
			content = (LimitedLinearLayout)owner.inflater.inflate(LayoutRes.list_dialog, null);
			UApp.setupContent(content, false);
			DialogUtil.fitContent(activity, content);

			TextView tv = (TextView)content.findViewById(ViewIds.dlg_title);
			tv.setText(StringIds.projects);
			// A new project can be chosen only while none is active; the hint says so.
			boolean learn = !Guild.inst.isProjectActive();
			if(learn) {
				tv = (TextView)content.findViewById(ViewIds.dlg_hint);
				tv.setText(StringIds.choose_project);
				tv.setVisibility(View.VISIBLE);

			}

			ViewGroup cont = (ViewGroup)content.findViewById(ViewIds.list);
			populateProjects(activity, true, learn, false, cont, owner, this, dialog, onDone);

			UApp.instance.onDialogOpened(activity);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					activity = null;
					ProjsDlg.this.dialog = null;
					UApp.instance.onDialogClosed();
				}
			});
			BaseActivity.enableSoundFxReqByPref(content);
			dialog.setContentView(content);
			dialog.show();

		}
	}

	public static class ClassesDlg {
		BaseActivity activity;
		Dialog dialog;
		Runnable onDone;
		LimitedLinearLayout content;
		GuildDlg owner;

		public void show(BaseActivity act, final GuildDlg ctx2, final Runnable onDone) {
			activity = act;
			this.onDone = onDone;
			owner = ctx2;
			// Preloaded up front because any class row may play the learn sound after
			// confirmation.
			ctx2.preloadShortSound(SoundIds.learn);

			dialog = new Dialog(activity);
			DialogUtil.setupDialog(dialog, true);
			LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			content = (LimitedLinearLayout)li.inflate(LayoutRes.list_dialog, null);
			UApp.setupContent(content, false);
			DialogUtil.fitContent(activity, content);

			ViewGroup cont = (ViewGroup)content.findViewById(ViewIds.list);
			for(int clsn = 0; clsn < Guild.CLASS_DESCRIPTIONS.length; clsn++) {
				final Guild.CLS_DESC c = Guild.CLASS_DESCRIPTIONS[clsn];
				ViewGroup row = (ViewGroup)li.inflate(LayoutRes.class_row, null);

				cont.addView(row, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)row.getLayoutParams();
				mlp.leftMargin = mlp.rightMargin = (int)(10 * ctx2.density);
				if(clsn > 0)
					mlp.topMargin = (int)activity.getResources().getDimension(DimenRes.row_spacing);

				TextView tv = (TextView)row.findViewById(ViewIds.title);
				tv.setText(activity.getString(c.baseAgi));

				tv = (TextView)row.findViewById(ViewIds.desc);
				// A zero resource id means the class has no description, so the view is hidden.
				if(c.baseDef != 0)
					tv.setText(c.baseDef);
				else
					tv.setVisibility(View.GONE);

				tv = (TextView)row.findViewById(ViewIds.effect);
				Guild.CLS_DESC eff = c;
				setDescText(activity, eff, tv);

				View sl = row.findViewById(ViewIds.select_panel);
				// The current class has no select panel.
				if(Guild.inst.playerClass == c.id) {
					sl.setVisibility(View.GONE);
				} else {
					// A class can be chosen once the guild level reaches c.baseEnd; below that,
					// only the level requirement is shown.
					boolean learnable = c.baseEnd <= Guild.inst.getLvl();
					View ll = row.findViewById(ViewIds.req_items);
					TextView tvbtnAdd = (TextView)row.findViewById(ViewIds.btn_select);
					TextView tvReq = (TextView)row.findViewById(ViewIds.info);
					tvReq.setVisibility(learnable ? View.GONE : View.VISIBLE);
					sl.setVisibility(learnable ? View.VISIBLE : View.GONE);
					ll.setVisibility(learnable ? (c.baseCha > 0 ? View.VISIBLE : View.GONE) : View.GONE);
					if(learnable) {
						boolean buyOk = true;
						// A c.baseCha of zero means no item cost. Otherwise the inventory must
						// hold at least that many of item c.baseLuck.
						if(c.baseCha != 0 && Guild.inst.inventory.getItemCount(c.baseLuck) < c.baseCha)
							buyOk = false;
						if(c.baseCha > 0) {
							ToolbarItem tbi = (ToolbarItem)row.findViewById(ViewIds.cost_icon);
							tbi.setImageResource(Guild.itmDescMap.get(c.baseLuck).icoId);
							tv = (TextView)row.findViewById(ViewIds.cost_text);
							tv.setText(String.valueOf(c.baseCha));
							tv.setTextColor(activity.getResources().getColor(buyOk ? ColorRes.enough : ColorRes.not_enough));
						}
						if(buyOk) {
							tvbtnAdd.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if(ctx2.checkFastClick(ClassesDlg.this)) {
										// The class is changed only after the player confirms.
										final DialogUtil dlg2 = new DialogUtil(activity);
										dlg2.setMessage(UApp.formatText(
												activity.getString(StringIds.change_class_confirm)));
										dlg2.addButton(StringIds.cancel, null);
										dlg2.addButton(StringIds.ok, new View.OnClickListener() {
											public void onClick(View v) {
												// The dialog closes, the sound plays and onDone runs
												// only if changeClass reports success; on failure
												// the dialog stays open.
												if(Guild.inst.changeClass(c)) {
													dialog.dismiss();
													ctx2.playShortSound(SoundIds.learn);
													if(onDone != null)
														onDone.run();
												}
											}
										});
										dlg2.show(true);
									}
								}
							});
						} else {
							tvbtnAdd.setEnabled(false);
						}
					} else {
						tvReq.setText(activity.getString(StringIds.requires) + UApp.separator(true) + activity.getString(StringIds.level)
								+ " " + c.baseEnd);
					}

				}
			}

			UApp.instance.onDialogOpened(activity);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					activity = null;
					ClassesDlg.this.dialog = null;
					UApp.instance.onDialogClosed();
				}
			});
			BaseActivity.enableSoundFxReqByPref(content);
			dialog.setContentView(content);
			dialog.show();
		}
	}
	private HorizontalScrollView tabsScroll;
	private String titleString;
	private GuildAdapter extraAdapter;
	private Runnable deferredTask;


	/**
	 * Holds the shared state for the item dialogs, and its click listener opens an item tip
	 * anchored to the dialog view.
	 */
	public static class ProdItemDlgBase {
		BaseActivity activity;
		GuildDlg guildDlg;
		View anchorView;
		
		final View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Object tag = view.getTag();
				// Views without an item description tag show no tip.
				if (!(tag instanceof Guild.ITM_DESC)) {
					return;
				}
				
				Guild.ITM_DESC desc = (Guild.ITM_DESC) tag;

				showItemTip(activity, null, view, anchorView, true, desc, false, false, false);
			}
		};
}
    
    public static class CraftByHandsDlg extends ProdItemDlgBase {
		Guild.ITM_DESC desc;
		Guild.BuildRequirement r;
		TextView[] resourceViews;
		ToolbarItem img01;
		TextView costView;
		boolean lacksResources;
		int craftCount;
		boolean fromBuilding;
		boolean special;
	    Runnable onComplete;
		int maxCount;
	    boolean limited1;
	    
		private void updateResourceTexts() {
			// The coin cost applies only to hand crafting and scales with the count, e.g.
			// baseValue 15 at 3 units costs 45.
			if (fromBuilding == false && !special) {
				GuildDlg.setCountLabel(costView, r.baseValue * craftCount);
			}

			int i = 0;
			for (Guild.RRES rres : r.resourceCosts) {
				TextView tv = resourceViews[i];
				// A short resource shows held/needed for one unit instead of the total, so the
				// player sees the gap.
				if (lacksResources && Guild.inst.inventory.getItemCount(rres.itemId) / rres.getAmount() < 1) {
					tv.setText(String.valueOf(Guild.inst.inventory.getItemCount(rres.itemId)) + " / " + rres.getAmount());
					tv.setTextColor(activity.getResources().getColor(ColorRes.warningText));
				}
				else {
					//otherwise update amount in case it changed
					tv.setText(String.valueOf(rres.getAmount() * craftCount));
				}

				i++;
			}
		}
		
		public void show(final BaseActivity act, final GuildDlg parentDlg, 
				final Guild.BuildRequirement recipe, final boolean fromBuildingB, final boolean specialB, 
				final BuildingCallback callback, final Guild.Building building, final Runnable onCOMP) {
			activity = act;
			guildDlg = parentDlg;
			r = recipe;
			fromBuilding = fromBuildingB;
			special = specialB;
			onComplete = onCOMP;
			
			desc = Guild.itmDescMap.get(recipe.baseBits);
			
			// from a building, only items with the extra flag can be made by hand
			if (fromBuilding && (desc.descExtra == null || !desc.descExtra.useAltTitle)) {
				return;
			}
			
			// Buildings and special work make at most one unit per dialog; hand crafting starts
			// from the recipe's category as its upper bound.
			maxCount = fromBuilding || special ? 1 : r.category;
			// Clamp to what every resource can pay for, e.g. 7 held of a cost of 3 allows 2 units,
			// so the lowest ratio across the resources wins.
			for (Guild.RRES rres : r.resourceCosts) {
				int raw = Guild.inst.inventory.getItemCount(rres.itemId);
				int maxPossible = raw / rres.getAmount();
				if (maxCount > maxPossible) {
					maxCount = maxPossible;}
			}
			
			// When one resource cannot cover even a single unit, updateResourceTexts shows "held /
			// needed" in warning color for each resource that runs short.
			lacksResources = maxCount < 1;
			
			if (fromBuilding == false && special == false) {
				int needed = Guild.inst.getNeededCount(desc);
				// A needed count of zero or less marks the limit as reached. The min below then
				// leaves maxCount at or under zero, so crafting is disabled.
				if (needed <= 0) {
					limited1 = true;
				}
				
				maxCount = Math.min(maxCount, needed);
			}
			
			boolean canCraft = maxCount > 0;
			
			// The count is 1-based, while the seek bar progress is 0-based. Progress p means p + 1
			// units.
			craftCount = 1;
			
			final Dialog dialog = new Dialog(activity);
			DialogUtil.setupDialog(dialog, true);
			LayoutInflater li = (LayoutInflater) activity.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			
			this.anchorView = li.inflate(LayoutRes.craftDialog, null);
			UApp.prepareView(anchorView, false);
			BaseActivity.enableSoundFxReqByPref(anchorView);
			
			TextView name = (TextView) anchorView.findViewById(ViewIds.itemName);
			TextView descView = (TextView) anchorView.findViewById(ViewIds.itemDesc);
			img01 = (ToolbarItem) anchorView.findViewById(ViewIds.itemIcon);
			costView = (TextView) anchorView.findViewById(ViewIds.costText);
			
			if (fromBuilding) {
				Resources resources = activity.getResources();
			    int h = (int) resources.getDimension(DimenRes.largeIconSize);
			    ViewGroup.LayoutParams layoutParams = img01.getLayoutParams();
		        layoutParams.height = h;
		        layoutParams.width = h;
		        
		        img01.setColorFilter(Guild.tintFilter);
			}
			
			// descExtra cannot be null here when fromBuilding, because the early return above has
			// already filtered that case.
			boolean locked = fromBuilding && desc.descExtra.isLocked();
	
			// A minimum capacity of 0 means no guild-section requirement. The section index is
			// only read when the requirement applies.
			boolean groupLvlLocked = r.minCapacity > 0 && Guild.inst.sections[r.minGuildLvl].curLevel < r.minCapacity;
			if (special) {
		    	name.setVisibility(View.GONE);
		    	
				TextView inLabelInMarket = (TextView) anchorView.findViewById(ViewIds.headerLabel);
		    	inLabelInMarket.setText(StringIds.freeWorkTitle);
		    	inLabelInMarket.setVisibility(View.VISIBLE);
		    	
		    	SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
		    	// 25 density-independent units converted to pixels for the bonus icon.
		    	int w1 = (int) (guildDlg.density * 25.0F);
		    	Spanut.appendImage(activity, spannableBuilder, DrawableRes.bonusIcon, w1, 0);
		    	
		    	spannableBuilder.append(" +2000");

		    	descView.setText(spannableBuilder);
			} 
			else if (locked) {
				name.setText("???");
				descView.setVisibility(View.GONE);
			}
			else {
				name.setText(desc.getName(activity, true));
				SpannableStringBuilder ssb = desc.getDescStr(activity, fromBuilding == false, fromBuilding, false);
				if (ssb == null || ssb.length() == 0) {
					descView.setVisibility(View.GONE);
				}
				else {
					descView.setText(ssb);
				}
			}
			
			img01.setImageResource(desc.icoId);
			img01.setClickable(false);
			
			if (locked || groupLvlLocked) {
				// An item lock hides the name as "???" without showing a requirement. Only the
				// section-level lock explains what is needed.
				if (locked == false) {
					TextView req = (TextView) anchorView.findViewById(ViewIds.requirements);
					req.setText(activity.getString(StringIds.req) + UApp.separator(true) + activity.getString(Guild.inst.sections[r.minGuildLvl].titleRes) + " " + Guild.getLvlShortStr(activity, r.minCapacity));
					req.setVisibility(View.VISIBLE);
				}
				costView.setVisibility(View.GONE);
				anchorView.findViewById(ViewIds.amountRow).setVisibility(View.GONE);
			}
			else {
				if (fromBuilding || special) {
					TextView req = (TextView) anchorView.findViewById(ViewIds.requirements);
					
					SpannableStringBuilder ssb = new SpannableStringBuilder();
							Spanut.appendStyled(ssb, activity.getString(StringIds.req) + UApp.separator(true));
							if (fromBuilding) {
								// A nonzero rangeMin names the building that must reach level
								// rangeMax. Below that level the line is shown in warning color
								// and crafting is blocked.
								if (r.rangeMin != 0) {
									ssb.append("\n");
									Guild.Building bb = Guild.inst.getBuilding(r.rangeMin);
									
									String rangeStr = bb.hasDependencyMet() ? bb.getLevelName(activity, false)
										+ " "
												+ Guild.getLvlShortStr(activity, r.rangeMax) : "???";
									
									if (bb.builtLvl < r.rangeMax) {
										Spanut.appendColored(activity, ssb, rangeStr, ColorRes.warningText);
										canCraft = false;
									}
									else {
										ssb.append(rangeStr);
									}
								}
							}
							
					req.setText(ssb);
					
					((ViewGroup.MarginLayoutParams) req.getLayoutParams())
	                 .bottomMargin = 0;
				 req.requestLayout();
					
					req.setVisibility(View.VISIBLE);
				}
				
				TextView limitLabel = (TextView) anchorView.findViewById(ViewIds.limitText);
				SeekBar seekBar = (SeekBar) anchorView.findViewById(ViewIds.amountBar);
				
				if (fromBuilding || special) {
					costView.setVisibility(View.GONE);
					seekBar.setVisibility(View.GONE);
					limitLabel.setVisibility(View.GONE);
				}
				else {
					limitLabel.setVisibility(limited1 ? View.VISIBLE : View.GONE);
					if (limited1) {
						limitLabel.setText(StringIds.limitReached);
						costView.setTextColor(activity.getResources().getColor(ColorRes.warningText));
					}
					
					// Progress 0..maxCount-1 maps to 1..maxCount units, e.g. maxCount 5 gives max
					// 4. With nothing craftable the bar is pinned at 0.
					seekBar.setMax(canCraft ? maxCount - 1 : 0);
					seekBar.setEnabled(canCraft && maxCount > 1);
					seekBar.setProgress(craftCount - 1);
					seekBar.setThumb(activity.getResources().getDrawable(desc.icoId));
				}
			
			LinearLayout resourceLayout = (LinearLayout) anchorView.findViewById(ViewIds.resourcesLayout);
			if (fromBuilding) {
				resourceLayout.setOrientation(LinearLayout.VERTICAL);
			}
			
			int i = 0;
			// Indices here match the iteration order in updateResourceTexts, which reads
			// resourceViews[i] for the i-th cost.
			resourceViews = new TextView[r.resourceCosts.length];
		
			for (Guild.RRES rres : r.resourceCosts) {
				TextView added = addCostLabel(li, parentDlg.density, resourceLayout, i, rres.itemId, -1, false,fromBuilding);
				resourceViews[i] = added;
				added.setTag(Guild.itmDescMap.get(rres.itemId));
				added.setOnClickListener(itemClickListener);
				i++;
			}
			
			// Fill the labels once after they exist. Later refreshes come from the seek bar.
			updateResourceTexts();
			
			// The slider listener is attached only when the player can hand-craft. Otherwise the
			// bar stays at its initial state.
			if (canCraft && fromBuilding == false && !special) {
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Clamp in case progress reaches past maxCount. Texts are refreshed only
						// when the count actually changes.
						int amount1 = progress + 1;
						if (amount1 > maxCount) {amount1 = maxCount;}
						
						if (craftCount != amount1) {
							craftCount = amount1;
							updateResourceTexts();
						}
					}
				});
			}
			
			TextView ok = (TextView) anchorView.findViewById(ViewIds.okButton);
			if (special) {
				ok.setText(StringIds.doWork);
			}
			
			if (canCraft) {
				// Preload so the sound is ready when the click succeeds.
				final int soundId = fromBuilding || special ? SoundIds.workSound : SoundIds.craftSound;
				guildDlg.preloadShortSound(soundId);

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before the action runs, whatever the outcome.
						dialog.dismiss();
						
						boolean res = false;
						if (special) {
							Guild.DonateOutput res1 = new Guild.DonateOutput();
				    		res = Guild.inst.runFreeWork(r, res1);
				    		if (res) {
				    			guildDlg.mapView.dirty = true;
				    			guildDlg.mapView.invalidate();
				    			
				    			// The building callback only sees free work that produced a
				    			// positive value, and it is marked as coming from the dialog.
				    			if (res1.value > 0  && callback != null && building != null) {
				    				callback.apply(building, res1.value, true);
					    			}
						    }
				    		}
				    	else {
				    		res = fromBuilding ? Guild.inst.build(r, activity) :
					Guild.inst.craft(r, craftCount);
				    	}
						
						// The completion hook and the sound fire only when the action reported
						// success.
						if (res) {
				    		  if (onComplete != null) {
				    			  onComplete.run();
				    		  }
				    		  
				    		  guildDlg.playShortSound(soundId);
				    	  }
					}
				});
			}
			else {
				ok.setEnabled(false);
			}
			
			}
			anchorView.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			// Paired with onDialogDismissed in the dismiss listener, which runs for both OK and
			// Cancel.
			UApp.instance.onDialogShown(activity);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					UApp.instance.onDialogDismissed();
				}
			});
			
			dialog.setContentView(anchorView);
			dialog.show();
		}
	}

	/**
	 * Production dialog: the slider picks how many runs to start, and the cost cells and time
	 * follow it.
	 */
	public static class ProdItemDlg extends ProdItemDlgBase {

		Guild.Building building;
		Guild.BuildRequirement recipe;
		Guild.ITM_DESC itemDesc;
		TextView[] countViews;
		boolean lacking;
		int maxMultiplier;
		int multiplier;
		int unitsPerRun; // resource multiplier for one run
		// show the warehouse stock next to the amounts, persisted via "GU_SHOW_PROD_WAREHOUSE"
		boolean showWarehouse;
		TextView amountView;
		TextView timeView;
		ToolbarItem icon;
		Runnable doneAction;

		public void show(BaseActivity activity, GuildDlg guildDlg, boolean isAlertLayoutBase, final Guild.Building building, final Guild.BuildRequirement recipe, final Runnable doneAction) {

			this.building = building;
			// Timed and custom-production buildings return before any dialog is built, so only
			// building is assigned and onDialogShow is never called, which keeps show and dismiss
			// calls paired.
			if (building.isTimedProduct() || building.hasCustomProduction()) {
				return;
			}

			this.activity = activity;
			this.recipe = recipe;
			this.doneAction = doneAction;
			this.guildDlg = guildDlg;

			this.itemDesc = Guild.itmDescMap.get(recipe.baseBits);
			unitsPerRun = recipe.computeBonus(building);
			// Clamped to at least 1 so the affordability division and the displayed amounts never
			// collapse to zero.
			if (unitsPerRun < 1) {
				unitsPerRun = 1;
			}
			// maxMultiplier starts at the building limit and is lowered to the fewest runs any
			// single cost allows.
			final int prodLimit = building.techBonus(recipe);
			maxMultiplier = prodLimit;
			for (Guild.RRES ci : recipe.resourceCosts) {
				// Integer division gives whole affordable runs, e.g. stock 25, cost 3 per unit,
				// unitsPerRun 2 gives 25 / 6 = 4 runs.
				final int myMax = Guild.inst.inventory.getItemCount(ci.itemId) / (ci.getAmount() * unitsPerRun);
				if (maxMultiplier > myMax) {
					maxMultiplier = myMax;
				}
			}
			// When lacking, no slider listener is attached, so multiplier stays 1 for the whole
			// dialog.
			lacking = maxMultiplier < 1;
			multiplier = 1;

			final Dialog dialog = new Dialog(activity);
			DialogUtil.prepare(dialog, true);

			// inflate layout

			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			anchorView = inflater.inflate(LayoutRes.dlg_prod_item, null);
			UApp.setupView(anchorView, false);
			BaseActivity.enableSoundFxReqByPref(anchorView);

			final TextView dlgTitle = (TextView) anchorView.findViewById(ViewIds.title);
			final TextView dlgDescr = (TextView) anchorView.findViewById(ViewIds.descr);
			icon = (ToolbarItem) anchorView.findViewById(ViewIds.icon);
			amountView = (TextView) anchorView.findViewById(ViewIds.amount);

			// set content

			dlgTitle.setText(itemDesc.getName(activity, true));
			final SpannableStringBuilder s = itemDesc.getDescStr(activity, true, false, false);
			if (s == null || s.length() == 0) {
				dlgDescr.setVisibility(View.GONE);
			} else {
				dlgDescr.setText(s);
			}

			icon.setImageResource(itemDesc.icoId);
			icon.setClickable(false);

			boolean canBuy = recipe.isAvailable(building);

			if (!canBuy) {
				final TextView tv = (TextView) anchorView.findViewById(ViewIds.requirements);
				final SpannableStringBuilder buf = new SpannableStringBuilder();
				if (building.builtLvl < recipe.minBuiltLvl) {
					final String bname = building.getLevelName(activity, false);
					buf.append(activity.getString(StringIds.requires)).append(UApp.getSeparator(true))
							.append(bname).append(" ").append(Guild.getLvlShortStr(activity, recipe.minBuiltLvl));
				}

				if (recipe.reqTechId != 0 && !building.isTechUnlocked(recipe.reqTechId)) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					buf.append(activity.getString(StringIds.requires_tech))
							.append(UApp.getSeparator(false))
							.append("\n").append(building.getTechnology(recipe.reqTechId).getTitle(activity));
				}

				// cooking level requirement
				if (recipe.requiredCookingLvl >= 2
						&& building.type == 16
						&& !recipe.isCookingUnlocked()) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					buf.append(activity.getString(StringIds.requires)).append(UApp.getSeparator(true))
							.append(activity.getString(StringIds.cooking))
							.append(" ")
							.append(Guild.getLvlShortStr(activity, recipe.requiredCookingLvl))
							.append("\n");
					appendCookingLine(activity, guildDlg.density, buf, Guild.inst.getCookingLvl());
				}

				tv.setText(buf);
				tv.setVisibility(View.VISIBLE);

				amountView.setVisibility(View.GONE);
				anchorView.findViewById(ViewIds.prod_panel).setVisibility(View.GONE);
			} else {
				// warehouse stock toggle
				final View toggle = anchorView.findViewById(ViewIds.warehouse_toggle);
				toggle.setVisibility(View.VISIBLE);
				anchorView.findViewById(ViewIds.warehouse_label).setVisibility(View.VISIBLE);
				// The toggle state is read from the pref each time the dialog opens and is written
				// back on every tap.
				showWarehouse = UApp.app.getBoolPref("GU_SHOW_PROD_WAREHOUSE", false);
				toggle.setSelected(showWarehouse);
				toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showWarehouse = !showWarehouse;
						UApp.app.setBoolPref("GU_SHOW_PROD_WAREHOUSE", showWarehouse);
						toggle.setSelected(showWarehouse);
						buildRows(inflater, false);
					}
				});

				timeView = (TextView) anchorView.findViewById(ViewIds.time);

				final SeekBar sb = (SeekBar) anchorView.findViewById(ViewIds.seek_bar);
				// Slider progress is zero-based, so progress p means multiplier p + 1, and an
				// unaffordable recipe gets a range of 0.
				sb.setMax(lacking ? 0 : maxMultiplier - 1);
				sb.setEnabled(!lacking && maxMultiplier > 1);
				sb.setProgress(multiplier - 1);
				sb.setThumb(activity.getResources().getDrawable(itemDesc.icoId));

				countViews = new TextView[recipe.resourceCosts.length];

				buildRows(inflater, true);

				final TextView btOk = (TextView) anchorView.findViewById(ViewIds.btn_ok);
				if (building.type == 24) {
					btOk.setText(StringIds.btn_store);
				}

				if (lacking) {
					btOk.setEnabled(false);
				} else {
					// Building type 24 with a limit of 1 hides the slider, and production always
					// uses multiplier 1.
					if (building.type == 24 && prodLimit == 1) {
						sb.setVisibility(View.GONE);
					} else {
						sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// The clamp keeps multiplier within the affordable count even if
								// progress exceeds the set max.
								int val = progress + 1;
								if (val > maxMultiplier) {
									val = maxMultiplier;
								}
								if (multiplier != val) {
									multiplier = val;
									refresh();
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
					}


					guildDlg.preloadShortSound(SoundIds.produce);
					btOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View _v) {

							// The dialog closes first; doneAction, the sound and the tracking
							// event run only when startProduction returns true.
							dialog.dismiss();
							if (Guild.inst.startProduction(building, recipe, multiplier, 0, true)) {
								if (doneAction != null) {
									doneAction.run();
								}
								guildDlg.playShortSound(SoundIds.produce);

								UApp.app.trackEvent("gu_prod_" + itemDesc.id, false, true);
							}
						}
					});
				}

			}
			final View btCancel = anchorView.findViewById(ViewIds.btn_cancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// build dialog

			if (isAlertLayoutBase) {
				DialogUtil.applyAlertStyle(dialog);
			}

			// This call is matched by onDialogDismiss in the dismiss listener, and every early
			// return in show comes before it.
			UApp.app.onDialogShow(activity);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					UApp.app.onDialogDismiss();
				}
			});
			dialog.setContentView(anchorView);
			dialog.show();
		}

		private void buildRows(final LayoutInflater inflater, boolean isFirstRun) {
			// When the toggle rebuilds, cells are recreated only for more than 2 costs, because
			// only then does the one-row or two-row choice depend on showWarehouse; otherwise the
			// existing cells are just refreshed.
			if (isFirstRun || recipe.resourceCosts.length > 2) {
				// Showing stock widens each cell, so the threshold drops, e.g. 3 costs take two
				// rows with stock shown and one row without.
				final boolean isTwoRow = recipe.resourceCosts.length > (showWarehouse ? 2 : 3);

				LinearLayout rowLay = (LinearLayout) anchorView.findViewById(ViewIds.cost_rows);

				if (!isFirstRun) {
					rowLay.removeAllViews();
					// A previous two-row build left the container vertical, so it is reset before
					// deciding again.
					rowLay.setOrientation(LinearLayout.HORIZONTAL);
				}

				LinearLayout r = rowLay;

				if (isTwoRow) {
					rowLay.setOrientation(LinearLayout.VERTICAL);
					rowLay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					// first row
					r = new LinearLayout(activity);
					r.setOrientation(LinearLayout.HORIZONTAL);
					rowLay.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				// In two-row mode each row holds 2 cells, so 3 costs lay out as 2+1 and 4 as 2+2.
				int cnt = 0, maxcnt = 2;
				for (int i = 0; i < recipe.resourceCosts.length; ++i) {
					if (isTwoRow && cnt == maxcnt) {
						// second row
						r = new LinearLayout(activity);
						r.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.MarginLayoutParams lp = new LinearLayout.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.topMargin = (int) (4 * guildDlg.density);
						rowLay.addView(r, lp);
						cnt = 0;
					}

					Guild.RRES ci = recipe.resourceCosts[i];
					countViews[i] = addCostLabel(inflater, guildDlg.density, r, cnt++, ci.itemId, -1, false, false);
					// The item tag lets itemClickListener show the tip; the listener ignores views
					// without an ITM_DESC tag.
					countViews[i].setTag(Guild.itmDescMap.get(ci.itemId));
					countViews[i].setOnClickListener(itemClickListener);
				}
			}

			refresh();
		}

		private void refresh() {
			// resource multiplier for the selected count
			final int runs = unitsPerRun * multiplier;
			final int prodCount = recipe.computeValue(building) * runs;

			// with the warehouse toggle on, the stock of the product is shown too,
			// unless the recipe only consumes the product itself
			if (showWarehouse && !(recipe.resourceCosts.length == 1 && recipe.resourceCosts[0].itemId == recipe.baseBits)) {
				final int inWh = Guild.inst.inventory.getItemCount(recipe.baseBits);
				setCountAndPercent(amountView, prodCount, inWh);
			} else {
				setCountLabel(amountView, prodCount);
			}
			// The start time comes in seconds, and the formatter takes milliseconds.
			timeView.setText(formatHourMinSecMS(building.getStartProdTimeWithBuffSec(recipe, multiplier) * 1000));
			timeView.setTextColor(activity.getResources().getColor(building.hasBuff() ? ColorRes.buffed : ColorRes.normal));

			for (int i = 0; i < recipe.resourceCosts.length; ++i) {
				final Guild.RRES ci = recipe.resourceCosts[i];
				final TextView tv = countViews[i];
				final int bareval = ci.getAmount() * runs;
				final int wval = Guild.inst.inventory.getItemCount(ci.itemId);

				// Only while the whole recipe is lacking, a cost that cannot cover even one run
				// shows "stock / needed" in the lacking color; the other costs render normally.
				if (lacking && wval / (ci.getAmount() * unitsPerRun) < 1) {
					tv.setText(wval + " / " + bareval);
					tv.setTextColor(activity.getResources().getColor(ColorRes.lacking));
				} else {
					// warehouse stock appended to each cost cell
					if (showWarehouse) {
						final SpannableStringBuilder ssb = new SpannableStringBuilder(String.valueOf(bareval));
						Spanut.appendStyled(ssb, " (" + wval + ")", -1340598248, 0.8f);
						tv.setText(ssb);
					} else {
						tv.setText(String.valueOf(bareval));
					}
				}
			}
		}
	}

	
	/**
	 * Donation dialog for the item with id 38, with the amount limited by stock and by 20.
	 */
	public static class DonateDlg {

		private BaseActivity activity;
		private GuildDlg owner;
		private Guild.Building building;
		private Guild.ITM_DESC itemDesc;
		private int amount;
		private int maxAmount;
		private boolean isFull;
		private ToolbarItem icon;
		private TextView countView;
		private BuildingCallback callback;
		private Runnable doneAction;

		private void updateCountText() {
			// The lacking color is applied only in the isFull state, which never changes while the
			// dialog is open.
			if (isFull) {
				countView.setTextColor(activity.getResources().getColor(ColorRes.lacking));
			}
			countView.setText(String.valueOf(amount));
		}

		public void show(final BaseActivity a, final GuildDlg owner, boolean isAlertLayoutBase, final Guild.Building building, final BuildingCallback callb, final Runnable doneAc) {
			itemDesc = Guild.itmDescMap.get(38);
			this.activity = a;
			this.owner = owner;
			this.building = building;
			this.callback = callb;
			this.doneAction = doneAc;
			this.maxAmount = Guild.inst.inventory.getItemCount(itemDesc.id);
			// Example: a stock of 35 gives a max of 20, and a stock of 0 sets isFull with amount 0
			// and a disabled OK button.
			this.maxAmount = Math.min(maxAmount, 20);

			this.isFull = maxAmount < 1;
			this.amount = (isFull) ? 0 : 1;

			final Dialog dialog = new Dialog(activity);
			DialogUtil.prepare(dialog, true);

			// inflate layout

			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View anchorView = inflater.inflate(LayoutRes.dlg_amount, null);
			UApp.setupView(anchorView, false);
			BaseActivity.enableSoundFxReqByPref(anchorView);

			anchorView.findViewById(ViewIds.title).setVisibility(View.GONE);
			anchorView.findViewById(ViewIds.subtitle).setVisibility(View.GONE);
			TextView dlgBrief = (TextView) anchorView.findViewById(ViewIds.descr);

			final SpannableStringBuilder ssb = new SpannableStringBuilder();
			final int dscrsz = (int) (25 * owner.density);
			Spanut.appendImage(activity, ssb, DrawableRes.guild_points, dscrsz, 0);
			ssb.append(" +" + Guild.inst.getBuildCost(building, 1));
			dlgBrief.setText(ssb);

			final TextView btOk = (TextView) anchorView.findViewById(ViewIds.btn_ok);
			btOk.setText(StringIds.donate);

			final TextView dlgTitle = (TextView) anchorView.findViewById(ViewIds.header);
			dlgTitle.setText(StringIds.donate);

			// set content

			this.icon = (ToolbarItem) anchorView.findViewById(ViewIds.icon);
			this.countView = (TextView) anchorView.findViewById(ViewIds.amount);

			icon.setImageResource(itemDesc.icoId);
			icon.setClickable(false);

			final SeekBar sb = (SeekBar) anchorView.findViewById(ViewIds.seek_bar);
			sb.setMax(isFull ? 0 : maxAmount - 1);
			sb.setEnabled(!isFull && maxAmount > 1);
			sb.setProgress(isFull ? 0 : amount - 1);
			updateCountText();

			sb.setThumb(activity.getResources().getDrawable(itemDesc.icoId));

			if (isFull) {
				btOk.setEnabled(false);
			} else {
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int val = progress + 1;
						if (val > maxAmount) {
							val = maxAmount;
						}
						if (amount != val) {
							amount = val;
							updateCountText();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});


				owner.preloadShortSound(SoundIds.donate);
				btOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _v) {

						dialog.dismiss();
						// The amount is checked and clamped again before donate, since the dialog
						// is already dismissed at this point.
						if (amount < 1) {
							return;
						}
						if (amount > maxAmount) {
							amount = maxAmount;
						}

						final Guild.DonateOutput out = new Guild.DonateOutput();
						final boolean isSucc = Guild.inst.donate(amount, out, true);
						if (!isSucc) {
							return;
						}

						// The callback runs only for a positive donate result and a non-null
						// building.
						if (out.value > 0 && callback != null && building != null) {
							callback.apply(building, out.value, true);
						}

						if (doneAction != null) {
							doneAction.run();
						}
						owner.playShortSound(SoundIds.donate);
					}
				});
			}

			final View btCancel = anchorView.findViewById(ViewIds.btn_cancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// build dialog

			if (isAlertLayoutBase) {
				DialogUtil.applyAlertStyle(dialog);
			}

			UApp.app.onDialogShow(a);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					UApp.app.onDialogDismiss();
				}
			});
			dialog.setContentView(anchorView);
			dialog.show();
		}
	}

	
	/**
	 * Invest dialog for one entry of ITEM_REWARDS into the selected project.
	 */
	public static class ProjectInvestDlg {

		private BaseActivity activity;
		private int amount;
		private int available;
		private int maxAmount;
		private int index;
		private Guild.RRES resource;
		private ToolbarItem icon;
		private TextView countView;

		private void updateCountText() {
			// First line is the total resource, then units over remaining, e.g. 10 per unit, 3
			// units, 7 remaining shows "30\n3 / 7".
			countView.setText(String.valueOf(resource.getAmount() * amount) + "\n" + amount + " / " + available);
		}

		public void show(final BaseActivity a, final GuildDlg owner, final int index, final Runnable onDone) {
			activity = a;
			this.index = index;
			resource = Guild.ITEM_REWARDS[index];
			// Returns without showing anything when there is no selected project, no remaining
			// goal, or not enough stock for one unit.
			if (Guild.inst.getSelectedProject() == null) {
				return;
			}
			// The remaining room in the project caps how many units can be invested.
			available = Guild.inst.getProjectGoal() - Guild.inst.getCryptedValue();
			if (available <= 0) {
				return;
			}
			final Guild.ITM_DESC itemDesc = Guild.itmDescMap.get(resource.itemId);
			// Example: a stock of 50 at 10 per unit with 3 units remaining gives a max of 3.
			this.maxAmount = Math.min(Guild.inst.inventory.getItemCount(resource.itemId) / resource.getAmount(), available);
			if (maxAmount < 1) {
				return;
			}
			this.amount = 1;

			final Dialog dialog = new Dialog(activity);
			DialogUtil.prepare(dialog, true);

			// inflate layout

			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View anchorView = inflater.inflate(LayoutRes.dlg_amount, null);
			UApp.setupView(anchorView, false);
			BaseActivity.enableSoundFxReqByPref(anchorView);

			// set content

			((TextView) anchorView.findViewById(ViewIds.title)).setText(itemDesc.getName(activity, false));
			anchorView.findViewById(ViewIds.descr).setVisibility(View.GONE);
			anchorView.findViewById(ViewIds.header).setVisibility(View.GONE);
			anchorView.findViewById(ViewIds.subtitle).setVisibility(View.GONE);

			final TextView btOk = (TextView) anchorView.findViewById(ViewIds.btn_ok);
			btOk.setText(StringIds.invest);

			this.icon = (ToolbarItem) anchorView.findViewById(ViewIds.icon);
			this.countView = (TextView) anchorView.findViewById(ViewIds.amount);
			countView.setMinWidth((int) (60 * activity.getResources().getDisplayMetrics().density));

			icon.setImageResource(itemDesc.icoId);
			icon.setClickable(false);

			final SeekBar sb = (SeekBar) anchorView.findViewById(ViewIds.seek_bar);
			sb.setMax(maxAmount - 1);
			sb.setEnabled(maxAmount > 1);
			sb.setProgress(amount - 1);
			updateCountText();

			sb.setThumb(activity.getResources().getDrawable(itemDesc.icoId));

			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int val = progress + 1;
					if (val > maxAmount) {
						val = maxAmount;
					}
					if (amount != val) {
						amount = val;
						updateCountText();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			owner.preloadShortSound(SoundIds.donate);
			btOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (amount < 1) {
						return;
					}
					if (amount > maxAmount) {
						amount = maxAmount;
					}
					final boolean isSucc = Guild.inst.investProject(index, amount);
					if (!isSucc) {
						return;
					}

					if (onDone != null) {
						onDone.run();
					}
					owner.playShortSound(SoundIds.donate);
				}
			});

			final View btCancel = anchorView.findViewById(ViewIds.btn_cancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// build dialog

			UApp.app.onDialogShow(a);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					UApp.app.onDialogDismiss();
				}
			});
			dialog.setContentView(anchorView);
			dialog.show();
		}
	}
	DungeonState.Listener stateListener;
	private Runnable onDone;
    /**
     * Asks how many units of an item to drop into the cauldron. Single units are capped by free
     * slots, and batches of 7 are offered only when no airship is present.
     */
    public static class CauldronItemDlg {
        private BaseActivity activity;
        private Guild.Item item;
        private Runnable onConfirm;
        private ToolbarItem itemIcon;
        private TextView countText;
        private int affordableCount;
        private int bulkCount;
        private int selectedCount;
        private int totalSlots;
        private boolean bulkMode;
        private boolean suppressListener;

        private int getMaxCount() {
            return bulkMode ? bulkCount : affordableCount;
        }

        private void updateCountText() {
            // in bulk mode each step counts as a batch of 7
            if (bulkMode) {
                countText.setText(String.valueOf(selectedCount * 7) + " / 49");
            } else {
                countText.setText(String.valueOf(selectedCount) + " / " + totalSlots);
            }
        }

        /**
         * Shows nothing when the item is null or empty, when childWidth is not positive, or when
         * no slot is free. No slot is free once airshipCount reaches 7.
         */
        public void show(BaseActivity hostActivity, Guild.Item target, Runnable doneAction) {
            activity = hostActivity;
            item = target;
            onConfirm = doneAction;
            totalSlots = 7 - Guild.inst.airshipCount;
            if (target != null && target.getCount() > 0 && item.desc.childWidth > 0 && totalSlots > 0) {
                // With 30 units and 7 airships at 0, single mode allows up to 7 and bulk mode
                // allows up to 4 batches (28 units). With 100 units, bulk is capped at 7 batches,
                // which is the 49 shown in the label.
                affordableCount = Math.min(item.getCount(), totalSlots);
                bulkCount = Math.min(item.getCount() / 7, 7);
                selectedCount = 1;
                final Dialog dialog = new Dialog(activity);
                DialogUtil.setupDialog(dialog, true);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View root = inflater.inflate(LayoutRes.dialogLayout, null);
                UApp.prepareView(root, false);
                BaseActivity.enableSoundFxReqByPref(root);
                final TextView tv = (TextView) root.findViewById(ViewIds.titleText);
                tv.setText(item.desc.getName(activity, false));
                root.findViewById(ViewIds.descText).setVisibility(View.GONE);
                root.findViewById(ViewIds.subtitleText).setVisibility(View.GONE);
                root.findViewById(ViewIds.quantityText).setVisibility(View.GONE);
                final TextView tvl = (TextView) root.findViewById(ViewIds.confirmButton);
                tvl.setText(StringIds.cauldronConfirm);
                itemIcon = (ToolbarItem) root.findViewById(ViewIds.iconView);
                countText = (TextView) root.findViewById(ViewIds.priceText);
                // 60dp converted to pixels, so the count label keeps at least that width as its
                // digits change.
                final int numWidth = (int) (60.0f * activity.getResources().getDisplayMetrics().density);
                countText.setMinWidth(numWidth);
                itemIcon.setImageResource(item.desc.icoId);
                itemIcon.setClickable(false);
                final SeekBar bar = (SeekBar) root.findViewById(ViewIds.seekBar);
                int maxCount = getMaxCount();
                // Progress is zero-based, so progress 0 means a count of 1. With a maximum of 1,
                // the bar has a single position and is disabled.
                bar.setMax(maxCount - 1);
                bar.setEnabled(maxCount > 1);
                bar.setProgress(selectedCount - 1);
                updateCountText();
                root.findViewById(ViewIds.hiddenView).setVisibility(View.INVISIBLE);
                final TextView multiplyButton = (TextView) root.findViewById(ViewIds.multiplyButton);
                multiplyButton.setVisibility(View.VISIBLE);
                multiplyButton.setText("x7");
                // The x7 toggle is live only with no airships and at least one full batch of 7.
                // Otherwise it stays visible but disabled.
                boolean showMultiply = Guild.inst.airshipCount == 0 && bulkCount >= 1;
                if (showMultiply) {
                    multiplyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            bulkMode = !multiplyButton.isSelected();
                            multiplyButton.setSelected(bulkMode);
                            // Switching modes resets the count to 1, because a count valid in one
                            // mode can exceed the maximum of the other.
                            selectedCount = 1;
                            // setMax and setProgress can fire onProgressChanged. The flag stops
                            // that callback from writing selectedCount with a value based on the
                            // old range.
                            suppressListener = true;
                            int maxCount = getMaxCount();
                            bar.setMax(maxCount - 1);
                            bar.setEnabled(maxCount > 1);
                            bar.setProgress(selectedCount - 1);
                            suppressListener = false;
                            updateCountText();
                        }
                    });
                } else {
                    multiplyButton.setEnabled(false);
                }
                bar.setThumb(activity.getResources().getDrawable(item.desc.icoId));
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (suppressListener) return;
                        int count = progress + 1;
                        int maxCount = getMaxCount();
                        // Guards against progress briefly exceeding the range of the current mode.
                        if (count > maxCount) count = maxCount;
                        if (selectedCount != count) {
                            selectedCount = count;
                            updateCountText();
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                tvl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The dialog closes before any checks, so a failed drop still closes it.
                        dialog.dismiss();
                        if (selectedCount < 1) return;
                        int maxCount = getMaxCount();
                        if (selectedCount > maxCount) selectedCount = maxCount;
                        int unitSize = bulkMode ? 7 : 1;
                        // In bulk mode a count of 3 drops 21 units, and in single mode it drops 3.
                        int actualCount = selectedCount * unitSize;
                        // onConfirm runs only when the cauldron accepted the drop.
                        if (!Guild.inst.dropIntoCauldron(item, actualCount)) return;
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
                root.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Paired with onDialogDismiss in the dismiss listener. Every close path goes
                // through dismiss(), so the pair stays balanced.
                UApp.instance.onDialogShow(activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        UApp.instance.onDialogDismiss();
                    }
                });
                dialog.setContentView(root);
                dialog.show();
            }
        }
    }
    public static class BuyItemDlg {
        private BaseActivity activity;
        private boolean buying;
        private int itemId;
        private int ownedCount;
        private int unitPrice;
        private int unitsPerDeal;
        private int maxQuantity;
        private int selectedQuantity;
        private Guild.TradeOffer questInfo;
        private Guild.ITM_DESC itemDesc;
        private ToolbarItem itemIcon;
        private TextView priceText;
        private TextView quantityText;
        private Runnable onDone;
        private boolean canBuy;
        private boolean priceFull;
        private boolean noStock;
        private boolean lowOwned;

        /**
         * Builds the trade dialog. itemId is the item paid with, itemDesc is the item received,
         * and unitsPerDeal is how many units one deal yields.
         */
        private void setup(BaseActivity host, boolean isBuying, Guild.Item selectedItem, Guild.TradeOffer quest, Runnable done) {
            activity = host;
            questInfo = quest;
            // A trade offer is always handled as a purchase, whatever isBuying says.
            buying = isBuying || quest != null;
            onDone = done;
            itemDesc = quest != null ? Guild.itmDescMap.get(Integer.valueOf(quest.itemId)) : selectedItem.desc;
            // An offer with a positive limit is capped by its remaining deals. An offer without a
            // limit allows up to 10 deals at once.
            maxQuantity = questInfo != null ? (questInfo.limit > 0 ? questInfo.remaining : 10) : selectedItem.getCount();
            unitsPerDeal = questInfo != null ? questInfo.itemCount : 1;
            itemId = questInfo != null ? questInfo.priceItemId : itemDesc.getMaxLevel(buying);
            Guild.ITM_DESC tradedItem = Guild.itmDescMap.get(itemId);
            // When buying, the price is paid from the inventory. When selling, it is paid from
            // shopItems.
            ownedCount = (buying ? Guild.inst.inventory : Guild.inst.shopItems).getItemCount(itemId);
            unitPrice = questInfo != null ? questInfo.price : itemDesc.getCost(buying);
            if (itemId != 0 && maxQuantity > 0 && unitPrice > 0 && unitsPerDeal >= 1) {
                // Owning 25 at a unit price of 10 allows 2 deals. Owning fewer than 10 sets
                // lowOwned, and the dialog then shows owned versus price.
                int maxByOwned = ownedCount / unitPrice;
                lowOwned = maxByOwned < 1;
                maxQuantity = Math.min(maxQuantity, maxByOwned);
                if (buying) {
                    // Counted in whole deals. priceFull marks that not even one full deal is
                    // needed.
                    int needed = Guild.inst.getNeededCount(itemDesc) / unitsPerDeal;
                    if (needed < 1) {
                        priceFull = true;
                    }
                    maxQuantity = Math.min(maxQuantity, needed);
                } else {
                    // noStock marks that the counterpart is missing less than one unit price of
                    // the paid item.
                    int missing = Guild.inst.getMissingCount(itemId) / unitPrice;
                    if (missing <= 0) {
                        noStock = true;
                    }
                    maxQuantity = Math.min(maxQuantity, missing);
                }
                // When no deal is possible, the dialog still opens with a warning or highlight,
                // but the bar and confirm button are disabled.
                canBuy = maxQuantity > 0;
                selectedQuantity = 1;
                final Dialog dlg = new Dialog(activity);
                DialogUtil.setupDialog(dlg, true);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View root = inflater.inflate(LayoutRes.dialogLayout, null);
                UApp.prepareView(root, false);
                BaseActivity.enableSoundFxReqByPref(root);
                ((TextView) root.findViewById(ViewIds.titleText)).setText(itemDesc.getName(activity, true));
                TextView descView = (TextView) root.findViewById(ViewIds.descText);
                SpannableStringBuilder desc = itemDesc.getDescStr(activity, false, false, false);
                if (desc == null || desc.length() == 0) {
                    descView.setVisibility(View.GONE);
                } else {
                    descView.setText(desc);
                }
                TextView confirmButton = (TextView) root.findViewById(ViewIds.confirmButton);
                if (!buying) {
                    String title = activity.getString(StringIds.notAvailable);
                    ((TextView) root.findViewById(ViewIds.subtitleText)).setText(title);
                    confirmButton.setText(title);
                }
                itemIcon = (ToolbarItem) root.findViewById(ViewIds.iconView);
                priceText = (TextView) root.findViewById(ViewIds.priceText);
                quantityText = (TextView) root.findViewById(ViewIds.quantityText);
                itemIcon.setImageResource(itemDesc.icoId);
                itemIcon.setClickable(false);
                root.findViewById(ViewIds.warningView).setVisibility(priceFull || noStock ? View.VISIBLE : View.GONE);
                updateTotalText();
                final SeekBar bar = (SeekBar) root.findViewById(ViewIds.seekBar);
                bar.setMax(canBuy ? maxQuantity - 1 : 0);
                bar.setEnabled(canBuy && maxQuantity > 1);
                bar.setProgress(selectedQuantity - 1);
                quantityText.setCompoundDrawablesWithIntrinsicBounds(tradedItem.icoId, 0, 0, 0);
                bar.setThumb(activity.getResources().getDrawable(buying ? tradedItem.icoId : itemDesc.icoId));
                if (canBuy) {
                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            int count = progress + 1;
                            if (count > maxQuantity) count = maxQuantity;
                            if (selectedQuantity != count) {
                                selectedQuantity = count;
                                updateTotalText();
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dlg.dismiss();
                            // Checks run again at click time. itemId is reset to 0 after a
                            // completed trade, so a second click does nothing.
                            if (itemId != 0 && unitPrice >= 1 && selectedQuantity >= 1) {
                                int totalPrice = unitPrice * selectedQuantity;
                                int totalGain = unitsPerDeal * selectedQuantity;
                                Guild.Inventory fromInventory = buying ? Guild.inst.inventory : Guild.inst.shopItems;
                                // The inventory can change while the dialog is open, so
                                // affordability is checked again against the actual balance.
                                if (fromInventory.getItemCount(itemId) < totalPrice) return;
                                if (questInfo != null) {
                                    // An offer trades within one inventory: the price is removed
                                    // and the goods are added.
                                    fromInventory.removeItem(itemId, totalPrice);
                                    fromInventory.addItem(itemDesc.id, totalGain);
                                    if (questInfo.limit > 0) {
                                        // Never lets remaining drop below 0.
                                        questInfo.remaining = Math.max(questInfo.remaining - selectedQuantity, 0);
                                    }
                                    Guild.inst.nonExpAction(false);
                                    UApp.instance.logEvent("gu_brs_buy_" + itemDesc.id + "_" + questInfo.id, false, true);
                                } else {
                                    Guild.Inventory targetInventory = buying ? Guild.inst.shopItems : Guild.inst.inventory;
                                    // An ordinary trade swaps between two inventories. The
                                    // counterpart must still hold every unit being received, or
                                    // nothing moves.
                                    if (targetInventory.getItemCount(itemDesc.id) < totalGain) return;
                                    targetInventory.removeItem(itemDesc.id, totalGain);
                                    fromInventory.removeItem(itemId, totalPrice);
                                    if (itemId == 224 && !targetInventory.isItemExist(itemId)) {
                                        targetInventory.insertItem(itemId, totalPrice);
                                    } else {
                                        targetInventory.addItem(itemId, totalPrice);
                                    }
                                    fromInventory.addItem(itemDesc.id, totalGain);
                                    Guild.inst.nonExpAction(false);
                                    UApp.instance.logEvent((buying ? "gu_buy_" : "gu_sell_") + itemDesc.id, false, true);
                                }
                                Guild.inst.scheduleSave();
                                if (onDone != null) {
                                    onDone.run();
                                }
                                // Marks this dialog's trade as done.
                                itemId = 0;
                            }
                        }
                    });
                } else {
                    confirmButton.setEnabled(false);
                }
                root.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dlg.dismiss();
                    }
                });
                UApp.instance.onDialogShow(activity);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        UApp.instance.onDialogDismiss();
                    }
                });
                dlg.setContentView(root);
                dlg.show();
            }
        }

        /**
         * priceText shows the units received. quantityText shows the total price, or "owned / unit
         * price" when even one deal is unaffordable. The highlight colours are only ever set,
         * never reset.
         */
        private void updateTotalText() {
            int totalUnits = selectedQuantity * unitsPerDeal;
            setCountLabel(priceText, totalUnits);
            if (lowOwned) {
                quantityText.setText(ownedCount + " / " + unitPrice);
            } else {
                quantityText.setText(String.valueOf(unitPrice * selectedQuantity));
            }
            if (lowOwned || noStock) {
                quantityText.setTextColor(activity.getResources().getColor(ColorRes.highlight));
            }
            if (priceFull) {
                priceText.setTextColor(activity.getResources().getColor(ColorRes.highlight));
            }
        }

        /**
         * Checks the inputs before anything is built, so setup can assume either a usable offer or
         * a non-empty item with a nonzero price item and a positive cost.
         */
        public static void show(BaseActivity host, boolean isBuying, Guild.Item selectedItem, Guild.TradeOffer quest, Runnable done) {
            if (quest != null) {
                // An offer with a positive limit and no remaining deals opens nothing.
                if (quest.itemId == 0 || quest.itemCount <= 0 || quest.priceItemId == 0 || quest.price <= 0 || (quest.limit > 0 && quest.remaining <= 0)) {
                    return;
                }
            } else if (selectedItem == null || selectedItem.getCount() <= 0 ||
                       selectedItem.desc.getMaxLevel(isBuying) == 0 ||
                       selectedItem.desc.getCost(isBuying) <= 0) {
                return;
            }
            new BuyItemDlg().setup(host, isBuying, selectedItem, quest, done);
        }
    }
}
