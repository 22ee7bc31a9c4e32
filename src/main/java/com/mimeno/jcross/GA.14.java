/*
 * Builds and manages the game screen's toolbars, item views, zoom limits, row or column
 * highlights, game reset and saving for an activity. rebuildToolbars reads the static
 * toolbarGroups descriptors, looks up toolbars in toolbarsById and views in clueMap, optionally
 * moves anchored items into mainToolbar, then resizes the toolbars and queues items as dirty.
 * Saving starts in autosaveIfDue or saveGame, which serializes the state and runs a DeferredTask2
 * either on the calling thread or on one shared single-thread executor kept on UApp.
 * loadDisplayMetrics must run before clampZoom and createItemView, because both read density and
 * cellAlpha. elapsedTime is the shared start mark for autosaveIfDue and accumulatePlayTime.
 */
package com.mimeno.jcross;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import unnamed.BoardAnimator;
import unnamed.ItemDesc;
import unnamed.Check;
import unnamed.ExtraToolbarItem;
import unnamed.CommonUtils;
import unnamed.BaseGame;
import unnamed.ToolbarLongClickListener;
import unnamed.DeferredTask2;
import unnamed.BaseActivity;
import unnamed.IndexUtil;
import unnamed.GameState;
import unnamed.MultiClickListener;
import unnamed.Grid;
import unnamed.PuzzleLibrary;
import unnamed.CardState;
import unnamed.GameClickListener;
import unnamed.FolderItem2;
import unnamed.BoardState;
import unnamed.HintFinder;
import unnamed.PairList;
import unnamed.MultiRoleAdapter;

public class GA extends BaseActivity {
    /**
     * rebuildToolbars passes these values to findToolbarItem as item ids and queues each result as
     * dirty; this list is used outside edit mode.
     */
    public static final int[] ZOOM_LEVELS = new int[] { 150, 145, 135, 120, 110 };
    /**
     * Used in edit mode; it is the same list without 110.
     */
    public static final int[] ZOOM_LEVELS_ALT = new int[] { 150, 145, 135, 120 };
    /**
     * Each entry pairs a toolbar id (first) with an ItemDesc array (second); rebuildToolbars adds
     * items in this order.
     */
    public static final PairList[] toolbarGroups;
    public int colorIndex;
    public int activeIndex;
    public boolean hintsVisible;
    public boolean gameStarted;
    public boolean hasPendingInput;
    public BoardAnimator boardView;
    public int itemPadding;
    public volatile Typeface boldFont;
    public volatile Typeface cachedTypeface;
    public LinearLayoutSwipe rightSwipeLayout;
    public int historyIndex;
    public int filledCount;
    public boolean allowFinish;
    public int cellPadding;
    public boolean bottomBarShown;
    public boolean isGameOver;
    public boolean blockToolbarExpanded;
    public Toolbar mainToolbar;
    public BaseGame gameState;
    public boolean hasRightBar;
    public int currentLevel;
    public Toolbar centerToolbar;
    public ToolbarItem checkItem6;
    public Toolbar bottomToolbar3;
    public boolean editMode;
    public long lastSaveTime2;
    public boolean dirty;
    public ToolbarItem eraseItem;
    public int changeCount;
    public Toolbar bottomToolbar4;
    public ToolbarItem clearItem3;
    public boolean cursorModeOn;
    public Toolbar bottomToolbar5;
    public ToolbarItem clearItem4;
    public int highlightIndex;
    public Toolbar bottomRightToolbar;
    public ToolbarItem adButton;
    public Toolbar bottomBar4;
    public ToolbarItem bonusItem;
    public int cellIndex;
    public ToolbarItem clearAllItem;
    public int checksum;
    public boolean hintMode2;
    public ToolbarItem pencilItem;
    public long elapsedTime;
    public float animStartY;
    public long startTime2;
    public int currentMode2;
    public int colorMode2;
    public float scrollY;
    public int flagBits;
    public boolean autoCheck4;
    public SeekBar zoomSeekBar;
    public int colorIndexC;
    public int puzzleMode;
    public boolean bonusDisabled;
    public int colorIndexD;
    public int colorIndexE;
    public float angle;
    public boolean adShown;
    public float density;
    public float cellAlpha;
    public float angleStep;
    public float baseScale;
    public boolean isReadOnly;
    public String puzzleId;
    public int boomerangCount;
    public boolean animating;
    public boolean cellsMarked;
    /**
     * saveTheme writes this object's toString() to the THEME_DAY pref.
     */
    public final GameState backupBoard = new GameState();
    /**
     * Written to THEME_NIGHT only when saveTheme is called with dayMode false.
     */
    public final GameState nightTheme = new GameState();
    public float fontRatio = 0.5F;
    public final Grid gameState2 = new Grid();
    public int difficulty2 = 1;
    public int highlightIndex2 = 0;
    public long startTime = 0L;
    public boolean cursorModeOn2 = false;
    /**
     * Maps a toolbar id to its Toolbar; clueMap maps an item id to the View that rebuildToolbars
     * places.
     */
    public final TreeMap toolbarsById = new TreeMap<>();
    public final TreeMap clueMap = new TreeMap<>();
    public final ToolbarLongClickListener toolbarLongClickListener = new ToolbarLongClickListener(this, 5);
    public final GameClickListener itemClickListener = new GameClickListener(this, 28);
    /**
     * -1 means nothing is highlighted; 1 makes clearSelection walk the width, and any other value
     * makes it walk the height.
     */
    public int lastSelectedIndex = -1;
    public final GameClickListener layoutHandler = new GameClickListener(this, 5);
    /**
     * Holds mainToolbar's elements as they were at the end of the last rebuild; dirtyItems is
     * emptied at the start of each rebuild.
     */
    public final ArrayList editableViews = new ArrayList<>();
    public final ArrayList dirtyItems = new ArrayList<>();

