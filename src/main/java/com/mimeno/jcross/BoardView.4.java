package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

/**
 * The volatile fields are read and written from more than one thread without locks.
 */
class BoardView implements GA.GameSurfaceCallbacks {
    private volatile int frame;
    private volatile int viewHeight;
    private volatile boolean isPaused;
    private volatile boolean isDragging;
    /**
     * -1 means no background image; loadBackground then loads nothing.
     */
    private volatile int activeCellIndex = -1;
    private volatile boolean frameQueued = false;
    Context context;
    private GA game;
    private GA.GameListener listener;
    private BoardRenderer renderer;

    /**
     * Sends every touch and generic motion event to listener, which must be set before the view
     * gets input.
     */
    private class TouchGLSurfaceView extends GLSurfaceView {

        public TouchGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            return BoardView.this.listener.onGenericMotion(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return BoardView.this.listener.onTouch(event);
        }
    }

    /**
     * Only the first count items are live; items may hold more.
     */
    static class Batch {
        int count;
        ArrayList items = new ArrayList<>();
    }

    static class Particle {
        float x;
        float y;
        float size;
        float rotation;
        float age;
        float spawnTime;
    }

    private class BoardRenderer implements GLSurfaceView.Renderer {
        private int cellCount;
        private Bitmap atlasBitmap;
        private Bitmap backgroundBitmap;
        private float baseScale;
        private boolean isSelected;
        private boolean hasMarks;
        private boolean hasOverlay;
        private Bitmap bitmap;
        private float cellWidth;
        private float cellHeight;
        int lastTextureState;
        private boolean dimmed;
        private boolean clipped;
        private int firstCol;
        private int firstRow;
        private int endCol;
        private int endRow;
        private float lineWidth;
        private final Object frameLock = new Object();
        private final Object bitmapLock = new Object();
        private GlGraphics.GlHelper.ScaledTexture backgroundTexture = new GlGraphics.GlHelper.ScaledTexture();
        private GlGraphics.GlHelper.ImageTexture cursorTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture clueMesh = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture cellMesh = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture errorTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture highlightTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture overlayTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture bgTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.ImageTexture downTexture = new GlGraphics.GlHelper.ImageTexture();
        private GlGraphics.GlHelper.DigitFont borderMeshA = new GlGraphics.GlHelper.DigitFont();
        private GlGraphics.GlHelper.DigitFont borderMeshB = new GlGraphics.GlHelper.DigitFont();
        private GlGraphics.GlHelper.DigitFont activeClue = null;
        private Marker[] slots = new Marker[3];
        private GlGraphics.GlHelper.QuadBatch spriteBatch = new GlGraphics.GlHelper.QuadBatch();
        private GlGraphics.GlHelper.TextureSprite tileSprites = new GlGraphics.GlHelper.TextureSprite();
        private ArrayList marks = new ArrayList<>();
        private int currentIndex = -1;
        private HashMap textureCache = new HashMap<>();
        volatile BoardSnapshot boardState = new BoardSnapshot();
        private RectF scratchRect = new RectF();
        private RectF clipRect = new RectF();
        /**
         * Read once when the renderer is built. game must be set first, and later changes to these
         * fields are not seen.
         */
        private float density = BoardView.this.game.densityScale;
        private boolean downsample = BoardView.this.game.lowResMode;

        private class Marker {
            private float targetSize;
            private float builtSize;
            GlGraphics.GlHelper.DigitFont buffer = new GlGraphics.GlHelper.DigitFont();
        }

