/*
 * Builds and runs the modal dialog for one guild building. It has an info state with level,
 * description and optional link, hand-craft and upgrade buttons. Below that sits either a
 * production panel for ship, caravan or airship buildings or a recipe row for the others. A level
 * and technology list and an upgrade panel for donating resources with sliders replace the info
 * state on demand. show() reads the building from the shared Guild.inst state, picks the sections
 * and wires listeners that write choices back into Guild.inst and redraw. While open, refreshAll()
 * re-reads the state, reposts itself about once a second while something runs, and closes the
 * dialog when the building level changes; dismissal nulls host and dialog, which most runnables
 * check first.
 */
package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import gfx.ResDrawable;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.SpriteSheet;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.util.ViewPositions;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;

/**
 * Guild building dialog: building info, production controls (ship, caravan, airship)
 * and the upgrade / research panel.
 */
public class GuildDlgBuilding extends BaseActivity.BaseDialog {

	/**
	 * Span color for levels and technologies already reached in the level list, and the upgrade
	 * time color while the picked amounts do not finish the upgrade.
	 */
	public static final int COLOR_ALT_BLUE = -15714208;
	/**
	 * Span color for levels and technologies that are not yet reachable in the level list.
	 */
	public static final int COLOR_ALT_GRAY = -1336387496;
	/**
	 * Marks drawn on the upgrade progress bar at each quarter of its length; applied only when the
	 * boost row is visible.
	 */
	private static final float[] progressSteps = {0.25f, 0.5f, 0.75f, 1.0f};

	/**
	 * Owning activity, set in show() and set to null in the dismiss listener; several click
	 * handlers and refreshAll() return early when it is null.
	 */
	private BaseActivity host;
	/**
	 * Null before show() and after dismissal; the posted runnables and refreshAll() return early
	 * when it is null, so late callbacks do not touch dead views.
	 */
	private Dialog dialog;
	private GuildDlg guildDlg;
	private LimitedLinearLayout rootLayout;
	private View infoView;
	private TextView actionButton;
	private ImageView actionIcon;
	private View upgradePanel;
	private ProgrBarrel barrel;
	private TextView titleView;
	private TextView levelView;
	private TextView descView;
	private ViewGroup contentGroup;
	/**
	 * Recipe row added to contentGroup in show(); showUpgradePanel() sets it to null, after which
	 * refreshRecipe() returns false and stops rebinding it.
	 */
	private ViewGroup recipeView;

	// Upgrade progress panel views
	private ProgrBarRRect progressBar;
	private TextView timeText;

	/**
	 * The building shown; its state is re-read from this object on every refresh.
	 */
	private Guild.Building building;
	private Runnable refreshCallback;
	private GuildDlg.BuildingAction2 onDone;
	private GuildDlg.BuildingCallback onChange;
	private Runnable onClose;
	private Runnable onAfter;

	/**
	 * Built level when the dialog opened; refreshAll() dismisses the dialog as soon as
	 * building.builtLvl differs, so a finished upgrade never leaves a stale panel on screen.
	 */
	private int initialLvl;
	/**
	 * Set only after showUpgradePanel() passes the requirement check. While it is non-null
	 * canBuildNow() is false, the panel cannot be rebuilt, and refreshBar() updates the timer;
	 * showUpgradeLevels() clears it.
	 */
	private Guild.BuildUpgradeBase upgradeInfo;
	/**
	 * 0 for a level upgrade, otherwise the id of the technology being researched; passed to the
	 * requirement check and to Guild.inst.donate().
	 */
	private int selectedLvl;
	/**
	 * True once the upgrade panel has opened; the back button of the level list uses it to return
	 * there instead of to the info state, and it hides the barrel percentage.
	 */
	private boolean upgradeMode;
	/**
	 * Parallel arrays indexed by position in upgradeInfo.requirements, not by display order: the
	 * amount picked per slider, the most each slider may take, and the slider itself.
	 */
	private int[] resourceCounts;
	private int[] resourceLimits;
	private SeekBar[] resourceBars;

	/**
	 * Section flags computed once in show(). hasRecipe is false whenever hasProduction is true,
	 * and hasUpgrade, hasLink and hasHandCraft are all false when show() got includeUpgrade.
	 */
	private boolean hasProduction;
	private boolean hasRecipe;
	private boolean hasUpgrade;
	private boolean hasLink;
	private boolean hasHandCraft;
	/**
	 * Set once setupUpgradeHint() swaps the start text for the shortcut button; after that
	 * showUpgradePanel() no longer wires the start text.
	 */
	private boolean shortcutShown;
	/**
	 * sliderHintShown is true while the animated hint runs; sliderTouched records a user drag,
	 * which is required before the hint preference is saved on donation.
	 */
	private boolean sliderHintShown;
	private boolean sliderTouched;
	/**
	 * selectMode marks the level list; savedLvl keeps selectedLvl so its back button reopens the
	 * same upgrade panel.
	 */
	private boolean selectMode;
	private int savedLvl;

	/**
	 * One row per city (airship, caravan) or per shown ship task. For cities the array index
	 * equals the city index; ship rows follow shipTaskOrder and carry their slot index as tag,
	 * which findSlotView() searches.
	 */
	private View[] slotViews;
	private View[] stageViews;
	private ImageView[] stageIcons;
	private TextView[] stageTexts;
	private TextView stageTimeText;
	private TextView taskNameText;
	private TextView resourceText;
	private View confirmButton;
	/**
	 * Cargo and cost slots: one each in the airship panel, four each in the caravan panel.
	 */
	private View[] toolbarBgs;
	private ToolbarItem[] toolbarItems;
	private View[] costBgs;
	private ToolbarItem[] costItems;
	private TextView goodsText;
	private TextView priceText;
	private TextView extraText;
	private TextView stockText;
	private SeekBar slider;
	/**
	 * Adapter of the caravan or airship inventory grid; updateCaravanSlots() passes it the
	 * selected caravan city.
	 */
	GuildDlg.InventoryAdapter inventoryAdapter;

	/**
	 * Shared by the requirement icons of the upgrade panel; each icon carries its item description
	 * as tag, and a view without one is ignored.
	 */
	private View.OnClickListener tipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Object tag = v.getTag();

			if (!(tag instanceof Guild.ITM_DESC)) return;

			Guild.ITM_DESC itmDesc = (Guild.ITM_DESC)tag;

