package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.game.GameItems;
import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

public abstract class GameData {

	public static final int LEVEL_MULTIPLIERS[] = {0, 0, 1};

	public static final int timeLimits[] = {30, 60, 90};

	/**
	 * sizes[0..2] are the caps of the three unlock slots; sizes[difficulty] is the cap otherwise.
	 */
	public static final int sizes[] = {12, 15, 18, 21};
	static final int[] BONUS_STEPS = {5, 9, 12, 15};
	public static final int[] PENALTY_TIMES = {20, 24, 28, 36};

	static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 128, 256};

	// weight / flag pairs
	static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(
		100, 2,
		100, 4,
		100, 8,
		60, 16,
		60, 32
	);

	public static ColorSlot[] ITEM_OPTIONS = {
		new ColorSlot(1, ResourceIds.resIdLcH),
		new ColorSlot(2, ResourceIds.resIdLcD),
		new ColorSlot(128, ResourceIds.resIdLcE),
		new ColorSlot(256, ResourceIds.resIdLcC),
		new ColorSlot(4, ResourceIds.resIdLcF),
		new ColorSlot(8, ResourceIds.resIdLcJ),
		new ColorSlot(64, ResourceIds.resIdLcG),
		new ColorSlot(4096, ResourceIds.resIdLcA),
	};

	public static final HashMap cache = new HashMap<>();

	public static final int order[] = {0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11};

	static final int[] pathCosts = {0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 1042, 3072, 3081};

	static final int BASE_IDS[] = {400, 401, 402, 403, 404, 405};

	static final int[] ALT_IDS = {400, 401, 403, 404, 405, 406};

	static final DropTable DROPS_WITH_ALT = new DropTable(
		new DropEntry(39, 140),
		new DropEntry(29, 128),
		new DropEntry(20, 148, 6),
		new DropEntry(12, 166, 9)
	).withAltEntries(
		new DropEntry(39, 140),
		new DropEntry(29, 128),
		new DropEntry(20, 148, 16),
		new DropEntry(12, 166, 17)
	);

	static final DropTable SINGLE_DROP = new DropTable(
		new DropEntry(100, 172, 1, 0)
	);

	static final DropTable UNIFORM_DROPS = new DropTable(
		new DropEntry(10, 120),
		new DropEntry(10, 122),
		new DropEntry(10, 121),
		new DropEntry(10, 123),
		new DropEntry(10, 146)
	);

	static final int[] BASE_SIZES = {140, 128, 172};

	public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);

	public static final Encounter DEFAULT_SCENARIO = new Encounter(
		180,
		4608,
		GameData.BASE_STATS
	).setSpriteSize(30, 80);

	static final Stats ELITE_STATS = new Stats(15, 5, 2, 3, 100);
	static final Stats WEAK_STATS = new Stats(8, 3, 1, 3, 10);
	static final Stats LIGHT_STATS = new Stats(10, 4, 2, 3, 15);
	static final Stats TIER3_STATS = new Stats(26, 12, 8, 3, 30);
	static final Stats TIER4_STATS = new Stats(33, 16, 11, 3, 40);
	// stats at level 1, grown towards the rolled stats by level
	static final Stats LEVEL1_STATS = new Stats(8, 3, 1, 3, 0);
	// range from which the final stats are rolled
	public static final Stats MAX_STATS_LOW = new Stats(36, 14, 8, 3, 0);
	public static final Stats MAX_STATS_HIGH = new Stats(60, 22, 16, 5, 0);

	static final Stats[] REDUCED_TIER_STATS = {
		GameData.STAT_LORD, GameData.STAT_LORD, GameData.STAT_LORD,
		new Stats(GameData.TIER3_SOURCE_STATS, -3, -1, -1, 0, 0),
		new Stats(GameData.TIER4_SOURCE_STATS, -4, -1, -1, 0, 0)
	};
	static final Stats[] TIER_STATS = {
		GameData.STAT_KNIGHT, GameData.STAT_KNIGHT, GameData.STAT_WARDEN, GameData.TIER3_STATS, GameData.TIER4_STATS
	};
	static final Stats[] BOOSTED_TIER_STATS = {
		GameData.STAT_MAGE,
		new Stats(GameData.STAT_KNIGHT, 10, 0, 0, 0, 0),
		new Stats(GameData.STAT_WARDEN, 15, 0, 0, 0, 0),
		new Stats(GameData.TIER3_STATS, 20, 0, 0, 0, 0),
		new Stats(GameData.TIER4_STATS, 30, 0, 0, 0, 0)
	};

	public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[GameData.tintColors.length];

	static class Threshold {
		int limit;
		boolean enabled;
		int count;
		int mask;

		public Threshold(int level, boolean allow, int countVal, int maskVal) {
			limit = level;
			enabled = allow;
			count = countVal;
			mask = maskVal;
		}
	}

	public static class ColorSlot {
		int code;
		int colorValue;

		public ColorSlot(int code, int color) {
			this.code = code;
			this.colorValue = color;
		}
	}

	/**
	 * Stat block: hp, attack, count limit, speed and a bonus value.
	 */
	public static class Stats {
		public int hp;
		public int attack;
		public int countMax;
		public int speed;
		int bonus;

		public Stats(int hp, int attack, int countMax, int speed, int bonus) {
			this.hp = hp;
			this.attack = attack;
			this.countMax = countMax;
			this.speed = speed;
			this.bonus = bonus;
		}

		public Stats(Stats base, int hp, int attack, int countMax, int dc, int pdc) {
			this.hp = base.hp + hp;
			this.attack = base.attack + attack;
			this.countMax = base.countMax + countMax;
			this.speed = base.speed + dc;
			this.bonus = base.bonus + pdc;
		}
	}

	static class PathNode {

		int col;
		int col2;
		int cost;
		int cost2;
		int cost3;
		PathNode parent;
		int depth;

		PathNode(int col, int col2) {
			this.col = col;
			this.col2 = col2;
		}

		static class PathNodeComparator implements Comparator {

			public int compareCost(PathNode node1, PathNode node2) {
				// Orders nodes by cost2, ascending.
				if (node1.cost2 < node2.cost2) {
					return -1;
				} else if (node1.cost2 > node2.cost2) {
					return 1;
				} else {
					return 0;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareCost((PathNode) o1, (PathNode) o2);
			}
		}
	}

	public static class Ability {
		private final Stats stats = new Stats(0, 0, 0, 0, 0);
		private final Stats effective = new Stats(0, 0, 0, 0, 0);
		public final Encounter type;
		private int level;
		public int flags;
		final int addProgress;
		public int boostTicks;
		// bit mask of unlocked level cap slots
		private int getProgress;
		public String label;
		private GameItems.ItemDef boost;
		public final int difficulty;

		private GameItems.PathNodeHolder progress = new GameItems.PathNodeHolder();

		public Ability(int info, int progress, int meaning) {
			this.type = critterDescOf(info);
			this.addProgress = progress;
			this.difficulty = meaning;

			randomizeStats();
			initProgress();
		}

		private void updateStats(boolean base) {
			Stats selected = effective;
			Stats src = LEVEL1_STATS;

			selected.hp = scaleStat(src.hp, stats.hp);
			if (hasSpecialBoost()) {
				selected.hp += 5;
			}

			// Only hp is refreshed here; the other fields keep their last computed values.
			if (base) {
				return;
			}

			selected.attack = scaleStat(src.attack, stats.attack);
			selected.countMax = scaleStat(src.countMax, stats.countMax);
			selected.speed = scaleStat(src.speed, stats.speed);
		}

		// starts 20% of the way from min to max, then grows with the level
		private int scaleStat(int min, int max) {
			// Adds about a third before each divide by 1000, so results round instead of truncate.
			// For min 8 and max 36, start is 13933/1000 = 13; level 1 gives 13 and level 21 gives
			// 13 + 23 = 36, the full rolled value.
			int start = (min * 1000 + (max - min) * 200 + 333) / 1000;
			return start + ((max - start) * (this.level - 1) * 1000 / 20 + 333) / 1000;
		}

		public static int levelFromXp(int xp) {
			if (xp <= 0) {
				return 1;
			}

			// Rough inverse of xpForLevel, with the integer xp/300 done first; the checks below
			// correct it by at most one level. For xp 900: sqrt(25)/2 + 0.5 = 3, and 900 lies in
			// [900, 1800), so 3 stands.
			int i = (int) (Math.sqrt(xp / 300 * 8 + 1) / 2.0 + 0.5);
			if (xp < xpForLevel(i)) {
				i--;
			} else if (xp >= xpForLevel(i + 1)) {
				i++;
			}
			return i;
		}

		private static int midpoint(int min, int max) {
			return (min + max) / 2;
		}

		public static int xpForLevel(int level1) {
			// level*(level-1) is always even, so the halving is exact. Level 1 needs 0, level 2
			// needs 300, level 3 needs 900, level 4 needs 1800.
			return level1 * (level1 - 1) / 2 * 300;
		}

		private static int weightedMix(int min, int max) {
			return min + (max - min) * 80 / 100;
		}

		private void randomizeStats() {
			// Seeded from addProgress, so one seed always yields the same stats and flags. Adding,
			// removing or reordering any rng draw below changes every result after it.
			Util.LcgRandom rng = new Util.LcgRandom(this.addProgress);
			rng.advance();

			// Both indices are drawn on every path, even when one goes unused, so later draws stay
			// aligned.
			int boostIndex = rng.nextInt(3);
			int raiseIndex = rng.nextInt(3);

			int minHp = MAX_STATS_LOW.hp;
			int maxHp = MAX_STATS_HIGH.hp;
			int minAt = MAX_STATS_LOW.attack;
			int maxAt = MAX_STATS_HIGH.attack;
			int minCm = MAX_STATS_LOW.countMax;
			int maxCm = MAX_STATS_HIGH.countMax;

			if (!this.type.flagHidden && !this.type.flagBoss && this.difficulty < 3) {
				// weaker: lower the upper bound of one stat
				if (raiseIndex == 0) {
					// Example for hp: 36..60 becomes 36..48.
					maxHp = midpoint(minHp, maxHp);
				} else if (raiseIndex == 1) {
					maxAt = midpoint(minAt, maxAt);
				} else {
					maxCm = midpoint(minCm, maxCm);
				}
			} else {
				// stronger: raise the lower bound of one stat, then of another
				if (boostIndex == 0) {
					minHp = midpoint(minHp, maxHp);
				} else if (boostIndex == 1) {
					minAt = midpoint(minAt, maxAt);
				} else {
					minCm = midpoint(minCm, maxCm);
				}
				if (raiseIndex == 0) {
					// 80% of the remaining range. For hp raised to 48..60, the max becomes 48 +
					// 12*80/100 = 57.
					maxHp = weightedMix(minHp, maxHp);
				} else if (raiseIndex == 1) {
					maxAt = weightedMix(minAt, maxAt);
				} else {
					maxCm = weightedMix(minCm, maxCm);
				}
			}

			this.stats.hp = rng.nextIntInRange(minHp, maxHp);
			this.stats.attack = rng.nextIntInRange(minAt, maxAt);
			this.stats.countMax = rng.nextIntInRange(minCm, maxCm);

			int rawSpeed = rng.nextInt(100);
			// Speed is 3 for 35% of rolls, 4 for 40% and 5 for 25%.
			this.stats.speed = rawSpeed < 35 ? 3 : rawSpeed < 75 ? 4 : 5;

			rng.advance();

			this.flags = 0;
			for (int flag : bitFlags) {
				// && short-circuits, so a draw is used only for traits the type has.
				if (this.type.hasTrait(flag) && rng.nextInt(100) < 75) {
					this.flags |= flag;
				}
			}

			// bits 16..18 hold a tier value
			if (this.type.altMode > 0 && rng.nextInt(100) < 75) {
				if (this.type.altValue == 191) {
					this.flags |= 0x70000;
				} else if (this.type.flagHidden) {
					this.flags |= 0x30000;
				} else {
					int itemType = rng.nextInt(100);
					this.flags |= itemType < 20 ? 0x10000 : itemType < 75 ? 0x20000 : 0x30000;
				}
			}

			if (rng.nextInt(100) < 30) {
				this.flags |= 1;
			}

			if (rng.nextInt(100) < 22) {
				this.flags |= 0x100000;
			}

			int status = rng.nextInt(100);
			if (status < 20) {
				// This draw sets at most one of 128 and 256, each with a 10% chance.
				this.flags |= status < 10 ? 128 : 256;
			}

			// A tier is added here only when none was set above.
			if ((this.flags & 0x70000) == 0 && rng.nextInt(100) < 25) {
				if (rng.nextInt(100) < 10) {
					this.flags |= 0x70000;
				} else {
					int typeSelection = rng.nextInt(100);
					this.flags |= typeSelection < 20 ? 0x10000 : typeSelection < 75 ? 0x20000 : 0x30000;
				}
			}

			// keep only one randomly chosen flag of the 0x3e group
			if ((this.flags & 0x3e) != 0) {
				int options = 0x3e;
				int trueBits = 0;
				int mask = options;
				// Each visited bit is removed from mask, so the loop ends after the highest bit of
				// 0x3e.
				for (int tail = 0; mask != 0; mask &= ~(1 << tail++)) {
					if ((mask & (1 << tail)) != 0) {
						trueBits += (this.flags & (1 << tail)) != 0 ? 1 : 0;
					}
				}

				if (trueBits > 1) {
					mask = options;
					int targetIndex = rng.nextInt(trueBits);

					for (int tail = 0; mask != 0; mask &= ~(1 << tail++)) {
						if ((mask & (1 << tail)) != 0) {
							// Post-decrement keeps the set bit at which targetIndex reaches zero.
							// After that the counter is negative, so every later set bit is
							// cleared.
							if ((this.flags & (1 << tail)) != 0 && targetIndex-- != 0) {
								this.flags &= ~(1 << tail);
							}
						}
					}
				}
			} else {
				if (rng.nextInt(100) < 20) {
					// Every DEFAULT_SIZE flag lies within 0x3e, so at most one bit of that group
					// is ever set.
					this.flags |= DEFAULT_SIZE.pickWeighted(rng);
				}
			}

			// remove flags not allowed at this difficulty
			for (Threshold rule : ruleSpecs) {
				if (this.difficulty < rule.count) {
					this.flags &= ~rule.limit;
				}
			}
		}

		private void initProgress() {
			// Difficulty d above 0 starts at level d+1, unless the cap is lower.
			setProgress(difficulty == 0 ? 0 : xpForLevel(difficulty + 1), true);
		}

		public boolean reachedCap(boolean equip) {
			return level >= getCap(equip);
		}

		public boolean isInRange() {
			return level >= getCap(true) && level < getCap(false);
		}

		/**
		 * Field order and widths must match the stream constructor exactly. Mask bit 1 marks the
		 * slot byte and bit 2 the label. Stats go out as single bytes, so only 0..255 reads back
		 * as written.
		 */
		public void write(DataOutputStream os, boolean save) throws IOException {
			int mask = (getProgress != 0 ? 1 : 0) | (!Util.isEmptyString(this.label) ? 2 : 0);
			os.writeByte(mask);

			Util.writeCompactInt(os, this.type.kind2);
			os.writeInt(this.addProgress);
			os.writeByte(this.difficulty);
			os.writeByte(this.stats.hp);
			os.writeByte(this.stats.attack);
			os.writeByte(this.stats.countMax);
			os.writeByte(this.stats.speed);
			os.writeInt(this.flags);
			// Written as zero and skipped on read, keeping the layout fixed.
			os.writeInt(0);

			if ((mask & 1) != 0) {
				os.writeByte(this.getProgress);
			}
			if ((mask & 2) != 0) {
				Util.writeString(os, this.label);
			}

			if (save) {
				os.writeInt(getProgressValue());
				os.writeInt(0);
				os.writeByte(this.boostTicks);
				if (this.boostTicks > 0) {
					os.writeShort(this.boost.id);
				}
			}
		}

		public void setProgress(int xp, boolean levelUp) {
			if (xp != 0) {
				// Clamped to the xp of the current cap level, so level never exceeds the cap.
				// Negative input becomes 0.
				xp = Util.clampInt(xp, 0, xpForLevel(getCap(true)));
			}
			this.progress.setValue(xp);

			if (levelUp) {
				this.level = levelFromXp(xp);
			}
		}

		public boolean unlockSlot() {
			// Slots are bits 0..2, one fewer than sizes. Returns false once all three are set.
			for (int i = 0; i < GameData.sizes.length - 1; i++) {
				if ((this.getProgress & (1 << i)) == 0) {
					this.getProgress |= 1 << i;
					return true;
				}
			}
			return false;
		}

		public int addProgress(int xp, boolean restartGrow) {
			if (xp <= 0) {
				return 0;
			}

			int lived = getProgressValue();
			setProgress(lived + xp, restartGrow);
			// The real gain after clamping, which is 0 at the cap.
			return getProgressValue() - lived;
		}

		public void consumeBoost(int turns) {
			this.boostTicks -= turns;

			// Clearing boost together with the ticks keeps boost non-null whenever boostTicks > 0,
			// which the boost getters and write rely on.
			if (this.boostTicks <= 0) {
				this.boost = null;
				this.boostTicks = 0;
			}
		}

		public void applyBoost(GameItems.ItemDef def) {
			this.boostTicks = Math.min(this.boostTicks + def.duration, 120);
			this.boost = def;
		}

		int previewHp() {
			updateStats(true);
			return this.effective.hp;
		}

		public int getProgressValue() {
			return this.progress.getValue();
		}

		public int remainingXp() {
			return Math.max(xpForLevel(this.level + 1) - getProgressValue(), 0);
		}

		public GameItems.ItemDef getBoost() {
			return this.boost;
		}

		public int getBoostTicks() {
			return this.boostTicks <= 0 ? 0 : this.boost.duration;
		}

		public float getBoostRatio() {
			return this.boostTicks > 0
				? Util.clampFloat((float) this.boostTicks / this.boost.duration, 0.0F, 1.0F)
			: 0.0F;
		}

		public int getLevel() {
			return this.level;
		}

		public int getCap(boolean byGrowth) {
			if (byGrowth) {
				// The first locked slot i gives sizes[i] (12, 15 or 18). With all unlocked, or
				// without byGrowth, sizes[difficulty] applies.
				for (int i = 0; i < GameData.sizes.length - 1; i++) {
					if ((this.getProgress & (1 << i)) == 0) {
						return GameData.sizes[i];
					}
				}
			}
			return GameData.sizes[this.difficulty];
		}

		/**
		 * @return first slot not unlocked yet, or 0 if all are unlocked
		 */
		public int firstFreeSlot() {
			for (int i = 0; i < GameData.sizes.length - 1; i++) {
				if ((this.getProgress & (1 << i)) == 0) {
					return i;
				}
			}

			return 0;
		}

		public int getLevelPercent(int deltaXp) {
			int currXp = getProgressValue() + deltaXp;
			int targetLevel = levelFromXp(currXp);

			int curpos = currXp - xpForLevel(targetLevel);
			// len is targetLevel*300, never below 300 since levels start at 1. Example: xp 1200 is
			// level 3, (300*100)/900 = 33.
			int len = xpForLevel(targetLevel + 1) - xpForLevel(targetLevel);
			// Capped at 99, so a bar never reads full before the level changes.
			return Util.clampInt((curpos * 100) / len, 0, 99);
		}

		int getBonusTier(boolean countLevel) {
			if (countLevel && this.level < bonusFor(0x70000)) {
				return 0;
			}

			int tier = this.flags & 0x70000;
			if (tier == 0) {
				return 0;
			}
			// 0x10000 gives 1, 0x20000 gives 3, 0x30000 gives 5; any other tier, including
			// 0x70000, gives 1.
			return tier == 0x20000 ? 3 : tier == 0x30000 ? 5 : 1;
		}

		Stats getBaseStats() {
			return this.stats;
		}

		Stats getCurrentStats(boolean base) {
			// With false, the values from the last update are returned unchanged.
			if (base) {
				updateStats(false);
			}
			return this.effective;
		}

		boolean hasFlag(int flag, boolean levelCount) {
			if (levelCount && this.level < bonusFor(flag)) {
				return false;
			}
			return (this.flags & flag) != 0;
		}

		public boolean hasSpecialBoost() {
			return this.boostTicks > 0 && this.boost.id == 236;
		}

		public Ability(DataInputStream is, boolean save) throws IOException {
			int mask = is.readByte();

			this.type = critterDescOf(Util.readCompactInt(is));
			this.addProgress = is.readInt();
			this.difficulty = is.readByte() & 0xFF;
			this.stats.hp = is.readByte() & 0xFF;
			this.stats.attack = is.readByte() & 0xFF;
			this.stats.countMax = is.readByte() & 0xFF;
			this.stats.speed = is.readByte() & 0xFF;

			this.flags = is.readInt();
			is.readInt();

			if ((mask & 1) != 0) {
				// The slot mask is read before setProgress, so its xp clamp uses the unlocked
				// caps.
				this.getProgress = is.readByte() & 0xFF;
			}
			if ((mask & 2) != 0) {
				this.label = Util.readString(is);
			}

			if (save) {
				setProgress(is.readInt(), true);
				is.readInt();
				// Read as a signed byte; applyBoost caps ticks at 120, so they fit.
				this.boostTicks = is.readByte();

				if (this.boostTicks > 0) {
					int i = is.readShort() & 0xFFFF;
					this.boost = (GameItems.ItemDef) GameItems.itemsById.get(i);
				}
			} else {
				initProgress();
			}
		}
	}
}