        /**
         * Highlights a row or column strip, with mirrored picking the colour pair. Active strips
         * get an outline glow and a pointer; others get a gradient fading to transparent.
         */
        private void drawCellGlow(GL10 gl, RectF cell, boolean horizontal, boolean mirrored, boolean active) {
            float radius = boardState.cellSizePx * 0.2F;
            int fillColor;
            if (mirrored) {
                fillColor = -1996955520;
            } else {
                fillColor = -2140634881;
            }
            int outline;
            if (mirrored) {
                outline = -2004847550;
            } else {
                outline = -2009841537;
            }
            clipRect.set(cell);
            // Vertical strips start below the header unless the board is mirrored.
            if (!horizontal && boardState.hasHeader && !boardState.mirrored) {
                clipRect.top += boardState.headerHeight;
            }
            if (active) {
                GlGraphics.GlHelper.drawRoundRectStrokeGlow(gl, clipRect, radius, fillColor, density * 0.8F, outline);
                // The pointer area is at most three cells long, centred; e.g. cellSizePx 40 and
                // width 200 inset 40 per side to 120.
                float overflow = boardState.cellSizePx * 3.0F;
                if (horizontal) {
                    float extra = clipRect.width() - overflow;
                    if (extra > 0.0F) {
                        clipRect.inset(extra * 0.5F, 0.0F);
                    }
                } else {
                    float extra = clipRect.height() - overflow;
                    if (extra > 0.0F) {
                        clipRect.inset(0.0F, extra * 0.5F);
                    }
                }
                if (mirrored) {
                    drawArrow(gl, clipRect, -2011160544, horizontal, horizontal && boardState.mirrored);
                } else {
                    drawPointer(gl, clipRect, -2011160544, horizontal, horizontal && boardState.mirrored);
                }
            } else {
                // Gradient direction is 1 for horizontal, -1 when mirrored, and 0 for vertical
                // strips.
                int direction = 0;
                if (horizontal) {
                    if (boardState.mirrored) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }
                }
                int vertical = !horizontal ? 1 : 0;
                // fillColor & 0xffffff keeps the RGB with zero alpha as the gradient's end.
                GlGraphics.GlHelper.strokeGradientRoundRect(gl, clipRect, radius, fillColor, fillColor & 0xffffff,
                        direction, vertical, density * 27.0F, false);
                GlGraphics.GlHelper.drawProgressRoundRect(gl, clipRect, radius, density * 0.8F, outline,
                        outline & 0xffffff, direction, vertical, density * 27.0F);
            }
        }