    /**
     * Clears and refills every visible toolbar from toolbarGroups, keeping only items whose mode
     * fits the current editMode; with a custom order it then moves anchored items. When
     * atRefreshHandles is true it finishes by refreshing selection, state and layout.
     */
    public final void rebuildToolbars(boolean atRefreshHandles) {
        // Both lists are refilled below, so clearing them first stops entries from one rebuild
        // piling up on the last.
        this.editableViews.clear();
        this.dirtyItems.clear();
        for (Toolbar toolbar : (Collection<Toolbar>) this.toolbarsById.values()) {
            // Hidden toolbars are neither cleared here nor resized later, so their contents stay
            // as they were.
            if (!toolbar.hidden) {
                toolbar.clearElements(true);
            }
        }

        final boolean CUSTOM_ORDER = UApp.instance.useCustomToolbar();
        ArrayList<ItemDesc> restoredItems = CUSTOM_ORDER ? new ArrayList<> () : null;

        for (PairList group : toolbarGroups)
        {
            // Looked up by group id; every group's id must be present, or addElement below would
            // be called on null.
            Toolbar toolbar = (Toolbar) this.toolbarsById.get(group.first);

            for (ItemDesc itemDesc : (ItemDesc[]) group.second)
            {

                int desc_type = itemDesc.mode;
                int item_id = itemDesc.id;

                // 3: always shown, 2: only in edit mode, 1: only outside edit mode
                if (desc_type == 3 ||
                    (this.editMode && desc_type == 2) ||
                    (!this.editMode && desc_type == 1))
                {
                    View view = (View) this.clueMap.get(item_id);

                    // Returns at once, so toolbars from earlier groups stay filled, later ones
                    // stay empty, and the resize and refresh steps are skipped.
                    if (view == null) {
                        Check.fail(IndexUtil.concat(item_id, "tb item not found: "));
                        return;
                    }

                    // An index of -1 appends, so items end up in descriptor order inside each
                    // toolbar.
                    toolbar.addElement(-1, view, false);

                    // Only descriptors with a nonzero anchorId are remembered for moving next to
                    // their anchor.
                    if (CUSTOM_ORDER && itemDesc.anchorId != 0)
                        restoredItems.add (itemDesc);
                }
            }
        }

         // restore position
        if (CUSTOM_ORDER && !restoredItems.isEmpty ())
        {
            int n = restoredItems.size ();

            for (int i = 0; i < n; i++)
            {
                ItemDesc itemDesc = (ItemDesc) restoredItems.get (i);

                int itemId = itemDesc.anchorId;

                // Anchors are searched only in mainToolbar; an anchor placed in any other toolbar
                // is reported as not found.
                ArrayList<View> elements = this.mainToolbar.elements;
                int n2 = elements.size();

                int index = -1;
                for (int j = 0; j < n2; j++)
                {
                    View  view = elements.get(j);
                    if (view instanceof ToolbarItem)
                    {
                        ToolbarItem item = (ToolbarItem) view;
                        if (item.getItemId() == itemId)
                        {
                            // Gives the same position as j, because the item was just read from
                            // this list.
                            index = this.mainToolbar.elements.indexOf (item);
                            break;
                        }
                    }
                }

                if (index != -1)
                {
                    // The index was taken before removal. If the item already sat before the
                    // anchor in mainToolbar, removal shifts the anchor left: with the item at 1
                    // and the anchor at 3, index is 3, the anchor moves to 2, and the item lands
                    // after it. Otherwise the item lands just before the anchor.
                    ToolbarItem item = findToolbarItem(itemDesc.id);
                    Toolbar parent = item.getParentToolbar();
                    parent.removeElement (item, false);
                    mainToolbar.addElement(index, item, false);
                }
                else
                {
                    // This happens after items were already added and moved, so the resize and
                    // refresh steps below are skipped.
                    Check.fail(IndexUtil.concat(itemId, "item not found: "));
                    return;
                }

            }
        }


        for (Toolbar toolbar : (Collection<Toolbar>) this.toolbarsById.values())
        {
            if (!toolbar.hidden) {
                // Runs only after all moves, so item sizes match each toolbar's final contents.
                toolbar.resizeItems (true, false);
            }
        }

        // Taken after repositioning, so editableViews shows the final order of mainToolbar.
        for (View item : this.mainToolbar.getElementsIter()) {
            this.editableViews.add (item);
        }

        // update 'dirty' items
        if (CUSTOM_ORDER && !restoredItems.isEmpty ())
        {
            int n = restoredItems.size ();
            for (int i = 0; i < n; i++)
            {

                ItemDesc itemDesc = (ItemDesc) restoredItems.get(i);

                if (itemDesc.needsUpdate)
                {
                    queueDirtyItem(this.findToolbarItem(itemDesc.id));
                }
            }
        }

        // In edit mode the list without 110 is queued.
        int[] zoomValues = this.editMode ? ZOOM_LEVELS_ALT : ZOOM_LEVELS;
        for (int zoomValue : zoomValues) {
            queueDirtyItem (this.findToolbarItem (zoomValue));
        }

        this.rebuildToolbar();

        // The selection and state refreshes run only when the caller asks for them.
        if (atRefreshHandles)
        {
            refreshToolbarSelection(false);
            updateToolbarSelection();
            updateToolbarState2();
            relayoutToolbarItems();
        }
    }

