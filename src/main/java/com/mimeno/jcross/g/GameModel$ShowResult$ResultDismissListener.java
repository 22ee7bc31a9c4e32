package com.mimeno.jcross.g;

import android.content.DialogInterface;

import com.mimeno.jcross.g.GameDialogs;
import com.mimeno.jcross.rewards.RewardDialog;

// Listener for the reward dialog shown after the result dialog.
class ResultDismissListener implements DialogInterface.OnDismissListener {

    final DialogDismissListener dismissListener;
    /** The reward dialog being shown. */
    final RewardDialog rewardDialog;

    ResultDismissListener(DialogDismissListener dismissListener, RewardDialog rewardDialog) {
        this.dismissListener = dismissListener;
        this.rewardDialog = rewardDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The follow-up goes through GameDialogs.runOnUi instead of running inside this callback;
        // DismissTask reads rewardDialog's dismissedByUser.
        GameDialogs.runOnUi(dismissListener.showResult.game, new DismissTask(this));
    }
}
