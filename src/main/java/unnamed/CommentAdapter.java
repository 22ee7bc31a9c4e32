/*
 * Binds the comments held in the panel's displayedComments list into list rows, either for the
 * ListView or as a standalone copy. getView passes every row to createOrBindView, which inflates a
 * layout once per recycled row and then rebinds everything on it. That covers the header for the
 * first comment of each puzzle, the text with markup and mention spans, the author, the buttons
 * and the separators. The preview image is loaded on a worker thread through a weak reference to
 * the row's PixelImageHolder. Highlight state (pendingComment, highlightedComment,
 * highlightAnimator, highlightedLayout) is shared between binds and the animator listeners, and
 * updateVisibleItems re-syncs the selection state of rows already on screen.
 */
package unnamed;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommentAdapter extends BaseAdapter implements ActionModeListener {

    public final BaseActivity context;
    public final ListView listView;
    public final LayoutInflater inflater;
    public final DateFormat dateFormat;
    public final boolean is24Hour;
    public final float density;

    /**
     * One label holder is reused for every bind: fillLabel overwrites it, and its fields are read
     * right after, before the next row is bound.
     */
    public final DisplayTitle nameHolder = new DisplayTitle();
    public final CommentsPanel thread;

    /**
     * All nine listeners are the same class; the integer, 0 to 8, selects which action a click
     * runs, and the clicked view's tag supplies the comment or user.
     */
    public final ClickListener2 gotoPuzzleListener = new ClickListener2(this, 0);
    public final ClickListener2 gotoCommentListener = new ClickListener2(this, 1);
    public final ClickListener2 translateListener = new ClickListener2(this, 2);
    public final ClickListener2 userClickListener = new ClickListener2(this, 3);
    public final ClickListener2 deleteListener = new ClickListener2(this, 4);
    public final ClickListener2 editListener = new ClickListener2(this, 5);
    public final ClickListener2 replyListener = new ClickListener2(this, 6);
    public final ClickListener2 quoteListener = new ClickListener2(this, 7);
    public final ClickListener2 moreListener = new ClickListener2(this, 8);

    public final ClickableLinks linkMovement = new ClickableLinks();

    /**
     * When set, the next non-standalone bind of this exact comment consumes it and starts the
     * highlight fade on that row.
     */
    public CommentItem pendingComment = null;
    public CommentItem highlightedComment = null;
    public ValueAnimator highlightAnimator;
    public FrameLayout highlightedLayout;


    /**
     * The context is taken from the panel's dataSource. Date formatting uses the application
     * locale, and the 24-hour choice comes from the system setting.
     */
    public CommentAdapter(CommentsPanel thread, ListView listView)
    {
        new LongClickHandler(0, this);
        this.thread = thread;
        context = thread.dataSource;
        this.listView = listView;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, UApp.instance.locale);
        is24Hour = android.text.format.DateFormat.is24HourFormat(context);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Walks only the rows currently attached to the list. For each row whose holder shows a
     * LibraryPuzzle in state 1 or 2, clearMode reports it to selActions and sets state 2.
     * Otherwise the state becomes 4 if the puzzle is in the selection and 1 if not. The selection
     * actions are refreshed only when some row was deselected, and the adapter is redrawn only
     * when apply is set and some row was selected.
     */
    @Override
    public final void updateVisibleItems(SelectionActions selActions, boolean clearMode, boolean apply, ArrayList selection)
    {
        boolean anyAdd, anyRemove;
        anyAdd = anyRemove = false;

        View child;
        Object tag;
        PixelImageHolder holder;
        LibraryPuzzle puzzle;

        if (listView != null) {
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                child = listView.getChildAt(i);

                ((AvaView) child.findViewById(R.id.avatar)).tryLoadMap(context, selActions, clearMode, selection);

                tag = child.getTag();
                if (tag instanceof PixelImageHolder) {
                    holder = (PixelImageHolder) tag;
                    if (holder.renderer instanceof LibraryPuzzle) {
                        if (holder.state == 1 || holder.state == 2) {
                            puzzle = (LibraryPuzzle) holder.renderer;
                            if (clearMode) {
                                selActions.update(puzzle, 4);
                                holder.state = 2;
                            } else {
                                if (selection.contains(puzzle)) {
                                    holder.state = 4;
                                    anyAdd = true;
                                } else {
                                    holder.state = 1;
                                    anyRemove = true;
                                }
                            }
                        }
                    }
                }
            }

            if (anyRemove)
                selActions.refresh();
            if (apply && anyAdd)
                this.notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        // Row count follows the panel's list directly, so any change to displayedComments must be
        // followed by notifyDataSetChanged.
        return thread.displayedComments.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Builds the short date in the app locale, a space, then the time as HH:mm or hh:mm a, so a
     * timestamp shows as "<date> 14:05" or "<date> 02:05 PM".
     */
    public final String formatTimestamp(long timestamp)
    {
        Date date = new Date(timestamp);
        String outlook = dateFormat.format(date);
        outlook = StringUtil.concat(outlook, " ");
        StringBuilder builder = new StringBuilder(outlook);
        builder.append(android.text.format.DateFormat.format(is24Hour ? "HH:mm" : "hh:mm a", timestamp));
        return builder.toString();
    }

    @Override
    public final View getView(int position, View reusedView, ViewGroup parent) {
        return createOrBindView(position, reusedView, false);
    }

    /**
     * standAlone builds a row outside the list: it skips the header, the click listeners, text
     * selection, the action buttons, the separators and the "more" button, and it does not consume
     * pendingComment.
     */
    public final View createOrBindView(int position, View reusedView, boolean standAlone)
    {
        boolean newlyInflated;

        View view;
        PixelImageHolder holder;
        if (reusedView == null) {
            // The layout is picked only at inflation; a recycled row keeps whichever layout it was
            // first inflated with.
            final int id = thread.expanded ? R.layout.item_comment_tavern : R.layout.item_comment;
            view = inflater.inflate(id, null);
            BaseActivity.applyFont(view, UApp.instance.font);
            view.setTag(holder = new PixelImageHolder());
            holder.state = 0;
            (holder.imageView = (PixelImageView) view.findViewById(R.id.imgPreview)).setHWAccel(false);
            newlyInflated = true;
        } else {
            holder = (PixelImageHolder) reusedView.getTag();
            view = reusedView;
            newlyInflated = false;
        }

        // A position past the end of the list returns the view unbound.
        if (position < thread.displayedComments.size()) {
            CommentItem cItem = (CommentItem) thread.displayedComments.get(position);
            // A header is shown for the first row or when the puzzle id differs from the previous
            // row's. For ids 5, 5, 8 the header appears at rows 0 and 2.
            boolean showHeader = !standAlone && thread.writeVisible
                    && (position <= 0 || ((CommentItem) thread.displayedComments.get(position)).puzzleId != ((CommentItem) thread.displayedComments.get(position - 1)).puzzleId);
            boolean generalComment = cItem.puzzleId == 0;

            // A puzzle is looked up only for header rows with a non-zero id, so a null puzzle also
            // means no preview, no lock and no async load.
            PuzzleGame puzzle = (showHeader && !generalComment) ? (PuzzleGame) DwlContainer.current.puzzlesById.get(cItem.puzzleId) : null;
            boolean visible = puzzle != null && MA.shouldShowPuzzle(puzzle, true, false, thread.filterActive, thread.replyVisible, thread.currentSearch, thread.listPosition);
            boolean isLocked = puzzle != null && !visible && puzzle.isStandard();
            boolean showPreview = visible || isLocked;
            boolean asyncLoad = showPreview && puzzle.isEnabled();

            boolean ready, updated;
            if (!newlyInflated) {
                // A recycled row keeps its loaded preview only if it shows the same puzzle with
                // the same lock state. Otherwise its bitmaps are cleared, and the state resets to
                // 4 for an async load or 0 otherwise.
                if (puzzle == holder.renderer && holder.locked == isLocked) {
                    ready = holder.ready;
                    updated = false;
                } else {
                    ready = false;
                    updated = true;
                }
                if (updated) {
                    holder.ready = false;
                    holder.state = asyncLoad ? 4 : 0;
                    holder.imageView.clearBitmaps();
                }
            } else {
                ready = false;
            }
            holder.renderer = puzzle;
            holder.locked = isLocked;
            // Inserted comments are indented 20 dp; at density 2 that is 40 px of left padding.
            view.setPadding(cItem.inserted ? (int) (20 * density) : 0, 0, 0, 0);

            TextView dateView = view.findViewById(R.id.textDate);
            final float mainTextSize = context.getResources().getDimension(R.dimen.commentsText15);

            // load more
            boolean showMore = !standAlone && thread.loading && position == thread.displayedComments.size() - 1;

            // text
            TextView textView = createTextView(mainTextSize, 0, !standAlone);
            FrameLayout txtHolder = view.findViewById(R.id.textHolder);
            // A fresh TextView replaces the old one on every bind, so no text, spans or movement
            // method carry over from the previous comment.
            txtHolder.removeAllViews();
            txtHolder.addView(textView);
            txtHolder.setTag(cItem);
            // Keeps highlightedLayout pointing at whichever row currently shows the highlighted
            // comment, so the running animation paints the right view. Other rows drop any
            // background left from an earlier highlight on this recycled view.
            if (cItem == highlightedComment) {
                highlightedLayout = txtHolder;
            } else {
                txtHolder.setBackground(null);
            }

            if (pendingComment == cItem) {
                if (!standAlone) {
                    pendingComment = null;

                    // Ends any running fade first, so only one animator ever drives
                    // highlightedLayout.
                    if (highlightAnimator != null) {
                        highlightAnimator.end();
                        highlightAnimator = null;
                    }
                    highlightedComment = cItem;
                    highlightedLayout = txtHolder;

                    // fade the highlight from opaque to transparent
                    highlightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFF90F190, 0x0090F190);
                    highlightAnimator.setDuration(2000);
                    highlightAnimator.addUpdateListener(new HighlightUpdateListener(this));
                    highlightAnimator.addListener(new AnimatorEndListener(1, this));

                    highlightAnimator.start();
                }
            }

            if (!standAlone) {
                textView.setMovementMethod(linkMovement);
            }

            // more networks
            if (holder.dirty) {
                ViewGroup moreHolder = view.findViewById(R.id.btnMoreHolder);
                View more = moreHolder.findViewWithTag("MORE");
                if (more != null) {
                    moreHolder.removeView(more);
                }
                holder.dirty = false;
            }
            if (showMore) {
                TextView loadingView = new TextView(context);
                loadingView.setBackgroundResource(R.drawable.btn_soft);
                loadingView.setGravity(Gravity.CENTER);
                int extraPadding = (int) (7 * density);
                loadingView.setPadding(extraPadding, extraPadding, extraPadding, extraPadding);
                loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
                loadingView.setTextColor(context.getResources().getColor(R.color.black_text));
                loadingView.setText(R.string.show_more_networks);
                // When the panel can write, the button is shown but disabled and gets no listener.
                if (thread.canWrite) {
                    loadingView.setEnabled(false);
                } else {
                    loadingView.setOnClickListener(moreListener);
                }
                loadingView.setTag("MORE");
                holder.dirty = true;
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = (int) (8 * density);
                ((ViewGroup) view.findViewById(R.id.btnMoreHolder)).addView(loadingView, params);
            }

            // author
            TextView userName = view.findViewById(R.id.textUser);
            userName.setText(cItem.user.name);
            AvaView avatar = view.findViewById(R.id.avatar);
            avatar.setPadPerc(0.01f);
            avatar.setMapIdAndVisibility(context, cItem.user.avatarId, SelectionActions.shared, View.GONE);
            if (!standAlone) {
                userName.setTag(cItem.user);
                // Comments with user id -1 get no user click listener; their text is also drawn in
                // the accent color further down.
                userName.setOnClickListener(cItem.userId == -1 ? null : userClickListener);
                avatar.setTag(cItem.user);
                avatar.setOnClickListener(cItem.userId == -1 ? null : userClickListener);
            }

            // puzzle info
            view.findViewById(R.id.puzzleHeader).setVisibility(showHeader ? View.VISIBLE : View.GONE);
            boolean hasPuzzle;
            if (showHeader) {
                ViewGroup hdrTextHolder = (LinearLayout) view.findViewById(R.id.hdrTextHolder);
                hdrTextHolder.removeAllViews();
                final float hdrTextSize = context.getResources().getDimension(R.dimen.commentsHdrText);
                TextView itemTitle = createTextView(hdrTextSize, Color.BLACK, !standAlone);
                hdrTextHolder.addView(itemTitle);
                TextView itemAuthor = createTextView(hdrTextSize, Color.BLACK, !standAlone);
                hdrTextHolder.addView(itemAuthor);
                ImageView imgCat = view.findViewById(R.id.imgCategory);
                TextView txtTop100 = view.findViewById(R.id.textTop100);
                String puzzleTitle, text;
                if (puzzle != null) {
                    // Unless quotes are shown or the puzzle passes the filter, the title becomes
                    // "???", and so does the subtitle, but only when it is non-empty.
                    boolean revealed = thread.showQuote || visible;
                    puzzle.fillLabel(nameHolder);
                    if (!revealed) {
                        nameHolder.title = "???";
                        if (!TextUtils.isEmpty(nameHolder.subtitle))
                            nameHolder.subtitle = "???";
                    }
                    puzzleTitle = nameHolder.title;
                    if (revealed && !TextUtils.isEmpty(nameHolder.subtitle)) {
                        // A title "Cat" with subtitle "Big" becomes "Cat (Big)".
                        puzzleTitle = BuilderUtil.finish(StringUtil.builderOf(puzzleTitle, " ("), nameHolder.subtitle, ")");
                    }
                    text = puzzle.author;
                    int topIndex = puzzle.getIndex();
                    int ilbl;
                    // The icon is chosen in priority order: trash first, then index 2, 1 or 0,
                    // then the sun icon for an available hidden puzzle, no icon for an available
                    // visible one, and scales otherwise.
                    if (UApp.instance.library.isInTrash(puzzle)) {
                        ilbl = R.drawable.ic_trash_btn;
                    } else if (topIndex == 2) {
                        ilbl = R.drawable.ic_top100_new;
                    } else if (topIndex == 1) {
                        ilbl = R.drawable.ic_top100_week;
                    } else if (topIndex == 0) {
                        ilbl = R.drawable.ic_top100_lite;
                    } else if (puzzle.isAvailable()) {
                        ilbl = puzzle.isHidden() ? R.drawable.ic_sun : 0;
                    } else {
                        ilbl = R.drawable.ic_scales;
                    }
                    imgCat.setVisibility((ilbl != 0) ? View.VISIBLE : View.GONE);
                    txtTop100.setVisibility(topIndex != -1 ? View.VISIBLE : View.GONE);
                    if (ilbl != 0) {
                        imgCat.setImageResource(ilbl);
                        if (topIndex != -1)
                            txtTop100.setText(String.valueOf(puzzle.getHint(topIndex)));
                    }
                    hasPuzzle = true;
                } else {
                    if (generalComment) {
                        puzzleTitle = text = "";
                    } else {
                        // Without a puzzle object, a non-general comment shows its id, e.g. "[#57
                        // lost]", or "???" instead of "lost" when the id exceeds thread.maxLines.
                        puzzleTitle = BuilderUtil.finish(new StringBuilder("[#").append(cItem.puzzleId).append(" "),
                                cItem.puzzleId > thread.maxLines ? "???" : "lost", "]");
                        text = "???";
                    }
                    imgCat.setVisibility(View.GONE);
                    txtTop100.setVisibility(View.GONE);
                    hasPuzzle = false;
                }
                itemTitle.setText(puzzleTitle);
                itemAuthor.setText(!generalComment ? context.getString(R.string.Author) + ": " + text : text);

                holder.imageView.setBackgroundResource(isLocked ? R.drawable.bk_preview_started : R.drawable.bk_preview);
                holder.imageView.setTag(generalComment ? null : puzzle);
                holder.imageView.setTag(R.id.tag_id_comment, cItem);
                // The preview opens the puzzle only when it is visible; locked and missing
                // previews get no click handling.
                holder.imageView.setOnClickListener(puzzle != null && visible ? thread.pendingMessage : null);
                holder.imageView.setOnLongClickListener(null);
            } else {
                hasPuzzle = false;
            }

            // navi
            if (!thread.expanded) {
                View gotoPuzzle = view.findViewById(R.id.btnGotoPuzzleItm);
                View gotoComment = view.findViewById(R.id.btnGotoCommentPuzzleItm);
                // Go-to-puzzle also needs a panel listener, while go-to-comment needs only a
                // puzzle. Both exist only in the non-expanded layout.
                boolean canGoto = hasPuzzle && thread.listener != null;
                gotoPuzzle.setTag(canGoto ? cItem : null);
                gotoPuzzle.setOnClickListener(canGoto ? gotoPuzzleListener : null);
                gotoPuzzle.setVisibility(canGoto ? View.VISIBLE : View.GONE);

                gotoComment.setTag(hasPuzzle ? cItem : null);
                gotoComment.setOnClickListener(hasPuzzle ? gotoCommentListener : null);
                gotoComment.setVisibility(hasPuzzle ? View.VISIBLE : View.GONE);
            }

            // modify time
            String dateText = formatTimestamp(cItem.created);
            if (!TextUtils.isEmpty(cItem.label)) {
                // A label is appended in brackets, and an edit time, when non-zero, goes on a
                // second line.
                dateText = BuilderUtil.finish(Builders.start(dateText, " ["), cItem.label, "]");
            }
            dateView.setText(cItem.edited != 0L ? Builders.start(dateText, "\n").append(formatTimestamp(cItem.edited)).toString() : dateText);

            // buttons
            ImageView btnAction = view.findViewById(R.id.btnAction);
            View btnEdit = view.findViewById(R.id.btnEdit);
            View btnReply = view.findViewById(R.id.btnReply);
            if (standAlone) {
                btnAction.setVisibility(View.GONE);
                btnEdit.setVisibility(View.GONE);
                btnReply.setVisibility(View.GONE);
            } else {
                int userId = thread.userId;
                // Ownership needs a non-zero panel user id equal to the comment's, and the comment
                // must not be inserted. Owners get delete and everyone else gets translate,
                // disabled on removed comments.
                boolean own = userId != 0 && userId == cItem.userId && !cItem.inserted;

                boolean editable = own && !cItem.removed && !cItem.inserted;

                btnAction.setTag(cItem);
                if (own) {
                    btnAction.setImageResource(R.drawable.ic_delete);
                    btnAction.setOnClickListener(deleteListener);
                } else {
                    btnAction.setImageResource(R.drawable.ic_translate);
                    btnAction.setOnClickListener(translateListener);
                }
                btnAction.setEnabled(!cItem.removed);
                btnAction.setOnLongClickListener(null);

                btnEdit.setVisibility(editable ? View.VISIBLE : View.GONE);
                if (editable) {
                    btnEdit.setTag(cItem);
                    btnEdit.setOnClickListener(editListener);
                }

                // Reply is offered only when the search text is not blank, the author is not -1,
                // the comment is not removed, and, while the write area is visible, the comment is
                // tied to a puzzle.
                boolean replyable = (!thread.writeVisible || cItem.puzzleId != 0) && !TextChecks.isBlank(thread.currentSearch) && cItem.userId != -1 && !cItem.removed;

                btnReply.setVisibility(replyable ? View.VISIBLE : View.GONE);
                if (replyable) {
                    btnReply.setTag(cItem);
                    btnReply.setOnClickListener(replyListener);
                }
            }

            // quote
            View sep = view.findViewById(R.id.replyQuoteHolder);
            sep.setVisibility(cItem.replyTo != 0 ? View.VISIBLE : View.GONE);
            if (cItem.replyTo != 0) {
                ((TextView) view.findViewById(R.id.tvReplyQuote)).setText(thread.formatComment(cItem, false));
                if (!standAlone) {
                    sep.setTag(cItem);
                    sep.setOnClickListener(quoteListener);
                }
            }

            // Markup is rendered to plain text first, and then spans are laid onto that text, so
            // the mention spans below index into the rendered string.
            String rendered = MarkupRenderer.render(cItem.text, thread, thread.showQuote, true);
            SpannableString strLabel = new SpannableString(rendered);
            MarkupRenderer.applySpans(strLabel, thread, false, true, null, null);

            final int accentColor = 0xFF2020A0;
            // highlight mentions of the current user
            if (!TextChecks.isBlank(thread.currentSearch)) {
                String mention = thread.currentSearch;
                try {
                    // The search text is quoted and must be followed by a word boundary,
                    // case-insensitive. With "Ann" the pattern matches "@ann" but not "@Anna". Any
                    // failure leaves the text without mention spans.
                    Pattern pattern = Pattern.compile("@" + Pattern.quote(mention) + "\\b", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(strLabel);
                    while (matcher.find()) {
                        int start = matcher.start();
                        int end = matcher.end();
                        strLabel.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        strLabel.setSpan(new ForegroundColorSpan(accentColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception ex) {}
            }

            textView.setText(strLabel);
            textView.setTextColor(cItem.userId == -1 ? accentColor : Color.BLACK);

            CommentItem prevItem = position == 0 ? null : (CommentItem) thread.displayedComments.get(position - 1);
            if (!standAlone) {
                // An inserted separator marks a break in numbering at an inserted comment, or
                // right after one. For example, an inserted item numbered 9 after item 12 shows
                // it.
                boolean insertedItem = (cItem.inserted && (prevItem == null || cItem.number + 1 != prevItem.number)) || (prevItem != null && prevItem.inserted && cItem.number + 1 != prevItem.number);
                // The unread separator sits at the first row at or below replyLimit. With
                // replyLimit 10, a row numbered 9 after a row numbered 12 shows it, and the plain
                // separator is then hidden.
                boolean unreadItem = !insertedItem && !thread.quoting && (thread.writeVisible || thread.expanded) && thread.replyLimit != 0 && (position == 0 || prevItem.number > thread.replyLimit) && cItem.number <= thread.replyLimit;
                boolean plainItem = !insertedItem && !unreadItem && (position != 0 || thread.expanded) && (!thread.writeVisible || !showHeader);

                view.findViewById(R.id.separatorInserted).setVisibility(insertedItem ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.separatorUnread).setVisibility(unreadItem ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.separator).setVisibility(plainItem ? View.VISIBLE : View.GONE);
            }

            // The preview is requested only once per binding, because ready is set before posting.
            // The weak reference lets the posted task skip a holder that has since been collected.
            if (showPreview && !ready) {
                if (asyncLoad) {
                    holder.ready = true;
                    WeakReference<PixelImageHolder> weakRef = new WeakReference<PixelImageHolder>(holder);
                    UApp.instance.getWorker().post(new ResultCallback3(this, weakRef, puzzle, isLocked));
                } else {
                    // Without async loading, a row in state 0 is marked state 1 when its puzzle is
                    // multi, or when a filter is active and its author matches the search text, as
                    // long as the puzzle is not in the trash.
                    if (holder.renderer != null && holder.state == 0) {
                        PuzzleGame pzl = holder.renderer;
                        boolean filterActive = thread.filterActive;
                        String currentName = thread.currentSearch;
                        int pendingPage = MA.pendingPage;
                        if ((pzl.isMulti() || (filterActive && !TextChecks.isBlank(currentName) && TextChecks.sameText(pzl.author, currentName)))
                                && !UApp.instance.library.isInTrash(holder.renderer)) {
                            holder.state = 1;
                            SelectionActions.shared.refresh();
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * Size is in pixels, and a color of 0 keeps the TextView's default color.
     */
    public final TextView createTextView(float size, int color, boolean selectable) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (color != 0)
            view.setTextColor(color);
        if (selectable)
            view.setTextIsSelectable(true);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

}
