package unnamed;

import com.mimeno.jcross.GA;

/**
 * Runs the editor's solve check (HintFinder.solve) off the UI thread; the result goes back on the
 * UI thread: the progress dialog is closed, the code is mapped (-3 -> 0, 2 -> 2, 1 with detail
 * 1..5 -> 3..7, anything else 1), rated by Grid.analyze and handed to the callback.
 */
public class SolverThread extends Thread {
    final GA game;
    final HintFinder ws;
    /** Editing mode was entered for the run (GA.solve(true)). */
    final boolean editing;
    final SolveCallback callback;

    public SolverThread(GA game, HintFinder ws, boolean editing, SolveCallback callback) {
        this.game = game;
        this.ws = ws;
        this.editing = editing;
        this.callback = callback;
    }

    @Override
    public void run() {
        ws.solve();
        game.runOnUiThread(this::finish);
    }

    public static int mapResult(HintFinder ws) {
        if (ws.resultType == -3) return 0;
        if (ws.resultType == 2) return 2;
        if (ws.resultType == 1) {
            switch (ws.resultDetail) {
                case 1: return 3;
                case 2: return 4;
                case 3: return 5;
                case 4: return 6;
                case 5: return 7;
                default: return 1;
            }
        }
        return 1;
    }

    void finish() {
        if (game.boardView == null) return;
        game.getHandler().removeCallbacks(game.hideToolbarTask);
        if (game.dialog != null) {
            game.dialog.setOnDismissListener(null);
            game.dialog.dismiss();
            game.dialog = null;
        }
        int code = mapResult(ws);
        PuzzleInfo info = new PuzzleInfo();
        if (ws.solution != null && (code == 4 || code == 5)) {
            code = Grid.analyze(ws.grid, ws.solution, code, info);
        }
        game.gameState2.setActive(true);
        if (callback != null) callback.showSolveResult(ws, code, info);
    }
}
