package com.mimeno.jcross.dungen;

import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import debug.DebugLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class Dungen {
    private static final int NO_ROOM = -1;

    private static final RoomTemplate[] roomTemplates;
    private AdjacencyGraph graph;
    private DungeonConfig settings;
    private DungeonData.DungeonInstance grid;
    private DungeonData.DungenOptions settings2;
    private DungeonData.Tile[] tiles;

    private int width;
    private int height;
    private int areaWidth;
    private int areaHeight;

    private short[] tileRoomIds;
    private int roomCount;

    private Room entryRoom;
    private Room bossRoom;
    private Room exitRoom;
    private Util.Point tmpPoint;

    private boolean done;
    private boolean hasSecret;

    private DungeonData.Marker entranceMarker;
    private DungeonData.Marker exitMarker;
    private boolean secretPlaced;
    private Room activeRegion;

    private Util.Random2 rng;
    private Util.Random2 altRng;
    private ArrayList rooms;

    /**
     * Reads tiles up to two rows or columns from center, and one from start, with no bounds check,
     * so both must sit inside the grid by that margin. A nonzero nsCheck tests the axis one row
     * apart (±width), zero tests ±1. start and both its neighbours on that axis must be type 2,
     * center's two neighbours floor, and the tiles two steps out solid.
     */
    private boolean canPlaceDoor(int start, int center, int nsCheck) {
        if (!tiles[center].isFloor())
            return false;
        if (tileRoomIds[center] == NO_ROOM)
            return false;
        if (tiles[start].type != 2)
            return false;


        if (nsCheck != 0) {


            if (tiles[start + width].type == 2 && tiles[start - width].type == 2) {
                if (tiles[center + width].isFloor() && tiles[center - width].isFloor()) {
                    if (tiles[center + width * 2].isSolid()) {
                        if (tiles[center - width * 2].isSolid()) {
                            return true;
                        }
                    }
                }
            }

        } else {
            if (tiles[start + 1].type == 2 && tiles[start - 1].type == 2) {
                if (tiles[center + 1].isFloor() && tiles[center - 1].isFloor()) {
                    if (tiles[center + 2].isSolid()) {
                        if (tiles[center - 2].isSolid()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private DungeonData.Monster placeBoss(int id) throws GenStuckException {
        // rooms must be larger when the boss brings extra spawns
        DungeonData.RoomData ent = DungeonData.getRoomData(id);
        int minRoomArea = (ent.spawnId == 0 && ent.extraSpawnId == 0) ? 25 : 35;

        Room entryRoom = this.entryRoom;
        int entranceX = entryRoom.x + entryRoom.width / 2;
        int entranceY = entryRoom.y + entryRoom.height / 2;

        // Distance thresholds start at half the area minus half the maximum corridor length and
        // shrink to 75% every 50 attempts. With areaWidth 60 and corridorMax 11 that is 25, then
        // 18 at attempt 50 and 13 at attempt 100.
        int maxDiffX = (this.areaWidth / 2 - (settings.corridorMax / 2));
        int maxDiffY = (this.areaHeight / 2 - (settings.corridorMax / 2));


        for (int f = 0; f < 170; f++) {
            // Rooms are drawn at random with repeats, so 170 attempts need not visit every room.
            int t = rng.nextInt(rooms.size());
            Room room = (Room) rooms.get(t);


            if (isLocked(room)) {
                continue;
            }
            // Size is relaxed in stages: attempts 0–60 need minRoomArea, 61–90 need 25 tiles, and
            // later ones accept any size.
            if (f <= 90 && (room.width * room.height < (f <= 60 ? minRoomArea: 25)))
                continue;

            if (f != 0) {
                if (f % 50 == 0) {
                    maxDiffX = (maxDiffX * 75 / 100);
                    maxDiffY = (maxDiffY * 75 / 100);
                }
            }

            // the boss room has to be far enough from the entrance, unless attempts run out
            if (!settings.customized || !room.special) {
                // A room is rejected only when it is close on both axes, and from attempt 131 on,
                // distance is not checked at all.
                if (f <= 130) {
                    int diffX = Math.abs(entranceX - (room.x + room.width / 2));
                    int diffY = Math.abs(entranceY - (room.y + room.height / 2));
                    if (diffX < maxDiffX && diffY < maxDiffY) continue;
                }
            }


            DungeonData.Monster boss = placeItemInRoom(room, id);
            if (boss == null) {
                continue;
            }

            room.bossPlaced = true;
            return boss;
        }

        // Thrown as fatal, so generate reports it before moving on to another seed.
        throw new GenStuckException(true, "no space for boss");
    }

    /**
     * An excludedFlags of 0 skips the flag test. The blocking test and the flag test are
     * independent, so either can reject a tile that has a marker.
     */
    private boolean isFreeTile(int idx, boolean checkBlocking, int excludedFlags) {
        if (Util.isOneOf3(tiles[idx].type, 3, 8, 5))
            return false;
        if (checkBlocking) {
            DungeonData.Marker marker = grid.markers[idx];
            if (marker != null) {
                if (marker.type.blocking)
                    return false;
            }
        }
        if (excludedFlags != 0) {
            DungeonData.Marker marker = grid.markers[idx];
            if (marker != null) {
                if ((marker.type.flags & excludedFlags) != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Failed placements are ignored, and hasSpawns is set even when spawnCount is 0 or every
     * placement fails.
     */
    private void spawnMonsters(DungeonData.RoomData ent, Room room) {
        if (ent.spawnId == 0)
            return;

        for (int i = 0; i < ent.spawnCount; i++) {
            placeItemInRoom(room, ent.spawnId);
        }

        room.hasSpawns = true;
    }

    /**
     * True only for a room with at most two links that has an open neighbour, judged by
     * isOpenFor(false). sameDoor, ignoreSpecialDoor and pinned rooms do not count. Passing NO_ROOM
     * for either excluded index excludes nothing, since room numbers are list indexes.
     */
    private boolean hasFreeNeighbour(int roomNum, int sameDoor, int ignoreSpecialDoor) {
        if (((Room) rooms.get(roomNum)).degree > 2) {
            return false;
        }

        TreeSet<Integer> adj = (TreeSet<Integer>) (graph.adjacency.get(roomNum));
        if (adj.size() > 2)
            return false;

        for (int nextRoomNum: adj) {
            Room nextRoom = (Room) (rooms.get(nextRoomNum));
            if (nextRoomNum != sameDoor && nextRoomNum != ignoreSpecialDoor && !nextRoom.pinned) {
                if (nextRoom.isOpenFor(false)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Walks up to 8 tiles from (x, y); the walk may turn once where one side wall opens.
    private boolean walkCorridor(int x, int y, int dx, int dy, int roomNum, boolean requireTurn, boolean parallelTest, Util.Point cornerOut, boolean clearWalls) {
        int sideX = dx == 0 ? 1 : 0;
        int sideY = dy == 0 ? 1 : 0;
        boolean turned = false;
        for (int f = 0; f < 8; f++) {
            x += dx;
            y += dy;

            // Staying off the border row and column keeps the ±1 side reads and look-ahead reads
            // below in range.
            if( x <= 0 || y <= 0 || x >= this.width - 1 || y >= this.height - 1 ) {
                return false;
            }

            final int idx = y * this.width + x;

            if(tileRoomIds[idx] != -1) {
                return false;
            }

            if(tiles[idx].type == 3) {
                if( requireTurn && !turned)
                    return false;
                if(tileRoomIds[(idx) + dx + dy * this.width] != roomNum) {
                    return false;
                }
                cornerOut.x = x;
                cornerOut.y = y;
                return true;
            }

            if(!tiles[idx].isWalkable()) {
                return false;
            }

            DungeonData.Tile sideA = tiles[(x + sideX) + (y + sideY) * this.width];
            DungeonData.Tile sideB = tiles[(x - sideX) + (y - sideY) * this.width];
            // A side opening is taken only when the tile ahead is type 2 and exactly one side is
            // open. The walk then turns toward that side, and a second opening after the turn ends
            // it.
            if (sideA.type != 2 || sideB.type != 2) {
                if (turned) {
                    return false;
                }

                if (tiles[(idx) + dx + dy * this.width].type != 2) {
                    return false;
                }

                boolean dA = sideA.isOpen();
                boolean dB = sideB.isOpen();
                if( (dA && dB) || (!dA && !dB) ) {
                    return false;
                }

                // With parallelTest, a turn to +x while moving vertically, or to -y while moving
                // horizontally, is refused.
                if(parallelTest && ((dA && sideX == 1) || (dB && sideY == 1))) {
                    return false;
                }

                boolean wasVertical = dx == 0;
                if (dA) {
                    dx = wasVertical ? 1 : 0;
                    dy = wasVertical ? 0 : 1;
                } else {
                    dx = wasVertical ? -1 : 0;
                    dy = wasVertical ? 0 : -1;
                }
                sideX = dx == 0 ? 1 : 0;
                sideY = dy == 0 ? 1 : 0;
                turned = true;
            }

            // Tiles are cleared as the walk advances, so a walk that fails later keeps the tiles
            // it already passed cleared.
            if (clearWalls) {
                tiles[idx].set((byte) 0, (byte) 0);
                DungeonData.Marker wall = grid.markers[idx];
                if (wall != null)
                    grid.removeMarker(wall);
            }
        }

        return false;
    }

    /**
     * Covers rooms with an item, special rooms and corridor-allowing templates, which isExcluded
     * does not; isExcluded checks the template's excluded flag instead.
     */
    private boolean isLocked(Room room) {
        return room.bossPlaced ||
            room.pinned ||
            room.hasItem ||
            room.reserved ||
            room.special ||
            roomTemplates[room.tileType].allowsCorridor
        ;
    }

    private boolean findDoorPoint(int x, int y, int roomNum, boolean parallelTest, Util.Point cornerOut, boolean clearWalls) {
        int idx = (y) * width + (x);
        // A room directly at -x or +y counts at once; +x and -y count only without parallelTest.
        if (tileRoomIds[(idx) - 1] == roomNum || tileRoomIds[(idx) + width] == roomNum) {
            cornerOut.x = x;
            cornerOut.y = y;
            return true;
        }

        if (!parallelTest) {
            if( tileRoomIds[(idx) + 1] == roomNum || tileRoomIds[(idx) - width] == roomNum ) {
                cornerOut.x = x;
                cornerOut.y = y;
                return true;
            }
        }

        // Directions are tried as +y, -x, +x, -y, and the first success wins. With parallelTest
        // only the +x and -y walks need a turn. Each attempt may clear tiles even if it fails.
        if (walkCorridor(x, y, 0, 1, roomNum, false, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, -1, 0, roomNum, false, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, 1, 0, roomNum, parallelTest, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, 0, -1, roomNum, parallelTest, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        return false;
    }


    private boolean isExcluded(Room room) {
        return room.pinned ||
            room.reserved ||
            room.bossPlaced ||
            roomTemplates[room.tileType].excluded;
    }

    /**
     * Follows tiles of type 1 or 3 for up to 8 steps and returns the first room reached. It
     * returns null when that room is locked or covers under 25 tiles (5×5 passes, 4×6 does not).
     * walkedSideWays is the number of turns still allowed; 0 means straight only.
     */
    private Room findNearbyRoom(int x, int y, int goDX, int goDY, int walkedSideWays) {
        for (int t = 0; t < 8; t++) {
            x += goDX;
            y += goDY;
            if( x <= 0 || y <= 0 || x >= this.width - 1 || y >= this.height - 1 ) {
                return null;
            }
            int idx = y * this.width + x;
            if(!Util.isOneOf(tiles[idx].type, 1, 3)) {
                return null;
            }
            if(tileRoomIds[idx] != NO_ROOM) {
                Room room = (Room) rooms.get(tileRoomIds[idx]);
                if (isLocked(room))
                    return null;
                if (room.width * room.height < 25)
                    return null;
                return room;
            }

            // While the next tile is passable the walk goes straight; otherwise it may only turn.
            idx = (y + goDY) * this.width + x + goDX;
            if (Util.isOneOf(tiles[idx].type, 1, 3))
                continue;

            if (walkedSideWays <= 0)
                return null;

            int goDX2 = goDX == 0 ? 1 : 0;
            int goDY2 = goDY == 0 ? 1 : 0;
            DungeonData.Tile maybeA = tiles[(x + goDX2) + (y + goDY2) * this.width];
            DungeonData.Tile maybeB = tiles[(x - goDX2) + (y - goDY2) * this.width];
            if (maybeA.type == 2 && maybeB.type == 2)
                return null;

            final boolean dA = maybeA.isOpen();
            final boolean dB = maybeB.isOpen();

            if (!dA && !dB) // no free path
                return null;

            // Side A leads to +x when moving vertically and to +y when moving horizontally; side B
            // leads the opposite way. Each branch recurses with one turn fewer, so depth is
            // bounded by walkedSideWays.
            int turnDX = goDX == 0 ? 1 : 0;

            if (dA) {
                Room discoveredRoom = findNearbyRoom(x, y, turnDX, turnDX ^ 1, walkedSideWays - 1);
                if (discoveredRoom != null) {
                    return discoveredRoom;
                }
            }

            if (dB) {
                Room discoveredRoom = findNearbyRoom(x, y, turnDX != 0 ? -1 : 0, turnDX != 0 ? 0 : -1, walkedSideWays - 1);
                if (discoveredRoom != null) {
                    return discoveredRoom;
                }
            }

            // After trying the sides the walk never resumes straight, since the tile ahead is not
            // passable.
            return null;
        }

        return null;
    }

    /**
     * (x, y) is the bottom-left cell of the footprint. The footprint spans rows y-sizeY+1..y and
     * columns x..x+sizeX-1, with the sizes swapped when rotation is set. Only the ring around it
     * is tested, not the cells themselves: a 2×3 fixture checks 4 corners, 2+2 top and bottom and
     * 3+3 side tiles, 14 in all. A null or single-cell plan checks the eight neighbours.
     */
    private boolean overlapsRoom(int x, int y, DungeonData.Fixture combinedPlan, boolean rotation) {
        int idx = y * this.width + x;

        boolean isFixture = combinedPlan != null && combinedPlan.isMultiCell();
        int planWidth = !isFixture ? 1 : rotation ? combinedPlan.sizeY : combinedPlan.sizeX;
        int innerY = this.width * (isFixture ? (rotation ? combinedPlan.sizeX : combinedPlan.sizeY) : 1);

        // corners
        if (hasEntityAt(idx - innerY - 1) ||
            hasEntityAt(idx - innerY + planWidth) ||
            hasEntityAt(idx + this.width - 1) ||
            hasEntityAt(idx + this.width + planWidth))
            return true;

        if (isFixture) {
            for (int t = 0, f = rotation ? combinedPlan.sizeY : combinedPlan.sizeX; t < f; t++) {
                if (hasEntityAt(idx - innerY + t) || hasEntityAt(idx + this.width + t))
                    return true;
            }
            for (int t = 0, f = rotation ? combinedPlan.sizeX : combinedPlan.sizeY; t < f; t++) {
                if (hasEntityAt(idx - this.width * t - 1) || hasEntityAt(idx - this.width * t + planWidth))
                    return true;
            }
        } else {
            if (hasEntityAt(idx - this.width) || hasEntityAt(idx + this.width) || hasEntityAt(idx - 1) || hasEntityAt(idx + 1))
                return true;
        }

        return false;
    }

    /**
     * Fills a two-deep strip along the side given by goDX/goDY, exactly one of which is expected
     * to be nonzero. Along the edge the strip is trimmed by 3 tiles at each end. For goDY = -1 in
     * a room at x 10 with width 12, that is columns 13..18 of rows y and y+1.
     */
    private void carveDoorway(Room room, int goDX, int goDY) {
        int x1 = room.x + (goDX == -1 ? 0 : goDX == 1 ? room.width - 2 : 3);
        int x2 = room.x + (goDX == -1 ? 2 : goDX == 1 ? room.width : room.width - 3);
        int y1 = room.y + (goDY == -1 ? 0 : goDY == 1 ? room.height - 2 : 3);
        int y2 = room.y + (goDY == -1 ? 2 : goDY == 1 ? room.height : room.height - 3);

        if(goDX == 0) {
            // vertical
            int edgeY = goDY == -1 ? room.y - 1 : room.y + room.height;

            // gap verification
            for( int n = x1; n < x2; n++ ) {
                final int idx = edgeY * this.width + n;
                if(tiles[idx].isBlocking()) {
                    return;
                }
            }
        } else {
            // horizontal
            int edgeX = goDX == -1 ? room.x - 1 : room.x + room.width;


            // gap verification
            for( int n = y1; n < y2; n++ ) {
                final int idx = n * this.width + edgeX;
                if(tiles[idx].isBlocking()) {
                    return;
                }
            }

        }

        for( int m = y1; m < y2; m++ ) {
            for( int n = x1; n < x2; n++ ) {
                final int idx = m * this.width + n;

                tiles[idx].set((byte)4, (byte)1);
            }
        }
    }

    /**
     * Returns only when generate2 completes and otherwise retries forever. A non-fatal
     * GenStuckException is only logged; fatal ones and any other exception are also reported. Each
     * failure derives the next seed as seed * 69069 + 1 with int wraparound, so the sequence of
     * tried seeds is fixed by the first one.
     */
    public void generate(DungeonData.DungeonInstance instance, int seed) {
        while (true) {
            try {
                generate2(instance, seed);
                return;
            } catch (GenStuckException e) {
                e.printStackTrace();
                DebugLog.log("dungen: " + seed + " - " + e.getMessage());
                if (e.fatal) {
                    UApp.instance.reportException(new Exception("dungen: " + seed + " - " + e.getMessage(), e), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.log("dungen: " + e.getMessage());
                UApp.instance.reportException(new Exception("dungen: " + seed + " - " + e.getMessage(), e), false);
            }
            DebugLog.log("dungen: trying other seed");
            seed = seed * 69069 + 1;
        }
    }


    private static class Room {
        Util.Point cornerPoint;
        int zone;

        boolean reserved;
        boolean pinned;
        boolean visited;
        boolean hasItem;
        boolean hasExit;
        boolean sealed;
        boolean bossPlaced;
        boolean hasSpawns;
        boolean hidden;
        boolean special;
        boolean done;
        boolean secret;
        boolean marked;

        int shape;
        int tileType;
        int stamp;
        int score;
        int degree;
        int openExits;
        int linkCount;
        int depth;

        int x, y, width, height;
        int kind;

        Room(int x, int y, int width, int height, int kind) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.kind = kind;
        }

        /**
         * Float center, unlike centerX/centerY, which round down: x 10 with width 5 gives 12.5
         * here and 12 there.
         */
        public Delaunay.Vector toVector() {
            return new Delaunay.Vector(this.x + this.width * 0.5f, this.y + this.height * 0.5f);
        }

        int centerX() {
            return this.x + this.width / 2;
        }

        int centerY() {
            return this.y + this.height / 2;
        }

        /**
         * Open means exactly one open exit and degree 1. linkCount must also be nonzero unless the
         * caller asks on behalf of the exit room.
         */
        boolean isOpenFor(boolean thisIsExitRoom) {
            return this.openExits == 1 && this.degree == 1 && (thisIsExitRoom || linkCount != 0);
        }

        boolean isHidden() {
            // Tile types 11 and 12 count as hidden regardless of the flag.
            return hidden || Util.isOneOf(tileType, 12, 11);
        }

        boolean isLargeEnough() {
            // One side of 9 is enough, so a 9×3 room qualifies.
            return Util.isOneOf(tileType, 1, 4) && shape != 14 &&  (this.width >= 9 || this.height >= 9);
        }

        boolean isDeadEnd(boolean isPotentialExit) {
            return (this.hasExit || tileType == 11) && isAvailable(isPotentialExit);
        }

        boolean isAvailable(boolean secretRoom) {
            return !this.pinned && !this.reserved && isOpenFor(secretRoom);
        }
    }

    public static class GenStuckException extends Exception {
        boolean fatal;

        GenStuckException(boolean fatal, String msg) {
            super(msg);
            this.fatal = fatal;
        }
    }

    public static class DungeonConfig {
        boolean customized;
        int minWidth;
        int width2;
        public int divergency;
        int maxWidth;
        int corridorCozyness;
        int goldBranchiness;

        public int corridorMin = 3;
        public int corridorMax = 11;

        public int doorChance = 15;
        public int lockChance = 99;

        public int attemptLimit = 1000;

        public int loopChance = 4;
        public int branchiness = 2;
        public int maxBasements = 2;
        public int bendiness = 3;

        public int width, height, loot, difficulty, maxBosses, depth;

        DungeonConfig(int width, int height, int loot, int difficulty, int bosses, int depth) {
            this.width = width;
            this.height = height;
            this.loot = loot;
            this.difficulty = difficulty;
            this.maxBosses = bosses;
            this.depth = depth;
        }

        DungeonConfig setCapacity(int count) {
            this.attemptLimit = count;
            return this;
        }

        DungeonConfig configure(int minWidth, int width2, int maxWidth, int corridorCozyness, int goldBranchiness, int branchiness, int maxBasements, int bendiness, int divergency) {
            this.minWidth = minWidth;
            this.width2 = width2;
            this.maxWidth = maxWidth;
            customized = true;
            this.corridorCozyness = corridorCozyness;
            this.goldBranchiness = goldBranchiness;
            this.branchiness = branchiness;
            this.maxBasements = maxBasements;
            this.bendiness = bendiness;
            this.divergency = divergency;
            return this;
        }
    }

    private static class AdjacencyGraph {
        public ArrayList adjacency;

        /**
         * Holds one empty set per room, so room numbers must stay below capacity.
         */
        AdjacencyGraph(int capacity) {
            adjacency = new ArrayList(capacity);
            for (int f = 0; f < capacity; f++) {
                adjacency.add(new TreeSet<>());
            }
        }

        void clearAll() {
            for (int f = 0; f < adjacency.size(); f++) {
                ((TreeSet<Integer>) adjacency.get(f)).clear();
            }
        }

        /**
         * Checks both directions, so a link recorded on only one side still counts.
         */
        boolean isConnected(int roomNum, int linkedRoomNum) {
            return ((TreeSet<Integer>) adjacency.get(roomNum)).contains(linkedRoomNum) ||
                ((TreeSet<Integer>) adjacency.get(linkedRoomNum)).contains(roomNum)
                ;
        }

        /**
         * Must directly follow next() on the iterator, as Iterator.remove requires. A self-link is
         * handled by the iterator removal alone.
         */
        void disconnect(Iterator iterator, int k, int l2) { // k = current node, l2 = linked node
            iterator.remove();

            if( k == l2) {
                return;
            }

            ((TreeSet<Integer>) adjacency.get(k)).remove(l2);
        }

        /**
         * Adds both directions; connecting a room to itself yields a single entry.
         */
        void connect(int roomNum, int linkedRoomNum) {
            TreeSet<Integer> ar = (TreeSet<Integer>) this.adjacency.get(roomNum);
            ar.add(linkedRoomNum);

            ar = (TreeSet<Integer>) this.adjacency.get(linkedRoomNum);
            ar.add(roomNum);
        }
    }

    private static class RoomTemplate {
        boolean dark;
        boolean guarded;
        boolean allowsCorridor;
        boolean unique;
        boolean exit;
        boolean excluded;
        Util.IntArray shapes;
        int id;
        int linkedId;
        int tier;

        RoomTemplate(int id, int linkedId, int tier) {
            this.id = id;
            this.linkedId = linkedId;
            this.tier = tier;
        }

        RoomTemplate markAllowsCorridor() {
            this.allowsCorridor = true;
            return this;
        }

        RoomTemplate markUnique() {
            this.unique = true;
            return this;
        }

        RoomTemplate markExcluded() {
            this.excluded = true;
            return this;
        }

        RoomTemplate markDark() {
            this.dark = true;
            return this;
        }

        RoomTemplate markGuarded() {
            this.guarded = true;
            return this;
        }

        RoomTemplate markExit() {
            this.exit = true;
            return this;
        }

        RoomTemplate setShapes(int ... shapes) {
            this.shapes = new Util.IntArray(shapes);
            return this;
        }
    }

    private static class Blueprint {
        boolean isRoot;
        boolean isTerminal;
        boolean isCore;
        int heat;
        int minSize;
        int maxSize;
        int minCount;
        int maxCount;
        Blueprint parent;
        int linkRole;
        Blueprint linked;
        boolean linkFlag;
        boolean isLinked;

        int[] values;

        int limit = Integer.MAX_VALUE;

        int weight;
        int level;
        int id;
        boolean isFixed;

        Util.IntArray tiles;

        int baseCount;
        Blueprint[] children;

        public Blueprint(int id, boolean isFixed, int ... children) {
            this.id = id;
            this.isFixed = isFixed;

            tiles = new Util.IntArray(children);
        }

        Blueprint markCore() {
            this.isCore = true;
            return this;
        }

        Blueprint markLocked() {
            this.isLinked = true;
            return this;
        }

        Blueprint setParent(Blueprint parent) {
            this.parent = parent;
            return this;
        }

        /**
         * Zero disables either bound. A nonzero maxSize requires room.score to be at least
         * maxSize.
         */
        boolean fitsRoom(Room room) {
            if( minSize != 0) {
                if( room.width < minSize || room.height < minSize) {
                    return false;
                }
            }

            if( maxSize != 0) {
                if( room.score < maxSize) {
                    return false;
                }
            }

            return true;
        }

        Blueprint setValues(int ... nums) {
            this.values = nums;
            return this;
        }

        // weighted pick among children; baseCount is the weight of picking none
        Blueprint pickChild(Util.Random2 rng) {
            if( children == null ) {
                return null;
            }
            int w = this.baseCount;
            for( int f = 0; f < children.length; f++ ) {
                w += children[f].weight;
            }

            // With baseCount 2 and child weights 3 and 5, w is 10: z 0–1 gives null, 2–4 the first
            // child, and 5–9 the last.
            int z = rng.nextInt(w);
            if( baseCount > 0 ) {
                if( z < baseCount ) {
                    return null;
                }

                z -= baseCount;
            }
            // The last child is returned without comparison, taking whatever weight remains.
            for( int n = 0; n < children.length - 1; n++ ) {

                Blueprint child = children[n];
                if( z < child.weight) {
                    return child;

                }
                z -= child.weight;
            }
            return children[children.length - 1];
        }

        Blueprint setLimit(int n) {
            this.limit = n;
            return this;
        }

        Blueprint setSizeRange(int min, int max) {
            this.minSize = min;
            this.maxSize = max;
            return this;
        }

        Blueprint markTerminal() {
            this.isTerminal = true;
            return this;
        }

        Blueprint setHeat(int n) {
            this.heat = n;
            return this;
        }

        Blueprint markSpecial() {
            this.isRoot = true;
            return this;
        }

        /**
         * Also marks the linked blueprint as root.
         */
        Blueprint linkTo(int linkRole, boolean linkFlag, Blueprint bp) {
            this.linkRole = linkRole;
            this.linkFlag = linkFlag;
            this.linked = bp;

            bp.isRoot = true;
            return this;
        }

        Blueprint setMinCount(int n) {
            this.minCount = n;
            return this;
        }

        Blueprint setCounts(int min, int max) {
            this.minCount = min;
            this.maxCount = max;
            return this;
        }

        public Blueprint(int baseCount, Blueprint ...children) {
            this.baseCount = baseCount;
            this.children = children;
        }


        public Blueprint(boolean isRoot, int level, int id, boolean isFixed, int ... children) {
            this.level = level;
            this.id = id;
            this.isFixed = isFixed;
            tiles = new Util.IntArray(children);
        }

        public Blueprint(int weight, int level) {
            this.weight = weight;
            this.level = level;
        }
    }

    private static class Edge {
        int from, to;
        int cost;

        Edge(int n, int m, int rank) {
            this.from = n;
            this.to = m;
            this.cost = rank;
        }

        /**
         * Higher cost sorts first. Comparing with < instead of subtracting cannot overflow on
         * extreme costs.
         */
        static class ByWeightDesc implements Comparator {
            public int compareCost(Edge edge1, Edge edge2) {
                int a = edge2.cost;
                int b = edge1.cost;
                if( a < b ) {
                    return -1;
                }
                if( a > b ) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareCost((Edge) obj1, (Edge) obj2);
            }
        }

        /**
         * Lower cost sorts first.
         */
        static class AscendingCostComparator implements Comparator {
            public int compareCost(Edge edge1, Edge edge2) {
                int a = edge1.cost;
                int b = edge2.cost;
                if( a < b ) {
                    return -1;
                }
                if( a > b ) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareCost((Edge) obj1, (Edge) obj2);
            }
        }
    }
}
