package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util;
import java.util.ArrayList;

public final class BoardAnimator {
    public int dragSteps;
    public long lastEventTime;
    public int boardWidth;
    public int boardHeight;
    // Queued path animations, created lazily
    public ArrayList moveQueue;
    public int viewMode;
    public float flingOffset;
    public float zoom;
    public Rect selectionRect;
    public float flingScale;
    public boolean queueAnimate;
    public boolean queueLegacy;
    // Current touch position
    public float downX;
    public float downY;
    // Touch position when a bar was pressed
    public float anchorX;
    public boolean updatePending;
    public float anchorY;
    public int endCell;
    public boolean hasPendingMove;
    public int fillValue;
    public boolean zoomed;
    public int dragState;
    public int anchorRow;
    public BoardView overlay;
    // Cursor handle position
    public float offsetX;
    public View view;
    public float offsetY;
    public float baseOffsetX;
    public boolean active;
    public boolean layoutDone;
    public int lastFrame;
    public float baseOffsetY;
    public float cellWidth;
    public boolean scrolling;
    public float cellHeight;
    public boolean hasTouch2;
    public float clipX;
    public float velocityX;
    public boolean inClipRect;
    public int lastCount;
    public float snapDist;
    public float velocityY;
    public float panelSize;
    public float lastX;
    public boolean forceAutoFill;
    public float clipSlop;
    public float lastY;
    public int lineIndex;
    public Cell3[] bottomBars;
    public float clipSlop2;
    public int viewWidth;
    public boolean hasChanged;
    public int viewHeight;
    public boolean isReadOnly;
    public int scrollX;
    public boolean centerOnX;
    public int contentWidth;
    public boolean isDirty;
    public int panelSize2;
    public boolean isEdgeLockedB;
    public int hintCell;
    public boolean pressed;
    public boolean drawGrid;
    public int touchCount;
    public boolean drag3;
    // Scroll offset of the board
    public int originX;
    public boolean busy1;
    public int originY;
    public boolean busy2;
    public boolean moved;
    public boolean moveBlocked;
    public boolean visible;
    public Util.Point currentCell;
    public boolean waiting;
    public Util.Point anchorCell;
    public Util.Point endPoint;
    public boolean scrolled;
    public boolean zooming;
    public int lastTool;
    public boolean dirty;
    public final GA game;
    public final RectF boardBounds;
    public final Rect boardRect;
    public final RectF cellRect;
    public final RectF hitRect;
    public final RectF scrollRect;
    public final RectF rowRect;
    public final RectF colRect;
    public final RectF clipRect;
    public int gestureMode;
    public final Util.Point anchorCell1;
    public int prevRow;
    public int prevCol;
    public final RectF hintRect;
    public final RectF scrollArea;
    public final GA activity;
    public final ViewGroup container;

