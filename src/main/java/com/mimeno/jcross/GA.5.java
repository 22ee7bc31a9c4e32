/*
 * Manages the puzzle screen's toolbars, zoom animation, hint purchase dialog and saved draw mode,
 * and keeps their shared state in public fields. historyIndex and undoStack decide which undo and
 * redo controls are enabled. animateZoomTo stores a zoom start and target in the anim* fields and
 * then asks boardView to refresh. The item toolbars are rebuilt from
 * BoardState.instance.inventory, keeping only entries whose item is noSell and whose minLevel
 * matches the requested level. Show and hide calls animate only when the requested visibility
 * differs from bottomBarShown or eraserHidden; with animations on, hiding posts an ActionTask
 * after a delay instead of setting visibility at once.
 */
package com.mimeno.jcross;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.PaletteBtn;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.CardState;
import unnamed.CustomDialog;
import unnamed.EnableViewsTask;
import unnamed.ExtraToolbarItem;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.GuildScreen;
import unnamed.Grid;
import unnamed.HintDismissListener;
import unnamed.HintPriceUpdater;
import unnamed.HintStrategy;
import unnamed.Item2;
import unnamed.ItemEntry;
import unnamed.MathUtil2;
import unnamed.PaletteColorSlot;
import unnamed.PurchaseManager;
import unnamed.ToolbarAction;

public class GA extends BaseActivity {

    public float animStartZoom;
    public int cursorX;
    public int cursorY2;
    public int defaultMode;
    public volatile Typeface boldFont;
    /**
     * Set to the requested duration when a timed zoom starts; while it is non-zero, animateZoomTo
     * compares a new target against animStart rather than against the current scale.
     */
    public int animState;
    public boolean adShown;
    public RelativeLayout mainLayout;
    public RelativeLayout colorBarHolder;
    public LinearLayout contentLayout;
    public LinearLayoutSwipe swipeLayout;
    public BoardAnimator boardView;
    public volatile float zoomScale = 1.0F;
    public boolean eraserHidden;
    public int activeToolIndex;
    public Toolbar bottomToolbar;
    public Toolbar leftToolbar;
    public Toolbar bottomToolbar3;
    public Toolbar bottomToolbar4;
    public Toolbar bottomToolbar5;
    /**
     * Holds the colored flag and the paperColors array that applyPaperColor edits; colorFilters
     * below is indexed in step with paperColors.
     */
    public final Grid gameState2 = new Grid();
    public ToolbarItem undoItem;
    public ToolbarItem redoItem;
    public ToolbarItem optionsItem;
    public ToolbarItem fillItem2;
    public ToolbarItem hintItem;
    public ToolbarItem menuItem;
    public ToolbarItem hintButton;
    public ToolbarItem clearItem5;
    public ToolbarItem activeItem;
    public ToolbarItem pencilItem;
    public ToolbarItem colorItemThree;
    public ToolbarItem anchorItem;
    public PorterDuffColorFilter[] colorFilters;
    public float animStart;
    public boolean animatePan;
    public float animStartX;
    public float animStartY;
    public float animPrevX;
    public float animPrevY;
    public int animDuration;
    public boolean batteryAttached;
    public TextView batteryText;
    public boolean isNightMode;
    public boolean verticalLayout;
    public BottomDialog hintDialog;
    public CustomDialog exitDialog;
    public boolean blockToolbarExpanded;
    public long startTime = 0L;
    public HintStrategy gameState3;
    public boolean hasPendingAction;
    public int hintsShown;
    public int hintCount = 0;
    public boolean isReadOnly;
    /**
     * Undo history; historyIndex points at the current entry, so undo needs historyIndex > 0 and
     * redo needs an entry after it.
     */
    public final Stack undoStack = new Stack<>();
    public int historyIndex;
    public float scale = 1.0F;
    public boolean autoHide;
    public boolean animating;
    /**
     * A single reusable task, so setTopBarShown can cancel a pending auto-hide with
     * removeCallbacks before it schedules a new one.
     */
    public final ActionTask hideBarsTask = new ActionTask(this, 16);
    public boolean bottomBarBackgroundSet;
    public boolean bottomBarShown;
    public boolean hintsEnabled;
    public boolean editMode;

    public int cellIndex;
    public int currentMode2;

