package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util;

/**
 * Holds the board's scroll, zoom, fit and touch state for the game, and turns drags into cell
 * moves.
 */
public final class BoardAnimator {
    public boolean fitsViewExtended;
    public int dragAxis;
    public long lastTouchTime;
    public int minScrollX;
    public long animStartTime;
    public boolean isAnimating;
    public int minScrollY;
    public int maxScrollX;
    public int maxScrollY;
    public float zoom;
    public Rect selectionRect;
    public float baseScale;
    public float fullScale;
    public Rect[] hitRects;
    public boolean isEditing;
    public boolean hasHitRects;
    public boolean flipped;
    public float downX;
    public float downY;
    public boolean fitToScreen;
    public float anchorX;
    public boolean allowsRangeSelection;
    public float anchorY;
    public float lastX;
    public float lastY;
    public int anchorColumn;
    public int anchorRow;
    public BoardView overlay;
    public float dragOffsetX;
    public View view;
    public float dragOffsetY;
    public float baseOffsetX;
    public boolean dirty;
    public int pointerCount;
    public float baseOffsetY;
    public float cellWidth;
    public float cellHeight;
    public boolean hasTouch;
    public float offsetX;
    public int lastRow;
    public float handleOffset;
    public float offsetY;
    public float clipX;
    public boolean cacheInvalid;
    public float clipY;
    public CardState[] cardStates;
    public int viewWidth;
    public int viewHeight;
    public boolean enabled;
    public int cursorMode;
    public int originX;
    public int originY;
    public boolean anchorSet;
    public boolean closeOnRelease;
    public boolean isFlinging;
    public boolean errorFlag;
    public boolean isFineMode;
    public Util.Point currentCell;
    public Util.Point anchorCell;
    public boolean fitsX;
    public Util.Point endPoint;
    public boolean fitsY;
    public int bounceTimer;
    public boolean fitsView;
    public boolean isDragging;
    public final GA game;
    public final RectF dragRect;
    public final Rect boardBounds;
    public final RectF rowRect;
    public final RectF colRect;
    public final RectF clipBounds;
    public final RectF boardRect;
    public final RectF hitRect;
    public final RectF cellRect;
    public int gestureMode;
    public int activeIndex;
    public final GA activity;
    public final ViewGroup container;
    public int layoutState;

