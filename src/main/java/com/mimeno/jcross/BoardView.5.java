package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.MotionEvent;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts the GL surface for the board together with its renderer. The volatile fields are shared
 * between the UI thread and the GL render thread.
 */
class BoardView implements GA.GameSurfaceCallbacks {
    private volatile int viewWidth;
    private volatile int viewHeight;
    private volatile int renderRequests;
    private volatile boolean surfaceCreated;
    private volatile boolean surfaceLost;
    private volatile int boardVersion = -1;
    private volatile boolean released = false;
    private Runnable requestFrameTask = new Runnable() {
        @Override
        public void run() {
            BoardView.this.requestFrame();
        }
    };
    Context context;
    private GA activity;
    private GA.InputHandler inputHandler;
    private Handler handler;
    private GameSurfaceView surfaceView;
    private BoardRenderer renderer;

    /**
     * Touch and generic motion events go straight to inputHandler, which must be set before the
     * view receives any events.
     */
    private class GameSurfaceView extends GLSurfaceView {
        public GameSurfaceView(Context context) {
            super(context);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            return BoardView.this.inputHandler.handleGenericMotion(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return BoardView.this.inputHandler.handleTouch(event);
        }
    }

    static class Batch {
        int count;
        ArrayList items = new ArrayList<>();
    }

    static class Particle {
        float left;
        float top;
        float right;
        float bottom;
        float age;
        float alpha;
    }

    /**
     * Renderer running on the GL thread. Board data arrives in two BoardSnapshot buffers:
     * nextState is filled for the next frame, while boardState is the one being drawn.
     */
    private class BoardRenderer implements GLSurfaceView.Renderer {
        private int markCount;
        private Bitmap maskBitmap;
        private Bitmap tempBitmap;
        private float baseScale;
        private int uploadedVersion;
        private int sideClueIndex;
        private boolean reloadPending;
        private volatile boolean boardDirty;
        private volatile boolean frameDirty;
        private int frameCounter;
        private volatile boolean fontReady;
        private volatile boolean boardReady;
        private Bitmap imageBitmap;
        private float offsetX;
        private float offsetY;
        private Gfx.GlHelper.Texture fontTexture;
        private float cellWidth;
        private float cellHeight;
        int surfaceState;
        private boolean clipped;
        private boolean dimmed;
        private int firstCol;
        private int firstRow;
        private int lastCol;
        private int lastRow;
        private float sideClueLeftOffset;
        private final Object frameLock = new Object();
        private final Object bitmapLock = new Object();
        private Gfx.GlHelper.TiledTexture edgeMesh = new Gfx.GlHelper.TiledTexture();
        private Gfx.GlHelper.TiledTexture borderTexture = new Gfx.GlHelper.TiledTexture();
        private Gfx.GlHelper.Texture borderTexture2 = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture cellMesh = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture cursorTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture clueMesh = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture errorTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture highlightTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture arrowTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture arrowTexture2 = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture borders = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture drawCellBackground = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture bgTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.Texture downTexture = new Gfx.GlHelper.Texture();
        private Gfx.GlHelper.DigitFont borderMeshA = new Gfx.GlHelper.DigitFont();
        private Gfx.GlHelper.DigitFont borderMeshB = new Gfx.GlHelper.DigitFont();
        private Gfx.GlHelper.DigitFont sideClueLeft = null;
        private Marker[] markers = new Marker[3];
        private Gfx.GlHelper.SpriteBuffer spriteBuffer = new Gfx.GlHelper.SpriteBuffer();
        private Gfx.GlHelper.SpriteBatch spriteBatch = new Gfx.GlHelper.SpriteBatch();
        private Gfx.GlHelper.QuadBatch quadBatch = new Gfx.GlHelper.QuadBatch();
        private Gfx.GlHelper.LineBatch lineBatch = new Gfx.GlHelper.LineBatch();
        private ArrayList marks = new ArrayList<>();
        private Paint paint = new Paint();
        private PorterDuffColorFilter darkFilter = new PorterDuffColorFilter(0xFF181818, PorterDuff.Mode.MULTIPLY);
        private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        private int preparedVersion = -1;
        private HashMap textureCache = new HashMap<>();
        volatile BoardSnapshot boardState = new BoardSnapshot();
        volatile BoardSnapshot nextState = new BoardSnapshot();
        private RectF scratchRect = new RectF();
        private RectF clipRect = new RectF();
        private RectF cursorRect = new RectF();
        private RectF editRect = new RectF();
        private Rect tmpRect = new Rect();
        private RectF rowHighlightRect = new RectF();
        private RectF columnHighlightRect = new RectF();
        /**
         * Read once from the activity when the renderer is constructed, so activity must already
         * be set, and later changes to it are not seen here.
         */
        private float density = BoardView.this.activity.density;
        private boolean downsample = BoardView.this.activity.lowMemory;