    /**
     * Builds a plain item through createItemView; defaultEnabled is passed as that method's colour
     * switch, so true picks violet_item. The bar text shows defaultStateIndex in decimal (2 gives
     * "2"), and when hasStates is true updateToolbarItem then applies the state for id.
     */
    public final ToolbarItem createToolbarItem(int id, int iconResId, int defaultStateIndex, boolean defaultEnabled, boolean hasStates) {
        ToolbarItem item = createItemView (iconResId, defaultEnabled);
        item.setUserInd(id);
        item.setBarText(0, String.valueOf(defaultStateIndex));

        if (hasStates) {
            updateToolbarItem(item, id);
        }

        // The same click and long-click listener instances are shared by every item built here.
        item.setOnClickListener (itemClickListener);
        item.setOnLongClickListener (toolbarLongClickListener);

        return item;
    }

/**
 * Returns true when the key matches one of the listed code and condition pairs. For example, key
 * 19 with flagB false and autoCheck4 true returns true even when bit 18 is clear; any other key
 * returns false.
 */
public final boolean shouldHandleKey(int key)
{
    if ((key == 10 && !this.bonusDisabled && autoCheck4) ||
        (key == 10 && !this.cellsMarked
            && BoardState.instance.isBitSet(19)) ||
        (key == 19 && !BoardState.instance.flagB
            && autoCheck4)) {
        return true;
    }
    if (key == 19 && !BoardState.instance.autoMode
        && BoardState.instance.isBitSet(18)) {
        return true;
    }
    if (key == 126 && !BoardState.instance.finished
        && BoardState.instance.isBitSet(34)) {
        return true;
    }
    return (key == 99
        && !BoardState.instance.finished2
        && BoardState.instance.isBitSet(39));
}

