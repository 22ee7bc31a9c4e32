package com.mimeno.jcross.dungen;

import com.mimeno.util.Util;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Generates one dungeon on a flat tile grid indexed as gridWidth * y + x. tileRoomIds runs
 * parallel to grid and holds -1 where no room owns the tile.
 */
public class Dungen {
    private static final RoomTemplate[] roomTemplates;
    private AdjacencyGraph graph;
    public int specialRoomCount;
    public int ruinCount;
    public boolean quiet;
    private DungeonConfig config;
    private Dungeon.DungeonInstance instance;
    private Dungeon.DungenOptions options;
    private int difficulty;
    private Dungeon.Tile[] grid;
    private int gridWidth;
    private int gridHeight;
    private int width;
    private int height;
    private short[] tileRoomIds;
    private int roomCount;
    private Room startRoom;
    private Room exitRoom;
    private Util.Point startPoint;
    private boolean exitOnSide;
    private boolean startOnFlipped;
    private Dungeon.Marker exitMarker;
    final int margin;
    private Util.Random2 rngA;
    private Util.Random2 rngB;
    private ArrayList roomList;

    public static class GenStuckException extends Exception {
        /**
         * Marks whether the stuck state is fatal. findMinorBossRoom sets it to true.
         */
        boolean fatal;

        GenStuckException(boolean fatal, String msg) {
            super(msg);
            this.fatal = fatal;
        }
    }

    public static class DungeonConfig {
        boolean customized;
        int maxBosses;
        int groupSize;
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

        DungeonConfig setCapacity(int attemptLimit) {
            this.attemptLimit = attemptLimit;
            return this;
        }

        DungeonConfig configure(int maxBosses, int groupSize, int corridorWidth, int extraWidth, int buildingBonus, int branchiness, int maxBasements, int bendiness, int basementLimit) {
            this.maxBosses = maxBosses;
            this.groupSize = groupSize;
            this.corridorWidth = corridorWidth;
            // Only a configured config enables blocked bands, basements and the fitsBuilding
            // check.
            this.customized = true;
            this.extraWidth = extraWidth;
            this.buildingBonus = buildingBonus;
            this.branchiness = branchiness;
            this.maxBasements = maxBasements;
            this.bendiness = bendiness;
            this.basementLimit = basementLimit;
            return this;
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
         * Compares the second edge's cost against the first, so sorting puts the highest cost
         * first.
         */
        static class DescendingCostComparator implements Comparator {
            public int compareCost(Edge first, Edge second) {
                int cost1 = second.cost;
                int cost2 = first.cost;
                return cost1 < cost2 ? -1 : cost1 > cost2 ? 1 : 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCost((Edge) o1, (Edge) o2);
            }
        }

        static class AscendingCostComparator implements Comparator {
            public int compareCost(Edge first, Edge second) {
                int cost1 = first.cost;
                int cost2 = second.cost;
                return cost1 < cost2 ? -1 : cost1 > cost2 ? 1 : 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCost((Edge) o1, (Edge) o2);
            }
        }
    }

