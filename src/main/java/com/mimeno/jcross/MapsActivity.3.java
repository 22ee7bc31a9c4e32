package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.ScrollableView;
import com.mimeno.views.SuperSaiyanScrollView;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {
  private static boolean dataChanged;
  public static String lastMessage;
  public static AppState.Puzzle selectedPuzzle;
  private Dialog dialog;
  private RequestHelper.Request request;
  private boolean started;
  private boolean destroyed;
  private boolean loading;
  private boolean needsReload;
  private boolean needsRefresh;
  private View progressView;
  private TextView countView;
  private TextView titleView;
  private TextView subtitleView;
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
  ImageView imageView;
  private AppState.Group group;
  private AppState.Puzzle currentPuzzle;
  private ItemAdapter adapter;
  private CorrectListView listView;
  private CorrectGridView gridView;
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
  private ArrayList<AppState.Puzzle> items = new ArrayList<>();
  private HashMap<AppState.Puzzle, Integer> puzzleIndexes = new HashMap<>();
  private ArrayList<AppState.Puzzle> searchResults = new ArrayList<>();
  private boolean loadedOnce = false;

  static class ItemViewHolder {
    ImageView lockIcon;
    ImageView favoriteIcon;
    TextView sizeText;
    View ratingGroup;
    View qualityGroup;
    View difficultyGroup;
    View votesGroup;
    View footer;
    volatile AppState.Puzzle puzzle;
    volatile boolean busy;
    int position;
    boolean expanded;
    boolean selected;
    TextView authorText;
    View divider;
    int colorIndex;
    TextView titleText;
    View container;
    PixelImageView thumbnail;
    PixelImageView thumbnailSmall;
    ImageView statusIcon;
    View header;
    View topBar;
    TextView progressText;
    ProgrBar progressBar;
    View stateBorder;
    View regBorder;
    LinearLayout infoLayout;
    ImageView solvedIcon;
    ImageView arrowIcon;
    View boxBarSolve;
    View boxBarSkip;
    LinearLayout progressContainer;
    View rateBorder;
    View newMark;
    RatingBar ratingBar;
    RatingBar qualityBar;
    RatingBar difficultyBar;
    TextView infoText;
    TextView divText;
    View paintView;
    ImageView statusIcon2;
  }

  public abstract static class ResultCallback {
    public abstract void onResult(Object result, boolean success, ArrayList<Integer> order);
  }

  private static class CellScores {
    HashMap<AppState.Puzzle, Float> scores;
    float maxScore;
  }

  private static class MatchParams {
    float weight;
    int count;
    int count2;

    MatchParams(float w, int c1, int c2) {
      weight = w;
      count = c1;
      count2 = c2;
    }
  }

  private static class MapEntry {
    int id;
    int categoryIndex;
    int flags;
    String title;
    String author;
  }

  interface DataCallback {
    void onData(byte[] data);
  }

  // Capitalizes the first letter when at least three characters are put into an empty field
  private static class CapitalizeFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence sequence, int start, int end, Spanned spanned, int dstart, int dend) {
      // Acts only when the field would hold nothing but the inserted text, i.e. it was empty or
      // the whole content is being replaced; returning null keeps the input unchanged.
      if (spanned.length() - (dend - dstart) != 0) {
        return null;
      }
      // Single keystrokes and short inserts are left as typed; only pastes or completions of 3 or
      // more characters get capitalized.
      if (end - start < 3) {
        return null;
      }
      char first = sequence.charAt(start);
      if (Character.isUpperCase(first)) {
        return null;
      }
      StringBuilder builder = new StringBuilder();
      builder.append(Character.toUpperCase(first));
      for (int i = start + 1; i < end; i++) {
        builder.append(sequence.charAt(i));
      }
      // Spans of the source are copied so styled or composing text keeps them; the builder is as
      // long as the inserted range.
      if (sequence instanceof Spanned) {
        SpannableString string = new SpannableString(builder);
        TextUtils.copySpansFrom((Spanned) sequence, start, builder.length(), null, string, 0);
        return string;
      }
      return builder;
    }
  }

  private static class RatingComparator2 extends BaseComparator {
    private RatingComparator2() {
      super();
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareItems((AppState.Puzzle) o1, (AppState.Puzzle) o2);
    }

    @Override
    public int compareItems(AppState.Puzzle m1, AppState.Puzzle m2) {
      float r1 = m1.getRating();
      float r2 = m2.getRating();
      if (r1 == r2) {
        return compareWithDirection(m1, m2, dirProduct);
      }
      // With a positive dirProduct higher ratings sort first: ratings 3 and 4 return 1, placing
      // the 4-rated puzzle ahead; equal ratings fall back to the directional default order.
      return r1 < r2 ? dirProduct : -dirProduct;
    }
  }

  private static class DefaultComparator2 extends BaseComparator {
    private DefaultComparator2() {
      super();
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareItems((AppState.Puzzle) o1, (AppState.Puzzle) o2);
    }

    @Override
    public int compareItems(AppState.Puzzle m1, AppState.Puzzle m2) {
      return compareCompletion(m1, m2);
    }
  }

  private static class NamedValue {
    double max;
    String label;

    NamedValue(String n) {
      label = n;
    }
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
      for (AppState.Puzzle puzzle : items) {
        total++;
        if (puzzle.isSolved()) {
          done++;
        }
      }
    } else {
      boolean loaded = isLoaded();
      total = 0;
      done = 0;
      for (AppState.Puzzle puzzle : group.items) {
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
      ArrayList<AppState.Puzzle> list;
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

  private ArrayList<AppState.Puzzle> getCurrentList() {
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
        for (AppState.Puzzle puzzle : group.items) {
          if (puzzle.isStarted() && !puzzle.isLocked() && !puzzle.hasSavedState() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 1:
        for (AppState.Puzzle puzzle : group.items) {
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
        for (AppState.Puzzle puzzle : group.items) {
          if (puzzle.isStarted() && puzzle.isLocked() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 6:
        for (AppState.Puzzle puzzle : group.items) {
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
        for (AppState.Puzzle puzzle : group.items) {
          if (puzzle.isFavorite() && !UApp.app.catalog.isHidden(puzzle)) {
            items.add(puzzle);
          }
        }
        sort = true;
        break;
      case 10:
        for (AppState.Puzzle puzzle : group.items) {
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
          AppState.Puzzle puzzle = group.findPuzzle(puzzleId);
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
    for (AppState.Puzzle puzzle : group.items) {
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
}
