/*
 * Draws a guild mosaic picture as a grid of offset tiles, hides the tiles that are not yet earned,
 * and animates newly earned tiles flying into place. setMosaic loads the picture, builds a seeded
 * reveal order with generateTiles and markShadows, erases every tile not yet shown, and then
 * queues the tiles that should animate. onDraw advances that animation each frame, copying arrived
 * tiles from sourceBitmap into mosaicBitmap, and then draws the picture, the hidden-cell overlay
 * and the tiles still in flight. With zoom and pan enabled, the touch handlers and the Scroller
 * move panX and panY, and clampPan turns them into the canvas offset. MosaicLoader queues
 * downloads of missing pictures one at a time and calls back each registered view, and the view
 * that is waiting then repeats its setMosaic call.
 */
package com.mimeno.jcross.guild;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

import androidx.core.view.s_2;

import graphics.ResDrawable;
import com.mimeno.jcross.DownloadTask;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;
import debug.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

public class GuildMosaicView extends View
{
    /**
     * Id of the mosaic whose download this view is waiting for, or -1 when it is waiting for none;
     * onDownloadComplete ignores results for any other id.
     */
    private int downloadingInd = -1;
    private int mosaicInd = -1;
    /**
     * The caller's arguments to the last setMosaic call, stored before setMosaic adjusts its own
     * copies, so a finished download can repeat exactly the same call.
     */
    private int seedBase, mosaicId, revealed, revealSpan;
    private int cols, rows, tileWidth, tileHeight, imageWidth, imageHeight, margin;
    /**
     * Reveal indexes below revealStart start out shown, indexes from revealStart up to revealEnd
     * are animated in, and the rest stay hidden; seed fixes the reveal order.
     */
    private int revealStart, revealedCount, revealEnd, tileCount, seed;
    /**
     * Total and remaining milliseconds of the preview reveal driven by animateReveal.
     */
    private int animRemaining, animDuration;
    private long lastFrameTime;
    /**
     * One byte per cell, indexed column * rows + row: 0 means no reveal index yet, 1 hidden, 2
     * shown, and 3 to 6 a shadow cast by a hidden cell 1 to 4 columns further right.
     */
    private byte[] tileStates;
    /**
     * Reveal order as (column, row) byte pairs, one pair per reveal index; values are read back as
     * signed bytes, so they round-trip only while cols and rows stay at or below 127.
     */
    private byte[] tileCoords;
    /**
     * mosaicBitmap is the bitmap that gets drawn and has its hidden tiles erased; sourceBitmap
     * keeps the full picture that tiles are copied from while an animation runs.
     */
    private Bitmap mosaicBitmap, sourceBitmap;
    private Rect targetRect = new Rect();
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Drawable placeholder;
    private Paint paint = new Paint();
    /**
     * Scratch pixels for one tile, allocated at tileWidth * tileHeight on first use and reused for
     * every tile after that.
     */
    private int[] pixelBuffer;
    private boolean hasTiles, fullyRevealed, partiallyRevealed;
    private boolean isCurrent, preview = false;
    private boolean showBackground;
    private String errorText;
    private float density;
    /**
     * Tiles still on their way in; null whenever no fly-in animation is running.
     */
    private ArrayList<Tile> pendingTiles;
    private Guild.Decoration mosaicInfo;
    /**
     * While this is set, animateTiles waits until the view is shown and overlaps this parent's
     * visible area before it starts the clock.
     */
    private View aniVisParent;
    private Rect parentRect = new Rect();
    private Rect viewRect = new Rect();
    private boolean zoomPanMode;
    private float zoom = 0.98F;
    private float targetZoom = 0.98F;
    /**
     * Point of the zoomed content, in view pixels, that sits at the view center; clampPan keeps it
     * in range and derives offsetX and offsetY from it.
     */
    private float panX, panY;
    /**
     * centerX and centerY are half the view size, which is the lowest pan allowed; maxPanX and
     * maxPanY are the highest.
     */
    private int centerX, centerY, maxPanX, maxPanY, viewWidth, viewHeight;
    private int offsetX, offsetY, scanRow;
    private static final float MIN_ZOOM = 0.98F;
    private float touchX, touchY, lastX, lastY, downX, downY;
    private boolean tapPending, pinching, dragging, scaling;
    private int activePointerId;
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    float maxFling;
    private float lastFocusX, lastFocusY;
    private ScaleGestureDetector scaleDetector;
    private int borderResId;
    /**
     * Cached cell-outline bitmap for the hidden-cell overlay, reloaded only when borderResId
     * changes.
     */
    private Bitmap borderBitmap;

    /**
     * One animated tile: x is the column and y the row; elapsed starts negative to act as a start
     * delay, and duration stays 0 until animateTiles first sees the tile start.
     */
    private static class Tile
    {
        int x;
        int y;
        int elapsed;
        int duration;
    }

    public GuildMosaicView(Context context)
    {
        super(context);
        init(context);
    }

