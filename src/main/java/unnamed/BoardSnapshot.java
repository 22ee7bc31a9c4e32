package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;

import com.mimeno.jcross.GameActivity;
import com.mimeno.jcross.R;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Copy of game and animator state read by the renderer, filled by refreshFromGame. Arrays and
 * rects are reused between refreshes and reallocated only when a source length changes. Fields a
 * refresh does not write keep their previous values.
 */
public final class BoardSnapshot {
	public CardState[] cells;
	public final GridLine[] wordStates = new GridLine[2];
	public final CellSlot[] cellStates = new CellSlot[] { new CellSlot(), new CellSlot() };
	public final Util.Point originPoint = new Util.Point();
	public final Util.Point focusPoint = new Util.Point();
	public final Util.Point anchorPoint = new Util.Point();
	public final Util.Point gridPoint = new Util.Point();
	public final Util.Point offsetPoint = new Util.Point();
	public final RectF boundsRect = new RectF();
	public final RectF clipRect = new RectF();
	public final RectF cellRect = new RectF();
	public final RectF labelRect = new RectF();
	public final RectF hintRect = new RectF();
	public final RectF titleRect = new RectF();
	public final RectF authorRect = new RectF();
	public final RectF noteRect = new RectF();
	public final RectF timerRect = new RectF();
	public int[] wordStarts;
	public int[] wordEnds;
	public boolean[] cellMarked;
	public Rect[] clueRects;
	public Rect clueBoxRect;
	public final CellGroup[] symbolStates = new CellGroup[GameActivity.PARTICLE_TYPES.length];
	public final CrosswordRenderer host;

	public int gameTypeId;
	public boolean hasDigits;
	public boolean isCircled;
	public boolean isSymmetric;
	public boolean isAutoCheck;
	public boolean isReversed;
	public boolean isFilled;
	public boolean isStriped;
	public boolean isBold;
	public boolean isItalic;
	public boolean isRoundCorners;
	public boolean isBorderDrawn;
	public boolean isDirty;
	public int wordCount;
	public boolean sharedCardFlag;
	public int symbolCount;
	public int symbolTotal;
	public int gridCellCount;
	public int lineCount;
	public int gridStride;
	public int cols;
	public int rows;
	public int boardHeightCells;
	public boolean isGridLocked;
	public int selectionCount;
	public int errorCount;
	public float cellSizeX;
	public float cellSizeY;
	public float clueFontSize;
	public float letterFontSize;
	public float noteFontSize;
	public float marginLeft;
	public float marginTop;
	public float marginRight;
	public float marginBottom;
	public boolean hasBorder;
	public float gridOffsetX;
	public float gridOffsetY;
	public int activeDirection;
	public int cursorIconRes;
	public boolean showCursor;
	public boolean showTitle;
	public boolean hasAuthor;
	public boolean isWide;
	public boolean hasNotes;
	public boolean isLocked;
	public int activeWordIndex;
	public int lastWordIndex;
	public int highlightStyle;
	public boolean isAnimating;
	public int cursorRow;
	public int cursorX;
	public float cornerRadius;
	public boolean isFocused;
	public boolean isHintShown;
	public boolean isTimerRunning;
	public int wordStartIndex;
	public int wordEndIndex;
	public int markerCount;
	public int cellCount;
	public int gridWidthPx;
	public int zoomLevel;
	public int minCellSize;
	public int maxCellSize;
	public boolean isInteractive;
	public float lineWidth;
	public float lineSpacing;
	public float scaleStartX;
	public float scaleStartY;
	public float zoomOffsetX;
	public float zoomOffsetY;
	public float zoomScale;
	public boolean showErrors;
	public boolean isRotated;
	public boolean showClues;
	public boolean showGrid;
	public boolean hasHighlight;
	public boolean highlightWords;
	public int highlightMinX;
	public int highlightMinY;
	public int highlightMaxX;
	public int highlightMaxY;
	public boolean hasClueBox;
	public boolean hasCompletionMark;
	public boolean isSelectionActive;
	public float cursorRadius;
	public boolean drawOutline;
	public boolean isPaused;
	public int pendingEdits;
	public int cursorCol;
	public int cursorY;
	public int tapX;
	public int tapY;
	public int scrollX;
	public int scrollY;
	public int fontWeight;
	public int cellPadding;
	public int pageLeft;
	public int pageTop;
	public int pageRight;
	public int pageBottom;
	public int gridHeightPx;
	public int viewWidthPx;
	public int viewHeightPx;
	public int dpiScale;
	public boolean isEditable;
	public boolean hasLines;
	public boolean hasSpacing;
	public boolean hasMarks;
	public long timeStartMillis;
	public long timeElapsedMillis;
	public boolean isSolved;
	public int colorScheme;

