package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.gfx.GlHelper;
import app.gfx.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

class BoardView implements GA.GameSurfaceCallbacks {

	static class Particle {
		float top;
		float left;
		float right;
		float bottom;
		float alpha;
		float age;
	}

	private volatile int viewWidth;
	private volatile int viewHeight;
	private volatile int frame;
	private volatile boolean isDragging;
	private volatile boolean isPaused;
	private volatile int activeCellIndex = -1;
	private volatile boolean frameQueued = false;

	// posts a render request and schedules the next one while animations are running
	private Runnable renderTask = new Runnable() {
		@Override
		public void run() {
			// The renderer is cleared by release(), so a task posted before that returns here
			// without touching GL state.
			if (renderer == null)
				return;
			// Collapses several scheduleRender() calls made before this task runs into one render
			// request; scheduleRender() clears the flag before every post.
			if (frameQueued)
				return;
			frameQueued = true;
			int animationFlags;
			// Animation state is stepped under frameLock so it does not interleave with other
			// holders of the same lock.
			synchronized (renderer.frameLock) {
				animationFlags = renderer.nextState.stepAnimations();
			}
			renderer.frameDirty = true;
			renderer.boardDirty = true;
			view.requestRender();
			// The lowest set bit picks the tick rate: bit 1 gives 16 ms, bit 2 gives 24 ms, bit 4
			// gives 166 ms. Removing first keeps at most one tick pending. When no bit is set, no
			// tick is posted and rendering stops until the next scheduleRender().
			if (animationFlags != 0) {
				if ((animationFlags & 1) != 0) {
					handler.removeCallbacks(animationTick);
					handler.postDelayed(animationTick, 16L);
				} else if ((animationFlags & 2) != 0) {
					handler.removeCallbacks(animationTick);
					handler.postDelayed(animationTick, 24L);
				} else if ((animationFlags & 4) != 0) {
					handler.removeCallbacks(animationTick);
					handler.postDelayed(animationTick, 166L);
				}
			}
		}
	};

	private Runnable animationTick = new Runnable() {
		@Override
		public void run() {
			scheduleRender();
		}
	};

	Context context;
	private GA game;
	private GA.GameListener listener;
	private Handler handler;
	private TouchGLSurfaceView view;
	private BoardRenderer renderer;