    public final void updateScroll(boolean animate) {
        CellSlot[] bars = game.colorLayers;
        Grid grid = game.gameState2;
        // An empty or inverted range pins the scroll to its midpoint instead of clamping. Example:
        // min 100 and max 60 give 80.
        game.scrollX = maxScrollX - minScrollX <= 0 ? (maxScrollX + minScrollX) * 0.5F
                : MathUtil.clamp(game.scrollX, minScrollX, maxScrollX);
        game.scrollY = maxScrollY - minScrollY <= 0 ? (maxScrollY + minScrollY) * 0.5F
                : MathUtil.clamp(game.scrollY, minScrollY, maxScrollY);
        // The alternate scroll is kept in range only for gesture modes 1 and 3.
        if (gestureMode == 1 || gestureMode == 3) {
            game.altScrollX = maxScrollX - minScrollX <= 0 ? (maxScrollX + minScrollX) * 0.5F
                    : MathUtil.clamp(game.altScrollX, minScrollX, maxScrollX);
            game.altScrollY = maxScrollY - minScrollY <= 0 ? (maxScrollY + minScrollY) * 0.5F
                    : MathUtil.clamp(game.altScrollY, minScrollY, maxScrollY);
        }
        // viewWidth / 2 is integer division, and the cast truncates. Example: scrollX 300.7 and
        // viewWidth 481 give originX 60.
        originX = (int) (game.scrollX - viewWidth / 2);
        originY = (int) (game.scrollY - viewHeight / 2);
        // full extent of the board including its clue areas
        float fullLeft = (!game.autoSave && game.hasPendingInput ? 0 : -grid.getRowClueWidth()) * cellWidth;
        float fullRight = (grid.getWidth() + (!game.autoSave && !game.hasPendingInput ? 0 : grid.getRowClueWidth())) * cellWidth;
        float fullTop = -grid.getColumnClueHeight() * cellHeight;
        float fullBottom = (grid.getHeight() + (game.autoSave ? grid.getColumnClueHeight() : 0)) * cellHeight;
        fitsX = fullLeft >= originX && fullRight <= originX + viewWidth;
        fitsY = fullTop >= originY && fullBottom <= originY + viewHeight;
        float margin = game.density * 10.0F;
        float left = (game.hasPendingInput ? 0 : -grid.getRowClueWidth()) - 0.5F;
        float right = grid.getWidth() + (game.hasPendingInput ? grid.getRowClueWidth() : 0) + 0.5F;
        float top = -grid.getColumnClueHeight() - 0.5F;
        float bottom = grid.getHeight() + 0.5F;
        float leftPx = left * cellWidth;
        float rightPx = cellWidth * right;
        float topPx = top * cellHeight;
        float bottomPx = cellHeight * bottom;
        boolean extended = game.autoSave;
        float snapX;
        float snapY;
        if (!extended) {
            // the snap zone grows when the board is smaller than the view
            float unit = game.density * 50.0F * game.cellAlpha;
            float boardWidth = (right - left) * unit;
            float width = viewWidth;
            if (boardWidth < width) {
                snapX = CommonUtils.clampBlend(width, boardWidth, 0.5F, margin);
            } else {
                snapX = margin;
            }
            float boardHeight = (bottom - top) * unit;
            float height = viewHeight;
            if (boardHeight < height) {
                snapY = CommonUtils.clampBlend(height, boardHeight, 0.5F, margin);
            } else {
                snapY = margin;
            }
        } else {
            snapX = margin;
            snapY = snapX;
        }
        float viewLeft = originX;
        float viewRight = viewWidth + originX;
        float viewTop = originY;
        float viewBottom = originY + viewHeight;
        // The padded board must lie within the view widened by margin on every side. On at least
        // one axis it must also reach within the snap distance of both view edges.
        fitsView = leftPx >= viewLeft - margin
                && rightPx <= viewRight + margin
                && topPx >= viewTop - margin
                && bottomPx <= viewBottom + margin
                && (leftPx < viewLeft + snapX && rightPx > viewRight - snapX
                || topPx < viewTop + snapY && bottomPx > viewBottom - snapY);
        fitsViewExtended = false;
        // The extended test counts clue areas on both sides. It runs only when the plain test
        // failed, and otherwise stays false.
        if (!fitsView && extended) {
            float extLeft = (-grid.getRowClueWidth() - 0.5F) * cellWidth;
            float extRight = (grid.getRowClueWidth() + grid.getWidth() + 0.5F) * cellWidth;
            float extBottom = (grid.getColumnClueHeight() + grid.getHeight() + 0.5F) * cellHeight;
            fitsViewExtended = extLeft >= viewLeft - margin
                    && extRight <= viewRight + margin
                    && topPx >= viewTop - margin
                    && extBottom <= viewBottom + margin
                    && (extLeft < viewLeft + margin && extRight > viewRight - margin
                    || topPx < viewTop + margin && extBottom > viewBottom - margin);
        }
        // The animation offsets move only the origin, after the fit tests, so those tests use the
        // unshifted view.
        if (game.animDurationMs > 0 && !dirty) {
            originX = (int) (originX + game.hintAlpha);
            originY = (int) (originY + game.animOffset);
        }
        if (animate) {
            // Lays out both bars, so colorLayers must hold at least two entries.
            for (int loop = 0; loop < 2; loop++) {
                CellSlot bottomBar = bars[loop];
                boolean wasFitted = bottomBar.fitted;
                layoutLine(loop, 0.0F);
                if (game.gameMode == 2 && bottomBar.fitted != wasFitted) {
                    game.updateColorLayer(loop);
                }
                if (game.animDurationMs <= 0) {
                    CellSlot bar = bars[loop];
                    if (bar.visible) {
                        // Both flags are set together, so a bar flashes at most once while
                        // visible. flashed is cleared only once the bar is hidden and not pinned,
                        // and flashScheduled is not reset here.
                        if (!bar.flashed && !bar.flashScheduled) {
                            bar.flashScheduled = true;
                            bar.flashed = true;
                            game.boardView.refreshHandles();
                            game.getHandler().postDelayed(new SequentialExecutorWorker(9, game, bar, false), 1000L);
                        }
                    } else if (!bar.pinned) {
                        bar.flashed = false;
                    }
                }
            }
        }
    }

