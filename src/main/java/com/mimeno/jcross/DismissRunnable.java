/*
 * Runnable that hides the given view, then calls CommentDialogs.setupReplyInput with the handler's
 * comment dialog and puzzle and a null third argument.
 */
package com.mimeno.jcross;

import android.view.View;

class DismissRunnable implements Runnable {
    final ResultHandler resultHandler;
    final View view;

    DismissRunnable(ResultHandler resultHandler, View view) {
        this.resultHandler = resultHandler;
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
        CommentDialogs.setupReplyInput(resultHandler.commentDialog, resultHandler.puzzle, null);

    }
}