    private void placeBlueprint(Room room, Blueprint blueprint, Util.Point point, boolean nearPoint) {
        int requiredTemplate = blueprint.roomTemplate;
        int template = room.template;
        // A room matches when its template equals the blueprint's template. A blueprint template
        // of 0 also matches any room whose template is not restricted.
        if (requiredTemplate != template && (requiredTemplate != 0 || roomTemplates[template].restricted)) {
            return;
        }
        int[] excluded = blueprint.excludedTemplates;
        // Rooms with template 0 skip the exclusion list.
        if (excluded != null && template != 0) {
            for (int excludedTemplate : excluded) {
                if (excludedTemplate == room.template) {
                    return;
                }
            }
        }
        if (!blueprint.fitsRoom(room)) {
            return;
        }
        // a blueprint with variants only delegates to one of them
        if (blueprint.variants != null) {
            Blueprint child = blueprint.pickChild(rngA);
            if (child != null) {
                placeBlueprint(room, child, null, false);
            }
            return;
        }
        Util.Point origin;
        if (blueprint.randomOrigin) {
            origin = new Util.Point();
            int x = origin.x = room.x;
            int roomWidth = room.width;
            // Rooms at least 5 tiles wide get an origin kept 2 tiles in from each side. For width
            // 9, and nextInt(n) yielding 0 to n-1, the offset is 2 to 6. Narrower rooms use their
            // corner.
            if (roomWidth >= 5) {
                origin.x = x + (rngA.nextInt(roomWidth - 4) + 2);
            }
            int y = origin.y = room.y;
            int roomHeight = room.height;
            if (roomHeight >= 5) {
                origin.y = y + (rngA.nextInt(roomHeight - 4) + 2);
            }
            nearPoint = false;
        } else {
            origin = point;
        }
        // the count scales with the room size unless it is fixed
        int count = blueprint.fixedCount ? blueprint.count : Math.max(room.size * blueprint.count / 25, 1);
        for (int n = 0; n < count; n++) {
            int object = blueprint.picker.pick(rngA);
            if (object != 0) {
                Dungeon.Marker marker = placeObject(room, object, blueprint.placeMode, blueprint.nearWall, !blueprint.allowBlocked, blueprint.centered, origin, nearPoint, false);
                if (marker != null) {
                    int linkedObject = blueprint.linkedObject;
                    // The linked blueprint follows only when the object just placed is the linked
                    // one. With linkAtMarker it is placed near that object's marker.
                    if (linkedObject != 0 && object == linkedObject) {
                        Blueprint linked = blueprint.linked;
                        boolean atMarker = blueprint.linkAtMarker;
                        placeBlueprint(room, linked, atMarker ? marker.position : null, atMarker);
                    }
                }
            }
        }
    }

    /**
     * Edges are carved in descending order of room distance, so the longest corridors are laid
     * first and the shorter ones carved later meet what is already there.
     */
    private void connectRooms() throws GenStuckException {
        ArrayList edges = new ArrayList<>();
        for (int i = 0; i < graph.edges.size(); i++) {
            for (Integer neighbor : (TreeSet<Integer>) graph.edges.get(i)) {
                int other = neighbor;
                // Only the i < other direction is kept, so each pair of rooms gets one corridor
                // even when both rooms list each other as neighbours.
                if (i < other) {
                    edges.add(new Edge(i, other, roomDistance(i, other)));
                }
            }
        }
        Collections.sort(edges, new Edge.DescendingCostComparator());
        // The path buffer, queue and cost map are allocated once and shared by every carveCorridor
        // call. The buffer holds a quarter of the grid, e.g. 300 entries for a 40x30 grid.
        int[] pathBuf = new int[gridWidth / 2 * (gridHeight / 2)];
        PriorityQueue queue = new PriorityQueue<>(256, new Dungeon.PathNode.CostComparator());
        TreeMap visitedCosts = new TreeMap<>();
        roomList.size();
        for (Edge edge : (ArrayList<Edge>) edges) {
            carveCorridor((Room) roomList.get(edge.from), (Room) roomList.get(edge.to), pathBuf, queue, visitedCosts);
        }
    }

    /**
     * The first pass only checks and the second only writes. A rectangle that leaves the grid or
     * touches any non-empty tile is rejected with null, and the grid stays untouched.
     */
    private Room carveRoom(int x, int y, int roomWidth, int roomHeight) {
        for (int py = y; py < y + roomHeight; py++) {
            for (int px = x; px < x + roomWidth; px++) {
                if (py < 0 || py >= gridHeight || px < 0) {
                    return null;
                }
                if (px >= gridWidth || grid[gridWidth * py + px].type != 0) {
                    return null;
                }
            }
        }
        // The room id is its index in roomList, so roomList.get(tileRoomIds[i]) finds the owning
        // room. Ids are stored as short.
        int roomId = roomList.size();
        for (int py = y; py < y + roomHeight; py++) {
            for (int px = x; px < x + roomWidth; px++) {
                int index = gridWidth * py + px;
                grid[index].setType((byte) 1);
                tileRoomIds[index] = (short) roomId;
            }
        }
        Room room = new Room(x, y, roomWidth, roomHeight, roomId);
        roomList.add(room);
        return room;
    }

