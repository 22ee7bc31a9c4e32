/*
 * Renders a puzzle board into an OpenGL ES 1.0 (GL10) surface that only redraws on request.
 * Callers go through the GameSurfaceCallbacks methods, which post renderTask on a Handler.
 * renderTask steps animations on nextState under frameLock, sets both dirty flags and asks the
 * view to render; while animations report flags, it re-posts animationTick at 16, 24 or 166 ms. On
 * the GL thread, onDrawFrame swaps nextState and boardState under the same lock and draws the
 * background, cells, grid, clue panels, highlights, cursor and screen-space overlays from
 * boardState. onSurfaceCreated releases and reloads textures and fonts, and EglConfigChooser picks
 * the surface format.
 */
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
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import app.gfx.GlHelper;
import app.gfx.Logger;
import com.mimeno.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;


/**
 * The volatile fields below are shared between the thread that calls these callbacks and the GL
 * render thread, so each read sees the latest write without a lock.
 */
class BoardView implements GA.GameSurfaceCallbacks {


	/**
	 * Plain holder for one particle. captureState overwrites left, top, right, bottom, age and
	 * alpha from the game's entries on each capture and reuses the same instances frame after
	 * frame.
	 */
	static class Particle {
		float top;
		float left;
		float right;
		float bottom;
		float alpha;
		float age;
	}

	/**
	 * Surface size in pixels. onSurfaceChanged sets it under frameLock and getWidth and getHeight
	 * return it; onDrawFrame uses it for the GL viewport and projection.
	 */
	private volatile int viewWidth;
	private volatile int viewHeight;
	/**
	 * Counter bumped by nextFrame; captureState copies it into FrameState.frame.
	 */
	private volatile int frame;
	/**
	 * Latch. endDrag clears it, and the next captureState sets it again and clears the renderer's
	 * fontLoaded, so the next uploadFont call re-uploads the background image.
	 */
	private volatile boolean isDragging;
	/**
	 * Latch like isDragging. clearPause clears it, and captureState sets it back and clears the
	 * renderer's boardLoaded.
	 */
	private volatile boolean isPaused;
	/**
	 * Index chosen by setActiveCell. -1 means none, and loadBackground then leaves the background
	 * texture empty.
	 */
	private volatile int activeCellIndex = -1;
	/**
	 * Coalesces render requests. scheduleRender clears it before each post and the first
	 * renderTask to run sets it, so further queued copies of the task return without stepping
	 * animations again.
	 */
	private volatile boolean frameQueued = false;

