package com.mimeno.jcross.dungen;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tiles live in one flat array indexed y * width + x, so a step in x is ±1 and a step in y is
 * ±width. Most scans keep one cell of margin so these neighbour reads stay in the array.
 */
public class Dungen {

    private DungeonData.DungeonInstance grid;
    private DungeonData.Settings settings;
    private DungeonData.Tile[] tiles;
    private int width;
    private int height;
    private int rows;
    private int innerWidth;
    private int innerHeight;
    private short[] tileRoomIds;
    private Util.Point startPoint;
    private boolean useAltStyle;
    private boolean useExtras;
    private Room activeRegion;
    private Util.Random2 rng;
    private Util.Random2 r3;
    private ArrayList rooms;
    private ArrayList pendingRooms;

    /**
     * All decoration rolls here come from r3, never rng. Each roll sits last in its && chain, so a
     * number is drawn only when the cell already qualifies. Reordering the tests changes what a
     * given seed produces.
     */
    private void applyDecorations() {
        Room r;
        Iterator it = rooms.iterator();
        while (it.hasNext()) {
            r = (Room) it.next();

            if (settings.strict && !r.entry) {
                continue;
            }

            if (Util.isOneOf(r.kind, 2, 12) || r.isLargeEnough() || r.width < 5 || r.height < 5) {
                continue;
            }

            // A roll of 0–29 tries the top edge, 30–59 tries the right edge, and 60–99 adds
            // nothing: a 30/30/40 split.
            int g = r3.nextInt(100);

            if (g < 60) {
                int f = (g < 30) ? 1 : 0;

                if (f != 0) {
                    // cell above the middle of the top edge
                    int idx = (r.y - 1) * width + r.x + r.width / 2;

                    if (tiles[idx].isBlank() && tiles[idx - 1].type == 2 && tiles[idx + 1].type == 2) {
                        if (tiles[idx + width].type == 1 &&
                            tiles[idx + width - 1].type == 1 &&
                            tiles[idx + width + 1].type == 1) {
                            tiles[idx].decor = 3;
                        }
                    }
                } else {
                    // cell right of the middle of the right edge
                    int idx = (r.y + r.height / 2) * width + r.x + r.width;
                    if (tiles[idx].isBlank() && tiles[idx - width].type == 2 && tiles[idx + width].type == 2) {
                        if (tiles[idx - 1].type == 1 &&
                            tiles[idx - width - 1].type == 1 &&
                            tiles[idx + width - 1].type == 1) {
                            tiles[idx].decor = 3;
                        }
                    }
                }
            }
        }

        // This pass looks for three blank cells in a row whose ends at ±2 are edges and whose
        // three cells below are solid. x runs from 2 to width - 3 so idx ± 2 stays in the same
        // row. y stops before the last row so idx + width exists.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                int idx = width * y + x;

                if (tiles[idx].isBlank()) {
                    if (tiles[idx - 1].isBlank() && tiles[idx + 1].isBlank()) {
                        if (tiles[idx - 2].isEdge() && tiles[idx + 2].isEdge()) {
                            if (tiles[width + idx - 1].isSolid() && tiles[width + idx].isSolid() && tiles[width + idx + 1].isSolid()) {
                                fillRoom(idx, width + idx, 1);
                                x += 2; // skip the cells just handled
                            }
                        }
                    }
                } else {
                    // A non-blank cell cannot be the left neighbour of a run centre, so the next
                    // cell is skipped as well.
                    x++;
                }
            }
        }

        // This is the column form of the pass above: three blank cells stacked, edges two rows
        // away, and a solid column to the left. x starts at 1 so c - 1 is valid.
        for (int c, x = 1; x < width; x++) {
            for (int y = 2; y < height - 2; y++) {
                c = width * y + x;

                if (tiles[c].isBlank()) {
                    if (tiles[c - width].isBlank() && tiles[c + width].isBlank()) {
                        if (tiles[c - width * 2].isEdge() && tiles[c + width * 2].isEdge() && tiles[c - width - 1].isSolid() &&
                            tiles[c - 1].isSolid() && tiles[c + width - 1].isSolid()) {
                            fillRoom(c, c - 1, width);
                            y += 2;
                        }
                    }
                } else {
                    // Same skip as the row pass: the cell below a non-blank one cannot be a run
                    // centre.
                    y++;
                }
            }
        }

        // y within (0, h - 1); x within (0, w)
        for (int c, x = 1; x < width; x++) {
            for (int y = 0; y < height - 1; y++) {
                c = y * width + x;

                // Decor 12 wins over the others. It is set when two perpendicular neighbours are
                // type 2 and the diagonal between them is in the active region. Decor 16 and 17
                // are only tried when that fails.
                if (tiles[c].type == 2) {
                    if ((x < width - 1 && y > 0 && tiles[c + 1].type == 2 && tiles[c - width].type == 2 &&
                         isInActiveRegion(c + 1 - width)) ||
                        (tiles[c - 1].type == 2 && tiles[c + width].type == 2 &&
                         isInActiveRegion(c - 1 + width)) ||
                        (y > 0 && tiles[c - 1].type == 2 && tiles[c - width].type == 2 &&
                         isInActiveRegion(c - 1 - width)) ||
                        (x < width - 1 && tiles[c + 1].type == 2 && tiles[c + width].type == 2 &&
                         isInActiveRegion(c + 1 + width))) {
                        tiles[c].decor = 12;
                    } else if (tiles[c - 1].isBlank() && tiles[c + width].isBlank() && tiles[c + width - 1].isSolid()) {
                        if (!((x >= 2 && tiles[c - 2].matches(2, 7)) ||
                              (y < height - 2 && tiles[c + width * 2].matches(2, 7))) && r3.nextInt(100) < 40) {
                            tiles[c].decor = 16;
                        }
                    } else if (x < width - 1 && y > 0 && tiles[c + 1].type == 2 && tiles[c - width].type == 2 &&
                               tiles[c - 1].isClear() && tiles[c + width].isClear() && tiles[c + width - 1].isClear() &&
                               r3.nextInt(100) < 35) {
                        tiles[c].decor = 17;
                    }
                }
            }
        }
    }

    //
    // find a suitable location for a door on the top or right edge of a room
    //
    private DungeonData.Placement findDoorSpot(Room r) {
        int side, spot, idx, x, y, dx, dy, nx, ny;
        boolean b, doubleDoor;

        // Up to 40 random tries; null means none fit. spot is drawn from [0, width + height): the
        // first width values pick a top-edge column and the rest pick a right-edge row. Example:
        // width 6, height 4, spot 8 gives row r.y + 2 on the right edge.
        for (int t = 0; t < 40; t++) {
            spot = rng.nextInt(r.width + r.height);
            side = r.width;

            if (spot >= side) {
                spot -= side;
                dy = 0;
            } else {
                dy = 1;
            }

            y = r.y;

            if (dy != 0) {
                x = r.x + spot;
            } else {
                side--;
                x = r.x + side;
                y += spot;
            }

            dx = dy != 0 ? 0 : -1;

            // Walks inward (down from the top edge, left from the right edge) to the first cell of
            // this room that is not type 2. The candidate is the cell just outside it.
            while (true) {
                if (tileRoomIds[y * width + x] == r.roomId && tiles[y * width + x].type != 2) {
                    nx = x - dx;
                    ny = y - dy;
                    idx = ny * width + nx;

                    if (tiles[idx].type == 2 && grid.markers[idx] == null) {
                        doubleDoor = ny < height - 1 && tiles[idx + width].isFree() && grid.markers[idx + width] == null &&
                            nx > 0 && tiles[idx - 1].type == 2 && grid.markers[idx - 1] == null &&
                            nx < width - 1 && tiles[idx + 1].type == 2 && grid.markers[idx + 1] == null;

                        b = nx > 0 && tiles[idx - 1].isFree() && grid.markers[idx - 1] == null &&
                            ny > 0 && tiles[idx - width].type == 2 && grid.markers[idx - width] == null &&
                            ny < height - 1 && tiles[idx + width].type == 2 && grid.markers[idx + width] == null;

                        // exactly one of the two layouts must fit
                        if ((!doubleDoor && !b) || (doubleDoor && b)) {
                            break;
                        }

                        // b selects which layout was found. Each layout needs its own pair of free
                        // diagonals, and b is passed on as the placement's third argument.
                        if (b ?
                            (isFreeTile(idx - width - 1, true, 0) && isFreeTile(idx + width - 1, true, 0)) :
                            (isFreeTile(idx + width - 1, true, 0) && isFreeTile(idx + width + 1, true, 0))) {

                            return new DungeonData.Placement(nx, ny, b);
                        }
                    }
                    // Only the first room cell reached on the walk is tried. If it fails, this try
                    // ends and a new spot is drawn.
                    break;
                }

                if (dy != 0) {
                    y++;
                    if (y < r.x + r.height - 1) {
                        continue;
                    }
                } else {
                    x--;
                    if (x > r.x + 1) {
                        continue;
                    }
                }
                break;
            }
        }

        return null;
    }

    /**
     * Returns an odd size below sz and at least 1. sz 7 gives 1, 3 or 5; sz 8 gives 1, 3, 5 or 7;
     * sz of 2 or less gives 1.
     */
    private int randomOddSize(int sz) {
        return sz <= 2 ? 1 : (2 * rng.nextInt(sz / 2) + 1);
    }

    /**
     * The anchor (x, y) is the bottom-left cell of a fixture's footprint, which extends right (x +
     * j) and up (y - i). flipped swaps spanW and spanH. Returns null once every attempt fails.
     */
    private DungeonData.Placement findPlacement(Room r, boolean spacing,
                                                int margin, boolean checkA,
                                                boolean useBiasedFit,
                                                DungeonData.Fixture f, boolean flipped,
                                                Util.Point bias,
                                                boolean horizontal,
                                                boolean clear) {

        int roomX = r.x, roomY = r.y, roomW = r.width, roomH = r.height;
        int x, y, t = 0;

        if (margin > 0) {
            // The margin is capped at (size - 1) / 2 so at least one cell remains. Example: width
            // 5 with margin 3 shrinks by 2 per side, leaving width 1.
            int w = Math.min(margin, (roomW - 1) / 2);
            int h = Math.min(margin, (r.height - 1) / 2);

            roomX += w;
            roomY += h;
            roomW -= w * 2;
            roomH -= h * 2;
        }

        boolean areaFlag = f != null && f.isMultiCell();

        // With 50 attempts, the last 10 fall back to uniform picks inside the shrunk area. With 7
        // attempts, a bias point is used on every attempt.
        int attempts = useBiasedFit ? 50 : 7;

        attempt:
        for (; t < attempts; t++) {
            // The one-step bias move is not checked against the shrunk bounds. The room-id test
            // below is what rejects cells outside the room.
            if (bias != null && horizontal) {
                // one step from the bias point in a random direction
                int mul = rng.nextInt(4);

                x = bias.x;
                y = bias.y;

                int amt = (mul & 1) != 0 ? 1 : -1;

                if ((mul & 2) != 0) {
                    x += amt;
                } else {
                    y += amt;
                }
            } else if (bias != null && t < 40) {
                // search around the bias point with increasing distances
                int rng = (t < 10 ? 3 : (t < 20 ? 5 : (t < 30 ? 7 : 9)));
                int half = rng / 2;

                x = bias.x + this.rng.nextInt(rng) - half;
                y = bias.y + this.rng.nextInt(rng) - half;

                if (x < roomX || y < roomY || x >= roomX + roomW || y >= roomY + roomH) {
                    continue;
                }
            } else {
                x = roomX + rng.nextInt(roomW);
                y = roomY + rng.nextInt(roomH);
            }

            if (tileRoomIds[y * width + x] != r.roomId) {
                // outside room bounds
                continue;
            }

            if (!canPlaceExit(x, y, checkA, spacing)) {
                continue;
            }

            if (f != null && f.flags != 0) {
                if ((f.flags & 2) != 0) {
                    if (!tiles[y * width + x + 1].isFree() || grid.markers[y * width + x + 1] != null) {
                        continue;
                    }

                    if (!tiles[(y - 1) * width + x].isFree() || grid.markers[(y - 1) * width + x] != null) {
                        continue;
                    }
                }

                if ((f.flags & 1) != 0) {
                    if (!tiles[y * width + x - 1].isFree() || grid.markers[y * width + x - 1] != null) {
                        continue;
                    }

                    if (!tiles[(y + 1) * width + x].isFree() || grid.markers[(y + 1) * width + x] != null) {
                        continue;
                    }
                }
            }

            if (f != null && f.needsClearance) {
                if (!tiles[(y - 1) * width + x].isPassable() || !tiles[y * width + x + 1].isPassable()) {
                    continue;
                }
            }

            if (areaFlag) {
                int cc = flipped ? f.spanW : f.spanH;
                int dd = flipped ? f.spanH : f.spanW;

                for (int i = 0; i < cc; i++) {
                    for (int j = 0; j < dd; j++) {
                        // The anchor cell itself was already checked above.
                        if (i != 0 || j != 0) {
                            if (!canPlaceExit(x + j, y - i, checkA, spacing)) {
                                continue attempt;
                            }
                        }
                    }
                }
            }

            if (clear && overlapsRoom(x, y, f, flipped)) {
                continue;
            }

            if (spacing && !isPlaceable(x, y, f, flipped)) {
                continue;
            }

            return new DungeonData.Placement(x, y, flipped);
        }

        return null;
    }


    private void markDeadCells() {
        // Samples half the inner area at random, and the same cell can be drawn more than once. x
        // and y stay within 1..inner size - 2, so all eight neighbours are readable.
        int n = innerWidth * innerHeight / 2, x, y, c;

        for (int f1, f2, f3, f4, f5, f6, f7, f8, i = 0; i < n; i++) {
            x = rng.nextInt(innerWidth - 2) + 1;
            y = rng.nextInt(innerHeight - 2) + 1;
            c = y * width + x;

            if (tiles[c].type != 0 || grid.markers[c] != null) {
                continue;
            }

            // per side: count of empty (odd) and marked (even) cells including its corners
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            f5 = 0;
            f6 = 0;
            f7 = 0;
            f8 = 0;
            if (tiles[c - width].type == 0) {
                f1 = 1;
            } else if (tiles[c - width].isMarked()) {
                f2 = 1;
            }

            if (tiles[c + width].type == 0) {
                f3 = 1;
            } else if (tiles[c + width].isMarked()) {
                f4 = 1;
            }

            if (tiles[c - 1].type == 0) {
                f5 = 1;
            } else if (tiles[c - 1].isMarked()) {
                f6 = 1;
            }

            if (tiles[c + 1].type == 0) {
                f7 = 1;
            } else if (tiles[c + 1].isMarked()) {
                f8 = 1;
            }

            if (tiles[c - width - 1].type == 0) {
                ++f1;
                ++f5;
            } else if (tiles[c - width - 1].isMarked()) {
                ++f2;
                ++f6;
            }

            if (tiles[c - width + 1].type == 0) {
                ++f1;
                ++f7;
            } else if (tiles[c - width + 1].isMarked()) {
                ++f2;
                ++f8;
            }

            if (tiles[c + width - 1].type == 0) {
                ++f3;
                ++f5;
            } else if (tiles[c + width - 1].isMarked()) {
                ++f4;
                ++f6;
            }

            if (tiles[c + width + 1].type == 0) {
                ++f3;
                ++f7;
            } else if (tiles[c + width + 1].isMarked()) {
                ++f4;
                ++f8;
            }

            // Each side has three cells, so a count of 3 means all of them. The cell qualifies
            // when one side is fully marked and the opposite side is fully empty.
            if ((f2 == 3 && f3 == 3) || (f4 == 3 && f1 == 3) || (f6 == 3 && f7 == 3) || (f8 == 3 && f5 == 3)) {
                tiles[c].setPair((byte) 1, (byte) 1);
            }
        }
    }

    private DungeonData.Placement findSlideSpot(Room r, DungeonData.Fixture f) {
        int side, spot, x, y, dx, dy, i, j;
        // Same edge walk as findDoorSpot but with 7 tries. flipped is true for the right edge.
        boolean areaFlag = f != null && f.isMultiCell();
        boolean flipped;

        for (int t = 0; t < 7; t++) {
            spot = rng.nextInt(r.width + r.height);
            side = r.width;

            if (spot >= side) {
                spot -= side;
                dy = 0;
            } else {
                dy = 1;
            }

            flipped = dy == 0;

            y = r.y;

            if (dy != 0) {
                x = r.x + spot;
            } else {
                side--;
                x = r.x + side;
                y += spot;
            }

            dx = dy != 0 ? 0 : -1;

            search:
            while (true) {
                if (tileRoomIds[y * width + x] == r.roomId && !Util.isOneOf(tiles[y * width + x].type, 2, 7)) {
                    if (tiles[(y - dy) * width + x - dx].isOpenTile() && canPlaceExit(x, y, true, true) &&
                        (f == null || !f.checkCorners || !tiles[(y - 1) * width + x + 1].matches(2, 16))) {

                        i = 1;

                        if (areaFlag) {
                            if (dy != 0) {
                                for (; i < (flipped ? f.spanH : f.spanW); i++) {
                                    if (!tiles[(y - 1) * width + x + i].isOpenTile()) {
                                        // break search leaves the edge walk, so the whole try is
                                        // abandoned, not just this cell.
                                        break search;
                                    }
                                }
                                j = i;
                                i = 1;
                            } else {
                                for (; i < (flipped ? f.spanW : f.spanH); i++) {
                                    if (!tiles[(y - i) * width + x + 1].isOpenTile()) {
                                        break search;
                                    }
                                }
                                j = 1;
                            }
                        } else {
                            j = 1;
                        }

                        // The spot is rejected when both cells just past the footprint along the
                        // edge are type 1.
                        if (dy != 0) {
                            if (x + j >= width) {
                                break;
                            }
                            if (tiles[y * width + x + j].type == 1 &&
                                tiles[(y - 1) * width + x + j].type == 1) {
                                break;
                            }
                        } else {
                            if (y - i < 0) {
                                break;
                            }
                            if (tiles[(y - i) * width + x].type == 1 &&
                                tiles[(y - i) * width + x + 1].type == 1) {
                                break;
                            }
                        }

                        // Moves the anchor so the footprint, which grows up and right from it,
                        // ends flush at the room edge. On the top edge the anchor moves down by
                        // span - 1; on the right edge it moves left by span - 1.
                        if (areaFlag) {
                            if (dy != 0) {
                                y += (flipped ? f.spanW : f.spanH) - 1;
                            } else {
                                x -= (flipped ? f.spanH : f.spanW) - 1;
                            }

                            int cc = flipped ? f.spanW : f.spanH;
                            int dd = flipped ? f.spanH : f.spanW;

                            for (int k = 0; k < cc; k++) {
                                for (int m = 0; m < dd; m++) {
                                    if (!canPlaceExit(x + m, y - k, true, true)) {
                                        break search;
                                    }
                                }
                            }
                        }

                        if (isPlaceable(x, y, f, flipped)) {
                            return new DungeonData.Placement(x, y, flipped);
                        }
                    }
                    break;
                }

                if (dy != 0) {
                    y++;
                    if (y < r.x + r.height - 1) {
                        continue;
                    }
                } else {
                    x--;
                    if (x > r.x + 1) {
                        continue;
                    }
                }
                break;
            }
        }

        return null;
    }

    /**
     * Advances p in place. On true, p is left on the blocking cell; on false, it is one step past
     * the last checked cell. A length of 0 returns false. There are no bounds checks, so the
     * caller must keep the path on the map.
     */
    private boolean isPathBlocked(Util.Point p, int dx, int dy, int length) {
        for (int i = 0; i < length; i++) {
            if (tiles[p.y * width + p.x].type != 0) {
                return true; // hit something
            }

            p.x += dx;
            p.y += dy;
        }

        return false;
    }

    private Room pickRegion() {
        int i = 0, idx;
        Room room;

        // At most 100 random draws, so null can come back even when an eligible room exists. The
        // minimum area is 49, e.g. 7 by 7 or 5 by 10.
        while (i < 100) {
            idx = rng.nextInt(rooms.size());
            room = (Room) rooms.get(idx);

            if (!isExcluded(room) && !room.reserved && room.width * room.height >= 49) {
                return room;
            }

            ++i;
        }

        return null;
    }

    /**
     * Bounds are clamped and inclusive. A type-2 cell with no marker is reset to (0, 0) in two
     * cases: when one axis has both sides empty or off-map, or when it sits on an open corner
     * whose opposite diagonal is empty or off-map.
     */
    private void clearRedundantCells(int fromX, int fromY, int toX, int toY) {
        fromX = (fromX < 0) ? 0 : fromX;
        toX = (toX >= width) ? width - 1 : toX;
        fromY = (fromY < 0) ? 0 : fromY;
        toY = (toY >= height) ? height - 1 : toY;

        int left, right, top, bottom;

        for (int x, y = fromY; y <= toY; y++) {
            for (x = fromX; x <= toX; x++) {
                int idx = y * width + x;

                if (tiles[idx].type == 2 && grid.markers[idx] == null) {
                    // offset toward an empty or off-map side, 0 where the side is taken
                    left = (x != 0 && tiles[idx - 1].type != 0) ? 0 : -1;
                    right = (x != width - 1 && tiles[idx + 1].type != 0) ? 0 : 1;
                    top = (y != 0 && tiles[idx - width].type != 0) ? 0 : -1;
                    bottom = (y != height - 1 && tiles[idx + width].type != 0) ? 0 : 1;

                    boolean clear;

                    // In this branch each axis has at least one taken side. left + right != 0
                    // means exactly one horizontal side is open. If both sides of an axis are
                    // taken, the cell is kept.
                    if ((left == 0 || right == 0) && (top == 0 || bottom == 0)) {
                        if (left + right != 0 && top + bottom != 0) {
                            // open corner: look at the diagonally opposite cell
                            int ox = x - left - right;
                            int oy = y - top - bottom;

                            clear = ox < 0 || ox >= width || oy < 0 || oy >= height || tiles[oy * width + ox].type == 0;
                        } else {
                            clear = false;
                        }
                    } else {
                        clear = true;
                    }

                    if (clear) {
                        tiles[idx].setPair((byte) 0, (byte) 0);
                    }
                }
            }
        }
    }
}
