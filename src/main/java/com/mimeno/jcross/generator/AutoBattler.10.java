/*
 * Draws one frame of a tile board through the listener's drawing calls. It first works out up to
 * two codes taken from the goal cell or its linked neighbours. It then maps the screen corners to
 * a range of cells and walks the visible cells diagonal by diagonal in two passes: floor graphics
 * first, then walls, doors, objects and tile entities, each tinted grey by the cell's light level.
 * Between half-diagonals it drains the chainedMoves and candidateMoves queues so queued entities
 * overlap the right cells. After the board it draws the current action's projectile, the effect
 * queue, indicator icons, a vignette and the rising popups.
 */
package com.mimeno.jcross.generator;

import com.mimeno.jcross.DrawableIds;
import com.mimeno.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AutoBattler {
	/**
	 * Effect style handed to the effect queue each time a lit wall lamp's flame is drawn in pass
	 * 1.
	 */
	static final EffectQueue.EffectStyle flashSpriteA;
	private static final Util.Point[] EMPTY_POINTS;

	/**
	 * Rising popup: render moves it up 80 px over 800 age units and fades it out in the last 40%
	 * of that span. The field posY is printed as its number label only when it is greater than
	 * zero, and icon is drawn only when non-zero.
	 */
	static class FloatingText {

		int age;
		/**
		 * render copies the owner's current cell into dirX/dirY while get() returns it; once it
		 * returns null the popup stays at the last copied cell.
		 */
		WeakReference owner;
		int dirX;
		int dirY;
		int icon;
		int posY;
		int offsetX;
		int offsetY;
		int color;

		/**
		 * Wrapping the owner in a WeakReference means the popup does not by itself keep the tile
		 * reachable.
		 */
		public FloatingText(int icon, int posY, int dirX, int dirY, int offsetX, int offsetY, GameModel.Tile owner, int color) {
			this.icon = icon;
			this.posY = posY;
			this.dirX = dirX;
			this.dirY = dirY;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.color = color;
			this.owner = new WeakReference(owner);
		}
	}

	/**
	 * Entity draw held back with its screen position and grey shade; render flushes candidateMoves
	 * entries 0 to candidateCount-1, switching the tint to shade first.
	 */
	private static class PendingDraw {
		GameModel.Tile tile;
		int x;
		int y;
		int shade;
	}

	/**
	 * Queued entity draw in chainedMoves; value is the grey level (0-255) set as tint before the
	 * cell's entity is drawn, and entries are drained last-to-first.
	 */
	private static class ActionState {
		GameModel.Tile cell;
		int value;
	}

	/**
	 * One entry of iconList; only the first buffCount entries are drawn. x and y are the screen
	 * anchor, row stacks the icon 37 px higher per row, and value is a drawable id for ICO,
	 * ICO_BIG and CRITTER_HP but the printed number for REQUIRE_EP.
	 */
	static class Indicator {
		IndicatorKind kind;
		GameModel.Tile tile;
		int value;
		int x;
		int y;
		int row;
	}

	/**
	 * Chooses which branch of the indicator loop in render draws an Indicator.
	 */
	enum IndicatorKind {
		ICO,
		ICO_BIG,
		BUFFS,
		REQUIRE_MP,
		REQUIRE_EP,
		CRITTER_HP,
		TAMEABLE
	}

	/**
	 * render compares progress with half of this value to decide whether the cursor tile is shown
	 * at selectedIndex.
	 */
	float moveSpeed;
	boolean autoHint;
	private int buffCount;
	/**
	 * Square hint grid of side 2*cellCount+1 centred on the goal, row-major; entries of 1 or more
	 * get a hint marker when autoHint is on.
	 */
	byte[] cellFlags;
	int cellCount;
	GameModel.Tile hoverCell;
	/**
	 * Time base for the wall lamp pulse; only its remainder modulo each lamp's period matters.
	 */
	long animTick;
	/**
	 * Spin of the projectile: 120 ticks give 90 degrees for thrown items, 30 degrees for shard
	 * bursts.
	 */
	int rotationTicks;
	int cooldown;
	float progress;
	/**
	 * Recomputed at the start of each render; while true, pass 1 draws cursor at selectedIndex and
	 * hides it at its stored cell.
	 */
	boolean hasPendingPattern;
	/**
	 * Code from the left or upper linked neighbour of the goal, or the goal cell's own flag; type
	 * 6 cells carrying it are highlighted.
	 */
	private int dialogCode;
	/**
	 * Code from the right or lower linked neighbour; a non-zero value after render's swap means
	 * two codes were found, which turns off the type 6 highlight.
	 */
	private int counter;
	public GameModel.BoardState state;
	/**
	 * While true and cursorPoint is set, a cursor marker is drawn on that cell, once under the
	 * objects and once faintly over them.
	 */
	boolean blocked;
	Util.Point cursorPoint;
	/**
	 * Camera offset; the effect queue is drawn with its negation.
	 */
	float cameraX;
	float cameraY;
	private BoardListener listener;
	private int width;
	float offsetY;
	private int height;
	/**
	 * Row-major board of width*height cells; index = y * width + x.
	 */
	private GameModel.Cell[] cells;
	/**
	 * Zero dims the type 1 variant 12 marker drawn inside the pattern window.
	 */
	int clickRadius;
	/**
	 * Per-cell light level; cells at zero or below are skipped, others are tinted grey with twice
	 * this value.
	 */
	private byte[] cellFlags2;
	/**
	 * Zero dims the type 1 variant 12 marker drawn when bit 0x20 is set.
	 */
	int firstExit;
	private short[] cellCounts;
	/**
	 * Top-left cell of the 8x8 window in which pattern overlays from GameModel.patterns are
	 * placed.
	 */
	int anchorX;
	/**
	 * Floor sprite per low-nibble variant of type 1 cells.
	 */
	private int[] cellCounts2;
	int anchorY;
	/**
	 * Cleared at the start of render and set when a lamp flame is spawned, so afterwards it tells
	 * whether the frame drew one.
	 */
	private boolean finished;
	private boolean animating2;
	private boolean busy;
	/**
	 * Screen size in pixels; render draws nothing while either is zero or negative.
	 */
	public int boardWidth;
	public int boardHeight;
	GameModel.Tile cursor;
	public int drawIndex;
	GameModel.Tile current;
	ArrayList candidates = new ArrayList();
	/**
	 * Board index where the cursor tile is drawn while a pattern is pending; -1 means none.
	 */
	int selectedIndex = -1;
	private final EffectQueue effectQueue = new EffectQueue();
	private EffectQueue.ShadowState fromEffect = new EffectQueue.ShadowState();
	private ArrayList floatingTexts = new ArrayList();
	public ArrayList activeSprites = new ArrayList();
	/**
	 * Cleared before the cell walk; the projectile block after the walk runs only when it is true
	 * by then.
	 */
	private boolean canActivate = false;
	/**
	 * anchorA and flashCount are the projectile's start x and y, anchorC and anchorD the offset to
	 * its end; progress moves it along that offset.
	 */
	private int anchorA = 0;
	private int flashCount = 0;
	private int anchorC = 0;
	private int anchorD = 0;
	/**
	 * The signs of x and y pick the base angle, rotation direction and flips of shards and bolts.
	 */
	private Util.Point aimPoint = new Util.Point();
	/**
	 * Entries 0 to candidateCount-1 are drawn after each half-diagonal of pass 1 and at the end of
	 * pass 0; the list itself is kept for reuse.
	 */
	private ArrayList candidateMoves = new ArrayList();
	private int candidateCount = 0;
	/**
	 * Entries 0 to chainDepth-1 are drawn before each half-diagonal of pass 1, last one first.
	 */
	private ArrayList chainedMoves = new ArrayList();
	private int chainDepth = 0;
	/**
	 * Indicators drawn after the effect queue, limited to the first buffCount entries.
	 */
	private ArrayList iconList = new ArrayList();
	/**
	 * Scratch points shared by every render call and overwritten on each use, so render must not
	 * be re-entered while one call is running.
	 */
	Util.Point centerPoint = new Util.Point();
	Util.Point endPoint = new Util.Point();
	Util.Point scratchPoint = new Util.Point();

	/**
	 * Draws the whole frame; the per-frame counters are zeroed here, so any queue entries left
	 * from an earlier frame are ignored.
	 */
	public void render() {
		this.animating2 = false;
		this.finished = false;

		if (this.boardWidth > 0 && this.boardHeight > 0) {
			this.drawIndex = 0;
			this.candidateCount = 0;
			this.chainDepth = 0;
			this.buffCount = 0;
			// Example: moveSpeed 10, progress 4 gives true; at progress 5 the cursor goes back to
			// its stored cell.
			this.hasPendingPattern = this.cursor != null && this.selectedIndex != -1 && this.progress < this.moveSpeed * 0.5f;
			this.dialogCode = 0;
			this.counter = 0;

			Util.Point goalPos = this.state.goal.position;
			// For goal cells of type 3 or 8 the codes come from neighbours whose type has
			// flagLong; left is tried before above, right before below.
			if (Util.oneOf2(this.cells[goalPos.y * this.width + goalPos.x].type, 3, 8)) {
				int goalX = goalPos.x;
				int goalY = goalPos.y;
				// codes of linked neighbours: left or above first, then right or below
				if (goalX > 0 && GameModel.optionSpecs[this.cells[goalY * this.width + goalX - 1].type].flagLong) {
					this.dialogCode = this.state.cellFlags[goalY * this.width + goalX - 1];
				}
				else if (goalY > 0 && GameModel.optionSpecs[this.cells[(goalY - 1) * this.width + goalX].type].flagLong) {
					this.dialogCode = this.state.cellFlags[(goalY - 1) * this.width + goalX];
				}

				if (goalX < this.width - 1 && GameModel.optionSpecs[this.cells[goalY * this.width + goalX + 1].type].flagLong) {
					this.counter = this.state.cellFlags[goalY * this.width + goalX + 1];
				}
				else if (goalY < this.height - 1 && GameModel.optionSpecs[this.cells[(goalY + 1) * this.width + goalX].type].flagLong) {
					this.counter = this.state.cellFlags[(goalY + 1) * this.width + goalX];
				}

				// Moves a lone right/below code into dialogCode, so a non-zero counter afterwards
				// always means both sides had one.
				if (this.dialogCode == 0 && this.counter != 0) {
					this.dialogCode = this.counter;
					this.counter = 0;
				}
			}
			else {
				this.dialogCode = this.state.cellFlags[goalPos.y * this.width + goalPos.x];
			}

			// Screen corners to cells: the margins (two rows up, two columns right, four columns
			// left) keep tiles that only partly overlap the screen in the walk. Example: top-left
			// (10,3), top-right column 20 and bottom-left column 4 give startCol 10, startRow 1,
			// rowLength 12 and diagonals 10.
			this.toCell(0, 0, this.endPoint);
			int startCol = this.endPoint.x;
			int startRow = this.endPoint.y - 2;
			this.toCell(this.boardWidth, 0, this.endPoint);
			int endCol = this.endPoint.x + 2;
			this.toCell(0, this.boardHeight, this.endPoint);
			int bottomCol = this.endPoint.x - 4;
			this.listener.setTint(-1);
			this.canActivate = false;
			int diagonals = startCol - bottomCol;
			int rowLength = endCol - startCol;
			// shade caches the last grey level sent to setTint so the tint is only changed when it
			// differs; -1 is opaque white.
			int shade = 255;
			int tint = -1;

			// pass 0: floor layer, pass 1: walls, doors and objects
			for (int pass = 0; pass < 2; ++pass) {
				// walk the visible cells diagonal by diagonal
				for (int diag = 0; diag <= diagonals; diag++) {
					for (int half = 0; half < 2; half++) {
						// Chained entries are drawn before the next half-diagonal's cells, so
						// those cells paint over them.
						if (pass == 1 && this.chainDepth > 0) {
							for (int n = this.chainDepth - 1; n >= 0; --n) {
								ActionState action = (ActionState) this.chainedMoves.get(n);
								Util.Point actionPos = action.cell.position;
								this.toScreenChecked(actionPos.x, actionPos.y, this.scratchPoint, true);
								int actionX = this.scratchPoint.x;
								int actionY = this.scratchPoint.y;
								int value = action.value;

								if (shade != value) {
									// Packs a grey level into opaque ARGB; value 200 becomes
									// 0xFFC8C8C8.
									tint = value << 16 | 0xff000000 | value << 8 | value;
									this.listener.setTint(tint);
									shade = value;
								}

								this.drawEntityAt(action.cell, actionX, actionY);
							}

							this.chainDepth = 0;
						}

						for (int step = 0; step <= rowLength; step++) {
							// Each step moves one cell right and one down along a diagonal, and
							// half 1 moves one column left to cover the interleaved diagonal.
							// Example: startCol 10, startRow 1, diag 2, step 0, half 1 gives cell
							// (7,3).
							int cx = startCol - diag + step - half;
							int cy = startRow + diag + step;
							// Cells with negative coordinates are skipped, but once x or y passes
							// the board edge the rest of the row can only grow, so the loop
							// breaks.
							if (cx >= 0 && cy >= 0) {
								if (cx >= this.width) {
									break;
								}
								if (cy >= this.height) {
									break;
								}
								int index = this.width * cy + cx;
								GameModel.Cell cell = this.cells[index];
								byte light = this.cellFlags2[index];
								// Empty cells (type 0) and unlit cells are never drawn, even as
								// floor.
								if (cell.type != 0 && light > 0) {
									this.toScreenChecked(cx, cy, this.scratchPoint, true);
									int sx = this.scratchPoint.x;
									int sy = this.scratchPoint.y;
									// Screen-space cull with wide margins, most below, so tall
									// sprites anchored off-screen still show.
									if (sx >= -144 && sx <= this.boardWidth + 144 && sy >= -32 && sy <= this.boardHeight + 290) {
										int cellShade = light * 2;

										// Light 127 doubles to 254; raising it to 255 lets full
										// light give exactly white.
										if (cellShade == 254) {
											cellShade = 255;
										}

										if (shade != cellShade) {
											tint = cellShade << 16 | 0xff000000 | cellShade << 8 | cellShade;
											this.listener.setTint(tint);
											shade = cellShade;
										}

										byte type = cell.type;
										GameModel.TileType tileType = GameModel.optionSpecs[type];
										GameModel.Tile tile = this.state.items[index];

										if (pass == 0) {
											// Floor sprites are anchored 28 px below the cell's
											// screen point.
											int floorY = sy + 28;
											floor: {
												if (type == 1) {
													int variant = cell.variant & 0xf;
													if (Util.oneOf2(variant, 14, 15)) {
														// The full variant 30 (low nibble 14) uses sprite
														// 3098 instead of the table entry.
														int sprite = cell.variant == 30 ? 3098 : this.cellCounts2[variant];
														this.listener.showSprite(sprite, sx, floorY, this.hasFlag(index));
													}
													else if (variant == 13) {
														this.listener.drawMarker(this.directionSprite(cx, cy), sx, sy + 13);
													}
													else if (variant == 2) {
														// Variant 2 is mirrored when the cell on its left is
														// type 4.
														boolean mirrored = cx > 0 && this.cells[index - 1].type == 4;
														this.listener.showSprite(this.cellCounts2[variant], sx, floorY, mirrored);
													}
													else if (variant == 12) {
														// Bits 0x20 and 0x10 pick the look: 0x20 without
														// 0x10 gives the plain base; with 0x10 a marker
														// replaces the base, dimmed by a fixed colour while
														// its zero check holds. Without 0x20, cells in the
														// pattern window take an overlay from the pattern
														// table.
														byte bits = cell.variant;
														int overlay;
														boolean drawBase;
														if ((bits & 0x20) != 0) {
															if ((bits & 0x10) == 0) {
																overlay = -1;
																drawBase = true;
															}
															else {
																boolean inactive = this.firstExit == 0;
																if (inactive) {
																	this.listener.setTint(Util.mulColor(tint, -24416));
																}
																this.listener.drawMarker(1047, sx, floorY);
																if (inactive) {
																	this.listener.setTint(tint);
																}
																overlay = -1;
																drawBase = false;
															}
														}
														else {
															int patternX = cx - this.anchorX;
															int patternY = cy - this.anchorY;
															if (patternX < 0 || patternX >= 8 || patternY < 0 || patternY >= 8) {
																overlay = -1;
																drawBase = true;
															}
															else if ((bits & 0x10) == 0) {
																// Pattern values 1 to 5 become overlay sprites 20 to
																// 24 (value 3 gives 22); any other value means no
																// overlay.
																overlay = GameModel.patterns[this.state.patternIndex][patternY * 8 + patternX];
																if (overlay >= 1 && overlay <= 5) {
																	overlay += 19;
																}
																else {
																	overlay = -1;
																}
																drawBase = true;
															}
															else {
																boolean inactive = this.clickRadius == 0;
																if (inactive) {
																	this.listener.setTint(Util.mulColor(tint, -24416));
																}
																this.listener.drawMarker(1047, sx, floorY);
																if (inactive) {
																	this.listener.setTint(tint);
																}
																overlay = -1;
																drawBase = false;
															}
														}
														if (drawBase) {
															this.listener.drawMarker(this.cellCounts2[variant], sx, floorY);
														}
														if (overlay != -1) {
															this.listener.drawMarker(overlay, sx, floorY);
														}
													}
													else {
														this.listener.drawMarker(this.cellCounts2[variant], sx, floorY);
													}

													// Overlay 96 is tested before 64; when neither
													// matches, a tile with id 30 still gets its own
													// overlay, and darkMode picks the alternate sprite
													// of each.
													int overlayBits = cell.getOverlay();
													if (overlayBits != 0) {
														int sprite;
														if (overlayBits == 96) {
															sprite = this.state.layout.darkMode ? 3103 : 10;
														}
														else if (overlayBits == 64) {
															sprite = this.state.layout.darkMode ? 3102 : 9;
														}
														else if (tile != null && tile.info.id == 30) {
															sprite = this.state.layout.darkMode ? 3101 : 8;
														}
														else {
															sprite = -1;
														}
														if (sprite != -1) {
															this.listener.drawMarker(sprite, sx, floorY);
														}
													}
												}
												else if (type == 4) {
													// Variant 2 draws no floor, 1 draws a direction
													// marker, 3 and 4 map to sprites 18 and 19, and the
													// rest use sprite 2.
													byte variant = cell.variant;
													if (variant != 2) {
														if (variant == 1) {
															this.listener.drawMarker(this.directionSprite(cx, cy), sx, floorY);
														}
														else {
															this.listener.showSprite(variant == 3 ? 18 : variant == 4 ? 19 : 2, sx, floorY, this.hasFlag(index));
														}
													}
												}
												else if (type == 5 && Util.oneOf2(cell.variant & 0xf, 1, 2)
														|| cell.type == 3 && Util.oneOf2(cell.variant & 0xf, 2, 3)) {
													this.listener.showSprite(3081, sx, floorY, this.hasFlag(index));
												}
												else {
													int floorSprite = tileType.floorSprite;
													if (floorSprite != -1) {
														// Type 2 floor shows only next to lit ground: when
														// left, below and below-left are all lit, or when a
														// lit left or lower neighbour is type 7, 8 or 9.
														// break floor stops it being drawn twice.
														if (cell.type == 2) {
															if (cx != 0 && cy != this.height - 1) {
																// The check above keeps index-1 and index+width
																// inside the board.
																if (this.cellFlags2[index - 1] > 0 && this.cellFlags2[index + this.width] > 0
																		&& this.cellFlags2[this.width + index - 1] > 0) {
																	this.listener.drawMarker(tileType.floorSprite, sx, floorY);
																	break floor;
																}
															}
															if (cx > 0 && this.cellFlags2[index - 1] > 0 && Util.oneOf3(this.cells[index - 1].type, 7, 8, 9)) {
																this.listener.drawMarker(tileType.floorSprite, sx, floorY);
																break floor;
															}
															if (cy < this.height - 1 && this.cellFlags2[index + this.width] > 0
																	&& Util.oneOf3(this.cells[index + this.width].type, 7, 8, 9)) {
																this.listener.drawMarker(tileType.floorSprite, sx, floorY);
															}
														}
														else if (tileType.mirrorable) {
															this.listener.showSprite(floorSprite, sx, floorY, this.hasFlag(index));
														}
														else {
															this.listener.drawMarker(floorSprite, sx, floorY);
														}
													}
												}
											}

											if (this.state.markers != null) {
												for (int m = 0; m < this.state.markers.length; m++) {
													Util.Point marker = this.state.markers[m];
													if (marker != null && marker.x == cx && marker.y == cy) {
														// Each marker slot m is tinted with its own colour
														// from markerColors, and the cell tint is restored
														// afterwards.
														this.listener.setTint(Util.mulColor(tint, GameModel.markerColors[m]));
														this.listener.drawMarker(25, sx, floorY);
														this.listener.setTint(tint);
													}
												}
											}

											if (this.autoHint) {
												byte[] area = this.cellFlags;
												if (area != null) {
													Util.Point goal = this.state.goal.position;
													int radius = this.cellCount;
													// Example: radius 2, goal (5,5), cell (6,4) reads
													// area[(4-5+2)*5 + (6-5+2)] = area[8]; the bounds
													// tests keep the index inside the grid.
													if (cx >= goal.x - radius && cx <= goal.x + radius
															&& cy >= goal.y - radius && cy <= goal.y + radius
															&& area[(cy - goal.y + radius) * (radius * 2 + 1) + (cx - goal.x + radius)] >= 1) {
														this.listener.drawMarker(11, sx, floorY);
													}
												}
											}

											// Tiles marked onFloor get their status ring in the
											// floor pass, others in pass 1, so the ring lands
											// under or over walls.
											if (tile != null && tile.info.onFloor) {
												this.drawStatusRing(tile, sx, sy, cellShade);
											}
										}
										else {
											if (this.hasPendingPattern) {
												if (index == this.selectedIndex) {
													tile = this.cursor;
												}
												else if (tile == this.cursor) {
													tile = null;
												}
											}

											// Only highlightable types are highlighted, and only
											// when hasAdjacentThreat reports a threat near the
											// cell.
											boolean highlighted = tileType.highlightable && this.hasAdjacentThreat(cx, cy);

											if (type == 2) {
												// Neighbours outside the board count as type 0, and
												// the short-circuit && keeps cellFlags2 from being
												// read for them.
												byte left = cx > 0 ? this.cells[index - 1].type : 0;
												byte right = cx < this.width - 1 ? this.cells[index + 1].type : 0;
												byte up = cy > 0 ? this.cells[index - this.width].type : 0;
												byte down = cy < this.height - 1 ? this.cells[this.width + index].type : 0;
												boolean doorHorizontal = left == 7 || right == 7;
												boolean doorVertical = up == 7 || down == 7;
												// A side connects when the neighbour is a wall, door
												// or type 5 and is either lit or a door runs across
												// the other axis.
												boolean wallLeft = Util.oneOf3(left, 2, 3, 5) && (this.cellFlags2[index - 1] > 0 || doorVertical);
												boolean wallRight = Util.oneOf3(right, 2, 3, 5) && (this.cellFlags2[index + 1] > 0 || doorVertical);
												boolean wallUp = Util.oneOf3(up, 2, 3, 5) && (this.cellFlags2[index - this.width] > 0 || doorHorizontal);
												boolean wallDown = Util.oneOf3(down, 2, 3, 5) && (this.cellFlags2[this.width + index] > 0 || doorHorizontal);
												// True when the wall continues left, or right with
												// nothing below; it picks the orientation of plain
												// pieces and decor.
												boolean facing = wallLeft || (!wallDown && wallRight);

												byte variant = cell.variant;
												GameModel.WallDecor decor;
												// Only variants 1 to 15 have decor; 17 and others
												// are plain walls.
												if (variant > 0 && variant <= 15) {
													decor = GameModel.wallDecors[variant];
												}
												else {
													decor = null;
												}

												// Up-right corner first; variant 17 uses a separate
												// pair of corner sprites, switching to the second
												// when the right or upper neighbour passes isOf(2,
												// 9).
												if (decor == null || !decor.replacesWall) {
													boolean drawn;
													if (wallRight && wallUp) {
														int sprite;
														if (variant == 17) {
															if ((cx >= this.width - 1 || !this.cells[index + 1].isOf(2, 9))
																	&& (cy <= 0 || !this.cells[index - this.width].isOf(2, 9))) {
																sprite = highlighted ? 566 : 565;
															}
															else {
																sprite = highlighted ? 568 : 567;
															}
														}
														else {
															sprite = highlighted ? 523 : 517;
														}
														this.listener.drawMarker(sprite, sx, sy);
														drawn = true;
													}
													else {
														drawn = false;
													}
													// The down-right and up-left pieces are skipped for
													// a full four-way junction.
													if (!wallLeft || !wallDown || !wallRight || !wallUp) {
														if (wallRight && wallDown) {
															this.listener.drawMarker(highlighted ? 520 : 514, sx, sy);
															drawn = true;
														}
														if (wallLeft && wallUp) {
															this.listener.drawMarker(highlighted ? 521 : 515, sx, sy);
															drawn = true;
														}
													}
													if (wallLeft && wallDown) {
														this.listener.drawMarker(highlighted ? 522 : 516, sx, sy);
													}
													else if (!drawn) {
														this.listener.drawMarker(facing ? highlighted ? 518 : 512 : highlighted ? 519 : 513, sx, sy);
													}
												}

												// Decor shows when alwaysShown, or when the cell in
												// front is lit: the one below when facing, else the
												// one on the left.
												if (decor != null && (decor.alwaysShown || (facing ? cy < this.height - 1 && this.cellFlags2[this.width + index] > 0
														: cx > 0 && this.cellFlags2[index - 1] > 0))) {
													if (cell.variant == 1) {
														// pulsing wall lamp with light cone, glow and flame effect
														int seed = cx + cy * 3;
														int period = seed * 11 % 300 + 400;
														float pulse = (float) Math.abs(Math.sin((double) (this.animTick % period) / period
																* 3.141592653589793));
														int side = facing ? 1 : -1;
														// Cone and glow are drawn additively, and additive
														// mode is switched off before the solid flame
														// sprite.
														this.listener.setBlendingModeAdd(true);
														if (!highlighted) {
															// The cone scale stays in 0.975..1.0 and the glow
															// scale in 0.95..1.0, so the pulse is subtle.
															float coneScale = 0.025F * pulse + 0.975F;
															this.listener.drawStretched(DrawableIds.lampLight, side * 48 + sx - 64.0F * coneScale, sy - 230,
																	coneScale * 128.0F, coneScale * 180.0F, !facing);
														}
														float glowScale = pulse * 0.05F + 0.95F;
														this.listener.drawGlow(DrawableIds.lampGlow, sx - 64 + side * 72, sy - 62, glowScale * 128.0F,
																glowScale * 64.0F);
														this.listener.setBlendingModeAdd(false);
														if (!highlighted) {
															// side (+1 or -1) mirrors the flame offset and cone
															// to the wall's facing side.
															this.listener.showSprite(530, side * 55 + sx, sy - 90, !facing);
															this.effectQueue.spawn(this.listener, flashSpriteA, this.fromEffect.layer, side * 55 + sx,
																	sy - 132, seed * 37);
															this.finished = true;
														}
													}
													else if (highlighted) {
														// A highlightSprite of 0 means no highlighted look;
														// with no mirrored sprite the plain one is flipped
														// instead.
														int sprite = decor.highlightSprite;
														if (sprite != 0) {
															int mirroredSprite = decor.highlightMirroredSprite;
															if (mirroredSprite != 0) {
																this.listener.drawMarker(facing ? sprite : mirroredSprite, sx, sy);
															}
															else {
																this.listener.showSprite(sprite, sx, sy, !facing);
															}
														}
													}
													else {
														int mirroredSprite = decor.mirroredSprite;
														if (mirroredSprite != 0) {
															this.listener.drawMarker(facing ? decor.sprite : mirroredSprite, sx, sy);
														}
														else {
															this.listener.showSprite(decor.sprite, sx, sy, !facing);
														}
													}
												}
											}
											else if (type == 3) {
												Util.Point goal = this.state.goal.position;
												boolean notGoal = !(cx == goal.x && cy == goal.y);
												byte bits = cell.variant;
												// Low nibble is the door kind, bit 0x20 means open;
												// doors are mirrored unless the left neighbour is a
												// wall or type 7.
												int doorKind = bits & 0xf;
												boolean open = (bits & 0x20) != 0;
												boolean mirrored = !(cx > 0 && Util.oneOf2(this.cells[index - 1].type, 2, 7));
												// Kind 3 is drawn at 0.9 scale and only while
												// closed; other kinds are skipped on the goal's own
												// cell.
												if (doorKind == 3) {
													if (!open) {
														this.listener.drawScaled(3110, sx, sy, 0.9F, mirrored);
														this.addEffect(3110, sx, sy, cx, cy, mirrored, 0.9F, null);
													}
												}
												else if (notGoal) {
													boolean faded;
													int sprite;
													if (tile != null) {
														// Tiles with these ids replace the door sprite; any
														// other tile except the goal fades the door to half
														// alpha.
														if (Util.oneOf7(tile.info.id, 27, 28, 29, 33, 35, 60, 53)) {
															sprite = tile.info.sprite;
															faded = false;
														}
														else if (tile != this.state.goal) {
															sprite = -1;
															faded = true;
														}
														else {
															sprite = -1;
															faded = false;
														}
													}
													else {
														sprite = -1;
														faded = false;
													}
													// Highlighted doors lose their frame, and kind 2
													// never has one; alpha 128 set here stays on until
													// after the door sprite.
													if (!highlighted) {
														if (faded) {
															this.listener.setAlpha(128);
														}
														if (doorKind != 2) {
															this.listener.drawMarker(mirrored ? 525 : 524, sx, sy);
														}
													}
													if (sprite == -1) {
														if (doorKind == 2) {
															sprite = open ? 6657 : 6656;
														}
														else if (open) {
															sprite = highlighted ? 533 : 532;
														}
														else if (doorKind == 1) {
															sprite = 556;
														}
														else {
															sprite = 531;
														}
													}
													// A faded door is not drawn at all while
													// highlighted, which also means alpha was never
													// lowered.
													if (!faded || !highlighted) {
														this.listener.showSprite(sprite, sx, sy, mirrored);
														if (faded) {
															this.listener.setAlpha(255);
														}
													}
													// Open highlighted doors register no effect.
													if (!highlighted || !open) {
														this.addEffect(sprite, sx, sy, cx, cy, mirrored, 1.0F, null);
													}
												}
											}
											else if (type == 7) {
												// Packed flags: 0x2000 picks the alt sprites, 0x1000
												// mirrors, bits 9-12 give x offset minus 7 and bits
												// 3-6 y offset minus 8. Example 0x0A48: x offset 5-7
												// = -2, y offset 9-8 = 1, no alt, no mirror.
												int flags = this.getFlags(index);
												int sprite = (flags & 0x2000) != 0 ? highlighted ? tileType.altHighlightSprite : tileType.altSprite
														: highlighted ? tileType.highlightSprite : tileType.sprite;
												this.listener.showSprite(sprite, (flags >>> 9 & 0xf) + sx - 7, (0xf & flags >>> 3) + sy - 8,
														(flags & 0x1000) != 0);
											}
											else if (type == 1) {
												// Marker 548 goes 32 px up when the up-right
												// diagonal cell passes isOf(2, 16) and neither the
												// cell above nor the one to the right has an
												// adjacent threat.
												if (cx < this.width - 1 && cy > 0) {
													int aboveRow = cy - 1;
													if (this.cells[this.width * aboveRow + cx + 1].isOf(2, 16)) {
														boolean threatAbove = this.hasAdjacentThreat(cx, aboveRow);
														boolean threatRight = this.hasAdjacentThreat(cx + 1, cy);
														if (!threatAbove && !threatRight) {
															this.listener.drawMarker(548, sx, sy - 32);
														}
													}
												}
												byte variant = cell.variant;
												if (variant == 17) {
													boolean mirrored = cx <= 0 || !Util.oneOf2(this.cells[index - 1].type, 2, 7);
													this.listener.showSprite(564, sx, sy, mirrored);
												}
												else if ((variant & 0x1f) == 28) {
													// Shifting sy here also lowers the tile entity and
													// status ring drawn for this cell below.
													sy += 5;
												}
											}
											else if (type == 5) {
												int kind = cell.variant & 0xf;
												if (kind == 1) {
													boolean flipX;
													boolean flipY;
													// Flips follow the first type 1 neighbour found:
													// left gives flipX, right flipY, above both, none
													// neither.
													if (cx <= 0 || this.cells[index - 1].type != 1) {
														if (cx < this.width - 1 && this.cells[index + 1].type == 1) {
															flipX = false;
															flipY = true;
														}
														else if (cy <= 0 || this.cells[index - this.width].type != 1) {
															flipX = false;
															flipY = false;
														}
														else {
															flipX = true;
															flipY = true;
														}
													}
													else {
														flipX = true;
														flipY = false;
													}
													this.listener.animateTo(3096, sx, sy, flipX, flipY, 3.0F);
												}
												else {
													int sprite;
													int dx;
													boolean mirrored;
													int dy;
													if (Util.oneOf2(kind, 2, 3)) {
														// Mirrored when either horizontal neighbour is type
														// 1 or 10; kind 3 is also shifted 8 px to its side
														// and 4 px down.
														mirrored = cx > 0 && Util.oneOf2(this.cells[index - 1].type, 1, 10)
																|| cx < this.width - 1 && Util.oneOf2(this.cells[index + 1].type, 1, 10);
														if ((cell.variant & 0x20) != 0) {
															sprite = 6657;
														}
														else {
															sprite = 6656;
														}
														if (kind == 3) {
															dx = (mirrored ? -1 : 1) * 8;
															dy = 4;
														}
														else {
															dy = 0;
															dx = 0;
														}
													}
													else {
														mirrored = cx > 0 && this.cells[index - 1].type == 1;
														sprite = highlighted ? tileType.highlightSprite : tileType.sprite;
														dx = 0;
														dy = 0;
													}
													int drawX = dx + sx;
													int drawY = dy + sy;
													this.listener.showSprite(sprite, drawX, drawY, mirrored);
													this.addEffect(sprite, drawX, drawY, cx, cy, mirrored, 1.0F, null);
												}
											}
											else if (type == 6) {
												int code = this.dialogCode;
												// Highlighted only when exactly one code was found
												// (counter 0) and this cell's own flag equals it.
												if (code != 0 && this.counter == 0 && this.state.cellFlags[index] == code) {
													this.listener.drawMarker(tileType.highlightSprite, sx, sy);
													Util.Point goal = this.state.goal.position;
													int goalX = goal.x;
													// faded cover while the goal is outside the 3x3 area below-left of this cell
													if (goalX < cx || goal.y > cy || goalX > cx + 2 || goal.y < cy - 2) {
														this.listener.setAlpha(128);
														this.listener.drawMarker(tileType.sprite, sx, sy);
														this.listener.setAlpha(255);
													}
												}
												else {
													this.listener.drawMarker(tileType.sprite, sx, sy);
												}
											}
											else if (Util.oneOf3(type, 8, 9, 10)) {
												boolean open = (cell.variant & 0x20) != 0;
												int sprite;
												// Open cells use one shared sprite and register no
												// effect; type 10 never uses its highlight sprite.
												if (open) {
													sprite = 3080;
												}
												else if (cell.type == 10) {
													sprite = tileType.sprite;
												}
												else if (highlighted) {
													sprite = tileType.highlightSprite;
												}
												else {
													sprite = tileType.sprite;
												}
												boolean mirrored = this.hasFlag(index);
												this.listener.showSprite(sprite, sx, sy, mirrored);
												if (!open) {
													this.addEffect(sprite, sx, sy, cx, cy, mirrored, 1.0F, null);
												}
											}

											if (tile != null) {
												// Large tiles draw at their anchor cell only when
												// size for their orientation is at most 1; the cell
												// whose y is one less than the anchor's draws the
												// target marker.
												if (tile.info.isLarge()) {
													Util.Point tilePos = tile.position;
													if (tilePos.x == cx && tilePos.y == cy) {
														if ((tile.mirrored ? tile.info.mirroredSize : tile.info.size) <= 1) {
															this.drawEntityAt(tile, sx, sy);
														}
													}
													else if (tilePos.x == cx && tilePos.y == cy + 1) {
														this.drawTargetMarker(tile, cellShade);
													}
												}
												else {
													GameModel.TileInfo info = tile.info;
													// Tile id 40 shows only when the cell in front is
													// lit: the left one when mirrored, otherwise the one
													// below.
													if (info.id == 40) {
														boolean mirrored = tile.mirrored;
														if (mirrored ? cx > 0 && this.cellFlags2[index - 1] > 0
																: cy < this.height - 1 && this.cellFlags2[this.width + index] > 0) {
															int sprite = highlighted ? info.highlightSprite : info.sprite;
															this.listener.drawScaled(sprite, sx, sy, info.scale, mirrored);
															Util.Point tilePos = tile.position;
															this.addEffect(sprite, sx, sy, tilePos.x, tilePos.y, tile.mirrored, tile.info.scale, tile);
														}
													}
													else if (!info.onFloor) {
														this.drawStatusRing(tile, sx, sy, cellShade);
													}
												}
											}
										}
									}
								}
							}
						}

						// Flushed after every half-diagonal in pass 1 so these entities paint over
						// what was already drawn.
						if (pass == 1 && this.candidateCount > 0) {
							for (int n = 0; n < this.candidateCount; n++) {
								PendingDraw draw = (PendingDraw) this.candidateMoves.get(n);
								int drawShade = draw.shade;
								if (shade != drawShade) {
									tint = drawShade << 16 | 0xff000000 | drawShade << 8 | drawShade;
									this.listener.setTint(tint);
									shade = drawShade;
								}
								this.drawEntityAt(draw.tile, draw.x, draw.y);
							}
							this.candidateCount = 0;
						}
					}
				}

				if (pass == 0) {
					// First cursor marker, drawn at alpha 210 after the floor pass so walls and
					// objects cover it.
					if (this.blocked) {
						Util.Point cursorCell = this.cursorPoint;
						if (cursorCell != null) {
							this.toScreenChecked(cursorCell.x, cursorCell.y, this.scratchPoint, true);
							this.listener.setAlpha(210);
							this.listener.drawMarker(13, this.scratchPoint.x, this.scratchPoint.y + 28);
							this.listener.setAlpha(255);
						}
					}
					// Entries queued during the floor pass are drawn before any wall or object.
					if (this.candidateCount > 0) {
						for (int n = 0; n < this.candidateCount; n++) {
							PendingDraw draw = (PendingDraw) this.candidateMoves.get(n);
							int drawShade = draw.shade;
							if (shade != drawShade) {
								tint = drawShade << 16 | 0xff000000 | drawShade << 8 | drawShade;
								this.listener.setTint(tint);
								shade = drawShade;
							}
							this.drawEntityAt(draw.tile, draw.x, draw.y);
						}
						this.candidateCount = 0;
					}
				}
			}

			this.chainDepth = 0;
			this.listener.setTint(-1);

			// Second, fainter marker over everything, so the cursor still shows where walls or
			// objects hide the first one.
			if (this.blocked) {
				Util.Point cursorCell = this.cursorPoint;
				if (cursorCell != null) {
					this.toScreenChecked(cursorCell.x, cursorCell.y, this.scratchPoint, true);
					this.listener.setAlpha(128);
					this.listener.drawMarker(13, this.scratchPoint.x, this.scratchPoint.y + 28);
					this.listener.setAlpha(255);
				}
			}

			// flying item or projectile of the current action
			projectile: {
				if (this.canActivate) {
					float t = this.progress;
					if (this.state.activationMode == 2) {
						// Activation mode 2 plays the flight backwards.
						t = 1.0f - t;
					}

					if (Util.oneOf5(this.state.scoreA, 7, 8, 10, 12, 20)) {
						// Thrown item path: needs a colorScheme whose status is not 4; otherwise
						// control falls through to the generic modes below.
						if (this.state.colorScheme != null && this.state.colorScheme.status != 4) {
							boolean spinning = this.state.colorScheme.id == 205;
							int throwMode = this.state.scoreA;
							float arcHeight = throwMode == 7 ? 0.15F : 0.2F;
							float spin = this.rotationTicks / 120.0F;
							int deltaX = this.anchorC;
							boolean leftward = deltaX < 0;
							// Spinning items turn 5 degrees over the flight when thrown straight
							// up or down (deltaX 0), else 25; others turn rotationTicks/120*90
							// degrees. Leftward throws negate the turn.
							float turn = (spinning ? deltaX == 0 ? 5 : 25 : spin * 90.0F) * (leftward ? -1.0F : 1.0F);
							float baseAngle;
							if (spinning) {
								if (deltaX == 0) {
									if (this.anchorD < 0) {
										baseAngle = 45.0F;
									}
									else {
										baseAngle = -135.0F;
									}
								}
								else {
									int deltaY = this.anchorD;
									// Example deltaX 3, deltaY 4: asin(0.8) is about 53.13
									// degrees, so baseAngle is about -108.13.
									baseAngle = -55.0F - (float) (Math.asin(deltaY / Math.sqrt(deltaX * deltaX + deltaY * deltaY)) * 180.0
											/ 3.141592653589793);
								}
							}
							else if (throwMode == 10) {
								baseAngle = 0.0F;
							}
							else {
								baseAngle = 90.0F;
							}
							float angle = -turn + (!leftward ? -baseAngle : baseAngle);
							float startX = this.anchorA;
							int dx = this.anchorC;
							// The arc lift is proportional to horizontal distance: dx 200 with
							// arcHeight 0.2 gives a lift of 40 * (1 - curve(2t-1)) px.
							float drawY = this.flashCount + this.anchorD * t + -Math.abs(dx) * (1.0F - Util.curve(2.0F * t - 1.0F)) * arcHeight;
							this.listener.drawArc(this.state.colorScheme.sprite, startX + dx * t, drawY, 28.0F, 28.0F, angle + t * turn, leftward);
							break projectile;
						}
					}

					int actionMode = this.state.scoreA;
					// Mode 8 draws a 3x3 burst spreading 64 px per column and 32 px per row at
					// t=1, each shard growing from 28 px to 49 px.
					if (actionMode == 8) {
						Util.Point aim = this.aimPoint;
						int aimX = aim.x;
						float baseAngle = aimX < 0 ? 60.0F : aim.y > 0 ? -60.0F : 0.0F;
						float turn = this.rotationTicks / 120.0F * 30.0F * (aimX >= 0 && aim.y >= 0 ? 1 : -1);
						float centerX = this.anchorA + this.anchorC * t;
						float centerY = this.flashCount + this.anchorD * t;
						float size = (0.75F * t + 1.0F) * 28.0F;
						this.listener.setAlpha(180);

						for (int row = -1; row <= 1; ++row) {
							for (int col = -1; col <= 1; ++col) {
								this.listener.drawSprite2(DrawableIds.shard, centerX + col * 64 * t, centerY + row * 32 * t, size, size,
										row * 80 + baseAngle + col * 50 + t * turn);
							}
						}

						this.listener.setAlpha(255);
					}
					else {
						boolean single = actionMode == 7;
						boolean special;
						if (actionMode != 6) {
							special = this.state.lastAction != null && this.state.lastAction.effectId == 20002;
						}
						else {
							special = true;
						}
						// straight paths get no arc and no rotation; orbit paths rotate the whole
						// offset around the start point.
						boolean straight = special || actionMode == 2 || actionMode == 11;
						boolean orbit = this.state.lastAction != null && this.state.lastAction.effectId == 20003;
						Util.Point aim = this.aimPoint;
						int aimX = aim.x;
						boolean flipX = aimX < 0 || aim.y < 0;
						int aimY = aim.y;
						boolean flipY = aimY < 0 || aimX > 0;
						float baseAngle;
						if (straight) {
							baseAngle = 0.0F;
						}
						else if (orbit) {
							baseAngle = -10.0F;
						}
						else {
							// Aim left gives 60 degrees, aim down -60, otherwise 0; the turn is
							// positive only when both aim components are non-negative.
							baseAngle = aimX < 0 ? 60 : aimY > 0 ? -60 : 0;
						}
						float turn;
						if (straight) {
							turn = 0.0F;
						}
						else if (orbit) {
							turn = 30.0F;
						}
						else {
							turn = 60 * (aimX >= 0 && aimY >= 0 ? 1 : -1);
						}
						float arcHeight = single ? 0.07F : 0.2F;
						// Example t 0.35: steps 3, faint copies at 0 and 0.1 and an opaque one at
						// 0.35. Below 0.2 only the opaque copy is drawn.
						int steps = Math.max((int) (t / 0.1F), 1);

						if (!single) {
							int tintMode = this.state.scoreA;
							this.listener.setTint(tintMode == 2 ? -9073688
									: tintMode == 11 ? -6250360 : !special && this.state.lastAction == null ? -4210188 : -31454);
						}

						// faint trail copies every 0.1 of progress, the last one opaque
						for (int s = 0; s < steps; s++) {
							boolean last = s == steps - 1;
							float stepT = last ? t : s * 0.1F;
							float originX = this.anchorA;
							float originY = this.flashCount;
							float drawX;
							float drawY;
							float angle;

							if (orbit) {
								angle = baseAngle + stepT * turn;
								// Rotates the offset (dx, dy) by angle about the start point.
								double radians = (float) (angle * 3.141592653589793 / 180.0);
								float sin = (float) Math.sin(radians);
								float cos = (float) Math.cos(radians);
								int dx = this.anchorC;
								int dy = this.anchorD;
								drawX = originX + (dx * cos - dy * sin);
								drawY = originY + (dx * sin + dy * cos);
							}
							else {
								int dx = this.anchorC;
								drawX = originX + dx * stepT;
								drawY = originY + this.anchorD * stepT;
								if (!straight) {
									drawY += -Math.abs(dx) * (1.0F - Util.curve(2.0F * stepT - 1.0F)) * arcHeight;
									angle = baseAngle + stepT * turn;
								}
								else {
									angle = baseAngle;
								}
							}

							this.listener.setAlpha(last ? 255 : 50);

							if (single) {
								this.listener.drawSprite2(DrawableIds.shard, drawX, drawY, 28.0F, 28.0F, angle);
							}
							else {
								this.listener.drawBar(straight ? DrawableIds.boltStraight : DrawableIds.bolt, drawX, drawY, angle, flipX, flipY);
							}
						}

						if (!single) {
							this.listener.setTint(-1);
						}
					}
				}
			}

			// Effects are drawn after the board and projectile and before indicators, in screen
			// space via the negated camera.
			this.effectQueue.draw(this.listener, 0, -this.cameraX, -this.cameraY);

			// icons and numbers above tiles
			for (int n = 0; n < this.buffCount; n++) {
				Indicator indicator = (Indicator) this.iconList.get(n);
				GameModel.Tile owner = indicator.tile;
				GameModel.TileInfo info = owner.info;
				this.listener.measureSprite(info.sprite, info.scale, this.centerPoint);
				int x = indicator.x;
				int iconX = x - 18;
				// The icon sits 44 px above the owner's sprite height as written into centerPoint
				// by measureSprite, plus 37 px per stacked row.
				int iconY = indicator.y - this.centerPoint.y - 44 - indicator.row * 37;
				IndicatorKind kind = indicator.kind;

				if (kind == IndicatorKind.ICO) {
					this.drawHighlighted(owner, indicator.value, 0, iconX, iconY, 36);
				}
				else if (kind == IndicatorKind.ICO_BIG) {
					this.drawHighlighted(owner, indicator.value, 0, x - 21, iconY - 3, 42);
				}
				else if (kind == IndicatorKind.BUFFS) {
					GameModel.Creature creature = (GameModel.Creature) owner;
					int count;
					// Example: with low 10 bits of effectFlags at 3 or more, count 2 becomes 1 and
					// the row shifts left 18 px to centre two 36 px icons.
					if ((creature.effectFlags & 0x3ff) >= 3) {
						count = 2;
					}
					else {
						count = 1;
					}
					if (count > 1) {
						count--;
						iconX -= count * 36 / 2;
					}
					if (creature.hasBuff(1)) {
						this.drawHighlighted(owner, DrawableIds.buffFirst, 1, iconX, iconY, 36);
						// The second buff icon moves right only when the first one was drawn.
						iconX += 36;
					}
					if (creature.hasBuff(2)) {
						this.drawHighlighted(owner, DrawableIds.buffSecond, 2, iconX, iconY, 36);
					}
				}
				else if (kind == IndicatorKind.TAMEABLE) {
					GameModel.Creature creature = (GameModel.Creature) owner;
					// Tinted by the tier colour of the tool returned by findTool for this
					// creature.
					this.listener.setTint(GameModel.tierColors[this.findTool(creature).tier]);
					this.drawHighlighted(owner, creature.hasBuff(2048) ? creature.tameCount > 0 ? DrawableIds.tamedActive : DrawableIds.tamed
							: this.isFriendly(creature) ? DrawableIds.tameableFriendly : DrawableIds.tameable, 2048, x - 21, iconY - 3, 42);
					this.listener.setTint(-1);
				}
				else if (kind == IndicatorKind.REQUIRE_MP) {
					// centerPoint is reused as the in/out point for adjustPopup; its measured
					// value is no longer needed.
					this.centerPoint.x = iconX;
					this.centerPoint.y = iconY;
					this.adjustPopup(owner, this.centerPoint);
					boolean isCreature = owner.isCreature();
					boolean hideIcon = isCreature && ((GameModel.Creature) owner).hidesMpIcon();
					if (!hideIcon) {
						int icon = isCreature && ((GameModel.Creature) owner).getSpec().altMpIcon ? DrawableIds.mpIconAlt : DrawableIds.mpIcon;
						this.listener.drawGlow(icon, this.centerPoint.x, this.centerPoint.y, 36.0F, 36.0F);
					}
					if (owner.showsCost) {
						int cost = owner.getMpCost(this.state.player);
						if (cost > 0) {
							this.listener.setTextColor(-13590796);
							// When the icon is hidden the cost label drops 36 px into the icon's
							// place.
							this.listener.drawLabel(String.valueOf(cost), this.centerPoint.x + 18,
									this.centerPoint.y - 6 + (hideIcon ? 36 : 0), true);
						}
					}
				}
				else if (kind == IndicatorKind.REQUIRE_EP) {
					this.centerPoint.x = iconX;
					this.centerPoint.y = iconY;
					this.adjustPopup(owner, this.centerPoint);
					this.listener.drawGlow(DrawableIds.epIcon, this.centerPoint.x, this.centerPoint.y, 36.0F, 36.0F);
					this.listener.setTextColor(-10641);
					this.listener.drawLabel(String.valueOf(indicator.value), this.centerPoint.x + 18, this.centerPoint.y - 6, true);
				}
				else if (kind == IndicatorKind.CRITTER_HP) {
					this.listener.drawGlow(indicator.value, iconX, iconY, 38.0F, 38.0F);
				}
			}

			if (this.state.layout.darkMode) {
				this.listener.setTint(-2145378272);
			}

			int screenH = this.boardHeight;
			int screenW = this.boardWidth;

			// Portrait screens draw the vignette rotated 90 degrees around the centre with swapped
			// extents; landscape stretches it over the full screen.
			if (screenH > screenW) {
				float halfW = screenW / 2.0F;
				float halfH = screenH / 2.0F;
				this.listener.drawSprite2(DrawableIds.vignette, halfW, halfH, halfH, halfW, 90.0F);
			}
			else {
				this.listener.drawGlow(DrawableIds.vignette, 0.0F, 0.0F, screenW, screenH);
			}

			if (this.state.layout.darkMode) {
				this.listener.setTint(-1);
			}

			// rising popups, following their owner while it still exists
			for (FloatingText text : (ArrayList<FloatingText>) this.floatingTexts) {
				GameModel.Tile owner = (GameModel.Tile) text.owner.get();

				if (owner != null) {
					Util.Point ownerPos = owner.position;
					text.dirX = ownerPos.x;
					text.dirY = ownerPos.y;
				}

				this.toScreenChecked(text.dirX, text.dirY, this.scratchPoint, true);
				// Age 640 gives 0.8, so the popup has risen 64 px and alpha is (1 - 0.2/0.4) * 255
				// = 127.
				float age = text.age / 800.0f;
				float x = this.scratchPoint.x + text.offsetX;
				float y = this.scratchPoint.y + text.offsetY - 80.0f * age;

				if (text.icon != 0) {
					int alpha;

					if (age > 0.6f) {
						alpha = Util.clamp((int) ((1.0f - (age - 0.6f) / 0.4f) * 255.0f), 0, 255);
						this.listener.setAlpha(alpha);
					}
					else {
						alpha = 255;
					}

					this.listener.drawGlow(text.icon, x - 25.0f, y, 50.0f, 50.0f);

					// Alpha is restored before the label, so the number does not fade with the
					// icon.
					if (alpha != 255) {
						this.listener.setAlpha(255);
					}
				}

				if (text.posY > 0) {
					this.listener.setTextColor(text.color);
					this.listener.drawLabel(String.valueOf(text.posY), x, y, true);
				}
			}
		}
	}
}
