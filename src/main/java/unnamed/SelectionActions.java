package unnamed;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Downloads the maps of the puzzles shown as avatars (the UApp version names it AvatarController): visible avatar
 * views ask for their puzzle with select/update/setState, refresh/apply schedules one request 400 ms later
 * (TaskRunnable2 kind 13 asks the listeners, then sends at most 25 ids; SelectionCallback stores the maps),
 * and the listeners (ActionModeListener) hear when a round starts and when its maps arrived.
 * One object serves under the names instance, shared and DEFAULT.
 */
public final class SelectionActions {
    public static final SelectionActions instance = new SelectionActions();
    public static final SelectionActions shared = instance;
    public static final SelectionActions DEFAULT = instance;

    /** listeners as weak keys: one nobody else holds drops out without removeListener */
    public final WeakHashMap listeners = new WeakHashMap();
    /** the puzzles asked for in this round */
    public final ArrayList selection = new ArrayList();
    /** the smallest priority asked for since the last round (9: none) */
    public int priority = 9;
    /** a round is scheduled */
    public boolean pending;
    /** the request in flight, or null */
    public NetTask task;
    public final TaskRunnable2 runner = new TaskRunnable2(13, this);

    public void addListener(ActionModeListener listener) {
        listeners.put(listener, null);
    }

    public void register(ActionModeListener listener) {
        addListener(listener);
    }

    public void removeListener(ActionModeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void remove(ActionModeListener listener) {
        removeListener(listener);
    }

    /** Asks for the map of puzzle in this round; a smaller priority number is more urgent. */
    public void select(LibraryPuzzle puzzle, int priority) {
        if (puzzle == null || selection.contains(puzzle)) {
            return;
        }
        selection.add(puzzle);
        if (this.priority > priority) {
            this.priority = priority;
        }
    }

    public void update(LibraryPuzzle puzzle, int priority) {
        select(puzzle, priority);
    }

    public void setState(LibraryPuzzle puzzle, int priority) {
        select(puzzle, priority);
    }

    /** Schedules a round in 400 ms, unless one is scheduled; while a request runs, the round waits for it. */
    public void refresh() {
        if (pending) {
            return;
        }
        pending = true;
        if (task == null) {
            com.mimeno.jcross.UApp.instance.mainHandler.postDelayed(runner, 400);
        }
    }

    public void apply() {
        refresh();
    }

    /** Drops a scheduled round. */
    public void cancelScheduled() {
        com.mimeno.jcross.UApp.instance.mainHandler.removeCallbacks(runner);
        pending = false;
    }

    /** Tells every listener that a round ended: finished is true when all its maps were stored. */
    public void notifyFinished(boolean finished, ArrayList batch) {
        for (Object listener : new ArrayList(listeners.keySet())) {
            ((ActionModeListener) listener).updateAvatar(this, false, finished, batch);
        }
    }
}
