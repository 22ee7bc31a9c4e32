package com.mimeno.jcross.generator;

import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;
import app.gfx.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Fills a generated board with rewards, ladders, basement links, keys, levers and creatures.
 */
public class CrosswordGenerator {

    public static final GenParams[] LEVEL_CONFIGS;
    private static final TileSpec[] roomKinds;
    private static final RoomPattern PATTERN_TINY;
    private static final RoomPattern PATTERN_EASY;
    private static final RoomPattern PATTERN_HARD;
    private static final RoomPattern PATTERN_ALT;
    private static final RoomPattern[] PATTERNS;
    private static final RoomPattern[] PATTERNS_EXTRA;

    private int cellCount, attempts, maxRoomCount;
    private GenParams config;
    public boolean quiet;
    public int leverCount, hintCount, lockCount;

    private GameData.BoardState board;
    private GameData.DungeonInfo options;
    private GameData.Cell[] cells;

    private int width, height, area, areaHeight;
    private short[] roomIds;

    private Graph adjacency;

    private Room endRoom;
    private ArrayList chosenKinds;

    private GameData.Tile startPiece;
    private boolean finished;
    private Room lastRoom;
    private int cellCount2;

    private Util.LcgRandom random;
    private Util.LcgRandom rngAux;

    private ArrayList rooms;
    private ArrayList candidates;

    /**
     * Settings per room type, indexed by room type in roomKinds. The flag setters return this so
     * they can be chained.
     */
    private static class TileSpec {
        boolean blocked;
        boolean walled;
        boolean locked;
        boolean noMonsters;
        boolean exclusive;
        boolean hidden;
        Util.IntArray counts;
        int id;
        int monsterType;
        int variant;

        TileSpec(int id, int monsterType, int variant) {
            this.id = id;
            this.monsterType = monsterType;
            this.variant = variant;
        }

        TileSpec lock() {
            locked = true;
            return this;
        }

        TileSpec noMonsters() {
            noMonsters = true;
            return this;
        }

        TileSpec hide() {
            hidden = true;
            return this;
        }

        TileSpec block() {
            blocked = true;
            return this;
        }

        TileSpec makeWall() {
            walled = true;
            return this;
        }

        TileSpec exclusive() {
            exclusive = true;
            return this;
        }

        TileSpec setCounts(int... values) {
            counts = new Util.IntArray(values);
            return this;
        }
    }