    /**
     * Returns true only when the move in the clue area went through. a is the column and b the
     * row. Cells off the grid are clue cells: rows -extraRows()..-1 above the board, and columns
     * -extraCols()..-1 on the left, or columnCount().. on the right when hasPendingInput is set.
     */
    public final boolean tryMoveCell(int a, int b, boolean snap, boolean center, boolean fill) {
        Grid g = game.gameState2;

        boolean dpMode = !snap && game.lastNormalTool == 6
                && (gestureMode == 0 || gestureMode == 10);

        // This runs before the animating/editMode check, so dragState is cleared even when the
        // call then returns false.
        if (dpMode && anchorRow == 0) {
            dragState = 0;
        }

        if (game.animating || game.editMode) {
            return false;
        }

        // Determine what mode we're in

        boolean drawLines = game.crossOutNumbers
                || (game.boardLocked && !game.cursorModeOn && !forceAutoFill)
                || game.lastNormalTool == 8
                || gestureMode == 11;

        boolean afterSnap = !snap && (gestureMode == 11 || forceAutoFill);

        boolean autoCommit = center && !snap && !dpMode && (g.numbersShown || game.advancedNumTap)
                && ((afterSnap ? game.difficulty2 == 3 : (game.difficulty2 == 1 || game.difficulty2 == 2))
                || game.lastNormalTool == 8);

        // In line-drawing states a move is refused unless it auto-commits. Tool 6 and after-snap
        // moves are exempt.
        if (drawLines && (snap || !autoCommit) && game.lastNormalTool != 6 && !afterSnap) {
            return false;
        }

        boolean return_ = false;
        boolean start = false;

        // With autoSave the clue strip on the opposite side also counts. The return_/start flag
        // records that, and it is passed on, inverted, to canMove.
        if (game.autoSave) {
            if (b >= 0 && b < g.rowCount() && (game.hasPendingInput
                    ? (a < 0 && a >= -g.extraCols())
                    : (a >= g.columnCount() && a < g.columnCount() + g.extraCols()))) {
                return_ = true;
            } else if (b >= g.rowCount() && b < g.rowCount() + g.extraRows() && a >= 0 && a < g.columnCount()) {
                start = true;
            }
        }

        boolean result;
        // Example with 10 columns and 3 extra columns: the row clue strip is columns -3..-1, or
        // 10..12 when hasPendingInput is set.
        if (return_ || (b >= 0 && b < g.rowCount() && (game.hasPendingInput
                ? (a >= g.columnCount() && a < g.columnCount() + g.extraCols())
                : (a < 0 && a >= -g.extraCols())))) { // Row clue area

            // Only do the move if the relevant direction is allowed
            if (!snap && !canMove(a, b, 1, !return_)) {
                return false;
            }
            result = moveSelection(1, b, a, return_, snap, autoCommit, drawLines, fill);

        } else if (start || (b < 0 && b >= -g.extraRows() && a >= 0 && a < g.columnCount())) { // Column clue area

            if (!snap && !canMove(a, b, 0, !start)) {
                return false;
            }
            result = moveSelection(0, a, b, start, snap, autoCommit, drawLines, fill);

        } else {
            return false;
        }

        // Snapped moves never record a pending point. Only real touches do.
        if (result && !snap) {
            setPendingPoint(a, b, false, !afterSnap);
        }
        return result;
    }

    /**
     * The scale is clamped first so that updateScale and layoutBoard never see an out-of-range
     * zoom.
     */
    public final void refreshBoard() {
        game.scale = game.clampZoom(game.scale);
        updateScale();
        layoutBoard();
        refreshHud();
    }

    public final boolean tryMovePoint(Util.Point cell, boolean doc, boolean grid) {
        return tryMoveCell(cell.x, cell.y, false, doc, grid);
    }

