package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.GA;
import com.mimeno.util.Util$Point;

import java.util.ArrayDeque;

/**
 * Central coordinator for the puzzle board's state, rendering, and animation.
 */
public final class BoardAnimator {
	public int boardLeft;
	public int bufferHeight;
	public int minCol;
	public int boardTop;
	public int minRow;
	public int scrollMaxX;
	public int maxCol;
	public int boardBottom;
	public long lastTouchTime;
	public int maxRow;
	public long animStartTime;
	public long downTime2;
	public Util$Point anchorPoint;
	public float scale;
	public Rect selectionRect;
	public Rect[] hitRects;
	public boolean hasHitRects;
	public boolean isPulsing;
	public boolean hintsVisible;
	public float downX;
	public float downY;
	public float anchorX;
	public boolean isScaling;
	public float anchorY;
	public float gestureLastX;
	public float gestureLastY;
	public int fillValue;
	public boolean hasPendingMove;
	public boolean dragging2;
	public int gestureCounter;
	public boolean didScroll;
	public int panelRatio;
	public BoardView overlay;
	public float offsetX;
	public View view;
	public float offsetY;
	public boolean flagA;
	public boolean fitToScreen;
	public boolean flagB;
	public int anchorRow;
	public float cellWidth;
	public boolean isScrolling;
	public float cellHeight;
	public boolean isFlinging;
	public float handleOffset;
	public int activeCol;
	public float panelSize;
	public float cursorSize;
	public float cursorMarginX;
	public CardState[] bottomBars;
	public float cursorMarginY;
	public int viewWidth;
	public boolean isEditing;
	public boolean swapCursorSide;
	public int viewHeight;
	public boolean drawGrid;
	public boolean cursorPanelLeft;
	public int layoutWidth;
	public boolean isDirty;
	public boolean cursorPanelRaised;
	public int layoutHeight;
	public int hintCell;
	public int lineWidth;
	public boolean isDirectionFlipped;
	public boolean lockViewport;
	public int lineHeight;
	public boolean isSnapEnabled;
	public boolean isEdgeLockedA;
	public int originX;
	public boolean isEdgeLockedB;
	public int originY;
	public boolean hasLeftBar;
	public boolean hasTopBar;
	public boolean errorFlag;
	public boolean needsLayout;
	public Util$Point currentCell;
	public Util$Point anchorCell;
	public Util$Point endPoint;
	public boolean isZooming;
	public int selectionCount;
	public final GA game;
	public final RectF boardBounds;
	public final RectF rowRect;
	public final RectF cellRect;
	public int dragState;
	public int dragLine;
	public int gestureMode;
	public int prevRow;
	public int prevCol;
	public final GA activity;
	public final ViewGroup container;
	public int pointerCount;

	/**
	 * Keeps the cursor inside the view, leaving room for the cursor panel, and
	 * optionally decides on which side the floating panel is shown.
	 */
	public final void clampCursor(boolean updatePanelSide) {
		// In docked mode the panel takes cursorMarginX + 0.4 × cursorSize on one side and the same
		// extra below; with margins of 10 and a cursorSize of 50 that is 30 px each way.
		float maxX = viewWidth;
		float maxY = viewHeight;
		GA ga = game;
		// The panel side flips whenever exactly one of hasPendingInput and swapCursorSide is set.
		boolean leftSide = ga.hasPendingInput ^ swapCursorSide;
		boolean floating = ga.floatingCursorPanel;
		float minX;
		if (!floating) {
			float marginX = this.cursorMarginX;
			float extra = cursorSize * 0.4F;
			float reservedX = marginX + extra;
			float reservedY = extra + cursorMarginY;
			if (leftSide) {
				minX = reservedX + 0.0F;
			} else {
				maxX -= reservedX;
				minX = 0.0F;
			}
			maxY -= reservedY;
			cursorPanelLeft = leftSide;
			cursorPanelRaised = false;
		} else {
			minX = 0.0F;
		}
		this.offsetX = CommonUtils.clampFloat(this.offsetX, minX, maxX);
		float y = offsetY = CommonUtils.clampFloat(offsetY, 0.0F, maxY);
		if (updatePanelSide && ga.floatingCursorPanel) {
			float marginX = this.cursorMarginX;
			float extra = cursorSize * 0.66F;
			float reservedX = marginX + extra;
			float reservedY = extra + cursorMarginY;
			float x = this.offsetX;
			// A floating panel moves to the far side once the cursor comes within marginX + 0.66 ×
			// cursorSize of its edge, and rises when the cursor nears the bottom.
			cursorPanelLeft = leftSide ? !(x < reservedX) : x > viewWidth - reservedX;
			cursorPanelRaised = y > viewHeight - reservedY;
		}
	}

