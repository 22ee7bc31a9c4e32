/*
 * Renders a mosaic picture whose tiles are uncovered bit by bit, with optional pinch-zoom and
 * fling panning. setMosaic loads the image, either from assets or from a downloaded file through
 * the nested loader. It then builds a seeded reveal order with generateOrder, darkens hidden cells
 * with shadeCells, and blanks each tile not yet shown in a mutable ARGB copy. onDraw drives the
 * reveal each frame through advanceReveal or animateTiles, which copy finished tiles from
 * sourceBitmap into mosaicBitmap and release the source when done. Touch handling keeps panX/panY
 * in scaled content coordinates, and clampPan turns them into the canvas offset onDraw applies.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.mimeno.util.Util;

import debug.DebugLog;
import frame.FrameScheduler;
import texture.TextureDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

public class GuildMosaicView extends View {

    /**
     * Read by startFling as the velocity cap; in the shown code it is set only when
     * setZoomPan(true) runs.
     */
    float maxFlingVelocity;

    public GuildMosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Bitmap that is actually drawn; while tiles are still hidden it is a mutable ARGB_8888 bitmap
     * whose hidden tiles have been cleared or dimmed.
     */
    private Bitmap mosaicBitmap;
    /**
     * Unmodified image that tiles are copied from during a reveal; releaseResources frees it once
     * the reveal ends.
     */
    private Bitmap sourceBitmap;
    private Bitmap blockBitmap;
    private int blockResId;
    /**
     * Per-cell state indexed column-major as col * rows + row: 0 unset, TYPE_GRAY already
     * revealed, TYPE_WHITE hidden, TYPE_SHADE1 and above darkened by shadeCells.
     */
    private byte[] cells;
    /**
     * Reveal sequence as (col, row) byte pairs, two entries per tile, in the order tiles are
     * uncovered.
     */
    private byte[] order;
    /**
     * Scratch buffer for one tile's pixels, allocated lazily by copyTile and shared by every call.
     */
    private int[] pixels;
    /**
     * revealStart to revealEnd is the range of order indexes being uncovered now; tiles before
     * revealStart count as already shown.
     */
    private int revealEnd;
    private int revealStart;
    private int revealedCount;
    /**
     * Milliseconds left of the instant reveal; totalDuration holds the full length it started
     * with.
     */
    private int remainingTime;
    private int totalDuration;
    /**
     * Timestamp of the previous animation step, shared by both reveal paths.
     */
    private long lastFrameTime;
    private boolean animating;
    private boolean hasBitmap;
    private boolean complete;
    /**
     * Tiles currently flying in; each is removed when it lands.
     */
    private ArrayList<Tile> animTiles;

    private int cols, rows;
    private int margin;
    /**
     * Stays -1 until a mosaic is set; onDraw draws the number label only when this is
     * non-negative.
     */
    private int mosaicIndex = -1;
    /**
     * Seed for the reveal order, so the same group and mosaic always produce the same sequence.
     */
    private int seed;
    private int tileCount;
    private int imageWidth, imageHeight;
    private int tileWidth, tileHeight;
    private Rect bounds = new Rect();
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Paint paint = new Paint();
    /**
     * While set, the fly-in animation waits until this view is visible on screen before it starts
     * advancing.
     */
    private View aniVisParent;
    private Rect visibleRect = new Rect();
    private Rect parentRect = new Rect();
    private float density;
    /**
     * Scale applied to the canvas when zoomPan is on; updateDrawScale sets it to the clamped zoom.
     */
    private float drawScale = 0.96f;
    private Drawable background;
    /**
     * Leftmost column that still has an empty cell, advanced by countEmptyCells; it equals cols
     * once every column is filled.
     */
    private int scanRow;
    /**
     * True fills the whole view with the texture; false draws it only behind the image while tiles
     * are hidden.
     */
    private boolean bkFill;
    /**
     * When true, tiles appear in place over a timed interval through advanceReveal instead of
     * flying in.
     */
    private boolean instant = false;

    /**
     * One flying tile; elapsed starts negative to stagger launches, and duration stays 0 until the
     * tile's first active frame.
     */
    private static class Tile {
        int col, row;
        int elapsed;
        int duration;
    }

    private void init(Context context) {
        // Density converts the dp sizes used for strokes, text and the tap slop into pixels.
        density = context.getResources().getDisplayMetrics().density;
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        background = new TextureDrawable(context, R.drawable.concrete, true, 0, 0, 0);
    }

    /**
     * Starting at scanRow, counts the empty cells column by column and stops at the first column
     * that has any, leaving scanRow on it. It returns 0 with scanRow equal to cols once every
     * column is full. For example, if columns before 3 are full and column 3 has two empty cells,
     * scanRow becomes 3 and the result is 2.
     */
    private int countEmptyCells() {
        int emptyCount = 0;
        for (; scanRow < cols; scanRow++) {
            for (int row = 0; row < rows; row++) {
                if (cells[scanRow * rows + row] == 0)
                    emptyCount++;
            }
            if (emptyCount > 0)
                break;
        }
        return emptyCount;
    }

    private static final int TYPE_WHITE = 1;
    private static final int TYPE_GRAY = 2;
    private static final int TYPE_SHADE1 = 3;

    /**
     * For each hidden cell, marks up to four cells to its left in the same row with a shade type
     * that grows with distance, stopping early at another hidden cell or at the left edge. Columns
     * are walked right to left, so a nearer hidden cell overwrites the shade set by a farther one.
     * Revealed GRAY cells can become shades this way, and onDraw then draws a faint block over
     * them instead of skipping them.
     */
    private void shadeCells() {
        for (int row = 0; row < rows; row++) {
            for (int col = cols - 1; col >= 1; col--) {
                int typeFrom = cells[col * rows + row];
                if (typeFrom != TYPE_WHITE)
                    continue;
                for (int dist = 1; dist <= 4; dist++) {
                    int i = col - dist;
                    if (i < 0)
                        break;
                    int typeTo = cells[i * rows + row];
                    if (typeTo == TYPE_WHITE)
                        break;
                    // Distance 1 gives TYPE_SHADE1 and distance 4 gives TYPE_SHADE1 + 3; onDraw
                    // maps these to alphas 96, 68, 40 and 12.
                    cells[i * rows + row] = (byte)(TYPE_SHADE1 + dist - 1);
                }
            }
        }
    }

    /**
     * Frees only what the reveal needs; mosaicBitmap stays so the finished picture keeps drawing.
     */
    private void releaseResources() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
            DebugLog.log("release bmpSrc");
        }
        if (animTiles != null) {
            animTiles.clear();
            animTiles = null;
        }
        pixels = null;
    }

    // picks a column at or after base, favouring columns close to it
    private int randomColumn(GameBoard.SeededRandom rnd, int base, int range) {
        // Sums eight random bytes and turns the distance of that sum from 1024 into an offset
        // scaled by range. For example, a sum 256 away from 1024 with range 3 gives 256 * 3 * 400
        // / 100 / 1024 = 3, so the column is base + 3. The caller retries when the result lands
        // past the last column.
        int sum = 0;
        for (int i = 0; i < 8; i++)
            sum += rnd.nextByte();
        sum -= 1024;
        return base + Math.abs(sum) * range * 400 / 100 / 1024;
    }

    /**
     * Builds the seeded reveal order as a ragged front moving left to right: the base column moves
     * one step per rows tiles placed, and each pick lands at most about amplitude columns behind
     * it. Cells placed before revealStart are marked GRAY as already shown, and the rest WHITE.
     */
    private void generateOrder() {
        // For example, cols 24 and rows 10 give min(24 / 6, 10 / 2) = 4, which is then clamped
        // into 1 to 6.
        int amplitude = Util.clampInt(Math.min(cols / 6, rows / 2), 1, 6);
        GameBoard.SeededRandom rnd = new GameBoard.SeededRandom(seed);
        cells = new byte[cols * rows];
        order = new byte[tileCount * 2];
        // The scan starts at column 0, which is wholly empty at this point, so emptyCount starts
        // at rows.
        scanRow = 0;
        int emptyCount = countEmptyCells();
        int done = 0;
        while (true) {
            int iter = 0;
            while (true) {
                int base = done / rows;
                int lowest = Math.max(base - amplitude, 0);
                // Once the front is far enough ahead, a 4-in-10 chance forces a pick in the
                // leftmost column that still has gaps, so stragglers behind the front get filled
                // instead of lagging.
                boolean emptyPriority = base >= amplitude && scanRow < cols && scanRow <= lowest
                        && rnd.nextInt(10) < 4;
                int col;
                if (emptyPriority)
                    col = scanRow;
                else {
                    // The pick width is capped by amplitude, by how far the front has moved plus
                    // 3, and by the columns left to the right of lowest.
                    int range = Math.min(Math.min(amplitude, base + 3), cols - lowest);
                    do {
                        col = randomColumn(rnd, lowest, range);
                    } while (col >= cols);
                }

                int row = rnd.nextInt(rows);
                int cell = rows * col + row;
                // An occupied cell is a miss; the inner loop draws another column and row until it
                // finds an empty one.
                if (cells[cell] <= 0) {
                    cells[cell] = (byte)(done < revealStart ? TYPE_GRAY : TYPE_WHITE);
                    // Columns and rows are stored as signed bytes, so this layout holds only for
                    // indexes up to 127.
                    order[done * 2 + 0] = (byte)col;
                    order[done * 2 + 1] = (byte)row;
                    if (++done < tileCount) {
                        // When the cell just filled was in the tracked leftmost column and that
                        // column has no empty cells left, the scan moves on to the next column
                        // with gaps.
                        if (col == scanRow && --emptyCount == 0)
                            emptyCount = countEmptyCells();
                        break;
                    }
                    return;
                }

                // Gives up after 5000 misses in a row, leaving the rest of order and cells unset.
                if (++iter > 5000) {
                    DebugLog.log("break: " + done + " / " + tileCount + ", base: " + lowest);
                    return;
                }
            }
        }
    }

    /**
     * Handles order entries start to end - 1 in one of three ways. Animated tiles get a launch
     * delay of 500 ms per step after revealStart, so the first flies at once and the third waits
     * 1000 ms. Hidden tiles are cleared, with every third one (i % 3 == 1) kept as a faint ghost,
     * and any other tile is copied from sourceBitmap.
     */
    private void revealTiles(int start, int end, boolean animate, boolean hide) {
        for (int i = start; i < end; i++) {
            int col = order[i * 2 + 0];
            int row = order[i * 2 + 1];
            if (animate) {
                Tile t = new Tile();
                t.col = col;
                t.row = row;
                t.elapsed = -500 * (i - revealStart);
                animTiles.add(t);
            } else if (hide)
                copyTile(col, row, true, i % 3 == 1);
            else
                copyTile(col, row, false, false);
        }
    }

    /**
     * Drives the instant reveal: the share of totalDuration used so far decides how many tiles
     * should be visible, and the missing ones are copied in. Frame gaps are capped at 100 ms so a
     * stall does not jump the reveal forward. For example, revealEnd 99, totalDuration 3000 and
     * 1500 ms left give (99 + 1) * 1500 / 3000 = 50 tiles. When time runs out, the remaining tiles
     * are copied, completion is set if all tiles are shown, and the source is released.
     */
    private void advanceReveal() {
        if (mosaicBitmap == null)
            return;
        long time = System.currentTimeMillis();
        int delta = (int)(time - lastFrameTime);
        lastFrameTime = time;
        if (delta > 100)
            delta = 100;
        remainingTime -= delta;
        if (remainingTime > 0) {
            if (delta > 0) {
                int newRevealedCount = Util.clampInt((revealEnd + 1) * (totalDuration - remainingTime) / totalDuration, 0, revealEnd);
                if (revealedCount < newRevealedCount) {
                    revealTiles(revealedCount, newRevealedCount, false, false);
                    revealedCount++;
                }
            }
            FrameScheduler.requestFrame(this);
        } else {
            remainingTime = 0;
            if (revealedCount < revealEnd) {
                revealTiles(revealedCount, revealEnd, false, false);
                revealedCount = revealEnd;
            }
            if (revealEnd >= tileCount)
                complete = true;
            releaseResources();
        }
    }

    /**
     * Advances the fly-in: each tile's elapsed grows by the frame gap, and a tile that has flown
     * its full duration is copied into mosaicBitmap and dropped. originX and originY mark where
     * tiles start; onDraw passes the top right corner of the image. Frames keep being requested
     * until the list is empty, after which completion is set and the source is freed.
     */
    private void animateTiles(Rect targetRect, float fullWidth, float cellWidth, float cellHeight, float marginX, float originX, float originY) {
        if (mosaicBitmap == null || animTiles == null)
            return;
        // While the view is hidden or the watched parent and this view do not overlap on screen,
        // the animation is rechecked every 250 ms without advancing; once visible, the check is
        // switched off for good.
        if (aniVisParent != null) {
            aniVisParent.getGlobalVisibleRect(visibleRect);
            getGlobalVisibleRect(parentRect);
            boolean visible = isShown() && Rect.intersects(visibleRect, parentRect);
            if (!visible) {
                postInvalidateDelayed(250);
                return;
            }
            aniVisParent = null;
        }

        long time = System.currentTimeMillis();
        int delta = (int)(time - lastFrameTime);
        // lastFrameTime is not updated while waiting for visibility, so this 100 ms cap also keeps
        // the first visible frame from jumping ahead.
        if (delta > 100)
            delta = 100;
        lastFrameTime = time;

        Iterator<Tile> iterator = animTiles.iterator();
        while (iterator.hasNext()) {
            Tile t = iterator.next();

            t.elapsed += delta;
            if (t.elapsed < 0)
                continue;

            // Duration is computed once, on the tile's first active frame: 2000 ms per full image
            // width of travel, and at least 400 ms. A tile half the width away takes 1000 ms.
            if (t.duration == 0) {
                float dx = Math.abs(originX - (targetRect.left + marginX + t.col * cellWidth));
                float dy = Math.abs(originY - (targetRect.top + t.row * cellHeight));
                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                t.duration = Math.max((int)(distance * 2000 / fullWidth), 400);
            }

            if (t.elapsed >= t.duration) {
                copyTile(t.col, t.row, false, false);
                iterator.remove();
            }
        }
        if (!animTiles.isEmpty()) {
            FrameScheduler.requestFrame(this);
        } else {
            aniVisParent = null;
            if (revealEnd >= tileCount)
                complete = true;
            releaseResources();
        }
    }

    /**
     * Writes one tile of mosaicBitmap: from sourceBitmap when revealing, fully transparent when
     * hiding, or with its current colour at 0x20 alpha when hiding dimmed. Odd rows are shifted
     * right by half a tile, matching the brick layout drawn in onDraw. Nothing happens when
     * mosaicBitmap is missing, or when revealing without a source.
     */
    private void copyTile(int col, int row, boolean hide, boolean dim) {
        if (mosaicBitmap == null || sourceBitmap == null && !hide)
            return;
        // The buffer has a stride of tileWidth, so it fits any tile once tileWidth and tileHeight
        // are set for the current mosaic.
        if (pixels == null)
            pixels = new int[tileWidth * tileHeight];
        int x = tileWidth * col + margin;
        int y = tileHeight * row;
        int w = tileWidth;
        int h = tileHeight;
        if ((row & 1) == 0) {
            if (col == cols)
                w = imageWidth - x;
        } else {
            if (col == -1) {
                x = margin;
                w /= 2;
            } else
                x += tileWidth / 2;
        }
        // A tile that would reach past the right edge of the image is left as it is.
        if (x + w > imageWidth)
            return;
        if (hide) {
            if (dim) {
                mosaicBitmap.getPixels(pixels, 0, tileWidth, x, y, w, h);
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = 0x20000000 | (pixels[i] & 0x00ffffff);
            } else
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = 0;
        } else
            sourceBitmap.getPixels(pixels, 0, tileWidth, x, y, w, h);
        mosaicBitmap.setPixels(pixels, 0, tileWidth, x, y, w, tileHeight);
    }

    /**
     * Drops every bitmap and reveal structure; clearing requestId makes onMosaicLoaded ignore a
     * later download result for the old mosaic.
     */
    public void reset() {
        requestId = -1;
        errorMessage = null;
        if (mosaicBitmap != null) {
            mosaicBitmap.recycle();
            mosaicBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (animTiles != null) {
            animTiles.clear();
            animTiles = null;
        }
        cells = null;
        order = null;
        pixels = null;
        remainingTime = 0;
    }

    /**
     * Sets how much of the mosaic is already shown from its position relative to level: earlier
     * mosaics are fully shown (-1), later ones fully hidden (0), and the one at level shows
     * animLevel tiles. revealCount is 0, so nothing is animated.
     */
    public void setMosaicLevel(int group, int level, int animLevel, int mosaicId) {
        int revealStart;
        if (mosaicId < level)
            revealStart = -1;
        else if (mosaicId > level)
            revealStart = 0;
        else
            revealStart = animLevel;
        setMosaicById(group, level, mosaicId, revealStart, 0);
    }

    /**
     * Looks up the layout for id and does nothing if there is none; the picture is loaded with no
     * tiles shown only when id equals level.
     */
    public void setMosaicById(int group, int level, int id, int revealStart, int revealCount) {
        GameBoard.MosaicInfo info = GameBoard.getMosaicInfo(id, false);
        if (info == null)
            return;
        boolean show = id == level;
        setMosaic(group, id, info, show, revealStart, revealCount);
    }

    /**
     * Arguments of the last setMosaic call as passed, kept so onMosaicLoaded can repeat the call
     * once a download arrives.
     */
    private int group;
    private int index;
    private GameBoard.MosaicInfo info;
    private boolean forceShow;
    private int revealStart2;
    private int revealCount;

    /**
     * Resets the view and rebuilds it for one mosaic: revealStart tiles count as already shown (-1
     * means all), and the next revealCount tiles are animated. The bitmap is loaded only if some
     * tile will be visible or show is set. If loading gives nothing, fallback dimensions are used
     * and all reveal state is zeroed, so only the empty grid and number are drawn until a download
     * triggers another call.
     */
    public void setMosaic(int group, int mosaicIndex, GameBoard.MosaicInfo info, boolean show, int revealStart, int revealCount) {
        DebugLog.log("setMosaic: " + mosaicIndex);
        reset();
        this.group = group;
        index = mosaicIndex;
        this.info = info;
        forceShow = show;
        revealStart2 = revealStart;
        this.revealCount = revealCount;
        cols = info.cols;
        rows = info.rows;
        margin = info.margin;
        this.mosaicIndex = mosaicIndex;
        seed = group + mosaicIndex * 17 + 1;
        tileCount = cols * rows;
        if (revealStart < 0)
            revealStart = tileCount;
        // Long reveals are cut to their last 20 tiles and the rest count as already shown:
        // revealStart 10 with revealCount 35 becomes revealStart 25 with revealCount 20.
        if (revealCount > 20 && !instant) {
            revealStart += revealCount - 20;
            revealCount = 20;
        }
        // The instant mode reveals the whole mosaic starting from the first tile.
        if (instant) {
            revealedCount = 0;
            revealCount = tileCount;
            revealStart = 0;
        }
        this.revealStart = Util.clampInt(revealStart, 0, tileCount);
        revealEnd = Util.clampInt(revealStart + revealCount, 0, tileCount);
        // revealCount is recomputed after clamping, so animating reflects only the tiles actually
        // in range.
        revealCount = revealEnd - this.revealStart;
        hasBitmap = revealEnd > 0 || show;
        complete = this.revealStart == tileCount;
        animating = revealCount > 0;
        if (hasBitmap) {
            // A mutable bitmap is requested only when tiles will be blanked in place; when
            // animating, a separate copy is made instead, and a complete image is drawn as loaded.
            boolean mutable = !complete && !animating;
            try {
                Bitmap bitmap = null;
                if (info.cached) {
                    // Gives null while the file is still downloading; the loader then calls
                    // onMosaicLoaded on this view later.
                    bitmap = MosaicLoader.getInstance().loadBitmap(mosaicIndex, this, mutable);
                } else {
                    String path = String.format(Locale.US, "mosaic/mosaic%d.jpg", this.mosaicIndex + 1);
                    bitmap = UApp.loadAssetBitmap(path, false, mutable, 1);
                }
                if (bitmap != null) {
                    if (complete)
                        mosaicBitmap = bitmap;
                    else {
                        if (animating) {
                            sourceBitmap = bitmap;
                            mosaicBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            mosaicBitmap = bitmap;
                            // setPixels and transparent tiles need ARGB_8888, so any other config
                            // is converted and the original recycled.
                            if (mosaicBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                                Bitmap mutableBitmap = mosaicBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                if (mutableBitmap == null)
                                    throw new Exception("copy failed");
                                mosaicBitmap.recycle();
                                mosaicBitmap = mutableBitmap;
                            }
                        }
                        // Blanked tiles are transparent, so the bitmap must be marked as having
                        // alpha for the background to show through them.
                        mosaicBitmap.setHasAlpha(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mosaicBitmap = null;
            }
        }
        if (mosaicBitmap == null) {
            // default values for empty image
            imageWidth = 520 * 2;
            imageHeight = 640;
        } else {
            imageWidth = mosaicBitmap.getWidth();
            imageHeight = mosaicBitmap.getHeight();
        }
        // Odd rows are offset by half a tile, so cols tiles plus a half must fit between the
        // margins. For example, width 1040, margin 20 and 20 columns give 1000 * 2 / 41 = 48
        // pixels.
        tileWidth = (imageWidth - margin * 2) * 2 / (cols * 2 + 1);
        tileHeight = imageHeight / rows;
        resetZoom();
        if (mosaicBitmap == null) {
            hasBitmap = animating = complete = false;
            this.revealStart = revealEnd = 0;
            invalidate();
            return;
        }
        if (!complete) {
            generateOrder();
            shadeCells();
            // Blanks every tile from revealStart on, including those about to be animated; tiles
            // before revealStart keep the image.
            revealTiles(this.revealStart, tileCount, false, true);
            if (animating) {
                lastFrameTime = System.currentTimeMillis();
                if (instant) {
                    // The instant reveal lasts 30 ms per tile.
                    remainingTime = totalDuration = revealCount * 30;
                } else {
                    animTiles = new ArrayList<Tile>();
                    revealTiles(this.revealStart, revealEnd, true, false);
                }
                FrameScheduler.requestFrame(this);
            }
        }
        invalidate();
    }

    /**
     * Runs at the start of each draw: it refreshes the layout and pan limits, moves the pan along
     * any running fling, and requests another frame while the fling continues.
     */
    void tickScroll() {
        updateLayout();
        boolean needFrame = false;
        if (scroller != null && !scroller.isFinished()) {
            scroller.computeScrollOffset();
            panX = scroller.getCurrX();
            panY = scroller.getCurrY();
            clampPan();
            needFrame = true;
        }
        if (needFrame)
            FrameScheduler.requestFrame(this);
    }

    private static final float MAX_SCALE_CLASSIC = 2.2f;
    private static final float MAX_SCALE_NEW = 3.1f;
    private static final float MAX_SCALE_UC = 1.5f;
    private static final float MAX_SCALE_UC_NEW = 2.1f;

    /**
     * Portrait limits are larger than landscape ones, and tablets get the smaller limit of each
     * pair. A view with no size yet counts as portrait.
     */
    float getMaxZoom() {
        float max;
        int w = getWidth();
        int h = getHeight();
        boolean isLandscape = (w > 0) && (h > 0) && (h <= w);
        boolean isTablet = UApp.prefs.isTablet();

        if (isLandscape)
            max = isTablet ? MAX_SCALE_UC : MAX_SCALE_UC_NEW;
        else
            max = isTablet ? MAX_SCALE_CLASSIC : MAX_SCALE_NEW;
        return max;
    }

    private static final float MIN_ZOOM_NORMAL = 0.96f;

    public int getMosaiInd() {
        return mosaicIndex;
    }

    /**
     * NaN falls back to the minimum so a bad scale factor cannot spread into the pan math.
     */
    float clampZoom(float nextZoom) {
        if (Float.isNaN(nextZoom))
            return MIN_ZOOM_NORMAL;
        return Util.clampFloat(nextZoom, MIN_ZOOM_NORMAL, getMaxZoom());
    }

    public void resetZoom() {
        zoom = MIN_ZOOM_NORMAL;
        applyZoom(false);
    }

    /**
     * Fits the image to the view keeping its aspect ratio and advances whichever reveal is
     * running. It then draws the background, the mosaic, the cover blocks, the number label and
     * the flying tiles, in that order. With zoomPan on, everything is drawn in a canvas translated
     * by the pan offset and scaled by drawScale.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Runs first so the offset used below already includes this frame's fling step.
        tickScroll();

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0)
            return;

        if (zoomPan) {
            canvas.save();
            canvas.translate(-offsetX, -offsetY);
            canvas.scale(drawScale, drawScale);
        }

        paint.setColor(Color.WHITE);
        if (bkFill && background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
        }

        w -= 0 + 0;
        h -= 0 + 0;

        if (w <= 0 || h <= 0) {
            if (zoomPan)
                canvas.restore();
            return;
        }

        if (imageWidth <= 0 || imageHeight <= 0) {
            if (zoomPan)
                canvas.restore();
            return;
        }

        int dstWidth = w;
        // Fits by width first and falls back to height when the image would be too tall; a 1040 x
        // 640 image in a 1080 x 1920 view becomes 1080 x 664.
        int dstHeight = (int) ((float)w * imageHeight / imageWidth);
        if (dstHeight >= h) {
            dstHeight = h;
            dstWidth = (int) ((float)h * imageWidth / imageHeight);
        }

        // With zoomPan the image sits at the origin because the canvas translation does the
        // positioning; otherwise it is centered.
        if (zoomPan) {
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = 0 + dstWidth;
            bounds.bottom = 0 + dstHeight;
        } else {
            bounds.left = 0 + (w - dstWidth) / 2;
            bounds.top = 0 + (h - dstHeight) / 2;
            bounds.right = 0 + (w + dstWidth) / 2;
            bounds.bottom = 0 + (h + dstHeight) / 2;
        }

        // Converts the image margin to screen pixels; cells share the rest of the width as cols
        // plus half a cell, to allow for the odd-row shift.
        float screenRatio = 1.0f * margin * bounds.width() / imageWidth;
        float effectiveWidth = bounds.width() - screenRatio * 2;
        float effectiveHeight = bounds.height();
        float cellWidth = effectiveWidth / (cols + 1 / 2f);
        float cellHeight = effectiveHeight / rows;
        float fullWidth = bounds.width();

        // Reveal steps run before the bitmap is drawn so tiles copied this frame appear at once.
        if (instant) {
            if (mosaicBitmap != null && remainingTime > 0)
                advanceReveal();
        } else if (mosaicBitmap != null && animTiles != null && !animTiles.isEmpty())
            animateTiles(bounds, fullWidth, cellWidth, cellHeight, screenRatio, fullWidth, 0);

        // Drawn under the bitmap so cleared tiles show the texture through their transparency.
        if (!bkFill && background != null && !complete) {
            background.setBounds(bounds);
            background.draw(canvas);
        }

        if (mosaicBitmap != null && !mosaicBitmap.isRecycled())
            canvas.drawBitmap(mosaicBitmap, null, bounds, paint);

        if (!complete) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * density);
            // Tiles more than 1.5 times as wide as they are tall use the brick image; the bitmap
            // is reloaded only when that choice changes.
            int resId = tileWidth > tileHeight * 1.5f ? R.drawable.mosaic_brick : R.drawable.mosaic_block;
            if (blockBitmap == null || blockResId != resId) {
                blockResId = resId;
                BitmapDrawable drawable = (BitmapDrawable) getContext().getResources().getDrawable(blockResId);
                blockBitmap = drawable.getBitmap();
            }

            int alpha = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Without cells, every block counts as hidden.
                    int cellAlpha = cells == null ? TYPE_WHITE : cells[rows * c + r];

                    if (cellAlpha == TYPE_GRAY) {
                        continue;
                    } else {
                        // Hidden cells get alpha 128 and shade types fade by 28 per step from 96;
                        // revealed GRAY cells get no block.
                        if (cellAlpha == TYPE_WHITE)
                            cellAlpha = 128;
                        else
                            cellAlpha = 96 - 28 * (cellAlpha - TYPE_SHADE1);
                    }

                    // Changes the paint colour only when the alpha differs from the previous
                    // block, keeping the same dark tint.
                    if (alpha != cellAlpha) {
                        paint.setColor(cellAlpha << 24 | 0x00202020);
                        alpha = cellAlpha;
                    }
                    float x = 0 + bounds.left + screenRatio + c * cellWidth;
                    float y = 0 + bounds.top + r * cellHeight;
                    if ((r & 1) != 0)
                        x += cellWidth * 0.5f;
                    dstRect.left = x;
                    dstRect.top = y;
                    dstRect.right = x + cellWidth;
                    dstRect.bottom = y + cellHeight;
                    canvas.drawBitmap(blockBitmap, null, dstRect, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
        }

        // Shows the mosaic number centered while none of its tiles are revealed; the baseline is
        // shifted so the text's visual middle sits on the center.
        if (revealEnd == 0 && mosaicIndex >= 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            String text = String.valueOf(mosaicIndex + 1);
            paint.setTextSize(60 * density);
            paint.setColor(0x60303030);
            float ascent = -paint.ascent();
            float height = ascent + paint.descent();
            canvas.drawText(text, (bounds.left + bounds.right) * 0.5f,
                    (bounds.top + bounds.bottom) * 0.5f + ascent - height * 0.5f, paint);
        }

        // Flying tiles are drawn straight from sourceBitmap on top of everything else, each moved,
        // scaled and rotated in its own saved canvas state.
        if (!instant && sourceBitmap != null && animTiles != null && !animTiles.isEmpty()) {
            for (Tile t : animTiles) {
                if (t.elapsed < 0 || t.duration == 0)
                    continue;
                // Eased progress from 0 to 1 that starts fast and slows into the landing.
                float t1 = 1 - (float)Math.pow(1 - (float)t.elapsed / t.duration, 1.3f);
                float x = bounds.left + screenRatio + t.col * cellWidth;
                float y = bounds.top + t.row * cellHeight;
                srcRect.left = t.col * tileWidth + margin;
                if ((t.row & 1) != 0) {
                    x += cellWidth * 0.5f;
                    srcRect.left += tileWidth / 2;
                }
                // tiles fly in from the top right corner of the mosaic
                float dx = x - fullWidth;
                float dy = y - 0;
                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                float left = Util.lerp(fullWidth, x, t1);
                // Tiles move in a straight line from the image's top right corner to their cell,
                // plus a sine bump of up to a fifth of the distance.
                float top = Util.lerp(0, y, t1) + (float)Math.sin(t1 * Math.PI) * distance * 0.2f;
                dstRect.left = left;
                dstRect.top = top;
                dstRect.right = left + cellWidth;
                dstRect.bottom = top + cellHeight;
                float t2 = t1 * 2 - 1;
                // Scale rises from 0.2 at launch, peaks at 2 halfway, where t2 is 0, and returns
                // to 1 on landing.
                float scale = ((1 - t2 * t2) * 1.0f + 1) * Math.min(7.0f * t1 + 0.2f, 1.0f);
                srcRect.top = t.row * tileHeight;
                srcRect.right = srcRect.left + tileWidth;
                srcRect.bottom = srcRect.top + tileHeight;
                canvas.save();
                float cx = dstRect.centerX();
                float cy = dstRect.centerY();
                canvas.scale(scale, scale, cx, cy);
                float angle = distance * 500 / fullWidth;
                // Rotation starts at minus distance * 500 / fullWidth degrees and unwinds to 0 as
                // t1 reaches 1.
                canvas.rotate(t1 * angle - angle, cx, cy);

                float lw = Math.max(1.5f * density, 1);
                // The frame width fades to 0 over the last fifth of the flight so the landed tile
                // blends in.
                if (t1 > 0.8f)
                    lw *= 1 - (t1 - 0.8f) / 0.2f;
                // Grows the rectangle by the frame width and fills it light gray as a border, then
                // shrinks it back so the tile is drawn inside.
                dstRect.inset(-lw, -lw);
                paint.setColor(0xf0c0c0c0);
                canvas.drawRect(dstRect, paint);
                paint.setColor(0xffffffff);
                dstRect.inset(lw, lw);
                canvas.drawBitmap(sourceBitmap, srcRect, dstRect, paint);
                canvas.restore();
            }
        }

        if (zoomPan)
            canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rescales the pan by the change in draw scale and recomputes the limits for the new size.
        applyZoom(true);
    }

    /**
     * The pan position is the point of the scaled content shown at the view's center; offsetX and
     * offsetY are that point minus half the view.
     */
    private float panX, panY;

    private int offsetX, offsetY;
    private int viewWidth, viewHeight;
    private int centerX, centerY;
    private int panLimitX, panLimitY;
    private boolean zoomPan;

    private boolean pinching;
    private boolean multiTouch;
    private boolean panning;
    private boolean tapPending;
    private int activePointerId;

    private float touchX, touchY;
    private float downX, downY;
    private float lastX, lastY;

    private float zoom = MIN_ZOOM_NORMAL;
    private ScaleGestureDetector scaleDetector;

    private float focusX, focusY;

    private VelocityTracker velocityTracker;
    private Scroller scroller;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zoom and pan gestures are handled only with zoomPan on and a laid-out view; any other
        // touch gets the default handling.
        if (!zoomPan || viewWidth <= 0 || viewHeight <= 0)
            return super.onTouchEvent(event);

        int action = event.getAction();
        touchX = event.getX();
        touchY = event.getY();

        int actionMasked = event.getActionMasked();
        // A second finger switches the gesture into multi-touch until it ends; the active pointer
        // is forgotten so the next single-finger move rebases instead of jumping.
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (!multiTouch) {
                lastX = touchX;
                lastY = touchY;
            }
            multiTouch = true;
            activePointerId = -1;
        }

        boolean drag = false;
        int count = event.getPointerCount();
        // The scale detector is fed every event except single-pointer moves.
        if (count >= 2 || action != MotionEvent.ACTION_MOVE) {
            if (scaleDetector == null)
                scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
            try {
                scaleDetector.onTouchEvent(event);
            } catch (Exception e) {

            }
            if (multiTouch && count == 2) {
                if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    pinching = false;
                    activePointerId = -1;
                }
                if (count == 2 && actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    lastX = touchX;
                    lastY = touchY;
                }
            }
            // Two fingers moving while no pinch is in progress pan the view.
            drag = multiTouch && !pinching && count >= 2 && actionMasked == MotionEvent.ACTION_MOVE;
        }

        if (!drag) {
            // After a multi-touch gesture drops to one finger, the first event from a new pointer
            // id only records its position, and panning resumes on the next event.
            if (multiTouch && count == 1 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                drag = true;
                int pointerId = event.getPointerId(0);
                if (activePointerId != pointerId) {
                    drag = false;
                    activePointerId = pointerId;
                    lastX = touchX;
                    lastY = touchY;
                }
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = touchX;
                downY = lastY = touchY;
                // scroller exists here because zoomPan is true only after setZoomPan(true), which
                // creates it.
                boolean wasFinished = scroller.isFinished();
                scroller.forceFinished(true);
                velocityTracker = VelocityTracker.obtain();
                pinching = false;
                multiTouch = false;
                activePointerId = -1;
                panning = false;
                tapPending = true;
                // Past a small zoom, parents are asked not to take the gesture, so a scrolling
                // container does not steal panning inside the image.
                if (zoom > 1.05f)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // catching a running fling starts a pan
                if (!wasFinished) {
                    panning = true;
                    onPanStart();
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    if (drag) {
                        velocityTracker.addMovement(event);
                        float dx = touchX - lastX, dy = touchY - lastY;
                        lastX = touchX;
                        lastY = touchY;
                        panX -= dx;
                        panY -= dy;
                        clampPan();
                        invalidate();
                    }
                    break;
                }
                velocityTracker.addMovement(event);
                if (tapPending) {
                    // Movement within 8 dp of the down point still counts as a tap; leaving that
                    // square starts a pan from the current point.
                    int threshold = (int)(8 * density);
                    if (touchX < downX - threshold || touchX > downX + threshold ||
                        touchY < downY - threshold || touchY > downY + threshold) {
                        tapPending = false;
                        lastX = downX = touchX;
                        lastY = downY = touchY;
                        panning = true;
                        onPanStart();
                    }
                } else {
                    float dx = touchX - lastX, dy = touchY - lastY;
                    lastX = touchX;
                    lastY = touchY;

                    if (panning) {
                        panX -= dx;
                        panY -= dy;
                        clampPan();
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the fingers flings if a pan was running; a touch that never left the tap
                // square clicks, unless it was cancelled.
                if (multiTouch) {
                    if (drag)
                        startFling(event);
                } else {
                    if (panning)
                        startFling(event);
                    else if (action != MotionEvent.ACTION_CANCEL && tapPending)
                        callOnClick();
                }
                pinching = multiTouch = panning = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // The detector is dropped so each gesture starts with a fresh one.
                scaleDetector = null;
                invalidate();
                break;
        }

        return true;
    }

    /**
     * Flings the pan with the finger's velocity, negated because the pan moves opposite to the
     * finger, within the same limits clampPan uses. Slow releases, under 200 pixels per second on
     * both axes, do not fling, and faster ones keep three quarters of their speed.
     */
    void startFling(MotionEvent event) {
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float flingX = panX, flingY = panY;
        float velX = -velocityTracker.getXVelocity(), velY = -velocityTracker.getYVelocity();
        float minX = centerX;
        float maxX = panLimitX;
        float minY = centerY;
        float maxY = panLimitY;
        float speed = Math.max(Math.abs(velX), Math.abs(velY));
        float speedThreshold = 200;
        if (speed > speedThreshold) {
            float adjuster = 0.75f;
            scroller.fling(
                    (int)flingX, (int)flingY,
                    (int)(velX * adjuster), (int)(velY * adjuster),
                    (int)minX, (int)maxX, (int)minY, (int)maxY
            );
            invalidate();
        }
    }

    private void onPanStart() {
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale events that arrive outside multi-touch are consumed without zooming.
            if (!multiTouch)
                return true;
            float x1 = detector.getFocusX();
            float y1 = detector.getFocusY();
            // Zooms around the focus and moves the pan by how far the focus has moved since the
            // previous event.
            zoomAt(focusX, focusY, x1, y1, detector.getScaleFactor());
            focusX = x1;
            focusY = y1;
            // Clearing the tracked movement stops a pinch from turning into a fling on release.
            if (velocityTracker != null)
                velocityTracker.clear();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinching = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    /**
     * Recomputes the fitted image size and the pan range from the view size and draw scale, then
     * clamps the pan again. For a 1080-wide view showing a 1080-wide image at scale 2, panLimitX
     * is 2160 - 540 = 1620 and centerX is 540, so the pan ranges from 540 to 1620.
     */
    void updateLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0)
            return;
        int dstWidth = viewWidth;
        int dstHeight = (int)((float)viewWidth * imageHeight / imageWidth);
        if (dstHeight >= viewHeight) {
            dstHeight = viewHeight;
            dstWidth = (int)((float)viewHeight * imageWidth / imageHeight);
        }

        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        panLimitX = (int)(0 + (float)dstWidth * drawScale) - viewWidth / 2;
        panLimitY = (int)(0 + (float)dstHeight * drawScale) - viewHeight / 2;

        clampPan();
    }

    /**
     * When the scaled content is no larger than the view, so the limit is not above the center,
     * the pan is fixed at the midpoint, which centers the content. At scale 0.96 in a 1080 view,
     * panLimitX is 1036 - 540 = 496, panX becomes 518 and offsetX -22, matching the 22-pixel side
     * gaps.
     */
    private void clampPan() {
        panX = (panLimitX - centerX <= 0) ? 0.5f * (panLimitX + centerX) : Util.clampFloat(panX, centerX, panLimitX);
        panY = (panLimitY - centerY <= 0) ? 0.5f * (panLimitY + centerY) : Util.clampFloat(panY, centerY, panLimitY);
        offsetX = (int)(panX - viewWidth / 2);
        offsetY = (int)(panY - viewHeight / 2);
    }

    void updateDrawScale() {
        drawScale = clampZoom(zoom);
    }

    /**
     * Rescales the pan about the current focus by the ratio of the new to the old draw scale, then
     * shifts it by the focus movement, so one pinch both zooms and pans. updateLayout clamps the
     * result.
     */
    void zoomAt(float prevFx, float prevFy, float fx, float fy, float dScale) {
        float prevDrawScale = drawScale;
        zoom = clampZoom(zoom * dScale);
        updateDrawScale();
        float px = prevFx - viewWidth / 2, py = prevFy - viewHeight / 2;
        float dx = fx - viewWidth / 2, dy = fy - viewHeight / 2;
        panX = (panX + dx) * drawScale / prevDrawScale - dx + px - dx;
        panY = (panY + dy) * drawScale / prevDrawScale - dy + py - dy;
        updateLayout();
        invalidate();
    }

    /**
     * With resetPan the pan is rescaled by the change in draw scale; resetZoom passes false,
     * leaving the pan for updateLayout to clamp.
     */
    void applyZoom(boolean resetPan) {
        float prevDrawScale = drawScale;
        zoom = clampZoom(zoom);
        updateDrawScale();
        if (resetPan) {
            panX = panX * drawScale / prevDrawScale;
            panY = panY * drawScale / prevDrawScale;
        }
        updateLayout();
        invalidate();
    }

    /**
     * Stops the fly-in and stops waiting for any download without touching the bitmaps; tiles that
     * had not landed stay hidden.
     */
    public void cancelPending() {
        requestId = -1;
        if (animTiles != null){
            animTiles.clear();
            animTiles = null;
        }
        aniVisParent = null;
    }

    private int requestId = -1;
    private String errorMessage;

    public void setRequestId(int id) {
        requestId = id;
    }

    public void setAniVisParent(View parentView) {
        aniVisParent = parentView;
    }

    public void setBkFill(boolean bkFill) {
        this.bkFill = bkFill;
        invalidate();
    }

    /**
     * Enabling creates the scroller and reads the fling cap from the system; in both cases the
     * zoom goes back to its minimum.
     */
    public void setZoomPan(boolean enabled) {
        zoomPan = enabled;
        if (enabled) {
            maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
            if (scroller == null)
                scroller = new Scroller(getContext());
        }
        resetZoom();
        invalidate();
    }

    /**
     * Queues a download of the mosaic file with no view waiting for it; if the file is already
     * present, it does nothing.
     */
    static void preloadMosaic(int index) {
        MosaicLoader.getInstance().loadBitmap(index, null, false);
    }

    /**
     * Shared downloader that fetches missing mosaic files one at a time from a FIFO queue and
     * tells waiting views when each one finishes. Views are held weakly, so a registered view that
     * nothing else references drops out of notifications.
     */
    private static class MosaicLoader {
        private static MosaicLoader instance;
        private HttpTask task;
        private ArrayList<Integer> queue = new ArrayList<Integer>();
        private WeakHashMap<GuildMosaicView, Object> views = new WeakHashMap<GuildMosaicView, Object>();

        private void fetchNext() {
            // Only one request runs at a time; the next one starts from onResult.
            if (task != null)
                return;
            if (queue.isEmpty())
                return;

            final Integer mosaicId = queue.get(0);
            task = HttpTask.request(UApp.app, GameBoard.getMosaicUrl(mosaicId), null, null, null, false, new HttpTask.Listener() {

                @Override
                public void onResult(HttpTask request, final int result, byte[] data, String msg) {
                    // A 404 stores the time of the attempt, which defers later preloads and the
                    // selected mosaic's load in mode 0 for three days.
                    if (result == 404)
                        UApp.prefs.putLong("MOSAIC_PRELOAD_LAST_TRY", System.currentTimeMillis());
                    // A result from a request that is no longer the current one, or one that
                    // arrives after the queue was emptied, discards all pending work.
                    if (request != task || queue.isEmpty()) {
                        DebugLog.log("discard");
                        queue.clear();
                        task = null;
                        return;
                    }

                    DebugLog.log("get mosaic, result: " + result + " " + msg);

                    int statusCode = result;
                    // Status 0 means success: the data for the head of the queue is written to its
                    // file, and a failed write deletes the partial file and reports a non-zero
                    // status.
                    if (result == 0) {
                        Integer fetchedId = queue.get(0);
                        queue.remove(0);
                        File out = GameBoard.getMosaicFile(fetchedId, true);
                        try {
                            OutputStream stream = new FileOutputStream(out);
                            try {
                                stream.write(data);
                            } finally {
                                stream.close();
                            }
                        } catch (IOException e) {
                            out.delete();
                            statusCode = 1304;
                        }
                    }
                    task = null;
                    // On success the mosaic is marked fetched and ready and the board is refreshed
                    // before views are told, so onMosaicLoaded can load the file.
                    if (statusCode == 0) {
                        GameBoard.MosaicInfo mosaic = GameBoard.getMosaicInfo(mosaicId, false);
                        if (mosaic != null) {
                            mosaic.fetched = true;
                            mosaic.ready = true;
                        }
                        GameBoard.currentBoard.refreshMosaic();
                    }
                    notifyViews(mosaicId, statusCode, data);
                    // Success moves on to the next queued mosaic; any failure drops the whole
                    // queue.
                    if (statusCode == 0) {
                        DebugLog.log("dispatch: " + queue.size());
                        fetchNext();
                    } else
                        queue.clear();
                }
            });
        }

        static MosaicLoader getInstance() {
            if (instance == null)
                instance = new MosaicLoader();
            return instance;
        }

        /**
         * Decodes the file if it is already on disk; otherwise it queues a download and returns
         * null. A null view means a preload, which never decodes. The view is registered and given
         * this id as its awaited request even when the id is already queued.
         */
        Bitmap loadBitmap(int id, GuildMosaicView view, boolean mutable) {
            boolean preload = view == null;
            File file = GameBoard.getMosaicFile(id, false);
            if (file.exists()) {
                if (preload)
                    return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inMutable = mutable;
                return BitmapFactory.decodeFile(file.getPath(), options);
            }
            // Preloads, and the selected mosaic in mode 0, are not retried within three days of a
            // 404.
            if (preload || id == GameBoard.currentBoard.selectedIndex && GameBoard.currentBoard.mode == 0)
                if (!UApp.isTimeElapsed(UApp.prefs.getLong("MOSAIC_PRELOAD_LAST_TRY", 0L), DAY_PRELOAD_RETRY_INTERVAL)) {
                    DebugLog.log("preload deferred");
                    return null;
                }

            if (view != null) {
                view.setRequestId(id);
                views.put(view, null);
            }
            if (queue.contains(id))
                return null;
            queue.add(id);
            fetchNext();
            return null;
        }

        /**
         * Each registered view is told, and each one ignores results for any id it is not waiting
         * for.
         */
        private void notifyViews(int id, int result, byte[] data) {
            for (GuildMosaicView view : views.keySet()) {
                if (view != null)
                    view.onMosaicLoaded(id, result, data);
            }
        }

        /**
         * Three days in milliseconds, 259,200,000, which fits in an int.
         */
        private static final long DAY_PRELOAD_RETRY_INTERVAL = 1000 * 60 * 60 * 24 * 3;
    }

    /**
     * Acts only if this view still waits for this id and is attached; a reset, a cancel or a new
     * request clears or changes requestId, so stale results are dropped. On success, setMosaic
     * runs again with the saved arguments and now finds the file on disk.
     */
    public void onMosaicLoaded(int id, int result, byte[] data) {
        if (id != requestId || getParent() == null)
            return;

        requestId = -1;
        if (result == 0)
            setMosaic(group, index, info, forceShow, revealStart2, revealCount);
        else {
            errorMessage = "Error: " + result;
            invalidate();
        }
    }
}
