package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import com.mimeno.jcross.R;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the crossword's GL overlays. Everything runs on the GL thread and shares the scratch rects
 * below, so each drawing step must finish using cellRect before the next one overwrites it.
 */
public final class CrosswordRenderer implements GLSurfaceView.Renderer {

    public Bitmap bitmap;

    public final AppState config;

    public final float density;

    /**
     * Scratch rectangle reused by almost every step below. setRectBounds and setCellBounds leave
     * their result here, and callers read it right after.
     */
    public final RectF cellRect;

    public final RectF bitmapRect;

    public final CrossMarkPainter crossBatch;

    public float cellWidth;
    public float cellHeight;

    public GlBitmapTexture extraTexture;
    public final GlBitmapTexture cursorTexture;
    public final GlBitmapTexture cursorNormalTexture;
    public final GlBitmapTexture borderPainter;
    public final GlBitmapTexture contentBounds;
    public final GlBitmapTexture barBounds;
    public final GlBitmapTexture lineTexture;
    public final GlBitmapTexture borderTexture;
    public final GlBitmapTexture alignBarTexture;
    public final GlBitmapTexture alignBarVertTexture;

    public final GlBitmapTexture bgTexture;

    public final GlBitmapTexture bottomBounds;

    /**
     * Resource id of the icon currently loaded into bgTexture. Zero means no icon. Compared each
     * frame so the texture is only reloaded when the id changes.
     */
    public int activeCount;

    public Pen activeScroll;
    public final Pen boldTextTexture;
    public final AnimatorPair frameTimer;
    public final Object lock;

    /**
     * Volatile so a snapshot published from another thread is seen by the GL thread on its next
     * read.
     */
    public volatile BoardSnapshot board;

    public float animationProgress;

