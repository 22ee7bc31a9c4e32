package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.mimeno.jcross.GA;
import java.util.ArrayList;
import javax.microedition.khronos.opengles.GL10;

public final class CrosswordRenderer implements GLSurfaceView.Renderer {

    // region Field declarations

    public int entryCount;
    public float scaleFactor;
    public volatile boolean isRendering;
    /**
     * Set when pendingBoard holds a newer snapshot. Cleared by the swap in onDrawFrame.
     */
    public volatile boolean isReady;
    public volatile boolean cacheReset;
    public float offsetX;
    public float offsetY;
    public float cellWidth;
    public GlBitmapTexture backSheet;
    public float cellHeight;
    public int activeCount;
    public boolean fadeEnabled;
    public boolean blendEnabled;
    public int firstCol;
    public int firstRow;
    public int lastCol;
    public int lastRow;
    public float animationProgress;
    public final AppState config;
    /**
     * Guards the exchange of board and pendingBoard.
     */
    public final Object bufferLock;
    public final Object lock;
    public final AnimatorPair boardPainter;
    public final AnimatorPair frameTimer;
    public final GlBitmapTexture cellsTexture;
    public final GlBitmapTexture cursorNormalTexture;
    public final GlBitmapTexture borderPainter;
    public final GlBitmapTexture contentBounds;
    public final GlBitmapTexture barBounds;
    public final GlBitmapTexture lineTexture;
    public final GlBitmapTexture borderTexture;
    public final GlBitmapTexture alignBarTexture;
    public final GlBitmapTexture alignBarVertTexture;
    public final GlBitmapTexture bgTexture;
    public final GlBitmapTexture cursorTexture;
    public final Pen headerScroll;
    public final Pen boldTextTexture;
    public Pen activeScroll;
    /**
     * Holds at least three entries. Index 0 is used for scrolling clues and 1 and 2 for the sticky
     * bands.
     */
    public final ScaledPosition[] cellRenderers;
    public final ColorPalette batch;
    public final RectDrawer bufferHolder;
    public final QuadBatch drawBatch;
    public final CrossMarkPainter crossBatch;
    /**
     * Only the first entryCount items are drawn each frame.
     */
    public final ArrayList pendingDraws;
    public int lastLayout;
    /** Snapshot drawn on screen. */
    public volatile BoardSnapshot board;
    /** Snapshot swapped in on the next frame once it is ready. */
    public volatile BoardSnapshot pendingBoard;
    public final RectF cellRect;
    public final RectF bitmapRect;
    public final RectF dirtyRect;
    public final RectF arrowRect;
    public final RectF markRect;
    public final RectF hitRect;
    public final float density;

    // endregion

    // region Overrides

