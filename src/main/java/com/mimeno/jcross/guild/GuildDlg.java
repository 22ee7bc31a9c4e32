package com.mimeno.jcross.guild;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;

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
		public abstract void onCollected(boolean collected, Guild.Building building, Guild.Tally tally);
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
	
}
