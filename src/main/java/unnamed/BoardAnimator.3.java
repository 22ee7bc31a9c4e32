package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util;

public final class BoardAnimator {
    public boolean touchActive;
    public boolean hasAnimation;
    public int minScrollX;
    public int lastAxis;
    public float snapX;
    public int minScrollY;
    public int lastLine;
    public float snapRight;
    public int maxScrollX;
    public long downTime;
    public float pivotY;
    public int maxScrollY;
    public float pivotY2;
    public boolean layoutPending;
    public Util.Point selectionPoint;
    public int touchSlop;
    public Util.Point savedSelectionPoint;
    public float cellSize;
    public Rect selectionRect;
    public Rect savedSelectionRect;
    public float minCellSize;
    public Rect[] hitRects;
    public boolean isAnimating;
    public boolean hasHitRects;
    public boolean hintsVisible;
    public boolean flipped;
    public float touchX;
    public float touchY;
    public float downX;
    public float downY;
    public int fillValue;
    public boolean pinching;
    public boolean panning;
    public int selectedCount;
    public boolean longPressed;
    public int anchorColumn;
    public boolean moved;
    public int anchorRow;
    public GameView gameView;
    public int activeCol;
    public float centerX;
    public View view;
    public int pendingDirection;
    public float centerY;
    public boolean isFocusedFlag;
    public int pendingReverse;
    public boolean attached;
    public boolean barScrollLocked;
    public int pointerId;
    public float lastTouchX;
    public float cellWidth;
    public boolean scrolling;
    public int pointerCount;
    public float cellHeight;
    public float handleSize;
    public float startCellSize;
    public int downCellX;
    public float lastTouchY;
    public float startSpan;
    public boolean cacheInvalid;
    public int viewWidth;
    public int viewHeight;
    public boolean isReadOnly;
    public int downCellY;
    public boolean horizontalHandleFlipped;
    public int marginX;
    public int marginY;
    public boolean verticalHandleFlipped;
    public int tapCount;
    public boolean hasBounds;
    public int touchMode;
    public boolean handleActive;
    public boolean edgeScrollActive;
    public int edgeScrollX;
    public boolean errorFlag;
    public int longPressTimeout;
    public int edgeScrollY;
    public Util.Point touchCell;
    public Util.Point currentCell;
    public VelocityTracker velocityTracker;
    public boolean multiTouch;
    public boolean zoomed;
    public int bounceTimer;
    public int dragThreshold;
    public boolean closeOnRelease;
    public final GA game;
    public final RectF clipBounds;
    public final RectF boardBounds;
    public int cellCount2;
    public int cellIndex;
    public int gestureMode;
    public final DelayedScrollRunnable snapRunnable;
    public final GA activity;
    public final ViewGroup container;
    public int selectionStyle;
    public final float flingMaxVelocity;
    public final Scroller scroller;

