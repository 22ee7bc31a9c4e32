/*
 * Exposes string resource ids as constants of one abstract holder, so callers name a text through
 * StringIds2 instead of R.string. Each value is a resource id, and the text itself is looked up
 * through a Context, for example with getString, in the device's language.
 */
package com.mimeno.jcross;

/**
 * String resource ids read through this holder.
 */
public abstract class StringIds2 {
    /**
     * The names on the left copy the R.string names, so each entry can be renamed only together
     * with its resource.
     */
    public static final int aboutText = R.string.aboutText;
    public static final int adLoadFailed = R.string.adLoadFailed;
    public static final int adNotAvailable = R.string.adNotAvailable;
    public static final int appName = R.string.appName;
    public static final int buyVip = R.string.buyVip;
    public static final int cancel = R.string.cancel;
    public static final int colorLimit = R.string.colorLimit;
    public static final int colorsNotDistinct = R.string.colorsNotDistinct;
    public static final int countLabel = R.string.countLabel;
    public static final int countTemplate = R.string.countTemplate;
    public static final int curseOnlyNote = R.string.curseOnlyNote;
    public static final int descPrefix = R.string.descPrefix;
    public static final int effect20003Note = R.string.effect20003Note;
    public static final int effect20003Stage1 = R.string.effect20003Stage1;
    public static final int effect20006Note = R.string.effect20006Note;
    public static final int hiddenAchievementTitle = R.string.hiddenAchievementTitle;
    public static final int hint_suffix = R.string.hint_suffix;
    public static final int hint_title = R.string.hint_title;
    /**
     * hint_title and hint_title_english are separate resources; each one is translated or left
     * alone by its own resource entries, not through this holder.
     */
    public static final int hint_title_english = R.string.hint_title_english;
    public static final int hintsName = R.string.hintsName;
    public static final int image_decode_failed = R.string.image_decode_failed;
    public static final int import_image = R.string.import_image;
    public static final int invalidName = R.string.invalidName;
    public static final int itemsAdded = R.string.itemsAdded;
    public static final int itemsReceived = R.string.itemsReceived;
    public static final int loadingAd = R.string.loadingAd;
    public static final int max_size = R.string.max_size;
    public static final int multiOnlyNote = R.string.multiOnlyNote;
    public static final int noEffectNote = R.string.noEffectNote;
    public static final int noEmailClient = R.string.noEmailClient;
    public static final int noShareApp = R.string.noShareApp;
    /**
     * ok and okStringId are two different string resources, and MessageDialog uses a third,
     * R.string.Ok; resource names are case-sensitive, so these never refer to the same entry.
     */
    public static final int ok = R.string.ok;
    public static final int okStringId = R.string.okStringId;
    /**
     * Template entries such as percentTemplate and countTemplate are plain ids here; whatever
     * format arguments they take, the code that formats them must supply them.
     */
    public static final int percentTemplate = R.string.percentTemplate;
    public static final int plusOneSuffix = R.string.plusOneSuffix;
    public static final int progressLabel = R.string.progressLabel;
    public static final int rubiesName = R.string.rubiesName;
    public static final int savedLabel = R.string.savedLabel;
    public static final int score = R.string.score;
    public static final int share = R.string.share;
    public static final int shareLicense = R.string.shareLicense;
    public static final int shareLicenseDetail = R.string.shareLicenseDetail;
    public static final int shareMessage = R.string.shareMessage;
    public static final int stageLabel = R.string.stageLabel;
    public static final int statsHeader = R.string.statsHeader;
    public static final int supported_formats = R.string.supported_formats;
    public static final int syncCompleted = R.string.syncCompleted;
    public static final int time = R.string.time;
    public static final int titleStringId = R.string.titleStringId;
    public static final int vipDescription = R.string.vipDescription;
    public static final int vipThanks = R.string.vipThanks;
    public static final int vipTitle = R.string.vipTitle;
}