	public final void setSelection(int row, int col) {
		this.prevRow=row;
		this.prevCol=col;
		Grid g = this.game.gameState2;
		if (g.rotated) {
			// On a rotated board (row, col) maps to (height - 1 - col, row); a col of -1 stays -1
			// so "no selection" survives the mapping.
			this.prevRow = col == -1 ? -1 : g.height - 1 - col;
			this.prevCol = row;
		}
	}

	public final void clearSelection() {
		this.prevCol=-1;
		this.prevRow=-1;
		this.hasPendingMove=false;
	}

	public final void setPendingPoint(int col,int row,boolean mapRotation,boolean clearSelection) {
		// Reset runs first because it nulls anchorPoint; the point is then reallocated below.
		if (clearSelection) this.reset(false);
		Util$Point anchorPoint = this.anchorPoint;
		if (anchorPoint==null) {
			anchorPoint = new Util$Point();
			this.anchorPoint=anchorPoint;
		}

		anchorPoint.x=col;
		anchorPoint.y=row;
		if (mapRotation) {
			final Grid state = this.game.gameState2;
			if (state.rotated) state.rotatePoint(anchorPoint);
		}
	}

	/**
	 * Drops the highlighted cells, the anchor point and the selection rect, and
	 * refreshes the board when asked.
	 */
	public final void reset(boolean updateViewText) {
		boolean readOnly = this.game.isReadOnly;
		if (!readOnly) {
			this.hitRects = null;
			this.hasHitRects=false;
			this.isPulsing =false;
			this.hintsVisible =false;
			if (readOnly) {
				reset(true);
			}
		}

		this.anchorPoint =null;
		this.selectionRect =null;
		this.bottomBars =null;
		if (updateViewText) {
			this.refresh();
		}
	}

	public final void updateViewPoint() {
		if(this.game.cursorModeOn) {
			this.currentCell=pointToCell(this.offsetX,this.offsetY);
			return;
		}
		this.currentCell=pointToCell(this.downX,this.downY);
	}

	public final void resetAll(boolean toolbox) {
		int[] zoomLevels = GA.ZOOM_LEVELS;
		this.game.restoreBoard();
		this.reset(toolbox);
	}

	public final void scaleRect(float l, float t, float r, float b) {
		RectF rf = this.boardBounds;
		rf.left = l * this.cellWidth;
		rf.top = t * this.cellHeight;
		rf.right = r * this.cellWidth;
		rf.bottom = b * this.cellHeight;
	}

