package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;
import java.util.HashMap;

public abstract class GameData {
    public static final int [] LEVEL_MULTIPLIERS = new int[] {0,0,1};
    public static final int [] timeLimits = {30, 60, 90};
    /**
     * sizes, sizeSteps and PENALTY_TIMES each hold four entries, so keep them the same length when
     * adding a size. At index 1 they hold 15, 9 and 24.
     */
    public static final int [] sizes = {12, 15, 18, 21};
    static final int [] sizeSteps = {5, 9, 12, 15};
    public static final int [] PENALTY_TIMES = new int [] {20,24,28,36};
    /**
     * These are opaque ARGB ints with an alpha byte of 0xFF. tintFilters is sized from this
     * array's length, so each added color gets a filter slot.
     */
    public static final int [] tintColors = { 0xFFFFFFFF, 0xFF72C1FF, 0xFFF6CD5D, 0xFFAE95FF };
    // one filter slot per tint color
    public static PorterDuffColorFilter [] tintFilters = new PorterDuffColorFilter[GameData.tintColors.length];
    /**
     * The first entry is the same color as tintColors[1].
     */
    public static final int [] highlightColors = { 0xFF72C1FF, 0xFFFFB244, 0xFF79BF4B };
    /**
     * An entry's position is not its bit number: entry 0 is bit 4, entry 2 is bit 0, and bit 6
     * never appears. All eight entries are single bits.
     */
    static final int [] bitFlags = new int[] {1<<4, 1<<5, 1<<0, 1<<1, 1<<2, 1<<3, 1<<7, 1<<8};
    /**
     * The arguments come in five pairs, and each pair's second number is a distinct power of two
     * from 2 to 32.
     */
    static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(
            100, 2,
            100, 4,
            100, 8,
            60, 16,
            60, 32
    );

    static class Threshold {
        int limit, count, mask;
        boolean enabled;
        public Threshold(int li, boolean en, int ct, int mk) {
            limit = li;
            enabled = en; count = ct; mask = mk;
        }
    }

    /**
     * Count and mask rise together: count 0 goes with mask 6, count 1 with 8 or 10, and count 2
     * with 12. Every limit is a single bit except 7 << 16, which sets bits 16 to 18 (0x70000). The
     * first two entries are built disabled.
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

    public static class ColorSlot {
        int code, colorValue;
        public ColorSlot(int c, int v) {
            code = c; colorValue = v;
        }
    }

    public static ColorSlot[] TOOL_OPTIONS = {
            new ColorSlot(16, ResourceIds.iconFlag16),
            new ColorSlot(32, ResourceIds.iconFlag32)
    };

    /**
     * Every code is a single power of two and matches the number in its icon id name. In every
     * entry here and in TOOL_OPTIONS, colorValue holds a ResourceIds icon id.
     */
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

    public static class LevelBand {
        public final int tier;
        public final int target;
        public final GameState.CellItem[] rewards;

        /**
         * The varargs array is stored as passed; final fixes the reference, not the elements.
         */
        public LevelBand(int tier, int target, GameState.CellItem... rewards) {
            this.tier = tier;
            this.target = target;
            this.rewards = rewards;
        }
    }

    /**
     * Each Item's first argument equals its position in this array, 0 through 15. Within an Item
     * the bands run from tier 1 upward with strictly rising targets. For example, item 15 has
     * targets 6, 9, 15 and 21, and its first reward grows 200, 300, 400, 500.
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
     * Lists each levelDefs index from 0 through 15 exactly once, 16 entries for 16 items, so a new
     * Item needs its index added here as well.
     */
    public static final int [] order = {
            0,1,2,3,4,5,6,15,12,13,7,8,9,10,14,11
    };

    /**
     * The first argument equals the array index, 0 through 10. 2 << 8 and 4 << 8 are 0x200 and
     * 0x400, in the same hex range as the values beside them. Entries 8 and 9 differ only in the
     * boolean just before 0xC05.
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

    /**
     * The one-argument constructor leaves width, height and count at 0 and both flags false.
     * enableFrozen returns this so that it can chain inside the array initializer.
     */
    static class Ability2 {
        int code, width,height,count;
        boolean flagLocked, flagFrozen;
        Ability2(int c) {
            code = c;
        }
        Ability2 enableFrozen() {
            flagFrozen = true;
            return this;
        }
        Ability2(int c, int f1, int f2, int f3) {
            code = c; width = f1; height = f2; count = f3;
        }
    }

