package unnamed;

import com.mimeno.jcross.R;

/**
 * One of the library's list modes (MA.sortMode / currentFilterIndex index folderSpecs): its key in
 * page URLs and bookmarks, title and icon, how it may be shown, and the counts shown for it.
 */
public final class ActionItem {
    /** Index in folderSpecs. */
    public final int code;
    /** Name in page URLs, bookmarks and event names. */
    public final String key;
    public final int titleRes;
    public final int iconRes;
    public final boolean hasTitle;
    public final boolean hasIcon;
    /** Mode the top-100 button of the row opens, 0 for none. */
    public int target;
    public int topMode;
    public boolean gridAllowed = true;
    public boolean dragEnabled;
    public boolean bookmarkable = true;
    /** A list of the downloaded puzzles whose puzzles may be flagged by the moderators. */
    public boolean flagged;
    public boolean showCategories;
    public boolean showCount;
    public boolean hasProgress;
    public boolean enabled = true;
    public boolean checked;
    public int total;
    public int solved;
    public int pendingCount;

    public ActionItem(int code, String key, int titleRes, int iconRes) {
        this.code = code;
        this.key = key;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.hasTitle = titleRes != 0;
        this.hasIcon = iconRes != 0;
    }

    /** The 33 list modes; 31 and 32 are the "more puzzles" rows after a folder list. */
    public static ActionItem[] createFolderSpecs() {
        ActionItem[] specs = new ActionItem[33];
        specs[0] = new ActionItem(0, "bw", R.string.blackAndWhitePuzzles, R.drawable.ic_black_white_w);
        specs[1] = new ActionItem(1, "color", R.string.coloredPuzzles, R.drawable.ic_color);
        specs[2] = new ActionItem(2, "green", R.string.green_list, R.drawable.ic_filter_biloba);
        specs[3] = new ActionItem(3, "sizes", R.string.weight_categories, R.drawable.ic_stairs);
        specs[4] = new ActionItem(4, "themes", R.string.categories, R.drawable.ic_categories);
        specs[5] = new ActionItem(5, "series", R.string.seriesFolder, R.drawable.ic_series);
        specs[6] = new ActionItem(6, "lowrated", R.string.lowRatedFolder, R.drawable.ic_sun);
        specs[7] = new ActionItem(7, "notapproved", R.string.notApprovedPuzzles, R.drawable.ic_scales);
        specs[8] = new ActionItem(8, "favauthors", R.string.favoriteAuthors, R.drawable.ic_sakura_on);
        specs[9] = new ActionItem(9, "favs", R.string.favorites, R.drawable.ic_heart_on);
        specs[10] = new ActionItem(10, "marked", R.string.markedFolder, R.drawable.ic_sun);
        specs[11] = new ActionItem(11, "solved", R.string.solvedPuzzles, R.drawable.ic_done);
        specs[12] = new ActionItem(12, "deferred", R.string.deferred, R.drawable.ic_clock_btn);
        specs[13] = new ActionItem(13, "trash", R.string.trashCan, R.drawable.ic_trash);
        specs[14] = new ActionItem(14, "search", R.string.search_results, R.drawable.ic_filter);
        specs[15] = new ActionItem(15, "puzzle", 0, 0);
        specs[16] = new ActionItem(16, "top_bw", R.string.top_of_all_time, R.drawable.ic_top100);
        specs[17] = new ActionItem(17, "top_color", R.string.top_of_all_time, R.drawable.ic_top100);
        specs[18] = new ActionItem(18, "cat", 0, 0);
        specs[19] = new ActionItem(19, "group", 0, 0);
        specs[20] = new ActionItem(20, "author", 0, 0);
        specs[21] = new ActionItem(21, "authors", R.string.bestAuthors, R.drawable.ic_author_c);
        specs[22] = new ActionItem(22, "list", R.string.sentByUsers, R.drawable.ic_world);
        specs[23] = new ActionItem(23, "home", 0, 0);
        specs[24] = new ActionItem(24, "tutorial", R.string.tutorial, R.drawable.ic_folder);
        specs[25] = new ActionItem(25, "swcats", R.string.categories, R.drawable.ic_categories);
        specs[26] = new ActionItem(26, "swcats_done", R.string.label_solved, R.drawable.ic_done);
        specs[27] = new ActionItem(27, "news", R.string.downloadedGroupLabel, R.drawable.ic_world);
        specs[28] = new ActionItem(28, "my", R.string.userGroupLabel, R.drawable.ic_my_puzzles);
        specs[29] = new ActionItem(29, "folder_bw", 0, 0);
        specs[30] = new ActionItem(30, "folder_color", 0, 0);
        specs[31] = new ActionItem(31, "more_author", R.string.more_puzzles_by, R.drawable.ic_author_c);
        specs[32] = new ActionItem(32, "more", R.string.more_puzzles, R.drawable.ic_world);
        for (int i = 0; i <= 22; i++) {
            // the downloaded list: every mode but the single puzzle and the top lists can be
            // filtered by moderator flags
            specs[i].flagged = i != 15 && i != 16 && i != 17;
        }
        specs[9].dragEnabled = true;
        specs[12].dragEnabled = true;
        // the black-and-white and colour lists have a top-100 button that opens their top list
        specs[0].target = 16;
        specs[1].target = 17;
        specs[0].topMode = 1;
        specs[1].topMode = 1;
        specs[3].showCategories = true;
        specs[4].showCategories = true;
        specs[23].bookmarkable = false;
        specs[15].bookmarkable = false;
        specs[14].bookmarkable = false;
        for (int i = 24; i <= 28; i++) {
            specs[i].showCount = true;
            specs[i].hasProgress = i != 27;
        }
        return specs;
    }
}
