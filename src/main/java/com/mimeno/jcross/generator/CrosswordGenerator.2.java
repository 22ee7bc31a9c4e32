package com.mimeno.jcross.generator;

import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;

import java.util.ArrayList;

// Builds a level: shapes and splits rooms, and places the entry, the exit, the bosses and special pieces.
public class CrosswordGenerator {
    private static final PlacementRule[] PATTERNS;
    public int extraRooms;
    public int pieceCount;
    public int doorCount;
    public int maxPieces;
    public int bonusCount;
    public int doorPieces;
    public boolean finished;
    private ArrayList encounters; // weighted encounter choices
    private int encounterWeightSum;
    private int specialDoorCap;
    private int attemptCount;
    private GenParams params;
    private GameModel.BoardState board;
    private GameModel.DungeonInfo dungeon;
    private GameModel.Cell[] cells;
    private int width;
    private int height;
    private int areaWidth;
    private int areaHeight;
    private short[] roomIds; // room index per cell, -1 = none
    private Room entryRoom;
    private Room bossRoom;
    private Room exitRoom;
    private Util.Point exitPos;
    private boolean horizontalLayout;
    private boolean mirrored;
    private GameModel.Tile entryMarker;
    private boolean needsGate;
    private Util.LcgRandom random;
    private ArrayList rooms;

    private void markFreeCell(Room room, int x, int y, boolean flag) {
        int cell = width * y + x;
        // Kind 7 is set only on cells of this room that pass both checks. flag is not read.
        if (roomIds[cell] == room.id && canPlaceAt(x, y, true, true) && isOpenCell(x, y, null, false)) {
            cells[cell].setKind((byte) 7);
        }
    }