    /**
     * Returns -1 when the touch is not on a bar. Touches on the top bar give 0, 4 or 8, and
     * touches on the side bar give 1, 5 or 9: 8/9 lie past the base line, 4/5 lie in a second
     * dragStartX-wide band before it (only when boardReady). forResize adds 16 to zones 4 and up
     * when the touch is within dragStartX of the bar's outer edge.
     */
    public final int hitTestScroll(float x, float y, boolean forResize) {
        // Convert screen coordinates to board space
        float bx = x + originX;
        float by = y + originY;
        Grid grid = game.gameState2;

        CellSlot vBar = game.colorLayers[0];
        CellSlot hBar = game.colorLayers[1];

        boolean onHBar = vBar.visible && y < vBar.size;
        boolean onVBar = hBar.visible
                && (game.hasPendingInput ? x > viewWidth - hBar.size : x < hBar.size);

        if (onHBar && bx >= 0.0f && bx < grid.columnCount() * cellWidth) {
            // The corner where both bars overlap belongs to neither bar while hints are shown.
            if (game.hintsShown && onVBar) {
                return -1;
            }

            float totalWidth = grid.columnCount() * cellWidth;
            int zone = 0;
            if (game.hasPendingInput) {
                // max(0, -originX) + originX equals max(originX, 0), the visible left edge in
                // board space. Example: originX = 30 and dragStartX = 50 give a base line at 80.
                // originX = -20 gives 50. The result is clamped to 0..totalWidth.
                float baseLine = Math.max(Math.min(Math.max(0, -originX) + originX + game.dragStartX, totalWidth), 0.0f);
                if (bx < baseLine) {
                    zone = 8;
                } else if (game.boardReady && bx < Math.max(Math.min(baseLine + game.dragStartX, totalWidth), 0.0f)) {
                    zone = 4;
                }
            } else {
                // Mirror of the case above, measured back from the visible right edge,
                // min(viewWidth + originX, totalWidth).
                float baseLine = Math.max(Math.min(viewWidth, totalWidth - originX) + originX - Math.min(game.dragStartX, totalWidth), 0.0f);
                if (bx > baseLine) {
                    zone = 8;
                } else if (game.boardReady && bx > Math.max(baseLine - Math.min(game.dragStartX, totalWidth), 0.0f)) {
                    zone = 4;
                }
            }
            return forResize && zone >= 4 && y < game.dragStartX ? zone + 16 : zone;
        } else if (onVBar && by >= 0.0f && by < grid.rowCount() * cellHeight && (!game.hintsShown || !onHBar)) {
            float totalHeight = grid.rowCount() * cellHeight;
            float baseLine = Math.max(clampY(totalHeight) - Math.min(game.dragStartX, totalHeight), 0.0f);
            int zone = 1;
            if (by > baseLine) {
                zone = 9;
            } else if (game.boardReady && by > Math.max(baseLine - Math.min(game.dragStartX, totalHeight), 0.0f)) {
                zone = 5;
            }
            boolean pastEnd = game.hasPendingInput ? x > viewWidth - game.dragStartX : x < game.dragStartX;
            return forResize && zone >= 4 && pastEnd ? zone + 16 : zone;
        }
        return -1;
    }

    /**
     * All three flags are cleared first, so every early return leaves them false unless set below.
     */
    public final void updateHandleDrag(boolean moveZone) {
        busy2 = false;
        busy1 = false;
        drag3 = false;

        if (!game.cursorModeOn || game.animating) return;

        updateHandle(false);

        baseOffsetX = offsetX;
        baseOffsetY = offsetY;

        // The knob is a circle of radius panelSize/2, centred 1.06 radii plus the slop diagonally
        // off the handle. Example: panelSize 100 puts the centre 53 + slop away, with a hit radius
        // of 50.
        float margin = 1.06f * (panelSize * 0.5f);
        float knobX = baseOffsetX + (centerOnX ? -1 : 1) * (margin + clipSlop);
        float knobY = baseOffsetY + (isEdgeLockedB ? -1 : 1) * (margin + clipSlop2);
        float dx0 = knobX - downX;
        float dy0 = knobY - downY;
        float radius = panelSize * 0.5f;
        if ((dx0 * dx0 + dy0 * dy0) < radius * radius) {
            busy1 = true;
            return;
        }

        // centerOnX and isEdgeLockedB flip which side the area grows toward, so boardBounds may
        // hold left > right. The overlap tests below order the bounds to match.
        float scrollAxisX = baseOffsetX + (centerOnX ? 1 : -1) * snapDist;
        float scrollPlusX = scrollAxisX + (centerOnX ? -1 : 1) * clipX;
        float scrollAxisY = baseOffsetY + (isEdgeLockedB ? 1 : -1) * snapDist;
        float scrollPlusY = scrollAxisY + (isEdgeLockedB ? -1 : 1) * clipX;
        boardBounds.left = scrollAxisX;
        boardBounds.right = scrollPlusX;
        boardBounds.top = scrollAxisY;
        boardBounds.bottom = scrollPlusY;

        boolean overlapX = centerOnX ? (downX >= scrollPlusX && downX <= scrollAxisX) : (downX >= scrollAxisX && downX <= scrollPlusX);
        boolean overlapY = isEdgeLockedB ? (downY >= scrollPlusY && downY <= scrollAxisY) : (downY >= scrollAxisY && downY <= scrollPlusY);
        if (overlapX && overlapY) {
            drag3 = true;
            // Repeated hits toggle between 2 and 3. startTime is reset only on entering 2.
            if (game.highlightIndex == 2) {
                game.highlightIndex = 3;
            } else {
                game.highlightIndex = 2;
                game.startTime = System.currentTimeMillis();
            }
            return;
        }

        // In landscape, outside the move zone, the handle jumps to the touch. When not focused,
        // that happens only onto an occupied cell.
        if (!moveZone && !game.isPortrait()) {
            if (game.lastNormalTool == 7) {
                reset(false);
            }
            if (!game.isFocused) {
                Util.Point cell = pointToCell(downX, downY);
                if (!isOccupied(cell)) return;
            }
            offsetX = downX;
            offsetY = downY;
            updateHandle(true);
            baseOffsetX = offsetX;
            baseOffsetY = offsetY;
            drag3 = true;
            busy2 = true;
        }
    }

