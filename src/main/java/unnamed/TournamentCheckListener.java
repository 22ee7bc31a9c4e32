package unnamed;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageHall;

/**
 * The guild hall's "take part in the tournament" box (pref GUILD_TOURNAMENT; the UApp version names it TournamentToggle).
 * Leaving is always saved; joining needs an account: when signed out the box goes back off and the sign-in
 * dialog opens, and a successful sign-in (MultiTypeHolder's login answer) checks it.
 */
public final class TournamentCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final PageHall page;
    public final CheckBox checkBox;
    /** true while the box is changed from code, so the change is not taken as the user's */
    public boolean suppressEvents;

    public TournamentCheckListener(PageHall page, CheckBox checkBox) {
        this.page = page;
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (suppressEvents || page.isDetached()) {
            return;
        }
        if (!isChecked || HermeticOverrides.isLoggedIn()) {
            UApp.instance.putBoolean("GUILD_TOURNAMENT", isChecked);
            // joining sets the guild's tournament scoring mode 0 (as the UApp version's TournamentToggle does)
            if (isChecked) {
                BoardState.instance.setMode(0);
            }
            return;
        }
        suppressEvents = true;
        checkBox.setChecked(false);
        suppressEvents = false;
        HermeticOverrides.startPublish(page.activity, UApp.instance.getAccount(), new MultiTypeHolder(1, this));
    }
}
