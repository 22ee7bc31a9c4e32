package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for a GLSurfaceView. The draw helpers shown here paint into the GL10 they are handed
 * and share scratch rectangles, so they are meant to run on the one GL thread.
 */
public final class CrosswordRenderer implements GLSurfaceView.Renderer {
    public final AppState config;
    public final Object bufferLock;
    public final Object lock;

    public final AnimatorPair boardPainter;
    public final AnimatorPair frameTimer;

    public final ShapeBuffer cellsTexture;
    public final ShapeBuffer bottomBounds;
    public final ShapeBuffer bgTexture;
    public final ShapeBuffer cursorTexture;
    public final ShapeBuffer cursorNormalTexture;
    public final ShapeBuffer borderPainter;
    public final ShapeBuffer contentBounds;
    public final ShapeBuffer barBounds;

    public final ShapeBuffer lineTexture;
    public final ShapeBuffer borderTexture;
    public final ShapeBuffer alignBarTexture;
    public final ShapeBuffer alignBarVertTexture;
    public final Pen headerScroll;
    public final Pen boldTextTexture;

    public final ScaledPosition[] cellRenderers;
    public final ColorPalette batch;
    public final RectDrawer bufferHolder;
    public final QuadBatch drawBatch;
    public final CrossMarkPainter crossBatch;
    public final ArrayList pendingDraws;
    public final Paint paint;
    public final PorterDuffColorFilter dimFilter;
    public final PorterDuffXfermode clearMode;
    public final PorterDuffXfermode dstOutMode;

    public int frameWidth;
    public int cachedSize;
    public int cachedMarkSize;
    public float cellWidth;
    public float cellHeight;
    public boolean blendEnabled;
    public boolean coloredCells;
    public boolean circleShape;
    public boolean fadeEnabled;

    public volatile BoardSnapshot board;
    public volatile BoardSnapshot pendingBoard;
    public volatile boolean isRendering;
    public volatile boolean isSurfaceReady;
    public volatile boolean isReady;
    public volatile boolean cacheReset;
    public boolean pendingRedraw;
    public boolean forceDraw;
    public final float density;

    public Bitmap atlasBitmap;
    public Bitmap bitmap;

    public ShapeBuffer backSheet;
    public Pen activeScroll;

    public float animationProgress;
    public float scale;
    public int firstRow;
    public int lastRow;
    public int firstCol;
    public int lastCol;
    public int cachedKey;
    public int cachedBgId;
    public int activeCount;
    public int entryCount;

    public final RectF cellRect;
    public final RectF bitmapRect;
    public final RectF markRect;
    public final RectF arrowRect;
    public final Rect sourceRect;

    public final HashMap cache;

    public float offsetX;
    public float offsetY;

    public Bitmap pieceBitmap;
    public final RectF hitRect;
    public int lastLayout;
    public final RectF dirtyRect;

    public CrosswordRenderer(AppState config) {
        this.config = config;
        this.bufferLock = new Object();
        this.lock = new Object();
        this.boardPainter = new AnimatorPair();
        this.frameTimer = new AnimatorPair();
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
        this.cellRenderers = new ScaledPosition[3];
        this.batch = new ColorPalette();
        RectDrawer drawer = new RectDrawer();
        drawer.handles = new int[1];
        this.bufferHolder = drawer;
        this.drawBatch = new QuadBatch();
        this.crossBatch = new CrossMarkPainter(0);
        this.pendingDraws = new ArrayList();
        this.paint = new Paint();
        this.dimFilter = new PorterDuffColorFilter(-15198184, PorterDuff.Mode.MULTIPLY);
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        this.lastLayout = -1;
        this.cache = new HashMap();
        // board and pendingBoard start as two distinct snapshots, so the two fields never point at
        // the same object at first.
        this.board = new BoardSnapshot(this);
        this.pendingBoard = new BoardSnapshot(this);
        this.cellRect = new RectF();
        this.bitmapRect = new RectF();
        this.markRect = new RectF();
        this.arrowRect = new RectF();
        this.sourceRect = new Rect();
        this.hitRect = new RectF();
        this.dirtyRect = new RectF();
        // Density is copied once here; a later change to config.settings.density does not reach
        // this renderer.
        this.density = config.settings.density;
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);