        /**
         * Draws every particle batch whose spec has the given kind. particleBatches[i] pairs with
         * GA.effectSpecs[i], so effectSpecs must be at least as long.
         */
        private void drawParticles(GL10 gl, int kind) {
            float particleScale = boardState.particleScale;
            for (int i = 0; i < boardState.particleBatches.length; i++) {
                GA.EffectSpec spec = GA.effectSpecs[i];
                if (spec.kind != kind) {
                    continue;
                }
                Batch batch = boardState.particleBatches[i];
                if (batch.count == 0) {
                    continue;
                }
                GlGraphics.GlHelper.Texture texture = getCachedTexture(gl, spec.textureId);
                if (texture == null) {
                    continue;
                }
                // Blend mode and sprite batch are set up only at the first particle with nonzero
                // alpha, so fully faded batches issue no draw.
                boolean batchOpen = false;
                for (int particleIndex = 0; particleIndex < batch.count; particleIndex++) {
                    Particle particle = (Particle) batch.items.get(particleIndex);
                    float age = particle.age;
                    if (age > spec.lifetime) {
                        continue;
                    }
                    // phase falls from 1 as the particle ages; e.g. decay 0.5 at age 1 gives 0.5.
                    float phase = 1.0F - spec.decay * age;
                    int alpha;
                    if (spec.pulsing) {
                        if (phase > 1.0F) {
                            phase = 1.0F;
                        }
                        // Pulsing particles fade in over 0.2 after spawnTime: 0.1 in gives 127,
                        // and maxAlpha caps it.
                        if (age < particle.spawnTime + 0.2F) {
                            alpha = Util.clampInt((int) ((age - particle.spawnTime) * 5.0F * 255.0F), 0, spec.maxAlpha);
                        } else {
                            // After the fade-in, alpha is strength * 2 * phase, with phase capped
                            // at 1.
                            alpha = Util.clampInt((int) (spec.strength * (2.0F * phase)), 0, spec.maxAlpha);
                        }
                    } else {
                        // A triangle fade peaking at phase 0.5: phase 0.25 and 0.75 both give 0.5.
                        // A phase above 1 gives a negative fade that clamps to 0.
                        float fade = phase < 0.5F ? 2.0F * phase : 2.0F * (1.0F - phase);
                        alpha = Util.clampInt((int) (spec.strength * fade), 0, spec.maxAlpha);
                    }
                    if (alpha == 0) {
                        continue;
                    }
                    if (!batchOpen) {
                        batchOpen = true;
                        // Source factor ONE expects premultiplied colour. Additive specs add onto
                        // the frame instead of covering it.
                        gl.glBlendFunc(GL10.GL_ONE, spec.additive ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
                        spriteBatch.beginWithTexture(texture, true);
                    }
                    float spriteWidth;
                    float spriteHeight;
                    if (spec.spreadAnim) {
                        // While phase is below 0.25 the spread scales with phase * 4, then holds
                        // at full. E.g. phase 0.1 and spreadScale 2 give 1.8 × size. Height stays
                        // 25 scaled units.
                        spriteWidth = particle.size * ((phase < 0.25F ? phase * 4.0F : 1.0F) * spec.spreadScale + 1.0F) * particleScale;
                        spriteHeight = 25.0F * particleScale;
                    } else {
                        spriteWidth = particle.size * (phase * spec.spreadScale + 1.0F) * particleScale;
                        spriteHeight = spriteWidth;
                    }
                    // Degrees to radians.
                    float angle = particle.rotation * 0.01745329F;
                    spriteBatch.addRotatedQuad(gl, particle.x * particleScale, particle.y * particleScale,
                            spriteWidth, spriteHeight, angle, Util.replicateByte(alpha));
                }
                if (batchOpen) {
                    spriteBatch.end(gl);
                }
            }
            // Restores standard alpha blending for later drawing, whether or not any batch was
            // drawn.
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        /**
         * Crossfades from cell.previous to cell.solution; the two alphas always sum to 255.
         * Finished cells and blocked solutions draw the solution opaque with no fade.
         */
        private void drawCell(GL10 gl, BoardModel.Cell cell, int col, int row) {
            if (cell.animState == BoardModel.CellState.DONE || BoardModel.Cell.isBlocked(cell.solution)) {
                drawTile(gl, cell.solution, col, row, 255, 0.0F);
                return;
            }
            BoardModel.CellState state = cell.animState;
            float solutionInset = 0.0F;
            float previousInset;
            int previousAlpha;
            if (state == BoardModel.CellState.HINT) {
                // Oscillates with a 0.8 period: alpha is 0 at time 0 and 255 at 0.4.
                previousAlpha = Util.clampInt((int) ((0.5 - Math.cos(cell.animTime * 7.853981633974483) * 0.5) * 255.0), 0, 255);
                previousInset = 0.0F;
            } else if (state == BoardModel.CellState.LOCKED) {
                previousAlpha = 128;
                previousInset = 0.0F;
            } else if (state == BoardModel.CellState.MULTISOL) {
                // Blinks with an 800 ms period, shown for the first 400 ms of each; 160 when
                // previous is -1, otherwise 120.
                previousAlpha = System.currentTimeMillis() % 800L < 400L ? cell.previous == -1 ? 160 : 120 : 0;
                previousInset = 0.0F;
            } else if (boardState.legacyAlpha) {
                float animTime = cell.animTime;
                if (animTime > 0.3F) {
                    // After 0.3, OPEN_DELAY_HIDDEN holds previous at 255 and other states hold it
                    // at 128.
                    previousAlpha = cell.animState == BoardModel.CellState.OPEN_DELAY_HIDDEN ? 255 : 128;
                } else {
                    // Ramps 0 to 128 over 0.3; e.g. 0.15 gives 64.
                    previousAlpha = Util.clampInt((int) (animTime * 128.0F * 3.3333333F), 0, 128);
                }
                // Each tile shrinks per side by its faded share over 510. At previousAlpha 128 the
                // solution is inset about 25% and previous about 25%; at 0 the solution is full
                // size.
                solutionInset = 0.0019607844F * previousAlpha;
                previousInset = (255 - previousAlpha) * 0.0019607844F;
            } else {
                float animTime = cell.animTime;
                if (animTime > 0.3F) {
                    previousAlpha = 128;
                } else {
                    // Ramps 0 to 255 over 0.3, then drops to 128.
                    previousAlpha = Util.clampInt((int) (animTime * 255.0F * 3.3333333F), 0, 255);
                }
                previousInset = 0.0F;
            }
            // A blocked previous is not drawn; the solution still uses 255 - previousAlpha.
            if (!BoardModel.Cell.isBlocked(cell.previous)) {
                drawTile(gl, cell.previous, col, row, previousAlpha, previousInset);
            }
            drawTile(gl, cell.solution, col, row, 255 - previousAlpha, solutionInset);
        }

        /**
         * Draws one tile's sprite in its cell; arrow codes record marks instead. -1 draws only
         * when isSelected.
         */
        private void drawTile(GL10 gl, int tile, int col, int row, int alpha, float inset) {
            boolean selected = isSelected;
            if (tile == -1 && !selected) {
                return;
            }
            if (dimmed) {
                // Integer scaling; dimAlpha 128 on alpha 255 gives 128.
                alpha = boardState.dimAlpha * alpha / 255;
            }
            if (alpha == 0) {
                return;
            }
            int tint = -15198184;
            int frame;
            // Tiles 0 and -30 take palette[0] only when selected with a palette, defaultColor when
            // there is no palette, and the fixed tint otherwise.
            if (tile == 0) {
                if (boardState.hasPalette) {
                    if (selected) {
                        tint = boardState.palette[0];
                    }
                } else {
                    tint = boardState.defaultColor;
                }
                frame = 1;
            } else if (tile == -30) {
                if (boardState.hasPalette) {
                    if (selected) {
                        tint = boardState.palette[0];
                    }
                } else {
                    tint = boardState.defaultColor;
                }
                frame = 2;
            } else if (tile <= -33) {
                // Arrow tiles: each run of connected arrow pieces becomes one mark, drawn later
                for (int side = 0; side < 2; side++) {
                    boolean negative;
                    boolean vertical;
                    int arrow;
                    // Codes at or below -41 make a mark on each side. Side 0 runs in the positive
                    // direction and side 1 in the negative; isSideOpen picks horizontal or
                    // vertical for both.
                    if (tile <= -41) {
                        if (side == 0) {
                            if (BoardModel.Cell.isSideOpen(tile)) {
                                negative = false;
                                vertical = false;
                                arrow = -33;
                            } else {
                                negative = false;
                                vertical = true;
                                arrow = -37;
                            }
                        } else if (BoardModel.Cell.isSideOpen(tile)) {
                            negative = true;
                            vertical = false;
                            arrow = -35;
                        } else {
                            negative = true;
                            vertical = true;
                            arrow = -39;
                        }
                    } else {
                        if (side == 1) {
                            // Other codes make a single mark. Returning on side 1 ends drawTile,
                            // as nothing else follows the loop.
                            return;
                        }
                        // -35 maps to negative horizontal, -37 to positive vertical, -39 to
                        // negative vertical, and any other value to positive horizontal.
                        arrow = BoardModel.Cell.arrowType(tile);
                        if (arrow != -35) {
                            if (arrow == -37) {
                                negative = false;
                                vertical = true;
                            } else if (arrow != -39) {
                                negative = false;
                                vertical = false;
                            } else {
                                negative = true;
                                vertical = true;
                            }
                        } else {
                            negative = true;
                            vertical = false;
                        }
                    }
                    int rowStep;
                    int colStep;
                    if (vertical) {
                        rowStep = negative ? -1 : 1;
                        colStep = 0;
                    } else {
                        if (negative) {
                            colStep = -1;
                        } else {
                            colStep = 1;
                        }
                        rowStep = 0;
                    }
                    // The cell one step behind along the run, used to tell whether this cell
                    // starts it.
                    int prevCol = col - colStep;
                    int prevRow = row - rowStep;
                    boolean joined;
                    // The cell behind is on screen and already continues this run. Skip it here,
                    // since the walk from that earlier cell covers this one; each run yields one
                    // mark.
                    if (prevCol >= firstCol && prevCol < endCol && prevRow >= firstRow && prevRow < endRow) {
                        int neighbour = boardState.cellAt(prevCol, prevRow);
                        if (arrow == -33 && (neighbour == -34 || neighbour == -43 || neighbour == -44)
                                || arrow == -35 && (neighbour == -36 || neighbour == -42 || neighbour == -44)
                                || arrow == -37 && (neighbour == -38 || neighbour == -47 || neighbour == -48)
                                || arrow == -39 && (neighbour == -40 || neighbour == -46 || neighbour == -48)) {
                            continue;
                        }
                        joined = false;
                    } else if (prevCol >= 0 && prevCol < boardState.widthCells
                            && prevRow >= 0 && prevRow < boardState.heightCells) {
                        // The run comes in from an off-screen cell on the board. joined makes the
                        // drawn tail reach the cell edge instead of stopping short.
                        int neighbour = boardState.cellAt(prevCol, prevRow);
                        if (arrow == -33 && (neighbour == -34 || neighbour == -43 || neighbour == -44)
                                || arrow == -35 && (neighbour == -36 || neighbour == -42 || neighbour == -44)
                                || arrow == -37 && (neighbour == -38 || neighbour == -47 || neighbour == -48)
                                || arrow == -39 && (neighbour == -40 || neighbour == -46 || neighbour == -48)) {
                            joined = true;
                        } else {
                            joined = false;
                        }
                    } else {
                        joined = false;
                    }
                    int currentCol = col;
                    int currentRow = row;
                    int length = 0;
                    // Walk forward from this cell. A continuation piece adds a cell and keeps
                    // going, a head piece adds the last cell and stops, and anything else stops.
                    // length stays 0 when this tile starts no run, and then no mark is made.
                    while (true) {
                        int piece;
                        if (length == 0) {
                            piece = tile;
                        } else {
                            piece = boardState.cellAt(currentCol, currentRow);
                        }
                        if (arrow == -33 && (piece == -34 || piece == -43 || piece == -44)
                                || arrow == -35 && (piece == -36 || piece == -42 || piece == -44)
                                || arrow == -37 && (piece == -38 || piece == -47 || piece == -48)
                                || arrow == -39 && (piece == -40 || piece == -46 || piece == -48)) {
                            length++;
                            currentCol += colStep;
                            currentRow += rowStep;
                            // Walking stops at the board edge or one cell past the visible range,
                            // so a run crossing the screen edge is cut just outside it.
                            if (vertical ? negative ? currentRow >= 0 && currentRow >= firstRow - 1
                                    : currentRow < boardState.heightCells && currentRow <= endRow
                                    : negative ? currentCol >= 0 && currentCol >= firstCol - 1
                                    : currentCol < boardState.widthCells && currentCol <= endCol) {
                                continue;
                            }
                        } else if (arrow == -33 && (piece == -33 || piece == -41 || piece == -42)
                                || arrow == -35 && (piece == -35 || piece == -41 || piece == -43)
                                || arrow == -37 && (piece == -37 || piece == -45 || piece == -46)
                                || arrow == -39 && (piece == -39 || piece == -45 || piece == -47)) {
                            length++;
                        }
                        if (length > 0) {
                            GA.Mark mark;
                            // Marks are reused by index. cellCount counts those filled in this
                            // pass, and the list grows only when it runs out.
                            if (cellCount < marks.size()) {
                                mark = (GA.Mark) marks.get(cellCount);
                            } else {
                                mark = new GA.Mark();
                                marks.add(mark);
                            }
                            cellCount++;
                            mark.vertical = vertical;
                            mark.negative = negative;
                            mark.joined = joined;
                            mark.visible = true;
                            int last = length - 1;
                            // The mark sits on the last cell of the run; e.g. col 4, colStep -1,
                            // length 3 gives mark.col 2.
                            mark.col = col + colStep * last;
                            mark.row = row + rowStep * last;
                            mark.length = length;
                            // Keeps the RGB of the open or locked colour and puts the draw alpha
                            // in the top byte; alpha 128 puts 0x80 there.
                            mark.color = (negative ? boardState.lockedColor : boardState.openColor) & 0xffffff | alpha << 24;
                        }
                        break;
                    }
                }
                return;
            } else if (tile <= -24) {
                // Codes -32 to -24 map to frames 11 to 3; e.g. -24 gives 3, -25 gives 4.
                frame = -21 - tile;
                if (tile == -24) {
                    tint = boardState.openColor;
                } else if (tile == -25) {
                    tint = boardState.lockedColor;
                } else if (boardState.hasPalette) {
                    if (selected) {
                        tint = boardState.palette[0];
                    }
                } else {
                    tint = boardState.defaultColor;
                }
            } else if (tile <= -2) {
                if (boardState.hasPalette) {
                    // E.g. -2 uses palette index 1, -3 index 2; out of range falls back to 0.
                    int colorIndex = -1 - tile;
                    if (colorIndex >= boardState.palette.length) {
                        colorIndex = 0;
                    }
                    tint = boardState.palette[colorIndex];
                } else {
                    tint = boardState.defaultColor;
                }
                frame = 9;
            } else if (tile >= 1) {
                if (boardState.hasPalette) {
                    int colorIndex = tile >= boardState.palette.length ? 0 : tile;
                    tint = boardState.palette[colorIndex];
                } else {
                    tint = boardState.defaultColor;
                }
                frame = 0;
            } else {
                // Only -1 reaches here, and only when selected. palette[0] is read even without
                // hasPalette, so palette must hold at least one entry.
                if (tile != -1) {
                    return;
                }
                tint = boardState.palette[0];
                frame = 11;
            }
            setRawCellRect(col, row);
            if (inset > 0.0F) {
                scratchRect.inset(cellWidth * inset, cellHeight * inset);
            }
            // When clipped the colour is premultiplied by alpha. Otherwise alpha just replaces the
            // tint's top byte.
            int drawColor = clipped ? Util.premultiplyColor(tint, alpha) : alpha << 24 | 0xffffff & tint;
            tileSprites.drawFrameInRect(gl, frame, scratchRect, drawColor);
        }

        /**
         * Same crossfade, but only tile 0 draws, as frame 10 in the given tint.
         */
        private void drawCellPair(GL10 gl, BoardModel.Cell cell, int col, int row, int tint) {
            BoardModel.CellState state = cell.animState;
            if (state == BoardModel.CellState.DONE) {
                drawMarkerTile(gl, cell.solution, col, row, tint, 255);
            } else {
                int previousAlpha;
                if (state == BoardModel.CellState.LOCKED) {
                    previousAlpha = 128;
                } else {
                    float animTime = cell.animTime;
                    if (animTime > 0.3F) {
                        // Ramps to 255 over 0.3, then settles at 192, leaving the solution at 63.
                        previousAlpha = 192;
                    } else {
                        previousAlpha = Util.clampInt((int) (animTime * 255.0F * 3.3333333F), 0, 255);
                    }
                }
                drawMarkerTile(gl, cell.previous, col, row, tint, previousAlpha);
                drawMarkerTile(gl, cell.solution, col, row, tint, 255 - previousAlpha);
            }
        }

        private void drawMarkerTile(GL10 gl, int tile, int col, int row, int tint, int alpha) {
            // Reduces to tile 0 with nonzero alpha.
            if (tile != -1 && alpha != 0 && tile == 0) {
                setCellRect(col, row);
                int drawColor = clipped ? Util.premultiplyColor(tint, alpha) : alpha << 24 | 0xffffff & tint;
                tileSprites.drawFrameInRect(gl, 10, scratchRect, drawColor);
            }
        }

        /**
         * One texture per resource id, loaded on first request and returned from the cache
         * afterwards.
         */
        private GlGraphics.GlHelper.Texture getCachedTexture(GL10 gl, int resourceId) {
            GlGraphics.GlHelper.Texture texture = (GlGraphics.GlHelper.Texture) textureCache.get(resourceId);
            if (texture != null) {
                return texture;
            }
            GlGraphics.GlHelper.Texture created = new GlGraphics.GlHelper.Texture();
            created.loadFromResource(gl, BoardView.this.context, resourceId, true);
            textureCache.put(resourceId, created);
            return created;
        }

        /**
         * Every slot must be non-null here. builtSize 0 forces the next resizeSlot to rebuild.
         */
        private void resetSlots() {
            for (int i = 0; i < 3; i++) {
                slots[i].buffer.invalidateTexture();
                slots[i].builtSize = 0.0F;
            }
        }

        /**
         * A selection rect hides the line at the selected line's index: startIndex for across
         * lines, endIndex otherwise. Without one, the last line's index is hidden. Beyond that,
         * hideHints hides every line.
         */
        private boolean isLineVisible(BoardModel.LineRuns line, boolean acrossLine, int acrossIndex) {
            if (boardState.hasSelectionRect && boardState.selectedLine != null) {
                if (acrossIndex == (acrossLine ? boardState.selectedLine.startIndex : boardState.selectedLine.endIndex)) {
                    return false;
                }
            } else if (boardState.hasLastLine && acrossIndex == (acrossLine ? boardState.lastLine.startIndex : boardState.lastLine.endIndex)) {
                return false;
            }
            return !boardState.hideHints && line.visible;
        }

        /**
         * Optionally frees the old texture, then loads the image for activeCellIndex. -1 loads
         * nothing, leaving the texture released if asked.
         */
        private void loadBackground(GL10 gl, boolean releaseOld) {
            if (releaseOld) {
                backgroundTexture.release(gl);
            }
            if (BoardView.this.activeCellIndex == -1) {
                return;
            }
            int index = currentIndex = BoardView.this.activeCellIndex;
            float[] pulses = GA.pulseValues;
            // The index wraps over both arrays; e.g. index 7 with 5 names loads names[2].
            baseScale = pulses[index % pulses.length];
            String[] names = GA.imageNames;
            Bitmap bitmap = UApp.decodeBitmapOrDefault("img/" + names[currentIndex % names.length], false,
                    downsample ? 2 : 1);
            backgroundTexture.loadFromBitmap(gl, bitmap, false);
            // The bitmap is recycled right after upload and must not be used afterwards.
            bitmap.recycle();
        }

        public void loadTextures(GL10 gl) {
            // Only cellMesh is checked; the other two load together with it and are never retried
            // on their own.
            if (cellMesh.isLoaded()) {
                return;
            }
            cellMesh.loadFromResource(gl, BoardView.this.context, DrawableIds.cellTexture, true);
            errorTexture.loadFromResource(gl, BoardView.this.context, DrawableIds.errorTexture, true);
            highlightTexture.loadFromResource(gl, BoardView.this.context, DrawableIds.highlightTexture, true);
        }

        /**
         * The target is 80% of the smaller cell side, at least 1; e.g. 30 × 40 cells give 24.
         */
        public void resizeSlot(GL10 gl, int slotIndex) {
            Marker marker = slots[slotIndex];
            marker.targetSize = Math.min(cellWidth, cellHeight) * 0.8F;
            if (marker.targetSize < 1.0F) {
                marker.targetSize = 1.0F;
            }
            // Rebuild only when the size changed noticeably
            if (marker.builtSize == 0.0F
                    || Math.abs(marker.targetSize - marker.builtSize) >= (boardState.thickLines ? 2.2F : 1.1F)) {
                // The threshold is 1.1, or 2.2 with thick lines; builtSize 0 always rebuilds.
                marker.builtSize = marker.targetSize;
                marker.buffer.build(gl, marker.builtSize * BoardView.this.game.widthScale,
                        BoardView.this.game.heightScale, true, true);
            }
        }

        void drawMarkerArrow(GL10 gl, GA.Mark mark) {
            float cellLeft = mark.col * cellWidth;
            float cellTop = mark.row * cellHeight;
            if (mark.vertical) {
                float half = cellWidth * 0.5F;
                boolean negative = mark.negative;
                // The arrow strip is half a cell wide and offset by direction, so two opposite
                // arrows fit side by side. Positive spans 7.5% to 57.5% of the width with its line
                // at 32.5%; negative spans 42.5% to 92.5% with its line at 67.5%.
                float stripStart = cellLeft + (negative ? half - cellWidth * 0.075F : cellWidth * 0.075F);
                float lineStart = cellTop + cellHeight * 0.15F;
                float upperBase = 0.45F * cellHeight + cellTop;
                float lineEnd = 0.55F * cellHeight + cellTop;
                float lowerTip = cellHeight * 0.85F + cellTop;
                float wingStart = stripStart + 0.15F * half;
                float center = stripStart + 0.5F * half;
                float wingEnd = stripStart + 0.85F * half;
                // Line thickness is an eighth of the cell width.
                float thickness = half * 0.25F;
                if (negative) {
                    if (mark.visible) {
                        GlGraphics.GlHelper.drawTriangle(gl, center, lineStart, wingStart, upperBase, wingEnd, upperBase, mark.color);
                        lineStart = upperBase;
                    }
                    // Negative arrows point up from the head cell. The line runs down over length
                    // - 1 more cells, to 85% of the last cell, or to its bottom edge when joined.
                    lineEnd = (mark.joined ? cellTop + cellHeight : lowerTip) + cellHeight * (mark.length - 1);
                } else {
                    if (mark.visible) {
                        GlGraphics.GlHelper.drawTriangle(gl, center, lowerTip, wingStart, lineEnd, wingEnd, lineEnd, mark.color);
                    } else {
                        // Without a head the line runs on to where the tip would be.
                        lineEnd = lowerTip;
                    }
                    // Positive arrows point down and the line runs up over length - 1 cells. E.g.
                    // cellHeight 40, row 2, length 3, not joined: tip at 114, base at 102, line
                    // from 6 to 102.
                    lineStart = (!mark.joined ? lineStart : cellTop) - cellHeight * (mark.length - 1);
                }
                GlGraphics.GlHelper.drawLine(gl, center, lineStart, center, lineEnd, thickness, mark.color);
            } else {
                // Same layout with width and height swapped; negative points left, positive right.
                float half = cellHeight * 0.5F;
                boolean negative = mark.negative;
                float stripStart = cellTop + (negative ? half - cellHeight * 0.075F : cellHeight * 0.075F);
                float lineStart = cellLeft + cellWidth * 0.15F;
                float leftBase = 0.45F * cellWidth + cellLeft;
                float lineEnd = 0.55F * cellWidth + cellLeft;
                float rightTip = cellWidth * 0.85F + cellLeft;
                float wingStart = stripStart + 0.15F * half;
                float center = stripStart + 0.5F * half;
                float wingEnd = stripStart + 0.85F * half;
                float thickness = half * 0.25F;
                if (negative) {
                    if (mark.visible) {
                        GlGraphics.GlHelper.drawTriangle(gl, lineStart, center, leftBase, wingStart, leftBase, wingEnd, mark.color);
                        lineStart = leftBase;
                    }
                    lineEnd = (mark.joined ? cellLeft + cellWidth : rightTip) + cellWidth * (mark.length - 1);
                } else {
                    if (mark.visible) {
                        GlGraphics.GlHelper.drawTriangle(gl, rightTip, center, lineEnd, wingStart, lineEnd, wingEnd, mark.color);
                    } else {
                        lineEnd = rightTip;
                    }
                    lineStart = (!mark.joined ? lineStart : cellLeft) - cellWidth * (mark.length - 1);
                }
                GlGraphics.GlHelper.drawLine(gl, lineStart, center, lineEnd, center, thickness, mark.color);
            }
        }
    }
}