    private void placeSpecials(boolean additional) {
        int k = additional ? dungeon.special2Min : dungeon.specialMin;
        int e = additional ? dungeon.special2Max : dungeon.specialMax;
        if (e <= 0) return;
        int target = random.nextIntInRange(k, e);
        if (target <= 0) return;
        int count = 0;
        int kind = additional ? 55 : 15;
        // Rooms are drawn at random with repeats, so fewer than target may be placed.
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
                // Marking the room as a corridor makes later draws skip it, so each room takes at
                // most one special.
                a.isCorridor = true;
                count++;
                if (count >= target) return;
            }
        }
    }

    private void placeEndpoints(GameState.ChapterEntry entry) throws Exceptions.GenStuckException {
        int bossKind = dungeon.bossKind;
        int exitPenalty = 113;
        if (bossKind != 0) {
            Room room;
            GameModel.Creature boss;
            // With an outer entry and a boss room, the boss goes there. Otherwise placeBoss picks
            // the spot and the room is found from the boss's cell.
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
            // The penalty is 0 once the boss (with mirror walls) or the level is cleared, else 113
            // or 142.
            if (dungeon.mirrorWalls) {
                penalty = GameState.Scoring.isBossCleared(board.levelId, true) ? 0 : 113;
            } else {
                penalty = GameState.Scoring.isLevelCleared(board.levelId) ? 0 : 142;
            }

            applyRoomFlags(boss, true, penalty, entry);

            GameModel.Encounter encounter = boss.getEncounter();
            GameState.ChapterEntry chapter = GameState.Scoring.getChapter(25);
            if (board.levelId == chapter.levelId && chapter.isActive()) {
                GameModel.Creature second = placeItem(room, 413);
                if (second == null) throw new Exceptions.GenStuckException(true, "no space for boss2");
                applyRoomFlags(second, false, 0, null);
                room.tier = 10;
            } else {
                int companion = encounter.companionKind;
                // A companion is added only while the penalty is nonzero, that is, before the
                // clear.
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

        int exitBossKind = dungeon.exitBossKind;
        if (exitBossKind != 0) {
            Room room = exitRoom;
            if (room != null) {
                GameModel.Creature boss = placeItem(room, exitBossKind);
                if (boss == null) throw new Exceptions.GenStuckException(true, "no space for boss");
                if (exitPos != null) boss.behavior = 1100;
                room.isShop = true;
                // The exit boss penalty applies only with mirror walls and an uncleared exit boss.
                int penalty = !dungeon.mirrorWalls || GameState.Scoring.isBossCleared(board.levelId, false) ? 0 : exitPenalty;
                applyRoomFlags(boss, false, penalty, null);
                placeRequiredItems(boss.getEncounter(), room);
                // Returning here skips the gate, so the gate is placed only when no exit boss was
                // placed.
                return;
            }
        }

        if (needsGate) {
            GameModel.Creature gate = placeBoss(417);
            Room room = (Room) rooms.get(roomIds[gate.pos.y * width + gate.pos.x]);
            placeRequiredItems(gate.getEncounter(), room);
        }
    }

    private void fillRoomWalls(Room a) {
        // These types get only a ring around the room, and the ring's four corner cells are never
        // visited.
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
        splitRoom(r, kind, 0, false);
    }

    private void applyShapeAt(Room r, int kind, int b) {
        splitRoom(r, kind, b, false);
    }

    // Stamps the room's type pattern; with su set the room is split in two along a middle wall.
    private void splitRoom(Room v, int kind, int b, boolean su) {
        int rd;
        Room ac;

        v.type = kind;
        v.shape = b;
        if (su) {
            // The second half starts with v's full bounds and takes the next id, rooms.size(). Its
            // bounds shrink below, and fillRoomIds runs only at the end, so it writes the shrunk
            // area.
            ac = new Room(v.x, v.y, v.width, v.height, rooms.size());
            rooms.add(ac);
            ac.isVisited = true;
            v.isVisited = true;

            ac.type = kind;
            ac.shape = b;
            ac.isDead = v.isDead;
        } else ac = null;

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
                            // In each 2x2 corner block the outermost cell leaves the room and its
                            // two edge neighbours become kind 2. The inner diagonal cell is kept.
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
                        // Clears two-cell-wide strips on the left and right edges over the top
                        // four rows, so the room must be at least four rows high.
                        rd = (v.y + j) * width + v.x + k + i * (v.width - 2);

                        cells[rd].setKind((byte) 0);
                        roomIds[rd] = -1;
                    }
                }
            }
        } else if (Util.isOneOf4(kind, 6, 8, 7, 9)) {
            if (dungeon.mirrorWalls && Util.isOneOf2(kind, 8, 9))
                v.center = new Util.Point(v.x + v.width / 2, v.y + v.height / 2);

            // Mirror walls take precedence when both flags are set.
            int mirrorBit = dungeon.mirrorWalls ? 4 : dungeon.poisonWalls ? 3 : 0;
            int poisonBit = dungeon.poisonWalls ? 11 : 2;

            if (Util.isOneOf2(kind, 6, 8)) {
                // vertical wall down the middle
                int wt = v.width / 2;
                int pl = v.y;
                int pb = v.y + v.height / 2;
                while (pl < v.y + v.height) {
                    // The wall is three cells thick, centred on column x+wt. With kind 8 its
                    // middle row gets kind 1 in the poisonBit style instead of kind 4.
                    for (int x = v.x + wt - 1; x < v.x + wt + 2; x++) {
                        if (kind == 8 && pl == pb) {
                            cells[pl * width + x].setKindAndStyle((byte) 1, (byte) poisonBit);
                        } else {
                            cells[pl * width + x].setKindAndStyle((byte) 4, (byte) mirrorBit);
                        }
                    }
                    pl++;
                }
                // Needs su to be true, since ac is null otherwise. Example with width 11: wt is 5
                // and the wall takes columns x+4..x+6. v keeps x..x+3 (width 4), and ac gets width
                // 11-5-2 = 4 starting at x+7.
                int z = ac.width;
                v.width = wt - 1;
                ac.width = z - wt - 2;
                ac.x += z - ac.width;
            } else {
                // horizontal wall across the middle
                int wt = v.height / 2;
                int pl = v.x + v.width / 2;
                // The wall is three rows thick, centred on row y+wt. With kind 9 its middle column
                // gets kind 1 instead of kind 4.
                for (int y = v.y + wt - 1; y < v.y + wt + 2; y++) {
                    for (int x = v.x; x < v.x + v.width; x++) {
                        if (kind == 9 && x == pl) {
                            cells[y * width + x].setKindAndStyle((byte) 1, (byte) poisonBit);
                        } else {
                            cells[y * width + x].setKindAndStyle((byte) 4, (byte) mirrorBit);
                        }
                    }
                }
                // Same split on rows. Example with height 9: wt is 4 and the wall takes rows
                // y+3..y+5. v keeps height 3, and ac gets height 3 starting at y+6.
                int z = ac.height;
                v.height = wt - 1;
                ac.height = z - wt - 2;
                ac.y += z - ac.height;
            }
        } else if (kind >= 15 && kind <= 18) {
            // cut away one even-sized corner quarter
            int wt = v.width / 2;
            int pl = v.height / 2;
            // Quarter sides are rounded up to even, so a width of 9 gives 4 and a width of 10
            // gives 5, then 6. Kinds 16 and 18 cut on the right and 17 and 18 at the bottom, so
            // kind 15 cuts the top-left.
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

        if (ac != null) fillRoomIds(ac);
    }

    // Picks an encounter at random, weighted by each encounter's weight.
    private GameModel.Encounter pickEntry() {
        // Needs encounterWeightSum above 0. Example with weights 3, 5, 2 (sum 10) and a = 4: the
        // first is skipped, leaving 1, which is below 5, so the second is picked. Null is returned
        // only if the sum exceeds the listed weights.
        int a = random.nextInt(encounterWeightSum);
        for (int i = 0; i < encounters.size(); i++) {
            GameModel.Encounter item = (GameModel.Encounter) encounters.get(i);
            int weight = item.weight;
            if (a < weight) return item;
            a -= weight;
        }
        return null;
    }

    private void carveExit(Room a) throws Exceptions.GenStuckException {
        boolean side = false;
        int i;
        int x = 0, y = 0;
        for (i = 15; i >= 0; i--) {
            side = random.nextInt(2) == 0;
            // The offset runs 1..len-2 so both neighbours of the door cell stay along the room's
            // side. The side therefore needs at least three cells.
            int xc = random.nextInt((side ? a.width : a.height) - 2) + 1;

            int x0 = a.x;
            int y0 = a.y;
            if (side) {
                // wall above the room
                x = x0 + xc;
                y = y0 - 1;
                // A door needs three wall cells of kind 2 and three walkable, empty cells inside.
                // Beyond the wall it needs either the board's edge or three cells of kind 0.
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

        // Counts as failure unless a break came while i was still positive. i ends at -1 when all
        // 16 tries fail.
        if (i <= 0) throw new Exceptions.GenStuckException(true, "no place for exit");

        a.isExit = true;

        int z = y * width + x;
        cells[z].setKindAndStyle((byte) 5, (byte) 3);
        // The door's neighbours lie along the wall: one column apart on the top wall, one row
        // apart on the right wall.
        int step = side ? 1 : width;
        cells[z - step].setKindAndStyle((byte) 2, (byte) 12);
        cells[z + step].setKindAndStyle((byte) 2, (byte) 12);
    }

    private void placeEntry() throws Exceptions.GenStuckException {
        int entryX = 0, entryY = 0;

        if (params.outerEntry) {
            // entry comes in from the board's edge; tries each of the three sides in turn
            int cr = random.nextInt(3);
            // Each pass uses side cr and then moves to the next modulo 3, so all three sides are
            // tried once, starting from a random one.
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

                // Directions are set for the horizontal layout and swapped onto the other axis
                // otherwise.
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

                int span = (dx != 0 ? areaWidth : areaHeight) / (cr == 0 ? 3 : 2);
                Util.Point pp = new Util.Point();

                for (int idx = 0; idx < 60; idx++) {
                    int t;
                    if (cr == 0) {
                        t = random.nextInt((horizontalLayout ? areaHeight : areaWidth) - 6);
                    } else {
                        t = random.nextInt(params.entrySpan);
                    }
                    // The +3 keeps the entry three cells from the start. On side 0, t runs from 3
                    // to dim-4.
                    t += 3;
                    pp.x = startX;
                    pp.y = startY;
                    if (dx == 0) pp.x = t + startX;
                    else pp.y = t + startY;

                    // pp is the cell outside the area. The doorway is one step along (dx, dy), and
                    // board.entry goes there.
                    if (!canPlaceEntry(pp, dx, dy, span)) continue;

                    entryX = pp.x;
                    entryY = pp.y;
                    int doorY = entryY + dy;
                    int z = width * doorY + entryX + dx;
                    if (!isValidDoorway(entryY * width + entryX, z, dx)) continue;

                    Room a = (Room) rooms.get(roomIds[z]);
                    // Allowed room size grows with the tries: up to 25 cells for the first 15, up
                    // to 35 for tries 15 to 24, and any size from try 25. A 6x6 room (36 cells) is
                    // taken only from try 25.
                    if (!a.isDead
                            && a.shape != 17
                            && !a.isVisited
                            && (idx < 15
                                    ? a.width * a.height <= 25
                                    : idx >= 25 || a.width * a.height <= 35)) {
                        entryRoom = a;

                        GameModel.Tile e = board.entry;
                        int doorX = entryX + dx;
                        e.pos.x = doorX;
                        e.pos.y = doorY;
                        e.setDirection(dx, dy);

                        GameModel.Tile marker =
                                new GameModel.Tile((GameModel.EntityType) GameModel.entityTypes.get(52));
                        entryMarker = marker;
                        Util.Point mp = marker.pos;
                        mp.x = doorX;
                        mp.y = doorY;
                        // The marker sits one cell beside the door: above it when moving along x,
                        // right of it when moving along y.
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

                // Same size easing as for the outer entry.
                if (a.isVisited
                        || !(idx < 15
                                ? a.width * a.height <= 25
                                : idx >= 25 || a.width * a.height <= 35)) continue;

                int i;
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
                        // Unless the wall lies on the board's top edge, the cells beyond it must
                        // be kind 0 or 2.
                        if (entryY != 0) {
                            int above = y0 - 2;
                            if (!Util.isOneOf2(cells[above * width + entryX].kind, 0, 2)
                                    || !Util.isOneOf2(cells[above * width + entryX - 1].kind, 0, 2)
                                    || !Util.isOneOf2(cells[above * width + entryX + 1].kind, 0, 2)) continue;
                        }
                        // The entry tile goes on the room cell inside the door, not on the wall.
                        GameModel.Tile e = board.entry;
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

                        GameModel.Tile e = board.entry;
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

        // Locking the entry room makes placeSpecials skip it.
        q.isLocked = true;

        // With an outer entry, entryX/entryY is the outside cell one step before board.entry.
        // Otherwise it is the wall cell.
        cells[entryY * width + entryX].setKindAndStyle((byte) 5, params.outerEntry ? (byte) 1 : (byte) 0);
    }
}
