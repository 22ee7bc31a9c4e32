package com.mimeno.jcross.generator;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

@SuppressWarnings("ALL")
public class CrosswordGenerator {

    /**
     * Levels 0 to 3 keep the field defaults. Levels 4 to 7 go through configure, which is the only
     * place that sets bounded.
     */
    public static final GenParams[] LEVEL_CONFIGS = new GenParams[8];

    static {
        LEVEL_CONFIGS[0] = new GenParams(61, 61, 16, 22, 45, 80);
        LEVEL_CONFIGS[1] = new GenParams(71, 71, 20, 28, 55, 95);
        LEVEL_CONFIGS[2] = new GenParams(79, 79, 30, 38, 76, 130);
        LEVEL_CONFIGS[3] = new GenParams(79, 79, 40, 48, 125, 180);

        LEVEL_CONFIGS[4] = new GenParams(113, 35, 35, 45, 350 , 450).
                setIterations(8000).configure(2, 4, 11, 13, 17, 2, 3, 2, 14);

        LEVEL_CONFIGS[5] = new GenParams(147, 37, 48, 58, 380, 480).
                setIterations(8000).configure(3, 4, 11, 13, 17, 3, 4, 2, 18);

        LEVEL_CONFIGS[6] = new GenParams(177, 39, 60, 71, 420, 520).
                setIterations(8000).configure(3, 5, 11, 13, 17, 3, 4, 3, 18);

        LEVEL_CONFIGS[7] = new GenParams(219, 45, 75, 88, 450, 550).
                setIterations(8000).configure(4, 6, 11, 13, 17, 4, 5, 3, 20);
    }

    public static class GenParams {
        public int width;
        public int height;
        public int minBlack;
        public int maxBlack;
        public int difficulty;
        public int budget;
        public int minLen = 3;
        public int maxLen = 11;
        public int corridorMax = 15;
        public int maxAttempts = 99;
        public int iterations = 1000;
        public int branchLimit = 4;
        public int doorChance = 2;
        public int heroTurns = 2;
        public int crossLimit = 3;
        public int gapCount;
        int extraStart;
        int extraSize;
        int extraA;
        int extraB;
        int extraC;
        boolean bounded;

        /**
         * The remaining fields keep their declared defaults until setIterations or configure
         * changes them.
         */
        GenParams(int width, int height, int minBlack, int maxBlack, int difficulty, int budget) {
            this.width = width;
            this.height = height;
            this.minBlack = minBlack;
            this.maxBlack = maxBlack;
            this.difficulty = difficulty;
            this.budget = budget;
        }

        GenParams setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        GenParams configure(int extraStart, int extraSize, int extraA, int extraB, int extraC, int doorChance, int heroTurns, int crossLimit, int gapCount) {
            this.extraStart = extraStart;
            this.extraSize = extraSize;
            this.extraA = extraA;
            // bounded is true only for params built through configure.
            bounded = true;
            this.extraB = extraB;
            this.extraC = extraC;
            this.doorChance = doorChance;
            this.heroTurns = heroTurns;
            this.crossLimit = crossLimit;
            this.gapCount = gapCount;
            return this;
        }

    }

    private static class Graph {
        public ArrayList adjacency;

        /**
         * Nodes are numbered 0 to width-1; addEdge and hasEdge index beyond that fail.
         */
        Graph(int width) {
            adjacency = new ArrayList(width);
            for (int i = 0; i < width; i++) {
                adjacency.add(new TreeSet());
            }
        }

        /**
         * Keeps the node count and only empties each neighbour set.
         */
        void clear2() {
            for (int i = 0; i < adjacency.size(); i++) {
                ((TreeSet)adjacency.get(i)).clear();
            }
        }

        void addEdge(int a, int b) {
            ((TreeSet)adjacency.get(a)).add(b);
            ((TreeSet)adjacency.get(b)).add(a);
        }

        /**
         * addEdge always writes both sets, so either lookup would do. The check covers sets
         * changed one way elsewhere.
         */
        boolean hasEdge(int a, int b) {
            return ((TreeSet)adjacency.get(a)).contains(b) || ((TreeSet)adjacency.get(b)).contains(a);
        }

        /**
         * The iterator must sit on the other half of the edge, so that its removal and the removal
         * of b from a's set together drop both directions; a self-edge has only one entry, so the
         * second removal is skipped.
         */
        void removeEdge(Iterator i, int a, int b) {
            i.remove();
            if (a == b) return;
            ((TreeSet)adjacency.get(a)).remove(b);
        }
    }

    private static class TileSpec {
        boolean blocked;
        boolean endsRoom;
        boolean locked;
        boolean hidden;
        boolean guarded;
        boolean blocking;
        Util.WeightedPairs counts;
        int id;
        int col;
        int colHint;

        TileSpec(int id, @SuppressWarnings("SameParameterValue") int col, @SuppressWarnings("SameParameterValue") int colHint) {
            this.id = id;
            this.col = col;
            this.colHint = colHint;
        }

        TileSpec lock() {
            locked = true;
            return this;
        }

