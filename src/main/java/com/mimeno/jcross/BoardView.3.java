package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import app.gfx.GlHelper;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

/**
 * These fields are volatile because the GL renderer runs on its own thread and reads them there,
 * for example the view size used for dimming.
 */
class BoardView implements GA.GameSurfaceCallbacks {
    private volatile int viewWidth;
    private volatile int viewHeight;
    private volatile int pendingValue;
    private volatile boolean ready;
    private volatile boolean paused;
    private volatile int pendingIndex = -1;
    private volatile boolean stopped = false;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            BoardView.this.refresh();
        }
    };
    Context context;
    private GA game;
    private Handler handler;
    private BoardRenderer renderer;

    static class Particle {
        float left, top, right, bottom, alpha, age;
    }

    private class BoardRenderer implements GLSurfaceView.Renderer {
        private final Object frameLock = new Object();
        private final Object bitmapLock = new Object();

        private GlHelper.ImageTexture borderTexture2 = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture bitmapTexture;
        private GlHelper.ImageTexture cellMesh = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture cursorTexture = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture clueMesh = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture errorTexture = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture highlightTexture = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture arrowTexture = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture arrowTexture2 = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture borders = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture drawCellBackground = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture bgTexture = new GlHelper.ImageTexture();
        private GlHelper.ImageTexture downTexture = new GlHelper.ImageTexture();
        int lastTextureState;

        private class Marker {
            private float offsetX;
            private float bottom;
            GlHelper.DigitFont buffer = new GlHelper.DigitFont();
        }

        private GlHelper.DigitFont borderMeshA = new GlHelper.DigitFont();
        private GlHelper.DigitFont borderMeshB = new GlHelper.DigitFont();
        private GlHelper.DigitFont activeClue = null;

        private Marker[] slots = new Marker[3];

        private float baseScale;
        private GlHelper.QuadBatch cursor = new GlHelper.QuadBatch();
        private GlHelper.ColorQuadBatch gridBatch = new GlHelper.ColorQuadBatch();
        private GlHelper.IndexedBatch arrows = new GlHelper.IndexedBatch();

        private ArrayList<Particle> pending = new ArrayList<>();
        private HashMap<Integer, GlHelper.ImageTexture> textureCache = new HashMap<>();
        /**
         * Runs when the renderer is constructed, so game must already be assigned by then or this
         * throws a NullPointerException.
         */
        private float density = game.density;
        /**
         * Replaced as a whole rather than edited in place, so each read of this volatile field may
         * return a newer snapshot. Copying it into a local once, as drawGrid does, keeps every
         * value in a frame from the same snapshot.
         */
        volatile BoardSnapshot boardState = new BoardSnapshot();

        private int cellCount;

        private Bitmap bitmap;
        private Bitmap pendingBitmap;

        private RectF scratchRect = new RectF(), clipRect = new RectF();

        private int cachedWidth, cachedHeight;
        private boolean needsLayout;
        private float cellWidth, cellHeight;
        private float lineWidth;
        private boolean hasMarks;
        private int markStyle;
        private volatile boolean boardDirty;
        private volatile boolean frameDirty;
        private int frameCount;
        private int renderCount;


        private void drawArrow(GL10 gl, RectF rect, int color, boolean horizontal, boolean reversed) {

            float width = rect.width();
            float height = rect.height();

            float factor = 0.55f;

            if (horizontal) {

                float left = rect.left;
                // Horizontal arrow: a triangular head plus a rectangular shaft 30% of the height
                // tall. For a rect from 0 to 100 the head tip is at 20, its base at 55, and the
                // shaft runs from 55 to 80. Reversed, the tip is at 80, the base at 45, and the
                // shaft runs from 20 to 45.
                float targetLeft = left + width * 0.2f;
                float targetRight = (reversed ? 0.45f : factor) * width + left;
                float right = width * 0.8f + left;
                float top = rect.top;
                float sourceTop = top + 0.2f * height;
                float sourceMid = 0.35f * height + top;
                float mid = top + 0.5f * height;
                float sourceBottom = 0.65f * height + top;
                float bottom = top + height * 0.8f;

                if (reversed) {
                    GlHelper.drawTriangle(gl, right, mid, targetRight, sourceTop, targetRight, bottom, color);
                    clipRect.left = targetLeft;
                    clipRect.right = targetRight;
                } else {
                    GlHelper.drawTriangle(gl, targetLeft, mid, targetRight, sourceTop, targetRight, bottom, color);
                    clipRect.left = targetRight;
                    clipRect.right = right;
                }
                clipRect.top = sourceMid;
                clipRect.bottom = sourceBottom;

            } else {

                // The vertical arrow always points up and ignores reversed. Its head spans
                // 20%..55% of the height and its shaft 55%..80%.
                float top = rect.top;
                float targetMid = 0.55f * height + top;
                float left = rect.left;

                GlHelper.drawTriangle(gl, left + 0.5f * width, top + height * 0.2f, left + 0.2f * width, targetMid,
                        left + width * 0.8f, targetMid, color);
                clipRect.left = 0.35f * width + left;
                clipRect.right = 0.65f * width + left;
                clipRect.top = targetMid;
                clipRect.bottom = top + height * 0.8f;

            }
            // clipRect is shared scratch space, so any value a caller left in it is overwritten
            // here.
            GlHelper.fillRect(gl, clipRect, color);
        }

        /**
         * Horizontal triangles point left unless reversed, and vertical ones point up unless
         * reversed. All of them sit within the 20%..80% band of the rect.
         */
        private void drawTriangle(GL10 gl, RectF rect, int color, boolean horizontal, boolean reversed) {

            float width = rect.width();
            float height = rect.height();

            if (horizontal) {
                float left = rect.left;
                float right = left + width * 0.8f;
                float targetLeft = left + width * 0.2f;
                float top = rect.top;
                float bottom = top + height * 0.8f;
                float sourceTop = top + 0.2f * height;
                float mid = rect.top + 0.5f * height;

                if (!reversed) {
                    GlHelper.drawTriangle(gl, right, sourceTop, right, bottom, targetLeft, mid, color);
                } else {
                    GlHelper.drawTriangle(gl, targetLeft, sourceTop, targetLeft, bottom, right, mid, color);
                }
            } else {
                float top = rect.top;
                float bottom = top + height * 0.8f;
                float sourceTop = top + 0.2f * height;
                float left = rect.left;
                float right = left + width * 0.8f;
                float targetLeft = left + 0.2f * width;
                float mid = left + 0.5f * width;

                if (!reversed) {
                    GlHelper.drawTriangle(gl, targetLeft, bottom, right, bottom, mid, sourceTop, color);
                } else {
                    GlHelper.drawTriangle(gl, targetLeft, sourceTop, right, sourceTop, mid, bottom, color);
                }
            }
        }


        private void drawOverlay(GL10 gl, boolean clearScreen) {

            // Padding is 20% of a cell. Each panel frame is grown by it toward the board, which is
            // on the left side when mirrored.
            float pad = boardState.cellSize * 0.2f;

            if (boardState.panelsVisible) {

                if (!boardState.topPanel.isEmpty()) {

                    clipRect.set(boardState.topPanel);
                    clipRect.bottom = clipRect.bottom + pad;
                    GlHelper.drawRoundRectStrokeGlow(gl, clipRect, pad, 0x88f8e080, density * 0.8f, 0x88807442);

                    drawArrows(gl, boardState.topPanel, 0x88202020, true);
                }

                if (!boardState.sidePanel.isEmpty()) {

                    clipRect.set(boardState.sidePanel);
                    if (!boardState.mirrored) {
                        clipRect.right = clipRect.right + pad;
                    } else {
                        clipRect.left = clipRect.left - pad;
                    }

                    GlHelper.drawRoundRectStrokeGlow(gl, clipRect, pad, 0x88f8e080, density * 0.8f, 0x88807442);

                    drawArrows(gl, boardState.sidePanel, 0x88202020, false);

                    if (boardState.sidePanelBlinkStart != 0) {
                        // A blink start of 0 means no blinking. Otherwise the glow is on for the
                        // first 500ms of every second since the start.
                        if ((System.currentTimeMillis() - boardState.sidePanelBlinkStart) % 1000 < 500) {
                            GlHelper.drawRoundRectGlow(gl, boardState.sidePanel, pad, density * 2, 0xffff4060);
                        }
                    }
                }

                if (!boardState.cornerPanel.isEmpty()) {

                    clipRect.set(boardState.cornerPanel);
                    if (!boardState.mirrored) {
                        clipRect.right = clipRect.right + pad;
                    } else {
                        clipRect.left = clipRect.left - pad;
                    }
                    GlHelper.drawRoundRectStrokeGlow(gl, clipRect, pad, 0x806880ff, density * 0.8f, 0x8834407f);

                    drawTriangle(gl, boardState.cornerPanel, 0x88202020, false, true);

                }

            }

            // Everything drawn from here until the blend function is restored below is treated as
            // premultiplied alpha. Any solid fill added in this stretch must carry premultiplied
            // colour, and the restore must stay after the last textured draw.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            if (boardState.iconVisible) {
                // The texture is reloaded only when the resource id changes. An id of 0 releases
                // it, which skips the drawing below until a non-zero id arrives.
                if (!cursorTexture.isLoaded() || this.lastTextureState != boardState.iconResId) {
                    int resId = boardState.iconResId;
                    this.lastTextureState = resId;
                    if (resId == 0) {
                        if (cursorTexture.isLoaded()) {
                            cursorTexture.release(gl);
                        }
                    } else {
                        cursorTexture.loadFromResource(gl, context, resId, true);
                    }
                }

                if (cursorTexture.isLoaded()) {

                    int spinnerSize = (int) (density * 47);
                    int spinnerInsetX = (int) (density * 9);
                    if (boardState.cursorAnimating) {
                        // animating cursor: place the icon between the two cells
                        spinnerSize = (int) (density * 55);

                        setRect(boardState.cursorAnimRects[0].left, boardState.cursorAnimRects[0].top,
                                boardState.cursorAnimRects[0].right, boardState.cursorAnimRects[0].bottom);

                        // Moves the icon from the rect's left/top edge toward its right/bottom
                        // edge as progress goes from 0 to 1. Half a cell is added to reach the
                        // cell centre, and the board scroll is subtracted to get view coordinates.
                        scratchRect.left = Util.lerp(scratchRect.left, scratchRect.right, boardState.cursorAnimProgress) + cellWidth * 0.5f - spinnerSize * 0.5f - boardState.x;
                        scratchRect.top = Util.lerp(scratchRect.top, scratchRect.bottom, boardState.cursorAnimProgress) + cellHeight * 0.5f - spinnerSize * 0.15f - boardState.y;

                    } else {
                        int side = (int) (density * 70);
                        // The icon sits 70dp above the touch point. Normally it is 70dp to the
                        // left of the touch. When mirrored its right edge is 70dp to the right. At
                        // density 2 the side is 140 and the size 94, so the mirrored left edge is
                        // touchX + 46.
                        scratchRect.left = (!boardState.mirrored ? -side : side - spinnerSize) + boardState.touchX;
                        scratchRect.top = boardState.touchY - side;
                    }

                    scratchRect.right = scratchRect.left + spinnerSize;
                    scratchRect.bottom = scratchRect.top + spinnerSize;

                    if (!cellMesh.isLoaded()) {
                        cellMesh.loadFromResource(gl, context, OtherBlocks.cursorFrame, true);
                    }
                    cellMesh.drawRect(gl, scratchRect);

                    // The frame fills the whole icon square and the icon is drawn 9dp inside it.
                    scratchRect.inset(spinnerInsetX, spinnerInsetX);
                    cursorTexture.drawRect(gl, scratchRect);
                }
            }

            if (boardState.zoomVisible) {
                drawBackdrop(gl);

                // A flip makes the far edge smaller than the near one. With flipX the frame spans
                // from zoomX + offset - size to zoomX + offset, which is the other side of the
                // zoom point.
                scratchRect.left = boardState.zoomX + (boardState.zoomFlipX ? boardState.zoomFrameOffset : -boardState.zoomFrameOffset);
                scratchRect.right = scratchRect.left + (boardState.zoomFlipX ? -boardState.zoomFrameSize : boardState.zoomFrameSize);
                scratchRect.top = boardState.zoomY + (boardState.zoomFlipY ? boardState.zoomFrameOffset : -boardState.zoomFrameOffset);
                scratchRect.bottom = scratchRect.top + (boardState.zoomFlipY ? -boardState.zoomFrameSize : boardState.zoomFrameSize);

                clueMesh.drawRect(gl, scratchRect);

                scratchRect.left = boardState.zoomX + (boardState.zoomFlipX ? -boardState.zoomMarkOffsetX : boardState.zoomMarkOffsetX);
                scratchRect.right = scratchRect.left + (boardState.zoomFlipX ? -boardState.zoomMarkSize : boardState.zoomMarkSize);
                scratchRect.top = boardState.zoomY + (boardState.zoomFlipY ? -boardState.zoomMarkOffsetY : boardState.zoomMarkOffsetY);
                scratchRect.bottom = scratchRect.top + (boardState.zoomFlipY ? -boardState.zoomMarkSize : boardState.zoomMarkSize);

                (boardState.zoomMarkActive ? highlightTexture : errorTexture).drawRect(gl, scratchRect);
            }

            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            if (clearScreen || boardState.countValue > 0) {
                // The offset is in dp scaled by 1/1.5. At density 3, 80 becomes 160px. The bubble
                // is moved that far up and sideways, to the left unless mirrored.
                int nSize = (int) ((boardState.zoomVisible ? (clearScreen ? 60 : 40) : 80) / 1.5f * density);

                float x = boardState.zoomVisible ? boardState.zoomX : boardState.touchX;
                float y = boardState.zoomVisible ? boardState.zoomY : boardState.touchY;

                x += (boardState.mirrored ? nSize : -nSize);
                y -= nSize;

                // When clearing, only the zoom count is shown. Otherwise the count and total are
                // shown together.
                if (clearScreen)
                    drawProgressBar(gl, x, y, true, boardState.zoomCount, 0, false);
                else
                    drawProgressBar(gl, x, y, true, boardState.countValue, boardState.countTotal, true);
            } else {

                int nSize = (int) ((boardState.zoomVisible ? 70 : 110) / 1.5f * density);

                // Run lengths of 3 or less show no bubble. A row bubble and a column bubble can
                // both appear for the same cursor cell.
                if (boardState.rowRunLength > 3) {

                    setCellRect(boardState.cursorCell.column, boardState.cursorCell.row);
                    float x = scratchRect.centerX() - boardState.x + (boardState.mirrored ? nSize : -nSize);
                    float y = scratchRect.centerY() - boardState.y;
                    drawProgressBar(gl, x, y, false, boardState.rowRunLength, 0, true);
                }

                if (boardState.columnRunLength > 3) {
                    setCellRect(boardState.cursorCell.column, boardState.cursorCell.row);
                    float x = scratchRect.centerX() - boardState.x;
                    float y = scratchRect.centerY() - boardState.y - nSize;
                    drawProgressBar(gl, x, y, false, boardState.columnRunLength, 0, true);
                }
            }

            for (int y = 0; y < 2; y++) {
                GA.ClueRun run = boardState.clueRuns[y];
                if (run.shown || run.fadeTicks != 0) {
                    scratchRect.set(run.rect);
                    if (y == 0) {
                        scratchRect.top = scratchRect.top - pad;
                        if (boardState.mirrored && boardState.topShiftEnabled) {
                            scratchRect.top = scratchRect.top - boardState.topShift;
                        }
                    } else {
                        if (boardState.mirrored) {
                            scratchRect.right = scratchRect.right + pad;
                        } else {
                            scratchRect.left = scratchRect.left - pad;
                        }
                    }
                    int alpha = 255;
                    if (run.fadeTicks != 0) {
                        // fadeTicks must stay within 0..160 to keep alpha within 0..255. For a run
                        // being shown the alpha rises as the ticks fall, and for one being hidden
                        // it falls. At 40 ticks that gives 191 when shown and 63 when hidden.
                        float f = run.fadeTicks / 160f;
                        if (run.shown) {
                            f = 1 - f;
                        }
                        alpha = (int) (f * 255f);
                    }
                    int color = run.highlighted ? 0x40f8e080 : 0x88f8e080;
                    if (alpha != 255) {
                        color = Util.applyAlpha(color, alpha);
                    }
                    GlHelper.drawRoundRectStrokeGlow(gl, scratchRect, pad, color, density * 0.8f, 0x88807442);
                    GlHelper.ImageTexture texture;
                    if (y == 0) {
                        if (run.alternate) {
                            texture = arrowTexture2;
                            if (!texture.isLoaded()) {
                                texture.loadFromResource(gl, context, OtherBlocks.topClueAlt, true);
                            }
                        } else {
                            texture = arrowTexture;
                            if (!texture.isLoaded()) {
                                texture.loadFromResource(gl, context, OtherBlocks.topClue, true);
                            }
                        }
                    } else {
                        if (run.alternate) {
                            texture = drawCellBackground;
                            if (!texture.isLoaded()) {
                                texture.loadFromResource(gl, context, OtherBlocks.sideClueAlt, true);
                            }
                        } else {
                            texture = borders;
                            if (!texture.isLoaded()) {
                                texture.loadFromResource(gl, context, OtherBlocks.sideClue, true);
                            }
                        }
                    }

                    // The frame used the padded rect, while the image uses the unpadded run rect
                    // inset by 6dp.
                    scratchRect.set(run.rect);

                    scratchRect.inset(density * 6, density * 6);

                    // Swapping the edges lays the side image out right-to-left on a mirrored
                    // board.
                    if (y == 1 && boardState.mirrored) {
                        float left = scratchRect.left;
                        scratchRect.left = scratchRect.right;
                        scratchRect.right = left;
                    }

                    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    // The grey tint of 136 is scaled by the fade alpha, so under premultiplied
                    // blending the image fades together with its frame.
                    int tintLevel = alpha != 255 ? Util.scaleAlpha(136, alpha) : 136;
                    int tintColor = Util.grayColor(tintLevel);

                    texture.drawRectTinted(gl, scratchRect, tintColor);

                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                    // Only the shown, non-alternate side clue blinks.
                    if (boardState.clueBlinkStart != 0 && run.shown && !run.alternate && y == 1) {
                        if ((System.currentTimeMillis() - boardState.clueBlinkStart) % 1000 < 500)
                            GlHelper.drawRoundRectGlow(gl, run.rect, pad, density * 2, 0xffff4060);
                    }

                }

                if (run.orderShown || run.orderFadeTicks != 0) {

                    scratchRect.set(run.orderRect);
                    if (y == 0) {
                        scratchRect.top = scratchRect.top - pad;
                        if (boardState.mirrored && boardState.topShiftEnabled) {
                            scratchRect.top = scratchRect.top - boardState.topShift;
                        }
                    } else {
                        if (boardState.mirrored) {
                            scratchRect.right = scratchRect.right + pad;
                        } else {
                            scratchRect.left = scratchRect.left - pad;
                        }
                    }

                    int alpha = 255;

                    if (run.orderFadeTicks != 0) {
                        float f = run.orderFadeTicks / 160f;
                        if (run.orderShown) {
                            f = 1 - f;
                        }
                        alpha = (int) (f * 255f);
                    }

                    int color = run.orderHighlighted ? 0x40f8e080 : 0x88f8e080;
                    if (alpha != 255) {
                        color = Util.applyAlpha(color, alpha);
                    }

                    GlHelper.drawRoundRectStrokeGlow(gl, scratchRect, pad, color, density * 0.8f, 0x88807442);

                    scratchRect.set(run.orderRect);

                    scratchRect.inset(density * 6, density * 6);

                    GlHelper.ImageTexture texture;
                    if (y == 0) {

                        texture = bgTexture;
                        if (!texture.isLoaded()) {
                            texture.loadFromResource(gl, context, OtherBlocks.topOrder, true);
                        }

                        // Any direction other than 1 swaps top and bottom.
                        if (run.orderDirection != 1) {
                            float top = scratchRect.top;
                            scratchRect.top = scratchRect.bottom;
                            scratchRect.bottom = top;
                        }

                    } else {
                        texture = downTexture;
                        if (!texture.isLoaded()) {
                            texture.loadFromResource(gl, context, OtherBlocks.sideOrder, true);
                        }

                        // Two flips cancel out. Reversed order on an unmirrored board swaps the
                        // edges, and so does normal order on a mirrored board. Reversed order on a
                        // mirrored board leaves them as they are.
                        boolean flip = (run.orderDirection != 1) ^ boardState.mirrored;
                        if (flip) {
                            float left = scratchRect.left;
                            scratchRect.left = scratchRect.right;
                            scratchRect.right = left;
                        }
                    }

                    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    int tintLevel = alpha != 255 ? Util.scaleAlpha(136, alpha) : 136;
                    int tintColor = Util.grayColor(tintLevel);

                    texture.drawRectTinted(gl, scratchRect, tintColor);

                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
            }

            {

                // Dims everything drawn so far, across the whole view.
                if (boardState.dimmed) {
                    scratchRect.set(0, 0, viewWidth, viewHeight);
                    GlHelper.fillRect(gl, scratchRect, 0xa0000000);
                }

                // A negative badge number hides the badge. The badge is an 80×23dp box in the
                // bottom-right corner of the area.
                if (boardState.badgeNumber >= 0) {
                    scratchRect.bottom = boardState.areaHeight;
                    scratchRect.right = boardState.areaWidth;
                    scratchRect.top = scratchRect.bottom - 23 * density;
                    scratchRect.left = scratchRect.right - 80 * density;

                    GlHelper.strokeRoundRect(gl, scratchRect, density * 3, 0x80000000);

                    // The font is built once on first use at 21dp and then reused.
                    if (activeClue == null) {
                        activeClue = new GlHelper.DigitFont();
                        activeClue.build(gl, density * 21, game.numberTypeface, false, true);
                    }
                    activeClue.drawNumberWithFlag(gl, boardState.badgeNumber, (int) (boardState.areaWidth - density * 5), (int) (boardState.areaHeight - density * 3.5f), 1, 1, -1, true);
                }

            }
        }

        private void drawProgressBar(GL10 gl, float centerX, float centerY, boolean useMargins, int leftValue, int rightValue, boolean invertColors) {

            int radius = (int) (density * 23.333334f);
            float labelPadding = lineWidth * 0.2f;

            // extra half-width of the bubble when two numbers are shown
            float pairOffset = 0f;
            // shift of the slash so that both numbers fit
            float shift;
            if (rightValue > 0) {
                float leftNumberWidth = borderMeshB.measureNumber(leftValue, false);
                float rightNumberWidth = borderMeshB.measureNumber(rightValue, false);
                float pairGap = labelPadding * 2f * 1.1f;
                // The bubble widens only when both numbers plus the gap take more than 0.8 of its
                // diameter. With radius 70, numbers 60 and 60, and gap 22: (60 + 60 + 22) / 2 - 56
                // = 15, so each side grows by 15.
                float extraRadius = (leftNumberWidth + rightNumberWidth + pairGap) * 0.5f - radius * 0.8f;
                if (extraRadius > 0f) pairOffset = extraRadius;

                // Moves the slash toward the narrower number so both numbers fit. With widths 30
                // and 50 it shifts by 10, and the anchor moves 10 to the left.
                shift = (rightNumberWidth - leftNumberWidth) * 0.5f;
            } else {
                shift = 0f;
            }

            float x = centerX;
            float y = centerY;
            if (useMargins) {
                // keep the bubble inside the visible area
                float marginY = density * 2f + radius;
                float marginX = marginY + pairOffset;
                if (x < marginX) {
                    x = marginX;
                } else if (x > boardState.areaWidth - marginX) {
                    x = boardState.areaWidth - marginX;
                }
                if (y < marginY) {
                    y = marginY;
                } else if (y > boardState.areaHeight - marginY) {
                    y = boardState.areaHeight - marginY;
                }
            }

            float top = y - (float) radius;
            float bottom = y + (float) radius;
            float left = x - (float) radius - pairOffset;
            float right = x + (float) radius + pairOffset;

            scratchRect.top = top;
            scratchRect.bottom = bottom;
            scratchRect.left = left;
            scratchRect.right = right;

            int fillColor = invertColors ? 0xa0ffffff : 0xffffffff;

            GlHelper.drawRoundRectStrokeGlow(gl, scratchRect, (float) radius, fillColor, density * 0.5f, 0x60000000);

            float anchorX = x - shift;
            if (rightValue > 0) {
                float netLeft = anchorX - labelPadding;
                float netRight = anchorX + labelPadding;
                float stroke = lineWidth * 0.10f;
                float netTop = y + lineWidth * 0.45f;
                float netBottom = y - lineWidth * 0.45f;
                int netColor = 0xff181818;
                GlHelper.drawLine(gl, netLeft, netTop, netRight, netBottom, stroke, netColor);
            }

            int textColor = 0xff181818;

            if (rightValue > 0) {
                borderMeshB.drawNumber(gl, leftValue, anchorX - labelPadding * 1.1f, y, 1, 0, textColor);
                borderMeshB.drawNumber(gl, rightValue, anchorX + labelPadding * 1.1f, y, -1, 0, textColor);
            } else {
                borderMeshB.drawNumber(gl, leftValue, anchorX, y, 0, 0, textColor);
            }

        }

        private void drawGrid(GL10 gl, boolean vertical, int rangeStart, int rangeEnd,
                              int lineStartOffset, int lineEndOffset,
                              boolean markEveryFifth, boolean includeFirst, boolean includeLast,
                              int majorA, int majorB,
                              boolean roundCaps, boolean fadeMinor, int fadeValue) {
            if (!includeFirst) ++rangeStart;
            if (includeLast) ++rangeEnd;

            float dimension;
            if (roundCaps) {
                // With roundCaps the renderer's own cell size is used, otherwise the snapshot's.
                // The line widths are 5% of that size for minor lines and 8% for major lines.
                dimension = vertical ? cellHeight : cellWidth;
            } else {
                BoardSnapshot state = boardState;
                dimension = vertical ? state.cellHeight : state.cellWidth;
            }

            float minorWidth = dimension * 0.05f;
            float majorWidth = dimension * 0.08f;

            // Keeps the grid colour's RGB but forces alpha to 0xa0 for minor lines.
            int minorColor = boardState.gridColor & 0xffffff | 0xa0000000;

            for (int i = rangeStart; i < rangeEnd; i++) {
                if (vertical) {
                    setRect(lineStartOffset, i, lineEndOffset, i);
                } else {
                    setRect(i, lineStartOffset, i, lineEndOffset);
                }
                // Index 0 counts as major whenever every fifth line is marked, since 0 % 5 is 0.
                boolean isMajor = (i == majorA || i == majorB || (markEveryFifth && i % 5 == 0));
                // This local shadows the lineWidth field that drawProgressBar relies on.
                float lineWidth = isMajor ? majorWidth : minorWidth;
                float l = scratchRect.left;
                float r = scratchRect.right;
                // Only vertical lines can be widened. The line matching fadeValue grows by 0.08 ×
                // 0.49 of a cell on each side, about the width of a major line.
                if (fadeMinor && fadeValue == i && vertical) {
                    l -= cellWidth * 0.08f * 0.49f;
                    r += cellWidth * 0.08f * 0.49f;
                }

                arrows.addPill(gl, l, scratchRect.top, r, scratchRect.bottom, lineWidth, isMajor ? boardState.gridColor : minorColor);
            }
        }

    }

}
