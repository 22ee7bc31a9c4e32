package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.Scroller;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util;

// Scrolling and handle layout for the game board.
public final class BoardAnimator
{
    public int activeCol;
    public boolean dragging;
    public boolean dragging4;
    public BoardView overlay;
    public boolean animating;
    public int touchStartX;
    public float scaleStart;
    public float cellWidth;
    public int touchStartY;
    public float cellHeight;
    public float baseScale;
    public int pointerId;
    public float scaleCurrent;
    public float minScale;
    public int viewWidth;
    public int viewHeight;
    public int savedScrollX;
    public int savedScrollY;
    public int originX;
    public int originY;
    public boolean dirty;
    public boolean dragMode;
    public Util.Point touchPoint;
    public boolean isFlinging;
    public final GA game;
    public final RectF boundsRect;
    public final RectF hitRect;
    public final RectF cellRect;
    public final RectF barRect;
    public final RectF boardRect;
    public int cellIndex;
    public final Util.Point lastTouch;
    public int hintY;
    public final Scroller scroller;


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
                if (fit) game.animateZoomTo(game.userScale, game.scrollX + dx, game.scrollY + dy, 0, true);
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
            float boardRight = g.getColumnCount() * cellWidth;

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
            float boardHeight = g.getRowCount() * cellHeight;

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
        overlay.refresh();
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
}
