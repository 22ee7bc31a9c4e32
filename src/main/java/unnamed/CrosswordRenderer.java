/*
 * Draws a scrollable logic-puzzle board with OpenGL ES: the background pattern, the grid and its
 * cells, line-run arrows, clue strips along the grid edges, highlights, particle sprites and
 * screen-space overlay controls. A producer fills pendingBoard and sets isReady. onDrawFrame swaps
 * it in under bufferLock and then paints the whole frame from that one snapshot, so a frame never
 * mixes two board states. Most helpers share the scratch rectangle cellRect and the mapping fields
 * offsetX, offsetY, cellWidth and cellHeight, which setRectBounds and setCellBounds use to turn
 * cell coordinates into pixels. The clue pass changes that mapping for sticky clue strips and
 * restores it afterwards. GL textures are built lazily on first use and marked stale again in
 * onSurfaceCreated, because a new GL context loses them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import app.gfx.GlHelper;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;


/**
 * GLSurfaceView calls the three Renderer callbacks on its render thread. Every other method here
 * takes the same GL10 and is reached from onDrawFrame, so all GL calls stay on that thread.
 */
public final class CrosswordRenderer implements GLSurfaceView.Renderer {
    /**
     * The owning view. It supplies the Android context, the surface size, the background layout
     * index (frameIndex), shared game settings, and requestRender for polling.
     */
    public final GlBoardView config;
    /**
     * Guards only the board/pendingBoard swap in onDrawFrame; the producer of pendingBoard is
     * expected to take the same monitor.
     */
    public final Object bufferLock;
    /**
     * Held by updatePixelTexture while it rebuilds and uploads the preview picture bitmap.
     */
    public final Object lock;

    /**
     * Full-screen background pattern texture. loadPuzzleTexture loads it, and onDrawFrame draws it
     * with a parallax offset before the scroll translation is applied.
     */
    public final GlHelper.ScaledTexture boardPainter;
    /**
     * Paper texture decoded in onSurfaceCreated. It is drawn tinted behind the board, behind each
     * clue strip and behind the preview box.
     */
    public final GlHelper.ScaledTexture frameTimer;

    /**
     * Preview picture texture uploaded by updatePixelTexture, one texel per cell.
     */
    public final ShapeBuffer cellsTexture;
    /**
     * Pressed-state backdrop drawn behind the round-corner icon in drawOverlays, loaded on first
     * use.
     */
    public final ShapeBuffer bottomBounds;
    /**
     * Holds the icon resource named by board.cursorIconRes. activeCount remembers which resource
     * is currently loaded.
     */
    public final ShapeBuffer bgTexture;
    /**
     * Cursor graphic for the title mode. It is loaded together with the two button textures below
     * the first time showTitle is set.
     */
    public final ShapeBuffer cursorTexture;
    public final ShapeBuffer cursorNormalTexture;
    public final ShapeBuffer borderPainter;
    /**
     * Horizontal bar icon for an unlocked slot. barBounds is the locked variant; lineTexture and
     * borderTexture are the vertical pair.
     */
    public final ShapeBuffer contentBounds;
    public final ShapeBuffer barBounds;

    public final ShapeBuffer lineTexture;
    public final ShapeBuffer borderTexture;
    /**
     * Horizontal and vertical align-bar icons, drawn when a slot has hasAlignBar.
     */
    public final ShapeBuffer alignBarTexture;
    public final ShapeBuffer alignBarVertTexture;
    /**
     * Pen for the row and column numbers shown every fifth line. updateMarkerTexture reloads it
     * when noteFontSize drifts by more than 1.1 px.
     */
    public final Pen headerScroll;
    /**
     * Bold pen for the numbers in drawNumberBadge. onSurfaceCreated loads it at density * 25 px.
     */
    public final Pen boldTextTexture;

    /**
     * Three clue-number pens: index 0 for normal clue strips, 1 for a sticky column strip, 2 for a
     * sticky row strip. Each ScaledPosition keeps the requested size in offsetX and the loaded
     * size in offsetY.
     */
    public final ScaledPosition[] cellRenderers;
    /**
     * Quad batch shared by sprite drawing and by the cell tile drawer. It holds 12 vertex floats
     * and 6 colours per quad and is flushed at 1024 quads.
     */
    public final ColorPalette batch;
    /**
     * Tile drawer over the cell atlas built in updateCellBitmap. vertexIndices[0] holds the atlas
     * GL texture name, 0 meaning none.
     */
    public final RectDrawer bufferHolder;
    /**
     * Untextured quad batch used for coloured clue backgrounds and red error tints.
     */
    public final QuadBatch drawBatch;
    /**
     * Pill batch for grid lines and error brackets. Callers call reset2, queue pills, then flush
     * once.
     */
    public final GlHelper.IndexedBatch crossBatch;
    /**
     * Pool of ButtonState line-run entries that is reused across frames. entryCount says how many
     * are valid this frame, so the list only grows.
     */
    public final ArrayList pendingDraws;
    /**
     * Paint used on a Canvas while building the cell atlas. It is anti-aliased and bitmap-filtered
     * from the constructor on.
     */
    public final Paint paint;
    /**
     * Colour filter and transfer modes used only while building the atlas for the symmetric
     * variant (forceDraw).
     */
    public final PorterDuffColorFilter dimFilter;
    public final PorterDuffXfermode clearMode;
    public final PorterDuffXfermode dstOutMode;

    /**
     * Copy of board.viewHeightPx taken at the last atlas build. It decides which diagonal strokes
     * go into tile 10.
     */
    public int frameWidth;
    /**
     * Tile width used at the last atlas build; 0 forces a rebuild on the next frame.
     */
    public int cachedSize;
    /**
     * Font size of headerScroll at its last load; 0 forces a reload.
     */
    public int cachedMarkSize;
    /**
     * Pixel size of one cell as used by setRectBounds and setCellBounds. It equals the board cell
     * size except while a sticky clue strip is being drawn.
     */
    public float cellWidth;
    public float cellHeight;
    /**
     * When true, cell colours are premultiplied and the cell pass uses a DST_COLOR multiply blend.
     * It is forced false after a background image is drawn, and set true again after the cell
     * pass.
     */
    public boolean blendEnabled;
    /**
     * Copies of board.isCircled and board.hasDigits taken at the last atlas build; a change in
     * either triggers a rebuild.
     */
    public boolean coloredCells;
    public boolean circleShape;
    /**
     * When true, drawCellCode scales every cell alpha by board.cellAlpha. It is only set while a
     * background image is shown.
     */
    public boolean fadeEnabled;

    /** Snapshot drawn on screen. */
    public volatile BoardSnapshot board;
    /** Snapshot swapped in on the next frame once it is ready. */
    public volatile BoardSnapshot pendingBoard;
    /**
     * Until isRendering turns true, onDrawFrame clears the screen and keeps requesting frames.
     * isReady marks pendingBoard as complete and ready to swap.
     */
    public volatile boolean isRendering;
    /**
     * Set once the background image has been uploaded or removed, so updateOverlayTexture does the
     * upload work only once.
     */
    public volatile boolean isSurfaceReady;
    public volatile boolean isReady;
    /**
     * Set after the clue pens' texture names are zeroed on the first drawable frame.
     */
    public volatile boolean cacheReset;
    public boolean pendingRedraw;
    /**
     * Copy of board.isSymmetric. It selects the 12-tile atlas and lets code -1 draw tile 11
     * instead of being rejected.
     */
    public boolean forceDraw;
    /**
     * Copied once from the game settings in the constructor and used for every dp-based size
     * below.
     */
    public final float density;

    /**
     * Sprite-sheet bitmap, decoded once and kept for every later atlas rebuild.
     */
    public Bitmap atlasBitmap;
    /**
     * CPU-side pixels of the preview picture, reallocated only when the picture size changes.
     */
    public Bitmap bitmap;

    /**
     * Background image texture. It is null while no background image exists.
     */
    public ShapeBuffer backSheet;
    /**
     * Word-count pen, created lazily in drawOverlays and dropped in onSurfaceCreated.
     */
    public Pen activeScroll;

    /**
     * Pixel size of the bold badge pen (density * 25). drawNumberBadge also uses it to space two
     * numbers and their slash.
     */
    public float animationProgress;
    public float scale;
    /**
     * Visible cell range for this frame, half-open as [first, last). Sticky clue strips can narrow
     * it.
     */
    public int firstRow;
    public int lastRow;
    public int firstCol;
    public int lastCol;
    /**
     * The gameTypeId the preview bitmap and texture were last built for.
     */
    public int cachedKey;
    /**
     * The dpiScale value whose block bitmap is in pieceBitmap and in the atlas.
     */
    public int cachedBgId;
    /**
     * Resource id currently loaded into bgTexture; 0 means the texture was deleted.
     */
    public int activeCount;
    // region Field declarations
    public int entryCount;

    /**
     * Shared scratch rectangle written by setRectBounds, setCellBounds and many direct
     * assignments. Almost every drawing step reads it right after setting it, so no value in it
     * survives a helper call.
     */
    public final RectF cellRect;
    /**
     * Further scratch rectangles. bitmapRect is overwritten by drawExpandIcon, drawRoundedFrame
     * and atlas building; markRect, hitRect, arrowRect and dirtyRect carry highlight bounds from
     * the clue pass to the later frame drawing.
     */
    public final RectF bitmapRect;
    public final RectF markRect;
    public final RectF arrowRect;
    public final Rect sourceRect;

    /**
     * Sprite textures keyed by drawable id. onSurfaceCreated clears it because the old GL names
     * are not valid in a new context.
     */
    public final HashMap cache;

    /**
     * Pixel origin added by setRectBounds and setCellBounds. It is non-zero only while a sticky
     * clue strip is drawn.
     */
    public float offsetX;
    public float offsetY;

    /**
     * Block bitmap for the current dpiScale; it is recycled before it is replaced.
     */
    public Bitmap pieceBitmap;
    public final RectF hitRect;
    /**
     * frameIndex whose background pattern is loaded. The initial -1 never equals a valid index, so
     * the first drawable frame loads one.
     */
    public int lastLayout;
    /**
     * Bounds of the clue cursor frame, filled in the clue pass or from the grid cell and drawn
     * after it.
     */
    public final RectF dirtyRect;

    public CrosswordRenderer(GlBoardView config) {
        this.config = config;
        this.bufferLock = new Object();
        this.lock = new Object();
        this.boardPainter = new GlHelper.ScaledTexture();
        this.frameTimer = new GlHelper.ScaledTexture();
        this.cellsTexture = new ShapeBuffer();
        this.bottomBounds = new ShapeBuffer();
        this.bgTexture = new ShapeBuffer();
        this.cursorTexture = new ShapeBuffer();
        this.cursorNormalTexture = new ShapeBuffer();
        this.borderPainter = new ShapeBuffer();
        this.contentBounds = new ShapeBuffer();
        this.barBounds = new ShapeBuffer();
        this.lineTexture = new ShapeBuffer();
        this.borderTexture = new ShapeBuffer();
        this.alignBarTexture = new ShapeBuffer();
        this.alignBarVertTexture = new ShapeBuffer();
        this.headerScroll = new Pen();
        this.boldTextTexture = new Pen();
        this.activeScroll = null;
        // Three pen slots for the clue numbers; the loop below gives each slot its own Pen.
        this.cellRenderers = new ScaledPosition[3];
        this.batch = new ColorPalette();
        RectDrawer drawer = new RectDrawer();
        // One-element array so the atlas texture name can be passed to glDeleteTextures and
        // loadTexture and updated in place.
        drawer.vertexIndices = new int[1];
        this.bufferHolder = drawer;
        this.drawBatch = new QuadBatch();
        this.crossBatch = new GlHelper.IndexedBatch();
        this.pendingDraws = new ArrayList();
        this.paint = new Paint();
        // Multiply filter applied when copying the second sprite-sheet region into the symmetric
        // atlas while isMarkedSymmetric is false.
        this.dimFilter = new PorterDuffColorFilter(-15198184, PorterDuff.Mode.MULTIPLY);
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        this.lastLayout = -1;
        this.cache = new HashMap();
        // Both snapshots exist from the start, so the first swap in onDrawFrame never installs a
        // null board.
        this.board = new BoardSnapshot(this);
        this.pendingBoard = new BoardSnapshot(this);
        this.cellRect = new RectF();
        this.bitmapRect = new RectF();
        this.markRect = new RectF();
        this.arrowRect = new RectF();
        this.sourceRect = new Rect();
        this.hitRect = new RectF();
        this.dirtyRect = new RectF();
        // Density is copied once here; a later change to config.game.density does not reach
        // this renderer.
        this.density = config.game.density;
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);