    public final float clampY(float y) {
        int clamp = viewHeight;
        if (game.isReadOnly) {
            HintDialog hintDialog = game.hintDialog;
            if (hintDialog != null && hintDialog.container.getVisibility() == View.VISIBLE) {
                clamp -= game.hintDialog.container.getHeight();
            }
        }
        float top = originY;
        // Keeps y no lower than the visible bottom. Example: originY 100, viewHeight 800 and a
        // 200-pixel dialog give a limit of 700, so y 950 becomes 700 and y 400 stays.
        return Math.min(clamp, y - top) + top;
    }

    /**
     * Acts on game.boardView's timer, not necessarily this instance's. A timer below 500 is left
     * as is.
     */
    public final void countTicks(int ticks) {
        if (CardState.delayedUpdatesEnabled) {
            BoardAnimator b = game.boardView;
            int k = b.bounceTimer;
            if (k >= 500) {
                k += ticks;
                b.bounceTimer = k;
            }
            // Checks the updated value. Landing exactly on 500 resets the timer to 300 and skips
            // setting flipped; every other path sets it.
            if (k == 500) {
                b.bounceTimer = 300;
                return;
            }
            b.flipped = true;
        }
    }

    /**
     * Maps the value a cell holds to the one a tap gives it. color is the active tool index on
     * colored grids and 1 otherwise.
     */
    public final int resolveDirection(int direction) {
        Grid grid = game.gameState2;
        int color;
        if (grid.colored) {
            color = game.activeToolIndex;
        } else {
            color = 1;
        }
        boolean editMode = game.editMode;
        int mode = activeIndex;
        if (!editMode) {
            // activeIndex 1 toggles between 0 and -1, and 3 always gives -1. Other non-zero values
            // fall through to the tool rules.
            if (mode != 0) {
                if (mode == 1) {
                    if (direction == 0) {
                        return -1;
                    }
                    return 0;
                }
                if (mode == 3) {
                    return -1;
                }
            }
            int tool = game.currentMode2;
            if (tool == 5) {
                return -1;
            }
            // After tool 5, the non-secondary tools give a fixed value with no toggling. Mode 8
            // falls through to -30.
            if (game.lastNormalTool == 5 && !GA.isSecondaryTool(tool)) {
                int current = game.currentMode2;
                if (current == 3) {
                    return 0;
                }
                if (current != 8) {
                    if (current == 12) {
                        return -27;
                    }
                    if (current == 13) {
                        return -28;
                    }
                    if (current == 14) {
                        return -29;
                    }
                    if (current == 9) {
                        return -24;
                    }
                    if (current == 10) {
                        return -25;
                    }
                    if (current == 11) {
                        return -26;
                    }
                    if (current == 4) {
                        if (grid.colored) {
                            return -1 - game.activeToolIndex;
                        }
                        return -2;
                    }
                    return color;
                }
            } else {
                // Here most modes toggle: a cell already holding the target value gets -1, any
                // other cell gets the target.
                int current = game.currentMode2;
                if (current == 2) {
                    if (direction == color) {
                        return -1;
                    }
                    return color;
                }
                if (current == 3) {
                    if (direction == 0) {
                        return -1;
                    }
                    return 0;
                }
                if (current != 8) {
                    if (current == 12) {
                        return direction == -27 ? -1 : -27;
                    }
                    if (current == 13) {
                        return direction == -28 ? -1 : -28;
                    }
                    if (current == 14) {
                        return direction == -29 ? -1 : -29;
                    }
                    if (current == 9) {
                        return direction == -24 ? -1 : -24;
                    }
                    if (current == 10) {
                        return direction == -25 ? -1 : -25;
                    }
                    if (current == 11) {
                        return direction == -26 ? -1 : -26;
                    }
                    // Base-range values are mapped first when the grid maps states, so the pair
                    // check sees the mapped value. Each tool returns the first of its pair unless
                    // the cell already holds either member or a value in the named range.
                    if (GA.isSecondaryTool(current)) {
                        int state;
                        if (grid.mapsStates && CardState.isBaseRange(direction)) {
                            state = CardState.mapState(direction);
                        } else {
                            state = direction;
                        }
                        int secondary = game.currentMode2;
                        if (secondary == 15) {
                            if (state != -33 && state != -34 && !CardState.isMidRange(state)) {
                                return -33;
                            }
                            return -1;
                        }
                        if (secondary == 16) {
                            if (state != -35 && state != -36 && !CardState.isMidRange(state)) {
                                return -35;
                            }
                            return -1;
                        }
                        if (secondary == 17) {
                            if (state != -37 && state != -38 && !CardState.isHighRange(state)) {
                                return -37;
                            }
                            return -1;
                        }
                        if (secondary == 18) {
                            if (state != -39 && state != -40 && !CardState.isHighRange(state)) {
                                return -39;
                            }
                            return -1;
                        }
                    }
                    if (game.currentMode2 == 4) {
                        int marker;
                        if (grid.colored) {
                            marker = -1 - game.activeToolIndex;
                        } else {
                            marker = -2;
                        }
                        if (direction == marker) {
                            return -1;
                        }
                        return marker;
                    }
                    // Default cycle: color to 0, 0 to -1, anything else to color.
                    if (direction == color) {
                        return 0;
                    }
                    if (direction == 0) {
                        return -1;
                    }
                    return color;
                }
                if (direction == -30) {
                    return -1;
                }
            }
            return -30;
        }
        // Edit mode: any activeIndex but 3 may return color, and tool 5 never does. A cell already
        // holding color gets -1 unless the last tool was 5 or the tool is 2.
        if (mode == 0 || mode != 3) {
            int tool = game.currentMode2;
            if (tool != 5 && (game.lastNormalTool == 5 || tool == 2 || direction != color)) {
                return color;
            }
        }
        return -1;
    }

