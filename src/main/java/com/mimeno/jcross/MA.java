package com.mimeno.jcross;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.mimeno.views.SimpleSpinner;
import com.mimeno.views.SmoothScrollView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import unnamed.CategoryInfo;
import unnamed.OnMapChangeListener;
import unnamed.DelegatingAdapter;
import unnamed.ActionModeListener;
import unnamed.CommonUtils;
import unnamed.MapEntry;
import unnamed.HermeticOverrides;
import unnamed.BaseGame;
import unnamed.DwlCategory;
import unnamed.MathUtil;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.FilterBinderListener;
import unnamed.CategoryEntry;
import unnamed.ThemeStyle;
import unnamed.ActionItem;
import unnamed.FilterTab;
import unnamed.HistoryEntry;
import unnamed.IdListStore;
import unnamed.DismissHandler;
import unnamed.MapActionClickListener;
import unnamed.CloudSyncActivity;
import unnamed.FolderItem;
import unnamed.ToggleClickHandler;
import unnamed.PuzzleLibrary;
import unnamed.DisplayTitle;
import unnamed.ClickListener;
import unnamed.TraceHelper;
import unnamed.PuzzleColors;
import unnamed.MapAdapter;
import unnamed.FolderItem2;
import unnamed.MultiRoleAdapter;
import unnamed.MathUtil2;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.Locale;
import unnamed.FilterSettings;
import unnamed.ActionItem;
import unnamed.SessionRequest;
import unnamed.BookmarkEntry;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import com.mobeta.android.dslv.DragSortListView;
import com.mimeno.views.RatingBar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import unnamed.LoadCallback;
import unnamed.RowHolder;
import unnamed.RankComparatorFactory;
import unnamed.SelectionActions;
import unnamed.StringUtil;
import unnamed.ProgressController;
import unnamed.IdListStore;
import unnamed.FilterTab;
import unnamed.DialogClickListener;
import unnamed.ComparatorByKind;
import unnamed.CategoryClickListener;
import unnamed.FormField;
import unnamed.DeletedMarker;
import unnamed.ActivityRunnable;
import unnamed.RankEntry;
import unnamed.NetTask;
import unnamed.ServerConfig;
import unnamed.ComparatorNode;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.NumberPickerSpinner;
import java.io.InputStream;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import unnamed.CustomDialog;
import unnamed.PendingRate;
import unnamed.BaseActivity;
import unnamed.AtomicHelperBase;
import unnamed.ScrollHideTask;
import unnamed.IndexUtil;
import unnamed.MenuActionListener;
import unnamed.SpanTextUtils;
import unnamed.MapTask;
import unnamed.DeferredTask3;
import unnamed.DocumentEntry;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ListView;
import unnamed.Achievements;
import unnamed.BrowserButtonListener;
import unnamed.DelegatingHolder;
import unnamed.DismissActionListener;
import unnamed.FileBrowserState;
import unnamed.GuildScreen;
import unnamed.HttpTask;
import unnamed.LayoutObserver;
import unnamed.PuzzleActionListener;
import unnamed.TouchFeedbackListener;
import unnamed.UserResourceEntry;
import android.content.ActivityNotFoundException;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.EditText;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.ActionClickListener;
import unnamed.CommentsScreen;
import unnamed.EnterKeyListener;
import unnamed.FilterButtonListener;
import unnamed.DismissHandler;
import unnamed.FilterSettingsBinder;
import unnamed.ItemSelectListener;
import unnamed.LoadState;
import unnamed.MultiClickListener;
import unnamed.NewPuzzleCallback;
import unnamed.PreviewTypeClickListener;
import unnamed.PuzzleStore;
import unnamed.RangeChangeListener;
import unnamed.ResetTextListener;
import unnamed.RunTaskListener;
import unnamed.SmallFontClickListener;
import unnamed.SortClickListener;
import unnamed.SortDismissListener;
import unnamed.SortToggleListener;
import unnamed.SpinnerLinkListener;
import unnamed.AppHelpers;
import unnamed.TagClickListener;
import unnamed.TagsDialogCallback;
import unnamed.ToggleClickListener;
import unnamed.ToggleRowListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.mimeno.util.Util;
import java.util.Stack;
import unnamed.AuthorEntry;
import unnamed.BottomDialog;
import unnamed.DecorDrawable;
import unnamed.DispatchRunnable;
import unnamed.FlingRunnable;
import unnamed.HistoryEntry;
import android.text.TextUtils;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import unnamed.NameFilter;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {

    /**
     * Set together with isLoading by startPuzzleActivity to the puzzle handed to the launched
     * activity.
     */
    public BaseGame focusedPuzzle;
    /**
     * The folder whose cells the current mode lists, assigned only by navigateTo. It is
     * DwlCategory.current for modes up to 22 and for 27, FolderItem.userFolder for 28, a catByName
     * folder for 24, 29 and 30, and null for the list modes. Much of the list code reads
     * clueSet.cells directly, so those paths rely on navigateTo having chosen a source first.
     */
    public FolderItem2 clueSet;
    public boolean isLoading;
    /**
     * Created once on the first onStart. A null adapter is how onStart recognises its first run
     * and how refreshContent and refreshList2 know that the views are not bound yet.
     */
    public MapAdapter adapter;
    /**
     * While false, selectMap first asks buildGroups for the series groups; resetSelectionMode sets
     * it back to false.
     */
    public boolean autoLoad;
    /**
     * Chooses the ranked variant of category mode 18. openPuzzleByIndex copies it from a third URL
     * segment "1", buildPageUrl writes that "/1" back, and collectByStats then sorts the category
     * and cuts it to its top 100.
     */
    public boolean bestMode;
    /**
     * The current list view seen through its scrolling interface; updateListView keeps it on the
     * same view as listView2.
     */
    public ListController listController;
    /**
     * Key of the series group opened by selectMap. It is the second segment of the page URL in
     * mode 19, so handleUrlPath can reopen the same group from history or saved state.
     */
    public String currentKey;
    /**
     * Fast scroller paired with listView. bottomScroll pairs with gridView and dragScroller with
     * dragListView, and activeFastScroll names whichever of the three updateListView has bound.
     */
    public SmoothScrollView topScroll;
    /**
     * Selected tab of the top lists, stored under "TOP100_TYPE". The values 0, 1 and 2 select the
     * all-time, week and new tabs in updateTabs and updateTitleAndIcon, and collectByType uses the
     * value as an index into DwlCategory.current.rankMaps.
     */
    public int hintCount;
    /**
     * Tab of the best-author variant of mode 18, stored under "TOP100_TYPE_SUB". Only 0 and 2 have
     * tabs there, and 2 restricts collectByStats to recent, well-rated puzzles.
     */
    public int filterMode;
    public SmoothScrollView bottomScroll;
    public SmoothScrollView activeFastScroll;
    /**
     * Author of mode 20, set by openSearch and by selectMap from the chosen group.
     * onSyncStateChanged also compares it with userName to decide whether the header shows the
     * author's name.
     */
    public String authorName;
    public boolean editMode;
    /**
     * The series group shown in mode 19. Its colored flag forces the colour choice in applyFilter
     * and the filter dialog, and its puzzleIds drive collectGroup.
     */
    public MapEntry currentEntry;
    /**
     * Small-font setting for folders 24, 29 and 30 (pref "MAPS_SMALL_FONT_STD"). colorOff holds
     * the same setting for every other list (pref "MAPS_SMALL_FONT"), and the preview dialog edits
     * whichever applies.
     */
    public boolean colorOn;
    public String currentUrl;
    /**
     * Index into themeStyles, clamped to 0..5 in onStart.
     */
    public int themeIndex;
    public boolean colorOff;
    /**
     * Set once, in onDestroy, so that late callbacks reaching refreshList2 leave the list alone.
     */
    public boolean destroyed;
    public View headerView;
    /**
     * Number of list downloads in flight. The avatar spinner starts when the count rises from
     * zero, and onDestroy stops it when its cancellation brings the count back to zero.
     */
    public int activeLoads;
    public View buttonBar;
    public View loadingView;
    public ImageView avatarView;
    public int menuCursor;
    public TextView titleView;
    public View authorBar;
    public TextView allTimeButton;
    public TextView countView;
    public TextView checkView;
    public View filterBwButton;
    public View filterColorButton;
    public boolean needsReload;
    /**
     * Cleared on every navigateTo and in onStop, so expanded rows never survive a change of list.
     */
    public final HashSet expandedIds = new HashSet();
    /**
     * The current list mode. 23 is the mode isNewState tests, the starting mode, and the last step
     * handleBack takes before finishing the activity.
     */
    public int sortMode = 23;
    /**
     * Index of the folder definition in folderSpecs that the list is drawn from. It usually equals
     * sortMode, but navigateTo keeps the previous value for mode 14 and derives it from the puzzle
     * for mode 15.
     */
    public int currentFilterIndex = 23;
    /**
     * Category index (0..82 into PuzzleLibrary.categories) for mode 18, set by openPuzzleByIndex.
     * Below 33 it is a category proper and from 33 on a tag category, which is why handleBack
     * returns to mode 3 or 4 accordingly.
     */
    public int currentPuzzleIndex = -1;
    /**
     * Colour choice of the series list: -1 shows all groups, 0 black-and-white groups only, 1
     * coloured groups only (filterEntriesByColor, updateViewModeButtons).
     */
    public int selectedType = -1;
    public final ClickListener folderClickListener = new ClickListener(this, 0);
    public final DelegatingAdapter callbackA = new DelegatingAdapter(16, this);
    public final MultiRoleAdapter callbackB = new MultiRoleAdapter(18, this);
    public final MapActionClickListener clickListener = new MapActionClickListener(this, 2);
    public final ToggleClickHandler dismissListener = new ToggleClickHandler(this, 1);
    public ArrayList itemList;

    // Splits a puzzle title into its main title and the text of a trailing "(...)" group;
    // range receives the start and end of the number or separator found in the title.
    public static void parseTitleAuthor(DisplayTitle result, String puzzleTitle, String listAuthor, boolean forSave, Util.Point range) {
        // The body defaults to the whole title; the branches below shorten it before it is turned
        // into a comparison key.
        String puzzleBody = puzzleTitle;
        // Both outputs are cleared first, so every early return leaves null in whatever was not
        // found.
        result.title = null;
        result.suffix = null;
        if (CommonUtils.isNullOrEmpty(puzzleTitle)) return;

        int tLen = puzzleTitle.length();

        // Trailing "(...)" group: parenStart is the index after '(' or -1
        int parenStart = -1;
        // Records that a trailing "(...)" exists even when its text is too short to become a
        // suffix; the author check below depends on it.
        boolean hasParenGroup = false;
        // A trailing group is split off as the suffix only when not saving. When saving, the whole
        // title is scanned and a trailing group is handled in the else branch further down.
        if (!forSave && puzzleTitle.charAt(tLen - 1) == ')') {
            int close = tLen - 1;
            int open;
            // Walks back from the character before ')' to the nearest '('; when there is none,
            // open ends at -1 and the title counts as having no group.
            for (open = tLen - 2; open >= 0 && puzzleTitle.charAt(open) != '('; open--) {}
            if (open >= 0) {
                parenStart = open + 1;
                int si;
                // Skips spaces after '('. It cannot run past the group, because the character at
                // close is ')'.
                for (si = parenStart; puzzleTitle.charAt(si) == ' '; si++) {}
                // Example: "Cats (part 3)" has '(' at 5 and ')' at 12, so si is 6, 12 - 6 = 6, and
                // the suffix is extractTitleKey("part 3"), which is "part3". "(a)" gives a
                // difference of 1 and no suffix.
                if (close - si >= 2) result.suffix = extractTitleKey(puzzleTitle.substring(si, close));
                hasParenGroup = true;
            }
        }

        // kind: -3 '(' found, -2 ':' or '-' separator found, 0 number found, -1 nothing found
        range.x = -1;
        int kind;
        scan:
        {
            if (!CommonUtils.isNullOrEmpty(puzzleTitle)) {
                int limit = puzzleTitle.length();
                // The scan stops before a split-off group, so a number or separator inside "(...)"
                // does not count.
                if (parenStart != -1) limit = Math.min(parenStart, limit);
                // range.y ends as the end of a number that is followed by a non-letter, or as the
                // scan limit otherwise.
                range.y = limit;
                boolean hasLetter = false;
                for (int i = 0; i < limit; i++) {
                    char ch = puzzleTitle.charAt(i);
                    // Separators are looked for only while no number is being read, so the first
                    // separator before any number decides.
                    if (range.x == -1) {
                        if (ch == '(') {
                            range.x = i;
                            kind = -3;
                            break scan;
                        }
                        if (ch == ':') {
                            range.x = i;
                            kind = -2;
                            break scan;
                        }
                        // A '-' counts only when neither neighbour is a letter: "Cats - part"
                        // splits at 5, while "well-known" and "Cats -part" do not split.
                        if (ch == '-' && (i == 0 || !Character.isLetter(puzzleTitle.charAt(i - 1)))) {
                            int next = i + 1;
                            if (next == limit || !Character.isLetter(puzzleTitle.charAt(next))) {
                                range.x = i;
                                kind = -2;
                                break scan;
                            }
                        }
                    }
                    // A digit starts a candidate number at its index, and further digits extend
                    // it.
                    if (ch >= '0' && ch <= '9') {
                        if (range.x == -1) {
                            range.x = i;
                            hasLetter = false;
                        }
                    } else if (range.x != -1) {
                        if (Character.isLetter(ch)) {
                            hasLetter = true;
                        } else {
                            if (!hasLetter) {
                                // Example: in "Cats 12 of 20" the number starts at 5 and the space
                                // at 7 ends it, so range becomes (5, 7) and the scan stops.
                                range.y = i;
                                break;
                            }
                            // Example: in "3D cat" the '3' at 0 starts a number, 'D' is a letter,
                            // and the space then drops the candidate so scanning continues.
                            range.x = -1;
                        }
                    }
                }
                // A number counts (kind 0) only when no letters followed it: "Cats 12" gives kind
                // 0 with range.x 5, and "Level 3D" gives -1.
                kind = !hasLetter && range.x != -1 ? 0 : -1;
            } else {
                kind = -1;
            }
        }

        int start = range.x;
        // Cuts at a separator, or at a number unless that number starts the title and the title
        // (without its group) is at least seven characters long. Such a leading number goes to the
        // else branch, so "12 cats" goes there, while "12" enters here and is stopped by the
        // minimum length below.
        if (kind != -1 && kind != -3 && start != -1
                && (kind < 0 || start != 0 || (parenStart != -1 ? parenStart - 1 : tLen) < 7)) {
            if (kind == -2) {
                // A separator needs at least two characters before it: "Cats: part" is cut at 4 to
                // "Cats", while ": part" returns with the title null.
                if (start < 2) return;
                puzzleBody = puzzleTitle.substring(0, start);
            } else {
                // A number must start at index 3 or later: "Cats 12" keeps "Cats " and yields the
                // title key "cats".
                if (start < 3) return;
                puzzleBody = puzzleTitle.substring(0, start);
            }
        } else {
            // A leading number is not a cut point; range.x moves to the '(' of the split-off
            // group, or to -1 when there is none.
            if (kind >= 0 && range.x == 0) {
                range.x = parenStart != -1 ? parenStart - 1 : -1;
            }
            int open;
            // When saving, a title that ends in "(...)" uses the text inside the parentheses as
            // its body: "Cats (Tom)" gives "Tom", while fewer than two characters after the spaces
            // return with the title null.
            if (forSave && puzzleTitle.charAt(tLen - 1) == ')') {
                for (open = tLen - 2; open >= 0 && puzzleTitle.charAt(open) != '('; open--) {}
            } else {
                open = -1;
            }
            if (open >= 0) {
                int si;
                for (si = open + 1; puzzleTitle.charAt(si) == ' '; si++) {}
                int end = tLen - 1;
                if (end - si < 2) return;
                puzzleBody = puzzleTitle.substring(si, end);
            } else if (forSave) {
                if (range.x != -1) puzzleBody = puzzleTitle.substring(0, range.x);
            } else {
                // Without an author and without a trailing group nothing is derived, though a
                // suffix set above still stands.
                boolean noAuthor = CommonUtils.isNullOrEmpty(listAuthor);
                if (noAuthor && !hasParenGroup) return;
                if (!noAuthor) {
                    // Accept the author if it has an all-Latin word of four or more letters,
                    // or else no non-Latin letters at all
                    int alen = listAuthor.length();
                    // Worked cases: "Anna" is accepted through its four-letter Latin word, and "Li
                    // Wei" because it holds no non-Latin letter.
                    int ai = 0;
                    boolean inWord = false;
                    int wordLen = 0;
                    boolean hasBadWord = false;
                    boolean accept;
                    while (true) {
                        if (ai >= alen) {
                            accept = (inWord && wordLen >= 4) || !hasBadWord;
                            break;
                        }
                        int cp = listAuthor.codePointAt(ai);
                        if (Character.isLetter(cp)) {
                            if (!inWord) {
                                wordLen = 0;
                                inWord = true;
                            }
                            // Only A to Z and a to z extend a word. Any other letter marks the
                            // word with -1 and sets hasBadWord, and the -1 keeps that word from
                            // counting later.
                            if (wordLen >= 0 && ((cp >= 65 && cp <= 90) || (cp >= 97 && cp <= 122))) {
                                wordLen++;
                            } else {
                                wordLen = -1;
                                hasBadWord = true;
                            }
                        } else if (inWord) {
                            // A finished Latin word of four or more letters accepts at once, even
                            // when a non-Latin word came earlier.
                            if (wordLen >= 4) {
                                accept = true;
                                break;
                            }
                            inWord = false;
                        }
                        // Advances by code point, so letters outside the Basic Multilingual Plane
                        // are read whole.
                        ai += Character.charCount(cp);
                    }
                    // A rejected author leaves the title null; an author written only in Cyrillic
                    // letters, for example, has no Latin word and a non-Latin one.
                    if (!accept) return;
                }
                // Cuts at the position found by the scan. "Level 3D" is cut at 6 to "Level ",
                // because the number candidate stays recorded even though a letter followed it.
                if (range.x != -1) puzzleBody = puzzleTitle.substring(0, range.x);
            }
        }

        // When saving, a body that BaseGame.isValidText rejects leaves the title null.
        if (!forSave || BaseGame.isValidText(puzzleBody)) {
            result.title = extractTitleKey(puzzleBody);
        }
    }

    /**
     * Splits a list typed by the user on ';' or '|', trims each part and drops empty ones, so
     * "cat; dog||" gives ["cat", "dog"]. An input with nothing left gives null instead of an empty
     * list, so callers need only a null test.
     */
    public static ArrayList splitList(String s) {
        if (CommonUtils.isNullOrEmpty(s)) return null;
        String[] parts = s.split(";|\\|");
        if (parts == null || parts.length == 0) return null;
        ArrayList result = new ArrayList();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (!CommonUtils.isNullOrEmpty(part)) {
                result.add(part);
            }
        }
        if (result.isEmpty()) return null;
        return result;
    }

    /**
     * Formats a timestamp in seconds with the formatter's own time zone and always appends " UTC",
     * so callers must set the formatter to UTC, as fillMapInfo does.
     */
    public static String formatUtcTime(int posE, SimpleDateFormat f) {
        // The int is read as unsigned seconds: -1 becomes 4294967295 s rather than a time before
        // 1970. The result is then scaled to milliseconds for Date.
        long ms = (posE & 0xFFFFFFFFL) * 1000L;
        return f.format(new Date(ms)) + " UTC";
    }

    /**
     * Valid indices are 0..82, the range used for PuzzleLibrary.categories throughout this class.
     * Anything else, including the initial -1 of currentPuzzleIndex, gets the generic categories
     * icon.
     */
    public static int getCategoryIcon(int category) {
        if (category >= 0 && category < 83) {
            return PuzzleLibrary.categories[category].iconRes;
        }
        return R.drawable.ic_categories;
    }

    /**
     * Builds a category's display name. A name index into the categories_list array wins and never
     * gets a colour suffix. Otherwise a title resource or a size text is used, followed by a space
     * (inline) or line break and the black-and-white or coloured plural, unless noColorSuffix is
     * set or colorMode is -1.
     */
    public static String getCategoryLabel(int category, Context context, boolean inline, boolean noColorSuffix) {
        if (category >= 0 && category < 83) {
            CategoryInfo info = PuzzleLibrary.categories[category];
            int nameIndex = info.nameIndex;
            int colorMode = info.colorMode;
            int maxSize = info.maxSize;
            int minSize = info.minSize;
            int titleRes = info.titleRes;
            if (nameIndex != -1) {
                return context.getResources().getStringArray(R.array.categories_list)[info.nameIndex];
            }
            String label;
            if (titleRes != 0) {
                label = context.getResources().getString(titleRes);
            } else if (minSize == maxSize) {
                label = String.format("%dx%d", Integer.valueOf(minSize), Integer.valueOf(minSize));
            } else {
                label = String.format("%d - %d", Integer.valueOf(minSize), Integer.valueOf(maxSize));
            }
            // colorMode 0 selects the black-and-white plural, and any other value except -1 the
            // coloured one.
            return !noColorSuffix && colorMode != -1
                    ? MathUtil2.appendRes(colorMode == 0 ? R.string.black_and_white_plural : R.string.colored_plural,
                    context, MathUtil2.builder(label).append(inline ? " " : "\n"))
                    : label;
        }
        // An out-of-range index gives an empty label rather than an exception.
        return "";
    }

    /**
     * Length of the common prefix: "puzzle" and "puzzles" give 6, "cat" and "dog" give 0. The loop
     * stops at the end of the shorter string.
     */
    public static int commonPrefixLength(String a, String b) {
        int len = Math.min(a.length(), b.length());
        int i = 0;
        while (i < len) {
            if (a.charAt(i) != b.charAt(i)) break;
            i++;
        }
        return i;
    }

    /**
     * Builds a tag that applyFilter's id terms recognise: "[#42", then, when user is false, a ':'
     * and the name through MathUtil.builder, then "]". applyFilter reads only the digits after
     * '#', so either form selects puzzle 42.
     */
    public static String formatSolverTag(LibraryPuzzle pz, boolean user) {
        String s = "[#" + pz.id;
        if (!user) s = MathUtil.builder(s, ":").append(pz.name).toString();
        return s.concat("]");
    }

    /**
     * Looks for the preset whose range equals (w, h) among PuzzleColors.ranges[0..4]. The spinner
     * position is the index plus one, so a match on ranges[2] selects 3; position 0 stands for no
     * preset.
     */
    public static void selectSpinnerPreset(SimpleSpinner spinner, int w, int h) {
        for (int i = 0; i < 5; i++) {
            Util.Point r = PuzzleColors.ranges[i];
            if (r.x == w && r.y == h) {
                spinner.setPos(i + 1);
                return;
            }
        }
        spinner.setPos(0);
    }

    /**
     * Builds one full turn per second, repeated without end at a constant speed. In gifMode the
     * pivot lies in absolute pixels at half the wait-image dimension, which fits only a view of
     * that size; otherwise the view turns about its own centre.
     */
    public static RotateAnimation createSpinAnimation(Context C, boolean gifMode) {
        RotateAnimation r;
        if (gifMode) {
            float halfSz = C.getResources().getDimension(R.dimen.img_wait_ani_sz) * 0.5f;
            r = new RotateAnimation(
                    0, 360, halfSz, halfSz);
        } else {
            r = new RotateAnimation(
                    0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        }
        r.setDuration(1000);
        r.setRepeatCount(Animation.INFINITE);
        r.setInterpolator(new LinearInterpolator());
        return r;
    }

    /**
     * Filters 9, 12 and 13, the three id lists that collectListed reads (favourites, deferred and
     * trash).
     */
    public final boolean isSpecialKind() {
        return currentFilterIndex == 9 || currentFilterIndex == 12 || currentFilterIndex == 13;
    }

    /**
     * Decides whether the pinned filter may apply to the current mode: only on the downloaded
     * library, outside the listed modes and the hidden states, and in mode 20 only for an author
     * not in UApp.instance.authors. rebuildList, navigateTo, updateProgressAndCount and the filter
     * dialog all test it together with active.
     */
    public final boolean isInteractive() {
        return isOfflineSource() && sortMode != 14 && sortMode != 15 && sortMode != 2 && sortMode != 9 && sortMode != 12 && sortMode != 13
                && sortMode != 7 && (sortMode != 20 || !UApp.instance.authors.contains(authorName)) && !isHiddenState();
    }

    /**
     * Modes whose row count getItemCount takes from something other than extraItems: categories
     * (3), tags (4), series groups (5), favourite authors (8) and the fixed rows of 27. The sort,
     * preview and pin controls treat these modes differently.
     */
    public final boolean isHiddenState() {
        return sortMode == 27 || sortMode == 4 || sortMode == 3 || sortMode == 5 || sortMode == 8;
    }

    /**
     * The same set of modes tested on currentFilterIndex, which differs from sortMode in modes 14
     * and 15.
     */
    public final boolean isHiddenKind() {
        return currentFilterIndex == 27 || currentFilterIndex == 4 || currentFilterIndex == 3 || currentFilterIndex == 5 || currentFilterIndex == 8;
    }

    /**
     * True only while the downloaded library is the source; the instanceof test already fails for
     * null.
     */
    public final boolean isOfflineSource() {
        return clueSet != null && clueSet instanceof DwlCategory;
    }

    /**
     * Whether the current filter's folder definition offers the lamp button. The lamp toggles
     * allowDelete, which shouldShowPuzzle receives as its xray argument.
     */
    public final boolean isFlagged() {
        return isOfflineSource() && folderSpecs[currentFilterIndex].flagged;
    }

    /**
     * Re-reads the session name and rebuilds the header strip: the top-list tabs, the two colour
     * buttons of the series list, or the left label with a best-authors title, an author's name or
     * the sign-in button. It returns before touching views until onStart has bound accountText, so
     * early calls from onCreate only refresh userName.
     */
    @Override
    public final void onSyncStateChanged() {
        userName = HermeticOverrides.getSessionName();
        if (accountText == null) return;

        boolean isOnline = isOfflineSource();
        // Top lists (filters 16 and 17) and the best-author variant of 18 get the tab header in
        // place of the left label.
        boolean nav = isOnline && (isTopKind() || isBestAuthorMode());
        // Filters 8 and 21 show the best-authors header with the gold icon; a best-capable
        // category 18 shows it with the bronze icon and its category label appended.
        boolean special = isOfflineSource() && (currentFilterIndex == 8 || currentFilterIndex == 21);
        boolean best = !special && isBestAuthorKind();
        boolean showBar = special || best;
        // An author's name is shown only in the author or series list of someone other than the
        // signed-in user.
        boolean showNick = isOfflineSource() && CommonUtils.equalsAny(currentFilterIndex, 20, 19) && !CommonUtils.isNullOrEmpty(authorName) && !CommonUtils.equalsOrBothEmpty(authorName, userName);
        // The series list (mode 5) shows its colour buttons in place of the left label.
        boolean sortSpecial = sortMode == 5;

        boolean showLeft = !nav && !sortSpecial;

        findViewById(R.id.topBtnsHolder).setVisibility(nav ? View.VISIBLE : View.GONE);
        authorBar.setVisibility(showLeft ? View.VISIBLE : View.GONE);

        filterBwButton.setVisibility(sortSpecial ? View.VISIBLE : View.GONE);
        filterColorButton.setVisibility(sortSpecial ? View.VISIBLE : View.GONE);

        if (nav) {
            allTimeButton.setText(R.string.top_of_all_time);
            countView.setText(R.string.top_of_week);
            checkView.setText(R.string.top_new);

            // In best-author mode the week tab is hidden, leaving the all-time and new tabs, the
            // only ones setTopType accepts there.
            boolean bestMode = isBestAuthorMode();
            countView.setVisibility(bestMode ? View.GONE : View.VISIBLE);

            setBarDrawable(allTimeButton, bestMode ? R.drawable.ic_top100_bronze : R.drawable.ic_top100, true);

            updateTabs();

            allTimeButton.setOnClickListener(new MapActionClickListener(this, 15));
            countView.setOnClickListener(new MapActionClickListener(this, 16));
            checkView.setOnClickListener(new MapActionClickListener(this, 1));
        } else if (sortSpecial) {
            updateViewModeButtons();
            filterBwButton.setOnClickListener(new MapActionClickListener(this, 3));
            filterColorButton.setOnClickListener(new MapActionClickListener(this, 4));
        } else if (showLeft) {
            // The best-authors header uses a smaller text size than the author name or sign-in
            // text.
            float sz = getResources().getDimension(showBar ? R.dimen.roundish_text_small : R.dimen.text_nsolved_sz);
            accountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);

            if (showBar) {
                int topBestIcon = special ? R.drawable.ic_author_gold : R.drawable.ic_author_bronze;
                setBarDrawable(accountText, topBestIcon, true);
                String hdr = getString(R.string.bestAuthors);
                if (best) hdr = MathUtil2.builder(hdr).append(UApp.separator(true)).append(getCategoryLabel(currentPuzzleIndex, this, true, false)).toString();
                accountText.setText(hdr);
            } else if (showNick) {
                setBarDrawable(accountText, R.drawable.ic_author_c, true);
                accountText.setText(authorName);
            } else {
                updateSignInButton();
            }
        }
    }

    /**
     * True for a category 18 list that can offer a best-authors view: on the downloaded library,
     * with a category below 33 whose type is not 11. The index is used on the category array, so
     * it must not be negative while filter 18 is active.
     */
    public final boolean isBestAuthorKind() {
        return isOfflineSource() && currentFilterIndex == 18 && currentPuzzleIndex < 33 && PuzzleLibrary.categories[currentPuzzleIndex].type != 11;
    }

    public final boolean isNewState() {
        return sortMode == 23;
    }

    /**
     * Filters 16 and 17, the two top lists; collectByType takes timed puzzles for 17 and untimed
     * ones for 16.
     */
    public final boolean isTopKind() {
        return currentFilterIndex == 16 || currentFilterIndex == 17;
    }

    /**
     * Top lists and the ranked variant of 18 share the sort handling of getSortOrder and
     * setSortOrder.
     */
    public final boolean isTopOrBest() {
        return isTopKind() || (currentFilterIndex == 18 && bestMode);
    }

    @Override
    public final void onUserChanged() {
        String sessionId = UApp.instance.getPref("user_session_id", null);
        showUCloudDialog(this);
    }

    /**
     * The same test as isBestAuthorKind plus bestMode, but without the downloaded-library check.
     */
    public final boolean isBestAuthorMode() {
        return currentFilterIndex == 18 && bestMode && currentPuzzleIndex < 33 && PuzzleLibrary.categories[currentPuzzleIndex].type != 11;
    }

    @Override
    public final void onAccountLoaded() {
        TraceHelper.showAuthorDialog(this, false, null, this.callbackA, this.callbackB, null, null);
    }

    /**
     * True while the user's own folder is the source; it enables creating, editing and importing
     * puzzles.
     */
    public final boolean isOnlineSource() {
        return clueSet != null && clueSet instanceof FolderItem;
    }

    @Override
    public final void onSyncFinished() {
        // Opens the signed-in user's author list with direction 4, which clears the back stack.
        openSearch(4, userName);
    }

    /**
     * Called when sync options change: refreshes the header, syncs when the profile changed
     * (unless restating) and, when the signed-in name differs afterwards, redraws the rows and
     * closes the cloud dialog.
     */
    public final void applyChanges(boolean profileChanged, boolean restating) {
        // Captured before onSyncStateChanged overwrites userName, so the comparison below sees
        // both the old and the new name.
        String prevUser = userName;
        onSyncStateChanged();
        if (!restating && profileChanged) syncIfNeeded(true, true, true);
        if (!CommonUtils.equalsOrBothEmpty(userName, prevUser)) {
            int dataVersion = UApp.dataVersion;
            if (adapter != null) adapter.notifyDataSetChanged();
            if (ucloudDialog != null) {
                ucloudDialog.dialog.dismiss();
                ucloudDialog = null;
            }
        }
    }
    /**
     * Puzzle last played. applyFilter keeps it listed even when finished, and navigateTo clears
     * it, so the exception lasts only until the list changes.
     */
    public static BaseGame currentPuzzle;
    /**
     * Incremented in onStop when the stop follows startPuzzleActivity.
     */
    public int scrollPosition;
    public boolean showNames;
    public boolean showTags;
    public int dialogResult;
    public static boolean needsRefresh;
    /**
     * Pinned filter on (pref "FILTER_PINNED"). rebuildList then passes interactive lists through
     * applyFilter(true) and updateProgressAndCount adds the unfiltered size in brackets.
     */
    public boolean active;
    public LibraryPuzzle lastSelected;
    /**
     * One rotation shared by every row's progress icon; queueDownload creates and starts it once
     * and reuses it.
     */
    public RotateAnimation spinAnimation;
    public SessionRequest imageLoader;
    /**
     * Page path to reopen. startPuzzleActivity fills it from "CONTINUE_PUZZLE_PATH" when resuming,
     * the next onStart passes it to handleUrlPath and clears it, and onSaveInstanceState prefers
     * it over the current page.
     */
    public String continuePath;
    /**
     * Lamp state (pref "MAPS_XRAYS"); while on, shouldShowPuzzle reveals pictures of unsolved
     * puzzles.
     */
    public boolean allowDelete;
    public boolean listDirty;
    /**
     * Queue of puzzles waiting for a details request: queueDownload adds to it,
     * loadSelectedDetails sends up to 25 of it, and onDestroy clears it.
     */
    public final ArrayList allPuzzles = new ArrayList<>();
    /**
     * Folders shown in list modes 25 and 26; getItemCount adds two rows to its size.
     */
    public final ArrayList dataList = new ArrayList<>();
    /**
     * The puzzle rows of most modes. It is not final, because applyFilter(true) replaces it with a
     * fresh list while reading the old one.
     */
    public ArrayList<BaseGame> extraItems = new ArrayList<>();
    /**
     * Ready-made rows of mode 22, copied by rebuildList and read directly by applyFilter.
     */
    public final ArrayList extraItems2 = new ArrayList<>();
    public final MapActionClickListener clickHandler = new MapActionClickListener(this, 10);
    /**
     * Series groups of the chosen colour; allGroups points here while selectedType is not -1.
     */
    public final ArrayList filteredPuzzles = new ArrayList();
    /**
     * The series groups the list shows, either allPuzzles2 itself or filteredPuzzles, as
     * filterEntriesByColor decides. Sorting it therefore reorders that underlying list in place.
     */
    public ArrayList allGroups;

    /**
     * Applies the saved filter settings to the downloaded library. With reset false it rebuilds
     * extraItems from the current folder's source list with every criterion, including the name
     * and author queries. With reset true, the pinned pass that rebuildList runs, it re-filters
     * the rows already in extraItems without those queries.
     */
    public final void applyFilter(boolean reset) {
        CategoryInfo[] categories = PuzzleLibrary.categories;
        // Other sources have no filter, and extraItems is left as it is.
        if (!isOfflineSource()) {
            return;
        }
        boolean green = currentFilterIndex == 2;
        // Filter 2 keeps its settings under a key of its own, the same choice the filter dialog
        // makes when it loads and saves them.
        String settingsText = UApp.instance.getPrefString(green ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);
        FilterSettings settings = new FilterSettings(settingsText);
        String nameQuery;
        if (reset) {
            nameQuery = null;
        } else {
            nameQuery = settings.nameQuery;
        }
        String authorQuery;
        // Author and series lists (20 and 19) already fix the author, so the author query is
        // dropped for them.
        if (!reset && currentFilterIndex != 20 && currentFilterIndex != 19) {
            authorQuery = settings.authorQuery;
        } else {
            authorQuery = null;
        }
        int minSize = settings.minSize;
        int maxSize = settings.maxSize;
        int flags = settings.flags;
        // Bits of settings.flags as read here: 1 and 2 show black-and-white and coloured puzzles,
        // 8 lets either side fit the size range, 0x10 ignores restriction, 0x20 hides locked
        // coloured puzzles, 0x40 shows finished ones, 0x80 ignores availability, 0x100 shows those
        // without credits, 0x200 shows paused ones, 0x100000 asks for sides divisible by 5, and
        // 0x200000 makes tags required.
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
        // The eight hide bits below are exactly the bits of 0xff000.
        boolean kindFilterOn = kindBits != 0 && kindBits != 0xff000;
        // A category 18 list with a fixed kind ignores the kind filter; the category array is read
        // only when the filter is 18.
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
        // Limits are stored times ten, so a minRating of 35 means 3.5. Difficulty is checked
        // unless its range is the full 0 to 50, that is 0.0 to 5.0.
        boolean checkRating = minRating > 0;
        int minDifficulty = settings.minDifficulty;
        boolean checkDifficulty = !(minDifficulty <= 0 && settings.maxDifficulty >= 50);
        int minScore = settings.minScore;
        boolean checkScore = minScore > 0;
        float minRatingValue = minRating / 10.0F;
        float minDifficultyValue = minDifficulty / 10.0F;
        float maxDifficultyValue = settings.maxDifficulty / 10.0F;
        float minScoreValue = minScore / 10.0F;
        // Tags are not checked inside a tag category (index 33 or above), whose list is already
        // defined by a tag.
        boolean checkTags = !CommonUtils.isNullOrEmpty(settings.tagCodes) && (currentFilterIndex != 18 || currentPuzzleIndex < 33);
        // Each character of the tag string encodes one tag code, offset by 32
        int[] tags;
        if (checkTags) {
            int length = settings.tagCodes.length();
            tags = new int[length];
            for (int k = 0; k < length; k++) {
                // Example: 'A' (65) gives tag code 33.
                tags[k] = settings.tagCodes.charAt(k) - 32;
            }
        } else {
            tags = null;
        }
        boolean tagsRequired = (flags & 0x200000) != 0;
        // The folder decides the colour choice. Filters 0 and 16 and black-and-white categories
        // show black and white only, 1 and 17 and coloured categories colour only, and a series
        // follows its group. Every other folder uses the user's bits and shows both when neither
        // is set.
        int filter = currentFilterIndex;
        if (filter != 0 && filter != 16 && (filter != 18 || categories[currentPuzzleIndex].colorMode != 0)) {
            if (filter == 19 && currentEntry != null && !currentEntry.colored) {
                showBw = true;
                showColor = false;
            } else if (filter != 1 && filter != 17 && (filter != 18 || categories[currentPuzzleIndex].colorMode != 1)) {
                if (filter == 19 && currentEntry != null && currentEntry.colored) {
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
        // Folders 10 and 11 override three status bits: 10 keeps paused puzzles and drops finished
        // ones and those without credits, 11 keeps finished ones and drops paused ones and those
        // without credits.
        if (filter == 10) {
            showWithoutStatus = false;
            showFinished = false;
            showMarked = true;
        } else if (filter == 11) {
            showWithoutStatus = false;
            showFinished = true;
            showMarked = false;
        }
        // The colour count is checked only when its limits differ from the full 3 to 12 span of
        // the dialog's colour bar.
        boolean checkColors = showColor && (settings.minColors != 3 || settings.maxColors != 12);
        boolean hideSpecialColor = showColor && (flags & 0x20) != 0;
        ArrayList nameWords;
        // Name terms are lower-cased with the root locale, the same way containsAnyKeyword
        // lower-cases the names it searches.
        if (!CommonUtils.isNullOrEmpty(nameQuery)) {
            nameWords = splitList(nameQuery.toLowerCase(Locale.ROOT));
        } else {
            nameWords = null;
        }
        // Terms of the form "#<id>" or "[#<id> ...]" select maps by id instead of by name
        ArrayList ids;
        if (nameWords != null) {
            int index = 0;
            ids = null;
            // The index advances only past kept words, because removing an id term shifts the next
            // word into the same slot.
            while (index < nameWords.size()) {
                String word = (String) nameWords.get(index);
                // "[#42:cat]" becomes "#42:cat" here and then yields id 42; "#7" yields 7, while
                // "#abc" and "#0" give 0 and are dropped.
                if (word.length() >= 2 && word.charAt(0) == '[' && word.charAt(1) == '#') {
                    int close = word.lastIndexOf(']');
                    if (close >= 3) {
                        word = word.substring(1, close);
                    }
                }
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
                        // An id named twice is kept once.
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
        // With any id term, the named puzzles are appended straight from the library's id map in
        // term order, skipping every other criterion and the remaining name words. rebuildList
        // clears extraItems before a call with reset false, and a reset pass never has id terms
        // because its name query is null.
        if (ids != null) {
            for (int k = 0; k < ids.size(); k++) {
                BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(ids.get(k));
                if (puzzle != null) {
                    extraItems.add(puzzle);
                }
            }
        } else {
            ArrayList authorWords;
            boolean exactAuthor;
            if (!CommonUtils.isNullOrEmpty(authorQuery)) {
                String text;
                // A leading '=' asks for an exact, case-insensitive match with one of the listed
                // names, as in "=anna;bob". Otherwise any author containing one of the words
                // matches.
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
            // Mode 4 is left out of the hidden kinds here, so the restriction flag does not lift
            // restriction in it.
            boolean hiddenKind = isHiddenKind() && currentFilterIndex != 4;
            boolean specialKind = isSpecialKind();
            boolean topKind = isTopKind();
            int section = currentFilterIndex;
            // Author lists, favourite-author lists, the id lists and folder 22 keep puzzles
            // whatever their isEnabled state.
            boolean ignoreApproval = section == 20 || section == 21 || section == 8 || specialKind || section == 22;
            boolean ignoreRestriction;
            // The user's restriction flag works only in the listed folders; top lists and folder
            // 22 ignore restriction always.
            if (ignoreRestricted && (hiddenKind || specialKind || section == 20 || section == 21 || section == 10
                    || section == 11 || section == 2 || section == 19
                    || section == 18 && categories[currentPuzzleIndex].allowsRestricted)) {
                ignoreRestriction = true;
            } else {
                ignoreRestriction = topKind || section == 22;
            }
            // Folder 7 keeps only puzzles whose isEnabled is false and folder 6 only hidden ones.
            // Every other folder keeps enabled, non-hidden puzzles unless the checks were switched
            // off above.
            boolean notApprovedOnly = section == 7;
            boolean restrictedOnly = section == 6;
            ArrayList mainItems = clueSet.cells;
            // Captured before extraItems is replaced, so a reset pass reads the old rows while
            // filling the new list.
            ArrayList source = extraItems;
            boolean fromMainList;
            if (reset) {
                // Re-filter the current results into a fresh list
                extraItems = new ArrayList<>();
                fromMainList = false;
            } else {
                // This empties extraItems itself; every branch below then picks a source other
                // than that emptied list.
                source.clear();
                int listKind = currentFilterIndex;
                // Folder 13 recounts the trashed authors through collectStats, which may add
                // puzzles of authors who are on both lists, and then appends the trashed ids.
                if (listKind == 13) {
                    source = new ArrayList<>();
                    fromMainList = false;
                    collectStats(false, true, false, source);
                    collectListed(13, source, false);
                } else if (specialKind) {
                    source = new ArrayList<>();
                    collectListed(currentFilterIndex, source, false);
                    fromMainList = false;
                } else if (listKind != 8 && listKind != 21) {
                    if (listKind == 20) {
                        source = new ArrayList<>();
                        collectFiltered(source);
                        fromMainList = false;
                    } else if (listKind == 18) {
                        source = new ArrayList<>();
                        collectByStats(source, null);
                        fromMainList = false;
                    } else if (listKind == 5) {
                        source = new ArrayList<>();
                        buildSeriesList(source);
                        fromMainList = false;
                    } else if (listKind == 19) {
                        source = new ArrayList<>();
                        collectGroup(source);
                        fromMainList = false;
                    } else if (listKind == 22) {
                        source = extraItems2;
                        fromMainList = false;
                    } else if (topKind) {
                        source = new ArrayList<>();
                        // Top lists take the puzzles ranked in the current tab, the timed ones for
                        // 17.
                        collectByType(source, currentFilterIndex == 17);
                        fromMainList = false;
                    } else if (listKind != 3 || !ignoreRestriction) {
                        // The folder's own cells; fromMainList makes the loop drop favourites,
                        // which the other sources handle themselves.
                        source = mainItems;
                        fromMainList = true;
                    } else {
                        // Folder 3 with restriction lifted: enabled, non-favourite puzzles that
                        // have a supported level in one of the categories 0..29 that can show
                        // them.
                        source = new ArrayList<>();
                        ArrayList items = clueSet.cells;
                        int count = items.size();
                        for (int index = 0; index < count; index++) {
                            BaseGame puzzle = (BaseGame) items.get(index);
                            if (puzzle.isEnabled() && !UApp.instance.library.isFavorite(puzzle)) {
                                boolean restricted = puzzle.isHidden();
                                for (int category = 0; category < 30; category++) {
                                    if ((categories[category].allowsRestricted || !restricted) && puzzle.supportsLevel(category)) {
                                        source.add(puzzle);
                                        break;
                                    }
                                }
                            }
                        }
                        fromMainList = false;
                    }
                } else {
                    // Folders 8 and 21 list the puzzles of favourite authors.
                    source = new ArrayList<>();
                    collectStats(true, false, false, source);
                    fromMainList = false;
                }
            }
            // The stored flags are worked out only when availability matters, and then only once
            // per library load.
            if (!ignoreAvailability) {
                // Load which maps are downloaded, once
                PuzzleLibrary library = UApp.instance.library;
                if (!library.downloadStateLoaded) {
                    FolderItem2 root = DwlCategory.current;
                    if (root != null) {
                        ArrayList rootItems = root.cells;
                        int count = rootItems.size();
                        // Every puzzle is first marked not stored, so only ids found below end up
                        // stored.
                        for (int index = 0; index < count; index++) {
                            ((LibraryPuzzle) rootItems.get(index)).setStored(false);
                        }
                        // Ids come from the dwlmaps table when the database is enabled, otherwise
                        // from ".blmap" file names in the "dwl" folder of the app's files.
                        if (UApp.instance.library.dbEnabled) {
                            try {
                                SQLiteDatabase database = UApp.instance.library.dwlMapDb.getDatabase();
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
                                            LibraryPuzzle puzzle = (LibraryPuzzle) DwlCategory.current.cellMap.get(id);
                                            if (puzzle != null) {
                                                puzzle.setStored(true);
                                            }
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                UApp.logException(e, false);
                            }
                            // Set even after a logged exception, so a failing query is not retried
                            // on every filter.
                            library.downloadStateLoaded = true;
                        } else {
                            File dir = new File(UApp.instance.getFilesDir(), "dwl");
                            if (dir.exists() && dir.isDirectory()) {
                                String[] names = dir.list();
                                if (names != null) {
                                    for (String name : names) {
                                        if (name.endsWith(".blmap")) {
                                            // Drops the six characters of ".blmap": "123.blmap"
                                            // looks up the cell named "123".
                                            String baseName = name.substring(0, name.length() - 6);
                                            LibraryPuzzle puzzle = DwlCategory.current.findCell(baseName);
                                            if (puzzle != null) {
                                                puzzle.setStored(true);
                                            }
                                        }
                                    }
                                    // Set only when the folder could be listed, so a missing
                                    // folder is tried again next time.
                                    library.downloadStateLoaded = true;
                                }
                            }
                        }
                    }
                }
            }
            // The size check is off when the range starts at 5 or less and ends at 80 or more or
            // at 0.
            boolean checkSize = !(minSize <= 5 && (maxSize == 0 || maxSize >= 80));
            int count = source.size();
            int index = 0;
            while (index < count) {
                BaseGame puzzle = (BaseGame) source.get(index);
                index++;
                if (!ignoreApproval && notApprovedOnly == puzzle.isEnabled()) {
                    continue;
                }
                if (!ignoreRestriction && restrictedOnly != puzzle.isHidden()) {
                    continue;
                }
                // Coloured puzzles (isPremultiplied, also the coloured test of buildGroups and
                // fillMapInfo) need showColor, and with bit 0x20 they must not be locked.
                if (puzzle.isPremultiplied()) {
                    if (!showColor || hideSpecialColor && puzzle.isLocked()) {
                        continue;
                    }
                    if (checkColors) {
                        // The colour count sits in bits 8..11: flags 0x0500 give 5 colours.
                        int colors = (puzzle.flags & 0xf00) >>> 8;
                        if (colors < settings.minColors || colors > settings.maxColors) {
                            continue;
                        }
                    }
                } else if (!showBw) {
                    continue;
                }
                // A puzzle whose getCredits() is 0 needs bit 0x100, a paused one bit 0x200, a
                // finished one bit 0x40.
                if (!showWithoutStatus && puzzle.getCredits() == 0) {
                    continue;
                }
                if (!showMarked && puzzle.isPaused()) {
                    continue;
                }
                // The puzzle last played stays even when finished, until navigateTo clears
                // currentPuzzle.
                if (!showFinished && puzzle.isFinished() && puzzle != currentPuzzle) {
                    continue;
                }
                if (fromMainList && UApp.instance.library.isFavorite(puzzle)) {
                    continue;
                }
                if (filterByKind) {
                    boolean hidden;
                    // Base types 3 and 11 share one hide bit, and every type not listed falls
                    // under bit 0x1000.
                    switch (puzzle.getBaseType()) {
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
                if (checkSize || sizeMultipleOf5) {
                    byte width = puzzle.width;
                    // Width and height are signed bytes. Zero, or a side above 127 read as
                    // negative, leaves the size unknown and skips both size checks.
                    if (width > 0) {
                        byte height = puzzle.height;
                        if (height > 0) {
                            if (checkSize) {
                                boolean widthFits = width >= minSize && width <= maxSize;
                                boolean heightFits = height >= minSize && height <= maxSize;
                                // With minSize 10 and maxSize 20, a 15x30 puzzle fails when both
                                // sides must fit and passes when either may (bit 8).
                                if (sizeEither ? !widthFits && !heightFits : !widthFits || !heightFits) {
                                    continue;
                                }
                            }
                            // 15x30 passes the multiple-of-5 test, 15x32 does not.
                            if (sizeMultipleOf5 && (width % 5 != 0 || height % 5 != 0)) {
                                continue;
                            }
                        }
                    }
                }
                // The same three values drive the quality, difficulty and score sorts of
                // refreshAdapter.
                if (checkRating && puzzle.getScaleX() < minRatingValue) {
                    continue;
                }
                if (checkDifficulty) {
                    float difficulty = puzzle.getScaleY();
                    if (difficulty < minDifficultyValue || difficulty > maxDifficultyValue) {
                        continue;
                    }
                }
                if (checkScore && puzzle.getScale() < minScoreValue) {
                    continue;
                }
                if (checkTags) {
                    // Each puzzle carries two tag codes; 0 means no tag, as the untagged count in
                    // rebuildList shows.
                    int primaryTag = puzzle.getHint(0);
                    int secondaryTag = puzzle.getHint(1);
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
                    // A name term matches when it is a lower-case substring of either the name or
                    // the alternative name.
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
                    String author = puzzle.label;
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
                // Availability is tested last; bit 0x80 keeps unavailable puzzles too.
                if (ignoreAvailability || puzzle.isAvailable()) {
                    extraItems.add(puzzle);
                }
            }
        }
    }

    /**
     * Stores a new sort choice under the current context's key and redraws. The boolean is packed
     * into bit 0x10000000, the bit getSortOrder returns and refreshAdapter reads as "started
     * first".
     */
    public final void setSortOrder(int sort, int oldSort, boolean reversed, boolean oldReversed) {
        if (sort != oldSort || reversed != oldReversed) {
            int value;
            if (reversed) {
                value = 0x10000000 | sort;
            } else {
                value = sort;
            }
            // The series list, group lists (19), folder 7 and top lists keep separate choices.
            // Lists 19 and the top lists hold theirs only in sortOverride for this activity,
            // though a top-list choice of 4 or 5 is also saved, without the flag.
            if (sortMode == 5) {
                UApp.instance.putPrefInt(value, "SORT_SERIES");
            } else {
                int filter = currentFilterIndex;
                if (filter == 19) {
                    sortOverride = value;
                } else if (filter == 7) {
                    UApp.instance.putPrefInt(value, "SORT_NOTAPPROVED");
                } else if (isTopOrBest()) {
                    sortOverride = value;
                    // sort / 2 == 2 holds for orders 4 and 5, the quality pair of refreshAdapter.
                    if (sort / 2 == 2) {
                        UApp.instance.putPrefInt(sort, "SORT_TOP100");
                    }
                } else {
                    UApp.instance.putPrefInt(value, "SORT_BY");
                }
            }
        }
        // An unchanged choice returns, except orders 12 and 13 (kind 6), whose shuffle is redone
        // on each pick.
        if (sort == oldSort && reversed == oldReversed && sort / 2 != 6) {
            return;
        }
        // The series list re-sorts its groups; other modes rebuild, which sorts rows only in the
        // modes where rebuildList reaches refreshAdapter.
        if (sortMode == 5) {
            sortGroups();
        } else {
            rebuildList();
        }
        adapter.notifyDataSetChanged();
        // After a new order the list starts again from the top.
        listController.scrollToTop();
    }

    /**
     * Builds the series list for the selected colour. With selectedType -1, allGroups is
     * allPuzzles2 itself; otherwise filteredPuzzles receives the groups whose colored flag
     * matches, 1 for coloured and 0 for black and white. Solved counts are then refreshed and the
     * groups sorted.
     */
    public final void filterEntriesByColor(boolean refresh) {
        ArrayList filtered = this.filteredPuzzles;
        filtered.clear();
        int type = selectedType;
        ArrayList all = this.allPuzzles2;
        allGroups = type == -1 ? all : filtered;
        if (type != -1) {
            int count = all.size();
            for (int index = 0; index < count; index++) {
                MapEntry entry = (MapEntry) all.get(index);
                if (entry.colored == (selectedType == 1)) {
                    filtered.add(entry);
                }
            }
        }
        // null only recounts the solved puzzles of each group.
        buildSeriesList(null);
        sortGroups();
        // buildGroups passes false, since it may run inside rebuildList or selectMap before the
        // adapter should be told.
        if (refresh) {
            adapter.notifyDataSetChanged();
            updateProgressAndCount();
        }
    }

    /**
     * Parses a bookmark's location "<folder key>/<sub>" into its fields. Every field is reset
     * first, so a key that matches no folder definition leaves a blank entry.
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
        String location = entry.name;
        if (!CommonUtils.isNullOrEmpty(location)) {
            String[] segments = location.split("/");
            // The first segment must equal a folderSpecs key; otherwise the fields stay reset.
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
                // Author bookmarks keep the author as label, "unknown" when the segment is
                // missing.
                if (section == 20) {
                    entry.label = sub;
                    if (CommonUtils.isNullOrEmpty(sub)) {
                        entry.label = "unknown";
                    }
                    return;
                }
                // Category bookmarks resolve the category key to its index, keeping 0 when it is
                // unknown.
                if (section == 18) {
                    if (!CommonUtils.isNullOrEmpty(sub)) {
                        int category = PuzzleLibrary.findCategoryIndex(sub);
                        if (category != -1) {
                            entry.categoryIndex = category;
                        }
                    }
                    return;
                }
                // Series bookmarks keep the series key and read label, detail and enabled flag
                // from data such as "a#b#1", which is enabled because the third part is "1". Fewer
                // than three parts give "unknown" values.
                if (section == 19) {
                    entry.sectionKey = CommonUtils.isNullOrEmpty(sub) ? "unknown" : sub;
                    if (!CommonUtils.isNullOrEmpty(data)) {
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
                // Only folders 24, 29 and 30 carry a library folder; the other sections need
                // nothing beyond sectionIndex.
                if (section != 24 && section != 29 && section != 30) {
                    return;
                }
                PuzzleLibrary library = UApp.instance.library;
                // An empty sub falls back to "tutorial", the same default navigateTo uses for
                // folder 24.
                String key = CommonUtils.isNullOrEmpty(sub) ? "tutorial" : sub;
                entry.folder = (FolderItem2) library.catByName.get(key);
            }
        }
    }
    public boolean pendingRefresh;
    /**
     * One of three list views sharing the screen with listView and gridView; updateListView shows
     * only the one in use.
     */
    public DragSortListView dragListView;
    public CorrectListView listView;
    public boolean autoCount;
    public boolean needsRebuild;
    /**
     * Library list download in flight; requestDownloadList starts another only while this is null.
     */
    public NetTask dwlListTask;
    /**
     * Row count before the pinned filter refilters the list, shown in brackets after the count.
     */
    public int lastListSize;
    /**
     * Details request in flight; while it is set, loadSelectedDetails returns at once.
     */
    public NetTask dialogTask;
    /**
     * Name of the single puzzle mode 15 shows, set by onStart from currentFilter.
     */
    public String pendingPuzzleName;
    /**
     * Puzzle whose details were asked for with showDetails in queueDownload.
     */
    public LibraryPuzzle detailPuzzle;
    public boolean loading;
    /**
     * Progress dialog, dismissed on navigation, in onStop and in onDestroy.
     */
    public Dialog progressDialog;
    public String type;
    public String flavor;
    /**
     * Set in onCreate when a started puzzle is reopened; onStart then restores the list from
     * "started_puzzle_path".
     */
    public boolean dimmed;
    public boolean actionVisible;
    public View actionModeView;
    public boolean groupsBuilt;
    /**
     * Rank of each puzzle, from 1, in the ranked variant of mode 18, keyed by the puzzle object
     * and filled by collectByStats.
     */
    public final HashMap entriesByName = new HashMap<>();
    public final ActivityRunnable updateRunnable = new ActivityRunnable(this, 0);
    /**
     * All series groups made by buildGroups, in creation order until a sort through allGroups
     * reorders them.
     */
    public final ArrayList allPuzzles2 = new ArrayList();
    public final ArrayList recentGroups = new ArrayList();

    /**
     * Sends one details request for the queued puzzles: a batch request with up to 25 ids when
     * more than one is queued, otherwise a request with the single id as path. LoadCallback
     * receives the result along with the multiSelect flag.
     */
    public final void loadSelectedDetails() {
        if (dialogTask != null) return;
        if (allPuzzles.isEmpty()) return;

        final boolean multiSelect = allPuzzles.size() > 1;
        ServerConfig service;
        ArrayList form = null;
        String path;
        if (multiSelect) {
            service = UApp.batchDetailsServer;
            form = new ArrayList();
            // When the first queued entry is a DeletedMarker, the batch request carries "deleted"
            // = "1".
            final boolean hasDeletedEntry = allPuzzles.get(0) instanceof DeletedMarker;
            if (hasDeletedEntry) MathUtil2.addParam("deleted", "1", form);
            StringBuilder sb = new StringBuilder();
            final int limit = 25;
            // i runs from 0 up to the smaller of the queue size and 25, joining ids with '_': ids
            // 12 and 34 give "12_34".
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
        // Kept so that later calls return early while it runs, and so that onDestroy can cancel
        // it.
        dialogTask = task;
    }

    /**
     * Switches the top-list tab and redraws. In best-author mode it changes filterMode and refuses
     * 1, the week tab that mode hides; elsewhere it changes hintCount. Picking the current tab
     * does nothing, and every change is saved.
     */
    public final void setTopType(int val) {
        if (isBestAuthorMode()) {
            if (val == filterMode || val == 1) {
                return;
            }
            filterMode = val;
            UApp.prefs.putInt(val, "TOP100_TYPE_SUB");
        } else {
            if (hintCount == val) {
                return;
            }
            hintCount = val;
            UApp.prefs.putInt(val, "TOP100_TYPE");
        }
        // The tabs are restyled before the rows are rebuilt; then the list returns to the top and
        // the title icon follows the new tab.
        updateTabs();
        refreshList2();
        listController.scrollToTop();
        updateTitleAndIcon();
    }

    /**
     * Starts a library list download when the library is loaded, no rebuild is pending, none is
     * running and UApp.isDue finds the interval since "last_dwllist_time" elapsed. onStart and
     * navigateTo pass 3600000, the refresh button 10000; manual goes to LoadCallback.
     */
    public final void requestDownloadList(int minInterval, final boolean manual) {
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
            // Raised for every started download; onDestroy lowers it again for a cancelled one.
            activeLoads++;
            ArrayList vals = new ArrayList();
            // The request carries the last seen activity id and the last list timestamp written as
            // an unsigned number.
            vals.add(new FormField("aid", String.valueOf(UApp.instance.library.lastDwlActId)));
            vals.add(new FormField("ts", String.valueOf(UApp.instance.library.lastDwlTimestamp & 0xFFFFFFFFL)));
            // Kept so that overlapping calls are refused and so that onDestroy can cancel it.
            this.dwlListTask = NetTask.start2(UApp.listServer, vals, null, null, new LoadCallback(this, manual, 0));
        }
    }

    /**
     * Queues a puzzle for the details request and marks its row as loading. With showDetails the
     * puzzle moves to second place, right after the entry at the front; without it a puzzle
     * already queued is left where it is.
     */
    public final void queueDownload(LibraryPuzzle puzzle, boolean showDetails, View view) {
        if (isLibraryLoaded() && !needsRebuild) {
            ArrayList queue = allPuzzles;
            if (showDetails) {
                // the puzzle whose details are shown goes right after the one in flight
                if (queue.indexOf(puzzle) != 0) {
                    // Example: queue [A, B, C] and C with showDetails gives [A, C, B]; a puzzle
                    // already at the front stays there and nothing moves.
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
                    // ActivityRunnable case 1 runs after 250 ms unless a progress dialog is
                    // already open.
                    obtainHandler().postDelayed(new ActivityRunnable(this, 1), 250L);
                }
            } else {
                if (queue.contains(puzzle)) {
                    return;
                }
                queue.add(puzzle);
            }
            // The progress icon is found through the tapped view's parent, so view must sit inside
            // the row's layout.
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                View progress = ((ViewGroup) parent).findViewById(R.id.imgAniProgr);
                if (progress != null) {
                    if (spinAnimation == null) {
                        (spinAnimation = createSpinAnimation(this, false)).start();
                    }
                    progress.setAnimation(spinAnimation);
                    progress.setVisibility(View.VISIBLE);
                    ViewParent progressParent = progress.getParent();
                    if (progressParent != null && progressParent instanceof ViewGroup) {
                        View mini = ((ViewGroup) progressParent).findViewById(R.id.imgDwlMini);
                        if (mini != null) {
                            // The small download icon is hidden while the spinner turns in its
                            // place.
                            mini.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Starts the request, or does nothing while one is running.
            loadSelectedDetails();
        }
    }

    /**
     * Shows the colour-count range of a filter bar whose values are stored times ten: low is
     * lowX10/10 + 3 and high is hiX10/10 + 2, so the ten-star bar spans 3 to 12. Example: 20 and
     * 60 give "5-8"; when high is not above low, only the low number shows.
     */
    public final void showSizeRange(TextView view, RatingBar bar) {
        int low = bar.getRatingLowX10() / 10 + 3;
        int high = bar.getRatingHiX10() / 10 + 2;
        String s = String.valueOf(low);
        view.setText(high > low ? s + "-" + high : s);
        // full range shown in the accent colour
        boolean fullRange = low == 3 && high == 12;
        view.setTextColor(getResources()
                .getColor(fullRange ? R.color.katana_beige_accent : R.color.text_link));
    }

    /**
     * Lists the puzzles of authorName, as CommonUtils.matches compares it with each label.
     * Favourites are left out, except when the author is the signed-in user.
     */
    public final void collectFiltered(ArrayList target) {
        target.clear();
        if (!isLibraryLoaded() || CommonUtils.isNullOrEmpty(authorName)) return;
        final boolean launchAsFavesForCurrentUser = CommonUtils.equalsOrBothEmpty(authorName, userName);
        ArrayList spellings = clueSet.cells;
        for (int i = 0, count = spellings.size(); i < count; i++) {
            BaseGame puzzle = (BaseGame) spellings.get(i);
            if (!CommonUtils.matches(authorName, puzzle.label)
                    || (!launchAsFavesForCurrentUser
                    && UApp.instance.library.isFavorite(puzzle))
            ) {
                continue;
            }
            target.add(puzzle);
        }
    }

    /**
     * Shows a rating bar value, stored times ten, as text: 35 reads "3.5" and 30 reads "3". A
     * ranged bar gives "3.5-5", a single one "≥3.5".
     */
    public final void showRatingRange(TextView view, RatingBar bar, boolean ranged) {
        int ratingLowX10 = bar.getRatingLowX10();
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
            label = StringUtil.concat("\u2265", s);
            ratingHiX10 = 0;
        }
        view.setText(label);
        // The accent colour marks the unfiltered state: low at 0 and, for a ranged bar, high at
        // the bar's maximum of stars times ten.
        boolean fullRange = ratingLowX10 == 0 && (!ranged || ratingHiX10 == bar.getStars() * 10);
        view.setTextColor(getResources()
                .getColor(fullRange ? R.color.katana_beige_accent : R.color.text_link));
    }

    /**
     * Lists the puzzles of category currentPuzzleIndex for mode 18. Given an authors list it ranks
     * their authors instead; in bestMode it sorts by RankComparatorFactory, keeps the top 100 and
     * records each rank.
     */
    public final void collectByStats(ArrayList target, ArrayList authors) {
        target.clear();
        if (!isLibraryLoaded()) return;
        int idx = currentPuzzleIndex;
        // An index outside 0..82 leaves the list empty.
        if (idx < 0 || idx >= 83) return;

        final CategoryInfo[] types = PuzzleLibrary.categories;
        final boolean allowsRestricted = types[idx].allowsRestricted;
        final boolean isActiveFilter = authors == null && isBestAuthorMode() && filterMode == 2;
        // The recent-only tab needs the library timestamp; while that is 0 the list stays empty.
        if (!isActiveFilter || UApp.instance.library.lastDwlTimestamp != 0) {
            // puzzles added within the last 60 days
            final long ago = (UApp.instance.library.lastDwlTimestamp & 0xFFFFFFFFL) - 5184000L;
            ArrayList spellings = clueSet.cells;
            for (int i = 0, count = spellings.size(); i < count; ) {
                BaseGame puzzle = (BaseGame) spellings.get(i);
                i++;
                // A puzzle is kept when available, not a favourite, allowed by restriction and
                // supported in this category. The recent tab further needs a timestamp in the
                // window and a rating of at least 2.4.
                if (puzzle.isAvailable() && !UApp.instance.library.isFavorite(puzzle)
                        && (allowsRestricted || !puzzle.isHidden())
                        && (!isActiveFilter || (((LibraryPuzzle) puzzle).timestamp & 0xFFFFFFFFL) >= ago
                        && !(puzzle.getScaleX() < 2.4F))
                        && puzzle.supportsLevel(currentPuzzleIndex)) {
                    target.add(puzzle);
                }
            }

            if (authors != null) {
                authors.clear();
                double mean = types[currentPuzzleIndex].meanRating;
                // Categories without a stored mean use 2.68.
                if (mean == 0.0) mean = 2.68;
                ArrayList sortedAuthors = new ArrayList();
                HashMap authorsMap = new HashMap();
                for (int i = 0, count = target.size(); i < count; ) {
                    BaseGame level = (BaseGame) target.get(i);
                    i++;
                    RankEntry o = (RankEntry) authorsMap.get(level.label);
                    if (o == null) {
                        String name = level.label;
                        o = new RankEntry();
                        o.author = name;
                        authorsMap.put(name, o);
                        sortedAuthors.add(o);
                    }
                    // authors score by how far their puzzles are rated above the mean
                    double score = o.rating;
                    // Example: with mean 3.0, puzzles rated 4.0 and 2.5 add 1.0 and 0, for a score
                    // of 1.0.
                    o.rating = Math.max(level.getScaleX() - mean, 0.0) + score;
                }
                Collections.sort(sortedAuthors, new ComparatorByKind(8));
                // At most 20 authors are returned, in ComparatorByKind(8) order.
                for (int i = 0; i < sortedAuthors.size() && i < 20; i++) {
                    authors.add(((RankEntry) sortedAuthors.get(i)).author);
                }
            } else if (bestMode) {
                ComparatorNode c = new RankComparatorFactory(6);
                // RankComparatorFactory(6) is run with direction 1.
                c.direction = 1;
                Collections.sort(target, c);

                // limit to top100
                if (target.size() > 100) target.subList(100, target.size()).clear();

                HashMap ranks = entriesByName;
                ranks.clear();
                int i = 0;
                while (i < target.size()) {
                    BaseGame f = (BaseGame) target.get(i);
                    i++;
                    // The index is raised before it is stored, so the first puzzle gets rank 1.
                    ranks.put(f, i);
                }
            }
        }
    }

    /**
     * Shows a clickable label for a category or a group. For an unknown one the text reads "???",
     * while the click handler still gets the real label.
     */
    public final void bindCategoryLink(TextView view, int tag, int unused, MapEntry group, LibraryPuzzle puzzle,
            Dialog dialog, boolean known) {
        view.setVisibility(View.VISIBLE);
        String label = group != null ? group.title : getCategoryLabel(tag, this, true, false);
        view.setText(known ? label : "???");
        view.setOnClickListener(new CategoryClickListener(this, known, view, label, dialog, group, tag));
    }

    /**
     * Updates the state of visible rows after a selection change, only while started. Only rows
     * holding a LibraryPuzzle in state 1 or 2 are touched: selectAll moves them to 2 and gives the
     * puzzle state 4 in actions; otherwise rows in selected become 4 and the rest 1.
     */
    @Override
    public final void updateAvatar(SelectionActions actions, boolean selectAll, boolean notify,
            ArrayList selected) {
        if (this.started) {
            ViewGroup group = listView;
            if (group != null) {
                int childCount = group.getChildCount();
                boolean stateChanged = false;
                boolean marked = false;
                for (int i = 0; i < childCount; i++) {
                    Object tag = listView.getChildAt(i).getTag();
                    if (tag instanceof RowHolder) {
                        RowHolder holder = (RowHolder) tag;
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
                // actions.apply runs once after the loop when any row went back to 1.
                if (stateChanged) {
                    actions.apply();
                }
                // The adapter redraws only when asked to and when at least one row was marked.
                if (notify && marked) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rebuilds the rows of sortMode. Puzzle modes fill extraItems, list modes 25 and 26 fill
     * dataList, and counting modes (3, 4, 8, 27) refresh counters held in category infos, author
     * entries or filter tabs instead of rows.
     */
    public final void rebuildList() {
        ArrayList folders = dataList;
        // Both row lists are emptied first, so a mode that fills neither shows no rows left from
        // the previous mode.
        folders.clear();
        extraItems.clear();
        int mode = sortMode;
        // Starts at the first tag category; case 4 resets categories 33..82 with it.
        int typeIndex = 33;
        CategoryInfo[] types = PuzzleLibrary.categories;
        // loop index, also used as a "changed" flag in mode 27
        int pos = 0;
        // A plain break leaves the switch and runs the pinned-filter step and refreshAdapter below,
        // while break collect jumps past both to the fixed-items step. Modes 3, 4, 5, 8, 23, 25–28
        // therefore never refresh the adapter here, so choose between the two with care when
        // adding a mode.
        collect: {
            switch (mode) {
                // Untimed puzzles that are available, not hidden and not favourites; case 1 takes
                // the timed ones.
                case 0:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (!puzzle.isTimed() && puzzle.isAvailable() && !puzzle.isHidden()
                                    && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isTimed() && puzzle.isAvailable() && !puzzle.isHidden()
                                    && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 2:
                    // The filter-only modes 2 and 14 build their rows with applyFilter(false).
                    applyFilter(false);
                    break;
                case 3:
                    {
                        if (!isLibraryLoaded()) {
                            break collect;
                        }
                        // The counters of the 33 categories are reset before each recount.
                        for (int i = 0; i < 33; i++) {
                            CategoryInfo info = types[i];
                            info.solvedCount = 0;
                            info.count = 0;
                        }
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        int i = 0;
                        while (i < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(i);
                            i++;
                            // Each available, non-favourite puzzle is counted once in the first of
                            // categories 0..29 and once in the first of 30..32 that supports it
                            // and, when it is hidden, allows restricted puzzles. isMulti puzzles
                            // also raise solvedCount.
                            if (puzzle.isAvailable() && !UApp.instance.library.isFavorite(puzzle)) {
                                // count the first matching category among 0..29 and among 30..32
                                int first = 0;
                                while (true) {
                                    int second = 30;
                                    if (first < 30) {
                                        CategoryInfo info = types[first];
                                        if (!info.allowsRestricted && puzzle.isHidden() || !puzzle.supportsLevel(first)) {
                                            first++;
                                            continue;
                                        }
                                        info.count++;
                                        if (puzzle.isMulti()) {
                                            info.solvedCount++;
                                        }
                                    }
                                    while (second < 33) {
                                        CategoryInfo info = types[second];
                                        if (!info.allowsRestricted && puzzle.isHidden() || !puzzle.supportsLevel(second)) {
                                            second++;
                                            continue;
                                        }
                                        info.count++;
                                        if (puzzle.isMulti()) {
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
                        // typeIndex runs over 33..82 here.
                        for (; typeIndex < 83; typeIndex++) {
                            CategoryInfo info = types[typeIndex];
                            info.solvedCount = 0;
                            info.count = 0;
                        }
                        // puzzles without any tag are counted here
                        CategoryInfo untagged = types[82];
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isAvailable() && !UApp.instance.library.isFavorite(puzzle)) {
                                // Both tag codes count, so a puzzle with two tags is counted in
                                // two tag categories; a code whose categoryIndexOf is negative is
                                // skipped.
                                int primary = puzzle.getHint(0);
                                if (primary != 0) {
                                    int index = PuzzleLibrary.categoryIndexOf(primary);
                                    if (index >= 0) {
                                        CategoryInfo info = types[index];
                                        if (info.allowsRestricted || !puzzle.isHidden()) {
                                            info.count++;
                                            if (puzzle.isMulti()) {
                                                info.solvedCount++;
                                            }
                                        }
                                    }
                                }
                                int secondary = puzzle.getHint(1);
                                if (secondary != 0) {
                                    int index = PuzzleLibrary.categoryIndexOf(secondary);
                                    if (index >= 0) {
                                        CategoryInfo info = types[index];
                                        if (info.allowsRestricted || !puzzle.isHidden()) {
                                            info.count++;
                                            if (puzzle.isMulti()) {
                                                info.solvedCount++;
                                            }
                                        }
                                    }
                                }
                                // The untagged entry gets a count but no solved count.
                                if (untagged != null && primary == 0 && secondary == 0
                                        && (untagged.allowsRestricted || !puzzle.isHidden())) {
                                    untagged.count++;
                                }
                            }
                        }
                        break collect;
                    }
                case 5:
                    // Series groups are built once and reused; fillGroups then applies the colour
                    // choice.
                    if (!groupsBuilt) {
                        buildGroups(false);
                    }
                    fillGroups(false);
                    break collect;
                case 6:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            // Mode 6 lists available hidden puzzles and mode 7 unavailable ones.
                            if (puzzle.isAvailable() && puzzle.isHidden() && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (!puzzle.isAvailable() && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 8:
                    // Mode 8 only recounts the favourite authors; getItemCount lists the authors
                    // themselves.
                    collectStats(true, false, false, null);
                    break collect;
                case 9:
                case 12:
                    // The favourite and deferred lists keep only available puzzles.
                    collectListed(mode, extraItems, true);
                    break;
                case 10:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            // Mode 10 lists paused puzzles, mode 11 the isMulti ones.
                            if (puzzle.isPaused() && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        ArrayList puzzles = clueSet.cells;
                        int size = puzzles.size();
                        while (pos < size) {
                            BaseGame puzzle = (BaseGame) puzzles.get(pos);
                            pos++;
                            if (puzzle.isMulti() && !UApp.instance.library.isFavorite(puzzle)) {
                                extraItems.add(puzzle);
                            }
                        }
                        break;
                    }
                case 13:
                    // The trashed authors are recounted before the trashed ids are added.
                    collectStats(false, true, false, null);
                    collectListed(13, extraItems, true);
                    break;
                case 14:
                    applyFilter(false);
                    break;
                case 15:
                    {
                        // The single puzzle named by pendingPuzzleName, if the current source has
                        // it.
                        BaseGame puzzle = clueSet.findCell(pendingPuzzleName);
                        if (puzzle != null) {
                            extraItems.add(puzzle);
                        }
                        break;
                    }
                case 16:
                case 17:
                    // pos is still 0 here, so mode 16 passes false and mode 17 true: untimed and
                    // timed ranked puzzles.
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
                        // Copies the prepared rows of mode 22.
                        extraItems.addAll(extraItems2);
                        break;
                    }
                case 23:
                case 28:
                    break collect;
                case 25:
                    {
                        ArrayList userFolders = UApp.instance.library.catList;
                        int size = userFolders.size();
                        while (pos < size) {
                            FolderItem2 folder = (FolderItem2) userFolders.get(pos);
                            pos++;
                            // Folders that are CategoryEntry, not removed and not finished; mode
                            // 26 takes the finished ones.
                            if (folder instanceof CategoryEntry && !folder.removed && !folder.finished) {
                                folders.add(folder);
                            }
                        }
                        break collect;
                    }
                case 26:
                    {
                        ArrayList userFolders = UApp.instance.library.catList;
                        int size = userFolders.size();
                        while (pos < size) {
                            FolderItem2 folder = (FolderItem2) userFolders.get(pos);
                            pos++;
                            if (folder instanceof CategoryEntry && !folder.removed && folder.finished) {
                                folders.add(folder);
                            }
                        }
                        break collect;
                    }
                case 27:
                    {
                        // drop solved puzzles from the queued list
                        IdListStore queued = UApp.instance.library.deferredList;
                        // Solved ids leave the deferred list through the iterator during the walk,
                        // and leave the entry set too, so both stay consistent.
                        Iterator iterator = ((ArrayList) queued.entries).iterator();
                        while (iterator.hasNext()) {
                            Integer id = (Integer) iterator.next();
                            BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
                            if (puzzle != null && puzzle.isMulti()) {
                                iterator.remove();
                                ((HashSet) queued.entrySet).remove(id);
                                pos = 1;
                            }
                        }
                        // The list is saved only when something was removed.
                        if (pos != 0) {
                            queued.save();
                        }
                        // Recounts favourite and trashed authors and the three list counters.
                        collectStats(true, true, true, null);
                        FilterTab[] tabs = this.filterTabs;
                        tabs[9].count = UApp.instance.library.favList.count();
                        tabs[12].count = UApp.instance.library.deferredList.count();
                        tabs[13].count = UApp.instance.library.trashList.count();
                        break collect;
                    }
                default:
                    break;
            }
            if (active && isInteractive()) {
                // The size is recorded before the pinned filter refilters the list in place.
                lastListSize = extraItems.size();
                applyFilter(true);
            }
            refreshAdapter();
        }
        AbsListView view = listView2;
        DragSortListView dragView = dragListView;
        // Fixed rows matter only while the drag list is the active view.
        if (view == dragView) {
            dragView.setFixedItemsFromTop(getFixedItemsCount());
        }
    }

    /**
     * The quoted author text and the button get the same dialog and author, with listener kinds 0
     * and 1.
     */
    public final void bindAuthorLink(Dialog dialog, View view, String author, int textId, int buttonId) {
        TextView text = (TextView) view.findViewById(textId);
        text.setText(UApp.linkText("\"" + author + "\"", true));
        text.setOnClickListener(new DialogClickListener(this, dialog, author, 0));
        view.findViewById(buttonId).setOnClickListener(new DialogClickListener(this, dialog, author, 1));
    }

    /**
     * Lists the puzzles of currentEntry in the group's id order, skipping ids no longer in the
     * library and favourites; without a group the list stays empty.
     */
    public final void collectGroup(ArrayList target) {
        target.clear();
        MapEntry group = currentEntry;
        if (group != null) {
            ArrayList ids = group.puzzleIds;
            int size = ids.size();
            int i = 0;
            while (i < size) {
                Integer id = (Integer) ids.get(i);
                i++;
                BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
                if (puzzle == null || UApp.instance.library.isFavorite(puzzle)) {
                    continue;
                }
                target.add(puzzle);
            }
        }
    }

    /**
     * Shows up to six tag labels for a tag string with one character per tag. The second row
     * appears from four tags on, and characters beyond the sixth are ignored.
     */
    public final void bindTags(String tagString, View view, TextView[] tagViews) {
        int tag_count = tagString != null ? tagString.length() : 0;
        boolean has_tags = tag_count > 0;

        view.findViewById(R.id.tagsHolder).setVisibility(has_tags ? View.VISIBLE : View.GONE);

        if (has_tags) {
            // second row is needed for more than 3 tags
            view.findViewById(R.id.tagsRow2).setVisibility(tag_count > 3 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < 6; i++) {
                boolean tag_in_bounds = i < tag_count;
                tagViews[i].setVisibility(tag_in_bounds ? View.VISIBLE : View.GONE);
                if (tag_in_bounds) {
                    // tags are encoded as characters offset from ' '
                    int position = tagString.charAt(i) - 32;
                    // Codes above 50 are shown as code 1.
                    if (position > 50) {
                        position = 1;
                    }
                    // Example: 'C' (67) gives code 35, shown with the label of its category.
                    String category_label = getCategoryLabel(PuzzleLibrary.categoryIndexOf(position), this, true, false);
                    tagViews[i].setText(category_label);
                }
            }
        }
    }

    /**
     * The tag picker of the filter dialog: the 49 numbered categories, at most 6 checked; mode holds
     * the tags already chosen (one char each, code + 32). Ok hands the checked ones to the callback.
     */
    public static void showTagsDialog(MA activity, String mode, String title, TagsDialogCallback callback) {
        ListView list = new ListView(activity);
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Rows 0..48 show categories 33..81, so a row's position is its category index minus 33.
        String[] labels = new String[49];
        for (int i = 0; i < 49; i++) {
            labels[i] = getCategoryLabel(i + 33, activity, true, false);
        }
        list.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; mode != null && i < mode.length(); i++) {
            int index = PuzzleLibrary.categoryIndexOf(mode.charAt(i) - 32);
            if (index >= 33) {
                list.setItemChecked(index - 33, true);
            }
        }
        callback.list = list;
        list.setOnItemClickListener(callback);
        CustomDialog dialog = new CustomDialog(activity);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setContent(1, list, false);
        dialog.addButtonRes(R.string.Cancel, null);
        dialog.addButtonRes(R.string.Ok, callback);
        dialog.show(true);
    }

    public final void collectByType(ArrayList target, boolean isQuick) {
        int topType = hintCount;
        if (topType < 3) {
            for (Integer idx : (Set<Integer>) ((HashMap) DwlCategory.current.rankMaps.get(topType)).keySet()) {
                BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(idx);
                if (puzzle != null && puzzle.isTimed() == isQuick && !UApp.instance.library.isFavorite(puzzle)) {
                    target.add(puzzle);
                }
            }
        }
    }

    public final MapEntry findGroup(LibraryPuzzle puzzle) {
        if (puzzle.isAvailable()) {
            if (!groupsBuilt) {
                buildGroups(false);
            }
            ArrayList allGroups = this.allPuzzles2;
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
                        return group;
                    }
                }
            }
        }
        return null;
    }
        public BaseGame continueMap;
        public CorrectGridView gridView;
        public AbsListView listView2;
        public SmoothScrollView dragScroller;
        public int columnCount;
        public float density;
        public boolean sortDirty;
        public View footerView;
        public View emptyView;
        public int lastSortIndex = 23;
        public ProgrBarCircle progressBar;
        public ImageView bookmarkIcon;
        public MapTask mapTask;
        public ImageView filterIcon;
        public int selectedPosition = -1;
        public int sortOverride = -1;
        public final ArrayList listItems = new ArrayList();

        public final String getListKey() {
            final int filter = this.currentFilterIndex;
            if (filter < 0 || filter >= this.folderSpecs.length) {
                return null;
            }
            if (filter == 16 || filter ==17) {
                return this.folderSpecs[filter == 16 ? 0 : 1].key;
            }
            final String baseName = this.folderSpecs[filter].key;
            if (StringUtil.isNullOrEmpty(baseName)) {
                return baseName;
            }
            final int n2 = this.currentFilterIndex;
            if (n2 == 20) {
                return baseName + "/" + this.authorName;
            }
            if (n2 == 18) {
                final int currentPuzzleIndex = this.currentPuzzleIndex;
                if (currentPuzzleIndex >= 0 && currentPuzzleIndex < 83) {
                    return baseName + "/" + PuzzleLibrary.categories[this.currentPuzzleIndex].key;
                }
                return baseName;
            } else {
                if (n2 == 19) {
                    final String listKey = baseName + "/" + this.currentKey;
                    if (this.currentEntry != null) {
                        return listKey + "#" + this.currentEntry.id + "#" + this.currentEntry.title + "#" + (this.currentEntry.colored ? 1 : 0);
                    }
                    return listKey;
                }
                else if (n2 == 24 || n2 == 29 || n2 == 30) {
                    if (this.clueSet != null) {
                        return baseName + "/" + this.clueSet.key;
                    }
                    return baseName;
                }
            }
            return baseName;
        }

        public final void openMap(BaseGame puzzle, boolean resumeProgress) {
            if (!resumeProgress && puzzle.isRated()
                    && !puzzle.isAvailable()
                    && puzzle.getTypeBits() == 0) {
                PuzzleLibrary library = UApp.instance.library;
                LibraryPuzzle libPuzzle = (LibraryPuzzle) puzzle;
                ArrayList pendingList = library.lastRates;
                int count = pendingList.size();
                boolean found = false;
                for (int i = 0; i < count; i++) {
                    if (((PendingRate) pendingList.get(i)).puzzleId == libPuzzle.id) {
                        found = true;
                        break;
                    }
                }
                // Not yet rated by the user: offer to solve, rate or complain first
                if (!found) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                    View view = inflater.inflate(R.layout.menu_not_approved_map, null);
                    BaseActivity.enableSoundFxReqByPref(view);
                    Dialog propDialog = new Dialog(this);
                    CustomDialog.setupDialog(propDialog, true, true);
                    propDialog.setContentView(view);
                    view.findViewById(R.id.solve).setOnClickListener(new MenuActionListener(0, libPuzzle, propDialog, this));
                    view.findViewById(R.id.ratePicture).setOnClickListener(new MenuActionListener(1, libPuzzle, propDialog, this));
                    view.findViewById(R.id.complain).setOnClickListener(new MenuActionListener(2, libPuzzle, propDialog, this));
                    propDialog.show();
                    return;
                }
            }

            if (puzzle.isTimed()) {
                startPuzzleActivity(puzzle, resumeProgress, true);
                return;
            } else {
                UApp.instance.runWhenReady(this, new DeferredTask3(this, puzzle, resumeProgress, 2));
            }

        }

        public final void startPuzzleActivity(BaseGame puzzle, boolean resume, boolean withPath) {
            String filePath = null;
            if (resume) {
                this.continuePath = UApp.instance.getPrefString("CONTINUE_PUZZLE_PATH", null);
            } else {
                this.continuePath = null;
            }
            this.loading = true;

            Intent intent = new Intent(this, GA.class);
            intent.putExtra("com.mimeno.jcross.cur_map", puzzle.getOwnerName());
            if (withPath) {
                if (resume) {
                    filePath = this.continuePath;
                }
                intent.putExtra("com.mimeno.jcross.cur_map_path",
                        StringUtil.isNullOrEmpty(filePath) ? buildPageUrl(puzzle) : filePath);
            }

            this.focusedPuzzle = puzzle;
            this.isLoading = true;
            startActivity(intent);
        }

        public final void updateListView() {
            int position;
            ActionItem action = this.folderSpecs[this.sortMode];
            boolean gridMode = (this.columnCount >= 4) && action.gridAllowed && (this.currentFilterIndex != 13);
            boolean dragMode = !gridMode && action.dragEnabled;
            AdapterView<?> currentList = this.listView2;
            if (gridMode == (currentList == gridView) && dragMode == (currentList == dragListView)) {
                //no transition case
                return;
            }

            position = currentList.getFirstVisiblePosition();
            SmoothScrollView scrollView = this.activeFastScroll;
            // The thumb is hidden and its pending fade removed, so nothing fires on a scroller that
            // is about to be hidden.
            scrollView.detach();
            scrollView.invalidate();
            this.activeFastScroll.setVisibility(View.GONE);
            this.listView2.setAdapter(null);
            this.activeFastScroll.detach();

            AbsListView targetList = gridMode ? this.gridView : dragMode ? this.dragListView : this.listView;
            this.listView2 = targetList;
            // the three lists share one place on the screen: only the one in use is shown
            this.listView.setVisibility(targetList == this.listView ? View.VISIBLE : View.GONE);
            this.gridView.setVisibility(targetList == this.gridView ? View.VISIBLE : View.GONE);
            this.dragListView.setVisibility(targetList == this.dragListView ? View.VISIBLE : View.GONE);
            this.listController = gridMode ? this.gridView : dragMode ? this.dragListView : this.listView;
            this.activeFastScroll = gridMode ? this.bottomScroll : dragMode ? this.dragScroller : this.topScroll;
            this.adapter.gridMode = gridMode;
            this.listView2.setAdapter(this.adapter);
            this.activeFastScroll.bind(this.listView2, adapter);
            this.listView2.setSelection(position);
            this.activeFastScroll.setVisibility(View.VISIBLE);
            if (dragMode) {
                this.dragListView.setFixedItemsFromTop(getFixedItemsCount());
            }
        }

        public final void updateActionModeTitle() {
            if (this.appBar != null) {
                View titleView = this.appBar.findViewById(R.id.action_mode_edit);
                if (titleView != null && titleView instanceof ProgressController) {
                    ((ProgressController) titleView).title = getString(R.string.edit) + " / " + getString(R.string.NewGame);
                }
            }
        }

        public final void fillMapInfo(LibraryPuzzle puzzle, TextView textView, int time, String creditLabel) {

            int iconSize = (int) (this.density * 24.0f);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!StringUtil.isNullOrEmpty(puzzle.label)) {
                SpanTextUtils.appendLineBreakWithSize(builder, 0.5f);
                SpanTextUtils.appendDrawable(this, builder, R.drawable.ic_author, iconSize, 0);
                builder.append(IndexUtil.concat(builder, " ").append(getString(R.string.Author)).append(UApp.labelSeparator(true)).append(puzzle.label).toString());
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            builder.append("\n\n");

            SpanTextUtils.appendDrawable(this, builder, R.drawable.ic_world, iconSize, 0);
            builder.append("  ");
            if (!StringUtil.isNullOrEmpty(creditLabel)) {
                SpanTextUtils.appendColoredRelSizeText(0.8f, this.getResources().getColor(R.color.gray_text),
                        builder, creditLabel);
            } else if (time == 0) {
                builder.append("...");
            } else {
                builder.append(formatUtcTime(time, sdf));
            }
            builder.append("\n");

            SpanTextUtils.appendDrawable(this, builder, puzzle.isAvailable() ? puzzle.isFeatured() ? R.drawable.ic_sun : (puzzle.isPremultiplied() ? R.drawable.ic_folder_color : R.drawable.ic_folder_bw) : R.drawable.ic_scales, iconSize, 0);
            builder.append("  ");
            if (puzzle.timestamp == 0) {
                builder.append("---");
            } else {
                builder.append(formatUtcTime(puzzle.timestamp, sdf));
            }

            textView.setText(builder);
        }

        public final int getSortOrder() {
            if (this.sortMode == 5) {
                return UApp.instance.getPrefInt(6, "SORT_SERIES");
            }
            if (this.currentFilterIndex == 19) {
                int prefValue = this.sortOverride;
                return prefValue != -1 ? prefValue : 16;
            }
            if (this.currentFilterIndex == 7) {
                return UApp.instance.getPrefInt(0, "SORT_NOTAPPROVED");
            }
            if (this.isTopOrBest()) {
                int prefValue = this.sortOverride;
                return prefValue != -1 ? prefValue : UApp.instance.getPrefInt(4, "SORT_TOP100");
            }
            return UApp.instance.getPrefInt(268435457, "SORT_BY");
        }

        public final void updateTitleAndIcon() {
            String title;
            ActionItem item = this.folderSpecs[this.currentFilterIndex];

            int categoryDrawable = 0;
            if (this.isTopKind()) {
                categoryDrawable = this.hintCount == 2 ? R.drawable.ic_top100_new : (this.hintCount == 1 ? R.drawable.ic_top100_week : R.drawable.ic_top100);
            } else if (this.isOfflineSource() && this.currentFilterIndex == 18) {
                if (this.bestMode) {
                    categoryDrawable = this.isBestAuthorMode() && this.filterMode == 2 ? R.drawable.ic_top100_new : R.drawable.ic_top100_bronze;
                } else {
                    categoryDrawable = getCategoryIcon(this.currentPuzzleIndex);
                }
            } else if (this.currentFilterIndex == 19) {
                categoryDrawable = this.currentEntry != null && this.currentEntry.colored ? R.drawable.ic_series_c : R.drawable.ic_series;
            } else if (this.isOfflineSource() && this.currentFilterIndex == 20) {
                categoryDrawable = UApp.instance.library.isFavAuthor(this.authorName) ? R.drawable.ic_sakura_on : R.drawable.ic_author_c;
            } else {
                categoryDrawable = item.hasIcon ? item.iconRes : (this.clueSet != null ? this.clueSet.getIconRes() : 0);
            }

            if (this.isOfflineSource() && this.currentFilterIndex == 18) {
                title = getCategoryLabel(this.currentPuzzleIndex, this,
                        false, false);
            } else if (this.currentFilterIndex == 19 && this.currentEntry != null) {
                title = this.currentEntry.title;
            } else if (this.isOfflineSource() && this.currentFilterIndex == 20 && !StringUtil.isNullOrEmpty(this.authorName)) {
                title = this.authorName;
            } else if (item.hasTitle) {
                title = this.getString(item.titleRes);
            } else {
                title = this.clueSet != null ? this.clueSet.getTitle(this) : null;
            }

            this.applyBarIconPadding(this.isNewState());
            if (this.appBar != null) {
                if (categoryDrawable == 0) {
                    categoryDrawable = R.drawable.ic_launcher_std;
                }
                ImageView imgView = (ImageView) this.appBar.findViewById(R.id.imgIcon);
                imgView.setImageResource(categoryDrawable);
                imgView.invalidate();
            }
            this.setTitle(title);
        }

        public final int getIconResId() {
            if (this.isListMode()) {
                return R.drawable.pine_r;
            }
            if (this.isOfflineSource()) {
                return this.isTopOrBest() ? R.drawable.mountain : R.drawable.bamboo;
            }
            if (this.isOnlineSource()) {
                return R.drawable.iris;
            }
            return this.themeStyles[this.themeIndex].backgroundRes;
        }

        public final void refreshList2() {
            if (!this.destroyed && this.adapter != null) {
                this.refreshList();
                this.adapter.notifyDataSetChanged();
                this.updateProgressAndCount();
            }
        }

        public final void resetSelectionMode() {
            if (this.currentFilterIndex == 5 || this.currentFilterIndex == 19) {
                this.buildGroups(true);
                return;
            }
            this.autoLoad = false;
        }

        /**
         * Moves the puzzles listed in order.entries inside extraItems; any dir other than 1 or -1 does
         * nothing, and -1 walks the ids backwards.
         */
        public final void reorderSelected(IdListStore order, int dir) {
            if (dir != 1 && dir != -1) {
                return;
            }
            ArrayList idRef = (ArrayList) order.entries;
            int total = idRef.size();
            int index = dir == 1 ? 0 : total - 1;
            int newSortedCount = this.extraItems.size();
            if (newSortedCount == total) {
                this.extraItems.clear();
                while (dir == 1 ? index < total : index >= 0) {
                    Integer id = (Integer) idRef.get(index);
                    BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
                    if (puzzle != null) {
                        this.extraItems.add(puzzle);
                    }
                    index += dir;
                }
            } else {
                while (dir == 1 ? index < total : index >= 0) {
                    Integer id = (Integer) idRef.get(index);
                    BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
                    if (puzzle != null && this.extraItems.remove(puzzle)) {
                        this.extraItems.add(puzzle);
                    }
                    index += dir;
                }
            }
        }

        public final void updateBookmarkIcon(boolean forceUpdate) {
            boolean useBookmarks = this.folderSpecs[this.sortMode].bookmarkable;

            if (forceUpdate) {
                this.bookmarkIcon.setVisibility(useBookmarks ? View.VISIBLE : View.GONE);
            }
            if (!useBookmarks) {
                return;
            }

            boolean isBookmarked = UApp.instance.library.isBookmarked(this.getListKey());
            this.bookmarkIcon.setImageResource(this.themeStyles[this.themeIndex].dark ?
                    (isBookmarked ? R.drawable.ic_bookmark_night_on : R.drawable.ic_bookmark_night_off) :
                    (isBookmarked ? R.drawable.ic_bookmark_on : R.drawable.ic_bookmark_off));
        }

        @Override
        public final void onOptionChanged(boolean checked) {
            this.applyChanges(checked, false);
        }

        public final String buildCountLabel(boolean limitBySelection) {
            ActionItem trashFolder = folderSpecs[13];
            String trashCount = String.valueOf(UApp.instance.library.trashAuthors.size());
            if (UApp.instance.library.trashAuthors.size() > 0) {
                trashCount += " (" + trashFolder.pendingCount + ")";
            }
            return trashCount + " / " + (limitBySelection ? this.extraItems.size() : trashFolder.total);
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 10060) {
                if (resultCode != -1 || data == null) {
                    return;
                }
                Uri treeUri = data.getData();
                if (treeUri == null) {
                    return;
                }
                treeUri.toString();
                String documentId = DocumentsContract.getTreeDocumentId(treeUri);
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                DocumentEntry entry = new DocumentEntry(this, docUri);
                importMaps(null, entry);
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 10018) {
                if (resultCode != -1 || data == null || AtomicHelperBase.dialogView == null) {
                    return;
                }
                Uri dataUri = data.getData();
                if (dataUri == null) {
                    return;
                }
                dataUri.toString();
                Integer zeroCount = 0;
                if (AtomicHelperBase.dialogView == null) {
                    return;
                }
                try {
                    InputStream imageStreamA = this.getContentResolver().openInputStream(dataUri);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opts.inDither = false;
                    opts.inSampleSize = 1;
                    opts.inScaled = false;
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStreamA, null, opts);
                    imageStreamA.close();
                    String mimeType = opts.outMimeType;
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        CustomDialog.create(this,
                                AtomicHelperBase.buildSupportedFormatsText(this, true), 0);
                        return;
                    }
                    if (mimeType != null) {
                        String[] supportedFormats = AtomicHelperBase.supportedMimeTypes;
                        boolean isSupported = false;
                        for (int i = 0; i < 3; i++) {
                            if (StringUtil.equalsOrBothEmpty(supportedFormats[i], opts.outMimeType)) {
                                isSupported = true;
                                break;
                            }
                        }
                        if (!isSupported) {
                            CustomDialog.create(this,
                                    AtomicHelperBase.buildSupportedFormatsText(this, true), 0);
                            return;
                        }
                    }
                    if (opts.outWidth > 80 || opts.outHeight > 80) {
                        CustomDialog.create(this, AtomicHelperBase.getMaxSizeText(this), 0);
                        return;
                    }
                    InputStream imageStreamB = this.getContentResolver().openInputStream(dataUri);
                    opts.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeStream(imageStreamB, null, opts);
                    imageStreamB.close();
                    if (decoded == null) {
                        CustomDialog.create(this, this.getString(R.string.load_failed), 0);
                        return;
                    }
                    int w = decoded.getWidth();
                    int h = decoded.getHeight();
                    int size4 = w * h;
                    if (w <= 0 || h <= 0 || w > 80 || h > 80) {
                        decoded.recycle();
                        CustomDialog.create(this, AtomicHelperBase.getMaxSizeText(this), 0);
                        return;
                    }
                    int[] pixels = new int[size4];
                    decoded.getPixels(pixels, 0, w, 0, 0, w, h);
                    TreeMap<Integer, Integer> pixelMap = new TreeMap<Integer, Integer>();
                    int maxColors = PuzzleColors.countColors(pixels, pixelMap, false, false, false);
                    boolean hadWhite = false;
                    // Near-white colours are merged into the white background
                    Iterator<Map.Entry<Integer, Integer>> iter = pixelMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        int cVal = iter.next().getKey();
                        int red = cVal >>> 16 & 255;
                        int green = cVal >>> 8 & 255;
                        int blue = cVal & 255;
                        if (red >= 240 && green >= 240 && blue >= 240) {
                            for (int pi = 0; pi < size4; ++pi) {
                                if (pixels[pi] != cVal) continue;
                                pixels[pi] = -1;
                            }
                            hadWhite = true;
                            iter.remove();
                        }
                    }
                    if (hadWhite) {
                        pixelMap.put(-1, zeroCount);
                    }
                    if (pixelMap.size() <= 1) {
                        CustomDialog.create(this, PuzzleColors.maxColorsMessage(true), 0);
                        return;
                    }
                    boolean isColor = !(pixelMap.size() == 2 && hadWhite);
                    AtomicHelperBase.dirty = isColor;
                    if (isColor) {
                        PuzzleColors.checkColorLimit(pixelMap, maxColors, true, false, true);
                    } else {
                        Integer firstKey = pixelMap.firstKey();
                        int firstColor = firstKey;
                        for (int pi = 0; pi < size4; ++pi) {
                            if (pixels[pi] != firstColor) continue;
                            pixels[pi] = -16777216;
                        }
                        pixelMap.remove(firstKey);
                        pixelMap.put(-16777216, zeroCount);
                    }
                    NumberPickerSpinner widthInput = AtomicHelperBase.dialogView.findViewById(R.id.numWidth);
                    NumberPickerSpinner heightInput = AtomicHelperBase.dialogView.findViewById(R.id.numHeight);
                    View cbBlackWhite = AtomicHelperBase.dialogView.findViewById(R.id.chkBlackWhite);
                    View cbColored = AtomicHelperBase.dialogView.findViewById(R.id.chkColored);
                    View tapBlackWhite = AtomicHelperBase.dialogView.findViewById(R.id.tapBlackWhite);
                    View tapColored = AtomicHelperBase.dialogView.findViewById(R.id.tapColored);
                    AtomicHelperBase.dialogOpen = false;
                    widthInput.setValue(w);
                    heightInput.setValue(h);
                    boolean isColorFlag = AtomicHelperBase.dirty;
                    cbBlackWhite.setSelected(!isColorFlag);
                    cbColored.setSelected(isColorFlag);
                    widthInput.setEnabled(false);
                    heightInput.setEnabled(false);
                    cbBlackWhite.setEnabled(false);
                    cbColored.setEnabled(false);
                    tapBlackWhite.setEnabled(false);
                    tapColored.setEnabled(false);
                    AtomicHelperBase.previewBitmap = decoded;
                    AtomicHelperBase.cachedPixels = pixels;
                    AtomicHelperBase.importing = true;
                    ImageView preview = AtomicHelperBase.dialogView.findViewById(R.id.imgImported);
                    preview.setImageBitmap(decoded);
                    preview.setVisibility(View.VISIBLE);
                    UApp.instance.putPrefBool("IMPORT_GUIDE_SHOWN", true);
                } catch (Exception ex) {
                    CustomDialog.create(this, ex.getMessage(), 0);
                }
            } else if (requestCode == 10017) {
                if (resultCode != -1 || data == null) {
                    return;
                }
                File tmpFile = new File(this.getExternalCacheDir(), "tmp_import.png");
                if (!tmpFile.exists()) {
                    UApp.showMessage(this, "Import failed, please try other app to pick image", true);
                    return;
                }
                if (AtomicHelperBase.dialogView != null) {
                    Bitmap decoded = AtomicHelperBase.decodeScaledBitmap(tmpFile, null, null, 256, 256);
                    if (decoded != null) {
                        decoded.getWidth();
                        decoded.getHeight();
                        AtomicHelperBase.previewBitmap = decoded;
                        AtomicHelperBase.importing = false;
                        ImageView preview = AtomicHelperBase.dialogView.findViewById(R.id.imgImported);
                        preview.setImageBitmap(decoded);
                        preview.setVisibility(View.VISIBLE);
                    }
                }
                tmpFile.delete();
            }
        }

        public final int getFixedItemsCount() {
            return this.isNewState() ? (this.continueMap != null ? 1 : 0) + 5
                    : (this.sortMode == 8 && UApp.instance.library.catByName.size() > 1 ? 1 : 0);
        }

        @Override
        public final void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
            BaseActivity.applyWindowSettings(this, -1);
            this.updateTitleAndIcon();
        }
    public static int pendingPage = -1;
    public static String currentFilter;
    public static String currentFolder;
    public boolean needsScroll;
    public boolean showSymbols;
    public boolean hasPendingUpdate;
    public String queryText;
    public int selectedIndex;
    public int busyCount;
    public DecorDrawable backgroundDrawable;
    public final MapActionClickListener headerClickListener = new MapActionClickListener(this, 11);
    public final MapActionClickListener cancelListener = new MapActionClickListener(this, 0);
    public final ArrayList pageItems = new ArrayList();

    @Override
    public final void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        BaseActivity.applyScreenSettings(this, 0);
        onSyncStateChanged();
        updateActionModeTitle();

        if (showErrorIfAny()) {
            return;
        }

        this.allowDelete = UApp.instance.getBoolPref("MAPS_XRAYS", false);
        this.active = UApp.instance.getBoolPref("FILTER_PINNED", false);

        int v = UApp.instance.getIntPref(1, "TOP100_TYPE");
        this.hintCount = v;
        this.filterMode = UApp.instance.getIntPref(0, "TOP100_TYPE_SUB");

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View footer = inflater.inflate(R.layout.appbar_progr, null);
        this.footerView = footer;
        this.progressBar = (ProgrBarCircle) footer.findViewById(R.id.progr);
        this.progressBar.setMode(0);
        this.loadingView = this.footerView.findViewById(R.id.imgMenuInProgrMiddle);
        this.buttonBar = this.footerView.findViewById(R.id.imgMenuInProgrSide);

        setupActionBar(R.layout.activity_maps,
                true, true, false, true, 0,
                false, new DelegatingHolder(16, this));

        this.headerView = findViewById(R.id.root);

        if (bundle != null) {
            this.queryText = bundle.getString("com.mimeno.jcross.saveinst_vpath");
            if (!CommonUtils.isNullOrEmpty(this.queryText)) {
                this.actionVisible = true;
            }
            UApp.instance.removePref("started_puzzle");
            return;
        } else {
            // reopen a puzzle that was started before the activity was recreated
            String started = UApp.instance.getStringPref("started_puzzle", null);
            if (CommonUtils.isNullOrEmpty(started)) {
                return;
            }

            BaseGame g = UApp.instance.library.findPuzzle(started);
            if (g != null) {
                if (g.isSpecial()) {
                    this.hasPendingUpdate = true;
                    this.dimmed = true;
                    startPuzzleActivity(g, false, false);
                    return;
                }
            }
            return;
        }

    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
        NetTask netTask = this.dwlListTask;
        if (netTask != null) {
            netTask.cancel();
            this.dwlListTask = null;
            int count = this.activeLoads;
            if (count != 0) {
                this.activeLoads = count - 1;
                if (count - 1 == 0) {
                    ImageView spinner = this.avatarView;
                    if (spinner != null) {
                        spinner.clearAnimation();
                        this.avatarView.setVisibility(View.GONE);
                    }
                }
            }
        }
        this.allPuzzles.clear();
        this.lastSelected = null;
        NetTask dialogNetTask = this.dialogTask;
        if (dialogNetTask != null) {
            dialogNetTask.cancel();
            this.dialogTask = null;
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                this.progressDialog = null;
            }
        }
        super.onDestroy();
    }

    public void onEdMapCtx(View v) {
        if (this.loading) {
            return;
        }
        Object tag = v.getTag();
        if (!(tag instanceof BaseGame)) {
            return;
        }
        UserResourceEntry ge = (UserResourceEntry) tag;
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View root = inflater.inflate(R.layout.menu_ed_map, null);
        BaseActivity.enableSoundFxReqByPref(root);

        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(root);

        TextView btnEdit = (TextView) root.findViewById(R.id.edit);
        TextView btnRename = (TextView) root.findViewById(R.id.rename);
        if (ge.isSolvable()) {
            BaseActivity.disableView(btnEdit);
            BaseActivity.disableView(btnRename);
        } else {
            btnEdit.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 1));
            btnRename.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 2));
        }

        TextView btnPublish = root.findViewById(R.id.publish);

        if (ge.isCompleted()) {
            BaseActivity.disableView(btnPublish);
        } else {
            btnPublish.setOnTouchListener(new TouchFeedbackListener());
            btnPublish.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 3));
        }

        root.findViewById(R.id.share)
                .setOnClickListener(new PuzzleActionListener(this, dialog, ge, 4));

        root.findViewById(R.id.delete)
                .setOnClickListener(new PuzzleActionListener(this, dialog, ge, 0));

        dialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] keys, int[] grantResults) {
        if (requestCode == 30001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // storage access granted: open the file browser dialog
                    FileBrowserState fb = new FileBrowserState(this);
                    String ok = getString(R.string.Ok);
                    fb.showOkButton = true;
                    if (ok != null) {
                        fb.okText = ok;
                    }
                    fb.onSelect = new BrowserButtonListener(fb, 25);
                    fb.prepare();
                    fb.dialog = new CustomDialog(this);
                    LayoutInflater inf = (LayoutInflater) getSystemService("layout_inflater");
                    fb.view = inf.inflate(R.layout.dlg_file_browser, null);
                    fb.dialog.contentView.setMinimumHeight((int) getResources().getDimension(R.dimen.big_dlg_min_height));
                    ListView list = (ListView) fb.view.findViewById(R.id.list);
                    fb.listView = list;
                    list.setAdapter(fb.listAdapter);
                    fb.pathView = (TextView) fb.view.findViewById(R.id.txtPath);
                    fb.hintView = (TextView) fb.view.findViewById(R.id.txtHint);
                    fb.dialog.addButtonRes(R.string.Cancel, null);
                    if (fb.showOkButton) {
                        fb.okButton = fb.dialog.addButton(fb.okText, 0, true, new BrowserButtonListener(fb, 1));
                    }
                    TextView t = fb.pathView;
                    String p = fb.currentPath;
                    if (p == null) {
                        p = "/";
                    }
                    t.setText(p);
                    fb.refresh();
                    fb.dialog.setContent(1, fb.view, false);
                    fb.dialog.show(true);
                    return;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.loading = false;
        UApp.instance.activityTracker.onActivityResumed();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String path = this.continuePath;
        if (path == null) {
            path = buildPageUrl(null);
        }
        if (!CommonUtils.isNullOrEmpty(path)) {
            outState.putString("com.mimeno.jcross.saveinst_vpath", path);
        }
    }

    @Override
    public final void onStart() {
        String buf;
        super.onStart();

        BaseActivity.applyScreenSettings(this, 0);
        onSyncStateChanged();
        updateActionModeTitle();

        Window wnd = getWindow();
        BaseActivity.setupWindow(wnd);

        if (this.hasPendingUpdate) {
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.density = dm.density;
        this.columnCount = UApp.instance.getIntPref(UApp.instance.getScreenWidthDp() >= 360 ? 3 : 0, "MAP_PREVIEW_TYPE");

        this.colorOn = UApp.instance.getBoolPref("MAPS_SMALL_FONT_STD", false);

        this.colorOff = UApp.instance.getBoolPref("MAPS_SMALL_FONT", !UApp.instance.isTablet());

        this.showNames = UApp.instance.getBoolPref("show_names", false);
        this.showTags = UApp.instance.getBoolPref("show_tags", true);
        this.showSymbols = UApp.instance.getBoolPref("SHOW_SYMBOLS", true);

        this.editMode = UApp.instance.getBoolPref("maps_editmode", true);

        int tidx = CommonUtils.clampInt(UApp.instance.getListPref(1, "MAPS_LIST_THEME"), 0, 5);
        this.themeIndex = tidx;

        this.continueMap = null;
        String contPuzzle = UApp.instance.getStringPref("CONTINUE_PUZZLE", null);
        if (!CommonUtils.isNullOrEmpty(contPuzzle)) {
            BaseGame puzzle = UApp.instance.library.findPuzzle(contPuzzle);
            if (puzzle != null) {
                if (puzzle.getProfile() != null) {
                    if (!puzzle.isMulti()) {
                        this.continueMap = puzzle;
                    }
                }
            }
        }
        boolean firstTime = (this.adapter == null);
        if (firstTime) {
            // first start: bind the views and the list adapter

            View bottomBar = findViewById(R.id.bottomDlgHolder);
            this.emptyView = bottomBar;

            float scale = 0.6f * this.density;
            int resId = getIconResId();
            ThemeStyle[] themes = themeStyles;
            int color = themes[this.themeIndex].tintColor;

            DecorDrawable drawable = new DecorDrawable(
                    this,
                    R.drawable.linen3,
                    null,
                    scale,
                    resId,
                    color);
            this.backgroundDrawable = drawable;
            drawable.setAlphaValue(themes[this.themeIndex].alpha);

            this.emptyView.setBackgroundDrawable(drawable);

            this.titleView = (TextView) findViewById(R.id.textNSolved);
            this.titleView.setTypeface(UApp.instance.fonts[2].getTypeface(this));

            this.accountText = (TextView) findViewById(R.id.textLoggedIn);
            this.authorBar = findViewById(R.id.textLoggedInHolder);

            this.allTimeButton = (TextView) findViewById(R.id.btnTopAllTime);
            this.countView = (TextView) findViewById(R.id.btnTopWeek);
            this.checkView = (TextView) findViewById(R.id.btnTopNew);
            this.filterBwButton = findViewById(R.id.btnFilterBW);
            this.filterColorButton = findViewById(R.id.btnFilterColor);
            this.filterIcon = (ImageView) findViewById(R.id.imgPinnedFilter);
            this.bookmarkIcon = (ImageView) findViewById(R.id.imgBookmark);
            this.avatarView = (ImageView) findViewById(R.id.imgWait);

            setBarDrawable(this.countView, R.drawable.ic_top100_week, true);
            setBarDrawable(this.checkView, R.drawable.ic_top100_new, true);

            this.accountText.setOnClickListener(new MapActionClickListener(this, 6));
            onSyncStateChanged();

            this.bookmarkIcon.setOnClickListener(new MapActionClickListener(this, 7));

            this.adapter = new MapAdapter(this);
            this.listView = (CorrectListView) findViewById(R.id.list);
            this.dragListView = (DragSortListView) findViewById(R.id.draglist);
            this.gridView = (CorrectGridView) findViewById(R.id.grid);

            this.topScroll = (SmoothScrollView) findViewById(R.id.fast_scroll_list);
            this.dragScroller = (SmoothScrollView) findViewById(R.id.fast_scroll_draglist);
            this.bottomScroll = (SmoothScrollView) findViewById(R.id.fast_scroll_grid);

            this.listView.setItemsCanFocus(true);
            this.dragListView.setItemsCanFocus(true);

            updateGridSpacing();

            this.listView2 = this.dragListView;
            this.listController = this.dragListView;

            this.dragListView.setAdapter(this.adapter);

            this.activeFastScroll = this.dragScroller;
            this.activeFastScroll.bind(this.listView2, this.adapter);

            boolean queued = false;
            String restoredPath;

            if (this.actionVisible) {
                queued = handleUrlPath(3, this.queryText);
            } else if (this.dimmed) {
                restoredPath = UApp.instance.getStringPref("started_puzzle_path", null);
                queued = handleUrlPath(3, restoredPath);
            } else if (MA.pendingPage == -1) {
                queued = false;
            } else {
                int pending = MA.pendingPage;
                navigateTo(pending, null, 3);
                queued = true;
            }

            if (!queued) {
                navigateTo(23, null, 3);
            }

            this.headerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutObserver(3, this));

        } else {

            boolean skip = true;
            if (this.continuePath != null) {
                skip = !handleUrlPath(4, this.continuePath);
            }

            if (skip) {
                refreshList();
                requestDownloadList(3600000, false);
            }
            updateActionVisibility();

            this.backgroundDrawable.reloadBitmaps(this);

            this.adapter.readDimensions();
            this.adapter.notifyDataSetChanged();
            this.emptyView.invalidate();
        }

        SelectionActions.instance.addListener(this);

        refreshBackground();

        updateTitleAndIcon();
        updateProgressAndCount();

        BaseActivity.enableSoundFxReqByPref(this.headerView);

        if (Achievements.solvedTotal >= 20) {
            UApp.instance.onManySolved();
        }

        if (!CommonUtils.isNullOrEmpty(MA.currentFilter)) {
            buf = MA.currentFilter;
            if (DwlCategory.current.findCell(buf) != null) {
                this.pendingPuzzleName = buf;
                navigateTo(15, null, 4);
            }
        } else if (!CommonUtils.isNullOrEmpty(MA.currentFolder)) {
            buf = MA.currentFolder;

            openSearch(4, buf);
        } else if (MA.needsRefresh) {
            GuildScreen.sShowingTip = true;
            DismissActionListener dl = new DismissActionListener(15, this);

            // at most one request per second
            if (SystemClock.elapsedRealtime() >= GuildScreen.sLastCheckTime + 1000L) {
                GuildScreen.sLastCheckTime = SystemClock.elapsedRealtime();
                ClickListener folderCb = this.folderClickListener;
                DelegatingAdapter a2 = this.callbackA;
                MultiRoleAdapter adapter = this.callbackB;
                HttpTask httpT = new HttpTask(
                        this, dl, folderCb, null, a2, adapter, 1);
                GuildScreen.levelUp(this, httpT);
            }
        }

        MA.currentFilter = null;
        MA.currentFolder = null;
        MA.needsRefresh = false;

        this.headerView.post(new ClickListener(this, 2));

        this.continuePath = null;
        MA.pendingPage = -1;
        if (this.appBar != null) {
            updateMenuState();
        }

        refreshContent();

    }

    @Override
    public final void onStop() {
        this.expandedIds.clear();
        SelectionActions.instance.removeListener(this);
        this.lastSelected = null;
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.progressDialog = null;
        }
        this.hasPendingUpdate = false;
        if (this.isLoading) {
            this.scrollPosition++;
            this.isLoading = false;
        }
        DecorDrawable d = this.backgroundDrawable;
        if (d != null) {
            d.shader = null;
            if (d.bitmap != null) {
                d.bitmap.recycle();
                d.bitmap = null;
            }
            if (d.decorBitmap != null) {
                d.decorBitmap.recycle();
                d.decorBitmap = null;
            }
        }
        super.onStop();
    }

    @Override
    public final void onFullscreenChanged(boolean addPadding) {
        if (Build.VERSION.SDK_INT >= 35) {
            return;
        }
        this.headerView.findViewById(R.id.bottomPadHolder).setPadding(0, 0, 0,
                (int) getResources().getDimension(
                        addPadding ? R.dimen.bar_bottom_sz_compact : R.dimen.bar_bottom_sz));
    }

    public final int getItemCount() {

        if (isListMode()) {
            if (!isNewState()) {
                return this.dataList.size() + 2;
            } else {
                int base = 1;
                if (this.continueMap != null) {
                    base = 2;
                }
                return base + 4 + UApp.instance.library.bookmarks.size();
            }
        }
        if (!isOfflineSource()) {
            int count = this.clueSet.cells.size();
            ArrayList items = this.clueSet.entries;
            return (items != null ? items.size() : 0) + count;
        } else if (this.sortMode == 27) {
            return this.folderSpecs[10].total == 0 ? 13 : 14;
        } else if (this.sortMode == 4) {
            return 50;
        } else if (this.sortMode == 3) {
            return 33;
        } else if (this.sortMode == 5) {
            return this.allGroups.size();
        } else {
            int extra = 0;
            if (this.sortMode == 8) {
                int base = UApp.instance.library.favAuthors.size();
                if (UApp.instance.library.favAuthors.size() > 1) {
                    extra = 1;
                }
                return base + extra;
            }
            if (this.sortMode == 13) {
                return UApp.instance.library.trashAuthors.size() + this.extraItems.size();
            }
            return this.extraItems.size();
        }
    }

    public final void updateRecentCommentsAction() {
        boolean isOffline = isOfflineSource();
        setBarButtonVisible(R.id.action_recent_comments,
                isOffline && isHiddenState() && this.sortMode != 5, isOffline);
        if (!isOffline) {
            return;
        }
        int saved = UApp.instance.getIntPref(0, "LAST_COMMENT_NOTIFY");
        int read = UApp.instance.getIntPref(0, "LAST_COMMENT_READEN");
        int iconRes = (saved > read) ? R.drawable.ic_chat_marked : R.drawable.ic_chat_white;
        setBarIcon(R.id.action_recent_comments, iconRes);
    }

    public static final int REQUEST_PICK_FOLDER = 10060;

    public LoadState loadState;
    public PuzzleStore puzzleStore;
    public boolean paused;
    public boolean creatingPuzzle;
    public NetTask downloadTask;
    public boolean firstLoad;
    public int loadedCount;
    public final ArrayList items = new ArrayList();

    @Override
    public final void onMenuItemSelected(int itemId) {
        if (itemId == R.id.action_refresh) {
            reloadList(10000, true);
            UApp.instance.logEvent("open_refresh");
        } else if (itemId == R.id.action_preview_type) {
            View view = ((LayoutInflater) getSystemService("layout_inflater"))
                    .inflate(R.layout.dlg_preview_type, null);
            BaseActivity.enableSoundFxReqByPref(view);
            Dialog dialog = new Dialog(this);
            CustomDialog.setupWindow(dialog, true, true);
            dialog.setContentView(view);
            View txtSmall = view.findViewById(R.id.txtSmall);
            View txtMedium = view.findViewById(R.id.txtMedium);
            View txtBig = view.findViewById(R.id.txtBig);
            View txtHuge = view.findViewById(R.id.txtHuge);
            View tapSmallFont = view.findViewById(R.id.tapSmallFont);
            View tapShowNames = view.findViewById(R.id.tapShowNames);
            View tapShowSymbols = view.findViewById(R.id.tapShowSymbols);
            View tapShowTags = view.findViewById(R.id.tapShowTags);
            View imgSmall = view.findViewById(R.id.imgSmall);
            View imgMedium = view.findViewById(R.id.imgMedium);
            View imgBig = view.findViewById(R.id.imgBig);
            View imgHuge = view.findViewById(R.id.imgHuge);
            View imgMediumGrid = view.findViewById(R.id.imgMediumGrid);
            View imgBigGrid = view.findViewById(R.id.imgBigGrid);
            View imgSmallFont = view.findViewById(R.id.imgSmallFont);
            View imgShowNames = view.findViewById(R.id.imgShowNames);
            View imgShowSymbols = view.findViewById(R.id.imgShowSymbols);
            View imgShowTags = view.findViewById(R.id.imgShowTags);
            // these categories keep their own small-font flag
            boolean green = currentFilterIndex == 24 || currentFilterIndex == 29 || currentFilterIndex == 30;
            imgSmall.setSelected(columnCount == 0);
            imgMedium.setSelected(columnCount == 3);
            imgBig.setSelected(columnCount == 1);
            imgHuge.setSelected(columnCount == 2);
            imgMediumGrid.setSelected(columnCount == 5);
            imgBigGrid.setSelected(columnCount == 6);
            imgSmallFont.setSelected(green ? colorOn : colorOff);
            imgShowNames.setSelected(showNames);
            imgShowTags.setSelected(showTags);
            imgShowSymbols.setSelected(showSymbols);
            PreviewTypeClickListener previewListener = new PreviewTypeClickListener(this, dialog, imgMediumGrid,
                    imgBigGrid, imgMedium, imgBig, imgHuge, txtHuge, imgSmall, txtSmall, txtMedium);
            imgSmall.setOnClickListener(previewListener);
            imgMedium.setOnClickListener(previewListener);
            imgBig.setOnClickListener(previewListener);
            imgHuge.setOnClickListener(previewListener);
            imgMediumGrid.setOnClickListener(previewListener);
            imgBigGrid.setOnClickListener(previewListener);
            txtSmall.setOnClickListener(previewListener);
            txtMedium.setOnClickListener(previewListener);
            txtBig.setOnClickListener(previewListener);
            txtHuge.setOnClickListener(previewListener);
            if (listView2 == gridView) {
                tapSmallFont.setVisibility(View.GONE);
                tapShowTags.setVisibility(View.GONE);
            } else {
                tapSmallFont.setOnClickListener(new SmallFontClickListener(this, green, imgSmallFont));
            }
            tapShowNames.setOnClickListener(new ToggleClickListener(this, imgShowNames, 0));
            tapShowTags.setOnClickListener(new ToggleClickListener(this, imgShowTags, 1));
            tapShowSymbols.setOnClickListener(new ToggleClickListener(this, imgShowSymbols, 2));
            // DismissActionListener is told when the dialog closes.
            dialog.setOnDismissListener(new DismissActionListener(24, this));
            dialog.show();
            UApp.instance.logEvent("open_previewtype");
        } else if (itemId == R.id.action_filter) {
            if (isListReady()) {
                boolean green = currentFilterIndex == 2;
                TextView[] tagViews = new TextView[6];
                View view = ((LayoutInflater) getSystemService("layout_inflater"))
                        .inflate(R.layout.dlg_filter, null);
                EditText editName = (EditText) view.findViewById(R.id.editName);
                EditText editAuthor = (EditText) view.findViewById(R.id.editAuthor);
                editName.setHint(getString(R.string.puzzle_name) + ", #id, [#id]");
                UApp.setupEditText(editName);
                UApp.setupEditText(editAuthor);
                SimpleSpinner sizePreset = (SimpleSpinner) view.findViewById(R.id.spinnerSizePreset);
                NumberPickerSpinner numWidth = (NumberPickerSpinner) view.findViewById(R.id.numWidth);
                NumberPickerSpinner numHeight = (NumberPickerSpinner) view.findViewById(R.id.numHeight);
                ImageView chkSides = (ImageView) view.findViewById(R.id.chkSides);
                View chkX5 = view.findViewById(R.id.chkX5);
                View chkBlackWhite = view.findViewById(R.id.chkBlackWhite);
                View chkColored = view.findViewById(R.id.chkColored);
                View chkLowRated = view.findViewById(R.id.chkLowRated);
                View chkNotLoaded = view.findViewById(R.id.chkNotLoaded);
                View chkNotStarted = view.findViewById(R.id.chkNotStarted);
                View chkStarted = view.findViewById(R.id.chkStarted);
                View chkSolved = view.findViewById(R.id.chkSolved);
                View chkSlNotMarked = view.findViewById(R.id.chkSL_NotMarked);
                View chkSlTrue = view.findViewById(R.id.chkSL_True);
                View chkSlColoringFew = view.findViewById(R.id.chkSL_ColoringFew);
                View chkSlColoringLot = view.findViewById(R.id.chkSL_ColoringLot);
                View chkSlSymmetry = view.findViewById(R.id.chkSL_Symmetry);
                View chkSlMosaic = view.findViewById(R.id.chkSL_Mosaic);
                View chkSlContradict = view.findViewById(R.id.chkSL_Contradict);
                View chkSlBacktrack = view.findViewById(R.id.chkSL_Backtrack);
                View chkColorBk = view.findViewById(R.id.chkColorBk);
                RatingBar rating1 = (RatingBar) view.findViewById(R.id.rating1);
                RatingBar rating2 = (RatingBar) view.findViewById(R.id.rating2);
                RatingBar rating3 = (RatingBar) view.findViewById(R.id.rating3);
                TextView txtR1range = (TextView) view.findViewById(R.id.txtR1range);
                TextView txtR2range = (TextView) view.findViewById(R.id.txtR2range);
                TextView txtR3range = (TextView) view.findViewById(R.id.txtR3range);
                RatingBar colorsBar = (RatingBar) view.findViewById(R.id.colorsBar);
                TextView textColors = (TextView) view.findViewById(R.id.textColors);
                TextView txtColorsRange = (TextView) view.findViewById(R.id.txtColorsRange);
                colorsBar.setStars(10);
                View btnTagsInclude = view.findViewById(R.id.btnTagsInclude);
                View btnTagsExclude = view.findViewById(R.id.btnTagsExclude);
                View btnAddTag = view.findViewById(R.id.btnAddTag);
                tagViews[0] = (TextView) view.findViewById(R.id.tag1);
                tagViews[1] = (TextView) view.findViewById(R.id.tag2);
                tagViews[2] = (TextView) view.findViewById(R.id.tag3);
                tagViews[3] = (TextView) view.findViewById(R.id.tag4);
                tagViews[4] = (TextView) view.findViewById(R.id.tag5);
                tagViews[5] = (TextView) view.findViewById(R.id.tag6);
                // reserve room for the widest range texts
                Rect rect = new Rect();
                Paint paint = new Paint();
                paint.setTextSize(txtR1range.getTextSize());
                paint.getTextBounds("\u22654.0", 0, 4, rect);
                txtR1range.setMinWidth(rect.width() + 5);
                txtR3range.setMinWidth(rect.width() + 5);
                paint.getTextBounds("4.0-5.0", 0, 7, rect);
                txtR2range.setMinWidth(rect.width() + 5);
                paint.getTextBounds("10-12", 0, 5, rect);
                txtColorsRange.setMinWidth(rect.width() + 5);
                sizePreset.setArray(getResources().getStringArray(R.array.sizePresets_list));
                // Pickers get their range before bindSettings below writes saved values into them.
                numWidth.resetRange();
                numHeight.resetRange();
                CategoryInfo[] categories = PuzzleLibrary.categories;
                // True for categories 0, 1, 19 and single-type categories, and for 18 unless the
                // subcategory's colorMode is -1. The && short-circuit reads
                // categories[currentPuzzleIndex] only when the filter is 18, so currentPuzzleIndex must be a
                // valid index then.
                boolean fixedColors = !(currentFilterIndex != 0 && currentFilterIndex != 1 && !isTopKind() && currentFilterIndex != 19
                        && (currentFilterIndex != 18 || categories[currentPuzzleIndex].colorMode == -1));
                boolean hideColors;
                // For category 19 with no entry, colors stay shown. On its own this flag hides
                // nothing; the colors row is hidden only when fixedColors is also true.
                if (currentFilterIndex == 0 || currentFilterIndex == 16 || (currentFilterIndex == 18 && categories[currentPuzzleIndex].colorMode == 0)) {
                    hideColors = true;
                } else if (currentFilterIndex == 19) {
                    MapEntry entry = currentEntry;
                    hideColors = entry != null && !entry.colored;
                } else {
                    hideColors = false;
                }
                FilterSettingsBinder binder = new FilterSettingsBinder(this, chkSides, editName, editAuthor, numWidth,
                        numHeight, sizePreset, chkX5, chkBlackWhite, chkColored, chkLowRated, chkNotLoaded,
                        chkNotStarted, chkStarted, chkSolved, chkSlNotMarked, chkSlTrue, chkSlColoringFew,
                        chkSlColoringLot, chkSlSymmetry, chkSlMosaic, chkSlContradict, chkSlBacktrack, chkColorBk,
                        rating1, rating2, rating3, txtR1range, txtR2range, txtR3range, colorsBar, txtColorsRange,
                        btnTagsInclude, btnTagsExclude, view, tagViews, btnAddTag, fixedColors, hideColors,
                        textColors, green);
                String saved = UApp.instance.getPref(green ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);
                FilterSettings settings = new FilterSettings(saved);
                binder.bindSettings(true, settings);
                rating1.setOnChangingListener(new RangeChangeListener(this, txtR1range, rating1, 0));
                rating2.setOnChangingListener(new RangeChangeListener(this, txtR2range, rating2, 1));
                rating3.setOnChangingListener(new RangeChangeListener(this, txtR3range, rating3, 2));
                colorsBar.setOnChangingListener(new RangeChangeListener(this, txtColorsRange, colorsBar, 3));
                btnTagsInclude.setOnClickListener(new ToggleRowListener(btnTagsInclude, btnTagsExclude, 0));
                btnTagsExclude.setOnClickListener(new ToggleRowListener(btnTagsInclude, btnTagsExclude, 1));
                btnAddTag.setOnClickListener(new MultiClickListener((Object) this, binder, view,
                        tagViews, btnAddTag, 5));
                for (int i = 0; i < 6; i++) {
                    tagViews[i].setOnClickListener(new TagClickListener(this, binder, i, view, tagViews, btnAddTag));
                }
                chkSides.setOnClickListener(new FilterBinderListener(binder, 0));
                FilterButtonListener filterListener = new FilterButtonListener(chkBlackWhite, chkColored, binder,
                        settings, chkNotStarted, chkStarted, chkSolved);
                chkX5.setOnClickListener(filterListener);
                chkBlackWhite.setOnClickListener(filterListener);
                chkColored.setOnClickListener(filterListener);
                chkLowRated.setOnClickListener(filterListener);
                chkNotLoaded.setOnClickListener(filterListener);
                chkNotStarted.setOnClickListener(filterListener);
                chkStarted.setOnClickListener(filterListener);
                chkSolved.setOnClickListener(filterListener);
                chkSlNotMarked.setOnClickListener(filterListener);
                chkSlTrue.setOnClickListener(filterListener);
                chkSlColoringFew.setOnClickListener(filterListener);
                chkSlColoringLot.setOnClickListener(filterListener);
                chkSlSymmetry.setOnClickListener(filterListener);
                chkSlMosaic.setOnClickListener(filterListener);
                chkSlContradict.setOnClickListener(filterListener);
                chkSlBacktrack.setOnClickListener(filterListener);
                chkColorBk.setOnClickListener(filterListener);
                if (currentFilterIndex == 20 || currentFilterIndex == 19) {
                    view.findViewById(R.id.authorHolder).setVisibility(View.GONE);
                }
                if (fixedColors) {
                    chkBlackWhite.setVisibility(View.GONE);
                    chkColored.setVisibility(View.GONE);
                    if (hideColors) {
                        view.findViewById(R.id.colorsHolder).setVisibility(View.GONE);
                    }
                }
                if ((!isOnlineSource() || currentFilterIndex == 4) && !isListMode()) {
                    if ((currentFilterIndex != 18 || !categories[currentPuzzleIndex].hasRatings) && currentFilterIndex != 20 && currentFilterIndex != 21
                            && currentFilterIndex != 10 && currentFilterIndex != 11 && currentFilterIndex != 2 && currentFilterIndex != 19) {
                        chkLowRated.setVisibility(View.GONE);
                    }
                }
                if (currentFilterIndex == 10 || currentFilterIndex == 11) {
                    chkNotStarted.setVisibility(View.GONE);
                    chkStarted.setVisibility(View.GONE);
                    chkSolved.setVisibility(View.GONE);
                }
                if (currentFilterIndex == 18 && categories[currentPuzzleIndex].logicType != 0) {
                    view.findViewById(R.id.SLholder).setVisibility(View.GONE);
                }
                if (currentFilterIndex == 18 && currentPuzzleIndex >= 33) {
                    view.findViewById(R.id.tagsAllowed).setVisibility(View.GONE);
                }
                view.findViewById(R.id.btnResetName).setOnClickListener(new ResetTextListener(editName, 0));
                view.findViewById(R.id.btnResetAuthor).setOnClickListener(new ResetTextListener(editAuthor, 1));
                sizePreset.setOnItemSelectedListener(new SpinnerLinkListener(numWidth, numHeight, 0));
                numWidth.setOnItemSelectedListener(new ItemSelectListener(numWidth, numHeight, sizePreset, 0));
                numHeight.setOnItemSelectedListener(new ItemSelectListener(numWidth, numHeight, sizePreset, 1));
                CustomDialog dialog = new CustomDialog(this);
                dialog.setContent(1, view, true);
                dialog.addButton(null, R.drawable.ic_help_blk, false, new MapActionClickListener(this, 8));
                dialog.addButton(null, R.drawable.ic_delete_blk, false, new FilterBinderListener(binder, 1));
                if (isInteractive() || isHiddenKind()) {
                    dialog.addButton(null, R.drawable.ic_pin_blk, true, new ActionClickListener(this, 27, binder));
                }
                DeferredTask3 applyTask = new DeferredTask3(this, binder, green, 1);
                dialog.addButton(null, R.drawable.ic_play_black, true, new RunTaskListener(10, applyTask));
                dialog.setOnDismissListener(new DismissHandler(this, binder, green));
                EnterKeyListener enterListener = new EnterKeyListener(applyTask, dialog, 1);
                editName.setOnEditorActionListener(enterListener);
                editAuthor.setOnEditorActionListener(enterListener);
                dialog.show(true);
                UApp.instance.logEvent("open_filter");
            }
        } else if (itemId == R.id.action_new_puzzle) {
            if (isOnlineSource() && userName != null && !creatingPuzzle) {
                AtomicHelperBase.showMapPropsDialog(this, null, null, new NewPuzzleCallback(18, this));
            }
        } else if (itemId == R.id.action_mode_edit) {
            editMode = !editMode;
            UApp.instance.setPref("maps_editmode", editMode);
            updateEditModeViews();
            adapter.notifyDataSetChanged();
        } else if (itemId == R.id.action_lamp_on) {
            allowDelete = !allowDelete;
            UApp.instance.setPref("MAPS_XRAYS", allowDelete);
            boolean lampVisible = isFlagged();
            setBarButtonVisible(R.id.action_lamp_on, lampVisible, lampVisible);
            if (lampVisible) {
                setBarIcon(R.id.action_lamp_on,
                        allowDelete ? R.drawable.ic_lamp_white_on : R.drawable.ic_lamp_white_off);
            }
            adapter.notifyDataSetChanged();
        } else if (itemId == R.id.action_sort) {
            // sortMode 5 is the series list. It is the only custom list that can be sorted, and it
            // uses its own layout.
            boolean series = sortMode == 5;
            if (isListReady() && (!isHiddenKind() || series)) {
                View view = ((LayoutInflater) getSystemService("layout_inflater"))
                        .inflate(series ? R.layout.dlg_sort_series : R.layout.dlg_sort, null);
                CustomDialog dialog = new CustomDialog(this);
                dialog.setContent(0, view, true);
                View[] options = new View[18];
                options[0] = view.findViewById(R.id.date1);
                options[1] = view.findViewById(R.id.date2);
                options[2] = view.findViewById(R.id.size1);
                options[3] = view.findViewById(R.id.size2);
                options[4] = view.findViewById(R.id.rating2);
                options[5] = view.findViewById(R.id.rating1);
                options[8] = view.findViewById(R.id.name1);
                options[9] = view.findViewById(R.id.name2);
                options[10] = view.findViewById(R.id.author1);
                options[11] = view.findViewById(R.id.author2);
                options[6] = view.findViewById(R.id.diff2);
                options[7] = view.findViewById(R.id.diff1);
                if (!series) {
                    options[14] = view.findViewById(R.id.fun2);
                    options[15] = view.findViewById(R.id.fun1);
                    options[16] = view.findViewById(R.id.sortId1);
                    options[17] = view.findViewById(R.id.sortId2);
                    options[12] = view.findViewById(R.id.random1);
                }
                View startedFirst1 = view.findViewById(R.id.startedFirst1);
                View startedFirst3 = view.findViewById(R.id.startedFirst3);
                int sortOrder = getSortOrder();
                // the flag bit marks "started first", the rest is the option index
                boolean startedFirst = (0x10000000 & sortOrder) != 0;
                int sortIndex = sortOrder & 0xefffffff;
                View selected = options[sortIndex];
                if (selected != null) {
                    selected.setSelected(true);
                }
                if (startedFirst) {
                    startedFirst1.setSelected(true);
                }
                AtomicBoolean changed = new AtomicBoolean(false);
                SortClickListener sortListener = new SortClickListener(this, changed, dialog, sortIndex, series,
                        startedFirst1, startedFirst);
                for (int i = 0; i < 18; i++) {
                    View option = options[i];
                    if (option != null) {
                        option.setTag(Integer.valueOf(i));
                        option.setOnClickListener(sortListener);
                    }
                }
                View date3 = view.findViewById(R.id.date3);
                date3.setTag(Integer.valueOf(1000));
                date3.setOnClickListener(sortListener);
                View size3 = view.findViewById(R.id.size3);
                size3.setTag(Integer.valueOf(1002));
                size3.setOnClickListener(sortListener);
                TextView rating3 = (TextView) view.findViewById(R.id.rating3);
                if (series) {
                    rating3.setText(getString(R.string.rating) + " / " + getString(R.string.Author));
                }
                rating3.setTag(Integer.valueOf(1004));
                rating3.setOnClickListener(sortListener);
                View name3 = view.findViewById(R.id.name3);
                name3.setTag(Integer.valueOf(1008));
                name3.setOnClickListener(sortListener);
                View author3 = view.findViewById(R.id.author3);
                author3.setTag(Integer.valueOf(1010));
                author3.setOnClickListener(sortListener);
                TextView diff3 = (TextView) view.findViewById(R.id.diff3);
                if (series) {
                    diff3.setText(getString(R.string.rating) + " / " + getString(R.string.number_of_episodes));
                }
                diff3.setTag(Integer.valueOf(1006));
                diff3.setOnClickListener(sortListener);
                if (!series) {
                    View fun3 = view.findViewById(R.id.fun3);
                    fun3.setTag(Integer.valueOf(1014));
                    fun3.setOnClickListener(sortListener);
                    View sortId3 = view.findViewById(R.id.sortId3);
                    sortId3.setTag(Integer.valueOf(1016));
                    sortId3.setOnClickListener(sortListener);
                    View random3 = view.findViewById(R.id.random3);
                    random3.setTag(Integer.valueOf(12));
                    random3.setOnClickListener(sortListener);
                }
                SortToggleListener startedFirstListener = new SortToggleListener(startedFirst1, 0);
                startedFirst1.setOnClickListener(startedFirstListener);
                startedFirst3.setOnClickListener(startedFirstListener);
                dialog.setOnDismissListener(new SortDismissListener(this, changed, startedFirst1, sortIndex, startedFirst));
                dialog.show(true);
                UApp.instance.logEvent(series ? "open_sort_series" : "open_sort");
            }
        } else if (itemId == R.id.action_help) {
            SpannableStringBuilder legend = new SpannableStringBuilder(getString(R.string.guide_legend));
            SpanTextUtils.applyMarkup(this, legend);
            CustomDialog.showText(this, legend, false, null, false, true, false, 0, null, false,
                    R.dimen.dlg_ext_w, true, false, false, null);
            UApp.instance.logEvent("open_legend");
        } else if (itemId == R.id.action_stats) {
            AppHelpers.showStatsDialog(this);
            UApp.instance.logEvent("open_stats_maps");
        } else if (itemId == R.id.action_guild) {
            DismissActionListener callback = new DismissActionListener(15, this);
            // ignore repeated taps within a second
            if (SystemClock.elapsedRealtime() >= GuildScreen.lastOpenTime + 1000L) {
                GuildScreen.lastOpenTime = SystemClock.elapsedRealtime();
                GuildScreen.open(this, new HttpTask(this, callback, folderClickListener, null,
                        callbackB, callbackA, 1));
            }
            UApp.instance.logEvent("open_guild_maps");
        } else if (itemId == R.id.action_recent_comments) {
            CommentsScreen.show(this, null, true, null, null, currentFilterIndex, callbackB, callbackA);
        } else if (itemId == R.id.action_open_user_puzzle) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_PICK_FOLDER);
            } catch (ActivityNotFoundException e) {
                UApp.showToast(this, "Folder picker is not installed.", false);
            } catch (Exception ignored) {
            }
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, PrefsActivity.class));
            UApp.instance.logEvent("open_prefs_maps");
        } else if (itemId == R.id.action_author_top100) {
            TraceHelper.showAuthorDialog(this, true, null, callbackA, callbackB, null, null);
        } else if (itemId == R.id.action_buy_vip) {
            UApp.openBuyVip(this);
        }
    }
	public boolean pendingUpdate;
	public boolean showNamesAsked;
	public int savedIndex;
	public NetTask listTask;
	public boolean isNewState;
	public boolean hintsShown;
	public boolean isNewState2;
	public boolean filterChanged;
	public int themeVariant;
	public TextView titleText;
	public TextView subtitleText;
	public TextView countText;
	public TextView statusText;
	public final Stack<HistoryEntry> navigationStack = new Stack<>();
	public int filterMode2 = 0;
	public final MapActionClickListener titleClickListener = new MapActionClickListener(this, 12);
	public final ToggleClickHandler longClickHandler = new ToggleClickHandler(this, 0);
	public final ArrayList mapEntries = new ArrayList();

	public final void refreshBackground() {
		boolean parametersChanged = false;
		DecorDrawable back = backgroundDrawable;
		
		{ // decor
			int decorId = getIconResId();
			if (back.decorResId != decorId) {
				parametersChanged = true;
				back.decorResId = decorId;
				if (back.decorBitmap != null) {
					back.decorBitmap.recycle();
					back.decorBitmap = null;
				}
				if (back.decorResId != 0)
					back.decorBitmap = BitmapFactory.decodeResource(getResources(), back.decorResId, null);;
			}
		}
		
		parametersChanged |= back.setTintColor(themeStyles[themeIndex].tintColor);
		parametersChanged |= back.setAlphaValue(themeStyles[themeIndex].alpha);
		
		if (parametersChanged) {
			emptyView.invalidate();
		}
	}
	
	
    @Override
	public final void onAppBarCreated() {
        addBarButton(R.id.action_new_puzzle, R.drawable.ic_plus, R.string.action_new_puzzle);
        addBarButton(R.id.action_mode_edit, R.drawable.ic_mode_edit, R.string.edit);
        
        updateActionModeTitle();
        
        actionModeView = addBarButton(R.id.action_filter, R.drawable.ic_filter, R.string.filter);

        addBarButton(R.id.action_sort, R.drawable.ic_sort, R.string.sort);
        
        addBarButton(R.id.action_help, R.drawable.ic_legend, R.string.action_help);
        
        addBarButton(R.id.action_preview_type, R.drawable.ic_preview_smallest, R.string.category_view);
        
        addBarButton(R.id.action_lamp_on, R.drawable.ic_lamp_white_on, R.string.XRays);
        addBarButton(R.id.action_recent_comments, R.drawable.ic_chat_white, R.string.recent_comments);

        View refreshButton = addBarButton(R.id.action_refresh, R.drawable.ic_refresh, R.string.action_refresh);
        
	    addActionItem(R.id.action_author_top100, R.drawable.ic_author_gold, R.string.bestAuthors, false, false, true);
        
        addBarButton(R.id.action_stats, R.drawable.ic_trophy_ab, R.string.achievements);
        
        addActionItem(R.id.action_guild, R.drawable.ic_guild_appbar, R.string.adventurers_guild, true, true, true);
        
        // Import button
        addBarButton(R.id.action_open_user_puzzle, R.drawable.ic_folder_ab, R.string.Import);
        
		addActionItem(R.id.action_buy_vip, R.drawable.itm_maneki_neko, R.string.vip_dlg_title, true, false, false);
		
        addActionItem(R.id.action_settings, R.drawable.ic_settings, R.string.action_settings, false, false, true);
        
        // add the extra button to the action bar
        int wFill = (int) getResources().getDimension(R.dimen.act_bar_btn_w);
        ViewGroup container = appBar;
        if (container != null) {
			container.addView(footerView, new LinearLayout.LayoutParams(wFill, - 1));
        }
        footerView.setOnClickListener(new MapActionClickListener(this, 5));
        
        // special long click handlers
        refreshButton.setOnLongClickListener(new ToggleClickHandler(this, 2));

		updateMenuState();
    }

    /**
     * An entry of the overflow menu: a view of the app bar that the bar never shows; the menu button's popup
     * (MapActionClickListener case 5) lists it while it is available (setBarButtonVisible's enabled flag).
     * What the second flag (set for the guild only) chose has no source; the entry is listed either way.
     */
    public final ProgressController addActionItem(int id, int iconRes, int textRes, boolean shrinkIcon, boolean unused, boolean available) {
        ProgressController item = new ProgressController(this);
        item.setId(id);
        item.iconRes = iconRes;
        item.textRes = textRes;
        item.shrinkIcon = shrinkIcon;
        item.visible = available;
        item.setVisibility(View.GONE);
        if (appBar != null) appBar.addView(item);
        return item;
    }
    
	public final String buildPageUrl(BaseGame game) {
		if (currentFilterIndex >= 0 && currentFilterIndex < folderSpecs.length) {
			String pageUrl = folderSpecs[currentFilterIndex].key;
			
			if (!CommonUtils.isNullOrEmpty(pageUrl)) {
				if (currentFilterIndex == 20) {
					StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
					builder.append(game == null ? authorName : game.label);
					pageUrl = builder.toString();
				} else if (currentFilterIndex == 18) {
					if (currentPuzzleIndex >= 0 && currentPuzzleIndex < 83) {
						StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
						builder.append(PuzzleLibrary.categories[currentPuzzleIndex].key);
						pageUrl = builder.toString();
					}
					if (bestMode)
						pageUrl = StringUtil.concat(pageUrl, "/1");
				} else if (currentFilterIndex == 19) {
					StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
					builder.append(currentKey);
					pageUrl = builder.toString();
				} else if (currentFilterIndex == 24 || currentFilterIndex == 29 || currentFilterIndex == 30) {
					FolderItem2 folder = game == null ? clueSet : game.getProfile();
					if (folder != null) {
						StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
						builder.append(folder.key);
						pageUrl = builder.toString();
					}
				}
			}
			return pageUrl;
		}
		return null;
	}

	public final void updateActionVisibility() {
		boolean isCloud = isOnlineSource();
		setBarButtonVisible(R.id.action_open_user_puzzle, isCloud, isCloud);
		boolean bNew = isCloud && editMode;
		setBarButtonVisible(R.id.action_new_puzzle, bNew, bNew);
		setBarButtonVisible(R.id.action_mode_edit, isCloud, isCloud);
		if (isCloud) {
			setBarIcon(R.id.action_mode_edit, editMode ? R.drawable.ic_mode_edit : R.drawable.ic_mode_play);
			setBarButtonLongClick(R.id.action_mode_edit, editMode ? R.string.edit : R.string.NewGame);
		}
	}

	@Override
	public final void onRefreshRequested() {
		refreshContent();
	}

	public final void openSearch(int direction, String searchFilter) {
		if (CommonUtils.isNullOrEmpty(searchFilter)) {
			return;
		}
		authorName = searchFilter;
		navigateTo(20, null, direction); // load map from author
	}

	public final void updateGridSpacing() {
		if (columnCount >= 4) {
			int wItem = (int) getResources().getDimension(
				columnCount == 6 ? R.dimen.grid_item_w_big : R.dimen.grid_item_w_med);
			if (filterMode2 != wItem) {
				int horSpace = (int) getResources().getDimension(R.dimen.grid_hor_space);
				int minPad = (int) getResources().getDimension(R.dimen.grid_min_pad);
				gridView.setupCentered(wItem, horSpace, minPad, 0, 0, 7);
				filterMode2 = wItem;
			}
		}
	}
	
	@Override
	public final void handleBack() {
		if (!dismissPopup()) {
			Stack<HistoryEntry> backStack = navigationStack;
			if (!backStack.isEmpty()) {
				String url = backStack.peek().url;
				if (handleUrlPath(6, url)) {
					return;
				}
				backStack.pop();
			}

			if (isOfflineSource() && currentFilterIndex == 18) {
				navigateTo(currentPuzzleIndex < 33 ? 3 : 4, null, 4);
			} else if (currentFilterIndex == 19) {
				navigateTo(5, null, 4);
			} else if (currentFilterIndex == 21) {
				navigateTo(8, null, 4);
			} else if (isOfflineSource() && sortMode != 27) {
				navigateTo(27, null, 4);
			} else if (sortMode == 29) {
				navigateTo(25, null, 4);
			} else if (sortMode == 30) {
				navigateTo(26, null, 4);
			} else if (!isNewState()) {
				navigateTo(23, null, 4);
			} else {
				finish();
			}
		}
	}
	
	public final boolean handleUrlPath(int direction, String path) {
		if (CommonUtils.isNullOrEmpty(path)) {
			return false;
		}
		String[] pathItems = path.split("/");
		if (pathItems == null || pathItems.length == 0 || CommonUtils.isNullOrEmpty(pathItems[0])) {
			return false;
		}
		int index = - 1;
		for (int i = 0; i < folderSpecs.length; i++) {
			if (CommonUtils.equalsOrBothEmpty(folderSpecs[i].key, pathItems[0])) {
				index = i;
				break;
			}
		}
		if (index == - 1) {
			return false;
		}
		String param = (pathItems.length > 1) ? pathItems[1] : null;
		if (index == 20) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				openSearch(direction, param);
				return true;
			}
			index = 27;
		} else if (index == 18) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				int categoryIndex = PuzzleLibrary.findCategoryIndex(param);
				if (categoryIndex != - 1) {
					openPuzzleByIndex(categoryIndex, direction, pathItems.length > 2 &&
						CommonUtils.equalsOrBothEmpty(pathItems[2], "1"));
					return true;
				}
			}
			index = 27;
		} else if (index == 19) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				selectMap(direction, param);
				return true;
			}
			index = 5;
		} else if (index == 24 || index == 29 || index == 30) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				FolderItem2 folderItem = (FolderItem2) UApp.instance.library.catByName.get(param);
				if (folderItem != null) {
					if (folderItem.expanded) {
						index = 24;
					} else if (folderItem.colored) {
						index = 30;
					} else {
						index = 29;
					}
					navigateTo(index, folderItem, direction);
					return true;
				}
			}
			index = 23;
		}
		navigateTo(index, null, direction);
		return true;
	}
	
	public final void navigateTo(int folder, FolderItem2 folderItem, int direction) {
		closeOverlays();

		// find folder item if necessary
		if (folder == 27 || folder <= 22) {
			folderItem = DwlCategory.current;
		} else if (folder == 28) {
			folderItem = FolderItem.userFolder;
		} else if (folder == 24 || folder == 29 || folder == 30) {
			if (folderItem == null) {
				if (folder != 24) {
					folder = 23;
				} else {
					folderItem = (FolderItem2) UApp.instance.library.catByName.get("tutorial");
					if (folderItem == null) {
						folder = 23;
					}
				}
			}
		} else {
			folderItem = null;
		}

		expandedIds.clear();
		currentPuzzle = null;

		boolean forceTopScroll = (folder != sortMode)
			|| (folder == 14)
			|| (folder == 2)
			|| (folder == 22)
			|| (folder == 20);

		boolean sameAuthorFolder = currentFilterIndex == 20 && folder == 20;

		boolean fromFolder = (currentFilterIndex == 20 || currentFilterIndex == 21) && folder == 8;

		boolean angryCubeToMaps = (currentFilterIndex == 18)
			&& (folder == 4 || folder == 3);

		boolean mapListToExit = (currentFilterIndex == 19)
			&& (folder == 5);

		int scrollPosition = - 1;
		if (fromFolder) {
			if (!CommonUtils.isNullOrEmpty(authorName)) {
				for (int i = 0; i < UApp.instance.library.favAuthors.size(); i++) {
					AuthorEntry author = (AuthorEntry) UApp.instance.library.favAuthors.get(i);
					if (CommonUtils.equalsOrBothEmpty(author.name, authorName)) {
						scrollPosition = i;
						break;
					}
				}
			}
		} else if (angryCubeToMaps) {
			scrollPosition = currentPuzzleIndex;
			if (folder == 4) {
				scrollPosition -= 33;
			}
		} else if (mapListToExit && currentEntry != null) {
			for (int i = 0; i < allPuzzles2.size(); i++) {
				if (allPuzzles2.get(i) == currentEntry) {
					scrollPosition = i;
					break;
				}
			}
		}

		if (folder == 27) {
			if (sortMode != 27) {
				int[] counts = UApp.instance.library.categoryCounts;
				if (currentFilterIndex < counts.length) {
					counts[currentFilterIndex] = 0;
				}
			}
		} else if (sortMode == 27) {
			isNewState = false;
		}
		if (sortMode == 8 && folder != 8) {
			isNewState2 = false;
		}

		if (folder == 7 || currentFilterIndex == 7) {
			// save last dwl not-approved window show date
			UApp.instance.putLong("LAST_NOTAPPROVED_WARN", System.currentTimeMillis());
		}

		if (folder >= 24 && folder < 29 || folder == 16 || folder == 17 || folder == 6 || folder == 7
			|| folder == 14 || folder == 2 || folder == 4 || folder == 3 || folder == 9 || folder == 8
			|| folder == 20 || folder == 5) {
			if (folderSpecs[folder].key != null) {
				UApp.instance.trackEvent("folder_" + folderSpecs[folder].key);
			}
		}

		if (folder != sortMode && (folder == 7 || folder == 16 || folder == 17
			|| folder == 18 && bestMode || folder == 19)) {
			selectedPosition = -1;
		}

		sortMode = folder;
		if (folder == 15) {
			if (pendingPuzzleName != null) {
				LibraryPuzzle map = DwlCategory.current.findCell(pendingPuzzleName);
				if (map != null) {
					currentFilterIndex = UApp.instance.library.isFavorite(map) ? 13
						: map.isEnabled() ? (map.isLowRated() ? 6 : map.isTopRated() ? 1 : 0) : 7;
				}
			}
		} else if (folder != 14) {
			currentFilterIndex = folder;
		}
		clueSet = folderItem;

		String newUrl = buildPageUrl(null);

		String oldUrl = currentUrl;
		currentUrl = newUrl;
		Stack<HistoryEntry> backStack = navigationStack;
		Util.Point scrollPosition2 = null;
		if (direction == 3 || direction == 4) {
			backStack.clear();
		} else if (direction == 5) {
			if (oldUrl != null && !sameAuthorFolder && (folder != 14 || isHiddenKind())
				&& (backStack.isEmpty() || !CommonUtils.equalsOrBothEmpty((backStack.peek()).url, oldUrl))
			) {
				"push: ".concat(oldUrl);
				HistoryEntry entry = new HistoryEntry();
				entry.scrollPos = new Util.Point();
				entry.url = oldUrl;
				listController.getExactScrollPos(entry.scrollPos);
				backStack.push(entry);
			}
		} else if (direction == 6) {
			if (!backStack.isEmpty()) {
				scrollPosition2 = (backStack.pop()).scrollPos;
			}
		}
		
		listView2.smoothScrollBy(0, 0); 

		// stop any running smooth scroll
		SmoothScrollView scrollView = activeFastScroll;
		// Resets the fast-scroll state and removes its pending callback, so an old scroll does
		// not keep driving the new content.
		scrollView.detach();
		scrollView.invalidate();

		resetSelection();

		updateListView();
		updateTitleAndIcon();
		refreshBackground();
		
		updateMenuState();
		
		boolean lampAvailable = active && (isInteractive() || isHiddenState());
		filterIcon.setVisibility(lampAvailable ? View.VISIBLE : View.GONE);
		if (lampAvailable) {
			filterIcon.setOnClickListener(new MapActionClickListener(this, 9));
			if (!UApp.instance.getBoolean("PIN_FILTER_HINT_SHOWN", false)) {
				contentLayout.post(new ClickListener(this, 3));
			}
		} else {
			findViewById(R.id.pinFilterHintHolder).setVisibility(View.GONE);
		}
		if (currentFilterIndex == 2) {
			if (!UApp.instance.getBoolean("GREEN_FILTER_HINT_SHOWN", false)) {
				contentLayout.post(new ClickListener(this, 4));
			}
		} else {
			findViewById(R.id.greenFilterHintHolder).setVisibility(View.GONE);
		}

		updateProgressAndCount();

		onSyncStateChanged();

		updateBookmarkIcon(true);

		adapter.notifyDataSetChanged();

		// check scroll position
		if (scrollPosition2 != null) {
			listController.setExactScrollPos(scrollPosition2);
			if (listController instanceof CorrectGridView) {
				contentLayout.post(new DispatchRunnable(14, this, scrollPosition2, false));
			}
		} else if (scrollPosition >= 0) {
			listController.centerToPosition(scrollPosition, 0);
		} else if (forceTopScroll) {
			listController.scrollToTop();
		}

		lastSelected = null;
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (isOfflineSource()) {
			boolean loadEntry = clueSet.cells.size() == 0
				&& (!filterChanged || sortMode == 27);
			requestDownloadList(60 * 60 * 1000, loadEntry);
		}

		// ask once whether puzzle names should be shown
		if (!isListMode() && !isOnlineSource() && !(isOfflineSource() 
			&& isHiddenState())) {
			if ((clueSet == null || !clueSet.expanded) && !showNamesAsked
				&& !UApp.instance.getBoolean("show_names_asked", false)) {
				showNamesAsked = true;
				RelativeLayout holder = (RelativeLayout) findViewById(R.id.bottomDlgHolder);
				BottomDialog dlg = new BottomDialog(holder, UApp.formatText(
					getString(R.string.show_names), false));
				dlg.addButtonFromResource(R.string.No,
					new MapActionClickListener(this, 13));
				dlg.addButtonFromResource(R.string.Yes,
					new MapActionClickListener(this, 14));
				dlg.show();
			}
		}

		if (folder == 6 && !UApp.instance.getBoolean("LOW_RATED_INFO_SHOWN", false)) {
			CustomDialog.showText(this, getString(R.string.low_rated_info), false, null, false, false, false, 
				R.drawable.ic_sun, null, false, 0, false, false, false, null);
			UApp.instance.putBoolean("LOW_RATED_INFO_SHOWN", true);
		}
	}

	public final void updateMenuState() {
		boolean offline = isOfflineSource();
		
		// set filter icon
		setBarIcon(R.id.action_filter, currentFilterIndex == 2 ? 
				R.drawable.ic_filter_biloba : R.drawable.ic_filter);
		// set title with conditional state
		setBarButtonLongClick(R.id.action_filter, currentFilterIndex == 2 ? R.string.green_list 
				: R.string.filter);
		
		boolean guild = !isOnlineSource() && currentFilterIndex != 24;
		
		boolean user = isListMode() || (currentFilterIndex == 29 || currentFilterIndex == 30);
		setBarButtonVisible(R.id.action_stats, user, guild);
		
		setBarButtonVisible(R.id.action_guild, guild, guild);
		
		boolean sortable = (isListMode()
			|| (offline && isHiddenState() && sortMode != 5))
			|| (currentFilterIndex == 29 || currentFilterIndex == 30);
		setBarButtonVisible(R.id.action_help, sortable, currentFilterIndex != 24);
		
		setBarButtonVisible(R.id.action_sort, offline && (!isHiddenState() || sortMode == 5),
			offline && (!isHiddenState() || sortMode == 5));

		setBarButtonVisible(R.id.action_filter, offline, offline);
		setBarButtonVisible(R.id.action_refresh, offline, offline);

		setBarButtonVisible(R.id.action_author_top100, false, offline);
		setBarButtonVisible(R.id.action_buy_vip, false, !isOnlineSource() && currentFilterIndex != 24 && !UApp.instance.vip);
		
		updatePreviewTypeMenu();
		
		boolean hasLamp = isFlagged(); 
		setBarButtonVisible(R.id.action_lamp_on, hasLamp, hasLamp);
		if (hasLamp) {
			setBarIcon(R.id.action_lamp_on, allowDelete ?
					R.drawable.ic_lamp_white_on : R.drawable.ic_lamp_white_off);
		}
		updateRecentCommentsAction();
		updateActionVisibility();
	}

	@Override
	public final void onChanged(boolean reload) {
		if (started) {
			onSyncStateChanged();
		}
		if (reload) {
			refreshContent();
		}
		ProgressController controller = progressController;
		if (controller != null) {
			controller.updateState();
			controller.updateViews();
		}
	}
	
	public final void openPuzzleByIndex(int index, int direction, boolean showSolution) {
		if (index >= 0 && index < 83 && (sortMode != 18 || currentPuzzleIndex != index)) {
			currentPuzzleIndex = index;
			bestMode = showSolution;
			navigateTo(18, null, direction);
		}
	}
    public boolean pendingReload;
    public final HashMap lookupMap = new HashMap<>();
    public final HashMap<String, MapEntry> groupMap = new HashMap<>();

    public final void updatePreviewTypeMenu() {
        setBarButtonVisible(R.id.action_preview_type,
                (!isOfflineSource() || !isHiddenState() || this.sortMode == 5) && !isFlagged(), true);
        setBarIcon(R.id.action_preview_type,
                this.columnCount == 5 ? R.drawable.ic_preview_grid_medium : this.columnCount == 6 ? R.drawable.ic_preview_grid_big : this.columnCount == 3 ? R.drawable.ic_preview_small : this.columnCount == 1 ? R.drawable.ic_preview_medium : this.columnCount == 2 ? R.drawable.ic_preview_big : R.drawable.ic_preview_smallest);
    }

    public final boolean selectMap(int i, String str) {
        if (!this.autoLoad) {
            buildGroups(false);
        }
        if (this.sortMode == 19 && CommonUtils.equalsOrBothEmpty(this.currentKey, str)) {
            return true;
        }
        MapEntry mapEntry = this.groupMap.get(str);
        this.currentEntry = mapEntry;
        if (mapEntry == null) {
            return false;
        }
        this.currentKey = str;
        this.authorName = mapEntry.author;
        navigateTo(19, null, i);
        return true;
    }

    public final void updateProgressAndCount() {
        int i;
        boolean isFlagged = isFlagged();
        if (!isFlagged && !isOnlineSource() && this.sortMode != 13) {
            i = 1;
        } else {
            i = 0;
        }
        if (i == 0) {
            // Reset the circle to its idle, empty state
            this.progressBar.setProgressInstant(0, false, false);
        }
        this.loadingView.setVisibility(i != 0 ? 8 : 0);
        this.buttonBar.setVisibility(i != 0 ? 0 : 4);
        if (isOfflineSource() && this.sortMode == 13) {
            this.titleView.setText(buildCountLabel(true));
            return;
        }
        boolean z = this.currentFilterIndex == 10 || this.currentFilterIndex == 11 || this.currentFilterIndex == 12;
        int size;
        int iMax;
        if (isListMode()) {
            ArrayList arrayList;
            if (this.sortMode == 23) {
                arrayList = UApp.instance.library.catList;
            } else {
                arrayList = this.dataList;
            }
            size = 0;
            iMax = 0;
            for (Object o : arrayList) {
                FolderItem2 folderItem2 = (FolderItem2) o;
                if (!(folderItem2 instanceof DwlCategory) && !(folderItem2 instanceof FolderItem)) {
                    if (!folderItem2.expanded) {
                        size += folderItem2.cells.size();
                        int iCountSolved = folderItem2.countSolved();
                        iMax += iCountSolved;
                    }
                }
            }
        } else if (isOfflineSource() && this.sortMode == 3) {
            size = 0;
            iMax = 0;
            for (int i2 = 0; i2 < 30; i2++) {
                CategoryInfo categoryInfo = PuzzleLibrary.categories[i2];
                size += categoryInfo.count;
                iMax += categoryInfo.solvedCount;
            }
        } else if (isOfflineSource() && this.sortMode == 8) {
            ActionItem actionItem = this.folderSpecs[8];
            size = actionItem.total;
            iMax = actionItem.solved;
        } else if (isOfflineSource() && this.sortMode == 5) {
            ActionItem actionItem2 = this.folderSpecs[5];
            size = actionItem2.total;
            iMax = actionItem2.solved;
        } else if (isOfflineSource() && !isHiddenState() && !z) {
            size = 0;
            iMax = 0;
            for (BaseGame gameInfo2 : this.extraItems) {
                size++;
                if (gameInfo2.isMulti()) {
                    iMax++;
                }
            }
        } else {
            boolean zIsOfflineSource = isOfflineSource();
            ArrayList arrayList2 = this.clueSet.cells;
            size = 0;
            int i3 = 0;
            for (Object next : arrayList2) {
                BaseGame gameInfo3 = (BaseGame) next;
                if ((!zIsOfflineSource || (gameInfo3.isAvailable() && !gameInfo3.isHidden())) && (!isOfflineSource() || !UApp.instance.library.isSaved(gameInfo3))) {
                    size++;
                    if (gameInfo3.isMulti()) {
                        i3++;
                    }
                }
            }
            iMax = i3;
        }
        boolean z2 = size != 0 && iMax >= size;
        // The label is "solved / total", e.g. "3 / 10". Below it becomes "3 / 10 (25)" with
        // lastListSize 25, and "<4> 3 / 10 (25)" when four groups or favourite authors exist.
        String str = z ? Integer.toString(this.extraItems.size()) : Integer.toString(iMax) + " / " + size;
        if (this.active && isInteractive()) {
            StringBuilder sbR = StringUtil.newBuilder(str, " (");
            str = StringUtil.build(this.lastListSize, ")", sbR);
        }
        int size4 = this.sortMode == 5 ? this.allGroups.size() : this.sortMode == 8 ? UApp.instance.library.favAuthors.size() : -1;
        if (size4 != -1) {
            str = "<" + size4 + "> " + str;
        }
        this.titleView.setText(str);
        if (i == 0) {
            return;
        }
        this.progressBar.setProgressInstant(size != 0 ? Math.min((iMax * 100) / size, 99) : 0, true, z2);
    }

    public final void importMaps(File file, DocumentEntry documentEntry) {
        File puzzlesDir = PuzzleLibrary.getPuzzlesDir(true);
        if (puzzlesDir == null) {
            CustomDialog.create(this, "Can't write to user directory", 0);
            return;
        }
        String str = null;
        int i;
        if (file != null) {
            File puzzlesDir2 = PuzzleLibrary.getPuzzlesDir(false);
            File[] fileArrListFiles = file.listFiles(new NameFilter(puzzlesDir2));
            if (fileArrListFiles == null || fileArrListFiles.length == 0) {
                return;
            }
            i = 0;
            for (File file2 : fileArrListFiles
            ) {
                String name = file2.getName();
                File file3 = new File(puzzlesDir, name);
                if (!file3.exists()) {
                    try {
                        Util.copyFile(file2, file3, false);
                        i++;
                    } catch (IOException e) {
                        str = "Failed to copy file: " + name;
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ArrayList<DocumentEntry> arrayList = new ArrayList<>();
            DocumentEntry[] documentEntryArrA;
            search:
            {
                try {
                    DocumentEntry[] documentEntryArrA2 = documentEntry.listChildren();
                    if (documentEntryArrA2.length == 0) {
                        documentEntryArrA = null;
                        break search;
                    }
                    File puzzlesDir3 = PuzzleLibrary.getPuzzlesDir(false);
                    for (DocumentEntry documentEntry2 : documentEntryArrA2
                    ) {
                        Uri uri = documentEntry2.uri;
                        String displayName = HermeticOverrides.queryDisplayName(documentEntry2.activity, uri, "_display_name");
                        if (displayName != null && displayName.endsWith(".ujc")) {
                            String displayName2 = HermeticOverrides.queryDisplayName(documentEntry2.activity, uri, "mime_type");
                            if (!"vnd.android.document/directory".equals(displayName2) && !TextUtils.isEmpty(displayName2) && (puzzlesDir3 == null || !new File(puzzlesDir3, displayName).exists())) {
                                arrayList.add(documentEntry2);
                            }
                        }
                    }
                } catch (Exception e2) {
                }
                documentEntryArrA = (DocumentEntry[]) arrayList.toArray(new DocumentEntry[arrayList.size()]);
            }
            if (documentEntryArrA == null || documentEntryArrA.length == 0) {
                CustomDialog.create(this, getString(R.string.found) + ": 0", 0);
                return;
            }
            i = 0;
            for (DocumentEntry documentEntry3 : documentEntryArrA
            ) {
                Uri uri = documentEntry3.uri;
                String displayName3 = HermeticOverrides.queryDisplayName(documentEntry3.activity, uri, "_display_name");
                File file4 = new File(puzzlesDir, displayName3);
                if (!isInsideDir(puzzlesDir, file4)) {
                    str = "Failed to copy file: " + displayName3;
                    continue;
                }
                if (!file4.exists()) {
                    try {
                        InputStream inputStreamOpenInputStream = getContentResolver().openInputStream(uri);
                        if (inputStreamOpenInputStream != null) {
                            FileOutputStream outputStream;
                            try {
                                outputStream = new FileOutputStream(file4);
                            } catch (IOException e4) {
                                inputStreamOpenInputStream.close();
                                throw e4;
                            }
                            CommonUtils.copyStream(inputStreamOpenInputStream, outputStream);
                            i++;
                        }
                    } catch (Exception e3) {
                        str = "Failed to copy file: " + displayName3;
                        e3.printStackTrace();
                    }
                }
            }
        }
        if (!CommonUtils.isNullOrEmpty(str)) {
            CustomDialog.create(this, str, 0);
        }
        if (i > 0) {
            if (PuzzleLibrary.loadUserMaps(false) > 0) {
                this.editMode = false;
                UApp.instance.savePreferences("maps_editmode", false);
                updateActionVisibility();
                this.adapter.notifyDataSetChanged();
                this.adapter.notifyDataSetChanged();
                obtainHandler().post(new MenuActionListener(this, 5));
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public final void updateViewModeButtons() {
        this.filterBwButton.setSelected(this.selectedType == 0);
        this.filterColorButton.setSelected(this.selectedType == 1);
        if (!this.filterBwButton.isSelected()) {
            this.filterBwButton.jumpDrawablesToCurrentState();
        }
        if (!this.filterColorButton.isSelected()) {
            this.filterColorButton.jumpDrawablesToCurrentState();
        }
    }

    public final void styleTab(TextView textView, boolean z, boolean z2) {
        textView.setSelected(z);
        textView.setTextColor(themeStyles[this.themeIndex].dark ? z ? -523185968 : -2133798704 : z ? -16777216 : Integer.MIN_VALUE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.weight = (z2 || z) ? 1.0f : 0.5f;
        textView.setLayoutParams(layoutParams);
    }

    public final boolean isListMode() {
        return isNewState() || this.sortMode == 25 || this.sortMode == 26;
    }

    public final void updateTabs() {
        boolean zIsBestAuthorMode = isBestAuthorMode();
        boolean z = false;
        if (zIsBestAuthorMode) {
            styleTab(this.allTimeButton, this.filterMode == 0, true);
            styleTab(this.checkView, this.filterMode == 2, true);
            return;
        }
        boolean z2 = headerView.getWidth() >= getResources().getDisplayMetrics().density * 600.0f;
        styleTab(this.allTimeButton, this.hintCount == 0, z2);
        styleTab(this.countView, this.hintCount == 1, z2);
        TextView textView = this.checkView;
        if (this.hintCount == 2) {
            z = true;
        }
        styleTab(textView, z, z2);
    }

    // ---- members the pieces call that none of them defines ----

    /** The list modes, indexed by sortMode and currentFilterIndex. */
    public final ActionItem[] folderSpecs = ActionItem.createFolderSpecs();
    public static final ThemeStyle[] themeStyles = ThemeStyle.createStyles();
    /** Counters of the saved, queued and trashed folders of the downloaded list. */
    public final FilterTab[] filterTabs = FilterTab.create(14);
    public ProgressController progressController;
    /** Rows react to taps; false while a selection is being made. */
    public boolean selectable = true;
    /** Author name the user folder highlights in edit mode. */
    public String filterText;
    public String searchText;
    public boolean showSolveType;
    public int scrollY;

    /**
     * Whether a puzzle's picture may be shown: once solved, with the x-ray lamp on, for the user's
     * own puzzles in edit mode, or for puzzles of the author the list is filtered by.
     */
    public static boolean shouldShowPuzzle(BaseGame game, boolean offline, boolean online, boolean editMode, boolean xray,
            String author, int filter) {
        return game.isMulti() || xray || online && editMode
                || offline && filter == 20 && !CommonUtils.isNullOrEmpty(author) && author.equals(game.label);
    }

    /** Whether the signed-in user owns the puzzle: the user folder, or a downloaded puzzle by the user. */
    public static boolean isPuzzleOwned(LibraryPuzzle puzzle, boolean offline, boolean online, boolean editMode, boolean xray,
            String user, int filter) {
        return online || offline && !CommonUtils.isNullOrEmpty(user) && user.equals(puzzle.label);
    }

    /**
     * Shows a downloaded puzzle's picture in a dialog, once it may be shown (shouldShowPuzzle);
     * onClose runs when the dialog closes.
     */
    /** The preview-type dialog's size buttons (R.layout.dlg_preview_type) all tell listener (the settings' dialog). */
    public static void bindThemeButtons(View root, View.OnClickListener listener) {
        int[] ids = {R.id.imgSmall, R.id.imgMedium, R.id.imgBig, R.id.imgHuge, R.id.imgMediumGrid, R.id.imgBigGrid,
                R.id.txtSmall, R.id.txtMedium, R.id.txtBig, R.id.txtHuge};
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null) {
                v.setOnClickListener(listener);
            }
        }
    }

    public static void showPuzzlePreview(MA activity, LibraryPuzzle puzzle, boolean withAuthor, int filter, boolean solvedOnly,
            final Runnable onClose, MultiRoleAdapter first, DelegatingAdapter second, boolean rating) {
        Dialog dialog = new Dialog(activity);
        PixelImageView view = new PixelImageView(activity, null);
        try {
            if (shouldShowPuzzle(puzzle, true, false, activity.editMode, activity.allowDelete, activity.filterText, filter)) {
                view.setImageBitmap(puzzle.decodeBitmap(false));
            }
        } catch (IOException e) {
            // the dialog opens without the picture
        }
        dialog.setContentView(view);
        if (onClose != null) {
            dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(android.content.DialogInterface d) {
                    onClose.run();
                }
            });
        }
        dialog.show();
    }

    /** "Series (part)" and "series: part" titles compare by this key: lower case letters and digits. */
    public static String extractTitleKey(String text) {
        StringBuilder key = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                key.append(c);
            }
        }
        return key.toString();
    }

    /** Whether the text, lower-cased, contains any of the words. */
    public static boolean containsAnyKeyword(String text, ArrayList words) {
        if (CommonUtils.isNullOrEmpty(text)) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (Object word : words) {
            if (lower.contains((String) word)) {
                return true;
            }
        }
        return false;
    }

    /** The downloaded list is there to browse. */
    /** The library has loaded (its downloaded-list category exists, empty until the first list arrives). */
    public final boolean isLibraryLoaded() {
        return DwlCategory.current != null;
    }

    public final boolean isListReady() {
        return adapter != null && !loading;
    }

    public final boolean closeOverlays() {
        return dismissPopup();
    }

    /** The list of the folder navigateTo has just switched to, built anew (the selection is dropped). */
    public final void resetSelection() {
        allPuzzles.clear();
        lastSelected = null;
        rebuildList();
    }

    public final void refreshList() {
        rebuildList();
    }

    public final void refreshContent() {
        if (adapter != null) {
            rebuildList();
            adapter.notifyDataSetChanged();
            updateProgressAndCount();
        }
    }

    public final void reloadList(int minInterval, boolean manual) {
        requestDownloadList(minInterval, manual);
    }

    public final void updateEditModeViews() {
        updateMenuState();
    }

    /** The puzzles of a list by its ids: 9 favourites, 12 deferred, 13 trash. */
    public final void collectListed(int mode, ArrayList out, boolean availableOnly) {
        PuzzleLibrary library = UApp.instance.library;
        IdListStore list = mode == 9 ? library.favList : mode == 12 ? library.deferredList : library.trashList;
        if (DwlCategory.current == null) {
            return;
        }
        for (Integer id : list.entries) {
            BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
            if (puzzle != null && (!availableOnly || puzzle.isAvailable())) {
                out.add(puzzle);
            }
        }
    }

    /**
     * Counts the downloaded puzzles of the favourite (favs) and trashed (trash) authors, and with
     * counts the totals of the folder counters. out, when given, receives the puzzles of the
     * favourite authors.
     */
    public final void collectStats(boolean favs, boolean trash, boolean counts, ArrayList out) {
        PuzzleLibrary library = UApp.instance.library;
        HashMap authors = new HashMap();
        if (favs) {
            for (Object o : library.favAuthors) {
                AuthorEntry a = (AuthorEntry) o;
                a.solved = 0;
                a.total = 0;
                authors.put(a.name, a);
            }
        }
        if (trash) {
            for (Object o : library.trashAuthors) {
                AuthorEntry a = (AuthorEntry) o;
                a.solved = 0;
                a.total = 0;
                authors.put(a.name, a);
            }
        }
        if (DwlCategory.current == null) {
            return;
        }
        for (Object o : DwlCategory.current.cells) {
            BaseGame puzzle = (BaseGame) o;
            AuthorEntry a = puzzle.label == null ? null : (AuthorEntry) authors.get(puzzle.label);
            if (a == null || !puzzle.isAvailable()) {
                continue;
            }
            a.total++;
            if (puzzle.isMulti()) {
                a.solved++;
            }
            if (out != null && library.isFavAuthor(puzzle.label)) {
                out.add(puzzle);
            }
        }
        if (counts) {
            filterTabs[9].count = library.favList.count();
            filterTabs[12].count = library.deferredList.count();
            filterTabs[13].count = library.trashList.count();
        }
    }

    /**
     * Series: downloaded puzzles whose titles share a key (parseTitleAuthor) form a group, each a
     * MapEntry in allPuzzles2. Built once, or again with force.
     */
    public final void buildGroups(boolean force) {
        if (groupsBuilt && !force) {
            return;
        }
        allPuzzles2.clear();
        groupsBuilt = true;
        if (DwlCategory.current == null) {
            return;
        }
        HashMap byKey = new HashMap();
        DisplayTitle title = new DisplayTitle();
        Util.Point range = new Util.Point();
        for (Object o : DwlCategory.current.cells) {
            LibraryPuzzle puzzle = (LibraryPuzzle) o;
            if (!puzzle.isAvailable()) {
                continue;
            }
            parseTitleAuthor(title, puzzle.getDisplayName(), puzzle.label, false, range);
            if (title.suffix == null) {
                continue;
            }
            String key = title.suffix + "#" + puzzle.label;
            MapEntry group = (MapEntry) byKey.get(key);
            if (group == null) {
                group = new MapEntry();
                group.id = allPuzzles2.size() + 1;
                group.title = title.title;
                group.author = puzzle.label;
                group.colored = puzzle.isPremultiplied();
                byKey.put(key, group);
                allPuzzles2.add(group);
            }
            group.puzzleIds.add(puzzle.id);
            group.total++;
            if (puzzle.isMulti()) {
                group.solvedCount++;
            }
        }
        filterEntriesByColor(false);
    }

    public final void fillGroups(boolean refresh) {
        filterEntriesByColor(refresh);
    }

    /** Orders the series groups: 8/9 by title, 10/11 by author, else by size of the series. */
    public final void sortGroups() {
        int order = getSortOrder() & 0xefffffff;
        final int kind = order / 2;
        final int direction = order % 2 == 0 ? 1 : -1;
        Collections.sort(allGroups, new java.util.Comparator() {
            @Override
            public int compare(Object a, Object b) {
                MapEntry x = (MapEntry) a;
                MapEntry y = (MapEntry) b;
                int r;
                if (kind == 4) {
                    r = String.valueOf(x.title).compareToIgnoreCase(String.valueOf(y.title));
                } else if (kind == 5) {
                    r = String.valueOf(x.author).compareToIgnoreCase(String.valueOf(y.author));
                } else {
                    r = y.total - x.total;
                }
                return direction * r;
            }
        });
    }

    /** The puzzles of the shown series groups; with no list it only refreshes the group counts. */
    public final void buildSeriesList(ArrayList out) {
        for (Object o : allGroups) {
            MapEntry group = (MapEntry) o;
            group.solvedCount = 0;
            for (Object id : group.puzzleIds) {
                BaseGame puzzle = (BaseGame) DwlCategory.current.cellMap.get(id);
                if (puzzle == null) {
                    continue;
                }
                if (puzzle.isMulti()) {
                    group.solvedCount++;
                }
                if (out != null) {
                    out.add(puzzle);
                }
            }
        }
    }

    /**
     * Sorts the shown puzzles by the chosen order (getSortOrder): pairs of index 2k and 2k + 1 give
     * the two directions of date, size, quality, difficulty, name, author, random, score and id.
     * Bit 0x10000000 puts started, unsolved puzzles first. Then the list is redrawn.
     */
    public final void refreshAdapter() {
        int order = getSortOrder();
        final boolean startedFirst = (order & 0x10000000) != 0;
        order &= 0xefffffff;
        final int kind = order / 2;
        // An even order runs the plain way (oldest, smallest, best rated, hardest, A to Z, most fun,
        // lowest id first), an odd one the other way.
        final int direction = order % 2 == 0 ? 1 : -1;
        if (kind == 6) {
            Collections.shuffle(extraItems);
        } else {
            Collections.sort(extraItems, new java.util.Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    BaseGame x = (BaseGame) a;
                    BaseGame y = (BaseGame) b;
                    if (startedFirst) {
                        boolean sx = x.isFinished() && !x.isMulti();
                        boolean sy = y.isFinished() && !y.isMulti();
                        if (sx != sy) {
                            return sx ? -1 : 1;
                        }
                    }
                    int r;
                    switch (kind) {
                        case 0:
                            r = Long.compare(age(x), age(y));
                            break;
                        case 1:
                            r = (x.width & 0xff) * (x.height & 0xff) - (y.width & 0xff) * (y.height & 0xff);
                            break;
                        case 2:
                            r = Float.compare(y.getScaleX(), x.getScaleX());
                            break;
                        case 3:
                            r = Float.compare(y.getScaleY(), x.getScaleY());
                            break;
                        case 4:
                            r = x.getDisplayName().compareToIgnoreCase(y.getDisplayName());
                            break;
                        case 5:
                            r = String.valueOf(x.label).compareToIgnoreCase(String.valueOf(y.label));
                            break;
                        case 7:
                            r = Float.compare(y.getScale(), x.getScale());
                            break;
                        default:
                            r = Integer.compare(x instanceof LibraryPuzzle ? ((LibraryPuzzle) x).id : -x.getIndex(),
                                    y instanceof LibraryPuzzle ? ((LibraryPuzzle) y).id : -y.getIndex());
                            break;
                    }
                    return direction * r;
                }
            });
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Publication time of a downloaded puzzle; bundled maps count their place in cat.json.
    private static long age(BaseGame game) {
        return game instanceof LibraryPuzzle ? ((LibraryPuzzle) game).timestamp & 0xffffffffL : -game.getIndex();
    }
}
