package com.mimeno.jcross;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SimpleSpinner;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.ActionClickListener;
import unnamed.ActionModeListener;
import unnamed.AuthorTopScreen;
import unnamed.CategoryInfo;
import unnamed.ClickListener;
import unnamed.CloudSyncActivity;
import unnamed.CommentsScreen;
import unnamed.CustomDialog;
import unnamed.DeferredTask3;
import unnamed.DelegatingAdapter;
import unnamed.DismissActionListener;
import unnamed.EnterKeyListener;
import unnamed.FilterButtonListener;
import unnamed.FilterDismissListener;
import unnamed.FilterSettings;
import unnamed.FilterSettingsBinder;
import unnamed.FolderItem2;
import unnamed.GuildCallback;
import unnamed.GuildOpenTask;
import unnamed.GuildScreen;
import unnamed.ItemSelectListener;
import unnamed.LoadState;
import unnamed.MapActionClickListener;
import unnamed.MapAdapter;
import unnamed.MarkupRenderer;
import unnamed.MultiClickListener;
import unnamed.MultiRoleAdapter;
import unnamed.NetTask;
import unnamed.NewPuzzleCallback;
import unnamed.NewPuzzleDialog;
import unnamed.OnMapChangeListener;
import unnamed.PinFilterListener;
import unnamed.PreviewTypeClickListener;
import unnamed.PuzzleLibrary;
import unnamed.PuzzleStore;
import unnamed.RangeChangeListener;
import unnamed.ResetTextListener;
import unnamed.RunTaskListener;
import unnamed.SmallFontClickListener;
import unnamed.SortClickListener;
import unnamed.SortDismissListener;
import unnamed.SortToggleListener;
import unnamed.SoundFx;
import unnamed.SpinnerLinkListener;
import unnamed.StatsDialog;
import unnamed.TagClickListener;
import unnamed.ToggleClickListener;
import unnamed.ToggleRowListener;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {

    /**
     * Request code matched against the result of the folder picker below.
     */
    public static final int REQUEST_PICK_FOLDER = 10060;

    public LoadState loadState;
    public PuzzleStore puzzleStore;
    public boolean needsReload;
    public MapAdapter adapter;
    public boolean paused;
    public CorrectGridView gridView;
    public AbsListView listView;
    public int scrollPosition;
    public boolean smallFontGreen;
    public FolderItem2 folder;
    public boolean smallFont;
    public boolean showNames;
    public boolean showTags;
    public boolean showSymbols;
    public int previewType;
    public boolean creatingPuzzle;
    public NetTask downloadTask;
    public boolean firstLoad;
    public boolean editMode;
    public boolean xrayMode;
    public boolean loading;
    public int loadedCount;
    public ProgrBarCircle progressBar;
    public boolean destroyed;
    public int listType = 23;
    public int category = 23;
    /**
     * -1 means no subcategory. The code here reads subCategory only when category is 18.
     */
    public int subCategory = -1;
    public final ClickListener folderClickListener = new ClickListener(this, 0);
    public final DelegatingAdapter delegatingAdapter = new DelegatingAdapter(16, this);
    public final MultiRoleAdapter multiRoleAdapter = new MultiRoleAdapter(18, this);
    public final MapActionClickListener mapActionListener = new MapActionClickListener(this, 0);
    public final ArrayList items;

    @Override
    public final void handleMenuItem(int itemId) {
        if (itemId == R.id.action_refresh) {
            reloadList(10000, true);
            UApp.instance.logEvent("open_refresh");
        } else if (itemId == R.id.action_preview_type) {
            View view = ((LayoutInflater) getSystemService("layout_inflater"))
                    .inflate(R.layout.dlg_preview_type, null);
            // Sound effects in the inflated dialog follow the user preference.
            SoundFx.enableSoundFxReqByPref(view);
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
            boolean green = category == 24 || category == 29 || category == 30;
            imgSmall.setSelected(previewType == 0);
            imgMedium.setSelected(previewType == 3);
            imgBig.setSelected(previewType == 1);
            imgHuge.setSelected(previewType == 2);
            imgMediumGrid.setSelected(previewType == 5);
            imgBigGrid.setSelected(previewType == 6);
            // The small-font selection reflects whichever flag the current category uses.
            imgSmallFont.setSelected(green ? smallFontGreen : smallFont);
            imgShowNames.setSelected(showNames);
            imgShowTags.setSelected(showTags);
            imgShowSymbols.setSelected(showSymbols);
            // One listener serves all size images and labels; it gets every view it may need to
            // update.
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
            // The grid layout offers no small-font or tags toggles, so the small-font listener is
            // attached only for the list.
            if (listView == gridView) {
                tapSmallFont.setVisibility(View.GONE);
                tapShowTags.setVisibility(View.GONE);
            } else {
                tapSmallFont.setOnClickListener(new SmallFontClickListener(this, green, imgSmallFont));
            }
            tapShowNames.setOnClickListener(new ToggleClickListener(this, imgShowNames, 0));
            tapShowTags.setOnClickListener(new ToggleClickListener(this, imgShowTags, 1));
            tapShowSymbols.setOnClickListener(new ToggleClickListener(this, imgShowSymbols, 2));
            // DismissActionListener is wired to the dialog's close control through the activity
            // helper.
            setDialogCloser(view, new DismissActionListener(this, 24, dialog));
            dialog.show();
            UApp.instance.logEvent("open_previewtype");
        } else if (itemId == R.id.action_filter) {
            // The filter and sort dialogs open only once the list is ready. A tap before that does
            // nothing.
            if (isListReady()) {
                // This "green" differs from the one in the preview dialog (categories 24, 29, 30).
                // Here it picks the separate saved filter key and is passed to the binder and
                // apply task.
                boolean green = category == 2;
                TextView[] tagViews = new TextView[6];
                View view = ((LayoutInflater) getSystemService("layout_inflater"))
                        .inflate(R.layout.dlg_filter, null);
                EditText editName = (EditText) view.findViewById(R.id.editName);
                EditText editAuthor = (EditText) view.findViewById(R.id.editAuthor);
                // The hint shows that the name field also takes #id and [#id] forms.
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
                // The color-count bar uses 10 stars; its range label width is sized from "10-12".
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
                // The end index 4 matches the four chars of "≥4.0"; each end index must track its
                // sample string's length.
                paint.getTextBounds("\u22654.0", 0, 4, rect);
                txtR1range.setMinWidth(rect.width() + 5);
                txtR3range.setMinWidth(rect.width() + 5);
                paint.getTextBounds("4.0-5.0", 0, 7, rect);
                txtR2range.setMinWidth(rect.width() + 5);
                paint.getTextBounds("10-12", 0, 5, rect);
                txtColorsRange.setMinWidth(rect.width() + 5);
                sizePreset.setArray(getResources().getStringArray(R.array.sizePresets_list));
                // Pickers get their range before loadFrom below writes saved values into them.
                numWidth.initRange();
                numHeight.initRange();
                CategoryInfo[] categories = PuzzleLibrary.categories;
                // True for categories 0, 1, 19 and single-type categories, and for 18 unless the
                // subcategory's colorMode is -1. The && short-circuit reads
                // categories[subCategory] only when the category is 18, so subCategory must be a
                // valid index then.
                boolean fixedColors = !(category != 0 && category != 1 && !isSingleTypeCategory() && category != 19
                        && (category != 18 || categories[subCategory].colorMode == -1));
                boolean hideColors;
                // For category 19 with no folder, colors stay shown. On its own this flag hides
                // nothing; the colors row is hidden only when fixedColors is also true.
                if (category == 0 || category == 16 || (category == 18 && categories[subCategory].colorMode == 0)) {
                    hideColors = true;
                } else if (category == 19) {
                    FolderItem2 currentFolder = folder;
                    hideColors = currentFolder != null && !currentFolder.colored;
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
                // Category 2 keeps its filter under its own pref key, so editing one set never
                // overwrites the other.
                String saved = UApp.instance.getPref(green ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);
                FilterSettings settings = new FilterSettings(saved);
                // Saved values go into the views before the change listeners are attached.
                binder.loadFrom(true, settings);
                rating1.setOnChangingListener(new RangeChangeListener(this, txtR1range, rating1, 0));
                rating2.setOnChangingListener(new RangeChangeListener(this, txtR2range, rating2, 1));
                rating3.setOnChangingListener(new RangeChangeListener(this, txtR3range, rating3, 2));
                colorsBar.setOnChangingListener(new RangeChangeListener(this, txtColorsRange, colorsBar, 3));
                // Include and exclude act as a pair; each gets both buttons so it can switch the
                // other.
                btnTagsInclude.setOnClickListener(new ToggleRowListener(btnTagsInclude, btnTagsExclude, 0));
                btnTagsExclude.setOnClickListener(new ToggleRowListener(btnTagsInclude, btnTagsExclude, 1));
                btnAddTag.setOnClickListener(new MultiClickListener((Object) this, (Object) binder, view,
                        (Object) tagViews, (Object) btnAddTag, 5));
                // The bound 6 matches the length of tagViews.
                for (int i = 0; i < 6; i++) {
                    tagViews[i].setOnClickListener(new TagClickListener(this, binder, i, view, tagViews, btnAddTag));
                }
                chkSides.setOnClickListener(new ActionClickListener(binder, 0));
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
                // Categories 19 and 20 have no author field in the filter.
                if (category == 20 || category == 19) {
                    view.findViewById(R.id.authorHolder).setVisibility(View.GONE);
                }
                // The black-white and colored checkboxes only apply when colors aren't fixed by
                // the category.
                if (fixedColors) {
                    chkBlackWhite.setVisibility(View.GONE);
                    chkColored.setVisibility(View.GONE);
                    if (hideColors) {
                        view.findViewById(R.id.colorsHolder).setVisibility(View.GONE);
                    }
                }
                // Low-rated stays visible for online lists other than 4, for folder categories,
                // and for the listed categories or rated subcategories of 18.
                if ((!isOnlineCategory() || category == 4) && !isFolderCategory()) {
                    if ((category != 18 || !categories[subCategory].hasRatings) && category != 20 && category != 21
                            && category != 10 && category != 11 && category != 2 && category != 19) {
                        chkLowRated.setVisibility(View.GONE);
                    }
                }
                // Categories 10 and 11 show no progress-state checkboxes.
                if (category == 10 || category == 11) {
                    chkNotStarted.setVisibility(View.GONE);
                    chkStarted.setVisibility(View.GONE);
                    chkSolved.setVisibility(View.GONE);
                }
                // Logic-type options apply only to subcategories whose logicType is 0.
                if (category == 18 && categories[subCategory].logicType != 0) {
                    view.findViewById(R.id.SLholder).setVisibility(View.GONE);
                }
                // Subcategories from 33 up get no tag filter.
                if (category == 18 && subCategory >= 33) {
                    view.findViewById(R.id.tagsAllowed).setVisibility(View.GONE);
                }
                view.findViewById(R.id.btnResetName).setOnClickListener(new ResetTextListener(editName, 0));
                view.findViewById(R.id.btnResetAuthor).setOnClickListener(new ResetTextListener(editAuthor, 1));
                // Size preset and width/height pickers are cross-linked so changing one updates
                // the others.
                sizePreset.setOnItemSelectedListener(new SpinnerLinkListener(numWidth, numHeight, 0));
                numWidth.setOnItemSelectedListener(new ItemSelectListener(numWidth, numHeight, sizePreset, 0));
                numHeight.setOnItemSelectedListener(new ItemSelectListener(numWidth, numHeight, sizePreset, 1));
                CustomDialog dialog = new CustomDialog(this);
                dialog.setContent(1, view, true);
                dialog.addButton(null, R.drawable.ic_help_blk, false, new MapActionClickListener(this, 8));
                dialog.addButton(null, R.drawable.ic_delete_blk, false, new ActionClickListener(binder, 1));
                // Pinning is offered only for pinnable categories or custom lists.
                if (isPinnableCategory() || isCustomList()) {
                    dialog.addButton(null, R.drawable.ic_pin_blk, true, new PinFilterListener(this, 27, binder));
                }
                // One task is shared by the play button and the Enter key of both text fields, so
                // every path applies the filter the same way.
                DeferredTask3 applyTask = new DeferredTask3(this, binder, green, 1);
                dialog.addButton(null, R.drawable.ic_play_black, true, new RunTaskListener(10, applyTask));
                // Dismissing with green passed on keeps the dismiss step on the same filter set as
                // the apply task.
                dialog.setOnDismiss(new FilterDismissListener(this, binder, green));
                EnterKeyListener enterListener = new EnterKeyListener(applyTask, dialog, 1);
                editName.setOnEditorActionListener(enterListener);
                editAuthor.setOnEditorActionListener(enterListener);
                dialog.show(true);
                UApp.instance.logEvent("open_filter");
            }
        } else if (itemId == R.id.action_new_puzzle) {
            // Creation needs sign-in. While one creation is running, the creatingPuzzle flag
            // blocks a second dialog.
            if (canCreateNewPuzzle() && signedIn && !creatingPuzzle) {
                NewPuzzleDialog.show(this, null, null, new NewPuzzleCallback(18, this));
            }
        } else if (itemId == R.id.action_mode_edit) {
            // The toggle is saved before the views update, so the stored mode matches the screen.
            editMode = !editMode;
            UApp.instance.setPref("maps_editmode", editMode);
            updateEditModeViews();
            // Items are rebound because edit mode changes how each one is drawn.
            adapter.notifyDataSetChanged();
        } else if (itemId == R.id.action_lamp_on) {
            xrayMode = !xrayMode;
            UApp.instance.setPref("MAPS_XRAYS", xrayMode);
            // Availability is checked again after the toggle. The icon is set only while the
            // action is shown.
            boolean lampVisible = isXrayAvailable();
            showAction(R.id.action_lamp_on, lampVisible, lampVisible);
            if (lampVisible) {
                setActionIcon(R.id.action_lamp_on,
                        xrayMode ? R.drawable.ic_lamp_white_on : R.drawable.ic_lamp_white_off);
            }
            adapter.notifyDataSetChanged();
        } else if (itemId == R.id.action_sort) {
            // listType 5 is the series list. It is the only custom list that can be sorted, and it
            // uses its own layout.
            boolean series = listType == 5;
            if (isListReady() && (!isCustomList() || series)) {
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
                // Indices follow the stored sort-order numbering, not the view id suffixes
                // (rating2 is 4, rating1 is 5). Reordering them changes what saved orders mean.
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
                // Clearing bit 28 (0x10000000) leaves the option index, e.g. 0x10000003 gives
                // startedFirst true and index 3. The index must stay below 18 or options[] throws.
                int sortIndex = sortOrder & 0xefffffff;
                View selected = options[sortIndex];
                // Not every slot is filled: 13 never is, and 12 and 14..17 stay empty in series
                // mode, so a stored order may match no view.
                if (selected != null) {
                    selected.setSelected(true);
                }
                if (startedFirst) {
                    startedFirst1.setSelected(true);
                }
                // One mutable flag is shared by the click listener and the dismiss listener, so
                // the dismiss step sees whether a choice was made while the dialog was open.
                AtomicBoolean changed = new AtomicBoolean(false);
                SortClickListener sortListener = new SortClickListener(this, changed, dialog, sortIndex, series,
                        startedFirst1, startedFirst);
                // Each view is tagged with its own index, so one listener serves every option.
                // Null slots get no tag or listener.
                for (int i = 0; i < 18; i++) {
                    View option = options[i];
                    if (option != null) {
                        option.setTag(Integer.valueOf(i));
                        option.setOnClickListener(sortListener);
                    }
                }
                // Third-column views carry 1000 plus the first index of their row's pair (date 0
                // gives 1000, size 2 gives 1002). This keeps them apart from the plain indices
                // 0..17.
                View date3 = view.findViewById(R.id.date3);
                date3.setTag(Integer.valueOf(1000));
                date3.setOnClickListener(sortListener);
                View size3 = view.findViewById(R.id.size3);
                size3.setTag(Integer.valueOf(1002));
                size3.setOnClickListener(sortListener);
                TextView rating3 = (TextView) view.findViewById(R.id.rating3);
                if (series) {
                    // In series mode the labels show what rating3 and diff3 sort by there; the
                    // tags stay the same.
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
                    // Unlike the other third-column views, this tag is the plain index 12, the
                    // same value random1 carries.
                    random3.setTag(Integer.valueOf(12));
                    random3.setOnClickListener(sortListener);
                }
                // Both "started first" views share one toggle listener, so tapping either flips
                // the same state.
                SortToggleListener startedFirstListener = new SortToggleListener(startedFirst1, 0);
                startedFirst1.setOnClickListener(startedFirstListener);
                startedFirst3.setOnClickListener(startedFirstListener);
                // The dismiss listener gets the index and flag read when the dialog opened, plus
                // the shared changed flag.
                dialog.setOnDismiss(new SortDismissListener(this, changed, startedFirst1, sortIndex, startedFirst));
                dialog.show(true);
                UApp.instance.logEvent(series ? "open_sort_series" : "open_sort");
            }
        } else if (itemId == R.id.action_help) {
            SpannableStringBuilder legend = new SpannableStringBuilder(getString(R.string.guide_legend));
            MarkupRenderer.apply(this, legend);
            CustomDialog.showText(this, legend, false, null, false, true, false, 0, null, false,
                    R.dimen.dlg_ext_w, true, false, false, null);
            UApp.instance.logEvent("open_legend");
        } else if (itemId == R.id.action_stats) {
            StatsDialog.show(this);
            UApp.instance.logEvent("open_stats_maps");
        } else if (itemId == R.id.action_guild) {
            GuildCallback callback = new GuildCallback(15, this);
            // ignore repeated taps within a second
            if (SystemClock.elapsedRealtime() >= GuildScreen.lastOpenTime + 1000L) {
                // lastOpenTime is static, so the one-second window covers every instance.
                // elapsedRealtime is monotonic, so clock changes don't affect it.
                GuildScreen.lastOpenTime = SystemClock.elapsedRealtime();
                GuildScreen.open(this, new GuildOpenTask(this, callback, folderClickListener, null,
                        multiRoleAdapter, delegatingAdapter, 1));
            }
            // The event is logged even when the tap falls inside the window and nothing opens.
            UApp.instance.logEvent("open_guild_maps");
        } else if (itemId == R.id.action_recent_comments) {
            CommentsScreen.show(this, null, true, null, null, category, multiRoleAdapter, delegatingAdapter);
        } else if (itemId == R.id.action_open_user_puzzle) {
            try {
                // The picked tree comes back through onActivityResult with REQUEST_PICK_FOLDER.
                // Read permission is requested on the returned URI.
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
            AuthorTopScreen.show(this, true, null, delegatingAdapter, multiRoleAdapter, null, null);
        } else if (itemId == R.id.action_buy_vip) {
            UApp.openBuyVip(this);
        }
    }
}