    /**
     * Math.floor keeps points left of or above the board negative. A cast would truncate -0.5 to 0
     * and hit a real cell.
     */
    public final Util.Point pointToCell(float x, float y) {
        // Convert screen coordinates to board space
        float bx = x + originX;
        float by = y + originY;
        Grid grid = game.gameState2;

        // Touching the completion hint area
        if (game.editMode && game.hasPendingAction &&
                !hintRect.isEmpty() && gestureMode < 3 && hintRect.contains(bx, by)) {
            // (-1, -1) marks the completion hint area, not a cell.
            return new Util.Point(-1, -1);
        }

        CellSlot vBar = game.colorLayers[0];
        CellSlot hBar = game.colorLayers[1];

        boolean inHRegion = vBar.visible && y < vBar.size;
        boolean inVRegion =
                hBar.visible && (game.hasPendingInput ? x > viewWidth - hBar.size : x < hBar.size);

        if (inHRegion && bx >= 0.0f && bx < grid.columnCount() * cellWidth) {
            if (game.hintsShown && inVRegion) {
                // Corner: return extra column (out of range)
                return new Util.Point(game.hasPendingInput ? grid.columnCount() : -1, -1);
            }
            int col = (int) Math.floor(bx / cellWidth);
            // y is above the bar's far edge, so the row comes out negative. Example: offset 0,
            // size 90, cellSize 30, y = 10 gives floor(-80 / 30) = -3. That matches the column
            // clue rows that tryMoveCell accepts.
            int row = (int) Math.floor((y - vBar.offset - vBar.size) / vBar.cellSize);
            return new Util.Point(col, row);
        }

        if (inVRegion && by >= 0.0f && by < grid.rowCount() * cellHeight) {
            if (game.hintsShown && inHRegion) {
                return new Util.Point(game.hasPendingInput ? grid.columnCount() : -1, -1);
            }
            int col;
            if (game.hasPendingInput) {
                // On the right-hand side col2 is zero or positive, so the column lands at
                // columnCount() or beyond.
                int col2 = (int) Math.floor((x + hBar.offset - viewWidth + hBar.size) / hBar.cellSize);
                col = grid.columnCount() + col2;
            } else {
                col = (int) Math.floor((x - hBar.offset - hBar.size) / hBar.cellSize);
            }
            int row = (int) Math.floor(by / cellHeight);
            return new Util.Point(col, row);
        }

        // Touching the clue areas outside the visible bars
        if (game.hintsShown) {
            boolean topVisible = vBar.visible;
            if (topVisible || hBar.visible) {
                if (!topVisible && inVRegion && by < 0.0f) {
                    return new Util.Point(game.hasPendingInput ? grid.columnCount() : -1, -1);
                }
                if (!hBar.visible && inHRegion
                        && (game.hasPendingInput ? bx > grid.columnCount() * cellWidth : bx < 0.0f)) {
                    return new Util.Point(game.hasPendingInput ? grid.columnCount() : -1, -1);
                }
            }
        }

        // Normal board cell
        int col = (int) Math.floor(bx / cellWidth);
        int row = (int) Math.floor(by / cellHeight);
        return new Util.Point(col, row);
    }

