package com.mimeno.jcross;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.animation.RotateAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import unnamed.CategoryInfo;
import unnamed.OnMapChangeListener;
import unnamed.ActionModeListener;
import unnamed.CommonUtils;
import unnamed.MapEntry;
import unnamed.FilterSettings;
import unnamed.BaseGame;
import unnamed.ActionItem;
import unnamed.DwlCategory;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.MapActionClickListener;
import unnamed.CloudSyncActivity;
import unnamed.ItemSheet;
import unnamed.PuzzleLibrary;
import unnamed.ClickListener;
import unnamed.MapAdapter;
import unnamed.FolderItem2;
import unnamed.BookmarkEntry;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {
    public static BaseGame currentPuzzle;
    public BaseGame focusedPuzzle;
    public FolderItem2 clueSet;
    public int scrollPosition;
    public MapAdapter adapter;
    public ListController listController;
    public int filterMode;
    public MapEntry currentEntry;
    public boolean showNames;
    public boolean showTags;
    public int dialogResult;
    public boolean needsRefresh;
    public boolean active;
    public LibraryPuzzle lastSelected;
    public RotateAnimation spinAnimation;
    public ItemSheet imageLoader;
    public String continuePath;
    public boolean editMode2;
    public boolean allowDelete;
    public boolean listDirty;
    public boolean destroyed;
    public int themeIndex;
    public boolean autoLoad;
    public final ArrayList allPuzzles = new ArrayList<>();
    public int sortMode = 23;
    public int currentFilterIndex = 23;
    public int currentPuzzleIndex = -1;
    public int selectedType = -1;
    public int savedScrollIndex = -1;
    public final ArrayList dataList = new ArrayList<>();
    public ArrayList extraItems = new ArrayList<>();
    public final ArrayList extraItems2 = new ArrayList<>();
    public final ClickListener folderClickListener = new ClickListener(this, 0);
    public final MapActionClickListener clickHandler = new MapActionClickListener(this, 10);
    public final MapActionClickListener clickListener = new MapActionClickListener(this, 2);
    public final ArrayList allPuzzles2;
    public final ArrayList filteredPuzzles;
    /**
     * This field points either at allPuzzles2 or at filteredPuzzles, as set by
     * filterEntriesByColor.
     */
    public ArrayList allGroups;

    /**
     * This method appends the puzzles that pass the saved filter settings to extraItems, and does
     * nothing unless isOfflineSource() is true. Filter 2 reads its own settings key. With reset,
     * the name and author queries are dropped and the current results are filtered again instead
     * of collecting a new source.
     */
    public final void applyFilter(boolean reset) {
        CategoryInfo[] categories = PuzzleLibrary.categories;
        if (!isOfflineSource()) {
            return;
        }
        boolean green = currentFilterIndex == 2;
        String settingsText = UApp.instance.getPrefString(green ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);
        FilterSettings settings = new FilterSettings(settingsText);
        String nameQuery;
        if (reset) {
            nameQuery = null;
        } else {
            nameQuery = settings.nameQuery;
        }
        String authorQuery;
        // The author query is dropped on reset and in filters 19 and 20.
        if (!reset && currentFilterIndex != 20 && currentFilterIndex != 19) {
            authorQuery = settings.authorQuery;
        } else {
            authorQuery = null;
        }
        int minSize = settings.minSize;
        int maxSize = settings.maxSize;
        int flags = settings.flags;
        boolean sizeEither = (flags & 8) != 0;
        boolean sizeMultipleOf5 = (flags & 0x100000) != 0;
        boolean showBw = (flags & 1) != 0;
        boolean showColor = (flags & 2) != 0;
        boolean ignoreRestricted = (flags & 0x10) != 0;
        boolean ignoreAvailability = (flags & 0x80) != 0;
        boolean showWithoutStatus = (flags & 0x100) != 0;
        boolean showMarked = (flags & 0x200) != 0;
        boolean showFinished = (flags & 0x40) != 0;
        // The kind filter is off when no kind bit or every kind bit is set
        int kindBits = flags & 0xff000;
        boolean kindFilterOn = kindBits != 0 && kindBits != 0xff000;
        // Filter 18 reads categories[currentPuzzleIndex], so currentPuzzleIndex must be a valid
        // category index whenever that filter is active.
        boolean filterByKind = !(currentFilterIndex == 18 && categories[currentPuzzleIndex].fixedKind != 0) && kindFilterOn;
        boolean hideKindOther = (flags & 0x1000) != 0;
        boolean hideKind8 = (flags & 0x2000) != 0;
        boolean hideKind10 = (flags & 0x4000) != 0;
        boolean hideKind3 = (flags & 0x8000) != 0;
        boolean hideKind9 = (flags & 0x10000) != 0;
        boolean hideKind12 = (flags & 0x80000) != 0;
        boolean hideKind6 = (flags & 0x20000) != 0;
        boolean hideKind7 = (flags & 0x40000) != 0;
        int minRating = settings.minRating;
        boolean checkRating = minRating > 0;
        int minDifficulty = settings.minDifficulty;
        // Limits are stored in tenths, so the check is off only when the range spans 0.0 to 5.0.
        boolean checkDifficulty = !(minDifficulty <= 0 && settings.maxDifficulty >= 50);
        int minScore = settings.minScore;
        boolean checkScore = minScore > 0;
        // For example, minRating 35 means a rating of at least 3.5.
        float minRatingValue = minRating / 10.0F;
        float minDifficultyValue = minDifficulty / 10.0F;
        float maxDifficultyValue = settings.maxDifficulty / 10.0F;
        float minScoreValue = minScore / 10.0F;
        // Tags are ignored in filter 18 when currentPuzzleIndex is 33 or more.
        boolean checkTags = !CommonUtils.isNullOrEmpty(settings.tagCodes) && (currentFilterIndex != 18 || currentPuzzleIndex < 33);
        // Each character of the tag string encodes one tag code, offset by 32
        int[] tags;
        if (checkTags) {
            int length = settings.tagCodes.length();
            tags = new int[length];
            for (int k = 0; k < length; k++) {
                // For example, 'A' (65) becomes tag 33.
                tags[k] = settings.tagCodes.charAt(k) - 32;
            }
        } else {
            tags = null;
        }
        boolean tagsRequired = (flags & 0x200000) != 0;
        int filter = currentFilterIndex;
        // Filters 0, 16, and 18 with colorMode 0 force black and white only. Filters 1, 17, and 18
        // with colorMode 1 force color only. Filter 19 follows the current entry's colour.
        // Otherwise, if the flags hide both, both are shown, so the list is never emptied by
        // colour alone.
        if (filter != 0 && filter != 16 && (filter != 18 || categories[currentPuzzleIndex].colorMode != 0)) {
            if (filter == 19 && currentEntry != null && !currentEntry.isColor) {
                showBw = true;
                showColor = false;
            } else if (filter != 1 && filter != 17 && (filter != 18 || categories[currentPuzzleIndex].colorMode != 1)) {
                if (filter == 19 && currentEntry != null && currentEntry.isColor) {
                    showBw = false;
                    showColor = true;
                } else if (!showBw && !showColor) {
                    showBw = true;
                    showColor = true;
                }
            } else {
                showBw = false;
                showColor = true;
            }
        } else {
            showBw = true;
            showColor = false;
        }
        // Filters 10 and 11 override the status flags: 10 shows only marked puzzles and 11 only
        // finished ones.
        if (filter == 10) {
            showWithoutStatus = false;
            showFinished = false;
            showMarked = true;
        } else if (filter == 11) {
            showWithoutStatus = false;
            showFinished = true;
            showMarked = false;
        }
        // The colour count check is skipped when the range is exactly 3 to 12.
        boolean checkColors = showColor && (settings.minColors != 3 || settings.maxColors != 12);
        boolean hideSpecialColor = showColor && (flags & 0x20) != 0;
        ArrayList nameWords;
        if (!CommonUtils.isNullOrEmpty(nameQuery)) {
            // Text is lowercased with Locale.ROOT so matching does not change with the device
            // language.
            nameWords = splitList(nameQuery.toLowerCase(Locale.ROOT));
        } else {
            nameWords = null;
        }
        // Terms of the form "#<id>" or "[#<id> ...]" select maps by id instead of by name
        ArrayList ids;
        if (nameWords != null) {
            int index = 0;
            ids = null;
            while (index < nameWords.size()) {
                String word = (String) nameWords.get(index);
                // "[#42]" becomes "#42". If ']' sits before index 3, the term keeps its '[' and
                // stays an ordinary name word.
                if (word.length() >= 2 && word.charAt(0) == '[' && word.charAt(1) == '#') {
                    int close = word.lastIndexOf(']');
                    if (close >= 3) {
                        word = word.substring(1, close);
                    }
                }
                // Every term starting with '#' is removed from the name words, even if no id can
                // be read from it. Only the leading digits count: "#12ab" gives 12, while "#"
                // alone or a number too large for an int throws and is dropped. Id 0 is never
                // added, and duplicates are kept once.
                if (word.charAt(0) == '#') {
                    nameWords.remove(index);
                    int end = 1;
                    while (end < word.length() && word.charAt(end) >= '0' && word.charAt(end) <= '9') {
                        end++;
                    }
                    int id = 0;
                    try {
                        id = Integer.parseInt(word.substring(1, end));
                    } catch (NumberFormatException e) {
                        // not a number: the term is ignored
                    }
                    if (id != 0) {
                        if (ids == null) {
                            ids = new ArrayList<>();
                        }
                        if (!ids.contains(id)) {
                            ids.add(Integer.valueOf(id));
                        }
                    }
                } else {
                    index++;
                }
            }
        } else {
            ids = null;
        }
        // When any id term was given, the result is exactly the puzzles found by those ids, in the
        // order typed, and every other filter in this method is skipped.
        if (ids != null) {
            for (int k = 0; k < ids.size(); k++) {
                BaseGame puzzle = (BaseGame) DwlCategory.root.byId.get(ids.get(k));
                if (puzzle != null) {
                    extraItems.add(puzzle);
                }
            }
        } else {
            ArrayList authorWords;
            boolean exactAuthor;
            if (!CommonUtils.isNullOrEmpty(authorQuery)) {
                String text;
                // A leading '=' means the whole lowercased author must equal one of the words, and
                // a puzzle with no author is dropped.
                if (authorQuery.charAt(0) == '=') {
                    text = authorQuery.substring(1).toLowerCase(Locale.ROOT);
                    exactAuthor = true;
                } else {
                    text = authorQuery.toLowerCase(Locale.ROOT);
                    exactAuthor = false;
                }
                authorWords = splitList(text);
            } else {
                authorWords = null;
                exactAuthor = false;
            }
            boolean hiddenKind = isHiddenKind() && currentFilterIndex != 4;
            boolean specialKind = isSpecialKind();
            boolean topKind = isTopKind();
            int section = currentFilterIndex;
            boolean ignoreApproval = section == 20 || section == 21 || section == 8 || specialKind || section == 22;
            boolean ignoreRestriction;
            // The user's flag 0x10 lifts the restriction check only in the listed sections. Top
            // lists and section 22 always lift it.
            if (ignoreRestricted && (hiddenKind || specialKind || section == 20 || section == 21 || section == 10
                    || section == 11 || section == 2 || section == 19
                    || section == 18 && categories[currentPuzzleIndex].allowsRestricted)) {
                ignoreRestriction = true;
            } else {
                ignoreRestriction = topKind || section == 22;
            }
            boolean notApprovedOnly = section == 7;
            boolean restrictedOnly = section == 6;
            ArrayList mainItems = clueSet.items;
            ArrayList source = extraItems;
            boolean fromMainList;
            // On reset the loop reads the old result list through source while extraItems is
            // swapped for a new list, so survivors land in a fresh list. Clearing instead of
            // replacing would empty the source before it is read.
            if (reset) {
                // Re-filter the current results into a fresh list
                extraItems = new ArrayList<>();
                fromMainList = false;
            } else {
                source.clear();
                int listKind = currentFilterIndex;
                if (listKind == 13) {
                    source = new ArrayList<>();
                    fromMainList = false;
                    collectLocalPuzzles(false, true, false, source);
                    collectListedPuzzles(13, source, false);
                } else if (specialKind) {
                    source = new ArrayList<>();
                    collectListedPuzzles(currentFilterIndex, source, false);
                    fromMainList = false;
                } else if (listKind != 8 && listKind != 21) {
                    if (listKind == 20) {
                        source = new ArrayList<>();
                        collectUserPuzzles(source);
                        fromMainList = false;
                    } else if (listKind == 18) {
                        source = new ArrayList<>();
                        collectCategoryPuzzles(source, null);
                        fromMainList = false;
                    } else if (listKind == 5) {
                        source = new ArrayList<>();
                        buildSeriesList(source);
                        fromMainList = false;
                    } else if (listKind == 19) {
                        source = new ArrayList<>();
                        collectEntryPuzzles(source);
                        fromMainList = false;
                    } else if (listKind == 22) {
                        source = extraItems2;
                        fromMainList = false;
                    } else if (topKind) {
                        source = new ArrayList<>();
                        collectTopPuzzles(source, currentFilterIndex == 17);
                        fromMainList = false;
                    } else if (listKind != 3 || !ignoreRestriction) {
                        source = mainItems;
                        fromMainList = true;
                    } else {
                        source = new ArrayList<>();
                        ArrayList items = clueSet.items;
                        int count = items.size();
                        for (int index = 0; index < count; index++) {
                            BaseGame puzzle = (BaseGame) items.get(index);
                            if (puzzle.isApproved() && !UApp.instance.library.isExcluded(puzzle)) {
                                boolean restricted = puzzle.isRestricted();
                                // This requires at least 30 entries in PuzzleLibrary.categories.
                                for (int category = 0; category < 30; category++) {
                                    if ((categories[category].allowsRestricted || !restricted) && puzzle.inCategory(category)) {
                                        source.add(puzzle);
                                        break;
                                    }
                                }
                            }
                        }
                        fromMainList = false;
                    }
                } else {
                    source = new ArrayList<>();
                    collectLocalPuzzles(true, false, false, source);
                    fromMainList = false;
                }
            }
            // The download state is loaded once per library object. All root items are first
            // marked not downloaded so stale flags are cleared, and the cast assumes every root
            // item is a LibraryPuzzle.
            if (!ignoreAvailability) {
                // Load which maps are downloaded, once
                PuzzleLibrary library = UApp.instance.library;
                if (!library.downloadStateLoaded) {
                    FolderItem2 root = DwlCategory.root;
                    if (root != null) {
                        ArrayList rootItems = root.items;
                        int count = rootItems.size();
                        for (int index = 0; index < count; index++) {
                            ((LibraryPuzzle) (BaseGame) rootItems.get(index)).setDownloaded(false);
                        }
                        if (UApp.instance.library.useDatabase) {
                            try {
                                SQLiteDatabase database = UApp.instance.library.dbHelper.getDatabase();
                                Cursor cursor;
                                if (database == null) {
                                    cursor = null;
                                } else {
                                    cursor = null;
                                    try {
                                        cursor = database.rawQuery("SELECT id FROM dwlmaps", null);
                                    } catch (SQLException e) {
                                        UApp.logException(e, false);
                                    }
                                }
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            int id = cursor.getInt(0);
                                            LibraryPuzzle puzzle = (LibraryPuzzle) DwlCategory.root.byId.get(id);
                                            if (puzzle != null) {
                                                puzzle.setDownloaded(true);
                                            }
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                UApp.logException(e, false);
                            }
                            // This is set even when the query failed or returned nothing, so the
                            // database is not queried again.
                            library.downloadStateLoaded = true;
                        } else {
                            File dir = new File(UApp.instance.getFilesDir(), "dwl");
                            if (dir.exists() && dir.isDirectory()) {
                                String[] names = dir.list();
                                if (names != null) {
                                    for (String name : names) {
                                        if (name.endsWith(".blmap")) {
                                            // This strips the six characters of ".blmap", so
                                            // "abc.blmap" is looked up as "abc".
                                            String baseName = name.substring(0, name.length() - 6);
                                            LibraryPuzzle puzzle = DwlCategory.root.findByFileName(baseName);
                                            if (puzzle != null) {
                                                puzzle.setDownloaded(true);
                                            }
                                        }
                                    }
                                    // This is set only when the directory could be listed. If the
                                    // directory is missing, the scan runs again on every call.
                                    library.downloadStateLoaded = true;
                                }
                            }
                        }
                    }
                }
            }
            // The size check is skipped when the minimum is 5 or less and the maximum is 0 or at
            // least 80.
            boolean checkSize = !(minSize <= 5 && (maxSize == 0 || maxSize >= 80));
            int count = source.size();
            int index = 0;
            while (index < count) {
                BaseGame puzzle = (BaseGame) source.get(index);
                index++;
                // In filter 7 only unapproved puzzles pass. Everywhere else, unless approval is
                // ignored, only approved ones pass.
                if (!ignoreApproval && notApprovedOnly == puzzle.isApproved()) {
                    continue;
                }
                // In filter 6 only restricted puzzles pass. Elsewhere, unless restriction is
                // ignored, only unrestricted ones pass.
                if (!ignoreRestriction && restrictedOnly != puzzle.isRestricted()) {
                    continue;
                }
                if (puzzle.isColor()) {
                    if (!showColor || hideSpecialColor && puzzle.isSpecialColor()) {
                        continue;
                    }
                    if (checkColors) {
                        // Bits 8 to 11 of info hold the colour count, so info 0x0a35 gives 10.
                        int colors = (puzzle.info & 0xf00) >>> 8;
                        if (colors < settings.minColors || colors > settings.maxColors) {
                            continue;
                        }
                    }
                } else if (!showBw) {
                    continue;
                }
                if (!showWithoutStatus && puzzle.getStatus() == 0) {
                    continue;
                }
                if (!showMarked && puzzle.isMarked()) {
                    continue;
                }
                // The puzzle in play is kept even when finished puzzles are hidden, so it does not
                // drop out of the list.
                if (!showFinished && puzzle.isFinished() && puzzle != currentPuzzle) {
                    continue;
                }
                // Exclusions are checked here only for the main list. The branch for filter 3
                // already skips excluded puzzles while building its list.
                if (fromMainList && UApp.instance.library.isExcluded(puzzle)) {
                    continue;
                }
                if (filterByKind) {
                    boolean hidden;
                    // Kinds 3 and 11 share one flag. Any kind without its own flag uses
                    // hideKindOther.
                    switch (puzzle.getKind()) {
                        case 3:
                        case 11:
                            hidden = hideKind3;
                            break;
                        case 6:
                            hidden = hideKind6;
                            break;
                        case 7:
                            hidden = hideKind7;
                            break;
                        case 8:
                            hidden = hideKind8;
                            break;
                        case 9:
                            hidden = hideKind9;
                            break;
                        case 10:
                            hidden = hideKind10;
                            break;
                        case 12:
                            hidden = hideKind12;
                            break;
                        default:
                            hidden = hideKindOther;
                            break;
                    }
                    if (hidden) {
                        continue;
                    }
                }
                // Width and height are signed bytes. A value of zero or below skips every size
                // test, which includes sizes of 128 and more because they read as negative.
                if (checkSize || sizeMultipleOf5) {
                    byte width = puzzle.width;
                    if (width > 0) {
                        byte height = puzzle.height;
                        if (height > 0) {
                            if (checkSize) {
                                boolean widthFits = width >= minSize && width <= maxSize;
                                boolean heightFits = height >= minSize && height <= maxSize;
                                // With sizeEither, one side in range is enough; otherwise both
                                // must be. With a range of 10 to 20, a 15x25 puzzle passes only
                                // with sizeEither.
                                if (sizeEither ? !widthFits && !heightFits : !widthFits || !heightFits) {
                                    continue;
                                }
                            }
                            // 15x20 passes this test and 15x22 does not.
                            if (sizeMultipleOf5 && (width % 5 != 0 || height % 5 != 0)) {
                                continue;
                            }
                        }
                    }
                }
                if (checkRating && puzzle.getRating() < minRatingValue) {
                    continue;
                }
                if (checkDifficulty) {
                    float difficulty = puzzle.getDifficulty();
                    if (difficulty < minDifficultyValue || difficulty > maxDifficultyValue) {
                        continue;
                    }
                }
                if (checkScore && puzzle.getScore() < minScoreValue) {
                    continue;
                }
                if (checkTags) {
                    int primaryTag = puzzle.getPrimaryTag();
                    int secondaryTag = puzzle.getSecondaryTag();
                    boolean tagMatches = false;
                    for (int k = 0; k < tags.length; k++) {
                        int tag = tags[k];
                        if (primaryTag == tag || secondaryTag == tag) {
                            tagMatches = true;
                            break;
                        }
                    }
                    // With tagsRequired a listed tag must match, otherwise listed tags are excluded
                    if (tagMatches != tagsRequired) {
                        continue;
                    }
                }
                if (nameWords != null || ids != null) {
                    boolean found = nameWords != null
                            && (containsAnyKeyword(puzzle.name, nameWords) || containsAnyKeyword(puzzle.altName, nameWords));
                    if (!found && ids != null && puzzle instanceof LibraryPuzzle) {
                        LibraryPuzzle libraryPuzzle = (LibraryPuzzle) puzzle;
                        int idCount = ids.size();
                        for (int k = 0; k < idCount; k++) {
                            Integer id = (Integer) ids.get(k);
                            if (libraryPuzzle.id == id.intValue()) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }
                if (authorWords != null) {
                    String author = puzzle.author;
                    if (exactAuthor) {
                        if (CommonUtils.isNullOrEmpty(author)) {
                            continue;
                        }
                        String lowerAuthor = author.toLowerCase(Locale.ROOT);
                        boolean matched = false;
                        int wordCount = authorWords.size();
                        for (int k = 0; k < wordCount; k++) {
                            if (CommonUtils.equalsOrBothEmpty(lowerAuthor, (String) authorWords.get(k))) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) {
                            continue;
                        }
                    } else if (!containsAnyKeyword(author, authorWords)) {
                        continue;
                    }
                }
                // Availability is tested last and is skipped entirely when the flag 0x80 is set.
                if (ignoreAvailability || puzzle.isAvailable()) {
                    extraItems.add(puzzle);
                }
            }
        }
    }

    /**
     * This method stores the sort choice and re-sorts. The reversed flag is stored as bit
     * 0x10000000, so sort 3 reversed is saved as 0x10000003.
     */
    public final void setSortOrder(int sort, int oldSort, boolean reversed, boolean oldReversed) {
        if (sort != oldSort || reversed != oldReversed) {
            int value;
            if (reversed) {
                value = 0x10000000 | sort;
            } else {
                value = sort;
            }
            if (sortMode == 5) {
                UApp.instance.putPrefInt(value, "SORT_SERIES");
            } else {
                int filter = currentFilterIndex;
                if (filter == 19) {
                    // In filter 19 the choice is kept only in memory and is not saved as a
                    // preference.
                    savedScrollIndex = value;
                } else if (filter == 7) {
                    UApp.instance.putPrefInt(value, "SORT_NOTAPPROVED");
                } else if (isTopOrBest()) {
                    savedScrollIndex = value;
                    // Only sorts 4 and 5 are saved for the top list, and they are saved without
                    // the reverse bit.
                    if (sort / 2 == 2) {
                        UApp.instance.putPrefInt(sort, "SORT_TOP100");
                    }
                } else {
                    UApp.instance.putPrefInt(value, "SORT_BY");
                }
            }
        }
        // An unchanged choice still rebuilds for sorts 12 and 13; any other unchanged choice
        // returns here.
        if (sort == oldSort && reversed == oldReversed && sort / 2 != 6) {
            return;
        }
        if (sortMode == 5) {
            sortGroups();
        } else {
            rebuildList();
        }
        adapter.notifyDataSetChanged();
        listController.scrollToTop();
    }

    /**
     * Type -1 shows every entry, type 1 shows colour entries only, and any other type shows black
     * and white only. allGroups then points at one of the two lists, not at a copy.
     */
    public final void filterEntriesByColor(boolean refresh) {
        ArrayList filtered = this.filteredPuzzles;
        // filteredPuzzles is cleared and refilled on each call, so allGroups sees the new content
        // when it points at this list.
        filtered.clear();
        int type = selectedType;
        ArrayList all = this.allPuzzles2;
        allGroups = type == -1 ? all : filtered;
        if (type != -1) {
            int count = all.size();
            for (int index = 0; index < count; index++) {
                MapEntry entry = (MapEntry) all.get(index);
                if (entry.isColor == (selectedType == 1)) {
                    filtered.add(entry);
                }
            }
        }
        buildSeriesList(null);
        sortGroups();
        if (refresh) {
            adapter.notifyDataSetChanged();
            updateProgressAndCount();
        }
    }

    /**
     * This method fills the entry from a location such as "key/sub". All derived fields are reset
     * first, so an unknown key, or a location that is empty or starts with '/', leaves them at
     * their defaults.
     */
    public final void parseLocation(BookmarkEntry entry) {
        String data = entry.data;
        String[] parts = null;
        entry.folder = null;
        entry.categoryIndex = 0;
        entry.label = null;
        entry.detail = null;
        entry.enabled = false;
        entry.sectionIndex = 0;
        String location = entry.location;
        if (!CommonUtils.isNullOrEmpty(location)) {
            String[] segments = location.split("/");
            if (segments != null && segments.length != 0 && !CommonUtils.isNullOrEmpty(segments[0])) {
                int section = 0;
                while (true) {
                    ActionItem[] specs = this.folderSpecs;
                    if (section >= specs.length) {
                        section = -1;
                        break;
                    }
                    if (CommonUtils.equalsOrBothEmpty(specs[section].key, segments[0])) {
                        break;
                    }
                    section++;
                }
                // An unknown first segment returns with sectionIndex still 0.
                if (section == -1) {
                    return;
                }
                entry.sectionIndex = section;
                String sub;
                if (segments.length > 1) {
                    sub = segments[1];
                } else {
                    sub = null;
                }
                if (section == 20) {
                    entry.label = sub;
                    if (CommonUtils.isNullOrEmpty(sub)) {
                        entry.label = "unknown";
                    }
                    return;
                }
                if (section == 18) {
                    if (!CommonUtils.isNullOrEmpty(sub)) {
                        // If the category name is not found, categoryIndex stays 0.
                        int category = PuzzleLibrary.findCategoryIndex(sub);
                        if (category != -1) {
                            entry.categoryIndex = category;
                        }
                    }
                    return;
                }
                if (section == 19) {
                    entry.sectionKey = CommonUtils.isNullOrEmpty(sub) ? "unknown" : sub;
                    if (!CommonUtils.isNullOrEmpty(data)) {
                        // The data is read as "label#detail#flag". "A#B#1" gives label A, detail
                        // B, and enabled true. Fewer than three parts gives "unknown" for both
                        // label and detail.
                        parts = data.split("#");
                    }
                    if (parts != null && parts.length >= 3) {
                        entry.label = parts[0];
                        entry.detail = parts[1];
                        entry.enabled = CommonUtils.equalsOrBothEmpty(parts[2], "1");
                        return;
                    }
                    entry.label = "unknown";
                    entry.detail = "unknown";
                    return;
                }
                if (section != 24 && section != 29 && section != 30) {
                    return;
                }
                PuzzleLibrary library = UApp.instance.library;
                // If the location names no folder, the "tutorial" folder is used.
                String key = CommonUtils.isNullOrEmpty(sub) ? "tutorial" : sub;
                entry.folder = (FolderItem2) library.folders.get(key);
            }
        }
    }
}