    /**
     * In advanced mode the object count is the builder size. Otherwise only chests are placed,
     * counted from chestMin to chestMax.
     */
    private void placeRoomRewards() {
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
        int roomCount4 = roomCount * 15;
        // For the first roomCount * 10 attempts a randomly drawn room must also be reachable, and
        // later attempts drop that rule. With 10 rooms there are 150 attempts in all, the first
        // 100 needing reachability. Objects still unplaced when attempts run out are lost.
        int maxCount = roomCount * 30 / 3;
        int roomIndex = 0;
        int extIdx = 0;
        int ri = -1;
        for (int attempt = 0; attempt < roomCount4; attempt++) {
            Room room = null;
            // the first attempt goes to the last room, if there is one
            if (attempt != 0 || (room = lastRoom) == null) {
                // Candidate rooms are tried in order before any random room. Unlike random rooms,
                // they skip the excluded, reward, bonus and type 13/14 checks.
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
                // extIdx advances only after a successful placement, so objects go out in builder
                // order: reward chests, then type 55, then type 15, then extra chests.
                objType = (Integer) builder.get(extIdx);
            }
            GameData.Tile t = placeObject(room,
                    objType,
                    0, false, true, true, null, false, false);
            if (t == null) continue;
            if (objType == 21) {
                coins.add(t);
                room.hasReward = true;
                // The last room's chest was placed on attempt 0 while coins was still empty, so it
                // sits at index 0.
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
                // Rewards beyond the number of placed chests are dropped. A reward that fails its
                // roll leaves ri unchanged, so the last room's chest goes to the first reward that
                // passes.
                if (coins.isEmpty()) {
                    break;
                }
                GameData.Reward reward = options.rewards[attempt];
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
        // Chests left without a reward that have variant 37 become entity type 37 with variant 0.
        Iterator iter = coins.iterator();
        while (iter.hasNext()) {
            GameData.Tile tile = (GameData.Tile) iter.next();
            if (tile.type.id == 21 && tile.variant == 37) {
                tile.type = (GameData.EntityType) GameData.entityTypes.get(37);
                tile.variant = 0;
            }
        }
    }

    private boolean tryLadder(Room srcRoom, Room dstRoom, Util.Point point, boolean skipFinish)
            throws Exceptions.GenStuckException {
        // When finished and no ladder exists yet, b is forced false and the exit is carved after
        // placement.
        boolean closeExit = finished && hintCount == 0;
        // When b is true the top goes in dstRoom and the bottom (type 40) in srcRoom; when false
        // it is the other way round. skipFinish forces true unless closeExit applies; otherwise
        // true comes up 70% of the time.
        boolean b = !closeExit && (skipFinish || (random.nextInt(100) < 70));
        Room ladderRoom = b ? dstRoom : srcRoom;
        Room ladderRoom2 = b ? srcRoom : dstRoom;
        // The spot is found before any tile is added, so a room without a spot fails with nothing
        // placed.
        GameData.Placement p = findSpot(ladderRoom2);
        if (p == null) {
            return false;
        }
        // Type 39 needs b and a 25% roll, about 17.5% of calls that are neither forced nor closing
        // (70% × 25%).
        int ladderType = b && random.nextInt(100) < 25 ? 39 : 38;
        GameData.Tile top = placeObject(
                ladderRoom,
                ladderType, 0, false, true, true, null, false, false);
        if (top == null) {
            return false;
        }
        GameData.Tile bot = board.addTile(40, p.x, p.y, p.flipped);
        top.flipped = p.flipped;
        // Incremented before use, so link ids start at 1 and match the ladder count.
        hintCount++;
        // both ends of the ladder share one link id
        top.linkId = bot.linkId = hintCount;
        if (point != null) {
            int srcCellIdx = point.y * width + point.x;
            int dstCellIdx = srcRoom.doorY * width + srcRoom.doorX;
            if (cells[srcCellIdx].type != 3) {
                throw new RuntimeException("invalid last door");
            }
            // When the doorway differs from the room's last door, the path between them is traced
            // again. The bounding box of both points, grown by one cell each way, is then cleared.
            if (dstCellIdx != srcCellIdx) {
                findDoorway(srcRoom.doorX, srcRoom.doorY, dstRoom.index,
                        false, new Util.Point(), true);
                clearRegion(Math.min(srcRoom.doorX, point.x) - 1, Math.min(srcRoom.doorY, point.y) - 1,
                        Math.max(srcRoom.doorX, point.x) + 1, Math.max(srcRoom.doorY, point.y) + 1);
            }

            // Both door cells become type 2 with no tile, and the room's door coordinates reset to
            // 0,0.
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
        hintCount = 0;
        if (board.chapter < 4 ||
                config.maxLadders <= 0) {
            return;
        }
        Util.Point doorPoint = new Util.Point();
        outer:
        for (Object roomObj : rooms) {
            Room srcRoom = (Room) roomObj;
            if (srcRoom.gated || srcRoom.sealed || srcRoom.zone == 10 || !srcRoom.canGate(true)) {
                continue;
            }
            // Neighbors come from a TreeSet, so they are tried in ascending room index. The first
            // one passing every check gets the ladder, so each source room gets at most one.
            Iterator iterator = ((TreeSet) adjacency.adjacency.get(srcRoom.index)).iterator();
            int neighborIndex;
            Room dstRoom;
            do {
                if (!iterator.hasNext()) continue outer;
                neighborIndex = (Integer) iterator.next();
                dstRoom = (Room) rooms.get(neighborIndex);
            } while (dstRoom.ladderTarget || dstRoom.excluded || Util.isEither(dstRoom.type, 13, 14)
                    || dstRoom.zone == 10
                    || !findDoorway(srcRoom.doorX, srcRoom.doorY, neighborIndex, false, doorPoint, false)
                    || !tryLadder(srcRoom, dstRoom, doorPoint, false));
            if (hintCount >= config.maxLadders) {
                break;
            }
        }
        if (!quiet && hintCount > 0) {
            Logger.log("ladders: " + hintCount);
        }
        if (finished && hintCount == 0) {
            throw new Exceptions.GenStuckException(false, "no ladder for gate (ok expected)");
        }
    }

    private void placeBasements() throws Exceptions.GenStuckException {
        hintCount = 0;
        // Rooms from index cellCount2 on are basements. Only the rooms before them can hold the
        // other end of a ladder.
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
        // hintCount counts only ladders placed here. A basement without hasLadder, or whose 40
        // tries all fail, leaves the count short and the layout is rejected.
        if (hintCount < cntBasements) {
            throw new Exceptions.GenStuckException(true, "isolated basements");
        }
    }

    private void placeKeys() {
        if (options.keyCount <= 0) {
            return;
        }
        int keys = 0;
        int placed = 0;
        while (keys < options.keyCount) {
            // look for a monster to carry the key
            GameData.Creature keeper = null;
            // The first 150 draws skip tier 0 encounters; later draws accept them.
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
                // A keeper must stand in a room (-1 means none) that is not excluded, sealed or
                // gated and has no last door.
                short roomId = roomIds[creature.pos.y * width + creature.pos.x];
                if (roomId != -1) {
                    Room room = (Room) rooms.get(roomId);
                    if (!room.excluded && !room.sealed && !room.gated && !room.hasLastDoor(true)) {
                        keeper = creature;
                        break;
                    }
                }
            }
            // Without a keeper no further keys are tried.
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
                    // Door cells already holding one of these tile types are skipped. Any other
                    // tile there is replaced by the lock (29).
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
            // keys counts tries, not placements. If 200 room draws fail, the key is skipped and
            // the keeper gets no item, so placed can end below keyCount.
            keys++;
        }
        if (!quiet) Logger.log("keys: " + placed + " / " + options.keyCount);
    }

    /**
     * Returns after the first lever, so leverCount ends at 0 or 1.
     */
    private void placeLevers() {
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
            for (Object n : (TreeSet) adjacency.adjacency.get(room0.index)) {
                int neighborIdx = (Integer) n;

                Room neighborRoom = (Room) rooms.get(neighborIdx);
                if (neighborRoom.excluded || neighborRoom.type == 13 || !findDoorway(room0.doorX, room0.doorY, neighborIdx,
                        true, pt, false
                )) continue;

                TreeSet neighbors2 = (TreeSet) adjacency.adjacency.get(neighborIdx);
                // The middle room needs room0 plus at least two other neighbors.
                if (neighbors2.size() < 3) continue;
                for (Object iter : neighbors2) {
                    int neighborIdx2 = (Integer) iter;
                    if (neighborIdx2 == room0.index) continue;
                    Room neighborRoom2 = (Room) rooms.get(neighborIdx2);
                    if (neighborRoom2.excluded || Util.isEither(neighborRoom2.type, 13, 14)
                    ) continue;
                    if (!neighborRoom2.isReachable(false) &&
                            !hasFreeNeighbor(neighborRoom2.index, neighborRoom.index, room0.index)
                    ) continue;
                    // The door (32) goes in the second neighbor and the lever (33) on the doorway
                    // point pt. Both get the same link id.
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
        GameData.Placement p = findPlacement(room, false,
                0, true, true, null, false, null, false, false);
        if (p == null) {
            return null;
        }
        // Facing comes from rngAux, so it uses no values from random.
        boolean facing = rngAux.nextInt(2) == 0;
        GameData.Creature m = board.addCreature(type, p.x, p.y, facing, 2);
        room.monsterCount++;
        return m;
    }

    private void populate() throws Exceptions.GenStuckException {
        GameState.ChapterEntry chapterEntry = GameState.Scoring.findEntry(-1, board.chapter);

        applyChapter(chapterEntry);
        if (board.chapter == 17) {
            this.decorateRooms();
        }
        Room npcRoom = null;
        boolean hasNpcs = chapterEntry != null && chapterEntry.hasNpcGroup()
                && chapterEntry.npcGroup != null;
        // A room is reserved only for groups of three or more. That room gets no random monsters.
        if (hasNpcs &&
                chapterEntry.npcGroup.length >= 3) {
            npcRoom = findNpcRoom();
            if (npcRoom == null) {
                throw new Exceptions.GenStuckException(false, "no good room for npc group");
            }
        }
        // Cap on tiered monsters for the whole level: 20 rooms at 15% gives 3. 0 means no cap.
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
        if (room.excluded) return;
        TileSpec ec = roomKinds[room.type];
        if (ec.noMonsters) return;

        int entryID = 0;
        boolean dontPlaceRoomKind = false;
        int cntItems;
        // Type 0 rooms have no monster of their own and go straight to random creatures.
        if (room.type != 0) {
            if (options.advanced) {
                // In advanced mode an underground room gets its own monster only when it is type 4
                // with a ladder.
                if (room.underground) {
                    if (room.type == 4 &&
                            room.hasLadder) {
                        entryID = 348;
                    }
                } else {
                    if (room.type == 2) {
                        if (room.spot != null) {
                            int index = room.spot.y * width + room.spot.x;
                            // Creature 340 is added at the spot with a 75% chance, and only on an
                            // empty cell of type 1.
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
                // Exclusive kinds and corridors keep only their own monster.
                if (dontPlaceRoomKind || room.corridor) {
                    return;
                }
            }
        }
        // add random creatures in room
        int n = random.nextInt(100);
        // At least 49 cells and no monster of its own. This only raises the top count.
        boolean onlyCoins = room.width * room.height >= 7 * 7 && entryID == 0;
        switch (options.difficulty) {
            case 0:
            case 1:
                // For difficulty 0 and 1, n below 35 gives 2, 35 to 79 gives 1 and 80 or more
                // gives 0. Large rooms with no own monster get 3 when n is below 10.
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
        if (room.corridor) {
            // Corridors get at most one random creature.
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
            // cntRare counts every group-capable pick. Only the first such pick becomes the group
            // to fill, and only in a room of at most three picks that is not a corridor and whose
            // groupChance roll passes.
            if (entry.groupChance > 0) {
                cntRare++;
                if (cntItems > 3 || room.corridor || lastEntry != null || random.nextInt(100) >= entry.groupChance) continue;
                lastEntry = entry;
            }
        }
        if (lastEntry == null) {
            return;
        }
        // The group is topped up to a rolled size minus every group-capable pick already placed in
        // this room, whatever its kind. A roll of 4 with 2 such picks adds 2 more, and a result of
        // 0 or less adds none.
        n = random.nextRange(lastEntry.groupMin, lastEntry.groupMax) - cntRare;
        if (n <= 0) return;
        for (int i = 0; i < n; i++) {
            placeItem(room, lastEntry.id);
        }
    }
}