    /**
     * Caches density and derives the zoom and scale factors. Example: with density 3 and a scale
     * fraction of 1, baseScale is 1.0; with density 1 it would be 0.333, which is raised to the
     * 0.5 floor.
     */
    public final void loadDisplayMetrics() {

        float f = getResources().getDisplayMetrics().density;
        this.density = f;

        float zoomFactor = getResources().getFraction (R.fraction.minmax_zoom_factor, 1, 1);
        // cellAlpha keeps the min/max zoom fraction, and clampZoom uses it as a multiplier on both
        // bounds.
        this.cellAlpha = zoomFactor;

        this.angleStep = (50.0f * f) * zoomFactor;

        float scaleFactor = getResources().getFraction (R.fraction.bk_scale_factor, 1, 1);
        this.baseScale = 0.33333334f * f * scaleFactor;

        baseScale = Math.max (baseScale, 0.5f);


        Configuration config = getResources().getConfiguration ();
        UApp.instance.checkScreen();
        int screenWidthDp = config.screenWidthDp;
    }

    /**
     * NaN maps to the minimum. While boardView.dirty is set the value passes through unclamped.
     * Otherwise it is held within 0.04 to 1.0 times density times cellAlpha: with density 2 and
     * cellAlpha 1 the range is 0.08 to 2.0, so 5 becomes 2.0.
     */
    public final float clampZoom(float value) {
        if (Float.isNaN(value)) {
            return this.density * 0.04f * this.cellAlpha;
        }
        if (this.boardView.dirty) {
            return value;
        }

        float min_sz = 0.04f * this.density * this.cellAlpha;
        float max_sz = this.density * 1.0f * this.cellAlpha;


        return CommonUtils.clampFloat(value, min_sz, max_sz);
    }

/**
 * Lays out bar 0 from density and itemPadding. Example: with density 2 and itemPadding 4, the bar
 * offset is 8, textTop is 15 and v_offset is 34 (34.5 truncated).
 */
public final ToolbarItem createItemView(int iconResId, boolean useViolet) {
    ToolbarItem item = new ToolbarItem(this);
    item.setBarTypeface(this.cachedTypeface, 0);

    item.setBarColor(
            0,
            getResources().getColor(useViolet
                    ? R.color.violet_item
                    : R.color.gamebar_text), false);
    item.setBarTextAlign(0, Paint.Align.CENTER);
    item.setBarTextSize(0, this.density * 18.0f);
    item.setBarOffset(0, 0, (int) (this.itemPadding * this.density));
    int icoSize = (int) getResources().getDimension(R.dimen.tb_ico_sz);
    item.iconWidth = icoSize;
    item.iconHeight = icoSize;
    // iconWidth and iconHeight are set as fields, so the view is invalidated to redraw with the
    // new size.
    item.invalidate();
    int textTop = (int) ((this.itemPadding + 3.75f) * this.density);
    int h_offset = (int) (icoSize - (4.0f * this.density));
    int v_offset = (int) ((18.0f * this.density) - (0.75f * this.density));
    item.setBarLayout(0, textTop, h_offset, v_offset, 538449944, true);
    item.setImageResource(iconResId);

    return item;
}

