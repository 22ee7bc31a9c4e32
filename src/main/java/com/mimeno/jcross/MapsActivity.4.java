package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {
	public static String lastMessage;

	private static boolean dataChanged;

	private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<AnswerReward.PuzzleEntry>();
	private AnswerReward.PuzzleEntry selectedMap;
	private CellListAdapter adapter;
	private String filterText;
	private String authorFilter;
	private boolean ascending;
	private boolean editEnabled;
	private boolean editMode;
	private boolean editMode2;

	private HashSet<AnswerReward.Puzzle> selectedItems = new HashSet<AnswerReward.Puzzle>();

	private View footerView;
	private View headerView;
	private View toolbarView;
	private int categoryIndex;

	private AnswerReward.PuzzleGroup currentGroup;
	private int selectedIndex = -1;

	/**
	 * Maps an item to its 1-based rank; filled only by collectRanked on the ascending path.
	 */
	private HashMap<AnswerReward.Puzzle, Integer> indexByItem = new HashMap<AnswerReward.Puzzle, Integer>();

	ImageView imageView;

	interface DataCallback {
		void onData(byte[] data);
	}

	static class ItemViewHolder {
		ImageView statusIcon;
		ImageView badgeIcon;
		TextView infoText;
		View bottomBar;
		View actionRow;
		View rightPanel;
		View divider;
		View rowDivider;
		/**
		 * Volatile so that a write from one thread is seen by other threads reading this holder.
		 */
		volatile AnswerReward.Puzzle boundItem;
		volatile boolean pending;
		int position;
		boolean shared;
		boolean userSelected;
		TextView rankText;
		View expandButton;
		int colorIndex;
		TextView titleText;
		View container;
		PixelImageView preview;
		PixelImageView overlayPreview;
		ImageView checkIcon;
		View shadowRight;
		View selectionFrame;
		TextView sizeText;
		ProgrBar progressBar;
		View progressLayout;
		View ratingLayout;
		LinearLayout tagsLayout;
		ImageView favoriteIcon;
		ImageView commentIcon;
		View newMark;
		View editButton;
		LinearLayout infoLayout;
		View solvedMark;
		View savedMark;
		RatingBar ratingBar;
		RatingBar userRatingBar;
		RatingBar difficultyBar;
		TextView authorText;
		TextView dateText;
		View moreButton;
		ImageView thumbIcon;
	}

	private static class MatchParams {
		float weight;
		int count;
		int count2;

		MatchParams(float weight, int count, int count2) {
			this.weight = weight;
			this.count = count;
			this.count2 = count2;
		}
	}

	private static class CategoryItem {
		int solvedCount;
		int rows;
		int columns;
		int id;
		String name;
		int iconId;
		boolean showCount;
		int colorId;
		boolean online;
		boolean sortable;
		boolean flagged;
		int group;
		boolean editable;
		boolean filterable;
		boolean hidden;

		CategoryItem(int id, String name, int iconId, boolean showCount, int colorId, boolean online,
				boolean sortable, boolean flagged, int group, boolean editable, boolean filterable, boolean hidden) {
			this.id = id;
			this.name = name;
			this.iconId = iconId;
			this.showCount = showCount;
			this.colorId = colorId;
			this.online = online;
			this.sortable = sortable;
			this.flagged = flagged;
			this.group = group;
			this.editable = editable;
			this.filterable = filterable;
			this.hidden = hidden;
		}
	}

	// Capitalizes the first letter when text of 3+ chars is entered into an empty field
	private static class CapitalizeFilter implements InputFilter {

		/**
		 * Returning null accepts the source unchanged.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Acts only when the field would be empty after the edit, that is, nothing remains
			// outside the replaced range.
			if (dest.length() - (dend - dstart) != 0)
				return null;
			// Single keystrokes are left alone; only an insertion of 3 or more chars at once, such
			// as a paste or a suggestion, is capitalized.
			if (end - start < 3)
				return null;
			char c = source.charAt(start);

			if (Character.isUpperCase(c))
				return null;
			StringBuilder sb = new StringBuilder();
			sb.append(Character.toUpperCase(c));
			for (int i = start + 1; i < end; i++) {
				sb.append(source.charAt(i));
			}
			// Spans from a styled source are copied onto the new text, since returning the plain
			// builder would drop them.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(sb);
				TextUtils.copySpansFrom((Spanned)source, start, sb.length(),
						null, sp, 0);
				return sp;

			} else {
				return sb;
			}
		}
	}

	private void onModeChanged() {
		// The mode is saved before the buttons and list are refreshed to match it.
		UApp.AppState.putBoolean("maps_editmode", editMode);
		updateEditButtons();
		adapter.notifyDataSetChanged();
	}

	void computeCellCounts() {
		// Outside folder mode the box counts are left untouched.
		if (!isFolderMode())
			return;
		// All 31 boxes are zeroed first so the counts below are not added to stale totals.
		for (int i = 0; i < 31; ++i) {
			AnswerReward.Box box = AnswerReward.boxes[i];

			box.solvedCount = 0;
			box.count = 0;
		}
		for (AnswerReward.Puzzle item : currentGroup.puzzles) {
			if (!item.isApproved())
				continue;
			if (UApp.AppState.catalog.isHidden(item))
				continue;

			// each puzzle is counted in the first matching box of 0..27 and of 28..30
			for (int i = 0; i < 28; ++i) {
				AnswerReward.Box box = AnswerReward.boxes[i];
				// Private puzzles are counted only in boxes marked showAll.
				if (box.showAll || !item.isPrivate()) {
					if (item.belongsTo(i)) {
						++box.count;
						if (item.isSolved())
							++box.solvedCount;
						break;
					}
				}
			}

			for (int i = 28; i < 31; ++i) {
				AnswerReward.Box box = AnswerReward.boxes[i];

				if (box.showAll || !item.isPrivate()) {
					if (item.belongsTo(i)) {
						++box.count;
						if (item.isSolved())
							++box.solvedCount;
						break;
					}
				}
			}
		}
	}

	private void updateCounts(boolean isRecent, boolean isTop, boolean clear, ArrayList<AnswerReward.Puzzle> skippedLabels) {
		// The output list is cleared even when nothing is counted afterward.
		if (skippedLabels != null)
			skippedLabels.clear();
		if (!isFolderMode())
			return;

		if (clear) {
			for (CategoryItem ks : folderSpecs) {
				ks.rows = 0;
			}
		}

		CategoryItem ks7 = folderSpecs[7];
		CategoryItem ks10 = folderSpecs[12];

		if (isRecent) {
			ks7.rows = 0;
			ks7.solvedCount = 0;
			for (AnswerReward.MapItem item : UApp.AppState.catalog.recentItems) {
				item.count = 0;
				item.solvedCount = 0;
			}
		}
		if (isTop) {
			ks10.columns = 0;
			for (AnswerReward.MapItem item : UApp.AppState.catalog.pinnedItems) {
				item.count = 0;
				item.solvedCount = 0;
			}
		}

		for (AnswerReward.Puzzle row : currentGroup.puzzles) {
			String title = row.getTitle();

			// A title found in topByName is counted only toward the top totals; continue keeps it
			// out of the recent and per-category counts below.
			if (isTop) {
				AnswerReward.MapItem item = UApp.AppState.catalog.topByName.get(title);
				if (item != null) {
					++item.count;
					++ks10.columns;
					if (skippedLabels != null)
						skippedLabels.add(row);
					continue;
				}
			}

			// When top is also being counted, isFiltered decides visibility; otherwise isHidden
			// does.
			if (isRecent && (isTop ? !UApp.AppState.catalog.isFiltered(row) : !UApp.AppState.catalog.isHidden(row))) {
				// Without clear, the per-category rows are not incremented and keep their previous
				// values.
				if (clear)
					++folderSpecs[!row.isApproved() ? 6 : row.isPrivate() ? 5 : row.isUser() ? 1 : 0].rows;
				if (clear) {
					// A shared puzzle is counted only as shared, never also as solved.
					if (row.isShared())
						++folderSpecs[9].rows;
					else if (row.isSolved())
						++folderSpecs[10].rows;
				}
				AnswerReward.MapItem map = UApp.AppState.catalog.byName.get(title);
				if (map != null) {
					++map.count;
					++ks7.rows;
					if (row.isSolved()) {
						++map.solvedCount;
						++ks7.solvedCount;
					}
					if (skippedLabels != null)
						skippedLabels.add(row);
				}
			}
		}
	}

	private void collectRanked(ArrayList<AnswerReward.Puzzle> skippedLabels, ArrayList<String> outAuthors) {
		skippedLabels.clear();
		indexByItem.clear();
		if (!isFolderMode())
			return;
		// A negative selectedIndex means nothing is selected and yields an empty list.
		if (selectedIndex < 0 || selectedIndex >= 81)
			return;
		AnswerReward.Box box = AnswerReward.boxes[selectedIndex];

		boolean showAll = box.showAll;
		for (AnswerReward.Puzzle item : currentGroup.puzzles) {
			if (item.isApproved() && !UApp.AppState.catalog.isHidden(item) && (showAll || !item.isPrivate())) {
				if (item.belongsTo(selectedIndex))
					skippedLabels.add(item);
			}
		}

		// Authors are gathered before sorting and truncation, so they reflect every match, not
		// only the top 100.
		if (outAuthors != null)
			collectTopWords(skippedLabels, outAuthors);

		// Only the ascending path ranks; otherwise indexByItem stays empty. With direction 1,
		// RatingComparator2 puts higher ratings first, so ratings 4.5 and 3.0 get ranks 1 and 2.
		if (ascending) {
			RatingComparator2 comp = new RatingComparator2();
			comp.direction = 1;
			Collections.sort(skippedLabels, comp);
			// Only the first 100 items are kept and ranked.
			if (skippedLabels.size() > 100)
				skippedLabels.subList(100, skippedLabels.size()).clear();
			for (int i = 0; i < skippedLabels.size(); ++i)
				indexByItem.put(skippedLabels.get(i), i + 1);
		}
	}

	private void collectTopWords(ArrayList<AnswerReward.Puzzle> skippedLabels, ArrayList<String> outAuthors) {
		outAuthors.clear();

		double base = AnswerReward.boxes[selectedIndex].baseRating;

		// A zero base rating falls back to 2.68.
		if (base == 0)
			base = 2.68;

		ArrayList<NamedValue> profiles = new ArrayList<NamedValue>();
		HashMap<String, NamedValue> profileMap = new HashMap<String, NamedValue>();

		// One entry per author, kept in first-seen order.
		for (AnswerReward.Puzzle puzzle : skippedLabels) {
			NamedValue profile = profileMap.get(puzzle.author);
			if (profile == null) {
				profile = new NamedValue(puzzle.author);
				profileMap.put(puzzle.author, profile);
				profiles.add(profile);
			}

			// sum of rating excess over the box's base rating
			profile.weight += Math.max(puzzle.getRating() - base, 0);

		}
		// Heaviest first; Collections.sort is stable, so equal weights keep first-seen order.
		Collections.sort(profiles, new CountComparator());
		// At most 20 authors are returned.
		for (int i = 0; i < profiles.size() && i < 20; ++i)
			outAuthors.add(profiles.get(i).label);
	}

	private void filterBySearch(ArrayList<AnswerReward.Puzzle> skippedLabels) {
		skippedLabels.clear();
		if (!isFolderMode())
			return;
		// An empty author filter yields an empty list.
		if (Util.isEmpty(authorFilter))
			return;
		// When the author is visible, hidden puzzles are kept as well.
		boolean showAll = UApp.AppState.catalog.isAuthorVisible(authorFilter);
		for (AnswerReward.Puzzle puzzle : currentGroup.puzzles) {
			if (Util.sameText(authorFilter, puzzle.getTitle())) {
				if (!showAll && UApp.AppState.catalog.isHidden(puzzle))
					continue;
				skippedLabels.add(puzzle);
			}
		}
	}

	private void loadForTab(int listMode, ArrayList<AnswerReward.Puzzle> skippedLabels, boolean showAll) {
		(listMode == 11 ? UApp.AppState.catalog.topPuzzles : listMode == 12 ? UApp.AppState.catalog.hotPuzzles : UApp.AppState.catalog.newPuzzles)
				.addPuzzles(skippedLabels, showAll);
	}

	private void collectByKind(ArrayList<AnswerReward.Puzzle> skippedLabels, boolean byKind) {
		for (Integer id : AnswerReward.Catalog.instance.keysByCategory.get(categoryIndex).keySet()) {
			AnswerReward.Puzzle item = AnswerReward.Catalog.instance.puzzlesById.get(id);
			// byKind true collects only user puzzles, false only non-user ones; ids with no puzzle
			// are skipped.
			if (item != null && byKind == item.isUser() && !UApp.AppState.catalog.isHidden(item))
				skippedLabels.add(item);
		}
	}

	static boolean matchesFilter(AnswerReward.Puzzle item, boolean freeOnly, boolean isRecent, boolean isTop, boolean isFav, String filter, int listMode, boolean showAll) {
		// Solved puzzles always match.
		if (item.isSolved())
			return true;

		if (isTop && isRecent)
			return true;

		if (freeOnly) {
			// && binds tighter than ||, so showAll alone makes a favourite match, while without it
			// the list mode must be none of 17, 18, 7 and 19 and the puzzle must be unapproved or
			// private.
			if (isFav && (listMode != 17 && listMode != 18 && listMode != 7 && listMode != 19 &&
					(!item.isApproved() || item.isPrivate()) || showAll))
				return true;
			if (isTop && !TextUtils.isEmpty(filter) && Util.sameText(item.getTitle(), filter))
				return true;
		}
		return false;
	}

	private static class NamedValue {
		String label;
		double weight;

		NamedValue(String label) {
			this.label = label;
		}
	}

	private static class CountComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return compareScores((NamedValue) o1, (NamedValue) o2);
		}

		public int compareScores(NamedValue o1, NamedValue o2) {
			// Descending by weight; compared explicitly rather than by subtracting, which would
			// need a lossy cast to int.
			return (o1.weight == o2.weight) ? 0 : (o1.weight < o2.weight) ? 1 : -1;
		}
	}

	@Override
	void addMenuItems() {

		addActionItem(R.id.action_new_puzzle, R.drawable.ic_new_puzzle, R.string.action_new_puzzle, false);
		addActionItem(R.id.action_mode_play, R.drawable.ic_mode_play, R.string.NewGame, false);
		addActionItem(R.id.action_mode_edit, R.drawable.ic_mode_edit, R.string.edit, false);
		imageView = addActionItem(R.id.action_filter, R.drawable.ic_filter, R.string.filter, false);
		addActionItem(R.id.action_sort, R.drawable.ic_sort, R.string.sort, false);
		addActionItem(R.id.action_recent_comments, R.drawable.ic_chat_white, R.string.recent_comments, false);
		addActionItem(R.id.action_help, R.drawable.ic_legend, R.string.action_help, false);
		addActionItem(R.id.action_preview_type, R.drawable.ic_preview_smallest, R.string.preview_small_icons, false);
		ImageView refreshView = addActionItem(R.id.action_refresh, R.drawable.ic_refresh, R.string.action_refresh, false);
		addActionItem(R.id.action_lamp_off, R.drawable.ic_lamp_white_off, R.string.XRays, false);
		addActionItem(R.id.action_lamp_on, R.drawable.ic_lamp_white_on, R.string.XRays, false);
		addActionItem(R.id.action_open_user_puzzle, R.drawable.ic_folder_ab, R.string.Import, false);
		addFooter(footerView);
		refreshView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				UApp.AppState.catalog.commentCount = 0;
				UApp.AppState.catalog.replyCount = 0;
				// Setting the notify marker to the last read one clears the marked comments icon.
				UApp.AppState.putInt("LAST_COMMENT_NOTIFY", UApp.AppState.getInt("LAST_COMMENT_READEN", 0));
				// The current puzzle is cleared before the forced fetch.
				UApp.AppState.currentPuzzle = null;
				fetchNewPuzzles(10000, true);
				return longClickListener.onLongClick(v);
			}
		});
		updateToolbar();
	}

	private void updateToolbar() {
		boolean showFolderItems = isFolderMode();
		setActionIcon(R.id.action_filter, listMode == 2 ? R.drawable.ic_filter_biloba : R.drawable.ic_filter);
		setActionTitle(R.id.action_filter, listMode == 2 ? R.string.green_list : R.string.filter);

		if (editEnabled) {
			// Long press on the filter button toggles busy and redraws the list; the listener is
			// replaced on every call.
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					busy = !busy;
					adapter.notifyDataSetChanged();
					return longClickListener.onLongClick(v);
				}
			});
		}

		setActionVisible(R.id.action_help, isMainScreen() || showFolderItems && isInfoScreen());
		setActionVisible(R.id.action_sort, showFolderItems && !isInfoScreen());
		setActionVisible(R.id.action_filter, showFolderItems);
		setActionVisible(R.id.action_refresh, showFolderItems);
		updatePreviewButton();
		updateCommentsButton();
		updateLampButtons();
		updateEditButtons();
	}

	private void updateEditButtons() {
		boolean isEditable = isEditFolderMode();
		setActionVisible(R.id.action_open_user_puzzle, isEditable);
		setActionVisible(R.id.action_new_puzzle, isEditable && editMode);
		setActionVisible(R.id.action_mode_play, isEditable && !editMode);
		setActionVisible(R.id.action_mode_edit, isEditable && editMode);
	}
	private void updatePreviewButton() {
		boolean visible = !isMainScreen() && (!isFolderMode() || !isInfoScreen());
		setActionVisible(R.id.action_preview_type, visible);
		if (!visible)
			return;

		int previewButtonIcon;
		// Icon and title are chosen separately; types 5 and 6 share titles with 3 and 1.
		previewButtonIcon = previewType == 5 ? R.drawable.ic_preview_grid_medium : previewType == 6 ? R.drawable.ic_preview_grid_big : previewType == 3 ? R.drawable.ic_preview_small : previewType == 1 ? R.drawable.ic_preview_medium : previewType == 2 ? R.drawable.ic_preview_big : R.drawable.ic_preview_smallest;

		int previewButtonText;
		previewButtonText = previewType == 3 || previewType == 5 ? R.string.preview_medium_icons : previewType == 1 || previewType == 6 ? R.string.preview_big_icons : previewType == 2 || previewType == 7 ? R.string.preview_huge_icons : R.string.preview_small_icons;
		setActionIcon(R.id.action_preview_type, previewButtonIcon);
		setActionTitle(R.id.action_preview_type, previewButtonText);
	}

	private boolean canShowXRays() {
		return isFolderMode() && folderSpecs[listMode].flagged;
	}
	private void updateLampButtons() {
		boolean show = canShowXRays();
		setActionVisible(R.id.action_lamp_on, show && editMode2);
		setActionVisible(R.id.action_lamp_off, show && !editMode2);
	}
	private void updateCommentsButton() {
		boolean show = isFolderMode() && isInfoScreen();
		setActionVisible(R.id.action_recent_comments, show);
		if (!show)
			return;
		// The marked icon shows while a notified comment is newer than the last one read.
		boolean flagged = UApp.AppState.getInt("LAST_COMMENT_NOTIFY", 0) > UApp.AppState.getInt("LAST_COMMENT_READEN", 0);
		setActionIcon(R.id.action_recent_comments, flagged ? R.drawable.ic_chat_marked : R.drawable.ic_chat_white);
	}
	@Override
	void onMenuItemSelected(int id) {

		switch (id) {
			case R.id.action_refresh:
				fetchNewPuzzles(10000, true);
				break;
			case R.id.action_filter:
				if (!isFolderMode())
					break;
				showFilterDialog();
				break;
			case R.id.action_preview_type:
				showPreviewDialog();
				break;
			case R.id.action_open_user_puzzle:
				showFolderPicker(true);
				break;
			case R.id.action_new_puzzle:
				openEditor();
				break;
			case R.id.action_sort:
				showSortDialog();
				break;
			case R.id.action_mode_edit:
			case R.id.action_mode_play:
				// Edit and play share one toggle, and only the button for the current mode is
				// visible.
				editMode = !editMode;
				onModeChanged();
				break;
			case R.id.action_lamp_on:
			case R.id.action_lamp_off:
				editMode2 = !editMode2;
				// The X-rays state is saved so it persists across launches.
				UApp.AppState.putBoolean("MAPS_XRAYS", editMode2);
				updateLampButtons();
				adapter.notifyDataSetChanged();
				break;
			case R.id.action_recent_comments:
				CommentsDialog.show(this, null, false, true, null, null, listMode, commentsListener, null);
				break;
			case R.id.action_help:
				showLegend(this);
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}

	}

	public static void showLegend(BaseActivity instance) {
		String text = instance.getString(R.string.guide_legend);
		SpannableStringBuilder content = new SpannableStringBuilder(text);

		UDialog.applyMarkup(instance, content);

		UDialog.createInfoDialog(instance, content, null, false, true, false, 0, false, R.dimen.dlg_ext_w, true);
	}

	private static class RatingComparator2 extends BaseItemComparator {
		private RatingComparator2() {
			super();
		}

		@Override
		public int compareItems(final AnswerReward.Puzzle map1, final AnswerReward.Puzzle map2) {
			float rtg = map1.getRating();
			float rtg2 = map2.getRating();
			// Equal ratings fall back to compareWithDirection.
			return rtg == rtg2 ?
					compareWithDirection(map1, map2, direction) : rtg < rtg2 ? direction : -direction;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
		}
	}


	private static class NameComparator extends BaseItemComparator {
		private NameComparator() {
			super();
		}

		@Override
		public int compareItems(final AnswerReward.Puzzle map1, final AnswerReward.Puzzle map2) {
			String name1 = map1.getTitle();
			String name2 = map2.getTitle();
			boolean n1Empty = TextUtils.isEmpty(name1);
			boolean n2Empty = TextUtils.isEmpty(name2);
			if (n1Empty || n2Empty) {
				// empty names go last
				return (n1Empty && n2Empty ? 0 : n1Empty ? 1 : -1) * direction;
			}
			// Case-insensitive; names equal ignoring case fall back to compareWithDirection.
			int res = name1.compareToIgnoreCase(name2);

			return res == 0 ?
					compareWithDirection(map1, map2, direction) : res * direction;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
		}
	}
}