    public boolean crossOutNumbers;
    public boolean drawMode;
    public int hideMenu;
    public boolean boardReady;
    public int blankCount;
    public boolean autoCheck2;
    public boolean hintsVisible;
    public int colorIndex;

    public View rootView;
    /**
     * editableViews lists the items that may be marked dirty, and dirtyItems collects them without
     * duplicates.
     */
    public final ArrayList editableViews = new ArrayList<>();
    public final ArrayList dirtyItems = new ArrayList<>();
    public boolean dirty;
    public boolean answerRevealed;
    public float scrollX;
    public float scrollY;
    public float zoomLevel2;
    public float lastX2;
    public boolean hasBatchPaint;
    public boolean cursorLocked;

    /**
     * Both controls must exist before anything changes. hintItem follows undo availability and
     * redoItem follows redo availability; for example, with three entries and historyIndex 2,
     * hintItem is enabled and redoItem is disabled because 2 is not below 3 - 1.
     */
    public final void updateUndoRedoEnabled() {
        if (this.hintItem != null && this.redoItem != null) {
            this.hintItem.setEnabled(this.historyIndex > 0);
            this.redoItem.setEnabled(this.historyIndex < this.undoStack.size() - 1);
        }
    }

    /**
     * An item whose action is disabled is never queued. Only items already in editableViews are
     * added, and each one at most once.
     */
    public final void markItemDirty(ToolbarItem item) {
        ToolbarAction action = item.action;
        if (action != null && action.disabled) {
            return;
        }
        if (this.editableViews.contains(item) && !this.dirtyItems.contains(item)) {
            this.dirtyItems.add(item);
        }
    }

    /**
     * The force argument is the requested visibility. Showing is refused while items are disabled,
     * during animation, in read-only mode or in edit mode; hiding always goes ahead. The toolbar
     * is rebuilt only when showing, and the visibility change runs only when force differs from
     * bottomBarShown.
     */
    public final void setBottomBarShown(int level, boolean force) {
        if (force && (!BoardState.instance.itemsEnabled || this.animating || this.isReadOnly || this.editMode))
            return;
        if (force) {
            this.bottomToolbar5.clearElements(false);
            if (canEditBoard()) {
                // Batches the adds so rows are laid out once, by relayoutRows, after the loop.
                this.bottomToolbar5.deferRelayout = true;
                boolean hasReadOnly = level == 1 && !BoardState.instance.finished2 && BoardState.instance.isBitSet(39);
                int stackLimit = ((Item2) BoardState.activeItemsById.get(112)).stackLimit;
                int count = ((ArrayList) BoardState.instance.inventory.entries).size();
                // Runs count + 1 times, with a null entry on the last pass, so the item 99 button
                // still gets added after every entry when no matching entry came before it.
                for (int i = 0; i <= count; i++) {
                    ItemEntry itemEntry = i != count ? (ItemEntry) ((ArrayList) BoardState.instance.inventory.entries).get(i) : null;
                    if (itemEntry == null || (itemEntry.item.noSell && itemEntry.item.minLevel == level)) {
                        // Item 99 goes in front of the first matching entry whose stackLimit is
                        // above item 112's. For example, with limit 5 and matching entries of
                        // stackLimit 3 and 8, it lands between them; clearing hasReadOnly then
                        // keeps it from being added twice.
                        if (hasReadOnly && (itemEntry == null || itemEntry.item.stackLimit > stackLimit)) {
                            Item2 item = (Item2) BoardState.activeItemsById.get(99);
                            this.bottomToolbar5.addElement(-1, createToolbarItem(99, item.sortOrder, 1, true, false), false);
                            hasReadOnly = false;
                        }
                        if (itemEntry != null) {
                            int sortOrder = itemEntry.item.sortOrder;
                            this.bottomToolbar5.addElement(-1, createToolbarItem(itemEntry.item.itemId, sortOrder, itemEntry.count(), false, true), false);
                        }
                    }
                }
                // An expanding separator takes the spare space, which pushes optionsItem to the
                // far end of the row.
                ExtraToolbarItem item2 = new ExtraToolbarItem(this);
                item2.expand = true;
                item2.separator = true;
                this.bottomToolbar5.addElement(-1, item2, false);
                this.bottomToolbar5.addElement(-1, this.optionsItem, false);
                this.bottomToolbar5.deferRelayout = false;
                this.bottomToolbar5.relayoutRows();
                this.bottomToolbar5.resizeItems(true, false);
                BaseActivity.enableSoundFxReqByPref(this.bottomToolbar5);
                updateButtons();
                updateToolbarState();
            }
        }
        if (force != this.bottomBarShown) {
            // The gradient background is created lazily, the first time the bar is shown, and
            // never again.
            if (force && !this.bottomBarBackgroundSet) {
                this.bottomToolbar5.setBackground(GuildScreen.createGradientDrawable(this));
                this.bottomBarBackgroundSet = true;
            }
            if (CardState.animationsEnabled) {
                animateFlip(this.bottomToolbar5, force);
            }
            if (force) {
                this.bottomToolbar5.setVisibility(0);
            } else if (CardState.animationsEnabled) {
                // With animations on, the bar stays visible while the flip runs, and a task is
                // posted 100 ms later in place of setVisibility(4).
                getUiHandler().postDelayed(new ActionTask(this, 23), 100L);
            } else {
                this.bottomToolbar5.setVisibility(4);
            }
            this.bottomBarShown = force;
            refreshLayout();
        }
    }

