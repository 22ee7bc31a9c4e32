package com.mimeno.jcross.g;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mimeno.jcross.rewards.RewardDialog;
import com.mimeno.jcross.rewards.RewardManager;

// Listener called when the result dialog is closed.
class DialogDismissListener implements DialogInterface.OnDismissListener {

    final ShowResult showResult;
    /** A listener we registered on the layout; note that in some cases it may already be dead. */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /** Parent Android View the layout listener was added to. */
    final View rootView;
    /** Reward earned for the puzzle, otherwise null. */
    final RewardManager.CauldronRecipe pendingRecipe;
    final RewardManager.MosaicInfo mosaicInfo;
    final Achievements.AchievementContext achievementContext;

    DialogDismissListener(ShowResult showResult, ViewTreeObserver.OnGlobalLayoutListener layoutListener,
                          View rootView, RewardManager.CauldronRecipe pendingRecipe,
                          RewardManager.MosaicInfo mosaicInfo,
                          Achievements.AchievementContext achievementContext) {
        this.showResult = showResult;
        this.layoutListener = layoutListener;
        this.rootView = rootView;
        this.pendingRecipe = pendingRecipe;
        this.mosaicInfo = mosaicInfo;
        this.achievementContext = achievementContext;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener exists only when rating was enabled, and a dead observer throws on removal,
        // hence both checks.
        if (layoutListener != null && rootView.getViewTreeObserver().isAlive()) {
            // A global layout listener is still active
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Cleared on every dismissal, whether or not a reward dialog follows.
        UApp.instance.pendingGuildProgress = null;
        RewardManager.CauldronRecipe cauldronRecipe = pendingRecipe;
        // A reward dialog follows only when this result earned a recipe and rewards are on;
        // otherwise the level UI is reset directly.
        if (cauldronRecipe != null && RewardManager.scoring.rewardsEnabled) {
            RewardManager.MosaicInfo mi = mosaicInfo;
            RewardManager.CauldronRecipe recipe = cauldronRecipe;
            // Both globals are nulled after being read, so the substitute reward is shown only
            // once.
            if (UApp.instance.pendingLoot != null) {
                // A pending reward replaces the one of this result
                mi = UApp.instance.guildProgress;
                UApp.instance.guildProgress = null;
                recipe = UApp.instance.pendingLoot;
                UApp.instance.pendingLoot = null;
            }
            RewardDialog dialog = new RewardDialog();
            dialog.show(showResult.game, RewardDialog.ResultKind.PUZZLE, mi, recipe,
                    new ResultDismissListener(this, dialog));
            // Achievement toasts appear only on the reward path; the else branch shows none.
            Achievements.showUnlockedToasts(achievementContext);
        }
        else {
            // Cleared here too, so leftover values are not picked up by a later result.
            UApp.instance.guildProgress = null;
            UApp.instance.pendingLoot = null;
            showResult.game.resetLevelUi(false);
        }
    }
}
