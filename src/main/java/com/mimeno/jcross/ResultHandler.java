/*
 * Handles the network response for a comment dialog: hides the loading panel, parses the comment
 * data, and then either shows the comment list with its reply bar and jump-to-unread header, or
 * shows a formatted error. The constructor flags choose whether a successful response is cached
 * and whether the header icon jumps; a null puzzle hides the reply bar.
 */
package com.mimeno.jcross;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mimeno.views.CorrectListView;

import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.HermeticOverrides;
import unnamed.NetTask;
import unnamed.OnMapChangeListener;
import unnamed.ResultCallback2;
import unnamed.SelectionActions;

class ResultHandler extends ResultCallback2 {
    final CommentDialogs.CommentDialog commentDialog;
    final View loadingView;
    /**
     * When true, a successful response with a non-null request is kept in UApp.instance.savedBytes
     * along with its time.
     */
    final boolean cacheResult;
    final BaseGame puzzle;
    final BaseActivity context;
    final boolean enableJump;

    ResultHandler(
            CommentDialogs.CommentDialog commentDialog,
            View loadingView,
            boolean cacheResult,
            BaseGame puzzle,
            BaseActivity context,
            boolean enableJump
    ) {
        this.commentDialog = commentDialog;
        this.loadingView = loadingView;
        this.cacheResult = cacheResult;
        this.puzzle = puzzle;
        this.context = context;
        this.enableJump = enableJump;
    }

    @Override
    public void onResponse(NetTask request, int errorCode, byte[] data, String headers) {
        // Cleared before the readiness check so the dialog drops the finished request even when
        // nothing else runs.
        commentDialog.request = null;
        // If the host is not ready, views are left untouched.
        if (!commentDialog.host.isReady()) return;
        loadingView.clearAnimation();
        commentDialog.root.findViewById(R.id.loading_panel).setVisibility(View.GONE);
        if (errorCode == 0) {
            // A parse failure's code replaces the network code, so it takes the error branch
            // below.
            errorCode = CommentDialogs.parseComments(commentDialog, data, false, null, 0);
        }
        if (errorCode == 0) {
            if (request != null && cacheResult) {
                UApp.instance.savedBytes = data;
                UApp.instance.savedAt = System.currentTimeMillis();
            }
            commentDialog.root.findViewById(R.id.comments_panel).setVisibility(View.VISIBLE);
            commentDialog.refreshList(false);
            commentDialog.commentList = commentDialog.root.findViewById(R.id.comment_list);
            commentDialog.adapter = new CommentDialogs.CommentAdapter(commentDialog, commentDialog.commentList);
            commentDialog.commentList.setAdapter(commentDialog.adapter);
            // The new adapter is registered with SelectionActions.instance.
            SelectionActions.instance.addListener(commentDialog.adapter);
            View replyBar = commentDialog.root.findViewById(R.id.reply_bar);
            if (puzzle != null) {
                // One DismissRunnable hides the reply bar and sets up reply input; it runs either
                // now or after the callback reports loggedIn.
                Runnable dismiss = new DismissRunnable(this, replyBar);
                if (HermeticOverrides.isLoggedIn()) {
                    dismiss.run();
                } else {
                    replyBar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!commentDialog.isClickAllowed()) return;
                            HermeticOverrides.startPublish(context, UApp.instance.getAccount(), new OnMapChangeListener() {
                                @Override
                                public void onChanged(boolean loggedIn) {
                                    // Only on loggedIn true: hide the bar, take the session name
                                    // and refresh the list.
                                    if (loggedIn) {
                                        dismiss.run();
                                        commentDialog.userName = HermeticOverrides.getSessionName();
                                        commentDialog.refreshList(true);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Without a puzzle the reply bar stays hidden.
                replyBar.setVisibility(View.GONE);
            }
            if (enableJump) {
                commentDialog.headerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls so the comment just before the first unread one shows, clamped
                        // at 0: unread index 5 shows 4 and index 0 shows 0, while a negative index
                        // does nothing.
                        int chatIdx = commentDialog.adapter.findFirstUnread();
                        if (chatIdx >= 0) {
                            chatIdx = Math.max(chatIdx - 1, 0);
                            commentDialog.commentList.ensureVisibleChat(chatIdx);
                            commentDialog.commentList.invalidate();
                        }
                    }
                });
            }
        } else if (!NetTask.isCancelCode(errorCode)) {
            TextView errorView = commentDialog.root.findViewById(R.id.error_text);
            Spannable spannable = NetTask.linkify(NetTask.formatError(context, headers, errorCode));
            // LinkMovementMethod makes the linkified spans clickable.
            errorView.setMovementMethod(LinkMovementMethod.getInstance());
            errorView.setText(spannable);
            errorView.setVisibility(View.VISIBLE);
        }

    }
}
