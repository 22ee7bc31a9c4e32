/*
 * Builds and shows a summary dialog after a game event, where the ResultKind passed to show()
 * decides which sections of one inflated layout are shown and filled. show() stores the activity
 * and the result data in fields, then sets headers, level circles, loot grids, bonus panels, info
 * cards, the dungeon panel, reward and points text, and the mosaic preview. Private helpers add
 * cards and reward icons to lootPanel and run the two-stage level-circle animation, all reading
 * resultInfo, so show() must set that field before any of them run. For puzzle results, a layout
 * listener moves several panels between one column and a side column as the window changes.
 * Dismissing the dialog releases the listener, the sound player and the mosaic, then passes the
 * event on to the caller.
 */
package com.mimeno.jcross.g;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.jcross.DimenIds;
import com.mimeno.jcross.MessageDialog;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ResIds;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds2;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.StringIds2;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.generator.DungameView;
import com.mimeno.jcross.generator.DungeonDialogs;
import com.mimeno.jcross.generator.GameData;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;

import java.util.ArrayList;

/**
 * Each instance keeps the views and flags of one shown dialog in fields, so one instance serves
 * one show() call at a time.
 */
public class ResultDialog {

  /**
   * Result type passed to show(); it decides which header, panels and cards appear, and several
   * kinds are grouped there as chest or complex.
   */
  public enum ResultKind {
    PUZZLE,
    NEWLVL,
    CAULDRON,
    QUESTS,
    SHIP,
    CARAVAN,
    TRAIN,
    AIRSHIP,
    DUNGEON,
    COLLECT_ALL
  }

  /**
   * Root view inflated in show(); the listeners, the mosaic popup and the posted relayout all look
   * up child views through it.
   */
  private LimitedLinearLayout contentView;
  private BaseAdActivity activity;
  /**
   * Set in show() and set back to null by the dismiss listener; delayed level-circle callbacks
   * check it so they do nothing after dismissal.
   */
  private Dialog dialog;
  private float density;
  private View lootHeader;
  private View rewardRow;
  private ViewGroup statsPanel;
  private ViewGroup bonusPanel;
  private ViewGroup lootPanel;
  private ViewGroup mosaicPanel;
  private ViewGroup mosaicHolder;
  private GuildMosaicView mosaicView;
  /**
   * At most one player is held; playSound releases the previous one before creating another, and
   * dismissal releases the last.
   */
  private MediaPlayer soundPlayer;
  /**
   * Stays null unless the puzzle column listener is created, and the dismiss handler checks for
   * null before removing it.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  /**
   * Set to true only by the bonus-event next button before it dismisses, so the caller's dismiss
   * listener can tell that close apart from others.
   */
  public boolean dismissedByUser;
  /**
   * Result data passed to show(); every helper and the item click listener read it, so it must be
   * set before they run.
   */
  private GameState.CauldronRecipe resultInfo;
  /**
   * Starts as true only for puzzle results and is cleared in show() when there is no mosaic to
   * show; expandMosaic does nothing while it is false.
   */
  private boolean showMosaic;
  /**
   * True while the mosaic view sits in its full-screen dialog, which stops a second tap from
   * opening another dialog.
   */
  private boolean mosaicExpanded;
  /**
   * Must be set before show(), which reads it only once to decide whether to clear the dim behind
   * the dialog.
   */
  private boolean immersive;

  /**
   * Returns this so the flag can be set in the same expression that creates the dialog, before
   * show() is called.
   */
  ResultDialog setImmersive(boolean value) {
    immersive = value;
    return this;
  }

