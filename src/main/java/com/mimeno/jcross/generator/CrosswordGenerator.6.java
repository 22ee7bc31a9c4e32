package com.mimeno.jcross.generator;

import app.gfx.Logger;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Util;

import java.util.ArrayList;

public class CrosswordGenerator {

    private static final PlacementRule[] PATTERNS_EXTRA;
    private static final PlacementRule PATTERN_TINY;
    private static final PlacementRule PATTERN_EASY;
    private static final PlacementRule PATTERN_MEDIUM;
    private static final PlacementRule PATTERN_ALT;
    private static final TileSpec[] roomKinds;
    public static final GenParams[] LEVEL_CONFIGS;
    private GenParams config;
    private boolean mirrored;
    public boolean quiet;
    private Room lastRoom;
    private int seed;
    private boolean finished;
    private Graph adjacency;
    private GameData.DungeonInfo options;
    private int areaWidth;
    private int areaHeight;
    private Room entryRoom;
    private Room bossRoom;
    private Room endRoom;
    private int width;
    private int height;
    private int area;
    private short[] roomIds;
    private GameData.Cell[] cells;
    private ArrayList candidates;
    private Util.Point anchor;
    private boolean horizontal;
    private GameData.BoardState board;
    private Util.LcgRandom random;
    private Util.LcgRandom rngAux;
    private int cellCount;
    private ArrayList rooms;
    public int blackCount;
    private int maxRoomCount;
    private GameData.Tile startPiece;
    private GameData.Tile endPiece;

    public static class GenParams {
        public int width;
        public int height;
        public int minBlack;
        public int maxBlack;
        public int difficulty;
        public int minLen;
        public int maxLen;
        public int corridorMax;
        public int maxAttempts;
        public int iterations;
        public int branchLimit;
        public int doorChance;
        public int heroTurns;
        public int crossLimit;
        public int gapCount;
        public int budget;
        boolean bounded;
        int extraStart;
        int extraSize;
        int extraA;
        int extraB;
        int extraC;
        GenParams(int width, int height, int minBlack, int maxBlack, int difficulty, int budget) {
            this.minLen = 3;
            this.maxLen = 11;
            this.corridorMax = 15;
            this.maxAttempts = 99;
            this.iterations = 1000;
            this.branchLimit = 4;
            this.doorChance = 2;
            this.heroTurns = 2;
            this.crossLimit = 3;
            this.width = width;
            this.height = height;
            this.minBlack = minBlack;
            this.maxBlack = maxBlack;
            this.difficulty = difficulty;
            this.budget = budget;
        }

        GenParams setIterations(int k) {
            this.iterations = k;
            return this;
        }

        /**
         * Marks the config bounded, which enables the orientation swap, the gap, the anchor and
         * the extension step in generate. The arguments are stored in order into the fields listed
         * below.
         */
        GenParams configure(int startX, int startY, int extraA, int extraB, int extraC, int doors, int boss, int cross, int gaps) {
            this.extraStart = startX;
            this.extraSize = startY;
            this.extraA = extraA;
            this.bounded = true;
            this.extraB = extraB;
            this.extraC = extraC;
            this.doorChance = doors;
            this.heroTurns = boss;
            this.crossLimit = cross;
            this.gapCount = gaps;
            return this;
        }
    }

