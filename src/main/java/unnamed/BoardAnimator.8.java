package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util;
import java.util.ArrayList;

public final class BoardAnimator {
    public boolean isEditing;
    public int dragSteps;
    public boolean flinging;
    public int boardLeft;
    public int activeCol;
    public int minCol;
    public int boardTop;
    public int minRow;
    public int boardRight;
    public long touchDownTime;
    public int maxCol;
    public int boardBottom;
    public long touchUpTime;
    public int maxRow;
    public boolean allowsRangeSelection;
    public Util.Point anchorPoint;
    public boolean locked;
    public Rect selectionRect;
    public boolean invalidated;
    public boolean isLandscape;
    public Rect[] hitRects;
    public float cellScaleX;
    public boolean isAnimating;
    public float cellScaleY;
    public boolean isPulsing;
    public int focusX;
    public float pulseScale;
    public Util.Point focusPoint;
    public boolean clickPending;
    public int hintDirX;
    public int cursorIndex;
    public int hintIndex;
    public boolean hasSelection;
    public int dragState;
    public int touchOffsetX;
    public boolean fullscreen;
    public int touchOffsetY;
    public BoardHost host;
    public View boardView;
    public boolean enabled;
    public int cellCount;
    public float offsetX2;
    public float cellWidth;
    public int gridSize;
    public float cellHeight;
    public boolean hasTouch;
    public int hintY;
    public float handleSize;
    public float clipY;
    public boolean inputBlocked;
    public int hintX;
    public float handleOffset;
    public int hintLeft;
    public float panelSize;
    public int hintTop;
    public float clipSlop;
    public float baseOffsetY;
    public Cell[] bottomBars;
    public float clipSlop2;
    public int viewWidth;
    public boolean hasChanged;
    public Cell[] rowStates;
    public int viewHeight;
    public boolean isReadOnly;
    public int scrollX;
    public int verticalScrollOffset;
    public boolean isDirty;
    public int scrollY;
    public int activePad;
    public int panelRatio;
    public boolean isCompact;
    public int lastRow;
    public boolean animating;
    public boolean isInitialized;
    public boolean hasBounds;
    public int originX;
    public boolean hasLeftBar;
    public boolean isFrozen;
    public boolean isAnimating3;
    public int originY;
    public boolean isFineMode;
    public int flingDirX;
    public boolean dragging;
    public int density;
    public int flingDirY;
    public Util.Point currentCell;
    public long animStartTime2;
    public Util.Point anchorCell;
    public boolean isDragging;
    public Util.Point endPoint;
    public float cursorAlpha;
    public Util.Point lastPoint;
    public boolean canScrollOnRelease;
    public int cellIndexX;
    public final GA app;
    public final RectF boardBounds;
    public final Rect clipBounds;
    public final RectF visibleRect;
    public int focusY;
    public int activePointerId;
    public int gestureMode;
    public final Util.Point lastTouch;
    public final Util.Point centerPoint;
    public final Util.Point dragEnd;
    public final RectF hintRect;
    public final RectF scrollArea;
    public float scaleBase;
    public final GA activity;
    public final ViewGroup container;
    public final Scroller scroller;
    public long lastStepTime;

