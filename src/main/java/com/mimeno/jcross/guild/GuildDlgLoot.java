/*
 * Builds and shows one reward dialog from a Guild.Loot, with the layout chosen by an SMODE:
 * puzzle, new level, cauldron, quests, ship, caravan, airship, dungeon or collect-all. show()
 * works the mode out as a set of flags, then fills the inflated layout in a fixed order: title,
 * experience text, loot grid, rating, transport or dungeon rewards, quest rewards, bonuses,
 * dungeon stats and mosaic. It then attaches a layout listener and a dismiss listener and shows
 * the dialog. show() sets activity, loot, density, contentLayout and the section containers, and
 * addTaskViews, the click listeners and the layout listener all read them, so none of those may
 * run before show() has assigned them. The dismiss handler releases the sound player, detaches the
 * layout listener and nulls dialog, which the delayed progress animation checks before it touches
 * views.
 */
package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.Styles;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;

/**
 * Holds the state of one shown dialog; the fields are overwritten on each call to show().
 */
public class GuildDlgLoot {
    /**
     * Created in show() and set to null by the dismiss listener; the delayed runnable in
     * aniProgrEx tests it so it does nothing once the dialog has closed.
     */
    private Dialog dialog;
    private BaseActivity activity;

    /**
     * The mosaic view is moved between mosaicHolder and a separate fullscreen dialog, and
     * mosaicFullscreen records which one currently owns it so a second fullscreen dialog is never
     * opened.
     */
    private GuildMosaicView mosaicView;
    private ViewGroup mosaicContainer;
    private ViewGroup mosaicHolder;
    private boolean mosaicFullscreen;
    /**
     * Starts equal to SMODE.PUZZLE, but show() clears it when the mosaic must not be shown;
     * showMosaicFullscreen only acts while it is true.
     */
    private boolean puzzleMode;
    private CorrectGridView lootGrid;
    private LimitedLinearLayout contentLayout;
    private Guild.Loot loot;
    private View anchorView;
    /**
     * These three containers are reparented by the layout listener when the dialog switches
     * between one and two columns, so they must stay assigned after show().
     */
    private ViewGroup rewardContainer, dungeonStatsContainer, ratingContainer;
    private float density;

    public enum SMODE {
        PUZZLE, NEWLVL, CAULDRON, QUESTS,
        SHIP, CARAVAN, AIRSHIP, DUNGEON, COLLECT_ALL
    }

    /**
     * Set only by the go-to-dungeon button, just before it dismisses the dialog; the caller's
     * dismiss listener runs while this is still set and can read it.
     */
    public boolean bGotoDungeon;

    /**
     * At most one player is kept: playSound releases the previous one before creating a new one,
     * and the dismiss listener releases whatever is left.
     */
    private MediaPlayer player;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Read by show() when it sets up the window, so setFullScreen must be called before show().
     */
    private boolean fullScreen;

    /**
     * Grid item views carry their Guild.Item as the tag; a click on a view with any other tag is
     * ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (!(tag instanceof Guild.Item)) return;
            Guild.Item item = (Guild.Item) tag;

            // An item counts as locked only when it has descExtra, the loot has a rep reward, and
            // its flagBit is clear in unlockedMask. For example, flagBit 3 with mask 0b0101 gives
            // 5 & 8 = 0, so it is locked. The shift uses 1L so flag bits up to 63 work.
            boolean bLocked = (item.desc.descExtra != null) &&
                    (loot.repReward != null) &&
                    (loot.unlockedMask & (1L << item.desc.descExtra.flagBit)) == 0;

            GuildDlg.showItemTip(activity, null, v, contentLayout, true, item.desc,
                    false, false, bLocked);
        }
    };

    /**
     * Plays nothing when the "sound_guild" preference is off or sound is muted. The old player is
     * released first so two sounds never overlap, create may return null, and any exception is
     * swallowed so a sound failure never stops the dialog from building.
     */
    private void playSound(int resId) {
        if (!UApp.inst.getPrefBool("sound_guild", true)) return;
        if (UApp.inst.isSoundMuted())     return;

        if (player != null) {
            player.release();
            player = null;
        }
        try {
            player = MediaPlayer.create(activity, resId);
            if (player != null)
                player.start();
        } catch (Exception e) {
        }
    }

