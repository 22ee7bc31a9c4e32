package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.game.Catalog;
import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;

public abstract class GameData {
    public static final int[] LEVEL_MODES = {0, 0, 1};
    public static final int[] TIME_LIMITS = {30, 60, 90};
    public static final int[] SIZE_STEPS = {12, 15, 18, 21};
    static final int[] BONUS_STEPS = {5, 9, 12, 15};
    public static final int[] PENALTY_TIMES = {20, 24, 28, 36};
    /**
     * These are ARGB values stored as signed ints, where -1 is opaque white. colorFilters is sized
     * from this array.
     */
    public static final int[] tintColors = {-1, -9256449, -602787, -5335553};
    public static final int[] highlightColors = {-9256449, -19900, -8798389};
    static final int[] FLAG_ORDER = {16, 32, 1, 2, 4, 8, 128, 256};
    static final Util.WeightedPicker FLAG_WEIGHTS = new Util.WeightedPicker(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);
    public static ColorSlot[] extraSlots = {new ColorSlot(16, ResourceIds.flag16), new ColorSlot(32, ResourceIds.flag32)};
    public static ColorSlot[] colorSlots = {new ColorSlot(1, ResourceIds.flag1), new ColorSlot(2, ResourceIds.flag2),
            new ColorSlot(128, ResourceIds.flag128), new ColorSlot(256, ResourceIds.flag256),
            new ColorSlot(4, ResourceIds.flag4), new ColorSlot(8, ResourceIds.flag8),
            new ColorSlot(64, ResourceIds.flag64), new ColorSlot(4096, ResourceIds.flag4096)};
    public static final HashMap activeEffects = new HashMap<>();
    /**
     * This is a permutation of 0-15.
     */
    public static final int[] DISPLAY_ORDER = {0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11};
    static final int[] CELL_CODES = {0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 1042, 3072, 3081};
    static final int[] LEGACY_KEY_IDS = {400, 401, 402, 403, 404, 405};
    /**
     * Same length as LEGACY_KEY_IDS; it omits 402 and adds 406.
     */
    static final int[] KEY_IDS = {400, 401, 403, 404, 405, 406};
    static final DropTable DEFAULT_DROPS = new DropTable(new DropEntry(39, 140), new DropEntry(29, 128),
            new DropEntry(20, 148, 6), new DropEntry(12, 166, 9))
            .withAlternates(new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 16),
                    new DropEntry(12, 166, 17));
    static final DropTable RARE_DROPS = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable MINOR_DROPS = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122),
            new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));
    static final int[] DROP_IDS = {140, 128, 172};
    public static final Stats BASE_STAT = new Stats(20, 5, 2, 4, 0);
    /**
     * 180 is the same type id the loader treats as the hero.
     */
    public static final Encounter DEFAULT_SCENARIO = new Encounter(180, 4608, GameData.BASE_STAT).withRange(30, 80);
    static final Stats STATS_SPECIAL = new Stats(15, 5, 2, 3, 100);
    static final Stats STATS_TIER_1 = new Stats(6, 3, 1, 3, 10);
    static final Stats STATS_TIER_2 = new Stats(8, 3, 1, 3, 10);
    static final Stats STATS_TIER_3 = new Stats(13, 3, 1, 3, 10);
    static final Stats STATS_TIER_4 = new Stats(10, 4, 2, 3, 15);
    static final Stats STATS_TIER_5 = new Stats(12, 5, 3, 3, 15);
    static final Stats STATS_TIER_6 = new Stats(15, 7, 4, 3, 20);
    static final Stats STATS_TIER_7 = new Stats(17, 8, 5, 3, 20);
    static final Stats STATS_TIER_8 = new Stats(24, 11, 8, 3, 30);
    static final Stats STATS_TIER_9 = new Stats(30, 16, 11, 3, 40);
    static final Stats STATS_BASIC = new Stats(8, 3, 1, 3, 0);
    static final HashMap entityTypes = new HashMap<>();
    private static final HashMap encounters = new HashMap<>();
    public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[GameData.tintColors.length];

    public static class Board {
        private static final PriorityQueue OPEN_NODES = new PriorityQueue<>(256, new PathNode.PathNodeComparator());
        private static final TreeMap BEST_NODES = new TreeMap<>();
        static Util.Point TMP_POINT = new Util.Point();
        DungeonInfo layout;
        public Cell[] cells;
        public Tile[] creatureOwner;
        public short[] cellFlags;
        public byte[] cellShades;
        int tick;
        public ArrayList tiles = new ArrayList<>();
        public ArrayList creatures = new ArrayList<>();
        /**
         * Three slots, indexed by creature ids 195-197 minus 195.
         */
        public Slot[] slots = new Slot[3];
        Util.StoredInt primaryCounter = new Util.StoredInt();
        Util.StoredInt secondaryCounter = new Util.StoredInt();
        ArrayList selected = new ArrayList<>();
        ArrayList pending = new ArrayList<>();
        public Hero2 profile;
        public int mode;
        public int seed;
        int difficulty;
        public int width;
        public int height;
        public int area;
        int depth;
        public Hero hero;
        Hero2 ally;
        Ability[] abilities;
        Creature primaryTarget;
        Creature secondaryTarget;
        int targetCode;
        public boolean hasSelection;
        Util.Point[] anchors;
        int savedState;
        int savedStep;
        int savedScore;
        Util.Point savedPoint;
        GameData.ActiveEffect savedEffect;
        Catalog.Action savedAction;
        Creature savedCreature;
        Tile savedTile;
        Creature savedTarget;

        /**
         * Returns the first match in list order, or null.
         */
        Creature findCreature(int team, int group) {
            for (Creature creature : (ArrayList<Creature>) creatures) {
                if (creature.team == team && creature.group == group) {
                    return creature;
                }
            }
            return null;
        }

        Tile findTile(int typeId, int group) {
            for (Tile tile : (ArrayList<Tile>) tiles) {
                if (tile.type.id == typeId && tile.group == group) {
                    return tile;
                }
            }
            return null;
        }

        Tile findTileInRange(int minTypeId, int maxTypeId, int group) {
            for (Tile tile : (ArrayList<Tile>) tiles) {
                if (Util.inRange(tile.type.id, minTypeId, maxTypeId) && tile.group == group) {
                    return tile;
                }
            }
            return null;
        }

        // A* search over the grid; returns the path cost (0 if none) and fills path with step directions
        // from the target back to the start.
        public int findPath(Util.Point from, Util.Point to, ArrayList path, boolean exploredOnly, int maxLength,
                int searchLimit, int team, boolean avoidObstacles, int avoidFlag) {
            Util.Point target = to;
            if (path != null) {
                path.clear();
            }
            int fromX = from.x;
            int toX = to.x;
            // 0 is returned both when already at the target and when no path exists. An
            // out-of-bounds target also yields 0 through the final return.
            if (fromX == toX && from.y == to.y) {
                return 0;
            }
            if (toX >= 0) {
                int toY = to.y;
                if (toY >= 0) {
                    int w = width;
                    if (toX < w && toY < height) {
                        Tile targetTile = creatureOwner[w * toY + toX];
                        int oneWay;
                        // Type id 40 is one-way. Horizontal ones can only be entered by a step of
                        // +1 in x, the others only by a step of -1 in y.
                        if (targetTile != null && targetTile.type.id == 40) {
                            oneWay = 1;
                        } else {
                            oneWay = 0;
                        }
                        int dx = toX - fromX;
                        int dy = toY - from.y;
                        int dir = Util.Point.directionOf(dx, dy);
                        // An adjacent target reachable in one allowed step is answered directly
                        // with result 1, and no search is run.
                        if (dir != -1 && (oneWay == 0
                                || (targetTile.horizontal ? dx == 1 && dy == 0 : dx == 0 && dy == -1))) {
                            if (path != null) {
                                path.add(Integer.valueOf(dir));
                            }
                            return 1;
                        }
                        // a one-way tile can only be entered from one side: aim for the cell in front of it
                        if (oneWay != 0) {
                            // Copy so the caller's point stays unchanged. The search aims for the
                            // left neighbour (horizontal) or the one below, from which the entry
                            // step is legal.
                            target = new Util.Point(to);
                            if (targetTile.horizontal) {
                                target.x--;
                            } else {
                                target.y++;
                            }
                        }
                        // Zero or negative means no limit. The depth cap becomes max(searchLimit,
                        // maxLength) + 7; e.g. maxLength 10 and searchLimit 0 give 17.
                        if (maxLength <= 0) {
                            maxLength = 1000;
                        }
                        if (searchLimit < maxLength) {
                            searchLimit = maxLength;
                        }
                        searchLimit += 7;
                        // The open queue and best-node map are static and shared by every board,
                        // so findPath is not reentrant and must not run on two threads at once.
                        // Both are cleared before use and again on return.
                        PriorityQueue queue = OPEN_NODES;
                        queue.clear();
                        TreeMap map = BEST_NODES;
                        map.clear();
                        PathNode start = new PathNode(from.x, from.y);
                        queue.add(start);
                        map.put(from.key(), start);
                        while (true) {
                            PathNode node = (PathNode) OPEN_NODES.poll();
                            // The loop ends only here, when the queue runs dry or the target cell
                            // is popped.
                            if (node == null || node.col == target.x && node.col2 == target.y) {
                                int result;
                                // A path deeper than maxLength is discarded even though the larger
                                // search cap let it be found.
                                if (node != null && node.parent != null && node.depth <= maxLength) {
                                    result = node.cost;
                                } else {
                                    result = 0;
                                }
                                if (result != 0 && path != null) {
                                    // The path runs from target back to start, so the forced entry
                                    // step into the one-way tile goes first. That step adds a flat
                                    // 100 to the cost.
                                    if (oneWay != 0) {
                                        path.add(Integer.valueOf(targetTile.horizontal
                                                ? Util.Point.directionCode(1, 0)
                                                : Util.Point.directionCode(0, -1)));
                                        result += 100;
                                    }
                                    for (; node.parent != null; node = node.parent) {
                                        path.add(Integer.valueOf(node.direction));
                                    }
                                }
                                OPEN_NODES.clear();
                                BEST_NODES.clear();
                                return result;
                            }
                            // Nodes at the depth cap are not expanded.
                            if (node.depth >= searchLimit) {
                                continue;
                            }
                            for (int direction = 0; direction < 4; direction++) {
                                // current, neighbor, probe, position and nextPoint are all the one
                                // shared TMP_POINT. step moves it onto the neighbour, so nothing
                                // in this iteration may move it again before the key and node are
                                // taken.
                                Util.Point current = TMP_POINT;
                                current.x = node.col;
                                current.y = node.col2;
                                current.step(direction);
                                Util.Point neighbor = TMP_POINT;
                                int nx = neighbor.x;
                                if (nx >= 0) {
                                    int rowWidth = width;
                                    if (nx < rowWidth) {
                                        int ny = neighbor.y;
                                        if (ny >= 0 && ny < height) {
                                            int index = ny * rowWidth + nx;
                                            Cell cell = cells[index];
                                            Tile tile = creatureOwner[index];
                                            int penalty;
                                            penaltyBlock: {
                                                if (tile != null) {
                                                    // With avoidObstacles set, solid tiles cost 500 and
                                                    // pushable ones 300 instead of blocking.
                                                    if (avoidObstacles) {
                                                        EntityType type = tile.type;
                                                        boolean solid = type.solid;
                                                        if (solid || type.pushable) {
                                                            penalty = solid ? 500 : 300;
                                                            break penaltyBlock;
                                                        }
                                                    }
                                                    // Team -2 lets paths cross creatures and type-30
                                                    // tiles at cost 800. A creature of the requested
                                                    // team costs 1500 unless team is -1.
                                                    if (team != -2 || !tile.isCreature() && tile.type.id != 30) {
                                                        if (team != -1 && tile.isCreature() && ((Creature) tile).team == team) {
                                                            penalty = 1500;
                                                        } else if (avoidFlag == 0 || !Util.inRange(cell.type, 3, 8)) {
                                                            penalty = 0;
                                                        } else {
                                                            // For cell types 3-8, a cell with an orthogonal
                                                            // neighbour whose flags equal avoidFlag costs 800.
                                                            // The bounds tests keep each probe inside the row
                                                            // and the grid.
                                                            Util.Point probe = TMP_POINT;
                                                            int px = probe.x;
                                                            if (px <= 0 || cellFlags[index - 1] != avoidFlag) {
                                                                int probeWidth = width;
                                                                if (px >= probeWidth - 1 || cellFlags[index + 1] != avoidFlag) {
                                                                    int py = probe.y;
                                                                    if ((py <= 0 || cellFlags[index - probeWidth] != avoidFlag)
                                                                            && (py >= height - 1 || cellFlags[probeWidth + index] != avoidFlag)) {
                                                                        penalty = 0;
                                                                    } else {
                                                                        penalty = 800;
                                                                    }
                                                                } else {
                                                                    penalty = 800;
                                                                }
                                                            } else {
                                                                penalty = 800;
                                                            }
                                                        }
                                                    } else {
                                                        penalty = 800;
                                                    }
                                                } else if (avoidObstacles && cell.type == 10 && (cell.value & 0x20) == 0) {
                                                    penalty = 500;
                                                } else {
                                                    penalty = 0;
                                                }
                                            }
                                            Util.Point probe = TMP_POINT;
                                            // The target cell is always enterable. Other cells
                                            // need to be free and walkable or carry a penalty, and
                                            // with exploredOnly they also need a positive shade.
                                            if (probe.x == target.x && probe.y == target.y
                                                    || (tile == null && cell.isWalkable() || penalty != 0)
                                                            && (!exploredOnly || cellShades[index] > 0)) {
                                                // A penalty replaces the base step cost of 100
                                                // rather than adding to it, so a solid obstacle
                                                // costs 500 per step instead of 100.
                                                if (penalty == 0) {
                                                    penalty = 100;
                                                }
                                                int cost = node.cost + penalty;
                                                // small extra cost for turning
                                                if (direction != node.direction && node != start) {
                                                    cost += 3;
                                                }
                                                int key = TMP_POINT.key();
                                                TreeMap visited = BEST_NODES;
                                                PathNode known = (PathNode) visited.get(key);
                                                if (known == null || cost < known.cost) {
                                                    Util.Point position;
                                                    PathNode next = new PathNode((position = TMP_POINT).x, position.y);
                                                    next.cost = cost;
                                                    next.parent = node;
                                                    next.direction = direction;
                                                    int estimate = cost + TMP_POINT.distanceTo(target);
                                                    next.cost2 = estimate;
                                                    Util.Point nextPoint = TMP_POINT;
                                                    // The estimate gets 3 more when the cell shares
                                                    // neither row nor column with the target, which
                                                    // favours straight approaches.
                                                    if (nextPoint.x != target.x && nextPoint.y != target.y) {
                                                        estimate += 3;
                                                        next.cost2 = estimate;
                                                    }
                                                    next.depth = node.depth + 1;
                                                    visited.put(key, next);
                                                    // PriorityQueue has no decrease-key, so an older
                                                    // entry for the same cell is removed by a linear
                                                    // scan before the cheaper one is added.
                                                    Iterator iterator = OPEN_NODES.iterator();
                                                    while (iterator.hasNext()) {
                                                        PathNode queued = (PathNode) iterator.next();
                                                        if (queued.col == next.col && queued.col2 == next.col2) {
                                                            iterator.remove();
                                                            break;
                                                        }
                                                    }
                                                    OPEN_NODES.add(next);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return 0;
        }

        boolean isOccupied(int index) {
            return GameData.optionSpecs[cells[index].type].blocking || creatureOwner[index] != null;
        }

        boolean isRemoved(Tile tile) {
            if (tile.isCreature()) {
                // Removal is judged by membership in the list matching the tile's kind.
                return !creatures.contains((Creature) tile);
            }
            return !tiles.contains(tile);
        }

        public boolean hasActiveSwitch() {
            for (Cell cell : cells) {
                // True if any cell has type 5, a value low nibble of 2 or 3, and bit 0x20 set.
                if (cell.type == 5 && Util.inRange(cell.value & 0xf, 2, 3) && (cell.value & 0x20) != 0) {
                    return true;
                }
            }
            return false;
        }

        boolean isOpenCell(int x, int y) {
            // There is no bounds check here; callers pass in-grid coordinates or use the InBounds
            // variants.
            return cells[y * width + x].isOpen();
        }

        boolean isFree(int x, int y) {
            int index = y * width + x;
            return creatureOwner[index] == null && cells[index].isWalkable();
        }

        boolean isFreeInBounds(int x, int y) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                return isFree(x, y);
            }
            return false;
        }

        boolean isBuildable(int x, int y) {
            int index = y * width + x;
            return creatureOwner[index] == null && cells[index].isBuildable();
        }

        boolean isBuildableAt(Util.Point point) {
            return isBuildable(point.x, point.y);
        }

        boolean isBuildableInBounds(int x, int y) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                return isBuildable(x, y);
            }
            return false;
        }

        boolean hasFlagNearby(int x, int y, int flag) {
            // Only bits above the low 10 take part; e.g. with flag 0x400, own flags 0x401 match. A
            // cell with a different nonzero high part returns false without looking at neighbours.
            // Neighbours count only when explored (nonzero shade).
            int own = cellFlags[width * y + x] & ~0x3ff;
            if (own == flag) {
                return true;
            }
            if (own == 0) {
                int row;
                if (y > 0) {
                    row = y - 1;
                } else {
                    row = y;
                }
                // This walks the 3x3 block clamped to the grid and skips the centre.
                for (; row < height && row <= y + 1; row++) {
                    int col;
                    if (x > 0) {
                        col = x - 1;
                    } else {
                        col = x;
                    }
                    while (true) {
                        int w = width;
                        if (col >= w || col > x + 1) {
                            break;
                        }
                        if (col != x || row != y) {
                            int index = w * row + col;
                            if ((cellFlags[index] & ~0x3ff) == flag && cellShades[index] != 0) {
                                return true;
                            }
                        }
                        col++;
                    }
                }
            }
            return false;
        }

        public Board(Hero2 profile, DataInputStream stream, int version) throws IOException {
            this.profile = profile;
            // Flag bits gate optional sections: 0x10 depth, 2 hero, 4 ally, 0x20 slots, 0x40
            // abilities, 1 selection, 0x100-0x400 anchors, 8 saved state. Sections are read in
            // this fixed order, so the stream must be written the same way.
            short flags = stream.readShort();
            seed = stream.readInt();
            mode = stream.readByte();
            resolveLayout();
            difficulty = stream.readByte();
            // Two ints are read and discarded; they must still be consumed to keep the stream
            // aligned.
            stream.readInt();
            stream.readInt();
            width = stream.readShort() & 0xffff;
            int rows = height = stream.readShort() & 0xffff;
            area = width * rows;
            primaryCounter.set(stream.readInt());
            secondaryCounter.set(stream.readInt());
            if ((flags & 0x10) != 0) {
                depth = stream.readByte() & 0xff;
            }
            boolean compact;
            // From version 12, coordinates are single unsigned bytes only when both sides fit in
            // one. Tile, creature and anchor loading all receive this same flag.
            if (version >= 12 && width < 256 && height < 256) {
                compact = true;
            } else {
                compact = false;
            }
            int hasCompactIds;
            // From version 18, type ids use the compact integer encoding instead of an unsigned
            // short.
            if (version >= 18) {
                hasCompactIds = 1;
            } else {
                hasCompactIds = 0;
            }
            // This must run once area is known and before the cell loop, which fills cells and
            // cellShades by index.
            allocate(true, true);
            // cells are run-length encoded: a low nibble of 15 marks a repeat count in the high nibble
            int index = 0;
            while (index < area) {
                byte packed = stream.readByte();
                int type = packed & 0xf;
                int repeat;
                if (type == 15) {
                    byte next = stream.readByte();
                    type = next & 0xf;
                    // A low nibble of 15 is followed by the real cell byte, and the high nibble
                    // plus 2 gives the extra copies. So 0x3F then a cell byte fills 6 cells in
                    // all.
                    repeat = (packed >>> 4 & 0xf) + 2;
                    packed = next;
                } else {
                    repeat = 0;
                }
                Cell[] cellArray = cells;
                Cell cell = new Cell();
                cellArray[index] = cell;
                cell.type = (byte) type;
                int valueBits = packed & 0x70;
                // Bits 4-6 hold the value directly for 0-6. All three set (7) means the full value
                // follows as its own byte.
                if (valueBits == 112) {
                    cell.value = stream.readByte();
                } else {
                    cell.value = (byte) (valueBits >>> 4);
                }
                // Bit 7 marks the cell as explored, and this shade is copied to every cell of a
                // run.
                if ((packed & 0x80) != 0) {
                    cellShades[index] = 127;
                }
                if (repeat > 0) {
                    byte shade = cellShades[index];
                    index++;
                    for (; repeat > 0; repeat--) {
                        cells[index] = new Cell();
                        Cell copy = cells[index];
                        copy.type = cell.type;
                        copy.value = cell.value;
                        cellShades[index] = shade;
                        index++;
                    }
                    continue;
                }
                index++;
            }
            int tileCount = stream.readInt();
            for (int n = 0; n < tileCount; n++) {
                int typeId = hasCompactIds != 0 ? Util.readCompactInt(stream) : stream.readShort() & 0xffff;
                EntityType entityType = (EntityType) GameData.entityTypes.get(typeId);
                Tile tile = new Tile(entityType);
                tile.load(this, stream, version, compact);
                placeCritter(tile, false);
            }
            if ((flags & 2) != 0) {
                // A short is skipped before the hero record.
                stream.readShort();
                (hero = new Hero(this)).load(this, stream, version, compact);
            }
            // This runs before creatures are read, so a hero arriving as creature type 180 is not
            // yet in place here.
            updateStartStats();
            if ((flags & 4) != 0) {
                // The ally is chosen by a signed byte index into the profile table.
                ally = Catalog.ProfileTable.PROFILES[stream.readByte()];
                refreshStats();
            }
            if ((flags & 0x20) != 0) {
                int slotCount = stream.readByte() & 0xff;
                for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                    // Bit 1 says the slot exists. An absent slot consumes only this flag byte and
                    // leaves its array entry null.
                    byte slotFlags = stream.readByte();
                    if ((slotFlags & 1) != 0) {
                        Slot[] slotArray = slots;
                        Slot slot = new Slot();
                        slotArray[slotIndex] = slot;
                        if ((slotFlags & 2) != 0) {
                            loadSession(slotIndex);
                        }
                        if ((slotFlags & 0x10) != 0) {
                            slot.locked = true;
                        }
                        if ((slotFlags & 0x20) != 0) {
                            slot.hidden = true;
                        }
                        slot.code = stream.readShort();
                        slot.charges.set(stream.readByte() & 0xff);
                        slot.progress.set(stream.readInt());
                        slot.level = stream.readByte();
                    }
                }
            }
            if ((flags & 0x40) != 0) {
                int abilityCount = stream.readByte() & 0xff;
                abilities = new Ability[abilityCount];
                for (int n = 0; n < abilityCount; n++) {
                    abilities[n] = new Ability(stream, false);
                }
                assignLootSlots();
            }
            int creatureCount = stream.readInt();
            for (int n = 0; n < creatureCount; n++) {
                int typeId;
                if (hasCompactIds != 0) {
                    typeId = Util.readCompactInt(stream);
                } else {
                    typeId = stream.readShort() & 0xffff;
                }
                Creature creature;
                // Type 180 is the hero. It replaces any hero read under flag bit 2 and is also
                // added to the creature list.
                if (typeId == 180) {
                    Hero heroCreature = new Hero(this);
                    creature = heroCreature;
                    hero = heroCreature;
                } else {
                    Encounter encounter = (Encounter) GameData.encounters.get(typeId);
                    creature = new Creature(this, encounter);
                }
                creature.load(this, stream, version, compact);
                addItem(creature, false);
                // Streams older than 18 stored ids 400-405 with group 0. These move to group 1001
                // only after addItem has run.
                if (version < 18 && typeId >= 400 && typeId <= 405 && creature.group == 0) {
                    creature.group = 1001;
                }
                // 199 and 198 fill the two target fields. 195-197 attach the creature to slots
                // 0-2, which must already exist from the slot section.
                if (typeId == 199) {
                    primaryTarget = creature;
                } else if (typeId == 198) {
                    secondaryTarget = creature;
                } else if (typeId >= 195 && typeId < 198) {
                    Slot[] slotArray = slots;
                    typeId -= 195;
                    slotArray[typeId].creature = creature;
                }
            }
            // A target code is in the stream only when no type-199 creature was loaded.
            if (primaryTarget == null) {
                targetCode = stream.readShort();
            }
            if ((flags & 1) != 0) {
                hasSelection = true;
                int count = stream.readShort() & 0xffff;
                for (int n = 0; n < count; n++) {
                    int creatureIndex = stream.readInt();
                    // Stored indices refer to the creature list just loaded; indices past its end
                    // are dropped.
                    if (creatureIndex < creatures.size()) {
                        Creature creature = (Creature) creatures.get(creatureIndex);
                        selected.add(creature);
                    }
                }
            }
            if ((flags & 0x700) != 0) {
                this.anchors = new Util.Point[3];
                for (int n = 0; n < 3; n++) {
                    // Anchor n is present when bit 8+n of flags is set. Compact streams store
                    // unsigned bytes, others signed shorts.
                    if ((256 << n & flags) != 0) {
                        Util.Point[] anchorArray = this.anchors;
                        Util.Point point = new Util.Point();
                        anchorArray[n] = point;
                        if (compact) {
                            point.x = stream.readByte() & 0xff;
                            point.y = stream.readByte() & 0xff;
                        } else {
                            point.x = stream.readShort();
                            point.y = stream.readShort();
                        }
                    }
                }
            }
            if ((flags & 8) != 0) {
                stream.readInt();
                savedState = stream.readInt();
                savedStep = stream.readInt();
                savedScore = stream.readInt();
                (savedPoint = new Util.Point()).x = stream.readInt();
                savedPoint.y = stream.readInt();
                int effectId = stream.readInt();
                // An id of 0 means no effect, and likewise for the action id below.
                savedEffect = effectId == 0 ? null : (GameData.ActiveEffect) GameData.activeEffects.get(Integer.valueOf(effectId));
                int actionId = stream.readInt();
                savedAction = actionId != 0
                        ? (Catalog.Action) Catalog.actions.get(Integer.valueOf(actionId))
                        : null;
                savedCreature = (Creature) readTile(stream);
                savedTile = readTile(stream);
                // Null entries are read but not kept.
                int pendingCount = stream.readInt();
                for (int n = 0; n < pendingCount; n++) {
                    Tile tile = readTile(stream);
                    if (tile != null) {
                        pending.add(tile);
                    }
                }
                savedTarget = (Creature) readTile(stream);
                // Three trailing ints are read and discarded.
                stream.readInt();
                stream.readInt();
                stream.readInt();
            }
            // A board always ends up with a hero, even when the stream had none.
            if (hero == null) {
                hero = new Hero(this);
            }
            // These run last because they need cells, tiles, creatures and hero all in place.
            labelRegions(false);
            refreshMarks(false);
            refreshLinks();
        }

        public static class Slot {
            Creature creature;
            boolean locked;
            boolean hidden;
            Catalog.Meter charges = new Catalog.Meter();
            public Catalog.Meter progress = new Catalog.Meter();
            int code;
            int level;

            public Slot() {}

            public Slot(Ability ability) {
                code = ability.getCode();
                int count;
                // Charges are 1, or 2 with bit 0x100000, plus 1 if upgraded; e.g. both give 3.
                if (ability.hasFlag(1048576, true)) {
                    count = 2;
                } else {
                    count = 1;
                }
                int total = ability.isUpgraded() ? count + 1 : count;
                charges.set(total);
                level = ability.getLevel(true);
            }
        }

        static class Selection {
            Creature creature;
            boolean flag;
        }
    }

    /**
     * col and col2 are x and y. cost is the accumulated step cost, and cost2 is that plus the
     * heuristic.
     */
    static class PathNode {
        int cost;
        int cost2;
        PathNode parent;
        int direction;
        int depth;
        int col;
        int col2;

        PathNode(int x, int y) {
            col = x;
            col2 = y;
        }

        static class PathNodeComparator implements Comparator {
            public int compareNodes(PathNode a, PathNode b) {
                int ca = a.cost2;
                int cb = b.cost2;
                // Nodes are ordered by cost2 ascending; ties have no defined order.
                return ca < cb ? -1 : ca > cb ? 1 : 0;
            }

            @Override
            public int compare(Object first, Object second) {
                return compareNodes((PathNode) first, (PathNode) second);
            }
        }
    }
}
