package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CrosswordRenderer implements GLSurfaceView.Renderer {

	public final CrosswordView config;
	public final Object lock;

	public final Pen headerScroll;
	public final Pen boldTextTexture;
	public final GlBitmapTexture cellsTexture;
	public GlBitmapTexture backSheet;
	public final GlBitmapTexture bottomBounds;
	public final GlBitmapTexture bgTexture;
	public final GlBitmapTexture cursorTexture;
	public final GlBitmapTexture cursorNormalTexture;
	public final GlBitmapTexture borderPainter;
	public final GlBitmapTexture contentBounds;
	public final GlBitmapTexture barBounds;
	public final GlBitmapTexture lineTexture;
	public final GlBitmapTexture borderTexture;
	public final GlBitmapTexture alignBarTexture;
	public final GlBitmapTexture alignBarVertTexture;
	public final AnimatorPair boardPainter;
	public final AnimatorPair frameTimer;
	public final PenSlot[] cellRenderers;

	public final RectDrawer bufferHolder;
	public final Paint paint;
	public final PorterDuffColorFilter dimFilter;
	public final PorterDuffXfermode clearMode;
	public final PorterDuffXfermode dstOutMode;

	public int lastLayout;
    public float scaleFactor;

	public int cachedKey;
	public Bitmap bitmap;

	public int cachedSize;
	public boolean circleShape;
	public boolean forceDraw;
	public boolean isMarkedSymmetric;

	public int frameWidth;
	public boolean coloredCells;
	public int cachedMarkSize;
	public Pen activeScroll;

	public float animationProgress;

	public float cellWidth, cellHeight, offsetX, offsetY;
	public final RectF cellRect;
	public final RectF bitmapRect;
	public Bitmap pieceBitmap;
	public final HashMap cache;

	public int cachedBgId;
	public final Rect sourceRect;
	public Bitmap atlasBitmap;
	public volatile boolean isSurfaceReady;
	public final float density;

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		synchronized (config.surface.lock) {
			config.surfaceWidth = width;
			config.surfaceHeight = height;
		}
		if (width > 0 && height > 0) {
			config.refreshSurface();
			try {
				// An interrupt is ignored; the GL thread just returns up to 50 ms later.
				Thread.sleep(50);
			} catch (InterruptedException ignored) {}
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		FloatBuffer vertexBuffer = GlShapeRenderer.vertexBuffer;
        String sExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// Only the full NPOT extensions allow wrapping; the limited ones allow NPOT sizes alone.
		GlShapeRenderer.npotWrapTextures = sExtensions.contains("GL_OES_texture_npot") || sExtensions.contains("GL_ARB_texture_non_power_of_two");
		GlShapeRenderer.npotTextures = GlShapeRenderer.npotWrapTextures || sExtensions.contains("GL_APPLE_texture_2D_limited_npot") || sExtensions.contains("GL_IMG_texture_npot");
        int[] maxSize = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		// Caps the cell strip width in updateCellBitmap.
		GlShapeRenderer.reserved = maxSize[0];
		gl.glShadeModel(GL10.GL_SMOOTH);
        /* Black Background */
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glDisable(GL10.GL_CULL_FACE);
		// A new GL context drops all old texture names, so ids are zeroed without deleting them.
		bufferHolder.vertexIndices[0] = 0;
		// Zero forces updateCellBitmap to rebuild the strip.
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
		if (backSheet != null) {
			backSheet.invalidate();
			backSheet = null;
			// Makes updateOverlayTexture upload the overlay again.
			isSurfaceReady = false;
		}
		{
			final PenSlot[] b = this.cellRenderers;
			// Assumes at least three slots; offsetY 0 forces updateCellTexture to rebuild each
			// slot.
			for (int i = 0; i < 3; ++i) {
				PenSlot bi = b[i];
				bi.target.textureIds[0] = 0;
				bi.offsetY = 0;
			}
		}
		headerScroll.textureIds[0] = 0;
		this.cachedMarkSize = 0;
		boldTextTexture.textureIds[0] = 0;
		// 25 dp in pixels; for example, density 2 gives 50.
		animationProgress = density * 25;
		boldTextTexture.configure(gl, animationProgress, Typeface.DEFAULT_BOLD, false);
		activeScroll = null;
		// No release, since the old texture died with the old context.
		loadPuzzleTexture(gl, false);

		final AnimatorPair timerBg = this.frameTimer;
		final Bitmap bitmap = BitmapFactory.decodeResource(this.config.context.getResources(), R.drawable.rice_paper);
		if (bitmap != null) {
			timerBg.load(gl, bitmap);
			bitmap.recycle();
		}
		this.cache.clear();
	}

	public volatile BoardSnapshot board;

	/**
	 * The row or column at originPoint is skipped while the title shows; otherwise the one at
	 * gridPoint is skipped while animating.
	 */
	public final boolean isCellDrawable(Cell cell, boolean horizontal, int index) {
		if (board.showTitle) {
			if (index == (horizontal ? board.originPoint.x : board.originPoint.y)) return false;
		} else if (board.isAnimating && index == (horizontal ? board.gridPoint.x : board.gridPoint.y))
			return false;
		return !board.isFilled && cell.drawable;
	}

	public final void loadPuzzleTexture(GL10 gl, boolean release) {
		if (release) {
			final int[] boardTexture = (int[]) this.boardPainter.textureIds;
			if (boardTexture[0] != 0) {
				gl.glDeleteTextures(1, boardTexture, 0);
				boardTexture[0] = 0;
			}
		}
		// -1 means no board image. Other indices wrap around each array by its own length.
		if (this.config.textureIndex == -1) return;
		this.lastLayout = this.config.textureIndex;
		this.scaleFactor = GA.backgroundScales[lastLayout % GA.backgroundScales.length];
		final Bitmap bitmap = UApp.loadAssetBitmap("img/" + GA.backgroundFiles[lastLayout % GA.backgroundFiles.length], false, 1);
		boardPainter.load(gl, bitmap);
		bitmap.recycle();
	}

	/**
	 * Arguments are in cells and may be fractional; for example, offsetX 10, cellWidth 20 and
	 * xLeft 1.5 give left 40.
	 */
	public final void setRectBounds(float xLeft, float yTop, float xRight, float yBottom) {
		this.cellRect.left = this.offsetX + (xLeft * this.cellWidth);
		this.cellRect.top = this.offsetY + (yTop * this.cellHeight);
		this.cellRect.right = this.offsetX + (xRight * this.cellWidth);
		this.cellRect.bottom = this.offsetY + (yBottom * this.cellHeight);
	}

	public final void setCellBounds(int x, int y) {
		this.cellRect.left = offsetX + (x * cellWidth);
		this.cellRect.top = offsetY + (y * cellHeight);
		this.cellRect.right = this.cellRect.left + cellWidth;
		this.cellRect.bottom = this.cellRect.top + cellHeight;
	}

	public final void updateCellBitmap(GL10 gl) {
		final BoardSnapshot config = this.board;
		// Rebuild only on a real size change or a style flag change. The size tolerance is 20 px
		// with marks, otherwise 0.95 px when either size is under 16 and 1.95 px above. For
		// example, cached 30 and new 31.5 keeps the strip.
		if (this.cachedSize == 0
				|| !(Math.abs(config.cellSizeX - this.cachedSize) < (config.hasMarks ? 20
				: Math.min(config.cellSizeX, this.cachedSize) < 16 ? 0.95f : 1.95f))
				|| coloredCells != board.isCircled || circleShape != board.hasDigits
				|| forceDraw != board.isSymmetric || isMarkedSymmetric != (config.isSymmetric && config.cellMarked[0])
				|| frameWidth != this.board.viewHeightPx || cachedBgId != board.dpiScale) {

			this.circleShape = this.board.hasDigits;
			this.forceDraw = this.board.isSymmetric;
			this.isMarkedSymmetric = this.board.isSymmetric && this.board.cellMarked[0];
			this.frameWidth = this.board.viewHeightPx;
			coloredCells = board.isCircled;

			// One tile per cell-sized slot, laid side by side.
			final int drawSide = this.forceDraw ? 12 : 11;
			final int borderSize = Math.max((int) this.board.cellSizeX, 1);
			int crossSize = this.cachedSize = borderSize;
			int cursorSize = Math.max((int) this.board.cellSizeY, 1);

			int fullWidth = GlShapeRenderer.roundUpToPowerOfTwo(borderSize * drawSide, false, false);
			int fullHeight = GlShapeRenderer.roundUpToPowerOfTwo(cursorSize, false, false);

			// Shrink the tiles when the strip is wider than the largest texture allowed
			if (GlShapeRenderer.reserved > 0 && fullWidth > GlShapeRenderer.reserved) {
				fullWidth = GlShapeRenderer.reserved;
				fullHeight = GlShapeRenderer.roundUpToPowerOfTwo(crossSize = fullWidth / drawSide, false, false);
				cursorSize = crossSize;
			}

			// Zero only when coloured cells use a block bitmap for this dpiScale. The translucent
			// backdrop then starts at tile 0 instead of tile 1, and with 11 tiles and snapBtn 1 no
			// backdrop is drawn.
			final int snapBtn = coloredCells && GA.blockEnabled[this.board.dpiScale] ? 0 : 1;

			final Bitmap bitmap = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);

			final float lineWeight = crossSize * 0.08f;
			final float ringRadius = crossSize * 0.32f;
			final float topLift = crossSize * 0.15f;
			final float basePad = lineWeight * 0.5f + topLift;

			this.paint.setStrokeWidth(lineWeight);
			// Round caps only once strokes reach 4 px.
			this.paint.setStrokeCap(lineWeight >= 4 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);

			// Tiles are drawn side by side, one cell wide each
			if (snapBtn < (this.forceDraw ? 3 : 1)) {
				this.paint.setColor(0x80ffffff);
				canvas.drawRect(snapBtn * crossSize, 0, (this.forceDraw ? 3 : 1) * crossSize, cursorSize, this.paint);
				if (this.forceDraw) canvas.drawRect(5 * crossSize, 0, 9 * crossSize, cursorSize, this.paint);
			}
			this.paint.setColor(0xffffffff);
			if (this.board.dpiScale > 0) {
				// Compares against the previous dpiScale, so cachedBgId must be assigned only
				// after this check.
				if (pieceBitmap == null || cachedBgId != board.dpiScale) {
					if (pieceBitmap != null) pieceBitmap.recycle();
					pieceBitmap = GA.decodeBlockBitmap(this.config.context, this.board.dpiScale);
				}
				this.bitmapRect.top = this.bitmapRect.left = 0;
				this.bitmapRect.bottom = cursorSize;
				this.bitmapRect.right = crossSize;
				canvas.drawBitmap(pieceBitmap, null, bitmapRect, this.paint);
			} else {
				canvas.drawRect(lineWeight, lineWeight, crossSize - lineWeight, cursorSize - lineWeight, this.paint);
			} cachedBgId = this.board.dpiScale;
			// Tile 1 follows. With forceDraw, the inset squares below fill tiles 1, 2, 5, 6, 7 and
			// 8 relative to the strip start.
			canvas.translate(crossSize, 0);
			if (this.forceDraw) {
				canvas.drawRect(lineWeight, lineWeight, crossSize - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize, lineWeight, crossSize * 2 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 4, lineWeight, crossSize * 5 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 5, lineWeight, crossSize * 6 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 6, lineWeight, crossSize * 7 - lineWeight, cursorSize - lineWeight, this.paint);
				canvas.drawRect(lineWeight + crossSize * 7, lineWeight, crossSize * 8 - lineWeight, cursorSize - lineWeight, this.paint);
				final boolean isActive = this.isMarkedSymmetric;
				// The tile 1 mark then either cuts through the square or is drawn dark grey on it.
				if (isActive) this.paint.setXfermode(this.clearMode);
				else this.paint.setColor(0xff181818);
			}
			if (this.circleShape) canvas.drawCircle(crossSize * 0.5f, cursorSize * 0.5f, topLift, this.paint);
			else {
				canvas.drawLine(basePad, basePad, crossSize - basePad, cursorSize - basePad, this.paint);
				canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			}
			canvas.translate(crossSize, 0);
			canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			canvas.translate(crossSize, 0);
			// Decoded once at its own pixel size. The atlas is read as square cells of its height:
			// two cells go to tiles 3-4 and four cells go to tiles 5-8.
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
			final int sparkSize = this.atlasBitmap.getHeight();
			this.sourceRect.top = 0;
			this.sourceRect.left = 0;
			this.sourceRect.bottom = sparkSize;
			this.sourceRect.right = sparkSize * 2;
			this.bitmapRect.top = 0;
			this.bitmapRect.left = 0;
			this.bitmapRect.bottom = cursorSize;
			this.bitmapRect.right = crossSize * 2;

			// The clear mode set for tile 1 would otherwise erase the atlas tiles.
			if (this.forceDraw && this.isMarkedSymmetric) this.paint.setXfermode(null);
			canvas.drawBitmap(this.atlasBitmap, this.sourceRect, this.bitmapRect, this.paint);
			this.sourceRect.left = this.sourceRect.right;
			this.sourceRect.right = sparkSize * 6;
			this.bitmapRect.left = this.bitmapRect.right;
			this.bitmapRect.right = crossSize * 6;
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
			// Moves by six tiles, from tile 3 to tile 9.
			canvas.translate(bitmapRect.right, 0);

			this.paint.setColor(0xff404040);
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
			// Mode 2 draws one thicker diagonal, mode 0 draws both diagonals, and any other value
			// draws one diagonal.
			if (this.frameWidth == 2) {
				this.paint.setStrokeWidth(crossSize * 0.125f);
				canvas.drawLine(basePad, crossSize - 2 * basePad, crossSize - basePad, 2 * basePad, this.paint);
			} else {
				if (this.frameWidth == 0) canvas.drawLine(basePad, basePad, crossSize - basePad, cursorSize - basePad, this.paint);
				canvas.drawLine(basePad, cursorSize - basePad, crossSize - basePad, basePad, this.paint);
			}
			// Tile 11 only exists in the 12-tile layout.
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
			// The old strip is deleted before its id array is reused for the upload.
			if (oldTexture[0] != 0) {
				gl.glDeleteTextures(1, oldTexture, 0);
				oldTexture[0] = 0;
			}

			// Tile count and tile size are stored together with the padded texture size, because
			// the tiles do not fill the whole texture.
			holder.tileCount = drawSide;
			holder.tileWidth = crossSize;
			holder.tileHeight = cursorSize;
			holder.textureWidth = bitmap.getWidth();
			holder.textureHeight = bitmap.getHeight();
			GlShapeRenderer.loadTexture(gl, oldTexture, bitmap, true, false);
		}
	}

	public final void updateOverlayTexture(GL10 gl) {
		// Runs once until onSurfaceCreated clears the flag; a null overlay drops the texture and
		// still counts as done.
		if (isSurfaceReady) return;
		synchronized (config.activity.lock) {
			final Bitmap overlay = config.activity.backgroundBitmap;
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
				if (backSheet == null) {
					this.backSheet = new GlBitmapTexture();
				} backSheet.uploadBitmap(gl, overlay, true);
			} isSurfaceReady = true;
		}
	}

	public final void updatePixelTexture(GL10 gl) {
		synchronized (this.lock) {
			// True when cachedKey already equals gameTypeId; only then are the pixels left as they
			// are. One pixel per cell, rows wide and boardHeightCells high.
			final boolean isGameBitmapChanged = this.cachedKey == this.board.gameTypeId;
			if (!isGameBitmapChanged) {
				if (this.bitmap == null || this.bitmap.getWidth() != this.board.rows || this.bitmap.getHeight() != this.board.boardHeightCells) {
					{
						final Bitmap bitmap = this.bitmap;
						if (bitmap != null) bitmap.recycle();
					} this.bitmap = Bitmap.createBitmap(
							this.board.rows, this.board.boardHeightCells,
							Bitmap.Config.ARGB_8888
					);
				}
				final int[] verticalWordMap = this.board.wordEnds != null
						? this.board.wordEnds : this.board.wordStarts;
				for (int j = 0; j < this.board.boardHeightCells; ++j) {
					for (int i = 0; i < this.board.rows; ++i) {
						// With isGridLocked the cell array is read transposed and flipped
						// vertically; for example, with gridStride 10, pixel (2, 0) reads cell 29
						// instead of cell 2.
						final CardState cell = this.board.cells[
								this.board.isGridLocked
										? i * this.board.gridStride + (this.board.gridStride - j - 1)
										: j * this.board.gridStride + i
								];
						if (this.board.isCircled) {
							// States 0 and below use colour table entry 0.
							this.bitmap.setPixel(i, j, cell.currentState >= 1
									? verticalWordMap[cell.currentState]
									: verticalWordMap[0]
							);
						} else {
							// Only state 1 is visible; other states stay transparent.
							this.bitmap.setPixel(i, j, cell.currentState == 1 ? 0xffffffff : 0x00000000);
						}
					}
				}
			}
			// Also uploads when the texture was dropped, even if the pixels are current. A
			// same-size texture is updated in place.
			if (!isGameBitmapChanged || !this.cellsTexture.isLoaded()) {
				if (this.cellsTexture.isLoaded() && this.cellsTexture.width == this.board.rows && this.cellsTexture.height == this.board.boardHeightCells) {
					final GlBitmapTexture t = this.cellsTexture;
					final Bitmap bitmap = this.bitmap;
					if (t.isLoaded()) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, ((int[]) t.textureId)[0]);
						GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
					}
				} else this.cellsTexture.uploadBitmap(gl, this.bitmap, false);
				// Set only after the upload, so an unchanged key with no texture still uploads.
				this.cachedKey = this.board.gameTypeId;
			}
		}
	}

	public final void updateMarkerTexture(GL10 gl) {
		// Reconfigures only on first use or when the note size moves by more than 1.1 px.
		if (this.cachedMarkSize != 0 && !(Math.abs(this.board.noteFontSize - this.cachedMarkSize) > 1.1f)) return;
		final int sa = this.cachedMarkSize = Math.max((int) this.board.noteFontSize, 1);
		this.headerScroll.configure(gl, sa, this.config.activity.cachedTypeface, true);
	}

	public final void updateCellTexture(GL10 gl, int i) {
		final PenSlot b = this.cellRenderers[i];
		// The glyph size is 80% of the smaller cell side, and at least 1; for example, a 40 x 50
		// cell gives 32.
		float sizeValue = Math.min(this.cellWidth, this.cellHeight) * 0.8f;
		b.offsetX = sizeValue;
		if (sizeValue < 1) {
			b.offsetX = 1;
			sizeValue = 1;
		}
		// offsetY holds the size last configured; rebuild after a change of 1.1 px, or 2.2 px with
		// marks.
		if (b.offsetY != 0 && !(Math.abs(sizeValue - b.offsetY) >= (this.board.hasMarks ?
				2.2f : 1.1f))) return;
		b.target.configure(gl, (b.offsetY = b.offsetX) * this.config.activity.zoomScale, this.config.activity.boldFont, true);
	}
}
