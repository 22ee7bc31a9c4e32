/*
 * Holds the game's fixed definition tables (stat blocks, encounter and entity kinds, drop tables,
 * upgrade items, dungeon layouts) and the runtime classes that use them: a board of cells, tiles
 * and creatures, a player profile and rolled companion abilities. A static initializer runs after
 * the tables are built. It registers every entity and encounter kind in lookup maps, rejects
 * duplicate kinds, fills layout indices and links hint records to upgrade items, so a bad table
 * entry fails class loading. BoardState reads and writes a versioned binary save whose flag bits
 * decide which optional blocks follow, then rebuilds region labels and reveal marks by flood fill.
 * Path search, flood fill and the encounter overrides written by board code all go through static
 * shared objects, so two boards must not search, fill or load at the same time.
 */
package com.mimeno.jcross.generator;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import com.mimeno.jcross.ColorIds;
import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.PuzzleImage;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.StringIds2;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.g.GameState.EncodedCounter;
import com.mimeno.jcross.g.GameState.ItemDef;
import com.mimeno.jcross.g.GameState.RewardList;
import com.mimeno.jcross.game.Catalog;
import com.mimeno.jcross.game.GameItems;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeMap;

public abstract class GameData {
    /**
     * Indexed by a value from 0 to 2. Tile.getDelay subtracts LEVEL_MULTIPLIERS[hero stat 4] from
     * a kind-30 delay, and Item.describe prints 3 minus each entry for kind 4, which gives 3, 3
     * and 2. An index above 2 throws ArrayIndexOutOfBoundsException.
     */
    public static final int [] LEVEL_MULTIPLIERS = new int[] {0,0,1};
    public static final int [] timeLimits = {30, 60, 90};
    /**
     * Level caps for abilities. Ability.getCap returns sizes[i] for the first locked slot i among
     * the first three, or sizes[difficulty] otherwise, so an ability's difficulty must stay within
     * 0..3. unlockSlot and firstFreeSlot use only length - 1 slot bits.
     */
    public static final int [] sizes = {12, 15, 18, 21};
    static final int [] sizeSteps = {5, 9, 12, 15};
    public static final int [] PENALTY_TIMES = new int [] {20,24,28,36};
    /**
     * Opaque ARGB colours that the static initializer turns into MULTIPLY filters. The first is
     * white, so its filter leaves a drawable unchanged. Item.describe uses filter i for stage i of
     * item 15, which has four bands, so this table needs at least four entries.
     */
    public static final int [] tintColors = { 0xFFFFFFFF, 0xFF72C1FF, 0xFFF6CD5D, 0xFFAE95FF };
    // one filter slot per tint color
    public static PorterDuffColorFilter [] tintFilters = new PorterDuffColorFilter[GameData.tintColors.length];
    public static final int [] highlightColors = { 0xFF72C1FF, 0xFFFFB244, 0xFF79BF4B };
    /**
     * The order in which Ability.randomizeStats offers trait bits. A bit present in the
     * encounter's traitMask is kept on a 75% roll. A random number is drawn only for bits the type
     * has, so reordering this array changes every later roll for the same seed.
     */
    static final int [] bitFlags = new int[] {1<<4, 1<<5, 1<<0, 1<<1, 1<<2, 1<<3, 1<<7, 1<<8};
    /**
     * Read as weight, value pairs. The values 2, 4, 8, 16 and 32 are exactly the bits of the 0x3e
     * group in randomizeStats, picked with weights 100, 100, 100, 60 and 60 out of 420.
     * randomizeStats draws from this table only when no bit of that group was set, and then only
     * on a 20% roll.
     */
    static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(
            100, 2,
            100, 4,
            100, 8,
            60, 16,
            60, 32
    );

    /**
     * Per-flag rule for abilities. limit is a flag bit or bit mask. count is the lowest difficulty
     * allowed to keep it, since randomizeStats clears the bit below that. mask is the ability
     * level that loadSession requires before copying the bit into an encounter's traitMask, and
     * maskFor looks mask up by limit. loadSession considers only entries whose ci is true.
     */
    static class Threshold {
        int limit;
        boolean enabled;
        int count, mask;
    boolean ci;
		public Threshold(int limit, boolean enabled, int count, int mask) {
			super();
			this.limit = limit;
			this.enabled = enabled;
			this.count = count;
			this.mask = mask;
		}
    }

    /**
     * Entries with count 0 never strip anything. For example, an ability of difficulty 1 that
     * rolled bit 1 << 4 loses it, because that entry needs difficulty 2, while bit 1 << 7 stays.
     * maskFor(1 << 7) returns 8.
     */
    static final Threshold [] ruleSpecs = {
            new Threshold(1 << 20, false, 0, 6),
            new Threshold(7 << 16, false, 0, 6),
            new Threshold(1 << 0, true, 0, 6),

            new Threshold(1 << 7, true, 1, 8),
            new Threshold(1 << 8, true, 1, 8),

            new Threshold(1 << 1, true, 1, 10),
            new Threshold(1 << 2, true, 1, 10),
            new Threshold(1 << 3, true, 1, 10),

            new Threshold(1 << 4, true, 2, 12),
            new Threshold(1 << 5, true, 2, 12),
    };

    /**
     * Pairs a flag bit (code) with the resource id shown for it.
     */
    public static class ColorSlot {
        int code, colorValue;

        public ColorSlot(int code, int colorValue) {
            this.code = code;
            this.colorValue = colorValue;
        }
    }

    public static ColorSlot[] TOOL_OPTIONS = {
            new ColorSlot(16, ResourceIds.iconFlag16),
            new ColorSlot(32, ResourceIds.iconFlag32)
    };

    public static ColorSlot[] ITEM_OPTIONS = {
            new ColorSlot(1, ResourceIds.iconFlag1),
            new ColorSlot(2, ResourceIds.iconFlag2),
            new ColorSlot(128, ResourceIds.iconFlag128),

            new ColorSlot(256, ResourceIds.iconFlag256),
            new ColorSlot(4, ResourceIds.iconFlag4),

            new ColorSlot(8, ResourceIds.iconFlag8),
            new ColorSlot(64, ResourceIds.iconFlag64),
            new ColorSlot(4096, ResourceIds.iconFlag4096),

    };

    /**
     * Hint records for the upgrade effects. Constructor arguments go in order to effectId, level,
     * titleRes, cost, flagMulti, flagCurse, damageBonus, hpBonus, defBonus and flagLoop.
     * appendDescription prints the third argument first, so records passing 0 there begin with
     * their stage or bonus lines. setStage links a record to levelDefs[stage] in the static
     * initializer; for example, 20004 is linked to item 6.
     */
    static final HintRecord [] menuItems = {
            new HintRecord(20002, ResourceIds3.titleMode20002, ResourceIds3.descMode20002, ResourceIds.iconMode20002, true, false, 4, 4, 0, true).setStage(1),
            new HintRecord(20003, ResourceIds3.titleMode20003, 0, ResourceIds.iconMode20003, true, false, 5, 5, 0, false).setStage(2),
            new HintRecord(20004, ResourceIds3.titleMode20004, ResourceIds3.descMode20004, ResourceIds.iconFlag32, true, false, 3, 0, 4, false).setStage(6),
            new HintRecord(20001, ResourceIds3.titleMode20001, 0, ResourceIds.iconMode20001, true, false, 0, 0, 0, false),
            new HintRecord(20005, ResourceIds3.titleMode20005, 0, ResourceIds.iconMode20005, true, true, 3, 0, 6, false).setStage(0).setBonusSpeed(10),
            new HintRecord(20006, ResourceIds3.titleMode20006, 0, ResourceIds.iconMode20006, false, true, 0, 0, 6, false).setStage(5).setRange(8, 4),

            new HintRecord(20202, ResourceIds3.titleMode20202, ResourceIds3.descMode20202, ResourceIds.iconMode20202, true, true, 0, 0, 0, false).setStage(14).setPriority(ResourceIds.extraMode20202),
            new HintRecord(20201, ResourceIds3.titleMode20201, 0, ResourceIds.iconMode20201, false, true, 0, 0, 0, false).setStage(13).setPriority(ResourceIds.extraMode20201),
            new HintRecord(20200, ResourceIds3.titleMode20200, ResourceIds3.descMode20200, ResourceIds.iconMode20200, true, true, 0, 0, 0, false).setPriority(ResourceIds.extraMode20200),
    };

    public static final HashMap registry = new HashMap<>();

    /**
     * One level of an upgrade item. The first argument is stored as both level and tier, the
     * second as both points and target, and the item array as both items and rewards, so each pair
     * always holds the same value.
     */
    public static class LevelBand {
        public final int tier;
        public final int target;
        public final GameState.CellItem[] rewards;
        public final int level, points;
        public final GameState.CellItem[] items;

        public LevelBand(int minLevel, int maxLevel, GameState.CellItem... items) {
            this.level = minLevel;
            this.points = maxLevel;
            this.items = items;
            this.tier = minLevel;
            this.target = maxLevel;
            this.rewards = items;
        }
    }