    public final void traceLine(boolean isFinger) {
        // Cached selection and card states are dropped before tracing when marked stale.
        if (cacheInvalid) {
            selectionRect = null;
            cardStates = null;
        }
        // Reset here, so only errors raised during this trace lead to clearMarks at the end.
        errorFlag = false;
        int tool = game.lastNormalTool;
        trace: {
            if (tool == 2) {
                // straight line along the dominant axis of the drag
                int axis = dragAxis;
                // The axis is chosen once per drag from the first move off the anchor, with ties
                // going horizontal. It is then kept even if the drag turns. While the drag has not
                // left the anchor, only the current cell is tried and the axis stays undecided.
                if (axis == -1) {
                    int deltaX = Math.abs(currentCell.x - anchorCell.x);
                    int deltaY = Math.abs(currentCell.y - anchorCell.y);
                    if (deltaX == 0 && deltaY == 0) {
                        tryMovePoint(currentCell, isFinger, false);
                        break trace;
                    }
                    if (deltaX >= deltaY) {
                        axis = 0;
                    } else {
                        axis = 1;
                    }
                    dragAxis = axis;
                }
                Util.Point anchor = anchorCell;
                if (axis == 0) {
                    int currentX = anchor.x;
                    int targetX = currentCell.x;
                    int bias = targetX < currentX ? -1 : 1;
                    // Walks inclusively from anchor to current cell in either direction. Only the
                    // last cell gets the finger flag.
                    for (; bias < 0 ? currentX >= targetX : currentX <= targetX; currentX += bias) {
                        tryMoveCell(currentX, anchorCell.y, false, isFinger && currentX == targetX, false);
                    }
                } else {
                    int currentY = anchor.y;
                    int targetY = currentCell.y;
                    int bias = targetY < currentY ? -1 : 1;
                    for (; bias < 0 ? currentY >= targetY : currentY <= targetY; currentY += bias) {
                        tryMoveCell(anchorCell.x, currentY, false, isFinger && currentY == targetY, false);
                    }
                }
            } else if (tool == 4) {
                // fill the rectangle spanned by the anchor and the current cell
                int startX = anchorCell.x;
                int currentY = anchorCell.y;
                int targetX = currentCell.x;
                int targetY = currentCell.y;
                int biasX = targetX < startX ? -1 : 1;
                int biasY = targetY < currentY ? -1 : 1;
                // Fills row by row with both ends inclusive. Only the far corner gets the finger
                // flag.
                for (; biasY < 0 ? currentY >= targetY : currentY <= targetY; currentY += biasY) {
                    for (int currentX = startX; biasX < 0 ? currentX >= targetX : currentX <= targetX; currentX += biasX) {
                        tryMoveCell(currentX, currentY, false, isFinger && currentY == targetY && currentX == targetX, false);
                    }
                }
            } else {
                // Copy taken before endPoint is overwritten, so the gap test compares the old end
                // with the new one. A step of at most one cell on each axis skips the fill and
                // touches only the end cell.
                Util.Point previous = new Util.Point(endPoint);
                Util.Point end = endPoint;
                int endX = end.x = currentCell.x;
                end.y = currentCell.y;
                if (Math.abs(previous.x - endX) > 1 || Math.abs(previous.y - end.y) > 1) {
                    // Bresenham's line between the previous and the current cell
                    int deltaX = Math.abs(end.x - previous.x);
                    int deltaY = Math.abs(end.y - previous.y);
                    int currentX = previous.x;
                    int biasX = currentX < end.x ? 1 : -1;
                    int currentY = previous.y;
                    int biasY = currentY >= end.y ? -1 : 1;
                    // Error term of the line walk. Example from (0,0) to (3,1): the loop visits
                    // (0,0), (1,0) and (2,1), then stops on (3,1), which the call after the loop
                    // handles with the finger flag. The starting cell is visited again here.
                    int combinedDelta = deltaX - deltaY;
                    while (currentX != end.x || currentY != end.y) {
                        tryMoveCell(currentX, currentY, false, false, false);
                        int doubled = combinedDelta * 2;
                        if (doubled > -deltaY) {
                            currentX += biasX;
                            combinedDelta -= deltaY;
                        }
                        if (doubled < deltaX) {
                            currentY += biasY;
                            combinedDelta += deltaX;
                        }
                    }
                }
                tryMoveCell(end.x, end.y, false, isFinger, false);
            }
        }
        if (errorFlag) {
            game.clearMarks();
        }
    }

