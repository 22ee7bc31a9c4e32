package com.mimeno.jcross.dungen;

import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;
import debug.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

// Generates dungeon layouts.
public class Dungen {
    public static final DungeonConfig[] DUNGEON_TYPES;
    private static final RoomTemplate[] roomTemplates;
    private static final Blueprint WALL_TYPE;
    private static final Blueprint DOOR_TYPE;
    private static final Blueprint SPECIAL_TYPE;
    private static final Blueprint[] ROOM_TYPES;
    private static final Blueprint[] CORRIDOR_TYPES;
    private AdjacencyGraph graph;
    public int dungeonIndex;
    public boolean quiet;
    private ArrayList partitions;
    private int attempts;
    private DungeonConfig settings;
    private DungeonData.DungeonInstance grid;
    private DungeonData.DungenOptions settings2;
    private int dungeonId;
    private DungeonData.Tile[] tiles;
    private int width;
    private int height;
    private int area;
    private int areaWidth;
    private int rows;
    private short[] tileRoomIds;
    private int roomCount;
    private Room entryRoom;
    private Room bossRoom;
    private Room exitRoom;
    private Util.Point bossSpot;
    private boolean hasSecret;
    private boolean flipped;
    private DungeonData.Marker doorA;
    private DungeonData.Marker doorB;
    private boolean done;
    private Room activeRegion;
    private Util.Random2 rng;
    private Util.Random2 altRng;
    private ArrayList rooms;
    private ArrayList pendingRegions;

    public static class GenStuckException extends Exception {
        boolean fatal;

        /**
         * fatal marks a failure that the caller should not treat as retryable.
         */
        GenStuckException(boolean isFatal, String message) {
            super(message);
            this.fatal = isFatal;
        }
    }

    public static class DungeonConfig {
        boolean customized;
        int groupSize;
        int maxBosses;
        public int basementLimit;
        int corridorWidth;
        int extraWidth;
        int buildingBonus;
        public int corridorMin = 3;
        public int corridorMax = 11;
        public int doorChance = 15;
        public int lockChance = 99;
        public int attemptLimit = 1000;
        public int loopChance = 4;
        public int branchiness = 2;
        public int maxBasements = 2;
        public int bendiness = 3;
        public int width;
        public int height;
        public int depth;
        public int difficulty;
        public int endX;
        public int depthLimit;

        DungeonConfig(int width, int height, int depth, int difficulty, int endX, int depthLimit) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.difficulty = difficulty;
            this.endX = endX;
            this.depthLimit = depthLimit;
        }

        /**
         * attemptLimit also scales how many loop edges buildCorridors adds.
         */
        DungeonConfig setCapacity(int capacity) {
            this.attemptLimit = capacity;
            return this;
        }

