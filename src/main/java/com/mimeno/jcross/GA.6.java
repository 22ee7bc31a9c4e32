/*
 * Handles one hint request, paid by a free hint, the EXTRA_HINTS stock or an inventory item, and
 * edits the shared gameState2 grid in place before telling boardView what to show. giveHint first
 * sorts an item into a kind and checks that it may be used. It then looks for wrong cells in two
 * scans and can loop again for the boomerang. If nothing is wrong it shows the check dialog, or
 * runs the single-cell repair for item 16, or asks HintFinder for a deduced hint. Random and
 * row-major fallbacks come last. Only a request that ends with done set spends its cost.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import java.util.ArrayList;
import unnamed.BoardAnimator;
import unnamed.Item2;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.BaseGame;
import unnamed.BaseActivity;
import unnamed.CellBounds;
import unnamed.GridLine;
import unnamed.Cell;
import unnamed.DismissListener2;
import unnamed.Grid;
import unnamed.UserResourceEntry;
import unnamed.ToolsMenuClickListener;
import unnamed.HintStrategy;
import unnamed.DispatchRunnable;
import unnamed.CellState;
import unnamed.BoardState;
import unnamed.HintResult;
import unnamed.HintFinder;

public class GA extends BaseActivity {

	public static final int[] hintDelays = {310, 110, 120};

	/**
	 * Line index of the most recent arrow hint; it is written together with arrowLineOrientation
	 * when arrows are queued.
	 */
	public int arrowLineIndex;
	public boolean lockAllowed;
	public BoardAnimator boardView;
	public boolean dirty2;
	public boolean bonusDisabled;
	public ToolbarItem pencilItem;
	public LinearLayout bottomBar;
	public ToolbarItem hintItem;
	public BaseGame game;
	public boolean compactLayout;
	public Toolbar leftToolbar;
	public ToolbarItem checkItem;
	public boolean isNightMode;
	public Toolbar bottomToolbar;
	public ToolbarItem clearItem;
	public int[] cellColors;
	public int arrowAnimCount;
	public int changeCount;
	public boolean hintsEnabled;
	public int hintCount;
	public Toolbar centerToolbar;
	public int freeHintScore;
	public int cursorX;
	public float effectTime;
	public int itemHintScore;
	public Toolbar rightToolbar;
	public ToolbarItem colorItem;
	public float fontScale;
	public float hintAlpha;
	public float effectProgress;
	public ToolbarItem colorItem2;
	public boolean answerRevealed;
	public int zoomLevel;
	public ToolbarItem clearItem2;
	public long elapsedTime;
	public float effectDuration;
	public int effectFrame;
	/**
	 * Bitmask that giveHint only ORs into, recording which kinds of help were used; some bits are
	 * added only when a use counter hits an exact value.
	 */
	public int flagBits;
	public int effectDelay;
	public boolean superItemUsed;
	public int massHintUses;
	/**
	 * Counts uses of items that fall into the general flag branch; bit 0x200 is added only on the
	 * 40th use, never before or after.
	 */
	public int colorIndexC;
	public boolean canFill;
	/**
	 * Counts uses of item 111; bit 0x800000 is set only when this reaches exactly 40.
	 */
	public int colorIndexD;
	public boolean premiumItemUsed;
	public float animStart;
	public TextView textView;
	public boolean needsRedraw;
	public boolean busy3;
	public float animDuration;
	public int cursorY;
	public boolean animating;
	public HintStrategy gameState3;
	public int alphaValue = 255;
	/**
	 * Board model read and changed by every hint path; cells sit row-major, so cell (x, y) is
	 * cells[y * width + x].
	 */
	public final Grid gameState2 = new Grid();
	public int currentMode = 1;
	public long startTime = 0L;
	public int clickIndex = 0;
	public int activeIndex = 0;
	public boolean hasHint = false;
	/**
	 * Stays -1 until an arrow hint is queued, then holds the HintResult orientation of that line.
	 */
	public int arrowLineOrientation = -1;

	/**
	 * Does nothing while animating or busy3 is set. A null slot means an ordinary hint, taken
	 * first from hintCount and then from EXTRA_HINTS. showCheckDialog asks for the "all correct"
	 * dialog when the scans find no mistake; the boomerang always shows it.
	 */
	public final void giveHint(Item2 slot, boolean showCheckDialog) {
		if (!this.animating && !busy3) {
			// Runs before any check can return, so a refused request still clears the selection.
			clearSelection(true);
			boolean fromItem = slot != null;
			Grid grid = this.gameState2;
			boolean lineHint = false;
			boolean arrowsItem = false;
			boolean boomerang = false;
			boolean massHint = false;
			boolean freeHint = false;
			// False means the final onBoardChanged call is skipped. This holds for item 12 and for
			// arrow hints whose board change is deferred.
			boolean updateAfter = true;
			int massHintTotal = 0;
			int massHintRemaining = 0;
			int extraHints = 0;
			if (fromItem) {
				int itemId = slot.itemId;
				if (itemId == 12) {
					lineHint = true;
					updateAfter = false;
				} else if (itemId == 15) {
					arrowsItem = true;
				} else if (itemId == 17) {
					boomerang = true;
				} else if (CommonUtils.equalsAny(itemId, 19, 126, 248, 18, 283, 131, 48, 112, 99)) {
					// The six items in this list share superItemUsed, so once any of them has been
					// spent, all six are refused; canUseItem can also veto every item in the wider
					// list.
					if (superItemUsed && CommonUtils.equalsAny6(slot.itemId, 18, 283, 131, 48, 112, 99) || !canUseItem(slot)) {
						return;
					}
					int percent = slot.percent;
					if (percent <= 0) {
						return;
					}
					// Mass hints reveal a share of the cells that are filled in the solution
					int filledCount = 0;
					for (CellState cell : grid.cells) {
						if (cell.solution != 0) {
							filledCount++;
						}
					}
					// Rounds percent of the filled cells upward. For percent 30 and 17 filled
					// cells, (510 - 1) / 100 + 1 = 6, which clamp keeps within 1..17.
					massHintRemaining = CommonUtils.clamp((percent * filledCount - 1) / 100 + 1, 1, filledCount);
					massHintTotal = massHintRemaining;
					massHint = true;
				}
				// Items 16 and 111 pass without a kind flag and are handled by the later stages.
				// Any other unknown id, or a limited item missing from the inventory, ends the
				// request before anything changes.
				if (!lineHint && !arrowsItem && !boomerang && !massHint && itemId != 16 && itemId != 111
						|| (!isItemUnlimited(itemId) && !BoardState.instance.inventory.hasItem(itemId))) {
					return;
				}
				// Each branch saves the old bits before ORing, so the value on the milestone use
				// contains both the base bit and the extra bit, for example 0x400 | 0x800 = 0xc00
				// on the fifth use.
				if (itemId != 19 && itemId != 126 && itemId != 248) {
					if (CommonUtils.equalsAny6(itemId, 18, 283, 131, 48, 112, 99)) {
						this.flagBits |= 0x1000;
					} else if (itemId == 111) {
						if (++colorIndexD == 40) {
							this.flagBits |= 0x800000;
						}
					} else {
						int bits = this.flagBits;
						this.flagBits = bits | 0x100;
						if (++colorIndexC == 40) {
							this.flagBits = bits | 0x300;
						}
					}
				} else {
					int bits = this.flagBits;
					this.flagBits = bits | 0x400;
					if (++massHintUses == 5) {
						this.flagBits = bits | 0xc00;
					}
				}
			} else {
				// EXTRA_HINTS is read only when no free hint is left; its amount stays in
				// extraHints so the end of the method can store the decremented count.
				if (this.hintCount <= 0) {
					extraHints = UApp.instance.getItem("EXTRA_HINTS").getAmount();
					if (extraHints <= 0) {
						return;
					}
				} else {
					freeHint = true;
				}
			}
			// Handed to applyCellAction on the scans; whatever it holds afterwards is highlighted
			// as the boomerang's result.
			ArrayList<Util.Point> boomerangCells = boomerang ? new ArrayList<>() : null;
			int fixedCount = 0;
			// Only the boomerang's continue runs this loop a second time; every other path ends in
			// a return.
			while (true) {
				boolean done = false;
				firstPass:
				for (int y = 0; y < grid.height; y++) {
					for (int x = 0; x < grid.width; x++) {
						CellState cell = grid.getCell(x, y);
						if (!cell.isNonPositive() && cell.value != cell.solution) {
							if (arrowsItem) {
								UApp.showToast(com.mimeno.jcross.R.string.itm_arrows_no_target, UApp.instance, false);
								return;
							}
							// With lineHint or massHint set, applyCellAction gets false for the
							// matching flag.
							applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, boomerangCells);
							if (massHint) {
								massHintRemaining -= 2;
								if (massHintRemaining > 0) {
									continue;
								}
							}
							done = true;
							break firstPass;
						}
					}
				}
				if (!done) {
					secondPass:
					for (int y = 0; y < grid.height; y++) {
						for (int x = 0; x < grid.width; x++) {
							CellState cell = grid.getCell(x, y);
							if (cell.value == 0 && cell.solution != 0) {
								if (arrowsItem) {
									UApp.showToast(com.mimeno.jcross.R.string.itm_arrows_no_target, UApp.instance, false);
									return;
								}
								applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, boomerangCells);
								if (massHint) {
									massHintRemaining -= 2;
									if (massHintRemaining > 0) {
										continue;
									}
								}
								done = true;
								break secondPass;
							}
						}
					}
				}
				// The boomerang may fix up to three more mistakes, each with a coin flip
				if (boomerang && done && fixedCount < 3 && UApp.instance.random.nextInt(100) >= 50) {
					fixedCount++;
					continue;
				}
				// When nothing was wrong the redraw happens here, because the dialog below returns
				// before the normal refresh.
				if (boomerang && boomerangCells != null && boomerangCells.size() > 0) {
					CellBounds[] bounds = new CellBounds[boomerangCells.size()];
					for (int k = 0; k < boomerangCells.size(); k++) {
						Util.Point point = boomerangCells.get(k);
						bounds[k] = new CellBounds(point.x, point.y, 1, 1);
					}
					boardView.clearHighlights();
					boardView.highlightCells(bounds, true, true, false, false);
					if (!done) {
						needsRedraw = true;
						onBoardChanged(false);
						boardView.refresh();
					}
				}
				// Nothing is spent on this path. The boomerang text is set to VISIBLE (0) or GONE
				// (8), and the message gives the number of extra fixes when there were any.
				if (!done && (showCheckDialog || boomerang)) {
					View view = ((LayoutInflater) getSystemService("layout_inflater"))
							.inflate(com.mimeno.jcross.R.layout.dlg_check_correct, null);
					view.findViewById(com.mimeno.jcross.R.id.textBoomerang).setVisibility(boomerang ? 0 : 8);
					if (boomerang && fixedCount > 0) {
						((TextView) view.findViewById(com.mimeno.jcross.R.id.textMessage))
								.setText(getString(com.mimeno.jcross.R.string.mistakes_fixed)
								.replace("%d", String.valueOf(fixedCount)));
					}
					Dialog dialog = CustomDialog.show(this, null, false, null, false, false, false, 0, view, false, 0, false,
							true, false, null);
					onDialogShown();
					ImageView lockButton = (ImageView) view.findViewById(com.mimeno.jcross.R.id.btnLock);
					// The lock action is offered only when lockAllowed is set and no animation
					// runs; otherwise the button is disabled and tinted.
					if (lockAllowed && !this.animating) {
						lockButton.setOnClickListener(new ToolsMenuClickListener(this, dialog, 10));
					} else {
						lockButton.setEnabled(false);
						lockButton.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
					}
					view.findViewById(com.mimeno.jcross.R.id.btnDone).setOnClickListener(new DismissListener2(dialog, 1));
					return;
				}
				if (massHint && !done) {
					// Nothing left to reveal when every cell already matches the solution
					boolean solved = true;
					// Values of -1 and below count as empty here. Setting done skips every later
					// search, so the item is still spent and its effect still plays.
					for (CellState cell : grid.cells) {
						byte value = cell.value;
						if (value <= -1) {
							value = 0;
						}
						if (value != cell.solution) {
							solved = false;
							break;
						}
					}
					if (solved) {
						done = true;
					}
				}
				// Reached only when the scans found no wrong cell and no dialog was shown.
				if (!done && fromItem && slot.itemId == 16) {
					// Collect single-cell runs of the solution that are left empty or crossed out
					ArrayList<Util.Point> candidates = new ArrayList<>();
					ArrayList<Util.Point> fixedCells = new ArrayList<>();
					for (int orientation = 0; orientation < 2; orientation++) {
						GridLine lineSet = grid.clueSets[orientation];
						for (int line = 0; line < lineSet.count; line++) {
							if (lineSet.lines[line].clues.length != 0) {
								int lineLength;
								if (orientation == 0) {
									lineLength = grid.height;
								} else {
									lineLength = grid.width;
								}
								int runStart = 0;
								byte runSolution = -1;
								byte runValue = -1;
								int runLength = 0;
								// pos runs one step past the end with a -1 sentinel, so the last
								// run of the line is closed too. A run ends where the solution
								// changes. In orientation 0, line is x and pos is y. For example,
								// a solution 3 alone at pos 4 whose value is -1 becomes a
								// candidate.
								for (int pos = 0; pos <= lineLength; pos++) {
									byte solution;
									byte value;
									if (pos == lineLength) {
										solution = -1;
										value = -1;
									} else {
										CellState cell = grid.getLineCell(orientation, line, pos);
										solution = cell.solution;
										value = cell.value;
									}
									if (runSolution != solution) {
										if (runSolution >= 1 && runLength == 1 && (runValue == -1 || runValue <= -2)) {
											int x;
											int y;
											if (orientation == 0) {
												x = line;
												y = runStart;
											} else {
												y = line;
												x = runStart;
											}
											candidates.add(new Util.Point(x, y));
										}
										runValue = value;
										runStart = pos;
										runSolution = solution;
										runLength = 0;
									}
									runLength++;
								}
							}
						}
					}
					// Picks up to five fixes at random from the candidates and takes only those
					// still wrong. If fewer than five are found, it tries up to 20000 random
					// probes and then a row-major scan. Those two stages use the broader test: a
					// non-positive cell whose solution is filled, or a positive cell that differs.
					int toFix = 5;
					while (toFix > 0 && candidates.size() > 0) {
						Util.Point point = candidates.remove(UApp.instance.random.nextInt(candidates.size()));
						CellState cell = grid.cells[point.y * grid.width + point.x];
						if (cell.value != cell.solution) {
							fixMistakeCell(fixedCells, point, cell);
							toFix--;
						}
					}
					if (toFix > 0) {
						for (int attempt = 0; attempt < 20000; attempt++) {
							int x = UApp.instance.random.nextInt(grid.width);
							int y = UApp.instance.random.nextInt(grid.height);
							CellState cell = grid.getCell(x, y);
							boolean nonPositive = cell.isNonPositive();
							if (nonPositive && cell.solution != 0 || !nonPositive && cell.value != cell.solution) {
								fixMistakeCell(fixedCells, new Util.Point(x, y), cell);
								if (--toFix == 0) {
									break;
								}
							}
						}
						if (toFix > 0) {
							for (int y = 0; y < grid.height; y++) {
								for (int x = 0; x < grid.width; x++) {
									CellState cell = grid.getCell(x, y);
									boolean nonPositive = cell.isNonPositive();
									if (nonPositive && cell.solution != 0 || !nonPositive && cell.value != cell.solution) {
										fixMistakeCell(fixedCells, new Util.Point(x, y), cell);
										if (--toFix == 0) {
											break;
										}
									}
								}
							}
						}
					}
					if (fixedCells.size() > 0) {
						// Effects are staggered 0.12 s apart. For 5 fixed cells, duration is 0.6
						// s, each effect starts at k * 0.12 s, and the highlight lasts (0.6 + 0.2)
						// * 1000 = 800 ms.
						float duration = fixedCells.size() * 0.12F;
						CellBounds[] bounds = new CellBounds[fixedCells.size()];
						for (int k = 0; k < fixedCells.size(); k++) {
							Util.Point point = fixedCells.get(k);
							int x = point.x;
							int y = point.y;
							bounds[k] = new CellBounds(x, y, 1, 1);
							if (CellState.effectsEnabled) {
								CellState cell = grid.getCell(x, y);
								float delay = duration + 0.2F;
								if (CellState.delayEnabled) {
									cell.animDelay += delay;
								}
								int effectX;
								int effectY;
								// Maps grid coordinates to the rotated display. With height 10,
								// point (2, 3) becomes effect position (6, 2).
								if (grid.rotated) {
									effectX = grid.height - 1 - point.y;
									effectY = point.x;
								} else {
									effectX = point.x;
									effectY = point.y;
								}
								startEffect(0, effectX, effectY, k * 0.12F, duration);
							}
						}
						boardView.clearHighlights();
						boardView.highlightCells(bounds, true, true, false, false);
						boardView.setHighlightDuration((int) ((duration + 0.2F) * 1000.0F));
						done = true;
					} else {
						// Nothing was repaired, so the request falls through to the HintFinder
						// stage.
						done = false;
					}
				}
				if (!done) {
					int mode = this.game.getMode();
					boolean arrowsApplied;
					// The deduced-hint search runs only for modes other than 1 and 2, and not for
					// a UserResourceEntry game in mode 0. Only non-item hints set bit 0x10000.
					if (mode != 1 && mode != 2) {
						BaseGame game = this.game;
						if (!(game instanceof UserResourceEntry) || mode != 0) {
							if (!fromItem) {
								this.flagBits |= 0x10000;
							}
							HintFinder finder = new HintFinder();
							HintResult result = new HintResult();
							boolean found = finder.find(false, arrowsItem, lineHint || arrowsItem, !lineHint, massHint, massHintRemaining,
									this.gameState2, result);
							// The finder is released right after find, and only the separate
							// HintResult is read from then on. If no hint is found, a message is
							// shown and the request returns with nothing spent.
							finder.release();
							if (!found) {
								UApp.showMessage(this, "Oops! Sorry, hint not found, please send screenshot to developers",
										false);
								return;
							}
							Rect area;
							if (!massHint && (area = result.area) != null) {
								if (arrowsItem) {
									// Arrows need a solvable line. Any marked cell in that line is
									// reset to -1 first, so the animation starts from a cleared
									// line.
									if (result.lineData != null && result.lineSolvable) {
										boolean horizontal = result.orientation == 1;
										int lineLength = horizontal ? grid.width : grid.height;
										for (int pos = 0; pos < lineLength; pos++) {
											int line = result.lineIndex;
											CellState cell;
											if (horizontal) {
												cell = grid.getCell(pos, line);
											} else {
												cell = grid.getCell(line, pos);
											}
											if (cell.isMarked()) {
												cell.setValue(-1, false, false);
											}
										}
										// Arrows show how the clue blocks move from their leftmost to their rightmost places
										Cell lineClues = result.lineClues;
										boolean arrowsAdded = false;
										if (lineClues != null && result.starts != null && result.ends != null) {
											int count = lineClues.clues.length;
											// starts and ends hold one entry more than the clue
											// count. A block qualifies when its leftmost and
											// rightmost placements differ but overlap. For size 4,
											// start 2 (end 5) and limit 7: 5 != 7 and 5 >= 4. The
											// first such block adds arrows for all blocks and
											// stops the search.
											if (count > 0 && count == result.starts.length - 1 && count == result.ends.length - 1) {
												for (int k = 0; k < count; k++) {
													int size = result.lineClues.clues[k].size;
													int end = result.starts[k] + size - 1;
													int limit = result.ends[k];
													if (end != limit && end >= limit - size + 1) {
														for (int pass = 0; pass < 2; pass++) {
															boolean firstPass = pass == 0;
															// One pass adds forward arrows from starts with
															// positive lengths, and the other adds backward
															// arrows from ends with negative lengths. A rotated
															// vertical line swaps which pass comes first.
															if ((grid.rotated && !horizontal) ^ firstPass) {
																for (int m = 0; m < count; m++) {
																	int blockSize = result.lineClues.clues[m].size;
																	CellBounds arrow = new CellBounds(!horizontal, result.starts[m], result.lineIndex, blockSize, 0);
																	boardView.addArrow(arrow, false, true);
																	arrowsAdded = true;
																}
															} else {
																for (int m = count - 1; m >= 0; m--) {
																	int blockSize = result.lineClues.clues[m].size;
																	CellBounds arrow = new CellBounds(!horizontal, result.ends[m], result.lineIndex, -blockSize, 0);
																	boardView.addArrow(arrow, false, true);
																	arrowsAdded = true;
																}
															}
														}
														break;
													}
												}
											}
										}
										if (arrowsAdded) {
											ArrayList arrows = boardView.arrows;
											if (arrows != null && !arrows.isEmpty()) {
												int totalLength = 0;
												for (Object o : boardView.arrows) {
													CellBounds arrow = (CellBounds) o;
													int width = arrow.width;
													totalLength += width != 0 ? Math.abs(width) : Math.abs(arrow.height);
												}
												// Speed is 1 / min(0.06, 1.5 / total). Up to a total
												// length of 25 cells the speed stays at about 16.7.
												// For a total of 50 it becomes 1 / 0.03, about 33.3.
												boardView.arrowSpeed = 1.0F / (totalLength > 0 ? Math.min(0.06F, 1.5F / totalLength) : 0.06F);
											}
											this.arrowLineOrientation = result.orientation;
											arrowLineIndex = result.lineIndex;
											arrowAnimCount++;
											// The result is applied by the runnable 400 ms after
											// the arrows finish, which is why updateAfter is
											// cleared. Without arrows, applyHint changes the board
											// at once.
											DispatchRunnable onDone = new DispatchRunnable(11, this, result, false);
											boardView.onArrowsDone = onDone;
											boardView.arrowsDoneDelay = 400;
											updateAfter = false;
										} else {
											applyHint(result);
											updateAfter = true;
										}
										ArrayList changes = result.changes;
										if (changes != null && !changes.isEmpty()) {
											if (grid.rotated) {
												grid.rotateRect(area);
											}
											// The area is rotated first on a rotated grid, then
											// flashed and cleared, so it is not shown a second
											// time below.
											boardView.flashRect(area, false);
											area = null;
										}
										arrowsApplied = true;
									} else {
										arrowsApplied = false;
									}
									if (!arrowsApplied) {
										UApp.showToast(com.mimeno.jcross.R.string.itm_arrows_no_target, UApp.instance, false);
										return;
									}
								} else {
									arrowsApplied = false;
								}
								// When column and row are both -1 only highlights are cleared.
								// Otherwise a cross is drawn, and a line hint widens the area to
								// the whole line. For column 3 on a grid 10 tall, the area is
								// Rect(3, 0, 3, 9).
								int column = result.column;
								if (column == -1 && result.row == -1) {
									boardView.clearHighlights();
								} else {
									boardView.setHintCross(column, result.row);
									boardView.hintCrossVisible = true;
									if (lineHint) {
										if (result.column != -1) {
											area = new Rect(result.column, 0, result.column, grid.height - 1);
										} else if (result.row != -1) {
											area = new Rect(0, result.row, grid.width - 1, result.row);
										}
									}
								}
								if (area != null) {
									boardView.showHintRect(true, area, true, true);
								}
							} else {
								arrowsApplied = false;
							}
							// The cost returned by the finder is added to the score that matches
							// how this hint is paid.
							if (freeHint) {
								freeHintScore += result.freeCost;
							} else if (fromItem) {
								itemHintScore += result.itemCost;
							}
							done = true;
							massHintRemaining = 0;
						} else {
							arrowsApplied = false;
						}
					} else {
						arrowsApplied = false;
					}
					if (arrowsItem && !arrowsApplied) {
						UApp.showToast(com.mimeno.jcross.R.string.itm_arrows_no_target, UApp.instance, false);
						return;
					}
				}
				// Up to 1000 random probes fix a single wrong cell; mass hints never take this
				// path.
				if (!done && !massHint) {
					for (int attempt = 0; attempt < 1000; attempt++) {
						int x = UApp.instance.random.nextInt(grid.width);
						int y = UApp.instance.random.nextInt(grid.height);
						CellState cell = grid.getCell(x, y);
						boolean nonPositive = cell.isNonPositive();
						if (nonPositive && cell.solution != 0 || !nonPositive && cell.value != cell.solution) {
							applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, null);
							done = true;
							break;
						}
					}
				}
				// Last resort is a row-major scan. Here a mass hint's quota drops by 1 per cell,
				// while the earlier scans took 2.
				if (!done) {
					lastPass:
					for (int y = 0; y < grid.height; y++) {
						for (int x = 0; x < grid.width; x++) {
							CellState cell = grid.getCell(x, y);
							boolean nonPositive = cell.isNonPositive();
							if (nonPositive && cell.solution != 0 || !nonPositive && cell.value != cell.solution) {
								applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, null);
								if (!massHint || --massHintRemaining <= 0) {
									done = true;
									break lastPass;
								}
							}
						}
					}
				}
				if (massHint) {
					// A mass hint counts as done if it changed at least one cell, even when its
					// quota was not used up.
					if (!done && massHintRemaining < massHintTotal) {
						done = true;
					}
					if (done) {
						boardView.stopAnimations(false);
						boardView.clearHighlights();
						boolean smallItem = CommonUtils.equalsAny2(slot.itemId, 112, 99);
						// The effect length depends only on the item id: 0.6 s for 19, 126 and
						// 248, 1.0 s for 112 and 99, and 1.5 s for the rest.
						float duration = CommonUtils.equalsAny3(slot.itemId, 19, 126, 248) ? 0.6F : smallItem ? 1.0F : 1.5F;
						if (CellState.effectsEnabled) {
							effectDelay = 500;
							effectFrame = 0;
							this.effectProgress = 0.0F;
							effectTime = 0.0F;
							effectDuration = duration;
						}
						startEffect(smallItem ? 13 : 10, 0.0F, 0.0F, 0.0F, 0.0F);
					}
				}
				// Item requests always return here, so hintCount and EXTRA_HINTS are never
				// touched; the item is consumed only when done is set.
				if (fromItem) {
					if (done) {
						consumeItem(slot.itemId, true);
						// Setting superItemUsed makes the check near the start refuse later uses
						// of all six items.
						if (CommonUtils.equalsAny6(slot.itemId, 18, 283, 131, 48, 112, 99)) {
							superItemUsed = true;
							if (slot.itemId == 283) {
								premiumItemUsed = true;
							}
							updateToolbar();
						}
						if (updateAfter) {
							needsRedraw = true;
							onBoardChanged(false);
						}
						boardView.refresh();
					}
					return;
				}
				if (done) {
					// Free hints are spent before the stored EXTRA_HINTS; only the stored count is
					// written back.
					int freeHints = this.hintCount;
					if (freeHints > 0) {
						this.hintCount = freeHints - 1;
					} else {
						extraHints--;
						UApp.instance.setItemAmount("EXTRA_HINTS", true, extraHints);
					}
					updateHintCounter();
					needsRedraw = true;
					onBoardChanged(false);
					boardView.refresh();
					if (extraHints == 0) {
						onHintsExhausted();
					}
				}
				return;
			}
		}
	}

}