        TileSpec hide() {
            hidden = true;
            return this;
        }

        TileSpec makeWall() {
            blocking = true;
            return this;
        }

        TileSpec block() {
            blocked = true;
            return this;
        }

        TileSpec fix() {
            endsRoom = true;
            return this;
        }

        TileSpec markGuarded() {
            guarded = true;
            return this;
        }

        TileSpec setCounts(int... counts) {
            this.counts = new Util.WeightedPairs(counts);
            return this;
        }
    }

    /**
     * Each entry's position must match its id; the static block below checks this.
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

    private static final PlacementRule simpleGroup = new PlacementRule(80, new PlacementRule[] {
            new PlacementRule(20, 11).withSizeRange(5, 45).withCountA(7).withLimit(1)});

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

    private static final PlacementRule deepGroup = new PlacementRule(175, new PlacementRule[] {
            new PlacementRule(10, 15).withSizeRange(5, 40).withCountA(16).withLimit(2),
            new PlacementRule(10, 16).withSizeRange(5, 40).withCountA(16).withLimit(2),
            new PlacementRule(8, 20).withSizeRange(5, 40).withCountA(16).withLimit(1),
            new PlacementRule(10, 21).withSizeRange(5, 20).withLimit(3),
            new PlacementRule(7, 22).withSizeRange(5, 40).withCountA(17).withLimit(1)});

    private static final PlacementRule lightGroup = new PlacementRule(80, new PlacementRule[] {
            new PlacementRule(10, 4).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 7).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 8).withSizeRange(7, 0).withLimit(2),
            new PlacementRule(10, 9).withSizeRange(5, 45).withLimit(2),
            new PlacementRule(10, 10).withSizeRange(5, 45).withLimit(2)});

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
        // Entries are looked up by array position, so each position must equal its id. A mismatch
        // fails class initialisation.
        for (int i = 0; i < roomKinds.length; i++) {
            TileSpec rp = roomKinds[i];
            if (rp.id != i) throw new IllegalStateException("rpurpose wrong id: "+rp.id);
        }
    }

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
    private GameData.Board board;
    private GameData.Options options;
    private int cellCount;
    private GameData.Cell[] cells;
    private int width;
    private int height;
    private int areaX;
    private int areaY;
    private int areaSize;
    /**
     * A value of -1 means no room. Any other value is an index into rooms, so the room count must
     * fit in a short.
     */
    private short[] roomIds;
    private int placed;
    private Room startRoom;
    private Room exitRoom;
    private Room bossRoom;
    private Util.Point anchor;
    private boolean keyPlaced;
    private boolean lockPlaced;
    private GameData.Area firstArea;
    private GameData.Area secondArea;
    private boolean rebuild;
    private Room lastRoom;
    final int margin;
    private Util.RandomGen random;
    private Util.RandomGen rand;
    private ArrayList rooms;
    private ArrayList candidates;

    /**
     * Two separate generators, so draws from one never shift the sequence of the other.
     */
    public CrosswordGenerator() {
        margin = 3;
        random = new Util.RandomGen();
        rand = new Util.RandomGen();
        rooms = new ArrayList<>();
        candidates = new ArrayList<>();
    }

    /**
     * The order matters: the room-id test must come before rooms.get, because -1 marks a cell with
     * no room.
     */
    private boolean isWordComplete(int ps) {
        return cells[ps].isInRoom() && roomIds[ps] != (short) -1 && ((Room) rooms.get(roomIds[ps])).isBlocked();
    }