    public final void updateScale() {
        zoom = game.scale;
        float clamped = game.clampZoom(zoom);
        zoom = clamped;
        // Cell size in pixels is 50 per unit of clamped zoom. Example: zoom 1.2 gives 60, offsetX
        // 4.8, offsetY and clipY 9, and clipX 19.2.
        float size = clamped * 50.0F;
        cellHeight = size;
        cellWidth = size;
        offsetX = 0.08F * size;
        offsetY = 0.15F * size;
        clipX = 0.32F * size;
        clipY = offsetY;
        baseScale = clamped;
        // Never below 5. Example: scrollY2 100 and cell size 60 give max(min(100, 48) * 1.1, 5) =
        // 52.8.
        fullScale = Math.max(Math.min(game.scrollY2, size * 40.0F / 50.0F) * 1.1F, 5.0F);
        // Called last, so the overlay sees the new sizes.
        overlay.onScaleChanged();
    }

    public final void refreshHud() {
        overlay.refresh();
    }

    public final boolean isDropTarget() {
        return fitsView || game.autoSave && fitsViewExtended;
    }

    /**
     * True only for the same three indices within 800 ms of startTime.
     */
    public final boolean isSameTouch(int pos, int targetPos, int attempts) {
        return game.highlightIndex == pos
                && game.lastClueIndex == targetPos
                && game.blankCount == attempts
                && game.startTime + 800L > System.currentTimeMillis();
    }

    public final boolean isModeThree() {
        return gestureMode == 3;
    }

    public final boolean isModeFourPlus() {
        return gestureMode >= 4;
    }

    public final boolean isTouchingNeighbor() {
        // Probes four points 8 dp left, right, above and below the anchor.
        float distance = game.density * 8.0F;
        return isOccupied(pointToCell(anchorX - distance, anchorY))
                || isOccupied(pointToCell(anchorX + distance, anchorY))
                || isOccupied(pointToCell(anchorX, anchorY - distance))
                || isOccupied(pointToCell(anchorX, anchorY + distance));
    }