	/**
	 * Lays out the clue bar of one axis (0 for rows, 1 for columns): how much of it
	 * fits, how far it is shrunk or collapsed, and whether its toggle is shown.
	 */
	public final void layoutLine(int line, float delta) {
		GA game = this.game;
		Grid state = game.gameState2;
		boolean isRow = line == 0;
		CellSlot cs = game.colorLayers[line];
		int oldMode = cs.layoutMode;
		int clueCount = state.getLine(line).maxClueCount;
		cs.shift = 0.0f;
		cs.cellSize = isRow ? this.cellHeight : this.cellWidth;
		cs.visibleExtent = 0.0f;
		cs.scrollExtent = 0.0f;
		int progress = cs.animProgress;
		boolean animating = progress != 0;
		int gameMode = game.gameMode;
		// Mode 1 always allows collapsing; mode 2 allows it only while the bar animates or has
		// been touched or dragged.
		cs.collapsible = gameMode == 1 || gameMode == 2 && (animating || cs.touched || cs.dragged);
		cs.overflowing = false;
		// Whether the current size keeps following the full size of the bar.
		boolean followSize;
		if (game.boardReady) {
			float full = cs.fullSize;
			// The 0.01 tolerance keeps float rounding from detaching currentSize from fullSize.
			followSize = full > 0.01f && cs.currentSize > full - 0.01f;
		} else {
			followSize = true;
		}
		float fraction = 1.0f;
		if (animating) {
			// Progress runs 0..200, so 50 gives 0.25, or 0.75 while collapsing.
			fraction = progress / 200.0f;
			if (!cs.expanding) {
				fraction = 1.0f - fraction;
			}
		}
		cs.animFraction = fraction;

		float scroll;
		float cellSize;
		float boardCells;
		float boardCellSize;
		if (isRow) {
			scroll = this.originY;
			cellSize = this.cellHeight;
			boardCells = state.getDisplayHeight();
			boardCellSize = this.cellHeight;
		} else {
			if (game.hasPendingInput) {
				// With hasPendingInput the column bar is measured from the opposite edge, so
				// scroll is mirrored against the board width.
				scroll = state.getDisplayWidth() * this.cellWidth - this.viewWidth - this.originX;
			} else {
				scroll = this.originX;
			}
			cellSize = this.cellWidth;
			boardCells = state.getDisplayWidth();
			boardCellSize = this.cellWidth;
		}
		float boardSize = boardCells * boardCellSize;
		float cells = clueCount;
		float maxPop = cells * cellSize;
		cs.size = maxPop;
		cs.fullSize = maxPop;
		if (followSize) {
			cs.currentSize = maxPop;
		}
		// Worked example: 4 clues × 20 px = 80 and scroll -30 give an overflow of 50.
		float overflow = Math.max(maxPop + scroll, 0.0f);
		float popMaxAmt;
		float visible;
		if (overflow > 0.0f) {
			if (overflow > 0.9f) {
				cs.overflowing = true;
			}
			float minSize = cs.minCellSize * cells;
			float current = cs.size;
			float slideSpeed;
			if (current > minSize) {
				// The bar shrinks by the overflow but not below minCellSize × cells; with
				// minCellSize 12 it is max(80 - 50, 48) = 48, slideSpeed 12, popMaxAmt 50 - 32 =
				// 18.
				current = Math.max(current - overflow, minSize);
				slideSpeed = current / cells;
				popMaxAmt = overflow - (cs.size - current);
				cs.size = current;
			} else {
				slideSpeed = cellSize;
				popMaxAmt = overflow;
			}
			cs.fullSize = current;
			if (followSize) {
				cs.currentSize = current;
			}
			float shown;
			if (cs.collapsible) {
				if (!followSize) {
					cs.currentSize -= delta;
				}
				float cur = cs.currentSize;
				float minCur = -scroll;
				if (cur < minCur) {
					// Collapsing past the scroll edge eats into scrollOffset first, never below 0.
					cs.scrollOffset = Math.max(cs.scrollOffset - (minCur - cur), 0.0f);
					cs.currentSize = minCur;
					cur = minCur;
				}
				shown = CommonUtils.clampFloat(cur, game.dragStartX, cs.fullSize);
				cs.currentSize = shown;
				current = cs.size;
				if (current > shown) {
					popMaxAmt -= current - shown;
					cs.size = shown;
				} else {
					shown = current;
				}
			} else {
				shown = current;
			}
			visible = Math.max(Math.min(Math.max(popMaxAmt - scroll, shown), popMaxAmt), 0.0f);
			if (animating) {
				float hidden = visible * fraction;
				popMaxAmt -= hidden;
				visible -= hidden;
				cs.size = Math.max(cs.size - hidden, 0.0f);
				if (scroll < 0.0f) {
					cellSize = CommonUtils.lerp(slideSpeed, cellSize, fraction);
				} else {
					cellSize = slideSpeed;
				}
			} else {
				cellSize = slideSpeed;
			}
		} else {
			popMaxAmt = overflow;
			visible = 0.0f;
		}
		cs.fullyCollapsed = cs.currentSize < -scroll + 0.01f;
		if (cs.collapsible) {
			if (popMaxAmt > boardSize) {
				float excess = popMaxAmt - boardSize;
				cs.size = Math.max(cs.size - excess, 0.0f);
				overflow -= excess;
			} else {
				boardSize = popMaxAmt;
			}
			// Shift and scroll extent are negated for a mirrored column bar, matching the mirrored
			// scroll above.
			cs.shift = !isRow && game.hasPendingInput ? -boardSize : boardSize;
			cs.visibleExtent = visible;
			cs.cellSize = cellSize;
			cs.scrollExtent = !isRow && game.hasPendingInput ? -overflow : overflow;
			// scrollOffset stays within 0..(fullSize - currentSize).
			cs.scrollOffset = CommonUtils.clampFloat(cs.scrollOffset, 0.0f, Math.max(cs.fullSize - cs.currentSize, 0.0f));
		}
		boolean shrunk = cs.collapsible && cs.overflowing;
		cs.shrinkActive = shrunk;
		CellSlot layer = game.colorLayers[line];
		layer.layoutMode = game.boardReady && layer.shrinkActive ? layer.expandedMode : 1;
		int newMode = cs.layoutMode;
		boolean showToggle = true;
		if (newMode == 1) {
			if (shrunk && game.boardReady) {
				float full = cs.fullSize;
				float cur = cs.currentSize;
				// In mode 1 the toggle shows only if the hidden part exceeds half of dragStartX
				// and scrollOffset is past 40% of it.
				if (!(full > game.dragStartX * 0.5f + cur) || !(cs.scrollOffset > (full - cur) * 0.4f)) {
					showToggle = false;
				}
			} else {
				showToggle = false;
			}
		}
		cs.showToggle = showToggle;
		// The anchor position depends on the layout mode, so it is moved only when the mode
		// actually changed.
		if (oldMode != newMode) {
			this.adjustPendingPoint(line);
		}
	}