    /**
     * A shipTask of -1 means there is no task, and then neither the task section nor the bounty
     * section is added. Requires rewardContainer, activity and density to be set already.
     */
    private void addTaskViews(LayoutInflater inflaterView, boolean bCollectAll) {
        if (loot.shipTask == -1)
            return;
        Guild.ShipTask task = Guild.inst.shipTaskSlots[loot.shipTask];
        // In collect-all mode a fixed task gets no section. Otherwise the section shows collectExp
        // with no inventory in collect-all mode, and expPure with the loot inventory in the other
        // modes.
        if (!bCollectAll || !task.fixed) {
            String taskStr = activity.getString(task.titleId);
            String comment = (loot.shipComment == 0) ? null : activity.getString(loot.shipComment);

            View taskView = GuildDlg.addInventorySection(activity, inflaterView, density,
                    rewardContainer, true, false,
                    taskStr, comment, false, null,
                    bCollectAll ? loot.collectExp : loot.expPure,
                    bCollectAll ? null : loot.inventory,
                    true, false);
            // Only the collect-all layout labels the section with the task type, because it can
            // hold sections of several kinds.
            if (bCollectAll) {
                TextView taskTypeLabel = (TextView) taskView.findViewById(ViewIds.textTaskType);
                taskTypeLabel.setText(StringIds.shipTaskLabel);
                taskTypeLabel.setVisibility(View.VISIBLE);
            }

            ProgrBarCircle progrShip = (ProgrBarCircle) taskView.findViewById(ViewIds.progrShip);
            GuildDlg.initProgrShip(activity, progrShip);

            boolean bFixed = task.isFixed();
            progrShip.setVisibility(bFixed ? View.GONE : View.VISIBLE);

            if (!bFixed) {
                // shipExp is the experience this run added, so subtracting it from the task total
                // gives the experience and level before the run. For example, a total of 250 and a
                // gain of 50 give taskCur 200 and startLvl getLvl(200). The before and after
                // percentages come from progressPercent at offsets -taskFull and 0.
                int taskFull = loot.shipExp;
                int taskCur = task.getExp() - taskFull;
                int startLvl = Guild.ShipTask.getLvl(taskCur);
                int newLvl = task.getLevel();
                int maxLvl = 10;

                aniProgrEx(progrShip, taskFull, startLvl, newLvl, maxLvl,
                        task.progressPercent(-taskFull), task.progressPercent(0));
            }

        }
        if (loot.bounty != null) {
            final Guild.Bounty bounty = loot.bounty;
            // When levelReq is non-zero it is used directly as a string resource id for the bounty
            // time text; when it is zero the default bounty string is used.
            int stringId = (bounty.levelReq == 0) ? StringIds.bountyDefault : bounty.levelReq;
            String bountyTime = activity.getString(stringId);
            Guild.Inventory rewInv = new Guild.Inventory();
            Guild.RRES rew = bounty.reward;

            // The bounty reward always comes first. The artifact is appended only when the bounty
            // has one and the loot's bountyArtifact flag is set, and each item takes its lock
            // state from its own loot flag.
            final Guild.Item item = rewInv.addItem(rew.itemId, rew.getAmount());
            item.bLocked = loot.bountyLocked;

            if (loot.bounty.artifact!=null && loot.bountyArtifact) {
                rew = loot.bounty.artifact;
                Guild.Item artItem = rewInv.appendItem(rew.itemId, rew.getAmount());
                artItem.bLocked = loot.artifactLocked;
            }

            View bountyView = GuildDlg.addInventorySection(activity, inflaterView, density,
                    rewardContainer, false, true,
                    bountyTime, null, false, null, 0, rewInv, true, true);

            // goldCost is used as a drawable resource id, and the gold image is shown only when it
            // is non-zero.
            if (loot.bounty.goldCost != 0) {
                ImageView goldIV = (ImageView) bountyView.findViewById(ViewIds.imageGold);
                goldIV.setImageResource(loot.bounty.goldCost);
                goldIV.setVisibility(View.VISIBLE);
            }
            // The bounty hint, with its icon sized to 22 dp in pixels, is left out in collect-all
            // mode.
            if (!bCollectAll) {
                TextView text = (TextView) bountyView.findViewById(ViewIds.textBountyHint);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                Spanut.appendIcon(activity, ssb, DrawableRes.icoBountyHint,
                        (int) (activity.getResources().getDisplayMetrics().density * 22), 0);
                ssb.append(" ");
                Spanut.appendScaled(ssb, activity.getString(StringIds.bountyHint), 0.85f, false);
                text.setText(ssb);
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Kept in a field so the fullscreen dismiss handler can restore it after the tap-to-close
     * listener replaced it.
     */
    private View.OnClickListener mosaicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {   showMosaicFullscreen();    }
    };

    // mosaic click -> create dialog with mosaic, dismiss by tap
    private void showMosaicFullscreen() {
        // Does nothing outside puzzle mode or while the mosaic is already fullscreen.
        if (puzzleMode && !mosaicFullscreen) {
            final Dialog dlgMosaic;
            dlgMosaic = new Dialog(activity, Styles.fullscreenDialog);
            BaseActivity.styleWindow(activity, dlgMosaic.getWindow());
            BaseActivity.configureWindow(dlgMosaic.getWindow());
            dlgMosaic.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dlgMosaic.setCanceledOnTouchOutside(true);
            dlgMosaic.setCancelable(true);

            ViewGroup.LayoutParams newLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A view can have only one parent, so the mosaic is detached from its holder before it
            // becomes the fullscreen dialog's content. The dismiss listener reverses each step: it
            // puts the view back in mosaicHolder, clears the black background and zoom/pan, and
            // restores mosaicClickListener.
            ViewGroup parent = (ViewGroup) mosaicView.getParent();
            parent.removeView(mosaicView);
            dlgMosaic.setContentView(mosaicView, newLp);
            mosaicView.setBackgroundColor(0xFF000000);
            mosaicView.setZoomPan(true);
            // While fullscreen, a tap closes the fullscreen dialog instead of trying to open it
            // again.
            mosaicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgMosaic.dismiss();
                }
            });
            dlgMosaic.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((ViewGroup) mosaicView.getParent()).removeView(mosaicView);
                    mosaicHolder.addView(mosaicView);
                    mosaicView.setBackgroundResource(0);
                    mosaicView.setZoomPan(false);
                    mosaicView.setOnClickListener(mosaicClickListener);
                    mosaicFullscreen = false;
                }
            });
            dlgMosaic.show();
            // Set after show() and cleared in the fullscreen dismiss listener, so repeated clicks
            // cannot stack fullscreen dialogs.
            mosaicFullscreen = true;
        }
    }

    //animate progress and level for the animated icon & progress bar
    public void aniProgrEx(final ProgrBarCircle progr, final int exp, int level, final int levelNew,
                         final int maxLevel, int progressPercentPrev,
                         final int progressPercent) {
        // First draws the old level at the old percentage. When exp is zero or less nothing
        // animates. On a level-up the bar fills to 99 over 1000 ms; after 1050 ms it switches to
        // the new level, resets to 0 and animates to the new percentage. Example: level 3 at 40%
        // rising to level 4 at 25% gives 40 to 99, then 0 to 25. Without a level-up it animates
        // straight from the old to the new percentage. A gain of several levels is drawn as one
        // wrap.
        final int localLevelOld = level;
        progr.setLvl(localLevelOld);
        progr.setProgress(true, false, progressPercentPrev);
        // A level at or above maxLevel gets the alternate colour pair; the same pair is applied
        // again after a level-up reaches the cap.
        if (localLevelOld >= maxLevel) {
            progr.setColors(-7041025, -10462024);
        }

        if (exp > 0) {
            if (levelNew > localLevelOld) {
                progr.animateProgress(99, 1000);
                progr.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable fires 1050 ms later, so it skips all view updates if the
                        // dialog was dismissed in the meantime.
                        if (dialog != null) {
                            progr.setLvl(levelNew);
                            progr.setProgress(true, false, 0);
                            if (levelNew >= maxLevel) {
                                progr.setColors(-7041025, -10462024);
                            }
                            if (progressPercent > 0) {
                                progr.animateProgress(progressPercent, 1000);
                            }
                        }
                    }
                }, 1050L);
            } else {
                progr.animateProgress(progressPercent, 1000);
            }
        }
    }

    /**
     * Package-private builder step; it returns this so a caller can chain
     * setFullScreen(...).show(...).
     */
    GuildDlgLoot setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    /**
     * In PUZZLE mode imprintNew is dereferenced in the mosaic check, so it must be non-null in
     * that mode. oda, when given, is called from this dialog's dismiss handler.
     */
    public void show(final BaseActivity activity, SMODE smode, Guild.GuildImprint imprintNew,
                     Guild.Loot loot, final DialogInterface.OnDismissListener oda) {
        this.activity = activity;
        this.loot = loot;
        final boolean fPuzzle = smode == SMODE.PUZZLE;
        final boolean fNewLevel = (smode == SMODE.NEWLVL);
        final boolean fCauldron = (smode == SMODE.CAULDRON);
        final boolean fQuests =   (smode == SMODE.QUESTS);
        final boolean fShip       = (smode == SMODE.SHIP);
        final boolean fCaravan    = (smode == SMODE.CARAVAN);
        final boolean fAirship    = (smode == SMODE.AIRSHIP);
        final boolean fDungeon    = (smode == SMODE.DUNGEON);
        final boolean fCollectAll = (smode == SMODE.COLLECT_ALL);
        // The total includes bonuses; it is compared with expPure below to decide whether the
        // total is added in parentheses.
        final int exp = loot.getTotalExp();
        // Ship, caravan and airship share the shipping branch. Those three, plus quests, dungeon
        // and collect-all, hide the main experience layout.
        final boolean fShipping = fShip || fCaravan || fAirship;
        final boolean fHasTransportInfo = fQuests || fShipping || fDungeon || fCollectAll;

        // Copied into the field because the mosaic check further down may clear it, which also
        // disables the fullscreen mosaic.
        puzzleMode = fPuzzle;
        density = activity.getResources().getDisplayMetrics().density;

        dialog = new Dialog(activity);
        String scash = UApp.getDelim(true);
        String stextDelim = UApp.getDelim(false);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (LimitedLinearLayout) inflater
                .inflate(LayoutRes.guildDlgLoot, null);
        UApp.applyFont(contentLayout, false);
        BaseActivity.enableSoundFxReqByPref(contentLayout);

        DialogUtil.applyStyle(activity, contentLayout);

        TextView textT = (TextView) contentLayout.findViewById(ViewIds.textTitle);
        // Quests and collect-all hide the title. Puzzle and ship modes match no branch and keep
        // the title as it was inflated. In dungeon mode, a dead hero or robbed run takes
        // precedence over an escape, which takes precedence over completion.
        if (!(fQuests||fCollectAll)) {
            if (fNewLevel)         textT.setText(StringIds.newLevel);
            else if (fCauldron)    textT.setText(activity.getString(StringIds.cauldron) + stextDelim);
            else if (fCaravan)     textT.setText(StringIds.caravanReturned);
            else if (fAirship)     textT.setText(StringIds.airshipReturned);
            else if (fDungeon)     textT.setText(
                    loot.bCaravanRobbedOrHeroDie ? StringIds.heroDied :
                            loot.bDungeonEscaped ? StringIds.dungeonEscaped : StringIds.dungeonCompleted);
        } else {
            textT.setVisibility(View.GONE);
        }

        TypeWriteTextView textExp = (TypeWriteTextView)
                        contentLayout.findViewById(ViewIds.textExp);
        // The typewriter experience text is visible only outside the new-level and transport
        // modes.
        boolean fProgrExp = !fNewLevel && !fHasTransportInfo;
        textExp.setVisibility(fProgrExp ? View.VISIBLE : View.GONE);
        // Transport modes hide the whole experience layout. Cauldron hides only the circular
        // progress. The remaining modes update the circle through GuildDlg.updateProgress, which
        // is also told whether this is a level-up.
        if (fHasTransportInfo) {
            contentLayout.findViewById(ViewIds.layoutExp).setVisibility(View.GONE);
        } else if (!fCauldron && !fCollectAll) {
            ProgrBarCircle progrExp = (ProgrBarCircle) contentLayout.findViewById(ViewIds.progrExp);
            GuildDlg.updateProgress(activity, true, progrExp, exp, 0, true, fNewLevel);
        } else {
            contentLayout.findViewById(ViewIds.layoutProgrExp).setVisibility(View.GONE);
        }
        TypeWriteTextView textExpNeeded = (TypeWriteTextView)
                        contentLayout.findViewById(ViewIds.textExpNeeded);
        boolean fProgrNeeded = !fNewLevel && !fHasTransportInfo;
        // When this is true the experience texts are set at once; otherwise they are typed out at
        // 100 per letter.
        boolean fAnimTextN = fCauldron || fCollectAll;

        if (!fHasTransportInfo) {
            if (fNewLevel) {
                TextView textSkillPoints = (TextView) contentLayout.findViewById(ViewIds.textSkillPoints);
                textSkillPoints.setText(activity.getString(StringIds.skillPointsGained) + stextDelim);
                textSkillPoints.setVisibility(View.VISIBLE);
            }
            else {
                // Shows the base experience, and appends the bonus-inclusive total only when it is
                // larger. For example, expPure 120 and a total of 150 give "…120 (150)".
                String strExp = activity.getString(StringIds.exp) + scash +
                        loot.expPure;
                if (exp > loot.expPure)
                    strExp += " (" + exp + ")";

                String strExpNeeded = null;
                if (fProgrNeeded) {
                    strExpNeeded = GuildDlg.buildExpNeededText(activity, 0, true, fAnimTextN);
                    // A null result hides the needed-experience line, because fProgrNeeded is
                    // applied to its visibility after this block.
                    if (strExpNeeded == null)
                        fProgrNeeded = false;
                }

                if (fAnimTextN) {
                    textExp.setText(strExp);
                    if (fProgrNeeded) {
                        textExpNeeded.setText(strExpNeeded);
                    }
                } else {
                    textExp.setLetterDuration(100);
                    final int letterDuration = 100;
                    textExp.setTypeWriteText(strExp);
                    if (fProgrNeeded) {
                        textExpNeeded.setLetterDuration(letterDuration);
                        textExpNeeded.setTypeWriteText(strExpNeeded);
                    }
                }
            }
        }

        // Applied after this block because fProgrNeeded may have been cleared when no
        // needed-experience text was available.
        textExpNeeded.setVisibility(fProgrNeeded ? View.VISIBLE : View.GONE);

        lootGrid = (CorrectGridView)       contentLayout.findViewById(ViewIds.gridLoot);
        // The main loot grid is used by every mode except quests and shipping. Dungeon and
        // collect-all get their own grid modes and everything else uses LOOT, always laid out in 5
        // columns.
        if (!fQuests && !fShipping) {
            GuildDlg.GuildAdapter loot_adapter = new GuildDlg.GuildAdapter(activity, loot.inventory,
                    fDungeon ? GuildDlg.GuildAdapter.ItemGridMode.LOOT_DNG :
                        fCollectAll ? GuildDlg.GuildAdapter.ItemGridMode.LOOT_NO_ANI :
                            GuildDlg.GuildAdapter.ItemGridMode.LOOT, itemClickListener);
            lootGrid.setAdapter(loot_adapter);
            GuildDlg.setupGrid(lootGrid, 5);
            // Dungeon and new-level layouts drop the grid's top margin, and requestLayout makes
            // the changed margin take effect.
            if (fDungeon || fNewLevel) {
                ((ViewGroup.MarginLayoutParams) lootGrid.getLayoutParams()).topMargin = 0;
                lootGrid.requestLayout();
            }
        } else
            lootGrid.setVisibility(View.GONE);

        // The rating block appears only in puzzle mode. A rep reward takes precedence: it shows
        // the reward grid and hides the rating bars; otherwise the rating bars are shown.
        boolean fShowRating = fPuzzle && (loot.repReward != null || loot.rating != null);
        ratingContainer = (ViewGroup) contentLayout.findViewById(ViewIds.layoutRating);
        ratingContainer.setVisibility(fShowRating ? View.VISIBLE : View.GONE);

        if (fShowRating) {
            boolean fShowInv = loot.repReward != null;
            contentLayout.findViewById(ViewIds.layoutRatingBars)
                    .setVisibility(fShowInv ? View.GONE: View.VISIBLE);
            contentLayout.findViewById(ViewIds.layoutRepReward)
                    .setVisibility(fShowInv ? View.VISIBLE : View.GONE);
            if (fShowInv) {
                TextView progRatingText = (TextView) contentLayout.findViewById(ViewIds.textRepExp);
                progRatingText.setVisibility(loot.repReward.reward.exp > 0 ? View.VISIBLE : View.GONE);
                if (loot.repReward.reward.exp > 0)
                    progRatingText.setText(activity.getString(StringIds.exp) + scash + loot.repReward.reward.exp);

                Guild.Inventory repInv = new Guild.Inventory();
                for (int i = 0; i < loot.repReward.reward.items.length; i++) {
                    Guild.RRES rres = loot.repReward.reward.items[i];
                    Guild.Item item = repInv.addItem(rres.itemId, rres.getAmount());
                    // The locked array may be null or shorter than the item list; items past its
                    // end keep the lock state addItem gave them.
                    if (loot.repReward.locked != null && i < loot.repReward.locked.length)
                        item.bLocked = loot.repReward.locked[i];
                }
                CorrectGridView grid = (CorrectGridView) contentLayout.findViewById(ViewIds.gridRepReward);
                GuildDlg.GuildAdapter adapterRep = new GuildDlg.GuildAdapter(activity, repInv,
                        GuildDlg.GuildAdapter.ItemGridMode.LOOT, itemClickListener);
                grid.setAdapter(adapterRep);
                GuildDlg.setupGrid(grid, 5);
            } else {
                final RatingBar rbar = (RatingBar) contentLayout.findViewById(ViewIds.ratingBar);
                final RatingBar rbarLoot = (RatingBar) contentLayout.findViewById(ViewIds.ratingBarLoot);
                final TextView rbText = (TextView) contentLayout.findViewById(ViewIds.textRating);

                // rbarLoot shows the current line with the score. When the line went up and a
                // previous line exists, the second bar shows that previous line with goal*1000 as
                // its score, and the text is rendered from it. Example: ratingLine 2 moved up
                // gives startLaneId 1.
                Guild.RatingLine line = loot.rating.lineAt(loot.ratingLine);
                GuildDlg.setRatingBar(rbarLoot, loot.ratingScore, line);
                final boolean fLowAdd = loot.ratingLineUp && loot.ratingLine > 0;
                rbar.setVisibility(fLowAdd? View.VISIBLE : View.GONE);
                int startLaneId = loot.ratingLine;
                if (fLowAdd) {
                    startLaneId--;
                    line = loot.rating.lineAt(startLaneId);
                    GuildDlg.setRatingBar(rbar, line.goal * 1000, line);
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                loot.rating.renderLines(activity, ssb, startLaneId, loot.ratingLine, loot.ratingLine, loot.ratingScore);
                rbText.setText(ssb);
            }
        }
        // Quest rewards are listed only in puzzle, quest, shipping, dungeon and collect-all modes,
        // and only when there are any. The container is also shown for every shipping mode, and in
        // collect-all mode when there is a task or the robbed/died flag is set.
        boolean transportLootIsShown = fQuests||fShipping||fDungeon;
        boolean fShowRew = ( (fPuzzle|| transportLootIsShown || fCollectAll) &&
                !loot.questRewards.isEmpty() );
        rewardContainer = (ViewGroup)
                contentLayout.findViewById(ViewIds.layoutRewards);
        rewardContainer.setVisibility(fShowRew || fShipping ||
                (fCollectAll && (loot.shipTask != -1 || loot.bCaravanRobbedOrHeroDie)) ?
                View.VISIBLE : View.GONE);
        // Collect-all can add both a task section and a robbed section. Ship adds only the task
        // and bounty sections, and caravan and airship each build one section of their own.
        if (fCollectAll) {
            if (loot.shipTask != -1)
                addTaskViews(inflater, true);
            if (loot.bCaravanRobbedOrHeroDie) {
                String comment = activity.getString(StringIds.caravanRobbed);
                GuildDlg.addInventorySection(activity, inflater, density, rewardContainer,
                        true, false,
                        null, null, false, comment, 0, null, true, false);
            }
        }  else if (fShip) {
            addTaskViews(inflater, false);
        } else if (fCaravan ) {
            String comment = activity.getString(loot.transportComment);
            String commentRed = loot.bCaravanRobbedOrHeroDie ?
                        activity.getString(StringIds.caravanRobbed) : null;
            View caravanView = GuildDlg.addInventorySection(activity, inflater, density, rewardContainer,
                    true, false,
                    comment, null, false, commentRed, loot.expPure, null, true, false);
            LinearLayout row = (LinearLayout) caravanView.findViewById(ViewIds.layoutRewardItems);
            // Item id 100 is treated as gold and drawn last. When the caravan was not robbed and
            // there is exactly one non-gold kind with at most 4 units, each unit is drawn as its
            // own icon without a count. For example, 3 potions give three icons, while 5 give one
            // icon labelled 5.
            if (loot.inventory.items.size()>0) {
                row.setVisibility(View.VISIBLE);
                boolean fSameItems = !loot.bCaravanRobbedOrHeroDie;
                Guild.Item goldItem = null;
                int uniqItemsCount = 0;
                for (Guild.Item item: loot.inventory.items) {
                    if (item.desc.id == 100) { //gold
                        goldItem = item;
                    } else {
                        uniqItemsCount ++;
                        if (uniqItemsCount>=2 || item.getCount()>4)
                            fSameItems = false;
                    }
                }
                LinearLayout itemRow = row;
                // With both gold and other items, the row turns vertical, the items go into a new
                // centred horizontal sub-row, and gold is then added to the outer row below them.
                // With gold alone, it goes straight into the row.
                if (goldItem!=null && uniqItemsCount>0) {
                    //split to two rows
                    row.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout rowBar = new LinearLayout(activity);
                    rowBar.setOrientation(LinearLayout.HORIZONTAL);
                    rowBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams lprRowBar = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    row.addView(rowBar, lprRowBar);
                    itemRow = rowBar;
                }
                for (int i=0;i<loot.inventory.items.size();i++) {
                    Guild.Item item = loot.inventory.items.get(i);
                    Guild.ITM_DESC itemDesc = item.desc;
                    if (itemDesc.id == 100)
                        continue;

                    if (fSameItems) {
                        int repeatCount = item.getCount();
                        for (int iRep=0; iRep < repeatCount; iRep ++)
                            GuildDlg.addItemView(activity, inflater, itemRow,
                                    item.desc.icoId, -1, true, false);
                    } else
                        GuildDlg.addItemView(activity, inflater, itemRow, itemDesc.icoId, item.getCount(), true, item.bLocked);
                }
                if (goldItem!=null)
                    GuildDlg.addItemView(activity, inflater, row,  goldItem.desc.icoId, goldItem.getCount(), true, goldItem.bLocked);
            } else
                row.setVisibility(View.GONE);
        } else if (fAirship) {
            String comment = activity.getString(loot.transportComment);
            View airshipView = GuildDlg.addInventorySection(activity, inflater, density, rewardContainer,
                    true, false,
                    comment, null, false, null, loot.expPure, null, true, false);
            LinearLayout row = (LinearLayout) airshipView.findViewById(ViewIds.layoutRewardItems);
            if (loot.inventory.items.size()>0) {
                row.setVisibility(View.VISIBLE);
                // Unlike the caravan, the airship draws every item, gold included, in one row with
                // its count and lock state.
                for (int i=0;i<loot.inventory.items.size();i++) {
                    Guild.Item item = loot.inventory.items.get(i);
                    GuildDlg.addItemView(activity, inflater, row, item.desc.icoId, item.getCount(),
                            true, item.bLocked);
                }
            } else
                row.setVisibility(View.GONE);
        } else if (fDungeon) {

            // The dungeon section shows the hero sprite, the base plus hero experience, and the
            // room tier title. The title has a 6 dp black outline and uses the door colour for the
            // tier, or the guild text colour when that gives none.
            contentLayout.findViewById(ViewIds.layoutDungeon).setVisibility(View.VISIBLE);

            //hero pic
            DungeonData.Hero hero = Guild.inst.getDungeonHero();
            final USpriteView spritePlayer = (USpriteView)
                    contentLayout.findViewById(ViewIds.spriteHero);
            spritePlayer.setSprite(hero.getSprite(false), 0);

            String strExp = activity.getString(StringIds.exp) + scash +
                    loot.dngBaseExp;
            strExp += " + " + loot.heroExp;

            TextView textRoomType = (TextView)
                    contentLayout.findViewById(ViewIds.textRoomType);
            textRoomType.setTypeface(UApp.inst.getTitleTypeface(activity));
            SpannableStringBuilder ssb = new SpannableStringBuilder(DungeonData.tierText(loot.roomType));
            ssb.setSpan(new Spanut.OutlineSpan(6 * density,
                            0xFF000000, true), 0, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textRoomType.setTextColor(Util.colorOrDefault(Guild.getDoorColor(loot.roomType),
                    activity.getResources().getColor(ColorRes.guildText)));
            textRoomType.setText(ssb);
            TypeWriteTextView textExpDng = (TypeWriteTextView)
                    contentLayout.findViewById(ViewIds.textExpDungeon);
            textExpDng.setLetterDuration(100);
            textExpDng.setTypeWriteText(strExp);
            // The potion line is added only when the run yielded potions.
            if (loot.potions>0) {
                TextView textPotions = (TextView)
                        contentLayout.findViewById(ViewIds.textPotions);
                ssb = new SpannableStringBuilder();
                int sizeIco = (int) (22 * density);
                Spanut.appendIcon(activity, ssb, DrawableRes.icoPotion, sizeIco, 0);
                ssb.append(" " + String.valueOf(loot.potions));
                textPotions.setText(ssb);
                textPotions.setVisibility(View.VISIBLE);
            }
            int valueMax = DungeonData.Hero.getMaxLevel(true);
            int valueNewLevel = hero.getLevel(false);
            int valueStart;

            // The starting level is derived from the hero's experience before this run. The bar
            // then animates exactly as a ship task does, from progressPercent(-heroExp) to
            // progressPercent(0).
            valueStart = DungeonData.Hero.levelForExp(hero.getExp() - loot.heroExp);

            ProgrBarCircle progrFull = (ProgrBarCircle) contentLayout.findViewById(ViewIds.progrHeroLvl);
            GuildDlg.initProgrLvl(activity, progrFull, 3, -8335232, -3092272);
            final ProgrBarCircle progrLvl = progrFull;

            aniProgrEx(progrLvl, loot.heroExp, valueStart, valueNewLevel, valueMax,
                    hero.progressPercent(-loot.heroExp),
                    hero.progressPercent(0));

            // Dungeon loot gets its own 5-column grid, plus a hint that ends with a potion icon
            // and the loot price.
            if (loot.dngLoot!=null) {
                contentLayout.findViewById(ViewIds.layoutDungeonLoot).setVisibility(View.VISIBLE);
                CorrectGridView lootDngGrid = (CorrectGridView)
                        contentLayout.findViewById(ViewIds.gridDungeonLoot);
                GuildDlg.GuildAdapter adapterLoot = new GuildDlg.GuildAdapter(activity, loot.dngLoot,
                        GuildDlg.GuildAdapter.ItemGridMode.LOOT, itemClickListener);
                lootDngGrid.setAdapter(adapterLoot);
                GuildDlg.setupGrid(lootDngGrid, 5);

                TextView textHint = (TextView) contentLayout.findViewById(ViewIds.textDungeonLootHint);
                String hintStr = activity.getString(StringIds.dungeonLootHint);
                ssb = new SpannableStringBuilder(hintStr);
                ssb.append("\n\n");
                int sizeIco = (int) (20 * density);
                Spanut.appendIconAligned(activity, ssb, DrawableRes.icoPotion, sizeIco, 0, 0);
                ssb.append(" " + activity.getString(StringIds.price) +
                        UApp.getDelim(true) + loot.lootPrice);
                textHint.setText(ssb);
            }

            contentLayout.findViewById(ViewIds.layoutTierInfo).setVisibility(View.VISIBLE);
            // Builds up to three blocks separated by new lines: orb found, new highest tier and
            // target tier reached. Each block ends with a tier icon and tier text, and tiers of 15
            // or more use the yellow icon set.
            if (loot.orbTier != -1 || loot.maxTier != -1) {
                ssb = new SpannableStringBuilder();
                int sizeIco = (int) (30 * density);
                if (loot.orbTier != -1) {
                    //found orb of tier ..
                    boolean showYellowOrb = loot.orbTier >= 15;
                    ssb.append(activity.getString(StringIds.orbFound) + "\n");
                    Spanut.appendIconFiltered(activity, ssb, showYellowOrb ? DrawableRes.icoOrbYellow : DrawableRes.icoOrb,
                            sizeIco, 0, Guild.filterForTier(loot.orbTier));
                    ssb.append(" " + DungeonData.tierText(loot.orbTier));
                }
                if (loot.maxTier != -1) {
                    //new highest tier
                    if (ssb.length()>0) ssb.append("\n");
                    boolean showYellowOrb = loot.maxTier >= 15;
                    ssb.append(activity.getString(StringIds.newHighestTier) + "\n");
                    PorterDuffColorFilter redFilter = Guild.filterForTier(loot.maxTier);
                    // For a new highest tier at 15 or more, the base icon is drawn unfiltered
                    // while the top icon always takes the tier filter.
                    Spanut.appendIconFiltered(activity, ssb, showYellowOrb ? DrawableRes.icoTierBaseYellow : DrawableRes.icoTierBase,
                            sizeIco, 0, showYellowOrb ? null : redFilter);
                    Spanut.appendIconFiltered(activity, ssb, showYellowOrb ? DrawableRes.icoTierYellow : DrawableRes.icoTier,
                            sizeIco, 0, redFilter);
                    ssb.append(" " + DungeonData.tierText(loot.maxTier));
                }
                if (loot.targetTier != -1) {
                    if (ssb.length()>0) ssb.append("\n");
                    boolean showYellowOrb = loot.targetTier >= 15;
                    ssb.append(activity.getString(StringIds.targetTierReached) + "\n");
                    PorterDuffColorFilter filter = Guild.filterForTier(loot.targetTier);
                    Spanut.appendIconFiltered(activity, ssb, showYellowOrb ? DrawableRes.icoTierYellow : DrawableRes.icoTier,
                            sizeIco, 0, filter);
                    ssb.append(" " + DungeonData.tierText(loot.targetTier));
                }
            } else
                ssb = null;

            if (loot.farmCost!=null && !loot.farmCost.items.isEmpty()) {
                // A blank line separates the farm cost from the tier text only when that text is
                // non-empty.
                if (ssb != null) {
                    if (ssb.length() > 0)
                        ssb.append("\n\n");
                } else
                    ssb = new SpannableStringBuilder();

                ssb.append(activity.getString(StringIds.farmCost));
                LinearLayout row = (LinearLayout)
                        contentLayout.findViewById(ViewIds.layoutFarmCost);
                row.setVisibility(View.VISIBLE);
                int supColor = activity.getResources().getColor(ColorRes.guildText);
                // The cost amounts go into their own row as labels; only the heading goes into the
                // text, and each label is recoloured to the guild text colour.
                for (int i=0; i< loot.farmCost.items.size(); i++) {
                    Guild.Item item = loot.farmCost.items.get(i);
                    TextView label = GuildDlg.addCostLabel(inflater, density, row, i, item.desc.id,
                            item.getCount(), true, false);
                    label.setTextColor(supColor);
                }
            }

            // The tier/cost text view stays hidden unless one of the blocks above produced text.
            if (ssb != null) {
                TextView textTierOrbs = (TextView)
                        contentLayout.findViewById(ViewIds.textTierOrbs);
                textTierOrbs.setText(ssb);
                textTierOrbs.setVisibility(View.VISIBLE);
            }
        }
        // Quests of type 3 are added in a first pass so they appear above all other quests in the
        // container. A type-3 quest also shows the quest item's icon when it matches the quest's
        // last condition.
        if (fShowRew)
            for (Guild.QuestLoot q : loot.questRewards) {
                if (q.quest.type == 3) {
                    View qv = GuildDlg
                            .addQuestView(activity, null, this, inflater,
                                    density, rewardContainer, q.quest,
                                    q, false, false, null);
                    if (q.quest.matchesLastCondition(loot.questItemId)) {
                        ImageView imageQuest = (ImageView) qv
                                .findViewById(ViewIds.imageQuestItem);
                        imageQuest
                                .setImageResource(Guild.itmDescMap
                                        .get(loot.questItemId).icoId);
                        imageQuest.setVisibility(View.VISIBLE);
                    }
                }
            }

        // Second pass: every quest that is not type 3, added after the type-3 views.
        if (fShowRew)
            for (Guild.QuestLoot q : loot.questRewards) {
                if (q.quest.type != 3) {
                    GuildDlg.addQuestView(activity, null, this, inflater,
                            density, rewardContainer, q.quest, q,
                            false, false, null);
                }
            }

        if (fNewLevel) {
            StringBuilder sbCamps = new StringBuilder();
            // The camps section is shown only when camps for the current guild level were
            // appended, and the heading is inserted in front of them.
            Guild.inst.appendNewCamps(Guild.inst.getLvl(), activity, sbCamps);
            if (sbCamps.length() != 0) {
                contentLayout.findViewById(ViewIds.layoutCamps)
                        .setVisibility(View.VISIBLE);
                sbCamps.insert(0, activity.getString(StringIds.newCamps));
                TextView textCamps = (TextView) contentLayout
                        .findViewById(ViewIds.textCamps);
                textCamps.setText(sbCamps);
            }
        }

        // Icon size of 20 dp in pixels, shared by the bonus and dungeon-stat lines.
        int ii = (int) (20 * density);
        {
            anchorView = contentLayout.findViewById(ViewIds.layoutStats);
            // The bonus text is shown only when there is a bonus or a penalty. Each positive bonus
            // adds one line, and everything after the label is scaled to 0.9 at the end while the
            // label keeps full size. The class and item lines are skipped when no description is
            // found.
            if (loot.getBonusTotal() > 0 || loot.penalty > 0) {
                anchorView.setVisibility(View.VISIBLE);
                TextView textStats = (TextView) contentLayout.findViewById(ViewIds.textStats);
                String label = activity.getString(StringIds.bonuses) + stextDelim;

                SpannableStringBuilder ssb = new SpannableStringBuilder(label);
                int labelSize = ssb.length();
                if (loot.classBonus > 0) {
                    Guild.CLS_DESC cd = Guild.getPlayerClassDesc(loot.playerClass);
                    if (cd != null)
                        ssb.append("\n" + activity.getString(cd.baseAgi) + scash + loot.classBonus);
                }
                if (loot.skillBonus > 0)
                    ssb.append("\n" + activity.getString(Guild.inst.playerSkills[5].nameId)
                            + scash + loot.skillBonus);
                if (loot.petBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoPet, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.pet) + scash + loot.petBonus);
                }
                if (loot.companionBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoCompanion, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.companion) + scash + loot.companionBonus);
                }
                if (loot.guildBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoGuild, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.guildBonus) + scash + loot.guildBonus);
                }
                if (loot.eventBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoEvent, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.eventBonus) + scash + loot.eventBonus);
                }
                if (loot.itemBonus > 0) {
                    Guild.ITM_DESC cd = Guild.itmDescMap.get(loot.bonusItemId);
                    if (cd != null) {
                        ssb.append("\n");
                        Spanut.appendIcon(activity, ssb, cd.icoId, ii, 0);
                        ssb.append(" " + cd.getShortName(activity,false) + scash + loot.itemBonus);
                    }
                }
                if (loot.penalty > 0) {
                    ssb.append("\n");
                    // A newline scaled to half size adds a short gap before the penalty line.
                    Spanut.appendScaled(ssb, "\n", 0.5f, false);
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoPenalty, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.penalty)+scash);
                    int colorRed = activity.getResources().getColor(ColorRes.guildRed);
                    // The percentage is floor(ratio × 100) clamped to 0–100. For example, 0.257
                    // gives 25% and 1.3 gives 100%.
                    Spanut.appendColored(ssb, "-"+loot.penalty + " (" + Util.clamp((int)Math.floor(loot.penaltyRatio * 100), 0, 100) + "%)",
                            colorRed);
                    ssb.append("\n");
                    Spanut.appendScaled(ssb, " (" + activity.getString(StringIds.penaltyHint) + ")", 0.85f, false);
                }
                ssb.setSpan(new RelativeSizeSpan(0.9f), labelSize, ssb.length(),
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textStats.setText(ssb);
            }
        }

        if (loot.ratingBonus > 0) {
            contentLayout.findViewById(ViewIds.layoutRatingBonus).setVisibility(View.VISIBLE);
            TextView progRatingText = (TextView) contentLayout
                    .findViewById(ViewIds.textRatingBonus);
            progRatingText.setText(activity.getString(StringIds.ratingBonus)
                    + scash + loot.ratingBonus);
        }

        // The dungeon experience and its four bonuses are summed, and the section is hidden when
        // the sum is zero or less. For example, dngExp 40, item 5 and guild 10 show "40 (55)"
        // followed by the item and guild lines.
        int dungeonStats = loot.dngExp;
        dungeonStats += loot.dngItemBonus + loot.dngClassBonus;
        dungeonStats += loot.dngGuildBonus + loot.dngHeroBonus;
        boolean fDungeonStats = dungeonStats > 0;
        dungeonStatsContainer = (ViewGroup) contentLayout.findViewById(ViewIds.layoutDungeonStats);
        dungeonStatsContainer.setVisibility(fDungeonStats ? View.VISIBLE : View.GONE);
        if (fDungeonStats) {
            TextView textDungeonStats = (TextView) contentLayout.findViewById(ViewIds.textDungeonStats);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            Spanut.appendIcon(activity, ssb, DrawableRes.icoDungeon, ii, 0);
            ssb.append(" " + activity.getString(StringIds.dungeonExp) + scash + loot.dngExp);
            if (dungeonStats > loot.dngExp) {
                ssb.append(" (" + dungeonStats + ")");
                if (loot.dngClassBonus > 0) {
                    Guild.CLS_DESC cd = Guild.getPlayerClassDesc(loot.playerClass);
                    if (cd!=null)
                        ssb.append("\n" + activity.getString(cd.baseAgi) + scash + loot.dngClassBonus);
                }
                if (loot.dngHeroBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoHero, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.heroBonus) + scash +loot.dngHeroBonus);
                }
                if (loot.dngGuildBonus > 0) {
                    ssb.append("\n");
                    Spanut.appendIcon(activity, ssb, DrawableRes.icoGuild, ii, 0);
                    ssb.append(" " + activity.getString(StringIds.guildBonus) + scash + loot.dngGuildBonus);
                }
                if (loot.dngItemBonus > 0) {
                    Guild.ITM_DESC cd = Guild.itmDescMap.get(loot.bonusItemId);
                    if (cd != null) {
                        ssb.append("\n");
                        Spanut.appendIcon(activity, ssb, cd.icoId, ii, 0);
                        ssb.append(" " + cd.getShortName(activity,false) + scash + loot.dngItemBonus);
                    }
                }
            }
            // The progress fraction is shown only when a maximum is known.
            if (loot.dngProgressMax > 0)
                ssb.append("\n" + "(" + loot.dngProgress
                        + " / " + loot.dngProgressMax + ")");
            textDungeonStats.setText(ssb);
            // The button appears only in puzzle mode while a current dungeon exists; it sets
            // bGotoDungeon and then dismisses, so the caller's listener sees the flag.
            boolean fGotoDungeon = fPuzzle && Guild.inst.curDungeon!=null;
            View btnGotoDungeon = contentLayout.findViewById(ViewIds.btnGotoDungeon);
            btnGotoDungeon.setVisibility(fGotoDungeon ? View.VISIBLE : View.GONE);
            if (fGotoDungeon)
                btnGotoDungeon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bGotoDungeon = true;
                        dialog.dismiss();
                    }
                });
        }


        mosaicContainer = (ViewGroup) contentLayout.findViewById(ViewIds.layoutMosaic);
        mosaicHolder = (ViewGroup) contentLayout.findViewById(ViewIds.layoutMosaicHolder);
        mosaicView = (GuildMosaicView) contentLayout.findViewById(ViewIds.mosaicView);

        //check if available
        int countNW = loot.inventory.getItemCount(3);
        if (puzzleMode) {
            // Clearing puzzleMode hides the mosaic and disables the fullscreen mosaic. That
            // happens when the picture's mosaic is full with no pieces and countNW is zero, or
            // when getCaravanSpec finds nothing for the picture.
            boolean hasPiece = Guild.isMosaicFull(imprintNew.picId) && imprintNew.pieces==0 && countNW==0;
            if (hasPiece || Guild.getCaravanSpec(imprintNew.picId, true) == null) {
                puzzleMode = false;
            }
        }

        mosaicContainer.setVisibility(puzzleMode ? View.VISIBLE: View.GONE);

        if (puzzleMode) {
            View vtext = contentLayout.findViewById(ViewIds.textMosaicNew);
            vtext.setVisibility(loot.mosaicNew ? View.VISIBLE: View.GONE);
            // The mosaic is given the guild coins, the picture id (passed twice), the piece count
            // and countNW; setAniVisParent is given the loot scroll view.
            mosaicView.setMosaic(Guild.inst.coins, imprintNew.picId, imprintNew.picId, imprintNew.pieces, countNW);
            mosaicView.setOnClickListener(mosaicClickListener);
            mosaicView.setAniVisParent(contentLayout.findViewById(ViewIds.scrollLoot));

            if (countNW>0)
                UApp.inst.setPrefInt("GU_SHOW_MOSAIC_IND", -1);
        }

        // The column switch is installed only in puzzle mode, and only when at least one of the
        // movable sections is in use.
        if (fPuzzle && (puzzleMode|| fShowRating||fDungeonStats||fShowRew)) {
            final boolean fPuzzleFin = fPuzzle;
            //switch between one-column and two-column layout
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // lastWidth and lastHeight skip layout passes where the visible frame did not
                // change. horz is the arrangement now in use, and no view moves until the computed
                // arrangement differs from it.
                int lastWidth, lastHeight;
                boolean horz = false;

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    contentLayout.getWindowVisibleDisplayFrame(r);
                    int w = r.width();
                    int h = r.height();
                    if (w==0 || h==0) return;
                    if (w!=lastWidth || h!=lastHeight) {
                        int colRightMinWpx = (int) activity.getResources().getDimension(DimenRes.lootColMinWidth);
                        int colLeftMinWpx = (int) activity.getResources().getDimension(DimenRes.lootColMinWidth);
                        int parentPaddingWpx = (int) activity.getResources().getDimension(DimenRes.lootParentPadding);
                        int colSpaceWpx = (int) activity.getResources().getDimension(DimenRes.lootColSpace);
                        // Two columns are used only in landscape, and only when the width fits
                        // both minimum columns, two paddings and three gaps. Example: columns 300,
                        // padding 16 and gap 8 need 656 px, so an 800×480 frame switches.
                        boolean horzNew = w>h && w >= colLeftMinWpx + colRightMinWpx + parentPaddingWpx*2 + colSpaceWpx*3;
                        if (horz!=horzNew) {
                            horz = horzNew;
                            ViewGroup parent = (LinearLayout) contentLayout.findViewById(ViewIds.layoutColumnLeft);
                            ViewGroup rightPanel = (LinearLayout) contentLayout.findViewById(ViewIds.layoutColumnRight);
                            rightPanel.setVisibility(horzNew ? View.VISIBLE : View.GONE);
                            ((ViewGroup) dungeonStatsContainer.getParent()).removeView(dungeonStatsContainer);
                            ((ViewGroup) ratingContainer.getParent()).removeView(ratingContainer);
                            if (fPuzzleFin)
                                ((ViewGroup) rewardContainer.getParent()).removeView(rewardContainer);

                            ((ViewGroup) mosaicContainer.getParent()).removeView(mosaicContainer);
                            // Going back to one column: dungeon stats go right after the bonus
                            // stats view, rating goes right after the loot grid, rewards go
                            // directly after rating, and the mosaic goes last. An anchor that is
                            // not found leaves id at -1, which appends at the end.
                            if (!horzNew) {
                                int id = -1;
                                for (int i=0; i<parent.getChildCount();i++)
                                    if (parent.getChildAt(i)==anchorView) {
                                        id = i + 1; break;
                                    }
                                parent.addView(dungeonStatsContainer, id);
                                id = -1;
                                for (int i=0; i<parent.getChildCount();i++)
                                    if (parent.getChildAt(i)==lootGrid) {
                                        id = i + 1; break;
                                    }
                                parent.addView(ratingContainer, id);
                                if (fPuzzleFin) {
                                    if (id!=-1) id++;
                                    parent.addView(rewardContainer, id);
                                }

                                parent.addView(mosaicContainer);
                            } else {
                                // In two columns the right panel is filled in the order mosaic,
                                // dungeon stats, rating, rewards.
                                rightPanel.addView(mosaicContainer);
                                rightPanel.addView(dungeonStatsContainer);
                                rightPanel.addView(ratingContainer);
                                if (fPuzzleFin)
                                    rightPanel.addView(rewardContainer);
                            }
                        }
                        lastWidth = w;
                        lastHeight = h;
                    }
                }
            };
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // The dialog is configured before its content is set, and fullscreen is applied after the
        // content is set.
        DialogUtil.setupDialog(dialog, true);

        dialog.setContentView(contentLayout);
        if (fullScreen) {
            DialogUtil.setFullScreen(dialog);
        }
        // Paired with UApp.inst.onDlgHide in the dismiss listener.
        UApp.inst.onDlgShow(activity);
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The layout listener is removed only while the observer is still alive. The
                // caller's listener runs before the dialog field is cleared, and nulling that
                // field stops any pending delayed progress update.
                if (layoutListener!=null && contentLayout.getViewTreeObserver().isAlive())
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                if (player != null) {
                    player.release();
                    player = null;
                }
                mosaicView.onDismiss();

                if (oda != null)
                    oda.onDismiss(GuildDlgLoot.this.dialog);
                GuildDlgLoot.this.dialog = null;
                UApp.inst.onDlgHide();
            }
        });

        // The level-up sound starts just before the dialog is shown, and only in new-level mode.
        if (fNewLevel) {
           playSound(SoundIds.newLevel);
        }

        dialog.show();

        //re-layout the content once the dialog is shown
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the dialog's first layout pass, forcing the left column
                // to measure again inside the window.
                View layout = contentLayout == null ? null : contentLayout.findViewById(ViewIds.layoutColumnLeft);
                if (layout != null)
                    layout.requestLayout();
            }
        });

    }
}