    public final boolean canMove(int column, int row, int barIndex, boolean withBars) {
        Grid grid = game.gameState2;
        // share of a cell that must be visible
        float staticUnit = game.cursorModeOn ? 0.5F : 0.75F;
        CellSlot[] bars = game.colorLayers;
        CellSlot bottomBar = bars[barIndex];
        boolean topBar = barIndex == 0;
        boolean showBars = game.hintsShown;
        boolean hiddenByTop = false;
        if (showBars) {
            CellSlot bar = bars[0];
            if (bar.visible) {
                float limit = originY + bar.size;
                hiddenByTop = CommonUtils.clampBlend(1.0F, staticUnit, cellHeight, row * cellHeight) < limit;
            }
        }
        boolean hiddenBySide = false;
        if (showBars) {
            CellSlot bar = bars[1];
            if (bar.visible) {
                float cellLeft = column * cellWidth;
                if (game.hasPendingInput) {
                    hiddenBySide = cellWidth * staticUnit + cellLeft > originX + viewWidth - bar.size;
                } else {
                    float limit = originX + bar.size;
                    hiddenBySide = CommonUtils.clampBlend(1.0F, staticUnit, cellWidth, cellLeft) < limit;
                }
            }
        }
        float unitX;
        float posX;
        float minX;
        float maxX;
        // For bar 1 the horizontal test uses the bar's own cell size and scroll instead of the
        // board's. It fails outright when the top bar covers the row.
        if (!topBar && withBars && bottomBar.visible) {
            if (hiddenByTop) {
                return false;
            }
            int start = grid.getClueArea(barIndex).offset;
            int index;
            if (game.hasPendingInput) {
                start--;
                // With the row clues on the right, the bar index runs backwards from the last
                // column. Example: offset 3 and width 10 give index 2 for column 10 and 1 for
                // column 11.
                index = start - (column - grid.getWidth());
            } else {
                index = start + column;
            }
            unitX = bottomBar.cellSize;
            posX = index * unitX;
            minX = bottomBar.position - bottomBar.size - bottomBar.scroll;
            maxX = bottomBar.position - bottomBar.scroll;
        } else {
            unitX = cellWidth;
            posX = column * unitX;
            minX = originX;
            maxX = originX + viewWidth;
        }
        float hiddenUnit = 1.0F - staticUnit;
        // A cell counts as visible on an axis when no more than (1 - staticUnit) of it sticks out
        // past either edge. Example with staticUnit 0.75, cellWidth 40 and minX 0: a cell at -5
        // passes (-5 + 10 >= 0), one at -40 fails.
        if (!(unitX * hiddenUnit + posX < minX) && !(unitX * staticUnit + posX > maxX)) {
            float unitY;
            float posY;
            float minY;
            float maxY;
            if (topBar && withBars && bottomBar.visible) {
                if (hiddenBySide) {
                    return false;
                }
                float index = grid.getClueArea(barIndex).offset + row;
                unitY = bottomBar.cellSize;
                posY = index * unitY;
                minY = bottomBar.position - bottomBar.size - bottomBar.scroll;
                maxY = bottomBar.position - bottomBar.scroll;
            } else {
                unitY = cellHeight;
                maxY = originY + viewHeight;
                posY = row * unitY;
                minY = originY;
            }
            // When bars count, the cell also must not sit under the other bar.
            if (!(hiddenUnit * unitY + posY < minY) && !(unitY * staticUnit + posY > maxY)
                    && (!withBars || (topBar || !hiddenByTop) && (!topBar || !hiddenBySide))) {
                return true;
            }
        }
        return false;
    }

