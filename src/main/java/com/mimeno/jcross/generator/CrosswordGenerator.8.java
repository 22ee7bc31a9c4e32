package com.mimeno.jcross.generator;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * rooms and roomIds must stay in step, because every id in roomIds other than -1 is used as an
 * index into rooms.
 */
public class CrosswordGenerator
{
	/** Settings per room shape */
	private static final TileSpec[] roomKinds;

    private static final PlacementRule PATTERN_TINY;

    private static final PlacementRule PATTERN_EASY;

    private static final PlacementRule PATTERN_ALT_LIVE;

    private static final PlacementRule PATTERN_ALT;

    private static final PlacementRule[] PATTERNS;

    /** Neighbor sets of the rooms */
    private Graph adjacency;
    public int bossCount;
    public int hintCount;
    public int blackCount2;
    public int lockCount;

    private GenParams config;
    private GameData.BoardState board;
    private GameData.DungeonInfo options;
    private GameData.Cell[] cells;
    private int width;
    private int height;
    private int areaWidth;
    private int areaHeight;
    /** Room id per cell (-1 = none) */
    private short[] roomIds;
    private int cellCount2;
    private Room entryRoom;
    private Room bossRoom;
    private Util.Point anchor;
    private boolean horizontal;
    private boolean mirrored;
    private GameData.Tile startPiece;
    private GameData.Tile endPiece;
    private boolean finished;
    private Room lastRoom;
    private Util.LcgRandom random;
    private Util.LcgRandom rngAux;
    /** Rooms, indexed by the ids in roomIds */
    private ArrayList rooms;

    /** Settings for one room shape */
    private static class TileSpec
    {
        boolean blocked;
        boolean endsRoom;
        boolean locked;
        boolean hidden;
        boolean guarded;
        boolean blocking;
        Util.WeightedPairs counts;
        int id;
        int col;
        /** Tier preset for rooms of this shape (0 = rolled) */
        int colHint;

        /**
         * A colHint of 0 makes assignRoomKinds roll the tier. The builders below each set one flag
         * and return this for chaining.
         */
        TileSpec(int id, int col, int colHint)
        {
            this.id = id;
            this.col = col;
            this.colHint = colHint;
        }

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

        TileSpec setCounts(int... values)
        {
            this.counts = new Util.WeightedPairs(values);
            return this;
        }
    }