    public final void updateHoverState() {
        layoutBars();

        boolean touchInZone = false;
        // Touches inside clipRect take precedence. hasTouch2 stays false there even if rowRect or
        // colRect also contain the point.
        inClipRect = !clipRect.isEmpty() && clipRect.contains(downX, downY);

        if (!inClipRect) {
            touchInZone = (!rowRect.isEmpty() && rowRect.contains(downX, downY))
                    || (!colRect.isEmpty() && colRect.contains(downX, downY));
        }

        hasTouch2 = touchInZone;
    }

    public final void queueAction(CellBounds path, boolean animate, boolean legacy) {
        ArrayList list = moveQueue;
        // Only the first queued path resets flingOffset and sets flingScale, to 10, or about 16.7
        // when read-only. animate and legacy are overwritten on every call, so the last call wins.
        if (list == null) {
            list = new ArrayList<>();
            moveQueue = list;
            flingOffset = 0.0f;
            flingScale = 1.0f / (game.isReadOnly ? 0.1f : 0.06f);
        }
        list.add(path);
        queueAnimate = animate;
        queueLegacy = legacy;
    }

    public final boolean selectRegion() {
        Grid grid = game.gameState2;
        // In edit mode with a non-empty scroll area, only hasPendingAction matters. Otherwise
        // hints and both colour layers must be on.
        if (!scrollArea.isEmpty() && game.editMode) {
            if (!game.hasPendingAction) {
                return false;
            }
        } else if (!game.autoCheck2 || !game.hintsShown
                || !game.colorLayers[0].enabled || !game.colorLayers[1].enabled) {
            return false;
        }
        float touchX =
                (game.cursorModeOn ? offsetX : downX) + originX;
        float touchY =
                (game.cursorModeOn ? offsetY : downY) + originY;
        if (!scrollArea.contains(touchX, touchY)) {
            return false;
        }
        int colCount = grid.columnCount();
        int rowCount = grid.rowCount();
        // This maps the touch proportionally onto the grid. Example: a width of 200, 10 columns
        // and a touch 55 in give 55 * 10 / 200 = 2.75, so column 2.
        int clickCol = CommonUtils.clampInt((int) ((touchX - scrollArea.left) * colCount / scrollArea.width()), 0, colCount - 1);
        int clickRow = CommonUtils.clampInt((int) ((touchY - scrollArea.top) * rowCount / scrollArea.height()), 0, rowCount - 1);
        Rect region = new Rect(clickCol, clickRow, clickCol, clickRow);
        // A 5x5 region around the cell, allowed to reach one cell past each edge (-1 or count) so
        // the clue next to the board scrolls into view.
        region.left = Math.max(clickCol - 2, -1);
        region.top = Math.max(clickRow - 2, -1);
        region.right = Math.min(clickCol + 2, colCount);
        region.bottom = Math.min(clickRow + 2, rowCount);
        scrollIntoView(region, false);
        return true;
    }

    public final void releaseViews() {
        // The view is detached from its parent before the reference is dropped. Repeated calls are
        // no-ops.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view = null;
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }

