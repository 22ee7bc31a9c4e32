package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    public static String lastMessage;
    private boolean editEnabled;
    private boolean filterActive;
    private boolean multiSelect;
    private View spareView;
    private MapData adapterHolder;
    private TextView countView;
    private TextView countLabel;
    private View headerView;
    private TextView titleView;
    private TextView subtitleView;
    private AnswerReward.Puzzle selectedPuzzle;
    private int groupIndex;
    private boolean animating;
    private boolean busy;
    private boolean ascending;
    private int unsolvedInd;
    private boolean dirty;
    private boolean forceSort;
    private String lastQuery;
    private AnswerReward.PuzzleGroup currentGroup;
    private CellListAdapter adapter;
    private boolean paused;
    private boolean showNames;
    private boolean showTags;
    private boolean showSymbols;
    private boolean refreshing;
    private int previewType;
    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();
    private int mode = 21;
    private int lastMode = 21;
    private int selectedIndex = -1;
    private int backMode = 24;
    private int cachedSort = -1;
    private ArrayList<AnswerReward.Puzzle> filteredItems = new ArrayList<>();

    static class ItemViewHolder {
        ImageView arrowIcon;
        ImageView statusIcon2;
        TextView sizeText2;
        View header;
        View badgeRow;
        View actionHolder;
        View actionRow;
        View ratingDivider;
        volatile AnswerReward.Puzzle boundItem;
        volatile boolean busy;
        int colorIndex;
        boolean expanded;
        boolean selected;
        TextView tagText;
        View menuButton;
        int position;
        TextView nameText;
        View container;
        PixelImageView preview;
        PixelImageView thumbnail;
        ImageView statusIcon;
        View topBar;
        View bottomBar;
        TextView sizeText;
        ProgrBar progressBar;
        View leftPanel;
        View rightPanel;
        LinearLayout ratingLayout;
        ImageView thumbImage;
        ImageView previewImage;
        View badgeView;
        View badgeView2;
        LinearLayout infoLayout;
        View divider;
        View footer;
        RatingBar ratingBar;
        RatingBar qualityBar;
        RatingBar difficultyBar;
        TextView subtitleText;
        TextView authorText;
        View rowDivider;
        ImageView lockIcon;
    }

    public abstract static class ResultCallback {
        public abstract void onResult(Object source, boolean success, ArrayList<Integer> ids);
    }

    private static class ScoreEntry {
        float score;
        int first;
        int second;

        ScoreEntry(float score, int first, int second) {
            this.score = score;
            this.first = first;
            this.second = second;
        }
    }

    interface DataListener {
        void onData(byte[] data);
    }

    // Capitalizes the first letter when at least three characters are entered into an empty field.
    private static class CapitalizeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Acts only when this edit replaces the whole current text, meaning the field ends up
            // holding just the inserted chunk.
            if (dest.length() - (dend - dstart) != 0) {
                return null;
            }
            // Chunks shorter than three characters, such as single keystrokes, pass through
            // unchanged. Returning null keeps the source as typed.
            if (end - start < 3) {
                return null;
            }
            char first = source.charAt(start);
            if (Character.isUpperCase(first)) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(Character.toUpperCase(first));
            for (int i = start + 1; i < end; i++) {
                builder.append(source.charAt(i));
            }
            // Spans from the source are carried over, so styled input keeps its spans after the
            // case change.
            if (source instanceof Spanned) {
                SpannableString spannable = new SpannableString(builder);
                TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, spannable, 0);
                return spannable;
            }
            return builder;
        }
    }

    private static class NameComparator extends BaseItemComparator {
        private NameComparator() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle first, AnswerReward.Puzzle second) {
            String name1 = first.getName();
            String name2 = second.getName();
            // An empty or null name counts as unnamed. With direction -1 the sign flips, so
            // unnamed items come first. Equal names, ignoring case, go to tieBreak.
            boolean empty1 = TextUtils.isEmpty(name1);
            boolean empty2 = TextUtils.isEmpty(name2);
            if (!empty1 && !empty2) {
                int cmp = name1.compareToIgnoreCase(name2);
                if (cmp == 0) {
                    return tieBreak(first, second, direction);
                }
                return cmp * direction;
            }
            // items without a name go last
            return (empty1 && empty2 ? 0 : empty1 ? 1 : -1) * direction;
        }
    }

    private static class RatingComparator extends BaseItemComparator {
        private RatingComparator() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle first, AnswerReward.Puzzle second) {
            float rating1 = first.getRating();
            float rating2 = second.getRating();
            if (rating1 == rating2) {
                return tieBreak(first, second, direction);
            }
            // With direction 1 the higher rating sorts first: rating1 < rating2 returns a positive
            // value, which places the first item after the second. Exactly equal ratings go to
            // tieBreak.
            return rating1 < rating2 ? direction : -direction;
        }
    }

    // Puts started items first, then falls back to the wrapped comparator.
    private static class ChainComparator extends BaseItemComparator {
        BaseItemComparator inner;

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        ChainComparator(BaseItemComparator inner) {
            super();
            this.inner = inner;
        }

        @Override
        public int compareItems(AnswerReward.Puzzle first, AnswerReward.Puzzle second) {
            int result = compareStarted(first, second);
            if (result != 0) {
                return result;
            }
            return inner.compareItems(first, second);
        }
    }

    private static class ScoredText {
        double score;
        String text;

        ScoredText(String text) {
            this.text = text;
        }
    }

    private void showPreviewDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_preview_type, null);

        styleDialogView(view);

        final Dialog d = new Dialog(this);

        UDialog.setup(d, true);
        d.setContentView(view);

        final View sml = view.findViewById(R.id.txtSmall);
        final View med = view.findViewById(R.id.txtMedium);
        final View lrg = view.findViewById(R.id.txtBig);
        final View huge = view.findViewById(R.id.txtHuge);

        final View smallFontTap = view.findViewById(R.id.tapSmallFont);
        final View showNamesTap = view.findViewById(R.id.tapShowNames);
        final View showSymbolsTap = view.findViewById(R.id.tapShowSymbols);
        final View showTagsTap = view.findViewById(R.id.tapShowTags);

        final View img3 = view.findViewById(R.id.imgSmall);
        final View img2 = view.findViewById(R.id.imgMedium);
        final View img1 = view.findViewById(R.id.imgBig);
        final View img0 = view.findViewById(R.id.imgHuge);
        final View imgG1 = view.findViewById(R.id.imgMediumGrid);
        final View imgG0 = view.findViewById(R.id.imgBigGrid);

        final View smallFontImg = view.findViewById(R.id.imgSmallFont);
        final View showNamesImg = view.findViewById(R.id.imgShowNames);
        final View showSymbolsImg = view.findViewById(R.id.imgShowSymbols);
        final View showTagsImg = view.findViewById(R.id.imgShowTags);

        img3.setSelected(previewType == 0);
        img2.setSelected(previewType == 3);
        img1.setSelected(previewType == 1);
        img0.setSelected(previewType == 2);
        imgG1.setSelected(previewType == 5);
        imgG0.setSelected(previewType == 6);
        smallFontImg.setSelected(paused);
        showNamesImg.setSelected(this.showNames);
        showTagsImg.setSelected(this.showTags);
        showSymbolsImg.setSelected(this.showSymbols);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // Image views map to a fixed type. The medium text toggles between 3 and 5, and
                // the big text (the final else) toggles between 1 and 6.
                int p;
                if (v == imgG1)
                    p = 5;
                else if (v == imgG0)
                    p = 6;
                else if (v == img2)
                    p = 3;
                else if (v == img1)
                    p = 1;
                else if (v == img0 || v == huge)
                    p = 2;
                else if (v == img3 || v == sml)
                    p = 0;
                else if (v == med)
                    p = previewType == 3 ? 5 : 3;
                else {
                    if (previewType != 1)
                        p = 1;
                    else
                        p = 6;
                }
                // The type is persisted before the grid width, button and list are rebuilt, so
                // those rebuilds see the new value.
                previewType = p;
                UApp.AppState.putInt("MAP_PREVIEW_TYPE", previewType);

                updateGridWidth();
                updatePreviewButton();
                refreshList2();
            }
        };
        img3.setOnClickListener(onClickListener);

        img2.setOnClickListener(onClickListener);
        img1.setOnClickListener(onClickListener);
        img0.setOnClickListener(onClickListener);
        imgG1.setOnClickListener(onClickListener);
        imgG0.setOnClickListener(onClickListener);

        sml.setOnClickListener(onClickListener);
        med.setOnClickListener(onClickListener);
        lrg.setOnClickListener(onClickListener);
        huge.setOnClickListener(onClickListener);

        // In grid mode the small-font and tags toggles are hidden and get no listener. The
        // small-font state is held in paused and stored as MAPS_SMALL_FONT.
        if (isGridMode())
        {
            smallFontTap.setVisibility(View.GONE);
            showTagsTap.setVisibility(View.GONE);
        } else {
            smallFontTap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paused = !paused;
                    UApp.AppState.putBoolean("MAPS_SMALL_FONT", paused);
                    smallFontImg.setSelected(paused);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        showNamesTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNames = !showNames;

                // The batch writes both flags together, so show_names_asked is set whenever a
                // choice is stored.
                UApp.AppState.beginBatch();
                UApp.AppState.putBoolean("show_names", showNames);
                UApp.AppState.putBoolean("show_names_asked", true);
                UApp.AppState.endBatch();

                showNamesImg.setSelected(showNames);
                adapter.notifyDataSetChanged();
            }
        });
        showTagsTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTags = !showTags;

                UApp.AppState.putBoolean("show_tags", showTags);
                showTagsImg.setSelected(showTags);
                adapter.notifyDataSetChanged();
            }
        });
        showSymbolsTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSymbols = !showSymbols;

                UApp.AppState.putBoolean("SHOW_SYMBOLS", showSymbols);
                showSymbolsImg.setSelected(showSymbols);
                adapter.notifyDataSetChanged();
            }
        });

        d.show();
    }

    private void refreshList2() {
        updateAdapter();
        adapter.notifyDataSetChanged();
    }

    private void selectPuzzle(String fileName) {
        AnswerReward.Puzzle item = currentGroup.findByFile(fileName);
        if (item != null) {
            lastQuery = fileName;

            // The tutorial check wins over the opened, solved and progress checks. For example, an
            // opened, unsolved puzzle with progress gives 1.
            lastMode = UApp.AppState.library.isTutorial(item)
                    ? 12
                    : !item.isOpened()
                    ? 6
                    : item.isSolved()
                    ? 5
                    : item.hasProgress() ? 1 : 0;

            switchMode(14);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves multi-select before any mode navigation is considered.
        if (multiSelect)
        {
            clearList(true);
            return;
        }
        if (isFolderMode() && lastMode == 17) {
            switchMode(selectedIndex < 31 ? 4 : 3);
        } else if (lastMode == 19) {
            switchMode(7);
        } else {
            if (isFolderMode() && backMode != 24) {
                if (lastMode == 18) {
                    switchMode(backMode);
                    return;
                }
                if (mode == 13 || mode == 20) {
                    switchMode(backMode);
                    return;
                }
            }
            if (isFolderMode() && mode != 24)
                switchMode(24);
            else if (mode == 26)
                switchMode(22);
            else if (mode == 27)
                switchMode(23);
            else if (!isHomeScreen())
                switchMode(21);
            else
                finish();
        }
    }
    private boolean isListScreen()
    {
        return lastMode == 15 || lastMode == 16;
    }
    private boolean isListOrSortScreen()
    {
        // && binds tighter than ||, so lastMode 17 counts only while ascending is set.
        return isListScreen() || lastMode == 17 && ascending;
    }
    private boolean isMainScreen()
    {
        return isHomeScreen() || isBrowseScreen();
    }
    private boolean isHomeScreen()
    {
        return mode == 21;
    }
    private boolean isBrowseScreen()
    {
        return mode == 22 || mode == 23;
    }
    private boolean isInfoScreen()
    {
        return mode == 24
                || mode == 3
                || mode == 4
                || mode == 7;
    }
    private boolean isInfoListScreen()
    {
        return lastMode == 24
                || lastMode == 3
                || lastMode == 4
                || lastMode == 7;
    }
    private boolean isSortTargetScreen()
    {
        return mode == 8
                || mode == 11
                || mode == 12;
    }
    private boolean isSortTargetList()
    {
        return lastMode == 8
                || lastMode == 11
                || lastMode == 12;
    }

    // Moves the listed items to the end of the list in the given direction.
    private void applySortOrder(AnswerReward.IdList t, int d)
    {
        if (d != 1 && d != -1)
            return;

        int size = t.ids.size();
        // Walks the ids front to back for d == 1 and back to front for d == -1. Each match is
        // moved to the tail, so the last id visited ends up last. With ids [a, b, c], d == 1
        // leaves ..., a, b, c and d == -1 leaves ..., c, b, a.
        for (int start = d == 1 ? 0 : size - 1; d == 1 ? start < size : start >= 0; start += d) {
            Integer key = t.ids.get(start);
            AnswerReward.Puzzle value = UApp.AppState.library.getIndex().byId.get(key);
            if (value != null){
                // Ids with no entry in the index, or whose puzzle is not in the filtered list, are
                // skipped without error.
                int pos = filteredItems.indexOf(value);
                if (pos != -1) {
                    filteredItems.remove(pos);
                    filteredItems.add(value);
                }
            }

        }
    }

    // Bit 0x10000000 puts started puzzles first; the rest is criterion * 2 + (1 for reversed order).
    private int getSortMode()
    {
        int mode;
        if (isListOrSortScreen()) {
            // cachedSort is used only after changeSort has set it and cleared dirty. Otherwise the
            // persisted SORT_TOP100 value is reread.
            mode = dirty || cachedSort == -1
                    ? UApp.AppState.getInt("SORT_TOP100", 4)
                    : cachedSort;

        } else
            mode = UApp.AppState.getInt("SORT_BY", 0x10000001);

        return mode;
    }

    private void sortPuzzles() {
        if (!isFolderMode()) {
            return;
        }
        // Empty and single-item lists are left as they are.
        if (filteredItems.size() <= 1) {
            return;
        }
        // Lists in mode 20 keep their order unless forceSort is set.
        if (lastMode == 20 && !forceSort)
            return;
        int default_mode = getSortMode();

        // The top bit 0x10000000 only chooses the started-first chain, and 0xefffffff strips it.
        // The low bit of the remaining value is the direction (odd means -1) and value / 2 selects
        // the criterion. For example, 0x10000001 is criterion 0, started-first, direction -1. A
        // stored 4 is criterion 2, direction 1, with no started-first chain.
        boolean invertedMode = (0x10000000 & default_mode) != 0;
        BaseItemComparator comparator;
        int sortMode = 0xefffffff & default_mode;
        int ascOrDesc = sortMode % 2 != 0 ? -1 : 1;
        switch (sortMode / 2) {
            case 0:
                if (isSortTargetList()) {
                    if (lastMode == 8) {
                        applySortOrder(UApp.AppState.library.recentOrder, ascOrDesc);
                    } else if (lastMode == 11) {
                        applySortOrder(UApp.AppState.library.favoriteOrder, ascOrDesc);
                    } else if (lastMode == 12) {
                        applySortOrder(UApp.AppState.library.tutorialOrder, ascOrDesc);
                    }
                    // On these lists the stored id order replaces the comparator, and the
                    // started-first bit triggers a NatOrder pass on top of it.
                    if (invertedMode)
                        Collections.sort(filteredItems, new NatOrder());

                    return;
                }
                comparator = new DefaultComparator();
                break;
            case 1:
                comparator = new SizeComparator();
                break;
            case 2:
                comparator = isListScreen()
                        ? new TopIndexComparator(unsolvedInd)
                        : new RatingComparator();
                break;
            case 3:
                comparator = new DifficultyComparator();
                break;
            case 4:
                comparator = new NameComparator();
                break;
            case 5:
                comparator = new AuthorComparator();
                break;
            case 6:
                // The shared app random drives the shuffle, and the direction bit has no effect on
                // it.
                Collections.shuffle(filteredItems, UApp.AppState.random);
                if (invertedMode)
                    Collections.sort(filteredItems, new NatOrder());
                return;
            case 7:
                comparator = new FunComparator();
                break;
            default:
                // Criteria outside 0..7 leave the list unsorted.
                return;
        }
        comparator.direction = ascOrDesc;

        // compareStarted decides first, and its result is returned without this comparator's
        // direction applied.
        BaseItemComparator sorter = invertedMode ? new ChainComparator(comparator) : comparator;
        Collections.sort(filteredItems, sorter);
    }

    private void changeSort(int mode, int defaultVal, boolean invertedMode, boolean defaultInverted) {

        // Nothing is stored when both the value and the started-first state match what the dialog
        // opened with.
        if (mode != defaultVal || invertedMode != defaultInverted) {
            int stored = mode;
            if (invertedMode)
                stored = 0x10000000 | mode;

            // On list and sort screens the full value, including the started-first bit, lives only
            // in cachedSort. Only a criterion-2 choice is persisted, and it is stored without that
            // bit.
            if (isListOrSortScreen()) {
                cachedSort = stored;
                if (mode / 2 == 2) {
                    UApp.AppState.putInt("SORT_TOP100", mode);
                }
                dirty = false;
            } else
                UApp.AppState.putInt("SORT_BY", stored);
        }
        // Random (12 or 13) reshuffles even when it is already selected, so choosing it again
        // yields a new order.
        if (mode != defaultVal || invertedMode != defaultInverted || mode / 2 == 6) {
            sortPuzzles();
            adapter.notifyDataSetChanged();
            activeScroll.scrollToTop();
        }
    }

    /* -----------------sort--------------- */
    private void showSortDialog() {
        if (isFolderMode() && !isInfoScreen()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dlg_sort, null);

            final UDialog d = new UDialog(this);
            d.setContentView(view, 0, true);

            // The array index is the stored sort value (criterion * 2 + direction bit), so the
            // setTag(i) calls below hand changeSort that value directly. Slot 13 is null because
            // random has only the value 12.
            final View[] arr = {view.findViewById(R.id.date1), view.findViewById(R.id.date2), view.findViewById(R.id.size1), view.findViewById(R.id.size2), view.findViewById(R.id.rating2), view.findViewById(R.id.rating1), view.findViewById(R.id.diff2), view.findViewById(R.id.diff1), view.findViewById(R.id.name1), view.findViewById(R.id.name2), view.findViewById(R.id.author1), view.findViewById(R.id.author2), view.findViewById(R.id.random1), null, view.findViewById(R.id.fun2), view.findViewById(R.id.fun1)};

            final View chk1 = view.findViewById(R.id.startedFirst1);
            View chk2 = view.findViewById(R.id.startedFirst3);

            int mode = getSortMode();
            boolean invertedMode = (0x10000000 & mode) != 0;
            final int defaultVal = mode & 0xefffffff;

            // defaultVal is used as the array index, so it has to be one of 0..15.
            if (arr[defaultVal] != null)
                arr[defaultVal].setSelected(true);
            if (invertedMode)
                chk1.setSelected(true);

            // Any option click sets this flag before dismissing. The dismiss listener then applies
            // only a checkbox change, and only when the dialog was closed without picking a sort.
            final AtomicBoolean flag = new AtomicBoolean(false);
            final boolean defaultInverted = invertedMode;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag.set(true);
                    d.dismiss();

                    int tag = (Integer) v.getTag();
                    // tags from 1000 toggle the order of the criterion
                    if (tag >= 1000) {
                        tag -= 1000;

                        // The tag minus 1000 is the criterion's even value. If it names the
                        // current criterion, the low bit flips and the order reverses. For
                        // example, with current 5, rating3 (1004) gives 4 & ~1 == 4, so tag = 5 ^
                        // 1 = 4. For any other criterion, date (0) and difficulty (6) open on
                        // their odd value and the rest on the even one. For example, date3 while
                        // sorted by 8 gives 1.
                        if (tag == (defaultVal & (~1)))
                            tag = defaultVal ^ 1;
                        else if (tag == 0 || tag == 6)
                            tag |= 1;
                    }

                    boolean inverted = chk1.isSelected();

                    changeSort(tag, defaultVal, inverted, defaultInverted);
                }
            };

            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null) {
                    arr[i].setTag(i);
                    arr[i].setOnClickListener(onClickListener);
                }
            }

            View v1;
            v1 = view.findViewById(R.id.date3);
            v1.setTag(1000);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.size3);
            v1.setTag(1002);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.rating3);
            v1.setTag(1004);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.diff3);
            v1.setTag(1006);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.fun3);
            v1.setTag(1014);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.name3);
            v1.setTag(1008);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.author3);
            v1.setTag(1010);
            v1.setOnClickListener(onClickListener);

            v1 = view.findViewById(R.id.random3);
            v1.setTag(12);
            v1.setOnClickListener(onClickListener);

            View.OnClickListener onClickListener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both started-first views toggle the single state held by chk1, which is the
                    // one read when sorting.
                    v = chk1;
                    v.setSelected(!v.isSelected());
                }
            };

            chk1.setOnClickListener(onClickListener2);
            chk2.setOnClickListener(onClickListener2);

            d.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Keeps the current sort value and passes only the started-first state, which
                    // changeSort acts on only if it differs from the state at opening.
                    if (!flag.get()) {
                        boolean inverted = chk1.isSelected();

                        changeSort(defaultVal, defaultVal, inverted, defaultInverted);
                    }
                }
            });
            d.show(true);
        }
    }


    private void showSpinner() {
        // lastPos counts nested show calls. The animation starts only on the 0 to 1 step.
        if (lastPos == 0 && emptyView != null) {
            Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.spinner_ani);
            emptyView.startAnimation(hyperspaceJump);
            emptyView.setVisibility(View.VISIBLE);
        }
        ++lastPos;
    }

    private void hideSpinner() {
        // Extra hide calls at zero are ignored, so the count never goes negative, and the spinner
        // is hidden only when it returns to zero.
        if (lastPos == 0)
            return;
        if (--lastPos == 0) {
            if (emptyView != null) {
                emptyView.clearAnimation();
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void cancelTask() {
        if (activeCache != null) {
            activeCache.cancel();
            activeCache = null;
            // Hides only when a task was actually cancelled, which keeps the spinner count matched
            // with its show.
            hideSpinner();
        }
    }

    private void resetState()
    {
        mapList.clear();
        selectedMap = null;
        if (pendingCache != null) {
            pendingCache.cancel();
            pendingCache = null;
            // The dialog is dismissed only when a pending cache load was cancelled.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

}
