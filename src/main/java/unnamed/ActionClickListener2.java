/*
 * Click listener whose action code, fixed at construction, picks one effect per click. The effects
 * are recording that a hint was shown, clearing a stored counter, forwarding the click to the
 * view's grandparent, switching analytics off or on, resetting the guild game, or stripping type
 * bits from every game in the puzzle library. Codes with no case of their own do nothing.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;

    private final void ignoreClick(View v) {
    }

    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                UApp.instance.putBooleanPref("STYLUS_HINT_SHOWN", true);
                return;
            case 1:
                UApp.instance.putBooleanPref("GAME_ERASER_HINT_SHOWN", true);
                return;
            case 2:
                UApp.instance.removePref("OPENGL_CRASHED_N");
                return;
            case 3:
                // Assumes v has a parent and a grandparent and that the grandparent is a View;
                // otherwise the null parent or the cast throws.
                ViewParent viewParent = v.getParent();
                ((View) viewParent.getParent()).performClick();
                return;
            case 4:
                int page = MA.pendingPage;
                return;
            case 5:
                MainActivity.setAnalyticsEnabled(false);
                return;
            case 6:
                MainActivity.setAnalyticsEnabled(true);
                return;
            case 7: {
                Game2 game = Game2.instance;
                // restart clears the guild (timers included); runUpdate then saves it
                game.restart(false);
                game.runUpdate();
                // The reset time is written only after restart and runUpdate have returned, and
                // the save, event and achievement recalculation follow it.
                UApp.instance.putLongPref("GUILD_LAST_RESET_TIME", System.currentTimeMillis());
                UApp.instance.library.runSaveTask(true, false, true, -5);
                UApp.instance.trackEvent("gu_reset");
                Achievements.recalculateAll(null);
                return;
            }
            case 8: {
                PuzzleLibrary library = UApp.instance.library;
                int total = 0;

                // Walks the cells of every folder and skips cells whose type bits are already 0,
                // so total counts only the games actually changed.
                for (Object folder : library.catList) {
                    for (Object cell : ((FolderItem2) folder).cells) {
                        BaseGame game = (BaseGame) cell;
                        if (game.getTypeBits() == 0) continue;
                        // Only standard games lose their saves; other games keep them but still
                        // have their type bits cleared.
                        if (game.isStandard()) {
                            game.deleteSaves();
                        }

                        game.setTypeBits(0);
                        // Sets bit 5 (value 32) of packedFlags on each changed game and leaves its
                        // other flags as they were.
                        game.packedFlags |= 1 << 5;
                        ++total;
                    }
                }

                // Achievements and this save run only when at least one game changed; a total of 0
                // skips both.
                if (total > 0) {
                    Achievements.recalculateAll(null);
                    library.runSaveTask(false, false, false, -5);
                }

                // This second save always runs, even when nothing changed, and uses different
                // flags from the conditional one above.
                UApp.instance.library.runSaveTask(true, false, true, -5);

                UApp.instance.removePref("started_puzzle");
                UApp.instance.removePref("CONTINUE_PUZZLE");
                PrefsActivity.active = true;
                return;
            }
            default:
                return;
        }
    }

    public ActionClickListener2(int action) {
        this.action = action;
    }

    public ActionClickListener2(CloudSyncActivity activity, int action) {
        this.action = action;
    }
}
