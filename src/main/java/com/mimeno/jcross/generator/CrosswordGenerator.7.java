package com.mimeno.jcross.generator;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class CrosswordGenerator {

    private static final RoomKind[] ROOM_KINDS;
    private Graph adjacency;
    private Config config;
    private GameData.BoardState board;
    private GameData.DungeonInfo options;
    private GameData.Cell[] cells;
    private int width;
    private int height;
    private int area;
    private short[] roomIds;
    private int cellCount2;
    private Util.Point anchor;
    private boolean mirrored;
    private Room lastRoom;
    private Util.LcgRandom random;
    private Util.LcgRandom rngAux;
    private ArrayList rooms;
    private ArrayList entries;

    // Undirected adjacency sets, one per room.
    private static class Graph {
        public ArrayList adjacency;

        Graph(int size) {
            adjacency = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                adjacency.add(new TreeSet());
            }
        }

        void clear2() {
            for (int i = 0; i < adjacency.size(); i++) {
                ((TreeSet) adjacency.get(i)).clear();
            }
        }

        void addEdge(int a, int b) {
            ((TreeSet) adjacency.get(a)).add(b);
            ((TreeSet) adjacency.get(b)).add(a);
        }

        boolean hasEdge(int a, int b) {
            return ((TreeSet) adjacency.get(a)).contains(b) ||((TreeSet) adjacency.get(b)).contains(a);
        }

        // The iterator walks the set of b; removes the edge from both sides.
        void removeEdge(Iterator iterator, int a, int b) {
            iterator.remove();
            // For a self-loop the iterator has already removed the only entry.
            if (a == b) return;
            ((TreeSet) adjacency.get(a)).remove(b);
        }
    }

    private static class Candidate {
        int from;
        int to;
        int cost;

        Candidate(int from, int to, int cost) {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }

        static class DescendingCostComparator implements Comparator {
            @Override
            public int compare(Object obj1, Object obj2) {
                int compare = compareCost((Candidate) obj1, (Candidate) obj2);
                return compare;
            }

            public int compareCost(Candidate obj1, Candidate obj2) {
                return obj2.cost < obj1.cost ? -1 : obj2.cost > obj1.cost ? 1 : 0;
            }
        }

        static class AscendingCostComparator implements Comparator {
            @Override
            public int compare(Object obj1, Object obj2) {
                int compare = compareCost((Candidate) obj1, (Candidate) obj2);
                return compare;
            }

            public int compareCost(Candidate obj1, Candidate obj2) {
                return obj1.cost < obj2.cost ? -1 : obj1.cost > obj2.cost ? 1 : 0;
            }
        }
    }

    // Grows a cheapest-edge spanning tree from a random room, then adds back part of the remaining edges.
    private void buildConnections() {
        Graph graph = new Graph(cellCount2);
        for (int i = 0; i < cellCount2; i++) {
            TreeSet treeSet = (TreeSet) adjacency.adjacency.get(i);
            Iterator iterator = treeSet.iterator();
            while (iterator.hasNext()) {
                int intValue = ((Integer) iterator.next()).intValue();
                // Each undirected edge appears in both sets. Copying only when i < intValue adds
                // it once, since addEdge fills both sides, and it drops self-loops.
                if (i < intValue)
                    graph.addEdge(i, intValue);
            }
        }

        // From here on, adjacency holds only the edges chosen below.
        adjacency.clear2();
        TreeSet reached = new TreeSet();
        ArrayList deferred = new ArrayList();
        reached.add(random.nextInt(cellCount2));

        boolean growing = true;
        ArrayList frontier = new ArrayList();
        // Prim-style growth: each pass lists every remaining edge out of the reached set. Edges
        // between reached rooms are removed as rooms join, so every candidate leads to an
        // unreached room.
        while (growing) {
            Iterator fromIt = reached.iterator();
            while (fromIt.hasNext()) {
                int from = ((Integer) fromIt.next()).intValue();
                Iterator toIt = ((TreeSet) graph.adjacency.get(from)).iterator();
                while (toIt.hasNext()) {
                    int to = ((Integer) toIt.next()).intValue();
                    frontier.add( new Candidate(from, to, pairCost(from, to)) );
                }
            }
            if (!frontier.isEmpty()) {
                // Collections.sort is stable, so among equal costs the edge listed first wins:
                // lowest from index, then lowest to index. This keeps the tree reproducible for a
                // given seed.
                Collections.sort(frontier, new Candidate.AscendingCostComparator());
                int pick = 0;
                Candidate next = (Candidate) frontier.get(pick);
                reached.add(next.to);
                adjacency.addEdge(next.from, next.to);

                Iterator toIt = ((TreeSet) graph.adjacency.get(next.to)).iterator();
                while (toIt.hasNext()) {
                    int other = ((Integer) toIt.next()).intValue();
                    if (reached.contains(other)) {
                        // Both ends are now reached, so this edge can no longer grow the tree.
                        // Removing it from both sides keeps it out of later frontiers, and if it
                        // is not already a tree edge it is kept for the second phase.
                        graph.removeEdge(toIt, other, next.to);
                        if (!adjacency.hasEdge(next.to, other)) {
                            deferred.add(new Candidate(next.to, other, pairCost(next.to, other)));
                        }
                    }
                }

                if (reached.size() == cellCount2) {
                    growing = false;
                }
            } else {
                // No edge leaves the reached set, so rooms not connected to the start room get no
                // tree edges.
                growing = false;
            }
            frontier.clear();
        }

        Collections.sort(deferred, new Candidate.AscendingCostComparator());
        // iterations is a share of the deferred edges, in units of 1/10000
        int budget = deferred.size() * config.iterations /10000 ;
        for (int i = 0; i < budget; i++) {
                // The index falls in the band from 20% to 60% of the cost-sorted list, which skips
                // the cheapest fifth and the dearest 40%. With 50 deferred edges it is 10 plus a
                // draw below 20, so 10..29. The band is recomputed after each removal.
                int index = deferred.size() * 2 / 10 + random.nextInt(deferred.size() * 4/10);
                if (index < 0 || index >= deferred.size()) break;

                Candidate picked = (Candidate) deferred.get(index);
                // Outside hard mode every pick is added. In hard mode an edge touching a dead room
                // is added only on a roll of 80..99, one time in five. That roll is drawn only in
                // this case, which shifts later values of random.
                if (!options.hardMode ||
                        !((Room) rooms.get(picked.from)).isDead && !((Room) rooms.get(picked.to)).isDead ||
                                random.nextInt(100) >= 80) {
                    adjacency.addEdge(picked.from, picked.to);
                    deferred.remove(index);
                }
        }
    }

    /**
     * Makes up to 40 random starts. Each walks inward from the top row (downwards) or the right
     * column (leftwards) to the first cell of this room that is not kind 2, tests only that cell,
     * and then leaves this start either way. Returns null when no start yields an exit.
     */
    private GameData.Placement findSpot(Room room) {
        for (int i = 0; i < 40; i++) {

            // pick a start cell on the top row or on the right column of the room
            int toPass = random.nextInt(room.width + room.height);
            boolean isSideLeft = toPass < room.width;
            if (!isSideLeft) toPass -= room.width;
            int x = isSideLeft ? room.x + toPass : room.x + room.width - 1;
            int y = isSideLeft ? room.y : room.y + toPass;
            // For a top-row start the exit is the cell above (exitY = y - 1); for a right-column
            // start it is the cell to the right (exitX = x + 1).
            int sideDelta = isSideLeft ? 0 : -1;
            int rowDelta = isSideLeft ? 1 : 0;

            while (true) {
                if (roomIds[y * width + x] == room.cost &&
                        this.cells[y * width + x].kind != 2) {
                    // the neighbouring cell outside the room that would hold the exit
                    int exitX = x - sideDelta;
                    int exitY = y - rowDelta;
                    int exit = exitY * width + exitX;
                    if (this.cells[exit].kind == 2 && board.tiles[exit] == null) {
                        // Each range test comes before the read of the neighbour it guards. Keep
                        // them first, or the reads leave the row or the array.
                        boolean isBottomOpen =
                                exitY < height - 1 && this.cells[exit + width].isOpen() &&
                                        board.tiles[exit + width] == null &&
                                        exitX > 0 && this.cells[exit - 1].kind == 2 &&
                                        board.tiles[exit - 1] == null &&
                                        exitX < width - 1 && this.cells[exit + 1].kind == 2 &&
                                        board.tiles[exit + 1] == null;
                        boolean isLeftOpen =
                                exitX > 0 && this.cells[exit - 1].isOpen() &&
                                        board.tiles[exit - 1] == null &&
                                        exitY > 0 && this.cells[exit - width].kind == 2 &&
                                        board.tiles[exit - width] == null &&
                                        exitY < height - 1 && this.cells[exit + width].kind == 2 &&
                                        board.tiles[exit + width] == null;
                        // exactly one of the two directions has to be open
                        if ((isBottomOpen || isLeftOpen) && !(isLeftOpen && isBottomOpen)) {
                            // The two diagonal cells on the open side must also be free.
                            boolean result = isLeftOpen ?
                                    (isFreeCell(exit - width - 1, true, 0) &&
                                            isFreeCell(exit + width - 1, true, 0)) :
                                    (isFreeCell(exit + width - 1, true, 0) &&
                                            isFreeCell(exit + width + 1, true, 0));

                            if (result) {
                                // The flag records the open direction: true for left, false for
                                // bottom.
                                return new GameData.Placement(exitX, exitY, isLeftOpen);
                            }
                        }
                    }
                    break;
                }

                if (isSideLeft) {
                    y++;
                    if (y >= room.x + room.height - 1) break;
                } else {
                    x--;
                    if (x <= room.x + 1) break;
                }

            }
        }

        return null;
    }

    /**
     * index1 is the cell to mark and index2 the neighbour whose room decides the type. value is
     * the stride along the run: 1 for a horizontal run, width for a vertical one.
     */
    private void assignCellType(int index1, int index2, int value) {
        int roomCost = roomIds[index2];

        // Ids outside the room list give a null room.
        Room room =
                roomCost >= 0 && roomCost < rooms.size() ? (Room) rooms.get(roomCost) : null;
        int shape = room != null ? room.shape : 0;
        // The order of tests matters. Locked rooms win, then hard mode for a null or live room.
        // Otherwise a null room has shape 0 and yields -1 before isDeadEnd() is reached.
        byte typeId =
                room != null && room.isLocked ? 1 :
                (options.hardMode && (room == null || !room.isDead)) ?
                        ((byte) ROOM_KINDS[19].counts.pickWeighted(rngAux)) :
                        shape == 0
                                ? -1 :
                                (room.isDeadEnd()) ? 12
                                        : shape == 2 && options.bonusRoll
                                        ? rngAux.nextInt(100) < 50 ? (byte) 9 :
                                                        (byte) 11
                                        : ROOM_KINDS[shape].counts != null ? (byte) ROOM_KINDS[shape].counts.pickWeighted(rngAux)
                                        : -1;

        if (typeId == -1) {
            // The fallback uses table 18 in hard mode unless the room is pinned (a null room
            // counts as not pinned), and table 0 otherwise.
            typeId = (byte) ROOM_KINDS[options.hardMode && (room == null || !room.isPinned) ? 18 : 0].counts.pickWeighted(rngAux);
        }
        // 0 leaves the cell unmarked.
        if (typeId == 0) return;

        this.cells[index1].marker = typeId;

        // Each neighbour along the run takes the same type independently, with chance 1/3.
        if (typeId == 9 || typeId == 15) {
            if (rngAux.nextInt(3) == 0) {
                this.cells[index1 - value].marker = typeId;
            }
            if (rngAux.nextInt(3) == 0) {
                this.cells[index1 + value].marker = typeId;
            }
        } else if (typeId == 12 && shape == 1) {
            this.cells[index1 - value].marker = typeId;
            this.cells[index1 + value].marker = typeId;
        }
    }

    private GameData.Placement findPlacement(Room room, boolean strictFit, int markerOffset, boolean allowRoom, boolean bigSearch, GameData.EntityType entityType,
           boolean rotated, Util.Point references0, boolean usePoints, boolean checkFit) {
        int x = room.x;
        int y = room.y;
        int wx = room.width;
        int wy = room.height;

        // shrink the search area by the margin on each side
        if (markerOffset > 0) {
            // The margin is capped at (size - 1) / 2 so at least one cell remains: width 5 with
            // margin 3 gives delta 2 and a width of 1.
            int deltaX = Math.min(markerOffset, (room.width - 1) / 2);
            int deltaY = Math.min(markerOffset, (room.height - 1) / 2);
            x += deltaX;
            y += deltaY;
            wx -= deltaX * 2;
            wy -= deltaY * 2;
        }

        boolean isBorderedEntity = entityType != null && entityType.isBordered();

        // Tries that land outside the area or fail a test still count toward this limit.
        int iterations = bigSearch ? 50 : 7;

        for (int i = 0; i < iterations; i++) {

            int cx, cy;

            if (references0 != null && usePoints) {
                // a random orthogonal neighbour of the reference point
                cx = references0.x;
                cy = references0.y;
                int offset0 = random.nextInt(4);
                // Bit 0 of the draw picks the sign and bit 1 the axis: 3 moves one cell right, 0
                // one cell up. This neighbour is checked only against the room id, not against the
                // shrunk area.
                int mul0 = (offset0 & 1) != 0 ? 1 : -1;
                if ((offset0 & 2) != 0) {
                    cx += mul0;
                } else {
                    cy += mul0;
                }
            } else if (references0 != null && i < 40) {
                // a growing square around the reference point
                int size = i < 10 ? 3 : i < 20 ? 5 : i < 30 ? 7 : 9;
                int half = size / 2;
                cx = references0.x + random.nextInt(size) - half;
                cy = references0.y + random.nextInt(size) - half;
                if (cx < x || cy < y || cx >= x + wx || cy >= y + wy) continue;
            } else {
                cx = x + random.nextInt(wx);
                cy = y + random.nextInt(wy);
            }

            int index = cy * width + cx;
            if (roomIds[index] != room.cost || !canPlaceAt(cx, cy, allowRoom, strictFit)) continue;

            // check edges
            if (entityType != null) {
                if (entityType.sideMask != 0) {
                    // Bit 2 needs the cells to the right and above to be open and empty; bit 1
                    // needs the same for the cells to the left and below.
                    if ((entityType.sideMask & 2) != 0) {
                        if (!this.cells[index + 1].isOpen() || board.tiles[index + 1] != null ||
                                !this.cells[index - width].isOpen() || board.tiles[index - width] != null)
                            continue;
                    }
                    if ((entityType.sideMask & 1) != 0) {
                        if (!this.cells[index - 1].isOpen() || board.tiles[index - 1] != null ||
                                !this.cells[index + width].isOpen() || board.tiles[index + width] != null)
                            continue;
                    }
                }
                if (entityType.strict) {
                    if (!this.cells[(cy - 1) * width + cx].isSolid() ||
                            !this.cells[cy * width + cx + 1].isSolid())
                        continue;
                }
            }

            if (isBorderedEntity) {
                boolean exit = false;
                // The footprint extends right and up from the origin, with the extents swapped
                // when rotated. The origin itself was already checked.
                for (int dy = 0; dy < (rotated ? entityType.extentA : entityType.extentB) && !exit; dy++) {
                    for (int dx = 0; dx < (rotated ? entityType.extentB : entityType.extentA); dx++) {
                        if (dy == 0 && dx == 0) continue;
                        if (!canPlaceAt(cx + dx, cy - dy, allowRoom, strictFit)) {
                            exit = true;
                            break;
                        }
                    }
                }
                if (exit) continue;
            }

            if (checkFit && collidesWithRoom(cx, cy, entityType, rotated))
                continue;

            if (strictFit && !fitsAt(cx, cy, entityType, rotated))
                continue;

            return new GameData.Placement(cx, cy, rotated);
        }
        return null;
    }

    /**
     * Marks cells in four passes. All draws come from rngAux, and each draw happens only when the
     * tests before it pass, so reordering tests changes the result for a seed.
     */
    private void markSpecialCells() {
        Iterator it;

        it = rooms.iterator();
        while(it.hasNext()) {
            Room room = (Room)it.next();
            // Eligible rooms are at least 5x5, not dead ends, and not of shape 2, 13 or 14; in
            // hard mode only dead rooms qualify.
            if ((!options.hardMode || room.isDead) && !Util.isOneOf3(room.shape, 2, 13, 14) &&
                    (!room.isDeadEnd() && room.width >= 5 && room.height >= 5)) {
                // A roll of 0-29 tries the top wall, 30-59 the right wall, and 60-99 leaves the
                // room unchanged.
                int lucky = rngAux.nextInt(100);
                if (lucky < 60) {
                    if (lucky < 30) {
                        // above the middle of the top wall
                        if (this.cells[(room.y - 1) * width + (room.x + room.width / 2)].isClear() &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) - 1].kind == 2 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + 1].kind == 2 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width].kind == 1 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width - 1].kind == 1 &&
                                this.cells[(room.y - 1) * width + (room.x + room.width / 2) + width + 1].kind == 1) {
                            this.cells[(room.y - 1) * width + (room.x + room.width / 2)].marker = 3;
                        }
                    } else {
                        // right of the middle of the right wall
                        if (this.cells[(room.y + room.height / 2) * width + (room.x + room.width)].isClear() &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - width].kind == 2 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) + width].kind == 2 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - 1].kind == 1 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) - width - 1].kind == 1 &&
                                this.cells[(room.y + room.height / 2) * width + (room.x + room.width) + width - 1].kind == 1) {
                            this.cells[(room.y + room.height / 2) * width + (room.x + room.width)].marker = 3;
                        }
                    }
                }
            }
        }

        // Looks for horizontal runs of three clear cells with soft cells two away on each side and
        // border under all three; the room is taken from the cell below. x runs 2..width-3 so x ±
        // 2 stay in the row, and y stops before the last row so the row below exists.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                if (this.cells[y*width+x].isClear()) {
                    if (this.cells[y*width+x - 1].isClear() && this.cells[y*width+x + 1].isClear() &&
                            this.cells[y*width+x - 2].isSoft() && this.cells[y*width+x + 2].isSoft() &&
                            this.cells[y*width+x + width - 1].isBorder()) {
                        if (this.cells[y*width+x + width].isBorder() && this.cells[y*width+x + width + 1].isBorder()) {
                            assignCellType(y*width+x, y*width+x + width, 1);
                            // With the loop increment, the next start is three cells on, past the
                            // marked run.
                            x += 2;
                        }
                    }
                } else {
                    // A cell that is not clear also skips the cell after it.
                    x++;
                }
            }
        }

        // The same test turned upright: three stacked clear cells, soft cells two above and two
        // below, and border left of all three. The room is taken from the left neighbour.
        for (int x = 1; x < width; x++) {
            for (int y = 2; y < height - 2; y++) {
                if (this.cells[y*width+x].isClear()) {
                    if (this.cells[y*width+x - width].isClear() && this.cells[y*width+x + width].isClear() &&
                            this.cells[y*width+x - width * 2].isSoft() && this.cells[y*width+x + width * 2].isSoft() &&
                            this.cells[y*width+x - width - 1].isBorder()) {
                        if (!this.cells[y*width+x - 1].isBorder() || !this.cells[y*width+x + width - 1].isBorder())
                            continue;
                        assignCellType(y*width+x, y*width+x - 1, width);
                        y += 2;
                    }
                } else {
                    y++;
                }
            }
        }

        for (int x = 1; x < width; x++) {
            for (int y = 0; y < height - 1; y++) {
                // A kind-2 cell gets 12 when two of its orthogonal neighbours are kind 2 and
                // isWordComplete holds for the diagonal between them. The four tests cover the
                // four corners; the x and y checks guard the right and upper reads.
                if (this.cells[y*width+x].kind == 2) {
                    if (x < width - 1 && y > 0 &&
                            this.cells[y*width+x + 1].kind == 2 &&
                            this.cells[y*width+x - width].kind == 2 && isWordComplete(y*width+x + 1 - width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (this.cells[y*width+x - 1].kind == 2 && this.cells[y*width+x + width].kind == 2 &&
                            isWordComplete(y*width+x - 1 + width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (y > 0 && this.cells[y*width+x - 1].kind == 2 && this.cells[y*width+x - width].kind == 2 && isWordComplete(y*width+x - 1 - width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (x < width - 1 && this.cells[y*width+x + 1].kind == 2 && this.cells[y*width+x + width].kind == 2 && isWordComplete(y*width+x + 1 + width)) {
                        this.cells[y*width+x].marker = 12;
                        continue;
                    }
                    if (this.cells[y*width+x - 1].isClear() && this.cells[y*width+x + width].isClear()
                            && this.cells[y*width+x + width - 1].isBorder()) {
                        if (x >= 2 && this.cells[y*width+x - 2].hasKindOf(2, 7)) {
                            continue;
                        }
                        if (y < height - 2 && this.cells[y*width+x + width * 2].hasKindOf(2, 7)) {
                            continue;
                        }
                        // Marked with 40% chance, unless the cell two to the left or two below has
                        // kind 2 or 7.
                        if (rngAux.nextInt(100) < 40) {
                            this.cells[y*width+x].marker = 16;
                        }
                    } else if (x < width - 1 && y > 0 && this.cells[y*width+x + 1].kind == 2 &&
                            this.cells[y*width+x - width].kind == 2 && this.cells[y*width+x - 1].isCorner() &&
                            this.cells[y*width+x + width].isCorner() && this.cells[y*width+x + width - 1].isCorner() && rngAux.nextInt(100) < 35) {
                        // The 35% draw is last in the condition, so it is taken only when all cell
                        // tests pass.
                        this.cells[y*width+x].marker = 17;
                    }
                }
            }
        }
    }

}
