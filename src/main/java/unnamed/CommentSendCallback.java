/*
 * Completes the sending of a comment typed in a CommentsPanel. When the network task answers, it
 * restores the send controls and reads the server's reply header. When isReply is set it updates
 * pendingComment in place; otherwise it puts a new comment at the top of the list. The new comment
 * gets the user's cached or freshly built UserInfo and is shown either by scrolling to the top or
 * by sliding in a floating copy, and it may move the stored last-read marker forward. Failures
 * other than cancellation open an error dialog, and a login error also clears the session.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;
import java.util.HashMap;

public final class CommentSendCallback extends ResultCallback2 {
    public final CommentsPanel state;
    public final CommentItem pendingComment;
    public final String text;
    public final BaseGame game;
    public final String userName;
    public final View waitView;
    public final boolean isReply;

    public CommentSendCallback(CommentsPanel state, View waitView, boolean isReply, CommentItem pendingComment, String text, String userName, BaseGame game) {
        this.state = state;
        this.waitView = waitView;
        this.isReply = isReply;
        this.pendingComment = pendingComment;
        this.text = text;
        this.userName = userName;
        this.game = game;
    }

    @Override
    public final void onResponse(NetTask task, int result, byte[] data, String debug) {
        CommentsPanel self = this.state;
        final CommentsDialog dlg = self.dialog;
        final HashMap<Integer, UserInfo> _banList = self.commentsById;
        final ArrayList<CommentItem> ccc = self.comments;

        // Nothing is touched once the dialog is detached, so a late response never updates the
        // views of a closed dialog.
        if (dlg.isAttached()) {
            long postTime = 0;
            int comId = 0;

            // The send controls are restored before the result is checked, so they come back on
            // success and on error alike.
            self.typing = false;
            waitView.clearAnimation();
            self.rootView.findViewById(R.id.sendWaitHolder).setVisibility(View.GONE);
            self.rootView.findViewById(R.id.btnSend).setVisibility(View.VISIBLE);
            self.writeField.setEnabled(true);

            if (result == 0) {
                PuzzleHeader response = new PuzzleHeader();
                // The header is read from offset 2 of data, and readHeader's return value replaces
                // result, so a parse failure flows into the error branch.
                result = Login.readHeader(response, data, 2);
                if (response.type == 3) {

                    comId = response.id;
                    // the timestamp is an unsigned count of seconds
                    postTime = (response.timestampSeconds & 0xffffffffL) * 1000;

                } else if (result == 0) {
                    // A header that reads without error but has a type other than 3 counts as
                    // failure code 1300.
                    result = 1300;
                }
            }
            if (result == 0) {
                self.writeField.setText("");

                if (isReply) {
                    // The existing pendingComment is edited in place instead of adding an item,
                    // and clearing cachedComments drops UApp's cached comment list.
                    pendingComment.editTime = postTime;
                    pendingComment.text = text;
                    UApp.instance.cachedComments = null;
                    self.itemSelected = true;
                    self.adapter.notifyDataSetChanged();

                    self.clearReply();
                    self.clearQuote();

                } else {

                    final CommentItem tmp = new CommentItem();

                    tmp.id = comId;
                    tmp.timestamp = postTime;
                    tmp.userName = userName;
                    tmp.text = text;
                    CommentItem pc = self.parentComment;
                    BaseGame ug = game;
                    if (pc != null) {
                        if (self.writeVisible && ug != null) {
                            // The puzzle id is copied only when the write field is visible and a
                            // game is set, and the cast requires that game to be a LibraryPuzzle.
                            tmp.puzzleId = ((LibraryPuzzle) ug).id;
                        }
                        tmp.parentId = pc.id;
                        tmp.parentUserName = pc.userInfo.name;
                        tmp.parentText = pc.text;
                        // The quoted parent text is cut to its first 64 characters, so a
                        // 100-character parent keeps characters 0 to 63.
                        if (tmp.parentText != null && tmp.parentText.length() > 64) {
                            tmp.parentText = tmp.parentText.substring(0, 64);
                        }
                        self.clearQuote();
                    }
                    int id;
                    try {
                        // A missing preference makes parseInt receive null and throw
                        // NumberFormatException, so both a missing and a non-numeric session id
                        // yield 0.
                        String sis = UApp.instance.getPrefString("user_session_id", null);
                        id = Integer.parseInt(sis);
                    } catch (NumberFormatException nfe) {
                        id = 0;
                    }
                    tmp.userSessionId = id;
                    // The panel's commentsById map serves as a cache of UserInfo keyed by user id.
                    // On a miss, a UserInfo built from the stored name and own avatar is stored,
                    // so later comments with the same id share it.
                    tmp.userInfo = _banList.get(id);
                    if (tmp.userInfo == null) {
                        tmp.userInfo = new UserInfo();
                        tmp.userInfo.name = UApp.instance.getPrefString("user_session_name", "");
                        tmp.userInfo.avatar = AvatarUtil.getOwnAvatar();
                        _banList.put(tmp.userSessionId, tmp.userInfo);
                    }

                    boolean anims = true;
                    // anims is cleared when replyLimit is below the id of the current top comment,
                    // for example replyLimit 10 with top id 12. It later decides whether
                    // replyLimit is reset.
                    if (!ccc.isEmpty()) {
                        if (self.replyLimit < ccc.get(0).id) anims = false;
                    }
                    // Inserting at index 0 before filterComments keeps the new comment first.
                    ccc.add(0, tmp);

                    self.filterComments(true);

                    // When the first visible row is under 4, the list simply scrolls up. Further
                    // down, a floating copy of row 0 slides over the list instead.
                    if (self.listView.getFirstVisiblePosition() < 4) {
                        self.listView.scrollToTopFixed();
                    } else {
                        if (self.adapter != null && self.listView != null && !ccc.isEmpty()) {
                            RelativeLayout holder = self.rootView.findViewById(R.id.floaterHolder);
                            // The slide distance is the holder height less 60 dp: a 500 px holder
                            // at density 2 gives 380 px, animated from 0 over 2500 ms. A holder no
                            // taller than 60 dp gets no floater.
                            int h = holder.getHeight() - (int) (self.adapter.density * 60);
                            if (h > 0) {
                                CommentAdapter adc = self.adapter;

                                RelativeLayout.LayoutParams lp;
                                final View floater = adc.createOrBindView(0, null, true);
                                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                int margin = (int) (8 * adc.density);
                                lp.leftMargin = margin;
                                lp.rightMargin = margin;
                                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                holder.addView(floater, lp);
                                floater.setElevation((int) (10 * adc.density));

                                final ValueAnimator yyy = ValueAnimator.ofInt(0, h);
                                yyy.setInterpolator(new AccelerateInterpolator(0.8f));
                                yyy.setDuration(2500);
                                yyy.addUpdateListener(new SlideInAnimatorListener(floater, h, self));
                                yyy.addListener(new FloaterEndListener(holder, floater));
                                yyy.start();
                            }
                        }
                    }

                    self.listView.invalidate();

                    UApp.instance.cachedComments = null;
                    self.itemSelected = true;

                    // Java binds && tighter than ||, so the last two tests form one alternative.
                    // writeVisible or expanded alone is enough; otherwise replyCount must be
                    // non-zero and the read marker must be at least the notify marker.
                    if (self.writeVisible || self.expanded
                            || self.replyCount != 0
                            && UApp.instance.getPrefInt(0, "LAST_COMMENT_READEN")
                            >= UApp.instance.getPrefInt(0, "LAST_COMMENT_NOTIFY")
                    ) {

                        // The read marker only ever moves forward, to the new comment's id.
                        if (UApp.instance.getPrefInt(0, "LAST_COMMENT_READEN") < comId) {
                            UApp.instance.setPrefInt(comId, "LAST_COMMENT_READEN");
                        }
                        if (anims) self.replyLimit = 0;
                    }

                    // A rated game gets bit 0x80 set in its LibraryPuzzle status.
                    if(ug != null && ug.isRated()) {
                        ((LibraryPuzzle) ug).status |= 0x80;
                    }
                }

            } else if (!NetTask.isCancelCode(result)) {
                String errorMessage = NetTask.formatError(self.dataSource, debug, result);
                SpannableString ss = NetTask.linkify(errorMessage);
                CustomDialog dialog = CustomDialog.create(self.dataSource, ss, R.drawable.ic_solver_wonder_med);
                dialog.setTitleMovementMethod(LinkMovementMethod.getInstance());
                // A login failure is detected from the message text. The session is cleared at
                // once, and a DismissAction with code 1 runs when the dialog closes.
                if (errorMessage.contains("Login required")) {
                    Login.clearSession();
                    dialog.setOnDismissListener(new DismissAction(1, this));
                }
            }
        }
    }
}
