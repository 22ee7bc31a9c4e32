package com.mimeno.jcross.guild;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.DungeonState;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.util.Spanut;
import com.mimeno.views.RealViewSwitcher;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {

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
			public void onClick(View v) {
				final Object tag = v.getTag();
				if (!(tag instanceof Guild.ITM_DESC)) {
					return;
				}
				showItemTip(activity, null, v, anchorView, true, (Guild.ITM_DESC) tag, false, false, false);
			}
		};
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

				final View btCancel = anchorView.findViewById(ViewIds.btn_cancel);
				btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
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

	/**
	 * apply gets the building, the value produced by the action, and whether it is an allocation.
	 */
	abstract static class BuildingCallback {
		public abstract void apply(Guild.Building building, int value, boolean isAllocate);
	}

	public float density;
	RelativeLayout rootLayout;
	public DialogOvr dlg;
	ViewGroup container;
	private ViewGroup buildingContainer;
	private ViewGroup bottomContainer;
	private ViewGroup bodyContainer2;
	public LayoutInflater inflater;

	private RealViewSwitcher mosaicSwitcher;
	DungameView dungeonView;
	DungeonState.Listener stateListener;
	private Guild guild;
	private Runnable onCancel;
	private Runnable onDone;
	private DialogInterface.OnDismissListener dismissListener;

	private ValueAnimator animator = null;
	private View emptyView;
	private LinearLayout contentLayout;
	private GuildAdapter depositAdapter;
	private GuildAdapter questAdapter;
	private TextView titleView;
	private SoundPool soundPool;
	private View anchorView;
	private HorizontalScrollView scrollView;
	private int arrowCount;
	private View.OnClickListener fastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// busy is checked first, so a click while busy never reaches checkFastClick.
			if (busy) {
				return;
			}
			if (!GuildDlg.this.checkFastClick(GuildDlg.this)) {
				return;
			}
			toggleMapMode(true);
		}
	};
}