    /** Assigns a tier to every room that has none yet */
    private void assignRoomKinds()
    {
        for (Room room : (ArrayList<Room>)this.rooms)
        {
            // Preset tiers are kept, and only rooms at tier 0 are assigned.
            if (room.tier != 0) continue;
            TileSpec spec = roomKinds[room.shape];
            // In altLayout, every live room whose shape has no preset gets tier 14 with no roll.
            if (options.altLayout && !room.isDead && spec.colHint == 0) {
                room.tier = 14;
            } else {
                int notice;
                if (room.shape == 1 && room.isDeadEnd()) {
                    room.tier = 4;
                } else if (spec.colHint != 0) {
                    room.tier = spec.colHint;
                } else {
                    // Of the 130 values, 0 to 19 may give tier 4, 20 to 29 tier 3 and 30 to 39
                    // tier 5. Values 40 to 129, and any refused condition, leave tier 0 for the
                    // center check below.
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
                    if (Util.isOneOf2(room.type, 0, 1)
                            && !Util.isOneOf2(room.shape, 4, 8) && room.width >= 7 && room.height >= 7
                            && room.width < 11 && room.height < 11
                            && this.cells[(room.y + room.height / 2) * this.width + room.x + room.width / 2].isFloor())
                    {
                        // On this second roll, 0 to 19 restyles the 3 by 3 center, 20 to 34 the
                        // center column and 35 to 49 the center row. Rolls of 50 to 99 leave the
                        // room at tier 0.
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
                            if (global) {
                                // For width 9, the 3 by 3 block spans columns 3 to 5 and a column
                                // spans only column 4. A row uses interim 0 through width, so it
                                // covers the full width.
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
                                    // Only floor cells whose room id equals room.cost take the
                                    // style. The style holds the tier as a byte.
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
        int cellIdx = py * this.width + px;
        // The index math reaches one cell in every direction, so px and py must lie at least one
        // cell inside the board. With trustRoomId false, only kind 1 counts as open. The -y and +x
        // neighbors are checked against side bit 1 and the +y and -x neighbors against bit 2,
        // while the diagonals are checked only against blocking kinds.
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
        // The pass that excludes visited rooms never runs in altLayout.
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
                // pick may return null. A rule applies only from its countA level on, and only
                // while counts[rule.index] is under its limit. The caller owns counts and it is
                // raised here, so the limits hold across passes that share the array.
                if (rule != null
                        && this.board.level >= rule.countA
                        && counts[rule.index] < rule.limit
                        && rule.accepts(room)) {
                    // The shape becomes nonzero, so a later pass skips this room.
                    room.shape = rule.index;
                    counts[rule.index]++;
                    PlacementRule parent = rule.parent;
                    if (parent != null && this.board.level >= parent.countA && counts[parent.index] < parent.limit) {
                        int roll = this.random.nextInt(100);
                        // parent.cost is a percent chance.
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
        if (this.cells[roomIdx].isFloor() && this.roomIds[roomIdx] != -1 && this.cells[corridorIdx].kind == 2) {
            // Direction 0 (no x step) checks the cells at ±1 and ±2 along x, and any other value
            // checks ±width and ±2 width. On the room side, the cells one away must be floor and
            // the cells two away inner.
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
        if (this.options.altLayout && !room.isDead) {
            // Rooms under 7 on either side get no features.
            if (room.width < 9 || room.height < 9) {
                if (room.width < 7 || room.height < 7) {
                    return;
                }
                // This gives shape 19 at 55%, shape 1 at 25% and nothing at 20%.
                int roll = this.random.nextInt(100);
                if (roll < 55) {
                    applyShape(room, 19);
                } else if (roll < 80) {
                    applyShape(room, 1);
                }
                if (Util.isOneOf2(room.type, 0, 1) && (room.width >= 11 || room.height >= 11 && this.lockCount < this.config.crossLimit)) {
                    applyShapeAt(room, 14, 17);
                }
                return;
            }
            // Out of 240: 0 to 54 gives shape 19, 55 to 79 shape 1, 80 to 99 shape 2 and 100 to
            // 129 shape 3. 130 to 169 gives a split, horizontal below 150, and 170 to 219 a shape
            // from 15 to 18. The rest gives a cross only when one side is 11 or more and the other
            // is under 11.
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
                if (!this.options.compact && (!this.config.bounded || canSplit(room))) {
                    boolean horizontalLine = roll < 150;
                    // an anchor next to the room fixes the direction of the split
                    if (this.config.bounded && this.anchor != null) {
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
                       && this.lockCount < this.config.crossLimit) {
                applyShapeAt(room, 14, 17);
            }
        } else {
            // This branch also serves dead rooms in altLayout, which is why altLayout is still
            // tested below.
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
            // Out of 235: 0 to 59 gives shapes 1 to 4, fifteen values each, and 60 to 99 gives
            // splits 6, 7, 8 and 9, ten values each. 100 to 144 gives shapes 10 to 12 placed at 3,
            // 145 to 159 shape 13, 160 to 179 shape 14, 180 to 199 shapes 15 to 18 and 200 to 214
            // shape 5. 215 to 234 adds nothing.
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
        // Kinds 3, 8 and 5 block whatever the flags are.
        if (Util.isOneOf3(this.cells[cellIdx].kind, 3, 8, 5)) return false;
        if (allowLite) {
            GameData.Tile t = this.board.tiles[cellIdx];
            if (t != null && t.type.solid || this.cells[cellIdx].isOccupied()) return false;
        }
        if (flag != 0) {
            GameData.Tile t = this.board.tiles[cellIdx];
            // A tile blocks only when its sideMask shares a bit with flag. Flag 0 skips this test.
            return t == null || (t.type.sideMask & flag) == 0;
        }
        return true;
    }

    /** Place exit tile at a doorway on the area's edge */
    private void placeExit() throws Exceptions.GenStuckException {
        GameData.Encounter e = GameData.getEncounter(this.options.encounterId);
        int minArea = e.minionType == 0 && e.guardType == 0 ? 25 : 35;
        // When horizontal is set, the door moves along y on an edge of fixed x, stepping inward in
        // x. When insetAlong is false, the walk starts at the far edge and steps -1.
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
            // The +3 keeps the doorway off the first cells of the edge, and the draw needs range
            // to be larger than 6.
            int along = this.random.nextInt(range - 6) + 3;
            hit.x = ox; hit.y = oy;
            if (dx == 0) hit.x = along + ox; else hit.y = along + oy;
            if (!probeEdge(hit, dx, dy, lo)) continue;
            int doorIdx = (hit.y + dy) * this.width + hit.x + dx;
            if (!this.isValidDoorway(hit.y * this.width + hit.x, doorIdx, dx)) continue;
            Room room = (Room)this.rooms.get(this.roomIds[doorIdx]);
            if (room.isDead || this.isReserved(room)) continue;
            // The size demand relaxes with tries: up to try 60 a room needs minArea, from 61 to 90
            // it needs 25 cells, and after 90 any room passes. A 5 by 6 room (30 cells) is refused
            // early when the encounter has minions or guards (minArea 35) and is accepted from try
            // 61.
            if (tries > 90 || room.width * room.height >= (tries <= 60 ? minArea : 25)) {
                this.bossRoom = room;
                room.isStart = true;
                this.cells[hit.y * this.width + hit.x].set((byte)5, (byte)2);
                this.endPiece = new GameData.Tile((GameData.EntityType) GameData.entityTypes.get(52));
                this.endPiece.pos.x = hit.x + dx;
                this.endPiece.pos.y = hit.y + dy;
                // The end piece goes one cell past the doorway and one cell along the edge. With
                // dx 1 it lands at (hit.x + 1, hit.y + 1).
                if (dx != 0) this.endPiece.pos.y += dx; else this.endPiece.pos.x += dy;
                this.endPiece.horizontal = dy == 0;
                return;
            }
        }
        throw new Exceptions.GenStuckException(true, "no place for exit");
    }

    /** Room has at most two neighbors, one of them a free ready room other than roomA and roomB */
    private boolean hasFreeNeighbor(int idx, int roomA, int roomB) {
        if (((Room)this.rooms.get(idx)).ready > 2) return false;
        TreeSet neighbors = (TreeSet)this.adjacency.adjacency.get(idx);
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
        int minExclusionX = this.areaWidth / 2 - this.config.maxLen / 2;
        int minExclusionY = this.areaHeight / 2 - this.config.maxLen / 2;       // exclusion zone around the entry room
        for (int tries = 0; tries < 170; tries++) {
            int idx = this.random.nextInt(this.rooms.size());
            Room room = (Room)this.rooms.get(idx);
            if (this.isReserved(room)) continue;
            if (tries > 90 || room.width * room.height >= (tries <= 60 ? minArea : 25)) {
                // The shrink sits inside the size test, so it happens only when try 50, 100 or 150
                // itself passes isReserved and the size test. A room rejected on those tries
                // leaves the zone as it is. Each shrink keeps 75% in integer math, so 40 becomes
                // 30, then 22, then 16.
                if (tries != 0 && tries % 50 == 0) {
                    minExclusionX = minExclusionX * 75 / 100;
                    minExclusionY = minExclusionY * 75 / 100;
                }
                // Pinned rooms in a bounded config skip the distance test, and from try 131 the
                // test is dropped for every room. If maxLen exceeds the area size, the
                // half-extents are negative and nothing is excluded.
                if ((!this.config.bounded || !room.isPinned)
                        && tries <= 130
                        && Math.abs(cx - (room.x + room.width / 2)) < minExclusionX
                        && Math.abs(cy - (room.y + room.height / 2)) < minExclusionY) continue;
                // A null result means placement failed. The loop then draws another random room,
                // which may be one already tried.
                GameData.Creature monster = this.placeItem(room, encounterType);
                if (monster != null) {
                    // Setting isShop makes isReserved and isBlocked reject this room from now on.
                    room.isShop = true;
                    return monster;
                }
            }
        }
        throw new Exceptions.GenStuckException(true, "no space for boss");
    }

    /** Reject rooms fit only for boss/shop/visited/pinned/reserved shape */
    private boolean isReserved(Room room) {
        return room.isShop || room.isLocked || room.isExit || room.isVisited || room.isPinned
                || roomKinds[room.shape].locked;
    }

    /** Place the encounter's extra monsters in the room */
    private void placeRequiredItems(GameData.Encounter e, Room room) {
        if (e.minionType == 0) return;
        // placeItem results are not checked, and isBoss is set after the loop whatever they were.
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
        int side1x = dx == 0 ? 1 : 0, side1y = dy == 0 ? 1 : 0;  // perpendicular probe
        int turned = 0;
        for (int step = 0; step < 8; step++) {
            cx += dx; cy += dy;
            // The walk stops one cell short of the border, so the side and look-ahead reads stay
            // inside the board.
            if (cx <= 0 || cy <= 0) return false;
            if (cx >= this.width - 1 || cy >= this.height - 1) return false;
            int idx = cy * this.width + cx;
            if (this.roomIds[idx] != -1) return false;
            GameData.Cell cell = this.cells[idx];
            if (cell.kind == 3) {
                // With ped set, reaching a kind 3 cell before any turn fails the walk.
                if (ped && turned == 0) return false;
                // A kind 3 cell ends the walk, which succeeds only when the cell just beyond it
                // belongs to the target room.
                if (this.roomIds[(dy + cy) * this.width + cx + dx] == tgtRoom) {
                    out.x = cx; out.y = cy;
                    return true;
                }
                return false;
            }
            if (!cell.isPassable()) return false;
            GameData.Cell side1 = this.cells[(cy + side1y) * this.width + cx + side1x];
            GameData.Cell side2 = this.cells[(cy - side1y) * this.width + cx - side1x];
            // A side that is not corridor forces a turn. Only one turn is allowed, only when
            // exactly one side isSide and the cell ahead is still corridor.
            if (side1.kind != 2 || side2.kind != 2) {
                if (turned != 0) return false;
                if (this.cells[(dy + cy) * this.width + cx + dx].kind != 2) return false;
                boolean edge1 = side1.isSide();
                boolean edge2 = side2.isSide();
                if (edge1 && edge2 || !edge1 && !edge2) return false;
                // edgeOnly rules out turning toward +x and toward -y.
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
            // Cells are cleared as the walk passes them, before success is known. A walk that
            // later fails still leaves its cleared cells and removed tiles behind, and the final
            // kind 3 cell is never cleared.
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
        int cellIdx = py * this.width + px;
        boolean isMulti = type != null && type.isMultiCell();
        int crossLen = 1;
        if (isMulti) {
            crossLen = horizontallyOriented ? type.width : type.height;
        }
        // A multi-cell tile covers crossLen columns from px and its other dimension in rows ending
        // at py, and firstIdx is the row just before its first row. For a 2 by 3 type placed
        // horizontally, crossLen is 2, the tile covers rows py-2 to py, and firstIdx lies on row
        // py-3.
        int firstIdx = cellIdx - (isMulti
                ? (horizontallyOriented ? type.height : type.width) * this.width
                : this.width);
        // Together with the loops below, this checks the whole one-cell ring around the tile. For
        // a single tile that ring is the eight neighbors.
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
        int cellIdx = py * this.width + px;
        // A target room to the left or at +y counts at once. One to the right or at -y counts only
        // when ped is false.
        if (this.roomIds[cellIdx - 1] == tgtRoom || this.roomIds[cellIdx + this.width] == tgtRoom) {
            out.x = px; out.y = py;
            return true;                             // already adjacent
        }
        // passScaled always equals ped, so it also becomes edgeOnly for all four walks.
        boolean passScaled = ped;
        if (!passScaled && (this.roomIds[cellIdx + 1] == tgtRoom
                || this.roomIds[cellIdx - this.width] == tgtRoom)) {
            out.x = px; out.y = py;
            return true;
        }
        // Order matters. The first walk that succeeds wins, and with doors set, every earlier
        // failed walk has already cleared its cells.
        if (this.walkCorridor(px, py, 0, 1, tgtRoom, false, passScaled, out, doors)) return true;
        if (this.walkCorridor(px, py, -1, 0, tgtRoom, false, passScaled, out, doors)) return true;
        // Only the +x and -y walks pass ped on, so only they must turn before reaching a kind 3
        // cell.
        if (this.walkCorridor(px, py, 1, 0, tgtRoom, ped, passScaled, out, doors)) return true;
        if (this.walkCorridor(px, py, 0, -1, tgtRoom, ped, passScaled, out, doors)) return true;
        return false;
    }

}