    /**
     * Order matters: saves are deleted and flag 32 is ORed into packedFlags (other bits kept)
     * before the grid and board are cleared.
     */
    public final void resetGame() {
        closeHintDialog();

        this.gameState.setTypeBits(0);
        BaseGame gameState = this.gameState;
        gameState.packedFlags = gameState.packedFlags | 32;
        gameState.deleteSaves();

        this.allowFinish = false;
        this.gameState2.clear();
        this.resetBoardState (true);

        // Both are set to -1 here instead of to values taken from a save.
        this.filledCount = -1;
        this.cellPadding = -1;
        HintFinder.running = false;

        // Mode and colour defaults are set only when currentMode2 is still 0; otherwise they
        // survive the reset.
        if (this.currentMode2 == 0) {
            this.currentMode2 = 1;
            this.colorMode2 = 0;
            this.flagBits = 0;
            this.colorIndexC = 0;
            this.colorIndexD = 0;
            this.colorIndexE = 0;
        }

        // Read-only games restart at colour 0 and a tutorial step; other games refresh undo and
        // try a trivial fill.
        if (this.isReadOnly) {
            this.colorIndex = 0;
            applyTutorialStep(false);
        } else {
            updateUndoState();
            suggestFillTrivial();
        }
    }

/**
 * Type 3 gives an ExtraToolbarItem that uses nothing else from desc, type 4 gives a tinted
 * ImageView with 8 dp padding, and any other type gives a ToolbarItem.
 */
public final View createViewForDesc(ItemDesc desc, boolean useImage) {
    final int type = desc.type;
    int resId = desc.iconRes;

    if (type == 3) {
        return new ExtraToolbarItem (this);
    }
    if (type == 4) {
        PorterDuffColorFilter filter = Toolbar.colorFilter;
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dpVal = (int) (getResources().getDisplayMetrics().density * 8.0f);
        imageView.setPadding(dpVal, dpVal, dpVal, dpVal);
        imageView.setColorFilter(-1862270977, PorterDuff.Mode.MULTIPLY);
        imageView.setImageResource(resId);
        return imageView;
    }
    ToolbarItem item = new ToolbarItem(this);
    item.setDesc(desc);
    int itemId = desc.id;
    item.setItemId(itemId);
    int userInd = desc.userInd;
    item.setUserInd(userInd);
    // cloneItem passes useImage false and copies the image itself afterwards.
    if (useImage && resId != 0) {
        item.setImageResource(resId);
    }
    boolean isSelectable = desc.selectable;
    item.setSelectable(isSelectable);
    // Type 2 differs from the default only in buttonStyle.
    if (type == 2) {
        item.buttonStyle = true;
        item.invalidate();
    }
    String label = desc.action;
    // An item with no action gets no click listener here.
    if (label != null) {
        MultiClickListener listener = new MultiClickListener(item, label, layoutHandler);
        item.setOnClickListener(listener);
    }
    return item;
}

    /**
     * THEME_DAY is always written, THEME_NIGHT only when dayMode is false; savePrefs then persists
     * both in one call.
     */
    public final void saveTheme(boolean dayMode) {
        UApp app = UApp.instance;

        app.prefsChanged = true;
        app.putPref("THEME_DAY", this.backupBoard.toString());

        if (!dayMode)
            UApp.instance.putPref("THEME_NIGHT", this.nightTheme.toString());
        
        UApp.instance.savePrefs();
    }

    public final void refreshHintTexts() {
        BaseActivity.applySettings(this, 0);

        // Returns after applySettings and before touching any view when boardView is null.
        if (this.boardView == null) {
            return;
        }

        ((TextView)findViewById(R.id.btnContinue)).setText (createChevronSpannable(this, this.density, getString(R.string.Continue)));
        ((TextView)findViewById(R.id.btnCompLife)).setText (getString(R.string.life_game_short));

        updateRestartButton();

        ((TextView)findViewById(R.id.cursor_hint1)).setText (R.string.hold_to_move);
        ((TextView)findViewById(R.id.cursor_hint2)).setText (R.string.hold_to_draw);


        ((TextView)findViewById(R.id.lockbar_hint1)).setText (R.string.lockbar_zoom);
        ((TextView)findViewById(R.id.lockbar_hint2)).setText (R.string.lockbar_move);
        ((TextView)findViewById(R.id.lockbar_hint3)).setText (R.string.lockbar_pan);

        ((TextView)findViewById(R.id.colorsEdHint)).setText (R.string.long_tap_color_to_edit);
    }

/**
 * Walks the highlighted line at activeIndex and resets only highlighted cells to state -1. When
 * nothing is highlighted it does nothing, not even the HUD refresh.
 */
public final void clearSelection(boolean showSelected) {
    int mode = this.lastSelectedIndex;
    if (mode != -1) {
        int count;
        int i = 0;
        boolean isColumnMode = (mode == 1);
        Grid gridState = this.gameState2;
        if (isColumnMode) {
            count = gridState.width;
        } else {
            count = gridState.height;
        }

        while (i < count) {
            CardState cellRules = isColumnMode
                    ? gridState.getCell(i, this.activeIndex)
                    : gridState.getCell(this.activeIndex, i);
            if (cellRules.isHighlighted()) {
                cellRules.setState(-1, false, false);
            }
            i++;
        }
        this.lastSelectedIndex = -1;
        if (showSelected) {
            this.boardView.refreshHud();
        }
    }
}

