/*
 * Lays out a level on a grid of cells. Each cell is addressed as y * width + x, and the same index
 * is used in cells, roomIds and board.tiles. Rooms are linked into an adjacency graph by
 * triangulating their centre points. Entity spots are searched from a room's top or right edge and
 * checked against the occupied tiles around them. Clean-up passes turn sealed pockets solid and
 * clear dead-end cells. All random choices come from the shared random field, so the order of
 * calls decides which values each step draws.
 */
package com.mimeno.jcross.generator;
import com.mimeno.jcross.game.Chapters;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class LevelGenerator {
    /**
     * Room graph built by buildAdjacency; its indices are positions in rooms.
     */
    private Graph adjacency;
    private Params config;
    private World.Board board;
    /**
     * Per-cell terrain, indexed y * width + x like board.tiles and roomIds.
     */
    private World.Cell[] cells;
    private int width;
    private int height;
    private int areaWidth;
    private int areaHeight;
    /**
     * Owning room id per cell; -1 marks a cell outside every room, which touchesDeadRoom relies
     * on.
     */
    private short[] roomIds;
    /**
     * Number of leading rooms whose centres are triangulated; it must not exceed rooms.size() or
     * the copy loop in buildAdjacency fails.
     */
    private int cellCount2;
    private Room startRoom;
    private Room endRoom;
    private Room pickedRoom;
    private Util.Point startPoint;
    private boolean horizontal;
    private boolean finished;
    private Util.Rng random;
    private ArrayList rooms;

    // Undirected graph of room indices, one adjacency set per room
    private static class Graph {
        public ArrayList adjacency;

        /**
         * Creates i empty neighbour sets, so valid room indices are 0 to i - 1; TreeSet keeps each
         * neighbour list sorted and free of duplicates.
         */
        Graph(int i) {
            this.adjacency = new ArrayList(i);
            for (int i2 = 0; i2 < i; i2++) {
                this.adjacency.add(new TreeSet());
            }
        }

        void clearAll() {
            for (int i = 0; i < this.adjacency.size(); i++) {
                ((TreeSet) this.adjacency.get(i)).clear();
            }
        }

        /**
         * Stores the edge in both directions; a self-edge (i == i2) leaves a single entry and
         * repeated edges are absorbed by the sets.
         */
        void addEdge(int i, int i2) {
            ((TreeSet) this.adjacency.get(i)).add(Integer.valueOf(i2));
            ((TreeSet) this.adjacency.get(i2)).add(Integer.valueOf(i));
        }

        boolean hasEdge(int i, int i2) {
            // True when either side records the other.
            return ((TreeSet) this.adjacency.get(i)).contains(Integer.valueOf(i2)) || ((TreeSet) this.adjacency.get(i2)).contains(Integer.valueOf(i));
        }

        /**
         * The iterator removes one direction without breaking iteration, and the other direction
         * is then removed from the set of i. Removal is symmetric only when the iterator walks the
         * set of i2 and stands on i. For a self-edge only one entry exists, so the second removal
         * is skipped.
         */
        void removeEdge(Iterator setIterator, int i, int i2) {
            setIterator.remove();
            if (i == i2) {
                return;
            }
            ((TreeSet) this.adjacency.get(i)).remove(Integer.valueOf(i2));
        }
    }

    /**
     * Returns a Placement on the first fitting spot, or null after seven failed attempts; a null
     * type means a single cell.
     */
    private World.Placement searchPlacement(Room room, World.EntityType type) {
        int multiCell;
        if (type != null && type.isMultiCell()) {
            multiCell = 1;
        } else {
            multiCell = 0;
        }
        // Up to seven random starting points on the top or right edge of the room
        for (int attempt = 0; attempt < 7; attempt++) {
            // An offset below room.width picks a column on the top edge, and anything else picks a
            // row on the right edge. Example: width 5, height 4, offset 7 gives offset 2 and a
            // right-edge scan from x = room.x + 4, y = room.y + 2.
            int offset = this.random.nextInt(room.width + room.height);
            int span = room.width;
            int fromTop;
            if (offset >= span) {
                offset -= span;
                fromTop = 0;
            } else {
                fromTop = 1;
            }
            // Scans from the right edge produce vertical placements.
            int vertical = fromTop ^ 1;
            int x = room.x;
            int y = room.y;
            if (fromTop != 0) {
                x += offset;
            } else {
                span--;
                x += span;
                y += offset;
            }
            // With dx the cell behind the start, checked at the next test, is the one above for a
            // top scan and the one to the right for a right scan.
            int dx = fromTop != 0 ? 0 : -1;
            scan:
            while (true) {
                int index = y * this.width + x;
                // The scan passes over kind 2 and 7 cells and cells outside the room. The first
                // room cell of any other kind is the only candidate, because every path after this
                // test leaves the loop.
                if (this.roomIds[index] == room.id && !Util.isOneOf2(this.cells[index].kind, 2, 7)) {
                    // When the type needs clearance, the up-right diagonal must not match (2, 16).
                    if (this.cells[(y - fromTop) * this.width + x - dx].isOpen() && canPlaceAt(x, y, true, true)
                            && (type == null || !type.needsClearance || !this.cells[(y - 1) * this.width + x + 1].matches(2, 16))) {
                        int depth = 1;
                        int length;
                        if (multiCell != 0) {
                            if (fromTop != 0) {
                                // The row above the start must be open along the whole footprint
                                // length; a closed cell ends this attempt through break scan.
                                for (; depth < (vertical != 0 ? type.height : type.width); depth++) {
                                    if (!this.cells[(y - 1) * this.width + x + depth].isOpen()) {
                                        break scan;
                                    }
                                }
                                length = depth;
                                depth = 1;
                            } else {
                                // Right-edge scans instead check the column to the right, going
                                // upward.
                                for (; depth < (vertical != 0 ? type.width : type.height); depth++) {
                                    if (!this.cells[(y - depth) * this.width + x + 1].isOpen()) {
                                        break scan;
                                    }
                                }
                                length = 1;
                            }
                        } else {
                            length = 1;
                        }
                        // The cell just past the span must lie inside the grid and not form a pair
                        // of kind 1 cells with its neighbour; otherwise the attempt ends.
                        if (fromTop != 0) {
                            if (x + length >= this.width) {
                                break;
                            }
                            if (this.cells[y * this.width + x + length].kind == 1 && this.cells[(y - 1) * this.width + x + length].kind == 1) {
                                break;
                            }
                        } else {
                            int row = y - depth;
                            if (row < 0) {
                                break;
                            }
                            if (this.cells[row * this.width + x].kind == 1 && this.cells[row * this.width + x + 1].kind == 1) {
                                break;
                            }
                        }
                        // Moves the anchor to the footprint's far corner, then tests every
                        // footprint cell with rows counted upward from y. Example: a 2 by 3 type
                        // from the top moves y down by 2 and tests rows 0 to 2 and columns 0 and
                        // 1.
                        if (multiCell != 0) {
                            if (fromTop != 0) {
                                y += (vertical != 0 ? type.width : type.height) - 1;
                            } else {
                                x -= (vertical != 0 ? type.height : type.width) - 1;
                            }
                            for (int row = 0; row < (vertical != 0 ? type.width : type.height); row++) {
                                for (int col = 0; col < (vertical != 0 ? type.height : type.width); col++) {
                                    if (!canPlaceAt(x + col, y - row, true, true)) {
                                        break scan;
                                    }
                                }
                            }
                        }
                        if (placementFits(x, y, type, vertical != 0)) {
                            return new World.Placement(x, y, vertical != 0);
                        }
                    }
                    break;
                }
                // Top scans stop one row above the room's bottom, and right scans stop once x
                // reaches room.x + 1.
                if (fromTop != 0) {
                    y++;
                    if (y < room.y + room.height - 1) {
                        continue;
                    }
                } else {
                    x--;
                    if (x > room.x + 1) {
                        continue;
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Returns an odd value below i. Example: i = 7 draws from 0 to 2 and yields 1, 3 or 5. Any i
     * of 2 or less yields 1.
     */
    private int randomOdd(int i) {
        if (i <= 2) {
            return 1;
        }
        return (this.random.nextInt(i / 2) * 2) + 1;
    }

    private Room pickLargeRoom() {
        // Makes 100 random draws with repetition, so it can return null even when a suitable room
        // exists. Area 49 or more means, for example, 7 by 7.
        for (int i = 0; i < 100; i++) {
            Room room = (Room) this.rooms.get(this.random.nextInt(this.rooms.size()));
            if (!isBlocked(room) && !room.occupied && room.width * room.height >= 49) {
                return room;
            }
        }
        return null;
    }

    private void sealPockets() {
        // Samples skip the outer ring, so all eight neighbours of a sample lie in the grid as long
        // as the area fits within width.
        int tries = this.areaWidth * this.areaHeight / 2;
        for (int n = 0; n < tries; n++) {
            int x = this.random.nextInt(this.areaWidth - 2) + 1;
            int y = this.random.nextInt(this.areaHeight - 2) + 1;
            int index = y * this.width + x;
            World.Cell cell = this.cells[index];
            // Only empty cells with no tile are candidates.
            if (cell.kind == 0 && this.board.tiles[index] == null) {
                // Per side, count how many of its three neighbours are empty and how many are solid
                World.Cell up = this.cells[index - this.width];
                int topEmpty;
                int topSolid;
                if (up.kind == 0) {
                    topEmpty = 1;
                    topSolid = 0;
                } else if (up.isSolid()) {
                    topEmpty = 0;
                    topSolid = 1;
                } else {
                    topEmpty = 0;
                    topSolid = 0;
                }
                World.Cell down = this.cells[index + this.width];
                int bottomEmpty;
                int bottomSolid;
                if (down.kind == 0) {
                    bottomEmpty = 1;
                    bottomSolid = 0;
                } else if (down.isSolid()) {
                    bottomEmpty = 0;
                    bottomSolid = 1;
                } else {
                    bottomEmpty = 0;
                    bottomSolid = 0;
                }
                World.Cell left = this.cells[index - 1];
                int leftEmpty;
                int leftSolid;
                if (left.kind == 0) {
                    leftEmpty = 1;
                    leftSolid = 0;
                } else if (left.isSolid()) {
                    leftEmpty = 0;
                    leftSolid = 1;
                } else {
                    leftEmpty = 0;
                    leftSolid = 0;
                }
                World.Cell right = this.cells[index + 1];
                int rightEmpty;
                int rightSolid;
                if (right.kind == 0) {
                    rightEmpty = 1;
                    rightSolid = 0;
                } else if (right.isSolid()) {
                    rightEmpty = 0;
                    rightSolid = 1;
                } else {
                    rightEmpty = 0;
                    rightSolid = 0;
                }
                // Each diagonal counts toward both sides it touches, so each side totals three
                // cells: its orthogonal neighbour and two diagonals.
                World.Cell upLeft = this.cells[index - this.width - 1];
                if (upLeft.kind == 0) {
                    topEmpty++;
                    leftEmpty++;
                } else if (upLeft.isSolid()) {
                    topSolid++;
                    leftSolid++;
                }
                World.Cell upRight = this.cells[index - this.width + 1];
                if (upRight.kind == 0) {
                    topEmpty++;
                    rightEmpty++;
                } else if (upRight.isSolid()) {
                    topSolid++;
                    rightSolid++;
                }
                World.Cell downLeft = this.cells[index + this.width - 1];
                if (downLeft.kind == 0) {
                    bottomEmpty++;
                    leftEmpty++;
                } else if (downLeft.isSolid()) {
                    bottomSolid++;
                    leftSolid++;
                }
                World.Cell downRight = this.cells[index + this.width + 1];
                if (downRight.kind == 0) {
                    bottomEmpty++;
                    rightEmpty++;
                } else if (downRight.isSolid()) {
                    bottomSolid++;
                    rightSolid++;
                }
                // A cell with one side fully solid and the opposite side fully empty becomes kind
                // 1. Example: three solid cells above and three empty below turn the cell solid.
                if (topSolid == 3 && bottomEmpty == 3 || bottomSolid == 3 && topEmpty == 3
                        || leftSolid == 3 && rightEmpty == 3 || rightSolid == 3 && leftEmpty == 3) {
                    cell.set((byte) 1, (byte) 1);
                }
            }
        }
    }

    private void buildAdjacency() throws Exceptions.DegenException {
        // The graph covers every room, but only the first cellCount2 centres are triangulated. A
        // null triangulation leaves every neighbour set empty.
        this.adjacency = new Graph(this.rooms.size());
        PieceOrdering.FloatPoint[] points = new PieceOrdering.FloatPoint[this.cellCount2];
        for (int i = 0; i < this.cellCount2; i++) {
            points[i] = ((Room) this.rooms.get(i)).centerPoint();
        }
        ArrayList triangulate = PieceOrdering.triangulate(points);
        if (triangulate == null) {
            return;
        }
        int size = triangulate.size() - 1;
        // Walks the triangles from last to first, and each triangle links its three corners
        // pairwise; order does not matter because the sets absorb duplicates.
        while (true) {
            int i2 = size - 1;
            if (size >= 0) {
                PieceOrdering.Triangle triangle = (PieceOrdering.Triangle) triangulate.get(i2 + 1);
                int i3 = triangle.first;
                int i4 = triangle.second;
                int i5 = triangle.third;
                this.adjacency.addEdge(i3, i4);
                this.adjacency.addEdge(i4, i5);
                this.adjacency.addEdge(i3, i5);
                size = i2;
            } else {
                return;
            }
        }
    }

    /**
     * Moves point in place, so the caller sees where the walk stopped. It returns true at the
     * first non-empty cell. The cell reached after the last step is never tested, and nothing
     * keeps the walk inside the grid.
     */
    private boolean walkUntilBlocked(Util.Point point, int dx, int dy, int steps) {
        int i4 = 0;
        while (i4 < steps) {
            if (this.cells[(point.y * this.width) + point.x].kind != 0) {
                return true;
            }
            point.x += dx;
            point.y += dy;
            i4++;
        }
        return false;
    }

    private boolean placementFits(int x, int y, World.EntityType type, boolean vertical) {
        int index = this.width * y + x;
        int multiCell;
        if (type != null && type.isMultiCell()) {
            multiCell = 1;
        } else {
            multiCell = 0;
        }
        byte spanX;
        if (multiCell != 0) {
            if (vertical) {
                spanX = type.height;
            } else {
                spanX = type.width;
            }
        } else {
            spanX = 1;
        }
        // The footprint grows upward from y, so above is the row just over its top and spanX is
        // its column count.
        int rowOffset = multiCell != 0 ? (vertical ? type.width : type.height) * this.width : this.width;
        int above = index - rowOffset;
        // Neighbour bit masks of the four sides of the placement
        int left = this.board.isOccupied(above - 1) ? 1 : 0;
        int top;
        int right;
        if (this.board.isOccupied(above + spanX)) {
            top = left | 4;
            right = 1;
        } else {
            top = left;
            right = 0;
        }
        int bottom;
        if (this.board.isOccupied(this.width + index - 1)) {
            left |= 4;
            bottom = 1;
        } else {
            bottom = 0;
        }
        if (this.board.isOccupied(this.width + index + spanX)) {
            right |= 4;
            bottom |= 4;
        }
        // For multi-cell types, bit 2 starts set and is cleared by any free cell along that side,
        // so it survives only when the whole side is occupied.
        if (multiCell != 0) {
            left |= 2;
            right |= 2;
            top |= 2;
            bottom |= 2;
            byte columns;
            if (vertical) {
                columns = type.height;
            } else {
                columns = type.width;
            }
            for (int k = 0; k < columns; k++) {
                if (this.board.isOccupied(above + k)) {
                    left |= 1;
                    right |= 1;
                    if (columns > 1) {
                        top |= k == 0 ? 1 : 4;
                    }
                } else {
                    top &= ~2;
                }
                if (this.board.isOccupied(this.width + index + k)) {
                    left |= 4;
                    right |= 4;
                    if (columns > 1) {
                        bottom |= k == 0 ? 1 : 4;
                    }
                } else {
                    bottom &= ~2;
                }
            }
            byte rows;
            if (vertical) {
                rows = type.width;
            } else {
                rows = type.height;
            }
            for (int k = 0; k < rows; k++) {
                if (this.board.isOccupied(index - this.width * k - 1)) {
                    top |= 1;
                    bottom |= 1;
                    if (rows > 1) {
                        left |= k == 0 ? 4 : 1;
                    }
                } else {
                    left &= ~2;
                }
                if (this.board.isOccupied(index - this.width * k + spanX)) {
                    top |= 4;
                    bottom |= 4;
                    if (rows > 1) {
                        right |= k == 0 ? 4 : 1;
                    }
                } else {
                    right &= ~2;
                }
            }
        } else {
            // A single cell's orthogonal neighbour sets bit 2 on its own side and the end bits of
            // the two sides next to it.
            if (this.board.isOccupied(index - this.width)) {
                left |= 1;
                right |= 1;
                top |= 2;
            }
            if (this.board.isOccupied(this.width + index)) {
                left |= 4;
                right |= 4;
                bottom |= 2;
            }
            if (this.board.isOccupied(index - 1)) {
                top |= 1;
                bottom |= 1;
                left |= 2;
            }
            if (this.board.isOccupied(index + 1)) {
                top |= 4;
                bottom |= 4;
                right |= 2;
            }
        }
        // Rejects a side touched at both ends but open between them. Example: up-left and up-right
        // occupied with up free gives top = 1 | 4 = 5.
        if (left == 5 || right == 5 || top == 5 || bottom == 5) {
            return false;
        }
        // Rejects contact only at opposite diagonal ends.
        if (top == 1 && bottom == 4) {
            return false;
        }
        if (top == 4 && bottom == 1) {
            return false;
        }
        // Rejects a spot fully enclosed on all four sides.
        if (left == 7 && right == 7 && top == 7 && bottom == 7) {
            return false;
        }
        return true;
    }

    /**
     * Clamps the rectangle from (i, i2) to (i3, i4) to the grid, then examines kind 2 cells that
     * have no tile.
     */
    private void markDeadEnds(int i, int i2, int i3, int i4) {
        int i5 = i < 0 ? 0 : i;
        if (i3 >= this.width) {
            i3 = this.width - 1;
        }
        if (i2 < 0) {
            i2 = 0;
        }
        if (i4 >= this.height) {
            i4 = this.height - 1;
        }
        for (int y = i2; y <= i4; y++) {
            for (int x = i5; x <= i3; x++) {
                int index = (y * this.width) + x;
                World.Cell cell = this.cells[index];
                if (cell.kind == 2 && this.board.tiles[index] == null) {
                    // Each side is 0 when its neighbour is non-empty. Otherwise it is -1 or +1 in
                    // that side's direction, and an edge of the grid counts as open.
                    int up = -1;
                    int left;
                    if (x != 0 && this.cells[index - 1].kind != 0) {
                        left = 0;
                    } else {
                        left = -1;
                    }
                    int right;
                    if (x != this.width - 1 && this.cells[index + 1].kind != 0) {
                        right = 0;
                    } else {
                        right = 1;
                    }
                    if (y != 0 && this.cells[index - this.width].kind != 0) {
                        up = 0;
                    }
                    int down;
                    if (y != this.height - 1 && this.cells[index + this.width].kind != 0) {
                        down = 0;
                    } else {
                        down = 1;
                    }
                    // A cell is kept when it is blocked on both horizontal sides or both vertical
                    // sides. It is also kept when it has exactly one blocked side per axis and the
                    // diagonal between those sides is non-empty. Example: left and up blocked
                    // gives right = 1 and down = 1, so the corner checked is (x - 1, y - 1).
                    if ((left == 0 || right == 0) && (up == 0 || down == 0)) {
                        if (left + right == 0 || up + down == 0) {
                            continue;
                        }
                        int cornerX = x - left - right;
                        int cornerY = y - up - down;
                        if (cornerX >= 0 && cornerX < this.width && cornerY >= 0 && cornerY < this.height
                                && this.cells[(cornerY * this.width) + cornerX].kind != 0) {
                            continue;
                        }
                    }
                    // Every other kind 2 cell is reset to empty.
                    cell.set((byte) 0, (byte) 0);
                }
            }
        }
    }

    private boolean fitsBorder(Room room) {
        // Only the axis selected by horizontal is tested: the room must start at the margin or
        // later and end strictly before the area size minus the margin.
        if (!this.horizontal) {
            return room.y >= this.config.margin && room.y + room.height < this.areaHeight - this.config.margin;
        }
        if (room.x < this.config.margin || room.x + room.width >= this.areaWidth - this.config.margin) {
            return false;
        }
        return true;
    }

    // Resets the cells covered by tiles of type 40
    private void clearSpawnCells() {
        Iterator it = this.board.tileList.iterator();
        while (it.hasNext()) {
            World.Tile tile = (World.Tile) it.next();
            // Tiles of any other type are skipped.
            switch (tile.type.id) {
                case 40:
                    break;
                default:
                    continue;
            }
            int i = tile.position.x + (tile.position.y * this.width);
            this.cells[i].clear();
            // Besides its own cell, a vertical tile clears the cells above, below and above-left,
            // and a horizontal tile clears the cells left, right and below-right.
            if (tile.vertical) {
                this.cells[i - this.width].clear();
                this.cells[i + this.width].clear();
                this.cells[(i - this.width) - 1].clear();
            } else {
                this.cells[i - 1].clear();
                this.cells[i + 1].clear();
                this.cells[(i + this.width) + 1].clear();
            }
        }
    }

    private boolean touchesDeadRoom(int i, int i2) {
        int i3 = (i2 * this.width) + i;
        short s = this.roomIds[i3];
        // A cell inside a room reports only that room's dead flag, without looking at neighbours.
        if (s != (short) -1) {
            return ((Room) this.rooms.get(s)).dead;
        }
        // Outside rooms, the up to eight in-grid neighbours are checked, ignoring cells with no
        // room.
        int i4 = i2 > 0 ? i2 - 1 : i2;
        while (i4 < this.height && i4 <= i2 + 1) {
            int i5 = i4 * this.width;
            int i6 = i > 0 ? i - 1 : i;
            while (i6 < this.width && i6 <= i + 1) {
                if (!(i6 == i && i4 == i2)) {
                    s = this.roomIds[i5 + i6];
                    if (s != (short) -1 && ((Room) this.rooms.get(s)).dead) {
                        return true;
                    }
                }
                i6++;
            }
            i4++;
        }
        return false;
    }

    private int pairCost(int i, int i2) {
        Room room = (Room) this.rooms.get(i);
        Room room2 = (Room) this.rooms.get(i2);
        // Distance between room centres scaled by 100 before rounding. Example: offsets 3 and 4
        // give 300 and 400, and the square root of 250000 is 500.
        int i3 = (room2.centerX() - room.centerX()) * 100;
        int c = (room2.centerY() - room.centerY()) * 100;
        return IntMath.roundSqrt((i3 * i3) + (c * c));
    }

    private boolean hasLiveTile(int i) {
        World.Tile tile = this.board.tiles[i];
        return tile != null && tile.isLive();
    }

    private void grantAmount(World.Creature creature, boolean z, int i, Chapters.ChapterEntry entry) {
        int resolveLevel = resolveLevel(creature.type.id, z, i, entry);
        // A level of zero grants nothing.
        if (resolveLevel != 0) {
            creature.grant(resolveLevel);
        }
    }

    private boolean isClearSpot(int i) {
        // The cell must be an unlocked kind 1 cell with no tile of its own.
        if (this.cells[i].kind != 1 || this.cells[i].isLocked() || this.board.tiles[i] != null) {
            return false;
        }
        World.Tile tile = this.board.tiles[i - 1];
        // Each neighbouring tile must be non-solid and lack a side bit: bit 2 for the left and
        // lower neighbours, bit 1 for the right and upper ones. Any failing neighbour makes the
        // spot unusable.
        if (tile == null || (!tile.type.solid && (tile.type.sideMask & 2) == 0)) {
            tile = this.board.tiles[i + 1];
            if (tile == null || (!tile.type.solid && (tile.type.sideMask & 1) == 0)) {
                tile = this.board.tiles[i - this.width];
                if (tile == null || (!tile.type.solid && (tile.type.sideMask & 1) == 0)) {
                    World.Tile tile2 = this.board.tiles[i + this.width];
                    if (tile2 == null || (!tile2.type.solid && (tile2.type.sideMask & 2) == 0)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
