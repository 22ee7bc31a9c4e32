package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;
import java.util.ArrayDeque;
import java.util.ArrayList;


public final class BoardAnimator {
    public boolean isDragging;
    public int dragSteps;
    public boolean closeOnRelease;
    public boolean fullscreen;
    public int boardLeft;
    public int drawValue;
    public int dragStartCol;
    public float focusX;
    public int boardTop;
    public int dragStartRow;
    public int dragEndCol;
    public float focusY;
    public int boardRight;
    public long downTime;
    public int dragEndRow;
    public float startSpan;
    public int boardBottom;
    public long lastTouchTime;
    public int lineLength;
    public float startScale;
    public int cellIndex;
    public long animStartTime;
    public boolean hasTouch;
    public int lastIndex;
    public long downTime2;
    public int maxX;
    public Util.Point anchorPoint;
    public boolean closeDrawer;
    public ArrayList pendingCells;
    public int bottomBound;
    public boolean locked;
    public float lastX;
    public Rect selectionRect;
    public boolean invalidated;
    public float lastY;
    public Rect oldSelectionRect;
    public boolean isLandscape;
    public boolean isPulsing;
    public float touchDistance;
    public Rect[] hitRects;
    public float cellScaleX;
    public boolean scrollPending;
    public boolean zoomPending;
    public boolean longPressed;
    public float cellScaleY;
    public boolean touchMoved;
    public int scrollState;
    public boolean multiTouch;
    public boolean panStarted;
    // Current touch position
    public float downX;
    public int touchCount;
    public float flingScale;
    public float downY;
    public float scrollOffsetX;
    public Util.Point lastDrawCell;
    public float scrollOffsetY;
    public boolean pinching;
    public boolean flinging;
    // Touch position when a bar was pressed
    public float anchorX;
    public boolean animatingZoom;
    public int lastCol;
    public float anchorY;
    public int lastRow;
    public float baseOffsetX;
    public float baseOffsetY;
    public int shiftCode;
    public boolean hasSelection;
    public boolean cursorVisible;
    public int endCell;
    public boolean selecting;
    public int markColor;
    public float snapX;
    public boolean drawing;
    public int prevMarkColor;
    public float snapRight;
    public boolean erasing;
    public int hoverCol;
    public int edgeState;
    public BoardView overlay;
    public int hoverRow;
    // Cursor handle position
    public float offsetX;
    public View view;
    public int selectStartCol;
    public float offsetY;
    public boolean lineLocked;
    public int selectStartRow;
    public float flingOffset;
    public boolean dirty;
    public boolean hintShown;
    public int selectEndCol;
    public float offsetX2;
    public float cellWidth;
    public boolean tapHandled;
    public int selectEndRow;
    public float cellHeight;
    public boolean doubleTapped;
    public int drawMode;
    public float handleSize;
    public float panX;
    public boolean scrollLocked;
    public int pendingCol;
    public float baseScale;
    public float panY;
    public int pendingRow;
    public float scaleFactor;
    public float panStartX;
    public boolean dragCancelled;
    public int tapCount;
    public float pulseAlpha;
    public float panStartY;
    public int touchAction;
    public float pulsePhase;
    public int viewWidth;
    /** Text size of the coordinate labels, half a cell. */
    public float labelTextSize;
    public boolean redrawPending;
    public boolean edgeGlowShown;
    public int viewHeight;
    public boolean isReadOnly;
    public int cursorCol;
    public boolean centerOnX;
    public int cellIndexX;
    public boolean crossMode;
    public int cursorRow;
    public boolean isEdgeLockedB;
    public int lastHeight;
    /** The board rotation of the last fit (layoutBoard); anchorSet is the drag's own flag. */
    public boolean fittedRotated;
    public int toolMode;
    public int fillValue;
    public boolean enabled;
    public boolean autoScroll;
    public int lastFillValue;
    public boolean anchorSet;
    public boolean keepCursor;
    public boolean pendingLayout;
    public boolean scaleLocked;
    // Scroll offset of the board
    public int originX;
    public boolean hasLeftBar;
    public boolean snapping;
    public boolean zoomedOut;
    public int originY;
    public boolean markMode;
    public boolean boxMode;
    public int zoomStep;
    public boolean isEditing;
    public boolean hintMode;
    public int scrollDirection;
    public int flingDirection;
    public boolean fitToScreen;
    public Util.Point currentCell;
    public long lastFlingTime;
    public boolean dragging3;
    public Util.Point anchorCell;
    public VelocityTracker velocityTracker;
    public boolean dragging4;
    public Util.Point endPoint;
    public float edgeScale;
    public boolean dragMode;
    public Util.Point dragCell;
    public int longPressDelay;
    public ScaleGestureDetector scaleDetector;
    public boolean moved;
    public int moveCount;
    public boolean scaleStarted;
    public final GA game;
    public final RectF hitRect;
    public final Rect clipBounds;
    public final RectF cellRect;
    public final RectF scratchRect;
    public final RectF highlightRect;
    public final RectF markRect;
    public final RectF colRect;
    public final RectF rowRect;
    public final RectF clipRect;
    public int anchorIndex;
    public int activePointerId;
    public int gestureMode;
    public final Util.Point lastTouch;
    public int prevRow;
    public int prevCol;
    public final Util.Point centerPoint;
    public Util.Point focusPoint;
    public int componentIndex;
    public final RectF boardRect;
    public final RectF hintRect;
    public float scaleBase;
    public int selectedColor;
    public final int[] lineChar;
    public final DelayedScrollRunnable zoomListener;
    public final DelayedScrollRunnable scrollListener;
    public final DelayedScrollRunnable snapRunnable;
    public final GA activity;
    public final ViewGroup container;
    public int pointerCount;
    public final float flingMaxVelocity;
    public final Scroller scroller;
    public long startTime;

    /**
     * The three DelayedScrollRunnable instances differ only by their id (0, 1, 2). The -1 values
     * for anchorIndex, activePointerId, prevRow and prevCol mean "none".
     */
    public BoardAnimator(GA game, GA activity, RelativeLayout parent) {
        this.game = game;
        // app is the name other parts read the game screen under
        this.app = game;
        this.hitRect = new RectF();
        this.clipBounds = new Rect();
        this.cellRect = new RectF();
        this.scratchRect = new RectF();
        this.highlightRect = new RectF();
        this.markRect = new RectF();
        this.colRect = new RectF();
        this.rowRect = new RectF();
        this.clipRect = new RectF();
        this.anchorIndex = -1;
        this.activePointerId = -1;
        this.gestureMode = 0;
        this.lastTouch = new Util.Point();
        this.prevRow = -1;
        this.prevCol = -1;
        this.centerPoint = new Util.Point();
        this.focusPoint = new Util.Point();
        this.componentIndex = 0;
        this.boardRect = new RectF();
        this.hintRect = new RectF();
        this.scaleBase = 1.0f;
        this.selectedColor = 0;
        this.lineChar = new int[3];
        // the cellular step's neighbour colours, read under this name there
        this.neighbors = this.lineChar;
        this.zoomListener = new DelayedScrollRunnable(this, 0);
        this.scrollListener = new DelayedScrollRunnable(this, 1);
        this.snapRunnable = new DelayedScrollRunnable(this, 2);

        this.activity = activity;
        this.container = parent;

        // pointerCount starts from the "rendering" setting. updateLayerType later treats 0 as "no
        // view" and 1 as "view without a layer".
        pointerCount = UApp.instance.getIntSetting(0, "rendering");

        computeMetrics();

        this.flingMaxVelocity = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();

        scroller = new Scroller(activity);

        startTime = System.currentTimeMillis();
    }

    /**
     * Returns how far the bottom of the content extends past the bottom of the visible area. The
     * content includes half a cell of margin. For example, 10 rows of 40 px with originY 100 and
     * viewHeight 300 give 400 + 20 - 400 = 20. A positive result means rows are still hidden
     * below.
     */
    public final float getScrollOffsetY() {
        float cellHeight = this.cellHeight;
        float result = 0.5f * cellHeight;
        if (this.hasLeftBar && !this.isEdgeLockedB) {
            result += this.downY - this.offsetY;
        }
        return this.game.gameState2.height * cellHeight + result - (this.originY + this.viewHeight);
    }

    /**
     * Computes three bar rectangles: barSide (clipRect), barTop (rowRect) and barBottom (colRect).
     * All three are emptied first. A bar that is not shown on this pass therefore keeps an empty
     * rect, because the early return below leaves barTop and barBottom untouched.
     */
    public final void layoutBars() {
        RectF barBottom = this.colRect;
        barBottom.setEmpty();
        RectF barTop = this.rowRect;
        barTop.setEmpty();
        RectF barSide = this.clipRect;
        barSide.setEmpty();

        GA game = this.game;
        CellSlot[] layers = game.colorLayers;

        boolean visible;

        // The top and bottom bars are shown only with darkTheme, when not portrait and not
        // animating. They are also hidden while dragging4 and dragMode are both set.
        if (game.darkTheme && !game.isPortrait() && !game.animating && (!this.dragging4 || !this.dragMode)) {
            visible = true;
        } else {
            visible = false;
        }

        float topY = 0.0f;
        float rightX;
        float leftX;

        if (!game.hintsVisible && !visible) {
            rightX = 0.0f;
            leftX = 0.0f;
        } else {
            CellSlot slotH = layers[0];
            float centerY = this.viewHeight * 0.5f;

            // The vertical centre moves down by half of layer 0's dragOffsetY. When mode is
            // non-zero the move is blended by 1 - showProgress, so it follows the layer's show
            // animation.
            if (slotH.handleOffset) {
                float shifted = slotH.dragOffsetY * 0.5f + centerY;
                if (slotH.mode != 0) {
                    centerY = CommonUtils.lerp(centerY, shifted, 1.0f - slotH.showProgress);
                } else {
                    centerY = shifted;
                }
            }

            float viewBottom = this.viewHeight;
            // topY is capped so that the side bar, which is dragStartX tall, still ends inside the
            // view when hints are visible.
            topY = Math.min(centerY, game.hintsVisible ? viewBottom - game.dragStartX : viewBottom);

            // hasPendingInput puts the bars on the left edge ([0, dragStartX]). Otherwise they sit
            // on the right edge ([viewWidth - dragStartX, viewWidth]).
            if (game.hasPendingInput) {
                rightX = game.dragStartX + 0.0f;
                leftX = 0.0f;
            } else {
                rightX = this.viewWidth;
                leftX = rightX - game.dragStartX;
            }
        }

        if (game.hintsVisible) {
            barSide.top = topY;
            barSide.bottom = game.dragStartX + topY;
            barSide.left = leftX;
            barSide.right = rightX;
        }

        if (!visible) {
            return;
        }

        // barTop sits directly above topY and has the same height (dragStartX) as the side bar
        // below it.
        barTop.bottom = topY;
        float barHeight = game.dragStartX;
        barTop.top = topY - barHeight;
        barTop.left = leftX;
        barTop.right = rightX;
        CellSlot slotW = layers[1];

        // barBottom starts horizontally centred: its right edge is half a bar past the view
        // centre. For example, viewWidth 400 and dragStartX 60 give right 230 and left 170.
        float widthOffset = barHeight * 0.5f + this.viewWidth * 0.5f;
        barBottom.right = widthOffset;
        if (slotW.handleOffset) {
            float dragOffset = slotW.dragOffsetY;
            int mode = slotW.mode;
            float half;

            // With hasPendingInput the bar moves left by half of layer 1's drag offset; otherwise
            // it moves right by the same amount.
            if (game.hasPendingInput) {
                half = widthOffset - dragOffset * 0.5f;
                if (mode != 0) {
                    widthOffset = CommonUtils.lerp(widthOffset, half, 1.0f - slotW.showProgress);
                } else {
                    widthOffset = half;
                }
                barBottom.right = widthOffset;
            } else {
                half = dragOffset * 0.5f + widthOffset;
                if (mode != 0) {
                    widthOffset = CommonUtils.lerp(widthOffset, half, 1.0f - slotW.showProgress);
                } else {
                    widthOffset = half;
                }
                barBottom.right = widthOffset;
            }
        }

        float barRight;
        // The clamp keeps the whole bar on screen. Its left edge stays at or above 0, or its right
        // edge stays at or below viewWidth.
        if (game.hasPendingInput) {
            barRight = Math.max(widthOffset, game.dragStartX);
            barBottom.right = barRight;
        } else {
            barRight = Math.min(widthOffset, this.viewWidth);
            barBottom.right = barRight;
        }

        float barSize = game.dragStartX;
        barBottom.left = barRight - barSize;
        barBottom.top = (barBottom.bottom = this.viewHeight) - barSize;
    }

    /**
     * Returns originX plus the left margin. The margin is half a cell, or at least layer 1's drag
     * offset when that layer's handle sits on the left (no hasPendingInput).
     */
    public final float getLeftOffset() {
        float result = 0.5f * this.cellWidth;
        GA game = this.game;
        CellSlot slotW;

        if (!game.hasPendingInput && (slotW = game.colorLayers[1]).handleOffset) {
            result = Math.max(result, slotW.dragOffsetY);
        } else if (this.hasLeftBar && this.centerOnX) {
            result += this.offsetX - this.downX;
        }

        return this.originX + result;
    }

    /**
     * Computes into endPoint the cell nearest to currentCell that lies inside the visible area.
     * intendedDelta cells of clearance are kept from each edge. If the view is too small to
     * satisfy both opposite edges, endPoint is left unchanged.
     */
    public final void updateScrollTarget(boolean dragging, boolean changeTool) {
        Util.Point cellPos = this.currentCell;
        int col = cellPos.x;
        int row = cellPos.y;
        GA game = this.game;
        boolean cursorMode = game.cursorModeOn;
        Grid activeRect = game.gameState2;
        CellSlot[] layerContainer = game.colorLayers;

        float intendedDelta;
        if (cursorMode) {
            intendedDelta = 0.5f;
        } else {
            intendedDelta = 0.75f;
        }

        int originX = this.originX;
        float scrollLeft = originX;
        boolean handle = game.hasPendingInput;
        // Layer 1 narrows the left edge of the view only when it is docked on the left (no
        // hasPendingInput). It narrows the right edge when hasPendingInput is set.
        if (!handle) {
            CellSlot layer = layerContainer[1];
            if (layer.docked) {
                scrollLeft += layer.dragOffsetY;
            }
        }

        float cellWidth = this.cellWidth;
        // leftMargin is the number of whole cells the column must move right to clear the left
        // edge. For example, originX 200, cellWidth 40, delta 0.75 and col 3 give 5 + 0.75 - 3 =
        // 2.75, truncated to 2, so col becomes 5. The int cast truncates toward zero, so a
        // shortfall under one cell counts as none.
        int leftMargin = (int) (scrollLeft / cellWidth + intendedDelta - col);

        float pixelWidth = originX + this.viewWidth;
        if (handle) {
            CellSlot slotW = layerContainer[1];
            if (slotW.docked) {
                pixelWidth -= slotW.dragOffsetY;
            }
        }

        int rightMargin = (int) (col + 1 + intendedDelta - pixelWidth / cellWidth);
        Util.Point target = null;
        if (leftMargin <= 0 || rightMargin <= 0) {
            if (leftMargin > 0) {
                col += leftMargin;
            } else if (rightMargin > 0) {
                col -= rightMargin;
            }

            int originY = this.originY;
            float scrollTop = originY;
            CellSlot slotH = layerContainer[0];
            // Only the top edge is narrowed by a docked layer 0; the bottom edge uses the full
            // view height.
            float topLimit = slotH.docked ? scrollTop + slotH.dragOffsetY : scrollTop;

            float cellHeight = this.cellHeight;
            int topMargin = (int) (topLimit / cellHeight + intendedDelta - row);
            int bottomCount = (int) (row + 1 + intendedDelta - (originY + this.viewHeight) / cellHeight);

            if (topMargin <= 0 || bottomCount <= 0) {
                if (topMargin > 0) {
                    row += topMargin;
                } else if (bottomCount > 0) {
                    row -= bottomCount;
                }

                // The column and row are clamped to the grid, so endPoint never leaves the board
                // even when the board is smaller than the view.
                int clampedCol = CommonUtils.clampInt(col, 0, activeRect.width - 1);
                int clampedRow = CommonUtils.clampInt(row, 0, activeRect.height - 1);
                target = new Util.Point(clampedCol, clampedRow);
            }
        }

        if (target != null) {
            Util.Point endPos = this.endPoint;
            endPos.x = target.x;
            endPos.y = target.y;
        }

        // Dragging snaps the drag to the dominant axis from anchorCell. Ties go to the horizontal
        // axis. lastTouch receives the unit direction, and dragSteps the number of cells along it.
        // anchorCell must be non-null here.
        if (dragging) {
            int absDiffX = Math.abs(this.endPoint.x - this.anchorCell.x);
            int absDiffY = Math.abs(this.endPoint.y - this.anchorCell.y);
            Util.Point direction = this.lastTouch;
            if (absDiffX == 0 && absDiffY == 0) {
                this.dragSteps = 0;
                direction.x = 0;
                direction.y = 0;
                return;
            }

            int dx;
            int dy;
            int steps;

            if (absDiffX >= absDiffY) {
                if (this.endPoint.x > this.anchorCell.x) {
                    dx = 1;
                } else {
                    dx = -1;
                }
                direction.x = dx;
                direction.y = 0;
                this.dragSteps = absDiffX;
                steps = absDiffX;
                dy = 0;
            } else {
                direction.x = 0;
                if (this.endPoint.y > this.anchorCell.y) {
                    dy = 1;
                } else {
                    dy = -1;
                }
                direction.y = dy;
                this.dragSteps = absDiffY;
                steps = absDiffY;
                dx = 0;
            }

            // The tool changes only for gestureMode 5 in read-only mode and after at least one
            // step. Each direction maps to mode 15–18 with its own shiftCode.
            if (changeTool && this.gestureMode == 5 && this.isReadOnly && steps > 0) {
                int previousSelectedValue = game.currentMode2;
                int newSelectedValue;

                if (dx == 1) {
                    newSelectedValue = 15;
                    game.currentMode2 = 15;
                    this.shiftCode = -33;
                } else if (dx == -1) {
                    newSelectedValue = 16;
                    game.currentMode2 = 16;
                    this.shiftCode = -35;
                } else if (dy == 1) {
                    newSelectedValue = 17;
                    game.currentMode2 = 17;
                    this.shiftCode = -37;
                } else if (dy == -1) {
                    newSelectedValue = 18;
                    game.currentMode2 = 18;
                    this.shiftCode = -39;
                } else {
                    newSelectedValue = previousSelectedValue;
                }

                // When endCell is -1 and the new mode equals lastMode, shiftCode is reset to -1.
                if (this.endCell == -1 && newSelectedValue == game.lastMode) {
                    this.shiftCode = -1;
                }

                // The draw mode is saved only when the direction actually changed the mode.
                if (newSelectedValue != previousSelectedValue) {
                    game.saveDrawMode(false, true, false, true);
                }
            }
        }
    }

