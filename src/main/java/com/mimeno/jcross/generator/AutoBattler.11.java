/*
 * Turns taps on an isometric board into moves, attacks and item or hint use, routes choices from
 * an item and hint menu, and draws the bottom status bar. handleTap hit-tests drawn sprites first,
 * then falls back to toCell and state.items. It either completes a targeted item that onItemChosen
 * armed by setting autoHint, currentItem and currentHint, or asks state.findPath for a route into
 * candidates. endPoint and cellTopLeft are shared scratch points reused on every call. release
 * nulls context, state and listener, so no other method may run after it.
 */
package com.mimeno.jcross.generator;

import android.content.Context;

import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.generator.ShadowState;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;
import java.util.ArrayList;

public class AutoBattler {
	private static final Util.Point[] DIRECTIONS;
	boolean started;
	Util.Point targetCell;
	GameData.Creature targetCreature;
	boolean autoHint;
	GameData.HintRecord currentHint;
	GameState.ItemDef currentItem;
	GameData.Tile hoverCell;
	int pendingSteps;
	int slotCount;
	boolean flag;
	private int turnCounter;
	boolean moving;
	boolean alwaysRun;
	boolean trapsIndifferent;
	boolean finished;
	public GameData.BoardState state;
	boolean blocked;
	Util.Point cursorPoint;
	float scrollX;
	private Context context;
	float scrollY;
	private BoardListener listener;
	float zoom;
	public float density;
	private int width;
	private int height;
	int viewX;
	private byte[] explored;
	int viewY;
	private short[] distances;
	private boolean lightChanged;
	long lastTime;
	private boolean lightUpdated;
	String titleText;
	private boolean zoomed;
	private boolean dragging;
	private boolean fineSteps;
	boolean slotsHidden;
	private boolean hintRevealed;
	public int viewWidth;
	int popupTime;
	public int viewHeight;
	boolean popupSlide;
	public float viewScale;
	int popupY;
	float popupHeight;
	boolean flagged;
	/**
	 * Only activeSprites entries below this index are hit-tested in handleTap, walking down from
	 * the last one so the topmost drawn sprite wins.
	 */
	public int drawIndex;
	GameData.Tile selectedCell;
	/**
	 * Filled by state.findPath in handleTap with the route to the tapped cell; a size of 13 or
	 * more sets flagged.
	 */
	ArrayList candidates = new ArrayList<>();
	private ShadowState effectState = new ShadowState();
	private ArrayList floatingTexts = new ArrayList<>();
	private ArrayList highlights = new ArrayList<>();
	public ArrayList activeSprites = new ArrayList<>();
	private int anchorA = 0;
	private int anchorC = 0;
	private int anchorD = 0;
	/**
	 * Scratch point: drawStatusBar receives image sizes here, so its contents are not stable
	 * between calls.
	 */
	Util.Point cellTopLeft = new Util.Point();
	Util.Point endPoint = new Util.Point();
	Util.Point delta = new Util.Point();

	/**
	 * Sprite hit record: posX, scale and flag go to listener.confirmAction, and dx and amount are
	 * subtracted from the tap before testing; on a hit, cell, cellX and cellY become the tapped
	 * tile.
	 */
	public static class Candidate
	{
		int posX;
		int dx;
		int amount;
		GameData.Tile cell;
		int cellX;
		int cellY;
		boolean flag;
		float scale;
	}