    /**
     * Returns null for items without a descriptor. Otherwise the copy and the original point at
     * each other through copyItem and sourceItem.
     */
    public final ToolbarItem cloneItem(ToolbarItem originalItem) {
    ItemDesc desc = originalItem.getDesc();
    if (desc == null) {
        return null;
    }
    ToolbarItem clonedItem = (ToolbarItem) createViewForDesc (desc, false);

    originalItem.copyItem = clonedItem;
    clonedItem.sourceItem = originalItem;
    clonedItem.setEnabled(originalItem.itemEnabled);
    clonedItem.setSelected(originalItem.isSelected());
    clonedItem.setImageAndId(originalItem.imageRes, originalItem.imageId);
    float currentDensity = getResources().getDisplayMetrics().density;
    // The padding is tb_ico_pad minus 1 dp: a 12 px pad at density 2 gives 10.
    int iconPadding = (int) (getResources().getDimension(R.dimen.tb_ico_pad) - (1.0f * currentDensity));
    clonedItem.setPadding(iconPadding);
    return clonedItem;
}

/**
 * Skips edit and read-only sessions. A blank or solved game has its saves deleted instead of
 * written; otherwise the state is serialized and written through DeferredTask2. Only a completed
 * or queued save updates filledCount.
 */
public final void saveGame(boolean checkSlot, boolean async, boolean suppressRecovery) {
    if (this.editMode || this.isReadOnly) {
        return;
    }

    if (this.gameState.isBlank() || isSolved (true)) {
        this.gameState.deleteSaves();
        if (this.gameState.hasSlot()) {
            this.gameState.setTypeBits(0);
            saveProgress(async, suppressRecovery, true);
        } else {
            BoardState state = BoardState.instance;
            if (state.syncEnabled) {
                state.syncNow();
            }
        }
        this.filledCount = this.historyIndex;
        this.allowFinish = isHintMode();
        return;
    }

    if (!suppressRecovery) {
        // String literals are interned, so every block that synchronizes on this literal shares
        // one monitor while the counter is bumped and stored as ASYNC_SAVE_STARTED.
        synchronized ("Prefs_info")
        {
            PuzzleLibrary.asyncSaveCount++;
            UApp.instance.getSharedPreferences(
                        "Prefs_info",
                        Context.MODE_PRIVATE)
                    .edit()
                    .putInt("ASYNC_SAVE_STARTED",
                            PuzzleLibrary.asyncSaveCount)
                    .apply();
        }
    }

    byte[] stateBuffer = serializeState();
    // On failure, filledCount, allowFinish and lastSaveTime2 keep their old values.
    if (stateBuffer == null) {
        if (!suppressRecovery) {
            int duration = UApp.toastDuration;
            UApp.showToast(this, getString(R.string.save_error), true);
        }
        return;
    }

    UApp app = UApp.instance;
    String saveKey = this.gameState.getKey();
    // The key and data are published together under the app's lock, so a reader holding that lock
    // sees a matching pair.
    synchronized (app) {
        app.pendingSaveKey = saveKey;
        app.pendingSaveData = stateBuffer;
    }

    int isNewSlot = 1;
    // isNewSlot is cleared only when a slot exists and checkSlot is off or currentLevel equals the
    // slot id. Example: slot 7 with currentLevel 7 gives 0; with currentLevel 3 and checkSlot true
    // it gives 1 and triggers the index update.
    if (this.gameState.hasSlot() && (!checkSlot || !this.gameState.hasSlot() || this.currentLevel == this.gameState.getSlotId())) {
        isNewSlot = 0;
    }

    // Games without a slot get type bits 1 before the file name is built.
    if (!this.gameState.hasSlot()) {
        this.gameState.setTypeBits(1);
    }

    BaseGame gameState = this.gameState;
    FolderItem2 fi = gameState.getFolder();
    // With folder "A" and file id 5 the name is "save_A___5"; without a folder it is "save_5".
    String saveFileName = fi != null ? ("save_" + fi.getName() + "___") : "save_";
    saveFileName = new StringBuilder(saveFileName).append(gameState.getFileId()).toString();

    Handler mainHandler = getMainHandler();
    DeferredTask2 saveTask = new DeferredTask2();
    saveTask.fileName = saveFileName;
    saveTask.data = stateBuffer;

    saveTask.handler = mainHandler;
    saveTask.silent = suppressRecovery;

    if (isNewSlot != 0) {
        saveTask.indexUpdate = UApp.instance.saveIndex.update (this.gameState.getEntry(), suppressRecovery);
    }

    BoardState boardState = BoardState.instance;
    // Sync data is captured now, on the calling thread, before the task may run elsewhere.
    saveTask.syncData = (boardState.syncEnabled) ? boardState.getSyncData() :  null;

    // The executor is created once and kept on UApp. With one thread and an unbounded queue, saves
    // run in the order submitted, and a rejected task runs on the caller through CallerRunsPolicy.
    if (async) {
        UApp app1 = UApp.instance;
        MultiRoleAdapter saveExecutor = app1.saveQueue;
        if (saveExecutor == null) {
            saveExecutor =  new MultiRoleAdapter(5);

            saveExecutor.executor = null;
            ThreadPoolExecutor exec = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue());
            saveExecutor.executor = exec;
            exec.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

            app1.saveQueue = saveExecutor;
        }
        saveExecutor.execute2(saveTask);

    } else {
        saveTask.run();
    }

