package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

class BoardView implements GA.GameSurfaceCallbacks {
  private volatile int viewWidth;
  private volatile int viewHeight;
  private volatile int frame;
  private volatile boolean isDragging;
  private volatile boolean isPaused;
  private volatile int activeCellIndex = -1;
  private volatile boolean frameQueued = false;
  /**
   * This lets an update request be posted through a Handler instead of being called directly.
   */
  private Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      BoardView.this.requestUpdate();
    }
  };
  Context context;
  private GA game;
  private GA.GameListener listener;
  private Handler handler;
  private TouchGLSurfaceView view;
  private BoardRenderer renderer;

  /**
   * Touch and generic motion events go straight to the listener, which must be set before the view
   * receives input.
   */
  private class TouchGLSurfaceView extends GLSurfaceView {
    public TouchGLSurfaceView(Context context) {
      super(context);
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
      return BoardView.this.listener.onGenericMotion(motionEvent);
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
      return BoardView.this.listener.onTouch(motionEvent);
    }
  }

  /**
   * Only the first count entries of items are valid for the current frame.
   */
  static class Batch {
    int count;
    ArrayList items = new ArrayList<>();
  }

  /**
   * This is a per-frame copy of one particle's rectangle, age and alpha, taken so the GL thread
   * does not read the game's live list.
   */
  static class Particle {
    float left;
    float top;
    float right;
    float bottom;
    float age;
    float alpha;
  }

  private class BoardRenderer implements GLSurfaceView.Renderer {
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
    private int frameCount;
    private volatile boolean fontLoaded;
    private volatile boolean boardLoaded;
    private Bitmap bitmap;
    private Drawing.Gl.GlQuad bitmapQuad;
    private float scaleX;
    private float scaleY;
    int drawMode;
    private boolean clipEnabled;
    private int clipWidth;
    private int clipHeight;
    private final Object frameLock = new Object();
    private final Object bitmapLock = new Object();
    private Drawing.Gl.QuadBuffer quadBuffer = new Drawing.Gl.QuadBuffer();
    private Drawing.Gl.QuadBuffer overlayBuffer = new Drawing.Gl.QuadBuffer();
    private Drawing.Gl.GlQuad backgroundQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad boardQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad gridQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad cursorQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad selectionQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad hintQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad markQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad crossQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad dotQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad overlayQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad shadowQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.GlQuad borderQuad = new Drawing.Gl.GlQuad();
    private Drawing.Gl.Texture cellTexture = new Drawing.Gl.Texture();
    private Drawing.Gl.Texture fontTexture = new Drawing.Gl.Texture();
    private Drawing.Gl.Texture loadedTexture = null;
    private TextureLayer[] layers = new TextureLayer[3];
    private Drawing.Gl.GridMesh gridMesh = new Drawing.Gl.GridMesh();
    private Drawing.Gl.LineMesh lineMesh = new Drawing.Gl.LineMesh();
    private Drawing.Gl.RectMesh rectMesh = new Drawing.Gl.RectMesh();
    private Drawing.Gl.TextMesh textMesh = new Drawing.Gl.TextMesh();
    private ArrayList pendingBursts = new ArrayList<>();
    private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private int boundTexture = -1;
    private HashMap textureCache = new HashMap<>();
    /**
     * volatile so that when a new snapshot is assigned, the GL thread sees the reference together
     * with the writes made to it before the assignment.
     */
    volatile FrameState state = new FrameState();
    private RectF boardRect = new RectF();
    private RectF clipRect = new RectF();
    private RectF cursorRect = new RectF();
    private RectF selectionRect = new RectF();
    private RectF tempRect = new RectF();
    /**
     * These field initializers read game, so game must be assigned before a BoardRenderer is
     * constructed. Both values are fixed for the renderer's lifetime.
     */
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
        // There is one particle batch per particle kind, so captureState indexes both arrays in
        // parallel.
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
        // These are one-shot flags. The first capture after isDragging or isPaused is cleared
        // marks the font or board as not loaded, then sets the flag so later captures leave the
        // loaded state alone until it is cleared again.
        if (!BoardView.this.isDragging) {
          BoardRenderer.this.fontLoaded = false;
          BoardView.this.isDragging = true;
        }
        if (!BoardView.this.isPaused) {
          BoardRenderer.this.boardLoaded = false;
          BoardView.this.isPaused = true;
        }
        // syncState runs before any field is read, so the values copied below reflect whatever it
        // updated. Its result is passed back unchanged to the caller of captureState.
        int res = BoardView.this.listener.syncState();
        this.showLabel = BoardView.this.game.showLabel;
        this.showHints = BoardView.this.game.puzzle.hintsShown;
        this.showLetters = BoardView.this.game.puzzle.lettersShown();
        this.cellTile = BoardView.this.game.cellTile;
        this.showAlt = BoardView.this.game.showAlt;
        this.altMarks = PuzzleUtil.Cell.altMarks;
        // The whole board counts as drawn when the solution is shown, or when the finish screen is
        // up, its animation has ended and it has not been dismissed. This forces interactive on
        // and turns the overlay off.
        boolean drawAllFlag = BoardView.this.game.showSolution || (BoardView.this.listener.finishShown && BoardView.this.listener.finishAnimDone && !BoardView.this.listener.finishDismissed);
        this.interactive = drawAllFlag || !BoardView.this.game.touchLocked;
        this.overlayFlag = BoardView.this.game.overlayEnabled && !drawAllFlag;
        this.showGridLines = BoardView.this.game.showGridLines;
        this.showCursor = BoardView.this.game.showCursor;
        // -1 means no highlight.
        this.highlightIndex = BoardView.this.game.highlightEnabled ? BoardView.this.game.highlightIndex : -1;
        // The user, hint and flag arrays are refreshed only while hints are shown. Otherwise they
        // keep the last copy, so readers must check showHints first. Each array is reallocated
        // only when the puzzle's length changes and is reused otherwise.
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
            // A puzzle without hint cells leaves hintCells null here, so readers must null-check
            // it even when showHints is true.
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
          // Every cell is written on every capture. The non-rotated branch copies by the same
          // index, and the rotated branch remaps through the transpose, so no cell keeps data from
          // an earlier frame.
          for (int i3 = 0; i3 < this.rowCount; i3++) {
            for (int i4 = 0; i4 < this.cols; i4++) {
              PuzzleUtil.Cell cell3 = this.cells[(this.cols * i3) + i4];
              // Rotated puzzles are stored transposed, so the snapshot copies each cell into
              // row-major order and mirrors its values with prevMirror. For cols=3 and rowCount=2,
              // row 0 col 0 reads source index (3-1-0)*2+0 = 4, and row 1 col 2 reads (3-1-2)*2+1
              // = 1. The loops cover cols*rowCount entries, so cells.length must equal that
              // product.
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
          // Bounds are copied only while a run is active or mid-step. Idle runs keep their
          // previous bounds, which must not be used without checking active and step. The flash
          // bounds follow the same rule.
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
        // When the listener's point is null, the previous coordinates are kept rather than
        // cleared. Use hasCells to know whether touchCell is current; it also requires the cell to
        // lie inside the puzzle.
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
        // The border is hidden while scrolling unless forceBorder is set.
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
          // pointerInside is updated only when hasPointer is true. Otherwise it keeps the value
          // from an earlier frame.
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
        // Error highlighting applies when it is enabled, unless hints are shown and set to hide
        // errors.
        this.overlayMask = BoardView.this.game.highlightErrors && (!this.showHints || !BoardView.this.game.hintsHideErrors);
        // A tint is still drawn after it is switched off, for as long as frames remain.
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
        // cropRect is allocated once and kept. When hasCrop is false it still holds the last crop,
        // so check hasCrop first.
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
          // Dimmed highlights force dimOutside and replace the theme palette with the dim colour.
          // alphaMult is only written in this case and otherwise keeps its old value.
          if (this.hasOverlayMask) {
            this.dimOutside = true;
            this.palette = ResourceIds.dimColor;
            this.alphaMult = BoardView.this.listener.dimAlpha;
          }
        } else {
          // No highlight rects means no buffer and no overlay mask. Earlier Rect objects are
          // dropped and are allocated again the next time rects appear.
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
        // A border is drawn only for a nonzero style that is not hidden.
        this.hasBorder = (BoardView.this.game.borderStyle == 0 || BoardView.this.game.borderHidden) ? false : true;
        this.startTime = BoardView.this.game.startTime;
        this.endTime = BoardView.this.game.endTime;
        // Particle objects are reused from frame to frame. items only grows, and count marks how
        // many entries are valid this frame. Entries at or past count hold data from an earlier,
        // larger frame and must not be drawn. This loop assumes game.particleLists has at least
        // particleKinds.length lists.
        for (int i9 = 0; i9 < this.batches.length; i9++) {
          ArrayList arrayList = BoardView.this.game.particleLists[i9];
          Batch batch = this.batches[i9];
          int size = arrayList.size();
          // Capacity is reserved once before the adds below, so a growing list is not resized one
          // element at a time.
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
        // i is the column and i2 the row. With cols=5, (2,3) reads index 17. There is no bounds
        // check, so out-of-range input throws.
        return this.cells[(i2 * this.cols) + i];
      }

      int tileValueAt(int i, int i2) {
        PuzzleUtil.Cell cell = this.cells[(this.cols * i2) + i];
        // The range preview applies only to unlocked cells inside the inclusive rectangle. When
        // sameValueOnly is set, only empty cells (-1), cells already equal to dragValue, or marked
        // cells qualify. Every other cell shows its stored solution.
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
            // Example: with code -33 and a drag of dragDir.x=1, a cell that is not a range corner
            // shows -34. The same drag with dragDir.x=-1 gives -34 everywhere except the start
            // cell.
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
          // When modeFlag is set, i picks the row block and i2 is counted from the right edge.
          // With cols=4, (i=1, i2=0) gives 1*4+3 = 7. When modeFlag is clear, the index is plain
          // row-major: i+i2*cols.
          index = (i * cols) + ((cols - 1) - i2);
        } else {
          index = i + (i2 * this.cols);
        }
        return cells[index];
      }
    }
  }
}