        // render thread
        @Override
        public void onDrawFrame(GL10 gl) {
            // This is the outer BoardView field. A frame that arrives before it is assigned draws
            // nothing.
            if (renderer == null) {
                return;
            }
            // No snapshot yet, so wait 50 ms once on the render thread and look again. If there is
            // still none, clear to the black clear colour and request another frame, so the view
            // keeps polling instead of stalling. An interrupt during the sleep is ignored.
            if (!boardDirty) {
                Gfx.Logger.log("no data");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (!boardDirty) {
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    requestFrame();
                    Gfx.Logger.log("no data2");
                    return;
                }
            }

            // The snapshot writer fills nextState and raises frameDirty. The render thread swaps
            // the two buffers under frameLock, so a writer that takes the same lock never fills
            // the buffer being drawn. frameDirty is read before locking, so a flag raised just
            // after this check is picked up on the next frame.
            if (frameDirty) {
                synchronized (frameLock) {
                    // swap
                    BoardSnapshot temp = nextState;
                    nextState = boardState;
                    boardState = temp;
                    frameDirty = false;
                }
            }
            // A snapshot without a size draws nothing. Another frame is requested only when the
            // surface already has a size; otherwise onSurfaceChanged requests one once it does.
            if (boardState.screenWidth <= 0 || boardState.screenHeight <= 0) {
                Gfx.Logger.log("no size, surf: " + viewWidth + "x" + viewHeight);
                if (viewWidth > 0 && viewHeight > 0) {
                    requestFrame();
                }
                return;
            }

            resetViewport();
            if (preparedVersion != boardVersion) {
                prepareBoard(gl, true);
            }
            prepareBoardLayers(gl);
            if (!boardReady) {
                prepareGlObjects();
                boardReady = true;
            }
            gl.glViewport(0, 0, viewWidth, viewHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Top and bottom are swapped, so the origin is the top-left pixel and y grows
            // downwards, matching view and touch coordinates.
            GLU.gluOrtho2D(gl, 0, viewWidth, viewHeight, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            Gfx.GlHelper.resetRenderState(gl);
            gl.glDisable(GL10.GL_BLEND);
            // Worked example: zoom 10, zoomScale 1 and baseScale 1 give scale (1 + 1) * 1 = 2 and
            // scaleDiff 2 / 10 * 0.05 = 0.01. With screenWidth 1000 and scrollX 0, sx2 is then 500
            // * 0.01 - 500 = -495. zoom is a divisor here and must not be 0.
            float scale = (boardState.zoom * 0.1f + 1.0f) * (boardState.zoomScale * baseScale);
            float scaleDiff = scale / boardState.zoom * 0.05f;
            // the background scrolls slower than the board
            float sx2 = (boardState.scrollX + boardState.screenWidth * 0.5f) * scaleDiff - boardState.screenWidth * 0.5f;
            float sy2 = (boardState.scrollY + boardState.screenHeight * 0.5f) * scaleDiff - boardState.screenHeight * 0.5f;
            int color = boardState.dimBackground ? 0xFF888888 : 0xFFFFFFFF;
            edgeMesh.drawRegion(gl, 0, 0, viewWidth, viewHeight, scale, boardState.dimBackground, color, sx2, sy2);
            // From here until glLoadIdentity near the end of the frame, drawing happens in
            // scrolled board space. The screen-space overlays are drawn after that reset.
            gl.glTranslatef(-boardState.scrollX, -boardState.scrollY, 0);
            // These bounds are counted in cells: the top clue strip lies at negative rows and the
            // left clue strip at negative columns. For example, 20 columns with sideClueWidth 5
            // and clues on the left give left -5 and right 20. With clues on both sides, the far
            // side and a bottom strip of topClueHeight rows are added.
            int left = boardState.cluesRight ? 0 : -boardState.sideClueWidth;
            int right = boardState.cluesRight ? boardState.columns + boardState.sideClueWidth : boardState.columns;
            int top = -boardState.topClueHeight;
            int bottom = boardState.rows;
            if (boardState.cluesBothSides) {
                if (boardState.cluesRight) {
                    left -= boardState.sideClueWidth;
                } else {
                    right += boardState.sideClueWidth;
                }
                bottom += boardState.topClueHeight;
            }
            // When dimmed is set, the cell sprites below use multiply-style blending. An image
            // drawn behind the cells turns it off again.
            dimmed = boardState.colorMode || (boardState.boardColor == -1) || (boardState.fillColor == 0xFF181818);
            // In colour mode with a board colour, the board is drawn first in that colour and then
            // the playing area again in white. Only the frame and the clue margin keep the colour.
            boolean clip = boardState.colorMode && (boardState.boardColor != -1);
            // The 0.6-cell margin around the grid and clues becomes the visible board frame.
            setRect(left - 0.6f, top - 0.6f, right + 0.6f, bottom + 0.6f);
            // Kept because scratchRect is reused. The overlay image later aligns its board texture
            // to this corner.
            float boardLeft = scratchRect.left;
            float boardTop = scratchRect.top;
            borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true, boardState.boardColor, 0, 0);
            clipRect.set(scratchRect);
            if (clip) {
                setRect(0, 0, boardState.columns, boardState.rows);
                borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true, 0xFFFFFFFF, 0, 0);
            }

            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            Gfx.GlHelper.drawRectBorder(gl, clipRect, boardState.cellSizeX * 0.025f, 0x80404040);

            // The cast truncates towards zero, so any scroll between -1 and 0 cells still gives
            // column 0. For example, scrollX -30 and cellSizeX 40 give 0 although column -1 is
            // partly on screen; cellLeft and cellTop below subtract one for a negative scroll to
            // cover it.
            int startCol = (int) (boardState.scrollX / boardState.cellSizeX);
            int startRow = (int) (boardState.scrollY / boardState.cellSizeY);
            int visLeft = Math.max(0, startCol);
            int visTop = Math.max(0, startRow);
            // The +1 takes in the partly visible cell at the far edge. visRight and visBottom then
            // clamp the range into 0..columns and 0..rows.
            int endCol = (int) ((boardState.scrollX + boardState.screenWidth) / boardState.cellSizeX) + 1;
            int endRow = (int) ((boardState.scrollY + boardState.screenHeight) / boardState.cellSizeY) + 1;
            int visRight = Math.max(0, Math.min(boardState.columns, endCol));
            int visBottom = Math.max(0, Math.min(boardState.rows, endRow));
            // Cells under a floating clue panel are skipped. Its reserved size, in whole cells, is
            // cut from the left or top of the range, or from the right when the side clues are on
            // the right. The result stays within 0..visRight.
            firstCol = Math.max(0, Math.min(visLeft + (boardState.cluesRight ? 0
                    : (int) (boardState.cluePanels[1].reserved / boardState.cellSizeX)), visRight));
            firstRow = Math.max(0, Math.min(visTop + (int) (boardState.cluePanels[0].reserved / boardState.cellSizeY),
                    visBottom));
            lastCol = boardState.cluesRight ? Math.max(0, Math.min(visRight
                    - (int) (boardState.cluePanels[1].reserved / boardState.cellSizeX), visRight)) : visRight;
            lastRow = visBottom;
            int cellLeft = boardState.scrollX < 0 ? startCol - 1 : startCol;
            int cellTop = boardState.scrollY < 0 ? startRow - 1 : startRow;
            if (boardState.showImage) {
                uploadFont(gl);
                if (fontTexture != null) {
                    if (boardState.imageAlpha > 0) {
                        // imageAlpha goes into the top byte of the ARGB tint, so it must lie in
                        // 0..255.
                        int imageColor = boardState.imageAlpha << 24 | 0xFFFFFF;
                        setRect(0, 0, boardState.columns, boardState.rows);
                        // Fit mode 0 fills the board and crops the image to keep its aspect ratio;
                        // f3 is the image width when scaled to the board height. If the image is
                        // wider than the board, a centred horizontal slice of f1 / f3 of its width
                        // is used; otherwise a centred vertical slice. For example, a 200x100
                        // texture on a 100x100 board gives f3 200, aar 0.5, and texture x from
                        // 0.25 to 0.75 at full height.
                        if (boardState.imageFit == 0) {
                            int w = fontTexture.getWidth();
                            float ar = (float) fontTexture.getHeight() / w;
                            float f1 = scratchRect.right - scratchRect.left;
                            float f2 = scratchRect.bottom - scratchRect.top;
                            float f3 = f2 / ar;
                            float t1, t2, t3, t4;
                            if (f1 < f3) {
                                float aar = f1 / f3;
                                t1 = (aar + 1.0f) * 0.5f;
                                t3 = (1.0f - aar) * 0.5f;
                                t4 = 0.0f;
                                t2 = 1.0f;
                            } else {
                                float aar = f2 / (ar * f1);
                                t2 = (aar + 1.0f) * 0.5f;
                                t4 = (1.0f - aar) * 0.5f;
                                t3 = 0.0f;
                                t1 = 1.0f;
                            }
                            fontTexture.drawRegion(gl, scratchRect.left, scratchRect.top, f1, f2, t3, t4, t1, t2, true,
                                    imageColor);
                        } else {
                            GA.fitImageRect(scratchRect, boardState.imageFit, fontTexture.getWidth(),
                                    fontTexture.getHeight());
                            fontTexture.drawRectTinted(gl, scratchRect, imageColor);
                        }
                        // With an image behind the cells, the cells blend normally rather than by
                        // multiply.
                        dimmed = false;
                    }
                    // Set only when an image texture exists, and reset after the cell pass.
                    clipped = boardState.cellAlpha != 255;
                }
            }

            drawGridLines(gl, firstCol, lastCol, firstRow, lastRow, true, true, false, false, false, false, -1, -1, -1,
                    -1, false, false, false, false, 0, 0);
            setRect(left, top, right, bottom);
            Gfx.GlHelper.drawRectBorder(gl, scratchRect, boardState.cellSizeX * 0.08f, boardState.lineColor);
            spriteBatch.begin(spriteBuffer, true);
            // This blending must be undone right after spriteBatch.end below, because all later
            // drawing expects normal alpha blending.
            if (dimmed) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);

            for (int i = firstRow; i < lastRow; i++) {
                for (int j = firstCol; j < lastCol; j++) {
                    Puzzle.Cell cell = boardState.cell(j, i);
                    // Inside the selection, non-fixed cells are drawn as full-alpha tiles. When
                    // selecting by colour, only empty cells (colour -1), cells of the selected
                    // colour and cleared cells get the tile; all others fall through to normal
                    // cell drawing.
                    if (boardState.hasSelection && j >= boardState.selectionLeft && j <= boardState.selectionRight
                            && i >= boardState.selectionTop && i <= boardState.selectionBottom && !cell.fixed) {
                        if (!boardState.selectionByColor) {
                            drawTileAt(gl, boardState.cellIndex(j, i), j, i, 255, 0);
                            continue;
                        }
                        byte cellColor = cell.colorIndex;
                        if (cellColor == -1 || cellColor == boardState.selectionColor || cell.isCleared()) {
                            drawTileAt(gl, boardState.cellIndex(j, i), j, i, 255, 0);
                            continue;
                        }
                    }

                    drawBoardCell(gl, cell, j, i);
                }
            }
            spriteBatch.end(gl);
            if (dimmed) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            clipped = false;
            dimmed = true;
            // Queued marks are drawn once and the count is reset. A mark appears again only if it
            // is queued again before the next frame.
            if (markCount > 0) {
                for (int i = 0; i < markCount; i++) {
                    drawMark(gl, (GA.Mark) marks.get(i));
                }
                markCount = 0;
            }
            {
                // Edge fades along the top and bottom of the visible grid for the top clue panel,
                // at least 8 dp high. For example, cellHeight 30 and density 2 give max(9.9, 16) =
                // 16. A floating panel pushes the top fade below itself and shortens it to the
                // board left under the panel; heights of 1 px or less are skipped.
                GA.ClueRun run = boardState.cluePanels[0];
                float scaledH = Math.max(cellHeight * 0.33f, density * 8);
                scratchRect.left = firstCol * cellWidth;
                scratchRect.right = lastCol * cellWidth;
                int edgeTexture = GA.pickEdgeTexture(run, cellHeight, boardState.scrollY, boardState.rows,
                        boardState.screenHeight, false, true);
                if (edgeTexture != 0) {
                    scratchRect.top = boardState.scrollY;
                    float h;
                    if (run.floating) {
                        scratchRect.top += run.size;
                        h = Math.min(scaledH, boardState.rows * cellHeight - boardState.scrollY - run.size);
                    } else {
                        h = scaledH;
                    }
                    if (h > 1) {
                        scratchRect.bottom = scratchRect.top + h;
                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, edgeTexture, edgeTexture, 0, 0);
                    }
                }