    /*
     * walks up to 8 cells in the given direction and returns the first large enough room reached,
     * turning aside at most 'remaining' times
     */
    private Room findWordSlotAhead(int x, int y, int dx, int dy, int remaining) {
        Room r;
        for (int i = 0; i < 8; i++) {
            x += dx;
            y += dy;
            // Stopping one cell short of every border keeps the later ps±1, ps±width and
            // look-ahead reads inside the array.
            if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1)
                break;
            int ps = x + y * width;
            /* can be only 1 or 3 */
            if (!Util.isOneOf2(cells[ps].kind, 1, 3))
                break;
            // The first cell that has a room id ends the walk either way. A reserved room or one
            // under 25 cells stops the search instead of being passed over.
            if (roomIds[ps] != (short) -1) {
                Room room = (Room) rooms.get(roomIds[ps]);
                if (isReserved(room))
                    break;
                // Area only, so 4x6=24 is rejected while 5x5 or 3x9 passes.
                if ((((Room) rooms.get(roomIds[ps])).width * ((Room) rooms.get(roomIds[ps])).height) < 5 * 5)
                    break;
                r = (Room) rooms.get(roomIds[ps]);
                return r;
            }
            // If the next cell straight ahead is not kind 1 or 3, the path has to turn here or
            // end.
            if (!Util.isOneOf2(cells[ps + dy * width + dx].kind, 1, 3)) {
                if (remaining <= 0)
                    break;
                int lx = 0;
                int ly = 0;
                // This picks the two side cells across the direction of travel: moving along x
                // checks above and below, and moving along y checks left and right.
                if (dx == 0)
                    lx++;
                if (dy == 0)
                    ly++;
                GameData.Cell c1 = cells[ps + ly * width + lx];
                GameData.Cell c2 = cells[ps - ly * width - lx];
                if (c1.kind == 2 && c2.kind == 2)
                    break;
                boolean c1d = c1.isPassable();
                boolean c2d = c2.isPassable();
                if (!c1d && !c2d)
                    break;
                // This is the unit step across the travel direction: (1,0) when moving vertically
                // and (0,1) when moving horizontally. Both sides may be tried, each with one turn
                // fewer.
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
                // A turn point never continues straight, even when neither side found a room.
                break;
            }
        }
        return null;
    }

    private void queueWord(Room room) {
        if (room.shape == 11)
            return;
        // Queuing the same room twice, or the room in lastRoom, is treated as an error. Shape 11
        // rooms are skipped silently instead.
        if (room == lastRoom || candidates.contains(room))
            throw new RuntimeException("wlr already added");
        candidates.add(room);
    }

    private void markBlockedSpan(Room room, int dx, int dy) {
        // The strip is two cells deep on the side given by dx/dy. Along that side it is inset by 3
        // at each end. For example, x=10, width=9, dx=0, dy=-1 gives columns 13 to 15 and rows y
        // and y+1. A room narrower than 7 gives an empty range, and nothing is marked.
        int ux1 = room.x + (dx == -1 ? 0 : (dx == 1 ? (room.width - 2) : 3));
        int ux2 = room.x + (dx == -1 ? 2 : (dx == 1 ? (room.width) : (room.width - 3)));
        int uy1 = room.y + (dy == -1 ? 0 : (dy == 1 ? (room.height - 2) : 3));
        int uy2 = room.y + (dy == -1 ? 2 : (dy == 1 ? (room.height) : room.height - 3));
        // Any solid cell in the row or column just outside that side aborts before anything is
        // marked, so the strip is never half-written.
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
        for (int y = uy1; y < uy2; y++)
            for (int x = ux1; x < ux2; x++)
                cells[x + y * width].setState((byte) 4, (byte) 1);
    }

    /*
     * counts a room border cell and, where no other door is close, turns an open cell into a door
     */
    private void tryPlaceCell(Room room, int x, int y, boolean alt, boolean linkedOnly) {
        int ps = x + y * width;
        GameData.Cell c = cells[ps];
        if (c.isOpen()) {
            // Only cells next to a room-linked cell whose room id equals room.cost qualify. alt
            // becomes true when that link is left or right, so the distance-2 spacing test below
            // runs along x. A vertical link leaves alt false and tests along y.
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
            // A door is allowed only if no neighbour to the left, right, above or below is already
            // kind 3. Unless relaxed, the four diagonal cells and the cells two steps away must
            // also not be kind 3. The x<2 and y<2 style checks keep the distance-2 reads inside
            // the grid.
            if (cells[ps - 1].kind != 3 && cells[ps + 1].kind != 3
                    && cells[ps - width].kind != 3 && cells[ps + width].kind != 3
                    && (options.relaxed || (alt
                            ? (x < 2 || cells[ps - 2].kind != 3) && (x >= width - 2 || cells[ps + 2].kind != 3)
                            : (y < 2 || cells[ps - 2 * width].kind != 3) && (y >= height - 2 || cells[ps + 2 * width].kind != 3))
                            && cells[ps - 1 - width].kind != 3 && cells[ps + 1 - width].kind != 3
                            && cells[ps - 1 + width].kind != 3 && cells[ps + 1 + width].kind != 3)) {
                // stage counts doors while ready counts every eligible border cell. doorCount and
                // spawnCount end up holding the x and y of the latest door.
                room.stage++;
                room.doorCount = x;
                room.spawnCount = y;
                c.markAs((byte) 3);
                // Locked rooms still get the door cell but no sub value and no emit.
                if (!room.isLocked) {
                    boolean special = options.relaxed && isSpecialCell(x, y);
                    // In relaxed mode an ordinary cell gets sub 3 and emit 28 about 10% of the
                    // time and then returns, so only special cells reach the roll below.
                    if (options.relaxed && !special) {
                        if (random.nextInt(100) < 10) {
                            c.sub = 3;
                            board.emit(28, x, y, false);
                        }
                        return;
                    }
                    // Roughly 25% of rolls set sub 1 and emit 27. When not relaxed, rolls 25 to 39
                    // (another 15%) emit 28 without changing sub.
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
        // The cells ahead (x+x1 and y+y1) are tested, but the cell itself and the ones behind
        // (x-x1 and y-y1) are reset. The caller must keep all five positions inside the grid.
        if(cells[x+width*(y+y1)].isSolid() || cells[x+width*y+x1].isSolid()) {
            cells[x+width*y].setState((byte) 1, (byte) 0);
            cells[x+width*y-x1].setState((byte) 1, (byte) 0);
            cells[x+width*(y-y1)].setState((byte) 1, (byte) 0);
        }
    }

}