    public final void scrollToRect(boolean winner, Rect outer, boolean closeOnRelease, boolean scrollIntoView) {
        clearSelection(false);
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
        clearSelection(false);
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
                // An all-zero rect means nothing has been collected yet
                if (outer.left == 0 && outer.right == 0 &&
                        outer.top == 0 && outer.bottom == 0) { outer.set(outer2); }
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

             GridLine gridLine = grid.getLine(dimension);
             Cell cell = gridLine.getCell(grid, dimension, lineIndex);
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
             if (!(!direction && layer.side != 1 ? !countFromEnd : countFromEnd)) position = gridLine.clueDepth - maxIndex + position;

             if (countFromStart)
                 position -= (firstAxis ? grid.getHeight() : grid.getWidth()) + gridLine.clueDepth;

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
                     ItemArray items = cell.items;
                     if (items != null) {
                         int idx = maxIndex + position;
                         CellItem[] cellItems = (CellItem[]) items.data;
                         boolean mirrored = grid.mirrored;
                         // On a mirrored grid, second-axis clue items are stored in reverse order,
                         // so the index is flipped.
                         CellItem item = cellItems[mirrored && dimension == 1 ? cellItems.length - 1 - idx : idx];
                         CellInfo info = item.info;
                         if (info != null) {
                             Rect cellBoundsRect;
                             if (dimension == 0) {
                                 Span span = item.info.span;
                                 cellBoundsRect = new Rect(lineIndex, span.start, lineIndex, span.end);
                             } else {
                                // Mirroring swaps the span ends, so the left and right stay
                                // ordered: with 10 columns, span 2..4 becomes left 5, right 7.
                                int a2 = mirrored ? grid.columnCount - 1 - info.span.start : info.span.end;
                                Span span = info.span;
                                int b2 = mirrored ? grid.columnCount - 1 - span.end : span.start;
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
                         clearSelection(false); // Start of session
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
                             ClueEntry entry = cell.getEntry(grid, pendingDirection, maxIndex + i);
                             selectedCount += entry.length;
                             if (i > min) {
                                 // Neighbouring clues of the same color are separated by one more cell
                                 if (entry.color == cell.getEntry(grid, pendingDirection, maxIndex + i - 1).color) {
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
                             if (isRepeatTap(1, lineIndex, position)) {
                                 ga.handleKeyPress(cell.getEntry(grid, dimension, maxIndex + position).color, false, false);
                                 ga.highlightIndex = 0;
                             } else {
                                 ga.highlightIndex = 1;
                                 ga.startTime = System.currentTimeMillis();
                                 ga.lastClueIndex = lineIndex;
                                 ga.blankCount = position;
                             }
                         }
                     } else {
                         ga.handleKeyPress(cell.getEntry(grid, dimension, maxIndex + position).color, ga.lastNormalTool == 8, false);
                     }
                 }

                 // Suggestion-triggered calls stop here, before the clue hint state is touched.
                 if (allowSuggestionTrigger) return finishedCheckRange;

                 if (delayRedraw && canMove()) {
                     return false;
                 }

                 CardState hintState = gridLine.getClue(grid, dimension, lineIndex, position);
                 // An invalid clue sets errorFlag, which updateMode reports after fillLineTo.
                 if (hintState.invalid) {
                     errorFlag = true;
                     return false;
                 }

                 // Outside mode 6 the fill value toggles from this clue's state. In mode 6 the
                 // earlier value is kept, so every clue touched in the drag gets the same value.
                 if (gestureMode != 6)
                     fillValue = hintState.state == 0 ? -1 : 0;

                 hintState.apply(fillValue, false, true);

                 validMove = true;
             } else {
                 // Taps outside the clue range send colour 0, and only when allowBlankTap is set.
                 if (updateGrid && ga.allowBlankTap) {
                     int difficulty = ga.difficulty2;
                     if (difficulty != (isRangeMove ? 3 : 1) && ga.lastNormalTool != 8) {
                         if (difficulty == 2) {
                             if (isRepeatTap(1, lineIndex, position)) {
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
            int viewLeftGrid = (int) (ga.baseScrollX - viewWidth / 2);
            int viewTopGrid = (int) (ga.baseScrollY - viewHeight / 2);
            // Pixels per cell at the base zoom; the bounds below are in cells and get multiplied
            // by this.
            float stepGrid = ga.fontScale * 50.0F;

            float density = ga.density;
            // The catch margin is 10 dp, or 12 dp if a snap was active before, so a snapped edge
            // needs a larger move to release: at density 2 that is 20 px, or 24 px.
            float winner = 10.0F * density;
            if (stateChange)
                winner += density * 2.0F;

            // Grid bounds including the clue areas
            float boundLeft = (ga.hasPendingInput && !ga.autoSave ? 0 : -grid.getLeftDepth()) - 0.5F;
            float boundRight = grid.getWidth() + (ga.hasPendingInput && !ga.autoSave ? grid.getLeftDepth() : 0) + 0.5F;
            float boundTop = -grid.getTopDepth() - 0.5F;
            float boundBottom = grid.getHeight() + 0.5F;

            boolean hasRoundedEnd = ga.autoSave;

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
                    int width = grid.getWidth();
                    float endH = grid.getLeftDepth() + width + 0.5F;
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
                    int height = grid.getHeight();
                    float endV = grid.getTopDepth() + height + 0.5F;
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
            winner7 = ga.fontScale;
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
            ga.scrollX = ga.baseScrollX;
        }
        if (hasAnimation) {
            float height = viewHeight;
            float top = pivotY;
            float ch = cellHeight;
            ga.scrollY = ((pivotY2 - top) * ch - height) * 0.5F + (top * ch + height * 0.5F);
            return;
        }
        ga.scrollY = ga.baseScrollY;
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
                clearSelection(false);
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
        if (ag.autoCenter) {
            float halfWidth = viewWidth * 0.5F;
            boolean rightHanded = ag.hasPendingInput;
            float size = handleSize;
            // The focus point sits half a handle off centre, toward the side chosen by
            // hasPendingInput.
            centerX = (rightHanded ? size : -size) * 0.5F + halfWidth;
            centerY = viewHeight * 0.5F - size * 0.5F;
            clampScroll(true);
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

                    BoardAnimator animator = ag.boardAnimator;
                    float oldCellSize = animator.cellSize;
                    GA ga2 = animator.game;
                    ga2.scale = ga2.clampZoom(ga2.scale);

                    animator.updateScale();
                    // Keep the point under the pointer in place while zooming
                    float gestureCenterX = x - animator.viewWidth / 2;
                    float gestureCenterY = y - animator.viewHeight / 2;
                    float anchorX = ga2.scrollX + gestureCenterX;
                    float newCellSize = animator.cellSize;
                    // The extra terms cancel, leaving (scroll + offset) * new / old - offset:
                    // scroll 100, offset 50, cell size 40 to 44 gives 115.
                    ga2.scrollX = anchorX * newCellSize / oldCellSize - gestureCenterX
                            + gestureCenterX - gestureCenterX;
                    ga2.scrollY = (ga2.scrollY + gestureCenterY) * newCellSize / oldCellSize
                            - gestureCenterY + gestureCenterY - gestureCenterY;

                    animator.layoutBoard();

                    animator.refreshHud();

                    ag.checkAutoAction(false);
                }

            }
            return true;
        }
        return false;
    }

    public final void updateEdgeFlags() {
        edgeScrollX = 0;
        edgeScrollY = 0;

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
        if ((handleActive ? rightHanded && layers[1].shown && !horizontalHandleFlipped ? centerX : Math.max(centerX, touchX) : touchX) > bound1) {
            // Edge scrolling needs at least one cell left to reveal, and either scrolling already
            // active or the touched cell past the current one in that direction.
            if (getRightOffset() >= 1.0F && (edgeScrollActive || touchCell.x > currentCell.x)) {
                edgeScrollX = 1;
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
            if ((handleActive ? !rightHanded2 && layers[1].shown && horizontalHandleFlipped ? centerX : Math.min(centerX, touchX) : touchX) < bound2
                    && getLeftOffset() >= 1.0F && (edgeScrollActive || touchCell.x < currentCell.x)) {
                edgeScrollX = -1;
            }
        }

        float bound3 = viewHeight - ga.dragStartY;
        if ((handleActive ? Math.max(centerY, touchY) : touchY) > bound3) {
            if (getBottomOffset() >= 1.0F && (edgeScrollActive || touchCell.y > currentCell.y)) {
                edgeScrollY = 1;
            }
        } else {
            float margin = ga.dragStartY;
            final CellSlot cellSlot = layers[0];
            boolean shown = cellSlot.shown;
            float bound4 = shown ? margin + cellSlot.thickness : margin;
            if ((handleActive ? shown && verticalHandleFlipped ? centerY : Math.min(centerY, touchY) : touchY) < bound4
                    && getTopOffset() >= 1.0F && (edgeScrollActive || touchCell.y < currentCell.y)) {
                edgeScrollY = -1;
            }
        }

        boolean b = edgeScrollX != 0 || edgeScrollY != 0;
        if (edgeScrollActive) {
            if (b) {
                refreshHud();
                return;
            }
        } else {
            // Edge scrolling starts only after the touch has stayed near the edge for a while
            final DelayedScrollRunnable gb = snapRunnable;
            // hasBounds marks a pending delayed start, so the runnable is posted once and removed
            // again when the touch leaves the edge.
            if (b && !hasBounds) {
                ga.getUiHandler().postDelayed(gb, 400L);
                hasBounds = true;
                return;
            }
            if (!b && hasBounds) {
                ga.getUiHandler().removeCallbacks(gb);
                hasBounds = false;
            }
        }
    }
}
