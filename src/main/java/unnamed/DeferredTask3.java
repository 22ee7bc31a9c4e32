/*
 * A Runnable whose type code, set by the constructor used, picks one of four deferred actions on
 * its two stored objects. Type 0 finishes a board turn for an actor, 1 saves filter settings and
 * navigates, 2 opens a puzzle, and any other code, as the lifecycle constructor sets, calls e on
 * the lifecycle with the observer. The flag field changes what types 0 and 1 do, is passed on by
 * type 2, and for the lifecycle action records that the call has already been made.
 */
package unnamed;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

public final class DeferredTask3 implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public boolean flag;

    public DeferredTask3(androidx.lifecycle.a lifecycle, LifecycleEventKind observer) {
        this.type = 3;
        // Throws NullPointerException here when observer is null, before any field is set.
        observer.getClass();
        this.first = lifecycle;
        this.second = observer;
    }

    @Override
    public final void run() {
        int t = this.type;
        Object second = this.second;
        Object first = this.first;
        switch (t) {
            case 0: {
                Actor actor = (Actor) first;
                BoardController vw = (BoardController) second;
                // With no game attached the task does nothing at all, not even restarting the
                // timer.
                if (vw.game != null) {
                    vw.resetTurnState();
                    if (this.flag) {
                        // While the actor is still on the map, it is drawn attacking, removed,
                        // and the timer restarted (as without a speech). When it left the map
                        // during the speech, nothing more happens here.
                        if (!vw.game.isNotInMap(actor)) {
                            vw.drawAttackEffect(actor, null);
                            vw.removeUnit(actor);
                            vw.resetTimer(350);
                        }
                    } else {
                        vw.resetTimer(350);
                    }
                }
                return;
            }
            case 1: {
                MA activity = (MA) second;
                FilterSettingsBinder binder = (FilterSettingsBinder) first;
                binder.saveSettings(true);
                // With flag set, the activity moves to page 2 only when settings differ from
                // savedSettings after saving; otherwise nothing navigates.
                if (this.flag) {
                    if (binder.settings.differsFrom(binder.savedSettings)) {
                        int i = MA.pendingPage;
                        activity.navigateTo(2, null, 2);
                    }
                } else {
                    // An active filter whose settings are back to default is unpinned both in
                    // memory and in the persisted FILTER_PINNED preference.
                    if (activity.active && binder.settings.isDefault()) {
                        activity.active = false;
                        UApp.settingsStore.putBoolean("FILTER_PINNED", false);
                    }
                    if (CommonUtils.isNullOrEmpty(binder.settings.nameQuery) && CommonUtils.isNullOrEmpty(binder.settings.authorQuery) && activity.active && activity.isInteractive()) {
                        activity.navigateTo(activity.currentFilterIndex, null, 2);
                    } else {
                        activity.navigateTo(14, null, 5);
                    }
                }
                return;
            }
            case 2: {
                MA activity = (MA) second;
                BaseGame game = (BaseGame) first;
                boolean flag = this.flag;
                int i = MA.pendingPage;
                activity.startPuzzleActivity(game, flag, true);
                return;
            }
            default:
                // The flag makes the lifecycle call happen at most once, even if run is invoked
                // again.
                if (!this.flag) {
                    ((androidx.lifecycle.a) first).e((LifecycleEventKind) second);
                    this.flag = true;
                }
                return;
        }
    }

    /**
     * The type is left to the caller, so this constructor serves types 1 and 2 or any other code.
     */
    public DeferredTask3(MA mapsActivity, Object fo, boolean flag, int t) {
        this.type = t;
        this.second = mapsActivity;
        this.first = fo;
        this.flag = flag;
    }

    public DeferredTask3(BoardController vw, boolean flag, Actor actor) {
        this.type = 0;
        this.second = vw;
        this.flag = flag;
        this.first = actor;
    }
}