                edgeTexture = GA.pickEdgeTexture(run, cellHeight, boardState.scrollY, boardState.rows,
                        boardState.screenHeight, false, false);
                if (edgeTexture != 0) {
                    scratchRect.bottom = boardState.scrollY + boardState.screenHeight;
                    scratchRect.top = scratchRect.bottom - scaledH;
                    Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, 0, edgeTexture, edgeTexture);
                }
            }

            {
                // The same fades on the left and right for the side clue panel. A floating panel
                // on the left moves the fade inward by its size, and a floating panel on the right
                // does the same on its side.
                GA.ClueRun run = boardState.cluePanels[1];
                float scaledW = Math.max(cellWidth * 0.33f, density * 8);
                scratchRect.top = firstRow * cellHeight;
                scratchRect.bottom = lastRow * cellHeight;
                int edgeTexture = GA.pickEdgeTexture(run, cellWidth, boardState.scrollX, boardState.columns,
                        boardState.screenWidth, boardState.cluesRight, true);
                if (edgeTexture != 0) {
                    scratchRect.left = boardState.scrollX;
                    float w;
                    if (!boardState.cluesRight && run.floating) {
                        scratchRect.left += run.size;
                        w = Math.min(scaledW, boardState.columns * cellWidth - boardState.scrollX - run.size);
                    } else {
                        w = scaledW;
                    }
                    scratchRect.right = scratchRect.left + w;
                    Gfx.GlHelper.fillRectGradient(gl, scratchRect, edgeTexture, 0, edgeTexture, 0);
                }

                edgeTexture = GA.pickEdgeTexture(run, cellWidth, boardState.scrollX, boardState.columns,
                        boardState.screenWidth, boardState.cluesRight, false);
                if (edgeTexture != 0) {
                    scratchRect.right = boardState.scrollX + boardState.screenWidth;
                    float w;
                    if (boardState.cluesRight && run.floating) {
                        scratchRect.right -= run.size;
                        w = Math.min(scaledW, boardState.scrollX + boardState.screenWidth - run.size);
                    } else {
                        w = scaledW;
                    }
                    scratchRect.left = scratchRect.right - w;
                    Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, edgeTexture, 0, edgeTexture);
                }
            }

            // ruler numbers every 5 cells
            if (boardState.showRuler) {
                uploadLabels(gl);
                borderMeshA.begin();
                float f = boardState.cellSizeY * 0.08f;
                if (boardState.columns >= 15) {
                    // Starts at the first multiple of 5 not below firstCol; for example firstCol 7
                    // gives (7 + 4) / 5 * 5 = 10. Index 0 is the board edge and gets no label, and
                    // boards narrower than 15 get no labels at all.
                    for (int i = (firstCol + 4) / 5 * 5; i <= lastCol && i < boardState.columns; i += 5) {
                        if (i == 0) {
                            continue;
                        }
                        // Column numbers sit at the lower edge of whichever is higher, the screen
                        // bottom or the board bottom.
                        drawCursor(gl, offsetX + i * cellWidth - f, Math.min(boardState.scrollY + boardState.screenHeight,
                                boardState.rows * boardState.cellSizeY) - f - 0, i, 1);
                    }
                }
                if (boardState.rows >= 15) {
                    for (int i = (firstRow + 4) / 5 * 5; i <= lastRow && i < boardState.rows; i += 5) {
                        if (i == 0) {
                            continue;
                        }
                        float x;
                        // Row numbers go on the side opposite the side clues and are kept on
                        // screen.
                        if (boardState.cluesRight) {
                            x = Math.max(boardState.scrollX, 0) + f;
                        } else {
                            x = Math.min(boardState.scrollX + boardState.screenWidth,
                                    boardState.columns * boardState.cellSizeX) - f;
                        }
                        drawCursor(gl, x, offsetY + i * cellHeight - f - 0, i, boardState.cluesRight ? -1 : 1);
                    }
                }

                borderMeshA.end(gl);
            }

            boolean cursorInClue;
            boolean editVisible;
            if (!boardState.cluesHidden) {
                boolean xor = boardState.colorMode ? boardState.darkColorClues : boardState.darkClues;

                float factor;
                int max, min;
                // completeAnim is expected in 0..400, so that max and min move from 128 and 64
                // towards 255 without passing it. For example, completeAnim 200 gives factor 0.5,
                // max (int)(64 + 127.5) = 191 and min (int)(127.5 + 32) = 159.
                if (boardState.completeAnim != 0) {
                    factor = boardState.completeAnim / 400.0f;
                    float full = 255.0f * factor;
                    float rest = 1.0f - factor;
                    max = (int) (128 * rest + full);
                    min = (int) (full + 64 * rest);
                } else {
                    factor = 1.0f;
                    max = 128;
                    min = 64;
                }

                boolean cursorFound = false;
                boolean editFound = false;
                int dimension = boardState.cluesBothSides ? 2 : 1;
                // Side clues (v 1) are drawn before column clues, and within each, the far side
                // before the main side. This way the main panels end up on top where they overlap.
                for (int v = 1; v >= 0; v--) {
                    for (int h = dimension - 1; h >= 0; h--) {
                        // v == 0: column clues, h == 0: main clue side
                        boolean mirrored = v == 0;
                        boolean reversed = h == 0;
                        Puzzle.Line line = boardState.lines[v];
                        // maxRuns is the number of clue slots across the panel; 0 means this
                        // direction has no clues.
                        int axis = line.maxRuns;
                        if (axis == 0) {
                            continue;
                        }

                        int start, end;
                        // Only the main-side panel in a scrolling layout limits itself to cells
                        // not covered by floating panels. All others use the plain visible range.
                        if (boardState.scrollClues && reversed) {
                            start = mirrored ? firstCol : firstRow;
                            end = mirrored ? lastCol : lastRow;
                        } else {
                            start = mirrored ? visLeft : visTop;
                            end = mirrored ? visRight : visBottom;
                        }
                        GA.ClueRun run = boardState.cluePanels[v];
                        boolean animate = reversed && run.floating;
                        // When rotated, the slots sit after the board (numclues + slot); otherwise
                        // they sit before it (slot - axis). For example, axis 4 puts slots 0..3 at
                        // -4..-1, next to the board, while with 20 rows a rotated panel puts them
                        // at 20..23.
                        boolean rotated = mirrored ? !reversed : boardState.cluesRight == reversed;
                        // last packs the runs against the far end of the slots. On the main side,
                        // an order other than 1 flips it.
                        boolean last;
                        if (mirrored) {
                            last = reversed;
                        } else {
                            last = boardState.cluesRight != reversed;
                        }
                        if (reversed && run.order != 1) {
                            last = !last;
                        }
                        int numclues = mirrored ? boardState.rows : boardState.columns;
                        boolean test;
                        int bb, jj;
                        // A floating panel is drawn in its own space, shifted by its offset and
                        // scroll and using its own cell size. Non-floating panels reset the
                        // viewport instead.
                        if (animate) {
                            if (mirrored) {
                                setViewport(0, run.offset + run.scroll, boardState.cellSizeX, run.cellSize);
                            } else if (boardState.cluesRight) {
                                setViewport(run.offset - run.scroll
                                        + boardState.columns * (boardState.cellSizeX - run.cellSize), 0, run.cellSize,
                                        boardState.cellSizeY);
                            } else {
                                setViewport(run.offset + run.scroll, 0, run.cellSize, boardState.cellSizeY);
                            }

                            // A panel shrunk below its full size, with 0.9 px of tolerance, is
                            // scissored to its visible part. glScissor counts y from the bottom of
                            // the surface, so the box for the top panel starts at screenHeight -
                            // size.
                            test = run.size < run.fullSize - 0.9f;
                            if (test) {
                                int scissorW = mirrored ? boardState.screenWidth : (int) run.size;
                                int scissorH = mirrored ? (int) run.size : boardState.screenHeight;
                                int scissorX = !mirrored && boardState.cluesRight
                                        ? boardState.screenWidth - (int) run.size : 0;
                                gl.glScissor(scissorX, mirrored ? boardState.screenHeight - scissorH : 0, scissorW,
                                        scissorH);
                                gl.glEnable(GL10.GL_SCISSOR_TEST);
                                // In scroll mode 0, only the slots within the visible part of the
                                // panel are drawn. For example, fullSize 200, size 100, scroll 0
                                // and axis 8 give bb 4 and jj 8. A right-hand side panel uses bb 0
                                // and jj 4 for the same numbers instead.
                                if (run.scrollMode == 0) {
                                    if (!mirrored && reversed && boardState.cluesRight) {
                                        bb = (int) (run.scroll * axis / run.fullSize);
                                        jj = (int) ((run.scroll + run.size) * axis / run.fullSize);
                                    } else {
                                        jj = (int) ((run.fullSize - run.scroll) * axis / run.fullSize);
                                        bb = (int) ((run.fullSize - run.size - run.scroll) * axis / run.fullSize);
                                    }
                                } else {
                                    jj = axis;
                                    bb = 0;
                                }
                            } else {
                                jj = axis;
                                bb = 0;
                            }
                        } else {
                            resetViewport();
                            jj = axis;
                            bb = 0;
                            test = false;
                        }

                        if (mirrored) {
                            if (reversed) {
                                setRect(start, -boardState.topClueHeight, end, 0);
                            } else {
                                setRect(start, boardState.rows, end, boardState.rows + boardState.topClueHeight);
                            }
                        } else if (boardState.cluesRight ? !reversed : reversed) {
                            setRect(-boardState.sideClueWidth, start, 0, end);
                        } else {
                            setRect(boardState.columns, start, boardState.columns + boardState.sideClueWidth, end);
                        }
                        // In colour mode the panel is painted white, so the multiply pass below
                        // can tint each run with its own colour.
                        borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true,
                                boardState.colorMode ? 0xFFFFFFFF : boardState.clueBackground, 0, 0);

                        // colored clue backgrounds
                        if (boardState.colorMode) {
                            // DST_COLOR with ZERO multiplies the framebuffer by the quad colour.
                            // Normal blending is restored after the batch.
                            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                            quadBatch.begin(true, 0);
                            for (int i = start; i < end; i++) {
                                Puzzle.LineRuns lr = line.lineRuns[i];
                                boolean active = isActiveRun(lr, mirrored, i);
                                int n = lr.runs.length;
                                for (int k = 0; k < n; k++) {
                                    // Slot index of run k. With last set, the runs fill the final
                                    // n slots; for example axis 5 and 2 runs give slots 3 and 4.
                                    // Slots outside bb..jj are hidden by the panel scroll.
                                    int h2 = last ? k + axis - n : k;
                                    if (h2 < bb || h2 > jj) {
                                        continue;
                                    }
                                    int pos = h2 + (rotated ? numclues : -axis);
                                    int a, b;
                                    if (mirrored) {
                                        a = i;
                                        b = pos;
                                    } else {
                                        a = pos;
                                        b = i;
                                    }
                                    if (!animate) {
                                        // Fixed panels drop clue cells outside the visible cell
                                        // range; floating panels skip this test.
                                        if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                            continue;
                                        }
                                    }
                                    setCellRect(a, b);
                                    Puzzle.Run run1 = lr.runs[k];
                                    int runColor = boardState.palette[run1.color];
                                    // An active run's colour is mixed by alpha 128, or by max for
                                    // a solved line during the completion animation.
                                    if (active) {
                                        int alpha;
                                        if (boardState.completeAnim != 0 && lr.solved) {
                                            alpha = max;
                                        } else {
                                            alpha = 128;
                                        }
                                        if (boardState.darkColorClues) {
                                            runColor = Util.scaleRgbByAlpha(runColor, alpha);
                                        } else {
                                            runColor = Util.screenBlend(runColor, alpha);
                                        }
                                    }
                                    quadBatch.drawRect(gl, scratchRect, runColor);
                                }
                                // The slots not used by runs get a single clueBackground rect:
                                // before the runs when they are packed to the end, after them
                                // otherwise. It is drawn only if that span reaches the visible
                                // slot range.
                                int empty = axis - n;
                                if (empty > 0 && (last ? empty > bb : axis - empty <= jj)) {
                                    int pos = (last ? 0 : n) + (rotated ? numclues : -axis);
                                    if (mirrored) {
                                        setRect(i, pos, i + 1, pos + empty);
                                    } else {
                                        setRect(pos, i, pos + empty, i + 1);
                                    }
                                    quadBatch.drawRect(gl, scratchRect, boardState.clueBackground);
                                }
                            }
                            quadBatch.end(gl);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }

                        if (boardState.showHints) {
                            quadBatch.begin(false, 0x38FF4060);
                            for (int i = start; i < end; i++) {
                                Puzzle.LineRuns lr = line.lineRuns[i];
                                if (lr.highlighted) {
                                    // Without colour mode n is taken as 0, so the whole slot strip
                                    // of a hinted line is tinted.
                                    int n = boardState.colorMode ? lr.runs.length : 0;
                                    int empty = axis - n;
                                    if (empty > 0 && (last ? empty > bb : axis - empty <= jj)) {
                                        int pos = (last ? 0 : n) + (rotated ? numclues : -axis);
                                        if (mirrored) {
                                            setRect(i, pos, i + 1, pos + empty);
                                        } else {
                                            setRect(pos, i, pos + empty, i + 1);
                                        }
                                        quadBatch.drawRect(gl, scratchRect, 0x38FF4060);
                                    }
                                }
                            }
                            quadBatch.end(gl);
                        }

                        if (mirrored) {
                            if (reversed) {
                                drawGridLines(gl, start, end, -boardState.topClueHeight, 0, false, true, true, true,
                                        true, true, 0, boardState.columns, -boardState.topClueHeight, 0, false, true,
                                        animate, false, 0, 0);
                            } else {
                                drawGridLines(gl, start, end, boardState.rows, bottom, false, true, true, true, true,
                                        true, 0, boardState.columns, boardState.rows, bottom, false, false, false,
                                        false, 0, 0);
                            }
                        } else if (boardState.cluesRight ? !reversed : reversed) {
                            drawGridLines(gl, -boardState.sideClueWidth, 0, start, end, true, false, true, true, true,
                                    true, -boardState.sideClueWidth, 0, 0, boardState.rows, !boardState.cluesRight,
                                    false, false, animate, 0, 0);
                        } else {
                            drawGridLines(gl, boardState.columns, right, start, end, true, false, true, true, true,
                                    true, boardState.columns, right, 0, boardState.rows, boardState.cluesRight, false,
                                    false, animate, boardState.columns, 0);
                        }

                        // separator line of a partly hidden clue panel
                        if (test) {
                            // The separator is drawn with the scissor off so it can lie on the
                            // panel's inner edge. The scissor is switched back on before the
                            // digits.
                            gl.glDisable(GL10.GL_SCISSOR_TEST);
                            if (mirrored) {
                                scratchRect.left = start * cellWidth - cellWidth * 0.08f * 0.49f;
                                scratchRect.right = end * cellWidth + cellWidth * 0.08f * 0.49f;
                                scratchRect.bottom = boardState.scrollY + run.size;
                                Gfx.GlHelper.drawLine(gl, scratchRect.left, scratchRect.bottom, scratchRect.right,
                                        scratchRect.bottom, cellHeight * 0.08f, boardState.lineColor);
                            } else {
                                scratchRect.top = start * cellHeight;
                                scratchRect.bottom = end * cellHeight;
                                scratchRect.right = boardState.scrollX
                                        + (boardState.cluesRight ? boardState.screenWidth - run.size : run.size);
                                Gfx.GlHelper.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                        scratchRect.bottom, cellWidth * 0.08f, boardState.lineColor);
                            }
                        }

                        if (boardState.showHints) {
                            float inset = boardState.cellSizeX * 0.05f * 0.5f;
                            boolean started = false;
                            for (int i = start; i < end; i++) {
                                if (!line.lineRuns[i].highlighted) {
                                    continue;
                                }
                                if (!started) {
                                    lineBatch.begin();
                                    started = true;
                                }
                                if (mirrored) {
                                    if (reversed) {
                                        setRect(i, -boardState.topClueHeight, i + 1, 0);
                                        if (test) {
                                            scratchRect.top = boardState.scrollY;
                                            scratchRect.bottom = boardState.scrollY + run.size;
                                        }
                                        // clipBounds may leave an inverted rect for a line fully
                                        // hidden by the panel. Such lines are skipped.
                                        clipBounds(true, scratchRect, mirrored, run);
                                        if (scratchRect.left <= scratchRect.right) {
                                            lineBatch.drawLine(gl, scratchRect.left + inset, scratchRect.top,
                                                    scratchRect.left + inset, scratchRect.bottom,
                                                    boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.right - inset, scratchRect.top,
                                                    scratchRect.right - inset, scratchRect.bottom,
                                                    boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.left, scratchRect.top,
                                                    scratchRect.right, scratchRect.top, boardState.cellSizeX * 0.3f,
                                                    0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom,
                                                    scratchRect.right, scratchRect.bottom,
                                                    boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                        }
                                    } else {
                                        setRect(i, boardState.rows, i + 1, boardState.rows + boardState.topClueHeight);
                                        lineBatch.drawLine(gl, scratchRect.left + inset, scratchRect.top,
                                                scratchRect.left + inset, scratchRect.bottom,
                                                boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.right - inset, scratchRect.top,
                                                scratchRect.right - inset, scratchRect.bottom,
                                                boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom, scratchRect.right,
                                                scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.right,
                                                scratchRect.top, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                    }
                                } else if (boardState.cluesRight ? !reversed : reversed) {
                                    setRect(-boardState.sideClueWidth, i, 0, i + 1);
                                    if (reversed && test) {
                                        scratchRect.left = boardState.scrollX;
                                        scratchRect.right = boardState.scrollX + run.size;
                                    }
                                    if (reversed) {
                                        clipBounds(true, scratchRect, mirrored, run);
                                        if (scratchRect.top > scratchRect.bottom) {
                                            continue;
                                        }
                                    }
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.top + inset, scratchRect.right,
                                            scratchRect.top + inset, boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom - inset,
                                            scratchRect.right, scratchRect.bottom - inset,
                                            boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.left,
                                            scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                            scratchRect.bottom, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                } else {
                                    setRect(boardState.columns, i, boardState.columns + boardState.sideClueWidth,
                                            i + 1);
                                    if (reversed && test) {
                                        scratchRect.left = boardState.scrollX + boardState.screenWidth - run.size;
                                        scratchRect.right = boardState.scrollX + boardState.screenWidth;
                                    }
                                    if (reversed) {
                                        clipBounds(true, scratchRect, mirrored, run);
                                        if (scratchRect.top > scratchRect.bottom) {
                                            continue;
                                        }
                                    }
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.top + inset, scratchRect.right,
                                            scratchRect.top + inset, boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom - inset,
                                            scratchRect.right, scratchRect.bottom - inset,
                                            boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                            scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                    lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.left,
                                            scratchRect.bottom, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                }
                            }
                            if (started) {
                                lineBatch.end(gl);
                            }
                        }

                        if (test) {
                            gl.glEnable(GL10.GL_SCISSOR_TEST);
                        }

                        // clue numbers
                        int markerIndex;
                        // Each floating main-side panel has its own digit buffer (1 for top, 2 for
                        // side), while all fixed panels share buffer 0. The buffer is prepared
                        // only once a digit is actually visible.
                        if (run.floating && reversed) {
                            markerIndex = mirrored ? 1 : 2;
                        } else {
                            markerIndex = 0;
                        }
                        Gfx.GlHelper.DigitFont digits = markers[markerIndex].buffer;
                        boolean digitsStarted = false;
                        for (int i = start; i < end; i++) {
                            Puzzle.LineRuns lr = line.lineRuns[i];
                            boolean active = isActiveRun(lr, mirrored, i);
                            int n = lr.runs.length;
                            for (int k = 0; k < n; k++) {
                                int fromEnd = k + axis - n;
                                int h2 = last ? fromEnd : k;
                                if (h2 < bb || h2 > jj) {
                                    continue;
                                }
                                int pos = h2 + (rotated ? numclues : -axis);
                                int a, b;
                                if (mirrored) {
                                    a = i;
                                    b = pos;
                                } else {
                                    a = pos;
                                    b = i;
                                }
                                if (!animate) {
                                    if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                        continue;
                                    }
                                }
                                if (!digitsStarted) {
                                    prepareMarker(gl, markerIndex);
                                    digits.begin();
                                    digitsStarted = true;
                                }
                                setCellRect(a, b);
                                // Clue cells are indexed by the slot counted from the panel end,
                                // whatever last is. An index past the end of clueCells means there
                                // is no cell, and it reads as state -1.
                                int cellIndex = fromEnd * line.stride + i;
                                Puzzle.Cell[] cells = line.clueCells;
                                byte state = cellIndex >= cells.length ? (byte) -1 : cells[cellIndex].state;
                                float textX = scratchRect.left + cellWidth * 0.5f;
                                float textY = scratchRect.bottom - cellHeight * 0.5f;
                                Puzzle.Run run1 = lr.runs[k];
                                boolean dark;
                                if (boardState.colorMode) {
                                    dark = boardState.darkColors[run1.color];
                                } else {
                                    dark = boardState.darkClues;
                                }
                                int textColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                // Crossed-out clues (state 1) keep their colour at half alpha.
                                if (boardState.dimCrossedClues && state == 1) {
                                    textColor = 0x80000000 | 0xFFFFFF & textColor;
                                }
                                int runColor;
                                // Digits of the active line are drawn faint. For a solved line
                                // they blend back towards the normal colour as the completion
                                // animation runs.
                                if (active) {
                                    runColor = xor ? 0x40F0F0F0 : 0x40181818;
                                    if (boardState.completeAnim != 0 && lr.solved) {
                                        runColor = Util.blendColors(runColor, textColor, factor);
                                    }
                                } else {
                                    runColor = textColor;
                                }
                                digits.drawDigit(gl, run1.length, textX, textY, 0, 0, runColor);
                            }
                        }
                        if (digitsStarted) {
                            digits.end(gl);
                        }

                        // clue cell marks
                        spriteBatch.begin(spriteBuffer, true);
                        // Premultiplied-alpha blending is used for the clue mark sprites; normal
                        // blending returns after the batch.
                        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        for (int i = start; i < end; i++) {
                            Puzzle.LineRuns lr = line.lineRuns[i];
                            boolean active = isActiveRun(lr, mirrored, i);
                            int n = lr.runs.length;
                            for (int k = 0; k < n; k++) {
                                int fromEnd = k + axis - n;
                                int h2 = last ? fromEnd : k;
                                if (h2 < bb || h2 > jj) {
                                    continue;
                                }
                                int pos = h2 + (rotated ? numclues : -axis);
                                int a, b;
                                if (mirrored) {
                                    a = i;
                                    b = pos;
                                } else {
                                    a = pos;
                                    b = i;
                                }
                                if (!animate) {
                                    if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                        continue;
                                    }
                                }
                                Puzzle.Cell cell = line.clueCells[fromEnd * line.stride + i];
                                boolean dark;
                                if (boardState.colorMode) {
                                    dark = boardState.darkColors[lr.runs[k].color];
                                } else {
                                    dark = boardState.darkClues;
                                }
                                int textColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                if (active) {
                                    boolean fading = boardState.completeAnim != 0 && lr.solved;
                                    int markColor = xor ? 0xFFF0F0F0 : 0xFF181818;
                                    if (fading) {
                                        markColor = Util.blendColors(markColor, textColor, factor);
                                    }
                                    drawClueMark(gl, cell.colorIndex, a, b, markColor, fading ? min : 64);
                                } else {
                                    drawClueCell(gl, cell, a, b, textColor);
                                }
                            }
                        }
                        spriteBatch.end(gl);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        // shadows at the edges of the clue panel
                        if (mirrored) {
                            scratchRect.left = start * cellWidth;
                            scratchRect.right = end * cellWidth;
                            // Shadow depth is capped at half a cell or 10 dp, whichever is larger.
                            // An expanded panel uses a quarter of its size; otherwise the depth is
                            // how far the board has scrolled past that edge. For example,
                            // cellHeight 30, density 2 and scrollY -12 give min(20, 12) = 12.
                            float maxH = Math.max(cellHeight * 0.5f, density * 10.0f);
                            float shadowH;
                            if (reversed && run.expanded) {
                                shadowH = Math.min(maxH, run.size * 0.25f);
                            } else {
                                shadowH = Math.min(maxH, reversed ? -boardState.scrollY
                                        : boardState.screenHeight - (boardState.rows * cellHeight - boardState.scrollY));
                            }
                            if (shadowH > 1) {
                                int edgeColor = GA.clueEdgeShadow(run, cellHeight, boardState.scrollY, axis,
                                        boardState.rows, boardState.screenHeight, reversed, false, true);
                                if (edgeColor != 0) {
                                    scratchRect.bottom = boardState.scrollY + run.size;
                                    scratchRect.top = scratchRect.bottom - shadowH;
                                    Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, 0, edgeColor, edgeColor);
                                }
                                int outerColor = GA.clueEdgeShadow(run, cellHeight, boardState.scrollY, axis,
                                        boardState.rows, boardState.screenHeight, reversed, false, false);
                                if (outerColor != 0) {
                                    if (reversed) {
                                        scratchRect.top = boardState.scrollY;
                                        scratchRect.bottom = scratchRect.top + shadowH;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, outerColor, outerColor, 0, 0);
                                    } else {
                                        scratchRect.bottom = boardState.scrollY + boardState.screenHeight;
                                        scratchRect.top = scratchRect.bottom - shadowH;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, 0, outerColor, outerColor);
                                    }
                                }
                            }
                        } else {
                            scratchRect.top = start * cellHeight;
                            scratchRect.bottom = end * cellHeight;
                            float maxW = Math.max(cellWidth * 0.5f, density * 10.0f);
                            float shadowW;
                            if (reversed && run.expanded) {
                                shadowW = Math.min(maxW, run.size * 0.25f);
                            } else {
                                shadowW = Math.min(maxW, reversed == boardState.cluesRight
                                        ? boardState.screenWidth - (boardState.columns * cellWidth - boardState.scrollX)
                                        : -boardState.scrollX);
                            }
                            if (shadowW > 1) {
                                int edgeColor = GA.clueEdgeShadow(run, cellWidth, boardState.scrollX, axis,
                                        boardState.columns, boardState.screenWidth, reversed, boardState.cluesRight,
                                        true);
                                if (edgeColor != 0) {
                                    if (boardState.cluesRight == reversed) {
                                        scratchRect.left = boardState.scrollX + boardState.screenWidth - run.size;
                                        scratchRect.right = scratchRect.left + shadowW;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, edgeColor, 0, edgeColor, 0);
                                    } else {
                                        scratchRect.right = boardState.scrollX + run.size;
                                        scratchRect.left = scratchRect.right - shadowW;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, edgeColor, 0, edgeColor);
                                    }
                                }
                                int outerColor = GA.clueEdgeShadow(run, cellWidth, boardState.scrollX, axis,
                                        boardState.columns, boardState.screenWidth, reversed, boardState.cluesRight,
                                        false);
                                if (outerColor != 0) {
                                    if (boardState.cluesRight == reversed) {
                                        scratchRect.right = boardState.scrollX + boardState.screenWidth;
                                        scratchRect.left = scratchRect.right - shadowW;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, 0, outerColor, 0, outerColor);
                                    } else {
                                        scratchRect.left = boardState.scrollX;
                                        scratchRect.right = scratchRect.left + shadowW;
                                        Gfx.GlHelper.fillRectGradient(gl, scratchRect, outerColor, 0, outerColor, 0);
                                    }
                                }
                            }
                        }

                        if (boardState.hoverActive) {
                            if (mirrored) {
                                if (reversed) {
                                    setRect(boardState.hoverCell.x, -boardState.topClueHeight,
                                            boardState.hoverCell.x + 1, 0);
                                } else {
                                    setRect(boardState.hoverCell.x, boardState.rows, boardState.hoverCell.x + 1,
                                            boardState.rows + boardState.topClueHeight);
                                }
                            } else if (boardState.cluesRight ? !reversed : reversed) {
                                setRect(-boardState.sideClueWidth, boardState.hoverCell.y, 0,
                                        boardState.hoverCell.y + 1);
                            } else {
                                setRect(boardState.columns, boardState.hoverCell.y,
                                        boardState.columns + boardState.sideClueWidth, boardState.hoverCell.y + 1);
                            }
                            // With ONE and ONE_MINUS_SRC_COLOR, black leaves the framebuffer
                            // unchanged and grey brightens it, so blending from black fades the
                            // hover band in.
                            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_COLOR);
                            int hoverColor = 0xFF505050;
                            if (boardState.hoverAlpha != 1.0f) {
                                hoverColor = Util.blendColors(0xFF000000, 0xFF505050, boardState.hoverAlpha);
                            }
                            Gfx.GlHelper.fillRect(gl, scratchRect, hoverColor);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }
                        if (test) {
                            gl.glDisable(GL10.GL_SCISSOR_TEST);
                        }

                        if (boardState.editState > 0) {
                            // editStart 0 selects the whole line, counted back from the panel end
                            // as -n..-1; otherwise editStart and editEnd are used as given, in
                            // either order. The range is then moved into slot positions like the
                            // runs: by axis - n when not packed to the end, and by numclues + axis
                            // when rotated. For example, 3 runs with axis 5, packed to the end and
                            // not rotated, give cells -3..-1 beside the board.
                            if (v == boardState.editDirection && h == boardState.editSide) {
                                Puzzle.LineRuns lr = line.lineRuns[boardState.editLine];
                                int from;
                                if (boardState.editStart == 0) {
                                    from = -lr.runs.length;
                                } else {
                                    from = boardState.editStart;
                                }
                                int to;
                                if (boardState.editStart == 0) {
                                    to = -1;
                                } else {
                                    to = boardState.editEnd;
                                }
                                if (to < from) {
                                    int tmp = to;
                                    to = from;
                                    from = tmp;
                                }
                                if (!last) {
                                    from -= axis - lr.runs.length;
                                    to -= axis - lr.runs.length;
                                }
                                if (rotated) {
                                    int shift = numclues + axis;
                                    from += shift;
                                    to += shift;
                                }
                                if (mirrored) {
                                    setRect(boardState.editLine, from, boardState.editLine + 1, to + 1);
                                } else {
                                    setRect(from, boardState.editLine, to + 1, boardState.editLine + 1);
                                }
                                if (reversed) {
                                    clipBounds(false, scratchRect, mirrored, run);
                                }
                                // Copied because every later step reuses scratchRect.
                                editRect.set(scratchRect);
                                editFound = true;
                            }
                        } else if (boardState.showCursor && boardState.cursorInClues && v == boardState.cursorDirection
                                && h == boardState.cursorSide) {
                            setCellRect(boardState.cursorPos.x, boardState.cursorPos.y);
                            if (reversed) {
                                clipBounds(false, scratchRect, mirrored, run);
                            }
                            // A cursor in a floating side panel is kept off the top panel. If it
                            // ends above the top panel's offset, only its part over the side clue
                            // strip remains; otherwise its top edge is clamped to that offset.
                            if (reversed && !mirrored && !boardState.scrollClues) {
                                if (scratchRect.bottom < boardState.cluePanels[0].offset) {
                                    if (boardState.cluesRight) {
                                        scratchRect.left = Math.max(scratchRect.left,
                                                boardState.columns * boardState.cellSizeX);
                                    } else {
                                        scratchRect.right = Math.min(scratchRect.right, 0.0f);
                                    }
                                } else if (boardState.cluesRight
                                        ? scratchRect.left < boardState.columns * boardState.cellSizeX
                                        : scratchRect.right > 0.0f) {
                                    scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                                }
                            }
                            // Copied because every later step reuses scratchRect.
                            cursorRect.set(scratchRect);
                            cursorFound = true;
                        }
                    }
                }
                // Leave the space of the last floating panel before board-space drawing continues.
                resetViewport();
                cursorInClue = cursorFound;
                editVisible = editFound;
            } else {
                editVisible = false;
                cursorInClue = false;
            }

            boolean columnHighlight;
            // The column highlight runs from the top clues down to the bottom clue strip, or to
            // the visible bottom when there is none. It is trimmed so it does not cover the side
            // clue panel, and drawn only if some width remains.
            if (boardState.highlightColumn >= 0 && boardState.highlightColumn < boardState.columns) {
                int hlTop = -boardState.topClueHeight;
                int hlBottom = boardState.cluesBothSides ? boardState.rows + boardState.topClueHeight : visBottom;
                setRect(boardState.highlightColumn, hlTop, boardState.highlightColumn + 1, hlBottom);
                if (boardState.cluesRight) {
                    scratchRect.right = Math.min(scratchRect.right,
                            boardState.columns * boardState.cellSizeX + boardState.cluePanels[1].offset);
                } else {
                    scratchRect.left = Math.max(scratchRect.left, boardState.cluePanels[1].offset);
                }
                if (scratchRect.right >= scratchRect.left) {
                    columnHighlightRect.set(scratchRect);
                    columnHighlight = true;
                } else {
                    columnHighlight = false;
                }
            } else {
                columnHighlight = false;
            }
            boolean rowHighlight;
            if (boardState.highlightRow >= 0 && boardState.highlightRow < boardState.rows) {
                // The row highlight spans the side clues on each side that has them, and otherwise
                // stops at the visible edge. It is trimmed below the top panel's offset.
                int hlLeft = boardState.cluesRight && !boardState.cluesBothSides ? visLeft : -boardState.sideClueWidth;
                int hlRight = !boardState.cluesRight && !boardState.cluesBothSides ? visRight
                        : boardState.columns + boardState.sideClueWidth;
                setRect(hlLeft, boardState.highlightRow, hlRight, boardState.highlightRow + 1);
                scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                if (scratchRect.bottom >= scratchRect.top) {
                    rowHighlightRect.set(scratchRect);
                    rowHighlight = true;
                } else {
                    rowHighlight = false;
                }
            } else {
                rowHighlight = false;
            }
            // Both halos are drawn before both outlines, so neither highlight's halo covers the
            // other's outline.
            if (columnHighlight) {
                Gfx.GlHelper.drawRoundRect(gl, columnHighlightRect, boardState.cellSizeX * 0.1f,
                        boardState.cellSizeX * 0.16f, 0x80F0F0F0);
            }
            if (rowHighlight) {
                Gfx.GlHelper.drawRoundRect(gl, rowHighlightRect, boardState.cellSizeX * 0.1f,
                        boardState.cellSizeX * 0.16f, 0x80F0F0F0);
            }
            if (columnHighlight) {
                Gfx.GlHelper.drawRoundRect(gl, columnHighlightRect, boardState.cellSizeX * 0.1f,
                        boardState.cellSizeX * 0.08f, boardState.highlightColor);
            }
            if (rowHighlight) {
                Gfx.GlHelper.drawRoundRect(gl, rowHighlightRect, boardState.cellSizeX * 0.1f,
                        boardState.cellSizeX * 0.08f, boardState.highlightColor);
            }

            // Run marks need at least 4 cells, and flash effects last for 500 ms.
            if (boardState.showOverlay || boardState.rowRunLength > 3 || boardState.columnRunLength > 3
                    || boardState.flashTime <= 500 && (boardState.flashArea
                    || boardState.flashRects != null && !boardState.flashRectsHidden)) {
                boolean topFloating = boardState.cluePanels[0].floating;
                boolean sideFloating = boardState.cluePanels[1].floating;
                boolean scissor = topFloating || sideFloating;
                boolean draw;
                // The scissor box leaves out the floating panels: the side panel's width on its
                // own side, and the top panel's height at the top of the screen, since y is
                // counted from the bottom. If no area is left, nothing is drawn and the scissor
                // stays off.
                if (scissor) {
                    // keep the overlays out of the floating clue panels
                    int w = boardState.screenWidth;
                    if (sideFloating) {
                        w -= (int) boardState.cluePanels[1].size;
                    }
                    int h;
                    if (topFloating) {
                        h = boardState.screenHeight - (int) boardState.cluePanels[0].size;
                    } else {
                        h = boardState.screenHeight;
                    }
                    int x = sideFloating && !boardState.cluesRight ? (int) boardState.cluePanels[1].size : 0;
                    if (w <= 0 || h <= 0) {
                        draw = false;
                        scissor = false;
                    } else {
                        gl.glScissor(x, 0, w, h);
                        gl.glEnable(GL10.GL_SCISSOR_TEST);
                        draw = true;
                    }
                } else {
                    draw = true;
                }
                if (draw) {
                    if (boardState.showOverlay) {
                        drawLayer(gl, 0);
                    }
                    if (boardState.rowRunLength > 3) {
                        setRect(boardState.rowRunStart, boardState.lastCell.y,
                                boardState.rowRunStart + boardState.rowRunLength, boardState.lastCell.y + 1);
                        Gfx.GlHelper.drawRoundRect(gl, scratchRect, boardState.cellSizeX * 0.1f,
                                boardState.cellSizeX * 0.08f, boardState.markColor);
                    }
                    if (boardState.columnRunLength > 3) {
                        setRect(boardState.lastCell.x, boardState.columnRunStart, boardState.lastCell.x + 1,
                                boardState.columnRunStart + boardState.columnRunLength);
                        Gfx.GlHelper.drawRoundRect(gl, scratchRect, boardState.cellSizeX * 0.1f,
                                boardState.cellSizeX * 0.08f, boardState.markColor);
                    }
                    if (boardState.flashTime <= 500) {
                        if (boardState.flashArea) {
                            setRect(boardState.flashRect.left, boardState.flashRect.top,
                                    boardState.flashRect.right + 1, boardState.flashRect.bottom + 1);
                            float frame = boardState.cellSizeX * 0.1f;
                            if (boardState.flashTime != 0) {
                                // A negative inset grows the rect outward, up to -85 dp at 500 ms.
                                // For example, flashTime 250 and density 2 give grow -85, so the
                                // rect extends by 85 px on each side and frame widens by 85. At
                                // flashTime 0 it is drawn at rest size.
                                float grow = density * -85.0f * boardState.flashTime / 500.0f;
                                scratchRect.inset(grow, grow);
                                frame -= grow;
                            }
                            Gfx.GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.2f,
                                    boardState.markColor);
                        }
                        if (boardState.flashRects != null && !boardState.flashRectsHidden) {
                            for (Rect rect : boardState.flashRects) {
                                float frame = boardState.cellSizeX * 0.1f;
                                // A rect with right < left marks a single cell at its left and top
                                // corner, and it is drawn without growth.
                                if (rect.right < rect.left) {
                                    setRect(rect.left, rect.top, rect.left + 1, rect.top + 1);
                                    Gfx.GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.08f,
                                            boardState.markColor);
                                } else {
                                    setRect(rect.left, rect.top, rect.right + 1, rect.bottom + 1);
                                    // Flash rects grow only when no flash area is present.
                                    if (boardState.flashTime != 0 && !boardState.flashArea) {
                                        float grow = density * -85.0f * boardState.flashTime / 500.0f;
                                        scratchRect.inset(grow, grow);
                                        frame -= grow;
                                    }
                                    Gfx.GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.2f,
                                            boardState.markColor);
                                }
                            }
                        }
                    }
                }
                if (scissor) {
                    gl.glDisable(GL10.GL_SCISSOR_TEST);
                }
            }

            // An open edit range replaces the cursor.
            if (editVisible) {
                Gfx.GlHelper.drawRoundRect(gl, editRect, boardState.cellSizeX * 0.1f, boardState.cellSizeX * 0.2f,
                        boardState.markColor);
            } else if (boardState.showCursor && (cursorInClue || boardState.cursorVisible)) {
                // A board cursor is trimmed so it does not extend under the clue panels. It is
                // drawn only if some area remains.
                if (!cursorInClue) {
                    setCellRect(boardState.cursorPos.x, boardState.cursorPos.y);
                    scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                    if (boardState.cluesRight) {
                        scratchRect.right = Math.min(scratchRect.right,
                                boardState.columns * boardState.cellSizeX + boardState.cluePanels[1].offset);
                    } else {
                        scratchRect.left = Math.max(scratchRect.left, boardState.cluePanels[1].offset);
                    }
                    cursorRect.set(scratchRect);
                }
                if (cursorRect.bottom >= cursorRect.top && cursorRect.right >= cursorRect.left) {
                    Gfx.GlHelper.drawRoundRect(gl, cursorRect, boardState.cellSizeX * 0.1f,
                            boardState.cellSizeX * 0.08f, boardState.markColor);
                }
            }

            if (!boardState.overlayRect.isEmpty()) {
                float imageLeft;
                float imageTop;
                // An opaque overlay is covered by the board texture and a border, and its content
                // aligns to the board frame's corner. In a scrolling layout with floating panels,
                // the overlay gets lines only on the sides no floating panel covers, and its
                // content aligns to the overlay's own corner.
                if (boardState.overlayOpaque) {
                    borderTexture.drawRegionRect(gl, boardState.overlayRect, boardState.textureScale, true,
                            boardState.colorMode ? -1 : boardState.boardColor, 0, 0);
                    Gfx.GlHelper.drawRectBorder(gl, boardState.overlayRect, boardState.cellSizeX * 0.025f, 0x80404040);
                    imageTop = boardTop;
                    imageLeft = boardLeft;
                } else if (boardState.scrollClues
                        && (boardState.cluePanels[0].floating || boardState.cluePanels[1].floating)) {
                    RectF overlay = boardState.overlayRect;
                    borderTexture.drawRegionRect(gl, overlay, boardState.textureScale, true, boardState.boardColor, 0,
                            0);
                    float overlayLeft = overlay.left;
                    float overlayTop = overlay.top;
                    Gfx.GlHelper.drawLine(gl, overlay.left, overlay.bottom, overlay.right, overlay.bottom,
                            cellWidth * 0.08f, boardState.lineColor);
                    if (boardState.cluesRight) {
                        Gfx.GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.left, overlay.bottom,
                                cellWidth * 0.08f, boardState.lineColor);
                    } else {
                        Gfx.GlHelper.drawLine(gl, overlay.right, overlay.top, overlay.right, overlay.bottom,
                                cellWidth * 0.08f, boardState.lineColor);
                    }
                    if (!boardState.cluePanels[0].floating) {
                        Gfx.GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.right, overlay.top,
                                cellWidth * 0.08f, boardState.lineColor);
                    }
                    if (!boardState.cluePanels[1].floating) {
                        if (boardState.cluesRight) {
                            Gfx.GlHelper.drawLine(gl, overlay.right, overlay.top, overlay.right, overlay.bottom,
                                    cellWidth * 0.08f, boardState.lineColor);
                        } else {
                            Gfx.GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.left, overlay.bottom,
                                    cellWidth * 0.08f, boardState.lineColor);
                        }
                    }
                    imageLeft = overlayLeft;
                    imageTop = overlayTop;
                } else {
                    imageTop = boardTop;
                    imageLeft = boardLeft;
                }
                if (boardState.overlayHasContent && !boardState.overlayContentRect.isEmpty()) {
                    uploadOverlay(gl);
                    // On a coloured board the cells are white, so a transparent overlay paints the
                    // board texture under its content. The offset from the chosen corner makes
                    // that texture line up with the board around it.
                    if (!boardState.overlayOpaque && clip) {
                        borderTexture.drawRegionRect(gl, boardState.overlayContentRect, boardState.textureScale, true,
                                -1, boardState.overlayContentRect.left - imageLeft,
                                boardState.overlayContentRect.top - imageTop);
                    }
                    // Colour-mode content multiplies the board; other content is tinted with
                    // fillColor.
                    if (boardState.colorMode) {
                        gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                    }
                    if (boardState.colorMode) {
                        borderTexture2.drawRect(gl, boardState.overlayContentRect);
                    } else {
                        borderTexture2.drawRectTinted(gl, boardState.overlayContentRect, boardState.fillColor);
                    }
                    if (boardState.colorMode) {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                }
            }
            if (!boardState.columnMarks.isEmpty()) {
                drawLineMarks(gl, boardState.columnMarks, true, false, boardState.columnMarkColor);
            }
            if (!boardState.columnMarksMirrored.isEmpty()) {
                drawLineMarks(gl, boardState.columnMarksMirrored, true, true, boardState.columnMarkColor);
            }
            if (!boardState.rowMarks.isEmpty()) {
                drawLineMarks(gl, boardState.rowMarks, false, false, boardState.rowMarkColor);
            }
            if (!boardState.rowMarksMirrored.isEmpty()) {
                drawLineMarks(gl, boardState.rowMarksMirrored, false, true, boardState.rowMarkColor);
            }
            drawLayer(gl, 1);
            // The hover dot is shown only when not dragging or zooming, and its radius follows
            // hoverAlpha.
            if (boardState.hoverActive && !boardState.dragging && !boardState.zooming) {
                setCellRect(boardState.hoverCell.x, boardState.hoverCell.y);
                Gfx.GlHelper.drawCircle(gl, scratchRect.centerX(), scratchRect.centerY(),
                        cellWidth * boardState.hoverAlpha, 0x80FFFFFF);
            }
            // Back to screen coordinates for drawOverlays.
            gl.glLoadIdentity();
            drawOverlays(gl, editVisible);
            // The frame ends with blending off, which is how the next frame's background pass
            // expects it.
            gl.glDisable(GL10.GL_BLEND);
            Gfx.GlHelper.finishFrame(gl);
        }

        // render thread
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Gfx.Logger.log("onSurfaceChanged: " + width + " x " + height);
            // Width and height change together under frameLock, so a reader holding the lock never
            // sees one without the other. The 50 ms sleep after requesting a frame runs on the
            // render thread.
            synchronized (renderer.frameLock) {
                viewWidth = width;
                viewHeight = height;
            }

            if (width > 0 && height > 0) {
                requestFrame();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Gfx.Logger.log("onSurfaceCreated");
            Gfx.GlHelper.initCapabilities(gl);

            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            gl.glDisable(GL10.GL_CULL_FACE);

            spriteBatch.release();
            uploadedVersion = 0;
            borderTexture2.release();
            cellMesh.release();
            cursorTexture.release();
            clueMesh.release();
            errorTexture.release();
            highlightTexture.release();
            arrowTexture.release();
            arrowTexture2.release();
            borders.release();
            drawCellBackground.release();
            bgTexture.release();
            downTexture.release();
            if (fontTexture != null) {
                fontTexture.release();
                fontTexture = null;
                fontReady = false;
            }
            prepareGlObjects();
            borderMeshA.release();
            sideClueIndex = 0;
            borderMeshB.release();
            sideClueLeftOffset = density * 25f;
            // The side digit font is recreated at 25 dp.
            borderMeshB.create(gl, sideClueLeftOffset, Typeface.DEFAULT_BOLD, false, true);
            sideClueLeft = null;

            prepareBoard(gl, false);
            // On low-memory devices the board texture is decoded at a quarter of each dimension,
            // which is a sixteenth of the pixels, and without density scaling. The bitmap is
            // recycled once it has been uploaded.
            if (downsample) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                opts.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.sc, opts);
                borderTexture.upload(gl, bitmap, false);
                bitmap.recycle();
            } else {
                borderTexture.load(gl, context, ResourceIds.sc, false);
            }

            // Cleared together with the GL objects, so nothing from before the new surface is
            // reused.
            textureCache.clear();
        }

        /**
         * Digit buffer and offsets for one kind of clue panel; markerIndex in onDrawFrame selects
         * which one is used.
         */
        private class Marker {
            private float offsetX;
            private float bottom;
            Gfx.GlHelper.DigitFont buffer = new Gfx.GlHelper.DigitFont();
        }
    }
}
