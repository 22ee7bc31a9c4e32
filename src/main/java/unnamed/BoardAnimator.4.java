package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.Toolbar;
import com.mimeno.util.Util;

public final class BoardAnimator {
    public int fillLength;
    public boolean layoutPending;
    public boolean isVerticalSnap;
    public int boardLeft;
    public int markerCount;
    public int boardBottom;
    public int maxX;
    public long downTime;
    public int originX;
    public long lastTouchTime;
    public long animStartTime;
    public boolean flipped;
    public int originY;
    public long downTime2;
    public int minCol;
    public Util.Point anchorPoint;
    public boolean longPress;
    public Util.Point cellBoundsBackup;
    public float cellScaleX;
    public Rect selectionRect;
    public Rect visibleRect;
    public float fullScale;
    public float baseOffsetY;
    public boolean isAnimating;
    public boolean hasBounds;
    public boolean hasPendingMove;
    public boolean isAnimating2;
    public float downX;
    public float downY;
    public float scrollOffsetX;
    public float scrollOffsetY;
    public boolean enabled;
    public float anchorX;
    public float anchorY;
    public float lastX;
    public float lastY;
    public int fillValue;
    public boolean hasSelection;
    public boolean hintsVisible;
    public boolean dragging2;
    public int dragState;
    public boolean hideWhenIdle;
    public int anchorColumn;
    public float offsetX2;
    public boolean fullscreen;
    public int anchorRow;
    public int shakeTimer;
    public BoardView overlay;
    public float offsetX;
    public View view;
    public int bufferHeight;
    public float offsetY;
    public boolean resizingBar;
    public boolean visible;
    public boolean isMultiTouch;
    public int frameCount;
    public float fullHeight;
    public float cellWidth;
    public boolean isSnapEnabled;
    public float cellHeight;
    public boolean hasTouch;
    public int gridSize;
    public float viewScale;
    public boolean isFrozen;
    public int cellCount;
    public float handleOffset;
    public float minScale;
    public float maxScale;
    public boolean cacheInvalid;
    public int dragSteps;
    public float zoomScale;
    public int lastTool;
    public CardState[] bottomBars;
    public int gridWidth;
    public boolean hasChanged;
    public CardState[] rowStates;
    public boolean isDirectionFlipped;
    public int gridHeight;
    public boolean isReadOnly;
    public int visibleCols;
    public int visibleRows;
    public boolean isDirty;
    public int scrollCol;
    public int scrollRow;
    public int panelRatio;
    public boolean scrolling;
    public boolean drawGrid;
    public int lastRow;
    public boolean zoomed;
    public boolean isInitialized;
    public boolean needsLayout;
    public boolean hasAnimation;
    public int cellPixels;
    public boolean hasLeftBar;
    public boolean hasRightBar;
    public boolean isAnimating3;
    public int lineWidth;
    public boolean anchorSet;
    public boolean isFineMode;
    public int flingDirY;
    public boolean pinching;
    public boolean errorFlag;
    public int fadeLevel;
    public int flingDirX;
    public boolean showNumbers;
    public Util.Point currentCell;
    public long animStartTime2;
    public boolean showGrid;
    public Util.Point anchorCell;
    public VelocityTracker velocityTracker;
    public boolean showHints;
    public Util.Point endPoint;
    public Util.Point lastPoint;
    public ScaleGestureDetector scaleDetector;
    public int selectionCount;
    public boolean closeOnRelease;
    public final GA game;
    public final RectF cellRect;
    public final Rect boardRect;
    public final RectF rowRect;
    public final RectF colRect;
    public final RectF hintRect;
    public final RectF touchArea;
    public int activeCol;
    public int dragOriginIndex;
    public int gestureMode;
    public final Util.Point fillDirection;
    public final Util.Point centerPoint;
    public final Util.Point lastTouch;
    public int activeIndex;
    public final RectF visibleArea;
    public final RectF contentArea;
    public final DelayedScrollRunnable zoomListener;
    public final DelayedScrollRunnable scrollListener;
    public final DelayedScrollRunnable snapRunnable;
    public final GA activity;
    public final ViewGroup container;
    public int orientation;
    public final Scroller scroller;