	public BoardSnapshot(CrosswordRenderer parent) {
		host = parent;

		for (int i = 0; i < 2; i++) {
			wordStates[i] = new GridLine();
		}

		for (int i = 0; i < symbolStates.length; i++) {
			CellGroup group = new CellGroup();
			group.sparks = new ArrayList<>();
			symbolStates[i] = group;
		}
	}

	/**
	 * Row-major lookup with gridStride as the row width. For example, with gridStride 10, cell (3,
	 * 2) is cells[23]. There is no bounds check beyond the array's own.
	 */
	public final CardState getCell(int x, int y) {
		return cells[x + y * gridStride];
	}

	/**
	 * Returns the stored state unless several conditions hold. The cell must lie inside the
	 * inclusive highlight rectangle and not be in a loop. While isLocked, its state must also be
	 * -1, equal activeWordIndex or be below threshold. Only then is the value resolved from the
	 * active direction.
	 */
	public final int getCellValue(int val, int idx) {
		CardState grid = cells[val + idx * gridStride];

		if (hasHighlight && val >= highlightMinX && val <= highlightMaxX &&
				idx >= highlightMinY && idx <= highlightMaxY && !grid.isInLoop && (!isLocked || grid.currentState == -1 || grid.currentState == activeWordIndex || grid.isBelowThreshold())) {
			int dir = activeDirection;

			// Only with highlightWords set can the direction be lowered by one before resolving.
			if (highlightWords) {
				// Direction points toward or away from the last touch; corners and the focus cell are treated apart
				boolean towardEdge = (dir == -33 && anchorPoint.x == 1) || (dir == -35 && anchorPoint.x == -1) || (dir == -37 && anchorPoint.y == 1) || (dir == -39 && anchorPoint.y == -1);
				boolean awayFromEdge = !towardEdge && ((dir == -33 && anchorPoint.x == -1) || (dir == -35 && anchorPoint.x == 1) || (dir == -37 && anchorPoint.y == -1) || (dir == -39 && anchorPoint.y == 1));
				boolean isFocus = val == focusPoint.x && idx == focusPoint.y;
				boolean isCorner = !isFocus && (val == highlightMinX || val == highlightMaxX) && (idx == highlightMinY || idx == highlightMaxY);

				// The direction drops by one for toward-edge cells other than corners, and for
				// away-from-edge cells other than the focus cell. towardEdge and awayFromEdge
				// never both hold.
				if (towardEdge && !isCorner || (awayFromEdge && !isFocus)) {
					dir--;
				}
			}

			return GameActivity.resolveCellValue(grid, dir, host.board.colorScheme, false);
		} else {
			return grid.currentState;
		}
	}

