package unnamed;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;

/**
 * Five seconds into a puzzle (kind 8): the puzzle counts as started (pref started_puzzle holds its
 * map id), which the library uses to reopen it.
 */
public final class ListAdapterHolder implements Runnable {
    public final int kind;
    public final GA game;
    public final String mapId;
    public final boolean flag;

    public ListAdapterHolder(int kind, GA game, String mapId, boolean flag) {
        this.kind = kind;
        this.game = game;
        this.mapId = mapId;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (game.boardView == null || game.isFinishing()) return;
        UApp.instance.putString("started_puzzle", mapId);
    }
}