  /**
   * Shared by every loot grid in the dialog; it acts only on views whose tag is a RewardEntry and
   * opens the item popup anchored to the tapped view.
   */
  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Object tag = v.getTag();
      if (!(tag instanceof GameState.RewardEntry)) return;
      final GameState.RewardEntry e = (GameState.RewardEntry) tag;
      // An item counts as locked only if it has a lock, the result has bonus loot, and the lock's
      // bit in unlockedMask is clear. For example, bitIndex 2 with mask 0b011 tests bit value 4,
      // which is clear, so the item is locked; with mask 0b111 it is unlocked. The 1L shift keeps
      // indexes up to 63 inside the long.
      boolean locked = e.item.lock != null && resultInfo.bonusLoot != null && (resultInfo.unlockedMask & (1L << e.item.lock.bitIndex)) == 0L;
      GameDialogs.showItemPopup(activity, null, v, contentView, true, e.item, false, false, locked);
    }
  };

  /**
   * Kept in a field so the dismiss listener of the full-screen dialog can attach it to the mosaic
   * view again.
   */
  private View.OnClickListener mosaicClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      expandMosaic();
    }
  };

  /**
   * Moves the single mosaic view into a full-screen dialog with zoom and pan turned on, then puts
   * it back into mosaicHolder when that dialog closes.
   */
  private void expandMosaic() {
    // The flag test stops it from running for non-puzzle results or hidden mosaics, and stops a
    // second tap from stacking another dialog while one is open.
    if (!showMosaic || mosaicExpanded) return;

    final Dialog ndialog = new Dialog(activity, StringIds2.titleStringId);
    BaseAdActivity.applyStatusBar(activity, ndialog.getWindow());
    BaseAdActivity.applyFullscreenFlag(ndialog.getWindow());
    ndialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    ndialog.setCanceledOnTouchOutside(true);
    ndialog.setCancelable(true);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    ((ViewGroup)mosaicView.getParent()).removeView(mosaicView);
    ndialog.setContentView(mosaicView, params);
    mosaicView.setBackgroundColor(0xFF000000);
    mosaicView.setZoomPan(true);

    // While expanded, a tap closes the full-screen dialog, which replaces the expand listener
    // until the dismiss handler restores it.
    mosaicView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ndialog.dismiss();
      }
    });
    // Undoes each change in reverse: the view is detached from the popup, appended to mosaicHolder
    // again, loses the black background and zoom, and gets the expand listener back. Because
    // addView appends, the view returns as the last child of mosaicHolder.
    ndialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        ((ViewGroup)mosaicView.getParent()).removeView(mosaicView);
        mosaicHolder.addView(mosaicView);
        mosaicView.setBackgroundResource(0);
        mosaicView.setZoomPan(false);
        mosaicView.setOnClickListener(mosaicClickListener);
        mosaicExpanded = false;
      }
    });
    ndialog.show();
    // Set after show() returns, and cleared only in the dismiss listener.
    mosaicExpanded = true;
  }

  /**
   * Shows the circle at oldLevel and oldValue, then animates it over about one second. On a level
   * up it fills to 99, waits 1050 ms, switches to newLevel and fills again from 0 to newValue.
   * Example: level 3 at 60 moving to level 4 at 20 fills 60 to 99, then shows level 4 and fills 0
   * to 20. With added zero or less, the circle stays still at oldValue.
   */
  private void animateLevelBar(final ProgrBarCircle circle, int added, final int oldLevel, final int newLevel, final int requirement, int oldValue, final int newValue) {
    circle.setLvl(oldLevel);
    circle.setAnimated(true, false, oldValue);
    // Levels at or above requirement get the alternate pair of colours, both before and after the
    // level change.
    if (oldLevel >= requirement) {
      circle.setColors(0xFF948FFF, 0xFF605CB8);
    }
    if (added > 0) {
      if (newLevel > oldLevel) { // level up
        circle.animateTo(99, 1000);
        // The 50 ms beyond the 1000 ms fill lets the first animation finish before the level and
        // value are reset.
        circle.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The dialog may have been dismissed during the delay; the dismiss handler nulls the
            // field, so the circle is left alone.
            if (dialog == null) return;
            circle.setLvl(newLevel);
            circle.setAnimated(true, false, 0);
            if (newLevel >= requirement) {
              circle.setColors(0xFF948FFF, 0xFF605CB8);
            }
            // A new value of zero keeps the circle empty at the new level instead of starting a
            // zero-length animation.
            if (newValue > 0) {
              circle.animateTo(newValue, 1000);
            }
          }
        }, 1000 + 50);
      } else {
        circle.animateTo(newValue, 1000);
      }
    }
  }

  /**
   * Plays a raw sound resource once, unless the sound_guild preference is off (on by default) or
   * isAdsDisabled() returns true.
   */
  private void playSound(int resId) {
    if (!UApp.instance.getBooleanPref("sound_guild", true)) return;
    if (UApp.instance.isAdsDisabled()) return;
    if (soundPlayer != null) {
      soundPlayer.release();
      soundPlayer = null;
    }
    // MediaPlayer.create returns null when the resource cannot be prepared, and any exception is
    // swallowed, so a failed sound never stops the dialog from opening.
    try {
      soundPlayer = MediaPlayer.create(activity, resId);
      if (soundPlayer != null) soundPlayer.start();
    } catch (Exception e) {
    }
  }

  /**
   * Fills a card's reward row from resultInfo.rewards, or hides the row when the list is empty.
   * compact selects which typeId counts as the boss entry (100 if compact, 1 if not), and a boss
   * entry is always added last, directly to container.
   */
  private void fillRewardRows(LayoutInflater inflater, LinearLayout container, boolean compact) {
    if (resultInfo.rewards.entries.size() > 0) {
      container.setVisibility(View.VISIBLE);

      int boss = compact ? 100 : 1;
      int others = 0;
      GameState.RewardEntry bossReward = null;
      // Single icons, one per unit, are used only when the result is not a boss and there is
      // exactly one non-boss entry with a count of at most 4. For example, one entry with count 3
      // shows three icons without badges, while a second entry or a count of 5 switches to one
      // icon with a count badge per entry.
      boolean big = !resultInfo.isBoss;
      // If several entries share the boss typeId, the last one wins and the earlier ones are
      // skipped in the loop below.
      for (GameState.RewardEntry r : (ArrayList<GameState.RewardEntry>) resultInfo.rewards.entries) {
        if (r.item.typeId == boss) bossReward = r;
        else if (++others >= 2 || r.count() > 4) big = false;
      }

      // With no boss entry, or with only a boss entry, icons go straight into container; the extra
      // row is made only when both kinds are present.
      LinearLayout leader = container;

      // the boss reward goes on its own line below the others
      if (bossReward != null && others > 0) {
        container.setOrientation(LinearLayout.VERTICAL);

        leader = new LinearLayout(activity);
        leader.setOrientation(LinearLayout.HORIZONTAL);
        leader.setGravity(Gravity.CENTER);
        container.addView(leader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }

      // Non-boss entries keep their list order; a count of -1 tells addIconView to draw no count
      // badge.
      for (int j = 0; j < resultInfo.rewards.entries.size(); j++) {
        GameState.RewardEntry r = (GameState.RewardEntry) resultInfo.rewards.entries.get(j);
        if (r.item.typeId == boss) continue;
        if (big) {
          for (int k = 0, m = r.count(); k < m; k++) {
            GameDialogs.addIconView(activity, inflater, leader, r.item.iconRes, -1, true, false);
          }
        } else {
          GameDialogs.addIconView(activity, inflater, leader, r.item.iconRes, r.count(), true, r.marked);
        }
      }

      if (bossReward != null) {
        GameDialogs.addIconView(activity, inflater, container, bossReward.item.iconRes, bossReward.count(), true, bossReward.marked);
      }
    } else {
      container.setVisibility(View.GONE);
    }
  }

  /**
   * Adds the building card, and the quest card when a quest exists. Nothing is added when
   * buildingIndex is -1. mini is used in the collect-all summary, where the card shows
   * summaryLevel with no reward list and buildings marked hiddenInSummary are skipped, though
   * their quest card is still added.
   */
  private void addUnlockCard(LayoutInflater inflater, boolean mini) {
    if (resultInfo.buildingIndex != -1) {
      GameState.BuildingType base = GameState.instance.buildingTypes[resultInfo.buildingIndex];
      if (!mini || !base.hiddenInSummary) {
        String buildingTitle = activity.getString(base.nameRes);
        String levelTip = resultInfo.subtitleRes != 0 ? activity.getString(resultInfo.subtitleRes) : null;
        View buildingCard = GameDialogs.addInfoCard(activity, inflater, density, lootPanel, true, false, buildingTitle, levelTip, false, null, mini ? resultInfo.summaryLevel : resultInfo.level, mini ? null : resultInfo.rewards, true, false);
        if (mini) {
          TextView buldingStat = (TextView) buildingCard.findViewById(ResourceIds2.cardStatus);
          buldingStat.setText(ResourceIds3.shipTitle);
          buldingStat.setVisibility(View.VISIBLE);
        }
        // Maxed buildings keep the circle hidden, as laid out in the card.
        if (!base.isMaxed()) {
          ProgrBarCircle circle = (ProgrBarCircle) buildingCard.findViewById(ResourceIds2.cardCircle);
          GameDialogs.styleCircleDefault(activity, circle);
          // The old level is taken from the XP before this gain, and the old and new circle values
          // come from bonusFor(-xpGain) and bonusFor(0). maxXp() is passed in the new-level slot
          // and 10 as the colour threshold.
          int value = GameState.BuildingType.levelFor(base.xpValue() - resultInfo.xpGain);
          int max = base.maxXp();
          animateLevelBar(circle, resultInfo.xpGain, value, max, 10, base.bonusFor(-resultInfo.xpGain), base.bonusFor(0));
          circle.setVisibility(View.VISIBLE);
        }
      }
      if (resultInfo.quest != null) {
        int stringId = resultInfo.quest.titleRes != 0 ? resultInfo.quest.titleRes : ResourceIds3.questDefaultTitle;
        String questTitle = activity.getString(stringId);
        GameState.RewardList questRewards = new GameState.RewardList();
        // The quest reward entry is marked when highlightQuest is set, so addInfoCard can draw it
        // in its marked style.
        questRewards.add(resultInfo.quest.reward.itemId, resultInfo.quest.reward.count()).marked = resultInfo.highlightQuest;
        // The alternate reward is listed only when the quest defines one and the result says it
        // applies, and it has its own highlight flag.
        if (resultInfo.quest.altReward != null && resultInfo.hasAltQuest) {
          questRewards.addMarked(resultInfo.quest.altReward.itemId, resultInfo.quest.altReward.count()).marked = resultInfo.altHighlight;
        }
        View questCard = GameDialogs.addInfoCard(activity, inflater, density, lootPanel, false, true, questTitle, null, false, null, 0, questRewards, true, true);
        if (resultInfo.quest.imageRes != 0) {
          ImageView questPicture = (ImageView) questCard.findViewById(ResourceIds2.cardPicture);
          questPicture.setImageResource(resultInfo.quest.imageRes);
          questPicture.setVisibility(View.VISIBLE);
        }
        // The hint line with a 22 dp icon and 0.85-scaled text appears only on full cards, not in
        // the collect-all summary.
        if (!mini) {
          TextView questStat = (TextView) questCard.findViewById(ResourceIds2.cardNote);

          SpannableStringBuilder stat = new SpannableStringBuilder();
          int size = (int) (activity.getResources().getDisplayMetrics().density * 22);
          Spanut.appendIcon(activity, stat, ResourceIds.icHint, size, 0);
          stat.append(" ");
          Spanut.appendScaled(stat, activity.getString(ResourceIds3.questNote), 0.85f, false);
          questStat.setText(stat);
          questStat.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Adds a quest card with the quest mark and without the level box. big is used in the
   * collect-all summary, where it adds a status label and hides the reward row; otherwise
   * fillRewardRows fills the row in non-compact mode.
   */
  private void addQuestCard(LayoutInflater inflater, boolean big) {
    View questCard = GameDialogs.addInfoCard(activity, inflater, density, lootPanel, true, false, null, null, false, null, 0, null, true, false);
    if (big) {
      TextView questStat = (TextView) questCard.findViewById(ResourceIds2.cardStatus);
      questStat.setText(ResourceIds3.trainTitle);
      questStat.setVisibility(View.VISIBLE);
    }
    questCard.findViewById(ResourceIds2.cardQuestMark).setVisibility(View.VISIBLE);
    questCard.findViewById(ResourceIds2.cardLevelBox).setVisibility(View.GONE);
    if (resultInfo.titleRes != 0) {
      TextView questText = (TextView) questCard.findViewById(ResourceIds2.cardText);
      questText.setText(activity.getString(resultInfo.titleRes));
      questText.setVisibility(View.VISIBLE);
    }
    // The player XP circle appears only when this result gave XP; the old level comes from the
    // total XP minus the gain.
    if (resultInfo.expGain > 0) {
      TextView barTitle = (TextView) questCard.findViewById(ResourceIds2.cardCircleTitle);
      barTitle.setText(activity.getString(ResourceIds3.questXpTitle));
      barTitle.setVisibility(View.VISIBLE);
      ProgrBarCircle circle = (ProgrBarCircle) questCard.findViewById(ResourceIds2.cardCircle);
      GameDialogs.styleCircleDefault(activity, circle);
      circle.setColorInk(0xFFDF3D11);
      int value = GameState.levelForXp(GameState.instance.xpTotal() - resultInfo.expGain);
      int max = GameState.instance.maxLevel();
      // maxLevel() fills the new-level slot and levelDelta(-gain) and levelDelta(0) give the start
      // and end fill, matching how the building card passes its values.
      animateLevelBar(circle, resultInfo.expGain, value, max, 10, GameState.instance.levelDelta(-resultInfo.expGain), GameState.instance.levelDelta(0));
      circle.setVisibility(View.VISIBLE);
    }
    LinearLayout questRewards = (LinearLayout) questCard.findViewById(ResourceIds2.cardRewards);
    if (big) {
      questRewards.setVisibility(View.GONE);
    } else {
      fillRewardRows(inflater, questRewards, false);
    }
  }

  /**
   * Entry point: stores the activity and result, builds every section for the given kind, wires
   * the dismiss handling and shows the dialog. mosaic is read only when the kind is PUZZLE, and
   * onDismiss may be null.
   */
  public void show(BaseAdActivity a, final ResultKind kind, final GameState.MosaicProgress mosaic, final GameState.CauldronRecipe info, final DialogInterface.OnDismissListener onDismiss) {
    activity = a;
    resultInfo = info;
    boolean puzzle = kind == ResultKind.PUZZLE;
    boolean newLevel = kind == ResultKind.NEWLVL;
    boolean cauldron = kind == ResultKind.CAULDRON;
    boolean quests = kind == ResultKind.QUESTS;
    boolean ship = kind == ResultKind.SHIP;
    boolean caravan = kind == ResultKind.CARAVAN;
    boolean train = kind == ResultKind.TRAIN;
    boolean airship = kind == ResultKind.AIRSHIP;
    boolean dungeon = kind == ResultKind.DUNGEON;
    boolean collectAll = kind == ResultKind.COLLECT_ALL;

    // totalCount() is the level the circle and title display; it can be higher than
    // resultInfo.level, which is then shown in parentheses.
    int level = info.totalCount();
    // These four travel kinds share one layout path: no loot grid and a card panel that is always
    // visible.
    boolean chest = ship || caravan || train || airship;
    // Complex kinds hide the title, the level section and the subtitle, since they have no single
    // level to show.
    boolean complex = quests || chest || dungeon || collectAll; // no puzzle info
    showMosaic = puzzle;

    density = activity.getResources().getDisplayMetrics().density;
    // Stored in the field so delayed callbacks and the next button can reach the same dialog.
    dialog = new Dialog(activity);

    String sepPrefix = UApp.localizedColon(true);
    String sep = UApp.localizedColon(false);

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    contentView = (LimitedLinearLayout) inflater.inflate(ResIds.dialogResult, null);
    UApp.applyToolbarBackgrounds(contentView, false);
    BaseAdActivity.enableSoundFxReqByPref(contentView);
    // The height limit is applied to the root before it becomes the dialog content.
    MessageDialog.limitDialogHeight(activity, contentView);

    TextView headerText = (TextView) contentView.findViewById(ResourceIds2.resultHeader);

    // Quest and collect-all summaries have no header line; every other kind picks a fixed string,
    // and dungeon picks by boss, then mini boss, then plain completion.
    if (quests || collectAll) {
      headerText.setVisibility(View.GONE);
    } else if (newLevel) {
      headerText.setText(ResourceIds3.newLevelTitle);
    } else if (cauldron) {
      headerText.setText(activity.getString(ResourceIds3.cauldronTitle) + sep);
    } else if (ship) {
      headerText.setText(ResourceIds3.shipTitle);
    } else if (caravan) {
      headerText.setText(ResourceIds3.caravanTitle);
    } else if (train) {
      headerText.setText(ResourceIds3.trainTitle);
    } else if (airship) {
      headerText.setText(ResourceIds3.airshipTitle);
    } else if (dungeon) {
      headerText.setText(resultInfo.isBoss ? ResourceIds3.bossDefeated : resultInfo.isMiniBoss ? ResourceIds3.miniBossDefeated : ResourceIds3.dungeonComplete);
    }

    TypeWriteTextView title = (TypeWriteTextView) contentView.findViewById(ResourceIds2.resultTitle);
    // The typewriter title appears only for puzzle and cauldron results.
    title.setVisibility(newLevel || complex ? View.GONE : View.VISIBLE);
    // Cauldron results keep the level section but hide its circle; puzzle and new-level results
    // bind the circle to totalCount().
    if (complex) {
      contentView.findViewById(ResourceIds2.levelSection).setVisibility(View.GONE);
    } else if (cauldron || collectAll) {
      contentView.findViewById(ResourceIds2.levelCircleHolder).setVisibility(View.GONE);
    } else {
      ProgrBarCircle circle = (ProgrBarCircle) contentView.findViewById(ResourceIds2.levelCircle);
      GameDialogs.bindCircle(activity, true, circle, level, 0, true, newLevel);
    }

    TypeWriteTextView subtitle = (TypeWriteTextView) contentView.findViewById(ResourceIds2.resultSubtitle);
    boolean showSub = !newLevel && !complex;
    // Of the kinds that reach the block below, only cauldron sets its text at once; puzzle text is
    // typed out letter by letter at 100 ms per letter.
    boolean unchain = cauldron || collectAll;

    if (!complex) {
      if (newLevel) {
        TextView stat = (TextView) contentView.findViewById(ResourceIds2.newLevelText);
        stat.setText(activity.getString(ResourceIds3.newLevelLabel) + sep);
        stat.setVisibility(View.VISIBLE);
      } else {
        // Builds the level line. For example, resultInfo.level 5 with totalCount() 7 reads as the
        // level label, then 5, then " (7)".
        String headText = activity.getString(ResourceIds3.levelLabel) + sepPrefix + resultInfo.level;
        if (level > resultInfo.level) headText += " (" + level + ")";
        String subText = null;
        if (showSub) {
          // A null hint hides the subtitle even when the kind would normally show one.
          subText = GameDialogs.buildLevelHint(activity, 0, true, unchain);
          if (subText == null) showSub = false;
        }
        if (unchain) {
          title.setText(headText);
          if (showSub) subtitle.setText(subText);
        } else {
          title.setLetterDuration(100);
          title.setTypeWriteText(headText);
          if (showSub) {
            subtitle.setLetterDuration(100);
            subtitle.setTypeWriteText(subText);
          }
        }
      }
    }
    subtitle.setVisibility(showSub ? View.VISIBLE : View.GONE);

    lootHeader = contentView.findViewById(ResourceIds2.lootHeader);
    final CorrectGridView lootGrid = (CorrectGridView) contentView.findViewById(ResourceIds2.lootGrid);
    // Loot grids are skipped for quests and the travel kinds; dungeon and collect-all use their
    // own list modes, and the rest use plain LOOT.
    if (quests || chest) {
      lootHeader.setVisibility(View.GONE);
    } else {
      GameDialogs.ItemAdapter.ItemListMode lootMode = dungeon ? GameDialogs.ItemAdapter.ItemListMode.LOOT_DNG : collectAll ? GameDialogs.ItemAdapter.ItemListMode.LOOT_NO_ANI : GameDialogs.ItemAdapter.ItemListMode.LOOT;
      GameDialogs.ItemAdapter adapter = new GameDialogs.ItemAdapter(activity, resultInfo.rewards, lootMode, itemClickListener);
      lootGrid.setAdapter(adapter);
      GameDialogs.setupGridCentered(lootGrid, 5, false, false);
      // These kinds put other content directly above the loot header, so its top margin is
      // removed.
      if (dungeon || newLevel) {
        ViewGroup.MarginLayoutParams lootHeaderParams = (ViewGroup.MarginLayoutParams) lootHeader.getLayoutParams();
        lootHeaderParams.topMargin = 0;
        lootHeader.requestLayout();
      }
      // The extra prize grid appears only when bonusRewards has entries and uses the dungeon
      // toolbar adapter, not ItemAdapter.
      if (resultInfo.bonusRewards != null && !resultInfo.bonusRewards.isEmpty()) {
        CorrectGridView prizeGrid = (CorrectGridView) contentView.findViewById(ResourceIds2.prizeGrid);
        DungeonDialogs.ToolbarAdapter prizes = new DungeonDialogs.ToolbarAdapter(activity, resultInfo.bonusRewards, false, null, null);
        prizeGrid.setAdapter(prizes);
        GameDialogs.setupGridCentered(prizeGrid, 5, false, false);
        prizeGrid.setVisibility(View.VISIBLE);
      }
    }

    // Only puzzle results show the bonus panel, and bonus loot takes priority over the expedition
    // view when both exist.
    boolean bonusVisible = puzzle && (resultInfo.bonusLoot != null || resultInfo.expedition != null);
    bonusPanel = (ViewGroup) contentView.findViewById(ResourceIds2.bonusPanel);
    bonusPanel.setVisibility(bonusVisible ? View.VISIBLE : View.GONE);
    if (bonusVisible) {
      boolean lootCap = resultInfo.bonusLoot != null;
      contentView.findViewById(ResourceIds2.expeditionBonus).setVisibility(lootCap ? View.GONE : View.VISIBLE);
      contentView.findViewById(ResourceIds2.chestBonus).setVisibility(lootCap ? View.VISIBLE : View.GONE);
      if (lootCap) {
        TextView chestLevel = (TextView) contentView.findViewById(ResourceIds2.chestLevel);
        chestLevel.setVisibility(resultInfo.bonusLoot.lootInfo.total > 0 ? View.VISIBLE : View.GONE);
        if (resultInfo.bonusLoot.lootInfo.total > 0) {
          chestLevel.setText(activity.getString(ResourceIds3.levelLabel) + sepPrefix + resultInfo.bonusLoot.lootInfo.total);
        }
        // Copies the bonus loot items into a RewardList so the shared item adapter can show them.
        // The claimed flag of each slot marks its entry, and the length check skips flags for
        // slots past the end of the claimed array.
        GameState.RewardList capRewards = new GameState.RewardList();
        for (int j = 0; j < resultInfo.bonusLoot.lootInfo.items.length; j++) {
          GameState.CellItem q = resultInfo.bonusLoot.lootInfo.items[j];
          GameState.RewardEntry re = capRewards.add(q.itemId, q.count());
          if (resultInfo.bonusLoot.claimed != null && j < resultInfo.bonusLoot.claimed.length) {
            re.marked = resultInfo.bonusLoot.claimed[j];
          }
        }
        CorrectGridView capGrid = (CorrectGridView) contentView.findViewById(ResourceIds2.chestGrid);
        GameDialogs.ItemAdapter adapter = new GameDialogs.ItemAdapter(activity, capRewards, GameDialogs.ItemAdapter.ItemListMode.LOOT, itemClickListener);
        capGrid.setAdapter(adapter);
        GameDialogs.setupGrid(capGrid, 5);
      } else {
        RatingBar ratingCur = (RatingBar) contentView.findViewById(ResourceIds2.ratingPrevious);
        RatingBar rating = (RatingBar) contentView.findViewById(ResourceIds2.ratingCurrent);
        TextView bonusDetails = (TextView) contentView.findViewById(ResourceIds2.bonusDetails);
        // The current rating bar shows ratingValue against the rating for the current expedition
        // level.
        GameState.Rating r = resultInfo.expedition.ratingAt(resultInfo.expeditionLevel);
        GameDialogs.bindRating(rating, resultInfo.ratingValue, r);
        // The previous-level bar appears only when the result has a bonus rating and the level is
        // above 0, which also keeps ratingAt(lvl - 1) at index 0 or higher.
        boolean ratingBarVisible = resultInfo.hasBonusRating && resultInfo.expeditionLevel > 0;
        ratingCur.setVisibility(ratingBarVisible ? View.VISIBLE : View.GONE);
        int lvl = resultInfo.expeditionLevel;
        if (ratingBarVisible) {
          lvl--;
          GameState.Rating rr = resultInfo.expedition.ratingAt(lvl);
          // The previous bar is bound with its rating's value times 1000, not with ratingValue.
          GameDialogs.bindRating(ratingCur, rr.value * 1000, rr);
        }
        SpannableStringBuilder bonusText = new SpannableStringBuilder();
        // The first level argument is one lower than expeditionLevel only when the previous bar is
        // shown; otherwise both levels are equal.
        resultInfo.expedition.appendDetails(activity, bonusText, lvl, resultInfo.expeditionLevel, resultInfo.expeditionLevel, resultInfo.ratingValue);
        bonusDetails.setText(bonusText);
      }
    }

    // Placement cards are possible for every kind except new level and cauldron, and only when the
    // result has placements.
    boolean placementsVisible = (puzzle || quests || ship || caravan || train || airship || dungeon || collectAll) && !resultInfo.placements.isEmpty();
    boolean mosaicUnlocked = collectAll && resultInfo.buildingIndex != -1;
    boolean guardDefeated = collectAll && resultInfo.isBoss;
    boolean questCompleted = collectAll && resultInfo.expGain > 0;

    lootPanel = (ViewGroup) contentView.findViewById(ResourceIds2.cardsPanel);
    // The card panel shows for placements and for the travel kinds, and for collect-all only if at
    // least one of its three summary cards will be added.
    lootPanel.setVisibility(!placementsVisible && !chest && (!collectAll || !mosaicUnlocked && !guardDefeated && !questCompleted) ? View.GONE : View.VISIBLE);

    // Collect-all can add up to three summary cards in a fixed order: building unlock, guard
    // defeat, then quest.
    if (collectAll) {
      if (mosaicUnlocked) {
        addUnlockCard(inflater, true);
      }
      if (guardDefeated) {
        String stat = activity.getString(ResourceIds3.guardDefeated);
        GameDialogs.addInfoCard(activity, inflater, density, lootPanel, true, false, null, null, false, stat, 0, null, true, false);
      }
      if (questCompleted) {
        addQuestCard(inflater, true);
      }
    } else if (ship) {
      addUnlockCard(inflater, false);
    } else if (caravan) {
      String questTitle = activity.getString(resultInfo.titleRes);
      String stat = resultInfo.isBoss ? activity.getString(ResourceIds3.guardDefeated) : null;
      View chestCard = GameDialogs.addInfoCard(activity, inflater, density, lootPanel, true, false, questTitle, null, false, stat, resultInfo.level, null, true, false);
      LinearLayout questRewards = (LinearLayout) chestCard.findViewById(ResourceIds2.cardRewards);
      fillRewardRows(inflater, questRewards, true);
    } else if (train) {
      addQuestCard(inflater, false);
    } else if (airship) {
      // Airship rewards are listed one icon per entry with count badges, with no big-icon or
      // separate boss-line layout.
      String questTitle = activity.getString(resultInfo.titleRes);
      View rewardCard = GameDialogs.addInfoCard(activity, inflater, density, lootPanel, true, false, questTitle, null, false, null, resultInfo.level, null, true, false);
      LinearLayout questRewards = (LinearLayout) rewardCard.findViewById(ResourceIds2.cardRewards);
      if (resultInfo.rewards.entries.size() > 0) {
        questRewards.setVisibility(View.VISIBLE);
        for (int j = 0; j < resultInfo.rewards.entries.size(); j++) {
          GameState.RewardEntry r = (GameState.RewardEntry) resultInfo.rewards.entries.get(j);
          GameDialogs.addIconView(activity, inflater, questRewards, r.item.iconRes, r.count(), true, r.marked);
        }
      } else {
        questRewards.setVisibility(View.GONE);
      }
    } else if (dungeon) {
      // Dungeon results fill the hero, name, level, hero-slot, reward and rarity sections of the
      // dungeon panel from the current hero and the result.
      contentView.findViewById(ResourceIds2.dungeonPanel).setVisibility(View.VISIBLE);
      GameData.Hero2 hero = GameState.instance.currentHero();
      ((USpriteView) contentView.findViewById(ResourceIds2.heroSprite)).setSprite(hero.getSprite(false), 0);
      TextView name = (TextView) contentView.findViewById(ResourceIds2.dungeonName);
      name.setTypeface(UApp.instance.getFontBold(activity));
      CharSequence dungeonName = GameData.nameOf(resultInfo.dungeonIndex);
      SpannableStringBuilder text = new SpannableStringBuilder(dungeonName);
      // A 6 dp black outline is spanned over the whole name, and the text colour is the dungeon's
      // rarity colour multiplied by a resource colour.
      text.setSpan(new Spanut.OutlinedTextSpan(6 * density, 0xFF000000, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      name.setTextColor(Util.multiplyColors(GameState.rarityColor(resultInfo.dungeonIndex), activity.getResources().getColor(StringIds.stringId5)));
      name.setText(text);
      int iconSize = (int) (28 * density);
      SpannableStringBuilder bonusText = new SpannableStringBuilder();
      Spanut.appendIcon(activity, bonusText, ResourceIds.icDungeonLevel, iconSize, 0);
      // Shows the dungeon level followed by the bonus, for example 12 + 3, typed out at 100 ms per
      // letter.
      bonusText.append(" ").append(String.valueOf(resultInfo.dungeonLevel) + " + " + resultInfo.dungeonBonus);
      TypeWriteTextView dungeonTitle = (TypeWriteTextView) contentView.findViewById(ResourceIds2.dungeonTitle);
      dungeonTitle.setTypeface(UApp.instance.getFontBold(activity));
      dungeonTitle.setLetterDuration(100);
      dungeonTitle.setTypeWriteText(bonusText);

      if (resultInfo.heroes != null) {
        LinearLayout overview = (LinearLayout) contentView.findViewById(ResourceIds2.heroesPanel);
        overview.setVisibility(View.VISIBLE);
        LinearLayout row = overview;
        int added = 0;
        // Only three hero slots are checked. Each shown slot takes its icon from the current
        // hero's ability at the same index j. Null slots are skipped and not counted, so if slot 0
        // is empty, slots 1 and 2 share the first row. The third shown view is added straight to
        // the overview panel after that row.
        for (int j = 0; j < 3; j++) {
          if (resultInfo.heroes[j] == null) continue;
          View heroView = inflater.inflate(ResIds.heroResultItem, null);
          ImageView headView = (ImageView) heroView.findViewById(ResourceIds2.heroIcon);
          TypeWriteTextView label = (TypeWriteTextView) heroView.findViewById(ResourceIds2.heroText);
          // Icons come from the bitmap cache with a null fallback, so an icon not in the cache
          // leaves the image empty.
          Bitmap headBitmap = DungameView.bitmapCache.get(((GameData.Ability) hero.abilities.get(j)).skill.iconId, null);
          headView.setImageBitmap(headBitmap);

          String heroText = resultInfo.heroes[j].first + " + " + resultInfo.heroes[j].second;
          label.setTypeface(UApp.instance.getFontBold(activity));
          label.setLetterDuration(100);
          label.setTypeWriteText(heroText);

          // two heroes on the first row, the third one below
          if (added == 0) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            overview.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          } else if (added == 2) {
            row = overview;
          }
          row.addView(heroView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          added++;
        }
      }
      if (resultInfo.bonusCount > 0) {
        TextView item = (TextView) contentView.findViewById(ResourceIds2.dungeonBonusText);
        SpannableStringBuilder bonus = new SpannableStringBuilder();
        int size = (int) (22 * density);
        Spanut.appendIcon(activity, bonus, ResourceIds.icDungeonBonus, size, 0);
        bonus.append(" " + String.valueOf(resultInfo.bonusCount));
        item.setText(bonus);
        item.setVisibility(View.VISIBLE);
      }

      int dungeonRequirement = GameData.Hero2.maxLevel(true);
      int max = hero.currentLevel(false);
      // The circle starts at the level the hero had before dungeonBonus XP was added, and
      // currentLevel(false) is passed as the new level, with maxLevel(true) as the colour
      // threshold.
      int value = GameData.Hero2.levelFromXp(hero.currentXp() - resultInfo.dungeonBonus);

      ProgrBarCircle circle = (ProgrBarCircle) contentView.findViewById(ResourceIds2.heroCircle);
      int fillColor = 0xFF80D080;
      int backColor = 0xFFD0D0D0;
      GameDialogs.styleProgressCircle(activity, circle, 3, fillColor, backColor);
      animateLevelBar(circle, resultInfo.dungeonBonus, value, max, dungeonRequirement, hero.levelBonus(-resultInfo.dungeonBonus), hero.levelBonus(0));

      if (resultInfo.dungeonRewards != null) {
        contentView.findViewById(ResourceIds2.dungeonRewardsPanel).setVisibility(View.VISIBLE);
        CorrectGridView rewardGrid = (CorrectGridView) contentView.findViewById(ResourceIds2.dungeonRewardGrid);
        GameDialogs.ItemAdapter adapter = new GameDialogs.ItemAdapter(activity, resultInfo.dungeonRewards, GameDialogs.ItemAdapter.ItemListMode.LOOT, itemClickListener);
        rewardGrid.setAdapter(adapter);
        GameDialogs.setupGrid(rewardGrid, 5);
        TextView tipText = (TextView) contentView.findViewById(ResourceIds2.dungeonHint);
        SpannableStringBuilder hint = new SpannableStringBuilder(activity.getString(ResourceIds3.dungeonRewardsHint));
        // The level-limit line is added only when the hero's level is 50 or less, with 50 put in
        // place of %d.
        if (max <= 50) hint.append("\n").append(activity.getString(ResourceIds3.dungeonLevelLimit).replace("%d", String.valueOf(50)));
        hint.append("\n\n");
        int hintSize = (int) (20 * density);
        Spanut.appendIconOffset(activity, hint, ResourceIds.icDungeonBonus, hintSize, 0, 0);
        hint.append(" " + activity.getString(ResourceIds3.dungeonTailLabel) + UApp.localizedColon(true) + resultInfo.dungeonTail);
        tipText.setText(hint);
      }
      contentView.findViewById(ResourceIds2.dungeonFooter).setVisibility(View.VISIBLE);
      // The rarity text exists only when at least one of the three slots is set; -1 means a slot
      // is empty, and each later section starts on a new line.
      SpannableStringBuilder ratings = (resultInfo.rarityA != -1 || resultInfo.rarityB != -1 || resultInfo.rarityC != -1) ? new SpannableStringBuilder() : null;
      if (ratings != null) {
        int ratingSize = (int) (30 * density);
        if (resultInfo.rarityA != -1) {
          // Rarity values of 15 or more switch to the godly icon variants; the icon is tinted with
          // the rarity's colour filter.
          boolean godly = resultInfo.rarityA >= 15;
          ratings.append(activity.getString(ResourceIds3.rarityFirstLabel) + "\n");
          Spanut.appendTintedIcon(activity, ratings,
                  godly ? ResourceIds.icSlotAGodly : ResourceIds.icSlotA,
                  ratingSize, 0, GameState.rarityFilter(resultInfo.rarityA));
          ratings.append(" ").append(GameData.nameOf(resultInfo.rarityA));
        }
        if (resultInfo.rarityB != -1) {
          if (ratings.length() > 0) ratings.append("\n");
          boolean godly = resultInfo.rarityB >= 15;
          ratings.append(activity.getString(ResourceIds3.raritySecondLabel) + "\n");
          PorterDuffColorFilter filter = GameState.rarityFilter(resultInfo.rarityB);
          // The second slot draws two stacked icons: a back icon that is untinted in the godly
          // case, then a front icon that is always tinted.
          Spanut.appendTintedIcon(activity, ratings,
                  godly ? ResourceIds.icSlotBGodlyBack : ResourceIds.icSlotBBack,
                  ratingSize, 0, godly ? null : filter);
          Spanut.appendTintedIcon(activity, ratings,
                  godly ? ResourceIds.icSlotGodly : ResourceIds.icSlot,
                  ratingSize, 0, filter);
          ratings.append(" ").append(GameData.nameOf(resultInfo.rarityB));
        }
        if (resultInfo.rarityC != -1) {
          if (ratings.length() > 0) ratings.append("\n");
          boolean godly = resultInfo.rarityC >= 15;
          ratings.append(activity.getString(ResourceIds3.rarityThirdLabel) + "\n");
          PorterDuffColorFilter filter = GameState.rarityFilter(resultInfo.rarityC);
          Spanut.appendTintedIcon(activity, ratings,
                  godly ? ResourceIds.icSlotGodly : ResourceIds.icSlot,
                  ratingSize, 0, filter);
          ratings.append(" ").append(GameData.nameOf(resultInfo.rarityC));
        }
      }
      GameState.RewardList bonusGear = resultInfo.bonusRewards2;
      if (bonusGear != null && !bonusGear.entries.isEmpty()) {
        // The bonus gear label goes after a blank line when rarity text exists, or starts a new
        // builder when it does not; the gear itself appears as price views, not inside the text.
        if (ratings == null) ratings = new SpannableStringBuilder();
        else if (ratings.length() > 0) ratings.append("\n\n");

        ratings.append(activity.getString(ResourceIds3.bonusGearLabel));

        LinearLayout bonusPrices = (LinearLayout) contentView.findViewById(ResourceIds2.bonusPrices);
        bonusPrices.setVisibility(View.VISIBLE);
        int color = activity.getResources().getColor(StringIds.stringId5);
        for (int j = 0; j < resultInfo.bonusRewards2.entries.size(); j++) {
          GameState.RewardEntry r = (GameState.RewardEntry) resultInfo.bonusRewards2.entries.get(j);
          // Each price view gets its position j and the entry's typeId and count, then is
          // recoloured with the same resource colour used for the dungeon name.
          GameDialogs.addPriceView(inflater, density, bonusPrices, j, r.item.typeId, r.count(), true, false).setTextColor(color);
        }
      }
      if (ratings != null) {
        TextView rarities = (TextView) contentView.findViewById(ResourceIds2.rarityText);
        rarities.setText(ratings);
        rarities.setVisibility(View.VISIBLE);
      }
    }

    if (placementsVisible) {
      // item placements first, then the rest
      for (GameState.Placement placement : (ArrayList<GameState.Placement>) resultInfo.placements) {
        // Placements whose entry kind is 3 are added first. A checkmark with the icon of item row
        // is shown when the entry is visible for resultInfo.row.
        if (placement.entry.kind == 3) {
          View cell = GameDialogs.buildCellInfoView(activity, null, this, inflater, density, lootPanel, placement.entry, placement, false, false, null);
          if (placement.entry.isVisibleFor(resultInfo.row)) {
            ImageView checkmark = (ImageView) cell.findViewById(ResourceIds2.cellCheckmark);
            checkmark.setImageResource(((GameState.ItemDef) GameState.itemDefs.get(resultInfo.row)).iconRes);
            checkmark.setVisibility(View.VISIBLE);
          }
        }
      }
      // A second pass adds every other placement in list order, so kind-3 cards always come first
      // in the panel.
      for (GameState.Placement placement : (ArrayList<GameState.Placement>) resultInfo.placements) {
        if (placement.entry.kind != 3) {
          GameDialogs.buildCellInfoView(activity, null, this, inflater, density, lootPanel, placement.entry, placement, false, false, null);
        }
      }
    }
    if (newLevel) {
      StringBuilder line = new StringBuilder();
      GameState state = GameState.instance;
      state.appendLevelUnlocks(state.getLevel(), activity, line);
      // The unlocks panel stays hidden when the current level adds no unlock text; otherwise the
      // label is put in front of the text.
      if (line.length() != 0) {
        contentView.findViewById(ResourceIds2.unlocksPanel).setVisibility(View.VISIBLE);
        line.insert(0, activity.getString(ResourceIds3.unlocksLabel));
        ((TextView) contentView.findViewById(ResourceIds2.unlocksText)).setText(line);
      }
    }
    int iconSize = (int) (20 * density);
    rewardRow = contentView.findViewById(ResourceIds2.rewardRow);

    // The reward rows appear when there is any bonus or a penalty, and each non-zero part adds one
    // line under the header.
    if (resultInfo.bonusTotal() > 0 || resultInfo.penalty > 0) {
      rewardRow.setVisibility(View.VISIBLE);
      TextView stats = (TextView) contentView.findViewById(ResourceIds2.rewardStats);
      String text = activity.getString(ResourceIds3.rewardsLabel) + sep;
      SpannableStringBuilder stat = new SpannableStringBuilder(text);
      // Marks where the header ends so the 0.9 size span below covers only the added lines.
      int length = stat.length();
      if (resultInfo.effectBonus > 0) {
        GameState.Effect effect = GameState.findEffect(resultInfo.effectId);
        if (effect != null) {
          stat.append("\n" + activity.getString(effect.labelRes) + sepPrefix + resultInfo.effectBonus);
        }
      }
      if (resultInfo.statBonus > 0) {
        stat.append("\n" + activity.getString(GameState.instance.stats[5].labelRes) + sepPrefix + resultInfo.statBonus);
      }
      if (resultInfo.firstBonus > 0) {
        stat.append("\n");
        Spanut.appendIcon(activity, stat, ResourceIds.icBonusFirst, iconSize, 0);
        stat.append(" " + activity.getString(ResourceIds3.firstBonusLabel) + sepPrefix + resultInfo.firstBonus);
      }
      if (resultInfo.secondBonus > 0) {
        stat.append("\n");
        Spanut.appendIcon(activity, stat, ResourceIds.icBonusSecond, iconSize, 0);
        stat.append(" " + activity.getString(ResourceIds3.secondBonusLabel) + sepPrefix + resultInfo.secondBonus);
      }
      if (resultInfo.sharedBonus > 0) {
        stat.append("\n");
        Spanut.appendIcon(activity, stat, ResourceIds.icBonusShared, iconSize, 0);
        stat.append(" " + activity.getString(ResourceIds3.sharedBonusLabel) + sepPrefix + resultInfo.sharedBonus);
      }
      if (resultInfo.thirdBonus > 0) {
        stat.append("\n");
        Spanut.appendIcon(activity, stat, ResourceIds.icBonusThird, iconSize, 0);
        stat.append(" " + activity.getString(ResourceIds3.thirdBonusLabel) + sepPrefix + resultInfo.thirdBonus);
      }
      if (resultInfo.itemBonus > 0) {
        GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(resultInfo.bonusItemId);
        if (item != null) {
          stat.append("\n");
          Spanut.appendIcon(activity, stat, item.iconRes, iconSize, 0);
          stat.append(" " + item.describe(activity, false) + sepPrefix + resultInfo.itemBonus);
        }
      }
      if (resultInfo.penalty > 0) {
        stat.append("\n");
        // A half-scale newline adds a shorter blank gap before the penalty line.
        Spanut.appendScaled(stat, "\n", 0.5f, false);
        Spanut.appendIcon(activity, stat, ResourceIds.icPenalty, iconSize, 0);
        stat.append(" " + activity.getString(ResourceIds3.penaltyLabel) + sepPrefix);
        int color = activity.getResources().getColor(StringIds.stringId4);
        // The percentage is floored and clamped to 0..100. For example, a ratio of 0.375 gives 37
        // and shows -15 (37%) for a penalty of 15; a ratio of 1.2 gives 120, shown as 100.
        int percent = (int) Math.floor(resultInfo.penaltyRatio * 100.0);
        Spanut.appendColored(stat, "-" + resultInfo.penalty + " (" + Util.clampInt(percent, 0, 100) + "%)", color);
        stat.append("\n");
        Spanut.appendScaled(stat, " (" + activity.getString(ResourceIds3.penaltyNote) + ")", 0.85f, false);
      }
      stat.setSpan(new RelativeSizeSpan(0.9f), length, stat.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      stats.setText(stat);
    }

    if (resultInfo.extraScore > 0) {
      contentView.findViewById(ResourceIds2.extraPanel).setVisibility(View.VISIBLE);
      TextView stat = (TextView) contentView.findViewById(ResourceIds2.extraText);
      stat.setText(activity.getString(ResourceIds3.extraLabel) + sepPrefix + resultInfo.extraScore);
    }

    // The stats panel appears when the sum of the five point parts is positive; the sum is shown
    // in parentheses only when it is more than the base. For example, base 40 with item 10 and
    // shared 5 reads as 40 (55).
    int combatStatVal = resultInfo.basePoints + resultInfo.itemPoints + resultInfo.effectPoints + resultInfo.sharedPoints + resultInfo.extraPoints;
    boolean combatStatsVisible = combatStatVal > 0;
    statsPanel = (ViewGroup) contentView.findViewById(ResourceIds2.statsPanel);
    statsPanel.setVisibility(combatStatsVisible ? View.VISIBLE : View.GONE);

    if (combatStatsVisible) {
      TextView stat = (TextView) contentView.findViewById(ResourceIds2.statsText);
      SpannableStringBuilder combatStat = new SpannableStringBuilder();
      Spanut.appendIcon(activity, combatStat, ResourceIds.icPoints, iconSize, 0);
      combatStat.append(" " + activity.getString(ResourceIds3.pointsLabel) + sepPrefix + resultInfo.basePoints);

      if (combatStatVal > resultInfo.basePoints) {
        combatStat.append(" (" + combatStatVal + ")");
        if (resultInfo.effectPoints > 0) {
          GameState.Effect effect = GameState.findEffect(resultInfo.effectId);
          if (effect != null) {
            combatStat.append("\n" + activity.getString(effect.labelRes) + sepPrefix + resultInfo.effectPoints);
          }
        }
        if (resultInfo.extraPoints > 0) {
          combatStat.append("\n");
          Spanut.appendIcon(activity, combatStat, ResourceIds.icExtraPoints, iconSize, 0);
          combatStat.append(" " + activity.getString(ResourceIds3.extraPointsLabel) + sepPrefix + resultInfo.extraPoints);
        }
        if (resultInfo.sharedPoints > 0) {
          combatStat.append("\n");
          Spanut.appendIcon(activity, combatStat, ResourceIds.icBonusShared, iconSize, 0);
          combatStat.append(" " + activity.getString(ResourceIds3.sharedBonusLabel) + sepPrefix + resultInfo.sharedPoints);
        }
        if (resultInfo.itemPoints > 0) {
          GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(resultInfo.bonusItemId);
          if (item != null) {
            combatStat.append("\n");
            Spanut.appendIcon(activity, combatStat, item.iconRes, iconSize, 0);
            combatStat.append(" " + item.describe(activity, false) + sepPrefix + resultInfo.itemPoints);
          }
        }
      }

      // A positive pointsMax adds a current / max progress line.
      if (resultInfo.pointsMax > 0) {
        combatStat.append("\n(" + resultInfo.pointsCurrent + " / " + resultInfo.pointsMax + ")");
      }

      stat.setText(combatStat);
      // The next button is set up only inside the stats panel, so a puzzle with a bonus event but
      // no points never shows it.
      boolean bonusEventVisible = puzzle && GameState.instance.bonusEvent != null;
      final View next = contentView.findViewById(ResourceIds2.nextButton);
      next.setVisibility(bonusEventVisible ? View.VISIBLE : View.GONE);
      if (bonusEventVisible) {
        next.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Setting the flag before dismiss() lets the caller's listener, which runs during
            // dismissal, read it.
            dismissedByUser = true;
            dialog.dismiss();
          }
        });
      }
    }

    mosaicPanel = (ViewGroup) contentView.findViewById(ResourceIds2.mosaicPanel);
    mosaicHolder = (ViewGroup) contentView.findViewById(ResourceIds2.mosaicHolder);
    mosaicView = (GuildMosaicView) contentView.findViewById(ResourceIds2.mosaicView);
    // Rewards of type 3 count as new chapters and are passed to the mosaic view.
    int chapterCount = resultInfo.rewards.countByType(3);
    // The mosaic is hidden when its index is locked with no progress and no new chapters, or when
    // no mosaic info is found.
    if (showMosaic && ((GameState.isMosaicLocked(mosaic.mosaicIndex) && mosaic.progress == 0 && chapterCount == 0) || GameState.findMosaicInfo(mosaic.mosaicIndex, true) == null)) {
      showMosaic = false;
    }
    mosaicPanel.setVisibility(showMosaic ? View.VISIBLE : View.GONE);
    if (showMosaic) {
      contentView.findViewById(ResourceIds2.mosaicTileNote).setVisibility(resultInfo.showMosaicTile ? View.VISIBLE : View.GONE);
      mosaicView.loadMosaicInfo(GameState.instance.mosaicId, mosaic.mosaicIndex, mosaic.mosaicIndex, mosaic.progress, chapterCount);
      mosaicView.setOnClickListener(mosaicClickListener);
      mosaicView.setAniVisParent(contentView.findViewById(ResourceIds2.mosaicAniParent));

      // A positive chapter count writes -1 to GU_SHOW_MOSAIC_IND.
      if (chapterCount > 0) {
        UApp.instance.putIntPref("GU_SHOW_MOSAIC_IND", -1);
      }
    }

    // The column switching runs only for puzzle results with at least one of the movable panels
    // visible.
    if (puzzle && (showMosaic || bonusVisible || combatStatsVisible || placementsVisible)) {
      // Copied into a final local for the listener; it is always true here because the outer
      // condition requires puzzle, so lootPanel always moves too.
      final boolean puz = puzzle;
      // moves the side panels into a second column when the window is wide enough
      layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // The last seen frame and column mode live in the listener, so a layout pass that brings
        // no size or mode change does nothing.
        int lastWidth, lastHeight;
        boolean hor = false;
        @Override
        public void onGlobalLayout() {
          Rect r = new Rect();
          contentView.getWindowVisibleDisplayFrame(r);
          int w = r.width();
          int h = r.height();

          // A zero size means the window has not been measured yet, so the pass is skipped without
          // storing it.
          if (w == 0 || h == 0) return;
          if (w == lastWidth && h == lastHeight) return;

          int m = (int) activity.getResources().getDimension(DimenIds.columnWidth);
          int n = (int) activity.getResources().getDimension(DimenIds.columnWidth);
          int j = (int) activity.getResources().getDimension(DimenIds.columnPadding);
          int k = (int) activity.getResources().getDimension(DimenIds.columnMargin);
          boolean changed = false;
          // Two columns are used only in landscape and only when the width fits two columns, two
          // paddings and three margins. For example, with widths of 300, padding 10 and margin 20,
          // the limit is 680, so an 800 by 480 frame switches while 480 by 800 does not.
          boolean wx = w > h && w >= m + n + j * 2 + k * 3;
          if (hor != wx) {
            hor = wx;
            changed = true;
          }

          // Each movable panel is detached from its current parent first, since a view can have
          // only one parent at a time.
          if (changed) {
            LinearLayout rh = (LinearLayout) contentView.findViewById(ResourceIds2.mainColumn);
            LinearLayout rhx = (LinearLayout) contentView.findViewById(ResourceIds2.sideColumn);
            rhx.setVisibility(hor ? View.VISIBLE : View.GONE);
            ((ViewGroup) statsPanel.getParent()).removeView(statsPanel);
            ((ViewGroup) bonusPanel.getParent()).removeView(bonusPanel);
            if (puz) {
              ((ViewGroup) lootPanel.getParent()).removeView(lootPanel);
            }
            ((ViewGroup) mosaicPanel.getParent()).removeView(mosaicPanel);
            // Back in one column, stats goes right after the reward row, bonus right after the
            // loot header, loot right after bonus, and the mosaic at the end. If an anchor is not
            // found, its index stays -1 and addView appends the panel.
            if (!hor) {
              int k0 = -1;
              for (int i = 0; i < rh.getChildCount(); i++) {
                if (rh.getChildAt(i) == rewardRow) {
                  k0 = i + 1;
                  break;
                }
              }
              rh.addView(statsPanel, k0);
              k0 = -1;
              for (int i = 0; i < rh.getChildCount(); i++) {
                if (rh.getChildAt(i) == lootHeader) {
                  k0 = i + 1;
                  break;
                }
              }
              rh.addView(bonusPanel, k0);
              if (puz) {
                // The index is moved past the bonus panel just added, so loot follows it; at -1
                // both are appended, bonus then loot.
                if (k0 != -1) k0++;
                rh.addView(lootPanel, k0);
              }
              // In the side column the order is mosaic, stats, bonus and then loot.
              rh.addView(mosaicPanel);
            } else {
              rhx.addView(mosaicPanel);
              rhx.addView(statsPanel);
              rhx.addView(bonusPanel);
              if (puz) {
                rhx.addView(lootPanel);
              }
            }
          }

          // Stored after the mode check, so only a size change can trigger the next check.
          lastWidth = w;
          lastHeight = h;
        }
      };
      // Added before the dialog is shown, so the first layout pass already picks the column mode.
      contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
    MessageDialog.styleDialog(dialog, true);
    dialog.setContentView(contentView);
    // Read only here, so setImmersive has no effect once show() has run.
    if (immersive) MessageDialog.clearDimBehind(dialog);
    // Matched by decrementLock in the dismiss listener; each shown dialog must be dismissed to
    // release the lock.
    UApp.instance.incrementLock(activity);
    // Runs once per dismissal, by the user or by the next button, and does its own cleanup before
    // calling the caller's listener.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // The observer may no longer be alive after the view is detached, and removing a listener
        // from a dead observer throws, so it is checked first.
        if (layoutListener != null && contentView.getViewTreeObserver().isAlive()) {
          contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (soundPlayer != null) {
          soundPlayer.release();
          soundPlayer = null;
        }
        mosaicView.reset();
        // The caller gets this instance's dialog, not the interface passed in, and may read
        // dismissedByUser at this point.
        if (onDismiss != null) onDismiss.onDismiss(ResultDialog.this.dialog);
        // Clearing the field also stops any pending level-circle callback from touching its
        // circle.
        ResultDialog.this.dialog = null;
        UApp.instance.decrementLock();
      }
    });

    // Only new-level results play a sound, started just before the dialog appears.
    if (newLevel) {
      playSound(SoundIds.levelUp);
    }
    dialog.show();

    // Posted so the main column runs another layout pass after the dialog is laid out; the null
    // check covers a root that is already gone.
    contentView.post(new Runnable() {
      @Override
      public void run() {
        View target = contentView == null ? null : contentView.findViewById(ResourceIds2.mainColumn);
        if (target != null) target.requestLayout();
      }
    });
  }

}