    /**
     * Advances one frame of scrolling, timers, particles, cursor and highlight state. Bit 0 of the
     * result is set while anything still needs another frame.
     */
    public final int advanceAnimation() {
        int animFlags = 0;
        BarState[] layers = app.colorLayers;
        GameState grid = app.gameState2;
        long now = System.currentTimeMillis();
        // dt is capped at 100 ms so a long gap between frames cannot jump animations far ahead.
        // The raw elapsed time is still passed to advance.
        int elapsed = (int) (now - lastStepTime);
        lastStepTime = now;
        int dt = Math.min(elapsed, 100);
        if (isAnimating3 && (flingDirX != 0 || flingDirY != 0)) {
            long animStartTime = animStartTime2;
            if (animStartTime == 0L) {
                animStartTime = System.currentTimeMillis();
                animStartTime2 = animStartTime;
            }
            // edge scrolling is slower during its first 600 ms
            float speed = (animStartTime + 600L > System.currentTimeMillis() ? 120.0f : 300.0f)
                    * app.density * dt * 0.001f;
            if (flingDirX != 0) {
                float stepX = speed;
                if (flingDirX == 1) {
                    float rightOffset = getRightOffset();
                    // Scrolling stops once no more than one pixel is left, and a step never
                    // overshoots the remaining offset.
                    if (rightOffset <= 1.0f) {
                        flingDirX = 0;
                    } else if (speed > rightOffset) {
                        stepX = rightOffset;
                    }
                } else {
                    float leftOffset = getLeftOffset();
                    if (leftOffset <= 1.0f) {
                        flingDirX = 0;
                    } else if (speed > leftOffset) {
                        stepX = leftOffset;
                    }
                }
                if (flingDirX != 0) {
                    app.scrollX = flingDirX * stepX + app.scrollX;
                }
            }
            if (flingDirY != 0) {
                if (flingDirY == 1) {
                    float scrollOffset = getScrollOffsetY();
                    if (scrollOffset <= 1.0f) {
                        flingDirY = 0;
                    } else if (speed > scrollOffset) {
                        // The X step is clamped in its own copy, so trimming it to the right or
                        // left edge never shortens this vertical step.
                        speed = scrollOffset;
                    }
                } else {
                    float topOffset = getTopOffset();
                    if (topOffset <= 1.0f) {
                        flingDirY = 0;
                    } else if (speed > topOffset) {
                        speed = topOffset;
                    }
                }
                if (flingDirY != 0) {
                    app.scrollY = flingDirY * speed + app.scrollY;
                }
            }
            if (flingDirX != 0 || flingDirY != 0) {
                updateScroll(true);
                updateViewPoint();
                updateMode(true);
                animFlags = 1;
            }
        }

        // Clearing the start time makes the next edge scroll begin again at the slow speed.
        if (!isAnimating3 || (flingDirX == 0 && flingDirY == 0)) {
            animStartTime2 = 0;
        }

        animFlags |= advance(dt, elapsed);
        layoutBoard();

        // Bar timers
        boolean layerAnimating = false;
        // Only the first two layers have timers. Each counts down by dt and is clamped at zero.
        for (int i = 0; i < 2; i++) {
            BarState layer = app.colorLayers[i];
            if (layer.timer != 0) {
                layer.timer -= dt;
                if (layer.timer < 0) layer.timer = 0;
                if (layer.timer != 0) layerAnimating = true;
            }
        }

        // Particle animation
        ArrayList[] lists = app.colorsLists;
        app.isSplitScreen = false;
        float dtSec = dt * 0.001f;
        int particleCount = 0;
        for (int i = 0; i < lists.length; i++) {
            ParticleType pt = GA.PARTICLE_TYPES[i];
            float dtPt = pt.timeScale * dtSec;
            // Raising the per-second damping to the scaled time keeps decay independent of frame
            // rate. For example, 0.5 over 0.016 s gives about 0.989 per frame. Zero means no
            // damping at all.
            float damping = pt.damping == 0 ? 1.0f : (float) Math.pow(pt.damping, dtPt);
            boolean isLineStyle = pt.scaleGravity;
            float gravity = pt.gravity;
            if (isLineStyle) {
                // Scaled gravity grows with screen density and shrinks as the board view is zoomed
                // in.
                gravity = gravity * app.density / app.boardView.scale;
            }
            ArrayList list = lists[i];
            int j = 0;
            // j is advanced only when nothing was removed, because remove shifts the later
            // elements down into slot j.
            while (j < list.size()) {
                Particle p = (Particle) list.get(j);
                p.life -= dtSec;
                // A particle whose life is still above delayLife only counts down and stays still.
                // Once life drops to endLife or below, it is removed.
                if (!(p.life > pt.delayLife)) {
                    if (p.life <= p.endLife) {
                        list.remove(j);
                        continue;
                    }
                    p.x += p.vx * dtPt;
                    p.y += p.vy * dtPt;
                    if (damping != 1) {
                        p.vx *= damping;
                        p.vy *= damping;
                    }
                    p.vy += gravity * dtPt;
                    p.angle += p.spin * dtPt;
                }
                j++;
            }
            particleCount += list.size();
        }
        // Frames keep coming while any particle or layer timer is alive.
        animFlags |= (particleCount > 0 || layerAnimating) ? 1 : 0;

        // Scroller-based scroll update
        Scroller scroller = this.scroller;
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            // The pointer id chooses which scroll each scroller axis drives. With 0, X moves the
            // board and Y moves layer 0. With 1, X moves layer 1 and Y moves the board. Any other
            // id moves the board on both axes.
            if (activePointerId == 0) {
                app.scrollX = scroller.getCurrX();
                layers[0].scroll = scroller.getCurrY();
            } else if (activePointerId == 1) {
                layers[1].scroll = scroller.getCurrX();
                app.scrollY = scroller.getCurrY();
            } else {
                app.scrollX = scroller.getCurrX();
                app.scrollY = scroller.getCurrY();
            }
            updateScroll(true);
            animFlags |= 1;
        }

