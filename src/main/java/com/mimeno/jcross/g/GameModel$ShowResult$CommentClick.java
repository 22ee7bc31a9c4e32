/*
 * Opens the comment listing for the solved puzzle from the result dialog. Both callbacks get this
 * listener, so a selection in either one dismisses the dialog held here.
 */
package com.mimeno.jcross.g;

import android.app.Dialog;
import android.view.View;

// Opens the comments of the solved puzzle.
class CommentClick implements View.OnClickListener {

    final ShowResult showResult;
    final Dialog dialog;

    CommentClick(ShowResult showResult, Dialog dialog) {
        this.showResult = showResult;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        GameModel game = showResult.game;
        CommentDialogs.openComments(game, game.puzzle, false, false, null, null, -1,
                new CommentCallback(this), new GuildCallback(this));
    }

}
