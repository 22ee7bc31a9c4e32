package com.mimeno.jcross.g;

// Executed on the main UI thread after the solver has finished.
class Finish implements Runnable {

    final SolveThread thread;

    Finish(SolveThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        GameModel game = thread.game;
        if (game.gameBoard == null) {
            // level closed already
            return;
        }
        // The solver is done, so the pending timeout is cancelled and the progress dialog closed.
        game.getHandler().removeCallbacks(game.timeoutTask);
        if (game.progressDialog != null) {
            // Its dismiss listener is cleared first so dismissing here does not run that handler.
            game.progressDialog.setOnDismissListener(null);
            game.progressDialog.dismiss();
            game.progressDialog = null;
        }
        SolveTask task = thread.task;
        int solvedEx;
        // Mapping: -3 gives 0, 2 gives 2, 1 with sub codes 1 to 5 gives 3 to 7, anything else
        // gives 1.
        if (task.resultCode == -3) {
            solvedEx = 0;
        }
        else if (task.resultCode == 2) {
            solvedEx = 2;
        }
        else if (task.resultCode == 1) {
            // The solver's sub result selects levels 3 to 7
            switch (task.subCode) {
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
        BoardModel.Board.Classification reportedSize = new BoardModel.Board.Classification();
        int kind = BoardModel.Board.classify(game.board, solvedEx,
                false, true, reportedSize
        );
        game.puzzle.setKind(kind);
        // A -3 result keeps the previous lastResultCode.
        if (task.resultCode != -3) {
            game.lastResultCode = game.pendingResultCode;
        }
        // Quiet runs skip the redraw but still classify the board and call back.
        if (!thread.quiet) {
            game.board.initEmptySides();
            game.gameBoard.redraw();
        }
        thread.callback.onSolved(task, kind, reportedSize);
    }
}