    public final boolean isInsideBoard(int column, int row, boolean inColumnClues, boolean mainSide) {
        Grid gameState = game.gameState2;
        if (mainSide) {
            if (inColumnClues) {
                // Main side: column clues are negative rows above the board. Row clues are
                // negative columns on the left, or columns from width onward when hasPendingInput.
                if (row >= 0 || row < -gameState.getColumnClueHeight() || column < 0 || column >= gameState.getWidth()) {
                    return false;
                }
            } else {
                if (row < 0 || row >= gameState.getHeight()) {
                    return false;
                }
                if (game.hasPendingInput) {
                    if (column < gameState.getWidth() || column >= gameState.getRowClueWidth() + gameState.getWidth()) {
                        return false;
                    }
                } else if (column >= 0 || column < -gameState.getRowClueWidth()) {
                    return false;
                }
            }
        } else {
            // The opposite side exists only with autoSave. Its column clues take rows height to
            // height + clue height - 1, and its row clues sit on the side the main side does not
            // use.
            if (!game.autoSave) {
                return false;
            }
            if (inColumnClues) {
                if (row < gameState.getHeight()
                        || row >= gameState.getColumnClueHeight() + gameState.getHeight()
                        || column < 0 || column >= gameState.getWidth()) {
                    return false;
                }
            } else {
                if (row < 0 || row >= gameState.getHeight()) {
                    return false;
                }
                if (game.hasPendingInput) {
                    if (column >= 0 || column < -gameState.getRowClueWidth()) {
                        return false;
                    }
                } else if (column < gameState.getWidth() || column >= gameState.getRowClueWidth() + gameState.getWidth()) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean hasActiveBar() {
        CellSlot[] bars = game.colorLayers;
        return bars[0].active || bars[1].active || bars[0].busy || bars[1].busy;
    }

    public final boolean isOccupied(Util.Point p) {
        Grid g = game.gameState2;
        // A set cell counts without calling tryMoveCell. Otherwise the result of tryMoveCell, with
        // its first and last flags set, decides.
        return g.isCellSet(p.x, p.y) || tryMoveCell(p.x, p.y, true, false, true);
    }

    public final boolean isModeOne() {
        return gestureMode == 1;
    }

    public final boolean containsPoint(int column, int row) {
        CellSlot[] bars = game.colorLayers;
        float staticUnit = game.cursorModeOn ? 0.5F : 0.75F;
        float xPos = column * cellWidth;
        float yPos = row * cellHeight;
        float minX = originX;
        // The side bar narrows the view on the left, or on the right when hasPendingInput. The top
        // bar narrows it from the top, and the bottom edge is never narrowed.
        if (!game.hasPendingInput && bars[1].visible) {
            minX += bars[1].size;
        }
        if (xPos + (1 - staticUnit) * cellWidth < minX) {
            return false;
        }
        float maxX = originX + viewWidth;
        if (game.hasPendingInput && bars[1].visible) {
            maxX -= bars[1].size;
        }
        if (xPos + staticUnit * cellWidth > maxX) {
            return false;
        }
        float minY = originY;
        if (bars[0].visible) {
            minY += bars[0].size;
        }
        if (yPos + (1 - staticUnit) * cellHeight < minY) {
            return false;
        }
        return !(yPos + staticUnit * cellHeight > originY + viewHeight);
    }

    public final boolean isInsideHitArea(int x, int y) {
        // Touches are limited to the hit rectangles only while busy3, with edges inclusive. With
        // no rectangles, every touch is rejected.
        if (game.busy3) {
            if (hasHitRects && hitRects != null) {
                for (Rect r : hitRects) {
                    if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public final void updateDragPosition(boolean isFlow) {
        if (!anchorSet) {
            // the drag starts only once the touch leaves a small slop area
            int distance = (int) (game.density * 5.0F);
            if (!(downX < anchorX - distance) && !(downX > anchorX + distance)
                    && !(downY < anchorY - distance) && !(downY > anchorY + distance)) {
                return;
            }
            // The anchor moves to the point where the slop was left, so the offset starts from
            // zero instead of jumping by the slop.
            anchorSet = true;
            anchorX = downX;
            lastX = downX;
            anchorY = downY;
            lastY = downY;
        }
        // Example: base 20, anchorX 100 and downX 130 give dragOffsetX 50.
        dragOffsetX = baseOffsetX + downX - anchorX;
        dragOffsetY = baseOffsetY + downY - anchorY;
        clampScroll(isFlow);
        refreshHud();
    }
}
