package com.mimeno.jcross;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ActionItem;
import unnamed.ActionModeListener;
import unnamed.BaseGame;
import unnamed.CategoryInfo;
import unnamed.CloudSyncActivity;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DocumentEntry;
import unnamed.DwlCategory;
import unnamed.FolderItem;
import unnamed.FolderItem2;
import unnamed.HermeticOverrides;
import unnamed.MapAdapter;
import unnamed.MapEntry;
import unnamed.MapsCallback;
import unnamed.MenuActionListener;
import unnamed.NameFilter;
import unnamed.OnMapChangeListener;
import unnamed.PuzzleLibrary;
import unnamed.StringUtil;

public class MA extends CloudSyncActivity implements
        OnMapChangeListener, ActionModeListener {
    public FolderItem2 currentFolder;
    public boolean isLoading;
    public MapAdapter adapter;
    public boolean showTags;
    public int hintCount;
    public int filterMode;
    public String authorName;
    public MapEntry currentEntry;
    public String currentKey;
    public boolean pendingReload;
    public boolean allowDelete;
    public boolean active;
    public int columnCount;
    public int menuCursor;
    public String pendingPuzzleName;
    public boolean editMode;
    public boolean editMode2;
    public View headerView;
    public View emptyView;
    public int themeIndex;
    public View loadingView;
    public View buttonBar;
    public ProgrBarCircle progressBar;
    public TextView titleView;
    public View authorBar;
    public TextView allTimeButton;
    public TextView countView;
    public TextView checkView;
    public View filterBwButton;
    public View filterColorButton;
    public ImageView filterIcon;
    public boolean autoLoad;
    public int sortMode = 23;
    public int currentFilterIndex = 23;
    public int currentPuzzleIndex = -1;
    public int selectedType = -1;
    public final ArrayList<FolderItem2> dataList = new ArrayList<>();
    public ArrayList<BaseGame> extraItems = new ArrayList<>();
    public final HashMap lookupMap = new HashMap<>();
    public final MenuActionListener refreshAction = new MenuActionListener(this, 0);
    public final MapsCallback primaryCallback = new MapsCallback(this, 0);
    public final MapsCallback secondaryCallback = new MapsCallback(this, 2);
    public final ArrayList allPuzzles2;
    public final ArrayList filteredPuzzles;
    public ArrayList allGroups;
    public final HashMap<String, MapEntry> groupMap;

    public final void updatePreviewTypeMenu() {
        setMenuItemVisible(R.id.action_preview_type,
                (!isOfflineSource() || !isHiddenState() || this.sortMode == 5) && !isFlagged(), true);
        // Column counts other than 1, 2, 3, 5 and 6 fall back to the smallest preview icon.
        setMenuItemIcon(R.id.action_preview_type,
                this.columnCount == 5 ? R.drawable.ic_preview_grid_medium : this.columnCount == 6 ? R.drawable.ic_preview_grid_big : this.columnCount == 3 ? R.drawable.ic_preview_small : this.columnCount == 1 ? R.drawable.ic_preview_medium : this.columnCount == 2 ? R.drawable.ic_preview_big : R.drawable.ic_preview_smallest);
    }

    public final boolean selectMap(int i, String str) {
        if (!this.autoLoad) {
            buildGroups(false);
        }
        // Re-selecting the group already shown in mode 19 is a no-op. Null and empty keys count as
        // equal.
        if (this.sortMode == 19 && CommonUtils.equalsOrBothEmpty(this.currentKey, str)) {
            return true;
        }
        MapEntry mapEntry = this.groupMap.get(str);
        this.currentEntry = mapEntry;
        // An unknown key clears currentEntry but leaves currentKey and authorName unchanged.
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
        // i == 1 means the progress circle is shown. Flagged state, online sources and mode 13
        // hide it and reset it to empty.
        if (!isFlagged && !isOnlineSource() && this.sortMode != 13) {
            i = 1;
        } else {
            i = 0;
        }
        if (i == 0) {
            // Reset the circle to its idle, empty state
            ProgrBarCircle progressBar = this.progressBar;
            progressBar.idle = true;
            progressBar.animating = false;
            progressBar.value = 0;
            if (progressBar.cacheIndex < 0) {
                progressBar.cache = null;
            }
            progressBar.invalidate();
        }
        // Visibility constants 0, 4 and 8 are VISIBLE, INVISIBLE and GONE. The button bar keeps
        // its space while hidden.
        this.loadingView.setVisibility(i != 0 ? 8 : 0);
        this.buttonBar.setVisibility(i != 0 ? 0 : 4);
        // In this mode the title comes from buildCountLabel, and counting and the bar are skipped.
        if (isOfflineSource() && this.sortMode == 13) {
            this.titleView.setText(buildCountLabel(true));
            return;
        }
        // Filters 10 to 12 show only the extraItems count, with no solved/total pair.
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
                // Categories and folders are not counted, and neither are the cells of expanded
                // folders.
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
            // Reads exactly the first 30 entries of PuzzleLibrary.categories.
            for (int i2 = 0; i2 < 30; i2++) {
                CategoryInfo categoryInfo = PuzzleLibrary.categories[i2];
                size += categoryInfo.total;
                iMax += categoryInfo.solved;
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
            ArrayList arrayList2 = this.currentFolder.cells;
            size = 0;
            int i3 = 0;
            for (Object next : arrayList2) {
                BaseGame gameInfo3 = (BaseGame) next;
                // Offline, only available, non-hidden entries that the library has not saved are
                // counted.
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
        // The label is "solved / total", e.g. "3 / 10". Below it becomes "3 / 10 (2)" with
        // menuCursor 2, and "<4> 3 / 10 (2)" when four groups or favourite authors exist.
        String str = z ? Integer.toString(this.extraItems.size()) : Integer.toString(iMax) + " / " + size;
        if (this.active && isInteractive()) {
            StringBuilder sbR = StringUtil.newBuilder(str, " (");
            str = StringUtil.build(this.menuCursor, ")", sbR);
        }
        int size4 = this.sortMode == 5 ? this.allGroups.size() : this.sortMode == 8 ? UApp.instance.library.favAuthors.size() : -1;
        if (size4 != -1) {
            str = "<" + size4 + "> " + str;
        }
        this.titleView.setText(str);
        if (i == 0) {
            return;
        }
        // The bar is capped at 99 so it never reads full from rounding alone; completion is
        // signalled by z2. For example, 7 of 8 gives 87, and 8 of 8 gives 99 with z2 true. An
        // empty set shows 0.
        this.progressBar.setValue(size != 0 ? Math.min((iMax * 100) / size, 99) : 0, true, z2);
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
                // Existing files are never overwritten. Skipped ones do not count toward i, so an
                // import with nothing new reloads nothing.
                if (!file3.exists()) {
                    try {
                        CommonUtils.copyStream(new FileInputStream(file2), new FileOutputStream(file3));
                        i++;
                    } catch (IOException e) {
                        // Only the last failure is kept and shown, after all files have been
                        // tried.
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
                            // Skips directories, entries without a MIME type, and names already
                            // present in the read-side puzzles directory. When that directory is
                            // null, no existence check is made.
                            if (!"vnd.android.document/directory".equals(displayName2) && !TextUtils.isEmpty(displayName2) && (puzzlesDir3 == null || !new File(puzzlesDir3, displayName).exists())) {
                                arrayList.add(documentEntry2);
                            }
                        }
                    }
                } catch (Exception e2) {
                }
                // Entries collected before an exception in the loop are still imported. Only an
                // empty child list gives null.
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
                // A display name that resolves outside puzzlesDir is reported as a failure and
                // never written.
                if (!isInsideDir(puzzlesDir, file4)) {
                    str = "Failed to copy file: " + displayName3;
                    continue;
                }
                if (!file4.exists()) {
                    try {
                        InputStream inputStreamOpenInputStream = getContentResolver().openInputStream(uri);
                        if (inputStreamOpenInputStream != null) {
                            CommonUtils.copyStream(inputStreamOpenInputStream, new FileOutputStream(file4));
                            i++;
                        }
                    } catch (Exception e3) {
                        str = "Failed to copy file: " + displayName3;
                        e3.printStackTrace();
                    }
                }
            }
        }
        if (!CommonUtils.isEmpty(str)) {
            CustomDialog.create(this, str, 0);
        }
        // The reload and edit-mode reset happen only when something was copied and loadUserMaps
        // reports loaded maps.
        if (i > 0) {
            if (PuzzleLibrary.loadUserMaps(false) > 0) {
                this.editMode = false;
                UApp.instance.savePreferences("maps_editmode", false);
                updateActionVisibility();
                this.adapter.notifyDataSetChanged();
                this.adapter.notifyDataSetChanged();
                getHandler().post(new MenuActionListener(this, 5));
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "puzzles2" from passing a prefix test
            // against "puzzles". Canonical paths resolve any "../" in a display name. An
            // IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public final void updateViewModeButtons() {
        this.filterBwButton.setSelected(this.selectedType == 0);
        this.filterColorButton.setSelected(this.selectedType == 1);
        // Deselected buttons jump straight to their final drawable state, with no state-change
        // animation. selectedType -1 deselects both.
        if (!this.filterBwButton.isSelected()) {
            this.filterBwButton.jumpDrawablesToCurrentState();
        }
        if (!this.filterColorButton.isSelected()) {
            this.filterColorButton.jumpDrawablesToCurrentState();
        }
    }

    public final void styleTab(TextView textView, boolean z, boolean z2) {
        textView.setSelected(z);
        // The values are ARGB. Dark themes use light grey text at 0xE0 alpha when selected and
        // 0x80 otherwise. Light themes use opaque black or half-transparent black.
        textView.setTextColor(themeStyles[this.themeIndex].dark ? z ? -523185968 : -2133798704 : z ? -16777216 : Integer.MIN_VALUE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // On wide headers every tab gets weight 1. Otherwise unselected tabs shrink to half.
        layoutParams.weight = (z2 || z) ? 1.0f : 0.5f;
        textView.setLayoutParams(layoutParams);
    }

    public final boolean isListMode() {
        return isNewState() || this.sortMode == 25 || this.sortMode == 26;
    }

    public final void updateTabs() {
        boolean zIsBestAuthorMode = isBestAuthorMode();
        boolean z = false;
        // Best-author mode has only two tabs, keyed on filterMode 0 and 2. The other layout keys
        // three tabs on hintCount 0 to 2.
        if (zIsBestAuthorMode) {
            styleTab(this.allTimeButton, this.filterMode == 0, true);
            styleTab(this.checkView, this.filterMode == 2, true);
            return;
        }
        // Wide means at least 600dp. Before layout the width is 0, so tabs start in the narrow
        // style.
        boolean z2 = headerView.getWidth() >= getResources().getDisplayMetrics().density * 600.0f;
        styleTab(this.allTimeButton, this.hintCount == 0, z2);
        styleTab(this.countView, this.hintCount == 1, z2);
        TextView textView = this.checkView;
        if (this.hintCount == 2) {
            z = true;
        }
        styleTab(textView, z, z2);
    }

}
