package com.mimeno.jcross.generator;

import app.gfx.Logger;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

public class CrosswordGenerator {

    private static class Candidate
    {
        static class DescendingCostComparator implements Comparator {
            public int compareDescending(Candidate a, Candidate b) {
                // Explicit branches instead of subtraction keep extreme costs from overflowing.
                // Collections.sort is stable, so equal costs keep their adjacency order.
                return a.cost > b.cost ? -1 : a.cost < b.cost ? 1 : 0;
            }
            @Override
            public int compare(Object o1, Object o2) { return compareDescending((Candidate)o1, (Candidate)o2); }
        }


        static class AscendingCostComparator implements Comparator {
            public int compareAscending(Candidate a, Candidate b) {
                return a.cost < b.cost ? -1 : a.cost > b.cost ? 1 : 0;
            }
            @Override
            public int compare(Object o1, Object o2) { return compareAscending((Candidate)o1, (Candidate)o2); }
        }


        int from;
        int to;
        int cost;
    
        Candidate(int from, int to, int cost) {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }
    }

    // ===== Fields =====

    private static final TileSpec[] roomKinds;
    private static final PlacementRule[] PATTERNS;
    private static final PlacementRule[] PATTERNS_EXTRA;
    private Graph adjacency;
    public int blackCount;
    public boolean quiet;
    private GenParams config;
    private GameData.BoardState board;
    private GameData.DungeonInfo dungeon;
    private int levelIndex;
    private GameData.Cell[] cells;
    private int width;
    private int height;
    private int area;
    private int regionWidth;
    private int regionHeight;
    private short[] roomIds;
    private Room entryRoom;
    private Room exitRoom;
    private Util.Point anchorPoint;
    private boolean stateFlag;
    private boolean modeFlag;
    private boolean optionFlag;
    private Room lastRoom;

    final int defaultLevel;
    private Util.LcgRandom random;
    private Util.LcgRandom rngAux;

    private ArrayList rooms;


