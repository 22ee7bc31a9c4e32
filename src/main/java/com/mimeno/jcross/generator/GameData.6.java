package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.g.EncodedCounter;
import com.mimeno.jcross.g.ItemDef;
import com.mimeno.util.Util;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;

public abstract class GameData {

	public static final int[] LEVEL_MULTIPLIERS = new int[]{0, 0, 1};
	public static final int[] timeLimits = new int[]{30, 60, 90};
	public static final int[] sizes = new int[]{12, 15, 18, 21};

	static final int[] BONUS_STEPS = new int[]{5, 9, 12, 15};
	public static final int[] PENALTY_TIMES = new int[]{20, 24, 28, 36};
	public static final int[] tintColors = {
		-1,
		-9256449,
		-602787,
		-5335553,
	};
	public static final int[] highlightColors = new int[]{-9256449, -19900, -8798389};

	static final int[] bitFlags = new int[]{16, 32, 1, 2, 4, 8, 128, 256};
	static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(
		100, 2,
		100, 4,
		100, 8,
		60, 0x10,
		60, 0x20
	);


	public static class ColorSlot {

		int code;
		int colorValue;

		public ColorSlot(int code, int colorValue) {
			this.code = code;
			this.colorValue = colorValue;
		}
	}

	public static ColorSlot[] TOOL_OPTIONS = new ColorSlot[]{
		new ColorSlot(0x10, ResourceIds.optionLabel16),
		new ColorSlot(0x20, ResourceIds.optionLabel32),
	};

	public static ColorSlot[] ITEM_OPTIONS = new ColorSlot[]{
		new ColorSlot(0x01, ResourceIds.optionLabel1),
		new ColorSlot(0x02, ResourceIds.optionLabel2),
		new ColorSlot(0x80, ResourceIds.optionLabel128),
		new ColorSlot(0x100, ResourceIds.optionLabel256),
		new ColorSlot(0x4, ResourceIds.optionLabel4),
		new ColorSlot(0x8, ResourceIds.optionLabel8),
		new ColorSlot(0x40, ResourceIds.optionLabel64),
		new ColorSlot(0x1000, ResourceIds.optionLabel4096),
	};

