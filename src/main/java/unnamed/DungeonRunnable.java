package unnamed;

import com.mimeno.jcross.d.DungameView;

/** A delayed task on the dungeon view; 3 runs 5 s after the view is built and refreshes it. */
public class DungeonRunnable implements Runnable {
    public final DungameView view;
    public final int kind;

    public DungeonRunnable(DungameView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (view.controller != null) {
            view.refresh(true, true);
        }
    }
}