	/**
	 * Attempts to set the cell at (x, y) to the state derived from {@code value}
	 * when the board accepts input, the cell is in the hit area and, if asked,
	 * passes the containment check.
	 *
	 * @param x                 cell column
	 * @param y                 cell row
	 * @param value             the value to apply to the cell
	 * @param requireContains   if true, also checks containsPoint(x, y)
	 * @param transitionTime    extra transition delay for the new value
	 * @return true if the cell was changed
	 */
	public final boolean placeLetter(int x, int y, int value, boolean requireContains, float transitionTime) {
		GA gameActivity = this.game;
		Grid g = gameActivity.gameState2;
		// Rejected while animating or with pending changes; only valid cells inside the hit area
		// are changed.
		if (!gameActivity.animating && !gameActivity.hasPendingChanges() && g.isValidCell(x, y) && (!requireContains || this.containsPoint(x, y)) && this.isInsideHitArea(x, y)) {
			CardState cs = g.getCell(x, y);
			int state = GA.isFocused(cs, value, gameActivity.currentMode2, g.rotated);
			byte current = cs.currentState;
			if (state != current) {
				// While dirty, only empty (-1), hint or below-threshold cells may be overwritten,
				// unless the target is the anchor cell itself.
				if (this.isDirty && current != -1 && current != this.hintCell && !cs.isBelowThreshold()) {
					Util$Point anchor = this.anchorCell;
					if (anchor == null || x != anchor.x || y != anchor.y) {
						return false;
					}
				}
				if (cs.isInLoop) {
					this.errorFlag = true;
					return false;
				}
				// Clearing the selection has to come before setState, and setPendingPoint then
				// resets hit rects and the selection rect.
				gameActivity.clearSelection(false);
				cs.setState(state, false, true);
				if (transitionTime > 0.0f && CardState.snapEnabled) {
					cs.transitionDelay += transitionTime;
				}
				this.setPendingPoint(x, y, false, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches outward from the current anchor cell in both directions along (dx, dy),
	 * counting the contiguous cells of the given type.
	 *
	 * @param have_bounds if true, cells inside the current bounds count as well.
	 * @return number of contiguous cells of the given type in both directions from the anchor
	 */
	public final int countCellsInDirection(int dx, int dy, int targetType, boolean have_bounds, boolean multi, Rect out) {
		Grid grid = this.game.gameState2;
		// A zero direction would never leave the anchor, so it counts nothing.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		Util$Point anchor = this.anchorCell;
		// anchorCell must be set before calling.
		int ax = anchor.x;
		int ay = anchor.y;
		if (out != null) {
			out.right=ax;
			out.left=ax;
			out.bottom=ay;
			out.top=ay;
		}

		boolean isMulti;
		int wallType;
		if (multi) {
			isMulti = CardState.isBaseRange(targetType);
			if (isMulti) {
				targetType = CardState.normalize(targetType);
				if (grid.rotated) {
					targetType = CardState.mapState(targetType);
				}
				// Wall types -33/-35 can only run with dx set and -37/-39 with dy set; any other
				// pairing yields 0.
				if (dx == 0 && (targetType == -33 || targetType == -35) || dy == 0 && (targetType == -37 || targetType == -39)) {
					return 0;
				}
				wallType = targetType;
			} else {
				wallType = -1;
			}
		} else {
			isMulti = false;
			wallType = -1;
		}

		int count = 0;
		boolean firstWall = false;

		// The forward pass starts on the anchor itself, so the anchor is counted once.
		for (int ck = 1; ck >= -1; ck -= 2) {
			int stepX = dx * ck;
			int stepY = dy * ck;
			boolean endsHere = isMulti && (wallType == -33 && stepX == 1 || wallType == -35 && stepX == -1 || wallType == -37 && stepY == 1 || wallType == -39 && stepY == -1);
			if (ck == -1) {
				if (isMulti && !firstWall && endsHere) {
					return count;
				}
				Util$Point point = this.anchorCell;
				// The backward pass starts one step behind the anchor so it is not counted twice.
				ax = point.x - dx;
				ay = point.y - dy;
			}

			for (; grid.isValidCell(ax, ay); ax += stepX, ay += stepY) {
				int letter = grid.getCell(ax, ay).currentState;
				boolean patternWall;
				if (isMulti && CardState.isBaseRange(letter)) {
					if (grid.rotated) {
						letter = CardState.mapState(letter);
					}

					if (!CardState.isMidRange(letter)) {
						if (CardState.isHighRange(letter)) {
							if (wallType == -37) {
								patternWall = letter == -47 || letter == -48;
								letter = -37;
							} else if (wallType != -39) {
								patternWall = false;
							} else {
								patternWall = letter == -46 || letter == -48;
								letter = -39;
							}
						} else if (letter == -34) {
							patternWall = true;
							letter = -33;
						} else if (letter == -36) {
							patternWall = true;
							letter = -35;
						} else if (letter == -38) {
							patternWall = true;
							letter = -37;
						} else if (letter != -40) {
							patternWall = false;
						} else {
							patternWall = true;
							letter = -39;
						}
					} else if (wallType != -33) {
						if (wallType == -35) {
							patternWall = letter == -42 || letter == -44;
							letter = -35;
						} else {
							patternWall = false;
						}
					} else {
						patternWall = letter == -43 || letter == -44;
						letter = -33;
					}
				} else {
					patternWall = false;
				}

				// With have_bounds, non-matching cells still count while inside minCol..maxCol and
				// minRow..maxRow.
				if (letter != targetType && (!have_bounds || ax < this.minCol || ax > this.maxCol || ay < this.minRow || ay > this.maxRow)) {
					break;
				}

				boolean isFirst = count == 0;
				if (isMulti && !patternWall && !endsHere && !isFirst) {
					break;
				}
				++count;
				if (out != null) {
					if (ck == 1) {
						out.right = ax;
						out.bottom = ay;
					} else {
						out.left = ax;
						out.top = ay;
					}
				}

				if (isMulti && !patternWall && (!isFirst || endsHere)) {
					break;
				}
				if (isFirst) {
					firstWall = patternWall;
				}
			}
		}
		return count;
	}

	/**
	 * Starts a gesture: hit-tests the touch anchor against the clue bars unless told
	 * not to, then snapshots the touch position as the new anchor.
	 */
	public final void beginGesture(boolean dragging2, boolean dragState2) {
		CellSlot[] lineStateArray = this.game.colorLayers;
		this.gestureMode=3;
		this.dragging2=dragging2;
		if (dragState2) {
			this.dragState=-1;
		} else {
			// The hit test uses the previous anchor, before it is overwritten with the touch-down
			// point below.
			int hit = this.hitTestScroll(this.anchorX, this.anchorY, false);
			this.dragState=hit;
			if (hit != -1) {
				// Hit results of 8 and above or 4 and above carry the bar index in the low bits.
				if (hit >= 8) {
					int line = this.dragState = hit - 8;
					this.flagB=true;
					lineStateArray[line].pendingCollapse=false;
				} else if (hit >= 4) {
					int line = this.dragState = hit - 4;
					this.flagA=true;
					lineStateArray[line].pendingCollapse=false;
				}
			}
		}
		this.gestureLastX = this.anchorX = this.downX;
		this.gestureLastY = this.anchorY = this.downY;
		this.gestureCounter = 0;
	}

	/** Fills the cells on the line from the previous end point to the new one. */
	public final void fillLineTo() {
		Util$Point sp = new Util$Point(this.endPoint);
		this.updateScrollTarget(false,false);
		Util$Point ep = this.endPoint;
		if (!this.game.gameState2.isValidPoint(ep)) {
			return;
		}
		// Endpoints at most one cell apart in both axes need no interpolation; only the new end is
		// filled.
		if (Math.abs(sp.x - ep.x) > 1 || Math.abs(sp.y - ep.y) > 1) {
			int adx = Math.abs(ep.x - sp.x);
			int ady = Math.abs(ep.y - sp.y);
			int fromX = sp.x;
			int sx = fromX < ep.x ? 1 : -1;
			int fromY = sp.y;
			int sy = fromY < ep.y ? 1 : -1;
			// Bresenham stepping: from (0,0) to (3,1) it visits (0,0), (1,0), (2,1), and the end
			// is placed after the loop.
			int err = adx - ady;
			while (fromX != ep.x || fromY != ep.y) {
				this.placeLetter(fromX, fromY, this.fillValue, false, 0.0f);
				int de = err * 2;
				if (de > -ady) {
					fromX += sx;
					err -= ady;
				}
				if (de < adx) {
					fromY += sy;
					err += adx;
				}
			}
		}

		this.placeLetter(ep.x, ep.y, this.fillValue, false, 0.0f);
	}

	/** Shifts the pending point when the layout mode of a clue bar changes. */
	public final void adjustPendingPoint(int line) {
		GA game = this.game;
		Grid g = game.gameState2;
		Util$Point ap = this.anchorPoint;
		if (ap!=null) {
			boolean isRow = line == 0;
			if (this.isInsideBoard(ap.x, ap.y, isRow, true)) {
				CellSlot cs = game.colorLayers[line];
				if (line == 0) {
					// The anchor shifts by the difference between the largest clue count and this
					// line's; with 5 and 3 it moves 2 cells, the sign set by the layout mode.
					int diff = g.getMaxRowClueCount() - g.getLine(line).getClues(g, line, this.anchorPoint.x).values.length;
					Util$Point moved = this.anchorPoint;
					moved.y = diff * (cs.layoutMode != 1 ? -1 : 1) + moved.y;
					return;
				}
				int diff = g.getMaxColumnClueCount() - g.getLine(line).getClues(g, line, this.anchorPoint.y).values.length;
				Util$Point moved = this.anchorPoint;
				// For columns the sign also flips with hasPendingInput, matching the mirrored
				// column bar.
				moved.x = diff * ((cs.layoutMode == 1) == game.hasPendingInput ? -1 : 1) + moved.x;
			}
		}
	}

	public final void createView(){
		int level=this.pointerCount;
		GA activity = this.activity;
		BoardView view;
		if(level==0){
			AppState state=new AppState();
			view=state;
			state.frameIndex=-1;
			state.paused=false;
			state.primaryListener= new ModeChangeListener(state, 0);
			state.secondaryListener= new ModeChangeListener(state,1);
			state.activity=activity;
			state.context = activity;
			state.animator=this;
			state.handler=new Handler();
			GameGlView glState=new GameGlView(state,activity);
			state.glView=glState;
			state.renderer=new CrosswordRenderer(state);
			EglConfigChooser eglState=new EglConfigChooser();
			eglState.configSpec = new int[]{12324, 0, 12323, 0, 12322, 0, 12321, 0, 12325, 0, 12326, 0, 12344};
			eglState.configValue = new int[1];
			glState.setEGLConfigChooser(eglState);
			glState.setRenderer(state.renderer);
			// Mode 0 redraws only when a render is requested.
			glState.setRenderMode(0);
		}else {view= new PuzzleRenderer(this,activity);}
		this.overlay=view;this.view=this.overlay.getView();this.view.setFocusable(false);
		// -1 is MATCH_PARENT in both directions.
		this.view.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
		this.view.setClickable(true);
		int type = this.pointerCount;
		if(type!=0){
			boolean isNotGL=type==1;
			// Type 1 gets no layer and every other non-zero type a software layer.
			this.view.setLayerType(isNotGL?0:1,null);
		}
		// Index 0 puts the board beneath the container's other children.
		this.container.addView(this.view,0);
		this.overlay.onAttached();
		this.overlay.setStyle(this.game.boardState.style);
	}

	public final void updateTimer(){
		long cur = System.currentTimeMillis();
		long dt = cur-this.lastTouchTime;
		// A clock that steps backwards adds nothing; the time goes to animStartTime while the
		// touch stays on the anchor cell, otherwise to downTime2.
		if(dt>0){
			if(this.anchorCell.equalsPoint(this.currentCell))this.animStartTime+=dt;
			else this.downTime2+=dt;
		}
		this.lastTouchTime=cur;
	}

	/** Flood-fills the region connected to the cell at point with targetState. */
	public final boolean floodFill(int targetState, Util$Point point) {
		GA gameActivity = this.game;
		Grid gameState = gameActivity.gameState2;
		if (!gameActivity.animating && gameState.isValidPoint(point)) {
			CardState cell = gameState.getCellAt(point);
			// Filling with the cell's own state is a no-op and returns false.
			if (cell.currentState != targetState) {
				if (cell.isInLoop) {
					this.errorFlag = true;
					return false;
				}
				gameActivity.clearSelection(false);
				int fillState = cell.currentState;
				boolean matchAll = cell.isValidState();
				int pendingX = point.x;
				int pendingY = point.y;
				int startX = pendingX;
				int startY = pendingY;
				if (gameState.rotated) {
					// Rotated boards are filled in raw storage coordinates, so the start point is
					// unrotated first.
					startX = pendingY;
					startY = gameState.height - 1 - pendingX;
				}
				// Cells are packed as x in the low 16 bits and y in the high 16 bits.
				ArrayDeque queue = new ArrayDeque();
				// Packing works only while width and height stay below 65536; x = 3, y = 2 packs
				// to 131075.
				queue.push(startX | startY << 16);
				while (!queue.isEmpty()) {
					int packed = (Integer) queue.pop();
					int x = packed & 65535;
					int y = packed >>> 16;
					// A neighbor at -1 unpacks to 65535 and is rejected here rather than before
					// pushing.
					if (x >= 0 && x<gameState.width && y >= 0 && y<gameState.height ) {
						CardState neighbor = gameState.getRawCell(x, y);
						// A filled cell takes targetState, which differs from fillState, so in
						// exact-match mode it is not expanded again.
						if (!neighbor.isInLoop && (matchAll ? neighbor.isValidState() : neighbor.currentState==fillState)) {
							neighbor.setState(targetState, false, true);
							if (CardState.snapEnabled) {
								int dx = x - startX;
								int dy = y - startY;
								float dist = (float)Math.sqrt(dy * dy + dx * dx);
								float t = 0.016f;
								if (CardState.snapEnabled) {
									// The delay grows with distance from the start; a cell 3
									// across and 4 down gets 5 × 0.016 = 0.08.
									neighbor.transitionDelay += dist * t;
								}
							}
							queue.push(x-1 | y << 16);
							queue.push(x+1 | y << 16);
							queue.push(x | y-1 << 16);
							queue.push(x | y+1 << 16);
						}
					}
				}
				this.setPendingPoint(point.x, point.y, false, true);
				return true;
			}
		}
		return false;
	}

	public final void updateClipRect(boolean v38,Util$Point cCell) {
		Grid gameState = this.game.gameState2;
		this.updateScrollTarget(v38,false);
		Rect clipRect = this.selectionRect;
		if (clipRect!=null) {
			int modeCheck=this.gestureMode;
			// Only gesture modes 7 and 9 drag a rectangle; the end is clamped onto the displayed
			// board.
			if (modeCheck == 9 || modeCheck == 7) {
				Util$Point endPoint_local = this.endPoint;
				int ec = CommonUtils.clampInt(endPoint_local.x,0,gameState.getDisplayWidth()-1);
				int er = CommonUtils.clampInt(endPoint_local.y,0,gameState.getDisplayHeight()-1);
				Util$Point anchorCell_local = this.anchorCell;
				int ancX = anchorCell_local.x;
				int ancY = anchorCell_local.y;
				if (v38) {
					// Lock the selection to the dominant axis.
					int dxAbs = Math.abs(ec - ancX);
					int dyAbs = Math.abs(er - ancY);
					// On a tie (equal distances) the row is kept.
					if (dxAbs >= dyAbs) {
						er = ancY;
					} else {
						ec = ancX;
					}
				}

				this.selectionRect.left=Math.min(ancX, ec);
				this.selectionRect.top=Math.min(ancY, er);
				this.selectionRect.right=Math.max(ancX, ec);
				this.selectionRect.bottom=Math.max(ancY, er);
				if (cCell !=null) {
					cCell.x=ec;
					cCell.y=er;
				}
			}
		}
	}

	/** Scrolls the board, slowing the movement down close to the scroll limits. */
	public final void scrollBy(float dx,float dy) {
		GA g = this.game;

		// Movement is damped within 30 dp of each limit; at 2× density a slack of 30 px halves the
		// step.
		float edgeFadeDist = g.density * 30f;
		if (dx < 0.0f) {
			float slack = g.cellWidth + dx - this.boardLeft;
			if (slack < edgeFadeDist) {
				// The 0.1 floor keeps the board moving slowly instead of stopping dead at the
				// edge.
				dx *= Math.max(slack / edgeFadeDist, 0.1f);
			}
		} else if (dx > 0.0f) {
			float x = (float)this.scrollMaxX - g.cellWidth - dx;
			if (x < edgeFadeDist) {
				dx *= Math.max(x / edgeFadeDist, 0.1f);
			}
		}

		if (dy < 0.0f) {
			float slack = g.lastX2 + dy - this.boardTop;
			if (slack < edgeFadeDist) {
				dy *= Math.max(slack / edgeFadeDist, 0.1f);
			}
		} else if (dy > 0.0f) {
			float othersizesum = (float)this.boardBottom - g.lastX2 - dy;
			if (othersizesum < edgeFadeDist) {
				dy *= Math.max(othersizesum / edgeFadeDist, 0.1f);
			}
		}

		g.cellWidth += dx;
		g.lastX2 += dy;
		this.updateZoomBounds(false);
	}
}
