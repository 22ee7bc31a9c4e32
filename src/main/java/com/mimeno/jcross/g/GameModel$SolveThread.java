package com.mimeno.jcross.g;

// Thread that runs the solver and reports back on the UI thread.
class SolveThread extends Thread {

    final GameModel game;
    final SolveTask task;
    /** If true, the board is not redrawn afterwards. */
    final boolean quiet;
    /** Called when the task has finished. */
    final GameModel.SolveCallback callback;

    SolveThread(GameModel game, SolveTask task, boolean quiet, GameModel.SolveCallback callback) {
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
        task.execute();
        Diagnostics.Log.debug(task.getMessage());
        game.runOnUiThread(new Finish(this));
    }

}
