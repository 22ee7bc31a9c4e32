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
import com.mimeno.jcross.DeletedEntry;
import com.mimeno.jcross.MapRegistry.Puzzle;
import com.mimeno.jcross.MapRegistry.PuzzleEntry;
import com.mimeno.jcross.MapRegistry.PuzzleGroup;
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
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.mimeno.util.Logger;
import com.mimeno.views.ScrollableView;
import android.text.SpannableStringBuilder;
import java.util.Collections;
import android.content.DialogInterface;
import android.view.animation.AnimationUtils;
import java.util.concurrent.atomic.AtomicBoolean;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.ViewParent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import com.mimeno.jcross.FilterSettings;
import com.mimeno.views.SimpleSpinner;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import com.mimeno.views.NumberPickerSpinner;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import android.content.ClipData;
import android.text.ClipboardManager;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import java.util.Locale;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.mimeno.jcross.UserPuzzle;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.mimeno.jcross.PuzzleData.Catalog;
import java.util.Map;
import android.widget.ListView;
import com.mimeno.views.HeaderGridView;
import android.widget.BaseAdapter;
import com.mimeno.jcross.MapRegistry.PuzzleInfo;
import com.mimeno.views.ViewHelper;
import com.mimeno.views.TextureDrawable;
import android.os.Handler;
import com.mimeno.jcross.Board.Pattern;
import com.mimeno.jcross.Library.Box;
import com.mimeno.jcross.Tasks.BaseCallback;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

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
		public abstract void onResult(Object sender, boolean success, ArrayList<Integer> operationData);
	}

	private static class MatchParams {
		float ratio;
		int columns;
		int rows;

		MatchParams(float weightArg, int countArg, int count2Arg) {
			weight = weightArg;
			count = countArg;
			count2 = count2Arg;
		}
    float weight;
    int count;
    int count2;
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

	private static class StatComparator extends BaseItemComparator {
		int statIndex;

		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}

		StatComparator(int statIndex) {
			super();
			this.statIndex = statIndex;
		}

		@Override
		public int compareItems(Puzzle first, Puzzle second) {
			// The difference of the two stat values, with its sign set by direction. For example,
			// stats 5 and 3 with direction -1 give -2, so the higher stat sorts first.
			return (first.getStat(statIndex) - second.getStat(statIndex)) * direction;
		}
	}

	private static class AuthorComparator extends BaseItemComparator {
		private AuthorComparator() {
			super();
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}

		@Override
		public int compareItems(Puzzle first, Puzzle second) {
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

	private static class RatingComparator extends BaseItemComparator {
		private RatingComparator() {
			super();
		}

		@Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

		@Override
		public int compareItems(Puzzle first, Puzzle second) {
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

	private static class DifficultyComparator extends BaseItemComparator {
		private DifficultyComparator() {
			super();
		}

		@Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

		@Override
        public int compareItems(Puzzle first, Puzzle second) {
            float value1 = first.getDifficulty();
            float value2 = second.getDifficulty();
            if (value1 == value2) {
                return compareDefault(first, second, direction);
            }
            // With a positive direction, a higher difficulty sorts first. Equal values fall
            // through to the default order.
            return value1 < value2 ? direction : -direction;
        }
	}

	// Orders by descending score
	private static class ScoreComparator implements Comparator {
		@Override
        public int compare(Object item1, Object item2) {
            return compareItems((Puzzle) item1, (Puzzle) item2);
        }

		public int compareScores(ScoredName first, ScoredName second) {
			// Equal scores return 0 with no tie-break, so their relative order is left to the
			// sort.
			return first.score == second.score ? 0 : first.score < second.score ? 1 : -1;
		}
        @Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			Float v1 = scores.get(item1);
			Float v2 = scores.get(item2);
			// Higher score sorts first. A puzzle with a score sorts after one without. direction
			// is not applied here.
			if(v1!=null && v2!=null) {
				if(v1<v2 || v1>v2)
					return v1<v2 ? 1 : -1;
			} else {
				if(v1!=null)
					return 1;
				if(v2!=null)
					return -1;
			}
			// Ties go to the higher rank first, then to name order.
			if(item1 instanceof PuzzleEntry && item2 instanceof PuzzleEntry) {
				PuzzleEntry pe1 = (PuzzleEntry)item1;
				return ((PuzzleEntry)item2).rank - pe1.rank;
			}
			return item1.getName().compareTo(item2.getName());
		}
		HashMap<Puzzle, Float> scores;

		ScoreComparator(HashMap<Puzzle, Float> scores)
		{
			this.scores = scores;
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

		CategoryItem(int paramInt1, String paramString, int paramInt2,
                     boolean paramBoolean1, int paramInt3, boolean paramBoolean2,
                     boolean paramBoolean3, boolean paramBoolean4, int paramInt4,
                     boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7) {
            this.kind = paramInt1;
            this.name = paramString;
            this.size = paramInt2;
            this.checked = paramBoolean1;
            this.level = paramInt3;
            this.active = paramBoolean2;
            this.locked = paramBoolean3;
            this.flagged = paramBoolean4;
            this.priority = paramInt4;
            this.expanded = paramBoolean5;
            this.paused = paramBoolean6;
            this.shared = paramBoolean7;
        }
		int solvedCount;
		int columns;
		int id;
		String name;
		int iconId;
		int colorId;
		boolean online;
		boolean flagged;
		int group;
		boolean editable;
		boolean filterable;
		boolean hidden;
        int level;
        boolean locked;
        boolean checked;
        boolean paused;
        boolean shared;
        boolean active;
        int size;
        boolean expanded;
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
	private boolean     filterActive    = false;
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
	private boolean animating = false;
	private int previewType = 24;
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
    private View loggedInHolder;
    ImageView headerIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When shouldFinish reports true, the rest of setup is skipped.
        ensureReady();
        if (shouldFinish()) { return; }

        editMode2 = UApp.instance.getBoolean("MAPS_XRAYS", false);
        animating = UApp.instance.getBoolean("FILTER_PINNED", false);
        categoryIndex = UApp.instance.getInt("TOP100_TYPE", 1);

        if (savedInstanceState != null) {
            Logger.log("maps: restore inst");
            rootPath = savedInstanceState.getString("com.mimeno.jcross.saveinst_vpath");
            // A non-empty saved path sets hideCompleted, which makes onStart reopen that path
            // before any other choice.
            if (!Util.isEmpty(rootPath)) { hideCompleted = true; }
            // The saved key is dropped on restore so a recreated activity does not launch the same
            // puzzle a second time.
            UApp.instance.remove("started_puzzle");
        } else {
            // Only a fresh launch resumes a started puzzle. puzzleStarted makes this onStart
            // return before any view is built, and filterOn makes the later onStart, after onStop
            // clears puzzleStarted, reopen started_puzzle_path.
            String startedPuzzle = UApp.instance.getString("started_puzzle", null);
            if (!TextUtils.isEmpty(startedPuzzle)) {
                Puzzle puzzle = UApp.instance.puzzles.getPuzzle(startedPuzzle);
                if (puzzle != null && puzzle.isAvailable()) {
                    Logger.log("maps: start");
                    puzzleStarted = true;
                    filterOn = true;
                    startGame(puzzle, false, false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String vpath = currentVpath;
        // An empty path is not saved, so a restore then leaves hideCompleted false and falls back
        // to the default screen.
        if (vpath == null) { vpath = buildMapPath(null); }
        if (!Util.isEmpty(vpath)) {
            outState.putString("com.mimeno.jcross.saveinst_vpath", vpath);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ensureReady();
        refreshState();

        // While a puzzle launched from onCreate is running, the list is not built. onStop resets
        // the flag, so the next onStart builds it.
        if (puzzleStarted) { return; }

        density = getResources().getDisplayMetrics().density;

        // Tablets default to preview type 3 and other devices to 0, unless a stored value exists.
        previewType = UApp.instance.getInt("MAP_PREVIEW_TYPE", UApp.instance.isTablet() ? 3 : 0);
        paused = UApp.instance.getBoolean("MAPS_SMALL_FONT", false);
        showNames = UApp.instance.getBoolean("show_names", false);
        showTags = UApp.instance.getBoolean("show_tags", true);
        showSymbols = UApp.instance.getBoolean("SHOW_SYMBOLS", true);
        editMode = UApp.instance.getBoolean("maps_editmode", true);
        editEnabled = UApp.isPremium();
        continuePuzzle = null;
        String continuePuzzleName = UApp.instance.getString("CONTINUE_PUZZLE", null);
        if (!TextUtils.isEmpty(continuePuzzleName)) {
            Puzzle item = UApp.instance.puzzles.getPuzzle(continuePuzzleName);
            // Only a puzzle with a file that is not yet solved is offered for continuing.
            if (item != null && item.getFilePath() != null && !item.isSolved()) {
                continuePuzzle = item;
            }
        }

        boolean viewCreated = false;

        // A null adapter marks the first start of this instance. The view tree, adapter and
        // scrollers are built only then and reused afterwards.
        if (adapter == null) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This is inflated with a null parent, which the class-level lint suppression covers.
            footerView = inflater.inflate(R.layout.appbar_progr, null);
            setContentLayout(R.layout.activity_maps, true, true, false);

            headerView = findViewById(R.id.root);
            adapterHolder = new MapData(this, R.drawable.linen_dark, getBackgroundRes());
            headerView.setBackgroundDrawable(adapterHolder);

            titleView = (TextView)findViewById(R.id.textNSolved);
            subtitleView = (TextView)findViewById(R.id.textLoggedIn);
            loggedInHolder = findViewById(R.id.textLoggedInHolder);
            countView = (TextView)findViewById(R.id.btnTopWeek);
            countLabel = (TextView)findViewById(R.id.btnTopAllTime);
            emptyView = findViewById(R.id.imgWait);
            updateLoggedInView();

            adapter = new CellListAdapter();
            listView = (CorrectListView)findViewById(R.id.list);
            gridView = (CorrectGridView)findViewById(R.id.grid);
            leftScroll = (SuperSaiyanScrollView)findViewById(R.id.fast_scroll_list);
            gridFastScroll = (SuperSaiyanScrollView)findViewById(R.id.fast_scroll_grid);
            listView.setItemsCanFocus(true);
            updateGridWidth();

            absListView = listView;
            activeScroll = listView;
            absListView.setAdapter(adapter);

            fastScroll = leftScroll;
            fastScroll.attach(absListView, adapter);

            // A restored path takes priority over the started-puzzle path. If neither opens, mode
            // 21 is used as the fallback.
            if (hideCompleted) {
                viewCreated = gotoPath(rootPath);
            } else if (filterOn) {
                viewCreated = gotoPath(UApp.instance.getString("started_puzzle_path", null));
            }
            if (!viewCreated) {
                switchMode(21);
            }
        } else {
            // viewCreated is still false on this branch, so the default screen is shown whenever
            // there is no pending path or the pending path cannot be opened.
            if (currentVpath != null ? !gotoPath(currentVpath) : !viewCreated) {
                showDefault();
            }
            updateEditButtons();

            adapterHolder.attach(this);
            adapter.loadDimensions();
            adapter.notifyDataSetChanged();
            headerView.invalidate();
        }
        updateTitle();
        updateProgress();
        setupLayout(headerView);

        // Cache trimming starts from the 20th launch.
        if (AppSettings.launchCount >= 20) {
            UApp.instance.trimCache();
        }

        if (!Util.isEmpty(lastMessage)) {
            selectPuzzle(lastMessage);
            lastMessage = null;
        }
        // currentVpath is used for one start only. Once it is cleared, onSaveInstanceState
        // rebuilds the path with buildMapPath.
        currentVpath = null;
    }

    @Override
    protected void onStop() {
        clearList(false);
        selectedMap = null;
        // An open dialog is closed so it does not outlive the stopped screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        gridScrollPos = null;
        puzzleStarted = false;
        if (filterActive) {
            viewMode++;
            filterActive = false;
        }
        if (adapterHolder != null) {
            adapterHolder.release();
        }
        // The puzzles are saved at most once per stop, and only when something flagged a change.
        if (dataChanged) {
            UApp.instance.puzzles.save();
            dataChanged = false;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        busyFlag = false;
    }

    @Override
    protected void onDestroy() {
        busy2 = true;
        cancelTask();
        resetState();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ImageLoader.handleResult(this, requestCode, resultCode, data)) { return; }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns(-1);
        updateTitle();
    }

    private int getBackgroundRes() {
        return isMainScreen() ? R.drawable.pine_r :
                isFolderMode() ? (isDarkTheme() ? R.drawable.mountain : R.drawable.bamboo) :
                isEditFolderMode() ? R.drawable.iris : R.drawable.sakura_r;
    }

    private void refreshBackground() {
        // The header is redrawn only when the background resource actually changed.
        if (adapterHolder.updateBackground(this, getBackgroundRes())) {
            headerView.invalidate();
        }
    }

    private void askShowNames() {
        // By operator precedence, the info screen only suppresses the question in folder mode,
        // while the main and edit-folder screens always suppress it.
        if (isMainScreen() || isEditFolderMode() || isFolderMode() && isInfoScreen()) {
            return;
        }
        // The question is asked once. Either answer stores show_names_asked, and refreshing stops
        // a second dialog being opened while one is pending.
        if (refreshing || UApp.instance.getBoolean("show_names_asked", false)) {
            return;
        }
        refreshing = true;
        UDialog.BottomDialog dlg = UDialog.createBottomDialog((RelativeLayout)findViewById(R.id.bottomDlgHolder),
                UApp.formatText(getString(R.string.show_names)), 0);
        dlg.addButton(R.string.No, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UApp.instance.beginEdit();
                UApp.instance.putBoolean("show_names", false);
                UApp.instance.putBoolean("show_names_asked", true);
                UApp.instance.commit();

                // The list is only redrawn when the answer actually changes the current setting.
                if (showNames) {
                    showNames = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dlg.addButton(R.string.Yes, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UApp.instance.beginEdit();
                UApp.instance.putBoolean("show_names", true);
                UApp.instance.putBoolean("show_names_asked", true);
                UApp.instance.commit();

                showNames = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Any index outside 0..80 gives an empty string. A size range gives "15x15" when min and max
     * are both 15, and "10 - 20" otherwise. The colour suffix follows " - " when sub and points
     * are both set, " " when only sub is set, and a line break otherwise.
     */
    static String getCategoryTitle(Context context, int index, boolean sub, boolean points) {
        if (index < 0 || index >= 81) { return ""; }
        AnswerReward.Box cat = AnswerReward.categories[index];
        if (cat.categoryIndex != -1) {
            return context.getResources().getStringArray(R.array.categories_list)[cat.categoryIndex];
        } else {
            String title;
            if (cat.titleRes != 0) {
                title = context.getResources().getString(cat.titleRes);
            } else if (cat.minSize == cat.maxSize) {
                title = String.format("%dx%d", cat.minSize, cat.minSize);
            } else {
                title = String.format("%d - %d", cat.minSize, cat.maxSize);
            }
            // A colorMode of -1 adds no suffix. 0 adds the black-and-white plural and any other
            // value adds the colored plural.
            return cat.colorMode == -1 ? title : title + (sub ? points ? " - " : " " : "\n") + context.getString(cat.colorMode == 0 ? R.string.black_and_white_plural : R.string.colored_plural);
        }
    }

    private static int getCategoryIcon(int index) {
        if (index < 0 || index >= 81) { return R.drawable.ic_categories; }
        AnswerReward.Box cat = AnswerReward.categories[index];
        if (cat.iconRes != 0) {
            return cat.iconRes;
        }
        // Icons without their own resource cycle through four drawables from index 31. For
        // example, 31 gives ic_cat_1, 34 gives ic_cat_4 and 35 gives ic_cat_1 again.
        int i = (index - 31) % 4;
        return i == 0 ? R.drawable.ic_cat_1 :
                i == 1 ? R.drawable.ic_cat_2 :
                i == 2 ? R.drawable.ic_cat_3 :
                R.drawable.ic_cat_4;
    }

    private void updateTitle() {
        CategoryItem spec = folderSpecs[listMode];
        // The icon is chosen in order: list screen, category folder, author folder, then the
        // folder spec or the current group. The title follows the same order and can end up null.
        int icon = isListScreen() ? (categoryIndex == 1 ? R.drawable.ic_top100_week : R.drawable.ic_top100) :
                isFolderMode() && listMode == 17 ? (ascending ? R.drawable.ic_top100_bronze : getCategoryIcon(selectedIndex)) :
                isFolderMode() && listMode == 18 ? (UApp.instance.puzzles.hasAuthor(authorFilter) ? R.drawable.ic_sakura_on : R.drawable.ic_author_c) :
                spec.active ? spec.level : currentGroup != null ? currentGroup.getIconRes() : 0;
        String title = (isFolderMode() && listMode == 17) ? getCategoryTitle(this, selectedIndex, false, false) :
                (isFolderMode() && listMode == 18 && !Util.isEmpty(authorFilter)) ? authorFilter :
                spec.checked ? getString(spec.size) : currentGroup != null ? currentGroup.getTitle(this) : null;

        setHomeButtonVisible(isHomeScreen());
        setIcon(icon);
        setTitle(title);
    }

    @Override
    public void onLoginChanged(boolean loggedIn) {
        reloadList();
    }

    void reloadList() {
        // Nothing is redrawn unless the signed-in user name changed. updateLoggedInView overwrites
        // filterText, so the old value is kept here first.
        String oldName = filterText;
        updateLoggedInView();
        if (!Util.equal(filterText, oldName)) {
            editEnabled = UApp.isPremium();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateTopButtons() {
        // A type of 1 means the week button. The selected button gets black text and the other
        // gets the theme colour.
        boolean week = categoryIndex == 1;
        countView.setSelected(week);
        countLabel.setSelected(!week);
        countView.setTextColor(week ? 0xFF000000 : getResources().getColor(R.color.roundish_btn_text));
        countLabel.setTextColor(week ? getResources().getColor(R.color.roundish_btn_text) : 0xFF000000);
    }

    private void setTop100Type(int type) {
        // Picking the type that is already active does nothing. Otherwise the choice is stored
        // before the list reloads and scrolls to the top.
        if (type == categoryIndex) { return; }
        categoryIndex = type;
        UApp.instance.putInt("TOP100_TYPE", categoryIndex);
        updateTopButtons();
        refreshList();
        activeScroll.scrollToTop();
        updateTitle();
    }

    private boolean isTop100Category() {
        return isFolderMode() && listMode == 17 &&
                selectedIndex < 31 &&
                AnswerReward.categories[selectedIndex].kind != 11;
    }

    private void updateLoggedInView() {
        filterText = RequestHelper.getUserName();
        // The user name is refreshed even before onStart has inflated the views. The visibility
        // work is skipped until they exist.
        if (subtitleView == null) { return; }

        boolean loggedIn = filterText != null;
        boolean topCounts = isFolderMode() && isListScreen();
        boolean bestAuthors = isFolderMode() && (listMode == 7 || listMode == 19);
        // stats applies only when the best-authors link does not, so the two links never show
        // together.
        boolean stats = !bestAuthors && isTop100Category();
        boolean authorsLink = bestAuthors || stats;
        boolean otherAuthor = isFolderMode() && listMode == 18 && !Util.isEmpty(authorFilter);
        // The author line is hidden while the top-100 buttons are shown
        boolean showHolder = !topCounts && (isEditFolderMode() || isFolderMode() && (loggedIn || UApp.instance.getBoolean("ONCE_LOGGEDIN", false) || authorsLink || otherAuthor));
        findViewById(R.id.topBtnsHolder).setVisibility(topCounts ? View.VISIBLE : View.GONE);
        loggedInHolder.setVisibility(showHolder ? View.VISIBLE : View.GONE);
        if (topCounts) {
            updateTopButtons();
            // The listeners are replaced on every call, so each one reads the current state.
            countView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTop100Type(1);
                }
            });
            countLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTop100Type(0);
                }
            });
        } else if (showHolder) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(authorsLink ? R.dimen.roundish_text_small : R.dimen.text_nsolved_sz));

            if (authorsLink) {
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(bestAuthors ? R.drawable.ic_top_au_24 : R.drawable.ic_top_au_bronze_24, 0, 0, 0);
                subtitleView.setText(R.string.bestAuthors);
            } else {
                subtitleView.setCompoundDrawables(null, null, null, null);
                if (otherAuthor) {
                    subtitleView.setText(authorFilter);
                } else if (loggedIn) {
                    subtitleView.setText(filterText);
                } else {
                    subtitleView.setText(getString(R.string.Author) + ": " + getString(R.string.signIn));
                }
            }
            // The click branches follow the same order as the text branches above: authors link,
            // another author, the signed-in user, then sign-in.
            subtitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (authorsLink) {
                        if (bestAuthors) {
                            BoardSize.showPurchase(MapsActivity.this, true, null, MapsActivity.this, storeListener, cacheListener, null, null);
                        } else {
                            ArrayList<Puzzle> items = new ArrayList<>();
                            ArrayList<String> itemsToShow = new ArrayList<>();
                            collectRanked(items, itemsToShow);
                            BoardSize.showPurchase(MapsActivity.this, true, null, MapsActivity.this, storeListener, cacheListener, itemsToShow, getCategoryTitle(MapsActivity.this, selectedIndex, true, false));
                        }
                    } else if (otherAuthor) {
                        BoardSize.showPurchase(MapsActivity.this, false, authorFilter, MapsActivity.this, storeListener, cacheListener, null, null);
                    } else if (loggedIn) {
                        BoardSize.showPurchase(MapsActivity.this, false, null, MapsActivity.this, storeListener, cacheListener, null, null);
                    } else {
                        RequestHelper.startLogin(MapsActivity.this, getCache(), MapsActivity.this);
                    }
                }
            });
        }
    }

    private String getCountsText(boolean numbers) {
        CategoryItem spec = folderSpecs[12];
        String completedText = String.valueOf(UApp.instance.puzzles.items.size());
        if (UApp.instance.puzzles.items.size() > 0) {
            completedText += " (" + String.valueOf(spec.columns) + ")";
        }
        // A count of 5 with spec.columns 3 and 40 filtered items reads "5 (3) / 40". The bracket
        // is left out when the count is 0, and numbers picks filteredItems.size() over spec.rows.
        return completedText + " / " + String.valueOf(numbers ? filteredItems.size() : spec.rows);
    }

    // Capitalizes the first letter when at least three characters replace the whole field
    private static class CapitalizeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Act only when the edit leaves nothing of the old text, so that the new text becomes
            // the whole field. Typing into existing text is never altered.
            if (dest.length() - (dend - dstart) != 0) {
                // Returning null tells the EditText to accept the source as it is.
                return null;
            }
            // Inserts shorter than 3 characters are kept as typed, so single keystrokes are never
            // capitalized.
            if (end - start < 3) {
                return null;
            }
            char first = source.charAt(start);
            if (Character.isUpperCase(first)) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(Character.toUpperCase(first));
            for (int pos = start + 1; pos < end; pos++) {
                builder.append(source.charAt(pos));
            }
            if (source instanceof Spanned) {
                SpannableString string = new SpannableString(builder);
                // The builder has the same length as the source range, so spans from start..end
                // land at 0..length in the new string.
                TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, string, 0);
                return string;
            }
            return builder;
        }
    }

    private static class RatingComparator2 extends BaseItemComparator {

        private RatingComparator2() {
            super();
        }

        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            return compareItems((Puzzles.Item)paramObject1, (Puzzles.Item)paramObject2);
        }

        @Override
        public int compareItems(Puzzle p1, Puzzle p2) {
            float s1 = p1.getUserRating();
            float s2 = p2.getUserRating();

            // Exact ties fall back to the shared tie-break so the order stays stable.
            if (s1 == s2) {
                return compareWithDirection(p1, p2, direction);
            }

            // With direction 1 the higher value comes first. For example 4.5 sorts before 3.0, and
            // direction -1 reverses this.
            return s1 < s2 ? direction : -direction;
        }
        @Override
        public int compareItems(Puzzles.Item paramVar1, Puzzles.Item paramVar2) {
            float f1 = paramVar1.getRating();
            float f2 = paramVar2.getRating();
            if (f1 == f2)
                return compareWithDirection(paramVar1, paramVar2, direction);
            // With direction 1 the higher rating sorts first. Equal ratings fall through to time,
            // then index.
            return f1 < f2 ? direction : -direction;
        }
    }

    private static class DefaultComparator2 extends BaseItemComparator {

        private DefaultComparator2() {
            super();
        }

        @Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

        @Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			// Only completion is compared, so items with equal completion compare as 0.
			return compareCompletion(item1, item2);
		}
    }

    private static class DefaultComparator extends BaseItemComparator {

        private DefaultComparator() {
            super();
        }

        @Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

        @Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			return compareWithDirection(item1, item2, direction);
		}
    }

    private static class IndexComparator extends BaseItemComparator {
        int fieldIndex;

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((Puzzle) item1, (Puzzle) item2);
        }

        IndexComparator(int fieldIndex) {
			this.fieldIndex = fieldIndex;
		}

        @Override
		public int compareItems(Puzzle entry1, Puzzle entry2) {
			// Positive direction orders by ascending field value, and negative direction reverses
			// it.
			return (entry1.getValue(fieldIndex) - entry2.getValue(fieldIndex)) * direction;
		}
    }

    private static class MapEntry {
        int id;
        int flags;
        int categoryIndex;
        String title;
        String author;
		int expiry;
		String reason;
    }

    private static class NamedValue {
        double weight;
        String label;

        NamedValue(String paramString) {
            label = paramString;
        }
    double max;
    }

    static class ItemViewHolder {
        ImageView previewImage;
        ImageView arrowIcon;
        TextView titleText;
        View footer;
        View badgeView;
        View badgeView2;
        View badgeRow;
        View actionHolder;
        /**
         * These two fields are volatile, so a write made on one thread is seen by readers on
         * another.
         */
        volatile Puzzle boundItem;
        volatile boolean busy;
        int colorIndex;
        boolean selected;
        boolean expanded;
        TextView sizeText2;
        View rowDivider;
        int position;
        TextView nameText;
        View container;
        PixelImageView thumbnail;
        PixelImageView preview;
        ImageView statusIcon;
        View bottomBar;
        View topBar;
        TextView sizeText;
        ProgrBar progressBar;
        View infoLayout;
        View actionRow;
        LinearLayout ratingLayout;
        ImageView statusIcon2;
        ImageView lockIcon;
        View leftPanel;
        View rightPanel;
        LinearLayout badgeLayout;
        View divider;
        View menuButton;
        RatingBar difficultyBar;
        RatingBar qualityBar;
        RatingBar ratingBar;
        TextView subtitleText;
        TextView authorText;
        View header;
        ImageView thumbImage;
    ImageView favoriteIcon;
    View ratingGroup;
    View qualityGroup;
    View difficultyGroup;
    View votesGroup;
    volatile Puzzle puzzle;
    PixelImageView thumbnailSmall;
    TextView progressText;
    View stateBorder;
    View regBorder;
    ImageView solvedIcon;
    View boxBarSolve;
    View boxBarSkip;
    LinearLayout progressContainer;
    View rateBorder;
    View newMark;
    TextView infoText;
    TextView divText;
    View paintView;
		ImageView badgeIcon;
		volatile boolean pending;
		boolean shared;
		boolean userSelected;
		TextView rankText;
		View expandButton;
		PixelImageView overlayPreview;
		ImageView checkIcon;
		View shadowRight;
		View selectionFrame;
		View progressLayout;
		LinearLayout tagsLayout;
		ImageView commentIcon;
		View editButton;
		View solvedMark;
		View savedMark;
		RatingBar userRatingBar;
		TextView dateText;
		View moreButton;
		ImageView thumbIcon;
        View ratingDivider;
        TextView tagText;
	  View overlay;
        TextView   countText;
        TextView   qualityText;
        View       extraRow;
        View       sidePanel;
        View       actionPanel;
        ImageView  actionIcon;
		ImageView badgeIcon2;
		View previewBottomBar;
		View sizeRow;
		View badgeLayout2;
		View contentBox;
		PixelImageView previewImagePanel;
		View expandedHeader;
		View expandedImageBar;
		View expandedContact;
		View expandedStatsBar;
		View expandedRwPanel;
		View expandedBottomBar;
		View previewTopBar;
		ImageView markerIcon;
        TextView extraText;
        View midBar, specialBar;
        ImageView markIcon;
		ImageView bookmarkIcon;
        ImageView  smallRightBtnImage;
        ImageView  favIcon;
        TextView   top100Text;
        View       minHeightHolder;
        View       smallRightBtn;
        View       rightSide;
        View       rightSideExtra;
        View       progressAnim;
        volatile boolean loading;
        int        boundVersion;
        boolean    started;
        boolean    bigPreview;
        View       authorHolder;
        int        ctxWidthVersion;
        View       sizeHolder;
        View       doneIcon;
        View       doneSmallIcon;
        View       progressGroup;
        LinearLayout  ctxMenuButton;
        ImageView  solveTypeIcon;
        ImageView  commentsIcon;
        View       downloadMini;
        View       downloadBack;
        View       ratingSeparator;
        View       tagsHolder;
        RatingBar  rating1;
        RatingBar  rating2;
        RatingBar  rating3;
        TextView   tag1Text;
        TextView   tag2Text;
        View       categoriesHolder;
        ImageView  categoryIcon;
    }

    interface DataCallback {
        void onData(byte[] paramArrayOfByte);
    }
  private RequestHelper.Request request;
  private boolean started;
  private boolean destroyed;
  private boolean loading;
  private boolean needsReload;
  private View progressView;
  private int savedPosition;
  private boolean homeDirty;
  private boolean foldersDirty;
  private boolean refreshBlocked;
  private Util.Point parentScrollPos;
  private Util.Point homeScrollPos;
  private Util.Point folderListScrollPos;
  private Util.Point returnScrollPos;
  private String currentKey;
  private String previousKey;
  private int pendingCount;
  private String puzzleId;
  SuperSaiyanScrollView listScroller;
  SuperSaiyanScrollView gridScroller;
  SuperSaiyanScrollView activeScroller;
  private AppState.Group group;
  private Puzzle currentPuzzle;
  private AbsListView activeView;
  private ScrollableView scrollable;
  private boolean showPending;
  private int viewSize;
  private float scale;
  private AppState.Record selectedRecord;
  private Animation animation;
  private ArrayList<AppState.Record> records = new ArrayList<>();
  private int mode = 21;
  private int lastMode = 21;
  private int selectedCategory = -1;
  /**
   * 24 serves as "no return target" throughout setMode.
   */
  private int returnMode = 24;
  private ArrayList<AppState.Group> shownGroups = new ArrayList<>();
  private ArrayList<Puzzle> items = new ArrayList<>();
  private HashMap<Puzzle, Integer> puzzleIndexes = new HashMap<>();
  private ArrayList<Puzzle> searchResults = new ArrayList<>();
  private boolean loadedOnce = false;

  private static class CellScores {
    HashMap<Puzzle, Float> scores;
    float maxScore;
  }

  private void updateProgress() {
    // INVISIBLE keeps the progress area's space in the layout while hiding it.
    if (isLoaded() && mode == 12) {
      countView.setText(getCountsText(true));
      progressView.setVisibility(View.INVISIBLE);
      return;
    }
    // these modes show only the item count
    boolean countOnly = mode == 9 || mode == 10 || mode == 11;
    int total;
    int done;
    if (isFolderListMode()) {
      total = 0;
      done = 0;
      // Mode 21 sums every catalog group, other folder lists only the shown ones; disabled and
      // archived folders never count.
      for (AppState.Group folder : mode == 21 ? UApp.app.catalog.groups : shownGroups) {
        if (!folder.isDisabled() && !folder.isArchived()) {
          total += folder.getCount();
          done += folder.getSolvedCount();
        }
      }
    } else if (isLoaded() && mode == 4) {
      total = 0;
      done = 0;
      for (int i = 0; i < 28; i++) {
        AppState.Box box = AppState.cats[i];
        total += box.total;
        done += box.done;
      }
    } else if (isItemListMode() && !countOnly) {
      total = 0;
      done = 0;
      for (Puzzle puzzle : items) {
        total++;
        if (puzzle.isSolved()) {
          done++;
        }
      }
    } else {
      boolean loaded = isLoaded();
      total = 0;
      done = 0;
      for (Puzzle puzzle : group.items) {
        // Precedence reads as (loaded and (not started or locked)) or (loaded and hidden), so
        // unstarted, locked and hidden puzzles are skipped only after loading; before that every
        // puzzle in the group counts.
        if (loaded && (!puzzle.isStarted() || puzzle.isLocked()) || isLoaded() && UApp.app.catalog.isHidden(puzzle)) {
          continue;
        }
        total++;
        if (puzzle.isSolved()) {
          done++;
        }
      }
    }
    // An empty list is never complete, so it shows a 0% bar rather than the done icon.
    boolean complete = total != 0 && done >= total;
    String text;
    if (countOnly) {
      text = Integer.toString(items.size());
    } else {
      text = Integer.toString(done) + " / " + total;
    }
    // The pending count is appended in parentheses, e.g. "5 / 12 (3)".
    String label = showPending && hasPending() ? text + " (" + pendingCount + ")" : text;
    countView.setText(label);
    boolean showProgress = !isProgressHidden() && !isSearching();
    progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    if (!showProgress) {
      return;
    }
    View doneView = progressView.findViewById(R.id.imgDone);
    View progrGroup = progressView.findViewById(R.id.groupProgr);
    doneView.setVisibility(complete ? View.VISIBLE : View.GONE);
    progrGroup.setVisibility(!complete ? View.VISIBLE : View.GONE);
    if (!complete) {
      // Capped at 99 so an incomplete set never reads 100%; 199 of 200 gives 99, and 1 of 3 floors
      // to 33.
      int percent = total == 0 ? 0 : Math.min(done * 100 / total, 99);
      float progress = total == 0 ? 0.0F : (float) done / total;
      TextView progrText = (TextView) progressView.findViewById(R.id.textProgr);
      ProgrBar bar = (ProgrBar) progressView.findViewById(R.id.progr);
      progrText.setText(String.format("%d%%", Integer.valueOf(percent)));
      bar.setProgr(progress);
    }
  }

  private int getFolderHeaderCount() {
    return UApp.app.catalog.folders.size() <= 1 ? 0 : 1;
  }

  private int getItemCount() {
    boolean folderList = isFolderListMode();
    // Also the row count returned for the compact home view.
    int count = 12;
    if (folderList) {
      // A group detail has 4 fixed rows, 5 when a puzzle is selected; a folder list has two extra
      // rows around its groups.
      count = isGroupDetail() ? currentPuzzle != null ? 5 : 4 : shownGroups.size() + 2;
    } else {
      ArrayList<Puzzle> list;
      if (isLoaded()) {
        int current = mode;
        if (current == 24) {
          if (isCompact()) {
            return count;
          }
          return 13;
        }
        if (current == 3) {
          return 50;
        }
        if (current == 4) {
          return 31;
        }
        if (current == 7) {
          int size = UApp.app.catalog.folders.size();
          // The header row exists only when there is more than one folder.
          return getFolderHeaderCount() + size;
        }
        if (current == 12) {
          int size = UApp.app.catalog.sections.size();
          // One extra row per section besides the items.
          return items.size() + size;
        }
        list = items;
      } else {
        list = group.items;
      }
      count = list.size();
    }
    return count;
  }

  private boolean isItemListMode() {
    return isLoaded() && (!isRemoteMode() || mode == 7);
  }

  private ArrayList<Puzzle> getCurrentList() {
    // Returns null in folder list modes; callers must check.
    return isFolderListMode() ? null : isItemListMode() ? items : group.items;
  }

  private void refreshList() {
    if (!refreshBlocked && adapter != null) {
      rebuildItems();
      adapter.notifyDataSetChanged();
      updateProgress();
    }
  }

  private void rebuildItems() {
    // Both lists are cleared first, so modes that return early leave them empty.
    shownGroups.clear();
    items.clear();
    int current = mode;
    boolean sort = false;
    switch (current) {
      case 0:
        for (Puzzle puzzle : group.items) {
          if (puzzle.isStarted() && !puzzle.isLocked() && !puzzle.hasSavedState() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 1:
        for (Puzzle puzzle : group.items) {
          if (puzzle.isStarted() && !puzzle.isLocked() && puzzle.hasSavedState() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 2:
        collectSearchResults(false);
        sort = true;
        break;
      case 3:
        computeCategoryCounts();
        break;
      case 4:
        computeCollectionCounts();
        break;
      case 5:
        for (Puzzle puzzle : group.items) {
          if (puzzle.isStarted() && puzzle.isLocked() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 6:
        for (Puzzle puzzle : group.items) {
          if (!puzzle.isStarted() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 7:
        collectItems(true, false, false, items);
        break;
      case 8:
      case 11:
        collectForMode(current, items, true);
        sort = true;
        break;
      case 9:
        for (Puzzle puzzle : group.items) {
          if (puzzle.isFavorite() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 10:
        for (Puzzle puzzle : group.items) {
          if (puzzle.isSolved() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 12:
        // The first pass passes no target list; only the second fills items.
        collectItems(false, true, false, null);
        collectForMode(12, items, true);
        sort = true;
        break;
      case 13:
        collectSearchResults(false);
        sort = true;
        break;
      case 14:
        {
          Puzzle puzzle = group.findPuzzle(puzzleId);
          if (puzzle != null) {
            items.add(puzzle);
          }
          sort = true;
          break;
        }
      case 15:
        collectRated(items, false);
        sort = true;
        break;
      case 16:
        collectRated(items, true);
        sort = true;
        break;
      case 17:
        filterByTags(items, null);
        sort = true;
        break;
      case 18:
        collectRecent(items);
        sort = true;
        break;
      case 19:
        collectItems(true, false, false, items);
        sort = true;
        break;
      case 20:
        {
          items.addAll(searchResults);
          sort = true;
          break;
        }
      case 21:
      case 25:
        return;
      case 22:
        for (AppState.Group folder : UApp.app.catalog.groups) {
          if (!folder.isListed() || folder.userCreated) {
            continue;
          }
          shownGroups.add(folder);
        }
        return;
      case 23:
        for (AppState.Group folder : UApp.app.catalog.groups) {
          if (!folder.isListed() || !folder.userCreated) {
            continue;
          }
          shownGroups.add(folder);
        }
        return;
      case 24:
        // Refreshed before collecting so the highlight flags below reflect the current tracker
        // state.
        UApp.app.catalog.updateTracker.refresh(true);
        collectItems(true, true, true, null);
        modes[8].highlighted = UApp.app.catalog.ratedTracker.hasChanges();
        modes[11].highlighted = UApp.app.catalog.updateTracker.hasChanges();
        modes[12].highlighted = UApp.app.catalog.folderTracker.hasChanges();
        break;
      default:
        sort = true;
        break;
    }
    // Positions are assigned after sorting, so they follow the displayed order.
    if (sort) {
      sortItems();
      updatePositions();
    }
  }

  private void openGroup(AppState.Group folder) {
    if (folder == null) {
      return;
    }
    setMode(folder.userCreated ? 27 : 26, folder);
  }

  private void setMode(int newMode) {
    setMode(newMode, null);
  }

  private void setMode(int newMode, AppState.Group folder) {
    AppState.Group newGroup;
    // Modes above 20, except 24, do not use the main group: 25 uses the secondary group, 26 and 27
    // use the given folder and fall back to 21 with a null group when none is given.
    if (newMode != 24 && newMode > 20) {
      if (newMode == 25) {
        newGroup = UApp.app.catalog.getSecondaryGroup();
      } else if (newMode != 26 && newMode != 27) {
        newGroup = null;
      } else if (folder == null) {
        newMode = 21;
        newGroup = folder;
      } else {
        newGroup = folder;
      }
    } else {
      newGroup = UApp.app.catalog.getMainGroup();
    }
    // Everything up to the assignment of mode below still sees the old mode, so scroll positions
    // are saved from the list that is currently on screen; moving the assignment earlier would
    // store positions under the wrong mode.
    setEditMode(false);
    selectedPuzzle = null;
    // Keeps the position only when re-entering the same mode; modes 13, 2 and 20 always scroll to
    // top, and 18 keeps it only while its key is unchanged.
    boolean scrollToTop = !(newMode == mode && newMode != 13 && newMode != 2 && newMode != 20
        && (newMode != 18 || Util.strEquals(currentKey, previousKey)));
    boolean wasFolderList = isFolderListMode();
    previousKey = currentKey;
    boolean backToSections = lastMode == 18 && newMode == 12;
    boolean backToFolders = (lastMode == 18 || lastMode == 19) && newMode == 7;
    boolean backToCollections = lastMode == 17 && (newMode == 3 || newMode == 4);
    int centerPos = -1;
    if (backToFolders) {
      if (!Util.isEmpty(currentKey)) {
        for (int i = 0; i < UApp.app.catalog.folders.size(); i++) {
          if (Util.strEquals(UApp.app.catalog.folders.get(i).name, currentKey)) {
            centerPos = i;
            break;
          }
        }
      }
    } else if (backToCollections) {
      // Mode 3 cells start at category box 31, so a selectedCategory of 35 centers row 4; other
      // modes use the index directly.
      centerPos = newMode == 3 ? selectedCategory - 31 : selectedCategory;
    }
    // Must be computed before returnMode is overwritten below, since it compares against the
    // return target of the previous mode.
    boolean restoreReturn = mode == 20 && newMode != 24 && returnMode != 24 && newMode == returnMode;
    // remember which mode a nested view returns to
    if ((newMode == 18 || newMode == 19 || newMode == 13)
        && (lastMode == 7 || (lastMode == 18 || lastMode == 19) && returnMode == 7)) {
      returnMode = 7;
    } else if ((newMode == 18 || newMode == 13) && (lastMode == 12 || lastMode == 18 && returnMode == 12)) {
      returnMode = 12;
    } else if (newMode == 20 && lastMode != 20 && lastMode != 24 && mode == lastMode) {
      returnMode = mode;
      returnScrollPos = new Util.Point();
      scrollable.getExactScrollPos(returnScrollPos);
    } else {
      returnMode = 24;
    }
    if ((mode == 3 || mode == 4) && newMode == 17 || mode == 7 && (newMode == 18 || newMode == 19)
        || mode == 12 && newMode == 18) {
      parentScrollPos = new Util.Point();
      scrollable.getExactScrollPos(parentScrollPos);
    } else if (!backToCollections && !backToFolders && !backToSections && newMode != 13) {
      parentScrollPos = null;
    }
    if (wasFolderList) {
      homeScrollPos = null;
    } else if (mode == 24) {
      homeScrollPos = new Util.Point();
      scrollable.getExactScrollPos(homeScrollPos);
    }
    if (mode == 22 || mode == 23) {
      folderListScrollPos = new Util.Point();
      scrollable.getExactScrollPos(folderListScrollPos);
    } else if (mode != 26 && mode != 27) {
      folderListScrollPos = null;
    }
    if (newMode == 24) {
      // Bounds check, since lastMode can exceed the stored positions array.
      if (mode != 24 && lastMode < UApp.app.catalog.modePositions.length) {
        UApp.app.catalog.modePositions[lastMode] = 0;
      }
    } else if (mode == 24) {
      homeDirty = false;
    }
    if (mode == 7 && newMode != 7) {
      foldersDirty = false;
    }
    if (newMode == 6 || lastMode == 6) {
      UApp.app.putLong("LAST_NOTAPPROVED_WARN", System.currentTimeMillis());
    }
    mode = newMode;
    // Modes 13 and 14 leave lastMode alone, so the back and return logic refers to the mode that
    // was shown before them.
    if (newMode != 13 && newMode != 14) {
      lastMode = newMode;
    }
    group = newGroup;
    // A zero scroll stops any running fling before the content and adapter change.
    activeView.smoothScrollBy(0, 0);
    activeScroller.reset();
    rebuildItems();
    updateViewType();
    updateTitle();
    updateHeader();
    updateFilterBar();
    updateEmptyView();
    updateProgress();
    updateToolbar();
    adapter.notifyDataSetChanged();
    // Restore order: an exact saved position wins over centering, and centering is used only when
    // returning to a parent with a known row.
    if ((!backToCollections && !backToFolders || centerPos < 0) && !backToSections) {
      if (mode == 24 && homeScrollPos != null) {
        scrollable.setExactScrollPos(homeScrollPos);
      } else if ((mode == 22 || mode == 23) && folderListScrollPos != null) {
        scrollable.setExactScrollPos(folderListScrollPos);
      } else if (restoreReturn && returnScrollPos != null) {
        scrollable.setExactScrollPos(returnScrollPos);
      } else if (scrollToTop) {
        scrollable.scrollToTop();
      }
    } else {
      if (parentScrollPos != null) {
        scrollable.setExactScrollPos(parentScrollPos);
      } else if (centerPos >= 0) {
        scrollable.centerToPosition(centerPos);
      }
    }
    selectedRecord = null;
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (isLoaded()) {
      // The interval is 7200000 ms, two hours; the flag is true only for an empty group that was
      // never loaded, or for the home mode.
      scheduleUpdate(7200000, group.getCount() == 0 && (!loadedOnce || mode == 24));
    }
    updateMenu();
    // Shown once; the stored flag suppresses it afterwards.
    if (newMode == 5 && !UApp.app.getBoolean("LOW_RATED_INFO_SHOWN", false)) {
      UDialog.show(this, getString(R.string.low_rated_info), null, false, false, false, 0,
          R.drawable.ic_sun, null, false, 0, false);
      UApp.app.putBoolean("LOW_RATED_INFO_SHOWN", true);
    }
  }

  private boolean isGridShown() {
    return activeView == gridView;
  }

  // Switches between the list and the grid view keeping the scroll position
  private void updateViewType() {
    // Grid needs a view size of at least 4, a mode that allows it, and no parent mode 12.
    boolean grid = viewSize >= 4 && modes[mode].gridAllowed && lastMode != 12;
    if (grid == isGridShown()) {
      return;
    }
    // Read before the adapter is detached, since the old view loses its position afterwards.
    int firstVisiblePosition = activeView.getFirstVisiblePosition();
    activeScroller.reset();
    activeScroller.setVisibility(View.GONE);
    // Detached from the old view so only one view is bound to the shared adapter.
    activeView.setAdapter(null);
    activeScroller.attach(null, null);
    activeView = grid ? gridView : listView;
    scrollable = (ScrollableView) (grid ? gridView : listView);
    activeScroller = grid ? gridScroller : listScroller;
    ItemAdapter adapter = this.adapter;
    adapter.gridMode = grid;
    activeView.setAdapter(adapter);
    activeScroller.attach(activeView, this.adapter);
    // Restores by item position, not pixel offset, since grid and list rows differ in height.
    activeView.setSelection(firstVisiblePosition);
    activeScroller.setVisibility(View.VISIBLE);
  }

  private void setupGrid() {
    if (viewSize >= 4) {
      int itemWidth = (int) getResources()
          .getDimension(viewSize == 6 ? R.dimen.grid_item_w_big : R.dimen.grid_item_w_med);
      // Layout is redone only when the item width actually changed.
      if (gridItemWidth != itemWidth) {
        int spacing = (int) getResources().getDimension(R.dimen.grid_hor_space);
        int padding = (int) getResources().getDimension(R.dimen.grid_min_pad);
        gridView.setupCentered(itemWidth, spacing, padding, 7);
        gridItemWidth = itemWidth;
      }
    }
  }

  void selectCategory(int category, boolean all) {
    // Re-selecting the shown category does nothing, so its scroll position is kept.
    if (mode == 17 && selectedCategory == category) {
      return;
    }
    selectedCategory = category;
    showAll = all;
    // showAllUsed stays set once any category was opened with all shown.
    if (showAll) {
      showAllUsed = true;
    }
    setMode(17);
  }

  // Counts total and solved started puzzles for each category cell
  void computeCategoryCounts() {
    if (!isLoaded()) {
      return;
    }
    // Only boxes 31 through 80 are reset here; other boxes keep their counts.
    for (int i = 31; i < 81; i++) {
      AppState.Box box = AppState.cats[i];
      AppState.cats[i].done = 0;
      box.total = 0;
    }
    for (Puzzle puzzle : group.items) {
      if (puzzle.isStarted() && !UApp.app.catalog.isHidden(puzzle)) {
        int first = puzzle.getFirstCategory();
        if (first != 0) {
          int index = AppState.categoryIndex(first);
          // Category values without a box index are ignored.
          if (index >= 0) {
            AppState.Box box = AppState.cats[index];
            // Locked puzzles count only toward boxes that are visible.
            if (box.visible || !puzzle.isLocked()) {
              box.total++;
              if (puzzle.isSolved()) {
                box.done++;
              }
            }
          }
        }
        int second = puzzle.getSecondCategory();
        if (second != 0) {
          int index = AppState.categoryIndex(second);
          if (index >= 0) {
            AppState.Box box = AppState.cats[index];
            if (box.visible || !puzzle.isLocked()) {
              box.total++;
              if (puzzle.isSolved()) {
                box.done++;
              }
            }
          }
        }
        // puzzles without any category go to the reserved cell 80
        if (first == 0 && second == 0) {
          AppState.Box box = AppState.cats[80];
          if (!box.visible && puzzle.isLocked()) {
            continue;
          }
          box.total++;
        }
      }
    }
  }
	private View toolbarView;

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
		for (Puzzle item : currentGroup.puzzles) {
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

	private void updateCounts(boolean isRecent, boolean isTop, boolean clear, ArrayList<Puzzle> skippedLabels) {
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

		for (Puzzle row : currentGroup.puzzles) {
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

	private void collectRanked(ArrayList<Puzzle> skippedLabels, ArrayList<String> outAuthors) {
		skippedLabels.clear();
		indexByItem.clear();
		if (!isFolderMode())
			return;
		// A negative selectedIndex means nothing is selected and yields an empty list.
		if (selectedIndex < 0 || selectedIndex >= 81)
			return;
		AnswerReward.Box box = AnswerReward.boxes[selectedIndex];

		boolean showAll = box.showAll;
		for (Puzzle item : currentGroup.puzzles) {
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

	private void collectTopWords(ArrayList<Puzzle> skippedLabels, ArrayList<String> outAuthors) {
		outAuthors.clear();

		double base = AnswerReward.boxes[selectedIndex].baseRating;

		// A zero base rating falls back to 2.68.
		if (base == 0)
			base = 2.68;

		ArrayList<NamedValue> profiles = new ArrayList<NamedValue>();
		HashMap<String, NamedValue> profileMap = new HashMap<String, NamedValue>();

		// One entry per author, kept in first-seen order.
		for (Puzzle puzzle : skippedLabels) {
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

	private void filterBySearch(ArrayList<Puzzle> skippedLabels) {
		skippedLabels.clear();
		if (!isFolderMode())
			return;
		// An empty author filter yields an empty list.
		if (Util.isEmpty(authorFilter))
			return;
		// When the author is visible, hidden puzzles are kept as well.
		boolean showAll = UApp.AppState.catalog.isAuthorVisible(authorFilter);
		for (Puzzle puzzle : currentGroup.puzzles) {
			if (Util.sameText(authorFilter, puzzle.getTitle())) {
				if (!showAll && UApp.AppState.catalog.isHidden(puzzle))
					continue;
				skippedLabels.add(puzzle);
			}
		}
	}

	private void loadForTab(int listMode, ArrayList<Puzzle> skippedLabels, boolean showAll) {
		(listMode == 11 ? UApp.AppState.catalog.topPuzzles : listMode == 12 ? UApp.AppState.catalog.hotPuzzles : UApp.AppState.catalog.newPuzzles)
				.addPuzzles(skippedLabels, showAll);
	}

	private void collectByKind(ArrayList<Puzzle> skippedLabels, boolean byKind) {
		for (Integer id : AnswerReward.Catalog.instance.keysByCategory.get(categoryIndex).keySet()) {
			Puzzle item = AnswerReward.Catalog.instance.puzzlesById.get(id);
			// byKind true collects only user puzzles, false only non-user ones; ids with no puzzle
			// are skipped.
			if (item != null && byKind == item.isUser() && !UApp.AppState.catalog.isHidden(item))
				skippedLabels.add(item);
		}
	}

	static boolean matchesFilter(Puzzle item, boolean freeOnly, boolean isRecent, boolean isTop, boolean isFav, String filter, int listMode, boolean showAll) {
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

	private static class CountComparator implements Comparator {
		@Override
        public int compare(Object paramObject1, Object paramObject2) {
            return compareScores((NamedValue)paramObject1, (NamedValue)paramObject2);
        }

		public int compareScores(NamedValue paramDouble2a, NamedValue paramDouble2b) {
            // Higher weight sorts first: 2.5 against 1.0 returns -1. Equal weights return 0.
            return paramDouble2a.weight == paramDouble2b.weight ? 0 : (paramDouble2a.weight < paramDouble2b.weight ? 1 : -1);
        }

        /**
         * Sorts by weight, heaviest first. Equal weights compare as 0, so their order is left to
         * the sort.
         */
        public int compareItems(NamedValue i1, NamedValue i2) {
            if (i1.weight == i2.weight) return 0;
            return (i1.weight < i2.weight? 1 : -1);
        }
		
		public int compareEntries(CountEntry entry1, CountEntry entry2)
		{
			return entry1.count == entry2.count ? 0 : entry1.count < entry2.count ? 1 : -1;
		}
        int countIndex;

        CountComparator(int aCountIndex) {
            super();
            countIndex = aCountIndex;
        }

        @Override
        public int comparePuzzles(Puzzle p1, Puzzle p2) {
            // sign comes from PuzzleComparator and flips the order. An unflipped result is
            // positive when p1 has the larger count.
            return (p1.getCount(countIndex) - p2.getCount(countIndex)) * sign;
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


	private static class NameComparator extends BaseItemComparator {
		private NameComparator() {
			super();
		}

		@Override
		public int compareItems(Puzzle entry1, Puzzle entry2) {
			String lhsName = entry1.getAuthor();
			String rhsName = entry2.getAuthor();
			final boolean lhsEmpty = TextUtils.isEmpty(lhsName);
			final boolean rhsEmpty = TextUtils.isEmpty(rhsName);
			if (!lhsEmpty && !rhsEmpty) {
				int ret = lhsName.compareToIgnoreCase(rhsName);
				if (ret == 0) {
					// Same author, case ignored: ties are broken by completion.
					return compareCompletion(entry1, entry2, direction);
				} else {
					return ret * direction;
				}
			} else {
				// Entries without an author go after named ones when direction is positive and
				// before them when it is negative; two unnamed entries compare equal.
				return (lhsEmpty && rhsEmpty ? 0 : lhsEmpty ? 1 : -1) * direction;
			}
		}

		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}
	}
    private View spareView;
    private int groupIndex;
    private int unsolvedInd;

    private static class ScoreEntry {
        float score;
        int first;
        int second;

        ScoreEntry(float score, int first, int second) {
            this.score = score;
            this.first = first;
            this.second = second;
        }
    }

    interface DataListener {
        void onData(byte[] data);
    }

    // Puts started items first, then falls back to the wrapped comparator.
    private static class ChainComparator extends BaseItemComparator {
        BaseItemComparator inner;

        @Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

        ChainComparator(BaseItemComparator fallback)
		{
			this.fallback = fallback;
		}

        @Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			// Completion state decides first. The wrapped comparator only orders items with equal
			// completion.
			int cmp = compareCompletion(item1, item2);
			if(cmp!=0)
				return cmp;
			else
				return fallback.compareItems(item1, item2);
		}
		BaseItemComparator fallback;
    }

    private static class ScoredText {
        double score;
        String text;

        ScoredText(String text) {
            this.text = text;
        }
    }

    private void showPreviewDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_preview_type, null);

        styleDialogView(view);

        final Dialog d = new Dialog(this);

        UDialog.setup(d, true);
        d.setContentView(view);

        final View sml = view.findViewById(R.id.txtSmall);
        final View med = view.findViewById(R.id.txtMedium);
        final View lrg = view.findViewById(R.id.txtBig);
        final View huge = view.findViewById(R.id.txtHuge);

        final View smallFontTap = view.findViewById(R.id.tapSmallFont);
        final View showNamesTap = view.findViewById(R.id.tapShowNames);
        final View showSymbolsTap = view.findViewById(R.id.tapShowSymbols);
        final View showTagsTap = view.findViewById(R.id.tapShowTags);

        final View img3 = view.findViewById(R.id.imgSmall);
        final View img2 = view.findViewById(R.id.imgMedium);
        final View img1 = view.findViewById(R.id.imgBig);
        final View img0 = view.findViewById(R.id.imgHuge);
        final View imgG1 = view.findViewById(R.id.imgMediumGrid);
        final View imgG0 = view.findViewById(R.id.imgBigGrid);

        final View smallFontImg = view.findViewById(R.id.imgSmallFont);
        final View showNamesImg = view.findViewById(R.id.imgShowNames);
        final View showSymbolsImg = view.findViewById(R.id.imgShowSymbols);
        final View showTagsImg = view.findViewById(R.id.imgShowTags);

        img3.setSelected(previewType == 0);
        img2.setSelected(previewType == 3);
        img1.setSelected(previewType == 1);
        img0.setSelected(previewType == 2);
        imgG1.setSelected(previewType == 5);
        imgG0.setSelected(previewType == 6);
        smallFontImg.setSelected(paused);
        showNamesImg.setSelected(this.showNames);
        showTagsImg.setSelected(this.showTags);
        showSymbolsImg.setSelected(this.showSymbols);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // Image views map to a fixed type. The medium text toggles between 3 and 5, and
                // the big text (the final else) toggles between 1 and 6.
                int p;
                if (v == imgG1)
                    p = 5;
                else if (v == imgG0)
                    p = 6;
                else if (v == img2)
                    p = 3;
                else if (v == img1)
                    p = 1;
                else if (v == img0 || v == huge)
                    p = 2;
                else if (v == img3 || v == sml)
                    p = 0;
                else if (v == med)
                    p = previewType == 3 ? 5 : 3;
                else {
                    if (previewType != 1)
                        p = 1;
                    else
                        p = 6;
                }
                // The type is persisted before the grid width, button and list are rebuilt, so
                // those rebuilds see the new value.
                previewType = p;
                UApp.AppState.putInt("MAP_PREVIEW_TYPE", previewType);

                updateGridWidth();
                updatePreviewButton();
                refreshList2();
            }
        };
        img3.setOnClickListener(onClickListener);

        img2.setOnClickListener(onClickListener);
        img1.setOnClickListener(onClickListener);
        img0.setOnClickListener(onClickListener);
        imgG1.setOnClickListener(onClickListener);
        imgG0.setOnClickListener(onClickListener);

        sml.setOnClickListener(onClickListener);
        med.setOnClickListener(onClickListener);
        lrg.setOnClickListener(onClickListener);
        huge.setOnClickListener(onClickListener);

        // In grid mode the small-font and tags toggles are hidden and get no listener. The
        // small-font state is held in paused and stored as MAPS_SMALL_FONT.
        if (isGridMode())
        {
            smallFontTap.setVisibility(View.GONE);
            showTagsTap.setVisibility(View.GONE);
        } else {
            smallFontTap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paused = !paused;
                    UApp.AppState.putBoolean("MAPS_SMALL_FONT", paused);
                    smallFontImg.setSelected(paused);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        showNamesTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNames = !showNames;

                // The batch writes both flags together, so show_names_asked is set whenever a
                // choice is stored.
                UApp.AppState.beginBatch();
                UApp.AppState.putBoolean("show_names", showNames);
                UApp.AppState.putBoolean("show_names_asked", true);
                UApp.AppState.endBatch();

                showNamesImg.setSelected(showNames);
                adapter.notifyDataSetChanged();
            }
        });
        showTagsTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTags = !showTags;

                UApp.AppState.putBoolean("show_tags", showTags);
                showTagsImg.setSelected(showTags);
                adapter.notifyDataSetChanged();
            }
        });
        showSymbolsTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSymbols = !showSymbols;

                UApp.AppState.putBoolean("SHOW_SYMBOLS", showSymbols);
                showSymbolsImg.setSelected(showSymbols);
                adapter.notifyDataSetChanged();
            }
        });

        d.show();
    }

    private void refreshList2() {
        updateAdapter();
        adapter.notifyDataSetChanged();
    }

    private void selectPuzzle(String fileName) {
        Puzzle item = currentGroup.findByFile(fileName);
        if (item != null) {
            lastQuery = fileName;

            // The tutorial check wins over the opened, solved and progress checks. For example, an
            // opened, unsolved puzzle with progress gives 1.
            lastMode = UApp.AppState.library.isTutorial(item)
                    ? 12
                    : !item.isOpened()
                    ? 6
                    : item.isSolved()
                    ? 5
                    : item.hasProgress() ? 1 : 0;

            switchMode(14);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves multi-select before any mode navigation is considered.
        if (multiSelect)
        {
            clearList(true);
            return;
        }
        if (isFolderMode() && lastMode == 17) {
            switchMode(selectedIndex < 31 ? 4 : 3);
        } else if (lastMode == 19) {
            switchMode(7);
        } else {
            if (isFolderMode() && backMode != 24) {
                if (lastMode == 18) {
                    switchMode(backMode);
                    return;
                }
                if (mode == 13 || mode == 20) {
                    switchMode(backMode);
                    return;
                }
            }
            if (isFolderMode() && mode != 24)
                switchMode(24);
            else if (mode == 26)
                switchMode(22);
            else if (mode == 27)
                switchMode(23);
            else if (!isHomeScreen())
                switchMode(21);
            else
                finish();
        }
    }
    private boolean isListScreen()
    {
        return lastMode == 15 || lastMode == 16;
    }
    private boolean isListOrSortScreen()
    {
        // && binds tighter than ||, so lastMode 17 counts only while ascending is set.
        return isListScreen() || lastMode == 17 && ascending;
    }
    private boolean isMainScreen()
    {
        return isHomeScreen() || isBrowseScreen();
    }
    private boolean isHomeScreen()
    {
        return mode == 21;
    }
    private boolean isBrowseScreen()
    {
        return mode == 22 || mode == 23;
    }
    private boolean isInfoScreen()
    {
        return mode == 24
                || mode == 3
                || mode == 4
                || mode == 7;
    }
    private boolean isInfoListScreen()
    {
        return lastMode == 24
                || lastMode == 3
                || lastMode == 4
                || lastMode == 7;
    }
    private boolean isSortTargetScreen()
    {
        return mode == 8
                || mode == 11
                || mode == 12;
    }
    private boolean isSortTargetList()
    {
        return lastMode == 8
                || lastMode == 11
                || lastMode == 12;
    }

    // Moves the listed items to the end of the list in the given direction.
    private void applySortOrder(AnswerReward.IdList t, int d)
    {
        if (d != 1 && d != -1)
            return;

        int size = t.ids.size();
        // Walks the ids front to back for d == 1 and back to front for d == -1. Each match is
        // moved to the tail, so the last id visited ends up last. With ids [a, b, c], d == 1
        // leaves ..., a, b, c and d == -1 leaves ..., c, b, a.
        for (int start = d == 1 ? 0 : size - 1; d == 1 ? start < size : start >= 0; start += d) {
            Integer key = t.ids.get(start);
            Puzzle value = UApp.AppState.library.getIndex().byId.get(key);
            if (value != null){
                // Ids with no entry in the index, or whose puzzle is not in the filtered list, are
                // skipped without error.
                int pos = filteredItems.indexOf(value);
                if (pos != -1) {
                    filteredItems.remove(pos);
                    filteredItems.add(value);
                }
            }

        }
    }

    // Bit 0x10000000 puts started puzzles first; the rest is criterion * 2 + (1 for reversed order).
    private int getSortMode()
    {
        int mode;
        if (isListOrSortScreen()) {
            // cachedSort is used only after changeSort has set it and cleared dirty. Otherwise the
            // persisted SORT_TOP100 value is reread.
            mode = dirty || cachedSort == -1
                    ? UApp.AppState.getInt("SORT_TOP100", 4)
                    : cachedSort;

        } else
            mode = UApp.AppState.getInt("SORT_BY", 0x10000001);

        return mode;
    }

    private void sortPuzzles() {
        if (!isFolderMode()) {
            return;
        }
        // Empty and single-item lists are left as they are.
        if (filteredItems.size() <= 1) {
            return;
        }
        // Lists in mode 20 keep their order unless forceSort is set.
        if (lastMode == 20 && !forceSort)
            return;
        int default_mode = getSortMode();

        // The top bit 0x10000000 only chooses the started-first chain, and 0xefffffff strips it.
        // The low bit of the remaining value is the direction (odd means -1) and value / 2 selects
        // the criterion. For example, 0x10000001 is criterion 0, started-first, direction -1. A
        // stored 4 is criterion 2, direction 1, with no started-first chain.
        boolean invertedMode = (0x10000000 & default_mode) != 0;
        BaseItemComparator comparator;
        int sortMode = 0xefffffff & default_mode;
        int ascOrDesc = sortMode % 2 != 0 ? -1 : 1;
        switch (sortMode / 2) {
            case 0:
                if (isSortTargetList()) {
                    if (lastMode == 8) {
                        applySortOrder(UApp.AppState.library.recentOrder, ascOrDesc);
                    } else if (lastMode == 11) {
                        applySortOrder(UApp.AppState.library.favoriteOrder, ascOrDesc);
                    } else if (lastMode == 12) {
                        applySortOrder(UApp.AppState.library.tutorialOrder, ascOrDesc);
                    }
                    // On these lists the stored id order replaces the comparator, and the
                    // started-first bit triggers a NatOrder pass on top of it.
                    if (invertedMode)
                        Collections.sort(filteredItems, new NatOrder());

                    return;
                }
                comparator = new DefaultComparator();
                break;
            case 1:
                comparator = new SizeComparator();
                break;
            case 2:
                comparator = isListScreen()
                        ? new TopIndexComparator(unsolvedInd)
                        : new RatingComparator();
                break;
            case 3:
                comparator = new DifficultyComparator();
                break;
            case 4:
                comparator = new NameComparator();
                break;
            case 5:
                comparator = new AuthorComparator();
                break;
            case 6:
                // The shared app random drives the shuffle, and the direction bit has no effect on
                // it.
                Collections.shuffle(filteredItems, UApp.AppState.random);
                if (invertedMode)
                    Collections.sort(filteredItems, new NatOrder());
                return;
            case 7:
                comparator = new FunComparator();
                break;
            default:
                // Criteria outside 0..7 leave the list unsorted.
                return;
        }
        comparator.direction = ascOrDesc;

        // compareStarted decides first, and its result is returned without this comparator's
        // direction applied.
        BaseItemComparator sorter = invertedMode ? new ChainComparator(comparator) : comparator;
        Collections.sort(filteredItems, sorter);
    }

    private void changeSort(int mode, int defaultVal, boolean invertedMode, boolean defaultInverted) {

        // Nothing is stored when both the value and the started-first state match what the dialog
        // opened with.
        if (mode != defaultVal || invertedMode != defaultInverted) {
            int stored = mode;
            if (invertedMode)
                stored = 0x10000000 | mode;

            // On list and sort screens the full value, including the started-first bit, lives only
            // in cachedSort. Only a criterion-2 choice is persisted, and it is stored without that
            // bit.
            if (isListOrSortScreen()) {
                cachedSort = stored;
                if (mode / 2 == 2) {
                    UApp.AppState.putInt("SORT_TOP100", mode);
                }
                dirty = false;
            } else
                UApp.AppState.putInt("SORT_BY", stored);
        }
        // Random (12 or 13) reshuffles even when it is already selected, so choosing it again
        // yields a new order.
        if (mode != defaultVal || invertedMode != defaultInverted || mode / 2 == 6) {
            sortPuzzles();
            adapter.notifyDataSetChanged();
            activeScroll.scrollToTop();
        }
    }

    /* -----------------sort--------------- */
    private void showSortDialog() {
        if (isFolderMode() && !isInfoScreen()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dlg_sort, null);

            final UDialog d = new UDialog(this);
            d.setContentView(view, 0, true);

            // The array index is the stored sort value (criterion * 2 + direction bit), so the
            // setTag(i) calls below hand changeSort that value directly. Slot 13 is null because
            // random has only the value 12.
            final View[] arr = {view.findViewById(R.id.date1), view.findViewById(R.id.date2), view.findViewById(R.id.size1), view.findViewById(R.id.size2), view.findViewById(R.id.rating2), view.findViewById(R.id.rating1), view.findViewById(R.id.diff2), view.findViewById(R.id.diff1), view.findViewById(R.id.name1), view.findViewById(R.id.name2), view.findViewById(R.id.author1), view.findViewById(R.id.author2), view.findViewById(R.id.random1), null, view.findViewById(R.id.fun2), view.findViewById(R.id.fun1)};

            final View chk1 = view.findViewById(R.id.startedFirst1);
            View chk2 = view.findViewById(R.id.startedFirst3);

            int mode = getSortMode();
            boolean invertedMode = (0x10000000 & mode) != 0;
            final int defaultVal = mode & 0xefffffff;

            // defaultVal is used as the array index, so it has to be one of 0..15.
            if (arr[defaultVal] != null)
                arr[defaultVal].setSelected(true);
            if (invertedMode)
                chk1.setSelected(true);

            // Any option click sets this flag before dismissing. The dismiss listener then applies
            // only a checkbox change, and only when the dialog was closed without picking a sort.
            final AtomicBoolean flag = new AtomicBoolean(false);
            final boolean defaultInverted = invertedMode;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag.set(true);
                    d.dismiss();

                    int tag = (Integer) v.getTag();
                    // tags from 1000 toggle the order of the criterion
                    if (tag >= 1000) {
                        tag -= 1000;

                        // The tag minus 1000 is the criterion's even value. If it names the
                        // current criterion, the low bit flips and the order reverses. For
                        // example, with current 5, rating3 (1004) gives 4 & ~1 == 4, so tag = 5 ^
                        // 1 = 4. For any other criterion, date (0) and difficulty (6) open on
                        // their odd value and the rest on the even one. For example, date3 while
                        // sorted by 8 gives 1.
                        if (tag == (defaultVal & (~1)))
                            tag = defaultVal ^ 1;
                        else if (tag == 0 || tag == 6)
                            tag |= 1;
                    }

                    boolean inverted = chk1.isSelected();

                    changeSort(tag, defaultVal, inverted, defaultInverted);
                }
            };

            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null) {
                    arr[i].setTag(i);
                    arr[i].setOnClickListener(onClickListener);
                }
            }

            View v1;
            v1 = view.findViewById(R.id.date3);
            v1.setTag(1000);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.size3);
            v1.setTag(1002);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.rating3);
            v1.setTag(1004);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.diff3);
            v1.setTag(1006);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.fun3);
            v1.setTag(1014);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.name3);
            v1.setTag(1008);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.author3);
            v1.setTag(1010);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.random3);
            v1.setTag(12);
            v1.setOnClickListener(onClickListener);

            View.OnClickListener onClickListener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both started-first views toggle the single state held by chk1, which is the
                    // one read when sorting.
                    v = chk1;
                    v.setSelected(!v.isSelected());
                }
            };

            chk1.setOnClickListener(onClickListener2);
            chk2.setOnClickListener(onClickListener2);

            d.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Keeps the current sort value and passes only the started-first state, which
                    // changeSort acts on only if it differs from the state at opening.
                    if (!flag.get()) {
                        boolean inverted = chk1.isSelected();

                        changeSort(defaultVal, defaultVal, inverted, defaultInverted);
                    }
                }
            });
            d.show(true);
        }
    }


    private void showSpinner() {
        // lastPos counts nested show calls. The animation starts only on the 0 to 1 step.
        if (lastPos == 0 && emptyView != null) {
            Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.spinner_ani);
            emptyView.startAnimation(hyperspaceJump);
            emptyView.setVisibility(View.VISIBLE);
        }
        ++lastPos;
    }

    private void hideSpinner() {
        // Extra hide calls at zero are ignored, so the count never goes negative, and the spinner
        // is hidden only when it returns to zero.
        if (lastPos == 0)
            return;
        if (--lastPos == 0) {
            if (emptyView != null) {
                emptyView.clearAnimation();
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void cancelTask() {
        if (activeCache != null) {
            activeCache.cancel();
            activeCache = null;
            // Hides only when a task was actually cancelled, which keeps the spinner count matched
            // with its show.
            hideSpinner();
        }
    }

    private void resetState()
    {
        mapList.clear();
        selectedMap = null;
        if (pendingCache != null) {
            pendingCache.cancel();
            pendingCache = null;
            // The dialog is dismissed only when a pending cache load was cancelled.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
    private View spacerView;

    private void fetchNewPuzzles(final int minAgeSeconds, final boolean showDialogOnError) {
        // Runs only in folder mode, with no hand-off to the editor, and with no list request
        // already out.
        if (!isFolderMode() || (busyFlag) || (activeCache != null)) {
            return;
        }

        // Skips the request if the last list download is more recent than minAgeSeconds.
        if (!UApp.isIntervalPassed(UApp.instance.getLong("last_dwllist_time", 0L), minAgeSeconds)) {
            return;
        }

        showSpinner();

        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();
        pl.add(new ApiClient.RequestParam("aid", String.valueOf(UApp.instance.catalogManager.accountId)));
        pl.add(new ApiClient.RequestParam("ts",
                String.valueOf(UApp.instance.catalogManager.listTimestamp & 0xFFFFFFFFL)));

        activeCache = ApiClient.send(UApp.urlGetList, pl, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                // Replies to a request that is no longer the active one are ignored.
                if (pr != activeCache) {
                    return;
                }

                Logger.log("get_list, result: " + code + " " + err);

                // Taken before parsing so that growth of the list can be detected afterwards.
                int oldCount = isFolderMode() ? currentGroup.puzzles.size() : 0;

                if (code == 0) {
                    code = UApp.instance.catalogManager.parseList(MapsActivity.this, rd);
                    dataChanged = false;
                }

                hideSpinner();

                if (code == 0) {
                    // While busy2 is set the list is not rebuilt. The flags stay set for the
                    // 1401/1410 path to use later.
                    if (!busy2) {
                        needsRefresh = needsRedraw = true;

                        if (isFolderMode()) {
                            int fv = absListView.getLastVisiblePosition();
                            // Auto-scroll only if the last row was visible before the refresh,
                            // that is, the user was at the bottom.
                            boolean scroll = fv == (absListView.getCount() - 1);

                            refreshList();
                            updateCommentsButton();

                            int total = currentGroup.puzzles.size();
                            if (total > oldCount) {
                                if (scroll && (!isFolderMode() || !isInfoScreen())) {
                                    // 50 dp in pixels: at density 2.0 this scrolls 100 px over 250
                                    // ms.
                                    absListView.smoothScrollBy((int) (50 * density), 250);
                                }
                            }
                        }
                    }
                } else if ((code == 1401) || (code == 1410)) {
                    // 1401 and 1410 are not errors here. Refresh flags left by an earlier success
                    // are consumed, a redraw happens only in mode 24 or 7, and the catalog is
                    // still saved below.
                    if (isFolderMode()) {
                        boolean redraw = false;
                        if (needsRefresh) {
                            needsRefresh = false;
                            redraw = currentMode == 24;
                        }

                        if (needsRedraw) {
                            needsRedraw = false;
                            redraw = (redraw | (currentMode == 7));
                        }

                        if (redraw) {
                            adapter.notifyDataSetChanged();
                        }
                        updateCommentsButton();
                    }
                } else if (showDialogOnError || (code == 1301)) {
                    if (!ApiClient.isSilentError(code) && isActive()) {
                        Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                        UDialog.createMessageDialog(MapsActivity.this, msg).setTitleMovementMethod(
                                LinkMovementMethod.getInstance());
                        errorShown = true;
                    }
                }

                // The catalog is saved on success and on 1401/1410 alike.
                if ((code == 0) ||
                        (code == 1401) ||
                        (code == 1410)) {
                    UApp.instance.catalogManager.save(MapsActivity.this, true);
                }

                // Releases the guard shared with fetchDeletedList; until then neither fetch can
                // start.
                activeCache = null;
            }
        });
    }

    private void fetchDeletedList(final boolean userDelete) {
        if (!UApp.canViewDeleted()) {
            return;
        }

        // One list request at a time, whichever kind, because both share activeCache.
        if (activeCache != null) {
            return;
        }

        showSpinner();

        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();
        RequestHelper.addAuthParams(pl, false);
        if (userDelete) {
            pl.add(new ApiClient.RequestParam("users", "1"));
        }

        activeCache = ApiClient.send(UApp.urlGetDeletedList, pl, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                if (pr != activeCache) {
                    return;
                }

                Logger.log("get_del_list, result: " + code + " " + err);

                if (code == 0) {
                    code = parseDeletedList(rd);
                }

                hideSpinner();

                if (code == 0) {
                    if (!busy2) {
                        refreshList();
                    }
                } else if (!ApiClient.isSilentError(code) && isActive()) {
                    Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                    UDialog.createMessageDialog(MapsActivity.this, msg)
                            .setTitleMovementMethod(LinkMovementMethod.getInstance());
                }

                activeCache = null;
            }
        });
    }

    /**
     * Format: int count, then per entry an int id, a byte that is 1 for colored, two unsigned size
     * bytes, and three strings. The old list is cleared first, so a truncated reply returns 1300
     * and keeps only the entries read before it ended.
     */
    private int parseDeletedList(byte[] rd) {
        favoriteItems.clear();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));

        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                DeletedEntry entry = new DeletedEntry();

                entry.id = dis.readInt();
                entry.setColored((dis.readByte() & 0x000000FF) == 1);
                // Masking reads the bytes as unsigned, so 0xC8 gives 200 rather than -56.
                entry.setSize(dis.readByte() & 0x000000FF, dis.readByte() & 0x000000FF);
                entry.setName(Util.readString(dis));
                entry.setEngName(Util.readString(dis));
                entry.setAuthor(Util.readString(dis));

                favoriteItems.add(entry);
            }
        } catch (IOException ignore) {
            Logger.log("failed");
            return 1300;
        }

        return 0;
    }

    private static byte[] readRecord(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // A negative length, or one past the bytes left, throws instead of allocating. For a
        // byte-array stream, available() is exactly the remaining count.
        if (len < 0 || len > dis.available()) {
            throw new IOException("invalid record length: " + len);
        }
        byte[] record = new byte[len];
        dis.readFully(record);
        return record;
    }

    /**
     * Returns false and leaves the queue unchanged when the entry is already queued.
     */
    private boolean queueEntry(PuzzleEntry entry) {
        if (mapList.contains(entry)) {
            return false;
        }
        mapList.add(entry);
        return true;
    }

    private void queueDownload(PuzzleEntry entry, boolean prioritize, View preview) {
        if (!isFolderMode()) {
            return;
        }

        if (busyFlag) {
            return;
        }

        if (prioritize) {
            int pos = mapList.indexOf(entry);
            if (pos != 0) {
                if (mapList.contains(entry)) {
                    mapList.remove(entry);
                }

                if (mapList.isEmpty()) {
                    mapList.add(entry);
                } else {
                    // Inserted at index 1, not 0: a pending single-id reply is parsed into
                    // whatever sits at index 0 when it arrives, so putting the new entry in front
                    // would send that reply to the wrong puzzle. add(1, ...) on an empty list
                    // would throw, hence the empty case.
                    mapList.add(1, entry);
                }
            }

            selectedMap = entry;

            if (dialog == null) {
                // The dialog appears only after 250 ms and only if the selection is still waiting,
                // so a fast reply shows no dialog.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog == null && selectedMap != null) {
                            dialog = UDialog.createProgressDialog(
                                    MapsActivity.this, R.string.downloading, true);

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Any dismissal clears the selection, so a later reply will
                                    // not open the map.
                                    selectedMap = null;
                                    MapsActivity.this.dialog = null;
                                }
                            });
                            dialog.show();
                        }
                    }
                }, 250);
            }
        } else if (!mapList.contains(entry)) {
            // A non-prioritized entry already in the queue changes nothing and sends nothing.
            mapList.add(entry);
        } else {
            return;
        }

        // Swaps the row's mini download button for the progress animation. Both views are found
        // among the children of the preview's ancestors.
        if (preview != null) {
            ViewParent vp = preview.getParent();
            if ((vp != null) && (vp instanceof ViewGroup)) {
                View aniprogr = ((ViewGroup) vp).findViewById(R.id.imgAniProgr);
                if (aniprogr != null) {
                    startProgressAnimation(this, aniprogr);

                    vp = aniprogr.getParent();
                    if ((vp != null) && (vp instanceof ViewGroup)) {
                        View ibt = ((ViewGroup) vp).findViewById(R.id.imgDwlMini);
                        if (ibt != null) {
                            ibt.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        sendQueuedDownloads();
    }

    private void sendQueuedDownloads() {
        if (pendingCache != null) {
            return;
        }

        if (mapList.isEmpty()) {
            return;
        }

        final boolean multiple = mapList.size() > 1;
        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();

        // At most 25 ids per request; the rest stay queued for later rounds.
        for (int i = 0; (i < mapList.size()) && (i < 25); i++) {
            PuzzleEntry entry = mapList.get(i);

            // Only the first entry decides whether the request asks for deleted puzzles.
            if (i == 0 && entry instanceof DeletedEntry) {
                pl.add(new ApiClient.RequestParam("deleted", "1"));
            }

            // Batched requests name ids id0, id1, and so on. A lone entry uses plain id, which
            // also selects the single-record reply format.
            pl.add(new ApiClient.RequestParam(multiple ? ("id" + i) : "id",
                    entry.getIdString()));
        }

        pendingCache = ApiClient.send(UApp.urlGetPuzzle, pl, null, null, false,
                new FlaggedCallback(multiple) {
                    @Override
                    public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                        PuzzleEntry sptr = null;

                        // A reply to a superseded request, or one arriving after the queue was
                        // emptied, drops the whole queue, the selection and any waiting dialog.
                        if ((pr != pendingCache) || mapList.isEmpty()) {
                            Logger.log("discard");
                            mapList.clear();
                            selectedMap = null;
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            pendingCache = null;
                            return;
                        }

                        Logger.log("get_puzle, result: " + code + " " + err);

                        if (code == 0) {
                            // Parsed by the format chosen at send time, not by the current queue
                            // size, which may have grown since.
                            if (batched) {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));

                                try {
                                    int id;

                                    // Batched reply: repeated id plus length-prefixed record,
                                    // ended by an id of 0. Each matched entry leaves the queue,
                                    // and entries missing from the reply stay for the next round.
                                    while ((id = dis.readInt()) != 0) {
                                        PuzzleEntry item = null;
                                        for (int i = 0; i < mapList.size(); i++) {
                                            if (mapList.get(i).id == id) {
                                                item = mapList.get(i);
                                                break;
                                            }
                                        }

                                        if (item == null) {
                                            continue;
                                        }

                                        mapList.remove(item);

                                        byte[] record;
                                        record = readRecord(dis);

                                        code = AnswerReward.parsePuzzle(item, record);
                                        if (code == 0) {
                                            if (selectedMap != null) {
                                                if (selectedMap == item) {
                                                    sptr = selectedMap;
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                } catch (IOException ignore) {
                                    code = 1300;
                                }
                            } else {
                                // A single-id reply is one whole puzzle for the head of the queue,
                                // which is why prioritized entries never displace index 0.
                                PuzzleEntry entry = mapList.get(0);
                                mapList.remove(0);
                                code = AnswerReward.parsePuzzle(entry, rd);
                                if (code == 0) {
                                    if (selectedMap != null) {
                                        if (selectedMap == entry) {
                                            sptr = selectedMap;
                                        }
                                    }
                                }
                            }
                        }

                        // Cleared before the chained send below, which returns early while a
                        // request is pending.
                        pendingCache = null;

                        if (code == 0) {
                            if (isActive()) {
                                // The map opens only when the selected entry was parsed in this
                                // reply. A dismissed dialog has already cleared selectedMap, so a
                                // late reply only refreshes the rows.
                                if ((selectedMap != null) && (selectedMap == sptr)) {
                                    selectedMap = null;
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }

                                    adapter.notifyDataSetChanged();
                                    openMap(sptr, false);
                                } else if (isFolderMode()) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }

                            Logger.log("dispatch: " + mapList.size());
                            sendQueuedDownloads();
                        } else {
                            if (!ApiClient.isSilentError(code) && isActive()) {
                                Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                                UDialog.createMessageDialog(MapsActivity.this, msg)
                                        .setTitleMovementMethod(LinkMovementMethod.getInstance());
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            // Any failure drops every queued entry, not just those in this
                            // request.
                            mapList.clear();
                            selectedMap = null;

                            if (isActive() && isFolderMode()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Carries the batched flag fixed at send time into the reply handler.
     */
    private static class FlaggedCallback extends ApiClient.BaseCallback {
        boolean batched;

        FlaggedCallback(boolean batched) {
            this.batched = batched;
        }
    }

    private void startBulkDownload() {
        if (UApp.instance.catalogManager.getCatalog().puzzles.size() == 0) {
            return;
        }

        dialog = UDialog.createProgressDialog(this, R.string.downloading, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing sets the cursor to -1, which stops the batch chain at its next step.
                // A reply already in flight is still parsed.
                downloadCursor = -1;
                MapsActivity.this.dialog = null;
            }
        });
        dialog.show();
        downloadCursor = 0;
        downloadNextBatch();
    }

    private void downloadNextBatch() {
        if (downloadCursor < 0) {
            return;
        }

        final AnswerReward.Catalog catalog = UApp.instance.catalogManager.getCatalog();
        int count = 0;
        ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();

        // Loaded entries are skipped, so only missing puzzles are requested.
        while ((downloadCursor >= 0) && (downloadCursor < catalog.puzzles.size())) {
            PuzzleEntry entry = (PuzzleEntry) catalog.puzzles.get(downloadCursor);
            if (entry.isLoaded()) {
                downloadCursor++;
            } else {
                pl.add(new ApiClient.RequestParam("id" + count, entry.getIdString()));
                count++;

                // Stops before advancing, so the cursor still points at the 25th requested entry
                // and the next pass checks it again.
                if (count >= 25) {
                    break;
                }

                downloadCursor++;
            }
        }

        // requests a full batch of 25 ids as well as the smaller last one
        if (count > 0) {
            pendingCache = ApiClient.send(UApp.urlGetPuzzle, pl, null, null, false,
                    new ApiClient.BaseCallback() {
                        @Override
                        public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                            pendingCache = null;

                            // 1103 does not end the run: the reply is ignored and the chain
                            // continues from the current cursor.
                            if (code == 1103) {
                                downloadNextBatch();
                                return;
                            }

                            if (code == 0) {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));
                                try {
                                    int id = 0;

                                    while ((id = dis.readInt()) != 0) {
                                        PuzzleEntry item =
                                                UApp.instance.catalogManager.getCatalog().puzzlesById.get(id);
                                        if (item == null) {
                                            continue;
                                        }

                                        byte[] record;
                                        record = readRecord(dis);

                                        code = AnswerReward.parsePuzzle(item, record);
                                        if (code != 0) {
                                            break;
                                        }
                                    }
                                } catch (IOException ignore) {
                                    code = 1300;
                                }
                            }

                            if (code == 0) {
                                if (dialog != null) {
                                    // Progress is the cursor over the catalog size, for example
                                    // 50/120.
                                    String msg = getString(R.string.downloading) + "\n"
                                            + downloadCursor + "/"
                                            + UApp.instance.catalogManager.getCatalog().puzzles.size();
                                    UDialog.setProgressMessage(dialog, msg);
                                }
                                downloadNextBatch();
                            } else {
                                downloadCursor = -1;
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }

                                if (!ApiClient.isSilentError(code) && isActive()) {
                                    Spannable text = ApiClient.toLinkSpannable(
                                            ApiClient.getErrorText(MapsActivity.this, code, err));
                                    UDialog.createMessageDialog(MapsActivity.this, text)
                                            .setTitleMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        }
                    });

            return;
        }

        // No ids left means the run is over, so the dialog closes and the rows redraw.
        downloadCursor = -1;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        adapter.notifyDataSetChanged();
    }

    private void openEditor() {
        if (!canEdit() || !isActive() || busyFlag) {
            return;
        }

        ImageLoader.showNewPuzzleDialog(this, null, null, new ImageLoader.CreateCallback() {
            @Override
            public void onCreated(int grid_type, int w, int h, String name, String author, int[] bmp) {
                // Set before the editor starts. While it is set, list fetches and queued downloads
                // are refused.
                busyFlag = true;

                Intent intent = new Intent(MapsActivity.this, GameActivity.class);
                intent.putExtra("com.mimeno.jcross.edit_mode", true);
                intent.putExtra("com.mimeno.jcross.edit_type", grid_type);
                intent.putExtra("com.mimeno.jcross.edit_w", w);
                intent.putExtra("com.mimeno.jcross.edit_h", h);
                intent.putExtra("com.mimeno.jcross.edit_name", name);
                intent.putExtra("com.mimeno.jcross.edit_engname", author);

                if (bmp != null) {
                    intent.putExtra("com.mimeno.jcross.edit_import_bmp", bmp);
                }

                MapsActivity.this.startActivity(intent);
            }
        });
    }

	private static class ScoredItem {
		float score;
		int first;
		int second;
		ScoredItem(float score, int first, int second) {
			this.score = score;
			this.first = first;
			this.second = second;
		}
	}

	static boolean containsTag(String text, ArrayList<String> tags)
	{
		if (Util.isEmpty(text))
			return false;
		// Only the text is lowered; callers pass tags already in lower case.
		text = text.toLowerCase();
		for (String st : tags) {
			if (text.contains(st))
				return true;
		}
		return false;
	}

	static boolean matchesAnyWord(String author, ArrayList<String> names)
	{
		if (Util.isEmpty(author))
			return false;
		for (String name : names) {
			if (Util.sameText(author, name))
				return true;
		}
		return false;
	}

	private static ArrayList<String> splitTags(String text)
	{
		if (Util.isEmpty(text))
			return null;
		// Splits on ';' or '|', e.g. "a; b|c" gives "a", "b", "c"; blank pieces are dropped and no
		// tags gives null, so callers test only for null.
		String[] pieces = text.split(";|\\|");
		if (pieces == null || pieces.length == 0)
			return null;
		ArrayList<String> tags = new ArrayList<String>();
		for (int ii = 0; ii < pieces.length; ii++) {
			String tag = pieces[ii].trim();
			if (!Util.isEmpty(tag))
				tags.add(tag);
		}
		return tags.isEmpty() ? null : tags;
	}

	@SuppressLint("DefaultLocale")
	private void rebuildList(boolean resetSearch)
	{
		if (!isFolderMode())
			return;

		boolean uncompleted = listMode == 2;
		String filterSettings = UApp.AppState.getString(
			uncompleted ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);

		FilterSettings settings = new FilterSettings(filterSettings);

		String filterText = resetSearch ? null : settings.text;
		String filterAuthor = resetSearch || listMode == 18 ? null : settings.author;
		int minSize = settings.minSize;
		int maxSize = settings.maxSize;
		int encodeMode = settings.flags;
		if (resetSearch) {
		    encodeMode &= ~0;
		}
		boolean allowNonStrict = (encodeMode & 0x8) != 0;
		boolean roundSizesOnly = (encodeMode & 0x100000) != 0;
		boolean filterSquare = (encodeMode & 0x1) != 0;
		boolean filterNonSquare = (encodeMode & 0x2) != 0;
		boolean showOwned = (encodeMode & 0x10) != 0;
		boolean excludePicture = (encodeMode & 0x80) != 0;
		boolean filterHighlight = (encodeMode & 0x100) != 0;
		boolean filterYellow = (encodeMode & 0x200) != 0;
		boolean filterBft = (encodeMode & 0x40) != 0;
		// The mask spans the per-type exclude bits 0x1000 to 0x80000; none or all of them set
		// means no background filtering.
		int filterBkgMask = encodeMode & 0xff000;
		boolean isBkgFiltered = filterBkgMask != 0 && filterBkgMask != 0xff000;

		// Categories with a fixed color type never filter by background.
		if (listMode == 17 && Catalog.categories[selectedIndex].fixedColorType != 0)
			isBkgFiltered = false;

		boolean excludedOthers = (encodeMode & 0x1000) != 0;
		boolean excludeType8 = (encodeMode & 0x2000) != 0;
		boolean excludeType10 = (encodeMode & 0x4000) != 0;
		boolean excludeType3 = (encodeMode & 0x8000) != 0;
		boolean excludeType9 = (encodeMode & 0x10000) != 0;
		boolean excludeType12 = (encodeMode & 0x80000) != 0;
		boolean excludeType6 = (encodeMode & 0x20000) != 0;
		boolean excludeType7 = (encodeMode & 0x40000) != 0;

		boolean bottomGreenDisabled = settings.minRating > 0;
		boolean rateTopGreenDisabled = settings.minDifficulty > 0 || settings.maxDifficulty < 50;
		boolean qualityTopGreenDisabled = settings.minQuality > 0;

		// Settings are stored times ten, e.g. 35 means 3.5; a maxDifficulty of 50 means no upper
		// limit.
		float bottomRating = settings.minRating / 10f;
		float rateTopRating = settings.minDifficulty / 10f;
		float rateTopGreen = settings.maxDifficulty / 10f;
		float qualityTopRating = settings.minQuality / 10f;

		// Category lists at index 31 and above ignore the letter filter.
		boolean isSetLettersFilter = !Util.isEmpty(settings.tags) && !(listMode == 17 && selectedIndex >= 31);

		int[] textCodes = null;
		if (isSetLettersFilter) {
			// Each char maps to a tag code by subtracting 32, e.g. 'A' (65) gives 33.
			textCodes = new int[settings.tags.length()];
			for (int ii = 0; ii < textCodes.length; ii++)
				textCodes[ii] = settings.tags.charAt(ii) - 32;
		}

		boolean targetAnyLetters = (encodeMode & 0x200000) != 0;

		// filterSquare keeps items that are not colored and filterNonSquare keeps colored ones;
		// these modes force one kind, and when neither is set both are kept.
		if (listMode == 0 || listMode == 15
			|| (listMode == 17 && Catalog.categories[selectedIndex].colorKind == 0)) {
			filterSquare = true;
			filterNonSquare = false;
		}

		else if (listMode == 1 || listMode == 16
			|| (listMode == 17 && Catalog.categories[selectedIndex].colorKind == 1)) {
			filterSquare = false;
			filterNonSquare = true;
		}

		else if (filterSquare == false && filterNonSquare == false)
			filterSquare = filterNonSquare = true;

		// Both modes drop solved items; mode 9 keeps started ones and drops new ones, mode 10 the
		// reverse. The current item is never dropped for being new.
		if (listMode == 9) {
			filterBft = false;
			filterYellow = true;
			filterHighlight = false;
		}

		else if (listMode == 10) {
			filterBft = true;
			filterYellow = false;
			filterHighlight = false;
		}

		ArrayList<String> tags = null;
		if (!TextUtils.isEmpty(filterText))
			tags = splitTags(filterText.toLowerCase());

		// Tags of the form "#123" or "[#123...]" select entries by number
		ArrayList<Integer> ids = null;
		if (tags != null) {
			// The index advances only for kept tags, since remove shifts the rest down. "[#123]"
			// becomes "#123", "#12ab" gives 12, and "#", "#0" or a number too large to parse add
			// no id.
			for (int ii = 0; ii < tags.size(); ) {
				String tag = tags.get(ii);
				if (tag.length() >= 2 && tag.charAt(0) == '[' && tag.charAt(1) == '#') {
					int pos = tag.lastIndexOf(']');
					if (pos >= 3)
						tag = tag.substring(1, pos);
				}
				// If every tag was an id, tags stays an empty list, not null, so entries then
				// match only by id.
				if (tag.charAt(0) == '#') {
					tags.remove(ii);
					int len = 1;
					while (len < tag.length() && tag.charAt(len) >= '0' && tag.charAt(len) <= '9')
						len++;
					int TagId = 0;
					try {
						TagId = Integer.parseInt(tag.substring(1, len));
					} catch (NumberFormatException e) {
						// ignore
					}
					if (TagId != 0) {
						if (ids == null)
							ids = new ArrayList<>();
						ids.add(TagId);
					}
				} else {
					ii++;
				}
			}
		}
		// A leading '=' asks for an exact author match
		boolean isExactAuthor = false;
		ArrayList<String> authors = null;
		if (!TextUtils.isEmpty(filterAuthor)) {
			// An exact author keeps its case; a partial author is lowered to match containsTag.
			if (filterAuthor.charAt(0) == '=') {
				filterAuthor = filterAuthor.substring(1);
				isExactAuthor = true;
			} else {
				filterAuthor = filterAuthor.toLowerCase();
			}
			authors = splitTags(filterAuthor);
		}

		boolean fullScan = isInfoListScreen() && listMode != 3;
		boolean isListed = isSortTargetList();
		boolean searchMode = isListScreen();

		boolean combinedSearch = listMode == 18 || listMode == 19
				|| listMode == 7 || isListed || listMode == 20;

		boolean ignoreCompleted;
		// When true, the archived check in the loop is skipped.
		if (showOwned && (fullScan || isListed
				|| listMode == 18 || listMode == 19
				|| listMode == 9 || listMode == 10 || listMode == 2
				|| (listMode == 17 && Catalog.categories[selectedIndex].showArchived))) {
			ignoreCompleted = true;
		} else {
			ignoreCompleted = searchMode || listMode == 20;
		}
		boolean fullForSearch = listMode == 6;
		boolean archiveSearch = listMode == 5;

		ArrayList<Puzzle> items = currentGroup.items;
		boolean filterItems = false;
		// Refilters the previous result. A new list is made rather than clearing, because items
		// still refers to the old one during the loop.
		if (resetSearch) {
			items = filteredItems;
			filteredItems = new ArrayList<>();
		} else {
			filteredItems.clear();

			if (listMode == 12) {
				items = new ArrayList<>();
				updateCounts(false, true, false, items);
				loadForTab(12, items, false);
			} else if (isListed) {
				items = new ArrayList<>();
				loadForTab(listMode, items, false);
			} else if (listMode == 7 || listMode == 19) {
				items = new ArrayList<>();
				updateCounts(true, false, false, items);
			} else if (listMode == 18) {
				items = new ArrayList<>();
				filterBySearch(items);
			} else if (listMode == 17) {
				items = new ArrayList<>();
				collectRanked(items, null);
			} else if (listMode == 20) {
				// The favorites list itself is iterated; the loop only reads it.
				items = favoriteItems;
			} else if (searchMode) {
				items = new ArrayList<>();
				collectByKind(items, listMode == 16);
			} else if (listMode == 4 && ignoreCompleted) {
				items = new ArrayList<>();
				for (Puzzle item : currentGroup.items) {
					if (!item.isInLibrary())
						continue;
					if (UApp.AppState.blockList.contains(item))
						continue;
					// Only the first 28 categories are checked, and the break adds each item at
					// most once.
					for (int ii = 0; ii < 28; ii++) {
						if (Catalog.categories[ii].showArchived || !item.isArchived()) {
							if (item.inCategory(ii)) {
								items.add(item);
								break;
							}
						}
					}
				}
			} else {
				// Only this path checks the block list inside the loop; the other sources build
				// their own lists.
				filterItems = true;
			}
		}
		if (!excludePicture) {
			UApp.AppState.blockList.prepare();
		}

		// minSize up to 5 with maxSize 0 or at least 80 counts as unlimited.
		boolean sizeLimited = minSize > 5 || (maxSize != 0 && maxSize < 80);

		for (Puzzle puzzle : items)
		{
			if (combinedSearch == false && fullForSearch == puzzle.isInLibrary())
				continue;
			if (ignoreCompleted == false && archiveSearch != puzzle.isArchived())
				continue;
			boolean allowed = puzzle.isColored();
			if (filterSquare == false && !allowed)
				continue;
			if (filterNonSquare == false && allowed)
				continue;
			if (filterHighlight == false && puzzle.isSolved())
				continue;
			if (filterYellow == false && puzzle.isStarted())
				continue;
			if (filterBft == false && puzzle.isNew() && puzzle != currentItem)
				continue;
			if (searchMode && puzzle.isOfKind(categoryIndex) == false)
				continue;

			if (filterItems && UApp.AppState.blockList.contains(puzzle))
				continue;

			// Check background and ignore if not matching;

			if (isBkgFiltered)
			{
				boolean passed;
				switch (puzzle.getColorType()) {
				case 3:
				case 11:
					passed = !excludeType3;
					break;
				case 6:
					passed = !excludeType6;
					break;
				case 7:
					passed = !excludeType7;
					break;
				case 8:
					passed = !excludeType8;
					break;
				case 9:
					passed = !excludeType9;
					break;
				case 10:
					passed = !excludeType10;
					break;
				case 12:
					passed = !excludeType12;
					break;
				default:
					passed = !excludedOthers;
					break;
				}
				if (!passed)
					continue;
			}

			// Items with an unknown size of 0 skip the size checks.
			if ((sizeLimited || roundSizesOnly) && puzzle.width > 0 && puzzle.height > 0) {
				if (sizeLimited) {
					boolean widthOK = puzzle.width >= minSize && puzzle.width <= maxSize;
					boolean heightOK = puzzle.height >= minSize && puzzle.height <= maxSize;
					// Non-strict passes if either side fits, e.g. with range 10 to 20 a 15x30 item
					// passes non-strict but fails strict.
					if (allowNonStrict) {
						if (!widthOK && !heightOK)
							continue;
					} else {
						if (!widthOK)
							continue;
						if (!heightOK)
							continue;
					}
				}

				if (roundSizesOnly) {
					// Both sides must be multiples of 5, e.g. 25x30 passes, 25x32 is dropped.
					if (puzzle.width % 5 != 0)
						continue;
					if (puzzle.height % 5 != 0)
						continue;
				}
			}

			if (bottomGreenDisabled && puzzle.getRating() < bottomRating)
				continue;

			if (rateTopGreenDisabled) {
				float rating = puzzle.getDifficulty();
				if (rating < rateTopRating)
					continue;
				if (rating > rateTopGreen)
					continue;
			}

			if (qualityTopGreenDisabled && puzzle.getQuality() < qualityTopRating)
				continue;

			// Keep only items with any of the tags, or drop items with any of them
			if (isSetLettersFilter) {
				int pl1 = puzzle.getTag1(), pl2 = puzzle.getTag2();
				// In any-letters mode an item is kept only if one of its two tags is in the set;
				// otherwise an item with either tag in the set is dropped.
				if (targetAnyLetters) {
					boolean found = false;
					for (int ii = 0; ii < textCodes.length; ii++) {
						if (pl1 == textCodes[ii] || pl2 == textCodes[ii]) {
							found = true;
							break;
						}
					}
					if (!found)
						continue;
				} else {
					boolean found = false;
					for (int ii = 0; ii < textCodes.length; ii++) {
						if (pl1 == textCodes[ii]) {
							found = true;
							break;
						}
						if (pl2 == textCodes[ii]) {
							found = true;
							break;
						}
					}
					if (found)
						continue;
				}
			}

			if (tags != null || ids != null) {
				boolean tagOK = false;
				if (tags != null)
					tagOK = containsTag(puzzle.getTitle(), tags) || containsTag(puzzle.getDescription(), tags);
				// Ids are tried only when no text tag matched, and only for PuzzleEntry items.
				if (!tagOK && ids != null && puzzle instanceof PuzzleEntry) {
					PuzzleEntry entry = (PuzzleEntry)puzzle;
					done:
					for (Integer id : ids) {
						if (entry.id == id) {
							tagOK = true;
							break done;
						}
					}
				}
				if (!tagOK)
					continue;
			}

			if (authors != null) {
				if (isExactAuthor) {
					if (!matchesAnyWord(puzzle.getAuthor(), authors))
						continue;
				} else {
					if (!containsTag(puzzle.getAuthor(), authors))
						continue;
				}
			}

			if (excludePicture == false && !puzzle.isVisible())
				continue;

			filteredItems.add(puzzle);
		}
	}

	private void setSearchQuery(String author)
	{
		if (Util.isEmpty(author))
			return;
		authorFilter = author;
		switchMode(18);
	}

	private boolean canSearch()
	{
		if (!isFolderMode())
			return false;
		if (currentMode == 13 || currentMode == 14 || currentMode == 2
			|| isSortTargetScreen())
			return false;
		if (currentMode == 6)
			return false;
		// A search on a blocked author offers no further search.
		if (currentMode == 18 && UApp.AppState.blockList.containsAuthor(authorFilter))
			return false;
		return !isInfoScreen();
	}

	private boolean canShowResults()
	{
		return canSearch() || isInfoScreen();
	}

	private void refreshSavedList()
	{
		if (!animating || !canSearch())
			return;

		// Records the count before the list is refiltered in place.
		lastPosition = filteredItems.size();
		rebuildList(true);
	}

	private void setRatingLabel(TextView texView, RatingBar ratingBar, boolean withDash)
	{
		// Values are ratings times ten, e.g. 35 shows "3.5" and 40 shows "4"; with the dash, low
		// 20 and high 45 show "2-4.5", without it "≥3.5".
		int ratingX10 = ratingBar.getRatingLowX10();
		String label = String.valueOf(ratingX10 / 10);
		ratingX10 %= 10;
		if (ratingX10 != 0)
			label = label + "." + ratingX10;
		if (withDash) {
			ratingX10 = ratingBar.getRatingHiX10();
			label = label + "-" + ratingX10 / 10;
			ratingX10 %= 10;
			if (ratingX10 != 0)
				 label = label + "." + ratingX10;
		} else {
			label = "\u2265" + label;
		}
		texView.setText(label);
	}

	private void bindTagViews(String tag, View parent, TextView[] views, View tagsRow2)
	{
	    int len = tag == null ? 0 : tag.length();
	    boolean visible = len > 0;
		parent.findViewById(R.id.tagsHolder).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible)
			return;
		// The second row is shown for more than 3 tags; at most 6 are shown, so views needs at
		// least 6 entries and extra chars are ignored.
		parent.findViewById(R.id.tagsRow2).setVisibility(len > 3 ? View.VISIBLE : View.GONE);
		for (int ii = 0; ii < 6; ii++) {
			boolean hasTag = ii < len;
			views[ii].setVisibility(hasTag ? View.VISIBLE : View.GONE);
			if (!hasTag)
				continue;
		    int idx = tag.charAt(ii) - 32;
		    // Codes above 50 fall back to 1.
		    if (idx > 50)
		    	idx = 1;
			String text = getCategoryTitle(this, Catalog.categoryCode(idx), true, false);
			views[ii].setText(text);
		}
	}

	private static void selectSpinnerItem(SimpleSpinner spinner, int leftMargin, int topMargin)
	{
		for (int ii = 0; ii < Presets.sizes.length; ii++) {
			if (Presets.sizes[ii].x != leftMargin)
				continue;
			if (Presets.sizes[ii].y == topMargin) {
				// Spinner positions are offset by one; position 0 means no preset has both
				// margins.
				spinner.setPos(ii + 1);
				return;
			}
		}
		spinner.setPos(0);
	}

    private String stateText;
    private TextView infoView;
    private View overlayView;

    /**
     * Builds and shows the filter dialog for the current listMode. It loads the stored
     * FilterSettings, wires every control to the FilterHolder and applies the result through
     * switchMode.
     */
    private void showFilterDialog() {

        final boolean green = listMode == 2;

        final View rootDlg = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_filter, null);

        final View.OnClickListener tagPickerListener;

        final EditText          nameField = (EditText)rootDlg.findViewById(R.id.editName);
        final EditText          authorField = (EditText)rootDlg.findViewById(R.id.editAuthor);

        final SimpleSpinner     sizePresetField = rootDlg.findViewById(R.id.spinnerSizePreset);
        final NumberPickerSpinner widthField    = (NumberPickerSpinner)rootDlg.findViewById(R.id.numWidth);
        final NumberPickerSpinner heightField   = (NumberPickerSpinner)rootDlg.findViewById(R.id.numHeight);

        final ImageView sidesField    = rootDlg.findViewById(R.id.chkSides);

        final View x5Field    = rootDlg.findViewById(R.id.chkX5);
        final View bwField    = rootDlg.findViewById(R.id.chkBlackWhite);
        final View colField   = rootDlg.findViewById(R.id.chkColored);
        final View lowField   = rootDlg.findViewById(R.id.chkLowRated);

        final View notloadedField = rootDlg.findViewById(R.id.chkNotLoaded);
        final View notstartedField = rootDlg.findViewById(R.id.chkNotStarted);
        final View startedField = rootDlg.findViewById(R.id.chkStarted);
        final View solvedField = rootDlg.findViewById(R.id.chkSolved);

        final View oxoNoneField   = rootDlg.findViewById(R.id.chkSL_NotMarked);
        final View oxoTrueField   = rootDlg.findViewById(R.id.chkSL_True);
        final View oxoColorFField = rootDlg.findViewById(R.id.chkSL_ColoringFew);
        final View oxoColorLField = rootDlg.findViewById(R.id.chkSL_ColoringLot);
        final View oxoVsymField   = rootDlg.findViewById(R.id.chkSL_Symmetry);
        final View oxoMosaicField = rootDlg.findViewById(R.id.chkSL_Mosaic);
        final View oxoContrField  = rootDlg.findViewById(R.id.chkSL_Contradict);
        final View oxoBackField   = rootDlg.findViewById(R.id.chkSL_Backtrack);

        final RatingBar rating1 = (RatingBar)rootDlg.findViewById(R.id.rating1);
        final RatingBar rating2 = (RatingBar)rootDlg.findViewById(R.id.rating2);
        final RatingBar rating3 = (RatingBar)rootDlg.findViewById(R.id.rating3);

        final TextView range1Text = (TextView)rootDlg.findViewById(R.id.txtR1range);
        final TextView range2Text = (TextView)rootDlg.findViewById(R.id.txtR2range);
        final TextView range3Text = (TextView)rootDlg.findViewById(R.id.txtR3range);

        final View incTagsBtn = rootDlg.findViewById(R.id.btnTagsInclude);
        final View excTagsBtn = rootDlg.findViewById(R.id.btnTagsExclude);
        final View addTagBtn = rootDlg.findViewById(R.id.btnAddTag);
        final TextView[] tagFields = {rootDlg.findViewById(R.id.tag1), rootDlg.findViewById(R.id.tag2), rootDlg.findViewById(R.id.tag3), rootDlg.findViewById(R.id.tag4),
                rootDlg.findViewById(R.id.tag5), rootDlg.findViewById(R.id.tag6)};

        // prepare rating range labels

        Rect rect = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(range1Text.getTextSize());
        // Measures the widest expected label text, "≥4.0" for the one-sided ratings and "4.0-5.0"
        // for the range, with a 5 px margin. This keeps the label widths fixed while the ratings
        // are dragged.
        textPaint.getTextBounds("\u22654.0", 0, 4, rect);

        range1Text.setMinWidth(rect.width()+5);
        range3Text.setMinWidth(rect.width()+5);

        textPaint.getTextBounds("4.0-5.0", 0, 7, rect);
        range2Text.setMinWidth(rect.width()+5);

        // prepare size presets

        sizePresetField.setArray(getResources().getStringArray(R.array.sizePresets_list));

        // Both dimensions are limited to 5..80 cells.
        widthField.setRange(5, 80);
        heightField.setRange(5, 80);

        // Holds the settings being edited and the copy taken on opening. It moves values between
        // the settings and the dialog's views.
        class FilterHolder {
            FilterSettings settings;
            FilterSettings original;

            boolean sidesAny;

            boolean saved;

            public void updateSidesIcon() {
                sidesField.setImageResource(sidesAny? R.drawable.ic_sides_any : R.drawable.ic_sides_both);
            }

            /**
             * init is true only on the first load. The delete button reloads with default settings
             * and init false.
             */
            public void load(boolean init, FilterSettings s) {
                settings = s;
                // The original is copied only on the first load, so a reset through the delete
                // button is still compared against the filter the dialog opened with.
                if (init) {
                    original = new FilterSettings();
                    original.copyFrom(s);
                }
                // fill in fields
                nameField.setText("");
                if (!TextUtils.isEmpty(settings.name))
                    nameField.append(settings.name);

                authorField.setText("");
                if (!TextUtils.isEmpty(settings.author))
                    authorField.append(settings.author);

                widthField.setValue(settings.width);
                heightField.setValue(settings.height);
                selectSpinnerItem(sizePresetField, settings.width, settings.height);

                // Bit 8 selects "any side"; when it is clear, "both sides" is shown.
                sidesAny = (settings.flags & 8) != 0;
                updateSidesIcon();

                x5Field.setSelected((settings.flags & 0x100000) != 0);
                bwField.setSelected((settings.flags & 1) != 0);
                colField.setSelected((settings.flags & 2) != 0);
                lowField.setSelected((settings.flags & 0x10) != 0);

                notloadedField.setSelected((settings.flags & 0x80) != 0);
                notstartedField.setSelected((settings.flags & 0x100) != 0);
                startedField.setSelected((settings.flags & 0x200) != 0);
                solvedField.setSelected((settings.flags & 0x40) != 0);

                // These checks are inverted to match save(): a cleared bit means the option is
                // selected.
                oxoNoneField.setSelected((settings.flags & 0x1000) == 0);
                oxoTrueField.setSelected((settings.flags & 0x2000) == 0);

                oxoColorFField.setSelected((settings.flags & 0x4000) == 0);
                oxoColorLField.setSelected((settings.flags & 0x8000) == 0);
                oxoVsymField.setSelected((settings.flags & 0x10000) == 0);
                oxoMosaicField.setSelected((settings.flags & 0x80000) == 0);
                oxoContrField.setSelected((settings.flags & 0x20000) == 0);
                oxoBackField.setSelected((settings.flags & 0x40000) == 0);

                rating1.setRatingLowX10(settings.rating1Low);
                rating2.setRatingLowX10(settings.rating2Low);
                rating2.setRatingHiX10(settings.rating2High);
                rating3.setRatingLowX10(settings.rating3Low);

                setRatingLabel(range1Text, rating1, false);
                setRatingLabel(range2Text, rating2, true);
                setRatingLabel(range3Text, rating3, false);

                incTagsBtn.setSelected((settings.flags & 0x200000) != 0);
                excTagsBtn.setSelected((settings.flags & 0x200000) == 0);

                bindTagViews(settings.tags, rootDlg, tagFields, addTagBtn);
            }

            /**
             * force is true for apply and pin and false on a plain dismiss. Flags are rebuilt from
             * zero, so every bit comes only from the current state of the views.
             */
            public void save(boolean force) {
                String name = nameField.getText().toString().trim();
                String author = authorField.getText().toString().trim();

                if (force || Util.isEmpty(name))
                    settings.name = name;
                if (force || Util.isEmpty(author))
                    settings.author = author;

                settings.width = widthField.getValue();
                settings.height = heightField.getValue();

                settings.flags = 0;
                if (sidesAny)
                    settings.flags |= 8;

                if (x5Field.isSelected())
                    settings.flags |= 0x100000;

                if (bwField.isSelected())
                    settings.flags |= 1;
                if (colField.isSelected())
                    settings.flags |= 2;
                if (lowField.isSelected())
                    settings.flags |= 0x10;

                if (notloadedField.isSelected())
                    settings.flags |= 0x80;
                if (notstartedField.isSelected())
                    settings.flags |= 0x100;
                if (startedField.isSelected())
                    settings.flags |= 0x200;
                if (solvedField.isSelected())
                    settings.flags |= 0x40;

                // These bits are inverted: a set bit means the option is switched off. A flags
                // value of 0 therefore selects every option in this group, and load() reads them
                // back with == 0.
                if (!oxoNoneField.isSelected())
                    settings.flags |= 0x1000;
                if (!oxoTrueField.isSelected())
                    settings.flags |= 0x2000;

                if (!oxoColorFField.isSelected())
                    settings.flags |= 0x4000;
                if (!oxoColorLField.isSelected())
                    settings.flags |= 0x8000;
                if (!oxoVsymField.isSelected())
                    settings.flags |= 0x10000;
                if (!oxoMosaicField.isSelected())
                    settings.flags |= 0x80000;
                if (!oxoContrField.isSelected())
                    settings.flags |= 0x20000;
                if (!oxoBackField.isSelected())
                    settings.flags |= 0x40000;

                // Bit 0x200000 set means the tags are included; cleared means they are excluded.
                // The two buttons are kept mutually exclusive.
                if (incTagsBtn.isSelected())
                    settings.flags |= 0x200000;

                settings.rating1Low = rating1.getRatingLowX10();
                settings.rating2Low = rating2.getRatingLowX10();
                settings.rating2High = rating2.getRatingHiX10();
                settings.rating3Low = rating3.getRatingLowX10();

                // The green list (listMode 2) keeps its own stored filter apart from the other
                // lists.
                UApp.instance.putString(green? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", settings.toString());
                // Marks the settings as stored, so the dismiss listener does not save them a
                // second time.
                saved = true;
            }

        }

        final FilterHolder holder = new FilterHolder();
        holder.load(true, new FilterSettings(UApp.instance.getString(green? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", (String) null)));


        rating1.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range1Text, rating1, false);
            }
        });

        rating2.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range2Text, rating2, true);
            }
        });

        rating3.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range3Text, rating3, false);
            }
        });

        incTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incTagsBtn.setSelected(true);
                excTagsBtn.setSelected(false);
            }
        });
        excTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incTagsBtn.setSelected(false);
                excTagsBtn.setSelected(true);
            }
        });

        tagPickerListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String intagsInitial = holder.settings.tags == null? "" : holder.settings.tags;
                showTagPicker(MapsActivity.this, false, intagsInitial, true, null, new ResultCallback() {
                    @Override
                    public void onResult(Object callerData, boolean ok, ArrayList<Integer> tagIndices) {
                        if (!ok)
                            return;

                        // Tags are stored as one char per category, id + 32, sorted by index and
                        // cut at 6 to match the six tag slots. For example, id 5 becomes char code
                        // 37.
                        holder.settings.tags = "";
                        if (tagIndices != null && !tagIndices.isEmpty()) {
                            Collections.sort(tagIndices);
                            for (int i = 0; i < tagIndices.size(); i++) {
                                int id = JCross.Category[tagIndices.get(i)].id;
                                holder.settings.tags += (char)(id +32);
                                if (holder.settings.tags.length() >= 6)
                                    break;
                            }
                        }

                        bindTagViews(holder.settings.tags, rootDlg, tagFields, addTagBtn);
                    }
                });

            }
        };

        addTagBtn.setOnClickListener(tagPickerListener);

        for (int i = 0; i < 6; i++) {
            final int slot = i;
            tagFields[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.settings.tags == null)
                        return;
                    // Clicking a filled slot removes that tag and shifts later tags left. Empty
                    // slots beyond the string length do nothing.
                    if (slot < holder.settings.tags.length()) {
                        holder.settings.tags = holder.settings.tags.substring(0, slot) + holder.settings.tags.substring(slot + 1);
                        bindTagViews(holder.settings.tags, rootDlg, tagFields, addTagBtn);
                    }
                }
            });
        }

        sidesField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.sidesAny = !holder.sidesAny;
                holder.updateSidesIcon();
            }
        });

        View.OnClickListener groupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v == bwField || v == colField) {
                    // at least one of the group stays selected
                    if (!bwField.isSelected() && !colField.isSelected()) {
                        if (v == bwField)
                            colField.setSelected(true);
                        else
                            bwField.setSelected(true);
                    }
                } else if (v == notstartedField || v == startedField || v == solvedField) {
                    if (!notstartedField.isSelected() && !startedField.isSelected() && !solvedField.isSelected()) {
                        if (v == notstartedField)
                            startedField.setSelected(true);
                        else
                            notstartedField.setSelected(true);
                    }

                }
            }
        };
        View.OnClickListener simpleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        };

        // x5, low rated and not loaded share this listener but belong to no group, so for them it
        // is a plain toggle.
        x5Field.setOnClickListener(groupListener);
        bwField.setOnClickListener(groupListener);
        colField.setOnClickListener(groupListener);
        lowField.setOnClickListener(groupListener);

        notloadedField.setOnClickListener(groupListener);

        notstartedField.setOnClickListener(groupListener);
        startedField.setOnClickListener(groupListener);
        solvedField.setOnClickListener(groupListener);

        oxoNoneField.setOnClickListener(simpleListener);
        oxoTrueField.setOnClickListener(simpleListener);

        oxoColorFField.setOnClickListener(simpleListener);
        oxoColorLField.setOnClickListener(simpleListener);
        oxoVsymField.setOnClickListener(simpleListener);
        oxoMosaicField.setOnClickListener(simpleListener);
        oxoContrField.setOnClickListener(simpleListener);
        oxoBackField.setOnClickListener(simpleListener);

        // Visibility depends on listMode: mode 18 has no author field, and some lists hide the
        // black-white/colored pair.
        if (listMode == 18)
            rootDlg.findViewById(R.id.authorHolder).setVisibility(View.GONE);

        if (listMode == 0 || listMode == 1 || isListScreen()
                || listMode == 17 && JCross.Category[selectedIndex].group != -1) {
            bwField.setVisibility(View.GONE);
            colField.setVisibility(View.GONE);
        }
        // Low rated stays visible only in the listed modes and is hidden everywhere else.
        if ((isInfoListScreen() && listMode != 3) || isSortTargetList()
                || listMode == 17 && JCross.Category[selectedIndex].hasTags
                || listMode == 18 || listMode == 19 || listMode == 9 || listMode == 10 || listMode == 2) {
            ; // keep Low rated visible
        } else {
            lowField.setVisibility(View.GONE);
        }

        // Lists 9 and 10 offer no progress-state filter.
        if (listMode == 9 || listMode == 10) {
            notstartedField.setVisibility(View.GONE);
            startedField.setVisibility(View.GONE);
            solvedField.setVisibility(View.GONE);
        }

        // The SL options are hidden for categories that have sections, and the tag options for
        // category index 31 and above.
        if (listMode == 17 && JCross.Category[selectedIndex].sectionCount != 0)
            rootDlg.findViewById(R.id.SLholder).setVisibility(View.GONE);
        if (listMode == 17 && selectedIndex >= 31)
            rootDlg.findViewById(R.id.tagsAllowed).setVisibility(View.GONE);

        rootDlg.findViewById(R.id.btnResetName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.setText("");
            }
        });

        rootDlg.findViewById(R.id.btnResetAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorField.setText("");
            }
        });

        AdapterView.OnItemSelectedListener engageSizePresets = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // item 0 is not a preset
                if (position >= 1 && position-1 < SizePresets.points.length) {
                    Util.Point point = SizePresets.points[position-1];
                    widthField.setValue(point.x);
                    heightField.setValue(point.y);
                }
            }
        };

        sizePresetField.setOnItemSelectedListener(engageSizePresets);

        widthField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Keeps width <= height: a larger width raises the height to match. For example,
                // width 20 with height 15 sets height to 20.
                int width = widthField.getValue();
                int height = heightField.getValue();
                if (height < width)
                    heightField.setValue(width);
                selectSpinnerItem(sizePresetField, width, height);
            }
        });

        heightField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Keeps width <= height from this side: a smaller height lowers the width to
                // match.
                int width = widthField.getValue();
                int height = heightField.getValue();
                if (width > height)
                    widthField.setValue(height);
                selectSpinnerItem(sizePresetField, width, height);
            }
        });

        final UDialog dialog = new UDialog(this);

        dialog.setContent(rootDlg, 1, true);

        dialog.addButton(R.drawable.ic_help_blk, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String txt = getString(R.string.guide_filter);

                SpannableStringBuilder ssb = new SpannableStringBuilder(txt);

                UDialog.applyFormatting(MapsActivity.this, ssb);
                UDialog.showText(MapsActivity.this, ssb, null, false, true, false, 0, false, R.dimen.dlg_ext_w, true);
            }
        });

        dialog.addButton(R.drawable.ic_delete_blk, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.load(false, new FilterSettings());
            }
        });
        if (canShowResults()) {
            dialog.addButton(R.drawable.ic_pin_blk, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pinning saves everything and keeps the filter active across lists only while
                    // it differs from the default. The flag is persisted and the current list is
                    // reloaded.
                    holder.save(true);
                    filterActive = !holder.settings.isDefault();
                    UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                    switchMode(listMode);
                }
            });
        }

        final Runnable applyHandler = new Runnable() {
            @Override
            public void run() {
                holder.save(true);

                if (green) {
                    if (holder.settings.sameAs(holder.original))
                        switchMode(2);
                } else {
                    // A filter reset to the default can no longer stay pinned, so the pin is
                    // dropped and persisted.
                    if (filterActive && holder.settings.isDefault()) {
                        filterActive = false;
                        UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                    }

                    // A name or author, an unpinned filter, or a list that cannot be searched
                    // sends the user to mode 13. Otherwise the current list is reloaded with the
                    // pinned filter.
                    if (!Util.isEmpty(holder.settings.name) || !Util.isEmpty(holder.settings.author) || !filterActive || !canSearch()) {
                        switchMode(13);
                    } else {
                        switchMode(listMode);
                    }
                }
            }
        };

        dialog.addButton(R.drawable.ic_play_black, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHandler.run();
            }
        });

        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs only when the dialog closes without apply or pin, because save() sets
                // saved. After the editor's Go action, which applies and then dismisses, this does
                // nothing.
                if (!holder.saved) {
                    holder.save(false);
                    if (green) {
                        if (holder.settings.sameAs(holder.original))
                            switchMode(2);
                    } else {
                        // A default filter clears a pinned one and refreshes the list if results
                        // can be shown. A changed non-default filter refreshes only when it is
                        // pinned and the list can be searched.
                        if (holder.settings.isDefault()) {
                            if (filterActive) {
                                filterActive = false;
                                UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                                if (canShowResults())
                                    switchMode(listMode);
                            }
                        } else {
                            if (holder.settings.changedFrom(holder.original)) {
                                if (filterActive && canSearch())
                                    switchMode(listMode);
                            }
                        }
                    }
                }
            }
        });

        final TextView.OnEditorActionListener editorDoneListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the keyboard applies the filter and closes the dialog. Returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    applyHandler.run();
                    dialog.dismiss();
                }
                return false;
            }
        };

        nameField.setOnEditorActionListener(editorDoneListener);
        authorField.setOnEditorActionListener(editorDoneListener);

        dialog.show(true);
    }
	private static final int REQUEST_READ = 30001;

	private static final int LIST_FRIENDS = 21;
	private static final int GROUPS_SMART = 26;
	private static final int GROUPS_FOLDER = 27;

	private View listHolder;
	private void updateFilterHints() {
		boolean showPinned = animating && canShowResults();
		final View imgPinned = findViewById(R.id.imgPinnedFilter);
		imgPinned.setVisibility(showPinned ? View.VISIBLE : View.GONE);
		if (showPinned) {
			imgPinned.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unpinning is saved before switchMode, so the rebuilt list already sees the
					// filter as unpinned.
					animating = false;
					UApp.instance.putBoolean("FILTER_PINNED", animating);
					switchMode(listMode);
				}
			});
			// The hint is posted so positionHint runs after the current layout pass. The stored
			// flag makes it appear until closed once.
			if (!UApp.instance.getBoolean("PIN_FILTER_HINT_SHOWN", false)) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						final View holder = findViewById(R.id.pinFilterHintHolder);
						Board.positionHint(MapsActivity.this, holder, imgPinned, headerView, true, 100);
						holder.setVisibility(View.VISIBLE);
						findViewById(R.id.pinFilterHintClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								holder.setVisibility(View.GONE);
								UApp.instance.putBoolean("PIN_FILTER_HINT_SHOWN", true);
							}
						});
					}
				});
			}
		} else {
			findViewById(R.id.pinFilterHintHolder).setVisibility(View.GONE);
		}
		// The green filter hint belongs to list mode 2 only.
		if (listMode == 2) {
			if (!UApp.instance.getBoolean("GREEN_FILTER_HINT_SHOWN", false)) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						final View holder = findViewById(R.id.greenFilterHintHolder);
						Board.positionHint(MapsActivity.this, holder, imageView, headerView, true, 100);
						holder.setVisibility(View.VISIBLE);
						findViewById(R.id.greenFilterHintClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								holder.setVisibility(View.GONE);
								UApp.instance.putBoolean("GREEN_FILTER_HINT_SHOWN", true);
							}
						});
					}
				});
			}
		} else {
			findViewById(R.id.greenFilterHintHolder).setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_READ) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Passes false so a denial can't start another permission request from this result.
			showFolderPickerInternal(false);
		}
	}

	private void showFolderPickerInternal(boolean askPermission) {
		// Before Android M the permission is granted at install, so only newer versions check at
		// runtime. Without the permission and with askPermission false, it returns without showing
		// anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (askPermission) {
				requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ);
			}
			return;
		}
		final Renderer dialog = new Renderer(this, null);
		dialog.setOkButton(true, getString(R.string.Ok));
		dialog.setCallback(new Renderer.FolderCallback() {
			@Override
			public void onPicked(File folder) {
				if (folder != null && folder.exists() && folder.isDirectory()) {
					importPuzzleFiles(folder);
				}
			}
			@Override
			public String describe(File current) {
				File[] files = current == null ? null : listPuzzleFiles(current);
				int count = files == null ? 0 : files.length;
				// OK stays disabled while the current folder has no importable files, including a
				// null folder.
				dialog.setOkEnabled(count > 0);
				return getString(R.string.found) + ": " + count + "\n" + getString(R.string.choose_folder_hint);
			}
		});
		dialog.show();
	}

	/**
	 * Files whose name already exists in the user directory are left out, so the picker count and
	 * the import cover only new files. A null user directory excludes nothing.
	 */
	private File[] listPuzzleFiles(File dir) {
		final File userDir = AnswerReward.getPuzzleDir(false);
		return dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".ujc")
						&& (userDir == null || !new File(userDir, pathname.getName()).exists());
			}
		});
	}

	/**
	 * Existing targets are skipped, not overwritten. If several copies fail, only the last error
	 * is shown, after the loop.
	 */
	private void importPuzzleFiles(File dir) {
		File userDir = AnswerReward.getPuzzleDir(true);
		if (userDir == null) {
			UDialog.createMessageDialog(this, "Can't write to user directory");
			return;
		}
		File[] files = listPuzzleFiles(dir);
		if (files == null || files.length == 0) {
			return;
		}
		int imported = 0;
		String error = null;
		for (File srcFile : files) {
			String name = srcFile.getName();
			File destFile = new File(userDir, name);
			if (destFile.exists()) {
				Logger.log("file exists: " + name);
				continue;
			}
			try {
				Util.copy(new FileInputStream(srcFile), new FileOutputStream(destFile));
				imported++;
			} catch (IOException e) {
				error = "Failed to copy file: " + name;
				Logger.log(error);
				e.printStackTrace();
			}
		}
		if (!Util.isEmpty(error)) {
			UDialog.createMessageDialog(this, error);
		}
		// The list is refreshed only when something was copied and the puzzle store reports items.
		if (imported > 0 && UApp.instance.puzzles.countItems(false) > 0) {
			editMode = false;
			onModeChanged();
			adapter.notifyDataSetChanged();
			// Posted rather than called directly, so the scroll runs after the data-set change
			// queued above.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					activeScroll.scrollToTop();
				}
			});
		}
	}

	/**
	 * Returns null when listMode is outside folderSpecs, and the bare name when that name is
	 * empty, so callers must allow both.
	 */
	private String buildMapPath(Puzzle selected) {
		if (listMode < 0 || listMode >= folderSpecs.length) {
			return null;
		}
		String path = folderSpecs[listMode].name;
		if (Util.isEmpty(path)) {
			return path;
		}
		if (listMode == 18) {
			return path + "/" + (selected == null ? authorFilter : selected.getTitle());
		}
		if (listMode == 17) {
			// The category key and the trailing "/1" are read back by gotoPath, so the order must
			// match there.
			if(selectedIndex >= 0 && selectedIndex < AnswerReward.categories.length)
				path += "/" + AnswerReward.categories[selectedIndex].key;
			if(ascending)
				path += "/1";
			return path;
		}
		if (listMode == GROUPS_SMART || listMode == GROUPS_FOLDER) {
			PuzzleGroup group = selected == null ? currentGroup : selected.getGroup();
			if (group != null) {
				path += "/" + group.id;
			}
		}
		return path;
	}

	/**
	 * Parses the form buildMapPath writes: the folderSpecs name, then an optional parameter and
	 * for mode 17 an optional "1". For example "name/key/1" selects that category with
	 * updateResults true. Returns false only when the first segment matches no folderSpecs name.
	 */
	private boolean gotoPath(String vpath) {
		if (Util.isEmpty(vpath)) {
			return false;
		}
		Logger.log("goto: " + vpath);
		String[] segments = vpath.split("/");
		if (segments == null || segments.length == 0 || Util.isEmpty(segments[0])) {
			return false;
		}

		int mode = -1;
		for (int i = 0; i < folderSpecs.length; i++) {
			if (Util.strEquals(folderSpecs[i].name, segments[0])) {
				mode = i;
				break;
			}
		}
		if (mode == -1) {
			return false;
		}

		if (segments.length > 1 && !Util.isEmpty(segments[1])) {
			String param = segments[1];
			if (mode == 18) {
				if (Util.isEmpty(param)) {
					mode = 24;
				} else {
					setSearchQuery(param);
					return true;
				}
			} else if (mode == 17) {
				for (int i = 0; i < AnswerReward.categories.length; i++) {
					if (Util.strEquals(AnswerReward.categories[i].key, param)) {
						boolean updateResults = segments.length > 2 && Util.strEquals(segments[2], "1");
						setCategory(i, updateResults);
						return true;
					}
				}
				// An unknown category key falls back to mode 24 instead of opening mode 17 with no
				// category.
				mode = 24;
			} else if (mode == GROUPS_SMART || mode == GROUPS_FOLDER) {
				if (!Util.isEmpty(param)) {
					PuzzleGroup group = UApp.instance.puzzles.findGroup(param);
					if (group != null) {
						openGroup(group);
						return true;
					}
				}
				// A group id that no longer resolves falls back to the friends list.
				mode = LIST_FRIENDS;
			}
		}
		switchMode(mode);
		return true;
	}

	private void startGame(Puzzle map, boolean isOffline, boolean auto) {
		if (isOffline) {
			currentVpath = UApp.instance.getString("CONTINUE_PUZZLE_PATH", (String) null);
		} else {
			currentVpath = null;
		}
		busyFlag = true;
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("com.mimeno.jcross.cur_map", map.getMapId());
		if (auto) {
			// A saved continue path is used only for offline starts; otherwise, or when it is
			// empty, the path is rebuilt from the current list state.
			String path = isOffline ? currentVpath : null;
			if (Util.isEmpty(path)) {
				path = buildMapPath(map);
			}
			i.putExtra("com.mimeno.jcross.cur_map_path", path);
		}
		selectedPuzzle = map;
		filterActive = true;
		startActivity(i);
	}

	private void openMap(final Puzzle puzzle, final boolean isOffline) {
		// Only an online, remote, not downloaded puzzle that needs approval and isn't allowed by
		// the store gets the menu. That branch casts to PuzzleEntry, so such puzzles must be
		// entries.
		if (!isOffline && puzzle.isRemote() && !puzzle.isDownloaded() && puzzle.needsApproval() && !UApp.instance.puzzles.canOpen((PuzzleEntry) puzzle)) {
			PuzzleEntry entry = (PuzzleEntry) puzzle;
			showNotApprovedMenu(entry);
			return;
		}
		UApp.instance.runAsync(new Runnable() {
			@Override
			public void run() {
				startGame(puzzle, isOffline, true);
			}
		});
	}

	/**
	 * Created on first use, so callers never get null.
	 */
	private RequestHelper.ListController getListController() {
		if (listController == null) {
			listController = new RequestHelper.ListController();
		}
		return listController;
	}

	// True when some char is at or above 'A', i.e. the text is not only digits and punctuation.
	private boolean hasLetters(String text) {
		if (Util.isEmpty(text)) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) >= 'A') {
				return true;
			}
		}
		return false;
	}

	private void setupSearchButtons(final Dialog dl, View item, final String text, int req, int del) {
		TextView title;
		title = (TextView) item.findViewById(req);
		title.setText(UApp.styleText("\""+text+"\"", true));
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dl.dismiss();
				CommentsDialog.show(MapsActivity.this, text, false);
			}
		});

		item.findViewById(del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dl.dismiss();
				try {
					String code;
					// If encoding fails, the raw text goes into the query unchanged.
					try {
						code = URLEncoder.encode(text, "UTF-8");
					} catch (Exception e) {
						code = text;
					}
					Uri uri = Uri.parse("https://www.google.com/search?q="+code);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (ActivityNotFoundException ex) {
					try {
						Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
						intent.putExtra(SearchManager.QUERY, text);
						startActivity(intent);
					} catch (ActivityNotFoundException ex2) {
					}
				}
			}
		});
	}
	public static String sharedText;
	private View loadingView;
	private boolean hasParent;
	ImageView iconView;
	private float textScale;
	private PuzzleEntry selectedEntry;
	private ArrayList<PuzzleEntry> pendingEntries = new ArrayList<PuzzleEntry>();

	private void showItemMenu(View menuButton) {
		// No menu is opened while a busy operation is running.
		if (busyFlag) {
			return;
		}
		final Object tag_ = menuButton.getTag();
		if (tag_ == null)
			return;
		final Dialog dialog;
		final String tag;
		// the item is a folder given by its name, not a map entry
		final boolean tagItem;
		// folder items of mode 7 can be moved to the top or bottom
		final boolean movable;
		final PuzzleEntry entry;
		// A String tag is treated as a folder only in folder mode 7 or 12; any other tag that is
		// not a PuzzleEntry opens no menu.
		if (isFolderMode() && (currentMode == 7 || currentMode == 12) && tag_ instanceof String) {
			tag = (String) tag_;
			movable = currentMode == 7;
			entry = null;
			tagItem = true;
		} else if (tag_ instanceof PuzzleEntry) {
			entry = (PuzzleEntry) tag_;
			tag = entry.getAuthor();
			tagItem = false;
			movable = false;
		} else {
			return;
		}
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.menu_server_map, null);

		prepareMenuView(layout);

		dialog = new Dialog(this);
		UDialog.configureDialog(dialog, true);
		dialog.setContentView(layout);

		// Both author flags are read before the branches because the author row below is shown for
		// folders and entries alike.
		final boolean tagSubs = UApp.instance.selectedMap.isFavoriteAuthor(tag);
		final boolean tagTrash = UApp.instance.selectedMap.isTrashedAuthor(tag);
		if (!tagItem) {
			// A trashed author's entries offer no favourite, deferred or trash buttons.
			if (tagTrash) {
				layout.findViewById(R.id.favLineHolder).setVisibility(View.GONE);
			} else {
				if (UApp.instance.selectedMap.favorites.contains(entry)) {
					layout.findViewById(R.id.addFavorites).setVisibility(View.GONE);
					View v = layout.findViewById(R.id.removeFavorites);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.favorites.remove(entry, true, true);

							// In list mode 8 the whole list is rebuilt; otherwise only visible
							// rows are redrawn.
							if (listMode == 8)
								refreshList();
							else
								adapter.notifyDataSetChanged();
						}
					});
				} else {
					layout.findViewById(R.id.addFavorites).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.addFavorite(entry, MapsActivity.this);

							if (listMode == 12)
								refreshList();
							else
								adapter.notifyDataSetChanged();
						}
					});
				}


				final boolean deferred = UApp.instance.selectedMap.deferred.contains(entry);
				ImageView btnDeferred = (ImageView) layout.findViewById(R.id.btnDeferred);
				// A solved entry can no longer be deferred, but an already deferred one keeps the
				// button so it can be undeferred.
				if (entry.isSolved() && !deferred) {
					btnDeferred.setVisibility(View.GONE);
					layout.findViewById(R.id.btnDeferredSep).setVisibility(View.GONE);
				} else {
					if (deferred) {
						btnDeferred.setImageResource(R.drawable.ic_clock_btn);
					}
					btnDeferred.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if (deferred) {
								UApp.instance.selectedMap.deferred.remove(entry, true, true);
								refreshList();
							} else {
								UApp.instance.selectedMap.addDeferred(entry, MapsActivity.this);
								refreshList();
							}
						}
					});
				}
				final boolean trash = UApp.instance.selectedMap.trash.contains(entry);
				ImageView btnTrash = (ImageView) layout.findViewById(R.id.btnTrash);
				if (trash) {
					btnTrash.setImageResource(R.drawable.ic_trash_btn);
				}
				btnTrash.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (trash) {
							UApp.instance.selectedMap.trash.remove(entry, true, true);
							refreshList();
						} else {
							UApp.instance.selectedMap.addTrash(entry, MapsActivity.this);
							refreshList();
						}
					}
				});
			}
			layout.findViewById(R.id.comments).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CommentsDialog.show(MapsActivity.this, entry, false, true, null, null, listMode, cacheListener, null);
				}
			});

			String head = getResources().getString(R.string.copy_link);
			String tagg = buildMapTag(entry, true);
			SpannableStringBuilder text = new SpannableStringBuilder(head + "\n");
			int start = text.length();
			text.append(tagg);
			text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView copyLink = (TextView) layout.findViewById(R.id.copyLink);
			copyLink.setText(text);

			copyLink.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					String tag = buildMapTag(entry, false);
					// ClipData exists only from API 11, so older devices use the text-only
					// clipboard. The tag serves as both clip label and content.
					if (Build.VERSION.SDK_INT < 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(tag);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(tag, tag);
						clipboard.setPrimaryClip(clip);
					}
				}
			});
			boolean answerable = matchesFilter(entry, isFolderMode(), isEditFolderMode(), editMode, editMode2, filterText, listMode, editEnabled);
			boolean downloaded = entry.isDownloaded();
			boolean premium = UApp.instance.isPremium();
			// The answer is offered only for a downloaded entry outside the filter, and, for
			// non-premium users, only when it is not VIP-only or is marked free.
			boolean canShow = downloaded && !answerable
					&& (premium || !entry.isAnswerVip() || entry.isAnswerFree());
			TextView showAnswer = (TextView) layout.findViewById(R.id.showAnswer);
			if (canShow) {
				showAnswer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						showMapAnswer(MapsActivity.this, entry, false, listMode,
								false, null, null, false
						);
					}
				});
			} else {
				// Downloaded entries whose answer is locked keep a disabled row, labelled VIP for
				// non-premium users; otherwise the row is hidden.
				if (downloaded && !answerable) {
					disableView(this, showAnswer);
					if (!premium)
						showAnswer.setText(getString(R.string.show_answer) + " (" + getString(R.string.version_VIP) + ")");
				} else {
					layout.findViewById(R.id.showAnswerHolder).setVisibility(View.GONE);
				}
			}

			final boolean translatable = showNames || answerable;
			boolean displayed = false;
			if (translatable) {
				String name1 = entry.getTitle();
				boolean l1 = hasUpperCase(name1);
				String name2 = entry.getTitle2();
				boolean l2 = hasUpperCase(name2);
				// fall back to the second name when the first one can't be used
				if (!l1) {
					name1 = name2;
					l1 = l2;
					l2 = false;
				}
				// With no usable name at all, the translate block stays hidden.
				displayed = l1;
				if (l1) {
					setupSearchButtons(dialog, layout, name1, R.id.translate, R.id.btnWebSearch);
					if (l2) {
						setupSearchButtons(dialog, layout, name2, R.id.translate2, R.id.btnWebSearch2);
					}
					layout.findViewById(R.id.translateHolder2).setVisibility(l2 ? View.VISIBLE : View.GONE);
				}
			}
			layout.findViewById(R.id.translateHolder).setVisibility(translatable && displayed ? View.VISIBLE : View.GONE);

			//--tags
			int symmetryIndex = -1;
			// Only the first auto tag among indexes 0 to 27 is shown.
			for (int i = 0; i < 28; ++i) {
				if (entry.hasAutoTag(i)) {
					symmetryIndex = i;
					break;
				}
			}

			int hintValue1 = entry.getTag1();
			int hintValue2 = entry.getTag2();
			// A tag value of zero or less means the slot is empty.
			int hintIndex1 = hintValue1 > 0 ? AnswerReward.findTagIndex(hintValue1) : -1;
			int hintIndex2 = hintValue2 > 0 ? AnswerReward.findTagIndex(hintValue2) : -1;

			if (symmetryIndex >= 0 || hintIndex1 >= 0 || hintIndex2 >= 0) {
				layout.findViewById(R.id.tagsMenuItem).setVisibility(View.VISIBLE);

				if (symmetryIndex >= 0) {
					TextView viewSymmetry1 = (TextView) layout.findViewById(R.id.tagAuto);
					bindHintView(viewSymmetry1, symmetryIndex, 0, entry, dialog, true);
					if (hintIndex1 < 0) {
						// INVISIBLE rather than GONE keeps the row's space when the first hint is
						// absent.
						layout.findViewById(R.id.tagAutoSymmetry).setVisibility(View.INVISIBLE);
					}
				}
				if (hintIndex1 >= 0) {
					TextView viewHint1 = (TextView) layout.findViewById(R.id.tag1);
					bindHintView(viewHint1, hintIndex1, hintValue1, entry, dialog, translatable);
				}
				if (hintIndex2 >= 0) {
					TextView viewHint2 = (TextView) layout.findViewById(R.id.tag2);
					bindHintView(viewHint2, hintIndex2, hintValue2, entry, dialog, translatable);
				}
			}
			//--
			if (editEnabled) {
				layout.findViewById(R.id.admTags).setVisibility(View.VISIBLE);
				final View viewAddTag = layout.findViewById(R.id.admAddTag);
				// Adding is possible only while at least one of the two tag slots is empty;
				// replacing needs at least one filled slot.
				if (hintIndex1 >= 0 && hintIndex2 >= 0) {
					viewAddTag.setVisibility(View.GONE);
				} else {
					viewAddTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							runMenuAction("Add tags", MapsActivity.this, entry, view,
									0, false, null, multiSelect, MapsActivity.this, null, 0);
						}
					});
				}

				final View viewReplaceTag = layout.findViewById(R.id.admReplaceTag);
				if (hintIndex1 >= 0 || hintIndex2 >= 0) {
					viewReplaceTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							runMenuAction("Replace tags", MapsActivity.this, entry, view,
									0, false, null, multiSelect, MapsActivity.this, null, 0);
						}
					});

				} else {
					viewReplaceTag.setVisibility(View.GONE);
				}

				final View viewMoveTo = layout.findViewById(R.id.admMoveTo);
				// The category check runs only in list mode 17, where selectedIndex must index
				// AnswerReward.categories; ids of zero or less get no move option.
				if (listMode == 17 && AnswerReward.categories[selectedIndex].id > 0) {
					viewMoveTo.setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									dialog.dismiss();

									runMenuAction("Move to category", MapsActivity.this, entry, view,
											0, false, null, multiSelect, MapsActivity.this, null, 0);
								}
							}
					);
				} else {
					viewMoveTo.setVisibility(View.GONE);
				}
			}
			//--
			boolean notDownloaded = !entry.isDownloaded();
			// The position in filteredItems is where a batch download starts.
			int index = notDownloaded ? filteredItems.indexOf(entry) : -1;
			if (index != -1 && notDownloaded) {
				layout.findViewById(R.id.downloadHolder).setVisibility(View.VISIBLE);
				final TextView downloadBatch = ((TextView) layout.findViewById(R.id.downloadBatch));
				String msg = getString(R.string.download_batch);
				// A null Locale formats the count without localization.
				downloadBatch.setText(String.format((Locale) null, msg, 20));

				// The index is captured when the menu opens; the loop still bounds it by the
				// current list size.
				final int startIndex = index;
				downloadBatch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						boolean queued = false;
						// queue up to 20 items starting from this one
						for (int i = 0, n = startIndex;
						     i < 20 && n < filteredItems.size(); ++i, ++n) {
							Puzzle item = filteredItems.get(n);
							// Entries that are not server maps or are already downloaded are
							// skipped but still count toward the 20, e.g. starting at 5 in a list
							// of 12 examines items 5 to 11.
							if (item.isServerMap() && !item.isDownloaded()) {
								queued |= queueEntry((PuzzleEntry) item);
							}
						}
						// Downloads are sent and rows redrawn only when at least one entry was
						// queued.
						if (queued) {
							sendQueuedDownloads();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		} else {
			layout.findViewById(R.id.mapItemsHolder).setVisibility(View.GONE);

			// The emptiness check guards get(0) and the last-element lookup.
			if (movable && !UApp.instance.selectedMap.sortedMaps.isEmpty()) {
				// Move to top is hidden when the folder is already first, move to bottom when it
				// is already last.
				if (!Util.strEquals(UApp.instance.selectedMap.sortedMaps.get(0).name, tag)) {
					layout.findViewById(R.id.moveToTopHolder).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.moveToTop).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// 0 moves the folder to the top and -1 to the bottom.
							UApp.instance.selectedMap.moveTag(tag, 0);
							adapter.notifyDataSetChanged();
						}
					});
				}
				if (!Util.strEquals(UApp.instance.selectedMap.sortedMaps.get(UApp.instance.selectedMap.sortedMaps.size() - 1).name, tag)) {
					layout.findViewById(R.id.moveToBottomHolder).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.moveToBottom).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.moveTag(tag, -1);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}

		TextView author = (TextView) layout.findViewById(R.id.author);
		author.setText(getString(R.string.Author) + ":\n" + tag);
		author.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BoardSize.showAuthor(MapsActivity.this, false, tag, MapsActivity.this, storeListener, cacheListener, null, null);
			}
		});
		// AtomicBoolean lets the click handlers flip the flags that the final captured variables
		// cannot.
		final AtomicBoolean subs = new AtomicBoolean(tagSubs);
		final AtomicBoolean trash = new AtomicBoolean(tagTrash);
		final ImageView iconSubs = (ImageView) layout.findViewById(R.id.btnFavAuthor);
		final ImageView iconTrash = (ImageView) layout.findViewById(R.id.btnTrashAuthor);
		iconSubs.setImageResource(subs.get() ? R.drawable.ic_sakura_on : R.drawable.ic_sakura_off);
		iconTrash.setImageResource(trash.get() ? R.drawable.ic_trash_btn : R.drawable.ic_trash_off);

		iconSubs.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						subs.set(!subs.get());
						// Favourite and trash are exclusive: turning one on clears the other.
						if (subs.get()) trash.set(false);
						storeListener.onAuthorChanged(subs, subs.get(), trash.get());
					}
				}
		);
		// The signed-in account cannot trash itself, unless it is already trashed and needs a way
		// to undo it.
		if (Util.strEquals(tag, RequestHelper.getAccountName()) && !trash.get()) {
			iconTrash.setVisibility(View.GONE);
			layout.findViewById(R.id.btnTrashAuthorSep).setVisibility(View.GONE);
		} else {
			iconTrash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					trash.set(!trash.get());
					if (trash.get()) subs.set(false);
					storeListener.onAuthorChanged(subs, subs.get(), trash.get());
				}
			});
		}
		//search of specific user
		final View filter = layout.findViewById(R.id.btnFilterAuthor);
		// Filtering by an author is hidden when mode 18 already filters by that author.
		if (currentMode == 18 && Util.strEquals(tag, authorFilter)) {
			filter.setVisibility(View.GONE);
			layout.findViewById(R.id.btnFilterAuthorSep).setVisibility(View.GONE);
		} else {
			filter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					setSearchQuery(tag);
				}
			});
		}

		dialog.show();
	}
    private int editCounter;
    private View rootView;

    /**
     * A tag hint starts masked as "???" unless it was preselected or tags are shown. The first tap
     * on a masked hint reveals it, and the next tap closes the dialog and opens the map.
     */
    private void bindHintView(final TextView hintView, final int mapId, final int index,
                              final PuzzleEntry puzzle, final Dialog dialog, final boolean preSelected) {
        hintView.setVisibility(View.VISIBLE);
        final String realHint = getCategoryTitle(this, mapId, true, false);
        boolean tempVisible = preSelected || showTags;
        hintView.setText(tempVisible ? realHint : "???");

        final boolean wasShown = tempVisible;
        hintView.setOnClickListener(new View.OnClickListener() {
            boolean clicked;

            @Override
            public void onClick(View v) {
                if (!wasShown && !clicked) {
                    hintView.setText(realHint);
                    clicked = true;
                } else {
                    dialog.dismiss();
                    openMap(mapId, false);
                }
            }
        });

        // Only tags after the first can be removed by long press, and only while editing is
        // enabled.
        if (index > 0 && editEnabled) {
            hintView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showRemoveTagDialog(MapsActivity.this, puzzle, null, index, dialog);
                    return true;
                }
            });
        }
    }

    /**
     * Greys out a menu entry: the text gets color Integer.MIN_VALUE (0x80000000, half-transparent
     * black) and the left icon is tinted.
     */
    public static void disableMenuItem(Context context, TextView view) {
        view.setEnabled(false);
        view.setTextColor(Integer.MIN_VALUE);
        Drawable drawable = view.getCompoundDrawables()[0];
        if (drawable != null) {
            // Mutates first so the tint changes only this view's copy, not the drawable state
            // shared by other users of the same resource.
            drawable.mutate();
            // 0x80FFFFFF with MULTIPLY keeps the icon's colors and halves its alpha.
            drawable.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
            view.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onEdMapCtx(View view) {
        if (busyFlag) {
            return;
        }

        Object tag = view.getTag();
        if (!(tag instanceof Puzzle)) {
            return;
        }

        final UserPuzzle puzzle = (UserPuzzle) tag;
        final View menuView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.menu_ed_map, null);
        setupMenuView(menuView);

        final Dialog menu = new Dialog(this);
        UDialog.configureDialog(menu, true);

        menu.setContentView(menuView);

        TextView btnEdit = (TextView) menuView.findViewById(R.id.edit);
        TextView btnRename = (TextView) menuView.findViewById(R.id.rename);
        // Flag 0x20 locks both editing and renaming; the menu items stay visible but greyed out
        // and get no listeners.
        if ((puzzle.getFlags() & 0x20) != 0) {
            disableMenuItem(this, btnEdit);
            disableMenuItem(this, btnRename);
        } else {
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    // Set before the activity starts so further long-press menus and item menus
                    // are ignored while the editor opens; nothing in this method clears it.
                    busyFlag = true;
                    Intent intent = new Intent(MapsActivity.this, GameActivity.class);
                    intent.putExtra("com.mimeno.jcross.edit_mode", true);
                    intent.putExtra("com.mimeno.jcross.cur_map", puzzle.getMapId());
                    selectedPuzzle = puzzle;
                    editCounter++;
                    startActivity(intent);
                }
            });

            btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    final String oldTitle = puzzle.getTitle();
                    final String oldAuthor = puzzle.getAuthor();
                    MapPropertiesDialog.show(MapsActivity.this, puzzle, null, new MapPropertiesDialog.Listener() {
                        @Override
                        public void onApply(int width, int height, int colors, String title, String author,
                                            int[] palette) {
                            // Saves and redraws only when the title or the author actually
                            // changed, so applying the dialog unchanged writes nothing.
                            if (!Util.equal(title, oldTitle) || !Util.equal(author, oldAuthor)) {
                                puzzle.setTitle(title);
                                puzzle.setAuthor(author);
                                MapStore.save(MapsActivity.this, puzzle);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }

        TextView btnPublish = (TextView) menuView.findViewById(R.id.publish);
        // Publishing is blocked when either bit 0x10 or bit 0x20 is set, so a puzzle locked for
        // editing can never be published either.
        if ((puzzle.getFlags() & 0x30) != 0) {
            disableMenuItem(this, btnPublish);
        } else {
            // holding the publish button for more than 10 seconds lifts the publish limit
            btnPublish.setOnTouchListener(new View.OnTouchListener() {
                long downTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && downTime != 0L
                            && System.currentTimeMillis() - downTime > 10000L) {
                        UApp.instance.setFlag("PUBLISH_LIMIT_SOLVED", true);
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still runs and the long hold ends in a normal publish.
                    return false;
                }
            });

            btnPublish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    Uploader.publish(MapsActivity.this, puzzle, getUploaderState(), new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, MapsActivity.this, commentsCache);
                }
            });
        }

        menuView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                Sharing.shareUserPuzzle(MapsActivity.this, puzzle);
            }
        });

        menuView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                UDialog dialog = new UDialog(MapsActivity.this);
                dialog.setTitle(getString(R.string.ask_delete_puzzle) + "\n" + puzzle.getDisplayTitle());
                dialog.addButton(R.string.Cancel, null);
                dialog.addButton(R.string.Ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The puzzle is deleted before it is taken out of the library and the list
                        // is rebuilt.
                        puzzle.delete();
                        UApp.instance.library.removeUserPuzzle(puzzle);
                        refreshList();
                    }
                });
                dialog.show(true);
            }
        });

        menu.show();
    }


    private void showNotApprovedMenu(final PuzzleEntry puzzle) {
        final View menuView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.menu_not_approved_map, null);
        setupMenuView(menuView);

        final Dialog menu = new Dialog(this);
        UDialog.configureDialog(menu, true);

        menu.setContentView(menuView);

        menuView.findViewById(R.id.solve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                openPuzzle(puzzle, false, true);
            }
        });

        menuView.findViewById(R.id.ratePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                showPreviewDialog(MapsActivity.this, puzzle, false, 0, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, null, true);
            }
        });

        // The complaint dialog only closes the menu on OK, so Cancel returns to the still-open
        // menu.
        menuView.findViewById(R.id.complain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UDialog dialog = new UDialog(MapsActivity.this);
                dialog.setTitle(UApp.formatText(getString(R.string.complain)));
                dialog.addButton(R.string.Cancel, null);
                dialog.addButton(R.string.Ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        // A complaint is sent as a rating of -1, and the puzzle is then hidden
                        // locally.
                        UApp.instance.library.rate(MapsActivity.this, puzzle, -1, 0, 0);
                        UApp.instance.library.hide(puzzle, MapsActivity.this);
                        refreshList();
                    }
                });
                dialog.show(true);
            }
        });


        menu.show();
    }

    private void reloadList(boolean local) {
        // Favorites are cleared before the reload so entries from the previous load do not survive
        // it.
        favoriteItems.clear();
        loadItems(true, null);
        fetchDeletedList(local);
    }

    /**
     * Fetches a deleted puzzle's preview and shows it read-only. An id of 0 means there is nothing
     * to fetch.
     */
    static void downloadPreview(final BaseActivity activity, final int id) {
        if (id == 0) {
            return;
        }

        final ArrayList<ServerRequest.Param> params = new ArrayList<>();
        Uploader.addCommonParams(params, false);
        params.add(new ServerRequest.Param("id", String.valueOf(id)));
        ServerRequest.send(UApp.apiUrl, params, null, null, false, new ServerRequest.Callback() {
            @Override
            public void onResult(ServerRequest request, int result, byte[] data, String hint) {
                Logger.debug("getdelimg, result: " + result + " " + hint);
                // Result 0 is success. Ignored result codes fail silently, and all others show a
                // message with clickable links.
                if (result == 0) {
                    DeletedEntry delEntry = new DeletedEntry();
                    delEntry.id = id;
                    delEntry.load(data);
                    showPreviewDialog(activity, delEntry, false, 0, false, null, null, false);
                } else if (!ServerRequest.isIgnoredResult(result)) {
                    Spannable spannable = ServerRequest.linkify(ServerRequest.getErrorMessage(activity, result, hint));
                    UDialog.createMessageDialog(activity, spannable).setTitleMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * Shows a puzzle preview. In rating mode the dialog collects a rating or a complaint.
     * Otherwise it offers favorite, comments, share and fullscreen, and any touch the dialog gets
     * outside its views closes it.
     */
    static void showPreviewDialog(final BaseActivity activity, final Puzzle map,
                                  boolean allowEdit, final int highlight_id, boolean allowComments,
                                  final Runnable onChange,
                                  final Comments.Cache commentsCache, final boolean ratingMode) {

        final Bitmap tmpBitmap;
        // If the bitmap cannot be loaded or is null, no dialog is shown at all.
        try {
            tmpBitmap = map.loadBitmap(true);
        } catch (IOException e) {
            return;
        }
        if (tmpBitmap == null) {
            return;
        }

        final View layout = GameActivity.inflatePreview(activity,
                GameActivity.buildPreviewInfo(activity, null, map, true, false));

        final PixelImageView imgPreview = (PixelImageView) layout.findViewById(R.id.imgPreview);
        GameActivity.setupPreviewImage(activity, map, imgPreview);

        imgPreview.setImageBitmap(tmpBitmap);

        final Dialog dialog = new Dialog(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // In rating mode stray touches must not close the dialog, so a rating is not lost
                // by a tap outside.
                if (ratingMode) {
                    return super.onTouchEvent(event);
                } else {
                    dismiss();
                    return false;
                }
            }
        };

        final AtomicBoolean complainFlag = new AtomicBoolean(false);
        if (ratingMode) {
            layout.findViewById(R.id.ratingHolder).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.rating2Holder).setVisibility(View.GONE);
            layout.findViewById(R.id.scoreLineHolder).setVisibility(View.GONE);

            layout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ratingMode) {
                        // -1 stands for a complaint. A rating of 0 means nothing was chosen, and
                        // then nothing is sent.
                        int mark = -1;
                        final RatingBar bar = (RatingBar) layout.findViewById(R.id.rating1);

                        if (!complainFlag.get()) {
                            mark = bar.getRating();
                        }

                        if (mark != 0) {
                            UApp.instance.library.rate(activity, (PuzzleEntry) map, mark, 0, 0);
                            // Only a complaint hides the puzzle and triggers onChange. A plain
                            // rating leaves the list as it is.
                            if (mark == -1) {
                                UApp.instance.library.hide(map, activity);
                                if (onChange != null) {
                                    onChange.run();
                                }
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            GameActivity.setupRating(layout, complainFlag);
        } else {
            // Unpublished puzzles get neither favorites nor comments, whatever the caller asked
            // for.
            if (!map.isPublished()) {
                allowComments = allowEdit = false;
            }

            // toolbar buttons
            if (allowEdit) {
                ImageView imgFav = (ImageView) layout.findViewById(R.id.btnFav);
                if (UApp.instance.library.favorites.contains(map)) {
                    imgFav.setImageResource(R.drawable.ic_heart_on);
                }

                imgFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isFav = UApp.instance.library.favorites.contains(map);
                        if (isFav) {
                            UApp.instance.library.favorites.remove(map, true, true);
                        } else {
                            UApp.instance.library.addFavorite(map, activity);
                        }

                        // The icon follows the state flipped locally instead of reading the
                        // favorites again after the change.
                        isFav = !isFav;
                        ((ImageView) v).setImageResource(isFav ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
                        if (onChange != null) {
                            onChange.run();
                        }
                    }
                });
                imgFav.setVisibility(View.VISIBLE);
            }

            if (allowComments) {
                View btnComments = layout.findViewById(R.id.btnComments);
                btnComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Comments.show(activity, map, false, true, null, null, highlight_id, commentsCache, null);
                    }
                });
                btnComments.setVisibility(View.VISIBLE);

                // With comments but no edit rights, the favorite button is hidden explicitly.
                if (!allowEdit) {
                    layout.findViewById(R.id.btnFav).setVisibility(View.GONE);
                }
            }

            View btnShare = layout.findViewById(R.id.btnShare);
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.sharePicture(activity, map, tmpBitmap);
                }
            });
        }

        View.OnClickListener fullscreenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameActivity.showFullscreen(activity, map, tmpBitmap);
                // In rating mode the preview stays open under the fullscreen view so rating can
                // continue. Otherwise it is closed 200 ms after fullscreen starts.
                if (!ratingMode) {
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 200L);
                }
            }
        };

        if (!ratingMode) {
            layout.findViewById(R.id.btnFullscreen).setOnClickListener(fullscreenListener);
        }
        imgPreview.setOnClickListener(fullscreenListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        UDialog.configureDialog(dialog, true);

        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Item menus open only in folder mode, with editing enabled and no edit launch pending.
     */
    private void openMapMenu(final View currentView) {
        if (busyFlag || !editEnabled || !isFolderMode()) {
            return;
        }

        Object tag = currentView.getTag();
        if (tag == null || !(tag instanceof PuzzleEntry)) {
            return;
        }

        final PuzzleEntry puzzle = (PuzzleEntry) tag;

        showItemMenu(this, puzzle, currentView, 0, false, new DataCallback() {
            @Override
            public void onData(byte[] bytes) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void clearList(boolean refresh) {
        // A redraw is needed only if multi-select was on, since otherwise no item was shown as
        // selected. The selection set is cleared either way.
        if (!multiSelect) {
            refresh = false;
        }
        multiSelect = false;

        selectedItems.clear();

        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    private static class NameComparator2 extends BaseItemComparator {

        @Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

        @Override
		public int compareItems(Puzzle i1, Puzzle i2) {
			String name1 = i1.getTitle();
			String name2 = i2.getTitle();
			boolean nameEmpty1 = TextUtils.isEmpty(name1);
			boolean nameEmpty2 = TextUtils.isEmpty(name2);
			if (nameEmpty1 || nameEmpty2) {
				// Empty or null titles sort after named ones when direction is positive; two empty
				// titles count as equal.
				return (nameEmpty1 && nameEmpty2 ? 0 : nameEmpty1 ? 1 : -1) * direction;
			}
			int res = name1.compareToIgnoreCase(name2);
			if (res != 0) {
				return res * direction;
			}
			// Equal titles fall back to the shared tie-break so the order stays stable.
			return compareWithDirection(i1, i2, direction);
		}
		private NameComparator2() {
			super();
		}
    }

    /**
     * Builds an inline map reference. For example id 123 by author "Ann" gives "[#123:Ann]", or
     * "[#123]" when cool is set.
     */
    static String buildMapTag(PuzzleEntry puzzle, boolean cool) {
        String str = "[#" + puzzle.getId();
        if (!cool) {
            str += ":" + puzzle.getAuthor();
        }
        return str + "]";
    }
    private boolean refreshPending;
    private View contentView;
    private boolean searchOpen;
    ImageView listModeIcon;

    private static class TitleComparator extends BaseItemComparator {
        private TitleComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			String title1 = item1.getTitle();
			String title2 = item2.getTitle();
			boolean empty1 = TextUtils.isEmpty(title1);
			boolean empty2 = TextUtils.isEmpty(title2);
			
			if (!empty1 && !empty2)
			{
				int res = title1.compareToIgnoreCase(title2);
				
				// Equal titles fall back to the default order, so items with the same title are
				// not treated as equal.
				if (res == 0)
					return compareDefault(item1, item2, direction);
				
				return res * direction;
			}
			
			// items without a title go last
			return (empty1 && empty2 ? 0 : empty1 ? 1 : -1) * direction;
		}
    }

    private static class PopularityComparator extends BaseItemComparator {
        private PopularityComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
        public int compareItems(Puzzle first, Puzzle second) {
            float value1 = first.getPopularity();
            float value2 = second.getPopularity();
            if (value1 == value2) {
                return compareDefault(first, second, direction);
            }
            // With a positive direction, higher popularity sorts first.
            return value1 < value2 ? direction : -direction;
        }
    }

    static void showRenameDialog(final BaseActivity activity, final PuzzleEntry puzzle, String title, final int action, final boolean reload, final DataCallback callback) {
        final String mapTitle;
        // With no title given, the stored English name is used to pre-fill the field.
        if (Util.isEmpty(title)) {
            mapTitle = puzzle.getEnglishName();
        } else {
            mapTitle = title;
        }

        final String origName = puzzle.getLocalName();
        final String origLang = puzzle.getLanguage();

        final UDialog dlg = new UDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dlg_adm_rename, null);
        styleDialogView(view);

        final EditText edNameEng = (EditText) view.findViewById(R.id.edNameEng);
        if (!TextUtils.isEmpty(mapTitle)) {
            edNameEng.append(mapTitle);
        }

        final EditText edNameLoc = (EditText) view.findViewById(R.id.edNameLocal);
        if (!TextUtils.isEmpty(origName)) {
            edNameLoc.append(origName);
        }

        final EditText edLang = (EditText) view.findViewById(R.id.edLang);
        if (!TextUtils.isEmpty(origLang)) {
            edLang.append(origLang);
        } else {
            final TextView btnPutLang = (TextView) view.findViewById(R.id.btnPutLang);

            // The button stays visible but disabled until the server's language answer arrives.
            btnPutLang.setText("<-");
            btnPutLang.setEnabled(false);
            btnPutLang.setClickable(false);
            btnPutLang.setVisibility(View.VISIBLE);

            // ask the server for the detected language of the puzzle
            final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
            RequestHelper.addCommonParams(params, false);
            params.add(new ApiClient.RequestParam("id", puzzle.getId()));
            params.add(new ApiClient.RequestParam("op", "gl"));

            ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                @Override
                public void onResult(ApiClient api, int error, byte[] data, String msg) {
                    // A valid answer is exactly 2 bytes. An empty body means no language was
                    // found. Any other length is reported as error 1300.
                    if (error == 0 && data.length != 2) {
                        if (data.length == 0) {
                            btnPutLang.setText("--");
                            return;
                        }
                        error = 1300;
                    }
                    if (error == 0) {
                        // The leading "" forces string concatenation; without it the two chars
                        // would be added as numbers.
                        final String lang = "" + (char) data[0] + (char) data[1];
                        btnPutLang.setText("<- " + lang);
                        btnPutLang.setEnabled(true);
                        btnPutLang.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edLang.setText(lang);
                            }
                        });
                    } else {
                        btnPutLang.setText("err: " + error);
                    }
                }
            };

            ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
        }

        // The filter is installed after the field is pre-filled, so the initial title is not
        // capitalized.
        edNameEng.setFilters(new InputFilter[] {new CapitalizeFilter()});

        view.findViewById(R.id.btnResetNameEng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edNameEng.setText("");
            }
        });
        view.findViewById(R.id.btnResetNameLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edNameLoc.setText("");
            }
        });

        view.findViewById(R.id.btnTranslateEng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsDialog.translate(activity, edNameEng.getText().toString(), false);
            }
        });
        view.findViewById(R.id.btnTranslateLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsDialog.translate(activity, edNameLoc.getText().toString(), true);
            }
        });

        view.findViewById(R.id.btnSwap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp1 = edNameEng.getText().toString().trim();
                String temp2 = edNameLoc.getText().toString().trim();
                // Clearing first makes the append a whole-text replacement, so CapitalizeFilter
                // capitalizes the swapped-in name when it has 3 or more characters.
                edNameEng.setText("");
                edNameEng.append(temp2);
                edNameLoc.setText("");
                edNameLoc.append(temp1);
            }
        });

        final CheckBox chkMarkComment = (CheckBox) view.findViewById(R.id.chkMarkComment);
        // The mark-comment option only exists when an action is given. Its initial state comes
        // from reload.
        chkMarkComment.setVisibility((action == 0) ? View.GONE : View.VISIBLE);
        chkMarkComment.setChecked(reload);

        dlg.setContentView(view, 1, false);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredName =    edNameEng.getText().toString().trim();
                String enteredNameLoc = edNameLoc.getText().toString().trim();
                String enteredLang =    edLang.getText().toString().trim();

                // The language must be empty or exactly 2 characters.
                if (!TextUtils.isEmpty(enteredLang) && enteredLang.length() != 2) {
                    UDialog.createMessageDialog(activity, "invalid language");
                    return;
                }
                // Names are cut to 40 characters and then trimmed again. For example, a
                // 45-character name whose 40th character is a space ends up 39 long.
                if (enteredName.length() > 40) {
                    enteredName = enteredName.substring(0, 40).trim();
                }
                if (enteredNameLoc.length() > 40) {
                    enteredNameLoc = enteredNameLoc.substring(0, 40).trim();
                }

                if (!TextUtils.isEmpty(enteredNameLoc)) {
                    // Cleaning happens after truncation, so the cleaned local name may be shorter
                    // than 40.
                    enteredNameLoc = ImageLoader.cleanName(enteredNameLoc, true);
                }
                // The English name is validated only when non-empty. An empty one is treated below
                // as unchanged.
                if (!TextUtils.isEmpty(enteredName) && !Puzzle.isValidName(enteredName)) {
                    UDialog.createMessageDialog(activity, "invalid english name");
                    return;
                }

                // null means "unchanged, do not send"
                if (TextUtils.isEmpty(enteredName) || Util.areEqual(enteredName, puzzle.getEnglishName())) {
                    enteredName = null;
                }
                // The local name is dropped only if both the name and the language are unchanged.
                // A language-only edit still resends the local name.
                if (Util.areEqual(enteredNameLoc, puzzle.getLocalName()) && Util.areEqual(enteredLang, puzzle.getLanguage())) {
                    enteredNameLoc = null;
                }
                if (enteredName == null && enteredNameLoc == null) {
                    UDialog.createMessageDialog(activity, "nothing to change");
                    return;
                }

                // A cleared local name (empty, not null) is still sent, and its language is
                // dropped with it.
                if (enteredNameLoc != null && enteredNameLoc.length() == 0) {
                    enteredLang = null;
                } else if (TextUtils.isEmpty(enteredLang)) {
                    enteredLang = puzzle.getLanguage();
                }

                // the local name is sent as "lang/name" when a language is known
                final String sendComment;
                if (!TextUtils.isEmpty(enteredNameLoc) && !TextUtils.isEmpty(enteredLang)) {
                    // For example, language "de" and name "Haus" are sent as "de/Haus".
                    sendComment = enteredLang + "/" + enteredNameLoc;
                } else {
                    sendComment = enteredNameLoc;
                }

                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);
                params.add(new ApiClient.RequestParam("id", puzzle.getId()));
                if (action != 0) {
                    if (chkMarkComment.isChecked()) {
                        // "mc" is sent only when an action is set and the box is checked.
                        params.add(new ApiClient.RequestParam("mc", String.valueOf(action)));
                    }
                }
                params.add(new ApiClient.RequestParam("op", "r"));
                if (enteredName != null) {
                    params.add(new ApiClient.RequestParam("nm", enteredName));
                }
                if (sendComment != null) {
                    params.add(new ApiClient.RequestParam("nml", sendComment));
                }

                // Final copies are needed so the response callback can capture the values.
                final String _enteredName = enteredName;
                final String _enteredNameLoc = enteredNameLoc;
                final String _enteredLang = enteredLang;

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        // Local fields are updated only after the server accepts the change. The
                        // language is set to null when the local name was cleared.
                        if (error == 0) {
                            if (_enteredName != null) {
                                puzzle.setEnglishName(_enteredName);
                            }
                            if (_enteredNameLoc != null) {
                                puzzle.setLocalName(_enteredNameLoc);
                                puzzle.setLanguage(_enteredLang);
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                            // A static flag, so any later screen sees the change.
                            dataChanged = true;
                        }
                        // The result is shown for both success and failure.
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };

                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });

        dlg.show(true);
    }

    private static void showDeleteDialog(final BaseActivity activity, final PuzzleEntry puzzle, final MapsActivity mapsScreen, final DataCallback callback, final Puzzle duplicate) {
        // With a list screen, deletion needs multi-select on and between 1 and 20 selected items.
        // Without one, only the single given puzzle is deleted.
        if (mapsScreen != null && !mapsScreen.multiSelect) {
            return;
        }
        if (mapsScreen != null && mapsScreen.selectedItems.isEmpty()) {
            return;
        }
        if (mapsScreen != null && mapsScreen.selectedItems.size() > 20) {
            UDialog.createMessageDialog(activity, "Max items to delete at once: " + 20);
            return;
        }

        final UDialog dlg = new UDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dlg_adm_delete, null);
        styleDialogView(view);

        String title;
        if (mapsScreen != null) {
            title = "DELETE " + mapsScreen.selectedItems.size() + " PUZZLES?";
        } else {
            title = "DELETE PUZZLE?\n" + puzzle.getDisplayName();
        }

        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(title);

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.rgReason);
        // The duplicate reason is preselected when a duplicate is passed, and its tag is put into
        // the extra text below.
        group.check(duplicate != null ? R.id.rDuplicate : R.id.rNotSet);

        final EditText edExtra = (EditText) view.findViewById(R.id.edExtraText);

        if (duplicate != null && duplicate instanceof PuzzleEntry) {
            edExtra.append(buildMapTag((PuzzleEntry) duplicate, false));
        }

        final CheckBox chkDelComments = (CheckBox) view.findViewById(R.id.chkDelComments);

        dlg.setContentView(view, 1, true);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);
                params.add(new ApiClient.RequestParam("op", "d"));

                int i = 0;
                final ArrayList<PuzzleEntry> entries = new ArrayList<PuzzleEntry>();

                if (mapsScreen != null) {
                    // ids are sent as id, id2, id3, ...
                    for (Puzzle item : mapsScreen.selectedItems) {
                        // For example, three selected items are sent as id, id2 and id3.
                        params.add(new ApiClient.RequestParam("id" + ((i > 0) ? (i + 1) : ""), item.getId()));
                        ++i;
                        // Entries are copied before the selection is cleared, because the response
                        // handler needs them after clearList.
                        entries.add((PuzzleEntry) item);
                    }
                    // The selection is cleared as soon as OK is pressed, before the server
                    // answers. A failed request leaves it cleared.
                    mapsScreen.clearList(true);
                } else {
                    params.add(new ApiClient.RequestParam("id", puzzle.getId()));
                    entries.add(puzzle);
                }

                String reason = "";
                int rid = group.getCheckedRadioButtonId();
                // The reason is the chosen radio button's label. "Not set", or no match, leaves it
                // empty.
                if (rid != 0 && rid != R.id.rNotSet) {
                    RadioButton rb = (RadioButton) group.findViewById(rid);
                    if (rb != null) {
                        reason = rb.getText().toString();
                    }
                }

                // The extra text is appended after the label with one space, e.g. "Duplicate" + "
                // " + tag. Either part may be sent alone.
                String extra = edExtra.getText().toString().trim();
                if (!Util.isEmpty(extra)) {
                    if (!Util.isEmpty(reason)) {
                        reason += " ";
                    }
                    reason += extra;
                }
                if (!Util.isEmpty(reason)) {
                    // "umsg" is omitted when both the reason and the extra text are empty.
                    params.add(new ApiClient.RequestParam("umsg", reason));
                }
                if (chkDelComments.isChecked()) {
                    params.add(new ApiClient.RequestParam("delc", "1"));
                }

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        if (error == 0) {
                            // Any exception during local removal is swallowed, so the refresh and
                            // the result message still happen. Entries after the failing one stay
                            // in the local catalog.
                            try {
                                Catalog catalog = UApp.AppState.selectedMap.getCatalog();

                                for (PuzzleEntry entry : entries) {
                                    // Boxing picks remove(Object), so the value is removed rather
                                    // than a position.
                                    catalog.ids.remove(Integer.valueOf(entry.index));

                                    catalog.entries.remove(entry);
                                    catalog.removeEntry(entry);
                                    // Favorites are updated here only in list mode 20.
                                    if (activity instanceof MapsActivity
                                            && ((MapsActivity) activity).listMode == 20) {
                                        ((MapsActivity) activity).favoriteItems.remove(entry);
                                    }
                                    dataChanged = true;
                                }
                            } catch (Exception e) {
                            }

                            // Dropping the cached list makes the next display rebuild it from the
                            // catalog.
                            UApp.AppState.cachedList = null;

                            if (activity instanceof MapsActivity) {
                                ((MapsActivity) activity).refreshList();
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                        }
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };
                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });

        dlg.show(true);
    }

    private static void showResurrectDialog(final BaseActivity activity, final PuzzleEntry puzzle, final DataCallback callback) {
        final UDialog dlg = new UDialog(activity);
        dlg.setTitle("RESURRECT PUZZLE?\n" + puzzle.getDisplayName());
        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);

                params.add(new ApiClient.RequestParam("op", "resurrect"));
                params.add(new ApiClient.RequestParam("id", puzzle.getId()));

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        if (error == 0) {
                            if (activity instanceof MapsActivity) {
                                MapsActivity mapsScreen = (MapsActivity) activity;
                                // On success the puzzle leaves the favorites list whatever the
                                // list mode, and the list is redrawn.
                                mapsScreen.favoriteItems.remove(puzzle);
                                mapsScreen.refreshList();
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                        }
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };
                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });
        dlg.show(true);
    }

    static void showServerResult(Context context, int error, String msg) {
        if (error == 0) {
            UApp.showToast(context, "Server: OK", false);
        } else {
            // Server error text is turned into link text. The movement method makes those links
            // clickable in the dialog title.
            UDialog.createMessageDialog(context, ApiClient.toLinkText(ApiClient.getErrorText(context, error, msg)))
                    .setTitleMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void showRemoveTagDialog(final BaseActivity activity, final PuzzleEntry puzzle, final MapsActivity mapsScreen,
                                            final int hcv, final Dialog questionDlg) {
        final UDialog dlg = new UDialog(activity);

        String title = "REMOVE TAG?\n" + getCategoryTitle(activity, PuzzleData.tagToCategory(hcv), true, false);
        title += "\nfrom:\n";
        // The title shows the selection count when a list screen is given, otherwise the single
        // puzzle's name.
        title += mapsScreen != null ? (String.valueOf(mapsScreen.selectedItems.size()) + " objects") : puzzle.getDisplayName();

        dlg.setTitle(title);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionDlg != null) {
                    // The calling question dialog is closed before the update is sent, so it does
                    // not stay open behind the result.
                    questionDlg.dismiss();
                }
                MapsActivity.sendTagUpdate(activity, puzzle, mapsScreen, 0, 0, false, 0, hcv);
            }
        });

        dlg.show(true);
    }
	private boolean modeFlag;

	private static class QualityComparator extends BaseItemComparator {
		private QualityComparator() {
			super();
		}

		public int compare(Object arg1, Object arg2) {
			return compareItems((Puzzle) arg1, (Puzzle) arg2);
		}

		@Override
		public int compareItems(Puzzle i1, Puzzle i2) {
			float r1 = i1.getQuality();
			float r2 = i2.getQuality();
			if (r1 == r2) {
				return compareWithDirection(i1, i2, direction);
			}
			return (r1 < r2) ? direction : -direction;
		}
	}

	// Moderation menu for a puzzle entry; only shown when the app allows it.
	static void showItemMenu(final BaseActivity parent, final PuzzleEntry item, final View convertView, final int position, final boolean searchResultsMode, final DataCallback dataCallback) {
		if (!UApp.isAdmin()) {
			return;
		}
		final ArrayList<String> list = new ArrayList<String>();
		final MapsActivity mapsActivity;
		// The menu is tied to the list only when opened from a MapsActivity with a row view;
		// otherwise mapsActivity stays null and every list-dependent entry below is left out.
		if ((parent instanceof MapsActivity) && (convertView != null)) {
			mapsActivity = (MapsActivity) parent;
		} else {
			mapsActivity = null;
		}
		final boolean multiChoose = (mapsActivity != null) && mapsActivity.multiSelect;
		final boolean isDeleted = (item instanceof DeletedEntry);
		// In multi-select mode, opening the menu adds the item to the selection and highlights its
		// row before any choice is made, so the item stays selected even if the dialog is
		// dismissed.
		if (multiChoose) {
			mapsActivity.selectedItems.add(item);
			if (convertView != null) {
				convertView.setSelected(true);
			}
		}
		if (!multiChoose) {
			list.add("Info");
		}
		// A deleted entry gets only Resurrect, plus Info in single mode.
		if (isDeleted) {
			list.add("Resurrect");
		} else {
			if (multiChoose) {
				list.add("Select all");
				list.add("Delete");
			} else {
				list.add("Rename");
				list.add("Delete");
				// Offered only when this puzzle has a recorded match in duplicates.
				if ((mapsActivity != null) && (mapsActivity.duplicates.get(item) != null)) {
					list.add("Delete duplicate");
				}
				if ((mapsActivity != null) && !item.isApproved()) {
					list.add("Approve");
					list.add("Unrecognize");
					list.add("Immune");
				}
			}
			// selectedIndex must be a valid index into AnswerReward.categories whenever listMode
			// is 17; the default of -1 would fail here.
			if ((mapsActivity != null) && (mapsActivity.listMode == 17) && (AnswerReward.categories[mapsActivity.selectedIndex].count > 0)) {
				list.add("Move to category");
				if (multiChoose) {
					list.add("Remove from current category");
				}
			}
			if (!multiChoose && (mapsActivity != null)) {
				list.add("Find similar");
				list.add("Find more");
			}
			// Single mode already listed "Find similar" above, so only the to-top variant is added
			// there; multi mode gets a single "Find similar".
			if (mapsActivity != null) {
				if (multiChoose) {
					list.add("Find similar");
				} else {
					list.add("^ Find similar all to top ^");
				}
			}
			if (!multiChoose && (mapsActivity != null)) {
				if (!mapsActivity.duplicates.isEmpty()) {
					list.add("Show similar results");
					list.add("Clear similar results");
				}
				list.add("Multi select");
			}
			if (!multiChoose) {
				list.add("More");
			}
		}

		// The click index maps into this snapshot, so entries must not be added after it is taken.
		final String[] types2 = list.toArray(new String[list.size()]);
		final UDialog dialog = new UDialog(parent);
		dialog.addButtonList(types2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int index) {
				// Ignores indices outside the built list.
				if ((index < 0) || (index >= types2.length)) {
					return;
				}
				String s = types2[index];
				// The label itself is handed to runMenuAction, so menu texts here and in list2 act
				// as action keys and must stay in step with it.
				if (s == "More") {
					final ArrayList<String> list2 = new ArrayList<String>();
					list2.add("Boost");
					if (mapsActivity != null) {
						list2.add("Immune author");
					}
					list2.add("Limit publish");
					list2.add("Ban account");
					list2.add("Ban by uid (stop mults)");
					list2.add("Remove ban");
					list2.add("Ban list");
					list2.add("Unload");
					if (mapsActivity != null) {
						list2.add("Download all");
						list2.add("Show ID");
						list2.add("Deleted list full");
						list2.add("Deleted list by users");
					}
					final String[] types3 = list2.toArray(new String[list2.size()]);
					UDialog moreDialog = new UDialog(parent);
					moreDialog.addButtonList(types3, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog3, int index2) {
							if ((index2 < 0) || (index2 >= types3.length)) {
								return;
							}
							runMenuAction(types3[index2], parent, item, convertView, position, searchResultsMode, dataCallback, multiChoose, mapsActivity, null, 0);
						}
					});
					moreDialog.show(true);
				} else {
					runMenuAction(s, parent, item, convertView, position, searchResultsMode, dataCallback, multiChoose, mapsActivity, null, 0);
				}
			}
		});
		dialog.show(true);
	}


    /**
     * Runs one list menu action by its label. Most actions confirm with a dialog and send their op
     * only when OK is pressed. Actions that use mapsActivity expect the caller to pass the
     * activity showing the list.
     */
    static void runMenuAction(final String action, final BaseActivity ctx,
                              final PuzzleEntry entry, View itemView, final int bigId,
                              final boolean toTop, final DataCallback dataCallback,
                              final boolean multiSelect, final MapsActivity mapsActivity,
                              String authorName, final int authorUserId)
    {

        // Nothing runs, not even a dialog, until the app reports ready.
        if (!UApp.isReady()) return;

        // A null authorName falls back to the entry's own author for dialog text and the "nm"
        // param.
        final String authorName2 = authorName == null ? entry.getAuthor() : authorName;
        final ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
        RequestHelper.addCommonParams(params, false);
        if (entry != null)
            params.add(new ApiClient.RequestParam("id", entry.getId()));

        final ApiClient.BaseCallback callback = new ApiClient.BaseCallback() {
            @Override
            public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                showServerResult(ctx, resultCode, respString);
            }
        };

        // Branches match the action by reference (==), not by equals(). Callers must pass these
        // same string literals, which are interned; an equal string built at runtime will match no
        // branch.
        if (action == "Info") {
            params.add(new ApiClient.RequestParam("op", "i"));
            ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
        }
        else if (action == "Approve") {
            // Already-approved entries get no dialog.
            if (entry.isApproved())
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("APPROVE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The op is added only when OK is pressed, into the list shared by this call,
                    // which already holds the common params and id.
                    params.add(new ApiClient.RequestParam("op", "a"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Unrecognize") {
            // Unrecognize is likewise offered only for entries not yet approved.
            if (entry.isApproved())
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("UNRECOGNIZE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "u"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Rename") {
            showRenameDialog(ctx, entry, (String) null, bigId, toTop, dataCallback);
        }
        else if (action == "Delete") {
            showDeleteDialog(ctx, multiSelect ? null : entry,
                    multiSelect ? mapsActivity : null, dataCallback, null);
        }
        else if (action == "Delete duplicate") {
            if (mapsActivity != null) {
                CellScores scores = mapsActivity.duplicates.get(entry);
                if (scores != null) {
                    // This picks the partner with the highest score. Because mxw starts at 0, only
                    // positive scores count. For example, {A: 0.8, B: 0.9} picks B; if every score
                    // is 0 or less, best stays null and no dialog opens.
                    float mxw = 0; Puzzle best = null;
                    for (Map.Entry<Puzzle, Float> se : scores.scores.entrySet()) {
                        if (mxw < se.getValue()) {
                            mxw = se.getValue();
                            best = se.getKey();
                        }
                    }
                    if (best != null)
                        showDeleteDialog(ctx, multiSelect ? null : entry,
                                multiSelect ? mapsActivity : null, dataCallback, best);
                }
            }
        }

        else if (action == "Resurrect") {
            showResurrectDialog(ctx, entry, dataCallback);
        }
        else if (action == "Immune") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("IMMUNE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "im"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Immune author") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("IMMUNE AUTHOR?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ima"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }

        else if (action == "Multi select") {
            mapsActivity.multiSelect = true;
            // Starting multi-select resets the selection to just this entry.
            mapsActivity.selectedItems.clear();
            mapsActivity.selectedItems.add(entry);
            itemView.setSelected(true);
        }

        else if (action == "Add tags" || action == "Replace tags" || action == "Move to category") {
            // A category id is taken only in list mode 17 with a positive id at selectedIndex. A
            // found id forces replaceAll, so "Move to category" replaces tags. For example, "Add
            // tags" with cid 0 gives replaceAll false.
            int cid = 0;
            if (action == "Move to category" && mapsActivity != null && mapsActivity.listMode == 17)
                if (AnswerReward.categories[mapsActivity.selectedIndex].id > 0)
                    cid = AnswerReward.categories[mapsActivity.selectedIndex].id;
            boolean replaceAll = action == "Replace tags" || cid != 0;
            if (multiSelect)
                showPairPicker(ctx, null, mapsActivity, replaceAll, cid);
            else
                showPairPicker(ctx, entry, null, replaceAll, cid);
        }
        else if (action == "Remove from current category") {
            if (!multiSelect)
                return;
            // selectedIndex is checked against 0..80 before it indexes categories, and a zero id
            // opens no dialog.
            if (mapsActivity != null && mapsActivity.listMode == 17 &&
                    mapsActivity.selectedIndex >= 0 && mapsActivity.selectedIndex < 81) {
                int cid = AnswerReward.categories[mapsActivity.selectedIndex].id;
                if (cid != 0)
                    showRemoveTagDialog(ctx, null, mapsActivity, cid, null);
            }
        }

        else if (action == "Select all") {
            if (!multiSelect)
                return;
            final ArrayList<Puzzle> items = mapsActivity.getCurrentItems();
            if (items == null)
                return;
            // This adds to the current selection; the HashSet ignores items already selected.
            for (Puzzle entry2 : items)
                mapsActivity.selectedItems.add(entry2);
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Boost") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BOOST PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "boost"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Limit publish") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("LIMIT AUTHOR?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "16"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Ban account") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BAN USER?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "32"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Mark comment") {

            // A bigId of 0 means there is no comment to mark, so no dialog is shown.
            if (bigId == 0)
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("MARK COMMENT?");
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "mc"));
                    params.add(new ApiClient.RequestParam("mc", String.valueOf(bigId)));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, new ApiClient.BaseCallback() {

                        @Override
                        public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                            // The raw response is passed on only when resultCode is 0; the server
                            // result is shown either way.
                            if (resultCode == 0 && dataCallback != null) {
                                dataCallback.onData(response);
                            }
                            showServerResult(ctx, resultCode, respString);
                        }
                    });
                }
            });
            dlg.show(true);
        }

        else if (action == "Ban chat") {
            final UDialog dlg = new UDialog(ctx);
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dlg_adm_ban, null);
            styleDialog(dialogView);
            String msg = "BAN USER TO CHAT?\n" + authorName2;
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(msg);
            final EditText extraEdit = ((EditText) dialogView.findViewById(R.id.edExtraText));
            final EditText daysEdit = ((EditText) dialogView.findViewById(R.id.edDays));
            daysEdit.append("5");
            dlg.setView(dialogView, 1, false);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "8"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    // Days defaults to "5". Blank, non-numeric or non-positive input leaves out
                    // the "days" param.
                    String daysText = daysEdit.getText().toString().trim();
                    int days = 0; try { days = Integer.valueOf(daysText); } catch (NumberFormatException ignore) {}
                    if (days > 0)
                        params.add(new ApiClient.RequestParam("days", String.valueOf(days)));
                    String extra = "";
                    String extraEditText = extraEdit.getText().toString().trim();
                    if (!Util.isEmpty(extraEditText)) {
                        if (!Util.isEmpty(extra))
                            extra += " ";
                        extra += extraEditText;
                    }
                    if (!Util.isEmpty(extra)) {
                        // The message is cut to 255 chars and then trimmed again, so it can end up
                        // shorter than 255.
                        if (extra.length() > 255)
                            extra = extra.substring(0, 255).trim();
                        params.add(new ApiClient.RequestParam("umsg", extra));
                    }
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Ban by uid (stop mults)") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BAN USER BY UID?\n(include ban to chat and limit publish)\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This builds a fresh parameter list with only the common params, so unlike
                    // the other ban actions this request carries no "id" of the entry.
                    ArrayList<ApiClient.RequestParam> params2 = new ArrayList<ApiClient.RequestParam>();
                    RequestHelper.addCommonParams(params2, false);
                    params2.add(new ApiClient.RequestParam("op", "ban"));
                    params2.add(new ApiClient.RequestParam("flg", "88"));
                    params2.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params2, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Remove ban") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("AMNESTY?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "0"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, new ApiClient.BaseCallback() {

                        @Override
                        public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                            // Same as "Mark comment": dataCallback receives data only on
                            // resultCode 0.
                            if (resultCode == 0 && dataCallback != null) {
                                dataCallback.onData(response);
                            }
                            showServerResult(ctx, resultCode, respString);
                        }
                    });
                }
            });
            dlg.show(true);
        }
        else if (action == "Download all") {
            mapsActivity.startBulkDownload();
        }
        else if (action == "Unload") {
            entry.unload();
            if (ctx instanceof MapsActivity) {
                MapsActivity act = (MapsActivity) ctx;
                // selectedPuzzle and viewMode are updated before the adapter rebinds, so the
                // redrawn rows see the new values.
                act.selectedPuzzle = entry;
                act.viewMode++;
                act.adapter.notifyDataSetChanged();
            }
        }
        else if (action == "Analyze") {
            // Any exception from loading or starting the analyzer is dropped, so the menu action
            // returns normally.
            try {
                Solver.Analyzer an2 = new Solver.Analyzer();
                an2.load(entry, true);
                Solver.Analyzer.start(an2, 4, false, true, new Solver.Analyzer.AnalyzerCallback());
            } catch (Exception e) {
            }
        }
        else if (action == "Show ID") {
            // This toggles the busy flag and rebinds every row.
            mapsActivity.busy = !mapsActivity.busy;
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Deleted list full") {
            mapsActivity.reloadList(false);
        }
        else if (action == "Deleted list by users") {
            mapsActivity.reloadList(true);
        }
        else if (action == "Ban list") {
            showBannedList(ctx);
        }
        else if (action == "Find similar") {
            if (mapsActivity == null)
                return;
            if (multiSelect) {
                ArrayList<PuzzleEntry> items = new ArrayList<>();
                for (Puzzle entry2 : mapsActivity.selectedItems) {
                    if (entry2 instanceof PuzzleEntry)
                        items.add((PuzzleEntry) entry2);
                }
                // The list is cleared before the scan of the selected entries starts.
                mapsActivity.clearList(true);
                mapsActivity.startScan(items);
            }
            else
                mapsActivity.startMatchTask(entry, DEFAULT_MATCH);
        }
        else if (action == "Find more") {
            if (mapsActivity == null)
                return;
            mapsActivity.startMatchTask(entry, largeSpec);
        }
        else if (action == "^ Find similar all to top ^") {
            if (mapsActivity == null)
                return;
            ArrayList<Puzzle> items = mapsActivity.getCurrentItems();
            if (items == null)
                return;
            ArrayList<PuzzleEntry> items2 = new ArrayList<>();
            // This collects items from the start of the list up to and including the clicked
            // entry. Items that are not PuzzleEntry are skipped but still checked as the stop
            // point. If entry is absent, the whole list is scanned.
            for (Puzzle entry2 : items) {
                if (entry2 instanceof PuzzleEntry)
                    items2.add(((PuzzleEntry) entry2));
                if (entry2 == entry)
                    break;
            }
            mapsActivity.startScan(items2);
        }
        else if (action == "Show similar results") {
            mapsActivity.showGroupedMatches();
        }

        else if (action == "Clear similar results") {
            mapsActivity.duplicates.clear();
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Private message") {

            final UDialog dlg = new UDialog(ctx);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dlg_adm_pm, null);
            styleDialog(dialogView);
            String msg = "PRIVATE MESSAGE:\n" + authorName2;
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(msg);
            final EditText ed = ((EditText) dialogView.findViewById(R.id.edMsg));

            dlg.setView(dialogView, 1, false);

            dlg.addButton(R.string.Cancel, null);

            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String msg = ed.getText().toString().trim();
                    // An empty or blank message sends nothing.
                    if (Util.isEmpty(msg))
                        return;

                    // This sends its own parameter list with the target user_id instead of the
                    // entry id.
                    ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
                    RequestHelper.addCommonParams(params, false);
                    params.add(new ApiClient.RequestParam("op", "pm"));
                    params.add(new ApiClient.RequestParam("text", msg));
                    params.add(new ApiClient.RequestParam("user_id", String.valueOf(authorUserId)));

                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                    UApp.state.pendingRequest = null;
                }

            });

            dlg.show(true);
        }

    }
    private HashMap<Puzzle, String> customTexts = null;

    private AnswerReward.Section currentSection;

    private static void showBannedList(final BaseActivity activity) {
        ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
        RequestHelper.addParams(params, false);

        ApiClient.send(UApp.appContext, params, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onResponse(ApiClient client, int statusCode, byte[] response, String error) {
                // Status 0 is success. The body is a count, then for each entry an id, flags, a
                // category index, a title and an author.
                if (statusCode == 0) {
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(response));
                    try {
                        int count = reader.readInt();
                        if (count == 0) {
                            UDialog.createMessageDialog(activity, "List is empty");
                            return;
                        }

                        BanListAdapter bansAdapter = new BanListAdapter(activity);

                        for (int i = 0; i < count; ++i) {
                            MapEntry entry = new MapEntry();
                            entry.id = reader.readInt();
                            // Only bits 3 to 6 of the flags are kept.
                            entry.flags = reader.readInt() & RES_LIST_MAPS_FLAGS_MASK;
                            entry.categoryIndex = reader.readInt();
                            entry.title = Util.readString(reader);
                            entry.author = Util.readString(reader);
                            bansAdapter.bans.add(entry);
                        }

                        UDialog dialog = new UDialog(activity);
                        dialog.setTitle("Banned list");
                        dialog.setTitleBold();
                        dialog.setTitlePadding();
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.view_dlg_list2, null);

                        ((ListView) view.findViewById(R.id.list)).setAdapter(bansAdapter);
                        dialog.setContentView(view, 1, false);
                        dialog.show(true);
                    } catch (IOException ignored) {}
                } else if (!ApiClient.isSilentError(statusCode) && activity.isActive()) {
                    Spannable message = ApiClient.linkify(ApiClient.errorText(activity, statusCode, error));
                    UDialog.createSpannedMessageDialog(activity, message).setMessageMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    private void applyMarks(boolean forceSort, HashMap<Puzzle, String> customTexts) {
        this.forceSort = forceSort;
        this.customTexts = customTexts;
        switchMode(20);
    }

    private void showSimilarPercents(Puzzle map) {
        CellScores scoreData = duplicates.get(map);
        if (scoreData == null || scoreData.scores == null)
            return;
        favoriteItems.clear();
        for (Puzzle scored : scoreData.scores.keySet()) {
            Puzzle originalMap = UApp.AppState.selectedMap.findById(scored.getId());
            if (originalMap != null)
                favoriteItems.add(originalMap);
        }
        // map goes in at the front before sorting. It has no score of its own, so it gets no
        // percentage text.
        favoriteItems.add(0, map);
        Collections.sort(favoriteItems, new ScoreComparator(scoreData.scores));
        HashMap<Puzzle,String> texts = new HashMap<>();
        for (Puzzle scored : favoriteItems) {
            Float value = scoreData.scores.get(scored);
            if (value == null)
                continue;
            // Locale.US keeps a dot as the decimal separator, so 0.8234 becomes "\n82.34%".
            texts.put(scored, String.format(Locale.US, "\n%.2f%%", value * 100.0f));
        }
        applyMarks(false, texts);
    }

    private void showGroupedMatches() {
        if (duplicates.isEmpty())
            return;
        // This local list shadows the field, so the field is reached through this.duplicates
        // below.
        ArrayList<Puzzle> duplicates = new ArrayList<>();
        favoriteItems.clear();
        HashMap<Puzzle, String> texts = new HashMap<>();
        for (Map.Entry<Puzzle,CellScores> entry : this.duplicates.entrySet()) {
            Puzzle scored = entry.getKey();
            Puzzle originalMap = UApp.AppState.selectedMap.findById(scored.getId());
            if (originalMap == null)
                continue;
            // A map already placed, as a group head or as a member, is skipped, so each map
            // appears only once in the list.
            if (favoriteItems.contains(originalMap))
                continue;

            // The group head is listed even when none of its matches survive the filters below.
            favoriteItems.add(originalMap);

            HashMap<Puzzle, Float> scores = entry.getValue().scores;
            // The count covers every scored entry, including ones filtered out below.
            texts.put(originalMap, String.format(Locale.US, "\n---- (%d) ----", scores.size()));

            duplicates.clear();
            for (Map.Entry<Puzzle,Float> scoreEntry : scores.entrySet()) {
                Float value = scoreEntry.getValue();
                if (value == null)
                    continue;
                // Only scores at or above the default threshold join a group.
                if (value < DEFAULT_MATCH.weight)
                    continue;
                Puzzle scored1 = scoreEntry.getKey();
                Puzzle originalMap1 = UApp.AppState.selectedMap.findById(scored1.getId());
                if (originalMap1 == null)
                    continue;
                if (favoriteItems.contains(originalMap1))
                    continue;
                duplicates.add(originalMap1);
                texts.put(originalMap1, String.format(Locale.US, "\n%.2f%%", value * 100.f));
            }
            if (duplicates.isEmpty())
                continue;
            Collections.sort(duplicates, new ScoreComparator(scores));
            favoriteItems.addAll(duplicates);
        }
        applyMarks(false, texts);
    }

    private void startMatchTask(Puzzle map, MatchParams params) {
        // currentLoader is static, so only one loader runs at a time across all instances. A
        // second request is dropped, not queued.
        if (currentLoader != null)
            return;
        (currentLoader = new MapLoader()).startLoading(this, map, null, params);
    }

    private void startScan(ArrayList<PuzzleEntry> maps) {
        if (maps == null || maps.isEmpty())
            return;
        if (currentLoader != null)
            return;
        // Entries that are not downloaded are queued first. The queue is sent and the list
        // refreshed only when at least one entry was queued.
        boolean sendList = false;
        for (PuzzleEntry mapEntry : maps) {
            if (mapEntry.isDownloaded())
                continue;
            sendList |= queueEntry(mapEntry);
        }
        if (sendList) {
            sendQueuedDownloads();
            adapter.notifyDataSetChanged();
        }

        // Results from the previous scan are dropped before the new one starts.
        duplicates.clear();

        (currentLoader = new MapLoader()).startLoading(this, null, maps, DEFAULT_MATCH);
    }

    /**
     * Scores how closely temp matches map, from 0 to 1. It returns 0 for the same object, a
     * different type, sizes too far apart, or a pattern that fails to load. src already holds
     * map's cells, and tmp is refilled here with temp's cells.
     */
    private static float matchScore(Puzzle map, Puzzle temp, CellMath.Pattern src, CellMath.Pattern tmp, MatchParams p) throws Exception {
        float r = 0;
        if (temp == map)
            return 0;
        if (temp.getType() != map.getType())
            return 0;

        // ----

        int w = Math.min(map.width, temp.width);
        int h = Math.min(map.height, temp.height);

        // The allowed shortfall per side is p.count2, cut for small puzzles to (size+4)/10. A
        // width of 15 gives min(6, 1) = 1 cell, while widths from 25 up keep the full 6.
        int startX = p.count2;
        if (w < 25)
            startX = Math.min(startX, (w + 4) / 10);

        int startY = p.count2;
        if (h < 25)
            startY = Math.min(startY, (h + 4) / 10);

        // A candidate may be up to startX narrower or p.count wider than the source. Rejecting
        // here avoids loading its pattern at all.
        if ((temp.width < (src.width - startX)) || (temp.width > (src.width + p.count)))
            return 0;
        if ((temp.height < (src.height - startY)) || (temp.height > (src.height + p.count)))
            return 0;

        // ---

        if (!tmp.load(temp, temp.width, temp.height))
            return 0;

        // -----

        int dx = Math.abs(tmp.width - src.width);
        int dy = Math.abs(tmp.height - src.height);
        // Once the real loaded sizes are known, both the wider and the narrower direction are held
        // to startX/startY.
        if ((dx > startX) || dy > startY)
            return 0;

        if ((tmp.width == src.width) && (tmp.height == src.height))
            return bestCorrelation(tmp, src, 0, 0, p);

        // the pattern with fewer rows is slid over the other one
        boolean tmpFirst = tmp.height < src.height;
        CellMath.Pattern first = tmpFirst ? tmp : src;
        CellMath.Pattern second = tmpFirst ? src : tmp;
        // When the first pattern is wider, its offsets go negative so correlate() skips its
        // leading columns. Widths 12 against 10 give x+startPos from -2 to 0.
        int startPos = first.width <= second.width ? 0 : (second.width - first.width);

        // Every offset up to dx by dy is tried and the best score is kept. A size difference of 2
        // by 3 costs 12 correlations.
        for (int y = 0; y <= dy; y++) {
            for (int x = 0; x <= dx; x++) {
                float res = bestCorrelation(first, second, x + startPos, y, p);
                if (r < res)
                    r = res;
            }
        }

        return r;
    }

    private static float bestCorrelation(CellMath.Pattern a, CellMath.Pattern b, int startX, int startY, MatchParams p) {
        // The mirrored comparison runs only when the straight one falls below p.weight. Its result
        // is then returned in place of the straight score.
        float score = correlate(a, b, startX, startY, false);
        if (score < p.weight)
            score = correlate(a, b, startX, startY, true);
        return score;
    }

    private static float correlate(CellMath.Pattern a, CellMath.Pattern b, int startX, int startY, boolean reversed) {
        // Buffers are sized for at most 16 colors per pattern (16*16 pair counts). A freshly
        // allocated array is already zero, so later calls clear only the entries this color pair
        // can reach.
        if (columnWidths == null) {
            columnWidths = new int[256];
            columnHidden = new boolean[16];
            rowHidden = new boolean[16];
        } else {
            int n = a.colorCount * b.colorCount;
            for (int i = 0; i < n; i++)
                columnWidths[i] = 0;
            for (int i = 0; i < a.colorCount; i++)
                columnHidden[i] = false;
            for (int i = 0; i < b.colorCount; i++)
                rowHidden[i] = false;
        }

        int capacity = Math.min(a.width, b.width);
        int sx = 0;

        // A negative startX shifts the read start inside a instead of b, so both sides still cover
        // capacity columns.
        if (startX < 0) {
            sx = -startX;
            startX = 0;
        }

        for (int y = 0; y < a.height; y++) {
            int colOffset1 = a.width * y;
            // In reversed mode each row of a is read right to left, which matches b against a's
            // mirror image.
            int index1 = reversed ? (a.width - 1 - sx) : sx;
            int colOffset2 = (startY + y) * b.width + startX;
            for (int x = 0; x < capacity; x++) {
                int val1 = a.cells[colOffset1 + index1];
                int val2 = b.cells[colOffset2 + x];
                // Cells are counted per (b color, a color) pair, using a.colorCount as the row
                // stride.
                columnWidths[val2 * a.colorCount + val1]++;
                if (reversed)
                    index1--;
                else
                    index1++;
            }
        }

        int n = Math.min(a.colorCount, b.colorCount);
        int score = 0;

        // greedily pair the colors with the most matching cells
        for (int q = 0; q < n; q++) {
            int maxVal = 0;
            int bx = 0, by = 0;

            for (int c1 = 0; c1 < a.colorCount; c1++) {
                if (columnHidden[c1])
                    continue;
                for (int c2 = 0; c2 < b.colorCount; c2++) {
                    if (rowHidden[c2])
                        continue;
                    int val = columnWidths[c2 * a.colorCount + c1];
                    if (maxVal < val) {
                        maxVal = val;
                        bx = c1;
                        by = c2;
                    }
                }
            }

            // Each round takes the largest count among unused colors and retires both colors, so
            // no color is paired twice. There are min(colorCount) rounds.
            score += maxVal;
            columnHidden[bx] = true;
            rowHidden[by] = true;
        }

        // The result is the share of overlapping cells that land on paired colors. 80 of 10 x 10
        // gives 0.8, which passes the 0.75 default threshold.
        return (float) score / (capacity * a.height);
    }

    // ----------------------------------------------------------------

    private static final int RES_LIST_MAPS_FLAGS_MASK = 0x78;
    // --------------------------------------------------------------------

    public static void showTagPicker(final BaseActivity activity, final boolean isEdit, String mode, boolean twoColumns, final Object owner, final ResultCallback callback) {

        final Dialog dialog = new Dialog(activity);
        UDialog.configureDialog(dialog, true);
        dialog.setCanceledOnTouchOutside(false);

        final ArrayList<Integer> selected = new ArrayList<>();

        if (mode != null) {
            for (int i = 0; i < mode.length(); ++i)
                selected.add(AnswerReward.indexOfCode(mode.charAt(i) - 32));
        }

        final MapItemAdapter adapter = new MapItemAdapter(activity, twoColumns, null, selected);
        adapter.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Object tag = v.getTag();
                if (tag == null || !(tag instanceof Integer))
                    return;

                int sel = (Integer) tag;

                if (selected.contains(sel)) {
                    // The cast makes remove() drop the value rather than the element at that
                    // index.
                    selected.remove((Integer) sel);
                    v.setSelected(false);
                } else if (selected.size() < ((mode != null) ? 6 : (isEdit ? 1 : 2))) {
                    boolean dupFound = false;
                    if (selected.size() > 0 && mode == null) {
                        int first = selected.get(0);
                        AnswerReward.Box b1 = AnswerReward.boxes[first];
                        AnswerReward.Box b2 = AnswerReward.boxes[sel];
                        // A second tag in the same group as the first replaces it. A tag whose
                        // type equals the first's group is refused.
                        if (b2.group != 0 && ((b2.group == b1.type) || (b2.group == b1.group))) {
                            selected.remove(0);
                            dupFound = true;
                        } else if (b1.group != 0 && (b1.group == b2.type))
                            return;
                    }
                    selected.add(sel);
                    v.setSelected(true);
                    // A full refresh clears the highlight of the replaced first tag, whose view is
                    // not touched here.
                    if (dupFound)
                        adapter.notifyDataSetChanged();
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dlg_tags, null);
        UApp.setupFonts(contentView, false);

        BaseActivity.styleView(contentView);

        if (twoColumns) {
            contentView.findViewById(R.id.list).setVisibility(View.GONE);
            HeaderGridView grid = (HeaderGridView) contentView.findViewById(R.id.grid);
            grid.setVisibility(View.VISIBLE);
            if (!isEdit && (mode == null)) {
                View headerView = inflater.inflate(R.layout.dlg_tags_listhdr, null);
                grid.addHeaderView(headerView, null, false);
            }
            grid.setAdapter(adapter);
        } else {
            ListView list = (ListView) contentView.findViewById(R.id.list);
            if (!isEdit && (mode == null)) {
                View headerView = inflater.inflate(R.layout.dlg_tags_listhdr, null);
                list.addHeaderView(headerView, null, false);
            }
            list.setAdapter(adapter);
        }

        contentView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null)
                    callback.onResult(owner, true, selected.isEmpty() ? null : selected);
            }
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null)
                    callback.onResult(owner, false, null);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with back reports failure, the same as the cancel button.
                if (callback != null)
                    callback.onResult(owner, false, null);
            }
        });
        dialog.setContentView(contentView);
        dialog.show();
    }

    private static void showPairPicker(final BaseActivity ctx, final PuzzleEntry map, MapsActivity activity, boolean isEdit, final int ignoreMode) {
        // Outside multi-select the picker acts on the single map. In multi-select it acts on the
        // selection and returns early when nothing is selected.
        if (activity != null && !activity.multiSelect)
            activity = null;
        if (activity != null && activity.selectedItems.isEmpty())
            return;
        final MapsActivity activity2 = activity;
        final PuzzleEntry map2 = (activity2 != null) ? null : map;

        // The one-tag edit limit applies only when ignoreMode is set.
        showTagPicker(ctx, isEdit && (ignoreMode != 0), null, true, null, new ResultCallback() {
            @Override
            public void onResult(Object owner, final boolean success, ArrayList<Integer> selected) {

                if (!success || selected == null || selected.isEmpty())
                    return;

                int sel1 = selected.get(0);
                final int type1 = AnswerReward.boxes[sel1].type;

                int type2 = 0;
                // type2 stays 0 when only one tag was picked.
                if (selected.size() >= 2) {
                    int sel2 = selected.get(1);
                    type2 = AnswerReward.boxes[sel2].type;
                }

                if (ignoreMode != 0) {
                    if (ignoreMode == type1) {
                        UDialog.createMessageDialog(ctx, "Already set");
                        return;
                    }
                }

                // For a single map, a tag already in either slot, or the same pair in either
                // order, is refused.
                if (activity2 == null && !isEdit) {
                    if (type2 == 0) {
                        if ((map2.getFirstTag() == type1) || (map2.getSecondTag() == type1)) {
                            UDialog.createMessageDialog(ctx, "Already set");
                            return;
                        }
                    } else {
                        if (((map2.getFirstTag() == type1) && (map2.getSecondTag() == type2)) ||
                            ((map2.getFirstTag() == type2) && (map2.getSecondTag() == type1))) {
                            UDialog.createMessageDialog(ctx, "Already set");
                            return;
                        }
                    }
                }

                sendTagUpdate(ctx, map2, activity2, type1, type2, isEdit, ignoreMode, 0);
            }
        });
    }
	private View anchorView;
	
	//===============================================================================
	
	private static void sendTagUpdate(final BaseActivity parent, PuzzleEntry data, MapsActivity frag, int t1, int t2, boolean clear, int replId, int delId)
	{
		// Nothing to send when there is neither a tag to set nor a tag to remove.
		if (t1 == 0 && delId == 0)
			return;
					
		ArrayList<ApiClient.RequestParam> reqObj = new ArrayList<>();
		int count = 0;
									
		RequestHelper.addDefaultParams(reqObj, false);
	
		// A removal takes precedence: t1, t2, clear and replId are then ignored.
		if (delId != 0)
		{
			if (frag != null)
			{
				// Only selected items that carry delId in either tag slot are sent, as indexed ids
				// i0id, i1id and so on.
				for (Puzzle item : frag.selectedItems)
					if (item.getTag1() == delId || item.getTag2() == delId)
					{
						reqObj.add(new ApiClient.RequestParam("i"+count+"id", item.getId()));
						count++;
					}
				
				// This runs before the count check, so it happens even when nothing is sent.
				frag.clearList(true);
				
				if (count == 0)
				{
					UDialog.createMessageDialog(parent, "Already removed");
					return;
				}
			}
			else
				reqObj.add(new ApiClient.RequestParam("id", data.getId()));
			
			reqObj.add(new ApiClient.RequestParam("rem", String.valueOf(delId)));
		}
		else
		{
			// Replacing a tag with itself would change nothing.
			if (replId != 0 && replId == t1)
			{
				UDialog.createMessageDialog(parent, "Already set");
				return;
			}
			
			if (frag != null)
			{
				// Items that already have the tag are skipped: with no t2, t1 in either slot; with
				// t2, the pair in either order. Setting clear sends every selected item.
				for (Puzzle item : frag.selectedItems)
					if (!clear && (t2 == 0 ? item.getTag1() == t1 || item.getTag2() == t1 : 
						(item.getTag1() == t1 && item.getTag2() == t2) || 
						(item.getTag1() == t2 && item.getTag2() == t1)))
						continue;
					else
					{
						reqObj.add(new ApiClient.RequestParam("i"+count+"id", item.getId()));
						count++;
					}
			
				frag.clearList(true);
					
				if (count == 0)
				{
					UDialog.createMessageDialog(parent, "Already set");
					return;
				}
			}
			else
				reqObj.add(new ApiClient.RequestParam("id", data.getId()));
			
			reqObj.add(new ApiClient.RequestParam("t", String.valueOf(t1)));
			
			// A replacement sends neither t2, clr nor w.
			if (replId != 0)
				reqObj.add(new ApiClient.RequestParam("repls", String.valueOf(replId)));
			else
			{
				if (t2 != 0)
					reqObj.add(new ApiClient.RequestParam("t2", String.valueOf(t2)));
				
				if (clear)
					reqObj.add(new ApiClient.RequestParam("clr", "1"));
				
				reqObj.add(new ApiClient.RequestParam("w", "15"));
			}
		}
		
		ApiClient.BaseCallback resultCallback = new ApiClient.BaseCallback()
		{
			@Override
			public void onResult(ApiClient result, int code, byte[] body, String errorText)
			{
				Logger.log("tag result: "+code+" "+errorText);
				
				// A code of 0 is the only case in which the body is parsed.
				if (code == 0)
				{
					try
					{
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
						
						// packet type marker of a tag update reply
						if (dis.readInt() != 464752083)
							throw new Exception("Bad packet type");
						
						int entryId, iCount = 0;
						
						// list of (id, tag1, tag2) records terminated by a zero id
						while ((entryId = dis.readInt()) != 0)
						{
							// Masking reads the bytes as unsigned, 0 to 255.
							int v1 = dis.readByte() & 0xff, v2 = dis.readByte() & 0xff;
							
							// Ids missing from the local catalog are skipped but still counted.
							PuzzleEntry entry = UApp.AppState.storage.getCatalog().entries.get(entryId);
							
							if (entry != null)
							{
								entry.setTags(v1, v2);
								MapsActivity.dataChanged = true;
							}
							
							iCount++;
						}
						
						Logger.log("tags updated: "+iCount);
					}
					catch (Exception exc)
					{
					}
				}
				
				// The reply can arrive after the activity stopped; the UI is touched only while it
				// runs, and only a MapsActivity has an adapter to refresh.
				if (parent.isRunning())
				{
					if (parent instanceof MapsActivity)
						((MapsActivity)parent).adapter.notifyDataSetChanged();

					MapsActivity.showServerResult(parent, code, errorText);
				}
			}
		};
		
		ApiClient.sendRequest(UApp.context, reqObj, null, null, false, resultCallback);
	}
	
	//===============================================================================

	private void showSpinner(Context context, View view)
	{
		// The animation is loaded and started once and then shared, so all spinner views run in
		// step.
		if (fadeAnim == null)
		{
			fadeAnim = AnimationUtils.loadAnimation(context, R.anim.spinner_ani);
			fadeAnim.start();
		}
		
		view.setAnimation(fadeAnim);
		view.setVisibility(View.VISIBLE);
	}
	
	//===============================================================================
		
	private class CellListAdapter extends BaseAdapter
	{
		boolean gridMode;
		boolean smallText;
		int bottomPad, topPad;
		float wideWidth, narrowWidth;
		int iconPad, iconPadLarge;
		int cellHeight, cellHeightSmall, padLarge, padMedium;
		float extraGap;
		
		private ViewHelper viewHelper;
		PuzzleInfo tempInfo = new PuzzleInfo();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionItem bitmapLoader = UApp.AppState.getBitmapLoader();
		
		public CellListAdapter()
		{
			loadDimensions();
		}
		
		void loadDimensions()
		{
			smallText = UApp.AppState.isSmallText();
			
			// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 7.6 becomes 8.
			bottomPad = (int)(0.5f + getResources().getDimension(R.dimen.map_item_separator_std));
			topPad = (int)(0.5f + getResources().getDimension(R.dimen.map_item_separator_big));
			
			// Kept as float and rounded only where used.
			wideWidth = getResources().getDimension(R.dimen.map_icon_sz);
			narrowWidth = getResources().getDimension(R.dimen.map_icon_sz_ex);

			iconPad = (int)(0.5f + getResources().getDimension(R.dimen.map_icon_res_pad));
			iconPadLarge = (int)(0.5f + getResources().getDimension(R.dimen.map_icon_cat_pad));
			cellHeight = (int)(0.5f + getResources().getDimension(R.dimen.map_preview_big_sz));
			cellHeightSmall = (int)(0.5f + getResources().getDimension(R.dimen.map_preview_medium_sz));
			padLarge = (int)(0.5f + getResources().getDimension(R.dimen.preview_big_pad));
			padMedium = (int)(0.5f + getResources().getDimension(R.dimen.preview_medium_pad));
			
			extraGap = getResources().getDimension(R.dimen.map_category_icon_sz_with_vmarg);
		}
		
		// Resets a recycled cell to its default state before it is bound again
		private void bindItemView(ItemViewHolder itemHolder, Object item, boolean recolor, View.OnLongClickListener panelListener, final boolean clearHidden, boolean hideTopBar, boolean hasBottomBar, int padding)
		{
			// These fields are volatile, so other threads see the reset as soon as the cell is
			// rebound.
			itemHolder.boundItem = null;
			itemHolder.busy = false;
			
			itemHolder.rightPanel.setOnLongClickListener(panelListener);

			itemHolder.infoLayout.setVisibility(item == null ? View.GONE : View.VISIBLE);
			// The item, or null for an empty cell, is stored so listeners can read it back from
			// the view.
			itemHolder.infoLayout.setTag(item);
			
			if (recolor)
			{
				itemHolder.bottomBar.setVisibility(View.GONE);
				itemHolder.leftPanel.setVisibility(View.GONE);
			}
			
			itemHolder.statusIcon2.setVisibility(View.GONE);
			itemHolder.lockIcon.setVisibility(View.GONE);
			itemHolder.ratingLayout.setVisibility(View.GONE);
			itemHolder.ratingDivider.setVisibility(View.GONE);
			
			itemHolder.thumbnail.setVisibility(View.GONE);
			itemHolder.thumbnail.setOnClickListener(null);
			itemHolder.thumbnail.setClickable(false);
			itemHolder.thumbnail.reset();
			
			itemHolder.preview.setVisibility(View.GONE);
			itemHolder.preview.setOnClickListener(null);
			itemHolder.preview.setClickable(false);
			itemHolder.preview.reset();
			
			// INVISIBLE rather than GONE keeps the header's space, so row height does not change.
			itemHolder.header.setVisibility(View.INVISIBLE);
			itemHolder.header.setOnClickListener(null);
			itemHolder.header.setClickable(false);
			
			// A running animation is stopped before hiding, or it could keep drawing the badge.
			itemHolder.badgeView2.clearAnimation();
			itemHolder.badgeView2.setVisibility(View.INVISIBLE);

			itemHolder.menuButton.setVisibility(View.GONE);
			
			// The cell is a square whose side is wideWidth rounded, e.g. 47.6 gives 48.
			int sz = (int)(wideWidth + 0.5f);
			
			itemHolder.rowDivider.setMinimumHeight(sz);
			
			ViewGroup.LayoutParams params = itemHolder.container.getLayoutParams();
			
			params.height = sz;
			params.width = sz;
			// The layout params were changed in place, so a new layout pass must be requested.
			itemHolder.container.requestLayout();
			
			// The badge row's tag is cleared along with its visibility so that no stale state
			// carries over to the next item.
			if (clearHidden)
			{
				itemHolder.badgeRow.setVisibility(View.GONE);
				itemHolder.actionHolder.setVisibility(View.VISIBLE);
				itemHolder.badgeView.setVisibility(View.GONE);
				itemHolder.badgeRow.setTag(null);
			}
			
			if (hideTopBar)
				itemHolder.topBar.setVisibility(View.GONE);
			
			if (hasBottomBar)
			{
				itemHolder.statusIcon.setPadding(padding, padding, padding, padding);
				itemHolder.statusIcon.setVisibility(View.VISIBLE);
			}
			
			// A recycled panel may still show the selection of its previous item.
			if (editEnabled)
				itemHolder.rightPanel.setSelected(false);
		}
        int padSmall;

        private TextureDrawable ownBackCache;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the list size fall back to row 0.
            if (position >= getListSize()) {
                position = 0;
            }

            boolean      inflated;
            ItemViewHolder holder;
            View         view;

            if (convertView == null) {
                view = inflater.inflate(gridMode ? R.layout.item_map_grid : R.layout.item_map, null);
                BaseActivity.applyTheme(view, UApp.AppState.theme);

                holder = new ItemViewHolder();
                view.setTag(holder);

                holder.nameText        = (TextView) view.findViewById(R.id.text);
                holder.container       = view.findViewById(R.id.clickItem);
                holder.sizeHolder      = view.findViewById(R.id.imgSizeHolder);
                holder.thumbnail       = (PixelImageView) view.findViewById(R.id.imgPreview);
                holder.thumbnail.setHWAccel(false);
                holder.statusIcon      = (ImageView) view.findViewById(R.id.imgIcon);
                holder.downloadMini    = view.findViewById(R.id.imgDwlMini);
                holder.downloadBack    = view.findViewById(R.id.imgDwlBk);
                holder.progressAnim    = view.findViewById(R.id.imgAniProgr);
                holder.categoriesHolder = view.findViewById(R.id.categoriesHolder);
                holder.categoryIcon    = (ImageView) view.findViewById(R.id.imgCategory);
                holder.favIcon         = (ImageView) view.findViewById(R.id.imgFav);
                holder.solveTypeIcon   = (ImageView) view.findViewById(R.id.imgSolveType);
                holder.commentsIcon    = (ImageView) view.findViewById(R.id.comments);
                holder.ctxMenuButton   = (LinearLayout) view.findViewById(R.id.btnCtxMenu);

                if (gridMode) {
                    // Grid rows record clickCount so the context button width is recomputed only
                    // when clickCount changes later.
                    holder.ctxWidthVersion = clickCount;
                } else {
                    holder.top100Text      = (TextView) view.findViewById(R.id.textTop100);
                    holder.progressGroup   = view.findViewById(R.id.groupProgr);
                    holder.progressBar     = (ProgrBar) view.findViewById(R.id.progr);
                    holder.progressText    = (TextView) view.findViewById(R.id.textProgr);
                    holder.previewImage    = (PixelImageView) view.findViewById(R.id.imgPreviewBig);
                    holder.previewImage.setHWAccel(false);
                    holder.doneIcon        = view.findViewById(R.id.imgDone);
                    holder.doneSmallIcon   = view.findViewById(R.id.imgDoneSmall);
                    holder.ratingLayout    = (LinearLayout) view.findViewById(R.id.ratingHolder);
                    holder.minHeightHolder = view.findViewById(R.id.minHeightHolder);
                    holder.rightSide       = view.findViewById(R.id.groupRightSide);
                    holder.rightSideExtra  = view.findViewById(R.id.groupRightSideExtra);
                    holder.smallRightBtn   = view.findViewById(R.id.smallRightBtn);
                    holder.smallRightBtnImage = (ImageView) view.findViewById(R.id.smallRightBtnImg);
                    holder.tagsHolder      = view.findViewById(R.id.tagsHolder);
                }

                inflated = true;
            }
            else {
                holder = (ItemViewHolder) convertView.getTag();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and up, this stops a recycled row from animating the pressed or
                    // selected state left over from its previous item.
                    convertView.jumpDrawablesToCurrentState();
                }
                view = convertView;
                inflated = false;
            }

            // This resets the bottom padding on every bind, since indented category boxes set
            // topPad there and the view may be recycled.
            view.setPadding(0, 0, 0, bottomPad);

            holder.container.setOnClickListener(itemClickListener);
            if (!gridMode) holder.smallRightBtn.setOnClickListener(rightButtonListener);
            holder.downloadMini.setVisibility(View.INVISIBLE);

            if (isMainScreen()) { // main screen
                if (isHomeScreen()) {
                    // While continuePuzzle is set, row 0 is the Continue row and every later row
                    // is shifted up by one.
                    if (continuePuzzle != null) {
                        if (position == 0) {
                            boolean started = continuePuzzle.isStarted();

                            bindItemView(holder, null, false, null, true, true, !started, iconPad);

                            holder.container.setTag(continuePuzzle);

                            String ora = getString(R.string.Continue);
                            // the "Continue" label is shown without its first and last 3 characters
                            String shortOra = ora.length() > 6 ? ora.substring(3, ora.length() - 3) : ora;

                            holder.nameText.setText(shortOra + "\n" + (showNames ?
                                    continuePuzzle.getDisplayName() :
                                    "???"));

                            holder.statusIcon.setVisibility(started ? View.GONE : View.VISIBLE);
                            holder.thumbnail.setVisibility(started ? View.VISIBLE : View.GONE);
                            if (started) {
                                holder.thumbnail.setBackgroundResource(R.drawable.bk_preview_started);
                                Bitmap bmp = GameActivity.loadPreviewBitmap(continuePuzzle);
                                holder.thumbnail.setImageBitmap(bmp);
                            } else {
                                holder.statusIcon.setImageResource(continuePuzzle.isQuestion() ?
                                        (continuePuzzle.isInverted() ?
                                                R.drawable.ic_question_color_bk :
                                                R.drawable.ic_question_color) :
                                        R.drawable.ic_question);
                            }
                            holder.doneIcon.setVisibility(View.GONE);

                            holder.progressGroup.setVisibility(started ? View.VISIBLE : View.GONE);
                            if (started) {
                                int percent = continuePuzzle.getProgressPercent();
                                holder.progressText.setText(String.format("%d%%", percent));
                                holder.progressBar.setProgr(percent * 0.01f);
                            }
                            return view;
                        }
                        --position;
                    }

                    bindItemView(holder, null, true, null, true, true, true, iconPad);

                    // Home-screen rows map onto folderSpecs starting at 22. Row 0 gives
                    // folderSpecs[22], after the Continue shift.
                    position += 22;
                    CategoryItem cat = folderSpecs[position];

                    holder.container.setTag(cat);

                    String name = getString(cat.titleRes);
                    holder.nameText.setText(name);

                    holder.statusIcon.setImageResource(cat.iconRes);
                }
                else {
                    if (position >= folderList.size()) { // special category items after the folders
                        bindItemView(holder, null, true, null, true, true, true, iconPad);

                        // Rows after the folders map onto folderSpecs starting at 28. The first
                        // such row uses folderSpecs[28].
                        int index = position - folderList.size() + 28;

                        CategoryItem item2 = folderSpecs[index];
                        holder.container.setTag(item2);

                        String name = item2.kind == 28 ?
                                String.format(getString(R.string.more_puzzles_by), "sample_author") :
                                getString(item2.titleRes);

                        holder.nameText.setText(name);
                        holder.statusIcon.setImageResource(item2.iconRes);

                        return view;
                    }

                    bindItemView(holder, null, false, null, true, true, true, iconPad);

                    PuzzleGroup cat2 = folderList.get(position);

                    int solvedCount = cat2.getSolved(), itemCount = cat2.getCount();
                    // startedEntry requires both counts to be non-zero, so the division below
                    // never divides by zero.
                    boolean opened = cat2.isOpen(), solvedEntry = opened && cat2.isComplete(),
                            startedEntry = opened && !solvedEntry && solvedCount != 0 && itemCount != 0;

                    holder.container.setTag(cat2);

                    String name2 = cat2.getName(MapsActivity.this),
                            author = cat2.getAuthorName();

                    boolean hasAuthor2 = !TextUtils.isEmpty(author),
                            hasDescr2 = !TextUtils.isEmpty(cat2.note);
                    if (!hasDescr2 && !hasAuthor2) {
                        holder.nameText.setText(name2);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(name2 + "\n");
                        final int pos2 = ssb.length();

                        boolean oneLine;
                        if (hasDescr2) {
                            ssb.append(cat2.note);
                            oneLine = false;
                        } else {
                            oneLine = true;
                        }
                        if (hasAuthor2) {
                            if (!oneLine)
                                ssb.append("\n");
                            ssb.append(getString(R.string.Author)).append(": ").append(author);
                        }

                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.nameText.setText(ssb);
                    }

                    holder.statusIcon.setImageResource(cat2.getIcon());

                    holder.doneIcon.setVisibility(solvedEntry ? View.VISIBLE : View.GONE);
                    holder.progressGroup.setVisibility(startedEntry ? View.VISIBLE : View.GONE);
                    if (startedEntry) {
                        // Capped at 99 so a folder that is not marked complete never reads 100%.
                        // Example: 5 of 5 solved but incomplete shows 99%.
                        int percent = Math.min(solvedCount * 100 / itemCount, 99);
                        // Locale.US keeps the digits and the percent sign in ASCII whatever the
                        // device locale is.
                        holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                        holder.progressBar.setProgr((float) solvedCount / itemCount);
                    }
                }
                return view;
            }

            boolean folders = isFolderMode(), isFolderEdit = isEditFolderMode();
            Puzzle item;

            if (folders) { // puzzle category (other than main menu)
                boolean languages = currentMode == 7;

                // This reads as languages || (mode 12 && position < items.size()). In mode 12 the
                // map items come first, and rows after them fall through to filteredItems further
                // down.
                if (languages || currentMode == 12 && position < UApp.AppState.mapData.items.size()) {
                    boolean compactLinear = !smallText;

                    if (languages) {
                        // Every row below size shows the folderSpecs[19] entry. Rows from size
                        // onward are shifted down by size to index altItems.
                        int size = getPageCountMode();

                        if (size > 0) {
                            if (position < size) { // "all languages" entry
                                bindItemView(holder, null, true, null, true, true, true, iconPad);

                                CategoryItem cat2 = folderSpecs[19];

                                holder.container.setTag(cat2);

                                String ora = getString(R.string.all_lang);
                                int extra = UApp.AppState.mapData.counts[7];

                                String oraDop;
                                if (extra > 0 && needsRedraw) {
                                    oraDop = " + " + extra;
                                } else {
                                    oraDop = null;
                                }
                                boolean hasDop = !Util.isBlank(oraDop);
                                if (!hasDop && !compactLinear) {
                                    holder.nameText.setText(ora);
                                }
                                else {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(ora);
                                    if (hasDop) {
                                        ssb.append("\n");
                                    }
                                    final int pos2 = ssb.length();
                                    if (compactLinear) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    if (hasDop) {
                                        final int pos4 = ssb.length();
                                        ssb.append(oraDop);
                                        ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }

                                    holder.nameText.setText(ssb);
                                }

                                holder.statusIcon.setImageResource(cat2.iconRes);

                                return view;
                            }
                            position -= size;
                        }
                    }

                    AnswerReward.MapItem new2 = (languages ?
                            UApp.AppState.mapData.altItems :
                            UApp.AppState.mapData.items).get(position);

                    bindItemView(holder, new2.name, false, longClickListener, true, true, true, iconPad);
                    holder.ctxMenuButton.setOnClickListener(contextListener);

                    String ora = new2.name;
                    String oraLik = String.valueOf(new2.count);

                    String oraDop;
                    if (languages && needsRedraw && new2.extra > 0) {
                        oraDop = " + " + new2.extra;
                    } else {
                        oraDop = null;
                    }

                    boolean hasLik = !TextUtils.isEmpty(oraLik);

                    if (!hasLik && !compactLinear) {
                        holder.nameText.setText(ora);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(ora);
                        if (hasLik) {
                            ssb.append("\n");
                        }
                        final int pos3 = ssb.length();
                        if (compactLinear) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // total count
                        if (hasLik) {
                            ssb.append(oraLik);
                            ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos3, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // new items count
                            if (oraDop != null) {
                                final int pos5 = ssb.length();
                                ssb.append(oraDop);
                                ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos5, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            ssb.setSpan(new RelativeSizeSpan(0.8f), pos3, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.nameText.setText(ssb);
                    }

                    int icon = languages ? R.drawable.ic_sakura_on : R.drawable.ic_author_c;
                    holder.statusIcon.setImageResource(icon);

                    holder.container.setTag(new2.name);

                    int oldSolved = new2.solved, totalFav = new2.count;

                    // Progress and done marks apply only to language rows. totalFav != 0 guards
                    // the division below.
                    boolean solvedEntry = languages && totalFav != 0 && oldSolved == totalFav;
                    boolean startedEntry = languages && !solvedEntry && oldSolved != 0 && totalFav != 0;

                    holder.doneIcon.setVisibility(solvedEntry ? View.VISIBLE : View.INVISIBLE);
                    holder.progressGroup.setVisibility(startedEntry ? View.VISIBLE : View.GONE);
                    if (startedEntry) {
                        int percent = Math.min(oldSolved * 100 / totalFav, 99);
                        holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                        holder.progressBar.setProgr((float) oldSolved / totalFav);
                    }
                    return view;
                }

                if (currentMode == 3 || currentMode == 4) {

                    // Mode 3 reads categories from index 31 onward; mode 4 reads them from index
                    // 0.
                    if (currentMode == 3)
                        position += 31;

                    AnswerReward.Box box = AnswerReward.categories[position];

                    bindItemView(holder, null, true, null, false, false, true,
                            box.kind == 0 ? iconPad : iconPadLarge);

                    if (box.indented) {
                        view.setPadding(0, 0, 0, topPad);
                    }

                    String name2   = getCategoryTitle(MapsActivity.this, position, false, false),
                           rightOra = String.valueOf(box.total);

                    boolean hasLik = !TextUtils.isEmpty(rightOra);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(name2);

                    if (hasLik) {
                        ssb.append("\n");
                    }
                    final int pos2 = ssb.length();
                    ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (hasLik) {
                        ssb.append(rightOra);
                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.nameText.setText(ssb);

                    int level2 = getCategoryIcon(position);

                    holder.statusIcon.setImageResource(level2);

                    boolean hasButton = box.badge;

                    if (hasButton) {
                        holder.smallRightBtnImage.setImageResource(R.drawable.ic_top100_bronze);
                    }

                    // The button's tag holds the category position only while the badge button is
                    // visible.
                    holder.smallRightBtn.setTag(hasButton ? Integer.valueOf(position) : null);
                    holder.smallRightBtn.setVisibility(hasButton ? View.VISIBLE : View.GONE);
                    holder.rightSide.setVisibility(hasButton ? View.GONE : View.VISIBLE);
                    holder.rightSideExtra.setVisibility(hasButton ? View.GONE : View.VISIBLE);

                    holder.container.setTag(Integer.valueOf(position));

                    // The done mark is shown only for boxes that carry a badge and have done >=
                    // total.
                    boolean solved2 = hasButton && box.done >= box.total;
                    holder.doneSmallIcon.setVisibility(solved2 ? View.VISIBLE : View.GONE);

                    return view;
                }

                if (currentMode == 24) {

                    // While the started folder is empty, folderSpecs[9] is skipped. Row 9 shows
                    // folderSpecs[10], row 10 shows folderSpecs[11], and so on.
                    if (position >= 9 && isStartedFolderEmpty())
                        ++position;

                    CategoryItem item2  = folderSpecs[position];

                    bindItemView(holder, null, true, null, false, false, true, iconPad);

                    String name2 = getString(item2.titleRes);
                    String oraLik, oraDop;

                    if (item2.locked) {
                        if (item2.kind == 12) {
                            oraLik = getCountsText(false);
                            oraDop = null;
                        } else {
                            oraLik = String.valueOf(item2.rows);
                            // The index is bounds-checked because folderSpecs positions can run
                            // past the counts array.
                            if (needsRefresh && position < UApp.AppState.mapData.counts.length) {
                                int newCount = UApp.AppState.mapData.counts[position];
                                if (newCount > 0)
                                    oraDop = " + " + newCount;
                                else
                                    oraDop = null;
                            } else {
                                oraDop = null;
                            }
                        }
                    } else {
                        oraDop = null;
                        oraLik = null;
                    }

                    boolean compact = !smallText;

                    boolean hasLik = !TextUtils.isEmpty(oraLik);
                    if (!hasLik && !compact) {
                        holder.nameText.setText(name2);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(name2);

                        if (hasLik) {
                            ssb.append("\n");
                        }
                        final int pos2 = ssb.length();
                        if (compact) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (hasLik) {
                            // append count
                            ssb.append(oraLik);
                            ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // append " + N"
                            if (oraDop != null) {
                                final int pos4 = ssb.length();

                                ssb.append(oraDop);
                                ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.nameText.setText(ssb);
                    }

                    holder.statusIcon.setImageResource(item2.iconRes);

                    // A non-zero priority swaps the right-side group for the small top-100 button.
                    boolean hasButton = item2.priority != 0;
                    if (hasButton) {
                        holder.smallRightBtnImage.setImageResource(R.drawable.ic_top100);
                    }

                    holder.smallRightBtn.setTag(hasButton ? item2 : null);
                    holder.smallRightBtn.setVisibility(hasButton ? View.VISIBLE : View.GONE);
                    holder.rightSide.setVisibility(hasButton ? View.GONE : View.VISIBLE);
                    holder.rightSideExtra.setVisibility(hasButton ? View.GONE : View.VISIBLE);

                    holder.container.setTag(item2);

                    // rows != 0 keeps an empty entry from counting as solved through 0 >= 0.
                    boolean solved2 = item2.expanded && item2.rows != 0 && item2.solvedCount >= item2.rows;
                    holder.doneSmallIcon.setVisibility(solved2 ? View.VISIBLE : View.GONE);

                    return view;
                }

                // In mode 12, filteredItems rows follow the map items, so their count is
                // subtracted. Example: 5 items, position 7 gives index 2.
                int index = currentMode == 12 ? position - UApp.AppState.mapData.items.size() : position;
                item = filteredItems.get(index);
            }
            else {
                item = currentGroup.puzzles.get(position);
            }

            if (editEnabled) {
                boolean selected = multiSelect ? selectedItems.contains(item) : false;
                holder.container.setSelected(selected);
            }

            // List-only views are reset here because the category branches above may have shown
            // them on this recycled row.
            if (!gridMode) {
                holder.smallRightBtn.setTag(null);
                holder.smallRightBtn.setVisibility(View.GONE);
                holder.rightSide.setVisibility(View.VISIBLE);
                holder.rightSideExtra.setVisibility(View.GONE);
                holder.doneSmallIcon.setVisibility(View.GONE);
            }

            boolean shortInfo = paused && !gridMode;
            int previewMode = previewType;
            // Preview types 4 and above apply only to the grid; list rows fall back to type 0.
            if (!gridMode && previewMode >= 4)
                previewMode = 0;

            // Folder edit mode hides progress and completion marks.
            boolean showProgress = !(isFolderEdit && editMode),
                    revealed    = matchesFilter(item, folders, isFolderEdit, editMode, editMode2, filterText, listMode, editEnabled),
                    completed   = showProgress && item.isCompleted(),
                    started     = showProgress && item.isStarted(),
                    startedPrew = !revealed && started,
                    hible       = revealed || startedPrew,
                    downloaded  = hible && item.isDownloaded(),
                    simplePrew  = previewMode == 3,
                    largeCell   = hible && simplePrew;
            boolean bigPrew     = !gridMode && revealed && (previewMode == 1 || previewMode == 2);
            // big previews need a downloaded image
            if ((largeCell || bigPrew) && !downloaded) {
                bigPrew = false;
                largeCell = false;
            }
            boolean thumbHitable = hible && !bigPrew;

            boolean pending;
            if (!inflated) {
                boolean resetView, resetGfx;

                // A recycled row keeps its image only when it shows the same item with the same
                // preview kind and the same started state, and it is not the selected puzzle bound
                // under an older listVersion. In that case any load already running is taken over
                // as pending. When only the version is stale, the old image stays on screen while
                // a fresh load runs. Any other change clears the images.
                if (item == holder.boundItem && bigPrew == holder.bigPreview) {
                    boolean sameState = holder.started == startedPrew;
                    if (!hible || downloaded) {
                        if (sameState && (item != selectedPuzzle || holder.boundVersion >= listVersion)) {
                            pending = holder.loading;
                            resetView = false;
                            resetGfx = true;
                        } else if (sameState) {
                            resetView = true;
                            resetGfx = false;
                            pending = false;
                        } else {
                            resetView = true;
                            resetGfx = true;
                            pending = false;
                        }
                    } else {
                        resetView = true;
                        resetGfx = true;
                        pending = false;
                    }
                } else {
                    resetView = true;
                    resetGfx = true;
                    pending = false;
                }

                if (resetView) {
                    holder.loading = false;

                    if (resetGfx) {
                        holder.thumbnail.clearImage();
                        if (!gridMode) {
                            holder.previewImage.clearImage();
                        }
                    }
                }
            } else {
                pending = false;
            }

            // These are written before any load is submitted, because the loader thread compares
            // the captured item with boundItem to drop stale results.
            holder.boundItem = item;
            holder.boundVersion = listVersion;
            holder.started = startedPrew;
            holder.bigPreview = bigPrew;

            holder.container.setTag(item);

            // Names stay as "???" unless showNames is set or the item is revealed. A subtitle is
            // replaced only when one exists.
            boolean lunaPrima = showNames || revealed;
            item.fillInfo(tempInfo);

            if (!lunaPrima) {
                tempInfo.title = "???";

                if (!TextUtils.isEmpty(tempInfo.subtitle))
                    tempInfo.subtitle = "???";
            }

            boolean numbered = isListScreen();
            // In listMode 17 ascending, the number comes from indexByItem, and a missing entry
            // counts as 0. Only positive numbers are prefixed. Example: 3 gives "3. Title".
            boolean queueRank = listMode == 17 && ascending;
            if (numbered || queueRank) {
                int numar;
                if (queueRank) {
                    Integer index = indexByItem.get(item);
                    numar = index == null ? 0 : index;
                } else {
                    numar = item.getCount(categoryIndex);
                }

                if (numar > 0)
                    tempInfo.title = String.valueOf(numar) + ". " + tempInfo.title;
            }

            String author = item.getAuthor();
            boolean hasAuthor = !TextUtils.isEmpty(author);

            if (gridMode) {
                int visib = hasAuthor ? View.VISIBLE : View.GONE;

                // The grid relayout runs on the first bind and whenever author visibility flips.
                // The author views are looked up lazily on that first pass.
                if (holder.authorHolder == null || visib != holder.authorHolder.getVisibility()) {
                    int pad = holder.nameText.getLineHeight(),
                        pad2 = (int) holder.nameText.getPaint().descent();

                    if (holder.authorHolder == null) {
                        holder.authorHolder = view.findViewById(R.id.textAuthorHolder);
                        holder.authorText = (TextView) view.findViewById(R.id.textAuthor);
                        // Heights come from the text line height (pad) and the descent (pad2).
                        // Example: with pad 40 and pad2 10, the author holder is 50, and the
                        // context button is 140 plus the standard item padding.
                        holder.authorHolder.getLayoutParams().height = 1 * pad + pad2;
                        holder.authorHolder.requestLayout();

                        ViewGroup.LayoutParams layPar3 = holder.ctxMenuButton.getLayoutParams();
                        layPar3.width = (int) getResources().getDimension(previewMode == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
                        layPar3.height = 3 * pad + 2 * pad2 + (int) getResources().getDimension(R.dimen.map_clickitem_pad_std);
                        holder.ctxMenuButton.requestLayout();
                    }

                    ViewGroup.LayoutParams layPar2 = holder.nameText.getLayoutParams();

                    // Two title lines are used with an author and three without. Example: with pad
                    // 40 and pad2 10, the height is 90 with an author and 140 without.
                    int lines = (hasAuthor ? 0 : 1) + 2;
                    holder.nameText.setMaxLines(lines);
                    layPar2.height = lines * pad + pad2 + (hasAuthor ? 0 : pad2);
                    holder.nameText.requestLayout();

                    holder.authorHolder.setVisibility(visib);
                }

                if (hasAuthor)
                    holder.authorText.setText(author);
            }

            boolean hasDescr;
            String descr;
            // Flat groups never show descriptions.
            if (currentGroup != null && currentGroup.flat) {
                hasDescr = false;
                descr = null;
            } else {
                descr = gridMode ? null : item.getDescription();
                hasDescr = !TextUtils.isEmpty(descr);
            }

            // The subtitle needs lunaPrima so a hidden name is not given away by its subtitle.
            boolean  hasLik = lunaPrima && !TextUtils.isEmpty(tempInfo.subtitle),
                     hasFlags = editEnabled && (filterActive || listMode == 20),
                     bottom = editEnabled && (listMode == 20 || !duplicates.isEmpty()),
                     extended = hasLik || hasDescr || hasAuthor && !gridMode || hasFlags || bottom;

            if (!extended && !shortInfo) {  // usual case
                holder.nameText.setText(tempInfo.title);
            }
            else {
                SpannableStringBuilder ssb = new SpannableStringBuilder(tempInfo.title);

                // In short and grid layouts the subtitle follows the title on the same line.
                if (extended)
                    ssb.append(hasLik && (shortInfo || gridMode) ? " " : "\n");

                final int pos2 = ssb.length();

                if (shortInfo) {
                    ssb.setSpan(new RelativeSizeSpan(smallText ? 0.85f : 0.7f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (extended) {
                    int posLik;
                    boolean lineEmpty;

                    if (hasLik) {
                        ssb.append("(").append(tempInfo.subtitle).append(")");
                        ssb.setSpan(new ForegroundColorSpan(gridMode ? 0xFFA0A0A0 : 0xFFC0C0C0), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        posLik = ssb.length();
                        lineEmpty = false;
                    } else {
                        posLik = pos2;
                        lineEmpty = true;
                    }

                    if (hasDescr) {
                        if (!lineEmpty)
                            ssb.append("\n");
                        ssb.append(descr);
                        lineEmpty = false;
                    }

                    if (hasAuthor && !gridMode) {
                        if (!lineEmpty) {
                            ssb.append(hasDescr && shortInfo ? " " : "\n");
                        }
                        ssb.append(getString(R.string.Author)).append(": ").append(author);
                    }

                    if (hasFlags) {
                        ssb.append(" [").append(item.getStatusText()).append("]");
                    }

                    // The grey span is applied only when something was appended after the
                    // subtitle.
                    if (ssb.length() > posLik) {
                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), posLik, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (bottom) {
                        int posLik2 = ssb.length();

                        // Custom text in listMode 20 takes precedence over duplicate scores.
                        if (listMode == 20 && customTexts != null) {
                            String add = customTexts.get(item);
                            if (!Util.isBlank(add)) {
                                ssb.append(add);
                            }
                        } else if (!duplicates.isEmpty()) {
                            CellScores duo = duplicates.get(item);
                            if (duo != null) {
                                // With null scores only " @" is shown. Otherwise maxScore is shown
                                // as a percentage with the entry count. Example: 0.875 and 3
                                // entries give "87.50% (3)".
                                if (duo.scores == null) {
                                    ssb.append(" @");
                                } else {
                                    ssb.append(String.format(Locale.US, "\n%.2f%% (%d)", duo.maxScore * 100f, duo.scores.size()));
                                }
                            }
                        }

                        if (ssb.length() > posLik2) {
                            ssb.setSpan(new ForegroundColorSpan(0xFFC06060), posLik2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Grid cells keep the secondary text at full size.
                    if (!gridMode) ssb.setSpan(new RelativeSizeSpan(shortInfo ? (smallText ? 0.75f : 0.6f) : 0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.nameText.setText(ssb);
            }

            // The target image view is chosen once here and captured by the load task, so a result
            // always lands in the view picked at bind time.
            final PixelImageView iv = bigPrew ? holder.previewImage : holder.thumbnail;

            // 2 - default category icon (scales)
            int categoryKind = 2;
            if (hible) {
                if (bigPrew) {
                    if (ownBackCache == null) {
                        ownBackCache = new TextureDrawable(MapsActivity.this, R.drawable.rice_paper_small, density * 4.0f);
                        ownBackCache.setBorder(density * 1.0f, 0xFFA0A0A0);
                    }

                    holder.previewImage.setOwnBack(ownBackCache);
                    holder.previewImage.setMul(true);

                    boolean wide = previewMode == 2;

                    int size = wide ? cellHeight : cellHeightSmall,
                        pad2 = wide ? padLarge : padSmall;
                    holder.previewImage.setPadding(pad2, pad2, pad2, pad2);

                    ViewGroup.LayoutParams layoutParams = holder.previewImage.getLayoutParams();
                    layoutParams.height = size;
                    layoutParams.width = size;
                    holder.previewImage.requestLayout();
                }
                else {
                    holder.thumbnail.setBackgroundResource(startedPrew ? R.drawable.bk_preview_started : R.drawable.bk_preview);
                }
            }
            else {
                holder.statusIcon.setPadding(iconPad, iconPad, iconPad, iconPad);
                holder.statusIcon.setImageResource(item.isQuestion() ? (item.isInverted() ? R.drawable.ic_question_color_bk : R.drawable.ic_question_color) : R.drawable.ic_question);
            }

            holder.statusIcon.setVisibility(hible ? View.GONE : View.VISIBLE);
            holder.thumbnail.setVisibility(thumbHitable ? View.VISIBLE : View.GONE);
            if (!gridMode) holder.previewImage.setVisibility(bigPrew ? View.VISIBLE : View.GONE);

            if (!gridMode) {
                holder.doneIcon.setVisibility(completed ? View.VISIBLE : View.INVISIBLE);
                holder.progressGroup.setVisibility(started ? View.VISIBLE : View.GONE);

                if (started) {
                    int percent = item.getProgressPercent();
                    holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                    holder.progressBar.setProgr(percent * 0.01f);
                }
            }

            // This reads as (isFolderEdit && editMode) || folders.
            boolean showCtx = isFolderEdit && editMode || folders;
            holder.ctxMenuButton.setVisibility(showCtx ? View.VISIBLE : View.GONE);
            holder.ctxMenuButton.setTag(showCtx ? item : null);
            holder.ctxMenuButton.setOnClickListener(showCtx ? contextListener : null);
            holder.container.setOnLongClickListener(showCtx ? longClickListener : null);

            int nother;
            if (!showSymbols && !(isFolderEdit && editMode)) {
                nother = 0;
            } else {
                nother = item.getSolveIcon();
                if (nother != 0)
                    holder.solveTypeIcon.setImageResource(nother);
            }

            holder.solveTypeIcon.setVisibility(nother == 0 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            boolean hasComm = folders && item.hasComments();

            boolean hasFlags2;
            if (hasComm) {
                holder.commentsIcon.setImageResource(R.drawable.ic_chat_23);
                hasFlags2 = false;
            }
            else {
                // Bits 0x30 select a flag icon. 0x20 takes the sakura icon, and 0x10 alone takes
                // the world icon.
                hasFlags2 = isFolderEdit && editMode && (item.getFlags() & 0x30) != 0;
                if (hasFlags2) {
                    int flagIcon = (item.getFlags() & 0x20) != 0 ?
                            R.drawable.ic_sakura_24 :
                            R.drawable.ic_world_24;

                    holder.commentsIcon.setImageResource(flagIcon);
                }
            }

            // The grid keeps the space of a hidden icon with INVISIBLE, while the list collapses
            // it with GONE.
            holder.commentsIcon.setVisibility(!hasComm && !hasFlags2 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            //
            //   Image view setup
            //

            iv.setTag(item);
            // Preview clicks are live only for revealed items; the download listener may replace
            // this below.
            iv.setOnClickListener(revealed ? previewClickListener : null);
            iv.setClickable(revealed);

            holder.downloadBack.setVisibility(View.INVISIBLE);
            holder.downloadBack.setOnClickListener(null);
            holder.downloadBack.setClickable(false);

            // Items in mapList show the spinner and never get a download button.
            boolean animacja = item instanceof PuzzleEntry && mapList.contains((PuzzleEntry) item);
            if (animacja) {
                showSpinner(MapsActivity.this, holder.progressAnim);
            } else {
                holder.progressAnim.clearAnimation();
                holder.progressAnim.setVisibility(View.INVISIBLE);
            }

            //
            //   Extra parts
            //

            if (!gridMode) {
                float rat1, rat2, rat3;
                boolean hasRatings;
                if (folders) {
                    rat1 = item.getDifficulty();
                    rat2 = item.getQuality();
                    rat3 = item.getRating();

                    hasRatings = rat1 != 0 || rat2 != 0 || rat3 != 0;
                } else {
                    hasRatings = false;
                    rat1 = 0;
                    rat2 = 0;
                    rat3 = 0;
                }

                holder.ratingLayout.setVisibility(hasRatings ? View.VISIBLE : View.GONE);
                if (hasRatings) {
                    // Rating views are looked up once per holder, on the first row that needs
                    // them.
                    if (holder.rating1 == null) {
                        holder.rating1         = (RatingBar) view.findViewById(R.id.rating1);
                        holder.rating2         = (RatingBar) view.findViewById(R.id.rating2);
                        holder.rating3         = (RatingBar) view.findViewById(R.id.rating3);
                        holder.ratingSeparator = view.findViewById(R.id.rating2Separator);
                    }

                    boolean vertl = simplePrew && !smallText;
                    holder.ratingLayout.setOrientation(vertl ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    holder.ratingSeparator.setVisibility(vertl ? View.GONE : View.VISIBLE);

                    holder.rating1.setVisibility(rat1 != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.rating2.setVisibility(rat2 != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.rating3.setVisibility(rat3 != 0 ? View.VISIBLE : View.INVISIBLE);

                    if (rat1 != 0) {
                        holder.rating1.setRating(rat1);
                    }

                    if (rat2 != 0) {
                        holder.rating2.setRating(rat2);
                    }

                    if (rat3 != 0) {
                        holder.rating3.setRating(rat3);
                    }
                }

                // tags
                boolean hasTags = folders && item.hasTags();
                boolean tageAcum = showTags && hasTags;
                holder.tagsHolder.setVisibility(tageAcum ? View.VISIBLE : View.GONE);
                if (tageAcum) {
                    if (holder.tag1Text == null) {
                        holder.tag1Text = (TextView) view.findViewById(R.id.tag1);
                        holder.tag2Text = (TextView) view.findViewById(R.id.tag2);
                    }

                    int onu = item.getTag1Id(),
                        doi = item.getTag2Id();
                    // A single tag is shown in the second slot. When tag2 is 0, tag1 moves there
                    // and the first slot stays blank.
                    if (doi == 0) {
                        doi = onu;
                        onu = 0;
                    }
                    holder.tag1Text.setVisibility(onu > 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.tag2Text.setVisibility(doi > 0 ? View.VISIBLE : View.INVISIBLE);

                    if (onu > 0) {
                        holder.tag1Text.setText(getCategoryTitle(MapsActivity.this, AnswerReward.categoryOf(onu), true, false));
                    }
                    if (doi > 0) {
                        holder.tag2Text.setText(getCategoryTitle(MapsActivity.this, AnswerReward.categoryOf(doi), true, false));
                    }
                }
            }

            // top 100 rank: 1 - weekly, 0 - overall, -1 - none
            int rank = numbered ? -1 : item.getRank();
            // This reads as showCategory || (mode 13 && info list) || rank != -1, with folderSpecs
            // indexed by listMode.
            boolean left = folders && (folderSpecs[listMode].showCategory || currentMode == 13 && isInfoListScreen() ||
                    rank != -1);
            if (left) {
                if (rank == 1) {
                    categoryKind = 4;
                } else if (rank == 0) {
                    categoryKind = 3;
                } else if (item.isSpecial()) {
                    categoryKind = item.isBright() ? 1 : 0;
                }

                // The default kind 2 shows the scales icon. A special item that is not bright gets
                // kind 0, which hides the icon.
                if (categoryKind == 0) {
                    left = false;
                } else {
                    holder.categoryIcon.setImageResource(categoryKind == 4 ? R.drawable.ic_top100_week_24 : categoryKind == 3 ? R.drawable.ic_top100_24 : categoryKind == 1 ? R.drawable.ic_sun_24 : R.drawable.ic_scales_24);
                    if (!gridMode && rank != -1) {
                        holder.top100Text.setTextColor(rank == 1 ? 0xFFC4D1FF : 0xFFE6DF72);
                        // The rank value doubles as the count index for the top-100 number.
                        holder.top100Text.setText(String.valueOf(item.getCount(rank)));
                    }
                }
            }

            // Heart & Sakura
            int leftVisibility = View.GONE;
            boolean bookMark;
            if (folders) {
                // The heart wins over sakura. The heart is skipped in listMode 8, and sakura in
                // listModes 7, 18 and 19.
                if (listMode != 8 && UApp.AppState.mapData.favorites.isFavorite(item)) {
                    holder.favIcon.setImageResource(R.drawable.ic_heart_24);
                    bookMark = true;
                } else if (listMode != 18 && listMode != 7 && listMode != 19 &&
                        UApp.AppState.mapData.isSakura(item.getAuthor())) {
                    holder.favIcon.setImageResource(R.drawable.ic_sakura_24);
                    bookMark = true;
                } else {
                    bookMark = false;
                }
            } else {
                bookMark = false;
            }

            boolean showLeft = left || bookMark;
            if (showLeft) {
                holder.categoryIcon.setVisibility(left ? View.VISIBLE : View.GONE);
                holder.favIcon.setVisibility(bookMark ? View.VISIBLE : View.GONE);
                if (!gridMode) holder.top100Text.setVisibility(rank != -1 ? View.VISIBLE : View.GONE);
            }
            if (showLeft) {
                leftVisibility = View.VISIBLE;
            } else if (gridMode) {
                leftVisibility = View.INVISIBLE;
            }
            holder.categoriesHolder.setVisibility(leftVisibility);

            if (!gridMode) {
                float wV = simplePrew ? wideWidth : narrowWidth,
                      hV = largeCell ? wideWidth : narrowWidth;

                ViewGroup.LayoutParams layParams = holder.sizeHolder.getLayoutParams();
                // Adding 0.5 rounds to the nearest pixel. Example: 47.6 becomes 48.
                layParams.width = (int) (wV + 0.5f);
                layParams.height = (int) (0.5f + hV);
                holder.sizeHolder.requestLayout();

                // extra height for the icons below the preview
                boolean cond = showLeft && !bigPrew || hasComm && !largeCell && (started || completed);
                float minHeight = cond ? hV + extraGap : hV;
                holder.minHeightHolder.setMinimumHeight((int) (minHeight + 0.5f));
            }
            else if (holder.ctxWidthVersion != clickCount) {
                holder.ctxWidthVersion = clickCount;

                holder.ctxMenuButton.getLayoutParams().width = (int) getResources().getDimension(previewMode == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
                holder.ctxMenuButton.requestLayout();
                view.requestLayout();
            }

            // A load starts only for a visible image with no load already pending. In folders, an
            // item that is not downloaded gets the download button rather than a load.
            if (hible && !pending) {
                if (folders && !downloaded) {
                    if (!animacja) {
                        holder.downloadMini.setVisibility(View.VISIBLE);
                        iv.setOnClickListener(downloadClickListener);
                    }
                } else {
                    // Set before submitting, so a rebind of the same item finds the load pending
                    // and does not start a second one. It is cleared when the row is reset, or
                    // when a load of a non-started item yields no bitmap.
                    holder.loading = true;

                    final Puzzle capturedItem = item;
                    final ItemViewHolder capturedHolder = holder;
                    final boolean capturedStarted = startedPrew, capturedFolder = folders, capturedSelected = animacja;
                    bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound to another item before this task
                            // ran. In that case nothing is loaded.
                            if (capturedItem != capturedHolder.boundItem)
                                return;

                            Bitmap bitmap = null;

                            try {
                                if (capturedStarted) {
                                    bitmap = GameActivity.loadPreviewBitmap(capturedItem);
                                } else {
                                    bitmap = capturedItem.loadBitmap(false);
                                }
                            } catch (IOException ex) {
                                // no preview available
                            }

                            if (bitmap != null) {
                                // This is checked again after decoding and once more on the UI
                                // thread, because rebinding happens on the UI thread while the
                                // load runs. A bitmap that is no longer wanted is recycled instead
                                // of shown.
                                if (capturedItem != capturedHolder.boundItem) {
                                    bitmap.recycle();
                                    return;
                                }

                                final Bitmap bitmap2 = bitmap;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (capturedItem != capturedHolder.boundItem) {
                                            bitmap2.recycle();
                                            return;
                                        }

                                        iv.setImageBitmap(bitmap2);
                                    }
                                });
                            } else if (!capturedStarted) {
                                capturedHolder.loading = false;

                                if (capturedFolder) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (capturedItem == capturedHolder.boundItem && !capturedSelected) {
                                                capturedHolder.downloadMini.setVisibility(View.VISIBLE);
                                                iv.setOnClickListener(downloadClickListener);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } else if (!hible && folders && !item.isDownloaded()) {
                holder.downloadBack.setVisibility(View.VISIBLE);

                if (!animacja) {
                    holder.downloadBack.setTag(item);
                    holder.downloadBack.setOnClickListener(downloadClickListener);
                    holder.downloadMini.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
		int lastIndex;

		@Override
		public int getCount()
		{
			return MapsActivity.this.getListSize();
		}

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
	}

    private static      boolean         initialized;
    private int listVersion;

    private boolean listChanged;


    private static class ItemRecord {
        int id;
        int count;
        int total;
        String name;
        String text;
    }
	private View bottomView;

	private static class MapItemAdapter extends BaseAdapter
	{
		Context context;
		View.OnClickListener clickListener;
		LayoutInflater inflater;
		boolean gridMode;
		int bigSpacing;
		int sideSpacing;
		ArrayList<Integer> selectedIds;

		public MapItemAdapter(Context context, boolean gridMode, View.OnClickListener clickListener, ArrayList<Integer> selectedIds)
		{
			this.context = context;
			this.clickListener = clickListener;
			this.selectedIds = selectedIds;
			this.gridMode = gridMode;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sideSpacing = (int)context.getResources().getDimension(R.dimen.map_item_separator_std);
			bigSpacing = (int)context.getResources().getDimension(R.dimen.map_item_separator_big);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Positions 49 and above fall back to 0. Rows map to category indices 31..79, so
			// position 0 shows categories[31] and position 48 shows categories[79].
			if(position>=49) position=0;
			int itemIndex = position + 31;
			boolean createMode = convertView==null;

			if(createMode) {
				convertView = inflater.inflate(gridMode ? R.layout.item_picktag_grid : R.layout.item_map, null);
				BaseActivity.applyFont(convertView, UApp.instance.font);
			}
			else if(Build.VERSION.SDK_INT>=11) convertView.jumpDrawablesToCurrentState();

			View clickItem = convertView.findViewById(R.id.clickItem);
			TextView text = (TextView)convertView.findViewById(R.id.text);
			ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
			if(createMode && gridMode) {
				ViewGroup.LayoutParams params = text.getLayoutParams();
				// getMaxLines needs API 16, so older devices assume 4 lines. The fixed height
				// keeps grid cells the same height whatever the title length.
				int maxLines = Build.VERSION.SDK_INT>=16 ? text.getMaxLines() : 4;
				params.height = maxLines*text.getLineHeight();
				text.requestLayout();
			}

			int padStd = (int)context.getResources().getDimension(R.dimen.map_clickitem_pad_std);
			int pad = (int)context.getResources().getDimension(R.dimen.map_clickitem_vpad_pick_tag);
			clickItem.setPadding(padStd, pad, padStd, pad);

			// The tag and the selectedIds check use the category index, not the row position.
			clickItem.setTag(Integer.valueOf(itemIndex));
			clickItem.setSelected(selectedIds!=null && selectedIds.contains(itemIndex));
			clickItem.setOnClickListener(clickListener);

			Box box = Library.categories[itemIndex];

			if(!gridMode) {
				// Big spacing only when the box has a next item and this is not the last row (48).
				boolean hasNext = !box.hasNext || position==48 ? false : true;
				convertView.setPadding(0, 0, 0, hasNext ? bigSpacing : sideSpacing);
				text.setTextSize(15);
			}
			text.setText(MapsActivity.getCategoryTitle(context, itemIndex, false, false));
			imgIcon.setImageResource(MapsActivity.getCategoryIcon(itemIndex));
			int padIc = (int)context.getResources().getDimension(R.dimen.map_icon_cat_pad);
			imgIcon.setPadding(padIc, padIc, padIc, padIc);

			imgIcon.setVisibility(View.VISIBLE);
			return convertView;
		}

		@Override
		public int getCount() {
			return 49;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private static class MapLoader extends Thread
	{
		MapsActivity owner;
		ArrayList<Puzzle> candidates = new ArrayList<Puzzle>();
		ArrayList<Puzzle> targets = new ArrayList<Puzzle>();
		MatchParams options;
		Puzzle singleMap;
		private volatile PuzzleEntry currentMap;
		Handler mainHandler = new Handler();
		Exception error;
		private volatile AtomicBoolean waitFlag = new AtomicBoolean(false);
		private volatile AtomicBoolean readyFlag = new AtomicBoolean(false);

		private final Runnable notifier = new Runnable()
		{
			@Override
			public void run()
			{
				// In this anonymous Runnable, this is the notifier object itself, so the loader
				// thread's synchronized(notifier) and this block share one monitor. The block runs
				// on the main thread, so mapList is read there and not on the loader thread.
				synchronized(this) {
					waitFlag.set(owner.mapList.contains(currentMap));
					readyFlag.set(true);
					notify();
				}
			}
		};

		void startLoading(MapsActivity owner, Puzzle singleMap, ArrayList<PuzzleEntry> selMaps, MatchParams options)
		{
			this.owner = owner;
			this.options = options;

			if(singleMap!=null) {
				this.singleMap = singleMap;
				targets.add(singleMap);
				// Dropping any earlier result means a null entry in finishLoading reflects this
				// run only.
				owner.duplicates.remove(singleMap);
			}
			else
			for(int i=selMaps.size()-1; i>=0; --i) {
				Puzzle map = selMaps.get(i);
				targets.add(map);
				// Each selected map gets a placeholder whose scores stay null until its result is
				// posted. The list loop walks backwards, so the last selected map is scored first.
				owner.duplicates.put(map, new CellScores());
			}

			// Candidates come only from visible subgroups and exclude puzzles with a zero width or
			// height.
			for(PuzzleGroup g : UApp.instance.rootGroup.subgroups) {
				if(g.isHidden()) continue;
				for(Puzzle p : g.puzzles)
					if(p.width>0 && p.height>0) {
						candidates.add(p);
					}
			}

			owner.showSpinner();
			// Only the multi-map run refreshes the list. The single-map run reports through
			// showSimilarPercents instead.
			if(singleMap==null)
				owner.adapter.notifyDataSetChanged();
			start();
		}

		@Override
		public void run()
		{
			try {
				final Pattern patternA = new Pattern(), patternB = new Pattern();
				nextTarget:
				for(Puzzle map1 : targets) {
					if(map1 instanceof PuzzleEntry && !map1.isLoaded()) {
						// Polls once a second while the entry is still in mapList. A removed entry
						// that never loaded is skipped without being scored.
						while(true) {
							Thread.sleep(1000);
							if(map1.isLoaded()) break;
							currentMap = (PuzzleEntry)map1;
							waitFlag.set(false);
							readyFlag.set(false);
							mainHandler.post(notifier);
							try {
								synchronized(notifier) {
									// readyFlag is set under the same lock before notify(). If the
									// notifier has already run, the loader skips the wait instead
									// of blocking forever on a notify it missed.
									if(!readyFlag.get()) notifier.wait();
								}
							}
							catch(InterruptedException ex) {
								// An interrupt counts as "no longer listed". The loader then
								// either uses the map if it finished loading meanwhile or skips
								// it.
								waitFlag.set(false);
							}
							if(waitFlag.get()) continue;
							if(map1.isLoaded()) break;
							// the map is no longer in the list: skip it
							continue nextTarget;
						}
					}
					HashMap<Puzzle, Float> scores = new HashMap<Puzzle, Float>();
					// One unloadable target throws and aborts every remaining target.
					// finishLoading then shows the error.
					if(!patternA.load(map1, map1.width, map1.height))
						throw new Exception("load map failed: "+map1.getName());
					for(Puzzle map2 : candidates) {
						float score = matchScore(map1, map2, patternA, patternB, options);
						// Only candidates scoring at least options.weight are kept. An empty
						// result removes the target from duplicates in reportResult.
						if(score >= options.weight)
							scores.put(map2, score);
					}
					reportResult(map1, scores);
				}
			}
			catch(Exception ex) {
				error = ex;
			}
			finishLoading();
		}

		private void reportResult(final Puzzle map1, final HashMap<Puzzle, Float> scores)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the main thread, so duplicates is only changed there once the loader
					// has started.
					if(scores!=null && !scores.isEmpty()) {
						CellScores cscores = new CellScores();
						cscores.scores = scores;
						// maxScore starts at 0, so it stays 0 if every kept score is 0 or below.
						for(float score : cscores.scores.values())
							if(cscores.maxScore < score) cscores.maxScore = score;
						owner.duplicates.put(map1, cscores);
					}
					else {
						owner.duplicates.remove(map1);
					}
					if(singleMap==null)
						owner.adapter.notifyDataSetChanged();
				}
			});
		}

		private void finishLoading()
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Cleared on the main thread before any dialog, so a new search can start even
					// if the message is still on screen.
					currentLoader = null;
					owner.hideSpinner();
					if(error!=null) {
						UDialog.createMessageDialog(owner, error.getMessage()+"\n"+
							UApp.reporter.describe(error));
					}
					else if(singleMap!=null) {
						CellScores cscores = owner.duplicates.get(singleMap);
						// A null entry means the search found no match, because reportResult
						// removed it.
						if(cscores==null || cscores.scores==null) {
							UApp.showMessage(UApp.instance, "Not found", false);
							return;
						}
						owner.showSimilarPercents(singleMap);
					}
				}
			});
		}
	}

	private static class BanListAdapter extends BaseAdapter
	{
		BaseActivity owner;
		ArrayList<MapEntry> bans = new ArrayList<MapEntry>();
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final MapEntry entry = (MapEntry)v.getTag();
				UDialog dlg = new UDialog(owner);
				ArrayList<String> list = new ArrayList<String>();
				list.add("Ban chat");
				list.add("Limit publish");
				list.add("Ban account");
				list.add("Ban by uid (stop mults)");
				list.add("Remove ban");
				final String[] items = list.toArray(new String[list.size()]);
				dlg.addButtonList(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Ignores button indices outside the list.
						if(which<0 || which>=items.length) return;
						String action = items[which];
						DataCallback callback = null;
						if(action == "Remove ban") {
							// Only removal updates the local list, and only after data arrives.
							// The other actions leave the list as shown.
							callback = new DataCallback()
							{
								@Override
								public void onData(byte[] data)
								{
									bans.remove(entry);
									notifyDataSetChanged();
								}
							};
						}
						runMenuAction(action, owner, null, null, 0, false, callback, false, null, entry.title, 0);
					}
				});
				dlg.show(true);
			}
		};

		BanListAdapter(BaseActivity owner)
		{
			this.owner = owner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean createMode = convertView == null;
			if(createMode) {
				LayoutInflater factory = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = factory.inflate(R.layout.view_dlg_list2_item, null);
				BaseActivity.applyFont(convertView, UApp.instance.font);
			}
			MapEntry item = bans.get(position);
			TextView titleView = (TextView)convertView.findViewById(R.id.title);
			String itemText = item.title+"\n";
			int pos = itemText.length();
			// allBits stays true until the first label is appended, so commas go only between
			// labels.
			boolean allBits = true;
			if((item.flags&8)!=0) {
				itemText += "chat";
				allBits = false;
			}
			if((item.flags&0x10)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "limited";
				allBits = false;
			}
			if((item.flags&0x20)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "blocked";
				allBits = false;
			}
			if((item.flags&0x40)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "uid";
			}
			itemText += " ("+item.flags+")";
			// A negative expiry means expired. Integer.MAX_VALUE means no expiry line is shown.
			if(item.expiry<0)
				itemText += "\nexpired";
			else if(item.expiry<Integer.MAX_VALUE) {
				// Seconds are rounded up to whole hours. For example, 90000 s gives 89999/3600+1 =
				// 25 hours, shown as "1 days 1 hours". An expiry of 0 shows 1 hour, because
				// -1/3600 truncates to 0.
				int hours = (item.expiry-1)/3600+1;
				itemText += "\nexp: "+hours/24+" days "+(hours%24)+" hours";
			}
			if(!Util.isEmpty(item.reason))
				itemText += "\nreason: "+item.reason;
			SpannableStringBuilder sb = new SpannableStringBuilder(itemText);
			// Everything after the title line, meaning flags, expiry and reason, is drawn grey.
			sb.setSpan(new ForegroundColorSpan(0xFF808080), pos, itemText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(sb);
			convertView.setTag(item);
			convertView.setOnClickListener(clickListener);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return bans.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}
	}

	private static class AreaComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			int a1 = item1.width*item1.height;
			int a2 = item2.width*item2.height;
			// With direction 1, the smaller area sorts first.
			if(a1==a2)
				return compareWithDirection(item1, item2, direction);
			else
				return (a1-a2)*direction;
		}
	}
    private boolean enabled;

    private abstract static class BaseItemComparator implements Comparator {
        /**
         * Sign multiplier. Setting it to -1 reverses every ordering the subclass derives,
         * including the time and index tie breaks.
         */
        int direction = 1;

        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            // Raw Comparator: every element must be a Puzzles.Item.
            return compareItems((Puzzles.Item)paramObject1, (Puzzles.Item)paramObject2);
        }
        public int compareWithDirection(Puzzles.Item paramVar1, Puzzles.Item paramVar2, int paramInt) {
            // Both items must be StoredItem instances, or the casts throw ClassCastException.
            Puzzles.StoredItem localVar1 = (Puzzles.StoredItem)paramVar1;
            Puzzles.StoredItem localVar2 = (Puzzles.StoredItem)paramVar2;
            int i = localVar1.time;
            int j = localVar2.time;
            // Only when both times are zero is the time check skipped; a single zero time still
            // takes part and sorts lowest.
            if (0 != i || 0 != j) {
                // times are compared as unsigned values
                long l1 = (0xFFFFFFFFL & i) - (0xFFFFFFFFL & j);
                if (0L != l1)
                    return 0L < l1 ? paramInt : -paramInt;
            }
            // Equal times fall back to the index, scaled by paramInt so the tie order flips with
            // the direction.
            return paramInt * (localVar1.index - localVar2.index);
        }

        // in-progress items first (by progress, highest first), then the rest, solved items last
        public int compareCompletion(Puzzles.Item paramVar1, Puzzles.Item paramVar2) {
            boolean solved1 = paramVar1.isSolved();
            boolean solved2 = paramVar2.isSolved();
            if (solved1 && solved2)
                return 0;
            boolean started1 = paramVar1.isStarted();
            boolean started2 = paramVar2.isStarted();
            if (started1 && started2) {
                int i2 = paramVar1.getProgress();
                int i3 = paramVar2.getProgress();
                // Higher progress comes first: 80 against 30 gives -50, so the first item sorts
                // ahead.
                return i3 - i2;
            }
            // Reached when at most one item is started and not both are solved.
            if (!started1) {
                if (started2 || solved1)
                    return 1;
                if (!solved2)
                    return 0;
            }
            // The first item is started and the second is not, or the first is neither started nor
            // solved and the second is solved.
            return -1;
        }

        public abstract int compareItems(Puzzles.Item paramVar1, Puzzles.Item paramVar2);
    }
}
