package com.mimeno.jcross;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.LoadCallback;
import unnamed.CategoryInfo;
import unnamed.OnMapChangeListener;
import unnamed.DelegatingAdapter;
import unnamed.RowHolder;
import unnamed.RankComparatorFactory;
import unnamed.ActionModeListener;
import unnamed.SelectionActions;
import unnamed.StringUtil;
import unnamed.CommonUtils;
import unnamed.MapEntry;
import unnamed.ProgressController;
import unnamed.IdListStore;
import unnamed.BaseGame;
import unnamed.FilterTab;
import unnamed.DialogClickListener;
import unnamed.DwlCategory;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.MapActionClickListener;
import unnamed.CloudSyncActivity;
import unnamed.UserFolder;
import unnamed.ItemSheet;
import unnamed.ComparatorByKind;
import unnamed.CategoryClickListener;
import unnamed.FormField;
import unnamed.DeletedMarker;
import unnamed.PuzzleLibrary;
import unnamed.ActivityRunnable;
import unnamed.RankEntry;
import unnamed.NetTask;
import unnamed.ServerConfig;
import unnamed.MapAdapter;
import unnamed.FolderItem2;
import unnamed.ComparatorNode;
import unnamed.MathUtil2;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {
    public FolderItem2 clueSet;
    public boolean pendingRefresh;
    public MapAdapter adapter;
    public DragSortListView dragListView;
    public AbsListView listView;
    public boolean bestMode;
    public ListController listController;
    public int hintCount;
    public int filterMode;
    public String authorName;
    public MapEntry currentGroup;
    public boolean showNames;
    public boolean showTags;
    public boolean editMode;
    public boolean autoCount;
    public boolean needsRebuild;
    public NetTask dwlListTask;
    public int lastListSize;
    public NetTask dialogTask;
    public String pendingPuzzleName;
    public boolean allowDelete;
    public LibraryPuzzle detailPuzzle;
    public boolean loading;
    public RotateAnimation spinAnimation;
    public boolean autoLoad;
    public Dialog progressDialog;
    public String type;
    public ItemSheet imageLoader;
    public String flavor;
    public boolean dimmed;
    public boolean actionVisible;
    public int menuCursor;
    public View buttonBar;
    public ImageView avatarView;
    public ProgressController actionModeView;
    public int activeLoads;
    public TextView titleView;
    public View filterColorButton;
    public boolean groupsBuilt;
    public final ArrayList allPuzzles = new ArrayList<>();
    /**
     * Mode 23 collects nothing in rebuildList, so the list starts empty.
     */
    public int sortMode = 23;
    public int currentFilterIndex = 23;
    public int currentPuzzleIndex = -1;
    public final ArrayList dataList = new ArrayList<>();
    public ArrayList extraItems = new ArrayList<>();
    /**
     * Keyed by puzzle and holding its 1-based rank, not by name. collectByStats fills it in best
     * mode.
     */
    public final HashMap entriesByName = new HashMap<>();
    public final ArrayList extraItems2 = new ArrayList<>();
    public final ActivityRunnable updateRunnable = new ActivityRunnable(this, 0);
    public final DelegatingAdapter listCallbacks = new DelegatingAdapter(16, this);
    public final MapActionClickListener tabClickListener = new MapActionClickListener(this, 10);
    public final MapActionClickListener menuClickListener = new MapActionClickListener(this, 2);
    public final ArrayList groups;
    public final ArrayList recentGroups;

    public final void loadSelectedDetails() {
        // Only one details request runs at a time. A call while dialogTask is set does nothing,
        // and allPuzzles keeps the queued puzzles.
        if (dialogTask != null) return;
        if (allPuzzles.isEmpty()) return;

        final boolean multiSelect = allPuzzles.size() > 1;
        ServerConfig service;
        ArrayList form = null;
        String path;
        if (multiSelect) {
            service = UApp.batchDetailsServer;
            form = new ArrayList();
            // Only the first queued element is checked for the deleted marker.
            final boolean hasDeletedEntry = allPuzzles.get(0) instanceof DeletedMarker;
            if (hasDeletedEntry) MathUtil2.addParam("deleted", "1", form);
            StringBuilder sb = new StringBuilder();
            final int limit = 25;
            // Sends at most 25 ids, taken from the front of the queue. Ids 7, 12 and 40 become
            // "7_12_40", with no separator before the first.
            for (int i = -1; ++i < allPuzzles.size() && i < limit;) {
                LibraryPuzzle m = (LibraryPuzzle) allPuzzles.get(i);
                if (i > 0) sb.append("_");
                sb.append(String.valueOf(m.id));
            }
            MathUtil2.addParam("ids", sb.toString(), form);
            path = null;
        } else {
            service = UApp.detailsServer;
            LibraryPuzzle m = (LibraryPuzzle) allPuzzles.get(0);
            path = String.valueOf(m.id);
        }
        LoadCallback callback = new LoadCallback(this, multiSelect, 1);
        final NetTask task = new NetTask(service, path, form, null, null, callback);
        task.start();
        // Set after start so that later calls see the request as in flight.
        dialogTask = task;
    }

    public final void setTopType(int val) {
        if (isSubTypeMode()) {
            if (val == filterMode || val == 1) {
                return;
            }
            filterMode = val;
            // In sub-type mode the value 1 is ignored. An unchanged value returns early, which
            // skips the tab rebuild, list refresh and scroll.
            UApp.prefs.putInt(val, "TOP100_TYPE_SUB");
        } else {
            if (hintCount == val) {
                return;
            }
            hintCount = val;
            UApp.prefs.putInt(val, "TOP100_TYPE");
        }
        updateTabs();
        refreshList2();
        listController.scrollToTop();
        updateTitleAndIcon();
    }

    public final void requestDownloadList(int minInterval, final boolean manual) {
        // Runs only when the library is loaded, no rebuild is pending, no list fetch is running
        // and minInterval has passed since last_dwllist_time.
        if (isLibraryLoaded() && !needsRebuild && dwlListTask == null
                && UApp.isDue(UApp.prefs.getLong("last_dwllist_time"), minInterval)) {
            // spin the avatar while the list is being fetched
            if (activeLoads == 0) {
                View avatar = this.avatarView;
                if (avatar != null) {
                    avatar.startAnimation(createSpinAnimation(this, true));
                    this.avatarView.setVisibility(View.VISIBLE);
                }
            }
            activeLoads++;
            ArrayList vals = new ArrayList();
            vals.add(new FormField("aid", String.valueOf(UApp.prefs.profile.accountId)));
            // The mask sends serverTime as unsigned, so an int of -1 is sent as 4294967295.
            vals.add(new FormField("ts", String.valueOf(UApp.prefs.profile.serverTime & 0xFFFFFFFFL)));
            this.dwlListTask = NetTask.startNew(UApp.listServer, vals, null, null, new LoadCallback(this, manual, 0));
        }
    }

    public final void queueDownload(LibraryPuzzle puzzle, boolean showDetails, View view) {
        if (isLibraryLoaded() && !needsRebuild) {
            // allPuzzles serves as the details queue. Index 0 is the puzzle whose request is in
            // flight, and loadSelectedDetails reads it from the front.
            ArrayList queue = allPuzzles;
            if (showDetails) {
                // the puzzle whose details are shown goes right after the one in flight
                if (queue.indexOf(puzzle) != 0) {
                    if (queue.contains(puzzle)) {
                        queue.remove(puzzle);
                    }
                    if (queue.isEmpty()) {
                        queue.add(puzzle);
                    } else {
                        queue.add(1, puzzle);
                    }
                }
                detailPuzzle = puzzle;
                if (progressDialog == null) {
                    // The details dialog opens after 250 ms and only if no progress dialog is
                    // already showing.
                    handler().postDelayed(new ActivityRunnable(this, 1), 250L);
                }
            } else {
                if (queue.contains(puzzle)) {
                    // A plain queue request for a puzzle already queued does nothing: no spinner
                    // and no new request.
                    return;
                }
                queue.add(puzzle);
            }
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                View progress = ((ViewGroup) parent).findViewById(R.id.imgAniProgr);
                if (progress != null) {
                    // One shared rotation is created and started once, then reused by every row
                    // spinner.
                    if (spinAnimation == null) {
                        (spinAnimation = createSpinAnimation(this, false)).start();
                    }
                    progress.setAnimation(spinAnimation);
                    progress.setVisibility(View.VISIBLE);
                    ViewParent progressParent = progress.getParent();
                    if (progressParent != null && progressParent instanceof ViewGroup) {
                        View mini = ((ViewGroup) progressParent).findViewById(R.id.imgDwlMini);
                        if (mini != null) {
                            // INVISIBLE rather than GONE, so the row layout keeps its space.
                            mini.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Does nothing if a details request is already running. The queued puzzle is picked up
            // from the front later.
            loadSelectedDetails();
        }
    }

    public final void showSizeRange(TextView view, RatingBar bar) {
        // Offsets differ for the two ends. lowX10 0 gives 3 and hiX10 100 gives 12. lowX10 20 and
        // hiX10 50 show "5-7".
        int low = bar.getRatingLowX10() / 10 + 3;
        int high = bar.getRatingHiX10() / 10 + 2;
        String s = String.valueOf(low);
        // Only one number is shown when high is not above low.
        view.setText(high > low ? s + "-" + high : s);
        // full range shown in the accent colour
        boolean fullRange = low == 3 && high == 12;
        view.setTextColor(getResources()
                .getColor(fullRange ? R.color.katana_beige_accent : R.color.text_link));
    }

    public final void collectFiltered(ArrayList target) {
        target.clear();
        // target is already cleared, so an unloaded library or an empty author yields an empty
        // list.
        if (!isLibraryLoaded() || CommonUtils.isEmpty(authorName)) return;
        // The current user's own hidden puzzles stay in the list; other authors' hidden ones are
        // dropped.
        final boolean launchAsFavesForCurrentUser = UApp.prefs.profile.isCurrentUser(authorName);
        ArrayList spellings = clueSet.puzzles;
        for (int i = 0, count = spellings.size(); i < count; i++) {
            BaseGame puzzle = (BaseGame) spellings.get(i);
            if (!CommonUtils.matches(authorName, puzzle.author)
                    || (!launchAsFavesForCurrentUser
                    && UApp.prefs.profile.isHidden(puzzle))
            ) {
                continue;
            }
            target.add(puzzle);
        }
    }

    public final void showRatingRange(TextView view, RatingBar bar, boolean ranged) {
        int ratingLowX10 = bar.getRatingLowX10();
        // Rating is in tenths, and the decimal is added only when non-zero: 35 shows "3.5" and 30
        // shows "3".
        String s = String.valueOf(ratingLowX10 / 10);
        int fraction = ratingLowX10 % 10;
        if (fraction != 0) {
            s = s + "." + fraction;
        }
        int ratingHiX10;
        String label;
        if (ranged) {
            ratingHiX10 = bar.getRatingHiX10();
            label = StringUtil.builder(s, "-").append(ratingHiX10 / 10).toString();
            int hiFraction = ratingHiX10 % 10;
            if (hiFraction != 0) {
                label = new StringBuilder(label).append(".").append(hiFraction).toString();
            }
        } else {
            // Unranged bars show only a lower bound, such as "≥3.5".
            label = StringUtil.concat("\u2265", s);
            // Assigned only to satisfy definite assignment; the full-range test below never reads
            // it when unranged.
            ratingHiX10 = 0;
        }
        view.setText(label);
        // Full range means a low of 0 and, for ranged bars, a high equal to stars × 10.
        boolean fullRange = ratingLowX10 == 0 && (!ranged || ratingHiX10 == bar.getStars() * 10);
        view.setTextColor(getResources()
                .getColor(fullRange ? R.color.katana_beige_accent : R.color.text_link));
    }

    public final void collectByStats(ArrayList target, ArrayList authors) {
        target.clear();
        if (!isLibraryLoaded()) return;
        int idx = currentPuzzleIndex;
        // An index outside 0..82, including the default -1, yields an empty list.
        if (idx < 0 || idx >= 83) return;

        final CategoryInfo[] types = PuzzleLibrary.puzzleTypes;
        final boolean allowsRestricted = types[idx].allowsRestricted;
        final boolean isActiveFilter = authors == null && isSubTypeMode() && filterMode == 2;
        // In the active filter with serverTime 0 nothing is collected and target stays empty. The
        // authors ranking and best-mode ranks are then also left untouched.
        if (!isActiveFilter || UApp.prefs.profile.serverTime != 0) {
            // puzzles added within the last 60 days
            final long ago = (UApp.prefs.profile.serverTime & 0xFFFFFFFFL) - 5184000L;
            ArrayList spellings = clueSet.puzzles;
            for (int i = 0, count = spellings.size(); i < count; ) {
                BaseGame puzzle = (BaseGame) spellings.get(i);
                i++;
                // && binds tighter than ||, so the 60-day and rating test applies only when
                // isActiveFilter is set. A NaN rating passes !(x < 2.4F).
                if (puzzle.isAvailable() && !UApp.prefs.profile.isHidden(puzzle)
                        && (allowsRestricted || !puzzle.isRestricted())
                        && (!isActiveFilter || (((LibraryPuzzle) puzzle).addedTime & 0xFFFFFFFFL) >= ago
                        && !(puzzle.getRating() < 2.4F))
                        && puzzle.inCategory(currentPuzzleIndex)) {
                    target.add(puzzle);
                }
            }

            if (authors != null) {
                authors.clear();
                double mean = types[currentPuzzleIndex].meanRating;
                // A category mean of exactly 0 is treated as unset and replaced by 2.68.
                if (mean == 0.0) mean = 2.68;
                ArrayList sortedAuthors = new ArrayList();
                HashMap authorsMap = new HashMap();
                for (int i = 0, count = target.size(); i < count; ) {
                    BaseGame level = (BaseGame) target.get(i);
                    i++;
                    RankEntry o = (RankEntry) authorsMap.get(level.author);
                    if (o == null) {
                        String name = level.author;
                        o = new RankEntry();
                        o.author = name;
                        authorsMap.put(name, o);
                        sortedAuthors.add(o);
                    }
                    // authors score by how far their puzzles are rated above the mean
                    double score = o.score;
                    // Puzzles rated below the mean add nothing. With mean 2.68, ratings 3.5 and
                    // 2.0 give a score of 0.82. An author whose puzzles all fall below the mean
                    // still appears, with score 0.
                    o.score = Math.max(level.getRating() - mean, 0.0) + score;
                }
                Collections.sort(sortedAuthors, new ComparatorByKind(8));
                // At most 20 authors are returned, in the order set by the comparator.
                for (int i = 0; i < sortedAuthors.size() && i < 20; i++) {
                    authors.add(((RankEntry) sortedAuthors.get(i)).author);
                }
            } else if (bestMode) {
                ComparatorNode c = new RankComparatorFactory(6);
                c.order = 1;
                Collections.sort(target, c);

                // limit to top100
                if (target.size() > 100) target.subList(100, target.size()).clear();

                // Maps each kept puzzle to its 1-based rank, from 1 to 100. The map is rebuilt
                // only on this best-mode path.
                HashMap ranks = entriesByName;
                ranks.clear();
                int i = 0;
                while (i < target.size()) {
                    BaseGame f = (BaseGame) target.get(i);
                    i++;
                    // i is incremented before the put, so the first puzzle gets rank 1, not 0.
                    ranks.put(f, i);
                }
            }
        }
    }

    public final void bindCategoryLink(TextView view, int tag, int unused, MapEntry group, LibraryPuzzle puzzle,
            Dialog dialog, boolean known) {
        view.setVisibility(View.VISIBLE);
        String label = group != null ? group.title : getCategoryLabel(tag, this, true, false);
        // An unknown category shows "???", but the click listener still gets the real label and
        // the known flag.
        view.setText(known ? label : "???");
        view.setOnClickListener(new CategoryClickListener(this, known, view, label, dialog, group, tag));
    }

    @Override
    public final void onSelectionChanged(SelectionActions actions, boolean selectAll, boolean notify,
            ArrayList selected) {
        if (this.visible) {
            ViewGroup group = listView;
            if (group != null) {
                int childCount = group.getChildCount();
                boolean stateChanged = false;
                boolean marked = false;
                for (int i = 0; i < childCount; i++) {
                    Object tag = listView.getChildAt(i).getTag();
                    if (tag instanceof RowHolder) {
                        RowHolder holder = (RowHolder) tag;
                        // Only visible rows whose state is 1 or 2 are touched; rows already in
                        // state 4 are left as they are.
                        if (holder.item instanceof LibraryPuzzle && (holder.state == 1 || holder.state == 2)) {
                            LibraryPuzzle puzzle = (LibraryPuzzle) holder.item;
                            if (selectAll) {
                                actions.setState(puzzle, 4);
                                holder.state = 2;
                            } else if (selected.contains(puzzle)) {
                                holder.state = 4;
                                marked = true;
                            } else {
                                holder.state = 1;
                                stateChanged = true;
                            }
                        }
                    }
                }
                // apply runs only when some row went back to state 1.
                if (stateChanged) {
                    actions.apply();
                }
                // A redraw is requested only when asked for and at least one row was marked.
                if (notify && marked) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public final void rebuildList() {
        ArrayList folders = dataList;
        folders.clear();
        extraItems.clear();
        int mode = sortMode;
        // Starts at the first tag-category index, so mode 4 resets types 33 to 82.
        int typeIndex = 33;
        CategoryInfo[] types = PuzzleLibrary.puzzleTypes;
        // loop index, also used as a "changed" flag in mode 27
        int pos = 0;
        // A plain break leaves the switch and runs the autoCount check and refreshAdapter below,
        // while break collect jumps past both to the fixed-items step. Modes 3, 4, 5, 8, 23, 25–28
        // therefore never refresh the adapter here, so choose between the two with care when
        // adding a mode.
        collect: {
            switch (mode) {
                case 0:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (!puzzle.isQuick() && puzzle.isAvailable() && !puzzle.isRestricted()
                                    && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isQuick() && puzzle.isAvailable() && !puzzle.isRestricted()
                                    && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 2:
                    loadOnlineList(false);
                    break;
                case 3:
                    {
                        if (!isLibraryLoaded()) {
                            break collect;
                        }
                        for (int i = 0; i < 33; i++) {
                            CategoryInfo info = types[i];
                            // Mode 3 counts are rebuilt from zero on every call. Categories 0..32
                            // are reset here.
                            info.solvedCount = 0;
                            info.count = 0;
                        }
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        int i = 0;
                        while (i < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(i);
                            i++;
                            if (puzzle.isAvailable() && !UApp.prefs.profile.isHidden(puzzle)) {
                                // count the first matching category among 0..29 and among 30..32
                                int first = 0;
                                while (true) {
                                    int second = 30;
                                    if (first < 30) {
                                        CategoryInfo info = types[first];
                                        // Restricted puzzles are not counted in categories that
                                        // disallow them; the scan moves on to the next category.
                                        if (!info.allowsRestricted && puzzle.isRestricted() || !puzzle.inCategory(first)) {
                                            first++;
                                            continue;
                                        }
                                        info.count++;
                                        if (puzzle.isSolved()) {
                                            info.solvedCount++;
                                        }
                                    }
                                    while (second < 33) {
                                        CategoryInfo info = types[second];
                                        if (!info.allowsRestricted && puzzle.isRestricted() || !puzzle.inCategory(second)) {
                                            second++;
                                            continue;
                                        }
                                        info.count++;
                                        if (puzzle.isSolved()) {
                                            info.solvedCount++;
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        break collect;
                    }
                case 4:
                    {
                        if (!isLibraryLoaded()) {
                            break collect;
                        }
                        for (; typeIndex < 83; typeIndex++) {
                            CategoryInfo info = types[typeIndex];
                            info.solvedCount = 0;
                            info.count = 0;
                        }
                        // puzzles without any tag are counted here
                        CategoryInfo untagged = types[82];
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isAvailable() && !UApp.prefs.profile.isHidden(puzzle)) {
                                // A puzzle is counted under both its primary and its secondary
                                // tag, so category counts can add up to more than the number of
                                // puzzles.
                                int primary = puzzle.primaryTag();
                                if (primary != 0) {
                                    int index = PuzzleLibrary.indexForTag(primary);
                                    // Tags with no category index, where indexForTag is negative,
                                    // are ignored.
                                    if (index >= 0) {
                                        CategoryInfo info = types[index];
                                        if (info.allowsRestricted || !puzzle.isRestricted()) {
                                            info.count++;
                                            if (puzzle.isSolved()) {
                                                info.solvedCount++;
                                            }
                                        }
                                    }
                                }
                                int secondary = puzzle.secondaryTag();
                                if (secondary != 0) {
                                    int index = PuzzleLibrary.indexForTag(secondary);
                                    if (index >= 0) {
                                        CategoryInfo info = types[index];
                                        if (info.allowsRestricted || !puzzle.isRestricted()) {
                                            info.count++;
                                            if (puzzle.isSolved()) {
                                                info.solvedCount++;
                                            }
                                        }
                                    }
                                }
                                if (untagged != null && primary == 0 && secondary == 0
                                        && (untagged.allowsRestricted || !puzzle.isRestricted())) {
                                    // Untagged puzzles add only to count, never to solvedCount.
                                    untagged.count++;
                                }
                            }
                        }
                        break collect;
                    }
                case 5:
                    if (!groupsBuilt) {
                        buildGroups(false);
                    }
                    fillGroups(false);
                    break collect;
                case 6:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isAvailable() && puzzle.isRestricted() && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (!puzzle.isAvailable() && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 8:
                    collectStats(true, false, false, null);
                    break collect;
                case 9:
                case 12:
                    collectListed(mode, extraItems, true);
                    break;
                case 10:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isMarked() && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        ArrayList puzzles = clueSet.puzzles;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isSolved() && !UApp.prefs.profile.isHidden(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 13:
                    collectStats(false, true, false, null);
                    collectListed(13, extraItems, true);
                    break;
                case 14:
                    loadOnlineList(false);
                    break;
                case 15:
                    {
                        BaseGame puzzle = clueSet.findByName(pendingPuzzleName);
                        if (puzzle != null) {
                            extraItems.add(puzzle);
                        }
                        break;
                    }
                case 16:
                case 17:
                    // pos is still 0 at this point, so mode 16 passes false and mode 17 passes
                    // true.
                    collectByType(extraItems, mode == 17 ? true : pos != 0);
                    break;
                case 18:
                    collectByStats(extraItems, null);
                    break;
                case 19:
                    collectGroup(extraItems);
                    break;
                case 20:
                    collectFiltered(extraItems);
                    break;
                case 21:
                    collectStats(true, false, false, extraItems);
                    break;
                case 22:
                    {
                        extraItems.addAll(extraItems2);
                        break;
                    }
                case 23:
                case 28:
                    break collect;
                case 25:
                    {
                        ArrayList userFolders = UApp.prefs.profile.folders;
                        int size = userFolders.size();
                        while (pos < size) {
                            FolderItem2 folder = (FolderItem2) userFolders.get(pos);
                            pos++;
                            if (folder instanceof UserFolder && !folder.removed && !folder.finished) {
                                folders.add(folder);
                            }
                        }
                        break collect;
                    }
                case 26:
                    {
                        ArrayList userFolders = UApp.prefs.profile.folders;
                        int size = userFolders.size();
                        while (pos < size) {
                            FolderItem2 folder = (FolderItem2) userFolders.get(pos);
                            pos++;
                            if (folder instanceof UserFolder && !folder.removed && folder.finished) {
                                folders.add(folder);
                            }
                        }
                        break collect;
                    }
                case 27:
                    {
                        // drop solved puzzles from the queued list
                        IdListStore queued = UApp.prefs.profile.queuedIds;
                        Iterator iterator = ((ArrayList) queued.ids).iterator();
                        while (iterator.hasNext()) {
                            Integer id = (Integer) iterator.next();
                            BaseGame puzzle = (BaseGame) DwlCategory.instance.puzzlesById.get(id);
                            if (puzzle != null && puzzle.isSolved()) {
                                // The iterator's remove keeps the walk valid, and idSet is updated
                                // with it so both views of the queue agree.
                                iterator.remove();
                                ((HashSet) queued.idSet).remove(id);
                                pos = 1;
                            }
                        }
                        if (pos != 0) {
                            // Saved only when at least one solved puzzle was dropped.
                            queued.save();
                        }
                        collectStats(true, true, true, null);
                        FilterTab[] tabs = this.filterTabs;
                        tabs[9].count = UApp.prefs.profile.savedIds.count();
                        tabs[12].count = UApp.prefs.profile.queuedIds.count();
                        tabs[13].count = UApp.prefs.profile.playedIds.count();
                        break collect;
                    }
                default:
                    break;
            }
            if (autoCount && isListShown()) {
                // The size is recorded before the online load starts.
                lastListSize = extraItems.size();
                loadOnlineList(true);
            }
            refreshAdapter();
        }
        AbsListView view = listView;
        DragSortListView dragView = dragListView;
        // Fixed items apply only when the current list is the drag-sort list.
        if (view == dragView) {
            dragView.setFixedItemsFromTop(getFixedItemsCount());
        }
    }

    public final void bindAuthorLink(Dialog dialog, View view, String author, int textId, int buttonId) {
        TextView text = (TextView) view.findViewById(textId);
        text.setText(UApp.linkText("\"" + author + "\"", true));
        // The text opens listener kind 0 and the button opens kind 1, both for the same author and
        // dialog.
        text.setOnClickListener(new DialogClickListener(this, dialog, author, 0));
        view.findViewById(buttonId).setOnClickListener(new DialogClickListener(this, dialog, author, 1));
    }

    public final void collectGroup(ArrayList target) {
        target.clear();
        MapEntry group = currentGroup;
        if (group != null) {
            ArrayList ids = group.puzzleIds;
            int size = ids.size();
            int i = 0;
            while (i < size) {
                Integer id = (Integer) ids.get(i);
                i++;
                // Ids with no loaded puzzle, and hidden puzzles, are skipped.
                BaseGame puzzle = (BaseGame) DwlCategory.instance.puzzlesById.get(id);
                if (puzzle == null || UApp.prefs.profile.isHidden(puzzle)) {
                    continue;
                }
                target.add(puzzle);
            }
        }
    }

    public final void bindTags(String tagString, View view, TextView[] tagViews) {
        int tag_count = tagString != null ? tagString.length() : 0;
        boolean has_tags = tag_count > 0;

        view.findViewById(R.id.tagsHolder).setVisibility(has_tags ? View.VISIBLE : View.GONE);

        if (has_tags) {
            // second row is needed for more than 3 tags
            view.findViewById(R.id.tagsRow2).setVisibility(tag_count > 3 ? View.VISIBLE : View.GONE);
            // At most 6 tags are shown, and tagViews must hold at least 6 views. Longer strings
            // are cut off.
            for (int i = 0; i < 6; i++) {
                boolean tag_in_bounds = i < tag_count;
                tagViews[i].setVisibility(tag_in_bounds ? View.VISIBLE : View.GONE);
                if (tag_in_bounds) {
                    // tags are encoded as characters offset from ' '
                    int position = tagString.charAt(i) - 32;
                    if (position > 50) {
                        position = 1;
                    }
                    String category_label = getCategoryLabel(PuzzleLibrary.indexForTag(position), this, true, false);
                    tagViews[i].setText(category_label);
                }
            }
        }
    }

    public final void collectByType(ArrayList target, boolean isQuick) {
        int topType = hintCount;
        // Only top types 0 to 2 have lists; any other value adds nothing.
        if (topType < 3) {
            // Does not clear target; rebuildList clears extraItems before calling. Keys come from
            // a HashMap, so the order is not fixed.
            for (Integer idx : (Set<Integer>) ((HashMap) DwlCategory.instance.topLists.get(topType)).keySet()) {
                BaseGame puzzle = (BaseGame) DwlCategory.instance.puzzlesById.get(idx);
                if (puzzle != null && puzzle.isQuick() == isQuick && !UApp.prefs.profile.isHidden(puzzle)) {
                    target.add(puzzle);
                }
            }
        }
    }

    public final MapEntry findGroup(LibraryPuzzle puzzle) {
        // Unavailable puzzles never belong to a group. Groups are built on first use.
        if (puzzle.isAvailable()) {
            if (!groupsBuilt) {
                buildGroups(false);
            }
            ArrayList allGroups = this.groups;
            int size = allGroups.size();
            int i = 0;
            while (i < size) {
                MapEntry group = (MapEntry) allGroups.get(i);
                i++;
                ArrayList ids = group.puzzleIds;
                int idCount = ids.size();
                int j = 0;
                while (j < idCount) {
                    Integer id = (Integer) ids.get(j);
                    j++;
                    if (puzzle.id == id.intValue()) {
                        // The first group in list order that contains the id wins.
                        return group;
                    }
                }
            }
        }
        return null;
    }
}
