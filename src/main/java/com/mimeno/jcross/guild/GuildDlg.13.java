package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.BgDrawable;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.LimitedLinearLayout;
import java.lang.ref.WeakReference;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {

  public float density;

  public LayoutInflater inflater;
  BgDrawable bgDrawable;

  private Guild guild;

  private GuildAdapter questAdapter, buildingAdapter2;

  public DialogOvr dlg;

  private LimitedLinearLayout limitedLayout;
  private TextView titleView;
  private ImageView iconView;
  private TextView statusView;
  private ViewGroup bodyContainer2;
  private int arrowCount;

  private Runnable pendingAction;
  private DialogInterface.OnDismissListener dismissListener;

  private WeakReference activeDialogRef;

  private View rootView;

  private Runnable hideRunnable = new Runnable() {

    @Override
    public void run() {

      refresh(false);
    }
  };
  private Runnable refreshAllTask = new Runnable() {

    @Override
    public void run() {

      buildingAdapter.notifyDataSetChanged();
      refresh(false);
      mapView.invalidate();
    }
  };
  private Runnable refreshRunnable = new Runnable() {

    @Override
    public void run() {

      buildingAdapter.notifyDataSetChanged();
      refresh(false);
    }
  };

  /**
   * Receives the technology picked in PickTechDlg after that dialog has been dismissed.
   */
  abstract static class TechPickListener {

    public abstract void applyTechnology(Guild.Technology newTech);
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
}