    // Set right after queueing, so an async save counts as done before it has finished writing.
    this.filledCount = this.historyIndex;
    this.allowFinish = isHintMode();

    // currentLevel tracks the slot written to, so the next checkSlot comparison uses it.
    if (isNewSlot != 0)
        this.currentLevel = this.gameState.hasSlot() ? this.gameState.getSlotId() : 0;

    this.lastSaveTime2 = System.currentTimeMillis();
}

    /**
     * Game over shows life_game_short without one trailing ASCII or full-width exclamation mark
     * ("Life!" becomes "Life"); otherwise the restart text with a chevron is shown.
     */
    public final void updateRestartButton() {
        TextView restartBtn = (TextView)findViewById(R.id.btnCompRestart);

        if (isGameOver) {
            String text = getString (R.string.life_game_short);
            restartBtn.setText (UApp.formatText(text.endsWith("!") || text.endsWith("\uff01")?
                    text.substring(0, text.length() - 1) : text, false));
        } else {
            restartBtn.setText (createChevronSpannable(this, this.density, getString(R.string.Restart_arrow)));
        }
    }

/**
 * Seconds since elapsedTime are floored at 0 if the clock moved back. A complete puzzle under 60 s
 * (for example 45 s) only saves progress when the slot differs from currentLevel; otherwise
 * saveGame runs with checkSlot true and forceSave as its async flag.
 */
public final void autosaveIfDue(boolean forceSave) {
    if (this.editMode || this.isReadOnly) {
        return;
    }
    if (this.gameState == null) {
        return;
    }
    long millisSinceStart = System.currentTimeMillis() - this.elapsedTime;
    int durationSeconds = Math.max((int) (millisSinceStart / 1000), 0);

    if (isPuzzleComplete() && durationSeconds < 60) {
        if (this.gameState.hasSlot() && this.currentLevel != this.gameState.getSlotId()) {
            saveProgress(forceSave, false, true);
        }
        return;
    }

    saveGame(true, forceSave, false);
}

/**
 * Only updates the overlay's edge flags and then refreshes the board handles, in that order.
 */
public final void stopGameTimers() {
    this.boardView.overlay.updateEdgeFlags();
    this.boardView.refreshHandles();
}

    /**
     * Adds whole seconds since elapsedTime to checksum and to the total-time stat, then moves
     * elapsedTime to now, so fractions are lost: 2.9 s adds 2. An early return leaves elapsedTime
     * unchanged, so time spent animating is counted on the next call.
     */
    public final void accumulatePlayTime() {
    if (this.editMode || this.animating) {
        return;
    }
    long currentTime = System.currentTimeMillis();
    int durationSeconds = Math.max ((int) ((currentTime - this.elapsedTime) / 1000), 0);
    this.elapsedTime = currentTime;
    this.checksum += durationSeconds;
    UApp.instance.addStat("STATS_TOTAL_TIME2", false, durationSeconds);
}

    /**
     * True only for modes 1, 2 and 4; for example, 0 and 3 give false.
     */
    public final boolean isPuzzleMode() {
        return this.puzzleMode == 1 || this.puzzleMode == 2 || this.puzzleMode == 4;
    }
}