			GuildDlg.showItemTip(host, null, v, rootLayout, true, itmDesc, false, false, false);
		}
	};

	/**
	 * Handed to bindBuildingRow(); redraws once more so the owner sees the final state, then
	 * closes, and does nothing after dismissal.
	 */
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			if (GuildDlgBuilding.this.dialog==null) return;
			GuildDlgBuilding.this.refreshAll();
			GuildDlgBuilding.this.updateActionEnabled();
			GuildDlgBuilding.this.dialog.dismiss();
		}
	};

	/**
	 * Handed to bindBuildingRow() for changes that keep the dialog open: redraws, then lets the
	 * owner refresh its own view.
	 */
	private Runnable refreshAndNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			if (GuildDlgBuilding.this.dialog==null) return;

			GuildDlgBuilding.this.refreshAll();
			GuildDlgBuilding.this.updateActionEnabled();

			if (GuildDlgBuilding.this.refreshCallback!=null)
				GuildDlgBuilding.this.refreshCallback.run();
		}
	};

	/**
	 * Handles an action from the recipe row. Buildings without custom production stay open and
	 * redraw, re-reading the cooking (type 16) or farming (type 24) skill circle;
	 * custom-production buildings are dismissed after the caller's onDone has run.
	 */
	private final GuildDlg.BuildingAction2 buildingActionListener = new GuildDlg.BuildingAction2() {
		@Override
		public void onBuildingAction(Guild.Building building, int res, int res2, Guild.Loot loot) {

			if (!building.hasCustomProduction())
			{
				refreshAll();

				updateActionEnabled();

				if (GuildDlgBuilding.this.building.type == 16) {
					initCookingProgress();
				} else if (GuildDlgBuilding.this.building.type == 24) {
					initFarmingProgress();
				}
			}

			if (onDone!=null)
				onDone.onBuildingAction(building, res, res2, loot);

			if (building.hasCustomProduction())
				dialog.dismiss();
		}
	};

	/**
	 * Redraws after a building change and forwards it to onChange; with no onChange the guild
	 * view's refreshAfterLoot() runs instead.
	 */
	private final GuildDlg.BuildingCallback buildingCallbackListener = new GuildDlg.BuildingCallback() {
		@Override
		public void apply(Guild.Building building, int res, boolean flag) {
			GuildDlgBuilding.this.refreshAll();
			updateActionEnabled();

			if (onChange!=null)
				onChange.apply(building, res, flag);
			else
				guildDlg.refreshAfterLoot();
		}
	};

	/**
	 * Posted by refreshAll() 990 ms ahead while something is running; each run calls refreshAll(),
	 * which may post the next one, and cancelRefresh() removes a pending one.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			GuildDlgBuilding.this.refreshAll();
		}
	};

	/** Refresh after the barrel animation, then update the production section times. */
	private Runnable postRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshAll();

			// Production durations depend on the production buff, so they are rewritten after each
			// barrel refresh; for the ship panel refreshShipStages(true) also redraws stage icons
			// and cost.
			if (GuildDlgBuilding.this.building.hasCustomProduction() && GuildDlgBuilding.this.hasProduction) {
				if (GuildDlgBuilding.this.building.isFactory())
					refreshShipStages(true);
				else if (GuildDlgBuilding.this.building.isHarbor())
					updateCaravanTimes();
				else if (GuildDlgBuilding.this.building.isLimited())
					updateAirshipTimes();
			}

			if (GuildDlgBuilding.this.onAfter!=null)
				GuildDlgBuilding.this.onAfter.run();
		}
	};

	/**
	 * Stores the callbacks, decides which sections apply, builds the view tree and shows the
	 * dialog. onDone receives recipe actions, onChange building changes, onClose runs after a
	 * successful ship, caravan or airship launch, onAfter after each barrel refresh, and
	 * refreshCallback after some changes and on dismissal.
	 */
	public void show(BaseActivity host, GuildDlg guildDlg, Guild.Building building, boolean includeUpgrade,
	          Runnable refreshCallback, GuildDlg.BuildingAction2 onDone, GuildDlg.BuildingCallback onChange,
			  Runnable onClose, Runnable onAfter) {
		// Brings the shared guild state up to date before any flag below is derived from it.
		Guild.inst.update();
		this.host = host;
		this.guildDlg = guildDlg;
		this.building = building;
		this.initialLvl = building.builtLvl;
		this.refreshCallback = refreshCallback;
		this.onDone = onDone;
		this.onChange = onChange;
		this.onClose = onClose;
		this.onAfter = onAfter;

		// New or upgrading buildings go straight to the upgrade panel
		boolean canUpgrade = building.canUpgrade();
		boolean upgrading = canUpgrade && (building.builtLvl == 0 || building.isUpgrading());
		// With includeUpgrade set, a new or upgrading building makes show() return without
		// registering or creating a dialog.
		if (includeUpgrade && upgrading) return;

		// Paired with unregisterDialog() in the dismiss listener.
		host.registerDialog(this);

		dialog = new Dialog(host);
		DialogUtil.initDialog(dialog, true);
		LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LimitedLinearLayout) inflater.inflate(LayoutRes.buildingDialog, null);
		UApp.prepareRoot(rootLayout, false);
		DialogUtil.applyStyle(host, rootLayout);

		// Cache views
		infoView = rootLayout.findViewById(ViewIds.infoRow);
		actionButton = (TextView) rootLayout.findViewById(ViewIds.actionButton);
		View actionCell = rootLayout.findViewById(ViewIds.actionCell);
		View linkCell = rootLayout.findViewById(ViewIds.linkCell);
		View craftCell = rootLayout.findViewById(ViewIds.craftCell);
		contentGroup = (ViewGroup) rootLayout.findViewById(ViewIds.contentGroup);

		upgradePanel = rootLayout.findViewById(ViewIds.upgradePanel);
		upgradePanel.setVisibility(View.GONE);

		// A building whose quest is done gets no production panel and falls through to the recipe
		// check.
		boolean hasShip     = building.isFactory() && !building.isQuestDone();
		boolean hasCaravan  = building.isHarbor()  && !building.isQuestDone();
		boolean hasAirship  = building.isLimited() && !building.isQuestDone();
		hasProduction = hasShip || hasCaravan || hasAirship;

		// Recipe rows need no production panel, no running upgrade, and met requirements.
		hasRecipe = !hasProduction && !upgrading && building.meetsRequirement();
		hasUpgrade = canUpgrade && !upgrading && !includeUpgrade;
		// The link appears when the building type has a page class, or for a built type 14
		// building once building 15 is built as well (see isBuildingLinked()).
		hasLink = !upgrading && !includeUpgrade
				&& (GuildDlg.pageClassForType(building.type) != null || isBuildingLinked());
		// Hand crafting follows isQuestDone(), which is true only for a built type 6 building
		// after quest 16 is complete.
		hasHandCraft = !upgrading && !includeUpgrade && isQuestDone();

		actionCell.setVisibility(hasUpgrade ? View.VISIBLE : View.GONE);
		linkCell.setVisibility(hasLink ? View.VISIBLE : View.GONE);
		craftCell.setVisibility(hasHandCraft ? View.VISIBLE : View.GONE);

		actionIcon = (ImageView) rootLayout.findViewById(ViewIds.infoIcon);
		barrel = (ProgrBarrel) rootLayout.findViewById(ViewIds.barrel);
		titleView = (TextView) rootLayout.findViewById(ViewIds.title);
		levelView = (TextView) rootLayout.findViewById(ViewIds.level);
		descView = (TextView) rootLayout.findViewById(ViewIds.desc);

		// Set title
		String levelName = building.getLevelName(host, true);
		titleView.setText(levelName);
		initInfoButton();

		// A new or upgrading building opens straight into startAction(), i.e. the upgrade panel or
		// the technology picker, instead of the info state.
		if (upgrading) {
			startAction();
		} else {
			updateTexts();
			if (hasLink) {

				ImageView linkImgView = (ImageView) rootLayout.findViewById(ViewIds.linkIcon);
				TextView linkBtn = (TextView) rootLayout.findViewById(ViewIds.linkButton);
				Guild.BuildBonus tierInfo = Guild.findTierInfo(building.type);
				if (tierInfo != null) {
					linkImgView.setImageResource(tierInfo.baseCost);
					linkBtn.setText(tierInfo.bonusSecondary);
				}

				// The link works only once the tier building is built; otherwise the button stays
				// visible but disabled.
				if (hasLink && Guild.hasTierBuilt(building)) {
					linkBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// checkFastClick() drops rapid repeat taps; the dialog closes before
							// the linked building or page opens.
							if (GuildDlgBuilding.this.guildDlg.checkFastClick(GuildDlgBuilding.this)
									&& GuildDlgBuilding.this.dialog != null) {
								GuildDlgBuilding.this.dialog.dismiss();
								openLinkedBuilding();
							}
						}
					});
				} else {
					linkBtn.setEnabled(false);
				}
			}

			if (hasHandCraft) {
				ImageView plotImgView = (ImageView) rootLayout.findViewById(ViewIds.craftIcon);
				TextView plotBtn = (TextView) rootLayout.findViewById(ViewIds.craftButton);
				// Icon and label come from the entry returned by Guild.getFarmPlot(15).
				Guild.BuildBonus plotInfo = Guild.getFarmPlot(15);
				if (plotInfo != null) {
					plotImgView.setImageResource(plotInfo.baseCost);
					plotBtn.setText(plotInfo.bonusSecondary);
				}
				plotBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (GuildDlgBuilding.this.guildDlg.checkFastClick(GuildDlgBuilding.this)
								&& GuildDlgBuilding.this.dialog != null) {
							GuildDlgBuilding.this.dialog.dismiss();
							// Opens the hand-craft dialog with this dialog's host, onChange and
							// building after this one is closed.
							new GuildDlg.CraftByHandsDlg().show(GuildDlgBuilding.this.host, GuildDlgBuilding.this.guildDlg, Guild.EXTRA_RECIPE,
									false, true, GuildDlgBuilding.this.onChange, GuildDlgBuilding.this.building, null);
						}
					}
				});
			}

			// Action button opens the upgrade panel
			if (hasUpgrade) {
				// Upgradable buildings relabel the action as research and show a padded research
				// icon.
				if (building.isUpgradable()) {
					actionButton.setText(StringIds.research);
					ImageView icon = (ImageView) rootLayout.findViewById(ViewIds.actionButtonIcon);
					icon.setImageResource(DrawableRes.icResearch);
					int pad = (int) (guildDlg.density * 4.0f);
					icon.setPadding(pad, pad, pad, pad);
				}
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (GuildDlgBuilding.this.guildDlg.checkFastClick(GuildDlgBuilding.this)) {
							if (GuildDlgBuilding.this.host == null) return;

							// canBuildNow() is checked again at tap time because the button's
							// enabled state changes only on redraws.
							if (canBuildNow())
								startAction();
						}
					}
				});
				updateActionEnabled();
			}

			// Select section based on building type
			if (hasProduction) {
				// Production panels show the current building sprite; updateSectionVisibility()
				// below adds the skill or donation panel.
				showSprite(ViewIds.buildingSprite, false);
				if (hasShip)
					initShipSection(inflater);
				else if (hasCaravan)
					initCaravanSection(inflater);
				else if (hasAirship)
					initAirshipSection(inflater);
			} else if (hasRecipe) {
				// The recipe row is filled by refreshAll() through refreshRecipe() and
				// bindBuildingRow(); type 24 gets the farm title.
				recipeView = (ViewGroup) inflater.inflate(LayoutRes.recipePanel, null);
				ViewGroup.LayoutParams recipeParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				contentGroup.addView(recipeView, recipeParams);
				((TextView)recipeView.findViewById(ViewIds.recipeTitle)).setText(building.type == 24 ? StringIds.recipeTitleFarm : StringIds.recipeTitle);
				refreshAll();
			}

			updateSectionVisibility();

			// Building specific extra rows
			int spSize = (int) (guildDlg.density * 25.0f);
			// Extra rows by type: 16 and 24 show a skill circle, 2 the donation total and a donate
			// button, 17 battle statistics once any battle was fought, 22 the valor total. spSize
			// is a 25 dp inline icon in pixels.
			if (building.type == 16) {
				initCookingProgress();
			} else if (building.type == 24) {
				initFarmingProgress();
			} else if (building.type == 2) {
				TextView blessingLabel = (TextView) rootLayout.findViewById(ViewIds.blessingText);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				Spanut.appendImage(host, ssb, DrawableRes.icDonation, spSize, 0);
				ssb.append(" ").append(host.getString(StringIds.donated) + UApp.labelSep(true) + Guild.inst.stats.donationTotal());
				blessingLabel.setText(ssb);

				rootLayout.findViewById(ViewIds.donateButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (GuildDlgBuilding.this.guildDlg.checkFastClick(GuildDlgBuilding.this)) {
							new GuildDlg.DonateDlg().show(GuildDlgBuilding.this.host, GuildDlgBuilding.this.guildDlg, true,
									GuildDlgBuilding.this.building, GuildDlgBuilding.this.onChange, new Runnable() {
										@Override
										public void run() {
											// Finishing the donate dialog closes this dialog as
											// well.
											GuildDlgBuilding.this.dialog.dismiss();
										}
									});
						}
					}
				});

			} else if (building.type == 17) {
				if (Guild.inst.stats.battles > 0) {
					TextView wheelStats = (TextView) rootLayout.findViewById(ViewIds.statsText);
					int spSize_ = (int) (guildDlg.density * 30.0f);
					SpannableStringBuilder first = new SpannableStringBuilder();
					GuildDlg.appendStatsText(host, first, spSize, spSize_, true, true);
					wheelStats.setText(first);
					wheelStats.setVisibility(View.VISIBLE);
				}
			} else if (building.type == 22) {
				TextView wheelStats = (TextView) rootLayout.findViewById(ViewIds.statsText);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				Spanut.appendImage(host, ssb, DrawableRes.icValor, spSize, 0);
				ssb.append(" ").append(host.getString(StringIds.valor) + UApp.labelSep(true) + Guild.inst.getValor());
				wheelStats.setText(ssb);
				wheelStats.setVisibility(View.VISIBLE);
			}
		}

		// Draws the barrel once before showing; later redraws come from refreshAll().
		refreshProgress();

		UApp.app.onDialogShown(host);

		// Stops the refresh loop and nulls host and dialog so the runnables that check them do
		// nothing, then notifies the owner through refreshCallback.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				GuildDlgBuilding.this.cancelRefresh();

				GuildDlgBuilding.this.host.unregisterDialog(GuildDlgBuilding.this);
				GuildDlgBuilding.this.host = null;
				GuildDlgBuilding.this.dialog = null;

				if (GuildDlgBuilding.this.refreshCallback != null) {
					GuildDlgBuilding.this.refreshCallback.run();
				}

				UApp.app.onDialogDismissed();
			}
		});

		BaseActivity.enableSoundFxReqByPref(rootLayout);
		dialog.setContentView(rootLayout);
		dialog.show();
	}

	/**
	 * Stops the periodic refresh while the host is paused; onResume() calls refreshAll(), which
	 * reposts only while something is still running.
	 */
	@Override
	public void onPause() {
		cancelRefresh();
	}

	@Override
	public void onResume() {
		refreshAll();
	}

	/**
	 * Returns from the level list to the info state: texts and section visibility are redrawn, the
	 * next-level sprite is hidden, and the production sprite comes back.
	 */
	private void showRecipeView()
	{
		updateTexts();

		rootLayout.findViewById(ViewIds.nextSprite).setVisibility(View.GONE);

		updateSectionVisibility();

		if (hasProduction)
			showSprite(ViewIds.buildingSprite, false);

		refreshProgress();
	}

	/**
	 * Runs after this dialog is dismissed. A linked type 14 building opens a new dialog for
	 * building 15 with the same callbacks; any other building opens the page registered for its
	 * type.
	 */
	private void openLinkedBuilding() {

		if (guildDlg == null) return;

		if (!Guild.hasTierBuilt(building)) return;

		if (isBuildingLinked()) {
			GuildDlgBuilding farmDlg = new GuildDlgBuilding();
			farmDlg.show(host, guildDlg, Guild.inst.getBuilding(15), false, refreshCallback, onDone, onChange, onClose, onAfter);
			return;
		}

		Class pageClass = GuildDlg.pageClassForType(building.type);
		if (pageClass == null) return;

		guildDlg.showPage(GuildDlg.createPage(pageClass));
	}

	/** Slides the hint over the slider of the first resource row until the user touches a slider. */
	private class UpgradeRunnable implements Runnable {
		final int idx;
		final View hint;
		UpgradeRunnable(int idx, View hint) {
			this.idx = idx;
			this.hint = hint;
		}
		@Override
		public void run() {
			// Runs 500 ms after posting; by then the dialog may be gone or the user may already
			// have dragged a slider, and then no hint is shown.
			if (host == null || dialog == null || sliderTouched) return;

			View row = resourceBars[idx];
			// Travel distance is slider width minus hint width, e.g. a 300 px slider and a 40 px
			// hint give a 260 px slide. Before layout has measured both views the difference is
			// not positive and the hint stays invisible.
			int shift = row.getWidth() - hint.getWidth();
			if (shift <= 0) return;

			hint.setVisibility(View.VISIBLE);

			// Places the hint at the slider's position inside the hint area, two fifths down the
			// slider's height.
			Util.Point pt = ViewPositions.getRelativePos(row, rootLayout.findViewById(ViewIds.hintArea));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hint.getLayoutParams();
			lp.leftMargin = pt.x;
			lp.topMargin = pt.y + row.getHeight() * 2 / 5;
			hint.requestLayout();

			// Slides right by shift pixels over 2 seconds and repeats until hideSliderHint()
			// clears the animation.
			Animation anim = new TranslateAnimation(0, shift, 0, 0);

			anim.setDuration(2000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setRepeatCount(Animation.INFINITE);

			hint.startAnimation(anim);
			sliderHintShown = true;
		}
	}

	/**
	 * Called on every slider change and when the info button opens the level list; does nothing
	 * while no hint runs.
	 */
	private void hideSliderHint() {
		if (!sliderHintShown) return;

		View sliderHint = rootLayout.findViewById(ViewIds.sliderHint);
		sliderHint.clearAnimation();
		sliderHint.setVisibility(View.GONE);
		sliderHintShown = false;
	}

	/**
	 * Replaces the info or upgrade view with a text list of all levels and visible technologies,
	 * colored by state, and turns the info icon into a back button. upgradeInfo is cleared so the
	 * upgrade panel can be rebuilt on return, and savedLvl keeps the selection.
	 */
	private void showUpgradeLevels()
	{
		selectMode = true;
		savedLvl = selectedLvl;
		upgradeInfo = null;
		hideSections(upgradeMode);
		levelView.setVisibility(View.GONE);
		upgradePanel.setVisibility(View.GONE);

		// List all building levels
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// Levels count from 1. With builtLvl 2 of 4 levels: 1 and 2 get the blue span, 3 (the
		// next) keeps the default color, 4 turns gray. bl is re-read each pass, so the increment
		// in the test does not carry over.
		for (int i = 1; i <= building.levels.length; i++)
		{
			int start = ssb.length();
			Spanut.appendBold(ssb, host.getString(StringIds.level) + " " + i);
			ssb.append("\n");
			ssb.append(building.describe(host, true, i, true));

			int bl = building.builtLvl;

			int color;

			if (i<=bl)
				color = COLOR_ALT_BLUE;
			else if (i==++bl)
				color = 0;
			else
				color = COLOR_ALT_GRAY;

			if (color!=0)
				ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Spanut.appendParagraph(ssb, null, i<building.levels.length, 0.5f);
		}

		// Technology entries
		if (building.technologies!=null && building.hasPendingTech()) {
			// Appears only when the building has technologies and hasPendingTech() is true; while
			// more levels remain, a line names the level that research requires.
			Spanut.appendSpacing(ssb, 0.5f);

			// Header
			int headerColor = host.getResources().getColor(ColorRes.header);
			Spanut.appendColored(ssb, "\n\u2015\u2015  " + host.getString(StringIds.research) + "  \u2015\u2015", headerColor);

			if (building.hasMoreLevels()) {
				ssb.append("\n");
				Spanut.appendSmallColored(ssb, host.getString(StringIds.requires) + UApp.labelSep(true) + building.getLevelName(host, false) + " " + Guild.getLvlShortStr(host, building.levels.length), headerColor);
			}

			Spanut.appendParagraph(ssb, null, true, 0.5f);

			// Technologies are listed in techRemap order and locked ones are skipped. Blue means
			// researched, default color means its requirements are met now, gray otherwise.
			for (int i = 0; i < building.techRemap.length; i++)
			{
				Guild.Technology tech = building.techRemap[i];
				if (tech.isLocked())
					continue;

				int start = ssb.length();
				building.appendTechDescription(host, ssb, true, tech.id, true);

				int color;
				if (building.isTechUnlocked(tech.id))
					color = COLOR_ALT_BLUE; // already researched
				else if (Guild.inst.checkUpgradeReqs(building, tech.id, null, null))
					color = 0; // ready to research
				else
					color = COLOR_ALT_GRAY;

				if (color!=0)
					ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				Spanut.appendParagraph(ssb, null, i<building.technologies.length-1, 0.5f);
			}
		}

		// Remove trailing newline if any
		if (ssb.length()>0 && ssb.charAt(ssb.length()-1)=='\n')
			ssb.delete(ssb.length()-1, ssb.length());

		// Larger bottom padding because the upgrade panel below is hidden.
		setBottomPadding(15);
		descView.setText(ssb);
		descView.setVisibility(View.VISIBLE);

		// Replace button with "back"
		actionIcon.setImageResource(DrawableRes.icBack);
		// Back restores the info button and reopens either the upgrade panel with the saved
		// selection or the info state.
		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GuildDlgBuilding.this.selectMode = false;
				GuildDlgBuilding.this.initInfoButton();
				if (GuildDlgBuilding.this.upgradeMode)
					GuildDlgBuilding.this.showUpgradePanel(GuildDlgBuilding.this.savedLvl);
				else
					GuildDlgBuilding.this.showRecipeView();
			}
		});

		refreshProgress();
	}

	/**
	 * Opens the donation panel for a level upgrade (0) or a technology id. It returns early when
	 * the panel is already open or the building cannot upgrade; on failed requirements it shows
	 * the description plus the reason and leaves upgradeInfo null. Otherwise it builds one slider
	 * row per required resource, the timer and boost row, and wires the start text to
	 * Guild.inst.donate().
	 */
	private void showUpgradePanel(int level)
	{
		if (upgradeInfo!=null) return;

		if (!building.canUpgrade()) return;

		upgradeMode = true;
		selectedLvl = level;  // 0 = level upgrade, otherwise technology id
		final boolean isTech = level!=0;
		// The next-sprite view is always shown; a level upgrade previews the sprite of builtLvl+1,
		// research keeps the current one.
		hideSections(!isTech);
		// Stops refreshRecipe() from rebinding the now hidden recipe row.
		recipeView = null;

		SpannableStringBuilder infoStr;
		if (isTech)
		{
			String s = host.getString(StringIds.technology) + UApp.labelSep(false) + "\n";
			s += building.getTechnology(selectedLvl).getDisplayName(host);
			levelView.setText(s);
			infoStr = new SpannableStringBuilder();
			building.appendTechDescription(host, infoStr, false, level, true);
		}
		else
		{
			// Only an already built building gets the upgrade-to line; a first build shows no
			// level line.
			if (building.builtLvl>0) levelView.setText(host.getString(StringIds.upgradeToLevel).replace("%s", Guild.getLvlShortStr(host, building.builtLvl+1)));
			infoStr = building.describe(host, true, 0, true);
		}

		levelView.setVisibility(isTech || building.builtLvl>0 ? View.VISIBLE : View.GONE);

		StringBuilder failReason = new StringBuilder();
		// failReason collects the unmet requirements, appended under the description.
		if (!Guild.inst.checkUpgradeReqs(building, selectedLvl, host, failReason))
		{
			Spanut.appendParagraph(infoStr, failReason, true, 0.0f);
			descView.setText(infoStr);
			descView.setVisibility(View.VISIBLE);
			setBottomPadding(15);
			return;
		}

		upgradeInfo = building.upgradeFor(selectedLvl);

		setBottomPadding(5);

		boolean firstBuild = building.builtLvl==0;

		if (firstBuild)
		{
			Spanut.appendParagraph(infoStr, null, true, 0.0f);
			Spanut.appendRelSize(infoStr, host.getString(StringIds.firstBuildHint), 0.9f, true);
		}

		// Research on a building with more than one slot uses a different start hint.
		int techSlots = isTech ? building.getSlotCount() : 0;

		Spanut.appendParagraph(infoStr, null, !firstBuild, 0.5f);
		Spanut.appendImage(host, infoStr, DrawableRes.icUpgrade, (int)(host.getResources().getDisplayMetrics().density*22), 0);
		infoStr.append(" ");
		Spanut.appendRelSize(infoStr, host.getString(isTech && techSlots > 1 ? StringIds.startResearchSlots : StringIds.startUpgrade), 0.85f, false);

		if (infoStr.length()>0)
			descView.setText(infoStr);
		descView.setVisibility(infoStr.length()>0 ? View.VISIBLE : View.GONE);

		// Show upgrade panel with progress bar
		upgradePanel.setVisibility(View.VISIBLE);
		progressBar = (ProgrBarRRect) upgradePanel.findViewById(ViewIds.upgradeProgress);
		timeText = (TextView) upgradePanel.findViewById(ViewIds.upgradeTime);

		// Fix timeText width to the full duration string to prevent layout shift
		{
			// Sizing the label to the full duration keeps its width steady while the remaining
			// time counts down and its digit widths change.
			Rect bounds = new Rect();
			String sample = GuildDlg.formatHourMinSecMS(upgradeInfo.duration * 1000);
			Paint paint = new Paint();
			paint.setTextSize(timeText.getTextSize());
			paint.getTextBounds(sample, 0, sample.length(), bounds);
			timeText.setMinWidth(bounds.width() + 5);
		}

		// Boost row is shown while boost time applies and the progress step is below 4
		boolean boostVisible = upgradeInfo.boostTime>0;
		int stepCurrent = building.getProgressStep();
		if (stepCurrent>=4)
			boostVisible = false;
		upgradePanel.findViewById(ViewIds.boostSpacer).setVisibility(boostVisible ? View.INVISIBLE : View.GONE);
		upgradePanel.findViewById(ViewIds.boostRow).setVisibility(boostVisible ? View.VISIBLE : View.GONE);
		if (boostVisible)
		{
			TextView boostLabel = (TextView) upgradePanel.findViewById(ViewIds.boostLabel);
			TextView boostLabelX2 = (TextView) upgradePanel.findViewById(ViewIds.boostLabelX2);
			// From step 3 on only the doubled label remains, e.g. boostTime 5 shows +5 and +10 at
			// steps 0 to 2 and only +10 at step 3.
			boostLabel.setText(stepCurrent<3 ? "+"+upgradeInfo.boostTime : "");
			boostLabelX2.setText("+"+(upgradeInfo.boostTime*2));
			progressBar.setMarks(progressSteps, 0);
		}

		TextView actionText = (TextView) rootLayout.findViewById(ViewIds.upgradeStart);
		if (isTech)
		{
			actionText.setText(StringIds.researchAction);
			ImageView smithIcon = (ImageView) upgradePanel.findViewById(ViewIds.upgradeIcon);
			smithIcon.setImageResource(DrawableRes.icResearch);
			int pad = (int)(guildDlg.density * 4.0f);
			smithIcon.setPadding(pad, pad, pad, pad);
		}

		// May replace the start text with the shortcut button right away when the building is
		// idle, since upgradeInfo is set by now.
		View sliderHint = rootLayout.findViewById(ViewIds.sliderHint);
		setupUpgradeHint();

		boolean isUpgradeOK;

		if (upgradeInfo.requirements!=null)
		{
			// One row per required resource with a quantity slider
			LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup container = (LinearLayout) rootLayout.findViewById(ViewIds.requirementList);
			container.removeAllViews();

			Guild.RRES requirements[] = upgradeInfo.requirements;

			// Arrays are rebuilt for each panel; isUpgradeOK turns true as soon as any slider has
			// something to take.
			resourceCounts = new int[requirements.length];
			resourceLimits = new int[requirements.length];
			resourceBars = new SeekBar[requirements.length];
			View requirementsPos[] = new View[requirements.length];

			isUpgradeOK = false;

			for (int i=0; i < requirements.length; i++)
			{
				Guild.RRES req = requirements[i];
				View row = inflater.inflate(LayoutRes.resourceRow, null);
				ToolbarItem iconView = (ToolbarItem) row.findViewById(ViewIds.resIcon);
				final TextView countText = (TextView) row.findViewById(ViewIds.resCount);
				SeekBar bar = (SeekBar) row.findViewById(ViewIds.seekBar);
				resourceBars[i] = bar;
				countText.setTypeface(UApp.app.getGameTypeface(host));

				Guild.ITM_DESC desc = Guild.itmDescMap.get(req.itemId);
				if (desc!=null)
				{
					iconView.setImageResource(desc.icoId);
					iconView.setTag(desc);

					iconView.setOnClickListener(tipClickListener);

					bar.setThumb(host.getResources().getDrawable(desc.icoId));
				}

				updateResourceLabel(countText, i);

				// Slider covers only what the building still needs
				int donated = (building.donated != null && i < building.donated.length()) ? building.donated.get(i) : 0;
				if (donated > req.amount())
					donated = req.amount();

				int stock = Guild.inst.inventory.getItemCount(req.itemId);
				// The slider maximum is the smaller of what is still needed and what is in stock,
				// e.g. 50 needed, 20 donated and 12 in stock give 12; no stock gives 0 and a
				// disabled slider.
				int limit = Math.min(req.amount() - donated, stock);
				resourceLimits[i] = limit;

				boolean available = limit > 0;
				if (!available)
					limit = 0;

				bar.setMax(limit);
				bar.setEnabled(available);
				bar.setProgress(0);

				if (available)
					isUpgradeOK = true;

				// A fully donated resource hides its slider but keeps icon and count.
				boolean complete = donated >= req.amount();
				bar.setVisibility(complete ? View.INVISIBLE : View.VISIBLE);

				if (available && !complete)
				{
					final int idx = i;
					// Attached only to sliders that can move. Every change, programmatic ones
					// included, re-clamps the count and updates label, time and hint; only a user
					// drag sets sliderTouched.
					bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							resourceCounts[idx] = clampAmount(idx, progress);

							updateResourceLabel(countText, idx);
							updateTimeText();

							if (fromUser)
								sliderTouched = true;
							hideSliderHint();
						}

						@Override public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override public void onStopTrackingTouch(SeekBar seekBar) {}
					});
				}

				requirementsPos[i] = row;
			}

			int firstIdx = -1; // first row in display order that has an enabled slider
			for (int i=0; i < requirements.length; i++)
			{
				// Display in the recipe's display order
				int realPosition = upgradeInfo.order!=null ? upgradeInfo.order[i] : i;
				// order[i] is the requirement shown at position i, e.g. order {2,0,1} shows
				// requirement 2 first. firstIdx is a requirement index, which is how resourceBars
				// is indexed.
				container.addView(requirementsPos[realPosition], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (resourceLimits[realPosition] > 0 && firstIdx == -1)
					firstIdx = realPosition;
			}

			// The hint repeats on each panel until a donation after a user drag saves the
			// preference, and needs at least one enabled slider.
			if (!UApp.app.getPrefBool("BUILD_SLIDER_HINT_SHOWN", false) && firstIdx != -1)
			{
				sliderHint.setVisibility(View.INVISIBLE);

				// Start the hint animation after layout
				rootLayout.postDelayed(new UpgradeRunnable(firstIdx, sliderHint), 500);
			}
		}
		else
			isUpgradeOK = false;

		// Once the shortcut button has replaced the start text, the start text gets no new
		// handler.
		if (!shortcutShown)
		{
			guildDlg.preloadShortSound(isTech ? SoundIds.research : SoundIds.upgrade);
			actionText.setEnabled(isUpgradeOK);
			actionText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Null when the panel was opened without requirements.
					if (resourceCounts==null) return;

					// Without any pick, the tap fills every slider instead: setProgress runs each
					// slider's listener, which clamps the count to the limit; sliders without a
					// listener have a limit of 0, so their count stays 0.
					if (GuildDlgBuilding.this.hasAnyAmount()) {
						Guild.DonateOutput donateOut = new Guild.DonateOutput();
						// Donates the picked amounts for selectedLvl, then zeroes the picks so a
						// repeat tap cannot donate them again.
						boolean upgraded = Guild.inst.donate(building, selectedLvl, resourceCounts, donateOut);
						for (int i=0; i < resourceCounts.length; i++) resourceCounts[i]=0;

						if (GuildDlgBuilding.this.sliderTouched && !UApp.app.getPrefBool("BUILD_SLIDER_HINT_SHOWN", false))
							UApp.app.setPrefBool("BUILD_SLIDER_HINT_SHOWN", true);

						guildDlg.playShortSound(isTech ? SoundIds.research : SoundIds.upgrade);

						// The dialog closes before onChange runs; onChange is called only when
						// donate() returned true and reported a positive value.
						dialog.dismiss();
						if (upgraded && donateOut.value > 0 && GuildDlgBuilding.this.onChange != null)
							GuildDlgBuilding.this.onChange.apply(GuildDlgBuilding.this.building, donateOut.value, false);
					} else {
						// Nothing selected: move all sliders to their maximum
						for (int i = 0; i < resourceCounts.length; i++)
							resourceBars[i].setProgress(resourceLimits[i]);
					}
				}
			});
		}

		refreshAll();
	}

	/**
	 * Chooses what the upgrade action opens: a level upgrade while levels remain, the building's
	 * slotChoice when it has a base upgrade, otherwise a technology picker whose choice (0 when
	 * none) opens the panel. A non-upgradable building without either does nothing.
	 */
	private void startAction()
	{
		if (building.hasMoreLevels())
		{
			showUpgradePanel(0);
			return;
		}

		if (building.hasBaseUpgrade())
		{
			showUpgradePanel(building.slotChoice);
			return;
		}

		if (!building.isUpgradable()) return;

		new GuildDlg.PickTechDlg().show(host, guildDlg, building, new GuildDlg.TechPickListener() {
			@Override
			public void applyTechnology(Guild.Technology tech) {
				// The picker may answer after this dialog has been dismissed.
				if (GuildDlgBuilding.this.host == null) return;
				showUpgradePanel(tech==null ? 0 : tech.id);
			}
		});
	}

	/**
	 * True when at least one slider count is positive; decides whether the start text donates or
	 * fills all sliders.
	 */
	private boolean hasAnyAmount()
	{
		if (resourceCounts==null) return false;

		for (int i : resourceCounts)
			if (i>0) return true;

		return false;
	}

	/**
	 * Type 6 and quest 16 are checked by value; the building must also be built.
	 */
	private boolean isQuestDone() {

		return building.type==6 && building.builtLvl>0 && Guild.inst.getQuest(16).isComplete();
	}

	/**
	 * A built type 14 building links to building 15 once that one is built too.
	 */
	private boolean isBuildingLinked() {

		return building.type==14 && building.builtLvl>0 && Guild.inst.getBuilding(15).builtLvl>0;
	}

	/**
	 * Fills an airship city row; init also sets name and icon and hides the arrow. Each call
	 * re-applies the lock state, so it is rerun after an unlock.
	 */
	private void bindAirshipCity(View view, Guild.AirshipCity city, boolean init)
	{
		ImageView arrowView = (ImageView) view.findViewById(ViewIds.cityArrow);
		ImageView iconView = (ImageView) view.findViewById(ViewIds.slotIcon);
		ImageView lockView = (ImageView) view.findViewById(ViewIds.lockIcon);
		TextView timeView = (TextView) view.findViewById(ViewIds.slotTime);

		if (init)
		{
			((TextView) view.findViewById(ViewIds.slotName)).setText(host.getString(city.nameRes));
			arrowView.setVisibility(View.GONE);
			iconView.setImageResource(city.getIconRes());
		}

		boolean open = !city.isLocked();
		arrowView.setAlpha(open ? 1.0f : 0.5647059f);
		iconView.setAlpha(open ? 1.0f : 0.5647059f);
		lockView.setVisibility(open ? View.GONE : View.VISIBLE);
		if (!open)
		{
			lockView.setAlpha(0.5f);
			lockView.setImageResource(DrawableRes.icLock);
		}
		timeView.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	/**
	 * Syncs the airship controls with the city selected in Guild.inst. With no city selected (-1)
	 * everything is cleared and launch disabled. reposition recomputes the slot count and slider
	 * range; updateCost redraws row selection, icons and launch cost; otherwise the launch button
	 * follows both launch checks.
	 */
	private void updateAirshipSlots(boolean reposition, boolean updateCost)
	{
		int changedIndex = Guild.inst.getCurAirshipIdx();

		if (changedIndex==-1)
		{
			slider.setMax(1);
			slider.setProgress(0);
			slider.setEnabled(false);

			toolbarItems[0].setImageResource(0);
			costItems[0].setImageResource(0);
			slider.setThumb(host.getResources().getDrawable(DrawableRes.thumbEmpty));
			resourceText.setText("");
			confirmButton.setEnabled(false);

			return;
		}

		Guild.AirshipCity city = Guild.inst.airshipCities[changedIndex];

		if (reposition)
		{
			// Start at the maximum slot count and go down until a launch is possible
			Guild.inst.setPlayerLevel(Guild.inst.getAirshipSlotsMax(building));

			while (true)
			{
				int backUp = Guild.inst.getCurSlotIdx();

				if (backUp <= 1 || Guild.inst.canLaunchAirship(building, false, true, false))
					break;

				Guild.inst.setPlayerLevel(backUp - 1);
			}

			int slotIndex = Guild.inst.getCurSlotIdx();

			// The slider value is slots minus one, so it spans 1 up to the count found, e.g. max 5
			// where only 3 can launch gives max 2 and progress 2. A single slot leaves the slider
			// disabled.
			slider.setMax(slotIndex-1);
			slider.setProgress(slotIndex-1);

			slider.setEnabled(slotIndex >1);
		}

		// Two separate checks let the cargo label turn red by itself while the launch button needs
		// both.
		boolean req = Guild.inst.canLaunchAirship(building, true, false, false);
		boolean cargoOk = Guild.inst.canLaunchAirship(building, false, true, false);

		int slotMax = Guild.inst.getCurSlotIdx();

		toolbarItems[0].setLabel(0, String.valueOf(slotMax));
		// Cargo shown is the city's per-slot cargo times the slot count, e.g. 20 per slot and 3
		// slots show 60.
		costItems[0].setLabel(0, String.valueOf(city.cargoPerSlot * slotMax));
		costItems[0].setLabelColor(0, cargoOk ? -15198184 : -8126464, true);

		if (updateCost)
		{
			for (int i = 0; i < slotViews.length; i++)
				slotViews[i].setSelected(i == changedIndex);

			toolbarItems[0].setTag(Integer.valueOf(city.itemId));
			costItems[0].setTag(Integer.valueOf(city.costA));

			int resEntryId = Guild.itmDescMap.get(city.itemId).icoId;
			toolbarItems[0].setImageResource(resEntryId);
			costItems[0].setImageResource(Guild.itmDescMap.get(city.costA).icoId);

			slider.setThumb(host.getResources().getDrawable(resEntryId));

			// Cost of launch
			int launchCost = building.products[0].resources[0].amount();
			resourceText.setText(String.valueOf(launchCost));
			resourceText.setTextColor(host.getResources().getColor(req ? ColorRes.textNormal : ColorRes.textRed));
		}

		confirmButton.setEnabled(req && cargoOk);
	}

	/**
	 * Writes each city's buffed trip time from its costC, green while a production buff is active.
	 */
	void updateAirshipTimes() {

		for (int i=0; i < slotViews.length; i++) {

			Guild.AirshipCity city = Guild.inst.airshipCities[i];
			TextView timeText = (TextView) slotViews[i].findViewById(ViewIds.slotTime);
			String delta = GuildDlg.formatHourMinFromSec(building.getStartProdTimeWithBuffSec(building.products[0], city.costC), true);
			timeText.setText(delta);
			timeText.setTextColor(host.getResources().getColor(building.hasProdBuff() ? ColorRes.textGreen : ColorRes.textNormal));
		}
	}

	/**
	 * Like bindAirshipCity(), but an unlocked city can be blocked: blocked rows show the blocked
	 * icon at full alpha, locked ones the lock icon at half alpha, and only open rows show a time.
	 */
	private void bindCaravanCity(View view, Guild.CaravanCity city, boolean init, int index)
	{
		ImageView arrowView = (ImageView) view.findViewById(ViewIds.cityArrow);
		ImageView iconView = (ImageView) view.findViewById(ViewIds.slotIcon);
		ImageView lockView = (ImageView) view.findViewById(ViewIds.lockIcon);
		TextView timeView = (TextView) view.findViewById(ViewIds.slotTime);

		if (init)
		{
			((TextView) view.findViewById(ViewIds.slotName)).setText(host.getString(city.nameRes));
			// Route arrows alternate direction between rows
			boolean even = index % 2 == 0;
			// Even rows point right with right padding, odd rows point left with left padding.
			int pad = (int) (guildDlg.density * 3.0f);
			arrowView.setPadding(even ? 0 : pad, 0, even ? pad : 0, 0);
			arrowView.setImageResource(even ? DrawableRes.routeRight : DrawableRes.routeLeft);
			iconView.setImageResource(city.getCityIconRes());
		}

		boolean unlocked = !city.isLocked();
		boolean blocked = unlocked && city.isBlocked;
		boolean open = unlocked && !blocked;

		arrowView.setAlpha(open ? 1.0f : 0.5647059f);
		iconView.setAlpha(open ? 1.0f : 0.5647059f);
		lockView.setVisibility(open ? View.GONE : View.VISIBLE);
		if (!open)
		{
			lockView.setAlpha(blocked ? 1.0f : 0.5f);
			lockView.setImageResource(blocked ? DrawableRes.icBlocked : DrawableRes.icLock);
		}
		timeView.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	/**
	 * Applies the selected caravan city: marks its row, drops goods it refuses, filters the
	 * inventory grid, shows safety or robbery chance plus city info, and rebuilds the card.
	 */
	private void updateCaravanSlots() {

		int picked = Guild.inst.getCaravanIndex();
		Guild.CaravanCity city = Guild.inst.caravanCities[picked];

		for (int i = 0; i < slotViews.length; i++)
			slotViews[i].setSelected(i == picked);

		// Drop goods the city doesn't accept and move the remaining ones to the front
		int last = Math.min(building.builtLvl, 4) - 1;
		int dstPos = -1;
		int stars[] = Guild.inst.animator.stars;
		for (int srcPos = 0; srcPos <= last; srcPos++)
		{
			if (!city.accepts(stars[srcPos]))
			{
				stars[srcPos] = 0;
				if (dstPos == -1)
					dstPos = srcPos;
			}
			else if (dstPos != -1)
			{
				stars[dstPos] = stars[srcPos];
				stars[srcPos] = 0;
				dstPos++;
			}
		}

		inventoryAdapter.setCaravanCity(city);

		SpannableStringBuilder caravanExcl = new SpannableStringBuilder();

		if (city.isBlocked)
			Spanut.appendBold(caravanExcl, host.getString(StringIds.caravanSafe));
		else
		{
			int chancePc = Guild.inst.getCaravanRobChance(city);
			// A robbery chance of 30 percent or more is shown in red.
			Spanut.appendColored(caravanExcl, host.getString(StringIds.robChance).replace("%d", String.valueOf(chancePc)), host.getResources().getColor(chancePc >= 30 ? ColorRes.textRed : ColorRes.textNormal));
		}
		city.appendInfo(host, caravanExcl, true);

		stockText.setText(caravanExcl);

		initCaravanCard(true);
	}

	/**
	 * Recomputes the caravan deal in Guild.inst (updateAlt is passed on) and redraws four carrier
	 * slots, four goods slots and the cost, profit and balance lines. Slot 0 always counts as in
	 * capacity and assigned, so at least one carrier shows.
	 */
	private void initCaravanCard(boolean updateAlt)
	{
		Guild.inst.computeCaravanTransact(building, updateAlt);

		Guild.CaravanCity city = Guild.inst.getCurrentCaravan();
		Guild.CaravanTally dyn = Guild.inst.animator;

		Guild.ITM_DESC touristItem = Guild.itmDescMap.get(dyn.cityLevel);
		Guild.ITM_DESC altItem = Guild.itmDescMap.get(100);

		for (int x = 0; x < 4; x++) {

			boolean capped = x == 0 || x < dyn.capacity;
			boolean assigned = x == 0 || x < dyn.assigned;

			toolbarItems[x].setImageResource(assigned ? touristItem.icoId : 0);
			toolbarItems[x].setTag(capped ? Integer.valueOf(x) : null);
			toolbarItems[x].setClickable(capped);

			toolbarItems[x].setLabel(0, assigned ? String.valueOf(city.cargoSize) : null);
			toolbarItems[x].setBadge(0, assigned ? altItem.icoId : 0);
			toolbarItems[x].setBadgeSize(0, assigned ? 100 : 0, assigned ? 100 : 0);
		}

		for (int x = 0; x < 4; x++) {

			// Empty goods slots (id 0) show no icon, label or badge.
			Guild.ITM_DESC entry = dyn.stars[x]==0 ? null : Guild.itmDescMap.get(dyn.stars[x]);

			costItems[x].setImageResource(entry!=null ? entry.icoId : 0);

			costItems[x].setLabel(0, entry!=null ? String.valueOf(entry.altMax) : null);
			costItems[x].setBadge(0, entry!=null ? altItem.icoId : 0);
			costItems[x].setBadgeSize(0, entry!=null ? 100 : 0, entry!=null ? 100 : 0);
		}

		boolean entry = Guild.inst.canSendCaravan(false);
		String sum = UApp.labelSep(true);
		SpannableStringBuilder pax = new SpannableStringBuilder(host.getString(StringIds.caravanCost) + sum);
		SpannableStringBuilder time = new SpannableStringBuilder(host.getString(StringIds.caravanProfit) + sum);
		SpannableStringBuilder shake = new SpannableStringBuilder(host.getString(StringIds.caravanBalance) + sum);

		int side = (int) (guildDlg.density * 24);
		Spanut.appendImage(host, pax, DrawableRes.icGold, side, 0);
		pax.append(" "+(dyn.cost>0 ? "-" : "")+String.valueOf(dyn.cost));
		Spanut.appendImage(host, time, DrawableRes.icGold, side, 0);
		time.append(" "+(dyn.draws2>0 ? "+": "")+String.valueOf(dyn.draws2));
		Spanut.appendImage(host, shake, DrawableRes.icGold, side, 0);
		shake.append(" ");
		// A negative balance is drawn in red only when the caravan cannot be sent.
		if (!entry && dyn.draws < 0)
			Spanut.appendColoredRes(host, shake, String.valueOf(dyn.draws), ColorRes.textRed);
		else
			shake.append((dyn.draws>0?"+":"")+String.valueOf(dyn.draws));

		goodsText.setText(pax);
		priceText.setText(time);
		extraText.setText(shake);
		// Sending needs canSendCaravan(false) and a city that is not blocked.
		confirmButton.setEnabled(entry && !city.isBlocked);
	}

	/**
	 * Same as updateAirshipTimes(), based on each caravan city's travel time.
	 */
	void updateCaravanTimes() {

		for (int i=0; i < slotViews.length; i++) {

			Guild.CaravanCity city = Guild.inst.caravanCities[i];
			TextView timeText = (TextView) slotViews[i].findViewById(ViewIds.slotTime);
			timeText.setText(GuildDlg.formatHourMinFromSec(building.getStartProdTimeWithBuffSec(building.products[0], city.travelTime), true));
			timeText.setTextColor(host.getResources().getColor(building.hasProdBuff() ? ColorRes.textGreen : ColorRes.textNormal));
		}
	}

	/**
	 * Sets one top margin on title, level and description: 0 dp for production buildings in the
	 * info state (minY), 5 dp otherwise.
	 */
	private void setMargins(boolean minY)
	{
		int margin = (int) ((hasProduction && minY ? 0 : 5) * guildDlg.density);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
		mlp.topMargin = margin;
		titleView.requestLayout();
		mlp = (ViewGroup.MarginLayoutParams) levelView.getLayoutParams();
		mlp.topMargin = margin;
		levelView.requestLayout();
		mlp = (ViewGroup.MarginLayoutParams) descView.getLayoutParams();
		mlp.topMargin = margin;
		descView.requestLayout();
	}

	/**
	 * Hides the info-state sections before the level list or upgrade panel is drawn; nextLevel
	 * picks the sprite for builtLvl+1 in the next-sprite view.
	 */
	private void hideSections(boolean nextLevel)
	{
		setMargins(false);

		infoView.setVisibility(View.GONE);
		contentGroup.setVisibility(View.GONE);

		rootLayout.findViewById(ViewIds.buildingSprite).setVisibility(View.GONE);
		rootLayout.findViewById(ViewIds.skillPanel).setVisibility(View.GONE);
		rootLayout.findViewById(ViewIds.donatePanel).setVisibility(View.GONE);

		showSprite(ViewIds.nextSprite, nextLevel);
	}

	/**
	 * Update title/description and section visibility for the info state.
	 */
	private void updateTexts()
	{
		// Production panels sit tighter under the title in the info state.
		setMargins(true);

		// Set level text
		if (building.builtLvl>0) levelView.setText(host.getString(StringIds.level) + " " + building.builtLvl);
		levelView.setVisibility(building.builtLvl>0 ? View.VISIBLE : View.GONE);

		SpannableStringBuilder ssb = building.describe(host, false, 0, false);

		if (ssb.length()>0) descView.setText(ssb);
		descView.setVisibility(ssb.length()>0 ? View.VISIBLE : View.GONE);

		boolean hasInfo = hasUpgrade||hasLink||hasHandCraft;
		infoView.setVisibility(hasInfo ? View.VISIBLE : View.GONE);

		contentGroup.setVisibility(hasRecipe || hasProduction ? View.VISIBLE : View.GONE);

		// Tighten only if nothing is shown
		setBottomPadding(!hasInfo && !hasRecipe && !hasProduction ? 10 : 5);
	}

	/**
	 * Bottom padding of the content pane in dp, converted to pixels, e.g. 15 at density 2 gives 30
	 * px.
	 */
	private void setBottomPadding(int bottom)
	{
		int pad = (int)(bottom*guildDlg.density);
		rootLayout.findViewById(ViewIds.contentPane).setPadding(0, 0, 0, pad);
	}

	/**
	 * Writes the buffed production duration that getStartProdTimeWithBuffSec() returns for param,
	 * green while a production buff is active.
	 */
	private void setTimeText(TextView view, int param)
	{
		view.setText(GuildDlg.formatHourMinFromSec(building.getStartProdTimeWithBuffSec(building.products[0], param), true));
		view.setTextColor(host.getResources().getColor(building.hasProdBuff() ? ColorRes.textGreen : ColorRes.textNormal));
	}

	/**
	 * A custom sprite wins over the level sprite; otherwise nextLevel previews builtLvl+1. The
	 * sprite is drawn as one frame with alpha 32 and made visible.
	 */
	private void showSprite(int viewId, boolean nextLevel)
	{
		USpriteView view = (USpriteView) rootLayout.findViewById(viewId);
		SpriteSheet sprite = guildDlg.buildingSprites.getSprite();
		int spriteIdx;
		if (building.hasCustomSprite && building.customSprite != null)
			spriteIdx = building.customSprite.spriteIdx;
		else
			spriteIdx = building.getSpriteIdx(building.builtLvl + (nextLevel ? 1 : 0));
		view.setSprite(sprite, spriteIdx);
		view.setFrames(1, -1);
		view.setSpriteAlpha(32);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Types 16 and 24 show the skill panel, with type 24 retitled for farming and its cooking line
	 * hidden; type 2 shows the donation panel. Nothing is hidden here; hideSections() does that.
	 */
	private void updateSectionVisibility()
	{
		int type = building.type;
		if (type != 16 && type != 24)
		{
			if (type == 2)
				rootLayout.findViewById(ViewIds.donatePanel).setVisibility(View.VISIBLE);
		}
		else
		{
			rootLayout.findViewById(ViewIds.skillPanel).setVisibility(View.VISIBLE);
			if (building.type == 24)
			{
				((TextView) rootLayout.findViewById(ViewIds.skillTitle)).setText(StringIds.farmingSkill);
				rootLayout.findViewById(ViewIds.cookingInfo).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Padding and margins applied only when a production panel is present.
	 */
	private void initSectionLayout()
	{
		int pad = (int)(guildDlg.density * 7.0f);
		infoView.setPadding(infoView.getPaddingLeft(), pad, infoView.getPaddingRight(), pad);
		((ViewGroup.MarginLayoutParams)infoView.getLayoutParams()).topMargin = (int)(guildDlg.density * 5.0f);
		infoView.requestLayout();
		((ViewGroup.MarginLayoutParams)contentGroup.getLayoutParams()).topMargin = (int)(guildDlg.density * 7.0f);
		contentGroup.requestLayout();
	}

	/**
	 * Builds the airship panel: city rows, one cargo and one cost slot, a slot-count slider and
	 * the launch button. The slot count in Guild.inst is first set to 1, and
	 * updateAirshipSlots(true, true) then raises it to the largest launchable count.
	 */
	private void initAirshipSection(LayoutInflater inflater)
	{
		initSectionLayout();

		View panel = inflater.inflate(LayoutRes.airshipPanel, null);
		((ImageView) panel.findViewById(ViewIds.airshipHeader)).setImageDrawable(new ResDrawable(host, DrawableRes.airshipBanner, false, 10.0f, 0.0f, 0));
		ViewGroup.LayoutParams cgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentGroup.addView(panel, cgParams);

		ViewGroup cityList = (ViewGroup) panel.findViewById(ViewIds.cityList);
		slider = (SeekBar) panel.findViewById(ViewIds.seekBar);
		confirmButton = panel.findViewById(ViewIds.confirmButton);
		resourceText = (TextView) panel.findViewById(ViewIds.costText);

		Guild.inst.setPlayerLevel(1);

		// Counts cities up to the first hidden one; cities after a hidden entry get no row.
		int cityCount = 0;
		while (cityCount < Guild.inst.airshipCities.length && !Guild.inst.airshipCities[cityCount].isHidden())
			cityCount++;

		slotViews = new View[cityCount];
		toolbarBgs = new View[1];
		toolbarItems = new ToolbarItem[1];
		costBgs = new View[1];
		costItems = new ToolbarItem[1];

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (!(tag instanceof Guild.Item)) return;

				Guild.Item item = (Guild.Item) tag;
				GuildDlg.showItemTip(host, null, v, rootLayout, true, item.desc, true, true, false);
			}
		};

		View.OnClickListener descClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;

				Guild.ITM_DESC desc = Guild.itmDescMap.get((Integer) tag);
				if (desc != null)
					GuildDlg.showItemTip(host, null, v, rootLayout, true, desc, false, true, false);
			}
		};

		CorrectGridView grid = (CorrectGridView) panel.findViewById(ViewIds.inventoryGrid);
		grid.setAdapter(inventoryAdapter = new GuildDlg.InventoryAdapter(host, Guild.inst.inventory, GuildDlg.InventoryAdapter.Mode.AIRSHIP, itemClickListener));
		GuildDlg.setGridColumns(grid, 7);

		View.OnClickListener cityClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// City taps are ignored once the building's quest is done.
				if (building.isQuestDone()) return;

				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;
				final int index = (Integer) tag;

				final Guild.AirshipCity city = Guild.inst.airshipCities[index];

				// A locked city opens the unlock dialog; on success its row is rebound, it becomes
				// the selected city, and slots, inventory and owner are refreshed.
				if (city.isLocked())
				{
					if (guildDlg.checkFastClick(GuildDlgBuilding.this)) {
						new GuildDlg.CarrierUnlockDlg().show(host, city, guildDlg, true, new Runnable() {
							@Override
							public void run() {
								bindAirshipCity(slotViews[index], city, false);
								Guild.inst.selectAirshipCity(index);
								updateAirshipSlots(true, true);
								inventoryAdapter.notifyDataSetChanged();

								if (refreshCallback!=null)
									refreshCallback.run();
							}
						});
					}
					return;
				}

				if (Guild.inst.getCurAirshipIdx() == index) return;

				Guild.inst.selectAirshipCity(index);
				updateAirshipSlots(true, true);
			}
		};

		for (int i = 0; i < cityCount; i++)
		{
			Guild.AirshipCity city = Guild.inst.airshipCities[i];
			View row = inflater.inflate(LayoutRes.cityRow, null);
			cityList.addView(row, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			slotViews[i] = row;
			row.setTag(Integer.valueOf(i));
			row.setOnClickListener(cityClickListener);
			bindAirshipCity(row, city, true);
		}

		updateAirshipTimes();

		toolbarBgs[0] = panel.findViewById(ViewIds.toolbarBg0);
		toolbarItems[0] = (ToolbarItem) panel.findViewById(ViewIds.toolbarItem0);
		costBgs[0] = panel.findViewById(ViewIds.costBg0);
		costItems[0] = (ToolbarItem) panel.findViewById(ViewIds.costItem0);

		int pad = (int)(guildDlg.density * 5.0f);
		View toolbarBg = toolbarBgs[0];
		View costBg = costBgs[0];
		toolbarItems[0].setPadding(pad);
		costItems[0].setPadding(pad);
		GuildDlg.initAirshipItem(host, toolbarItems[0], guildDlg.density, false, false, -1, false, false, false);
		GuildDlg.initAirshipItem(host, costItems[0], guildDlg.density, false, false, -1, false, false, false);
		toolbarBg.setBackgroundResource(DrawableRes.slotBg);
		costBg.setBackgroundResource(DrawableRes.slotBg);
		toolbarItems[0].setOnClickListener(descClickListener);
		costItems[0].setOnClickListener(descClickListener);

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the slot count, so setProgress calls from
				// updateAirshipSlots() do not feed back into it.
				if (fromUser) {
					int slots = progress + 1;
					if (Guild.inst.getCurSlotIdx() != slots) {
						Guild.inst.setPlayerLevel(slots);
						updateAirshipSlots(false, false);
					}
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		updateAirshipSlots(true, true);

		guildDlg.preloadShortSound(SoundIds.airship);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes only when launchAirship() succeeds.
				if (Guild.inst.launchAirship(building))
				{
					GuildDlgBuilding.this.dialog.dismiss();
					guildDlg.playShortSound(SoundIds.airship);

					if (onClose!=null)
						onClose.run();
				}
			}
		});
	}

	/**
	 * Builds the caravan panel after resetting the caravan tally in Guild.inst: city rows, four
	 * carrier and four goods slots opened up to the built level, the inventory grid and the send
	 * button. Slot contents live in Guild.inst.animator; every listener edits them there and
	 * redraws with initCaravanCard().
	 */
	private void initCaravanSection(LayoutInflater inflater)
	{
		Guild.inst.checkRespawnTime();
		Guild.inst.setupCaravanCrisis();
		Guild.inst.animator.reset();

		initSectionLayout();

		View panel = inflater.inflate(LayoutRes.caravanPanel, null);
		((ImageView) panel.findViewById(ViewIds.caravanHeader)).setImageDrawable(new ResDrawable(host, DrawableRes.caravanBanner, false, 10.0f, 0.0f, 0));
		ViewGroup.LayoutParams cgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentGroup.addView(panel, cgParams);

		ViewGroup cityList = (ViewGroup) panel.findViewById(ViewIds.cityList);
		goodsText = (TextView) panel.findViewById(ViewIds.goodsText);
		priceText = (TextView) panel.findViewById(ViewIds.priceText);
		extraText = (TextView) panel.findViewById(ViewIds.extraText);
		confirmButton = panel.findViewById(ViewIds.confirmButton);
		stockText = (TextView) panel.findViewById(ViewIds.stockText);

		int cityCount = Guild.inst.caravanCities.length;
		slotViews = new View[cityCount];
		toolbarBgs = new View[4];
		toolbarItems = new ToolbarItem[4];
		costBgs = new View[4];
		costItems = new ToolbarItem[4];

		// Adds an inventory item to the goods slots, shifting out the first one when all are full
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (!(tag instanceof Guild.Item)) return;

				Guild.Item item = (Guild.Item) tag;
				int last = Math.min(building.builtLvl, 4) - 1;
				int[] stars = Guild.inst.animator.stars;
				int pos = 0;
				int same = 0;
				for (; pos <= last; pos++)
				{
					int id = stars[pos];
					if (id == 0)
						break;
					if (id == item.desc.id)
						same++;
				}

				// An item cannot fill more slots than its count in stock. E.g. two slots holding
				// X, Y and a tap on Z: Y moves to slot 0 and Z goes into slot 1.
				if (same >= item.getCount()) return;

				if (pos > last)
				{
					for (int i = 0; i < last; i++)
						stars[i] = stars[i + 1];
					pos--;
				}

				stars[pos] = item.desc.id;
				initCaravanCard(true);
			}
		};

		CorrectGridView grid = (CorrectGridView) panel.findViewById(ViewIds.inventoryGrid);
		grid.setAdapter(inventoryAdapter = new GuildDlg.InventoryAdapter(host, Guild.inst.inventory, GuildDlg.InventoryAdapter.Mode.CARAVAN, itemClickListener));
		GuildDlg.setGridColumns(grid, 7);

		View.OnClickListener cityClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (building.isQuestDone()) return;

				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;
				final int index = (Integer) tag;

				final Guild.CaravanCity city = Guild.inst.caravanCities[index];

				if (city.isLocked())
				{
					if (guildDlg.checkFastClick(GuildDlgBuilding.this)) {
						new GuildDlg.CarrierUnlockDlg().show(host, city, guildDlg, true, new Runnable() {
							@Override
							public void run() {
								bindCaravanCity(slotViews[index], city, false, index);
								Guild.inst.selectCaravanCity(index);
								updateCaravanSlots();

								if (refreshCallback!=null)
									refreshCallback.run();
							}
						});
					}
					return;
				}

				if (Guild.inst.getCaravanIndex() == index) return;

				Guild.inst.selectCaravanCity(index);
				updateCaravanSlots();
			}
		};

		// Removes the goods in the clicked slot and shifts the rest forward
		View.OnClickListener costClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;

				int index = (Integer) tag;
				int last = Math.min(building.builtLvl, 4) - 1;
				int[] stars = Guild.inst.animator.stars;
				// E.g. removing slot 1 from A, B, C, D with four open slots gives A, C, D, 0.
				for (; index < last; index++)
					stars[index] = stars[index + 1];
				stars[last] = 0;
				initCaravanCard(false);
			}
		};

		// First slot shows the carrier tip, other slots change the number of assigned carriers
		View.OnClickListener toolbarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;

				int index = (Integer) tag;
				Guild.CaravanTally dyn = Guild.inst.animator;
				if (index == 0)
				{
					Guild.ITM_DESC desc = Guild.itmDescMap.get(dyn.cityLevel);
					if (desc != null)
						GuildDlg.showItemTip(host, null, v, rootLayout, true, desc, false, false, false);
				}
				else
				{
					// Tapping a filled slot removes one carrier and tapping an empty slot within
					// capacity adds one, whichever slot it is; e.g. 3 assigned and a tap on slot 1
					// gives 2.
					int assigned = dyn.assigned;
					if (index < assigned)
					{
						dyn.assigned = assigned - 1;
						initCaravanCard(false);
					}
					else if (index < dyn.capacity)
					{
						dyn.assigned = assigned + 1;
						initCaravanCard(false);
					}
				}
			}
		};

		// Locked slot backgrounds tell which building level opens them; slot i needs level i+1.
		View.OnClickListener lockedClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (guildDlg.checkFastClick(GuildDlgBuilding.this))
				{
					Object tag = v.getTag();
					if (!(tag instanceof Integer)) return;

					int index = (Integer) tag;
					String levelName = host.getString(StringIds.requires) + UApp.labelSep(true) + building.getLevelName(host, false) + " " + Guild.getLvlShortStr(host, index+1);
					DialogUtil.showMessage(DialogUtil.createMessage(host, levelName, false, null, false, false, false, 0, 0, null, false, 0, false, false, true, "drawable/guildbar"));
				}
			}
		};

		for (int i = 0; i < cityCount; i++)
		{
			Guild.CaravanCity city = Guild.inst.caravanCities[i];
			View row = inflater.inflate(LayoutRes.cityRow, null);
			cityList.addView(row, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			slotViews[i] = row;
			row.setTag(Integer.valueOf(i));
			row.setOnClickListener(cityClickListener);
			bindCaravanCity(row, city, true, i);
		}

		updateCaravanTimes();

		toolbarBgs[0] = panel.findViewById(ViewIds.toolbarBg0);
		toolbarBgs[1] = panel.findViewById(ViewIds.toolbarBg1);
		toolbarBgs[2] = panel.findViewById(ViewIds.toolbarBg2);
		toolbarBgs[3] = panel.findViewById(ViewIds.toolbarBg3);
		toolbarItems[0] = (ToolbarItem) panel.findViewById(ViewIds.toolbarItem0);
		toolbarItems[1] = (ToolbarItem) panel.findViewById(ViewIds.toolbarItem1);
		toolbarItems[2] = (ToolbarItem) panel.findViewById(ViewIds.toolbarItem2);
		toolbarItems[3] = (ToolbarItem) panel.findViewById(ViewIds.toolbarItem3);
		costBgs[0] = panel.findViewById(ViewIds.costBg0);
		costBgs[1] = panel.findViewById(ViewIds.costBg1);
		costBgs[2] = panel.findViewById(ViewIds.costBg2);
		costBgs[3] = panel.findViewById(ViewIds.costBg3);
		costItems[0] = (ToolbarItem) panel.findViewById(ViewIds.costItem0);
		costItems[1] = (ToolbarItem) panel.findViewById(ViewIds.costItem1);
		costItems[2] = (ToolbarItem) panel.findViewById(ViewIds.costItem2);
		costItems[3] = (ToolbarItem) panel.findViewById(ViewIds.costItem3);

		int pad = (int)(guildDlg.density * 5.0f);
		for (int i = 0; i < toolbarBgs.length; i++)
		{
			View toolbarBg = toolbarBgs[i];
			View costBg = costBgs[i];
			toolbarItems[i].setPadding(pad);
			costItems[i].setPadding(pad);
			GuildDlg.initCaravanItem(host, toolbarItems[i], guildDlg.density);
			GuildDlg.initCaravanItem(host, costItems[i], guildDlg.density);

			// Slot i opens once builtLvl exceeds i. Open goods slots get their index as tag for
			// removal; closed slots route taps to the background listener.
			boolean open = i < building.builtLvl;
			toolbarBg.setBackgroundResource(open ? DrawableRes.slotBg : DrawableRes.slotBgDisabled);
			costBg.setBackgroundResource(open ? DrawableRes.slotBg : DrawableRes.slotBgDisabled);
			if (open)
			{
				toolbarItems[i].setOnClickListener(toolbarClickListener);
				costItems[i].setTag(Integer.valueOf(i));
				costItems[i].setOnClickListener(costClickListener);
			}
			else
			{
				toolbarItems[i].setClickable(false);
				costItems[i].setClickable(false);
				toolbarBg.setTag(Integer.valueOf(i));
				costBg.setTag(Integer.valueOf(i));
				toolbarBg.setOnClickListener(lockedClickListener);
				costBg.setOnClickListener(lockedClickListener);
			}
		}

		updateCaravanSlots();

		guildDlg.preloadShortSound(SoundIds.caravan);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Guild.inst.sendCaravan(building))
				{
					GuildDlgBuilding.this.dialog.dismiss();
					guildDlg.playShortSound(SoundIds.caravan);

					if (onClose!=null)
						onClose.run();
				}
			}
		});
	}

	/**
	 * Builds the ship panel: a row per task that does not block this building, three stage
	 * buttons, the cost line and the start button. Task and stage choices are stored in Guild.inst
	 * and read back through getCurTierA() and getCurTierB().
	 */
	private void initShipSection(LayoutInflater inflater)
	{
		initSectionLayout();

		View shipPanel = inflater.inflate(LayoutRes.shipPanel, null);

		ViewGroup.LayoutParams cgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentGroup.addView(shipPanel, cgParams);

		taskNameText = (TextView) shipPanel.findViewById(ViewIds.taskName);
		stageTimeText = (TextView) shipPanel.findViewById(ViewIds.extraStageTime);
		ViewGroup taskSection = (ViewGroup) shipPanel.findViewById(ViewIds.taskList);
		resourceText = (TextView) shipPanel.findViewById(ViewIds.costText);
		confirmButton = shipPanel.findViewById(ViewIds.confirmButton);

		int visibleTasks = 0;

		// Counted first so slotViews matches the rows actually shown.
		for (int i=0; i < Guild.inst.shipTaskSlots.length; i++)
			if (!Guild.inst.shipTaskSlots[i].blocks(building)) visibleTasks++;

		slotViews = new View[visibleTasks];
		stageViews = new View[3];
		stageIcons = new ImageView[3];
		stageTexts = new TextView[3];

		View.OnClickListener taskClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (building.isQuestDone()) return;

				Object tag = v.getTag();
				if (!(tag instanceof Integer)) return;
				final int index = (Integer)tag;

				final Guild.ShipTask task = Guild.inst.shipTaskSlots[index];

				if (task.isLocked())
				{
					if (guildDlg.checkFastClick(GuildDlgBuilding.this)) {
						// After an unlock the row is found by slot index, rebound, and the task
						// selected.
						new GuildDlg.CarrierUnlockDlg().show(host, task, guildDlg, true, new Runnable() {
							@Override
							public void run() {

								View view = findSlotView(index);

								bindShipTask(view, task, false);

								Guild.inst.selectShipTask(index);

								GuildDlgBuilding.this.updateShipSelection();

								if (refreshCallback!=null)
									refreshCallback.run();
							}
						});
					}

					return;
				}

				if (Guild.inst.getCurTierA() == index) return;

				Guild.inst.selectShipTask(index);

				updateShipSelection();
			}
		};

		View.OnClickListener stageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (building.isQuestDone()) return;

				// Tasks with a fixed stage can't change it
				if (Guild.inst.shipTaskSlots[Guild.inst.getCurTierA()].extra!=0) return;

				Object tag = v.getTag();

				if (!(tag instanceof Integer)) return;

				int i = (Integer)tag;

				// Stages at or above the built level only explain which level opens them; stage i
				// needs level i+1.
				if (i>=building.builtLvl)
				{
					if (guildDlg.checkFastClick(GuildDlgBuilding.this)) {
						String levelName = host.getString(StringIds.requires) + UApp.labelSep(true) + building.getLevelName(host, false) + " " + Guild.getLvlShortStr(host, i+1);
						DialogUtil.showMessage(DialogUtil.createMessage(host, levelName, false, null, false, false, false, 0, 0, null, false, 0, false, false, true, "drawable/guildbar"));
					}
					return;
				}

				if (Guild.inst.getCurTierB() == i) return;

				Guild.inst.selectShipStage(i);

				updateShipTasks();
			}
		};

		int row = 0;

		for (int i = 0; i < Guild.inst.shipTaskSlots.length; i++) {

			// Rows follow shipTaskOrder, and the tag stores the slot index, not the row number.
			int idx = Guild.shipTaskOrder[i];
			Guild.ShipTask task = Guild.inst.shipTaskSlots[idx];

			if (task.blocks(building)) continue;

			View view = inflater.inflate(LayoutRes.shipTaskRow, null);
			taskSection.addView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (row>0)
				((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin = (int)(guildDlg.density * 5.0f);

			slotViews[row] = view;
			view.setTag(Integer.valueOf(idx));
			view.setOnClickListener(taskClickListener);

			bindShipTask(view, task, true);

			row++;
		}

		stageViews[0] = shipPanel.findViewById(ViewIds.stage0);
		stageViews[1] = shipPanel.findViewById(ViewIds.stage1);
		stageViews[2] = shipPanel.findViewById(ViewIds.stage2);

		stageIcons[0] = (ImageView) shipPanel.findViewById(ViewIds.stageIcon0);
		stageIcons[1] = (ImageView) shipPanel.findViewById(ViewIds.stageIcon1);
		stageIcons[2] = (ImageView) shipPanel.findViewById(ViewIds.stageIcon2);

		stageTexts[0] = (TextView) shipPanel.findViewById(ViewIds.stageText0);
		stageTexts[1] = (TextView) shipPanel.findViewById(ViewIds.stageText1);
		stageTexts[2] = (TextView) shipPanel.findViewById(ViewIds.stageText2);

		for (int i=0; i < stageViews.length; i++) {

			View stageView = stageViews[i];

			// Stages beyond the built level get the locked background; taps still reach
			// stageClickListener, which shows the requirement.
			stageView.setBackgroundResource(i < building.builtLvl ? DrawableRes.slotBg : DrawableRes.slotBgLocked);
			stageIcons[i].setAlpha(i < building.builtLvl ? 1.0f : 0.5647059f);

			stageView.setTag(Integer.valueOf(i));
			stageView.setOnClickListener(stageClickListener);
		}

		refreshShipStages(false);

		updateShipSelection();

		guildDlg.preloadShortSound(SoundIds.ship);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Guild.inst.startShip(building))
				{
					GuildDlgBuilding.this.dialog.dismiss();
					guildDlg.playShortSound(SoundIds.ship);

					if (onClose!=null)
						onClose.run();
				}
			}
		});
	}

	/**
	 * Draws a task row; init also sets name, icon and circle style. The circle is gone for locked
	 * tasks, invisible for maxed ones, and otherwise shows level and progress with a different
	 * background from level 10.
	 */
	private void bindShipTask(View view, Guild.ShipTask task, boolean init)
	{
		boolean maxed = task.isMaxed();
		boolean open = !task.isLocked();
		view.setBackgroundResource(open ? DrawableRes.slotBg : DrawableRes.slotBgLocked);
		ImageView iconView = (ImageView) view.findViewById(ViewIds.slotIcon);
		ProgrBarCircle circle = (ProgrBarCircle) view.findViewById(ViewIds.taskProgress);

		if (init)
		{
			((TextView) view.findViewById(ViewIds.slotName)).setText(host.getString(task.nameRes));
			iconView.setImageResource(task.iconRes);
			GuildDlg.initProgrShip(host, circle);
		}

		iconView.setAlpha(open ? 1.0f : 0.5647059f);
		circle.setVisibility(open ? (maxed ? View.INVISIBLE : View.VISIBLE) : View.GONE);
		view.findViewById(ViewIds.lockIcon).setVisibility(!open ? View.VISIBLE : View.GONE);

		if (!maxed && open)
		{
			int lvl = task.getLevel();
			circle.setLvl(lvl);
			circle.setColorBk(lvl >= 10 ? -10462024 : -11513776);
			circle.setProgress(true, false, task.getLevelProgress(0));
		}
	}

	/**
	 * Marks the row whose tag equals getCurTierA(), shows that task's title, then redraws stages
	 * and cost.
	 */
	private void updateShipSelection()
	{
		int selected = Guild.inst.getCurTierA();

		for (int i = 0; i < slotViews.length; i++)
		{
			View view = slotViews[i];
			Object tag = view.getTag();
			view.setSelected(tag instanceof Integer && (Integer) tag == selected);
		}

		taskNameText.setText(Guild.inst.shipTaskSlots[selected].title);
		updateShipTasks();
	}

	/**
	 * Rewrites the three stage durations from resolveTier(-1, i); force also redraws stage icons
	 * and cost.
	 */
	private void refreshShipStages(boolean force)
	{
		for (int i=0; i < stageTexts.length; i++)
			setTimeText(stageTexts[i], Guild.inst.resolveTier(-1, i));

		if (force)
			updateShipTasks();
	}

	private void updateShipTasks()
	{
		Guild.ShipTask task = Guild.inst.shipTaskSlots[Guild.inst.getCurTierA()];
		boolean fixed = task.extra != 0;

		// Tasks with a fixed stage show all stages filled
		int stage = fixed ? stageIcons.length - 1 : Guild.inst.getCurTierB();

		for (int i = 0; i < stageIcons.length; i++)
		{
			stageIcons[i].setImageResource(i <= stage ? DrawableRes.stageOn : DrawableRes.stageOff);
			stageIcons[i].setBackgroundResource(i <= stage ? ColorRes.stageSelected : 0);
			stageViews[i].setSelected(i == stage && !fixed);
			// Fixed tasks disable all stage buttons and show their own duration from task.extra
			// instead.
			stageViews[i].setEnabled(!fixed);
		}

		if (fixed)
		{
			setTimeText(stageTimeText, task.extra);
			stageTimeText.setSelected(true);
		}
		stageTimeText.setVisibility(fixed ? View.VISIBLE : View.GONE);

		updateShipCost();
	}

	private void updateShipCost()
	{
		boolean ok = Guild.inst.canStartShip(building);
		// Cost is the first resource of the first product times the current factor, e.g. 40 times
		// 3 shows 120; red and disabled when canStartShip() fails.
		int cost = building.products[0].resources[0].amount() * Guild.inst.getShipCostFactor();
		resourceText.setText(String.valueOf(cost));
		resourceText.setTextColor(host.getResources().getColor(ok ? ColorRes.textNormal : ColorRes.textRed));
		confirmButton.setEnabled(ok);
	}

	/**
	 * Update upgrade time text; blue while the selected resources don't finish the upgrade.
	 */
	private void updateTimeText()
	{
		// seed comes from computeSeed() over the picked amounts and feeds getRemainingTime(). For
		// the color: a 60 s upgrade is 60000 ms; with 20000 ms progress and seed 30000, 50001 is
		// below 60000, so the time is blue.
		int seed = upgradeInfo.computeSeed(null, resourceCounts);
		int time = building.getRemainingTime(true, upgradeInfo, seed);
		timeText.setText(GuildDlg.formatHourMinSecMS(time));
		boolean partial = seed!=0 && building.progressMs + seed + 1 < upgradeInfo.duration*1000;
		timeText.setTextColor(partial ? COLOR_ALT_BLUE : host.getResources().getColor(ColorRes.textNormal));
	}

	/**
	 * Shows picked plus donated against the requirement, e.g. 12 picked and 20 donated of 50 gives
	 * 32 / 50. Green once the donation alone covers it, red when none is in stock.
	 */
	private void updateResourceLabel(TextView view, int idx)
	{
		if (upgradeInfo == null) return;

		int donated = building.donated != null && idx < building.donated.length() ? building.donated.get(idx) : 0;
		Guild.RRES req = upgradeInfo.requirements[idx];
		view.setText(String.valueOf(resourceCounts[idx] + donated) + " / " + req.amount());
		view.setTextColor(host.getResources().getColor(donated >= req.amount() ? ColorRes.textGreen
				: Guild.inst.inventory.getItemCount(req.itemId) == 0 ? ColorRes.textRed : ColorRes.textNormal));
	}

	private void updateActionEnabled()
	{
		actionButton.setEnabled(canBuildNow());
	}

	/**
	 * Central redraw: re-reads the guild state, dismisses on a level change, may install the
	 * shortcut button, updates upgrade bar, recipe row and barrel, and reposts refreshRunnable
	 * after 990 ms while either reports something running. The pending post is removed first, so
	 * this path leaves at most one queued.
	 */
	private void refreshAll()
	{
		if (dialog==null || host==null) return;

		Guild.inst.update();

		// Building level changed while the dialog was open
		if (initialLvl != building.builtLvl)
		{
			dialog.dismiss();
			return;
		}

		setupUpgradeHint();

		boolean upd = refreshBar();
		upd|=refreshRecipe();
		refreshProgress();

		cancelRefresh();

		if (upd)
			host.getHandler().postDelayed(refreshRunnable, 990L);
	}

	/**
	 * Works only while the upgrade panel is open; returns whether the building is still upgrading,
	 * which keeps the refresh loop alive.
	 */
	private boolean refreshBar()
	{
		if (dialog==null || host==null || upgradeInfo==null) return false;

		progressBar.setProgress(building.getProgressValue(), building.getProgressMax());
		updateTimeText();
		return building.isUpgrading();
	}

	/**
	 * Hides the recipe hint while the building waits or its quest is done, then rebinds the row
	 * with this dialog's runnables and listeners; the result of bindBuildingRow() keeps the
	 * refresh loop going.
	 */
	private boolean refreshRecipe()
	{
		if (dialog==null || host==null || building.products==null || recipeView==null) return false;

		View uh = recipeView.findViewById(ViewIds.recipeHint);
		uh.setVisibility(building.isWaiting() || building.isQuestDone() ? View.GONE : View.VISIBLE);

		return GuildDlg.bindBuildingRow(host, guildDlg, true, null, this, recipeView, building, false, false, false, false, dismissRunnable, refreshAndNotifyRunnable, buildingActionListener, buildingCallbackListener, null, null, true);
	}

	/** Replaces the upgrade start text with a shortcut button once the building is idle. */
	private void setupUpgradeHint()
	{
		if (upgradeInfo==null) return;

		if (shortcutShown) return;

		// Runs at most once per dialog, and only after the upgrade panel is open and the building
		// is idle.
		if (!building.isIdle()) return;

		shortcutShown = true;
		rootLayout.findViewById(ViewIds.upgradeStart).setVisibility(View.GONE);
		View shortcutBtn = rootLayout.findViewById(ViewIds.shortcutButton);
		shortcutBtn.setVisibility(View.VISIBLE);
		shortcutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The building is checked again at tap time before it is touched and the chapter
				// page scheduled.
				dialog.dismiss();
				if (building.isIdle()) {
					Guild.inst.touchBuilding(building);
					guildDlg.scheduleChapterPage(false, true, Guild.inst.getChapterIdx(building));
				}
			}
		});
	}

	/**
	 * Finds the ship row whose tag holds the slot index; null when no shown row has it.
	 */
	private View findSlotView(int idx)
	{
		for (int i=0; i < slotViews.length; i++)
		{
			View view = slotViews[i];

			Object tag = view.getTag();

			if (tag instanceof Integer && (Integer) tag==idx)
				return view;
		}

		return null;
	}

	/**
	 * Clamp the amount to the limit and, below the limit, snap the donated total
	 * to a step of 1, 10 or 100 depending on the limit.
	 */
	private int clampAmount(int idx, int amount)
	{
		int quota = resourceLimits[idx];

		int size = amount <= quota ? amount : quota;

		if (size < quota)
		{
			// Step is 1 below 100, 10 below 1000, else 100, and applies to the total including
			// earlier donations. E.g. limit 250, pick 137, 5 donated: (142 / 10) * 10 - 5 = 135. A
			// pick at the limit is returned unchanged, so the full amount stays reachable.
			int snap = quota < 1000 ? quota < 100 ? 1 : 10 : 100;

			if (snap > 1)
			{
				int own = building.donated!=null && idx < building.donated.length() ? building.donated.get(idx) : 0;
				size = Math.max((size + own) / snap * snap - own, 0);
			}
		}

		return size;
	}

	private void refreshProgress()
	{
		// The barrel hides its percentage in the upgrade panel and the level list.
		boolean hidePct = upgradeMode || selectMode;
		GuildDlg.updateBuildingSlot(host, null, rootLayout, true, barrel, building, Guild.inst.isBldBuffsExist(building.type), hidePct, postRefreshRunnable);
	}

	/**
	 * True only while no upgrade panel is open and the building reports it is ready to upgrade.
	 */
	private boolean canBuildNow() {
		return upgradeInfo==null && building.isReadyToUpgrade();
	}

	/**
	 * The farming level comes from the number of crafted items; level 5 or above uses the maxed
	 * background.
	 */
	private void initFarmingProgress()
	{
		ProgrBarCircle farmProgress = (ProgrBarCircle) rootLayout.findViewById(ViewIds.skillProgress);

		int qpsCount = Guild.inst.countCraftedItems();
		int curLevel = Guild.getFarmingLvl(qpsCount);
		boolean isMax = curLevel>=5;

		GuildDlg.initProgrShip(host, farmProgress);
		farmProgress.setLvl(curLevel);
		farmProgress.setColorBk(isMax ? -10462024 : -11513776);
		farmProgress.setProgress(true, false, Guild.getFarmingLvlProgr(curLevel, qpsCount));
	}

	/**
	 * A cooking level above the length of COOKING_LVLS counts as maxed: the info line is hidden
	 * and the maxed background used.
	 */
	private void initCookingProgress()
	{
		TextView cookingInfo = (TextView) rootLayout.findViewById(ViewIds.cookingInfo);
		ProgrBarCircle cookingProgress = (ProgrBarCircle) rootLayout.findViewById(ViewIds.skillProgress);
		int cookLvl = Guild.inst.getCookingLvl();

		boolean isMaxed = cookLvl>Guild.COOKING_LVLS.length;

		GuildDlg.initProgrShip(host, cookingProgress);
		cookingProgress.setLvl(cookLvl);
		cookingProgress.setColorBk(isMaxed ? -10462024 : -11513776);
		cookingProgress.setProgress(true, false, Guild.inst.getCookingProgress(cookLvl));

		cookingInfo.setVisibility(isMaxed ? View.GONE : View.VISIBLE);

		if (!isMaxed)
		{
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			GuildDlg.appendCookingLine(host, guildDlg.density, ssb, cookLvl);
			cookingInfo.setText(ssb);
		}
	}

	/**
	 * The info icon opens the level list; showUpgradeLevels() swaps it for a back button, and back
	 * calls this again.
	 */
	private void initInfoButton() {
		actionIcon.setImageResource(DrawableRes.icInfo);
		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (GuildDlgBuilding.this.guildDlg.checkFastClick(GuildDlgBuilding.this)) {
					hideSliderHint();
					showUpgradeLevels();
				}
			}
		});
	}

	/**
	 * Removes a pending refreshRunnable from the host's handler.
	 */
	private void cancelRefresh() {
		host.getHandler().removeCallbacks(refreshRunnable);
	}

}