    /**
     * Upgrade items indexed by kind. The static initializer throws unless levelDefs[i].kind equals
     * i and each band's first LevelBand argument equals its position plus one. Hero2 keeps one
     * stats byte per entry, so adding an item widens every profile. Hero2.load reads only 12 bytes
     * for saves older than version 14.
     */
    public static final Item [] levelDefs = {


            new Item(0, ResourceIds3.titleMode20005, 0,
                            new LevelBand(1, 0,
                                    new GameState.CellItem(1, 100)))
                    .setPending(1),

            new Item(1, ResourceIds3.titleMode20002, 0,
                            new LevelBand(1, 3,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)),
                            new LevelBand(2, 6,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15))),

            new Item(2, ResourceIds3.titleMode20003, 0,
                            new LevelBand(1, 3,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)),
                            new LevelBand(2, 6,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)),
                            new LevelBand(3, 15,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20))),

            new Item(3, ResourceIds3.titleItem3, ResourceIds3.descItem3,
                            new LevelBand(1, 3,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)),
                            new LevelBand(2, 9,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)),
                            new LevelBand(3, 15,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20))),

            new Item(4, ResourceIds3.titleItem4, ResourceIds3.descItem4,
                            new LevelBand(1, 3,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)),
                            new LevelBand(2, 9,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15))),

            new Item(5, ResourceIds3.titleMode20006, 0,
                            new LevelBand(1, 6,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15))),

            new Item(6, ResourceIds3.titleMode20004, 0,
                            new LevelBand(1, 6,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15))),

            new Item(7, ResourceIds3.titleItem7, ResourceIds3.descItem7,
                            new LevelBand(1, 9,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15))),

            new Item(8, ResourceIds3.titleItem8, 0,
                            new LevelBand(1, 9,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)),
                            new LevelBand(2, 15,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20)),
                            new LevelBand(3, 21,
                                    new GameState.CellItem(1, 400),
                                    new GameState.CellItem(125, 30)))
                    .setBonus (ResourceIds.iconItem8, 1),

            new Item(9, ResourceIds3.titleItem9, 0,
                            new LevelBand(1, 12,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)),
                            new LevelBand(2, 18,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20)))
                    .setBonus (ResourceIds.iconItem9, 1),

            new Item(10, ResourceIds3.titleItem10, 0,
                            new LevelBand(1, 12,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)),
                            new LevelBand(2, 18,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20)))
                    .setBonus (ResourceIds.iconItem10, 1),

            new Item(11, ResourceIds3.titleItem11, 0,
                            new LevelBand(1, 15,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(125, 20)))
                    .setBonus (ResourceIds.iconItem11, 1),

            new Item(12, ResourceIds3.titleItem12, ResourceIds3.descItem12,
                            new LevelBand(1, 6,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)))
                    .setValue (ResourceIds.iconItem12),

            new Item(13, ResourceIds3.titleItem13, ResourceIds3.titleMode20201,
                            new LevelBand(1, 6,
                                    new GameState.CellItem(1, 100),
                                    new GameState.CellItem(125, 10)))
                    .enablePrefix(),

            new Item(14, ResourceIds3.titleMode20202, 0,
                            new LevelBand(1, 12,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 15)))
                    .setLimit(4, 1),

            new Item(15, ResourceIds3.titleItem15, ResourceIds3.descItem15,
                            new LevelBand(1, 6,
                                    new GameState.CellItem(1, 200),
                                    new GameState.CellItem(125, 10),
                                    new GameState.CellItem(235, 5)),
                            new LevelBand(2, 9,
                                    new GameState.CellItem(1, 300),
                                    new GameState.CellItem(117, 7),
                                    new GameState.CellItem(174, 5)),
                            new LevelBand(3, 15,
                                    new GameState.CellItem(1, 400),
                                    new GameState.CellItem(117, 11),
                                    new GameState.CellItem(236, 5)),
                            new LevelBand(4, 21,
                                    new GameState.CellItem(1, 500),
                                    new GameState.CellItem(117, 13),
                                    new GameState.CellItem(2, 5)))
    };

    /**
     * Lists every index from 0 to 15 exactly once, one per levelDefs entry, giving another
     * ordering of the items.
     */
    public static final int [] order = {
            0,1,2,3,4,5,6,15,12,13,7,8,9,10,14,11
    };

    /**
     * Indexed by Cell.type: canExpandUp, canExpandDown and canExpandSide read optionSpecs[type],
     * so a cell type above 10 throws there. In every entry the first argument equals the entry's
     * index.
     */
    static final TileType [] optionSpecs = {
            new TileType(0, false, false, false, -1, -1),
            new TileType(1, false, true, true, 0, -1).setFlags(true, true, false, false).enableDouble(),
            new TileType(2, true, false, false, 2 << 8, 0).enableRegen(),
            new TileType(3, false, true, false, 0x213, 0).setFlags(true, false, false, true).enableStun().enableRegen(),
            new TileType(4, true, true, true, 2, -1).enableShield(),

            new TileType(5, true, false, false, 4 << 8, 0).enableRegen().setLimitA(0x0401),
            new TileType(6, true, true, true, 0x216, 0).setLimitA(0x217),

            new TileType(7, true, false, false, 0xC01, 0xC09).enableRegen().setLimitA(0x0C02)
                    .setSlots(0xC03, 0xC04).enableShield(),
            new TileType(8, false, true, false, 0xC05, 0xC09).setFlags(false, false, true, true)
                    .enableStun().enableRegen().setLimitA(0x0C06).enableShield(),
            new TileType(9, false, true, true, 0xC05, 0xC09).setFlags(false, false, true, true)
                    .enableStun().enableRegen().setLimitA(0x0C06).enableShield(),
            new TileType(10, false, true, true, 0xC07, 0xC09).setFlags(false, false, true, true)
                    .enableDouble().enableShield(),

    };

    static final int [] pathCosts = {
            0, 1, 3, 6,
            5, 7, 4,
            0xC, 0x10, 0x11,
            0xF, 0xE,
            0xE, 0x412,
            0xC00, 0xC09
    };

    static class Ability2 {
        int code, width, height, count;
        boolean flagLocked, flagFrozen;

        Ability2(int code) {
            this.code = code;
        }

        Ability2(int code, int width, int height, int count) {
            this.code = code;
            this.width = width;
            this.height = height;
            this.count = count;
        }

        Ability2 enableFrozen() {
            flagFrozen = true;
            return this;
        }
    }

    static final Ability2 [] cellSpecs = {
            null, new Ability2(530),
            new Ability2(540), new Ability2(537),
            new Ability2(549),
            new Ability2(551, 552, 0, 0),
            new Ability2(553), new Ability2(554),
            new Ability2(558),
            new Ability2(561, 0, 562, 0).enableFrozen(),
            new Ability2(563),
            new Ability2(571, 572, 0, 0),
            new Ability2(534, 534, 535, 535).enableFrozen(),
            new Ability2(3082),
            new Ability2(3107),
            new Ability2(3108)
    };

    static final int [] primaryCodes = {400, 401, 402, 403, 404, 405};
    static final int [] secondaryCodes = {400, 401, 403, 404, 405, 406};

    /**
     * One weighted outcome in a DropTable. height is the value returned and minLevel is the lowest
     * key index that returns it. altValue is returned instead below that level. The default of -1
     * removes the entry from the draw below minLevel.
     */
    public static class DropEntry {
    int height;
    int weight;
    int minLevel;
    int altValue = -1;

    public DropEntry(int weight, int height, int minLevel, int altValue) {
      this.weight = weight;
      this.height = height;
      this.minLevel = minLevel;
      this.altValue = altValue;
    }

    public DropEntry(int weight, int height) {
      this.weight = weight;
      this.height = height;
    }

    public DropEntry(int weight, int height, int minLevel) {
      this.weight = weight;
      this.height = height;
      this.minLevel = minLevel;
    }
  }

    /**
     * All eight main entries have minLevel 0 or an altValue, so the weight sum is 105 at every key
     * index. At key index 0, a draw of 40 passes the first entry (40 - 30 = 10) and lands in the
     * second. That entry returns its altValue 0, because 0 is below its minLevel of 1.
     */
    static final DropTable DROP_TABLE = new DropTable(
            new DropEntry(30, 0x8c),
            new DropEntry(17, 0x8c, 1, 0),
            new DropEntry(15, 0x80),
            new DropEntry(7, 0x89),
            new DropEntry(7, 0x87),
            new DropEntry(5, 0xAc, 1, 0),
            new DropEntry(15, 0x94, 6, 0),
            new DropEntry(9, 0xA6, 9, 0x8c)
    ).withAltEntries(
            new DropEntry(47, 0x8c),
            new DropEntry(15, 0x80),
            new DropEntry(7, 0x89),
            new DropEntry(7, 0x87),
            new DropEntry(5, 0xAc),
            new DropEntry(15, 0x94, 0x10, 0),
            new DropEntry(9, 0xA6, 0x11, 0x8c)
    );

    /**
     * The last two main entries have no altValue, so below key index 6 only 39 + 29 = 68 weight
     * remains; from 9 up, all 100 count. The alternate entries move those thresholds to 16 and 17.
     */
    static final DropTable DROP_TABLE2 = new DropTable(
            new DropEntry(39, 0x8c),
            new DropEntry(29, 0x80),
            new DropEntry(20, 0x94, 6),
            new DropEntry(12, 0xA6, 9)
    ).withAltEntries(
            new DropEntry(39, 0x8c),
            new DropEntry(29, 0x80),
            new DropEntry(20, 0x94, 0x10),
            new DropEntry(12, 0xA6, 0x11)
    );

    /**
     * Main weights total 110. At key index 0 the three 0x92 entries, which have a minLevel and no
     * altValue, drop out, leaving 72 + 5 + 4 + 4 + 2 = 87. The four entries in between still count
     * there and return 0x80 instead of their own value.
     */
    static final DropTable DROP_TABLE3 = new DropTable(
            new DropEntry(72, 0x80),
            new DropEntry(5, 0x28, 6, 0x80),
            new DropEntry(4, 0x26, 6, 0x80),
            new DropEntry(4, 0x6E, 9, 0x80),
            new DropEntry(2, 0x25, 12, 0x80),
            new DropEntry(13, 0x92, 1),
            new DropEntry(5, 0x92, 9),
            new DropEntry(5, 0x92, 12)
    ).withAltEntries(
            new DropEntry(72,0x80),
            new DropEntry(5, 0x28, 0x10, 0x80),
            new DropEntry(2, 0x25, 0x12, 0x80),
            new DropEntry(13, 0x92),
            new DropEntry(5, 0x92, 0x10),
            new DropEntry(5, 0x92, 0x11)
    );

    static final DropTable DROP_TABLE4 = new DropTable(
            new DropEntry(100,0xAC, 1, 0)
    );

    /**
     * Five equal weights of 10, so each value has a one-in-five chance at any key index.
     */
    static final DropTable DROP_TABLE5 = new DropTable(
            new DropEntry(10,0x78),
            new DropEntry(10,0x7A),
            new DropEntry(10,0x79),
            new DropEntry(10,0x7B),
            new DropEntry(10,0x92)
    );

    static final int [] commonDropCodes = {140, 128, 172};

    /**
     * Board entity kinds. Each kind must be unique across this table and effects, or the static
     * initializer throws. The initializer registers them in allDescs and cacheByKey, where
     * spawnCritter finds them. Builder calls only set fields, but several set more than one:
     * setStacking, setChained, setFloating, setRepeatable and setHeavy all turn on dropping.
     */
    static final EntityType[] behaviors = {

            new EntityType(2, 0x402, false, true).markSealed().setDropping().setDrops(DROP_TABLE2),
            new EntityType(21, 0x40A, false, true).setAnimated().markSealed().setDropping().setDrops(DROP_TABLE3).setDelay(4),
            new EntityType(37, 0x418, false, true).setAnimated().markSealed().setDropping().setCount(0x25).setDelay(4),
            new EntityType(15, 0x406, false, true).setAnimated().markSealed().setChained(0x7d).setStyle(0x405, false, false).setDelay(4),



            new EntityType(55, 0xC21, false, true).setAnimated().markSealed().setChained(0x75).setStyle(0xC22, false, false).setDelay(5),

            new EntityType(7, 0x403, true, true).markSealed().setStacking(0x7e),
            new EntityType(0x19, 0x40C, false, true).markSealed().setChained(0x7f).setStyle(0x40D, false, true),
            new EntityType(31, 0x40f, false, true).markSealed().setChained(0x8D).setStyle(0x40E, true, false).setFragile().setSticky(),
            new EntityType(41, 0x40E, false, true).markSealed().setDropping().setCount(0x8D).setInvisible().setFragile().setSticky(),
            new EntityType(42, 0xC0B, false, false).markSealed().setDropping().setCount(0xC4).setInvisible().setFragile().setSticky(),
            new EntityType(43, 0xC0C, false, true).markSealed().setDropping().setCount(0xC2).setInvisible().setFragile().setSticky(),
            new EntityType(44, 0xC0D, false, true).markSealed().setDropping().setCount(0xC7).setInvisible().setFragile().setSticky(),
            new EntityType(45, 0xC0E, false, true).setScale(1f).markSealed().setOffset(0xC0F, 3, true).setChained(0xc6).setStyle(0xC10, false, true).setSticky(),
            new EntityType(49, 0xC14, false, true).markSealed().setTimed(0x80).setStyle(0xC15,false, true),
            new EntityType(50, 0xC14, false, true).markSealed().setTimed(0xd2).setStyle(0xC16,false, true),
            new EntityType(51, 0xC14, false, true).markSealed().setTimed(0xd3).setStyle(0xC17,false, true),
            new EntityType(36, 0x40F, false, true).markSealed(),
            new EntityType(34, 0x416, false, false).markSealed().setStacking(0xb3),
            new EntityType(0x3, 0x20E, true, true).setHeavy().setDrops(DROP_TABLE),
            new EntityType(0x4, 0x20f, true, false).setHeavy().setDrops(DROP_TABLE),
            new EntityType(26, 0x22b, false, false).setHeavy().setDrops(DROP_TABLE),
            new EntityType(54, 0xC1B, false, false).markSealed().setChained(0x69).setStyle(0xC1C, false, true),
            new EntityType(32, 0x410, false, true).markSealed().setPassive().setSpeed(0x411).setFragile().setSticky(),
            new EntityType(38, 0x41A, false, false).setRange(3).markSealed().setFloating().setPassive().setStyle(0x419, false, false).setFragile().setSticky(),
            new EntityType(39, 0x41A, false, false).setRange(3).markSealed().setFloating().setPassive().setStyle(0x41B, false, false).setFragile().setSticky().setDelay(3),
            new EntityType(40, 0x23e, false, false).setRange(1).markSealed().setOffset(0x23f, 2, false),
            new EntityType(0x5, 0x210, true, true),
            new EntityType(0x6, 0x218, false, false).markSealed().setTint(1,0,0x55).setHidden(),
            new EntityType(0x16, 0x222, false, false).markSealed().setHidden(),
            new EntityType(48, 0xC13, false, false).markSealed().setTint(1,0,0x2D).setHidden().setPassive().setPersistent().setSticky(),
            new EntityType(58, 0xC27, false, true).markSealed().setTint(2,0, 0x32).setPassive().setStyle(0xC28, false, false),
            new EntityType(0x8, 0x21A, false, true),
            new EntityType(0x9, 0x21b, false, true),
            new EntityType(0x2E, 0xC11, false, true),
            new EntityType(0x2F, 0xC12, false, true),
            new EntityType(0x39, 0xC25, false, true),
            new EntityType(0x34, 0xC19, false, false),
            new EntityType(0xa, 0x21d, false, true),
            new EntityType(0xb, 0x21e, false, true),
            new EntityType(0xc, 0x21f, false, true).setRepeatable(),
            new EntityType(0xd, 0x220, false, true).setRepeatable(),
            new EntityType(0x14, 0x221, false, true).setRepeatable(),
            new EntityType(0xe, 0x404, false, true).setMirrored(),
            new EntityType(0x10, 0x407, false, true).setSelector(2, 1),
            new EntityType(0x11, 0x408, false, true).setSelector(2, 1),
            new EntityType(0x12, 0x409, false, true).setSelector(2, 2),
            new EntityType(0x13, 0x40b, false, true).setSelector(2, 1).markSealed(),
            new EntityType(0x17, 0x223, false, true).setRotated().setOffset(573, 2, false),
            new EntityType(24, 0x226, false, false),
            new EntityType(0x3B, 0x41C, false,false).setFixed().markSealed(),
            new EntityType(0x38, 0xC20, false,true).setSelector(1, 2),
            new EntityType(0x1B, 0x22d, false, false).setActive().setDelay(3),

            new EntityType(0x1C, 0x22F, false, false).setActive(),


            new EntityType(0x1D, 0x230, false, false).setActive(),
            new EntityType(0x21, 0x239, false, false).setActive(),



            new EntityType(0x23, 0x23A, false, false).setActive(),
            new EntityType(0x3C, 0x23A, false, false).setActive(),

            new EntityType(0x35, 0x1A00, false, false).setActive(),
            new EntityType(30, 0, false, false).setActive().setDelay(3),




    };

    /**
     * A stat block. Fields are filled from the constructor arguments in order, with the third
     * argument stored in countMax. Creature.getDamage reads countMax, and Hero2.getDefense starts
     * from the hero type's countMax.
     */
    public static class Stats {
        public int hp;
        public int attack;
        public int countMax;
        public int speed;
        int bonus;

    public Stats(int hp2, int attack2, int defense2, int speed2, int bonus2) {
      this.hp = hp2;
      this.attack = attack2;
      this.countMax = defense2;
      this.speed = speed2;
      this.bonus = bonus2;
    }

        // copies the base block with each value shifted by the given delta
        public Stats(Stats base, int amountDelta, int mediumDelta, int smallDelta, int stepDelta, int bonusDelta) {
            // Example: new Stats(level1Stats, -1, 0, 0, 0, 0) gives hp 9, attack 4, countMax 2,
            // speed 3 and bonus 15. The base block is only read, never changed.
            this.hp = base.hp + amountDelta;
            this.attack = base.attack + mediumDelta;
            this.countMax = base.countMax + smallDelta;
            this.speed = base.speed + stepDelta;
            this.bonus = base.bonus + bonusDelta;
        }
    }

    public static final Stats defaultStats = new Stats(20, 5, 2, 4, 0);
    public static final Encounter defaultEntity = new Encounter(180, 4608, GameData.defaultStats).setLimits(30, 80);
    static final Stats bonusStats = new Stats(15, 5, 2, 3, 100);
    static final Stats level0SmallStats = new Stats(6, 3, 1, 3, 10);
    static final Stats level0Stats = new Stats(8, 3, 1, 3, 10);
    static final Stats level0LargeStats = new Stats(13, 3, 1, 3, 10);
    static final Stats level1Stats = new Stats(10, 4, 2, 3, 15);
    static final Stats level1PlusStats = new Stats(12, 5, 3, 3, 15);
    static final Stats level2Stats = new Stats(15, 7, 4, 3, 20);
    static final Stats level2PlusStats = new Stats(17, 8, 5, 3, 20);
    static final Stats level3Stats = new Stats(24, 11, 8, 3, 30);
    static final Stats level3PlusStats = new Stats(26, 12, 8, 3, 30);
    static final Stats level4Stats = new Stats(30, 16, 11, 3, 40);
    static final Stats level4PlusStats = new Stats(33, 16, 11, 3, 40);
    static final Stats minStats = new Stats(8, 3, 1, 3, 0);
    public static final Stats mediumStats = new Stats(36, 14, 8, 3, 0);
    public static final Stats maxStats = new Stats(60, 22, 16, 5, 0);
    /**
     * Row i is the stat target for level i when passed to buildStats, which reads five rows. Row 3
     * is level3Stats less 3 hp, 1 attack and 1 countMax, giving 21, 10, 7, 3, 30.
     */
    static final Stats[] reducedLevelStats = {GameData.level0Stats, new Stats(GameData.level1Stats, -1, 0, 0, 0, 0),
            new Stats(GameData.level2Stats, -2, 0, -1, 0, 0),
            new Stats(GameData.level3Stats, -3, -1, -1, 0, 0), new Stats(GameData.level4Stats, -4, -1, -1, 0, 0)};
    static final Stats[] reducedUpperLevelStats = {GameData.level2Stats, GameData.level2Stats, GameData.level2Stats,
            new Stats(GameData.level3Stats, -3, -1, -1, 0, 0), new Stats(GameData.level4Stats, -4, -1, -1, 0, 0)};
    static final Stats[] upperLevelStats = {GameData.level2Stats, GameData.level2Stats, GameData.level2Stats,
            GameData.level3Stats, GameData.level4Stats};
    static final Stats[] plusLevelStats = {GameData.level1PlusStats, GameData.level1PlusStats, GameData.level2PlusStats,
            GameData.level3PlusStats, GameData.level4PlusStats};
    static final Stats[] reducedPlusLevelStats = {GameData.level1PlusStats, GameData.level1PlusStats, GameData.level2PlusStats,
            new Stats(GameData.level3PlusStats, -3, -1, -1, 0, 0), new Stats(GameData.level4PlusStats, -5, -2, -2, 0, 0)};
    /**
     * Each row adds hp to a plus block. Row 4 is level4PlusStats with 30 more hp, 63 in all, and
     * row 0 is the larger level-0 block.
     */
    static final Stats[] boostedLevelStats = {GameData.level0LargeStats, new Stats(GameData.level1PlusStats, 10, 0, 0, 0, 0),
            new Stats(GameData.level2PlusStats, 15, 0, 0, 0, 0),
            new Stats(GameData.level3PlusStats, 20, 0, 0, 0, 0), new Stats(GameData.level4PlusStats, 30, 0, 0, 0, 0)};

    public static SizeOption[] sizeOptions = {new SizeOption(16, ResourceIds.sizeOption16Res), new SizeOption(32, ResourceIds.sizeOption32Res)};

    static final DropTable shapesA = new DropTable(
            new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 6), new DropEntry(12, 166, 9)
    ).withAltEntries(
            new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
    static final DropTable shapesB = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable shapesC = new DropTable(
            new DropEntry(10, 120), new DropEntry(10, 122),
            new DropEntry(10, 121), new DropEntry(10, 123),
            new DropEntry(10, 146));

    public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);
    /**
     * This is effects[0]. setSpriteSize sets scale 0.55 and stores 30 and 80 in spriteCols and
     * spriteRows. Hero2.getMaxMp and getMaxSp use those two fields of a profile's heroType as
     * their level-1 base, so an encounter with these values gives 30 and 80 at level 1.
     */
    public static final Encounter DEFAULT_SCENARIO = new Encounter(180, 4608, BASE_STATS).setSpriteSize(30, 80);

    static final Stats STATS_F = new Stats(15, 5, 2, 3, 100);
    static final Stats STAT_SCOUT = new Stats(6, 3, 1, 3, 10);
    static final Stats STATS_H = new Stats(8, 3, 1, 3, 10);
    static final Stats STAT_MAGE = new Stats(13, 3, 1, 3, 10);
    static final Stats STATS_J = new Stats(10, 4, 2, 3, 15);
    static final Stats STAT_KNIGHT = new Stats(12, 5, 3, 3, 15);
    static final Stats STAT_LORD = new Stats(15, 7, 4, 3, 20);
    static final Stats STAT_WARDEN = new Stats(17, 8, 5, 3, 20);
    static final Stats levelGiant = new Stats(24, 11, 8, 3, 30);
    static final Stats STATS_O = new Stats(26, 12, 8, 3, 30);
    static final Stats levelMax = new Stats(30, 16, 11, 3, 40);
    static final Stats STATS_Q = new Stats(33, 16, 11, 3, 40);
    public static final Stats STATS_T = new Stats(60, 22, 16, 5, 0);

    /**
     * Five-row stat ladders for buildStats and buildLevelStats. altSizes1 starts at STATS_H and
     * ends at levelMax less 4 hp, 1 attack and 1 countMax, which is 26, 15, 10, 3, 40.
     */
    static final Stats[] altSizes1 = {STATS_H, new Stats(STATS_J, -1, 0, 0, 0, 0), new Stats(STAT_LORD, -2, 0, -1, 0, 0), new Stats(levelGiant, -3, -1, -1, 0, 0), new Stats(levelMax, -4, -1, -1, 0, 0)};
    static final Stats[] ITEMS_V = {STAT_LORD, STAT_LORD, STAT_LORD, new Stats(levelGiant, -3, -1, -1, 0, 0), new Stats(levelMax, -4, -1, -1, 0, 0)};
    static final Stats[] altSizes3 = {STAT_LORD, STAT_LORD, STAT_LORD, levelGiant, levelMax};
    static final Stats[] ITEMS_X = {STAT_KNIGHT, STAT_KNIGHT, STAT_WARDEN, STATS_O, STATS_Q};
    static final Stats[] altSizes5 = {STAT_KNIGHT, STAT_KNIGHT, STAT_WARDEN, new Stats(STATS_O, -3, -1, -1, 0, 0), new Stats(STATS_Q, -5, -2, -2, 0, 0)};
    /**
     * Boosts the hp of each row: row 1 is STAT_KNIGHT plus 10 hp, giving 22, 5, 3, 3, 15.
     */
    static final Stats[] ITEMS_Z = {STAT_MAGE, new Stats(STAT_KNIGHT, 10, 0, 0, 0, 0), new Stats(STAT_WARDEN, 15, 0, 0, 0, 0), new Stats(STATS_O, 20, 0, 0, 0, 0), new Stats(STATS_Q, 30, 0, 0, 0, 0)};
    /**
     * The static initializer fills this with each hint record, keyed by its effectId.
     */
    private static final HashMap cache = new HashMap<>();

    /**
     * Encounter kinds, registered by kind in cacheByName. Builder calls run in order on the
     * encounter's own stats copy. Adders applied before buildStats carry into every level row. An
     * adder throws during class loading if it pushes hp below 5, attack below 1, countMax below 0
     * or speed below 2. setAltValue is ignored once setAltMode has set a nonzero mode. Kinds 190
     * to 193 and 195 to 199 are rewritten at run time by board code.
     */
    static final Encounter[] effects = {
            DEFAULT_SCENARIO,
            new Encounter(199, 5632, 10, 8, 2, 6, 0).enablePeople(),
            new Encounter(198, 5120, BASE_STATS).setAltMode(143, 3).setScale(0.55F),
            new Encounter(195, 8204, 1, 1, 1, 1, 0),
            new Encounter(196, 8204, 1, 1, 1, 1, 0),
            new Encounter(197, 8204, 1, 1, 1, 1, 0),
            new Encounter(190, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addTrait(128),
            new Encounter(191, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addTrait(128),
            new Encounter(192, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addTrait(128),
            new Encounter(193, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addTrait(128),
            new Encounter(275, 5633, STATS_H).addTrait(4096).setRank(3).setDrops(shapesBase).buildStats(altSizes1),
            new Encounter(214, 5634, STATS_H).addTrait(4096).setRank(3).setDrops(shapesBase).buildStats(altSizes1),
            new Encounter(222, 8198, STATS_H).setAnchor(273, 2).setAltMode(143, 5).buildStats(altSizes1).setPriority(1),
            new Encounter(273, 8198, STATS_H).setKind(222).setAnchor(274, 2).setAltMode(143, 5).buildStats(altSizes1),
            new Encounter(274, 8198, STATS_H).setKind(222).setAltMode(143, 5).buildStats(altSizes1),
            new Encounter(216, 8203, STATS_H).enablePeople().buildStats(altSizes1).setPriority(1),
            new Encounter(215, 8192, STATS_H).addSpeed(1).buildStats(altSizes1).setDelay(2).setPriority(1).setAltValue(190),
            new Encounter(217, 8193, STATS_H).enablePeople().addTrait(8).setCount(140).buildStats(altSizes1).setDelay(2).setPriority(1),
            new Encounter(218, 8194, STATS_H).setCount(125).buildStats(altSizes1).setPriority(1).setAltValue(143),
            new Encounter(219, 8195, STATS_H).setCount(140).buildStats(altSizes1).setPriority(1).setAltValue(190),
            new Encounter(220, 8196, STATS_H).enablePeople().addTrait(128).setCount(140).buildStats(altSizes1).setPriority(1),
            new Encounter(221, 8197, STATS_H).setCount(30).buildStats(altSizes1).setPriority(1).setAltValue(190),
            new Encounter(224, 8200, STATS_H).setCount(141).buildStats(altSizes1).setPriority(1),
            new Encounter(285, 8200, STATS_H).setScale(0.8F).addAllStats(-1, -1, -1, -1).buildStats(altSizes1).setCount(141).setTiers(100, 5, 6).setPriority(4),
            new Encounter(223, 8199, STATS_H).addTimeLimit(1, 14, 19).setCount(53).buildStats(altSizes1).setAltValue(143),
            new Encounter(200, 1536, STAT_SCOUT).addTimeLimit(0, 5, 25).setAltMode(191, 1).setDrops(shapesB).buildStats(altSizes1),
            new Encounter(201, 8204, STAT_SCOUT).addDefence(1).addTimeLimit(0, 5, 25).buildStats(altSizes1),
            new Encounter(202, 1537, STAT_SCOUT).addHp(2).addDamage(1).enablePeople().addTimeLimit(0, 5, 25).buildStats(altSizes1),
            new Encounter(203, 1547, STATS_H).addTimeLimit(1, 8, 25).setCount(172).buildStats(altSizes1).setRate(0.85F),
            new Encounter(204, 1548, STATS_H).addHp(1).addSpeed(1).enablePeople().addTimeLimit(1, 8, 25).buildStats(altSizes1).setRate(0.8F),
            new Encounter(206, 1539, STAT_SCOUT).addHp(1).addSpeed(1).addTimeLimit(0, 2, 30).setCount(10).setAltValue(143),
            new Encounter(207, 1540, STAT_SCOUT).addHp(4).addTimeLimit(0, 2, 30).setDelay(3).setAltValue(143),
            new Encounter(276, 1543, STATS_H).setLevel(15).addAllStats(20, 1, 0, 1).setAltValue(143),
            new Encounter(205, 1538, STATS_H).addDamage(1).addTimeLimit(1, 2, 30).setAltValue(143),
            new Encounter(208, 1541, STATS_H).addSpeed(2).setAltMode(143, 1).enablePeople().addTimeLimit(1, 2, 30),
            new Encounter(209, 1542, STATS_H).addDamage(1).addSpeed(1).enablePeople().addTimeLimit(1, 2, 30).setCount(12).setAltValue(143),
            new Encounter(211, 1544, STATS_H).addDamage(2).addTimeLimit(1, 2, 30).setDelay(7).setAltValue(143),
            new Encounter(210, 1543, STATS_H).addAllStats(5, 1, 0, 1).addTimeLimit(1, 2, 30).setDelay(10).setAltValue(143),
            new Encounter(277, 1545, STATS_H).setLevel(20).addAllStats(25, 2, 1, 0).setAltMode(143, 3).setRate(0.8F),
            new Encounter(212, 1545, STATS_H).addAllStats(10, 1, 1, 0).addTimeLimit(2, 2, 30).setDelay(10).setAltValue(143),
            new Encounter(213, 1546, STATS_H).setLevel(25).addAllStats(30, 2, 1, 1).setAnchor(201, 3).setTurnDelay(268).setAltValue(143).setRate(0.8F),
            new Encounter(228, 9220, STATS_J).addAllStats(0, 1, 0, 2).enablePeople().addTimeLimit(3, 5, 30).setAltValue(143),
            new Encounter(229, 9221, STATS_J).addSpeed(2).enablePeople().addTrait(128).addTimeLimit(3, 5, 30).setAltValue(143),
            new Encounter(230, 9222, STATS_J).addAllStats(0, 0, -1, 2).enablePeople().addTimeLimit(3, 5, 30).setTiers(30, 3, 5).setAltValue(143),
            new Encounter(231, 9223, STATS_J).addAllStats(2, 1, 0, 0).addTimeLimit(3, 5, 30).setDelay(7).setAltValue(190),
            new Encounter(232, 9224, STATS_J).addAllStats(2, 0, 1, 0).addTimeLimit(3, 5, 30).setAltValue(190),
            new Encounter(233, 9225, STATS_J).setAltMode(190, 3).addTimeLimit(3, 5, 30),
            new Encounter(278, 9216, STATS_J).setLevel(20).addAllStats(30, 2, 1, 1).setOffset(232, 3).setAltValue(190).setRate(0.8F),
            new Encounter(234, 9216, STATS_J).addAllStats(10, 1, 1, 1).addTimeLimit(4, 5, 20).setDelay(10).setAltValue(190),
            new Encounter(235, 9219, STATS_J).addAllStats(5, 1, 0, 2).addTimeLimit(4, 5, 30).setDelay(10).setAltValue(190).setRate(0.8F),
            new Encounter(279, 9217, STATS_J).setLevel(25).addAllStats(40, 2, 1, 1).setAnchor(230, 4).setAltValue(190).setRate(0.8F),
            new Encounter(236, 9217, STATS_J).addAllStats(8, 2, 1, 1).addTimeLimit(5, 5, 20).setDelay(10).setAltValue(190),
            new Encounter(237, 9218, STATS_J).setLevel(30).addAllStats(40, 2, 1, 3).enablePeople().setAltMode(143, 5).setOffset(235, 2).setAnchor(202, 4).setRate(0.75F),
            new Encounter(225, 8201, STAT_LORD).enablePeople().addTimeLimit(6, 14, 20).setAltMode(191, 1).setCount(172).buildLevelStats(3, ITEMS_V).setRate(0.85F),
            new Encounter(226, 8202, STAT_LORD).addDamage(1).addTrait(256).addTimeLimit(6, 14, 15).setCount(128).buildLevelStats(3, ITEMS_V).setAltValue(190),
            new Encounter(227, 8202, STAT_LORD).addDamage(1).setCount(128).buildLevelStats(3, ITEMS_V),
            new Encounter(258, 5635, STAT_LORD).addDefence(-1).addTimeLimit(6, 8, 30).setTiers(40, 3, 4).setAltValue(143),
            new Encounter(259, 8704, STAT_LORD).addAllStats(2, 0, 1, 0).addTimeLimit(6, 8, 30).setAltValue(190),
            new Encounter(260, 5636, STAT_LORD).addAllStats(2, 1, 0, 0).addTimeLimit(6, 8, 30).setAltValue(190),
            new Encounter(261, 8710, STAT_LORD).addAllStats(0, 1, 0, 1).setAltMode(0, 4).addTimeLimit(6, 8, 30).setDelay(8),
            new Encounter(262, 8705, STAT_LORD).addAllStats(0, 1, 0, 3).enablePeople().addTimeLimit(6, 8, 30).setCount(148),
            new Encounter(263, 8707, STAT_LORD).addDamage(2).enablePeople().addTimeLimit(6, 8, 30),
            new Encounter(265, 8708, STAT_LORD).setLevel(20).addAllStats(40, 2, 1, 1).setOffset(260, 3).setAltValue(190).setRate(0.8F),
            new Encounter(280, 8708, STAT_LORD).addAllStats(15, 2, 1, 1).addTimeLimit(7, 8, 20).setDelay(10).setAltValue(190),
            new Encounter(264, 8706, STAT_LORD).addAllStats(7, 2, 1, -1).setAltMode(190, 2).addTimeLimit(7, 8, 30).setDelay(8),
            new Encounter(281, 8709, STAT_LORD).setLevel(25).addAllStats(50, 2, 1, 1).setOffset(264, 2).setAltValue(190).setRate(0.8F),
            new Encounter(266, 8709, STAT_LORD).addAllStats(15, 2, 1, 1).addTimeLimit(8, 8, 20).setDelay(10).setAltValue(190),
            new Encounter(267, 5639, STAT_LORD).setLevel(30).addAllStats(70, 2, 1, 1).setAltMode(0, 10).setAnchor(258, 5).setRate(0.75F),
            new Encounter(268, 5639, new Stats(100, STAT_LORD.attack, 100, 1, STAT_LORD.bonus)).enableFlying().setCooldown(ResourceIds3.encounter268Res).setRank(-5).setDelay(500),
            new Encounter(238, 2052, levelGiant).addSpeed(2).addTimeLimit(9, 11, 30).setCount(140),
            new Encounter(239, 2048, levelGiant).addAllStats(5, 1, 1, 0).setAnchor(201, 2).addTimeLimit(9, 11, 30).setCount(172).setDelay(9),
            new Encounter(240, 2049, levelGiant).addAllStats(10, 0, 5, 0).addTrait(256).setAltMode(190, 3).addTimeLimit(9, 11, 30).setCount(128),
            new Encounter(241, 2050, levelGiant).addAllStats(8, 2, 0, 0).addTimeLimit(9, 11, 30).setRate(0.85F),
            new Encounter(242, 2051, levelGiant).addAllStats(5, 1, 0, 0).setAltMode(0, 5).enablePeople().addTimeLimit(9, 11, 30),
            new Encounter(243, 5637, levelGiant).addAllStats(10, 3, 0, -1).enablePeople().addTimeLimit(9, 11, 30).setCount(166).setRate(0.8F),
            new Encounter(282, 2053, levelGiant).setLevel(25).addAllStats(60, 3, 1, 3).setRate(0.75F),
            new Encounter(244, 2053, levelGiant).addAllStats(10, 1, 1, 1).addTimeLimit(10, 11, 18).setDelay(10),
            new Encounter(245, 2054, levelGiant).addAllStats(4, 1, 0, 3).addTimeLimit(10, 11, 18).setDelay(9).setRate(0.75F),
            new Encounter(283, 2055, levelGiant).setLevel(30).addAllStats(80, 3, 1, 3).setAltMode(0, 6).setOffset(245, 3).setAnchor(245, 2).setRate(0.8F),
            new Encounter(246, 2055, levelGiant).addAllStats(10, 1, 1, 1).setAnchor(245, 1).addTimeLimit(11, 11, 18).setDelay(10),
            new Encounter(247, 2056, levelGiant).setLevel(35).addAllStats(100, 4, 1, 1).enablePeople().setOffset(246, 2).setRate(0.7F),
            new Encounter(248, 9728, levelMax).addAllStats(-8, -4, -4, 0).setAltMode(0, 3).addTimeLimit(12, 14, 40).setTiers(40, 3, 5),
            new Encounter(249, 9729, levelMax).enablePeople().addTimeLimit(12, 14, 30).setCount(148).setRate(0.85F),
            new Encounter(250, 9730, levelMax).addDamage(2).setAltMode(0, 5).enablePeople().addTimeLimit(12, 14, 30).setRate(0.75F),
            new Encounter(251, 9731, levelMax).addAllStats(-4, 0, -3, 2).setAltMode(0, 3).enablePeople().addTimeLimit(12, 14, 30).setTint(1, -17, 114),
            new Encounter(252, 9732, levelMax).addAllStats(5, 3, 0, 3).addTimeLimit(12, 14, 30).setRate(0.7F),
            new Encounter(253, 9733, levelMax).addDamage(2).setAltMode(190, 3).addTimeLimit(12, 14, 30).setCount(140),
            new Encounter(254, 9734, levelMax).addAllStats(25, 3, 2, -1).addTimeLimit(12, 14, 30).setDelay(10).setCount(128).setRate(0.8F),
            new Encounter(270, 5638, levelMax).setLevel(25).addAllStats(100, 2, 1, 1).enablePeople().setOffset(271, 2).setAnchor(248, 5).setRate(0.75F),
            new Encounter(271, 5638, levelMax).markSecondary().addAllStats(40, 2, 1, 1).setDelay(10).enablePeople(),
            new Encounter(255, 5638, levelMax).addAllStats(20, 2, 1, 1).setDelay(10).enablePeople().setAnchor(248, 1).addTimeLimit(13, 14, 20),
            new Encounter(272, 9735, levelMax).setLevel(30).addAllStats(140, 3, 2, 1).setAltMode(0, 5).setOffset(253, 3).setAnchor(251, 3).setRate(0.75F),
            new Encounter(256, 9735, levelMax).addAllStats(30, 3, 2, 1).setAltMode(0, 5).setAnchor(248, 2).addTimeLimit(14, 14, 20).setDelay(10),
            new Encounter(257, 9736, levelMax).setLevel(40).addAllStats(200, 5, 3, 1).setAltMode(0, 8).setOffset(249, 3).setAnchor(251, 5).setRate(0.7F),
            new Encounter(286, 5642, STAT_KNIGHT).setScale(0.85499996F).addTrait(4096).setRank(3).buildLevelStats(2, altSizes5).setDrops(shapesA),
            new Encounter(337, 3590, STAT_KNIGHT).buildLevelStats(2, ITEMS_X).setAnchor(338, 2).setAltMode(143, 5),
            new Encounter(338, 3590, STAT_KNIGHT).setKind(337).buildLevelStats(2, ITEMS_X).setAnchor(339, 2).setAltMode(143, 5),
            new Encounter(339, 3590, STAT_KNIGHT).setKind(337).buildLevelStats(2, ITEMS_X).setAltMode(143, 5),
            new Encounter(340, 3591, STAT_KNIGHT).addAllStats(12, 2, 2, -1).buildLevelStats(2, ITEMS_X).setDelay(5).setCount(100).setAltValue(190).setRate(0.75F),
            new Encounter(348, 3594, STAT_KNIGHT).addAllStats(3, 0, 0, 1).buildLevelStats(2, ITEMS_X).addTrait(8).enablePeople().setTiers(100, 2, 3).setAltValue(143),
            new Encounter(341, 3592, STAT_KNIGHT).addAllStats(-3, -2, -1, 3).buildLevelStats(2, altSizes5).addTrait(8).enablePeople().setAltValue(143),
            new Encounter(349, 3587, STAT_KNIGHT).setScale(0.85499996F).addAllStats(0, -2, 0, 3).buildLevelStats(2, altSizes5).setRank(3).enablePeople(),
            new Encounter(290, 3586, STAT_KNIGHT).buildLevelStats(2, altSizes5).setScale(0.85499996F).addTimeLimit(15, 18, 20).setAltMode(191, 1).setCount(172).setRate(0.85F),
            new Encounter(336, 3589, STAT_KNIGHT).addAllStats(-4, 0, -1, -1).buildLevelStats(2, altSizes5).setTiers(45, 3, 5).addTimeLimit(15, 18, 14).setAltValue(143),
            new Encounter(342, 3593, STAT_KNIGHT).addHp(5).buildLevelStats(2, altSizes5).setDelay(1).setCount(140).addTimeLimit(15, 18, 7),
            new Encounter(287, 3588, STAT_KNIGHT).setScale(0.85499996F).addHp(-2).buildLevelStats(2, altSizes5).addTimeLimit(15, 15, 22),
            new Encounter(288, 3584, STAT_KNIGHT).buildLevelStats(2, altSizes5).enablePeople().addTimeLimit(15, 15, 25).setRate(0.8F),
            new Encounter(289, 3585, STAT_KNIGHT).buildLevelStats(2, altSizes5).addTimeLimit(15, 15, 25),
            new Encounter(291, 10240, STAT_KNIGHT).addAllStats(0, 0, 2, -1).addTimeLimit(15, 15, 24).setAltValue(190),
            new Encounter(292, 10241, STAT_KNIGHT).setScale(0.85499996F).enablePeople().addTimeLimit(15, 15, 30).setRate(0.85F),
            new Encounter(293, 3587, STAT_KNIGHT).setScale(0.85499996F).addAllStats(0, -2, 0, 6).enablePeople().addTimeLimit(15, 15, 30),
            new Encounter(294, 10242, STAT_KNIGHT).enablePeople().addTimeLimit(15, 15, 30),
            new Encounter(295, 10243, STAT_KNIGHT).setScale(0.85499996F).addAllStats(5, 0, 2, 1).addTimeLimit(15, 15, 30).setRate(0.85F),
            new Encounter(296, 10244, STAT_KNIGHT).addAllStats(2, 2, 0, 0).setDelay(3).setTiers(33, 2, 3).addTimeLimit(15, 15, 30).setRate(0.85F),
            new Encounter(297, 10245, STAT_KNIGHT).setScale(0.85499996F).addAllStats(5, 2, 2, 0).setDelay(7).addTimeLimit(15, 15, 25).setRate(0.75F),
            new Encounter(298, 10246, STAT_KNIGHT).setLevel(25).addAllStats(50, 2, 1, 1).setOffset(287, 2).setAnchor(287, 3).setAltValue(190).setRate(0.8F),
            new Encounter(299, 10247, STAT_KNIGHT).setLevel(30).addAllStats(60, 3, 2, 1).enablePeople().addTrait(4).setOffset(287, 3).setAnchor(287, 6).setRate(0.7F),
            new Encounter(300, 7168, STAT_WARDEN).setScale(0.80999994F).enablePeople().addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(301, 7169, STAT_WARDEN).addAllStats(5, 2, 2, 0).setDelay(4).addTrait(256).addTimeLimit(16, 16, 30).setAltValue(190),
            new Encounter(302, 7170, STAT_WARDEN).addAllStats(0, 2, 0, 1).setDelay(5).enablePeople().addTrait(128).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(303, 7171, STAT_WARDEN).addAllStats(0, 1, 0, 2).addTrait(2).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(304, 7172, STAT_WARDEN).setAltMode(205, 6).addTimeLimit(16, 16, 30),
            new Encounter(305, 7174, STAT_WARDEN).addAllStats(2, 0, 2, 0).addTimeLimit(16, 16, 30).setAltValue(190),
            new Encounter(306, 7175, STAT_WARDEN).addAllStats(0, 4, 0, 0).setAltMode(190, 3).addTimeLimit(16, 16, 30),
            new Encounter(307, 7176, STAT_WARDEN).addSpeed(1).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(308, 7177, STAT_WARDEN).addAllStats(8, 0, 0, 2).addTimeLimit(16, 16, 25).setAltValue(143).setRate(0.8F),
            new Encounter(309, 7178, STAT_WARDEN).addAllStats(10, 2, 1, 1).setDelay(6).addTimeLimit(16, 16, 20).setAltValue(190).setRate(0.75F),
            new Encounter(310, 7173, STAT_WARDEN).setLevel(25).addAllStats(60, 2, 2, 2).addTrait(32).setOffset(304, 3).setAnchor(303, 2).setAltValue(143).setRate(0.8F),
            new Encounter(311, 10752, STAT_WARDEN).setLevel(30).addAllStats(80, 4, 3, 1).addBonus(20).addTrait(8).enablePeople().setExtraCount(347).setOffset(307, 3).setAltValue(143).setRate(0.7F),
            new Encounter(347, 3594, STAT_WARDEN).setKind(311).setLevel(0).addAllStats(40, 3, 2, 1).addBonus(140).addTrait(8).enablePeople().setAnchor(341, 3).setAltValue(143),
            new Encounter(312, 3595, STAT_KNIGHT).buildLevelStats(2, altSizes5).addTimeLimit(17, 17, 22).setAltValue(190),
            new Encounter(345, 5637, STAT_KNIGHT).addAllStats(10, 3, 0, -1).enablePeople().buildLevelStats(2, ITEMS_X).addTimeLimit(17, 18, 15).setCount(166).setRate(0.8F),
            new Encounter(343, 5635, STATS_O).addDefence(-2).addTimeLimit(17, 17, 25).setAltValue(143),
            new Encounter(344, 5636, STATS_O).addAllStats(5, 1, 0, 0).addTimeLimit(17, 17, 25).setAltValue(190),
            new Encounter(313, 7680, STATS_O).setScale(0.85499996F).addAllStats(0, 0, 0, 1).addTimeLimit(17, 17, 30),
            new Encounter(315, 7682, STATS_O).addAllStats(10, 3, 3, -1).setDelay(6).addTrait(4).setCount(172).addTimeLimit(17, 17, 25).setAltValue(190).setRate(0.75F),
            new Encounter(316, 7683, STATS_O).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(317, 7684, STATS_O).addAllStats(3, 1, 2, 0).setDelay(5).addTimeLimit(17, 17, 30).setAltValue(143),
            new Encounter(318, 7685, STATS_O).addAllStats(0, 2, 0, 0).setScale(0.85499996F).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(319, 10753, STATS_O).addAllStats(0, 1, 1, 1).addTrait(32).setCount(148).addTimeLimit(17, 17, 20),
            new Encounter(321, 7687, STATS_O).addAllStats(0, 0, -2, 0).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(322, 7688, STATS_O).setScale(0.85499996F).addAllStats(-3, 0, -2, 0).addTimeLimit(17, 17, 30),
            new Encounter(314, 7681, STATS_O).addAllStats(20, 2, 6, 1).setDelay(10).setAltMode(0, 5).enableBoss().setRate(0.8F),
            new Encounter(320, 7686, STATS_O).setLevel(30).addAllStats(100, 4, 1, 1).addTrait(16).setAltMode(0, 5).setOffset(344, 3).setAnchor(319, 1).setRate(0.8F),
            new Encounter(323, 7689, STATS_O).setLevel(35).addAllStats(150, 3, 5, 2).addBonus(30).addTrait(64).setExtraCount(346).setOffset(321, 3).setRate(0.8F),
            new Encounter(346, 5635, STATS_O).setKind(323).setScale(1.0F).setLevel(0).addAllStats(50, 3, 2, 1).addBonus(170).setAnchor(322, 3),
            new Encounter(324, 10754, STATS_Q).setScale(0.85499996F).setDelay(5).setAnchor(336, 2).setCount(140).addTimeLimit(18, 18, 25),
            new Encounter(325, 3594, STATS_Q).addAllStats(10, 2, 0, 1).setDelay(6).addTrait(8).enablePeople().setAnchor(341, 3).setCount(140).addTimeLimit(18, 18, 22).setAltValue(143),
            new Encounter(327, 4096, STATS_Q).addAllStats(0, 1, 0, 2).addTrait(2).addTimeLimit(18, 18, 30).setAltValue(143),
            new Encounter(328, 5641, STATS_Q).addAllStats(7, 3, 3, 1).setDelay(9).addTimeLimit(18, 18, 25).setAltValue(143),
            new Encounter(329, 5640, STATS_Q).addAllStats(0, 0, 0, 1).setAltMode(205, 6).addTimeLimit(18, 18, 33),
            new Encounter(330, 4097, STATS_Q).addAllStats(0, -2, 0, 0).addTrait(16).setAltMode(0, 5).addTimeLimit(18, 18, 30),
            new Encounter(331, 4098, STATS_Q).setScale(0.85499996F).addAllStats(5, 3, 0, 1).setDelay(3).enablePeople().setCount(148).addTimeLimit(18, 18, 30),
            new Encounter(326, 4103, STATS_Q).setScale(0.85499996F).addAllStats(10, 0, -1, 1).enablePeople().setCount(100).addTimeLimit(18, 18, 25).setRate(0.8F),
            new Encounter(332, 4099, STATS_Q).addAllStats(12, -2, 2, -1).setCount(166).addTimeLimit(18, 18, 25).setAltValue(190).setRate(0.8F),
            new Encounter(333, 4100, STATS_Q).addAllStats(12, 2, 9, -1).addTimeLimit(18, 18, 20).setRate(0.75F),
            new Encounter(334, 4101, STATS_Q).setLevel(30).addAllStats(200, 3, 9, 1).setOffset(333, 2).setRate(0.75F),
            new Encounter(335, 4102, STATS_Q).setLevel(45).addAllStats(250, 6, 3, 1).addTrait(64).setAltMode(0, 7).setOffset(331, 3).setAnchor(326, 2).setRate(0.7F),
            new Encounter(413, 5639, levelMax).setLevel(50).addAllStats(200, 3, 2, 1).setAltMode(0, 10).setAnchor(258, 6).setCooldown(ResourceIds3.encounter413Res),
            new Encounter(432, 5639, STATS_Q).setLevelExact(30).addAllStats(200, 0, 2, 1).setAltMode(0, 10).setAnchor(258, 3),
            new Encounter(417, 5641, STAT_KNIGHT).addAllStats(35, 2, 2, 1).buildLevelStats(2, ITEMS_X).setLevel(10).setOffset(418, 2).setCount(222),
            new Encounter(418, 5640, STAT_KNIGHT).addAllStats(15, 1, 1, 0).buildLevelStats(2, ITEMS_X).setAltMode(205, 6),
            new Encounter(284, 8705, STAT_LORD).addAllStats(12, 1, 1, 3).buildLevelStats(3, altSizes3).enablePeople().setDrops(shapesC),
            new Encounter(350, 10753, STAT_KNIGHT).addAllStats(12, 1, 1, 3).buildLevelStats(2, ITEMS_X).setDrops(shapesC),
            new Encounter(400, 2560, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(401, 2561, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(402, 2562, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(403, 2563, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(404, 2564, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(405, 2565, STATS_F).setScale(0.57F).setDrops(shapesC),
            new Encounter(406, 2562, STATS_F).setScale(0.57F).setDrops(shapesC).setOffset(444, 1),
            new Encounter(431, 6150, STATS_F).setScale(0.57F).setCount(115),
            new Encounter(410, 2562, STAT_LORD).setScale(0.57F),
            new Encounter(442, 2561, STATS_H).setScale(0.57F),
            new Encounter(411, 5638, levelMax),
            new Encounter(433, 5638, levelMax).setOffset(425, 1),
            new Encounter(412, 5635, STAT_LORD).addDefence(-1),
            new Encounter(443, 8199, STAT_LORD).addDefence(-1).setCount(55),
            new Encounter(414, 2566, levelMax).setScale(0.57F),
            new Encounter(415, 2566, levelMax).setScale(0.57F).setCount(134),
            new Encounter(416, 2566, levelMax).setScale(0.57F).setAnchor(432, 1).setCooldown(ResourceIds3.encounter416Res).setCount(117),
            new Encounter(419, 6145, levelGiant).setScale(0.57F),
            new Encounter(420, 6144, levelGiant).setScale(0.57F),
            new Encounter(421, 6144, levelGiant).setScale(0.57F).setCount(178),
            new Encounter(422, 6146, levelGiant).setScale(0.57F),
            new Encounter(423, 6146, levelGiant).setScale(0.57F).setCooldown(ResourceIds3.encounter423Res).setOffset(425, 1),
            new Encounter(424, 6146, levelGiant).setScale(0.57F).setCount(114),
            new Encounter(425, 6147, levelGiant).setScale(0.57F),
            new Encounter(426, 6148, levelGiant).setInvisible(false).setScale(0.53F).setCount(199).enableBoss().setRate(0.95F),
            new Encounter(427, 6148, levelGiant).setInvisible(false).setScale(0.53F).setCount(122),
            new Encounter(428, 2567, levelGiant).setScale(0.57F).setCount(134),
            new Encounter(429, 6149, levelGiant).setScale(0.57F),
            new Encounter(430, 2564, levelGiant).setScale(0.57F).setCount(116),
            new Encounter(434, 6144, levelGiant).setScale(0.57F).setCount(123).enablePassive(),
            new Encounter(435, 6145, levelGiant).setScale(0.57F).setCount(147).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(436, 6149, levelGiant).setScale(0.57F).setCount(214).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(437, 6148, levelGiant).setInvisible(false).setScale(0.53F).setCount(119).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(438, 2566, levelMax).setScale(0.57F).setCount(177).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(439, 5638, levelMax).setCount(45).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(440, 2567, levelGiant).setScale(0.57F).setCount(168).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(441, 6150, levelGiant).setScale(0.57F).setCount(115).setCooldown(ResourceIds3.passiveEncounterRes).enablePassive(),
            new Encounter(444, 10755, STATS_H).enableBoss().setRate(1.0F)
    };
	
	/**
	 * assignLootSlots indexes this by an ability's difficulty to set the encounter delay;
	 * difficulty 2 gives 12.
	 */
	static final int[] BONUS_STEPS = {5, 9, 12, 15};
	
	public static final int[][] pageIds = new int[][]{
		new int[]{201, 202, 200, 206, 207, 276, 210, 203, 204, 205, 208, 209, 211,
				277, 212, 213, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220,
				217, 222},
		new int[]{230, 229, 228, 233, 232, 231, 278, 234, 235, 279, 236, 237, 201, 
				202, 200, 203, 204, 275, 214, 223, 216, 215, 224, 221, 218, 219,
				220, 217, 222},
		new int[]{258, 260, 259, 262, 263, 261, 265, 280, 264, 281, 266, 267, 203, 
				204, 225, 226, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220,
				217, 222},
		new int[]{238, 241, 240, 243, 242, 239, 282, 244, 245, 283, 246, 247, 225, 
				226, 275, 214, 223, 216, 215, 224, 221, 218, 219, 220, 217, 222},
		new int[]{248, 249, 250, 251, 253, 252, 254, 270, 271, 255, 272, 256, 257, 
				225, 226, 275, 214, 223, 224, 221, 218, 219, 220, 217, 222},
		new int[]{287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 
				275, 214, 286, 336, 342, 340, 348, 337},
		new int[]{300, 303, 304, 306, 305, 307, 308, 301, 302, 309, 310, 311, 341, 
				287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 348, 337},
		new int[]{343, 321, 322, 313, 316, 318, 344, 319, 317, 315, 314, 320, 323, 
				312, 345, 349, 287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 
				348, 337},
		new int[]{327, 329, 330, 328, 331, 324, 325, 326, 332, 333, 334, 335, 341,
				312, 345, 349, 287, 288, 289, 290, 275, 214, 286, 336, 342, 340, 
				348, 337}};
	
	public static final int[][] reducedPageIds = new int[][] {
		new int[]{201, 202, 200, 206, 207, 276, 203, 204, 205, 208, 209, 211, 277,
				 213, 223, 216, 215, 224, 221, 219, 220, 217, 222},
		new int[]{230, 229, 228, 233, 232, 231, 278, 235, 279, 237},
		new int[]{258, 260, 259, 262, 263, 261, 265, 264, 281, 267, 225, 226}, 
		new int[]{238, 241, 240, 243, 242, 239, 282, 245, 283, 247}, 
		new int[]{248, 249, 250, 251, 253, 252, 254, 270, 272, 257},
		new int[]{287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 
				336, 342, 340, 348, 337},
		new int[]{300, 303, 304, 306, 305, 307, 308, 301, 302, 309, 310, 311, 341},
		new int[]{343, 321, 322, 313, 316, 318, 344, 319, 317, 315, 314, 320, 323, 
				312, 345},
		new int[]{327, 329, 330, 328, 331, 324, 326, 332, 333, 334, 335, 426, 444}
	};
	
	/**
	 * Dungeon layouts. BoardState.resolveLayout picks one as levels[difficulty], so there are
	 * valid difficulties 0 to 18. The seventh constructor argument must be at least 5, or class
	 * loading fails. The static initializer sets keyIndex to each entry's array index and
	 * valueIndex to rowOf(index), so entry 16 gets keyIndex 16 and valueIndex 2.
	 */
	public static final DungeonInfo[] levels = new DungeonInfo[] {
		new DungeonInfo(0, 1, 2, 60, 1, 276, 5).enableAuto().setRect(3, 4, 3, 4).setSlots(5, 3, 5),
		new DungeonInfo(0, 2, 2, 70, 2, 277, 6).setRect(4, 5, 4, 5).setSlots(6, 4, 7).setDelay(1),
		new DungeonInfo(0, 3, 3, 90, 4, 213, 7).setRect(5, 6, 5, 6).setSlots(7, 5, 8).setDelay(1).setLock(1, 95, 0, 5, 1),
		new DungeonInfo(0, 1, 2, 60, 4, 278, 6).setRect(4, 5, 4, 5).setSlots(6, 4, 7).setDelay(1),
		new DungeonInfo(1, 2, 3, 70, 8, 279, 7).setRect(4, 5, 4, 5).setSlots(7, 5, 8).setDelay(1),
		new DungeonInfo(1, 3, 3, 90, 16, 237, 8).setRect(5, 6, 5, 6).setSlots(8, 6, 9).setDelay(2).setWalls(new Reward(163, 100)).setLock(1, 80, 0, 20, 1),
		new DungeonInfo(0, 2, 2, 60, 16, 265, 7).setRect(4, 5, 4, 5).setSlots(8, 4, 7).setDelay(2),
		new DungeonInfo(1, 3, 3, 70, 32, 281, 8).setRect(5, 6, 5, 6).setSlots(9, 5, 8).setDelay(2).setPreserve(true),
		new DungeonInfo(1, 4, 3, 90, 64, 267, 9).setRect(6, 7, 6, 7).setSlots(10, 6, 9).setDelay(3).setPreserve(true).setWalls(new Reward(164, 100)).setLock(1, 60, 0, 35, 1, 5, 2),
		new DungeonInfo(0, 2, 2, 60, 64, 282, 8).setRect(5, 6, 5, 6).setSlots(10, 5, 8).setDelay(2).setPreserve(true).setColor(14),
		new DungeonInfo(1, 3, 3, 70, 128, 283, 9).setRect(5, 6, 5, 6).setSlots(11, 6, 9).setDelay(3).setPreserve(true).setColor(14).setLock(1, 40, -1, 50, 1, 10, 2),
		new DungeonInfo(2, 4, 4, 100, 256, 247, 10).setRect(6, 7, 6, 7).setSlots(12, 7, 10).setDelay(4).setPreserve(true).setWalls(new Reward(165, 100)).setColor(14).setLock(1, 70, 1, 25, 2, 5, 3),
		
		new DungeonInfo(1, 3, 2, 60, 256, 270, 10).setRect(5, 6, 5, 6).setSlots(12, 5, 8).setDelay(3).setPreserve(false).setColor(15).enableTimed(),
		new DungeonInfo(2, 4, 3, 70, 512, 272, 11).setRect(7, 8, 7, 8).setSlots(16, 6, 9).setDelay(4).setPreserve(false).setColor(15).enableTimed().setLock(1, 40, -1, 50, 2, 10, 3),
		new DungeonInfo(3, 5, 4, 100, 1024, 257, 12).setRect(8, 9, 8, 9).setSlots(20, 7, 10).setDelay(5).setPreserve(false).setWalls(new Reward(175, 100)).setColor(15).enableTimed().setLock(1, 70, 2, 30, 3),
		
		new DungeonInfo(4, 2, 2, 60, 12, 299, 7).setRect(3, 4, 4, 5).setSlots(7, 5, 8).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 4)).enableLocked().setOpenCost(298),
		new DungeonInfo(5, 3, 2, 70, 48, 311, 8).setRect(3, 4, 3, 4).setTile(2, 3).setSlots(9, 6, 9).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 5)).enableLocked().setOpenCost(310)
				.setLock(1, 40, -1, 35, 0, 25, 1),

		new DungeonInfo(6, 4, 3, 70, 192, 323, 9).setRect(3, 4, 4, 5).setTile(3, 4).setSlots(11, 7, 10).setPreserve(true).setClosed().setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 6), new GameState.CellItem(219, 1))
				.enableLocked().setOpenCost(320).setLock(1, 70, 1, 25, 2, 5, 3),
		new DungeonInfo(7, 4, 3, 70, 768, 335, 10).setRect(4, 5, 5, 6).setTile(4, 5).setSlots(15, 9, 12).setPreserve(false).setClosed().setWalls(new Reward(119, 100)).setColor(0x00000C09)
				.setRewards(new GameState.CellItem(138, 1), new GameState.CellItem(1, 7), new GameState.CellItem(219, 1))
				.enableLocked().setOpenCost(334).setLock(2, 70, 2, 30, 3)
	};
	
	static final byte[][] shapeMasks = new byte[][] {
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 3, 2, 4, 2, 3, 0, 0, 3, 0, 
			-1, -1, -1, 0, 0, 0, 5, -1, -1, -1, -1, -1, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 5, -1, -1, -1, 
			-1, -1, 0, 1, 1, 0, -1, 0, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 3, 3, 4, 0, 1, 1, 0, 
			-1, 0, -1, 0, 0, 0, 5, -1, -1, -1, -1, -1, 0, 0, 5, -1, -1, -1, -1, -1, 1, 1, 1, -1, 0, -1, 
			0, -1, 0, 1, 1, -1, 0, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 2, 2, 0, 0, 0, 1, 1, 1, 1, 1, 0, 2, 2, -1, 
			-1, 0, -1, -1, 0, 2, 2, -1, -1, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -1, 0, 0, 0, -1, 
			0, 0, 3, 0, -1, -1, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0, 1, 2, 3, 3, 1, 0, 0, 1, 0, 
			0, 0, 0, -1, 0, 1, 2, 0, -1, 0, -1, -1, 0, 0, 3, 0, 0, -1, -1, -1, 0, 0, 3, 0, -1, -1, -1, 0, 
			0, 3, 1, -1, -1, -1, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 4, 1, 3, 4, 1, 0, 0, 4, -1, 
			-1, -1, -1, 0, 0, 2, 1, -1, -1, 0, -1, 0, 0, 1, 3, -1, 0, -1, -1, -1, 0, 0, 4, -1, -1, -1, 
			-1, 0, 0, 0, 1, 0, 0, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 1, 1, 1, 4, 1, 0, 0, 1, 0, 
			0, 0, -1, 0, 0, 0, 4, 0, -1, -1, -1, -1, 0, 1, 2, -1, 0, -1, -1, 0, 0, 1, 1, 0, -1, 0, -1, 
			0, 0, 1, 1, -1, 0, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 3, 1, 2, 1, 3, 0, 1, 1, 0, 
			-1, 0, -1, 0, 0, 1, 1, -1, 0, 0, 0, -1, 1, 1, 1, -1, 0, -1, 0, -1, 1, 1, 1, -1, 0, -1, 0, -1, 
			0, 1, 1, 0, -1, 0, -1, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 4, 2, 5, 2, 4, 0, 0, 3, 0, 
			-1, -1, -1, 0, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 5, -1, -1, -1, -1, -1, 0, 0, 5, -1, -1, -1, 
			-1, -1, 1, 1, 1, -1, 0, -1, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 4, 2, 2, 3, 0, 0, 2, 0, 
			0, 0, -1, -1, 0, 2, 1, -1, -1, 0, 0, -1, 0, 0, 4, 0, -1, -1, -1, -1, 0, 0, 3, 0, -1, -1, 
			-1, 0, 0, 0, 2, -1, -1, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 3, 0, 0, 0, 0, 4, 1, 3, 1, 3, 0, 0, 4, -1, 
			-1, -1, -1, 0, 0, 1, 1, -1, 0, 0, -1, 0, 0, 1, 3, -1, 0, -1, -1, -1, 0, 3, 1, -1, -1, -1, 0, 
			-1, 0, 0, 3, 0, 0, -1, -1, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 1, 0, 0, 0, 1, 1, 4, 1, 2, 0, 1, 1, 0, 
			0, -1, 0, -1, 0, 0, 4, -1, -1, -1, -1, 0, 0, 1, 1, -1, 0, -1, 0, 0, 0, 0, 3, 0, 0, -1, -1, 
			-1, 0, 2, 1, -1, -1, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 1, 1, 0, 0, 0, 0, 1, 2, 2, 1, 2, 0, 0, 2, 0, 
			0, 0, -1, -1, 1, 1, 1, -1, 0, -1, 0, -1, 0, 2, 1, -1, -1, 0, -1, 0, 0, 0, 2, 0, -1, -1, 0, 
			0, 0, 1, 2, -1, 0, -1, -1, 0}
		
	};

	static final byte[][] offsetMasks = new byte[][] {
		new byte[]{0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 10, -1, 10, -1, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, -1, 10, -1, 10, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, 
			-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, -1, 0, 0, 0, -1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 8, 0, -1, 0, 
			8, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, -1, 0, 0, -1, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, 22, -1, 
			0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{-1, -1, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -1, -1},
		new byte[]{-1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 8, 0, 22, 0, 
			8, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 8, -1, 8, 0, 0, 0, -1, -1, 22, -1, 
			-1, 0, 0, 0, 8, -1, 8, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 8, 0, 0, 0, 8, -1, -1, 8, 0, 0, 0, 
			8, -1, -1, 8, 0, 0, 0, 8, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new byte[]{0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 22, 0, -1, 0, 0, 0, -1, 0, -1, 0, 0, 0, 22, 0, -1, 
			0, 22, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 0, 22, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	
	/**
	 * Board entity kinds from behaviors, keyed by kind; spawnCritter reads this map.
	 */
	static final HashMap cacheByKey = new HashMap();
 
	/**
	 * Encounters from effects, keyed by kind; critterDesc returns null for a kind not stored here.
	 */
	private static final HashMap cacheByName = new HashMap();
	/**
	 * Every kind from both tables. It is used only to detect duplicates across them.
	 */
	static final HashMap allDescs = new HashMap();
	/**
	 * MULTIPLY filters built from tintColors by the static initializer; Item.describe tints the
	 * stage icons of item 15 with them.
	 */
	public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[GameData.tintColors.length];

    static final DropTable SHAPE_A = new DropTable(
            new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 6), new DropEntry(12, 166, 9)).withAltEntries(
            new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
    static final DropTable SHAPE_B = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable SHAPE_C = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));

    static final Stats STATS_R = new Stats(8, 3, 1, 3, 0);

  public static final int[] modeFlags = {0, 0, 1};
  public static final int[] boardSizes = {12, 15, 18, 21};
  public static final int[] largeBoardSizes = {20, 24, 28, 36};
  static final Util.WeightedTable flagWeights = new Util.WeightedTable(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);
  public static Item[] extraOptions = {new Item(16, ResourceIds.flagLabel16), new Item(32, ResourceIds.flagLabel32)};
  public static Item[] options = {new Item(1, ResourceIds.flagLabel1), new Item(2, ResourceIds.flagLabel2),
      new Item(128, ResourceIds.flagLabel128), new Item(256, ResourceIds.flagLabel256),
      new Item(4, ResourceIds.flagLabel4), new Item(8, ResourceIds.flagLabel8),
      new Item(64, ResourceIds.flagLabel64), new Item(4096, ResourceIds.flagLabel4096)};
  static final int[] commonDrops = {140, 128, 172};
  public static final Stats STAT_START = new Stats(20, 5, 2, 4, 0);
  public static final Encounter START_ENCOUNTER = new Encounter(180, 4608, GameData.STAT_START).setPhases(30, 80);
  static final Stats STAT_ELITE = new Stats(15, 5, 2, 3, 100);
  static final Stats STAT_MINION = new Stats(13, 3, 1, 3, 10);
  static final Stats STAT_CHAMPION = new Stats(26, 12, 8, 3, 30);
  static final Stats STAT_GUARDIAN = new Stats(33, 16, 11, 3, 40);
  public static final Stats STAT_BOSS = new Stats(36, 14, 8, 3, 0);
  static final Stats[] STAT_TIERS = {GameData.STAT_MINION, new Stats(GameData.STAT_KNIGHT, 10, 0, 0, 0, 0),
      new Stats(GameData.STAT_WARDEN, 15, 0, 0, 0, 0), new Stats(GameData.STAT_CHAMPION, 20, 0, 0, 0, 0),
      new Stats(GameData.STAT_GUARDIAN, 30, 0, 0, 0, 0)};
	static final int[] BASE_CODES = new int[]{400, 401, 402, 403, 404, 405};
	static final int[] ALT_IDS = new int[]{400, 401, 403, 404, 405, 406};
	static final DropTable CERTAIN_DROPS = new DropTable(new DropEntry(100, 172, 1, 0));
	static final DropTable RANDOM_DROPS = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));
	static final int[] BASE_SIZES = new int[]{140, 128, 172};
	static final Stats STAT_BRUTE = new Stats(15, 5, 2, 3, 100);
	static final Stats STAT_ARCHER = new Stats(8, 3, 1, 3, 10);
	static final Stats STAT_SOLDIER = new Stats(10, 4, 2, 3, 15);
	static final Stats STAT_WARRIOR = new Stats(15, 7, 4, 3, 20);
	static final Stats STAT_VETERAN = new Stats(17, 8, 5, 3, 20);
	static final Stats STAT_TROLL = new Stats(24, 11, 8, 3, 30);
	static final Stats STAT_OGRE = new Stats(26, 12, 8, 3, 30);
	static final Stats STAT_DRAGON = new Stats(30, 16, 11, 3, 40);
    public static final int[] LEVEL_MODES = {0, 0, 1};
    public static final int[] TIME_LIMITS = {30, 60, 90};
    public static final int[] SIZE_STEPS = {12, 15, 18, 21};
    static final int[] FLAG_ORDER = {16, 32, 1, 2, 4, 8, 128, 256};
    static final Util.WeightedPicker FLAG_WEIGHTS = new Util.WeightedPicker(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);
    public static ColorSlot[] extraSlots = {new ColorSlot(16, ResourceIds.flag16), new ColorSlot(32, ResourceIds.flag32)};
    public static ColorSlot[] colorSlots = {new ColorSlot(1, ResourceIds.flag1), new ColorSlot(2, ResourceIds.flag2),
            new ColorSlot(128, ResourceIds.flag128), new ColorSlot(256, ResourceIds.flag256),
            new ColorSlot(4, ResourceIds.flag4), new ColorSlot(8, ResourceIds.flag8),
            new ColorSlot(64, ResourceIds.flag64), new ColorSlot(4096, ResourceIds.flag4096)};
    public static final HashMap activeEffects = new HashMap<>();
    public static final int[] DISPLAY_ORDER = {0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11};
    static final int[] CELL_CODES = {0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 1042, 3072, 3081};
    static final int[] LEGACY_KEY_IDS = {400, 401, 402, 403, 404, 405};
    static final int[] KEY_IDS = {400, 401, 403, 404, 405, 406};
    static final DropTable DEFAULT_DROPS = new DropTable(new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 6), new DropEntry(12, 166, 9))
            .withAlternates(new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 16),
                    new DropEntry(12, 166, 17));
    static final DropTable RARE_DROPS = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable MINOR_DROPS = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122),
            new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));
    static final int[] DROP_IDS = {140, 128, 172};
    public static final Stats BASE_STAT = new Stats(20, 5, 2, 4, 0);
    static final Stats STATS_SPECIAL = new Stats(15, 5, 2, 3, 100);
    static final Stats STATS_TIER_1 = new Stats(6, 3, 1, 3, 10);
    static final Stats STATS_TIER_2 = new Stats(8, 3, 1, 3, 10);
    static final Stats STATS_TIER_3 = new Stats(13, 3, 1, 3, 10);
    static final Stats STATS_TIER_4 = new Stats(10, 4, 2, 3, 15);
    static final Stats STATS_TIER_5 = new Stats(12, 5, 3, 3, 15);
    static final Stats STATS_TIER_6 = new Stats(15, 7, 4, 3, 20);
    static final Stats STATS_TIER_7 = new Stats(17, 8, 5, 3, 20);
    static final Stats STATS_TIER_8 = new Stats(24, 11, 8, 3, 30);
    static final Stats STATS_TIER_9 = new Stats(30, 16, 11, 3, 40);
    static final Stats STATS_BASIC = new Stats(8, 3, 1, 3, 0);
    static final HashMap entityTypes = new HashMap<>();
    private static final HashMap encounters = new HashMap<>();
    static final int[] traitOrder = { 16, 32, 1, 2, 4, 8, 128, 256 };
    public static final int[] DIRECTIONS_SHUFFLE = { 0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11 };
    static final int[] CODES_A = { 400, 401, 402, 403, 404, 405 };

	static final int BASE_IDS[] = {400, 401, 402, 403, 404, 405};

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

	static final Stats ELITE_STATS = new Stats(15, 5, 2, 3, 100);
	static final Stats WEAK_STATS = new Stats(8, 3, 1, 3, 10);
	static final Stats LIGHT_STATS = new Stats(10, 4, 2, 3, 15);
	static final Stats TIER3_STATS = new Stats(26, 12, 8, 3, 30);
	static final Stats TIER4_STATS = new Stats(33, 16, 11, 3, 40);
	// stats at level 1, grown towards the rolled stats by level
	static final Stats LEVEL1_STATS = new Stats(8, 3, 1, 3, 0);
	// range from which the final stats are rolled
	public static final Stats MAX_STATS_LOW = new Stats(36, 14, 8, 3, 0);
	/**
	 * randomizeStats rolls hp, attack and countMax between the LOW and HIGH values after narrowing
	 * one bound. For example, hp lies between 36 and 60, with a midpoint of 48.
	 */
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

	
	/**
	 * A code and a row value, used for DungeonInfo walls.
	 */
	static class Reward {
        final int code;
        final int row;

    public Reward(int _code, int _row) {
      code = _code;
      row = _row;
    }
    }

	/**
	 * Returns 117 only for a locked layout with a positive tileY when release is set, and 125
	 * otherwise. levels[16] is locked with tileY 3, so it gives 117 when release is true and 125
	 * when it is false.
	 */
	static int colorIndex(DungeonInfo ld, boolean release) {
		if (ld.flagLocked && release && ld.tileY > 0)
			return 117;
		return 125;
	}

	/**
	 * Returns 177 for kinds 267, 413, 257, 335 and 432 once quest 23 is done, 214 for kind 314
	 * while quest 36 is active, and 0 otherwise. It reads the global GameState.instance, so the
	 * result changes with quest progress.
	 */
	static int resourceFor(int id) {
		if (Util.isOneOf5(id, 267, 413, 257, 335, 432)) {
			if (GameState.instance.findQuest(23).isDone())
				return 177;
		} else if (id == 314) {
			if (GameState.instance.findQuest(36).isActive())
				return 214;
		}
		return 0;
	}

	/**
	 * Indices below 15 form groups of three, so 7 gives 2. From 15 on, each index is its own group
	 * offset by 10, so 15 gives 5 and 18 gives 8; the nineteen layouts therefore fall into groups
	 * 0 to 8.
	 */
	public static int groupOf(int index) {
		if (index >= 15)
			return index - 10;

		return index / 3;
	}

	/**
	 * Looks up an effects entry by kind; an unknown kind gives null.
	 */
	static Encounter critterDesc(int id) {
		return (Encounter) cacheByName.get(id);
	}

	/**
	 * Index 7 gives 3B: group 2 plus one, then letter B for column 1. Index 16 gives F2.
	 */
	public static String cellLabel(int index) {
		if (index >= 15)
			return "F" + (index - 14);

		int gi = index / 3;
		int i = index % 3;
		return String.valueOf(gi + 1) + (char) ('A' + i);
	}

	/**
	 * Index 7 gives 3. From 15 on it returns the full cellLabel, so 15 gives F1.
	 */
	public static String shortLabel(int index) {
		if (index >= 15)
			return cellLabel(index);

		return String.valueOf(index / 3 + 1);
	}

	/**
	 * Index 7 gives 1. From 15 on the column counts from 0, so 16 gives 1.
	 */
	public static int columnOf(int index) {
		if (index >= 15)
			return index - 15;

		return index % 3;
	}

	/**
	 * Same as groupOf below 15, but from 15 on it counts from 1: rowOf(15) is 1 while groupOf(15)
	 * is 5. The static initializer stores this value as each layout's valueIndex.
	 */
	public static int rowOf(int index) {
		if (index >= 15)
			return index - 14;

		return index / 3;

	}

	/**
	 * Returns the mask of the first ruleSpecs entry whose limit equals the argument exactly, or 1
	 * when none does. A combined mask such as 7 << 16 matches only its own entry.
	 */
	static int maskFor(int limit) {
		for (Threshold t : ruleSpecs) {
			if (t.limit == limit)
				return t.mask;
		}
		return 1;
	}

	// True only for the unordered pair {1, 2}.
	public static boolean isOneAndTwo(int first, int second) {
		if (first == second)
			return false;
		if (first > second) {
			int tmp = second;
			second = first;
			first = tmp;
		}
		return first == 1 && second == 2;
	}

	// Builds the colour filters and id lookups, and checks that ids are unique and skills are consistent.
	static {

		// This block runs after every static field declared above it has been initialised, so all
		// tables exist here.
		for (int i = 0; i < tintColors.length; i++)
			colorFilters[i] = new PorterDuffColorFilter(tintColors[i], PorterDuff.Mode.MULTIPLY);
		
		// A repeated kind throws, which aborts class loading with ExceptionInInitializerError.
		for (EntityType obj : behaviors) {
			if (allDescs.containsKey(obj.kind))
				throw new IllegalStateException("obj desc duplicate id: " + obj.kind);
			allDescs.put(obj.kind, obj);
			cacheByKey.put(obj.kind, obj);
		}
		
		// Encounters share allDescs with board entities, so an encounter kind equal to any
		// behaviors kind also throws.
		for (int i = 0; i < effects.length; i++) {
			EntityType crit = effects[i];
			if (allDescs.containsKey(crit.kind))
				throw new IllegalStateException("critter desc duplicate id: " + crit.kind);
			allDescs.put(crit.kind, crit);
			cacheByName.put(crit.kind, crit);
		}
		
		for (int i = 0; i < levels.length; i++) {
			DungeonInfo lvl = levels[i];
			// Only defaults of -1 are replaced, so a value set by a builder would be kept.
			if (lvl.keyIndex == -1)
				lvl.keyIndex = i;
			if (lvl.valueIndex == -1)
				lvl.valueIndex = rowOf(i);
		}
		
		// Records are linked before the item check below runs, so a stageIndex outside levelDefs
		// throws ArrayIndexOutOfBoundsException first.
		for (HintRecord h : menuItems) {
			cache.put(h.effectId, h);
			if (h.stageIndex != -1)
				levelDefs[h.stageIndex].effect = h;
		}
		
		for (int i = 0; i < levelDefs.length; i++) {
			Item sp = levelDefs[i];
			// kind must equal position, because stageIndex and Hero2's stats bytes are matched to
			// items by index.
			if (sp.kind != i) {
				throw new IllegalStateException("bad skill ind: " + sp.kind);
			}
			for (int j = 0; j < sp.parts.length; j++) {
				if(sp.parts[j].level != j + 1)
					throw new IllegalStateException("bad skill lvl: " + j);
			}
		}
	}

    /**
     * Flags for one cell type. cols and rows are set only by the constructor; each builder sets
     * one or more flags and returns this for chaining.
     */
    static class TileType {
        int level;
        boolean flagHeavy, flagFast, flagLong, flagAlpha, flagBeta, flagGamma, flagDelta,
                flagShield, flagDouble, flagStun, flagRegen;
        int limitA = -1;
        int slotX = -1, slotY = -1;
        final int cols, rows;

        TileType(int level, boolean flagHeavy, boolean flagFast, boolean flagLong, int cols, int rows) {
            this.level = level;
            this.flagHeavy = flagHeavy;
            this.flagFast = flagFast;
            this.flagLong = flagLong;
            this.cols = cols;
            this.rows = rows;
        }

        /**
         * These four flags drive Cell expansion. alpha lets a cell expand down and beta sideways
         * unconditionally; gamma and delta allow those directions only when the cell value has bit
         * 0x20. Type 3 sets alpha and delta, so it always expands down but expands sideways only
         * with 0x20.
         */
        TileType setFlags(boolean flagAlpha, boolean flagBeta, boolean flagGamma, boolean flagDelta) {
            this.flagAlpha = flagAlpha;
            this.flagBeta = flagBeta;
            this.flagGamma = flagGamma;
            this.flagDelta = flagDelta;
            return this;
        }

        TileType enableShield() {
            flagShield = true;
            return this;
        }

        TileType enableDouble() {
            flagDouble = true;
            return this;
        }

        TileType enableStun() {
            flagStun = true;
            return this;
        }

        TileType setLimitA(int x) {
            limitA = x;
            return this;
        }

        TileType setSlots(int x, int y) {
            slotX = x;
            slotY = y;
            return this;
        }

        TileType enableRegen() {
            flagRegen = true;
            return this;
        }
    }

    /**
     * Describes one upgrade effect: its bonus numbers, the allowed modes (flagMulti and flagCurse)
     * and an optional link to a levelDefs index through stageIndex.
     */
    public static class HintRecord {
        public int effectId, level, titleRes, cost;
        public boolean flagMulti, flagCurse, flagLoop;
        public int bonusSpeed, damageBonus, hpBonus, defBonus, rangeMin, rangeMax;
        public int bonusPriority;

        /**
         * -1 means the record is not tied to an item; setStage links it.
         */
        int stageIndex = -1;

        public HintRecord(int id, int level, int titleRes, int cost,
                          boolean flagMulti, boolean flagCurse,
                          int damageBonus, int hpBonus, int defBonus, boolean flagLoop) {
            this.effectId = id;
            this.level = level;
            this.titleRes = titleRes;
            this.cost = cost;
            this.damageBonus = damageBonus;
            this.hpBonus = hpBonus;
            this.defBonus = defBonus;
            this.flagMulti = flagMulti;
            this.flagCurse = flagCurse;
            this.flagLoop = flagLoop;
        }

        /**
         * Appends a styled description to sb, which may already hold the caller's text. Icon sizes
         * are converted from dp with the display density, so 30 dp becomes 60 px at density 2.
         * Each later block starts a new line only when sb is not empty, so no blank first line
         * appears.
         */
        public void appendDescription(Context ctx, SpannableStringBuilder sb) {
            float density = ctx.getResources().getDisplayMetrics().density;
            int HUD_ICON_SIZE = (int) (30 * density);
            int HUD_ICON_PADDING = (int) (2 * density);
            int BIG_ICON_SIZE = (int) (24 * density);

            if (titleRes != 0) {
                sb.append(ctx.getString(titleRes));
            }

            // Effects 20002 and 20003 print fixed per-stage lines instead of values taken from
            // fields.
            if (effectId == 20002) {
                String ha = ctx.getString(StringIds2.stageLabel);
                sb.append("\n");
                sb.append(ha+" 1: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+50%");
                sb.append("\n");
                sb.append(ha+" 2: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+100%");
            } else if (effectId == 20003) {
                String ha = ctx.getString(StringIds2.stageLabel);
                String s1 = ha+" 1: "+ctx.getString(StringIds2.effect20003Stage1);
                sb.append(s1);
                sb.append("\n");
                sb.append(ha+" 2: "+ctx.getString(StringIds2.percentTemplate).replace("%s", String.valueOf(50)));
                sb.append("\n");
                sb.append(ctx.getString(StringIds2.effect20003Note));
                sb.append("\n");
                sb.append(ha+" 3: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+50%");
            }

            // With setRange(8, 4) this prints +8..12, because the upper end is rangeMin plus
            // rangeMax. A rangeMax without a rangeMin prints nothing.
            if (rangeMin > 0) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendDrawable(ctx, sb, DrawableIds.rangeIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                sb.append("+"+rangeMin);
                if (rangeMax > 0) {
                    sb.append(".."+(rangeMin+rangeMax));
                }
            }
            if (bonusSpeed > 0) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendDrawable(ctx, sb, DrawableIds.boostIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                sb.append("+"+bonusSpeed);
            }

            // The stat line shows hp, then defence, then damage, with a space only between values
            // that are shown. Record 20002 (damage 4, hp 4) prints the hp icon and 4, a space,
            // then the damage icon and 4.
            if (hpBonus > 0 || defBonus > 0 || damageBonus > 0) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendBold(sb, ctx.getString(StringIds2.statsHeader));
                sb.append("\n");
                if (hpBonus > 0) {
                    Spanut.appendDrawable(ctx, sb, DrawableIds.boostIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(hpBonus));
                }
                if (defBonus > 0) {
                    if (hpBonus > 0) {
                        sb.append(" ");
                    }
                    Spanut.appendDrawable(ctx, sb, DrawableIds.defenceIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(defBonus));
                }
                if (damageBonus > 0) {
                    if (hpBonus > 0 || defBonus > 0) {
                        sb.append(" ");
                    }
                    Spanut.appendDrawable(ctx, sb, DrawableIds.damageIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(damageBonus));
                }
            }

            if (effectId == 20006) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                sb.append(ctx.getString(StringIds2.effect20006Note));
            }

            // A note is added only when exactly one of the two flags is set. 20001 (multi only)
            // gets the multi note, 20201 (curse only) gets the curse note, and 20202, which has
            // both, gets none.
            if (flagMulti && !flagCurse) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendAbsoluteSize(sb, ctx.getString(StringIds2.multiOnlyNote), 15, false);
            } else if (!flagMulti && flagCurse) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendAbsoluteSize(sb, ctx.getString(StringIds2.curseOnlyNote), 15, false);
            }
        }

        HintRecord setBonusSpeed(int speed) {
            bonusSpeed = speed;
            return this;
        }
        HintRecord setRange(int min, int max) {
            rangeMin = min;
            rangeMax = max;
            return this;
        }
        HintRecord setPriority(int value) {
            bonusPriority = value;
            return this;
        }

        /**
         * Records without a stage are always available; the others need the profile's byte for
         * that item to be at least 1.
         */
        boolean isAvailable(Hero2 hero2) {
            if (stageIndex == -1) {
                return true;
            }
            return hero2.stats[stageIndex] >= 1;
        }
        HintRecord setStage(int stageIndex) {
            this.stageIndex = stageIndex;
            return this;
        }
    }

    // True when both axis distances are within range; a positive flag trims the corners.
    static boolean inRange(Util.Point ep, Util.Point hero, int range, int flag) {
        // Accepts a square of side 2 * range + 1, with corners trimmed when flag is positive. With
        // range 3 and flag 1 the limit is dx + dy < 6, so an offset of (3, 2) passes and (3, 3)
        // fails.
        int dx = Math.abs(ep.x-hero.x);
        int dy = Math.abs(ep.y-hero.y);

        if (dx > range || dy > range) {
            return false;
        }
        return flag <= 0 ? true : dx+dy < (range*2+1)-flag;
    }

    /**
     * An upgrade item with its level bands. The constructor stores its second argument in cost and
     * its third in descRes. The static initializer fills effect from menuItems.
     */
    public static class Item {
        public final int kind;
        public final int cost;
        public int value;
        public final int descRes;
        public HintRecord effect;
        public final LevelBand[] parts;
        int iconRes, bonusValue;
        boolean flagPrefix;
        int pendingLevel;

        Item(int kind, int cost, int descRes, LevelBand... parts) {
            this.kind = kind;
            this.cost = cost;
            this.descRes = descRes;
            this.parts = parts;
        }

        Item setPending(int level) {
            this.pendingLevel = level;
            return this;
        }

        /**
         * Builds the item's tooltip: an optional icon with a bonus, the description text, fixed
         * sections for kinds 3, 4 and 15, and then either the linked effect or a no-effect note.
         * Every text run is coloured with the hint colour tc.
         */
        public SpannableStringBuilder describe(Context ctx) {
            SpannableStringBuilder result = new SpannableStringBuilder();
            float density = ctx.getResources().getDisplayMetrics().density;
            int HUD_ICON_SIZE = (int) (30 * density);
            int BIG_ICON_SIZE = (int) (24 * density);
            int tc = ctx.getResources().getColor(ColorIds.hintText);

            if (iconRes != 0) {
                Spanut.appendDrawable(ctx, result, iconRes, HUD_ICON_SIZE, 0);
                if (bonusValue != 0) {
                    Spanut.appendColored(result, "+" + bonusValue, tc);
                }
            }
            if (descRes != 0) {
                if (result.length() != 0) {
                    result.append("\n");
                }
                String descRaw = ctx.getString(descRes);
                // The prefix string goes on its own line before the description; only item 13 sets
                // it.
                if (flagPrefix) {
                    descRaw = ctx.getString(StringIds2.descPrefix)+"\n"+descRaw;
                }
                Spanut.appendColored(result, descRaw, tc);
            }

            if (kind == 3) {
                result.append("\n");
                Spanut.appendColored(result, ctx.getString(StringIds2.stageLabel)+" 3:\n", tc);

                Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconTop, HUD_ICON_SIZE, 0);
                Spanut.appendColored(result, " : ", tc);
                Spanut.appendDrawable(ctx, result, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                Spanut.appendColored(result, "+50%", tc);

                result.append("\n");
                Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconBottom, HUD_ICON_SIZE, 0);
                // Adds an extra icon only while global flag 37 is set, so the text depends on game
                // progress.
                if (GameState.instance.hasFlag(37)) {
                    Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconExtra, HUD_ICON_SIZE, 0);
                }
                Spanut.appendColored(result, " : ", tc);
                Spanut.appendDrawable(ctx, result, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                Spanut.appendColored(result, "+3", tc);
            } else if (kind == 4) {
                // Stage numbers here start at 0 and come from timeLimits. The lines read stage 0:
                // 30% with defence 3, stage 1: 60% with defence 3, and stage 2: 90% with defence
                // 2.
                for (int k = 0; k < timeLimits.length; ++k) {
                    result.append("\n");
                    Spanut.appendColored(result, ctx.getString(StringIds2.stageLabel)+" "+k+": "+timeLimits[k]+"%", tc);
                    result.append("  ");
                    Spanut.appendDrawable(ctx, result, DrawableIds.defenceIcon, BIG_ICON_SIZE, 0);
                    result.append(" "+(3-LEVEL_MULTIPLIERS[k]));
                }
            } else if (kind == 15) {
                // One line per level band, four for item 15, each tinted with colorFilters[i]. The
                // fourth line passes colour 0 instead of tc.
                for (int i = 0; i < parts.length; ++i) {
                    result.append("\n");
                    String s1 = ctx.getString(StringIds2.stageLabel)+" "+(i+1)+": ";
                    Spanut.appendColored(result, s1, tc);
                    Spanut.appendTintedDrawable(ctx, result, DrawableIds.tintedIcon, BIG_ICON_SIZE, 0, colorFilters[i]);
                    Spanut.appendColored(result, " +1 "+ctx.getString(StringIds2.plusOneSuffix), i < 3 ? tc : 0);
                }

                result.append("\n\n");
                Spanut.appendColored(result, ctx.getString(StringIds2.countTemplate).replace("%s", String.valueOf(6)), tc);
            }

            // The effect text is appended to the same builder, so its newline checks see the text
            // written above.
            if (effect != null) {
                int s0 = result.length();
                effect.appendDescription(ctx, result);
                if (kind == 14) {
                    ForegroundColorSpan fs = new ForegroundColorSpan(tc);
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The colour covers only the appended
                    // effect text and does not spread to text inserted at either edge later.
                    result.setSpan(fs, s0, result.length(), 33);
                }
            } else {
                if (result.length() != 0) {
                    result.append("\n");
                }
                Spanut.appendAbsoluteSize(result, ctx.getString(StringIds2.noEffectNote), 15, false);
            }
            return result;
        }

        public int getPartCount() {
            return parts.length;
        }

        Item enablePrefix() {
            flagPrefix = true;
            return this;
        }

        /**
         * Stays -1 until setLimit is called; only item 14 sets it, to 4 and 1.
         */
        public int limitMin = -1, limitMax;
    int color;
    int id;

        public Item setLimit(int min, int max) {
            this.limitMin = min;
            this.limitMax = max;
            return this;
        }

        Item setBonus(int iconRes, int bonusValue) {
            this.iconRes = iconRes;
            this.bonusValue = bonusValue;
            return this;
        }

        Item setValue(int value) {
            this.value = value;
            return this;
        }

    public Item(int color, int id) {
      this.color = color;
      this.id = id;
    }
    }

    /**
     * Parameters of one dungeon layout. Builder calls set fields and return this. keyIndex and
     * valueIndex stay -1 until the static initializer fills them.
     */
    public static class DungeonInfo {
        public int layer;
        int zone;
        boolean flagAuto, flagTimed, flagLocked, flagClosed, flagHasItems, flagPreserve;
        /**
         * keyIndex becomes the layout's own index, which assignLootSlots compares with each
         * encounter's phaseA..phaseB span.
         */
        int valueIndex = -1, keyIndex = -1;
        int lockType;
        /**
         * Built by setLock from the int varargs that follow lockType.
         */
        Util.WeightedPairs lockSpec;
        Reward[] walls;
        int openCost;
        public GameState.CellItem[] rewards;
        int startX, startY, endX, endY, tileX, tileY;
        int left, top, right, bottom;
        int colorIndex;
        int delay;
        int entryPoint;
        int slotA, slotB, slotC;

        DungeonInfo(int startX, int startY, int endX, int endY, int layer, int zone, int entryPoint) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.layer = layer;
            this.zone = zone;
            // Rejects entry points below 5 with a RuntimeException, which aborts class loading
            // when it happens during table setup.
            if (entryPoint < 5) {
                throw new RuntimeException("invalid door ep");
            }
            this.entryPoint = entryPoint;
        }
        DungeonInfo setColor(int colorIndex) {
            this.colorIndex = colorIndex;
            return this;
        }
        DungeonInfo enableLocked() {
            flagLocked = true;
            return this;
        }
        DungeonInfo setWalls(Reward... rw) {
            walls = rw;
            return this;
        }
        DungeonInfo setTile(int left, int right) {
            this.tileX = left;
            this.tileY = right;
            return this;
        }
        DungeonInfo setDelay(int delay) {
            this.delay = delay;
            return this;
        }
        DungeonInfo enableTimed() {
            flagTimed = true;
            return this;
        }
        DungeonInfo setClosed() {
            flagClosed = true;
            return this;
        }
        DungeonInfo setOpenCost(int cost) {
            openCost = cost;
            return this;
        }
        DungeonInfo setRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }
        DungeonInfo enableAuto() {
            flagAuto = true;
            return this;
        }
        /**
         * The spec array is handed to Util.WeightedPairs; lockType is stored separately.
         */
        DungeonInfo setLock(int lockType, int... spec) {
            this.lockType = lockType;
            this.lockSpec = new Util.WeightedPairs(spec);
            return this;
        }
        /**
         * Calling this marks the layout as having items even when preserve is false, as several
         * layouts do.
         */
        DungeonInfo setPreserve(boolean preserve) {
            this.flagHasItems = true;
            this.flagPreserve = preserve;
            return this;
        }
        DungeonInfo setRewards(GameState.CellItem... rewards) {
            this.rewards = rewards;
            return this;
        }
        DungeonInfo setSlots(int a, int b, int c) {
            this.slotA = a;
            this.slotB = b;
            this.slotC = c;
            return this;
        }
    }

    /**
     * An encounter kind with its own stat block and per-level rows. Board code rewrites some
     * instances at run time (overrideStats, traitMask, altMode, anchors), and every board that
     * uses the same kind shares those changes.
     */
    public static class Encounter extends EntityType {
        boolean flagFlying, flagHidden, flagPassive, flagBoss;
        int cooldown;
        int turnDelay;
        public int spriteCols, spriteRows;
        int rank;
        Stats overrideStats;
        /**
         * Four per-level rows built by buildLevelStats; null when none were built.
         */
        private Stats[] levelStats;
        /**
         * The encounter's own copy, made in the constructor; adders change it during table setup.
         */
        final Stats stats;
        int range;
        int traitMask;
        int tierA, tierB, tierC;
        int anchorX, anchorY;
        /**
         * Each stays -1 until set; setPhases sets the first two.
         */
        int phaseA = -1, phaseB = -1, phaseC = -1;
        int kind2, extraCount;
        int offsetX2, offsetY2;
        float scale2;

        int altMode, altValue;
        boolean flagSkipTurn;

        /**
         * True when any bit of mask is set in flags.
         */
        static boolean hasBits(int flags, int mask) {
            return (flags & mask) != 0;
        }

        boolean hasTrait(int trait) {
            return (traitMask & trait) != 0;
        }

        Encounter setKind(int kindArg) {
            kind2 = kindArg;
            return this;
        }
        /**
         * Sets the delay and marks the encounter both hidden and permanent; withFlagHidden does
         * the same without permanent.
         */
        Encounter withFlagSolid(int delay) {
            super.setDelay(delay);
            flagHidden = true;
            permanent = true;
            return this;
        }
        Encounter withFlagHidden(int delay) {
            super.setDelay(delay);
            flagHidden = true;
            return this;
        }
        Encounter setTurnDelay(int turnDelay) {
            this.turnDelay = turnDelay;
            return this;
        }
        Encounter enableSkipTurn() {
            this.flagSkipTurn = true;
            return this;
        }
        @Override
        Encounter setCount(int count) {
            super.setCount(count);
            return this;
        }
        @Override
        Encounter setDrops(DropTable drops) {
            super.setDrops(drops);
            return this;
        }
        Encounter setRank(int rank) {
            this.rank = rank;
            return this;
        }
        /**
         * Adds 5 per level up to level 4 and 4 per level above, using the EntityType level field.
         * With bonus 10, level 3 gives 25 and level 6 gives 34.
         */
        int rewardFor(Stats base) {
            int bonus = base.bonus;
            int lvl = level;
            return bonus + lvl * (lvl <= 4 ? 5 : 4);
        }
        Encounter addDefence(int mDef) {
            // Each adder changes the stats first and then throws if the result is below its floor,
            // so the change is already applied when the exception is thrown.
            stats.countMax += mDef;
            if (stats.countMax < 0) {
                throw new RuntimeException("mDef");
            }
            return this;
        }
        Encounter addDamage(int mDmg) {
            stats.attack += mDmg;
            if (stats.attack < 1) {
                throw new RuntimeException("mDmg");
            }
            return this;
        }
        Encounter addHp(int mHp) {
            stats.hp += mHp;
            if (stats.hp < 5) {
                throw new RuntimeException("mHp");
            }
            return this;
        }
        Encounter addSpeed(int mSpd) {
            stats.speed += mSpd;
            if (stats.speed < 2) {
                throw new RuntimeException("mSpd");
            }
            return this;
        }
        Encounter addAllStats(int hp, int dmg, int df, int spd) {
            stats.hp += hp;
            stats.attack += dmg;
            stats.countMax += df;
            stats.speed += spd;
            // The check runs once after all four changes, so its message does not say which field
            // went below its floor.
            if (stats.hp < 5 || stats.attack < 1 || stats.countMax < 0 || stats.speed < 2) {
                throw new RuntimeException("mStt");
            }
            return this;
        }
        Encounter addBonus(int bonus) {
            stats.bonus += bonus;
            return this;
        }
        Encounter enableFlying() {
            flagFlying = true;
            return this;
        }
        @Override
        Encounter setTint(int color, int offX, int offY) {
            super.setTint(color, offX, offY);
            return this;
        }
        Encounter enablePassive() {
            flagPassive = true;
            return this;
        }
        Encounter enableBoss() {
            flagBoss = true;
            return this;
        }
        Encounter setScale2(float scale) {
            scale2 = scale;
            return this;
        }
        @Override
        Encounter setScale(float scale) {
            super.setScale(scale);
            return this;
        }
        /**
         * Ignored once setAltMode has set a nonzero mode. For example, after setAltMode(143, 5)
         * the altValue stays 143 whatever setAltValue is called later. When no mode has been set,
         * setAltValue applies.
         */
        Encounter setAltValue(int value) {
            if (altMode == 0) {
                altValue = value;
            }
            return this;
        }
        Encounter setAltMode(int value, int mode) {
            altValue = value;
            altMode = mode;
            return this;
        }
        @Override
        Encounter setDelay(int duration) {
            super.setDelay(duration);
            return this;
        }
        Encounter setAnchor(int left, int top) {
            anchorX = left;
            anchorY = top;
            return this;
        }
        Encounter setOffset(int left, int top) {
            offsetX2 = left;
            offsetY2 = top;
            return this;
        }
        Encounter setTiers(int a, int b, int c) {
            tierA = a;
            tierB = b;
            tierC = c;
            return this;
        }
        /**
         * Writes the EntityType primary field, storing the argument as given.
         */
        Encounter setInvisible(boolean invisible) {
            primary = invisible;
            return this;
        }
        Encounter addTrait(int trait) {
            traitMask |= trait;
            return this;
        }
        Encounter enableTraitOne() {
            traitMask |= 1;
            return this;
        }
        /**
         * The third argument goes into range, not phaseC. assignLootSlots uses range as a draw
         * weight and phaseA..phaseB as the span of allowed key indices.
         */
        Encounter setPhases(int a, int b, int c) {
            this.phaseA = a;
            this.phaseB = b;
            this.range = c;
            return this;
        }
        Encounter setPhaseC(int phaseC) {
            this.phaseC = phaseC;
            return this;
        }
        Encounter setCooldown(int cooldown) {
            this.cooldown = cooldown;
            return this;
        }
        // Levels below startLevel keep the base stats; higher ones add the table's difference.
        Encounter buildLevelStats(int startLevel, Stats[] levelStatsArg) {
            // Rows 1..4 are taken from levelStatsArg[1..4], so the array needs five rows, and
            // levelStatsArg[startLevel - 1] is treated as the row matching the base. For encounter
            // 222 (STATS_H with altSizes1), level 1 is the base plus (1, 1, 1, 0, 5), giving 9, 4,
            // 2, 3, 15, and level 4 is 26, 15, 10, 3, 40.
            this.levelStats = new Stats[4];
            Stats stats0 = levelStatsArg[startLevel-1];

            for (int i = 0; i < levelStats.length; ++i) {
                if (i+1 < startLevel) {
                    levelStats[i] = stats;
                    continue;
                }

                // Each row records the base as it is at this call. Adders called later change only
                // the base, which statsFor still returns for level 0.
                Stats stats1 = levelStatsArg[i+1];
                levelStats[i] = new Stats(
                        stats.hp+stats1.hp-stats0.hp,
                        stats.attack+stats1.attack-stats0.attack,
                        stats.countMax+stats1.countMax-stats0.countMax,
                        stats.speed+stats1.speed-stats0.speed,
                        stats.bonus+stats1.bonus-stats0.bonus);
            }
            return this;
        }
        /**
         * Same as buildLevelStats with start level 1.
         */
        Encounter buildStats(Stats[] levelStatsArg) {
            return buildLevelStats(1, levelStatsArg);
        }

        public Encounter(int code, int level, Stats stats) {
            this(code, level, stats.hp, stats.attack, stats.countMax, stats.speed, stats.bonus);
        }

        public Encounter(int code, int level, int hp, int attack, int cd, int speed, int bonus) {
            // Passes primary true and secondary false, then setHeavy turns on dropping. stats is a
            // new block, so adders never change the shared Stats passed in.
            super(code, level, true, false);
            setHeavy();
            this.stats = new Stats(hp, attack, cd, speed, bonus);
        }

        public Encounter setSpriteSize(int cols, int rows) {
            setScale(0.55F);
            this.spriteCols = cols;
            this.spriteRows = rows;
            return this;
        }
        Encounter setExtraCount(int i) {
            this.extraCount = i;
            return this;
        }
        /**
         * overrideStats, when board code has set it, wins for every level. Otherwise level 0 or
         * below gives the base and levels 1 to 4 index the built rows, so a level above 4 throws.
         */
        public Stats statsFor(int level) {
            Stats result = this.overrideStats;
            if (result == null) {
                if (levelStats == null || level <= 0) {
                    result = stats;
                } else {
                    result = levelStats[level-1];
                }
            }
            return result;
        }
    }

  /**
   * Search node for BoardState.findPath. col and col2 are x and y, cost is the path cost so far,
   * cost2 is the estimate used for ordering, and direction is the step that reached the node.
   */
  static class PathNode {
        int cost;
        int cost2;
        PathNode parent;
        int direction;
        int depth;
        int col;
        int col2;
    int cost3;

    PathNode(int col, int col2) {
      this.col = col;
      this.col2 = col2;
    }

        static class PathNodeComparator implements Comparator {

			/**
			 * Orders nodes by ascending cost2, so the queue polls the lowest estimate first; ties
			 * come out in no particular order.
			 */
			public int compareCost(PathNode node1, PathNode node2) {
				if (node1.cost2 < node2.cost2) {
					return -1;
				} else if (node1.cost2 > node2.cost2) {
					return 1;
				} else {
					return 0;
				}
			}

            @Override
            public int compare(Object first, Object second) {
                return compareCost((PathNode) first, (PathNode) second);
            }
        }
    }

  /**
   * A weighted table of values. pick draws with an LcgRandom, so the same seed and key index give
   * the same result.
   */
  public static class DropTable {

    DropTable(DropEntry... dropEntries) {
      entries = dropEntries;
    }

    DropEntry[] entries;
    DropEntry[] altEntries;

    /**
     * Uses altEntries only when alt mode is requested and they exist. An entry takes part when
     * keyIndex reaches its minLevel or it has an altValue. The draw walks the entries in order,
     * subtracting weights, and an entry chosen below its minLevel returns its altValue. With no
     * eligible entry it returns 0, which leaves Tile.hold at 0 so getValue falls back to the
     * definition's count.
     */
    int pick(Util.LcgRandom lcgRandom, int keyIndex, boolean isAltMode) {

      DropEntry[] rdEntries = isAltMode && altEntries != null ? altEntries : entries;
      int weightSum = 0;
      for (DropEntry e : rdEntries) {
        if (keyIndex >= e.minLevel || e.altValue != -1) {
          weightSum += e.weight;
        }
      }
      if (weightSum == 0) {
        return 0;
      }
      int choice = lcgRandom.nextInt(weightSum);
      for (DropEntry e : rdEntries) {
        if (keyIndex >= e.minLevel || e.altValue != -1) {
          if (choice < e.weight) {
            return keyIndex >= e.minLevel ? e.height : e.altValue;
          }
          choice -= e.weight;
        }
      }

      // Not reached when all weights are positive, because choice is always below weightSum.
      return 0;
    }

    /**
     * The alternate entries are used when pick is called in alt mode.
     */
    DropTable withAltEntries(DropEntry... dropEntries) {
      altEntries = dropEntries;

      return this;
    }
  }

  /**
   * Shared base for board entities and encounters. kind identifies the entity in the lookup maps
   * and in saves; builder setters set flags and return this.
   */
  public static class EntityType {

    int style;
    boolean glowing;
    boolean fogged;
    boolean hidden;
    boolean selectable;
    boolean rotated;
    boolean locked;
    int speed;
    byte shapeW;
    byte shapeH;
    boolean mirrored;
    boolean sticky;
    int tintR;
    int tintG;
    int tintB;
    boolean invisible;
    boolean dropping;
    boolean stacking;
    boolean spinning;
    boolean permanent;
    boolean repeatable;
    boolean exclusive;
    boolean chained;
    boolean timed;
    boolean pulsing;
    boolean weighted;
    boolean fastPath;
    boolean sealed;
    boolean passive;
    int delay;
    int count;
    DropTable drops;
    int offsetX;
    int offsetY;
    boolean seeded;
    int priority;
    /**
     * Defaults are scale 0.9 and alpha 1; copyUnitStyle recomputes both for the slot encounters.
     */
    float scale = 0.9f;
    float alpha = 1f;
    int kind;
    public int level;
    boolean primary;
    boolean secondary;

    /**
     * level feeds Encounter.rewardFor, and the two booleans go to primary and secondary.
     */
    public EntityType(int entityKind, int level, boolean isPrimary, boolean isSecondary) {
      this.kind = entityKind;
      this.level = level;
      this.primary = isPrimary;
      this.secondary = isSecondary;
    }

    EntityType setDelay(int delay2) {
      this.delay = delay2;
      return this;
    }

    /**
     * Stores the argument in priority.
     */
    EntityType setRange(int bottomPriority) {
      this.priority = bottomPriority;
      return this;
    }

    EntityType setStyle(int style, boolean glowing, boolean fogged) {
      this.style = style;
      this.glowing = glowing;
      this.fogged = fogged;
      return this;
    }

    EntityType setScale(float scale) {
      this.scale = scale;
      return this;
    }

    EntityType setOffset(int offsetX, int offsetY, boolean seeded) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.seeded = seeded;
      return this;
    }

    EntityType setHidden() {
      hidden = true;
      return this;
    }

    /**
     * Sets fastPath.
     */
    EntityType setFragile() {
      fastPath = true;
      return this;
    }

    EntityType setWeighted() {
      weighted = true;
      return this;
    }

    /**
     * Sizes that are zero or negative, or exactly 1 by 1, are ignored and leave shapeW at 0, which
     * getSpriteVisible reports as no sprite.
     */
    EntityType setShape(int sw, int sh) {
      if (sw <= 0 || sh <= 0 || sw == 1 && sh == 1) {
        return this;
      }
      this.shapeW = (byte) sw;
      this.shapeH = (byte) sh;
      return this;
    }

    /**
     * Also turns on dropping.
     */
    EntityType setRepeatable() {
      dropping = true;
      repeatable = true;
      return this;
    }

    EntityType setExclusive() {
      dropping = true;
      repeatable = true;
      exclusive = true;

      return this;
    }

    EntityType setPermanent() {
      permanent = true;
      return this;
    }

    EntityType setFloating() {
      dropping = true;
      stacking = true;
      return this;
    }

    /**
     * Besides the count, this sets spinning, dropping and stacking.
     */
    EntityType setStacking(int _count) {
      spinning = true;
      dropping = true;
      stacking = true;
      this.count = _count;
      return this;
    }

    EntityType setLocked() {
      locked = true;
      return this;
    }

    EntityType setCount(int _count) {
      this.count = _count;
      return this;
    }

    EntityType setDrops(DropTable dropList) {
      this.drops = dropList;

      return this;
    }

    EntityType setTint(int r, int g, int b) {
      tintR = r;
      tintG = g;
      tintB = b;
      return this;
    }

    EntityType setSpeed(int _speed) {
      speed = _speed;
      return this;
    }

    /**
     * Sets dropping and chained and stores the count that getValue returns when no hold was
     * rolled.
     */
    EntityType setChained(int _count) {
      dropping = true;
      chained = true;
      count = _count;
      return this;
    }

    EntityType setSticky() {
      sticky = true;
      return this;
    }

    EntityType setPulsing() {
      dropping = true;
      pulsing = true;
      return this;
    }

    EntityType setInvisible() {
      invisible = true;
      return this;
    }

    boolean getSpriteVisible() {
      return shapeW != 0;
    }

    /**
     * A repeatable kind is stackable unless setExclusive also marked it.
     */
    boolean isStackable() {

      return repeatable && exclusive == false;
    }

    EntityType setMirrored() {
      mirrored = true;
      return this;
    }

    EntityType markSealed() {
      sealed = true;

      return this;
    }

    /**
     * Same as setChained, plus the timed flag.
     */
    EntityType setTimed(int _count) {
      setChained(_count);
      timed = true;
      return this;
    }

    EntityType setActive() {
      selectable = true;
      return this;
    }

    EntityType setRotated() {
      rotated = true;
      return this;
    }

    EntityType setHeavy() {
      dropping = true;
      return this;
    }

    EntityType setStickyPassive() {
      dropping = true;
      passive = true;
      return this;
    }
  }

  /**
   * The runtime board: cells, per-cell flag and shade arrays, entity lists and the owning profile.
   * The priority queue, tree map, fill stack and scratch points are static, so every board shares
   * them, and path search and flood fill cannot run on two boards at once.
   */
  public static class BoardState {
        /**
         * The open set for findPath, ordered by estimate and shared by all boards.
         */
        private static final PriorityQueue OPEN_NODES = new PriorityQueue<>(256, new PathNode.PathNodeComparator());
        private static final TreeMap BEST_NODES = new TreeMap<>();
        /**
         * Scratch point that findPath moves onto each neighbour; its contents are overwritten on
         * every step.
         */
        static Util.Point TMP_POINT = new Util.Point();
        DungeonInfo layout;
        public Cell[] cells;
        public Tile[] creatureOwner;
        /**
         * Per cell, the low 10 bits hold a connected-group number and the bits above hold a region
         * number, as written by labelRegions.
         */
        public short[] cellFlags;
        /**
         * Per-cell reveal mark: 0 is unseen and a positive value is revealed. refreshMarks turns
         * nonzero marks into 1, 127 or -1.
         */
        public byte[] cellShades;
        int tick;
        public ArrayList tiles = new ArrayList<>();
        public ArrayList creatures = new ArrayList<>();
        /**
         * Three spawn slots, indexed by creature kind minus 195.
         */
        public SpawnSlot[] slots = new SpawnSlot[3];
        /**
         * Loaded from the two ints that follow the board size.
         */
        Util.StoredInt primaryCounter = new Util.StoredInt();
        Util.StoredInt secondaryCounter = new Util.StoredInt();
        ArrayList selected = new ArrayList<>();
        ArrayList pending = new ArrayList<>();
        public Hero2 profile;
        public int mode;
        public int seed;
        int difficulty;
        public int width;
        public int height;
        public int area;
        int depth;
        public Hero hero;
        Hero2 ally;
        Ability[] abilities;
        Creature primaryTarget;
        Creature secondaryTarget;
        int targetCode;
        public boolean hasSelection;
        /**
         * Up to three points, each optional, saved under flag bits 0x100 to 0x400.
         */
        Util.Point[] anchors;
        int savedState;
        int savedStep;
        int savedScore;
        Util.Point savedPoint;
        GameData.ActiveEffect savedEffect;
        Catalog.Action savedAction;
        Creature savedCreature;
        Tile savedTile;
        Creature savedTarget;

		private static final PriorityQueue openQueue = new PriorityQueue(256, new PathNode.PathNodeComparator());
		private static final TreeMap sortedEntries = new TreeMap();
		private static final ArrayDeque fillStack = new ArrayDeque();

		static Util.Point scratchPoint = new Util.Point();
		int maxCount;
		public ArrayList critters = new ArrayList();
		public ArrayList clueList = new ArrayList();
		public Tile[] items;

		int checkpoint;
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
		Tile activeItem;
		int scoreA;
		int scoreB;
		int scoreC;

		Util.Point lastCell;
		HintRecord lastAction;

		Creature cursorItem;
		ItemDef colorScheme;

		/**
		 * The random that Tile.applyConfig uses to roll drops; write saves its seed.
		 */
		Util.LcgRandom hashA = new Util.LcgRandom();
		/**
		 * Reseeded by shuffle; write saves its seed after hashA's.
		 */
		Util.LcgRandom colMarks = new Util.LcgRandom();
    int keySortIndex;
    Util.LcgRandom random = new Util.LcgRandom();
    Util.LcgRandom extraRandom = new Util.LcgRandom();
    public Hero2 document;
    Creature selectedClue;
    Creature lastClue;

        /**
         * Returns the first creature in list order with this team and group, or null.
         */
        Creature findCreature(int team, int group) {
            for (Creature creature : (ArrayList<Creature>) creatures) {
                if (creature.team == team && creature.group == group) {
                    return creature;
                }
            }
            return null;
        }

        /**
         * Returns the first tile whose type id and group both match, in list order, or null when
         * none does.
         */
        Tile findTile(int typeId, int group) {
            for (Tile tile : (ArrayList<Tile>) tiles) {
                if (tile.type.id == typeId && tile.group == group) {
                    return tile;
                }
            }
            return null;
        }

        /**
         * Same as findTile, but tests the type id with Util.inRange against the two bounds.
         */
        Tile findTileInRange(int minTypeId, int maxTypeId, int group) {
            for (Tile tile : (ArrayList<Tile>) tiles) {
                if (Util.inRange(tile.type.id, minTypeId, maxTypeId) && tile.group == group) {
                    return tile;
                }
            }
            return null;
        }

        // A* search over the grid; returns the path cost (0 if none) and fills path with step directions
        // from the target back to the start.
        public int findPath(Util.Point from, Util.Point to, ArrayList path, boolean exploredOnly, int maxLength,
                int searchLimit, int team, boolean avoidObstacles, int avoidFlag) {
            // A* search from from to to. Each step costs 100, or its penalty for an obstacle,
            // teammate or flagged cell, and each turn adds 3. The returned value is that summed
            // cost, or 0 when the target is the start, off the board, unreachable or more than
            // maxLength steps away. path receives direction codes from the target back to the
            // start. All search state lives in the static OPEN_NODES and BEST_NODES, which are
            // cleared on entry and on exit.
            Util.Point target = to;
            if (path != null) {
                path.clear();
            }
            int fromX = from.x;
            int toX = to.x;
            if (fromX == toX && from.y == to.y) {
                return 0;
            }
            if (toX >= 0) {
                int toY = to.y;
                if (toY >= 0) {
                    int w = width;
                    if (toX < w && toY < height) {
                        Tile targetTile = creatureOwner[w * toY + toX];
                        int oneWay;
                        // Tile type 40 can be entered from only one side: from the left (dx 1)
                        // when horizontal, and from below (dy -1) otherwise.
                        if (targetTile != null && targetTile.type.id == 40) {
                            oneWay = 1;
                        } else {
                            oneWay = 0;
                        }
                        int dx = toX - fromX;
                        int dy = toY - from.y;
                        int dir = Util.Point.directionOf(dx, dy);
                        // A target reached in one allowed step returns 1 immediately, without the
                        // 100-per-step pricing.
                        if (dir != -1 && (oneWay == 0
                                || (targetTile.horizontal ? dx == 1 && dy == 0 : dx == 0 && dy == -1))) {
                            if (path != null) {
                                path.add(Integer.valueOf(dir));
                            }
                            return 1;
                        }
                        // a one-way tile can only be entered from one side: aim for the cell in front of it
                        if (oneWay != 0) {
                            target = new Util.Point(to);
                            if (targetTile.horizontal) {
                                target.x--;
                            } else {
                                target.y++;
                            }
                        }
                        // A maxLength of 0 or less means 1000 steps. The expansion limit is at
                        // least maxLength plus 7 spare steps, so slightly longer paths can be
                        // found; the depth check below then rejects them.
                        if (maxLength <= 0) {
                            maxLength = 1000;
                        }
                        if (searchLimit < maxLength) {
                            searchLimit = maxLength;
                        }
                        searchLimit += 7;
                        PriorityQueue queue = OPEN_NODES;
                        queue.clear();
                        TreeMap map = BEST_NODES;
                        map.clear();
                        PathNode start = new PathNode(from.x, from.y);
                        queue.add(start);
                        map.put(from.key(), start);
                        while (true) {
                            PathNode node = (PathNode) OPEN_NODES.poll();
                            if (node == null || node.col == target.x && node.col2 == target.y) {
                                int result;
                                // A search that ends on the start node (no parent), or deeper than
                                // maxLength, returns 0, as does an empty queue.
                                if (node != null && node.parent != null && node.depth <= maxLength) {
                                    result = node.cost;
                                } else {
                                    result = 0;
                                }
                                if (result != 0 && path != null) {
                                    // For a one-way target, the final entering step is added first
                                    // because path runs from target to start, and 100 is added to
                                    // the result for that step.
                                    if (oneWay != 0) {
                                        path.add(Integer.valueOf(targetTile.horizontal
                                                ? Util.Point.directionCode(1, 0)
                                                : Util.Point.directionCode(0, -1)));
                                        result += 100;
                                    }
                                    for (; node.parent != null; node = node.parent) {
                                        path.add(Integer.valueOf(node.direction));
                                    }
                                }
                                OPEN_NODES.clear();
                                BEST_NODES.clear();
                                return result;
                            }
                            // Nodes at the limit are dropped without being expanded, which bounds
                            // the search on large open boards.
                            if (node.depth >= searchLimit) {
                                continue;
                            }
                            for (int direction = 0; direction < 4; direction++) {
                                // TMP_POINT is reused for the neighbour; step moves it one cell in
                                // this direction from the node.
                                Util.Point current = TMP_POINT;
                                current.x = node.col;
                                current.y = node.col2;
                                current.step(direction);
                                Util.Point neighbor = TMP_POINT;
                                int nx = neighbor.x;
                                if (nx >= 0) {
                                    int rowWidth = width;
                                    if (nx < rowWidth) {
                                        int ny = neighbor.y;
                                        if (ny >= 0 && ny < height) {
                                            int index = ny * rowWidth + nx;
                                            Cell cell = cells[index];
                                            Tile tile = creatureOwner[index];
                                            int penalty;
                                            penaltyBlock: {
                                                // Penalties: when avoiding obstacles, a solid tile
                                                // costs 500 and a pushable one 300. With team -2,
                                                // any creature or type-30 tile costs 800. A creature
                                                // of the searching team costs 1500. An occupied cell
                                                // of type 3 to 8 next to a cell whose flags equal
                                                // avoidFlag costs 800. Anything else on an occupied
                                                // cell costs 0.
                                                if (tile != null) {
                                                    if (avoidObstacles) {
                                                        EntityType type = tile.type;
                                                        boolean solid = type.solid;
                                                        if (solid || type.pushable) {
                                                            penalty = solid ? 500 : 300;
                                                            break penaltyBlock;
                                                        }
                                                    }
                                                    if (team != -2 || !tile.isCreature() && tile.type.id != 30) {
                                                        if (team != -1 && tile.isCreature() && ((Creature) tile).team == team) {
                                                            penalty = 1500;
                                                        } else if (avoidFlag == 0 || !Util.inRange(cell.type, 3, 8)) {
                                                            penalty = 0;
                                                        } else {
                                                            // Checks the four orthogonal neighbours of the
                                                            // candidate cell; if any has cellFlags equal to
                                                            // avoidFlag, the cell costs 800.
                                                            Util.Point probe = TMP_POINT;
                                                            int px = probe.x;
                                                            if (px <= 0 || cellFlags[index - 1] != avoidFlag) {
                                                                int probeWidth = width;
                                                                if (px >= probeWidth - 1 || cellFlags[index + 1] != avoidFlag) {
                                                                    int py = probe.y;
                                                                    if ((py <= 0 || cellFlags[index - probeWidth] != avoidFlag)
                                                                            && (py >= height - 1 || cellFlags[probeWidth + index] != avoidFlag)) {
                                                                        penalty = 0;
                                                                    } else {
                                                                        penalty = 800;
                                                                    }
                                                                } else {
                                                                    penalty = 800;
                                                                }
                                                            } else {
                                                                penalty = 800;
                                                            }
                                                        }
                                                    } else {
                                                        penalty = 800;
                                                    }
                                                } else if (avoidObstacles && cell.type == 10 && (cell.value & 0x20) == 0) {
                                                    penalty = 500;
                                                } else {
                                                    penalty = 0;
                                                }
                                            }
                                            Util.Point probe = TMP_POINT;
                                            // A cell is entered if it is the target, or if it is
                                            // an empty walkable cell or a penalised occupied one.
                                            // With exploredOnly it must also be revealed. Occupied
                                            // cells with no penalty are never entered unless they
                                            // are the target.
                                            if (probe.x == target.x && probe.y == target.y
                                                    || (tile == null && cell.isWalkable() || penalty != 0)
                                                            && (!exploredOnly || cellShades[index] > 0)) {
                                                if (penalty == 0) {
                                                    penalty = 100;
                                                }
                                                int cost = node.cost + penalty;
                                                // small extra cost for turning
                                                if (direction != node.direction && node != start) {
                                                    cost += 3;
                                                }
                                                int key = TMP_POINT.key();
                                                TreeMap visited = BEST_NODES;
                                                PathNode known = (PathNode) visited.get(key);
                                                if (known == null || cost < known.cost) {
                                                    Util.Point position;
                                                    PathNode next = new PathNode((position = TMP_POINT).x, position.y);
                                                    next.cost = cost;
                                                    next.parent = node;
                                                    next.direction = direction;
                                                    // The estimate adds the remaining distance, plus 3
                                                    // when the cell shares neither row nor column with
                                                    // the target, which favours straight approaches.
                                                    int estimate = cost + TMP_POINT.distanceTo(target);
                                                    next.cost2 = estimate;
                                                    Util.Point nextPoint = TMP_POINT;
                                                    if (nextPoint.x != target.x && nextPoint.y != target.y) {
                                                        estimate += 3;
                                                        next.cost2 = estimate;
                                                    }
                                                    next.depth = node.depth + 1;
                                                    visited.put(key, next);
                                                    // Any queued node for the same cell is removed by a
                                                    // linear scan before the cheaper one is added.
                                                    Iterator iterator = OPEN_NODES.iterator();
                                                    while (iterator.hasNext()) {
                                                        PathNode queued = (PathNode) iterator.next();
                                                        if (queued.col == next.col && queued.col2 == next.col2) {
                                                            iterator.remove();
                                                            break;
                                                        }
                                                    }
                                                    OPEN_NODES.add(next);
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
            return 0;
        }

        /**
         * A cell counts as occupied when its type blocks or any tile owns it.
         */
        boolean isOccupied(int index) {
            return GameData.optionSpecs[cells[index].type].blocking || creatureOwner[index] != null;
        }

        /**
         * Checks membership in the matching list, which scans the whole list.
         */
        boolean isRemoved(Tile tile) {
            if (tile.isCreature()) {
                return !creatures.contains((Creature) tile);
            }
            return !tiles.contains(tile);
        }

        public boolean hasActiveSwitch() {
            for (Cell cell : cells) {
                // A type-5 cell counts when its low nibble passes Util.inRange(…, 2, 3) and bit
                // 0x20 is set.
                if (cell.type == 5 && Util.inRange(cell.value & 0xf, 2, 3) && (cell.value & 0x20) != 0) {
                    return true;
                }
            }
            return false;
        }

        boolean isOpenCell(int x, int y) {
            return cells[y * width + x].isOpen();
        }

        /**
         * x and y must lie inside the board; isFreeInBounds checks that first.
         */
        boolean isFree(int x, int y) {
            int index = y * width + x;
            return creatureOwner[index] == null && cells[index].isWalkable();
        }

        boolean isFreeInBounds(int x, int y) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                return isFree(x, y);
            }
            return false;
        }

        /**
         * Buildable means no tile on the cell and a buildable cell; the InBounds variant returns
         * false off the board.
         */
        boolean isBuildable(int x, int y) {
            int index = y * width + x;
            return creatureOwner[index] == null && cells[index].isBuildable();
        }

        boolean isBuildableAt(Util.Point point) {
            return isBuildable(point.x, point.y);
        }

        boolean isBuildableInBounds(int x, int y) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                return isBuildable(x, y);
            }
            return false;
        }

        /**
         * own keeps the region bits above the low 10. A cell already in region flag matches at
         * once. A cell with no region checks its up to eight neighbours for one that is in that
         * region and revealed. A cell in another region never matches.
         */
        boolean hasFlagNearby(int x, int y, int flag) {
            int own = cellFlags[width * y + x] & ~0x3ff;
            if (own == flag) {
                return true;
            }
            if (own == 0) {
                int row;
                if (y > 0) {
                    row = y - 1;
                } else {
                    row = y;
                }
                for (; row < height && row <= y + 1; row++) {
                    int col;
                    if (x > 0) {
                        col = x - 1;
                    } else {
                        col = x;
                    }
                    while (true) {
                        int w = width;
                        if (col >= w || col > x + 1) {
                            break;
                        }
                        if (col != x || row != y) {
                            int index = w * row + col;
                            if ((cellFlags[index] & ~0x3ff) == flag && cellShades[index] != 0) {
                                return true;
                            }
                        }
                        col++;
                    }
                }
            }
            return false;
        }

        /**
         * Loads a saved board. After a fixed header, flag bits select optional blocks in a fixed
         * order: 0x10 depth, then cells and tiles, 2 hero, 4 ally, 0x20 spawn slots, 0x40
         * abilities, then creatures, 1 selection, 0x700 anchors, and 8 saved action state. The
         * stream must be read in exactly this order.
         */
        public BoardState(Hero2 profile, DataInputStream stream, int version) throws IOException {
            this.profile = profile;
            this.document = profile;
            short flags = stream.readShort();
            seed = stream.readInt();
            mode = stream.readByte();
            difficulty = stream.readByte();
            // The layout is resolved from difficulty before any entity is read, because Creature
            // constructors read it.
            resolveLayout();
            stream.readInt();
            stream.readInt();
            width = stream.readShort() & 0xffff;
            int rows = height = stream.readShort() & 0xffff;
            area = width * rows;
            primaryCounter.set(stream.readInt());
            secondaryCounter.set(stream.readInt());
            if ((flags & 0x10) != 0) {
                depth = stream.readByte() & 0xff;
            }
            boolean compact;
            // Coordinates take one byte each only when the save is version 12 or newer and both
            // board sides are under 256.
            if (version >= 12 && width < 256 && height < 256) {
                compact = true;
            } else {
                compact = false;
            }
            int hasCompactIds;
            // From version 18 on, type ids are compact ints; older saves use unsigned shorts.
            if (version >= 18) {
                hasCompactIds = 1;
            } else {
                hasCompactIds = 0;
            }
            allocate(true, true);
            // cells are run-length encoded: a low nibble of 15 marks a repeat count in the high nibble
            int index = 0;
            // A run of five equal cells is stored as a header byte with repeat nibble 2 (2 + 2 = 4
            // copies), followed by the cell byte, which fills the first cell and four copies. A
            // cell byte holds the type in bits 0-3, a value of 0 to 6 in bits 4-6 (or 7 when a
            // value byte follows), and bit 7 for revealed.
            while (index < area) {
                byte packed = stream.readByte();
                int type = packed & 0xf;
                int repeat;
                if (type == 15) {
                    byte next = stream.readByte();
                    type = next & 0xf;
                    repeat = (packed >>> 4 & 0xf) + 2;
                    packed = next;
                } else {
                    repeat = 0;
                }
                Cell[] cellArray = cells;
                Cell cell = new Cell();
                cellArray[index] = cell;
                cell.type = (byte) type;
                int valueBits = packed & 0x70;
                if (valueBits == 112) {
                    cell.value = stream.readByte();
                } else {
                    cell.value = (byte) (valueBits >>> 4);
                }
                if ((packed & 0x80) != 0) {
                    // Revealed cells load as 127. Other shade values are not stored, and
                    // refreshMarks rewrites them later.
                    cellShades[index] = 127;
                }
                if (repeat > 0) {
                    byte shade = cellShades[index];
                    index++;
                    for (; repeat > 0; repeat--) {
                        cells[index] = new Cell();
                        Cell copy = cells[index];
                        copy.type = cell.type;
                        copy.value = cell.value;
                        cellShades[index] = shade;
                        index++;
                    }
                    continue;
                }
                index++;
            }
            int tileCount = stream.readInt();
            for (int n = 0; n < tileCount; n++) {
                int typeId = hasCompactIds != 0 ? Util.readCompactInt(stream) : stream.readShort() & 0xffff;
                EntityType entityType = (EntityType) GameData.entityTypes.get(typeId);
                Tile tile = new Tile(entityType);
                tile.load(this, stream, version, compact);
                // configure false keeps the saved hold instead of drawing a new drop value.
                placeCritter(tile, false);
            }
            if ((flags & 2) != 0) {
                stream.readShort();
                (hero = new Hero(this)).load(this, stream, version, compact);
            }
            // Runs before creatures are read, so the kind-199 encounter already has its override
            // stats when its creature is constructed; refreshStats does the same for kind 198.
            updateStartStats();
            if ((flags & 4) != 0) {
                ally = Catalog.ProfileTable.PROFILES[stream.readByte()];
                refreshStats();
            }
            if ((flags & 0x20) != 0) {
                int slotCount = stream.readByte() & 0xff;
                for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                    byte slotFlags = stream.readByte();
                    if ((slotFlags & 1) != 0) {
                        SpawnSlot[] slotArray = slots;
                        SpawnSlot slot = new SpawnSlot();
                        slotArray[slotIndex] = slot;
                        if ((slotFlags & 2) != 0) {
                            // loadSession restyles the encounter of kind 195 plus the slot index
                            // from the profile's skill, before any creature of that kind is built.
                            loadSession(slotIndex);
                        }
                        if ((slotFlags & 0x10) != 0) {
                            slot.locked = true;
                        }
                        if ((slotFlags & 0x20) != 0) {
                            slot.hidden = true;
                        }
                        slot.code = stream.readShort();
                        slot.charges.set(stream.readByte() & 0xff);
                        slot.progress.set(stream.readInt());
                        slot.level = stream.readByte();
                    }
                }
            }
            if ((flags & 0x40) != 0) {
                int abilityCount = stream.readByte() & 0xff;
                abilities = new Ability[abilityCount];
                for (int n = 0; n < abilityCount; n++) {
                    abilities[n] = new Ability(stream, false);
                }
                notes = abilities;
                // Must run before the creature list is read, because creatures of kinds 190 to 193
                // are built from the encounters it configures.
                assignLootSlots();
            }
            int creatureCount = stream.readInt();
            for (int n = 0; n < creatureCount; n++) {
                int typeId;
                if (hasCompactIds != 0) {
                    typeId = Util.readCompactInt(stream);
                } else {
                    typeId = stream.readShort() & 0xffff;
                }
                Creature creature;
                if (typeId == 180) {
                    Hero heroCreature = new Hero(this);
                    creature = heroCreature;
                    hero = heroCreature;
                } else {
                    Encounter encounter = GameData.critterDesc(typeId);
                    creature = new Creature(this, encounter);
                }
                creature.load(this, stream, version, compact);
                addItem(creature, false);
                // Saves older than version 18 left kinds 400 to 405 at group 0; they are moved to
                // group 1001.
                if (version < 18 && typeId >= 400 && typeId <= 405 && creature.group == 0) {
                    creature.group = 1001;
                }
                if (typeId == 199) {
                    primaryTarget = creature;
                } else if (typeId == 198) {
                    secondaryTarget = creature;
                } else if (typeId >= 195 && typeId < 198) {
                    SpawnSlot[] slotArray = slots;
                    typeId -= 195;
                    slotArray[typeId].creature = creature;
                }
            }
            // The target code is stored only when no kind-199 creature exists.
            if (primaryTarget == null) {
                targetCode = stream.readShort();
            }
            if ((flags & 1) != 0) {
                hasSelection = true;
                int count = stream.readShort() & 0xffff;
                for (int n = 0; n < count; n++) {
                    int creatureIndex = stream.readInt();
                    // Indices past the end of the creature list are skipped.
                    if (creatureIndex < clueList.size()) {
                        Creature creature = (Creature) clueList.get(creatureIndex);
                        selected.add(creature);
                    }
                }
            }
            if ((flags & 0x700) != 0) {
                this.anchors = new Util.Point[3];
                for (int n = 0; n < 3; n++) {
                    // Flag bits 0x100, 0x200 and 0x400 mark which of the three anchors are
                    // present.
                    if ((256 << n & flags) != 0) {
                        Util.Point[] anchorArray = this.anchors;
                        Util.Point point = new Util.Point();
                        anchorArray[n] = point;
                        if (compact) {
                            point.x = stream.readByte() & 0xff;
                            point.y = stream.readByte() & 0xff;
                        } else {
                            point.x = stream.readShort();
                            point.y = stream.readShort();
                        }
                    }
                }
            }
            if ((flags & 8) != 0) {
                stream.readInt();
                savedState = stream.readInt();
                savedStep = stream.readInt();
                savedScore = stream.readInt();
                (savedPoint = new Util.Point()).x = stream.readInt();
                savedPoint.y = stream.readInt();
                int effectId = stream.readInt();
                // An id of 0 means none, and a lookup for an unknown id also gives null.
                savedEffect = effectId == 0 ? null : (GameData.ActiveEffect) GameData.activeEffects.get(Integer.valueOf(effectId));
                int actionId = stream.readInt();
                savedAction = actionId != 0
                        ? (Catalog.Action) Catalog.actions.get(Integer.valueOf(actionId))
                        : null;
                savedCreature = (Creature) readTile(stream);
                savedTile = readTile(stream);
                int pendingCount = stream.readInt();
                for (int n = 0; n < pendingCount; n++) {
                    Tile tile = readTile(stream);
                    if (tile != null) {
                        pending.add(tile);
                    }
                }
                savedTarget = (Creature) readTile(stream);
                stream.readInt();
                stream.readInt();
                stream.readInt();
            }
            // A save without a hero still gets one, because goal and the region refresh below use
            // its position.
            if (hero == null) {
                hero = new Hero(this);
            }
            goal = hero;
            // Region labels are rebuilt from the cells rather than saved, and reveal marks are
            // then refreshed against the goal's region.
            labelRegions(false);
            refreshMarks(false);
            refreshLinks();
        }

        public static class SpawnSlot {
            Creature creature;
            boolean locked;
            boolean hidden;
            Catalog.Meter charges = new Catalog.Meter();
            public Catalog.Meter progress = new Catalog.Meter();
            int code;
            int level;

      Creature anchor;
      boolean flagged;
      boolean dirty;
      GameState.EncodedCounter pending = new GameState.EncodedCounter();
      public GameState.EncodedCounter redoData = new GameState.EncodedCounter();
      int index;
      int count;
			int flags;

			public SpawnSlot() {
				this.pending = new EncodedCounter();
				this.redoData = new EncodedCounter();
			}

			public SpawnSlot(Ability ability) {
				this.pending = new EncodedCounter();
				this.redoData = new EncodedCounter();
				this.flags = ability.getFlags();

				// The pending level is 2 when the ability has flag 0x100000 at its level and 1
				// otherwise, plus one more while its special boost is active.
				int level = ability.hasFlagSet(0x100000, true) ? 2 : 1;
				if (ability.hasSpecialBoost()) {
					level++;
				}
				this.pending.setValue(level);
				this.count = ability.getBonusTier(true);
			}
        }

        static class MoveRecord {
            Creature creature;
            boolean flag;
      Creature clue;
      boolean found;
        }

		/**
		 * Writes the board in the block order the loader expects, setting flag bits from which
		 * optional parts exist. The header holds the seed, difficulty, maxCount, two zero ints,
		 * the board size and both random seeds.
		 */
		public void write(DataOutputStream dataOutputStream) throws IOException {
			short flags = 0;
			if (hasSelection && (pendingList.isEmpty() == false)) {
				flags = (short) 1;
			}

			// The goal gets its own block only when it is not in clueList; otherwise it is saved
			// with the creatures.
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
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeShort(this.width);
			dataOutputStream.writeShort(this.height);
			dataOutputStream.writeInt(hashA.getSeed());
			dataOutputStream.writeInt(colMarks.getSeed());
			if ((flags & 0x10) != 0) {
				dataOutputStream.writeByte(difficulty2);
			}
			// Coordinates are written as bytes when both sides are under 256, matching the
			// loader's compact test for version 12 and later.
			boolean isSmall = this.width < 0x100 && this.height < 0x100;

			for (int i = 0; i < this.area; ++i) {
				Cell square = this.cells[i];
				boolean isMarked = this.cellShades[i] != 0;
				// number of following cells equal to this one, at most 17
				int count = 0;
				// A run header is written only when two or more equal cells follow; a single
				// follower is written as its own cell byte. The header nibble holds count - 2, so
				// a run of 18 cells stores 15. i then skips the followers, and the loop step moves
				// past the run.
				for (int n = i + 1; n < this.area && count < 17; ++n, ++count) {
					Cell other = this.cells[n];
					boolean markedOther = this.cellShades[n] != 0;
					if (square.type != other.type || square.value != other.value || isMarked != markedOther) {
						break;
					}
				}

				if (count >= 2) {
					dataOutputStream.writeByte(count - 2 << 4 | 0xf);
					i += count;
				}
				int packHeader = square.type & 0xf;
				byte value = square.value;
				// Values 0 to 6 fit in bits 4-6. Any other value, including a negative byte,
				// writes 7 there followed by a full value byte. Type 1 with value 3, revealed,
				// packs as 0xB1.
				boolean hasVar = !(value < 7 && value >= 0);
				packHeader |= hasVar ? 112 : value << 4;
				if (isMarked) {
					packHeader |= 0x80;
				}
				dataOutputStream.writeByte(packHeader);
				if (hasVar) {
					dataOutputStream.writeByte(square.value);
				}
			}
			// Each critter is written as its type id in compact form, followed by Tile.writeTo.
			dataOutputStream.writeInt(critters.size());

			Iterator iterator = critters.iterator();
			while (iterator.hasNext()) {
				Tile slot = (Tile) iterator.next();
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

					// An empty checkpoint writes a flags byte of 0 and nothing else.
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

			// Written only when there is no anchor tile; the loader reads it only when no kind-199
			// creature was found.
			if (this.anchorTile == null) {
				dataOutputStream.writeShort(this.cursorIndex);
			}

			if ((flags & 0x1) != 0) {
				dataOutputStream.writeShort(pendingList.size());
				iterator = pendingList.iterator();

				while (iterator.hasNext()) {
					Creature creature = (Creature) iterator.next();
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
				// The action block is padded with zero ints at both ends, matching the loader's
				// skipped reads.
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
					writeTile(dataOutputStream, (Tile) iterator.next(), true);
				}
				writeTile(dataOutputStream, cursorItem, false);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
			}
		}

		/**
		 * Places a new creature of an encounter kind; addItem with configure true rolls its drop
		 * value and sets its initial status.
		 */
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

		/**
		 * Looks up a board entity kind in cacheByKey; an unknown kind gives a null definition.
		 */
		Tile spawnCritter(int kindId, int x, int y, boolean marked) {
			return this.addCritter((EntityType) GameData.cacheByKey.get(kindId), x, y, marked);
		}

		Tile addCritter(EntityType definition, int x, int y, boolean marked) {
			Tile slot = new Tile(definition);
			Util.Point position = slot.position;
			position.x = x;
			position.y = y;
			slot.isMarked = marked;
			this.placeCritter(slot, true);
			return slot;
		}

		/**
		 * Reseeds colMarks from the board seed XOR the current time, so the results differ between
		 * calls, then reveals around the hero.
		 */
		public void shuffle() {
			Util.LcgRandom random = this.colMarks;
			int now = (int) System.currentTimeMillis();
			random.setSeed(this.seed ^ now);
			this.revealAroundHero(null);
		}

		/**
		 * Only single-cell entities can swap. Both grid cells are rewritten after the positions
		 * are exchanged.
		 */
		boolean swapCritters(Tile critterA, Tile critterB) {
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

			this.items[posA.y * this.width + posA.x] = critterA;
			this.items[posB.y * this.width + posB.x] = critterB;
			return true;
		}

		boolean hasClearPath(Util.Point from, Util.Point target) {
			// scratchPoint is static and shared by all boards; the walk moves it from from toward
			// target.
			Util.Point current = scratchPoint;
			current.x = from.x;
			current.y = from.y;

			int stepX = current.x < target.x ? 1 : -1;
			int stepY = current.y < target.y ? 1 : -1;

			int absDx = Math.abs(target.x - current.x);
			int absDy = Math.abs(target.y - current.y);

			boolean isStraightOrDiagonal = absDx == 0 || absDy == 0 || absDx == absDy;
			// For a line that is neither straight nor diagonal, when the diagonal cell ahead is
			// marked, the walk first takes one step along the shorter axis, provided the side cell
			// on the longer axis is unmarked and the one on the shorter axis is marked. It then
			// recomputes the line from there.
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
				// The start cell is not tested; every later cell must be marked, or the line is
				// blocked.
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
					// When both axes step at once, the move is refused only when doubleError
					// equals initialError and both side cells are unmarked. On an exact diagonal,
					// error stays 0 at every step, so each diagonal step needs at least one open
					// side.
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

		/**
		 * inRange receives w as the range and h as the corner-trim flag.
		 */
		boolean canMoveAlong(Util.Point from, Util.Point to, int w, int h) {
			return GameData.inRange(from, to, w, h) ? this.hasClearPath(from, to) : false;
		}

		void updateCheckpoint() {
			// maxCount minus the number of objects currently counted as enabled.
			this.checkpoint = this.maxCount - this.countObjects();
		}

		/**
		 * Creatures only, and their base cell must be empty. With configure true, drop and status
		 * setup run before the creature appears in clueList and items.
		 */
		void addItem(Creature creature, boolean configure) {
			if (!creature.isStatic()) throw new RuntimeException("addObj: obj");

			Util.Point position = creature.position;
			int index = position.y * this.width + position.x;
			if (this.items[index] != null) throw new RuntimeException("addCritter: tile occupied");

			if (configure) creature.applyConfig(this);

			this.clueList.add(creature);
			this.items[index] = creature;
		}

		/**
		 * Non-creature entities only. Only the base cell is checked for occupancy, so callers must
		 * make sure the rest of a sprite's footprint is free.
		 */
		void placeCritter(Tile slot, boolean configure) {
			if (slot.isStatic()) throw new RuntimeException("addObj: critter");
			Util.Point position = slot.position;
			int index = position.y * this.width + position.x;

			if (this.items[index] != null) throw new RuntimeException("addObj: tile occupied");

			if (configure) slot.applyConfig(this);

			this.critters.add(slot);
			// With shapeW 2 and shapeH 3 placed unmarked at (4, 5), this fills rows 5, 4 and 3 in
			// columns 4 and 5; isMarked swaps the two extents.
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

		/**
		 * Board arrays are sized by area, so width and height must be set first.
		 */
		void allocate(boolean withBoard, boolean withShades) {
			if (withBoard) {
				this.cells = new Cell[this.area];
				this.items = new Tile[this.area];
				this.cellFlags = new short[this.area];
			}
			if (withShades) this.cellShades = new byte[this.area];
		}

		/**
		 * Rejects sprites and a move onto the tile's current cell.
		 */
		boolean canMoveTo(Tile slot, int x, int y) {
			if (slot.definition.hasSprite() != false) {
				return false;
			}
			Util.Point position = slot.position;
			return (position.x != x || position.y != y) ? this.isEmptyAt(x, y) : false;
		}

		public int countObjects() {
			int count = 0;

			Iterator iterator = this.critters.iterator();

			while (iterator.hasNext()) {
				Tile slot = (Tile) iterator.next();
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

			// Adds one when the layout requires a bonus and the board has no bonus cell.
			return this.layout.requiresBonus && this.hasBonusCell() == false ? count + 1 : count;
		}

		void removeObject(Tile slot) {
			// The enabled state is read before removal, because the lists change below; only
			// objects that were enabled trigger a recount.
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
				// Clears every reference to the creature: the goal anchors, a spawn-slot anchor
				// for kinds 195 to 197, the selection, the creature list, and the parent pointer
				// of its children.
				if (this.anchorTile == movable_slot) {
					this.anchorTile = null;
				} else if (this.anchorTileB == movable_slot) {
					this.anchorTileB = null;
					this.goal2 = null;
				} else if (movable_slot.isRangeA()) {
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
			// With clear false, existing labels are kept and labelled cells are skipped; the
			// loader passes false on freshly zeroed arrays. Group numbers fit in the low 10 bits,
			// and region numbers are shifted by 10 into the same short.
			int region = 0;
			int group = 0;
			int xx;
			if (clear) for (int pos = 0; pos < this.area; ++pos) this.cellFlags[pos] = 0;

			for (int yy = 0; yy < this.height; ++yy) {
				for (xx = 0; xx < this.width; ++xx) {
					int pos = this.width * yy + xx;
					Cell square = this.cells[pos];
					if (this.cellFlags[pos] == 0 && (optionSpecs[square.type].pulsing)) {
						group++;
						// A non-merge fill overwrites the flags of every reachable unlabelled cell
						// with the group number.
						this.floodFill(xx, yy, (short) group, false);
					}
				}
			}

			for (int yy = 0; yy < this.height; ++yy) {
				for (xx = 0; xx < this.width; ++xx) {
					int pos = this.width * yy + xx;
					Cell square = this.cells[pos];
					if ((this.cellFlags[pos] & ~1023) == 0 && (optionSpecs[square.type].stacking)) {
						++region;
						// A merge fill ORs the region bits over the group bits already there.
						this.floodFill(xx, yy, (short) (region << 10), true);
					}
				}
			}
		}

		boolean refreshMarks(boolean bright) {
			// goalRegion is the region field of the goal's cell. Marks that touch it become 1 when
			// bright is set and 127 otherwise; marks outside it become -1. Unmarked cells stay 0.
			int goalRegion = this.cellFlags[this.goal.position.y * this.width + this.goal.position.x] & ~1023;
			for (int y = 0; y < this.height; ++y) {
				for (int x = 0; x < this.width; ++x) {
					int pos = y * this.width + x;
					if (this.cellShades[pos] != 0) {
						this.cellShades[pos] = (byte) (this.touchesGroup(x, y, goalRegion) ? (bright) ? 1 : 127 : -1);
					}
				}
			}
			return bright;
		}

		// reveals the cells around the hero; returns whether anything changed
		boolean revealAroundHero(MoveRecord move) {
			// Reveals the goal's group. On cell types 3, 8 and 9 it also reveals the groups of the
			// four neighbours and the ring of cells around the goal. move.found becomes true when
			// a revealed creature pairs with move.clue's level. Returns whether any shade changed.
			if (move != null) {
				move.found = false;
			}
			int goalx = this.goal.position.x;
			int goaly = this.goal.position.y;

			boolean changed = this.floodCheck(goalx, goaly, move);

			int goalCell = this.cells[goalx + goaly * this.width].type;
			if (Util.isOneOf3(goalCell, 3, 8, 9)) {
				changed |= this.floodCheck(goalx - 1, goaly, move) |
					this.floodCheck(goalx + 1, goaly, move) |
					this.floodCheck(goalx, goaly - 1, move) |
					this.floodCheck(goalx, goaly + 1, move);
			}
			if (Util.isOneOf3(goalCell, 3, 8, 9)) {
				int startY = goaly > 0 ? goaly - 1 : goaly;
				for (int y = startY; y < this.height && y <= goaly + 1; ++y) {
					int startX = goalx > 0 ? goalx - 1 : goalx;
					for (int x = startX; x < this.width && x <= goalx + 1; ++x) {
						int idx = this.width * y + x;
						if (this.cellShades[idx] > 0) {
							continue;
						}
						// Cells in a group are skipped unless they are type 9 without bit 0x20.
						if ((this.cellFlags[idx] & 1023) != 0) {
							Cell cell = this.cells[idx];
							if (cell.type != 9 || (cell.value & 32) != 0) {
								continue;
							}
						}
						// reveal the cell
						this.cellShades[idx] = 1;

						if (move != null && move.found == false) {
							Tile slot = this.items[idx];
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

    public BoardState(Hero2 document, int difficulty) {
      this.document = document;
      this.difficulty = difficulty;

      // Read corresponding level parameters
      resolveLayout();
    }

    /**
     * Copies display fields from a source kind. alpha starts at scale2, or 0.9 when scale2 is 0,
     * and is scaled by level: by 0.67 up to level 4, by Util.lerp(0.67, 1, (level - 4) / 8) from 5
     * to 11 (t is 0.5 at level 8), and not at all from level 12. scale becomes the source scale
     * times that alpha.
     */
    private void copyUnitStyle(Encounter target, Encounter source, int level) {
      target.level = source.level;

      float a = source.scale2 == 0 ? .9f : source.scale2;
      target.alpha = a;

      if (level < 12) {
        if (level <= 4) {
          target.alpha = a * .67f;
        } else {

          float diffbystages = (level - 4) / 8f;

          float b = Util.lerp(.67f, 1f, diffbystages);

          target.alpha = a * b;
        }

      }

      target.scale = source.scale * target.alpha;
      target.tintR = source.tintR;
      target.tintG = source.tintG;
      target.tintB = source.tintB;
      target.primary = source.primary;
    }

    // Static tiles are stored as their clue list index with bit 0x10000000 set; missing tiles as -1.
    private void writeTile(DataOutputStream os, Tile tile, boolean dataPacket)
        throws IOException {
      // A clue index of 5 is stored as 0x10000005. With dataPacket set, nothing is written for -1;
      // only the extras loop in write passes true.
      int ind;
      if (tile == null) {
        ind = -1;
      } else if (tile.isStatic()) {
        ind = clueList.indexOf((Creature) tile);
        if (ind != -1) {
          ind |= 0x10000000;
        }
      } else {
        ind = critters.indexOf(tile);
      }

      if (ind != -1 || !dataPacket) {
        os.writeInt(ind);
      }
    }

    private void resolveLayout() {
      // difficulty indexes levels, so it must be between 0 and 18.
      this.layout = levels[difficulty];
    }

    // Positions on the stack are packed as x | y << 16.
    private void floodFill(int x, int y, short bit, boolean merge) {

      // An iterative fill over the static fillStack. Each position is packed as x | y << 16, so
      // (3, 2) becomes 0x20003. A cell may be pushed more than once, but it is blocked once
      // labelled, so the fill always ends.
      fillStack.clear();
      int v = x | y << 16;

      while (true) {

        int cx = v & 0xffff;
        int cy = v >>> 16;
        int ind = width * cy + cx;

        boolean blocked;

        // Merge mode stops at cells that already have region bits; plain mode stops at any
        // labelled cell.
        if (merge) {
          short flags = cellFlags[ind];
          blocked = (flags & ~1023) != 0 || !GameData.optionSpecs[cells[ind].type].canSet;
          if (!blocked) {
            cellFlags[ind] = (short) (flags | bit);
          }
        } else {
          blocked = cellFlags[ind] != 0 || !GameData.optionSpecs[cells[ind].type].canClear;
          if (!blocked) {
            cellFlags[ind] = bit;
          }
        }

        if (blocked == false) {

          if (cx > 0) {
            fillStack.push(cy << 16 | cx - 1);
          }
          if (cx < width - 1) {
            fillStack.push(cy << 16 | cx + 1);
          }
          if (cy > 0) {
            fillStack.push(cy - 1 << 16 | cx);
          }
          if (cy < height - 1) {
            fillStack.push(cy + 1 << 16 | cx);
          }
        }

        if (fillStack.isEmpty()) {
          return;
        }

        v = (Integer) fillStack.pop();
      }
    }

    private boolean floodCheck(int x, int y, MoveRecord moveRecord) {
      if (x < 0 || x >= width || y < 0 || y >= height) { // bounds check
        return false;
      }

      int start = width * y + x;
      if (cellShades[start] > 0) {
        // already tested
        return false;
      }

      // The fill spreads only over cells with exactly this flags value, so it stays within one
      // group and region.
      final short bit = cellFlags[start];
      if ((bit & 1023) == 0) {
        return false;
      }

      boolean changed = false;

      // reset check queue
      fillStack.clear();

      int v = x | y << 16;

      while (true) {

        int cx = v & 0xffff;
        int cy = v >>> 16;

        int ind = width * cy + cx;
        boolean filled = true;

        // Cells already revealed stop the fill, and revealing each filled cell below prevents it
        // from being visited again.
        if (cellFlags[ind] != bit || cellShades[ind] > 0) {
          filled = false;
        } else {
          // test cell type underneath
          Cell cellX = cells[ind];

          if (cellX.type == 9 && (cellX.value & 32) == 0) {
            filled = false;
          }
        }

        if (filled) {
          // mark the cell and its 8 neighbours
          for (int y0 = cy > 0 ? cy - 1 : cy; y0 < height && y0 <= cy + 1; y0++) {
            for (int x0 = cx > 0 ? cx - 1 : cx; x0 < width && x0 <= cx + 1; x0++) {
              int index2 = width * y0 + x0;
              if (cellShades[index2] > 0) { // already tested or blocked
                continue;
              }

              // Neighbours that belong to a group are left for their own fill, unless they are
              // type 9 without bit 0x20. Ungrouped neighbours are revealed directly.
              if ((x0 != cx || y0 != cy) && (cellFlags[index2] & 1023) != 0) {
                Cell cell2 = cells[index2];

                if (cell2.type != 9 || (cell2.value & 32) != 0) {
                  continue;
                }
              }

              cellShades[index2] = 1;

              if (moveRecord != null && !moveRecord.found) {
                Tile tile = items[index2];

                if (tile instanceof Creature && isPair(moveRecord.clue.level, ((Creature) tile).level)) {
                  moveRecord.found = true;
                }
              }

              changed = true;
            }
          }

          if (cx > 0) {
            fillStack.push(cy << 16 | cx - 1);
          }
          if (cx < width - 1) {
            fillStack.push(cy << 16 | cx + 1);
          }
          if (cy > 0) {
            fillStack.push(cy - 1 << 16 | cx);
          }
          if (cy < height - 1) {
            fillStack.push(cy + 1 << 16 | cx);
          }
        }

        if (fillStack.isEmpty()) {
          return changed;
        }

        v = (Integer) fillStack.pop();
      }
    }

    /**
     * Reverses writeTile: -1 gives null, bit 0x10000000 selects clueList, and any other value
     * indexes critters. An index past the end of a list throws IndexOutOfBoundsException.
     */
    private Tile readTile(DataInputStream is) throws IOException {
      final int refData = is.readInt();
      if (refData == -1) {
        return null;
      }
      if ((refData & 0x10000000) != 0) {
        return (Tile) clueList.get(refData & 0xfffffff);
      }
      return (Tile) critters.get(refData);
    }

    /**
     * Moves one cell only; canMoveTo refuses sprites, so the footprint is always a single cell.
     */
    public boolean moveTile(Tile tile, int x, int y) {
      boolean could = canMoveTo(tile, x, y);

      if (could == false) {
        return false;
      }
      items[tile.position.y * width + tile.position.x] = null;

      tile.position.x = x;
      tile.position.y = y;

      items[tile.position.y * width + tile.position.x] = tile;

      return could;
    }

    public void updateStartStats() {
      // Rewrites the shared kind-199 encounter. hp becomes the larger of its base hp and 75% of
      // the profile's max hp, attack the larger of base and profile, and defence the larger of
      // base and 75% of the profile's defence. With base hp 10 and max hp 40, hp becomes 30.
      Encounter startUnit = GameData.critterDescOf(199);
      int minHp = document.getMinHp(startUnit);
      int attack = Math.max(startUnit.stats.attack, document.getAttack());

      startUnit.overrideStats = new Stats(minHp, attack,
          Math.max(startUnit.stats.countMax, (document.getDefense() * 75) / 100),
          startUnit.stats.speed, 0);
    }

    void refreshStats() {

      // Rewrites the shared kind-198 encounter from goal2's current stats, so goal2 must be set.
      Encounter startUnit8 = GameData.critterDescOf(198);
      startUnit8.overrideStats = new Stats(goal2.getMaxHp(), goal2.getAttack(),
          goal2.getDefense(),
          goal2.getDexterity(), 0);
    }

    void loadSession(int session) {
      // session indexes the profile's skills and selects encounter 195 + session.
      Ability a = (Ability) document.skills.get(session);

      Encounter startUnit8 = GameData.critterDescOf(session + 195);
      copyUnitStyle(startUnit8, a.type, a.getLevel());

      startUnit8.overrideStats = a.getCurrentStats(true);

      // The trait mask is rebuilt from scratch. A ruleSpecs bit is copied when the rule's ci is
      // set, the ability has the bit, and the ability's level reaches the rule's mask.
      startUnit8.traitMask = 0;

      for (Threshold t : ruleSpecs) {
        if (t.ci == false) {
          continue;
        }
        if ((a.flags & t.limit) != 0) {
          if (a.getLevel() >= t.mask) {
            startUnit8.traitMask |= t.limit;
          }
        }
      }
      int altmode = a.getBonusTier(true);
      startUnit8.altMode = altmode;

      // Without a bonus tier, altValue is 0. With all three tier bits (0x70000) it is 191.
      // Otherwise it copies the source kind's altValue.
      startUnit8.altValue = altmode != 0 ?
          (a.flags & 0x70000) == 0x70000 ?
              191 : a.type.altValue :
          0;

    }

    /**
     * Configures encounters 190 to 193 from the first four notes. Style comes from the ability's
     * type and delay from BONUS_STEPS by difficulty. For difficulty 1 or more, an anchor kind is
     * drawn by weight.
     */
    void assignLootSlots() {

      ArrayList candidates = null;
      int ov = 0;

      for (int i = 0; i < notes.length; i++) {
        if (i >= 4) {
          break;
        }

        Ability a = notes[i];

        Encounter startUnit8 = GameData.critterDescOf(190 + i);
        copyUnitStyle(startUnit8, a.type, 1);

        startUnit8.delay = GameData.BONUS_STEPS[a.difficulty];

        startUnit8.anchorY = 0;
        startUnit8.anchorX = 0;

        int index = Math.min(a.difficulty, 2);

        if (index > 0) {
          if (candidates == null) {
            candidates = new ArrayList();

            // Candidates are built once per call from effects entries with a nonzero range weight,
            // no delay, and phaseA <= keyIndex <= phaseB; ov is the total of their weights.
            for (Encounter en : effects) {
              if (en.range == 0) {
                continue;
              }
              int v = layout.keyIndex;
              if (v < en.phaseA || v > en.phaseB) {
                continue;
              }
              if (en.delay > 0) {
                continue;
              }

              candidates.add(en);
              ov += en.range;
            }
          }

          // Seeded with the ability's addProgress plus 919, so the same ability always draws the
          // same anchor.
          Util.LcgRandom localRandom2 = new Util.LcgRandom(a.addProgress + 919);
          int nextInt2 = localRandom2.nextInt(ov);
          for (int bi = 0; bi < candidates.size(); bi++) {
            Encounter en = (Encounter) candidates.get(bi);
            int st = en.range;

            if (nextInt2 < st) {
              startUnit8.anchorX = en.kind;
              break;
            }
            nextInt2 -= st;
          }

          // anchorY is min(difficulty, 2) and is set only when a kind was drawn; difficulty 3
          // gives 2.
          if (startUnit8.anchorX != 0) {
            startUnit8.anchorY = index;
          }
        }
      }
    }

    boolean clearMarks() {
      // Resets positive marks to 1 and leaves 0 and negative marks alone; always returns true.
      for (int index = 0; index < cellShades.length; index++) {
        if (cellShades[index] > 0) {
          cellShades[index] = 1;
        }
      }

      return true;
    }
    }

    static {
        // Sized to match tintColors, unless the earlier block has already built the filters.
        if (colorFilters == null)
            colorFilters = new PorterDuffColorFilter[tintColors.length];
    }

    /**
     * A search node ordered by priority, with the same shape as PathNode.
     */
    static class GridNode {
        int cost;
        int priority;
        GridNode parent;
        int depth;
        int direction;
        int x;
        int y;

        GridNode(int x, int y) {
            this.x = x;
            this.y = y;
        }

        // Orders nodes by ascending priority.
        static class PriorityOrder implements Comparator {
            public int comparePriority(GridNode a, GridNode b) {
                int first = a.priority;
                int second = b.priority;
                return first < second ? -1 : first > second ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return comparePriority((GridNode) a, (GridNode) b);
            }
        }
    }

    public static class Placement {
        int row, col;
        boolean active;

        public Placement(int row, int col, boolean c) {
            this.row = row;
            this.col = col;
            this.active = c;
        }
    }

    /**
     * One board cell. type is the low 4 bits in saves and indexes optionSpecs; value holds
     * kind-specific bits, such as a low nibble and flag 0x20.
     */
    public static class Cell {
        public byte type, value;

        public void clearInvalidValue() {
            // Type 2 keeps only the values 0 and 9; anything else resets to 0.
            if (type == 2 && !Util.isOneOf2(value, 0, 9)) {
                value = 0;
            }
        }

        public int getBaseStyle() {
            // For type-1 cells whose low nibble is not 12, returns the 0x60 bits; value 0x45 gives
            // 0x40.
            return type == 1 && (value & 0xF) != 0xC ? value & 0x60 : 0;
        }

        public boolean isSpecialSlot() {
            return type == 1 && (value == 2 || value == 0xb);
        }

        public boolean isMarkerOne() {
            return type == 1 && (value & 0xF) == 1;
        }

        public boolean isPlayable() {
            return isMarkerOne() || type == 3;
        }

        public boolean isFullyOpen() {
            return type == 1 && value == 1;
        }

        public boolean isBlank() {
            return type == 1 && value == 0;
        }

        public boolean isClosed() {
            return (type == 1 && value == 0) || type == 2;
        }

        public boolean isEditable() {
            return type == 1 || type == 3 || type == 5;
        }

        public boolean isFlagged() {
            return type == 1 || type == 4;
        }

        public boolean isVisible() {
            return type == 1 || type == 4 || type == 0;
        }

        public boolean isNotLocked() {
            // Types other than 2 are never locked; type 2 is unlocked for values 0, 7, 5, 11 and
            // 9.
            return type != 2 || Util.isOneOf5(value, 0, 7, 5, 0xb, 9);
        }

        public boolean canExpandUp() {
            TileType spec = GameData.optionSpecs[type];
            // Up expansion needs flagDouble, or flagStun together with value bit 0x20.
            return spec.flagDouble || (spec.flagStun && (value & 0x20) != 0);
        }

        public boolean canExpandDown() {
            TileType spec = GameData.optionSpecs[type];
            return spec.flagAlpha || (spec.flagGamma && (value & 0x20) != 0);
        }

        public boolean canExpandSide() {
            TileType spec = GameData.optionSpecs[type];
            return spec.flagBeta || (spec.flagDelta && (value & 0x20) != 0);
        }

        public boolean isWhole() {
            // The 0x2F mask ignores bits 0x10 and 0x40, so value 0x4C counts as whole and 0x6C as
            // half.
            return type == 1 && (value & 0x2F) == 12;
        }

        public boolean isHalf() {
            return type == 1 && (value & 0x2F) == 44;
        }

        /**
         * Exact match of both bytes; matchesMasked compares only the value bits inside the mask.
         */
        public boolean matches(int expectedType, int expectedValue) {
            return type == expectedType && value == expectedValue;
        }

        public boolean matchesMasked(int expectedType, int bits, int state) {
            return type == expectedType && (value & bits) == state;
        }

        public boolean hasValueBits() {
            return type == 1 && (value & 0xF) != 12 && (value & 0x60) != 0;
        }

        public boolean isEmptyTwo() {
            return type == 2 && value == 0;
        }

        public boolean isActiveKind() {
            return type == 2 || type == 3 || type == 5;
        }

        public boolean isSpecialOrEmpty() {
            return (type == 2 && Util.isOneOf5(value, 0, 7, 5, 0xb, 9)) || (type == 7 && value == 0);
        }

        public void setType(byte newType) {
            // Changing the type clears the value, so bits from the old type never carry over.
            type = newType;
            value = 0;
        }

        public void set(byte newType, byte newValue) {
            type = newType;
            value = newValue;
        }
    }

    /**
     * A board entity at a grid position. hold is a rolled value that overrides the definition's
     * count, mark is an extra saved integer, and the four boolean flags round-trip through one
     * flags byte.
     */
    public static class Tile {
        public EntityType definition;
        public Util.Point position = new Util.Point();
        int hold;
        int mark;
        public boolean isMarked, isHidden, isLocked, isDone;

        Tile(EntityType definition) {
            this.definition = definition;
        }

        /**
         * True when either argument is negative; updateNegative stores the same test in isMarked.
         */
        static boolean isNegative(int target, int step) {
            return step < 0 || target < 0;
        }

        void updateNegative(int target, int step) {
            isMarked = step < 0 || target < 0;
        }

        int getValue() {
            // Locked tiles are worth 0; otherwise the value is hold when nonzero, or the
            // definition's count.
            return isLocked ? 0 : hold != 0 ? hold : definition.count;
        }

        void applyConfig(BoardState board) {
            DropTable table = definition.drops;
            if (table != null) {
                // The board's difficulty, which is also its layout index, is passed as the key
                // index, so drop-table thresholds compare against the layout number.
                hold = table.pick(board.hashA, board.difficulty, board.layout.bonusMode);
            }
        }

        boolean isStatic() {
            return false;
        }

        boolean isEnabled(BoardState state) {
            // In bonus mode only kind 53 counts. Otherwise a permanent definition counts, unless
            // it is chained and the tile is locked.
            if (state.layout.bonusMode) {
                return definition.kind == 53;
            }
            return definition.permanent && (definition.chained && isLocked ? false : true);
        }

        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            // Flags byte bits: 1 marked, 2 hidden, 4 locked, 8 done, 0x10 a hold short follows,
            // 0x20 a compact mark follows.
            byte flags = in.readByte();
            if ((flags & 1) != 0) {
                isMarked = true;
            }
            if ((flags & 2) != 0) {
                isHidden = true;
            }
            if ((flags & 4) != 0) {
                isLocked = true;
            }
            if ((flags & 8) != 0) {
                isDone = true;
            }
            if (compact) {
                position.x = (in.readByte() & 0xFF);
                position.y = (in.readByte() & 0xFF);
            } else {
                position.x = in.readShort();
                position.y = in.readShort();
            }
            if ((flags & 0x10) != 0) {
                // Read as unsigned, so hold must stay within 0 to 65535 to survive a save.
                hold = in.readShort() & 0xFFFF;
            }
            if ((flags & 0x20) != 0) {
                mark = Util.readCompactInt(in);
            }
        }

        int getDelay(Hero2 hero) {
            if (isDone) {
                return 0;
            }
            // Done tiles have no delay. Kind 30 subtracts LEVEL_MULTIPLIERS at hero stat 4, with a
            // floor of 1: delay 3 with stat 2 gives 2.
            return definition.kind == 30 ? Math.max(definition.delay - LEVEL_MULTIPLIERS[hero.getStat(4)], 1) : definition.delay;
        }

        /**
         * Mirror of readFrom; hold and mark are written only when nonzero.
         */
        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            byte flags = isMarked ? (byte) 1 : 0;
            if (isHidden) {
                flags |= 2;
            }
            if (isLocked) {
                flags |= 4;
            }
            if (isDone) {
                flags |= 8;
            }
            if (hold != 0) {
                flags |= 0x10;
            }
            if (mark != 0) {
                flags |= 0x20;
            }
            out.writeByte(flags);
            if (compact) {
                out.writeByte(position.x);
                out.writeByte(position.y);
            } else {
                out.writeShort(position.x);
                out.writeShort(position.y);
            }
            if ((flags & 0x10) != 0) {
                out.writeShort(hold);
            }
            if ((flags & 0x20) != 0) {
                Util.writeCompactInt(out, mark);
            }
        }

        void setGroup(int group) {
            // Stores group in hold, the same field that drop tables fill.
            hold = group;
        }
    }

    /**
     * A creature on the board. Its stats come from its encounter for the layout's variant at
     * construction. statusBits start at the stat hp when configured, and the extra fields
     * round-trip through a second flags byte.
     */
    public static class Creature extends Tile {
        public int level;
        Creature parent;
        boolean hidden;
        int power, cooldown, radius, range, health, flags, score;
        private EncodedCounter statusBits = new EncodedCounter();
        private EncodedCounter tagBits = new EncodedCounter();
        Stats stat;

        Creature(BoardState state, Encounter owner) {
            super(owner);
            this.stat = owner.statsFor(state.layout.variant);
        }

        public void clearFlags(int toRemove) {
            flags &= ~toRemove;
        }

        public void addFlags(int toAdd) {
            flags |= toAdd;
        }

        public void setStatusBits(int bits) {
            statusBits.setValue(bits);
        }

        public void setTagBits(int bits) {
            tagBits.setValue(bits);
        }

        @Override
        void applyConfig(BoardState state) {
            super.applyConfig(state);
            // Status starts at getKind (the stat hp), cooldown at the encounter's altMode, and
            // radius at its anchorY.
            setStatusBits(getKind());
            cooldown = getOwner().altMode;
            radius = getOwner().anchorY;
        }

        @Override
        boolean isStatic() {
            return true;
        }

        @Override
        boolean isEnabled(BoardState state) {
            // Creatures count as enabled only through the definition's permanent flag, whatever
            // the bonus mode.
            return definition.permanent;
        }

        @Override
        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            super.readFrom(state, in, version, compact);
            byte extraFlags = in.readByte();
            setStatusBits(in.readShort());
            level = in.readByte() & 0xFF;
            if ((extraFlags & 1) != 0) {
                // Saves from version 18 (0x12) on store the flags; older ones only mark that flags
                // existed, which maps to bit 0x400.
                if (version >= 0x12) {
                    flags = in.readShort() & 0xFFFF;
                } else {
                    flags |= 0x400;
                }
            }
            if ((extraFlags & 2) != 0) {
                setTagBits(in.readByte());
            }
            if ((extraFlags & 4) != 0) {
                power = in.readByte();
            }
            if ((extraFlags & 8) != 0) {
                cooldown = in.readByte();
            }
            if ((extraFlags & 0x10) != 0) {
                radius = in.readByte();
            }
            if ((extraFlags & 0x20) != 0) {
                range = in.readByte();
            }
            if ((extraFlags & 0x40) != 0) {
                health = in.readByte();
            }
        }

        @Override
        int getDelay(Hero2 hero) {
            // Flag 8192 fixes the delay at 2.
            if (hasFlag(8192)) {
                return 2;
            }
            return super.getDelay(hero);
        }

        @Override
        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            super.writeTo(out, compact);
            // Extra flag bits: 1 flags short, 2 tag byte, 4 power, 8 cooldown, 0x10 radius, 0x20
            // range, 0x40 health. Each optional byte is written only when positive; the status
            // short and level byte always follow the flags byte.
            byte extraFlags = (byte) (flags != 0 ? 1 : 0);
            if (getTagBits() != 0) {
                extraFlags |= 2;
            }
            if (power > 0) {
                extraFlags |= 4;
            }
            if (cooldown > 0) {
                extraFlags |= 8;
            }
            if (radius > 0) {
                extraFlags |= 0x10;
            }
            if (range > 0) {
                extraFlags |= 0x20;
            }
            if (health > 0) {
                extraFlags |= 0x40;
            }
            out.writeByte(extraFlags);
            out.writeShort(getStatusBits());
            out.writeByte(level);
            if ((extraFlags & 1) != 0) {
                out.writeShort(flags);
            }
            if ((extraFlags & 2) != 0) {
                out.writeByte(getTagBits());
            }
            if ((extraFlags & 4) != 0) {
                out.writeByte(power);
            }
            if ((extraFlags & 8) != 0) {
                out.writeByte(cooldown);
            }
            if ((extraFlags & 0x10) != 0) {
                out.writeByte(radius);
            }
            if ((extraFlags & 0x20) != 0) {
                out.writeByte(range);
            }
            if ((extraFlags & 0x40) != 0) {
                out.writeByte(health);
            }
        }

        protected int scaleDamage(int base, boolean isHero) {
            // Flag 2 adds 4 first. Any positive power then scales the value to 60% for the hero or
            // 40% otherwise, rounding down: base 10 with flag 2 and power gives 14 * 40 / 100 = 5.
            if (hasFlag(2)) {
                base += 4;
            }
            return power > 0 ? base * Math.max(100 - (isHero ? 40 : 60), 0) / 100 : base;
        }

        protected int boostValue(int base) {
            // Flag 1 raises the value by 40%, rounding down, so 10 gives 14; boostRange adds 2
            // instead.
            return hasFlag(1) ? base * 140 / 100 : base;
        }

        protected int boostRange(int base) {
            return hasFlag(1) ? base + 2 : base;
        }

        Encounter getOwner() {
            return (Encounter) definition;
        }

        int getDamage() {
            return scaleDamage(stat.countMax, false);
        }

        int getRange() {
            return boostValue(stat.attack);
        }

        public int getStatusBits() {
            return statusBits.getValue();
        }

        public int getKind() {
            return stat.hp;
        }

        public int getTagBits() {
            return tagBits.getValue();
        }

        int getCost() {
            return getOwner().computeCost(stat);
        }

        int getSpeed() {
            return boostRange(stat.speed);
        }

        public boolean hasFlag(int mask) {
            return (flags & mask) != 0;
        }

        public boolean canUpgrade() {
            return getOwner().hasTrait(256);
        }

        public boolean isEmpty() {
            return getStatusBits() <= 0;
        }

        /**
         * Kinds 195 to 197 are the spawn-slot creatures and 190 to 193 the loot-slot ones,
         * matching loadSession and assignLootSlots.
         */
        boolean isRangeA() {
            int kind = definition.kind;
            return kind >= 195 && kind < 198;
        }

        boolean isRangeB() {
            int kind = definition.kind;
            return kind >= 190 && kind < 194;
        }

        static class UnitOrder implements Comparator {
            public int compareScore(Creature a, Creature b) {
                // Higher scores sort first.
                int diff = a.score - b.score;
                return diff > 0 ? -1 : diff < 0 ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareScore((Creature) a, (Creature) b);
            }
        }
    }

    /**
     * The player piece. Score and best score are stored scrambled, and damage, range, hp and speed
     * come from the profile rather than the encounter.
     */
    public static class Hero extends Creature {
        private Integer savedKeyA, savedKeyB;
        private final EncodedCounter timer;
        public final EncodedCounter tracker;
        public final RewardList history;
        public final ArrayList entries;
        Hero2 config;

        Hero(BoardState state) {
            super(state, state.document.heroType);
            this.savedKeyA = this.savedKeyB = 0;
            this.timer = new EncodedCounter();
            this.tracker = new EncodedCounter();
            this.history = new RewardList(true);
            this.entries = new ArrayList();
            this.config = state.document;
            setBestScore(0);
            setScore(0);
        }

        public void addScore(int delta) {
            if (delta <= 0) {
                return;
            }
            setScore(getScore() + delta);
        }

        // Stored values are nibble-swapped and XOR-masked.
        public int getScore() {
            // Decoding swaps the two nibbles of each byte (0x1234 becomes 0x2143), then XORs with
            // the same mask setScore uses, which undoes the encoding. Results outside 0 to 100000
            // read as 0.
            int v = (savedKeyB & 0xf0f0f0f0) >>> 4 | (savedKeyB & 0x0f0f0f0f) << 4;
            v ^= 0xD6B91A;
            return v >= 0 && v <= 0x186A0 ? v : 0;
        }

        public int getTimer() {
            return timer.getValue();
        }

        public int getMaxValue() {
            return config.getMaxMp();
        }

        public int getLimit() {
            return config.getMaxSp();
        }

        public int getBestScore() {
            int v = (savedKeyA & 0xf0f0f0f0) >>> 4 | (savedKeyA & 0x0f0f0f0f) << 4;
            v ^= 0xD6B91A;
            // The best score is valid only up to getLimit, the profile's max SP.
            return v >= 0 && v <= getLimit() ? v : 0;
        }

        public void setScore(int value) {
            value ^= 0xD6B91A;
            savedKeyB = (value & 0x0f0f0f0f) << 4 | (value & 0xf0f0f0f0) >>> 4;
        }

        public void setTimer(int value) {
            this.timer.setValue(value);
        }

        public void setBestScore(int value) {
            value ^= 0xD6B91A;
            savedKeyA = (value & 0x0f0f0f0f) << 4 | (value & 0xf0f0f0f0) >>> 4;
        }

        @Override
        void applyConfig(BoardState state) {
            super.applyConfig(state);
            // A newly placed hero starts its timer at the profile's max value.
            setTimer(getMaxValue());
        }

        @Override
        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            super.readFrom(state, in, version, compact);
            // headerFlags bit 1 means ability entries follow, and saves older than version 18 also
            // carry a flags short here. The skipped byte, short and ints are slots that writeTo
            // fills with zeros.
            int headerFlags = in.readShort();
            setTimer(in.readShort());
            setBestScore(in.readShort() & 0xFFFF);
            if (version < 0x12) {
                flags = in.readShort() & 0xFFFF;
            }
            setScore(in.readInt());
            tracker.setValue(in.readByte() & 0xFF);
            in.readByte();
            in.readShort();
            in.readInt();
            history.read(in, false);
            if ((headerFlags & 1) != 0) {
                int count = in.readByte() & 0xFF;
                for (int index = 0; index < count; index++) {
                    entries.add(new Ability(in, false));
                }
            }
            in.readInt();
        }

        @Override
        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            super.writeTo(out, compact);
            short headerFlags = (short) (!this.entries.isEmpty() ? 1 : 0);
            out.writeShort(headerFlags);
            out.writeShort(getTimer());
            // The best score is written as a short, so it must stay within what the loader's
            // 0xFFFF mask restores.
            out.writeShort(getBestScore());
            out.writeInt(getScore());
            out.writeByte(Math.max(tracker.getValue(), 0));
            out.writeByte(0);
            out.writeShort(0);
            out.writeInt(0);
            history.write(out);
            if ((headerFlags & 1) != 0) {
                out.writeByte(this.entries.size());
                for (Ability entry : (ArrayList<Ability>) this.entries) {
                    entry.write(out, false);
                }
            }
            out.writeInt(0);
        }

        @Override
        int getDamage() {
            return scaleDamage(config.getDefense(), true);
        }

        @Override
        int getRange() {
            return boostValue(config.getAttack());
        }

        @Override
        public int getKind() {
            return config.getMaxHp();
        }

        @Override
        int getSpeed() {
            return boostRange(config.getDexterity());
        }

        @Override
        public boolean canUpgrade() {
            return config.hasShield();
        }
    }

    /**
     * Player profile: scrambled experience with a cached level, one stats byte per levelDefs item,
     * four equipment slots, perks, skills, and a score and tier packed together.
     */
    public static class Hero2 {
        public int variant;
        private Integer encodedXp;
        private int level;
        public byte[] stats = new byte[levelDefs.length];
        public ItemDef[] equipment = new ItemDef[4];
        public int[] equipCounts = new int[4];
        public String name;
        public ArrayList skills = new ArrayList();
        public ArrayList perks = new ArrayList();
        public Encounter heroType;
        public int score, heroIndex, portraitId, tier, baseTier;

        /**
         * reset runs first, so the profile starts at zero experience with default stat bytes
         * before the ids are stored.
         */
        public Hero2(int heroIndex, int portraitId, int baseTier, Encounter hero) {
            reset();
            this.heroIndex = heroIndex;
            this.portraitId = portraitId;
            this.heroType = hero;
            this.baseTier = baseTier;
        }

        /**
         * Loads dungeon/heroes/heroNN.png, with the portrait id written as two digits.
         */
        public PuzzleImage getPortrait(boolean eighth) {
            PuzzleImage image = new PuzzleImage();
            image.load(String.format(Locale.US, "dungeon/heroes/hero%02d.png", portraitId), eighth);
            return image;
        }

        /**
         * Flag bits: 1 experience block, 2 perks, 4 skills, 8 name. Score and tier share one int,
         * score in the low 28 bits and tier in the top 4, so score 5000 with tier 3 is 0x30001388.
         */
        public void save(DataOutputStream dos) throws IOException {
            int xp = getExperience();
            short flags = 0;
            if(xp > 0)
                flags |= 1;
            if(!perks.isEmpty())
                flags |= 2;
            if(!skills.isEmpty())
                flags |= 4;
            if(!Util.isEmptyString(name))
                flags |= 8;
            dos.writeShort(flags);

            if((flags & 1) != 0)  {
                dos.writeInt(xp);

                for (int i = 0; i < stats.length; i++)
                    dos.writeByte(stats[i]);

                dos.writeByte(0);
                dos.writeByte(0);

               // Empty slots, and slots with a count of 0, write only a zero count.
               for (int i = 0; i < 4; i++) {
                    int count = equipCounts[i];
                    ItemDef item = equipment[i];
                    if(item == null || count <= 0) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(count);
                        dos.writeShort(item.id);
                    }
                }
                dos.writeInt(0);
                dos.writeInt(0);
            }
            if((flags & 2) != 0) {
                dos.writeShort(perks.size());
                for (Integer perk : (ArrayList<Integer>)perks)
                    dos.writeShort(perk);
            }
            dos.writeInt((score & 0xfffffff) | ((tier & 0xf) << 28));
            if((flags & 8) != 0)
                Util.writeString(dos, name);
            if((flags & 4) != 0) {
                // Skills are written with their save data, so progress and boosts round-trip.
                dos.writeByte(skills.size());
                for (Ability skill : (ArrayList<Ability>)skills)
                    skill.write(dos, true);
            }
        }

        public static int xpForLevel(int level) {
            // A triangular curve with 1000 per step: level 2 needs 1000, level 3 needs 3000 and
            // level 4 needs 6000.
            return (level*(level-1)/2) * 1000;
        }

        public static int levelFromXp(int value) {
            int level = 1;
            if(value > 0) {
                // Estimates the level with the quadratic formula on whole thousands, then corrects
                // by one. 6500 gives sqrt(49) = 7, and 7 / 2 + 0.5 = 4; since 6000 <= 6500 <
                // 10000, level 4 is kept.
                level = (int) (Math.sqrt((double) (value / 1000) * 8 + 1) / 2 + 0.5);
                if(value < xpForLevel(level))
                    level--;
                else if(value >= xpForLevel(level+1))
                    level++;
            }
            return level;
        }

        public static int levelCap(boolean buildings) {
            // Global flag 26 lifts the cap from 21 to 26, or to 500 when buildings is false.
            return GameState.instance.hasFlag(26) ? (buildings ? 26 : 500) : 21;
        }

        public void setExperience(int value, boolean updLevel) {
            // Clamped to the experience of the cap level. Cap 500 gives 500 * 499 / 2 * 1000 =
            // 124,750,000, which fits in an int.
            if(value != 0)
                value = Util.clampInt(value, 0, xpForLevel(levelCap(false)));
            // stored scrambled: xor mask, then nibbles swapped
            int encoded = value ^ 0xD6B91A;
            encodedXp = ((encoded & 0x0f0f0f0f) << 4) | (((encoded & 0xf0f0f0f0) >>> 4));

            if(updLevel) level = levelFromXp(value);
        }

        public int addExperience(int value, boolean updLevel) {
            // Returns the amount actually added after clamping, which can be less than value; zero
            // or negative values add nothing.
            if(value <= 0)
                return 0;
            int initExp = getExperience();
            setExperience(initExp + value, updLevel);
            return getExperience() - initExp;
        }

        public int getExperience() {
            int value = encodedXp;
            value = ((value & 0x0f0f0f0f) << 4) | (((value & 0xf0f0f0f0) >>> 4));
            return value ^ 0xD6B91A;
        }

        public void load(DataInputStream stream, int version) throws IOException {
            reset();

            short flags = stream.readShort();

            if((flags & 1) != 0) {
                int value = stream.readInt();
                // A save older than version 18 holding exactly 325000 is read as one less.
                setExperience((version < 18 && value == 325000) ? value - 1 : value, true);

                // Saves older than version 14 hold 12 stat bytes and a reserved int; newer ones
                // hold one byte per item and two reserved bytes.
                int count = version < 14 ? 12 : stats.length;
                for (int i = 0; i < count; i++)
                    stats[i] = stream.readByte();
                if(version < 14)
                    stream.readInt();
                else {
                    stream.readByte();
                    stream.readByte();
                }
                    for(int i = 0; i < 4; i++)  {
                        count = stream.readByte();
                        if(count > 0) {
                            int id = stream.readShort() & 0xffff;
                            equipment[i] = (ItemDef) GameState.itemsById.get(id);
                            // Stored counts are capped at the item's current level bonus.
                            equipCounts[i] = Math.min(count, GameState.instance.getLevelBonus(equipment[i]));
                        }
                    }
                    stream.readInt();
                    stream.readInt();
            }

            if((flags & 2) != 0) {
                int count = stream.readShort() & 0xffff;
                for (int i = 0; i < count; i++)
                    perks.add(stream.readShort() & 0xffff);
            }
            int combined = stream.readInt();
            // Splits the packed int written by save: the low 28 bits are the score and the high 4
            // bits the tier.
            score = combined & 0xfffffff;
            tier = (combined >>> 28) & 15;

            if((flags & 8) != 0)
                name = Util.readString(stream);
            if((flags & 4) != 0) {
                int count = stream.readByte() & 0xff;
                for (int i = 0; i < count; i++) {
                    Ability skill = new Ability(stream, true);
                    skills.add(skill);
                }
            }
        }

        public boolean meetsRequirement(Ability skill) {
            // Compares with the byte for item 15.
            return stats[15] > skill.difficulty;
        }

        public void reset() {
            setExperience(0, true);
            // Each item's byte starts at its levelDefs start value.
            for (int i = 0; i < stats.length; i++) stats[i] = (byte) levelDefs[i].start;
            for (int i = 0; i < 4; i++) {
                equipment[i] = null;
                equipCounts[i] = 0;
            }
            skills.clear();
            perks.clear();
            score = 0;
            tier = 0;
            name = null;
        }

        public void equipItem(ItemDef item) {
            // Replaces the item in its slot and resets the slot's count to the item's current
            // level bonus.
            equipment[item.slot] = item;
            equipCounts[item.slot] = GameState.instance.getLevelBonus(item);
        }

        /**
         * Returns 0 for a zero amount. Category 19 returns max SP for item 192 and 0 for the rest.
         * Category 27 items 235 and 236 need an item-15 byte above 0 and above 2. A perk the
         * profile already has gives 0. Otherwise flat items return their amount, and others add
         * item 10's byte times its weight.
         */
        public int itemBonus(ItemDef item, RewardList reap) {
            int value = item.amount;
            if(value == 0) return 0;
            switch ( item.category) {
                case 19: if(item.id == 192) return getMaxSp(); else return 0;
                case 27: final int st = stats[15]; if((item.id == 235 && st <= 0) || (item.id == 236 && st <= 2)) return 0;
            }
            if(perks.contains(item.id)) return 0;
            return item.flat ? value : (value + stats[10]*levelDefs[10].weight);
        }

        public int getDefense() {
            // Base countMax plus item 9's byte times its weight, plus the head and body bonuses.
            int value = heroType.stats.countMax + stats[9] * levelDefs[9].weight;
            final ItemDef head = equipment[1], body = equipment[2];
            if (head != null) value += head.bonusPoints;
            if (body != null) value += body.bonusPoints;
            return value;
        }

        public int getAttack() {
            int value = heroType.stats.attack + stats[8]*levelDefs[8].weight;
            final ItemDef weapon = equipment[0], ring = equipment[3], head = equipment[1];
            if(weapon != null) value += weapon.bonusPoints;
            if(ring != null) value += ring.bonusPoints;
            if(head != null && head.id == 216) value++;
            return value;
        }

        public int getDexterity() {
            return heroType.stats.speed + levelDefs[11].weight*stats[11];
        }

        public int xpToNextLevel() {
            return Math.max(xpForLevel(level+1) - getExperience(), 0);
        }

        public int getLevel(boolean max) {
            // With max set, the level is capped at 26 for stat formulas; getMaxSp also reads the
            // uncapped level.
            return max ? Math.min(level, 26) : level;
        }

        public int getInitiative() {
            int value = stats[3] + 3;
            return value;
        }

        public int getMinHp(Encounter enemy) {
            return Math.max(enemy.stats.hp, getMaxHp()*75/100);
        }

        public int getLevelProgress(int addExp) {
            int onFloor = getExperience() + addExp;
            final int level = levelFromXp(onFloor);
            int from = xpForLevel(level);
            int to = xpForLevel(level + 1);
            // The percentage of the way through the current level, at most 99: 7000 xp is level 4
            // (6000 to 10000) and gives 25.
            return Util.clampInt((onFloor - from) * 100 / (to - from), 0, 99);
        }

        public int getMaxMp() {
            int level = getLevel(true);
            // heroType.spriteCols is the level-1 base, plus one per level. Head item 216 adds 10,
            // and item 119 in slot 3 adds 5.
            int value = heroType.spriteCols + level - 1;
            final ItemDef head = equipment[1], racket = equipment[3];
            if(head != null && head.id == 216) value += 10;
            if(racket != null && racket.id == 119) value += 5;
            return value;
        }

        public int getMaxHp() {
            int level = getLevel(true);
            // Uses getLevel(true), so growth stops at 26. From level 21 on, seal building 4 adds
            // its bonus times its rank.
            int hp = heroType.stats.hp + level - 1;
            if(GameState.instance.hasFlag(29)) hp += 5;
            if(level >= 21) {
                GameState.SealState sealHp = GameState.instance.buildings[4];
                if (sealHp.currentRank > 0) hp += sealHp.bonus*sealHp.currentRank;
            }
            return hp;
        }

        public int getMaxSp() {
            int level = getLevel(true);
            // At the level-26 cap, each real level up to 50 adds 5: level 30 with base 80 gives 80
            // + 250 + 20 = 350.
            int value = heroType.spriteRows + (level-1)*10;
            if(level == 26) {
                int extra = Math.min(getLevel(false), 50) - 26;
                if(extra > 0) value += extra * 5;
            }
            if(GameState.instance.hasFlag(25)) value += 60*2;
            if(level >= 21) {
                GameState.SealState sealSp = GameState.instance.buildings[5];
                if (sealSp.currentRank > 0) value += sealSp.bonus*sealSp.currentRank;
            }
            return value;
        }

        public int getStatus() {
            // Item 15's byte, clamped to 0..3.
            return Util.clampInt(stats[15], 0, 3);
        }

        public int getStat(int rulesId) {
            return stats[rulesId];
        }

        public boolean meetsLevelCap(boolean buildings) {
            return level >= levelCap(buildings);
        }

        public boolean hasShield() {
            return equipment[2] != null && equipment[2].id == 188;
        }

        public boolean isStatMaxed(int id) {
            return stats[id] >= levelDefs[id].maxValue();
        }
    }

	/**
	 * A rolled companion skill. The stats roll is fixed by addProgress and the type. Effective
	 * stats grow from LEVEL1_STATS toward the rolled ones as the level rises, and progress holds
	 * experience toward a level cap that rises as slots are unlocked.
	 */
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
			// critterDescOf must find the kind. randomizeStats runs before initProgress, which
			// sets the level that scaleStat later uses.
			this.type = critterDescOf(info);
			this.addProgress = progress;
			this.difficulty = meaning;

			randomizeStats();
			initProgress();
		}

		private void updateStats(boolean base) {
			// With base true only hp is refreshed; the special boost adds 5 hp after scaling.
			Stats selected = effective;
			Stats src = LEVEL1_STATS;

			selected.hp = scaleStat(src.hp, stats.hp);
			if (hasSpecialBoost()) {
				selected.hp += 5;
			}

			if (base) {
				return;
			}

			selected.attack = scaleStat(src.attack, stats.attack);
			selected.countMax = scaleStat(src.countMax, stats.countMax);
			selected.speed = scaleStat(src.speed, stats.speed);
		}

		// starts 20% of the way from min to max, then grows with the level
		private int scaleStat(int min, int max) {
			// Rounds with +333 per thousand. For min 8 and max 48 it starts at 16, reaches 32 at
			// level 11 and reaches 48 at level 21.
			int start = (min * 1000 + (max - min) * 200 + 333) / 1000;
			return start + ((max - start) * (this.level - 1) * 1000 / 20 + 333) / 1000;
		}

		public static int levelFromXp(int xp) {
			if (xp <= 0) {
				return 1;
			}

			// Same triangular curve as Hero2, with 300 per step: 900 xp gives level 3.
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
			return level1 * (level1 - 1) / 2 * 300;
		}

		private static int weightedMix(int min, int max) {
			return min + (max - min) * 80 / 100;
		}

		private void randomizeStats() {
			// Every draw below comes from one LcgRandom seeded with addProgress, in a fixed order;
			// adding or moving a draw changes every later result for existing seeds.
			Util.LcgRandom rng = new Util.LcgRandom(this.addProgress);
			rng.advance();

			int boostIndex = rng.nextInt(3);
			int raiseIndex = rng.nextInt(3);

			int minHp = MAX_STATS_LOW.hp;
			int maxHp = MAX_STATS_HIGH.hp;
			int minAt = MAX_STATS_LOW.attack;
			int maxAt = MAX_STATS_HIGH.attack;
			int minCm = MAX_STATS_LOW.countMax;
			int maxCm = MAX_STATS_HIGH.countMax;

			// Ordinary kinds below difficulty 3 halve one stat's range from the top. Hidden, boss
			// or difficulty-3 rolls raise one minimum to the midpoint and cap one maximum at 80%
			// of its range. With both indices 0, hp rolls in 48..57 instead of 36..60.
			if (!this.type.flagHidden && !this.type.flagBoss && this.difficulty < 3) {
				// weaker: lower the upper bound of one stat
				if (raiseIndex == 0) {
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
			// Speed is 3 for draws below 35, 4 for draws below 75, and 5 otherwise.
			this.stats.speed = rawSpeed < 35 ? 3 : rawSpeed < 75 ? 4 : 5;

			rng.advance();

			this.flags = 0;
			for (int flag : bitFlags) {
				if (this.type.hasTrait(flag) && rng.nextInt(100) < 75) {
					this.flags |= flag;
				}
			}

			// bits 16..18 hold a tier value
			if (this.type.altMode > 0 && rng.nextInt(100) < 75) {
				// A type altValue of 191 forces all three tier bits and hidden types get 0x30000.
				// Other types draw 0x10000 (20%), 0x20000 (55%) or 0x30000 (25%).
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
			// Draws below 10 add 128 and draws from 10 to 19 add 256, so at most one of the two is
			// set.
			if (status < 20) {
				this.flags |= status < 10 ? 128 : 256;
			}

			// This second tier chance applies only when no tier was set above.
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
				for (int tail = 0; mask != 0; mask &= ~(1 << tail++)) {
					if ((mask & (1 << tail)) != 0) {
						trueBits += (this.flags & (1 << tail)) != 0 ? 1 : 0;
					}
				}

				if (trueBits > 1) {
					mask = options;
					// Clears every set bit except the targetIndex-th in ascending order. With bits
					// 4 and 16 set and targetIndex 1, bit 4 is cleared and bit 16 kept.
					int targetIndex = rng.nextInt(trueBits);

					for (int tail = 0; mask != 0; mask &= ~(1 << tail++)) {
						if ((mask & (1 << tail)) != 0) {
							if ((this.flags & (1 << tail)) != 0 && targetIndex-- != 0) {
								this.flags &= ~(1 << tail);
							}
						}
					}
				}
			} else {
				if (rng.nextInt(100) < 20) {
					this.flags |= DEFAULT_SIZE.pickWeighted(rng);
				}
			}

			// remove flags not allowed at this difficulty
			for (Threshold rule : ruleSpecs) {
				// Applied last, so it also strips bits added by the weighted pick above.
				if (this.difficulty < rule.count) {
					this.flags &= ~rule.limit;
				}
			}
		}

		private void initProgress() {
			// Difficulty 0 starts with no experience; otherwise the ability starts at level
			// difficulty + 1, so difficulty 1 starts at 300.
			setProgress(difficulty == 0 ? 0 : xpForLevel(difficulty + 1), true);
		}

		public boolean reachedCap(boolean equip) {
			return level >= getCap(equip);
		}

		public boolean isInRange() {
			return level >= getCap(true) && level < getCap(false);
		}

		public void write(DataOutputStream os, boolean save) throws IOException {
			// Mask bit 1 writes the unlocked-slot byte and bit 2 the label. Save mode adds the
			// experience, a reserved int and the boost, whose id follows only while ticks remain.
			int mask = (getProgress != 0 ? 1 : 0) | (!Util.isEmptyString(this.label) ? 2 : 0);
			os.writeByte(mask);

			Util.writeCompactInt(os, this.type.kind);
			os.writeInt(this.addProgress);
			os.writeByte(this.difficulty);
			os.writeByte(this.stats.hp);
			os.writeByte(this.stats.attack);
			os.writeByte(this.stats.countMax);
			os.writeByte(this.stats.speed);
			os.writeInt(this.flags);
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
				// Clamped to the experience of the current cap, so with no slot unlocked and a cap
				// of 12 the most is 12 * 11 / 2 * 300 = 19800.
				xp = Util.clampInt(xp, 0, xpForLevel(getCap(true)));
			}
			this.progress.setValue(xp);

			if (levelUp) {
				this.level = levelFromXp(xp);
			}
		}

		public boolean unlockSlot() {
			// Sets the lowest of the three slot bits that is still clear; returns false once all
			// are set.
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
			return getProgressValue() - lived;
		}

		public void consumeBoost(int turns) {
			this.boostTicks -= turns;

			if (this.boostTicks <= 0) {
				this.boost = null;
				this.boostTicks = 0;
			}
		}

		public void applyBoost(GameItems.ItemDef def) {
			// Capped at 120 ticks, which keeps the value within the signed byte that write stores.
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
			// Returns the boost's full duration while any ticks remain, not the number of ticks
			// left.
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
			// With growth, the cap is the size of the first locked slot (12, 15 or 18). When all
			// three are unlocked, or without growth, it is sizes[difficulty].
			if (byGrowth) {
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
			int len = xpForLevel(targetLevel + 1) - xpForLevel(targetLevel);
			return Util.clampInt((curpos * 100) / len, 0, 99);
		}

		int getBonusTier(boolean countLevel) {
			// When countLevel is set and the level is below what bonusFor gives for the tier bits,
			// the tier counts as 0. 0x20000 maps to 3, 0x30000 to 5, and any other nonzero tier,
			// including 0x70000, to 1.
			if (countLevel && this.level < bonusFor(0x70000)) {
				return 0;
			}

			int tier = this.flags & 0x70000;
			if (tier == 0) {
				return 0;
			}
			return tier == 0x20000 ? 3 : tier == 0x30000 ? 5 : 1;
		}

		Stats getBaseStats() {
			return this.stats;
		}

		Stats getCurrentStats(boolean base) {
			// base true recomputes every stat first; false returns the last computed block.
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
			// Mirrors write. Stats are read unsigned, and without save data the progress restarts
			// from the difficulty.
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
				this.getProgress = is.readByte() & 0xFF;
			}
			if ((mask & 2) != 0) {
				this.label = Util.readString(is);
			}

			if (save) {
				setProgress(is.readInt(), true);
				is.readInt();
				// A positive tick count must be followed by a boost id.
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
