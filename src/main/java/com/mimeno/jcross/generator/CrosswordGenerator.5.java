package com.mimeno.jcross.generator;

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
import java.util.TreeSet;

public class CrosswordGenerator {

    static final int MAX_ENCOUNTERS = 4;

    private static final TileSpec[] roomTypeDefs;

    private static final PlacementRule[] rules;

    private Graph graph;

    public int bossRoomsPlaced;
    public int blackRoomsPlaced;
    public int lockedDoors;
    public boolean disable;

    private GenParams genParams;

    private BoardState board;

    private DungeonInfo dungeonInfo;
    private int level;
    private Cell[] cells;
    private int width;
    private int height;
    private int maxX;
    private int maxY;
    private short[] roomId;
    private int numCells;
    private Room bossRoom;
    private Room bossFloor;
    private Util.Point redLine;
    private boolean symX;
    private boolean symY;
    private Tile bossGateTile;
    private Tile bossGateLeadsTo;

    private Room lastRoomGen;
    final int WIDTH_BETA;

    private Util.LcgRandom rng;
    private Util.LcgRandom rngAux;

    private ArrayList rooms;

    public static class GenParams {
        public int gapCount;
        public int minLen = 3;
        public int maxLen = 11;
        int extraStart;
        int extraSize;
        int extraA;
        boolean bounded;
        int extraB;
        int extraC;
        public int width;
        public int height;
        public int corridorMax = 15;
        public int maxAttempts = 99;
        public int iterations = 1000;
        public int minBlack;
        public int maxBlack;
        public int branchLimit = 4;
        public int doorChance = 2;
        public int heroTurns = 2;
        public int crossLimit = 3;
        public int difficulty;
        public int budget;

        GenParams(int width, int height, int minBlack, int maxBlack, int difficulty, int budget) {
            this.width = width;
            this.height = height;
            this.minBlack = minBlack;
            this.maxBlack = maxBlack;
            this.difficulty = difficulty;
            this.budget = budget;
        }

        /**
         * Sets iterations and returns this for chaining.
         */
        GenParams beta(int v) {
            iterations = v;
            return this;
        }

        /**
         * Also switches on bounded mode, which generateRooms needs before it lays out branch lines
         * and basements.
         */
        GenParams configure(int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9) {
            extraStart = v1;
            extraSize = v2;
            extraA = v3;
            bounded = true;
            extraB = v4;
            extraC = v5;
            doorChance = v6;
            heroTurns = v7;
            crossLimit = v8;
            gapCount = v9;
            return this;
        }
    }

