package unnamed;

import android.content.Context;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

public final class BoardController
{
	public static final SharedState sharedState;
	public static final Util.Point[] presetPoints;
	public Actor activeCell;
	public Occupant firstTarget;
	public boolean ended;
	public int comboCount;
	public Occupant pendingTarget;
	public boolean finished;
	public boolean paused;
	public int moveCount;
	public int focusOffsetY;
	public int drawRow;
	public float animScale;
	public Occupant hoverTarget;
	public Actor lastActor;
	public boolean mirrored;
	public boolean checkPending;
	/**
	 * Fade last sent to the view, compared before each setFade.
	 */
	public int currentFade;
	public byte[] occupancy;
	public int lightRadius;
	public TileMap game;
	public int[] cellIndices;
	public long startTime;
	public byte[] cellData;
	public int animTicks;
	public boolean blinkFlag;
	public Context context;
	public DungameView view;
	public float alphaLevel;
	public boolean expanding;
	public int emptyValue;
	public float zoom;
	public int altTileId;
	public int width;
	public int height;
	public Cell[] cells;
	public byte[] levelData;
	public short[] cellKinds;
	public boolean dirty;
	public boolean cursorVisible;
	public Util.Point cursorPoint;
	public boolean active;
	public int scrollX;
	public boolean auraActive;
	public int scrollY;
	public boolean lightingApplied;
	public boolean dragging;
	public int visionRangeSq;
	public float animProgress;
	public int turnCount;
	public int gridBlinkPhase;
	public int blinkPhase;
	public boolean autoMode;
	public int gridOriginX;
	public boolean aiEnabled;
	public int gridOriginY;
	public boolean motionBlur;
	/**
	 * View width in screen coordinates, as drawBoard reads it.
	 */
	public int actionBudget;
	public long elapsedTime;
	/**
	 * View height in screen coordinates, as drawBoard reads it.
	 */
	public int attempts;
	public final ArrayList activeEffects = new ArrayList<>();
	public int selectedIndex = -1;
	public float zoomScale = 1.0F;
	public final EffectRenderer animator2 = new EffectRenderer();
	public final ArrayList activeParticles = new ArrayList<>();
	public final ArrayList pendingEffects = new ArrayList<>();
	public boolean flashing = false;
	public int strikeStartX = 0;
	public int strikeStartY = 0;
	public int strikeDeltaX = 0;
	public int strikeDeltaY = 0;
	public final Util.Point strikeDirection = new Util.Point();
	public final ArrayList fadePool = new ArrayList<>();
	/**
	 * Count of live entries at the front of fadePool. It is reset to 0 after each flush.
	 */
	public int fadeUsed = 0;
	public final ArrayList deferredActions = new ArrayList<>();
	/**
	 * Count of live entries in deferredActions. It is reset to 0 after they are drawn.
	 */
	public int ghostUsed = 0;
	public final ArrayList labels = new ArrayList<>();
	public int labelCount = 0;
	public final Util.Point endPoint = new Util.Point();
	public final Util.Point scratchPoint2 = new Util.Point();
	public final Util.Point scratchPoint = new Util.Point();
	public final Util.Point scratchPoint3 = new Util.Point();
	public final Util.Point cellPoint = new Util.Point();