        int i = 0;
        while (i < 3) {
            ScaledPosition scaledPosition = new ScaledPosition();
            scaledPosition.target = new Pen();
            this.cellRenderers[i] = scaledPosition;
            i++;
        }
    }

    /**
     * Fills a triangle inside the middle 60% of rect. Horizontal and forward points right,
     * otherwise left; vertical and forward points down, otherwise up. In the horizontal branch the
     * locals right and centerY hold y values. Example: a rect of 0,0,100,100, horizontal and
     * forward, gives the points (20,20), (20,80) and (80,50).
     */
    public static void drawArrowIcon(GL10 gl, RectF rect, boolean horizontal, boolean forward) {
        float width = rect.width();
        float height = rect.height();
        float left;
        float top;

        if (horizontal) {
            left = rect.left + width * 0.2F;
            float right;
            float centerY;

            float centerX = rect.left + width * 0.8F;
            top = rect.top;
            float bottom = top + height * 0.2F;
            right = top + height * 0.5F;
            centerY = top + height * 0.8F;

            if (forward) {
                GlShapeRenderer.fillTriangle(gl, left, bottom, left, centerY, centerX, right, -2011160544);
            } else {
                GlShapeRenderer.fillTriangle(gl, centerX, bottom, centerX, centerY, left, right, -2011160544);
            }
        } else {
            float right = rect.top + height * 0.2F;
            top = rect.top + height * 0.8F;
            float left2 = rect.left + width * 0.2F;
            float centerX = rect.left + width * 0.5F;
            left = rect.left + width * 0.8F;

            if (forward) {
                GlShapeRenderer.fillTriangle(gl, left2, right, left, right, centerX, top, -2011160544);
            } else {
                GlShapeRenderer.fillTriangle(gl, left2, top, left, top, centerX, right, -2011160544);
            }
        }
    }

    /**
     * Narrows rect so it does not reach into a sticky clue strip. ignoreSlot skips the clamp
     * against cellState's own strip and keeps only the cross-axis clamp. Reversed layouts measure
     * the right edge from the grid width using board.cellWidth. The result can be inverted (left >
     * right or top > bottom), and callers test for that before drawing.
     */
    public final void clipToScrollBounds(boolean ignoreSlot, RectF rect, boolean vertical, CellSlot cellState) {
        if (vertical) {
            if (!ignoreSlot) {
                rect.bottom = Math.min(rect.bottom, cellState.position);
            }
            // The cross-axis strip is only honoured when sticky clues are on and the other slot is
            // visible.
            if (board.stickyClues) {
                if (board.slots[1].visible) {
                    if (board.isReversed) {
                        rect.right = Math.min(
                                rect.right,
                                board.gridStride * board.cellWidth + board.slots[1].position);
                    } else {
                        rect.left = Math.max(rect.left, board.slots[1].position);
                    }
                }
            }
        } else {
            if (!ignoreSlot) {
                if (board.isReversed) {
                    rect.left = Math.max(
                            rect.left,
                            board.gridStride * this.board.cellWidth + cellState.position);
                } else {
                    rect.right = Math.min(rect.right, cellState.position);
                }
            }
            if (board.stickyClues) {
                if (board.slots[0].visible) {
                    rect.top = Math.max(rect.top, board.slots[0].position);
                }
            }
        }
    }

    // Draws a stem spanning button.length cells, with an optional arrowhead at one end.
    public final void drawToggleIcon(GL10 gl, ButtonState button) {
        // The entry's column/row is the last cell of the run, and the stem reaches back length - 1
        // cells from it. Non-reversed runs end in a head at the far side of that cell; reversed
        // runs put the head at the near side. The two directions sit at x + 0.325w and x + 0.675w,
        // so opposite runs through one cell do not overlap. Example: vertical, not reversed, h =
        // 40, y = 200, length 3, with a head and not fullLength: the stem runs from y 126 to 222
        // and the tip is at 234.
        float width = this.cellWidth;
        float x = button.column * width;
        float height = this.cellHeight;
        float y = button.row * height;
        boolean vertical = button.vertical;
        boolean reversed = button.reversed;
        if (vertical) {
            float half = width * 0.5F;
            float left = (reversed ? half - width * 0.075F : width * 0.075F) + x;
            float lineStart = height * 0.15F + y;
            float upperMid = 0.45F * height + y;
            float lineEnd = 0.55F * height + y;
            float bottom = height * 0.85F + y;
            float headLeft = 0.15F * half + left;
            float centerX = 0.5F * half + left;
            float headRight = 0.85F * half + left;
            float lineWidth = half * 0.25F;
            if (reversed) {
                if (button.hasHead) {
                    GlShapeRenderer.fillTriangle(gl, centerX, lineStart, headLeft, upperMid, headRight, upperMid, button.color);
                    lineStart = upperMid;
                }
                // fullLength carries the stem to the cell edge so it joins a run that started in a
                // cell off screen.
                float tail = button.fullLength ? y + height : bottom;
                lineEnd = height * (button.length - 1) + tail;
            } else {
                if (button.hasHead) {
                    GlShapeRenderer.fillTriangle(gl, centerX, bottom, headLeft, lineEnd, headRight, lineEnd, button.color);
                } else {
                    lineEnd = bottom;
                }
                // Non-reversed runs extend backwards (upwards) over the earlier cells of the run.
                lineStart = (!button.fullLength ? lineStart : y) - height * (button.length - 1);
            }
            GlShapeRenderer.drawLine(gl, centerX, lineStart, centerX, lineEnd, lineWidth, button.color);
            return;
        }

        // The horizontal case mirrors the vertical one with the axes swapped: reversed runs put
        // the head on the left and extend right.
        float half = height * 0.5F;
        float top = (reversed ? half - height * 0.075F : height * 0.075F) + y;
        float lineStart = width * 0.15F + x;
        float leftMid = 0.45F * width + x;
        float lineEnd = 0.55F * width + x;
        float right = width * 0.85F + x;
        float headTop = 0.15F * half + top;
        float centerY = 0.5F * half + top;
        float headBottom = 0.85F * half + top;
        float lineWidth = half * 0.25F;
        if (reversed) {
            if (button.hasHead) {
                GlShapeRenderer.fillTriangle(gl, lineStart, centerY, leftMid, headTop, leftMid, headBottom, button.color);
                lineStart = leftMid;
            }
            float tail = button.fullLength ? x + width : right;
            lineEnd = width * (button.length - 1) + tail;
        } else {
            if (button.hasHead) {
                GlShapeRenderer.fillTriangle(gl, right, centerY, lineEnd, headTop, lineEnd, headBottom, button.color);
            } else {
                lineEnd = right;
            }
            lineStart = (!button.fullLength ? lineStart : x) - width * (button.length - 1);
        }
        GlShapeRenderer.drawLine(gl, lineStart, centerY, lineEnd, centerY, lineWidth, button.color);
    }

    // Draws the label four times, offset diagonally in the outline colour, then once on top in the fill colour.
    public final void drawBorderFrame(GL10 gl, float x, float y, int label, int size) {
        boolean circled = this.board.isCircled;
        BoardSnapshot current = this.board;
        int fill = circled ? current.isEditable ? -16777216 : -11513776 : current.lineColor & 0xffffff | 0xc0000000;
        boolean circledNow = this.board.isCircled;
        BoardSnapshot latest = this.board;
        int stroke = circledNow ? latest.isEditable ? -3092272 : -1 : latest.boardColor;
        // Example: density 2 puts the outline copies 1.6 px off; below density 1.25 the offset
        // stays at 1 px.
        float offset = Math.max(density * 0.8F, 1.0F);
        float leftX = x - offset;
        float topY = y - offset;
        this.headerScroll.draw(gl, label, leftX, topY, size, 1, stroke);
        float bottomY = y + offset;
        this.headerScroll.draw(gl, label, leftX, bottomY, size, 1, stroke);
        float rightX = x + offset;
        this.headerScroll.draw(gl, label, rightX, topY, size, 1, stroke);
        this.headerScroll.draw(gl, label, rightX, bottomY, size, 1, stroke);
        this.headerScroll.draw(gl, label, x, y, size, 1, fill);
    }

    // Queues the lines of both directions, then flushes them as one batch.
    public final void drawSplitLayers(
            GL10 gl,
            int colStart,
            int colEnd,
            int rowStart,
            int rowEnd,
            boolean verticalLines,
            boolean horizontalLines,
            boolean horizontalBorder,
            boolean horizontalHighlight,
            boolean verticalBorder,
            boolean verticalHighlight,
            int horizontalColor,
            int horizontalAccent,
            int verticalColor,
            int verticalAccent,
            boolean horizontalDashed,
            boolean verticalDashed,
            boolean verticalSelection,
            boolean horizontalSelection,
            int horizontalOffset) {
        // The two passes share one pill batch, so both directions reach GL in a single flush.
        GlHelper.IndexedBatch painter = this.crossBatch;
        painter.reset2();
        // The first pass draws horizontal lines at the row boundaries rowStart..rowEnd across
        // colStart..colEnd, using the vertical* arguments. The second pass draws vertical lines at
        // the column boundaries and passes horizontalOffset on as the column whose line is
        // lengthened.
        drawGridLines(gl, true, rowStart, rowEnd, colStart, colEnd, verticalLines, verticalBorder, verticalHighlight,
                verticalColor, verticalAccent, verticalDashed, verticalSelection, 0);
        drawGridLines(gl, false, colStart, colEnd, rowStart, rowEnd, horizontalLines, horizontalBorder,
                horizontalHighlight, horizontalColor, horizontalAccent, horizontalDashed, horizontalSelection,
                horizontalOffset);
        painter.flush(gl);
    }

    /**
     * Draws two triangles pointing away from each other along the chosen axis, joined by a bar,
     * all in one colour. It overwrites bitmapRect for the bar.
     */
    public final void drawExpandIcon(GL10 gl, RectF rect, boolean horizontal) {
        float width = rect.width();
        float height = rect.height();

        if (horizontal) {
            float left = rect.left;
            float innerLeft = 0.4F * width + left;
            float innerRight = 0.6F * width + left;
            float top = rect.top;
            float centerY = 0.5F * height + top;
            float upper = 0.2F * height + top;
            float lower = height * 0.8F + top;

            GlShapeRenderer.fillTriangle(gl, width * 0.2F + left, centerY, innerLeft, upper, innerLeft, lower, -2011160544);
            GlShapeRenderer.fillTriangle(gl, width * 0.8F + left, centerY, innerRight, upper, innerRight, lower, -2011160544);

            this.bitmapRect.set(innerLeft, 0.35F * height + top, innerRight, 0.65F * height + top);
        } else {
            float top = rect.top;
            float innerTop = 0.4F * height + top;
            float innerBottom = 0.6F * height + top;
            float left = rect.left;
            float leftX = 0.2F * width + left;
            float centerX = 0.5F * width + left;
            float rightX = width * 0.8F + left;

            GlShapeRenderer.fillTriangle(gl, centerX, height * 0.2F + top, leftX, innerTop, rightX, innerTop, -2011160544);
            GlShapeRenderer.fillTriangle(gl, centerX, height * 0.8F + top, leftX, innerBottom, rightX, innerBottom, -2011160544);

            this.bitmapRect.set(0.35F * width + left, innerTop, 0.65F * width + left, innerBottom);
        }

        GlShapeRenderer.fillRect(gl, this.bitmapRect, -2011160544);
    }



    public ShapeBuffer extraTexture;

    /**
     * Draws screen-space controls after the scroll translation has been removed: hint/title/author
     * buttons, an icon, the title cursor, count badges, the two slot bars and their align bars, an
     * optional dark veil and the word counter. Each texture is loaded the first time it is needed.
     * disableClipping comes from onDrawFrame's hasCursorMark and switches the badge to the marker
     * count.
     */
    public final void drawOverlays(GL10 gl, boolean disableClipping) {
        // Corner radius shared by every rounded button here. For example, marginRight 40 gives an
        // 8 px radius.
        float roundRadius = this.board.marginRight * 0.2f;

        if (this.board.showCursor) {
            if (!this.board.hintRect.isEmpty()) {
                this.bitmapRect.set(this.board.hintRect);
                // The glow is extended past the rect by one radius on the side that touches the
                // screen edge, so only the inner corners show rounded.
                this.bitmapRect.bottom += roundRadius;
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.bitmapRect, roundRadius,
                        0x88F8E080, this.density * 0.8f, 0x88807442);
                this.drawExpandIcon(gl, this.board.hintRect, true);
            }
            if (!this.board.titleRect.isEmpty()) {
                this.bitmapRect.set(this.board.titleRect);
                if (this.board.isReversed) {
                    this.bitmapRect.left -= roundRadius;
                }
                else {
                    this.bitmapRect.right += roundRadius;
                }
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.bitmapRect, roundRadius,
                        0x88F8E080, this.density * 0.8f, 0x88807442);
                this.drawExpandIcon(gl, this.board.titleRect, false);

                // A non-zero timeStartMillis makes the title button blink red for the first 500 ms
                // of every second since that time.
                if (this.board.timeStartMillis != 0) {
                    long millis = System.currentTimeMillis() - this.board.timeStartMillis;
                    // blink during the first half of every second
                    if (millis % 1000 < 500) {
                        GlShapeRenderer.drawRoundRectGlow(gl, this.board.titleRect, roundRadius,
                                this.density * 2f, 0xFFFF4060);
                    }
                }
            }
            if (!this.board.authorRect.isEmpty()) {
                this.bitmapRect.set(this.board.authorRect);
                if (this.board.isReversed) {
                    this.bitmapRect.left -= roundRadius;
                }
                else {
                    this.bitmapRect.right += roundRadius;
                }
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.bitmapRect, roundRadius,
                        0x806880FF, this.density * 0.8f, 0x8834407F);
                drawArrowIcon(gl, this.board.authorRect, false, true);
            }
        }
        // The icon textures are drawn with premultiplied-alpha blending; straight alpha is
        // restored after the cursor.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        if (this.board.isRoundCorners) {
            // The icon is reloaded only when it is missing or cursorIconRes changed. A resource of
            // 0 deletes the texture and leaves nothing to draw.
            if (!this.bgTexture.isLoaded() || this.activeCount != this.board.cursorIconRes) {
                this.activeCount = this.board.cursorIconRes;
                if (this.activeCount == 0) {
                    if (this.bgTexture.isLoaded()) {
                        int[] textures = (int[]) this.bgTexture.textureId;
                        if (textures[0] != 0) {
                            gl.glDeleteTextures(1, textures, 0);
                            textures[0] = 0;
                        }
                    }
                }
                else {
                    this.bgTexture.loadResource(gl, this.config.context, this.activeCount);
                }
            }

            if (this.bgTexture.isLoaded()) {
                int iconSizeH = (int) (this.density * 47);
                final int iconMargin = (int) (this.density * 9);

                // During a selection the larger icon follows a point interpolated by cursorRadius
                // inside the first clue rectangle. Scroll is subtracted because the GL matrix no
                // longer includes it.
                if (this.board.isSelectionActive) {
                    final int dragIconSize = (int) (this.density * 55);
                    // setRectBounds relies on offsetX and offsetY having been reset to 0 by the
                    // end of the clue pass.
                    setRectBounds(this.board.clueRects[0].left, this.board.clueRects[0].top, this.board.clueRects[0].right, this.board.clueRects[0].bottom);
                    float x = CommonUtils.lerp(this.cellRect.left, this.cellRect.right, this.board.cursorRadius) + this.cellWidth * 0.5f;
                    this.cellRect.left = x - dragIconSize * 0.5f - this.board.scrollX;
                    float y = CommonUtils.lerp(this.cellRect.top, this.cellRect.bottom, this.board.cursorRadius) + this.cellHeight * 0.5f;
                    this.cellRect.top = y - dragIconSize * 0.15f - this.board.scrollY;
                    iconSizeH = dragIconSize;
                }
                else {
                    // Otherwise the icon sits 70 dp diagonally outside the grid's top corner, on
                    // the right for reversed layouts.
                    final int iconBigMargin = (int) (this.density * 70);
                    this.cellRect.left = this.board.gridOffsetX + (this.board.isReversed ? iconBigMargin - iconSizeH : -iconBigMargin);
                    this.cellRect.top = this.board.gridOffsetY - iconBigMargin;
                }
                this.cellRect.right = this.cellRect.left + iconSizeH;
                this.cellRect.bottom = this.cellRect.top + iconSizeH;

                if (!bottomBounds.isLoaded()) {
                    this.bottomBounds.loadResource(gl, this.config.context, R.drawable.itm_pressed_bk);
                }
                // The pressed backdrop fills the full square; the icon itself is inset by 9 dp on
                // every side.
                this.bottomBounds.drawRect(gl, this.cellRect);

                this.cellRect.inset(iconMargin, iconMargin);
                this.bgTexture.drawRect(gl, this.cellRect);
            }
        }
        if (this.board.showTitle) {
            if (!this.cursorTexture.isLoaded()) {
                // The three cursor textures are always loaded together, so checking the first one
                // is enough.
                this.cursorTexture.loadResource(gl, this.config.context, 2131230997);
                this.cursorNormalTexture.loadResource(gl, this.config.context, R.drawable.cursor_btn_normal);
                this.borderPainter.loadResource(gl, this.config.context, R.drawable.cursor_btn_pressed);
            }
            // the flip flags mirror the cursor and its button around the anchor point
            this.cellRect.left = this.board.lineWidth + (this.board.cursorFlipX ? this.board.cursorOffset : -this.board.cursorOffset);
            this.cellRect.right = this.cellRect.left + (this.board.cursorFlipX ? -this.board.cursorSize : this.board.cursorSize);
            this.cellRect.top = this.board.lineSpacing + (this.board.cursorFlipY ? this.board.cursorOffset : -this.board.cursorOffset);
            this.cellRect.bottom = this.cellRect.top + (this.board.cursorFlipY ? -this.board.cursorSize : this.board.cursorSize);
            this.cursorTexture.drawRect(gl, this.cellRect);

            // The button is placed with its own offsets and size, with the same flips, and shows
            // the pressed texture while buttonPressed is set.
            this.cellRect.left = this.board.lineWidth + (this.board.cursorFlipX ? -this.board.buttonOffsetX : this.board.buttonOffsetX);
            this.cellRect.right = this.cellRect.left + (this.board.cursorFlipX ? -this.board.buttonSize : this.board.buttonSize);
            this.cellRect.top = this.board.lineSpacing + (this.board.cursorFlipY ? -this.board.buttonOffsetY : this.board.buttonOffsetY);
            this.cellRect.bottom = this.cellRect.top + (this.board.cursorFlipY ? -this.board.buttonSize : this.board.buttonSize);
            (this.board.buttonPressed ? this.borderPainter : this.cursorNormalTexture).drawRect(gl, this.cellRect);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        int number;

        // The screen-anchored badge shows either the marker count (disableClipping) or
        // pendingEdits paired with cursorCol. Otherwise run badges appear beside long rows or
        // columns.
        if (disableClipping || this.board.pendingEdits > 0) {

            int borderOffset;

            // Distance from the anchor in dp * 1.5: 80 by default, and 60 or 40 when the title
            // cursor is shown. Example: density 3 with 80 gives 160 px.
            int zoomLevel = 80;
            if (this.board.showTitle) {
                zoomLevel = disableClipping ? 60 : 40;
            }
            // The offset is applied diagonally: up, and toward the grid side given by isReversed.
            borderOffset = (int) (zoomLevel / 1.5F * this.density);

            float zoomX = (this.board.showTitle ? this.board.lineWidth : this.board.gridOffsetX) + ((this.board.isReversed) ? borderOffset : -borderOffset);
            float zoomY = (this.board.showTitle ? this.board.lineSpacing : this.board.gridOffsetY) - borderOffset;

            if (disableClipping) {
                number = this.board.markerCount;
                this.drawNumberBadge(gl, zoomX, zoomY, true, number, 0, false);
            }
            else {
                this.drawNumberBadge(gl, zoomX, zoomY, true, this.board.pendingEdits, this.board.cursorCol, true);
            }
        }
        else {
            // Runs longer than 3 cells get a badge offset from the run's origin cell. The offset
            // is 110 or 70 dp / 1.5 depending on showTitle.
            final int cornerOffset = (int) ((this.board.showTitle ? 70 : 110) / 1.5f * this.density);

            // horizontal
            if (this.board.columnRunLength > 3) {
                // originPoint is in cell coordinates; scroll is subtracted to reach screen space.
                setCellBounds(this.board.originPoint.x, this.board.originPoint.y);
                this.drawNumberBadge(gl, this.cellRect.centerX() - this.board.scrollX + (this.board.isReversed ? cornerOffset : -cornerOffset),
                        this.cellRect.centerY() - this.board.scrollY, false, this.board.columnRunLength, 0, true);
            }
            // vertical
            if (this.board.rowRunLength > 3) {
                setCellBounds(this.board.originPoint.x, this.board.originPoint.y);
                float badgeY = this.cellRect.centerY() - this.board.scrollY - cornerOffset;
                this.drawNumberBadge(gl, this.cellRect.centerX() - this.board.scrollX, badgeY, false, this.board.rowRunLength, 0, true);
            }
        }

        // Slot 0 is the horizontal (top) bar and slot 1 the vertical (side) bar. A bar is drawn
        // while it is active or still fading.
        for (int a = 0; a < 2; a++) {
            final CellSlot slot = this.board.slots[a];
            // Active bars fade in and inactive ones fade out over 160 steps of fadeLevel.
            if (slot.isActive || slot.fadeLevel != 0) {
                this.cellRect.set(slot.barRect);
                if (a == 0) {
                    // The glow is extended by one radius toward the screen edge, as for the title
                    // buttons, plus marginBottom on reversed bordered layouts.
                    this.cellRect.top -= roundRadius;
                    if (this.board.isReversed && this.board.hasBorder) {
                        this.cellRect.top -= this.board.marginBottom;
                    }
                }
                else {
                    if (this.board.isReversed) {
                        this.cellRect.right += roundRadius;
                    }
                    else {
                        this.cellRect.left -= roundRadius;
                    }
                }
                if (slot.fadeLevel != 0) {
                    // Example: fadeLevel 40 on an active bar gives fade 0.75 and alpha 191; an
                    // inactive bar at the same level gets 63.
                    float fade = slot.fadeLevel / 160f;
                    if (slot.isActive) {
                        fade = 1 - fade;
                    }
                    number = (int) (fade * 255);
                }
                else {
                    number = 255;
                }
                int roundRectColor = 0x88F8E080;
                // A hot bar uses a fainter fill than the normal 0x88 alpha.
                if (slot.isHot) {
                    roundRectColor = 0x40F8E080;
                }
                if (number != 255) {
                    roundRectColor = CommonUtils.scaleAlpha(roundRectColor, number);
                }
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, roundRadius,
                        roundRectColor, this.density * 0.8f, 0x88807442);

                // The texture is picked by lock state and axis, and each of the four icons loads
                // on its first use.
                ShapeBuffer barTexture = slot.isLocked ?
                        ((a == 0) ? this.barBounds : this.borderTexture) :
                        ((a == 0) ? this.contentBounds : this.lineTexture);
                if (!barTexture.isLoaded()) {
                    barTexture.loadResource(gl, this.config.context, slot.isLocked ?
                            ((a == 0) ? R.drawable.ic_lock_bar_lock_h : R.drawable.ic_lock_bar_lock_v) :
                            ((a == 0) ? R.drawable.ic_lock_bar_h : R.drawable.ic_lock_bar_v));
                }
                this.cellRect.set(slot.barRect);
                float barInset = this.density * 6;
                // The icon sits 6 dp inside the bar, and the vertical icon is mirrored
                // horizontally on reversed layouts.
                this.cellRect.inset(barInset, barInset);
                if (a == 1 && this.board.isReversed) {
                    float tmp = this.cellRect.left;
                    this.cellRect.left = this.cellRect.right;
                    this.cellRect.right = tmp;
                }
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // The icon tint alpha is the bar alpha scaled into 0..0x88. Example: alpha 128
                // gives 68.
                number = (number != 255) ? (number * 0x88 / 255) : 0x88;
                barTexture.drawTintedRect(gl, this.cellRect, CommonUtils.spreadByte(number));
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                // While timeElapsedMillis is set, the active unlocked vertical bar blinks a red
                // outline for 500 ms of each second.
                if (this.board.timeElapsedMillis != 0) {
                    if (slot.isActive && !slot.isLocked && a == 1) {
                        long millis = System.currentTimeMillis() - this.board.timeElapsedMillis;
                        if (millis % 1000 < 500) {
                            GlShapeRenderer.drawRoundRectGlow(gl, slot.barRect, roundRadius,
                                    this.density * 2f, 0xFFFF4060);
                        }
                    }
                }
            }

            // Align bars follow the same glow and inset rules as the slot bars but are never
            // faded.
            if (slot.hasAlignBar) {
                this.cellRect.set(slot.alignRect);
                if (a == 0) {
                    this.cellRect.top -= roundRadius;
                    if (this.board.isReversed && this.board.hasBorder) {
                        this.cellRect.top -= this.board.marginBottom;
                    }
                }
                else {
                    if (this.board.isReversed) {
                        this.cellRect.right += roundRadius;
                    }
                    else {
                        this.cellRect.left -= roundRadius;
                    }
                }
                number = slot.isAlignHot ? 0x40F8E080 : 0x88F8E080;
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, roundRadius,
                        number, this.density * 0.8f, 0x88807442);

                ShapeBuffer barTexture;

                this.cellRect.set(slot.alignRect);
                float barInset = this.density * 6;
                this.cellRect.inset(barInset, barInset);
                if (a == 0) {
                    barTexture = this.alignBarTexture;
                    if (!barTexture.isLoaded()) {
                        barTexture.loadResource(gl, this.config.context, R.drawable.ic_align_bar_h);
                    }
                    // The horizontal align icon is flipped vertically when alignDirection is not
                    // 1.
                    if (slot.alignDirection != 1) {
                        float tmp = this.cellRect.top;
                        this.cellRect.top = this.cellRect.bottom;
                        this.cellRect.bottom = tmp;
                    }
                }
                else {
                    barTexture = this.alignBarVertTexture;
                    if (!barTexture.isLoaded()) {
                        barTexture.loadResource(gl, this.config.context, R.drawable.ic_align_bar_v);
                    }
                    // The vertical icon flips horizontally when alignDirection is not 1 or the
                    // layout is reversed, but not when both apply.
                    boolean isReversed = slot.alignDirection != 1;
                    if (this.board.isReversed) {
                        isReversed = !isReversed;
                    }
                    if (isReversed) {
                        float tmp = this.cellRect.left;
                        this.cellRect.left = this.cellRect.right;
                        this.cellRect.right = tmp;
                    }
                }
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                number = CommonUtils.spreadByte(0x88);
                barTexture.drawTintedRect(gl, this.cellRect, number);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }

        // A dirty board gets a translucent black veil over the whole view, drawn after the other
        // overlays so it dims them too.
        if (this.board.isDirty) {
            this.cellRect.set(0, 0, this.config.width, this.config.height);
            GlShapeRenderer.fillRect(gl, this.cellRect, 0xA0000000);
        }

        // A non-negative wordCount shows a counter box 80 x 23 dp in the bottom-right corner.
        if (this.board.wordCount >= 0) {
            this.cellRect.bottom = this.board.viewHeight;
            this.cellRect.right = this.board.viewWidth;
            this.cellRect.top = this.cellRect.bottom - 23 * this.density;
            this.cellRect.left = this.cellRect.right - 80 * this.density;

            GlShapeRenderer.fillRoundRect(gl, this.cellRect, 3 * this.density, 0x80 * 0x01000000);

            // The counter pen is created the first time it is needed at 21 dp and reused until
            // onSurfaceCreated drops it.
            if (this.activeScroll == null) {
                this.activeScroll = new Pen();
                this.activeScroll.load(gl, 21 * this.density, this.config.game.cachedTypeface, false);
            }
            this.activeScroll.drawSized(gl, this.board.wordCount, (int) (this.board.viewWidth - 5 * this.density), (int) (this.board.viewHeight - 3.5f * this.density), 1, 1, -1, this.activeScroll.fontSize, true);
        }
    }

    /**
     * The parameters are used differently from their names: fillColor is the first number, borderH
     * an optional second number drawn after a slash when positive, and borderV selects a
     * translucent white pill. reset keeps the badge inside the view. Example at density 2:
     * textSize 46 and, with the pen at 50 px, longFactor 10.
     */
    public final void drawNumberBadge(GL10 gl, float offsetLeft, float offsetTop, boolean reset, int fillColor, int borderH, boolean borderV) {
        float number;

        int textSize = (int) (23.333334f * this.density);
        float longFactor = this.animationProgress * 0.2f;
        float textOffsetT;
        if (borderH > 0) {
            // With two numbers the pill is widened by half the combined text and slash width
            // beyond 0.8 text sizes, and never by a negative amount.
            float fillWidth = this.boldTextTexture.measure(fillColor);
            float borderWidth = this.boldTextTexture.measure(borderH);
            number = fillWidth + borderWidth + longFactor * 2 * 1.1f;
            number = Math.max(0, number * 0.5f - textSize * 0.8f);
            // Shifts the centre by half the width difference so the slash sits between two numbers
            // of unequal width.
            textOffsetT = (borderWidth - fillWidth) * 0.5f;
        }
        else {
            number = 0;
            textOffsetT = 0;
        }
        // keep the badge inside the view
        if (reset) {
            // Clamping keeps the pill, its 2 dp glow margin and any extra width on screen.
            float number2row = (this.density * 2F) + textSize;
            float number2col = number2row + number;
            if (offsetLeft < number2col) {
                offsetLeft = number2col;
            }
            else if (offsetLeft > this.board.viewWidth - number2col) {
                offsetLeft = this.board.viewWidth - number2col;
            }
            if (offsetTop < number2row) {
                offsetTop = number2row;
            }
            else if (offsetTop > this.board.viewHeight - number2row) {
                offsetTop = this.board.viewHeight - number2row;
            }
        }

        // The pill is a rounded rect whose corner radius equals its half-height, so its ends are
        // semicircles.
        this.cellRect.top = offsetTop - textSize;
        this.cellRect.bottom = offsetTop + textSize;
        this.cellRect.left = offsetLeft - textSize - number;
        this.cellRect.right = offsetLeft + textSize + number;

        GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, textSize, borderV ? 0xA0FFFFFF : 0xFFFFFFFF,
                this.density * 0.5f, 0x60000000);

        offsetLeft -= textOffsetT;

        if (borderH > 0) {
            // The slash runs from lower-left to upper-right around the adjusted centre. It is
            // drawn before the numbers so the digits cover its ends.
            float numberOffsetX = longFactor;
            float numberOffsetY = 0.45f * this.animationProgress;

            GlShapeRenderer.drawLine(gl, offsetLeft - numberOffsetX, offsetTop + numberOffsetY,
                    offsetLeft + numberOffsetX, offsetTop - numberOffsetY,
                    0.1f * this.animationProgress, 0xFF181818);
        }

        if (borderH > 0) {
            float numberOffsetX = longFactor * 1.1f;
            // The first number is right-aligned left of the slash and the second left-aligned
            // right of it (alignments 1 and -1).
            this.boldTextTexture.draw(gl, fillColor, offsetLeft - numberOffsetX, offsetTop, 1, 0, 0xFF181818);
            this.boldTextTexture.draw(gl, borderH, offsetLeft + numberOffsetX, offsetTop, -1, 0, 0xFF181818);
        }
        else {
            this.boldTextTexture.draw(gl, fillColor, offsetLeft, offsetTop, 0, 0, 0xFF181818);
        }
    }

    /**
     * Queues one pill per boundary into crossBatch without flushing. By default it covers the
     * interior boundaries startIndex + 1 to endIndex - 1. isActive adds the first boundary and
     * offsetEnabled the closing one. k and sizeX are the span across the lines.
     */
    public final void drawGridLines(GL10 gl, boolean isRowMode, int startIndex, int endIndex, int k, int sizeX, boolean zoomEnabled, boolean isActive, boolean offsetEnabled, int numberRow, int numberCol, boolean isOpaque, boolean first, int offsetX) {
        if (!isActive) {
            startIndex++;
        }
        if (offsetEnabled) {
            endIndex++;
        }
        float lineSize;
        // isOpaque sizes the lines from the current (possibly sticky) cell size rather than the
        // board cell size.
        if (isOpaque) {
            lineSize = isRowMode ? this.cellHeight : this.cellWidth;
        }
        else {
            lineSize = isRowMode ? this.board.cellHeight : this.board.cellWidth;
        }
        float minLineSize = lineSize * 0.05f;
        float maxLineSize = lineSize * 0.08f;
        // Thin lines use lineColor at alpha 0xA0; thick ones use the full lineColor.
        int numberRowSize = this.board.lineColor & 0x00FFFFFF | 0xA0000000;
        for (int a = startIndex; a < endIndex; a++) {
            if (isRowMode) {
                setRectBounds(k, a, sizeX, a);
            }
            else {
                setRectBounds(a, k, a, sizeX);
            }
            // A boundary is thick when it equals numberRow or numberCol, or when zoomEnabled is
            // set and its index is a multiple of 5. Example: with zoomEnabled, boundaries 5, 10
            // and 15 are thick.
            int numberSize = ((a == numberRow || a == numberCol) || (zoomEnabled && a % 5 == 0)) ? 1 : 0;
            final float thickness = numberSize != 0 ? maxLineSize : minLineSize;

            float rectBoundsLeft = this.cellRect.left;
            float rectBoundsRight = this.cellRect.right;
            // On the marked boundary the line is lengthened by about half a thick line at each
            // end, so it meets the perpendicular border.
            if (first && a == offsetX && isRowMode) {
                rectBoundsLeft -= this.cellWidth * 0.08f * 0.49f;
                rectBoundsRight += this.cellWidth * 0.08f * 0.49f;
            }
            this.crossBatch.addPill(gl, rectBoundsLeft, this.cellRect.top, rectBoundsRight, this.cellRect.bottom, thickness, (numberSize != 0) ? this.board.lineColor : numberRowSize);
        }
    }



    /**
     * Draws a marker frame into the given area. With isAnimated a glowing rounded rectangle with an
     * arrow is drawn; otherwise a faded glow fill followed by a faded stroke.
     *
     * @param markerRect     the area to draw in
     * @param isRowCol       true if row, false if column
     * @param isActiveMarker was this frame marked active
     * @param isAnimated     was this frame animated
     */
    public final void drawRoundedFrame(final GL10 gl, final RectF markerRect, final boolean isRowCol, final boolean isActiveMarker,
                                       final boolean isAnimated) {
        // The corner radius is tied to marginRight as in drawOverlays. Active markers use their
        // own fill and glow colours.
        float corner = board.marginRight * 0.2F;
        final int color = isActiveMarker ? -1996955520 : -2140634881;
        final int colorFade = isActiveMarker ? -2004847550 : -2009841537;
        bitmapRect.set(markerRect);
        // For column frames on non-reversed bordered boards the top edge moves down by
        // marginBottom.
        if (!isRowCol && board.hasBorder && !board.isReversed) {
            bitmapRect.top += board.marginBottom;
        }

        // Animated frames draw a glowing rounded rect with an arrow. Static frames draw a gradient
        // fill and stroke that fade out along the marker's direction.
        if (isAnimated) {
            GlShapeRenderer.drawRoundRectWithGlow(gl, bitmapRect, corner, color, density * 0.8F, colorFade);

            // Shrink the area along the marker's direction to the arrow size
            final float expectedWidth = board.marginRight * 3.0F;
            // The rect is shrunk to a box three margins long along the marker. Example: width 120
            // and marginRight 20 inset 30 px on each side.
            if (isRowCol) {
                final float expectedWidthDiff = bitmapRect.width() - expectedWidth;
                if (expectedWidthDiff > 0.0F) {
                    bitmapRect.inset(expectedWidthDiff * 0.5F, 0.0F);
                }
            } else {
                final float expectedWidthDiff = bitmapRect.height() - expectedWidth;
                if (expectedWidthDiff > 0.0F) {
                    bitmapRect.inset(0.0F, expectedWidthDiff * 0.5F);
                }
            }

            final RectF arrowR = bitmapRect;
            // Active markers get a solid arrow made of a head triangle and a shaft rectangle
            // reusing arrowR. Inactive ones get the plain triangle from drawArrowIcon.
            if (isActiveMarker) {
                final boolean reversed = isRowCol && board.isReversed;
                final int arrowColor = -2011160544;
                final float width = arrowR.width();
                final float height = arrowR.height();
                if (isRowCol) {
                    final float left = arrowR.left;
                    final float x20 = width * 0.2F + left;
                    // The head base sits at 55% of the width, or 45% when reversed, so the shaft
                    // takes the remaining side.
                    final float xMid = (reversed ? 0.45F : 0.55F) * width + left;
                    final float x80 = width * 0.8F + left;
                    final float top = arrowR.top;
                    final float y20 = 0.2F * height + top;
                    final float y35 = 0.35F * height + top;
                    final float y50 = 0.5F * height + top;
                    final float y65 = 0.65F * height + top;
                    final float y80 = height * 0.8F + top;

                    // Arrow head pointing left or right, followed by its shaft
                    if (reversed) {
                        GlShapeRenderer.fillTriangle(gl, x80, y50, xMid, y20, xMid, y80, arrowColor);
                        arrowR.left = x20;
                        arrowR.right = xMid;
                    } else {
                        GlShapeRenderer.fillTriangle(gl, x20, y50, xMid, y20, xMid, y80, arrowColor);
                        arrowR.left = xMid;
                        arrowR.right = x80;
                    }
                    arrowR.top = y35;
                    arrowR.bottom = y65;
                } else {
                    final float top = arrowR.top;
                    final float y55 = 0.55F * height + top;
                    final float left = arrowR.left;
                    // Arrow head pointing up, shaft below it
                    GlShapeRenderer.fillTriangle(gl, 0.5F * width + left, height * 0.2F + top, 0.2F * width + left, y55,
                            width * 0.8F + left, y55, arrowColor);
                    arrowR.left = 0.35F * width + left;
                    arrowR.right = 0.65F * width + left;
                    arrowR.top = y55;
                    arrowR.bottom = height * 0.8F + top;
                }
                GlShapeRenderer.fillRect(gl, arrowR, arrowColor);
                return;
            }
            drawArrowIcon(gl, arrowR, isRowCol, isRowCol && board.isReversed);
            return;
        }

        // Row frames fade along x (left to right, or right to left when reversed); column frames
        // fade along y from the top.
        final int dirX;
        if (isRowCol) {
            dirX = board.isReversed ? -1 : 1;
        } else {
            dirX = 0;
        }
        final int dirY = !isRowCol ? 1 : 0;

        final RectF rect = bitmapRect;
        // The fade ends at the same RGB with zero alpha, so only the opacity changes.
        final int endColor = color & 0xffffff;
        // Both the glow and the stroke fade out over 27 dp from the start edge.
        final float blurRadius = density * 27.0F;
        final FloatBuffer vertexBuffer = GlShapeRenderer.vertexBuffer;
        final float width = rect.width();
        final float height = rect.height();

        // Glow fill fading out along the marker's direction
        if (!(width <= 0.0F) && !(height <= 0.0F)) {
            // With a negligible fade length the fill falls back to a plain rounded rect.
            if (blurRadius < 0.1F) {
                GlShapeRenderer.fillRoundRect(gl, rect, corner, endColor);
            } else {
                GlShapeRenderer.applyRenderState(gl, false, true, 0);
                // The corner radius is capped at half the shorter side so the two rounded ends
                // never overlap.
                float radius = Math.min(width, height) * 0.5F;
                if (!(corner > radius)) {
                    radius = corner;
                }
                // 38 strip vertices are 9 points per rounded end plus one mid point, two vertices
                // each. Without the mid point the count is 36.
                int vertexCount = 38;
                if (GlShapeRenderer.glowVertexBuffer == null) {
                    GlShapeRenderer.glowVertices = new float[76];
                    GlShapeRenderer.glowColors = new int[38];
                    GlShapeRenderer.glowVertexBuffer = GlShapeRenderer.allocateFloatBuffer(76);
                    GlShapeRenderer.glowColorBuffer = GlShapeRenderer.allocateIntBuffer(GlShapeRenderer.glowColors.length);
                }
                final int startColor = GlShapeRenderer.argbToRgba(color);
                final int fadedColor = GlShapeRenderer.argbToRgba(endColor);
                // length runs from the start-corner centre to the far edge; straight is the flat
                // part between the two corner centres.
                final float length = (!isRowCol ? height : width) - radius;
                final float straight = length - radius;
                // The mid point is added only when the fade ends inside the flat part. It marks
                // where the colour reaches full transparency.
                final boolean hasMiddle = straight > 0.1F && blurRadius > radius && blurRadius < length;
                final float middleFraction;
                if (hasMiddle) {
                    middleFraction = (blurRadius - radius) / straight;
                } else {
                    middleFraction = 0.0F;
                    vertexCount = 36;
                }

                final float left = rect.left;
                final float right = rect.right;
                float mirrorScaleX = -1.0F;
                float mirrorScaleY;
                float startX;
                float startY;
                float startMirrorX;
                float startMirrorY;
                float endX;
                float endY;
                float endMirrorX;
                float endMirrorY;
                float angleSign;
                float startAngle;
                float middleX1;
                float middleY1;
                float middleX2;
                float middleY2;
                // For rows the strip is mirrored top to bottom (mirrorScaleY -1) and swept around
                // the end semicircles. For columns it is mirrored left to right.
                if (isRowCol) {
                    middleY1 = rect.top;
                    if (dirX > 0) {
                        startX = left + radius;
                        middleY2 = rect.bottom;
                        middleX2 = straight * middleFraction + startX;
                        // Start angle pi for left-to-right fades and 0 for right-to-left, with
                        // angleSign choosing the sweep direction, so the arc traces the starting
                        // end.
                        startAngle = 3.1415927F;
                        startMirrorY = middleY2 - radius;
                        startY = middleY1 + radius;
                        endX = right - radius;
                        angleSign = -1.0F;
                    } else {
                        startX = right - radius;
                        middleY2 = rect.bottom;
                        middleX2 = startX - straight * middleFraction;
                        startAngle = 0.0F;
                        startMirrorY = middleY2 - radius;
                        startY = middleY1 + radius;
                        endX = left + radius;
                        angleSign = 1.0F;
                    }
                    endMirrorX = endX;
                    endY = startY;
                    endMirrorY = startMirrorY;
                    startMirrorX = startX;
                    mirrorScaleY = -1.0F;
                    mirrorScaleX = 1.0F;
                    middleX1 = middleX2;
                } else {
                    final float top = rect.top;
                    if (dirY > 0) {
                        endX = left + radius;
                        endMirrorX = right - radius;
                        startY = top + radius;
                        endY = rect.bottom - radius;
                        startAngle = 1.5707964F;
                        middleY1 = straight * middleFraction + startY;
                        angleSign = 1.0F;
                    } else {
                        endX = left + radius;
                        endMirrorX = right - radius;
                        startY = rect.bottom - radius;
                        startAngle = 4.712389F;
                        endY = top + radius;
                        middleY1 = startY - straight * middleFraction;
                        angleSign = -1.0F;
                    }
                    startMirrorY = startY;
                    endMirrorY = endY;
                    middleX1 = left;
                    middleX2 = right;
                    startX = endX;
                    startMirrorX = endMirrorX;
                    mirrorScaleY = 1.0F;
                    middleY2 = middleY1;
                }

                // Scales the arc positions into the fade. The further a point lies from the start
                // edge, the closer it is to fully faded.
                final float fadeScale = radius / blurRadius;
                int vi = 0;
                int ci = 0;
                // Rounded start of the glow
                for (int seg = 0; seg <= 8; seg++) {
                    // 8 steps of pi/16 cover a quarter circle; each step emits a vertex and its
                    // mirror.
                    final float segAngle = seg * 0.19634955F;
                    final double angle = segAngle * angleSign + startAngle;
                    final float dx = (float) Math.cos(angle) * radius;
                    final float dy = (float) Math.sin(angle) * radius;
                    final float[] vertices = GlShapeRenderer.glowVertices;
                    vertices[vi] = startX + dx;
                    vertices[vi + 1] = startY - dy;
                    vertices[vi + 2] = dx * mirrorScaleX + startMirrorX;
                    vertices[vi + 3] = startMirrorY - dy * mirrorScaleY;
                    vi += 4;
                    // 1 - cos grows from 0 at the end tip to 1 at the side. Multiplied by radius /
                    // blurRadius it gives how far that point is along the fade.
                    final int segColor = CommonUtils.blendColors(startColor, fadedColor,
                            Math.min((1.0F - (float) Math.cos(segAngle)) * fadeScale, 1.0F));
                    final int[] colors = GlShapeRenderer.glowColors;
                    colors[ci] = segColor;
                    colors[ci + 1] = segColor;
                    ci += 2;
                }
                // Point where the glow has fully faded out
                if (hasMiddle) {
                    final float[] vertices = GlShapeRenderer.glowVertices;
                    vertices[vi] = middleX1;
                    vertices[vi + 1] = middleY1;
                    vertices[vi + 2] = middleX2;
                    vertices[vi + 3] = middleY2;
                    vi += 4;
                    final int[] colors = GlShapeRenderer.glowColors;
                    colors[ci] = fadedColor;
                    colors[ci + 1] = fadedColor;
                    ci += 2;
                }
                // Rounded end of the glow
                final float endStartAngle = 1.5707964F * angleSign + startAngle;
                // When the whole frame is shorter than the fade length, the far end is only partly
                // faded; otherwise it is fully transparent.
                final float endFraction = length / blurRadius;
                final boolean endFades = endFraction < 1.0F;
                for (int seg = 0; seg <= 8; seg++) {
                    final float segAngle = seg * 0.19634955F;
                    final double angle = segAngle * angleSign + endStartAngle;
                    final float dx = (float) Math.cos(angle) * radius;
                    final float dy = (float) Math.sin(angle) * radius;
                    final float[] vertices = GlShapeRenderer.glowVertices;
                    vertices[vi] = endX + dx;
                    vertices[vi + 1] = endY - dy;
                    vertices[vi + 2] = dx * mirrorScaleX + endMirrorX;
                    vertices[vi + 3] = endMirrorY - dy * mirrorScaleY;
                    vi += 4;
                    final int segColor;
                    if (endFades) {
                        segColor = CommonUtils.blendColors(startColor, fadedColor,
                                Math.min((float) Math.sin(segAngle) * fadeScale + endFraction, 1.0F));
                    } else {
                        segColor = fadedColor;
                    }
                    final int[] colors = GlShapeRenderer.glowColors;
                    colors[ci] = segColor;
                    colors[ci + 1] = segColor;
                    ci += 2;
                }
                // The arrays are copied into the direct buffers and rewound, because GL reads the
                // buffers from position 0.
                GlShapeRenderer.glowVertexBuffer.put(GlShapeRenderer.glowVertices);
                ((Buffer) GlShapeRenderer.glowVertexBuffer).position(0);
                GlShapeRenderer.glowColorBuffer.put(GlShapeRenderer.glowColors);
                ((Buffer) GlShapeRenderer.glowColorBuffer).position(0);
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, GlShapeRenderer.glowVertexBuffer);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, GlShapeRenderer.glowColorBuffer);
                // The vertices form one triangle strip, and per-vertex colours give a smooth fade.
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
            }
        }

        // Stroke around the frame, fading out along the marker's direction
        final RectF strokeRect = bitmapRect;
        // The stroke is 0.8 dp wide and fades over the same 27 dp as the fill.
        final float strokeWidth = density * 0.8F;
        final int strokeColor = colorFade & 0xffffff;
        final float fadeLength = density * 27.0F;
        if (!(strokeWidth <= 0.0F)) {
            float span = strokeRect.width();
            final float spanHeight = strokeRect.height();
            if (!(span <= 0.0F) && !(spanHeight <= 0.0F) && !(fadeLength < 0.1F)) {
                GlShapeRenderer.applyRenderState(gl, false, true, 0);
                if (GlShapeRenderer.strokeVertexBuffer == null) {
                    GlShapeRenderer.strokeVertices = new float[756];
                    GlShapeRenderer.strokeVertexBuffer = GlShapeRenderer.allocateFloatBuffer(756);
                    GlShapeRenderer.strokeColors = new int[378];
                    GlShapeRenderer.strokeColorBuffer = GlShapeRenderer.allocateIntBuffer(378);
                }
                // The stroke radius is capped again, because corner may still exceed half the side
                // if the fill step was skipped.
                final float maxCorner = Math.min(strokeRect.width(), strokeRect.height()) * 0.5F;
                if (corner > maxCorner) {
                    corner = maxCorner;
                }

                // Inner offset, outer width and alpha depend on the stroke width
                final float fraction = strokeWidth - (int) strokeWidth;
                float innerOffset = 0.05F;
                final float outerWidth;
                final int innerAlpha;
                final int outerAlpha;
                if (strokeWidth < 1.0F) {
                    outerWidth = 0.32F * fraction + 0.48F;
                    innerAlpha = (int) (136.0F * fraction);
                    outerAlpha = (int) (0.0F * fraction);
                } else if (strokeWidth < 2.0F) {
                    innerOffset = 0.05F + 0.33F * fraction;
                    outerWidth = 0.768F + fraction * 0.312F;
                    innerAlpha = 136;
                    outerAlpha = 0;
                } else {
                    if (strokeWidth < 3.0F) {
                        innerOffset = fraction * 0.58F + 0.38F;
                    } else if (strokeWidth < 4.0F) {
                        innerOffset = fraction * 0.48F + 0.96F;
                    } else if (strokeWidth < 5.0F) {
                        innerOffset = fraction * 0.46F + 1.44F;
                    } else if (strokeWidth < 6.0F) {
                        innerOffset = fraction * 0.6F + 1.9F;
                    } else {
                        innerOffset = MathUtil.linear(strokeWidth, 6.0F, 0.5F, 2.5F);
                    }
                    outerWidth = 1.08F;
                    innerAlpha = 136;
                    outerAlpha = 0;
                }
                // Colours are packed with RGB in the top three bytes and alpha in the low byte,
                // matching the unsigned-byte colour pointer. edgeColor is the same RGB at alpha 0.
                final int rgbShifted = strokeColor << 8;
                final int innerColor = innerAlpha | rgbShifted;
                final int outerColor = outerAlpha | rgbShifted;
                if (!isRowCol) {
                    span = spanHeight;
                }
                // span is the frame length along the fade direction; straightLength is the flat
                // part between the corners.
                final float straightLength = span - 2.0F * corner;
                // As with the fill, an extra gap point marks where the fade ends, but only if that
                // happens on a straight side.
                final boolean hasGap = straightLength > 0.1F && fadeLength > corner && fadeLength < span - corner;
                final float gapFraction;
                if (hasGap) {
                    // Example: span 200, corner 10, fade 54 gives a straight part of 180 and
                    // gapFraction 44/180.
                    gapFraction = (fadeLength - corner) / straightLength;
                } else {
                    gapFraction = 0.5F;
                }

                float angleOffset = 0.0F;
                float centerX = 0.0F;
                float centerY = 0.0F;
                int lastQuadrant = -1;
                int step = 0;
                boolean atGap = false;
                int vi = 0;
                int ci = 0;
                // Steps 0..36 walk the four corners, 9 points each, counterclockwise from the
                // top-right. Step 36 lands back on the first corner's start and closes the loop.
                while (step <= 36) {
                    // Each new quadrant moves the arc centre to the matching corner.
                    final int quadrant = step / 9 % 4;
                    if (lastQuadrant != quadrant) {
                        angleOffset = (float) (quadrant * 1.5707963267948966);
                        if (quadrant == 0) {
                            centerX = strokeRect.right - corner;
                            centerY = strokeRect.top + corner;
                        } else if (quadrant == 1) {
                            centerX = strokeRect.left + corner;
                            centerY = strokeRect.top + corner;
                        } else if (quadrant == 2) {
                            centerX = strokeRect.left + corner;
                            centerY = strokeRect.bottom - corner;
                        } else {
                            centerX = strokeRect.right - corner;
                            centerY = strokeRect.bottom - corner;
                        }
                        lastQuadrant = quadrant;
                    }
                    final int seg = step % 9;
                    final double angle = seg * 0.19634955F + angleOffset;
                    final float cos = (float) Math.cos(angle);
                    final float sin = (float) Math.sin(angle);
                    float x = cos * corner + centerX;
                    float y = centerY - sin * corner;
                    final int edgeColor;
                    final int coreColor;
                    // A gap step reuses the arc point but moves it along the straight side to
                    // where the fade ends.
                    if (atGap) {
                        // Extra point on a straight side where the fade ends
                        if (isRowCol) {
                            if (dirX > 0) {
                                x = straightLength * gapFraction + (strokeRect.left + corner);
                            } else {
                                x = strokeRect.right - corner - straightLength * gapFraction;
                            }
                        } else if (dirY > 0) {
                            y = straightLength * gapFraction + (strokeRect.top + corner);
                        } else {
                            y = strokeRect.bottom - corner - straightLength * gapFraction;
                        }
                        // Without a gap the colour is blended by how far the middle of the frame
                        // lies along the fade, capped at 1.
                        if (hasGap) {
                            edgeColor = rgbShifted;
                            coreColor = outerColor;
                        } else {
                            final float t = Math.min(span * 0.5F / fadeLength, 1.0F);
                            coreColor = CommonUtils.blendColors(innerColor, outerColor, t);
                            edgeColor = CommonUtils.blendColors(rgbShifted, rgbShifted, t);
                        }
                    } else {
                        // Normal points take their fade from the distance to the start edge
                        // divided by the fade length. blendColors receives that ratio without a
                        // cap.
                        final float t = (isRowCol ? dirX > 0 ? x - strokeRect.left : strokeRect.right - x
                                : dirY > 0 ? y - strokeRect.top : strokeRect.bottom - y) / fadeLength;
                        coreColor = CommonUtils.blendColors(innerColor, outerColor, t);
                        edgeColor = CommonUtils.blendColors(rgbShifted, rgbShifted, t);
                    }
                    // Four points across the stroke: outer feather, inner core edge, outer core
                    // edge, outer feather. Core points get coreColor and the feathers transparent
                    // edgeColor.
                    final float offsetX = innerOffset * cos;
                    final float offsetY = -innerOffset * sin;
                    final float widthX = cos * outerWidth;
                    final float widthY = -outerWidth * sin;
                    final float[] vertices = GlShapeRenderer.strokeVertices;
                    final float innerX = x - offsetX;
                    vertices[vi] = innerX - widthX;
                    final float innerY = y - offsetY;
                    vertices[vi + 1] = innerY - widthY;
                    vertices[vi + 4] = innerX;
                    vertices[vi + 5] = innerY;
                    final float outerX = vertices[vi + 8] = x + offsetX;
                    final float outerY = vertices[vi + 9] = y + offsetY;
                    vertices[vi + 12] = outerX + widthX;
                    vertices[vi + 13] = outerY + widthY;
                    final int[] colors = GlShapeRenderer.strokeColors;
                    colors[ci + 6] = edgeColor;
                    colors[ci] = edgeColor;
                    colors[ci + 4] = coreColor;
                    colors[ci + 2] = coreColor;
                    // Points other than the first and last also write duplicates, so the strip
                    // continues from one cross-section to the next.
                    if (step != 0 && step != 36) {
                        final float lastX = vertices[vi + 12];
                        vertices[vi + 16] = lastX;
                        vertices[vi + 14] = lastX;
                        final float lastY = vertices[vi + 13];
                        vertices[vi + 17] = lastY;
                        vertices[vi + 15] = lastY;
                        vertices[vi + 18] = vertices[vi];
                        vertices[vi + 19] = vertices[vi + 1];
                        vertices[vi + 22] = vertices[vi + 4];
                        vertices[vi + 23] = vertices[vi + 5];
                        vertices[vi + 26] = vertices[vi + 8];
                        vertices[vi + 27] = vertices[vi + 9];
                        vertices[vi + 30] = vertices[vi + 12];
                        vertices[vi + 31] = vertices[vi + 13];
                        colors[ci + 8] = edgeColor;
                        colors[ci + 7] = edgeColor;
                        colors[ci + 15] = edgeColor;
                        colors[ci + 9] = edgeColor;
                        colors[ci + 13] = coreColor;
                        colors[ci + 11] = coreColor;
                        vi += 20;
                        ci += 10;
                    } else {
                        vi += 2;
                        ci++;
                    }
                    // After the last segment of a corner before a fading side, add the gap point
                    if (seg == 8 && !atGap && (isRowCol ? quadrant == 0 || quadrant == 2 : quadrant == 1 || quadrant == 3)) {
                        // After the last point of a corner that is followed by a fading side, the
                        // loop runs once more in gap mode without advancing step.
                        atGap = true;
                        continue;
                    }
                    step++;
                    atGap = false;
                }
                GlShapeRenderer.strokeVertexBuffer.put(GlShapeRenderer.strokeVertices);
                ((Buffer) GlShapeRenderer.strokeVertexBuffer).position(0);
                GlShapeRenderer.strokeColorBuffer.put(GlShapeRenderer.strokeColors);
                ((Buffer) GlShapeRenderer.strokeColorBuffer).position(0);
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, GlShapeRenderer.strokeVertexBuffer);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, GlShapeRenderer.strokeColorBuffer);
                // The draw always uses the full 378 vertices that fit the 756-float buffer.
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 378);
            }
        }
    }

    // -----------------------------------------------------------------------------
    //  Crossword board renderer.
    //
    //  Renders the board, its cell shapes, line runs and particle sprites
    //  with OpenGL ES.
    // -----------------------------------------------------------------------------

	// -----------------------------------------------------------------------------
	//  Renders the particle sprites of the specified group, scaled by the board scale.
	// -----------------------------------------------------------------------------

	public final void drawSprites(GL10 gl, int particleGroupId)
	{
		// Sprite positions and sizes are in board units and are scaled to pixels by clueFontSize.
		float scaleValue = board.clueFontSize;

		for (int typeIndex = 0; typeIndex < board.symbolStates.length; typeIndex++)
		{
			// Types and their states line up by index. Types whose kind is not the requested
			// group, or whose group is empty, are skipped.
			SpriteSpec type = GA.PARTICLE_TYPES[typeIndex];

			if (type.kind != particleGroupId)
				continue;

			CellGroup group = board.symbolStates[typeIndex];

			if (group.count == 0)
				continue;

			int resourceId = type.drawable;
			// Each drawable gets its GL texture once, and the texture is reused until
			// onSurfaceCreated clears the cache.
			IntArrayState texture = (IntArrayState) cache.get(resourceId);

			// Create texture if not created.

			if (texture == null)
			{
				texture = new IntArrayState();
				int[] textureId = new int[1];
				texture.values = textureId;

				Bitmap bitmap = BitmapFactory.decodeResource(config.context.getResources(), resourceId);

				// Delete texture if it is loaded.

				if (textureId[0] != 0)
				{
					gl.glDeleteTextures(1, textureId, 0);
					textureId[0] = 0;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// offset and length store the padded texture width and height, rounded up to
				// powers of two.
				texture.offset = GlShapeRenderer.roundUpToPowerOfTwo(width, false, false);
				texture.length = GlShapeRenderer.roundUpToPowerOfTwo(height, false, false);

				Bitmap scaledBitmap = null;
				Bitmap textureBitmap;

				if (texture.offset == width && texture.length == height)
				{
					textureBitmap = bitmap;
				}
				else
				{
					// Stretch to the power-of-two size.

					scaledBitmap = Bitmap.createBitmap(texture.offset, texture.length, bitmap.getConfig());
					// A non-power-of-two image is stretched over the whole padded size rather than
					// padded, so texture coordinates 0..1 still cover it exactly.
					new Canvas(scaledBitmap).drawBitmap(bitmap, null, new Rect(0, 0, texture.offset, texture.length), null);
					textureBitmap = scaledBitmap;
				}

				GlShapeRenderer.loadTexture(gl, textureId, textureBitmap, true, false);

				// Clean-up.

				if (scaledBitmap != null)
					scaledBitmap.recycle();

				// Both CPU bitmaps are recycled once the pixels are in GL; only the texture name
				// is kept.
				bitmap.recycle();
				cache.put(resourceId, texture);
			}

			// Blending and the batch are set up only when the first visible spark of this type
			// appears, so types whose sparks are all invisible cost no GL calls.
			boolean drawCalled = false;

			for (int sparkIndex = 0; sparkIndex < group.count; sparkIndex++)
			{
				Spark spark = (Spark) group.sparks.get(sparkIndex);
				float progress = spark.progress;

				// lifetime is in milliseconds and progress in seconds; sparks past their lifetime
				// are skipped.
				if (progress > type.lifetime / 1000f)
					continue;

				// Calculate alpha.

				float openness = 1f - progress * 1000f / type.lifetime;
				// openness is the share of life still left: 1 at birth, 0 at death. Example:
				// lifetime 1000, progress 0.75 gives 0.25.
				int alpha;

				if (type.fading)
				{
					if (openness > 1f)
						openness = 1f;

					float phase = spark.phase;

					// Fading sparks ramp from 0 to full alpha over 0.2 s, starting at their phase
					// delay. They then hold full alpha until half their life remains and fade
					// linearly to zero. Example: phase 0.1 at progress 0.2 gives alpha 127, capped
					// at type.alpha.
					if (progress < .2f + phase)
						alpha = CommonUtils.clampInt((int) ((progress - phase) * 5f * 255f), 0, type.alpha);
					else
						alpha = CommonUtils.clampInt((int) (2f * openness * type.alpha), 0, type.alpha);
				}
				else
				{
					// Other sparks rise and fall in a triangle that peaks at half-life. Example:
					// openness 0.25 gives half of type.alpha.
					alpha = CommonUtils.clampInt((int) ((openness < .5f ? 2f * openness : 2f * (1f - openness)) * type.alpha), 0, type.alpha);
				}

				if (alpha == 0)
					continue;

				if (!drawCalled)
				{
					// Configure blending mode.

					gl.glBlendFunc(GL10.GL_ONE, type.additive ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);

					// Start loading.

					int[] textureIds = texture.values;
					batch.textureId = textureIds == null ? 0 : textureIds[0];
					batch.colored = true;
					batch.textured = false;
					batch.quadCount = 0;
					drawCalled = true;
				}

				// Grow.

				float size = spark.size;
				float halfWidth;
				float halfHeight;

				// Growing sparks keep a fixed half-height of 25 units and shrink in width only in
				// their last quarter of life. The others shrink evenly as life runs out.
				if (type.growing)
				{
					halfWidth = ((openness < .25f ? openness * 4f : 1f) * type.scale + 1f) * size * scaleValue;
					halfHeight = 25f * scaleValue;
				}
				else
				{
					halfWidth = (openness * type.scale + 1f) * size * scaleValue;
					halfHeight = halfWidth;
				}


				// spark.angle is in degrees and is converted to radians.
				float rotation = spark.angle * 0.01745329f;
				float centerX = spark.x * scaleValue;
				float centerY = spark.y * scaleValue;
				int particleColor = CommonUtils.spreadByte(alpha);

				// Allocate quad buffer.

				if (batch.vertexBuffer == null)
				{
					// The vertex and texture-coordinate arrays are allocated on first use for 1024
					// quads of 12 floats.
					batch.vertices = new float[12 * 1024];
					batch.texCoords = new float[12 * 1024];
					batch.vertexBuffer = GlShapeRenderer.allocateFloatBuffer(12 * 1024);
					batch.texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(batch.texCoords.length);
				}

				// Fill the two triangles of the quad.

				int offset = batch.quadCount * 12;

				// Unrotated quads skip trigonometry. Each quad is two triangles sharing the
				// top-right/bottom-left diagonal.
				if (rotation == 0f)
				{
					float left = centerX - halfWidth;
					float top = centerY - halfHeight;
					float right = centerX + halfWidth;
					float bottom = centerY + halfHeight;
					float[] vertices = batch.vertices;

					vertices[offset] = left;
					vertices[offset + 1] = top;
					vertices[offset + 2] = right;
					vertices[offset + 3] = top;
					vertices[offset + 4] = left;
					vertices[offset + 5] = bottom;
					vertices[offset + 6] = right;
					vertices[offset + 7] = top;
					vertices[offset + 8] = left;
					vertices[offset + 9] = bottom;
					vertices[offset + 10] = right;
					vertices[offset + 11] = bottom;
				}
				else
				{
					float sin = (float) Math.sin(rotation);
					float cos = (float) Math.cos(rotation);

					// Rotate the corners around the center.

					float negWidth = -halfWidth;
					// Each corner is rotated around the centre as (cos*dx - sin*dy, sin*dx +
					// cos*dy).
					float leftX = cos * negWidth + centerX;
					float negHeight = -halfHeight;
					float sinNegHeight = sin * negHeight;
					float topLeftX = leftX - sinNegHeight;
					float topY = negHeight * cos + centerY;
					float sinNegWidth = negWidth * sin;
					float topLeftY = topY + sinNegWidth;
					float rightX = cos * halfWidth + centerX;
					float topRightX = rightX - sinNegHeight;
					float sinWidth = halfWidth * sin;
					float topRightY = topY + sinWidth;
					float sinHeight = sin * halfHeight;
					float bottomLeftX = leftX - sinHeight;
					float bottomY = cos * halfHeight + centerY;
					float bottomLeftY = sinNegWidth + bottomY;
					float bottomRightX = rightX - sinHeight;
					float bottomRightY = bottomY + sinWidth;
					float[] vertices = batch.vertices;

					vertices[offset] = topLeftX;
					vertices[offset + 1] = topLeftY;
					vertices[offset + 2] = topRightX;
					vertices[offset + 3] = topRightY;
					vertices[offset + 4] = bottomLeftX;
					vertices[offset + 5] = bottomLeftY;
					vertices[offset + 6] = topRightX;
					vertices[offset + 7] = topRightY;
					vertices[offset + 8] = bottomLeftX;
					vertices[offset + 9] = bottomLeftY;
					vertices[offset + 10] = bottomRightX;
					vertices[offset + 11] = bottomRightY;
				}

				// Set all 6 vertices' texcoords.

				float[] texCoords = batch.texCoords;
				// Every quad maps the whole texture, in the same corner order as the vertices.
				texCoords[offset] = 0f;
				texCoords[offset + 1] = 0f;
				texCoords[offset + 2] = 1f;
				texCoords[offset + 3] = 0f;
				texCoords[offset + 4] = 0f;
				texCoords[offset + 5] = 1f;
				texCoords[offset + 6] = 1f;
				texCoords[offset + 7] = 0f;
				texCoords[offset + 8] = 0f;
				texCoords[offset + 9] = 1f;
				texCoords[offset + 10] = 1f;
				texCoords[offset + 11] = 1f;

				// The colour array is allocated lazily, and each of the 6 vertices gets the same
				// RGBA.
				if (batch.colored)
				{
					if (batch.colorBuffer == null)
					{
						batch.colors = new int[6 * 1024];
						batch.colorBuffer = GlShapeRenderer.allocateIntBuffer(6 * 1024);
					}

					int rgba = GlShapeRenderer.argbToRgba(particleColor);

					// Fill color data to all 6 vertices.

					int colorIndex = batch.quadCount * 6;

					// After the colours are written the quad count rises. A full batch of 1024
					// quads is flushed at once so the next quad starts at offset 0.
					for (int i = 0; i < 6; i++, colorIndex++)
					{
						batch.colors[colorIndex] = rgba;
					}
				}

				// Increase count by one, flush if reached buffer size.

				if (++batch.quadCount >= 1024)
					batch.flush(gl);
			}

			// Flush pending draws.

			if (drawCalled)
				batch.flush(gl);
		}

		// Final restoration.

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell state with optional cross-fade effect.
	// -----------------------------------------------------------------------------

	public final void drawCellState(GL10 gl, CardState state, int squareX, int squareY)
	{
		// Steady cells (updateMode 1) and cells whose current state is in the base range draw
		// directly. All other cases cross-fade the previous state with the current one.
		if (state.updateMode != 1 && !CardState.isBaseRange(state.currentState))
		{
			// previousAlpha weights the previous state and 255 - previousAlpha weights the current
			// one, so the pair always sums to 255.
			int mode = state.updateMode;
			float currentInset = 0f;
			int previousAlpha;
			float previousInset;

			if (mode != 4)
			{
				if (mode != 5)
				{
					if (mode == 6)
					{
						// Blinking.

						previousAlpha = System.currentTimeMillis() % 800L < 400L ? (state.previousState == -1 ? 160 : 120) : 0;
						// Mode 6 blinks the previous state on for 400 ms of every 800 ms (160 for
						// an empty previous state, else 120) with no inset.
						previousInset = 0f;
					}
					else
					{
						// Other modes use transitionDelay in seconds; 3.3333333 rescales 0.3 s to
						// the full range.
						float time = state.transitionDelay;

						if (board.isHidden)
						{
							// On hidden boards the weight stops at 128, or 255 in mode 3, and both
							// shapes shrink while they cross-fade.
							if (time > .3f)
								previousAlpha = state.updateMode == 3 ? 255 : 128;
							else
								previousAlpha = CommonUtils.clampInt((int) (time * 128f * 3.3333333f), 0, 128);

							// Shrink the shapes by up to half a cell as they fade (0.5 / 255 per step).

							currentInset = 0.0019607844f * previousAlpha;
							// 0.0019607844 is 0.5/255, so an inset can reach at most half a cell.
							// Example: weight 128 gives insets of 0.251 (current) and 0.249
							// (previous).
							previousInset = (255 - previousAlpha) * 0.0019607844f;
						}
						else if (!(time > .3f))
						{
							// On visible boards the weight rises linearly over 0.3 s. Example:
							// time 0.15 gives 127; after 0.3 s it settles at 128.
							previousAlpha = CommonUtils.clampInt((int) (time * 255f * 3.3333333f), 0, 255);
							previousInset = 0f;
						}
						else
						{
							previousInset = 0f;
							previousAlpha = 128;
						}
					}
				}
				else
				{
					previousInset = 0f;
					previousAlpha = 128;
				}
			}
			else
			{
				// Pulsing fade.

				previousAlpha = CommonUtils.clampInt((int) ((0.5 - Math.cos(state.transitionDelay * 7.853981633974483) * 0.5) * 255.0), 0, 255);
				// Mode 4 pulses with a raised cosine over transitionDelay * 5pi/2. Example: time
				// 0.2 gives cos(pi/2) = 0 and weight 127.
				previousInset = 0f;
			}

			// A previous state in the base range has no shape, so only the current state is drawn,
			// at its reduced weight.
			if (!CardState.isBaseRange(state.previousState))
				drawCellCode(gl, state.previousState, squareX, squareY, previousAlpha, previousInset);

			drawCellCode(gl, state.currentState, squareX, squareY, 255 - previousAlpha, currentInset);
			return;
		}

		drawCellCode(gl, state.currentState, squareX, squareY, 255, 0f);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell code; line codes are queued as line runs instead.
	// -----------------------------------------------------------------------------

	public final void drawCellCode(GL10 gl, int code, int squareX, int squareY, int alphaParam, float specialAlpha)
	{
		// forceDraw is the symmetric-atlas flag. With it, code -1 draws tile 11 instead of being
		// rejected.
		boolean forced = forceDraw;

		// Quick-reject.

		if (code == -1 && !forced)
			return;

		// Get rendered alpha.

		int localAlpha = alphaParam;

		// Example with fadeEnabled: cellAlpha 128 and alpha 255 give 128.
		if (fadeEnabled)
			localAlpha = board.cellAlpha * localAlpha / 255;

		if (localAlpha == 0)
			return;

		// Default colour, used when a circled board is not forced.
		int opacity = -15198184;
		boolean vertical = false;
		int type;

		// Convert logical code to drawable shape.

		if (code == 0)
		{
			if (board.isCircled)
			{
				if (forced)
					opacity = board.wordStarts[0];
			}
			else
			{
				opacity = board.fillColor;
			}

			type = 1;
		}
		else if (code == -30)
		{
			if (board.isCircled)
			{
				if (forced)
					opacity = board.wordStarts[0];
			}
			else
			{
				opacity = board.fillColor;
			}

			type = 2;
		}
		else
		{
			// Codes -33 and below are line runs. They are queued into pendingDraws for
			// drawToggleIcon and never drawn as tiles here.
			if (code <= -33)
			{
				// Line codes: queue up to two runs, one per direction.

				for (int pass = 0; pass < 2; pass++)
				{
					boolean negative;
					int lineType;

					// Codes from -41 down hold two opposite directions. Mid-range codes pair right
					// (-33) with left (-35); the others pair down (-37) with up (-39).
					if (code <= -41)
					{
						if (pass == 0)
						{
							if (CardState.isMidRange(code))
							{
								negative = false;
								lineType = -33;
							}
							else
							{
								negative = false;
								vertical = true;
								lineType = -37;
							}
						}
						else if (CardState.isMidRange(code))
						{
							negative = true;
							lineType = -35;
						}
						else
						{
							vertical = true;
							negative = true;
							lineType = -39;
						}
					}
					else
					{
						// Single direction, do a single round.

						if (pass == 1)
							return;

						// Single-direction codes come in pairs: even codes are shaft cells and are
						// mapped to their odd partner, which names the direction. Example: -34
						// becomes -33, a rightward run.
						if ((code & 1) == 0)
							lineType = code + 1;
						else
							lineType = code;

						if (lineType == -35)
						{
							negative = true;
						}
						else if (lineType == -37)
						{
							negative = false;
							vertical = true;
						}
						else if (lineType == -39)
						{
							vertical = true;
							negative = true;
						}
						else
						{
							negative = false;
						}
					}

					int stepX;
					int stepY;

					// negative runs go left or up; vertical runs step along rows.
					if (vertical)
					{
						stepY = negative ? -1 : 1;
						stepX = 0;
					}
					else
					{
						stepX = negative ? -1 : 1;
						stepY = 0;
					}

					// The cell one step backward.

					int prevX = squareX - stepX;
					// The cell one step back decides whether another cell already owns this run.
					int prevY = squareY - stepY;

					addRun:
					{
						boolean continued;

						// If that previous cell is visible and is a shaft of the same run, its own
						// call already queued a run through this cell, so nothing is added here.
						if (prevX >= firstCol && prevX < lastCol && prevY >= firstRow && prevY < lastRow)
						{
							// A visible previous cell already queued this run.

							int nodeType = board.getCellValue(prevX, prevY);

							// Shaft sets per direction: -33 continues through -34/-43/-44, -35
							// through -36/-42/-44, -37 through -38/-47/-48, -39 through
							// -40/-46/-48.
							if (lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48))
							{
								break addRun;
							}

							continued = false;
						}
						else if (prevX >= 0 && prevX < board.gridStride && prevY >= 0 && prevY < board.rows)
						{
							// If the previous cell is in the grid but off screen and is a shaft,
							// this cell starts the visible part. The stem is then drawn to the
							// cell edge (fullLength) so it looks continuous.
							int nodeType = board.getCellValue(prevX, prevY);

							continued = lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48);
						}
						else
						{
							continued = false;
						}

						// Walk forward while the line continues.

						int targetX = squareX;
						int targetY = squareY;
						int runLength = 0;

						// The walk starts with this cell's own code and steps forward through
						// shaft cells until a non-shaft cell, the grid edge, or one cell past the
						// visible range.
						while (true)
						{
							int nodeType;

							if (runLength == 0)
								nodeType = code;
							else
								nodeType = board.getCellValue(targetX, targetY);

							// A shaft cell lengthens the run and moves on; the walk stops early
							// once the next cell leaves the grid or the visible range plus one.
							if (lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48))
							{
								runLength++;
								targetX += stepX;
								targetY += stepY;

								// Go on while inside the grid and the visible area.

								if (vertical ? negative ? targetY >= 0 && targetY >= firstRow - 1 : targetY < board.rows && targetY <= lastRow
										: negative ? targetX >= 0 && targetX >= firstCol - 1 : targetX < board.gridStride && targetX <= lastCol)
								{
									continue;
								}
							}
							else if (lineType == -33 && (nodeType == -33 || nodeType == -41 || nodeType == -42)
									|| lineType == -35 && (nodeType == -35 || nodeType == -41 || nodeType == -43)
									|| lineType == -37 && (nodeType == -37 || nodeType == -45 || nodeType == -46)
									|| lineType == -39 && (nodeType == -39 || nodeType == -45 || nodeType == -47))
							{
								// Line end.

								runLength++;
							}

							// If this line is valid - add to draw list.

							if (runLength > 0)
							{
								// Reuse a queued item if there is one.

								ButtonState entry;

								// Entries are taken from the pool in order, and new ones are added
								// only when this frame needs more than any earlier frame did.
								if (entryCount < pendingDraws.size())
								{
									entry = (ButtonState) pendingDraws.get(entryCount);
								}
								else
								{
									entry = new ButtonState();
									pendingDraws.add(entry);
								}

								entryCount++;
								entry.vertical = vertical;
								entry.reversed = negative;
								entry.fullLength = continued;
								entry.hasHead = true;

								// Store the position of the last cell of the run.

								int last = runLength - 1;
								// The run is stored by its last cell, where drawToggleIcon puts
								// the arrowhead. Example: start (3,2), rightward, length 4 gives
								// column 6, row 2.
								entry.column = stepX * last + squareX;
								entry.row = stepY * last + squareY;

								// Store the length and color of the line.

								entry.length = runLength;
								BoardSnapshot snapshot = board;
								// Left/up runs take viewWidthPx's RGB and the others
								// gridHeightPx's, each with the cell's alpha in the top byte.
								entry.color = (negative ? snapshot.viewWidthPx : snapshot.gridHeightPx) & 0xFFFFFF | localAlpha << 24;
							}

							break;
						}
					}

					// vertical is cleared so the second pass of a two-direction code does not
					// inherit the first pass's axis.
					vertical = false;
				}

				return;
			}

			// Codes -24 to -32 (besides -30) map to tiles 3 to 11 through -21 - code. Example: -27
			// gives tile 6.
			if (code <= -24)
			{
				type = -21 - code;

				// -24 and -25 always use their own run colours; the rest use the palette or
				// fillColor like code 0.
				if (code == -24)
				{
					opacity = board.gridHeightPx;
				}
				else if (code == -25)
				{
					opacity = board.viewWidthPx;
				}
				else if (board.isCircled)
				{
					if (forced)
						opacity = board.wordStarts[0];
				}
				else
				{
					opacity = board.fillColor;
				}
			}
			else if (code <= -2)
			{
				if (board.isCircled)
				{
					// Codes -2 to -23 draw tile 9 in palette colour -1 - code. An index past the
					// palette falls back to entry 0.
					int n = -1 - code;

					if (n >= board.wordStarts.length)
						n = 0;

					opacity = board.wordStarts[n];
				}
				else
				{
					opacity = board.fillColor;
				}

				type = 9;
			}
			else if (code >= 1)
			{
				if (board.isCircled)
				{
					// Positive codes draw the full block tile 0 in palette colour code, again
					// falling back to entry 0.
					int n = code >= board.wordStarts.length ? 0 : code;
					opacity = board.wordStarts[n];
				}
				else
				{
					opacity = board.fillColor;
				}

				type = 0;
			}
			else
			{
				// Only -1 reaches here, and only when forced. It draws tile 11, which exists only
				// in the 12-tile symmetric atlas.
				if (code != -1)
					return;

				opacity = board.wordStarts[0];
				type = 11;
			}
		}

		// Calculate cell-bounds.

		float width = cellWidth;
		// Unlike setCellBounds, this ignores offsetX and offsetY, so the caller's GL transform
		// must already place the grid.
		float left = cellRect.left = squareX * width;
		float height = cellHeight;
		float top = cellRect.top = squareY * height;
		cellRect.right = left + width;
		cellRect.bottom = top + height;

		// Inset the specified amount, this can be zero.

		if (specialAlpha > 0f)
			cellRect.inset(width * specialAlpha, height * specialAlpha);

		// Blended mode premultiplies the colour by the alpha. Otherwise the alpha replaces the
		// colour's own alpha byte.
		int color = blendEnabled ? CommonUtils.premultiplyColor(opacity, localAlpha) : localAlpha << 24 | opacity & 0xFFFFFF;

		// The tile is queued into the shared batch and drawn when onDrawFrame flushes it.
		bufferHolder.drawRect(gl, type, cellRect, color);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell fill with optional cross-fade effect.
	// -----------------------------------------------------------------------------

	public final void drawCellPair(GL10 gl, CardState state, int squareX, int squareY, int color)
	{
		// Cross-fades a clue mark like drawCellState but with simpler timing. The fill colour
		// comes from the caller, not from the code.
		int mode = state.updateMode;

		if (mode == 1)
		{
			drawCellFill(gl, state.currentState, squareX, squareY, color, 255);
			return;
		}

		int previousAlpha;

		// Mode 5 splits evenly. Other transitions rise linearly over 0.3 s and then hold at 192.
		// Example: time 0.1 gives 85.
		if (mode == 5)
		{
			previousAlpha = 128;
		}
		else
		{
			float time = state.transitionDelay;

			if (time > .3f)
				previousAlpha = 192;
			else
				previousAlpha = CommonUtils.clampInt((int) (time * 255f * 3.3333333f), 0, 255);
		}

		// Both states are drawn, weights summing to 255. drawCellFill ignores every code except 0.
		drawCellFill(gl, state.previousState, squareX, squareY, color, previousAlpha);
		drawCellFill(gl, state.currentState, squareX, squareY, color, 255 - previousAlpha);
	}

	// -----------------------------------------------------------------------------
	//  Fills the cell with the specified color, only for code 0.
	// -----------------------------------------------------------------------------

	public final void drawCellFill(GL10 gl, int code, int squareX, int squareY, int color, int opacity)
	{
		// Only code 0 (filled) draws; a zero opacity skips the call.
		if (code != -1 && opacity != 0 && code == 0)
		{
			setCellBounds(squareX, squareY);

			int argb = blendEnabled ? CommonUtils.premultiplyColor(color, opacity) : opacity << 24 | 0xFFFFFF & color;

			// Tile 10 of the atlas is used as the fill shape for clue marks.
			bufferHolder.drawRect(gl, 10, cellRect, argb);
		}
	}

    /**
     * Background pattern scale for the current layout, set by loadPuzzleTexture.
     */
    public float scaleFactor;

    // endregion

    // region Overrides

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Without an attached GL view there is nothing to draw, and no further frame is requested.
        if (config.glView == null) return;

        // Before rendering is enabled, the frame waits 50 ms once, clears to black and requests
        // another frame, so the renderer keeps polling until isRendering turns true.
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
            BoardSnapshot t = pendingBoard;
            pendingBoard = board;
            board = t;
            isReady = false;
        }

        // A snapshot with no view size draws nothing. Frames keep being requested while the
        // surface has a size, so a later snapshot can fill it in.
        if (board.viewWidth > 0 && board.viewHeight > 0) {
            float w = board.cellWidth;
            float h = board.cellHeight;

            // The grid pass uses the plain board mapping; only sticky clue strips change these
            // fields.
            offsetX = 0;
            offsetY = 0;
            cellWidth = w;
            cellHeight = h;

            // The background pattern is reloaded when the view switches layout.
            if (lastLayout != config.frameIndex) loadPuzzleTexture(gl, true);
            updateCellBitmap(gl);

            // On the first drawable frame the clue pens' texture names and loaded sizes are
            // zeroed, so updateCellTexture reloads all three.
            if (!cacheReset) {
                ScaledPosition[] renderers = cellRenderers;
                for (int i = 0; i < 3; i++) {
                    ScaledPosition renderer = renderers[i];
                    renderer.target.textureId[0] = 0;
                    renderer.offsetY = 0;
                }
                cacheReset = true;
            }

            // view set to screen
            gl.glViewport(0, 0, config.width, config.height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLU.gluOrtho2D(gl, 0, config.width, config.height, 0);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Blending stays off for the opaque background pattern and is turned on just before
            // the drop shadow.
            GlShapeRenderer.resetClientState(gl);
            gl.glDisable(GL10.GL_BLEND);

            // Zoom scales the pattern by 10% per unit. Example: zoom 2 gives 1.2.
            float activeZoom = board.zoom * 0.1f + 1;
            float activeDensity = board.patternScale * scaleFactor * activeZoom;

            // background pattern offsets follow the scroll position with parallax
            float parallax = activeDensity / board.zoom * 0.05f;
            // The pattern scrolls at a fraction of the board scroll around the view centre.
            // Example: viewWidth 400, scrollX 100, parallax 0.3 gives (200 + 100) * 0.3 - 200 =
            // -110.
            float scaledOffsetX = (board.viewWidth * 0.5f + board.scrollX) * parallax - board.viewWidth * 0.5f;
            float scaledOffsetY = (board.viewHeight * 0.5f + board.scrollY) * parallax - board.viewHeight * 0.5f;

            int borderColor = board.dimmed ? 0xFF888888 : 0xFFFFFFFF;
            boardPainter.drawRegion(gl, 0, 0, config.width, config.height,
                    activeDensity,
                    board.dimmed, borderColor,
                    scaledOffsetX, scaledOffsetY);

            // translate for scrolling
            gl.glTranslatef(-board.scrollX, -board.scrollY, 0);

            // region calculate drawing bounds

            int boundLeftCursor = board.isReversed ? 0 : -board.rowClueWidth;
            // The board bounds in cell units include the clue strips: row clues sit left of the
            // grid, or right when reversed, and column clues above.
            int boundRightCursor = board.isReversed ? board.gridStride + board.rowClueWidth : board.gridStride;
            int boundTopCursor = -board.columnClueHeight;
            int boundBottomCursor = board.rows;

            // With clues on both sides, a second row strip and a second column strip below the
            // grid are added.
            if (board.cluesBothSides) {
                if (board.isReversed) boundLeftCursor -= board.rowClueWidth;
                else boundRightCursor += board.rowClueWidth;
                boundBottomCursor += board.columnClueHeight;
            }

            // Multiply blending is used on circled boards, white boards, or when fillColor equals
            // the dark ink colour.
            blendEnabled = board.isCircled || board.boardColor == -1 || board.fillColor == 0xFF181818;

            // Circled boards on a non-white board get a second, white paper layer over the grid
            // area itself.
            boolean usePositioning = board.isCircled && board.boardColor != -1;
            // The paper extends 0.6 cell beyond the board so the outer border and shadow lie on
            // it.
            setRectBounds(
                    boundLeftCursor - 0.6f,
                    boundTopCursor - 0.6f,
                    boundRightCursor + 0.6f,
                    boundBottomCursor + 0.6f);

            // endregion

            // region draw background and grid texture

            float left = cellRect.left;
            // The board's top-left pixel, kept as the origin for the preview image offsets later.
            float top = cellRect.top;

            frameTimer.drawRegionRect(gl, cellRect, board.patternScale, true, board.boardColor, 0, 0);

            bitmapRect.set(cellRect);

            if (usePositioning) {
                setRectBounds(0, 0, board.gridStride, board.rows);
                frameTimer.drawRegionRect(gl, cellRect, board.patternScale, true, 0xFFFFFFFF, 0, 0);
            }

            // Blending stays on for everything after the backgrounds.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // render dropshadow at grid texture edges
            GlShapeRenderer.drawRectBorder(gl, bitmapRect, board.cellWidth * 0.025f, 0x80404040);

            // visible cell range
            int minCol = (int) (board.scrollX / board.cellWidth);
            // minCol and minRow can be negative when scrolled past the top-left. The +1 on the far
            // limits covers a partly visible last cell. Example: scrollX 130, cell 40, view 400
            // gives minCol 3 and rightLimit 14.
            int minRow = (int) (board.scrollY / board.cellHeight);
            int startCol = Math.max(0, minCol);
            int startRow = Math.max(0, minRow);
            int rightLimit = (int) ((board.scrollX + board.viewWidth) / board.cellWidth) + 1;
            int bottomLimit = (int) ((board.scrollY + board.viewHeight) / board.cellHeight) + 1;
            int limitRight = Math.max(0, Math.min(board.gridStride, rightLimit));
            int limitBottom = Math.max(0, Math.min(board.rows, bottomLimit));

            // Columns hidden under a sticky row-clue strip are dropped: from the left on normal
            // layouts, from the right when reversed. Rows under a sticky column strip are dropped
            // from the top.
            firstCol = Math.max(0, Math.min(startCol
                    + (board.isReversed ? 0 : (int) (board.slots[1].overlap / board.cellWidth)), limitRight));
            firstRow = Math.max(0, Math.min(startRow
                    + (int) (board.slots[0].overlap / board.cellHeight), limitBottom));
            lastCol = board.isReversed ? Math.max(0, Math.min(limitRight
                    - (int) (board.slots[1].overlap / board.cellWidth), limitRight)) : limitRight;
            lastRow = limitBottom;

            // Integer division truncates toward zero, so a negative scroll needs one extra cell.
            // Example: scrollX -30 with cell 40 gives minCol 0 but clipCol -1.
            int clipCol = board.scrollX < 0 ? minCol - 1 : minCol;
            int clipRow = board.scrollY < 0 ? minRow - 1 : minRow;

            // The background image is uploaded if needed and drawn over the grid only when it has
            // some opacity.
            if (board.showBackground) {
                updateOverlayTexture(gl);

                if (backSheet != null) {
                    if (board.backgroundAlpha > 0) {
                        int color = board.backgroundAlpha << 24 | 0xFFFFFF;

                        setRectBounds(0, 0, board.gridStride, board.rows);

                        // Fit mode 0 crops the image, centred, to the grid's aspect ratio.
                        // Example: a 400 x 200 grid with a square image gives aspect 1 and
                        // fitWidth 200. The grid is wider, so rows 0.25 to 0.75 of the texture are
                        // shown.
                        if (board.backgroundFit == 0) {
                            // crop the image to the aspect ratio of the grid
                            ShapeBuffer sheet = backSheet;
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

                            sheet.drawTexturedRegion(gl, rectLeft, rectTop, width, height,
                                    texLeft, texTop, texRight, texBottom, color);
                        } else {
                            GA.fitRectAspect(cellRect, board.backgroundFit, backSheet.width, backSheet.height);
                            backSheet.drawTintedRect(gl, cellRect, color);
                        }
                        // With an image behind them, cells switch to straight alpha so they are
                        // not multiplied into the picture.
                        blendEnabled = false;
                    }

                    // Cells are faded only when an image is present and cellAlpha is below 255.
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

            // The interior grid lines for the visible range were queued and flushed just above,
            // with every fifth line thick. This draws the thick outer border around grid and
            // clues.
            setRectBounds(boundLeftCursor, boundTopCursor, boundRightCursor, boundBottomCursor);
            GlShapeRenderer.drawRectBorder(gl, cellRect, board.cellWidth * 0.08f, board.lineColor);

            // Starts the cell tile batch on the atlas texture. Cell and line-run draws below only
            // queue quads until the flush after the loops.
            RectDrawer drawer = bufferHolder;
            ColorPalette palette = batch;
            drawer.buffer = palette;
            palette.textureId = drawer.vertexIndices[0];
            palette.colored = true;
            palette.textured = false;
            palette.quadCount = 0;

            // Multiply blending lets cell tiles darken the paper, with white parts of the tile
            // leaving it unchanged.
            if (blendEnabled) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);

            for (int row = firstRow; row < lastRow; row++) {
                for (int col = firstCol; col < lastCol; col++) {
                    CardState cell = board.getCell(col, row);

                    // cells inside the selection show the preview value
                    if (board.selectionActive && col >= board.selectionLeft && col <= board.selectionRight
                            && row >= board.selectionTop && row <= board.selectionBottom && !cell.isInLoop) {
                        // Inside an active selection the preview value from getCellValue is drawn
                        // instead of the animated state, except for cells in a loop. With the
                        // colour filter on it is also skipped for cells in other colours.
                        if (!board.colorFilter) {
                            drawCellCode(gl, board.getCellValue(col, row), col, row, 255, 0);
                            continue;
                        }
                        byte color = cell.currentState;
                        if (color == -1 || color == board.activeColor || cell.isBlank()) {
                            drawCellCode(gl, board.getCellValue(col, row), col, row, 255, 0);
                            continue;
                        }
                    }

                    // All other cells go through the cross-fade logic.
                    drawCellState(gl, cell, col, row);
                }
            }
            // One flush draws every cell queued above; detaching the buffer makes any later use
            // without a fresh setup obvious.
            drawer = bufferHolder;
            drawer.buffer.flush(gl);
            drawer.buffer = null;

            if (blendEnabled) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Clue marks drawn later use premultiplied colours without the cellAlpha fade.
            fadeEnabled = false;
            blendEnabled = true;

            // Line-run arrows are drawn after all cells so no cell covers them. Only the count is
            // reset; the pooled entries are kept.
            if (entryCount > 0) {
                for (int i = 0; i < entryCount; i++)
                    drawToggleIcon(gl, (ButtonState) pendingDraws.get(i));
                entryCount = 0;
            }

            // region bars

            CellSlot bar = board.slots[0];
            // Scroll shadows at the grid edges are at least 8 dp or a third of a cell. Each is a
            // gradient from the returned cap colour at the edge to transparent.
            int cap;
            float size = Math.max(cellHeight * 0.33f, density * 8);
            cellRect.left = firstCol * cellWidth;
            cellRect.right = lastCol * cellWidth;

            // top
            cap = GA.resolveBarCap(bar, cellHeight,
                    board.scrollY, board.rows, board.viewHeight, false, true);
            // A cap of 0 means no shadow on that edge.
            if (cap != 0) {
                cellRect.top = board.scrollY;
                float size2 = size;
                // A sticky column strip moves the top shadow below it. The shadow is shortened so
                // it does not spill past the grid bottom.
                if (bar.sticky) {
                    cellRect.top += bar.extent;
                    size2 = Math.min(size2, board.rows * cellHeight - board.scrollY - bar.extent);
                }
                // Shadows thinner than 1 px are skipped.
                if (size2 > 1) {
                    cellRect.bottom = cellRect.top + size2;
                    GlShapeRenderer.fillRectGradient(gl, cellRect, cap, cap, 0, 0);
                }
            }

            // bottom
            cap = GA.resolveBarCap(bar, cellHeight,
                    board.scrollY, board.rows, board.viewHeight, false, false);
            if (cap != 0) {
                cellRect.bottom = board.scrollY + board.viewHeight;
                cellRect.top = cellRect.bottom - size;
                GlShapeRenderer.fillRectGradient(gl, cellRect, 0, 0, cap, cap);
            }

            // left
            bar = board.slots[1];
            size = Math.max(cellWidth * 0.33f, density * 8);
            // Side shadows span the visible rows, and sticky row strips shift them the same way.
            cellRect.top = firstRow * cellHeight;
            cellRect.bottom = lastRow * cellHeight;
            cap = GA.resolveBarCap(bar, cellWidth,
                    board.scrollX, board.gridStride, board.viewWidth, board.isReversed, true);
            if (cap != 0) {
                cellRect.left = board.scrollX;
                float size2 = size;
                // do not spill bar outside grid edge
                if (!board.isReversed && bar.sticky) {
                    cellRect.left += bar.extent;
                    size2 = Math.min(size2, board.gridStride * cellWidth - board.scrollX - bar.extent);
                }
                cellRect.right = cellRect.left + size2;
                GlShapeRenderer.fillRectGradient(gl, cellRect, cap, 0, cap, 0);
            }

            // right
            cap = GA.resolveBarCap(bar, cellWidth,
                    board.scrollX, board.gridStride, board.viewWidth, board.isReversed, false);
            if (cap != 0) {
                cellRect.right = board.scrollX + board.viewWidth;
                if (board.isReversed && bar.sticky) {
                    cellRect.right -= bar.extent;
                    // On reversed layouts the right shadow moves left of the sticky strip and is
                    // shortened to match.
                    size = Math.min(size, board.scrollX + board.viewWidth - bar.extent);
                }
                cellRect.left = cellRect.right - size;
                GlShapeRenderer.fillRectGradient(gl, cellRect, 0, cap, 0, cap);
            }

            // endregion

            // region row/col numbers every fifth line

            if (board.showGridNumbers) {
                // Grid numbers need the marker pen at the current note font size; it is loaded at
                // most once per size change.
                updateMarkerTexture(gl);
                Pen pen = headerScroll;
                // A large-batch pen collects all numbers and is flushed once after both loops.
                if (pen.largeBatch) {
                    pen.colored = true;
                    pen.textureReady = false;
                    pen.vertexCount = 0;
                }

                float off = board.cellHeight * 0.08f;
                if (board.gridStride >= 15) {
                    // Starts at the first multiple of 5 at or after firstCol. Example: firstCol 7
                    // gives 10. Index 0 is never labelled, and labels need at least 15 columns.
                    for (int i = (firstCol + 4) / 5 * 5; i <= lastCol && i < board.gridStride; i += 5) {
                        if (i == 0) continue;
                        float x = i * cellWidth + offsetX - off;
                        // Column numbers sit just above whichever is higher: the view bottom or
                        // the grid bottom.
                        float y = Math.min(board.scrollY + board.viewHeight, board.rows * board.cellHeight) - off;
                        drawBorderFrame(gl, x, y, i, 1);
                    }
                }
                if (board.rows >= 15) {
                    for (int i = (firstRow + 4) / 5 * 5; i <= lastRow && i < board.rows; i += 5) {
                        if (i == 0) continue;
                        // Row numbers sit just inside the left edge on reversed layouts, otherwise
                        // inside the right edge of the view or grid.
                        float x = board.isReversed
                                ? Math.max(board.scrollX, 0) + off
                                : Math.min(board.scrollX + board.viewWidth, board.gridStride * board.cellWidth) - off;
                        float y = i * cellHeight + offsetY - off;
                        drawBorderFrame(gl, x, y, i, board.isReversed ? -1 : 1);
                    }
                }

                // flush the pen batch
                if (pen.largeBatch && pen.colored) {
                    // The pen is flushed only if a batch was actually opened.
                    pen.flush(gl, 0);
                    pen.colored = false;
                }
            }

            // endregion

            // region clues

            boolean hasCursorMark = false;
            // These flags carry a selection or clue-cursor rectangle out of the clue pass, to be
            // drawn on top after the sprites.
            boolean clueCursorMarked = false;

            if (!board.hideClues) {
                // Dark text styling comes from isEditable on circled boards and from darkMonoMode
                // otherwise.
                boolean dark = board.isCircled ? board.isEditable : board.darkMonoMode;
                float scale;
                int veryLightColor;
                int createdLightColor;

                // While clueFadeTime counts down, the faded colours move from their normal alpha
                // toward full. Example: 200 gives scale 0.5, so very-light 159 and light 191.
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
                // Each axis has one strip, or two when clues are on both sides.
                int passes = board.cluesBothSides ? 2 : 1;

                // axis 0: column clues, axis 1: row clues; side 0 is the outer side
                for (int axis = 1; axis >= 0; axis--) {
                    // Row clues (axis 1) are drawn before column clues, and inner strips before
                    // outer ones, so the outer, possibly sticky, strips end up on top.
                    for (int side = passes - 1; side >= 0; side--) {
                        boolean vert = axis == 0;
                        boolean outside = side == 0;
                        ClueSet line = board.clueLines[axis];
                        int lineLength = line.depth;
                        if (lineLength == 0) continue;

                        // Sticky outer strips use the range without clue overlap; other strips use
                        // the plain visible range.
                        boolean stickyRange = board.stickyClues && outside;
                        int from = stickyRange ? (vert ? firstCol : firstRow) : (vert ? startCol : startRow);
                        int to = stickyRange ? (vert ? lastCol : lastRow) : (vert ? limitRight : limitBottom);
                        CellSlot slot = board.slots[axis];
                        boolean sticky = outside && slot.sticky;
                        // inverse places positions after the grid (adding the grid length) instead
                        // of before it (subtracting the clue depth). onLeft2 packs a line's
                        // entries toward the end of the strip.
                        boolean inverse = vert ? !outside : board.isReversed == outside;
                        boolean onLeft2 = vert ? outside : board.isReversed != outside;
                        // A slot whose side is not 1 swaps that packing for its outer strip.
                        if (outside && slot.side != 1) onLeft2 = !onLeft2;
                        int byteDirectionLength = vert ? board.rows : board.gridStride;

                        // visible range of clue positions
                        int outsetX = 0;
                        // Clue positions outsetX..outsetY stay visible. By default that is the
                        // whole depth, 0..lineLength.
                        int outsetY = lineLength;
                        boolean clip = false;

                        // A sticky strip draws in its own coordinate frame, and the fields are
                        // restored after the axis loop. For reversed row strips the x origin comes
                        // from interpolating between the grid and strip cell sizes.
                        if (sticky) {
                            if (vert) {
                                offsetX = 0;
                                offsetY = slot.offset + slot.scroll;
                                cellWidth = board.cellWidth;
                                cellHeight = slot.cellSize;
                            } else if (board.isReversed) {
                                offsetX = MathUtil2.lerp(board.cellWidth, slot.cellSize,
                                        board.gridStride, slot.offset - slot.scroll);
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
                            // When the strip is partly collapsed it is scissored to its on-screen
                            // extent. glScissor uses a bottom-left origin, so the y is flipped.
                            if (clip) {
                                int width = vert ? board.viewWidth : (int) slot.extent;
                                int height = vert ? (int) slot.extent : board.viewHeight;
                                int x = !vert && board.isReversed ? board.viewWidth - (int) slot.extent : 0;

                                gl.glScissor(x, vert ? board.viewHeight - height : 0, width, height);
                                gl.glEnable(GL10.GL_SCISSOR_TEST);

                                // With anchor 0 only the clue positions inside the scrolled window
                                // are drawn. Example: fullSize 120, extent 60, scroll 0 and depth
                                // 4 keep positions 2 to 4.
                                if (slot.anchor == 0) {
                                    if (!vert && outside && board.isReversed) {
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

                        // The strip's paper background; circled boards use white so the clue
                        // colours show true.
                        if (vert) {
                            if (outside) setRectBounds(from, -board.columnClueHeight, to, 0);
                            else setRectBounds(from, board.rows, to, board.rows + board.columnClueHeight);
                        } else if (board.isReversed ? !outside : outside) {
                            setRectBounds(-board.rowClueWidth, from, 0, to);
                        } else {
                            setRectBounds(board.gridStride, from, board.gridStride + board.rowClueWidth, to);
                        }

                        frameTimer.drawRegionRect(gl, cellRect, board.patternScale, true,
                                board.isCircled ? -1 : board.clueBackgroundColor, 0, 0);

                        // color clue backgrounds
                        if (board.isCircled) {
                            // Circled boards colour each clue cell with its palette colour, using
                            // multiply blending onto the paper.
                            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                            drawBatch.dirty = true;
                            drawBatch.colorIndex = 0;
                            drawBatch.count = 0;

                            for (int index = from; index < to; index++) {
                                ClueLine clue = line.lines[index];
                                // Complete lines are faded. Lines being animated in use the
                                // lighter fade alpha.
                                boolean faded = isCellDrawable(clue, vert, index);
                                int cellEnd = clue.clues.length;

                                for (int k = 0; k < cellEnd; k++) {
                                    // Right-packing shifts entry k by the unused depth. Example:
                                    // depth 4 with 2 entries puts them at 2 and 3, which become -2
                                    // and -1 next to the grid.
                                    int pos = onLeft2 ? k + lineLength - cellEnd : k;
                                    if (pos < outsetX || pos > outsetY) continue;
                                    pos += inverse ? byteDirectionLength : -lineLength;

                                    int cx = vert ? index : pos;
                                    int cy = vert ? pos : index;
                                    // Non-sticky strips skip cells outside the view; sticky ones
                                    // are already limited by the scissor and the outset window.
                                    if (!sticky && (cx < clipCol || cy < clipRow
                                            || cx >= rightLimit || cy >= bottomLimit))
                                        continue;

                                    setCellBounds(cx, cy);

                                    Clue entry = clue.clues[k];
                                    int textColor = board.wordStarts[entry.color];

                                    if (faded) {
                                        int colA = board.clueFadeTime != 0 && clue.changed ? createdLightColor : 128;
                                        if (board.isEditable) textColor = CommonUtils.applyAlpha(textColor, colA);
                                        else textColor = CommonUtils.screenWithAlpha(textColor, colA);
                                    }

                                    drawBatch.addQuad(gl, cellRect, textColor);
                                }

                                // fill the unused part of the clue line
                                int empty = lineLength - cellEnd;
                                // The unused part of the line is painted in the clue background
                                // colour, if any of it is inside the visible window.
                                if (empty > 0 && (onLeft2 ? empty > outsetX : lineLength - empty <= outsetY)) {
                                    int start = (onLeft2 ? 0 : cellEnd) + (inverse ? byteDirectionLength : -lineLength);
                                    if (vert) setRectBounds(index, start, index + 1, start + empty);
                                    else setRectBounds(start, index, start + empty, index + 1);
                                    drawBatch.addQuad(gl, cellRect, board.clueBackgroundColor);
                                }
                            }
                            drawBatch.flush(gl);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }

                        // tint the free part of lines with errors
                        if (board.highlightErrors) {
                            // Lines with errors get a translucent red tint over their free part.
                            // On non-circled boards that is the whole depth.
                            drawBatch.dirty = false;
                            drawBatch.colorIndex = 0x38FF4060;
                            drawBatch.count = 0;

                            for (int index = from; index < to; index++) {
                                ClueLine clue = line.lines[index];
                                if (!clue.hasError) continue;
                                int cellEnd = board.isCircled ? clue.clues.length : 0;
                                int empty = lineLength - cellEnd;
                                if (empty > 0 && (onLeft2 ? empty > outsetX : lineLength - empty <= outsetY)) {
                                    int start = (onLeft2 ? 0 : cellEnd) + (inverse ? byteDirectionLength : -lineLength);
                                    if (vert) setRectBounds(index, start, index + 1, start + empty);
                                    else setRectBounds(start, index, start + empty, index + 1);
                                    drawBatch.addQuad(gl, cellRect, 0x38FF4060);
                                }
                            }

                            drawBatch.flush(gl);
                        }

                        // Grid lines inside the strip: each call passes both axes' flags and spans
                        // the strip's own extent.
                        if (vert) {
                            if (outside) {
                                drawSplitLayers(gl, from, to, -board.columnClueHeight, 0,
                                        false, true, true, true, true, true,
                                        0, board.gridStride, -board.columnClueHeight, 0,
                                        false, true, sticky, false, 0);
                            } else {
                                drawSplitLayers(gl, from, to, board.rows, boundBottomCursor,
                                        false, true, true, true, true, true,
                                        0, board.gridStride, board.rows, boundBottomCursor,
                                        false, false, false, false, 0);
                            }
                        } else if (board.isReversed ? !outside : outside) {
                            drawSplitLayers(gl, -board.rowClueWidth, 0, from, to,
                                    true, false, true, true, true, true,
                                    -board.rowClueWidth, 0, 0, board.rows,
                                    !board.isReversed, false, false, sticky, 0);
                        } else {
                            drawSplitLayers(gl, board.gridStride, boundRightCursor, from, to,
                                    true, false, true, true, true, true,
                                    board.gridStride, boundRightCursor, 0, board.rows,
                                    board.isReversed, false, false, sticky, board.gridStride);
                        }

                        // separator line at the edge of the clipped clue area
                        if (clip) {
                            // The scissor is lifted so the separator line can be drawn on the
                            // exact strip edge.
                            gl.glDisable(GL10.GL_SCISSOR_TEST);
                            if (vert) {
                                // The line is lengthened by about half a line width at each end to
                                // join the side borders.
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
                                        + (board.isReversed ? board.viewWidth - slot.extent : slot.extent);
                                GlShapeRenderer.drawLine(gl, cellRect.right, cellRect.top,
                                        cellRect.right, cellRect.bottom,
                                        cellWidth * 0.08f, board.lineColor);
                            }
                        }

                        // cross out lines with errors
                        if (board.highlightErrors) {
                            // Error lines get a red bracket: thin lines along both long sides, a
                            // thick line on the outer edge and a medium one on the inner edge.
                            float inset = board.cellWidth * 0.05f * 0.5f;
                            boolean started = false;

                            for (int index = from; index < to; index++) {
                                if (!line.lines[index].hasError) continue;
                                // The pill batch is reset lazily, so strips without errors leave
                                // crossBatch untouched.
                                if (!started) {
                                    crossBatch.reset2();
                                    started = true;
                                }

                                if (vert) {
                                    if (outside) {
                                        setRectBounds(index, -board.columnClueHeight, index + 1, 0);
                                        // A clipped sticky strip draws the bracket at the strip's
                                        // on-screen extent instead of at the full clue depth.
                                        if (clip) {
                                            cellRect.top = board.scrollY;
                                            cellRect.bottom = board.scrollY + slot.extent;
                                        }
                                        // Brackets are clamped away from the other sticky strip;
                                        // one that becomes empty is skipped.
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        if (cellRect.left > cellRect.right) continue;

                                        crossBatch.addPill(gl, cellRect.left + inset, cellRect.top,
                                                cellRect.left + inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.right - inset, cellRect.top,
                                                cellRect.right - inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.left, cellRect.top,
                                                cellRect.right, cellRect.top,
                                                board.cellWidth * 0.3f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.left, cellRect.bottom,
                                                cellRect.right, cellRect.bottom,
                                                board.cellWidth * 0.2f, 0xFFFF2020);
                                    } else {
                                        setRectBounds(index, board.rows, index + 1,
                                                board.rows + board.columnClueHeight);
                                        crossBatch.addPill(gl, cellRect.left + inset, cellRect.top,
                                                cellRect.left + inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.right - inset, cellRect.top,
                                                cellRect.right - inset, cellRect.bottom,
                                                board.cellWidth * 0.05f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.left, cellRect.bottom,
                                                cellRect.right, cellRect.bottom,
                                                board.cellWidth * 0.3f, 0xFFFF2020);
                                        crossBatch.addPill(gl, cellRect.left, cellRect.top,
                                                cellRect.right, cellRect.top,
                                                board.cellWidth * 0.2f, 0xFFFF2020);
                                    }
                                } else if (board.isReversed ? !outside : outside) {
                                    setRectBounds(-board.rowClueWidth, index, 0, index + 1);
                                    if (outside && clip) {
                                        cellRect.left = board.scrollX;
                                        cellRect.right = board.scrollX + slot.extent;
                                    }
                                    if (outside) {
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        if (cellRect.top > cellRect.bottom) continue;
                                    }

                                    crossBatch.addPill(gl, cellRect.left, cellRect.top + inset,
                                            cellRect.right, cellRect.top + inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.left, cellRect.bottom - inset,
                                            cellRect.right, cellRect.bottom - inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.left, cellRect.top,
                                            cellRect.left, cellRect.bottom,
                                            board.cellWidth * 0.3f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.right, cellRect.top,
                                            cellRect.right, cellRect.bottom,
                                            board.cellWidth * 0.2f, 0xFFFF2020);
                                } else {
                                    setRectBounds(board.gridStride, index,
                                            board.gridStride + board.rowClueWidth, index + 1);
                                    if (outside && clip) {
                                        cellRect.left = board.scrollX + board.viewWidth - slot.extent;
                                        cellRect.right = board.scrollX + board.viewWidth;
                                    }
                                    if (outside) {
                                        clipToScrollBounds(true, cellRect, vert, slot);
                                        if (cellRect.top > cellRect.bottom) continue;
                                    }

                                    crossBatch.addPill(gl, cellRect.left, cellRect.top + inset,
                                            cellRect.right, cellRect.top + inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.left, cellRect.bottom - inset,
                                            cellRect.right, cellRect.bottom - inset,
                                            board.cellWidth * 0.05f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.right, cellRect.top,
                                            cellRect.right, cellRect.bottom,
                                            board.cellWidth * 0.3f, 0xFFFF2020);
                                    crossBatch.addPill(gl, cellRect.left, cellRect.top,
                                            cellRect.left, cellRect.bottom,
                                            board.cellWidth * 0.2f, 0xFFFF2020);
                                }
                            }

                            // draw for all lines in one batch
                            if (started) crossBatch.flush(gl);
                        }

                        // Clipping is turned back on for the numbers and marks.
                        if (clip) gl.glEnable(GL10.GL_SCISSOR_TEST);

                        // clue numbers
                        int penIndex = slot.sticky && outside ? (vert ? 1 : 2) : 0;
                        // Pen 1 serves sticky column strips, pen 2 sticky row strips and pen 0
                        // everything else, because each is sized for its own cell size.
                        Pen pen = cellRenderers[penIndex].target;
                        boolean penStarted = false;

                        for (int index = from; index < to; index++) {
                            ClueLine clue = line.lines[index];
                            boolean faded = isCellDrawable(clue, vert, index);
                            int cellEnd = clue.clues.length;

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

                                // The pen is only sized and its batch only opened when a number is
                                // actually visible in this strip.
                                if (!penStarted) {
                                    updateCellTexture(gl, penIndex);
                                    if (pen.largeBatch) {
                                        pen.colored = true;
                                        pen.textureReady = false;
                                        pen.vertexCount = 0;
                                    }
                                    penStarted = true;
                                }

                                setCellBounds(cx, cy);
                                // The line's cell states are stored depth-major: depth position
                                // times line count plus line index. An index past the array reads
                                // as -1.
                                int stateIndex = depthPos * line.count + index;
                                CardState[] states = line.cells;
                                byte state = stateIndex >= states.length ? (byte) -1 : states[stateIndex].currentState;
                                float x = cellWidth * 0.5f + cellRect.left;
                                float y = cellRect.bottom - cellHeight * 0.5f;
                                Clue entry = clue.clues[k];

                                // The text is light on dark palette colours (or dark mono mode)
                                // and dark otherwise.
                                int textureColor = (board.isCircled ? board.darkColors[entry.color] : board.darkMonoMode)
                                        ? 0xFFF0F0F0 : 0xFF181818;
                                // Solved entries (state 1) are shown at half alpha when
                                // fadeSolvedClues is on.
                                if (board.fadeSolvedClues && state == 1) {
                                    textureColor = textureColor & 0xFFFFFF | 0x80000000;
                                }
                                // Faded lines draw the text at a fixed 0x40 alpha, blended from
                                // the normal colour while the line is fading in.
                                if (faded) {
                                    int fadeColor = dark ? 0x40F0F0F0 : 0x40181818;
                                    if (board.clueFadeTime != 0 && clue.changed) {
                                        textureColor = CommonUtils.blendColors(fadeColor, textureColor, scale);
                                    } else {
                                        textureColor = fadeColor;
                                    }
                                }

                                pen.draw(gl, entry.color, x, y, 0, 0, textureColor);
                            }
                        }
                        if (penStarted && pen.largeBatch && pen.colored) {
                            pen.flush(gl, 0);
                            pen.colored = false;
                        }

                        // clue cell marks
                        drawer = bufferHolder;
                        // Clue marks reuse the atlas tile batch, with premultiplied blending.
                        palette = batch;
                        drawer.buffer = palette;
                        palette.textureId = drawer.vertexIndices[0];
                        palette.colored = true;
                        palette.textured = false;
                        palette.quadCount = 0;
                        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        for (int index = from; index < to; index++) {
                            ClueLine clue = line.lines[index];
                            boolean faded = isCellDrawable(clue, vert, index);
                            int cellEnd = clue.clues.length;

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

                                CardState ss = line.cells[depthPos * line.count + index];
                                int color = (board.isCircled ? board.darkColors[clue.clues[k].color] : board.darkMonoMode)
                                        ? 0xFFF0F0F0 : 0xFF181818;

                                // Faded lines show a flat mark at alpha 64, or veryLightColor
                                // while fading in. Other lines cross-fade their mark state.
                                if (faded) {
                                    boolean fading = board.clueFadeTime != 0 && clue.changed;
                                    int fillColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                    if (fading) fillColor = CommonUtils.blendColors(fillColor, color, scale);
                                    drawCellFill(gl, ss.currentState, cx, cy, fillColor, fading ? veryLightColor : 64);
                                } else {
                                    drawCellPair(gl, ss, cx, cy, color);
                                }
                            }
                        }
                        // One flush per strip draws all the marks queued above.
                        drawer = bufferHolder;
                        drawer.buffer.flush(gl);
                        drawer.buffer = null;
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        // scroll shadows of the clue area
                        if (vert) {
                            cellRect.left = from * cellWidth;
                            cellRect.right = to * cellWidth;
                            // Strip scroll shadows are at least 10 dp or half a cell. Compact
                            // sticky strips cap them at a quarter of their extent.
                            float edgeSize = Math.max(cellHeight * 0.5f, density * 10);
                            float len;
                            if (outside && slot.compact) {
                                len = Math.min(edgeSize, slot.extent * 0.25f);
                            } else {
                                // Otherwise the shadow length is limited by how far the grid is
                                // scrolled past that edge.
                                len = Math.min(edgeSize, outside ? -board.scrollY
                                        : board.viewHeight - (board.rows * cellHeight - board.scrollY));
                            }
                            // Shadows of 1 px or less are skipped.
                            if (len > 1) {
                                cap = GA.resolveBarCapEnd(slot, cellHeight, board.scrollY, lineLength,
                                        board.rows, board.viewHeight, outside, false, true);
                                if (cap != 0) {
                                    // The first cap shades the strip's inner edge next to the
                                    // grid, and the second its outer screen edge.
                                    cellRect.bottom = board.scrollY + slot.extent;
                                    cellRect.top = cellRect.bottom - len;
                                    GlShapeRenderer.fillRectGradient(gl, cellRect, 0, 0, cap, cap);
                                }
                                cap = GA.resolveBarCapEnd(slot, cellHeight, board.scrollY, lineLength,
                                        board.rows, board.viewHeight, outside, false, false);
                                if (cap != 0) {
                                    if (outside) {
                                        cellRect.top = board.scrollY;
                                        cellRect.bottom = cellRect.top + len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, cap, cap, 0, 0);
                                    } else {
                                        cellRect.bottom = board.scrollY + board.viewHeight;
                                        cellRect.top = cellRect.bottom - len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, 0, 0, cap, cap);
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
                                // For row strips the limit comes from whichever side of the grid
                                // the strip lies on.
                                len = Math.min(edgeSize, outside == board.isReversed
                                        ? board.viewWidth - (board.gridStride * cellWidth - board.scrollX)
                                        : -board.scrollX);
                            }
                            if (len > 1) {
                                cap = GA.resolveBarCapEnd(slot, cellWidth, board.scrollX, lineLength,
                                        board.gridStride, board.viewWidth, outside, board.isReversed, true);
                                if (cap != 0) {
                                    if (board.isReversed == outside) {
                                        cellRect.left = board.scrollX + board.viewWidth - slot.extent;
                                        cellRect.right = cellRect.left + len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, cap, 0, cap, 0);
                                    } else {
                                        cellRect.right = board.scrollX + slot.extent;
                                        cellRect.left = cellRect.right - len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, 0, cap, 0, cap);
                                    }
                                }
                                cap = GA.resolveBarCapEnd(slot, cellWidth, board.scrollX, lineLength,
                                        board.gridStride, board.viewWidth, outside, board.isReversed, false);
                                if (cap != 0) {
                                    if (board.isReversed == outside) {
                                        cellRect.right = board.scrollX + board.viewWidth;
                                        cellRect.left = cellRect.right - len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, 0, cap, 0, cap);
                                    } else {
                                        cellRect.left = board.scrollX;
                                        cellRect.right = cellRect.left + len;
                                        GlShapeRenderer.fillRectGradient(gl, cellRect, cap, 0, cap, 0);
                                    }
                                }
                            }
                        }

                        // highlight the clue line of the cursor
                        if (board.isAnimating) {
                            // While the cursor is shown, the clue line of its column or row is
                            // highlighted in this strip.
                            if (vert) {
                                if (outside) {
                                    setRectBounds(board.gridPoint.x, -board.columnClueHeight, board.gridPoint.x + 1, 0);
                                } else {
                                    setRectBounds(board.gridPoint.x, board.rows, board.gridPoint.x + 1,
                                            board.rows + board.columnClueHeight);
                                }
                            } else if (board.isReversed ? !outside : outside) {
                                setRectBounds(-board.rowClueWidth, board.gridPoint.y, 0, board.gridPoint.y + 1);
                            } else {
                                setRectBounds(board.gridStride, board.gridPoint.y,
                                        board.gridStride + board.rowClueWidth, board.gridPoint.y + 1);
                            }
                            // Additive-style blend; cursorScale darkens the highlight from its
                            // normal grey toward black.
                            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_COLOR);
                            int cursorColor = 0xFF505050;
                            if (board.cursorScale != 1) {
                                cursorColor = CommonUtils.blendColors(0xFF000000, 0xFF505050, board.cursorScale);
                            }
                            GlShapeRenderer.fillRect(gl, cellRect, cursorColor);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }

                        if (clip) gl.glDisable(GL10.GL_SCISSOR_TEST);

                        // While markers exist, the selected run of clue entries in this strip is
                        // outlined. Otherwise the clue cursor is, if enabled and on this strip.
                        if (board.markerCount > 0) {
                            // selected run of clue entries
                            if (axis == board.lineSelectAxis && side == board.lineSelectSide) {
                                ClueLine clue = line.lines[board.lineSelectIndex];
                                // lineSelectEnd 0 selects the whole line: positions -count to -1,
                                // counted from the grid edge. The bounds are swapped if given in
                                // reverse.
                                int start = board.lineSelectEnd == 0 ? -clue.clues.length : board.lineSelectEnd;
                                int end = board.lineSelectEnd == 0 ? -1 : board.lineSelectStart;
                                if (end < start) {
                                    int swap = end;
                                    end = start;
                                    start = swap;
                                }
                                // Without right-packing the positions move back by the unused
                                // depth, and inverse strips move past the grid.
                                if (!onLeft2) {
                                    start -= lineLength - clue.clues.length;
                                    end -= lineLength - clue.clues.length;
                                }
                                if (inverse) {
                                    start += byteDirectionLength + lineLength;
                                    end += byteDirectionLength + lineLength;
                                }
                                // end is made exclusive so the rectangle covers the last selected
                                // cell.
                                end++;
                                if (vert) {
                                    setRectBounds(board.lineSelectIndex, start, board.lineSelectIndex + 1, end);
                                } else {
                                    setRectBounds(start, board.lineSelectIndex, end, board.lineSelectIndex + 1);
                                }
                                // The outer strip clamps the outline to the visible strip; the
                                // result is kept in arrowRect and drawn after the sprites.
                                if (outside) clipToScrollBounds(false, cellRect, vert, slot);
                                arrowRect.set(cellRect);
                                hasCursorMark = true;
                            }
                        } else if (board.clueCursorEnabled && board.clueCursorActive
                                && axis == board.clueCursorAxis && side == board.clueCursorSide) {
                            setCellBounds(board.clueCursorCell.x, board.clueCursorCell.y);
                            if (outside) clipToScrollBounds(false, cellRect, vert, slot);
                            // Without sticky clues, an outer row clue cursor must stay out of the
                            // corner shared with the column strip. It is cut at the grid edge or
                            // below the column strip, depending on where it lies.
                            if (outside && !vert && !board.stickyClues) {
                                if (cellRect.bottom < board.slots[0].offset) {
                                    if (board.isReversed) {
                                        cellRect.left = Math.max(cellRect.left, board.gridStride * board.cellWidth);
                                    } else {
                                        cellRect.right = Math.min(cellRect.right, 0f);
                                    }
                                } else if (board.isReversed ? cellRect.left < board.gridStride * board.cellWidth
                                        : cellRect.right > 0) {
                                    cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                                }
                            }
                            dirtyRect.set(cellRect);
                            clueCursorMarked = true;
                        }
                    }
                }

                // Restores the plain grid mapping changed by sticky strips, before the highlights
                // and overlays.
                offsetX = 0;
                offsetY = 0;
                cellWidth = board.cellWidth;
                cellHeight = board.cellHeight;
            }

            // endregion

            // region highlighted row and column

            boolean columnMarked = false;
            // The highlighted column spans the column clues down to the bottom strip or visible
            // limit. It is clamped away from the sticky row strip and skipped when nothing is
            // left.
            if (board.highlightColumn >= 0 && board.highlightColumn < board.gridStride) {
                int bottomEdge = board.cluesBothSides ? board.rows + board.columnClueHeight : limitBottom;

                setRectBounds(board.highlightColumn, -board.columnClueHeight, board.highlightColumn + 1, bottomEdge);
                if (board.isReversed) {
                    cellRect.right = Math.min(cellRect.right, board.gridStride * board.cellWidth + board.slots[1].offset);
                } else {
                    cellRect.left = Math.max(cellRect.left, board.slots[1].offset);
                }
                if (cellRect.right >= cellRect.left) {
                    hitRect.set(cellRect);
                    columnMarked = true;
                }
            }

            boolean rowMarked = false;
            // The highlighted row spans the row clues across the grid and is clamped below the
            // sticky column strip.
            if (board.highlightRow >= 0 && board.highlightRow < board.rows) {
                int leftEdge = board.isReversed && !board.cluesBothSides ? startCol : -board.rowClueWidth;
                int rightEdge = !board.isReversed && !board.cluesBothSides
                        ? limitRight : board.gridStride + board.rowClueWidth;

                setRectBounds(leftEdge, board.highlightRow, rightEdge, board.highlightRow + 1);
                cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                if (cellRect.bottom >= cellRect.top) {
                    markRect.set(cellRect);
                    rowMarked = true;
                }
            }

            // Both soft halos are drawn before both line-coloured outlines, so an outline is never
            // covered by the other halo.
            if (columnMarked) {
                GlShapeRenderer.drawRoundRectGlow(gl, hitRect, board.cellWidth * 0.1f, board.cellWidth * 0.16f, 0x80F0F0F0);
            }
            if (rowMarked) {
                GlShapeRenderer.drawRoundRectGlow(gl, markRect, board.cellWidth * 0.1f, board.cellWidth * 0.16f, 0x80F0F0F0);
            }
            if (columnMarked) {
                GlShapeRenderer.drawRoundRectGlow(gl, hitRect, board.cellWidth * 0.1f, board.cellWidth * 0.08f,
                        board.lineColor);
            }
            if (rowMarked) {
                GlShapeRenderer.drawRoundRectGlow(gl, markRect, board.cellWidth * 0.1f, board.cellWidth * 0.08f,
                        board.lineColor);
            }

            // endregion

            // region sprites, runs and flash frames

            if (board.showSprites || board.rowRunLength > 3 || board.columnRunLength > 3
                    || board.flashTime <= 500 && (board.flashArea || board.clueRects != null && !board.flashRectsHidden)) {
                // Sprites, run outlines and flash frames are scissored out of any sticky strips.
                // If nothing visible remains, they are skipped entirely.
                boolean anchor1 = board.slots[0].sticky;
                boolean anchor2 = board.slots[1].sticky;
                boolean changed = anchor1 || anchor2;
                boolean draw = true;

                // keep the drawing out of sticky clue areas
                if (changed) {
                    int visibleWidth = board.viewWidth;
                    if (anchor2) visibleWidth -= (int) board.slots[1].extent;
                    // Sticky column strips remove the top band; sticky row strips remove a left
                    // band, or a right band when reversed.
                    int visibleHeight = anchor1 ? board.viewHeight - (int) board.slots[0].extent : board.viewHeight;
                    int offset = anchor2 && !board.isReversed ? (int) board.slots[1].extent : 0;
                    if (visibleWidth <= 0 || visibleHeight <= 0) {
                        draw = false;
                        changed = false;
                    } else {
                        // The scissor x starts after a left strip. y starts at the bottom because
                        // glScissor counts from the bottom-left.
                        gl.glScissor(offset, 0, visibleWidth, visibleHeight);
                        gl.glEnable(GL10.GL_SCISSOR_TEST);
                    }
                }

                if (draw) {
                    if (board.showSprites) drawSprites(gl, 0);

                    // Runs longer than 3 cells in the focus row or column get an outline.
                    if (board.rowRunLength > 3) {
                        setRectBounds(board.rowRunStart, board.focusPoint.y,
                                board.rowRunStart + board.rowRunLength, board.focusPoint.y + 1);
                        GlShapeRenderer.drawRoundRectGlow(gl, cellRect, board.cellWidth * 0.1f,
                                board.cellWidth * 0.08f, board.fillColor);
                    }

                    if (board.columnRunLength > 3) {
                        setRectBounds(board.focusPoint.x, board.columnRunStart,
                                board.focusPoint.x + 1, board.columnRunStart + board.columnRunLength);
                        GlShapeRenderer.drawRoundRectGlow(gl, cellRect, board.cellWidth * 0.1f,
                                board.cellWidth * 0.08f, board.fillColor);
                    }

                    // A flash frame shrinks onto its target over 500 ms: the negative inset grows
                    // it outward while the stroke thickens. Example: flashTime 250 at density 2
                    // gives an 85 px expansion and a stroke 85 px thicker.
                    if (board.flashTime <= 500) {
                        if (board.flashArea) {
                            setRectBounds(board.flashRect.left, board.flashRect.top,
                                    board.flashRect.right + 1, board.flashRect.bottom + 1);
                            float strokeWidth = board.cellWidth * 0.1f;
                            if (board.flashTime != 0) {
                                float grow = density * -85 * board.flashTime / 500f;
                                cellRect.inset(grow, grow);
                                strokeWidth -= grow;
                            }
                            GlShapeRenderer.drawRoundRectGlow(gl, cellRect, strokeWidth,
                                    board.cellWidth * 0.2f, board.fillColor);
                        }

                        if (board.clueRects != null && !board.flashRectsHidden) {
                            for (Rect r : board.clueRects) {
                                float strokeWidth = board.cellWidth * 0.1f;
                                // A rect with right < left marks a single cell and is outlined
                                // thinly without the grow effect.
                                if (r.right < r.left) {
                                    setRectBounds(r.left, r.top, r.left + 1, r.top + 1);
                                    GlShapeRenderer.drawRoundRectGlow(gl, cellRect, strokeWidth,
                                            board.cellWidth * 0.08f, board.fillColor);
                                } else {
                                    setRectBounds(r.left, r.top, r.right + 1, r.bottom + 1);
                                    // Clue rects grow only when there is no flash area; otherwise
                                    // only the flash area animates.
                                    if (board.flashTime != 0 && !board.flashArea) {
                                        float grow = density * -85 * board.flashTime / 500f;
                                        cellRect.inset(grow, grow);
                                        strokeWidth -= grow;
                                    }
                                    GlShapeRenderer.drawRoundRectGlow(gl, cellRect, strokeWidth,
                                            board.cellWidth * 0.2f, board.fillColor);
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
                // The selected clue run gets a thick outline. Without a selection, the clue cursor
                // falls back to its grid cell when it was not found in a strip.
                GlShapeRenderer.drawRoundRectGlow(gl, arrowRect, board.cellWidth * 0.1f,
                        board.cellWidth * 0.2f, board.fillColor);
            } else if (board.clueCursorEnabled) {
                boolean show = clueCursorMarked;
                if (!clueCursorMarked && board.clueCursorInGrid) {
                    setCellBounds(board.clueCursorCell.x, board.clueCursorCell.y);
                    // The grid cell is clamped away from the sticky strips like the highlights.
                    // Inverted results are not drawn.
                    cellRect.top = Math.max(cellRect.top, board.slots[0].offset);
                    if (board.isReversed) {
                        cellRect.right = Math.min(cellRect.right, board.gridStride * board.cellWidth + board.slots[1].offset);
                    } else {
                        cellRect.left = Math.max(cellRect.left, board.slots[1].offset);
                    }
                    dirtyRect.set(cellRect);
                    show = true;
                }
                if (show && dirtyRect.bottom >= dirtyRect.top && dirtyRect.right >= dirtyRect.left) {
                    GlShapeRenderer.drawRoundRectGlow(gl, dirtyRect, board.cellWidth * 0.1f,
                            board.cellWidth * 0.08f, board.fillColor);
                }
            }

            // endregion

            // region preview

            if (!board.previewRect.isEmpty()) {
                float originX;
                float originY;
                // The preview box gets its own paper when shown on the board, and otherwise when
                // sticky clues cover a corner. The paper origin is then aligned either with the
                // board or with the box.
                if (board.previewOnBoard) {
                    frameTimer.drawRegionRect(gl, board.previewRect, board.patternScale, true,
                            board.isCircled ? -1 : board.boardColor, 0, 0);
                    GlShapeRenderer.drawRectBorder(gl, board.previewRect, board.cellWidth * 0.025f, 0x80404040);
                    originX = left;
                    originY = top;
                } else if (board.stickyClues && (board.slots[0].sticky || board.slots[1].sticky)) {
                    frameTimer.drawRegionRect(gl, board.previewRect, board.patternScale, true, board.boardColor, 0, 0);
                    originX = board.previewRect.left;
                    originY = board.previewRect.top;
                    // In the sticky corner the box draws borders only on sides that do not touch a
                    // sticky strip.
                    GlShapeRenderer.drawLine(gl, board.previewRect.left, board.previewRect.bottom,
                            board.previewRect.right, board.previewRect.bottom,
                            cellWidth * 0.08f, board.lineColor);

                    if (board.isReversed) {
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
                        if (board.isReversed) {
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

                // The preview picture is rebuilt only when the game changed (see
                // updatePixelTexture).
                if (board.showPreview && !board.previewImageRect.isEmpty()) {
                    updatePixelTexture(gl);

                    // On circled boards with a tinted paper, a white paper layer is drawn under
                    // the picture, aligned with the origin chosen above.
                    if (!board.previewOnBoard && usePositioning) {
                        frameTimer.drawRegionRect(gl, board.previewImageRect, board.patternScale, true, -1,
                                board.previewImageRect.left - originX, board.previewImageRect.top - originY);
                    }

                    // Circled boards multiply the coloured picture onto the paper; others tint a
                    // white mask with fillColor.
                    if (board.isCircled) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                    if (board.isCircled)
                        cellsTexture.drawRect(gl, board.previewImageRect);
                    else cellsTexture.drawTintedRect(gl, board.previewImageRect, board.fillColor);
                    if (board.isCircled) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
            }

            // Four marker frames are drawn: row hint and mirrored hint, column check and mirrored
            // check. The mirrored ones are active.
            if (!board.hintBarRect.isEmpty())
                drawRoundedFrame(gl, board.hintBarRect, true, false, board.hintFlag);
            if (!board.hintRectMirrored.isEmpty())
                drawRoundedFrame(gl, board.hintRectMirrored, true, true, board.hintFlag);
            if (!board.checkRect.isEmpty())
                drawRoundedFrame(gl, board.checkRect, false, false, board.checkFlag);
            if (!board.checkRectMirrored.isEmpty())
                drawRoundedFrame(gl, board.checkRectMirrored, false, true, board.checkFlag);

            // endregion

            drawSprites(gl, 1);

            // draw the cursor
            if (board.isAnimating && !board.cursorDragging && !board.showTitle) {
                // The cursor dot is hidden while dragging or while the title cursor is shown.
                setCellBounds(board.gridPoint.x, board.gridPoint.y);
                GlShapeRenderer.drawCircle(gl, cellRect.centerX(), cellRect.centerY(),
                        cellWidth * board.cursorScale);
            }

            // Dropping the scroll translation puts the overlays in screen coordinates.
            gl.glLoadIdentity();
            // hasCursorMark switches the overlay badge to the marker count.
            drawOverlays(gl, hasCursorMark);

            // Blending and client arrays are reset so the next frame starts from a known state.
            gl.glDisable(GL10.GL_BLEND);
            GlShapeRenderer.disableAllClientStates(gl);
        } else if (config.width > 0 && config.height > 0) {
            // A board without a view size waits for the next snapshot while the surface itself has
            // a size.
            config.requestRender();
        }
    }

    // endregion

	public boolean isMarkedSymmetric;

	/**
	 * The surface size is stored under the game lock so other threads read a consistent pair.
	 * After a real size the view refreshes, then the thread pauses 50 ms.
	 */
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		synchronized (config.game.lock) {
			config.width = width;
			config.height = height;
		}
		if (width > 0 && height > 0) {
			config.refreshSurface();
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {}
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// On a new GL context, the texture limits are read and all textures are marked stale,
		// because names from the old context are invalid.
		FloatBuffer vertexBuffer = GlShapeRenderer.vertexBuffer;
        String sExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// npotWrapTextures requires full non-power-of-two support; npotTextures also accepts the
		// limited extensions.
		GlShapeRenderer.npotWrapTextures = sExtensions.contains("GL_OES_texture_npot") || sExtensions.contains("GL_ARB_texture_non_power_of_two");
		GlShapeRenderer.npotTextures = GlShapeRenderer.npotWrapTextures || sExtensions.contains("GL_APPLE_texture_2D_limited_npot") || sExtensions.contains("GL_IMG_texture_npot");
        int[] maxSize = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		// updateCellBitmap shrinks the atlas to this limit when needed.
		GlShapeRenderer.maxTextureSize = maxSize[0];
		gl.glShadeModel(GL10.GL_SMOOTH);
        /* Black Background */
		gl.glClearColor(0f, 0f, 0f, 1f);
		// Quads are emitted in both windings, so face culling is disabled.
		gl.glDisable(GL10.GL_CULL_FACE);
		// Old texture names are zeroed instead of deleted, since the previous context owned them.
		bufferHolder.vertexIndices[0] = 0;
		this.cachedSize = 0;
		cellsTexture.invalidate();
		bottomBounds.invalidate();
		bgTexture.invalidate();
		cursorTexture.invalidate();
		cursorNormalTexture.invalidate();
		borderPainter.invalidate();
		contentBounds.invalidate();
		barBounds.invalidate();
		lineTexture.invalidate();
		borderTexture.invalidate();
		alignBarTexture.invalidate();
		alignBarVertTexture.invalidate();
		// The background image is dropped and isSurfaceReady cleared, so updateOverlayTexture
		// uploads the image again.
		if (backSheet != null) {
			backSheet.invalidate();
			backSheet = null;
			isSurfaceReady = false;
		}
		{
			// Zeroing the loaded sizes makes updateCellTexture reload each clue pen on use.
			final ScaledPosition[] b = this.cellRenderers;
			for (int i = 0; i < 3; ++i) {
				ScaledPosition bi = b[i];
				bi.target.textureId[0] = 0;
				bi.offsetY = 0;
			}
		}
		headerScroll.textureId[0] = 0;
		this.cachedMarkSize = 0;
		boldTextTexture.textureId[0] = 0;
		// animationProgress doubles as the bold pen size, which drawNumberBadge uses for spacing.
		animationProgress = density * 25;
		boldTextTexture.load(gl, animationProgress, Typeface.DEFAULT_BOLD, false);
		activeScroll = null;
		// false: the old pattern texture is not released here, since it belonged to the lost
		// context.
		loadPuzzleTexture(gl, false);

		final GlHelper.ScaledTexture timerBg = this.frameTimer;
		// The paper texture is reloaded from the resource for every new context.
		final Bitmap bitmap = BitmapFactory.decodeResource(this.config.context.getResources(), R.drawable.rice_paper);
		if (bitmap != null) {
			timerBg.loadFromBitmap(gl, bitmap, true);
			bitmap.recycle();
		}
		// Cached sprite texture names are dropped so drawSprites recreates them in this context.
		this.cache.clear();
	}

	/**
	 * Returns true when a clue line should be drawn faded: it is complete and the board is not
	 * filled. The line under the title origin, or under the cursor when no title is shown, is
	 * never faded.
	 */
	public final boolean isCellDrawable(ClueLine cell, boolean horizontal, int index) {
		if (board.showTitle) {
			if (index == (horizontal ? board.originPoint.x : board.originPoint.y)) return false;
		} else if (board.isAnimating && index == (horizontal ? board.gridPoint.x : board.gridPoint.y))
			return false;
		return !board.isFilled && cell.complete;
	}

	/**
	 * With release, the old pattern texture is freed first. frameIndex -1 means no layout, so
	 * nothing is loaded.
	 */
	public final void loadPuzzleTexture(GL10 gl, boolean release) {
		if (release) {
			this.boardPainter.release(gl);
		}
		if (this.config.frameIndex == -1) return;
		this.lastLayout = this.config.frameIndex;
		// Both tables are indexed modulo their length, so any layout index wraps into range.
		this.scaleFactor = GA.backgroundScales[lastLayout % GA.backgroundScales.length];
		final Bitmap bitmap = UApp.loadAssetBitmap("img/" + GA.backgroundFiles[lastLayout % GA.backgroundFiles.length], false, 1);
		// The loaded bitmap is recycled right after upload.
		boardPainter.loadFromBitmap(gl, bitmap, true);
		bitmap.recycle();
	}

	/**
	 * Maps cell coordinates to pixels with the current origin and cell size. Fractional and
	 * negative values are allowed, as for the 0.6-cell paper margin.
	 */
	public final void setRectBounds(float xLeft, float yTop, float xRight, float yBottom) {
		this.cellRect.left = this.offsetX + (xLeft * this.cellWidth);
		this.cellRect.top = this.offsetY + (yTop * this.cellHeight);
		this.cellRect.right = this.offsetX + (xRight * this.cellWidth);
		this.cellRect.bottom = this.offsetY + (yBottom * this.cellHeight);
	}

	/**
	 * Bounds of one cell at integer coordinates. It uses offsetX and offsetY, unlike the direct
	 * assignment in drawCellCode.
	 */
	public final void setCellBounds(int x, int y) {
		this.cellRect.left = offsetX + (x * cellWidth);
		this.cellRect.top = offsetY + (y * cellHeight);
		this.cellRect.right = this.cellRect.left + cellWidth;
		this.cellRect.bottom = this.cellRect.top + cellHeight;
	}

	/**
	 * Rebuilds the cell tile atlas when the cell size drifts past a tolerance or any style input
	 * changes. The tolerance is 20 px with marks, 0.95 px below 16 px and 1.95 px otherwise.
	 * Example: cached 40 and a new width of 41.5 differ by 1.5, so nothing is rebuilt.
	 */
	public final void updateCellBitmap(GL10 gl) {
		final GlBoardView config = this.config;
		if (this.cachedSize == 0
				|| !(Math.abs(config.animator.cellWidth - this.cachedSize) < (board.hasMarks ? 20
				: Math.min(config.animator.cellWidth, this.cachedSize) < 16 ? 0.95f : 1.95f))
				|| coloredCells != board.isCircled || circleShape != board.hasDigits
				|| forceDraw != board.isSymmetric || isMarkedSymmetric != (board.isSymmetric && board.darkColors[0])
				|| frameWidth != this.board.viewHeightPx || cachedBgId != board.dpiScale) {

			this.circleShape = this.board.hasDigits;
			this.forceDraw = this.board.isSymmetric;
			this.isMarkedSymmetric = this.board.isSymmetric && this.board.darkColors[0];
			this.frameWidth = this.board.viewHeightPx;
			coloredCells = board.isCircled;

			// The symmetric variant has 12 tiles, the normal one 11. Tiles sit side by side, one
			// cell wide, in a single power-of-two strip.
			final int drawSide = this.forceDraw ? 12 : 11;
			final int borderSize = Math.max((int) this.board.cellWidth, 1);
			int crossSize = this.cachedSize = borderSize;
			int cursorSize = Math.max((int) this.board.cellHeight, 1);

			// Example: cell 40 and 11 tiles give a 440 px strip, padded to 512 x 64.
			int fullWidth = GlShapeRenderer.roundUpToPowerOfTwo(borderSize * drawSide, false, false);
			int fullHeight = GlShapeRenderer.roundUpToPowerOfTwo(cursorSize, false, false);

			// Shrink the tiles when the strip is wider than the largest texture allowed
			if (GlShapeRenderer.maxTextureSize > 0 && fullWidth > GlShapeRenderer.maxTextureSize) {
				// If the strip exceeds the texture limit, tiles are shrunk to fit. Example: limit
				// 2048 with 12 tiles gives 170 px square tiles on a 256-high strip.
				fullWidth = GlShapeRenderer.maxTextureSize;
				fullHeight = GlShapeRenderer.roundUpToPowerOfTwo(crossSize = fullWidth / drawSide, false, false);
				cursorSize = crossSize;
			}

			// Tile 0 gets the translucent white backing unless circled cells use a block image for
			// this dpiScale.
			final int snapBtn = coloredCells && GA.blockEnabled[this.board.dpiScale] ? 0 : 1;

			final Bitmap bitmap = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);

			// Stroke width is 8% of a tile, with round caps from 4 px up.
			final float lineWeight = crossSize * 0.08f;
			final float ringRadius = crossSize * 0.32f;
			final float topLift = crossSize * 0.15f;
			final float basePad = lineWeight * 0.5f + topLift;

			this.paint.setStrokeWidth(lineWeight);
			this.paint.setStrokeCap(lineWeight >= 4 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);

			// Tiles are drawn side by side, one cell wide each
			if (snapBtn < (this.forceDraw ? 3 : 1)) {
				// Translucent white backing for tiles from snapBtn up to 1 (or 3 when symmetric),
				// plus tiles 5 to 8 when symmetric.
				this.paint.setColor(0x80ffffff);
				canvas.drawRect(snapBtn * crossSize, 0, (this.forceDraw ? 3 : 1) * crossSize, cursorSize, this.paint);
				if (this.forceDraw) canvas.drawRect(5 * crossSize, 0, 9 * crossSize, cursorSize, this.paint);
			}
			this.paint.setColor(0xffffffff);
			// Tile 0 is the full block, either the dpiScale block image or an inset white square.
			if (this.board.dpiScale > 0) {
				if (pieceBitmap == null || cachedBgId != board.dpiScale) {
					if (pieceBitmap != null) pieceBitmap.recycle();
					pieceBitmap = GA.loadBlockBitmap(this.config.context, this.board.dpiScale);
				}
				this.bitmapRect.top = this.bitmapRect.left = 0;
				this.bitmapRect.bottom = cursorSize;
				this.bitmapRect.right = crossSize;
				canvas.drawBitmap(pieceBitmap, null, bitmapRect, this.paint);
			} else {
				canvas.drawRect(lineWeight, lineWeight, crossSize - lineWeight, cursorSize - lineWeight, this.paint);
			} cachedBgId = this.board.dpiScale;
			// Each translate moves the canvas origin to the next tile, so the tiles below draw at
			// local x 0.
			canvas.translate(crossSize, 0);
			// The symmetric variant fills tiles 1, 2 and 5 to 8 white first. It then cuts the tile
			// 1 mark out (marked) or draws it dark (unmarked).
			if (this.forceDraw) {
				canvas.drawRect(lineWeight, lineWeight, crossSize - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize, lineWeight, crossSize * 2 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 4, lineWeight, crossSize * 5 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 5, lineWeight, crossSize * 6 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 6, lineWeight, crossSize * 7 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 7, lineWeight, crossSize * 8 - lineWeight, cursorSize - lineWeight, this.paint);
				final boolean isActive = this.isMarkedSymmetric;
				if (isActive) this.paint.setXfermode(this.clearMode);
				else this.paint.setColor(0xff181818);
			}
			// Tile 1: a dot when hasDigits is set, otherwise an X.
			if (this.circleShape) canvas.drawCircle(crossSize * 0.5f, cursorSize * 0.5f, topLift, this.paint);
			else {
				canvas.drawLine(basePad, basePad, crossSize - basePad, cursorSize - basePad, this.paint);
				canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			}
			canvas.translate(crossSize, 0);
			// Tile 2: a single rising diagonal.
			canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			canvas.translate(crossSize, 0);
			// The sprite sheet is chosen by scalePercent only on its first decode; later rebuilds
			// reuse it whatever scalePercent is.
			if (this.atlasBitmap == null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				this.atlasBitmap = BitmapFactory.decodeResource(
						this.config.context.getResources(),
						this.board.scalePercent < 75.5f ? R.drawable.atlas_ab_75 : R.drawable.atlas_ab,
						options
				);
				this.atlasBitmap.getHeight();
				this.atlasBitmap.getDensity();
			}
			// Sheet cells are as wide as the sheet is high. Sheet cells 0 to 1 go to tiles 3 to 4,
			// and cells 2 to 5 to tiles 5 to 8.
			final int sparkSize = this.atlasBitmap.getHeight();
			this.sourceRect.top = 0;
			this.sourceRect.left = 0;
			this.sourceRect.bottom = sparkSize;
			this.sourceRect.right = sparkSize * 2;
			this.bitmapRect.top = 0;
			this.bitmapRect.left = 0;
			this.bitmapRect.bottom = cursorSize;
			this.bitmapRect.right = crossSize * 2;

			// The clear mode from tile 1 is turned off before copying the sheet.
			if (this.forceDraw && this.isMarkedSymmetric) this.paint.setXfermode(null);
			canvas.drawBitmap(this.atlasBitmap, this.sourceRect, this.bitmapRect, this.paint);
			this.sourceRect.left = this.sourceRect.right;
			this.sourceRect.right = sparkSize * 6;
			this.bitmapRect.left = this.bitmapRect.right;
			this.bitmapRect.right = crossSize * 6;
			// In the symmetric variant tiles 5 to 8 are punched out of their white backing
			// (marked) or dimmed through the multiply filter (unmarked).
			if (this.forceDraw) {
				final boolean isActive = this.isMarkedSymmetric;
				if (isActive) this.paint.setXfermode(this.dstOutMode);
				else this.paint.setColorFilter(this.dimFilter);
			}
			canvas.drawBitmap(this.atlasBitmap, this.sourceRect, this.bitmapRect, this.paint);
			if (this.forceDraw) {
				final boolean isActive = this.isMarkedSymmetric;
				if (isActive) this.paint.setXfermode(null);
				else this.paint.setColorFilter(null);
			}
			// The translate moves past the six sheet tiles to tile 9.
			canvas.translate(bitmapRect.right, 0);

			this.paint.setColor(0xff404040);
			// Tile 9: a grey-edged white square with hasDigits, otherwise a small grey-ringed
			// white dot.
			if (this.circleShape) {
				final float padded = ringRadius * 0.95f;
				canvas.drawRect(padded, padded, crossSize - padded, cursorSize - padded, this.paint);
				this.paint.setColor(0xffffffff);
				canvas.drawRect(ringRadius, ringRadius, crossSize - ringRadius, cursorSize - ringRadius, this.paint);
			} else {
				canvas.drawCircle(crossSize * 0.5f, cursorSize * 0.5f, topLift * 1.075f, this.paint);
				this.paint.setColor(0xffffffff);
				canvas.drawCircle(crossSize * 0.5f, cursorSize * 0.5f, topLift, this.paint);
			}
			canvas.translate(crossSize, 0);
			this.paint.setColor(0xc8ffffff);
			// Tile 10: one diagonal drawn thicker when frameWidth is 2, an X when 0, and a single
			// diagonal otherwise.
			if (this.frameWidth == 2) {
				this.paint.setStrokeWidth(crossSize * 0.125f);
				canvas.drawLine(basePad, crossSize - 2 * basePad, crossSize - basePad, 2 * basePad, this.paint);
			} else {
				if (this.frameWidth == 0) canvas.drawLine(basePad, basePad, crossSize - basePad, cursorSize - basePad, this.paint);
				canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			}
			// Tile 11, symmetric only: a white square with diagonal lines cut out, then washed
			// with translucent white.
			if (this.forceDraw) {
				this.paint.setColor(0xffffffff);
				canvas.translate(crossSize, 0);
				canvas.drawRect(lineWeight, lineWeight, crossSize - lineWeight, cursorSize - lineWeight, this.paint);
				this.paint.setXfermode(this.clearMode);
				this.paint.setStrokeWidth(crossSize * 0.0625f);
				canvas.drawLine(basePad, basePad, crossSize - basePad, cursorSize - basePad, this.paint);
				canvas.drawLine(crossSize / 2, basePad, crossSize - basePad, cursorSize / 2, this.paint);
				canvas.drawLine(basePad, cursorSize / 2, crossSize / 2, cursorSize - basePad, this.paint);
				this.paint.setXfermode(null);
				this.paint.setColor(0x80ffffff);
				canvas.drawRect(0, 0, crossSize, cursorSize, this.paint);
			}

			final RectDrawer holder = this.bufferHolder;
			final int[] oldTexture = holder.vertexIndices;
			// The previous atlas is deleted before the new one is uploaded into the same name
			// slot.
			if (oldTexture[0] != 0) {
				gl.glDeleteTextures(1, oldTexture, 0);
				oldTexture[0] = 0;
			}

			// Tile metrics let bufferHolder compute texture coordinates for tile n within the
			// padded strip.
			holder.tileCount = drawSide;
			holder.tileWidth = crossSize;
			holder.tileHeight = cursorSize;
			holder.textureWidth = bitmap.getWidth();
			holder.textureHeight = bitmap.getHeight();
			GlShapeRenderer.loadTexture(gl, oldTexture, bitmap, true, false);
		}
	}

	/**
	 * Mirrors the game's background bitmap into backSheet once per change; isSurfaceReady
	 * short-circuits later calls. The bitmap is read under the game lock so it cannot change
	 * during upload.
	 */
	public final void updateOverlayTexture(GL10 gl) {
		if (isSurfaceReady) return;
		synchronized (config.game.lock) {
			final Bitmap overlay = config.game.backgroundBitmap;
			// No bitmap means no image: the texture is deleted and backSheet cleared, so
			// onDrawFrame skips the image.
			if (overlay == null) {
				if (backSheet != null) {
					final int[] stripTexture = (int[]) this.backSheet.textureId;
					if (stripTexture[0] != 0) {
						gl.glDeleteTextures(1, stripTexture, 0);
						stripTexture[0] = 0;
					}
					this.backSheet = null;
				}
			} else {
				// The ShapeBuffer is created on first use and re-uploaded on every change.
				if (backSheet == null) {
					this.backSheet = new ShapeBuffer();
				} backSheet.uploadBitmap(gl, overlay, true);
			} isSurfaceReady = true;
		}
	}

	/**
	 * Rebuilds the preview picture when the game type changed, and uploads it when rebuilt or when
	 * the texture was lost.
	 */
	public final void updatePixelTexture(GL10 gl) {
		synchronized (this.lock) {
			// True when the bitmap already matches the current gameTypeId.
			final boolean isGameBitmapChanged = this.cachedKey == this.board.gameTypeId;
			if (!isGameBitmapChanged) {
				// The bitmap is reallocated only when the picture size changed, and the old one is
				// recycled first.
				if (this.bitmap == null || this.bitmap.getWidth() != this.board.pictureWidth || this.bitmap.getHeight() != this.board.pictureHeight) {
					{
						final Bitmap bitmap = this.bitmap;
						if (bitmap != null) bitmap.recycle();
					} this.bitmap = Bitmap.createBitmap(
							this.board.pictureWidth, this.board.pictureHeight,
							Bitmap.Config.ARGB_8888
					);
				}
				// Circled boards colour pixels from wordEnds when present, else from wordStarts.
				final int[] verticalWordMap = this.board.wordEnds != null
						? this.board.wordEnds : this.board.wordStarts;
				for (int j = 0; j < this.board.pictureHeight; ++j) {
					for (int i = 0; i < this.board.pictureWidth; ++i) {
						// A locked grid reads the cells transposed and mirrored: pixel (i, j)
						// comes from row i, column gridStride - 1 - j.
						final CardState cell = this.board.cells[
								this.board.isGridLocked
										? i * this.board.gridStride + (this.board.gridStride - j - 1)
										: j * this.board.gridStride + i
								];
						if (this.board.isCircled) {
							this.bitmap.setPixel(i, j, cell.currentState >= 1
									? verticalWordMap[cell.currentState]
									: verticalWordMap[0]
							);
						} else {
							// Other boards show state 1 as white and everything else as
							// transparent, so the tint supplies the colour.
							this.bitmap.setPixel(i, j, cell.currentState == 1 ? 0xffffffff : 0x00000000);
						}
					}
				}
			}
			if (!isGameBitmapChanged || !this.cellsTexture.isLoaded()) {
				// A same-sized loaded texture is updated in place with texSubImage2D; otherwise it
				// is uploaded again.
				if (this.cellsTexture.isLoaded() && this.cellsTexture.width == this.board.pictureWidth && this.cellsTexture.height == this.board.pictureHeight) {
					final ShapeBuffer t = this.cellsTexture;
					final Bitmap bitmap = this.bitmap;
					if (t.isLoaded()) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, ((int[]) t.textureId)[0]);
						GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
					}
				} else this.cellsTexture.uploadBitmap(gl, this.bitmap, false);
				this.cachedKey = this.board.gameTypeId;
			}
		}
	}

	public final void updateMarkerTexture(GL10 gl) {
		// The marker pen is reloaded only when the note font size moves more than 1.1 px from the
		// loaded size. Example: loaded 24 and new 25 keeps the pen.
		if (this.cachedMarkSize != 0 && !(Math.abs(this.board.noteFontSize - this.cachedMarkSize) > 1.1f)) return;
		final int sa = this.cachedMarkSize = Math.max((int) this.board.noteFontSize, 1);
		this.headerScroll.load(gl, sa, this.config.game.cachedTypeface, true);
	}

	public final void updateCellTexture(GL10 gl, int i) {
		final ScaledPosition b = this.cellRenderers[i];
		// The clue text is 80% of the smaller current cell side, at least 1 px. Sticky strips
		// therefore get their own size.
		float sizeValue = Math.min(this.cellWidth, this.cellHeight) * 0.8f;
		b.offsetX = sizeValue;
		if (sizeValue < 1) {
			b.offsetX = 1;
			sizeValue = 1;
		}
		// A reload happens only on the first use, or when the size drifts by 1.1 px or more (2.2
		// px with marks).
		if (b.offsetY != 0 && !(Math.abs(sizeValue - b.offsetY) >= (this.board.hasMarks ?
				2.2f : 1.1f))) return;
		// The loaded size is recorded in offsetY and scaled by the game's zoomScale for the bold
		// font.
		b.target.load(gl, (b.offsetY = b.offsetX) * this.config.game.zoomScale, this.config.game.boldFont, true);
	}
}