    /**
     * Samples tiles near (baseX, baseY). step moves along whichever of stepX or stepY is non-zero,
     * and offset moves sideways across it. Both are scaled by config.buildingBonus.
     */
    private Room findMinorBossRoom(int baseX, int baseY, int stepX, int stepY) throws GenStuckException {
        int tries = 0;
        while (tries < 170) {
            int step = rngA.nextInt(config.buildingBonus);
            int offset = rngA.nextInt(config.buildingBonus * 2) - config.buildingBonus;
            int x;
            int y;
            if (stepX != 0) {
                x = step * stepX + baseX;
                y = offset + baseY;
            } else {
                y = step * stepY + baseY;
                x = offset + baseX;
            }
            // tries counts only samples that land inside the grid. After 170 such samples the
            // method throws a fatal GenStuckException.
            if (x >= 0 && y >= 0 && x < gridWidth && y < gridHeight) {
                tries++;
                short roomId = tileRoomIds[y * gridWidth + x];
                if (roomId == -1) {
                    continue;
                }
                Room room = (Room) roomList.get(roomId);
                // small rooms are only accepted after many tries
                if (isLocked(room) || tries <= 90 && room.width * room.height < 25) {
                    continue;
                }
                return room;
            }
        }
        throw new GenStuckException(true, "no room for minor boss");
    }

