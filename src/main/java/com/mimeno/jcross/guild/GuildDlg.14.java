package com.mimeno.jcross.guild;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.Overlay;
import com.mimeno.jcross.Popup;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Spanut;
import com.mimeno.views.LimitedLinearLayout;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
	private int lastMode;
	private HorizontalScrollView horizontalScroll;
	private View contentView;
	private TextView titleView;
	private ImageView iconView;
	RelativeLayout rootLayout;
	Overlay overlay;
	public BaseActivity ctx;
	public float density;
	public LayoutInflater inflater;
	GuildMapView mapView;
	private Guild guild;
	Popup.Handle popupHandle;
	private int selectedPage = -1;
	private ValueAnimator animator = null;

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
	private Runnable refreshAllTask = new Runnable() {

		public void run() {
			// The adapter is notified before refresh, and the map is redrawn last.
			buildingAdapter.notifyDataSetChanged();
			refresh(false);
			mapView.invalidate();
		}

	};
	private View.OnClickListener fastClickListener =
			new View.OnClickListener() {

				public void onClick(View v) {
					// Clicks are ignored while busy, and rapid repeats are filtered before the map
					// mode is toggled.
					if(busy) return;

					if(checkFastClick(GuildDlg.this)) {
						toggleMapMode(true);
					}
					return;
				}

			};

	public DialogOvr dlg;
	private Runnable pendingAction;
	private Runnable onCancel;
	private DialogInterface.OnDismissListener dismissListener;
	private GuildAdapter questAdapter;
	private GuildAdapter buildingAdapter2;
}
