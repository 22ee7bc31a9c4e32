package com.mimeno.jcross;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.mimeno.util.Util$Point;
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
import unnamed.MapActionClickListener;
import unnamed.CloudSyncActivity;
import unnamed.FolderItem;
import unnamed.ToggleClickHandler;
import unnamed.PuzzleLibrary;
import unnamed.MarkupRenderer;
import unnamed.DisplayTitle;
import unnamed.ClickListener;
import unnamed.TraceHelper;
import unnamed.PuzzleColors;
import unnamed.MapAdapter;
import unnamed.FolderItem2;
import unnamed.MultiRoleAdapter;
import unnamed.MathUtil2;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {

    public BaseGame focusedPuzzle;
    public FolderItem2 clueSet;
    public boolean isLoading;
    public MapAdapter adapter;
    public boolean autoLoad;
    public boolean bestMode;
    public ListController listController;
    public String currentKey;
    public SmoothScrollView topScroll;
    public int hintCount;
    public int filterMode;
    public SmoothScrollView bottomScroll;
    public SmoothScrollView activeFastScroll;
    public String authorName;
    public boolean editMode;
    public MapEntry currentEntry;
    public boolean colorOn;
    public String currentUrl;
    public int themeIndex;
    public boolean colorOff;
    public boolean destroyed;
    public View headerView;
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
    public final HashSet expandedIds = new HashSet();
    public int sortMode = 23;
    public int currentFilterIndex = 23;
    public int currentPuzzleIndex = -1;
    public int selectedType = -1;
    public final ClickListener folderClickListener = new ClickListener(this, 0);
    public final DelegatingAdapter callbackA = new DelegatingAdapter(16, this);
    public final MultiRoleAdapter callbackB = new MultiRoleAdapter(18, this);
    public final MapActionClickListener clickListener = new MapActionClickListener(this, 2);
    public final ToggleClickHandler dismissListener = new ToggleClickHandler(this, 1);
    public ArrayList itemList;

    // Splits a puzzle title into its main title and the text of a trailing "(...)" group;
    // range receives the start and end of the number or separator found in the title.
    public static void parseTitleAuthor(DisplayTitle result, String puzzleTitle, String listAuthor, boolean forSave, Util$Point range) {
        String puzzleBody = puzzleTitle;
        result.title = null;
        result.suffix = null;
        // A null or empty title leaves both outputs null and range unchanged.
        if (CommonUtils.isNullOrEmpty(puzzleTitle)) return;

        int tLen = puzzleTitle.length();

        // Trailing "(...)" group: parenStart is the index after '(' or -1
        int parenStart = -1;
        boolean hasParenGroup = false;
        // The trailing "(...)" group is only looked for when not saving; the save path looks for
        // it later, and only when no split point was accepted.
        if (!forSave && puzzleTitle.charAt(tLen - 1) == ')') {
            int close = tLen - 1;
            int open;
            for (open = tLen - 2; open >= 0 && puzzleTitle.charAt(open) != '('; open--) {}
            if (open >= 0) {
                parenStart = open + 1;
                int si;
                // This stops at the closing ')' at the latest, since that char is never a space,
                // so the index stays in range.
                for (si = parenStart; puzzleTitle.charAt(si) == ' '; si++) {}
                // Needs at least two chars after the leading spaces; "Cat (Bob)" gives a suffix
                // from "Bob", while "Cat (B)" gives none.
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
                // The limit is the index just after '(', so the '(' itself is still scanned and
                // ends the scan with kind -3.
                if (parenStart != -1) limit = Math.min(parenStart, limit);
                range.y = limit;
                boolean hasLetter = false;
                for (int i = 0; i < limit; i++) {
                    char ch = puzzleTitle.charAt(i);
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
                        // A '-' counts as a separator only when neither neighbour is a letter, so
                        // "T-Rex" is not split but "Cat - Dog" is.
                        if (ch == '-' && (i == 0 || !Character.isLetter(puzzleTitle.charAt(i - 1)))) {
                            int next = i + 1;
                            if (next == limit || !Character.isLetter(puzzleTitle.charAt(next))) {
                                range.x = i;
                                kind = -2;
                                break scan;
                            }
                        }
                    }
                    // The first digit starts a number run. A letter after the run, as in "3D",
                    // marks it as part of a word. Any other char ends the run with range.y there
                    // if no letter was seen; otherwise it drops the run and scanning goes on.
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
                                range.y = i;
                                break;
                            }
                            range.x = -1;
                        }
                    }
                }
                // A number counts only if no letter followed it; a run cut off by the limit keeps
                // range.y at the limit.
                kind = !hasLetter && range.x != -1 ? 0 : -1;
            } else {
                kind = -1;
            }
        }

        int start = range.x;
        // A separator is always tried. A number is tried unless it starts the title and the text
        // before the paren group is 7 or more chars long.
        if (kind != -1 && kind != -3 && start != -1
                && (kind < 0 || start != 0 || (parenStart != -1 ? parenStart - 1 : tLen) < 7)) {
            if (kind == -2) {
                // A separator at index 0 or 1 leaves the title null; "Cat: Dog" gives the body
                // "Cat".
                if (start < 2) return;
                puzzleBody = puzzleTitle.substring(0, start);
            } else {
                // A number before index 3 leaves the title null, so a short title that starts with
                // digits gets none. "Cat 12" gives the body "Cat ".
                if (start < 3) return;
                puzzleBody = puzzleTitle.substring(0, start);
            }
        } else {
            // A number at the very start of a long title is not a split point; the cut moves to
            // the '(' or is dropped.
            if (kind >= 0 && range.x == 0) {
                range.x = parenStart != -1 ? parenStart - 1 : -1;
            }
            int open;
            // When saving, the text inside a trailing "(...)" group is used as the body instead of
            // the text before it.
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
                boolean noAuthor = CommonUtils.isNullOrEmpty(listAuthor);
                // Without a list author, a title is kept only when it had a paren group.
                if (noAuthor && !hasParenGroup) return;
                if (!noAuthor) {
                    // Accept the author if it has an all-Latin word of four or more letters,
                    // or else no non-Latin letters at all
                    int alen = listAuthor.length();
                    int ai = 0;
                    boolean inWord = false;
                    int wordLen = 0;
                    boolean hasBadWord = false;
                    boolean accept;
                    while (true) {
                        if (ai >= alen) {
                            // At the end of the text, the last word may still qualify. "Anna
                            // Müller" is accepted at the space after "Anna". "Müller" alone is
                            // rejected, while "Bob" is accepted because it holds no non-Latin
                            // letter.
                            accept = (inWord && wordLen >= 4) || !hasBadWord;
                            break;
                        }
                        int cp = listAuthor.codePointAt(ai);
                        if (Character.isLetter(cp)) {
                            if (!inWord) {
                                wordLen = 0;
                                inWord = true;
                            }
                            // A word that holds any letter outside A-Z and a-z is marked -1 for
                            // good, so it can never reach four.
                            if (wordLen >= 0 && ((cp >= 65 && cp <= 90) || (cp >= 97 && cp <= 122))) {
                                wordLen++;
                            } else {
                                wordLen = -1;
                                hasBadWord = true;
                            }
                        } else if (inWord) {
                            if (wordLen >= 4) {
                                accept = true;
                                break;
                            }
                            inWord = false;
                        }
                        // The loop steps by code point, so a surrogate pair counts as one letter.
                        ai += Character.charCount(cp);
                    }
                    if (!accept) return;
                }
                if (range.x != -1) puzzleBody = puzzleTitle.substring(0, range.x);
            }
        }

        // Only when saving must the body also pass isValidText; if it fails, the title stays null.
        if (!forSave || BaseGame.isValidText(puzzleBody)) {
            result.title = extractTitleKey(puzzleBody);
        }
    }

    public static ArrayList splitList(String s) {
        if (CommonUtils.isNullOrEmpty(s)) return null;
        // The separator is either ';' or '|'. Blank parts are dropped, so "a; b||c" gives [a, b,
        // c]; null is returned instead of an empty list.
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

    public static String formatUtcTime(int posE, SimpleDateFormat f) {
        // Masking reads the int as unsigned seconds, and the long multiply avoids int overflow; -1
        // becomes 4294967295 seconds.
        long ms = (posE & 0xFFFFFFFFL) * 1000L;
        return f.format(new Date(ms)) + " UTC";
    }

    public static int getCategoryIcon(int category) {
        if (category >= 0 && category < 83) {
            return PuzzleLibrary.categories[category].iconRes;
        }
        return R.drawable.ic_categories;
    }

    public static String getCategoryLabel(int category, Context context, boolean inline, boolean noColorSuffix) {
        if (category >= 0 && category < 83) {
            CategoryInfo info = PuzzleLibrary.categories[category];
            int nameIndex = info.nameIndex;
            int colorMode = info.colorMode;
            int maxSize = info.maxSize;
            int minSize = info.minSize;
            int titleRes = info.titleRes;
            // A name entry from the string array wins and never gets the colour suffix.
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
            // colorMode -1 means no suffix, 0 means black-and-white, and any other value means
            // colored. The suffix goes after a space when inline, or after a line break otherwise.
            return !noColorSuffix && colorMode != -1
                    ? MathUtil2.appendRes(colorMode == 0 ? R.string.black_and_white_plural : R.string.colored_plural,
                    context, MathUtil2.builder(label).append(inline ? " " : "\n"))
                    : label;
        }
        return "";
    }

    /**
     * "abc" and "abd" give 2; the result never exceeds the shorter length.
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

    public static String formatSolverTag(LibraryPuzzle pz, boolean user) {
        String s = "[#" + pz.id;
        // A user tag is "[#id]"; otherwise it is "[#id:name]".
        if (!user) s = MathUtil.builder(s, ":").append(pz.name).toString();
        return s.concat("]");
    }

    public static void selectSpinnerPreset(SimpleSpinner spinner, int w, int h) {
        for (int i = 0; i < 5; i++) {
            Util$Point r = PuzzleColors.ranges[i];
            if (r.x == w && r.y == h) {
                // Spinner position 0 means no preset matched, so preset i sits at position i + 1.
                spinner.setPos(i + 1);
                return;
            }
        }
        spinner.setPos(0);
    }

    public static RotateAnimation createSpinAnimation(Context C, boolean gifMode) {
        RotateAnimation r;
        if (gifMode) {
            // In gif mode the pivot is a fixed point at half the wait-image size, not the view's
            // own centre.
            float halfSz = C.getResources().getDimension(R.dimen.img_wait_ani_sz) * 0.5f;
            r = new RotateAnimation(
                    0, 360, halfSz, halfSz);
        } else {
            r = new RotateAnimation(
                    0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        }
        // One turn per second, repeating forever; the linear interpolator keeps the speed even
        // across each repeat.
        r.setDuration(1000);
        r.setRepeatCount(Animation.INFINITE);
        r.setInterpolator(new LinearInterpolator());
        return r;
    }

    public final boolean isSpecialKind() {
        return currentFilterIndex == 9 || currentFilterIndex == 12 || currentFilterIndex == 13;
    }

    public final boolean isInteractive() {
        // Editing needs an offline source and none of the listed sort modes. Mode 20 is also
        // refused when the author is in the app's author set.
        return isOfflineSource() && sortMode != 14 && sortMode != 15 && sortMode != 2 && sortMode != 9 && sortMode != 12 && sortMode != 13
                && sortMode != 7 && (sortMode != 20 || !UApp.instance.authors.contains(authorName)) && !isHiddenState();
    }

    public final boolean isHiddenState() {
        return sortMode == 27 || sortMode == 4 || sortMode == 3 || sortMode == 5 || sortMode == 8;
    }

    public final boolean isHiddenKind() {
        return currentFilterIndex == 27 || currentFilterIndex == 4 || currentFilterIndex == 3 || currentFilterIndex == 5 || currentFilterIndex == 8;
    }

    public final boolean isOfflineSource() {
        return clueSet != null && clueSet instanceof DwlCategory;
    }

    public final boolean isFlagged() {
        return isOfflineSource() && folderSpecs[currentFilterIndex].flagged;
    }

    @Override
    public final void onSyncStateChanged() {
        // The user name is refreshed even when the account views are not yet built.
        userName = HermeticOverrides.getSessionName();
        if (accountText == null) return;

        boolean isOnline = isOfflineSource();
        boolean nav = isOnline && (isTopKind() || isBestAuthorMode());
        boolean special = isOfflineSource() && (currentFilterIndex == 8 || currentFilterIndex == 21);
        boolean best = !special && isBestAuthorKind();
        boolean showBar = special || best;
        boolean showNick = isOfflineSource() && CommonUtils.equalsAny(currentFilterIndex, 20, 19) && !CommonUtils.isNullOrEmpty(authorName) && !CommonUtils.equalsOrBothEmpty(authorName, userName);
        boolean sortSpecial = sortMode == 5;

        // The top/best tabs, the colour filter buttons and the left account bar are shown one at a
        // time. Nav wins over the filter mode.
        boolean showLeft = !nav && !sortSpecial;

        findViewById(R.id.topBtnsHolder).setVisibility(nav ? View.VISIBLE : View.GONE);
        authorBar.setVisibility(showLeft ? View.VISIBLE : View.GONE);

        filterBwButton.setVisibility(sortSpecial ? View.VISIBLE : View.GONE);
        filterColorButton.setVisibility(sortSpecial ? View.VISIBLE : View.GONE);

        if (nav) {
            allTimeButton.setText(R.string.top_of_all_time);
            countView.setText(R.string.top_of_week);
            checkView.setText(R.string.top_new);

            boolean bestMode = isBestAuthorMode();
            // In best-author mode the week tab is hidden.
            countView.setVisibility(bestMode ? View.GONE : View.VISIBLE);

            setStartIcon(allTimeButton, bestMode ? R.drawable.ic_top100_bronze : R.drawable.ic_top100, true);

            updateTabs();

            allTimeButton.setOnClickListener(new MapActionClickListener(this, 15));
            countView.setOnClickListener(new MapActionClickListener(this, 16));
            checkView.setOnClickListener(new MapActionClickListener(this, 1));
        } else if (sortSpecial) {
            updateViewModeButtons();
            filterBwButton.setOnClickListener(new MapActionClickListener(this, 3));
            filterColorButton.setOnClickListener(new MapActionClickListener(this, 4));
        } else if (showLeft) {
            // The best-authors header uses the smaller text size.
            float sz = getResources().getDimension(showBar ? R.dimen.roundish_text_small : R.dimen.text_nsolved_sz);
            accountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);

            if (showBar) {
                int topBestIcon = special ? R.drawable.ic_author_gold : R.drawable.ic_author_bronze;
                setStartIcon(accountText, topBestIcon, true);
                String hdr = getString(R.string.bestAuthors);
                if (best) hdr = MathUtil2.builder(hdr).append(UApp.separator(true)).append(getCategoryLabel(currentPuzzleIndex, this, true, false)).toString();
                accountText.setText(hdr);
            } else if (showNick) {
                setStartIcon(accountText, R.drawable.ic_author_c, true);
                accountText.setText(authorName);
            } else {
                showDefaultAccountText();
            }
        }
    }

    public final boolean isBestAuthorKind() {
        // The bound check comes before the array lookup, so indices of 33 and up never reach the
        // categories table.
        return isOfflineSource() && currentFilterIndex == 18 && currentPuzzleIndex < 33 && PuzzleLibrary.categories[currentPuzzleIndex].type != 11;
    }

    public final boolean isNewState() {
        return sortMode == 23;
    }

    public final boolean isTopKind() {
        return currentFilterIndex == 16 || currentFilterIndex == 17;
    }

    public final boolean isTopOrBest() {
        return isTopKind() || (currentFilterIndex == 18 && bestMode);
    }

    @Override
    public final void onUserChanged() {
        String sessionId = UApp.instance.getPref("user_session_id", null);
        MarkupRenderer.requestAccount(this, null, true, sessionId, userName, -1, callbackB, callbackA);
    }

    public final boolean isBestAuthorMode() {
        return currentFilterIndex == 18 && bestMode && currentPuzzleIndex < 33 && PuzzleLibrary.categories[currentPuzzleIndex].type != 11;
    }

    @Override
    public final void onAccountLoaded() {
        TraceHelper.showAuthorDialog(this, false, null, this.callbackA, this.callbackB, null, null);
    }

    public final boolean isOnlineSource() {
        return clueSet != null && clueSet instanceof FolderItem;
    }

    @Override
    public final void onSyncFinished() {
        openSearch(4, userName);
    }

    public final void applyChanges(boolean profileChanged, boolean restating) {
        // This is captured before onSyncStateChanged, which replaces userName, so a change of user
        // can be detected.
        String prevUser = userName;
        onSyncStateChanged();
        // A sync is started only for a real profile change, not when state is being restated.
        if (!restating && profileChanged) syncIfNeeded(true, true, true);
        if (!CommonUtils.equalsOrBothEmpty(userName, prevUser)) {
            int dataVersion = UApp.dataVersion;
            // The list and the cloud dialog are reset only when the user actually changed.
            if (adapter != null) adapter.notifyDataSetChanged();
            if (cloudDialog != null) {
                cloudDialog.dialog.dismiss();
                cloudDialog = null;
            }
        }
    }
}