        // Hint hit state is cleared every frame and found again below.
        clickPending = false;
        hintDirX = -1;
        cursorIndex = -1;

        Util.Point autoScrollCell = null;
        focusPoint = null;

        if (!app.animating && dragState == 0) {
            if (app.cursorModeOn) {
                if (viewWidth > 0 && viewHeight > 0) {
                    if (!isAnimating) centerOnFocus(false);
                    clampScroll(!isInitialized && !hasLeftBar);
                }
                updateViewPoint();
                autoScrollCell = currentCell;
                focusPoint = autoScrollCell;
            } else if (app.answerRevealed && selectionRect == null && hitRects == null && anchorPoint != null) {
                autoScrollCell = anchorPoint;
                focusPoint = autoScrollCell;
            }

            // outside the grid: look for the header the cursor points at
            if (autoScrollCell != null) {
                if (!grid.containsCell(autoScrollCell.x, autoScrollCell.y)) {
                    // With autoSave on, two header cells per direction are checked, otherwise one.
                    int hintCount = app.autoSave ? 2 : 1;
                    for (int dir = 0; dir < 2; dir++) {
                        for (int cell = 0; cell < hintCount; cell++) {
                            boolean firstDir = dir == 0;
                            boolean firstCell = cell == 0;
                            Util.Point cursorCell = focusPoint;
                            if (isInsideBoard(cursorCell.x, cursorCell.y, firstDir, firstCell)) {
                                clickPending = true;
                                hintDirX = dir;
                                cursorIndex = cell;
                                // This break leaves only the inner loop, so a match found for dir
                                // 1 replaces one already found for dir 0.
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (app.animating) {
            isFineMode = false;
        } else {
            int gestureMode = this.gestureMode;
            isFineMode = gestureMode != 1 && gestureMode != 3 && gestureMode != 2
                    && (hasLeftBar || isInitialized
                    || hasSelection && gestureMode != 10 && gestureMode != 11
                    && (!app.isFocused || !app.isPortrait()))
                    && currentCell != null
                    && grid.containsCell(currentCell.x, currentCell.y);
        }
        if (isFineMode || density != 0) {
            Util.Point target = dragEnd;
            if (isFineMode) {
                if (this.gestureMode >= 3 || isInitialized || app.cursorModeOn || app.animating) {
                    target.set(currentCell);
                } else {
                    target.set(getActiveTarget());
                }
                cursorAlpha = 1;
            } else {
                target.set(centerPoint);
                // For example, density 80 gives cursorAlpha 0.5, and density 160 gives 1.
                cursorAlpha = density / 160.0f;
            }
        }

        // Line selection bounds
        flinging = gestureMode == 5
                && ((app.lastNormalTool == 2 || app.lastNormalTool == 4) && dragSteps != 0
                || isReadOnly);
        Util.Point dragDir = lastTouch;
        if (flinging || gestureMode == 9) {
            if (app.lastNormalTool == 2 || isReadOnly || gestureMode == 9) {
                // Tool 2, read-only mode and mode 9 select a straight run of dragSteps cells from
                // the anchor. It is horizontal when dragDir.y is 0. Other tools use the box
                // spanned by anchor and end point.
                minCol = maxCol = anchorCell.x;
                minRow = maxRow = anchorCell.y;
                if (dragDir.y == 0) {
                    if (dragDir.x < 0) minCol -= dragSteps;
                    else maxCol += dragSteps;
                } else {
                    if (dragDir.y < 0) minRow -= dragSteps;
                    else maxRow += dragSteps;
                }
            } else {
                minCol = Math.min(anchorCell.x, endPoint.x);
                minRow = Math.min(anchorCell.y, endPoint.y);
                maxCol = Math.max(anchorCell.x, endPoint.x);
                maxRow = Math.max(anchorCell.y, endPoint.y);
            }
        }

        int[] table = GA.intTable;
        allowsRangeSelection = (app.isPortrait() && !app.cursorModeOn && !app.animating && !isFrozen
                && (this.gestureMode == 5 || this.gestureMode == 6 || this.gestureMode == 7
                || this.gestureMode == 8 || this.gestureMode == 9));
        hintX = hintY = gridSize = cellCount = 0;
        boolean dragMode = app.lastNormalTool == 6 && !app.animating && hasSelection && !hasTouch && !inputBlocked
                && (!app.cursorModeOn || isInitialized || hasLeftBar) && !fullscreen;
        if (dragMode) {
            if (grid.containsPoint(anchorCell)) {
                Cell cell = grid.lookupCell(anchorCell.x, anchorCell.y);
                hintY = countCellsInDirection(1, 0, cell.value, false, true, clipBounds);
                Rect rect = clipBounds;
                hintLeft = rect.left;
                hintX = countCellsInDirection(0, 1, cell.value, false, true, rect);
                hintTop = rect.top;
            }
        } else if (gestureMode == 5
                && (app.lastNormalTool == 2 || app.lastNormalTool == 4 || isReadOnly
                || (anchorCell.x == endPoint.x || anchorCell.y == endPoint.y)
                && grid.containsCell(endPoint.x, endPoint.y))
                || gestureMode == 9) {
            // count by the length of the dragged line
            int steps;
            if (app.lastNormalTool != 2 && app.lastNormalTool != 4 && !isReadOnly && gestureMode != 9) {
                if (anchorCell.y == endPoint.y) {
                    steps = Math.abs(endPoint.x - anchorCell.x);
                } else {
                    steps = Math.abs(endPoint.y - anchorCell.y);
                }
            } else {
                steps = dragSteps;
            }
            // Both end cells count. An anchor at column 3 dragged to column 7 gives steps 4 and
            // length 5. A single cell shows no count.
            int length = steps + 1;
            if (length > 1) {
                cellCount = length;
                int index = hintIndex;
                // Only hintIndex values of 1 or more, -17 to -2, or -29 to -24 get a run count.
                if (index >= 1 || (index <= -2 && index > -18) || (index <= -24 && index >= -29)) {
                    int dx, dy;
                    if (app.lastNormalTool != 2 && app.lastNormalTool != 4 && !isReadOnly && gestureMode != 9) {
                        if (anchorCell.y == endPoint.y) {
                            dx = 1;
                            dy = 0;
                        } else {
                            dx = 0;
                            dy = 1;
                        }
                    } else {
                        dx = dragDir.x;
                        dy = dragDir.y;
                    }
                    int total = countCellsInDirection(dx, dy, index,
                            flinging || gestureMode == 9, false, null);
                    // gridSize is set only when the run of matching cells reaches beyond the
                    // dragged line.
                    if (cellCount < total) gridSize = total;
                }
            }
        }

        updateHandleRects();
        layoutHandleRects();
        layoutBars();

        // Update selection/scroll rects
        RectF hintRect = this.hintRect;
        hintRect.setEmpty();
        RectF scrollArea = this.scrollArea;
        scrollArea.setEmpty();
        // The int cast truncates toward zero, so negative origins are stepped down one cell below.
        // For example, originX -10 with cellWidth 30 gives 0, then -1.
        int firstCol = (int) (originX / cellWidth);
        int firstRow = (int) (originY / cellHeight);
        // The +1 counts a partly visible column on the right edge.
        int lastCol = (int) ((viewWidth + originX) / cellWidth) + 1;
        if (originX < 0) firstCol--;
        if (originY < 0) firstRow--;
        if (!locked || app.editMode) {
            if (invalidated ? (app.hasPendingAction || (isLandscape ? firstRow < 0 : firstCol < 0))
                    : (firstRow < 0
                    || app.hintsShown && layers[0].expanded)
                    && ((app.hasPendingInput ? lastCol > grid.getColumnCount() : firstCol < 0)
                    || app.hintsShown && layers[1].expanded)) {
                RectF bounds;
                if (invalidated) {
                    boolean isLand = isLandscape;
                    if (isLand) {
                        if (app.hasPendingInput)
                            scaleRect(grid.getColumnCount() + 0.1f - cellScaleX, -cellScaleY - 0.25f,
                                    grid.getColumnCount() + 0.1f, -0.25f);
                        else
                            scaleRect(-0.1f, -cellScaleY - 0.25f, cellScaleX - 0.1f, -0.25f);
                    } else if (app.hasPendingInput)
                        scaleRect(grid.getColumnCount() + 0.25f, -0.1f,
                                grid.getColumnCount() + cellScaleX + 0.25f, cellScaleY - 0.1f);
                    else
                        scaleRect(-cellScaleX - 0.25f, -0.1f, -0.25f, cellScaleY - 0.1f);
                    bounds = boardBounds;
                    if (app.hasPendingAction) {
                        if (app.hasPendingInput) {
                            if (bounds.right > originX + viewWidth)
                                bounds.offset((originX + viewWidth) - bounds.right, 0);
                        } else if (bounds.left < originX)
                            bounds.offset(originX - bounds.left, 0);
                        if (bounds.top < originY) {
                            bounds.offset(0, originY - bounds.top);
                        }
                    }
                } else {
                    bounds = boardBounds;
                    float gx = app.hasPendingInput ? grid.getColumnCount() : -grid.getSideHeaderSize();
                    float gy = -grid.getTopHeaderSize();
                    float gw = app.hasPendingInput ? (grid.getColumnCount() + grid.getSideHeaderSize()) : 0;
                    float gh = 0;
                    scaleRect(gx, gy, gw, gh);
                    if (layers[0].visible) {
                        if (app.hintsShown) {
                            bounds.bottom = layers[0].offset;
                            bounds.top = bounds.bottom - layers[0].size;
                        } else
                            bounds.top = Math.max(bounds.top, -layers[0].size);
                    }
                    if (layers[1].visible) {
                        if (app.hintsShown) {
                            float offset = layers[1].offset;
                            if (app.hasPendingInput) {
                                bounds.left = grid.getColumnCount() * cellWidth + offset;
                                bounds.right = bounds.left + layers[1].size;
                            } else {
                                bounds.right = offset;
                                bounds.left = offset - layers[1].size;
                            }
                        } else if (app.hasPendingInput)
                            bounds.right = Math.min(bounds.right, bounds.left + layers[1].size);
                        else
                            bounds.left = Math.max(bounds.left, -layers[1].size);
                    }
                }
                hintRect.set(bounds);
                // The box is inset by 20% of a cell on every side before fitting.
                float padX = cellWidth * 0.2f;
                float padY = cellHeight * 0.2f;
                bounds.left += padX;
                bounds.right -= padX;
                bounds.top += padY;
                bounds.bottom -= padY;
                // This fits the inset box to the grid's height/width ratio. For example, a 10 wide
                // by 20 high grid (aspect 2) in a 100 by 100 box gives fitWidth 50, so the result
                // is 50 wide and 100 high.
                float aspect = (float) grid.height / grid.width;
                float mWidth = bounds.right - bounds.left;
                float mHeight = bounds.bottom - bounds.top;
                float fitWidth = mHeight / aspect;
                if (mWidth > fitWidth) {
                    mWidth = fitWidth;
                } else {
                    mHeight = mWidth * aspect;
                }
                // Under about one pixel on either side, scrollArea stays empty.
                if (mWidth > 0.99f && mHeight > 0.99f) {
                    if (!invalidated) {
                        boolean isBlurred = app.hintsShown && layers[1].visible;
                        float wd = bounds.width();
                        if (app.hasPendingInput) {
                            if (!isBlurred) {
                                // The usable width is limited to the visible space right of the
                                // grid, but never below the fitted width.
                                float stickToRight = Math.max(originX + viewWidth
                                        - grid.getColumnCount() * cellWidth, mWidth);
                                wd = Math.min(wd, stickToRight);
                            }
                            bounds.left = MathUtil.align(wd, mWidth, 0.5f, bounds.left);
                            bounds.right = bounds.left + mWidth;
                        } else {
                            if (!isBlurred) {
                                float stickToLeft = Math.max(-originX, mWidth);
                                wd = Math.min(wd, stickToLeft);
                            }
                            // The fitted width is centred inside wd, measured back from the right
                            // edge.
                            bounds.right -= (wd - mWidth) * 0.5f;
                            bounds.left = bounds.right - mWidth;
                        }
                        float ht;
                        if (app.hintsShown && layers[0].visible) ht = bounds.height();
                        else ht = Math.min(bounds.height(), Math.max(-originY, mHeight));
                        // Vertical centring works the same way, measured up from the bottom edge.
                        bounds.bottom -= (ht - mHeight) * 0.5f;
                        bounds.top = bounds.bottom - mHeight;
                    }
                    scrollArea.set(bounds);
                }
            }
        }

        // Pulse animation
        if (isPulsing && hitRects != null) {
            focusX += dt;
            // The period is 500 ms per cell of the longer side of the first hit rect, plus 500 ms.
            int period = 500 * (Math.max(hitRects[0].width(), hitRects[0].height()) + 1);
            // t runs from -1 up to 0 over each period, so pulseScale eases from 0 to 1 and then
            // restarts. For example, t = -0.5 gives cos = 0 and anim = 0.5, so pulseScale = 1 -
            // 0.125 = 0.875.
            float t = (period == 0) ? 0.0f : (float) (focusX % period) / period;
            t -= 1;
            float anim = 1 - (((float) Math.cos(t * Math.PI) * 0.5f + 0.5f));
            pulseScale = 1 - (anim * anim * anim);
            animFlags |= 1;
        }

        // hasBounds is only ever set here, never cleared, once the view has a size.
        if (viewWidth > 0 && viewHeight > 0) hasBounds = true;
        return animFlags;
    }

    /**
     * In mode 8, pastes the lifted block at its dragged position. The block is panelRatio cells
     * wide and lastRow cells high.
     */
    public final void applySelectionToGrid() {
        GameState grid = app.gameState2;
        updateScrollTarget(false, false);
        if (gestureMode == 8 && selectionRect != null && bottomBars != null) {
            // The drag offset, end point minus anchor, is added to the block's starting corner.
            selectionRect.left = scrollX + endPoint.x - anchorCell.x;
            selectionRect.top = scrollY + endPoint.y - anchorCell.y;
            selectionRect.right = selectionRect.left + panelRatio - 1;
            selectionRect.bottom = selectionRect.top + lastRow - 1;
            // States are restored from the saved copies first, so earlier previews of the move do
            // not pile up.
            for (int n = 0; n < grid.stateCount; n++) {
                grid.states[n].copyFrom(rowStates[n]);
            }
            for (int row = 0; row < lastRow; row++) {
                for (int col = 0; col < panelRatio; col++) {
                    int x = selectionRect.left + col;
                    // Cells falling outside the grid are dropped rather than clamped.
                    if (x < 0 || x >= grid.width) continue;
                    int y = selectionRect.top + row;
                    if (y < 0 || y >= grid.height) continue;
                    Cell dest = grid.cellAt(x, y);
                    // bottomBars is stored row by row. With panelRatio 3, row 1 column 2 is index
                    // 5.
                    dest.copyFrom(bottomBars[row * panelRatio + col]);
                }
            }
            // hasChanged is true only when the block ends away from where it started.
            hasChanged = (selectionRect.left != scrollX || selectionRect.top != scrollY);
        }
    }

    /**
     * Derives handle and panel sizes from 80 dp times scaleBase, each truncated to whole pixels.
     * For example, density 2 and scaleBase 1 give 160, then offset 7, slops 70 and 89, and panel
     * 136.
     */
    public final void computeMetrics() {
        float size = (int) (app.density * 80.0f * scaleBase);
        handleSize = size;
        handleOffset = (int) (0.045f * size);
        clipSlop = (int) (0.44f * size);
        clipSlop2 = (int) (0.56f * size);
        panelSize = (int) (size * 0.85f);
    }
}