    /**
     * Does nothing unless the grid is colored and edit mode is off. The custom slot always uses
     * index 0; otherwise the palette's color value picks the slot.
     */
    public final void applyPaperColor(final PaletteColorSlot palette, final boolean custom, final int newColor) {
        if (!this.gameState2.colored || this.editMode)
            return;
        final int idx = custom ? 0 : palette.color;
        // All work is skipped when the color is unchanged, so repeating the same color adds no
        // history entry.
        if (this.gameState2.paperColors[idx] != newColor) {
            this.gameState2.paperColors[idx] = newColor;
            this.gameState2.updateColors();
            // The filter is rebuilt from the stored color with MULTIPLY, so the erase icon or
            // palette button is tinted with the new paper color.
            this.colorFilters[idx] = new PorterDuffColorFilter(this.gameState2.paperColors[idx], PorterDuff.Mode.MULTIPLY);
            if (custom) {
                updateEraseIcon();
            } else {
                palette.button.setPaperColorFilter(this.colorFilters[idx]);
                palette.button.invalidate();
            }
            pushHistory(false, false);
            stopGameTimers();
        }
    }

    /**
     * When temporary is true, nothing is written; the toolbar selection is still refreshed and
     * prefs are still saved. Read-only mode also blocks every setPref write, while the in-memory
     * defaultMode and cursorY2 can still change.
     */
    public final void saveDrawMode(boolean setDefault, boolean setCursor, boolean setActive, boolean temporary) {
        UApp.instance.settingsChanged = true;
        if (!temporary) {
            if (!this.isReadOnly) {
                // Edit mode and normal play keep separate names for the saved mode.
                UApp.instance.setPref(MathUtil2.asString(this.currentMode2), this.editMode ? "mode_draw_ed" : "mode_draw");
            }
            // currentMode2 becomes the default only when bottomToolbar has an item for that mode;
            // a mode without a button there leaves defaultMode as it was.
            if (setDefault && this.bottomToolbar.findItem(MathUtil2.asString(this.currentMode2)) != null) {
                this.defaultMode = this.currentMode2;
                if (!this.isReadOnly) {
                    UApp.instance.setPref(MathUtil2.asString(this.currentMode2), this.editMode ? "MODE_DRAW_LASTFILL_ED" : "MODE_DRAW_LASTFILL");
                }
            }
        }
        // In the same way, cursorY2 follows the mode only when leftToolbar has an item for it.
        if (setCursor && this.leftToolbar.findItem(MathUtil2.asString(this.currentMode2)) != null) {
            this.cursorY2 = this.currentMode2;
            if (!temporary && !this.isReadOnly) {
                UApp.instance.setPref(MathUtil2.asString(this.currentMode2), "mode_draw_sm");
            }
        }
        UApp.instance.savePrefs();
        refreshToolbarSelection(temporary);
        if (!temporary) {
            // The palette button for activeToolIndex is refreshed only in colored puzzles, and the
            // null checks cover a missing palette or button.
            if (setActive && this.gameState2.colored) {
                PaletteColorSlot palette = findPalette(this.activeToolIndex);
                if (palette != null) {
                    PaletteBtn button = palette.button;
                    if (button != null) {
                        button.updateState(true, isPuzzleMode());
                    }
                }
            }
            handlePendingMode();
        }
    }

