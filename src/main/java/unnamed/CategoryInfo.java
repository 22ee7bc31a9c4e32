package unnamed;

/**
 * One of the 83 fixed puzzle categories of the downloaded list: size ranges (black-and-white and
 * colour), solve types, and themes named by an index into R.array.categories_list. The counters
 * are filled while the list is read.
 */
public final class CategoryInfo {
    public final String key;
    /** Theme code of the downloaded list; -1 for size and solve-type categories. */
    public int code = -1;
    /** Index into R.array.categories_list, or -1 when the label is built from sizes or titleRes. */
    public final int nameIndex;
    public int minSize;
    public int maxSize;
    /** -1 any, 0 black-and-white, 1 colour. */
    public int colorMode = -1;
    public final int iconRes;
    public int titleRes;
    /** Solve type the category stands for (8 true nonogram, 11 coloring), else 0. */
    public int type;
    public int fixedKind;
    public int logicType;
    public int extra;
    public boolean hasRatings;
    public double meanRating;
    public boolean topped = true;
    public boolean hasPadding;
    public boolean allowsRestricted;
    /** Set for a theme that is a sub-theme of the nearest earlier theme that is not nested. */
    public boolean nested;
    public int parentCode;
    public int count;
    public int solvedCount;

    /** A size range with a rating weight. */
    public CategoryInfo(String key, int nameIndex, int minSize, int maxSize, int colorMode, int iconRes,
            boolean hasRatings, double meanRating, boolean topped, boolean hasPadding) {
        this(nameIndex, minSize, maxSize, colorMode, iconRes, key, topped, hasPadding);
        this.hasRatings = hasRatings;
        this.meanRating = meanRating;
    }

    /** A size range. */
    public CategoryInfo(int nameIndex, int minSize, int maxSize, int colorMode, int iconRes, String key,
            boolean topped, boolean hasPadding) {
        this.key = key;
        this.nameIndex = nameIndex;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.colorMode = colorMode;
        this.iconRes = iconRes;
        this.topped = topped;
        this.hasPadding = hasPadding;
    }

    /** A solve type. */
    public CategoryInfo(String key, int type, int colorMode, int titleRes, int iconRes, int extra) {
        this.key = key;
        this.nameIndex = -1;
        this.type = type;
        this.fixedKind = type;
        this.logicType = type;
        this.colorMode = colorMode;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.extra = extra;
    }

    /** A theme. */
    public CategoryInfo(String key, int code, int nameIndex, int iconRes) {
        this.key = key;
        this.code = code;
        this.nameIndex = nameIndex;
        this.iconRes = iconRes;
    }

    /** A theme with a link value; a negative one makes it a sub-theme. */
    public CategoryInfo(int code, int nameIndex, int extra, int iconRes, String key) {
        this(key, code, nameIndex, iconRes);
        this.extra = extra;
        this.nested = extra < 0;
    }

    /** A theme that may hold restricted puzzles, or that is padded below. */
    public CategoryInfo(int code, int nameIndex, String key, boolean allowsRestricted, boolean hasPadding, int iconRes) {
        this(key, code, nameIndex, iconRes);
        this.allowsRestricted = allowsRestricted;
        this.hasPadding = hasPadding;
    }
}