    /**
     * Slot 0 is null, so code reading this array by index must skip it or null-check it. Every
     * slot from 1 on is non-null.
     */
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
    /**
     * Matches primaryCodes except that 402 is left out and 406 is added. Both hold six entries.
     */
    static final int [] secondaryCodes = {400, 401, 403, 404, 405, 406};

    /**
     * minLevel stays 0 and altValue stays -1 unless the three- or four-argument constructor sets
     * them, so -1 is the value for every entry built without one.
     */
    public static class DropEntry {
        int weight, height, minLevel, altValue = -1;
        public DropEntry(int w, int h) {
            weight = w; height = h;
        }
        public DropEntry(int w, int h, int level) {
            weight = w; height = h; minLevel = level;
        }
        public DropEntry(int w, int h, int level, int av) {
            weight = w; height = h; minLevel = level; altValue = av;
        }
    }

    /**
     * Weights are not scaled to a common total: this table sums to 105, DROP_TABLE2 to 100 and
     * DROP_TABLE3 to 110. In the alternate list the two 0x8c entries (30 and 17) merge into one
     * weight of 47, which keeps the 105 total.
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
     * Both lists share the weights 39, 29, 20 and 12, a total of 100. Only the minimum levels
     * differ, with 6 and 9 becoming 0x10 and 0x11.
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
     * The alternate list leaves out the 0x26 and 0x6E entries and totals 102 instead of 110. Its
     * minimum levels are 0x10 to 0x12 (16 to 18), where the main list uses 1 to 12.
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

    static final DropTable DROP_TABLE5 = new DropTable(
            new DropEntry(10,0x78),
            new DropEntry(10,0x7A),
            new DropEntry(10,0x79),
            new DropEntry(10,0x7B),
            new DropEntry(10,0x92)
    );

    /**
     * 140, 128 and 172 are 0x8C, 0x80 and 0xAC, the same codes written in hex in DROP_TABLE.
     */
    static final int [] commonDropCodes = {140, 128, 172};

    /**
     * The first arguments cover every value from 2 through 60 exactly once. They are written in a
     * mix of decimal and hex: 0x19 is 25, 0x2E and 0x2F are 46 and 47, and 0x3B is 59. The drop
     * tables must stay declared above this array, because static fields initialise in textual
     * order.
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
     * The fields are public and mutable, while the level arrays below share instances, so a write
     * through one array shows in every other array that holds the same block.
     */
    public static class StatBlock {
        public int amount;
        public int mediumAmount;
        public int smallAmount;
        public int step;
        int bonus;

        public StatBlock(int amount, int mediumAmount, int smallAmount, int step, int bonus) {
            this.amount = amount;
            this.mediumAmount = mediumAmount;
            this.smallAmount = smallAmount;
            this.step = step;
            this.bonus = bonus;
        }

        // copies the base block with each value shifted by the given delta
        public StatBlock(StatBlock base, int amountDelta, int mediumDelta, int smallDelta, int stepDelta, int bonusDelta) {
            this.amount = base.amount + amountDelta;
            this.mediumAmount = base.mediumAmount + mediumDelta;
            this.smallAmount = base.smallAmount + smallDelta;
            this.step = base.step + stepDelta;
            this.bonus = base.bonus + bonusDelta;
        }
    }

