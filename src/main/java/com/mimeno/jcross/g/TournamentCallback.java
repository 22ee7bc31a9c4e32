/*
 * Finishes a tournament join after login. On success it checks the box, stores the preference and
 * sets scoring mode 0; a failed login leaves the box unchecked.
 */
package com.mimeno.jcross.g;

import com.mimeno.jcross.AccountFlow;
import com.mimeno.jcross.UApp;

class TournamentCallback implements AccountFlow.LoginCallback {
    final TournamentToggle toggle;

    TournamentCallback(TournamentToggle toggle) {
        this.toggle = toggle;
    }

    public void onResult(boolean success) {
        if (success) {
            // Raising the shared flag keeps the toggle's listener from acting on this check.
            this.toggle.updating = true;
            this.toggle.box.setChecked(true);
            this.toggle.updating = false;
            UApp.instance.putBooleanPref("GUILD_TOURNAMENT", true);
            GameState.scoring.setMode(0);
        }
    }
}