	// posts a render request and schedules the next one while animations are running
	private Runnable renderTask = new Runnable() {
		@Override
		public void run() {
			// After release() nulls the renderer there is nothing to draw into, so posted tasks do
			// nothing.
			if (renderer == null)
				return;
			if (frameQueued)
				return;
			frameQueued = true;
			int animationFlags;
			// nextState is the buffer the GL thread swaps in. Stepping it under frameLock keeps
			// onDrawFrame from swapping it in the middle of the update.
			synchronized (renderer.frameLock) {
				animationFlags = renderer.nextState.stepAnimations();
			}
			// onDrawFrame only swaps buffers when frameDirty is set, and without boardDirty it
			// waits, clears the screen and asks again instead of drawing.
			renderer.frameDirty = true;
			renderer.boardDirty = true;
			view.requestRender();
			// The first of bits 1, 2 and 4 that is set picks the pace of the next tick: 16 ms, 24
			// ms or 166 ms; for example, flags 6 schedule 24 ms. removeCallbacks first keeps at
			// most one tick pending. When none of these bits is set, no tick is queued and drawing
			// stops until the next request.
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

	/**
	 * Goes through scheduleRender rather than posting renderTask directly, so frameQueued is
	 * cleared and the tick is not dropped as a duplicate.
	 */
	private Runnable animationTick = new Runnable() {
		@Override
		public void run() {
			scheduleRender();
		}
	};

	/**
	 * The activity passed to the constructor. The renderer uses it to load resources and decode
	 * bitmaps.
	 */
	Context context;
	private GA game;
	private GA.GameListener listener;
	/**
	 * Created on the thread that builds this object, so every posted task and tick runs on that
	 * thread's looper.
	 */
	private Handler handler;
	private TouchGLSurfaceView view;
	/**
	 * Set to null by release(). renderTask, onResume and onDrawFrame check it before doing any
	 * work.
	 */
	private BoardRenderer renderer;

	/**
	 * Must run on a thread that has a Looper, because of the Handler it creates.
	 */
	BoardView(BaseAdActivity activity, GA game, GA.GameListener listener) {
		Logger.log("create openGL render");
		context = activity;
		this.game = game;
		this.listener = listener;

		handler = new Handler();

		view = new TouchGLSurfaceView(activity);
		renderer = new BoardRenderer();
		// GLSurfaceView requires the config chooser before setRenderer. Passing false makes the
		// chooser try 8-bit-per-channel formats before 565 ones.
		view.setEGLConfigChooser(new EglConfigChooser(false));

		// setRenderer starts the GL thread, and the render mode can only be set after it, as the
		// next call does.
		view.setRenderer(renderer);

		// and explicitly indicating we only update the display when we change the image
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void clearPause() {
		// Clearing isPaused makes the next captureState reset the renderer's boardLoaded flag; the
		// method then requests a redraw.
		isPaused = false;
		scheduleRender();
	}

	@Override
	public void endDrag() {
		// Clearing isDragging makes the next captureState reset the renderer's fontLoaded flag, so
		// the background image is uploaded again.
		isDragging = false;
		scheduleRender();
	}

	@Override
	public void onAttach() {}

	@Override
	public void nextFrame() {
		// Only counts; it does not request a render.
		frame++;
	}

	@Override
	public void onDetach() {}

	@Override
	public void scheduleRender() {
		// Clears frameQueued before posting so this request is not dropped. Several calls before
		// the handler runs still produce a single stepped frame, because the later copies of
		// renderTask see frameQueued set.
		frameQueued = false;
		handler.post(renderTask);
	}

	@Override
	public void setActiveCell(int index) {
		// loadBackground later picks the background image and scale from this index; -1 clears the
		// choice.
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
		// Pauses the GLSurfaceView's render thread. The GL context may be lost, in which case
		// onSurfaceCreated rebuilds the textures on resume.
		view.onPause();
	}

	@Override
	public void onResume() {
		// After release() the surface is not resumed, so no further frames are drawn.
		if (renderer != null)
			view.onResume();
	}

	@Override
	public void release() {
		// Reads the field once into a local so the null check and the release act on the same
		// object. Nulling the field makes renderTask and onDrawFrame return early from then on.
		Logger.log("release openGL render");
		BoardRenderer current = renderer;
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

	/**
	 * Forwards every touch and generic motion event to the listener, whose return value says
	 * whether the event was consumed.
	 */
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

    /**
     * Runs on the GL thread. It draws from boardState, which onDrawFrame swaps with nextState
     * under frameLock while renderTask writes nextState. The textures and meshes are owned here,
     * and the main ones are rebuilt in onSurfaceCreated whenever a new GL context appears.
     */
    private class BoardRenderer implements GLSurfaceView.Renderer {

    		/**
    		 * Per-slot digit font. builtSize is the size the buffer was last built at and
    		 * targetSize the size wanted now. resizeSlot rebuilds only when the two drift apart,
    		 * and resetSlots zeroes builtSize to force a rebuild.
    		 */
    		private class Marker {
    			private float offsetX;
    			private float bottom;
    			private float builtSize;
    			private float targetSize;
    			GlHelper.DigitFont buffer = new GlHelper.DigitFont();
    		}

    		private int cellCount;
    		private Bitmap atlasBitmap;
    		private Bitmap backgroundBitmap;
    		private float baseSize;
    		/**
    		 * Tile size the current atlas was built for. 0 means no atlas yet, which makes
    		 * buildAtlas build one.
    		 */
    		private int cachedWidth;
    		/**
    		 * Font size borderMeshA was built at. 0 makes uploadLabels rebuild, and
    		 * onSurfaceCreated relies on that.
    		 */
    		private int cachedHeight;
    		/**
    		 * Settings the atlas was last built with. buildAtlas compares them with boardState to
    		 * decide whether to rebuild.
    		 */
    		private boolean roundCells;
    		private boolean wideMode;
    		private boolean isSelected;
    		private boolean hasMarks;
    		private int markStyle;
    		private int labelId;
    		/**
    		 * Set by renderTask. onDrawFrame waits briefly and clears the screen while it is still
    		 * unset.
    		 */
    		private volatile boolean boardDirty;
    		/**
    		 * Set by renderTask after nextState changes, and cleared by onDrawFrame inside the
    		 * swap.
    		 */
    		private volatile boolean frameDirty;
    		/**
    		 * Version of boardState last uploaded into borderTexture2; uploadBoard compares it
    		 * with boardState.version.
    		 */
    		private int boardVersion;
    		/**
    		 * True once the background image has been uploaded or released. captureState and
    		 * onSurfaceCreated clear it to force a new upload.
    		 */
    		private volatile boolean fontLoaded;
    		private volatile boolean boardLoaded;
    		/**
    		 * cols × rows ARGB bitmap with one pixel per cell. bitmapLock guards it, because
    		 * release() recycles it from the caller's thread.
    		 */
    		private Bitmap bitmap;
    		/**
    		 * Current viewport: the pixel offset of cell (0,0), with cellWidth and cellHeight as
    		 * the size of one cell. setRect and setCellRect map grid coordinates through them.
    		 */
    		private float offsetX;
    		private float offsetY;
        private GlHelper.Texture fontTexture = new GlHelper.Texture();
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
    		/**
    		 * Guards the exchange of nextState and boardState and the writes of the surface size.
    		 */
    		private final Object frameLock = new Object();
    		/**
    		 * Guards bitmap between uploads on the GL thread and releaseBoard.
    		 */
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
    		/**
    		 * Three digit-font slots. onDrawFrame uses 0 for fixed clue numbers and 1 and 2 for
    		 * the floating top and side panels.
    		 */
    		private Marker slots[] = new Marker[3];
    		private GlHelper.QuadBatch cursor = new GlHelper.QuadBatch();
    		private GlHelper.TextureSprite loadBackground = new GlHelper.TextureSprite();
    		private GlHelper.ColorQuadBatch gridBatch = new GlHelper.ColorQuadBatch();
    		private GlHelper.IndexedBatch arrows = new GlHelper.IndexedBatch();
    		private ArrayList pending = new ArrayList();
    		private Paint paint = new Paint();
    		/**
    		 * Paint helpers for buildAtlas. darkFilter multiplies bitmap pixels by 0xFF181818,
    		 * clearMode erases wherever it draws, and dstOutMode erases the destination where the
    		 * source is opaque.
    		 */
    		private PorterDuffColorFilter darkFilter = new PorterDuffColorFilter(0xFF181818, PorterDuff.Mode.MULTIPLY);
    		private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    		private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    		private int currentIndex = -1;
    		/**
    		 * Maps resource ids to textures for getCachedTexture. onSurfaceCreated clears it,
    		 * because its textures belong to the previous GL context.
    		 */
    		private HashMap textureCache = new HashMap();
    		/**
    		 * Snapshot drawn this frame, while renderTask writes nextState. onDrawFrame swaps the
    		 * two references under frameLock, so each side always works on its own object.
    		 */
    		volatile BoardSnapshot boardState = new BoardSnapshot();
    		volatile BoardSnapshot nextState = new BoardSnapshot();
    		private RectF scratchRect = new RectF();
    		private RectF clipRect = new RectF();
    		private RectF clipRectA = new RectF();
    		private RectF clipRectB = new RectF();
    		private Rect srcRect = new Rect();
    		private RectF innerRect = new RectF();
    		private RectF outerRect = new RectF();
            /**
             * These initial values are replaced in the constructor body, which runs after field
             * initializers: density becomes game.uiScale and downsample becomes game.smoothTiles.
             */
            private float density = game.density;
            private boolean downsample = BoardView.this.game.lowResMode;

    		/**
    		 * Antialiasing and bitmap filtering on the shared Paint apply to every shape and
    		 * bitmap buildAtlas draws.
    		 */
    		BoardRenderer() {
    			paint.setAntiAlias(true);
    			paint.setFilterBitmap(true);
    			// The slots must be filled before resizeSlot or resetSlots index them.
    			for(int k=0; k < slots.length; k++)
    				slots[k] = new Marker();
    			density = game.uiScale;
    			downsample = game.smoothTiles;
    		}

    		/**
    		 * Takes bitmapLock so the bitmap is not recycled while uploadBoard writes or uploads
    		 * it. Nulling it makes the next uploadBoard allocate a fresh one.
    		 */
    		private void releaseBoard() {
    			synchronized(bitmapLock) {
    				if(bitmap != null) {
    					bitmap.recycle();
    					bitmap = null;
    				}
    			}
    		}

    		private void resetViewport() {
    			// Puts cell (0,0) at the origin and uses boardState's grid size as the cell size.
    			// onDrawFrame calls it at the start of a frame and after clue panels have moved
    			// the viewport.
    			setViewport(0, 0, boardState.gridWidth, boardState.gridHeight);
    		}

    		private void setRect(float x0, float y0, float x1, float y1) {
    			// Converts grid units to pixels through the current viewport; with offsetX 10 and
    			// cellWidth 20, x0 = 2 maps to 50. Fractional inputs are allowed, as the 0.6-cell
    			// margin in onDrawFrame uses.
    			scratchRect.set(offsetX + x0 * cellWidth, offsetY + y0 * cellHeight, offsetX + x1 * cellWidth, offsetY + y1 * cellHeight);
    		}

    		private void setCellRect(int x0, int y0) {
    			// One whole cell, the same as setRect(x0, y0, x0 + 1, y0 + 1).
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
    			// Like setCellRect but without the viewport offset; drawTile uses it so cells are
    			// placed relative to the origin.
    			float x1 = x0 * cellWidth;
    			float y1 = y0 * cellHeight;
    			scratchRect.set(x1, y1, x1 + cellWidth, y1 + cellHeight);
    		}

    		/**
    		 * Renders the tile sheet: tileCount square tiles of gridWidth pixels side by side in
    		 * one bitmap, which loadBackground.load then receives. It rebuilds only when a setting
    		 * that shapes the tiles changes or the tile size drifts beyond a tolerance.
    		 */
    		private void buildAtlas(GL10 gl) {
    			// Tolerance on the tile size: 20 px for sparse boards, else 0.95 px when either
    			// size is under 16 and 1.95 px otherwise. For example, with cachedWidth 30 a new
    			// size of 31.5 differs by 1.5 and keeps the old atlas, while 32 rebuilds.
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
    			// Wide mode needs one extra tile at the end, which the last block below draws.
    			int tileCount = wideMode ? 12 : 11;

    			// Sizes are truncated to ints and clamped to at least 1, so the bitmap never has a
    			// zero dimension.
    			int gridWidth = Math.max((int)boardState.gridWidth, 1);
    			int gridHeight = Math.max((int)boardState.gridHeight, 1);

    			cachedWidth = gridWidth;
    			// The bitmap dimensions come from GlHelper.adjustTextureSize; the tiles themselves
    			// span gridWidth × tileCount pixels from the left edge.
    			int bitmapWidth = GlHelper.adjustTextureSize(gridWidth * tileCount, false, false);
    			int bitmapHeight = GlHelper.adjustTextureSize(gridHeight, false, false);

    			int maxTextureSize = GlHelper.getMaxTextureSize();
    			// Example: with a maximum of 2048 and 11 tiles, the tiles shrink to 186 px.
    			// gridWidth is set equal to gridHeight so they stay square.
    			if(maxTextureSize > 0 && bitmapWidth > maxTextureSize) {
    				// shrink the tiles so that the whole atlas fits into one texture
    				gridHeight = maxTextureSize / tileCount;
    				bitmapHeight = GlHelper.adjustTextureSize(gridHeight, false, false);
    				bitmapWidth = maxTextureSize;
    				gridWidth = gridHeight;
    			}

    			Bitmap atlas = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    			Canvas canvas = new Canvas(atlas);

    			// Stroke width, square inset, circle radius and diagonal inset, all proportional
    			// to the tile. For a 50 px tile, w = 4, h = 16, r = 7.5 and dw = 9.5.
    			float w = gridWidth * 0.08f;
    			float h = gridWidth * 0.32f;
    			float r = gridWidth * 0.15f;
    			float dw = w * 0.5f + r;

    			paint.setStrokeWidth(w);
    			// Round caps only once the stroke is at least 4 px wide; the 50 px tile above just
    			// reaches it.
    			paint.setStrokeCap(w >= 4 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);

    			// draw background
    			int index = hasMarks && GA.markable[boardState.labelId] ? 0 : 1;

    			int endIndex = wideMode ? 3 : 1;
    			if(index < endIndex)
    			{
    				paint.setColor(0x80FFFFFF);
    				canvas.drawRect(index * gridWidth, 0, endIndex * gridWidth, gridHeight, paint);

    				if(wideMode) {
    					// Tiles 5 to 8 get the same translucent fill in wide mode.
    					canvas.drawRect(5 * gridWidth, 0, 9 * gridWidth, gridHeight, paint);
    				}
    			}

    			paint.setColor(0xFFFFFFFF);

    			// Tile 0 shows the label's bitmap when labelId is positive, loading it again only
    			// when the label changes; otherwise it gets a white square inset by the stroke
    			// width.
    			if(boardState.labelId > 0) {
    				if(backgroundBitmap == null || labelId != boardState.labelId) {
    					// The previous label bitmap is recycled before its replacement is loaded.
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
    			// Recorded after the label check above, which compares against the previous value.
    			labelId = boardState.labelId;
    			// Each translate moves the origin one tile to the right, so the drawing that
    			// follows can use tile-local coordinates.
    			canvas.translate(gridWidth, 0);

    			if(wideMode) {
    				// In wide mode tiles 1, 2 and 5 to 8 get white inset squares; the coordinates
    				// here are relative to tile 1.
    				canvas.drawRect(w, w, gridWidth - w, gridHeight - w, paint);
    				canvas.drawRect(w + gridWidth, w, gridWidth * 2 - w, gridHeight - w, paint);

    				canvas.drawRect(w + 4 * gridWidth, w, gridWidth * 5 - w, gridHeight - w, paint);
    				canvas.drawRect(w + 5 * gridWidth, w, gridWidth * 6 - w, gridHeight - w, paint);
    				canvas.drawRect(w + 6 * gridWidth, w, gridWidth * 7 - w, gridHeight - w, paint);
    				canvas.drawRect(w + 7 * gridWidth, w, gridWidth * 8 - w, gridHeight - w, paint);

    				// With a selection, the symbol below is cut out of the white square instead of
    				// being drawn in dark ink.
    				if(isSelected)
    					paint.setXfermode(clearMode);
    				else
    					paint.setColor(0xFF181818);
    			}

    			// Symbol for tile 1: a circle for round cells, otherwise an X made of two
    			// diagonals.
    			if(roundCells)
    				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r, paint);
    			else {
    				canvas.drawLine(dw, dw, gridWidth - dw, gridHeight - dw, paint);
    				canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
    			}

    			canvas.translate(gridWidth, 0);
    			// Tile 2 holds a single diagonal from bottom-left to top-right.
    			canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
    			canvas.translate(gridWidth, 0);

    			// big texture
    			if(atlasBitmap == null) {
    				// The icon sheet is decoded once and kept, and the densityScale threshold
    				// chooses between two resource variants. inScaled = false keeps its pixels
    				// unscaled, so its height is the size of one source square.
    				int resId = boardState.densityScale < 75.5f ? DrawableIds.resIdLcM : DrawableIds.resIdLcL;

    				// load icons
    				BitmapFactory.Options options = new BitmapFactory.Options();
    				options.inScaled = false;
    				atlasBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
    				Logger.log("load atl: " + atlasBitmap.getHeight() + ", dens: " + atlasBitmap.getDensity());
    			}

    			// Source squares are digitsBitmapLen pixels wide: squares 0–1 go to tiles 3–4 and
    			// squares 2–5 to tiles 5–8.
    			int digitsBitmapLen = atlasBitmap.getHeight();
    			srcRect.top = 0;
    			srcRect.left = 0;
    			srcRect.bottom = digitsBitmapLen;
    			srcRect.right = digitsBitmapLen * 2;
    			clipRect.top = 0;
    			clipRect.left = 0;
    			clipRect.bottom = gridHeight;
    			clipRect.right = gridWidth * 2;

    			// The selected wide variant left CLEAR on the paint; it is removed so the first
    			// two icons draw normally.
    			if(wideMode && isSelected)
    				paint.setXfermode(null);

    			canvas.drawBitmap(atlasBitmap, srcRect, clipRect, paint);

    			srcRect.left = srcRect.right;
    			srcRect.right = digitsBitmapLen * 6;

    			clipRect.left = clipRect.right;
    			clipRect.right = gridWidth * 6;
    			// Icons in tiles 5 to 8: in wide mode they are either erased out of the white
    			// squares (selection) or darkened by the multiply filter.
    			if(wideMode) {
    				if(isSelected)
    					paint.setXfermode(dstOutMode);
    				else
    					paint.setColorFilter(darkFilter);
    			}
    			canvas.drawBitmap(atlasBitmap, srcRect, clipRect, paint);

    			// The paint is shared, so the xfermode or filter is reset before more tiles are
    			// drawn.
    			if(wideMode) {
    				if(isSelected)
    					paint.setXfermode(null);
    				else
    					paint.setColorFilter(null);
    			}

    			// Origin moves to tile 9, which gets a dark frame with a white centre: square for
    			// round cells, round otherwise.
    			canvas.translate(gridWidth * 6, 0);
    			paint.setColor(0xFF404040);
    			if(roundCells) {
    				// For a 50 px tile the dark square starts at 15.2 px and the white one at 16
    				// px, leaving a 0.8 px rim.
    				float innerCell = 0.95f * h;
    				canvas.drawRect(innerCell, innerCell, gridWidth - innerCell, gridHeight - innerCell, paint);
    				paint.setColor(0xFFFFFFFF);
    				canvas.drawRect(h, h, gridWidth - h, gridHeight - h, paint);
    			} else {
    				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r * 1.075f, paint);
    				paint.setColor(0xFFFFFFFF);
    				canvas.drawCircle(gridWidth * 0.5f, gridHeight * 0.5f, r, paint);
    			}

    			// Tile 10: translucent white strokes chosen by markStyle. 2 draws one thicker
    			// diagonal, 0 draws an X, and any other value draws one diagonal.
    			canvas.translate(gridWidth, 0);
    			paint.setColor(0xC8FFFFFF);
    			if(markStyle == 2) {
    				// This stroke width stays on the paint; buildAtlas sets the width again at its
    				// start, so the next build is unaffected.
    				paint.setStrokeWidth(0.125f * gridWidth);
    				canvas.drawLine(dw, gridWidth - 2 * dw, gridWidth - dw, 2 * dw, paint);
    			} else {
    				if(markStyle == 0)
    					canvas.drawLine(dw, dw, gridWidth - dw, gridHeight - dw, paint);
    				canvas.drawLine(dw, gridHeight - dw, gridWidth - dw, dw, paint);
    			}
    			// Tile 11 exists only in wide mode: a white square with one diagonal and two short
    			// lines erased out of it, then veiled with translucent white.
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
    			// Hands the finished sheet, a fresh bitmap on every build, to the sprite object
    			// together with the tile count and tile size.
    			loadBackground.load(gl, atlas, tileCount, gridWidth, gridHeight);
    		}

    		/**
    		 * Uploads game.backgroundImage as fontTexture, or releases the texture when there is
    		 * no image. fontLoaded makes this happen once per change; captureState and
    		 * onSurfaceCreated clear it.
    		 */
    		private void uploadFont(GL10 gl) {
    			if(fontLoaded)
    				return;
    			// backgroundLock is held so the image cannot be replaced during the upload.
    			synchronized (game.backgroundLock) {
    				if(game.backgroundImage == null) {
    					if(fontTexture != null) {
    						fontTexture.release(gl);
    						// With no image the field is left null, and onDrawFrame then skips
    						// drawing the picture.
    						fontTexture = null;
    					}
    				} else {
    					// Recreated after an earlier release set it to null.
    					if(fontTexture == null)
    						fontTexture = new GlHelper.ImageTexture();
    					fontTexture.loadFromBitmap(gl, game.backgroundImage, true);
    				}
    				fontLoaded = true;
    			}
    		}

    		/**
    		 * When the version changes, fills the one-pixel-per-cell bitmap from boardState. It
    		 * then uploads it into borderTexture2, as a sub-image update when the size matches or
    		 * as a new texture otherwise.
    		 */
    		private void uploadBoard(GL10 gl) {
    			synchronized(bitmapLock) {
    				// True when the stored version already matches, in which case the pixels are
    				// kept as they are.
    				boolean boardVersionUpdated = boardVersion == boardState.version;
    				if (!boardVersionUpdated) {
    					// init bitmap if required
    					if(bitmap == null
    							|| bitmap.getWidth() != boardState.cols
    							|| bitmap.getHeight() != boardState.rows) {
    						// The bitmap is reallocated only when the grid size changes, and the
    						// old one is recycled first.
    						if(bitmap != null)
    							bitmap.recycle();
    						bitmap = Bitmap.createBitmap(boardState.cols, boardState.rows, Bitmap.Config.ARGB_8888);
    					}

    					// Falls back to defaultPalette when the snapshot has no palette of its
    					// own.
    					int colorPalette[] = boardState.palette != null ? boardState.palette : boardState.defaultPalette;

    					for (int y = 0; y < boardState.rows; y++) {
    						for (int x = 0; x < boardState.cols; x++) {
    							BoardModel.Cell cell = boardState.displayCellAt(x, y);
    							// With hints shown, each cell gets its palette colour: solution
    							// values of 1 or more index the palette and the rest use entry 0.
    							// Otherwise solution 1 becomes opaque white and everything else
    							// transparent.
    							if (boardState.showHints)
    								bitmap.setPixel(x, y, cell.solution >= 1 ? colorPalette[cell.solution] : colorPalette[0]);
    							else
    								bitmap.setPixel(x, y, cell.solution == 1 ? 0xFFFFFFFF : 0);
    						}
    					}
    				}

    				// Also uploads when the versions match but the texture is not loaded, for
    				// example after onSurfaceCreated released it.
    				if(!boardVersionUpdated || !borderTexture2.isLoaded()) {
    					// A texture of the same size is updated in place instead of being
    					// recreated.
    					if(borderTexture2.isLoaded() && borderTexture2.getWidth() == boardState.cols && borderTexture2.getHeight() == boardState.rows) {
    						borderTexture2.updateSubImage(gl, bitmap);
    					} else
    						// create texture
    						borderTexture2.loadFromBitmap(gl, bitmap, false);
    					// Recording the version here stops the next frame from repeating the pixel
    					// fill.
    					boardVersion = boardState.version;
    				}
    			}
    		}

    		private void uploadLabels(GL10 gl) {
    			// Rebuilds borderMeshA only when baseSize moves by more than 1.1 px: with 24
    			// cached, 25.0 keeps the font and 25.2 rebuilds it at 25.
    			if (cachedHeight == 0 || Math.abs(boardState.baseSize - cachedHeight) > 1.1f) {
    				// Truncated to an int and kept at least 1.
    				cachedHeight = boardState.baseSize > 1 ? (int) boardState.baseSize : 1;
    				borderMeshA.build(gl, cachedHeight, game.fontFace, true, true);
    			}
    		}

    		/**
    		 * Trims clip so a highlight in one clue panel stays out of the other. For the start
    		 * edge, the bottom stops at line.offset unless padVertical, and an active side panel
    		 * limits the left or right edge. Otherwise line.offset gives the horizontal limit
    		 * unless padVertical, and an active top panel raises the top.
    		 */
    		private void clipBounds(boolean padVertical, RectF clip, boolean isStartEdge, GA.ClueRun line) {
    			if(isStartEdge) {
    				if(!padVertical)
    					clip.bottom = Math.min(clip.bottom, line.offset);

    				// An active side panel limits the clip horizontally; right-to-left layouts
    				// measure its offset from offsetRatio × gridWidth.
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
    			// Colours depend on the theme when hints are shown. Otherwise the centre uses
    			// hintColor with its alpha forced to 0xC0 and the outline uses cursorColor.
    			int shadowColor = boardState.showHints ? (boardState.lightTheme ? 0xFF000000 : 0xFF505050) : boardState.hintColor & 0xFFFFFF | 0xC0000000;
    			int symbolColor = boardState.showHints ? (boardState.lightTheme ? 0xFFD0D0D0 : 0xFFFFFFFF) : boardState.cursorColor;
    			// The outline offset is 0.8 dp but never below 1 px; at density 2.5 it is 2 px.
    			float shadowR = Math.max(density * 0.8f, 1);
    			borderMeshA.drawNumber(gl, symbol, offsetX - shadowR, offsetY - shadowR, marks, 1, symbolColor);
    			borderMeshA.drawNumber(gl, symbol, offsetX - shadowR, offsetY + shadowR, marks, 1, symbolColor);
    			borderMeshA.drawNumber(gl, symbol, offsetX + shadowR, offsetY - shadowR, marks, 1, symbolColor);
    			borderMeshA.drawNumber(gl, symbol, offsetX + shadowR, offsetY + shadowR, marks, 1, symbolColor);
    			// Drawn last so the centre copy sits on top of the four offset copies.
    			borderMeshA.drawNumber(gl, symbol, offsetX, offsetY, marks, 1, shadowColor);
    		}

    		/**
    		 * Adds both line sets to the arrows batch and flushes once. The first drawGrid pass
    		 * draws horizontal lines at rows previousX..previousY spanning columns focusX..focusY;
    		 * the second draws vertical lines at columns focusX..focusY spanning rows
    		 * previousX..previousY.
    		 */
    		private void drawGridLines(GL10 gl, int focusX, int focusY, int previousX, int previousY, boolean topCross, boolean leftCross, boolean rightCross, boolean bottomCross, boolean four, boolean selected, int fiveX, int fiveY, int sixX, int sixY, boolean row, boolean col, boolean eightX, boolean eightY, int nineX, int nineY) {
    			// both passes are collected into one batch
    			arrows.reset();
    			// The remaining arguments map onto drawGrid in order: markEveryFifth,
    			// includeFirst, includeLast, the two major indices, roundCaps, fadeMinor and
    			// fadeValue. For this pass they are topCross, four, selected, sixX, sixY, col,
    			// eightX and nineY.
    			drawGrid(gl, true, previousX, previousY, focusX, focusY, topCross, four, selected, sixX, sixY, col, eightX, nineY);
    			// The second pass takes leftCross, rightCross, bottomCross, fiveX, fiveY, row,
    			// eightY and nineX.
    			drawGrid(gl, false, focusX, focusY, previousX, previousY, leftCross, rightCross, bottomCross, fiveX, fiveY, row, eightY, nineX);
    			arrows.flush(gl);
    		}

    		/**
    		 * Draws a double-headed arrow inside clip. With padVertical it points left and right,
    		 * with tips at 20% and 80% of the width and a shaft between 40% and 60%; otherwise the
    		 * same shape points up and down. clipRect is overwritten to hold the shaft.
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
    			// The shaft drawn here leaves clipRect changed for the caller.
    			GlHelper.fillRect(gl, clipRect, color);
    		}

            private GlHelper.ImageTexture bitmapTexture;
            /**
             * Resource id the icon texture in drawOverlay was last loaded for.
             */
            int lastTextureState;

            /**
             * Scale for the background picture. loadBackground takes it from GA.pulseValues, and
             * onDrawFrame multiplies it into the background scale.
             */
            private float baseScale;
            private Bitmap pendingBitmap;
            private boolean needsLayout;
            /**
             * Size the count-bubble digit font was created at in onSurfaceCreated; drawProgressBar
             * derives its spacing from it.
             */
            private float lineWidth;
            private int frameCount;
            private int renderCount;


            /**
             * Single-headed arrow in rect. Horizontally the head tip is at 20% of the width
             * pointing left and the shaft runs from 55% to 80%; reversed, it points right with the
             * tip at 80% and the shaft from 20% to 45%. Vertically it always points up, with the
             * head from 20% to 55% of the height and the shaft down to 80%.
             */
            private void drawArrow(GL10 gl, RectF rect, int color, boolean horizontal, boolean reversed) {

                float width = rect.width();
                float height = rect.height();

                float factor = 0.55f;

                if (horizontal) {

                    float left = rect.left;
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
                    // The shaft covers the middle 30% of the height whichever way the arrow
                    // points.
                    clipRect.top = sourceMid;
                    clipRect.bottom = sourceBottom;

                } else {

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
                GlHelper.fillRect(gl, clipRect, color);
            }

            /**
             * Plain triangle within 20%–80% of rect. Horizontal ones point left, or right when
             * reversed; vertical ones point up, or down when reversed.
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


            /**
             * Draws the screen-space layer after the board: panel frames with arrows, the floating
             * icon, the zoom loupe, count bubbles, clue and order buttons, dimming and the badge.
             * It assumes an identity model-view matrix with blending on, and switches to
             * premultiplied blending around textured draws, restoring SRC_ALPHA blending after
             * each.
             */
            private void drawOverlay(GL10 gl, boolean clearScreen) {

                // Padding of one fifth of a cell, used to extend frames past the panels and as
                // their corner radius; e.g. 10 px for 50 px cells.
                float pad = boardState.cellSize * 0.2f;

                if (boardState.panelsVisible) {

                    if (!boardState.topPanel.isEmpty()) {

                        clipRect.set(boardState.topPanel);
                        // The frame reaches pad below the top panel, towards the board.
                        clipRect.bottom = clipRect.bottom + pad;
                        GlHelper.drawRoundRectStrokeGlow(gl, clipRect, pad, 0x88f8e080, density * 0.8f, 0x88807442);

                        drawArrows(gl, boardState.topPanel, 0x88202020, true);
                    }

                    if (!boardState.sidePanel.isEmpty()) {

                        clipRect.set(boardState.sidePanel);
                        // Side frames grow towards the board: to the right normally, to the left
                        // when mirrored.
                        if (!boardState.mirrored) {
                            clipRect.right = clipRect.right + pad;
                        } else {
                            clipRect.left = clipRect.left - pad;
                        }

                        GlHelper.drawRoundRectStrokeGlow(gl, clipRect, pad, 0x88f8e080, density * 0.8f, 0x88807442);

                        drawArrows(gl, boardState.sidePanel, 0x88202020, false);

                        if (boardState.sidePanelBlinkStart != 0) {
                            // Blinks once per second: visible for the first 500 ms of every 1000
                            // ms since sidePanelBlinkStart; a start of 0 disables it.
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

                        // A downward-pointing triangle (vertical, reversed).
                        drawTriangle(gl, boardState.cornerPanel, 0x88202020, false, true);

                    }

                }

                // Icon textures are blended as premultiplied alpha until the reset below.
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

                if (boardState.iconVisible) {
                    // Reloads when nothing is loaded or the requested resource changed. A resId of
                    // 0 releases the texture instead of loading one.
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

                        // The icon frame is 47 dp with the icon inset 9 dp inside it; both values
                        // are truncated to whole pixels.
                        int spinnerSize = (int) (density * 47);
                        int spinnerInsetX = (int) (density * 9);
                        if (boardState.cursorAnimating) {
                            // animating cursor: place the icon between the two cells
                            spinnerSize = (int) (density * 55);

                            // The first animation rect's edges are interpolated with
                            // cursorAnimProgress. The icon is centred on the cell horizontally,
                            // with 15% of it above the cell centre, then shifted by the scroll
                            // position into screen space.
                            setRect(boardState.cursorAnimRects[0].left, boardState.cursorAnimRects[0].top,
                                    boardState.cursorAnimRects[0].right, boardState.cursorAnimRects[0].bottom);

                            scratchRect.left = Util.lerp(scratchRect.left, scratchRect.right, boardState.cursorAnimProgress) + cellWidth * 0.5f - spinnerSize * 0.5f - boardState.x;
                            scratchRect.top = Util.lerp(scratchRect.top, scratchRect.bottom, boardState.cursorAnimProgress) + cellHeight * 0.5f - spinnerSize * 0.15f - boardState.y;

                        } else {
                            // Otherwise the icon floats 70 dp above the touch point with its left
                            // edge 70 dp left of it; when mirrored, its right edge is 70 dp right
                            // of the touch.
                            int side = (int) (density * 70);
                            scratchRect.left = (!boardState.mirrored ? -side : side - spinnerSize) + boardState.touchX;
                            scratchRect.top = boardState.touchY - side;
                        }

                        scratchRect.right = scratchRect.left + spinnerSize;
                        scratchRect.bottom = scratchRect.top + spinnerSize;

                        // The frame texture is loaded on first use.
                        if (!cellMesh.isLoaded()) {
                            cellMesh.loadFromResource(gl, context, OtherBlocks.cursorFrame, true);
                        }
                        cellMesh.drawRect(gl, scratchRect);

                        // The icon itself is drawn inside the frame, inset by 9 dp on each side.
                        scratchRect.inset(spinnerInsetX, spinnerInsetX);
                        cursorTexture.drawRect(gl, scratchRect);
                    }
                }

                // Zoom loupe: drawBackdrop, then a frame placed relative to the zoom point. The
                // flip flags reverse the offset's sign and put right or bottom before left or top,
                // so the same arithmetic places the frame on the other side of the point.
                if (boardState.zoomVisible) {
                    drawBackdrop(gl);

                    scratchRect.left = boardState.zoomX + (boardState.zoomFlipX ? boardState.zoomFrameOffset : -boardState.zoomFrameOffset);
                    scratchRect.right = scratchRect.left + (boardState.zoomFlipX ? -boardState.zoomFrameSize : boardState.zoomFrameSize);
                    scratchRect.top = boardState.zoomY + (boardState.zoomFlipY ? boardState.zoomFrameOffset : -boardState.zoomFrameOffset);
                    scratchRect.bottom = scratchRect.top + (boardState.zoomFlipY ? -boardState.zoomFrameSize : boardState.zoomFrameSize);

                    clueMesh.drawRect(gl, scratchRect);

                    // The mark uses its own offsets and size, and draws highlightTexture when
                    // zoomMarkActive and errorTexture otherwise.
                    scratchRect.left = boardState.zoomX + (boardState.zoomFlipX ? -boardState.zoomMarkOffsetX : boardState.zoomMarkOffsetX);
                    scratchRect.right = scratchRect.left + (boardState.zoomFlipX ? -boardState.zoomMarkSize : boardState.zoomMarkSize);
                    scratchRect.top = boardState.zoomY + (boardState.zoomFlipY ? -boardState.zoomMarkOffsetY : boardState.zoomMarkOffsetY);
                    scratchRect.bottom = scratchRect.top + (boardState.zoomFlipY ? -boardState.zoomMarkSize : boardState.zoomMarkSize);

                    (boardState.zoomMarkActive ? highlightTexture : errorTexture).drawRect(gl, scratchRect);
                }

                // Back to ordinary alpha blending for the untextured shapes below.
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                // clearScreen is the edit flag passed from onDrawFrame. Either it or a positive
                // countValue shows the count bubble near the zoom point, or near the touch point
                // without zoom.
                if (clearScreen || boardState.countValue > 0) {
                    // The bubble offset scales with density: at density 3 without zoom it is 80 /
                    // 1.5 × 3 = 160 px to the left (right when mirrored) and up.
                    int nSize = (int) ((boardState.zoomVisible ? (clearScreen ? 60 : 40) : 80) / 1.5f * density);

                    float x = boardState.zoomVisible ? boardState.zoomX : boardState.touchX;
                    float y = boardState.zoomVisible ? boardState.zoomY : boardState.touchY;

                    x += (boardState.mirrored ? nSize : -nSize);
                    y -= nSize;

                    // While editing, the bubble shows zoomCount alone; otherwise it shows
                    // countValue and countTotal side by side.
                    if (clearScreen)
                        drawProgressBar(gl, x, y, true, boardState.zoomCount, 0, false);
                    else
                        drawProgressBar(gl, x, y, true, boardState.countValue, boardState.countTotal, true);
                } else {

                    // Run-length bubbles appear only for runs longer than 3 cells, offset from the
                    // cursor cell by 70 or 110 dp / 1.5 depending on zoom. The row bubble goes to
                    // the side and the column bubble above.
                    int nSize = (int) ((boardState.zoomVisible ? 70 : 110) / 1.5f * density);

                    if (boardState.rowRunLength > 3) {

                        // setCellRect gives board coordinates, so the scroll position x, y is
                        // subtracted to get screen space.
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

                // Index 0 is the top clue button and 1 the side one; each is drawn while shown or
                // while still fading.
                for (int y = 0; y < 2; y++) {
                    GA.ClueRun run = boardState.clueRuns[y];
                    if (run.shown || run.fadeTicks != 0) {
                        scratchRect.set(run.rect);
                        // Top frames extend upward by pad, and further by topShift when mirrored
                        // with the shift enabled. Side frames extend by pad to the left, or to the
                        // right when mirrored.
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
                        // fadeTicks counts down from 160, so a shown button fades in and a hidden
                        // one fades out. With 40 ticks left, alpha is 191 when shown and 63 when
                        // hidden.
                        if (run.fadeTicks != 0) {
                            float f = run.fadeTicks / 160f;
                            if (run.shown) {
                                f = 1 - f;
                            }
                            alpha = (int) (f * 255f);
                        }
                        // Highlighted buttons use a lower frame alpha (0x40 instead of 0x88), and
                        // a fade scales it further.
                        int color = run.highlighted ? 0x40f8e080 : 0x88f8e080;
                        if (alpha != 255) {
                            color = Util.applyAlpha(color, alpha);
                        }
                        GlHelper.drawRoundRectStrokeGlow(gl, scratchRect, pad, color, density * 0.8f, 0x88807442);
                        // Each of the four button textures is loaded on first use, chosen by side
                        // and by the alternate flag.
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

                        scratchRect.set(run.rect);

                        // The icon sits 6 dp inside the button.
                        scratchRect.inset(density * 6, density * 6);

                        // Swapping left and right mirrors the side icon in mirrored layouts.
                        if (y == 1 && boardState.mirrored) {
                            float left = scratchRect.left;
                            scratchRect.left = scratchRect.right;
                            scratchRect.right = left;
                        }

                        // Tinted icons are premultiplied, so the fade scales the grey tint level
                        // itself, from 136 at full opacity downwards.
                        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        int tintLevel = alpha != 255 ? Util.scaleAlpha(136, alpha) : 136;
                        int tintColor = Util.grayColor(tintLevel);

                        texture.drawRectTinted(gl, scratchRect, tintColor);

                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                        // Only the side button blinks, and only while shown and not in its
                        // alternate form, with the same 500-of-1000 ms rhythm as the side panel.
                        if (boardState.clueBlinkStart != 0 && run.shown && !run.alternate && y == 1) {
                            if ((System.currentTimeMillis() - boardState.clueBlinkStart) % 1000 < 500)
                                GlHelper.drawRoundRectGlow(gl, run.rect, pad, density * 2, 0xffff4060);
                        }

                    }

                    // The order button beside each clue button goes through the same frame, fade
                    // and tint steps.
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

                            // For the top order icon, any direction other than 1 flips it
                            // vertically by swapping top and bottom.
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

                            // The side icon flips horizontally when exactly one of "direction is
                            // not 1" and "mirrored" holds, so mirroring cancels out an inverted
                            // direction.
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

                    // Dimming covers the whole view with translucent black over everything drawn
                    // so far.
                    if (boardState.dimmed) {
                        scratchRect.set(0, 0, viewWidth, viewHeight);
                        GlHelper.fillRect(gl, scratchRect, 0xa0000000);
                    }

                    // A non-negative badge number is drawn in an 80 × 23 dp box at the
                    // bottom-right corner of the area.
                    if (boardState.badgeNumber >= 0) {
                        scratchRect.bottom = boardState.areaHeight;
                        scratchRect.right = boardState.areaWidth;
                        scratchRect.top = scratchRect.bottom - 23 * density;
                        scratchRect.left = scratchRect.right - 80 * density;

                        GlHelper.strokeRoundRect(gl, scratchRect, density * 3, 0x80000000);

                        // The badge font is built on first use at 21 dp and then kept.
                        if (activeClue == null) {
                            activeClue = new GlHelper.DigitFont();
                            activeClue.build(gl, density * 21, game.numberTypeface, false, true);
                        }
                        // The number is anchored 5 dp left of and 3.5 dp above the area's
                        // bottom-right corner.
                        activeClue.drawNumberWithFlag(gl, boardState.badgeNumber, (int) (boardState.areaWidth - density * 5), (int) (boardState.areaHeight - density * 3.5f), 1, 1, -1, true);
                    }

                }
            }

            /**
             * Draws a round-ended bubble with one number, or, when rightValue is positive, two
             * numbers split by a slanted line. The bubble widens when the pair does not fit: with
             * radius 70, widths 60 and 40 and labelPadding 15, pairOffset = (60 + 40 + 33) / 2 −
             * 56 = 10.5, and the pair shifts 10 px right so the slash sits between them.
             */
            private void drawProgressBar(GL10 gl, float centerX, float centerY, boolean useMargins, int leftValue, int rightValue, boolean invertColors) {

                // The radius is 70/3 dp, so 70 px at density 3; the cast truncates.
                int radius = (int) (density * 23.333334f);
                // lineWidth is the 25 dp digit font size set in onSurfaceCreated, so the padding
                // is 5 dp.
                float labelPadding = lineWidth * 0.2f;

                // extra half-width of the bubble when two numbers are shown
                float pairOffset = 0f;
                // shift of the slash so that both numbers fit
                float shift;
                if (rightValue > 0) {
                    float leftNumberWidth = borderMeshB.measureNumber(leftValue, false);
                    float rightNumberWidth = borderMeshB.measureNumber(rightValue, false);
                    float pairGap = labelPadding * 2f * 1.1f;
                    float extraRadius = (leftNumberWidth + rightNumberWidth + pairGap) * 0.5f - radius * 0.8f;
                    if (extraRadius > 0f) pairOffset = extraRadius;

                    shift = (rightNumberWidth - leftNumberWidth) * 0.5f;
                } else {
                    shift = 0f;
                }

                float x = centerX;
                float y = centerY;
                // Clamping keeps the whole bubble, including pairOffset, at least 2 dp inside
                // areaWidth × areaHeight.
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

                // The bubble extends radius above and below the centre, and radius plus pairOffset
                // to each side.
                float top = y - (float) radius;
                float bottom = y + (float) radius;
                float left = x - (float) radius - pairOffset;
                float right = x + (float) radius + pairOffset;

                scratchRect.top = top;
                scratchRect.bottom = bottom;
                scratchRect.left = left;
                scratchRect.right = right;

                // invertColors makes the fill translucent.
                int fillColor = invertColors ? 0xa0ffffff : 0xffffffff;

                // The corner radius equals the half height, so the ends are fully round.
                GlHelper.drawRoundRectStrokeGlow(gl, scratchRect, (float) radius, fillColor, density * 0.5f, 0x60000000);

                float anchorX = x - shift;
                // The slash runs from lower left to upper right around anchorX and spans 0.9 of
                // lineWidth vertically.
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

                // The two numbers sit 1.1 × labelPadding either side of the slash and are passed
                // opposite alignment values.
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
                // With roundCaps the width comes from the current viewport's cell size, which
                // differs from boardState's inside animated clue panels.
                if (roundCaps) {
                    dimension = vertical ? cellHeight : cellWidth;
                } else {
                    BoardSnapshot state = boardState;
                    dimension = vertical ? state.cellHeight : state.cellWidth;
                }

                // Minor lines are 5% of a cell and major ones 8%; at 40 px that is 2 and 3.2 px.
                float minorWidth = dimension * 0.05f;
                float majorWidth = dimension * 0.08f;

                // Minor lines keep gridColor's RGB with alpha forced to 0xA0.
                int minorColor = boardState.gridColor & 0xffffff | 0xa0000000;

                for (int i = rangeStart; i < rangeEnd; i++) {
                    if (vertical) {
                        setRect(lineStartOffset, i, lineEndOffset, i);
                    } else {
                        setRect(i, lineStartOffset, i, lineEndOffset);
                    }
                    // A line is major when it matches either given index or, with markEveryFifth,
                    // any index divisible by 5, 0 included.
                    boolean isMajor = (i == majorA || i == majorB || (markEveryFifth && i % 5 == 0));
                    float lineWidth = isMajor ? majorWidth : minorWidth;
                    float l = scratchRect.left;
                    float r = scratchRect.right;
                    // The chosen line is lengthened at each end by 0.08 × 0.49 of a cell, just
                    // under half a major line width.
                    if (fadeMinor && fadeValue == i && vertical) {
                        l -= cellWidth * 0.08f * 0.49f;
                        r += cellWidth * 0.08f * 0.49f;
                    }

                    // Each line becomes a pill from its start to its end with the chosen width and
                    // colour.
                    arrows.addPill(gl, l, scratchRect.top, r, scratchRect.bottom, lineWidth, isMajor ? boardState.gridColor : minorColor);
                }
            }


            private boolean hasOverlay;
            /**
             * Per-frame tile flags: dimmed scales tile alpha by dimAlpha, and clipped switches
             * tile colours to premultiplied. onDrawFrame sets both before the cell loop, then
             * turns clipped off and dimmed on after it.
             */
            private boolean dimmed;
            private boolean clipped;
            /**
             * Visible cell window, set in onDrawFrame; drawTile's arrow scan treats cells inside
             * it differently from those outside.
             */
            private int firstCol;
            private int firstRow;
            private int endCol;
            private int endRow;
            private GlHelper.ScaledTexture backgroundTexture = new GlHelper.ScaledTexture();
            private GlHelper.ImageTexture overlayTexture = new GlHelper.ImageTexture();
            private GlHelper.QuadBatch spriteBatch = new GlHelper.QuadBatch();
            private GlHelper.TextureSprite tileSprites = new GlHelper.TextureSprite();
            /**
             * Reused arrow marks. drawTile fills entries 0..markCount−1, and onDrawFrame draws
             * them and resets the count, so the objects are not reallocated each frame.
             */
            private ArrayList marks = new ArrayList<>();

            /**
             * Draws a rounded panel around a cell strip. Active panels get a solid glow plus an
             * arrow (mirrored flag) or a triangle; inactive ones get a gradient stroke that fades
             * along the strip.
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
                // Vertical strips start below the header when there is one, unless the board is
                // mirrored.
                if (!horizontal && boardState.hasHeader && !boardState.mirrored) {
                    clipRect.top += boardState.headerHeight;
                }
                if (active) {
                    GlHelper.drawRoundRectStrokeGlow(gl, clipRect, radius, fillColor, density * 0.8F, outline);
                    // The arrow area is capped at three cells along the strip and centred: a 400
                    // px strip with 40 px cells is inset by 140 px at each end, leaving 120.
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
                        drawTriangle(gl, clipRect, -2011160544, horizontal, horizontal && boardState.mirrored);
                    }
                } else {
                    // direction is 1 or −1 for horizontal strips (−1 when mirrored) and 0 for
                    // vertical ones; vertical is its 0/1 counterpart.
                    int direction = 0;
                    if (horizontal) {
                        if (boardState.mirrored) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                    }
                    int vertical = !horizontal ? 1 : 0;
                    // The gradient runs over 27 dp, from fillColor to the same RGB with zero
                    // alpha.
                    GlHelper.strokeGradientRoundRect(gl, clipRect, radius, fillColor, fillColor & 0xffffff,
                            direction, vertical, density * 27.0F, false);
                    GlHelper.drawProgressRoundRect(gl, clipRect, radius, density * 0.8F, outline,
                            outline & 0xffffff, direction, vertical, density * 27.0F);
                }
            }

            /**
             * Draws each particle batch whose effect spec has the requested kind, one sprite batch
             * per particle batch. Alpha follows the phase, 1 − decay × age. Particles past their
             * lifetime or fully transparent are skipped, and a batch with nothing visible issues
             * no GL calls.
             */
            private void drawParticles(GL10 gl, int kind) {
                float particleScale = boardState.particleScale;
                // Batches are matched to specs by index, so GA.effectSpecs needs at least as many
                // entries as particleBatches.
                for (int i = 0; i < boardState.particleBatches.length; i++) {
                    GA.EffectSpec spec = GA.effectSpecs[i];
                    if (spec.kind != kind) {
                        continue;
                    }
                    Batch batch = boardState.particleBatches[i];
                    if (batch.count == 0) {
                        continue;
                    }
                    // Textures come from getCachedTexture and are loaded on first use; a null
                    // result skips the whole batch.
                    GlHelper.Texture texture = getCachedTexture(gl, spec.textureId);
                    if (texture == null) {
                        continue;
                    }
                    boolean batchOpen = false;
                    for (int particleIndex = 0; particleIndex < batch.count; particleIndex++) {
                        Particle particle = (Particle) batch.items.get(particleIndex);
                        float age = particle.age;
                        if (age > spec.lifetime) {
                            continue;
                        }
                        // phase falls from 1 as the particle ages; with decay 0.5 it reaches 0.5
                        // at age 1.
                        float phase = 1.0F - spec.decay * age;
                        int alpha;
                        // Pulsing effects fade in linearly over the first 0.2 after spawnTime (at
                        // 0.1 alpha is 127). After that they follow 2 × strength × phase, with
                        // phase capped at 1.
                        if (spec.pulsing) {
                            if (phase > 1.0F) {
                                phase = 1.0F;
                            }
                            if (age < particle.spawnTime + 0.2F) {
                                alpha = Util.clampInt((int) ((age - particle.spawnTime) * 5.0F * 255.0F), 0, spec.maxAlpha);
                            } else {
                                alpha = Util.clampInt((int) (spec.strength * (2.0F * phase)), 0, spec.maxAlpha);
                            }
                        } else {
                            // Other effects rise and fall with phase and peak at phase 0.5; phases
                            // 0.75 and 0.25 both give half of strength.
                            float fade = phase < 0.5F ? 2.0F * phase : 2.0F * (1.0F - phase);
                            alpha = Util.clampInt((int) (spec.strength * fade), 0, spec.maxAlpha);
                        }
                        if (alpha == 0) {
                            continue;
                        }
                        // The batch is opened on the first visible particle, with additive or
                        // premultiplied blending as the spec says.
                        if (!batchOpen) {
                            batchOpen = true;
                            gl.glBlendFunc(GL10.GL_ONE, spec.additive ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
                            spriteBatch.beginWithTexture(texture, true);
                        }
                        float spriteWidth;
                        float spriteHeight;
                        // spreadAnim sprites keep a fixed height of 25 units × particleScale.
                        // Their width gains the full spreadScale once phase is 0.25 or more and
                        // scales in linearly below that. Other sprites are square and grow with
                        // phase.
                        if (spec.spreadAnim) {
                            spriteWidth = particle.size * ((phase < 0.25F ? phase * 4.0F : 1.0F) * spec.spreadScale + 1.0F) * particleScale;
                            spriteHeight = 25.0F * particleScale;
                        } else {
                            spriteWidth = particle.size * (phase * spec.spreadScale + 1.0F) * particleScale;
                            spriteHeight = spriteWidth;
                        }
                        float angle = particle.rotation * 0.01745329F;
                        // Positions and sizes are multiplied by particleScale, and the colour
                        // packs alpha through Util.replicateByte.
                        spriteBatch.addRotatedQuad(gl, particle.x * particleScale, particle.y * particleScale,
                                spriteWidth, spriteHeight, angle, Util.replicateByte(alpha));
                    }
                    if (batchOpen) {
                        spriteBatch.end(gl);
                    }
                }
                // Restores the default blend, whatever blend the batches used.
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            /**
             * Draws a cell as a cross-fade between its previous and its current tile; finished or
             * blocked cells show only the solution at full alpha. The state picks previousAlpha
             * and the solution gets 255 minus it, so the two always add up to 255.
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
                    // HINT pulses: 0.5 − cos(...) × 0.5 swings between 0 and 1 as animTime grows,
                    // so the previous tile's alpha moves between 0 and 255.
                    previousAlpha = Util.clampInt((int) ((0.5 - Math.cos(cell.animTime * 7.853981633974483) * 0.5) * 255.0), 0, 255);
                    previousInset = 0.0F;
                } else if (state == BoardModel.CellState.LOCKED) {
                    previousAlpha = 128;
                    previousInset = 0.0F;
                } else if (state == BoardModel.CellState.MULTISOL) {
                    // MULTISOL blinks: on for 400 ms of every 800, at 160 when previous is −1 and
                    // 120 otherwise, and 0 while off.
                    previousAlpha = System.currentTimeMillis() % 800L < 400L ? cell.previous == -1 ? 160 : 120 : 0;
                    previousInset = 0.0F;
                } else if (boardState.legacyAlpha) {
                    // legacyAlpha ramps the previous alpha to 128 by animTime 0.3, then holds 128,
                    // or 255 for OPEN_DELAY_HIDDEN. The insets are alpha / 510 and (255 − alpha) /
                    // 510 of the cell: at 128 the solution shrinks by about 0.251 and the previous
                    // tile by 0.249.
                    float animTime = cell.animTime;
                    if (animTime > 0.3F) {
                        previousAlpha = cell.animState == BoardModel.CellState.OPEN_DELAY_HIDDEN ? 255 : 128;
                    } else {
                        previousAlpha = Util.clampInt((int) (animTime * 128.0F * 3.3333333F), 0, 128);
                    }
                    solutionInset = 0.0019607844F * previousAlpha;
                    previousInset = (255 - previousAlpha) * 0.0019607844F;
                } else {
                    // Otherwise alpha ramps to 255 by animTime 0.3 (at 0.15 it is 127) and then
                    // drops to 128.
                    float animTime = cell.animTime;
                    if (animTime > 0.3F) {
                        previousAlpha = 128;
                    } else {
                        previousAlpha = Util.clampInt((int) (animTime * 255.0F * 3.3333333F), 0, 255);
                    }
                    previousInset = 0.0F;
                }
                // A blocked previous tile is not drawn, though the solution still gets the reduced
                // alpha.
                if (!BoardModel.Cell.isBlocked(cell.previous)) {
                    drawTile(gl, cell.previous, col, row, previousAlpha, previousInset);
                }
                // The solution's alpha is the complement of the previous tile's.
                drawTile(gl, cell.solution, col, row, 255 - previousAlpha, solutionInset);
            }

            /**
             * Maps a tile code to an atlas frame and tint and draws it, or records marks for arrow
             * codes. 0 → frame 1, −30 → frame 2, ≤ −33 → arrow marks, −24 to −32 → frame −21 −
             * tile, −2 to −23 → frame 9 tinted palette[−1 − tile], ≥ 1 → frame 0 tinted
             * palette[tile], −1 → frame 11.
             */
            private void drawTile(GL10 gl, int tile, int col, int row, int alpha, float inset) {
                boolean selected = isSelected;
                // Empty cells (−1) are skipped unless isSelected, which buildAtlas sets for a
                // selected wide atlas.
                if (tile == -1 && !selected) {
                    return;
                }
                // Dimming scales alpha: a dimAlpha of 128 turns 255 into 128.
                if (dimmed) {
                    alpha = boardState.dimAlpha * alpha / 255;
                }
                // A zero alpha draws nothing.
                if (alpha == 0) {
                    return;
                }
                // Default tint, kept when no branch below replaces it, e.g. tile 0 with a palette
                // but no selection.
                int tint = -15198184;
                int frame;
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
                        // Codes ≤ −41 hold two directions, one per side, and isSideOpen chooses
                        // horizontal (−33, −35) or vertical (−37, −39). Codes −33 to −40 have one
                        // direction, taken from arrowType, so the second side returns.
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
                                return;
                            }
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
                        // Step to the next cell of the run: −33 goes +x, −35 goes −x, −37 goes +y
                        // and −39 goes −y.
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
                        // The cell before this one is checked. If it is visible and continues the
                        // same run, this side is skipped, because the run is recorded from that
                        // earlier cell. If it is outside the window but on the board and continues
                        // the run, the mark is flagged joined so its line reaches the cell edge.
                        int prevCol = col - colStep;
                        int prevRow = row - rowStep;
                        boolean joined;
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
                        // Walks forward from this tile. Continuation codes add one and keep going
                        // while the next cell is on the board and at most one cell past the
                        // visible window; an end code adds one and stops. Under arrow −33, pieces
                        // −34, −34, −33 give length 3.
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
                                // The walk continues only while the next cell stays on the board
                                // and within one cell past the visible window in the direction of
                                // travel.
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
                            // Length 0 means the tile is neither a continuation nor an end for its
                            // arrow, so no mark is added.
                            if (length > 0) {
                                GA.Mark mark;
                                // Marks are reused by index. markCount counts those filled in this
                                // pass, and the list grows only when it runs out.
                                if (markCount < marks.size()) {
                                    mark = (GA.Mark) marks.get(markCount);
                                } else {
                                    mark = new GA.Mark();
                                    marks.add(mark);
                                }
                                markCount++;
                                mark.vertical = vertical;
                                mark.negative = negative;
                                mark.joined = joined;
                                mark.visible = true;
                                int last = length - 1;
                                // The mark is stored at the run's last cell, col + colStep ×
                                // (length − 1); from column 4 with step −1 and length 3 it lands
                                // on column 2.
                                mark.col = col + colStep * last;
                                mark.row = row + rowStep * last;
                                mark.length = length;
                                // Negative directions use lockedColor and positive ones openColor,
                                // with the tile alpha in the top byte.
                                mark.color = (negative ? boardState.lockedColor : boardState.openColor) & 0xffffff | alpha << 24;
                            }
                            break;
                        }
                    }
                    return;
                } else if (tile <= -24) {
                    // Example: −24 gives frame 3 tinted openColor, −25 gives frame 4 with
                    // lockedColor, and −32 gives frame 11.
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
                        // −2 maps to palette index 1 and −3 to 2; an index past the palette falls
                        // back to 0.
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
                        // Codes past the palette fall back to entry 0.
                        int colorIndex = tile >= boardState.palette.length ? 0 : tile;
                        tint = boardState.palette[colorIndex];
                    } else {
                        tint = boardState.defaultColor;
                    }
                    frame = 0;
                } else {
                    if (tile != -1) {
                        return;
                    }
                    // Reached only for −1, and only when isSelected, since every other code
                    // returned or was handled earlier.
                    tint = boardState.palette[0];
                    frame = 11;
                }
                // Cells are placed without the viewport offset and, when inset is positive, shrunk
                // by inset × cell size on each side.
                setRawCellRect(col, row);
                if (inset > 0.0F) {
                    scratchRect.inset(cellWidth * inset, cellHeight * inset);
                }
                // With clipped set the colour is premultiplied by alpha; otherwise alpha simply
                // replaces the tint's top byte.
                int drawColor = clipped ? Util.premultiplyColor(tint, alpha) : alpha << 24 | 0xffffff & tint;
                tileSprites.drawFrameInRect(gl, frame, scratchRect, drawColor);
            }

            /**
             * Marker version of drawCell: the previous and current tiles share one tint and split
             * 255 alpha between them. LOCKED holds 128; otherwise the previous tile ramps to 255
             * by animTime 0.3 and then sits at 192.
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
                // Only tile 0 with non-zero alpha produces a sprite, drawn as atlas frame 10 in
                // the viewport-offset cell rect.
                if (tile != -1 && alpha != 0 && tile == 0) {
                    setCellRect(col, row);
                    int drawColor = clipped ? Util.premultiplyColor(tint, alpha) : alpha << 24 | 0xffffff & tint;
                    tileSprites.drawFrameInRect(gl, 10, scratchRect, drawColor);
                }
            }

            /**
             * Looks the texture up by boxed resource id and loads it on a miss. The map keeps
             * every texture until onSurfaceCreated clears it, so each id is loaded once per GL
             * context.
             */
            private GlHelper.Texture getCachedTexture(GL10 gl, int resourceId) {
                GlHelper.Texture texture = (GlHelper.Texture) textureCache.get(resourceId);
                if (texture != null) {
                    return texture;
                }
                GlHelper.Texture created = new GlHelper.Texture();
                created.loadFromResource(gl, BoardView.this.context, resourceId, true);
                textureCache.put(resourceId, created);
                return created;
            }

            /**
             * Marks all three digit fonts stale; a builtSize of 0 makes the next resizeSlot
             * rebuild.
             */
            private void resetSlots() {
                for (int i = 0; i < 3; i++) {
                    slots[i].buffer.invalidateTexture();
                    slots[i].builtSize = 0.0F;
                }
            }

            /**
             * A line is hidden when its index equals the start (across) or end index of the
             * selected line while a selection rectangle exists, or otherwise of the last line. In
             * all other cases it is visible unless hints are hidden or the line itself is
             * invisible.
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
             * Loads the background picture for activeCellIndex into backgroundTexture and sets
             * baseScale from GA.pulseValues. Both arrays are indexed modulo their length, so index
             * 7 with five names picks the third. Nothing is loaded while no cell is active.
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
                baseScale = pulses[index % pulses.length];
                String[] names = GA.imageNames;
                // downsample decodes at sample size 2. The bitmap is recycled right after the
                // upload, leaving the pixels only in the texture.
                Bitmap bitmap = UApp.decodeBitmapOrDefault("img/" + names[currentIndex % names.length], false,
                        downsample ? 2 : 1);
                backgroundTexture.loadFromBitmap(gl, bitmap, false);
                bitmap.recycle();
            }

            /**
             * Loads the cell, error and highlight textures once; cellMesh's loaded state guards
             * all three.
             */
            public void loadTextures(GL10 gl) {
                if (cellMesh.isLoaded()) {
                    return;
                }
                cellMesh.loadFromResource(gl, BoardView.this.context, DrawableIds.cellTexture, true);
                errorTexture.loadFromResource(gl, BoardView.this.context, DrawableIds.errorTexture, true);
                highlightTexture.loadFromResource(gl, BoardView.this.context, DrawableIds.highlightTexture, true);
            }

            /**
             * Sizes a digit font to 80% of the smaller cell side, at least 1 px. It rebuilds only
             * on a change of 1.1 px or more (2.2 with thick lines): built at 32, 41 px cells give
             * 32.8 and keep it, while 42 px cells give 33.6 and rebuild.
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
                    marker.builtSize = marker.targetSize;
                    // The width is scaled by game.widthScale, and game.heightScale is passed as
                    // the next argument.
                    marker.buffer.build(gl, marker.builtSize * BoardView.this.game.widthScale,
                            BoardView.this.game.heightScale, true, true);
                }
            }

            /**
             * Draws a recorded mark as a shaft with an optional head, positioned from the mark's
             * last cell. The two directions of an axis use different lanes in the cell: for
             * vertical marks the positive shaft sits at 32.5% of the width and the negative one at
             * 67.5%, so opposite arrows in the same cells do not overlap.
             */
            void drawMarkerArrow(GL10 gl, GA.Mark mark) {
                float cellLeft = mark.col * cellWidth;
                float cellTop = mark.row * cellHeight;
                if (mark.vertical) {
                    float half = cellWidth * 0.5F;
                    boolean negative = mark.negative;
                    // stripStart is the left edge of the shaft's half-cell lane.
                    float stripStart = cellLeft + (negative ? half - cellWidth * 0.075F : cellWidth * 0.075F);
                    float lineStart = cellTop + cellHeight * 0.15F;
                    float upperBase = 0.45F * cellHeight + cellTop;
                    float lineEnd = 0.55F * cellHeight + cellTop;
                    float lowerTip = cellHeight * 0.85F + cellTop;
                    float wingStart = stripStart + 0.15F * half;
                    float center = stripStart + 0.5F * half;
                    float wingEnd = stripStart + 0.85F * half;
                    float thickness = half * 0.25F;
                    // Negative vertical marks point up. The head spans 15%–45% of the cell height,
                    // and the shaft runs down through length − 1 more cells, to the cell edge when
                    // joined or to 85% of the cell otherwise.
                    if (negative) {
                        if (mark.visible) {
                            GlHelper.drawTriangle(gl, center, lineStart, wingStart, upperBase, wingEnd, upperBase, mark.color);
                            lineStart = upperBase;
                        }
                        lineEnd = (mark.joined ? cellTop + cellHeight : lowerTip) + cellHeight * (mark.length - 1);
                    } else {
                        // Positive marks point down, with the head from 55% to 85% and the shaft
                        // reaching back up length − 1 cells. For length 3, 40 px cells and a last
                        // cell with top 200, the shaft runs from 126 to 222 and the tip is at 234.
                        if (mark.visible) {
                            GlHelper.drawTriangle(gl, center, lowerTip, wingStart, lineEnd, wingEnd, lineEnd, mark.color);
                        } else {
                            // Without a head, the shaft runs on to where the tip would have been.
                            lineEnd = lowerTip;
                        }
                        lineStart = (!mark.joined ? lineStart : cellTop) - cellHeight * (mark.length - 1);
                    }
                    // Shaft thickness is a quarter of half a cell: 5 px for 40 px cells.
                    GlHelper.drawLine(gl, center, lineStart, center, lineEnd, thickness, mark.color);
                } else {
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
                    // Negative horizontal marks point left with the shaft running right through
                    // the run; positive ones point right with the shaft running back to the left.
                    if (negative) {
                        if (mark.visible) {
                            GlHelper.drawTriangle(gl, lineStart, center, leftBase, wingStart, leftBase, wingEnd, mark.color);
                            lineStart = leftBase;
                        }
                        lineEnd = (mark.joined ? cellLeft + cellWidth : rightTip) + cellWidth * (mark.length - 1);
                    } else {
                        if (mark.visible) {
                            GlHelper.drawTriangle(gl, rightTip, center, lineEnd, wingStart, lineEnd, wingEnd, mark.color);
                        } else {
                            lineEnd = rightTip;
                        }
                        lineStart = (!mark.joined ? lineStart : cellLeft) - cellWidth * (mark.length - 1);
                    }
                    GlHelper.drawLine(gl, lineStart, center, lineEnd, center, thickness, mark.color);
                }
            }

            /**
             * Number of marks filled this frame. drawTile advances it and onDrawFrame resets it to
             * 0 after drawing them.
             */
            private int markCount;
            private Bitmap maskBitmap;
            private Bitmap tempBitmap;
            private int uploadedVersion;
            private int sideClueIndex;
            private boolean reloadPending;
            private int frameCounter;
            private volatile boolean fontReady;
            private volatile boolean boardReady;
            private Bitmap imageBitmap;
            int surfaceState;
            private int lastCol;
            private int lastRow;
            private float sideClueLeftOffset;
            private GlHelper.DigitFont sideClueLeft = null;
            private Marker[] markers = new Marker[3];
            private GlHelper.SpriteBuffer spriteBuffer = new GlHelper.SpriteBuffer();
            private GlHelper.QuadBatch quadBatch = new GlHelper.QuadBatch();
            private GlHelper.LineBatch lineBatch = new GlHelper.LineBatch();
            /**
             * Board version prepareBoard last ran for; −1 makes the first frame prepare.
             */
            private int preparedVersion = -1;
            private RectF cursorRect = new RectF();
            private RectF editRect = new RectF();
            private Rect tmpRect = new Rect();
            private RectF rowHighlightRect = new RectF();
            private RectF columnHighlightRect = new RectF();

            // render thread
            @Override
            public void onDrawFrame(GL10 gl) {
                // Returns at once after release() has nulled the renderer.
                if (renderer == null) {
                    return;
                }
                // Without data the thread sleeps 50 ms and checks again. If there is still
                // nothing, it clears the screen and asks for a refresh instead of drawing a stale
                // board.
                if (!boardDirty) {
                    Gfx.Logger.log("no data");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    if (!boardDirty) {
                        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                        // refresh() posts renderTask on the handler, and renderTask sets
                        // boardDirty for a later frame.
                        refresh();
                        Gfx.Logger.log("no data2");
                        return;
                    }
                }

                // The swap exchanges references only. renderTask writes the other object under the
                // same lock, so neither side sees a half-swapped pair.
                if (frameDirty) {
                    synchronized (frameLock) {
                        // swap
                        BoardSnapshot temp = nextState;
                        nextState = boardState;
                        boardState = temp;
                        frameDirty = false;
                    }
                }
                // A snapshot without a screen size cannot be laid out; a refresh is requested once
                // the surface itself has a size.
                if (boardState.screenWidth <= 0 || boardState.screenHeight <= 0) {
                    Gfx.Logger.log("no size, surf: " + viewWidth + "x" + viewHeight);
                    if (viewWidth > 0 && viewHeight > 0) {
                        refresh();
                    }
                    return;
                }

                // Each frame starts with the board's own cell size at the origin.
                resetViewport();
                // prepareBoard runs again only when boardVersion has moved on since the last
                // preparation.
                if (preparedVersion != boardVersion) {
                    prepareBoard(gl, true);
                }
                // prepareBoardLayers runs on every frame.
                prepareBoardLayers(gl);
                // GL objects are prepared once, until boardReady is cleared.
                if (!boardReady) {
                    prepareGlObjects();
                    boardReady = true;
                }
                gl.glViewport(0, 0, viewWidth, viewHeight);
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // Top-left origin with y growing downwards, matching view pixel coordinates.
                GLU.gluOrtho2D(gl, 0, viewWidth, viewHeight, 0);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();

                // The background is drawn opaque, so blending stays off until the board backdrop
                // is done.
                GlHelper.resetRenderState(gl);
                gl.glDisable(GL10.GL_BLEND);
                float scale = (boardState.zoom * 0.1f + 1.0f) * (boardState.zoomScale * baseScale);
                float scaleDiff = scale / boardState.zoom * 0.05f;
                // the background scrolls slower than the board
                float sx2 = (boardState.scrollX + boardState.screenWidth * 0.5f) * scaleDiff - boardState.screenWidth * 0.5f;
                float sy2 = (boardState.scrollY + boardState.screenHeight * 0.5f) * scaleDiff - boardState.screenHeight * 0.5f;
                int color = boardState.dimBackground ? 0xFF888888 : 0xFFFFFFFF;
                edgeMesh.drawRegion(gl, 0, 0, viewWidth, viewHeight, scale, boardState.dimBackground, color, sx2, sy2);
                gl.glTranslatef(-boardState.scrollX, -boardState.scrollY, 0);
                int left = boardState.cluesRight ? 0 : -boardState.sideClueWidth;
                int right = boardState.cluesRight ? boardState.columns + boardState.sideClueWidth : boardState.columns;
                int top = -boardState.topClueHeight;
                int bottom = boardState.rows;
                if (boardState.cluesBothSides) {
                    if (boardState.cluesRight) {
                        left -= boardState.sideClueWidth;
                    } else {
                        right += boardState.sideClueWidth;
                    }
                    bottom += boardState.topClueHeight;
                }
                dimmed = boardState.colorMode || (boardState.boardColor == -1) || (boardState.fillColor == 0xFF181818);
                boolean clip = boardState.colorMode && (boardState.boardColor != -1);
                setRect(left - 0.6f, top - 0.6f, right + 0.6f, bottom + 0.6f);
                float boardLeft = scratchRect.left;
                float boardTop = scratchRect.top;
                borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true, boardState.boardColor, 0, 0);
                clipRect.set(scratchRect);
                if (clip) {
                    setRect(0, 0, boardState.columns, boardState.rows);
                    borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true, 0xFFFFFFFF, 0, 0);
                }

                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                GlHelper.drawRectBorder(gl, clipRect, boardState.cellSizeX * 0.025f, 0x80404040);

                int startCol = (int) (boardState.scrollX / boardState.cellSizeX);
                int startRow = (int) (boardState.scrollY / boardState.cellSizeY);
                int visLeft = Math.max(0, startCol);
                int visTop = Math.max(0, startRow);
                int endCol = (int) ((boardState.scrollX + boardState.screenWidth) / boardState.cellSizeX) + 1;
                int endRow = (int) ((boardState.scrollY + boardState.screenHeight) / boardState.cellSizeY) + 1;
                int visRight = Math.max(0, Math.min(boardState.columns, endCol));
                int visBottom = Math.max(0, Math.min(boardState.rows, endRow));
                firstCol = Math.max(0, Math.min(visLeft + (boardState.cluesRight ? 0
                        : (int) (boardState.cluePanels[1].reserved / boardState.cellSizeX)), visRight));
                firstRow = Math.max(0, Math.min(visTop + (int) (boardState.cluePanels[0].reserved / boardState.cellSizeY),
                        visBottom));
                lastCol = boardState.cluesRight ? Math.max(0, Math.min(visRight
                        - (int) (boardState.cluePanels[1].reserved / boardState.cellSizeX), visRight)) : visRight;
                lastRow = visBottom;
                int cellLeft = boardState.scrollX < 0 ? startCol - 1 : startCol;
                int cellTop = boardState.scrollY < 0 ? startRow - 1 : startRow;
                if (boardState.showImage) {
                    uploadFont(gl);
                    if (fontTexture != null) {
                        if (boardState.imageAlpha > 0) {
                            int imageColor = boardState.imageAlpha << 24 | 0xFFFFFF;
                            setRect(0, 0, boardState.columns, boardState.rows);
                            if (boardState.imageFit == 0) {
                                int w = fontTexture.getWidth();
                                float ar = (float) fontTexture.getHeight() / w;
                                float f1 = scratchRect.right - scratchRect.left;
                                float f2 = scratchRect.bottom - scratchRect.top;
                                float f3 = f2 / ar;
                                float t1, t2, t3, t4;
                                if (f1 < f3) {
                                    float aar = f1 / f3;
                                    t1 = (aar + 1.0f) * 0.5f;
                                    t3 = (1.0f - aar) * 0.5f;
                                    t4 = 0.0f;
                                    t2 = 1.0f;
                                } else {
                                    float aar = f2 / (ar * f1);
                                    t2 = (aar + 1.0f) * 0.5f;
                                    t4 = (1.0f - aar) * 0.5f;
                                    t3 = 0.0f;
                                    t1 = 1.0f;
                                }
                                fontTexture.drawRegion(gl, scratchRect.left, scratchRect.top, f1, f2, t3, t4, t1, t2, true,
                                        imageColor);
                            } else {
                                GA.fitImageRect(scratchRect, boardState.imageFit, fontTexture.getWidth(),
                                        fontTexture.getHeight());
                                fontTexture.drawRectTinted(gl, scratchRect, imageColor);
                            }
                            dimmed = false;
                        }
                        clipped = boardState.cellAlpha != 255;
                    }
                }

                drawGridLines(gl, firstCol, lastCol, firstRow, lastRow, true, true, false, false, false, false, -1, -1, -1,
                        -1, false, false, false, false, 0, 0);
                setRect(left, top, right, bottom);
                GlHelper.drawRectBorder(gl, scratchRect, boardState.cellSizeX * 0.08f, boardState.lineColor);
                spriteBatch.begin(spriteBuffer, true);
                if (dimmed) gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);

                for (int i = firstRow; i < lastRow; i++) {
                    for (int j = firstCol; j < lastCol; j++) {
                        Puzzle.Cell cell = boardState.cell(j, i);
                        if (boardState.hasSelection && j >= boardState.selectionLeft && j <= boardState.selectionRight
                                && i >= boardState.selectionTop && i <= boardState.selectionBottom && !cell.fixed) {
                            if (!boardState.selectionByColor) {
                                drawTileAt(gl, boardState.cellIndex(j, i), j, i, 255, 0);
                                continue;
                            }
                            byte cellColor = cell.colorIndex;
                            if (cellColor == -1 || cellColor == boardState.selectionColor || cell.isCleared()) {
                                drawTileAt(gl, boardState.cellIndex(j, i), j, i, 255, 0);
                                continue;
                            }
                        }

                        drawBoardCell(gl, cell, j, i);
                    }
                }
                spriteBatch.end(gl);
                if (dimmed) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                clipped = false;
                dimmed = true;
                if (markCount > 0) {
                    for (int i = 0; i < markCount; i++) {
                        drawMark(gl, (GA.Mark) marks.get(i));
                    }
                    markCount = 0;
                }
                {
                    GA.ClueRun run = boardState.cluePanels[0];
                    float scaledH = Math.max(cellHeight * 0.33f, density * 8);
                    scratchRect.left = firstCol * cellWidth;
                    scratchRect.right = lastCol * cellWidth;
                    int edgeTexture = GA.pickEdgeTexture(run, cellHeight, boardState.scrollY, boardState.rows,
                            boardState.screenHeight, false, true);
                    if (edgeTexture != 0) {
                        scratchRect.top = boardState.scrollY;
                        float h;
                        if (run.floating) {
                            scratchRect.top += run.size;
                            h = Math.min(scaledH, boardState.rows * cellHeight - boardState.scrollY - run.size);
                        } else {
                            h = scaledH;
                        }
                        if (h > 1) {
                            scratchRect.bottom = scratchRect.top + h;
                            GlHelper.fillRectGradient(gl, scratchRect, edgeTexture, edgeTexture, 0, 0);
                        }
                    }

                    edgeTexture = GA.pickEdgeTexture(run, cellHeight, boardState.scrollY, boardState.rows,
                            boardState.screenHeight, false, false);
                    if (edgeTexture != 0) {
                        scratchRect.bottom = boardState.scrollY + boardState.screenHeight;
                        scratchRect.top = scratchRect.bottom - scaledH;
                        GlHelper.fillRectGradient(gl, scratchRect, 0, 0, edgeTexture, edgeTexture);
                    }
                }

                {
                    GA.ClueRun run = boardState.cluePanels[1];
                    float scaledW = Math.max(cellWidth * 0.33f, density * 8);
                    scratchRect.top = firstRow * cellHeight;
                    scratchRect.bottom = lastRow * cellHeight;
                    int edgeTexture = GA.pickEdgeTexture(run, cellWidth, boardState.scrollX, boardState.columns,
                            boardState.screenWidth, boardState.cluesRight, true);
                    if (edgeTexture != 0) {
                        scratchRect.left = boardState.scrollX;
                        float w;
                        if (!boardState.cluesRight && run.floating) {
                            scratchRect.left += run.size;
                            w = Math.min(scaledW, boardState.columns * cellWidth - boardState.scrollX - run.size);
                        } else {
                            w = scaledW;
                        }
                        scratchRect.right = scratchRect.left + w;
                        GlHelper.fillRectGradient(gl, scratchRect, edgeTexture, 0, edgeTexture, 0);
                    }

                    edgeTexture = GA.pickEdgeTexture(run, cellWidth, boardState.scrollX, boardState.columns,
                            boardState.screenWidth, boardState.cluesRight, false);
                    if (edgeTexture != 0) {
                        scratchRect.right = boardState.scrollX + boardState.screenWidth;
                        float w;
                        if (boardState.cluesRight && run.floating) {
                            scratchRect.right -= run.size;
                            w = Math.min(scaledW, boardState.scrollX + boardState.screenWidth - run.size);
                        } else {
                            w = scaledW;
                        }
                        scratchRect.left = scratchRect.right - w;
                        GlHelper.fillRectGradient(gl, scratchRect, 0, edgeTexture, 0, edgeTexture);
                    }
                }

                // ruler numbers every 5 cells
                if (boardState.showRuler) {
                    uploadLabels(gl);
                    borderMeshA.begin();
                    float f = boardState.cellSizeY * 0.08f;
                    if (boardState.columns >= 15) {
                        for (int i = (firstCol + 4) / 5 * 5; i <= lastCol && i < boardState.columns; i += 5) {
                            if (i == 0) {
                                continue;
                            }
                            drawCursor(gl, offsetX + i * cellWidth - f, Math.min(boardState.scrollY + boardState.screenHeight,
                                    boardState.rows * boardState.cellSizeY) - f - 0, i, 1);
                        }
                    }
                    if (boardState.rows >= 15) {
                        for (int i = (firstRow + 4) / 5 * 5; i <= lastRow && i < boardState.rows; i += 5) {
                            if (i == 0) {
                                continue;
                            }
                            float x;
                            if (boardState.cluesRight) {
                                x = Math.max(boardState.scrollX, 0) + f;
                            } else {
                                x = Math.min(boardState.scrollX + boardState.screenWidth,
                                        boardState.columns * boardState.cellSizeX) - f;
                            }
                            drawCursor(gl, x, offsetY + i * cellHeight - f - 0, i, boardState.cluesRight ? -1 : 1);
                        }
                    }

                    borderMeshA.end(gl);
                }

                boolean cursorInClue;
                boolean editVisible;
                if (!boardState.cluesHidden) {
                    boolean xor = boardState.colorMode ? boardState.darkColorClues : boardState.darkClues;

                    float factor;
                    int max, min;
                    if (boardState.completeAnim != 0) {
                        factor = boardState.completeAnim / 400.0f;
                        float full = 255.0f * factor;
                        float rest = 1.0f - factor;
                        max = (int) (128 * rest + full);
                        min = (int) (full + 64 * rest);
                    } else {
                        factor = 1.0f;
                        max = 128;
                        min = 64;
                    }

                    boolean cursorFound = false;
                    boolean editFound = false;
                    int dimension = boardState.cluesBothSides ? 2 : 1;
                    for (int v = 1; v >= 0; v--) {
                        for (int h = dimension - 1; h >= 0; h--) {
                            // v == 0: column clues, h == 0: main clue side
                            boolean mirrored = v == 0;
                            boolean reversed = h == 0;
                            Puzzle.Line line = boardState.lines[v];
                            int axis = line.maxRuns;
                            if (axis == 0) {
                                continue;
                            }

                            int start, end;
                            if (boardState.scrollClues && reversed) {
                                start = mirrored ? firstCol : firstRow;
                                end = mirrored ? lastCol : lastRow;
                            } else {
                                start = mirrored ? visLeft : visTop;
                                end = mirrored ? visRight : visBottom;
                            }
                            GA.ClueRun run = boardState.cluePanels[v];
                            boolean animate = reversed && run.floating;
                            boolean rotated = mirrored ? !reversed : boardState.cluesRight == reversed;
                            boolean last;
                            if (mirrored) {
                                last = reversed;
                            } else {
                                last = boardState.cluesRight != reversed;
                            }
                            if (reversed && run.order != 1) {
                                last = !last;
                            }
                            int numclues = mirrored ? boardState.rows : boardState.columns;
                            boolean test;
                            int bb, jj;
                            if (animate) {
                                if (mirrored) {
                                    setViewport(0, run.offset + run.scroll, boardState.cellSizeX, run.cellSize);
                                } else if (boardState.cluesRight) {
                                    setViewport(run.offset - run.scroll
                                            + boardState.columns * (boardState.cellSizeX - run.cellSize), 0, run.cellSize,
                                            boardState.cellSizeY);
                                } else {
                                    setViewport(run.offset + run.scroll, 0, run.cellSize, boardState.cellSizeY);
                                }

                                test = run.size < run.fullSize - 0.9f;
                                if (test) {
                                    int scissorW = mirrored ? boardState.screenWidth : (int) run.size;
                                    int scissorH = mirrored ? (int) run.size : boardState.screenHeight;
                                    int scissorX = !mirrored && boardState.cluesRight
                                            ? boardState.screenWidth - (int) run.size : 0;
                                    gl.glScissor(scissorX, mirrored ? boardState.screenHeight - scissorH : 0, scissorW,
                                            scissorH);
                                    gl.glEnable(GL10.GL_SCISSOR_TEST);
                                    if (run.scrollMode == 0) {
                                        if (!mirrored && reversed && boardState.cluesRight) {
                                            bb = (int) (run.scroll * axis / run.fullSize);
                                            jj = (int) ((run.scroll + run.size) * axis / run.fullSize);
                                        } else {
                                            jj = (int) ((run.fullSize - run.scroll) * axis / run.fullSize);
                                            bb = (int) ((run.fullSize - run.size - run.scroll) * axis / run.fullSize);
                                        }
                                    } else {
                                        jj = axis;
                                        bb = 0;
                                    }
                                } else {
                                    jj = axis;
                                    bb = 0;
                                }
                            } else {
                                resetViewport();
                                jj = axis;
                                bb = 0;
                                test = false;
                            }

                            if (mirrored) {
                                if (reversed) {
                                    setRect(start, -boardState.topClueHeight, end, 0);
                                } else {
                                    setRect(start, boardState.rows, end, boardState.rows + boardState.topClueHeight);
                                }
                            } else if (boardState.cluesRight ? !reversed : reversed) {
                                setRect(-boardState.sideClueWidth, start, 0, end);
                            } else {
                                setRect(boardState.columns, start, boardState.columns + boardState.sideClueWidth, end);
                            }
                            borderTexture.drawRegionRect(gl, scratchRect, boardState.textureScale, true,
                                    boardState.colorMode ? 0xFFFFFFFF : boardState.clueBackground, 0, 0);

                            // colored clue backgrounds
                            if (boardState.colorMode) {
                                gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                                quadBatch.begin(true, 0);
                                for (int i = start; i < end; i++) {
                                    Puzzle.LineRuns lr = line.lineRuns[i];
                                    boolean active = isActiveRun(lr, mirrored, i);
                                    int n = lr.runs.length;
                                    for (int k = 0; k < n; k++) {
                                        int h2 = last ? k + axis - n : k;
                                        if (h2 < bb || h2 > jj) {
                                            continue;
                                        }
                                        int pos = h2 + (rotated ? numclues : -axis);
                                        int a, b;
                                        if (mirrored) {
                                            a = i;
                                            b = pos;
                                        } else {
                                            a = pos;
                                            b = i;
                                        }
                                        if (!animate) {
                                            if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                                continue;
                                            }
                                        }
                                        setCellRect(a, b);
                                        Puzzle.Run run1 = lr.runs[k];
                                        int runColor = boardState.palette[run1.color];
                                        if (active) {
                                            int alpha;
                                            if (boardState.completeAnim != 0 && lr.solved) {
                                                alpha = max;
                                            } else {
                                                alpha = 128;
                                            }
                                            if (boardState.darkColorClues) {
                                                runColor = Util.scaleRgbByAlpha(runColor, alpha);
                                            } else {
                                                runColor = Util.screenBlend(runColor, alpha);
                                            }
                                        }
                                        quadBatch.drawRect(gl, scratchRect, runColor);
                                    }
                                    int empty = axis - n;
                                    if (empty > 0 && (last ? empty > bb : axis - empty <= jj)) {
                                        int pos = (last ? 0 : n) + (rotated ? numclues : -axis);
                                        if (mirrored) {
                                            setRect(i, pos, i + 1, pos + empty);
                                        } else {
                                            setRect(pos, i, pos + empty, i + 1);
                                        }
                                        quadBatch.drawRect(gl, scratchRect, boardState.clueBackground);
                                    }
                                }
                                quadBatch.end(gl);
                                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                            }

                            if (boardState.showHints) {
                                quadBatch.begin(false, 0x38FF4060);
                                for (int i = start; i < end; i++) {
                                    Puzzle.LineRuns lr = line.lineRuns[i];
                                    if (lr.highlighted) {
                                        int n = boardState.colorMode ? lr.runs.length : 0;
                                        int empty = axis - n;
                                        if (empty > 0 && (last ? empty > bb : axis - empty <= jj)) {
                                            int pos = (last ? 0 : n) + (rotated ? numclues : -axis);
                                            if (mirrored) {
                                                setRect(i, pos, i + 1, pos + empty);
                                            } else {
                                                setRect(pos, i, pos + empty, i + 1);
                                            }
                                            quadBatch.drawRect(gl, scratchRect, 0x38FF4060);
                                        }
                                    }
                                }
                                quadBatch.end(gl);
                            }

                            if (mirrored) {
                                if (reversed) {
                                    drawGridLines(gl, start, end, -boardState.topClueHeight, 0, false, true, true, true,
                                            true, true, 0, boardState.columns, -boardState.topClueHeight, 0, false, true,
                                            animate, false, 0, 0);
                                } else {
                                    drawGridLines(gl, start, end, boardState.rows, bottom, false, true, true, true, true,
                                            true, 0, boardState.columns, boardState.rows, bottom, false, false, false,
                                            false, 0, 0);
                                }
                            } else if (boardState.cluesRight ? !reversed : reversed) {
                                drawGridLines(gl, -boardState.sideClueWidth, 0, start, end, true, false, true, true, true,
                                        true, -boardState.sideClueWidth, 0, 0, boardState.rows, !boardState.cluesRight,
                                        false, false, animate, 0, 0);
                            } else {
                                drawGridLines(gl, boardState.columns, right, start, end, true, false, true, true, true,
                                        true, boardState.columns, right, 0, boardState.rows, boardState.cluesRight, false,
                                        false, animate, boardState.columns, 0);
                            }

                            // separator line of a partly hidden clue panel
                            if (test) {
                                gl.glDisable(GL10.GL_SCISSOR_TEST);
                                if (mirrored) {
                                    scratchRect.left = start * cellWidth - cellWidth * 0.08f * 0.49f;
                                    scratchRect.right = end * cellWidth + cellWidth * 0.08f * 0.49f;
                                    scratchRect.bottom = boardState.scrollY + run.size;
                                    GlHelper.drawLine(gl, scratchRect.left, scratchRect.bottom, scratchRect.right,
                                            scratchRect.bottom, cellHeight * 0.08f, boardState.lineColor);
                                } else {
                                    scratchRect.top = start * cellHeight;
                                    scratchRect.bottom = end * cellHeight;
                                    scratchRect.right = boardState.scrollX
                                            + (boardState.cluesRight ? boardState.screenWidth - run.size : run.size);
                                    GlHelper.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                            scratchRect.bottom, cellWidth * 0.08f, boardState.lineColor);
                                }
                            }

                            if (boardState.showHints) {
                                float inset = boardState.cellSizeX * 0.05f * 0.5f;
                                boolean started = false;
                                for (int i = start; i < end; i++) {
                                    if (!line.lineRuns[i].highlighted) {
                                        continue;
                                    }
                                    if (!started) {
                                        lineBatch.begin();
                                        started = true;
                                    }
                                    if (mirrored) {
                                        if (reversed) {
                                            setRect(i, -boardState.topClueHeight, i + 1, 0);
                                            if (test) {
                                                scratchRect.top = boardState.scrollY;
                                                scratchRect.bottom = boardState.scrollY + run.size;
                                            }
                                            clipBounds(true, scratchRect, mirrored, run);
                                            if (scratchRect.left <= scratchRect.right) {
                                                lineBatch.drawLine(gl, scratchRect.left + inset, scratchRect.top,
                                                        scratchRect.left + inset, scratchRect.bottom,
                                                        boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                                lineBatch.drawLine(gl, scratchRect.right - inset, scratchRect.top,
                                                        scratchRect.right - inset, scratchRect.bottom,
                                                        boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                                lineBatch.drawLine(gl, scratchRect.left, scratchRect.top,
                                                        scratchRect.right, scratchRect.top, boardState.cellSizeX * 0.3f,
                                                        0xFFFF2020);
                                                lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom,
                                                        scratchRect.right, scratchRect.bottom,
                                                        boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                            }
                                        } else {
                                            setRect(i, boardState.rows, i + 1, boardState.rows + boardState.topClueHeight);
                                            lineBatch.drawLine(gl, scratchRect.left + inset, scratchRect.top,
                                                    scratchRect.left + inset, scratchRect.bottom,
                                                    boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.right - inset, scratchRect.top,
                                                    scratchRect.right - inset, scratchRect.bottom,
                                                    boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom, scratchRect.right,
                                                    scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                            lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.right,
                                                    scratchRect.top, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                        }
                                    } else if (boardState.cluesRight ? !reversed : reversed) {
                                        setRect(-boardState.sideClueWidth, i, 0, i + 1);
                                        if (reversed && test) {
                                            scratchRect.left = boardState.scrollX;
                                            scratchRect.right = boardState.scrollX + run.size;
                                        }
                                        if (reversed) {
                                            clipBounds(true, scratchRect, mirrored, run);
                                            if (scratchRect.top > scratchRect.bottom) {
                                                continue;
                                            }
                                        }
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.top + inset, scratchRect.right,
                                                scratchRect.top + inset, boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom - inset,
                                                scratchRect.right, scratchRect.bottom - inset,
                                                boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.left,
                                                scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                                scratchRect.bottom, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                    } else {
                                        setRect(boardState.columns, i, boardState.columns + boardState.sideClueWidth,
                                                i + 1);
                                        if (reversed && test) {
                                            scratchRect.left = boardState.scrollX + boardState.screenWidth - run.size;
                                            scratchRect.right = boardState.scrollX + boardState.screenWidth;
                                        }
                                        if (reversed) {
                                            clipBounds(true, scratchRect, mirrored, run);
                                            if (scratchRect.top > scratchRect.bottom) {
                                                continue;
                                            }
                                        }
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.top + inset, scratchRect.right,
                                                scratchRect.top + inset, boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.bottom - inset,
                                                scratchRect.right, scratchRect.bottom - inset,
                                                boardState.cellSizeX * 0.05f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.right, scratchRect.top, scratchRect.right,
                                                scratchRect.bottom, boardState.cellSizeX * 0.3f, 0xFFFF2020);
                                        lineBatch.drawLine(gl, scratchRect.left, scratchRect.top, scratchRect.left,
                                                scratchRect.bottom, boardState.cellSizeX * 0.2f, 0xFFFF2020);
                                    }
                                }
                                if (started) {
                                    lineBatch.end(gl);
                                }
                            }

                            if (test) {
                                gl.glEnable(GL10.GL_SCISSOR_TEST);
                            }

                            // clue numbers
                            int markerIndex;
                            if (run.floating && reversed) {
                                markerIndex = mirrored ? 1 : 2;
                            } else {
                                markerIndex = 0;
                            }
                            GlHelper.DigitFont digits = slots[markerIndex].buffer;
                            boolean digitsStarted = false;
                            for (int i = start; i < end; i++) {
                                Puzzle.LineRuns lr = line.lineRuns[i];
                                boolean active = isActiveRun(lr, mirrored, i);
                                int n = lr.runs.length;
                                for (int k = 0; k < n; k++) {
                                    int fromEnd = k + axis - n;
                                    int h2 = last ? fromEnd : k;
                                    if (h2 < bb || h2 > jj) {
                                        continue;
                                    }
                                    int pos = h2 + (rotated ? numclues : -axis);
                                    int a, b;
                                    if (mirrored) {
                                        a = i;
                                        b = pos;
                                    } else {
                                        a = pos;
                                        b = i;
                                    }
                                    if (!animate) {
                                        if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                            continue;
                                        }
                                    }
                                    if (!digitsStarted) {
                                        prepareMarker(gl, markerIndex);
                                        digits.begin();
                                        digitsStarted = true;
                                    }
                                    setCellRect(a, b);
                                    int cellIndex = fromEnd * line.stride + i;
                                    Puzzle.Cell[] cells = line.clueCells;
                                    byte state = cellIndex >= cells.length ? (byte) -1 : cells[cellIndex].state;
                                    float textX = scratchRect.left + cellWidth * 0.5f;
                                    float textY = scratchRect.bottom - cellHeight * 0.5f;
                                    Puzzle.Run run1 = lr.runs[k];
                                    boolean dark;
                                    if (boardState.colorMode) {
                                        dark = boardState.darkColors[run1.color];
                                    } else {
                                        dark = boardState.darkClues;
                                    }
                                    int textColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                    if (boardState.dimCrossedClues && state == 1) {
                                        textColor = 0x80000000 | 0xFFFFFF & textColor;
                                    }
                                    int runColor;
                                    if (active) {
                                        runColor = xor ? 0x40F0F0F0 : 0x40181818;
                                        if (boardState.completeAnim != 0 && lr.solved) {
                                            runColor = Util.blendColors(runColor, textColor, factor);
                                        }
                                    } else {
                                        runColor = textColor;
                                    }
                                    digits.drawDigit(gl, run1.length, textX, textY, 0, 0, runColor);
                                }
                            }
                            if (digitsStarted) {
                                digits.end(gl);
                            }

                            // clue cell marks
                            spriteBatch.begin(spriteBuffer, true);
                            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                            for (int i = start; i < end; i++) {
                                Puzzle.LineRuns lr = line.lineRuns[i];
                                boolean active = isActiveRun(lr, mirrored, i);
                                int n = lr.runs.length;
                                for (int k = 0; k < n; k++) {
                                    int fromEnd = k + axis - n;
                                    int h2 = last ? fromEnd : k;
                                    if (h2 < bb || h2 > jj) {
                                        continue;
                                    }
                                    int pos = h2 + (rotated ? numclues : -axis);
                                    int a, b;
                                    if (mirrored) {
                                        a = i;
                                        b = pos;
                                    } else {
                                        a = pos;
                                        b = i;
                                    }
                                    if (!animate) {
                                        if (a < cellLeft || b < cellTop || a >= endCol || b >= endRow) {
                                            continue;
                                        }
                                    }
                                    int cellIndex = fromEnd * line.stride + i;
                                    if (cellIndex >= line.clueCells.length) {
                                        continue;
                                    }
                                    Puzzle.Cell cell = line.clueCells[cellIndex];
                                    boolean dark;
                                    if (boardState.colorMode) {
                                        dark = boardState.darkColors[lr.runs[k].color];
                                    } else {
                                        dark = boardState.darkClues;
                                    }
                                    int textColor = dark ? 0xFFF0F0F0 : 0xFF181818;
                                    if (active) {
                                        boolean fading = boardState.completeAnim != 0 && lr.solved;
                                        int markColor = xor ? 0xFFF0F0F0 : 0xFF181818;
                                        if (fading) {
                                            markColor = Util.blendColors(markColor, textColor, factor);
                                        }
                                        drawClueMark(gl, cell.colorIndex, a, b, markColor, fading ? min : 64);
                                    } else {
                                        drawClueCell(gl, cell, a, b, textColor);
                                    }
                                }
                            }
                            spriteBatch.end(gl);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                            // shadows at the edges of the clue panel
                            if (mirrored) {
                                scratchRect.left = start * cellWidth;
                                scratchRect.right = end * cellWidth;
                                float maxH = Math.max(cellHeight * 0.5f, density * 10.0f);
                                float shadowH;
                                if (reversed && run.expanded) {
                                    shadowH = Math.min(maxH, run.size * 0.25f);
                                } else {
                                    shadowH = Math.min(maxH, reversed ? -boardState.scrollY
                                            : boardState.screenHeight - (boardState.rows * cellHeight - boardState.scrollY));
                                }
                                if (shadowH > 1) {
                                    int edgeColor = GA.clueEdgeShadow(run, cellHeight, boardState.scrollY, axis,
                                            boardState.rows, boardState.screenHeight, reversed, false, true);
                                    if (edgeColor != 0) {
                                        scratchRect.bottom = boardState.scrollY + run.size;
                                        scratchRect.top = scratchRect.bottom - shadowH;
                                        GlHelper.fillRectGradient(gl, scratchRect, 0, 0, edgeColor, edgeColor);
                                    }
                                    int outerColor = GA.clueEdgeShadow(run, cellHeight, boardState.scrollY, axis,
                                            boardState.rows, boardState.screenHeight, reversed, false, false);
                                    if (outerColor != 0) {
                                        if (reversed) {
                                            scratchRect.top = boardState.scrollY;
                                            scratchRect.bottom = scratchRect.top + shadowH;
                                            GlHelper.fillRectGradient(gl, scratchRect, outerColor, outerColor, 0, 0);
                                        } else {
                                            scratchRect.bottom = boardState.scrollY + boardState.screenHeight;
                                            scratchRect.top = scratchRect.bottom - shadowH;
                                            GlHelper.fillRectGradient(gl, scratchRect, 0, 0, outerColor, outerColor);
                                        }
                                    }
                                }
                            } else {
                                scratchRect.top = start * cellHeight;
                                scratchRect.bottom = end * cellHeight;
                                float maxW = Math.max(cellWidth * 0.5f, density * 10.0f);
                                float shadowW;
                                if (reversed && run.expanded) {
                                    shadowW = Math.min(maxW, run.size * 0.25f);
                                } else {
                                    shadowW = Math.min(maxW, reversed == boardState.cluesRight
                                            ? boardState.screenWidth - (boardState.columns * cellWidth - boardState.scrollX)
                                            : -boardState.scrollX);
                                }
                                if (shadowW > 1) {
                                    int edgeColor = GA.clueEdgeShadow(run, cellWidth, boardState.scrollX, axis,
                                            boardState.columns, boardState.screenWidth, reversed, boardState.cluesRight,
                                            true);
                                    if (edgeColor != 0) {
                                        if (boardState.cluesRight == reversed) {
                                            scratchRect.left = boardState.scrollX + boardState.screenWidth - run.size;
                                            scratchRect.right = scratchRect.left + shadowW;
                                            GlHelper.fillRectGradient(gl, scratchRect, edgeColor, 0, edgeColor, 0);
                                        } else {
                                            scratchRect.right = boardState.scrollX + run.size;
                                            scratchRect.left = scratchRect.right - shadowW;
                                            GlHelper.fillRectGradient(gl, scratchRect, 0, edgeColor, 0, edgeColor);
                                        }
                                    }
                                    int outerColor = GA.clueEdgeShadow(run, cellWidth, boardState.scrollX, axis,
                                            boardState.columns, boardState.screenWidth, reversed, boardState.cluesRight,
                                            false);
                                    if (outerColor != 0) {
                                        if (boardState.cluesRight == reversed) {
                                            scratchRect.right = boardState.scrollX + boardState.screenWidth;
                                            scratchRect.left = scratchRect.right - shadowW;
                                            GlHelper.fillRectGradient(gl, scratchRect, 0, outerColor, 0, outerColor);
                                        } else {
                                            scratchRect.left = boardState.scrollX;
                                            scratchRect.right = scratchRect.left + shadowW;
                                            GlHelper.fillRectGradient(gl, scratchRect, outerColor, 0, outerColor, 0);
                                        }
                                    }
                                }
                            }

                            if (boardState.hoverActive) {
                                if (mirrored) {
                                    if (reversed) {
                                        setRect(boardState.hoverCell.x, -boardState.topClueHeight,
                                                boardState.hoverCell.x + 1, 0);
                                    } else {
                                        setRect(boardState.hoverCell.x, boardState.rows, boardState.hoverCell.x + 1,
                                                boardState.rows + boardState.topClueHeight);
                                    }
                                } else if (boardState.cluesRight ? !reversed : reversed) {
                                    setRect(-boardState.sideClueWidth, boardState.hoverCell.y, 0,
                                            boardState.hoverCell.y + 1);
                                } else {
                                    setRect(boardState.columns, boardState.hoverCell.y,
                                            boardState.columns + boardState.sideClueWidth, boardState.hoverCell.y + 1);
                                }
                                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_COLOR);
                                int hoverColor = 0xFF505050;
                                if (boardState.hoverAlpha != 1.0f) {
                                    hoverColor = Util.blendColors(0xFF000000, 0xFF505050, boardState.hoverAlpha);
                                }
                                GlHelper.fillRect(gl, scratchRect, hoverColor);
                                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                            }
                            if (test) {
                                gl.glDisable(GL10.GL_SCISSOR_TEST);
                            }

                            if (boardState.editState > 0) {
                                if (v == boardState.editDirection && h == boardState.editSide) {
                                    Puzzle.LineRuns lr = line.lineRuns[boardState.editLine];
                                    int from;
                                    if (boardState.editStart == 0) {
                                        from = -lr.runs.length;
                                    } else {
                                        from = boardState.editStart;
                                    }
                                    int to;
                                    if (boardState.editStart == 0) {
                                        to = -1;
                                    } else {
                                        to = boardState.editEnd;
                                    }
                                    if (to < from) {
                                        int tmp = to;
                                        to = from;
                                        from = tmp;
                                    }
                                    if (!last) {
                                        from -= axis - lr.runs.length;
                                        to -= axis - lr.runs.length;
                                    }
                                    if (rotated) {
                                        int shift = numclues + axis;
                                        from += shift;
                                        to += shift;
                                    }
                                    if (mirrored) {
                                        setRect(boardState.editLine, from, boardState.editLine + 1, to + 1);
                                    } else {
                                        setRect(from, boardState.editLine, to + 1, boardState.editLine + 1);
                                    }
                                    if (reversed) {
                                        clipBounds(false, scratchRect, mirrored, run);
                                    }
                                    editRect.set(scratchRect);
                                    editFound = true;
                                }
                            } else if (boardState.showCursor && boardState.cursorInClues && v == boardState.cursorDirection
                                    && h == boardState.cursorSide) {
                                setCellRect(boardState.cursorPos.x, boardState.cursorPos.y);
                                if (reversed) {
                                    clipBounds(false, scratchRect, mirrored, run);
                                }
                                if (reversed && !mirrored && !boardState.scrollClues) {
                                    if (scratchRect.bottom < boardState.cluePanels[0].offset) {
                                        if (boardState.cluesRight) {
                                            scratchRect.left = Math.max(scratchRect.left,
                                                    boardState.columns * boardState.cellSizeX);
                                        } else {
                                            scratchRect.right = Math.min(scratchRect.right, 0.0f);
                                        }
                                    } else if (boardState.cluesRight
                                            ? scratchRect.left < boardState.columns * boardState.cellSizeX
                                            : scratchRect.right > 0.0f) {
                                        scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                                    }
                                }
                                cursorRect.set(scratchRect);
                                cursorFound = true;
                            }
                        }
                    }
                    resetViewport();
                    cursorInClue = cursorFound;
                    editVisible = editFound;
                } else {
                    editVisible = false;
                    cursorInClue = false;
                }

                boolean columnHighlight;
                if (boardState.highlightColumn >= 0 && boardState.highlightColumn < boardState.columns) {
                    int hlTop = -boardState.topClueHeight;
                    int hlBottom = boardState.cluesBothSides ? boardState.rows + boardState.topClueHeight : visBottom;
                    setRect(boardState.highlightColumn, hlTop, boardState.highlightColumn + 1, hlBottom);
                    if (boardState.cluesRight) {
                        scratchRect.right = Math.min(scratchRect.right,
                                boardState.columns * boardState.cellSizeX + boardState.cluePanels[1].offset);
                    } else {
                        scratchRect.left = Math.max(scratchRect.left, boardState.cluePanels[1].offset);
                    }
                    if (scratchRect.right >= scratchRect.left) {
                        columnHighlightRect.set(scratchRect);
                        columnHighlight = true;
                    } else {
                        columnHighlight = false;
                    }
                } else {
                    columnHighlight = false;
                }
                boolean rowHighlight;
                if (boardState.highlightRow >= 0 && boardState.highlightRow < boardState.rows) {
                    int hlLeft = boardState.cluesRight && !boardState.cluesBothSides ? visLeft : -boardState.sideClueWidth;
                    int hlRight = !boardState.cluesRight && !boardState.cluesBothSides ? visRight
                            : boardState.columns + boardState.sideClueWidth;
                    setRect(hlLeft, boardState.highlightRow, hlRight, boardState.highlightRow + 1);
                    scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                    if (scratchRect.bottom >= scratchRect.top) {
                        rowHighlightRect.set(scratchRect);
                        rowHighlight = true;
                    } else {
                        rowHighlight = false;
                    }
                } else {
                    rowHighlight = false;
                }
                if (columnHighlight) {
                    GlHelper.drawRoundRect(gl, columnHighlightRect, boardState.cellSizeX * 0.1f,
                            boardState.cellSizeX * 0.16f, 0x80F0F0F0);
                }
                if (rowHighlight) {
                    GlHelper.drawRoundRect(gl, rowHighlightRect, boardState.cellSizeX * 0.1f,
                            boardState.cellSizeX * 0.16f, 0x80F0F0F0);
                }
                if (columnHighlight) {
                    GlHelper.drawRoundRect(gl, columnHighlightRect, boardState.cellSizeX * 0.1f,
                            boardState.cellSizeX * 0.08f, boardState.highlightColor);
                }
                if (rowHighlight) {
                    GlHelper.drawRoundRect(gl, rowHighlightRect, boardState.cellSizeX * 0.1f,
                            boardState.cellSizeX * 0.08f, boardState.highlightColor);
                }

                if (boardState.showOverlay || boardState.rowRunLength > 3 || boardState.columnRunLength > 3
                        || boardState.flashTime <= 500 && (boardState.flashArea
                        || boardState.flashRects != null && !boardState.flashRectsHidden)) {
                    boolean topFloating = boardState.cluePanels[0].floating;
                    boolean sideFloating = boardState.cluePanels[1].floating;
                    boolean scissor = topFloating || sideFloating;
                    boolean draw;
                    if (scissor) {
                        // keep the overlays out of the floating clue panels
                        int w = boardState.screenWidth;
                        if (sideFloating) {
                            w -= (int) boardState.cluePanels[1].size;
                        }
                        int h;
                        if (topFloating) {
                            h = boardState.screenHeight - (int) boardState.cluePanels[0].size;
                        } else {
                            h = boardState.screenHeight;
                        }
                        int x = sideFloating && !boardState.cluesRight ? (int) boardState.cluePanels[1].size : 0;
                        if (w <= 0 || h <= 0) {
                            draw = false;
                            scissor = false;
                        } else {
                            gl.glScissor(x, 0, w, h);
                            gl.glEnable(GL10.GL_SCISSOR_TEST);
                            draw = true;
                        }
                    } else {
                        draw = true;
                    }
                    if (draw) {
                        if (boardState.showOverlay) {
                            drawLayer(gl, 0);
                        }
                        if (boardState.rowRunLength > 3) {
                            setRect(boardState.rowRunStart, boardState.lastCell.y,
                                    boardState.rowRunStart + boardState.rowRunLength, boardState.lastCell.y + 1);
                            GlHelper.drawRoundRect(gl, scratchRect, boardState.cellSizeX * 0.1f,
                                    boardState.cellSizeX * 0.08f, boardState.markColor);
                        }
                        if (boardState.columnRunLength > 3) {
                            setRect(boardState.lastCell.x, boardState.columnRunStart, boardState.lastCell.x + 1,
                                    boardState.columnRunStart + boardState.columnRunLength);
                            GlHelper.drawRoundRect(gl, scratchRect, boardState.cellSizeX * 0.1f,
                                    boardState.cellSizeX * 0.08f, boardState.markColor);
                        }
                        if (boardState.flashTime <= 500) {
                            if (boardState.flashArea) {
                                setRect(boardState.flashRect.left, boardState.flashRect.top,
                                        boardState.flashRect.right + 1, boardState.flashRect.bottom + 1);
                                float frame = boardState.cellSizeX * 0.1f;
                                if (boardState.flashTime != 0) {
                                    float grow = density * -85.0f * boardState.flashTime / 500.0f;
                                    scratchRect.inset(grow, grow);
                                    frame -= grow;
                                }
                                GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.2f,
                                        boardState.markColor);
                            }
                            if (boardState.flashRects != null && !boardState.flashRectsHidden) {
                                for (Rect rect : boardState.flashRects) {
                                    float frame = boardState.cellSizeX * 0.1f;
                                    if (rect.right < rect.left) {
                                        setRect(rect.left, rect.top, rect.left + 1, rect.top + 1);
                                        GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.08f,
                                                boardState.markColor);
                                    } else {
                                        setRect(rect.left, rect.top, rect.right + 1, rect.bottom + 1);
                                        if (boardState.flashTime != 0 && !boardState.flashArea) {
                                            float grow = density * -85.0f * boardState.flashTime / 500.0f;
                                            scratchRect.inset(grow, grow);
                                            frame -= grow;
                                        }
                                        GlHelper.drawRoundRect(gl, scratchRect, frame, boardState.cellSizeX * 0.2f,
                                                boardState.markColor);
                                    }
                                }
                            }
                        }
                    }
                    if (scissor) {
                        gl.glDisable(GL10.GL_SCISSOR_TEST);
                    }
                }