    private void placeRooms() {
        ruinCount = 0;
        DungeonConfig cfg = config;
        int groupSize;
        int roomsAdded;
        if (cfg.customized && (groupSize = cfg.groupSize) > 0) {
            // bands of blocked tiles crossing the map
            int bands = rngA.between(cfg.maxBosses, groupSize);
            boolean flip = rngA.nextInt(2) == 0;
            boolean vertical = exitOnSide;
            // pos is forced odd. Example: width 64 and 3 bands give spacing 16 and positions 17,
            // 33 and 49.
            int spacing = (vertical ? width : height) / (bands + 1);
            int bandLength;
            if (vertical) {
                bandLength = height;
            } else {
                bandLength = width;
            }
            // Blocked bands other than the start band and the crossing band stop at this odd
            // depth, leaving a way round their far end. Example: a length of 48 gives 33.
            int startDepth = bandLength * 2 / 3 | 1;
            int startBand;
            if (options.entranceType == 0) {
                startBand = -1;
            } else if (startOnFlipped) {
                startBand = bands / 2;
            } else {
                startBand = bands - 1 - bands / 2;
            }
            int freeBands;
            if (startBand != -1) {
                freeBands = bands - 1;
            } else {
                freeBands = bands;
            }
            int crossingBand;
            pick: {
                if (freeBands >= 1) {
                    // The chance that one band gets a crossing room grows with the number of free
                    // bands: 60% for 1, up to 100% for 5 or more. If 10 draws all hit the start
                    // band, no band crosses.
                    int chance = freeBands == 1 ? 60 : freeBands <= 2 ? 66 : freeBands <= 3 ? 70 : freeBands <= 4 ? 90 : 100;
                    if (rngA.nextInt(100) < chance) {
                        for (int attempt = 0; attempt < 10; attempt++) {
                            crossingBand = rngA.nextInt(bands);
                            if (crossingBand != startBand) {
                                break pick;
                            }
                        }
                    }
                }
                crossingBand = -1;
            }
            roomsAdded = 0;
            int next;
            for (int band = 0; band < bands; band = next) {
                next = band + 1;
                int pos = next * spacing | 1;
                boolean isStartBand = band == startBand;
                boolean crossing;
                if (band == crossingBand) {
                    int offset = randomAligned(6);
                    int shape = 9;
                    int roomX;
                    int roomY;
                    // The 9x9 crossing room is mirrored with flip, so it sits at the end of the
                    // band that the band starts from.
                    if (exitOnSide) {
                        roomX = pos - 4;
                        if (flip) {
                            offset = height - 9 - offset;
                        }
                        roomY = offset;
                    } else {
                        int y = pos - 4;
                        if (flip) {
                            offset = width - 9 - offset;
                        }
                        roomX = offset;
                        roomY = y;
                    }
                    Room room = carveRoom(roomX, roomY, 9, 9);
                    if (room != null) {
                        if (exitOnSide) {
                            shape = 8;
                        }
                        setupSpecialRoom(room, shape, 2, true);
                        roomsAdded++;
                        crossing = true;
                    } else {
                        crossing = false;
                    }
                } else {
                    crossing = false;
                }
                int last = !isStartBand && !crossing ? startDepth : bandLength - 1;
                int halfWidth;
                if (crossing) {
                    halfWidth = 2;
                } else {
                    halfWidth = 1;
                }
                for (int depth = 0; depth <= last; depth++) {
                    // On the start band the tile at startDepth becomes the start point and is not
                    // blocked.
                    if (isStartBand && depth == startDepth) {
                        boolean onSide = exitOnSide;
                        startPoint = new Util.Point(onSide ? pos : flip ? depth : width - depth - 1,
                                onSide ? flip ? depth : height - depth - 1 : pos);
                    } else {
                        for (int d = -halfWidth; d <= halfWidth; d++) {
                            int index = exitOnSide ? (flip ? depth : height - depth - 1) * gridWidth + pos + d
                                    : (flip ? depth : width - depth - 1) + (pos + d) * gridWidth;
                            Dungeon.Tile tile = grid[index];
                            // Only empty tiles are changed, so rooms carved earlier survive a band
                            // running through them. A crossing band is 5 tiles wide: its middle 3
                            // tiles get tile 4/4 and its outer edges get 127.
                            if (tile.type == 0) {
                                if (crossing && d >= -1 && d <= 1) {
                                    tile.setTile((byte) 4, (byte) 4);
                                } else {
                                    tile.type = 127;
                                }
                            }
                        }
                    }
                }
                // Consecutive bands start from opposite edges.
                flip = !flip;
            }
        } else {
            roomsAdded = 0;
        }
        // Example: depth 35 allows min(5 + 0..2, 7) buildings, and none before depth / 2 rooms
        // have been added.
        int buildingLimit = options.buildings ? Math.min(config.depth / 7 + rngA.nextInt(3), config.depth / 5) : 0;
        int buildingsAfter = options.buildings ? config.depth / 2 : 0;
        int minSide = config.corridorMin;
        // An odd corridorMin is rounded down to even, e.g. 3 becomes 2.
        if ((minSide & 1) == 1) {
            minSide--;
        }
        int tries = 0;
        int buildings = 0;
        while (true) {
            DungeonConfig limits = config;
            // Generation stops once both enough tries and enough rooms are reached, or once either
            // hard cap (difficulty rooms or depthLimit tries) is hit.
            if (tries >= limits.endX && roomsAdded >= limits.depth || roomsAdded >= limits.difficulty || tries >= limits.depthLimit) {
                // roomCount is taken before basements are added, so basements fall outside it.
                roomCount = roomList.size();
                DungeonConfig basementConfig = config;
                int maxBasements;
                int basements;
                if (basementConfig.customized && basementConfig.basementLimit > 0 && (maxBasements = basementConfig.maxBasements) > 0) {
                    // There are never more basements than ruins plus buildings. Up to 30
                    // placements are tried.
                    int target = Math.min(rngA.between(basementConfig.branchiness, maxBasements), ruinCount + buildings);
                    basements = 0;
                    for (int attempt = 0; attempt < 30 && basements < target; attempt++) {
                        int roomWidth;
                        int roomHeight;
                        int area;
                        do {
                            roomWidth = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                            roomHeight = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                            area = roomWidth * roomHeight;
                        } while (area < config.doorChance || area > config.lockChance);
                        int roomX;
                        int roomY;
                        // basements lie beyond the main area
                        if (exitOnSide) {
                            // Basements go past the main area, at width + 1 or height + 1, inside
                            // the basementLimit strip.
                            roomX = width + 1 + randomAligned(config.basementLimit - 1 - roomWidth);
                            roomY = randomAligned(height - roomHeight);
                        } else {
                            roomX = randomAligned(width - roomWidth);
                            roomY = height + 1 + randomAligned(config.basementLimit - 1 - roomHeight);
                        }
                        Room room = carveRoom(roomX, roomY, roomWidth, roomHeight);
                        if (room != null) {
                            room.building = true;
                            room.basement = true;
                            room.lockLevel = 1;
                            room.doorLevel = 1;
                            setupRoom(room);
                            basements++;
                            roomsAdded++;
                        }
                    }
                } else {
                    basements = 0;
                }
                specialRoomCount = buildings + basements + ruinCount;
                if (!quiet) {
                    Logger.log("roomsAdded: " + roomsAdded + ", tries: " + tries);
                    if (options.buildings) {
                        Logger.log("buildings: " + buildings + ", basements: " + basements + ", ruins: " + ruinCount + ", tot: " + specialRoomCount);
                    }
                }
                return;
            }
            int roomWidth;
            int roomHeight;
            int area;
            do {
                roomWidth = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                roomHeight = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                area = roomWidth * roomHeight;
            } while (area < config.doorChance || area > config.lockChance);
            Room room = carveRoom(randomAligned(width - roomWidth), randomAligned(height - roomHeight), roomWidth, roomHeight);
            if (room != null) {
                if (options.buildings && roomsAdded >= buildingsAfter && buildings < buildingLimit && (config.customized ? fitsBuilding(room) : true)) {
                    room.building = true;
                    buildings++;
                }
                setupRoom(room);
                roomsAdded++;
                // Template 16 rooms that are not buildings count as ruins.
                if (room.template == 16 && !room.building) {
                    ruinCount++;
                }
            }
            // tries grows whether or not the carve succeeded.
            tries++;
        }
    }

