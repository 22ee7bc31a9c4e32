/*
 * Shows and runs comment panels for puzzles: the general comment feed, one puzzle's comments,
 * search results, one author's comments, or a tavern page embedded in another host. openDialog
 * builds a CommentDialog state object, picks a host (its own Dialog wrapped in ViewDialogHost, or
 * a supplied DialogHost) and requests comments through NetTask. parseComments decodes the binary
 * reply into Comment and Author objects kept in the CommentDialog. refreshList applies the
 * language filter into visibleComments, which CommentAdapter renders row by row. Posting, editing,
 * deleting, paging and thread fetches all change the shared comments list and then call
 * refreshList so the adapter redraws.
 */
package com.mimeno.jcross;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import unnamed.ActionModeListener;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.CommentsHost;
import unnamed.DisplayTitle;
import unnamed.DwlCategory;
import unnamed.FormField;
import unnamed.HermeticOverrides;
import unnamed.LibraryPuzzle;
import unnamed.NetTask;
import unnamed.OnMapChangeListener;
import unnamed.PublishState;
import unnamed.ResultCallback2;
import unnamed.SelectionActions;
import unnamed.ServerConfig;
import unnamed.TraceHelper;

/**
 * Abstract only so that it serves as a namespace: every member is static or a static nested type,
 * and the nested CommentDialog carries the per-panel state that the static helpers take as their
 * first argument.
 */
public abstract class CommentDialogs
{
  /**
   * Where a comments panel shows: a dialog of its own, or a page that embeds it (the guild tavern). The main
   * version names the host CommentsHost (isReady: showing, setContainer: set the content, getScrollButton: the
   * header icon, getHeaderTextView: the language label, getCommentsMenuButton: the options button).
   */
  public interface DialogHost extends CommentsHost
  {
    /**
     * ViewDialogHost forwards this to its Dialog; openDialog registers through it the cleanup that
     * cancels the request and notifies the parent or the callback.
     */
    void setOnDismissListener(DialogInterface.OnDismissListener listener);
    /**
     * updateLangLabel calls this with the stored filter mode (0, 1 or 2) and the bracketed label,
     * or null for mode 0; ViewDialogHost ignores it because it sets its own label view directly.
     */
    void setLangFilter(int filter, String label);
  }

  /**
   * Set by parseComments to each thread comment it splices in, so it ends up as the last one
   * inserted; fetchCommentThread's callback scrolls to it. It is not reset, but refreshAndScroll
   * only uses it after a successful parse.
   */
  private static Comment lastInserted;

  /** A downloaded puzzle's map is stored here (bundled puzzles always are). */
  static boolean isStored(BaseGame q)
  {
    return !(q instanceof LibraryPuzzle) || ((LibraryPuzzle) q).isStored();
  }

  /** The web API page of a request (UApp's endpoints of the comments pages). */
  static ServerConfig endpoint(ApiRequest.ServerSpec spec)
  {
    return new ServerConfig(spec.method, spec.host);
  }

  /**
   * Loads one reply thread (the comment with id cid and what the server sends with it) and splices
   * it right after the anchor comment as indented rows. It stores the task in dlg.request, so
   * dismissing the dialog cancels it.
   */
  private static void fetchCommentThread(final CommentDialog dlg, int id, final Comment after, final int puzzleId)
  {
    // Only one list load at a time: a running page load or thread load blocks this one, and
    // loadNextPage checks the same two flags. A null anchor means there is nowhere to insert.
    if (dlg.loadingPage || dlg.loadingThread || after == null) return;
    int cid = id;
    dlg.loadingThread = true;
    ArrayList<FormField> params = new ArrayList<FormField>();
    params.add(new FormField("cid", String.valueOf(cid)));
    final CommentDialog a = dlg;
    dlg.request = NetTask.start2(endpoint(UApp.commentsRequest), params, null, null, new ResultCallback2()
    {
      @Override
      public void onResponse(NetTask request, int code, byte[] result, String status)
      {
        // The host is gone, so the reply is dropped without touching the list or the flags.
        if (!a.host.isReady()) return;
        a.loadingThread = false;
        if (code == 0)
        {
          // clear is true here, so parseComments fills a temporary list and inserts it after the
          // anchor, giving each inserted comment the given puzzle id.
          int res = parseComments(a, result, true, after, puzzleId);
          // Always refreshes the list on a good network code; the scroll to the newest inserted
          // comment only happens when parsing returned 0. A network error code leaves the list
          // untouched.
          refreshAndScroll(a, res == 0, lastInserted);
        }
      }
    });
  }

  /**
   * Despite the name this starts editing: setupReplyInput with a non-null quote sets quoteTarget,
   * which postComment treats as edit mode. Only the user's own loaded comments qualify: it needs a
   * login, a server id, no delete in progress, a non-indented row and no send running.
   */
  private static void replyTo(CommentDialog dlg, Comment c)
  {
    if (!HermeticOverrides.isLoggedIn() || c.commentId == 0 || c.pending || c.indented || dlg.sending) return;
    // Hides the reply preview, so editing one comment and replying to another are never shown
    // together.
    dlg.clearReplyTarget();
    setupReplyInput(dlg, null, c);
  }

  /**
   * Finds the target by identity in visibleComments, so a comment hidden by the language filter or
   * already removed is silently skipped. The list scrolls first; the highlight is posted so it is
   * set after that scroll is processed.
   */
  private static void scrollToComment(final CommentDialog dlg, final Comment target)
  {
    if (target == null) return;
    final int pos = dlg.visibleComments.indexOf(target);
    if (pos == -1) return;
    dlg.commentList.ensureVisibleChat(pos);
    dlg.commentList.invalidate();
    dlg.commentList.post(new Runnable()
    {
      @Override
      public void run()
      {
        // bindRow consumes highlighted the next time it binds that comment and starts the green
        // fade on the row, so the data change here is what triggers it.
        CommentAdapter a = dlg.adapter;
        a.highlighted = target;
        a.notifyDataSetChanged();
      }
    });
  }

  /**
   * Tells bindRow whether a feed row continues the puzzle of the row above it; row 0 always gets
   * false so it shows its puzzle block. Example: puzzle ids [5, 5, 7] give false, true, false.
   */
  private static boolean sameThread(int pos, ArrayList<Comment> list)
  {
    if (pos <= 0) return false;
    return list.get(pos).puzzleId == list.get(pos - 1).puzzleId;
  }