	// x and y are screen coordinates of the tap
	void handleTap(int x, int y)
	{
		// An old path is dropped only on the player's turn; the tap itself is still ignored unless
		// isIdle.
		if (!candidates.isEmpty() && isPlayerTurn())
		{
			candidates.clear();
		}
		if (!isIdle())
		{
			return;
		}
		String hintm = null;
		hoverCell = null;
		// -1 marks that no sprite was hit, which sends the code below to the screen-to-cell
		// fallback.
		endPoint.x = -1;
		boolean pickTile = this.blocked;
		GameData.Tile otile;
		// The labelled block lets a sprite hit break out past the otile = null line, keeping the
		// sprite's tile.
		findTile:
		{
			// outside pick-tile mode, sprites drawn on top are hit-tested first
			if (!pickTile)
			{
				for (int i = drawIndex - 1; i >= 0; i--)
				{
					Candidate c = (Candidate) activeSprites.get(i);
					if (listener.confirmAction(c.posX, x - c.dx, y - c.amount, c.scale, c.flag))
					{
						otile = c.cell;
						endPoint.x = c.cellX;
						endPoint.y = c.cellY;
						break findTile;
					}
				}
			}
			otile = null;
		}

		if (endPoint.x == -1)
		{
			toCell(x, y, endPoint);
			// Cells off the board leave otile null, but endPoint keeps the coordinates and is
			// still handed to findPath.
			if (endPoint.x >= 0 && endPoint.y >= 0 && endPoint.x < width && endPoint.y < height)
			{
				otile = state.items[endPoint.y * width + endPoint.x];
			}
		}

		// in pick-tile mode the first tap on a cell only marks it
		if (blocked)
		{
			// A tap on a new cell only moves the marker; a second tap on the same cell falls
			// through and acts.
			if (cursorPoint == null || cursorPoint.x != endPoint.x || cursorPoint.y != endPoint.y)
			{
				cursorPoint = new Util.Point(endPoint);
				return;
			}
		}

		if (autoHint)
		{
			if (slotCount != 0) return;

			// Kinds 6 and 7 aim at cells, not creatures: 7 casts at once, while 6 records lastCell
			// and starts action 10 unless an anchor tile already exists.
			if (currentItem != null && Util.isOneOf2(currentItem.effectKind, 6, 7))
			{
				if (isInRange(endPoint) && state.canTarget(endPoint.x, endPoint.y))
				{
					if (currentItem.effectKind == 7)
					{
						castSpell(currentItem, new Util.Point(endPoint));
						clearSelection();
					}
					else
					{
						if (state.anchorTile != null)
						{
							clearSelection();
							return;
						}
						state.lastCell = new Util.Point(endPoint);
						startAction(10, state.goal, null, null, true);
					}
				}
				return;
			}

			// Tapping a creature with positive danger cancels both targeting and the planned path.
			if (otile != null && otile.isCreature() && otile.dangerTo(state.document) > 0)
			{
				candidates.clear();
				clearSelection();
				showHelpMessage();
				return;
			}

			if (currentItem != null)
			{
				if (!isInRange(endPoint))
				{
					return;
				}

				if (Util.isOneOf3(currentItem.effectKind, 2, 3, 4))
				{
					selectNeighbors(state.goal, endPoint);
					return;
				}

				// Creature-targeted kinds need GameData.isPair on the two levels; otherwise the
				// tap does nothing.
				if (otile != null && otile.isCreature())
				{
					GameData.Creature creature = (GameData.Creature) otile;
					if (!GameData.isPair(state.goal.level, creature.level))
					{
						return;
					}
					int kind = currentItem.effectKind;
					if (kind == 1)
					{
						if (!state.goal.pos.sameAs(otile.pos))
						{
							startAction(7, state.goal, otile, null, true);
						}
					}
					else if (kind == 5)
					{
						if ((!state.goal.pos.sameAs(otile.pos) || creature.isPet()) && creature.task == 0
								&& (!creature.isPet() || creature.hasFlag(2048)))
						{
							startAction(12, state.goal, otile, null, true);
						}
					}
					else if (kind == 8 && creature.isPet() && isFriendly(creature) && !creature.hasFlag(2048)
							&& state.goal.followers.size() < 4)
					{
						GameData.Ability ability = getAbility(creature);
						if (!state.document.hasAbility(ability))
						{
							hintm = GameState.formatLevelTitle(context, GameData.levelDefs[15].level, ability.rank + 1);
						}
						if (ability.rank >= 2 && currentItem.id != 236)
						{
							hintm = (hintm == null ? "" : hintm + "\n\n") + context.getString(ResourceIds3.abilityMaxRank);
						}
						if (hintm != null)
						{
							listener.showText(hintm, currentItem.titleId);
							clearSelection();
							return;
						}
						startAction(20, state.goal, otile, null, true);
					}
				}
				// With an item armed, the tap always ends here; only an armed hint (currentItem
				// null) falls through to movement.
				return;
			}
		}

		int state2;
		if (otile != null)
		{
			// A result of 2 with no pending slots acts on the tile at once, -1 shows a tip, and
			// anything else continues to pathfinding.
			state2 = evaluateMove(otile);
			if (state2 == 2 && slotCount == 0)
			{
				startAction(2, state.goal, otile, null, false);
				return;
			}
			if (state2 == -1)
			{
				showTipMessage();
				return;
			}
		}
		else
		{
			state2 = 0;
		}

		// hoverCell is set only when a route exists and the tile evaluated to something other than
		// 0.
		if (state.findPath(state.goal.pos, endPoint, candidates, true, 45, 45, -1, false, 0) != 0 && state2 != 0)
		{
			hoverCell = otile;
		}

		// flagged needs no selection, plus either alwaysRun with skill 13 above zero or a route of
		// at least 13 entries.
		flagged = !state.hasSelection && ((alwaysRun && state.document.skillLevel(13) > 0) || candidates.size() >= 13);
		flag = false;
	}

