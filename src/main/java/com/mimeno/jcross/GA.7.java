/*
 * Game-screen activity logic that drives toolbar and side-panel visibility, the color palette, the
 * cursor-mode hint overlay and item use when the board is touched. Most methods keep a boolean
 * that mirrors what is on screen (isDrawingGrid, drawToolbarExpanded, hasHeader) and return early
 * when a request already matches it, so repeated calls do nothing. Animated hides start the
 * animation first and defer the visibility change to a task posted on the UI handler. Most changes
 * end with refreshLayout, which asks gameLayout for a new layout only while no pointer is on the
 * board. rebuildPalette must run before refreshColorFilters because it creates colorFilters and
 * candidateList, and handleTouch spends the item chosen in currentMode through consumeItem and
 * records the use in flagBits and itemUseCount.
 */
package com.mimeno.jcross;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.DiagonalLine;
import com.mimeno.views.LinearLayoutSwipe;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.CardState;
import unnamed.CommonUtils;
import unnamed.ComparatorByKind;
import unnamed.CursorHintsTask;
import unnamed.DialogUtils;
import unnamed.FullscreenDialog;
import unnamed.Grid;
import unnamed.HintDialog;
import unnamed.Item2;
import unnamed.LeaveListener;
import unnamed.PaletteColorSlot;

public class GA extends BaseActivity {
    public float dragStartX;
    public float dragDistance;
    public ToolbarItem checkItem;
    public boolean autoFill;
    public ToolbarItem cursorItem;
    public boolean autoCheck3;
    public boolean autoFill3;
    public BoardAnimator boardView;
    public LinearLayout palette;
    public boolean drawToolbarExpanded;
    public int boardType;
    public RelativeLayout colorBarHolder;
    public boolean cursorHintsVisible;
    public HintDialog hintDialog;
    public LinearLayout contentLayout;
    public ToolbarItem eraseItem;
    public RelativeLayout gameLayout;
    public ToolbarItem hintItem;
    public long hintStartTime;
    public boolean bottomBarShown;
    public LinearLayout toolbarLayout;
    public ToolbarItem undoItem;
    public boolean dirty;
    public LinearLayoutSwipe swipeLayout;
    public ToolbarItem redoItem;
    public int activeToolIndex;
    public boolean verticalLayout;
    public LinearLayoutSwipe rightSwipeLayout;
    public ToolbarItem zoomItem;
    public boolean isNightMode;
    public LinearLayout footerLayout;
    public ToolbarItem menuItem;
    /**
     * One multiply filter per entry of gameState2.paperColors, indexed by color index;
     * rebuildPalette allocates it and refreshColorFilters overwrites it in place.
     */
    public PorterDuffColorFilter[] colorFilters;
    /**
     * True while the side panel is hidden: animateSidePanel stores the negation of its show
     * argument here and uses it to skip requests that match the current state.
     */
    public boolean hasHeader;
    public LinearLayout bar_skel;
    /**
     * Side the panel last slid off to when hidden, reused so the next show slides in from that
     * same side.
     */
    public boolean panelOnLeft;
    public ToolbarItem settingsItem;
    public boolean compactMode;
    public ToolbarItem activeItem;
    public boolean hasReviewed;
    public boolean autoHide;
    public Toolbar topToolbar;
    public boolean busy2;
    public Toolbar mainToolbar;
    /**
     * PaletteColorSlot entries for color indices 1 and up, sorted by rebuildPalette; index 0 never
     * gets a slot.
     */
    public ArrayList candidateList;
    public Toolbar toolsToolbar;
    public BaseGame gameState;
    public boolean halfSolved;
    public Toolbar colorToolbar;
    public boolean hintsEnabled;
    public Toolbar extraToolbar;
    public int currentMode;
    public Toolbar bottomRightToolbar;
    public boolean isEditMode;
    public Toolbar rightToolbar;
    public int stepCount;
    public Toolbar sideToolbar;
    public int changeCount;
    public int revealedCount;
    public Toolbar menuToolbar;
    public ToolbarItem fillItem;
    public boolean eraserHidden;
    public boolean hasPendingInput;
    public ToolbarItem markItem;
    public ToolbarItem clearItem;
    public boolean autoCheck4;
    public float scrollX;
    /**
     * Bit set that handleTouch ORs masks into after a successful item use.
     */
    public int flagBits;
    public float scrollY;
    public boolean cellsMarked;
    public boolean bonusDisabled;
    public boolean inventoryOpen;
    public int itemUseCount;
    public boolean mainToolbarCollapsed;
    public boolean inputLocked;
    public boolean needsRedraw;
    public Toolbar customToolbar;
    public boolean isDrawingGrid;
    public boolean isReadOnly;
    public String fileName;
    public boolean animating;
    /**
     * Grid that the palette, the color filters and the touch handling all read from.
     */
    public final Grid gameState2 = new Grid();
    public long startTime = 0L;
    public boolean cursorModeOn = false;

