package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.SmoothScrollView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import unnamed.OnMapChangeListener;
import unnamed.DelegatingAdapter;
import unnamed.ActionModeListener;
import unnamed.StringUtil;
import unnamed.MapEntry;
import unnamed.CustomDialog;
import unnamed.ProgressController;
import unnamed.IdListStore;
import unnamed.BaseGame;
import unnamed.PendingRate;
import unnamed.BaseActivity;
import unnamed.ActionItem;
import unnamed.MapRegistry;
import unnamed.AtomicHelperBase;
import unnamed.ScrollHideTask;
import unnamed.IndexUtil;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.MapActionClickListener;
import unnamed.CloudSyncActivity;
import unnamed.MenuActionListener;
import unnamed.SpanTextUtils;
import unnamed.PuzzleLibrary;
import unnamed.ClickListener;
import unnamed.PuzzleColors;
import unnamed.MapTask;
import unnamed.MapAdapter;
import unnamed.DeferredTask3;
import unnamed.FolderItem2;
import unnamed.DocumentEntry;
import unnamed.MultiRoleAdapter;

    /**
     * Activity listing puzzle maps.
     */
    public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {
        public BaseGame focusedPuzzle;
        public FolderItem2 clueSet;
        public BaseGame continueMap;
        public boolean isLoading;
        public MapAdapter adapter;
        public CorrectListView listView;
        public DragSortListView dragListView;
        public CorrectGridView gridView;
        public AbsListView listView2;
        public boolean bestMode;
        public ListController listController;
        public SmoothScrollView topScroll;
        public int hintCount;
        public SmoothScrollView dragScroller;
        public int filterMode;
        public SmoothScrollView bottomScroll;
        public SmoothScrollView activeFastScroll;
        public String authorName;
        public MapEntry currentEntry;
        public String currentKey;
        public int columnCount;
        public float density;
        public boolean loading;
        public Dialog progressDialog;
        public String continuePath;
        public boolean listDirty;
        public boolean destroyed;
        public View headerView;
        public boolean sortDirty;
        public View footerView;
        public View emptyView;
        public int themeIndex;
        public View loadingView;
        public int lastSortIndex;
        public View buttonBar;
        public ProgrBarCircle progressBar;
        public ImageView bookmarkIcon;
        public ProgressController actionModeView;
        public MapTask mapTask;
        public View filterBwButton;
        public ImageView filterIcon;
        public boolean autoLoad;
        public int sortMode = 23;
        public int currentFilterIndex = 23;
        public int currentPuzzleIndex = -1;
        public int selectedPosition = -1;
        /**
         * -1 means no override; getSortOrder then falls back to its defaults.
         */
        public int sortOverride = -1;
        public ArrayList extraItems = new ArrayList<>();
        public final HashMap entriesByName = new HashMap<>();
        public int savedScrollIndex = 0;
        public final ClickListener folderClickListener = new ClickListener(this, 0);
        public final DelegatingAdapter callbackA = new DelegatingAdapter(16, this);
        public final MultiRoleAdapter callbackB = new MultiRoleAdapter(18, this);
        public final MapActionClickListener clickHandler = new MapActionClickListener(this, 10);
        public final ArrayList listItems;

        /**
         * Builds the key for the current list, which also identifies its bookmark. It is null for
         * an out-of-range filter, and a null or empty base key is returned unchanged. Example:
         * filter 19 with currentKey "k" and an entry of id 5, title "T", colored gives base +
         * "/k#5#T#1".
         */
        public final String getListKey() {
            final int filter = this.currentFilterIndex;
            if (filter < 0 || filter >= this.folderSpecs.length) {
                return null;
            }
            // Filters 16 and 17 reuse the keys of folderSpecs[0] and [1] as they are, with no
            // suffix.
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
                // Only indexes 0 to 82 get a category suffix; -1 means no category.
                if (currentPuzzleIndex >= 0 && currentPuzzleIndex < 83) {
                    return baseName + "/" + PuzzleLibrary.categories[this.currentPuzzleIndex].name;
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
                        return baseName + "/" + this.clueSet.id;
                    }
                    return baseName;
                }
            }
            return baseName;
        }

        /**
         * A map that is rated, not available and has no type bits opens only after the user has a
         * pending rate for it; otherwise a dialog is shown and nothing opens.
         */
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
                    if (((PendingRate) pendingList.get(i)).mapId == libPuzzle.id) {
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

            // Timed maps start at once with a path; the others wait until the app is ready.
            if (puzzle.isTimed()) {
                startPuzzleActivity(puzzle, resumeProgress, true);
                return;
            } else {
                UApp.instance.runWhenReady(this, new DeferredTask3(this, puzzle, resumeProgress, 2));
            }

        }

        /**
         * continuePath is read from prefs only when resuming and cleared otherwise, so a stale
         * path never carries over to a fresh start.
         */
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
                // Without a saved path, or when not resuming, the page URL of the map is sent
                // instead.
                intent.putExtra("com.mimeno.jcross.cur_map_path",
                        StringUtil.isNullOrEmpty(filePath) ? buildPageUrl(puzzle) : filePath);
            }

            this.focusedPuzzle = puzzle;
            this.isLoading = true;
            startActivity(intent);
        }

        /**
         * Swaps between the grid, drag and plain list views. Grid needs at least 4 columns, a spec
         * that allows it and a filter other than 13; drag is used only when grid is not.
         */
        public final void updateListView() {
            int position;
            ActionItem action = this.folderSpecs[this.sortMode];
            boolean gridMode = (this.columnCount >= 4) && action.gridAllowed && (this.currentFilterIndex != 13);
            boolean dragMode = !gridMode && action.dragEnabled;
            AdapterView<?> currentList = this.listView2;
            // If the shown view already matches both modes, nothing is torn down, so scroll state
            // and adapter stay as they are.
            if (gridMode == (currentList == gridView) && dragMode == (currentList == dragListView)) {
                //no transition case
                return;
            }

            // The first visible position is kept so the new view opens at the same item.
            position = currentList.getFirstVisiblePosition();
            SmoothScrollView scrollView = this.activeFastScroll;
            scrollView.sectionLabel = null;
            scrollView.sectionLayout = null;
            scrollView.thumbOffset = 0;
            scrollView.thumbTop = 0;
            scrollView.thumbBottom = 0;
            scrollView.thumbHidden = true;
            // The pending hide task is removed so it cannot fire on a scroller that is about to be
            // hidden.
            ScrollHideTask hideTask = scrollView.hideTask;
            hideTask.pending = false;
            scrollView.handler.removeCallbacks(hideTask);
            scrollView.dragging = false;
            scrollView.invalidate();
            this.activeFastScroll.setVisibility(View.GONE);
            // The adapter is detached from the old view before it is attached to the new one, so
            // it is never bound to two views at once.
            this.listView2.setAdapter(null);
            this.activeFastScroll.attach(null, null);

            AbsListView targetList = gridMode ? this.gridView : dragMode ? this.dragListView : this.listView;
            this.listView2 = targetList;
            this.listController = gridMode ? this.gridView : dragMode ? this.dragListView : this.listView;
            this.activeFastScroll = gridMode ? this.bottomScroll : dragMode ? this.dragScroller : this.topScroll;
            // gridMode is set before setAdapter so the new view gets item views built for its own
            // mode.
            this.adapter.gridMode = gridMode;
            this.listView2.setAdapter(this.adapter);
            this.activeFastScroll.attach(this.listView2, adapter);
            this.listView2.setSelection(position);
            this.activeFastScroll.setVisibility(View.VISIBLE);
            // In drag mode the fixed top rows must be set each time, or they could be dragged.
            if (dragMode) {
                this.dragListView.setFixedItemsFromTop(getFixedItemsCount());
            }
        }

        public final void updateActionModeTitle() {
            if (this.actionBarView != null) {
                View titleView = this.actionBarView.findViewById(R.id.action_mode_edit);
                if (titleView != null && titleView instanceof ProgressController) {
                    ((ProgressController) titleView).title = getString(R.string.edit) + " / " + getString(R.string.NewGame);
                }
            }
        }

        public final void fillMapInfo(LibraryPuzzle puzzle, TextView textView, int time, String creditLabel) {

            // Icons are 24dp scaled by density, e.g. 48px at density 2.0.
            int iconSize = (int) (this.density * 24.0f);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!StringUtil.isNullOrEmpty(puzzle.author)) {
                SpanTextUtils.appendLineBreakWithSize(builder, 0.5f);
                SpanTextUtils.appendDrawable(this, builder, R.drawable.ic_author, iconSize, 0);
                builder.append(IndexUtil.concat(builder, " ").append(getString(R.string.Author)).append(UApp.labelSeparator(true)).append(puzzle.author).toString());
            }
            // Locale.US and UTC keep the date digits and day independent of device settings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            builder.append("\n\n");

            SpanTextUtils.appendDrawable(this, builder, R.drawable.ic_world, iconSize, 0);
            builder.append("  ");
            // A credit label overrides the time, and a time of 0 shows "..." instead of a date.
            if (!StringUtil.isNullOrEmpty(creditLabel)) {
                SpanTextUtils.appendColoredRelSizeText(0.8f, this.getResources().getColor(R.color.gray_text),
                        builder, creditLabel);
            } else if (time == 0) {
                builder.append("...");
            } else {
                builder.append(formatUtcTime(time, sdf));
            }
            builder.append("\n");

            SpanTextUtils.appendDrawable(this, builder, puzzle.isAvailable() ? puzzle.isFeatured() ? R.drawable.ic_sun : (puzzle.isColored() ? R.drawable.ic_folder_color : R.drawable.ic_folder_bw) : R.drawable.ic_scales, iconSize, 0);
            builder.append("  ");
            // A date of 0 shows "---".
            if (puzzle.date == 0) {
                builder.append("---");
            } else {
                builder.append(formatUtcTime(puzzle.date, sdf));
            }

            textView.setText(builder);
        }

        /**
         * Checks run in priority order: the sort mode first, then the filter; sortOverride of -1
         * means no override.
         */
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
                categoryDrawable = UApp.instance.library.isFavoriteAuthor(this.authorName) ? R.drawable.ic_sakura_on : R.drawable.ic_author_c;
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

            this.updateActionBar(this.isNewState());
            if (this.actionBarView != null) {
                // With no icon from any branch, the launcher icon is shown.
                if (categoryDrawable == 0) {
                    categoryDrawable = R.drawable.ic_launcher_std;
                }
                ImageView imgView = (ImageView) this.actionBarView.findViewById(R.id.imgIcon);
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
            // Does nothing after destroy or before the adapter exists; data is refreshed before
            // the adapter is notified.
            if (!this.destroyed && this.adapter != null) {
                this.refreshList();
                this.adapter.notifyDataSetChanged();
                this.updateProgressAndCount();
            }
        }

        /**
         * Filters 5 and 19 rebuild their groups and leave autoLoad unchanged.
         */
        public final void resetSelectionMode() {
            if (this.currentFilterIndex == 5 || this.currentFilterIndex == 19) {
                this.buildGroups(true);
                return;
            }
            this.autoLoad = false;
        }

        /**
         * Moves the puzzles listed in order.ids inside extraItems; any dir other than 1 or -1 does
         * nothing, and -1 walks the ids backwards.
         */
        public final void reorderSelected(IdListStore order, int dir) {
            if (dir != 1 && dir != -1) {
                return;
            }
            ArrayList idRef = (ArrayList) order.ids;
            int total = idRef.size();
            int index = dir == 1 ? 0 : total - 1;
            int newSortedCount = this.extraItems.size();
            // When the counts match, the list is rebuilt in id order and ids missing from
            // MapRegistry are dropped, so extraItems can shrink.
            if (newSortedCount == total) {
                this.extraItems.clear();
                while (dir == 1 ? index < total : index >= 0) {
                    Integer id = (Integer) idRef.get(index);
                    BaseGame puzzle = (BaseGame) MapRegistry.instance.mapsById.get(id);
                    if (puzzle != null) {
                        this.extraItems.add(puzzle);
                    }
                    index += dir;
                }
            } else {
                // Otherwise each listed puzzle already present is moved to the end in walk order
                // and unlisted ones keep their place at the front, e.g. [A,B,C] with ids [C,A] and
                // dir 1 gives [B,C,A].
                while (dir == 1 ? index < total : index >= 0) {
                    Integer id = (Integer) idRef.get(index);
                    BaseGame puzzle = (BaseGame) MapRegistry.instance.mapsById.get(id);
                    if (puzzle != null && this.extraItems.remove(puzzle)) {
                        this.extraItems.add(puzzle);
                    }
                    index += dir;
                }
            }
        }

        public final void updateBookmarkIcon(boolean forceUpdate) {
            boolean useBookmarks = this.folderSpecs[this.sortMode].bookmarkable;

            // Visibility changes only on a forced update; the image is refreshed each time
            // bookmarks apply.
            if (forceUpdate) {
                this.bookmarkIcon.setVisibility(useBookmarks ? View.VISIBLE : View.GONE);
            }
            if (!useBookmarks) {
                return;
            }

            boolean isBookmarked = UApp.instance.library.isBookmarked(this.getListKey());
            this.bookmarkIcon.setImageResource(this.themeStyles[this.themeIndex].night ?
                    (isBookmarked ? R.drawable.ic_bookmark_night_on : R.drawable.ic_bookmark_night_off) :
                    (isBookmarked ? R.drawable.ic_bookmark_on : R.drawable.ic_bookmark_off));
        }

        @Override
        public final void onFilterChanged(boolean checked) {
            this.applyChanges(checked, false);
        }

        /**
         * Example: 3 trash authors, pendingCount 2 and itemCount 40 give "3 (2) / 40"; the count
         * in brackets appears only when the trash is not empty.
         */
        public final String buildCountLabel(boolean limitBySelection) {
            ActionItem trashFolder = folderSpecs[13];
            String trashCount = String.valueOf(UApp.instance.library.trashAuthors.size());
            if (UApp.instance.library.trashAuthors.size() > 0) {
                trashCount += " (" + trashFolder.pendingCount + ")";
            }
            return trashCount + " / " + (limitBySelection ? this.extraItems.size() : trashFolder.itemCount);
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            // This request is handled before super and returns without reaching it; -1 is
            // Activity.RESULT_OK.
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
                    // The first pass reads only the header, so a non-image or an image over 80 on
                    // either side is rejected before any pixels are allocated.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStreamA, null, opts);
                    imageStreamA.close();
                    String mimeType = opts.outMimeType;
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        CustomDialog.create(this,
                                AtomicHelperBase.buildSupportedFormatsText(this, true), 0);
                        return;
                    }
                    // A null MIME type skips the format check, and only the first three supported
                    // types are compared.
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
                    // The bounds pass consumed the first stream, so the image is opened again for
                    // the real decode.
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
                    // The decoded bitmap is checked again before w*h sizes the pixel array; the
                    // 80x80 limit caps it at 6400 ints.
                    if (w <= 0 || h <= 0 || w > 80 || h > 80) {
                        decoded.recycle();
                        CustomDialog.create(this, AtomicHelperBase.getMaxSizeText(this), 0);
                        return;
                    }
                    int[] pixels = new int[size4];
                    decoded.getPixels(pixels, 0, w, 0, 0, w, h);
                    TreeMap<Integer, Integer> pixelMap = new TreeMap<Integer, Integer>();
                    // Each channel must be at least 240 for a colour to merge into white, e.g.
                    // 0xF5F5F5 merges but 0xF0F0EF does not; alpha is ignored, and merged pixels
                    // become -1, which is opaque white as an ARGB int.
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
                        // White goes back in under the single key -1 with a count of 0, so counts
                        // are not kept for merged entries.
                        pixelMap.put(-1, zeroCount);
                    }
                    // One colour or fewer, merged white included, cannot make a puzzle, so the
                    // import is refused.
                    if (pixelMap.size() <= 1) {
                        CustomDialog.create(this, PuzzleColors.maxColorsMessage(true), 0);
                        return;
                    }
                    // The image is black-and-white only when exactly two colours remain and one of
                    // them is the merged white; two colours without white still count as colour.
                    boolean isColor = !(pixelMap.size() == 2 && hadWhite);
                    AtomicHelperBase.dirty = isColor;
                    if (isColor) {
                        PuzzleColors.checkColorLimit(pixelMap, maxColors, true, false, true);
                    } else {
                        // Opaque ARGB values are negative ints and -1 is the largest of them, so
                        // the first key in the sorted map is the non-white colour whenever that
                        // colour is opaque.
                        Integer firstKey = pixelMap.firstKey();
                        int firstColor = firstKey;
                        for (int pi = 0; pi < size4; ++pi) {
                            if (pixels[pi] != firstColor) continue;
                            // -16777216 is opaque black (0xFF000000); the remaining colour is
                            // repainted black and re-keyed with a count of 0.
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
                    // Size and colour mode are now fixed by the image, so their controls are
                    // locked.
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
                    // Unlike request 10018, this path keeps no pixel array and clears the
                    // importing flag.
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
                // The temp file is deleted even when no dialog is open to take the preview.
                tmpFile.delete();
            }
        }

        /**
         * The new state fixes 5 top rows, 6 with a continue item; otherwise 1 row is fixed only
         * for sort mode 8 with more than one folder.
         */
        public final int getFixedItemsCount() {
            return this.isNewState() ? (this.continueMap != null ? 1 : 0) + 5
                    : (this.sortMode == 8 && UApp.instance.library.folders.size() > 1 ? 1 : 0);
        }

        @Override
        public final void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
            // Window settings, title and icon are reapplied because the configuration changed.
            BaseActivity.applyWindowSettings(this, -1);
            this.updateTitleAndIcon();
        }

    }