	public void drawStatusBar(int screenWidth, int bottom)
	{
		listener.setAlpha(255);
		if (popupTime > 0)
		{
			int image = this.popupSlide ? ResourceIds.bannerSlide : ResourceIds.bannerPulse;
			listener.getImageSize(image, cellTopLeft);
			float imageHeight = this.popupHeight;
			// Width keeps the image's aspect ratio at popupHeight: a 200x50 image at height 25
			// becomes 100 wide.
			float imageWidth = cellTopLeft.x * imageHeight / cellTopLeft.y;
			float progress = (float) popupTime / (popupSlide ? 1300 : 1000);
			float offset;
			boolean flip;
			if (popupSlide)
			{
				// Slide banner: while remaining is above 0.7 it moves from a full width away to 0,
				// flipped; then it rests at 0.2 width and, below 0.4, eases back out. At remaining
				// 0.85 the eased input is 0.5.
				float remaining = 1.0F - progress;
				if (remaining > 0.7F)
				{
					offset = (1.0F - Util.smoothStep(1.0F - (remaining - 0.7F) / 0.3F)) * imageWidth;
					flip = true;
				}
				else
				{
					offset = (remaining < 0.4F ? Util.smoothStep(1.0F - remaining / 0.4F) * imageWidth : 0.0F) + 0.2F * imageWidth;
					flip = false;
				}
			}
			else
			{
				// |sin(progress*4π)| peaks four times over progress 0 to 1, so the banner swells
				// up to 10% four times.
				float pulse = (float) Math.abs(Math.sin(progress * 3.141592653589793 * 4.0)) * 0.1F + 1.0F;
				imageHeight *= pulse;
				imageWidth *= pulse;
				offset = 0.0F;
				flip = false;
			}
			// Right edge sits 3 dp from the screen edge; the bottom stays at popupY + popupHeight,
			// so the pulse grows upward.
			listener.drawPart(image, screenWidth - (int) (density * 3.0F) + offset - imageWidth,
					popupY + this.popupHeight - imageHeight, imageWidth, imageHeight, flip);
		}

		float scale = density;
		int textY = bottom - (int) (10.0F * scale);
		int iconY = textY - (int) (23.0F * scale);
		int iconSize = (int) (30.0F * scale);
		int textOffset = (int) (3.0F * scale) + iconSize;
		int columnWidth = (int) (scale * 70.0F);
		if (!slotsHidden || state.hasSelection)
		{
			int slots = state.goal.slotTotal();
			// count is slots plus five cells, four of them extras at negative index; the row width
			// (slots+4)*step + slotSize spans them all for centering.
			int count = slots + 5;
			int slotSize = (int) (15.0F * density);
			int inset = (int) (2.0F * density);
			int step = (int) (density * 16.0F);
			int slotY = textY - iconSize - slotSize;
			int slotX = (screenWidth - ((slots + 4) * step + slotSize)) / 2;
			// Without a selection the row is drawn at alpha 112 and each slot shrinks by inset on
			// every side; alpha is restored after the loop.
			if (!state.hasSelection)
			{
				listener.setAlpha(112);
				slotX += inset;
				slotY += inset;
				slotSize -= inset * 2;
			}
			int filled;
			if (state.hasSelection)
			{
				filled = state.goal.slotsFilled();
			}
			else
			{
				filled = 0;
			}
			// the first four slots are the extra ones, filled from the right
			for (int i = 0; i < count; i++)
			{
				int index = i - 4;
				// Regular slots are full when index < filled, so filled 2 lights slots 0 and 1; an
				// extra slot is full only when filled is at or below its negative index.
				boolean full = index < 0 ? index >= filled : index < filled;
				int slotImage = index < 0
						? (full ? ResourceIds.slotExtraFull : ResourceIds.slotExtraEmpty)
						: (full ? ResourceIds.slotFull : ResourceIds.slotEmpty);
				float size = slotSize;
				listener.drawGlow(slotImage, step * i + slotX, slotY, size, size);
			}
			if (!state.hasSelection)
			{
				listener.setAlpha(255);
			}
		}

		listener.setTextColor(-3092272);
		// Four gauges of columnWidth each are centered; each one draws a fill ratio with two
		// fractional constants and its value label to the right of the icon.
		int columnX = (screenWidth - columnWidth * 4) / 2;
		float top = iconY;
		float size = iconSize;
		listener.drawTile(ResourceIds.healthBar, ResourceIds.healthBarBack, columnX, top, size, size,
				(float) state.goal.health() / state.goal.maxHealth(), 0.1875F, 0.21875F);
		float labelY = textY;
		listener.drawLabel(String.valueOf(state.goal.health()), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		float manaRatio = (float) state.goal.mana() / state.goal.maxMana();
		listener.drawTile(ResourceIds.manaBar, ResourceIds.manaBarBack, columnX, top, size, size,
				manaRatio, 0.15625F, 0.15625F);
		listener.drawLabel(String.valueOf(state.goal.mana()), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		int stamina = state.goal.stamina();
		listener.drawTile(ResourceIds.staminaBar, ResourceIds.staminaBarBack, columnX, top, size, size,
				(float) stamina / state.goal.maxStamina(), 0.171875F, 0.3125F);
		listener.drawLabel(String.valueOf(stamina), columnX + textOffset, labelY, false);

		columnX += columnWidth;
		int total = state.progressTotal;
		// Both values guard total 0; percent is clamped, so 7 of 20 shows 35%.
		float ratio = total == 0 ? 0.0F : (float) state.progressDone / total;
		int percent = Util.clamp(total == 0 ? 0 : state.progressDone * 100 / total, 0, 100);
		listener.drawShadow(state.hero.icon, columnX, top, size, size, ratio, 0.28125F, 0.21875F);
		listener.drawLabel(String.valueOf(percent) + "%", columnX + textOffset, labelY, false);

		listener.setTextColor(-2143272896);
		listener.drawLabel(titleText, screenWidth / 2, 44.0F, true);
		listener.setTextColor(-1);
	}

	boolean activateItem(GameState.ItemDef item)
	{
		if (!isSettled())
		{
			return false;
		}
		// The move is finished with a 200 delay only when consumeItem reports the item used.
		boolean used = GameState.instance.consumeItem(item, false);
		if (used)
		{
			finishMove(state.goal, 4, true, 200);
		}
		return used;
	}

	int onItemChosen(int id)
	{
		if (!candidates.isEmpty() && isPlayerTurn())
		{
			candidates.clear();
		}
		if (!isSettled())
		{
			return 0;
		}
		// The previous targeting is captured before clearSelection, so choosing the same targeted
		// hint or item again returns 2 with targeting off, acting as a toggle.
		boolean targeting = autoHint;
		GameData.HintRecord previousHint = targeting ? currentHint : null;
		GameState.ItemDef previousItem = targeting ? currentItem : null;
		clearSelection();

		// ids from 20000 up are hints and option toggles, the rest are items
		if (id >= 20000)
		{
			if (id == 20200)
			{
				// The toggled option is saved to settings; resetting cursorPoint stops an old
				// marker confirming a tap.
				boolean value = blocked ^= true;
				UApp.settings.putBoolean("DNG_PICK_TILE", value);
				this.cursorPoint = null;
				return 2;
			}
			if (id == 20201)
			{
				boolean value = alwaysRun ^= true;
				UApp.settings.putBoolean("DNG_ALWAYS_RUN", value);
				return 2;
			}
			if (id == 20202)
			{
				boolean value = trapsIndifferent ^= true;
				UApp.settings.putBoolean("DNG_TRAPS_INDIF", value);
				return 2;
			}
			GameData.HintRecord hint = (GameData.HintRecord) GameData.hintsById.get(id);
			if (hint != null && hint.isAvailable(state.document))
			{
				if (state.hasSelection ? !hint.usableWithSelection : !hint.usableWithoutSelection)
				{
					return 0;
				}
				if (!canAfford(hint, true))
				{
					return 0;
				}
				if (hint.targeted)
				{
					if (previousHint == hint)
					{
						return 2;
					}
					autoHint = true;
					currentHint = hint;
					currentItem = null;
					return 5;
				}
				if (id == 20001)
				{
					advanceTurnQueue();
					setTimer(200);
					return 2;
				}
				if (id == 20005)
				{
					if (!applyDelta(0, hint.manaAmount, 0, 0, hint.cost, true, false))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
				if (id == 20006)
				{
					if (!isHealthLow())
					{
						return 0;
					}
					int base = hint.healthAmount;
					int spread = hint.healthSpread;
					// Healing is base plus 0..spread inclusive, so base 10 with spread 5 gives 10
					// to 15.
					if (!applyDelta(spread > 0 ? base + state.random.nextInt(spread + 1) : base, 0, 0, 0, hint.cost, true, false))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
				if (id == 20003)
				{
					return startChain(state.goal, hint) ? 2 : 0;
				}
				if (id == 20004)
				{
					if (!scareNearbyUnits(state.goal))
					{
						return 0;
					}
					chargeCost(hint);
					return 2;
				}
			}
			return 0;
		}

		GameState.ItemDef item = (GameState.ItemDef) GameState.itemsById.get(id);
		if (item == null)
		{
			return 0;
		}
		if (state.hasSelection ? !item.usableWithSelection : !item.usableWithoutSelection)
		{
			return 0;
		}
		if (!state.goal.inventory.has(id))
		{
			return 0;
		}
		if (item.targeted)
		{
			if (previousItem == item)
			{
				return 2;
			}
			int kind = item.effectKind;
			if (kind == 6 && state.anchorTile != null)
			{
				return 0;
			}
			if (kind == 7 && !canCast(item))
			{
				return 0;
			}
			// Targeted items other than kinds 0 and 7 need at least 1 mana before targeting
			// starts.
			if (!Util.isOneOf2(item.effectKind, 0, 7) && state.goal.mana() < 1)
			{
				showLowFundsMessage();
				return 0;
			}
			autoHint = true;
			currentItem = item;
			currentHint = null;
			// The reach mask uses radius 3 for kind 7 and the document's move range otherwise.
			buildReachMask(item.effectKind == 7 ? 3 : state.document.moveRange());
			return 5;
		}
		// Free items: 173 plans a path, 237 to 239 clear marker id-237, 185 places a marker;
		// result 1 consumes the item, -1 returns 2 without consuming.
		if (item.healthCost <= 0 && item.manaCost <= 0 && item.staminaCost <= 0 && item.goldCost == 0)
		{
			if (id == 173)
			{
				int result = planPath();
				if (result == 1)
				{
					return useItem(id, false, false);
				}
				return result == -1 ? 2 : 0;
			}
			if (id >= 237 && id < 240)
			{
				int result = tryClearPoint(id - 237);
				if (result == 1)
				{
					return useItem(id, false, false);
				}
				return result == -1 ? 2 : 0;
			}
			if (id == 185)
			{
				if (canPlaceMarker())
				{
					return useItem(id, false, false);
				}
				return 0;
			}
			return 1;
		}
		if (applyHintDelta(item, 2, true, false))
		{
			int used = useItem(id, true, false);
			if (item.id == 219)
			{
				// Item 219 also refreshes lighting; |= keeps an earlier pending change from being
				// lost.
				lightChanged |= state.refresh();
				lightUpdated = true;
			}
			return used;
		}
		return 0;
	}

	void useRevealItem(boolean confirm)
	{
		// Works only with no selection, no earlier reveal and slots shown; with confirm true it
		// only asks, and the item is taken on a later call with false.
		if (!state.hasSelection && !hintRevealed && !slotsHidden)
		{
			if (!state.goal.inventory.has(173))
			{
				return;
			}
			if (confirm)
			{
				listener.askConfirm(true);
				return;
			}
			state.goal.inventory.remove(173);
			listener.onItemUsed(173);
			reveal();
		}
	}

	public void release()
	{
		context = null;
		state = null;
		listener = null;
	}

	void removeMarker(int index)
	{
		// Marker index 0..2 maps to item 237+index; removing it swaps that item for one item 173
		// and clears the marker.
		if (index >= 0 && index < 3)
		{
			if (state.hasSelection)
			{
				return;
			}
			Util.Point[] markers = state.markers;
			if (markers != null && markers[index] != null)
			{
				int itemId = index + 237;
				if (!state.goal.inventory.has(itemId))
				{
					return;
				}
				state.goal.inventory.remove(itemId);
				state.goal.inventory.add(173, 1);
				state.markers[index] = null;
				releaseEmptyTargets();
				listener.onItemUsed(itemId);
				listener.invalidatePanel();
				listener.invalidateBoard();
			}
		}
	}

	void reveal()
	{
		// Runs onReveal at most once; hintRevealed is never reset here.
		if (hintRevealed)
		{
			return;
		}
		listener.onReveal();
		hintRevealed = true;
	}

	// image for the fraction value/max, in eighths or in quarters
	int getFillImage(int value, int max)
	{
		// Returns 0 when value is 0 or less, max or more, or the step leaves the image range.
		if (value > 0 && value < max)
		{
			boolean fine = this.fineSteps;
			int step = 3;
			if (fine)
			{
				if (max == 3)
				{
					if (value == 2)
					{
						step = 5;
					}
				}
				else
				{
					// Below 8 this floors with a minimum of 1 (3 of 5 gives 24/5 = 4); from 8 up
					// it rounds up (5 of 16 gives 39/16+1 = 3).
					int scaled = value * 8;
					if (max < 8)
					{
						step = Math.max(scaled / max, 1);
					}
					else
					{
						step = (scaled - 1) / max + 1;
					}
				}
				if (step <= 7)
				{
					switch (step)
					{
						case 1:
							return ResourceIds.fineFill1;
						case 2:
							return ResourceIds.fineFill2;
						case 3:
							return ResourceIds.fineFill3;
						case 4:
							return ResourceIds.fineFill4;
						case 5:
							return ResourceIds.fineFill5;
						case 6:
							return ResourceIds.fineFill6;
						case 7:
							return ResourceIds.fineFill7;
						default:
							break;
					}
				}
			}
			else
			{
				int coarse;
				if (max == 3)
				{
					if (value == 2)
					{
						// With max 3, value 1 stays at 3 in fine mode and 1 in coarse mode, while
						// value 2 maps to 5 and 3, so thirds stay even.
						coarse = 3;
					}
					else
					{
						coarse = 1;
					}
				}
				else
				{
					// Rounds up to quarters: 3 of 8 gives 11/8+1 = 2.
					coarse = (value * 4 - 1) / max + 1;
				}
				if (coarse <= 3)
				{
					return coarse == 1 ? ResourceIds.coarseFill1 : coarse == 2 ? ResourceIds.coarseFill2 : ResourceIds.coarseFill3;
				}
			}
		}
		return 0;
	}

	// converts screen coordinates to isometric cell coordinates, rounding toward negative infinity
	void toCell(int x, int y, Util.Point point)
	{
		int sx = x + (int) scrollX + 65;
		// y is doubled to undo the 2:1 isometric squash, then the two 128-wide diagonal axes come
		// from difference and sum; with no scroll, tap (0,0) gives diff -139 and sum 269, so cell
		// (-1,1).
		int sy = (y + (int) scrollY + 102) * 2;
		int diff = sx - sy;
		point.x = (diff < 0 ? diff - 127 : diff) / 128 + 1;
		int sum = sx + sy;
		point.y = (sum < 0 ? sum - 127 : sum) / 128 - 1;
	}

	public void setViewport(int viewWidth, int viewHeight, float viewScale)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.viewScale = viewScale;
	}

	// picks a random explored free cell at the given distance from center that is reachable from it
	boolean findRandomCell(Util.Point center, int minDist, int maxDist, int limit, Util.Point out)
	{
		// Up to 150 random tries in a square of half-size maxDist; a point counts if either offset
		// reaches minDist, so the area is a square ring.
		if (maxDist >= 1 && maxDist >= minDist)
		{
			for (int attempt = 0; attempt < 150; attempt++)
			{
				Util.Rand random = state.random;
				int span = maxDist * 2 + 1;
				int dx = random.nextInt(span) - maxDist;
				int dy = state.random.nextInt(span) - maxDist;
				if (Math.abs(dx) >= minDist || Math.abs(dy) >= minDist)
				{
					int cx = dx + center.x;
					int cy = dy + center.y;
					if (cx > 0 && cy > 0)
					{
						int rowWidth = width;
						// Border cells are excluded and the cell must be explored and free; out is
						// written before the path check, so after false it may hold a rejected
						// cell.
						if (cx < rowWidth - 1 && cy < height - 1 && explored[rowWidth * cy + cx] > 0 && state.isFree(cx, cy))
						{
							out.set(cx, cy);
							// The route is searched from the candidate back to center, with limit
							// passed through to findPath.
							if (state.findPath(out, center, null, true, 9, 20, limit, true, 0) > 0)
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
