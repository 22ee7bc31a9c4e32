package unnamed;

import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Builds a dungeon level into a TileMap from a seed: rooms joined by corridors, the hero on the
 * start tile of the first room, the exit in the last one, monsters of the level's kinds and a
 * chest with loot. Everything is drawn from one seeded generator, so the same seed gives the same
 * level. generator/CrosswordGenerator and dungen/Dungen are the other versions' generators, which
 * build their own models.
 */
public class LevelGenerator {
    /** A rectangular room of floor. */
    public static final class Room {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Room(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int centerX() {
            return x + width / 2;
        }

        public int centerY() {
            return y + height / 2;
        }

        /** Overlaps other with a margin of one wall between them. */
        public boolean touches(Room other) {
            return x - 1 <= other.x + other.width && other.x - 1 <= x + width
                    && y - 1 <= other.y + other.height && other.y - 1 <= y + height;
        }
    }

    public final ArrayList rooms = new ArrayList();
    private Logger2 random;
    private TileMap map;

    /** Generates until a level comes out; each failed try goes on with the next seed. */
    public final void generateWithRetry(TileMap map, int seed) {
        for (int attempt = 0; ; attempt++) {
            try {
                generate(map, seed + attempt);
                map.seed = seed;
                return;
            } catch (IllegalStateException e) {
                if (attempt >= 20) {
                    throw e;
                }
            }
        }
    }

    /** Builds one level; throws IllegalStateException when the rooms cannot be placed. */
    public final void generate(TileMap map, int seed) {
        this.map = map;
        this.random = new Logger2(seed);
        this.rooms.clear();
        int level = Math.max(0, Math.min(map.levelId, 26));
        int size = 28 + level;
        map.width = size;
        map.height = size;
        map.tileCount = size * size;
        map.allocateArrays(true, true);
        map.objectList.clear();
        map.critterList.clear();
        for (int i = 0; i < map.tileCount; i++) {
            map.tiles[i] = new Cell2(0);
        }
        int wanted = 5 + level / 4;
        for (int tries = 0; tries < 400 && rooms.size() < wanted; tries++) {
            int w = 4 + random.nextInt(5);
            int h = 4 + random.nextInt(5);
            Room room = new Room(1 + random.nextInt(size - w - 2), 1 + random.nextInt(size - h - 2), w, h);
            boolean free = true;
            for (int i = 0; i < rooms.size() && free; i++) {
                free = !room.touches((Room) rooms.get(i));
            }
            if (free) {
                rooms.add(room);
                carve(room.x, room.y, room.width, room.height);
            }
        }
        if (rooms.size() < 3) {
            throw new IllegalStateException("dungen: too few rooms");
        }
        for (int i = 1; i < rooms.size(); i++) {
            connect((Room) rooms.get(i - 1), (Room) rooms.get(i));
        }
        buildWalls();

        Room first = (Room) rooms.get(0);
        Room last = (Room) rooms.get(rooms.size() - 1);
        Cell2 start = map.tiles[first.centerY() * size + first.centerX()];
        start.flags = 12;
        map.tiles[last.centerY() * size + last.centerX()].overlayIndex = 5;

        if (map.player == null) {
            map.player = new Player(map);
        }
        Player player = map.player;
        player.position.set(first.centerX(), first.centerY());
        map.addCritter(player, true);
        int maxHp = map.group != null ? Math.max(map.group.getHp(), player.maxHealth()) : player.maxHealth();
        player.health.setMax(maxHp);
        player.health.set(maxHp);
        // energy points (the bar the actions spend: BoardController.deductGold / canAfford)
        int ep = map.group != null ? map.group.getEp() : 10;
        player.mana.setMax(ep);
        player.mana.set(ep);
        player.energy.set(ep);

        // the treasure: a chest in the middle room, holding coins
        Room middle = (Room) rooms.get(rooms.size() / 2);
        Util.Point spot = new Util.Point();
        if (freeSpot(middle, spot)) {
            Occupant chest = map.spawnObject(21, spot.x, spot.y, false);
            chest.itemId = BoardState.ITEM_COIN;
            chest.amount = 5 + level * 2;
        }
        // monsters in every room but the first
        for (int i = 1; i < rooms.size(); i++) {
            Room room = (Room) rooms.get(i);
            int count = 1 + random.nextInt(2);
            for (int k = 0; k < count; k++) {
                if (freeSpot(room, spot)) {
                    Breed kind = pickMonster(level);
                    Actor monster = map.spawnCritter(kind.kind, spot.x, spot.y, 2, false, false);
                    monster.health.setMax(kind.stats.hp);
                    monster.health.set(kind.stats.hp);
                }
            }
        }
        map.assignRegions(true);
    }

