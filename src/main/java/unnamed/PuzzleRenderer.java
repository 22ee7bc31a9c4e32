/*
 * Renders a cell-based puzzle board into a CrosswordView that this renderer creates and owns,
 * exposed through the BoardView interface. loadGradients, loadColorFilters and loadBackground
 * prepare shaders and tint filters from the game's resources and theme. buildBoardBitmap writes
 * one pixel per grid cell into cellBitmap, and buildCellBitmaps prerenders cell-sized bitmaps for
 * each mark, atlas tile and highlight variant, keeping them until size or display settings change.
 * The same Paint objects are reused by every build, so each drawing step resets the color filters,
 * xfermodes and stroke widths it changed. Redraw requests go through the owned view, and release
 * recycles the cached bitmaps.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;
import java.util.HashMap;

final public class PuzzleRenderer implements BoardView {

    /**
     * inverted, circleShape, highlighted and highlightedBar store the grid and game flags from the
     * last buildCellBitmaps run; its cache check compares them with the current values.
     */
    public boolean inverted;
    public LinearGradient greyTopGradient;
    public boolean circleShape;
    public LinearGradient redTopGradient;
    public boolean highlighted;
    public LinearGradient blueTopGradient;
    public boolean highlightedBar;
    /**
     * cachedStyle, cachedColor and cachedIconId store boardState.margins[0], blankColor and
     * margins[1] from the last build; a mismatch in any of them forces every cell bitmap to be
     * redrawn.
     */
    public int cachedStyle;
    public int cachedColor;
    public int cachedIconId;
    public Bitmap cellBitmap;
    /**
     * True once cellBitmap matches the grid; buildBoardBitmap returns early while this is set, and
     * clearBoardFlag clears it to force the pixels to be rewritten.
     */
    public boolean boardDirty;
    public float cellCenterX;
    public float cellCenterY;
    public float cellScale;
    public PorterDuffColorFilter rowTintFilter;
    public PorterDuffColorFilter columnTintFilter;
    public PorterDuffColorFilter hintTintFilter;
    public PorterDuffColorFilter errorTintFilter;
    public int numberColor;
    public int lineColor;
    public boolean hasBorder;
    public int selectedColor;
    public float offsetX;
    public int blankColor;
    public float offsetY;
    public float scrollX;
    public float scrollY;
    public float fontOffsetY;
    public boolean needsRedraw;
    public int marqueeColor;
    public Bitmap backgroundBitmap;
    public int borderColor;
    public float cellBrightness;
    public int gridColor;
    public Bitmap pressedBitmap;
    public int errorColor;
    public Bitmap shaderBitmap;
    public Bitmap edgeBitmap;
    public int loadCount;
    public Bitmap cornerBitmap;
    public Bitmap fillBitmap;
    public int cachedWidth;
    public int cachedHeight;
    public int cachedRadius;
    public Bitmap frameBitmap;
    public BitmapShader backgroundShader;
    public Bitmap rightFrameBitmap;
    public BitmapShader paperShader;
    public Bitmap rowHeaderBitmap;
    public LinearGradient leftFadeGradient;
    public Bitmap columnHeaderBitmap;
    public LinearGradient rightFadeGradient;
    /**
     * Block image drawn into topBitmap; it is reused between builds until margins[1] changes.
     */
    public Bitmap iconBitmap;
    public LinearGradient topFadeGradient;
    public Bitmap topBitmap;
    public LinearGradient bottomFadeGradient;
    public Bitmap rectBitmap;
    public LinearGradient topShadeGradient;
    public Bitmap circleBitmap;
    public LinearGradient topLightGradient;
    public Bitmap lineBitmap;
    public LinearGradient rightShadeGradient;
    public Bitmap lineBitmap2;
    public LinearGradient rightLightGradient;
    public Bitmap highlightBitmap;
    public LinearGradient leftShadeGradient;
    public Bitmap selectBitmap;
    public LinearGradient leftLightGradient;
    public LinearGradient leftBottomGradient;
    /**
     * Horizontal strip of square tiles, loaded on the first buildCellBitmaps call and reused by
     * every later build.
     */
    public Bitmap atlasBitmap;
    public LinearGradient rightBottomGradient;
    public LinearGradient bottomShadeGradient;
    /**
     * Supplies cell size, inset offsets and the GA instance that holds grid, theme and resources.
     */
    public final BoardAnimator game;
    /**
     * Six cell-sized tiles cut from atlasBitmap; index 0 is tinted with rowTintFilter, 1 with
     * columnTintFilter, and 2 to 5 with the blank or dark multiply filter.
     */
    public final Bitmap[] glyphBitmaps;
    public final HashMap bitmapCache;
    public final Paint textPaint;
    public final Paint maskPaint;
    public final Paint strokePaint;
    public final Paint fillPaint;
    public final Paint thinStrokePaint;
    public final Paint darkLinePaint;
    public final Paint darkLinePaint2;
    public final Paint numberPaint;
    public final Paint labelPaint;
    public Paint overlayPaint;
    public final ArrayList pendingViews;
    public final RectF cellRect;
    public final RectF tempRect;
    public final Matrix tempMatrix;
    public final RectF clipRect;
    public final RectF insetRect;
    public final Rect sourceRect;
    public final RectF destRect;
    public final Path trianglePath;
    public final Path[] cornerPaths;
    public final float[] cornerValues;
    public final PorterDuffXfermode screenMode;
    public final PorterDuffColorFilter selectColorFilter;
    public final PorterDuffXfermode clearMode;
    public final PorterDuffXfermode dstOutMode;
    public final CrosswordView view;

    /**
     * Creates the view with this renderer as its delegate before the paints are configured; the
     * view is not drawn until it is invalidated.
     */
    public PuzzleRenderer(BoardAnimator game, Context context2) {
        this.game = game;
        this.glyphBitmaps = new Bitmap[6];
        this.bitmapCache = new HashMap();
        this.textPaint = new Paint();
        this.maskPaint = new Paint();
        this.strokePaint = new Paint();
        this.fillPaint = new Paint();
        this.thinStrokePaint = new Paint();
        this.darkLinePaint = new Paint();
        this.darkLinePaint2 = new Paint();
        this.numberPaint = new Paint();
        this.labelPaint = new Paint();
        this.overlayPaint = null;
        this.pendingViews = new ArrayList();
        this.cellRect = new RectF();
        this.tempRect = new RectF();
        this.tempMatrix = new Matrix();
        this.clipRect = new RectF();
        this.insetRect = new RectF();
        this.sourceRect = new Rect();
        this.destRect = new RectF();
        this.trianglePath = new Path();
        this.cornerPaths = new Path[10];
        this.cornerValues = new float[10];
        this.screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        this.selectColorFilter = new PorterDuffColorFilter(-7829368, PorterDuff.Mode.MULTIPLY);
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        this.view = new CrosswordView(this, context2);
        final Paint textPaint = this.textPaint;
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        // Typeface comes from the game's boldFont; reloadFont applies it again after a font
        // change.
        textPaint.setTypeface(game.game.boldFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        this.maskPaint.setAntiAlias(true);
        // MULTIPLY lets maskPaint darken what lies under it instead of covering it.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.darkLinePaint.setAntiAlias(true);
        this.darkLinePaint.setStyle(Paint.Style.STROKE);
        this.darkLinePaint.setColor(-15198184);
        this.darkLinePaint2.setAntiAlias(true);
        this.darkLinePaint2.setStyle(Paint.Style.STROKE);
        this.darkLinePaint2.setColor(-15198184);
        this.thinStrokePaint.setAntiAlias(true);
        this.thinStrokePaint.setStyle(Paint.Style.STROKE);
        this.thinStrokePaint.setStrokeCap(Paint.Cap.BUTT);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.STROKE);
        this.numberPaint.setAntiAlias(true);
        this.numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.numberPaint.setSubpixelText(true);
        // Number text is 25 density-independent pixels, e.g. 50 px when density is 2.
        this.numberPaint.setTextSize(game.game.density * 25.0f);
        this.numberPaint.setTextAlign(Paint.Align.CENTER);
        this.numberPaint.setColor(-15198184);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTypeface(game.game.cachedTypeface);
        this.labelPaint.setSubpixelText(true);
        // Ten empty paths are created up front so drawing code can reset and reuse them without
        // allocating.
        for (int i = 0; i < 10; ++i) {
            this.cornerPaths[i] = new Path();
        }
    }

    /**
     * Recycles every cached bitmap and nulls the shaders that wrap them, so a later build must
     * allocate new bitmaps. iconBitmap and atlasBitmap are not touched here.
     */
    @Override
    public final void release() {
        this.backgroundShader = null;
        this.paperShader = null;
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
            this.backgroundBitmap = null;
        }
        if (this.cellBitmap != null) {
            this.cellBitmap.recycle();
            this.cellBitmap = null;
        }
        if (this.topBitmap != null) {
            this.topBitmap.recycle();
            this.topBitmap = null;
        }
        if (this.rectBitmap != null) {
            this.rectBitmap.recycle();
            this.rectBitmap = null;
        }
        if (this.circleBitmap != null) {
            this.circleBitmap.recycle();
            this.circleBitmap = null;
        }
        if (this.lineBitmap != null) {
            this.lineBitmap.recycle();
            this.lineBitmap = null;
        }
        if (this.lineBitmap2 != null) {
            this.lineBitmap2.recycle();
            this.lineBitmap2 = null;
        }
        if (this.highlightBitmap != null) {
            this.highlightBitmap.recycle();
            this.highlightBitmap = null;
        }
        if (this.selectBitmap != null) {
            this.selectBitmap.recycle();
            this.selectBitmap = null;
        }
        for (int i = 0; i < 6; ++i) {
            if (this.glyphBitmaps[i] != null) {
                this.glyphBitmaps[i].recycle();
                this.glyphBitmaps[i] = null;
            }
        }
        // The corner paths are reset and then dropped, so no Path in cornerPaths survives release.
        for (int j = 0; j < 10; ++j) {
            if (this.cornerPaths[j] != null) {
                this.cornerPaths[j].reset();
                this.cornerPaths[j] = null;
            }
        }
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    /**
     * Swaps in the current bold font, resets fontOffsetY to 0, and posts a redraw from any thread.
     */
    @Override
    public final void reloadFont() {
        this.textPaint.setTypeface(this.game.game.boldFont);
        this.fontOffsetY = 0.0f;
        this.postRedraw();
    }

    @Override
    public final void onRefresh() {
        this.postRedraw();
    }

    /**
     * Stroke widths scale with the cell, e.g. cellWidth 40 gives a 2 px stroke and a 3.2 px thin
     * stroke; buildCellBitmaps restores the 5% width when it finishes.
     */
    @Override
    public final void updateStrokeWidths() {
        this.strokePaint.setStrokeWidth(this.game.cellWidth * 0.05f);
        this.thinStrokePaint.setStrokeWidth(this.game.cellWidth * 0.08f);
        this.labelPaint.setTextSize(this.game.labelTextSize);
    }

    @Override
    public final void clearBoardFlag() {
        this.boardDirty = false;
    }

    /**
     * Builds the paper tiling shader and the edge gradients. Fades span 10 density units and shade
     * or light gradients span 27, e.g. 20 px and 54 px at density 2.
     */
    @Override
    public final void loadGradients() {
        GA game = this.game.game;
        this.paperShader = new BitmapShader(BitmapFactory.decodeResource(game.getResources(), com.mimeno.jcross.R.drawable.rice_paper, null), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.pressedBitmap = ((BitmapDrawable) game.getResources().getDrawable(com.mimeno.jcross.R.drawable.itm_pressed_bk)).getBitmap();
        float fadeLength = 10f * game.density;
        // Each edge uses a colour pair; the left and right variants run in opposite directions so
        // both sides fade toward the board edge.
        this.leftFadeGradient = new LinearGradient(0.0f, 0.0f, fadeLength, 0.0f, 0, -16777216, Shader.TileMode.CLAMP);
        this.rightFadeGradient = new LinearGradient(0.0f, 0.0f, fadeLength, 0.0f, -16777216, 0, Shader.TileMode.CLAMP);
        this.topFadeGradient = new LinearGradient(0.0f, 0.0f, 0.0f, fadeLength, 0, -16777216, Shader.TileMode.CLAMP);
        this.bottomFadeGradient = new LinearGradient(0.0f, 0.0f, 0.0f, fadeLength, -16777216, 0, Shader.TileMode.CLAMP);
        float density = 27f * game.density;
        this.bottomShadeGradient = new LinearGradient(0.0f, 0.0f, 0.0f, density, -1996955520, 16310400, Shader.TileMode.CLAMP);
        this.topShadeGradient = new LinearGradient(0.0f, 0.0f, density, 0.0f, -1996955520, 16310400, Shader.TileMode.CLAMP);
        // This gradient starts at -density and ends at 0, so it is meant for drawing to the left
        // of the translated origin with the colours reversed.
        this.leftShadeGradient = new LinearGradient(-density, 0.0f, 0.0f, 0.0f, 16310400, -1996955520, Shader.TileMode.CLAMP);
        this.greyTopGradient = new LinearGradient(0.0f, 0.0f, 0.0f, density, -2140634881, 6848767, Shader.TileMode.CLAMP);
        this.topLightGradient = new LinearGradient(0.0f, 0.0f, density, 0.0f, -2140634881, 6848767, Shader.TileMode.CLAMP);
        this.leftLightGradient = new LinearGradient(-density, 0.0f, 0.0f, 0.0f, 6848767, -2140634881, Shader.TileMode.CLAMP);
        density = 27f * game.density;
        this.redTopGradient = new LinearGradient(0.0f, 0.0f, 0.0f, density, -2004847550, 8418370, Shader.TileMode.CLAMP);
        this.rightShadeGradient = new LinearGradient(0.0f, 0.0f, density, 0.0f, -2004847550, 8418370, Shader.TileMode.CLAMP);
        this.leftBottomGradient = new LinearGradient(-density, 0.0f, 0.0f, 0.0f, 8418370, -2004847550, Shader.TileMode.CLAMP);
        this.blueTopGradient = new LinearGradient(0.0f, 0.0f, 0.0f, density, -2009841537, 3424383, Shader.TileMode.CLAMP);
        this.rightLightGradient = new LinearGradient(0.0f, 0.0f, density, 0.0f, -2009841537, 3424383, Shader.TileMode.CLAMP);
        this.rightBottomGradient = new LinearGradient(-density, 0.0f, 0.0f, 0.0f, 3424383, -2009841537, Shader.TileMode.CLAMP);
    }

    /**
     * invalidate must be called on the UI thread; postRedraw uses postInvalidate for callers on
     * other threads.
     */
    @Override
    public final void invalidateView() {
        this.view.invalidate();
    }

    @Override
    public final int getHeight() {
        return this.view.getHeight();
    }

    @Override
    public final View getView() {
        return this.view;
    }

    @Override
    public final int getWidth() {
        return this.view.getWidth();
    }

    /**
     * Frees the previous background before decoding the next one, so only one background bitmap is
     * held at a time.
     */
    @Override
    public final void loadBackground(int index) {
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
            this.backgroundBitmap = null;
        }
        // The index wraps around both arrays, e.g. index 7 with five files selects file 2 and
        // scale 2 (if there are five scales).
        this.cellBrightness = GA.backgroundScales[index % GA.backgroundScales.length];
        this.backgroundBitmap = UApp.loadAssetBitmap("img/" + GA.backgroundFiles[index % GA.backgroundFiles.length], false, 1);
        // REPEAT tiling lets a small image cover the whole board in both directions.
        this.backgroundShader = new BitmapShader(this.backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.postRedraw();
    }

    @Override
    public final void postRedraw() {
        this.view.postInvalidate();
    }

    /**
     * Palette entries 4 and 5 become multiply tints for the row and column glyph tiles drawn in
     * buildCellBitmaps.
     */
    @Override
    public final void loadColorFilters() {
        GA game = this.game.game;
        this.rowTintFilter = new PorterDuffColorFilter(((int[]) game.boardState.palette)[4], PorterDuff.Mode.MULTIPLY);
        this.columnTintFilter = new PorterDuffColorFilter(((int[]) game.boardState.palette)[5], PorterDuff.Mode.MULTIPLY);
        // Zeroing cachedColor makes the next buildCellBitmaps cache check fail unless blankColor
        // is also 0, so the glyph tiles are redrawn with the new tints.
        this.cachedColor = 0;
    }

    /**
     * Produces a bitmap with one pixel per grid cell (a 15 by 10 grid gives 15 by 10 pixels),
     * later scaled up for drawing. It reuses the existing bitmap when the dimensions still match.
     */
    public final void buildBoardBitmap() {
        GA game = this.game.game;
        // Skips all work when the pixels are already current; clearBoardFlag or a null cellBitmap
        // triggers the rebuild.
        if (this.boardDirty && this.cellBitmap != null) {
            return;
        }
        Grid board = game.gameState2;
        // A size change, such as moving from a 10 by 10 grid to 15 by 15, recycles the old bitmap
        // and allocates one of the new size.
        if (this.cellBitmap == null || this.cellBitmap.getWidth() != board.width || this.cellBitmap.getHeight() != board.height) {
            if (this.cellBitmap != null) {
                this.cellBitmap.recycle();
            }
            this.cellBitmap = Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888);
        }
        // Colours are always read from the grid's own colors array.
        int[] palette = null;
        if (palette == null) {
            palette = board.colors;
        }
        for (int y = 0; y < board.height; ++y) {
            int x = 0;
            while (true) {
                if (x >= board.width) {
                    break;
                }
                final CardState cell = board.getCell(x, y);
                // In colour mode each pixel is the palette colour of the cell state, e.g. state 3
                // writes palette[3].
                if (board.colored) {
                    // Inverted mode colours by palette[cell.currentState], so every type must be below the
                    // palette length. Types below 1 share palette[0].
                    if (cell.currentState >= 1) {
                        this.cellBitmap.setPixel(x, y, palette[cell.currentState]);
                    } else {
                        this.cellBitmap.setPixel(x, y, palette[0]);
                    }
                } else {
                    // Outside colour mode only state 1 is drawn, in blankColor; every other state
                    // becomes a fully transparent pixel.
                    this.cellBitmap.setPixel(x, y, (cell.currentState == 1) ? this.blankColor : 0);
                }
                ++x;
            }
        }
        this.boardDirty = true;
    }

    /**
     * Prerenders each cell-sized image used to draw the board: the filled cell, the mark, the
     * single diagonal, six atlas tiles, the highlight shape, two line styles and, in inverted
     * highlight mode, the select pattern.
     */
    public final void buildCellBitmaps() {
        final BoardAnimator game = this.game;
        final GA game2 = game.game;
        // Highlight framing applies only while the grid is in highlight mode and the animator is
        // not marked dirty.
        final boolean gb = game2.gameState2.isHighlightMode() && !game.dirty;
        // Keep the cached cell bitmaps while size and display settings are unchanged
        if (this.rectBitmap != null && Math.abs(game.cellWidth - this.rectBitmap.getWidth()) < (game2.animState == 0 ? 1.95f : 20.0f)) {
            final Grid d = game2.gameState2;
            if (this.inverted == d.colored && this.circleShape == game2.isErrorShown && this.highlighted == gb && this.highlightedBar == (gb && d.markedColors != 0)) {
                final BoardTheme boardStyle = game2.boardState;
                if (this.cachedStyle == boardStyle.margins[0] && this.cachedColor == this.blankColor && this.cachedIconId == boardStyle.margins[1]) {
                    return;
                }
            }
        }
        final Grid d = game2.gameState2;
        this.inverted = d.colored;
        this.circleShape = game2.isErrorShown;
        this.highlighted = gb;
        this.highlightedBar = (gb && d.markedColors != 0);
        this.cachedStyle = game2.boardState.margins[0];
        // The cache key keeps blankColor, but in inverted mode the drawing colour becomes the same
        // dark value used by the line paints.
        int cachedColor = this.blankColor;
        this.cachedColor = cachedColor;
        if (this.inverted) {
            cachedColor = -15198184;
        }
        // MULTIPLY with this colour tints white artwork in the atlas and icon images to the cell
        // colour.
        final PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(cachedColor, PorterDuff.Mode.MULTIPLY);
        if (this.topBitmap != null) {
            this.topBitmap.recycle();
            this.topBitmap = null;
        }
        if (this.rectBitmap != null) {
            this.rectBitmap.recycle();
            this.rectBitmap = null;
        }
        if (this.circleBitmap != null) {
            this.circleBitmap.recycle();
            this.circleBitmap = null;
        }
        if (this.lineBitmap != null) {
            this.lineBitmap.recycle();
            this.lineBitmap = null;
        }
        if (this.lineBitmap2 != null) {
            this.lineBitmap2.recycle();
            this.lineBitmap2 = null;
        }
        if (this.highlightBitmap != null) {
            this.highlightBitmap.recycle();
            this.highlightBitmap = null;
        }
        if (this.selectBitmap != null) {
            this.selectBitmap.recycle();
            this.selectBitmap = null;
        }
        for (int i = 0; i < 6; ++i) {
            if (this.glyphBitmaps[i] != null) {
                this.glyphBitmaps[i].recycle();
                this.glyphBitmaps[i] = null;
            }
        }
        // Bitmap.createBitmap rejects zero sizes, so cells narrower than one pixel are clamped to
        // 1 by 1.
        final int max = Math.max((int) game.cellWidth, 1);
        final int max2 = Math.max((int) game.cellHeight, 1);
        final float n3 = (float) max;
        final float n4 = (float) max2;
        final Canvas canvas = new Canvas();
        final float n5 = game.cellWidth * 0.08f;
        final Paint strokePaint = this.strokePaint;
        // The mark stroke is 8% of the cell, e.g. 3.2 px at cellWidth 40; the last line of this
        // method resets it to 5%.
        strokePaint.setStrokeWidth(n5);
        strokePaint.setColor(cachedColor);
        this.topBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(this.topBitmap);
        final Paint textPaint = this.textPaint;
        // When the current block has blockEnabled set, inverted mode first fills the whole cell
        // with a backing colour before the block image is drawn.
        if (this.inverted && GA.blockEnabled[game2.boardState.margins[1]]) {
            textPaint.setColor(-2130706433);
            canvas.drawRect(0.0f, 0.0f, n3, n4, textPaint);
            textPaint.setColor(cachedColor);
        }
        final int iconId = game2.boardState.margins[1];
        if (iconId > 0) {
            // This comparison uses cachedIconId from the previous build, which is why the field is
            // only updated after the icon is drawn.
            if (this.iconBitmap == null || this.cachedIconId != iconId) {
                if (this.iconBitmap != null) {
                    this.iconBitmap.recycle();
                }
                this.iconBitmap = GA.loadBlockBitmap(game2, game2.boardState.margins[1]);
            }
            this.destRect.top = 0.0f;
            this.destRect.left = 0.0f;
            this.destRect.bottom = n4;
            this.destRect.right = n3;
            // Non-inverted icons are tinted to the cell colour; inverted icons are drawn untinted.
            // The filter is removed immediately because textPaint is shared.
            if (!this.inverted) {
                textPaint.setColorFilter(porterDuffColorFilter);
            }
            canvas.drawBitmap(this.iconBitmap, null, this.destRect, textPaint);
            if (!this.inverted) {
                textPaint.setColorFilter(null);
            }
        }
        else {
            int color;
            if (this.inverted) {
                color = -1;
            }
            else {
                color = this.cachedColor;
            }
            textPaint.setColor(color);
            // Without an icon the cell is a solid rectangle inset by offsetX2 on every side, white
            // when inverted, blankColor otherwise.
            canvas.drawRect(game.offsetX2, game.offsetX2, n3 - game.offsetX2, n4 - game.offsetX2, textPaint);
        }
        this.cachedIconId = game2.boardState.margins[1];
        this.rectBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(this.rectBitmap);
        // Highlight frame: the whole cell is filled with a backing colour, then an inset white
        // square is drawn over it.
        if (this.highlighted) {
            textPaint.setColor(-2130706433);
            canvas.drawRect(0.0f, 0.0f, n3, n4, textPaint);
            textPaint.setColor(-1);
            canvas.drawRect(game.offsetX2, game.offsetX2, n3 - game.offsetX2, n4 - game.offsetX2, textPaint);
            textPaint.setColor(cachedColor);
            // With highlightedBar set, the mark is drawn with CLEAR, so it cuts a transparent hole
            // through the frame instead of being painted.
            if (this.highlightedBar) {
                textPaint.setXfermode(this.clearMode);
                strokePaint.setXfermode(this.clearMode);
            }
        }
        // isErrorShown picks a filled circle of radius clipY for the mark; otherwise an X of two
        // diagonals inset by offsetY2.
        if (game2.isErrorShown) {
            textPaint.setColor(cachedColor);
            canvas.drawCircle(0.5f * max, 0.5f * max2, game.clipY, textPaint);
        }
        else {
            canvas.drawLine(game.offsetY2, game.offsetY2, n3 - game.offsetY2, n4 - game.offsetY2, strokePaint);
            canvas.drawLine(game.offsetY2, n4 - game.offsetY2, n3 - game.offsetY2, game.offsetY2, strokePaint);
        }
        if (this.highlighted && this.highlightedBar) {
            textPaint.setXfermode(null);
            strokePaint.setXfermode(null);
        }
        // lineBitmap2 holds only the diagonal from the lower left to the upper right, drawn on the
        // same highlight frame.
        this.lineBitmap2 = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(this.lineBitmap2);
        if (this.highlighted) {
            textPaint.setColor(-2130706433);
            canvas.drawRect(0.0f, 0.0f, n3, n4, textPaint);
            textPaint.setColor(-1);
            canvas.drawRect(game.offsetX2, game.offsetX2, n3 - game.offsetX2, n4 - game.offsetX2, textPaint);
            textPaint.setColor(cachedColor);
            if (this.highlightedBar) {
                strokePaint.setXfermode(this.clearMode);
            }
        }
        canvas.drawLine(game.offsetY2, n4 - game.offsetY2, n3 - game.offsetY2, game.offsetY2, strokePaint);
        if (this.highlighted && this.highlightedBar) {
            strokePaint.setXfermode(null);
        }
        if (this.atlasBitmap == null) {
            int i2;
            // The atlas variant depends on angleStep; inScaled false keeps the decoder from
            // density-scaling it, so each tile stays exactly as many pixels wide as the strip is
            // high.
            if (game2.angleStep < 75.5f) {
                i2 = com.mimeno.jcross.R.drawable.atlas_ab_75;
            }
            else {
                i2 = com.mimeno.jcross.R.drawable.atlas_ab;
            }
            final BitmapFactory.Options inScaled = new BitmapFactory.Options();
            inScaled.inScaled = false;
            this.atlasBitmap = BitmapFactory.decodeResource(game2.getResources(), i2, inScaled);
            this.atlasBitmap.getHeight();
        }
        // Tiles are square with side equal to the atlas height; tile j spans x from j*height to
        // (j+1)*height, e.g. height 64 puts tile 2 at 128 to 192.
        final int height = this.atlasBitmap.getHeight();
        this.sourceRect.top = 0;
        this.sourceRect.bottom = height;
        this.destRect.top = 0.0f;
        this.destRect.left = 0.0f;
        this.destRect.bottom = n4;
        this.destRect.right = n3;
        for (int j = 0; j < 6; ++j) {
            this.glyphBitmaps[j] = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(this.glyphBitmaps[j]);
            if (j == 0) {
                textPaint.setColorFilter(this.rowTintFilter);
            }
            else if (j == 1) {
                textPaint.setColorFilter(this.columnTintFilter);
            }
            else if (this.highlighted) {
                textPaint.setColor(-2130706433);
                canvas.drawRect(0.0f, 0.0f, n3, n4, textPaint);
                textPaint.setColor(-1);
                canvas.drawRect(game.offsetX2, game.offsetX2, n3 - game.offsetX2, n4 - game.offsetX2, textPaint);
                textPaint.setColor(cachedColor);
                if (this.highlightedBar) {
                    textPaint.setXfermode(this.dstOutMode);
                }
                else {
                    textPaint.setColorFilter(porterDuffColorFilter);
                }
            }
            else {
                textPaint.setColorFilter(porterDuffColorFilter);
            }
            final Rect sourceRect = this.sourceRect;
            final int left = height * j;
            sourceRect.left = left;
            sourceRect.right = left + height;
            canvas.drawBitmap(this.atlasBitmap, this.sourceRect, this.destRect, textPaint);
            // The xfermode and colour filter are cleared on every pass so the next tile, and the
            // drawing after this loop, start from a plain paint.
            if (j >= 2 && this.highlighted && this.highlightedBar) {
                textPaint.setXfermode(null);
            }
            textPaint.setColorFilter(null);
        }
        this.highlightBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(this.highlightBitmap);
        // In colour mode the highlight is a white shape over a slightly larger dark one, leaving a
        // thin outline. For example clipY 10 gives radii 10.75 and 10, so the ring is 0.75 px
        // thick.
        if (game2.gameState2.colored) {
            textPaint.setColor(-12566464);
            if (game2.isErrorShown) {
                final float n6 = 0.95f * game.clipX;
                canvas.drawRect(n6, n6, n3 - n6, n4 - n6, textPaint);
                textPaint.setColor(-1);
                canvas.drawRect(game.clipX, game.clipX, n3 - game.clipX, n4 - game.clipX, textPaint);
            }
            else {
                canvas.drawCircle(0.5f * n3, 0.5f * n4, game.clipY * 1.075f, textPaint);
                textPaint.setColor(-1);
                canvas.drawCircle(0.5f * n3, 0.5f * n4, game.clipY, textPaint);
            }
        }
        else {
            textPaint.setColor(cachedColor);
            if (game2.isErrorShown) {
                // Outside colour mode the highlight is a single solid shape in the drawing colour,
                // with no outline.
                canvas.drawRect(game.clipX, game.clipX, n3 - game.clipX, n4 - game.clipX, textPaint);
            }
            else {
                canvas.drawCircle(0.5f * n3, 0.5f * n4, game.clipY, textPaint);
            }
        }
        this.circleBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(this.circleBitmap);
        strokePaint.setColor(-937945064);
        // Style 2 draws one thicker diagonal (12.5% of the cell) offset from the corners; style 0
        // draws both diagonals; any other style draws only the lower-left to upper-right diagonal.
        if (this.cachedStyle == 2) {
            strokePaint.setStrokeWidth(0.125f * game.cellWidth);
            // The y coordinates here use the cell width n3 rather than the height n4, so they
            // match the cell only when the cell is square.
            canvas.drawLine(game.offsetY2, n3 - game.offsetY2 * 2.0f, n3 - game.offsetY2, game.offsetY2 * 2.0f, strokePaint);
        }
        else {
            if (this.cachedStyle == 0) {
                canvas.drawLine(game.offsetY2, game.offsetY2, n3 - game.offsetY2, n4 - game.offsetY2, strokePaint);
            }
            canvas.drawLine(game.offsetY2, n4 - game.offsetY2, n3 - game.offsetY2, game.offsetY2, strokePaint);
        }
        this.lineBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
        strokePaint.setColor(-923733776);
        canvas.setBitmap(this.lineBitmap);
        // No stroke width is set here, so lineBitmap uses the width left by the previous block:
        // 12.5% under style 2, otherwise the 8% set earlier.
        if (this.cachedStyle == 2) {
            canvas.drawLine(game.offsetY2, n3 - game.offsetY2 * 2.0f, n3 - game.offsetY2, game.offsetY2 * 2.0f, strokePaint);
        }
        else {
            if (this.cachedStyle == 0) {
                canvas.drawLine(game.offsetY2, game.offsetY2, n3 - game.offsetY2, n4 - game.offsetY2, strokePaint);
            }
            canvas.drawLine(game.offsetY2, n4 - game.offsetY2, n3 - game.offsetY2, game.offsetY2, strokePaint);
        }
        // The select pattern is a white square crossed by three parallel cleared diagonals: the
        // main one and two from the edge midpoints. It is then covered by the backing colour.
        if (this.inverted && this.highlighted) {
            canvas.setBitmap(this.selectBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888));
            textPaint.setColor(-1);
            strokePaint.setStrokeWidth(0.0625f * game.cellWidth);
            canvas.drawRect(game.offsetX2, game.offsetX2, n3 - game.offsetX2, n4 - game.offsetX2, textPaint);
            strokePaint.setXfermode(this.clearMode);
            canvas.drawLine(game.offsetY2, game.offsetY2, n3 - game.offsetY2, n4 - game.offsetY2, strokePaint);
            // The midpoints use integer division, so cellWidth 41 places them at pixel 20.
            canvas.drawLine(max / 2, game.offsetY2, n3 - game.offsetY2, max2 / 2, strokePaint);
            canvas.drawLine(game.offsetY2, max2 / 2, max / 2, n4 - game.offsetY2, strokePaint);
            strokePaint.setXfermode(null);
            textPaint.setColor(-2130706433);
            canvas.drawRect(0.0f, 0.0f, n3, n4, textPaint);
            textPaint.setColor(-1);
        }
        // Restores the 5% stroke that updateStrokeWidths sets, because strokePaint is shared with
        // the board drawing.
        strokePaint.setStrokeWidth(game.cellWidth * 0.05f);
    }
}