  private static boolean mentionsUser(String text, String userName)
  {
    try
    {
      Pattern p = Pattern.compile("@" + Pattern.quote(userName) + "\\b", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(text);
      return m.find();
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * Redraws the whole list and, only on success with a target, scrolls to and highlights that
   * comment.
   */
  private static void refreshAndScroll(CommentDialog dlg, boolean success, Comment target)
  {
    dlg.refreshList(true);
    if (success && (target != null)) scrollToComment(dlg, target);
  }

  /**
   * Decodes a binary comments reply into b and returns 0 on success, 1301 for a format version
   * above 5, and 1300 for a bad signature, an older version or any read error. With clear false
   * the reply replaces b's comments and authors; with clear true it is parsed into fresh
   * collections and merged, either after t as an indented thread tagged with puzzle id p, or, when
   * t is null, appended as the next page.
   */
  public static int parseComments(CommentDialog b, byte bloc_data[], boolean clear, Comment t, int p)
  {
    HashMap<Integer, Author> source;
    ArrayList<Comment> target;
    if (clear)
    {
      source = new HashMap<Integer, Author>();
      target = new ArrayList<Comment>();
    }
    else
    {
      // Replace mode empties the dialog's lists before reading, so a reply that fails halfway
      // leaves them partly filled rather than restoring the old content.
      b.authors.clear();
      b.comments.clear();
      source = b.authors;
      target = b.comments;
    }

    boolean needMore = false;

    try
    {
      ByteArrayInputStream bis = new ByteArrayInputStream(bloc_data);
      DataInputStream dis = new DataInputStream(bis);
      // Header: a fixed signature int, then an int carrying the version in its low 16 bits and
      // flags in its high bits, then an int that is read and ignored.
      if (dis.readInt() != 447337949) return 1300; // unexpected signature
      // Example: firstInt 0x0C000005 gives version 5 with the puzzle-id and more-pages flags set
      // and bit 0x01000000 clear, so the body is read uncompressed.
      int firstInt = dis.readInt(), version = 0xFFFF & firstInt;
      if (version > 5) return 1301;
      if (version < 5) return 1300;
      dis.readInt();
      // Bit 0x01000000 means the rest of the stream is raw deflate data; Inflater(true) expects no
      // zlib header or checksum around it.
      if ((firstInt & 0x1000000) != 0) dis = new DataInputStream(new BufferedInputStream(new InflaterInputStream(dis, new Inflater(true))));
      boolean withPuzzles = (firstInt & 0x08000000) != 0;
      needMore = (firstInt & 0x04000000) != 0;
      byte buffer[] = new byte[256];
      int maxId = 0, puzzleId = 0;
      AvatarHelper.loadAvatar();
      for (;;)
      {
        // Records end at a non-positive id; a stream cut short instead throws EOFException, which
        // the catch turns into 1300.
        int commentId = dis.readInt();
        if (commentId <= 0) break;
        if (maxId < commentId) maxId = commentId;
        Comment m = new Comment();
        m.commentId = commentId;
        // Per-record flag bits: 1 means a new puzzle id follows, 2 means the author's user id
        // follows the name, 4 means the parent id, parent author and parent text follow.
        int packedVals = dis.readByte();
        m.authorId = dis.readInt();
        // Both times are unsigned 32-bit seconds turned into milliseconds, so a raw int of -1
        // becomes 4294967295 seconds rather than a negative time.
        long rawCreated = dis.readInt();
        m.createdAt = (rawCreated & 0xFFFFFFFFl) * 1000l;
        long rawEdited = dis.readInt();
        m.editedAt = (rawEdited & 0xFFFFFFFFl) * 1000l;
        // The language code arrives as two big-endian bytes; for example the bytes 0x12 and 0x34
        // give 0x1234 before unpacking.
        int rawLangCode = ((dis.readByte() & 0xFF) << 8) | (dis.readByte() & 0xFF);
        m.lang = UApp.unpackLanguageCode((short) rawLangCode);
        m.text = Util.readLongString(dis);
        // The author's name (and user id when flag 2 is set) is in the stream only the first time
        // an author id appears within this reply; later records by the same id reuse the Author
        // from source.
        if ((m.author = source.get(m.authorId)) == null)
        {
          m.author = new Author();
          m.author.name = Util.readStringWithBuffer(dis, buffer);
          if ((packedVals & 2) != 0)
          {
            m.author.userId = dis.readInt();
            AvatarHelper.saveAvatar(m.author.name, m.author.userId);
          }
          source.put(m.authorId, m.author);
          // In merge mode an author already known to the dialog keeps its existing object, so rows
          // already on screen and new rows share one Author.
          if (clear && (b.authors.get(m.authorId) == null)) b.authors.put(m.authorId, m.author); // only add needed authors
        }
        if (withPuzzles)
        {
          // The puzzle id is only sent when it changes and is otherwise carried over from the
          // previous record; ids 12, 12, 9 arrive with flag 1 on the first and third records.
          // Without the puzzle flag in the header every comment keeps puzzle id 0.
          if ((packedVals & 1) != 0) puzzleId = dis.readInt();
          m.puzzleId = puzzleId;
        }
        if ((packedVals & 4) != 0)
        {
          m.parentId = dis.readInt();
          m.parentAuthor = Util.readStringWithBuffer(dis, buffer);
          m.parentText = Util.readLongString(dis);
        }
        target.add(m);
      }
      // In the feed or an embedded tavern, the highest id read is stored as last read, and the
      // stored value only ever rises.
      if (((b.isGeneral) || (b.embedded)) && (UApp.instance.getIntPref("LAST_COMMENT_READEN", 0) < maxId)) UApp.instance.putIntPref("LAST_COMMENT_READEN", maxId);
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return 1300;
    }

    // hasMore comes from this reply for a full load or a next page; a thread fetch leaves paging
    // untouched.
    if ((!clear) || (t == null)) b.hasMore = needMore;
    if (clear)
    {
      if (t != null)
      {
        // The index defaults to the last element, so when t is not in the list the thread goes at
        // the end. Each comment goes right after the previous one, keeping the server's order.
        int index = b.comments.size() - 1;
        for (int i = 0; i < b.comments.size(); i++)
        {
          if (b.comments.get(i) == t)
          {
            index = i;
            break;
          }
        }
        for (Comment c : target)
        {
          b.comments.add(++index, c);
          c.indented = true;
          // Thread comments take the anchor's puzzle id from the caller, overriding any parsed
          // value, so the feed treats them as part of the anchor's puzzle run.
          c.puzzleId = p;
          lastInserted = c;
        }
      }
      else
      {
        // Next-page merge keeps only comments older than the smallest non-indented id already
        // listed, dropping any overlap. Listed 50, 48, 45 and a page of 46, 44, 40 add only 44 and
        // 40; an empty list keeps everything because the bound stays at Integer.MAX_VALUE.
        int maxMainId = Integer.MAX_VALUE;
        for (int i = 0; i < b.comments.size(); i++)
        {
          Comment c = b.comments.get(i);
          if (!c.indented)
          {
            if (maxMainId > c.commentId) maxMainId = c.commentId;
          }
        }
        for (Comment c : target)
        {
          if (c.commentId < maxMainId) b.comments.add(c);
        }
      }
    }

    if (!clear)
    {
      // After a full load, records the highest LibraryPuzzle id among the last 20 cells of the
      // current category; bindRow labels an unknown puzzle id above it as "???" and one at or
      // below it as "lost".
      b.maxRecentIndex = 0;
      // i walks backwards from the last cell while rec counts the cells checked, so at most 20
      // cells are looked at even when fewer of them are LibraryPuzzle.
      for (int i = DwlCategory.current.cells.size() - 1, rec = 0; (i >= 0) && (rec < 20); i--, rec++)
      {
        BaseGame q = (BaseGame) DwlCategory.current.cells.get(i);
        if (q instanceof LibraryPuzzle)
        {
          int mapId = ((LibraryPuzzle) q).id;
          if (b.maxRecentIndex < mapId) b.maxRecentIndex = mapId;
        }
      }
    }

    return 0;
  }

  /**
   * Shows the newest comment as a floating copy that slides up over the list, used when the user
   * posted while scrolled away from the top. It needs an adapter, a list and at least one comment,
   * and gives up when the frame is not taller than 60 dp.
   */
  private static void showTopBanner(final CommentDialog c)
  {
    if ((c.adapter == null) || (c.commentList == null) || (c.comments.isEmpty())) return;
    final RelativeLayout fr = (RelativeLayout) c.root.findViewById(R.id.comments_frame);
    int h = fr.getHeight();
    int h2 = h - (int) (60 * c.adapter.density);
    if (h2 <= 0) return;
    final int b = h2;
    // params true binds a display-only row: no click handlers, separators, load-more button or
    // puzzle block.
    final View banner = c.adapter.bindRow(0, null, null, true);
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.leftMargin = rp.rightMargin = (int) (8 * c.adapter.density);
    // -1 is RelativeLayout.TRUE, so the banner is pinned to the top and moved only through its top
    // margin.
    rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
    fr.addView(banner, rp);
    banner.setElevation((int) (10 * c.adapter.density));
    ValueAnimator va = ValueAnimator.ofInt(0, b);
    va.setInterpolator(new AccelerateInterpolator(0.8f));
    va.setDuration(2500);
    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        float animatedFraction = animation.getAnimatedFraction();
        // The margin goes from b minus the banner height minus 20 dp at the start to minus the
        // height minus 20 dp at the end, so the banner rises from near the bottom to fully above
        // the top. With a 1000 px frame at density 2, b is 880 and the start margin is 840 minus
        // the banner height.
        mp.topMargin = (int) (b * (1.0f - animatedFraction)) - banner.getHeight() - (int) (20 * c.adapter.density);
        banner.requestLayout();
      }
    });
    va.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        // The banner is removed when the animation ends, so each post adds at most one temporary
        // view that does not stay in the frame.
        fr.removeView(banner);
      }
    });
    va.start();
  }

  /**
   * Sends a new comment, or an edit when quoteTarget is set. Text is trimmed and cut to 1024
   * characters; blank text and a send already running are ignored. On success an edit is changed
   * in place and a new comment is inserted at the top with locally known author data; on failure
   * an error dialog is shown, and a "Login required" message clears the session and offers a new
   * login.
   */
  private static void postComment(final CommentDialog a, String text, final BaseGame q)
  {
    if (a.sending || Util.isEmptyString(text)) return;
    final Comment editTarget = a.quoteTarget;
    final boolean editMode = editTarget != null;
    final String language = UApp.instance.getLanguageForUi();
    String t = text.trim();
    if (TextUtils.isEmpty(t)) return;
    if (t.length() > 1024) t = t.substring(0, 1024);
    ArrayList<FormField> params = new ArrayList<FormField>();
    if (editMode)
    {
      // Nothing to send when the comment is being deleted or the text is unchanged; edit mode is
      // simply left.
      if ((editTarget.pending) || (Util.equalsOrBothEmpty(t, editTarget.text)))
      {
        a.clearQuote();
        return;
      }
      HermeticOverrides.addSessionParams(params, false);
      params.add(new FormField("id", String.valueOf(editTarget.commentId)));
      params.add(new FormField("text", t));
    }
    else
    {
      HermeticOverrides.addSessionParams(params, false);
      params.add(new FormField("lang", language));
      params.add(new FormField("pid", q.getBaseName()));
      params.add(new FormField("text", t));
      // rto is only sent for a new comment while a reply target is selected; edits never carry it.
      if (a.replyTarget != null) params.add(new FormField("rto", String.valueOf(a.replyTarget.commentId)));
    }
    // The input is locked while the request runs: the field is disabled and the send button is
    // swapped for a spinner. The callback restores them before looking at the result, so a failed
    // send leaves the text ready to resend.
    a.input.setEnabled(false);
    a.root.findViewById(R.id.send_button).setVisibility(View.GONE);
    a.root.findViewById(R.id.send_progress).setVisibility(View.VISIBLE);
    final View icon = a.root.findViewById(R.id.send_progress_icon);
    icon.startAnimation(MA.createSpinAnimation(a.activity, false));
    ApiRequest.ServerSpec cb = editMode ? UApp.editCommentRequest : UApp.plainPostE;
    a.sending = true;
    final String sendingText = t;
    NetTask.start2(endpoint(cb), params, null, null, new ResultCallback2()
    {
      @Override
      public void onResponse(NetTask request, int code, byte[] result, String status)
      {
        // When the host has closed, nothing is touched, including the sending flag and the
        // spinner.
        if (!a.host.isReady()) return;
        a.sending = false;
        icon.clearAnimation();
        a.root.findViewById(R.id.send_progress).setVisibility(View.GONE);
        a.root.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
        a.input.setEnabled(true);
        long time = 0;
        int status2 = code;
        int newCommentId = 0;
        if (status2 == 0)
        {
          PublishState state = new PublishState();
          // Success means mode-2 parsing returned 0 and reported puzzleId 3 (dataLength). packedLength
          // then holds the new comment id and storedId the server time in unsigned seconds. Any
          // other reply with a readable header is treated as 1300; a header error keeps its code.
          status2 = HermeticOverrides.readHeader(state, result, 2);
          if (state.dataLength == 3)
          {
            newCommentId = state.packedLength;
            time = (state.storedId & 0xFFFFFFFFl) * 1000l;
          }
          else if (status2 == 0) status2 = 1300;
        }
        // The input is cleared only on success, so a failed send keeps the user's text.
        if (status2 == 0)
        {
          a.input.setText("");
          if (editMode)
          {
            editTarget.editedAt = time;
            editTarget.text = sendingText;
            // resetState drops the cached feed bytes so the next default feed is fetched fresh,
            // and sets refreshPending so a parent dialog redraws when this one closes.
            a.resetState();
            a.adapter.notifyDataSetChanged();
            a.clearQuote();
            a.clearReplyTarget();
          }
          else
          {
            Comment newComment = new Comment();
            newComment.commentId = newCommentId;
            newComment.createdAt = time;
            newComment.lang = language;
            newComment.text = sendingText;
            final Comment rComment = a.replyTarget;
            if (rComment != null)
            {
              // In the feed the reply is tied to the puzzle whose comments it answers; q is the
              // map passed to setupReplyInput, which onPreviewReplyClick took from the category by
              // the comment's puzzle id.
              if ((a.isGeneral) && (q != null)) newComment.puzzleId = ((LibraryPuzzle) q).id;
              newComment.parentId = rComment.commentId;
              newComment.parentAuthor = rComment.author.name;
              newComment.parentText = rComment.text;
              // The locally built parent preview keeps at most 64 characters of the parent's text.
              if ((newComment.parentText != null) && (newComment.parentText.length() > 64)) newComment.parentText = newComment.parentText.substring(0, 64);
              a.clearReplyTarget();
            }
            int userId = 0;
            // The author id comes from the stored session id string; a missing or non-numeric
            // value leaves it 0.
            String sessionIdStr = UApp.instance.getStringPref("user_session_id", null);
            try
            {
              userId = Integer.parseInt(sessionIdStr);
            }
            catch (NumberFormatException ne)
            {
            }
            newComment.authorId = userId;
            // An author already listed is reused; otherwise a new Author is built from the session
            // name and the saved avatar and added to the dialog's map.
            if ((newComment.author = a.authors.get(userId)) == null)
            {
              newComment.author = new Author();
              newComment.author.name = UApp.instance.getStringPref("user_session_name", "");
              newComment.author.userId = AvatarHelper.getSavedAvatar();
              a.authors.put(newComment.authorId, newComment.author);
            }
            // Checked before inserting: true when the list was empty or the unread marker already
            // covered the newest comment. Example: marker 120 with newest id 120, a new post 121
            // then clears the marker, so no unread separator is drawn.
            boolean resetNotifyMarker = (a.comments.isEmpty()) || (a.unreadMarker >= a.comments.get(0).commentId);
            a.comments.add(0, newComment);
            a.refreshList(true);
            // Near the top (first visible row below 4) the list jumps to the new comment; further
            // down, the position is kept and the sliding banner shows the new comment instead.
            if (a.commentList.getFirstVisiblePosition() < 4) a.commentList.scrollToTopFixed();
            else showTopBanner(a);
            a.commentList.invalidate();
            a.resetState();
            // Raises the stored last-read id to the new comment's id in the feed or tavern, or in
            // a puzzle dialog when a read baseline exists and the last-read id has reached the
            // notify id.
            if ((a.isGeneral) || (a.embedded) || ((a.lastReadBaseline != 0) && (UApp.instance.getIntPref("LAST_COMMENT_READEN", 0) >= UApp.instance.getIntPref("LAST_COMMENT_NOTIFY", 0))))
            {
              if (UApp.instance.getIntPref("LAST_COMMENT_READEN", 0) < newCommentId) UApp.instance.putIntPref("LAST_COMMENT_READEN", newCommentId);
              if (resetNotifyMarker) a.unreadMarker = 0;
            }
          }
        }
        else if (!NetTask.isCancelCode(status2))
        {
          String errorMsg = NetTask.formatError(a.activity, status, status2);
          Spannable ss = NetTask.linkify(errorMsg);
          MessageDialog dlg = MessageDialog.createSpanned(a.activity, ss, R.drawable.ic_error);
          dlg.setTitleMovementMethod(LinkMovementMethod.getInstance());
          // The login case is detected from the formatted message text, so it depends on that
          // wording.
          if (errorMsg.contains("Login required"))
          {
            HermeticOverrides.clearSession();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              @Override
              public void onDismiss(DialogInterface dialog)
              {
                HermeticOverrides.startPublish(a.activity, UApp.instance.getAccount(), new OnMapChangeListener()
                {
                  @Override
                  public void onChanged(boolean loggedIn)
                  {
                    if (loggedIn)
                    {
                      a.userName = HermeticOverrides.getSessionName();
                      a.refreshList(true);
                    }
                  }
                });
              }
            });
          }
        }
      }
    });
  }

  /**
   * onSelected receives the base name of a puzzle the user chose to open; onClosed runs when a
   * dialog without a parent is dismissed.
   */
  public interface Callback
  {
    void onSelected(String mapKey);
    void onClosed();
  }

  /**
   * Shorthand for a top-level, non-embedded, non-search dialog; the created state is not returned.
   */
  public static void openComments(BaseActivity activity, BaseGame q, boolean interactive, boolean showPictures, String userId, String userName, int mapMode, Callback callback, Callback replyCallback)
  {
    openDialog(activity, q, interactive, showPictures, userId, userName, mapMode, callback, replyCallback, null, null, null, null);
  }

  /**
   * Builds and shows one comments panel. A null q means the feed (or search and author results),
   * parent links a dialog opened from another one, and parentHost embeds the panel in an existing
   * host instead of a new Dialog. Returns the new state so callers can keep it.
   */
  public static CommentDialog openDialog(BaseActivity activity, BaseGame q, boolean interactive, boolean showPictures, String userId, String userName, int mapMode, final Callback callback, Callback replyCallback, CommentDialog parent, String searchText, String searchAuthor, final DialogHost parentHost)
  {
    final CommentDialog b = new CommentDialog();
    b.embedded = parentHost != null;
    // An embedded host may already hold a container from an earlier panel; it is reused and its
    // panels are reset, while a null container means a fresh layout is inflated.
    if (parentHost != null) b.root = parentHost.getContainer();
    if (b.root == null)
    {
      b.root = (ViewGroup) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(b.embedded ? R.layout.comments_embedded : R.layout.comments_dialog, null);
      BaseAdActivity.enableSoundFxReqByPref(b.root);
    }
    else
    {
      // Resets what an earlier panel in the same container may have shown: the comment content is
      // visible again, the title bar, input and reply panels are hidden.
      b.root.findViewById(R.id.comments_panel).setVisibility(View.VISIBLE);
      b.root.findViewById(R.id.title_bar).setVisibility(View.GONE);
      b.root.findViewById(R.id.title_divider).setVisibility(View.GONE);
      b.root.findViewById(R.id.comments_content).setVisibility(View.VISIBLE);
      b.root.findViewById(R.id.input_panel).setVisibility(View.GONE);
      b.root.findViewById(R.id.reply_panel).setVisibility(View.GONE);
    }
    Dialog dummyDialog = null;
    DialogHost host;
    if (parentHost == null)
    {
      // Standalone case: a CommentsDialog, whose back press first leaves edit mode, wrapped in
      // ViewDialogHost so the rest of the code uses only the DialogHost interface.
      dummyDialog = new CommentsDialog(b, activity, R.style.CommentsDialogTheme);
      BaseAdActivity.applyStatusBar(activity, dummyDialog.getWindow());
      BaseAdActivity.applyFullscreenFlag(dummyDialog.getWindow());
      dummyDialog.setCanceledOnTouchOutside(true);
      dummyDialog.setCancelable(true);
      host = new ViewDialogHost(dummyDialog, b.root);
    }
    else host = parentHost;
    Window win = host.getWindow();
    // ADJUST_RESIZE shrinks the window for the keyboard so the input row stays visible; an
    // embedded host with no window is skipped.
    if (win != null) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    b.host = host;
    b.activity = activity;
    b.callback = callback;
    b.replyCallback = replyCallback;
    b.parent = parent;
    b.interactive = interactive;
    b.showPictures = UApp.instance.getBooleanPref("MAPS_XRAYS", false);
    b.editMode = UApp.instance.getBooleanPref("maps_editmode", true);
    b.canModerate = UApp.isTestMode();
    b.userName = HermeticOverrides.getSessionName();
    b.mapMode = mapMode;
    b.target = q;
    b.isGeneral = q == null;
    b.showNames = UApp.instance.getBooleanPref("show_names", false);
    // Both start at the stored last-read id; lastReadBaseline stays fixed for the dialog's life
    // while unreadMarker can be reset to 0 after posting.
    b.unreadMarker = b.lastReadBaseline = UApp.instance.getIntPref("LAST_COMMENT_READEN", 0);
    ImageView icon = b.headerIcon = b.host.getScrollButton();
    boolean iconVisible = (b.isGeneral) || (b.embedded);
    if (iconVisible) icon.setImageResource(R.drawable.ic_tavern);
    b.headerIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
    // A search needs either term; the default feed is the case with no puzzle, no single author
    // and no search, and only it may use the cached reply.
    boolean search = !Util.isEmptyString(searchText) || !Util.isEmptyString(searchAuthor);
    boolean defaultFeed = (q == null) && (userId == null) && (!search);

    if (!b.embedded)
    {
      final Dialog d = dummyDialog;
      b.root.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          d.onBackPressed();
        }
      });
      if (q != null)
      {
        TextView n = (TextView) b.root.findViewById(R.id.puzzle_title);
        TextView k = (TextView) b.root.findViewById(R.id.puzzle_subtitle);
        boolean internalMode = b.editMode;
        boolean showXRays = b.showPictures;
        String userKey = b.userName;
        int currentMode = b.mapMode;
        boolean allowModerate = b.canModerate;
        // editable means the puzzle may be shown at all under the current modes and user; a hidden
        // standard puzzle gets the locked background instead, and a hidden puzzle's title and
        // subtitle become "???" unless the show_names preference is on.
        boolean editable = MA.shouldShowPuzzle(q, true, false, internalMode, showXRays, userKey, currentMode);
        boolean showLocked = (!editable) && (q.isStandard());
        boolean showNames = (editable) || (b.showNames);
        DisplayTitle tp = new DisplayTitle();
        q.fillLabel(tp);
        if (!showNames)
        {
          tp.title = "???";
          if (!TextUtils.isEmpty(tp.subtitle)) tp.subtitle = "???";
        }
        String title = tp.title;
        if ((showNames) && (!TextUtils.isEmpty(tp.subtitle))) title += " (" + tp.subtitle + ")";
        n.setText(title);
        String details = activity.getString(R.string.puzzle_key) + ": " + q.getBaseName();
        k.setText(details);
        if ((editable) || (showLocked))
        {
          PixelImageView p = (PixelImageView) b.root.findViewById(R.id.puzzle_image);
          p.setHWAccel(false);
          Bitmap bmp = null;
          try
          {
            // a locked puzzle shows no picture, only the locked background
            if (editable) bmp = q.decodeBitmap(false);
          }
          catch (IOException ex)
          {
          }
          p.setImageBitmap(bmp);
          p.setBackgroundResource(showLocked ? R.drawable.bg_puzzle_locked : R.drawable.bg_puzzle);
          p.setTag(q);
          // The picture opens the preview only when the puzzle is shown and actually decoded;
          // moderators also get the long-click handler.
          if ((editable) && (bmp != null)) p.setOnClickListener(b.onItemClick);
          p.setOnLongClickListener(b.canModerate ? b.onItemLongClick : null);
        }
        ImageView im = (ImageView) b.root.findViewById(R.id.puzzle_order_icon);
        TextView t = (TextView) b.root.findViewById(R.id.puzzle_order_text);
        int order = q.getIndex();
        // Icon choice: a favourite gets the trash icon; otherwise index 2, 1 or 0 picks an order
        // icon, then a disabled or locked icon, else none. The hint text shows whenever the index
        // is not -1 but is only filled when an icon was chosen.
        int resId = ((!UApp.instance.library.isFavorite(q)) ? order == 2 ? R.drawable.ic_order_2 : order == 1 ? R.drawable.ic_order_1 : order == 0 ? R.drawable.ic_order_0 : !q.isEnabled() ? R.drawable.ic_disabled : q.isLocked() ? R.drawable.ic_lock : 0 : R.drawable.ic_trash);
        im.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        t.setVisibility(order != -1 ? View.VISIBLE : View.GONE);
        if (resId != 0)
        {
          im.setImageResource(resId);
          if (order != -1) t.setText(String.valueOf(q.getHint(order)));
        }
        // The open button appears only in an interactive dialog that has a callback; selectPuzzle
        // closes the dialog and reports the puzzle.
        if ((interactive) && (callback != null))
        {
          View open = b.root.findViewById(R.id.open_puzzle_button);
          open.setVisibility(View.VISIBLE);
          final BaseGame q4 = q;
          open.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              b.selectPuzzle(q4);
            }
          });
        }
      }
      else
      {
        b.root.findViewById(R.id.puzzle_header).setVisibility(View.GONE);
        TextView t = (TextView) b.root.findViewById(R.id.feed_title);
        // Without a puzzle the header shows either "search results" or "my comments", with the
        // author's name on a second line when one author's comments are listed.
        String tt = activity.getString(search ? R.string.search_results : R.string.my_comments);
        if ((userId != null) && (!Util.isEmptyString(userName))) tt += ":\n" + userName;
        t.setText(tt);
      }
    }

    final View optionsButton = b.host.getCommentsMenuButton();
    optionsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The same 400 ms click guard as every other click in the dialog.
        if (!b.isClickAllowed()) return;
        showOptions(b);
      }
    });
    updateLangLabel(b);
    final View a = b.root.findViewById(R.id.loading_icon);
    a.startAnimation(MA.createSpinAnimation(activity, true));
    host.setContainer(b.root);

    // The same handler serves both the cached reply and the network reply.
    ResultCallback2 responseHandler = new ResultHandler(b, a, defaultFeed, q, activity, iconVisible);

    // The dialog is shown before the cached reply is handed in synchronously below, so the host
    // already reports itself as showing.
    if (dummyDialog != null) dummyDialog.show();

    // The default feed reuses bytes saved by an earlier load unless UApp.isExpired reports them
    // older than 120000 ms.
    if ((defaultFeed) && (UApp.instance.savedBytes != null) && (!UApp.isExpired(UApp.instance.savedTime, 120000l)))
    {
      responseHandler.onResponse(null, 0, UApp.instance.savedBytes, null); // instant, if was recently updated
    }
    else
    {
      ArrayList<FormField> params = new ArrayList<FormField>();
      // Request parameters: pid for a puzzle; st and sa for a search; aid for one author; for the
      // default feed, etv=1 while the tavern is excluded (default true) and uid when logged in.
      if (q != null) params.add(new FormField("pid", q.getBaseName()));
      if (search)
      {
        if (!Util.isEmptyString(searchText)) params.add(new FormField("st", searchText));
        if (!Util.isEmptyString(searchAuthor)) params.add(new FormField("sa", searchAuthor));
      }
      else
      {
        if (userId != null) params.add(new FormField("aid", userId));
        else
        {
          if (defaultFeed)
          {
            if (UApp.instance.getBooleanPref("COMMENTS_EXCL_TAVERN", true)) params.add(new FormField("etv", "1"));
            if (HermeticOverrides.isLoggedIn()) params.add(new FormField("uid", UApp.instance.getStringPref("user_session_id", null)));
          }
        }
      }
      b.request = NetTask.start2(endpoint(UApp.commentsRequest), params, null, null, responseHandler);
    }
    // Cleanup on dismiss: cancels the tracked request and unregisters the adapter from
    // SelectionActions. A top-level dialog then reports onClosed; a nested one closes its parent
    // too when dismissed is set (a puzzle was chosen or a replacing dialog opened), or otherwise
    // makes the parent refresh and relabel when refreshPending is set.
    host.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        if (b.request != null)
        {
          b.request.cancel();
          b.request = null;
        }
        if (b.adapter != null) SelectionActions.instance.removeListener(b.adapter);
        if (b.parent == null)
        {
          if (callback != null) callback.onClosed();
        }
        else if (b.dismissed)
        {
          b.parent.host.dismiss();
          b.parent = null;
        }
        else if ((b.refreshPending) && (b.parent != null))
        {
          b.parent.refreshList(true);
          updateLangLabel(b.parent);
        }
      }
    });

    // Only dialogs without a parent are logged, so nested puzzle dialogs opened from the feed are
    // not counted.
    if (parent == null) UApp.instance.logEvent(b.embedded ? "open_tavern" : "open_comments");
    return b;
  }

  /**
   * Builds the options dialog: search, language filter, tavern inclusion, the user's own comments,
   * opening the tavern and the wiki. Actions that change what is listed open a new panel and then
   * dismiss this one after a short delay, except that an embedded panel keeps its host and gets
   * replaced in place.
   */
  private static void showOptions(final CommentDialog q)
  {
    View root = ((LayoutInflater) q.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comments_options, null);
    BaseAdActivity.enableSoundFxReqByPref(root);
    final Dialog p = new Dialog(q.activity);
    MessageDialog.styleDialog(p, true);
    p.setContentView(root);

    final EditText t1f = (EditText) root.findViewById(R.id.search_text_input);
    final EditText t2f = (EditText) root.findViewById(R.id.search_author_input);

    final Runnable a = new Runnable()
    {
      @Override
      public void run()
      {
        String searchText = t1f.getText().toString().trim(), searchAuthor = t2f.getText().toString().trim();
        // Both search fields empty does nothing and leaves the options open.
        if (Util.isEmptyString(searchText) && Util.isEmptyString(searchAuthor)) return;
        p.dismiss();
        // An embedded panel keeps its puzzle and host, so results appear in the same page;
        // otherwise a new general dialog shows them.
        openDialog(q.activity, q.embedded ? q.target : null, true, true, null, null, q.mapMode, q.callback, q.replyCallback, null, searchText, searchAuthor, q.embedded ? q.host : null);
        dismissUnlessEmbedded(q);
      }
    };
    root.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        a.run();
      }
    });
    TextView.OnEditorActionListener oef = new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == EditorInfo.IME_ACTION_GO)
        {
          a.run();
          p.dismiss();
          return true;
        }
        return false;
      }
    };
    t1f.setOnEditorActionListener(oef);
    t2f.setOnEditorActionListener(oef);

    int langFilter = UApp.instance.getIntPref("COMMENTS_LANG_FILTER", 0);
    RadioGroup lg = (RadioGroup) root.findViewById(R.id.lang_filter_group);
    String preferredLang = UApp.instance.getLanguageForUi();
    // Filter modes are 0 all, 1 UI language plus English, 2 UI language only. In an English UI the
    // combined choice is hidden and a stored 1 is shown as 2, because both would list the same
    // comments.
    boolean english = Util.equalsOrBothEmpty(preferredLang, "en");
    Locale locale = new Locale(preferredLang);
    // The language name is shown in that language itself, for example "Deutsch" for "de".
    String langText = locale.getDisplayLanguage(locale);
    ((RadioButton) root.findViewById(R.id.lang_filter_native)).setText(langText);
    RadioButton lBoth = (RadioButton) root.findViewById(R.id.lang_filter_both);
    if (english)
    {
      lBoth.setVisibility(View.GONE);
      if (langFilter == 1) langFilter = 2;
    }
    else lBoth.setText(langText + " + " + new Locale("en").getDisplayLanguage(locale));
    ((RadioButton) root.findViewById(langFilter == 2 ? R.id.lang_filter_native : langFilter == 1 ? R.id.lang_filter_both : R.id.lang_filter_all)).setChecked(true);
    // Any change closes the options, stores the new mode, redraws this list and sets
    // refreshPending so a parent dialog reapplies the filter when this one closes.
    lg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        p.dismiss();
        int newLangFilter = checkedId == R.id.lang_filter_native ? 2 : checkedId == R.id.lang_filter_both ? 1 : 0;
        UApp.instance.putIntPref("COMMENTS_LANG_FILTER", newLangFilter);
        q.refreshPending = true;
        q.refreshList(true);
        updateLangLabel(q);
      }
    });

    // The tavern toggle only exists for the standalone general feed.
    boolean showExcl = ((!q.embedded) && (q.target == null));
    root.findViewById(R.id.tavern_filter_row).setVisibility(showExcl ? View.VISIBLE : View.GONE);
    if (showExcl)
    {
      final CheckBox cb = (CheckBox) root.findViewById(R.id.tavern_filter_check);
      // Checked means the tavern is included, the inverse of the stored exclusion preference.
      cb.setChecked(!UApp.instance.getBooleanPref("COMMENTS_EXCL_TAVERN", true));
      cb.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          p.dismiss();
          UApp.instance.putBooleanPref("COMMENTS_EXCL_TAVERN", !UApp.instance.getBooleanPref("COMMENTS_EXCL_TAVERN", true));
          // The cached feed was fetched with the old etv setting, so it is dropped before the feed
          // is reopened.
          UApp.instance.savedBytes = null;
          openDialog(q.activity, null, false, true, null, null, q.mapMode, q.callback, q.replyCallback, null, null, null, null);
          dismissDelayed(q);
        }
      });
    }

    boolean isUserProtected = HermeticOverrides.isLoggedIn();
    root.findViewById(R.id.my_comments_row).setVisibility(isUserProtected ? View.VISIBLE : View.GONE);
    if (isUserProtected)
    {
      // Listed only when logged in; the session id becomes the aid parameter of the new panel.
      final String mUserName = HermeticOverrides.getSessionName();
      final TextView h = (TextView) root.findViewById(R.id.my_comments_button);
      h.setText(q.activity.getString(R.string.my_comments) + ":\n" + mUserName);
      h.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          p.dismiss();
          String userId = UApp.instance.getStringPref("user_session_id", null);
          String userName = HermeticOverrides.getSessionName();
          openDialog(q.activity, q.embedded ? q.target : null, false, true, userId, userName, q.mapMode, q.callback, q.replyCallback, null, null, null, q.embedded ? q.host : null);
          dismissUnlessEmbedded(q);
        }
      });
    }

    root.findViewById(R.id.tavern_row).setVisibility(q.embedded ? View.GONE : View.VISIBLE);
    if (!q.embedded)
    {
      TextView k = (TextView) root.findViewById(R.id.tavern_button);
      k.setText(q.activity.getString(R.string.open_prefix) + " " + q.activity.getString(R.string.tavern));
      k.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          p.dismiss();
          // Opens the comments of the puzzle held under key 1 in the current category's cellMap;
          // when that entry is missing nothing opens, yet this dialog is still dismissed.
          LibraryPuzzle avatarMap = (LibraryPuzzle) DwlCategory.current.cellMap.get(1);
          if (avatarMap != null) openDialog(q.activity, avatarMap, true, true, null, null, q.mapMode, q.callback, q.replyCallback, null, null, null, null);
          dismissDelayed(q);
        }
      });
    }

    // The wiki entry is offered only when the app has a language override; otherwise its row is
    // hidden.
    boolean custom = UApp.instance.hasLanguageOverride();
    if (custom) root.findViewById(R.id.wiki_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        p.dismiss();
        UApp.instance.openWiki(q.activity);
        UApp.instance.logEvent(q.embedded ? "open_wiki_tavern" : "open_wiki_comms");
      }
    });
    else root.findViewById(R.id.wiki_row).setVisibility(View.GONE);

    p.show();
  }

  /**
   * Shows the input row and wires the send button to post on map. The text watcher and cancel
   * button are attached only on the first call, while n.input is still null; later calls reuse
   * them. A non-null quote starts editing that comment with its text preloaded.
   */
  public static void setupReplyInput(final CommentDialog n, final BaseGame map, final Comment quote)
  {
    n.root.findViewById(R.id.input_panel).setVisibility(View.VISIBLE);
    ((TextView) n.root.findViewById(R.id.input_author)).setText(UApp.instance.getStringPref("user_session_name", "") + ":");
    if (n.input == null)
    {
      n.input = (EditText) n.root.findViewById(R.id.comment_input);
      n.input.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // After every edit, references are re-marked with noLinks true, so they keep their spans
          // but stay inert (commentId 0) and URLs are not linkified while typing.
          linkifyReferences(s, n, true, false, null, null);
        }
      });
      n.root.findViewById(R.id.cancel_reply_button).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (n.sending) return;
          n.clearReplyTarget();
        }
      });
    }
    n.input.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // On the first focus for a new comment on a locked puzzle whose label differs from the
        // session name, a lock notice is built, only for a Russian UI; wasFocused stops it from
        // repeating within this dialog.
        if ((hasFocus) && (!n.wasFocused) && (quote == null) && (map != null) && (map.isLocked()))
        {
          String author = HermeticOverrides.getSessionName();
          if ((author == null) || (!Util.equalsOrBothEmpty(author, map.getLabel())))
          {
            n.wasFocused = true;
            String language = UApp.instance.getLanguageForUi();
            if (Util.equalsOrBothEmpty(language, "ru")) MessageDialog.createSpanned(n.activity, n.activity.getString(R.string.lock_notice), R.drawable.ic_lock);
          }
        }
      }
    });
    // postComment reads this field to choose between editing and posting, so passing null here
    // also leaves any earlier edit mode.
    n.quoteTarget = quote;
    if (quote != null)
    {
      n.input.setText("");
      // Appending after clearing puts the cursor at the end of the preloaded text.
      n.input.append(quote.text);
      n.input.requestFocus();
    }
    n.root.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String text = n.input.getText().toString();
        postComment(n, text, map);
      }
    });
  }

  private static void showAuthorMenu(final CommentDialog o, final Author author)
  {
    if (Util.isEmptyString(author.name)) return;
    final View content = ((LayoutInflater) o.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.author_menu, null);
    ((TextView) content.findViewById(R.id.author_name)).setText(author.name);
    AvaView ava = (AvaView) content.findViewById(R.id.avatar);
    ava.setPadPerc(0.01f);
    ava.setMapIdAndVisibility(o.activity, author.userId, null, 8);
    // Mentions are offered only while the input row is visible and no send is running.
    final boolean cancancel = (o.root != null) && (o.root.findViewById(R.id.input_panel).getVisibility() == View.VISIBLE);
    TextView t = (TextView) content.findViewById(R.id.mention_button);
    boolean canMention = cancancel && !o.sending;
    t.setVisibility(canMention ? View.VISIBLE : View.GONE);
    final MessageDialog menu = new MessageDialog(o.activity);
    LibraryPuzzle mp = ava.getAvatarMap();
    if ((mp != null) && (o.callback != null))
    {
      final LibraryPuzzle q = mp;
      ava.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          menu.dismiss();
          o.selectPuzzle(q);
        }
      });
    }
    if (canMention)
    {
      final String text = "@" + author.name;
      t.setText(text);
      t.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          menu.dismiss();
          if ((o.input != null) && (!o.sending))
          {
            String text2 = text;
            int len = o.input.getText().length();
            // A space is put in front unless the input is empty or already ends with a space or
            // newline, so "hi" becomes "hi @Ann".
            if ((len > 0) && (!Util.isAnyOf(o.input.getText().charAt(len - 1), ' ', '\n'))) text2 = " " + text;
            int start = Math.max(o.input.getSelectionStart(), 0), end = Math.max(o.input.getSelectionEnd(), 0);
            // Replaces the current selection, or inserts at the cursor; min and max handle a
            // selection made backwards, and the clamp to 0 covers a field with no selection.
            o.input.getText().replace(Math.min(start, end), Math.max(start, end), text2, 0, text2.length());
            o.input.requestFocus();
          }
        }
      });
    }
    t = (TextView) content.findViewById(R.id.author_comments_button);
    // The author's comment list is offered only while the input is empty, because opening it
    // dismisses this dialog and would lose typed text.
    boolean cancancel2 = (o.input == null) || (o.input.getText().toString().isEmpty());
    t.setVisibility(cancancel2 ? View.VISIBLE : View.GONE);
    if (cancancel2) t.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        menu.dismiss();
        // The author search term is sent as "=" followed by the exact name.
        String query = "=" + author.name;
        openDialog(o.activity, o.embedded ? o.target : null, true, true, null, null, o.mapMode, o.callback, o.replyCallback, null, null, query, o.embedded ? o.host : null);
        dismissUnlessEmbedded(o);
      }
    });
    content.findViewById(R.id.author_guild_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        menu.dismiss();
        // the author's dialog: statistics, best authors, favourite or hidden author
        TraceHelper.showAuthorDialog(o.activity, false, author.name, null, null, null, null);
      }
    });
    menu.addContentView(content, 0, false);
    menu.show(true);
  }

  /**
   * For text outside a comments dialog: references become clickable and report the chosen puzzle
   * through callback.
   */
  public static void linkifyText(Spannable s, Callback callback, BaseActivity activity)
  {
    linkifyReferences(s, null, false, false, callback, activity);
  }

  /**
   * Marks every "[#N...]" with N above 0 as a ReferenceSpan, after removing earlier ReferenceSpans
   * so re-running on edited text does not stack spans. With noLinks the spans stay inert and URLs
   * are left alone; otherwise web and email links are added and, with markXrays, a "~" placed one
   * character after the reference gets an icon and its own clickable span.
   */
  public static void linkifyReferences(Spannable s, CommentDialog a, boolean noLinks, boolean markXrays, Callback callback, BaseActivity activity)
  {
    int end = s.length();
    if (end <= 0) return;
    if (activity == null && a != null) activity = a.activity;
    ReferenceSpan rs[] = s.getSpans(0, end, ReferenceSpan.class);
    for (ReferenceSpan r : rs)
      s.removeSpan(r);
    if (!noLinks) Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    // A two-state scan: '[' opens a candidate at fb0 and the next ']' closes it, with any '['
    // inside ignored. "[#12 x]" yields t with digits from index 2 up to the space at 4, so ci is
    // 12 and the span covers all seven characters.
    for (int i = 0, fb0 = 0, sn = 0; i < end; i++)
    {
      char c = s.charAt(i);
      if (sn != 0)
      {
        if (c == ']')
        {
          int ie = i + 1;
          String t = s.subSequence(fb0, ie).toString();
          // Length above 3 requires at least "[#" plus one more character and the closing bracket.
          if ((t.length() > 3) && (t.charAt(1) == '#'))
          {
            int u, tl = t.length(), u_ = tl;
            for (u = 2; u < tl; u++)
            {
              c = t.charAt(u);
              if ((c < '0') || (c > '9'))
              {
                u_ = u;
                break;
              }
            }
            int ci = 0;
            try
            {
              // A non-digit right after '#' gives an empty substring, and a number too large for
              // an int also fails; both leave ci at 0 and the text unmarked.
              ci = Integer.parseInt(t.substring(2, u_));
            }
            catch (NumberFormatException nfe)
            {
            }
            if (ci > 0)
            {
              final ReferenceSpan r = new ReferenceSpan(a, callback, activity, false);
              if (!noLinks) r.commentId = ci;
              s.setSpan(r, fb0, ie, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              if ((!noLinks) && (markXrays))
              {
                // the marker follows the reference as " ~"
                int im = ie + 1;
                // expandReferences writes " ~" after a reference, so the tilde sits one character
                // past the closing bracket and the icon span covers only that character.
                if ((im < end) && (s.charAt(im) == '~'))
                {
                  Drawable d = activity.getResources().getDrawable(R.drawable.ic_xray_mark);
                  s.setSpan(new Spanut.PaddedImageSpan(d, 0, 0, 0, 0), im, ie + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ReferenceSpan r2 = new ReferenceSpan(a, callback, activity, true);
                  r2.commentId = ci;
                  s.setSpan(r2, im, ie + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
              }
            }
          }
          sn = 0;
        }
      }
      else
      {
        if (c == '[')
        {
          sn = 1;
          fb0 = i;
        }
      }
    }
  }

  private static void highlightMentions(Spannable s, String userName)
  {
    try
    {
      Pattern p = Pattern.compile("@" + Pattern.quote(userName) + "\\b", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(s);
      while (m.find())
      {
        int st = m.start(), ed = m.end();
        s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(0xFF2020A0), st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    catch (Exception ez)
    {
    }
  }

  /**
   * Opens the web translator with the text as part of the address. URLEncoder writes spaces as
   * '+', which become %20, and a few characters are turned back into their plain form. The target
   * is English when forced, else the UI language tag; any failure, including no app to open it, is
   * ignored.
   */
  public static void openTranslate(Context context, String text, boolean force)
  {
    if (Util.isEmptyString(text)) return;
    try
    {
      text = URLEncoder.encode(text, "UTF-8").replaceAll("\\+", "%20");
      text = text.replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
      String uri = "https://translate.google.com/#auto/" + (force ? "en" : UApp.instance.getLanguageTag()) + "/" + text;
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Rewrites references for display. For a puzzle that may not be shown while names are hidden,
   * everything after the digits becomes "???", so "[#12 Cat]" becomes "[#12 ???]". With gfx, a
   * shown puzzle that is stored gets " ~" after the bracket, so "see [#12]" becomes "see [#12] ~".
   * Returns the same string object when nothing changes.
   */
  private static String expandReferences(final String t, CommentDialog a, boolean showNames, boolean gfx)
  {
    String s = t;
    StringBuilder sb = null;
    int end = s.length();
    if (end <= 0) return s;
    int sb0 = 0;
    for (int i = 0, fb0 = 0, sn = 0; i < end; i++)
    {
      char c = s.charAt(i);
      if (sn != 0)
      {
        if (c == ']')
        {
          int ie = i + 1;
          String t2 = s.subSequence(fb0, ie).toString();
          int iii = fb0;
          if ((t2.length() > 3) && (t2.charAt(1) == '#'))
          {
            int u, tl = t2.length(), u_ = tl;
            for (u = 2; u < tl; u++)
            {
              c = t2.charAt(u);
              if ((c < '0') || (c > '9'))
              {
                u_ = u;
                break;
              }
            }
            int ci = 0;
            try
            {
              ci = Integer.parseInt(t2.substring(2, u_));
            }
            catch (NumberFormatException nfe)
            {
            }
            if (ci > 0)
            {
              BaseGame q = (BaseGame) DwlCategory.current.cellMap.get(ci);
              boolean editable = (q != null) && (MA.shouldShowPuzzle(q, true, false, a.editMode, a.showPictures, a.userName, a.mapMode));
              if ((showNames) || (editable))
              {
                if ((gfx) && (editable) && (isStored(q)))
                {
                  if (sb == null) sb = new StringBuilder();
                  sb.append(s.substring(sb0, ie) + " ~");
                  if (ie < end) sb.append(" ");
                  sb0 = ie;
                }
              }
              else
              {
                if (sb == null) sb = new StringBuilder();
                // Copies up to and including the first non-digit, adds "???", and resumes at the
                // closing bracket: for "[#12 Cat]" at 0, u_ is 4, the copy is "[#12 " and sb0
                // becomes 8.
                sb.append(s.substring(sb0, u_ + iii + 1) + "???");
                sb0 = ie - 1;
              }
            }
          }
          sn = 0;
        }
      }
      else
      {
        if (c == '[')
        {
          sn = 1;
          fb0 = i;
        }
      }
    }
    if (sb != null) sb.append(s.substring(sb0));
    return sb == null ? s : sb.toString();
  }

  /**
   * Mode 0 hides the header label and passes null; mode 1 shows "[xx+en]" and mode 2 "[xx]", with
   * xx the UI language.
   */
  private static void updateLangLabel(CommentDialog a)
  {
    TextView lab;
    int langFilter = UApp.instance.getIntPref("COMMENTS_LANG_FILTER", 0);
    lab = a.host.getHeaderTextView();
    String filterText;
    if (langFilter == 0) filterText = null;
    else
    {
      String h = UApp.instance.getLanguageForUi();
      filterText = langFilter == 1 ? h + "+en" : h;
      filterText = "[" + filterText + "]";
      if (lab != null) lab.setText(filterText);
    }
    if (lab != null) lab.setVisibility(langFilter == 0 ? View.GONE : View.VISIBLE);
    a.host.setLangFilter(langFilter, filterText);
  }

  /**
   * Deletes the user's own loaded comment. Any edit or reply aimed at it is cancelled first, and
   * pending disables its row buttons until the server answers. Success removes it from the list;
   * failure re-enables the button and shows an error unless the request was cancelled.
   */
  private static void deleteComment(final BaseActivity activity, final Comment a, final CommentDialog q, final View del)
  {
    if (!HermeticOverrides.isLoggedIn() || a.commentId == 0 || a.pending || a.indented) return;
    if ((q.quoteTarget != null) && (q.quoteTarget.commentId == a.commentId)) q.clearQuote();
    if ((q.replyTarget != null) && (q.replyTarget.commentId == a.commentId)) q.clearReplyTarget();
    a.pending = true;
    del.setEnabled(false);
    ArrayList<FormField> params = new ArrayList<FormField>();
    HermeticOverrides.addSessionParams(params, false);
    params.add(new FormField("id", String.valueOf(a.commentId)));
    NetTask.start2(endpoint(UApp.deleteCommentRequest), params, null, null, new ResultCallback2()
    {
      @Override
      public void onResponse(NetTask request, int code, byte[] result, String status)
      {
        int status2 = code;
        if (status2 == 0)
        {
          PublishState state = new PublishState();
          status2 = HermeticOverrides.readHeader(state, result, 0);
          // Any readable reply whose type is not 3 counts as failure 1300, the same rule
          // postComment uses.
          if (status2 == 0 && state.dataLength != 3) status2 = 1300;
        }
        if (status2 == 0)
        {
          q.comments.remove(a);
          q.refreshList(true);
          q.resetState();
        }
        else
        {
          a.pending = false;
          // Rows are recycled, so the button is re-enabled only if it is still bound to the same
          // comment.
          if (del.getTag() == a) del.setEnabled(true);
          if (!NetTask.isCancelCode(status2))
          {
            Spannable ss = NetTask.linkify(NetTask.formatError(activity, status, status2));
            MessageDialog.createSpanned(activity, ss, R.drawable.ic_error).setTitleMovementMethod(LinkMovementMethod.getInstance());
          }
        }
      }
    });
  }

  /**
   * Sets dismissed so the dismiss listener also closes a parent dialog, then dismisses the host
   * 200 ms later, after the dialog opened just before it.
   */
  private static void dismissDelayed(final CommentDialog n)
  {
    n.dismissed = true;
    n.activity.getUiHandler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        n.host.dismiss();
      }
    }, 200);
  }

  /**
   * An embedded host already shows the new panel in place, so it must not be dismissed.
   */
  public static void dismissUnlessEmbedded(CommentDialog q)
  {
    if (q.embedded) return;
    dismissDelayed(q);
  }

  /**
   * Loads the next page of a puzzle's comments; the feed never pages. page advances only when the
   * parse succeeds, and the list is redrawn either way so the load-more button is recreated in its
   * current state.
   */
  private static void loadNextPage(final CommentDialog a)
  {
    if ((a.target == null) || (!a.hasMore) || a.loadingPage || a.loadingThread) return;
    a.loadingPage = true;
    ArrayList<FormField> params = new ArrayList<FormField>();
    params.add(new FormField("pid", a.target.getBaseName()));
    params.add(new FormField("pg", String.valueOf(a.page + 1)));
    a.request = NetTask.start2(endpoint(UApp.commentsRequest), params, null, null, new ResultCallback2()
    {
      @Override
      public void onResponse(NetTask request, int code, byte[] result, String status)
      {
        if (!a.host.isReady()) return;
        a.loadingPage = false;
        if ((code == 0) && (parseComments(a, result, true, null, 0) == 0)) a.page++;
        a.refreshList(true);
      }
    });
  }

  /**
   * When the parent is already loaded, an indented copy goes right after the replying comment and
   * gets scrolled to; otherwise the thread is fetched. A parent being deleted and an anchor no
   * longer in the list are ignored.
   */
  private static void showThread(CommentDialog dlg, int parentId, Comment after, int puzzleId)
  {
    if (after == null) return;
    Comment parentComment = dlg.findComment(parentId);
    if (parentComment != null)
    {
      if (parentComment.pending) return;
      int index = dlg.comments.indexOf(after);
      if (index == -1) return;
      Comment copy = parentComment.copy();
      dlg.comments.add(index + 1, copy);
      refreshAndScroll(dlg, true, copy);
    }
    else fetchCommentThread(dlg, parentId, after, puzzleId);
  }

  /**
   * Link handling for selectable comment text: a tap on a ClickableSpan selects the span on touch
   * down and runs it on touch up, while every other touch goes to Touch for scrolling. The caret
   * starts at the end of the text.
   */
  public static class LinkMovement extends LinkMovementMethod
  {
    @Override
    public void initialize(TextView widget, Spannable buffer)
    {
      Selection.setSelection(buffer, buffer.length());
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int dir)
    {
      // For forward or downward focus the selection is only placed when there is no layout yet.
      if ((dir & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0)
      {
        Layout layout = view.getLayout();
        if (layout == null) Selection.setSelection(text, text.length());
      }
      else Selection.setSelection(text, text.length());
    }

    @Override
    public boolean canSelectArbitrarily()
    {
      return true;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
      int action = event.getAction();
      if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN))
      {
        // Turns the touch point into a text offset: padding is subtracted and scroll added before
        // asking the layout for the line and then the offset.
        int x = (int) event.getX();
        int y = (int) event.getY();
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();
        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        if (link.length != 0)
        {
          if (action == MotionEvent.ACTION_UP) link[0].onClick(widget);
          else if (action == MotionEvent.ACTION_DOWN)
          {
            Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
          }
          return true;
        }
      }
      return Touch.onTouchEvent(widget, buffer, event);
    }
  }

  /**
   * Back press first leaves edit mode; only a press with no edit running closes the dialog.
   */
  private static class CommentsDialog extends Dialog
  {
    CommentDialog owner;

    @Override
    public void onBackPressed()
    {
      if (!owner.cancelQuote()) super.onBackPressed();
    }

    private CommentsDialog(CommentDialog owner, Context context, int theme)
    {
      super(context, theme);
      this.owner = owner;
    }
  }

  /**
   * Adapts a plain Dialog to DialogHost. getContainer returns null, so openDialog inflates a fresh
   * layout, and the header views are looked up in the given view.
   */
  private static class ViewDialogHost implements DialogHost
  {
    Dialog dialog;
    View view;

    private ViewDialogHost(Dialog dialog, View view)
    {
      this.dialog = dialog;
      this.view = view;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
      dialog.setOnDismissListener(listener);
    }

    @Override
    public Window getWindow()
    {
      return dialog.getWindow();
    }

    @Override
    public boolean isReady()
    {
      return dialog.isShowing();
    }

    @Override
    public void dismiss()
    {
      dialog.dismiss();
    }

    @Override
    public void setContainer(ViewGroup root)
    {
      dialog.setContentView(root);
    }

    @Override
    public ViewGroup getContainer()
    {
      return null;
    }

    @Override
    public ImageView getScrollButton()
    {
      return (ImageView) view.findViewById(R.id.header_icon);
    }

    @Override
    public TextView getHeaderTextView()
    {
      return (TextView) view.findViewById(R.id.lang_label);
    }

    @Override
    public void setLangFilter(int mode, String code)
    {
    }

    @Override
    public View getCommentsMenuButton()
    {
      return view.findViewById(R.id.options_button);
    }
  }

  /**
   * State of one comments panel, shared by the static helpers, the adapter and the network
   * callbacks. comments holds everything loaded, newest first, with indented thread rows after
   * their anchors; visibleComments is what the adapter shows.
   */
  public static class CommentDialog
  {
    /**
     * Points to comments or to filteredComments; set by refreshList, which must run before the
     * adapter reads it.
     */
    public ArrayList<Comment> visibleComments;
    /**
     * Time of the last accepted click, read by isClickAllowed.
     */
    private long lastClickTime;

    public DialogHost host;
    public boolean embedded;

    public BaseActivity activity;
    public CommentAdapter adapter;
    public boolean isGeneral;
    ViewGroup root;
    public BaseGame target;
    CommentDialog parent;
    public Callback callback;

    boolean refreshPending;
    public boolean dismissed;
    public Callback replyCallback;

    boolean interactive;
    boolean editMode, showPictures, canModerate;
    public int mapMode;

    public String userName;
    private int userId;
    private boolean showNames;
    /**
     * Comment ids at or below unreadMarker count as read for the unread separator;
     * lastReadBaseline is the stored last-read id when the dialog opened and is used by
     * findFirstUnread.
     */
    public int unreadMarker, lastReadBaseline;
    ImageView headerIcon;

    /**
     * Authors keyed by author id; comments of the same author share one Author object.
     */
    HashMap<Integer, Author> authors = new HashMap<Integer, Author>();
    ArrayList<Comment> comments = new ArrayList<Comment>();
    private ArrayList<Comment> filteredComments = new ArrayList<Comment>();

    public CorrectListView commentList;
    /**
     * Highest LibraryPuzzle id among the last 20 category cells, set on a full load; see bindRow's
     * unknown-puzzle label.
     */
    int maxRecentIndex;

    boolean sending, wasFocused;

    /**
     * Last page loaded, starting at 0; loadNextPage requests page + 1.
     */
    public int page;
    boolean hasMore, loadingThread;
    public boolean loadingPage;

    /**
     * quoteTarget is the comment being edited, replyTarget the comment being answered; both null
     * means the input posts a plain new comment.
     */
    public Comment quoteTarget, replyTarget;
    EditText input;
    /**
     * Only loads store their task here so dismissal can cancel them; posts and deletes are not
     * tracked.
     */
    NetTask request;

    /**
     * Clicks on a puzzle picture open the library preview, subject to the 400 ms guard.
     */
    private View.OnClickListener onItemClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!isClickAllowed()) return;
        Object tag = view.getTag();
        if ((tag != null) && (tag instanceof BaseGame)) openPuzzle((BaseGame) tag);
      }
    };

    /**
     * Returns true, so a long click on a picture is consumed without also firing its click.
     */
    private View.OnLongClickListener onItemLongClick = new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        if (canModerate)
        {
          Object tag = view.getTag();
          if ((tag != null) && (tag instanceof LibraryPuzzle))
          {
            Comment c = (Comment) view.getTag(R.id.tag_comment);
            if ((c == null) && (adapter != null) && (!comments.isEmpty())) c = comments.get(0);
            int commentId = c == null ? 0 : c.commentId;
          }
        }
        return true;
      }
    };

    /**
     * Long clicks on rows whose puzzle is unknown locally; also consumed.
     */
    private View.OnLongClickListener onIdLongClick = new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        if (canModerate)
        {
          Object tag = view.getTag();
        }
        return true;
      }
    };

    /** The window's bottom inset (edge to edge), kept clear below the panel's input row. */
    public int bottomPadding;

    /**
     * Applies bottomPadding below the panel and keeps the other three paddings; does nothing
     * before the root exists.
     */
    public void updatePadding()
    {
      if (root != null) root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottomPadding);
    }

    /**
     * Called after any change the server has accepted: the cached feed is dropped and a parent
     * dialog will refresh on return.
     */
    void resetState()
    {
      UApp.instance.savedBytes = null;
      refreshPending = true;
    }

    /**
     * Only an MA activity can show the preview, and only LibraryPuzzle maps are passed to it.
     */
    private void openPuzzle(final BaseGame map)
    {
      // the library's puzzle preview (it opens the puzzle)
      if ((activity instanceof MA) && (map instanceof LibraryPuzzle)) MA.showPuzzlePreview((MA) activity, (LibraryPuzzle) map, interactive, mapMode, false, null, null, null, false);
    }

    /**
     * Sets dismissed before dismissing, so the dismiss listener also closes any parent dialog, and
     * then reports the base name; without a callback nothing happens.
     */
    void selectPuzzle(BaseGame map)
    {
      if (callback == null) return;
      dismissed = true;
      host.dismiss();
      callback.onSelected(map.getBaseName());
    }

    /**
     * One guard for all clicks of this dialog, and the time only moves on accepted clicks. Clicks
     * at 1000, 1300 and 1401 ms: the first is accepted, the second rejected, the third accepted
     * (401 > 400).
     */
    boolean isClickAllowed()
    {
      // ignore a second click within 400 ms
      long clickTime = SystemClock.elapsedRealtime();
      boolean allowed = clickTime - lastClickTime > 400;
      if (allowed) lastClickTime = clickTime;
      return allowed;
    }

    /**
     * Searches the full list, including rows hidden by the language filter, for the first comment
     * with that id.
     */
    public Comment findComment(int id)
    {
      for (int i = 0; i < comments.size(); i++)
        if (comments.get(i).commentId == id) return comments.get(i);
      return null;
    }

    /**
     * Both searches scan visibleComments from ifrom; indexOfId matches by id, indexOfComment by
     * identity.
     */
    public int indexOfId(int id, int ifrom)
    {
      int total = visibleComments.size();
      for (int i = ifrom; i < total; i++)
        if (visibleComments.get(i).commentId == id) return i;
      return -1;
    }

    public int indexOfComment(Comment c, int ifrom)
    {
      int total = visibleComments.size();
      for (int i = ifrom; i < total; i++)
        if (visibleComments.get(i) == c) return i;
      return -1;
    }

    CharSequence formatComment(Comment c, boolean like)
    {
      String author = like ? c.author.name : c.parentAuthor;
      String text2 = like ? c.text : c.parentText;
      String text = "@" + author + ": ";
      boolean cut;
      if (Util.isEmptyString(text2)) cut = true;
      else
      {
        int next = text2.indexOf('\n');
        // next is the smaller of the first newline and 63: a 100-character line keeps 63
        // characters, while "ok\nmore" keeps "ok".
        if ((next == -1) || (63 <= next)) next = 63;
        if (next < text2.length())
        {
          text2 = text2.substring(0, next);
          cut = true;
        }
        else cut = false;
        text += expandReferences(text2, this, showNames, false);
      }
      if (cut) text += "...";
      // The "@name" prefix is coloured for every preview but for a parent quote only when that
      // parent's author is the current user, who then also gets bold, 1.1x text; boldLen counts
      // the '@'.
      if ((like) || (Util.equalsOrBothEmpty(author, userName)))
      {
        SpannableString s = new SpannableString(text);
        int boldLen = author.length() + 1;
        if (!like)
        {
          s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, boldLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          s.setSpan(new RelativeSizeSpan(1.1f), 0, boldLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        s.setSpan(new ForegroundColorSpan(0xFF2020A0), 0, boldLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
      }
      return text;
    }

    /**
     * Leaves edit mode and empties the input. In the feed the input row is hidden again, while a
     * puzzle dialog rebinds the input for new comments on its puzzle.
     */
    private void clearQuote()
    {
      if (quoteTarget == null) return;
      if (input != null) input.setText("");
      if (isGeneral)
      {
        if (root != null) root.findViewById(R.id.input_panel).setVisibility(View.GONE);
      }
      else setupReplyInput(this, target, null);
      quoteTarget = null;
    }

    /**
     * Hides the reply preview; in the feed the input row goes too, since there it only serves
     * replies and edits.
     */
    public void clearReplyTarget()
    {
      if (replyTarget == null) return;
      if (root != null)
      {
        root.findViewById(R.id.reply_panel).setVisibility(View.GONE);
        if (isGeneral) root.findViewById(R.id.input_panel).setVisibility(View.GONE);
      }
      replyTarget = null;
    }

    /**
     * Returns whether an edit was cancelled, so a back press can close the dialog only when none
     * was running.
     */
    public boolean cancelQuote()
    {
      if (quoteTarget != null)
      {
        clearQuote();
        return true;
      }
      else return false;
    }

    /**
     * Recomputes the user id (0 when logged out or unreadable) and moderator flag, then rebuilds
     * visibleComments under the stored language filter; forced also redraws the adapter.
     */
    public void refreshList(boolean forced)
    {
      userId = 0;
      if (HermeticOverrides.isLoggedIn()) try
      {
        userId = Integer.parseInt(UApp.instance.getStringPref("user_session_id", ""));
      }
      catch (Exception nfe) {}
      canModerate = UApp.isTestMode();
      visibleComments = comments;
      int langFilter = UApp.instance.getIntPref("COMMENTS_LANG_FILTER", 0);
      if (langFilter != 0)
      {
        String preferredLang = UApp.instance.getLanguageForUi();
        filteredComments.clear();
        // A comment is kept when it is indented, has author id -1, is in the UI language, is
        // English under mode 1, or, with a user name, mentions the user or replies to them. UI
        // "de" with mode 2 hides another user's "fr" comment; with mode 1 an "en" comment stays.
        for (Comment c : comments)
        {
          // hide foreign-language comments unless they concern the current user
          if (!c.indented && c.authorId != -1 && !Util.equalsOrBothEmpty(c.lang, preferredLang) && (langFilter != 1 || !Util.equalsOrBothEmpty(c.lang, "en")) && (Util.isEmptyString(userName) || (!mentionsUser(c.text, userName) && (c.parentId == 0 || !Util.equalsOrBothEmpty(userName, c.parentAuthor))))) continue;
          filteredComments.add(c);
        }
        visibleComments = filteredComments;
      }
      if ((forced) && (adapter != null)) adapter.notifyDataSetChanged();
    }
  }

  /**
   * One comment row. parentId, parentAuthor and parentText describe the comment it answers, with
   * parentId 0 meaning none; puzzleId 0 means no known puzzle.
   */
  public static class Comment
  {
    public int commentId;
    Author author;
    int authorId;
    String lang;
    String text;
    String parentText;
    String parentAuthor;

    public boolean indented;
    boolean pending;

    long createdAt;
    long editedAt;
    int parentId;
    int puzzleId;

    /**
     * Copies everything except pending and marks the copy indented, so it shows shifted and
     * without edit or delete buttons.
     */
    Comment copy()
    {
      Comment copy = new Comment();
      copy.commentId = commentId;
      copy.lang = lang;
      copy.text = text;
      copy.authorId = authorId;
      copy.author = author;
      copy.createdAt = createdAt;
      copy.editedAt = editedAt;
      copy.parentId = parentId;
      copy.parentAuthor = parentAuthor;
      copy.parentText = parentText;
      copy.puzzleId = puzzleId;
      copy.indented = true;
      return copy;
    }

    /**
     * Only code inside CommentDialogs can create comments.
     */
    private Comment() {}
  }

  /**
   * Renders visibleComments as rows and, as an ActionModeListener, receives SelectionActions
   * updates about avatars and puzzle data loading for the visible rows.
   */
  public static class CommentAdapter extends BaseAdapter implements ActionModeListener
  {
    float density;
    private BaseActivity activity;
    public CommentDialog dialog;
    private DateFormat dateFormat;
    private boolean is24Hour;
    private ListView list;
    private LayoutInflater inflater;
    private DisplayTitle info = new DisplayTitle();
    /**
     * Feed-row button that leaves the current edit or reply and selects the comment's puzzle
     * through the callback; rows whose puzzle is unknown do nothing.
     */
    private final View.OnClickListener onOpenPuzzleClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment b = (Comment) obj;
          BaseGame q = b.puzzleId == 0 ? null : (BaseGame) DwlCategory.current.cellMap.get(b.puzzleId);
          if (q != null)
          {
            dialog.clearQuote();
            dialog.clearReplyTarget();
            dialog.selectPuzzle(q);
          }
        }
      }
    };

    /**
     * Opens a nested dialog with the puzzle's own comments and this dialog as its parent.
     */
    private final View.OnClickListener onReplyPuzzleClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment b = (Comment) obj;
          BaseGame q = b.puzzleId == 0 ? null : (BaseGame) DwlCategory.current.cellMap.get(b.puzzleId);
          if (q != null)
          {
            dialog.clearQuote();
            dialog.clearReplyTarget();
            openDialog(activity, q, true, true, null, null, dialog.mapMode, dialog.callback, dialog.replyCallback, dialog, null, null, null);
          }
        }
      }
    };

    /**
     * Sends the comment's text, with hidden puzzle names already replaced, to the translator.
     */
    private final View.OnClickListener onQuoteClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment c = (Comment) obj;
          openTranslate(activity, expandReferences(c.text, dialog, dialog.showNames, false), false);
        }
      }
    };

    private final View.OnClickListener onAuthorClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Author))
        {
          Author a = (Author) obj;
          showAuthorMenu(dialog, a);
        }
      }
    };

    /**
     * Asks for confirmation before deleting; the local MessageDialog shadows the adapter's field,
     * hence the explicit CommentAdapter.this.dialog.
     */
    private final View.OnClickListener onMoreClick = new View.OnClickListener()
    {
      @Override
      public void onClick(final View del)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = del.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          final Comment a = (Comment) obj;
          MessageDialog dialog = new MessageDialog(activity);
          dialog.setTitle(activity.getString(R.string.delete_confirm));
          dialog.addButtonRes(R.string.cancel, null);
          dialog.addButtonRes(R.string.delete, new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              deleteComment(activity, a, CommentAdapter.this.dialog, del);
            }
          });
          dialog.show(true);
        }
      }
    };

    private void showCommentMenu(final CommentDialog q, final View view)
    {
    }

    /**
     * Starts editing the tapped comment; replyTo applies the remaining checks.
     */
    private final View.OnClickListener onReplyClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment b = (Comment) obj;
          replyTo(dialog, b);
        }
      }
    };

    /**
     * Starts a reply unless a send or an edit is running, or the comment is pending. In the feed
     * the puzzle must be known locally, and the input is rebound to that puzzle before the preview
     * panel shows.
     */
    private final View.OnClickListener onPreviewReplyClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        if ((dialog.sending) || (dialog.quoteTarget != null)) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment b = (Comment) obj;
          if (b.pending) return;
          if (dialog.isGeneral)
          {
            if (b.puzzleId == 0) return;
            BaseGame q = (BaseGame) DwlCategory.current.cellMap.get(b.puzzleId);
            if (q == null) return;
            setupReplyInput(dialog, q, null);
          }
          dialog.replyTarget = b;
          dialog.root.findViewById(R.id.reply_panel).setVisibility(View.VISIBLE);
          ((TextView) dialog.root.findViewById(R.id.reply_preview_text)).setText(dialog.formatComment(b, true));
        }
      }
    };

    /**
     * Jumps to the parent. It is searched among the rows after this one; when found fewer than
     * five rows further down, the list scrolls to it, otherwise a thread copy or fetch is inserted
     * below. Example: a row at 10 with its parent at 13 scrolls, with the parent at 20 shows the
     * thread. A parent text of "[del]" stops the thread.
     */
    private final View.OnClickListener onParentClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (!dialog.isClickAllowed()) return;
        Object obj = view.getTag();
        if ((obj != null) && (obj instanceof Comment))
        {
          Comment b = (Comment) obj;
          if (b.parentId == 0) return;
          if (b.pending) return;
          int currentIndex = dialog.indexOfComment(b, 0);
          if (currentIndex == -1) return;
          int index = dialog.indexOfId(b.parentId, currentIndex + 1);
          if ((index != -1) && ((currentIndex >= index) || (index - currentIndex < 5))) scrollToComment(dialog, dialog.visibleComments.get(index));
          else
          {
            if (!Util.equalsOrBothEmpty(b.parentText, "[del]")) showThread(dialog, b.parentId, b, b.puzzleId);
          }
        }
      }
    };

    /**
     * The button is disabled at once so a second tap cannot queue another load; the refresh after
     * loading rebuilds it.
     */
    private final View.OnClickListener onLoadMoreClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View b)
      {
        b.setEnabled(false);
        loadNextPage(dialog);
      }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        if (dialog.canModerate) showCommentMenu(dialog, view);
        return true;
      }
    };
    private LinkMovement linkMovement = new LinkMovement();
    /**
     * highlighted is set by scrollToComment and consumed on that comment's next bind;
     * highlightTarget is the comment whose fade is running.
     */
    public Comment highlighted = null, highlightTarget = null;
    private ValueAnimator highlightAnimator;
    private View highlightView;

    /**
     * Short date in the app locale, then the time as "kk:mm" or "hh:mm a" depending on the system
     * 24-hour setting.
     */
    private String formatTime(long createdAt)
    {
      String s = dateFormat.format(new Date(createdAt)) + " ";
      s += android.text.format.DateFormat.format(is24Hour ? "kk:mm" : "hh:mm a", createdAt);
      return s;
    }

    /**
     * Per-row data bound to a recycled view. boundComment is the puzzle shown in the row.
     * readState is 0 before any request, 1 while waiting for SelectionActions, 2 after it was
     * asked to select the puzzle, and 4 once the data is handled or already present.
     */
    static class ViewHolder
    {
      PixelImageView image;
      volatile int readState = 0;
      volatile BaseGame boundComment;
      volatile boolean loading;
      boolean locked, hasMoreButton;
    }

    /**
     * Reads the date format, 24-hour setting and density once; rows reuse them.
     */
    public CommentAdapter(CommentDialog d, ListView list_)
    {
      dialog = d;
      activity = d.activity;
      list = list_;
      dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, UApp.instance.getLocale());
      is24Hour = android.text.format.DateFormat.is24HourFormat(activity);
      inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * For the feed or tavern, returns the index of the first non-indented comment at or below the
     * read baseline that does not follow another such comment; it returns total when there is no
     * baseline or no match and -1 when not applicable or empty. Ids [30, 25, 20] with baseline 25
     * give 1.
     */
    public int findFirstUnread()
    {
      if ((!dialog.isGeneral) && (!dialog.embedded)) return -1;
      int total = dialog.visibleComments.size();
      if (total == 0) return -1;
      if (dialog.lastReadBaseline == 0) return total;
      for (int i = 0; i < total; i++)
      {
        Comment c = dialog.visibleComments.get(i);
        if (c.indented) continue;
        if (c.commentId <= dialog.lastReadBaseline)
        {
          if (i != 0)
          {
            Comment prev = dialog.visibleComments.get(i - 1);
            if ((prev.commentId <= dialog.lastReadBaseline) && (!prev.indented)) continue;
          }
          return i;
        }
      }
      return total;
    }

    /**
     * Binds one row; params true gives the display-only copy used by the banner. It sets the text,
     * author, puzzle block, buttons, separators and load-more button, then starts loading the
     * puzzle picture when needed.
     */
    private View bindRow(int position, View vv, ViewGroup parent, boolean params)
    {
      View v = vv;
      ViewHolder h;
      boolean newCreated = false;
      if (v == null)
      {
        newCreated = true;
        v = inflater.inflate(dialog.embedded ? R.layout.comment_row_embedded : R.layout.comment_row, null);
        BaseAdActivity.setSoundFx(v, UApp.instance.soundFx);
        h = new ViewHolder();
        v.setTag(h);
        h.image = (PixelImageView) v.findViewById(R.id.puzzle_image);
        h.image.setHWAccel(false);
      }
      else h = (ViewHolder) v.getTag();
      // A position past the list returns the view unfilled.
      if (position >= dialog.visibleComments.size()) return v;

      Comment c = dialog.visibleComments.get(position);
      // The puzzle block only appears in the feed, on the first row of each run of comments on the
      // same puzzle.
      boolean hasParent = (!params) && (dialog.isGeneral) && (!CommentDialogs.sameThread(position, dialog.visibleComments));
      boolean externalPuzzle = c.puzzleId == 0;
      BaseGame q = (hasParent && !externalPuzzle) ? (BaseGame) DwlCategory.current.cellMap.get(c.puzzleId) : null;
      boolean editable = (q != null) && (MA.shouldShowPuzzle(q, true, false, dialog.editMode, dialog.showPictures, dialog.userName, dialog.mapMode));
      boolean showLocked = (q != null) && (!editable) && (q.isStandard());
      boolean hasResources = (editable) || (showLocked);
      boolean resolved = hasResources && isStored(q);
      // A recycled view that now shows another puzzle or lock state drops its bitmaps and load
      // state; the same puzzle keeps a load already in flight.
      boolean reattach = !newCreated && ((q != h.boundComment) || (h.locked != showLocked));
      boolean wasLoading = !newCreated && !reattach && h.loading;
      if (reattach)
      {
        h.loading = false;
        h.readState = resolved ? 4 : 0;
        h.image.clearBitmaps();
      }
      h.boundComment = q;
      h.locked = showLocked;

      int leftMargin = c.indented ? (int) (density * 20) : 0;
      v.setPadding(leftMargin, 0, 0, 0);
      TextView time = (TextView) v.findViewById(R.id.comment_time);
      float sz = activity.getResources().getDimension(R.dimen.comment_text_size);
      boolean showMore = (!params) && (dialog.hasMore) && (position == dialog.visibleComments.size() - 1);
      TextView text = newTextView(sz, 0, !params);
      FrameLayout btn = (FrameLayout) v.findViewById(R.id.comment_text_frame);
      btn.removeAllViews();
      btn.addView(text);
      btn.setTag(c);

      // Rebinding the comment that is fading moves the fade to the new view; any other row clears
      // the leftover background.
      if (c == highlightTarget) highlightView = btn;
      else btn.setBackground(null);
      if ((highlighted == c) && (!params))
      {
        highlighted = null;
        startHighlight(btn, c);
      }
      if (!params) text.setMovementMethod(linkMovement);
      // A recycled row may still carry a load-more button from its old position, so it is removed
      // before deciding again.
      if ((h.hasMoreButton))
      {
        ViewGroup l = (ViewGroup) v.findViewById(R.id.comment_body);
        View old = l.findViewWithTag("MORE");
        if (old != null) l.removeView(old);
        h.hasMoreButton = false;
      }
      if (showMore)
      {
        TextView btnMore = new TextView(activity);
        btnMore.setBackgroundResource(R.drawable.bg_more_button);
        btnMore.setGravity(Gravity.CENTER);
        int pd7 = (int) (7 * density);
        btnMore.setPadding(pd7, pd7, pd7, pd7);
        btnMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
        btnMore.setTextColor(activity.getResources().getColor(R.color.more_text));
        btnMore.setText(R.string.load_more);
        if (dialog.loadingPage) btnMore.setEnabled(false);
        else btnMore.setOnClickListener(onLoadMoreClick);
        btnMore.setTag("MORE");
        h.hasMoreButton = true;
        ViewGroup.MarginLayoutParams fp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.topMargin = (int) (8 * density);
        ((ViewGroup) v.findViewById(R.id.comment_body)).addView(btnMore, fp);
      }

      TextView n = (TextView) v.findViewById(R.id.comment_author);
      n.setText(c.author.name);
      AvaView ava = (AvaView) v.findViewById(R.id.avatar);
      ava.setPadPerc(0.01f);
      ava.setMapIdAndVisibility(activity, c.author.userId, SelectionActions.instance, 8);
      if (!params)
      {
        n.setTag(c.author);
        // Rows with author id -1 get no author click, so no author menu opens for them.
        n.setOnClickListener(c.authorId == -1 ? null : onAuthorClick);
        ava.setTag(c.author);
        ava.setOnClickListener(c.authorId == -1 ? null : onAuthorClick);
      }
      v.findViewById(R.id.puzzle_block).setVisibility(hasParent ? View.VISIBLE : View.GONE);
      boolean showPuzzle = false;
      if (hasParent)
      {
        LinearLayout imageholder = (LinearLayout) v.findViewById(R.id.puzzle_text_block);
        imageholder.removeAllViews();
        float sz2 = activity.getResources().getDimension(R.dimen.puzzle_text_size);
        TextView t1 = newTextView(sz2, 0xFF000000, !params);
        imageholder.addView(t1);
        TextView t2 = newTextView(sz2, 0xFF000000, !params);
        imageholder.addView(t2);
        ImageView im2 = (ImageView) v.findViewById(R.id.row_order_icon);
        TextView t2_ = (TextView) v.findViewById(R.id.row_order_text);
        String name, keyhint;
        if (q != null)
        {
          showPuzzle = true;
          boolean showNames = (dialog.showNames) || (editable);
          q.fillLabel(info);
          if (!showNames)
          {
            info.title = "???";
            if (!TextUtils.isEmpty(info.subtitle)) info.subtitle = "???";
          }
          name = info.title;
          if ((showNames) && (!TextUtils.isEmpty(info.subtitle))) name += " (" + info.subtitle + ")";
          keyhint = q.getLabel();
          int order = q.getIndex();
          int resId = ((!UApp.instance.library.isFavorite(q)) ? order == 2 ? R.drawable.ic_order_2 : order == 1 ? R.drawable.ic_order_1 : order == 0 ? R.drawable.ic_order_0 : !q.isEnabled() ? R.drawable.ic_disabled : q.isLocked() ? R.drawable.ic_lock : 0 : R.drawable.ic_trash);
          im2.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
          t2_.setVisibility(order != -1 ? View.VISIBLE : View.GONE);
          if (resId != 0)
          {
            im2.setImageResource(resId);
            if (order != -1) t2_.setText(String.valueOf(q.getHint(order)));
          }
        }
        else
        {
          // An unknown puzzle id above maxRecentIndex is labelled "???", otherwise "lost": with
          // 500, id 600 shows "[#600 ???]" and id 420 shows "[#420 lost]".
          name = externalPuzzle ? "" : "[#" + c.puzzleId + " " + (c.puzzleId > dialog.maxRecentIndex ? "???" : "lost") + "]";
          keyhint = externalPuzzle ? "" : "???";
          im2.setVisibility(View.GONE);
          t2_.setVisibility(View.GONE);
        }
        t1.setText(name);
        t2.setText(externalPuzzle ? keyhint : activity.getString(R.string.puzzle_key) + ": " + keyhint);
        h.image.setBackgroundResource(showLocked ? R.drawable.bg_puzzle_locked : R.drawable.bg_puzzle);
        // External rows get no tag; a moderator viewing an unknown puzzle gets its numeric id;
        // otherwise the puzzle, which may be null.
        h.image.setTag(externalPuzzle ? null : dialog.canModerate && (q == null) ? Integer.valueOf(c.puzzleId) : q);
        h.image.setTag(R.id.tag_comment, c);
        h.image.setOnClickListener(editable ? dialog.onItemClick : null);
        h.image.setOnLongClickListener(dialog.canModerate && !externalPuzzle ? ((q == null) ? dialog.onIdLongClick : dialog.onItemLongClick) : null);
      }
      // Outside embedded pages the open and comments buttons show only when the row's puzzle is
      // known, and open also needs a callback.
      if (!dialog.embedded)
      {
        View buttonQuote = v.findViewById(R.id.row_select_button);
        View buttonReply = v.findViewById(R.id.row_comments_button);
        boolean showOpen = showPuzzle && (dialog.callback != null);
        buttonQuote.setTag(showOpen ? c : null);
        buttonQuote.setOnClickListener(showOpen ? onOpenPuzzleClick : null);
        buttonQuote.setVisibility(showOpen ? View.VISIBLE : View.GONE);
        buttonReply.setTag(showPuzzle ? c : null);
        buttonReply.setOnClickListener(showPuzzle ? onReplyPuzzleClick : null);
        buttonReply.setVisibility(showPuzzle ? View.VISIBLE : View.GONE);
      }

      String sTime = formatTime(c.createdAt);
      if (!TextUtils.isEmpty(c.lang)) sTime += " [" + c.lang + "]";
      // editedAt 0 means never edited; otherwise the edit time goes on a second line.
      sTime += c.editedAt == 0 ? "" : ("\n" + formatTime(c.editedAt));
      time.setText(sTime);
      ImageView smb = (ImageView) v.findViewById(R.id.row_menu_button);

      View ib = v.findViewById(R.id.row_edit_button);
      View mb = v.findViewById(R.id.row_reply_button);
      if (params)
      {
        smb.setVisibility(View.GONE);
        ib.setVisibility(View.GONE);
        mb.setVisibility(View.GONE);
      }
      else
      {
        // The user's own non-indented comments get the delete icon and the edit button (hidden
        // while pending); any other row gets the translate icon.
        boolean movable = (dialog.userId != 0) && (dialog.userId == c.authorId) && (!c.indented);
        boolean cancancel = (movable) && (!c.pending) && (!c.indented);
        smb.setTag(c);
        if (movable)
        {
          smb.setImageResource(R.drawable.ic_delete);
          smb.setOnClickListener(onMoreClick);
        }
        else
        {
          smb.setImageResource(R.drawable.ic_translate);
          smb.setOnClickListener(onQuoteClick);
        }
        smb.setEnabled(!c.pending);
        smb.setOnLongClickListener((dialog.canModerate) && (!c.pending) ? onLongClick : null);
        ib.setVisibility(cancancel ? View.VISIBLE : View.GONE);
        if (cancancel)
        {
          ib.setTag(c);
          ib.setOnClickListener(onReplyClick);
        }
        // Reply is hidden for feed rows with no puzzle, when logged out, on rows with author id -1
        // and on pending rows.
        boolean movable2 = ((dialog.isGeneral) && (c.puzzleId == 0)) || Util.isEmptyString(dialog.userName) || (c.authorId == -1) || c.pending;
        mb.setVisibility(!movable2 ? View.VISIBLE : View.GONE);
        if (!movable2)
        {
          mb.setTag(c);
          mb.setOnClickListener(onPreviewReplyClick);
        }
      }

      View op = v.findViewById(R.id.parent_block);
      op.setVisibility(c.parentId == 0 ? View.GONE : View.VISIBLE);
      if (c.parentId != 0)
      {
        TextView parentText = (TextView) v.findViewById(R.id.parent_text);
        parentText.setText(dialog.formatComment(c, false));
        if (!params)
        {
          op.setTag(c);
          op.setOnClickListener(onParentClick);
        }
      }

      // Text pipeline: references are expanded with " ~" markers, then turned into clickable
      // spans, then the user's mentions are styled.
      String rawTextPlain = c.text, rawText = expandReferences(rawTextPlain, dialog, dialog.showNames, true);
      SpannableString s = new SpannableString(rawText);
      linkifyReferences(s, dialog, false, true, null, null);
      if (!Util.isEmptyString(dialog.userName)) highlightMentions(s, dialog.userName);
      text.setText(s);
      // Author id -1 gives coloured text, red for a moderator when it contains "deleted by
      // system", else blue; other rows are black.
      text.setTextColor(c.authorId == -1 ? dialog.canModerate && rawText.contains("deleted by system") ? 0xFFA02020 : 0xFF2020A0 : 0xFF000000);
      Comment prevComment = position == 0 ? null : dialog.visibleComments.get(position - 1);
      if (!params)
      {
        // A thread separator marks where an indented run starts, or where a normal row follows
        // indented ones, whenever ids do not continue downward by one. The unread separator goes
        // on the first row at or below unreadMarker after newer rows. The plain separator covers
        // the rest except the top row outside embedded pages and feed rows that start a puzzle
        // block.
        boolean threadStart = ((c.indented) && ((prevComment == null) || (c.commentId + 1 != prevComment.commentId))) || ((prevComment != null) && (prevComment.indented) && (c.commentId + 1 != prevComment.commentId));
        boolean unreadStart = (!threadStart) && (dialog.isGeneral || dialog.embedded) && (dialog.unreadMarker != 0) && ((position == 0) || (prevComment.commentId > dialog.unreadMarker)) && (c.commentId <= dialog.unreadMarker);
        boolean sep = (!threadStart) && (!unreadStart) && ((position != 0) || (dialog.embedded)) && ((!dialog.isGeneral) || (!hasParent));
        v.findViewById(R.id.thread_separator).setVisibility(threadStart ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.unread_separator).setVisibility(unreadStart ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.separator).setVisibility(sep ? View.VISIBLE : View.GONE);
      }

      // Not stored: asks SelectionActions to fetch the puzzle (readState 1) unless it is a
      // favourite. Stored: decodes on the worker thread and checks twice that the row still shows
      // that puzzle, recycling the bitmap when it does not, so a reused row never shows another
      // puzzle's picture.
      if (hasResources && !wasLoading)
      {
        if (!resolved)
        {
          if ((h.boundComment != null) && (h.readState == 0))
          {
            final BaseGame m = h.boundComment;
            if ((MA.shouldShowPuzzle(m, true, false, dialog.editMode, dialog.showPictures, dialog.userName, dialog.mapMode)) && (!UApp.instance.library.isFavorite(h.boundComment)))
            {
              h.readState = 1;
              SelectionActions.instance.refresh();
            }
          }
        }
        else
        {
          h.loading = true;
          final boolean locked = showLocked;
          final BaseGame target = q;
          final WeakReference<ViewHolder> ref = new WeakReference<ViewHolder>(h);
          UApp.instance.getWorker().post(new Runnable()
          {
            @Override
            public void run()
            {
              ViewHolder holder = ref.get();
              if ((holder == null) || (target != holder.boundComment)) return;
              Bitmap bitmap = null;
              try
              {
                // a locked puzzle shows no picture
                if (!locked) bitmap = target.decodeBitmap(false);
              }
              catch (IOException e)
              {
              }
              if (bitmap == null) return;
              holder = ref.get();
              if ((holder == null) || (target != holder.boundComment))
              {
                bitmap.recycle();
                return;
              }
              final Bitmap loaded = bitmap;
              activity.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  ViewHolder current = ref.get();
                  if ((current != null) && (target == current.boundComment)) current.image.setImageBitmap(loaded);
                  else loaded.recycle();
                }
              });
            }
          });
        }
      }

      return v;
    }

    /**
     * Builds a full-width text view; color 0 keeps the default colour and selectable enables text
     * selection.
     */
    private TextView newTextView(float sz, int color, boolean selectable)
    {
      TextView s = new TextView(activity);
      s.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
      if (color != 0) s.setTextColor(color);
      if (selectable) s.setTextIsSelectable(true);
      s.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return s;
    }

    /**
     * Fades the row from opaque light green to the same colour fully transparent over 2 s. Ending
     * a running fade first runs its end listener, which clears the old fields before the new ones
     * are set; each frame only recolours while the view's tag is still this comment.
     */
    private void startHighlight(View btn, Comment c)
    {
      if (highlightAnimator != null)
      {
        highlightAnimator.end();
        highlightAnimator = null;
      }
      highlightTarget = c;
      highlightView = btn;
      highlightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFF90F190, 0x90F190);
      highlightAnimator.setDuration(2000);
      highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          if ((highlightTarget == null) || (highlightView == null)) return;
          Object obj = highlightView.getTag();
          if ((obj == null) || (!(obj instanceof Comment)) || ((Comment) obj != highlightTarget)) return;
          highlightView.setBackgroundColor((Integer) animation.getAnimatedValue());
        }
      });
      highlightAnimator.addListener(new AnimatorListenerAdapter()
      {
        @Override
        public void onAnimationEnd(Animator animation)
        {
          if (highlightView != null) highlightView.setBackground(null);
          highlightTarget = null;
          highlightView = null;
        }
      });
      highlightAnimator.start();
    }

    /**
     * Called by SelectionActions: tries the avatar of each visible row, then moves waiting rows
     * on. While opening, their puzzles are selected and marked 2; afterwards, puzzles in handled
     * become 4 and the rest fall back to 1 and schedule another refresh. The list redraws only
     * when something loaded and some row was handled.
     */
    @Override
    public void updateAvatar(SelectionActions ctrl, boolean opening, boolean anyLoaded, ArrayList handled)
    {
      if (list == null) return;
      int count = list.getChildCount();
      boolean needToSchedule = false, anyOpened = false;
      for (int i = 0; i < count; i++)
      {
        View rv = list.getChildAt(i);
        AvaView ava = (AvaView) rv.findViewById(R.id.avatar);
        ava.tryLoadMap(activity, ctrl, opening, handled);
        Object obj = rv.getTag();
        if ((obj == null) || (!(obj instanceof ViewHolder))) continue;
        ViewHolder h = (ViewHolder) obj;
        if ((h.boundComment == null) || (!(h.boundComment instanceof LibraryPuzzle))) continue;
        if ((h.readState == 1) || (h.readState == 2))
        {
          LibraryPuzzle b = (LibraryPuzzle) h.boundComment;
          if (opening)
          {
            ctrl.select(b, 4);
            h.readState = 2;
          }
          else
          {
            if (handled.contains(b))
            {
              h.readState = 4;
              anyOpened = true;
            }
            else
            {
              h.readState = 1;
              needToSchedule = true;
            }
          }
        }
      }
      if (needToSchedule) ctrl.refresh();
      if ((anyLoaded) && (anyOpened)) notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
      return dialog.visibleComments.size();
    }

    /**
     * Rows read visibleComments directly, so no item object is needed.
     */
    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View vv, ViewGroup parent)
    {
      return bindRow(position, vv, parent, false);
    }
  }

  /**
   * Name and avatar user id of one comment author, shared by all that author's comments in a
   * dialog.
   */
  private static class Author
  {
    int userId;
    String name;
  }

  /**
   * Click target for a "[#N]" reference. The marker span (inDialog) opens the puzzle preview
   * inside the dialog; the reference itself selects the puzzle through the dialog or the callback.
   * commentId 0 (inert spans) does nothing, and an id missing from the category shows "Not found".
   */
  private static class ReferenceSpan extends ClickableSpan
  {
    CommentDialog dialog;
    boolean inDialog;

    BaseActivity activity;
    Callback callback;
    int commentId;

    ReferenceSpan(CommentDialog dialog, Callback callback, BaseActivity activity, boolean inDialog)
    {
      this.dialog = dialog;
      this.inDialog = inDialog;

      // When a dialog is given, its activity and callback replace the ones passed in.
      if (dialog != null)
      {
        this.activity = dialog.activity;
        this.callback = dialog.callback;
      }
      else
      {
        this.activity = activity;
        this.callback = callback;
      }
    }

    @Override
    public void onClick(View widget)
    {
      if ((dialog != null) && (!dialog.isClickAllowed())) return;
      if (commentId == 0) return;
      if (inDialog)
      {
        if (dialog == null) return;
      }
      else
      {
        if (callback == null) return;
      }
      BaseGame q = (BaseGame) DwlCategory.current.cellMap.get(commentId);
      if (q == null) UApp.showToast(activity, "Not found", false);
      else if (inDialog) dialog.openPuzzle(q);
      else
      {
        if (dialog != null) dialog.selectPuzzle(q);
        else callback.onSelected(q.getBaseName());
      }
    }
  }

}