    /**
     * Every size and padding is read again from resources, so switching compactMode and calling
     * this again changes them all. tb_frame, mainToolbar, extraToolbar and rightToolbar get the
     * same flag pair from verticalLayout, while rightSwipeLayout always gets true, true and
     * sideToolbar false, true. relayoutToolbarItems runs last so it sees the new sizes and
     * paddings.
     */
    public final void applyToolbarSizing() {
        int toolbarSize = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_h_compact : R.dimen.tb_h);
        setViewSize(this.rightSwipeLayout, toolbarSize, true, true);
        setViewSize(findViewById(R.id.tb_frame), toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.mainToolbar, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.extraToolbar, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.rightToolbar, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.sideToolbar, toolbarSize, false, true);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.tb_normal_btn_hpad);
        int topPadding = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_compact_btn_vpad_top : R.dimen.tb_normal_btn_vpad_top);
        int bottomPadding = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_compact_btn_vpad_bot : R.dimen.tb_normal_btn_vpad_bot);
        findViewById(R.id.frame_open_complete).setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        findViewById(R.id.frame_continue).setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        this.sideToolbar.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        relayoutToolbarItems();
    }

    /**
     * isDrawingGrid mirrors customToolbar's visibility. Hiding is ignored while autoHide is on,
     * showing is ignored while animating, and a request that matches the current state returns
     * before anything is touched.
     */
    public final void setToolbarVisible(boolean visible, boolean animated) {
        if (!visible && this.autoHide) return;
        if (visible && this.animating) return;
        if (visible == this.isDrawingGrid) return;
        if (visible) positionFloatingView();

        // The global animation switch overrides the caller, so with animations off the toolbar
        // always changes state at once.
        if (!CardState.animationsEnabled) animated = false;
        if (animated) animateFlip(customToolbar, visible);

        if (visible) {
            this.customToolbar.setVisibility(View.VISIBLE);
        } else if (animated) {
            // When animated, the view stays visible while the flip plays, and the change is handed
            // to ActionTask code 21 after 100 ms instead of setting INVISIBLE here.
            this.getUiHandler().postDelayed(new ActionTask(this, 21), 100L);
        } else {
            this.customToolbar.setVisibility(View.INVISIBLE);
        }
        this.isDrawingGrid = visible;
        refreshLayout();
    }

    // Returns the icon for an item, using an upgraded variant's icon where one applies.
    public final int pickHintIcon(Item2 item) {
        if (item.itemId == 10 && !this.bonusDisabled && this.autoCheck4)
            return ((Item2) BoardState.itemsById.get(275)).iconRes;
        if (item.itemId == 10 && !this.cellsMarked && BoardState.instance.isBitSet(19))
            return ((Item2) BoardState.itemsById.get(79)).iconRes;
        if (item.itemId == 19 && !BoardState.instance.flagB && this.autoCheck4)
            return ((Item2) BoardState.itemsById.get(276)).iconRes;
        if (item.itemId == 19 && !BoardState.instance.autoMode && BoardState.instance.isBitSet(18))
            return ((Item2) BoardState.itemsById.get(78)).iconRes;
        if (item.itemId == 126 && !BoardState.instance.finished && BoardState.instance.isBitSet(34))
            return ((Item2) BoardState.itemsById.get(95)).iconRes;
        return item.iconRes;
    }

    /**
     * Hints show when cursor mode is on and either the board is read-only or the
     * cursor_hints_shown preference is still false. In read-only mode the preference is never
     * written, so the hints appear every time the mode is switched on there.
     */
    public final void updateCursorMode() {
        boolean showHints = cursorModeOn && (isReadOnly || !UApp.prefs.getBool("cursor_hints_shown", false));
        if (showHints) boardView.isDirectionFlipped = false;
        // Runs in both directions, so turning cursor mode off also re-centers the board.
        boardView.centerOnFocus(true);
        cursorItem.setImageResource(cursorModeOn ? R.drawable.ic_cursor_on : R.drawable.ic_cursor);
        if (!cursorModeOn) {
            // The hint layer is hidden only if it was shown, which avoids a needless relayout.
            if (cursorHintsVisible) {
                findViewById(R.id.cursor_hints_layer).setVisibility(View.GONE);
                refreshLayout();
                this.cursorHintsVisible = false;
            }
            return;
        }

        if (showHints) {
            if (!isReadOnly) UApp.prefs.putBool("cursor_hints_shown", true);
            this.cursorHintsVisible = true;
            hintStartTime = System.currentTimeMillis();
            View layer = findViewById(R.id.cursor_hints_layer);
            TextView text1 = findViewById(R.id.cursor_hint1);
            TextView text2 = findViewById(R.id.cursor_hint2);
            DiagonalLine arrow1 = findViewById(R.id.cursor_hint_arrow1);
            DiagonalLine arrow2 = findViewById(R.id.cursor_hint_arrow2);
            arrow1.configure(true, false);
            arrow2.configure(false, false);
            text1.setText(getString(R.string.hold_to_move));
            text2.setText(getString(R.string.hold_to_draw));

            // Positioning is posted to the layer's queue instead of running inline, so it runs
            // after the current pass rather than against the layer's old layout.
            layer.post(new CursorHintsTask(this, arrow1, text1, arrow2, text2, layer));
            refreshLayout();
        }
    }

    /**
     * Does nothing until boardView exists, so it is a no-op early in the activity's life.
     */
    public final void showDialog(boolean editMode) {
        if (boardView == null) return;
        FullscreenDialog dialog = new FullscreenDialog(this);
        View view = createPreviewView(editMode, false,
                buildGameOverText(this, false, gameState, true, false, false), dialog);
        DialogUtils.setupDialog(dialog, true, true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * colorFilters covers every paper color including index 0, but buttons start at index 1, so
     * slot.index can index colorFilters directly. With resetActive the first slot after sorting
     * becomes the active tool, which needs at least two paper colors or get(0) throws. Edit mode
     * shows paperColors and adds one extra button with a null slot; play mode shows displayColors.
     */
    public final void rebuildPalette(boolean resetActive, boolean pressActive) {
        palette.removeAllViews();
        Grid grid = gameState2;
        colorFilters = new PorterDuffColorFilter[grid.paperColors.length];
        for (int i = 0; i < grid.paperColors.length; i++) {
            colorFilters[i] = new PorterDuffColorFilter(grid.paperColors[i], PorterDuff.Mode.MULTIPLY);
        }

        candidateList = new ArrayList<>();
        for (int i = 1; i < grid.paperColors.length; i++) {
            int color = isEditMode ? grid.paperColors[i] : grid.displayColors[i];
            candidateList.add(new PaletteColorSlot(i, color));
        }
        Collections.sort(candidateList, new ComparatorByKind(5));

        if (resetActive) activeToolIndex = ((PaletteColorSlot) candidateList.get(0)).index;
        for (int i = 0; i < candidateList.size(); i++) {
            PaletteColorSlot slot = (PaletteColorSlot) candidateList.get(i);
            addPaletteButton(slot, false, -1);
            // Only the slot matching activeToolIndex is pressed, so an index not in the list
            // leaves no button checked.
            if (pressActive && slot.index == activeToolIndex) slot.button.setChecked(true, isPuzzleMode());
        }
        if (isEditMode) {
            addPaletteButton(null, true, -1);
            markErrors();
        }
        BaseActivity.enableSoundFxReqByPref(palette);
    }

    /**
     * Returns null instead of throwing when the external files directory is unavailable or the
     * lookup fails, so callers must check for null.
     */
    public final File getBackImageFile() {
        File dir = null;
        try {
            dir = getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        return (dir != null) ? new File(dir, "last_back_image.jpg") : null;
    }

    public final void refreshLayout() {
        if (boardView == null) return;
        // A request made while a pointer is down is dropped, not queued; the next call after the
        // gesture performs the layout.
        if (boardView.pointerCount == 0) gameLayout.requestLayout();
    }

    public final void animateSidePanel(boolean show, boolean toLeft) {
        // Returns when the panel is already in the requested state, and a hide is refused while
        // another animation runs.
        if (show == !this.hasHeader || (this.animating && !show)) return;
        if (!show) setTopBarShown(false, true);
        swipeLayout.clearAnimation();

        int panelWidth;
        int panelHeight;
        if (this.verticalLayout) {
            panelWidth = contentLayout.getHeight();
            panelHeight = this.rightSwipeLayout.getHeight();
        } else {
            panelWidth = contentLayout.getWidth();
            panelHeight = this.rightSwipeLayout.getWidth();
        }
        // The slide distance is the content extent minus the right swipe strip along the layout
        // axis; for example, a 1080 px wide content and a 120 px strip give a 960 px slide in
        // horizontal layout.
        int panelSize = panelWidth - panelHeight;

        Animation slide;
        if (this.verticalLayout) {
            if (show) {
                slide = new TranslateAnimation(0.0f, 0.0f, (float) panelSize, 0.0f);
            } else {
                slide = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) panelSize);
            }
        } else if (show) {
            // A panel shown horizontally comes back from the side it last left by; hiding uses
            // toLeft to pick the direction.
            if (this.panelOnLeft) {
                slide = new TranslateAnimation((float) (-panelSize), 0.0f, 0.0f, 0.0f);
            } else {
                slide = new TranslateAnimation((float) panelSize, 0.0f, 0.0f, 0.0f);
            }
        } else if (toLeft) {
            slide = new TranslateAnimation(0.0f, (float) (-panelSize), 0.0f, 0.0f);
        } else {
            slide = new TranslateAnimation(0.0f, (float) panelSize, 0.0f, 0.0f);
        }
        slide.setDuration(250L);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());

        // The bar grows from zero across the layout axis: along X in vertical layout, along Y
        // otherwise. Pivot type 1 is relative to self, so pivot 1.0 anchors the far edge and 0.0
        // (vertical layout in night mode) the near edge.
        float startScaleX = this.verticalLayout ? 0.0f : 1.0f;
        float startScaleY = this.verticalLayout ? 1.0f : 0.0f;
        float pivot = (this.verticalLayout && this.isNightMode) ? 0.0f : 1.0f;

        Animation bar;
        if (show) {
            bar = new ScaleAnimation(startScaleX, 1.0f, startScaleY, 1.0f, 1, pivot, 1, pivot);
        } else {
            bar = new ScaleAnimation(1.0f, startScaleX, 1.0f, startScaleY, 1, pivot, 1, pivot);
        }
        bar.setDuration(250L);
        bar.setInterpolator(new AccelerateDecelerateInterpolator());

        boolean hasGrid = this.gameState2.colored;
        // hasHeader is updated before updateHintView so the hint view reads the new state.
        this.hasHeader = !show;
        updateHintView();

        if (show) {
            relayoutToolbarItems();
            this.rightSwipeLayout.setVisibility(View.INVISIBLE);
            this.footerLayout.setVisibility(View.VISIBLE);
            this.swipeLayout.startAnimation(slide);
            if (hasGrid) {
                this.colorBarHolder.startAnimation(bar);
            } else {
                this.bar_skel.startAnimation(bar);
            }
            refreshLayout();

            // The 250 ms delay matches both animation durations, so the follow-up task runs as
            // they finish.
            getUiHandler().postDelayed(new LeaveListener(this, hasGrid, 1), 250L);
        } else {
            // Unless the board is a drop target, the scroll shifts by half the panel's extent so
            // the board's view moves with the freed space: scrollX by half the width in vertical
            // layout, scrollY by half the height otherwise.
            if (!boardView.isDropTarget()) {
                if (verticalLayout) {
                    this.scrollX += this.swipeLayout.getWidth() * 0.5f * 1.0f;
                } else {
                    this.scrollY += this.swipeLayout.getHeight() * 0.5f;
                }
            }
            this.boardView.updateScroll(false);

            // swipeLayout is moved into footerLayout before the slide starts, so the animation
            // plays inside the footer.
            ViewGroup parent = (ViewGroup) this.swipeLayout.getParent();
            parent.removeView(this.swipeLayout);
            this.footerLayout.addView(this.swipeLayout);
            this.footerLayout.setVisibility(View.VISIBLE);
            this.swipeLayout.startAnimation(slide);
            if (hasGrid) {
                this.bar_skel.setVisibility(getToolbarVisibility());
                this.colorBarHolder.startAnimation(bar);
            } else {
                this.bar_skel.startAnimation(bar);
            }
            refreshLayout();

            this.panelOnLeft = toLeft;
            getUiHandler().postDelayed(new ActionTask(this, 26), 250L);
        }
    }

    /**
     * Only for colored grids. The filters are replaced in place, so colorFilters must already have
     * paperColors.length entries from rebuildPalette, and each palette button is given its new
     * filter and redrawn.
     */
    public final void refreshColorFilters() {
        Grid grid = gameState2;
        if (!grid.colored) return;
        for (int i = 0; i < grid.paperColors.length; i++) {
            colorFilters[i] = new PorterDuffColorFilter(grid.paperColors[i], PorterDuff.Mode.MULTIPLY);
        }
        Iterator iterator = candidateList.iterator();
        while (iterator.hasNext()) {
            PaletteColorSlot slot = (PaletteColorSlot) iterator.next();
            slot.button.setPaperColorFilter(colorFilters[slot.index]);
            slot.button.invalidate();
        }
        updateEraseIcon();
    }

    /**
     * Edit mode leaves the toolbars alone. Otherwise the check button follows canEditBoard, and an
     * open inventory panel is closed once editing is no longer allowed.
     */
    public final void updateUndoState() {
        if (isEditMode) return;

        rebuildToolbars();
        if (!isEditMode) {
            boolean canEdit = canEditBoard();
            this.checkItem.setEnabled(canEdit);
            if (!canEdit && inventoryOpen) {
                setPanelVisible(false, true);
            }
        }
        updateHintBar(false, true, false, false);
    }

    /**
     * Same guards as setToolbarVisible, tracked by drawToolbarExpanded.
     */
    public final void setSecondaryToolbarVisible(View anchor, boolean show) {
        if (!show && this.autoHide) return;
        if (show && this.animating) return;
        if (show == drawToolbarExpanded) return;

        if (show) {
            // Only a ToolbarItem with an origItem counts as an anchor; any other view gives null,
            // which also clears a previously dragged item and relays the color toolbar.
            ToolbarItem anchorItem = (anchor instanceof ToolbarItem && ((ToolbarItem) anchor).origItem != null) ? (ToolbarItem) anchor : null;
            if (extraToolbar.draggedItem != null || anchorItem != null) {
                extraToolbar.draggedItem = anchorItem;
                layoutColorToolbar(false);
            }
            setTopBarShown(false, true);
            // A blinking clear button is stopped and deactivated when the secondary toolbar opens.
            if (activeItem == clearItem) {
                activeItem.setBlinking(false, false);
                activeItem = null;
            }
        }

        if (CardState.animationsEnabled) {
            animateFlip(extraToolbar, show);
            // bottomRightToolbar joins the animation and the show only when autoHide is off and
            // nothing is dragged; its animation additionally needs busy2 to be false.
            if (!this.autoHide && !this.busy2 && extraToolbar.draggedItem == null)
                animateFlip(bottomRightToolbar, show);
        }

        if (show) {
            extraToolbar.setVisibility(View.VISIBLE);
            bottomRightToolbar.setVisibility((this.autoHide || extraToolbar.draggedItem != null) ? View.INVISIBLE : View.VISIBLE);
        } else if (CardState.animationsEnabled) {
            // Hiding with animations on leaves both toolbars visible and hands the change to
            // ActionTask code 20 after 100 ms.
            getUiHandler().postDelayed(new ActionTask(this, 20), 100L);
        } else {
            extraToolbar.setVisibility(View.INVISIBLE);
            bottomRightToolbar.setVisibility(View.INVISIBLE);
        }
        drawToolbarExpanded = show;
        refreshLayout();
    }

    /**
     * cell is read only when reset is true. With a touched list the point is collected for the
     * caller to handle; without one the selection is cleared and the board scrolls to the single
     * cell. moveCursor wins over countFill, so a call with both only increments stepCount.
     */
    public final void applyCellAction(boolean reset, boolean highlight, boolean moveCursor, boolean countFill, CardState cell, int x, int y, ArrayList touched) {
        if (reset) {
            cell.setTarget(cell.firstState);
        }

        if (highlight) {
            if (touched != null) {
                touched.add(new Util.Point(x, y));
            } else {
                boardView.clearSelection();
                BoardAnimator animator = boardView;
                animator.scrollToRect(true, new Rect(x, y, x, y), true, true);
            }
        }

        if (moveCursor) {
            this.stepCount++;
        } else if (countFill && reset) {
            // A cell reset to a firstState of 0 is not counted as revealed.
            if (cell.firstState != 0) this.revealedCount++;
        }
    }

    // Applies the item selected in currentMode to the touched cell, then refreshes or closes the hint dialog.
    public final void handleTouch(Util.Point point) {
        Grid grid;
        // Nothing happens unless hints are enabled and an item mode is active; mode 0 means none.
        if (hintsEnabled && this.currentMode != 0) {
            grid = this.gameState2;
            boolean mark = true;
            switch (this.currentMode) {
                case 10:
                    int oldFlags;
                    int parallelDirection = -1;
                    boolean twoSided = this.boardView.puzzle.twoSidedClues;
                    int candidateDirection = 1;
                    dimensionLoop:
                    while (candidateDirection >= 0) {
                        for (int side = (twoSided ? 2 : 1) - 1; side >= 0; side--) {
                            if (boardView.isInsideBoard(point.x, point.y, candidateDirection == 0, side == 0)) {
                                parallelDirection = candidateDirection;
                                break dimensionLoop;
                            }
                        }
                        candidateDirection--;
                    }
                    int parallel = parallelDirection;
                    if (parallel == -1) return;
                    int castDirection = parallel == 0 ? point.x : point.y;
                    // The first markLine call must succeed before consumeItem is reached; the
                    // second call with false runs only after the item was consumed.
                    if (!this.markLine(parallel, castDirection, true)) return;
                    // A failed consume breaks out of the switch rather than returning, so the
                    // toolbar and hint-dialog checks after it still run.
                    if (!this.consumeItem(this.currentMode, true)) break;
                    this.clearSelection(false);
                    this.markLine(parallel, castDirection, false);

                    this.needsRedraw = true;
                    this.onBoardChanged(false);
                    oldFlags = this.flagBits;
                    this.flagBits = oldFlags | 8192;
                    // In this branch currentMode is 10, so every use advances itemUseCount; on the
                    // thirtieth use the larger mask is ORed onto the old flags, and because it
                    // contains 8192 that bit stays set.
                    if (this.currentMode != 11 && ++this.itemUseCount == 30) {
                        this.flagBits = oldFlags | 24576;
                    }
                    break;
                case 11:
                    if (!grid.contains(point)) return;
                    CardState cell = grid.getCell(point);
                    // Only unset cells (state -1) or replaceable ones can be revealed; others are
                    // ignored without consuming the item.
                    if (cell.currentState != -1 && !cell.isReplaceable()) return;
                    if (!this.consumeItem(this.currentMode, true)) break;
                    this.clearSelection(false);
                    cell.setWithDelay(cell.firstState, 0.2f);
                    if (cell.firstState != 0) this.revealedCount++;
                    this.addParticles(0, (float) point.x, (float) point.y, 0.0f, 0.0f);
                    BoardAnimator animator = boardView;
                    animator.scrollToRect(false,
                            new Rect(point.x, point.y, point.x, point.y), true, false);
                    boardView.countTicks(200);

                    this.needsRedraw = true;
                    this.onBoardChanged(false);
                    oldFlags = this.flagBits;
                    this.flagBits = oldFlags | 8192;
                    if (this.currentMode != 11 && ++this.itemUseCount == 30) {
                        this.flagBits = oldFlags | 24576;
                    }
                    break;
                case 13:
                case 14:
                    if (!grid.contains(point)) {
                        return;
                    }
                    // Rect(x, y, x, y) inset by -radius grows by radius on every side, so mode 13
                    // covers 3 by 3 cells and mode 14 covers 5 by 5, in inclusive cell
                    // coordinates.
                    int radius = this.currentMode == 13 ? 1 : 2;
                    Rect rect = new Rect(point.x, point.y, point.x, point.y);
                    rect.inset(-radius, -radius);
                    // Shift the area back inside the board before clamping it
                    if (rect.left < 0) {
                        // The shift keeps the area's size: a touch at column 0 with radius 1 gives
                        // left -1, right 1, which becomes left 0, right 2.
                        rect.right += -rect.left;
                        rect.left = 0;
                    }
                    if (rect.top < 0) {
                        rect.bottom += -rect.top;
                        rect.top = 0;
                    }
                    if (rect.right > grid.getColumnCount() - 1) {
                        // For a 10-column grid, a touch at column 9 with radius 2 gives left 7,
                        // right 11; right exceeds 9 by 2, so left becomes 5 and right 9.
                        rect.left -= rect.right - grid.getColumnCount() + 1;
                        rect.right = grid.getColumnCount() - 1;
                    }
                    if (rect.bottom > grid.getRowCount() - 1) {
                        rect.top -= rect.bottom - grid.getRowCount() + 1;
                        rect.bottom = grid.getRowCount() - 1;
                    }
                    // The final clamp covers boards narrower or shorter than the area, where the
                    // shift pushed left or top back below zero.
                    rect.left = Math.max(rect.left, 0);
                    rect.top = Math.max(rect.top, 0);
                    rect.right = Math.min(rect.right, grid.getColumnCount() - 1);
                    rect.bottom = Math.min(rect.bottom, grid.getRowCount() - 1);
                    // Called first with true; if that fails, the method returns and no item is
                    // spent.
                    if (!this.applyToRect(rect, true)) {
                        return;
                    }
                    if (!this.consumeItem(this.currentMode, true)) {
                        // mark stays false when consumption fails, skipping the redraw and the
                        // flag and counter updates.
                        mark = false;
                    } else {
                        this.clearSelection(false);
                        this.applyToRect(rect, false);
                    }
                    if (mark) {
                        this.needsRedraw = true;
                        this.onBoardChanged(false);
                        int flags = this.flagBits;
                        this.flagBits = flags | 0x2000;
                        if (this.currentMode != 11 && ++this.itemUseCount == 30) {
                            this.flagBits = flags | 0x6000;
                        }
                    }
                    break;
                default:
                    break;
            }
            int currentTool = this.currentMode;
            // When the tool is neither handled as a key nor still held in the inventory, the hint
            // dialog is closed, for example after the last copy was spent.
            if (!this.shouldHandleKey(currentTool) && !BoardState.instance.inventory.hasItem(currentTool)) {
                this.closeHintDialog();
                return;
            }
            // Only items 10, 19 and 126 have alternative icons, so the dialog icon is refreshed
            // just for those, through pickHintIcon.
            if (!this.hintsEnabled || this.currentMode == 0 || !CommonUtils.equalsAny(this.currentMode, 10, 19, 126)) {
                return;
            }
            Item2 item = (Item2) BoardState.itemsById.get(this.currentMode);
            if (item == null || this.hintDialog == null || this.hintDialog.iconView == null) {
                return;
            }
            ImageView dialogIcon = this.hintDialog.iconView;
            dialogIcon.setImageDrawable(this.getResources().getDrawable(this.pickHintIcon(item)));
        }
    }

}