    private void placeNpc(GameState.ChapterEntry entry, boolean placeRetinue, Room room) throws Exceptions.GenStuckException {
        Room npcRoom = room;
        if(entry == null && !dungeon.spawnRandomNpcs) {
            return;
        }
        int npcId;
        int slot;
        boolean swapped;
        chooseNpc:
        {
            if(entry != null) {
                // A variant entry that has both a variant NPC id and a flag uses slot 1002 and is
                // always put into the entry room.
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
                if(dungeon.specialNpcEnabled) {
                    int owned = GameState.Scoring.instance.stats.getCount(115);
                    // The special NPC 431 is rolled out of 1000. The chance is 250 (25%) when the
                    // count of stat 115 is at most 0 and value 18 is at least 20; that count is
                    // reduced by one while item 41 is active. Otherwise the chance is 40 (4%).
                    int roll = (GameState.Scoring.item(41).isActive() ? owned - 1 : owned) <= 0
                            && GameState.Scoring.instance.getValue(18) >= 20 ? 250 : 40;
                    if(random.nextInt(1000) < roll) {
                        npcId = 431;
                        slot = 1004;
                        swapped = false;
                        break chooseNpc;
                    }
                }
                int[] pool = dungeon.extended ? GameData.npcPoolExtended : GameData.npcPool;
                npcId = pool[random.nextInt(pool.length)];
                // The slot stays 1000 only when the rare slot is enabled, rank is at least 3 and
                // the 12-in-100 roll hits. In every other case it becomes 1001.
                if(!dungeon.rareSlotEnabled || GameState.Scoring.instance.rank < 3 || random.nextInt(100) >= 12) {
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
                // The distance thresholds start at half the region minus half maxLen. For example,
                // regionWidth 60 with maxLen 10 gives 25, which is cut to 18 and then to 13.
                int stepX = regionWidth / 2 - config.maxLen / 2;
                int stepY = regionHeight / 2 - config.maxLen / 2;
                big = null;
                retinue = null;
                for(int attempt = 0; attempt < 100; attempt++) {
                    int idx = random.nextInt(rooms.size());
                    npcRoom = (Room)(rooms.get(idx));
                    // In extended dungeons, NPC 416 is limited to dead rooms for the first 50
                    // attempts.
                    if(!isBlocked(npcRoom) && npcRoom.depth <= 3 && (npcId != 416 || !dungeon.extended || npcRoom.isDead || attempt >= 50)
                            && (entry == null || entry.wagonType == 0 || !entry.avoidDeadRooms || !npcRoom.isDead)) {
                        // A cut happens only if attempt 40 or 80 passes the room filter above. If
                        // that attempt is filtered out, its cut is skipped.
                        if(attempt != 0 && attempt % 40 == 0) {
                            stepX = (stepX * 75) / 100;
                            stepY = (stepY * 75) / 100;
                        }
                        if(config.bounded && npcRoom.isPinned || Math.abs(curX - (npcRoom.x + npcRoom.width / 2)) >= stepX
                                || Math.abs(curY - (npcRoom.y + npcRoom.height / 2)) >= stepY) {
                            big = findCell(npcRoom, npcId);
                            if(big != null) {
                                if(big.getType().retinueId != 0) {
                                    retinue = findCell(npcRoom, big.getType().retinueId);
                                    if(retinue == null) {
                                        // A leader with no room for its retinue is removed again
                                        // before the next attempt.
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
                // After 100 failed attempts, big is null and nothing is placed, without an
                // exception.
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
            npcRoom.isSealed = true;
            big.slot = slot;
            if(big.kind.id == 416) {
                if(npcRoom.isDead && npcRoom.tier != 8 && !npcRoom.isVisited && !Util.isOneOf2(npcRoom.shape, 3, 2) && !Util.isOneOf3(npcRoom.type, 4, 5, 13)) {
                    npcRoom.tier = 13;
                }
            }
            // entry must be non-null whenever placeRetinue is true, because its referral ids are
            // read directly. Referral tiles get slot entry.id + 2000.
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
            // The entry-room and caller-room branches still need their retinue placed here. A
            // failure at this point throws, unlike the random search, which retried instead.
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


    private GameData.Creature findCell(Room room, int tileType) {
        GameData.Placement p = findPlacement(room, true, 0, true, true, null, false, null, false, true);
        if(p == null) {
            return null;
        }
        // The facing is drawn from rngAux, so it never advances the main random stream.
        boolean dir = rngAux.nextInt(2) == 0;
        return board.addCreature(tileType, p.x, p.y, dir, 0);
    }


    private GameData.Tile placeObject(Room room, int tileType, int placeB, boolean canStack, boolean placeV,
                                      boolean allowHidden, Util.Point placeA, boolean guaranteedRetr, boolean used1201) {
        GameData.EntityType n = (GameData.EntityType) GameData.entityTypes.get(tileType);
        // The mirror choice also comes from rngAux. Stacking placements skip it and use
        // placementFor, which ignores the remaining position arguments.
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
        PlacementRule[] patterns = null;
        for(int i = 0; i < rooms.size(); i++) {
            Room room = (Room)rooms.get(i);
            if(room.isLocked || roomKinds[room.shape].blocked) {
                continue;
            }
            patterns = (dungeon.extended && !room.isDead) ? PATTERNS_EXTRA : PATTERNS;

            for(PlacementRule p : patterns) {
                // Extended dungeons use countB when it is set, and countA otherwise. A rule fires
                // only once board.progress reaches that value.
                int minCells = dungeon.extended && p.countB != 0 ? p.countB : p.countA;

                if (board.progress >= minCells) {
                    spawnFromRule(room, p, null, false);
                }
            }
        }
    }

    private void paintRandomCells(Room room, byte type, byte value) {
        float weight = (float)(room.width * room.height * (50 + rngAux.nextInt(50)));
        // This picks 4.5% to 8.9% of the room's area. For example, a 10x8 room with factor 75
        // gives 0.0009 * 6000 = 5.4, so 5 picks. Picks may repeat, and only cells that match (1,
        // type) and belong to this room are changed.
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
        // Rule index 0 applies to every shape whose kind does not end a room. values lists shapes
        // to skip, and it is checked only for nonzero shapes.
        if(rule.index == room.shape || rule.index == 0 && !roomKinds[room.shape].endsRoom) {
            if(rule.values != null && room.shape != 0) {
                for(int val : rule.values) {
                    if(val == room.shape) {
                        return;
                    }
                }
            }

            if(rule.accepts(room)) {
                if(rule.options != null) {
                    PlacementRule subPlacement = rule.pick(random);
                    if(subPlacement != null) {
                        spawnFromRule(room, subPlacement, null, false);
                    }
                } else {
                    if(rule.isOnce) {
                        point = new Util.Point();
                        point.x = room.x;
                        // A room 5 or more wide keeps the point two cells off both edges: width 9
                        // gives x+2 to x+6. Narrower rooms use their left edge.
                        if(room.width >= 5) {
                            point.x += 2 + random.nextInt(room.width - 4);
                        }

                        point.y = room.y;
                        if(room.height >= 5) {
                            point.y += 2 + random.nextInt(room.height - 4);
                        }
                        after = false;
                    }

                    // Required rules place exactly id objects. Other rules scale with level and
                    // place at least 1; for example, level 50 with id 3 gives 6.
                    int count = rule.isRequired ? rule.id : Math.max(room.level * rule.id / 25, 1);
                    for(int i = 0; i < count; i++) {
                        int type = rule.cells.roll(random);
                        if(type != 0) {
                            GameData.Tile placed = placeObject(room, type, rule.level, rule.isForced, !rule.isLocked, rule.isGrouped, point, after, false);
                            // Placing the rule's slot type triggers the alternate rule. When
                            // reverse is set, the placed tile's position and the reverse flag are
                            // passed on to it.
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
        int stride = width / 2;
        Util.Point beg = new Util.Point((a.centerX() - 1) / 2, (a.centerY() - 1) / 2);
        Util.Point end = new Util.Point((b.centerX() - 1) / 2, (b.centerY() - 1) / 2);
        boolean straight;

        // Step costs for the coarse grid made of the odd cells.
        int i;
        int j;
        int idx;
        // Each coarse node in column j and row i stands for the fine cell (2j+1, 2i+1), so node
        // (3, 2) is cell x=7, y=5. A cost of 0 makes a node impassable, because the neighbour loop
        // skips zero weights.
        for(i = 0; i * 2 + 1 < height; i++) {
            for(j = 0; j * 2 + 1 < width; j++) {
                idx = i * stride + j;
                GameData.Cell center = cells[(i * 2 + 1) * width + (j * 2 + 1)];
                byte kind = center.type;
                if (kind == 2) {
                    coStorage[idx] = 1000;
                } else if (kind == 1) {
                    int cond = center.variant;
                    // Carving gives corridor cells variant 1 or 8, and both fall in this cost-2
                    // set. Later routes therefore reuse existing corridors rather than dig new
                    // type 0 cells at cost 10.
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
                    // A kind 4 node is impassable only when both the cell above it and the cell to
                    // its left are closed.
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
            // The search stops the first time the goal is taken from the queue. An empty queue
            // means the two rooms cannot be joined on the current grid.
            if(node == null || node.x == end.x && node.y == end.y) {
                if(node == null) {
                    throw new Exceptions.GenStuckException(true, "no room connection " + a.x + "," + a.y + "-" + b.x + "," + b.y + " - " + levelIndex);
                }

                boolean direction = a.type == 7 || a.type == 9;
                straight = false;
                // Outside extended dungeons, straight is set only for two visited rooms of the
                // same type whose indices differ by one and that line up: same x for types 7 and
                // 9, same y for types 6 and 8.
                if(!this.dungeon.extended && a.isVisited && b.isVisited && a.type == b.type && (direction || a.type == 6 || a.type == 8)) {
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
                    // Pass 0 carves the node's own cell. Pass 1 carves the cell between it and its
                    // parent, reached by stepping back along the arrival direction. The start node
                    // has no parent, so its cell is left unchanged.
                    i = 0;

                    while(true) {
                        idx = pos.y * width + pos.x;
                        GameData.Cell cell = cells[idx];
                        boolean door;
                        // setType switches type 2 cells to type 1 and leaves their variant alone.
                        // Only type 0 cells, or replaceable cells chosen as doors, are rewritten
                        // and have their room id cleared to -1.
                        if(cell.type == 2) {
                            cell.setType((byte)1);
                        } else {

                            door = false;

                            if(straight) {
                                if(direction) {
                                    // Doors go only two cells outside room a's edge, and only
                                    // where both cells across the path are not solid.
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
                            // The estimate is the Manhattan distance, plus one when the node
                            // shares neither row nor column with the goal. At least one turn,
                            // which costs one extra, is still needed in that case.
                            next.estimate = newCost + pos.manhattanDistance(end);
                            if(pos.x != end.x && pos.y != end.y) {
                                next.estimate++;
                            }
                            nodeStorage.put(idx, next);
                            // The queue holds at most one entry per coarse cell. A linear scan
                            // removes the older, costlier entry before the improved node is added.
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

        // The count is reset on every call. It ends at 1 if a door was placed and 0 otherwise,
        // since the method returns after the first door.
        blackCount = 0;
        if(dungeon.puzzle == null) {
            return;
        }

        Util.Point p = new Util.Point();
        for(Room room : (ArrayList<Room>) rooms) {
            if(room.isFixed || !room.isPlaceable(true)) {
                continue;
            }
            // room.cost doubles as the room's index into rooms and into the adjacency lists.
            for(Integer neighbour : (TreeSet<Integer>) adjacency.adjacency.get(room.cost)) {
                int index = neighbour;
                Room target = (Room)rooms.get(index);
                // The target must be at least 9x9 to hold the marked block. Type 1 rooms also need
                // one side of 11 or more.
                if(!target.isLocked && !target.isStart && !target.isExit && target.width >= 9 && target.height >= 9
                        && (Util.isOneOf8(target.type, 0, 4, 5, 10, 11, 12, 13, 14) || target.type == 1 && (target.width >= 11 || target.height >= 11))
                        && findDoorway(room.doorCount, room.spawnCount, index, false, p, false)) {
                    int idx = p.y * width + p.x;
                    // A doorway on a cell that is not type 3 aborts generation with a
                    // RuntimeException.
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
                    // A width of 13 gives offX 2, which marks columns x+2 to x+10. An odd surplus
                    // leaves the extra column on the right.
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
        ArrayList candidates = new ArrayList();

        for(int from = 0; from < adjacency.adjacency.size(); from++) {
            for(Integer neighbour : (TreeSet<Integer>) adjacency.adjacency.get(from)) {
                int to = neighbour;
                // Taking only from < to adds each room pair once when the adjacency lists hold
                // both directions.
                if(from < to) {
                    candidates.add(new Candidate(from, to, pathCost(from, to)));
                }
            }
        }

        // Costlier connections are routed first.
        Collections.sort(candidates, new Candidate.DescendingCostComparator());
        // All connectRooms calls share one cost grid, queue and node map. Each call rewrites the
        // costs and clears the queue and map, so corridors carved by earlier connections look
        // cheap to later ones.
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

}