        // Each of the three slots gets its own ScaledPosition and its own Pen, so no two slots
        // share a target.
        int i = 0;
        while (i < 3) {
            ScaledPosition scaledPosition = new ScaledPosition();
            scaledPosition.target = new Pen();
            this.cellRenderers[i] = scaledPosition;
            i++;
        }
    }

    /**
     * Static, so it reads no renderer state. All coordinates are fractions of rect, and the shape
     * is the same at any size.
     */
    public static void drawArrowIcon(GL10 gl, RectF rect, boolean horizontal, boolean forward) {
        float width = rect.width();
        float height = rect.height();
        float left;
        float top;

        // Horizontal: the base of the triangle is at 0.2 or 0.8 of the width, spanning 0.2 to 0.8
        // of the height, and the tip is at mid-height on the opposite side. When forward is true
        // the tip is on the right.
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
            // Vertical: the base spans 0.2 to 0.8 of the width at one end, and the tip is at
            // mid-width. When forward is true the base is at 0.2 of the height and the tip is at
            // 0.8, pointing down.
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
     * Only ever shrinks rect, because every step is a min or a max. cellState is read only when
     * ignoreSlot is false.
     */
    public final void clipToScrollBounds(boolean ignoreSlot, RectF rect, boolean vertical, CellSlot cellState) {
        if (vertical) {
            if (!ignoreSlot) {
                rect.bottom = Math.min(rect.bottom, cellState.position);
            }
            if (board.isItalic) {
                if (board.cellStates[1].visible) {
                    // When isReversed is set, the bound is measured as gridStride * cellSizeX plus
                    // the slot position, and it clips the right edge instead of the left.
                    if (board.isReversed) {
                        rect.right = Math.min(
                                rect.right,
                                board.gridStride * board.cellSizeX + board.cellStates[1].position);
                    } else {
                        rect.left = Math.max(rect.left, board.cellStates[1].position);
                    }
                }
            }
        } else {
            if (!ignoreSlot) {
                if (board.isReversed) {
                    rect.left = Math.max(
                            rect.left,
                            board.gridStride * this.board.cellSizeX + cellState.position);
                } else {
                    rect.right = Math.min(rect.right, cellState.position);
                }
            }
            // A horizontal rect is limited by slot 0 and a vertical rect by slot 1, each only
            // while isItalic is set and that slot is visible.
            if (board.isItalic) {
                if (board.cellStates[0].visible) {
                    rect.top = Math.max(rect.top, board.cellStates[0].position);
                }
            }
        }
    }

    // Draws a stem spanning button.length cells, with an optional arrowhead at one end.
    public final void drawToggleIcon(GL10 gl, ButtonState button) {
        float width = this.cellWidth;
        float x = button.column * width;
        float height = this.cellHeight;
        float y = button.row * height;
        boolean vertical = button.vertical;
        boolean reversed = button.reversed;
        if (vertical) {
            float half = width * 0.5F;
            // The stem sits off-centre. With width 100, centerX is 32.5 normally and 67.5 when
            // reversed, and the stem is 12.5 wide.
            float left = (reversed ? half - width * 0.075F : width * 0.075F) + x;
            float lineStart = height * 0.15F + y;
            float upperMid = 0.45F * height + y;
            float lineEnd = 0.55F * height + y;
            float bottom = height * 0.85F + y;
            float headLeft = 0.15F * half + left;
            float centerX = 0.5F * half + left;
            float headRight = 0.85F * half + left;
            float lineWidth = half * 0.25F;
            // When reversed, the head is at the start, with its apex at 0.15 and its base at 0.45
            // of the cell, and the stem grows forward length - 1 cells. With height 100, length 3
            // and no fullLength, the stem ends at y + 285.
            if (reversed) {
                if (button.hasHead) {
                    GlShapeRenderer.fillTriangle(gl, centerX, lineStart, headLeft, upperMid, headRight, upperMid, button.color);
                    lineStart = upperMid;
                }
                float tail = button.fullLength ? y + height : bottom;
                lineEnd = height * (button.length - 1) + tail;
            } else {
                // When not reversed, the head is at the end, with its apex at 0.85 and its base at
                // 0.55. Without a head the stem stops at 0.85. The stem then grows backward length
                // - 1 cells.
                if (button.hasHead) {
                    GlShapeRenderer.fillTriangle(gl, centerX, bottom, headLeft, lineEnd, headRight, lineEnd, button.color);
                } else {
                    lineEnd = bottom;
                }
                lineStart = (!button.fullLength ? lineStart : y) - height * (button.length - 1);
            }
            GlShapeRenderer.drawLine(gl, centerX, lineStart, centerX, lineEnd, lineWidth, button.color);
            return;
        }

        // Same geometry as the vertical case, with x and y swapped.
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
        // The pageRight colour keeps its RGB bits, and its alpha is forced to 0xC0, which is 192
        // of 255.
        int fill = circled ? current.isEditable ? -16777216 : -11513776 : current.pageRight & 0xffffff | 0xc0000000;
        boolean circledNow = this.board.isCircled;
        BoardSnapshot latest = this.board;
        int stroke = circledNow ? latest.isEditable ? -3092272 : -1 : latest.pageLeft;
        // The offset is never below one pixel. At density 2 it is 1.6; at density 1, 0.8 is raised
        // to 1.0.
        float offset = Math.max(density * 0.8F, 1.0F);
        float leftX = x - offset;
        float topY = y - offset;
        // The four outline copies sit at (±offset, ±offset) and are drawn before the fill copy, so
        // the fill copy lands on top.
        this.headerScroll.drawText(gl, label, leftX, topY, size, 1, stroke);
        float bottomY = y + offset;
        this.headerScroll.drawText(gl, label, leftX, bottomY, size, 1, stroke);
        float rightX = x + offset;
        this.headerScroll.drawText(gl, label, rightX, topY, size, 1, stroke);
        this.headerScroll.drawText(gl, label, rightX, bottomY, size, 1, stroke);
        this.headerScroll.drawText(gl, label, x, y, size, 1, fill);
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
        CrossMarkPainter painter = this.crossBatch;
        // Resetting count first keeps entries from an earlier pass out of this flush.
        painter.count = 0;
        // The vertical pass takes rows as its first range and columns as its second; the
        // horizontal pass takes them the other way round. Only the horizontal pass gets
        // horizontalOffset; the vertical pass gets 0.
        drawGridLines(gl, true, rowStart, rowEnd, colStart, colEnd, verticalLines, verticalBorder, verticalHighlight,
                verticalColor, verticalAccent, verticalDashed, verticalSelection, 0);
        drawGridLines(gl, false, colStart, colEnd, rowStart, rowEnd, horizontalLines, horizontalBorder,
                horizontalHighlight, horizontalColor, horizontalAccent, horizontalDashed, horizontalSelection,
                horizontalOffset);
        painter.flush(gl);
    }

    /**
     * Two triangles point outward from the centre, joined by a bar. Horizontal: the tips are at
     * 0.2 and 0.8 of the width, the bases at 0.4 and 0.6.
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

            // bitmapRect is a shared scratch field, overwritten on every call. The bar spans 0.4
            // to 0.6 along the arrows and 0.35 to 0.65 across them.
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

}