    /**
     * Mirror of getScrollOffsetY for the right edge. It returns how far the content, plus its
     * right margin, extends past originX + viewWidth.
     */
    public final float getRightOffset() {
        float result = 0.5f * this.cellWidth;
        GA game = this.game;
        CellSlot slotW;

        if (game.hasPendingInput && (slotW = game.colorLayers[1]).handleOffset) {
            result = Math.max(result, slotW.dragOffsetY);
        } else if (this.hasLeftBar && !this.centerOnX) {
            result += this.downX - this.offsetX;
        }

        return game.gameState2.width * this.cellWidth + result - (this.originX + this.viewWidth);
    }

    /**
     * A non-zero pointerCount is forced while dirty: 0 becomes 1, and other values are kept.
     * Otherwise the value is re-read from the "rendering" setting.
     */
    public final void updateLayerType() {
        int oldPointerCount = this.pointerCount;

        int newPointerCount;
        if (this.dirty) {
            if (oldPointerCount == 0) {
                newPointerCount = 1;
            } else {
                newPointerCount = oldPointerCount;
            }
        } else {
            newPointerCount = UApp.instance.getIntSetting(0, "rendering");
        }

        this.pointerCount = newPointerCount;

        boolean shouldDetachView = newPointerCount == 0;
        boolean wasDetached = (oldPointerCount == 0);

        // Moving between zero and non-zero recreates the views. Any other change, or no change at
        // all, only recomputes the layout while the count is non-zero.
        if (newPointerCount != oldPointerCount) {
            if (shouldDetachView != wasDetached) {
                releaseViews();
                createView();
                this.overlay.invalidateView();
                this.overlay.clearBoardFlag();
            } else if (!shouldDetachView) {
                this.overlay.clearBoardFlag();
            }

            if (this.pointerCount != 0) {
                int treatAsLayer = this.pointerCount == 1 ? 1 : 0;
                // mode 1 uses no layer, other modes a software layer
                this.view.setLayerType(treatAsLayer ^ 1, null);
            }
        } else {
            if (!shouldDetachView) {
                this.overlay.clearBoardFlag();
            }
        }
    }

    /**
     * Returns originY plus the top margin. The margin is half a cell, or at least layer 0's drag
     * offset when its handle is shown.
     */
    public final float getTopOffset() {
        float result = 0.5f * this.cellHeight;
        CellSlot slotH = this.game.colorLayers[0];
        if (slotH.handleOffset) {
            result = Math.max(result, slotH.dragOffsetY);
        } else if (this.hasLeftBar && this.isEdgeLockedB) {
            result += this.offsetY - this.downY;
        }
        return this.originY + result;
    }

    /**
     * Reads the overlay size and recomputes the scroll bounds. On a size, side or rotation change
     * it also refits the scale and centre. Nothing happens until the overlay has a non-zero size,
     * including the final updateScroll.
     */
    public final void layoutBoard() {
        GA game = this.game;
        CellSlot[] layers = game.colorLayers;
        Grid grid = game.gameState2;
        this.viewWidth = this.overlay.getWidth();
        int height = this.overlay.getHeight();
        this.viewHeight = height;
        int width = this.viewWidth;

        if (width > 0 && height > 0) {
            // Rotation and refitting are skipped while dragging3 is set. dragging3 is held true
            // for the duration of a fit.
            if (!this.dragging3) {
                boolean readOnly = game.isReadOnly;
                boolean rotateBoard;
                // Rotation is never wanted in read-only mode or with the top panel shown.
                // Otherwise, a view more than 1.2 times wider than tall follows isMuted, and any
                // other view follows autoCheck.
                if (!readOnly && !game.topPanelShown) {
                    // wide views use their own rotation setting
                    if (this.overlay == null || width == 0 || height == 0 || !(width > height * 1.2)) {
                        rotateBoard = game.autoCheck;
                    } else {
                        rotateBoard = game.isMuted;
                    }
                } else {
                    rotateBoard = false;
                }

                boolean flipRotateBoard = grid.rotated;

                if (flipRotateBoard != rotateBoard) {
                    BoardAnimator drawToolbar = game.boardView;
                    // The rotation is applied only when drawToolbar exists and has no selection.
                    // Otherwise grid.rating stays as it is, and the change is retried on the next
                    // layout.
                    if (drawToolbar != null && !readOnly && flipRotateBoard != rotateBoard
                            && !drawToolbar.hasSelection) {
                        if (drawToolbar.anchorPoint != null) {
                            // Before rotating, the anchor's pending point is adjusted for the
                            // first layer containing it. dockState is forced to 1 during the
                            // adjustment and then restored.
                            for (int i = 0; i < 2; i++) {
                                BoardAnimator drawToolbar1 = game.boardView;
                                boolean firstLayer = i == 0;
                                Util.Point anchorPoint = drawToolbar1.anchorPoint;
                                if (drawToolbar1.isInsideBoard(anchorPoint.x, anchorPoint.y, firstLayer, true)) {
                                    CellSlot drawCanvas = layers[i];
                                    int savedState = drawCanvas.dockState;
                                    if (savedState != 1) {
                                        drawCanvas.dockState = 1;
                                        game.boardView.adjustPendingPoint(i);
                                        layers[i].dockState = savedState;
                                    }
                                    break;
                                }
                            }
                        }

                        grid.rotated = rotateBoard;
                        grid.rotatePoint(game.boardView.anchorPoint);

                        if (game.boardView.anchorPoint != null) {
                            for (int i = 0; i < 2; i++) {
                                BoardAnimator drawToolbar1 = game.boardView;
                                boolean firstLayer = i == 0;
                                Util.Point anchorPoint = drawToolbar1.anchorPoint;
                                if (drawToolbar1.isInsideBoard(anchorPoint.x, anchorPoint.y, firstLayer, true)) {
                                    if (layers[i].dockState != 1) {
                                        game.boardView.adjustPendingPoint(i);
                                    }
                                    break;
                                }
                            }
                        }

                        grid.rotateRect(game.boardView.selectionRect);
                        Rect[] pencilHints = game.boardView.hitRects;
                        if (pencilHints != null) {
                            for (Rect rect : pencilHints) {
                                grid.rotateRect(rect);
                            }
                        }

                        // prevRow and prevCol are remapped with the grid, and -1 stays -1. When
                        // rotating, the new row is height - 1 - old column and the new column is
                        // the old row. For example, height 10 and column 2 give row 7. Undoing the
                        // rotation does the reverse.
                        BoardAnimator toolbar = game.boardView;
                        int oldRow = toolbar.prevRow;
                        int oldCol = toolbar.prevCol;
                        int newRow;
                        if (oldCol == -1) {
                            newRow = -1;
                        } else if (grid.rotated) {
                            newRow = grid.height - 1 - oldCol;
                        } else {
                            newRow = oldCol;
                        }
                        toolbar.prevRow = newRow;
                        toolbar.prevCol = oldRow != -1 ? !grid.rotated ? grid.height - 1 - oldRow : oldRow : -1;

                        // Every colour list is cleared after each rotation.
                        for (int i = 0; i < game.colorsLists.length; i++) {
                            game.colorsLists[i].clear();
                        }

                        if (!game.isReadOnly && game.hasRotateItem) {
                            game.clearAllItem.setImageResource(grid.rotated
                                    ? com.mimeno.jcross.R.drawable.ic_rotate_back
                                    : com.mimeno.jcross.R.drawable.ic_rotate);
                        }
                    }
                }
            }

            ClueSet[] lines = grid.clueSets;
            boolean lock;
            // locked is set when both grid lines have a count of zero. The compact layout below
            // applies only when locked and read-only.
            if (lines[1].count == 0 && lines[0].count == 0) {
                lock = true;
            } else {
                lock = false;
            }
            this.locked = lock;

            boolean compact;
            if (game.isReadOnly && lock) {
                compact = true;
            } else {
                compact = false;
            }
            this.invalidated = compact;

            int currentHeight = this.viewHeight;
            int currentWidth = this.viewWidth;
            // isLandscape is true when the view is taller than it is wide.
            this.isLandscape = currentHeight > currentWidth;

            if (compact) {
                // In compact mode the scale area spans a quarter of the grid size in cells. With
                // hasPendingAction it is capped to 60% of the view. Each cap scales the other axis
                // by the same factor to keep the aspect ratio.
                float scaleX = grid.width / 4.0F;
                this.cellScaleX = scaleX;
                float scaleY = grid.height / 4.0F;
                this.cellScaleY = scaleY;

                if (game.hasPendingAction) {
                    float limitX = currentWidth * 0.6F / this.cellWidth;
                    float limitY = currentHeight * 0.6F / this.cellHeight;

                    if (scaleX > limitX) {
                        scaleY *= limitX / scaleX;
                        this.cellScaleY = scaleY;
                        this.cellScaleX = limitX;
                        scaleX = limitX;
                    }

                    if (scaleY > limitY) {
                        this.cellScaleX = limitY / scaleY * scaleX;
                        this.cellScaleY = limitY;
                    }
                }
            }

            int boardWidth = (int) (grid.width * this.cellWidth);
            float rowCount = grid.height;
            float cellHeight = this.cellHeight;
            int boardHeight = (int) (rowCount * cellHeight);
            float handleSize = this.handleSize;
            float extraCells = 1.0F;
            float handleExtent = handleSize * 1.0F;
            float cellWidth = this.cellWidth;
            // The default margin is two cells plus one handle. For example, cellWidth 20 and
            // handleSize 30 give 70 px.
            int margin = (int) (2.0F * cellWidth + handleExtent);
            int topMargin;
            int leftMargin;
            int rightMargin;

            // The compact layout enlarges one margin to fit the scale area. It enlarges the top
            // margin for taller views, and otherwise the left margin (the right margin with
            // hasPendingInput).
            if (this.invalidated) {
                if (this.isLandscape) {
                    topMargin = Math.max(margin, (int) ((this.cellScaleY + 0.1F) * cellHeight + handleExtent));
                    leftMargin = margin;
                    rightMargin = leftMargin;
                } else {
                    leftMargin = Math.max(margin, (int) ((this.cellScaleX + 0.1F) * cellWidth + handleExtent));
                    if (game.hasPendingInput) {
                        rightMargin = leftMargin;
                        leftMargin = margin;
                        topMargin = leftMargin;
                    } else {
                        topMargin = margin;
                        rightMargin = topMargin;
                    }
                }
            } else {
                leftMargin = margin;
                topMargin = leftMargin;
                rightMargin = topMargin;
            }

            // The bounds are offset by half the view size, so they limit the view centre rather
            // than its corner.
            int halfWidth = this.viewWidth / 2;
            int initialLeft = this.boardLeft = -leftMargin + halfWidth;
            int halfHeight = this.viewHeight / 2;
            this.boardTop = -topMargin + halfHeight;
            this.boardRight = rightMargin + boardWidth - halfWidth;
            this.boardBottom = boardHeight + margin - halfHeight;

            // Extra columns widen the left side, or the right side with hasPendingInput; autoSave
            // widens both sides. Extra rows always widen the top, and widen the bottom only with
            // autoSave.
            if (!game.hasPendingInput || game.twoSidedNumbers) {
                this.boardLeft = (int) (initialLeft - grid.getExtraColumns() * this.cellWidth);
            }

            if (game.hasPendingInput || game.twoSidedNumbers) {
                float rightEdge = this.boardRight;
                this.boardRight = (int) (grid.getExtraColumns() * this.cellWidth + rightEdge);
            }

            this.boardTop = (int) (this.boardTop - grid.getExtraRows() * this.cellHeight);
            if (game.twoSidedNumbers) {
                float bottomEdge = this.boardBottom;
                this.boardBottom = (int) (grid.getExtraRows() * this.cellHeight + bottomEdge);
            }

            // keep a minimum scrollable area around the board centre
            int minHalfSize = (int) (game.density * 25.0F);
            int rightBound = this.boardRight;
            int leftBound = this.boardLeft;
            int centerX = (rightBound + leftBound) / 2;
            int centerY = (this.boardBottom + this.boardTop) / 2;
            this.boardLeft = Math.min(leftBound, centerX - minHalfSize);
            this.boardTop = Math.min(this.boardTop, centerY - minHalfSize);
            this.boardRight = Math.max(this.boardRight, centerX + minHalfSize);
            int bottomValue = this.boardBottom = Math.max(this.boardBottom, centerY + minHalfSize);
            // the scroll range updateScroll clamps to
            this.minScrollX = this.boardLeft;
            this.maxScrollX = this.boardRight;
            int topBound = this.minScrollY = this.boardTop;
            this.maxScrollY = bottomValue;

            // The copies made above are tightened so that a docked layer does not hide the first
            // row or column.
            CellSlot slotH = layers[0];
            if (slotH.docked) {
                this.minScrollY = Math.max(topBound, (int) (-slotH.dragOffsetY + this.viewHeight / 2));
            }

            CellSlot slotW = layers[1];
            if (slotW.docked) {
                if (game.hasPendingInput) {
                    this.maxScrollX = Math.min(this.maxScrollX, (int) (boardWidth + slotW.dragOffsetY - this.viewWidth / 2));
                } else {
                    this.minScrollX = Math.max(this.minScrollX, (int) (-slotW.dragOffsetY + this.viewWidth / 2));
                }
            }

            if (!this.dragging3) {
                // A refit is needed when the size, the pending-input side or the rotation changed
                // since the last fit. The first layout, when the stored size is still 0, records
                // the values without marking an edit.
                if (this.cellIndexX != this.viewWidth || this.lastHeight != this.viewHeight
                        || this.enabled != game.hasPendingInput || this.fittedRotated != grid.rotated) {
                    if (isDropTarget() && this.cellIndexX != 0 && this.lastHeight != 0) {
                        this.isEditing = true;
                        this.fitToScreen = game.twoSidedNumbers && this.isDragging;
                    }
                    this.cellIndexX = this.viewWidth;
                    this.lastHeight = this.viewHeight;
                    this.enabled = game.hasPendingInput;
                    this.fittedRotated = grid.rotated;
                }

                if (this.isEditing) {
                    this.isEditing = false;
                    this.dragging3 = true;
                    if (this.dirty) {
                        // While dirty, a fit adds 1.26 cells of padding instead of 1.
                        extraCells = 1.26F;
                    }

                    int columns = grid.width;
                    // A fit measures the board at 50 units per cell. For example, a 10 × 10 grid
                    // with 1 cell of padding gives 550 × 550. A 1100 × 1650 view then gets scale
                    // min(2, 3) = 2.
                    float fitWidth = (grid.getExtraColumns() + columns + extraCells) * 50.0F;
                    int rows = grid.height;
                    float fitHeight = (grid.getExtraRows() + rows + extraCells) * 50.0F;

                    if (this.invalidated) {
                        if (this.isLandscape) {
                            fitHeight += this.cellScaleY * 0.5F * 50.0F;
                        } else {
                            fitWidth += this.cellScaleX * 0.5F * 50.0F;
                        }
                    } else if (this.fitToScreen) {
                        fitWidth += (float) (grid.getExtraColumns() * 50);
                        fitHeight += (float) (grid.getExtraRows() * 50);
                    }

                    float topSpace;
                    // Small puzzles (under 14 cells both ways) with the top panel reserve 60 dp of
                    // space above, or 90 dp on tablets.
                    if (game.topPanelShown && grid.width < 14 && grid.height < 14) {
                        topSpace = (UApp.instance.isTablet() ? 90 : 60) * game.density;
                        fitHeight += topSpace;
                    } else {
                        topSpace = 0.0F;
                    }

                    game.scale = Math.min(this.viewWidth / fitWidth, this.viewHeight / fitHeight);
                    // The bounds are read only after refreshBoard has run with the new scale.
                    refreshBoard();

                    float fitLeft = this.boardLeft;
                    float fitRight = this.boardRight;
                    float fitBottom = this.boardBottom;
                    float fitTop = this.boardTop;

                    // Unless fitToScreen is set, the fit centres on the board without the areas
                    // added by autoSave for extra rows and columns.
                    if (game.twoSidedNumbers && !this.fitToScreen) {
                        if (game.hasPendingInput) {
                            fitLeft += grid.getExtraColumns() * this.cellWidth;
                        } else {
                            fitRight -= grid.getExtraColumns() * this.cellWidth;
                        }
                        fitBottom -= grid.getExtraRows() * this.cellHeight;
                    }

                    // The top space is raised to the free vertical space, capped at 90 dp. Adding
                    // it to fitTop moves the centre down by half of it.
                    if (game.topPanelShown) {
                        float freeSpace = this.viewHeight - fitHeight * game.scale;
                        if (freeSpace > 0.0F) {
                            float minSpace = Math.min(freeSpace, game.density * 90.0F);
                            if (topSpace < minSpace) {
                                topSpace = minSpace;
                            }
                        }
                        fitTop += topSpace;
                    }

                    game.scrollX = (fitRight + fitLeft) * 0.5F;
                    game.scrollY = (fitBottom + fitTop) * 0.5F;
                    this.dragging3 = false;
                    this.fitToScreen = false;
                }
            }

            updateScroll(true);
        }
    }

    /**
     * Returns currentCell only when it differs from anchorCell and downTime2 is later than
     * animStartTime. Otherwise it returns anchorCell, or null when either cell is null.
     */
    public final Util.Point getActiveTarget() {
        Util.Point anchorCell = this.anchorCell;

        if (anchorCell != null) {
            Util.Point currentCell = this.currentCell;

            if (currentCell != null) {
                if (!anchorCell.isSameAs(currentCell) && this.downTime2 > this.animStartTime) {
                    return this.currentCell;
                }
                return this.anchorCell;
            }
        }
        return null;
    }

