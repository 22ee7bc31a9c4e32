/*
 * Handles the tournament checkbox: unchecking, or checking while logged in, saves the preference,
 * and a check also sets scoring mode 0. Checking while logged out reverts the box and starts the
 * login upload, and TournamentCallback completes the join.
 */
package com.mimeno.jcross.g;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mimeno.jcross.AccountFlow;
import com.mimeno.jcross.UApp;

import app.gfx.Logger;

class TournamentToggle implements CompoundButton.OnCheckedChangeListener {
    final PageHall page;
    final CheckBox box;
    /**
     * Set only around programmatic setChecked calls so onCheckedChanged ignores them.
     */
    boolean updating;

    TournamentToggle(PageHall page, CheckBox checkBox) {
        this.page = page;
        this.box = checkBox;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes after the page is detached are dropped.
        if (!this.updating && !this.page.isDetached()) {
            if (!isChecked || AccountFlow.isLoggedIn()) {
                Logger.log("tourn_in: " + isChecked);
                UApp.instance.putBooleanPref("GUILD_TOURNAMENT", isChecked);
                if (isChecked) {
                    GameState.scoring.setMode(0);
                    return;
                }
                return;
            }
            // Joining needs a login first; re-checked once it succeeds
            this.updating = true;
            this.box.setChecked(false);
            this.updating = false;
            AccountFlow.startUpload(this.page.activity, UApp.instance.getProfileStore(), new TournamentCallback(this));
        }
    }
}