    /**
     * Every path consumes the touch except a tap outside the grid that nothing handles. In that
     * case handleOutsideTap decides.
     */
    public final boolean handleTouchDown(boolean doc) {
        Grid g = game.gameState2;
        if (game.animating) {
            return true;
        }
        if (game.hasPendingChanges()) {
            return true;
        }
        if (gestureMode != 0) {
            return true;
        }
        if (drag3) {
            return true;
        }
        if (!g.isValid(anchorCell)) {
            // Touch outside the grid cells: try moving along a clue line
            moveBlocked = false;
            boolean handled = tryMovePoint(anchorCell, doc, true);
            if (dragState > 0) {
                gestureMode = 10;
                return true;
            }
            if (moveBlocked) {
                game.clearMarks();
                return true;
            }
            if (handled) {
                gestureMode = 6;
                refreshHud();
                return true;
            }
            return handleOutsideTap();
        }
        Util.Point point = anchorCell;
        if (isInsideHitArea(point.x, point.y)) {
            Util.Point point2 = anchorCell;
            if (containsPoint(point2.x, point2.y)) {
                if (game.lastNormalTool == 6) {
                    // The fill value and the end value start out equal. Later drag steps may
                    // change endCell.
                    endCell = fillValue = resolveDirection(g.cellAt(anchorCell).value);
                    gestureMode = 9;
                    dragSteps = 0;
                    Util.Point point3 = anchorCell;
                    scrollToRect(false, new Rect(point3.x, point3.y, point3.x, point3.y), false, false);
                    refreshHud();
                    return true;
                } else if (game.lastNormalTool == 7) {
                    Rect rect = selectionRect;
                    // An existing selection with bottom bars starts a move of that selection from
                    // its top-left corner.
                    if (rect != null && bottomBars != null) {
                        gestureMode = 8;
                        scrollX = rect.left;
                        panelSize2 = rect.top;
                    } else {
                        gestureMode = 7;
                        Util.Point point4 = anchorCell;
                        scrollToRect(false, new Rect(point4.x, point4.y, point4.x, point4.y), false, false);
                    }
                    refreshHud();
                    return true;
                } else {
                    Cell3 cell = g.cellAt(anchorCell);
                    drawGrid = game.lastNormalTool == 8;
                    int tool = cell.value;
                    // Fixed cells reject the stroke, except with tool 8, which maps the value
                    // through handleKeyAction instead.
                    if (drawGrid) {
                        tool = game.handleKeyAction(tool);
                    } else if (cell.fixed) {
                        game.clearMarks();
                        return true;
                    }
                    reset(false);
                    if (!drawGrid) {
                        tool = resolveDirection(cell.value);
                    }
                    fillValue = tool;
                    endCell = tool;
                    isReadOnly = GA.isSecondaryTool(game.currentMode2);
                    if (game.lastNormalTool == 5 && !isReadOnly) {
                        if (!drawGrid) {
                            gestureMode = 4;
                            hasChanged = floodFill(endCell, anchorCell);
                        }
                    } else {
                        gestureMode = 5;
                        game.lastMode = game.currentMode2;
                        boolean wasEmpty = game.lastMode == 1 && game.gameStarted;
                        boolean wasDefault = game.autoFill3
                                && game.currentMode2 != 5
                                && (cell.value == -1 || cell.isBlank() || drawGrid
                                || (endCell == -1 && !wasEmpty) || (wasEmpty && endCell != -1));
                        isDirty = wasDefault;
                        // -65535 means no hint cell.
                        hintCell = isDirty && endCell == -1 ? (int) cell.value : -65535;
                        if (!drawGrid && !isReadOnly) {
                            placeLetter(anchorCell.x, anchorCell.y, endCell, false, 0.0f);
                        }
                        dragSteps = 0;
                    }
                    refreshHud();
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The bar is already unpressed when setCellState is called, so it receives false.
     */
    public final void handleBarRelease() {
        for (int i = 0; i < 2; i++) {
            CellSlot cs = game.colorLayers[i];
            if (cs.pressed) {
                cs.pressed = false;
                double pow = Math.pow(downX - anchorX, 2.0);
                float dist = (float) Math.sqrt(Math.pow(downY - anchorY, 2.0) + pow);
                // A quick tap or a long move pins the bar, otherwise it is hidden again
                if (!cs.pinned && (System.currentTimeMillis() < cs.pressDeadline || !(dist < game.density * 40.0f))) {
                    cs.pinned = true;
                    if (i == 1) {
                        game.onSideBarPinned();
                    }
                } else {
                    cs.pinned = false;
                    setCellState(i, cs.pressed);
                    game.onBarUnpinned();
                }
                refreshHud();
            }
            if (cs.togglePressed) {
                cs.togglePressed = false;
                refreshHud();
            }
        }
    }

    public final boolean handleBarTouch() {
        layoutHandleRects();
        for (int i = 0; i < 2; i++) {
            CellSlot cs = game.colorLayers[i];
            // Bars react to presses only in game mode 2. In other modes any stale press is
            // cleared.
            if (game.gameMode == 2) {
                if (cs.touchable && cs.buttonRect.contains(downX, downY)) {
                    cs.pressed = true;
                    if (!cs.pinned) {
                        setCellState(i, true);
                    }
                    cs.pressDeadline = System.currentTimeMillis() + 400L;
                    refreshHud();
                    return true;
                }
            } else {
                cs.pressed = false;
            }
            if (cs.hasToggle && cs.toggleRect.contains(downX, downY)) {
                int prev = cs.activeDirection;
                cs.togglePressed = true;
                cs.direction = cs.direction == 1 ? -1 : 1;
                // The active direction follows the toggle only when the board is ready and the bar
                // is visible. Otherwise it is 1. The pending point moves only when the active
                // direction actually changed.
                game.colorLayers[i].activeDirection = game.boardReady && game.colorLayers[i].visible
                        ? game.colorLayers[i].direction : 1;
                if (prev != cs.activeDirection) {
                    adjustPendingPoint(i);
                }
                refreshHud();
                return true;
            }
        }
        return false;
    }

    public final void updateSelection(boolean doc, Util.Point dst) {
        Grid g = game.gameState2;
        // A pending move is cleared even when the guards below return early.
        if (hasPendingMove) {
            clearSelection();
        }
        if (!game.halfSolved || game.animating || game.busy3) {
            return;
        }

        // Determine the intended end point
        Util.Point end;
        if (dst != null) {
            end = dst;
        } else if (doc) {
            end = endPoint;
        } else {
            end = currentCell;
        }
        if (end == null || anchorCell == null) return;

        boolean anchorInside = g.contains(anchorCell.x, anchorCell.y);
        boolean movedFar = false;
        boolean movedDFar = false;
        int moveDir = -1;

        if (!game.editMode) {
            int stepsToCheck = game.autoSave ? 2 : 1;
            // Every direction/side pair is checked. A single blocked move from end aborts without
            // touching prevRow or prevCol.
            for (int d = 1; d >= 0; d--) {
                for (int s = stepsToCheck - 1; s >= 0; s--) {
                    boolean preferH = (d == 0);
                    boolean preferV = (s == 0);
                    boolean fromInside = isInsideBoard(anchorCell.x, anchorCell.y, preferH, preferV);
                    if (fromInside) movedFar = true;
                    boolean hasSource = fromInside || game.cursorModeOn;
                    if (hasSource && isInsideBoard(end.x, end.y, preferH, preferV)) {
                        // Check if movement is allowed from 'end' in direction 'd'
                        if (!canMove(end.x, end.y, d, preferV)) {
                            return; // movement blocked
                        }
                        movedDFar = true;
                        moveDir = d;
                    }
                }
            }
        }

        if (!movedDFar) {
            if (!g.contains(end.x, end.y)) {
                // Leaving the grid from inside keeps the current selection unless cursor mode is
                // on.
                if (anchorInside || movedFar) {
                    if (!game.cursorModeOn) return;
                }
                clearSelection();
                return;
            }
            if (!containsPoint(end.x, end.y)) {
                return;
            }
        }

        // With autoFill, a clue move keeps only the moved axis: direction 0 stores end.x and
        // clears prevCol. Without autoFill, each coordinate is stored only when it lies on the
        // grid.
        if (game.autoFill && !game.editMode) {
            if (movedDFar) {
                if (moveDir == 0) {
                    prevRow = end.x;
                    prevCol = -1;
                } else {
                    prevRow = -1;
                    prevCol = end.y;
                }
            }
        } else {
            if (end.x >= 0 && end.x < g.columnCount()) {
                prevRow = end.x;
            }
            if (end.y >= 0 && end.y < g.rowCount()) {
                prevCol = end.y;
            }
        }
    }
}
