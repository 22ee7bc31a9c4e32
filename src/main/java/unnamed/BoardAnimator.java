package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;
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
    public Util.Point touchCell;
    public boolean locked;
    public float lastX;
    public float touchX;
    public Rect selectionRect;
    public boolean invalidated;
    public float lastY;
    public float touchY;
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
    public BoardEffect effect;
    public boolean touchMoved;
    public int scrollState;
    public boolean multiTouch;
    public boolean panStarted;
    public float downX;
    public int touchCount;
    public float flingScale;
    public float downY;
    public float scrollOffsetX;
    public Util.Point lastDrawCell;
    public float scrollOffsetY;
    public boolean pinching;
    public boolean flinging;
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
    public LineHint[] rowHints;
    public float pulsePhase;
    public int viewWidth;
    public boolean redrawPending;
    public LineHint[] columnHints;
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
    public int toolMode;
    public int fillValue;
    public boolean enabled;
    public boolean autoScroll;
    public int lastFillValue;
    public boolean anchorSet;
    public boolean keepCursor;
    public boolean pendingLayout;
    public boolean scaleLocked;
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
    public final Util.Point focusPoint;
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
        return this.game.gameState2.getRowCount() * cellHeight + result - (this.originY + this.viewHeight);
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
                int clampedCol = CommonUtils.clampInt(col, 0, activeRect.getColumnCount() - 1);
                int clampedRow = CommonUtils.clampInt(row, 0, activeRect.getRowCount() - 1);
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
                int previousSelectedValue = game.currentMode;
                int newSelectedValue;

                if (dx == 1) {
                    newSelectedValue = 15;
                    game.currentMode = 15;
                    this.shiftCode = -33;
                } else if (dx == -1) {
                    newSelectedValue = 16;
                    game.currentMode = 16;
                    this.shiftCode = -35;
                } else if (dy == 1) {
                    newSelectedValue = 17;
                    game.currentMode = 17;
                    this.shiftCode = -37;
                } else if (dy == -1) {
                    newSelectedValue = 18;
                    game.currentMode = 18;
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

        return game.gameState2.getColumnCount() * this.cellWidth + result - (this.originX + this.viewWidth);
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
                this.overlay.invalidate2();
                this.overlay.computeLayout();
            } else if (!shouldDetachView) {
                this.overlay.computeLayout();
            }

            if (this.pointerCount != 0) {
                int treatAsLayer = this.pointerCount == 1 ? 1 : 0;
                // mode 1 uses no layer, other modes a software layer
                this.view.setLayerType(treatAsLayer ^ 1, null);
            }
        } else {
            if (!shouldDetachView) {
                this.overlay.computeLayout();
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

                boolean flipRotateBoard = grid.rating;

                if (flipRotateBoard != rotateBoard) {
                    BoardAnimator drawToolbar = game.drawToolbar;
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
                                BoardAnimator drawToolbar1 = game.drawToolbar;
                                boolean firstLayer = i == 0;
                                Util.Point anchorPoint = drawToolbar1.anchorPoint;
                                if (drawToolbar1.isInsideBoard(anchorPoint.x, anchorPoint.y, firstLayer, true)) {
                                    CellSlot drawCanvas = layers[i];
                                    int savedState = drawCanvas.dockState;
                                    if (savedState != 1) {
                                        drawCanvas.dockState = 1;
                                        game.drawToolbar.adjustPendingPoint(i);
                                        layers[i].dockState = savedState;
                                    }
                                    break;
                                }
                            }
                        }

                        grid.rating = rotateBoard;
                        grid.rotatePoint(game.drawToolbar.anchorPoint);

                        if (game.drawToolbar.anchorPoint != null) {
                            for (int i = 0; i < 2; i++) {
                                BoardAnimator drawToolbar1 = game.drawToolbar;
                                boolean firstLayer = i == 0;
                                Util.Point anchorPoint = drawToolbar1.anchorPoint;
                                if (drawToolbar1.isInsideBoard(anchorPoint.x, anchorPoint.y, firstLayer, true)) {
                                    if (layers[i].dockState != 1) {
                                        game.drawToolbar.adjustPendingPoint(i);
                                    }
                                    break;
                                }
                            }
                        }

                        grid.rotateRect(game.drawToolbar.selectionRect);
                        Rect[] pencilHints = game.drawToolbar.hitRects;
                        if (pencilHints != null) {
                            for (Rect rect : pencilHints) {
                                grid.rotateRect(rect);
                            }
                        }

                        // prevRow and prevCol are remapped with the grid, and -1 stays -1. When
                        // rotating, the new row is height - 1 - old column and the new column is
                        // the old row. For example, height 10 and column 2 give row 7. Undoing the
                        // rotation does the reverse.
                        BoardAnimator toolbar = game.drawToolbar;
                        int oldRow = toolbar.prevRow;
                        int oldCol = toolbar.prevCol;
                        int newRow;
                        if (oldCol == -1) {
                            newRow = -1;
                        } else if (grid.rating) {
                            newRow = grid.height - 1 - oldCol;
                        } else {
                            newRow = oldCol;
                        }
                        toolbar.prevRow = newRow;
                        toolbar.prevCol = oldRow != -1 ? !grid.rating ? grid.height - 1 - oldRow : oldRow : -1;

                        // Every colour list is cleared after each rotation.
                        for (int i = 0; i < game.colorsLists.length; i++) {
                            game.colorsLists[i].clear();
                        }

                        if (!game.isReadOnly && game.rotateButtonShown) {
                            game.clearAllItem.setImageResource(grid.rating
                                    ? com.mimeno.jcross.R.drawable.ic_rotate_back
                                    : com.mimeno.jcross.R.drawable.ic_rotate);
                        }
                    }
                }
            }

            GridLine[] lines = grid.lines;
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

            int boardWidth = (int) (grid.getColumnCount() * this.cellWidth);
            float rowCount = grid.getRowCount();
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
            if (!game.hasPendingInput || game.autoSave) {
                this.boardLeft = (int) (initialLeft - grid.getExtraColumns() * this.cellWidth);
            }

            if (game.hasPendingInput || game.autoSave) {
                float rightEdge = this.boardRight;
                this.boardRight = (int) (grid.getExtraColumns() * this.cellWidth + rightEdge);
            }

            this.boardTop = (int) (this.boardTop - grid.getExtraRows() * this.cellHeight);
            if (game.autoSave) {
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
            this.cellIndex = this.boardLeft;
            this.maxX = this.boardRight;
            int topBound = this.lastIndex = this.boardTop;
            this.bottomBound = bottomValue;

            // The copies made above are tightened so that a docked layer does not hide the first
            // row or column.
            CellSlot slotH = layers[0];
            if (slotH.docked) {
                this.lastIndex = Math.max(topBound, (int) (-slotH.dragOffsetY + this.viewHeight / 2));
            }

            CellSlot slotW = layers[1];
            if (slotW.docked) {
                if (game.hasPendingInput) {
                    this.maxX = Math.min(this.maxX, (int) (boardWidth + slotW.dragOffsetY - this.viewWidth / 2));
                } else {
                    this.cellIndex = Math.max(this.cellIndex, (int) (-slotW.dragOffsetY + this.viewWidth / 2));
                }
            }

            if (!this.dragging3) {
                // A refit is needed when the size, the pending-input side or the rotation changed
                // since the last fit. The first layout, when the stored size is still 0, records
                // the values without marking an edit.
                if (this.cellIndexX != this.viewWidth || this.lastHeight != this.viewHeight
                        || this.enabled != game.hasPendingInput || this.anchorSet != grid.rating) {
                    if (isDropTarget() && this.cellIndexX != 0 && this.lastHeight != 0) {
                        this.isEditing = true;
                        this.fitToScreen = game.autoSave && this.isDragging;
                    }
                    this.cellIndexX = this.viewWidth;
                    this.lastHeight = this.viewHeight;
                    this.enabled = game.hasPendingInput;
                    this.anchorSet = grid.rating;
                }

                if (this.isEditing) {
                    this.isEditing = false;
                    this.dragging3 = true;
                    if (this.dirty) {
                        // While dirty, a fit adds 1.26 cells of padding instead of 1.
                        extraCells = 1.26F;
                    }

                    int columns = grid.getColumnCount();
                    // A fit measures the board at 50 units per cell. For example, a 10 × 10 grid
                    // with 1 cell of padding gives 550 × 550. A 1100 × 1650 view then gets scale
                    // min(2, 3) = 2.
                    float fitWidth = (grid.getExtraColumns() + columns + extraCells) * 50.0F;
                    int rows = grid.getRowCount();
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
                    if (game.autoSave && !this.fitToScreen) {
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
                if (!anchorCell.sameAs(currentCell) && this.downTime2 > this.animStartTime) {
                    return this.currentCell;
                }
                return this.anchorCell;
            }
        }
        return null;
    }
}
