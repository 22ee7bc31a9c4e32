/*
 * Copies the game and animator state reachable through host.config into fields the renderer owns,
 * so that drawing reads one stable snapshot. refreshFromGame does all of the copying. It advances
 * the animation first, then copies flags, the grid cells (rotated when the grid is locked), both
 * clue sets, the two colour-layer slots, touch and selection geometry, the theme palette and the
 * particle lists. Arrays and objects are reused whenever their sizes still match. getCell and
 * getCellValue index the copied cells by x + y * gridStride, so they need at least one
 * refreshFromGame call before use.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.util.Util;

import java.util.ArrayList;

public final class BoardSnapshot {
	/**
	 * Flat row-major copy of the source cells, indexed x + y * gridStride. It stays null until the
	 * first refresh and is reallocated only when the source cell count changes.
	 */
	public CardState[] cells;
	/**
	 * Two clue layers. When the grid is locked, layer i is filled from source set 1 - i.
	 */
	public final ClueSet[] clueLines = new ClueSet[2];
	/**
	 * Two slots whose fields are overwritten from host.config.game.colorLayers on each refresh.
	 */
	public final CellSlot[] slots = new CellSlot[] { new CellSlot(), new CellSlot() };
	public final Util.Point originPoint = new Util.Point();
	public final Util.Point focusPoint = new Util.Point();
	public final Util.Point anchorPoint = new Util.Point();
	public final Util.Point gridPoint = new Util.Point();
	public final Util.Point clueCursorCell = new Util.Point();
	public final RectF checkRect = new RectF();
	public final RectF checkRectMirrored = new RectF();
	public final RectF hintBarRect = new RectF();
	public final RectF hintRectMirrored = new RectF();
	public final RectF hintRect = new RectF();
	public final RectF titleRect = new RectF();
	public final RectF authorRect = new RectF();
	public final RectF previewRect = new RectF();
	public final RectF previewImageRect = new RectF();
	/**
	 * wordStarts copies the palette colours, wordEnds copies the initial colours (null when the
	 * source has none), and darkColors holds one flag per wordStarts entry. All three are
	 * refreshed only while isCircled.
	 */
	public int[] wordStarts;
	public int[] wordEnds;
	public boolean[] darkColors;
	/**
	 * Parallel to the animator's hitRects: same length, rebuilt when that length changes, and null
	 * when hitRects is null.
	 */
	public Rect[] clueRects;
	public Rect flashRect;
	/**
	 * One group per GA.PARTICLE_TYPES entry. A group's sparks list only grows, so group.count, not
	 * the list size, gives the number of live entries.
	 */
	public final CellGroup[] symbolStates = new CellGroup[GA.PARTICLE_TYPES.length];
	public final CrosswordRenderer host;

	public int gameTypeId;
	public boolean hasDigits;
	public boolean isCircled;
	public boolean isSymmetric;
	public boolean cluesBothSides;
	public boolean isReversed;
	public boolean isFilled;
	public boolean showGridNumbers;
	public boolean showPreview;
	public boolean stickyClues;
	public boolean isRoundCorners;
	public boolean showBackground;
	public boolean isDirty;
	public int wordCount;
	public boolean isHidden;
	public int viewWidth;
	public int viewHeight;
	public int scrollX;
	public int scrollY;
	public int gridStride;
	public int rows;
	public int pictureWidth;
	public int pictureHeight;
	public boolean isGridLocked;
	public int rowClueWidth;
	public int columnClueHeight;
	public float cellWidth;
	public float cellHeight;
	public float clueFontSize;
	public float zoom;
	public float noteFontSize;
	public float patternScale;
	public float scalePercent;
	public float marginRight;
	public float marginBottom;
	public boolean hasBorder;
	public float gridOffsetX;
	public float gridOffsetY;
	public int activeDirection;
	public int cursorIconRes;
	public boolean showCursor;
	public boolean showTitle;
	public boolean clueCursorActive;
	public boolean cursorDragging;
	public boolean buttonPressed;
	public boolean colorFilter;
	public int activeColor;
	public int clueCursorAxis;
	public int clueCursorSide;
	public boolean isAnimating;
	public int flashTime;
	public int clueFadeTime;
	public float cursorScale;
	public boolean fadeSolvedClues;
	public boolean clueCursorEnabled;
	public boolean clueCursorInGrid;
	public int highlightColumn;
	public int highlightRow;
	public int markerCount;
	public int lineSelectIndex;
	public int lineSelectStart;
	public int lineSelectEnd;
	public int lineSelectAxis;
	public int lineSelectSide;
	public boolean highlightErrors;
	public float lineWidth;
	public float lineSpacing;
	public float cursorSize;
	public float cursorOffset;
	public float buttonSize;
	public float buttonOffsetX;
	public float buttonOffsetY;
	public boolean cursorFlipX;
	public boolean cursorFlipY;
	public boolean hideClues;
	public boolean previewOnBoard;
	public boolean selectionActive;
	public boolean highlightWords;
	public int selectionLeft;
	public int selectionTop;
	public int selectionRight;
	public int selectionBottom;
	public boolean flashArea;
	public boolean flashRectsHidden;
	public boolean isSelectionActive;
	public float cursorRadius;
	public boolean hintFlag;
	public boolean checkFlag;
	public int pendingEdits;
	public int cursorCol;
	public int columnRunLength;
	public int rowRunLength;
	public int rowRunStart;
	public int columnRunStart;
	public int backgroundFit;
	public int backgroundAlpha;
	public int cellAlpha;
	public int boardColor;
	public int clueBackgroundColor;
	public int lineColor;
	public int fillColor;
	public int gridHeightPx;
	public int viewWidthPx;
	public int viewHeightPx;
	public int dpiScale;
	public boolean isEditable;
	public boolean dimmed;
	public boolean darkMonoMode;
	public boolean hasMarks;
	public long timeStartMillis;
	public long timeElapsedMillis;
	public boolean showSprites;
	public int colorScheme;

	/**
	 * Builds only the fixed-size members: both clue sets and one empty spark list per particle
	 * type. cells, wordStarts and the rect arrays stay null, so getCell before the first
	 * refreshFromGame throws NullPointerException.
	 */
	public BoardSnapshot(CrosswordRenderer parent) {
		host = parent;

		for (int i = 0; i < 2; i++) {
			clueLines[i] = new ClueSet();
		}

		for (int i = 0; i < symbolStates.length; i++) {
			CellGroup group = new CellGroup();
			group.sparks = new ArrayList<>();
			symbolStates[i] = group;
		}
	}

	/**
	 * No bounds check is made. An x at or past gridStride lands in the next row: with gridStride
	 * 5, getCell(6, 0) returns the cell at (1, 1).
	 */
	public final CardState getCell(int x, int y) {
		return cells[x + y * gridStride];
	}

	/**
	 * Returns the stored state unless several conditions hold. The cell must lie inside the
	 * inclusive highlight rectangle and not be in a loop. While colorFilter, its state must also be
	 * -1, equal activeColor or be below threshold. Only then is the value resolved from the
	 * active direction.
	 */
	public final int getCellValue(int val, int idx) {
		// val is the column and idx the row, the same order getCell uses.
		CardState grid = cells[val + idx * gridStride];

		// The selection bounds are inclusive on all four sides. With selectionLeft 2 and
		// selectionRight 4, columns 2, 3 and 4 pass.
		if (selectionActive && val >= selectionLeft && val <= selectionRight &&
				idx >= selectionTop && idx <= selectionBottom && !grid.isInLoop && (!colorFilter || grid.currentState == -1 || grid.currentState == activeColor || grid.isBelowThreshold())) {
			int dir = activeDirection;

			if (highlightWords) {
				// Direction points toward or away from the last touch; corners and the focus cell are treated apart
				boolean towardEdge = (dir == -33 && anchorPoint.x == 1) || (dir == -35 && anchorPoint.x == -1) || (dir == -37 && anchorPoint.y == 1) || (dir == -39 && anchorPoint.y == -1);
				boolean awayFromEdge = !towardEdge && ((dir == -33 && anchorPoint.x == -1) || (dir == -35 && anchorPoint.x == 1) || (dir == -37 && anchorPoint.y == -1) || (dir == -39 && anchorPoint.y == 1));
				boolean isFocus = val == focusPoint.x && idx == focusPoint.y;
				boolean isCorner = !isFocus && (val == selectionLeft || val == selectionRight) && (idx == selectionTop || idx == selectionBottom);

				// The direction drops by one in two cases: a cell toward the edge that is not a
				// corner, or a cell away from the edge that is not the focus. For example, dir -33
				// with anchorPoint.x 1 at a non-corner cell becomes -34. dir -35 with
				// anchorPoint.x 1 at a non-focus cell becomes -36.
				if (towardEdge && !isCorner || (awayFromEdge && !isFocus)) {
					dir--;
				}
			}

			// The final code comes from GA.remapKeyCode, which takes the cell, the possibly
			// lowered direction and the board's colorScheme.
			return GA.remapKeyCode(grid, dir, host.board.colorScheme, false);
		} else {
			// Cells outside the selection, or rejected by the loop or colour filter, report their
			// copied state unchanged.
			return grid.currentState;
		}
	}

	public int refreshFromGame() {
		gameTypeId = host.config.typeId;

		// Each handled flag in config makes its host reset happen once. After it is set, later
		// refreshes leave isSurfaceReady and cacheReset alone.
		if (!host.config.surfaceHandled) {
			host.isSurfaceReady = false;
			host.config.surfaceHandled = true;
		}

		if (!host.config.cacheHandled) {
			host.cacheReset = false;
			host.config.cacheHandled = true;
		}

		// advanceAnimation runs before anything is copied, so the fields below reflect the
		// animator after this step. Its return value is passed back unchanged as this method's
		// result.
		int result = host.config.animator.advanceAnimation();
		hasDigits = host.config.game.isErrorShown;
		isCircled = host.config.game.gameState2.colored;
		isSymmetric = host.config.game.gameState2.isHighlightMode();
		cluesBothSides = host.config.game.twoSidedNumbers;
		isReversed = host.config.game.hasPendingInput;
		isHidden = CardState.snapEnabled;

		// True while the game animates, or while the animator has a selection, hides when idle and
		// is not fullscreen.
		boolean drawnSelection = host.config.game.animating || (host.config.animator.hasSelection && host.config.animator.hideWhenIdle && !host.config.animator.fullscreen);
		isFilled = drawnSelection || !host.config.game.fadeoutComplete;
		showGridNumbers = host.config.game.showCoords && drawnSelection == false;
		showBackground = host.config.game.editMode;
		isDirty = host.config.game.autoHide;
		// -1 marks "not game over". Otherwise the field holds the remaining lives.
		wordCount = host.config.game.isGameOver ? host.config.game.lives : -1;
		int[] arrOld;

		if (isCircled) {
			// The array is reallocated only when the palette length changes. Otherwise arraycopy
			// overwrites it in place.
			if (wordStarts == null || wordStarts.length != host.config.game.gameState2.colors.length) {
				wordStarts = new int[host.config.game.gameState2.colors.length];
			}

			System.arraycopy(host.config.game.gameState2.colors, 0, wordStarts, 0, wordStarts.length);
			arrOld = host.config.game.gameState2.initialColors;

			if (arrOld != null) {
				if (wordEnds == null || wordEnds.length != arrOld.length) {
					wordEnds = new int[arrOld.length];
				}

				System.arraycopy(arrOld, 0, wordEnds, 0, wordEnds.length);
			} else {
				wordEnds = null;
			}

			if (darkColors == null || darkColors.length != wordStarts.length) {
				darkColors = new boolean[wordStarts.length];
			}

			// Dark palette colours get light clue numbers.
			for (int i = 0; i < darkColors.length; i++) darkColors[i] = Grid.detectWordMode(wordStarts[i]);
		}

		isGridLocked = host.config.game.gameState2.rotated;
		pictureWidth = host.config.game.gameState2.width;
		pictureHeight = host.config.game.gameState2.height;
		// A locked grid swaps the axes. A picture 4 wide and 3 high gives gridStride 3 and rows 4
		// when locked, and gridStride 4 and rows 3 when not.
		gridStride = isGridLocked ? pictureHeight : pictureWidth;
		rows = isGridLocked ? pictureWidth : pictureHeight;
		rowClueWidth = host.config.game.gameState2.getExtraColumns();
		columnClueHeight = host.config.game.gameState2.getExtraRows();

		// Fresh CardState objects are made only when the source cell count changes. Otherwise the
		// existing ones are overwritten below.
		if (cells == null || cells.length != host.config.game.gameState2.cells.length) {
			cells = new CardState[host.config.game.gameState2.cells.length];

			for (int i = 0; i < cells.length; i++) {
				cells[i] = new CardState();
			}
		}

		// The unlocked case copies index for index and leaves the state values unmapped.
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
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < gridStride; x++) {
					// Destination (x, y) takes source column y, row gridStride - 1 - x of a
					// rows-wide layout. For example, with gridStride 3 and rows 2, destination (0,
					// 0) reads source index 0 + 2 * 2 = 4. The loop covers rows * gridStride
					// cells, so cells must hold at least that many.
					int idx = x + y * gridStride;
					CardState src = host.config.game.gameState2.cells[y + (gridStride - 1 - x) * rows];
					CardState dst = cells[idx];
					// When locked, the states pass through CardState.mapState and are narrowed
					// back to byte.
					dst.currentState = (byte) CardState.mapState(src.currentState);
					dst.previousState = (byte) CardState.mapState(src.previousState);
					dst.isInLoop = src.isInLoop;
					dst.updateMode = src.updateMode;
					dst.transitionDelay = src.transitionDelay;
				}
			}
		}

		boolean shouldResetCache;
		ClueLine cell;
		ClueLine word;

		for (int layer = 0; layer < 2; layer++) {
			ClueSet tmpRow = clueLines[layer];
			// The source layer is swapped when locked, so the row clues here come from the
			// source's column set and the reverse.
			ClueSet arr = host.config.game.gameState2.clueSets[isGridLocked ? 1 - layer : layer];
			shouldResetCache = false;
			final boolean reverseRow = isGridLocked && layer == 0;
			final boolean reverseCol = isGridLocked && layer == 1;
			tmpRow.count = arr.count;
			tmpRow.depth = arr.depth;

			// A newly built lines array gets version changeCount - 1. That forces the version
			// check below to mismatch, so its content is copied on this same refresh.
			if (tmpRow.lines == null || tmpRow.lines.length != arr.lines.length) {
				tmpRow.lines = new ClueLine[arr.lines.length];

				for (int i = 0; i < tmpRow.lines.length; i++) {
					tmpRow.lines[i] = new ClueLine();
				}

				tmpRow.version = host.config.game.gameState2.changeCount - 1;
			}

			// Newly built cells are already fresh CardStates. shouldResetCache marks them so the
			// reset loop below skips them.
			if (tmpRow.cells == null || tmpRow.cells.length != arr.cells.length) {
				tmpRow.cells = new CardState[arr.cells.length];

				for (int i = 0; i < tmpRow.cells.length; i++) {
					tmpRow.cells[i] = new CardState();
				}

				shouldResetCache = true;
			}

			// Full line content is recopied only when the game's change count or the lock state
			// differs from what this set last saw.
			if (tmpRow.version != host.config.game.gameState2.changeCount || tmpRow.locked != isGridLocked) {
				tmpRow.version = host.config.game.gameState2.changeCount;
				tmpRow.locked = isGridLocked;

				if (reverseRow) {
					for (int i = 0; i < tmpRow.lines.length; i++) {
						tmpRow.lines[i].copyFrom(host.config.game.gameState2, layer, arr.lines[tmpRow.lines.length - 1 - i]);
					}
				} else {
					for (int i = 0; i < tmpRow.lines.length; i++) {
						tmpRow.lines[i].copyFrom(host.config.game.gameState2, layer, arr.lines[i]);
					}
				}

				// Reused cards are cleared to -1 with updateMode 1. Any card outside the len rows
				// copied below stays cleared.
				if (shouldResetCache == false) {
					for (int i = 0; i < tmpRow.cells.length; i++) {
						CardState statex = tmpRow.cells[i];
						statex.firstState = -1;
						statex.currentState = -1;
						statex.updateMode = 1;
					}
				}
			} else if (reverseRow) {
				for (int i = 0; i < tmpRow.lines.length; i++) {
					cell = tmpRow.lines[i];
					word = arr.lines[tmpRow.lines.length - 1 - i];
					cell.complete = word.complete;
					cell.hasError = word.hasError;
					cell.changed = word.changed;
					cell.crossedOut = word.crossedOut;
					cell.highlight = word.highlight;
				}
			} else {
				for (int i = 0; i < tmpRow.lines.length; i++) {
					cell = tmpRow.lines[i];
					word = arr.lines[i];
					cell.complete = word.complete;
					cell.hasError = word.hasError;
					cell.changed = word.changed;
					cell.crossedOut = word.crossedOut;
					cell.highlight = word.highlight;
				}
			}

			// Cards for word j sit in the len rows just above tmpRow.depth, in column j, with
			// tmpRow.count as the row width. For example, offset 5, len 2, length 4 and j 1 give
			// indices 13 and 17. When locked, exactly one of reverseRow and reverseCol holds,
			// since layer is 0 or 1.
			if (isGridLocked) {
				if (reverseRow) {
					for (int j = 0; j < tmpRow.count; j++) {
						int len = tmpRow.lines[j].clues.length;

						for (int k = 0; k < len; k++) {
							CardState statex = tmpRow.cells[j + (tmpRow.depth - len + k) * tmpRow.count];
							// The source column is mirrored, so column j reads column arr.count -
							// 1 - j. The row stride is tmpRow.count, which was set equal to
							// arr.count.
							CardState it = arr.cells[arr.count - 1 - j + (tmpRow.depth - len + k) * tmpRow.count];
							statex.firstState = it.firstState;
							statex.currentState = it.currentState;
							statex.previousState = it.previousState;
							statex.updateMode = it.updateMode;
							statex.transitionDelay = it.transitionDelay;
						}
					}
				} else if (reverseCol) {
					for (int j = 0; j < tmpRow.count; j++) {
						int len = tmpRow.lines[j].clues.length;

						for (int k = 0; k < len; k++) {
							CardState statex = tmpRow.cells[j + (tmpRow.depth - len + k) * tmpRow.count];
							// The rows within a column are read bottom-up. With depth 4 and len 2,
							// destination row 2 reads source row 3, and destination row 3 reads
							// source row 2.
							CardState it = arr.cells[j + (tmpRow.depth - 1 - k) * tmpRow.count];
							statex.firstState = it.firstState;
							statex.currentState = it.currentState;
							statex.previousState = it.previousState;
							statex.updateMode = it.updateMode;
							statex.transitionDelay = it.transitionDelay;
						}
					}
				}
			} else {
				// The unlocked case reads the same index on both sides.
				for (int j = 0; j < tmpRow.count; j++) {
					int len = tmpRow.lines[j].clues.length;

					for (int k = 0; k < len; k++) {
						CardState statex = tmpRow.cells[j + (tmpRow.depth - len + k) * tmpRow.count];
						CardState it = arr.cells[j + (tmpRow.depth - len + k) * tmpRow.count];
						statex.firstState = it.firstState;
						statex.currentState = it.currentState;
						statex.previousState = it.previousState;
						statex.updateMode = it.updateMode;
						statex.transitionDelay = it.transitionDelay;
					}
				}
			}
		}

		viewWidth = host.config.animator.viewWidth;
		viewHeight = host.config.animator.viewHeight;
		scrollX = host.config.animator.originX;
		scrollY = host.config.animator.originY;
		cellWidth = host.config.animator.cellWidth;
		cellHeight = host.config.animator.cellHeight;
		clueFontSize = host.config.animator.zoom;
		zoom = host.config.animator.baseScale;
		noteFontSize = host.config.animator.fullScale;
		patternScale = host.config.game.baseScale;
		scalePercent = host.config.game.angleStep;

		// Both slots are refreshed every call. Only barRect and alignRect depend on conditions.
		for (int i = 0; i < 2; i++) {
			CellSlot dst = slots[i];
			CellSlot src = host.config.game.colorLayers[i];
			dst.isActive = src.isActive;
			dst.isHot = src.isHot;
			dst.fadeLevel = src.fadeLevel;
			dst.isLocked = src.isLocked;
			dst.visible = src.visible;
			dst.position = src.position;
			dst.sticky = src.sticky;
			dst.compact = src.compact;
			dst.extent = src.extent;
			dst.overlap = src.overlap;
			dst.fullSize = src.fullSize;
			dst.offset = src.offset;
			dst.scroll = src.scroll;
			dst.cellSize = src.cellSize;
			dst.side = src.side;
			dst.anchor = src.anchor;

			// Bounds are copied only when the bar is active or fading. Otherwise dst.barRect
			// keeps its previous value, and alignRect below follows the same rule.
			if (src.isActive || src.fadeLevel != 0) {
				dst.barRect.set(src.barRect);
			}

			dst.hasAlignBar = src.hasAlignBar;
			dst.isAlignHot = src.isAlignHot;
			dst.alignDirection = src.alignDirection;

			if (src.hasAlignBar) {
				dst.alignRect.set(src.alignRect);
			}
		}

		marginRight = host.config.game.dragStartX;
		marginBottom = host.config.game.panelAlpha;
		hasBorder = host.config.game.hasRightBar;

		// Each of these three points is updated only while its animator source is non-null.
		// Otherwise it keeps the last copied coordinates.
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
		// The cursor shows outside mode three, or in mode three while dragging2 holds.
		showCursor = host.config.animator.isModeThree() == false || host.config.animator.dragging2;
		showTitle = host.config.game.cursorModeOn && host.config.game.animating == false;
		clueCursorActive = host.config.animator.clickPending;
		cursorDragging = host.config.animator.isInitialized;
		buttonPressed = host.config.animator.hasLeftBar;
		colorFilter = host.config.animator.isDirty;
		activeColor = host.config.animator.hintCell;
		clueCursorAxis = host.config.animator.hintDirX;
		clueCursorSide = host.config.animator.cursorIndex;

		// placePoint's result is discarded here. For the focus point below it becomes
		// clueCursorInGrid.
		if (host.config.animator.currentCell != null) {
			host.config.game.gameState2.contains(host.config.animator.currentCell.x, host.config.animator.currentCell.y);
		}

		clueCursorEnabled = host.config.animator.focusPoint != null;

		// clueCursorCell and clueCursorInGrid are updated only while a focus point exists. Otherwise
		// they keep their old values.
		if (clueCursorEnabled) {
			clueCursorCell.x = host.config.animator.focusPoint.x;
			clueCursorCell.y = host.config.animator.focusPoint.y;
			clueCursorInGrid = host.config.game.gameState2.contains(clueCursorCell.x, clueCursorCell.y);
		}

		highlightColumn = host.config.animator.prevRow;
		highlightRow = host.config.animator.prevCol;
		markerCount = host.config.animator.selectedCount;
		lineSelectIndex = host.config.animator.anchorColumn;
		lineSelectStart = host.config.animator.activeCol;
		lineSelectEnd = host.config.animator.anchorRow;
		lineSelectAxis = host.config.animator.pendingDirection;
		lineSelectSide = host.config.animator.pendingReverse;
		highlightErrors = host.config.game.colorMode;
		activeDirection = host.config.animator.fillValue;
		// Solved clues fade only while a check is pending, and in circled mode only if numbers are
		// not crossed out.
		fadeSolvedClues = host.config.game.checkPending && (isCircled == false || host.config.game.crossOutNumbers == false);
		isAnimating = host.config.animator.isFineMode || host.config.animator.density != 0;
		flashTime = host.config.animator.bounceTimer;
		clueFadeTime = host.config.animator.hintIndex;
		cursorScale = host.config.animator.cursorAlpha;
		gridPoint.copyFrom(host.config.animator.dragEnd);
		lineWidth = host.config.animator.offsetX;
		lineSpacing = host.config.animator.offsetY;
		cursorSize = host.config.animator.handleSize;
		cursorOffset = host.config.animator.handleOffset;
		buttonSize = host.config.animator.panelSize;
		buttonOffsetX = host.config.animator.clipSlop;
		buttonOffsetY = host.config.animator.clipSlop2;
		cursorFlipX = host.config.animator.centerOnX;
		cursorFlipY = host.config.animator.isEdgeLockedB;
		hideClues = host.config.animator.locked;
		previewOnBoard = host.config.animator.invalidated;
		showPreview = host.config.game.autoCheck2;
		stickyClues = host.config.game.hintsShown;
		selectionActive = host.config.animator.flinging;
		highlightWords = host.config.animator.isReadOnly;
		colorScheme = host.config.game.currentMode2;
		selectionLeft = host.config.animator.minCol;
		selectionRight = host.config.animator.maxCol;
		selectionTop = host.config.animator.minRow;
		selectionBottom = host.config.animator.maxRow;
		flashArea = host.config.animator.selectionRect != null;

		// flashRect is created once and keeps its last rect while flashArea is false.
		if (flashArea) {
			if (flashRect == null) {
				flashRect = new Rect();
			}

			flashRect.set(host.config.animator.selectionRect);
		}

		isRoundCorners = host.config.animator.allowsRangeSelection;
		// The icon is picked from cellBuffer by the last normal tool. It is replaced by the finger
		// drawable below while the animator pulses.
		cursorIconRes = host.config.game.cellBuffer[MathUtil2.toIndex(host.config.game.lastNormalTool)];

		// clueRects follows hitRects in length and is nulled along with it. Without hitRects,
		// flashRectsHidden and cursorRadius keep their previous values.
		if (host.config.animator.hitRects != null) {
			if (clueRects == null || clueRects.length != host.config.animator.hitRects.length) {
				clueRects = new Rect[host.config.animator.hitRects.length];

				for (int i = 0; i < clueRects.length; i++) {
					clueRects[i] = new Rect();
				}
			}

			// Each Rect is overwritten in place, so clueRects never shares Rect objects with
			// hitRects.
			for (int i = 0; i < clueRects.length; i++) {
				clueRects[i].set(host.config.animator.hitRects[i]);
			}

			flashRectsHidden = host.config.animator.hintsVisible;
			isSelectionActive = host.config.animator.isPulsing;

			// Pulsing overrides the earlier values, forcing round corners and the finger icon and
			// taking the pulse scale as the radius.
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
		cursorCol = host.config.animator.gridSize;
		columnRunLength = host.config.animator.hintX;
		rowRunLength = host.config.animator.hintY;
		rowRunStart = host.config.animator.hintLeft;
		columnRunStart = host.config.animator.hintTop;
		checkRect.set(host.config.animator.hitRect);
		checkRectMirrored.set(host.config.animator.cellRect);
		hintBarRect.set(host.config.animator.barRect);
		hintRectMirrored.set(host.config.animator.boardRect);
		hintFlag = host.config.animator.dragging4;
		checkFlag = host.config.animator.dragging;
		hintRect.set(host.config.animator.rowRect);
		titleRect.set(host.config.animator.colRect);
		authorRect.set(host.config.animator.clipRect);
		previewRect.set(host.config.animator.hintRect);
		previewImageRect.set(host.config.animator.scrollArea);
		backgroundFit = host.config.game.backgroundFitType;
		backgroundAlpha = host.config.game.alphaValue;
		cellAlpha = host.config.game.alpha;
		BoardTheme mk = host.config.game.boardState;
		// palette must be an int[] with at least six entries, since indices 0 to 5 are read.
		int[] margins = (int[]) mk.palette;
		boardColor = margins[0];
		clueBackgroundColor = margins[1];
		lineColor = margins[2];
		fillColor = margins[3];
		gridHeightPx = margins[4];
		viewWidthPx = margins[5];
		viewHeightPx = mk.mode;
		dpiScale = mk.margins[1];
		isEditable = host.config.game.nightMode;
		// dimmed needs night mode and margins[0] not equal to 7. margins[1] above becomes
		// dpiScale.
		dimmed = host.config.game.nightMode && mk.margins[0] != 7;
		darkMonoMode = host.config.game.isWordMode;
		// Marks are off while animState is 0 or a demo runs, and on otherwise.
		hasMarks = host.config.game.animState == 0 || host.config.game.demoRunning ? false : true;
		timeStartMillis = host.config.game.lastTickTime;
		timeElapsedMillis = host.config.game.elapsedMillis;

		// colorsLists must have at least as many entries as symbolStates, one per particle type.
		for (int i = 0; i < symbolStates.length; i++) {
			ArrayList particles = host.config.game.colorsLists[i];
			CellGroup group = symbolStates[i];
			int sz = particles.size();

			// Capacity is raised only when the source list is longer. Shrinking never happens
			// here.
			if (group.sparks.size() < sz) {
				group.sparks.ensureCapacity(sz);
			}

			for (int j = 0; j < sz; j++) {
				Particle from = (Particle) particles.get(j);
				Spark to;

				// Existing Spark objects are reused by position, and new ones are appended only
				// past the current end. Entries past sz keep stale data.
				if (j < group.sparks.size()) {
					to = (Spark) group.sparks.get(j);
				} else {
					to = new Spark();
					group.sparks.add(to);
				}

				to.x = from.x;
				to.y = from.y;
				to.angle = from.angle;
				to.phase = from.endLife;
				to.progress = from.life;
				to.size = from.speed;
			}

			// count bounds the valid sparks. For example, a list of 8 with sz 3 leaves entries 3
			// to 7 unused this frame.
			group.count = sz;
		}

		// Sprites are shown only while the game reports unused colours.
		showSprites = host.config.game.hasUnusedColors();

		return result;
	}
}
