/*
 * Generates a board layout: rooms are cut into a grid of cells, linked through a room graph and
 * shortest-path corridors, then filled with an entry, exits, bosses, monsters, rewards, ladders,
 * keys and levers. generate calls generate2 and, on any exception, retries with a seed advanced by
 * a linear congruential step. generate2 runs the steps in a fixed order, because each step reads
 * what earlier ones wrote. The shared state is the cells and roomIds arrays of the target
 * BoardState (one entry per cell, indexed x + y * width), the rooms list (a room's position there
 * is the value stored in roomIds) and the graph of room indices. Four LcgRandom instances keep
 * independent sequences: random for layout, rngAux for cosmetic choices, rng for branches and
 * extras, and rand.
 */
package com.mimeno.jcross.generator;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.generator.GameData.Ability;
import com.mimeno.jcross.generator.GameData.BoardState;
import com.mimeno.jcross.generator.GameData.Cell;
import com.mimeno.jcross.generator.GameData.DungeonInfo;
import com.mimeno.jcross.generator.GameData.Encounter;
import com.mimeno.jcross.generator.GameData.EntityType;
import com.mimeno.jcross.generator.GameData.Tile;
import com.mimeno.util.Util;
import app.gfx.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Per-run state lives in the instance fields below and the step methods read and write it directly
 * instead of passing it around. generate2 rebinds board, options, params, cells and roomIds and
 * clears the room lists before it starts, so one instance can run generation after generation, one
 * at a time.
 */
@SuppressWarnings("ALL")
public class CrosswordGenerator {

    /**
     * Indexed by DungeonInfo.level in generate2, so level values 0 to 7 are valid. The six
     * constructor numbers are width, height, minBlack, maxBlack, difficulty and budget. Entries 4
     * to 7 also call configure, which turns on bounded mode with its branch lines, basement strip
     * and random swap of width and height.
     */
    public static final GenParams[] LEVEL_CONFIGS = new GenParams[8];

    static {
        // Worked example for level 0: generateRooms keeps trying until it has made at least 45
        // tries and has 16 rooms, or has 22 rooms, or has made 80 tries, whichever comes first.
        LEVEL_CONFIGS[0] = new GenParams(61, 61, 16, 22, 45, 80);
        LEVEL_CONFIGS[1] = new GenParams(71, 71, 20, 28, 55, 95);
        LEVEL_CONFIGS[2] = new GenParams(79, 79, 30, 38, 76, 130);
        LEVEL_CONFIGS[3] = new GenParams(79, 79, 40, 48, 125, 180);

        // Here configure gives 2 to 4 branch lines, a probe range of 17 for findMinorBossRoom, 2
        // to 3 basements, a crossLimit of 2 and a 14-cell strip for basements. setIterations(8000)
        // lets buildConnections try to add back as many edges as 80% of the ones it deferred.
        LEVEL_CONFIGS[4] = new GenParams(113, 35, 35, 45, 350 , 450).
                setIterations(8000).configure(2, 4, 11, 13, 17, 2, 3, 2, 14);

        LEVEL_CONFIGS[5] = new GenParams(147, 37, 48, 58, 380, 480).
                setIterations(8000).configure(3, 4, 11, 13, 17, 3, 4, 2, 18);

        LEVEL_CONFIGS[6] = new GenParams(177, 39, 60, 71, 420, 520).
                setIterations(8000).configure(3, 5, 11, 13, 17, 3, 4, 3, 18);

        // The largest configuration: 219 by 45 cells before the optional swap, 75 to 88 rooms, 4
        // to 6 branch lines and a 20-cell basement strip.
        LEVEL_CONFIGS[7] = new GenParams(219, 45, 75, 88, 450, 550).
                setIterations(8000).configure(4, 6, 11, 13, 17, 4, 5, 3, 20);
    }

    /**
     * Size and tuning values for one level configuration. The generator reads the fields directly,
     * and the builder-style methods return this so the static table can chain them.
     */
    public static class GenParams {
        /**
         * width and height are the board size in cells; generate2 may swap the two when bounded is
         * set.
         */
        public int width;
        public int height;
        /**
         * minBlack is the room count that, together with the difficulty count of tries, ends room
         * placement; generateRooms also derives the number of buildings and the room count before
         * buildings start from it.
         */
        public int minBlack;
        /**
         * maxBlack is the room count at which generateRooms stops, however many tries are left.
         */
        public int maxBlack;
        /**
         * difficulty is the least number of placement tries generateRooms makes before a count of
         * minBlack rooms can end the loop.
         */
        public int difficulty;

        // значения по умолчанию:
        public int minLen = 3;
        /**
         * An odd minLen is lowered by one in generateRooms, and each side is then randomInt(maxLen
         * - minLen + 2) plus that value, so the defaults give randomInt(10) + 2.
         */
        public int maxLen = 11;
        /**
         * corridorMax and maxAttempts bound the room area in generateRooms: a size pair is drawn
         * again until its area lies between them, which is 15 to 99 with the defaults.
         */
        public int corridorMax = 15;
        public int maxAttempts = 99;
        /**
         * buildConnections reads iterations as a share of the deferred edges in units of 1/10000,
         * so 1000 gives one tenth as many extra-edge tries as there are deferred edges.
         */
        public int iterations = 1000;
        /**
         * branchLimit is the least objective count generate2 accepts; fewer throws a critical
         * GenStuckException.
         */
        public int branchLimit = 4;
        /**
         * doorChance and heroTurns are the lower and upper bounds of the basement count drawn in
         * generateRooms; heroTurns must also be positive, together with gapCount, before generate2
         * shrinks the area to leave room for the basement strip.
         */
        public int doorChance = 2;
        public int heroTurns = 2;
        /**
         * crossLimit is compared with lockCount in addRoomFeatures before a room gets shape 17.
         */
        public int crossLimit = 3;
        /**
         * gapCount is the width of the strip beyond maxX or maxY that is kept for basements; 0
         * turns basements off.
         */
        public int gapCount;
        /**
         * budget is the most placement tries generateRooms makes.
         */
        public int budget;
        /**
         * Only configure sets bounded; the many checks on params.bounded switch on branch lines,
         * basements, anchor handling and pinned-room rules.
         */
        boolean bounded;
        /**
         * extraStart and extraSize are the lower and upper bounds for the number of branch lines
         * in generateRooms; extraC is the probe range in findMinorBossRoom.
         */
        int extraStart;
        int extraSize;
        int extraA;
        int extraB;
        int extraC;
        /**
         * Assigns every default again, then stores the six given values; bounded mode needs a
         * later configure call.
         */
        GenParams(int width, int height, int minBlack, int maxBlack, int difficulty, int budget) {
            this.minLen = 3;
            this.maxLen = 11;
            this.corridorMax = 15;
            this.maxAttempts = 99;
            this.iterations = 1000;
            this.branchLimit = 4;
            this.doorChance = 2;
            this.heroTurns = 2;
            this.crossLimit = 3;
            this.width = width;
            this.height = height;
            this.minBlack = minBlack;
            this.maxBlack = maxBlack;
            this.difficulty = difficulty;
            this.budget = budget;
        }

        /**
         * Builder-style setter used by the static table; returns this for chaining.
         */
        GenParams setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        /**
         * Stores the bounded-mode values and sets bounded to true, then returns this so the call
         * can follow setIterations in the table.
         */
        GenParams configure(int extraStart, int extraSize, int extraA, int extraB, int extraC,
                                             int doorChance, int heroTurns, int crossLimit, int gapCount)
        {
            this.extraStart = extraStart;
            this.extraSize = extraSize;
            this.extraA = extraA;
            this.bounded = true;
            this.extraB = extraB;
            this.extraC = extraC;
            this.doorChance = doorChance;
            this.heroTurns = heroTurns;
            this.crossLimit = crossLimit;
            this.gapCount = gapCount;
            return this;
        }

        /**
         * Sets iterations the same way setIterations does.
         */
        GenParams setK(int iters)
        {
            this.iterations = iters;
            return this;
        }

        /**
         * Another setter for iterations, with the same effect as setIterations.
         */
        GenParams beta(int v) {
            iterations = v;
            return this;
        }
    }

    /**
     * Undirected graph over room indices, stored as one TreeSet of Integer per node. TreeSet keeps
     * neighbours in ascending order, so loops over them run the same way for the same seed.
     */
    private static class Graph
    {
        public ArrayList adjacency;
        public ArrayList graph;  // adjacency.get(nodeId) = TreeSet соседей

        /**
         * Creates nodeCount empty neighbour sets; node ids must stay below nodeCount because the
         * sets are looked up by list index.
         */
        Graph(int nodeCount)
        {
            this.adjacency = new ArrayList(nodeCount);
            for (int i = 0; i < nodeCount; i++)
                adjacency.add(new TreeSet());
        }

        /**
         * Empties every neighbour set but keeps the node count, so buildConnections can refill the
         * same graph.
         */
        void clear2() {
            for (int i = 0; i < adjacency.size(); i++) {
                ((TreeSet)adjacency.get(i)).clear();
            }
        }

        // добавить ребро from ↔ to в обе стороны
        void addEdge(int from, int to)
        {
            ((TreeSet)adjacency.get(from)).add(Integer.valueOf(to));
            ((TreeSet)adjacency.get(to)).add(Integer.valueOf(from));
        }

        // проверить наличие ребра
        boolean hasEdge(int from, int to)
        {
            // True when either direction is recorded.
            return ((TreeSet)adjacency.get(from)).contains(Integer.valueOf(to))
                    || ((TreeSet)adjacency.get(to)).contains(Integer.valueOf(from));
        }

        // удалить ребро: текущий элемент через итератор, обратную связь — из сета узла from
        void removeEdge(Iterator node, int from, int to)
        {
            // Precondition: node is iterating the neighbour set of to and has just returned from.
            // Its remove drops that entry without breaking the running iteration; the matching
            // entry is then removed from the set of from.
            node.remove();
            if (from == to)  // самопетля — второй записи нет
                return;
            ((TreeSet)adjacency.get(from)).remove(Integer.valueOf(to));
        }
    }

    /**
     * Fixed description of one room shape, looked up as roomKinds[room.shape]. Other methods read
     * the flags: blocked skips rooms in applySpawnRules, endsRoom keeps generic rules away in
     * spawnFromRule, locked makes rooms reserved, hidden and guarded keep rooms out of
     * decorateRooms and placeItems, blocking feeds isBlocked, and noMonsters, exclusive and
     * monsterType steer placeRoomFeatures.
     */
    private static class TileSpec
    {
        boolean blocked;
        boolean endsRoom;
        boolean locked;
        boolean hidden;
        boolean guarded;
        boolean blocking;
        /**
         * Weighted table that assignCellType draws from with pickWeighted and rngAux; it stays
         * null when setCounts is not called, and assignCellType checks for that before using it.
         */
        Util.WeightedPairs counts;
        int id;
        int col;
        /** Tier preset for rooms of this shape (0 = rolled) */
        int colHint;
        boolean walled;
        boolean noMonsters;
        boolean exclusive;
        int monsterType;
        int variant;
        boolean required;
        boolean unique;
        boolean nearWall;
        boolean inCenter;
        Util.WeightedPairs weights;
        int kind;
        int minCount;
        int maxCount;

        /**
         * id must equal the spec's position in roomKinds; the static block below checks this when
         * the class loads.
         */
        TileSpec(int id, @SuppressWarnings("SameParameterValue") int col, @SuppressWarnings("SameParameterValue") int colHint) {
            this.id = id;
            this.col = col;
            this.colHint = colHint;
        }

        /**
         * Chainable flag setters for the static table; each one sets one flag and returns this.
         */
        TileSpec lock()
        {
            this.locked = true;
            return this;
        }

        TileSpec hide()
        {
            this.hidden = true;
            return this;
        }

        TileSpec makeWall()
        {
            this.blocking = true;
            return this;
        }

        TileSpec block()
        {
            this.blocked = true;
            return this;
        }

        TileSpec fix()
        {
            this.endsRoom = true;
            return this;
        }

        TileSpec markGuarded()
        {
            this.guarded = true;
            return this;
        }

        /**
         * Builds the weighted table that assignCellType uses for cells next to rooms of this
         * shape.
         */
        TileSpec setCounts(int... values)
        {
            this.counts = new Util.WeightedPairs(values);
            return this;
        }

        TileSpec noMonsters() {
            noMonsters = true;
            return this;
        }

        TileSpec exclusive() {
            exclusive = true;
            return this;
        }

        /**
         * Sets guarded, the same flag that markGuarded sets.
         */
        TileSpec markH() {
            this.guarded = true;
            return this;
        }

        TileSpec setNearWall() { this.nearWall = true; return this; }

        TileSpec setInCenter() { this.inCenter = true; return this; }

        TileSpec setHidden() { this.hidden = true; return this; }

        TileSpec setRequired() { this.required = true; return this; }

        TileSpec setUnique() { this.unique = true; return this; }

        TileSpec setBlocking() { this.blocking = true; return this; }

        TileSpec withWeights(int ... values) { this.weights = new Util.WeightedPairs(values); return this; }
    }

    /**
     * Indexed by room shape, and each entry's position matches its id. A nonzero colHint gives
     * assignRoomKinds a preset tier: a shape-5 room that has no tier yet gets tier 7.
     */
    private static final TileSpec[] roomKinds = new TileSpec[] {
            new TileSpec( 0,   0,   0).
                    setCounts(10, 2, 10, 4, 5, 5, 5, 11, 10, 6, 10, 7, 20, 1, 9, 10, 9, 8, 6, 9),
            new TileSpec( 1, 222,   0).markGuarded().block().makeWall(),
            new TileSpec( 2,   0,   0).setCounts(100, 2),
            new TileSpec( 3, 220,   0).setCounts(100, 4),
            new TileSpec( 4, 217,   0).setCounts(40, 3, 30, 4, 20, 9, 5, 5, 5, 11),
            new TileSpec( 5, 221,   7).setCounts(100, 1),
            new TileSpec( 6, 224,   7).setCounts(26, 2, 37, 5, 37, 11),
            new TileSpec( 7, 219,   0).setCounts(50, 6, 25, 10, 15, 1, 5, 5, 5, 11),
            new TileSpec( 8, 218,   0).setCounts(40, 7, 20, 8, 30, 1, 5, 5, 5, 11),
            new TileSpec( 9,   0,   0).setCounts(60, 7, 30, 1, 5, 5, 5, 11),
            new TileSpec(10,   0,   0).setCounts(60, 7, 30, 1, 5, 5, 5, 11),
            new TileSpec(11, 226,   9).makeWall().setCounts(33, 1, 33, 8, 34, 9),
            new TileSpec(12, 285,   7).lock().makeWall().setCounts(26, 2, 37, 5, 37, 11),
            new TileSpec(13,   0,  11).block().lock().hide().makeWall().setCounts(100, 8),
            new TileSpec(14,   0,   3).fix().lock().makeWall().setCounts(40, 7, 30, 1, 30, 8),
            new TileSpec(15, 288,   0),
            new TileSpec(16, 289,   0),
            new TileSpec(17, 337,   4).markGuarded().fix(),
            new TileSpec(18,   0,   0).setCounts(25, 14, 25, 15, 5, 5, 5, 11, 9, 10, 9, 8, 6, 9),
            new TileSpec(19,   0,   0).setCounts(25, 13, 25, 15, 5, 5, 5, 11, 9, 10, 6, 9),
            new TileSpec(20,   0,   0).lock().hide().fix(),
            new TileSpec(21,   0,   0).lock(),
            new TileSpec(22, 312,   0).fix(),
    };

    /**
     * Composite rule: the 80 is the share that picks nothing, so with one option of cost 20, pick
     * returns null for 80 draws in 100 and the shape-11 rule for the rest. Each sub-rule gives the
     * shape index, the needed board level (countA), a size range and how many rooms may take that
     * shape (limit).
     */
    private static final PlacementRule simpleGroup = new PlacementRule(80, new PlacementRule[] {
            new PlacementRule(20, 11).withSizeRange(5, 45).withCountA(7).withLimit(1)});

    /**
     * Weights total 132 + 8 + 7 × 10 = 210, so pick returns null for draws 0 to 131 and one of the
     * eight shapes for the rest. The shape-6 option carries a parent: after giving a room shape 6,
     * assignRoomSpecs upgrades it to shape 12 on a roll below 12, if level 4 is reached and no
     * room has shape 12 yet.
     */
    private static final PlacementRule mainGroup = new PlacementRule(132, new PlacementRule[] {
            new PlacementRule(8, 1).withLimit(3).withCountA(1),
            new PlacementRule(10, 4).withSizeRange(5, 45).withCountA(1).withLimit(3),
            new PlacementRule(10, 5).withSizeRange(5, 45).withCountA(1).withLimit(2),
            new PlacementRule(10, 6).withSizeRange(5, 45).withCountA(1).withLimit(2)
                    .withParent(new PlacementRule(12, 12).withCountA(4).withLimit(1)),
            new PlacementRule(10, 7).withSizeRange(5, 45).withCountA(1).withLimit(3),
            new PlacementRule(10, 8).withSizeRange(7, 0).withCountA(1).withLimit(3),
            new PlacementRule(10, 9).withSizeRange(5, 45).withCountA(1).withLimit(3),
            new PlacementRule(10, 10).withSizeRange(5, 45).withCountA(1).withLimit(3)});

    /**
     * Weights total 175 + 45 = 220. The shape-21 option sets no countA, so it passes at any board
     * level.
     */
    private static final PlacementRule deepGroup = new PlacementRule(175, new PlacementRule[] {
            new PlacementRule(10, 15).withSizeRange(5, 40).withCountA(16).withLimit(2),
            new PlacementRule(10, 16).withSizeRange(5, 40).withCountA(16).withLimit(2),
            new PlacementRule(8, 20).withSizeRange(5, 40).withCountA(16).withLimit(1),
            new PlacementRule(10, 21).withSizeRange(5, 20).withLimit(3),
            new PlacementRule(7, 22).withSizeRange(5, 40).withCountA(17).withLimit(1)});