    public GuildMosaicView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(context);
    }

    public GuildMosaicView(Context context, AttributeSet attr, int style)
    {
        super(context, attr, style);
        init(context);
    }

    private void init(Context context)
    {
        // density converts dp to pixels for stroke widths, text size and the touch slop.
        density = context.getResources().getDisplayMetrics().density;
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        placeholder = new ResDrawable(context, DrawableRes.mosaic_placeholder, true, 0.0F, 0.0F, 0);
    }

    /**
     * Adds eight nextByte values and folds the sum around 1024, so results cluster near base and
     * spread out less often. The offset is scaled so that a distance of 256 from 1024 maps to
     * range: with range 3, a distance of 128 gives 128*3*400/100/1024 = 1 by integer division, so
     * the result is base + 1. The result can reach cols or beyond, which the caller rejects and
     * retries.
     */
    private int pickRow(Util.Random2 rng, int base, int range)
    {
        int dx = 0;

        // fat gaussian
        for(int i = 0; i < 8; i++){
            int x = rng.nextByte();
            dx += x;
        }

        dx = Math.abs(dx - 4 * 256);
        dx = base + dx * range * 400 / 100 / (4 * 256);

        return dx;
    }

    /**
     * Builds the reveal order, a band of columns that sweeps from column 0 upward as tiles are
     * placed. Each tile picks a column, either the lowest column that still has free cells or one
     * near the band's base from pickRow, and then a random row, retrying while the cell is taken.
     * The same seed always gives the same order, so each mosaic keeps its layout between calls.
     */
    private void generateTiles()
    {
        // seeded random, same layout every time
        int height = Util.clampInt(Math.min(cols / 6, rows / 2), 1, 6);	// minimal height
        Util.Random2 rng = new Util.Random2(seed);

        tileStates = new byte[cols * rows];
        tileCoords = new byte[tileCount * 2];
        scanRow = 0;
        int quota = countFreeCells();
        int i = 0;

        while(true){
            int tmCount = 0;

            while(true){
                // time counts how many full columns' worth of tiles have been placed; the band's
                // base trails it by the band width, so the sweep moves one column per rows tiles.
                int time = i / rows;
                int base = Math.max(time - height, 0);
                int y;

                // alternate strategies
                if(time >= height && scanRow < cols && scanRow <= base && rng.nextInt(10) < 4){
                    // fill free cells first
                    y = scanRow;
                }else{
                    // middle
                    int range = Math.min(Math.min(height, time + 3), cols - base);
                    do{
                        y = pickRow(rng, base, range);
                    }while(y >= cols);
                }

                int x = rng.nextInt(rows);
                int ext = rows * y + x;

                // Only a cell with no reveal index yet is taken; a taken cell sends the loop round
                // for another column and row.
                if(tileStates[ext] <= 0){
                    // Tiles whose index falls before revealStart count as already shown; all
                    // others start hidden.
                    tileStates[ext] = i < revealStart ? (byte)2 : (byte)1;
                    tileCoords[i * 2] = (byte)y;
                    tileCoords[i * 2 + 1] = (byte)x;

                    if(++i >= tileCount)
                        return;

                    // quota holds the free cells left in scanRow; once it reaches 0,
                    // countFreeCells moves scanRow on to the next column with gaps.
                    if(y == scanRow && --quota == 0){
                        // free cells of scanRow are exhausted
                        quota = countFreeCells();
                    }

                    break;		// next tile
                }

                // After 5000 failed picks for one tile the layout stops early, and every index
                // from i on keeps the zero coordinates of the fresh array.
                if(++tmCount > 5000){
                    Logger.log("break: " + i + " / " + tileCount + ", base: " + base);
                    return;
                }
            }
        }
    }

    /**
     * Starting at scanRow, returns how many cells of that column have state 0, moving scanRow past
     * full columns; returns 0 with scanRow equal to cols once no column has gaps.
     */
    private int countFreeCells()
    {
        int numFree = 0;

        while(scanRow < cols){
            for(int i = 0; i < rows; i++)
                if(tileStates[scanRow * rows + i] == 0)
                    numFree++;

            if(numFree > 0)
                return numFree;

            scanRow++;
        }

        return numFree;
    }

    /**
     * Gives the cells to the left of each hidden cell, up to four columns away in the same row,
     * states 3 to 6 by distance, stopping at the next hidden cell. Columns are visited from the
     * right, so when shadows overlap, the one from the cell further left wins. onDraw turns these
     * states into fading overlay strength.
     */
    private void markShadows()
    {
        int state;

        for(int i = 0; i < rows; i++){
            // Column 0 is never a shadow source, since it has nothing to its left.
            for(int j = cols - 1; j >= 1; j--){
                state = tileStates[j * rows + i];

                if(state == 1){
                    for(int k = 1; k <= 4; k++){	// shadow len
                        int ind = j - k;

                        if(ind < 0)
                            break;

                        int ext = ind * rows + i;

                        if(tileStates[ext] != 1)
                            tileStates[ext] = (byte)(2 + k);
                        else
                            break;
                    }
                }
            }
        }
    }

    /**
     * Frees what only an animation needs, which is the source picture, the tiles in flight and the
     * scratch buffer, while mosaicBitmap stays for drawing.
     */
    private void releaseBitmaps()
    {
        if(sourceBitmap != null){
            sourceBitmap.recycle();
            sourceBitmap = null;
            Logger.log("release bmpSrc");
        }

        if(pendingTiles != null){
            pendingTiles.clear();
            pendingTiles = null;
        }

        pixelBuffer = null;
    }

    /**
     * Walks reveal indexes start to end-1 in one of three ways: queueing fly-in tiles, erasing
     * tiles from mosaicBitmap (merged, where every index with i % 3 == 1 is greyed instead of
     * cleared), or copying tiles straight in from sourceBitmap.
     */
    private void revealTiles(int start, int end, boolean forAnim, boolean merged)
    {
        int x, y, i;

        for(i = start; i < end; i++){
            x = tileCoords[2 * i];
            y = tileCoords[2 * i + 1];

            if(forAnim){
                Tile tile = new Tile();
                tile.x = (byte)x;
                tile.y = (byte)y;
                // Staggers start times by 500 ms per index, so the tile at revealStart starts at
                // once and the third one starts after 1000 ms.
                tile.elapsed = (i - revealStart) * -500;
                pendingTiles.add(tile);
            }else{
                if(merged)
                    drawTile(x, y, true, i % 3 == 1);
                else
                    drawTile(x, y, false, false);
            }
        }
    }

    /**
     * Passing no view makes loadMosaic treat this as a prefetch, so it only queues the download
     * when the file is missing and never decodes a bitmap.
     */
    static void preloadMosaic(int mosaicId)
    {
        MosaicLoader.getInstance().loadMosaic(mosaicId, null, false);
    }

    /**
     * Preview reveal: maps the elapsed share of animDuration onto a tile index and copies tiles in
     * from sourceBitmap up to it. When the time runs out it copies the rest, marks the mosaic
     * complete if every tile is now shown, and frees the animation bitmaps.
     */
    private void animateReveal()
    {
        if(mosaicBitmap == null)
            return;

        long now = System.currentTimeMillis();
        int elapsed = (int)(now - lastFrameTime);
        lastFrameTime = now;

        // Frame gaps are capped at 100 ms so a stalled frame does not skip much of the animation.
        if(elapsed > 100)
            elapsed = 100;

        animRemaining -= elapsed;

        // need to reveal more tiles
        if(animRemaining > 0){
            if(elapsed > 0){
                // For example, with revealEnd 96 and animDuration 2880, after 1440 ms progress is
                // 97 * 1440 / 2880 = 48.
                int progress = (revealEnd + 1) * (animDuration - animRemaining) / animDuration;
                int remain = Util.clampInt(progress, 0, revealEnd);

                if(revealedCount < remain){
                    revealTiles(revealedCount, remain, false, false);
                    revealedCount++;
                }
            }

            s_2.B(this);
        }else{
            animRemaining = 0;
            if(revealedCount < revealEnd){
                revealTiles(revealedCount, revealEnd, false, false);
                revealedCount = revealEnd;
            }
            if(revealEnd >= tileCount)
                fullyRevealed = true;
            releaseBitmaps();
        }
    }

    /**
     * Copies one tile between the bitmaps at its pixel position, where odd rows are shifted right
     * by half a tile. With destroy set, the tile in mosaicBitmap is cleared to transparent, or
     * with grayOut kept at alpha 0x20 with its colour; otherwise the tile's pixels come from
     * sourceBitmap. Does nothing if the bitmap it needs is missing or the tile would run past the
     * image's right edge.
     */
    private void drawTile(int x, int y, boolean destroy, boolean grayOut)
    {
        boolean evenLine;
        int px, py;

        if(mosaicBitmap == null || (sourceBitmap == null && !destroy))
            return;

        if(pixelBuffer == null)
            pixelBuffer = new int[tileWidth * tileHeight];

        py = tileHeight * y;
        // y is the row: it gives the vertical pixel offset and whether the row is shifted.
        evenLine = (y & 1) == 0;
        int width = tileWidth;

        // On even rows, column cols stands for the strip left over at the right edge.
        if(evenLine)
            if(x == cols)
                width =  imageWidth - (margin + tileWidth * x);

        // On odd rows, column -1 stands for the half tile left bare by the shift at the left edge.
        if(!evenLine){
            if(x == -1){
                px = margin;
                width = tileWidth / 2;
            }else{
                px = margin + tileWidth * x + tileWidth / 2;
            }
        }else{
            px = margin + tileWidth * x;
        }

        if(px + width > imageWidth)
            return;

        if(destroy){
            if(grayOut){
                // Reads the current pixels so that only their alpha is replaced, which leaves a
                // faint ghost of the tile.
                mosaicBitmap.getPixels(pixelBuffer, 0, tileWidth, px, py, width, tileHeight);

                for(int i = 0; i < pixelBuffer.length; i++){
                    pixelBuffer[i] = 0x20000000 | (pixelBuffer[i] & 0x00FFFFFF);
                }
            }else{
                for(int i = 0; i < pixelBuffer.length; i++)
                    pixelBuffer[i] = 0;
            }
        }else{
            sourceBitmap.getPixels(pixelBuffer, 0, tileWidth, px, py, width, tileHeight);
        }

        // Stride is tileWidth for both reads and writes, so a narrower edge tile lines up with the
        // start of each buffer row.
        mosaicBitmap.setPixels(pixelBuffer, 0, tileWidth, px, py, width, tileHeight);
    }

    /**
     * Runs one frame of the fly-in animation. Each waiting tile's clock moves forward; a tile that
     * has just started gets a duration from its distance to the start point, and a tile whose time
     * is up is copied into mosaicBitmap, marked shown and dropped. onDraw then draws the tiles
     * still in flight from the same list.
     */
    private void animateTiles(Rect src, float width, float sx, float sy, float paddingX, float startX, float startY)
    {
        if(mosaicBitmap == null || pendingTiles == null)
            return;

        if(aniVisParent != null){
            aniVisParent.getGlobalVisibleRect(parentRect);
            getGlobalVisibleRect(viewRect);

            // While hidden or scrolled out of the parent, the clocks stay still and the view
            // checks again after 250 ms.
            if(!isShown() || !Rect.intersects(parentRect, viewRect)){
                postInvalidateDelayed(250);
                return;
            }

            // Once the view has been seen, the check is dropped so the animation keeps running
            // even if the view scrolls away.
            aniVisParent = null;
        }

        long now = System.currentTimeMillis();
        int elapsed = (int)(now - lastFrameTime);

        if(elapsed > 100)
            elapsed = 100;

        lastFrameTime = now;

        Iterator<Tile> iter = pendingTiles.iterator();
        int numPending;

        // advance tiles, draw arrived ones into the mosaic
        while(iter.hasNext()){
            Tile tile = iter.next();

            tile.elapsed += elapsed;

            if(tile.elapsed < 0)
                continue;

            // Duration grows with the distance flown, at 2000 ms per targetRect width, and is
            // never below 400 ms. With width 1000, a tile 500 px away takes 1000 ms, and one 100
            // px away gets the 400 ms floor.
            if(tile.duration == 0){
                float dx, dy;

                // calculate distance and duration on first-time view
                dx = src.left + paddingX + tile.x * sx;
                dx = Math.abs(startX - dx);

                dy = src.top + tile.y * sy;
                dy = Math.abs(startY - dy);

                float sum = (float)Math.sqrt(dx * dx + dy * dy);
                tile.duration = (int)(sum * 2000 / width);
                tile.duration = Math.max(tile.duration, 400);
            }

            if(tile.elapsed >= tile.duration){
                drawTile(tile.x, tile.y, false, false);
                if(tileStates != null)
                    tileStates[tile.x * rows + tile.y] = 2;
                iter.remove();
            }
        }

        numPending = pendingTiles.size();

        // While tiles remain, s_2.B(this) is called; once none remain, the end state is recorded
        // and the animation bitmaps are freed.
        if(numPending > 0){
            s_2.B(this);
        }else{
            aniVisParent = null;

            if(revealEnd >= tileCount)
                fullyRevealed = true;

            releaseBitmaps();
        }
    }

    private void onDragStart()
    {
    }

    /**
     * Stops waiting for a download and drops any running fly-in, but keeps the bitmaps that are
     * already drawn.
     */
    public void onDismiss()
    {
        downloadingInd = -1;

        if(pendingTiles != null){
            pendingTiles.clear();
            pendingTiles = null;
        }

        aniVisParent = null;
    }

    public void onDownloadBegin(int id)
    {
        downloadingInd = id;
    }

    /**
     * Acts only for the download this view is waiting on, and only while the view is still
     * attached. On success it repeats the stored setMosaic call, which now finds the file; on
     * failure it stores an error text and redraws.
     */
    public void onDownloadComplete(int id, int result, byte[] data)
    {
        if(id == downloadingInd && getParent() != null){
            downloadingInd = -1;

            if(result == 0){
                setMosaic(seedBase, this.mosaicId, mosaicInfo, isCurrent, revealed, revealSpan);
            }else{
                errorText = "Error: " + result;
                invalidate();
            }
        }
    }

    /**
     * Puts the view back to an empty state before a new mosaic is set up: bitmaps are recycled,
     * tile data and animation state dropped, and the download wait cleared.
     */
    public void release()
    {
        downloadingInd = -1;
        errorText = null;

        if(mosaicBitmap != null){
            mosaicBitmap.recycle();
            mosaicBitmap = null;
        }

        if(sourceBitmap != null){
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        if(pendingTiles != null){
            pendingTiles.clear();
            pendingTiles = null;
        }

        tileStates = null;
        tileCoords = null;
        pixelBuffer = null;
        animRemaining = 0;
    }

    /**
     * Zoom limit from screen class and orientation; a size of zero, or a height greater than the
     * width, counts as portrait.
     */
    float getMaxZoom()
    {
        boolean portrait = true;
        int width = getWidth();
        int height = getHeight();

        // unknown size counts as portrait
        if(width > 0 && height > 0 && height <= width)
            portrait = false;

        if(UApp.app.isLargeScreen()){
            if(portrait)
                return 2.2F;
            else
                return 1.5F;
        }else{
            if(portrait)
                return 3.1F;
            else
                return 2.1F;
        }
    }

    public int getMosaiInd()
    {
        return mosaicInd;
    }

    public void fitToScreen()
    {
        targetZoom = MIN_ZOOM;
        refreshLayout(false);
    }

    void applyZoomTarget()
    {
        zoom = clampZoom(targetZoom);
    }

    /**
     * A NaN zoom falls back to the fit level instead of spreading through the pan maths.
     */
    float clampZoom(float z)
    {
        return Float.isNaN(z) ? MIN_ZOOM : Util.clamp(z, MIN_ZOOM, getMaxZoom());
    }

    /**
     * Applies the clamped target zoom; with updateLayout set, the pan is scaled by the same ratio
     * so that the same content stays at the view center, for example pan 600 at zoom 1 becomes
     * 1200 at zoom 2.
     */
    void refreshLayout(boolean updateLayout)
    {
        float prevZoom = zoom;
        targetZoom = clampZoom(targetZoom);
        applyZoomTarget();

        if(updateLayout){
            panX = panX * zoom / prevZoom;
            panY = panY * zoom / prevZoom;
        }

        updateLayout();
        invalidate();
    }

    /**
     * Works out the fitted image size and the pan range for the current zoom, then clamps the pan.
     * Returns early while the view or the image has no size yet.
     */
    private void updateLayout()
    {
        viewWidth = getWidth();
        viewHeight = getHeight();

        if(viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0){
            return;
        }

        int fitHeight = (int)(viewWidth * (float)imageHeight / imageWidth);
        int fitWidth = viewWidth;

        if(fitHeight >= viewHeight){
            fitWidth = (int)(viewHeight * (float)imageWidth / imageHeight);
            fitHeight = viewHeight;
        }

        int zoomWidth = (int)(fitWidth * zoom);
        int zoomHeight = (int)(fitHeight * zoom);
        centerX = 0 + viewWidth / 2;
        centerY = 0 + viewHeight / 2;
        // The highest pan puts the content's far edge at the view's far edge: zoomed width 2000 in
        // a 1000-wide view gives a pan range of 500 to 1500.
        maxPanX = 0 + zoomWidth - viewWidth / 2;
        maxPanY = 0 + zoomHeight - viewHeight / 2;

        clampPan();
    }

    /**
     * Pulls the fling position from the Scroller into the pan once per frame, and calls
     * s_2.B(this) only while a fling is still running.
     */
    void updateScroll()
    {
        updateLayout();
        int needMore = 0;

        if(scroller != null && !scroller.isFinished()){
            scroller.computeScrollOffset();
            panX = scroller.getCurrX();
            panY = scroller.getCurrY();
            clampPan();
            needMore = 1;
        }

        if(needMore != 0 && ((needMore & 1) != 0))
            s_2.B(this);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same content centered when the view is resized.
        refreshLayout(true);
    }

    /**
     * Draws in layers: optional background, placeholder under a mosaic that is not complete,
     * mosaicBitmap, outlines over cells that are not shown, the mosaic number while nothing is
     * revealed, and finally the tiles in flight. Animation state moves forward here, before
     * anything is drawn, so tiles that land this frame already appear in mosaicBitmap.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Brings a running fling up to date first, so the canvas offset used below is current.
        updateScroll();

        int width = getWidth();
        int height = getHeight();
        int padLeft = 0;
        int padTop = 0;
        int padRight = 0;
        int padBottom = 0;

        if(width <= 0 || height <= 0)
            return;

        // offsetX and offsetY come from clampPan, so panning and zoom apply to everything drawn
        // until the matching restore.
        if(zoomPanMode){
            canvas.save();
            canvas.translate(-offsetX, -offsetY);
            canvas.scale(zoom, zoom);
        }

        paint.setColor(0xFFFFFFFF);

        if(showBackground && placeholder != null){
            placeholder.setBounds(0, 0, width, height);
            placeholder.draw(canvas);
        }

        width = width - padLeft - padRight;
        height = height - padTop - padBottom;

        if(width > 0 && height > 0){
            float paddingX, sx, sy;
            float startX;       // tiles fly in from the top right corner
            float distScale;

            if(imageWidth > 0 && imageHeight > 0){
                // Fits the image aspect inside the view: view 1000x800 with image 1040x640 gives
                // 1000x615, letterboxed at the top and bottom.
                int fitHeight = (int)(width * (float)imageHeight / imageWidth);
                int fitWidth = width;

                if(fitHeight >= height){
                    fitWidth = (int)(height * (float)imageWidth / imageHeight);
                    fitHeight = height;
                }

                // In zoom-pan mode the image sits at the origin and the canvas transform places
                // it; otherwise it is centered in the view.
                if(zoomPanMode){
                    targetRect.left = padLeft;
                    targetRect.top = padTop;
                    targetRect.right = padLeft + fitWidth;
                    targetRect.bottom = padTop + fitHeight;
                }else{
                    targetRect.left = padLeft + (width - fitWidth) / 2;
                    targetRect.top = padTop + (height - fitHeight) / 2;
                    targetRect.right = padLeft + (width + fitWidth) / 2;
                    targetRect.bottom = padTop + (height + fitHeight) / 2;
                }

                // Scales the picture's side margin to screen pixels.
                paddingX = (float)margin * targetRect.width() / imageWidth;
                // Each row is cols tiles plus half a tile wide, because odd rows are shifted by
                // half a tile.
                sx = (targetRect.width() - paddingX * 2) / (cols + 0.5F);
                sy = targetRect.height() / (float)rows;
                startX = targetRect.width();

                // animate pending tiles
                if(preview){
                    if(mosaicBitmap != null && animRemaining > 0)
                        animateReveal();
                }else if(mosaicBitmap != null && pendingTiles != null && !pendingTiles.isEmpty()){
                    animateTiles(targetRect, startX, sx, sy, paddingX, startX, 0.0F);
                }

                // placeholder under unrevealed tiles
                if(!showBackground && placeholder != null && !fullyRevealed){
                    placeholder.setBounds(targetRect);
                    placeholder.draw(canvas);
                }

                if(mosaicBitmap != null && !mosaicBitmap.isRecycled()){
                    canvas.drawBitmap(mosaicBitmap, null, targetRect, paint);
                }

                if(!fullyRevealed){
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1 * density);
                    // Picks the wide outline when tiles are more than 1.5 times as wide as they
                    // are tall.
                    int resId = tileWidth > tileHeight * 1.5F ? DrawableRes.mosaic_tile_wide : DrawableRes.mosaic_tile;

                    if(borderBitmap == null || borderResId != resId){
                        borderResId = resId;
                        BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(borderResId);
                        borderBitmap = drawable.getBitmap();
                    }

                    int color, old = 0, state;

                    for(int y = 0; y < rows; y++){
                        for(int x = 0; x < cols; x++){
                            // Without tile data every cell counts as hidden.
                            state = tileStates == null ? (byte)1 : tileStates[x * rows + y];

                            if(state == 2)
                                continue;

                            // Hidden cells use alpha 0x80; shadow states 3 to 6 map to 0x60, 0x44,
                            // 0x28 and 0x0C, fading with distance from the hidden cell. The
                            // paint's alpha sets how strongly each outline bitmap is drawn.
                            if(state == 1){
                                color = 0x80;
                            }else{
                                state -= 3;
                                color = (0x60 - state * 0x1C);
                            }

                            if(old != color){
                                paint.setColor((color << 24) | 0x00202020);
                                old = color;
                            }

                            float px = targetRect.left + paddingX + x * sx;
                            float py = targetRect.top + y * sy;

                            // adjust odd line
                            if((y & 1) != 0)
                                px += sx * 0.5F;

                            dstRect.left = px;
                            dstRect.top = py;
                            dstRect.right = px + sx;
                            dstRect.bottom = py + sy;

                            canvas.drawBitmap(borderBitmap, null, dstRect, paint);
                        }
                    }

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFFFFFFF);
                }

                // show mosaic number while nothing is revealed
                if(revealEnd == 0 && mosaicInd >= 0){
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    String progress = String.valueOf(mosaicInd + 1);
                    paint.setTextSize(60 * density);
                    paint.setColor(0x60303030);
                    float ascent = -paint.ascent();
                    float textHeight = paint.descent() + ascent;
                    // Adding the ascent and then subtracting half the text height centers the text
                    // box vertically on the rectangle's middle.
                    canvas.drawText(progress, (targetRect.left + targetRect.right) * 0.5F,
                            (targetRect.top + targetRect.bottom) * 0.5F + ascent - textHeight * 0.5F, paint);
                }

                // The spin of each flying tile is scaled by this width.
                distScale = startX;
            }else{
                startX = 0;
                distScale = 1;
                paddingX = 0;
                sx = 0;
                sy = 0;
            }

            // draw flying tiles
            if(imageWidth > 0 && imageHeight > 0 && !preview && sourceBitmap != null){
                if(pendingTiles != null && !pendingTiles.isEmpty()){
                    for(Tile tile : pendingTiles){

                        if(tile.elapsed < 0 || tile.duration == 0)
                            continue;

                        float k, x, y, scale;
                        // Ease-out progress from 0 to 1: with elapsed at half the duration, k = 1
                        // - 0.5^1.3, about 0.59.
                        k = 1 - (float)Math.pow(1 - (float)tile.elapsed / tile.duration, 1.3f);
                        x = targetRect.left + paddingX + tile.x * sx;
                        y = targetRect.top + tile.y * sy;
                        srcRect.left = tileWidth * tile.x + margin;

                        if((tile.y & 1) != 0){
                            // adjust odd line
                            x += sx * 0.5F;
                            srcRect.left += tileWidth / 2;
                        }

                        // distance from the start point
                        float distX = x - startX;
                        float distY = y - 0.0F;
                        float dist = (float)Math.sqrt(distX * distX + distY * distY);

                        // move along an arc towards the target cell
                        float curX = Util.lerp(startX, x, k);
                        // sin(k*pi) bends the path downward by up to a fifth of the straight-line
                        // distance at the halfway point.
                        float curY = Util.lerp(0.0F, y, k) + (float)Math.sin(k * Math.PI) * dist * 0.2F;

                        dstRect.left = curX;
                        dstRect.top = curY;
                        dstRect.right = curX + sx;
                        dstRect.bottom = curY + sy;

                        // first increase, than decrease
                        float irk = k * 2 - 1;
                        scale = 1 + 1 * (1 - irk * irk);
                        scale *= Math.min(k * 7 + 0.2F, 1.0F);

                        srcRect.top = tileHeight * tile.y;
                        srcRect.right = srcRect.left + tileWidth;
                        srcRect.bottom = srcRect.top + tileHeight;

                        canvas.save();
                        float cx = dstRect.centerX();
                        float cy = dstRect.centerY();
                        canvas.scale(scale, scale, cx, cy);
                        // A tile starts turned by spin degrees, 500 for each full width of
                        // distance, and turns back to 0 at arrival: a tile half a width away
                        // starts at -250 degrees.
                        float spin = dist * 500 / distScale;
                        float angle = k * spin - spin;
                        canvas.rotate(angle, cx, cy);

                        // draw border
                        float inset = Math.max(density * 1.5F, 1.0F);
                        if(k > 0.8F){
                            float dk = (k - 0.8F) / 0.2F;
                            inset *= 1 - dk;
                        }
                        dstRect.inset(-inset, -inset);
                        paint.setColor(0xF0C0C0C0);
                        canvas.drawRect(dstRect, paint);

                        paint.setColor(0xFFFFFFFF);
                        dstRect.inset(inset, inset);
                        canvas.drawBitmap(sourceBitmap, srcRect, dstRect, paint);
                        canvas.restore();
                    }
                }
            }
        }

        if(zoomPanMode)
            canvas.restore();
    }

    public void setAniVisParent(View parent)
    {
        aniVisParent = parent;
    }

    /**
     * When set, the placeholder fills the whole view instead of only the area under a mosaic that
     * is not complete.
     */
    public void setBkFill(boolean fill)
    {
        showBackground = fill;
        invalidate();
    }

    /**
     * Turns a mosaic's position against the current one into a reveal count: earlier mosaics get
     * -1, meaning all tiles, later ones 0, and the current one gets progress, with no animation.
     */
    public void setMosaic(int seedBase, int currentInd, int progress, int mosaicId)
    {
        setMosaic(seedBase, currentInd, mosaicId, mosaicId < currentInd ? -1 : mosaicId > currentInd ? 0 : progress, 0);
    }

    /**
     * Returns without changing anything if no spec exists for this id.
     */
    public void setMosaic(int seedBase, int currentInd, int mosaicId, int revealed, int revealSpan)
    {
        Guild.Decoration info = Guild.getCaravanSpec(mosaicId, false);

        if(info == null)
            return;

        setMosaic(seedBase, mosaicId, info, mosaicId == currentInd, revealed, revealSpan);
    }

    /**
     * Sets the view up for a mosaic. It loads or requests the picture, works out which reveal
     * indexes are shown and which are animated, and prepares the bitmaps to suit. Without a bitmap
     * it lays out a default-sized placeholder with nothing revealed; otherwise it builds the tile
     * order, erases every tile not yet shown, and starts the preview or fly-in animation for the
     * newly revealed span.
     */
    public void setMosaic(int seedBase, int mosaicId, Guild.Decoration mosaicInfo, boolean isCurrent, int revealed,
            int revealSpan)
    {
        Logger.log("setMosaic: " + mosaicId);
        // Starts from an empty state, so calling this again, as a finished download does, drops
        // any earlier animation.
        release();

        this.seedBase = seedBase;
        this.mosaicId = mosaicId;
        this.mosaicInfo = mosaicInfo;
        this.isCurrent = isCurrent;
        this.revealed = revealed;
        this.revealSpan = revealSpan;

        cols = mosaicInfo.cols;
        rows = mosaicInfo.rows;
        margin = mosaicInfo.margin;
        mosaicInd = mosaicId;
        // The seed depends on both seedBase and the mosaic id, so each mosaic gets its own fixed
        // tile order.
        seed = seedBase + mosaicId * 17 + 1;
        tileCount = cols * rows;

        if(revealed < 0)
            revealed = tileCount;

        // animate at most 20 tiles, the rest is shown at once
        if(revealSpan > 20 && !preview){
            revealSpan -= 20;
            revealed += revealSpan;
            revealSpan = 20;
        }

        // Preview replays the whole mosaic from empty.
        if(preview){
            revealedCount = 0;
            revealSpan = tileCount;
            revealed = 0;
        }

        revealStart = Util.clampInt(revealed, 0, tileCount);
        revealEnd = Util.clampInt(revealed + revealSpan, 0, tileCount);
        int span = revealEnd - revealStart;

        // A mosaic with no revealed tiles still loads its picture when it is the current one.
        hasTiles = revealEnd > 0 || isCurrent;
        fullyRevealed = revealStart == tileCount;
        partiallyRevealed = span > 0;

        if(hasTiles){
            // Only a mosaic with nothing to reveal now draws on the loaded bitmap itself, so only
            // then is it loaded mutable; the other cases either show it untouched or draw on a
            // copy.
            boolean mutable = !fullyRevealed && !partiallyRevealed;

            try{
                Bitmap bitmap;

                if(mosaicInfo.downloadable){
                    bitmap = MosaicLoader.getInstance().loadMosaic(mosaicId, this, mutable);
                }else{
                    bitmap = UApp.loadBitmap(String.format(Locale.US, "mosaic/mosaic%d.jpg", Integer.valueOf(mosaicInd + 1)),
                            false, mutable, mutable, 1);
                }

                if(bitmap != null){
                    if(fullyRevealed){
                        mosaicBitmap = bitmap;
                    }else{
                        if(partiallyRevealed){
                            // The original stays the source for tile copies, while a mutable
                            // ARGB_8888 copy gets its hidden tiles erased.
                            sourceBitmap = bitmap;
                            mosaicBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }else{
                            mosaicBitmap = bitmap;

                            // Erasing tiles needs alpha, so a bitmap in any other format is
                            // swapped for an ARGB_8888 copy and the original is recycled.
                            if(bitmap.getConfig() != Bitmap.Config.ARGB_8888){
                                Bitmap copy = mosaicBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                if(copy == null)
                                    throw new Exception("copy failed");

                                mosaicBitmap.recycle();
                                mosaicBitmap = copy;
                            }
                        }

                        mosaicBitmap.setHasAlpha(true);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                mosaicBitmap = null;
            }
        }

        // A missing bitmap, whether still downloading, failed or not needed, leaves a 1040x640
        // placeholder layout with no revealed tiles.
        if(mosaicBitmap == null){
            imageWidth = 1040;
            imageHeight = 640;
        }else{
            imageWidth = mosaicBitmap.getWidth();
            imageHeight = mosaicBitmap.getHeight();
        }

        // Fits cols tiles plus the half-tile shift inside the margins: width 1040, margin 0 and
        // cols 12 give 2080 / 25 = 83, and the last odd-row tile ends at 83*12 + 41 = 1037.
        tileWidth = (imageWidth - margin * 2) * 2 / (cols * 2 + 1);
        tileHeight = imageHeight / rows;
        fitToScreen();

        if(mosaicBitmap == null){
            partiallyRevealed = false;
            fullyRevealed = false;
            hasTiles = false;
            revealEnd = 0;
            revealStart = 0;
            invalidate();
            return;
        }

        if(!fullyRevealed){
            generateTiles();
            markShadows();
            // Erases from revealStart on, including the span about to animate, so animated tiles
            // appear only when they land.
            revealTiles(revealStart, tileCount, false, true);

            if(partiallyRevealed){
                lastFrameTime = System.currentTimeMillis();

                if(preview){
                    // Preview runs 30 ms per tile, so 96 tiles take 2880 ms.
                    animDuration = animRemaining = span * 30;
                }else{
                    pendingTiles = new ArrayList<>();
                    revealTiles(revealStart, revealEnd, true, false);
                }

                s_2.B(this);
            }
        }

        invalidate();
    }

    /**
     * Turns pinch zoom and drag pan on or off and goes back to the fit zoom; the Scroller used for
     * flings is created the first time the mode is turned on.
     */
    public void setZoomPan(boolean enabled)
    {
        zoomPanMode = enabled;

        if(enabled){
            maxFling = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();

            if(scroller == null)
                scroller = new Scroller(getContext());
        }

        fitToScreen();
        invalidate();
    }

    /**
     * Handles drag, fling, pinch zoom and tap. A second finger sets pinching, and the scale
     * detector then handles zoom. While pinching, moves pan the view only when no scale step is
     * active or when a single finger is left. A finger that stays within the slop counts as a tap
     * and calls callOnClick when lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Outside zoom-pan mode, or before layout, touches go to the default View handling.
        if(zoomPanMode == false || viewWidth <= 0 || viewHeight <= 0)
            return super.onTouchEvent(ev);

        final int action = ev.getAction();
        final int actionMasked = ev.getActionMasked();
        final int pointerCount = ev.getPointerCount();

        touchX = ev.getX();
        touchY = ev.getY();
        final float x = touchX;
        final float y = touchY;
        boolean scaleActive = false;

        if(actionMasked == MotionEvent.ACTION_POINTER_DOWN){
            if(!pinching){
                lastX = x;
                lastY = y;
            }
            pinching = true;
            activePointerId = -1;
        }

        // The detector is created on demand, sees every event except single-finger moves, and is
        // dropped when the gesture ends.
        if(pointerCount >= 2 || action != MotionEvent.ACTION_MOVE){
            if(scaleDetector == null)
                scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

            try{
                scaleDetector.onTouchEvent(ev);
            }catch(Exception ignored){
            }

            if(pinching && pointerCount == 2){
                if(actionMasked == MotionEvent.ACTION_POINTER_UP){
                    scaling = false;
                    activePointerId = -1;
                }

                // second pointer down: reset last values to prevent a jump
                if(pointerCount == 2 && actionMasked == MotionEvent.ACTION_POINTER_DOWN){
                    lastX = x;
                    lastY = y;
                }
            }

            // Fingers that move together before the detector reports a scale start are treated as
            // a pan.
            if(pinching && !scaling && pointerCount >= 2 && actionMasked == MotionEvent.ACTION_MOVE)
                scaleActive = true;
        }

        // single finger left after a pinch
        if(!scaleActive && pinching && pointerCount == 1 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)){
            int pointerId = ev.getPointerId(0);

            if(activePointerId != pointerId){
                // resume drag
                activePointerId = pointerId;
                lastX = x;
                lastY = y;
            }else{
                scaleActive = true;
            }
        }

        switch(action){
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                // The Scroller exists here because this path runs only in zoom-pan mode, which
                // setZoomPan creates it for.
                boolean scrollerWasActive = !scroller.isFinished();
                scroller.forceFinished(true);
                velocityTracker = VelocityTracker.obtain();
                scaling = false;
                pinching = false;
                activePointerId = -1;
                dragging = false;
                tapPending = true;

                // When zoomed in, the parent is asked not to take over drags, so scrolling the
                // parent does not steal the pan.
                if(targetZoom > 1.05F)
                    getParent().requestDisallowInterceptTouchEvent(true);

                // Touching during a fling stops it and starts a drag at once, so a touch meant to
                // stop the fling does not count as a tap.
                if(scrollerWasActive){
                    dragging = true;
                    onDragStart();
                }

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if(pinching){
                    if(scaleActive){
                        velocityTracker.addMovement(ev);
                        float dx = x - lastX;
                        float dy = y - lastY;

                        lastX = x;
                        lastY = y;

                        panX -= dx;
                        panY -= dy;

                        clampPan();
                        invalidate();
                    }
                }else{
                    velocityTracker.addMovement(ev);

                    if(tapPending){
                        // Slop is 8 dp in each direction; leaving it restarts the drag from here,
                        // so the first pan step does not jump by the slop.
                        int slop = (int)(density * 8);

                        if(x < downX - slop || x > downX + slop || y < downY - slop || y > downY + slop){
                            tapPending = false;
                            lastX = downX = x;
                            lastY = downY = y;
                            dragging = true;
                            onDragStart();
                        }

                        break;
                    }

                    float dx = x - lastX;
                    float dy = y - lastY;

                    lastX = x;
                    lastY = y;

                    if(dragging){
                        panX -= dx;
                        panY -= dy;
                        clampPan();
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(pinching){
                    if(scaleActive)
                        startFling(ev);
                }else if(dragging){
                    startFling(ev);
                }else if(action != MotionEvent.ACTION_CANCEL && tapPending){
                    // A tap counts only when the finger stayed inside the slop and the gesture was
                    // not cancelled.
                    callOnClick();
                }

                scaling = false;
                pinching = false;
                dragging = false;

                if(velocityTracker != null){
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                scaleDetector = null;
                invalidate();
                break;
        }

        return true;
    }

    /**
     * Flings the pan with three quarters of the finger's speed, capped at the system maximum,
     * within the same range clampPan uses. Speeds of 200 px/s or less on both axes start no fling.
     */
    void startFling(MotionEvent ev)
    {
        // init new fling
        velocityTracker.addMovement(ev);
        velocityTracker.computeCurrentVelocity(1000, maxFling);

        int cx = this.centerX;
        int cy = this.centerY;
        float x = this.panX;
        float y = this.panY;
        // Signs are flipped because moving the finger right moves the content right, which lowers
        // the pan.
        float xVel = -velocityTracker.getXVelocity();
        float yVel = -velocityTracker.getYVelocity();
        int minX = cx;
        int minY = cy;
        int maxX = this.maxPanX;
        int maxY = this.maxPanY;

        float finVel = Math.max(Math.abs(xVel), Math.abs(yVel));

        if(finVel > 200){
            scroller.fling((int) x, (int) y, (int) (xVel * 0.75F), (int) (yVel * 0.75F), minX, maxX, minY, maxY);
            invalidate();
        }
    }

    /**
     * Keeps the pan within half a view of the zoomed content's edges. When the content is smaller
     * than the view, it is centered instead: view 1000 and content 980 give pan 490 and offset
     * -10, which leaves a 10 px gap on each side.
     */
    private void clampPan()
    {
        panX = maxPanX - centerX <= 0 ? (maxPanX + centerX) * 0.5F : Util.clamp(panX, centerX, maxPanX);
        panY = maxPanY - centerY <= 0 ? (maxPanY + centerY) * 0.5F : Util.clamp(panY, centerY, maxPanY);

        offsetX = (int)(panX - viewWidth / 2);
        offsetY = (int)(panY - viewHeight / 2);
    }

    /**
     * Zooms by scale around the focus point and moves the pan by the focus point's own movement.
     * (pan + fp2) is the content point under the focus, scaling it and subtracting fp2 keeps it
     * under the fingers, and adding fp1 - fp2 follows the fingers. With scale 1 and a focus moving
     * 20 px right, the pan drops by 20.
     */
    void zoomAt(float oldX, float oldY, float focusX, float focusY, float scale)
    {
        float prevZoom;

        prevZoom = zoom;
        targetZoom = clampZoom(targetZoom * scale);
        applyZoomTarget();

        float w1 = viewWidth / 2;
        float h1 = viewHeight / 2;

        float fp1x = oldX - w1;
        float fp1y = oldY - h1;
        float fp2x = focusX - w1;
        float fp2y = focusY - h1;

        // keep the focus point in place and follow the focus movement
        panX = (panX + fp2x) * zoom / prevZoom - fp2x + fp1x - fp2x;
        panY = (panY + fp2y) * zoom / prevZoom - fp2y + fp1y - fp2y;

        updateLayout();
        invalidate();
    }

    /**
     * Turns pinch steps into zoomAt calls only while a pinch is active, keeping the last focus
     * point so the content follows the fingers.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float focusX;
            float focusY;

            if(!pinching)
                return true;

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            zoomAt(lastFocusX, lastFocusY, focusX, focusY, detector.getScaleFactor());
            lastFocusX = focusX;
            lastFocusY = focusY;

            // Clearing the tracker on each scale step means a fling after a pinch uses only the
            // movement after the pinch.
            if(velocityTracker != null)
                velocityTracker.clear();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            scaling = true;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }
    }

    /**
     * Shared download queue for mosaic pictures, one download at a time. Ids wait in pendingIds,
     * and each finished download is reported to every view that asked for one.
     */
    private static class MosaicLoader
    {
        private DownloadTask downloadTask;
        private ArrayList pendingIds;
        /**
         * Used as a set of waiting views whose keys are held weakly, so views that are no longer
         * used drop out without being removed.
         */
        private WeakHashMap viewMap;

        private static MosaicLoader instance;

        private MosaicLoader()
        {
            pendingIds = new ArrayList();
            viewMap = new WeakHashMap();
        }

        static MosaicLoader getInstance()
        {
            if(instance == null)
                instance = new MosaicLoader();

            return instance;
        }

        /**
         * Each view decides for itself whether the id matches the download it is waiting for.
         */
        private void notifyViews(int mosaicId, int result, byte data[])
        {
            GuildMosaicView view;

            for(Iterator iter = viewMap.keySet().iterator(); iter.hasNext();){
                view = (GuildMosaicView)iter.next();

                if(view != null)
                    view.onDownloadComplete(mosaicId, result, data);
            }
        }

        /**
         * Decodes the picture if its file is already on disk, or returns null for a prefetch.
         * Otherwise it returns null and queues a download, unless this id is already queued or a
         * recent 404 holds back prefetches and the current mosaic. A view that passes itself is
         * registered for the result even when the id was already queued.
         */
        Bitmap loadMosaic(int mosaicId, GuildMosaicView view, boolean mutable)
        {
            File file;
            Bitmap bitmap = null;
            boolean prefetch = view == null;

            file = Guild.getMosaicFile(mosaicId, false);

            if(file.exists()){
                if(!prefetch){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inMutable = mutable;
                    bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                }

                return bitmap;
            }

            // prefetch and the current mosaic are retried only after a delay
            boolean limited = prefetch || (mosaicId == Guild.inst.mosaicInd && Guild.inst.bonusLevel == 0);

            // The window is 3 * 86400 * 1000 = 259200000 ms, three days, counted from the last
            // 404.
            if(limited && !UApp.isTimePassed(UApp.app.getPrefLong("MOSAIC_PRELOAD_LAST_TRY", 0L), 3L * 86400 * 1000)){
                Logger.log("preload deferred");
                return null;
            }

            if(view != null){
                view.onDownloadBegin(mosaicId);
                viewMap.put(view, null);
            }

            if(pendingIds.contains(mosaicId))
                return null;

            pendingIds.add(mosaicId);
            requestNextDownload();

            return bitmap;
        }

        private void requestNextDownload()
        {
            if(downloadTask != null)
                return;

            if(pendingIds.isEmpty())
                return;

            // The head id stays in the queue until its download succeeds, so a repeat request for
            // it is seen as already queued.
            final Integer mosaicId = (Integer)pendingIds.get(0);

            downloadTask = DownloadTask.start(UApp.appContext, Guild.getMosaicName(mosaicId), null, null, null, false,
                    new DownloadTask.RequestCallback()
                    {
                        @Override
                        public void onComplete(DownloadTask task, int errorCode, byte[] response,
                                                      String message)
                        {
                            // A 404 stores the time that loadMosaic uses to hold back later
                            // preloads.
                            if(errorCode == 404){
                                // defer further preloads
                                UApp.app.setPrefLong("MOSAIC_PRELOAD_LAST_TRY", System.currentTimeMillis());
                            }

                            // A result from a task that is no longer current, or one that arrives
                            // after the queue was emptied, drops the whole queue and returns
                            // without notifying any view.
                            if(task != downloadTask || pendingIds.isEmpty()){
                                Logger.log("discard");
                                pendingIds.clear();
                                downloadTask = null;
                                return;
                            }

                            Logger.log("get mosaic, result: " + errorCode + " " + message);

                            if(errorCode == 0){
                                // pop request
                                Integer mosaicId = (Integer)pendingIds.get(0);
                                pendingIds.remove(0);

                                File file = Guild.getMosaicFile(mosaicId, true);

                                try{
                                    OutputStream out = new FileOutputStream(file);

                                    try{
                                        out.write(response);
                                    }finally{
                                        out.close();
                                    }
                                }catch(IOException e){
                                    file.delete();
                                    errorCode = 1304;
                                }
                            }

                            // Cleared before notifying, so a view that calls back into loadMosaic
                            // can start the next download.
                            downloadTask = null;

                            if(errorCode == 0){
                                // mark the mosaic as available
                                Guild.Decoration mosaicInfo = Guild.getCaravanSpec(mosaicId, false);

                                if(mosaicInfo != null){
                                    mosaicInfo.downloaded = true;
                                    mosaicInfo.available = true;
                                }

                                Guild.inst.checkMosaicQuest();
                            }

                            // Views hear about both success and failure.
                            notifyViews(mosaicId, errorCode, response);

                            // Success moves on to the next queued id; any failure clears the
                            // queue, so each of those ids has to be requested again.
                            if(errorCode == 0){
                                Logger.log("dispatch: " + pendingIds.size());
                                requestNextDownload();
                            }else{
                                pendingIds.clear();
                            }
                        }
                    });
        }
    }
}
