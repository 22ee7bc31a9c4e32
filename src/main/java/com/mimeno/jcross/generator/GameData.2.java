package com.mimeno.jcross.generator;

import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.ResourceIds3;
import com.mimeno.util.Util;
import java.util.HashMap;

/**
 * Fixed tables of stats, drop tables and encounter rows. Static fields initialize in textual
 * order, so each constant that a later initializer reads must stay declared above that
 * initializer. If one is moved below, its reference is still null when read, and reading a field
 * through it, as in STAT_LORD.attack, throws NullPointerException during class loading.
 */
public abstract class GameData {
    /**
     * Three ascending values. Final only stops reassignment of the array; its elements stay
     * writable by any caller, and a write is seen by every reader.
     */
    public static final int[] timeLimits = {30, 60, 90};
    /**
     * Four ascending values with steps of 4, 4 and 8. Like timeLimits, the elements remain
     * writable.
     */
    public static final int[] PENALTY_TIMES = new int[]{20, 24, 28, 36};

    static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);

    /**
     * Not final, so the field itself can be reassigned as well as its elements.
     */
    public static SizeOption[] sizeOptions = {new SizeOption(16, ResourceIds.sizeOption16Res), new SizeOption(32, ResourceIds.sizeOption32Res)};

    /**
     * The alternate list repeats the first two entries unchanged. It differs only in the third
     * argument of the last two entries: 6 becomes 16 and 9 becomes 17.
     */
    static final DropTable shapesA = new DropTable(
            new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 6), new DropEntry(12, 166, 9)
    ).withAltEntries(
            new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
    /**
     * Single entry using the four-argument DropEntry form.
     */
    static final DropTable shapesB = new DropTable(new DropEntry(100, 172, 1, 0));
    /**
     * All five entries share the same first argument, 10, and differ only in the second.
     */
    static final DropTable shapesC = new DropTable(
            new DropEntry(10, 120), new DropEntry(10, 122),
            new DropEntry(10, 121), new DropEntry(10, 123),
            new DropEntry(10, 146));

    /**
     * Must stay above DEFAULT_SCENARIO, which passes it to the Encounter constructor. Declared
     * later, it would still be null when that initializer runs.
     */
    public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);
    /**
     * This same object is also the first element of effects.
     */
    public static final Encounter DEFAULT_SCENARIO = new Encounter(180, 4608, BASE_STATS).setSpriteSize(30, 80);

    /**
     * Each row passes hp, attack, countMax, speed and bonus in Stats constructor order. Every row
     * from STAT_SCOUT through STATS_Q has speed 3.
     */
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
    /**
     * Public, like BASE_STATS, while the other stat rows are package-private.
     */
    public static final Stats STATS_T = new Stats(60, 22, 16, 5, 0);

    /**
     * Every Stats array below holds five entries. Derived entries are computed once, at class
     * load, through the copy constructor. Here they come to (9,4,2,3,15) from STATS_J,
     * (13,7,3,3,20) from STAT_LORD, (21,10,7,3,30) from levelGiant and (26,15,10,3,40) from
     * levelMax.
     */
    static final Stats[] altSizes1 = {STATS_H, new Stats(STATS_J, -1, 0, 0, 0, 0), new Stats(STAT_LORD, -2, 0, -1, 0, 0), new Stats(levelGiant, -3, -1, -1, 0, 0), new Stats(levelMax, -4, -1, -1, 0, 0)};
    /**
     * The first three slots are the very same STAT_LORD object, not copies. A write to a field
     * through any slot shows in all three and in every other place that uses STAT_LORD. The last
     * two slots are new objects with the same values as the last two of altSizes1.
     */
    static final Stats[] ITEMS_V = {STAT_LORD, STAT_LORD, STAT_LORD, new Stats(levelGiant, -3, -1, -1, 0, 0), new Stats(levelMax, -4, -1, -1, 0, 0)};
    /**
     * Holds the base rows themselves. The last two are the unreduced forms of the last two entries
     * in ITEMS_V.
     */
    static final Stats[] altSizes3 = {STAT_LORD, STAT_LORD, STAT_LORD, levelGiant, levelMax};
    /**
     * Differs from altSizes5 only in the last two slots, which here are the base rows STATS_O and
     * STATS_Q.
     */
    static final Stats[] ITEMS_X = {STAT_KNIGHT, STAT_KNIGHT, STAT_WARDEN, STATS_O, STATS_Q};
    /**
     * The last two slots are reduced copies: STATS_O minus (3,1,1) gives (23,11,7,3,30), and
     * STATS_Q minus (5,2,2) gives (28,14,9,3,40).
     */
    static final Stats[] altSizes5 = {STAT_KNIGHT, STAT_KNIGHT, STAT_WARDEN, new Stats(STATS_O, -3, -1, -1, 0, 0), new Stats(STATS_Q, -5, -2, -2, 0, 0)};
    /**
     * Only hp is raised. The copies come to (22,5,3,3,15), (32,8,5,3,20), (46,12,8,3,30) and
     * (63,16,11,3,40). A later change to a base row does not reach these copies.
     */
    static final Stats[] ITEMS_Z = {STAT_MAGE, new Stats(STAT_KNIGHT, 10, 0, 0, 0, 0), new Stats(STAT_WARDEN, 15, 0, 0, 0, 0), new Stats(STATS_O, 20, 0, 0, 0, 0), new Stats(STATS_Q, 30, 0, 0, 0, 0)};

    static final HashMap registry = new HashMap<>();
    private static final HashMap cache = new HashMap<>();

    /**
     * Must follow every Stats row, Stats array and drop table it names, for the
     * initialization-order reason above. Several rows cite other rows' first arguments, so
     * renumbering one row means updating its partners. 222 passes 273 to setAnchor, and 273 passes
     * 274. 273 and 274 pass 222 to setKind. 337, 338 and 339 are linked the same way. 311 passes
     * 347 to setExtraCount, and 347 passes 311 to setKind. 323 and 346 are paired the same way.
     * The row built with new Stats(100, STAT_LORD.attack, 100, 1, STAT_LORD.bonus) copies
     * STAT_LORD's attack and bonus as they stand at this point, giving (100,7,100,1,20). A later
     * change to STAT_LORD does not alter that row.
     */
    static final Encounter[] effects = {
            DEFAULT_SCENARIO,
            new Encounter(199, 5632, 10, 8, 2, 6, 0).enablePeople(),
            new Encounter(198, 5120, BASE_STATS).setAltMode(143, 3).setScale(0.55F),
            new Encounter(195, 8204, 1, 1, 1, 1, 0),
            new Encounter(196, 8204, 1, 1, 1, 1, 0),
            new Encounter(197, 8204, 1, 1, 1, 1, 0),
            new Encounter(190, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addFlag(128),
            new Encounter(191, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addFlag(128),
            new Encounter(192, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addFlag(128),
            new Encounter(193, 8204, STAT_MAGE).buildLevelStats(1, ITEMS_Z).addFlag(128),
            new Encounter(275, 5633, STATS_H).addFlag(4096).setRank(3).setDrops(shapesBase).buildStats(altSizes1),
            new Encounter(214, 5634, STATS_H).addFlag(4096).setRank(3).setDrops(shapesBase).buildStats(altSizes1),
            new Encounter(222, 8198, STATS_H).setAnchor(273, 2).setAltMode(143, 5).buildStats(altSizes1).setPriority(1),
            new Encounter(273, 8198, STATS_H).setKind(222).setAnchor(274, 2).setAltMode(143, 5).buildStats(altSizes1),
            new Encounter(274, 8198, STATS_H).setKind(222).setAltMode(143, 5).buildStats(altSizes1),
            new Encounter(216, 8203, STATS_H).enablePeople().buildStats(altSizes1).setPriority(1),
            new Encounter(215, 8192, STATS_H).addSpeed(1).buildStats(altSizes1).setDelay(2).setPriority(1).setAltValue(190),
            new Encounter(217, 8193, STATS_H).enablePeople().addFlag(8).setCount(140).buildStats(altSizes1).setDelay(2).setPriority(1),
            new Encounter(218, 8194, STATS_H).setCount(125).buildStats(altSizes1).setPriority(1).setAltValue(143),
            new Encounter(219, 8195, STATS_H).setCount(140).buildStats(altSizes1).setPriority(1).setAltValue(190),
            new Encounter(220, 8196, STATS_H).enablePeople().addFlag(128).setCount(140).buildStats(altSizes1).setPriority(1),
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
            new Encounter(229, 9221, STATS_J).addSpeed(2).enablePeople().addFlag(128).addTimeLimit(3, 5, 30).setAltValue(143),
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
            new Encounter(226, 8202, STAT_LORD).addDamage(1).addFlag(256).addTimeLimit(6, 14, 15).setCount(128).buildLevelStats(3, ITEMS_V).setAltValue(190),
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
            new Encounter(240, 2049, levelGiant).addAllStats(10, 0, 5, 0).addFlag(256).setAltMode(190, 3).addTimeLimit(9, 11, 30).setCount(128),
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
            new Encounter(286, 5642, STAT_KNIGHT).setScale(0.85499996F).addFlag(4096).setRank(3).buildLevelStats(2, altSizes5).setDrops(shapesA),
            new Encounter(337, 3590, STAT_KNIGHT).buildLevelStats(2, ITEMS_X).setAnchor(338, 2).setAltMode(143, 5),
            new Encounter(338, 3590, STAT_KNIGHT).setKind(337).buildLevelStats(2, ITEMS_X).setAnchor(339, 2).setAltMode(143, 5),
            new Encounter(339, 3590, STAT_KNIGHT).setKind(337).buildLevelStats(2, ITEMS_X).setAltMode(143, 5),
            new Encounter(340, 3591, STAT_KNIGHT).addAllStats(12, 2, 2, -1).buildLevelStats(2, ITEMS_X).setDelay(5).setCount(100).setAltValue(190).setRate(0.75F),
            new Encounter(348, 3594, STAT_KNIGHT).addAllStats(3, 0, 0, 1).buildLevelStats(2, ITEMS_X).addFlag(8).enablePeople().setTiers(100, 2, 3).setAltValue(143),
            new Encounter(341, 3592, STAT_KNIGHT).addAllStats(-3, -2, -1, 3).buildLevelStats(2, altSizes5).addFlag(8).enablePeople().setAltValue(143),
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
            new Encounter(299, 10247, STAT_KNIGHT).setLevel(30).addAllStats(60, 3, 2, 1).enablePeople().addFlag(4).setOffset(287, 3).setAnchor(287, 6).setRate(0.7F),
            new Encounter(300, 7168, STAT_WARDEN).setScale(0.80999994F).enablePeople().addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(301, 7169, STAT_WARDEN).addAllStats(5, 2, 2, 0).setDelay(4).addFlag(256).addTimeLimit(16, 16, 30).setAltValue(190),
            new Encounter(302, 7170, STAT_WARDEN).addAllStats(0, 2, 0, 1).setDelay(5).enablePeople().addFlag(128).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(303, 7171, STAT_WARDEN).addAllStats(0, 1, 0, 2).addFlag(2).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(304, 7172, STAT_WARDEN).setAltMode(205, 6).addTimeLimit(16, 16, 30),
            new Encounter(305, 7174, STAT_WARDEN).addAllStats(2, 0, 2, 0).addTimeLimit(16, 16, 30).setAltValue(190),
            new Encounter(306, 7175, STAT_WARDEN).addAllStats(0, 4, 0, 0).setAltMode(190, 3).addTimeLimit(16, 16, 30),
            new Encounter(307, 7176, STAT_WARDEN).addSpeed(1).addTimeLimit(16, 16, 30).setAltValue(143),
            new Encounter(308, 7177, STAT_WARDEN).addAllStats(8, 0, 0, 2).addTimeLimit(16, 16, 25).setAltValue(143).setRate(0.8F),
            new Encounter(309, 7178, STAT_WARDEN).addAllStats(10, 2, 1, 1).setDelay(6).addTimeLimit(16, 16, 20).setAltValue(190).setRate(0.75F),
            new Encounter(310, 7173, STAT_WARDEN).setLevel(25).addAllStats(60, 2, 2, 2).addFlag(32).setOffset(304, 3).setAnchor(303, 2).setAltValue(143).setRate(0.8F),
            new Encounter(311, 10752, STAT_WARDEN).setLevel(30).addAllStats(80, 4, 3, 1).addBonus(20).addFlag(8).enablePeople().setExtraCount(347).setOffset(307, 3).setAltValue(143).setRate(0.7F),
            new Encounter(347, 3594, STAT_WARDEN).setKind(311).setLevel(0).addAllStats(40, 3, 2, 1).addBonus(140).addFlag(8).enablePeople().setAnchor(341, 3).setAltValue(143),
            new Encounter(312, 3595, STAT_KNIGHT).buildLevelStats(2, altSizes5).addTimeLimit(17, 17, 22).setAltValue(190),
            new Encounter(345, 5637, STAT_KNIGHT).addAllStats(10, 3, 0, -1).enablePeople().buildLevelStats(2, ITEMS_X).addTimeLimit(17, 18, 15).setCount(166).setRate(0.8F),
            new Encounter(343, 5635, STATS_O).addDefence(-2).addTimeLimit(17, 17, 25).setAltValue(143),
            new Encounter(344, 5636, STATS_O).addAllStats(5, 1, 0, 0).addTimeLimit(17, 17, 25).setAltValue(190),
            new Encounter(313, 7680, STATS_O).setScale(0.85499996F).addAllStats(0, 0, 0, 1).addTimeLimit(17, 17, 30),
            new Encounter(315, 7682, STATS_O).addAllStats(10, 3, 3, -1).setDelay(6).addFlag(4).setCount(172).addTimeLimit(17, 17, 25).setAltValue(190).setRate(0.75F),
            new Encounter(316, 7683, STATS_O).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(317, 7684, STATS_O).addAllStats(3, 1, 2, 0).setDelay(5).addTimeLimit(17, 17, 30).setAltValue(143),
            new Encounter(318, 7685, STATS_O).addAllStats(0, 2, 0, 0).setScale(0.85499996F).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(319, 10753, STATS_O).addAllStats(0, 1, 1, 1).addFlag(32).setCount(148).addTimeLimit(17, 17, 20),
            new Encounter(321, 7687, STATS_O).addAllStats(0, 0, -2, 0).setAltMode(205, 6).addTimeLimit(17, 17, 30),
            new Encounter(322, 7688, STATS_O).setScale(0.85499996F).addAllStats(-3, 0, -2, 0).addTimeLimit(17, 17, 30),
            new Encounter(314, 7681, STATS_O).addAllStats(20, 2, 6, 1).setDelay(10).setAltMode(0, 5).enableBoss().setRate(0.8F),
            new Encounter(320, 7686, STATS_O).setLevel(30).addAllStats(100, 4, 1, 1).addFlag(16).setAltMode(0, 5).setOffset(344, 3).setAnchor(319, 1).setRate(0.8F),
            new Encounter(323, 7689, STATS_O).setLevel(35).addAllStats(150, 3, 5, 2).addBonus(30).addFlag(64).setExtraCount(346).setOffset(321, 3).setRate(0.8F),
            new Encounter(346, 5635, STATS_O).setKind(323).setScale(1.0F).setLevel(0).addAllStats(50, 3, 2, 1).addBonus(170).setAnchor(322, 3),
            new Encounter(324, 10754, STATS_Q).setScale(0.85499996F).setDelay(5).setAnchor(336, 2).setCount(140).addTimeLimit(18, 18, 25),
            new Encounter(325, 3594, STATS_Q).addAllStats(10, 2, 0, 1).setDelay(6).addFlag(8).enablePeople().setAnchor(341, 3).setCount(140).addTimeLimit(18, 18, 22).setAltValue(143),
            new Encounter(327, 4096, STATS_Q).addAllStats(0, 1, 0, 2).addFlag(2).addTimeLimit(18, 18, 30).setAltValue(143),
            new Encounter(328, 5641, STATS_Q).addAllStats(7, 3, 3, 1).setDelay(9).addTimeLimit(18, 18, 25).setAltValue(143),
            new Encounter(329, 5640, STATS_Q).addAllStats(0, 0, 0, 1).setAltMode(205, 6).addTimeLimit(18, 18, 33),
            new Encounter(330, 4097, STATS_Q).addAllStats(0, -2, 0, 0).addFlag(16).setAltMode(0, 5).addTimeLimit(18, 18, 30),
            new Encounter(331, 4098, STATS_Q).setScale(0.85499996F).addAllStats(5, 3, 0, 1).setDelay(3).enablePeople().setCount(148).addTimeLimit(18, 18, 30),
            new Encounter(326, 4103, STATS_Q).setScale(0.85499996F).addAllStats(10, 0, -1, 1).enablePeople().setCount(100).addTimeLimit(18, 18, 25).setRate(0.8F),
            new Encounter(332, 4099, STATS_Q).addAllStats(12, -2, 2, -1).setCount(166).addTimeLimit(18, 18, 25).setAltValue(190).setRate(0.8F),
            new Encounter(333, 4100, STATS_Q).addAllStats(12, 2, 9, -1).addTimeLimit(18, 18, 20).setRate(0.75F),
            new Encounter(334, 4101, STATS_Q).setLevel(30).addAllStats(200, 3, 9, 1).setOffset(333, 2).setRate(0.75F),
            new Encounter(335, 4102, STATS_Q).setLevel(45).addAllStats(250, 6, 3, 1).addFlag(64).setAltMode(0, 7).setOffset(331, 3).setAnchor(326, 2).setRate(0.7F),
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
     * Plain mutable value holder with no range checks. Zero, negative or very large values pass
     * through unchanged. Instances are shared by reference across the tables above, so writing a
     * public field on a shared row changes it everywhere that row is used.
     */
    public static class Stats {
        public int hp;
        public int attack;
        public int countMax;
        public int speed;
        int bonus;

        /**
         * Argument order is hp, attack, countMax, speed, bonus. Every literal row in this file
         * depends on that order, so reordering these parameters would silently swap table values
         * without a compile error.
         */
        public Stats(int hp, int attack, int countMax, int speed, int bonus) {
            this.hp = hp;
            this.attack = attack;
            this.countMax = countMax;
            this.speed = speed;
            this.bonus = bonus;
        }

        /**
         * Builds a new, independent Stats by adding a delta to each field of the given row; the
         * source row is only read. For example, STAT_LORD (15,7,4,3,20) with deltas (-2,0,-1,0,0)
         * gives (13,7,3,3,20). Plain int addition is used with no clamping, so negative deltas can
         * drive a field to zero or below. A null source throws NullPointerException.
         */
        public Stats(Stats stats, int deltaHp, int deltaAttack, int deltaCount, int deltaSpeed, int deltaBonus) {
            // Each sum uses int arithmetic, so a sum past Integer.MAX_VALUE wraps to a negative
            // value instead of failing.
            hp = stats.hp + deltaHp;
            attack = stats.attack + deltaAttack;
            countMax = stats.countMax + deltaCount;
            speed = stats.speed + deltaSpeed;
            bonus = stats.bonus + deltaBonus;
        }
    }
}