	BoardView(BaseAdActivity activity, GA game, GA.GameListener listener) {
		Logger.log("create openGL render");
		context = activity;
		this.game = game;
		this.listener = listener;

		handler = new Handler();

		view = new TouchGLSurfaceView(activity);
		renderer = new BoardRenderer();
		// GLSurfaceView requires the config chooser to be set before setRenderer(), and the render
		// mode only after it, so these three calls must keep this order.
		view.setEGLConfigChooser(new EglConfigChooser(false));

		view.setRenderer(renderer);

		// and explicitly indicating we only update the display when we change the image
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void clearPause() {
		isPaused = false;
		scheduleRender();
	}

	@Override
	public void endDrag() {
		isDragging = false;
		scheduleRender();
	}

	@Override
	public void onAttach() {}

	@Override
	public void nextFrame() {
		frame++;
	}

	@Override
	public void onDetach() {}

	@Override
	public void scheduleRender() {
		frameQueued = false;
		handler.post(renderTask);
	}

	@Override
	public void setActiveCell(int index) {
		activeCellIndex = index;
		scheduleRender();
	}

	@Override
	public void refresh() {
		scheduleRender();
	}

	@Override
	public void onLayoutChanged() {}

	@Override
	public void onPause() {
		view.onPause();
	}

	@Override
	public void onResume() {
		// After release() the renderer is null, so the surface is not resumed.
		if (renderer != null)
			view.onResume();
	}

	@Override
	public void release() {
		Logger.log("release openGL render");
		BoardRenderer current = renderer;
		// Recycling happens under bitmapLock inside releaseBoard(), so uploadBoard() never reads a
		// recycled bitmap. Clearing the field turns later renderTask runs into no-ops.
		if (current != null) {
			current.releaseBoard();
			renderer = null;
		}
	}

	@Override
	public int getHeight() {
		return viewHeight;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public int getWidth() {
		return viewWidth;
	}

	private class TouchGLSurfaceView extends GLSurfaceView {
		public TouchGLSurfaceView(Context context) {
			super(context);
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event) {
			return listener.handleGenericMotion(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return listener.handleTouch(event);
		}
	}

	private class BoardRenderer implements GLSurfaceView.Renderer {

		private class Marker {
			private float offsetX;
			private float bottom;
			GlHelper.DigitFont buffer = new GlHelper.DigitFont();
		}

		private int cellCount;
		private Bitmap atlasBitmap;
		private Bitmap backgroundBitmap;
		private float baseSize;
		private int cachedWidth;
		private int cachedHeight;
		private boolean roundCells;
		private boolean wideMode;
		private boolean isSelected;
		private boolean hasMarks;
		private int markStyle;
		private int labelId;
		private volatile boolean boardDirty;
		private volatile boolean frameDirty;
		private int boardVersion;
		private volatile boolean fontLoaded;
		private volatile boolean boardLoaded;
		private Bitmap bitmap;
		private float offsetX;
		private float offsetY;
		private GlHelper.ImageTexture fontTexture;
		private float cellWidth;
		private float cellHeight;
		int frame;
		private boolean cursorOff;
		private boolean pendingRelayout;
		private int scissorLeft;
		private int scissorTop;
		private int scissorRight;
		private int scissorBottom;
		private float positionX;
		private final Object frameLock = new Object();
		private final Object bitmapLock = new Object();
		private GlHelper.ScaledTexture edgeMesh = new GlHelper.ScaledTexture();
		private GlHelper.ScaledTexture borderTexture = new GlHelper.ScaledTexture();
		private GlHelper.ImageTexture borderTexture2 = new GlHelper.ImageTexture();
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
		private GlHelper.DigitFont borderMeshA = new GlHelper.DigitFont();
		private GlHelper.DigitFont borderMeshB = new GlHelper.DigitFont();
		private GlHelper.DigitFont activeClue = null;
		private Marker slots[] = new Marker[3];
		private GlHelper.QuadBatch cursor = new GlHelper.QuadBatch();
		private GlHelper.TextureSprite loadBackground = new GlHelper.TextureSprite();
		private GlHelper.ColorQuadBatch gridBatch = new GlHelper.ColorQuadBatch();
		private GlHelper.IndexedBatch arrows = new GlHelper.IndexedBatch();
		private ArrayList pending = new ArrayList();
		private Paint paint = new Paint();
		private PorterDuffColorFilter darkFilter = new PorterDuffColorFilter(0xFF181818, PorterDuff.Mode.MULTIPLY);
		private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		private int currentIndex = -1;
		private HashMap textureCache = new HashMap();
		volatile BoardSnapshot boardState = new BoardSnapshot();
		volatile BoardSnapshot nextState = new BoardSnapshot();
		private RectF scratchRect = new RectF();
		private RectF clipRect = new RectF();
		private RectF clipRectA = new RectF();
		private RectF clipRectB = new RectF();
		private Rect srcRect = new Rect();
		private RectF innerRect = new RectF();
		private RectF outerRect = new RectF();
		private float density;
		private boolean downsample;

		BoardRenderer() {
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			for(int k=0; k < slots.length; k++)
				slots[k] = new Marker();
			density = game.uiScale;
			downsample = game.smoothTiles;
		}

		private void releaseBoard() {
			synchronized(bitmapLock) {
				if(bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}

		private void resetViewport() {
			// Puts the origin at 0,0 with one unit equal to one grid tile, so setRect and
			// setCellRect take cell indices.
			setViewport(0, 0, boardState.gridWidth, boardState.gridHeight);
		}

		private void setRect(float x0, float y0, float x1, float y1) {
			scratchRect.set(offsetX + x0 * cellWidth, offsetY + y0 * cellHeight, offsetX + x1 * cellWidth, offsetY + y1 * cellHeight);
		}

		private void setCellRect(int x0, int y0) {
			float x1 = offsetX + x0 * cellWidth;
			float y1 = offsetY + y0 * cellHeight;
			scratchRect.set(x1, y1, x1 + cellWidth, y1 + cellHeight);
		}

		private void setViewport(float left, float top, float width, float height) {
			offsetX = left;
			offsetY = top;
			cellWidth = width;
			cellHeight = height;
		}

		private void setRawCellRect(int x0, int y0) {
			float x1 = x0 * cellWidth;
			float y1 = y0 * cellHeight;
			scratchRect.set(x1, y1, x1 + cellWidth, y1 + cellHeight);
		}

		private void buildAtlas(GL10 gl) {
			// A cachedWidth of 0 forces the first build. Small width changes reuse the atlas.
			// Sparse boards tolerate under 20 px. If either width is under 16, any whole-pixel
			// change rebuilds (0.95). Otherwise a 1 px change is tolerated (1.95). For example, 40
			// to 41 reuses, while 10 to 11 rebuilds.
			if(cachedWidth != 0
					&& Math.abs(boardState.gridWidth - cachedWidth) < (boardState.sparse ? 20 : Math.min(boardState.gridWidth, cachedWidth) < 16 ? .95f : 1.95f)
					&& hasMarks == boardState.showHints
					&& roundCells == boardState.circularCells
					&& wideMode == boardState.wide
					&& isSelected == (boardState.wide && boardState.selectedFlags[0])
					&& markStyle == boardState.markStyle
					&& labelId == boardState.labelId)
				return;

			// building texture atlas
			roundCells = boardState.circularCells;
			wideMode = boardState.wide;
			isSelected = boardState.wide && boardState.selectedFlags[0];
			markStyle = boardState.markStyle;
			hasMarks = boardState.showHints;
			// The atlas is a single row of square tiles, each gridWidth wide: 11 tiles, or 12 in
			// wide mode.
			int tileCount = wideMode ? 12 : 11;

			int gridWidth = Math.max((int)boardState.gridWidth, 1);
			int gridHeight = Math.max((int)boardState.gridHeight, 1);

			cachedWidth = gridWidth;
			int bitmapWidth = GlHelper.adjustTextureSize(gridWidth * tileCount, false, false);
			int bitmapHeight = GlHelper.adjustTextureSize(gridHeight, false, false);

			int maxTextureSize = GlHelper.getMaxTextureSize();
			// Tiles are shrunk and made square so the whole row fits in one texture. For example,
			// a maximum of 2048 with 12 tiles gives 170 px tiles, using 2040 px.
			if(maxTextureSize > 0 && bitmapWidth > maxTextureSize) {
				// shrink the tiles so that the whole atlas fits into one texture
				gridHeight = maxTextureSize / tileCount;
				bitmapHeight = GlHelper.adjustTextureSize(gridHeight, false, false);
				bitmapWidth = maxTextureSize;
				gridWidth = gridHeight;
			}

			Bitmap atlas = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(atlas);

			// Stroke and shape sizes scale with the tile. For a 100 px tile: w=8, h=32, r=15, and
			// dw=19, which insets the diagonal lines.
			float w = gridWidth * 0.08f;
			float h = gridWidth * 0.32f;
			float r = gridWidth * 0.15f;
			float dw = w * 0.5f + r;

			paint.setStrokeWidth(w);
			// Round caps are used only when the stroke is at least 4 px wide.
			paint.setStrokeCap(w >= 4 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);

			// draw background
			int index = hasMarks && GA.markable[boardState.labelId] ? 0 : 1;

			int endIndex = wideMode ? 3 : 1;
			if(index < endIndex)
			{
				paint.setColor(0x80FFFFFF);
				canvas.drawRect(index * gridWidth, 0, endIndex * gridWidth, gridHeight, paint);

				if(wideMode) {
					canvas.drawRect(5 * gridWidth, 0, 9 * gridWidth, gridHeight, paint);
				}
			}

			paint.setColor(0xFFFFFFFF);

			if(boardState.labelId > 0) {
				// This compares against the label of the previous build, so labelId must only be
				// updated after this check.
				if(backgroundBitmap == null || labelId != boardState.labelId) {
					if(backgroundBitmap != null)
						backgroundBitmap.recycle();
					backgroundBitmap = GA.loadLabelBitmap(context, boardState.labelId);
				}

				clipRect.top = 0;
				clipRect.left = 0;
				clipRect.bottom = gridHeight;
				clipRect.right = gridWidth;

				canvas.drawBitmap(backgroundBitmap, null, clipRect, paint);
			} else
				canvas.drawRect(w, w, gridWidth - w, gridHeight - w, paint);
			labelId = boardState.labelId;
			// Each translate advances one tile. From here on, coordinates are relative to the
			// current tile.
			canvas.translate(gridWidth, 0);

			if(wideMode) {
				canvas.drawRect(w, w, gridWidth - w, gridHeight - w, paint);
				canvas.drawRect(w + gridWidth, w, gridWidth * 2 - w, gridHeight - w, paint);

				canvas.drawRect(w + 4 * gridWidth, w, gridWidth * 5 - w, gridHeight - w, paint);
				canvas.drawRect(w + 5 * gridWidth, w, gridWidth * 6 - w, gridHeight - w, paint);
				canvas.drawRect(w + 6 * gridWidth, w, gridWidth * 7 - w, gridHeight - w, paint);
				canvas.drawRect(w + 7 * gridWidth, w, gridWidth * 8 - w, gridHeight - w, paint);

				// In wide mode, the cross on tile 1 is cut out of the white fill when selected,
				// and drawn dark otherwise. The clear mode stays set until it is reset before the
				// atlas icons.
				if(isSelected)
					paint.setXfermode(clearMode);
				else
					paint.setColor(0xFF181818);
			}

			if(roundCells)
				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r, paint);
			else {
				canvas.drawLine(dw, dw, gridWidth - dw, gridHeight - dw, paint);
				canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
			}

			canvas.translate(gridWidth, 0);
			canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
			canvas.translate(gridWidth, 0);

			// big texture
			if(atlasBitmap == null) {
				int resId = boardState.densityScale < 75.5f ? DrawableIds.resIdLcM : DrawableIds.resIdLcL;

				// load icons
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The bitmap is decoded at its native pixel size, so its height equals one source
				// square. The source holds at least six squares side by side.
				options.inScaled = false;
				// The icon bitmap is loaded once and kept across rebuilds. Which of the two
				// resources is used depends on whether densityScale is below 75.5.
				atlasBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
				Logger.log("load atl: " + atlasBitmap.getHeight() + ", dens: " + atlasBitmap.getDensity());
			}

			int digitsBitmapLen = atlasBitmap.getHeight();
			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.bottom = digitsBitmapLen;
			srcRect.right = digitsBitmapLen * 2;
			clipRect.top = 0;
			clipRect.left = 0;
			clipRect.bottom = gridHeight;
			clipRect.right = gridWidth * 2;

			if(wideMode && isSelected)
				paint.setXfermode(null);

			// Source squares 0-1 go to tiles 3-4.
			canvas.drawBitmap(atlasBitmap, srcRect, clipRect, paint);

			// Source squares 2-5 go to tiles 5-8, darkened by the multiply filter or punched out
			// with DST_OUT in wide mode.
			srcRect.left = srcRect.right;
			srcRect.right = digitsBitmapLen * 6;

			clipRect.left = clipRect.right;
			clipRect.right = gridWidth * 6;
			if(wideMode) {
				if(isSelected)
					paint.setXfermode(dstOutMode);
				else
					paint.setColorFilter(darkFilter);
			}
			canvas.drawBitmap(atlasBitmap, srcRect, clipRect, paint);

			// The paint is shared, so the filter or transfer mode must be reset before the next
			// tile is drawn.
			if(wideMode) {
				if(isSelected)
					paint.setXfermode(null);
				else
					paint.setColorFilter(null);
			}

			// Tile 9 holds the cell marker: a grey outline with a white fill, drawn square for
			// round cells and round otherwise.
			canvas.translate(gridWidth * 6, 0);
			paint.setColor(0xFF404040);
			if(roundCells) {
				float innerCell = 0.95f * h;
				canvas.drawRect(innerCell, innerCell, gridWidth - innerCell, gridHeight - innerCell, paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(h, h, gridWidth - h, gridHeight - h, paint);
			} else {
				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r * 1.075f, paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r, paint);
			}

			canvas.translate(gridWidth, 0);
			paint.setColor(0xC8FFFFFF);
			// Tile 10 holds the mark. Style 2 is one thicker diagonal, style 0 is a full cross,
			// and any other style is a single diagonal.
			if(markStyle == 2) {
				paint.setStrokeWidth(0.125f * gridWidth);
				canvas.drawLine(dw, gridWidth - 2 * dw, gridWidth - dw, 2 * dw, paint);
			} else {
				if(markStyle == 0)
					canvas.drawLine(dw, dw, gridWidth - dw, gridHeight - dw, paint);
				canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
			}
			if(wideMode) {
				paint.setColor(0xFFFFFFFF);
				canvas.translate(gridWidth, 0);
				canvas.drawRect(w, w, gridWidth - w, gridHeight - w, paint);
				paint.setXfermode(clearMode);

				paint.setStrokeWidth(0.0625f * gridWidth);

				canvas.drawLine(dw, dw, gridWidth - dw, gridHeight - dw, paint);

				canvas.drawLine(gridWidth / 2, dw, gridWidth - dw, gridHeight / 2, paint);
				canvas.drawLine(dw, gridHeight / 2, gridWidth / 2, gridHeight - dw, paint);

				paint.setXfermode(null);
				paint.setColor(0x80FFFFFF);
				canvas.drawRect(0, 0, gridWidth, gridHeight, paint);
			}
			loadBackground.load(gl, atlas, tileCount, gridWidth, gridHeight);
		}

		private void uploadFont(GL10 gl) {
			if(fontLoaded)
				return;
			synchronized (game.backgroundLock) {
				// A null image releases the texture. Holding backgroundLock keeps the image from
				// changing during the upload. fontLoaded blocks further uploads until it is
				// cleared.
				if(game.backgroundImage == null) {
					if(fontTexture != null) {
						fontTexture.release(gl);
						fontTexture = null;
					}
				} else {
					if(fontTexture == null)
						fontTexture = new GlHelper.ImageTexture();
					fontTexture.loadFromBitmap(gl, game.backgroundImage, true);
				}
				fontLoaded = true;
			}
		}

		private void uploadBoard(GL10 gl) {
			synchronized(bitmapLock) {
				// This is true when the bitmap already matches the current snapshot version.
				boolean boardVersionUpdated = boardVersion == boardState.version;
				if (!boardVersionUpdated) {
					// init bitmap if required
					if(bitmap == null
							|| bitmap.getWidth() != boardState.cols
							|| bitmap.getHeight() != boardState.rows) {
						if(bitmap != null)
							bitmap.recycle();
						bitmap = Bitmap.createBitmap(boardState.cols, boardState.rows, Bitmap.Config.ARGB_8888);
					}

					int colorPalette[] = boardState.palette != null ? boardState.palette : boardState.defaultPalette;

					for (int y = 0; y < boardState.rows; y++) {
						for (int x = 0; x < boardState.cols; x++) {
							BoardModel.Cell cell = boardState.displayCellAt(x, y);
							// With hints shown, each pixel is the palette color of the cell's
							// solution, and solutions below 1 use entry 0. Otherwise only solution
							// 1 is opaque white and every other cell is transparent.
							if (boardState.showHints)
								bitmap.setPixel(x, y, cell.solution >= 1 ? colorPalette[cell.solution] : colorPalette[0]);
							else
								bitmap.setPixel(x, y, cell.solution == 1 ? 0xFFFFFFFF : 0);
						}
					}
				}

				// The texture is also uploaded when it is not loaded yet, even if the bitmap is
				// current. A texture of the same size is updated in place; any other size is
				// recreated.
				if(!boardVersionUpdated || !borderTexture2.isLoaded()) {
					if(borderTexture2.isLoaded() && borderTexture2.getWidth() == boardState.cols && borderTexture2.getHeight() == boardState.rows) {
						borderTexture2.updateSubImage(gl, bitmap);
					} else
						// create texture
						borderTexture2.loadFromBitmap(gl, bitmap, false);
					boardVersion = boardState.version;
				}
			}
		}

		private void uploadLabels(GL10 gl) {
			// Digit glyphs are rebuilt only when the base size moves by more than 1.1 px. The size
			// is at least 1.
			if (cachedHeight == 0 || Math.abs(boardState.baseSize - cachedHeight) > 1.1f) {
				cachedHeight = boardState.baseSize > 1 ? (int) boardState.baseSize : 1;
				borderMeshA.build(gl, cachedHeight, game.fontFace, true, true);
			}
		}

		/**
		 * Only narrows the clip through min/max, never widens it. Right-to-left offsets are
		 * mirrored from offsetRatio * gridWidth.
		 */
		private void clipBounds(boolean padVertical, RectF clip, boolean isStartEdge, GA.ClueRun line) {
			if(isStartEdge) {
				if(!padVertical)
					clip.bottom = Math.min(clip.bottom, line.offset);

				if (boardState.hasSide &&  boardState.sides[1].active) {
					if (boardState.rightToLeft)
						clip.right = Math.min(clip.right, boardState.offsetRatio * boardState.gridWidth + boardState.sides[1].offset);
					else
						clip.left = Math.max(clip.left, boardState.sides[1].offset);
				}
			} else {
				if(!padVertical)
					if (boardState.rightToLeft)
						clip.left = Math.max(clip.left, boardState.offsetRatio * boardState.gridWidth + line.offset);
					else
						clip.right = Math.min(clip.right, line.offset);
				if (boardState.hasSide &&  boardState.sides[0].active) {
					clip.top = Math.max(clip.top, boardState.sides[0].offset);
				}
			}
		}

		// draws a number with a four-way outline around it
		private void drawCursor(GL10 gl, float offsetX, float offsetY, int symbol, int marks) {
			// Without hints, the shadow uses the RGB of the hint color with its alpha forced to
			// 0xC0.
			int shadowColor = boardState.showHints ? (boardState.lightTheme ? 0xFF000000 : 0xFF505050) : boardState.hintColor & 0xFFFFFF | 0xC0000000;
			int symbolColor = boardState.showHints ? (boardState.lightTheme ? 0xFFD0D0D0 : 0xFFFFFFFF) : boardState.cursorColor;
			// The offset is never below 1 px. For example, a density of 2 gives 1.6 px.
			float shadowR = Math.max(density * 0.8f, 1);
			// The four diagonal copies drawn in symbolColor form the outline. The centered draw
			// comes last so the number sits on top in shadowColor.
			borderMeshA.drawNumber(gl, symbol, offsetX - shadowR, offsetY - shadowR, marks, 1, symbolColor);
			borderMeshA.drawNumber(gl, symbol, offsetX - shadowR, offsetY + shadowR, marks, 1, symbolColor);
			borderMeshA.drawNumber(gl, symbol, offsetX + shadowR, offsetY - shadowR, marks, 1, symbolColor);
			borderMeshA.drawNumber(gl, symbol, offsetX + shadowR, offsetY + shadowR, marks, 1, symbolColor);
			borderMeshA.drawNumber(gl, symbol, offsetX, offsetY, marks, 1, shadowColor);
		}

		private void drawGridLines(GL10 gl, int focusX, int focusY, int previousX, int previousY, boolean topCross, boolean leftCross, boolean rightCross, boolean bottomCross, boolean four, boolean selected, int fiveX, int fiveY, int sixX, int sixY, boolean row, boolean col, boolean eightX, boolean eightY, int nineX, int nineY) {
			// both passes are collected into one batch
			arrows.reset();
			// The second pass swaps the focus and previous coordinates.
			drawGrid(gl, true, previousX, previousY, focusX, focusY, topCross, four, selected, sixX, sixY, col, eightX, nineY);
			drawGrid(gl, false, focusX, focusY, previousX, previousY, leftCross, rightCross, bottomCross, fiveX, fiveY, row, eightY, nineX);
			arrows.flush(gl);
		}

		/**
		 * The layout is in fractions of the clip. For example, with a 100x50 clip and padVertical
		 * set, the triangles point to x=20 and x=80, their bases are at 40 and 60, and the bar
		 * spans y 17.5-32.5. This overwrites the shared clipRect.
		 */
		private void drawArrows(GL10 gl, RectF clip, int color, boolean padVertical) {
			float width = clip.width();
			float height = clip.height();
			if(padVertical) {
				float left = clip.left + width * 0.4f;
				float right = clip.left + width * 0.6f;
				float top = clip.top + height * 0.2f;
				float centerY = clip.top + height * 0.5f;
				float bottom = clip.top + height * 0.8f;
				GlHelper.drawTriangle(gl, clip.left + width * 0.2f, centerY, left, top, left, bottom, color);
				GlHelper.drawTriangle(gl, clip.left + width * 0.8f, centerY, right, top, right, bottom, color);
				clipRect.left = left;
				clipRect.right = right;
				clipRect.top = clip.top + height * 0.35f;
				clipRect.bottom = clip.top + height * 0.65f;
			} else {
				float top = clip.top + height * 0.4f;
				float bottom = clip.top + height * 0.6f;
				float left = clip.left + width * 0.2f;
				float centerX = clip.left + width * 0.5f;
				float right = clip.left + width * 0.8f;
				GlHelper.drawTriangle(gl, centerX, clip.top + height * 0.2f, left, top, right, top, color);
				GlHelper.drawTriangle(gl, centerX, clip.top + height * 0.8f, left, bottom, right, bottom, color);
				clipRect.left = clip.left + width * 0.35f;
				clipRect.right = clip.left + width * 0.65f;
				clipRect.top = top;
				clipRect.bottom = bottom;
			}
			GlHelper.fillRect(gl, clipRect, color);
		}
	}
}