    private void generate(GameData.BoardState target, int seedValue) throws Exceptions.DegenException,
            Exceptions.GenStuckException {
        System.currentTimeMillis();
        board = target;
        GameData.DungeonInfo info = options = target.info;
        config = LEVEL_CONFIGS[info.level];
        seed = seedValue;
        // Only the sign is dropped. Integer.MIN_VALUE negates to itself, so that one seed stays
        // negative here and in the log.
        if (seedValue < 0) {
            seed = -seedValue;
        }
        if (!quiet) {
            Logger.log("dng seed: " + seed);
        }
        // The seeding order is fixed: rngAux and board.random take the first two values drawn from
        // random. Adding or moving any draw of random before the layout steps changes every board
        // made from a given seed.
        random.setSeed(seed);
        rngAux.setSeed(random.nextSeed());
        board.random.setSeed(random.nextSeed());
        GenParams params = config;
        width = params.width;
        height = params.height;
        if (params.bounded) {
            // Half of bounded boards swap the configured width and height, so a config describes
            // only one orientation.
            if (random.nextInt(2) == 0) {
                width = config.height;
                height = config.width;
            }
            // horizontal and mirrored are set only for bounded configs. They are read only under
            // config.bounded checks below.
            horizontal = width > height;
            mirrored = random.nextInt(2) == 0;
        }
        board.width = width;
        board.height = height;
        board.area = area = width * height;
        areaWidth = width;
        areaHeight = height;
        if (config.bounded) {
            int gap = config.gapCount;
            // The play area shrinks by gapCount along the longer axis only when both gapCount and
            // heroTurns are positive. The grid itself keeps the full size.
            if (gap > 0 && config.heroTurns > 0) {
                if (horizontal) {
                    areaWidth = width - gap;
                } else {
                    areaHeight = height - gap;
                }
            }
        }
        board.update(true, false);
        cells = board.cells;
        roomIds = board.roomIds;
        // A roomIds value of -1 marks a cell with no room. Later lookups test for -1 before
        // indexing rooms.
        for (int index = 0; index < area; index++) {
            cells[index] = new GameData.Cell();
            roomIds[index] = -1;
        }
        board.objectList.clear();
        board.effectList.clear();
        board.hero = null;
        board.steps = 0;
        board.focus = null;
        rooms.clear();
        adjacency = null;
        endRoom = null;
        bossRoom = null;
        entryRoom = null;
        anchor = null;
        lastRoom = null;
        candidates.clear();
        endPiece = null;
        startPiece = null;
        finished = GameState.Levels.hasFlag(board.levelId);
        prepareLayout();
        splitArea();
        buildGraph();
        placeRooms();
        if (config.bounded) {
            for (int index = 0; index < area; index++) {
                GameData.Cell cell = cells[index];
                // Cells of type 127 become empty again before the wall pass, so that pass can wall
                // around them like any other empty cell.
                if (cell.type == 127) {
                    cell.type = 0;
                }
            }
        }
        // The anchor cell becomes type 3 before the wall pass, so its empty neighbours are walled.
        if (config.bounded && anchor != null) {
            cells[anchor.y * width + anchor.x].set((byte) 3, (byte) 2);
            board.addObject(53, anchor.x, anchor.y, false);
        }
        if (options.forest) {
            prepareForest();
        }
        // Empty cells touching floor, walls or doors become walls
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = width * y + x;
                if (cells[index].type == 0) {
                    neighbors:
                    for (int ny = y > 0 ? y - 1 : y; ny < height && ny <= y + 1; ny++) {
                        for (int nx = x > 0 ? x - 1 : x; nx < width && nx <= x + 1; nx++) {
                            if ((ny != y || nx != x) && Util.isOneOf(cells[width * ny + nx].type, 1, 4, 3)) {
                                // New walls are type 2, which is not one of the trigger types, so
                                // the result does not depend on scan order and walls never spread
                                // beyond one ring.
                                cells[index].setType((byte) 2);
                                break neighbors;
                            }
                        }
                    }
                }
            }
        }
        board.hero = new GameData.Hero(board);
        connectRooms();
        if (config.bounded) {
            buildExtension();
        }
        // entryRoom is built before the end room is chosen and before every other room. The loop
        // below skips it so it is built only once.
        buildRoom(entryRoom);
        if (config.bounded && anchor != null) {
            int dx;
            if (horizontal) {
                // The end room is looked for one step from the anchor along the long axis, with
                // the sign taken from mirrored. If none is found, one is made there.
                dx = mirrored ? -1 : 1;
            } else {
                dx = 0;
            }
            int dy;
            if (horizontal) {
                dy = 0;
            } else {
                dy = mirrored ? -1 : 1;
            }
            if ((endRoom = findRoomAt(anchor.x, anchor.y, dx, dy, 2)) == null) {
                endRoom = makeRoomAt(anchor.x, anchor.y, dx, dy);
            }
        }
        for (Room room : (ArrayList<Room>) rooms) {
            if (room == entryRoom) {
                continue;
            }
            buildRoom(room);
        }
        if (!options.forest) {
            carveCorridors();
            checkCorridors();
        }
        shapeRooms();
        for (Room room : (ArrayList<Room>) rooms) {
            if (room.style == 0) {
                // Style 0 rooms count their whole rectangle. Other styles count only walkable
                // cells still owned by the room. floorCount is added to here and not reset.
                room.floorCount = room.width * room.height;
                continue;
            }
            for (int dy = 0; dy < room.height; dy++) {
                for (int dx = 0; dx < room.width; dx++) {
                    int index = (room.y + dy) * width + room.x + dx;
                    if (cells[index].isWalkable() && roomIds[index] == room.id) {
                        room.floorCount++;
                    }
                }
            }
        }
        int[] counts = new int[roomKinds.length];
        // Both passes share counts, so the second pass sees what the first one chose.
        chooseRoomKinds(true, counts);
        chooseRoomKinds(false, counts);
        applyRoomKinds();
        if (options.forest) {
            forestPass();
        } else {
            corridorPass();
            doorPass();
        }
        if (options.forest) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = width * y + x;
                    GameData.Cell cell = cells[index];
                    byte type = cell.type;
                    if ((type == 2 || type == 3) && !isRoomBorder(x, y)) {
                        GameData.Tile tile = board.objects[index];
                        if (tile != null) {
                            // Only objects of kind 53 or 28 may sit on a forest wall or door cell
                            // off a room border. Any other object aborts with a RuntimeException
                            // rather than a GenStuckException.
                            if (!Util.isEither(tile.kind.id, 53, 28)) {
                                throw new RuntimeException("obj in forest wall/door");
                            }
                        } else if (cell.type == 2) {
                            cell.setType((byte) 7);
                        } else {
                            cell.setType((byte) 8);
                        }
                    }
                }
            }
            for (Room room : (ArrayList<Room>) rooms) {
                if (!room.open && !room.entrance && !room.exit && room.kind != 17 && room.width >= 5 && room.height >= 5) {
                    // Random gaps along each of the four edges
                    int top = room.y;
                    // Each edge starts 0 to 4 cells in and then steps 1 to 5 cells. The gaps are
                    // irregular but stay on the room's edge.
                    for (int x = room.x + rngAux.nextInt(5); x < room.x + room.width; x += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, x, top, false);
                    }
                    int bottom = room.y + room.height - 1;
                    for (int x = room.x + rngAux.nextInt(5); x < room.x + room.width; x += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, x, bottom, false);
                    }
                    for (int y = room.y + rngAux.nextInt(5); y < room.y + room.height; y += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, room.x, y, true);
                    }
                    int right = room.x + room.width - 1;
                    for (int y = room.y + rngAux.nextInt(5); y < room.y + room.height; y += rngAux.nextInt(5) + 1) {
                        placeEdgeGap(room, right, y, true);
                    }
                }
            }
        }
        decoratePass();
        lightPass();
        // The start and end pieces are kept only if their position is valid and reachable.
        // Otherwise they are dropped without notice.
        if (startPiece != null && board.isValid(startPiece.pos)) {
            Util.Point pos = startPiece.pos;
            if (isReachable(pos.x, pos.y, null, false)) {
                board.addTile(startPiece, true);
            }
        }
        if (endPiece != null && board.isValid(endPiece.pos)) {
            Util.Point pos = endPiece.pos;
            if (isReachable(pos.x, pos.y, null, false)) {
                board.addTile(endPiece, true);
            }
        }
        GameData.Hero hero = board.hero;
        Util.Point heroPos = hero.pos;
        // The hero must stand on a type 1 cell here. Anything else rejects this seed as stuck.
        if (cells[heroPos.y * width + heroPos.x].type != 1) {
            throw new Exceptions.GenStuckException(true, "hero wrong pos");
        }
        hero.state = 1;
        board.placeHero(hero, true);
        if (options.forest) {
            for (Room room : (ArrayList<Room>) rooms) {
                // && binds tighter than ||. A room is skipped when it is closed and not kind 17,
                // or sealed, or lastRoom, or already listed, so candidates never gets duplicates.
                if (!room.open && room.kind != 17 || room.sealed || room == lastRoom || candidates.contains(room)) {
                    continue;
                }
                candidates.add(room);
            }
        }
        populateRooms();
        if (!options.forest) {
            populateSide(true);
            populateSide(false);
        }
        placeEnemies();
        placeKeys();
        placeLoot();
        int minSpecial = options.specialMin;
        if (minSpecial > 0) {
            int wanted = random.nextRange(minSpecial, options.specialMax);
            int placed = 0;
            // There are at most 5000 tries, so a crowded board may get fewer special cells than
            // wanted.
            for (int attempt = 0; attempt < 5000; attempt++) {
                // x and y are drawn from 1 to size-2 so the four neighbour reads stay inside the
                // grid. This needs width and height of at least 3.
                int x = random.nextInt(width - 2) + 1;
                int index = (random.nextInt(height - 2) + 1) * width + x;
                GameData.Cell cell = cells[index];
                if (cell.isFloor() && board.objects[index] == null
                        && !Util.isEither(cells[index - 1].type, 3, 8) && !Util.isEither(cells[index + 1].type, 3, 8)
                        && !Util.isEither(cells[index - width].type, 3, 8) && !Util.isEither(cells[index + width].type, 3, 8)
                        && !cells[index - 1].isSpecial() && !cells[index + 1].isSpecial()
                        && !cells[index - width].isSpecial() && !cells[index + width].isSpecial()) {
                    // The neighbour checks keep special cells away from types 3 and 8 and never
                    // orthogonally next to another special cell.
                    cell.flags |= 0x20;
                    if (++placed >= wanted) {
                        break;
                    }
                }
            }
        }
        if (!options.forest) {
            finishDetails();
        }
        if (options.forest) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = width * y + x;
                    GameData.Cell cell = cells[index];
                    if (cell.isFloor()) {
                        if (board.objects[index] == null && cells[index - 1].type != 3 && cells[index + 1].type != 3
                                && cells[index - width].type != 3 && cells[index + width].type != 3
                                && random.nextInt(100) < 18) {
                            cell.set((byte) 9, (byte) 0);
                        }
                    } else if (cell.type == 8 && random.nextInt(100) < 40) {
                        // Around about 40% of type 8 cells, 7 to 15 random spots in the
                        // surrounding 7 by 7 square are tried. Spots on the outer border, outside
                        // rooms or in open rooms are skipped.
                        int count = random.nextRange(7, 15);
                        for (int n = 0; n < count; n++) {
                            int nx = random.nextInt(7) + x - 3;
                            int ny = random.nextInt(7) + y - 3;
                            if ((nx != x || ny != y) && nx >= 1 && ny >= 1 && nx < width - 1 && ny < height - 1) {
                                int near = ny * width + nx;
                                short roomId = roomIds[near];
                                if (roomId != -1 && !((Room) rooms.get(roomId)).open && canGrow(near)) {
                                    cells[near].set((byte) 10, (byte) 0);
                                }
                            }
                        }
                    }
                }
            }
            for (Room room : (ArrayList<Room>) rooms) {
                if (room.kind == 21) {
                    // Attempts cover 70 to 99 percent of the room area; for example, a 6 by 5 room
                    // gets 21 to 29 tries. Repeated spots and failed canGrow checks mean fewer
                    // cells change.
                    int count = room.width * room.height * (rngAux.nextInt(30) + 70) / 100;
                    for (int n = 0; n < count; n++) {
                        int dx = rngAux.nextInt(room.width);
                        int dy = rngAux.nextInt(room.height);
                        int index = (room.y + dy) * width + room.x + dx;
                        if (roomIds[index] == room.id && canGrow(index)) {
                            cells[index].set((byte) 10, (byte) 0);
                        }
                    }
                }
            }
        }
        board.finalizeBoard(true);
        board.seed = seed;
        board.update(false, true);
        board.objectiveCount = board.countObjectives();
        // A board with fewer objectives than branchLimit (4 by default) is rejected as stuck.
        if (board.objectiveCount < config.branchLimit) {
            throw new Exceptions.GenStuckException(true, "not enough objectives");
        }
    }

    /**
     * Reshapes each room's interior by its style. Styles 10, 12 and 13 read cells one step outside
     * the room, so rooms need a margin of at least one cell inside the grid.
     */
    private void shapeRooms() {
        for (Room room : (ArrayList<Room>) rooms) {
            int style = room.style;
            if (style == 10) {
                // Each edge cell whose outside neighbour is not open becomes wall, leaving
                // openings where the room meets open space.
                for (int x = room.x; x < room.x + room.width; x++) {
                    if (!cells[(room.y - 1) * width + x].isOpen()) {
                        cells[room.y * width + x].set((byte) 4, (byte) 1);
                    }
                    if (!cells[(room.y + room.height) * width + x].isOpen()) {
                        cells[(room.y + room.height - 1) * width + x].set((byte) 4, (byte) 1);
                    }
                }
                for (int y = room.y; y < room.y + room.height; y++) {
                    if (!cells[width * y + room.x - 1].isOpen()) {
                        cells[width * y + room.x].set((byte) 4, (byte) 1);
                    }
                    if (!cells[width * y + room.x + room.width].isOpen()) {
                        cells[width * y + room.x + room.width - 1].set((byte) 4, (byte) 1);
                    }
                }
                fillCorner(room.x, room.y, -1, -1);
                fillCorner(room.x + room.width - 1, room.y, 1, -1);
                fillCorner(room.x, room.y + room.height - 1, -1, 1);
                fillCorner(room.x + room.width - 1, room.y + room.height - 1, 1, 1);
                continue;
            }
            // 11 and 3 are the values for style 13 with options.variant. Style 12 gets 1 and 1,
            // and style 13 without variant gets 2 and 0.
            int crossFlags = 11;
            int floor = 0;
            if (style == 11) {
                extendRoom(room, -1, 0);
                extendRoom(room, 0, -1);
                extendRoom(room, 1, 0);
                extendRoom(room, 0, 1);
                continue;
            }
            int wallStyle = 3;
            if (style != 12 && style != 13) {
                if (style == 4) {
                    if (options.forest) {
                        floor = 4;
                    } else if (options.variant) {
                        floor = 3;
                    }
                    // The block is inset by 3 on every side; for example, a 10 by 8 room gets a 4
                    // by 2 block. Rooms of 6 or less in either dimension get none.
                    for (int y = room.y + 3; y < room.y + room.height - 3; y++) {
                        for (int x = room.x + 3; x < room.x + room.width - 3; x++) {
                            cells[width * y + x].set((byte) 4, (byte) floor);
                        }
                    }
                    continue;
                }
                if (style == 5) {
                    int top = room.y + 2;
                    int bottom = room.y + room.height - 3;
                    int left = room.x + 2;
                    int right = room.x + room.width - 3;
                    // The ring is inset by 2. Cells inside it are always filled, non-corner ring
                    // cells with 40% chance, and ring corners never. rngAux is drawn only for ring
                    // cells because the first test short-circuits, so reordering the condition
                    // shifts every later rngAux value.
                    for (int y = top; y <= bottom; y++) {
                        for (int x = left; x <= right; x++) {
                            // Inner cells always, border cells except corners by chance
                            if (y != top && y != bottom && x != left && x != right
                                    || (y != top && y != bottom || x != left && x != right) && rngAux.nextInt(100) < 40) {
                                cells[width * y + x].set((byte) 4, (byte) 2);
                            }
                        }
                    }
                    continue;
                }
                if (style == 14) {
                    if (room.width <= room.height) {
                        // Pillars run along the longer side every 3 cells from offset 2; for
                        // example, height 11 gives offsets 2, 5 and 8. A cross dimension of 9 or
                        // more gets two lines at 2 and size-3, otherwise one line at 3.
                        for (int step = 2; step < room.height - 2; step += 3) {
                            if (room.width >= 9) {
                                cells[(room.y + step) * width + room.x + 2].setType((byte) 6);
                                cells[(room.y + step) * width + room.x + room.width - 3].setType((byte) 6);
                            } else {
                                cells[(room.y + step) * width + room.x + 3].setType((byte) 6);
                            }
                        }
                        continue;
                    }
                    for (int step = 2; step < room.width - 2; step += 3) {
                        if (room.height >= 9) {
                            cells[(room.y + 2) * width + room.x + step].setType((byte) 6);
                            cells[(room.y + room.height - 3) * width + room.x + step].setType((byte) 6);
                        } else {
                            cells[(room.y + 3) * width + room.x + step].setType((byte) 6);
                        }
                    }
                }
                continue;
            }
            int midX = room.width / 2;
            int midY = room.height / 2;
            if (style == 13) {
                if (!options.variant) {
                    crossFlags = 2;
                }
            } else {
                crossFlags = 1;
            }
            if (style == 13) {
                if (!options.variant) {
                    wallStyle = 0;
                }
            } else {
                wallStyle = 1;
            }
            // Styles 12 and 13 wall the middle row and column but leave a 3-cell gap at the
            // centre. For example, width 9 gives midX 4 and walls at offsets 0-2 and 6-8.
            for (int offset = 0; offset < room.width; offset++) {
                if (offset < midX - 1 || offset > midX + 1) {
                    int index = (room.y + midY) * width + room.x + offset;
                    // An arm end that meets open space outside stays passable and only gets
                    // crossFlags.
                    if (offset == 0 && cells[index - 1].isOpen()
                            || offset == room.width - 1 && cells[index + 1].isOpen()) {
                        if (cells[index].isWalkable()) {
                            // flags is replaced by crossFlags, not combined with it.
                            cells[index].flags = (byte) crossFlags;
                        }
                    } else {
                        cells[index].set((byte) 4, (byte) wallStyle);
                    }
                }
            }
            for (int offset = 0; offset < room.height; offset++) {
                if (offset < midY - 1 || offset > midY + 1) {
                    int index = (room.y + offset) * width + room.x + midX;
                    if (offset == 0 && cells[index - width].isOpen()
                            || offset == room.height - 1 && cells[index + width].isOpen()) {
                        if (cells[index].isWalkable()) {
                            cells[index].flags = (byte) crossFlags;
                        }
                    } else {
                        cells[index].set((byte) 4, (byte) wallStyle);
                    }
                }
            }
            int centerX = room.x + room.width / 2;
            int centerY = room.y + room.height / 2;
            // The five-cell plus around the centre is flagged wherever it is walkable.
            for (int delta = -1; delta < 2; delta++) {
                int index = width * centerY + centerX + delta;
                if (cells[index].isWalkable()) {
                    cells[index].flags = (byte) crossFlags;
                }
            }
            for (int delta = -1; delta < 2; delta++) {
                int index = (centerY + delta) * width + centerX;
                if (cells[index].isWalkable()) {
                    cells[index].flags = (byte) crossFlags;
                }
            }
        }
    }

    /**
     * Level precedence is a non-zero forced value, then an enabled dialog's forcedLevel when
     * differentiate is set and the dialog matches this level, then the seed's own level, then the
     * default. Zero means not set at every step.
     */
    private int resolveLevel(int seed, boolean differentiate, int forced, GameState.ChapterEntry dialog) {
        if (forced != 0) {
            return forced;
        }
        if (differentiate && dialog != null && dialog.forcedLevel != 0 && dialog.enabled && dialog.matches(0, board.levelId)) {
            return dialog.forcedLevel;
        }
        int direct = GameData.levelFor(seed);
        if (direct != 0) {
            return direct;
        }
        return GameData.defaultLevel(options, differentiate);
    }
}