                if (editVisible) {
                    GlHelper.drawRoundRect(gl, editRect, boardState.cellSizeX * 0.1f, boardState.cellSizeX * 0.2f,
                            boardState.markColor);
                } else if (boardState.showCursor && (cursorInClue || boardState.cursorVisible)) {
                    if (!cursorInClue) {
                        setCellRect(boardState.cursorPos.x, boardState.cursorPos.y);
                        scratchRect.top = Math.max(scratchRect.top, boardState.cluePanels[0].offset);
                        if (boardState.cluesRight) {
                            scratchRect.right = Math.min(scratchRect.right,
                                    boardState.columns * boardState.cellSizeX + boardState.cluePanels[1].offset);
                        } else {
                            scratchRect.left = Math.max(scratchRect.left, boardState.cluePanels[1].offset);
                        }
                        cursorRect.set(scratchRect);
                    }
                    if (cursorRect.bottom >= cursorRect.top && cursorRect.right >= cursorRect.left) {
                        GlHelper.drawRoundRect(gl, cursorRect, boardState.cellSizeX * 0.1f,
                                boardState.cellSizeX * 0.08f, boardState.markColor);
                    }
                }

                if (!boardState.overlayRect.isEmpty()) {
                    float imageLeft;
                    float imageTop;
                    if (boardState.overlayOpaque) {
                        borderTexture.drawRegionRect(gl, boardState.overlayRect, boardState.textureScale, true,
                                boardState.colorMode ? -1 : boardState.boardColor, 0, 0);
                        GlHelper.drawRectBorder(gl, boardState.overlayRect, boardState.cellSizeX * 0.025f, 0x80404040);
                        imageTop = boardTop;
                        imageLeft = boardLeft;
                    } else if (boardState.scrollClues
                            && (boardState.cluePanels[0].floating || boardState.cluePanels[1].floating)) {
                        RectF overlay = boardState.overlayRect;
                        borderTexture.drawRegionRect(gl, overlay, boardState.textureScale, true, boardState.boardColor, 0,
                                0);
                        float overlayLeft = overlay.left;
                        float overlayTop = overlay.top;
                        GlHelper.drawLine(gl, overlay.left, overlay.bottom, overlay.right, overlay.bottom,
                                cellWidth * 0.08f, boardState.lineColor);
                        if (boardState.cluesRight) {
                            GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.left, overlay.bottom,
                                    cellWidth * 0.08f, boardState.lineColor);
                        } else {
                            GlHelper.drawLine(gl, overlay.right, overlay.top, overlay.right, overlay.bottom,
                                    cellWidth * 0.08f, boardState.lineColor);
                        }
                        if (!boardState.cluePanels[0].floating) {
                            GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.right, overlay.top,
                                    cellWidth * 0.08f, boardState.lineColor);
                        }
                        if (!boardState.cluePanels[1].floating) {
                            if (boardState.cluesRight) {
                                GlHelper.drawLine(gl, overlay.right, overlay.top, overlay.right, overlay.bottom,
                                        cellWidth * 0.08f, boardState.lineColor);
                            } else {
                                GlHelper.drawLine(gl, overlay.left, overlay.top, overlay.left, overlay.bottom,
                                        cellWidth * 0.08f, boardState.lineColor);
                            }
                        }
                        imageLeft = overlayLeft;
                        imageTop = overlayTop;
                    } else {
                        imageTop = boardTop;
                        imageLeft = boardLeft;
                    }
                    if (boardState.overlayHasContent && !boardState.overlayContentRect.isEmpty()) {
                        uploadOverlay(gl);
                        if (!boardState.overlayOpaque && clip) {
                            borderTexture.drawRegionRect(gl, boardState.overlayContentRect, boardState.textureScale, true,
                                    -1, boardState.overlayContentRect.left - imageLeft,
                                    boardState.overlayContentRect.top - imageTop);
                        }
                        if (boardState.colorMode) {
                            gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
                        }
                        if (boardState.colorMode) {
                            borderTexture2.drawRect(gl, boardState.overlayContentRect);
                        } else {
                            borderTexture2.drawRectTinted(gl, boardState.overlayContentRect, boardState.fillColor);
                        }
                        if (boardState.colorMode) {
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }
                    }
                }
                if (!boardState.columnMarks.isEmpty()) {
                    drawLineMarks(gl, boardState.columnMarks, true, false, boardState.columnMarkColor);
                }
                if (!boardState.columnMarksMirrored.isEmpty()) {
                    drawLineMarks(gl, boardState.columnMarksMirrored, true, true, boardState.columnMarkColor);
                }
                if (!boardState.rowMarks.isEmpty()) {
                    drawLineMarks(gl, boardState.rowMarks, false, false, boardState.rowMarkColor);
                }
                if (!boardState.rowMarksMirrored.isEmpty()) {
                    drawLineMarks(gl, boardState.rowMarksMirrored, false, true, boardState.rowMarkColor);
                }
                drawLayer(gl, 1);
                if (boardState.hoverActive && !boardState.dragging && !boardState.zooming) {
                    setCellRect(boardState.hoverCell.x, boardState.hoverCell.y);
                    GlHelper.drawCircle(gl, scratchRect.centerX(), scratchRect.centerY(),
                            cellWidth * boardState.hoverAlpha, 0x80FFFFFF);
                }
                // Back to screen coordinates for drawOverlay.
                gl.glLoadIdentity();
                drawOverlay(gl, editVisible);
                gl.glDisable(GL10.GL_BLEND);
                GlHelper.finishFrame(gl);
            }

            // render thread
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Gfx.Logger.log("onSurfaceChanged: " + width + " x " + height);
                synchronized (frameLock) {
                    viewWidth = width;
                    viewHeight = height;
                }

                if (width > 0 && height > 0) {
                    refresh();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Gfx.Logger.log("onSurfaceCreated");
                GlHelper.initCapabilities(gl);

                gl.glShadeModel(GL10.GL_SMOOTH);
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glDisable(GL10.GL_CULL_FACE);

                spriteBatch.release();
                uploadedVersion = 0;
                borderTexture2.release();
                cellMesh.release();
                cursorTexture.release();
                clueMesh.release();
                errorTexture.release();
                highlightTexture.release();
                arrowTexture.release();
                arrowTexture2.release();
                borders.release();
                drawCellBackground.release();
                bgTexture.release();
                downTexture.release();
                if (fontTexture != null) {
                    fontTexture.release();
                    fontTexture = null;
                    fontLoaded = false;
                }
                prepareGlObjects();
                borderMeshA.release();
                cachedHeight = 0;
                sideClueIndex = 0;
                borderMeshB.release();
                sideClueLeftOffset = density * 25f;
                borderMeshB.create(gl, sideClueLeftOffset, Typeface.DEFAULT_BOLD, false, true);
                lineWidth = sideClueLeftOffset;
                sideClueLeft = null;

                prepareBoard(gl, false);
                if (downsample) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    opts.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.sc, opts);
                    borderTexture.upload(gl, bitmap, false);
                    bitmap.recycle();
                } else {
                    borderTexture.load(gl, context, ResourceIds.sc, false);
                }

                textureCache.clear();
            }

        private int surfaceWidth;
        private int surfaceHeight;
        private boolean surfaceReady;
        private boolean texturesReady;
        private boolean sizeChanged;
        private boolean layoutChanged;
        private int textureWidth;
        private int textureHeight;
        private volatile boolean renderRequested;
        private volatile boolean paused;
        private GlHelper.GlQuad bitmapQuad;
        private float scaleX;
        private float scaleY;
        int drawMode;
        private boolean clipEnabled;
        private int clipWidth;
        private int clipHeight;
        private GlHelper.QuadBuffer quadBuffer = new GlHelper.QuadBuffer();
        private GlHelper.QuadBuffer overlayBuffer = new GlHelper.QuadBuffer();
        private GlHelper.GlQuad backgroundQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad boardQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad gridQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad cursorQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad selectionQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad hintQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad markQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad crossQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad dotQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad overlayQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad shadowQuad = new GlHelper.GlQuad();
        private GlHelper.GlQuad borderQuad = new GlHelper.GlQuad();
        private GlHelper.Texture cellTexture = new GlHelper.Texture();
        private GlHelper.Texture loadedTexture = null;
        private TextureLayer[] layers = new TextureLayer[3];
        private GlHelper.GridMesh gridMesh = new GlHelper.GridMesh();
        private GlHelper.LineMesh lineMesh = new GlHelper.LineMesh();
        private GlHelper.RectMesh rectMesh = new GlHelper.RectMesh();
        private GlHelper.TextMesh textMesh = new GlHelper.TextMesh();
        private ArrayList pendingBursts = new ArrayList<>();
        private int boundTexture = -1;
        volatile FrameState state = new FrameState();
        private RectF boardRect = new RectF();
        private RectF selectionRect = new RectF();
        private RectF tempRect = new RectF();
        private float lineScale = BoardView.this.game.lineScale;
        private boolean antialias = BoardView.this.game.antialias;

        // Copy of the game and view state that the GL thread draws from.
        private class FrameState {
          int rowCount;
          float fadeAlpha;
          boolean showPanel;
          int width;
          float pulseProgress;
          boolean showFrame;
          int height;
          float pulseAlpha;
          boolean hasBorder;
          boolean modeFlag;
          float pulseX;
          long startTime;
          int rowStride;
          float pulseY;
          long endTime;
          int colStride;
          float pulseScale;
          float panX;
          boolean pulseActive;
          boolean effectActive;
          float panY;
          boolean pulseReverse;
          float zoomX;
          boolean leftPanelOpen;
          float zoomY;
          boolean rightPanelOpen;
          float zoomZ;
          boolean rangeActive;
          float lineWidth;
          boolean arrowMode;
          float thickLineWidth;
          GA.HintStyle hintStyle;
          float glowAlpha;
          int rangeMinCol;
          float glowScale;
          int rangeMinRow;
          boolean markFlag;
          int rangeMaxCol;
          int rangeMaxRow;
          boolean hasCrop;
          Rect cropRect;
          float bandStart;
          Rect[] rectBuf;
          float bandEnd;
          boolean highlightBlink;
          int overlayMode;
          boolean hasOverlayMask;
          float alphaMult;
          int palette;
          boolean drawBorder;
          boolean showMarks;
          boolean pressed;
          int frame;
          boolean dragHorizontal;
          boolean showLabel;
          boolean dragVertical;
          boolean showCorners;
          boolean showHints;
          boolean sameValueOnly;
          boolean fullCells;
          boolean showLetters;
          int dragValue;
          boolean cellTile;
          int dragLength;
          boolean showAlt;
          int altMode;
          boolean interactive;
          boolean hasCells;
          boolean overlayFlag;
          boolean hasTint;
          boolean useSelection;
          int zoomFrom;
          int gridLeft;
          boolean selectionLocked;
          int zoomTo;
          int gridTop;
          boolean dimOutside;
          int gridRight;
          boolean showGridLines;
          float zoomProgress;
          int gridBottom;
          boolean showCursor;
          boolean overlayMask;
          int cellSize;
          int highlightIndex;
          boolean hasPointer;
          int clueSize;
          boolean altMarks;
          boolean pointerInside;
          int hintCount;
          int[] userCells;
          int errorCount;
          int[] hintCells;
          int paintMode;
          int lifeCount;
          boolean[] flagCells;
          int paintValue;
          int score;
          PuzzleUtil.Cell[] cells;
          int lineStart;
          int bestScore;
          int lineEnd;
          int coins;
          int lineMode;
          int stars;
          int cursorCol;
          int lineGap;
          int streak;
          int cursorRow;
          int lineOffset;
          int bonus;
          int hoverCol;
          int lineLength;
          int level;
          int hoverRow;
          boolean showNumbers;
          int maxLevel;
          int cols;
          float fadeProgress;
          boolean showBorder;
          PuzzleUtil.Line[] lines = new PuzzleUtil.Line[2];
          GA.ClueRun[] clueRuns;
          Util.Point touchCell;
          Util.Point startCell;
          Util.Point dragDir;
          Util.Point zoomCenter;
          Util.Point pointerCell;
          RectF boardArea;
          RectF rowClueArea;
          RectF colClueArea;
          RectF cornerArea;
          RectF toolbarArea;
          RectF leftPanelArea;
          RectF rightPanelArea;
          RectF statusArea;
          RectF previewArea;
          Batch[] batches;

          FrameState() {
            this.clueRuns = new GA.ClueRun[2];
            this.clueRuns[0] = new GA.ClueRun();
            this.clueRuns[1] = new GA.ClueRun();
            this.touchCell = new Util.Point();
            this.startCell = new Util.Point();
            this.dragDir = new Util.Point();
            this.zoomCenter = new Util.Point();
            this.pointerCell = new Util.Point();
            this.boardArea = new RectF();
            this.rowClueArea = new RectF();
            this.colClueArea = new RectF();
            this.cornerArea = new RectF();
            this.toolbarArea = new RectF();
            this.leftPanelArea = new RectF();
            this.rightPanelArea = new RectF();
            this.statusArea = new RectF();
            this.previewArea = new RectF();
            this.batches = new Batch[GA.particleKinds.length];
            for (int j = 0; j < 2; j++) {
              this.lines[j] = new PuzzleUtil.Line();
            }
            for (int k = 0; k < this.batches.length; k++) {
              this.batches[k] = new Batch();
            }
          }

          private int captureState() {
            this.frame = BoardView.this.frame;
            if (!BoardView.this.isDragging) {
              BoardRenderer.this.fontLoaded = false;
              BoardView.this.isDragging = true;
            }
            if (!BoardView.this.isPaused) {
              BoardRenderer.this.boardLoaded = false;
              BoardView.this.isPaused = true;
            }
            int res = BoardView.this.listener.syncState();
            this.showLabel = BoardView.this.game.showLabel;
            this.showHints = BoardView.this.game.puzzle.hintsShown;
            this.showLetters = BoardView.this.game.puzzle.lettersShown();
            this.cellTile = BoardView.this.game.cellTile;
            this.showAlt = BoardView.this.game.showAlt;
            this.altMarks = PuzzleUtil.Cell.altMarks;
            boolean drawAllFlag = BoardView.this.game.showSolution || (BoardView.this.listener.finishShown && BoardView.this.listener.finishAnimDone && !BoardView.this.listener.finishDismissed);
            this.interactive = drawAllFlag || !BoardView.this.game.touchLocked;
            this.overlayFlag = BoardView.this.game.overlayEnabled && !drawAllFlag;
            this.showGridLines = BoardView.this.game.showGridLines;
            this.showCursor = BoardView.this.game.showCursor;
            this.highlightIndex = BoardView.this.game.highlightEnabled ? BoardView.this.game.highlightIndex : -1;
            if (this.showHints) {
              int[] iArr = this.userCells;
              if (iArr == null || iArr.length != BoardView.this.game.puzzle.userCells.length) {
                this.userCells = new int[BoardView.this.game.puzzle.userCells.length];
              }
              int[] iArr2 = BoardView.this.game.puzzle.userCells;
              int[] iArr3 = this.userCells;
              System.arraycopy(iArr2, 0, iArr3, 0, iArr3.length);
              if (BoardView.this.game.puzzle.hintCells != null) {
                int[] iArr4 = this.hintCells;
                if (iArr4 == null || iArr4.length != BoardView.this.game.puzzle.hintCells.length) {
                  this.hintCells = new int[BoardView.this.game.puzzle.hintCells.length];
                }
                int[] iArr5 = BoardView.this.game.puzzle.hintCells;
                int[] iArr6 = this.hintCells;
                System.arraycopy(iArr5, 0, iArr6, 0, iArr6.length);
              } else {
                this.hintCells = null;
              }
              boolean[] zArr = this.flagCells;
              if (zArr == null || zArr.length != BoardView.this.game.puzzle.flagCells.length) {
                this.flagCells = new boolean[BoardView.this.game.puzzle.flagCells.length];
              }
              boolean[] zArr2 = BoardView.this.game.puzzle.flagCells;
              boolean[] zArr3 = this.flagCells;
              System.arraycopy(zArr2, 0, zArr3, 0, zArr3.length);
            }
            this.modeFlag = BoardView.this.game.puzzle.rotated;
            this.width = BoardView.this.game.puzzle.width;
            this.height = BoardView.this.game.puzzle.height;
            this.cols = BoardView.this.game.puzzle.getCols();
            this.rowCount = BoardView.this.game.puzzle.getRows();
            this.rowStride = BoardView.this.game.puzzle.getRowStride();
            this.colStride = BoardView.this.game.puzzle.getColStride();
            if (this.cells == null || this.cells.length != BoardView.this.game.puzzle.cells.length) {
              this.cells = new PuzzleUtil.Cell[BoardView.this.game.puzzle.cells.length];
              for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = new PuzzleUtil.Cell();
              }
            }
            if (!this.modeFlag) {
              for (int i2 = 0; i2 < this.cells.length; i2++) {
                PuzzleUtil.Cell cell = this.cells[i2];
                PuzzleUtil.Cell cell2 = BoardView.this.game.puzzle.cells[i2];
                cell.solution = cell2.solution;
                cell.previous = cell2.previous;
                cell.locked = cell2.locked;
                cell.animState = cell2.animState;
                cell.animTime = cell2.animTime;
              }
            } else {
              for (int i3 = 0; i3 < this.rowCount; i3++) {
                for (int i4 = 0; i4 < this.cols; i4++) {
                  PuzzleUtil.Cell cell3 = this.cells[(this.cols * i3) + i4];
                  PuzzleUtil.Cell cell4 = BoardView.this.game.puzzle.cells[((this.cols - 1) - i4) * this.rowCount + i3];
                  cell3.solution = (byte) PuzzleUtil.Cell.prevMirror(cell4.solution);
                  cell3.previous = (byte) PuzzleUtil.Cell.prevMirror(cell4.previous);
                  cell3.locked = cell4.locked;
                  cell3.animState = cell4.animState;
                  cell3.animTime = cell4.animTime;
                }
              }
            }
            for (int i5 = 0; i5 < 2; i5++) {
              this.lines[i5].copyFrom(BoardView.this.game.puzzle, i5, BoardView.this.game.puzzle.getLineClues(i5));
            }
            this.cursorCol = BoardView.this.listener.cursorCol;
            this.cursorRow = BoardView.this.listener.cursorRow;
            this.hoverCol = BoardView.this.listener.hoverCol;
            this.hoverRow = BoardView.this.listener.hoverRow;
            this.panX = BoardView.this.listener.panX;
            this.panY = BoardView.this.listener.panY;
            this.zoomX = BoardView.this.listener.zoomX;
            this.zoomY = BoardView.this.listener.zoomY;
            this.zoomZ = BoardView.this.listener.zoomZ;
            this.lineWidth = BoardView.this.game.lineWidth;
            this.thickLineWidth = BoardView.this.game.thickLineWidth;
            for (int i6 = 0; i6 < 2; i6++) {
              GA.ClueRun clueRun = this.clueRuns[i6];
              GA.ClueRun clueRun2 = BoardView.this.game.clueRuns[i6];
              clueRun.active = clueRun2.active;
              clueRun.progress = clueRun2.progress;
              clueRun.step = clueRun2.step;
              clueRun.startX = clueRun2.startX;
              clueRun.startY = clueRun2.startY;
              clueRun.endX = clueRun2.endX;
              clueRun.endY = clueRun2.endY;
              clueRun.alpha = clueRun2.alpha;
              clueRun.fromCol = clueRun2.fromCol;
              clueRun.fromRow = clueRun2.fromRow;
              clueRun.toCol = clueRun2.toCol;
              clueRun.toRow = clueRun2.toRow;
              clueRun.color = clueRun2.color;
              clueRun.size = clueRun2.size;
              clueRun.style = clueRun2.style;
              if (clueRun2.active || clueRun2.step != 0) {
                clueRun.bounds.set(clueRun2.bounds);
              }
              clueRun.flashProgress = clueRun2.flashProgress;
              clueRun.flashAlpha = clueRun2.flashAlpha;
              clueRun.flashActive = clueRun2.flashActive;
              clueRun.flashColor = clueRun2.flashColor;
              clueRun.flashStep = clueRun2.flashStep;
              if (clueRun2.flashActive || clueRun2.flashStep != 0) {
                clueRun.flashBounds.set(clueRun2.flashBounds);
              }
            }
            this.glowAlpha = BoardView.this.game.glowAlpha;
            this.glowScale = BoardView.this.game.glowScale;
            this.markFlag = BoardView.this.game.showMarkers;
            if (BoardView.this.listener.touchCell != null) {
              this.touchCell.x = BoardView.this.listener.touchCell.x;
              this.touchCell.y = BoardView.this.listener.touchCell.y;
            }
            if (BoardView.this.listener.startCell != null) {
              this.startCell.x = BoardView.this.listener.startCell.x;
              this.startCell.y = BoardView.this.listener.startCell.y;
            }
            if (BoardView.this.listener.dragDir != null) {
              this.dragDir.x = BoardView.this.listener.dragDir.x;
              this.dragDir.y = BoardView.this.listener.dragDir.y;
            }
            this.bandStart = BoardView.this.listener.bandStart;
            this.bandEnd = BoardView.this.listener.bandEnd;
            this.drawBorder = !BoardView.this.listener.isScrolling() || BoardView.this.listener.forceBorder;
            this.showMarks = BoardView.this.game.marksEnabled && !BoardView.this.game.showSolution;
            this.pressed = BoardView.this.listener.pressed;
            this.dragHorizontal = BoardView.this.listener.dragHorizontal;
            this.dragVertical = BoardView.this.listener.dragVertical;
            this.sameValueOnly = BoardView.this.listener.sameValueOnly;
            this.dragValue = BoardView.this.listener.dragValue;
            this.dragLength = BoardView.this.listener.dragLength;
            this.altMode = BoardView.this.listener.dragCount;
            this.hasCells = BoardView.this.listener.touchCell != null && BoardView.this.game.puzzle.contains(BoardView.this.listener.touchCell);
            this.hasPointer = BoardView.this.listener.pointerCell != null;
            if (this.hasPointer) {
              this.pointerCell.x = BoardView.this.listener.pointerCell.x;
              this.pointerCell.y = BoardView.this.listener.pointerCell.y;
              this.pointerInside = BoardView.this.game.puzzle.contains(this.pointerCell);
            }
            this.paintMode = BoardView.this.listener.paintMode;
            this.paintValue = BoardView.this.listener.paintValue;
            this.lineStart = BoardView.this.listener.lineStart;
            this.lineEnd = BoardView.this.listener.lineEnd;
            this.lineMode = BoardView.this.listener.lineMode;
            this.lineGap = BoardView.this.listener.lineGap;
            this.lineOffset = BoardView.this.listener.lineOffset;
            this.lineLength = BoardView.this.listener.lineLength;
            this.showNumbers = BoardView.this.game.showNumbers;
            this.overlayMode = BoardView.this.listener.overlayMode;
            this.overlayMask = BoardView.this.game.highlightErrors && (!this.showHints || !BoardView.this.game.hintsHideErrors);
            this.hasTint = BoardView.this.listener.tintActive || BoardView.this.listener.tintFrames != 0;
            this.zoomFrom = BoardView.this.listener.zoomFrom;
            this.zoomTo = BoardView.this.listener.zoomTo;
            this.zoomProgress = BoardView.this.listener.zoomProgress;
            this.zoomCenter.copyFrom(BoardView.this.listener.zoomCenter);
            this.fadeProgress = BoardView.this.listener.fadeProgress;
            this.fadeAlpha = BoardView.this.listener.fadeAlpha;
            this.pulseProgress = BoardView.this.listener.pulseProgress;
            this.pulseAlpha = BoardView.this.listener.pulseAlpha;
            this.pulseX = BoardView.this.listener.pulseX;
            this.pulseY = BoardView.this.listener.pulseY;
            this.pulseScale = BoardView.this.listener.pulseScale;
            this.pulseActive = BoardView.this.listener.pulseActive;
            this.pulseReverse = BoardView.this.listener.pulseReverse;
            this.leftPanelOpen = BoardView.this.listener.leftPanelOpen;
            this.rightPanelOpen = BoardView.this.listener.rightPanelOpen;
            this.useSelection = BoardView.this.game.useSelection;
            this.selectionLocked = BoardView.this.game.selectionLocked;
            this.rangeActive = BoardView.this.listener.rangeActive;
            this.arrowMode = BoardView.this.listener.arrowMode;
            this.hintStyle = BoardView.this.game.hintStyle;
            this.rangeMinCol = BoardView.this.listener.rangeMinCol;
            this.rangeMaxCol = BoardView.this.listener.rangeMaxCol;
            this.rangeMinRow = BoardView.this.listener.rangeMinRow;
            this.rangeMaxRow = BoardView.this.listener.rangeMaxRow;
            this.hasCrop = BoardView.this.listener.cropRect != null;
            if (this.hasCrop) {
              if (this.cropRect == null) {
                this.cropRect = new Rect();
              }
              this.cropRect.set(BoardView.this.listener.cropRect);
            }
            this.dimOutside = BoardView.this.listener.dimOutside;
            this.palette = BoardView.this.game.paletteColors[BoardView.this.game.theme.ordinal()];
            if (BoardView.this.listener.highlightRects != null) {
              if (this.rectBuf == null || this.rectBuf.length != BoardView.this.listener.highlightRects.length) {
                this.rectBuf = new Rect[BoardView.this.listener.highlightRects.length];
                for (int i7 = 0; i7 < this.rectBuf.length; i7++) {
                  this.rectBuf[i7] = new Rect();
                }
              }
              for (int i8 = 0; i8 < this.rectBuf.length; i8++) {
                this.rectBuf[i8].set(BoardView.this.listener.highlightRects[i8]);
              }
              this.highlightBlink = BoardView.this.listener.highlightBlink;
              this.hasOverlayMask = BoardView.this.listener.highlightDim;
              if (this.hasOverlayMask) {
                this.dimOutside = true;
                this.palette = ResourceIds.dimColor;
                this.alphaMult = BoardView.this.listener.dimAlpha;
              }
            } else {
              this.rectBuf = null;
              this.hasOverlayMask = false;
            }
            this.gridLeft = BoardView.this.listener.gridLeft;
            this.gridTop = BoardView.this.listener.gridTop;
            this.gridRight = BoardView.this.listener.gridRight;
            this.gridBottom = BoardView.this.listener.gridBottom;
            this.cellSize = BoardView.this.listener.cellSize;
            this.clueSize = BoardView.this.listener.clueSize;
            this.boardArea.set(BoardView.this.listener.boardArea);
            this.rowClueArea.set(BoardView.this.listener.rowClueArea);
            this.colClueArea.set(BoardView.this.listener.colClueArea);
            this.cornerArea.set(BoardView.this.listener.cornerArea);
            this.showCorners = BoardView.this.listener.showCorner;
            this.fullCells = BoardView.this.listener.showFull;
            this.toolbarArea.set(BoardView.this.listener.toolbarArea);
            this.leftPanelArea.set(BoardView.this.listener.leftPanelArea);
            this.rightPanelArea.set(BoardView.this.listener.rightPanelArea);
            this.statusArea.set(BoardView.this.listener.statusArea);
            this.previewArea.set(BoardView.this.listener.previewArea);
            this.hintCount = BoardView.this.game.hintCount;
            this.errorCount = BoardView.this.game.errorCount;
            this.lifeCount = BoardView.this.game.lifeCount;
            this.score = BoardView.this.game.session.counters[0];
            this.bestScore = BoardView.this.game.session.counters[1];
            this.coins = BoardView.this.game.session.counters[2];
            this.stars = BoardView.this.game.session.counters[3];
            this.streak = BoardView.this.game.session.counters[4];
            this.bonus = BoardView.this.game.session.counters[5];
            this.level = BoardView.this.game.session.level;
            this.maxLevel = BoardView.this.game.session.levelCount;
            this.showBorder = BoardView.this.game.showBorder;
            this.showPanel = BoardView.this.game.showBorder && BoardView.this.game.session.kind != 7;
            this.showFrame = BoardView.this.game.showFrame;
            this.hasBorder = (BoardView.this.game.borderStyle == 0 || BoardView.this.game.borderHidden) ? false : true;
            this.startTime = BoardView.this.game.startTime;
            this.endTime = BoardView.this.game.endTime;
            for (int i9 = 0; i9 < this.batches.length; i9++) {
              ArrayList arrayList = BoardView.this.game.particleLists[i9];
              Batch batch = this.batches[i9];
              int size = arrayList.size();
              if (batch.items.size() < size) {
                batch.items.ensureCapacity(size);
              }
              for (int i10 = 0; i10 < size; i10++) {
                GA.ClueEntry clueEntry = (GA.ClueEntry) arrayList.get(i10);
                Particle particle;
                if (i10 < batch.items.size()) {
                  particle = (Particle) batch.items.get(i10);
                } else {
                  particle = new Particle();
                  batch.items.add(particle);
                }
                particle.left = clueEntry.left;
                particle.top = clueEntry.top;
                particle.right = clueEntry.right;
                particle.bottom = clueEntry.bottom;
                particle.age = clueEntry.age;
                particle.alpha = clueEntry.alpha;
              }
              batch.count = size;
            }
            this.effectActive = BoardView.this.game.isEffectActive(0);
            return res;
          }

          PuzzleUtil.Cell cellAt(int i, int i2) {
            return this.cells[(i2 * this.cols) + i];
          }

          int tileValueAt(int i, int i2) {
            PuzzleUtil.Cell cell = this.cells[(this.cols * i2) + i];
            if (this.rangeActive && i >= this.rangeMinCol && i <= this.rangeMaxCol && i2 >= this.rangeMinRow && i2 <= this.rangeMaxRow && !cell.locked
                && (!this.sameValueOnly || cell.solution == -1 || cell.solution == this.dragValue || cell.isMarked())) {
              int i3 = this.overlayMode;
              if (this.arrowMode) {
                // Arrow tools (-33 .. -39) fall back to the neighbouring code depending on the
                // drag direction, the drag's start cell and the corners of the range.
                boolean towards = (i3 == -33 && this.dragDir.x == 1) || (i3 == -35 && this.dragDir.x == -1)
                    || (i3 == -37 && this.dragDir.y == 1) || (i3 == -39 && this.dragDir.y == -1);
                boolean away = !towards && ((i3 == -33 && this.dragDir.x == -1) || (i3 == -35 && this.dragDir.x == 1)
                    || (i3 == -37 && this.dragDir.y == -1) || (i3 == -39 && this.dragDir.y == 1));
                boolean atStart = i == this.startCell.x && i2 == this.startCell.y;
                boolean atCorner = !atStart && (i == this.rangeMinCol || i == this.rangeMaxCol)
                    && (i2 == this.rangeMinRow || i2 == this.rangeMaxRow);
                if ((towards && !atCorner) || (away && !atStart)) {
                  i3--;
                }
              }
              return GA.cellDisplayValue(cell, i3, BoardRenderer.this.state.hintStyle, false);
            }
            return cell.solution;
          }

          PuzzleUtil.Cell displayCellAt(int i, int i2) {
            PuzzleUtil.Cell[] cells = this.cells;
            int index;
            if (this.modeFlag) {
              int cols = this.cols;
              index = (i * cols) + ((cols - 1) - i2);
            } else {
              index = i + (i2 * this.cols);
            }
            return cells[index];
          }
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            BoardView.this.refresh();
        }
    };



    static class Batch {
        int count;
        ArrayList items = new ArrayList<>();
    }





    private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
        protected int[] configSpec = new int[] {
                EGL10.EGL_RED_SIZE, 0,
                EGL10.EGL_GREEN_SIZE, 0,
                EGL10.EGL_BLUE_SIZE, 0,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        boolean d565;

        EglConfigChooser(boolean force565) {
            d565 = force565;
        }

        int[] attribValue = new int[1];

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig conf, int attribute, int defaultValue) {
            if (egl.eglGetConfigAttrib(display, conf, attribute, attribValue))
                return attribValue[0];
            return defaultValue;
        }

        private String describeConfig(EGL10 egl, EGLDisplay display, EGLConfig conf) {
            int r = getConfigAttrib(egl, display, conf, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, conf, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, conf, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, conf, EGL10.EGL_ALPHA_SIZE, 0);
            int d = getConfigAttrib(egl, display, conf, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, conf, EGL10.EGL_STENCIL_SIZE, 0);

            return String.format(Locale.US, "%d%d%d%d-%d%d", r, g, b, a, d, s);
        }

        private EGLConfig find565(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig result;

            result = find(5, 6, 5, 0, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(5, 6, 5, 0, 16, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(5, 6, 5, 0, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            return null;
        }

        // A depth or stencil size of -1 matches any value
        private EGLConfig find(int r, int g, int b, int a, int d, int s, EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int _r, _g, _b, _a, _d, _s;

            for (EGLConfig config : configs) {
                _d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                _s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                if ((_d == d || d == -1) && (_s == s || s == -1)) {
                    _r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    _g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    _b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    _a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                    if (_r == r && _g == g && _b == b && _a == a) {
                        Logger.log("egl_conf: " + _r +  " " + _g +  " " + _b +  " " + _a +  " " + _d +  " " + _s);
                        return config;
                    }
                }
            }

            return null;
        }

        public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig result;

            if (d565) {
                result = find565(egl, display, configs);
                if (result != null)
                    return result;
            }

            result = find(8, 8, 8, 0, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, 0, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, 16, 0, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 0, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            result = find(8, 8, 8, 8, -1, -1, egl, display, configs);
            if (result != null)
                return result;

            if (!d565) {
                result = find565(egl, display, configs);
                if (result != null)
                    return result;
            }

            UApp.instance.reportError(new Exception("configChooser_fallback_to_first: " + describeConfig(egl, display, configs[0])), false);
            return configs[0];
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] num_config = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
                UApp.instance.reportError(new IllegalArgumentException("eglChooseConfig failed"), false);
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                UApp.instance.reportError(new IllegalArgumentException("No configs match configSpec"), false);
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
                UApp.instance.reportError(new IllegalArgumentException("eglChooseConfig#2 failed"), false);
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            EGLConfig config = chooseBestConfig(egl, display, configs);
            if (config == null) {
                UApp.instance.reportError(new IllegalArgumentException("No config chosen"), false);
                throw new IllegalArgumentException("No config chosen");
            }
            return config;
        }
    }
}