    /**
     * Nothing happens until boardReady is true. In read-only mode a refresh is scheduled when the
     * current level's type is 6.
     */
    public final void showLockbarHints() {
        if (this.boardReady) {
            if (this.isReadOnly) {
                GameState gs = currentLevelInfo();
                if (gs != null && gs.type == 6)
                    scheduleRefresh();
            }
            // Read-only mode always shows the hint texts; otherwise they appear only while the
            // "lockbar_hints_shown" flag is still false. A task is then posted 250 ms later.
            if (this.isReadOnly || !UApp.instance.getBool("lockbar_hints_shown", false)) {
                TextView lockbarHint1 = findViewById(R.id.lockbar_hint1);
                TextView lockbarHint2 = findViewById(R.id.lockbar_hint2);
                TextView lockbarHint3 = findViewById(R.id.lockbar_hint3);
                lockbarHint1.setText(getString(R.string.lockbar_zoom));
                lockbarHint2.setText(getString(R.string.lockbar_move));
                lockbarHint3.setText(getString(R.string.lockbar_pan));
                getUiHandler().postDelayed(new ActionTask(this, 27), 250L);
                refreshLayout();
            }
        }
    }

    /**
     * A non-auto request whose target equals the current one is ignored: the target is animStart
     * while a zoom runs, and the current scale otherwise. Auto requests always proceed and also
     * move the scroll position.
     */
    public final void animateZoomTo(float scale, float scrollX, float scrollY, int duration, boolean auto) {
        if (!auto && (this.animState != 0 ? scale == this.animStart : scale == this.scale)) {
            return;
        }
        // A zero or negative duration applies the scale at once. Scroll values are copied only
        // when auto is set; otherwise they are ignored.
        if (duration <= 0) {
            this.scale = scale;
            if (auto) {
                this.scrollX = scrollX;
                this.scrollY = scrollY;
            }
            this.boardView.refreshHud();
            return;
        }
        // For example, a current scale of 1 with target 2 over 300 gives animStartZoom 1,
        // animStart 2 and animState 300. The current scroll goes into animPrevX/Y and the target
        // scroll into animStartX/Y.
        this.animStartZoom = this.scale;
        this.animStart = scale;
        this.animatePan = auto;
        this.animStartX = scrollX;
        this.animStartY = scrollY;
        this.animPrevX = this.scrollX;
        this.animPrevY = this.scrollY;
        this.animDuration = duration;
        this.animState = duration;
        this.boardView.refreshHud();
    }

    /**
     * Adds at most one button to bottomToolbar4: the first inventory entry that is noSell and has
     * this minLevel, after which it returns at once.
     */
    public final void refreshHintItem(int minLevel) {
        ArrayList arrayList = (ArrayList) BoardState.instance.inventory.entries;
        int em = arrayList.size();
        for (int jm = 0; jm < em; jm++) {
            ItemEntry itemEntry = (ItemEntry) arrayList.get(jm);
            if (itemEntry.item.noSell && itemEntry.item.minLevel == minLevel) {
                this.bottomToolbar4.addElement(-1, createToolbarItem(itemEntry.item.itemId, itemEntry.item.sortOrder, itemEntry.count(), false, true), false);
                return;
            }
        }
        // Only when no entry matched, level 1 that is not finished2 with bit 39 set gets the item
        // 99 button, with count 1.
        if (minLevel == 1 && !BoardState.instance.finished2 && BoardState.instance.isBitSet(39)) {
            this.bottomToolbar4.addElement(-1, createToolbarItem(99, ((Item2) BoardState.activeItemsById.get(99)).sortOrder, 1, true, false), false);
        }
    }

    /**
     * Returns null outside read-only mode, and also when colorIndex has run past the end of steps,
     * so callers must check for null.
     */
    public final GameState currentLevelInfo() {
        return this.isReadOnly && this.colorIndex < this.gameState3.steps.length ? this.gameState3.steps[this.colorIndex] : null;
    }