	public static final HashMap cache = new HashMap();
	public static final int[] order = new int[]{0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11};
	static final int[] pathCosts = new int[]{0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 0x412, 0xc00, 0xc09};
	static final int[] BASE_CODES = new int[]{400, 401, 402, 403, 404, 405};
	static final int[] ALT_IDS = new int[]{400, 401, 403, 404, 405, 406};
	static final DropTable CERTAIN_DROPS = new DropTable(new DropEntry(100, 172, 1, 0));
	static final DropTable RANDOM_DROPS = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));
	static final int[] BASE_SIZES = new int[]{140, 128, 172};

	public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);
	public static final Encounter DEFAULT_SCENARIO = new Encounter(180, 0x1200, GameData.BASE_STATS).setSpriteSize(0x1e, 0x50);
	static final Stats STAT_BRUTE = new Stats(15, 5, 2, 3, 100);
	static final Stats STAT_SCOUT = new Stats(6, 3, 1, 3, 10);
	static final Stats STAT_ARCHER = new Stats(8, 3, 1, 3, 10);
	static final Stats STAT_MAGE = new Stats(13, 3, 1, 3, 10);
	static final Stats STAT_SOLDIER = new Stats(10, 4, 2, 3, 15);
	static final Stats STAT_KNIGHT = new Stats(12, 5, 3, 3, 15);
	static final Stats STAT_WARRIOR = new Stats(15, 7, 4, 3, 20);
	static final Stats STAT_VETERAN = new Stats(17, 8, 5, 3, 20);
	static final Stats STAT_TROLL = new Stats(24, 11, 8, 3, 30);
	static final Stats STAT_OGRE = new Stats(26, 12, 8, 3, 30);
	static final Stats STAT_DRAGON = new Stats(30, 16, 11, 3, 40);
	static final HashMap cacheByKey = new HashMap();
	/**
	 * One filter slot per tint colour; every slot starts null.
	 */
	public static PorterDuffColorFilter[] tintFilters = new PorterDuffColorFilter[GameData.tintColors.length];


	public static class BoardState {

		/**
		 * These containers are static and shared by every board.
		 */
		private static final PriorityQueue openQueue = new PriorityQueue(256, new PathNode.PathNodeComparator());
		private static final TreeMap sortedEntries = new TreeMap();
		private static final ArrayDeque fillStack = new ArrayDeque();

		static Util.Point scratchPoint = new Util.Point();

		public int seed;

		public int width;

		public int height;

		public int difficulty;
		int maxCount;

		DungeonInfo layout;
		public ArrayList critters = new ArrayList();
		public ArrayList clueList = new ArrayList();


		public short[] cellFlags;
		public byte[] cellShades;
		public Square[] cells;
		public Slot[] items;

		int checkpoint;
		public boolean hasSelection;
		Hero2 goal2;
		public Hero goal;
		Ability[] notes;

		public Hero2 document2;
		Creature anchorTile;
		int difficulty2;
		public SpawnSlot[] checkpoints = new SpawnSlot[3];
		int cursorIndex;

		ArrayList pendingList = new ArrayList();
		ArrayList extras = new ArrayList();
		Creature activeClue;
		Slot activeItem;
		public int area;
		Util.Point[] anchors;
		int scoreA;
		int scoreB;
		int scoreC;

		Util.Point lastCell;
		HintRecord lastAction;

		Creature cursorItem;
		ItemDef colorScheme;

		Util.LcgRandom hashA = new Util.LcgRandom();
		Util.LcgRandom colMarks = new Util.LcgRandom();

		/**
		 * Fields go out in a fixed order and several are gated by bits of flags, so any reader
		 * must test the same bits in the same order.
		 */
		public void write(DataOutputStream dataOutputStream) throws IOException {
			short flags = 0;
			if (hasSelection && (pendingList.isEmpty() == false)) {
				flags = (short) 1;
			}

			if (clueList.contains(this.goal) == false) {
				flags = (short) (flags | 0x2);
			}

			if (this.goal2 != null) {
				flags = (short) (flags | 0x4);
			}

			if (this.document2.skills.isEmpty() == false) {
				flags = (short) (flags | 0x20);
			}
			if (notes != null && notes.length > 0) {
				flags = (short) (flags | 0x40);
			}
			if (this.activeClue != null) {
				flags = (short) (flags | 0x8);
			}

			if (difficulty2 != 0) {
				flags = (short) (flags | 0x10);
			}

			// Anchor bits use 0x100, 0x200 and 0x400, which stay inside the short.
			if (anchors != null) {
				for (int z = 0; z < 3; ++z) {
					if (anchors[z] != null) {
						flags |= (short) (0x100 << z);
					}
				}
			}
			dataOutputStream.writeShort(flags);
			dataOutputStream.writeInt(this.seed);
			dataOutputStream.writeByte(this.difficulty);
			dataOutputStream.writeByte(this.maxCount);
			// Two zero ints are always written here and must be skipped on read.
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeShort(this.width);
			dataOutputStream.writeShort(this.height);
			dataOutputStream.writeInt(hashA.getSeed());
			dataOutputStream.writeInt(colMarks.getSeed());
			if ((flags & 0x10) != 0) {
				dataOutputStream.writeByte(difficulty2);
			}
			// When both dimensions are below 256, positions fit in a byte, and entities and
			// anchors are written in the short form.
			boolean isSmall = this.width < 0x100 && this.height < 0x100;

			for (int i = 0; i < this.area; ++i) {
				Square square = this.cells[i];
				boolean isMarked = this.cellShades[i] != 0;
				// number of following cells equal to this one, at most 17
				int count = 0;
				for (int n = i + 1; n < this.area && count < 17; ++n, ++count) {
					Square other = this.cells[n];
					boolean markedOther = this.cellShades[n] != 0;
					if (square.type != other.type || square.value != other.value || isMarked != markedOther) {
						break;
					}
				}

				// A run of count + 1 equal cells (same type, value and mark) is written as a
				// marker byte whose low nibble is 0xf and whose high nibble is count - 2, followed
				// by one ordinary cell byte. For example, four equal cells give count 3, marker
				// 0x1f, then the cell. The cap of 17 keeps the high nibble at 15 or less.
				if (count >= 2) {
					dataOutputStream.writeByte(count - 2 << 4 | 0xf);
					// Together with the loop's ++i, this skips the count repeated cells, so the
					// cell written below stands for the whole run.
					i += count;
				}
				int packHeader = square.type & 0xf;
				byte value = square.value;
				boolean hasVar = !(value < 7 && value >= 0);
				// Cell byte layout: type in bits 0-3 and the value in bits 4-6 when it is 0 to 6.
				// Any other value, including a negative byte, stores 7 in bits 4-6 and follows the
				// header with a full value byte. Bit 7 carries the mark.
				packHeader |= hasVar ? 112 : value << 4;
				if (isMarked) {
					packHeader |= 0x80;
				}
				dataOutputStream.writeByte(packHeader);
				if (hasVar) {
					dataOutputStream.writeByte(square.value);
				}
			}
			dataOutputStream.writeInt(critters.size());

			Iterator iterator = critters.iterator();
			while (iterator.hasNext()) {
				Slot slot = (Slot) iterator.next();
				Util.writeCompactInt(dataOutputStream, slot.definition.kind);
				slot.writeTo(dataOutputStream, isSmall);
			}

			if ((flags & 0x2) != 0) {
				dataOutputStream.writeShort(this.goal.definition.kind);
				this.goal.writeTo(dataOutputStream, isSmall);
			}
			if ((flags & 0x4) != 0) {
				dataOutputStream.writeByte(this.goal2.kind);
			}

			if ((flags & 0x20) != 0) {
				// at most three slots are saved
				int count = Math.min(document2.skills.size(), 3);
				dataOutputStream.writeByte(count);

				for (int n = 0; n < count; ++n) {

					SpawnSlot spawnSlot = checkpoints[n];
					int slotFlags = 0;
					if (spawnSlot != null) {
						slotFlags = 1;
						if (spawnSlot.anchor != null) {
							slotFlags |= 2;
						}

						if (spawnSlot.flagged) {
							slotFlags |= 0x10;
						}

						if (spawnSlot.dirty) {
							slotFlags |= 0x20;
						}
					}

					dataOutputStream.writeByte(slotFlags);

					if (spawnSlot != null) {
						dataOutputStream.writeShort(spawnSlot.flags);
						// pending is clamped at zero so that the single byte holds no negative
						// value.
						dataOutputStream.writeByte(Math.max(spawnSlot.pending.getValue(), 0));
						dataOutputStream.writeInt(spawnSlot.redoData.getValue());
						dataOutputStream.writeByte(spawnSlot.count);
					}
				}
			}

			if ((flags & 0x40) != 0) {
				dataOutputStream.writeByte(notes.length);
				for (Ability note : notes) {
					note.write(dataOutputStream, false);
				}
			}

			dataOutputStream.writeInt(clueList.size());
			iterator = clueList.iterator();

			while (iterator.hasNext()) {
				Creature creature = (Creature) iterator.next();
				Util.writeCompactInt(dataOutputStream, creature.definition.kind);
				creature.writeTo(dataOutputStream, isSmall);
			}

			// This value has no flag bit; it appears only when anchorTile is null.
			if (this.anchorTile == null) {
				dataOutputStream.writeShort(this.cursorIndex);
			}

			if ((flags & 0x1) != 0) {
				dataOutputStream.writeShort(pendingList.size());
				iterator = pendingList.iterator();

				while (iterator.hasNext()) {
					Creature creature = (Creature) iterator.next();
					// Indices refer to positions in clueList as written above.
					int index = clueList.indexOf(creature);
					if (index != -1) {
						dataOutputStream.writeInt(index);
					}
				}
			}

			if (this.anchors != null) {
				for (int z = 0; z < 3; ++z) {
					Util.Point anchor = this.anchors[z];
					if (anchor != null) {
						if (isSmall) {
							dataOutputStream.writeByte(anchor.x);
							dataOutputStream.writeByte(anchor.y);
						} else {
							dataOutputStream.writeShort(anchor.x);
							dataOutputStream.writeShort(anchor.y);
						}
					}
				}
			}
			if ((flags & 0x8) != 0) {
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(scoreA);
				dataOutputStream.writeInt(scoreB);
				dataOutputStream.writeInt(scoreC);
				dataOutputStream.writeInt(lastCell == null ? 0 : lastCell.x);
				dataOutputStream.writeInt(lastCell == null ? 0 : lastCell.y);
				dataOutputStream.writeInt(lastAction == null ? 0 : lastAction.effectId);
				dataOutputStream.writeInt(colorScheme == null ? 0 : colorScheme.id);
				writeTile(dataOutputStream, activeClue, false);
				writeTile(dataOutputStream, activeItem, false);
				dataOutputStream.writeInt(extras.size());
				iterator = extras.iterator();
				while (iterator.hasNext()) {
					writeTile(dataOutputStream, (Slot) iterator.next(), true);
				}
				writeTile(dataOutputStream, cursorItem, false);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
			}
		}

		Creature spawnItem(int kindId, int x, int y, boolean marked, int level) {
			Encounter critterDescription = GameData.critterDescOf(kindId);
			Creature item = new Creature(this, critterDescription);
			Util.Point position = item.position;
			position.x = x;
			position.y = y;
			item.isMarked = marked;
			item.level = level;
			this.addItem(item, true);
			return item;
		}

		Slot spawnCritter(int kindId, int x, int y, boolean marked) {
			return this.addCritter((EntityType) GameData.cacheByKey.get(kindId), x, y, marked);
		}

		Slot addCritter(EntityType definition, int x, int y, boolean marked) {
			Slot slot = new Slot(definition);
			Util.Point position = slot.position;
			position.x = x;
			position.y = y;
			slot.isMarked = marked;
			this.placeCritter(slot, true);
			return slot;
		}

		public void shuffle() {
			Util.LcgRandom random = this.colMarks;
			int now = (int) System.currentTimeMillis();
			// The seed is mixed with the clock, so repeated shuffles of one board differ.
			random.setSeed(this.seed ^ now);
			this.revealAroundHero(null);
		}

		boolean swapCritters(Slot critterA, Slot critterB) {
			if ((critterA.definition.hasSprite() != false) || ((critterB.definition.hasSprite() != false))) {
				return false;
			}

			Util.Point posA = critterA.position;
			Util.Point posB = critterB.position;

			int tmp = posA.x;
			posA.x = posB.x;
			posB.x = tmp;

			tmp = posA.y;
			posA.y = posB.y;
			posB.y = tmp;

			// Only single-cell critters reach here, so the two target cells are the only entries
			// to update.
			this.items[posA.y * this.width + posA.x] = critterA;
			this.items[posB.y * this.width + posB.x] = critterB;
			return true;
		}

		boolean hasClearPath(Util.Point from, Util.Point target) {
			// The walk mutates the shared static scratchPoint, so this must not run concurrently
			// or nest.
			Util.Point current = scratchPoint;
			current.x = from.x;
			current.y = from.y;

			int stepX = current.x < target.x ? 1 : -1;
			int stepY = current.y < target.y ? 1 : -1;

			int absDx = Math.abs(target.x - current.x);
			int absDy = Math.abs(target.y - current.y);

			boolean isStraightOrDiagonal = absDx == 0 || absDy == 0 || absDx == absDy;
			if (isStraightOrDiagonal == false && isCellMarked(current.x + stepX, current.y + stepY)) {
				// first take one orthogonal step if only the other side is open
				boolean stepped = false;
				if (absDx > absDy) {
					if (!isCellMarked(current.x + stepX, current.y) && isCellMarked(current.x, current.y + stepY)) {
						current.y += stepY;
						stepped = true;
					}
				} else {
					if (!isCellMarked(current.x, current.y + stepY) && isCellMarked(current.x + stepX, current.y)) {
						current.x += stepX;
						stepped = true;
					}
				}
				if (stepped) {
					stepX = current.x < target.x ? 1 : -1;
					stepY = current.y < target.y ? 1 : -1;
					absDx = Math.abs(target.x - current.x);
					absDy = Math.abs(target.y - current.y);
				}
			}

			// Bresenham-like line walk: test each cell along the line until blocked or reached target
			int initialError = absDx - absDy;
			int error = initialError;
			for (int steps = 0; ; ++steps) {
				if (steps > 0 && !isCellMarked(current.x, current.y)) {
					return false;
				}
				if (current.x == target.x && current.y == target.y) {
					return true;
				}
				int doubleError = error * 2;

				boolean shouldStepX = doubleError > -absDy;
				boolean shouldStepY = doubleError < absDx;

				// Check for diagonal passage requiring at least one free side
				if (shouldStepX && shouldStepY) {
					// freeSides reaches zero only when doubleError equals initialError and both
					// orthogonal neighbours are closed. Then the diagonal step would slip between
					// two closed cells, so the path fails. With one side open the walk continues.
					int freeSides = (doubleError >= initialError && !isCellMarked(current.x + stepX, current.y)) ? 1 : 2;
					if (doubleError <= initialError && !isCellMarked(current.x, current.y + stepY)) {
						--freeSides;
					}
					if (freeSides <= 0) {
						return false;
					}
				}

				if (shouldStepX) {
					current.x += stepX;
					error -= absDy;
				}
				if (shouldStepY) {
					current.y += stepY;
					error += absDx;
				}
			}
		}

		boolean canMoveAlong(Util.Point from, Util.Point to, int w, int h) {
			// Out of range returns false without walking the path.
			return GameData.inRange(from, to, w, h) ? this.hasClearPath(from, to) : false;
		}

		void updateCheckpoint() {
			// checkpoint counts how many more enabled objects maxCount allows. It is negative when
			// the board exceeds it.
			this.checkpoint = this.maxCount - this.countObjects();
		}

		void addItem(Creature creature, boolean configure) {
			if (!creature.isStatic()) throw new RuntimeException("addObj: obj");

			Util.Point position = creature.position;
			int index = position.y * this.width + position.x;
			if (this.items[index] != null) throw new RuntimeException("addCritter: tile occupied");

			if (configure) creature.applyConfig(this);

			this.clueList.add(creature);
			this.items[index] = creature;
		}

		void placeCritter(Slot slot, boolean configure) {
			if (slot.isStatic()) throw new RuntimeException("addObj: critter");
			Util.Point position = slot.position;
			int index = position.y * this.width + position.x;

			if (this.items[index] != null) throw new RuntimeException("addObj: tile occupied");

			if (configure) slot.applyConfig(this);

			this.critters.add(slot);
			// A sprite covers shapeW columns by shapeH rows, swapped when marked. Rows run upward
			// from position.y. For example, shapeW 2 and shapeH 3 at (5,10) fill columns 5-6 of
			// rows 10, 9 and 8.
			if (slot.definition.hasSprite()) {
				// fill entire shape bounds with same slot, upward from the base row
				for (int h = 0; h < (slot.isMarked ? slot.definition.shapeW : slot.definition.shapeH); ++h) {
					for (int w = 0; w < (slot.isMarked ? slot.definition.shapeH : slot.definition.shapeW); ++w) {
						this.items[(position.y - h) * this.width + position.x + w] = slot;
					}
				}
			} else {
				// single-cell item
				this.items[index] = slot;
			}
		}

		void allocate(boolean withBoard, boolean withShades) {
			if (withBoard) {
				// Every index is y * width + x, so area must cover width * height.
				this.cells = new Square[this.area];
				this.items = new Slot[this.area];
				this.cellFlags = new short[this.area];
			}
			if (withShades) this.cellShades = new byte[this.area];
		}

		boolean canMoveTo(Slot slot, int x, int y) {
			if (slot.definition.hasSprite() != false) {
				return false;
			}
			Util.Point position = slot.position;
			// Sprite critters never move, and moving to the current cell is refused.
			return (position.x != x || position.y != y) ? this.isEmptyAt(x, y) : false;
		}

		public int countObjects() {
			int count = 0;

			Iterator iterator = this.critters.iterator();

			while (iterator.hasNext()) {
				Slot slot = (Slot) iterator.next();
				if (slot.isEnabled(this) != false) {
					count++;
				}
			}

			iterator = this.clueList.iterator();

			while (iterator.hasNext()) {
				Creature creature = (Creature) iterator.next();
				if (creature.isEnabled(this) != false) {
					count++;
				}
			}

			// When the layout requires a bonus and none is on the board yet, the missing bonus
			// counts as one more object.
			return this.layout.requiresBonus && this.hasBonusCell() == false ? count + 1 : count;
		}

		void removeObject(Slot slot) {
			// Read before the board is changed, so the checkpoint is updated only if the object
			// was counted.
			boolean wasEnabled = slot.isEnabled(this);

			if (slot.definition.hasSprite()) {
				// remove from all cells occupied by a sprite shape
				for (int zStep = 0; zStep < (slot.isMarked ? slot.definition.shapeW : slot.definition.shapeH); ++zStep) {
					for (int xStep = 0; xStep < (slot.isMarked ? slot.definition.shapeH : slot.definition.shapeW); ++xStep) {
						this.items[(slot.position.y - zStep) * this.width + slot.position.x + xStep] = null;
					}
				}
			} else {
				// remove from single cell
				this.items[slot.position.y * this.width + slot.position.x] = null;
			}
			if (slot.isStatic()) {
				Creature movable_slot = (Creature) slot;
				if (this.anchorTile == movable_slot) {
					this.anchorTile = null;
				} else if (this.anchorTileB == movable_slot) {
					this.anchorTileB = null;
					this.goal2 = null;
				} else if (movable_slot.isRangeA()) {
					// Only the first checkpoint anchored to this object is cleared.
					for (int itemidx = 0; itemidx < 3; itemidx++) {
						SpawnSlot scrollSlot = this.checkpoints[itemidx];
						if (scrollSlot != null && scrollSlot.anchor == movable_slot) {
							scrollSlot.anchor = null;
							break;
						}
					}
				}
				this.pendingList.remove(movable_slot);
				this.clueList.remove(movable_slot);
				// Children of the removed object lose their parent link rather than being removed.
				Iterator iterator = this.clueList.iterator();

				while (iterator.hasNext()) {
					Creature other = (Creature) iterator.next();
					if (other.parent == movable_slot) {
						other.parent = null;
					}
				}

			} else {
				this.critters.remove(slot);
			}
			if (wasEnabled) {
				this.updateCheckpoint();
			}
		}

		// labels connected regions: the low 10 bits of cellFlags in the first pass, the bits above in the second
		void labelRegions(boolean clear) {
			int region = 0;
			int group = 0;
			int xx;
			// Group ids 1, 2, ... fill the low 10 bits. Region ids are shifted left by 10, so a
			// cell can carry both.
			if (clear) for (int pos = 0; pos < this.area; ++pos) this.cellFlags[pos] = 0;

			for (int yy = 0; yy < this.height; ++yy) {
				for (xx = 0; xx < this.width; ++xx) {
					int pos = this.width * yy + xx;
					Square square = this.cells[pos];
					if (this.cellFlags[pos] == 0 && (optionSpecs[square.type].pulsing)) {
						group++;
						this.floodFill(xx, yy, (short) group, false);
					}
				}
			}

			for (int yy = 0; yy < this.height; ++yy) {
				for (xx = 0; xx < this.width; ++xx) {
					int pos = this.width * yy + xx;
					Square square = this.cells[pos];
					// Only the upper bits are tested, so cells already labelled in the first pass
					// can still join a region.
					if ((this.cellFlags[pos] & ~1023) == 0 && (optionSpecs[square.type].stacking)) {
						++region;
						this.floodFill(xx, yy, (short) (region << 10), true);
					}
				}
			}
		}

		boolean refreshMarks(boolean bright) {
			// Only the bits above the low 10 are compared, so this is the second-pass region of
			// the goal cell.
			int goalRegion = this.cellFlags[this.goal.position.y * this.width + this.goal.position.x] & ~1023;
			for (int y = 0; y < this.height; ++y) {
				for (int x = 0; x < this.width; ++x) {
					int pos = y * this.width + x;
					if (this.cellShades[pos] != 0) {
						// Shaded cells next to the goal's region become 1 when bright and 127
						// otherwise. All other shaded cells become -1. Unshaded cells stay 0.
						this.cellShades[pos] = (byte) (this.touchesGroup(x, y, goalRegion) ? (bright) ? 1 : 127 : -1);
					}
				}
			}
			return bright;
		}

		// reveals the cells around the hero; returns whether anything changed
		boolean revealAroundHero(MoveRecord move) {
			if (move != null) {
				move.found = false;
			}
			int goalx = this.goal.position.x;
			int goaly = this.goal.position.y;

			boolean changed = this.floodCheck(goalx, goaly, move);

			int goalCell = this.cells[goalx + goaly * this.width].type;
			if (Util.isOneOf3(goalCell, 3, 8, 9)) {
				// The non-short-circuit | runs all four checks even after one reports a change.
				changed |= this.floodCheck(goalx - 1, goaly, move) |
					this.floodCheck(goalx + 1, goaly, move) |
					this.floodCheck(goalx, goaly - 1, move) |
					this.floodCheck(goalx, goaly + 1, move);
			}
			if (Util.isOneOf3(goalCell, 3, 8, 9)) {
				// The 3x3 block is clipped to the board on every side.
				int startY = goaly > 0 ? goaly - 1 : goaly;
				for (int y = startY; y < this.height && y <= goaly + 1; ++y) {
					int startX = goalx > 0 ? goalx - 1 : goalx;
					for (int x = startX; x < this.width && x <= goalx + 1; ++x) {
						int idx = this.width * y + x;
						// Only positive shades count as revealed, so cells set to -1 by
						// refreshMarks are revealed again.
						if (this.cellShades[idx] > 0) {
							continue;
						}
						// Cells inside a first-pass group are skipped unless they are type 9 with
						// bit 32 of the value clear.
						if ((this.cellFlags[idx] & 1023) != 0) {
							Square cell = this.cells[idx];
							if (cell.type != 9 || (cell.value & 32) != 0) {
								continue;
							}
						}
						// reveal the cell
						this.cellShades[idx] = 1;

						if (move != null && move.found == false) {
							Slot slot = this.items[idx];
							if (slot instanceof Creature) {
								if (GameData.isPair(move.clue.level, ((Creature) slot).level)) {
									move.found = true;
								}
							}
						}
						changed = true;
					}

				}

			}
			return changed;
		}

		public static class SpawnSlot {
			Creature anchor;
			boolean flagged;
			boolean dirty;
			EncodedCounter pending;
			public EncodedCounter redoData;
			int flags;
			int count;

			public SpawnSlot() {
				this.pending = new EncodedCounter();
				this.redoData = new EncodedCounter();
			}

			public SpawnSlot(Ability ability) {
				this.pending = new EncodedCounter();
				this.redoData = new EncodedCounter();
				this.flags = ability.getFlags();

				// Gives 1, or 2 with flag 0x100000, plus one more with the special boost, so the
				// range is 1 to 3.
				int level = ability.hasFlagSet(0x100000, true) ? 2 : 1;
				if (ability.hasSpecialBoost()) {
					level++;
				}
				this.pending.setValue(level);
				this.count = ability.getBonusTier(true);
			}
		}


		static class MoveRecord {
			Creature clue;
			boolean found;
		}
	}
}
