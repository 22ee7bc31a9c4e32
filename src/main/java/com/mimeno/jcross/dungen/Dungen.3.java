package com.mimeno.jcross.dungen;
import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;

import debug.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class Dungen {
    private static final RoomTemplate[] ROOM_TEMPLATES;
    private static final Blueprint FIRST_BLUEPRINT;
    private static final Blueprint SECOND_BLUEPRINT;
    private static final Blueprint THIRD_BLUEPRINT;
    private static final Blueprint FOURTH_BLUEPRINT;
    private static final Blueprint[] BLUEPRINT_GROUP;
    private static final Blueprint[] BLUEPRINT_POOL;
    private AdjacencyGraph graph;
    public int leverCount;
    public int nonoFloorCount;
    public int ladderCount;
    public boolean quiet;
    private ArrayList spawnTypes;
    private int spawnWeightTotal;
    private int spawnQuota;
    private int spawnedCount;
    private DungeonConfig config;
    private Dungeon.Level level;
    private Dungeon.LevelSettings settings;
    private Dungeon.Cell[] cells;
    private int width;
    private int height;
    private int counter;
    private int limit;
    private int margin;
    private short[] cellRoom;
    private int mainRoomCount;
    private Room selectedRoom;
    private Dungeon.MapObject selectedObject;
    private boolean gateRequired;
    private Room nonoEntryRoom;
    private Util.Random2 random;
    private Util.Random2 decorRandom;
    private ArrayList rooms;
    private ArrayList preferredRooms;

    /**
     * The fatal flag separates isolated basements (true) from a missing gate ladder or a missing
     * npc room (false).
     */
    public static class GenStuckException extends Exception {
        boolean fatal;

        GenStuckException(boolean fatal, String message) {
            super(message);
            this.fatal = fatal;
        }
    }

    /**
     * Places at most one nono entry, on the first room whose last door opens into a suitable
     * neighbour. The count is reset before the drops check, so it stays 0 on levels without drops.
     */
    private void placeCenterRoom() {
        this.nonoFloorCount = 0;
        if (this.settings.drops == null) {
            return;
        }
        Util.Point doorPoint = new Util.Point();
        label172:
        for (Room room : (ArrayList<Room>) this.rooms) {
            if (room.hasLastDoor(true)) {
                TreeSet neighbours = (TreeSet) this.graph.neighbours.get(room.index);
                Integer neighbourId;
                Room neighbour;
                Iterator iterator = neighbours.iterator();
                while (true) {
                    int neighbourIndex;
                    do {
                        if (!iterator.hasNext()) {
                            continue label172;
                        }

                        neighbourId = (Integer) iterator.next();
                        neighbourIndex = neighbourId;
                        neighbour = (Room) this.rooms.get(neighbourIndex);
                    } while (neighbour.excluded);

                    // The neighbour must be at least 9x9 to hold the floor. Shape 1 additionally
                    // needs 11 in one dimension.
                    if (!neighbour.special && !neighbour.reserved && neighbour.width >= 9 && neighbour.height >= 9 && (Util.isOneOf(neighbour.shape, 0, 4, 5, 10, 11, 12, 13, 14) || neighbour.shape == 1 && (neighbour.width >= 11 || neighbour.height >= 11)) && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, false, doorPoint, false)) {
                        int doorCell = doorPoint.y * this.width + doorPoint.x;
                        // Every door point handed out here must sit on a type 3 cell. Any other
                        // type aborts generation with a runtime exception.
                        if (this.cells[doorCell].type != 3) {
                            throw new RuntimeException("invalid last door");
                        }

                        Dungeon.MapObject existing = this.level.objects[doorCell];
                        if (existing != null) {
                            this.level.removeObject(existing);
                        }

                        this.level.addObject(35, doorPoint.x, doorPoint.y, false);
                        room.doorUsed = true;
                        room.style = 9;
                        this.nonoEntryRoom = room;
                        ++this.nonoFloorCount;
                        this.level.floorStyle = this.random.nextInt(Dungeon.FLOOR_STYLES.length);
                        // Shapes other than 0 and 1 are reset to 0 before the floor is laid.
                        if (!Util.isEither(neighbour.shape, 0, 1)) {
                            neighbour.shape = 0;
                        }

                        neighbour.content = 12;
                        neighbour.style = 11;
                        // 9x9 floor area centred in the neighbouring room
                        int offsetX = (neighbour.width - 9) / 2;
                        int offsetY = (neighbour.height - 9) / 2;

                        // Integer division puts an odd leftover on the right or bottom. For
                        // example, a width of 12 gives offsetX 1, so the columns run x+1 to x+9.
                        for (int row = neighbour.y + offsetY; row < neighbour.y + offsetY + 9; ++row) {
                            for (int col = neighbour.x + offsetX; col < neighbour.x + offsetX + 9; ++col) {
                                this.cells[this.width * row + col].set((byte) 1, (byte) 12);
                            }
                        }

                        if (!this.quiet) {
                            DebugLog.print("floor nono");
                        }
                        return;
                    }
                }
            }
        }
    }

    private void placeItems() {
        ArrayList types = null;
        int amount;
        int index;
        if (this.settings.mixedLoot) {
            types = new ArrayList();
            amount = 0;
            if (this.settings.drops != null) {
                for (amount = 0; amount < this.settings.drops.length; ++amount) {
                    types.add(21);
                }
            }

            if (this.settings.maxRelics > 0) {
                amount = this.random.nextRange(this.settings.minRelics, this.settings.maxRelics);

                for (index = 0; index < amount; ++index) {
                    types.add(55);
                }
            }

            if (this.settings.maxContainers > 0) {
                amount = this.random.nextRange(this.settings.minContainers, this.settings.maxContainers);

                for (index = 0; index < amount; ++index) {
                    types.add(15);
                }
            }

            if (this.settings.maxChests > 0) {
                amount = this.random.nextRange(this.settings.minChests, this.settings.maxChests);

                for (index = 0; index < amount; ++index) {
                    types.add(21);
                }
            }

            amount = types.size();
        } else {
            amount = this.settings.maxChests > 0 ? this.random.nextRange(this.settings.minChests, this.settings.maxChests) : 0;
        }

        if (amount > 0) {
            ArrayList chests = new ArrayList();
            // Example: 10 rooms give 150 attempts, and lateAttempt is 100. Random picks before
            // attempt 100 accept only dead-end rooms. After that, any room not excluded, without a
            // chest or loot, and with content other than 12 will do.
            int attempts = this.rooms.size() * 15;
            int lateAttempt = attempts * 2 / 3;
            int placed = 0;
            int preferredIndex = 0;
            boolean firstInNonoRoom = false;

            for (int attempt = 0; attempt < attempts; ++attempt) {
                Room room = null;
                // Attempt 0 goes to the nono entry room. The preferred rooms follow, each tried
                // once in list order, and they skip the exclusion checks applied to random picks.
                if (attempt == 0 && this.nonoEntryRoom != null) {
                    room = this.nonoEntryRoom;
                } else if (preferredIndex < this.preferredRooms.size()) {
                    room = (Room) this.preferredRooms.get(preferredIndex++);
                } else {
                    int roomIndex = this.random.nextInt(this.rooms.size());
                    room = (Room) this.rooms.get(roomIndex);
                    if (room.excluded || room.hasChest || room.hasLoot || room.content == 12 || attempt < lateAttempt && !room.isDeadEnd(true)) {
                        continue;
                    }
                }

                int type = 21;
                if (types != null) {
                    // types is indexed by the number placed so far. In mixed mode the drop chests
                    // are therefore tried first, then relics (55), containers (15) and plain
                    // chests (21).
                    type = (Integer) types.get(placed);
                }

                Dungeon.MapObject object = this.placeObject(room, type, 0, false, true, true, null, false, false);
                if (object != null) {
                    if (type == 21) {
                        chests.add(object);
                        room.hasChest = true;
                        if (attempt == 0 && room == this.nonoEntryRoom) {
                            firstInNonoRoom = true;
                        }
                    } else {
                        room.hasLoot = true;
                    }

                    ++placed;
                    // When attempts run out, fewer than amount objects are placed, and later drops
                    // may find no chest left.
                    if (placed >= amount) {
                        break;
                    }
                }
            }

            int dropIndex;
            int chestIndex;
            if (this.settings.drops != null) {
                for (dropIndex = 0; dropIndex < this.settings.drops.length && !chests.isEmpty(); ++dropIndex) {
                    Dungeon.Drop drop = this.settings.drops[dropIndex];
                    // A chance of 100 or more never draws from random. Otherwise nextInt(100) <
                    // chance gives chance percent.
                    if (drop.chance >= 100 || this.random.nextInt(100) < drop.chance) {
                        // the chest in the nono entry room gets the first drop
                        if (firstInNonoRoom) {
                            // The nono room chest can only have been placed at attempt 0, so it is
                            // the first entry of chests.
                            chestIndex = 0;
                            firstInNonoRoom = false;
                        } else {
                            chestIndex = this.random.nextInt(chests.size());
                        }

                        ((Dungeon.MapObject) chests.get(chestIndex)).setContent(drop.itemId);
                        // Each chest receives at most one drop, and the loop stops once no chests
                        // remain.
                        chests.remove(chestIndex);
                    }
                }
            }

            // chests left without a drop lose variant 37
            for (Dungeon.MapObject chest : (ArrayList<Dungeon.MapObject>) chests) {
                if (chest.type.id == 21 && chest.variant == 37) {
                    chest.type = (Dungeon.ObjectType) Dungeon.OBJECT_TYPES.get(37);
                    chest.variant = 0;
                }
            }
        }
    }

    /**
     * Links two rooms with a ladder object and an exit object (40) that share one linkId. When a
     * gate is still owed (gateRequired with no ladder yet), the ladder stays in the source room
     * and type 39 is never used. Basement links always swap. Otherwise a swap happens in 70 of 100
     * draws, and a swap puts the ladder in the target and the exit in the source. Returns false if
     * no exit spot is found or the ladder cannot be placed.
     */
    private boolean linkRooms(Room source, Room target, Util.Point doorPoint, boolean basement) throws GenStuckException {
        boolean gate = this.gateRequired && this.ladderCount == 0;
        boolean swapped = !gate && (basement || this.random.nextInt(100) < 70);
        Room objectRoom = swapped ? target : source;
        Dungeon.Spot spot = this.findDoorSpot(swapped ? source : target);
        if (spot == null) {
            return false;
        } else {
            Dungeon.MapObject ladder = this.placeObject(objectRoom, swapped && this.random.nextInt(100) < 25 ? 39 : 38, 0, false, true, true, null, false, false);
            if (ladder == null) {
                return false;
            } else {
                Dungeon.MapObject exit = this.level.addObject(40, spot.x, spot.y, spot.flipped);
                ladder.flipped = spot.flipped;
                // ladderCount is bumped before either object gets its id, so the first link uses
                // id 1.
                int linkId = this.ladderCount + 1;
                this.ladderCount = linkId;
                exit.linkId = linkId;
                ladder.linkId = this.ladderCount;
                // With a door point, that door cell and, if different, the source's last door cell
                // become type 2 with their objects removed. The source door coordinates are then
                // zeroed.
                if (doorPoint != null) {
                    int doorCell = doorPoint.y * this.width + doorPoint.x;
                    int lastDoorCell = source.doorY * this.width + source.doorX;
                    if (this.cells[doorCell].type != 3) {
                        throw new RuntimeException("invalid last door");
                    }

                    // When the chosen door differs from the last door, the region spanning both,
                    // widened by one cell on each side, is passed to clearRedundantCells.
                    if (lastDoorCell != doorCell) {
                        Util.Point scratch = new Util.Point();
                        this.findDoorPoint(source.doorX, source.doorY, target.index, false, scratch, true);
                        this.clearRedundantCells(Math.min(source.doorX, doorPoint.x) - 1, Math.min(source.doorY, doorPoint.y) - 1, Math.max(source.doorX, doorPoint.x) + 1, Math.max(source.doorY, doorPoint.y) + 1);
                    }

                    this.cells[doorCell].set((byte) 2, (byte) 0);

                    Dungeon.MapObject existing = this.level.objects[doorCell];
                    if (existing != null) {
                        this.level.removeObject(existing);
                    }

                    if (lastDoorCell != doorCell) {
                        this.cells[lastDoorCell].set((byte) 2, (byte) 0);
                        existing = this.level.objects[lastDoorCell];
                        if (existing != null) {
                            this.level.removeObject(existing);
                        }
                    }

                    source.doorY = 0;
                    source.doorX = 0;
                }

                source.ladderSource = true;
                target.ladderTarget = true;
                this.queueRegion(source);
                if (gate) {
                    this.linkGate(source);
                }

                return true;
            }
        }
    }

    /**
     * Runs only from depth 4 with maxLadders above 0. Each room with an unused last door links to
     * at most one neighbour, and neighbours that are already ladder targets are skipped.
     */
    private void placeLadders() throws GenStuckException {
        this.ladderCount = 0;
        if (this.level.depth >= 4 && this.config.maxLadders > 0) {
            Util.Point doorPoint = new Util.Point();
            label155:
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (!room.doorUsed && !room.special && room.shape != 10 && room.hasLastDoor(true)) {
                    TreeSet neighbours = (TreeSet) this.graph.neighbours.get(room.index);
                    Iterator iterator = neighbours.iterator();

                    while (true) {
                        Integer neighbourId;
                        int neighbourIndex;
                        Room neighbour;
                        do {
                            if (!iterator.hasNext()) {
                                continue label155;
                            }

                            neighbourId = (Integer) iterator.next();
                            neighbourIndex = neighbourId;
                            neighbour = (Room) this.rooms.get(neighbourIndex);
                        } while (neighbour.ladderTarget);

                        if (!neighbour.excluded && neighbour.content != 12 && neighbour.shape != 10 && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, false, doorPoint, false) && this.linkRooms(room, neighbour, doorPoint, false)) {
                            break;
                        }
                    }

                    if (this.ladderCount >= this.config.maxLadders) {
                        break;
                    }
                }
            }

            if (!this.quiet && this.ladderCount > 0) {
                DebugLog.print("ladders: " + this.ladderCount);
            }

            // If a gate is owed and no ladder was placed, this throws a non-fatal exception.
            if (this.gateRequired && this.ladderCount == 0) {
                throw new GenStuckException(false, "no ladder for gate (ok expected)");
            }
        }
    }

    /**
     * Rooms from mainRoomCount on are basements. ladderCount is reset here, so it counts only
     * basement links. Every basement counts toward basementCount, but only those flagged
     * ladderSource get up to 40 random tries. Ending with fewer links than basements is fatal.
     */
    private void placeBasements() throws GenStuckException {
        this.ladderCount = 0;
        int basementCount = this.rooms.size() - this.mainRoomCount;
        if (basementCount > 0) {
            ArrayList candidates = new ArrayList();

            int index;
            Room room;
            for (index = 0; index < this.mainRoomCount; ++index) {
                room = (Room) this.rooms.get(index);
                // Candidates are main rooms flagged ladderCandidate or with content 16. A
                // candidate can be drawn again after it becomes a ladder target, but the
                // ladderTarget check rejects it.
                if (room.ladderCandidate || room.content == 16) {
                    candidates.add(room);
                }
            }

            for (index = 0; index < basementCount; ++index) {
                room = (Room) this.rooms.get(this.mainRoomCount + index);
                if (room.ladderSource) {
                    int attempt = 0;

                    while (attempt < 40) {
                        Room target = (Room) candidates.get(this.random.nextInt(candidates.size()));
                        if (!target.ladderTarget && !target.excluded && target.content != 12 && this.linkRooms(room, target, null, true)) {
                            break;
                        }
                        ++attempt;
                    }
                }
            }

            if (this.ladderCount < basementCount) {
                throw new GenStuckException(true, "isolated basements");
            }
        }
    }

    /**
     * Each key needs a carrier and a locked door. Carriers are found in up to 250 random draws.
     * Actors of rank 0 qualify only from draw 150 on. The carrier must be a side-2 actor other
     * than the hero, neither boss nor unique, standing in a room that is not excluded, special,
     * door-used or lockable.
     */
    private void placeKeys() {
        if (this.settings.keyCount > 0) {
            int keysPlaced = 0;

            for (int keyIndex = 0; keyIndex < this.settings.keyCount; ++keyIndex) {
                Dungeon.Actor carrier = null;

                int attempt;
                for (attempt = 0; attempt < 250; ++attempt) {
                    int actorIndex = this.random.nextInt(this.level.actors.size());
                    Dungeon.Actor actor = (Dungeon.Actor) this.level.actors.get(actorIndex);
                    if (actor != this.level.hero && actor.side == 2 && !actor.getKind().boss && !actor.getKind().unique && (attempt >= 150 || actor.info.rank != 0)) {
                        int drop = actor.getDrop();
                        if (drop != 0) {
                            // an actor that already carries a drop qualifies only if that drop may be replaced
                            boolean replaceable = false;
                            for (int allowed : Dungeon.REPLACEABLE_DROPS) {
                                if (drop == allowed) {
                                    replaceable = true;
                                    break;
                                }
                            }
                            if (!replaceable) {
                                continue;
                            }
                        }

                        short roomIndex = this.cellRoom[actor.pos.y * this.width + actor.pos.x];
                        if (roomIndex != -1) {
                            Room room = (Room) this.rooms.get(roomIndex);
                            if (!room.excluded && !room.special && !room.doorUsed && !room.isLockable(true)) {
                                carrier = actor;
                                break;
                            }
                        }
                    }
                }

                if (carrier == null) {
                    // If no carrier is found, all remaining keys are abandoned, not just this one.
                    break;
                }

                // If no lockable room turns up in 200 draws, the carrier keeps its drop and the
                // key is not counted.
                for (attempt = 0; attempt < 200; ++attempt) {
                    int roomIndex = this.random.nextInt(this.rooms.size());
                    Room room = (Room) this.rooms.get(roomIndex);
                    if (!room.doorUsed && room.isLockable(false)) {
                        int doorCell = room.doorY * this.width + room.doorX;
                        if (this.cells[doorCell].type != 3) {
                            throw new RuntimeException("invalid last door");
                        }

                        Dungeon.MapObject existing = this.level.objects[doorCell];
                        if (existing != null) {
                            // A door already holding object 29, 33, 35 or 53 is left alone, so the
                            // same door is never locked twice or has its gate, lever or entry
                            // object replaced.
                            if (Util.isAnyOf(existing.type.id, 29, 33, 35, 53)) {
                                continue;
                            }

                            this.level.removeObject(existing);
                        }

                        this.cells[doorCell].lock = 1;
                        this.level.addObject(29, room.doorX, room.doorY, false);
                        carrier.setDrop(167);
                        ++keysPlaced;
                        break;
                    }
                }
            }

            if (!this.quiet) {
                DebugLog.print("keys: " + keysPlaced + " / " + this.settings.keyCount);
            }
        }

    }

    /**
     * Places at most one lever and gate per level. The gated neighbour needs at least three
     * neighbours. The lever goes in one of those other than this room, which must be a dead end or
     * pass hasFreeNeighbour.
     */
    private void placeLevers() {
        this.leverCount = 0;
        if (this.level.depth >= 4) {
            Util.Point doorPoint = new Util.Point();
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (!room.doorUsed && room.hasLastDoor(true)) {
                    for (Integer neighbourId : (TreeSet<Integer>) this.graph.neighbours.get(room.index)) {
                        int neighbourIndex = neighbourId;
                        Room neighbour = (Room) this.rooms.get(neighbourIndex);
                        if (!neighbour.excluded && neighbour.content != 12 && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, true, doorPoint, false)) {
                            TreeSet others = (TreeSet) this.graph.neighbours.get(neighbourIndex);
                            if (others.size() >= 3) {
                                for (Integer otherId : (TreeSet<Integer>) others) {
                                    int otherIndex = otherId;
                                    if (otherIndex == room.index) {
                                        continue;
                                    }

                                    Room other = (Room) this.rooms.get(otherIndex);
                                    if (!other.excluded && other.content != 12 && (other.isDeadEnd(false) || this.hasFreeNeighbour(other.index, neighbour.index, room.index))) {
                                        Dungeon.MapObject lever = this.placeObject(other, 32, 0, false, true, true, null, false, false);
                                        if (lever != null) {
                                            int doorCell = doorPoint.y * this.width + doorPoint.x;
                                            if (this.cells[doorCell].type != 3) {
                                                throw new RuntimeException("invalid last door");
                                            }

                                            Dungeon.MapObject existing = this.level.objects[doorCell];
                                            if (existing != null) {
                                                this.level.removeObject(existing);
                                            }

                                            Dungeon.MapObject gate = this.level.addObject(33, doorPoint.x, doorPoint.y, false);
                                            room.doorUsed = true;
                                            room.style = 9;
                                            this.queueRegion(room);
                                            ++this.leverCount;
                                            // The first lever and its gate share linkId 1, since
                                            // leverCount was reset to 0 above.
                                            lever.linkId = this.leverCount;
                                            gate.linkId = this.leverCount;
                                            if (!this.quiet) {
                                                DebugLog.print("lever");
                                            }
                                            return;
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

    /**
     * Returns null with the room's actorCount unchanged when no free spot exists. The facing is
     * drawn from decorRandom, not random.
     */
    private Dungeon.Actor placeItemInRoom(Room room, int type) {
        Dungeon.Spot spot = this.findFreeSpot(room, false, 0, true, true, null, false, null, false, false);
        if (spot == null) {
            return null;
        } else {
            boolean flipped = this.decorRandom.nextInt(2) == 0;
            Dungeon.Actor actor = this.level.addActor(type, spot.x, spot.y, flipped, 2);
            ++room.actorCount;
            return actor;
        }
    }

    /**
     * Bosses are placed first, and secret rooms only at depth 17. A quest with three or more spawn
     * referrals reserves one region for the npc group and keeps it out of fillRoom.
     */
    private void populate() throws GenStuckException {
        Guild.Quest quest = Guild.inst.getQuestStartOrEndByDungeonNpc(-1, this.level.depth);
        this.placeBosses(quest);
        if (this.level.depth == 17) {
            this.placeSecretRooms();
        }

        Room npcRoom = null;
        boolean npcQuest = quest != null && quest.isStarted() && quest.endByNpcSpawnReferals != null;
        if (npcQuest && quest.endByNpcSpawnReferals.length >= 3) {
            npcRoom = this.pickRegion();
            if (npcRoom == null) {
                throw new GenStuckException(false, "no good room for npc group");
            }
        }

        this.spawnTypes = new ArrayList();
        this.spawnWeightTotal = 0;
        // Example: 40 rooms at 25 percent give a quota of 10. Integer division gives 7 rooms at 10
        // percent a quota of 0.
        this.spawnQuota = this.settings.actorPercent == 0 ? 0 : this.rooms.size() * this.settings.actorPercent / 100;
        this.spawnedCount = 0;
        Dungeon.ActorType[] types = Dungeon.ACTOR_TYPES;
        int typeCount = types.length;

        int index;
        for (index = 0; index < typeCount; ++index) {
            Dungeon.ActorType type = types[index];
            // Only types with nonzero weight whose tier range includes the level tier, bounds
            // inclusive, can spawn.
            if (type.spawnWeight != 0 && this.level.stats.tier >= type.minTier && this.level.stats.tier <= type.maxTier) {
                this.spawnTypes.add(type);
                this.spawnWeightTotal += type.spawnWeight;
            }
        }

        // With no eligible types, no room is filled, but the quest npc is still placed.
        if (this.spawnWeightTotal > 0) {
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (room != npcRoom) {
                    this.fillRoom(room);
                }
            }
        }

        this.placeQuestNpc(quest, npcQuest, npcRoom);
    }
}