    private void applyRoomTiles() {
        for (Room room : (ArrayList<Room>) roomList) {
            int fillType = room.fillType;
            // Fill type 8 rooms get neither a variant nor scattered tiles.
            if (fillType == 8) {
                continue;
            }
            if (fillType != 0) {
                for (int y = 0; y < room.height; y++) {
                    for (int x = 0; x < room.width; x++) {
                        int index = (room.y + y) * gridWidth + room.x + x;
                        // Only open tiles owned by this room get the fill, so corridors and
                        // overlapping rooms keep their own look.
                        if (grid[index].isOpen() && tileRoomIds[index] == room.id) {
                            grid[index].variant = (byte) room.fillType;
                        }
                    }
                }
            }
            int fill = room.fillType;
            if (fill == 14) {
                scatterTiles(room, (byte) 14, (byte) 30);
                scatterTiles(room, (byte) 14, (byte) 15);
                continue;
            }
            if (room.template == 16 && fill == 4) {
                scatterTiles(room, (byte) 4, (byte) 30);
                continue;
            }
            if (fill == 0) {
                scatterTiles(room, (byte) 0, (byte) 6);
            }
        }
    }

    private void placeSecretRooms() {
        int placed = 0;
        // At most 3 items are placed, from up to 150 random room picks. hasItem stops a room that
        // is picked twice from getting a second one.
        for (int attempt = 0; attempt < 150; attempt++) {
            int index = rngA.nextInt(roomList.size());
            Room room = (Room) roomList.get(index);
            if (!isLocked(room) && !room.hasItem && !roomTemplates[room.template].blocked) {
                Dungeon.Marker marker = placeItemInRoom(room, 314);
                if (marker != null) {
                    int count = Dungeon.defaultCount(marker.monster.kind);
                    // A count is set only when the monster kind has a non-zero default.
                    if (count != 0) {
                        marker.setCount(count);
                    }
                    room.hasItem = true;
                    if (++placed >= 3) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Overwrites ownership of the whole rectangle, including tiles held by other rooms. There is
     * no bounds check, so the room must lie inside the grid.
     */
    private void fillRoomIds(Room room) {
        for (int y = room.y; y < room.y + room.height; y++) {
            for (int x = room.x; x < room.x + room.width; x++) {
                tileRoomIds[gridWidth * y + x] = (short) room.id;
            }
        }
    }

    private void decorateRooms() {
        for (Room room : (ArrayList<Room>) roomList) {
            int shape = room.shape;
            if (shape == 10) {
                // walls along the edges that do not open to a passage
                for (int x = room.x; x < room.x + room.width; x++) {
                    if (!grid[(room.y - 1) * gridWidth + x].isPassable()) {
                        grid[room.y * gridWidth + x].setTile((byte) 4, (byte) 1);
                    }
                    if (!grid[(room.y + room.height) * gridWidth + x].isPassable()) {
                        grid[(room.y + room.height - 1) * gridWidth + x].setTile((byte) 4, (byte) 1);
                    }
                }
                for (int y = room.y; y < room.y + room.height; y++) {
                    if (!grid[gridWidth * y + room.x - 1].isPassable()) {
                        grid[gridWidth * y + room.x].setTile((byte) 4, (byte) 1);
                    }
                    if (!grid[gridWidth * y + room.x + room.width].isPassable()) {
                        grid[gridWidth * y + room.x + room.width - 1].setTile((byte) 4, (byte) 1);
                    }
                }
                // Each corner is passed with its outward direction.
                clearAround(room.x, room.y, -1, -1);
                clearAround(room.x + room.width - 1, room.y, 1, -1);
                clearAround(room.x, room.y + room.height - 1, -1, 1);
                clearAround(room.x + room.width - 1, room.y + room.height - 1, 1, 1);
                continue;
            }
            int variant = 11;
            int wallVariant = 0;
            if (shape == 11) {
                carveDoorway(room, -1, 0);
                carveDoorway(room, 0, -1);
                carveDoorway(room, 1, 0);
                carveDoorway(room, 0, 1);
                continue;
            }
            int crossVariant = 3;
            if (shape != 12 && shape != 13) {
                if (shape == 4) {
                    Dungeon.DungenOptions opts = options;
                    if (opts.buildings) {
                        wallVariant = 4;
                    } else if (opts.ruins) {
                        wallVariant = 3;
                    }
                    // Fills the interior inside a 3-tile border. A 9x9 room gets a 3x3 block. The
                    // variant is 4 with buildings, 3 with ruins, and 0 otherwise.
                    for (int y = room.y + 3; y < room.y + room.height - 3; y++) {
                        for (int x = room.x + 3; x < room.x + room.width - 3; x++) {
                            grid[gridWidth * y + x].setTile((byte) 4, (byte) wallVariant);
                        }
                    }
                    continue;
                }
                if (shape == 5) {
                    // Works on the area inset 2 tiles. Its inner part is always walled. The edges
                    // of its outer ring, corners excluded, are walled with a 40% chance each.
                    int top = room.y + 2;
                    int bottom = room.y + room.height - 1 - 2;
                    int left = room.x + 2;
                    int right = room.x + room.width - 1 - 2;
                    for (int y = top; y <= bottom; y++) {
                        for (int x = left; x <= right; x++) {
                            // inner area is always filled, the ring without corners only by chance
                            if (y != top && y != bottom && x != left && x != right
                                    || (y != top && y != bottom || x != left && x != right) && rngB.nextInt(100) < 40) {
                                grid[gridWidth * y + x].setTile((byte) 4, (byte) 2);
                            }
                        }
                    }
                    continue;
                }
                if (shape == 14) {
                    // Pillars are spaced 3 apart along the longer side, e.g. at 2, 5 and 8 for a
                    // length of 12. The short side gets two rows when it is at least 9 tiles,
                    // otherwise one row at offset 3.
                    if (room.width <= room.height) {
                        for (int i = 2; i < room.height - 2; i += 3) {
                            if (room.width >= 9) {
                                grid[(room.y + i) * gridWidth + room.x + 2].setType((byte) 6);
                                grid[(room.y + i) * gridWidth + room.x + room.width - 3].setType((byte) 6);
                            } else {
                                grid[(room.y + i) * gridWidth + room.x + 3].setType((byte) 6);
                            }
                        }
                        continue;
                    }
                    for (int i = 2; i < room.width - 2; i += 3) {
                        if (room.height >= 9) {
                            grid[(room.y + 2) * gridWidth + room.x + i].setType((byte) 6);
                            grid[(room.y + room.height - 3) * gridWidth + room.x + i].setType((byte) 6);
                        } else {
                            grid[(room.y + 3) * gridWidth + room.x + i].setType((byte) 6);
                        }
                    }
                }
                continue;
            }
            // cross-shaped walls through the room center
            int centerX = room.width / 2;
            int centerY = room.height / 2;
            // Shape 13 uses variant 2 and wall 0, or 11 and 3 with ruins. Shape 12 uses 1 and 1.
            if (shape == 13) {
                if (!options.ruins) {
                    variant = 2;
                }
            } else {
                variant = 1;
            }
            if (shape == 13) {
                if (!options.ruins) {
                    crossVariant = 0;
                }
            } else {
                crossVariant = 1;
            }
            for (int i = 0; i < room.width; i++) {
                // The 3 tiles around the centre stay open. An end tile stays open when the tile
                // just outside it is passable, so the cross does not block a doorway.
                if (i < centerX - 1 || i > centerX + 1) {
                    int index = (room.y + centerY) * gridWidth + room.x + i;
                    if (i != 0 || !grid[(room.y + centerY) * gridWidth + room.x - 1].isPassable()) {
                        if (i != room.width - 1 || !grid[(room.y + centerY) * gridWidth + room.x + room.width].isPassable()) {
                            grid[index].setTile((byte) 4, (byte) crossVariant);
                            continue;
                        }
                    }
                    if (grid[index].isOpen()) {
                        grid[index].variant = (byte) variant;
                    }
                }
            }
            for (int i = 0; i < room.height; i++) {
                if (i < centerY - 1 || i > centerY + 1) {
                    int index = (room.y + i) * gridWidth + room.x + centerX;
                    if (i != 0 || !grid[(room.y - 1) * gridWidth + room.x + centerX].isPassable()) {
                        if (i != room.height - 1 || !grid[(room.y + room.height) * gridWidth + room.x + centerX].isPassable()) {
                            grid[index].setTile((byte) 4, (byte) crossVariant);
                            continue;
                        }
                    }
                    if (grid[index].isOpen()) {
                        grid[index].variant = (byte) variant;
                    }
                }
            }
            // Marks the open centre plus, 3 tiles each way, with the floor variant.
            int midX = room.x + room.width / 2;
            int midY = room.y + room.height / 2;
            for (int i = -1; i < 2; i++) {
                int index = gridWidth * midY + midX + i;
                if (grid[index].isOpen()) {
                    grid[index].variant = (byte) variant;
                }
            }
            for (int i = -1; i < 2; i++) {
                int index = (midY + i) * gridWidth + midX;
                if (grid[index].isOpen()) {
                    grid[index].variant = (byte) variant;
                }
            }
        }
    }
}