    public final void drawOverlays(GL10 gl, boolean disableClipping) {
        // One fifth of marginRight. Used both as the corner radius and as how far a highlight
        // reaches past its rect, so the rounded edge falls outside the content.
        float roundRadius = this.board.marginRight * 0.2f;

        if (this.board.showCursor) {
            if (!this.board.hintRect.isEmpty()) {
                this.bitmapRect.set(this.board.hintRect);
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

                // Zero disables the blink. Otherwise the red glow shows during the first 500 ms of
                // each second since the start time.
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
        // GL_ONE as the source factor adds the texture colour unscaled, which expects colours
        // already multiplied by alpha. This state must be restored at the glBlendFunc below,
        // because the shapes drawn after it use straight alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        if (this.board.isRoundCorners) {
            // Reload when nothing is loaded or the requested icon changed. An id of 0 frees the
            // texture instead of loading.
            if (!this.bgTexture.isLoaded() || this.activeCount != this.board.cursorIconRes) {
                this.activeCount = this.board.cursorIconRes;
                if (this.activeCount == 0) {
                    if (this.bgTexture.isLoaded()) {
                        // Relies on textureId holding an int[]. The slot is zeroed after deletion
                        // so the same name is not deleted twice.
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

                if (this.board.isSelectionActive) {
                    final int dragIconSize = (int) (this.density * 55);
                    setRectBounds(this.board.clueRects[0].left, this.board.clueRects[0].top, this.board.clueRects[0].right, this.board.clueRects[0].bottom);
                    // Interpolates across the first clue rect by cursorRadius, then adds half a
                    // cell to reach the cell centre.
                    float x = CommonUtils.lerp(this.cellRect.left, this.cellRect.right, this.board.cursorRadius) + this.cellWidth * 0.5f;
                    this.cellRect.left = x - dragIconSize * 0.5f - this.board.gridCellCount;
                    float y = CommonUtils.lerp(this.cellRect.top, this.cellRect.bottom, this.board.cursorRadius) + this.cellHeight * 0.5f;
                    // The top sits 15% of the icon above the point, so the icon hangs mostly below
                    // the finger. At density 2 the icon is 110 px and the top is y - 16.5 -
                    // lineCount.
                    this.cellRect.top = y - dragIconSize * 0.15f - this.board.lineCount;
                    iconSizeH = dragIconSize;
                }
                else {
                    final int iconBigMargin = (int) (this.density * 70);
                    // Mirrors around gridOffsetX. At density 1 (icon 47, margin 70) the reversed
                    // icon spans gx+23..gx+70 and the normal one spans gx-70..gx-23.
                    this.cellRect.left = this.board.gridOffsetX + (this.board.isReversed ? iconBigMargin - iconSizeH : -iconBigMargin);
                    this.cellRect.top = this.board.gridOffsetY - iconBigMargin;
                }
                this.cellRect.right = this.cellRect.left + iconSizeH;
                this.cellRect.bottom = this.cellRect.top + iconSizeH;

                if (!bottomBounds.isLoaded()) {
                    this.bottomBounds.loadResource(gl, this.config.context, R.drawable.itm_pressed_bk);
                }
                this.bottomBounds.drawRect(gl, this.cellRect);

                // The icon is drawn inside its pressed background. At density 1 that leaves 47 -
                // 2*9 = 29 px.
                this.cellRect.inset(iconMargin, iconMargin);
                this.bgTexture.drawRect(gl, this.cellRect);
            }
        }
        if (this.board.showTitle) {
            // Only cursorTexture is checked, so the three cursor textures must be loaded and freed
            // together.
            if (!this.cursorTexture.isLoaded()) {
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

            this.cellRect.left = this.board.lineWidth + (this.board.cursorFlipX ? -this.board.buttonOffsetX : this.board.buttonOffsetX);
            this.cellRect.right = this.cellRect.left + (this.board.cursorFlipX ? -this.board.buttonSize : this.board.buttonSize);
            this.cellRect.top = this.board.lineSpacing + (this.board.cursorFlipY ? -this.board.buttonOffsetY : this.board.buttonOffsetY);
            this.cellRect.bottom = this.cellRect.top + (this.board.cursorFlipY ? -this.board.buttonSize : this.board.buttonSize);
            (this.board.buttonPressed ? this.borderPainter : this.cursorNormalTexture).drawRect(gl, this.cellRect);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        int number;

        if (disableClipping || this.board.pendingEdits > 0) {

            int borderOffset;

            int zoomLevel = 80;
            if (this.board.showTitle) {
                zoomLevel = disableClipping ? 60 : 40;
            }
            // Example: with no title, 80 / 1.5 * density gives about 53 px at density 1 and 107 px
            // at density 2.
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
            // 110 / 1.5 is about 73 dp without a title and 70 / 1.5 is about 47 dp with one.
            final int cornerOffset = (int) ((this.board.showTitle ? 70 : 110) / 1.5f * this.density);

            // horizontal
            if (this.board.cursorY > 3) {
                setCellBounds(this.board.originPoint.x, this.board.originPoint.y);
                this.drawNumberBadge(gl, this.cellRect.centerX() - this.board.gridCellCount + (this.board.isReversed ? cornerOffset : -cornerOffset),
                        this.cellRect.centerY() - this.board.lineCount, false, this.board.cursorY, 0, true);
            }
            // vertical
            if (this.board.tapX > 3) {
                setCellBounds(this.board.originPoint.x, this.board.originPoint.y);
                float badgeY = this.cellRect.centerY() - this.board.lineCount - cornerOffset;
                this.drawNumberBadge(gl, this.cellRect.centerX() - this.board.gridCellCount, badgeY, false, this.board.tapX, 0, true);
            }
        }

        // Slot 0 is the horizontal bar and slot 1 the vertical bar. cellStates needs at least two
        // entries.
        for (int a = 0; a < 2; a++) {
            final CellSlot slot = this.board.cellStates[a];
            if (slot.isActive || slot.fadeLevel != 0) {
                this.cellRect.set(slot.barRect);
                // The horizontal bar's highlight reaches upward. The vertical one reaches outward:
                // to the right when reversed, to the left otherwise.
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
                if (slot.fadeLevel != 0) {
                    // fadeLevel is expected in 0..160, since larger values push the alpha past
                    // 255. An active slot fades in and an inactive one fades out. Example:
                    // fadeLevel 40 on an active slot gives 1 - 0.25 = 0.75, alpha 191.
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
                if (slot.isHot) {
                    roundRectColor = 0x40F8E080;
                }
                if (number != 255) {
                    roundRectColor = CommonUtils.scaleAlpha(roundRectColor, number);
                }
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, roundRadius,
                        roundRectColor, this.density * 0.8f, 0x88807442);

                // The texture and the drawable id chosen below must stay paired. Each texture
                // loads once and then keeps whatever image it got first.
                GlBitmapTexture barTexture = slot.isLocked ?
                        ((a == 0) ? this.barBounds : this.borderTexture) :
                        ((a == 0) ? this.contentBounds : this.lineTexture);
                if (!barTexture.isLoaded()) {
                    barTexture.loadResource(gl, this.config.context, slot.isLocked ?
                            ((a == 0) ? R.drawable.ic_lock_bar_lock_h : R.drawable.ic_lock_bar_lock_v) :
                            ((a == 0) ? R.drawable.ic_lock_bar_h : R.drawable.ic_lock_bar_v));
                }
                this.cellRect.set(slot.barRect);
                float barInset = this.density * 6;
                this.cellRect.inset(barInset, barInset);
                // Swapping left and right mirrors the vertical bar icon in the reversed layout.
                if (a == 1 && this.board.isReversed) {
                    float tmp = this.cellRect.left;
                    this.cellRect.left = this.cellRect.right;
                    this.cellRect.right = tmp;
                }
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // Scales the fade into 0..0x88. Example: 191 * 136 / 255 = 101.
                number = (number != 255) ? (number * 0x88 / 255) : 0x88;
                barTexture.drawTintedRect(gl, this.cellRect, CommonUtils.spreadByte(number));
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                // Only the active, unlocked vertical bar blinks, using the same 500 ms half-second
                // rule as the title.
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
                // Here number holds a colour, not an alpha.
                number = slot.isAlignHot ? 0x40F8E080 : 0x88F8E080;
                GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, roundRadius,
                        number, this.density * 0.8f, 0x88807442);

                GlBitmapTexture barTexture;

                this.cellRect.set(slot.alignRect);
                float barInset = this.density * 6;
                this.cellRect.inset(barInset, barInset);
                if (a == 0) {
                    barTexture = this.alignBarTexture;
                    if (!barTexture.isLoaded()) {
                        barTexture.loadResource(gl, this.config.context, R.drawable.ic_align_bar_h);
                    }
                    // The horizontal align icon is flipped vertically unless alignDirection is 1.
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
                    // In the reversed layout the vertical icon's flip is inverted, so it still
                    // points the same way relative to the grid.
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

        // Drawn after the bars so they are dimmed too. The word-count box comes afterwards and
        // stays bright.
        if (this.board.isDirty) {
            this.cellRect.set(0, 0, this.config.screenWidth, this.config.screenHeight);
            GlShapeRenderer.fillRect(gl, this.cellRect, 0xA0000000);
        }

        // A negative wordCount hides the box. The box is 80 x 23 dp, anchored to the bottom-right
        // corner at (symbolCount, symbolTotal).
        if (this.board.wordCount >= 0) {
            this.cellRect.bottom = this.board.symbolTotal;
            this.cellRect.right = this.board.symbolCount;
            this.cellRect.top = this.cellRect.bottom - 23 * this.density;
            this.cellRect.left = this.cellRect.right - 80 * this.density;

            // 0x80 * 0x01000000 overflows int to 0x80000000, which as ARGB is black at half alpha.
            GlShapeRenderer.fillRoundRect(gl, this.cellRect, 3 * this.density, 0x80 * 0x01000000);

            // Created lazily on the GL thread the first time it is needed, then reused.
            if (this.activeScroll == null) {
                this.activeScroll = new Pen();
                this.activeScroll.setup(gl, 21 * this.density, this.config.style.textColor, false);
            }
            this.activeScroll.drawNumberAt(gl, this.board.wordCount, (int) (this.board.symbolCount - 5 * this.density), (int) (this.board.symbolTotal - 3.5f * this.density), 1, 1, -1, this.activeScroll.color, true);
        }
    }

    /**
     * Draws a pill-shaped badge holding fillColor. When borderH > 0 it holds two numbers split by
     * a diagonal stroke. With reset set, the badge is clamped inside the symbolCount x symbolTotal
     * area.
     */
    public final void drawNumberBadge(GL10 gl, float offsetLeft, float offsetTop, boolean reset, int fillColor, int borderH, boolean borderV) {
        float number;

        int textSize = (int) (23.333334f * this.density);
        float longFactor = this.animationProgress * 0.2f;
        float textOffsetT;
        if (borderH > 0) {
            float fillWidth = this.boldTextTexture.measure(fillColor);
            float borderWidth = this.boldTextTexture.measure(borderH);
            number = fillWidth + borderWidth + longFactor * 2 * 1.1f;
            // Extra half-width beyond the round ends, never negative. Short number pairs keep a
            // circular badge.
            number = Math.max(0, number * 0.5f - textSize * 0.8f);
            // Shifts the pair so the stroke, not the pill centre, sits between the two numbers
            // when their widths differ.
            textOffsetT = (borderWidth - fillWidth) * 0.5f;
        }
        else {
            number = 0;
            textOffsetT = 0;
        }
        // keep the badge inside the view
        if (reset) {
            // Keeps a margin of half the badge height plus 2 dp from each edge. Horizontally the
            // half-width of the stretched pill is added to that margin.
            float number2row = (this.density * 2F) + textSize;
            float number2col = number2row + number;
            if (offsetLeft < number2col) {
                offsetLeft = number2col;
            }
            else if (offsetLeft > this.board.symbolCount - number2col) {
                offsetLeft = this.board.symbolCount - number2col;
            }
            if (offsetTop < number2row) {
                offsetTop = number2row;
            }
            else if (offsetTop > this.board.symbolTotal - number2row) {
                offsetTop = this.board.symbolTotal - number2row;
            }
        }

        this.cellRect.top = offsetTop - textSize;
        this.cellRect.bottom = offsetTop + textSize;
        this.cellRect.left = offsetLeft - textSize - number;
        this.cellRect.right = offsetLeft + textSize + number;

        GlShapeRenderer.drawRoundRectWithGlow(gl, this.cellRect, textSize, borderV ? 0xA0FFFFFF : 0xFFFFFFFF,
                this.density * 0.5f, 0x60000000);

        offsetLeft -= textOffsetT;

        if (borderH > 0) {
            float numberOffsetX = longFactor;
            float numberOffsetY = 0.45f * this.animationProgress;

            GlShapeRenderer.drawLine(gl, offsetLeft - numberOffsetX, offsetTop + numberOffsetY,
                    offsetLeft + numberOffsetX, offsetTop - numberOffsetY,
                    0.1f * this.animationProgress, 0xFF181818);
        }

        if (borderH > 0) {
            float numberOffsetX = longFactor * 1.1f;
            this.boldTextTexture.drawNumber(gl, fillColor, offsetLeft - numberOffsetX, offsetTop, 1, 0, 0xFF181818);
            this.boldTextTexture.drawNumber(gl, borderH, offsetLeft + numberOffsetX, offsetTop, -1, 0, 0xFF181818);
        }
        else {
            this.boldTextTexture.drawNumber(gl, fillColor, offsetLeft, offsetTop, 0, 0, 0xFF181818);
        }
    }

    /**
     * Adds one line per index from startIndex to endIndex. isActive false skips the first line and
     * offsetEnabled includes endIndex.
     */
    public final void drawGridLines(GL10 gl, boolean isRowMode, int startIndex, int endIndex, int k, int sizeX, boolean zoomEnabled, boolean isActive, boolean offsetEnabled, int numberRow, int numberCol, boolean isOpaque, boolean first, int offsetX) {
        if (!isActive) {
            startIndex++;
        }
        if (offsetEnabled) {
            endIndex++;
        }
        float lineSize;
        // isOpaque sizes lines from this renderer's cells. Otherwise the board's cell size is
        // used.
        if (isOpaque) {
            lineSize = isRowMode ? this.cellHeight : this.cellWidth;
        }
        else {
            lineSize = isRowMode ? this.board.cellSizeY : this.board.cellSizeX;
        }
        float minLineSize = lineSize * 0.05f;
        float maxLineSize = lineSize * 0.08f;
        // Thin lines use pageRight's colour with alpha forced to 0xA0. Thick ones use pageRight
        // unchanged.
        int numberRowSize = this.board.pageRight & 0x00FFFFFF | 0xA0000000;
        for (int a = startIndex; a < endIndex; a++) {
            if (isRowMode) {
                setRectBounds(k, a, sizeX, a);
            }
            else {
                setRectBounds(a, k, a, sizeX);
            }
            // Lines at numberRow or numberCol, and every fifth line when zoomEnabled, are thick:
            // 8% of the cell instead of 5%. For a 40 px cell that is 3.2 px against 2 px.
            int numberSize = ((a == numberRow || a == numberCol) || (zoomEnabled && a % 5 == 0)) ? 1 : 0;
            final float thickness = numberSize != 0 ? maxLineSize : minLineSize;

            float rectBoundsLeft = this.cellRect.left;
            float rectBoundsRight = this.cellRect.right;
            // Stretches this row line by just under half a thick line's width on each side, so its
            // ends cover the crossing column lines.
            if (first && a == offsetX && isRowMode) {
                rectBoundsLeft -= this.cellWidth * 0.08f * 0.49f;
                rectBoundsRight += this.cellWidth * 0.08f * 0.49f;
            }
            this.crossBatch.addLine(gl, rectBoundsLeft, this.cellRect.top, rectBoundsRight, this.cellRect.bottom, thickness, (numberSize != 0) ? this.board.pageRight : numberRowSize);
        }
    }

}
