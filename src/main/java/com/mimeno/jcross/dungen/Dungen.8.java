package com.mimeno.jcross.dungen;

import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class Dungen {
    private static final RoomTemplate[] roomTemplates;
    private static final Blueprint PRIMARY_BLUEPRINT;
    private static final Blueprint SECONDARY_BLUEPRINT;
    private static final Blueprint ALT_BLUEPRINT;
    private static final Blueprint ALT_OPEN_BLUEPRINT;
    private AdjacencyGraph graph;
    public int corridorCount;
    public int doorCount;
    public int deadEndCount;
    private DungeonConfig settings;
    private DungeonData.DungeonInstance grid;
    private DungeonData.DungenOptions settings2;
    private DungeonData.Tile[] tiles;
    private int width;
    private int height;
    private int areaWidth;
    private int rows;
    private short[] tileRoomIds;
    private int roomCount;
    private Room entryRoom;
    private Room bossRoom;
    private Room exitRoom;
    private Util.Point bossSpot;
    private boolean hasSecret;
    private boolean flipped;
    private DungeonData.Marker doorB;
    private Util.Random2 rng;
    private Util.Random2 altRng;
    private ArrayList rooms;

    /**
     * Links rooms that share a Delaunay triangle edge, and the TreeSets drop edges shared by two
     * triangles. A null result leaves every room unconnected. The graph is sized by rooms.size(),
     * but only the first roomCount rooms become points.
     */
    private void triangulate() throws Delaunay.DegenException {
        graph = new AdjacencyGraph(rooms.size());
        Delaunay.Point[] points = new Delaunay.Point[roomCount];

        for (int i = 0; i < roomCount; ++i) {
            points[i] = ((Room) rooms.get(i)).toVector();
        }

        ArrayList triangles = Delaunay.triangulate(points);
        if (triangles != null) {
            for (int i = triangles.size() - 1; i >= 0; --i) {
                Delaunay.IndexTriangle triangle = (Delaunay.IndexTriangle) triangles.get(i);
                int first = triangle.first;
                int second = triangle.second;
                int third = triangle.third;
                graph.connect(first, second);
                graph.connect(second, third);
                graph.connect(first, third);
            }
        }
    }

    /**
     * For each marker whose fixture id is 40, clears its tile and three neighbours. When rotated,
     * these are the previous row, the next row, and the previous row one column left. Otherwise
     * they are left, right, and the next row one column right. Such markers must sit off the grid
     * border.
     */
    private void clearAroundExits() {
        for (DungeonData.Marker marker : (ArrayList<DungeonData.Marker>) grid.markers) {
            if (marker.fixture.id == 40) {
                Util.Point position = marker.position;
                int index = position.y * width + position.x;
                tiles[index].clear();

                if (marker.rotated) {
                    tiles[index - width].clear();
                    tiles[width + index].clear();
                    tiles[index - width - 1].clear();
                } else {
                    tiles[index - 1].clear();
                    tiles[index + 1].clear();
                    tiles[index + width + 1].clear();
                }
            }
        }
    }

    /**
     * The fixture anchors on its bottom-left tile at (x, y) and extends up and right. swapped
     * exchanges its width and height. Only the ring of cells around the footprint is read, so that
     * ring must lie inside the grid.
     */
    private boolean isPlaceable(int x, int y, DungeonData.Fixture fixture, boolean swapped) {
        int index = width * y + x;
        boolean large = fixture != null && fixture.isLarge();
        byte spanX;
        if (large) {
            spanX = swapped ? fixture.height : fixture.width;
        } else {
            spanX = 1;
        }
        // For a large fixture, the row above its top sits height rows up. An unswapped fixture 2
        // wide and 3 high gives above = index - 3 * width.
        int rowOffset = large ? (swapped ? fixture.width : fixture.height) * width : width;
        DungeonData.DungeonInstance map = grid;
        int above = index - rowOffset;

        // Side masks: bit 1 and bit 4 mark the two blocked corners of a side, bit 2 marks a fully blocked side.
        int leftMask = map.isOccupied(above - 1) ? 1 : 0;
        int topMask;
        int rightMask;
        if (map.isOccupied(above + spanX)) {
            topMask = leftMask | 4;
            rightMask = 1;
        } else {
            topMask = leftMask;
            rightMask = 0;
        }

        int bottomMask;
        if (map.isOccupied(width + index - 1)) {
            leftMask |= 4;
            bottomMask = 1;
        } else {
            bottomMask = 0;
        }

        if (map.isOccupied(width + index + spanX)) {
            rightMask |= 4;
            bottomMask |= 4;
        }

        if (large) {
            leftMask |= 2;
            rightMask |= 2;
            topMask |= 2;
            bottomMask |= 2;

            byte spanAcross = swapped ? fixture.height : fixture.width;
            for (int k = 0; k < spanAcross; ++k) {
                if (map.isOccupied(above + k)) {
                    leftMask |= 1;
                    rightMask |= 1;
                    if (spanAcross > 1) {
                        topMask |= k == 0 ? 1 : 4;
                    }
                } else {
                    // A side keeps its fully-blocked bit only if every tile along it is occupied,
                    // and one free tile clears it.
                    topMask &= ~2;
                }

                if (map.isOccupied(width + index + k)) {
                    leftMask |= 4;
                    rightMask |= 4;
                    if (spanAcross > 1) {
                        bottomMask |= k == 0 ? 1 : 4;
                    }
                } else {
                    bottomMask &= ~2;
                }
            }

            byte spanDown = swapped ? fixture.width : fixture.height;
            for (int k = 0; k < spanDown; ++k) {
                if (map.isOccupied(index - width * k - 1)) {
                    topMask |= 1;
                    bottomMask |= 1;
                    if (spanDown > 1) {
                        leftMask |= k == 0 ? 4 : 1;
                    }
                } else {
                    leftMask &= ~2;
                }

                if (map.isOccupied(index - width * k + spanX)) {
                    topMask |= 4;
                    bottomMask |= 4;
                    if (spanDown > 1) {
                        rightMask |= k == 0 ? 4 : 1;
                    }
                } else {
                    rightMask &= ~2;
                }
            }
        } else {
            // For a single-tile fixture, each neighbour sets its own side's full bit and a corner
            // bit on the two sides crossing it.
            if (map.isOccupied(index - width)) {
                leftMask |= 1;
                rightMask |= 1;
                topMask |= 2;
            }

            if (map.isOccupied(width + index)) {
                leftMask |= 4;
                rightMask |= 4;
                bottomMask |= 2;
            }

            if (map.isOccupied(index - 1)) {
                topMask |= 1;
                bottomMask |= 1;
                leftMask |= 2;
            }

            if (map.isOccupied(index + 1)) {
                topMask |= 4;
                bottomMask |= 4;
                rightMask |= 2;
            }
        }

        // A placement is rejected when any side reads 5, meaning both corner bits are set but the
        // side itself is not fully blocked. It is also rejected when the top and bottom each have
        // one blocked corner at opposite ends, or when all four sides read 7 (1|2|4, fully
        // enclosed).
        return leftMask != 5 && rightMask != 5 && topMask != 5 && bottomMask != 5
                && (topMask != 1 || bottomMask != 4) && (topMask != 4 || bottomMask != 1)
                && (leftMask != 7 || rightMask != 7 || topMask != 7 || bottomMask != 7);
    }

    /**
     * Offsets are scaled by 100 before the root, so the result carries two extra decimal digits.
     * Centres 3 and 4 apart give 300² + 400² = 250000. The squared sum overflows int beyond 463
     * tiles on one axis, or about 327 tiles on both.
     */
    private int distanceBetween(int fromIndex, int toIndex) {
        Room from = (Room) rooms.get(fromIndex);
        Room to = (Room) rooms.get(toIndex);
        int dx = (to.centerX() - from.centerX()) * 100;
        int dy = (to.centerY() - from.centerY()) * 100;
        return DistanceMath.intSqrt(dx * dx + dy * dy);
    }

    /**
     * The margin is tested on x when hasSecret is set and on y otherwise, the same axis placeExit
     * walks. The far bound is strict.
     */
    private boolean fitsMargin(Room room) {
        if (hasSecret) {
            int left = room.x;
            int margin = settings.margin;
            return left >= margin && left + room.width < areaWidth - margin;
        } else {
            int top = room.y;
            int margin = settings.margin;
            return top >= margin && top + room.height < rows - margin;
        }
    }

    private void applyQuestSpawn(DungeonData.Monster monster, boolean flag, int level, Guild.Quest quest) {
        int itemId = chooseItemId(monster.mob.id, flag, level, quest);
        if (itemId != 0) {
            monster.setItem(itemId);
        }
    }

    /**
     * A tile inside a room answers with that room's open flag alone. Only tiles outside every room
     * (id -1) check their eight neighbours, clamped to the grid.
     */
    private boolean touchesOpenRoom(int x, int y) {
        int index = width * y + x;
        short roomId = tileRoomIds[index];
        if (roomId != -1) {
            return ((Room) rooms.get(roomId)).open;
        }

        int row = y > 0 ? y - 1 : y;
        for (; row < height && row <= y + 1; ++row) {
            int rowStart = width * row;
            int col = x > 0 ? x - 1 : x;

            for (; col < width && col <= x + 1; ++col) {
                if (col != x || row != y) {
                    short neighbourId = tileRoomIds[rowStart + col];
                    if (neighbourId != -1 && ((Room) rooms.get(neighbourId)).open) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Styles each room that has none yet, skipping kind 12. A non-zero template weight is used
     * directly as the style.
     */
    private void assignRoomTypes() {
        for (Room room : (ArrayList<Room>) rooms) {
            int kind = room.kind;
            if (kind == 12 || room.style != 0) {
                continue;
            }

            RoomTemplate template = roomTemplates[kind];
            if (settings2.alternateStyle && !room.open && template.weight == 0) {
                room.style = 14;
                continue;
            }

            // row is the pattern's start row. It stays 0 for the vertical strip, so that strip
            // spans the full room height.
            int row = 0;
            if (kind == 1 && room.isLargeEnough()) {
                room.style = 4;
            } else {
                int defaultStyle = template.weight;
                if (defaultStyle != 0) {
                    room.style = defaultStyle;
                } else {
                    // Out of 130, rolls 0 to 19 give style 4, 20 to 29 style 3 and 30 to 39 style
                    // 5, each subject to its own shape and reserved tests. Rolls 40 to 129, about
                    // 69%, leave the room unstyled.
                    int roll = altRng.nextInt(130);
                    if (roll < 20) {
                        if (!room.reserved && !Util.isAnyOf(room.shape, 10, 11, 12, 13, 4, 5)) {
                            room.style = 4;
                        }
                    } else if (roll < 30) {
                        if (!room.reserved && room.kind != 4
                                && (Util.isEither(room.shape, 0, 5) || !settings2.noExtraShapes && Util.isOneOfThree(room.shape, 4, 7, 6))) {
                            room.style = 3;
                        }
                    } else if (roll < 40 && !room.reserved) {
                        room.style = 5;
                    }
                }
            }

            if (room.style == 0 && !room.reserved && !room.special
                    && Util.isEither(room.shape, 0, 1)
                    && !Util.isEither(room.kind, 4, 8)) {
                int roomWidth = room.width;
                if (roomWidth >= 7) {
                    int roomHeight = room.height;
                    // Only rooms 7 to 10 tiles on both sides, with a floor tile at the centre, get
                    // a floor pattern.
                    if (roomHeight >= 7 && roomWidth < 11 && roomHeight < 11
                            && tiles[(room.y + roomHeight / 2) * width + room.x + roomWidth / 2].isFloor()) {
                        int roll = altRng.nextInt(100);
                        boolean centre;
                        boolean verticalStrip;
                        boolean horizontalStrip;
                        // Out of 100, rolls 0 to 19 give a 3x3 centre block, 20 to 34 a vertical
                        // strip, 35 to 49 a horizontal strip, and 50 to 99 nothing.
                        if (roll < 20) {
                            room.style = 8;
                            centre = true;
                            verticalStrip = false;
                            horizontalStrip = false;
                        } else if (roll < 35) {
                            room.style = 8;
                            centre = false;
                            verticalStrip = true;
                            horizontalStrip = false;
                        } else if (roll < 50) {
                            room.style = 8;
                            centre = false;
                            verticalStrip = false;
                            horizontalStrip = true;
                        } else {
                            centre = false;
                            verticalStrip = false;
                            horizontalStrip = false;
                        }

                        if (room.style == 8) {
                            int startCol;
                            if (centre) {
                                // For width 9, the centre block covers columns 3 to 5 and the
                                // vertical strip column 4.
                                startCol = room.width / 2 - 1;
                            } else if (verticalStrip) {
                                startCol = room.width / 2;
                            } else {
                                startCol = 0;
                            }

                            if (centre) {
                                row = room.height / 2 - 1;
                            } else if (horizontalStrip) {
                                row = room.height / 2;
                            }

                            int endCol = centre ? startCol + 3 : verticalStrip ? startCol + 1 : room.width;
                            int endRow = centre ? row + 3 : horizontalStrip ? row + 1 : room.height;
                            for (; row < endRow; ++row) {
                                for (int col = startCol; col < endCol; ++col) {
                                    int index = (room.y + row) * width + room.x + col;
                                    // Only floor tiles owned by this room take the style, so tiles
                                    // of other rooms inside the bounding box are left alone.
                                    if (tiles[index].isFloor() && tileRoomIds[index] == room.id) {
                                        tiles[index].style = (byte) room.style;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean hasEntityAt(int pos) {
        DungeonData.Marker marker = grid.markerGrid[pos];
        return marker != null && marker.isBlocking();
    }

    /**
     * counts is indexed by blueprint level, carries over between calls and is compared against
     * each limit. Only plain rooms (kind 0, not reserved or special, shape not 13) get a type.
     * Alternate style skips the open-only pass.
     */
    private void assignTypesFromRules(boolean openOnly, int[] counts) {
        if (settings2.alternateStyle && openOnly) {
            return;
        }

        for (Room room : (ArrayList<Room>) rooms) {
            // The && binds first, so the open test applies only when openOnly is set.
            if (openOnly && !room.isOpenFor(true) || room.kind != 0 || room.reserved || room.special || room.shape == 13) {
                continue;
            }

            Blueprint blueprint = (settings2.alternateStyle
                    ? room.open ? ALT_OPEN_BLUEPRINT : ALT_BLUEPRINT
                    : openOnly ? PRIMARY_BLUEPRINT : SECONDARY_BLUEPRINT).pickChild(rng);
            if (blueprint == null || grid.level < blueprint.minCount
                    || counts[blueprint.level] >= blueprint.limit || !blueprint.fitsRoom(room)) {
                continue;
            }

            int level = blueprint.level;
            room.kind = level;
            counts[level]++;

            // a chosen blueprint may be upgraded to its follow-up type by chance
            Blueprint next = blueprint.parent;
            if (next != null && grid.level >= next.minCount && counts[next.level] < next.limit) {
                int roll = rng.nextInt(100);
                Blueprint upgrade = blueprint.parent;
                if (roll < upgrade.weight) {
                    // An upgraded room still counts toward its original level, because that count
                    // is never taken back.
                    int upgradeLevel = upgrade.level;
                    room.kind = upgradeLevel;
                    counts[upgradeLevel]++;
                }
            }
        }
    }

    /**
     * A free corridor tile is type 1, unmarked and holds no marker. No orthogonal neighbour may
     * have a fixture that blocks everything or has the side bit facing this tile: bit 2 for
     * neighbours left and below, bit 1 for right and above. The tile must not be on the grid
     * border.
     */
    private boolean isFreeCorridor(int index) {
        DungeonData.Tile tile = tiles[index];
        if (tile.type == 1 && !tile.isMarked()) {
            DungeonData.Marker[] markers = grid.markerGrid;
            if (markers[index] == null) {
                DungeonData.Marker left = markers[index - 1];
                if (left != null) {
                    DungeonData.Fixture fixture = left.fixture;
                    if (fixture.blocksAll || (fixture.sideFlags & 2) != 0) {
                        return false;
                    }
                }

                DungeonData.Marker right = markers[index + 1];
                if (right != null) {
                    DungeonData.Fixture fixture = right.fixture;
                    if (fixture.blocksAll || (fixture.sideFlags & 1) != 0) {
                        return false;
                    }
                }

                int up = index - width;
                int down = index + width;
                return (markers[up] == null || !markers[up].fixture.blocksAll && (markers[up].fixture.sideFlags & 1) == 0)
                        && (markers[down] == null || !markers[down].fixture.blocksAll && (markers[down].fixture.sideFlags & 2) == 0);
            }
        }

        return false;
    }

    private void addFeatures(Room room) {
        if (settings2.alternateStyle && !room.open) {
            int roomWidth = room.width;
            if (roomWidth >= 9 && room.height >= 9) {
                // Out of 240: 0 to 54 region 19, 55 to 79 region 1, 80 to 99 region 2, 100 to 129
                // region 3, 130 to 169 carving, 170 to 219 a region from 15 to 18. Rolls 220 to
                // 239 split the room only when exactly one side is 11 or more and deadEndCount is
                // under the cap.
                int roll = rng.nextInt(240);
                if (roll < 55) {
                    expandRegion(room, 19);
                } else if (roll < 80) {
                    expandRegion(room, 1);
                } else if (roll < 100) {
                    expandRegion(room, 2);
                } else if (roll < 130) {
                    expandRegion(room, 3);
                } else if (roll < 170) {
                    if (!settings2.noCarving && (!settings.edgeExit || fitsMargin(room))) {
                        int side;
                        Util.Point spot = bossSpot;
                        // near the marked spot the carving side follows the level axis
                        if (settings.edgeExit && spot != null
                                && (hasSecret
                                ? spot.x > room.x - 5 && spot.x < room.x + room.width + 5
                                : spot.y > room.y - 5 && spot.y < room.y + room.height + 5)) {
                            side = hasSecret ? 8 : 9;
                        } else if (roll >= 150) {
                            // Away from the marked spot, rolls 150 to 169 carve side 9 and 130 to
                            // 149 side 8.
                            side = 9;
                        } else {
                            side = 8;
                        }

                        carveRoom(room, side, 2, true);
                    }
                } else if (roll < 220) {
                    expandRegion(room, rng.nextInt(4) + 15);
                } else {
                    int currentWidth = room.width;
                    if ((currentWidth >= 11 && room.height < 11 || room.height >= 11 && currentWidth < 11)
                            && deadEndCount < settings.maxSplitRooms) {
                        expandRegionAt(room, 14, 16);
                    }
                }
            } else if (roomWidth >= 7 && room.height >= 7) {
                int roll = rng.nextInt(100);
                if (roll < 55) {
                    expandRegion(room, 19);
                } else if (roll < 80) {
                    expandRegion(room, 1);
                }

                if (Util.isEither(room.shape, 0, 1)
                        && (room.width >= 11 || room.height >= 11 && deadEndCount < settings.maxSplitRooms)) {
                    expandRegionAt(room, 14, 16);
                }
            }
        } else {
            int roomWidth = room.width;
            if (roomWidth >= 9 && room.height >= 9) {
                // Out of 235, rolls 215 to 234 add nothing.
                int roll = rng.nextInt(235);
                if (roll < 15) {
                    expandRegion(room, 1);
                } else if (roll < 30) {
                    expandRegion(room, 2);
                } else if (roll < 45) {
                    expandRegion(room, 3);
                } else if (roll < 60) {
                    if (!settings2.alternateStyle || room.exposed) {
                        expandRegion(room, 4);
                    }
                } else if (roll < 100) {
                    if (!settings2.noCarving && !settings2.alternateStyle && !room.exposed) {
                        // The carve side follows the roll: 60 to 69 gives 6, 70 to 79 gives 7, 80
                        // to 89 gives 8, 90 to 99 gives 9.
                        carveRoom(room, roll < 70 ? 6 : roll < 80 ? 7 : roll < 90 ? 8 : 9, 2, true);
                    }
                } else if (roll < 115) {
                    if (!settings2.noCarving && !settings2.alternateStyle && !room.exposed) {
                        expandRegionAt(room, 10, 3);
                    }
                } else if (roll < 130) {
                    if (!settings2.noCarving && (!settings2.alternateStyle || room.exposed)) {
                        expandRegionAt(room, 11, 3);
                    }
                } else if (roll < 145) {
                    if (!settings2.noCarving && (!settings2.alternateStyle || room.exposed) && room.width == room.height) {
                        expandRegionAt(room, 12, 3);
                    }
                } else if (roll < 160) {
                    if (room.width == room.height && (!settings2.alternateStyle || room.exposed)) {
                        expandRegion(room, 13);
                    }
                } else if (roll < 180) {
                    int currentWidth = room.width;
                    if (currentWidth >= 11 && room.height < 11 || room.height >= 11 && currentWidth < 11) {
                        expandRegion(room, 14);
                    }
                } else if (roll < 200) {
                    expandRegion(room, rng.nextInt(4) + 15);
                } else if (roll < 215) {
                    expandRegion(room, 5);
                }
            } else if (roomWidth >= 7 && room.height >= 7) {
                if (rng.nextInt(100) < 50) {
                    expandRegion(room, 1);
                }

                if ((room.width >= 11 || room.height >= 11) && rng.nextInt(100) < 50) {
                    expandRegion(room, 14);
                }
            }
        }
    }

    /**
     * onFloor requires a floor tile, otherwise a corridor tile of type 1. The tile must hold no
     * marker, and all eight neighbours must pass isFreeTile. Its last argument is 1 above and
     * right, 2 below and left, and 0 on diagonals.
     */
    private boolean canPlaceExit(int x, int y, boolean onFloor, boolean strict) {
        int index = y * width + x;
        if (onFloor) {
            if (!tiles[index].isFloor()) {
                return false;
            }
        } else if (tiles[index].type != 1) {
            return false;
        }

        if (grid.markerGrid[index] != null) {
            return false;
        }

        return isFreeTile(index - width, strict, 1)
                && isFreeTile(width + index, strict, 2)
                && isFreeTile(index - 1, strict, 2)
                && isFreeTile(index + 1, strict, 1)
                && isFreeTile(index - width - 1, strict, 0)
                && isFreeTile(width + index - 1, strict, 0)
                && isFreeTile(index - width + 1, strict, 0)
                && isFreeTile(index + width + 1, strict, 0);
    }

    /**
     * Walks inward from one level edge to find a corridor tile whose inner neighbour belongs to a
     * closed, unlocked room. On success it marks that tile and records the door marker. After 170
     * misses it throws a fatal GenStuckException.
     */
    private void placeExit() throws GenStuckException {
        DungeonData.RoomData roomData = DungeonData.getRoomData(settings2.dataId);
        int minArea;
        if (roomData.primaryExtras == 0 && roomData.secondaryExtras == 0) {
            minArea = 25;
        } else {
            minArea = 35;
        }

        boolean forward = !flipped;
        int stepX;
        if (forward) {
            stepX = 1;
        } else {
            stepX = -1;
        }

        // When hasSecret is set the walk steps along x, otherwise along y. flipped makes the step
        // -1 and starts from the far edge.
        int stepY;
        if (!hasSecret) {
            stepY = stepX;
            stepX = 0;
        } else {
            stepY = 0;
        }

        int startX;
        int startY;
        if (!forward) {
            if (!hasSecret) {
                startY = rows - 1;
                startX = 0;
            } else {
                startX = areaWidth - 1;
                startY = 0;
            }
        } else {
            startX = 0;
            startY = 0;
        }

        // The checked path covers a third of the extent along the step axis, so areaWidth 60 gives
        // 20.
        int pathLength = (stepX != 0 ? areaWidth : rows) / 3;
        Util.Point point = new Util.Point();

        for (int attempt = 0; attempt < 170; ++attempt) {
            int range;
            if (hasSecret) {
                range = rows;
            } else {
                range = areaWidth;
            }

            // The edge offset lies in [3, range - 4], staying clear of the corners, so range 40
            // gives 3 to 36. range must be above 6.
            int offset = rng.nextInt(range - 6) + 3;
            point.x = startX;
            point.y = startY;
            if (stepX == 0) {
                point.x = offset + startX;
            } else {
                point.y = offset + startY;
            }

            if (isPathClear(point, stepX, stepY, pathLength)) {
                int insideIndex = (point.y + stepY) * width + point.x + stepX;
                if (canPlaceDoor(point.y * width + point.x, insideIndex, stepX)) {
                    Room room = (Room) rooms.get(tileRoomIds[insideIndex]);
                    // later attempts relax the minimum room area
                    if (!room.open && !isLocked(room) && (attempt > 90 || room.width * room.height >= (attempt <= 60 ? minArea : 25))) {
                        bossRoom = room;
                        room.hasExit = true;
                        tiles[point.y * width + point.x].set((byte) 5, (byte) 2);
                        DungeonData.Marker marker = new DungeonData.Marker((DungeonData.Fixture) DungeonData.fixtures.get(52));
                        doorB = marker;
                        Util.Point position = marker.position;
                        // The marker goes on the inner tile, then shifts one tile sideways by the
                        // step sign. Stepping forward along x from (0,10) marks (0,10) and puts
                        // the marker at (1,11).
                        int doorX = position.x = point.x + stepX;
                        int doorY = position.y = point.y + stepY;
                        if (stepX != 0) {
                            position.y = doorY + stepX;
                        } else {
                            position.x = doorX + stepY;
                        }

                        // The marker is rotated only when the walk steps along x.
                        marker.rotated = stepY == 0;
                        return;
                    }
                }
            }
        }

        throw new GenStuckException(true, "no place for exit");
    }

    /**
     * Undirected adjacency with one TreeSet per room index, so neighbours iterate in ascending
     * order.
     */
    private static class AdjacencyGraph {
        public ArrayList adjacency;

        AdjacencyGraph(int size) {
            adjacency = new ArrayList(size);

            for (int i = 0; i < size; ++i) {
                adjacency.add(new TreeSet());
            }
        }

        void clearAll() {
            for (int i = 0; i < adjacency.size(); ++i) {
                ((TreeSet) adjacency.get(i)).clear();
            }
        }

        void connect(int first, int second) {
            ((TreeSet) adjacency.get(first)).add(second);
            ((TreeSet) adjacency.get(second)).add(first);
        }

        /**
         * Both directions are checked, though connect always adds both.
         */
        boolean isConnected(int first, int second) {
            boolean connected;
            if (((TreeSet) adjacency.get(first)).contains(second)) {
                connected = true;
            } else {
                connected = ((TreeSet) adjacency.get(second)).contains(first);
            }

            return connected;
        }

        /**
         * The iterator removal drops one direction of the edge. The reverse entry is then removed
         * from first's set, unless the edge is a self-loop.
         */
        void disconnect(Iterator iterator, int first, int second) {
            iterator.remove();
            if (first != second) {
                ((TreeSet) adjacency.get(first)).remove(second);
            }
        }
    }

    private static class RoomTemplate {
        boolean fixedSize;
        boolean exclusive;
        boolean allowsCorridor;
        boolean done;
        boolean blocked;
        boolean hidden;
        Util.IntArray choices;
        int index;
        int height;
        int weight;

        RoomTemplate(int index, int height, int weight) {
            this.index = index;
            this.height = height;
            this.weight = weight;
        }

        /**
         * Setters return this so a template can be configured in one chain.
         */
        Dungen.RoomTemplate markAllowsCorridor() {
            allowsCorridor = true;
            return this;
        }

        Dungen.RoomTemplate markDone() {
            done = true;
            return this;
        }

        Dungen.RoomTemplate markHidden() {
            hidden = true;
            return this;
        }

        Dungen.RoomTemplate markFixedSize() {
            fixedSize = true;
            return this;
        }

        Dungen.RoomTemplate markExclusive() {
            exclusive = true;
            return this;
        }

        Dungen.RoomTemplate markExit() {
            blocked = true;
            return this;
        }

        Dungen.RoomTemplate setShape(int... shapes) {
            choices = new Util.IntArray(shapes);
            return this;
        }
    }

    /**
     * placeExit throws this with fatal set.
     */
    public static class GenStuckException extends Exception {
        boolean fatal;

        GenStuckException(boolean fatal, String message) {
            super(message);
            this.fatal = fatal;
        }
    }
}
