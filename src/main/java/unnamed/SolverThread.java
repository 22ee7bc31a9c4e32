package unnamed;

import com.mimeno.jcross.GA;

// Thread that runs the solver and reports back on the UI thread.
// (GA.solve starts it for the editor's solve check: HintFinder.solve on the board's colours.)
public final class SolverThread extends Thread {

    final GA game;
    final HintFinder task;
    /** If true, the board is not redrawn afterwards. */
    final boolean quiet;
    /** Called when the task has finished. */
    final SolveCallback callback;

    public SolverThread(GA game, HintFinder task, boolean quiet, SolveCallback callback) {
        super();
        this.game = game;
        this.task = task;
        this.quiet = quiet;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The solver runs on this background thread; Finish touches the board and views, so it is
        // posted to the UI thread.
        task.solve();
        game.runOnUiThread(new Finish(this));
    }

    /** The result code of a finished task, as DelegatingAdapter.showSolveResult reads it. */
    public static int resultCode(HintFinder task) {
        int solvedEx;
        // Mapping: -3 gives 0, 2 gives 2, 1 with sub codes 1 to 5 gives 3 to 7, anything else
        // gives 1.
        if (task.resultType == -3) {
            solvedEx = 0;
        }
        else if (task.resultType == 2) {
            solvedEx = 2;
        }
        else if (task.resultType == 1) {
            // The solver's sub result selects levels 3 to 7
            switch (task.resultDetail) {
                case 1:
                    solvedEx = 3;
                    break;
                case 2:
                    solvedEx = 4;
                    break;
                case 3:
                    solvedEx = 5;
                    break;
                case 4:
                    solvedEx = 6;
                    break;
                case 5:
                    solvedEx = 7;
                    break;
                default:
                    solvedEx = 1;
                    break;
            }
        }
        else {
            solvedEx = 1;
        }
        return solvedEx;
    }

    // Executed on the main UI thread after the solver has finished.
    static final class Finish implements Runnable {

        final SolverThread thread;

        Finish(SolverThread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            GA game = thread.game;
            if (game.boardView == null) {
                // level closed already
                return;
            }
            // The solver is done, so the pending timeout is cancelled and the progress dialog closed.
            game.getHandler().removeCallbacks(game.hideToolbarTask);
            if (game.dialog != null) {
                // Its dismiss listener is cleared first so dismissing here does not run that handler.
                game.dialog.setOnDismissListener(null);
                game.dialog.dismiss();
                game.dialog = null;
            }
            HintFinder task = thread.task;
            int solvedEx = resultCode(task);
            PuzzleInfo reportedSize = new PuzzleInfo();
            int kind = task.solution != null ? Grid.analyze(task.grid, task.solution, solvedEx, reportedSize) : solvedEx;
            // The puzzle's type (low 4 bits of its flags) is the result, as TaskRunnable2 20 sets it;
            // a -3 result keeps the previous lastSolveCode and the checked history index.
            game.gameState.flags = game.gameState.flags & -16 | kind & 15;
            if (task.resultType != -3) {
                game.lastSolveCode = kind;
                game.cellPadding = game.historyIndex;
            }
            game.gameState2.setActive(true);
            // Quiet runs skip the redraw but still classify the board and call back.
            if (!thread.quiet) {
                game.boardView.refreshHud();
            }
            if (thread.callback != null) thread.callback.showSolveResult(task, kind, reportedSize);
        }
    }
}
