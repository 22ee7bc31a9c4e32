package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.Library.DeletedEntry;
import com.mimeno.jcross.Library.Puzzle;
import com.mimeno.jcross.Library.PuzzleEntry;
import com.mimeno.jcross.Library.PuzzleGroup;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.PagerView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SuperSaiyanScrollView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements Lists.Listener {

	static class ViewHolder {
		ImageView authorIcon;
		ImageView favoriteIcon;
		TextView authorText;
		View deleteButton;
		View menuButton;
		View openButton;
		View downloadButton;
		View selectButton;
		/**
		 * Volatile, so a write on one thread is visible to others without locking. The other
		 * holder fields carry no such guarantee.
		 */
		volatile Puzzle puzzle;
		volatile boolean loading;
		int position;
		boolean colored;
		boolean solved;
		TextView commentText;
		View commentsButton;
		int previewSize;
		TextView titleText;
		View frame;
		PixelImageView preview;
		PixelImageView previewOverlay;
		ImageView stateIcon;
		View progressFrame;
		View doneMark;
		TextView sizeText;
		ProgrBar progress;
		View infoPanel;
		View ratingPanel;
		LinearLayout tagsLayout;
		ImageView heartIcon;
		ImageView clockIcon;
		View trashMark;
		View newMark;
		LinearLayout buttonsLayout;
		View topMark;
		View approvedMark;
		RatingBar ratingBar;
		RatingBar difficultyBar;
		RatingBar userRatingBar;
		TextView percentText;
		TextView votesText;
		View background;
		ImageView typeIcon;
	}

	public abstract static class ResultCallback {
		public abstract void onResult(Object source, boolean success, ArrayList<Integer> ids);
	}

	private static class MatchParams {
		float ratio;
		int columns;
		int rows;

		MatchParams(float ratio, int columns, int rows) {
			this.ratio = ratio;
			this.columns = columns;
			this.rows = rows;
		}
	}

	private static class ItemInfo {
		int id;
		int width;
		int height;
		String name;
		String author;
	}

	interface BytesCallback {
		void onBytes(byte[] data);
	}

	private static class ListRequest extends ApiClient.Request {
		boolean reload;

		ListRequest(boolean reload) {
			this.reload = reload;
		}
	}

	private static class StatComparator extends PuzzleComparator {
		int statIndex;

		@Override
		public int compare(Object o1, Object o2) {
			return comparePuzzles((Puzzle) o1, (Puzzle) o2);
		}

		StatComparator(int statIndex) {
			super();
			this.statIndex = statIndex;
		}

		@Override
		public int comparePuzzles(Puzzle first, Puzzle second) {
			// The difference of the two stat values, with its sign set by direction. For example,
			// stats 5 and 3 with direction -1 give -2, so the higher stat sorts first.
			return (first.getStat(statIndex) - second.getStat(statIndex)) * direction;
		}
	}

	private static class AuthorComparator extends PuzzleComparator {
		private AuthorComparator() {
			super();
		}

		@Override
		public int compare(Object o1, Object o2) {
			return comparePuzzles((Puzzle) o1, (Puzzle) o2);
		}

		@Override
		public int comparePuzzles(Puzzle first, Puzzle second) {
			String author1 = first.getAuthor();
			String author2 = second.getAuthor();
			boolean empty1 = TextUtils.isEmpty(author1);
			boolean empty2 = TextUtils.isEmpty(author2);
			// Authors are compared ignoring case. Equal names fall back to compareDefault, so the
			// order among one author's puzzles stays fixed.
			if (!empty1 && !empty2) {
				int result = author1.compareToIgnoreCase(author2);
				if (result == 0) {
					return compareDefault(first, second, direction);
				}
				return result * direction;
			}
			// puzzles without an author go last
			return (empty1 && empty2 ? 0 : empty1 ? 1 : -1) * direction;
		}
	}

	private static class RatingComparator extends PuzzleComparator {
		private RatingComparator() {
			super();
		}

		@Override
		public int compare(Object o1, Object o2) {
			return comparePuzzles((Puzzle) o1, (Puzzle) o2);
		}

		@Override
		public int comparePuzzles(Puzzle first, Puzzle second) {
			float value1 = first.getRating();
			float value2 = second.getRating();
			// Only an exact float match counts as a tie. Ties go to compareDefault rather than
			// returning 0.
			if (value1 == value2) {
				return compareDefault(first, second, direction);
			}
			// With direction 1, the higher rating comes first. For example, 4.5 against 3.0
			// returns -1, so 4.5 sorts ahead.
			return value1 < value2 ? direction : -direction;
		}
	}

	private static class DifficultyComparator extends PuzzleComparator {
		private DifficultyComparator() {
			super();
		}

		@Override
		public int compare(Object o1, Object o2) {
			return comparePuzzles((Puzzle) o1, (Puzzle) o2);
		}

		@Override
		public int comparePuzzles(Puzzle first, Puzzle second) {
			float value1 = first.getDifficulty();
			float value2 = second.getDifficulty();
			if (value1 == value2) {
				return compareDefault(first, second, direction);
			}
			// Same rule as the rating order: with direction 1, the higher difficulty sorts first.
			return value1 < value2 ? direction : -direction;
		}
	}

	// Orders by descending score
	private static class ScoreComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareScores((ScoredName) o1, (ScoredName) o2);
		}

		public int compareScores(ScoredName first, ScoredName second) {
			// Equal scores return 0 with no tie-break, so their relative order is left to the
			// sort.
			return first.score == second.score ? 0 : first.score < second.score ? 1 : -1;
		}
	}

	private static class ScoredName {
		double score;
		String name;

		ScoredName(String name) {
			this.name = name;
		}
	}

	private static class CategoryItem {
		int count;
		int rows;
		int newCount;
		int kind;
		String key;
		int titleRes;
		boolean inRoot;
		int iconRes;
		boolean showCount;
		boolean sortable;
		boolean warn;
		int priority;
		boolean authorsList;
		boolean hasBack;
		boolean showSizes;

		CategoryItem(int kind, String key, int titleRes, boolean inRoot, int iconRes, boolean showCount, boolean sortable,
				boolean warn, int priority, boolean authorsList, boolean hasBack, boolean showSizes) {
			this.kind = kind;
			this.key = key;
			this.titleRes = titleRes;
			this.inRoot = inRoot;
			this.iconRes = iconRes;
			this.showCount = showCount;
			this.sortable = sortable;
			this.warn = warn;
			this.priority = priority;
			this.authorsList = authorsList;
			this.hasBack = hasBack;
			this.showSizes = showSizes;
		}
	}

	/**
	 * Static, so the flag is shared by every instance of this activity and outlives it.
	 */
	private static boolean dataChanged = false;
	public static Puzzle currentItem = null;
	private static final MatchParams DEFAULT_MATCH = new MatchParams(0.75f, 6, 6);

	private static final MatchParams largeSpec = new MatchParams(0.65f, 10, 10);
	private static int[] columnWidths = null;
	private static boolean[] columnHidden = null;

	private static boolean[] rowHidden = null;
	private static MapLoader currentLoader = null;
	public static String lastMessage;

	private Dialog dialog;
	private Lists.ListController listController;
	private boolean editMode;
	private boolean editMode2;
	private boolean editEnabled;
	private boolean busy;
	private boolean multiSelect;
	private String filterText;
	private View headerView;
	private View footerView;
	private View emptyView;
	private int lastPos;
	private MapData adapterHolder;
	private TextView titleView;
	private TextView subtitleView;
	private View dividerView;
	private TextView countView;
	private TextView countLabel;
	private Puzzle selectedPuzzle;
	private int viewMode;
	private boolean filterActive;
	private boolean refreshing;
	private boolean needsRefresh;
	private boolean needsRedraw;
	private boolean busy2;
	private Util.Point gridScrollPos;
	private Util.Point listScrollPos;
	private Util.Point detailScrollPos;
	private Util.Point backScrollPos;
	private boolean ascending;
	private int categoryIndex;
	private String authorFilter;
	private String pendingName;
	private boolean dirty;
	private boolean forceSort;
	private int lastPosition;
	private String lastQuery;
	private boolean puzzleStarted;
	private boolean filterOn;
	private boolean hideCompleted;
	private String rootPath;
	private String currentVpath;
	SuperSaiyanScrollView leftScroll;
	SuperSaiyanScrollView gridFastScroll;
	SuperSaiyanScrollView fastScroll;
	ImageView imageView;
	private PuzzleGroup currentGroup;
	private Puzzle continuePuzzle;
	private CellListAdapter adapter;
	private CorrectListView listView;
	private CorrectGridView gridView;
	private AbsListView absListView;
	private PagerView activeScroll;
	private boolean paused;
	private boolean showNames;
	private boolean showTags;
	private boolean showSymbols;
	private boolean animating;
	private int previewType;
	private float density;
	private boolean busyFlag;
	private ApiClient activeCache;
	private ApiClient pendingCache;
	private PuzzleEntry selectedMap;
	private Animation fadeAnim;
	private ArrayList<PuzzleEntry> mapList = new ArrayList<>();
	private HashSet<Puzzle> selectedItems = new HashSet<>();
	/**
	 * Mode values are folderSpecs kinds. 21 is the "root" entry and 24 is "server".
	 */
	private int currentMode = 21;
	private int listMode = 21;
	/**
	 * -1 means nothing is selected.
	 */
	private int selectedIndex = -1;
	private int backMode = 24;
	/**
	 * -1 means no sort is cached.
	 */
	private int cachedSort = -1;
	private ArrayList<PuzzleGroup> folderList = new ArrayList<>();
	private ArrayList<Puzzle> filteredItems = new ArrayList<>();
	private HashMap<Puzzle, Integer> indexByItem = new HashMap<>();
	private ArrayList<Puzzle> favoriteItems = new ArrayList<>();
	private HashMap<Puzzle, String> itemLabels = null;

	/**
	 * Each entry's position in this array must equal its kind. Code elsewhere indexes by kind, for
	 * example [8] favorites, [9] started, [11] deferred, [12] trash. A nonzero priority is the
	 * kind opened by a long press: 15 or 16 leads from a folder to its top list.
	 */
	private CategoryItem[] folderSpecs = {
		new CategoryItem(0, "sbw", R.string.black_and_white_plural, true, R.drawable.ic_folder_bw, true, true, false, 15, false, false, true),
		new CategoryItem(1, "sc", R.string.colored_plural, true, R.drawable.ic_folder_color, true, true, false, 16, false, false, true),
		new CategoryItem(2, "green", R.string.green_list, true, R.drawable.ic_biloba, true, false, false, 0, false, true, true),
		new CategoryItem(3, "scats", R.string.categories, true, R.drawable.ic_categories, true, false, false, 0, false, false, false),
		new CategoryItem(4, "swcats", R.string.weight_categories, true, R.drawable.ic_stairs, true, false, false, 0, false, false, false),
		new CategoryItem(5, "low", R.string.lowRatedFolder, true, R.drawable.ic_sun, true, true, true, 0, false, false, true),
		new CategoryItem(6, "na", R.string.notApprovedPuzzles, true, R.drawable.ic_scales, true, true, true, 0, false, false, true),
		new CategoryItem(7, null, R.string.favoriteAuthors, true, R.drawable.ic_sakura_on, true, true, false, 0, true, false, false),
		new CategoryItem(8, "fav", R.string.favorites, true, R.drawable.ic_heart_on, true, true, false, 0, false, true, true),
		new CategoryItem(9, "started", R.string.started, true, R.drawable.ic_percents_color, true, true, false, 0, false, true, true),
		new CategoryItem(10, "completed", R.string.solvedPuzzles, true, R.drawable.ic_done, true, true, false, 0, false, true, true),
		new CategoryItem(11, "deferred", R.string.deferred, true, R.drawable.ic_clock_btn, true, true, false, 0, false, true, true),
		new CategoryItem(12, "trash", R.string.trashCan, true, R.drawable.ic_trash_btn, true, true, false, 0, false, true, false),
		new CategoryItem(13, null, R.string.filter, false, R.drawable.ic_filter, false, false, false, 0, false, false, true),
		new CategoryItem(14, null, R.string.filter, false, R.drawable.ic_filter, false, false, false, 0, false, true, true),
		new CategoryItem(15, "topbw", R.string.black_and_white_plural, true, R.drawable.ic_top100, true, true, false, 0, false, true, true),
		new CategoryItem(16, "topc", R.string.colored_plural, true, R.drawable.ic_top100, true, true, false, 0, false, true, true),
		new CategoryItem(17, "ssubcat", R.string.categories, true, R.drawable.ic_categories, true, false, false, 0, false, true, true),
		new CategoryItem(18, "author", R.string.Author, true, R.drawable.ic_author_c, true, false, false, 0, false, true, true),
		new CategoryItem(19, "favauall", R.string.favoriteAuthors, true, R.drawable.ic_sakura_on, true, false, false, 0, false, true, true),
		new CategoryItem(20, null, R.string.app_name, true, R.drawable.ic_mimeno, true, true, false, 0, false, true, false),
		new CategoryItem(21, "root", 0, false, 0, false, false, false, 0, false, false, false),
		new CategoryItem(22, "stdfbw", R.string.blackAndWhitePuzzles, true, R.drawable.ic_folder_bw, true, true, false, 15, false, false, false),
		new CategoryItem(23, "stdfc", R.string.coloredPuzzles, true, R.drawable.ic_folder_color, true, true, false, 16, false, false, false),
		new CategoryItem(24, "server", R.string.sentByUsers, false, R.drawable.ic_world, false, false, false, 0, false, false, false),
		new CategoryItem(25, "user", R.string.myNonograms, false, R.drawable.ic_my_puzzles, false, false, false, 0, false, false, true),
		new CategoryItem(26, "stdbw", R.string.blackAndWhitePuzzles, false, R.drawable.ic_folder_bw, true, true, false, 15, false, false, true), new CategoryItem(27, "stdc", R.string.coloredPuzzles, false, R.drawable.ic_folder_color, true, true, false, 16, false, false, true),
		new CategoryItem(28, null, R.string.more_puzzles, false, R.drawable.ic_sakura_on, false, false, false, 0, false, false, false),
		new CategoryItem(29, null, R.string.more_puzzles, false, R.drawable.ic_stairs, false, false, false, 0, false, false, false)
	};

	private boolean errorShown = false;
	private int clickCount = 0;
	/**
	 * Author dialog actions. Opening an author runs a search for that name; changes update the
	 * author lists and then redraw or refresh.
	 */
	private AuthorDialog.AuthorCallback authorCallback = new AuthorDialog.AuthorCallback() {
		@Override
		public void onOpenAuthor(String name) {
			setSearchQuery(name);
		}

		@Override
		public void onAuthorChanged(String name, boolean hidden, boolean favorite) {
			// Ignored unless a browsable group is open and an adapter exists.
			if (!isFolderMode()) return;
			if (adapter == null) return;
			// Read before the lists are changed, because the check below needs the state from
			// before this call.
			boolean wasFavorite = UApp.AppState.lists.isFavoriteAuthor(name);
			if (hidden) {
				UApp.AppState.lists.hideAuthor(name, true, true, true, MapsActivity.this);
			} else if (favorite) {
				UApp.AppState.lists.addFavoriteAuthor(name, true, true, true, true, MapsActivity.this);
			} else {
				UApp.AppState.lists.unhideAuthor(name, true);
				UApp.AppState.lists.removeFavoriteAuthor(name, true);
			}
			// Mode 18 is the single-author folder, whose header shows the author's state.
			if (listMode == 18) {
				updateAuthorInfo();
			}
			// the list content changes only when the author's favorite state changed or in author-based folders
			if (favorite == wasFavorite && currentMode != 24 && currentMode != 7 && currentMode != 19 && currentMode != 12) {
				adapter.notifyDataSetChanged();
			} else {
				refreshList();
			}
		}
	};
	/**
	 * Row tap handler, dispatched on the view's tag type. It is ignored while busyFlag is set or
	 * before the activity is ready.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final Object tag = view.getTag();
			if (tag == null || !isReady() || busyFlag) return;
			if (tag instanceof CategoryItem) {
				CategoryItem item = (CategoryItem) tag;
				// Kinds 22 to 25 (stdfbw, stdfc, server, user) switch with no extra handling.
				if (item.kind >= 22 && item.kind < 26) {
					switchMode(item.kind);
					return;
				}
				// Both "more puzzles" entries redirect. 28 searches by author name, and 29 opens
				// the weight categories folder (kind 4).
				if (item.kind == 28) {
					setSearchQuery("demoauthor");
					return;
				}
				if (item.kind == 29) {
					switchMode(4);
					return;
				}
				if (item.kind == 6) {
					// The warning appears only when 21600000 ms (6 hours) have passed since the
					// stored LAST_NOTAPPROVED_WARN time, which counts as 0 if never stored.
					// Otherwise the folder opens directly.
					if (UApp.isTimeElapsed(UApp.AppState.getLong("LAST_NOTAPPROVED_WARN", 0L), 21600000L)) {
						UDialog dlg = new UDialog(MapsActivity.this);
						dlg.setMessage(R.string.warningNotApproved);
						dlg.addButton(R.string.Cancel, null);
						dlg.addButton(R.string.enter, new OnClickListener() {
							@Override
							public void onClick(View v) {
								switchMode(item.kind);
							}
						});
						dlg.setMessageTextSize(14.0F);
						dlg.setIcons(0, 0, 0, R.drawable.ic_scales, true);
						dlg.show(true);
					} else {
						switchMode(item.kind);
					}
				} else {
					switchMode(item.kind);
				}
			} else if (tag instanceof PuzzleGroup) {
				PuzzleGroup g = (PuzzleGroup) tag;
				openGroup(g);
			} else if (isFolderMode() && (currentMode == 3 || currentMode == 4)) {
				if (!(tag instanceof Integer)) return;
				openCategory(((Integer) tag).intValue(), false);
			} else if (isFolderMode() && (currentMode == 7 || currentMode == 12) && (tag instanceof String)) {
				String name = (String) tag;
				setSearchQuery(name);
			} else {
				if (!(tag instanceof Puzzle)) return;
				// Deleted entries are Puzzle tags but ignore taps.
				if (tag instanceof DeletedEntry) return;
				Puzzle puzzle = (Puzzle) tag;
				// In multi-select, a tap only toggles membership and the view's selected state.
				// Only PuzzleEntry items can be selected.
				if (multiSelect) {
					if (puzzle instanceof PuzzleEntry) {
						PuzzleEntry item = (PuzzleEntry) puzzle;
						boolean b = selectedItems.contains(item);
						if (b) {
							selectedItems.remove(item);
						} else {
							selectedItems.add(item);
						}
						view.setSelected(!b);
					}
					return;
				}
				// Any running task is cancelled before a download or open starts.
				cancelTask();
				// The cast relies on remote puzzles being PuzzleEntry instances. A remote puzzle
				// of another class would throw ClassCastException here.
				if (puzzle.isRemote() && !puzzle.isDownloaded()) {
					queueDownload((PuzzleEntry) puzzle, true, view);
				} else {
					// The second argument is true only when opened from the root mode (21).
					openMap(puzzle, currentMode == 21);
				}
			}
		}
	};
	private OnClickListener itemLongListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isReady() || busyFlag) return;
			Object tag = v.getTag();
			if (tag == null) return;
			if (isFolderMode() && (currentMode == 3 || currentMode == 4)) {
				if (!(tag instanceof Integer)) return;
				openCategory(((Integer) tag).intValue(), true);
			} else if (tag instanceof CategoryItem) {
				CategoryItem item = (CategoryItem) tag;
				// Category items with priority 0 have no long-press target.
				if (item.priority == 0) return;
				// Set before switchMode so the switch sees it.
				dirty = true;
				switchMode(item.priority);
			} else {
				return;
			}
		}
	};
	private OnClickListener contextListener = new OnClickListener() {
		public void onClick(View v) {
			if (busyFlag) return;
			if (isEditFolderMode()) {
				if (editMode) onEdMapCtx(v);
			} else if (isFolderMode()) {
				showItemMenu(v);
			}
		}
	};
	private OnClickListener selectListener = new OnClickListener() {
		public void onClick(View v) {
			if (!isFolderMode() || busyFlag) return;
			Object tag = v.getTag();
			if (tag != null && (tag instanceof PuzzleEntry)) {
				PuzzleEntry item = (PuzzleEntry) tag;
				// The select button only queues downloads, and only for entries not yet
				// downloaded. It passes false where a row tap passes true.
				if (item.isDownloaded()) return;
				queueDownload(item, false, v);
			} else {
				return;
			}
		}
	};
	private OnClickListener openListener = new OnClickListener() {
		public void onClick(View v) {
			if (busyFlag) return;
			Object tag = v.getTag();
			if (tag == null || !(tag instanceof Puzzle)) return;
			final Puzzle item = (Puzzle) tag;
			// In edit mode, outside listMode 20, a puzzle that has similarity scores shows them
			// instead of the preview dialog.
			if (editEnabled && listMode != 20) {
				CellScores scores = duplicates.get(item);
				if (scores != null && scores.scores != null) {
					showSimilarPercents(item);
					return;
				}
			}
			MapsActivity.showPreviewDialog(MapsActivity.this, item, listMode != 8, listMode, true, new Runnable() {
				@Override
				public void run() {
					refreshList();
				}
			}, cacheListener, false);
		}
	};
	private OnLongClickListener longClickListener = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Always returns true, even while busy, so the long press is consumed and no click
			// fires after it.
			if (busyFlag) return true;
			// Edit-enabled folders get the map menu. Elsewhere a long press acts like the context
			// button.
			if (editEnabled && isFolderMode()) {
				openMapMenu(v);
			} else {
				contextListener.onClick(v);
			}
			return true;
		}
	};
	private HashMap<Puzzle, CellScores> duplicates = new HashMap<>();
	private PreviewDialog.CacheCallback cacheListener = new PreviewDialog.CacheCallback() {
		@Override
		public void onSelect(String name) {
			selectPuzzle(name);
		}

		@Override
		public void onChanged() {
			if (isFinishing()) return;
			// The favorites, deferred and trash counts (kinds 8, 11, 12) are refreshed only in the
			// server mode (24).
			if (currentMode == 24) {
				folderSpecs[8].rows = UApp.AppState.lists.favorites.count();
				folderSpecs[11].rows = UApp.AppState.lists.deferred.count();
				folderSpecs[12].rows = UApp.AppState.lists.trash.count();
			}
			// The list is refreshed before reloadList runs.
			refreshList();
			updateCommentsButton();
			reloadList();
		}
	};
	private int downloadCursor = -1;

	boolean isStartedFolderEmpty() {
		// Kind 9 is the "started" folder. A value of 0 rows counts as empty.
		return folderSpecs[9].rows == 0;
	}

	boolean isFolderMode() {
		// False while no group is open, so the handlers guarded by it do nothing then.
		return currentGroup != null && currentGroup.isBrowsable();
	}

	boolean isEditFolderMode() {
		// Same null rule as isFolderMode, but tests editability instead.
		return currentGroup != null && currentGroup.isEditable();
	}
}
