/*
 * Holds the state and views of a comments panel: the full, filtered and displayed comment lists,
 * reply and quote targets, and flags for the write box. filterComments decides which list
 * displayedComments points to and refreshes the adapter, formatComment builds the short "@name:
 * text" preview, and clearReply and clearQuote reset the write area and call updatePadding so the
 * bottom padding follows the write holder's visibility. allowClick throttles taps to one per 400
 * ms.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class DialogHolder {
	public int userId; // if user is loged in
	public HashMap commentsById;
	/**
	 * Every loaded comment; filterComments only reads it.
	 */
	public ArrayList<CommentItem> comments;
	/**
	 * Reused buffer that filterComments clears and refills in place on each filtered pass.
	 */
	public ArrayList<CommentItem> filteredComments;
	/**
	 * filterComments sets this to comments or to the filteredComments object itself, not to a
	 * copy.
	 */
	public ArrayList<CommentItem> displayedComments;
	public int listPosition;
	public boolean canWrite;
	public boolean keyboardVisible;
	public boolean expanded;
	public int maxLines;
	public int replyCount;
	public int replyLimit;
	public ImageView avatarView;
	/**
	 * elapsedRealtime of the last accepted tap, read and written only by allowClick here.
	 */
	public long lastClickTime;
	public int bottomPadding;
	public PendingMessage pendingMessage;
	public CommentsDialog dialog;
	public BaseActivity dataSource;
	public CommentsListener listener;
	public CommentHelper helper;
	public ViewGroup rootView;
	public boolean scrollable;
	public boolean hasFooter;
	public boolean showQuote;
	public NetTask parentComment;
	public DialogHolder parentPanel;
	public PuzzleGame selectedItem;
	public boolean writeVisible;
	public boolean filterActive;
	public boolean replyVisible;
	public boolean itemSelected;
	public boolean quoting;
	public boolean typing;
	public int pageIndex;
	public boolean refreshing;
	public CorrectListView listView;
	public CommentsAdapter adapter;
	public CommentItem replyTarget;
	public EditText writeField;
	public boolean loading;
	public CommentItem quoteTarget;
	public String currentSearch;
	
	/**
	 * Does nothing unless a reply target is set. Empties the write field, then hides the write
	 * holder when writeVisible, otherwise passes a null target to MarkupRenderer.updateReplyState;
	 * replyTarget is cleared only after that call.
	 */
	public final void clearReply() {
		if (replyTarget != null) {
			if (writeField != null) {
				writeField.setText("");
			}
			if (writeVisible) {
				if (rootView != null) {
					rootView.findViewById(R.id.writeHolder).setVisibility(View.GONE);
					updatePadding();
				}
			} else {
				MarkupRenderer.updateReplyState(null, this, selectedItem);
			}
			replyTarget = null;
		}
	}
	
	/**
	 * elapsedRealtime ignores wall-clock changes. A refused tap does not move lastClickTime, so
	 * the window counts from the last accepted one: accepted at 1000, refused at 1300 and at 1400
	 * (exactly 400 is not enough), accepted at 1401.
	 */
	public final boolean allowClick() {
		long currentTime = SystemClock.elapsedRealtime();
		boolean allowed = currentTime - lastClickTime > 400;
		if (allowed) {
			lastClickTime = currentTime;
		}
		return allowed;
	}

	/**
	 * Hides the quote holder and, when writeVisible, the write holder too; with no rootView only
	 * quoteTarget is cleared.
	 */
	public final void clearQuote() {
		if (quoteTarget != null) {
			if (rootView != null) {
				rootView.findViewById(R.id.writeReplyQuoteHolder).setVisibility(View.GONE);
				if (writeVisible) {
					rootView.findViewById(R.id.writeHolder).setVisibility(View.GONE);
					updatePadding();
				}
			}
			quoteTarget = null;
		}
	}

	/**
	 * With isReply true the preview uses the item's own author and text; with false, the name and
	 * text the item replies to.
	 */
	public final CharSequence formatComment(CommentItem item, final boolean isReply) {
		String company, text;
		if (isReply) {
			company = item.author.name;
			text = item.text;
		} else {
			company = item.replyToName;
			text = item.replyToText;
		}
		int commentLength = 63;
		// search line end
		int lineEndPosition;
		String cs = StringUtil.concat("@", company, ": ");
		// Empty or null text leaves no body, so the result is just "@name: ...".
		boolean singleLine = MathUtil.isNullOrEmpty(text);
		if (!singleLine) {
			lineEndPosition = text.indexOf('\n');
			int maxIndex;
			// The body is cut at the first newline if it comes before 63, otherwise at 63, and
			// "..." is added only when something was cut: 100 characters without a newline keep 63
			// plus "...", "hi\nthere" becomes "hi...", and 40 characters stay whole.
			if (lineEndPosition != -1 && lineEndPosition < commentLength) {
				maxIndex = lineEndPosition;
			} else {
				maxIndex = commentLength;
			}
			if (maxIndex < text.length()) {
				singleLine = true;
				text = text.substring(0, maxIndex);
			}
			cs = cs.concat(MarkupRenderer.render(text, this, showQuote, false));
		}
		if (singleLine) {
			cs = cs.concat("...");
		}

		// Non-reply previews stay unstyled unless the replied-to name matches currentSearch; reply
		// previews are always styled.
		if (!isReply && !MathUtil.equalsOrBothEmpty(company, currentSearch)) {
			return cs;
		}
		SpannableString originalText = new SpannableString(cs);
		// The span covers "@" and the name but not the ": " separator; for the name "Ann" it runs
		// from 0 to 4.
		lineEndPosition = company.length() + 1; // "@" and the name

		// Bold and 1.1x size apply only to the replied-to name; the fixed color span below applies
		// in both cases.
		if (!isReply) {
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			originalText.setSpan(boldSpan, 0, lineEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			originalText.setSpan(new RelativeSizeSpan(1.1f), 0, lineEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		originalText.setSpan(new ForegroundColorSpan(-14671712), 0, lineEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return originalText;
	}
	
	/**
	 * Ignored when no listener is set. itemSelected is set before dismiss(), so it is already true
	 * for anything the dismissal triggers; the puzzle is then opened by its base name.
	 */
	public final void selectComment(PuzzleGame item) {
		if (listener == null) {
			return;
		}
		itemSelected = true;
		dialog.dismiss();
		listener.openPuzzle(item.getBaseName());
	}

	/**
	 * A COMMENTS_LANG_FILTER of 0 shows every comment. Any other value keeps moderated or deleted
	 * (status -1) items, same-language items, items with empty language when the value is 1, and,
	 * while a search is active, items tied to the searched name.
	 */
	public final void filterComments(final boolean updateUI) {
		ArrayList<CommentItem> a = this.comments;
		ArrayList<CommentItem> filtered = this.filteredComments;

		// check ID of the user
		userId = 0;
		if (HermeticOverrides.isLoggedIn()) {
			try {
				// An empty or non-numeric session id makes parseInt throw, leaving userId 0 as if
				// logged out.
				String id = UApp.settings.getString("user_session_id", "");
				userId = Integer.parseInt(id);
			} catch (Exception e) {
				userId = 0;
			}
		}
		final int apiVersion = UApp.apiVersion;
		displayedComments = a;
		int filter = UApp.settings.getInt(0, "COMMENTS_LANG_FILTER");
		if (filter != 0) {
			String lang = UApp.settings.getLanguage();
			// The same list object is refilled, so anything already holding filteredComments sees
			// the new contents.
			filtered.clear();
			for (CommentItem i : a) {
				if (i.moderated || i.status == -1) {
					filtered.add(i); // moderated/deleted
					continue;
				}
				final boolean sameLang = MathUtil.equalsOrBothEmpty(i.lang, lang);
				if (sameLang) {
					filtered.add(i);
					continue;
				}
				// Example: with app language "en" and an empty comment language, the comment is
				// kept when the filter is 1 and dropped when it is 2 unless the search rule
				// matches.
				final boolean includeUndefined = filter == 1;
				if (includeUndefined && MathUtil.equalsOrBothEmpty(i.lang, "")) {
					filtered.add(i);
					continue;
				}
				if (!MathUtil.isNullOrEmpty(currentSearch)) {
					boolean related = MathUtil.equalsOrBothEmpty(currentSearch, i.author.name);
					if (!related) {
						// @user search
						String comment = i.text;
						related = false;
						// Any exception here, such as a null comment text, just leaves the comment
						// unrelated.
						try {
							// Pattern.quote makes the searched name literal, so '.' or '*' in a
							// name is not regex syntax; CASE_INSENSITIVE lets "@ann" match a
							// search for "Ann".
							final Pattern pattern = Pattern.compile("@" + Pattern.quote(currentSearch) + "", Pattern.CASE_INSENSITIVE);
							related = pattern.matcher(comment).find();
						} catch (Exception e) {
						}
					}
					if (!related) {
						// reply target search
						related = i.replyToId != 0 && MathUtil.equalsOrBothEmpty(currentSearch, i.replyToName);
					}
					if (related) {
						filtered.add(i);
					}
				}
			}
			displayedComments = filtered;
		}
		// With updateUI false or no adapter, only the lists change and the view is not refreshed
		// here.
		if (updateUI && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the bottom padding to the write holder while it is visible, otherwise to the list.
	 */
	public final void updatePadding() {
		// Stops before the findViewById lookups, which need the root view.
		if (rootView == null) {
			return;
		}
		final View whBox = rootView.findViewById(R.id.writeHolder);
		final View listContainer = rootView.findViewById(R.id.list);
		int wh = 0;
		// The write holder receives bottomPadding whether or not it is shown; the list receives it
		// only while the holder is hidden: bottomPadding 48 with the holder visible gives the list
		// 0, hidden gives it 48.
		whBox.setPadding(0, 0, 0, bottomPadding);
		if (whBox.getVisibility() == View.VISIBLE) {
			wh = 1;
		}
		int finalMinus = wh != 0? 0: bottomPadding;
		listContainer.setPadding(listContainer.getPaddingLeft(), listContainer.getPaddingTop(), listContainer.getPaddingRight(), finalMinus);
	}
}