    /** A free floor cell of the room away from its centre, or false after 20 tries. */
    private boolean freeSpot(Room room, Util.Point out) {
        for (int i = 0; i < 20; i++) {
            int x = room.x + random.nextInt(room.width);
            int y = room.y + random.nextInt(room.height);
            if ((x != room.centerX() || y != room.centerY()) && map.isTileFree(x, y) && (map.tiles[y * map.width + x].flags & 0x3f) == 0) {
                out.set(x, y);
                return true;
            }
        }
        return false;
    }

    /** A monster kind of the level, weighted by rarity; deeper levels reach the stronger kinds. */
    private Breed pickMonster(int level) {
        int maxLevel = 1 + level / 3;
        int total = 0;
        for (int i = 0; i < GameTables.encounters.size(); i++) {
            Breed b = (Breed) GameTables.encounters.get(i);
            if (b.level <= maxLevel) {
                total += b.rarityTier;
            }
        }
        int roll = random.nextInt(Math.max(total, 1));
        for (int i = 0; i < GameTables.encounters.size(); i++) {
            Breed b = (Breed) GameTables.encounters.get(i);
            if (b.level <= maxLevel) {
                if (roll < b.rarityTier) {
                    return b;
                }
                roll -= b.rarityTier;
            }
        }
        return (Breed) GameTables.encounters.get(0);
    }

    private void carve(int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                map.tiles[j * map.width + i].overlayIndex = 1;
            }
        }
    }

    /** An L-shaped corridor between the rooms' centres, turning at a random corner. */
    private void connect(Room a, Room b) {
        int x0 = a.centerX();
        int y0 = a.centerY();
        int x1 = b.centerX();
        int y1 = b.centerY();
        boolean horizontalFirst = random.nextInt(2) == 0;
        int cx = horizontalFirst ? x1 : x0;
        int cy = horizontalFirst ? y0 : y1;
        line(x0, y0, cx, cy);
        line(cx, cy, x1, y1);
    }

    private void line(int x0, int y0, int x1, int y1) {
        int dx = Integer.signum(x1 - x0);
        int dy = Integer.signum(y1 - y0);
        int x = x0;
        int y = y0;
        while (true) {
            Cell2 cell = map.tiles[y * map.width + x];
            if (cell.overlayIndex == 0) {
                cell.overlayIndex = 1;
            }
            if (x == x1 && y == y1) {
                return;
            }
            x += dx;
            y += dy;
        }
    }

    /** Every void cell next to a floor becomes a wall. */
    private void buildWalls() {
        int w = map.width;
        int h = map.height;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Cell2 cell = map.tiles[y * w + x];
                if (cell.overlayIndex != 0) {
                    continue;
                }
                boolean nearFloor = false;
                for (int j = Math.max(y - 1, 0); j <= Math.min(y + 1, h - 1) && !nearFloor; j++) {
                    for (int i = Math.max(x - 1, 0); i <= Math.min(x + 1, w - 1); i++) {
                        int k = map.tiles[j * w + i].overlayIndex;
                        if (k != 0 && k != 2) {
                            nearFloor = true;
                            break;
                        }
                    }
                }
                if (nearFloor) {
                    cell.overlayIndex = 2;
                }
            }
        }
    }
}