    /**
     * Handles every board touch and always consumes the event unless no board view is set.
     */
    public final boolean onTouch(MotionEvent event) {
        BarState[] states = game.colorLayers;
        Grid grid = game.gameState2;
        BoardAnimator animator = game.boardView;
        // Without a board view the event is not consumed.
        if (animator == null) return false;
        // Auto-hide consumes touches without acting on them.
        if (game.autoHide) return true;

        game.touchCount = 0;
        int action = event.getAction();
        Toolbar toolbar = game.customToolbar;
        // While the toolbar is held, down and move events are swallowed and put in mode 2. Up (1)
        // and cancel (3) still pass, so the end-of-gesture cleanup always runs.
        if (toolbar != null && toolbar.isPressed() && action != 1 && action != 3) {
            restoreState();
            gestureMode = 2;
            return true;
        }

        downX = event.getX();
        downY = event.getY();
        boolean inMultiTouch = false;

        boolean skipTouch = game.autoSave2 && !game.isPortrait() || hasLeftBar || isModeOne() && isFrozen
                || isScrollbarActive();
        if (!skipTouch) {
            int ac = event.getActionMasked();
            // Action 5 is a secondary pointer down. In-progress gesture state is reset and mode 1
            // takes over. Positions are re-anchored only when not already in mode one.
            if (ac == 5) {
                restoreState();
                if (!isModeOne()) {
                    lastX = downX;
                    lastY = downY;
                }
                gestureMode = 1;
                // shakeTimer holds the id of the pointer whose position is in lastX and lastY; -1
                // means none, which forces a re-anchor on the next single-finger move.
                shakeTimer = -1;
                resizingBar = false;
                isMultiTouch = false;
                activeCol = -1;
                fullscreen = true;
                isAnimating3 = false;
                cacheInvalid = false;
            }

            int pc = event.getPointerCount();
            // The scale detector sees every event except single-pointer moves. It is created
            // lazily and dropped at the end of each gesture.
            if (pc >= 2 || action != 2) {
                if (scaleDetector == null) {
                    scaleDetector = new ScaleGestureDetector(game, new ScaleGestureHandler(1, this));
                }
                // An exception from the detector is swallowed so it cannot abort touch handling.
                try {
                    scaleDetector.onTouchEvent(event);
                } catch (Exception e) {
                }
                if (hasSelection && isModeOne() && pc == 2) {
                    // Action 6 is a secondary pointer up. Clearing the tracked pointer makes the
                    // remaining finger re-anchor.
                    if (ac == 6) {
                        isSnapEnabled = false;
                        shakeTimer = -1;
                    }
                    if (pc == 2 && ac == 5) {
                        lastX = downX;
                        lastY = downY;
                    }
                }
                if (hasSelection && isModeOne() && !isSnapEnabled && pc >= 2 && ac == 2) {
                    inMultiTouch = true;
                }
            }

            // After a pinch, the first move reported by a pointer id only re-anchors lastX and
            // lastY; later moves by the same id pan. The first delta is then zero instead of the
            // gap between the previously tracked pointer and this one.
            if (!inMultiTouch && hasSelection && isModeOne() && pc == 1 && (action == 2 || action == 1)) {
                int pid = event.getPointerId(0);
                if (shakeTimer == pid) {
                    inMultiTouch = true;
                } else {
                    shakeTimer = pid;
                    lastX = downX;
                    lastY = downY;
                }
            }
        }

        DelayedScrollRunnable snap = snapRunnable;
        DelayedScrollRunnable scroll = scrollListener;
        DelayedScrollRunnable zoom = zoomListener;

        // The switch uses getAction(), not the masked action. Secondary pointer down and up events
        // never match a case and end in default, so they are handled only by the multi-touch block
        // above.
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // The finger counts as having left the down point once it passes a 20 dp square
                // around it. Example: density 2 gives 40 px.
                if (!fullscreen) {
                    int step = (int) (game.density * 20.0f);
                    if (downX < scrollOffsetX - step || downX > scrollOffsetX + step
                            || downY < scrollOffsetY - step || downY > scrollOffsetY + step) {
                        fullscreen = true;
                    }
                }

                if (isScrollbarActive()) return true;
                if (!hasSelection) return true;

                if (!isModeOne()) {
                    if (isInitialized) {
                        updateDragPosition(false);
                        updateViewPoint();
                        if (gestureMode == 11) {
                            reset(false);
                            tryMovePoint(currentCell, false, false);
                            refreshHud();
                        }
                        return true;
                    }
                    if (velocityTracker != null) velocityTracker.addMovement(event);

                    if (hasLeftBar) updateDragPosition(false);
                    updateViewPoint();

                    if (gestureMode == 0) {
                        updateTimer();
                        // 8 dp slop before a gesture commits. Example: density 3 gives 24 px.
                        int step = (int) (game.density * 8.0f);
                        if (downX < anchorX - step || downX > anchorX + step ||
                                downY < anchorY - step || downY > anchorY + step) {
                            if (!game.animating && (!game.isPortrait() || hasLeftBar) && !game.hintsEnabled) {
                                if (game.cursorModeOn && !hasLeftBar) {
                                    if (!game.isPortrait() && !game.isFocused && !isTouchingNeighbor()) {
                                        beginGesture(false, false);
                                    }
                                } else if (handleTouchDown(false)) {
                                    if (!isModeFourPlus()) {
                                        gestureMode = 2;
                                        refreshHud();
                                    }
                                } else if (!game.isFocused && !hasLeftBar) {
                                    beginGesture(false, false);
                                } else if (!isModeFourPlus()) {
                                    gestureMode = 2;
                                    refreshHud();
                                }
                            } else if (!game.hintsEnabled || (!hasLeftBar && (game.isPortrait() || !game.isFocused))) {
                                beginGesture(false, false);
                            } else {
                                gestureMode = 2;
                            }
                        }
                    }

                    // Latches true once the finger leaves the anchor cell; only a new down clears
                    // it.
                    if (currentCell.x != anchorCell.x || currentCell.y != anchorCell.y) {
                        hasRightBar = true;
                    }

                    if (isModeFourPlus()) {
                        if (gestureMode == 6) {
                            traceLine(false);
                            refreshHud();
                            return true;
                        }
                        if (gestureMode == 10) {
                            boolean wasDragged = dragState > 0;
                            tryMovePoint(currentCell, false, false);
                            // dragState is at most zero here, so the second test reduces to "was
                            // not dragged before". The HUD is refreshed only when the drag state
                            // is positive now or was positive before this move.
                            if (dragState <= 0 && (dragState > 0 ? true : false) == wasDragged) {
                                return true;
                            }
                            refreshHud();
                            return true;
                        }
                        if (gestureMode == 11) {
                            reset(false);
                            tryMovePoint(currentCell, false, false);
                            refreshHud();
                            return true;
                        }
                        if (!game.isFocused && hasRightBar &&
                                (gestureMode == 5 || gestureMode == 7
                                        || gestureMode == 8 || gestureMode == 9)) {
                            updateEdgeFlags();
                            updateMode(false);
                        } else {
                            updateMode(false);
                        }
                        return true;
                    }
                    if (isModeThree()) {
                        // The hold persists until the finger leaves the 8 dp slop, then everything
                        // re-anchors there so the first delta is zero.
                        boolean released = dragging2;
                        if (released) {
                            int step = (int) (game.density * 8.0f);
                            if (downX < anchorX - step || downX > anchorX + step ||
                                    downY < anchorY - step || downY > anchorY + step) {
                                dragging2 = false;
                                anchorX = downX;
                                lastX = downX;
                                anchorY = downY;
                                lastY = downY;
                                dragState = 0;
                                released = false;
                            }
                        }
                        if (released) return true;
                        // Deltas are last minus current, so a finger moving right or down yields
                        // negative values.
                        float dx = lastX - downX;
                        float dy = lastY - downY;
                        lastX = downX;
                        lastY = downY;

                        if (activeCol != -1) {
                            float pendingHint;
                            BarState ls = states[activeCol];
                            // Column 0 is driven by vertical movement, the others by horizontal
                            // movement, reversed when hasPendingInput is set.
                            if (activeCol == 0) {
                                pendingHint = dy;
                            } else if (game.hasPendingInput) {
                                pendingHint = -dx;
                            } else {
                                pendingHint = dx;
                            }
                            boolean zeroAxis = false;
                            if (isMultiTouch) {
                                int cardCount = grid.getLine(activeCol).count;
                                if (cardCount > 0) {
                                    // Within 0.01 of maxThickness the bar counts as full. Below
                                    // that, a negative drag changes item size at half speed.
                                    float delta = pendingHint < 0.0f && ls.thickness < ls.maxThickness - 0.01f
                                            ? 0.5f * pendingHint : pendingHint;
                                    float limit = activeCol == 0 ? cellHeight : cellWidth;
                                    float oldD = ls.itemSize;
                                    // The drag is spread over all cards on the line. Example: a 12
                                    // px delta over 4 cards changes itemSize by 3 before the
                                    // clamp.
                                    ls.itemSize = CommonUtils.clampFloat(oldD - delta / (float) cardCount, game.zoomLevel2, Math.min(limit, game.dragDistance));
                                    float min = game.dragStartX / (float) cardCount;
                                    // This floor is applied after the clamp, so it takes
                                    // precedence over the upper bound.
                                    if (ls.itemSize < min) {
                                        ls.itemSize = min;
                                    }
                                    // Exact compare on purpose: the layout is flagged only when
                                    // the clamp let the value actually change.
                                    if (oldD != ls.itemSize) {
                                        game.layoutChanged = true;
                                    }
                                }
                                layoutLine(activeCol, pendingHint);
                                zeroAxis = !ls.allowScroll;
                            } else if (!resizingBar) {
                                ls.scroll -= pendingHint;
                                float maxV = Math.max(ls.maxThickness - ls.thickness, 0.0f);
                                float dv = 0.0f;
                                // Scrolling the bar past either end of [0, maxV] hands the
                                // overshoot to the board instead. Example: scroll 5, pendingHint 8
                                // gives scroll -3, so dv is 3 and scroll clamps to 0. Inside the
                                // range dv stays 0 and the board does not move on this axis.
                                if (pendingHint <= 0 || ls.scroll >= 0.0f) {
                                    if (pendingHint < 0 && ls.scroll > maxV) {
                                        dv = -(ls.scroll - maxV);
                                    }
                                } else {
                                    dv = -ls.scroll;
                                }
                                ls.scroll = CommonUtils.clampFloat(ls.scroll, 0.0f, maxV);
                                if (activeCol == 0) {
                                    dy = dv;
                                } else if (game.hasPendingInput) {
                                    dx = -dv;
                                } else {
                                    dx = dv;
                                }
                            } else {
                                ls.thickness -= pendingHint;
                                ls.thickness = CommonUtils.clampFloat(ls.thickness, game.dragStartX, ls.maxThickness);
                                zeroAxis = !ls.allowScroll;
                            }
                            // A bar that does not allow scrolling keeps the board from moving
                            // along that bar's axis; the other axis still pans.
                            if (zeroAxis) {
                                if (activeCol == 0) {
                                    dy = 0.0f;
                                } else {
                                    dx = 0.0f;
                                }
                            }
                        }

                        scrollBy(dx, dy);
                        updateScroll(true);
                        refreshHud();
                        return true;
                    }
                    // Refresh only when the target cell changes.
                    if (gestureMode != 2 && !lastPoint.sameAs(getActiveTarget())) {
                        lastPoint = getActiveTarget();
                        refreshHud();
                        return true;
                    }
                    return true;
                }

                if (isFrozen) {
                    if (dragging2) {
                        int step = (int) (game.density * 8.0f);
                        if (downX < anchorX - step || downX > anchorX + step ||
                                downY < anchorY - step || downY > anchorY + step) {
                            dragging2 = false;
                            anchorX = downX;
                            lastX = downX;
                            anchorY = downY;
                            lastY = downY;
                        }
                        return true;
                    }
                    float previousY = lastY;
                    lastX = downX;
                    lastY = downY;
                    // A vertical drag zooms by 1.005 per dp. Example: 100 dp upward gives about
                    // 1.647, and the same distance downward gives its reciprocal.
                    float scale = (float) Math.pow(1.005, (previousY - downY) / game.density);
                    zoomBy(scale);
                    return true;
                }
                if (inMultiTouch) {
                    if (velocityTracker != null) velocityTracker.addMovement(event);
                    float dx2 = lastX - downX;
                    float dy2 = lastY - downY;
                    lastX = downX;
                    lastY = downY;
                    scrollBy(dx2, dy2);
                    updateScroll(true);
                    refreshHud();
                }
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // Read before forceFinished. A touch that lands during a fling starts a gesture at
                // 544, even without hasTouch.
                Scroller s = scroller;
                boolean scrollerFinished = s.isFinished();
                if (game.cursorHintsVisible) {
                    game.findViewById(com.mimeno.jcross.R.id.cursor_hints_layer).setVisibility(View.GONE);
                    game.refreshLayout();
                    game.cursorHintsVisible = false;
                }
                game.hideLockbarHints();
                game.hideOverlays(false);
                // Delayed actions from the previous gesture are cancelled so none fires during
                // this one.
                Handler h = game.getHandler();
                h.removeCallbacks(zoom);
                h.removeCallbacks(scroll);
                h.removeCallbacks(snap);
                hasAnimation = false;
                s.forceFinished(true);

                scrollOffsetX = anchorX = lastX = downX;
                scrollOffsetY = anchorY = lastY = downY;
                gestureMode = 0;
                longPress = false;

                int toolType = event.getToolType(0);
                // A stylus down sets longPress; checkStylusMode runs on release and clears it.
                if (toolType == 2) longPress = true;

                if (handleBarTouch()) {
                    return true;
                }

                game.savedScrollX = game.scrollX;
                game.savedScrollY = game.scrollY;
                game.savedScale = game.scale;
                isVerticalSnap = false;
                closeOnRelease = false;
                // Copies, so later edits to anchorPoint or selectionRect do not alter these
                // snapshots.
                cellBoundsBackup = anchorPoint != null ?
                        new Util.Point(anchorPoint) : null;
                visibleRect = selectionRect != null ?
                        new Rect(selectionRect) : null;
                hasSelection = true;
                fullscreen = false;
                hideWhenIdle = false;
                shakeTimer = -1;
                drawGrid = false;
                isDirty = false;
                hasChanged = false;
                anchorRow = 0;
                dragState = 0;
                anchorColumn = -1;
                isSnapEnabled = false;
                activeIndex = 0;
                activeCol = -1;
                resizingBar = false;
                isMultiTouch = false;
                hasRightBar = false;
                isAnimating3 = false;
                flingDirX = 0;
                flingDirY = 0;
                cacheInvalid = false;
                game.gameStarted = false;
                downTime = lastTouchTime = System.currentTimeMillis();
                downTime2 = 0L;
                animStartTime = 0L;
                // Obtained on every down and recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                updateHoverState();
                updateHandleDrag(hasTouch || isFrozen);

                boolean wasInitialized = isInitialized;
                // With a pending scroll the board is restored and the gesture dropped.
                // hasSelection false makes later moves return early.
                if (wasInitialized || hasLeftBar) {
                    if (game.hasPendingScroll) {
                        game.restoreBoard();
                        hasLeftBar = false;
                        isInitialized = false;
                        hasSelection = false;
                        return true;
                    }
                    isFrozen = false;
                    hasTouch = false;
                }

                dragging2 = false;
                if (isFrozen) {
                    gestureMode = 1;
                    dragging2 = true;
                } else if (!wasInitialized && !hasLeftBar && (hasTouch || !scrollerFinished)) {
                    beginGesture(hasTouch, hasTouch);
                } else if (game.hasPendingScroll) {
                    beginGesture(true, false);
                }

                updateViewPoint();
                // A repeated touch per isSameTouch clears highlightIndex; otherwise time and cell
                // are recorded for the next check.
                if (!isInitialized && grid.contains(currentCell)) {
                    if (isSameTouch(4, currentCell.x, currentCell.y)) {
                        game.gameStarted = true;
                        game.highlightIndex = 0;
                    } else {
                        game.highlightIndex = 4;
                        game.startTime = System.currentTimeMillis();
                        game.lastClueIndex = currentCell.x;
                        game.blankCount = currentCell.y;
                    }
                }
                // endPoint is a separate copy, so it can move without moving the anchor.
                anchorCell = currentCell;
                endPoint = new Util.Point(anchorCell);
                lastPoint = currentCell;

                if (gestureMode != 1 && gestureMode != 3 && !hasLeftBar && !isInitialized) {
                    // Tool types 2, 3 and 4 are stylus, mouse and eraser.
                    switch (toolType) {
                        case 2:
                        case 3: {
                            int btnState = event.getButtonState();
                            // 34 is BUTTON_SECONDARY | BUTTON_STYLUS_PRIMARY, and 68 is
                            // BUTTON_TERTIARY | BUTTON_STYLUS_SECONDARY. The first test wins when
                            // both match.
                            if ((btnState & 34) != 0) {
                                activeIndex = 1;
                            } else if ((btnState & 68) != 0) {
                                activeIndex = 2;
                                beginGesture(true, false);
                            }
                            break;
                        }
                        case 4: {
                            activeIndex = 3;
                            break;
                        }
                    }

                    if (game.dirty && !game.isPortrait() && !longPress && !isModeThree()) {
                        boolean focused = game.isFocused;
                        if (focused) {
                            gestureMode = 2;
                        } else {
                            beginGesture(true, false);
                        }
                    }
                }

                if (!game.animating && gestureMode != 1 && gestureMode != 3 && !game.hintsEnabled) {
                    lastTool = 0;
                    if (hasLeftBar) {
                        handleTouchDown(false);
                        if (gestureMode == 0 && game.lastNormalTool != 6 && game.crossOutNumbers) {
                            lastTool = 11;
                        }
                    } else {
                        if (!game.cursorModeOn && game.isPortrait() &&
                                game.exitRequested &&
                                (!game.crossOutNumbers || grid.contains(anchorCell) || game.lastNormalTool == 6)) {
                            lastTool = 5;
                        } else if (game.lastNormalTool != 6 &&
                                (!game.cursorModeOn || isInitialized || (game.crossOutNumbers && hasLeftBar)) &&
                                !grid.contains(anchorCell)) {
                            if (game.boardLocked && !game.cursorModeOn) {
                                lastTool = 5;
                            } else {
                                lastTool = 11;
                            }
                        }
                    }
                    if (lastTool != 0) {
                        // The delay in milliseconds is game.cellSize. The callback is removed on
                        // release or on the next down.
                        game.getHandler().postDelayed(zoom, game.cellSize);
                    }
                    if (!game.cursorModeOn && game.lastNormalTool == 6 && gestureMode == 0) {
                        tryMovePoint(anchorCell, false, false);
                        if (dragState > 0 && !game.isPortrait()) {
                            gestureMode = 10;
                        }
                    }
                }

                if (game.inputLocked || game.fadeoutComplete) {
                    // Fires 500 ms after down unless the finger lifts first, since up removes it.
                    game.getHandler().postDelayed(scroll, 500L);
                }
                refreshHud();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (isScrollbarActive()) {
                    updateScrollBars();
                } else if (hasSelection) {
                    if (isModeOne()) {
                        if (!isFrozen && inMultiTouch) {
                            onFling(event);
                        }
                        if (game.hasPendingScroll) {
                            game.gridShown = false;
                        }
                    } else if (isInitialized) {
                        // Modes 2 and 3 take effect only for a tap within 10 dp of the down point
                        // and within 800 ms of startTime. Mode 3 also flips the direction.
                        int hi = game.highlightIndex;
                        if (hi == 2 || hi == 3) {
                            int step = (int) (game.density * 10.0f);
                            if (downX < scrollOffsetX - step || downX > scrollOffsetX + step ||
                                    downY < scrollOffsetY - step || downY > scrollOffsetY + step ||
                                    game.startTime + 800L < System.currentTimeMillis()) {
                                game.highlightIndex = 0;
                            } else if (game.highlightIndex == 3) {
                                isDirectionFlipped = !isDirectionFlipped;
                                game.highlightIndex = 0;
                            }
                        }
                        updateDragPosition(true);
                        updateViewPoint();
                        updateSelection(false, null);
                    } else if (action != 3) {
                        boolean dirty = hasLeftBar;
                        if (dirty) {
                            updateDragPosition(true);
                        }
                        updateViewPoint();
                        if (currentCell.x != anchorCell.x || currentCell.y != anchorCell.y) {
                            hasRightBar = true;
                        }
                        if (isModeFourPlus()) {
                            boolean clipChanged = false;
                            Util.Point clipPoint = null;

                            if (gestureMode == 6) {
                                boolean markCross = !hasRightBar &&
                                        (game.cursorModeOn || game.difficulty2 != 3);
                                traceLine(markCross);
                                game.solveLines(false, game.crossOutOnlyIfNum, true, false, true);
                                game.updateDoneMarks(true);
                                game.pushHistory(false, true);
                                game.scheduleSave(false);
                                if (cacheInvalid) {
                                    selectionRect = null;
                                    bottomBars = null;
                                }
                            } else if (gestureMode == 5) {
                                errorFlag = false;
                                int tool = game.lastNormalTool;
                                if (tool != 2 && tool != 4 && !isReadOnly) {
                                    finishFill();
                                } else {
                                    updateScrollTarget(true, true);
                                    if (game.lastNormalTool == 2 || isReadOnly) {
                                        int xPos = anchorCell.x;
                                        int yPos = anchorCell.y;
                                        if (isReadOnly) {
                                            int dir = fillValue;
                                            // For these fill values, shortenEnd decrements every
                                            // placed cell but the last, and shortenStart every
                                            // cell but the first. The two are exclusive.
                                            boolean shortenEnd = dir == -33 && fillDirection.x == 1
                                                    || dir == -35 && fillDirection.x == -1
                                                    || dir == -37 && fillDirection.y == 1
                                                    || dir == -39 && fillDirection.y == -1;
                                            boolean shortenStart = !shortenEnd && (dir == -33 && fillDirection.x == -1
                                                    || dir == -35 && fillDirection.x == 1
                                                    || dir == -37 && fillDirection.y == -1
                                                    || dir == -39 && fillDirection.y == 1);
                                            // Inclusive bound: fillLength + 1 cells, starting at
                                            // the anchor. Example: fillLength 3 places 4 cells.
                                            for (int i2 = 0; i2 <= fillLength; i2++) {
                                                int fillVal = fillValue;
                                                if (shortenEnd && i2 < fillLength || shortenStart && i2 > 0) {
                                                    fillVal--;
                                                }
                                                placeLetter(xPos, yPos, fillVal, false, 0.0f);
                                                if (i2 < fillLength) {
                                                    xPos += fillDirection.x;
                                                    yPos += fillDirection.y;
                                                }
                                            }
                                        } else {
                                            // The stagger between cells is capped so the whole
                                            // line takes at most 0.3. Example: fillLength 30 gives
                                            // 0.01 per cell. With fillLength 0 the division gives
                                            // infinity, min picks 0.016, and the loop does not
                                            // run.
                                            float delay = Math.min(0.016f, 0.3f / fillLength);
                                            // Unlike the read-only branch, the anchor cell itself
                                            // is skipped; exactly fillLength cells after it are
                                            // placed.
                                            for (int i2 = 0; i2 < fillLength; i2++) {
                                                xPos += fillDirection.x;
                                                yPos += fillDirection.y;
                                                placeLetter(xPos, yPos, fillValue, false, i2 * delay);
                                            }
                                        }
                                        clipPoint = new Util.Point(xPos, yPos);
                                    } else {
                                        int xPos = anchorCell.x;
                                        int yPos = anchorCell.y;
                                        int nx = endPoint.x;
                                        int ny = endPoint.y;
                                        int stepX = nx < xPos ? -1 : 1;
                                        int stepY = ny < yPos ? -1 : 1;
                                        int w = Math.abs(xPos - nx);
                                        // The stagger is capped by the rectangle's half-perimeter.
                                        // A single cell divides by zero, falls back to 0.016, and
                                        // is placed with distance 0.
                                        float delay = Math.min(0.016f, 0.3f / (Math.abs(yPos - ny) + w));
                                        // Cells farther from the start are placed with a longer delay
                                        for (int j = yPos; stepY < 0 ? j >= ny : j <= ny; j += stepY) {
                                            for (int k = xPos; stepX < 0 ? k >= nx : k <= nx; k += stepX) {
                                                int dist = Math.abs(k - xPos) + Math.abs(j - yPos);
                                                placeLetter(k, j, fillValue, false, dist * delay);
                                            }
                                        }
                                    }
                                }
                                if (errorFlag) game.clearMarks();
                                game.needsRedraw = true;
                                game.onBoardChanged(true);
                                if (drawGrid && (!dirty || hasRightBar)) {
                                    game.setDrawToolSimple(8);
                                }
                                clipChanged = true;
                            } else {
                                if (gestureMode == 7) {
                                    if (selectionRect == null) {
                                        clipChanged = false;
                                    } else {
                                        updateClipRect(false, null);
                                        // Selection bounds are inclusive, hence the +1. Example:
                                        // left 2, right 5 gives width 4.
                                        panelRatio = selectionRect.right - selectionRect.left + 1;
                                        lastRow = selectionRect.bottom - selectionRect.top + 1;
                                        // rowStates becomes a snapshot of the whole board with the
                                        // selected cells reset, while bottomBars holds the lifted
                                        // cells row-major with stride panelRatio.
                                        rowStates = new CardState[grid.cellCount];
                                        for (int i = 0; i < grid.cellCount; i++) {
                                            rowStates[i] = new CardState();
                                            rowStates[i].copyFrom(grid.cells[i]);
                                        }
                                        bottomBars = new CardState[panelRatio * lastRow];
                                        for (int i2 = 0; i2 < lastRow; i2++) {
                                            for (int j = 0; j < panelRatio; j++) {
                                                CardState copy = new CardState();
                                                bottomBars[panelRatio * i2 + j] = copy;
                                                copy.copyFrom(
                                                        grid.getCell(selectionRect.left + j, selectionRect.top + i2));
                                                // The snapshot index is row * grid.width + column,
                                                // so it must match the layout of grid.cells.
                                                CardState src = rowStates[(selectionRect.top + i2) * grid.width + selectionRect.left + j];
                                                src.reset();
                                                src.isInLoop = false;
                                            }
                                        }
                                        clipChanged = true;
                                    }
                                } else if (gestureMode == 8) {
                                    applySelectionToGrid();
                                    clipChanged = true;
                                } else if (gestureMode == 9) {
                                    clipPoint = new Util.Point();
                                    updateClipRect(true, clipPoint);
                                    clipChanged = true;
                                }

                                if (hasChanged) {
                                    game.needsRedraw = true;
                                    game.onBoardChanged(true);
                                }
                            }
                            updateSelection(clipChanged, clipPoint);
                        } else if (isModeThree()) {
                            onFling(event);
                            if (game.hasPendingScroll) {
                                if (dragging2) {
                                    game.restoreBoard();
                                } else {
                                    game.gridShown = false;
                                }
                            }
                        } else if (gestureMode == 2) {
                            updateSelection(false, null);
                        } else if (game.hintsEnabled && (!game.cursorModeOn || hasLeftBar)) {
                            if (hasLeftBar || !game.isFocused || !game.isPortrait()) {
                                updateTimer();
                                game.handleTouch(getActiveTarget());
                                updateSelection(false, null);
                            }
                        } else if (game.cursorModeOn && !hasLeftBar || game.isFocused && game.isPortrait()) {
                            if (game.cursorModeOn && hasLeftBar && game.isFocused && game.isPortrait()
                                    && game.difficulty2 == 1 && game.crossOutNumbers) {
                                updateTimer();
                                if (!tryMovePoint(getActiveTarget(), true, false)) {
                                    selectRegion();
                                }
                            } else if (game.cursorModeOn && !hasLeftBar && game.isPortrait()) {
                                if (game.lastNormalTool == 7) {
                                    reset(false);
                                }
                                offsetX = downX;
                                offsetY = downY;
                                clampScroll(true);
                                updateViewPoint();
                                updateSelection(false, null);
                            } else if (game.isFocused && game.isPortrait()) {
                                selectRegion();
                            }
                        } else if (game.lastNormalTool == 7) {
                            reset(false);
                            updateSelection(false, null);
                        } else {
                            updateTimer();
                            Util.Point target = getActiveTarget();
                            if (grid.contains(target)) {
                                int tool = game.lastNormalTool;
                                if (tool == 8) {
                                    game.handleKeyAction(grid.cellAt(target).currentState);
                                } else if (tool != 6) {
                                    CardState cs = grid.cellAt(target);
                                    int resolved = resolveDirection(cs.currentState);
                                    // Nothing happens when the resolved state equals the current
                                    // one. A cell in a loop clears marks instead of changing.
                                    if (resolved != cs.currentState) {
                                        if (cs.isInLoop) {
                                            game.clearMarks();
                                        } else if (game.lastNormalTool != 5 ||
                                                GA.isSecondaryTool(game.currentMode2)) {
                                            if (placeLetter(target.x, target.y, resolved, true, 0.0f)) {
                                                game.needsRedraw = true;
                                                game.onBoardChanged(true);
                                            }
                                        } else if (floodFill(resolved, anchorCell)) {
                                            game.needsRedraw = true;
                                            game.onBoardChanged(true);
                                        }
                                    }
                                }
                                updateSelection(false, null);
                            } else {
                                // Cleared first so only an error from this call triggers
                                // clearMarks.
                                errorFlag = false;
                                boolean moved = tryMovePoint(target, true, false);
                                if (errorFlag) game.clearMarks();
                                if (moved) {
                                    game.solveLines(false, game.crossOutOnlyIfNum, true, false, true);
                                    game.updateDoneMarks(true);
                                    game.pushHistory(false, true);
                                    game.scheduleSave(false);
                                    updateSelection(false, null);
                                } else if (!selectRegion()) {
                                    updateSelection(false, null);
                                }
                            }
                        }
                    }
                }

                // Runs for both up and cancel, including the scrollbar path, so no gesture state
                // outlives the touch.
                if (gestureMode == 11) {
                    reset(false);
                }
                game.checkAutoAction(true);
                if (longPress) {
                    game.checkStylusMode();
                    longPress = false;
                }
                hasSelection = false;
                gestureMode = 0;
                dragState = 0;
                isSnapEnabled = false;
                anchorSet = false;
                hasLeftBar = false;
                isInitialized = false;
                isFrozen = false;
                hasTouch = false;
                resizingBar = false;
                isMultiTouch = false;
                BarState firstBar = states[0];
                BarState secondBar = states[1];
                secondBar.active = false;
                firstBar.active = false;
                secondBar.pressed = false;
                firstBar.pressed = false;
                activeCol = -1;
                isAnimating3 = false;
                flingDirX = 0;
                flingDirY = 0;
                cacheInvalid = false;

                // In fine mode the last cell on the board becomes the center point.
                if (isFineMode && currentCell != null && grid.contains(currentCell)) {
                    if (CardState.snapEnabled) {
                        fadeLevel = 160;
                    }
                    centerPoint.set(currentCell);
                }
                // Must be recycled, since each down obtains a new tracker.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Dropped so the next gesture creates a detector with no leftover state.
                scaleDetector = null;
                Handler handler = game.getHandler();
                // Pending delayed actions must not fire after the finger lifts.
                handler.removeCallbacks(zoom);
                handler.removeCallbacks(scroll);
                handler.removeCallbacks(snap);
                hasAnimation = false;
                refreshHandles();
                game.maybeShowRatingPrompt();
                break;
            }
            default: {
                return true;
            }
        }
        return true;
    }
}