	/**
	 * Draws one frame. It walks the map diagonal by diagonal in two passes, then draws the strike
	 * animation, effects, status labels, the edge fade and floating numbers.
	 */
	public final void drawBoard()
	{
		// These are cleared before the size check, so a skipped frame reports none of them.
		this.auraActive = false;
		active = false;
		lightingApplied = false;
		// actionBudget and attempts act as the view width and height below, both for culling and
		// for the edge fade. If either is not positive, the whole frame is skipped.
		if (this.actionBudget > 0 && this.attempts > 0)
		{
			drawRow = 0;
			fadeUsed = 0;
			ghostUsed = 0;
			labelCount = 0;
			// The moving unit is shown at its target cell only during the first half of the move.
			// Example: animScale 1.0 with alphaLevel 0.4 gives true, and alphaLevel 0.5 gives
			// false. It is reset once the frame is drawn.
			this.expanding = activeCell != null && selectedIndex != -1 && this.alphaLevel < animScale * 0.5F;
			this.emptyValue = 0;
			this.altTileId = 0;
			Cell[] cellArray = this.cells;
			Util.Point heroPos = this.game.player.position;
			// When the hero stands on a cell of kind 3 or 8, region ids come from the markable
			// neighbours instead of the hero's own cell.
			boolean onPassage = MathUtil.isEither(cellArray[heroPos.y * this.width + heroPos.x].kind, 3, 8);
			TileMap map = this.game;
			Occupant hero;

			// Pick the region ids of the cells next to the hero
			if (onPassage)
			{
				hero = map.player;
				Util.Point pos = hero.position;
				int heroX = pos.x;
				int heroY;
				leftOrUp:
				{
					if (heroX > 0)
					{
						heroY = pos.y;
						int index = this.width * heroY + heroX - 1;
						if (GameData.overlays[this.cells[index].kind].markable)
						{
							this.emptyValue = map.regions[index];
							break leftOrUp;
						}
					}
					heroY = pos.y;
					if (heroY > 0)
					{
						int index = (heroY - 1) * this.width + heroX;
						if (GameData.overlays[this.cells[index].kind].markable)
						{
							this.emptyValue = map.regions[index];
						}
					}
				}
				// heroY has been set on every path through the block above, and the right and down
				// checks rely on it.
				int mapWidth = this.width;
				rightOrDown:
				{
					if (heroX < mapWidth - 1)
					{
						int index = IndexUtil.offsetIndex(heroY, mapWidth, heroX, 1);
						if (GameData.overlays[this.cells[index].kind].markable)
						{
							this.altTileId = map.regions[index];
							break rightOrDown;
						}
					}
					if (heroY < this.height - 1)
					{
						int index = (heroY + 1) * mapWidth + heroX;
						if (GameData.overlays[this.cells[index].kind].markable)
						{
							this.altTileId = map.regions[index];
						}
					}
				}
				if (this.emptyValue == 0)
				{
					int other = this.altTileId;
					if (other != 0)
					{
						this.emptyValue = other;
						this.altTileId = 0;
					}
				}
			}
			else
			{
				short[] regions = map.regions;
				hero = map.player;
				Util.Point pos = hero.position;
				this.emptyValue = regions[pos.y * this.width + pos.x];
			}

			float lightScale;
			if (this.dragging)
			{
				Util.Point pos = hero.position;
				// lightScale is read only inside the dragging branch of the tile loop, so the zero
				// below never reaches a tile.
				lightScale = slowWave(pos.x, pos.y) * 0.03F + 0.97F;
			}
			else
			{
				lightScale = 0.0F;
			}

			Util.Point corner = scratchPoint2;
			// The walk range comes from three screen corners. The margins (2 rows up, 3 right, 4
			// left) widen it past the corner tiles.
			computeTileRange(0, 0, corner);
			int originX = corner.x;
			int originY = corner.y - 2;
			computeTileRange(this.actionBudget, 0, corner);
			int rightX = corner.x + 3;
			computeTileRange(0, this.attempts, corner);
			int bottomX = corner.x - 4;
			DungameView fadeView = this.view;
			currentFade = 255;
			fadeView.setFade(255);
			flashing = false;
			int diagonals = originX - bottomX;
			int rowLength = rightX - originX;
			int pass = 0;
			int defaultSize;
			Util.Point drawPos;

			// Two passes over the diagonals: floor first, then walls and occupants
			while (true)
			{
				defaultSize = 28;
				drawPos = scratchPoint;
				if (pass >= 2)
				{
					break;
				}
				int diag = 0;
				ArrayList queued;
				while (true)
				{
					queued = fadePool;
					if (diag > diagonals)
					{
						break;
					}
					// Each diagonal is walked twice, and half 1 shifts x left by one to reach the
					// interleaved cells. Example: originX 10, originY 3, diag 2, step 0, half 1
					// gives cell (7, 5).
					for (int half = 0; half < 2; half++)
					{
						// Deferred markers are drawn newest first at the start of each half-row in
						// pass 1, and then the list is emptied.
						if (pass == 1)
						{
							int count = ghostUsed;
							if (count > 0)
							{
								count--;
								for (; count >= 0; count--)
								{
									DeferredMarker marker = (DeferredMarker) deferredActions.get(count);
									Util.Point markerPos = marker.occupant.position;
									toIsoCoords(markerPos.x, markerPos.y, drawPos, true);
									int markerX = drawPos.x;
									int markerY = drawPos.y;
									int markerFade = marker.fade;
									if (currentFade != markerFade)
									{
										DungameView markerView = this.view;
										currentFade = markerFade;
										markerView.setFade(markerFade);
									}
									drawUnit(markerX, markerY, marker.occupant);
								}
								ghostUsed = 0;
							}
						}
						for (int step = 0; step <= rowLength; step++)
						{
							int cellX = originX - diag + step - half;
							int cellY = originY + diag + step;
							// Negative coordinates are skipped, but passing the right or bottom
							// edge ends the row. x and y both grow with step, so no later cell of
							// the row lies on the map.
							if (cellX >= 0 && cellY >= 0)
							{
								int rowWidth = this.width;
								if (cellX >= rowWidth)
								{
									break;
								}
								if (cellY >= this.height)
								{
									break;
								}
								int tileIndex = rowWidth * cellY + cellX;
								Cell cell = this.cells[tileIndex];
								byte level = this.levelData[tileIndex];
								if (cell.kind != 0 && level > 0)
								{
									toIsoCoords(cellX, cellY, drawPos, true);
									int screenX = drawPos.x;
									int screenY = drawPos.y;
									// Tiles anchored outside the view plus these margins are
									// skipped: 144 on each side, 32 above and 290 below.
									if (screenX >= -144 && screenX <= this.actionBudget + 144 && screenY >= -32 && screenY <= this.attempts + 290)
									{
										// Levels 1 to 127 map to alpha 2 to 254. 254 is raised to
										// 255 so the highest level is fully opaque.
										int tileAlpha = level * 2;
										if (tileAlpha == 254)
										{
											tileAlpha = 255;
										}
										if (this.dragging)
										{
											Util.Point heroCell = this.game.player.position;
											int dx = heroCell.x - cellX;
											int dy = heroCell.y - cellY;
											int distSq = dy * dy + dx * dx;
											// Cells beyond the vision radius are skipped entirely,
											// occupants included.
											if (distSq > this.visionRangeSq)
											{
												continue;
											}
											float light = quantizeProgress((float) Math.sqrt(distSq));
											// While the player moves one cell, light is blended by
											// alphaLevel from the cell offset by moveCount and
											// focusOffsetY toward the current cell.
											if (activeCell == this.game.player && Math.abs(moveCount) <= 1 && Math.abs(focusOffsetY) <= 1)
											{
												Util.Point movePos = this.game.player.position;
												int mdx = movePos.x - moveCount - cellX;
												int mdy = movePos.y - focusOffsetY - cellY;
												light = MathUtil.lerp(quantizeProgress((float) Math.sqrt(mdy * mdy + mdx * mdx)), light, this.alphaLevel);
											}
											// The flicker and the pass-1 boost apply only above a
											// small threshold. The result is clamped into 0..255.
											if (light > 0.003F)
											{
												light *= (fastWave(cellX, cellY) * 0.02F + 0.98F) * lightScale;
												if (pass == 1)
												{
													light *= 1.25F;
												}
											}
											tileAlpha = MathUtil.clamp((int) (tileAlpha * light), 0, 255);
											lightingApplied = true;
										}
										Hero heroRef = this.game.player;
										boolean outerRing;
										// While the stealth timer runs, only the 5x5 block round
										// the hero is drawn. Its outer ring gets alpha 0 and sets
										// outerRing, which later lets only occupants that are not
										// visible be drawn there.
										if (heroRef.stealthTimer > 0)
										{
											int adx = Math.abs(heroRef.position.x - cellX);
											int ady = Math.abs(this.game.player.position.y - cellY);
											if (adx > 2 || ady > 2)
											{
												continue;
											}
											if (adx > 1 || ady > 1)
											{
												tileAlpha = 0;
												outerRing = true;
											}
											else
											{
												outerRing = false;
											}
										}
										else
										{
											outerRing = false;
										}
										// setFade is called only when the alpha differs from
										// currentFade. Any tint below ends with
										// setFade(currentFade) so the cache and the view agree
										// again.
										if (currentFade != tileAlpha)
										{
											DungameView alphaView = this.view;
											currentFade = tileAlpha;
											alphaView.setFade(tileAlpha);
										}
										byte kind = cell.kind;
										TileType tileType = GameData.overlays[kind];
										Frame frame = tileType.frame;
										// The tile type itself serves as the frame when the type
										// has no frame, or when the cell's data under frameMask
										// does not equal frameValue.
										if (frame != null)
										{
											byte frameData = cell.data;
											if ((tileType.frameMask & frameData) != tileType.frameValue)
											{
												frame = tileType;
											}
										}
										else
										{
											frame = tileType;
										}
										TileMap tileMap = this.game;
										Occupant occupant = tileMap.objects[tileIndex];
										// Pass 0 draws floors 28 px below the anchor, the exit and
										// range markers, and queues animated occupants. Pass 1
										// draws walls and everything else.
										if (pass == 0)
										{
											int floorY = screenY + 28;
											floorDone:
											{
												if (kind == 1)
												{
													byte data = cell.data;
													int itemType = data & 0x1f;
													ItemRef itemRef = GameData.itemRefsA[itemType];
													if (itemType == 13)
													{
														// One of four sprites is chosen by the parity of
														// cellX and cellY, giving a checkerboard.
														this.view.drawSprite((cellY & 1) == 0 ? (cellX & 1) == 0 ? 1041 : 1040
																: (cellX & 1) == 0 ? 1043 : 1042, screenX, screenY + 13);
													}
													else if (itemType != 2 && itemType != 19)
													{
														if (itemType == 12)
														{
															boolean tinted;
															int pickupIcon;
															boolean chest;
															if ((data & 0x20) != 0)
															{
																// This tests bit 7 of the data byte. Because the
																// byte is sign-extended, the result is nonzero
																// exactly when the byte is negative.
																if ((data & ~0x7f) == 0)
																{
																	pickupIcon = -1;
																	chest = false;
																	tinted = false;
																}
																else
																{
																	tinted = blinkPhase == 0;
																	pickupIcon = -1;
																	chest = true;
																}
															}
															else
															{
																// Icons are placed relative to gridOrigin. On a grid
																// layout the icon cycles over five ids by relX.
																// Otherwise an 8x8 window is looked up row-major in
																// stateMatrixA, where markers 1 to 5 select
																// consecutive icons. Example: marker 3 picks the
																// base id plus 2.
																int relX = cellX - gridOriginX;
																int relY = cellY - gridOriginY;
																CellBiome biome = tileMap.biome;
																if (biome.gridLayout)
																{
																	if (relX >= 0)
																	{
																		pickupIcon = relX % 5 + 19980;
																	}
																	else
																	{
																		pickupIcon = -1;
																	}
																	chest = false;
																	tinted = false;
																}
																else if (relX < 0 || relX >= 8 || relY < 0 || relY >= 8)
																{
																	pickupIcon = -1;
																	chest = false;
																	tinted = false;
																}
																else if ((data & ~0x7f) == 0)
																{
																	byte itemMarker = GameData.stateMatrixA[tileMap.facingType][relY * 8 + relX];
																	if (itemMarker >= 1 && itemMarker <= 5)
																	{
																		pickupIcon = (biome.moonlit ? 19980 : 19) + itemMarker - 1;
																	}
																	else
																	{
																		pickupIcon = -1;
																	}
																	chest = false;
																	tinted = false;
																}
																else
																{
																	tinted = gridBlinkPhase == 0;
																	pickupIcon = -1;
																	chest = true;
																}
															}
															if (chest)
															{
																if (tinted)
																{
																	this.view.setTint(MathUtil.mixFade(currentFade, -24416));
																}
																this.view.drawSprite(14854, screenX, floorY);
																if (tinted)
																{
																	this.view.setFade(currentFade);
																}
															}
															else
															{
																this.view.drawSprite(itemRef.iconRes, screenX, floorY);
															}
															if (pickupIcon != -1)
															{
																this.view.drawSprite(pickupIcon, screenX, floorY);
															}
														}
														else
														{
															DungameView itemView = this.view;
															int iconRes = itemRef.iconRes;
															if (itemRef.mirrored)
															{
																itemView.drawSpriteFlipped(screenX, floorY, iconRes, isFlipped(tileIndex));
															}
															else
															{
																itemView.drawSprite(iconRes, screenX, floorY);
															}
														}
													}
													else
													{
														boolean passable = tileMap.canStepTo(cellX, cellY, itemType);
														this.view.drawSpriteFlipped(screenX, floorY, itemRef.iconRes, passable);
													}
													if (cell.hasOverlay(true))
													{
														int openBits = cell.data & ~0x7f;
														TileMap doorMap = this.game;
														if (openBits != 0)
														{
															// The first neighbour, checked left, right, up,
															// down, holding an occupant with sprite kind 32
															// decides whether this is drawn closed and from
															// which side. With no such neighbour, the map's
															// blocked state decides.
															Occupant[] objects = doorMap.objects;
															Occupant left = objects[tileIndex - 1];
															boolean closed;
															boolean fromRight;
															boolean fromUp;
															boolean fromDown;
															boolean fromLeft;
															if (left != null && left.sprite.kind == 32)
															{
																closed = !left.mirrored;
																fromRight = false;
																fromUp = false;
																fromDown = false;
																fromLeft = true;
															}
															else
															{
																Occupant right = objects[tileIndex + 1];
																if (right != null && right.sprite.kind == 32)
																{
																	closed = !right.mirrored;
																	fromRight = true;
																	fromUp = false;
																	fromDown = false;
																}
																else
																{
																	Occupant up = objects[tileIndex - this.width];
																	if (up != null && up.sprite.kind == 32)
																	{
																		closed = !up.mirrored;
																		fromUp = true;
																		fromRight = false;
																		fromDown = false;
																	}
																	else
																	{
																		Occupant down = objects[tileIndex + this.width];
																		if (down != null && down.sprite.kind == 32)
																		{
																			closed = !down.mirrored;
																			fromRight = false;
																			fromUp = false;
																			fromDown = true;
																		}
																		else
																		{
																			closed = doorMap.isBlocked(cellX, cellY);
																			fromRight = false;
																			fromUp = false;
																			fromDown = false;
																		}
																	}
																}
																fromLeft = false;
															}
															// A closed piece is straight unless the deciding
															// neighbour was up or left. An open one is straight
															// unless it was right or down.
															boolean straight = closed ? !fromUp && !fromLeft : !fromRight && !fromDown;
															this.view.drawSpriteFlipped(screenX, floorY, straight ? 11291 : 11290, closed);
														}
														else
														{
															boolean closed = doorMap.isBlocked(cellX, cellY);
															this.view.drawSpriteFlipped(screenX, floorY, 11284, closed);
														}
													}
													int decorType = cell.getDecorType();
													if (decorType != 0)
													{
														int decorIcon;
														// The biome flags are checked sunny, then snowy,
														// then moonlit, so sunny wins when several are set.
														if (decorType == 96)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11287;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3098;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18987;
															}
															else
															{
																decorIcon = 10;
															}
														}
														else if (decorType == 64)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11286;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3097;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18986;
															}
															else
															{
																decorIcon = 9;
															}
														}
														else if (occupant != null && occupant.sprite.kind == 30)
														{
															CellBiome decorBiome = this.game.biome;
															if (decorBiome.sunny)
															{
																decorIcon = 11285;
															}
															else if (decorBiome.snowy)
															{
																decorIcon = 3096;
															}
															else if (decorBiome.moonlit)
															{
																decorIcon = 18985;
															}
															else
															{
																decorIcon = 8;
															}
														}
														else
														{
															decorIcon = -1;
														}
														if (decorIcon != -1)
														{
															this.view.drawSprite(decorIcon, screenX, floorY);
														}
													}
												}
												else if (kind == 4)
												{
													byte data = cell.data;
													// Data 2 draws nothing, data 1 uses the parity
													// checkerboard, and other values index itemRefsB.
													if (data != 2)
													{
														if (data == 1)
														{
															this.view.drawSprite((cellY & 1) == 0 ? (cellX & 1) == 0 ? 1041 : 1040
																	: (cellX & 1) == 0 ? 1043 : 1042, screenX, floorY);
														}
														else
														{
															ItemRef itemRef = GameData.itemRefsB[data];
															DungameView itemView = this.view;
															int iconRes = itemRef.iconRes;
															if (itemRef.mirrored)
															{
																itemView.drawSpriteFlipped(screenX, floorY, iconRes, isFlipped(tileIndex));
															}
															else
															{
																itemView.drawSprite(iconRes, screenX, floorY);
															}
														}
													}
												}
												else if (kind == 3 && MathUtil.isEither(cell.data & 7, 2, 3)
														|| cell.kind == 5 && MathUtil.isEither(cell.data & 0xf, 1, 2))
												{
													this.view.drawSpriteFlipped(screenX, floorY, 3081, isFlipped(tileIndex));
												}
												else
												{
													byte cellKind = cell.kind;
													if (cellKind == 3 && (cell.data & 0x18) == 8
															|| cellKind == 5 && MathUtil.isEither(cell.data & 0xf, 4, 5))
													{
														DungameView floorView = this.view;
														float floorFx = screenX;
														float floorFy = floorY;
														floorView.drawSpriteFlipped(floorFx, floorFy, 11264, isFlipped(tileIndex));
														if (cell.matchesMask(5, 15, 5))
														{
															boolean open;
															if (cellX != 0)
															{
																Cell[] row = this.cells;
																if (row[tileIndex - 1].kind != 0 && cellX != this.width - 1)
																{
																	open = row[tileIndex + 1].kind == 0;
																}
																else
																{
																	open = true;
																}
															}
															else
															{
																open = true;
															}
															this.view.drawSpriteFlipped(floorFx, floorFy, 11284, open);
														}
													}
													else if (frame.mainId != -1)
													{
														visibleWall:
														{
															// For kind 2 or the checked bits, the floor sprite
															// is kept when the left, lower and lower-left cells
															// are all lit. It is also kept when a lit left or
															// lower neighbour is of kind 7, 8 or 9. Otherwise it
															// is skipped, and on the bottom row it is skipped
															// unless the left test passed.
															if (cell.kind == 2 || cell.hasBits(3, 5))
															{
																if (cellX != 0 && cellY != this.height - 1)
																{
																	byte[] levels = this.levelData;
																	if (levels[tileIndex - 1] > 0)
																	{
																		int below = this.width + tileIndex;
																		if (levels[below] > 0)
																		{
																			below--;
																			if (levels[below] > 0)
																			{
																				break visibleWall;
																			}
																		}
																	}
																}
																if (cellX > 0)
																{
																	int leftIndex = tileIndex - 1;
																	if (this.levelData[leftIndex] > 0 && MathUtil.isOneOfThree(this.cells[leftIndex].kind, 7, 8, 9))
																	{
																		break visibleWall;
																	}
																}
																if (cellY >= this.height - 1)
																{
																	break floorDone;
																}
																int belowIndex = this.width + tileIndex;
																if (this.levelData[belowIndex] <= 0 || !MathUtil.isOneOfThree(this.cells[belowIndex].kind, 7, 8, 9))
																{
																	break floorDone;
																}
															}
														}
														boolean flip = frame.flip;
														DungameView wallView = this.view;
														int mainId = frame.mainId;
														if (flip)
														{
															wallView.drawSpriteFlipped(screenX, floorY, mainId, isFlipped(tileIndex));
														}
														else
														{
															wallView.drawSprite(mainId, screenX, floorY);
														}
													}
												}
											}
											TileMap markerMap = this.game;
											if (markerMap.exitPoints != null)
											{
												int markerIndex = 0;
												while (true)
												{
													markerMap = this.game;
													Util.Point[] points = markerMap.exitPoints;
													if (markerIndex >= points.length)
													{
														break;
													}
													Util.Point point = points[markerIndex];
													if (point != null && point.x == cellX && point.y == cellY)
													{
														this.view.setTint(MathUtil.mixFade(currentFade, GameData.palette3[markerIndex]));
														this.view.drawSprite(14865, screenX, floorY);
														this.view.setFade(currentFade);
													}
													markerIndex++;
												}
											}
											if (checkPending)
											{
												byte[] seen = occupancy;
												if (seen != null)
												{
													Util.Point heroCell = markerMap.player.position;
													int heroX = heroCell.x;
													int radius = lightRadius;
													if (cellX >= heroX - radius && cellX <= heroX + radius)
													{
														int heroY = heroCell.y;
														// occupancy is a square (2*lightRadius+1) cells
														// wide, centred on the hero and stored row by row.
														// Example: radius 2 gives width 5, and the hero's
														// own cell is index 2 + 5*2 = 12.
														if (cellY >= heroY - radius && cellY <= heroY + radius && seen[cellX - heroX + radius
																+ (radius * 2 + 1) * (cellY - heroY + radius)] >= 1)
														{
															this.view.drawSprite(14864, screenX, floorY);
														}
													}
												}
											}
											if (occupant != null)
											{
												Sprite sprite = occupant.sprite;
												if (sprite.animated)
												{
													if (this.game.biome.gridLayout)
													{
														// On a grid layout, an occupant with flag 0x4000
														// whose tool (index in bits 7 to 13) has nothing
														// remaining is not queued here. Pass 1 draws it
														// instead, so each animated occupant is drawn in
														// exactly one pass.
														int flags = occupant.flags;
														if ((flags & 0x4000) != 0 && Game2.instance.activeTools[(flags & 0x3f80) >>> 7].remaining == 0)
														{
															continue;
														}
													}
													// Multi-tile occupants are queued only from their
													// anchor cell, so they are never queued twice.
													if (sprite.isMultiTile())
													{
														Util.Point occPos = occupant.position;
														if (occPos.x != cellX || occPos.y != cellY)
														{
															continue;
														}
													}
													queueFade(occupant, screenX, screenY, currentFade);
												}
											}
										}
										else
										{
											Occupant shown;
											// While expanding, the active unit is drawn at the
											// selected cell and hidden at its own cell.
											if (this.expanding)
											{
												int selected = selectedIndex;
												shown = activeCell;
												if (tileIndex != selected)
												{
													if (occupant == shown)
													{
														shown = null;
													}
													else
													{
														shown = occupant;
													}
												}
											}
											else
											{
												shown = occupant;
											}
											// Only linkable tile types can be threatened.
											// threatened (0 or 1) is added to sprite ids and picks
											// alternate icons.
											int threatened;
											if (tileType.linkable)
											{
												threatened = isCellThreatened(cellX, cellY) ? 1 : 0;
											}
											else
											{
												threatened = 0;
											}
											if (kind == 2)
											{
												// Neighbours off the map read as
												// GameData.viewConfig.
												Cell leftCell;
												if (cellX > 0)
												{
													leftCell = this.cells[tileIndex - 1];
												}
												else
												{
													leftCell = GameData.viewConfig;
												}
												Cell rightCell;
												if (cellX < this.width - 1)
												{
													rightCell = this.cells[tileIndex + 1];
												}
												else
												{
													rightCell = GameData.viewConfig;
												}
												Cell upCell;
												if (cellY > 0)
												{
													upCell = this.cells[tileIndex - this.width];
												}
												else
												{
													upCell = GameData.viewConfig;
												}
												Cell downCell;
												if (cellY < this.height - 1)
												{
													downCell = this.cells[this.width + tileIndex];
												}
												else
												{
													downCell = GameData.viewConfig;
												}
												boolean sideDoor = leftCell.kind == 7 || rightCell.kind == 7;
												boolean vertDoor = upCell.kind == 7 || downCell.kind == 7;
												// A neighbouring wall joins only if it is lit, or if
												// a kind-7 cell lies beside this cell on the other
												// axis.
												boolean leftWall = leftCell.isWall() && (this.levelData[tileIndex - 1] > 0 || vertDoor);
												boolean rightWall = rightCell.isWall() && (this.levelData[tileIndex + 1] > 0 || vertDoor);
												boolean upWall = upCell.isWall() && (this.levelData[tileIndex - this.width] > 0 || sideDoor);
												boolean downWall = downCell.isWall() && (this.levelData[this.width + tileIndex] > 0 || sideDoor);
												// The piece faces left when the left side joins, or
												// when only the right side joins without the lower
												// one.
												boolean facingLeft = leftWall || !downWall && rightWall;
												byte data = cell.data;
												int wallType = data & 0x1f;
												Inventory2[] decorTable = GameData.cursors;
												Inventory2 decor;
												if (wallType < decorTable.length)
												{
													decor = decorTable[wallType];
												}
												else
												{
													decor = null;
												}
												Inventory2 decorSprites;
												if (decor == null)
												{
													decorSprites = null;
												}
												else
												{
													decorSprites = (Inventory2) decor.next;
													if (decorSprites == null || (decor.mask & data) != decor.value)
													{
														decorSprites = decor;
													}
												}
												int style;
												// Bit 6 of the data moves style into a second sprite
												// range.
												if ((data & 0x40) == 64)
												{
													style = threatened + 18432;
												}
												else
												{
													style = threatened;
												}
												// cross means all four sides join. In that case only
												// the right-up and left-down corners are drawn.
												boolean rightUp = rightWall && upWall;
												boolean leftDown = leftWall && downWall;
												boolean cross = rightUp && leftDown;
												boolean rightDown = rightWall && downWall && !cross;
												boolean leftUp = leftWall && upWall && !cross;
												if (rightUp)
												{
													DungameView wallView = this.view;
													int cornerIcon;
													if (wallType == 17)
													{
														if ((cellX >= this.width - 1 || !this.cells[tileIndex + 1].matchesMask(2, 31, 9))
																&& (cellY <= 0 || !this.cells[tileIndex - this.width].matchesMask(2, 31, 9)))
														{
															cornerIcon = 526;
														}
														else
														{
															cornerIcon = 528;
														}
													}
													else
													{
														cornerIcon = 522;
													}
													wallView.drawSprite(cornerIcon + style, screenX, screenY);
												}
												if (rightDown)
												{
													this.view.drawSprite(style + 516, screenX, screenY);
												}
												if (leftUp)
												{
													this.view.drawSprite(style + 518, screenX, screenY);
												}
												if (leftDown)
												{
													this.view.drawSprite(style + 520, screenX, screenY);
												}
												if (!rightUp && !rightDown && !leftUp && !leftDown)
												{
													this.view.drawSprite((facingLeft ? 512 : 514) + style, screenX, screenY);
												}
												// Decoration shows when it is always shown or when
												// the cell in front of its face is lit: below for a
												// left face, left otherwise.
												if (decor != null && (decor.alwaysShown || (facingLeft
														? cellY < this.height - 1 && this.levelData[this.width + tileIndex] > 0
														: cellX > 0 && this.levelData[tileIndex - 1] > 0)))
												{
													if (wallType == 1)
													{
														drawAttachment(cellX, cellY, screenX, screenY, facingLeft, threatened != 0);
													}
													else if (threatened != 0)
													{
														int glowIcon = decorSprites.glowIcon;
														if (glowIcon != 0)
														{
															int glowAltIcon = decorSprites.glowAltIcon;
															DungameView decorView = this.view;
															if (glowAltIcon != 0)
															{
																if (!facingLeft)
																{
																	glowIcon = glowAltIcon;
																}
																decorView.drawSprite(glowIcon, screenX, screenY);
															}
															else
															{
																decorView.drawSpriteFlipped(screenX, screenY, glowIcon, !facingLeft);
															}
														}
													}
													else
													{
														int altIcon = decorSprites.altIcon;
														DungameView decorView = this.view;
														if (altIcon != 0)
														{
															if (facingLeft)
															{
																altIcon = decorSprites.icon;
															}
															decorView.drawSprite(altIcon, screenX, screenY);
														}
														else
														{
															decorView.drawSpriteFlipped(screenX, screenY, decorSprites.icon, !facingLeft);
														}
													}
												}
											}
											else if (kind == 3)
											{
												byte data = cell.data;
												int wallHeight = data & 7;
												boolean broken = (data & 0x20) != 0;
												boolean mirror = isMirroredAt(cellX, tileIndex);
												if (wallHeight == 3)
												{
													if (!broken)
													{
														this.view.drawSpriteScaled(screenX, screenY, 0.9F, 3103, mirror);
														queueEffect(3103, screenX, screenY, cellX, cellY, mirror, 0.9F, null);
													}
												}
												else if (wallHeight == 4)
												{
													if (!broken)
													{
														this.view.drawSpriteFlipped(screenX, screenY, 11278, mirror);
														queueEffect(11278, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
													}
												}
												else if (wallHeight == 5 && !broken)
												{
													DungameView wallView = this.view;
													float wallFx = screenX;
													float wallFy = screenY;
													wallView.drawSprite(mirror ? threatened != 0 ? 515 : 514 : threatened != 0 ? 513 : 512, wallFx, wallFy);
													if (threatened == 0)
													{
														this.view.drawSpriteFlipped(wallFx, wallFy, 560, mirror);
													}
												}
												else
												{
													Occupant player = this.game.player;
													Util.Point heroCell = player.position;
													// The hero's own cell never draws these wall pieces.
													if (cellX != heroCell.x || cellY != heroCell.y)
													{
														// faded means a non-wall-mounted occupant other than
														// the player stands here, so the wall is drawn at
														// half alpha. When the cell is also threatened, the
														// wall is not drawn at all. Alpha is set to 128 only
														// in a case where the block below sets it back to
														// 255.
														boolean faded = shown != null && !shown.sprite.wallMounted && shown != player;
														int shade = cell.data & 0x18;
														if (threatened == 0)
														{
															if (faded)
															{
																this.view.setAlpha(128);
															}
															if (wallHeight != 2)
															{
																DungameView wallView = this.view;
																if (shade == 8)
																{
																	wallView.drawSpriteFlipped(screenX, screenY, 11271, mirror);
																}
																else if (shade == 16)
																{
																	wallView.drawSprite(mirror ? 18957 : 18956, screenX, screenY);
																}
																else
																{
																	wallView.drawSprite(mirror ? 525 : 524, screenX, screenY);
																}
															}
														}
														Sprite sprite;
														int overlayIcon;
														int baseIcon;
														// Wall-mounted occupants replace the wall's icons,
														// and shade 16 uses their alternate pair when one is
														// set. An overlay of 0 means none.
														if (shown != null && (sprite = shown.sprite).wallMounted)
														{
															boolean useAlt = shade == 16 && sprite.wallAltIcon != 0;
															baseIcon = useAlt ? sprite.wallAltIcon : sprite.baseIcon;
															if (useAlt)
															{
																overlayIcon = sprite.wallAltOverlay;
															}
															else
															{
																overlayIcon = sprite.overlayIcon;
															}
															if (overlayIcon == 0)
															{
																overlayIcon = -1;
															}
														}
														else if (wallHeight == 6)
														{
															baseIcon = 19457;
															overlayIcon = -1;
														}
														else if (wallHeight == 2)
														{
															baseIcon = 6657;
															if (!broken)
															{
																overlayIcon = 6656;
															}
															else
															{
																overlayIcon = -1;
															}
														}
														else if (!broken)
														{
															baseIcon = frame.altId;
															overlayIcon = wallHeight == 1 ? shade == 16 ? 18976 : 537 : frame.secondId;
														}
														else
														{
															if (threatened != 0)
															{
																baseIcon = frame.altId;
															}
															else
															{
																baseIcon = frame.baseId;
															}
															overlayIcon = -1;
														}
														if (threatened == 0 || !faded)
														{
															boolean tinted;
															if (shade == 8)
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -1055534));
																tinted = true;
															}
															else if (wallHeight != 5)
															{
																tinted = false;
															}
															else
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -3028553));
																tinted = true;
															}
															DungameView wallView = this.view;
															float wallFx = screenX;
															float wallFy = screenY;
															wallView.drawSpriteFlipped(wallFx, wallFy, baseIcon, mirror);
															if (overlayIcon != -1)
															{
																this.view.drawSpriteFlipped(wallFx, wallFy, overlayIcon, mirror);
															}
															if (tinted)
															{
																this.view.setFade(currentFade);
															}
															if (faded)
															{
																this.view.setAlpha(255);
															}
														}
														// Broken threatened walls are not queued as effects.
														if (threatened == 0 || !broken)
														{
															queueEffect(baseIcon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
															if (overlayIcon != -1)
															{
																queueEffect(overlayIcon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
															}
														}
													}
												}
											}
											else if (kind == 7)
											{
												// Packed offsets, flip and scale of the sprite in this cell
												short packed = this.cellKinds[tileIndex];
												// The x shift, from bits 9 to 12, ranges over -7 to
												// 8. The y shift, from bits 3 to 6, ranges over -8
												// to 7 around the anchor.
												int spriteX = (packed >>> 9 & 0xf) + screenX - 7;
												int shifted = packed >>> 3;
												int baseY = (shifted & 0xf) + screenY;
												int spriteY = baseY - 8;
												boolean flip = (packed & 0x1000) != 0;
												int icon = frame.groupId;
												int variant;
												if (icon != -1)
												{
													// The low 15 bits are scaled onto 0, 1 or 2.
													// Example: 20000 * 3 >>> 15 = 1. Variant 2 keeps
													// groupId unless the cell is threatened.
													variant = (packed & 0x7fff) * 3 >>> 15;
													if (variant == 0)
													{
														if (threatened != 0)
														{
															icon = frame.altId;
														}
														else
														{
															icon = frame.baseId;
														}
													}
													else if (variant == 1)
													{
														if (threatened != 0)
														{
															icon = frame.stateB;
														}
														else
														{
															icon = frame.stateA;
														}
													}
													else if (threatened != 0)
													{
														icon = frame.stateD;
													}
													// The scale moves in steps of 0.02 from 0.9 to 1.08,
													// because (shifted & 0x7fff) * 10 >>> 15 is 0 to 9.
													this.view.drawSpriteScaled(spriteX, spriteY, ((shifted & 0x7fff) * 10 >>> 15) * 0.02F + 0.9F, icon,
															flip);
												}
												else
												{
													int plainIcon = (packed & 0x2000) != 0 ? threatened != 0 ? frame.stateB : frame.stateA
															: threatened != 0 ? frame.altId : frame.baseId;
													this.view.drawSpriteFlipped(spriteX, spriteY, plainIcon, flip);
													variant = 0;
												}
												if ((cell.data & 0x1f) == 1)
												{
													boolean leftTree = cellX > 0 && this.cells[tileIndex - 1].kind == 7;
													if (leftTree ? cellY < this.height - 1 && this.levelData[this.width + tileIndex] > 0
															: cellX > 0 && this.levelData[tileIndex - 1] > 0)
													{
														int lift;
														if (variant == 0)
														{
															lift = 0;
														}
														else
														{
															lift = -6;
														}
														// The attachment sits 23 px to the side, leftward
														// when leftTree. Variants 1 and 2 lift it: 29 px out
														// and at baseY + 6 instead of baseY + 3.
														int attachX = spriteX - (23 - lift) * (leftTree ? 1 : -1);
														drawAttachment(cellX, cellY, attachX, baseY + 3 - lift / 2, leftTree, threatened != 0);
													}
												}
											}
											else if (kind == 1)
											{
												// This draws sprite 559 when the up-right cell has a
												// tile and neither the upper nor the right cell is
												// threatened. It drops 50 px lower when that cell is
												// kind 7.
												if (cellX < this.width - 1 && cellY > 0 && this.cells[tileIndex - this.width + 1].hasTile())
												{
													boolean upThreat = isCellThreatened(cellX, cellY - 1);
													boolean rightThreat = isCellThreatened(cellX + 1, cellY);
													if (!upThreat && !rightThreat)
													{
														int drop = this.cells[tileIndex - this.width + 1].kind == 7 ? 50 : 0;
														this.view.drawSprite(559, screenX, screenY - 32 + drop);
													}
												}
												byte data = cell.data;
												// -127 is the byte 0x81, which is bit 7 set with
												// item 1. A zero altIconRes falls back to the
												// default item's.
												if (data == -127)
												{
													boolean mirror = isMirroredAt(cellX, tileIndex);
													int altIcon = GameData.itemRefsA[cell.data & 0x1f].altIconRes;
													if (altIcon == 0)
													{
														altIcon = GameData.defaultItemRef.altIconRes;
													}
													this.view.drawSpriteFlipped(screenX, screenY, altIcon, mirror);
												}
												else if ((data & ~0x60) == -116)
												{
													screenY += 5;
												}
											}
											else if (kind == 5)
											{
												int variant = cell.data & 0xf;
												if (variant == 1)
												{
													Cell[] row;
													boolean edgeA;
													boolean edgeB;
													// An empty right neighbour or the right edge gives
													// edgeA only. Failing that, an empty left neighbour
													// or the left edge gives edgeB only. Then an empty
													// lower neighbour or the bottom row gives both, and
													// otherwise neither is set.
													if (cellX != this.width - 1 && (row = this.cells)[tileIndex + 1].kind != 0)
													{
														if (cellX != 0 && row[tileIndex - 1].kind != 0)
														{
															if (cellY != this.height - 1 && row[this.width + tileIndex].kind != 0)
															{
																edgeA = false;
																edgeB = false;
															}
															else
															{
																edgeA = true;
																edgeB = true;
															}
														}
														else
														{
															edgeA = false;
															edgeB = true;
														}
													}
													else
													{
														edgeA = true;
														edgeB = false;
													}
													this.view.drawEdges(screenX, screenY, edgeA, edgeB);
												}
												else if (variant != 5)
												{
													int shiftX;
													boolean mirror;
													int overlayIcon;
													int shiftY;
													boolean tinted;
													int baseIcon;
													if (MathUtil.isEither(variant, 2, 3))
													{
														// The piece is mirrored next to a kind 1 or 10 cell
														// on either side. Variant 3 shifts 8 px left when
														// mirrored and 8 px right otherwise, plus 4 px down.
														mirror = cellX > 0 && MathUtil.isEither(this.cells[tileIndex - 1].kind, 1, 10)
																|| cellX < this.width - 1 && MathUtil.isEither(this.cells[tileIndex + 1].kind, 1, 10);
														if ((cell.data & 0x20) == 0)
														{
															overlayIcon = 6656;
														}
														else
														{
															overlayIcon = -1;
														}
														if (variant == 3)
														{
															shiftX = (mirror ? -1 : 1) * 8;
															shiftY = 4;
														}
														else
														{
															shiftX = 0;
															shiftY = 0;
														}
														tinted = false;
														baseIcon = 6657;
													}
													else
													{
														mirror = cellX > 0 && this.cells[tileIndex - 1].kind == 1;
														if (variant == 4)
														{
															this.view.setTint(MathUtil.mixFade(currentFade, -2969206));
															tinted = true;
														}
														else
														{
															tinted = false;
														}
														baseIcon = threatened == 0 && variant != 4 ? frame.baseId : frame.altId;
														shiftX = 0;
														overlayIcon = -1;
														shiftY = 0;
													}
													DungameView propView = this.view;
													int propX = shiftX + screenX;
													float propFx = propX;
													int propY = shiftY + screenY;
													float propFy = propY;
													propView.drawSpriteFlipped(propFx, propFy, baseIcon, mirror);
													if (overlayIcon != -1)
													{
														this.view.drawSpriteFlipped(propFx, propFy, overlayIcon, mirror);
													}
													if (tinted)
													{
														this.view.setFade(currentFade);
													}
													queueEffect(baseIcon, propX, propY, cellX, cellY, mirror, 1.0F, null);
													if (overlayIcon != -1)
													{
														queueEffect(overlayIcon, propX, propY, cellX, cellY, mirror, 1.0F, null);
													}
												}
											}
											else if (kind == 6)
											{
												int region = this.emptyValue;
												// Kind-6 cells of the hero's region are drawn with
												// altId. The base sprite is laid over at half alpha
												// unless the hero is within the three columns from
												// cellX rightward and the three rows from cellY
												// upward.
												if (region != 0 && this.altTileId == 0 && this.game.regions[tileIndex] == region)
												{
													DungameView regionView = this.view;
													int altId = frame.altId;
													float regionFx = screenX;
													float regionFy = screenY;
													regionView.drawSprite(altId, regionFx, regionFy);
													Util.Point heroCell = this.game.player.position;
													int heroX = heroCell.x;
													int heroY;
													if (heroX < cellX || (heroY = heroCell.y) > cellY || heroX > cellX + 2 || heroY < cellY - 2)
													{
														this.view.setAlpha(128);
														this.view.drawSprite(frame.baseId, regionFx, regionFy);
														this.view.setAlpha(255);
													}
												}
												else
												{
													this.view.drawSprite(frame.baseId, screenX, screenY);
												}
											}
											else if (MathUtil.isOneOfThree(kind, 8, 9, 10))
											{
												boolean broken = (cell.data & 0x20) != 0;
												if (!broken || !cell.matchesMask(9, 7, 1))
												{
													int icon;
													if (broken)
													{
														icon = 3080;
													}
													else if (cell.kind == 10)
													{
														icon = frame.baseId;
													}
													else if (threatened != 0)
													{
														icon = frame.altId;
													}
													else
													{
														icon = frame.baseId;
													}
													boolean mirror = isFlipped(tileIndex);
													this.view.drawSpriteFlipped(screenX, screenY, icon, mirror);
													if (!broken)
													{
														queueEffect(icon, screenX, screenY, cellX, cellY, mirror, 1.0F, null);
													}
												}
											}
											if (shown != null)
											{
												// Animated occupants were queued in pass 0. Only the
												// grid-layout case that pass 0 skipped is drawn
												// here.
												if (shown.sprite.animated)
												{
													if (!this.game.biome.gridLayout)
													{
														continue;
													}
													int flags = shown.flags;
													if ((flags & 0x4000) == 0 || Game2.instance.activeTools[(flags & 0x3f80) >>> 7].remaining != 0)
													{
														continue;
													}
												}
												if (!outerRing || !shown.isVisible())
												{
													if (shown.sprite.isMultiTile())
													{
														Util.Point occPos = shown.position;
														int occX = occPos.x;
														if (occX == cellX && occPos.y == cellY)
														{
															boolean occMirrored = shown.mirrored;
															Sprite sprite = shown.sprite;
															// A multi-tile occupant is drawn whole from its
															// anchor only when its height (the mirrored height
															// if mirrored) is at most 1. The cell above the
															// anchor draws its top part.
															if ((occMirrored ? sprite.heightMirrored : sprite.height) <= 1)
															{
																drawUnit(screenX, screenY, shown);
															}
														}
														else if (occX == cellX && occPos.y == cellY + 1)
														{
															drawTopPart(shown, currentFade);
														}
													}
													else
													{
														Sprite sprite = shown.sprite;
														// Kind 40 shows only when the cell its face looks at
														// is lit: left when mirrored, below otherwise.
														if (sprite.kind == 40)
														{
															if (shown.mirrored)
															{
																if (cellX <= 0)
																{
																	continue;
																}
																if (this.levelData[tileIndex - 1] <= 0)
																{
																	continue;
																}
															}
															else if (cellY >= this.height - 1 || this.levelData[tileIndex + this.width] <= 0)
															{
																continue;
															}
															int icon;
															if (threatened != 0)
															{
																icon = sprite.altIcon;
															}
															else
															{
																icon = sprite.baseIcon;
															}
															if (this.game.biome.moonlit)
															{
																this.view.setTint(MathUtil.mixFade(currentFade, -13691));
															}
															this.view.drawSpriteScaled(screenX, screenY, shown.sprite.scale, icon, shown.mirrored);
															if (this.game.biome.moonlit)
															{
																this.view.setFade(currentFade);
															}
															Util.Point occPos = shown.position;
															queueEffect(icon, screenX, screenY, occPos.x, occPos.y, shown.mirrored, shown.sprite.scale, shown);
														}
														else
														{
															Occupant pending = pendingTarget;
															// The pending target is drawn before the shown unit
															// while paused and after it otherwise. This decides
															// which of the two overlaps the other.
															if (pending != null && shown == (finished ? firstTarget : activeCell))
															{
																if (paused)
																{
																	queueFade(pending, screenX, screenY, currentFade);
																}
																queueFade(shown, screenX, screenY, currentFade);
																if (!paused)
																{
																	queueFade(pendingTarget, screenX, screenY, currentFade);
																}
															}
															else
															{
																queueFade(shown, screenX, screenY, currentFade);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// In pass 1 the queued units are drawn after each half-row. In pass 0 they
						// wait until the whole floor layer and the cursor are drawn, so they sit
						// above every floor.
						if (pass == 1 && fadeUsed > 0)
						{
							for (int queuedIndex = 0; queuedIndex < fadeUsed; queuedIndex++)
							{
								QueuedEffect effect = (QueuedEffect) queued.get(queuedIndex);
								int effectFade = effect.fade;
								if (currentFade != effectFade)
								{
									DungameView effectFadeView = this.view;
									currentFade = effectFade;
									effectFadeView.setFade(effectFade);
								}
								Occupant effectOwner = effect.occupant;
								drawUnit(effect.x, effect.y, effectOwner);
							}
							fadeUsed = 0;
						}
					}
					diag++;
				}
				if (pass == 0)
				{
					// The cursor is drawn here at alpha 210 beneath the units, and again at alpha
					// 128 over everything after both passes.
					if (cursorVisible)
					{
						Util.Point cursor = this.cursorPoint;
						if (cursor != null)
						{
							toIsoCoords(cursor.x, cursor.y, drawPos, true);
							this.view.setAlpha(210);
							this.view.drawSprite(14851, drawPos.x, drawPos.y + 28);
							this.view.setAlpha(255);
						}
					}
					if (fadeUsed > 0)
					{
						for (int queuedIndex = 0; queuedIndex < fadeUsed; queuedIndex++)
						{
							QueuedEffect effect = (QueuedEffect) queued.get(queuedIndex);
							int effectFade = effect.fade;
							if (currentFade != effectFade)
							{
								DungameView effectFadeView = this.view;
								currentFade = effectFade;
								effectFadeView.setFade(effectFade);
							}
							Occupant effectOwner = effect.occupant;
							drawUnit(effect.x, effect.y, effectOwner);
						}
						fadeUsed = 0;
					}
				}
				pass++;
			}

			// Markers still deferred after the last diagonal are dropped.
			ghostUsed = 0;
			DungameView resetView = this.view;
			currentFade = 255;
			resetView.setFade(255);
			if (cursorVisible)
			{
				Util.Point cursor = this.cursorPoint;
				if (cursor != null)
				{
					toIsoCoords(cursor.x, cursor.y, drawPos, true);
					this.view.setAlpha(128);
					this.view.drawSprite(14851, drawPos.x, drawPos.y + 28);
					this.view.setAlpha(255);
				}
			}

			// Projectile or strike animation of the current attack
			strikeDone:
			{
				if (flashing)
				{
					float progress = this.alphaLevel;
					TileMap attackMap = this.game;
					// exitMapY 2 plays the strike backwards.
					if (attackMap.exitMapY == 2)
					{
						progress = 1.0F - progress;
					}
					boolean thrown = MathUtil.isOneOfSix(attackMap.exitMapX, 7, 8, 24, 10, 12, 20);
					float arc = 0.2F;
					if (thrown)
					{
						TileMap scriptMap = this.game;
						ScriptData script = scriptMap.scriptData;
						if (script != null && script.extraCategory != 4)
						{
							boolean boomerang = script.itemId == 205;
							int attackKind = scriptMap.exitMapX;
							if (attackKind == 7)
							{
								arc = 0.15F;
							}
							float spin = animTicks / 120.0F;
							int deltaX = strikeDeltaX;
							boolean reversed = deltaX < 0;
							// Thrown items spin 90 degrees per 120 animTicks. Boomerangs turn a
							// fixed 25 degrees, or 5 when deltaX is zero. The turn is mirrored
							// when moving left.
							float spinTotal = (boomerang ? deltaX == 0 ? 5 : 25 : spin * 90.0F) * (reversed ? -1.0F : 1.0F);
							float baseAngle;
							if (boomerang)
							{
								int deltaY = strikeDeltaY;
								if (deltaX == 0)
								{
									if (deltaY < 0)
									{
										baseAngle = 45.0F;
									}
									else
									{
										baseAngle = -135.0F;
									}
								}
								else
								{
									// The boomerang's start angle follows its flight direction:
									// asin of dy over the distance, in degrees, offset by -55.
									// Example: dx 3 and dy 4 give asin(0.8) ≈ 53.1, so the angle
									// is about -108.1.
									baseAngle = -55.0F - (float) (Math.asin(deltaY / Math.sqrt(deltaY * deltaY + deltaX * deltaX)) * 180.0
											/ 3.141592653589793);
								}
							}
							else if (attackKind == 10)
							{
								baseAngle = 0.0F;
							}
							else
							{
								baseAngle = 90.0F;
							}
							float startAngle = -spinTotal + (!reversed ? -baseAngle : baseAngle);
							float startX = strikeStartX;
							int moveX = strikeDeltaX;
							float flyX = moveX * progress + startX;
							float startY = strikeStartY;
							float lineY = strikeDeltaY * progress + startY;
							float arcHeight = -Math.abs(moveX);
							float arcT = progress * 2.0F - 1.0F;
							// This is a parabolic hop. arcT runs from -1 to 1, so the lift peaks
							// at progress 0.5 with height |deltaX| * arc. Example: deltaX 100 and
							// arc 0.2 lift the icon 20 px at the midpoint.
							float flyY = (1.0F - arcT * arcT) * arcHeight * arc + lineY;
							float flyAngle = progress * spinTotal + startAngle;
							TileMap iconMap = this.game;
							ScriptData iconScript = iconMap.scriptData;
							int flySize = iconScript.itemId == 208 ? 22 : defaultSize;
							int scriptIcon = iconScript.sortOrder;
							int flyIcon = iconMap.exitMapX == 10 && iconMap.isDirty ? com.mimeno.jcross.R.drawable.itm_mech_spider_gold : scriptIcon;
							float flySizeF;
							this.view.drawRotatedFlipped(flyIcon, flyX, flyY, flySizeF = flySize, flySizeF, flyAngle, reversed);
							break strikeDone;
						}
					}
					TileMap kindMap = this.game;
					int attackKind = kindMap.exitMapX;
					Util.Point direction = strikeDirection;
					if (attackKind == 8)
					{
						int dirX = direction.x;
						float tilt = dirX < 0 ? 60.0F : direction.y > 0 ? -60.0F : 0.0F;
						float turn = animTicks / 120.0F * 30.0F * (dirX >= 0 && direction.y >= 0 ? 1 : -1);
						float startX = strikeStartX;
						float flameX = strikeDeltaX * progress + startX;
						float startY = strikeStartY;
						float flameY = strikeDeltaY * progress + startY;
						// Flames grow from 28 to 49 px and spread in a 3x3 pattern. At full
						// progress they are 64 px apart across and 32 px apart down.
						float flameSize = (0.75F * progress + 1.0F) * 28.0F;
						this.view.setAlpha(180);
						for (int row = -1; row <= 1; row++)
						{
							for (int col = -1; col <= 1; col++)
							{
								this.view.drawRotated(com.mimeno.jcross.R.drawable.part_flame_torch, col * 64 * progress + flameX,
										row * 32 * progress + flameY, flameSize, flameSize, progress * turn + (row * 80 + tilt + col * 50));
							}
						}
						this.view.setAlpha(255);
					}
					else
					{
						boolean torch = attackKind == 7;
						Actor anchor;
						boolean greenFlame = torch && (anchor = kindMap.anchorCritter) != null && anchor.getPlayer().hasPerk(512);
						TileMap styleMap = this.game;
						int currentKind = styleMap.exitMapX;
						boolean magic;
						if (currentKind != 6)
						{
							MapInfo mapInfo = styleMap.mapInfo;
							magic = mapInfo != null && mapInfo.id == 20002;
						}
						else
						{
							magic = true;
						}
						boolean straight = magic || currentKind == 2 || currentKind == 11;
						MapInfo circleInfo = styleMap.mapInfo;
						boolean circling = circleInfo != null && circleInfo.id == 20003;
						int dirX = direction.x;
						boolean flipX = dirX < 0 || direction.y < 0;
						int dirY = direction.y;
						boolean flipY = dirY < 0 || dirX > 0;
						float tilt;
						if (straight)
						{
							tilt = 0.0F;
						}
						else if (circling)
						{
							tilt = -10.0F;
						}
						else
						{
							tilt = dirX < 0 ? 60 : dirY > 0 ? -60 : 0;
						}
						float turn;
						if (straight)
						{
							turn = 0.0F;
						}
						else if (circling)
						{
							turn = 30.0F;
						}
						else
						{
							turn = 60 * (dirX >= 0 && dirY >= 0 ? 1 : -1);
						}
						if (torch)
						{
							arc = 0.07F;
						}
						// This draws a trail of faint copies every 0.1 of progress, plus the
						// current one at full alpha. Example: progress 0.35 gives three draws, at
						// 0, 0.1 and 0.35.
						int steps = Math.max((int) (progress / 0.1F), 1);
						if (!torch)
						{
							DungameView tintView = this.view;
							TileMap tintMap = this.game;
							int tintKind = tintMap.exitMapX;
							tintView.setTint(tintKind == 2 ? -9073688
									: tintKind == 11 ? -6250360 : !magic && tintMap.mapInfo == null ? -4210188 : -31454);
						}
						for (int strike = 0; strike < steps; strike++)
						{
							boolean last = strike == steps - 1;
							float stepProgress;
							if (last)
							{
								stepProgress = progress;
							}
							else
							{
								stepProgress = strike * 0.1F;
							}
							float startX = strikeStartX;
							float startY = strikeStartY;
							float strikeY;
							float angle;
							float strikeX;
							if (circling)
							{
								// The strike circles round its start point by rotating the delta
								// vector by angle degrees.
								angle = stepProgress * turn + tilt;
								double radians = (float) (angle * 3.141592653589793 / 180.0);
								float sin = (float) Math.sin(radians);
								float cos = (float) Math.cos(radians);
								float offsetX = strikeDeltaX;
								float offsetY = strikeDeltaY;
								strikeX = offsetX * cos - offsetY * sin + startX;
								strikeY = offsetY * cos + offsetX * sin + startY;
							}
							else
							{
								int moveX = strikeDeltaX;
								strikeX = moveX * stepProgress + startX;
								strikeY = strikeDeltaY * stepProgress + startY;
								if (!straight)
								{
									float arcHeight = -Math.abs(moveX);
									float arcT = stepProgress * 2.0F - 1.0F;
									strikeY = (1.0F - arcT * arcT) * arcHeight * arc + strikeY;
									angle = stepProgress * turn + tilt;
								}
								else
								{
									angle = tilt;
								}
							}
							int alpha = last ? 255 : 50;
							this.view.setAlpha(alpha);
							DungameView strikeView = this.view;
							if (torch)
							{
								strikeView.drawRotated(greenFlame ? com.mimeno.jcross.R.drawable.part_flame_green
										: com.mimeno.jcross.R.drawable.part_flame_torch, strikeX, strikeY, 28.0F, 28.0F, angle);
							}
							else
							{
								strikeView.drawStrike(straight ? com.mimeno.jcross.R.drawable.strike_mp
										: com.mimeno.jcross.R.drawable.strike, strikeX, strikeY, angle, flipX, flipY);
							}
						}
						if (!torch)
						{
							this.view.setTint(-1);
						}
					}
				}
			}

			DungameView effectView = this.view;
			float offsetLeft = -scrollX;
			float offsetUp = -scrollY;
			animator2.draw(effectView, offsetLeft, offsetUp);

			// Status icons above units
			for (int labelIndex = 0; labelIndex < labelCount; labelIndex++)
			{
				OverlayItem label = (OverlayItem) labels.get(labelIndex);
				Occupant owner = label.owner;
				Sprite ownerSprite = owner.spriteFor(this.game);
				DungameView measureView = this.view;
				int spriteIcon = ownerSprite.baseIcon;
				float spriteScale = ownerSprite.scale;
				Util.Point position = endPoint;
				measureView.measureSprite(spriteIcon, spriteScale, position);
				int labelX = label.x;
				int iconX = labelX - 18;
				// Labels stack 37 px per row above the top of the owner's sprite.
				int iconY = label.y - position.y - 44 - label.row * 37;
				int overlayKind = Kinds.classify(label.type);
				int countOffset = 36;
				switch (overlayKind)
				{
					case 0:
						drawPiece(label.value, 0, iconX, iconY, 36, owner);
						break;
					case 1:
					{
						int value = label.value;
						iconY -= 3;
						drawPiece(value, 0, labelX - 21, iconY, 42, owner);
						break;
					}
					case 2:
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						drawPiece(label.value, 0, position.x - 9, position.y - 14, 54, owner);
						break;
					case 3:
					{
						Actor unit = (Actor) owner;
						int effectCount = unit.hasFlag(1) ? 1 : 0;
						if (unit.hasFlag(518))
						{
							effectCount++;
						}
						if (unit.hasFlag(256))
						{
							effectCount++;
						}
						// This centres a row of icons: each icon past the first moves the start 18
						// px left. Example: three icons start 36 px left.
						if (effectCount > 1)
						{
							effectCount--;
							iconX -= effectCount * 36 / 2;
						}
						if (unit.hasFlag(1))
						{
							drawPiece(com.mimeno.jcross.R.drawable.itm_berserker_fx, 1, iconX, iconY, 36, owner);
							iconX += 36;
						}
						if (unit.hasFlag(4))
						{
							// When flag 514 is also set, the mini icon sits 12 px lower and shares
							// its slot with the next icon.
							if (unit.hasFlag(514))
							{
								drawPiece(com.mimeno.jcross.R.drawable.itm_defense_mini, 4, iconX, iconY + 12, 36, owner);
							}
							else
							{
								drawPiece(com.mimeno.jcross.R.drawable.itm_defense_mini, 4, iconX, iconY, 36, owner);
								iconX += 36;
							}
						}
						if (unit.hasFlag(514))
						{
							drawPiece(com.mimeno.jcross.R.drawable.itm_defense, 2, iconX, iconY, 36, owner);
							iconX += 36;
						}
						if (unit.hasFlag(256))
						{
							drawPiece(com.mimeno.jcross.R.drawable.buff_pizza, 256, iconX, iconY, 36, owner);
						}
						break;
					}
					case 4:
					{
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						boolean isVisible = owner.isVisible();
						boolean alive = isVisible && ((Actor) owner).isAlive();
						if (!alive)
						{
							DungameView mpView = this.view;
							Actor unit;
							int mpDrawable;
							if (isVisible && (unit = (Actor) owner).getPlayer().isBoss)
							{
								mpDrawable = unit.getPlayer().invincible && !unit.hasFlag(16384)
										? com.mimeno.jcross.R.drawable.itm_mp_boss_invincible
										: com.mimeno.jcross.R.drawable.itm_mp_boss;
							}
							else
							{
								mpDrawable = com.mimeno.jcross.R.drawable.itm_mp_on;
							}
							mpView.drawScaled(mpDrawable, position.x, position.y, 36.0F, 36.0F);
						}
						if (owner.showCount)
						{
							int itemCount = owner.countFor(this.game.inventory);
							if (itemCount > 0)
							{
								this.view.setTextColor(-13590796);
								DungameView textView = this.view;
								String countText = String.valueOf(itemCount);
								float textX = position.x + 18;
								int textY = position.y - 6;
								// The count sits beside the drawn icon, or 36 px lower when no
								// icon was drawn.
								if (!alive)
								{
									countOffset = 0;
								}
								textView.drawText(countText, textX, textY + countOffset, true);
							}
						}
						break;
					}
					case 5:
						position.x = iconX;
						position.y = iconY;
						applyTileOffset(owner, position);
						this.view.drawScaled(com.mimeno.jcross.R.drawable.itm_ep_on, position.x, position.y, 36.0F, 36.0F);
						this.view.setTextColor(-10641);
						this.view.drawText(String.valueOf(label.value), position.x + 18, position.y - 6, true);
						break;
					case 6:
						this.view.drawScaled(label.value, iconX, iconY, 38.0F, 38.0F);
						break;
					case 7:
					{
						Actor unit = (Actor) owner;
						this.view.setTint(GameData.palette[stateOf(unit).colorIndex]);
						int iconRes = unit.hasFlag(2048)
								? unit.stacks > 0 ? com.mimeno.jcross.R.drawable.itm_kitsune_mask4
								: com.mimeno.jcross.R.drawable.itm_kitsune_mask3
								: isHalfFilled(unit) ? com.mimeno.jcross.R.drawable.itm_kitsune_mask2
								: com.mimeno.jcross.R.drawable.itm_kitsune_mask1;
						iconY -= 3;
						drawPiece(iconRes, 2048, labelX - 21, iconY, 42, owner);
						this.view.setTint(-1);
						break;
					}
					case 8:
						this.view.drawPulsing(com.mimeno.jcross.R.drawable.itm_torch, 0, iconX, iconY, 36.0F, 36.0F, label.value / 100.0F, 0.06F,
								0.06F, 0, 0.0F);
						break;
					default:
						break;
				}
			}

			CellBiome biome = this.game.biome;
			if (biome.snowy || biome.sunny || biome.moonlit)
			{
				this.view.setTint(-2145378272);
			}
			int viewHeight = this.attempts;
			int viewWidth = this.actionBudget;
			DungameView fadeOverlay = this.view;
			// In portrait the fade is drawn rotated 90 degrees, with width and height swapped, so
			// it still covers the view.
			if (viewHeight > viewWidth)
			{
				float halfWidth = viewWidth / 2.0F;
				float halfHeight;
				fadeOverlay.drawRotated(com.mimeno.jcross.R.drawable.dng_fade, halfWidth, halfHeight = viewHeight / 2.0F, halfHeight, halfWidth, 90.0F);
			}
			else
			{
				fadeOverlay.drawScaled(com.mimeno.jcross.R.drawable.dng_fade, 0.0F, 0.0F, viewWidth, viewHeight);
			}
			CellBiome biomeAfter = this.game.biome;
			if (biomeAfter.snowy || biomeAfter.sunny || biomeAfter.moonlit)
			{
				this.view.setTint(-1);
			}
			this.expanding = false;

			// Floating icons and numbers
			ArrayList particles = activeParticles;
			int particleCount = particles.size();
			int particleIndex = 0;
			while (particleIndex < particleCount)
			{
				Object item = particles.get(particleIndex);
				particleIndex++;
				TimedEffect effect = (TimedEffect) item;
				// When the target is gone, the effect stays at its last stored cell.
				Occupant target = (Occupant) effect.target.get();
				if (target != null)
				{
					Util.Point targetPos = target.position;
					effect.x = targetPos.x;
					effect.y = targetPos.y;
				}
				toIsoCoords(effect.x, effect.y, drawPos, true);
				if (target != null && target == activeCell)
				{
					// The active unit's floater follows its display offset during a move.
					computeDisplayPos(moveCount, focusOffsetY, drawPos, true);
				}
				// Age 1.0 equals 800 elapsed units. The floater rises 80 px per unit of age and
				// fades over the last 0.4 of age. Example: age 0.8 gives alpha 127.
				float age = effect.elapsed / 800.0F;
				float effectX = drawPos.x + effect.offsetX;
				float effectY = drawPos.y + effect.offsetY - 80.0F * age;
				if (effect.icon != 0)
				{
					int alpha;
					if (age > 0.6F)
					{
						alpha = MathUtil.clamp((int) ((1.0F - (age - 0.6F) / 0.4F) * 255.0F), 0, 255);
						this.view.setAlpha(alpha);
					}
					else
					{
						alpha = 255;
					}
					this.view.drawScaled(effect.icon, effectX - 25.0F, effectY, 50.0F, 50.0F);
					if (alpha != 255)
					{
						this.view.setAlpha(255);
					}
				}
				// A negative amount draws no number.
				if (effect.amount >= 0)
				{
					this.view.setTextColor(effect.color);
					this.view.drawText(String.valueOf(effect.amount), effectX, effectY, true);
				}
			}
			return;
		}
	}

	/**
	 * Sets the actor's timer to 4 and shows the blindness icon over it.
	 */
	public final void applyBlindness(Actor actor)
	{
		TileMap map = this.game;
		// This runs before the timer is overwritten. leaderTurn is cleared only when the map is
		// hidden, this actor is the first critter, and its timer had run out.
		if (map.hidden && !map.critters.isEmpty() && this.game.critters.get(0) == actor && actor.timer <= 0)
		{
			this.game.leaderTurn = false;
		}
		actor.timer = 4;
		addIcon(com.mimeno.jcross.R.drawable.itm_blindness_fx, 0, actor);
	}
}