    private void placeBossRoom() throws Exceptions.GenStuckException {
        bossRoomsPlaced = 0;
        // Boss rooms only appear from level 4 on, and only for level variant 1.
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
                        // The doorway found must lie on a kind-3 cell. Any tile already there is
                        // removed before the gate tile goes in.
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
                        // The first boss room is remembered in lastRoomGen, and later ones are
                        // passed to splitRoom.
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
                        // The 7x7 pattern is centred in the neighbour. The filter guarantees width
                        // and height of at least 7, so the offsets are never negative; width 9
                        // gives startX 1.
                        final int startX = (neighbor.width - 7) / 2;
                        final int startY = (neighbor.height - 7) / 2;
                        int barrelCount = 0;

                        for (int dy = 0; dy < 7; ++dy) {
                            for (int dx = 0; dx < 7; ++dx) {
                                final int cy = neighbor.y + startY + dy;
                                final int cx = neighbor.x + startX + dx;
                                // Patterns are read row-major, 7 per row, so each must hold at
                                // least 49 entries. 0 places nothing, -1 paints the cell and calls
                                // for one barrel, and a positive value is a tile type.
                                final byte tileType = layout[dy * 7 + dx];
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

                        // One barrel is placed per -1 cell. Failing to place any of them aborts
                        // generation.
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
                        // At most one boss room is placed per call.
                        return;
                    }
                }
            }
        }
    }

    private Room findMinorBossRoom(int fromX, int fromY, int dx, int dy) throws Exceptions.GenStuckException {
        int r = 0;
        while (r < 170) {
            // Probes fall in a band ahead of (fromX, fromY): up to extraC-1 cells forward and from
            // -extraC to extraC-1 sideways. When dx is non-zero, dy is ignored.
            int rx = rng.nextInt(genParams.extraC);
            int ry = rng.nextInt(genParams.extraC * 2) - genParams.extraC;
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
                short roomIdx = roomId[y * width + x];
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
        int y;
        // All cells are checked before any is marked, so a rejected rectangle leaves no partial
        // marks. Every cell must be in bounds and of kind 0.
        for (y = roomY; y < roomY + roomHeight; ++y) {
            for (int x = roomX; x < roomX + roomWidth; ++x) {
                if (y < 0 || y >= height || x < 0 || x >= width || cells[width * y + x].kind != 0) {
                    return null;
                }
            }
        }

        // The room index equals its position in rooms, and it is what roomId stores. It must fit
        // in a short.
        int roomIndex = rooms.size();

        for (y = roomY; y < roomY + roomHeight; ++y) {
            for (int x = roomX; x < roomX + roomWidth; ++x) {
                int idx = width * y + x;
                cells[idx].mark((byte) 1);
                roomId[idx] = (short) roomIndex;
            }
        }

        Room room = new Room(roomX, roomY, roomWidth, roomHeight, roomIndex);
        rooms.add(room);
        return room;
    }

    private void applyRoomWalls() {
        for (Room room : (ArrayList<Room>) rooms) {
            int tier = room.tier;
            if (tier == 8) {
                continue;
            }
            if (tier != 0) {
                for (int dy = 0; dy < room.height; ++dy) {
                    for (int dx = 0; dx < room.width; ++dx) {
                        int idx = (room.y + dy) * width + room.x + dx;
                        // Tier is copied only into free cells this room owns, so cells claimed by
                        // another room keep theirs. Rooms of tier 8 are left alone entirely.
                        if (cells[idx].isFree() && roomId[idx] == room.cost) {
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
        int roomsCreated = 0;
        lockedDoors = 0;
        int extraSize;
        if (genParams.bounded && (extraSize = genParams.extraSize) > 0) {
            int branchCount = rng.nextIntInRange(genParams.extraStart, extraSize);
            int fromStart = rng.nextInt(2) == 0 ? 1 : 0;
            int spacing = (symX ? maxX : maxY) / (branchCount + 1);
            int span = symX ? maxY : maxX;
            // The line length is forced odd, because "|" binds after the arithmetic: span 30 gives
            // 30*2/3 = 20, then 20|1 = 21.
            int branchLen = span * 2 / 3 | 1;
            int redLineBranch;
            if (dungeonInfo.exitCount == 0) {
                redLineBranch = -1;
            } else if (symY) {
                redLineBranch = branchCount / 2;
            } else {
                // The red line is the middle branch: the lower middle when symY is set, the upper
                // middle otherwise. For 4 branches that is 2 or 1. It is -1 when the dungeon has
                // no exits.
                redLineBranch = branchCount - 1 - branchCount / 2;
            }

            int maxRed = redLineBranch != -1 ? branchCount - 1 : branchCount;
            int splitBranch;
            pick:
            {
                if (maxRed >= 1) {
                    // The chance of a split branch grows with the number of non-red branches. Up
                    // to 10 draws try to avoid the red line branch; failing that, splitBranch
                    // falls through to -1.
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
                // Line coordinates are forced odd. With maxX 40 and branchCount 3, spacing is 10
                // and the lines sit at 11, 21 and 31.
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

                // Red and split lines run the full span. Split lines are 5 cells wide, with the
                // inner 3 painted and the outer 2 marked 127. Other lines are 3 wide.
                int lineLength = !isRedLine && !hasSplitRoom ? branchLen : span - 1;
                int halfWidth = hasSplitRoom ? 2 : 1;

                for (int step = 0; step <= lineLength; ++step) {
                    // On the red line the cell at step branchLen is not carved; its position is
                    // kept in redLine instead, so that line has a one-cell gap there.
                    if (isRedLine && step == branchLen) {
                        redLine = new Util.Point(symX ? lineCoord : (fromStart != 0 ? step : maxX - step - 1),
                                symX ? (fromStart != 0 ? step : maxY - step - 1) : lineCoord);
                    } else {
                        for (int offset = -halfWidth; offset <= halfWidth; ++offset) {
                            int idx = symX ? (fromStart != 0 ? step : maxY - step - 1) * width + lineCoord + offset
                                    : (fromStart != 0 ? step : maxX - step - 1) + (lineCoord + offset) * width;
                            Cell cell = cells[idx];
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

                // Each branch starts from the opposite side to the one before.
                fromStart ^= 1;
            }
        }

        // With minBlack 20, at most 2..4 buildings are made, and only after 10 rooms exist.
        int maxStructures = dungeonInfo.hasBuildings ? Math.min(genParams.minBlack / 7 + rng.nextInt(3), genParams.minBlack / 5) : 0;
        int structureThreshold = dungeonInfo.hasBuildings ? genParams.minBlack / 2 : 0;
        int minRoomWidth = genParams.minLen;
        // The minimum size is rounded down to even: minLen 3 gives 2. The defaults then yield
        // sides of 2..11, redrawn until the area lies in corridorMax..maxAttempts (15..99).
        if ((minRoomWidth & 1) == 1) {
            --minRoomWidth;
        }

        int buildings = 0;
        int tries;
        // The loop stops once both difficulty tries and minBlack rooms are reached, or at maxBlack
        // rooms, or after budget tries.
        for (tries = 0; !(tries >= genParams.difficulty && roomsCreated >= genParams.minBlack
                || roomsCreated >= genParams.maxBlack || tries >= genParams.budget); ++tries) {
            int rectWidth;
            int rectHeight;
            int rectArea;
            do {
                rectWidth = randomInt(genParams.maxLen - genParams.minLen + 2) + minRoomWidth;
                rectHeight = randomInt(genParams.maxLen - genParams.minLen + 2) + minRoomWidth;
                rectArea = rectWidth * rectHeight;
            } while (rectArea < genParams.corridorMax || rectArea > genParams.maxAttempts);

            Room newRoom = createRoom(randomInt(maxX - rectWidth), randomInt(maxY - rectHeight), rectWidth, rectHeight);
            if (newRoom != null) {
                if (dungeonInfo.hasBuildings && roomsCreated >= structureThreshold && buildings < maxStructures && (!genParams.bounded || isEligible(newRoom))) {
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

        // numCells counts rooms made before the basements.
        numCells = rooms.size();
        int basements = 0;
        int heroTurns;
        // basements go into the extra strip beyond maxX / maxY
        if (genParams.bounded && genParams.gapCount > 0 && (heroTurns = genParams.heroTurns) > 0) {
            // The basement count is capped by the number of sealed buildings plus shape-17 rooms,
            // so there are none without them.
            int maxBasements = Math.min(rng.nextIntInRange(genParams.doorChance, heroTurns), lockedDoors + buildings);
            for (int attempt = 0; attempt < 30 && basements < maxBasements; ++attempt) {
                int rectWidth;
                int rectHeight;
                int rectArea;
                do {
                    rectWidth = randomInt(genParams.maxLen - genParams.minLen + 2) + minRoomWidth;
                    rectHeight = randomInt(genParams.maxLen - genParams.minLen + 2) + minRoomWidth;
                    rectArea = rectWidth * rectHeight;
                } while (rectArea < genParams.corridorMax || rectArea > genParams.maxAttempts);

                int rx;
                int ry;
                if (symX) {
                    // Basements go in the gapCount-wide strip past maxX, or past maxY.
                    rx = maxX + 1 + randomInt(genParams.gapCount - 1 - rectWidth);
                    ry = randomInt(maxY - rectHeight);
                } else {
                    rx = randomInt(maxX - rectWidth);
                    ry = maxY + 1 + randomInt(genParams.gapCount - 1 - rectHeight);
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
            if (dungeonInfo.hasBuildings) {
                Logger.log("buildings: " + buildings + ", basements: " + basements + ", ruins: " + lockedDoors + ", tot: " + blackRoomsPlaced);
            }
        }
    }

    private void fillRoomIds(Room room) {
        for (int y = room.y; y < room.y + room.height; ++y) {
            for (int x = room.x; x < room.x + room.width; ++x) {
                // Overwrites any earlier owner of these cells.
                roomId[width * y + x] = (short) room.cost;
            }
        }

    }

    private void decorateRooms() {
        int added = 0;

        for (int attempt = 0; attempt < 150; ++attempt) {
            int idx = rng.nextInt(rooms.size());
            Room room = (Room) rooms.get(idx);
            TileSpec typeDef = roomTypeDefs[room.shape];
            // At most 3 rooms get item 314, each room at most once through isMarked, within 150
            // picks.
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
        if (dungeonInfo.encounterSlots == 0) {
            return;
        }

        ArrayList selectedItems = new ArrayList<>();

        // Ids of -1 are skipped, and at most MAX_ENCOUNTERS are kept.
        for (int slot = 0; slot < dungeonInfo.encounterSlots; ++slot) {
            int itemId = dungeonInfo.encounters.pick(rng);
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
        if (levelIndex >= 15) {
            // Bonus worlds are levels 15..17, and below 15 the levels 2, 5, 8 and 11.
            bonusWorld = levelIndex - 15 < 3;
        } else {
            bonusWorld = levelIndex / 3 < 4 && levelIndex % 3 == 2;
        }

        int doubleCount = 2 * count;
        // In a bonus world each regular entry counts twice and each entry of the next band counts
        // once. With count 10 and a bonus table of 4, odds run 0..23: 0..19 map to regular index
        // odds/2, and 20..23 map to bonus entry odds-20.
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
                    // A rare or complex bonus pick is redrawn without advancing idx, so every
                    // ability slot ends up filled.
                    continue;
                }
            }

            board.abilities[idx] = new Ability(encounter.type, rng.advance(), ((Integer) selectedItems.get(idx)).intValue());
            ++idx;
        }

        board.seal();

        // Put the abilities into rooms away from the boss room, relaxing the distance over time
        Room center = bossRoom;
        // bossRoom must be set before this point.
        int bossCenterX = center.x + center.width / 2;
        int bossCenterY = center.y + center.height / 2;
        // The starting radius is half the play area minus half the largest room. For example, maxX
        // 40 and maxLen 11 give 20-5 = 15, which becomes 11 after one shrink.
        int radiusX = maxX / 2 - genParams.maxLen / 2;
        int radiusY = maxY / 2 - genParams.maxLen / 2;
        int safeCount = 0;
        int safeTier = 3;

        for (int attempt = 0; attempt < 150; ++attempt) {
            int attemptIdx = rng.nextInt(rooms.size());
            Room candidate = (Room) rooms.get(attemptIdx);
            TileSpec candidateDef = roomTypeDefs[candidate.shape];
            if (!isReserved(candidate) && !candidateDef.hidden && !candidateDef.guarded && !candidate.hasReward && !candidate.isSafe) {
                // The depth floor drops by one every 50 attempts, from 3 down to 0. The radius
                // shrinks to 75% every 40 attempts. Both only happen on attempts that reach an
                // eligible candidate.
                if (safeTier > 0 && attempt != 0 && attempt % 50 == 0) {
                    --safeTier;
                }

                if (candidate.depth >= safeTier) {
                    if (attempt != 0 && attempt % 40 == 0) {
                        radiusX = radiusX * 75 / 100;
                        radiusY = radiusY * 75 / 100;
                    }

                    // Pinned rooms in bounded mode, and any room after attempt 130, skip the
                    // distance test. Each placed ability gets its own id: 190, 191 and so on.
                    if ((genParams.bounded && candidate.isPinned || attempt > 130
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

        // The abilities array is trimmed to the number actually placed, and set to null if none
        // were placed.
        if (safeCount < len) {
            if (safeCount == 0) {
                board.abilities = null;
            } else {
                board.abilities = Arrays.copyOf(board.abilities, safeCount);
            }
        }
    }

    /**
     * Per-shape room settings, indexed by room.shape. The flag setters return this so they can be
     * chained.
     */
    private static class TileSpec {
        int id;
        int col;
        int colHint;
        boolean blocked;
        boolean endsRoom;
        boolean locked;
        boolean hidden;
        Util.WeightedPairs counts;
        boolean guarded;
        boolean blocking;

        TileSpec(int id, int col, int colHint) {
            this.id = id;
            this.col = col;
            this.colHint = colHint;
        }

        TileSpec lock() {
            this.locked = true;
            return this;
        }

        TileSpec hide() {
            this.hidden = true;
            return this;
        }

        TileSpec makeWall() {
            this.blocking = true;
            return this;
        }

        TileSpec block() {
            this.blocked = true;
            return this;
        }

        TileSpec fix() {
            this.endsRoom = true;
            return this;
        }

        TileSpec markH() {
            this.guarded = true;
            return this;
        }

        TileSpec setCounts(int... counts) {
            this.counts = new Util.WeightedPairs(counts);
            return this;
        }
    }
}
