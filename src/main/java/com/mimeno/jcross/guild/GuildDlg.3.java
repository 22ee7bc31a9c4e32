package com.mimeno.jcross.guild;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.BaseDialog;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.Events;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.util.Spanut;
import com.mimeno.views.ObservableScrollView;
import java.lang.ref.WeakReference;

/**
 * Guild dialog with collapsible building groups and a deposit list, plus static helpers for
 * building buff popups, loot and order confirmations, and stat text.
 */
public class GuildDlg extends BaseActivity.ActivityDialog implements DialogHost.Listener {
	private int currentTab;

	private HorizontalScrollView scrollView;
	private LinearLayout contentLayout;
	private TextView titleView;
	private View headerView2;
	private ViewGroup buildingContainer;
	private ViewGroup bodyContainer2;
	private ViewGroup expandedGroup;
	private boolean refreshPending2;

	private Runnable pendingAction;
	private WeakReference activeDialogRef;

	private GuildAdapter buildingAdapter;
	private GuildAdapter questAdapter;
	private GuildAdapter depositAdapter;

	public BaseActivity ctx;
	public DialogOvr dlg;
	public LayoutInflater inflater;
	public float density;
	RelativeLayout rootLayout;
	BaseDialog bgDrawable;
	View bgView;
	DungameView dungeonView;
	GuildMapView mapView;
	RelativeLayout rootLayout2;
	private ObservableScrollView scrollView2;
	private View rootView;
	private View depositBadge;
	private boolean soundEnabled;
	private WeakReference popupRef;
	private int activeIndex = -1;
	private int selectedIndex = -1;
	private DialogInterface.OnDismissListener dismissListener;

	abstract static class BuildingCallback{
		public abstract void apply(Guild.Building b, int cnt, boolean powerMode);
	}//class

	abstract static class BuildingAction{
		public abstract void onBuildingResult(boolean collected, Guild.Building b, Guild.Tally out);
	}//class

	/**
	 * The building and buff row of the buff popup that is open now; its dismiss listener clears
	 * them again.
	 */
	private static Guild.Building selectedBuilding;
	private static LinearLayout sharedRowLayout;
	/**
	 * lastBldBuffId and lastClickMs let a tap on the same building close its popup instead of
	 * reopening it; -1 means no building is armed.
	 */
	private static int lastBldBuffId = -1;
	static private long lastClickTime;
	private static long lastClickMs;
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
			bindItemRow(changeUid, foundingLayout, ctx, this, this, new BuildingAction(){
				@Override
				public void onBuildingResult(boolean collected, Guild.Building b, Guild.Tally out){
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
							final Guild.Tally tally, final BuildingAction bah, boolean isNarrow) {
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

					if(bah != null) bah.onBuildingResult(collected, b, out);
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
}//class