    public static final StatBlock defaultStats = new StatBlock(20, 5, 2, 4, 0);
    /**
     * Reads defaultStats, which must stay declared above, or it would still be null here.
     */
    public static final StatEntityType defaultEntity = new StatEntityType(180, 4608, GameData.defaultStats).setLimits(30, 80);
    static final StatBlock bonusStats = new StatBlock(15, 5, 2, 3, 100);
    static final StatBlock level0SmallStats = new StatBlock(6, 3, 1, 3, 10);
    static final StatBlock level0Stats = new StatBlock(8, 3, 1, 3, 10);
    static final StatBlock level0LargeStats = new StatBlock(13, 3, 1, 3, 10);
    static final StatBlock level1Stats = new StatBlock(10, 4, 2, 3, 15);
    static final StatBlock level1PlusStats = new StatBlock(12, 5, 3, 3, 15);
    static final StatBlock level2Stats = new StatBlock(15, 7, 4, 3, 20);
    static final StatBlock level2PlusStats = new StatBlock(17, 8, 5, 3, 20);
    static final StatBlock level3Stats = new StatBlock(24, 11, 8, 3, 30);
    static final StatBlock level3PlusStats = new StatBlock(26, 12, 8, 3, 30);
    static final StatBlock level4Stats = new StatBlock(30, 16, 11, 3, 40);
    static final StatBlock level4PlusStats = new StatBlock(33, 16, 11, 3, 40);
    /**
     * Matches level0Stats except for its bonus, which is 0 instead of 10.
     */
    static final StatBlock minStats = new StatBlock(8, 3, 1, 3, 0);
    public static final StatBlock mediumStats = new StatBlock(36, 14, 8, 3, 0);
    public static final StatBlock maxStats = new StatBlock(60, 22, 16, 5, 0);
    /**
     * Static fields initialise in textual order, and the qualified GameData.x form compiles even
     * for a later field. So every base block used here must be declared above, or it would still
     * be null and the copying constructor would throw. Example: level3Stats (24, 11, 8, 3, 30)
     * with -3, -1, -1 becomes (21, 10, 7, 3, 30), and the level1 slot becomes (9, 4, 2, 3, 15).
     */
    static final StatBlock[] reducedLevelStats = {GameData.level0Stats, new StatBlock(GameData.level1Stats, -1, 0, 0, 0, 0),
            new StatBlock(GameData.level2Stats, -2, 0, -1, 0, 0),
            new StatBlock(GameData.level3Stats, -3, -1, -1, 0, 0), new StatBlock(GameData.level4Stats, -4, -1, -1, 0, 0)};
    /**
     * Slots 0 to 2 hold the one level2Stats instance, which upperLevelStats also holds. A write to
     * a field through any of these slots changes it everywhere.
     */
    static final StatBlock[] reducedUpperLevelStats = {GameData.level2Stats, GameData.level2Stats, GameData.level2Stats,
            new StatBlock(GameData.level3Stats, -3, -1, -1, 0, 0), new StatBlock(GameData.level4Stats, -4, -1, -1, 0, 0)};
    static final StatBlock[] upperLevelStats = {GameData.level2Stats, GameData.level2Stats, GameData.level2Stats,
            GameData.level3Stats, GameData.level4Stats};
    /**
     * Slots 0 and 1 both hold level1PlusStats.
     */
    static final StatBlock[] plusLevelStats = {GameData.level1PlusStats, GameData.level1PlusStats, GameData.level2PlusStats,
            GameData.level3PlusStats, GameData.level4PlusStats};
    /**
     * level4PlusStats (33, 16, 11, 3, 40) minus 5, 2, 2 gives (28, 14, 9, 3, 40), a deeper cut
     * than the 3, 1, 1 taken from level3PlusStats.
     */
    static final StatBlock[] reducedPlusLevelStats = {GameData.level1PlusStats, GameData.level1PlusStats, GameData.level2PlusStats,
            new StatBlock(GameData.level3PlusStats, -3, -1, -1, 0, 0), new StatBlock(GameData.level4PlusStats, -5, -2, -2, 0, 0)};
    /**
     * Only amount is raised: 12+10=22, 17+15=32, 26+20=46 and 33+30=63. Slot 0 is level0LargeStats
     * unchanged.
     */
    static final StatBlock[] boostedLevelStats = {GameData.level0LargeStats, new StatBlock(GameData.level1PlusStats, 10, 0, 0, 0, 0),
            new StatBlock(GameData.level2PlusStats, 15, 0, 0, 0, 0),
            new StatBlock(GameData.level3PlusStats, 20, 0, 0, 0, 0), new StatBlock(GameData.level4PlusStats, 30, 0, 0, 0, 0)};
}