    /**
     * Does nothing during animation, while the cursor is locked, or while changes are pending.
     * restoreBoard runs before any hint is given or the dialog is shown.
     */
    public final void showHintsDialog(boolean z) {
        if (this.animating || this.cursorLocked || hasPendingChanges()) {
            return;
        }
        restoreBoard();
        // When z is set and cursorX is used up, an owned item 111 is spent first, before the
        // counters are tried.
        if (z && this.cursorX <= 0 && canEditBoard() && BoardState.instance.inventory.hasItem(111)) {
            giveHint((Item2) BoardState.activeItemsById.get(111), false);
            return;
        }
        // Hints come from cursorX first and then, if canShowHint allows, from the EXTRA_HINTS
        // counter. If neither has any and canShowHint is false, nothing happens.
        int hints = this.cursorX;
        if (hints <= 0 && canShowHint()) {
            hints = UApp.instance.getCounter("EXTRA_HINTS").value();
            if (hints <= 0) {

                // A non-null exitDialog means the purchase dialog is already open, so a second one
                // is never stacked on top.
                if (this.exitDialog != null) {
                    return;
                }
                this.exitDialog = new CustomDialog(this);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");

                CustomDialog customDialog = this.exitDialog;

                Drawable background = getResources().getDrawable(R.drawable.dlg_vip_bk);

                customDialog.rootLayout.setBackground(background);
                View view = layoutInflater.inflate(R.layout.dlg_buy_hints, null);
                View findViewById = view.findViewById(R.id.btnItem1);
                View findViewById2 = view.findViewById(R.id.btnItem2);
                View findViewById3 = view.findViewById(R.id.btnItem3);
                // The buttons start disabled. During the cooldown they get no listeners and are
                // never enabled, so the dialog only shows the time left.
                findViewById.setEnabled(false);
                findViewById2.setEnabled(false);
                findViewById3.setEnabled(false);
                long lastHintAt = UApp.instance.getLong("EXTRA_HINTS_TIME");
                // purchases and ads are offered only once the ten-minute cooldown has passed
                final boolean showAdItem = UApp.isTimePassed(lastHintAt, 600000L);
                if (!showAdItem) {
                    // Shows the time left, for example 360000 ms when the last hint was four
                    // minutes ago.
                    String str = formatTime(lastHintAt + 600000L - System.currentTimeMillis());
                    ((TextView) view.findViewById(R.id.textPrice1)).setText(str);
                    ((TextView) view.findViewById(R.id.textPrice2)).setText(str);
                    ((TextView) view.findViewById(R.id.textPrice3)).setText(str);
                }
                // These flags are shared by the price updater and the delayed enabling task.
                final AtomicBoolean handledItem1 = new AtomicBoolean(false);
                final AtomicBoolean handledItem2 = new AtomicBoolean(false);
                final AtomicBoolean handledItem3 = new AtomicBoolean(false);
                ((TextView) view.findViewById(R.id.textItem1)).setText(UApp.formatCount(this, 30, false, false, getString(R.string.NN_hints)));
                if (showAdItem) {
                    String watch = getString(R.string.watch_ad);
                    int space = watch.indexOf(' ');
                    if (space != -1) {
                        // Breaks the label at its first space so it fits the button on two lines;
                        // a label with no space stays on one line.
                        watch = watch.substring(0, space) + "\n" + watch.substring(space + 1);
                    }

                    TextView textItem4 = (TextView) view.findViewById(R.id.textPrice1);
                    textItem4.setText(watch);
                    float size = getResources().getDimension(R.dimen.rewardAnswerWatchAdSz);
                    textItem4.setTextSize(0, size);

                    findViewById.setOnClickListener(new GameClickListener(this, 1));
                }
                ((TextView) view.findViewById(R.id.textItem2)).setText(UApp.formatCount(this, 80, false, false, getString(R.string.NN_hints)));
                ((TextView) view.findViewById(R.id.textItem3)).setText(UApp.formatCount(this, 200, false, false, getString(R.string.NN_hints)));
                if (showAdItem) {
                    findViewById2.setOnClickListener(new GameClickListener(this, 2));
                    findViewById3.setOnClickListener(new GameClickListener(this, 3));
                    PurchaseManager pm = UApp.instance.purchases;
                    HintPriceUpdater priceUpdater = new HintPriceUpdater(view, findViewById2, findViewById3, this, handledItem2, handledItem1, handledItem3);
                    pm.fetchPrices(priceUpdater);
                }
                if (showAdItem) {
                    Handler h = getUiHandler();
                    // The buttons become usable only after a one-second delay, and only once the
                    // cooldown has passed.
                    h.postDelayed(new EnableViewsTask(findViewById, findViewById2, findViewById3, this, handledItem1, handledItem2, handledItem3), 1000L);
                }

                exitDialog.setContent(2, view, false);
                view.findViewById(R.id.btnCancel).setOnClickListener(new GameClickListener(this, 4));
                exitDialog.setOnDismiss(new HintDismissListener(this, 1));
                exitDialog.show(true);
                return;
            }
        }
        if (hints > 0) {
            giveHint(null, false);
        }
    }

