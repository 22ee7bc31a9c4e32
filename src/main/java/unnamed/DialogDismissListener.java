/*
 * Runs when a dialog closes: detaches its global layout listener and clears the app's current
 * dialog, then either shows the loot dialog with an interstitial ad or leaves the puzzle. The loot
 * path applies only when this listener was given an ad and the board state is joined; an ad stored
 * on the app then takes precedence over this listener's own and is consumed. After the loot dialog
 * opens, an unlock toast appears for each achievement whose bit is set in the menu builder's bits.
 * Otherwise any stored ad is discarded and the game exits the puzzle.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ActionTask host;
    /** host under the name TaskRunnable2 15 reads. */
    public final ActionTask owner;
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public final View anchorView;
    public final Dialog2 pendingAd;
    /** The mosaic world of the loot (GuildLootDialog.show's world info). */
    public final GuildWorldInfo pendingAdState;
    public final MenuBuilder adContext;

    public DialogDismissListener(ActionTask task, ViewTreeObserver.OnGlobalLayoutListener listener, View view, Dialog2 dialog, GuildWorldInfo state, MenuBuilder builder) {
        this.host = task;
        this.owner = task;
        this.layoutListener = listener;
        this.anchorView = view;
        this.pendingAd = dialog;
        this.pendingAdState = state;
        this.adContext = builder;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Achievement[] achievements;
        int i;
        GA host = this.host.game;
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = this.layoutListener;
        if (onGlobalLayoutListener != null) {
            View view = this.anchorView;
            // Removing from a dead observer throws IllegalStateException, so removal happens only
            // while the observer is alive.
            if (view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        }
        UApp.instance.currentDialog = null;
        GuildWorldInfo adState = null;
        Dialog2 dialog2 = this.pendingAd;
        if (dialog2 != null && BoardState.instance.joined) {
            UApp uApp = UApp.instance;
            Dialog2 mobileAdsInterstitialAd = (Dialog2) uApp.pendingAd;
            if (mobileAdsInterstitialAd != null) {
                adState = uApp.pendingAdState;
                // The stored ad and its state are cleared once taken, so a later dismissal does
                // not pick them up again.
                uApp.pendingAdState = null;
                uApp.pendingAd = null;
                dialog2 = mobileAdsInterstitialAd;
            } else {
                adState = this.pendingAdState;
            }
            GuildLootDialog guildLootDialog = new GuildLootDialog();
            guildLootDialog.show(host, 1, adState, dialog2, new ClickHandler5(2, this, guildLootDialog, false));
            achievements = Achievements.achievements;
            MenuBuilder menuBuilder = this.adContext;
            AchievementBits achievementBits = (AchievementBits) menuBuilder.bits;
            // With no bits set in either half there is nothing to announce.
            if (achievementBits.lowBits == 0 && achievementBits.highBits == 0) {
                return;
            }
            // Checks the first 88 entries of the achievements table against the bits, in table
            // order.
            for (i = 0; i < 88; i++) {
                achievements = Achievements.achievements;
                Achievement achievement = achievements[i];
                if (achievementBits.isSet(achievement.index)) {
                    Achievements.showUnlockToast(achievement, (Context) menuBuilder.host);
                }
            }
            return;
        }
        UApp uApp2 = UApp.instance;
        // This path drops any stored ad before calling exitPuzzle(false).
        uApp2.pendingAdState = null;
        uApp2.pendingAd = null;
        int[] iArr = GA.ZOOM_LEVELS;
        host.exitPuzzle(false);
    }
}
