package com.mimeno.jcross.g;

// Callback from openComments(); remembers the selection and closes the result dialog.
class CommentCallback implements CommentDialogs.Callback {

    final CommentClick commentClick;

    CommentCallback(CommentClick commentClick) {
        this.commentClick = commentClick;
    }

    @Override
    public void onClosed() { }

    @Override
    public void onSelected(String link) {
        // The link goes to a static field; then the result dialog, not the comments one, is
        // closed.
        GameListActivity.selectedComment = link;
        commentClick.dialog.dismiss();
    }
}