        /**
         * Any call marks the type as customized, which turns on the axis swap, basement cut, boss
         * spot and exit placement.
         */
        DungeonConfig configure(int region, int lockCount, int maxKeyItem, int maxDoor, int maxFixture, int maxObject, int maxLock, int maxChal, int maxQuest) {
            this.groupSize = region;
            this.maxBosses = lockCount;
            this.corridorWidth = maxKeyItem;
            this.customized = true;
            this.extraWidth = maxDoor;
            this.buildingBonus = maxFixture;
            this.branchiness = maxObject;
            this.maxBasements = maxLock;
            this.bendiness = maxChal;
            this.basementLimit = maxQuest;
            return this;
        }
    }

    private static class AdjacencyGraph {
        public ArrayList adjacency;

        AdjacencyGraph(int nodeCount) {
            this.adjacency = new ArrayList(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                this.adjacency.add(new TreeSet());
            }
        }

        void clearAll() {
            for (int i = 0; i < this.adjacency.size(); i++) {
                ((TreeSet)this.adjacency.get(i)).clear();
            }
        }

        void connect(int a, int b) {
            ((TreeSet)this.adjacency.get(a)).add(Integer.valueOf(b));
            ((TreeSet)this.adjacency.get(b)).add(Integer.valueOf(a));
        }

        /**
         * Checks both sides, so an edge stored in only one direction still counts.
         */
        boolean isConnected(int a, int b) {
            return ((TreeSet)this.adjacency.get(a)).contains(Integer.valueOf(b)) || ((TreeSet)this.adjacency.get(b)).contains(Integer.valueOf(a));
        }

        void disconnect(Iterator iterator, int a, int b) {
            iterator.remove();
            // For a self-loop, the iterator removal already deleted the only entry.
            if (a == b) return;
            ((TreeSet)this.adjacency.get(a)).remove(Integer.valueOf(b));
        }
    }

    private static class Edge {
        int from;
        int to;
        int cost;

        Edge(int from, int to, int cost) {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }

        /**
         * Orders highest cost first.
         */
        static class ByWeightDesc implements Comparator {
            public int compareCost(Edge a, Edge b) {
                if (b.cost < a.cost) {
                    return -1;
                }
                return b.cost > a.cost ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareCost((Edge) a, (Edge) b);
            }
        }

        static class AscendingCostComparator implements Comparator {
            public int compareCost(Edge a, Edge b) {
                if (a.cost < b.cost) {
                    return -1;
                }
                return a.cost > b.cost ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareCost((Edge) a, (Edge) b);
            }
        }
    }

    // Grows a spanning tree over the room graph by cheapest edges, then adds back
    // some of the left-over edges as extra loops.
    private void buildCorridors() {
        // Copies the current room graph once per undirected pair (i < node). Connect() stores both
        // directions, so the copy stays symmetric. The original is then emptied to receive only
        // the chosen corridors.
        AdjacencyGraph all = new AdjacencyGraph(roomCount);
        for (int i = 0; i < roomCount; i++) {
            TreeSet nb = (TreeSet)graph.adjacency.get(i);
            for (Iterator j = nb.iterator(); j.hasNext(); ) {
                int node = ((Integer)j.next()).intValue();
                if (i < node) all.connect(i, node);
            }
        }
        graph.clearAll();
        TreeSet visited = new TreeSet();
        ArrayList pending = new ArrayList();
        visited.add(Integer.valueOf(rng.nextInt(roomCount)));
        ArrayList edges = new ArrayList();
        // Prim's algorithm: each round takes the cheapest edge from any visited room to a room
        // still in 'all'. If no such edge remains, the room graph is disconnected and the loop
        // stops with a partial tree.
        for (boolean changed = true; changed; edges.clear()) {
            for (Iterator i = visited.iterator(); i.hasNext(); ) {
                int st = ((Integer)i.next()).intValue();
                TreeSet nb = (TreeSet)all.adjacency.get(st);
                Iterator j2 = nb.iterator();
                while (j2.hasNext()) {
                    int nbr_node = ((Integer)j2.next()).intValue();
                    int cost = distanceBetween(st, nbr_node);
                    edges.add(new Edge(st, nbr_node, cost));
                }
            }
            if (!edges.isEmpty()) {
                Collections.sort(edges, new Edge.AscendingCostComparator());
                Edge best = (Edge)edges.get(0);
                visited.add(Integer.valueOf(best.to));
                graph.connect(best.from, best.to);
                TreeSet node_nb = (TreeSet)all.adjacency.get(best.to);
                Iterator it3 = node_nb.iterator();
                while (it3.hasNext()) {
                    int this_node = ((Integer)it3.next()).intValue();
                    if (visited.contains(Integer.valueOf(this_node))) {
                        // Drops the edge between two now-visited rooms from both sides of 'all',
                        // so later rounds never offer it again. The iterator form keeps the
                        // ongoing iteration over best.to's set valid.
                        all.disconnect(it3, this_node, best.to);

                        // Edges not used by the tree, such as a second route to an already visited
                        // room, are kept as candidates for extra loops.
                        if (!graph.isConnected(best.to, this_node)) {
                            pending.add(new Edge(best.to, this_node, distanceBetween(best.to, this_node)));
                        }
                    }
                }
                changed = visited.size() != roomCount;
            } else {
                changed = false;
            }
        }
        Collections.sort(pending, new Edge.AscendingCostComparator());
        // attemptLimit acts as a rate per 10000 here. For example, 50 leftover edges with the
        // default 1000 allow 5 extra loops, and fewer than 10 leftovers with the default allow
        // none.
        int max_pending = pending.size() * settings.attemptLimit / 10000;
        for (int k = 0; k < max_pending; k++) {
            // Picks from the 20%..60% band of the cost-sorted leftovers, skipping both the
            // shortest and the longest. With 10 leftovers the index is 2 + nextInt(4), so 2..5.
            int pidx = pending.size() * 2 / 10 + rng.nextInt(pending.size() * 4 / 10);
            if (pidx < 0 || pidx >= pending.size()) break;
            Edge e4 = (Edge)pending.get(pidx);
            // In forest mode, a loop touching a reserved room is refused 80% of the time. A
            // refused pick still uses up one of the max_pending tries.
            if (settings2.forest && (((Room)rooms.get(e4.from)).reserved || ((Room)rooms.get(e4.to)).reserved) && rng.nextInt(100) < 80) {
                continue;
            }
            graph.connect(e4.from, e4.to);
            pending.remove(pidx);
        }
    }


    private void generate2(DungeonData.DungeonInstance dng, int seed) throws Delaunay.DegenException, GenStuckException {
        System.currentTimeMillis();
        this.grid = dng;
        this.settings2 = this.grid.options;
        this.settings = DUNGEON_TYPES[this.settings2.typeIndex];
        this.dungeonId = seed;
        // Only the magnitude of the seed is used, so seed and -seed give the same dungeon.
        if (seed < 0) {
            this.dungeonId = -seed;
        }
        if (!this.quiet) Logger.log("dng seed: " + this.dungeonId);
        // altRng and seedRng are both seeded from rng in this fixed order. Moving any draw before
        // or between them changes every layout produced for a given seed.
        this.rng.setSeed(this.dungeonId);
        this.altRng.setSeed(this.rng.nextSeed());
        this.grid.seedRng.setSeed(this.rng.nextSeed());
        this.width = this.settings.width;
        this.height = this.settings.height;
        if (this.settings.customized) {
            // Customized types randomly swap width and height. hasSecret records whether the
            // result is wider than tall, and it later picks the axis for the basement cut and the
            // exit direction.
            if (this.rng.nextInt(2) == 0) {
                this.width = this.settings.height;
                this.height = this.settings.width;
            }
            this.hasSecret = this.width > this.height;
            this.flipped = this.rng.nextInt(2) == 0;
        }
        this.grid.width = this.width;
        this.grid.height = this.height;
        this.area = this.width * this.height;
        this.grid.area = this.area;
        this.areaWidth = this.width;
        this.rows = this.height;
        if (this.settings.customized) {
            int off = this.settings.basementLimit;
            // The basement strip is taken off the longer axis. For example, a 40x30 map with
            // basementLimit 6 leaves areaWidth 34.
            if (off > 0 && this.settings.maxBasements > 0) {
                if (this.hasSecret) {
                    this.areaWidth -= off;
                } else {
                    this.rows -= off;
                }
            }
        }
        this.grid.prepare(true, false);
        this.tiles = this.grid.tiles;
        this.tileRoomIds = this.grid.roomIds;
        // The grid object is reused, so every tile, room id and piece of per-run state is reset
        // before building.
        for (int i = 0; i < this.area; i++) {
            this.tiles[i] = new DungeonData.Tile();
            this.tileRoomIds[i] = -1;
        }
        this.grid.markers.clear();
        this.grid.pending.clear();
        this.grid.hero = null;
        this.grid.revision = 0;
        this.rooms.clear();
        this.graph = null;
        this.exitRoom = null;
        this.bossRoom = null;
        this.entryRoom = null;
        this.bossSpot = null;
        this.activeRegion = null;
        this.pendingRegions.clear();
        this.doorB = null;
        this.doorA = null;
        this.done = Guild.inst.isDungeonJadeGate(this.grid.kind);
        fillRooms();
        triangulate();
        buildCorridors();
        connectRooms();
        if (this.settings.customized) {
            for (int ii2 = 0; ii2 < this.area; ii2++) {
                DungeonData.Tile tile = this.tiles[ii2];
                // Type 127 appears to serve only during room and corridor building; after
                // connectRooms it is turned back into empty tiles.
                if (tile.type == 127) {
                    tile.type = (byte)0;
                }
            }
        }
        if (this.settings.customized) {
            if (this.bossSpot != null) {
                // The boss tile is set before the wall pass, so its empty neighbours get walls
                // around it.
                this.tiles[(this.bossSpot.y * this.width) + this.bossSpot.x].set((byte)3, (byte)2);
                this.grid.addFixture(53, this.bossSpot.x, this.bossSpot.y, false);
            }
        }
        if (this.settings2.forest) markDeadCells();
        // Empty cells next to floor, door or corridor cells become walls.
        for (int j2 = 0; j2 < this.height; j2++) {
            for (int i2 = 0; i2 < this.width; i2++) {
                int idx2 = (j2 * this.width) + i2;
                DungeonData.Tile c = this.tiles[idx2];
                if (c.type == 0) {
                    int y0 = j2 > 0 ? j2 - 1 : j2;
                    boolean finished = false;
                    while (!finished && y0 < this.height && y0 <= j2 + 1) {
                        int x0 = i2 > 0 ? i2 - 1 : i2;
                        while (x0 < this.width && x0 <= i2 + 1) {
                            // An empty tile becomes a wall if any of its up to 8 neighbours is of
                            // type 1, 4 or 3. At the map edge the neighbourhood is clipped. New
                            // walls are type 2, which is not in that set, so they never turn
                            // further tiles into walls during the same pass.
                            if ((y0 == j2 && x0 == i2) || !Util.isAnyOf(this.tiles[(y0 * this.width) + x0].type, 1, 4, 3)) {
                                x0++;
                            } else {
                                this.tiles[idx2].setType((byte)2);
                                finished = true;
                                break;
                            }
                        }
                        y0++;
                    }
                }
            }
        }
        this.grid.hero = new DungeonData.Hero(this.grid);
        placeEntry();
        if (this.settings.customized) placeExit();
        // The entry room gets walls before any other room. The remaining rooms follow after the
        // exit and boss rooms are chosen.
        addWalls(this.entryRoom);
        if (this.settings.customized && this.bossSpot != null) {
            int dx, dy;
            // The exit search runs along the long axis (x when hasSecret), and flipped reverses
            // its direction.
            if (this.hasSecret) { dx = this.flipped ? -1 : 1; dy = 0; }
            else { dx = 0; dy = this.flipped ? -1 : 1; }
            Room lr = this.exitRoom = findNearbyRoom(this.bossSpot.x, this.bossSpot.y, dx, dy, 2);
            if (lr == null) lr = findMinorBossRoom(this.bossSpot.x, this.bossSpot.y, dx, dy);
            this.exitRoom = lr;
        }
        for (Room room : (ArrayList<Room>) this.rooms) {
            if (room != this.entryRoom) addWalls(room);
        }
        if (!this.settings2.forest) placeCenterRoom();
        decorateRooms();
        for (Room path : (ArrayList<Room>) this.rooms) {
            // Shape 0 counts the whole rectangle. Other shapes count only floor tiles inside their
            // bounds that carry this room's index.
            if (path.shape == 0) {
                path.tileCount = path.width * path.height;
            } else {
                for (int i3 = 0; i3 < path.height; i3++) {
                    for (int ii3 = 0; ii3 < path.width; ii3++) {
                        int idx3 = ((path.top + i3) * this.width) + path.left + ii3;
                        if (this.tiles[idx3].isFloor() && this.tileRoomIds[idx3] == path.index) {
                            path.tileCount++;
                        }
                    }
                }
            }
        }
        int[] assignCount = new int[roomTemplates.length];
        // Both rule passes share assignCount, so type counts from the first pass limit the second.
        assignTypesFromRules(true, assignCount);
        assignTypesFromRules(false, assignCount);
        assignRoomTypes();
        if (this.settings2.forest) placeForestLayout();
        if (!this.settings2.forest) {
            placeLevers();
            placeLadders();
        }
        if (this.settings2.forest) {
            for (int i4 = 0; i4 < this.height; i4++) {
                for (int ii4 = 0; ii4 < this.width; ii4++) {
                    int idx4 = (this.width * i4) + ii4;
                    DungeonData.Tile t = this.tiles[idx4];
                    // In forest mode, walls and doors that touch no open room become types 7 and
                    // 8. Only fixtures of kind 53 or 28 may sit on such tiles; any other fixture
                    // aborts generation.
                    if ((t.type == 2 || t.type == 3) && !touchesOpenRoom(ii4, i4)) {
                        DungeonData.Marker w = this.grid.fixtures[idx4];
                        if (w != null) {
                            if (!Util.isEitherOf(w.fixture.kind, 53, 28)) {
                                throw new RuntimeException("obj in forest wall/door");
                            }
                        } else {
                            if (t.type == 2) t.setType((byte)7);
                            else t.setType((byte)8);
                        }
                    }
                }
            }
            for (Room path2 : (ArrayList<Room>) this.rooms) {
                if (!path2.reserved && !path2.fixed && !path2.sealed) {
                    int y2 = 0;
                    int x2 = 0;
                    // Only rooms of at least 5x5 (and not of type 16) get border marks. These are
                    // spaced 1..5 tiles apart along each of the four edges.
                    if (path2.type != 16 && path2.width >= 5 && path2.height >= 5) {
                        y2 = path2.top;
                        for (x2 = path2.left + this.altRng.nextInt(5); x2 < path2.left + path2.width; x2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, false);
                        }
                        y2 = (path2.top + path2.height) - 1;
                        for (x2 = path2.left + this.altRng.nextInt(5); x2 < path2.left + path2.width; x2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, false);
                        }
                        x2 = path2.left;
                        for (y2 = path2.top + this.altRng.nextInt(5); y2 < path2.top + path2.height; y2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, true);
                        }
                        x2 = (path2.left + path2.width) - 1;
                        for (y2 = path2.top + this.altRng.nextInt(5); y2 < path2.top + path2.height; y2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, true);
                        }
                    }
                }
            }
        }
        applyDecorations();
        clearAroundExits();
        if (this.doorA != null && this.grid.isInside(this.doorA.pos) && isPlaceable(this.doorA.pos.x, this.doorA.pos.y, null, false)) {
            this.grid.placeMarker(this.doorA, true);
        }
        if (this.doorB != null && this.grid.isInside(this.doorB.pos) && isPlaceable(this.doorB.pos.x, this.doorB.pos.y, null, false)) {
            this.grid.placeMarker(this.doorB, true);
        }
        // The hero must end up on a type 1 tile. Otherwise the whole attempt fails as fatal.
        if (this.tiles[(this.grid.hero.pos.y * this.width) + this.grid.hero.pos.x].type != 1) {
            throw new GenStuckException(true, "hero wrong pos");
        }
        this.grid.hero.state = 1;
        this.grid.placeHero(this.grid.hero, true);
        if (this.settings2.forest) {
            for (Room room2 : (ArrayList<Room>) this.rooms) {
                if (((room2.reserved || room2.type == 16) && !room2.special && room2 != this.activeRegion) && !this.pendingRegions.contains(room2)) {
                    this.pendingRegions.add(room2);
                }
            }
        }
        placeItems();
        if (!this.settings2.forest) {
            placeObjects(true);
            placeObjects(false);
        }
        spawnMonsters();
        populate();
        applyRoomTiles();
        if (this.settings2.minItems > 0) {
            int count = this.rng.nextRange(this.settings2.minItems, this.settings2.maxItems);
            int n = 0;
            int tries = 0;
            // Positions are drawn from the interior only, so idx5 +/- 1 and +/- width stay on the
            // map. After 5000 tries fewer than count tiles may be marked.
            while (tries < 5000) {
                tries++;
                int ix = 1 + this.rng.nextInt(this.width - 2);
                int iy = 1 + this.rng.nextInt(this.height - 2);
                int idx5 = (iy * this.width) + ix;
                DungeonData.Tile c2 = this.tiles[idx5];
                if (c2.isOpen() && this.grid.fixtures[idx5] == null && !Util.isEitherOf(this.tiles[idx5 - 1].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 + 1].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 - this.width].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 + this.width].type, 3, 8) && !this.tiles[idx5 - 1].isPassage() && !this.tiles[idx5 + 1].isPassage() && !this.tiles[idx5 - this.width].isPassage() && !this.tiles[idx5 + this.width].isPassage()) {
                    // Marks the tile with decor bit 32, keeping its other decor bits.
                    c2.decor = (byte) (c2.decor | 32);
                    n++;
                    if (n >= count) break;
                }
            }
        }
        if (!this.settings2.forest) placeKeys();
        if (this.settings2.forest) {
            for (int ty = 0; ty < this.height; ty++) {
                for (int tx = 0; tx < this.width; tx++) {
                    int tidx = (this.width * ty) + tx;
                    DungeonData.Tile c4 = this.tiles[tidx];
                    if (c4.isOpen()) {
                        if (this.grid.fixtures[tidx] == null && this.tiles[tidx - 1].type != 3 && this.tiles[tidx + 1].type != 3 && this.tiles[tidx - this.width].type != 3 && this.tiles[tidx + this.width].type != 3 && this.rng.nextInt(100) < 18) {
                            c4.set((byte)9, (byte)0);
                        }
                    } else if (c4.type == 8 && this.rng.nextInt(100) < 40) {
                        // 40% of type 8 tiles scatter 7..14 attempts within a 7x7 square around
                        // them. Hits on the centre, the map border, unowned tiles, reserved rooms
                        // and non-free corridors are skipped.
                        int cnt = this.rng.nextRange(7, 15);
                        for (int ketCnt = 0; ketCnt < cnt; ketCnt++) {
                            int ox = (tx + this.rng.nextInt(7)) - 3;
                            int oy = (ty + this.rng.nextInt(7)) - 3;
                            if ((ox != tx || oy != ty) && ox >= 1 && oy >= 1 && ox < this.width - 1 && oy < this.height - 1) {
                                int ofsIdx = (oy * this.width) + ox;
                                short ri = this.tileRoomIds[ofsIdx];
                                if (ri != -1 && !((Room)this.rooms.get(ri)).reserved && isFreeCorridor(ofsIdx)) {
                                    this.tiles[ofsIdx].set((byte)10, (byte)0);
                                }
                            }
                        }
                    }
                }
            }
            for (Room room3 : (ArrayList<Room>) this.rooms) {
                if (room3.type == 20) {
                    // About 70..99% of the room area is sampled. Positions may repeat, so fewer
                    // tiles than c5 may change.
                    int c5 = (room3.width * room3.height * (70 + this.altRng.nextInt(30))) / 100;
                    for (int qq = 0; qq < c5; qq++) {
                        int rx = this.altRng.nextInt(room3.width);
                        int ry = this.altRng.nextInt(room3.height);
                        int ridx = ((room3.top + ry) * this.width) + (room3.left + rx);
                        if (this.tileRoomIds[ridx] == room3.index && isFreeCorridor(ridx)) {
                            this.tiles[ridx].set((byte)10, (byte)0);
                        }
                    }
                }
            }
        }
        this.grid.seal(true);
        this.grid.seed = this.dungeonId;
        this.grid.prepare(false, true);
        this.grid.objectives = this.grid.countObjectives();
        // A layout with fewer objectives than settings.loopChance is rejected as fatal.
        if (this.grid.objectives < this.settings.loopChance) {
            throw new GenStuckException(true, "not enough objectives");
        }
    }

    /**
     * tx is the tile that receives decor; rooms_idx is the tile whose room id picks the rule;
     * offset is the step to the two side neighbours.
     */
    private void fillRoom(int tx, int rooms_idx, int offset) {
        short rid = this.tileRoomIds[rooms_idx];
        Room room = (rid < 0 || rid >= this.rooms.size()) ? null : (Room)this.rooms.get(rid);
        int rt = room != null ? room.type : 0;
        byte tile = -1;
        if (room != null && room.sealed) {
            tile = (byte)1;
        } else if (!this.settings2.forest || (room != null && room.reserved)) {
            if (rt != 0) {
                if (room.isLargeEnough()) {
                    tile = (byte)12;
                } else if (rt == 2 && this.settings2.altRules) {
                    if (this.altRng.nextInt(100) < 50) tile = (byte)9;
                    else tile = (byte)11;
                } else {
                    Util.IntArray choices = roomTemplates[rt].choices;
                    if (choices != null) tile = (byte)choices.pick(this.altRng);
                }
            }
        } else {
            Util.IntArray choices = roomTemplates[18].choices;
            tile = (byte)choices.pick(this.altRng);
        }
        // -1 means no rule chose a tile, so a template fallback is used. Forest maps use 17 for
        // non-special rooms and 0 otherwise.
        if (tile == -1) {
            int rt2 = this.settings2.forest ? ((room == null || !room.special) ? 17 : 0) : 0;
            tile = (byte)roomTemplates[rt2].choices.pick(this.altRng);
        }
        if (tile != 0) {
            this.tiles[tx].decor = tile;
            // Tiles 15 and 9 spread to each side neighbour with 1/3 chance each. Tile 12 in a type
            // 1 room always spreads to both neighbours.
            if (tile != 15 && tile != 9) {
                if (tile == 12 && rt == 1) {
                    this.tiles[tx - offset].decor = tile;
                    this.tiles[tx + offset].decor = tile;
                }
            } else {
                if (this.altRng.nextInt(3) == 0) this.tiles[tx - offset].decor = tile;
                if (this.altRng.nextInt(3) == 0) this.tiles[tx + offset].decor = tile;
            }
        }
    }


    /**
     * Precedence: an explicit itemId, then the quest item dropped by the boss, then the lookup for
     * k2_item_id, then the fallback.
     */
    private int chooseItemId(int k2_item_id, boolean quest, int itemId, Guild.Quest tempQuest) {
        if (itemId != 0) return itemId;
        if (quest && tempQuest != null && tempQuest.endByNpcReqItemId != 0 && tempQuest.bEndByNpcReqItemDropByBoss) {
            if (tempQuest.isQuestEndByDungeonNpc(0, this.grid.kind)) return tempQuest.endByNpcReqItemId;
        }
        int itemId2 = DungeonData.lookupItem(k2_item_id);
        if (itemId2 != 0) return itemId2;
        return DungeonData.fallbackItem(this.settings2, quest);
    }
}
