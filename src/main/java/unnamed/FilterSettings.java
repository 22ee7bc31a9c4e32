package unnamed;

import org.json.JSONObject;

/**
 * The library filter as the filter dialog edits it and MA.applyFilter reads it; stored as JSON
 * under FILTER_SETTINGS (or FILTER_SETTINGS_GREEN). Sizes are cells, ratings are tenths of a star
 * and colours are counts. The default shows everything.
 */
public final class FilterSettings {
    /** 1 black-and-white, 2 colour, 0x40 solved, 0x100 not started, 0x200 started. */
    public static final int DEFAULT_FLAGS = 0x343;

    public int flags = DEFAULT_FLAGS;
    public String nameQuery = "";
    public String authorQuery = "";
    public int minSize = 5;
    public int maxSize = 80;
    public int minRating;
    public int minDifficulty;
    public int maxDifficulty = 50;
    public int minScore;
    public int minColors = 3;
    public int maxColors = 12;
    /** One char per tag code, offset by 32. */
    public String tagCodes = "";

    public FilterSettings() {
    }

    /** Reads stored settings; null or unreadable text gives the defaults. */
    public FilterSettings(String text) {
        if (CommonUtils.isNullOrEmpty(text)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(text);
            flags = o.optInt("flags", flags);
            nameQuery = o.optString("name", nameQuery);
            authorQuery = o.optString("author", authorQuery);
            minSize = o.optInt("minSize", minSize);
            maxSize = o.optInt("maxSize", maxSize);
            minRating = o.optInt("minRating", minRating);
            minDifficulty = o.optInt("minDifficulty", minDifficulty);
            maxDifficulty = o.optInt("maxDifficulty", maxDifficulty);
            minScore = o.optInt("minScore", minScore);
            minColors = o.optInt("minColors", minColors);
            maxColors = o.optInt("maxColors", maxColors);
            tagCodes = o.optString("tags", tagCodes);
        } catch (Exception e) {
            // unreadable settings fall back to the defaults already set
        }
    }

    public boolean isSameAs(FilterSettings other) {
        return other != null && toString().equals(other.toString());
    }

    public boolean differsFrom(FilterSettings other) {
        return !isSameAs(other);
    }

    public boolean isDefault() {
        return isSameAs(new FilterSettings());
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("flags", flags).put("name", nameQuery).put("author", authorQuery)
                    .put("minSize", minSize).put("maxSize", maxSize).put("minRating", minRating)
                    .put("minDifficulty", minDifficulty).put("maxDifficulty", maxDifficulty).put("minScore", minScore)
                    .put("minColors", minColors).put("maxColors", maxColors).put("tags", tagCodes).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