    @Override
    public final void onDrawFrame(GL10 gl) {
        if (config.view == null) return;

        // While isRendering is off, wait 50 ms once and check again. If it is still off, clear the
        // screen and request another frame, so the loop keeps polling until rendering is switched
        // on. An interrupt during the wait is ignored.
        if (!isRendering) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            if (!isRendering) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                config.requestRender();
                return;
            }
        }

        // swap board and pending board, then mark as no longer ready
        if (isReady) synchronized (bufferLock) {
            // The producer fills pendingBoard and then sets isReady. Swapping under bufferLock
            // hands this thread the fresh snapshot and gives the old one back to be refilled.
            // isReady is cleared inside the lock so a snapshot is never taken twice.
            BoardSnapshot t = pendingBoard;
            pendingBoard = board;
            board = t;
            isReady = false;
        }

        if (board.viewWidth > 0 && board.viewHeight > 0) {
            float w = board.cellWidth;
            float h = board.cellHeight;

            // offsetX/offsetY and cellWidth/cellHeight are per-pass state. The sticky clue passes
            // overwrite them, so every frame starts from the plain grid metrics.
            offsetX = 0;
            offsetY = 0;
            cellWidth = w;
            cellHeight = h;

            // Reload the puzzle texture only when the layout version differs from the last one
            // loaded.
            if (lastLayout != config.layoutVersion) loadPuzzleTexture(gl, true);
            updateCellBitmap(gl);

            // A cleared cacheReset makes the three cell renderers reset their counters once. The
            // flag is then set again.
            if (!cacheReset) {
                ScaledPosition[] renderers = cellRenderers;
                for (int i = 0; i < 3; i++) {
                    ScaledPosition renderer = renderers[i];
                    renderer.target.counters[0] = 0;
                    renderer.offsetY = 0;
                }
                cacheReset = true;
            }

            // view set to screen
            gl.glViewport(0, 0, config.width, config.height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Passing bottom = height and top = 0 flips Y. The origin is then the top-left corner
            // and y grows downward, as in Android view coordinates, so pixel rectangles can be
            // used unchanged.
            GLU.gluOrtho2D(gl, 0, config.width, config.height, 0);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            GlShapeRenderer.begin(gl);
            // The background is drawn opaque.
            gl.glDisable(GL10.GL_BLEND);

            // zoom 2 gives 1.2. board.zoom is a divisor in the parallax below, so it must not be
            // 0.
            float activeZoom = board.zoom * 0.1f + 1;
            float activeDensity = board.patternScale * scaleFactor * activeZoom;

            // background pattern offsets follow the scroll position with parallax
            float parallax = activeDensity / board.zoom * 0.05f;
            // The pattern origin moves with the view center scaled by parallax. Example:
            // activeDensity 1.2 and zoom 2 give parallax 0.03. viewWidth 1000 and scrollX 200 then
            // give (500+200)*0.03-500 = -479.
            float scaledOffsetX = (board.viewWidth * 0.5f + board.scrollX) * parallax - board.viewWidth * 0.5f;
            float scaledOffsetY = (board.viewHeight * 0.5f + board.scrollY) * parallax - board.viewHeight * 0.5f;

            int borderColor = board.dimmed ? 0xFF888888 : 0xFFFFFFFF;
            boardPainter.drawBackground(gl, 0, 0, config.width, config.height,
                    activeDensity,
                    board.dimmed, borderColor,
                    scaledOffsetX, scaledOffsetY);

            // translate for scrolling
            gl.glTranslatef(-board.scrollX, -board.scrollY, 0);

            // region calculate drawing bounds

            int boundLeftCursor = board.mirrored ? 0 : -board.rowClueWidth;
            // Bounds are in cells. The grid covers 0..columns by 0..rows. Column clues sit at
            // negative rows. Row clues sit at negative columns, or past the last column when
            // mirrored. These coordinates apply after the scroll translation.
            int boundRightCursor = board.mirrored ? board.columns + board.rowClueWidth : board.columns;
            int boundTopCursor = -board.columnClueHeight;
            int boundBottomCursor = board.rows;

            // cluesBothSides adds a second row-clue band on the opposite side and a column-clue
            // band below the grid.
            if (board.cluesBothSides) {
                if (board.mirrored) boundLeftCursor -= board.rowClueWidth;
                else boundRightCursor += board.rowClueWidth;
                boundBottomCursor += board.columnClueHeight;
            }

            blendEnabled = board.colored || board.boardColor == -1 || board.fillColor == 0xFF181818;

            // A colored puzzle with a board color other than -1 gets a white paper under the grid
            // itself.
            boolean usePositioning = board.colored && board.boardColor != -1;
            // The paper reaches 0.6 cells past the grid and clues on every side.
            setRectBounds(
                    boundLeftCursor - 0.6f,
                    boundTopCursor - 0.6f,
                    boundRightCursor + 0.6f,
                    boundBottomCursor + 0.6f);

            // endregion

            // region draw background and grid texture

            float left = cellRect.left;
            // These keep the paper origin with its margin. cellRect is reused below, and the
            // preview paper is aligned to this origin.
            float top = cellRect.top;

            frameTimer.drawPaper(gl, cellRect, board.paper, board.boardColor, 0, 0);

            // bitmapRect keeps the outer paper rectangle for the drop shadow, since usePositioning
            // overwrites cellRect.
            bitmapRect.set(cellRect);

            if (usePositioning) {
                setRectBounds(0, 0, board.columns, board.rows);
                frameTimer.drawPaper(gl, cellRect, board.paper, 0xFFFFFFFF, 0, 0);
            }

            // Everything after the background uses normal alpha blending unless a step switches it
            // and switches it back.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // render dropshadow at grid texture edges
            GlShapeRenderer.drawBorder(gl, bitmapRect, board.cellWidth * 0.025f, 0x80404040);

            // visible cell range
            int minCol = (int) (board.scrollX / board.cellWidth);
            int minRow = (int) (board.scrollY / board.cellHeight);
            int startCol = Math.max(0, minCol);
            int startRow = Math.max(0, minRow);
            // The +1 keeps a partly visible last cell. Example: scrollX 100, viewWidth 500 and
            // cellWidth 40 give 600 / 40 = 15, so the limit is 16. It is then clamped to
            // 0..columns.
            int rightLimit = (int) ((board.scrollX + board.viewWidth) / board.cellWidth) + 1;
            int bottomLimit = (int) ((board.scrollY + board.viewHeight) / board.cellHeight) + 1;
            int limitRight = Math.max(0, Math.min(board.columns, rightLimit));
            int limitBottom = Math.max(0, Math.min(board.rows, bottomLimit));

            // Columns hidden under slots[1].overlap pixels are skipped at the start, or at the end
            // when mirrored (lastCol). Example: overlap 85 and cellWidth 40 skip 2 columns.
            // slots[0].overlap does the same for the first rows.
            firstCol = Math.max(0, Math.min(startCol
                    + (board.mirrored ? 0 : (int) (board.slots[1].overlap / board.cellWidth)), limitRight));
            firstRow = Math.max(0, Math.min(startRow
                    + (int) (board.slots[0].overlap / board.cellHeight), limitBottom));
            lastCol = board.mirrored ? Math.max(0, Math.min(limitRight
                    - (int) (board.slots[1].overlap / board.cellWidth), limitRight)) : limitRight;
            lastRow = limitBottom;

            // A cast to int truncates toward zero, so a negative scroll gives minCol 0 instead of
            // -1. Example: scrollX -30 and cellWidth 40 give -0.75, which becomes 0, so clipCol is
            // -1. The clue loops test against clipCol so that the partly shown cell just before
            // the grid is still drawn.
            int clipCol = board.scrollX < 0 ? minCol - 1 : minCol;
            int clipRow = board.scrollY < 0 ? minRow - 1 : minRow;

            if (board.showBackground) {
                updateOverlayTexture(gl);

                if (backSheet != null) {
                    if (board.backgroundAlpha > 0) {
                        // backgroundAlpha is shifted into the alpha byte of a white tint, so it
                        // must stay within 0..255. Example: 128 gives 0x80FFFFFF.
                        int color = board.backgroundAlpha << 24 | 0xFFFFFF;

                        setRectBounds(0, 0, board.columns, board.rows);

                        if (board.backgroundFit == 0) {
                            // crop the image to the aspect ratio of the grid
                            GlBitmapTexture sheet = backSheet;
                            // Crop the center of the image to the grid's aspect. Example: a
                            // 200x100 sheet gives aspect 0.5. A 400x400 grid gives fitWidth 800,
                            // so part 0.5 and u runs 0.25..0.75. A 400x100 grid gives part
                            // 100/(0.5*400) = 0.5 and v runs 0.25..0.75.
                            float aspect = (float) sheet.height / sheet.width;
                            float rectLeft = cellRect.left;
                            float width = cellRect.right - rectLeft;
                            float rectTop = cellRect.top;
                            float height = cellRect.bottom - rectTop;
                            float fitWidth = height / aspect;

                            float texLeft;
                            float texTop;
                            float texRight;
                            float texBottom;

                            if (width < fitWidth) {
                                float part = width / fitWidth;
                                texLeft = (1 - part) * 0.5f;
                                texRight = (part + 1) * 0.5f;
                                texTop = 0;
                                texBottom = 1;
                            } else {
                                float part = height / (aspect * width);
                                texLeft = 0;
                                texRight = 1;
                                texTop = (1 - part) * 0.5f;
                                texBottom = (part + 1) * 0.5f;
                            }

                            sheet.drawRegion(gl, rectLeft, rectTop, width, height,
                                    texLeft, texTop, texRight, texBottom, color);
                        } else {
                            GA.fitRectAspect(cellRect, board.backgroundFit, backSheet.width, backSheet.height);
                            backSheet.drawTinted(gl, cellRect, color);
                        }
                        // Once an image is drawn, cells use the normal alpha blend instead of the
                        // multiply mode.
                        blendEnabled = false;
                    }

                    // fadeEnabled is set only when a background sheet exists and cellAlpha is
                    // below 255. It is cleared again after the grid cells.
                    fadeEnabled = board.cellAlpha != 255;
                }
            }

            // endregion

            // region draw puzzle

            drawSplitLayers(gl,
                    firstCol, lastCol, firstRow, lastRow,
                    true, true, false, false, false, false,
                    -1, -1, -1, -1,
                    false, false, false, false, 0);

            setRectBounds(boundLeftCursor, boundTopCursor, boundRightCursor, boundBottomCursor);
            GlShapeRenderer.drawBorder(gl, cellRect, board.cellWidth * 0.08f, board.lineColor);

            // This batch is made active for the cell loop, then flushed and detached after it.
            RectDrawer drawer = bufferHolder;
            ColorPalette palette = batch;
            drawer.active = palette;
            palette.texture = drawer.textures[0];
            palette.enabled = true;
            palette.inverted = false;
            palette.count = 0;

            // The source factor GL_DST_COLOR makes cells darken the paper or background instead of
            // covering it. The normal alpha blend is restored after the cell loop.
            if (blendEnabled) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);

            for (int row = firstRow; row < lastRow; row++) {
                for (int col = firstCol; col < lastCol; col++) {
                    CardState cell = board.cellAt(col, row);

                    // cells inside the selection show the preview value
                    if (board.selectionActive && col >= board.selectionLeft && col <= board.selectionRight
                            && row >= board.selectionTop && row <= board.selectionBottom && !cell.locked) {
                        // Locked cells never show the preview. With colorFilter, only cells whose
                        // color is -1 or the active color, or blank cells, show it.
                        if (!board.colorFilter) {
                            drawCellCode(gl, board.previewAt(col, row), col, row, 255, 0);
                            continue;
                        }
                        byte color = cell.color;
                        if (color == -1 || color == board.activeColor || cell.isBlank()) {
                            drawCellCode(gl, board.previewAt(col, row), col, row, 255, 0);
                            continue;
                        }
                    }

                    drawCellState(gl, cell, col, row);
                }
            }
            drawer = bufferHolder;
            drawer.active.flush(gl);
            drawer.active = null;

            if (blendEnabled) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            fadeEnabled = false;
            blendEnabled = true;

            // Only the first entryCount items of pendingDraws are drawn. The count, not the list,
            // is reset each frame.
            if (entryCount > 0) {
                for (int i = 0; i < entryCount; i++)
                    drawToggleIcon(gl, (ButtonState) pendingDraws.get(i));
                entryCount = 0;
            }

            // region bars

            CellSlot bar = board.slots[0];
            int cap;
            // A bar is a third of a cell, at least 8 dp. Example: cellHeight 60 and density 2 give
            // max(19.8, 16) = 19.8.
            float size = Math.max(cellHeight * 0.33f, density * 8);
            cellRect.left = firstCol * cellWidth;
            cellRect.right = lastCol * cellWidth;

            // top
            cap = GA.resolveBarCap(bar, cellHeight,
                    board.scrollY, board.rows, board.viewHeight, false, true);
            if (cap != 0) {
                cellRect.top = board.scrollY;
                float size2 = size;
                // With a sticky band, the bar starts below it and stops at the grid bottom.
                // Example: 10 rows of 40, scrollY 300 and extent 80 give 400-300-80 = 20. Bars of
                // 1 px or less are skipped.
                if (bar.sticky) {
                    cellRect.top += bar.extent;
                    size2 = Math.min(size2, board.rows * cellHeight - board.scrollY - bar.extent);
                }
                if (size2 > 1) {
                    cellRect.bottom = cellRect.top + size2;
                    GlShapeRenderer.drawGradient(gl, cellRect, cap, cap, 0, 0);
                }
            }

            // bottom
            cap = GA.resolveBarCap(bar, cellHeight,
                    board.scrollY, board.rows, board.viewHeight, false, false);
            if (cap != 0) {
                cellRect.bottom = board.scrollY + board.viewHeight;
                cellRect.top = cellRect.bottom - size;
                GlShapeRenderer.drawGradient(gl, cellRect, 0, 0, cap, cap);
            }

            // left
            bar = board.slots[1];
            size = Math.max(cellWidth * 0.33f, density * 8);
            cellRect.top = firstRow * cellHeight;
            cellRect.bottom = lastRow * cellHeight;
            cap = GA.resolveBarCap(bar, cellWidth,
                    board.scrollX, board.columns, board.viewWidth, board.mirrored, true);
            if (cap != 0) {
                cellRect.left = board.scrollX;
                float size2 = size;
                // do not spill bar outside grid edge
                if (!board.mirrored && bar.sticky) {
                    cellRect.left += bar.extent;
                    size2 = Math.min(size2, board.columns * cellWidth - board.scrollX - bar.extent);
                }
                cellRect.right = cellRect.left + size2;
                GlShapeRenderer.drawGradient(gl, cellRect, cap, 0, cap, 0);
            }

            // right
            cap = GA.resolveBarCap(bar, cellWidth,
                    board.scrollX, board.columns, board.viewWidth, board.mirrored, false);
            if (cap != 0) {
                cellRect.right = board.scrollX + board.viewWidth;
                if (board.mirrored && bar.sticky) {
                    cellRect.right -= bar.extent;
                    // size is changed in place. Nothing later in the frame reads it.
                    size = Math.min(size, board.scrollX + board.viewWidth - bar.extent);
                }
                cellRect.left = cellRect.right - size;
                GlShapeRenderer.drawGradient(gl, cellRect, 0, cap, 0, cap);
            }

            // endregion

            // region row/col numbers every fifth line

            if (board.showGridNumbers) {
                updateMarkerTexture(gl);
                Pen pen = headerScroll;
                if (pen.batched) {
                    pen.dirty = true;
                    pen.flushed = false;
                    pen.queued = 0;
                }

                float off = board.cellHeight * 0.08f;
                // Numbers appear only on grids with 15 or more lines.
                if (board.columns >= 15) {
                    for (int i = (firstCol + 4) / 5 * 5; i <= lastCol && i < board.columns; i += 5) {
                        if (i == 0) continue;
                        float x = i * cellWidth + offsetX - off;
                        // The number sits at the bottom of the view or of the grid, whichever is
                        // higher.
                        float y = Math.min(board.scrollY + board.viewHeight, board.rows * board.cellHeight) - off;
                        drawBorderFrame(gl, x, y, i, 1);
                    }
                }
                if (board.rows >= 15) {
                    for (int i = (firstRow + 4) / 5 * 5; i <= lastRow && i < board.rows; i += 5) {
                        if (i == 0) continue;
                        float x = board.mirrored
                                ? Math.max(board.scrollX, 0) + off
                                : Math.min(board.scrollX + board.viewWidth, board.columns * board.cellWidth) - off;
                        float y = i * cellHeight + offsetY - off;
                        drawBorderFrame(gl, x, y, i, board.mirrored ? -1 : 1);
                    }
                }

                // flush the pen batch
                if (pen.batched && pen.dirty) {
                    pen.flush(gl, 0);
                    pen.dirty = false;
                }
            }

            // endregion

            // region clues

            boolean hasCursorMark = false;
            boolean clueCursorMarked = false;

            if (!board.hideClues) {
                boolean dark = board.colored ? board.darkColorMode : board.darkMonoMode;
                float scale;
                int veryLightColor;
                int createdLightColor;

                // scale = clueFadeTime / 400, so the faint levels 64 and 128 are raised toward
                // 255. Example: clueFadeTime 200 gives scale 0.5, veryLightColor 64*0.5+127.5 =
                // 159 and createdLightColor 128*0.5+127.5 = 191.
                if (board.clueFadeTime != 0) {
                    scale = board.clueFadeTime / 400f;
                    float full = 255 * scale;
                    float rest = 1 - scale;
                    veryLightColor = (int) (64 * rest + full);
                    createdLightColor = (int) (128 * rest + full);
                } else {
                    scale = 1;
                    veryLightColor = 64;
                    createdLightColor = 128;
                }
                int passes = board.cluesBothSides ? 2 : 1;

                // axis 0: column clues, axis 1: row clues; side 0 is the outer side
                for (int axis = 1; axis >= 0; axis--) {
                    // The inner side is drawn before the outer one, and row clues before column
                    // clues. Later passes therefore draw over earlier ones where bands meet.
                    for (int side = passes - 1; side >= 0; side--) {
                        boolean vert = axis == 0;
                        boolean outside = side == 0;
                        GridLine line = board.clueLines[axis];
                        int lineLength = line.depth;
                        // A depth of 0 means the axis has no clues, so no band is drawn.
                        if (lineLength == 0) continue;

                        // With stickyClues, the outer band draws only the index range that is not
                        // hidden under the other band.
                        boolean stickyRange = board.stickyClues && outside;
                        int from = stickyRange ? (vert ? firstCol : firstRow) : (vert ? startCol : startRow);
                        int to = stickyRange ? (vert ? lastCol : lastRow) : (vert ? limitRight : limitBottom);
                        CellSlot slot = board.slots[axis];
                        boolean sticky = outside && slot.sticky;
                        // With inverse set, the band lies after the grid and positions are shifted
                        // by the grid length. Otherwise the band lies before the grid and
                        // positions are shifted by -lineLength.
                        boolean inverse = vert ? !outside : board.mirrored == outside;
                        // With onLeft2 set, a clue with n entries takes the last n of the
                        // lineLength positions; otherwise it takes the first n. Example:
                        // lineLength 4, n 2, outer column clue (not inverse): positions 2 and 3
                        // minus 4 give cells -2 and -1, directly above the grid.
                        boolean onLeft2 = vert ? outside : board.mirrored != outside;
                        // A slot whose side is not 1 reverses the alignment of the outer band.
                        if (outside && slot.side != 1) onLeft2 = !onLeft2;
                        int byteDirectionLength = vert ? board.rows : board.columns;

                        // visible range of clue positions
                        int outsetX = 0;
                        // Only positions from outsetX to outsetY inclusive are drawn. The defaults
                        // 0..lineLength keep every entry.
                        int outsetY = lineLength;
                        boolean clip = false;

                        // Sticky passes replace offsetX/offsetY and cellWidth/cellHeight with the
                        // slot's metrics so the entries land in the pinned band. The values are
                        // restored after the clue loop.
                        if (sticky) {
                            if (vert) {
                                offsetX = 0;
                                offsetY = slot.offset + slot.scroll;
                                cellWidth = board.cellWidth;
                                cellHeight = slot.cellSize;
                            } else if (board.mirrored) {
                                offsetX = MathUtils.lerpOffset(board.cellWidth, slot.cellSize,
                                        board.columns, slot.offset - slot.scroll);
                                offsetY = 0;
                                cellWidth = slot.cellSize;
                                cellHeight = board.cellHeight;
                            } else {
                                offsetX = slot.offset + slot.scroll;
                                offsetY = 0;
                                cellWidth = slot.cellSize;
                                cellHeight = board.cellHeight;
                            }

                            // clip to the visible part of the clue area
                            clip = slot.extent < slot.fullSize - 0.9f;
                            if (clip) {
                                int width = vert ? board.viewWidth : (int) slot.extent;
                                int height = vert ? (int) slot.extent : board.viewHeight;
                                int x = !vert && board.mirrored ? board.viewWidth - (int) slot.extent : 0;

                                // glScissor measures y from the bottom of the window. The band at
                                // the top therefore starts at viewHeight - height.
                                gl.glScissor(x, vert ? board.viewHeight - height : 0, width, height);
                                gl.glEnable(GL10.GL_SCISSOR_TEST);

                                // With anchor 0, the drawn entry range follows the scrolled part
                                // of the band. Example: fullSize 200, extent 100, scroll 50 and
                                // lineLength 8 give outsetX (200-100-50)*8/200 = 2 and outsetY
                                // (200-50)*8/200 = 6, so positions 2..6 are drawn.
                                if (slot.anchor == 0) {
                                    if (!vert && outside && board.mirrored) {
                                        outsetX = (int) (slot.scroll * lineLength / slot.fullSize);
                                        outsetY = (int) ((slot.scroll + slot.extent) * lineLength / slot.fullSize);
                                    } else {
                                        outsetY = (int) ((slot.fullSize - slot.scroll) * lineLength / slot.fullSize);
                                        outsetX = (int) ((slot.fullSize - slot.extent - slot.scroll)
                                                * lineLength / slot.fullSize);
                                    }
                                }
                            }
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                            cellWidth = board.cellWidth;
                            cellHeight = board.cellHeight;
                        }

                        if (vert) {
                            if (outside) setRectBounds(from, -board.columnClueHeight, to, 0);
                            else setRectBounds(from, board.rows, to, board.rows + board.columnClueHeight);
                        } else if (board.mirrored ? !outside : outside) {
                            setRectBounds(-board.rowClueWidth, from, 0, to);
                        } else {
                            setRectBounds(board.columns, from, board.columns + board.rowClueWidth, to);
                        }

                        frameTimer.drawPaper(gl, cellRect, board.paper,
                                board.colored ? -1 : board.clueBackgroundColor, 0, 0);

                        // color clue backgrounds
                        if (board.colored) {
                            // Multiply blending: the result is src * dst, so the clue colors tint
                            // the paper below.
                            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                            drawBatch.tinted = true;
                            drawBatch.color = 0;
                            drawBatch.count = 0;

                            for (int index = from; index < to; index++) {
                                Cell clue = line.cells[index];
                                boolean faded = isCellDrawable(clue, vert, index);
                                int cellEnd = clue.entries.length;

                                for (int k = 0; k < cellEnd; k++) {
                                    int pos = onLeft2 ? k + lineLength - cellEnd : k;
                                    if (pos < outsetX || pos > outsetY) continue;
                                    pos += inverse ? byteDirectionLength : -lineLength;

                                    int cx = vert ? index : pos;
                                    int cy = vert ? pos : index;
                                    // Entries of non-sticky passes that lie outside the visible
                                    // cells are skipped. Sticky passes are already limited by the
                                    // outset range and the scissor.
                                    if (!sticky && (cx < clipCol || cy < clipRow
                                            || cx >= rightLimit || cy >= bottomLimit))
                                        continue;

                                    setCellBounds(cx, cy);

                                    CellPosition entry = clue.entries[k];
                                    int textColor = board.palette[entry.color];

                                    if (faded) {
                                        int colA = board.clueFadeTime != 0 && clue.changed ? createdLightColor : 128;
                                        if (board.darkColorMode) textColor = CommonUtils.applyAlpha(textColor, colA);
                                        else textColor = CommonUtils.screenWithAlpha(textColor, colA);
                                    }

                                    drawBatch.add(gl, cellRect, textColor);
                                }

                                // fill the unused part of the clue line
                                int empty = lineLength - cellEnd;
                                // The empty part holds positions 0..empty-1 with onLeft2, and
                                // lineLength-empty..lineLength-1 without it. It is filled only if
                                // it reaches into the visible outset range. Example: lineLength 4
                                // and one entry with onLeft2 fill cells -4..-2.
                                if (empty > 0 && (onLeft2 ? empty > outsetX : lineLength - empty <= outsetY)) {
                                    int start = (onLeft2 ? 0 : cellEnd) + (inverse ? byteDirectionLength : -lineLength);
                                    if (vert) setRectBounds(index, start, index + 1, start + empty);
                                    else setRectBounds(start, index, start + empty, index + 1);
                                    drawBatch.add(gl, cellRect, board.clueBackgroundColor);
                                }
                            }
                            drawBatch.flush(gl);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }

                        // tint the free part of lines with errors
                        if (board.highlightErrors) {
                            drawBatch.tinted = false;
                            drawBatch.color = 0x38FF4060;
                            drawBatch.count = 0;

                            for (int index = from; index < to; index++) {
                                Cell clue = line.cells[index];
                                if (!clue.hasError) continue;
                                // In mono mode cellEnd is 0, so the whole line of an erroneous
                                // clue is tinted.
                                int cellEnd = board.colored ? clue.entries.length : 0;
                                int empty = lineLength - cellEnd;
                                if (empty > 0 && (onLeft2 ? empty > outsetX : lineLength - empty <= outsetY)) {
                                    int start = (onLeft2 ? 0 : cellEnd) + (inverse ? byteDirectionLength : -lineLength);
                                    if (vert) setRectBounds(index, start, index + 1, start + empty);
                                    else setRectBounds(start, index, start + empty, index + 1);
                                    drawBatch.add(gl, cellRect, 0x38FF4060);
                                }
                            }

                            drawBatch.flush(gl);
                        }

                        if (vert) {
                            if (outside) {
                                drawSplitLayers(gl, from, to, -board.columnClueHeight, 0,
                                        false, true, true, true, true, true,
                                        0, board.columns, -board.columnClueHeight, 0,
                                        false, true, sticky, false, 0);
                            } else {
                                drawSplitLayers(gl, from, to, board.rows, boundBottomCursor,
                                        false, true, true, true, true, true,
                                        0, board.columns, board.rows, boundBottomCursor,
                                        false, false, false, false, 0);
                            }
                        } else if (board.mirrored ? !outside : outside) {
                            drawSplitLayers(gl, -board.rowClueWidth, 0, from, to,
                                    true, false, true, true, true, true,
                                    -board.rowClueWidth, 0, 0, board.rows,
                                    !board.mirrored, false, false, sticky, 0);
                        } else {
                            drawSplitLayers(gl, board.columns, boundRightCursor, from, to,
                                    true, false, true, true, true, true,
                                    board.columns, boundRightCursor, 0, board.rows,
                                    board.mirrored, false, false, sticky, board.columns);
                        }

                        // separator line at the edge of the clipped clue area
                        if (clip) {
                            // Turn the scissor off so the separator on the band edge is not cut.
                            // It is turned on again before the numbers.
                            gl.glDisable(GL10.GL_SCISSOR_TEST);
                            if (vert) {
                                // Extending by about half a line width (0.08 * 0.49) lets the
                                // separator cover the corners.
                                float lineWidthPart = cellWidth * 0.08f * 0.49f;
                                cellRect.left = from * cellWidth - lineWidthPart;
                                cellRect.right = to * cellWidth + lineWidthPart;
                                cellRect.bottom = board.scrollY + slot.extent;
                                GlShapeRenderer.drawLine(gl, cellRect.left, cellRect.bottom,
                                        cellRect.right, cellRect.bottom,
                                        cellHeight * 0.08f, board.lineColor);
                            } else {
                                cellRect.top = from * cellHeight;
                                cellRect.bottom = to * cellHeight;
                                cellRect.right = board.scrollX
                                        + (board.mirrored ? board.viewWidth - slot.extent : slot.extent);
                                GlShapeRenderer.drawLine(gl, cellRect.right, cellRect.top,
                                        cellRect.right, cellRect.bottom,
                                        cellWidth * 0.08f, board.lineColor);
                            }
                        }

                        // cross out lines with errors
                        if (board.highlightErrors) {
                            // An inset of half the 0.05 stroke keeps the thin side strokes inside
                            // the clue rectangle. The outer edge gets 0.3 and the inner edge 0.2.
                            float inset = board.cellWidth * 0.05f * 0.5f;
                            boolean started = false;

                            for (int index = from; index < to; index++) {
                                if (!line.cells[index].hasError) continue;
                                if (!started) {
                                    // The batch is opened only at the first erroneous line and
                                    // closed only if it was opened.
                                    crossBatch.begin();
                                    started = true;
                                }

                                if (vert) {
                                    if (outside) {
                                        setRectBounds(index, -board.columnClueHeight, index + 1, 0);
                                        if (clip) {
                                            cellRect.top = board.scrollY;
                                            cellRect.bottom = board.scrollY + slot.extent;
                                        }
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        // Clipping can leave an inverted rectangle. Such a line is
                                        // skipped.
                                        if (cellRect.left > cellRect.right) continue;

                                        crossBatch.line(gl, cellRect.left + inset, cellRect.top,
                                                cellRect.left + inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.right - inset, cellRect.top,
                                                cellRect.right - inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.left, cellRect.top,
                                                cellRect.right, cellRect.top,
                                                board.cellWidth * 0.3f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.left, cellRect.bottom,
                                                cellRect.right, cellRect.bottom,
                                                board.cellWidth * 0.2f, 0xFFFF2020);
                                    } else {
                                        setRectBounds(index, board.rows, index + 1,
                                                board.rows + board.columnClueHeight);
                                        crossBatch.line(gl, cellRect.left + inset, cellRect.top,
                                                cellRect.left + inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.right - inset, cellRect.top,
                                                cellRect.right - inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.left, cellRect.bottom,
                                                cellRect.right, cellRect.bottom,
                                                board.cellWidth * 0.3f, 0xFFFF2020);
                                        crossBatch.line(gl, cellRect.left, cellRect.top,
                                                cellRect.right, cellRect.top,
                                                board.cellWidth * 0.2f, 0xFFFF2020);
                                    }
                                } else if (board.mirrored ? !outside : outside) {
                                    setRectBounds(-board.rowClueWidth, index, 0, index + 1);
                                    if (outside && clip) {
                                        cellRect.left = board.scrollX;
                                        cellRect.right = board.scrollX + slot.extent;
                                    }
                                    if (outside) {
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        if (cellRect.top > cellRect.bottom) continue;
                                    }

                                    crossBatch.line(gl, cellRect.left, cellRect.top + inset,
                                            cellRect.right, cellRect.top + inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.left, cellRect.bottom - inset,
                                            cellRect.right, cellRect.bottom - inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.left, cellRect.top,
                                            cellRect.left, cellRect.bottom,
                                            board.cellWidth * 0.3f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.right, cellRect.top,
                                            cellRect.right, cellRect.bottom,
                                            board.cellWidth * 0.2f, 0xFFFF2020);
                                } else {
                                    setRectBounds(board.columns, index,
                                            board.columns + board.rowClueWidth, index + 1);
                                    if (outside && clip) {
                                        cellRect.left = board.scrollX + board.viewWidth - slot.extent;
                                        cellRect.right = board.scrollX + board.viewWidth;
                                    }
                                    if (outside) {
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        if (cellRect.top > cellRect.bottom) continue;
                                    }

                                    crossBatch.line(gl, cellRect.left, cellRect.top + inset,
                                            cellRect.right, cellRect.top + inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.left, cellRect.bottom - inset,
                                            cellRect.right, cellRect.bottom - inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.right, cellRect.top,
                                            cellRect.right, cellRect.bottom,
                                            board.cellWidth * 0.3f, 0xFFFF2020);
                                    crossBatch.line(gl, cellRect.left, cellRect.top,
                                            cellRect.left, cellRect.bottom,
                                            board.cellWidth * 0.2f, 0xFFFF2020);
                                }
                            }

                            // draw for all lines in one batch
                            if (started) crossBatch.end(gl);
                        }

                        if (clip) gl.glEnable(GL10.GL_SCISSOR_TEST);

                        // clue numbers
                        int penIndex = slot.sticky && outside ? (vert ? 1 : 2) : 0;
                        Pen pen = cellRenderers[penIndex].target;
                        boolean penStarted = false;

                        for (int index = from; index < to; index++) {
                            Cell clue = line.cells[index];
                            boolean faded = isCellDrawable(clue, vert, index);
                            int cellEnd = clue.entries.length;

                            for (int k = 0; k < cellEnd; k++) {
                                int depthPos = k + lineLength - cellEnd;
                                int pos = onLeft2 ? depthPos : k;
                                if (pos < outsetX || pos > outsetY) continue;
                                pos += inverse ? byteDirectionLength : -lineLength;

                                int cx = vert ? index : pos;
                                int cy = vert ? pos : index;
                                if (!sticky && (cx < clipCol || cy < clipRow
                                        || cx >= rightLimit || cy >= bottomLimit))
                                    continue;

                                // The texture update and pen reset happen only once an entry is
                                // actually visible.
                                if (!penStarted) {
                                    updateCellTexture(gl, penIndex);
                                    if (pen.batched) {
                                        pen.dirty = true;
                                        pen.flushed = false;
                                        pen.queued = 0;
                                    }
                                    penStarted = true;
                                }

                                setCellBounds(cx, cy);
                                // States are indexed by the end-aligned position, whatever onLeft2
                                // is. Example: stride 20, depthPos 2, index 5 give 45. An index
                                // past the array yields state -1.
                                int stateIndex = depthPos * line.stride + index;
                                CardState[] states = line.states;
                                byte state = stateIndex >= states.length ? (byte) -1 : states[stateIndex].state;
                                float x = cellWidth * 0.5f + cellRect.left;
                                float y = cellRect.bottom - cellHeight * 0.5f;
                                CellPosition entry = clue.entries[k];

                                int textureColor = (board.colored ? board.darkColors[entry.color] : board.darkMonoMode)
                                        ? 0xFFF0F0F0 : 0xFF181818;
                                // A solved entry (state 1) keeps its RGB but gets alpha 0x80.
                                // Example: 0xFF181818 becomes 0x80181818.
                                if (board.fadeSolvedClues && state == 1) {
                                    textureColor = textureColor & 0xFFFFFF | 0x80000000;
                                }
                                // Faded clues use the faint color. While a change is fading in,
                                // the color is instead blended from the faint color toward the
                                // normal one by scale.
                                if (faded) {
                                    int fadeColor = dark ? 0x40F0F0F0 : 0x40181818;
                                    if (board.clueFadeTime != 0 && clue.changed) {
                                        textureColor = CommonUtils.blendColors(fadeColor, textureColor, scale);
                                    } else {
                                        textureColor = fadeColor;
                                    }
                                }

                                pen.drawNumber(gl, entry.value, x, y, 0, 0, textureColor);
                            }
                        }
                        // Flush only a batched pen that received draws.
                        if (penStarted && pen.batched && pen.dirty) {
                            pen.flush(gl, 0);
                            pen.dirty = false;
                        }

                        // clue cell marks
                        drawer = bufferHolder;
                        palette = batch;
                        drawer.active = palette;
                        palette.texture = drawer.textures[0];
                        palette.enabled = true;
                        palette.inverted = false;
                        palette.count = 0;
                        // The marks are blended with GL_ONE as the source factor. The usual alpha
                        // blend is restored after the flush.
                        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        for (int index = from; index < to; index++) {
                            Cell clue = line.cells[index];
                            boolean faded = isCellDrawable(clue, vert, index);
                            int cellEnd = clue.entries.length;

                            for (int k = 0; k < cellEnd; k++) {
                                int depthPos = k + lineLength - cellEnd;
                                int pos = onLeft2 ? depthPos : k;
                                if (pos < outsetX || pos > outsetY) continue;
                                pos += inverse ? byteDirectionLength : -lineLength;

                                int cx = vert ? index : pos;
                                int cy = vert ? pos : index;
                                if (!sticky && (cx < clipCol || cy < clipRow
                                        || cx >= rightLimit || cy >= bottomLimit))
                                    continue;

                                CardState ss = line.states[depthPos * line.stride + index];
                                int color = (board.colored ? board.darkColors[clue.entries[k].color] : board.darkMonoMode)
                                        ? 0xFFF0F0F0 : 0xFF181818;

                                if (faded) {
                                    boolean fading = board.clueFadeTime != 0 && clue.changed;
                                    int fillColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                    if (fading) fillColor = CommonUtils.blendColors(fillColor, color, scale);
                                    drawCellFill(gl, ss.color, cx, cy, fillColor, fading ? veryLightColor : 64);
                                } else {
                                    drawCellPair(gl, ss, cx, cy, color);
                                }
                            }
                        }
                        drawer = bufferHolder;
                        drawer.active.flush(gl);
                        drawer.active = null;
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        // scroll shadows of the clue area
                        if (vert) {
                            cellRect.left = from * cellWidth;
                            cellRect.right = to * cellWidth;
                            // Scroll shadows are half a cell long, at least 10 dp, capped by how
                            // far the band reaches past the view. A compact outer band uses a
                            // quarter of its extent. Lengths of 1 px or less are skipped.
                            float edgeSize = Math.max(cellHeight * 0.5f, density * 10);
                            float len;
                            if (outside && slot.compact) {
                                len = Math.min(edgeSize, slot.extent * 0.25f);
                            } else {
                                len = Math.min(edgeSize, outside ? -board.scrollY
                                        : board.viewHeight - (board.rows * cellHeight - board.scrollY));
                            }
                            if (len > 1) {
                                cap = GA.resolveBarCapEnd(slot, cellHeight, board.scrollY, lineLength,
                                        board.rows, board.viewHeight, outside, false, true);
                                if (cap != 0) {
                                    cellRect.bottom = board.scrollY + slot.extent;
                                    cellRect.top = cellRect.bottom - len;
                                    GlShapeRenderer.drawGradient(gl, cellRect, 0, 0, cap, cap);
                                }
                                cap = GA.resolveBarCapEnd(slot, cellHeight, board.scrollY, lineLength,
                                        board.rows, board.viewHeight, outside, false, false);
                                if (cap != 0) {
                                    if (outside) {
                                        cellRect.top = board.scrollY;
                                        cellRect.bottom = cellRect.top + len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, cap, cap, 0, 0);
                                    } else {
                                        cellRect.bottom = board.scrollY + board.viewHeight;
                                        cellRect.top = cellRect.bottom - len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, 0, 0, cap, cap);
                                    }
                                }
                            }
                        } else {
                            cellRect.top = from * cellHeight;
                            cellRect.bottom = to * cellHeight;
                            float edgeSize = Math.max(cellWidth * 0.5f, density * 10);
                            float len;
                            if (outside && slot.compact) {
                                len = Math.min(edgeSize, slot.extent * 0.25f);
                            } else {
                                len = Math.min(edgeSize, outside == board.mirrored
                                        ? board.viewWidth - (board.columns * cellWidth - board.scrollX)
                                        : -board.scrollX);
                            }
                            if (len > 1) {
                                cap = GA.resolveBarCapEnd(slot, cellWidth, board.scrollX, lineLength,
                                        board.columns, board.viewWidth, outside, board.mirrored, true);
                                if (cap != 0) {
                                    if (board.mirrored == outside) {
                                        cellRect.left = board.scrollX + board.viewWidth - slot.extent;
                                        cellRect.right = cellRect.left + len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, cap, 0, cap, 0);
                                    } else {
                                        cellRect.right = board.scrollX + slot.extent;
                                        cellRect.left = cellRect.right - len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, 0, cap, 0, cap);
                                    }
                                }
                                cap = GA.resolveBarCapEnd(slot, cellWidth, board.scrollX, lineLength,
                                        board.columns, board.viewWidth, outside, board.mirrored, false);
                                if (cap != 0) {
                                    if (board.mirrored == outside) {
                                        cellRect.right = board.scrollX + board.viewWidth;
                                        cellRect.left = cellRect.right - len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, 0, cap, 0, cap);
                                    } else {
                                        cellRect.left = board.scrollX;
                                        cellRect.right = cellRect.left + len;
                                        GlShapeRenderer.drawGradient(gl, cellRect, cap, 0, cap, 0);
                                    }
                                }
                            }
                        }

                        // highlight the clue line of the cursor
                        if (board.cursorVisible) {
                            if (vert) {
                                if (outside) {
                                    setRectBounds(board.cursor.col, -board.columnClueHeight, board.cursor.col + 1, 0);
                                } else {
                                    setRectBounds(board.cursor.col, board.rows, board.cursor.col + 1,
                                            board.rows + board.columnClueHeight);
                                }
                            } else if (board.mirrored ? !outside : outside) {
                                setRectBounds(-board.rowClueWidth, board.cursor.row, 0, board.cursor.row + 1);
                            } else {
                                setRectBounds(board.columns, board.cursor.row,
                                        board.columns + board.rowClueWidth, board.cursor.row + 1);
                            }
                            // The source factor GL_ONE with GL_ONE_MINUS_SRC_COLOR gives src +
                            // dst*(1-src), which lightens the clue line. cursorScale other than 1
                            // blends the cursor color toward black.
                            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_COLOR);
                            int cursorColor = 0xFF505050;
                            if (board.cursorScale != 1) {
                                cursorColor = CommonUtils.blendColors(0xFF000000, 0xFF505050, board.cursorScale);
                            }
                            GlShapeRenderer.fillRect(gl, cellRect, cursorColor);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }

                        if (clip) gl.glDisable(GL10.GL_SCISSOR_TEST);

                        if (board.lineSelectCount > 0) {
                            // selected run of clue entries
                            if (axis == board.lineSelectAxis && side == board.lineSelectSide) {
                                Cell clue = line.cells[board.lineSelectIndex];
                                // lineSelectEnd 0 selects the whole clue: entries -n..-1 counted
                                // from the end. Otherwise the run is
                                // lineSelectEnd..lineSelectStart, put in order by the swap below.
                                int start = board.lineSelectEnd == 0 ? -clue.entries.length : board.lineSelectEnd;
                                int end = board.lineSelectEnd == 0 ? -1 : board.lineSelectStart;
                                if (end < start) {
                                    int swap = end;
                                    end = start;
                                    start = swap;
                                }
                                // Translate entry indices to band positions with the same shifts
                                // used for drawing. Example: n 3, lineLength 5, whole clue,
                                // onLeft2 and not inverse give -3..-1. end++ makes it exclusive,
                                // so the rectangle spans -3..0.
                                if (!onLeft2) {
                                    start -= lineLength - clue.entries.length;
                                    end -= lineLength - clue.entries.length;
                                }
                                if (inverse) {
                                    start += byteDirectionLength + lineLength;
                                    end += byteDirectionLength + lineLength;
                                }
                                // setRectBounds takes an exclusive end, and the run end is
                                // inclusive.
                                end++;
                                if (vert) {
                                    setRectBounds(board.lineSelectIndex, start, board.lineSelectIndex + 1, end);
                                } else {
                                    setRectBounds(start, board.lineSelectIndex, end, board.lineSelectIndex + 1);
                                }
                                if (outside) clipToScrollBounds(false, cellRect, vert, slot);
                                arrowRect.set(cellRect);
                                hasCursorMark = true;
                            }
                        } else if (board.clueCursorEnabled && board.clueCursorActive
                                && axis == board.clueCursorAxis && side == board.clueCursorSide) {
                            setCellBounds(board.clueCursorCell.col, board.clueCursorCell.row);
                            if (outside) clipToScrollBounds(false, cellRect, vert, slot);
                            // A non-sticky outer row-clue cursor is trimmed against the
                            // column-clue area. Above slots[0].offset it is cut back to the grid
                            // edge. Otherwise its top is held at that offset.
                            if (outside && !vert && !board.stickyClues) {
                                if (cellRect.bottom < board.slots[0].offset) {
                                    if (board.mirrored) {
                                        cellRect.left = Math.max(cellRect.left, board.columns * board.cellWidth);
                                    } else {
                                        cellRect.right = Math.min(cellRect.right, 0f);
                                    }
                                } else if (board.mirrored ? cellRect.left < board.columns * board.cellWidth
                                        : cellRect.right > 0) {
                                    cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                                }
                            }
                            // Kept so the frame can be drawn after the sprites, on top of them.
                            dirtyRect.set(cellRect);
                            clueCursorMarked = true;
                        }
                    }
                }

                // Restore the grid metrics that the sticky passes changed. setCellBounds and the
                // cursor code below depend on them.
                offsetX = 0;
                offsetY = 0;
                cellWidth = board.cellWidth;
                cellHeight = board.cellHeight;
            }

            // endregion

            // region highlighted row and column

            boolean columnMarked = false;
            // The column highlight runs from the column clues to the lower band, or to the last
            // visible row. It is trimmed by slots[1].offset and dropped when nothing is left.
            if (board.highlightColumn >= 0 && board.highlightColumn < board.columns) {
                int bottomEdge = board.cluesBothSides ? board.rows + board.columnClueHeight : limitBottom;

                setRectBounds(board.highlightColumn, -board.columnClueHeight, board.highlightColumn + 1, bottomEdge);
                if (board.mirrored) {
                    cellRect.right = Math.min(cellRect.right, board.columns * board.cellWidth + board.slots[1].offset);
                } else {
                    cellRect.left = Math.max(cellRect.left, board.slots[1].offset);
                }
                if (cellRect.right >= cellRect.left) {
                    hitRect.set(cellRect);
                    columnMarked = true;
                }
            }

            boolean rowMarked = false;
            if (board.highlightRow >= 0 && board.highlightRow < board.rows) {
                int leftEdge = board.mirrored && !board.cluesBothSides ? startCol : -board.rowClueWidth;
                int rightEdge = !board.mirrored && !board.cluesBothSides
                        ? limitRight : board.columns + board.rowClueWidth;

                setRectBounds(leftEdge, board.highlightRow, rightEdge, board.highlightRow + 1);
                cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                if (cellRect.bottom >= cellRect.top) {
                    markRect.set(cellRect);
                    rowMarked = true;
                }
            }

            // Both light halos are drawn before both colored frames, so no halo covers a colored
            // line.
            if (columnMarked) {
                GlShapeRenderer.drawFrame(gl, hitRect, board.cellWidth * 0.1f, board.cellWidth * 0.16f, 0x80F0F0F0);
            }
            if (rowMarked) {
                GlShapeRenderer.drawFrame(gl, markRect, board.cellWidth * 0.1f, board.cellWidth * 0.16f, 0x80F0F0F0);
            }
            if (columnMarked) {
                GlShapeRenderer.drawFrame(gl, hitRect, board.cellWidth * 0.1f, board.cellWidth * 0.08f,
                        board.highlightColor);
            }
            if (rowMarked) {
                GlShapeRenderer.drawFrame(gl, markRect, board.cellWidth * 0.1f, board.cellWidth * 0.08f,
                        board.highlightColor);
            }

            // endregion

            // region sprites, runs and flash frames

            if (board.showSprites || board.rowRunLength > 3 || board.columnRunLength > 3
                    || board.flashTime <= 500 && (board.flashArea || board.flashRects != null && !board.flashRectsHidden)) {
                // Sprites, runs and flashes are scissored out of sticky bands. The left band is
                // excluded only when not mirrored, and the top band by a shorter height measured
                // from the bottom. If the bands cover the whole view, nothing is drawn and no
                // scissor is set.
                boolean anchor1 = board.slots[0].sticky;
                boolean anchor2 = board.slots[1].sticky;
                boolean changed = anchor1 || anchor2;
                boolean draw = true;

                // keep the drawing out of sticky clue areas
                if (changed) {
                    int visibleWidth = board.viewWidth;
                    if (anchor2) visibleWidth -= (int) board.slots[1].extent;
                    int visibleHeight = anchor1 ? board.viewHeight - (int) board.slots[0].extent : board.viewHeight;
                    int offset = anchor2 && !board.mirrored ? (int) board.slots[1].extent : 0;
                    if (visibleWidth <= 0 || visibleHeight <= 0) {
                        draw = false;
                        changed = false;
                    } else {
                        gl.glScissor(offset, 0, visibleWidth, visibleHeight);
                        gl.glEnable(GL10.GL_SCISSOR_TEST);
                    }
                }

                if (draw) {
                    if (board.showSprites) drawSprites(gl, 0);

                    // Only runs longer than 3 cells are framed.
                    if (board.rowRunLength > 3) {
                        setRectBounds(board.rowRunStart, board.touchCell.row,
                                board.rowRunStart + board.rowRunLength, board.touchCell.row + 1);
                        GlShapeRenderer.drawFrame(gl, cellRect, board.cellWidth * 0.1f,
                                board.cellWidth * 0.08f, board.outlineColor);
                    }

                    if (board.columnRunLength > 3) {
                        setRectBounds(board.touchCell.col, board.columnRunStart,
                                board.touchCell.col + 1, board.columnRunStart + board.columnRunLength);
                        GlShapeRenderer.drawFrame(gl, cellRect, board.cellWidth * 0.1f,
                                board.cellWidth * 0.08f, board.outlineColor);
                    }

                    if (board.flashTime <= 500) {
                        if (board.flashArea) {
                            setRectBounds(board.flashRect.left, board.flashRect.top,
                                    board.flashRect.right + 1, board.flashRect.bottom + 1);
                            float strokeWidth = board.cellWidth * 0.1f;
                            if (board.flashTime != 0) {
                                // Negative inset enlarges the frame. Example: flashTime 250 and
                                // density 2 give -85, growing each side and the stroke by 85 px.
                                // At 0 the frame fits the cells.
                                float grow = density * -85 * board.flashTime / 500f;
                                cellRect.inset(grow, grow);
                                strokeWidth -= grow;
                            }
                            GlShapeRenderer.drawFrame(gl, cellRect, strokeWidth,
                                    board.cellWidth * 0.2f, board.outlineColor);
                        }

                        if (board.flashRects != null && !board.flashRectsHidden) {
                            for (Rect r : board.flashRects) {
                                float strokeWidth = board.cellWidth * 0.1f;
                                // A rectangle whose right edge is before its left marks a single
                                // cell, drawn without growth.
                                if (r.right < r.left) {
                                    setRectBounds(r.left, r.top, r.left + 1, r.top + 1);
                                    GlShapeRenderer.drawFrame(gl, cellRect, strokeWidth,
                                            board.cellWidth * 0.08f, board.outlineColor);
                                } else {
                                    setRectBounds(r.left, r.top, r.right + 1, r.bottom + 1);
                                    // Rectangles grow only when no area flash is shown.
                                    if (board.flashTime != 0 && !board.flashArea) {
                                        float grow = density * -85 * board.flashTime / 500f;
                                        cellRect.inset(grow, grow);
                                        strokeWidth -= grow;
                                    }
                                    GlShapeRenderer.drawFrame(gl, cellRect, strokeWidth,
                                            board.cellWidth * 0.2f, board.outlineColor);
                                }
                            }
                        }
                    }
                }

                if (changed) gl.glDisable(GL10.GL_SCISSOR_TEST);
            }

            // endregion

            // region clue selection frames

            if (hasCursorMark) {
                GlShapeRenderer.drawFrame(gl, arrowRect, board.cellWidth * 0.1f,
                        board.cellWidth * 0.2f, board.outlineColor);
            } else if (board.clueCursorEnabled) {
                boolean show = clueCursorMarked;
                if (!clueCursorMarked && board.clueCursorInGrid) {
                    setCellBounds(board.clueCursorCell.col, board.clueCursorCell.row);
                    cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                    if (board.mirrored) {
                        cellRect.right = Math.min(cellRect.right, board.columns * board.cellWidth + board.slots[1].offset);
                    } else {
                        cellRect.left = Math.max(cellRect.left, board.slots[1].offset);
                    }
                    dirtyRect.set(cellRect);
                    show = true;
                }
                if (show && dirtyRect.bottom >= dirtyRect.top && dirtyRect.right >= dirtyRect.left) {
                    GlShapeRenderer.drawFrame(gl, dirtyRect, board.cellWidth * 0.1f,
                            board.cellWidth * 0.08f, board.outlineColor);
                }
            }

            // endregion

            // region preview

            if (!board.previewRect.isEmpty()) {
                float originX;
                float originY;
                // A preview on the board uses the board paper origin so the paper pattern lines
                // up. In the sticky case, edge lines are drawn where no sticky band borders the
                // preview.
                if (board.previewOnBoard) {
                    frameTimer.drawPaper(gl, board.previewRect, board.paper,
                            board.colored ? -1 : board.boardColor, 0, 0);
                    GlShapeRenderer.drawBorder(gl, board.previewRect, board.cellWidth * 0.025f, 0x80404040);
                    originX = left;
                    originY = top;
                } else if (board.stickyClues && (board.slots[0].sticky || board.slots[1].sticky)) {
                    frameTimer.drawPaper(gl, board.previewRect, board.paper, board.boardColor, 0, 0);
                    originX = board.previewRect.left;
                    originY = board.previewRect.top;
                    GlShapeRenderer.drawLine(gl, board.previewRect.left, board.previewRect.bottom,
                            board.previewRect.right, board.previewRect.bottom,
                            cellWidth * 0.08f, board.lineColor);

                    if (board.mirrored) {
                        GlShapeRenderer.drawLine(gl, board.previewRect.left, board.previewRect.top,
                                board.previewRect.left, board.previewRect.bottom,
                                cellWidth * 0.08f, board.lineColor);
                    } else {
                        GlShapeRenderer.drawLine(gl, board.previewRect.right, board.previewRect.top,
                                board.previewRect.right, board.previewRect.bottom,
                                cellWidth * 0.08f, board.lineColor);
                    }

                    if (!board.slots[0].sticky) {
                        GlShapeRenderer.drawLine(gl, board.previewRect.left, board.previewRect.top,
                                board.previewRect.right, board.previewRect.top,
                                cellWidth * 0.08f, board.lineColor);
                    }

                    if (!board.slots[1].sticky) {
                        if (board.mirrored) {
                            GlShapeRenderer.drawLine(gl, board.previewRect.right, board.previewRect.top,
                                    board.previewRect.right, board.previewRect.bottom,
                                    cellWidth * 0.08f, board.lineColor);
                        } else {
                            GlShapeRenderer.drawLine(gl, board.previewRect.left, board.previewRect.top,
                                    board.previewRect.left, board.previewRect.bottom,
                                    cellWidth * 0.08f, board.lineColor);
                        }
                    }
                } else {
                    originX = left;
                    originY = top;
                }

                if (board.showPreview && !board.previewImageRect.isEmpty()) {
                    updatePixelTexture(gl);

                    if (!board.previewOnBoard && usePositioning) {
                        // The paper offset makes the pattern under the image continue from the
                        // preview's origin.
                        frameTimer.drawPaper(gl, board.previewImageRect, board.paper, -1,
                                board.previewImageRect.left - originX, board.previewImageRect.top - originY);
                    }

                    // Colored previews multiply onto the paper. Mono previews are tinted with
                    // fillColor.
                    if (board.colored) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                    if (board.colored)
                        cellsTexture.draw(gl, board.previewImageRect);
                    else cellsTexture.drawTinted(gl, board.previewImageRect, board.fillColor);
                    if (board.colored) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
            }

            if (!board.hintRect.isEmpty())
                drawRoundedFrame(gl, board.hintRect, true, false, board.hintFlag);
            if (!board.hintRectMirrored.isEmpty())
                drawRoundedFrame(gl, board.hintRectMirrored, true, true, board.hintFlag);
            if (!board.checkRect.isEmpty())
                drawRoundedFrame(gl, board.checkRect, false, false, board.checkFlag);
            if (!board.checkRectMirrored.isEmpty())
                drawRoundedFrame(gl, board.checkRectMirrored, false, true, board.checkFlag);

            // endregion

            drawSprites(gl, 1);

            // draw the cursor
            if (board.cursorVisible && !board.cursorDragging && !board.cursorHidden) {
                setCellBounds(board.cursor.col, board.cursor.row);
                GlShapeRenderer.drawCursor(gl, cellRect.centerX(), cellRect.centerY(),
                        cellWidth * board.cursorScale);
            }

            // Drop the scroll translation. Overlays are drawn in screen coordinates.
            gl.glLoadIdentity();
            drawOverlays(gl, hasCursorMark);

            // Blending stays off between frames. The next frame draws its background opaque.
            gl.glDisable(GL10.GL_BLEND);
            GlShapeRenderer.end(gl);
        } else if (config.width > 0 && config.height > 0) {
            // The surface has a size but the snapshot has no view size yet. Request another frame
            // so the check repeats once the snapshot is filled.
            config.requestRender();
        }
    }

    // endregion
}