    /**
     * Weights total 80 + 50 = 130. None of these options sets countA, so only the size range and
     * the limit of 2 restrict them.
     */
    private static final PlacementRule lightGroup = new PlacementRule(80, new PlacementRule[] {
            new PlacementRule(10, 4).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 7).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 8).withSizeRange(7, 0).withLimit(2),
            new PlacementRule(10, 9).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 10).withSizeRange(5, 45).withLimit(2)});

    /**
     * Spawn rules that applySpawnRules tries on every eligible room. The five-argument form
     * targets one room shape (index) with a count (id) and weighted object types. The (id,
     * grouped, values) form leaves index 0, which applies to any shape whose spec lacks endsRoom,
     * minus the shapes listed by withValues. require makes the count exact, markOnce clusters
     * placements around one random point, force routes placement through placementFor, lock turns
     * off strictFit, and withCounts or withCountA set the progress needed.
     */
    private static final PlacementRule[] mainRules = new PlacementRule[] {
            new PlacementRule(true, 4, 3, false, 30, 0, 70, 5).require().markOnce(),
            new PlacementRule(true, 5, 5, false, 30, 0, 35, 8, 35, 9).require().markOnce(),
            new PlacementRule(true, 6, 5, false, 30, 0, 35, 8, 35, 9).require().markOnce(),
            new PlacementRule(true, 12, 5, false, 30, 0, 35, 8, 35, 9).require().markOnce(),
            new PlacementRule(true, 9, 5, false, 30, 0, 70, 16).require().markOnce(),
            new PlacementRule(true, 10, 5, false, 30, 0, 70, 16).require().markOnce(),
            new PlacementRule(true, 14, 5, false, 30, 0, 70, 16).require().markOnce(),
            new PlacementRule(true, 8, 5, false, 30, 0, 35, 17, 35, 14).require().markOnce(),
            new PlacementRule(1, false, new int[] {40, 0, 40, 17, 40, 16}).require().withValues(4, 2, 6, 12),
            new PlacementRule(1, false, new int[] {40, 0, 20, 8, 20, 9, 20, 14, 20, 5}).require().withValues(6, 12),
            new PlacementRule(true, 11, 5, false, 20, 0, 80, 2).markOnce(),
            new PlacementRule(1, true, new int[] {65, 0, 35, 2}).markOnce().withValues(11),
            new PlacementRule(1, true, new int[] {91, 0, 9, 7}).withCounts(3, 15).markOnce().withLevel(1),
            new PlacementRule(1, true, new int[] {904, 0, 96, 34}).withCounts(9, 17).markOnce().withValues(2, 3, 4, 7),
            new PlacementRule(true, 5, 6, false, 30, 0, 70, 25).markOnce(),
            new PlacementRule(1, false, new int[] {83, 0, 17, 25}).withValues(5, 6, 12, 7, 2, 3),
            new PlacementRule(true, 6, 6, false, 30, 0, 70, 31).markOnce(),
            new PlacementRule(true, 12, 5, false, 30, 0, 70, 36).markOnce(),
            new PlacementRule(1, false, new int[] {83, 0, 17, 31}).withValues(5, 6, 12, 7, 8, 9, 10, 3, 11),
            new PlacementRule(true, 5, 4, false, 30, 0, 70, 22).markOnce().withLevel(1),
            new PlacementRule(true, 4, 3, false, 30, 0, 70, 6).markOnce().withLevel(1),
            new PlacementRule(1, false, new int[] {60, 0, 20, 6, 20, 22}).markOnce().withLevel(2).withValues(4, 5, 6, 12),
            new PlacementRule(true, 4, 8, false, 30, 0, 70, 19).markOnce(),
            new PlacementRule(true, 7, 7, false, 30, 0, 50, 23, 25, 24).markOnce(),
            new PlacementRule(true, 3, 3, false, 60, 0, 40, 24).markOnce(),
            new PlacementRule(true, 9, 11, false, 30, 0, 40, 12, 40, 13, 40, 20).markOnce(),
            new PlacementRule(true, 14, 13, false, 30, 0, 40, 12, 40, 13, 40, 20).markOnce().force(),
            new PlacementRule(true, 8, 8, false, 30, 0, 70, 18).markOnce(),
            new PlacementRule(1, false, new int[] {40, 0, 40, 18, 40, 19}).withValues(8, 4, 5, 6, 12, 11),
            new PlacementRule(1, false, new int[] {80, 0, 20, 10}).withValues(4, 6, 12)
                    .withAlternate(10, true, new PlacementRule(2, false, new int[] {40, 0, 60, 11})),
            new PlacementRule(1, false, new int[] {80, 0, 20, 11}),
            new PlacementRule(1, false, new int[] {82, 0, 10, 23, 8, 24}).withValues(5, 6, 12),
            new PlacementRule(2, false, new int[] {80, 0, 10, 8}),
            new PlacementRule(2, false, new int[] {60, 0, 20, 3, 20, 4, 20, 26}),
            new PlacementRule(true, 14, 2, false, 60, 0, 20, 3, 20, 4, 20, 26),
            new PlacementRule(2, false, new int[] {60, 0, 20, 12, 20, 13, 20, 20}).withValues(7),
            new PlacementRule(true, 10, 10, true, 10, 0, 40, 12, 40, 13, 40, 20).markOnce().force().lock(),
            new PlacementRule(true, 9, 2, true, 75, 0, 25, 59).markOnce().force().withCountA(4),
            new PlacementRule(true, 10, 2, true, 75, 0, 25, 59).markOnce().force().withCountA(4)};

    /**
     * Used instead of mainRules when options.extended is set and the room is not dead. Here countA
     * values of 16 to 18 hold many rules back until board.progress reaches them.
     */
    private static final PlacementRule[] deepRules = new PlacementRule[] {
            new PlacementRule(true, 17, 5, false, 30, 0, 35, 8, 35, 9).require().markOnce(),
            new PlacementRule(true, 22, 4, false, 85, 0, 15, 8, 5, 9, 7, 46, 7, 47).require().markOnce(),
            new PlacementRule(1, false, new int[] {85, 0, 15, 8, 5, 9, 7, 46, 7, 47}).require(),
            new PlacementRule(true, 17, 1, true, 60, 0, 40, 2).markOnce(),
            new PlacementRule(1, true, new int[] {70, 0, 30, 2}).markOnce(),
            new PlacementRule(1, true, new int[] {80, 0, 20, 49}).markOnce(),
            new PlacementRule(1, true, new int[] {80, 0, 20, 50}).markOnce().withCountA(16),
            new PlacementRule(1, true, new int[] {88, 0, 12, 51}).markOnce().withCountA(17),
            new PlacementRule(true, 22, 7, true, 10, 0, 35, 49, 30, 50, 25, 51).markOnce(),
            new PlacementRule(1, true, new int[] {84, 0, 16, 45}).markOnce().withCountA(16).withValues(15, 16),
            new PlacementRule(1, true, new int[] {960, 0, 40, 54}).markOnce().withCountA(17).withValues(15, 16),
            new PlacementRule(1, true, new int[] {990, 0, 10, 54}).markOnce().withCountA(18).withValues(15, 16),
            new PlacementRule(1, true, new int[] {92, 0, 8, 42}).markOnce().withCountA(16).withValues(15, 16),
            new PlacementRule(true, 16, 1, true, 100, 42).markOnce().withCountA(16),
            new PlacementRule(true, 16, 6, false, 30, 0, 70, 41).markOnce(),
            new PlacementRule(1, false, new int[] {86, 0, 14, 41}).withValues(15, 16),
            new PlacementRule(true, 15, 6, false, 30, 0, 70, 43).markOnce(),
            new PlacementRule(1, false, new int[] {86, 0, 14, 43}).withValues(15, 16),
            new PlacementRule(1, true, new int[] {95, 0, 5, 44}),
            new PlacementRule(1, true, new int[] {86, 0, 14, 44}).withCountA(16),
            new PlacementRule(true, 20, 3, true, 5, 0, 95, 44).markOnce().withCountA(16),
            new PlacementRule(true, 17, 2, false, 30, 0, 70, 6).markOnce().withLevel(1),
            new PlacementRule(1, false, new int[] {66, 0, 22, 48, 12, 22}).markOnce().withLevel(2),
            new PlacementRule(1, false, new int[] {82, 0, 18, 58}).withCountA(16),
            new PlacementRule(true, 20, 7, true, 5, 0, 95, 58).markOnce(),
            new PlacementRule(1, false, new int[] {70, 0, 20, 57}),
            new PlacementRule(true, 17, 4, false, 30, 0, 45, 8, 25, 46).markOnce(),
            new PlacementRule(true, 22, 4, false, 20, 0, 45, 46, 30, 47).markOnce(),
            new PlacementRule(1, false, new int[] {70, 0, 5, 8, 10, 46, 10, 47})};

    static {
        // Class loading fails if a table entry is out of place, since every lookup uses room.shape
        // as the array index.
        for (int i = 0; i < roomKinds.length; i++) {
            TileSpec rp = roomKinds[i];
            if (rp.id != i) throw new IllegalStateException("rpurpose wrong id: "+rp.id);
        }
    }

    /**
     * Room adjacency. buildConnections rewrites it as a spanning tree plus some extra edges,
     * connectAllRooms carves a corridor for each edge, and placeLadders, placeLevers,
     * placeLastDoor and placeBossRoom walk a room's neighbours through it.
     */
    private Graph graph;
    public int startX;
    public int startY;
    public int exitX;
    public int exitY;
    public int roomTotal;
    public int doorTotal;
    public boolean done;
    private ArrayList pending;
    private int stepCount;
    private int failCount;
    private int roomLimit;
    private GenParams params;
    /**
     * Target board; generate2 points cells and roomIds at its arrays, so every write below lands
     * on the board directly.
     */
    private GameData.BoardState board;
    /**
     * Per-level options taken from board.info in generate2; many branches below read its flags.
     */
    private GameData.DungeonInfo options;
    private int cellCount;
    /**
     * One Cell per board position, indexed x + y * width; generate2 refills it with new Cell
     * objects at the start of each run.
     */
    private GameData.Cell[] cells;
    private int width;
    private int height;
    private int areaX;
    private int areaY;
    private int areaSize;
    /**
     * Room index per cell, or -1 for cells outside every room; createRoom, fillRoomIds and
     * splitRoom keep it in step with rooms.
     */
    private short[] roomIds;
    private int placed;
    private Room startRoom;
    private Room exitRoom;
    /**
     * Room picked by placeExit. placeEndpoints puts the boss in it under outerEntry, and
     * placeItems spreads abilities away from its centre.
     */
    private Room bossRoom;
    /**
     * Bounded-mode cell that generate2 turns into a kind-3 cell carrying object 53; the end room
     * is then searched for one step from it.
     */
    private Util.Point anchor;
    private boolean keyPlaced;
    private boolean lockPlaced;
    private GameData.Area firstArea;
    private GameData.Area secondArea;
    private boolean rebuild;
    /**
     * Room behind the puzzle door set by placeLastDoor. placeRoomRewards tries it first, and
     * queueWord refuses it.
     */
    private Room lastRoom;
    final int margin;
    /**
     * Main random sequence; most layout and placement choices draw from it, so the order of those
     * draws decides the result for a given seed.
     */
    private Util.LcgRandom random;
    private Util.LcgRandom rand;
    /**
     * Every room in creation order. A room's position in this list is the value its cells hold in
     * roomIds, and createRoom and splitRoom append rooms at the end so that positions stay valid.
     */
    private ArrayList rooms;
    /**
     * Rooms queued by queueWord, with no duplicates; placeRoomRewards visits them in order before
     * it falls back to random rooms.
     */
    private ArrayList candidates;
    private static final PlacementRule[] PATTERNS = mainRules;
    public int extraRooms;
    public int pieceCount;
    public int doorCount;
    public int maxPieces;
    public int bonusCount;
    public int doorPieces;
    public boolean finished;
    /**
     * Encounters that populate keeps for this level (nonzero weight, level in range); pickEntry
     * draws from them.
     */
    private ArrayList encounters;
 // weighted encounter choices
    private int encounterWeightSum;
    private int specialDoorCap;
    private int attemptCount;
    private int areaWidth;
    private int areaHeight;
 // room index per cell, -1 = none
    private Room entryRoom;
    private Util.Point exitPos;
    /**
     * horizontalLayout and mirrored orient the entry and exit searches: together they choose the
     * edge each one starts from and the direction it steps in.
     */
    private boolean horizontalLayout;
    private boolean mirrored;
    private GameData.Tile entryMarker;
    /**
     * When set, placeEndpoints also places encounter 417 with placeBoss, unless it has already
     * returned after placing an exit boss.
     */
    private boolean needsGate;
    private static final PlacementRule PATTERN_TINY;
    private static final PlacementRule PATTERN_EASY;
    private static final PlacementRule PATTERN_HARD;
    private static final PlacementRule PATTERN_ALT;
    private static final PlacementRule[] PATTERNS_EXTRA = deepRules;
  /**
   * Cap on tiered monsters for the level, computed in populate from tierPercent; 0 means no cap.
   */
  private int attempts;
  /**
   * Tiered monsters placed so far, counted in placeRoomFeatures and compared with attempts.
   */
  private int maxRoomCount;
    /**
     * When set, several steps skip their log lines.
     */
    public boolean quiet;
    /**
     * leverCount and hintCount also serve as link ids: each new lever or ladder takes the
     * incremented count as the id its two tiles share.
     */
    public int leverCount, hintCount, lockCount;
  private int area;

    private Room endRoom;
    /**
     * List built by populate and then used as encounters.
     */
    private ArrayList chosenKinds;

    /**
     * startPiece and endPiece are marker tiles kept off the board until the end of generate2,
     * which adds each one only if its cell is reachable.
     */
    private GameData.Tile startPiece;
    /**
     * Number of rooms that the connection graph covers; placeBasements treats rooms at or past
     * this index as basements.
     */
    private int cellCount2;
    /**
     * Secondary sequence for facing and cosmetic choices, seeded from random in generate2, so
     * drawing from it leaves random's sequence unchanged.
     */
    private Util.LcgRandom rngAux;
    /**
     * Number of puzzle doors placed by placeLastDoor in the current run.
     */
    public int blackCount;
    private int levelIndex;
    private int regionWidth;
    private int regionHeight;
    private Util.Point anchorPoint;
    private boolean stateFlag;
    private boolean modeFlag;
    private boolean optionFlag;

    final int defaultLevel;

    /**
     * Upper limit on the abilities placeItems picks for one board.
     */
    static final int MAX_ENCOUNTERS = 4;

    private static final TileSpec[] roomTypeDefs = roomKinds;

    private static final PlacementRule[] rules;

    /**
     * Boss-room doors placed by placeBossRoom in this run.
     */
    public int bossRoomsPlaced;
    /**
     * Total set in generateRooms: buildings plus basements plus unsealed shape-17 rooms.
     */
    public int blackRoomsPlaced;
    /**
     * Unsealed shape-17 rooms made by generateRooms; the basement count cannot exceed this plus
     * the building count.
     */
    public int lockedDoors;
    /**
     * When set, generateRooms and placeBossRoom skip their log lines.
     */
    public boolean disable;
    private int level;
    /**
     * maxX and maxY bound where generateRooms places ordinary rooms and where branch lines run;
     * basements go past one of them.
     */
    private int maxX;
    private int maxY;
    private int numCells;
    private Room bossFloor;
    /**
     * Point where the red branch line stops, recorded by generateRooms.
     */
    private Util.Point redLine;
    /**
     * In generateRooms, true makes branch lines vertical columns spaced along x and puts the
     * basement strip past maxX; false turns both by a quarter.
     */
    private boolean symX;
    private boolean symY;
    private Tile bossGateTile;
    private Tile bossGateLeadsTo;

    /**
     * First room given a boss door by placeBossRoom; later ones go to the one-argument splitRoom
     * call instead.
     */
    private Room lastRoomGen;
    final int WIDTH_BETA;

    /**
     * Sequence for branch lines, room sizes, abilities and boss-room choices.
     */
    private Util.LcgRandom rng;
    private static final PlacementRule PATTERN_MEDIUM;
    private int seed;
    private boolean horizontal;
    private GameData.Tile endPiece;

    private static final TileSpec[] ROOM_KINDS = roomKinds;
    private ArrayList entries;

    private static final PlacementRule PATTERN_ALT_LIVE;
    public int bossCount;
    public int blackCount2;
    private GameData.Level levelInfo;
    private GameData.Area[] areas;
    private int roomCount;
    private int depth;
    private Util.Point startPoint;
    private boolean initialized;
    private boolean completed;
    private Room currentRoom;

    /**
     * Separate generators, so draws from one never shift the sequence of another.
     */
    public CrosswordGenerator() {
        margin = 3;
        random = new Util.LcgRandom();
        rand = new Util.LcgRandom();
        rngAux = new Util.LcgRandom();
        rng = new Util.LcgRandom();
        // The lists are created once here and cleared by generate2, so the same instance can
        // generate repeatedly.
        rooms = new ArrayList<>();
        candidates = new ArrayList<>();
    }

    private boolean isWordComplete(int ps) {
        // True for a room cell whose room is isFixed or has shape 13 or 11. The -1 check comes
        // before rooms.get, so cells outside rooms never index the list. markSpecialCells uses
        // this to mark wall corners next to such rooms.
        return cells[ps].isInRoom() && roomIds[ps] != (short) -1 && ((Room) rooms.get(roomIds[ps])).isBlocked();
    }

    /*
     * walks up to 8 cells in the given direction and returns the first large enough room reached,
     * turning aside at most 'remaining' times
     */
    private Room findWordSlotAhead(int x, int y, int dx, int dy, int remaining) {
        // Moves one cell per step in direction dx, dy for at most 8 steps, through cells of kind 1
        // or 3 only. The first room cell met ends the search: its room is returned unless it is
        // reserved or smaller than 25 cells. When the cell ahead is not passable, the walk may
        // turn to either side, with remaining counting how many turns are left for the recursive
        // calls.
        Room r;
        for (int i = 0; i < 8; i++) {
            x += dx;
            y += dy;
            // Keeping x and y off the outer ring keeps the neighbour lookups below (ps ± 1, ps ±
            // width) inside the array.
            if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1)
                break;
            int ps = x + y * width;
            /* can be only 1 or 3 */
            if (!Util.isOneOf2(cells[ps].kind, 1, 3))
                break;
            if (roomIds[ps] != (short) -1) {
                Room room = (Room) rooms.get(roomIds[ps]);
                if (isReserved(room))
                    break;
                // Area test: a 4 by 6 room (24 cells) stops the search, a 5 by 5 room (25 cells)
                // is returned.
                if ((((Room) rooms.get(roomIds[ps])).width * ((Room) rooms.get(roomIds[ps])).height) < 5 * 5)
                    break;
                r = (Room) rooms.get(roomIds[ps]);
                return r;
            }
            if (!Util.isOneOf2(cells[ps + dy * width + dx].kind, 1, 3)) {
                if (remaining <= 0)
                    break;
                // A perpendicular offset: moving horizontally (dy 0) gives ly 1, so c1 and c2 are
                // the cells below and above the current one.
                int lx = 0;
                int ly = 0;
                if (dx == 0)
                    lx++;
                if (dy == 0)
                    ly++;
                GameData.Cell c1 = cells[ps + ly * width + lx];
                GameData.Cell c2 = cells[ps - ly * width - lx];
                // Walls on both sides mean a dead end, so no turn is tried.
                if (c1.kind == 2 && c2.kind == 2)
                    break;
                boolean c1d = c1.isPassable();
                boolean c2d = c2.isPassable();
                if (!c1d && !c2d)
                    break;
                // Unit vector across the current direction; c1's side is the positive one and c2's
                // side the negative one, matching the two recursive calls.
                lx = dx == 0 ? 1 : 0;
                ly = lx == 0 ? 1 : 0;
                if (c1d) {
                    r = findWordSlotAhead(x, y, lx, ly, remaining - 1);
                    if (r != null)
                        return r;
                }
                if (c2d) {
                    r = findWordSlotAhead(x, y, -lx, -ly, remaining - 1);
                    if (r != null)
                        return r;
                }
                // Both turns failed and the cell ahead is blocked, so the walk cannot go on
                // straight either.
                break;
            }
        }
        return null;
    }

    private void queueWord(Room room) {
        // Shape-11 rooms are never queued. Queuing the same room twice, or lastRoom, throws, so
        // callers have to queue each room at most once.
        if (room.shape == 11)
            return;
        if (room == lastRoom || candidates.contains(room))
            throw new RuntimeException("wlr already added");
        candidates.add(room);
    }

    private void markBlockedSpan(Room room, int dx, int dy) {
        // Bounds of a strip two cells deep along the side given by dx or dy. Along that side the
        // strip skips three cells at each end: for dx = -1 it covers columns x to x+1 and rows y+3
        // to y+height-4.
        int ux1 = room.x + (dx == -1 ? 0 : (dx == 1 ? (room.width - 2) : 3));
        int ux2 = room.x + (dx == -1 ? 2 : (dx == 1 ? (room.width) : (room.width - 3)));
        int uy1 = room.y + (dy == -1 ? 0 : (dy == 1 ? (room.height - 2) : 3));
        int uy2 = room.y + (dy == -1 ? 2 : (dy == 1 ? (room.height) : room.height - 3));
        // The line just outside the chosen side is checked over the same span; one solid cell
        // there leaves the room unchanged.
        if (dx == 0) {
            int uy = dy == -1 ? room.y - 1 : room.y + room.height;
            for (int ux = ux1; ux < ux2; ux++)
                if (cells[uy * width + ux].isSolid())
                    return;
        } else {
            int ux = dx == -1 ? room.x - 1 : room.x + room.width;
            for (int uy = uy1; uy < uy2; uy++)
                if (cells[uy * width + ux].isSolid())
                    return;
        }
        // Every cell in the strip gets state (4, 1).
        for (int y = uy1; y < uy2; y++)
            for (int x = ux1; x < ux2; x++)
                cells[x + y * width].setState((byte) 4, (byte) 1);
    }

    /*
     * counts a room border cell and, where no other door is close, turns an open cell into a door
     */
    private void tryPlaceCell(Room room, int x, int y, boolean alt, boolean linkedOnly) {
        // The counters are updated as follows: room.ready counts each border cell that is an
        // opening (open, already a door, or kind 1 with sub 2, 11 or 8), room.stage counts doors,
        // and doorCount and spawnCount hold the x and y of the last door. isReady later needs
        // exactly one opening, and that opening a door.
        int ps = x + y * width;
        GameData.Cell c = cells[ps];
        if (c.isOpen()) {
            // With linkedOnly, the cell counts only if an orthogonal neighbour is a linked cell of
            // this room. alt becomes true when that neighbour is left or right, which switches the
            // two-away spacing test to the horizontal axis.
            if (linkedOnly) {
                alt = false;
                if (cells[ps - 1].isRoomLinked() && roomIds[ps - 1] == room.cost)
                    alt = true;
                else if (cells[ps + 1].isRoomLinked() && roomIds[ps + 1] == room.cost)
                    alt = true;
                if (!alt) {
                    if (cells[ps - width].isRoomLinked() && roomIds[ps - width] == room.cost)
                        /* do nothing */;
                    else if (cells[ps + width].isRoomLinked() && roomIds[ps + width] == room.cost)
                        /* do nothing */;
                    else
                        return;
                }
            }
            room.ready++;
            // A door needs no kind-3 cell among the four orthogonal neighbours. Unless
            // options.relaxed is set, it also needs none two cells away along the alt axis and
            // none on the four diagonals. The x < 2 and y < 2 guards keep ps - 2 and ps - 2 *
            // width inside the board.
            if (cells[ps - 1].kind != 3 && cells[ps + 1].kind != 3
                    && cells[ps - width].kind != 3 && cells[ps + width].kind != 3
                    && (options.relaxed || (alt
                            ? (x < 2 || cells[ps - 2].kind != 3) && (x >= width - 2 || cells[ps + 2].kind != 3)
                            : (y < 2 || cells[ps - 2 * width].kind != 3) && (y >= height - 2 || cells[ps + 2 * width].kind != 3))
                            && cells[ps - 1 - width].kind != 3 && cells[ps + 1 - width].kind != 3
                            && cells[ps - 1 + width].kind != 3 && cells[ps + 1 + width].kind != 3)) {
                room.stage++;
                room.doorCount = x;
                room.spawnCount = y;
                c.markAs((byte) 3);
                // Doors of locked rooms get no extra tile.
                if (!room.isLocked) {
                    boolean special = options.relaxed && isSpecialCell(x, y);
                    // Relaxed mode: a door not on a special cell gets sub 3 and event 28 with a 10
                    // in 100 chance and goes no further.
                    if (options.relaxed && !special) {
                        if (random.nextInt(100) < 10) {
                            c.sub = 3;
                            board.emit(28, x, y, false);
                        }
                        return;
                    }
                    // Draw 0–24 gives sub 1 and event 27 (25 in 100); draw 25–39 gives event 28
                    // without relaxed mode (15 more). Special cells in relaxed mode can only take
                    // the first branch.
                    int roll = random.nextInt(100);
                    if (roll < 25) {
                        c.sub = 1;
                        board.emit(27, x, y, false);
                    } else if (!options.relaxed && roll < 40) {
                        board.emit(28, x, y, false);
                    }
                }
            } else if (!options.relaxed)
                c.sub |= 0x10;
        }
        else if (c.kind == 3) {
            // An existing door counts as both an opening and a door, and becomes the recorded door
            // position.
            room.ready++;
            room.stage++;
            room.doorCount = x;
            room.spawnCount = y;
        } else if (c.kind == 1 && (c.sub == 2
                || c.sub == 11
                || c.sub == 8))
            room.ready++;
    }

    private void clearCrossMarks(int x, int y, int x1, int y1) {
        // When the cell at offset y1 vertically or x1 horizontally is solid, the cell and its two
        // neighbours on the opposite sides are reset to state (1, 0).
        if(cells[x+width*(y+y1)].isSolid() || cells[x+width*y+x1].isSolid()) {
            cells[x+width*y].setState((byte) 1, (byte) 0);
            cells[x+width*y-x1].setState((byte) 1, (byte) 0);
            cells[x+width*(y-y1)].setState((byte) 1, (byte) 0);
        }
    }

    private void markFreeCell(Room room, int x, int y, boolean flag) {
        // Only a cell of this room that passes canPlaceAt (trusting the room id, counting occupied
        // neighbours) and isOpenCell becomes kind 7; other cells are left alone.
        int cell = width * y + x;
        if (roomIds[cell] == room.id && canPlaceAt(x, y, true, true) && isOpenCell(x, y, null, false)) {
            cells[cell].setKind((byte) 7);
        }
    }

    private void placeSpecials(boolean additional) {
        // additional selects the second min/max pair and object type 55, otherwise the first pair
        // and type 15. A max of 0 or less, or a drawn target of 0 or less, places nothing.
        int k = additional ? options.special2Min : options.specialMin;
        int e = additional ? options.special2Max : options.specialMax;
        if (e <= 0) return;
        int target = random.nextIntInRange(k, e);
        if (target <= 0) return;
        int count = 0;
        int kind = additional ? 55 : 15;
        // Draws twice as many random rooms as there are rooms, e.g. 20 draws for 10 rooms, and
        // stops early once the target is reached.
        int attempts = rooms.size() * 2;
        for (int i = 0; i < attempts; i++) {
            int ridx = random.nextInt(rooms.size());
            Room a = (Room) rooms.get(ridx);
            if (a.isLocked
                    || a.isSpecial
                    || a.isCorridor
                    || Util.isOneOf2(a.shape, 13, 14)) {
                continue;
            }
            if (placeObject(a, kind, 0, false, true, true, null, false, false) != null) {
                // Setting isCorridor on success keeps the same room from taking a second object.
                a.isCorridor = true;
                count++;
                if (count >= target) return;
            }
        }
    }

    private void placeEndpoints(GameState.ChapterEntry entry) throws Exceptions.GenStuckException {
        // Places the level boss, an exit boss or a gate boss, together with their companions and
        // minions. A boss that finds no space throws a critical GenStuckException, so generate
        // retries with another seed.
        int bossKind = options.bossKind;
        int exitPenalty = 113;
        if (bossKind != 0) {
            Room room;
            GameData.Creature boss;
            // Under outerEntry the boss goes into bossRoom chosen by placeExit; otherwise
            // placeBoss picks a room away from the entry, and the room is looked up from the boss
            // cell.
            if (params.outerEntry && (room = bossRoom) != null) {
                boss = placeItem(room, bossKind);
                if (boss == null) throw new Exceptions.GenStuckException(true, "no space for boss");
                room.isShop = true;
                boss.behavior = 1101;
            } else {
                boss = placeBoss(bossKind);
                room = (Room) rooms.get(roomIds[boss.pos.y * width + boss.pos.x]);
            }
            int penalty;
            // Penalty is 0 once the scoring records the boss or level as cleared, and 113 or 142
            // otherwise; a penalty of 0 also keeps the companion out below.
            if (options.mirrorWalls) {
                penalty = GameState.Scoring.isBossCleared(board.levelId, true) ? 0 : 113;
            } else {
                penalty = GameState.Scoring.isLevelCleared(board.levelId) ? 0 : 142;
            }

            applyRoomFlags(boss, true, penalty, entry);

            GameData.Encounter encounter = boss.getEncounter();
            GameState.ChapterEntry chapter = GameState.Scoring.getChapter(25);
            // On the level of chapter 25, while that chapter is active, a second creature 413
            // joins the boss and the room gets tier 10 instead of the companion logic.
            if (board.levelId == chapter.levelId && chapter.isActive()) {
                GameData.Creature second = placeItem(room, 413);
                if (second == null) throw new Exceptions.GenStuckException(true, "no space for boss2");
                applyRoomFlags(second, false, 0, null);
                room.tier = 10;
            } else {
                int companion = encounter.companionKind;
                if (companion != 0 && penalty != 0) {
                    placeItem(room, companion);
                } else if (encounter.id == 267 && room.tier != 8 && !room.isVisited
                        && !Util.isOneOf2(room.shape, 3, 2)
                        && !Util.isOneOf3(room.type, 4, 5, 13)) {
                    room.tier = 13;
                }
            }

            placeRequiredItems(encounter, room);
        }

        int exitBossKind = options.exitBossKind;
        // An exit boss ends the method once placed, so no gate is added after it; with no exitRoom
        // the method goes on to the gate check.
        if (exitBossKind != 0) {
            Room room = exitRoom;
            if (room != null) {
                GameData.Creature boss = placeItem(room, exitBossKind);
                if (boss == null) throw new Exceptions.GenStuckException(true, "no space for boss");
                if (exitPos != null) boss.behavior = 1100;
                room.isShop = true;
                // Here the penalty applies only under mirrorWalls while the boss is not yet
                // cleared; otherwise it is 0.
                int penalty = !options.mirrorWalls || GameState.Scoring.isBossCleared(board.levelId, false) ? 0 : exitPenalty;
                applyRoomFlags(boss, false, penalty, null);
                placeRequiredItems(boss.getEncounter(), room);
                return;
            }
        }

        if (needsGate) {
            GameData.Creature gate = placeBoss(417);
            Room room = (Room) rooms.get(roomIds[gate.pos.y * width + gate.pos.x]);
            placeRequiredItems(gate.getEncounter(), room);
        }
    }

    private void fillRoomWalls(Room a) {
        // Room types 0, 4, 5, 10, 11, 12 and 13 are rectangles, so only the four lines just
        // outside them need a check; top and bottom use the vertical spacing test and the sides
        // the horizontal one.
        if (Util.isOneOf7(a.type, 0, 4, 5, 10, 11, 12, 13)) {
            // walls along the room's border
            int a_y = a.y - 1;
            int a_endRoom = a.y + a.height;
            for (int x = a.x; x < a.x + a.width; x++) {
                tryPlaceCell(a, x, a_y, false, false);
                tryPlaceCell(a, x, a_endRoom, false, false);
            }

            int a_x = a.x - 1;
            int a_endWall = a.x + a.width;
            for (int y = a.y; y < a.y + a.height; y++) {
                tryPlaceCell(a, a_x, y, true, false);
                tryPlaceCell(a, a_endWall, y, true, false);
            }
            return;
        }

        // every cell of the room and its border, kept off the board's edge
        int a_endY = Math.min(a.y + a.height, height - 2);
        int a_endX = Math.min(a.x + a.width, width - 2);

        for (int y = Math.max(a.y - 1, 1); y <= a_endY; y++) {
            for (int x = Math.max(a.x - 1, 1); x <= a_endX; x++) {
                tryPlaceCell(a, x, y, false, true);
            }
        }
    }

    private void applyShape(Room r, int kind) {
        // Stamps a pattern without splitting the room in two.
        splitRoom(r, kind, 0, false);
    }

    private void applyShapeAt(Room r, int kind, int b) {
        // Stamps pattern kind and stores b as the room shape.
        splitRoom(r, kind, b, false);
    }

    // Stamps the room's type pattern; with su set the room is split in two along a middle wall.
    private void splitRoom(Room v, int kind, int b, boolean su) {
        // Kinds 10 to 14 and 4 and 5 match none of the pattern branches, so for them only type and
        // shape change. Kinds 6 to 9 use the clone ac, so callers must pass su true for them.
        int rd;
        Room ac;

        v.type = kind;
        v.shape = b;
        if (su) {
            // The clone takes the next list index so roomIds stays in step with rooms; both halves
            // are marked visited.
            ac = new Room(v.x, v.y, v.width, v.height, rooms.size());
            rooms.add(ac);
            ac.isVisited = true;
            v.isVisited = true;

            ac.type = kind;
            ac.shape = b;
            ac.isDead = v.isDead;
        } else ac = null;

        // Kind 1 turns the four corner cells of the room into walls (kind 2).
        if (kind == 1) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    cells[(v.y + i * (v.height - 1)) * width + v.x + j * (v.width - 1)].setKind((byte) 2);
                }
            }
        } else if (kind == 19) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {
                        for (int m = 0; m < 2; m++) {
                            rd = (v.y + k + i * (v.height - 2)) * width + v.x + m + j * (v.width - 2);
                            if (k == i || m == j) {
                                if (k == i && m == j) {
                                    cells[rd].setKind((byte) 0);
                                    roomIds[rd] = -1;
                                } else {
                                    cells[rd].setKind((byte) 2);
                                }
                            }
                        }
                    }
                }
            }
        } else if (kind == 2) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {
                        for (int m = 0; m < 2; m++) {
                            rd = (v.y + k + i * (v.height - 2)) * width + v.x + m + j * (v.width - 2);
                            cells[rd].setKind((byte) 0);
                            roomIds[rd] = -1;
                        }
                    }
                }
            }
        } else if (kind == 3) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 2; k++) {
                        rd = (v.y + j) * width + v.x + k + i * (v.width - 2);

                        cells[rd].setKind((byte) 0);
                        roomIds[rd] = -1;
                    }
                }
            }
        } else if (Util.isOneOf4(kind, 6, 8, 7, 9)) {
            if (options.mirrorWalls && Util.isOneOf2(kind, 8, 9))
                v.center = new Util.Point(v.x + v.width / 2, v.y + v.height / 2);

            int mirrorBit = options.mirrorWalls ? 4 : options.poisonWalls ? 3 : 0;
            int poisonBit = options.poisonWalls ? 11 : 2;

            // Example, width 11: wt = 5, wall columns 4 to 6. The left half keeps width 4 (columns
            // 0–3); the clone gets width 11 − 5 − 2 = 4 and moves 7 to the right (columns 7–10).
            // Kind 8 leaves the middle row of the wall as a kind-1 gap.
            if (Util.isOneOf2(kind, 6, 8)) {
                // vertical wall down the middle
                int wt = v.width / 2;
                int pl = v.y;
                int pb = v.y + v.height / 2;
                while (pl < v.y + v.height) {
                    for (int x = v.x + wt - 1; x < v.x + wt + 2; x++) {
                        if (kind == 8 && pl == pb) {
                            cells[pl * width + x].setKindAndStyle((byte) 1, (byte) poisonBit);
                        } else {
                            cells[pl * width + x].setKindAndStyle((byte) 4, (byte) mirrorBit);
                        }
                    }
                    pl++;
                }
                int z = ac.width;
                v.width = wt - 1;
                ac.width = z - wt - 2;
                ac.x += z - ac.width;
            } else {
                // horizontal wall across the middle
                int wt = v.height / 2;
                int pl = v.x + v.width / 2;
                for (int y = v.y + wt - 1; y < v.y + wt + 2; y++) {
                    for (int x = v.x; x < v.x + v.width; x++) {
                        if (kind == 9 && x == pl) {
                            cells[y * width + x].setKindAndStyle((byte) 1, (byte) poisonBit);
                        } else {
                            cells[y * width + x].setKindAndStyle((byte) 4, (byte) mirrorBit);
                        }
                    }
                }
                int z = ac.height;
                v.height = wt - 1;
                ac.height = z - wt - 2;
                ac.y += z - ac.height;
            }
        } else if (kind >= 15 && kind <= 18) {
            // cut away one even-sized corner quarter
            int wt = v.width / 2;
            int pl = v.height / 2;
            if ((wt & 1) == 1) {
                wt++;
            }
            if ((pl & 1) == 1) {
                pl++;
            }
            int pb = kind == 16 || kind == 18 ? v.width - wt : 0;
            int mb = kind == 17 || kind == 18 ? v.height - pl : 0;
            int row = 0;
            while (row < pl) {
                int col = 0;
                while (col < wt) {
                    rd = (v.y + mb + row) * width + v.x + pb + col;
                    cells[rd].setKind((byte) 0);
                    roomIds[rd] = -1;
                    col++;
                }
                row++;
            }
        }

        // The clone's roomIds are written after both halves were resized, so only its own
        // rectangle changes hands.
        if (ac != null) fillRoomIds(ac);
    }

    // Picks an encounter at random, weighted by each encounter's weight.
    private GameData.Encounter pickEntry() {
        // Example: weights 5, 3, 2 summing to 10 and a draw of 6; 6 is not below 5, so the draw
        // drops to 1, which is below 3, and the second encounter is returned. encounterWeightSum
        // has to equal the sum of encounters' weights.
        int a = random.nextInt(encounterWeightSum);
        for (int i = 0; i < encounters.size(); i++) {
            GameData.Encounter item = (GameData.Encounter) encounters.get(i);
            int weight = item.weight;
            if (a < weight) return item;
            a -= weight;
        }
        return null;
    }

    /**
     * Gives room a kind-5 exit cell in its top or right wall, trying up to 16 random positions; no
     * fitting wall throws a critical GenStuckException.
     */
    private void carveExit(Room a) throws Exceptions.GenStuckException {
        boolean side = false;
        int i;
        int x = 0, y = 0;
        for (i = 15; i >= 0; i--) {
            side = random.nextInt(2) == 0;
            // Offsets from 1 to side length − 2 keep x−1 and x+1 (or y−1 and y+1) inside the
            // room's span, so the three-cell checks stay on the room.
            int xc = random.nextInt((side ? a.width : a.height) - 2) + 1;

            int x0 = a.x;
            int y0 = a.y;
            if (side) {
                // wall above the room
                x = x0 + xc;
                y = y0 - 1;
                // Needs three wall cells side by side, three walkable room cells behind them with
                // no object, and either the board edge or three empty (kind 0) cells beyond the
                // wall.
                if (cells[y * width + x].kind == 2
                        && cells[y * width + x - 1].kind == 2
                        && cells[y * width + x + 1].kind == 2
                        && cells[y0 * width + x].isWalkable()
                        && cells[y0 * width + x - 1].isWalkable()
                        && cells[y0 * width + x + 1].isWalkable()
                        && board.objects[y0 * width + x] == null
                        && board.objects[y0 * width + x - 1] == null
                        && board.objects[y0 * width + x + 1] == null) {
                    // wall on the board's edge
                    if (y == 0) break;
                    int above = y0 - 2;
                    if (cells[above * width + x].kind == 0
                            && cells[above * width + x - 1].kind == 0
                            && cells[above * width + x + 1].kind == 0) {
                        break;
                    }
                }
            } else {
                // wall right of the room
                x = x0 + a.width;
                y = y0 + xc;
                if (cells[y * width + x].kind == 2
                        && cells[(y - 1) * width + x].kind == 2
                        && cells[(y + 1) * width + x].kind == 2
                        && cells[y * width + x - 1].isWalkable()
                        && cells[(y - 1) * width + x - 1].isWalkable()
                        && cells[(y + 1) * width + x - 1].isWalkable()
                        && board.objects[y * width + x - 1] == null
                        && board.objects[(y - 1) * width + x - 1] == null
                        && board.objects[(y + 1) * width + x - 1] == null) {
                    // wall on the board's edge
                    if (x == width - 1) break;
                    if (cells[y * width + x + 1].kind == 0
                            && cells[(y - 1) * width + x + 1].kind == 0
                            && cells[(y + 1) * width + x + 1].kind == 0) {
                        break;
                    }
                }
            }
        }

        // Counts as failure unless a break came while i was still 0 or more. i ends at -1 when
        // all 16 tries fail.
        if (i < 0) throw new Exceptions.GenStuckException(true, "no place for exit");

        a.isExit = true;

        int z = y * width + x;
        // The exit cell becomes kind 5 with style 3; its two neighbours along the wall get style
        // 12, with step 1 for a top wall and width for a right wall.
        cells[z].setKindAndStyle((byte) 5, (byte) 3);
        int step = side ? 1 : width;
        cells[z - step].setKindAndStyle((byte) 2, (byte) 12);
        cells[z + step].setKindAndStyle((byte) 2, (byte) 12);
    }

    private void placeEntry() throws Exceptions.GenStuckException {
        // Two modes. Under outerEntry the entry comes through the board edge into a room and gets
        // a marker tile next to it; otherwise a door is cut into the top or right wall of a small
        // random room. Either way the chosen room becomes entryRoom and is locked, and failure
        // throws a critical GenStuckException.
        int entryX = 0, entryY = 0;

        if (params.outerEntry) {
            // entry comes in from the board's edge; tries each of the three sides in turn
            int cr = random.nextInt(3);
            search:
            for (int attempt = 0; attempt < 3; attempt++) {
                int dx = -1;
                int dy;
                if (cr == 0) {
                    if (mirrored) dx = 1;
                    dy = 0;
                } else if (cr == 1) {
                    dx = 0;
                    dy = 1;
                } else {
                    dx = 0;
                    dy = cr == 2 ? -1 : 0;
                }

                // The directions are worked out for a horizontal layout, and swapping dx and dy
                // turns them for a vertical one.
                boolean layout = horizontalLayout;
                if (!layout) {
                    int tmp = dy;
                    dy = dx;
                    dx = tmp;
                }

                int startX;
                int startY;
                if (cr == 0) {
                    if (!mirrored) {
                        if (!layout) {
                            startY = areaHeight - 1;
                            startX = 0;
                        } else {
                            startX = areaWidth - 1;
                            startY = 0;
                        }
                    } else {
                        startX = 0;
                        startY = 0;
                    }
                } else {
                    if (!mirrored) {
                        int shift = params.entrySpan + 6;
                        if (!layout) {
                            startY = areaHeight - shift;
                            startX = 0;
                        } else {
                            startX = areaWidth - shift;
                            startY = 0;
                        }
                    } else {
                        startX = 0;
                        startY = 0;
                    }
                    if (cr == 2) {
                        if (layout) startY = areaHeight - 1;
                        else startX = areaWidth - 1;
                    }
                }

                // A third of the edge for side 0 and half of it for the other sides, handed to
                // canPlaceEntry.
                int span = (dx != 0 ? areaWidth : areaHeight) / (cr == 0 ? 3 : 2);
                Util.Point pp = new Util.Point();

                // Sixty random positions per side; the +3 keeps them away from the corners of the
                // area.
                for (int idx = 0; idx < 60; idx++) {
                    int t;
                    if (cr == 0) {
                        t = random.nextInt((horizontalLayout ? areaHeight : areaWidth) - 6);
                    } else {
                        t = random.nextInt(params.entrySpan);
                    }
                    t += 3;
                    pp.x = startX;
                    pp.y = startY;
                    if (dx == 0) pp.x = t + startX;
                    else pp.y = t + startY;

                    if (!canPlaceEntry(pp, dx, dy, span)) continue;

                    entryX = pp.x;
                    entryY = pp.y;
                    int doorY = entryY + dy;
                    // The door cell is one step inward from the edge cell; isValidDoorway checks
                    // the three-wide wall and floor around it.
                    int z = width * doorY + entryX + dx;
                    if (!isValidDoorway(entryY * width + entryX, z, dx)) continue;

                    Room a = (Room) rooms.get(roomIds[z]);
                    // Size limit relaxes with the try count: at most 25 cells for tries 0–14, at
                    // most 35 for tries 15–24, any size from try 25 on. Dead rooms, shape-17 rooms
                    // and visited rooms are skipped.
                    if (!a.isDead
                            && a.shape != 17
                            && !a.isVisited
                            && (idx < 15
                                    ? a.width * a.height <= 25
                                    : idx >= 25 || a.width * a.height <= 35)) {
                        entryRoom = a;

                        GameData.Tile e = board.entry;
                        int doorX = entryX + dx;
                        e.pos.x = doorX;
                        e.pos.y = doorY;
                        e.setDirection(dx, dy);

                        // The marker sits beside the door, one cell up for a horizontal entry and
                        // one cell right for a vertical one, and is turned to match.
                        GameData.Tile marker =
                                new GameData.Tile((GameData.EntityType) GameData.entityTypes.get(52));
                        entryMarker = marker;
                        Util.Point mp = marker.pos;
                        mp.x = doorX;
                        mp.y = doorY;
                        if (dx != 0) mp.y = doorY - 1;
                        else mp.x = doorX + 1;
                        marker.vertical = dy == 0;
                        break search;
                    }
                }

                cr++;
                cr %= 3;
            }
        } else {
            // entry is a door in the top or right wall of a small room
            for (int idx = 0; idx < 60; idx++) {
                int r = random.nextInt(rooms.size());
                Room a = (Room) rooms.get(r);

                // The same size limits as above, applied to a random room.
                if (a.isVisited
                        || !(idx < 15
                                ? a.width * a.height <= 25
                                : idx >= 25 || a.width * a.height <= 35)) continue;

                int i;
                // Up to 16 door positions per room: three wall cells in a row, a walkable room
                // cell behind the middle one, and beyond the wall empty or wall cells unless the
                // wall lies on the board edge.
                for (i = 15; i >= 0; i--) {
                    boolean side = random.nextInt(2) == 0;
                    int t = random.nextInt((side ? a.width : a.height) - 2) + 1;
                    int x0 = a.x;
                    int y0 = a.y;
                    if (side) {
                        entryX = x0 + t;
                        entryY = y0 - 1;
                        if (cells[entryY * width + entryX].kind != 2
                                || cells[entryY * width + entryX - 1].kind != 2
                                || cells[entryY * width + entryX + 1].kind != 2
                                || !cells[y0 * width + entryX].isWalkable()) continue;
                        if (entryY != 0) {
                            int above = y0 - 2;
                            if (!Util.isOneOf2(cells[above * width + entryX].kind, 0, 2)
                                    || !Util.isOneOf2(cells[above * width + entryX - 1].kind, 0, 2)
                                    || !Util.isOneOf2(cells[above * width + entryX + 1].kind, 0, 2)) continue;
                        }
                        GameData.Tile e = board.entry;
                        e.pos.x = entryX;
                        e.pos.y = y0;
                        e.vertical = false;
                    } else {
                        entryX = x0 + a.width;
                        entryY = y0 + t;

                        if (cells[entryY * width + entryX].kind != 2
                                || cells[(entryY - 1) * width + entryX].kind != 2
                                || cells[(entryY + 1) * width + entryX].kind != 2
                                || !cells[entryY * width + entryX - 1].isWalkable()) continue;

                        if (entryX != width - 1
                                && (!Util.isOneOf2(cells[entryY * width + entryX + 1].kind, 0, 2)
                                        || !Util.isOneOf2(cells[(entryY - 1) * width + entryX + 1].kind, 0, 2)
                                        || !Util.isOneOf2(cells[(entryY + 1) * width + entryX + 1].kind, 0, 2))) continue;

                        GameData.Tile e = board.entry;
                        e.pos.x = entryX - 1;
                        e.pos.y = entryY;
                        e.vertical = true;
                    }
                    break;
                }
                if (i <= 0) continue;
                entryRoom = a;
                break;
            }
        }

        Room q = entryRoom;
        if (q == null) throw new Exceptions.GenStuckException(true, "no space for entry");

        // Locking makes the entry room count as reserved for the later steps.
        q.isLocked = true;

        cells[entryY * width + entryX].setKindAndStyle((byte) 5, params.outerEntry ? (byte) 1 : (byte) 0);
    }

    private void placeRoomRewards() {
        // Builds the list of reward object types, places them room by room, then fills some chests
        // with the level's rewards. In advanced mode the list holds one chestType per reward, then
        // bonus type 55, extra type 15 and more chests; otherwise it holds a count of chestType
        // objects between chestMin and chestMax.
        Integer chestType = 21;
        ArrayList builder = null;
        int coinCount;
        if (options.advanced) {
            builder = new ArrayList();
            if (options.rewards != null) {
                int len = options.rewards.length;
                for (int i = 0; i < len; i++) {
                    builder.add(chestType);
                }
            }
            if (options.bonusMax > 0) {
                int gemCount = random.nextRange(options.bonusMin, options.bonusMax);
                for (int i = 0; i < gemCount; i++) {
                    builder.add(Integer.valueOf(55));
                }
            }
            if (options.extraMax > 0) {
                int appleCount = random.nextRange(options.extraMin, options.extraMax);
                for (int i = 0; i < appleCount; i++) {
                    builder.add(Integer.valueOf(15));
                }
            }
            if (options.chestMax > 0) {
                int chestCount = random.nextRange(options.chestMin, options.chestMax);
                for (int i = 0; i < chestCount; i++) {
                    builder.add(chestType);
                }
            }
            coinCount = builder.size();
        } else if (options.chestMax > 0) {
            coinCount = random.nextRange(options.chestMin, options.chestMax);
        } else {
            coinCount = 0;
        }
        if (coinCount <= 0) {// no rewards
            return;
        }
        ArrayList coins = new ArrayList();
        int roomCount = rooms.size();
        // Example, 12 rooms: up to 180 attempts; during the first 120, random rooms also have to
        // pass isReachable(true). extIdx moves on only after a successful placement, so the list
        // is placed in order and the reward chests come first.
        int roomCount4 = roomCount * 15;
        int maxCount = roomCount * 30 / 3;
        int roomIndex = 0;
        int extIdx = 0;
        int ri = -1;
        for (int attempt = 0; attempt < roomCount4; attempt++) {
            Room room = null;
            // the first attempt goes to the last room, if there is one
            if (attempt != 0 || (room = lastRoom) == null) {
                if (roomIndex < candidates.size()) {
                    room = (Room) candidates.get(roomIndex);
                    roomIndex++;
                } else {
                    int ind = random.nextInt(rooms.size());
                    room = (Room) rooms.get(ind);
                    if (room.excluded || room.hasReward || room.hasBonus || Util.isEither(room.type, 13, 14)
                            || attempt < maxCount && !room.isReachable(true)) continue;
                }
            }
            int objType;
            if (builder == null) {
                objType = 21;
            } else {
                objType = (Integer) builder.get(extIdx);
            }
            GameData.Tile t = placeObject(room,
                    objType,
                    0, false, true, true, null, false, false);
            if (t == null) continue;
            if (objType == 21) {
                coins.add(t);
                room.hasReward = true;
                // ri = 0 marks the chest in lastRoom, which is then the first entry of coins.
                if (attempt == 0 && room == lastRoom) {
                    ri = 0;
                }
            } else {
                room.hasBonus = true;
            }
            extIdx++;
            if (extIdx >= coinCount) break;
        }
        if (options.rewards != null) {
            for (int attempt = 0; attempt < options.rewards.length; attempt++) {
                if (coins.isEmpty()) {
                    break;
                }
                GameData.Reward reward = options.rewards[attempt];
                // Each reward is rolled against its chance, and a winning reward goes first to the
                // lastRoom chest, then to random chests; removing a filled chest keeps it from
                // getting two rewards.
                if (reward.chance >= 100 || random.nextInt(100) < reward.chance) {
                    // the last room's chest is taken first, the rest at random
                    if (ri == -1) {
                        ri = random.nextInt(coins.size());
                    }
                    GameData.Tile tile = (GameData.Tile) coins.get(ri);
                    tile.setContent(reward.id);
                    coins.remove(ri);
                    ri = -1;
                }
            }
        }
        Iterator iter = coins.iterator();
        while (iter.hasNext()) {
            GameData.Tile tile = (GameData.Tile) iter.next();
            // Chests whose variant is 37 become entity type 37 with variant 0.
            if (tile.type.id == 21 && tile.variant == 37) {
                tile.type = (GameData.EntityType) GameData.entityTypes.get(37);
                tile.variant = 0;
            }
        }
    }

    private boolean tryLadder(Room srcRoom, Room dstRoom, Util.Point point, boolean skipFinish)
            throws Exceptions.GenStuckException {
        // closeExit holds when the level is finished and no ladder exists yet. It puts the ladder
        // top in srcRoom and later carves an exit there. Otherwise the top goes to dstRoom when
        // skipFinish is set or on a 70 in 100 roll, and findSpot must find room for the bottom end
        // in the other room first.
        boolean closeExit = finished && hintCount == 0;
        boolean b = !closeExit && (skipFinish || (random.nextInt(100) < 70));
        Room ladderRoom = b ? dstRoom : srcRoom;
        Room ladderRoom2 = b ? srcRoom : dstRoom;
        GameData.Placement p = findSpot(ladderRoom2);
        if (p == null) {
            return false;
        }
        // A top in dstRoom becomes type 39 on a 25 in 100 roll and type 38 otherwise.
        int ladderType = b && random.nextInt(100) < 25 ? 39 : 38;
        GameData.Tile top = placeObject(
                ladderRoom,
                ladderType, 0, false, true, true, null, false, false);
        if (top == null) {
            return false;
        }
        GameData.Tile bot = board.addTile(40, p.x, p.y, p.flipped);
        top.flipped = p.flipped;
        hintCount++;
        // both ends of the ladder share one link id
        top.linkId = bot.linkId = hintCount;
        // With a door point the two rooms are cut apart. A different recorded door of srcRoom
        // makes findDoorway erase the corridor between them and clears the area around both doors.
        // Both door cells then become walls with their tiles removed, so only the ladder joins the
        // rooms.
        if (point != null) {
            int srcCellIdx = point.y * width + point.x;
            int dstCellIdx = srcRoom.doorY * width + srcRoom.doorX;
            if (cells[srcCellIdx].type != 3) {
                throw new RuntimeException("invalid last door");
            }
            if (dstCellIdx != srcCellIdx) {
                findDoorway(srcRoom.doorX, srcRoom.doorY, dstRoom.index,
                        false, new Util.Point(), true);
                clearRegion(Math.min(srcRoom.doorX, point.x) - 1, Math.min(srcRoom.doorY, point.y) - 1,
                        Math.max(srcRoom.doorX, point.x) + 1, Math.max(srcRoom.doorY, point.y) + 1);
            }

            cells[srcCellIdx].set((byte) 2, (byte) 0);
            GameData.Tile stl = board.tiles[srcCellIdx];
            if (stl != null) {
                board.removeTile(stl);
            }
            if (dstCellIdx != srcCellIdx) {
                cells[dstCellIdx].set((byte) 2, (byte) 0);
                stl = board.tiles[dstCellIdx];
                if (stl != null) {
                    board.removeTile(stl);
                }
            }
            // Zero coordinates mean srcRoom has no recorded door any more.
            srcRoom.doorY = 0;
            srcRoom.doorX = 0;
        }
        srcRoom.hasLadder = true;
        dstRoom.ladderTarget = true;
        queueWord(srcRoom);
        if (closeExit) {
            carveExit(srcRoom);
        }
        return true;
    }

    private void placeLadders() throws Exceptions.GenStuckException {
        // Runs only from chapter 4 and with a positive maxLadders. For each eligible room it takes
        // the first neighbour that is not already a ladder target, not excluded, not of type 13 or
        // 14, not in zone 10, has a doorway and accepts a ladder, then stops once maxLadders is
        // reached.
        hintCount = 0;
        if (board.chapter < 4 ||
                params.maxLadders <= 0) {
            return;
        }
        Util.Point doorPoint = new Util.Point();
        outer:
        for (Object roomObj : rooms) {
            Room srcRoom = (Room) roomObj;
            if (srcRoom.gated || srcRoom.sealed || srcRoom.zone == 10 || !srcRoom.canGate(true)) {
                continue;
            }
            Iterator iterator = ((TreeSet) graph.adjacency.get(srcRoom.index)).iterator();
            int neighborIndex;
            Room dstRoom;
            // The loop goes on while the current neighbour fails a test; running out of neighbours
            // moves on to the next room.
            do {
                if (!iterator.hasNext()) continue outer;
                neighborIndex = (Integer) iterator.next();
                dstRoom = (Room) rooms.get(neighborIndex);
            } while (dstRoom.ladderTarget || dstRoom.excluded || Util.isEither(dstRoom.type, 13, 14)
                    || dstRoom.zone == 10
                    || !findDoorway(srcRoom.doorX, srcRoom.doorY, neighborIndex, false, doorPoint, false)
                    || !tryLadder(srcRoom, dstRoom, doorPoint, false));
            if (hintCount >= params.maxLadders) {
                break;
            }
        }
        if (!quiet && hintCount > 0) {
            Logger.log("ladders: " + hintCount);
        }
        // A finished level that got no ladder throws a non-critical GenStuckException, which
        // generate logs before it retries.
        if (finished && hintCount == 0) {
            throw new Exceptions.GenStuckException(false, "no ladder for gate (ok expected)");
        }
    }

    private void placeBasements() throws Exceptions.GenStuckException {
        // Rooms at index cellCount2 and beyond are basements. Each basement with hasLadder tries
        // up to 40 random surface rooms (underground or type 17) as the other end. Fewer ladders
        // than basements throws a critical GenStuckException.
        hintCount = 0;
        int cntBasements = rooms.size() - cellCount2;
        if (cntBasements <= 0) {
            return;
        }
        ArrayList sources = new ArrayList();
        int _cnt = cellCount2;
        for (int i = 0; i < _cnt; i++) {
            Room room = (Room) rooms.get(i);
            if (room.underground || room.type == 17) {
                sources.add(room);
            }
        }

        _cnt = cntBasements;
        for (int i = 0; i < _cnt; i++) {
            Room room = (Room) rooms.get(cellCount2 + i);
            if (room.hasLadder) {
                int _cntTry = 40;
                for (int j = 0; j < _cntTry; j++) {
                    Room target = (Room) sources.get(random.nextInt(sources.size()));
                    if (target.ladderTarget ||
                            target.excluded ||
                            Util.isEither(target.type, 13, 14)) continue;
                    if (tryLadder(room, target, null, true)) {
                        break;
                    }
                }
            }
        }
        if (hintCount < cntBasements) {
            throw new Exceptions.GenStuckException(true, "isolated basements");
        }
    }

    private void placeKeys() {
        // For each key, a carrier among the creatures and a lockable door in another room are
        // looked for. No carrier ends the loop early, and the log compares placed keys with
        // keyCount.
        if (options.keyCount <= 0) {
            return;
        }
        int keys = 0;
        int placed = 0;
        while (keys < options.keyCount) {
            // look for a monster to carry the key
            GameData.Creature keeper = null;
            // Up to 250 draws: the carrier must be a kind-2 creature that is not the player, not
            // unique or scripted and holds no item. During the first 150 draws it must also have a
            // nonzero tier, and a nonzero variant must be listed in keyVariants.
            for (int j = 0; j < 250; j++) {
                int n = random.nextInt(board.creatures.size());
                GameData.Creature creature = (GameData.Creature) board.creatures.get(n);
                if (creature == board.player) {
                    continue;
                }
                if (creature.kind != 2 ||
                        creature.def().unique ||
                        creature.hasItem() ||
                        creature.def().scripted) {
                    continue;
                }
                if (j < 150 && creature.encounter.tier == 0) continue;
                int variant = creature.getVariant();
                if (variant != 0) {
                    boolean allowed = false;
                    for (int row = 0; row < GameData.keyVariants.length; row++) {
                        if (variant == GameData.keyVariants[row]) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) continue;
                }
                short roomId = roomIds[creature.pos.y * width + creature.pos.x];
                if (roomId != -1) {
                    Room room = (Room) rooms.get(roomId);
                    // The carrier's room must not be excluded, sealed or gated and must not itself
                    // have a last door, which keeps a key from being locked behind its own door.
                    if (!room.excluded && !room.sealed && !room.gated && !room.hasLastDoor(true)) {
                        keeper = creature;
                        break;
                    }
                }
            }
            if (keeper == null) {
                break;
            }
            // lock the last door of a random room
            for (int row = 0; row < 200; row++) {
                int n = random.nextInt(rooms.size());
                Room room = (Room) rooms.get(n);
                if (room.gated || !room.hasLastDoor(false)) continue;
                int cellIdx = room.doorY * width + room.doorX;
                if (cells[cellIdx].type != 3) {
                    throw new RuntimeException("invalid last door");
                }
                GameData.Tile doorKey = board.tiles[cellIdx];
                if (doorKey != null) {
                    if (Util.isAnyOf(doorKey.type.id, 29, 33, 35, 60, 53)) {
                        continue;
                    }
                    board.removeTile(doorKey);
                }
                cells[cellIdx].state = 1;
                board.addTile(29, room.doorX, room.doorY, false);
                keeper.giveItem(167);
                placed++;
                break;
            }
            keys++;
        }
        if (!quiet) Logger.log("keys: " + placed + " / " + options.keyCount);
    }

    private void placeLevers() {
        // Places at most one lever, from chapter 4 on. It looks for a room, a neighbour reachable
        // through a doorway, and a second room beyond that neighbour, which must have three or
        // more neighbours. Object 32 goes into the second room and a tile 33 replaces the door of
        // the first room, the two linked by leverCount.
        leverCount = 0;
        if (board.chapter < 4) {
            return;
        }
        Util.Point pt = new Util.Point();
        for (Object room : rooms) {
            Room room0 = (Room) room;

            if (room0.gated || !room0.canGate(true)) {
                continue;
            }
            for (Object n : (TreeSet) graph.adjacency.get(room0.index)) {
                int neighborIdx = (Integer) n;

                Room neighborRoom = (Room) rooms.get(neighborIdx);
                if (neighborRoom.excluded || neighborRoom.type == 13 || !findDoorway(room0.doorX, room0.doorY, neighborIdx,
                        true, pt, false
                )) continue;

                TreeSet neighbors2 = (TreeSet) graph.adjacency.get(neighborIdx);
                if (neighbors2.size() < 3) continue;
                for (Object iter : neighbors2) {
                    int neighborIdx2 = (Integer) iter;
                    if (neighborIdx2 == room0.index) continue;
                    Room neighborRoom2 = (Room) rooms.get(neighborIdx2);
                    if (neighborRoom2.excluded || Util.isEither(neighborRoom2.type, 13, 14)
                    ) continue;
                    // The second room has to be reachable or have a free neighbour of its own
                    // besides the two rooms already involved.
                    if (!neighborRoom2.isReachable(false) &&
                            !hasFreeNeighbor(neighborRoom2.index, neighborRoom.index, room0.index)
                    ) continue;
                    GameData.Tile placedDoor = placeObject(
                            neighborRoom2, 32, 0, false,
                            true, true, null, false, false);
                    if (placedDoor == null) {
                        continue;
                    }
                    int lvDoorKey = pt.y * width + pt.x;
                    if (cells[lvDoorKey].type != 3) {
                        throw new RuntimeException("invalid last door");
                    }
                    GameData.Tile stl = board.tiles[lvDoorKey];
                    if (stl != null) {
                        board.removeTile(stl);
                    }
                    GameData.Tile lever = board.addTile(33,
                            pt.x, pt.y, false);
                    // The first room gets door type 9 and is queued, and the method returns, so
                    // one call places one lever at most.
                    room0.gated = true;
                    room0.doorType = 9;
                    queueWord(room0);
                    leverCount++;
                    placedDoor.linkId = lever.linkId = leverCount;
                    if (!quiet) {
                        Logger.log("lever");
                    }
                    return;
                }
            }
        }
    }

    /**
     * Place a monster
     */
    private GameData.Creature placeItem(Room room, int type) {
        // Loose fit (strictFit false) with the 50-try search; the facing comes from rngAux so it
        // does not shift random. Returns null when no cell fits, and counts the monster in
        // room.monsterCount otherwise.
        GameData.Placement p = findPlacement(room, false,
                0, true, true, null, false, null, false, false);
        if (p == null) {
            return null;
        }
        boolean facing = rngAux.nextInt(2) == 0;
        GameData.Creature m = board.addCreature(type, p.x, p.y, facing, 2);
        room.monsterCount++;
        return m;
    }

    private void populate() throws Exceptions.GenStuckException {
        // Prepares the chapter, picks a room for a group of three or more NPCs, builds the
        // weighted encounter list for the board level, fills every other room through
        // placeRoomFeatures, and finally places the NPCs and items.
        GameState.ChapterEntry chapterEntry = GameState.Scoring.findEntry(-1, board.chapter);

        applyChapter(chapterEntry);
        if (board.chapter == 17) {
            this.decorateRooms();
        }
        Room npcRoom = null;
        boolean hasNpcs = chapterEntry != null && chapterEntry.hasNpcGroup()
                && chapterEntry.npcGroup != null;
        if (hasNpcs &&
                chapterEntry.npcGroup.length >= 3) {
            npcRoom = findNpcRoom();
            if (npcRoom == null) {
                throw new Exceptions.GenStuckException(false, "no good room for npc group");
            }
        }
        // Tier cap for the level, e.g. 20 rooms at tierPercent 15 give 3 tiered monsters;
        // tierPercent 0 gives 0, which means no cap.
        attempts = options.tierPercent == 0 ? 0 : rooms.size() * options.tierPercent / 100;
        maxRoomCount = 0;
        chosenKinds = new ArrayList();
        // prepare encounters
        cellCount = 0;
        for (GameData.Encounter encounter : GameData.encounters) {
            if (encounter.weight == 0) {
                continue;
            }
            if (board.stage.level < encounter.minLevel
                    || board.stage.level > encounter.maxLevel) {
                continue;// not available for this level
            }
            chosenKinds.add(encounter);
            cellCount += encounter.weight;
        }
        encounters = chosenKinds;
        encounterWeightSum = cellCount;
        // generate monsters
        if (cellCount > 0) {
            for (Object roomObj : rooms) {
                Room r = (Room) roomObj;
                if (r == npcRoom) {
                    continue;
                }
                placeRoomFeatures(r);
            }
        }
        placeNpc(chapterEntry, hasNpcs, npcRoom);
        placeItems();
    }

    private void placeRoomFeatures(Room room) {
        // First places the room's own monster type, if its shape or type names one; then draws a
        // count of random monsters from the difficulty table and picks each one from encounters by
        // weight.
        if (room.excluded) return;
        TileSpec ec = roomKinds[room.type];
        if (ec.noMonsters) return;

        int entryID = 0;
        boolean dontPlaceRoomKind = false;
        int cntItems;
        if (room.type != 0) {
            if (options.advanced) {
                if (room.underground) {
                    if (room.type == 4 &&
                            room.hasLadder) {
                        entryID = 348;
                    }
                } else {
                    if (room.type == 2) {
                        if (room.spot != null) {
                            int index = room.spot.y * width + room.spot.x;
                            if (cells[index].type == 1 &&
                                    board.tiles[index] == null && random.nextInt(100) < 75) {
                                boolean facing = rngAux.nextInt(2) == 0;
                                board.addCreature(340,
                                        room.spot.x, room.spot.y, facing, 2);
                            }
                        }
                        entryID = 287;
                    } else {
                        entryID = ec.monsterType;
                        if (entryID != 0) {
                            dontPlaceRoomKind = ec.exclusive;
                        }
                    }
                }
            } else {
                if (room.type == 2) {
                    if (options.altMonsters) {
                        if (random.nextInt(100) < 40) {
                            entryID = 248;
                        } else {
                            entryID = 251;
                        }
                    } else {
                        int n = random.nextInt(100);
                        entryID = n < 60 ? 216 : 215;
                    }
                } else {
                    entryID = ec.monsterType;
                    if (entryID != 0) {
                        dontPlaceRoomKind = ec.exclusive;
                    }
                }
            }
            if (entryID != 0) {
                // place the room's own monster
                GameData.Encounter entry = GameData.getEncounter(entryID);
                // decide how many
                if (entry.groupMax > 0) {
                    int cnt = random.nextRange(entry.groupMin, entry.groupMax);
                    for (int i = 0; i < cnt; i++) {
                        placeItem(room, entryID);
                    }
                    return;
                }
                placeItem(room, entryID);
                // After a single own monster, exclusive shapes and corridors take no random
                // monsters.
                if (dontPlaceRoomKind || room.corridor) {
                    return;
                }
            }
        }
        // add random creatures in room
        int n = random.nextInt(100);
        // Set for rooms of 49 or more cells with no own monster; it unlocks the largest count in
        // each difficulty row.
        boolean onlyCoins = room.width * room.height >= 7 * 7 && entryID == 0;
        // Example, difficulty 2 and draw 45: not below 20, below 60, so 2 monsters. Difficulty 0
        // or 1 with a draw of 90: not below 35 and not below 80, so 0.
        switch (options.difficulty) {
            case 0:
            case 1:
                if (onlyCoins && n < 10) {
                    cntItems = 3;
                } else if (n >= 35) {
                    cntItems = n < 80 ? 1 : 0;
                } else {
                    cntItems = 2;
                }
                break;
            case 2:
                if (onlyCoins && n < 10) {
                    cntItems = 4;
                } else if (n < 20) {
                    cntItems = 3;
                } else if (n < 60) {
                    cntItems = 2;
                } else if (n < 85) {
                    cntItems = 1;
                } else {
                    cntItems = 0;
                }
                break;
            case 3:
                if (onlyCoins && n < 15) {
                    cntItems = 4;
                } else if (n < 30) {
                    cntItems = 3;
                } else if (n < 75) {
                    cntItems = 2;
                } else if (n < 85) {
                    cntItems = 1;
                } else {
                    cntItems = 0;
                }
                break;
            case 4:
                if (onlyCoins && n < 20) {
                    cntItems = 4;
                } else if (n < 40) {
                    cntItems = 3;
                } else if (n < 80) {
                    cntItems = 2;
                } else if (n < 90) {
                    cntItems = 1;
                } else {
                    cntItems = 0;
                }
                break;
            default:
                if (onlyCoins && n < 10) {
                    cntItems = 5;
                } else if (n < 20) {
                    cntItems = 4;
                } else if (n < 40) {
                    cntItems = 3;
                } else if (n < 80) {
                    cntItems = 2;
                } else if (n < 90) {
                    cntItems = 1;
                } else {
                    cntItems = 0;
                }
                break;
        }
        // Corridors take one random monster at most.
        if (room.corridor) {
            cntItems = Math.min(cntItems, 1);
        }
        if (cntItems == 0) return;
        GameData.Encounter lastEntry = null;
        int cntRare = 0;
        int n1 = 0;
        for (int i = 0; i < cntItems; i++) {
            GameData.Encounter entry;
            // tiered monsters are limited per room and per level
            while (true) {
                entry = pickEntry();
                if (entry.tier == 0) {
                    break;
                }
                if (options.roomTierLimit != 0 && n1 >= options.roomTierLimit) {
                    continue;
                }
                if (attempts == 0 || maxRoomCount < attempts) {
                    break;
                }
            }
            placeItem(room, entry.id);
            if (entry.tier > 0) {
                n1++;
                maxRoomCount++;
            }
            // cntRare counts entries with a group chance. The first such entry that passes its
            // roll in a room of three or fewer draws, not a corridor, becomes lastEntry and later
            // brings more of its kind.
            if (entry.groupChance > 0) {
                cntRare++;
                if (cntItems > 3 || room.corridor || lastEntry != null || random.nextInt(100) >= entry.groupChance) continue;
                lastEntry = entry;
            }
        }
        if (lastEntry == null) {
            return;
        }
        // Example: group range 3 to 5 with a draw of 4 and cntRare 1 adds 3 more of lastEntry.
        n = random.nextRange(lastEntry.groupMin, lastEntry.groupMax) - cntRare;
        if (n <= 0) return;
        for (int i = 0; i < n; i++) {
            placeItem(room, lastEntry.id);
        }
    }

    /**
     * A graph edge between rooms from and to with a sort key; connectAllRooms sorts these by
     * descending cost and buildConnections by ascending cost.
     */
    private static class Candidate
    {
        int from;  // индекс 1
        int to;    // индекс 2
        int cost;  // sort key

        Candidate(int from, int to, int cost)
        {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }

        // comparator для сортировки по cost DESC
        static class DescendingCostComparator implements Comparator {
            /**
             * Returns negative when a has the higher cost, so the higher cost sorts first;
             * compareCost has the same ordering.
             */
            public int compareDescending(Candidate a, Candidate b)
            {
                if (b.cost < a.cost) return -1;
                if (b.cost > a.cost) return 1;
                return 0;
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                int compare = compareCost((Candidate) obj1, (Candidate) obj2);
                return compare;
            }

            public int compareCost(Candidate obj1, Candidate obj2) {
                return obj2.cost < obj1.cost ? -1 : obj2.cost > obj1.cost ? 1 : 0;
            }
        }

        // comparator для сортировки по cost ASC
        static class AscendingCostComparator implements Comparator
        {
            /**
             * Returns negative when a has the lower cost, so the lower cost sorts first;
             * compareCost has the same ordering.
             */
            public int compareAscending(Candidate a, Candidate b)
            {
                if (a.cost < b.cost) return -1;
                if (a.cost > b.cost) return 1;
                return 0;
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                int compare = compareCost((Candidate) obj1, (Candidate) obj2);
                return compare;
            }

            public int compareCost(Candidate obj1, Candidate obj2) {
                return obj1.cost < obj2.cost ? -1 : obj1.cost > obj2.cost ? 1 : 0;
            }
        }
    }

    private void placeNpc(GameState.ChapterEntry entry, boolean placeRetinue, Room room) throws Exceptions.GenStuckException {
        // Picks the NPC and its slot, picks the room it goes in, then places the NPC, its retinue,
        // its referrals and a wagon, throwing GenStuckException where a required piece finds no
        // room. With no chapter entry and spawnRandomNpcs off, nothing is placed.
        Room npcRoom = room;
        if(entry == null && !options.spawnRandomNpcs) {
            return;
        }
        int npcId;
        int slot;
        boolean swapped;
        chooseNpc:
        {
            if(entry != null) {
                // A variant entry with its own NPC id and flag uses slot 1002 and marks swapped,
                // which sends it to the entry room and sets the retinue slot to 1006.
                if(entry.isVariant() && (npcId = entry.variantNpcId) != 0 && entry.variantFlag != 0) {
                    slot = 1002;
                    swapped = true;
                } else {
                    if(entry.isVariant()) {
                        npcId = entry.baseNpcId;
                    } else {
                        npcId = entry.npcId;
                    }
                    slot = entry.id;
                    swapped = false;
                }
            } else {
                slot = 1000;
                if(options.specialNpcEnabled) {
                    int owned = GameState.Scoring.instance.stats.getCount(115);
                    // Draw out of 1000: 250 when the adjusted count is 0 or less and value 18 is
                    // at least 20, otherwise 40, i.e. a 25 or 4 in 100 chance of NPC 431 with slot
                    // 1004.
                    int roll = (GameState.Scoring.item(41).isActive() ? owned - 1 : owned) <= 0
                            && GameState.Scoring.instance.getValue(18) >= 20 ? 250 : 40;
                    if(random.nextInt(1000) < roll) {
                        npcId = 431;
                        slot = 1004;
                        swapped = false;
                        break chooseNpc;
                    }
                }
                int[] pool = options.extended ? GameData.npcPoolExtended : GameData.npcPool;
                npcId = pool[random.nextInt(pool.length)];
                // The slot stays 1000 only when rareSlotEnabled is on, the rank is 3 or more and a
                // 12 in 100 roll passes; otherwise it becomes 1001.
                if(!options.rareSlotEnabled || GameState.Scoring.instance.rank < 3 || random.nextInt(100) >= 12) {
                    slot = 1001;
                }
                swapped = false;
            }
        }

        GameData.Tile retinue;
        GameData.Creature big;
        findRoom:
        {
            if(entry != null && !entry.isVariant() && entry.placeInEntry || swapped) {
                npcRoom = entryRoom;
                big = findCell(npcRoom, npcId);
                retinue = null;
            }
            else if(room == null) {
                // Pick a random room, preferring ones far from the entry room; the required
                // distance shrinks every 40 attempts.
                int curX = entryRoom.x + entryRoom.width / 2;
                int curY = entryRoom.y + entryRoom.height / 2;
                // Example with regionWidth 61 and maxLen 11: stepX starts at 30 − 5 = 25, drops to
                // 18 at attempt 40 and to 13 at attempt 80.
                int stepX = regionWidth / 2 - params.maxLen / 2;
                int stepY = regionHeight / 2 - params.maxLen / 2;
                big = null;
                retinue = null;
                for(int attempt = 0; attempt < 100; attempt++) {
                    int idx = random.nextInt(rooms.size());
                    npcRoom = (Room)(rooms.get(idx));
                    // Candidate rooms must not be blocked and must have depth 3 or less. Under
                    // extended, NPC 416 keeps to dead rooms for the first 50 attempts, and an
                    // entry with a wagon and avoidDeadRooms keeps out of dead rooms.
                    if(!isBlocked(npcRoom) && npcRoom.depth <= 3 && (npcId != 416 || !options.extended || npcRoom.isDead || attempt >= 50)
                            && (entry == null || entry.wagonType == 0 || !entry.avoidDeadRooms || !npcRoom.isDead)) {
                        if(attempt != 0 && attempt % 40 == 0) {
                            stepX = (stepX * 75) / 100;
                            stepY = (stepY * 75) / 100;
                        }
                        // In bounded mode a pinned room passes without the distance test; other
                        // rooms must be at least stepX away horizontally or stepY vertically.
                        if(params.bounded && npcRoom.isPinned || Math.abs(curX - (npcRoom.x + npcRoom.width / 2)) >= stepX
                                || Math.abs(curY - (npcRoom.y + npcRoom.height / 2)) >= stepY) {
                            big = findCell(npcRoom, npcId);
                            if(big != null) {
                                if(big.getType().retinueId != 0) {
                                    retinue = findCell(npcRoom, big.getType().retinueId);
                                    // When the retinue does not fit, the NPC is taken back off the
                                    // board and the search goes on in another room.
                                    if(retinue == null) {
                                        board.remove(big);
                                        big = null;
                                        continue;
                                    }
                                }
                                break findRoom;
                            }
                        }
                    }
                }
                // Reached only when all 100 attempts fail; big is still null then, so nothing is
                // placed below.
                npcRoom = null;
            }
            else {
                big = findCell(room, npcId);
                if(big == null) {
                    throw new Exceptions.GenStuckException(true, "no place for npc");
                }
                retinue = null;
            }
        }

        if(big == null && (GameData.npcType(npcId).retinueId != 0)) {
            Logger.log("skip npc with retinue: " + npcId);
        }
        if(big != null) {
            // The room is sealed so later steps treat it as taken.
            npcRoom.isSealed = true;
            big.slot = slot;
            if(big.kind.id == 416) {
                if(npcRoom.isDead && npcRoom.tier != 8 && !npcRoom.isVisited && !Util.isOneOf2(npcRoom.shape, 3, 2) && !Util.isOneOf3(npcRoom.type, 4, 5, 13)) {
                    npcRoom.tier = 13;
                }
            }
            // placeRetinue is only true when the chapter entry is present (populate checks it), so
            // entry is not null here.
            if(placeRetinue && entry.referralIds != null) {
                for(int i = 0; i < entry.referralIds.length; i++) {
                    GameData.Tile cell2 = findCell(npcRoom, entry.referralIds[i]);
                    if(cell2 != null) {
                        cell2.slot = entry.id + 2000;
                    }
                    else {
                        throw new Exceptions.GenStuckException(false, "no place for referal");
                    }
                }
            }
            if(entry != null) {
                int wagonType = entry.wagonType;
                if(wagonType != 0) {
                    GameData.Tile w = placeObject(npcRoom, wagonType, 0, false, true, true, null, false, true);
                    if(w != null) {
                        w.slot = 1200;
                    }
                    else {
                        throw new Exceptions.GenStuckException(false, "no place for wagon");
                    }
                }
            }
            if(big.getType().retinueId != 0) {
                if(retinue == null) {
                    retinue = findCell(npcRoom, big.getType().retinueId);
                    if(retinue == null) {
                        throw new Exceptions.GenStuckException(false, "no place for npc retinue " + big.getType().retinueId + " " + npcRoom.width + "x" + npcRoom.height);
                    }
                }
                retinue.slot = swapped ? 1006 : 1005;
            }
        }
    }

    /**
     * Like placeItem, but with strictFit and collision checks on, state 0, and no change to
     * monsterCount.
     */
    private GameData.Creature findCell(Room room, int tileType) {
        GameData.Placement p = findPlacement(room, true, 0, true, true, null, false, null, false, true);
        if(p == null) {
            return null;
        }
        boolean dir = rngAux.nextInt(2) == 0;
        return board.addCreature(tileType, p.x, p.y, dir, 0);
    }

    private GameData.Tile placeObject(Room room, int tileType, int placeB, boolean canStack, boolean placeV,
                                      boolean allowHidden, Util.Point placeA, boolean guaranteedRetr, boolean used1201) {
        GameData.EntityType n = (GameData.EntityType) GameData.entityTypes.get(tileType);
        // Flippable types get a random orientation from rngAux, except when canStack sends the
        // search to placementFor.
        boolean near = n.flippable && !canStack ? rngAux.nextInt(2) == 0 : false;

        GameData.Placement pl;
        if(canStack) {
            pl = placementFor(room, n);
        } else {
            pl = findPlacement(room, placeV, placeB, true, allowHidden, n, near, placeA, guaranteedRetr, used1201);
        }

        if (pl == null) {
            return null;
        } else {
            return board.addObject(n, pl.x, pl.y, pl.rotation);
        }
    }

    private void applySpawnRules() {
        // Rooms that are locked or whose shape spec is blocked are skipped. Dead rooms, and all
        // rooms without extended, use mainRules; extended live rooms use deepRules.
        PlacementRule[] patterns = null;
        for(int i = 0; i < rooms.size(); i++) {
            Room room = (Room)rooms.get(i);
            if(room.isLocked || roomKinds[room.shape].blocked) {
                continue;
            }
            patterns = (options.extended && !room.isDead) ? PATTERNS_EXTRA : PATTERNS;

            for(PlacementRule p : patterns) {
                // Example: a rule withCounts(3, 15) needs progress 3 normally and 15 under
                // extended; countB 0 falls back to countA.
                int minCells = options.extended && p.countB != 0 ? p.countB : p.countA;

                if (board.progress >= minCells) {
                    spawnFromRule(room, p, null, false);
                }
            }
        }
    }

    private void paintRandomCells(Room room, byte type, byte value) {
        // Example, a 9 by 9 room: 81 × (50 to 99) × 0.0009 gives 3 to 7 random probes. Probes may
        // repeat, and only cells of kind 1 matching type inside this room take the value.
        float weight = (float)(room.width * room.height * (50 + rngAux.nextInt(50)));
        int count = (int)(0.0009F * weight);

        for(int i = 0; i < count; i++) {
            int x = rngAux.nextInt(room.width);
            int y = rngAux.nextInt(room.height);
            int idx = (y + room.y) * width + (room.x + x);
            if(cells[idx].matches(1, type) && roomIds[idx] == room.cost) {
                cells[idx].variant = value;
            }
        }
    }

    private void spawnFromRule(Room room, PlacementRule rule, Util.Point point, boolean after) {
        // A rule applies when its index is the room's shape, or when it is generic (index 0) and
        // the shape spec lacks endsRoom; generic rules also skip the shapes in values unless the
        // room has shape 0.
        if(rule.index == room.shape || rule.index == 0 && !roomKinds[room.shape].endsRoom) {
            if(rule.values != null && room.shape != 0) {
                for(int val : rule.values) {
                    if(val == room.shape) {
                        return;
                    }
                }
            }

            if(rule.accepts(room)) {
                // Composite rules pick one sub-rule by weight and apply it to the same room; a
                // null pick places nothing.
                if(rule.options != null) {
                    PlacementRule subPlacement = rule.pick(random);
                    if(subPlacement != null) {
                        spawnFromRule(room, subPlacement, null, false);
                    }
                } else {
                    // markOnce rules pick one point at least 2 cells inside rooms of side 5 or
                    // more, so every object of this rule is searched for around it.
                    if(rule.isOnce) {
                        point = new Util.Point();
                        point.x = room.x;
                        if(room.width >= 5) {
                            point.x += 2 + random.nextInt(room.width - 4);
                        }

                        point.y = room.y;
                        if(room.height >= 5) {
                            point.y += 2 + random.nextInt(room.height - 4);
                        }
                        after = false;
                    }

                    // Example: a rule with id 5 places 12 rolls in a room of level 60 and 2 in a
                    // room of level 10, never fewer than 1; required rules place exactly id rolls.
                    int count = rule.isRequired ? rule.id : Math.max(room.level * rule.id / 25, 1);
                    for(int i = 0; i < count; i++) {
                        int type = rule.cells.roll(random);
                        if(type != 0) {
                            GameData.Tile placed = placeObject(room, type, rule.level, rule.isForced, !rule.isLocked, rule.isGrouped, point, after, false);
                            // When the rolled type equals slot, the alternate rule runs next; with
                            // reverse it clusters next to the object just placed.
                            if(placed != null && rule.slot != 0 && type == rule.slot) {
                                spawnFromRule(room, rule.alternate, rule.reverse ? placed.position : null, rule.reverse);
                            }
                        }
                    }
                }
            }
        }
    }

    private void connectRooms(Room a, Room b, int[] coStorage, PriorityQueue freeStorage, TreeMap nodeStorage) throws Exceptions.GenStuckException {
        // A* search on a half-resolution grid made of the odd cells, then carving of the found
        // path, two full cells per step. coStorage, freeStorage and nodeStorage are reused buffers
        // owned by the caller. No path throws a critical GenStuckException.
        int stride = width / 2;
        Util.Point beg = new Util.Point((a.centerX() - 1) / 2, (a.centerY() - 1) / 2);
        Util.Point end = new Util.Point((b.centerX() - 1) / 2, (b.centerY() - 1) / 2);
        boolean straight;

        // Step costs for the coarse grid made of the odd cells.
        int i;
        int j;
        int idx;
        for(i = 0; i * 2 + 1 < height; i++) {
            for(j = 0; j * 2 + 1 < width; j++) {
                idx = i * stride + j;
                GameData.Cell center = cells[(i * 2 + 1) * width + (j * 2 + 1)];
                byte kind = center.type;
                // Costs: wall 1000, floor of variant 1, 2, 11 or 8 is 2, other floor 9, empty 10,
                // type 127 is 0 (blocked, since weight 0 is skipped below), type 4 is 0 when both
                // its upper and left neighbours are closed and 2 otherwise, anything else 100.
                if (kind == 2) {
                    coStorage[idx] = 1000;
                } else if (kind == 1) {
                    int cond = center.variant;
                    if (Util.isOneOf4(cond, 1, 2, 11, 8)) {
                        coStorage[idx] = 2;
                    } else {
                        coStorage[idx] = 9;
                    }
                } else if (kind == 0) {
                    coStorage[idx] = 10;
                } else if (kind == 127) {
                    coStorage[idx] = 0;
                } else if (kind == 4) {
                    if (!cells[(i * 2) * width + (j * 2 + 1)].isOpen() && !cells[(i * 2 + 1) * width + j * 2].isOpen()) {
                        coStorage[idx] = 0;
                    } else {
                        coStorage[idx] = 2;
                    }
                } else {
                    coStorage[idx] = 100;
                }
            }
        }

        freeStorage.clear();
        nodeStorage.clear();
        GameData.PathNode start = new GameData.PathNode(beg.x, beg.y);
        freeStorage.add(start);
        nodeStorage.put(beg.packedKey(), start);
        Util.Point pos = new Util.Point();

        while(true) {
            GameData.PathNode node = (GameData.PathNode)freeStorage.poll();
            if(node == null || node.x == end.x && node.y == end.y) {
                if(node == null) {
                    throw new Exceptions.GenStuckException(true, "no room connection " + a.x + "," + a.y + "-" + b.x + "," + b.y + " - " + levelIndex);
                }

                // straight holds when a and b are the two halves of one split room (both visited,
                // same split type, list indices one apart, aligned); crossing the wall line then
                // makes door cells.
                boolean direction = a.type == 7 || a.type == 9;
                straight = false;
                if(!this.options.extended && a.isVisited && b.isVisited && a.type == b.type && (direction || a.type == 6 || a.type == 8)) {
                    if(Math.abs(a.cost - b.cost) != 1) {
                        straight = false;
                    } else {
                        if (direction) {
                            straight = a.x == b.x;
                        } else {
                            straight = a.y == b.y;
                        }
                    }
                }

                // Carve the found path back to the start, two cells per path node.
                while(node != null && node.parent != null) {
                    pos.x = node.x * 2 + 1;
                    pos.y = node.y * 2 + 1;
                    i = 0;

                    while(true) {
                        idx = pos.y * width + pos.x;
                        GameData.Cell cell = cells[idx];
                        boolean door;
                        if(cell.type == 2) {
                            cell.setType((byte)1);
                        } else {

                            door = false;

                            if(straight) {
                                if(direction) {
                                    if(pos.x == a.x - 2 || pos.x == a.x + a.width + 1) {
                                        door = !cells[(pos.y - 1) * width + pos.x].isSolid() && !cells[(pos.y + 1) * width + pos.x].isSolid();
                                    }
                                } else if(pos.y == a.y - 2 || pos.y == a.y + a.height + 1) {
                                    door = !cells[pos.y * width + pos.x - 1].isSolid() && !cells[pos.y * width + pos.x + 1].isSolid();
                                }
                            }

                            if (cell.type == 0 || (door && cell.isReplaceable())) {
                                cell.set((byte)1, door ? (byte)8 : (byte)1);
                                roomIds[idx] = -1;
                            }
                        }

                        if(i == 1) {
                            node = node.parent;
                            break;
                        }

                        pos.stepBack(node.direction);
                        ++i;
                    }
                }

                return;
            }

            for(i = 0; i < 4; i++) {
                pos.x = node.x;
                pos.y = node.y;
                pos.step(i);
                // Coarse grid bounds: width 61 gives columns 0 to 29, standing for odd cells 1 to
                // 59.
                if(pos.x >= 0 && pos.x < (width - 1) / 2 && pos.y >= 0 && pos.y < (height - 1) / 2) {
                    int weight = coStorage[pos.y * stride + pos.x];
                    if(weight != 0) {
                        int newCost = node.cost + weight;
                        // Turning costs one extra step.
                        if(i != node.direction && node != start) {
                            ++newCost;
                        }

                        idx = pos.packedKey();
                        GameData.PathNode known = (GameData.PathNode)nodeStorage.get(idx);
                        if(known == null || newCost < known.cost) {
                            GameData.PathNode next = new GameData.PathNode(pos.x, pos.y);
                            next.cost = newCost;
                            next.parent = node;
                            next.direction = i;
                            next.estimate = newCost + pos.manhattanDistance(end);
                            // The estimate also adds one when the cell shares neither row nor
                            // column with the goal, since such a cell needs at least one more
                            // turn.
                            if(pos.x != end.x && pos.y != end.y) {
                                next.estimate++;
                            }
                            nodeStorage.put(idx, next);
                            // A queued copy of the same cell is removed before the cheaper one is
                            // added, so the queue holds one entry per cell.
                            Iterator queued = freeStorage.iterator();
                            while (queued.hasNext()) {
                                GameData.PathNode other = (GameData.PathNode)queued.next();
                                if (other.x == next.x && other.y == next.y) {
                                    queued.remove();
                                    break;
                                }
                            }
                            freeStorage.add(next);
                        }
                    }
                }
            }
        }

    }

    private void placeLastDoor() {

        blackCount = 0;
        if(options.puzzle == null) {
            return;
        }

        Util.Point p = new Util.Point();
        for(Room room : (ArrayList<Room>) rooms) {
            if(room.isFixed || !room.isPlaceable(true)) {
                continue;
            }
            for(Integer neighbour : (TreeSet<Integer>) graph.adjacency.get(room.cost)) {
                int index = neighbour;
                Room target = (Room)rooms.get(index);
                if(!target.isLocked && !target.isStart && !target.isExit && target.width >= 9 && target.height >= 9
                        && (Util.isOneOf8(target.type, 0, 4, 5, 10, 11, 12, 13, 14) || target.type == 1 && (target.width >= 11 || target.height >= 11))
                        && findDoorway(room.doorCount, room.spawnCount, index, false, p, false)) {
                    int idx = p.y * width + p.x;
                    if(cells[idx].type != 3) {
                        throw new RuntimeException("invalid last door");
                    }
                    GameData.Tile old = board.tiles[idx];
                    if(old != null) {
                        board.remove(old);
                    }
                    board.addTile(35, p.x, p.y, false);
                    room.isFixed = true;
                    room.tier = 9;
                    lastRoom = room;
                    blackCount++;
                    board.puzzleIndex = random.nextInt(GameData.puzzleVariants.length);
                    if(!Util.isOneOf2(target.type, 0, 1)) {
                        target.type = 0;
                    }
                    target.shape = 13;
                    // Mark the centred 9x9 area of the target room.
                    int offX = (target.width - 9) / 2;
                    int offY = (target.height - 9) / 2;
                    for(int y = target.y + offY; y < target.y + offY + 9; y++) {
                        for(int x = target.x + offX; x < target.x + offX + 9; x++) {
                            cells[width * y + x].set((byte)1, (byte)12);
                        }
                    }
                    if(!this.quiet) {
                        Logger.log("puz nono");
                    }
                    return;
                }
            }
        }
    }

    private void connectAllRooms() throws Exceptions.GenStuckException {
        // Each undirected edge is taken once (from < to). Costlier edges are routed first, and the
        // cost grid is rebuilt on each connectRooms call, so later connections see the corridors
        // carved before them.
        ArrayList candidates = new ArrayList();

        for(int from = 0; from < graph.adjacency.size(); from++) {
            for(Integer neighbour : (TreeSet<Integer>) graph.adjacency.get(from)) {
                int to = neighbour;
                if(from < to) {
                    candidates.add(new Candidate(from, to, pathCost(from, to)));
                }
            }
        }

        // Costlier connections are routed first.
        Collections.sort(candidates, new Candidate.DescendingCostComparator());
        // One slot per coarse cell, matching the stride width / 2 used in connectRooms.
        int[] costs = new int[(width / 2) * (height / 2)];
        PriorityQueue queue = new PriorityQueue(256, new GameData.PathNode.PathNodeComparator());
        TreeMap nodes = new TreeMap();
        rooms.size();
        Iterator it = candidates.iterator();
        while(it.hasNext()) {
            Candidate candidate = (Candidate)it.next();
            connectRooms((Room)rooms.get(candidate.from), (Room)rooms.get(candidate.to), costs, queue, nodes);
        }
    }

    private void placeBossRoom() throws Exceptions.GenStuckException {
        // Only for level index 4 and above with level variant 1, and then on 80 of 100 rolls. Like
        // placeLastDoor, but with tile 60, 7 by 7 neighbours, shape 14 and a random 7 by 7
        // pattern; returns after the first room.
        bossRoomsPlaced = 0;
        if (board.levelIndex < 4 || GameData.levelVariant(board.levelIndex) != 1) {
            return;
        }

        // 20% to not create a boss room on an eligible level
        if (rng.nextInt(100) < 20) {
            return;
        }

        final Util.Point doorPos = new Util.Point();
        for (Room room : (ArrayList<Room>) rooms) {
            if (!room.bossRoomType && room.isPlaceable(true)) {
                for (Integer neighborId : (TreeSet<Integer>) graph.adjacency.get(room.cost)) {
                    final int neighborIndex = neighborId;
                    final Room neighbor = (Room) rooms.get(neighborIndex);
                    if (!neighbor.isLocked && !neighbor.isStart && !neighbor.isExit && neighbor.shape != 13 && neighbor.width >= 7 && neighbor.height >= 7
                            && (Util.isOneOf8(neighbor.type, 0, 4, 5, 10, 11, 12, 13, 14) || neighbor.type == 1 && (neighbor.width >= 9 || neighbor.height >= 9))
                            && findDoorway(room.doorCount, room.spawnCount, neighborIndex, false, doorPos, false)) {
                        final int pos = doorPos.y * width + doorPos.x;
                        if (cells[pos].kind != 3) {
                            throw new RuntimeException("invalid last door");
                        }
                        final Tile existing = board.tiles[pos];
                        if (existing != null) {
                            board.removeTile(existing);
                        }

                        this.board.placeTile(60, doorPos.x, doorPos.y, false);
                        room.bossRoomType = true;
                        room.tier = 9;
                        if (lastRoomGen == null) {
                            lastRoomGen = room;
                        } else {
                            splitRoom(room);
                        }

                        bossRoomsPlaced++;
                        if (!Util.isOneOf2(neighbor.type, 0, 1)) {
                            neighbor.type = 0;
                        }

                        neighbor.shape = 14;
                        final byte[][] patterns = GameData.shapePatterns;
                        final byte[] layout = patterns[rng.nextInt(patterns.length)];
                        // Example, a 9 by 11 neighbour: the pattern starts 1 column and 2 rows in.
                        final int startX = (neighbor.width - 7) / 2;
                        final int startY = (neighbor.height - 7) / 2;
                        int barrelCount = 0;

                        for (int dy = 0; dy < 7; ++dy) {
                            for (int dx = 0; dx < 7; ++dx) {
                                final int cy = neighbor.y + startY + dy;
                                final int cx = neighbor.x + startX + dx;
                                final byte tileType = layout[dy * 7 + dx];
                                // Pattern value −1 paints the cell (1, 44) and asks for one
                                // barrel; values above 0 are tile types, locked on a rngAux coin
                                // flip when the type is lockable; 0 leaves the cell alone.
                                if (tileType == -1) {
                                    cells[cy * width + cx].paint((byte) 1, (byte) 44);
                                    ++barrelCount;
                                } else if (tileType > 0) {
                                    final boolean locked = ((EntityType) GameData.entityTypes.get((int) tileType)).lockable
                                            && rngAux.nextInt(2) == 0;
                                    board.placeTile(tileType, cx, cy, locked);
                                }
                            }
                        }

                        // One barrel (object 59, status 1) per −1 cell, placed anywhere in the
                        // room; a barrel that finds no cell throws a non-critical
                        // GenStuckException.
                        for (int i = 0; i < barrelCount; ++i) {
                            final Tile barrel = placeObject(neighbor, 59, 0, false, false, true, null, false, false);
                            if (barrel == null) {
                                throw new Exceptions.GenStuckException(false, "no place for barrel");
                            }

                            barrel.status = 1;
                        }

                        if (!disable) {
                            Logger.log("puz soko");
                        }
                        return;
                    }
                }
            }
        }
    }

    private Room findMinorBossRoom(int fromX, int fromY, int dx, int dy) throws Exceptions.GenStuckException {
        // Probes random cells up to extraC ahead along dx or dy and up to extraC to either side.
        // Only probes that land on the board count, up to 170. A non-reserved room of 25 or more
        // cells is accepted, and after 90 counted probes any size will do. Example, extraC 17:
        // 0–16 ahead and −17 to 16 sideways.
        int r = 0;
        while (r < 170) {
            int rx = rng.nextInt(params.extraC);
            int ry = rng.nextInt(params.extraC * 2) - params.extraC;
            int x;
            int y;
            if (dx != 0) {
                x = rx * dx + fromX;
                y = ry + fromY;
            } else {
                y = rx * dy + fromY;
                x = ry + fromX;
            }

            // only in-bounds probes count as tries
            if (x >= 0 && y >= 0 && x < width && y < height) {
                r++;
                short roomIdx = roomIds[y * width + x];
                if (roomIdx != -1) {
                    Room room = (Room) rooms.get(roomIdx);
                    if (!isReserved(room) && (r > 90 || room.width * room.height >= 25)) {
                        return room;
                    }
                }
            }
        }

        throw new Exceptions.GenStuckException(true, "no room for minor boss");
    }

    private Room createRoom(int roomX, int roomY, int roomWidth, int roomHeight) {
        // Checks the whole rectangle before writing anything, so a room that does not fit (off the
        // board or over a non-empty cell) leaves the board untouched and returns null.
        int y;
        for (y = roomY; y < roomY + roomHeight; ++y) {
            for (int x = roomX; x < roomX + roomWidth; ++x) {
                if (y < 0 || y >= height || x < 0 || x >= width || cells[width * y + x].kind != 0) {
                    return null;
                }
            }
        }

        // The new room's list index is written into roomIds and passed as cost, so the two stay in
        // step.
        int roomIndex = rooms.size();

        for (y = roomY; y < roomY + roomHeight; ++y) {
            for (int x = roomX; x < roomX + roomWidth; ++x) {
                int idx = width * y + x;
                cells[idx].mark((byte) 1);
                roomIds[idx] = (short) roomIndex;
            }
        }

        Room room = new Room(roomX, roomY, roomWidth, roomHeight, roomIndex);
        rooms.add(room);
        return room;
    }

    private void applyRoomWalls() {
        // Tier 8 rooms are skipped here because assignRoomKinds has already painted their cells.
        // Other nonzero tiers are copied onto the free cells of the room, then some tiers get
        // random variants through paintRandomCells.
        for (Room room : (ArrayList<Room>) rooms) {
            int tier = room.tier;
            if (tier == 8) {
                continue;
            }
            if (tier != 0) {
                for (int dy = 0; dy < room.height; ++dy) {
                    for (int dx = 0; dx < room.width; ++dx) {
                        int idx = (room.y + dy) * width + room.x + dx;
                        if (cells[idx].isFree() && roomIds[idx] == room.cost) {
                            cells[idx].tier = (byte) room.tier;
                        }
                    }
                }
            }

            int finalTier = room.tier;
            if (finalTier == 14) {
                paintRandomCells(room, (byte) 14, (byte) 30);
                paintRandomCells(room, (byte) 14, (byte) 15);
                continue;
            }
            if (room.shape == 17 && finalTier == 4) {
                paintRandomCells(room, (byte) 4, (byte) 30);
                continue;
            }
            if (finalTier == 0) {
                paintRandomCells(room, (byte) 0, (byte) 6);
            }
        }
    }

    private void generateRooms() {
        // In bounded mode, first draws reserved branch lines across the area and may put one 9 by
        // 9 split room on one of them. Then random rectangles are placed until the stop rule from
        // GenParams, and basements are placed in the extra strip.
        int roomsCreated = 0;
        lockedDoors = 0;
        int extraSize;
        if (params.bounded && (extraSize = params.extraSize) > 0) {
            int branchCount = rng.nextIntInRange(params.extraStart, extraSize);
            int fromStart = rng.nextInt(2) == 0 ? 1 : 0;
            // Example, maxX 110 with 3 branches: spacing 27 and lines at 27 | 1 = 27, 54 | 1 = 55
            // and 81 | 1 = 81, so every line sits on an odd coordinate.
            int spacing = (symX ? maxX : maxY) / (branchCount + 1);
            int span = symX ? maxY : maxX;
            int branchLen = span * 2 / 3 | 1;
            int redLineBranch;
            // Without exits there is no red line. Otherwise it is the middle branch, counted from
            // the start for symY and from the end otherwise.
            if (options.exitCount == 0) {
                redLineBranch = -1;
            } else if (symY) {
                redLineBranch = branchCount / 2;
            } else {
                redLineBranch = branchCount - 1 - branchCount / 2;
            }

            int maxRed = redLineBranch != -1 ? branchCount - 1 : branchCount;
            int splitBranch;
            pick:
            {
                if (maxRed >= 1) {
                    // Chance of a split room: 60 for one free branch, 66 for two, 70 for three, 90
                    // for four, 100 for more, with up to 10 draws to avoid the red-line branch.
                    int chance = maxRed == 1 ? 60 : (maxRed <= 2 ? 66 : (maxRed <= 3 ? 70 : (maxRed <= 4 ? 90 : 100)));
                    if (rng.nextInt(100) < chance) {
                        for (int attempt = 0; attempt < 10; ++attempt) {
                            splitBranch = rng.nextInt(branchCount);
                            if (splitBranch != redLineBranch) {
                                break pick;
                            }
                        }
                    }
                }
                splitBranch = -1;
            }

            for (int i = 0; i < branchCount; ++i) {
                int lineCoord = (i + 1) * spacing | 1;
                boolean isRedLine = i == redLineBranch;
                boolean hasSplitRoom = false;
                if (i == splitBranch) {
                    int offset = randomInt(6);
                    int roomX;
                    int roomY;
                    if (symX) {
                        roomX = lineCoord - 4;
                        if (fromStart != 0) {
                            offset = maxY - 9 - offset;
                        }
                        roomY = offset;
                    } else {
                        if (fromStart != 0) {
                            offset = maxX - 9 - offset;
                        }
                        roomX = offset;
                        roomY = lineCoord - 4;
                    }

                    Room branchRoom = createRoom(roomX, roomY, 9, 9);
                    if (branchRoom != null) {
                        configureRoom(branchRoom, symX ? 8 : 9, 2, true);
                        ++roomsCreated;
                        hasSplitRoom = true;
                    }
                }

                // Lines with neither a red line nor a split room stop at two thirds of the span;
                // the others cross the full span.
                int lineLength = !isRedLine && !hasSplitRoom ? branchLen : span - 1;
                int halfWidth = hasSplitRoom ? 2 : 1;

                for (int step = 0; step <= lineLength; ++step) {
                    if (isRedLine && step == branchLen) {
                        redLine = new Util.Point(symX ? lineCoord : (fromStart != 0 ? step : maxX - step - 1),
                                symX ? (fromStart != 0 ? step : maxY - step - 1) : lineCoord);
                    } else {
                        for (int offset = -halfWidth; offset <= halfWidth; ++offset) {
                            int idx = symX ? (fromStart != 0 ? step : maxY - step - 1) * width + lineCoord + offset
                                    : (fromStart != 0 ? step : maxX - step - 1) + (lineCoord + offset) * width;
                            Cell cell = cells[idx];
                            // Empty cells on a line become 127, which connectRooms treats as
                            // blocked and generate2 turns back to 0 later. Around a split room the
                            // central three cells become walls instead.
                            if (cell.kind == 0) {
                                if (hasSplitRoom && offset >= -1 && offset <= 1) {
                                    cell.paint((byte) 4, (byte) 4);
                                } else {
                                    cell.kind = 127;
                                }
                            }
                        }
                    }
                }

                // Branches alternate the side they start from.
                fromStart ^= 1;
            }
        }

        // Example, minBlack 16: min(2 + 0..2, 3) buildings, and none before 8 rooms exist.
        int maxStructures = options.hasBuildings ? Math.min(params.minBlack / 7 + rng.nextInt(3), params.minBlack / 5) : 0;
        int structureThreshold = options.hasBuildings ? params.minBlack / 2 : 0;
        int minRoomWidth = params.minLen;
        if ((minRoomWidth & 1) == 1) {
            --minRoomWidth;
        }

        int buildings = 0;
        int tries;
        for (tries = 0; !(tries >= params.difficulty && roomsCreated >= params.minBlack
                || roomsCreated >= params.maxBlack || tries >= params.budget); ++tries) {
            int rectWidth;
            int rectHeight;
            int rectArea;
            do {
                rectWidth = randomInt(params.maxLen - params.minLen + 2) + minRoomWidth;
                rectHeight = randomInt(params.maxLen - params.minLen + 2) + minRoomWidth;
                rectArea = rectWidth * rectHeight;
            } while (rectArea < params.corridorMax || rectArea > params.maxAttempts);

            Room newRoom = createRoom(randomInt(maxX - rectWidth), randomInt(maxY - rectHeight), rectWidth, rectHeight);
            if (newRoom != null) {
                if (options.hasBuildings && roomsCreated >= structureThreshold && buildings < maxStructures && (!params.bounded || isEligible(newRoom))) {
                    newRoom.isSealed = true;
                    ++buildings;
                }

                addRoomFeatures(newRoom);
                ++roomsCreated;
                if (newRoom.shape == 17 && !newRoom.isSealed) {
                    ++lockedDoors;
                }
            }
        }

        numCells = rooms.size();
        int basements = 0;
        int heroTurns;
        // basements go into the extra strip beyond maxX / maxY
        if (params.bounded && params.gapCount > 0 && (heroTurns = params.heroTurns) > 0) {
            // Example: doorChance 2 and heroTurns 3 give 2 or 3, limited by shape-17 rooms plus
            // buildings; 30 tries at most.
            int maxBasements = Math.min(rng.nextIntInRange(params.doorChance, heroTurns), lockedDoors + buildings);
            for (int attempt = 0; attempt < 30 && basements < maxBasements; ++attempt) {
                int rectWidth;
                int rectHeight;
                int rectArea;
                do {
                    rectWidth = randomInt(params.maxLen - params.minLen + 2) + minRoomWidth;
                    rectHeight = randomInt(params.maxLen - params.minLen + 2) + minRoomWidth;
                    rectArea = rectWidth * rectHeight;
                } while (rectArea < params.corridorMax || rectArea > params.maxAttempts);

                int rx;
                int ry;
                // Basements go into the strip just past maxX (symX) or maxY, keeping one cell of
                // gap.
                if (symX) {
                    rx = maxX + 1 + randomInt(params.gapCount - 1 - rectWidth);
                    ry = randomInt(maxY - rectHeight);
                } else {
                    rx = randomInt(maxX - rectWidth);
                    ry = maxY + 1 + randomInt(params.gapCount - 1 - rectHeight);
                }

                Room basement = createRoom(rx, ry, rectWidth, rectHeight);
                if (basement != null) {
                    basement.isSealed = true;
                    basement.isPinned = true;
                    basement.layer = 1;
                    basement.subLayer = 1;
                    addRoomFeatures(basement);
                    ++basements;
                    ++roomsCreated;
                }
            }
        }

        blackRoomsPlaced = buildings + basements + lockedDoors;
        if (!disable) {
            Logger.log("roomsAdded: " + roomsCreated + ", tries: " + tries);
            if (options.hasBuildings) {
                Logger.log("buildings: " + buildings + ", basements: " + basements + ", ruins: " + lockedDoors + ", tot: " + blackRoomsPlaced);
            }
        }
    }

    private void fillRoomIds(Room room) {
        // Writes room.cost, the room's list index, over its whole rectangle, including cells a
        // pattern had cleared.
        for (int y = room.y; y < room.y + room.height; ++y) {
            for (int x = room.x; x < room.x + room.width; ++x) {
                roomIds[width * y + x] = (short) room.cost;
            }
        }

    }

    private void decorateRooms() {
        // Up to 150 draws to put creature 314 into three different rooms that are not reserved,
        // not marked and not of a hidden or guarded shape; each success marks the room.
        int added = 0;

        for (int attempt = 0; attempt < 150; ++attempt) {
            int idx = rng.nextInt(rooms.size());
            Room room = (Room) rooms.get(idx);
            TileSpec typeDef = roomTypeDefs[room.shape];
            if (!isReserved(room) && !typeDef.hidden && !typeDef.guarded && !room.isMarked) {
                Tile tile = placeItem(room, 314);
                if (tile != null) {
                    int bonus = GameData.bonusFor(tile.encounter.type);
                    if (bonus != 0) {
                        tile.addBonus(bonus);
                    }

                    room.isMarked = true;
                    ++added;
                    if (added >= 3) {
                        return;
                    }
                }
            }
        }

    }

    private void placeItems() {
        // Draws up to MAX_ENCOUNTERS ability ids, gives each an encounter drawn from the level's
        // item bands, seals the board, then puts one item per ability into rooms away from
        // bossRoom. Abilities whose item could not be placed are cut from the end of the array.
        if (options.encounterSlots == 0) {
            return;
        }

        ArrayList selectedItems = new ArrayList<>();

        for (int slot = 0; slot < options.encounterSlots; ++slot) {
            int itemId = options.encounters.pick(rng);
            if (itemId != -1) {
                selectedItems.add(Integer.valueOf(itemId));
                if (selectedItems.size() >= MAX_ENCOUNTERS) {
                    break;
                }
            }
        }

        int len = selectedItems.size();
        if (len == 0) {
            return;
        }

        int levelIndex = board.levelIndex;
        int worldBonusIdx = levelIndex >= 15 ? 5 : 0;
        int midIdx = GameData.maxBand(levelIndex);
        int count = 0;

        for (int band = worldBonusIdx; band <= midIdx; ++band) {
            count += GameData.itemTables[band].length;
        }

        boolean bonusWorld;
        // Bonus worlds are level indexes 15 to 17, and below 12 those with index % 3 == 2, i.e. 2,
        // 5, 8 and 11.
        if (levelIndex >= 15) {
            bonusWorld = levelIndex - 15 < 3;
        } else {
            bonusWorld = levelIndex / 3 < 4 && levelIndex % 3 == 2;
        }

        int doubleCount = 2 * count;
        // Example in a bonus world: count 20 and a next band of 6 give 46. Draws 0–39 pick a
        // regular entry at draw / 2, so each regular entry has double weight; draws 40–45 pick
        // next-band entry draw − 40, and rare or complex ones are drawn again.
        int totalOdds = bonusWorld ? (doubleCount + GameData.itemTables[midIdx + 1].length) : count;
        board.abilities = new Ability[len];

        int idx = 0;
        while (idx < len) {
            Encounter encounter = null;
            int odds = rng.nextInt(totalOdds);
            if (!bonusWorld || odds < doubleCount) {
                if (bonusWorld) {
                    odds /= 2;
                }

                for (int worldIdx = worldBonusIdx; worldIdx <= midIdx; ++worldIdx) {
                    int[] table = GameData.itemTables[worldIdx];
                    if (odds < table.length) {
                        encounter = GameData.itemById(table[odds]);
                        break;
                    }

                    odds -= table.length;
                }
            } else {
                encounter = GameData.itemById(GameData.itemTables[midIdx + 1][odds - doubleCount]);
                if (encounter.isRare || encounter.hasComplexBehavior) {
                    continue;
                }
            }

            board.abilities[idx] = new Ability(encounter.type, rng.advance(), ((Integer) selectedItems.get(idx)).intValue());
            ++idx;
        }

        board.seal();

        // Put the abilities into rooms away from the boss room, relaxing the distance over time
        Room center = bossRoom;
        int bossCenterX = center.x + center.width / 2;
        int bossCenterY = center.y + center.height / 2;
        int radiusX = maxX / 2 - params.maxLen / 2;
        int radiusY = maxY / 2 - params.maxLen / 2;
        int safeCount = 0;
        // safeTier is the least room depth, dropping by one every 50 attempts; the distance needed
        // shrinks to 75% every 40 attempts and is waived for pinned rooms in bounded mode and
        // after attempt 130.
        int safeTier = 3;

        for (int attempt = 0; attempt < 150; ++attempt) {
            int attemptIdx = rng.nextInt(rooms.size());
            Room candidate = (Room) rooms.get(attemptIdx);
            TileSpec candidateDef = roomTypeDefs[candidate.shape];
            if (!isReserved(candidate) && !candidateDef.hidden && !candidateDef.guarded && !candidate.hasReward && !candidate.isSafe) {
                if (safeTier > 0 && attempt != 0 && attempt % 50 == 0) {
                    --safeTier;
                }

                if (candidate.depth >= safeTier) {
                    if (attempt != 0 && attempt % 40 == 0) {
                        radiusX = radiusX * 75 / 100;
                        radiusY = radiusY * 75 / 100;
                    }

                    if ((params.bounded && candidate.isPinned || attempt > 130
                            || Math.abs(bossCenterX - (candidate.x + candidate.width / 2)) >= radiusX
                            || Math.abs(bossCenterY - (candidate.y + candidate.height / 2)) >= radiusY)
                            && placeItem(candidate, safeCount + 190) != null) {
                        candidate.isSafe = true;
                        if (++safeCount >= len) {
                            break;
                        }
                    }
                }
            }
        }

        if (safeCount < len) {
            if (safeCount == 0) {
                board.abilities = null;
            } else {
                board.abilities = Arrays.copyOf(board.abilities, safeCount);
            }
        }
    }

    private void generate2(GameData.BoardState target, int seedValue) throws Exceptions.DegenException,
            Exceptions.GenStuckException {
        System.currentTimeMillis();
        board = target;
        GameData.DungeonInfo info = options = target.info;
        params = LEVEL_CONFIGS[info.level];
        seed = seedValue;
        // Negative seeds are negated. rngAux and board.random are seeded from random's next
        // values, so one seed decides all three sequences.
        if (seedValue < 0) {
            seed = -seedValue;
        }
        if (!quiet) {
            Logger.log("dng seed: " + seed);
        }
        random.setSeed(seed);
        rngAux.setSeed(random.nextSeed());
        board.random.setSeed(random.nextSeed());
        GenParams params = this.params;
        width = params.width;
        height = params.height;
        // Bounded boards swap width and height on a coin flip and pick a random mirror; horizontal
        // follows from the result.
        if (params.bounded) {
            if (random.nextInt(2) == 0) {
                width = params.height;
                height = params.width;
            }
            horizontal = width > height;
            horizontalLayout = horizontal;
            mirrored = random.nextInt(2) == 0;
        }
        board.width = width;
        board.height = height;
        board.area = area = width * height;
        areaWidth = width;
        areaHeight = height;
        // With basements on, the strip of gapCount cells is taken off the playable area along the
        // long axis.
        if (params.bounded) {
            int gap = params.gapCount;
            if (gap > 0 && params.heroTurns > 0) {
                if (horizontal) {
                    areaWidth = width - gap;
                } else {
                    areaHeight = height - gap;
                }
            }
        }
        board.update(true, false);
        cells = board.cells;
        roomIds = board.roomIds;
        // Fresh cells and -1 room ids for the whole board, so nothing from an earlier run carries
        // over.
        for (int index = 0; index < area; index++) {
            cells[index] = new GameData.Cell();
            roomIds[index] = -1;
        }
        board.objectList.clear();
        board.effectList.clear();
        board.hero = null;
        board.steps = 0;
        board.focus = null;
        rooms.clear();
        graph = null;
        endRoom = null;
        bossRoom = null;
        entryRoom = null;
        anchor = null;
        lastRoom = null;
        candidates.clear();
        endPiece = null;
        startPiece = null;
        finished = GameState.Levels.hasFlag(board.levelId);
        prepareLayout();
        splitArea();
        buildGraph();
        placeRooms();
        // Cells of reserved branch lines that no corridor used go back to empty.
        if (params.bounded) {
            for (int index = 0; index < area; index++) {
                GameData.Cell cell = cells[index];
                if (cell.type == 127) {
                    cell.type = 0;
                }
            }
        }
        if (params.bounded && anchor != null) {
            cells[anchor.y * width + anchor.x].set((byte) 3, (byte) 2);
            board.addObject(53, anchor.x, anchor.y, false);
        }
        if (options.forest) {
            prepareForest();
        }
        // Empty cells touching floor, walls or doors become walls
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = width * y + x;
                if (cells[index].type == 0) {
                    neighbors:
                    for (int ny = y > 0 ? y - 1 : y; ny < height && ny <= y + 1; ny++) {
                        for (int nx = x > 0 ? x - 1 : x; nx < width && nx <= x + 1; nx++) {
                            if ((ny != y || nx != x) && Util.isOneOf(cells[width * ny + nx].type, 1, 4, 3)) {
                                cells[index].setType((byte) 2);
                                break neighbors;
                            }
                        }
                    }
                }
            }
        }
        board.hero = new GameData.Hero(board);
        connectAllRooms();
        if (params.bounded) {
            buildExtension();
        }
        buildRoom(entryRoom);
        if (params.bounded && anchor != null) {
            int dx;
            if (horizontal) {
                // The end room is looked for one step from the anchor along the long axis, with
                // the sign taken from mirrored. If none is found, a nearby room is picked.
                dx = mirrored ? -1 : 1;
            } else {
                dx = 0;
            }
            int dy;
            if (horizontal) {
                dy = 0;
            } else {
                dy = mirrored ? -1 : 1;
            }
            // The end room is looked for ahead of the anchor with up to two turns, and
            // findMinorBossRoom is used when that finds nothing.
            if ((endRoom = findWordSlotAhead(anchor.x, anchor.y, dx, dy, 2)) == null) {
                endRoom = findMinorBossRoom(anchor.x, anchor.y, dx, dy);
            }
        }
        for (Room room : (ArrayList<Room>) rooms) {
            if (room == entryRoom) {
                continue;
            }
            buildRoom(room);
        }
        if (!options.forest) {
            carveCorridors();
            checkCorridors();
        }
        shapeRooms();
        // Unstyled rooms count all their cells as floor; styled rooms count only walkable cells
        // that still belong to them.
        for (Room room : (ArrayList<Room>) rooms) {
            if (room.style == 0) {
                room.floorCount = room.width * room.height;
                continue;
            }
            for (int dy = 0; dy < room.height; dy++) {
                for (int dx = 0; dx < room.width; dx++) {
                    int index = (room.y + dy) * width + room.x + dx;
                    if (cells[index].isWalkable() && roomIds[index] == room.id) {
                        room.floorCount++;
                    }
                }
            }
        }
        // Shared counts make each rule's limit cover both passes of assignRoomSpecs.
        int[] counts = new int[roomKinds.length];
        assignRoomSpecs(true, counts);
        assignRoomSpecs(false, counts);
        assignRoomKinds();
        if (options.forest) {
            forestPass();
        } else {
            corridorPass();
            doorPass();
        }
        if (options.forest) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = width * y + x;
                    GameData.Cell cell = cells[index];
                    byte type = cell.type;
                    // In forest mode, walls and doors away from room borders become types 7 and 8;
                    // such a cell may only carry object 53 or 28, and any other object throws.
                    if ((type == 2 || type == 3) && !isRoomBorder(x, y)) {
                        GameData.Tile tile = board.objects[index];
                        if (tile != null) {
                            if (!Util.isEither(tile.kind.id, 53, 28)) {
                                throw new RuntimeException("obj in forest wall/door");
                            }
                        } else if (cell.type == 2) {
                            cell.setType((byte) 7);
                        } else {
                            cell.setType((byte) 8);
                        }
                    }
                }
            }
            for (Room room : (ArrayList<Room>) rooms) {
                // Open gaps at random steps of 1 to 5 along each edge of closed forest rooms of at
                // least 5 by 5, skipping entrance, exit and shape-17 rooms.
                if (!room.open && !room.entrance && !room.exit && room.kind != 17 && room.width >= 5 && room.height >= 5) {
                    // Random gaps along each of the four edges
                    int top = room.y;
                    for (int x = room.x + rngAux.nextInt(5); x < room.x + room.width; x += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, x, top, false);
                    }
                    int bottom = room.y + room.height - 1;
                    for (int x = room.x + rngAux.nextInt(5); x < room.x + room.width; x += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, x, bottom, false);
                    }
                    for (int y = room.y + rngAux.nextInt(5); y < room.y + room.height; y += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, room.x, y, true);
                    }
                    int right = room.x + room.width - 1;
                    for (int y = room.y + rngAux.nextInt(5); y < room.y + room.height; y += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, right, y, true);
                    }
                }
            }
        }
        decoratePass();
        lightPass();
        if (startPiece != null && board.isValid(startPiece.pos)) {
            Util.Point pos = startPiece.pos;
            if (isReachable(pos.x, pos.y, null, false)) {
                board.addTile(startPiece, true);
            }
        }
        if (endPiece != null && board.isValid(endPiece.pos)) {
            Util.Point pos = endPiece.pos;
            if (isReachable(pos.x, pos.y, null, false)) {
                board.addTile(endPiece, true);
            }
        }
        GameData.Hero hero = board.hero;
        Util.Point heroPos = hero.pos;
        // The hero must stand on floor (type 1), else a critical GenStuckException.
        if (cells[heroPos.y * width + heroPos.x].type != 1) {
            throw new Exceptions.GenStuckException(true, "hero wrong pos");
        }
        hero.state = 1;
        board.placeHero(hero, true);
        if (options.forest) {
            for (Room room : (ArrayList<Room>) rooms) {
                if (!room.open && room.kind != 17 || room.sealed || room == lastRoom || candidates.contains(room)) {
                    continue;
                }
                candidates.add(room);
            }
        }
        populateRooms();
        if (!options.forest) {
            populateSide(true);
            populateSide(false);
        }
        placeEnemies();
        placeKeys();
        placeLoot();
        int minSpecial = options.specialMin;
        if (minSpecial > 0) {
            int wanted = random.nextRange(minSpecial, options.specialMax);
            int placed = 0;
            for (int attempt = 0; attempt < 5000; attempt++) {
                int x = random.nextInt(width - 2) + 1;
                int index = (random.nextInt(height - 2) + 1) * width + x;
                GameData.Cell cell = cells[index];
                // A special cell (flag 0x20) must be object-free floor with no door, no type-8
                // cell and no special cell among its four neighbours; up to 5000 probes.
                if (cell.isFloor() && board.objects[index] == null
                        && !Util.isEither(cells[index - 1].type, 3, 8) && !Util.isEither(cells[index + 1].type, 3, 8)
                        && !Util.isEither(cells[index - width].type, 3, 8) && !Util.isEither(cells[index + width].type, 3, 8)
                        && !cells[index - 1].isSpecial() && !cells[index + 1].isSpecial()
                        && !cells[index - width].isSpecial() && !cells[index + width].isSpecial()) {
                    cell.flags |= 0x20;
                    if (++placed >= wanted) {
                        break;
                    }
                }
            }
        }
        if (!options.forest) {
            finishDetails();
        }
        if (options.forest) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = width * y + x;
                    GameData.Cell cell = cells[index];
                    if (cell.isFloor()) {
                        // Forest: floor away from doors turns into type 9 on 18 in 100 rolls; a
                        // type-8 cell has 40 in 100 chances to seed 7 to 15 type-10 cells within 3
                        // cells, inside closed rooms where canGrow agrees.
                        if (board.objects[index] == null && cells[index - 1].type != 3 && cells[index + 1].type != 3
                                && cells[index - width].type != 3 && cells[index + width].type != 3
                                && random.nextInt(100) < 18) {
                            cell.set((byte) 9, (byte) 0);
                        }
                    } else if (cell.type == 8 && random.nextInt(100) < 40) {
                        int count = random.nextRange(7, 15);
                        for (int n = 0; n < count; n++) {
                            int nx = random.nextInt(7) + x - 3;
                            int ny = random.nextInt(7) + y - 3;
                            if ((nx != x || ny != y) && nx >= 1 && ny >= 1 && nx < width - 1 && ny < height - 1) {
                                int near = ny * width + nx;
                                short roomId = roomIds[near];
                                if (roomId != -1 && !((Room) rooms.get(roomId)).open && canGrow(near)) {
                                    cells[near].set((byte) 10, (byte) 0);
                                }
                            }
                        }
                    }
                }
            }
            for (Room room : (ArrayList<Room>) rooms) {
                if (room.kind == 21) {
                    // Rooms of kind 21 probe 70 to 99 percent of their area for cells to turn into
                    // type 10; probes may repeat.
                    int count = room.width * room.height * (rngAux.nextInt(30) + 70) / 100;
                    for (int n = 0; n < count; n++) {
                        int dx = rngAux.nextInt(room.width);
                        int dy = rngAux.nextInt(room.height);
                        int index = (room.y + dy) * width + room.x + dx;
                        if (roomIds[index] == room.id && canGrow(index)) {
                            cells[index].set((byte) 10, (byte) 0);
                        }
                    }
                }
            }
        }
        board.finalizeBoard(true);
        board.seed = seed;
        board.update(false, true);
        board.objectiveCount = board.countObjectives();
        // Counted after finalizeBoard; fewer objectives than branchLimit throws a critical
        // GenStuckException.
        if (board.objectiveCount < params.branchLimit) {
            throw new Exceptions.GenStuckException(true, "not enough objectives");
        }
    }

    private void shapeRooms() {
        // Applies each room's style: border walls (10), extensions (11), a central block (4), a
        // ring (5), pillars (14) or a cross of walls through the centre (12 and 13).
        for (Room room : (ArrayList<Room>) rooms) {
            int style = room.style;
            if (style == 10) {
                // Style 10: a border cell becomes wall (4, 1) wherever the cell just outside it is
                // not open, so existing openings stay passable.
                for (int x = room.x; x < room.x + room.width; x++) {
                    if (!cells[(room.y - 1) * width + x].isOpen()) {
                        cells[room.y * width + x].set((byte) 4, (byte) 1);
                    }
                    if (!cells[(room.y + room.height) * width + x].isOpen()) {
                        cells[(room.y + room.height - 1) * width + x].set((byte) 4, (byte) 1);
                    }
                }
                for (int y = room.y; y < room.y + room.height; y++) {
                    if (!cells[width * y + room.x - 1].isOpen()) {
                        cells[width * y + room.x].set((byte) 4, (byte) 1);
                    }
                    if (!cells[width * y + room.x + room.width].isOpen()) {
                        cells[width * y + room.x + room.width - 1].set((byte) 4, (byte) 1);
                    }
                }
                fillCorner(room.x, room.y, -1, -1);
                fillCorner(room.x + room.width - 1, room.y, 1, -1);
                fillCorner(room.x, room.y + room.height - 1, -1, 1);
                fillCorner(room.x + room.width - 1, room.y + room.height - 1, 1, 1);
                continue;
            }
            int crossFlags = 11;
            int floor = 0;
            if (style == 11) {
                extendRoom(room, -1, 0);
                extendRoom(room, 0, -1);
                extendRoom(room, 1, 0);
                extendRoom(room, 0, 1);
                continue;
            }
            int wallStyle = 3;
            if (style != 12 && style != 13) {
                if (style == 4) {
                    if (options.forest) {
                        floor = 4;
                    } else if (options.variant) {
                        floor = 3;
                    }
                    // Example, 9 by 9: rows and columns 3 to 5, a 3 by 3 block of type 4 with the
                    // chosen floor value.
                    for (int y = room.y + 3; y < room.y + room.height - 3; y++) {
                        for (int x = room.x + 3; x < room.x + room.width - 3; x++) {
                            cells[width * y + x].set((byte) 4, (byte) floor);
                        }
                    }
                    continue;
                }
                if (style == 5) {
                    int top = room.y + 2;
                    int bottom = room.y + room.height - 3;
                    int left = room.x + 2;
                    int right = room.x + room.width - 3;
                    // Ring inset by two: inner cells always become (4, 2); ring cells other than
                    // its corners do so on 40 in 100 rolls.
                    for (int y = top; y <= bottom; y++) {
                        for (int x = left; x <= right; x++) {
                            // Inner cells always, border cells except corners by chance
                            if (y != top && y != bottom && x != left && x != right
                                    || (y != top && y != bottom || x != left && x != right) && rngAux.nextInt(100) < 40) {
                                cells[width * y + x].set((byte) 4, (byte) 2);
                            }
                        }
                    }
                    continue;
                }
                if (style == 14) {
                    // Pillars of type 6 every third cell along the longer side: two rows when the
                    // short side is 9 or more, one row three cells in otherwise.
                    if (room.width <= room.height) {
                        for (int step = 2; step < room.height - 2; step += 3) {
                            if (room.width >= 9) {
                                cells[(room.y + step) * width + room.x + 2].setType((byte) 6);
                                cells[(room.y + step) * width + room.x + room.width - 3].setType((byte) 6);
                            } else {
                                cells[(room.y + step) * width + room.x + 3].setType((byte) 6);
                            }
                        }
                        continue;
                    }
                    for (int step = 2; step < room.width - 2; step += 3) {
                        if (room.height >= 9) {
                            cells[(room.y + 2) * width + room.x + step].setType((byte) 6);
                            cells[(room.y + room.height - 3) * width + room.x + step].setType((byte) 6);
                        } else {
                            cells[(room.y + 3) * width + room.x + step].setType((byte) 6);
                        }
                    }
                }
                continue;
            }
            int midX = room.width / 2;
            int midY = room.height / 2;
            // Style 13 uses flag 2 and wall style 0 without options.variant and flag 11 and style
            // 3 with it; style 12 uses flag 1 and style 1.
            if (style == 13) {
                if (!options.variant) {
                    crossFlags = 2;
                }
            } else {
                crossFlags = 1;
            }
            if (style == 13) {
                if (!options.variant) {
                    wallStyle = 0;
                }
            } else {
                wallStyle = 1;
            }
            // Example, width 9: midX 4, walls at offsets 0–2 and 6–8, a gap at 3–5. An end cell
            // whose outside neighbour is open is not walled but flagged, so a doorway there stays
            // usable.
            for (int offset = 0; offset < room.width; offset++) {
                if (offset < midX - 1 || offset > midX + 1) {
                    int index = (room.y + midY) * width + room.x + offset;
                    if (offset == 0 && cells[index - 1].isOpen()
                            || offset == room.width - 1 && cells[index + 1].isOpen()) {
                        if (cells[index].isWalkable()) {
                            cells[index].flags = (byte) crossFlags;
                        }
                    } else {
                        cells[index].set((byte) 4, (byte) wallStyle);
                    }
                }
            }
            for (int offset = 0; offset < room.height; offset++) {
                if (offset < midY - 1 || offset > midY + 1) {
                    int index = (room.y + offset) * width + room.x + midX;
                    if (offset == 0 && cells[index - width].isOpen()
                            || offset == room.height - 1 && cells[index + width].isOpen()) {
                        if (cells[index].isWalkable()) {
                            cells[index].flags = (byte) crossFlags;
                        }
                    } else {
                        cells[index].set((byte) 4, (byte) wallStyle);
                    }
                }
            }
            // The centre row and column, three cells each, get the flag where they are walkable.
            int centerX = room.x + room.width / 2;
            int centerY = room.y + room.height / 2;
            for (int delta = -1; delta < 2; delta++) {
                int index = width * centerY + centerX + delta;
                if (cells[index].isWalkable()) {
                    cells[index].flags = (byte) crossFlags;
                }
            }
            for (int delta = -1; delta < 2; delta++) {
                int index = (centerY + delta) * width + centerX;
                if (cells[index].isWalkable()) {
                    cells[index].flags = (byte) crossFlags;
                }
            }
        }
    }

    private int resolveLevel(int seed, boolean differentiate, int forced, GameState.ChapterEntry dialog) {
        // Order of precedence: an explicit forced level, then a matching enabled dialog entry when
        // differentiate is set, then the level for the seed, then the default from options.
        if (forced != 0) {
            return forced;
        }
        if (differentiate && dialog != null && dialog.forcedLevel != 0 && dialog.enabled && dialog.matches(0, board.levelId)) {
            return dialog.forcedLevel;
        }
        int direct = GameData.levelFor(seed);
        if (direct != 0) {
            return direct;
        }
        return GameData.defaultLevel(options, differentiate);
    }

    // Grows a cheapest-edge spanning tree from a random room, then adds back part of the remaining edges.
    private void buildConnections() {
        // Copies the current graph into a scratch graph and clears it. It then grows a tree
        // Prim-style from a random room, each round adding the cheapest edge from reached rooms to
        // an unreached one. Edges that would close a cycle are deferred, and part of them is added
        // back by cost rank.
        Graph graph = new Graph(cellCount2);
        for (int i = 0; i < cellCount2; i++) {
            TreeSet treeSet = (TreeSet) this.graph.adjacency.get(i);
            Iterator iterator = treeSet.iterator();
            while (iterator.hasNext()) {
                int intValue = ((Integer) iterator.next()).intValue();
                if (i < intValue)
                    graph.addEdge(i, intValue);
            }
        }

        this.graph.clear2();
        TreeSet reached = new TreeSet();
        ArrayList deferred = new ArrayList();
        reached.add(random.nextInt(cellCount2));

        boolean growing = true;
        ArrayList frontier = new ArrayList();
        while (growing) {
            Iterator fromIt = reached.iterator();
            while (fromIt.hasNext()) {
                int from = ((Integer) fromIt.next()).intValue();
                Iterator toIt = ((TreeSet) graph.adjacency.get(from)).iterator();
                while (toIt.hasNext()) {
                    int to = ((Integer) toIt.next()).intValue();
                    frontier.add( new Candidate(from, to, pairCost(from, to)) );
                }
            }
            if (!frontier.isEmpty()) {
                Collections.sort(frontier, new Candidate.AscendingCostComparator());
                int pick = 0;
                Candidate next = (Candidate) frontier.get(pick);
                reached.add(next.to);
                this.graph.addEdge(next.from, next.to);

                // Edges from the new room to rooms already reached are taken out of the scratch
                // graph, so the frontier only ever leads to unreached rooms; those that are not
                // tree edges are kept as deferred.
                Iterator toIt = ((TreeSet) graph.adjacency.get(next.to)).iterator();
                while (toIt.hasNext()) {
                    int other = ((Integer) toIt.next()).intValue();
                    if (reached.contains(other)) {
                        graph.removeEdge(toIt, other, next.to);
                        if (!this.graph.hasEdge(next.to, other)) {
                            deferred.add(new Candidate(next.to, other, pairCost(next.to, other)));
                        }
                    }
                }

                if (reached.size() == cellCount2) {
                    growing = false;
                }
            } else {
                // An empty frontier means the scratch graph is not connected; the loop ends with
                // the rooms reached so far.
                growing = false;
            }
            frontier.clear();
        }

        Collections.sort(deferred, new Candidate.AscendingCostComparator());
        // iterations is a share of the deferred edges, in units of 1/10000
        int budget = deferred.size() * params.iterations /10000 ;
        for (int i = 0; i < budget; i++) {
                int index = deferred.size() * 2 / 10 + random.nextInt(deferred.size() * 4/10);
                if (index < 0 || index >= deferred.size()) break;

                Candidate picked = (Candidate) deferred.get(index);
                // In hard mode an edge touching a dead room is added only on 20 in 100 rolls; a
                // rejected edge stays in the list.
                if (!options.hardMode ||
                        !((Room) rooms.get(picked.from)).isDead && !((Room) rooms.get(picked.to)).isDead ||
                                random.nextInt(100) >= 80) {
                    this.graph.addEdge(picked.from, picked.to);
                    deferred.remove(index);
                }
        }
    }

    private GameData.Placement findSpot(Room room) {
        // Finds a wall cell just outside the top or right side of room where a ladder bottom can
        // stand, within 40 random starts. Each start walks down from the top row or left from the
        // right column to the first room cell that is not a wall.
        for (int i = 0; i < 40; i++) {

            // pick a start cell on the top row or on the right column of the room
            int toPass = random.nextInt(room.width + room.height);
            boolean isSideLeft = toPass < room.width;
            if (!isSideLeft) toPass -= room.width;
            int x = isSideLeft ? room.x + toPass : room.x + room.width - 1;
            int y = isSideLeft ? room.y : room.y + toPass;
            int sideDelta = isSideLeft ? 0 : -1;
            int rowDelta = isSideLeft ? 1 : 0;

            while (true) {
                if (roomIds[y * width + x] == room.cost &&
                        this.cells[y * width + x].kind != 2) {
                    // the neighbouring cell outside the room that would hold the exit
                    int exitX = x - sideDelta;
                    int exitY = y - rowDelta;
                    int exit = exitY * width + exitX;
                    if (this.cells[exit].kind == 2 && board.tiles[exit] == null) {
                        boolean isBottomOpen =
                                exitY < height - 1 && this.cells[exit + width].isOpen() &&
                                        board.tiles[exit + width] == null &&
                                        exitX > 0 && this.cells[exit - 1].kind == 2 &&
                                        board.tiles[exit - 1] == null &&
                                        exitX < width - 1 && this.cells[exit + 1].kind == 2 &&
                                        board.tiles[exit + 1] == null;
                        boolean isLeftOpen =
                                exitX > 0 && this.cells[exit - 1].isOpen() &&
                                        board.tiles[exit - 1] == null &&
                                        exitY > 0 && this.cells[exit - width].kind == 2 &&
                                        board.tiles[exit - width] == null &&
                                        exitY < height - 1 && this.cells[exit + width].kind == 2 &&
                                        board.tiles[exit + width] == null;
                        // exactly one of the two directions has to be open
                        if ((isBottomOpen || isLeftOpen) && !(isLeftOpen && isBottomOpen)) {
                            boolean result = isLeftOpen ?
                                    (isFreeCell(exit - width - 1, true, 0) &&
                                            isFreeCell(exit + width - 1, true, 0)) :
                                    (isFreeCell(exit + width - 1, true, 0) &&
                                            isFreeCell(exit + width + 1, true, 0));

                            if (result) {
                                return new GameData.Placement(exitX, exitY, isLeftOpen);
                            }
                        }
                    }
                    break;
                }

                if (isSideLeft) {
                    y++;
                    if (y >= room.y + room.height - 1) break;
                } else {
                    x--;
                    if (x <= room.x + 1) break;
                }

            }
        }

        return null;
    }

    private void assignCellType(int index1, int index2, int value) {
        // index2 is the room-side neighbour of the wall cell index1, and value is the step along
        // the wall: 1 for horizontal walls and width for vertical ones.
        int roomCost = roomIds[index2];

        Room room =
                roomCost >= 0 && roomCost < rooms.size() ? (Room) rooms.get(roomCost) : null;
        int shape = room != null ? room.shape : 0;
        // Chosen in this order: locked room gives 1; hard mode outside dead rooms uses spec 19;
        // shape 0 gives −1; dead-end rooms give 12; shape 2 with bonusRoll gives 9 or 11 at even
        // odds; else the shape's own table or −1.
        byte typeId =
                room != null && room.isLocked ? 1 :
                (options.hardMode && (room == null || !room.isDead)) ?
                        ((byte) ROOM_KINDS[19].counts.pickWeighted(rngAux)) :
                        shape == 0
                                ? -1 :
                                (room.isDeadEnd()) ? 12
                                        : shape == 2 && options.bonusRoll
                                        ? rngAux.nextInt(100) < 50 ? (byte) 9 :
                                                        (byte) 11
                                        : ROOM_KINDS[shape].counts != null ? (byte) ROOM_KINDS[shape].counts.pickWeighted(rngAux)
                                        : -1;

        // −1 falls back to spec 18 in hard mode for rooms that are not pinned, and to spec 0
        // otherwise; a result of 0 marks nothing.
        if (typeId == -1) {
            typeId = (byte) ROOM_KINDS[options.hardMode && (room == null || !room.isPinned) ? 18 : 0].counts.pickWeighted(rngAux);
        }
        if (typeId == 0) return;

        this.cells[index1].marker = typeId;

        // Markers 9 and 15 spread to each neighbour along the wall on a 1 in 3 roll; marker 12 on
        // shape 1 spreads to both neighbours.
        if (typeId == 9 || typeId == 15) {
            if (rngAux.nextInt(3) == 0) {
                this.cells[index1 - value].marker = typeId;
            }
            if (rngAux.nextInt(3) == 0) {
                this.cells[index1 + value].marker = typeId;
            }
        } else if (typeId == 12 && shape == 1) {
            this.cells[index1 - value].marker = typeId;
            this.cells[index1 + value].marker = typeId;
        }
    }

    private GameData.Placement findPlacement(Room room, boolean strictFit, int markerOffset, boolean allowRoom, boolean bigSearch, GameData.EntityType entityType,
           boolean rotated, Util.Point references0, boolean usePoints, boolean checkFit) {
        // Returns the first random cell of room that passes every test, or null after 7 or 50
        // tries. References0 bends the draw toward a point, and the entity type adds checks for
        // open sides, solid walls, footprint, collisions and fit.
        int x = room.x;
        int y = room.y;
        int wx = room.width;
        int wy = room.height;

        // shrink the search area by the margin on each side
        if (markerOffset > 0) {
            // Example: margin 2 on a 9-wide room leaves columns 2 to 6; a 3-wide room loses at
            // most one column per side, since the shrink is capped at (w − 1) / 2.
            int deltaX = Math.min(markerOffset, (room.width - 1) / 2);
            int deltaY = Math.min(markerOffset, (room.height - 1) / 2);
            x += deltaX;
            y += deltaY;
            wx -= deltaX * 2;
            wy -= deltaY * 2;
        }

        boolean isBorderedEntity = entityType != null && entityType.isBordered();

        int iterations = bigSearch ? 50 : 7;

        for (int i = 0; i < iterations; i++) {

            int cx, cy;

            // With usePoints the cell is one of the four orthogonal neighbours of the reference
            // point, chosen at random.
            if (references0 != null && usePoints) {
                // a random orthogonal neighbour of the reference point
                cx = references0.x;
                cy = references0.y;
                int offset0 = random.nextInt(4);
                int mul0 = (offset0 & 1) != 0 ? 1 : -1;
                if ((offset0 & 2) != 0) {
                    cx += mul0;
                } else {
                    cy += mul0;
                }
            } else if (references0 != null && i < 40) {
                // a growing square around the reference point
                int size = i < 10 ? 3 : i < 20 ? 5 : i < 30 ? 7 : 9;
                int half = size / 2;
                cx = references0.x + random.nextInt(size) - half;
                cy = references0.y + random.nextInt(size) - half;
                if (cx < x || cy < y || cx >= x + wx || cy >= y + wy) continue;
            } else {
                cx = x + random.nextInt(wx);
                cy = y + random.nextInt(wy);
            }

            int index = cy * width + cx;
            if (roomIds[index] != room.cost || !canPlaceAt(cx, cy, allowRoom, strictFit)) continue;

            // check edges
            if (entityType != null) {
                // Side mask bit 2 needs the right and upper neighbours open and untiled; bit 1
                // needs the left and lower ones.
                if (entityType.sideMask != 0) {
                    if ((entityType.sideMask & 2) != 0) {
                        if (!this.cells[index + 1].isOpen() || board.tiles[index + 1] != null ||
                                !this.cells[index - width].isOpen() || board.tiles[index - width] != null)
                            continue;
                    }
                    if ((entityType.sideMask & 1) != 0) {
                        if (!this.cells[index - 1].isOpen() || board.tiles[index - 1] != null ||
                                !this.cells[index + width].isOpen() || board.tiles[index + width] != null)
                            continue;
                    }
                }
                if (entityType.strict) {
                    if (!this.cells[(cy - 1) * width + cx].isSolid() ||
                            !this.cells[cy * width + cx + 1].isSolid())
                        continue;
                }
            }

            if (isBorderedEntity) {
                boolean exit = false;
                // A bordered entity's footprint grows right and upward from the anchor cell, and
                // every other cell in it must pass canPlaceAt too.
                for (int dy = 0; dy < (rotated ? entityType.extentA : entityType.extentB) && !exit; dy++) {
                    for (int dx = 0; dx < (rotated ? entityType.extentB : entityType.extentA); dx++) {
                        if (dy == 0 && dx == 0) continue;
                        if (!canPlaceAt(cx + dx, cy - dy, allowRoom, strictFit)) {
                            exit = true;
                            break;
                        }
                    }
                }
                if (exit) continue;
            }

            if (checkFit && collidesWithRoom(cx, cy, entityType, rotated))
                continue;

            if (strictFit && !fitsAt(cx, cy, entityType, rotated))
                continue;

            return new GameData.Placement(cx, cy, rotated);
        }
        return null;
    }

    private void markSpecialCells() {
        // Four passes over the board that set cell markers: doors centred on room walls, wall-run
        // markers through assignCellType, and two kinds of corner markers.
        Iterator it;

        it = rooms.iterator();
        while(it.hasNext()) {
            Room room = (Room)it.next();
            // Rooms at least 5 by 5 that are not dead ends and not of shape 2, 13 or 14 (and, in
            // hard mode, only dead ones): draws 0–29 try the middle of the top wall and 30–59 the
            // middle of the right wall.
            if ((!options.hardMode || room.isDead) && !Util.isOneOf3(room.shape, 2, 13, 14) &&
                    (!room.isDeadEnd() && room.width >= 5 && room.height >= 5)) {
                int lucky = rngAux.nextInt(100);
                if (lucky < 60) {
                    if (lucky < 30) {
                        // above the middle of the top wall
                        if (this.cells[(room.y - 1) * width + (room.x + room.width / 2)].isClear() &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) - 1].kind == 2 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + 1].kind == 2 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width].kind == 1 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width - 1].kind == 1 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width + 1].kind == 1) {
                            this.cells[(room.y - 1) * width + (room.x + room.width / 2)].marker = 3;
                        }
                    } else {
                        // right of the middle of the right wall
                        if (this.cells[(room.y + room.height / 2) * width + (room.x + room.width)].isClear() &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - width].kind == 2 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) + width].kind == 2 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - 1].kind == 1 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - width - 1].kind == 1 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) + width - 1].kind == 1) {
                            this.cells[(room.y + room.height / 2) * width + (room.x + room.width)].marker = 3;
                        }
                    }
                }
            }
        }

        // Horizontal pass: three clear wall cells between soft cells, with border cells below, get
        // a marker from assignCellType for the middle cell; the extra skip of 2 plus the loop step
        // moves past the whole run.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                if (this.cells[y*width+x].isClear()) {
                    if (this.cells[y*width+x - 1].isClear() && this.cells[y*width+x + 1].isClear() &&
                            this.cells[y*width+x - 2].isSoft() && this.cells[y*width+x + 2].isSoft() &&
                            this.cells[y*width+x + width - 1].isBorder()) {
                        if (this.cells[y*width+x + width].isBorder() && this.cells[y*width+x + width + 1].isBorder()) {
                            assignCellType(y*width+x, y*width+x + width, 1);
                            x += 2;
                        }
                    }
                } else {
                    x++;
                }
            }
        }

        // Vertical pass of the same test, with the border on the left and a step of width.
        for (int x = 1; x < width; x++) {
            for (int y = 2; y < height - 2; y++) {
                if (this.cells[y*width+x].isClear()) {
                    if (this.cells[y*width+x - width].isClear() && this.cells[y*width+x + width].isClear() &&
                            this.cells[y*width+x - width * 2].isSoft() && this.cells[y*width+x + width * 2].isSoft() &&
                            this.cells[y*width+x - width - 1].isBorder()) {
                        if (!this.cells[y*width+x - 1].isBorder() || !this.cells[y*width+x + width - 1].isBorder())
                            continue;
                        assignCellType(y*width+x, y*width+x - 1, width);
                        y += 2;
                    }
                } else {
                    y++;
                }
            }
        }

        // Wall corners next to a complete room get marker 12. Other inner corners get 16 on 40 in
        // 100 rolls unless walls continue two cells away, and some outer corners get 17 on 35 in
        // 100 rolls.
        for (int x = 1; x < width; x++) {
            for (int y = 0; y < height - 1; y++) {
                if (this.cells[y*width+x].kind == 2) {
                    if (x < width - 1 && y > 0 &&
                            this.cells[y*width+x + 1].kind == 2 &&
                            this.cells[y*width+x - width].kind == 2 && isWordComplete(y*width+x + 1 - width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (this.cells[y*width+x - 1].kind == 2 && this.cells[y*width+x + width].kind == 2 &&
                            isWordComplete(y*width+x - 1 + width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (y > 0 && this.cells[y*width+x - 1].kind == 2 && this.cells[y*width+x - width].kind == 2 && isWordComplete(y*width+x - 1 - width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (x < width - 1 && this.cells[y*width+x + 1].kind == 2 && this.cells[y*width+x + width].kind == 2 && isWordComplete(y*width+x + 1 + width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (this.cells[y*width+x - 1].isClear() && this.cells[y*width+x + width].isClear()
                            && this.cells[y*width+x + width - 1].isBorder()) {
                        if (x >= 2 && this.cells[y*width+x - 2].hasKindOf(2, 7)) {
                            continue;
                        }
                        if (y < height - 2 && this.cells[y*width+x + width * 2].hasKindOf(2, 7)) {
                            continue;
                        }
                        if (rngAux.nextInt(100) < 40) {
                            this.cells[y*width+x].marker = 16;
                        }
                    } else if (x < width - 1 && y > 0 && this.cells[y*width+x + 1].kind == 2 &&
                            this.cells[y*width+x - width].kind == 2 && this.cells[y*width+x - 1].isCorner() &&
                            this.cells[y*width+x + width].isCorner() && this.cells[y*width+x + width - 1].isCorner() && rngAux.nextInt(100) < 35) {
                        this.cells[y*width+x].marker = 17;
                    }
                }
            }
        }
    }

    /** Assigns a tier to every room that has none yet */
    private void assignRoomKinds()
    {
        // Only rooms with tier 0 change, so tiers set earlier (by placeLastDoor, placeBossRoom or
        // others) are kept.
        for (Room room : (ArrayList<Room>)this.rooms)
        {
            if (room.tier != 0) continue;
            TileSpec spec = roomKinds[room.shape];
            if (options.altLayout && !room.isDead && spec.colHint == 0) {
                room.tier = 14;
            } else {
                int notice;
                if (room.shape == 1 && room.isDeadEnd()) {
                    room.tier = 4;
                } else if (spec.colHint != 0) {
                    room.tier = spec.colHint;
                } else {
                    // Draw out of 130: 0–19 tier 4, 20–29 tier 3, 30–39 tier 5, each only if the
                    // room qualifies; draws 40–129 leave tier 0.
                    notice = rngAux.nextInt(130);
                    if (notice < 20) {
                        if (!room.isLocked && !Util.isOneOf6(room.type,
                                10, 11, 12, 13, 4, 5)) {
                            room.tier = 4;
                        }
                    } else if (notice < 30) {
                        if (!room.isLocked
                                && room.shape != 4
                                && (Util.isOneOf2(room.type, 0, 5)
                                        || !options.restricted && Util.isOneOf3(room.type, 4, 7, 6))) {
                            room.tier = 3;
                        }
                    } else if (notice < 40) {
                        if (!room.isLocked) {
                            room.tier = 5;
                        }
                    }
                }
                if (room.tier == 0 && !room.isLocked && !room.isVisited) {
                    // Rooms still at tier 0 of type 0 or 1, 7 to 10 cells each way, with floor at
                    // the centre: draws below 50 give tier 8 on a 3 by 3 centre (below 20), a
                    // centre column (20–34) or a centre row (35–49).
                    if (Util.isOneOf2(room.type, 0, 1)
                            && !Util.isOneOf2(room.shape, 4, 8) && room.width >= 7 && room.height >= 7
                            && room.width < 11 && room.height < 11
                            && this.cells[(room.y + room.height / 2) * this.width + room.x + room.width / 2].isFloor())
                    {
                        notice = rngAux.nextInt(100);
                        int interim = 0;
                        boolean global;
                        boolean col;
                        boolean stripe;
                        if (notice < 50) {                   // tier 8 on a 3x3 center, a center column or a center row
                            room.tier = 8;
                            if (notice < 20) {
                                global = true;
                                col = false;
                                stripe = false;
                            } else if (notice < 35) {
                                col = true;
                                global = false;
                                stripe = false;
                            } else {
                                stripe = true;
                                col = false;
                                global = false;
                            }
                        } else {
                            stripe = false;
                            col = false;
                            global = false;
                        }
                        if (room.tier == 8) {
                            int begin;
                            // Example, 9 by 7 with the 3 by 3 centre: columns 3–5 and rows 2–4.
                            if (global) {
                                begin = room.width / 2 - 1;
                            } else {
                                begin = col
                                        ? room.width / 2
                                        : interim;
                            }
                            int top = global
                                    ? room.height / 2 - 1
                                    : (stripe ? room.height / 2 : interim);
                            int right = global
                                    ? begin + 3
                                    : (col ? begin + 1 : room.width);
                            int bottom = global
                                    ? top + 3
                                    : (stripe ? top + 1 : room.height);
                            for (int py = top; py < bottom; py++) {
                                for (int px = begin; px < right; px++) {
                                    int cellIdx = (room.y + py) * this.width + room.x + px;
                                    if (this.cells[cellIdx].isFloor()
                                            && this.roomIds[cellIdx] == room.cost) {
                                        this.cells[cellIdx].style = (byte)room.tier;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean canPlaceAt(int px, int py, boolean trustRoomId, boolean allowLite) {
        // The cell must be floor (or kind 1 when trustRoomId is false) with no tile, and all eight
        // neighbours must pass isFreeCell; above and right check side bit 1, below and left bit 2,
        // diagonals no bits.
        int cellIdx = py * this.width + px;
        return (trustRoomId ? this.cells[cellIdx].isFloor() : this.cells[cellIdx].kind == 1)
                && this.board.tiles[cellIdx] == null
                && this.isFreeCell(cellIdx - this.width, allowLite, 1)
                && this.isFreeCell(cellIdx + this.width, allowLite, 2)
                && this.isFreeCell(cellIdx - 1, allowLite, 2)
                && this.isFreeCell(cellIdx + 1, allowLite, 1)
                && this.isFreeCell(cellIdx - this.width - 1, allowLite, 0)
                && this.isFreeCell(cellIdx + this.width - 1, allowLite, 0)
                && this.isFreeCell(cellIdx - this.width + 1, allowLite, 0)
                && this.isFreeCell(cellIdx + this.width + 1, allowLite, 0);
    }

    private void assignRoomSpecs(boolean excludeVisited, int[] counts) {
        // The first pass (excludeVisited) considers only rooms with one opening that is a door and
        // is skipped under altLayout; the second takes any room still at shape 0. Rooms locked,
        // visited or of type 13 are never reshaped.
        if (this.options.altLayout && excludeVisited) return;
        int i = 0;
        while (i < this.rooms.size()) {
            Room room = (Room) this.rooms.get(i);
            if ((!excludeVisited || room.isReady(true))
                    && room.shape == 0
                    && !room.isLocked
                    && !room.isVisited
                    && room.type != 13) {
                PlacementRule rule = (this.options.altLayout
                        ? (room.isDead ? PATTERN_ALT : PATTERN_ALT_LIVE)
                        : (excludeVisited ? PATTERN_TINY : PATTERN_EASY))
                        .pick(this.random);
                // A picked rule applies only at board level countA or higher, under its limit, and
                // when the room size passes accepts.
                if (rule != null
                        && this.board.level >= rule.countA
                        && counts[rule.index] < rule.limit
                        && rule.accepts(room)) {
                    room.shape = rule.index;
                    counts[rule.index]++;
                    PlacementRule parent = rule.parent;
                    if (parent != null && this.board.level >= parent.countA && counts[parent.index] < parent.limit) {
                        int roll = this.random.nextInt(100);
                        if (roll < parent.cost) {                 // chance to upgrade to the follow-up rule
                            room.shape = parent.index;
                            counts[parent.index]++;
                        }
                    }
                }
            }
            i++;
        }
    }

    private boolean isValidDoorway(int corridorIdx, int roomIdx, int direction) {
        // The door cell must be a wall, the room cell floor inside a room. For a vertical approach
        // (direction 0) the wall must continue left and right, with floor beside the room cell and
        // inner cells two away; otherwise the same holds turned up and down.
        if (this.cells[roomIdx].isFloor() && this.roomIds[roomIdx] != -1 && this.cells[corridorIdx].kind == 2) {
            if ((direction == 0
                    || (this.cells[corridorIdx + this.width].kind == 2
                            && this.cells[corridorIdx - this.width].kind == 2
                            && this.cells[roomIdx + this.width].isFloor()
                            && this.cells[roomIdx - this.width].isFloor()
                            && this.cells[roomIdx + this.width * 2].isInner()
                            && this.cells[roomIdx - this.width * 2].isInner()))
                    && (direction != 0
                            || (this.cells[corridorIdx + 1].kind == 2
                                    && this.cells[corridorIdx - 1].kind == 2
                                    && this.cells[roomIdx + 1].isFloor()
                                    && this.cells[roomIdx - 1].isFloor()
                                    && this.cells[roomIdx + 2].isInner()
                                    && this.cells[roomIdx - 2].isInner()))) {
                return true;
            }
        }
        return false;
    }

    /** Decorate room interior/edges with shape features */
    private void addRoomFeatures(Room room) {
        // Picks a pattern for a new room by a roll and hands it to applyShape, applyShapeAt or
        // splitRoom. Rooms under 7 in either side are left plain, rooms of 7 or 8 get one of the
        // corner patterns, and larger rooms roll over the whole set.
        if (this.options.altLayout && !room.isDead) {
            if (room.width < 9 || room.height < 9) {
                if (room.width < 7 || room.height < 7) {
                    return;
                }
                int roll = this.random.nextInt(100);
                if (roll < 55) {
                    applyShape(room, 19);
                } else if (roll < 80) {
                    applyShape(room, 1);
                }
                if (Util.isOneOf2(room.type, 0, 1) && (room.width >= 11 || room.height >= 11 && this.lockCount < this.params.crossLimit)) {
                    applyShapeAt(room, 14, 17);
                }
                return;
            }
            // Alt layout, live rooms, draw out of 240: corner cuts (19, 1, 2, 3) up to 129, a
            // split 130–169 when allowed, a quarter cut 170–219, shape 17 above that for long
            // rooms under crossLimit.
            int roll = this.random.nextInt(240);
            if (roll < 55) {
                applyShape(room, 19);
            } else if (roll < 80) {
                applyShape(room, 1);
            } else if (roll < 100) {
                applyShape(room, 2);
            } else if (roll < 130) {
                applyShape(room, 3);
            } else if (roll < 170) {
                if (!this.options.compact && (!this.params.bounded || canSplit(room))) {
                    boolean horizontalLine = roll < 150;
                    // an anchor next to the room fixes the direction of the split
                    if (this.params.bounded && this.anchor != null) {
                        if (this.horizontal) {
                            if (this.anchor.x > room.x - 5 && this.anchor.x < room.x + room.width + 5) {
                                horizontalLine = true;
                            }
                        } else if (this.anchor.y > room.y - 5 && this.anchor.y < room.y + room.height + 5) {
                            horizontalLine = false;
                        }
                    }
                    splitRoom(room, horizontalLine ? 8 : 9, 2, true);
                }
            } else if (roll < 220) {
                applyShape(room, this.random.nextInt(4) + 15);
            } else if ((room.width >= 11 && room.height < 11 || room.height >= 11 && room.width < 11)
                       && this.lockCount < this.params.crossLimit) {
                applyShapeAt(room, 14, 17);
            }
        } else {
            if (room.width < 9 || room.height < 9) {
                if (room.width < 7 || room.height < 7) {
                    return;
                }
                if (this.random.nextInt(100) < 50) {
                    applyShape(room, 1);
                }
                if ((room.width >= 11 || room.height >= 11) && this.random.nextInt(100) < 50) {
                    applyShape(room, 14);
                }
                return;
            }
            // Normal layout, draw out of 235: patterns 1 to 3 below 45, 4 below 60, splits below
            // 100, shapes 3 with kinds 10 to 12 below 145, 13 for square rooms, 14 for long rooms,
            // quarter cuts below 200, 5 below 215; draws 215–234 leave the room plain.
            int roll = this.random.nextInt(235);
            if (roll < 15) {
                applyShape(room, 1);
            } else if (roll < 30) {
                applyShape(room, 2);
            } else if (roll < 45) {
                applyShape(room, 3);
            } else if (roll < 60) {
                if (!this.options.altLayout || room.isPinned) {
                    applyShape(room, 4);
                }
            } else if (roll < 100) {
                if (!this.options.compact && !this.options.altLayout && !room.isPinned) {
                    splitRoom(room, roll < 70 ? 6 : (roll < 80 ? 7
                            : (roll < 90 ? 8 : 9)), 2, true);
                }
            } else if (roll < 115) {
                if (!this.options.compact && !this.options.altLayout && !room.isPinned) {
                    applyShapeAt(room, 10, 3);
                }
            } else if (roll < 130) {
                if (!this.options.compact && (!this.options.altLayout || room.isPinned)) {
                    applyShapeAt(room, 11, 3);
                }
            } else if (roll < 145) {
                if (!this.options.compact && (!this.options.altLayout || room.isPinned) && room.width == room.height) {
                    applyShapeAt(room, 12, 3);
                }
            } else if (roll < 160) {               // square rooms only
                if (room.width == room.height && (!this.options.altLayout || room.isPinned)) {
                    applyShape(room, 13);
                }
            } else if (roll < 180) {               // non-square rooms only
                if (room.width >= 11 && room.height < 11 || room.height >= 11 && room.width < 11) {
                    applyShape(room, 14);
                }
            } else if (roll < 200) {
                applyShape(room, this.random.nextInt(4) + 15);
            } else if (roll < 215) {
                applyShape(room, 5);
            }
        }
    }

    /** False = blocked cell; flag selects the tile sides that must not be blocked */
    private boolean isFreeCell(int cellIdx, boolean allowLite, int flag) {
        // Door, type-8 and entry cells always block. allowLite adds solid tiles and occupied
        // cells. A nonzero flag rejects a tile whose side mask shares a bit with it.
        if (Util.isOneOf3(this.cells[cellIdx].kind, 3, 8, 5)) return false;
        if (allowLite) {
            GameData.Tile t = this.board.tiles[cellIdx];
            if (t != null && t.type.solid || this.cells[cellIdx].isOccupied()) return false;
        }
        if (flag != 0) {
            GameData.Tile t = this.board.tiles[cellIdx];
            return t == null || (t.type.sideMask & flag) == 0;
        }
        return true;
    }

    /** Place exit tile at a doorway on the area's edge */
    private void placeExit() throws Exceptions.GenStuckException {
        // Minimum room size: 25 cells when the exit encounter has no minion or guard, 35
        // otherwise.
        GameData.Encounter e = GameData.getEncounter(this.options.encounterId);
        int minArea = e.minionType == 0 && e.guardType == 0 ? 25 : 35;
        // The search starts from the area edge picked by mirrored and steps inward along the long
        // axis.
        boolean insetAlong = !this.mirrored, insetPerp = !this.horizontal;
        int dx = insetAlong ? 1 : -1, dy = 0;
        if (insetPerp) { dy = dx; dx = 0; }
        int ox = 0, oy = 0;
        if (!insetAlong) {
            if (insetPerp) { oy = this.areaHeight - 1; }
            else  { ox = this.areaWidth  - 1; }
        }
        int lo = (dx != 0 ? this.areaWidth : this.areaHeight) / 3;
        Util.Point hit = new Util.Point();
        for (int tries = 0; tries < 170; tries++) {
            int range = this.horizontal ? this.areaHeight : this.areaWidth;
            int along = this.random.nextInt(range - 6) + 3;
            hit.x = ox; hit.y = oy;
            if (dx == 0) hit.x = along + ox; else hit.y = along + oy;
            if (!probeEdge(hit, dx, dy, lo)) continue;
            int doorIdx = (hit.y + dy) * this.width + hit.x + dx;
            if (!this.isValidDoorway(hit.y * this.width + hit.x, doorIdx, dx)) continue;
            Room room = (Room)this.rooms.get(this.roomIds[doorIdx]);
            if (room.isDead || this.isReserved(room)) continue;
            // Size limit relaxes with the try count: the minimum until try 60, 25 cells until try
            // 90, any size after that. Dead and reserved rooms never qualify.
            if (tries > 90 || room.width * room.height >= (tries <= 60 ? minArea : 25)) {
                this.bossRoom = room;
                room.isStart = true;
                this.cells[hit.y * this.width + hit.x].set((byte)5, (byte)2);
                this.endPiece = new GameData.Tile((GameData.EntityType) GameData.entityTypes.get(52));
                this.endPiece.pos.x = hit.x + dx;
                this.endPiece.pos.y = hit.y + dy;
                // The marker sits beside the door cell, offset across the direction of entry.
                if (dx != 0) this.endPiece.pos.y += dx; else this.endPiece.pos.x += dy;
                this.endPiece.horizontal = dy == 0;
                return;
            }
        }
        throw new Exceptions.GenStuckException(true, "no place for exit");
    }

    /** Room has at most two neighbors, one of them a free ready room other than roomA and roomB */
    private boolean hasFreeNeighbor(int idx, int roomA, int roomB) {
        // A room with more than two openings or more than two graph neighbours fails at once.
        if (((Room)this.rooms.get(idx)).ready > 2) return false;
        TreeSet neighbors = (TreeSet)this.graph.adjacency.get(idx);
        if (neighbors.size() > 2) return false;
        for (Integer nIdx : (TreeSet<Integer>)neighbors) {
            Room other = (Room)this.rooms.get(nIdx);
            if (nIdx != roomA && nIdx != roomB && !other.isLocked && other.isReady(false)) return true;
        }
        return false;
    }

    /** Place the boss of an encounter in a room away from the entry room */
    private GameData.Creature placeBoss(int encounterType) throws Exceptions.GenStuckException {
        GameData.Encounter e = GameData.getEncounter(encounterType);
        int minArea = e.minionType == 0 && e.guardType == 0 ? 25 : 35;
        Room goal = this.entryRoom;
        int cx = goal.x + goal.width / 2;
        int cy = goal.y + goal.height / 2;
        int minExclusionX = this.areaWidth / 2 - this.params.maxLen / 2;
        // Example: areaWidth 61 and maxLen 11 give 25, cut to 18 at try 50 and 13 at try 100.
        // Pinned rooms in bounded mode, and any room after try 130, skip the distance test.
        int minExclusionY = this.areaHeight / 2 - this.params.maxLen / 2;       // exclusion zone around the entry room
        for (int tries = 0; tries < 170; tries++) {
            int idx = this.random.nextInt(this.rooms.size());
            Room room = (Room)this.rooms.get(idx);
            if (this.isReserved(room)) continue;
            if (tries > 90 || room.width * room.height >= (tries <= 60 ? minArea : 25)) {
                if (tries != 0 && tries % 50 == 0) {
                    minExclusionX = minExclusionX * 75 / 100;
                    minExclusionY = minExclusionY * 75 / 100;
                }
                if ((!this.params.bounded || !room.isPinned)
                        && tries <= 130
                        && Math.abs(cx - (room.x + room.width / 2)) < minExclusionX
                        && Math.abs(cy - (room.y + room.height / 2)) < minExclusionY) continue;
                // A room where placeItem finds no cell is left for another try; after 170 tries a
                // critical GenStuckException is thrown.
                GameData.Creature monster = this.placeItem(room, encounterType);
                if (monster != null) {
                    room.isShop = true;
                    return monster;
                }
            }
        }
        throw new Exceptions.GenStuckException(true, "no space for boss");
    }

    /** Reject rooms fit only for boss/shop/visited/pinned/reserved shape */
    private boolean isReserved(Room room) {
        // Rooms already used as shop, entry, exit, split half or pinned basement, and shapes
        // flagged locked, are left out of boss and end-room searches.
        return room.isShop || room.isLocked || room.isExit || room.isVisited || room.isPinned
                || roomKinds[room.shape].locked;
    }

    /** Place the encounter's extra monsters in the room */
    private void placeRequiredItems(GameData.Encounter e, Room room) {
        if (e.minionType == 0) return;
        // Places minionCount minions, and marks the room as a boss room even when some of them
        // found no cell.
        for (int i = 0; i < e.minionCount; i++) this.placeItem(room, e.minionType);
        room.isBoss = true;
    }

    /** Room cannot accept ordinary room items */
    private boolean isBlocked(Room room) {
        return room.isLocked || room.isVisited || room.isShop || roomKinds[room.shape].blocking;
    }

    /** Walk a corridor up to 8 steps, turning at most once, looking for a doorway into the target room */
    private boolean walkCorridor(int cx, int cy, int dx, int dy, int tgtRoom, boolean ped, boolean edgeOnly,
                                  Util.Point out, boolean doors) {
        // Leaves false at the board edge, at any room cell, at blocked cells or after 8 steps. A
        // door counts only if the cell beyond it belongs to tgtRoom; with ped, a door met before
        // any turn is refused. With doors set, every passed corridor cell is emptied and its tile
        // removed.
        int side1x = dx == 0 ? 1 : 0, side1y = dy == 0 ? 1 : 0;  // perpendicular probe
        int turned = 0;
        for (int step = 0; step < 8; step++) {
            cx += dx; cy += dy;
            if (cx <= 0 || cy <= 0) return false;
            if (cx >= this.width - 1 || cy >= this.height - 1) return false;
            int idx = cy * this.width + cx;
            if (this.roomIds[idx] != -1) return false;
            GameData.Cell cell = this.cells[idx];
            if (cell.kind == 3) {
                if (ped && turned == 0) return false;
                if (this.roomIds[(dy + cy) * this.width + cx + dx] == tgtRoom) {
                    out.x = cx; out.y = cy;
                    return true;
                }
                return false;
            }
            if (!cell.isPassable()) return false;
            GameData.Cell side1 = this.cells[(cy + side1y) * this.width + cx + side1x];
            GameData.Cell side2 = this.cells[(cy - side1y) * this.width + cx - side1x];
            // An opening at either side means a junction: the walk turns once toward the one open
            // side (isSide), provided the way ahead is walled. Openings on both sides or on
            // neither stop it, and edgeOnly refuses turns toward the right or downward side.
            if (side1.kind != 2 || side2.kind != 2) {
                if (turned != 0) return false;
                if (this.cells[(dy + cy) * this.width + cx + dx].kind != 2) return false;
                boolean edge1 = side1.isSide();
                boolean edge2 = side2.isSide();
                if (edge1 && edge2 || !edge1 && !edge2) return false;
                if (edgeOnly && (edge1 && side1x == 1 || edge2 && side1y == 1)) return false;
                // turn once toward the open side
                dx = dx == 0 ? 1 : 0;
                if (edge1) {
                    dy = dx ^ 1;
                } else {
                    dy = dx != 0 ? 0 : -1;
                    dx = dx != 0 ? -1 : 0;
                }
                side1x = dx == 0 ? 1 : 0;
                side1y = dy == 0 ? 1 : 0;
                turned = 1;
            }
            if (doors) {
                this.cells[idx].set((byte)0, (byte)0);
                GameData.Tile item = this.board.tiles[idx];
                if (item != null) this.board.removeTile(item);
            }
        }
        return false;
    }

    /** Tile at the position would touch a taken cell */
    private boolean collidesWithRoom(int px, int py, GameData.EntityType type, boolean horizontallyOriented) {
        // A plain tile is rejected when any of its eight neighbours is taken. A multi-cell tile
        // grows upward from the given cell, and the ring around its footprint, corners included,
        // is checked.
        int cellIdx = py * this.width + px;
        boolean isMulti = type != null && type.isMultiCell();
        int crossLen = 1;
        if (isMulti) {
            crossLen = horizontallyOriented ? type.width : type.height;
        }
        int firstIdx = cellIdx - (isMulti
                ? (horizontallyOriented ? type.height : type.width) * this.width
                : this.width);
        if (isTakenCell(firstIdx - 1) || isTakenCell(firstIdx + crossLen) || isTakenCell(this.width + cellIdx - 1) || isTakenCell(this.width + cellIdx + crossLen)) {
            return true;                                 // diagonal corners rejected
        }
        if (isMulti) {
            int topLen = horizontallyOriented ? type.width : type.height;
            for (int dx = 0; dx < topLen; dx++) {
                if (isTakenCell(firstIdx + dx) || isTakenCell(this.width + cellIdx + dx)) return true;
            }
            int sideLen = horizontallyOriented ? type.height : type.width;
            for (int dy = 0; dy < sideLen; dy++) {
                if (isTakenCell(cellIdx - this.width * dy - 1) || isTakenCell(cellIdx - this.width * dy + crossLen)) {
                    return true;
                }
            }
        } else if (isTakenCell(cellIdx - this.width) || isTakenCell(this.width + cellIdx)
                || isTakenCell(cellIdx - 1) || isTakenCell(cellIdx + 1)) {
            return true;                                 // plain tile: orthogonal neighbors rejected
        }
        return false;
    }

    /** Find a doorway into the target room from a cell, walking corridors in four directions */
    private boolean findDoorway(int px, int py, int tgtRoom, boolean ped, Util.Point out, boolean doors) {
        // The cell counts at once when the target room touches it on the left or below, and also
        // on the right or above unless ped is set. Otherwise corridors are walked down, left,
        // right and up, and ped limits only the last two.
        int cellIdx = py * this.width + px;
        if (this.roomIds[cellIdx - 1] == tgtRoom || this.roomIds[cellIdx + this.width] == tgtRoom) {
            out.x = px; out.y = py;
            return true;                             // already adjacent
        }
        boolean passScaled = ped;
        if (!passScaled && (this.roomIds[cellIdx + 1] == tgtRoom
                || this.roomIds[cellIdx - this.width] == tgtRoom)) {
            out.x = px; out.y = py;
            return true;
        }
        if (this.walkCorridor(px, py, 0, 1, tgtRoom, false, passScaled, out, doors)) return true;
        if (this.walkCorridor(px, py, -1, 0, tgtRoom, false, passScaled, out, doors)) return true;
        if (this.walkCorridor(px, py, 1, 0, tgtRoom, ped, passScaled, out, doors)) return true;
        if (this.walkCorridor(px, py, 0, -1, tgtRoom, ped, passScaled, out, doors)) return true;
        return false;
    }

    // PlacementRule — правило размещения; составное правило (weight + options) выбирает
    // одно из под-правил по весу через pick().

    private static class PlacementRule
    {
        /**
         * Fields read elsewhere: isRequired (exact count), isForced (placementFor), isLocked
         * (turns off strictFit), index (target shape or 0), id (count), cells (object types),
         * values (excluded shapes), countA and countB (progress or level needed), limit, parent,
         * cost, weight and options (composite picks), slot, alternate and reverse (follow-up
         * rule).
         */
        boolean isRequired;
        boolean isForced;
        boolean isLocked;
        int levelInfo;
        int minSize;           // минимум по обеим сторонам комнаты (0 = без ограничения)
        int maxSize;           // минимальный level комнаты (0 = без ограничения)
        int countA;
        int countB;
        PlacementRule parent;
        int slot;
        PlacementRule alternate;
        boolean reverse;
        boolean isOnce;
        int[] values;
        int limit = Integer.MAX_VALUE;
        int cost;              // вес этого правила внутри options[] составного правила
        int index;
        int id;
        boolean isGrouped;
        Util.WeightedPairs cells;
        int weight;            // собственный вес составного правила (доля «ничего не выбрано»)
        PlacementRule[] options;

        /**
         * Generic rule for any shape: index stays 0, id is the count and grouped selects the
         * 50-try search.
         */
        public PlacementRule(int id, boolean g, int ... values)
        {
            this.id = id;
            this.isGrouped = g;
            this.cells = new Util.WeightedPairs(values);
        }

        PlacementRule lock() { this.isLocked = true; return this; }
        PlacementRule markOnce() { this.isOnce = true; return this; }
        PlacementRule withParent(PlacementRule p) { this.parent = p; return this; }

        // проверка: комната подходит под ограничения правила по размеру и level
        boolean accepts(Room r)
        {
            // Example: a rule withSizeRange(5, 45) rejects a 4 by 8 room at any level and a 6 by 6
            // room of level 40.
            if (this.minSize != 0)
                if (r.width < minSize || r.height < minSize)
                    return false;
            if (this.maxSize != 0)
                if (r.level < this.maxSize)
                    return false;
            return true;
        }

        PlacementRule withValues(int ... values) { this.values = values; return this; }

        // выбор под-правила из options[] по weighted random:
        // возвращает null если r < this.weight (собственное правило),
        // или одно из options[] по нормализованному весу.
        PlacementRule pick(Util.LcgRandom rng)
        {
            // Example, lightGroup: total 130; a draw of 95 is past the 80 of no pick, leaves 15,
            // skips the first option of cost 10 and returns the second (shape 7). The last option
            // is returned without a test.
            if (this.options == null)
                return null;
            int total = this.weight;
            for (int i = 0; i < this.options.length; i++)
                total += this.options[i].cost;
            int r = rng.nextInt(total);
            if (this.weight > 0)
            {
                if (r < this.weight)
                    return null;
                r -= this.weight;
            }
            // итерируем по options, возвращаем первое с r < cost; последнее — fallback
            int i;
            for (i = 0; i < this.options.length - 1; i++)
            {
                PlacementRule opt = this.options[i];
                if (r < opt.cost)
                    return opt;
                r -= opt.cost;
            }
            return this.options[i];
        }

        PlacementRule withLimit(int limit) { this.limit = limit; return this; }
        PlacementRule withSizeRange(int minSize, int maxSize) { this.minSize = minSize; this.maxSize = maxSize; return this; }
        PlacementRule force() { this.isForced = true; return this; }
        PlacementRule withLevel(int levelInfo) { this.levelInfo = levelInfo; return this; }
        PlacementRule require() { this.isRequired = true; return this; }

        // конфиг alternate-правила: slot — индекс, reverse — флаг, alternate — ссылка.
        // alternate.isRequired автоматически = true.
        PlacementRule withAlternate(int slot, boolean reverse, PlacementRule alt)
        {
            // The follow-up rule fires in spawnFromRule when a placed object type equals slot.
            this.slot = slot;
            this.reverse = reverse;
            this.alternate = alt;
            alt.isRequired = true;
            return this;
        }

        PlacementRule withCountA(int n) { this.countA = n; return this; }
        PlacementRule withCounts(int a, int b) { this.countA = a; this.countB = b; return this; }

        // конструктор составного правила для weighted pick.
        public PlacementRule(int weight, PlacementRule ... options)
        {
            // Composite rule: pick chooses among options by their cost, with weight as the share
            // of no pick.
            this.weight = weight;
            this.options = options;
        }

        public PlacementRule(boolean required, int index, int id, boolean g, int ... values)
        {
            this.index = index;
            this.id = id;
            this.isGrouped = g;
            this.cells = new Util.WeightedPairs(values);
        }

        // под-правило для составного правила: вес cost и index
        public PlacementRule(int cost, int index) { this.cost = cost; this.index = index; }
    }

    // ===================================================================
    //                       публичная обёртка генерации
    // ===================================================================

    // повторяет generate2() до первой успешной попытки.
    // при любом исключении пишет лог, меняет seed (seed = seed * 69069 + 1) и пробует снова.
    // GenStuckException отправляется в отчёт об ошибках только если у него выставлен critical.

    public void generate(GameData.BoardState board, int seed)
    {
        // Repeats generate2 until it returns normally. A GenStuckException is logged and reported
        // only when critical; any other exception is logged and reported. Each failure changes the
        // seed by seed * 69069 + 1 in int arithmetic, e.g. 5 becomes 345346.
        while (true)
        {
            try
            {
                generate2(board, seed);
                return; // success
            }
            catch (Exceptions.GenStuckException e)
            {
                e.printStackTrace();
                Logger.log("dungen: " + seed + " - " + e.getMessage());
                if (e.critical)
                {
                    Exception ex = new Exception("dungen: " + seed + " - " + e.getMessage(), e);
                    UApp.instance.reportError(ex, false);
                }
            }
            catch (Exception e)
            {
                // любой другой эксепшен — логируем, отправляем в отчёт и повторяем
                e.printStackTrace();
                Logger.log("dungen: " + e.getMessage());
                Exception ex = new Exception("dungen: " + seed + " - " + e.getMessage(), e);
                UApp.instance.reportError(ex, false);
            }
            // рестарт с другим seed (LCG-шаг)
            Logger.log("dungen: trying other seed");
            seed = seed * 69069 + 1;
        }
    }

    /**
     * Room record for the dungeon layout.
     */
    private static class Room
    {
        /**
         * doorCount and spawnCount hold the x and y of the last door tryPlaceCell saw;
         * placeLastDoor and placeBossRoom start their doorway search there.
         */
        int doorCount;
        int depth;
        Util.Point center;
        int tier;
        boolean isVisited;
        boolean isLocked;
        boolean isPinned;
        boolean isExit;
        boolean isSpecial;
        boolean isShop;
        boolean isBoss;
        boolean isCorridor;
        boolean isFixed;
        boolean isStart;
        boolean isLinked;
        boolean isDead;
        boolean isMarked;
        boolean isSealed;
        boolean isSafe;
        int type;
        int shape;
        int spawnCount;
        int levelInfo;
        /**
         * ready counts openings on the border and stage counts doors, both filled by tryPlaceCell.
         */
        int ready;
        int stage;
        int x;
        int y;
        int width;
        int height;
        /**
         * cost is the room's index in rooms and the value its cells hold in roomIds.
         */
        int cost;

        Room(int x, int y, int width, int height, int cost)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.cost = cost;
        }

        // центр комнаты в дробных координатах
        public Geometry.FloatPoint centerPoint()
        {
            // Centre in fractional cells; centerX and centerY below round down instead.
            Geometry.FloatPoint p = new Geometry.FloatPoint(this.x + this.width * 0.5f, this.y + this.height * 0.5f);
            return p;
        }

        // целочисленные центры
        int centerX() { return this.x + this.width / 2; }
        int centerY() { return this.y + this.height / 2; }

        // stage == 1 и ready == 1; при any == false нужен ещё ненулевой doorCount
        boolean isReady(boolean any)
        {
            // Exactly one opening, and it is a door; with any false the recorded door x must also
            // be nonzero.
            return this.stage == 1 && this.ready == 1 && (any || this.doorCount != 0);
        }

        /**
         * Rooms behind a puzzle door and shapes 11 and 13 count as blocked.
         */
        boolean isBlocked()
        {
            return this.isFixed || Util.isOneOf2(this.shape, 13, 11);
        }

        // shape 1 или 4, type не 14, и хотя бы одна сторона не меньше 9
        boolean isDeadEnd()
        {
            // Only shapes 1 and 4 that are not type 14 and have at least one side of 9 or more.
            if (!Util.isOneOf2(this.shape, 1, 4))
                return false;
            if (this.type == 14)
                return false;
            if (this.width < 9 && this.height < 9)
                return false;
            return true;
        }

        /**
         * Special or shape-11 rooms that are also placeable.
         */
        boolean isSpecialReady(boolean any)
        {
            return (this.isSpecial || this.shape == 11)
                    && this.isPlaceable(any);
        }

        // готова и не заблокирована:
        boolean isPlaceable(boolean any)
        {
            // Not locked, not visited and ready: the test that placeLastDoor and placeBossRoom
            // apply to the room that gets the new door.
            return !this.isLocked && !this.isVisited
                    && this.isReady(any);
        }
    }

}