    /**
     * z is the requested shown state. Any pending auto-hide is always cancelled first. Hiding goes
     * ahead only when autoHide is off and either z2 is set or hideMenu is not 2.
     */
    public final void setTopBarShown(boolean z, boolean z2) {
        getUiHandler().removeCallbacks(this.hideBarsTask);
        if (z || (!this.autoHide && (z2 || this.hideMenu != 2))) {
            if (z) {
                if (this.animating) {
                    return;
                }
                // While animating, a show request is dropped. When hideMenu is 0, a show request
                // schedules an automatic hide after five seconds.
                if (this.hideMenu == 0) {
                    getUiHandler().postDelayed(this.hideBarsTask, 5000L);
                }
            }
            hideOverlays(true);
            // eraserHidden holds whether bottomToolbar3 is shown, so nothing below runs unless the
            // state really changes.
            if (z != this.eraserHidden) {
                if (z) {
                    animateSidePanel(true, false);
                    // Showing the panel turns off anchorItem when it is the active tool.
                    if (this.activeItem == this.anchorItem) {
                        this.anchorItem.setActive(false, false);
                        this.activeItem = null;
                    }
                    BottomDialog bottomDialog = this.hintDialog;
                    if (bottomDialog != null) {
                        Toolbar toolbar = this.bottomToolbar3;
                        LinearLayout panel = bottomDialog.panel;
                        ViewGroup container = bottomDialog.container;
                        if (container != null) {
                            int indexOfChild = container.indexOfChild(panel);
                            int indexOfChild2 = bottomDialog.container.indexOfChild(toolbar);
                            // When hintDialog's panel sits at or after bottomToolbar3 in the same
                            // container, it is moved to the toolbar's index so it comes before it.
                            if (indexOfChild != -1 && indexOfChild2 != -1 && indexOfChild >= indexOfChild2) {
                                bottomDialog.container.removeView(panel);
                                bottomDialog.container.addView(panel, indexOfChild2);
                            }
                        }
                    }
                }
                if (CardState.animationsEnabled) {
                    int i = 0;
                    // In a vertical layout the panel slides sideways by its width, and the
                    // direction is flipped when isNightMode is set. In a horizontal layout it
                    // slides vertically by its height.
                    int width = this.verticalLayout ? this.isNightMode ? -this.bottomToolbar3.getWidth() : this.bottomToolbar3.getWidth() : 0;
                    if (!this.verticalLayout) {
                        i = this.bottomToolbar3.getHeight();
                    }
                    TranslateAnimation translateAnimation = z ? new TranslateAnimation(width, 0.0f, i, 0.0f) : new TranslateAnimation(0.0f, width, 0.0f, i);
                    translateAnimation.setDuration(160L);
                    translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    this.bottomToolbar3.startAnimation(translateAnimation);
                }
                if (z) {
                    this.bottomToolbar3.setVisibility(0);
                } else if (CardState.animationsEnabled) {
                    // The 160 ms delay matches the slide duration, so the panel stays visible
                    // until the animation ends.
                    getUiHandler().postDelayed(new ActionTask(this, 17), 160L);
                } else {
                    this.bottomToolbar3.setVisibility(4);
                }
                boolean oldState = this.eraserHidden;
                this.eraserHidden = z;
                // The previous state is passed on so the layout can tell which way the panel
                // changed.
                updatePanelLayout(false, true, oldState);
                refreshLayout();
            }
        }
    }

}
