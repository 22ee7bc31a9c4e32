package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.PagerView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SuperSaiyanScrollView;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener
{
    /**
     * This flag is static, so changes flagged by any instance are written once, on the next onStop
     * of any instance.
     */
    private static boolean dataChanged;
    /**
     * This is consumed once. onStart selects that puzzle and then clears the field.
     */
    public static String lastMessage;

    private boolean editMode;
    private boolean editMode2;
    private boolean editEnabled;
    private boolean multiSelect;
    private String filterText;

    private View headerView;
    private View footerView;
    private View emptyView;

    private MapData adapterHolder;
    private TextView titleView;
    private TextView subtitleView;
    private View loggedInHolder;
    private TextView countView, countLabel;

    private int viewMode;
    private int categoryIndex;
    private boolean puzzleStarted;
    private boolean filterOn;
    private boolean hideCompleted;
    private String rootPath;
    private String currentVpath;

    SuperSaiyanScrollView leftScroll, gridFastScroll, fastScroll;
    ImageView headerIcon;

    private AnswerReward.PuzzleGroup currentGroup;
    private AnswerReward.Puzzle continuePuzzle;
    private CellListAdapter adapter;

    private CorrectListView listView;
    private CorrectGridView gridView;
    private AbsListView absListView;
    private PagerView activeScroll;

    private boolean paused;
    private boolean showNames;
    private boolean showTags;
    private boolean showSymbols;
    private boolean animating;

    private int previewType;
    private float density;

    private AnswerReward.PuzzleEntry selectedMap;
    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();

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
                AnswerReward.Puzzle puzzle = UApp.instance.puzzles.getPuzzle(startedPuzzle);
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
            AnswerReward.Puzzle item = UApp.instance.puzzles.getPuzzle(continuePuzzleName);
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
                            ArrayList<AnswerReward.Puzzle> items = new ArrayList<>();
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
            // This is non-zero when text outside the replaced range stays in the field.
            if (dest.length() - (dend - dstart) != 0) {
                return null;
            }
            if (end - start < 3) {
                return null;
            }
            char c = source.charAt(start);
            if (Character.isUpperCase(c)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(Character.toUpperCase(c));
            for (int i = start + 1; i < end; i++) {
                sb.append(source.charAt(i));
            }
            // Spans are copied so styled input keeps its formatting at the same offsets. Returning
            // null accepts the source unchanged.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned)source, start, sb.length(), null, sp, 0);
                return sp;
            } else {
                return sb;
            }
        }
    }

    private static class RatingComparator2 extends BaseComparator {

        private RatingComparator2() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle)o1, (AnswerReward.Puzzle)o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle p1, AnswerReward.Puzzle p2) {
            float f1 = p1.getRatingValue();
            float f2 = p2.getRatingValue();

            if (f1 == f2) {
                return compareWithDirection(p1, p2, direction);
            }
            // When direction is 1, higher ratings sort first. Equal ratings fall back to
            // compareWithDirection so the order stays stable.
            return f1 < f2 ? direction : -direction;
        }
    }

    private static class DefaultComparator2 extends BaseComparator {

        private DefaultComparator2() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle)o1, (AnswerReward.Puzzle)o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle p1, AnswerReward.Puzzle p2) {
            return compareCompletion(p1, p2);
        }
    }

    private static class DefaultComparator extends BaseComparator {

        private DefaultComparator() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle)o1, (AnswerReward.Puzzle)o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle p1, AnswerReward.Puzzle p2) {
            return compareWithDirection(p1, p2, direction);
        }
    }

    private static class IndexComparator extends BaseComparator {
        int fieldIndex;

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle)o1, (AnswerReward.Puzzle)o2);
        }

        IndexComparator(int index) {
            super();
            fieldIndex = index;
        }

        @Override
        public int compareItems(AnswerReward.Puzzle p1, AnswerReward.Puzzle p2) {
            // direction 1 sorts ascending by the chosen field, and -1 reverses it.
            return (p1.getField(fieldIndex) - p2.getField(fieldIndex)) * direction;
        }
    }

    private static class MapEntry {
        int id;
        int flags;
        int categoryIndex;
        String title;
        String author;
    }

    public abstract static class ResultCallback {
        public abstract void onResult(Object o, boolean retry, ArrayList<Integer> tags);
    }

    private static class NamedValue {
        double weight;
        String label;

        NamedValue(String label) {
            this.label = label;
        }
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
        volatile AnswerReward.Puzzle boundItem;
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
    }

    interface DataCallback {
        void onData(byte[] data);
    }
}
