/*
 * Queued by the reward dialog's dismiss listener through GameDialogs.runOnUi. It requests a list
 * restart only if the user dismissed that dialog, and always resets the level UI.
 */
package com.mimeno.jcross.g;

// Runs after the reward dialog has been closed.
class DismissTask implements Runnable {

    final ResultDismissListener listener;

    DismissTask(ResultDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ResultDismissListener dismissListener = listener;
        if (dismissListener.rewardDialog.dismissedByUser) {
            GameListActivity.restartRequested = true;
        }

        dismissListener.dismissListener.showResult.game.resetLevelUi(false);
    }
}