	/**
	 * Copies the current game and animator state into this snapshot. It returns the value from
	 * advanceAnimation, which runs before any other field is read.
	 */
	public int refreshFromGame() {
		gameTypeId = host.config.typeId;

		// Each of these pending flags is consumed once. The host value is cleared and the config
		// marked handled, so later refreshes leave it alone.
		if (!host.config.surfaceHandled) {
			host.isSurfaceReady = false;
			host.config.surfaceHandled = true;
		}

		if (!host.config.cacheHandled) {
			host.cacheReset = false;
			host.config.cacheHandled = true;
		}

		int result = host.config.animator.advanceAnimation();
		hasDigits = host.config.game.isErrorShown;
		isCircled = host.config.game.gameState2.circled;
		isSymmetric = host.config.game.gameState2.isSymmetric();
		isAutoCheck = host.config.game.autoSave;
		isReversed = host.config.game.hasPendingInput;
		sharedCardFlag = CardState.sharedFlag;

		boolean drawnSelection = host.config.game.animating || (host.config.animator.hasSelection && host.config.animator.hideWhenIdle && !host.config.animator.fullscreen);
		isFilled = drawnSelection || !host.config.game.fadeoutComplete;
		isStriped = host.config.game.inputLocked && drawnSelection == false;
		isBorderDrawn = host.config.game.editMode;
		isDirty = host.config.game.autoHide;
		wordCount = host.config.game.isGameOver ? host.config.game.lives : -1;
		int[] arrOld;

		// The word and mark arrays are refreshed only while isCircled. Otherwise they keep
		// whatever the last circled refresh copied.
		if (isCircled) {
			if (wordStarts == null || wordStarts.length != host.config.game.gameState2.numbers.length) {
				wordStarts = new int[host.config.game.gameState2.numbers.length];
			}

			System.arraycopy(host.config.game.gameState2.numbers, 0, wordStarts, 0, wordStarts.length);
			arrOld = host.config.game.gameState2.solution;

			// A missing solution clears wordEnds rather than keeping an old copy.
			if (arrOld != null) {
				if (wordEnds == null || wordEnds.length != arrOld.length) {
					wordEnds = new int[arrOld.length];
				}

				System.arraycopy(arrOld, 0, wordEnds, 0, wordEnds.length);
			} else {
				wordEnds = null;
			}

			if (cellMarked == null || cellMarked.length != host.config.game.gameState2.marks.length) {
				cellMarked = new boolean[host.config.game.gameState2.marks.length];
			}

			System.arraycopy(host.config.game.gameState2.marks, 0, cellMarked, 0, cellMarked.length);
		}

		isGridLocked = host.config.game.gameState2.gridLocked;
		rows = host.config.game.gameState2.height;
		boardHeightCells = host.config.game.gameState2.heightCells;
		gridStride = host.config.game.gameState2.stride();
		cols = host.config.game.gameState2.columns();
		selectionCount = host.config.game.gameState2.countSelected();
		errorCount = host.config.game.gameState2.countErrors();

		// Cells are reallocated only on a length change. Otherwise the existing CardState objects
		// are overwritten in place.
		if (cells == null || cells.length != host.config.game.gameState2.cells.length) {
			cells = new CardState[host.config.game.gameState2.cells.length];

			for (int i = 0; i < cells.length; i++) {
				cells[i] = new CardState();
			}
		}

		if (!isGridLocked) {
			for (int i = 0; i < cells.length; i++) {
				CardState src = host.config.game.gameState2.cells[i];
				CardState dst = cells[i];
				dst.currentState = src.currentState;
				dst.previousState = src.previousState;
				dst.isInLoop = src.isInLoop;
				dst.updateMode = src.updateMode;
				dst.transitionDelay = src.transitionDelay;
			}
		} else {
			// Locked grid is copied rotated, with states mapped accordingly
			for (int y = 0; y < cols; y++) {
				for (int x = 0; x < gridStride; x++) {
					// Destination (x, y) takes source column y, row gridStride - 1 - x of a
					// cols-wide layout. For example, with gridStride 3 and cols 2, destination (0,
					// 0) reads source index 0 + 2 * 2 = 4. The loop covers cols * gridStride
					// cells, so cells must hold at least that many.
					int idx = x + y * gridStride;
					CardState src = host.config.game.gameState2.cells[y + (gridStride - 1 - x) * cols];
					CardState dst = cells[idx];
					dst.currentState = (byte) CardState.mapState(src.currentState);
					dst.previousState = (byte) CardState.mapState(src.previousState);
					dst.isInLoop = src.isInLoop;
					dst.updateMode = src.updateMode;
					dst.transitionDelay = src.transitionDelay;
				}
			}
		}

		boolean shouldResetCache;
		Cell cell;
		Cell word;

		// Both line layers are refreshed with the same steps. When the grid is locked, layer 0
		// mirrors its words and card columns, and layer 1 reverses the card order within each
		// word.
		for (int layer = 0; layer < 2; layer++) {
			GridLine tmpRow = wordStates[layer];
			GridLine arr = host.config.game.gameState2.lineAt(layer);
			shouldResetCache = false;
			final boolean reverseRow = host.config.game.gameState2.gridLocked && layer == 0;
			final boolean reverseCol = host.config.game.gameState2.gridLocked && layer == 1;
			tmpRow.length = arr.length;
			tmpRow.offset = arr.offset;

			if (tmpRow.words == null || tmpRow.words.length != arr.words.length) {
				tmpRow.words = new Cell[arr.words.length];

				for (int i = 0; i < tmpRow.words.length; i++) {
					tmpRow.words[i] = new Cell();
				}

				// Starting one below the game version forces the full word copy below for freshly
				// allocated words.
				tmpRow.version = host.config.game.gameState2.version - 1;
			}

			if (tmpRow.cards == null || tmpRow.cards.length != arr.cards.length) {
				tmpRow.cards = new CardState[arr.cards.length];

				for (int i = 0; i < tmpRow.cards.length; i++) {
					tmpRow.cards[i] = new CardState();
				}

				// Fresh cards are new objects, so the reset to -1 further down is skipped for
				// them.
				shouldResetCache = true;
			}

			// A version or lock change does the full copyFrom. Otherwise only the five word fields
			// are copied.
			if (tmpRow.version != host.config.game.gameState2.version || tmpRow.locked != host.config.game.gameState2.gridLocked) {
				tmpRow.version = host.config.game.gameState2.version;
				tmpRow.locked = host.config.game.gameState2.gridLocked;

				if (reverseRow) {
					for (int i = 0; i < tmpRow.words.length; i++) {
						tmpRow.words[i].copyFrom(host.config.game.gameState2, layer, arr.words[tmpRow.words.length - 1 - i]);
					}
				} else {
					for (int i = 0; i < tmpRow.words.length; i++) {
						tmpRow.words[i].copyFrom(host.config.game.gameState2, layer, arr.words[i]);
					}
				}

				// Reused cards are reset to firstState -1, currentState -1 and updateMode 1
				// whenever the words change.
				if (shouldResetCache == false) {
					for (int i = 0; i < tmpRow.cards.length; i++) {
						CardState statex = tmpRow.cards[i];
						statex.firstState = -1;
						statex.currentState = -1;
						statex.updateMode = 1;
					}
				}
			} else if (reverseRow) {
				for (int i = 0; i < tmpRow.words.length; i++) {
					cell = tmpRow.words[i];
					word = arr.words[tmpRow.words.length - 1 - i];
					cell.wordStart = word.wordStart;
					cell.wordEnd = word.wordEnd;
					cell.number = word.number;
					cell.clueIndex = word.clueIndex;
					cell.answered = word.answered;
				}
			} else {
				for (int i = 0; i < tmpRow.words.length; i++) {
					cell = tmpRow.words[i];
					word = arr.words[i];
					cell.wordStart = word.wordStart;
					cell.wordEnd = word.wordEnd;
					cell.number = word.number;
					cell.clueIndex = word.clueIndex;
					cell.answered = word.answered;
				}
			}

			// Cards for word j sit in the len rows just above tmpRow.offset, in column j, with
			// tmpRow.length as the row width. For example, offset 5, len 2, length 4 and j 1 give
			// indices 13 and 17. When locked, exactly one of reverseRow and reverseCol holds,
			// since layer is 0 or 1.
			if (host.config.game.gameState2.gridLocked) {
				if (reverseRow) {
					for (int j = 0; j < tmpRow.length; j++) {
						int len = tmpRow.words[j].slots.length;

						for (int k = 0; k < len; k++) {
							CardState statex = tmpRow.cards[j + (tmpRow.offset - len + k) * tmpRow.length];
							// The source column is mirrored, so column j reads column arr.length -
							// 1 - j. The row stride is tmpRow.length, which was set equal to
							// arr.length.
							CardState it = arr.cards[arr.length - 1 - j + (tmpRow.offset - len + k) * tmpRow.length];
							statex.firstState = it.firstState;
							statex.currentState = it.currentState;
							statex.previousState = it.previousState;
							statex.updateMode = it.updateMode;
							statex.transitionDelay = it.transitionDelay;
						}
					}
				} else if (reverseCol) {
					for (int j = 0; j < tmpRow.length; j++) {
						int len = tmpRow.words[j].slots.length;

						for (int k = 0; k < len; k++) {
							CardState statex = tmpRow.cards[j + (tmpRow.offset - len + k) * tmpRow.length];
							// Rows within the word are reversed. k 0 reads row offset - 1, the
							// last row, and lands in row offset - len.
							CardState it = arr.cards[j + (tmpRow.offset - 1 - k) * tmpRow.length];
							statex.firstState = it.firstState;
							statex.currentState = it.currentState;
							statex.previousState = it.previousState;
							statex.updateMode = it.updateMode;
							statex.transitionDelay = it.transitionDelay;
						}
					}
				}
			} else {
				for (int j = 0; j < tmpRow.length; j++) {
					int len = tmpRow.words[j].slots.length;

					for (int k = 0; k < len; k++) {
						CardState statex = tmpRow.cards[j + (tmpRow.offset - len + k) * tmpRow.length];
						CardState it = arr.cards[j + (tmpRow.offset - len + k) * tmpRow.length];
						statex.firstState = it.firstState;
						statex.currentState = it.currentState;
						statex.previousState = it.previousState;
						statex.updateMode = it.updateMode;
						statex.transitionDelay = it.transitionDelay;
					}
				}
			}
		}

		symbolCount = host.config.animator.viewWidth;
		symbolTotal = host.config.animator.viewHeight;
		gridCellCount = host.config.animator.originX;
		lineCount = host.config.animator.originY;
		cellSizeX = host.config.animator.cellWidth;
		cellSizeY = host.config.animator.cellHeight;
		clueFontSize = host.config.animator.cellSize;
		letterFontSize = host.config.animator.baseScale;
		noteFontSize = host.config.animator.fullScale;
		marginLeft = host.config.game.baseScale;
		marginTop = host.config.game.angleStep;

		for (int i = 0; i < 2; i++) {
			CellSlot dst = cellStates[i];
			CellSlot src = host.config.game.colorLayers[i];
			dst.visible = src.visible;
			dst.colorIndex = src.colorIndex;
			dst.state = src.state;
			dst.left = src.left;
			dst.top = src.top;
			dst.alpha = src.alpha;
			dst.scale = src.scale;
			dst.rotation = src.rotation;
			dst.offsetX = src.offsetX;
			dst.offsetY = src.offsetY;
			dst.width = src.width;
			dst.height = src.height;
			dst.mode = src.mode;
			dst.index = src.index;
			dst.flags = src.flags;

			// Bounds are copied only when the layer is visible or its state is non-zero. Otherwise
			// dst.bounds keeps its previous value, and clipBounds below follows the same rule.
			if (src.visible || src.state != 0) {
				dst.bounds.set(src.bounds);
			}

			dst.style = src.style;
			dst.elevation = src.elevation;
			dst.hasClip = src.hasClip;
			dst.clipIndex = src.clipIndex;

			if (src.hasClip) {
				dst.clipBounds.set(src.clipBounds);
			}
		}

		marginRight = host.config.game.dragStartX;
		marginBottom = host.config.game.panelAlpha;
		hasBorder = host.config.game.hasRightBar;

		// When a source point is null, the matching point here keeps its last copied value.
		if (host.config.animator.currentCell != null) {
			originPoint.x = host.config.animator.currentCell.x;
			originPoint.y = host.config.animator.currentCell.y;
		}

		if (host.config.animator.anchorCell != null) {
			focusPoint.x = host.config.animator.anchorCell.x;
			focusPoint.y = host.config.animator.anchorCell.y;
		}

		if (host.config.animator.lastTouch != null) {
			anchorPoint.x = host.config.animator.lastTouch.x;
			anchorPoint.y = host.config.animator.lastTouch.y;
		}

		gridOffsetX = host.config.animator.downX;
		gridOffsetY = host.config.animator.downY;
		showCursor = host.config.animator.isModeThree() == false || host.config.animator.dragging2;
		showTitle = host.config.game.cursorModeOn && host.config.game.animating == false;
		hasAuthor = host.config.animator.clickPending;
		isWide = host.config.animator.isInitialized;
		hasNotes = host.config.animator.hasLeftBar;
		isLocked = host.config.animator.isDirty;
		activeWordIndex = host.config.animator.hintCell;
		lastWordIndex = host.config.animator.hintDirX;
		highlightStyle = host.config.animator.cursorIndex;

		// placePoint's result is discarded here. For the focus point below it becomes
		// isTimerRunning.
		if (host.config.animator.currentCell != null) {
			host.config.game.gameState2.placePoint(host.config.animator.currentCell.x, host.config.animator.currentCell.y);
		}

		isHintShown = host.config.animator.focusPoint != null;

		// offsetPoint and isTimerRunning are updated only while a focus point exists. Otherwise
		// they keep their old values.
		if (isHintShown) {
			offsetPoint.x = host.config.animator.focusPoint.x;
			offsetPoint.y = host.config.animator.focusPoint.y;
			isTimerRunning = host.config.game.gameState2.placePoint(offsetPoint.x, offsetPoint.y);
		}

		wordStartIndex = host.config.animator.prevRow;
		wordEndIndex = host.config.animator.prevCol;
		markerCount = host.config.animator.dragState;
		cellCount = host.config.animator.anchorColumn;
		gridWidthPx = host.config.animator.fadeTimer;
		zoomLevel = host.config.animator.anchorRow;
		minCellSize = host.config.animator.pendingDirection;
		maxCellSize = host.config.animator.pendingReverse;
		isInteractive = host.config.game.colorMode;
		activeDirection = host.config.animator.fillValue;
		isFocused = host.config.game.checkPending && (isCircled == false || host.config.game.crossOutNumbers == false);
		isAnimating = host.config.animator.isFineMode || host.config.animator.density != 0;
		cursorRow = host.config.animator.bounceTimer;
		cursorX = host.config.animator.hintIndex;
		cornerRadius = host.config.animator.cursorAlpha;
		gridPoint.set(host.config.animator.dragEnd);
		lineWidth = host.config.animator.offsetX;
		lineSpacing = host.config.animator.offsetY;
		scaleStartX = host.config.animator.handleSize;
		scaleStartY = host.config.animator.handleOffset;
		zoomOffsetX = host.config.animator.panelSize;
		zoomOffsetY = host.config.animator.clipSlop;
		zoomScale = host.config.animator.clipSlop2;
		showErrors = host.config.animator.centerOnX;
		isRotated = host.config.animator.isEdgeLockedB;
		showClues = host.config.animator.locked;
		showGrid = host.config.animator.invalidated;
		isBold = host.config.game.autoCheck2;
		isItalic = host.config.game.hintsShown;
		hasHighlight = host.config.animator.flinging;
		highlightWords = host.config.animator.isReadOnly;
		colorScheme = host.config.game.currentMode2;
		highlightMinX = host.config.animator.minCol;
		highlightMaxX = host.config.animator.maxCol;
		highlightMinY = host.config.animator.minRow;
		highlightMaxY = host.config.animator.maxRow;
		hasClueBox = host.config.animator.selectionRect != null;

		// clueBoxRect is created once and keeps its last rect while hasClueBox is false.
		if (hasClueBox) {
			if (clueBoxRect == null) {
				clueBoxRect = new Rect();
			}

			clueBoxRect.set(host.config.animator.selectionRect);
		}

		isRoundCorners = host.config.animator.allowsRangeSelection;
		// This is set before the hitRects block so the pulsing override below takes precedence.
		cursorIconRes = host.config.game.cellBuffer[MathUtil2.toIndex(host.config.game.lastNormalTool)];

		// clueRects follows hitRects in length and is nulled along with it. Without hitRects,
		// hasCompletionMark and cursorRadius keep their previous values.
		if (host.config.animator.hitRects != null) {
			if (clueRects == null || clueRects.length != host.config.animator.hitRects.length) {
				clueRects = new Rect[host.config.animator.hitRects.length];

				for (int i = 0; i < clueRects.length; i++) {
					clueRects[i] = new Rect();
				}
			}

			for (int i = 0; i < clueRects.length; i++) {
				clueRects[i].set(host.config.animator.hitRects[i]);
			}

			hasCompletionMark = host.config.animator.hintsVisible;
			isSelectionActive = host.config.animator.isPulsing;

			if (isSelectionActive) {
				isRoundCorners = true;
				cursorIconRes = R.drawable.ic_finger;
				cursorRadius = host.config.animator.pulseScale;
			}
		} else {
			clueRects = null;
			isSelectionActive = false;
		}

		pendingEdits = host.config.animator.cellCount;
		cursorCol = host.config.animator.canScrollOnRelease;
		cursorY = host.config.animator.hintX;
		tapX = host.config.animator.hintY;
		tapY = host.config.animator.hintLeft;
		scrollX = host.config.animator.gridSize;
		boundsRect.set(host.config.animator.hitRect);
		clipRect.set(host.config.animator.cellRect);
		cellRect.set(host.config.animator.cellBounds);
		labelRect.set(host.config.animator.boardRect);
		drawOutline = host.config.animator.isFlinging;
		isPaused = host.config.animator.dragging;
		hintRect.set(host.config.animator.rowRect);
		titleRect.set(host.config.animator.colRect);
		authorRect.set(host.config.animator.clipRect);
		noteRect.set(host.config.animator.hintRect);
		timerRect.set(host.config.animator.scrollArea);
		scrollY = host.config.game.backgroundFitType;
		fontWeight = host.config.game.alphaValue;
		cellPadding = host.config.game.alpha;
		BoardTheme mk = host.config.game.boardState;
		// Indices 0 through 5 are read, so margins must hold at least six ints.
		int[] margins = (int[]) mk.margins;
		pageLeft = margins[0];
		pageTop = margins[1];
		pageRight = margins[2];
		pageBottom = margins[3];
		gridHeightPx = margins[4];
		viewWidthPx = margins[5];
		viewHeightPx = mk.viewHeight;
		dpiScale = mk.dpi;
		isEditable = host.config.game.nightMode;
		hasLines = host.config.game.nightMode && mk.mode != 7;
		hasSpacing = host.config.game.isWordMode;
		// This parses as (animState == 0 || demoRunning) ? false : true.
		hasMarks = host.config.game.animState == 0 || host.config.game.demoRunning ? false : true;
		timeStartMillis = host.config.game.lastTickTime;
		timeElapsedMillis = host.config.game.elapsedMillis;

		// Spark lists grow to the largest particle count seen and never shrink. Only the first
		// group.count entries are current; later ones are stale.
		for (int i = 0; i < symbolStates.length; i++) {
			ArrayList particles = host.config.game.colorsLists[i];
			CellGroup group = symbolStates[i];
			int sz = particles.size();

			// ensureCapacity only reserves room for the adds below and does not change the list
			// size.
			if (group.sparks.size() < sz) {
				group.sparks.ensureCapacity(sz);
			}

			for (int j = 0; j < sz; j++) {
				Particle from = (Particle) particles.get(j);
				Spark to;

				if (j < group.sparks.size()) {
					to = (Spark) group.sparks.get(j);
				} else {
					to = new Spark();
					group.sparks.add(to);
				}

				to.posX = from.posX;
				to.posY = from.posY;
				to.velX = from.velX;
				to.velY = from.velY;
				to.life = from.life;
				to.size = from.size;
			}

			group.count = sz;
		}

		isSolved = host.config.game.hasUnusedColors();

		return result;
	}
}