    /**
     * Holds the board's scroll, zoom, fit and touch state for the game, and turns drags into cell
     * moves.
     */
    public boolean fitsViewExtended;
    public int dragAxis;
    public int minScrollX;
    public boolean isAnimating;
    public int minScrollY;
    public int maxScrollX;
    public int maxScrollY;
    public float zoom;
    public float fullScale;
    public boolean hasHitRects;
    public boolean flipped;
    public boolean allowsRangeSelection;
    public int anchorColumn;
    public int anchorRow;
    public float handleOffset;
    public float clipX;
    public boolean cacheInvalid;
    public float clipY;
    public CardState[] cardStates;
    public int cursorMode;
    public boolean isFlinging;
    public boolean errorFlag;
    public boolean isFineMode;
    public boolean fitsX;
    public boolean fitsY;
    public int bounceTimer;
    public boolean fitsView;
    public final RectF boardBounds = new RectF();
    public int activeIndex;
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
        float fullLeft = (!game.twoSidedNumbers && game.hasPendingInput ? 0 : -grid.getExtraColumns()) * cellWidth;
        float fullRight = (grid.width + (!game.twoSidedNumbers && !game.hasPendingInput ? 0 : grid.getExtraColumns())) * cellWidth;
        float fullTop = -grid.getExtraRows() * cellHeight;
        float fullBottom = (grid.height + (game.twoSidedNumbers ? grid.getExtraRows() : 0)) * cellHeight;
        fitsX = fullLeft >= originX && fullRight <= originX + viewWidth;
        fitsY = fullTop >= originY && fullBottom <= originY + viewHeight;
        float margin = game.density * 10.0F;
        float left = (game.hasPendingInput ? 0 : -grid.getExtraColumns()) - 0.5F;
        float right = grid.width + (game.hasPendingInput ? grid.getExtraColumns() : 0) + 0.5F;
        float top = -grid.getExtraRows() - 0.5F;
        float bottom = grid.height + 0.5F;
        float leftPx = left * cellWidth;
        float rightPx = cellWidth * right;
        float topPx = top * cellHeight;
        float bottomPx = cellHeight * bottom;
        boolean extended = game.twoSidedNumbers;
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
            float extLeft = (-grid.getExtraColumns() - 0.5F) * cellWidth;
            float extRight = (grid.getExtraColumns() + grid.width + 0.5F) * cellWidth;
            float extBottom = (grid.getExtraRows() + grid.height + 0.5F) * cellHeight;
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
            BottomDialog hintDialog = game.hintDialog;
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
                        if (grid.rotated && CardState.isBaseRange(direction)) {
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
            game.clearMarks(false);
        }
    }

    public final void updateScale() {
        zoom = game.scale;
        float clamped = game.clampZoom(zoom);
        zoom = clamped;
        // Cell size in pixels is 50 per unit of clamped zoom. Example: zoom 1.2 gives 60, offsetX2
        // 4.8, offsetY2 and clipY 9, and clipX 19.2.
        float size = clamped * 50.0F;
        cellHeight = size;
        cellWidth = size;
        offsetX2 = 0.08F * size;
        offsetY2 = 0.15F * size;
        clipX = 0.32F * size;
        clipY = offsetY2;
        baseScale = clamped;
        // Never below 5. Example: scrollY2 100 and cell size 60 give max(min(100, 48) * 1.1, 5) =
        // 52.8.
        fullScale = Math.max(Math.min(game.scrollY2, size * 40.0F / 50.0F) * 1.1F, 5.0F);
        labelTextSize = 0.5F * size;
        // Called last, so the overlay sees the new sizes.
        overlay.updateStrokeWidths();
    }

    public final void refreshHud() {
        overlay.onRefresh();
    }

    public final boolean isDropTarget() {
        return fitsView || game.twoSidedNumbers && fitsViewExtended;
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
            int start = grid.clueSets[barIndex].depth;
            int index;
            if (game.hasPendingInput) {
                start--;
                // With the row clues on the right, the bar index runs backwards from the last
                // column. Example: offset 3 and width 10 give index 2 for column 10 and 1 for
                // column 11.
                index = start - (column - grid.width);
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
                float index = grid.clueSets[barIndex].depth + row;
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
                if (row >= 0 || row < -gameState.getExtraRows() || column < 0 || column >= gameState.width) {
                    return false;
                }
            } else {
                if (row < 0 || row >= gameState.height) {
                    return false;
                }
                if (game.hasPendingInput) {
                    if (column < gameState.width || column >= gameState.getExtraColumns() + gameState.width) {
                        return false;
                    }
                } else if (column >= 0 || column < -gameState.getExtraColumns()) {
                    return false;
                }
            }
        } else {
            // The opposite side exists only with autoSave. Its column clues take rows height to
            // height + clue height - 1, and its row clues sit on the side the main side does not
            // use.
            if (!game.twoSidedNumbers) {
                return false;
            }
            if (inColumnClues) {
                if (row < gameState.height
                        || row >= gameState.getExtraRows() + gameState.height
                        || column < 0 || column >= gameState.width) {
                    return false;
                }
            } else {
                if (row < 0 || row >= gameState.height) {
                    return false;
                }
                if (game.hasPendingInput) {
                    if (column >= 0 || column < -gameState.getExtraColumns()) {
                        return false;
                    }
                } else if (column < gameState.width || column >= gameState.getExtraColumns() + gameState.width) {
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
        // Example: base 20, anchorX 100 and downX 130 give offsetX 50.
        offsetX = baseOffsetX + downX - anchorX;
        offsetY = baseOffsetY + downY - anchorY;
        updateScroll(isFlow);
        refreshHud();
    }

    public boolean touchActive;
    public boolean hasAnimation;
    public int lastAxis;
    public int lastLine;
    public float pivotY;
    public float pivotY2;
    public boolean layoutPending;
    public Util.Point selectionPoint;
    public int touchSlop;
    public Util.Point savedSelectionPoint;
    public float cellSize;
    public Rect savedSelectionRect;
    public float minCellSize;
    public boolean hintsVisible;
    public boolean panning;
    public int selectedCount;
    public int activeCol;
    public int pendingDirection;
    public boolean isFocusedFlag;
    public int pendingReverse;
    public boolean attached;
    public boolean barScrollLocked;
    public int pointerId;
    public float lastTouchX;
    public boolean scrolling;
    public float startCellSize;
    public int downCellX;
    public float lastTouchY;
    public int downCellY;
    public int marginX;
    public int marginY;
    public boolean hasBounds;
    public boolean edgeScrollPending;
    public int touchMode;
    public int longPressTimeout;
    public boolean zoomed;
    public int dragThreshold;
    public int cellCount2;
    public int selectionStyle;

    public final void scrollToRect(boolean winner, Rect outer, boolean closeOnRelease, boolean scrollIntoView) {
        clearSelection();
        selectionRect = new Rect(outer);
        // Only the winner flag decides whether the rect is mirrored; callers passing board-space
        // rects pass false.
        if (winner && game.gameState2.mirrored) game.gameState2.mirrorRect(selectionRect);
        if (closeOnRelease) {
            bounceTimer = 500;
            flipped = false;
        }
        if (scrollIntoView) scrollIntoView(selectionRect, false);
    }

    public final void scrollToCells(CellBounds[] cells, boolean closeOnRelease, boolean postAction, boolean selfCheck, boolean forceFlip) {
        clearSelection();
        if (cells != null) {
            Rect outer = new Rect();
            hitRects = new Rect[cells.length];
            // hasHitRects and hintsVisible take their values only when cells is non-null; a null
            // array just leaves the selection cleared.
            hasHitRects = selfCheck;
            hintsVisible = forceFlip;
            for (int i = 0; i < cells.length; i++) {
                // Cells give an origin and a size, but the Rect stores inclusive cell indices, so
                // right and bottom are origin plus size minus one: x 3 with width 2 gives left 3,
                // right 4.
                hitRects[i] = new Rect(cells[i].x, cells[i].y, cells[i].width + cells[i].x - 1, cells[i].height + cells[i].y - 1);
                if (game.gameState2.mirrored) game.gameState2.mirrorRect(hitRects[i]);
                Rect outer2 = hitRects[i];
                // The first rect starts the union
                if (i == 0) { outer.set(outer2); }
                else {
                    if (outer.left > outer2.left) outer.left = outer2.left;
                    if (outer.top > outer2.top) outer.top = outer2.top;
                    if (outer.right < outer2.right) outer.right = outer2.right;
                    if (outer.bottom < outer2.bottom) outer.bottom = outer2.bottom;
                }
            }
            if (closeOnRelease) {
                bounceTimer = 500;
                flipped = false;
            }
            if (postAction) {
                // The union of all hit rects is posted to the UI handler, so that work runs after
                // this call has returned.
                game.getUiHandler().post(new SequentialExecutorWorker(10, this, outer, false));
            }
        }

    }

     public final boolean moveSelection(int dimension, int lineIndex, int position, boolean direction, boolean forceRedraw,
                                  boolean updateGrid, boolean allowSuggestionTrigger, boolean delayRedraw) {
         GA ga = game;
         Grid grid = ga.gameState2;
         // Check if modification is restricted in current mode
         if (forceRedraw || gestureMode != 6 || lastAxis == dimension) {
             boolean continuousMode = !forceRedraw && ga.lastNormalTool == 6
                     && (gestureMode == 0 || gestureMode == 10);

             boolean isRangeMove = !forceRedraw && (gestureMode == 11 || cacheInvalid);
             boolean isForwardMove = !forceRedraw && gestureMode == 11;

             if (continuousMode && anchorRow != 0) {
                 // Verify if this move is logically continuous with the previous anchor
                 if (pendingDirection == dimension && pendingReverse == (direction ? 1 : 0)) {
                     // While the line drifts by less than the span of clues already selected, the
                     // move stays on the anchor line; otherwise the range starts over.
                     if (lineIndex == anchorColumn || Math.abs(anchorColumn - lineIndex) < Math.abs(activeCol - anchorRow)) {
                         lineIndex = anchorColumn;
                     } else {
                         anchorRow = 0;
                         selectedCount = 0;
                     }
                 } else {
                     anchorRow = 0;
                     selectedCount = 0;
                 }
             }

             ClueSet gridLine = grid.clueSets[dimension];
             ClueLine cell = gridLine.lines[lineIndex];
             int maxIndex = cell.clues.length;

             CellSlot layer = ga.colorLayers[dimension];
             boolean firstAxis = dimension == 0;
             boolean countFromEnd = !direction;
             boolean countFromStart;
             if (firstAxis) {
                 countFromStart = direction;
             } else {
                 // On the second axis hasPendingInput swaps the side the clues sit on, so both
                 // counting flags are inverted there.
                 countFromStart = ga.hasPendingInput == countFromEnd;
             }
             if (!firstAxis) {
                 countFromEnd = ga.hasPendingInput != countFromEnd;
             }

             // The next two steps turn a cell coordinate into a clue index counted from the grid
             // side. Valid clue positions end up in -maxIndex..-1, so maxIndex + position is the
             // clue index: with 3 clues, -1 is clue 2.
             if (!(!direction && layer.side != 1 ? !countFromEnd : countFromEnd)) position = gridLine.depth - maxIndex + position;

             if (countFromStart)
                 position -= (firstAxis ? grid.height : grid.width) + gridLine.depth;

             boolean validMove;
             // Zero and positive positions are grid cells, not clues, so 0 can never be a clue
             // position. This is why anchorRow 0 means no range.
             if (maxIndex > 0 && position >= -maxIndex && position < 0) {

                 // forceRedraw returns only after the range check: true for a clue position,
                 // unless delayRedraw is set and canMove() holds.
                 if (forceRedraw)
                     return !delayRedraw || !canMove();

                 boolean finishedCheckRange;

                 // Logic for determining range based on geometry
                 if (isRangeMove) {
                     ItemArray items = cell.layout;
                     if (items != null) {
                         int idx = maxIndex + position;
                         CellItem[] cellItems = items.items;
                         boolean mirrored = grid.mirrored;
                         // On a mirrored grid, second-axis clue items are stored in reverse order,
                         // so the index is flipped.
                         CellItem item = cellItems[mirrored && dimension == 1 ? cellItems.length - 1 - idx : idx];
                         CellInfo info = item.match;
                         if (info != null) {
                             Rect cellBoundsRect;
                             if (dimension == 0) {
                                 Span span = item.match.span;
                                 cellBoundsRect = new Rect(lineIndex, span.start, lineIndex, span.end);
                             } else {
                                // Mirroring swaps the span ends, so the left and right stay
                                // ordered: with 10 columns, span 2..4 becomes left 5, right 7.
                                int a2 = mirrored ? grid.width - 1 - info.span.start : info.span.end;
                                Span span = info.span;
                                int b2 = mirrored ? grid.width - 1 - span.end : span.start;
                                cellBoundsRect = new Rect(b2, lineIndex, a2, lineIndex);
                             }
                             scrollToRect(false, cellBoundsRect, false, false);
                         }
                     }
                     if (isForwardMove) {
                         // A forward move without updateGrid ends once the clue span is selected.
                         if (!updateGrid) return true;
                         finishedCheckRange = true;
                     } else {
                         finishedCheckRange = false;
                     }
                 } else {
                     finishedCheckRange = false;
                 }

                 // Apply state to the Grid Data Model
                 if (continuousMode) {
                     int anchor = anchorColumn;
                     if (anchor == -1)
                         clearSelection(); // Start of session
                     else if (anchorRow == 0 && pendingDirection == dimension &&
                             pendingReverse == (direction ? 1 : 0) && anchor == lineIndex) {
                         int active = activeCol;
                         // A second tap on the same line and side at a new position turns the
                         // earlier position into the range anchor.
                         if (active != position)
                             anchorRow = active;
                     }
                     activeCol = position;

                     if (anchorRow != 0) {
                         // Count the cells covered by the clues between anchor and current position
                         selectedCount = 0;
                         // The range is inclusive at both ends. activeCol was just set to
                         // position, so both bounds come from the same pair.
                         int min = Math.min(anchorRow, position);
                         int max = Math.max(anchorRow, activeCol);
                         for (int i = min; i <= max; i++) {
                             Clue entry = cell.clues[maxIndex + i];
                             selectedCount += entry.length;
                             if (i > min) {
                                 // Neighbouring clues of the same color are separated by one more cell
                                 if (entry.color == cell.clues[maxIndex + i - 1].color) {
                                    selectedCount++;
                                 }
                             }
                         }
                         return false;
                     }

                     anchorColumn = lineIndex;
                     pendingDirection = dimension;
                     pendingReverse = direction ? 1 : 0;
                     // With no range, the count shown is the line's filled cell count.
                     selectedCount = cell.filledCount;
                     return false;
                 }

                 if (updateGrid) {
                     int difficulty = ga.difficulty2;
                     // With difficulty 2 the first tap records line, position and time and sets
                     // highlightIndex 1. The key press is sent only when isRepeatTap accepts a
                     // later tap.
                     if (difficulty != (isRangeMove ? 3 : 1) && ga.lastNormalTool != 8) {
                         if (difficulty == 2) {
                             if (isSameTouch(1, lineIndex, position)) {
                                 ga.handleKeyPress(cell.clues[maxIndex + position].color, false, false);
                                 ga.highlightIndex = 0;
                             } else {
                                 ga.highlightIndex = 1;
                                 ga.startTime = System.currentTimeMillis();
                                 ga.lastClueIndex = lineIndex;
                                 ga.blankCount = position;
                             }
                         }
                     } else {
                         ga.handleKeyPress(cell.clues[maxIndex + position].color, ga.lastNormalTool == 8, false);
                     }
                 }

                 // Suggestion-triggered calls stop here, before the clue hint state is touched.
                 if (allowSuggestionTrigger) return finishedCheckRange;

                 if (delayRedraw && canMove()) {
                     return false;
                 }

                 CardState hintState = gridLine.cells[(gridLine.depth + position) * gridLine.count + lineIndex];
                 // An invalid clue sets errorFlag, which updateMode reports after fillLineTo.
                 if (hintState.invalid) {
                     errorFlag = true;
                     return false;
                 }

                 // Outside mode 6 the fill value toggles from this clue's state. In mode 6 the
                 // earlier value is kept, so every clue touched in the drag gets the same value.
                 if (gestureMode != 6)
                     fillValue = hintState.currentState == 0 ? -1 : 0;

                 hintState.setState(fillValue, false, true);

                 validMove = true;
             } else {
                 // Taps outside the clue range send colour 0, and only when allowBlankTap is set.
                 if (updateGrid && ga.allowBlankTap) {
                     int difficulty = ga.difficulty2;
                     if (difficulty != (isRangeMove ? 3 : 1) && ga.lastNormalTool != 8) {
                         if (difficulty == 2) {
                             if (isSameTouch(1, lineIndex, position)) {
                                 ga.handleKeyPress(0, false, true);
                                 ga.highlightIndex = 0;
                             } else {
                                 ga.highlightIndex = 1;
                                 ga.startTime = System.currentTimeMillis();
                                 ga.lastClueIndex = lineIndex;
                                 ga.blankCount = position;
                             }
                         }
                     } else {
                         ga.handleKeyPress(0, false, true);
                     }
                 }
                 validMove = false;
             }

             // Only plain single-clue moves record the axis; lastLine goes back to -1 at the same
             // time.
             if (!forceRedraw && !allowSuggestionTrigger && !continuousMode && !isForwardMove) {
                 if (validMove && gestureMode != 6) {
                     lastAxis = dimension;
                     lastLine = -1;
                 }
                 return validMove;
             }
         }

         return false;
    }

    public final void updateMode(boolean skipRefresh) {
        if (gestureMode == 5) {
            int tool = game.lastNormalTool;
            // Tools 2 and 4 and read-only boards never fill; they only move the scroll target.
            if (tool != 2 && tool != 4 && !isReadOnly) {
                // errorFlag is cleared first so that onSelectionError reflects only this fill.
                errorFlag = false;
                fillLineTo();
                if (errorFlag)
                    game.onSelectionError();
            } else {
                updateScrollTarget(true, true);
            }
            if (!skipRefresh) {
                refreshHud();
                return;
            }
        } else {
            if (gestureMode == 7) {
                updateClipRect(false, null);
            } else if (gestureMode == 8) {
                applySelectionToGrid();
            } else if (gestureMode == 9) {
                updateClipRect(true, null);
            }
            if (!skipRefresh) {
                refreshHud();
            }
        }
    }

    public final void updateZoomBounds(boolean forceA) {
        GA ga = game;
        Grid grid = ga.gameState2;
        // Snapping that was already active widens the catch margin
        boolean stateChange = closeOnRelease || hasAnimation;

        // Reset flags
        hasAnimation = false;
        closeOnRelease = false;

        // With forceA, edge snapping is not re-evaluated until 1500 ms after downTime; the scale
        // is still recomputed below.
        if (ga.barsVisible && (!forceA || downTime + 1500L <= System.currentTimeMillis())) {
            // Define the current viewport in board pixels
            int viewLeftGrid = (int) (ga.savedScrollX - viewWidth / 2);
            int viewTopGrid = (int) (ga.savedScrollY - viewHeight / 2);
            // Pixels per cell at the base zoom; the bounds below are in cells and get multiplied
            // by this.
            float stepGrid = ga.savedScale * 50.0F;

            float density = ga.density;
            // The catch margin is 10 dp, or 12 dp if a snap was active before, so a snapped edge
            // needs a larger move to release: at density 2 that is 20 px, or 24 px.
            float winner = 10.0F * density;
            if (stateChange)
                winner += density * 2.0F;

            // Grid bounds including the clue areas
            float boundLeft = (ga.hasPendingInput && !ga.twoSidedNumbers ? 0 : -grid.getExtraColumns()) - 0.5F;
            float boundRight = grid.width + (ga.hasPendingInput && !ga.twoSidedNumbers ? grid.getExtraColumns() : 0) + 0.5F;
            float boundTop = -grid.getExtraRows() - 0.5F;
            float boundBottom = grid.height + 0.5F;

            boolean hasRoundedEnd = ga.twoSidedNumbers;

            float marginH;
            float marginV;
            if (!hasRoundedEnd) {
                float gridWidth = ga.density * 50.0F * ga.cellAlpha;
                float contentWidth = (boundRight - boundLeft) * gridWidth;
                float width = viewWidth;
                if (contentWidth < width) {
                    marginH = MathUtil.blend(width, contentWidth, 0.5F, winner);
                } else {
                    marginH = winner;
                }
                float contentHeight = (boundBottom - boundTop) * gridWidth;
                float height = viewHeight;
                if (contentHeight < height) {
                    marginV = MathUtil.blend(height, contentHeight, 0.5F, winner);
                } else {
                    marginV = winner;
                }
            } else {
                marginH = winner;
                marginV = marginH;
            }

            float viewLeftPixel = boundLeft * stepGrid;
            float viewLeft = viewLeftGrid;
            float nearLeft = viewLeft - winner;
            float viewTopPixel = boundTop * stepGrid;
            // A side is caught when the board edge lies between the catch margin outside the view
            // and marginH inside it.
            boolean winnerLeft = viewLeftPixel > nearLeft && viewLeftPixel < viewLeft + marginH;
            float viewTop = viewTopGrid;
            float nearTop = viewTop - winner;
            boolean winnerTop = viewTopPixel > nearTop && viewTopPixel < viewTop + marginV;
            float viewRightPixel = boundRight * stepGrid;
            float viewRight = viewWidth + viewLeftGrid;
            float viewBottomPixel = boundBottom * stepGrid;
            boolean isVerticalWin = viewRightPixel < viewRight + winner && viewRightPixel > viewRight - marginH;
            float viewBottom = viewHeight + viewTopGrid;
            boolean isHorizontalWin = viewBottomPixel < viewBottom + winner && viewBottomPixel > viewBottom - marginV;

            // Both horizontal edges must be caught before the width snaps; the same holds for the
            // height below.
            if (winnerLeft && isVerticalWin) {
                closeOnRelease = true;
                snapX = boundLeft;
                snapRight = boundRight;
            }
            if (winnerTop && isHorizontalWin) {
                hasAnimation = true;
                pivotY = boundTop;
                pivotY2 = boundBottom;
            }

            // With autoSave, the far end counts the left depth as well, and -0.5 is the grid's own
            // edge without clues.
            if (hasRoundedEnd) {
                if (!closeOnRelease) {
                    int width = grid.width;
                    float endH = grid.getExtraColumns() + width + 0.5F;
                    float endPixel = endH * stepGrid;
                    float right = viewLeftGrid + viewWidth;
                    boolean isVerticalWin2 = endPixel < right + winner && endPixel > right - winner;
                    if (winnerLeft && isVerticalWin2) {
                        closeOnRelease = true;
                        snapX = boundLeft;
                        snapRight = endH;
                    } else if (isVerticalWin2) {
                        float winner3 = stepGrid * -0.5F;
                        if (winner3 > nearLeft && winner3 < viewLeft + winner) {
                            closeOnRelease = true;
                            snapX = -0.5F;
                            snapRight = endH;
                        }
                    }
                }

                if (!hasAnimation) {
                    int height = grid.height;
                    float endV = grid.getExtraRows() + height + 0.5F;
                    float endPixel = endV * stepGrid;
                    float bottom = viewTopGrid + viewHeight;
                    boolean isHorizontalWin2 = endPixel < winner + bottom && endPixel > bottom - winner;
                    if (winnerTop && isHorizontalWin2) {
                        hasAnimation = true;
                        pivotY = boundTop;
                        pivotY2 = endV;
                    } else if (isHorizontalWin2) {
                        float winner4 = stepGrid * -0.5F;
                        if (winner4 > nearTop && winner4 < viewTop + winner) {
                            hasAnimation = true;
                            pivotY = -0.5F;
                            pivotY2 = endV;
                        }
                    }
                }
            }
        }
        float winner5 = ga.scale;
        boolean winner6 = closeOnRelease;
        float winner7;
        if (!winner6 && !hasAnimation) {
            winner7 = ga.savedScale;
            ga.scale = winner7;
        } else {
            float scaleV = 1.0F;
            if (winner6) {
                // The fitting scale is the view size over the snapped span at 50 px per cell: 1000
                // px over 20 cells gives 1.0.
                winner7 = viewWidth / ((snapRight - snapX) * 50.0F);
            } else {
                winner7 = 1.0F;
            }
            boolean snappedV = hasAnimation;
            if (snappedV)
                scaleV = viewHeight / ((pivotY2 - pivotY) * 50.0F);

            // When both axes snap, the smaller scale wins so both spans fit.
            if (winner6 && snappedV) {
                if (!(winner7 < scaleV)) {
                    ga.scale = scaleV;
                    winner7 = scaleV;
                } else {
                    ga.scale = winner7;
                }
            } else if (!winner6) {
                ga.scale = scaleV;
                winner7 = scaleV;
            } else {
                ga.scale = winner7;
            }
        }
        // The board is rebuilt only when the scale actually changed.
        if (winner5 != winner7) {
            refreshBoard();
        } else if (forceA) refreshHud();
        if (closeOnRelease) {
            float width = viewWidth;
            float left = snapX;
            float cw = cellWidth;
            // This reduces to the middle of the snapped span, (snapX + snapRight) / 2 * cellWidth:
            // a span of -0.5..10.5 at 50 px gives 250.
            ga.scrollX = ((snapRight - left) * cw - width) * 0.5F + (left * cw + width * 0.5F);
        } else {
            ga.scrollX = ga.savedScrollX;
        }
        if (hasAnimation) {
            float height = viewHeight;
            float top = pivotY;
            float ch = cellHeight;
            ga.scrollY = ((pivotY2 - top) * ch - height) * 0.5F + (top * ch + height * 0.5F);
            return;
        }
        ga.scrollY = ga.savedScrollY;
    }

    public final void setCellState(int v, boolean j) {
        final CellSlot cellSlot = game.colorLayers[v];
        if (CardState.animationsEnabled) {
            // Reflects the animation progress: 30 becomes 170. With animations off, percent stays
            // as it is.
            cellSlot.percent = 200 - cellSlot.percent;
        }
        cellSlot.pinned = j;
        refreshHud();
    }

    public final void onFling(MotionEvent event) {
        cellIndex = -1;
        // With both axes snapped there is nothing to fling.
        if (!closeOnRelease || !hasAnimation) {
            VelocityTracker tracker = velocityTracker;
            if (tracker != null) {
                tracker.addMovement(event);
                // Velocity is in pixels per second, capped at flingMaxVelocity.
                velocityTracker.computeCurrentVelocity(1000, flingMaxVelocity);
                GA ga = game;
                float startX = ga.scrollX;
                float startY = ga.scrollY;
                // Scrolling moves opposite to the finger, so velocity is negated, and a snapped
                // axis gets none.
                float vX = closeOnRelease ? 0.0F : -velocityTracker.getXVelocity();
                float vY = hasAnimation ? 0.0F : -velocityTracker.getYVelocity();
                float minX = minScrollX;
                float maxX = maxScrollX;
                float minY = minScrollY;
                float maxY = maxScrollY;
                int bar = cellCount2;
                // cellCount2 names the bar under the touch, or -1. An unlocked bar takes the fling
                // along its own axis, from 0 to its overflow.
                if (bar != -1) {
                    if (!barScrollLocked && !isFocusedFlag) {
                        cellIndex = bar;
                        final CellSlot slot = ga.colorLayers[bar];

                        float flingMax = Math.max(slot.contentLength - slot.viewLength, 0.0F);
                        int index = cellIndex;
                        float flingMax2;
                        if (index == 0) {
                            flingMax2 = -vY;
                        } else if (ga.hasPendingInput) {
                            flingMax2 = vX;
                        } else {
                            flingMax2 = -vX;
                        }

                        // At either end of the bar, within 0.001, the board flings instead, using
                        // the velocities computed above.
                        if (flingMax2 < 0.0F && slot.scrollPos < 0.001F || flingMax2 > 0.0F && slot.scrollPos > flingMax - 0.001F) {
                            // Stop the fling, edge reached
                            cellIndex = -1;
                        } else if (index == 0) {
                            startY = slot.scrollPos;
                            minY = 0.0F;
                            vY = -vY;
                            maxY = flingMax;
                        } else {
                            vX = !ga.hasPendingInput ? -vX : vX;
                            startX = slot.scrollPos;
                            minX = 0.0F;
                            maxX = flingMax;
                        }
                    } else if (bar == 0) {
                        vY = 0.0F;
                    } else {
                        vX = 0.0F;
                    }
                }
                // Flings under 200 px/s are ignored; faster ones are damped to three quarters.
                if (Math.max(Math.abs(vX), Math.abs(vY)) > 200.0F) {
                    scroller.fling((int) startX, (int) startY, (int) (vX * 0.75F), (int) (vY * 0.75F), (int) minX, (int) maxX,
                            (int) minY, (int) maxY);
                }
            }
        }
    }

    public final void restoreState() {
        if (isModeFourPlus()) {
            int[] zoomLevels = GA.ZOOM_LEVELS;
            GA ga = game;
            // Applies the undo entry at historyIndex to the grid before the lines are solved
            // again.
            Answers get = (Answers) ga.undoStack.get(ga.historyIndex);
            int count1 = ga.gameState2.restore(get.data, ga.editMode);

            if (count1 != 0) {
                ga.applyModeFlags(count1);
            }
            ga.solveLines(true, true, false, true, false);
            if (gestureMode == 7) {
                clearSelection();
            } else {
                // Outside mode 7 the selection saved earlier is put back rather than cleared.
                selectionRect = savedSelectionRect;
                selectionPoint = savedSelectionPoint;
            }
            anchorRow = 0;
            selectedCount = 0;
            refreshHud();
        }
    }

    public final void centerOnFocus(boolean z) {
        final GA ag = game;
        if (ag.cursorModeOn) {
            float halfWidth = viewWidth * 0.5F;
            boolean rightHanded = ag.hasPendingInput;
            float size = handleSize;
            // The focus point sits half a handle off centre, toward the side chosen by
            // hasPendingInput.
            offsetX = (rightHanded ? size : -size) * 0.5F + halfWidth;
            offsetY = viewHeight * 0.5F - size * 0.5F;
            updateScroll(true);
            isAnimating = true;
        }

        if (z) {
            refreshHud();
        }
    }

    public final boolean canMove() {
        int[] zoomLevels = GA.ZOOM_LEVELS;
        final GA ag = game;
        return !ag.isPortrait() && !ag.isFocused && hitTestScroll(downX, downY, true) >= 16;
    }

    public final boolean onGenericMotion(MotionEvent event) {
        // 8 is MotionEvent.ACTION_SCROLL and axis 9 is AXIS_VSCROLL, so this handles mouse wheels.
        if (event.getActionMasked() == 8) {
            final GA ag = game;
            if (!ag.autoHide) {
                float v = event.getAxisValue(9);
                boolean valid = Math.abs(v) > 0.01F;
                if (valid) {
                    float x = event.getX();
                    float y = event.getY();
                    // Each wheel step zooms by a factor of 1.1; two steps give 1.21. The result is
                    // clamped just below.
                    ag.scale *= (float) Math.pow(1.1, v);

                    BoardAnimator animator = ag.boardView;
                    float oldCellSize = animator.cellWidth;
                    GA ga2 = animator.game;
                    ga2.scale = ga2.clampZoom(ga2.scale);

                    animator.updateScale();
                    // Keep the point under the pointer in place while zooming
                    float gestureCenterX = x - animator.viewWidth / 2;
                    float gestureCenterY = y - animator.viewHeight / 2;
                    float anchorX = ga2.scrollX + gestureCenterX;
                    float newCellSize = animator.cellWidth;
                    // The extra terms cancel, leaving (scroll + offset) * new / old - offset:
                    // scroll 100, offset 50, cell size 40 to 44 gives 115.
                    ga2.scrollX = anchorX * newCellSize / oldCellSize - gestureCenterX
                            + gestureCenterX - gestureCenterX;
                    ga2.scrollY = (ga2.scrollY + gestureCenterY) * newCellSize / oldCellSize
                            - gestureCenterY + gestureCenterY - gestureCenterY;

                    animator.layoutBoard();

                    animator.refreshHud();

                    ag.checkTutorialStep(false);
                }

            }
            return true;
        }
        return false;
    }

    public final void updateEdgeFlags() {
        flingDirX = 0;
        flingDirY = 0;

        float width = viewWidth;
        GA ga = game;
        CellSlot[] layers = ga.colorLayers;
        // dragStartY serves as the edge band, widened by the bar's thickness on the side where a
        // shown bar sits.
        float bound1 = width - ga.dragStartY;
        boolean rightHanded = ga.hasPendingInput;
        if (rightHanded) {
            final CellSlot cellSlot = layers[1];
            if (cellSlot.shown) {
                bound1 -= cellSlot.thickness;
            }
        }
        // With a handle active, whichever of handle and finger is further out counts. A handle
        // flipped over a shown bar counts alone.
        if ((hasLeftBar ? rightHanded && layers[1].shown && !centerOnX ? offsetX : Math.max(offsetX, downX) : downX) > bound1) {
            // Edge scrolling needs at least one cell left to reveal, and either scrolling already
            // active or the touched cell past the current one in that direction.
            if (getRightOffset() >= 1.0F && (isAnimating3 || currentCell.x > anchorCell.x)) {
                flingDirX = 1;
            }
        } else {
            float bound2 = ga.dragStartY;
            boolean rightHanded2 = ga.hasPendingInput;
            if (!rightHanded2) {
                final CellSlot cellSlot = layers[1];
                if (cellSlot.shown) {
                    bound2 += cellSlot.thickness;
                }
            }
            if ((hasLeftBar ? !rightHanded2 && layers[1].shown && centerOnX ? offsetX : Math.min(offsetX, downX) : downX) < bound2
                    && getLeftOffset() >= 1.0F && (isAnimating3 || currentCell.x < anchorCell.x)) {
                flingDirX = -1;
            }
        }

        float bound3 = viewHeight - ga.dragStartY;
        if ((hasLeftBar ? Math.max(offsetY, downY) : downY) > bound3) {
            if (getScrollOffsetY() >= 1.0F && (isAnimating3 || currentCell.y > anchorCell.y)) {
                flingDirY = 1;
            }
        } else {
            float margin = ga.dragStartY;
            final CellSlot cellSlot = layers[0];
            boolean shown = cellSlot.shown;
            float bound4 = shown ? margin + cellSlot.thickness : margin;
            if ((hasLeftBar ? shown && isEdgeLockedB ? offsetY : Math.min(offsetY, downY) : downY) < bound4
                    && getTopOffset() >= 1.0F && (isAnimating3 || currentCell.y < anchorCell.y)) {
                flingDirY = -1;
            }
        }

        boolean b = flingDirX != 0 || flingDirY != 0;
        if (isAnimating3) {
            if (b) {
                refreshHud();
                return;
            }
        } else {
            // Edge scrolling starts only after the touch has stayed near the edge for a while
            final DelayedScrollRunnable gb = snapRunnable;
            // edgeScrollPending marks a pending delayed start, so the runnable is posted once and
            // removed again when the touch leaves the edge.
            if (b && !edgeScrollPending) {
                ga.getUiHandler().postDelayed(gb, 400L);
                edgeScrollPending = true;
                return;
            }
            if (!b && edgeScrollPending) {
                ga.getUiHandler().removeCallbacks(gb);
                edgeScrollPending = false;
            }
        }
    }

    public boolean isVerticalSnap;
    public int markerCount;
    public int minCol;
    public boolean longPress;
    public Util.Point cellBoundsBackup;
    public Rect visibleRect;
    public boolean hasPendingMove;
    public boolean isAnimating2;
    public boolean dragging2;
    public int dragState;
    public boolean hideWhenIdle;
    public int shakeTimer;
    public int bufferHeight;
    public boolean resizingBar;
    public boolean visible;
    public boolean isMultiTouch;
    public int frameCount;
    public float fullHeight;
    public boolean isSnapEnabled;
    public int gridSize;
    public float viewScale;
    public boolean isFrozen;
    public int cellCount;
    public float minScale;
    public float maxScale;
    public float zoomScale;
    public int lastTool;
    public CardState[] bottomBars;
    public int gridWidth;
    public boolean hasChanged;
    public CardState[] rowStates;
    public boolean isDirectionFlipped;
    public int gridHeight;
    public int visibleCols;
    public int visibleRows;
    public boolean isDirty;
    public int scrollCol;
    public int scrollRow;
    public int panelRatio;
    public boolean drawGrid;
    public boolean isInitialized;
    public boolean needsLayout;
    public int cellPixels;
    public boolean hasRightBar;
    public boolean isAnimating3;
    public int lineWidth;
    public int flingDirY;
    public int fadeLevel;
    public int flingDirX;
    public boolean showNumbers;
    public long animStartTime2;
    public boolean showGrid;
    public boolean showHints;
    public Util.Point lastPoint;
    public int selectionCount;
    public int dragOriginIndex;
    public int orientation;

    /**
     * Handles every board touch and always consumes the event unless no board view is set.
     */
    public final boolean onTouch(MotionEvent event) {
        CellSlot[] states = game.colorLayers;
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
                || hasActiveBar();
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

                if (hasActiveBar()) return true;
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
                            CellSlot ls = states[activeCol];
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
                                int cardCount = grid.clueSets[activeCol].count;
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
                    if (gestureMode != 2 && !lastPoint.isSameAs(getActiveTarget())) {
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
                dragAxis = -1;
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
                if (hasActiveBar()) {
                    layoutBars();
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
                                game.autosaveIfDue(false);
                                if (cacheInvalid) {
                                    selectionRect = null;
                                    bottomBars = null;
                                }
                            } else if (gestureMode == 5) {
                                errorFlag = false;
                                int tool = game.lastNormalTool;
                                if (tool != 2 && tool != 4 && !isReadOnly) {
                                    fillLineTo();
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
                                            boolean shortenEnd = dir == -33 && lastTouch.x == 1
                                                    || dir == -35 && lastTouch.x == -1
                                                    || dir == -37 && lastTouch.y == 1
                                                    || dir == -39 && lastTouch.y == -1;
                                            boolean shortenStart = !shortenEnd && (dir == -33 && lastTouch.x == -1
                                                    || dir == -35 && lastTouch.x == 1
                                                    || dir == -37 && lastTouch.y == -1
                                                    || dir == -39 && lastTouch.y == 1);
                                            // Inclusive bound: dragSteps + 1 cells, starting at
                                            // the anchor. Example: dragSteps 3 places 4 cells.
                                            for (int i2 = 0; i2 <= dragSteps; i2++) {
                                                int fillVal = fillValue;
                                                if (shortenEnd && i2 < dragSteps || shortenStart && i2 > 0) {
                                                    fillVal--;
                                                }
                                                placeLetter(xPos, yPos, fillVal, false, 0.0f);
                                                if (i2 < dragSteps) {
                                                    xPos += lastTouch.x;
                                                    yPos += lastTouch.y;
                                                }
                                            }
                                        } else {
                                            // The stagger between cells is capped so the whole
                                            // line takes at most 0.3. Example: dragSteps 30 gives
                                            // 0.01 per cell. With dragSteps 0 the division gives
                                            // infinity, min picks 0.016, and the loop does not
                                            // run.
                                            float delay = Math.min(0.016f, 0.3f / dragSteps);
                                            // Unlike the read-only branch, the anchor cell itself
                                            // is skipped; exactly dragSteps cells after it are
                                            // placed.
                                            for (int i2 = 0; i2 < dragSteps; i2++) {
                                                xPos += lastTouch.x;
                                                yPos += lastTouch.y;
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
                                if (errorFlag) game.clearMarks(false);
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
                                updateScroll(true);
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
                                    game.handleKeyAction(grid.getCell(target).currentState);
                                } else if (tool != 6) {
                                    CardState cs = grid.getCell(target);
                                    int resolved = resolveDirection(cs.currentState);
                                    // Nothing happens when the resolved state equals the current
                                    // one. A cell in a loop clears marks instead of changing.
                                    if (resolved != cs.currentState) {
                                        if (cs.isInLoop) {
                                            game.clearMarks(false);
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
                                if (errorFlag) game.clearMarks(false);
                                if (moved) {
                                    game.solveLines(false, game.crossOutOnlyIfNum, true, false, true);
                                    game.updateDoneMarks(true);
                                    game.pushHistory(false, true);
                                    game.autosaveIfDue(false);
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
                game.checkTutorialStep(true);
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
                CellSlot firstBar = states[0];
                CellSlot secondBar = states[1];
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
                    centerPoint.copyFrom(currentCell);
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

    public long lastEventTime;
    public int boardWidth;
    public int boardHeight;
    // Queued path animations, created lazily
    public ArrayList moveQueue;
    public int viewMode;
    public boolean queueAnimate;
    public boolean queueLegacy;
    public boolean updatePending;
    public boolean active;
    public boolean layoutDone;
    public int lastFrame;
    public boolean hasTouch2;
    public float velocityX;
    public boolean inClipRect;
    public int lastCount;
    public float snapDist;
    public float velocityY;
    public float panelSize;
    public boolean forceAutoFill;
    public float clipSlop;
    public int lineIndex;
    public float clipSlop2;
    public int scrollX;
    public int contentWidth;
    public int panelSize2;
    public int hintCell;
    public boolean pressed;
    public boolean busy2;
    public boolean moveBlocked;
    public boolean waiting;
    public boolean scrolled;
    public boolean zooming;
    public final RectF scrollArea = new RectF();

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
        if (game.twoSidedNumbers) {
            if (b >= 0 && b < g.height && (game.hasPendingInput
                    ? (a < 0 && a >= -g.getExtraColumns())
                    : (a >= g.width && a < g.width + g.getExtraColumns()))) {
                return_ = true;
            } else if (b >= g.height && b < g.height + g.getExtraRows() && a >= 0 && a < g.width) {
                start = true;
            }
        }

        boolean result;
        // Example with 10 columns and 3 extra columns: the row clue strip is columns -3..-1, or
        // 10..12 when hasPendingInput is set.
        if (return_ || (b >= 0 && b < g.height && (game.hasPendingInput
                ? (a >= g.width && a < g.width + g.getExtraColumns())
                : (a < 0 && a >= -g.getExtraColumns())))) { // Row clue area

            // Only do the move if the relevant direction is allowed
            if (!snap && !canMove(a, b, 1, !return_)) {
                return false;
            }
            result = moveSelection(1, b, a, return_, snap, autoCommit, drawLines, fill);

        } else if (start || (b < 0 && b >= -g.getExtraRows() && a >= 0 && a < g.width)) { // Column clue area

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

        if (onHBar && bx >= 0.0f && bx < grid.width * cellWidth) {
            // The corner where both bars overlap belongs to neither bar while hints are shown.
            if (game.hintsShown && onVBar) {
                return -1;
            }

            float totalWidth = grid.width * cellWidth;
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
        } else if (onVBar && by >= 0.0f && by < grid.height * cellHeight && (!game.hintsShown || !onHBar)) {
            float totalHeight = grid.height * cellHeight;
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
     * In cursor mode a touch on the knob draws (hasLeftBar) and one on the handle area moves the cursor
     * (isInitialized). The flags are cleared first, so every early return leaves them false unless set below.
     */
    public final void updateHandleDrag(boolean moveZone) {
        busy2 = false;
        hasLeftBar = false;
        isInitialized = false;

        if (!game.cursorModeOn || game.animating) return;

        clampCursor(false);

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
            hasLeftBar = true;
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
            isInitialized = true;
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
            clampCursor(true);
            baseOffsetX = offsetX;
            baseOffsetY = offsetY;
            isInitialized = true;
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

        if (inHRegion && bx >= 0.0f && bx < grid.width * cellWidth) {
            if (game.hintsShown && inVRegion) {
                // Corner: return extra column (out of range)
                return new Util.Point(game.hasPendingInput ? grid.width : -1, -1);
            }
            int col = (int) Math.floor(bx / cellWidth);
            // y is above the bar's far edge, so the row comes out negative. Example: offset 0,
            // size 90, cellSize 30, y = 10 gives floor(-80 / 30) = -3. That matches the column
            // clue rows that tryMoveCell accepts.
            int row = (int) Math.floor((y - vBar.offset - vBar.size) / vBar.cellSize);
            return new Util.Point(col, row);
        }

        if (inVRegion && by >= 0.0f && by < grid.height * cellHeight) {
            if (game.hintsShown && inHRegion) {
                return new Util.Point(game.hasPendingInput ? grid.width : -1, -1);
            }
            int col;
            if (game.hasPendingInput) {
                // On the right-hand side col2 is zero or positive, so the column lands at
                // columnCount() or beyond.
                int col2 = (int) Math.floor((x + hBar.offset - viewWidth + hBar.size) / hBar.cellSize);
                col = grid.width + col2;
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
                    return new Util.Point(game.hasPendingInput ? grid.width : -1, -1);
                }
                if (!hBar.visible && inHRegion
                        && (game.hasPendingInput ? bx > grid.width * cellWidth : bx < 0.0f)) {
                    return new Util.Point(game.hasPendingInput ? grid.width : -1, -1);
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
        int colCount = grid.width;
        int rowCount = grid.height;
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
        if (isInitialized) {
            return true;
        }
        if (!g.contains(anchorCell)) {
            // Touch outside the grid cells: try moving along a clue line
            moveBlocked = false;
            boolean handled = tryMovePoint(anchorCell, doc, true);
            if (dragState > 0) {
                gestureMode = 10;
                return true;
            }
            if (moveBlocked) {
                game.clearMarks(false);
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
                    endCell = fillValue = resolveDirection(g.getCell(anchorCell).currentState);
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
                    CardState cell = g.getCell(anchorCell);
                    drawGrid = game.lastNormalTool == 8;
                    int tool = cell.currentState;
                    // Fixed cells reject the stroke, except with tool 8, which maps the value
                    // through handleKeyAction instead.
                    if (drawGrid) {
                        tool = game.handleKeyAction(tool);
                    } else if (cell.isInLoop) {
                        game.clearMarks(false);
                        return true;
                    }
                    reset(false);
                    if (!drawGrid) {
                        tool = resolveDirection(cell.currentState);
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
                                && (cell.currentState == -1 || cell.isBlank() || drawGrid
                                || (endCell == -1 && !wasEmpty) || (wasEmpty && endCell != -1));
                        isDirty = wasDefault;
                        // -65535 means no hint cell.
                        hintCell = isDirty && endCell == -1 ? (int) cell.currentState : -65535;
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
            int stepsToCheck = game.twoSidedNumbers ? 2 : 1;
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
            if (end.x >= 0 && end.x < g.width) {
                prevRow = end.x;
            }
            if (end.y >= 0 && end.y < g.height) {
                prevCol = end.y;
            }
        }
    }

    /**
     * Central coordinator for the puzzle board's state, rendering, and animation.
     */
	public int minRow;
	public int maxCol;
	public int maxRow;
	public float scale;
	public boolean isScaling;
	public float gestureLastX;
	public float gestureLastY;
	public int gestureCounter;
	public boolean didScroll;
	public boolean flagA;
	public boolean flagB;
	public boolean isScrolling;
	public float cursorSize;
	public float cursorMarginX;
	public float cursorMarginY;
	public boolean swapCursorSide;
	public int layoutWidth;
	public int layoutHeight;
	public boolean lockViewport;
	public int lineHeight;
	public boolean isEdgeLockedA;
	public boolean hasTopBar;
	public boolean isZooming;
	public int dragLine;

	/**
	 * Keeps the cursor inside the view, leaving room for the cursor panel, and
	 * optionally decides on which side the floating panel is shown.
	 */
	public final void clampCursor(boolean updatePanelSide) {
		// In docked mode the panel takes cursorMarginX + 0.4 × cursorSize on one side and the same
		// extra below; with margins of 10 and a cursorSize of 50 that is 30 px each way.
		float maxX = viewWidth;
		float maxY = viewHeight;
		GA ga = game;
		// The panel side flips whenever exactly one of hasPendingInput and swapCursorSide is set.
		boolean leftSide = ga.hasPendingInput ^ swapCursorSide;
		boolean floating = ga.floatingCursorPanel;
		float minX;
		if (!floating) {
			float marginX = this.cursorMarginX;
			float extra = cursorSize * 0.4F;
			float reservedX = marginX + extra;
			float reservedY = extra + cursorMarginY;
			if (leftSide) {
				minX = reservedX + 0.0F;
			} else {
				maxX -= reservedX;
				minX = 0.0F;
			}
			maxY -= reservedY;
			centerOnX = leftSide;
			isEdgeLockedB = false;
		} else {
			minX = 0.0F;
		}
		this.offsetX = CommonUtils.clampFloat(this.offsetX, minX, maxX);
		float y = offsetY = CommonUtils.clampFloat(offsetY, 0.0F, maxY);
		if (updatePanelSide && ga.floatingCursorPanel) {
			float marginX = this.cursorMarginX;
			float extra = cursorSize * 0.66F;
			float reservedX = marginX + extra;
			float reservedY = extra + cursorMarginY;
			float x = this.offsetX;
			// A floating panel moves to the far side once the cursor comes within marginX + 0.66 ×
			// cursorSize of its edge, and rises when the cursor nears the bottom.
			centerOnX = leftSide ? !(x < reservedX) : x > viewWidth - reservedX;
			isEdgeLockedB = y > viewHeight - reservedY;
		}
	}

	public final void setSelection(int row, int col) {
		this.prevRow=row;
		this.prevCol=col;
		Grid g = this.game.gameState2;
		if (g.rotated) {
			// On a rotated board (row, col) maps to (height - 1 - col, row); a col of -1 stays -1
			// so "no selection" survives the mapping.
			this.prevRow = col == -1 ? -1 : g.height - 1 - col;
			this.prevCol = row;
		}
	}

	public final void clearSelection() {
		this.prevCol=-1;
		this.prevRow=-1;
		this.hasPendingMove=false;
	}

	public final void setPendingPoint(int col,int row,boolean mapRotation,boolean clearSelection) {
		// Reset runs first because it nulls anchorPoint; the point is then reallocated below.
		if (clearSelection) this.reset(false);
		Util.Point anchorPoint = this.anchorPoint;
		if (anchorPoint==null) {
			anchorPoint = new Util.Point();
			this.anchorPoint=anchorPoint;
		}

		anchorPoint.x=col;
		anchorPoint.y=row;
		if (mapRotation) {
			final Grid state = this.game.gameState2;
			if (state.rotated) state.rotatePoint(anchorPoint);
		}
	}

	/**
	 * Drops the highlighted cells, the anchor point and the selection rect, and
	 * refreshes the board when asked.
	 */
	public final void reset(boolean updateViewText) {
		boolean readOnly = this.game.isReadOnly;
		if (!readOnly) {
			this.hitRects = null;
			this.hasHitRects=false;
			this.isPulsing =false;
			this.hintsVisible =false;
			if (readOnly) {
				reset(true);
			}
		}

		this.anchorPoint =null;
		this.selectionRect =null;
		this.bottomBars =null;
		if (updateViewText) {
			this.refreshHud();
		}
	}

	public final void updateViewPoint() {
		if(this.game.cursorModeOn) {
			this.currentCell=pointToCell(this.offsetX,this.offsetY);
			return;
		}
		this.currentCell=pointToCell(this.downX,this.downY);
	}

	public final void resetAll(boolean toolbox) {
		int[] zoomLevels = GA.ZOOM_LEVELS;
		this.game.restoreBoard();
		this.reset(toolbox);
	}

	public final void scaleRect(float l, float t, float r, float b) {
		RectF rf = this.boardBounds;
		rf.left = l * this.cellWidth;
		rf.top = t * this.cellHeight;
		rf.right = r * this.cellWidth;
		rf.bottom = b * this.cellHeight;
	}

	/**
	 * Lays out the clue bar of one axis (0 for rows, 1 for columns): how much of it
	 * fits, how far it is shrunk or collapsed, and whether its toggle is shown.
	 */
	public final void layoutLine(int line, float delta) {
		GA game = this.game;
		Grid state = game.gameState2;
		boolean isRow = line == 0;
		CellSlot cs = game.colorLayers[line];
		int oldMode = cs.layoutMode;
		int clueCount = state.clueSets[line].depth;
		cs.shift = 0.0f;
		cs.cellSize = isRow ? this.cellHeight : this.cellWidth;
		cs.visibleExtent = 0.0f;
		cs.scrollExtent = 0.0f;
		int progress = cs.animProgress;
		boolean animating = progress != 0;
		int gameMode = game.gameMode;
		// Mode 1 always allows collapsing; mode 2 allows it only while the bar animates or has
		// been touched or dragged.
		cs.collapsible = gameMode == 1 || gameMode == 2 && (animating || cs.touched || cs.dragged);
		cs.overflowing = false;
		// Whether the current size keeps following the full size of the bar.
		boolean followSize;
		if (game.boardReady) {
			float full = cs.fullSize;
			// The 0.01 tolerance keeps float rounding from detaching currentSize from fullSize.
			followSize = full > 0.01f && cs.currentSize > full - 0.01f;
		} else {
			followSize = true;
		}
		float fraction = 1.0f;
		if (animating) {
			// Progress runs 0..200, so 50 gives 0.25, or 0.75 while collapsing.
			fraction = progress / 200.0f;
			if (!cs.expanding) {
				fraction = 1.0f - fraction;
			}
		}
		cs.animFraction = fraction;

		float scroll;
		float cellSize;
		float boardCells;
		float boardCellSize;
		if (isRow) {
			scroll = this.originY;
			cellSize = this.cellHeight;
			boardCells = state.totalHeight();
			boardCellSize = this.cellHeight;
		} else {
			if (game.hasPendingInput) {
				// With hasPendingInput the column bar is measured from the opposite edge, so
				// scroll is mirrored against the board width.
				scroll = state.totalWidth() * this.cellWidth - this.viewWidth - this.originX;
			} else {
				scroll = this.originX;
			}
			cellSize = this.cellWidth;
			boardCells = state.totalWidth();
			boardCellSize = this.cellWidth;
		}
		float boardSize = boardCells * boardCellSize;
		float cells = clueCount;
		float maxPop = cells * cellSize;
		cs.size = maxPop;
		cs.fullSize = maxPop;
		if (followSize) {
			cs.currentSize = maxPop;
		}
		// Worked example: 4 clues × 20 px = 80 and scroll -30 give an overflow of 50.
		float overflow = Math.max(maxPop + scroll, 0.0f);
		float popMaxAmt;
		float visible;
		if (overflow > 0.0f) {
			if (overflow > 0.9f) {
				cs.overflowing = true;
			}
			float minSize = cs.minCellSize * cells;
			float current = cs.size;
			float slideSpeed;
			if (current > minSize) {
				// The bar shrinks by the overflow but not below minCellSize × cells; with
				// minCellSize 12 it is max(80 - 50, 48) = 48, slideSpeed 12, popMaxAmt 50 - 32 =
				// 18.
				current = Math.max(current - overflow, minSize);
				slideSpeed = current / cells;
				popMaxAmt = overflow - (cs.size - current);
				cs.size = current;
			} else {
				slideSpeed = cellSize;
				popMaxAmt = overflow;
			}
			cs.fullSize = current;
			if (followSize) {
				cs.currentSize = current;
			}
			float shown;
			if (cs.collapsible) {
				if (!followSize) {
					cs.currentSize -= delta;
				}
				float cur = cs.currentSize;
				float minCur = -scroll;
				if (cur < minCur) {
					// Collapsing past the scroll edge eats into scrollOffset first, never below 0.
					cs.scrollOffset = Math.max(cs.scrollOffset - (minCur - cur), 0.0f);
					cs.currentSize = minCur;
					cur = minCur;
				}
				shown = CommonUtils.clampFloat(cur, game.dragStartX, cs.fullSize);
				cs.currentSize = shown;
				current = cs.size;
				if (current > shown) {
					popMaxAmt -= current - shown;
					cs.size = shown;
				} else {
					shown = current;
				}
			} else {
				shown = current;
			}
			visible = Math.max(Math.min(Math.max(popMaxAmt - scroll, shown), popMaxAmt), 0.0f);
			if (animating) {
				float hidden = visible * fraction;
				popMaxAmt -= hidden;
				visible -= hidden;
				cs.size = Math.max(cs.size - hidden, 0.0f);
				if (scroll < 0.0f) {
					cellSize = CommonUtils.lerp(slideSpeed, cellSize, fraction);
				} else {
					cellSize = slideSpeed;
				}
			} else {
				cellSize = slideSpeed;
			}
		} else {
			popMaxAmt = overflow;
			visible = 0.0f;
		}
		cs.fullyCollapsed = cs.currentSize < -scroll + 0.01f;
		if (cs.collapsible) {
			if (popMaxAmt > boardSize) {
				float excess = popMaxAmt - boardSize;
				cs.size = Math.max(cs.size - excess, 0.0f);
				overflow -= excess;
			} else {
				boardSize = popMaxAmt;
			}
			// Shift and scroll extent are negated for a mirrored column bar, matching the mirrored
			// scroll above.
			cs.shift = !isRow && game.hasPendingInput ? -boardSize : boardSize;
			cs.visibleExtent = visible;
			cs.cellSize = cellSize;
			cs.scrollExtent = !isRow && game.hasPendingInput ? -overflow : overflow;
			// scrollOffset stays within 0..(fullSize - currentSize).
			cs.scrollOffset = CommonUtils.clampFloat(cs.scrollOffset, 0.0f, Math.max(cs.fullSize - cs.currentSize, 0.0f));
		}
		boolean shrunk = cs.collapsible && cs.overflowing;
		cs.shrinkActive = shrunk;
		CellSlot layer = game.colorLayers[line];
		layer.layoutMode = game.boardReady && layer.shrinkActive ? layer.expandedMode : 1;
		int newMode = cs.layoutMode;
		boolean showToggle = true;
		if (newMode == 1) {
			if (shrunk && game.boardReady) {
				float full = cs.fullSize;
				float cur = cs.currentSize;
				// In mode 1 the toggle shows only if the hidden part exceeds half of dragStartX
				// and scrollOffset is past 40% of it.
				if (!(full > game.dragStartX * 0.5f + cur) || !(cs.scrollOffset > (full - cur) * 0.4f)) {
					showToggle = false;
				}
			} else {
				showToggle = false;
			}
		}
		cs.showToggle = showToggle;
		// The anchor position depends on the layout mode, so it is moved only when the mode
		// actually changed.
		if (oldMode != newMode) {
			this.adjustPendingPoint(line);
		}
	}

	/**
	 * Attempts to set the cell at (x, y) to the state derived from {@code value}
	 * when the board accepts input, the cell is in the hit area and, if asked,
	 * passes the containment check.
	 *
	 * @param x                 cell column
	 * @param y                 cell row
	 * @param value             the value to apply to the cell
	 * @param requireContains   if true, also checks containsPoint(x, y)
	 * @param transitionTime    extra transition delay for the new value
	 * @return true if the cell was changed
	 */
	public final boolean placeLetter(int x, int y, int value, boolean requireContains, float transitionTime) {
		GA gameActivity = this.game;
		Grid g = gameActivity.gameState2;
		// Rejected while animating or with pending changes; only valid cells inside the hit area
		// are changed.
		if (!gameActivity.animating && !gameActivity.hasPendingChanges() && g.contains(x, y) && (!requireContains || this.containsPoint(x, y)) && this.isInsideHitArea(x, y)) {
			CardState cs = g.getCell(x, y);
			int state = GA.remapKeyCode(cs, value, gameActivity.currentMode2, g.rotated);
			byte current = cs.currentState;
			if (state != current) {
				// While dirty, only empty (-1), hint or below-threshold cells may be overwritten,
				// unless the target is the anchor cell itself.
				if (this.isDirty && current != -1 && current != this.hintCell && !cs.isBelowThreshold()) {
					Util.Point anchor = this.anchorCell;
					if (anchor == null || x != anchor.x || y != anchor.y) {
						return false;
					}
				}
				if (cs.isInLoop) {
					this.errorFlag = true;
					return false;
				}
				// Clearing the selection has to come before setState, and setPendingPoint then
				// resets hit rects and the selection rect.
				gameActivity.clearSelection(false);
				cs.setState(state, false, true);
				if (transitionTime > 0.0f && CardState.snapEnabled) {
					cs.transitionDelay += transitionTime;
				}
				this.setPendingPoint(x, y, false, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches outward from the current anchor cell in both directions along (dx, dy),
	 * counting the contiguous cells of the given type.
	 *
	 * @param have_bounds if true, cells inside the current bounds count as well.
	 * @return number of contiguous cells of the given type in both directions from the anchor
	 */
	public final int countCellsInDirection(int dx, int dy, int targetType, boolean have_bounds, boolean multi, Rect out) {
		Grid grid = this.game.gameState2;
		// A zero direction would never leave the anchor, so it counts nothing.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		Util.Point anchor = this.anchorCell;
		// anchorCell must be set before calling.
		int ax = anchor.x;
		int ay = anchor.y;
		if (out != null) {
			out.right=ax;
			out.left=ax;
			out.bottom=ay;
			out.top=ay;
		}

		boolean isMulti;
		int wallType;
		if (multi) {
			isMulti = CardState.isBaseRange(targetType);
			if (isMulti) {
				targetType = CardState.normalizeState(targetType);
				if (grid.rotated) {
					targetType = CardState.mapState(targetType);
				}
				// Wall types -33/-35 can only run with dx set and -37/-39 with dy set; any other
				// pairing yields 0.
				if (dx == 0 && (targetType == -33 || targetType == -35) || dy == 0 && (targetType == -37 || targetType == -39)) {
					return 0;
				}
				wallType = targetType;
			} else {
				wallType = -1;
			}
		} else {
			isMulti = false;
			wallType = -1;
		}

		int count = 0;
		boolean firstWall = false;

		// The forward pass starts on the anchor itself, so the anchor is counted once.
		for (int ck = 1; ck >= -1; ck -= 2) {
			int stepX = dx * ck;
			int stepY = dy * ck;
			boolean endsHere = isMulti && (wallType == -33 && stepX == 1 || wallType == -35 && stepX == -1 || wallType == -37 && stepY == 1 || wallType == -39 && stepY == -1);
			if (ck == -1) {
				if (isMulti && !firstWall && endsHere) {
					return count;
				}
				Util.Point point = this.anchorCell;
				// The backward pass starts one step behind the anchor so it is not counted twice.
				ax = point.x - dx;
				ay = point.y - dy;
			}

			for (; grid.contains(ax, ay); ax += stepX, ay += stepY) {
				int letter = grid.getCell(ax, ay).currentState;
				boolean patternWall;
				if (isMulti && CardState.isBaseRange(letter)) {
					if (grid.rotated) {
						letter = CardState.mapState(letter);
					}

					if (!CardState.isMidRange(letter)) {
						if (CardState.isHighRange(letter)) {
							if (wallType == -37) {
								patternWall = letter == -47 || letter == -48;
								letter = -37;
							} else if (wallType != -39) {
								patternWall = false;
							} else {
								patternWall = letter == -46 || letter == -48;
								letter = -39;
							}
						} else if (letter == -34) {
							patternWall = true;
							letter = -33;
						} else if (letter == -36) {
							patternWall = true;
							letter = -35;
						} else if (letter == -38) {
							patternWall = true;
							letter = -37;
						} else if (letter != -40) {
							patternWall = false;
						} else {
							patternWall = true;
							letter = -39;
						}
					} else if (wallType != -33) {
						if (wallType == -35) {
							patternWall = letter == -42 || letter == -44;
							letter = -35;
						} else {
							patternWall = false;
						}
					} else {
						patternWall = letter == -43 || letter == -44;
						letter = -33;
					}
				} else {
					patternWall = false;
				}

				// With have_bounds, non-matching cells still count while inside minCol..maxCol and
				// minRow..maxRow.
				if (letter != targetType && (!have_bounds || ax < this.minCol || ax > this.maxCol || ay < this.minRow || ay > this.maxRow)) {
					break;
				}

				boolean isFirst = count == 0;
				if (isMulti && !patternWall && !endsHere && !isFirst) {
					break;
				}
				++count;
				if (out != null) {
					if (ck == 1) {
						out.right = ax;
						out.bottom = ay;
					} else {
						out.left = ax;
						out.top = ay;
					}
				}

				if (isMulti && !patternWall && (!isFirst || endsHere)) {
					break;
				}
				if (isFirst) {
					firstWall = patternWall;
				}
			}
		}
		return count;
	}

	/**
	 * Starts a gesture: hit-tests the touch anchor against the clue bars unless told
	 * not to, then snapshots the touch position as the new anchor.
	 */
	public final void beginGesture(boolean dragging2, boolean dragState2) {
		CellSlot[] lineStateArray = this.game.colorLayers;
		this.gestureMode=3;
		this.dragging2=dragging2;
		if (dragState2) {
			this.dragState=-1;
		} else {
			// The hit test uses the previous anchor, before it is overwritten with the touch-down
			// point below.
			int hit = this.hitTestScroll(this.anchorX, this.anchorY, false);
			this.dragState=hit;
			if (hit != -1) {
				// Hit results of 8 and above or 4 and above carry the bar index in the low bits.
				if (hit >= 8) {
					int line = this.dragState = hit - 8;
					this.flagB=true;
					lineStateArray[line].pendingCollapse=false;
				} else if (hit >= 4) {
					int line = this.dragState = hit - 4;
					this.flagA=true;
					lineStateArray[line].pendingCollapse=false;
				}
			}
		}
		this.gestureLastX = this.anchorX = this.downX;
		this.gestureLastY = this.anchorY = this.downY;
		this.gestureCounter = 0;
	}

	/** Fills the cells on the line from the previous end point to the new one. */
	public final void fillLineTo() {
		Util.Point sp = new Util.Point(this.endPoint);
		this.updateScrollTarget(false,false);
		Util.Point ep = this.endPoint;
		if (!this.game.gameState2.contains(ep)) {
			return;
		}
		// Endpoints at most one cell apart in both axes need no interpolation; only the new end is
		// filled.
		if (Math.abs(sp.x - ep.x) > 1 || Math.abs(sp.y - ep.y) > 1) {
			int adx = Math.abs(ep.x - sp.x);
			int ady = Math.abs(ep.y - sp.y);
			int fromX = sp.x;
			int sx = fromX < ep.x ? 1 : -1;
			int fromY = sp.y;
			int sy = fromY < ep.y ? 1 : -1;
			// Bresenham stepping: from (0,0) to (3,1) it visits (0,0), (1,0), (2,1), and the end
			// is placed after the loop.
			int err = adx - ady;
			while (fromX != ep.x || fromY != ep.y) {
				this.placeLetter(fromX, fromY, this.fillValue, false, 0.0f);
				int de = err * 2;
				if (de > -ady) {
					fromX += sx;
					err -= ady;
				}
				if (de < adx) {
					fromY += sy;
					err += adx;
				}
			}
		}

		this.placeLetter(ep.x, ep.y, this.fillValue, false, 0.0f);
	}

	/** Shifts the pending point when the layout mode of a clue bar changes. */
	public final void adjustPendingPoint(int line) {
		GA game = this.game;
		Grid g = game.gameState2;
		Util.Point ap = this.anchorPoint;
		if (ap!=null) {
			boolean isRow = line == 0;
			if (this.isInsideBoard(ap.x, ap.y, isRow, true)) {
				CellSlot cs = game.colorLayers[line];
				if (line == 0) {
					// The anchor shifts by the difference between the largest clue count and this
					// line's; with 5 and 3 it moves 2 cells, the sign set by the layout mode.
					int diff = g.clueSets[line].depth - g.clueSets[line].lines[this.anchorPoint.x].clues.length;
					Util.Point moved = this.anchorPoint;
					moved.y = diff * (cs.layoutMode != 1 ? -1 : 1) + moved.y;
					return;
				}
				int diff = g.clueSets[line].depth - g.clueSets[line].lines[this.anchorPoint.y].clues.length;
				Util.Point moved = this.anchorPoint;
				// For columns the sign also flips with hasPendingInput, matching the mirrored
				// column bar.
				moved.x = diff * ((cs.layoutMode == 1) == game.hasPendingInput ? -1 : 1) + moved.x;
			}
		}
	}

	public final void createView(){
		int level=this.pointerCount;
		GA activity = this.activity;
		BoardView view;
		if(level==0){
			GlBoardView state=new GlBoardView();
			view=state;
			state.frameIndex=-1;
			state.paused=false;
			state.primaryListener= new ModeChangeListener(state, 0);
			state.secondaryListener= new ModeChangeListener(state,1);
			state.game=activity;
			state.context = activity;
			state.animator=this;
			state.handler=new Handler();
			GameGlView glState=new GameGlView(state,activity);
			state.glView=glState;
			state.renderer=new CrosswordRenderer(state);
			EglConfigChooser eglState=new EglConfigChooser();
			eglState.configSpec = new int[]{12324, 0, 12323, 0, 12322, 0, 12321, 0, 12325, 0, 12326, 0, 12344};
			eglState.configValue = new int[1];
			glState.setEGLConfigChooser(eglState);
			glState.setRenderer(state.renderer);
			// Mode 0 redraws only when a render is requested.
			glState.setRenderMode(0);
		}else {view= new PuzzleRenderer(this,activity);}
		this.overlay=view;this.view=this.overlay.getView();this.view.setFocusable(false);
		// -1 is MATCH_PARENT in both directions.
		this.view.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
		this.view.setClickable(true);
		int type = this.pointerCount;
		if(type!=0){
			boolean isNotGL=type==1;
			// Type 1 gets no layer and every other non-zero type a software layer.
			this.view.setLayerType(isNotGL?0:1,null);
		}
		// Index 0 puts the board beneath the container's other children.
		this.container.addView(this.view,0);
		this.overlay.loadGradients();
		this.overlay.loadBackground(this.game.boardState.margins[0]);
	}

	public final void updateTimer(){
		long cur = System.currentTimeMillis();
		long dt = cur-this.lastTouchTime;
		// A clock that steps backwards adds nothing; the time goes to animStartTime while the
		// touch stays on the anchor cell, otherwise to downTime2.
		if(dt>0){
			if(this.anchorCell.isSameAs(this.currentCell))this.animStartTime+=dt;
			else this.downTime2+=dt;
		}
		this.lastTouchTime=cur;
	}

	/** Flood-fills the region connected to the cell at point with targetState. */
	public final boolean floodFill(int targetState, Util.Point point) {
		GA gameActivity = this.game;
		Grid gameState = gameActivity.gameState2;
		if (!gameActivity.animating && gameState.contains(point)) {
			CardState cell = gameState.getCell(point);
			// Filling with the cell's own state is a no-op and returns false.
			if (cell.currentState != targetState) {
				if (cell.isInLoop) {
					this.errorFlag = true;
					return false;
				}
				gameActivity.clearSelection(false);
				int fillState = cell.currentState;
				boolean matchAll = cell.isValidState();
				int pendingX = point.x;
				int pendingY = point.y;
				int startX = pendingX;
				int startY = pendingY;
				if (gameState.rotated) {
					// Rotated boards are filled in raw storage coordinates, so the start point is
					// unrotated first.
					startX = pendingY;
					startY = gameState.height - 1 - pendingX;
				}
				// Cells are packed as x in the low 16 bits and y in the high 16 bits.
				ArrayDeque queue = new ArrayDeque();
				// Packing works only while width and height stay below 65536; x = 3, y = 2 packs
				// to 131075.
				queue.push(startX | startY << 16);
				while (!queue.isEmpty()) {
					int packed = (Integer) queue.pop();
					int x = packed & 65535;
					int y = packed >>> 16;
					// A neighbor at -1 unpacks to 65535 and is rejected here rather than before
					// pushing.
					if (x >= 0 && x<gameState.width && y >= 0 && y<gameState.height ) {
						CardState neighbor = gameState.getCell(x, y);
						// A filled cell takes targetState, which differs from fillState, so in
						// exact-match mode it is not expanded again.
						if (!neighbor.isInLoop && (matchAll ? neighbor.isValidState() : neighbor.currentState==fillState)) {
							neighbor.setState(targetState, false, true);
							if (CardState.snapEnabled) {
								int dx = x - startX;
								int dy = y - startY;
								float dist = (float)Math.sqrt(dy * dy + dx * dx);
								float t = 0.016f;
								if (CardState.snapEnabled) {
									// The delay grows with distance from the start; a cell 3
									// across and 4 down gets 5 × 0.016 = 0.08.
									neighbor.transitionDelay += dist * t;
								}
							}
							queue.push(x-1 | y << 16);
							queue.push(x+1 | y << 16);
							queue.push(x | y-1 << 16);
							queue.push(x | y+1 << 16);
						}
					}
				}
				this.setPendingPoint(point.x, point.y, false, true);
				return true;
			}
		}
		return false;
	}

	public final void updateClipRect(boolean v38,Util.Point cCell) {
		Grid gameState = this.game.gameState2;
		this.updateScrollTarget(v38,false);
		Rect clipRect = this.selectionRect;
		if (clipRect!=null) {
			int modeCheck=this.gestureMode;
			// Only gesture modes 7 and 9 drag a rectangle; the end is clamped onto the displayed
			// board.
			if (modeCheck == 9 || modeCheck == 7) {
				Util.Point endPoint_local = this.endPoint;
				int ec = CommonUtils.clampInt(endPoint_local.x,0,gameState.totalWidth()-1);
				int er = CommonUtils.clampInt(endPoint_local.y,0,gameState.totalHeight()-1);
				Util.Point anchorCell_local = this.anchorCell;
				int ancX = anchorCell_local.x;
				int ancY = anchorCell_local.y;
				if (v38) {
					// Lock the selection to the dominant axis.
					int dxAbs = Math.abs(ec - ancX);
					int dyAbs = Math.abs(er - ancY);
					// On a tie (equal distances) the row is kept.
					if (dxAbs >= dyAbs) {
						er = ancY;
					} else {
						ec = ancX;
					}
				}

				this.selectionRect.left=Math.min(ancX, ec);
				this.selectionRect.top=Math.min(ancY, er);
				this.selectionRect.right=Math.max(ancX, ec);
				this.selectionRect.bottom=Math.max(ancY, er);
				if (cCell !=null) {
					cCell.x=ec;
					cCell.y=er;
				}
			}
		}
	}

	/** Scrolls the board, slowing the movement down close to the scroll limits. */
	public final void scrollBy(float dx,float dy) {
		GA g = this.game;

		// Movement is damped within 30 dp of each limit; at 2× density a slack of 30 px halves the
		// step.
		float edgeFadeDist = g.density * 30f;
		if (dx < 0.0f) {
			float slack = g.savedScrollX + dx - this.boardLeft;
			if (slack < edgeFadeDist) {
				// The 0.1 floor keeps the board moving slowly instead of stopping dead at the
				// edge.
				dx *= Math.max(slack / edgeFadeDist, 0.1f);
			}
		} else if (dx > 0.0f) {
			float x = (float)this.boardRight - g.savedScrollX - dx;
			if (x < edgeFadeDist) {
				dx *= Math.max(x / edgeFadeDist, 0.1f);
			}
		}

		if (dy < 0.0f) {
			float slack = g.savedScrollY + dy - this.boardTop;
			if (slack < edgeFadeDist) {
				dy *= Math.max(slack / edgeFadeDist, 0.1f);
			}
		} else if (dy > 0.0f) {
			float othersizesum = (float)this.boardBottom - g.savedScrollY - dy;
			if (othersizesum < edgeFadeDist) {
				dy *= Math.max(othersizesum / edgeFadeDist, 0.1f);
			}
		}

		g.savedScrollX += dx;
		g.savedScrollY += dy;
		this.updateZoomBounds(false);
	}

  public boolean flingFromTouch;
  public DispatchRunnable onDone;
  public int doneDelay;
  public float offsetY2;
  public int density;
  public boolean animated;
  public boolean readingLayout;
  public int blinkTimer;
  public int fadeTimer;
  public int hintIndex;
  public final int[] neighbors;

  /**
   * Advances every running animation by one frame and returns an OR of flags (1, 2, 4). Each bit
   * is set only while some part is still running, so 0 means every timer and queue checked here
   * has run out.
   */
  public final int advance(int frameMs, int tick) {
    GA game = this.game;
    Grid grid = this.game.gameState2;

    int flags = 0;
    if (game.isGameOver) {
      if (game.isRecording) {
        // The first frame after game over with isRecording set waits 500 ms before the first
        // generation. Later generations come every 160 ms.
        blinkTimer = 500;
        game.isRecording = false;
      } else {
        blinkTimer -= tick;
      }
    }
    // Cellular-automaton step over the wrapped grid; newborn cells take a color from their neighbors.
    // The render tick runs on while the activity is paused: generations pass only while it is resumed.
    if (game.isGameOver && game.resumed) {
      flags |= 4;
      if (blinkTimer <= 0) {
        blinkTimer = 160;

        boolean hasPending = false;
        for (int r = 0; r < grid.height; ++r) {
          for (int c = 0; c < grid.width; ++c) {
            int n = 0;
            // order: NW, N, NE, W, E, SW, S, SE
            int col0 = c > 0 ? c - 1 : grid.width - 1;
            int col2 = c < grid.width - 1 ? c + 1 : 0;
            int y0 = r > 0 ? r - 1 : grid.height - 1;
            int y2 = r < grid.height - 1 ? r + 1 : 0;
            if (grid.getCell(col0, y0).currentState >= 1) {
              neighbors[n++] = grid.getCell(col0, y0).currentState;
            }
            if (grid.getCell(c, y0).currentState >= 1) {
              neighbors[n++] = grid.getCell(c, y0).currentState;
            }
            if (grid.getCell(col2, y0).currentState >= 1) {
              neighbors[n++] = grid.getCell(col2, y0).currentState;
            }
            // Only the first three live neighbors are stored, so neighbors needs at least 3 slots.
            // Counting goes on past three, so n is the full live count.
            if (grid.getCell(col0, r).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.getCell(col0, r).currentState;
              }
              n++;
            }
            if (grid.getCell(col2, r).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.getCell(col2, r).currentState;
              }
              n++;
            }
            if (grid.getCell(col0, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.getCell(col0, y2).currentState;
              }
              n++;
            }
            if (grid.getCell(c, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.getCell(c, y2).currentState;
              }
              n++;
            }
            if (grid.getCell(col2, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.getCell(col2, y2).currentState;
              }
              n++;
            }

            CardState cell = grid.getCell(c, r);
            byte newPending;
            // Fewer than 2 or more than 3 live neighbors gives -1. Two neighbors, or a live cell
            // with three, keeps the cell's state.
            if (n < 2 || n > 3) {
              newPending = -1;
            } else if (n != 3 || cell.currentState >= 1) {
              newPending = cell.currentState;
            } else {
              // A birth takes the color held by at least two of the three neighbors.
              int state1 = neighbors[0];
              int state2 = neighbors[1];
              if (state1 == state2 || state1 == neighbors[2]) {
                newPending = (byte) state1;
              } else if (state2 == neighbors[2]) {
                newPending = (byte) state2;
              } else {
                // With three different colors the choice depends on the cell's position. For
                // example, c = 2, r = 1 and 10 columns gives 12 % 3 = 0, so neighbors[0] is used.
                newPending = (byte) neighbors[(c + r * grid.width) % n];
              }
            }

            // After the swap below, pendingState holds each cell's previous generation. hasPending
            // stays false when the new generation repeats the one before it.
            if (cell.pendingState != newPending) {
              cell.pendingState = newPending;
              hasPending = true;
            }
          }
        }
        boolean changed = false;
        for (CardState cell : grid.cells) {
          byte current = cell.currentState;
          byte pending = cell.pendingState;
          if (current != pending) {
            cell.setState(pending, false, false);
            cell.pendingState = current;
            changed = true;
          }
        }
        // The counter grows only while the pattern still changes and does not simply repeat the
        // generation before last. At lives == 1 it always grows.
        if (changed && (hasPending || game.lives == 1)) {
          ++game.lives;
        }
      }
    }

    // Play queued line moves
    float dt = frameMs * 0.001F;
    if (moveQueue != null) {
      if (!moveQueue.isEmpty()) {
        flingOffset += flingScale * dt;
        for (; ; ) {
          CellBounds bounds = (CellBounds) moveQueue.get(0);
          int totalDist = bounds.width != 0 ? Math.abs(bounds.width) : Math.abs(bounds.height);
          int offset = (int) flingOffset;
          boolean graded = flingFromTouch;
          boolean readOnly = animated;
          int state =
              bounds.width != 0
                  ? (bounds.width < 0 ? -35 : -33)
                  : (bounds.height < 0 ? -39 : -37);

          int col = bounds.x;
          int row = bounds.y;
          int end =
              bounds.width != 0 ? Math.abs(bounds.width) : Math.abs(bounds.height);
          int dir = bounds.width != 0 ? (bounds.width < 0 ? -1 : 1) : 0;
          int rowStep = bounds.width != 0 ? 0 : (bounds.height < 0 ? -1 : 1);
          // flingOffset counts cells revealed so far, and cells up to its floor are reapplied on
          // every frame.
          int limit = Math.min(end, offset);
          for (int i = 0; i < limit; ++i, col += dir, row += rowStep) {
            // Every cell but the last of a move gets state - 1. The final cell gets the direction
            // code itself.
            int state2 = (i < end - 1) ? state - 1 : state;

            CardState cell = grid.getCell(col, row);
            if (!(!graded && cell.currentState != -1 && !cell.isBelowThreshold())) {
              cell.setState(cell.adjustForward(state2), readOnly, false);
            }
          }
          if (offset >= totalDist) {
            moveQueue.remove(0);
            if (moveQueue.isEmpty()) break;
            // Any overshoot carries into the next move. For example, length 5 with offset 7.3
            // starts the next move at 2.3.
            flingOffset -= totalDist;
            flags |= 2;
            continue;
          }
          flags |= 2;
          break;
        }
        if (moveQueue.isEmpty()) {
          moveQueue = null;
          if (onDone != null) {
            if (doneDelay == 0) {
              game.getUiHandler().post(onDone);
            } else {
              game.getUiHandler().postDelayed(onDone, doneDelay);
            }
            // Cleared so the callback is posted only once.
            onDone = null;
          }
        }
      } else {
        // An empty queue drops onDone without posting it.
        moveQueue = null;
        onDone = null;
      }
    }

    // Advance per-cell transitions
    if (CardState.changePending) {
      boolean active = false;
      for (CardState cell : grid.cells) {
        // Every cell is ticked without short-circuiting, so all transitions advance on each frame.
        if (cell.tick(dt)) {
          active = true;
        }
      }
      // cells of the two color groups
      for (int i = 0; i < 2; ++i) {
        CardState[] cells = grid.clueSets[i].cells;
        for (CardState cell : cells) {
          if (cell.tick(dt)) {
            active = true;
          }
        }
      }
      if (active) {
        flags |= 2;
      } else {
        // The static flag is cleared only when no cell in the grid or in either group is still
        // active.
        CardState.changePending = false;
      }
    }

    // Flash timers of the color layers
    CellSlot cs0 = game.colorLayers[0];
    if (cs0.flashMs != 0) {
      cs0.flashMs -= frameMs;
      if (cs0.flashMs < 0) {
        cs0.flashMs = 0;
      }
      if (cs0.flashMs != 0) {
        flags |= 1;
      }
    }
    CellSlot cs1 = game.colorLayers[1];
    if (cs1.flashMs != 0) {
      cs1.flashMs -= frameMs;
      if (cs1.flashMs < 0) {
        cs1.flashMs = 0;
      }
      if (cs1.flashMs != 0) {
        flags |= 1;
      }
    }

    // Zoom and pan animation
    if (game.animState != 0) {
      game.animState -= frameMs;
      if (game.animState < 0) {
        game.animState = 0;
      }
      // A zero duration gives alpha 0 and avoids dividing by zero.
      float alpha = game.animDuration == 0 ? 0.0F : game.animState / (float) game.animDuration;
      game.scale = MathUtil.lerp(game.animStart, game.animStartZoom, alpha);
      if (game.animKeepPan) {
        game.scrollX = MathUtil.lerp(game.animStartX, game.animPrevX, alpha);
        game.scrollY = MathUtil.lerp(game.animStartY, game.animPrevY, alpha);
      }
      boolean wasNew = game.animKeepPan;
      float oldCellSize = cellWidth;
      game.scale = game.clampZoom(game.scale);
      updateScale();
      // Without a pan animation, scroll is rescaled by the cell size change so the view keeps its
      // place. For example, size 40 to 60 turns scrollX 100 into 150.
      if (!wasNew) {
        game.scrollX = game.scrollX * cellWidth / oldCellSize;
        game.scrollY = game.scrollY * cellWidth / oldCellSize;
      }
      if (game.animState != 0) {
        flags |= 1;
      }
    }

    if (density != 0) {
      density -= frameMs;
      if (density < 0) {
        density = 0;
      }
      if (density != 0) {
        flags |= 2;
      }
    }

    // Bounce timer, shortened once when flipped
    if (bounceTimer != 0) {
      bounceTimer -= frameMs;
      // When flipped, the remaining time is cut to 300 ms once it falls to 500 or below. This
      // happens only once.
      if (flipped && bounceTimer <= 500) {
        if (bounceTimer > 300) {
          bounceTimer = 300;
        }
        flipped = false;
      }
      if (bounceTimer < 0) {
        bounceTimer = 0;
      }
      if (bounceTimer != 0) {
        flags |= 1;
      }
    }

    // Shake animation; the last 250 ms fade it out
    if (game.animDurationMs > 0) {
      game.animDurationMs -= frameMs;
      if (game.animDurationMs <= 0) {
        game.animDurationMs = 0;
        game.animOffset = 0.0F;
        game.hintAlpha = 0.0F;
      } else {
        if (game.animDurationMs < 250) {
          // The first frame inside the final 250 ms saves the current offsets. Later frames scale
          // them down linearly, so 125 ms left gives half.
          if (game.animElapsed == 0) {
            game.hintAlpha = game.lastX * game.animDurationMs / 250.0F;
            game.animOffset = game.rotation * game.animDurationMs / 250.0F;
          } else {
            game.animElapsed = 0;
            game.lastX = game.hintAlpha;
            game.rotation = game.animOffset;
          }
        } else {
          game.animElapsed -= frameMs;
          if (game.animElapsed <= 0) {
            // A new jitter target is picked every 36 to 43 ms.
            game.animElapsed = UApp.instance.random.nextInt(8) + 36;
            float amp = game.density * 500.0F * MathUtil.lerp(0.2F, 1.2F, (game.animDurationMs - 250) / 250.0F) * game.animDuration2;
            game.lastX = amp * (0.8F + UApp.instance.random.nextFloat() * 0.2F);
            // The horizontal direction flips on each new target.
            if (game.isShowingMenu) {
              game.lastX = -game.lastX;
            }
            game.isShowingMenu ^= true;
            game.rotation = (2.0F * UApp.instance.random.nextFloat() - 1.0F) * amp * 0.33F;
          }
          // The step is capped at 30 ms so a long frame cannot overshoot the target.
          float step = Math.min(dt, 0.03F);
          game.hintAlpha += game.lastX * step;
          game.animOffset += game.rotation * step;
        }
        if (game.animDurationMs > 0) {
          flags |= 1;
        }
      }
    }

    if (hintIndex != 0) {
      hintIndex -= frameMs;
      if (hintIndex < 0) {
        hintIndex = 0;
      }
      if (hintIndex != 0) {
        flags |= 2;
      }
    }

    if (game.isReadOnly && (game.lastTickTime != 0L || game.elapsedMillis != 0L)) {
      flags |= 2;
    }
    return flags;
  }

  public final void zoomBy(float delta) {
    float oldSize = game.savedScale;
    game.savedScale = game.clampZoom(delta * oldSize);
    // Pan is scaled by the clamped ratio, not by delta. For example, 20 × 2 clamped to 32 scales
    // pan by 1.6.
    game.savedScrollX = game.savedScrollX * game.savedScale / oldSize;
    game.savedScrollY = game.savedScrollY * game.savedScale / oldSize;
    updateZoomBounds(true);
  }

    public long touchDownTime;
    public long touchUpTime;
    public float pulseScale;
    public boolean clickPending;
    public int hintDirX;
    public int cursorIndex;
    public int touchOffsetX;
    public int touchOffsetY;
    public View boardView;
    public int hintY;
    public boolean inputBlocked;
    public int hintX;
    public int hintLeft;
    public int hintTop;
    public int verticalScrollOffset;
    public int scrollY;
    public int activePad;
    public boolean isCompact;
    public boolean animating;
    public boolean dragging;
    public float cursorAlpha;
    public boolean canScrollOnRelease;
    public final GA app;
    public final Util.Point dragEnd = new Util.Point();
    public long lastStepTime;

    /**
     * Advances one frame of scrolling, timers, particles, cursor and highlight state. Bit 0 of the
     * result is set while anything still needs another frame.
     */
    public final int advanceAnimation() {
        int animFlags = 0;
        CellSlot[] layers = app.colorLayers;
        Grid grid = app.gameState2;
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
            CellSlot layer = app.colorLayers[i];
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
            SpriteSpec pt = GA.PARTICLE_TYPES[i];
            float dtPt = pt.timeScale * dtSec;
            // Raising the per-second damping to the scaled time keeps decay independent of frame
            // rate. For example, 0.5 over 0.016 s gives about 0.989 per frame. Zero means no
            // damping at all.
            float damping = pt.damping == 0 ? 1.0f : (float) Math.pow(pt.damping, dtPt);
            boolean isLineStyle = pt.screenSpace;
            float gravity = pt.gravity;
            if (isLineStyle) {
                // Scaled gravity grows with screen density and shrinks as the board view is zoomed
                // in.
                gravity = gravity * app.density / app.scale;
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
                    p.x += p.velocityX * dtPt;
                    p.y += p.velocityY * dtPt;
                    if (damping != 1) {
                        p.velocityX *= damping;
                        p.velocityY *= damping;
                    }
                    p.velocityY += gravity * dtPt;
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
                    updateScroll(!isInitialized && !hasLeftBar);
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
                if (!grid.contains(autoScrollCell.x, autoScrollCell.y)) {
                    // With autoSave on, two header cells per direction are checked, otherwise one.
                    int hintCount = app.twoSidedNumbers ? 2 : 1;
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
                    && grid.contains(currentCell.x, currentCell.y);
        }
        if (isFineMode || density != 0) {
            Util.Point target = dragEnd;
            if (isFineMode) {
                if (this.gestureMode >= 3 || isInitialized || app.cursorModeOn || app.animating) {
                    target.copyFrom(currentCell);
                } else {
                    target.copyFrom(getActiveTarget());
                }
                cursorAlpha = 1;
            } else {
                target.copyFrom(centerPoint);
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

        int[] table = GA.ZOOM_LEVELS;
        allowsRangeSelection = (app.isPortrait() && !app.cursorModeOn && !app.animating && !isFrozen
                && (this.gestureMode == 5 || this.gestureMode == 6 || this.gestureMode == 7
                || this.gestureMode == 8 || this.gestureMode == 9));
        hintX = hintY = gridSize = cellCount = 0;
        boolean dragMode = app.lastNormalTool == 6 && !app.animating && hasSelection && !hasTouch && !inputBlocked
                && (!app.cursorModeOn || isInitialized || hasLeftBar) && !fullscreen;
        if (dragMode) {
            if (grid.contains(anchorCell)) {
                CardState cell = grid.getCell(anchorCell.x, anchorCell.y);
                hintY = countCellsInDirection(1, 0, cell.currentState, false, true, clipBounds);
                Rect rect = clipBounds;
                hintLeft = rect.left;
                hintX = countCellsInDirection(0, 1, cell.currentState, false, true, rect);
                hintTop = rect.top;
            }
        } else if (gestureMode == 5
                && (app.lastNormalTool == 2 || app.lastNormalTool == 4 || isReadOnly
                || (anchorCell.x == endPoint.x || anchorCell.y == endPoint.y)
                && grid.contains(endPoint.x, endPoint.y))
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
                int index = fillValue;
                // Only fill values of 1 or more, -17 to -2, or -29 to -24 get a run count.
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
                    && ((app.hasPendingInput ? lastCol > grid.width : firstCol < 0)
                    || app.hintsShown && layers[1].expanded)) {
                RectF bounds;
                if (invalidated) {
                    boolean isLand = isLandscape;
                    if (isLand) {
                        if (app.hasPendingInput)
                            scaleRect(grid.width + 0.1f - cellScaleX, -cellScaleY - 0.25f,
                                    grid.width + 0.1f, -0.25f);
                        else
                            scaleRect(-0.1f, -cellScaleY - 0.25f, cellScaleX - 0.1f, -0.25f);
                    } else if (app.hasPendingInput)
                        scaleRect(grid.width + 0.25f, -0.1f,
                                grid.width + cellScaleX + 0.25f, cellScaleY - 0.1f);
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
                    float gx = app.hasPendingInput ? grid.width : -grid.getExtraColumns();
                    float gy = -grid.getExtraRows();
                    float gw = app.hasPendingInput ? (grid.width + grid.getExtraColumns()) : 0;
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
                                bounds.left = grid.width * cellWidth + offset;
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
                                        - grid.width * cellWidth, mWidth);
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
        Grid grid = app.gameState2;
        updateScrollTarget(false, false);
        if (gestureMode == 8 && selectionRect != null && bottomBars != null) {
            // The drag offset, end point minus anchor, is added to the block's starting corner.
            selectionRect.left = scrollX + endPoint.x - anchorCell.x;
            selectionRect.top = scrollY + endPoint.y - anchorCell.y;
            selectionRect.right = selectionRect.left + panelRatio - 1;
            selectionRect.bottom = selectionRect.top + lastRow - 1;
            // States are restored from the saved copies first, so earlier previews of the move do
            // not pile up.
            for (int n = 0; n < grid.cellCount; n++) {
                grid.cells[n].copyFrom(rowStates[n]);
            }
            for (int row = 0; row < lastRow; row++) {
                for (int col = 0; col < panelRatio; col++) {
                    int x = selectionRect.left + col;
                    // Cells falling outside the grid are dropped rather than clamped.
                    if (x < 0 || x >= grid.width) continue;
                    int y = selectionRect.top + row;
                    if (y < 0 || y >= grid.height) continue;
                    CardState dest = grid.getCell(x, y);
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

    // Scrolling and handle layout for the game board.
    public int touchStartX;
    public float scaleStart;
    public int touchStartY;
    public float scaleCurrent;
    public int savedScrollX;
    public int savedScrollY;
    public Util.Point touchPoint;
    public final RectF boundsRect = new RectF();
    public final RectF barRect = new RectF();


    /** Smoothly scrolls the board so that 'cells' is visible, with optional fitting. */
    public final void scrollIntoView(Rect cells, boolean fit)
    {
        int h = viewHeight;

        CellSlot[] layers = game.colorLayers;

        // subtract the height of the bottom dialog, if it is shown
        if (game.isReadOnly && (game.hintDialog != null) &&
            (game.hintDialog.container.getVisibility() == View.VISIBLE)) {
            h -= game.hintDialog.container.getHeight();
        }

        // Nothing scrolls before layout, or when the dialog covers the whole height.
        if ((viewWidth > 0) && (h > 0))
        {
            // rect of the cells in view coordinates
            boundsRect.left = cells.left * cellWidth - originX;
            // Cell indices are inclusive, so the far edge is one cell past the last index.
            // Example: columns 2..4 with cellWidth 10 and originX 5 give 15..45.
            boundsRect.right = (cells.right + 1) * cellWidth - originX;
            boundsRect.top = cells.top * cellHeight - originY;
            boundsRect.bottom = (cells.bottom + 1) * cellHeight - originY;

            // initial viewport
            RectF viewportRect = new RectF(0, 0, viewWidth, h);

            // view rect after subtracting sidebars
            if (layers[0].enabled) viewportRect.top = Math.min(layers[0].size, viewportRect.bottom);
            // The side bar sits on the right when hasPendingInput is set, otherwise on the left.
            // The clamps keep viewportRect from inverting when a bar is larger than the view.
            if (layers[1].enabled)
            {
                if (game.hasPendingInput)
                    viewportRect.right = Math.max(viewWidth - layers[1].size, viewportRect.left);
                else
                    viewportRect.left = Math.min(layers[1].size, viewportRect.right);
            }

            // margins to the viewport sides
            float sideMargin = 0, vertMargin = 0;

            // logical margins from the viewport sides
            float fitHorizMargin, fitVertMargin;
            // With fit, the trigger margin equals the applied margin. Without fit, scrolling
            // starts only once cells cross the viewport edge, but it still leaves two cells of
            // room. Both vertical margins are multiples of cellWidth.
            if (fit)
            {
                if (game.isWideLayout())
                {
                    fitHorizMargin = 4 * cellWidth;
                    fitVertMargin = 2 * cellWidth;
                }
                else
                {
                    fitHorizMargin = 2 * cellWidth;
                    fitVertMargin = 4 * cellWidth;
                }
                sideMargin = fitHorizMargin;
                vertMargin = fitVertMargin;
            }
            else
                fitHorizMargin = fitVertMargin = 2 * cellWidth;

            float dx = 0, dy = 0;

            // side margins
            if (boundsRect.left < (viewportRect.left + sideMargin)) // cells sticking out on the left
            {
                // dx is negative here. The clamp stops the shift once the cells' right edge would
                // pass the viewport's right edge. Example: bounds 10..500 with viewport 60..400
                // and a 40 margin gives dx = -90, clamped to max(-90, min(100, 0)) = 0.
                dx = boundsRect.left - viewportRect.left - fitHorizMargin;

                // move no further than the right margin
                dx = Math.max(dx, Math.min(boundsRect.right - viewportRect.right, 0));
            }
            else if (boundsRect.right > (viewportRect.right - sideMargin)) // cells sticking out on the right
            {
                // This mirrors the left case: a positive shift, limited so the cells' left edge
                // stays inside the viewport.
                dx = boundsRect.right - viewportRect.right + fitHorizMargin;

                // move no further than the left margin
                dx = Math.min(dx, Math.max(boundsRect.left - viewportRect.left, 0));
            }

            // vertical adjustments
            if (boundsRect.top < (viewportRect.top + vertMargin)) // cells sticking out on the top
            {
                dy = boundsRect.top - viewportRect.top - fitVertMargin;

                // move no further than the bottom end
                dy = Math.max(dy, Math.min(boundsRect.bottom - viewportRect.bottom, 0));
            }
            else if (boundsRect.bottom > (viewportRect.bottom - vertMargin)) // cells sticking out on the bottom
            {
                dy = boundsRect.bottom - viewportRect.bottom + fitVertMargin;

                // move no further than the top end
                dy = Math.min(dy, Math.max(boundsRect.top - viewportRect.top, 0));
            }

            // Truncation toward zero only decides whether to move at all, so a shift under one
            // pixel on both axes does nothing. The fit path still passes the unrounded dx and dy.
            int idx = (int)dx; // trim fractional coordinates
            int idy = (int)dy;
            if ((idx != 0) || (idy != 0))
            {
                // fitting animates the zoom transform, otherwise the scroller is used
                if (fit) game.animateZoomTo(game.savedZoom, game.scrollX + dx, game.scrollY + dy, 0, true);
                else
                {
                    int x = (int)game.scrollX;
                    int y = (int)game.scrollY;
                    // Scroller offsets are relative to the start, lasting 250 ms.
                    scroller.startScroll(x, y, idx, idy, 250);
                }
            }
        }
    }


    public final void updateHandleRects()
    {
        // reset the handle zones
        hitRect.setEmpty();
        cellRect.setEmpty();
        barRect.setEmpty();
        boardRect.setEmpty();

        Grid g = game.gameState2;
        CellSlot[] layers = game.colorLayers;

        if (layers[0].enabled)
        {
            dragging = (cellIndex == 0) || layers[0].fixed || game.drawMode;

            float h = layers[0].size;

            hitRect.top = originY;
            hitRect.bottom = hitRect.top + h;

            // board width from the number of columns
            float boardRight = g.width * cellWidth;

            int left = originX;

            // bar handle

            if (game.hasPendingInput)
            {
                // This equals max(left, 0). The handle is dragStartX wide, but never extends past
                // the board's right edge.
                hitRect.left = left + Math.max(0, -left);
                hitRect.right = Math.max(Math.min(hitRect.left + game.dragStartX, boardRight), 0);
            }
            else
            {
                // This is min(left + viewWidth, boardRight). The handle ends at the visible or
                // board edge, whichever comes first, and grows leftwards without going below 0.
                hitRect.right = left + Math.min(viewWidth, boardRight - left);
                hitRect.left = Math.max(hitRect.right - Math.min(game.dragStartX, boardRight), 0);
            }

            if (game.boardReady)
            {
                cellRect.set(hitRect);

                // second zone right next to the bar handle
                if (game.hasPendingInput)
                {
                    // The second zone starts one pixel past the handle so the two never share a
                    // pixel.
                    cellRect.left = cellRect.right + 1;
                    cellRect.right = Math.max(Math.min(cellRect.left + game.dragStartX, boardRight), 0);
                }
                else
                {
                    // This mirrors the case above: the second zone ends one pixel before the
                    // handle.
                    cellRect.right = cellRect.left - 1;
                    cellRect.left = Math.max(cellRect.right - Math.min(game.dragStartX, boardRight), 0);
                }
            }
        }

        if (layers[1].enabled)
        {
            dragging4 = (cellIndex == 1) || layers[1].fixed || game.drawMode;

            float w = layers[1].size;

            // prepare the barRect parameters
            if (game.hasPendingInput)
            {
                // The -1 keeps the right edge inside the view's last pixel column.
                barRect.right = originX + viewWidth - 1;
                barRect.left = barRect.right - w;
            }
            else
            {
                barRect.left = originX;
                barRect.right = barRect.left + w;
            }
            float boardHeight = g.height * cellHeight;

            // bar handle must be limited to the visible area on the screen
            barRect.bottom = clampY(boardHeight);
            // The handle's top never rises above layers[0].limitY.
            barRect.top = Math.max(barRect.bottom - Math.min(game.dragStartX, boardHeight), layers[0].limitY);

            // board handle
            if (game.boardReady)
            {
                boardRect.set(barRect);

                // second zone right above the bar handle
                boardRect.bottom = boardRect.top - 1;
                // The second zone is stacked above the bar handle, one pixel apart, under the same
                // height and limitY rules.
                boardRect.top = Math.max(boardRect.bottom - Math.min(game.dragStartX, boardHeight), layers[0].limitY);
            }
        }
    }

    public final void refreshHandles()
    {
        overlay.onRefresh();
    }

    public final void layoutHandleRects()
    {
        // Exactly two layers are read here and in the methods above, so colorLayers needs at least
        // two entries.
        for (int i = 0; i < 2; i++)
        {
            CellSlot layer = game.colorLayers[i];

            // cursor zone
            if (layer.showCursor || (layer.cursorCount != 0))
            {
                float cursorSize = game.dragStartX;
                float cursorMargin = game.sideMargin + 6 * game.density;

                RectF rect = layer.cursorRect;

                // Layer 0 is offset horizontally by the margin and layer 1 vertically. Example:
                // sideMargin 8 at density 2 gives cursorMargin 20.
                float y, x = cursorMargin * ((i == 0) ? 1 : 0);
                if (i == 0)
                {
                    y = 0;
                    if (game.hasPendingInput)
                    {
                        rect.right = viewWidth - x;
                    }
                    else
                    {
                        rect.left = x;
                    }
                }
                else
                {
                    y = cursorMargin;
                    if (game.hasPendingInput)
                    {
                        rect.right = viewWidth;
                    }
                    else
                    {
                        rect.left = 0;
                    }
                }

                // The extra offset applies only on the mirrored side when a right bar is present.
                if (game.hasPendingInput && game.hasRightBar)
                {
                    rect.top = y + game.panelAlpha;
                }
                else
                {
                    rect.top = y;
                }

                rect.bottom = rect.top + cursorSize;

                // Only the anchored edge was set above; the opposite edge follows from the fixed
                // size.
                if (game.hasPendingInput)
                {
                    rect.left = rect.right - cursorSize;
                }
                else
                {
                    rect.right = rect.left + cursorSize;
                }
            }

            if (layer.showHandle)
            {
                float cursorSize = game.dragStartX;
                float cursorMargin = game.sideMargin + 6 * game.density;

                RectF rect = layer.handleRect;

                // The handle sits one cursor size further along the same axis as the cursor zone,
                // so the two do not overlap.
                float y, x = (cursorMargin + cursorSize) * ((i == 0) ? 1 : 0);
                if (i == 0)
                {
                    y = 0;
                    if (game.hasPendingInput)
                    {
                        rect.right = viewWidth - x;
                    }
                    else
                    {
                        rect.left = x;
                    }
                }
                else
                {
                    y = cursorMargin + cursorSize;
                    if (game.hasPendingInput)
                    {
                        rect.right = viewWidth;
                    }
                    else
                    {
                        rect.left = 0;
                    }
                }

                if (game.hasPendingInput && game.hasRightBar)
                {
                    rect.top = y + game.panelAlpha;
                }
                else
                {
                    rect.top = y;
                }

                rect.bottom = rect.top + cursorSize;

                if (game.hasPendingInput)
                {
                    rect.left = rect.right - cursorSize;
                }
                else
                {
                    rect.right = rect.left + cursorSize;
                }
            }
        }
    }

    /** A tap outside the board and its clue bars: the selection is dropped, and the tap is not used. */
    public final boolean handleOutsideTap() {
        clearSelection();
        refreshHud();
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Members GA's hint, tutorial and lockbar code calls but none of the merged pieces defines,
    // written from their callers. The renderer draws from this state; each change asks for a frame.

    /** Cells a hint shows (GA's repair and deduced hints), until highlightUntil. */
    public CellBounds[] highlightedCells;
    public long highlightUntil;
    /** The arrows of the arrows item: CellBounds moves from a clue's leftmost to its rightmost place. */
    public final ArrayList arrows = new ArrayList();
    /** Arrow animation speed in cells per second. */
    public float arrowSpeed = 16.7F;
    public float arrowProgress;
    /** Runs arrowsDoneDelay ms after the arrows finished. */
    public Runnable onArrowsDone;
    public int arrowsDoneDelay;
    /** The tutorial step's blinking (its moves are hitRects, pulsing with isPulsing). */
    public int blinkCount;
    public float blinkPhase;
    /** The last tutorial move was done by the player. */
    public boolean actionDone;
    /** A changed area flashed once. */
    public Rect flashArea;
    /** The hinted area, and the hinted column/row cross. */
    public Rect hintArea;
    public int hintCrossX = -1;
    public int hintCrossY = -1;
    public boolean hintCrossVisible;
    /** Where the two lock bars are (view pixels), for the lockbar hints. */
    public final RectF lockbarFirstRect = new RectF();
    public final RectF lockbarSecondRect = new RectF();

    public final void clearHighlights() {
        highlightedCells = null;
        hintArea = null;
        hintCrossVisible = false;
        hintCrossX = -1;
        hintCrossY = -1;
        refreshHud();
    }

    /** Shows cells; scroll brings them into view, pulse makes them blink. */
    public final void highlightCells(CellBounds[] cells, boolean scroll, boolean pulse, boolean keep, boolean mirror) {
        highlightedCells = cells;
        highlightUntil = 0;
        if ((scroll || pulse) && cells != null) scrollToCells(cells, false, scroll, false, mirror);
        isPulsing = pulse && cells != null;
        refreshHud();
    }

    public final void setHighlightDuration(int millis) {
        highlightUntil = System.currentTimeMillis() + millis;
    }

    public final void addArrow(CellBounds arrow, boolean scroll, boolean animate) {
        arrows.add(arrow);
        arrowProgress = 0.0F;
        if (!animate) arrowProgress = 1.0F;
        refreshHud();
    }

    /** Ends the arrows (their follow-up runs now) and, with all, the other animations. */
    public final void stopAnimations(boolean all) {
        boolean hadArrows = !arrows.isEmpty();
        arrows.clear();
        Runnable done = onArrowsDone;
        onArrowsDone = null;
        if (hadArrows && done != null) done.run();
        if (all) {
            isPulsing = false;
            flashArea = null;
        }
        refreshHud();
    }

    /** Advances the arrows; when they are done their follow-up is posted after arrowsDoneDelay. */
    public final void tickArrows(float seconds) {
        if (arrows.isEmpty()) return;
        int total = 0;
        for (Object o : arrows) {
            CellBounds a = (CellBounds) o;
            total += Math.abs(a.width != 0 ? a.width : a.height);
        }
        arrowProgress += seconds * arrowSpeed / Math.max(1, total);
        if (arrowProgress >= 1.0F) {
            arrows.clear();
            Runnable done = onArrowsDone;
            onArrowsDone = null;
            if (done != null) game.getHandler().postDelayed(done, arrowsDoneDelay);
        }
        refreshHud();
    }

    public final void flashRect(Rect area, boolean mirror) {
        flashArea = area == null ? null : new Rect(area);
        if (mirror && flashArea != null && game.gameState2.mirrored) game.gameState2.mirrorRect(flashArea);
        refreshHud();
    }

    public final void setHintCross(int column, int row) {
        hintCrossX = column;
        hintCrossY = row;
    }

    /** Shows the hinted area; scroll brings it into view. */
    public final void showHintRect(boolean visible, Rect area, boolean scroll, boolean mirror) {
        hintArea = visible && area != null ? new Rect(area) : null;
        if (hintArea != null && scroll) scrollToRect(mirror, hintArea, false, true);
        refreshHud();
    }

    public final void scrollToCell(int x, int y) {
        scrollToRect(false, new Rect(x, y, x, y), false, true);
    }

    /** A tutorial colour layer changed colour. */
    public final void setPanelColor(int index, int color) {
        if (index >= 0 && index < game.colorLayers.length) game.colorLayers[index].color = color;
        overlay.loadColorFilters();
        refreshHud();
    }

    /** The lock bars run along the left and the right edge of the view, a cell wide. */
    public final void updateLockbarRects() {
        float w = Math.max(cellWidth, 24.0F * game.density);
        lockbarFirstRect.set(0, getTopOffset(), w, viewHeight);
        lockbarSecondRect.set(viewWidth - w, getTopOffset(), viewWidth, viewHeight);
    }

    public final boolean isLockbarActive() {
        return game.lockbarEnabled && !crossMode;
    }

    /** false ends the gesture in progress (a change of the board under the finger, e.g. its palette). */
    public final void setTouchEnabled(boolean enabled) {
        if (!enabled) {
            gestureMode = 0;
            activePointerId = -1;
            anchorIndex = -1;
        }
    }
}
