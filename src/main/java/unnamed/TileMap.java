/*
 * Holds one grid level: a row-major array of Cell2 tiles, a parallel occupancy array of placed
 * objects and critters, per-tile region ids and visibility marks, and lists of every object and
 * critter on the map. The stream constructor and save use one shared layout: a flag word naming
 * the optional sections, then run-length packed tiles, objects, hand slots, prototypes, critters,
 * selection, exit points and a trailing block of references stored as list indices. After loading,
 * regions are flood-filled and the area reachable from the player is marked. Later spawns, moves
 * and removals keep the occupancy array and the two lists in step, while pathfinding, line tests
 * and flood fills share static scratch structures, so they must not run at the same time on
 * different maps.
 */
package unnamed;

import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Extends BaseLevel, which supplies group, seed, tilesetId, player, levelId and initLayers; getMap
 * and getTileMap both hand back this same instance.
 */
public final class TileMap extends BaseLevel {
    /**
     * Grid size in tiles. Every per-tile array here is indexed y * width + x, so width must be set
     * before any index is computed; both sides are read as unsigned shorts, so each can reach
     * 65535.
     */
    public int width;
    public int height;
    public Cell2[] tiles;
    /**
     * Occupant standing on each tile, or null. A multi-tile object fills every tile of its
     * footprint with the same reference, and critters are entered here as well as in critterList.
     */
    public Occupant[] tileObjects;
    /**
     * The order of objectList and critterList is the index space used by readObjectRef and
     * writeObjectRef, so reordering either list changes what saved references point to.
     */
    public final ArrayList objectList = new ArrayList();
    public final ArrayList critterList = new ArrayList();
    /**
     * One slot per companion, at most three; critters loaded with kinds 195 to 197 become the
     * actors of slots 0 to 2.
     */
    public final InventorySlot[] handSlots = new InventorySlot[3];
    /**
     * The critter loaded with kind 199; while it is null, spawnHex is read and written in its
     * place.
     */
    public Actor playerCritter;
    /**
     * The critter loaded with kind 198; removing it also drops floorTile, which turns off the
     * floor section on the next save.
     */
    public Actor mapperCritter;
    public int spawnHex;
    /**
     * Set when a selection section was loaded; isEditable returns its negation.
     */
    public boolean hasSelected;
    public final ArrayList selectedCritters = new ArrayList();
    public final ArrayList containedObjects = new ArrayList();
    /**
     * Three optional exit points, present one by one under flag bits 256, 512 and 1024; entries
     * whose bit was clear stay null.
     */
    public Util.Point[] exitPoints;
    public FamiliarGroup floorTile;
    public BuildingRef[] critterProtos;
    /**
     * Scroll offsets kept in the level field of a Logger2; both are saved as plain ints.
     */
    public final Logger2 scrollX = new Logger2();
    public final Logger2 scrollY = new Logger2();
    /**
     * Per-tile marks: 0 for never seen, -1 for tiles waiting to be re-marked by markReachable, 1
     * for tiles revealed by the field-of-view code, 127 for tiles loaded as marked or flooded as
     * reachable. Save keeps only whether a mark is nonzero.
     */
    public byte[] visitMarks;
    /**
     * Per-tile region entry filled by assignRegions; markReachable and markTileVisible compare
     * these entries to limit their floods.
     */
    public short[] tileRegions;
    /**
     * Static scratch shared by every TileMap: findPath's open heap and node table, the flood-fill
     * stack and a reusable point. Each use clears or overwrites them, so two of these methods must
     * not interleave.
     */
    public static final MenuBuilder pathHeap = new MenuBuilder(new ComparatorByKind(2));
    public static final TreeMap pathNodes = new TreeMap();
    public static final ArrayDeque floodQueue = new ArrayDeque();
    /**
     * Reused by hasClearLine and findPath as the moving position; its contents after either call
     * mean nothing.
     */
    public static final Util.Point scratchPoint = new Util.Point();
    public int exitMapX;
    public int exitMapY;
    public int exitOrientation;
    public Util.Point entryPoint;
    public Ability mapInfo;
    public Item2 scriptData;
    public Actor anchorCritter;
    public Occupant anchorObject;
    public Actor lastCritter;
    public boolean isDirty;
    public int elevation;
    public boolean isLocked;
    public int ambientLight;
    /**
     * elevation minus countActiveObjects; recomputed at the end of loading and whenever a removed
     * object counted as visible.
     */
    public int remainingCapacity;
    /**
     * width * height, set before allocateArrays so every per-tile array has this length.
     */
    public int tileCount;

    /**
     * Reads a map in exactly the order save writes it. version decides the coordinate and id
     * widths and triggers fixes for older files; each optional section is present only when its
     * bit in the leading flag word is set.
     */
    public TileMap(FamiliarGroup familiarGroup, DataInputStream dataInputStream, int version) throws IOException {
        this.group = familiarGroup;
        // Flag word bits: 1 selection, 2 player stored apart from critters, 4 floor tile, 8 exit
        // and anchor block, 16 ambient light, 32 hand slots, 64 prototypes, 128 dirty,
        // 256/512/1024 the three exit points, 4096 locked.
        int flags = dataInputStream.readShort();
        this.isDirty = (flags & 128) != 0;
        this.isLocked = (flags & 4096) != 0;
        this.seed = dataInputStream.readInt();
        this.tilesetId = dataInputStream.readByte();
        this.initLayers();
        this.elevation = dataInputStream.readByte();
        // Two ints are skipped here; save writes zeros into the same slots, and both sides must
        // keep them for the later fields to line up.
        dataInputStream.readInt();
        dataInputStream.readInt();
        // Masking with 0xFFFF reads the sizes as unsigned, so maps wider than 32767 do not turn
        // negative.
        this.width = dataInputStream.readShort() & '\uffff';
        this.height = dataInputStream.readShort() & '\uffff';
        // tileCount has to be known before allocateArrays runs below, since every per-tile array
        // takes this length.
        this.tileCount = this.width * this.height;
        this.scrollX.level = dataInputStream.readInt();
        this.scrollY.level = dataInputStream.readInt();
        // The ambient light byte exists only when bit 16 is set; save writes it only when
        // ambientLight is nonzero.
        if ((flags & 16) != 0) {
            this.ambientLight = dataInputStream.readByte() & 255;
        }

        // When true, exit points below take one unsigned byte per coordinate, and the same flag
        // goes to every readFrom call; it needs version 12 or later and both sides under 256.
        boolean is16BitCoords = version >= 12 && this.width < 256 && this.height < 256;
        // From version 18 on, object and critter kinds are compact ints; older files hold them as
        // unsigned shorts.
        boolean is32BitIds = version >= 18;
        // Allocates tiles, occupancy, regions and marks together, so the decode loop can write all
        // of them.
        this.allocateArrays(true, true);
        int idx = 0;

        // tiles are run-length encoded: a low nibble of 15 announces a repeat count
        while(idx < this.tileCount) {
            // Tile byte layout: bits 0-3 overlay index, bits 4-6 flags (all set means a full flags
            // byte follows), bit 7 the visit mark. Example: 0x3F announces 3 + 2 = 5 copies; a
            // following 0x92 gives overlay 2, flags 1 and a mark, so six tiles receive those
            // values.
            int packed = dataInputStream.readByte() & 255;
            int overlayIdx = packed & 15;
            int repeatCount = 0;
            if (overlayIdx == 15) {
                int packedRepeat = packed >>> 4 & 15;
                repeatCount = packedRepeat + 2;
                packed = dataInputStream.readByte() & 255;
                overlayIdx = packed & 15;
            }

            Cell2 cell = this.tiles[idx] = new Cell2(0);
            cell.overlayIndex = (byte)overlayIdx;
            int flagNibble = packed & 112;
            // 112 means all three flag bits are set, the escape for flag values that do not fit in
            // three bits.
            if (flagNibble == 112) {
                byte extra = dataInputStream.readByte();
                cell.flags = (byte)extra;
            } else {
                cell.flags = (byte)(flagNibble >>> 4);
            }

            if ((packed & 128) != 0) {
                // Any saved mark comes back as 127, the value markReachable uses; markReachable at
                // the end of the constructor then resets and refloods these marks.
                this.visitMarks[idx] = 127;
            }

            // Each copy is a separate Cell2 carrying the same overlay, flags and mark, so a later
            // change to one tile of a run leaves its neighbours alone.
            if (repeatCount > 0) {
                byte visitMark = this.visitMarks[idx];
                ++idx;

                for(int j = 0; j < repeatCount; ++idx) {
                    Cell2 repeat = this.tiles[idx] = new Cell2(0);
                    repeat.overlayIndex = cell.overlayIndex;
                    repeat.flags = cell.flags;
                    this.visitMarks[idx] = visitMark;
                    ++j;
                }
            } else {
                ++idx;
            }
        }

        // Older files: overlay 1 tiles with bit 16 get their low-nibble subtype rewritten.
        // Subtypes 1 and 12 lose bit 16 and gain bit 128; subtype 14 keeps bits 16, 32 and 64 and
        // becomes subtype 0; every other subtype is left as is.
        if (version < 22) {
            for(int i = 0; i < this.tiles.length; ++i) {
                Cell2 cell = this.tiles[i];
                if (cell.overlayIndex == 1 && (cell.flags & 16) != 0) {
                    int sub = cell.flags & 15;
                    if (sub != 1 && sub != 12) {
                        if (sub == 14) {
                            cell.flags = (byte)((cell.flags & 96) | 16);
                        }
                    } else {
                        cell.flags = (byte)((cell.flags & 111) | 128);
                    }
                }
            }
        }

        // Objects: a count, then for each a kind and the object's own data.
        int pcount = dataInputStream.readInt();

        for(int i = 0; i < pcount; ++i) {
            int objKind;
            if (is32BitIds) {
                objKind = CommonUtils.readCompactInt(dataInputStream);
            } else {
                objKind = dataInputStream.readShort() & '\uffff';
            }

            // The kind is looked up in GameTables.skillsByKey and cast to Sprite to build the
            // Occupant.
            Sprite proto = (Sprite)GameTables.skillsByKey.get(objKind);
            Occupant newOccupant = new Occupant(proto);
            newOccupant.readFrom(this, dataInputStream, version, is16BitCoords);
            // Passing false places the object without attachTo, unlike spawnObject, which attaches
            // new objects.
            this.addObject(newOccupant, false);
        }

        // Present when the player was not in critterList at save time; the leading short is the
        // kind save writes, discarded here because a Player is built whatever it holds.
        if ((flags & 2) != 0) {
            dataInputStream.readShort();
            this.player = new Player(this);
            this.player.readFrom(this, dataInputStream, version, is16BitCoords);
        }

        // initMapStats needs group and isDirty, both already set, and updates the shared breed for
        // kind 199 before any critter of that kind is read below.
        this.initMapStats(this);
        // The byte indexes BoardState.instance.cellCounts; setupExitPoint has to follow because it
        // reads floorTile.
        if ((flags & 4) != 0) {
            int floorIdx = dataInputStream.readByte();
            this.floorTile = BoardState.instance.cellCounts[floorIdx];
            this.setupExitPoint();
        }

        if ((flags & 32) != 0) {
            int slotCount = dataInputStream.readByte() & 255;

            for(int k = 0; k < slotCount; ++k) {
                // Per-slot mask: 1 slot present, 2 slot had a companion actor, 16/32/64 the three
                // used flags. A slot with bit 1 clear has no further bytes and stays null.
                int kDataSize = dataInputStream.readByte() & 255;
                if ((kDataSize & 1) != 0) {
                    InventorySlot kData = new InventorySlot();
                    kData.charges = new Stat();
                    kData.uses = new Stat();
                    this.handSlots[k] = kData;
                    if ((kDataSize & 2) != 0) {
                        // Companion k refreshes the breed of kind 195 + k, the kind whose critter
                        // later binds to this same slot.
                        BuildingRef member = (BuildingRef)this.group.companions.get(k);
                        Breed traits = GameTables.findReward(k + 195);
                        applyProtoData(traits, member);
                    }

                    if ((kDataSize & 16) != 0) {
                        kData.firstSkillUsed = true;
                    }

                    if ((kDataSize & 32) != 0) {
                        kData.demoralizeUsed = true;
                    }

                    if ((kDataSize & 64) != 0) {
                        kData.leapUsed = true;
                    }

                    // Item id, charges as an unsigned byte, uses as an int and the slot index, in
                    // the order save writes them; both counters go through setEncoded.
                    kData.itemId = dataInputStream.readShort();
                    int byteValue = dataInputStream.readByte() & 255;
                    kData.charges.setEncoded(byteValue);
                    int intValue = dataInputStream.readInt();
                    kData.uses.setEncoded(intValue);
                    kData.slotIndex = (byte)dataInputStream.readByte();
                }
            }
        }

        // Up to 255 prototypes; assignPrototypeItems reads the array at once, so it runs only
        // after the array is filled.
        if ((flags & 64) != 0) {
            int protoCount = dataInputStream.readByte() & 255;
            this.critterProtos = new BuildingRef[protoCount];

            for(int i = 0; i < protoCount; ++i) {
                this.critterProtos[i] = new BuildingRef(dataInputStream, false, version);
            }

            this.assignPrototypeItems();
        }

        // Critters are read like objects, but a few kinds are routed into special fields after
        // being added.
        int cCount = dataInputStream.readInt();

        for(int i = 0; i < cCount; ++i) {
            int cKind;
            if (is32BitIds) {
                cKind = CommonUtils.readCompactInt(dataInputStream);
            } else {
                cKind = dataInputStream.readShort() & '\uffff';
            }

            Actor newCritter;
            // Kind 180 makes this critter the player, replacing any Player read under flag 2.
            if (cKind == 180) {
                this.player = new Player(this);
                newCritter = this.player;
            } else {
                Breed spawnTraits = (Breed)GameTables.breedById.get(cKind);
                newCritter = new Actor(this, spawnTraits);
            }

            newCritter.readFrom(this, dataInputStream, version, is16BitCoords);
            // Added without attachTo. If the tile is already taken, addCritter only reports it, so
            // the critter's data is consumed but it is not listed.
            this.addCritter(newCritter, false);
            // Files before version 18: kinds 400 to 405 with groupId 0 are given groupId 1001.
            if (version < 18 && cKind >= 400 && cKind <= 405 && newCritter.groupId == 0) {
                newCritter.groupId = 1001;
            }

            // Kind 199 is the player critter, 198 the mapper, 195 to 197 hand slots 0 to 2; for
            // example kind 196 becomes the actor of handSlots[1].
            if (cKind == 199) {
                this.playerCritter = newCritter;
            } else if (cKind == 198) {
                this.mapperCritter = newCritter;
            } else if (cKind >= 195 && cKind < 198) {
                cKind -= 195;
                this.handSlots[cKind].actor = newCritter;
            }
        }

        // spawnHex is stored only when no kind 199 critter was loaded; save follows the same rule,
        // so the two stay aligned.
        if (this.playerCritter == null) {
            this.spawnHex = dataInputStream.readShort();
        }

        // Indices point into critterList as just loaded; any index past its end is dropped.
        if ((flags & 1) != 0) {
            this.hasSelected = true;
            int sc = dataInputStream.readShort() & '\uffff';

            for(int k = 0; k < sc; ++k) {
                int v = dataInputStream.readInt();
                if (v < this.critterList.size()) {
                    this.selectedCritters.add(this.critterList.get(v));
                }
            }
        }

        // 1792 is 256 | 512 | 1024. The array always gets three entries, and only those whose bit
        // is set are read; flags 0x500 read exit points 0 and 2.
        if ((flags & 1792) != 0) {
            this.exitPoints = new Util.Point[3];

            for(int i = 0; i < 3; ++i) {
                if ((flags & 256 << i) != 0) {
                    Util.Point ep = this.exitPoints[i] = new Util.Point();
                    if (is16BitCoords) {
                        ep.x = dataInputStream.readByte() & 255;
                        ep.y = dataInputStream.readByte() & 255;
                    } else {
                        ep.x = dataInputStream.readShort();
                        ep.y = dataInputStream.readShort();
                    }
                }
            }
        }

        // Trailing block: the first and last three ints are placeholders saved as zeros; an id of
        // 0 means no mapInfo or scriptData. References go through readObjectRef, which needs both
        // lists complete, so this block must come last.
        if ((flags & 8) != 0) {
            dataInputStream.readInt();
            this.exitMapX = dataInputStream.readInt();
            this.exitMapY = dataInputStream.readInt();
            this.exitOrientation = dataInputStream.readInt();
            this.entryPoint = new Util.Point();
            this.entryPoint.x = dataInputStream.readInt();
            this.entryPoint.y = dataInputStream.readInt();
            int mapId = dataInputStream.readInt();
            this.mapInfo = mapId == 0 ? null : (Ability)GameTables.skillsById.get(mapId);
            int itemId = dataInputStream.readInt();
            this.scriptData = itemId == 0 ? null : (Item2)BoardState.activeItemsById.get(itemId);
            this.anchorCritter = (Actor)this.readObjectRef(dataInputStream);
            this.anchorObject = this.readObjectRef(dataInputStream);
            int nc = dataInputStream.readInt();

            // Contained references that decode to null are left out of containedObjects.
            for(int i = 0; i < nc; ++i) {
                Occupant o = this.readObjectRef(dataInputStream);
                if (o != null) {
                    this.containedObjects.add(o);
                }
            }

            this.lastCritter = (Actor)this.readObjectRef(dataInputStream);
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
        }

        // A default Player when none was stored, so the reach marking below can read
        // player.position.
        if (this.player == null) {
            this.player = new Player(this);
        }

        // Regions must exist before markReachable, which compares flag-region bits. ignoreInitial
        // true turns every loaded mark into -1 and re-marks as 127 only tiles in the player's flag
        // region; loaded marks elsewhere stay -1.
        this.assignRegions(false);
        this.markReachable(this.player.position.x, this.player.position.y, true, false);
        this.remainingCapacity = this.elevation - this.countActiveObjects();
    }

    /**
     * Rebuilds the shared breed for a companion from its BuildingRef: look and scale from the
     * active template at the member's level, derived stats, stage flag bits, the tier flag and an
     * alternate template index.
     */
    public static void applyProtoData(Breed traits, BuildingRef member) {
        copyProtoStats(traits, member.activeTemplate, member.level, true);
        member.updateDerived(false);
        traits.stats = member.derivedStats;
        traits.flagBits = 0;

        SizeSpec stage;
        for(int i = 0; i < GameTables.stages.length; ++i) {
            stage = GameTables.stages[i];
            // A stage adds its width bit when its height flag is set, the member carries that bit
            // and the level reaches depth. Example: width 4, depth 10, member level 12 with flag 4
            // set gives flagBits 4.
            if (stage.height && (member.flags & stage.width) != 0 && member.level >= stage.depth) {
                traits.flagBits |= stage.width;
            }
        }

        traits.tierFlag = member.getTierFlag(true);
        int fTier = 0;
        // altIndex is 0 without a tier flag; 191 when the member has all three bits of 458752
        // (0x70000); otherwise the template's altIndex, except that a template value of 191 yields
        // 0.
        if (traits.tierFlag != 0) {
            if ((member.flags & 458752) == 458752) {
                fTier = 191;
            } else {
                int templateIndex = member.activeTemplate.altIndex;
                if (templateIndex != 191) {
                    fTier = templateIndex;
                }
            }
        }

        traits.altIndex = fTier;
    }

    /**
     * Copies the sprite, tint and solidity of s into d and sets scale, fade time and opacity from
     * level, so young creatures look smaller.
     */
    public static void copyProtoStats(Breed d, Breed s, int level, boolean includeFade) {
        d.spriteId = s.spriteId;
        float scale = s.baseScale;
        // A template without a base scale falls back to 0.9.
        if (scale == 0.0F) {
            scale = 0.9F;
        }

        d.scale = scale;
        // Level 4 and below uses 0.67 of the scale; levels 5 to 11 blend toward full size; level
        // 12 and up keep full size. Level 8 gives t = (8 - 4) / 8 = 0.5, halfway between 0.67 and
        // 1.0.
        if (level < 12) {
            if (level <= 4) {
                d.scale = scale * 0.67F;
            } else {
                float scaleT = (float)(level - 4) / 8.0F;
                d.scale = CommonUtils.lerp(0.67F, 1.0F, scaleT) * scale;
            }
        }

        // fadeTime is 60 up to level 4, moves from 60 toward 22 across levels 5 to 11 and is 0
        // from level 12; level 8 again sits halfway.
        if (includeFade) {
            d.fadeTime = 0;
            if (level < 12) {
                if (level <= 4) {
                    d.fadeTime = 60;
                } else {
                    float fadeT = (float)(level - 4) / 8.0F;
                    d.fadeTime = (int)CommonUtils.lerp(60.0F, 22.0F, fadeT);
                }
            }
        }

        // Opacity follows the final scale, so a creature drawn at 0.67 size is also drawn fainter.
        d.opacity = s.opacity * d.scale;
        d.tintR = s.tintR;
        d.tintG = s.tintG;
        d.tintB = s.tintB;
        d.solid = s.solid;
    }

    /**
     * True only for an empty tile whose overlay blocks always, or blocks while bit 32 is set; an
     * occupied tile answers false whatever its terrain. No bounds check, so callers pass in-grid
     * coordinates.
     */
    public final boolean isBlocked(int x, int y) {
        int idx = y * this.width + x;
        if (this.tileObjects[idx] == null) {
            Cell2 cell = this.tiles[idx];
            Overlay ent = GameTables.overlays[cell.overlayIndex];
            if (ent.blockedAlways || ent.blockedIfFlag && (cell.flags & 32) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks only at the left and right neighbours, skipping any outside the grid; spawnTileObject
     * stores the result as nextToWall.
     */
    public final boolean isNextToWall(int x, int y) {
        int idx;
        if (x > 0) {
            idx = y * this.width + x - 1;
            if (this.tiles[idx].isSolid()) {
                return true;
            }
        }

        if (x < this.width - 1) {
            idx = IndexUtil.toIndex(y, this.width, x, 1);
            if (this.tiles[idx].isSolid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reference encoding: -1 is null; bit 0x10000000 marks a critter with its index in the low 28
     * bits, for example critter 3 is 268435459; any other value is an objectList index.
     */
    public final Occupant readObjectRef(DataInputStream dataInputStream) throws IOException {
        int v = dataInputStream.readInt();
        if (v == -1) {
            return null;
        } else {
            return (Occupant)((v & 268435456) != 0 ? this.critterList.get(v & 268435455) : (Occupant)this.objectList.get(v));
        }
    }

    /**
     * Moves a single-tile occupant. Multi-tile sprites, a move onto its own tile and any target
     * isTileFree rejects (off grid, occupied or not walkable) return false without changes.
     */
    public final boolean moveObject(int x, int y, Occupant object) {
        Sprite sprite = object.sprite;
        Util.Point pos = object.position;
        if (sprite.hasTile()) {
            return false;
        } else if (pos.x == x && pos.y == y) {
            return false;
        } else if (!this.isTileFree(x, y)) {
            return false;
        } else {
            this.tileObjects[pos.y * this.width + pos.x] = null;
            pos.x = x;
            pos.y = y;
            this.tileObjects[this.width * y + x] = object;
            return true;
        }
    }

    /**
     * Sets the shared breed for kind 199: sprite by isDirty, and stats no lower than the base,
     * with hp and sp raised to 75% of the group's and the second stat to the group's full getMp.
     * Example: base hp 100 and group hp 200 give max(100, 150) = 150.
     */
    public final void initMapStats(TileMap map) {
        Breed traits = GameTables.findReward(199);
        traits.spriteId = map.isDirty ? 5643 : 5632;
        Stats pStats = traits.baseStats;
        int newHp = Math.max(pStats.hp, this.group.getHp() * 75 / 100);
        int newMp = Math.max(pStats.damage, this.group.getMp());
        int newSp = Math.max(pStats.defense, this.group.getSp() * 75 / 100);
        traits.stats = new Stats(newHp, newMp, newSp, pStats.speed, 0);
    }

    /**
     * Copies floorTile's four stats into the shared breed for kind 198, so floorTile must be set
     * before the call.
     */
    public final void setupExitPoint() {
        Breed traits = GameTables.findReward(198);
        traits.stats = new Stats(this.floorTile.getHp(), this.floorTile.getMp(), this.floorTile.getSp(), this.floorTile.getSpeed(), 0);
    }

    /**
     * Gives the first four prototypes, through the shared breeds of kinds 190 to 193, level-1
     * looks, a palette from their rank and possibly a spell picked from the encounter table.
     */
    public final void assignPrototypeItems() {
        ArrayList enemyPool = null;
        int poolWeight = 0;

        for(int i = 0; i < this.critterProtos.length && i < 4; ++i) {
            BuildingRef entry = this.critterProtos[i];
            Breed traits = GameTables.findReward(i + 190);
            copyProtoStats(traits, entry.activeTemplate, 1, false);
            traits.paletteIndex = GameTables.hintCosts[entry.rank];
            traits.spellLevel = 0;
            traits.activeSpell = 0;
            // Spell level is rank capped at 2; rank 0 prototypes keep activeSpell and spellLevel
            // at 0.
            int prevLevel = Math.min(entry.rank, 2);
            if (prevLevel > 0) {
                // The pool is built at most once per call, and only when some prototype needs it,
                // from encounters with nonzero rarity, a zone range containing biome.currentZone
                // and paletteIndex at most 0.
                if (enemyPool == null) {
                    enemyPool = new ArrayList();
                    Iterator iter = GameTables.encounters.iterator();

                    while(iter.hasNext()) {
                        Breed e = (Breed)iter.next();
                        if (e.rarityTier != 0 && biome.currentZone >= e.minLevel && biome.currentZone <= e.maxLevel && e.paletteIndex <= 0) {
                            enemyPool.add(e);
                            poolWeight += e.rarityTier;
                        }
                    }
                }

                // deterministic weighted pick seeded by the prototype id
                int rng = ((entry.id + 919) * 69069 + 1 & 32767) * poolWeight >>> 15;

                // rng comes from ((id + 919) * 69069 + 1) masked to 0..32767, times poolWeight,
                // shifted right 15, so it lands in 0..poolWeight-1; masked 16384 with weight 10
                // gives 5. Subtracting each rarityTier until rng falls below one picks an entry in
                // proportion to its rarity. An empty pool leaves rng 0 and picks nothing.
                for(int j = 0; j < enemyPool.size(); ++j) {
                    Breed e = (Breed)enemyPool.get(j);
                    if (rng < e.rarityTier) {
                        traits.activeSpell = e.kind;
                        break;
                    }

                    rng -= e.rarityTier;
                }

                // The spell level is set only when the pick succeeded.
                if (traits.activeSpell != 0) {
                    traits.spellLevel = prevLevel;
                }
            }
        }

    }

    /**
     * Writes the reference format readObjectRef decodes; an object that is in neither list gets
     * -1, the same as null.
     */
    public final void writeObjectRef(DataOutputStream dataOutputStream, Occupant obj, boolean skipIfMissing) throws IOException {
        int value;
        if (obj == null) {
            value = -1;
        } else if (obj.isActor()) {
            value = this.critterList.indexOf((Actor)obj);
            if (value != -1) {
                value |= 268435456;
            }
        } else {
            value = this.objectList.indexOf(obj);
        }

        // With skipIfMissing true, nothing is written for null or unlisted objects, so the
        // caller's count must leave those out, as save does.
        if (value != -1 || !skipIfMissing) {
            dataOutputStream.writeInt(value);
        }

    }

    /**
     * Creates a critter of the given kind and team and attaches it. With isClone, a decor object
     * of kind 84 on the tile is removed first and the critter gets flag 512, which makes
     * removeObject put the decor back later.
     */
    public final Actor spawnCritter(int kind, int x, int y, int variant, boolean nextToWall, boolean isClone) {
        boolean replacedDecor = false;
        if (isClone) {
            int idx = y * this.width + x;
            Occupant occ = this.tileObjects[idx];
            if (occ != null && occ.sprite.kind == 84) {
                this.removeObject(occ, false);
                replacedDecor = true;
            }
        }

        Breed newTraits = GameTables.findReward(kind);
        Actor newCritter = new Actor(this, newTraits);
        newCritter.position.x = x;
        newCritter.position.y = y;
        newCritter.nextToWall = nextToWall;
        newCritter.team = variant;
        if (replacedDecor) {
            newCritter.setFlag(512);
        }

        // If the tile is still occupied, addCritter only reports it, and the critter is returned
        // without being listed on the map.
        this.addCritter(newCritter, true);
        return newCritter;
    }

    /**
     * Places a decor object of kind 84 whose nextToWall comes from the left and right neighbours;
     * removeObject uses it to restore decor.
     */
    public final Occupant spawnTileObject(int x, int y) {
        Sprite decorProto = (Sprite)GameTables.skillsByKey.get(84);
        Occupant decor = new Occupant(decorProto);
        decor.position.x = x;
        decor.position.y = y;
        decor.nextToWall = this.isNextToWall(x, y);
        this.addObject(decor, true);
        return decor;
    }

    /**
     * Places and attaches an object of any kind with the caller's orientation; addObject reports
     * and stops if the footprint is taken.
     */
    public final Occupant spawnObject(int kind, int x, int y, boolean nextToWall) {
        Sprite proto = (Sprite)GameTables.skillsByKey.get(kind);
        Occupant obj = new Occupant(proto);
        obj.position.x = x;
        obj.position.y = y;
        obj.nextToWall = nextToWall;
        this.addObject(obj, true);
        return obj;
    }

    /**
     * Swaps the positions of two single-tile occupants and rewrites both occupancy entries; both
     * must already stand on the tiles their positions name.
     */
    public final boolean swapObjects(Actor a, Occupant b) {
        if (a.sprite.hasTile()) {
            return false;
        } else if (b.sprite.hasTile()) {
            return false;
        } else {
            Util.Point posA = a.position;
            Util.Point posB = b.position;
            int oldAx = posA.x;
            int oldAy = posA.y;
            posA.x = posB.x;
            posA.y = posB.y;
            posB.x = oldAx;
            posB.y = oldAy;
            this.tileObjects[posA.y * this.width + posA.x] = a;
            this.tileObjects[oldAy * this.width + oldAx] = b;
            return true;
        }
    }

    /**
     * Gated first by GameTables.isWithinRadius; then walks a Bresenham line from origin to target
     * over tile opacity, using the shared scratchPoint as the moving position.
     */
    public final boolean hasClearLine(int fromX, int fromY, Util.Point origin, Util.Point target) {
        if (!GameTables.isWithinRadius(fromX, fromY, origin, target)) {
            return false;
        } else {
            Util.Point cur = scratchPoint;
            cur.x = origin.x;
            cur.y = origin.y;
            int dx = origin.x < target.x ? 1 : -1;
            int dy = cur.y < target.y ? 1 : -1;
            int gradX = Math.abs(target.x - origin.x);
            int gradY = Math.abs(target.y - cur.y);
            // Only for lines neither axis-aligned nor exact diagonals whose first diagonal tile is
            // opaque: if the major-axis neighbour is clear and the minor-axis neighbour opaque,
            // the start moves one tile along the minor axis and direction and gradients are
            // recomputed from there.
            cornerStep:
            if (gradX != 0 && gradY != 0 && gradX != gradY && this.isBlockingTile(cur.x + dx, cur.y + dy)) {
                if (gradX > gradY) {
                    if (this.isBlockingTile(cur.x + dx, cur.y) || !this.isBlockingTile(cur.x, cur.y + dy)) {
                        break cornerStep;
                    }

                    cur.y += dy;
                } else {
                    if (this.isBlockingTile(cur.x, cur.y + dy) || !this.isBlockingTile(cur.x + dx, cur.y)) {
                        break cornerStep;
                    }

                    cur.x += dx;
                }

                dx = cur.x < target.x ? 1 : -1;
                dy = cur.y < target.y ? 1 : -1;
                gradX = Math.abs(target.x - cur.x);
                gradY = Math.abs(target.y - cur.y);
            }

            // err = gradX - gradY drives the steps: e2 above -gradY moves x, e2 below gradX moves
            // y, both moves diagonally. From (0,0) to (3,1): err 2, first e2 = 4 moves x only;
            // then err 1, e2 = 2 moves diagonally.
            int err = gradX - gradY;
            int dir = 0;

            while(true) {
                while(dir > 0 && !this.isBlockingTile(cur.x, cur.y)) {
                    return false;
                }

                // Reaching the target exactly returns true.
                if (cur.x == target.x && cur.y == target.y) {
                    return true;
                }

                int e2 = 2 * err;
                boolean canAdvanceX = e2 > -gradY;
                boolean canAdvanceY = e2 < gradX;
                // A diagonal step looks at the two tiles beside the corner; e2 compared with gradX
                // - gradY decides which side is tested, and corners reaching 0 ends the walk with
                // false.
                if (canAdvanceX && canAdvanceY) {
                    int corners;
                    if (e2 >= gradX - gradY && !this.isBlockingTile(cur.x + dx, cur.y)) {
                        corners = 1;
                    } else {
                        corners = 2;
                    }

                    if (e2 <= gradX - gradY && !this.isBlockingTile(cur.x, cur.y + dy)) {
                        --corners;
                    }

                    if (corners <= 0) {
                        return false;
                    }
                }

                if (canAdvanceX) {
                    cur.x += dx;
                    err -= gradY;
                }

                if (canAdvanceY) {
                    cur.y += dy;
                    err += gradX;
                }

                // dir counts steps taken, so the check at the top of the loop skips the origin
                // itself.
                ++dir;
            }
        }
    }

    @Override
    public final TileMap getMap() {
        return this;
    }

    @Override
    public final boolean isEditable() {
        return !this.hasSelected;
    }

    /**
     * Writes the layout the stream constructor reads, in the same order, in the newest format:
     * compact kind ids and coordinate width by map size alone; a change on either side needs the
     * matching change on the other.
     */
    @Override
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        int flags = 0;
        // The selection bit is set only for a non-empty list, so a map with hasSelected and
        // nothing selected loads back with hasSelected false.
        if (this.hasSelected && !this.selectedCritters.isEmpty()) {
            flags |= 1;
        }

        // A player missing from critterList is written apart under bit 2, so loading can rebuild
        // it.
        if (!this.critterList.contains(this.player)) {
            flags |= 2;
        }

        if (this.floorTile != null) {
            flags |= 4;
        }

        if (!this.group.companions.isEmpty()) {
            flags |= 32;
        }

        if (this.critterProtos != null && this.critterProtos.length > 0) {
            flags |= 64;
        }

        if (this.anchorCritter != null) {
            flags |= 8;
        }

        if (this.ambientLight != 0) {
            flags |= 16;
        }

        if (this.isDirty) {
            flags |= 128;
        }

        int i;
        if (this.exitPoints != null) {
            for(i = 0; i < 3; ++i) {
                if (this.exitPoints[i] != null) {
                    flags |= 256 << i;
                }
            }
        }

        if (this.isLocked) {
            flags |= 4096;
        }

        dataOutputStream.writeShort(flags);
        dataOutputStream.writeInt(this.seed);
        dataOutputStream.writeByte(this.tilesetId);
        dataOutputStream.writeByte(this.elevation);
        // Two zero ints fill the slots the reader skips.
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeShort(this.width);
        dataOutputStream.writeShort(this.height);
        dataOutputStream.writeInt(this.scrollX.level);
        dataOutputStream.writeInt(this.scrollY.level);
        if ((flags & 16) != 0) {
            dataOutputStream.writeByte(this.ambientLight);
        }

        // Chosen by size alone, which matches what the reader decides for version 12 and later.
        boolean is16BitCoords = this.width < 256 && this.height < 256;

        Cell2 cell;
        int mark;
        int repeatCount;
        int packed;
        Cell2 nextCell;
        int nextMark;
        // For each tile, repeatCount counts following tiles with equal overlay, flags and mark
        // presence, up to 17. Five equal tiles give repeatCount 4, a marker 15 | 2 << 4 = 0x2F,
        // one tile byte, and i skips the four copies; two equal tiles are written as two plain
        // bytes.
        for(i = 0; i < this.tileCount; ++i) {
            cell = this.tiles[i];
            // Any nonzero mark (-1, 1 or 127) is saved as bit 128 and reloads as 127.
            mark = this.visitMarks[i] != 0 ? 128 : 0;

            for(repeatCount = 0; i + 1 + repeatCount < this.tileCount && repeatCount < 17; ++repeatCount) {
                nextCell = this.tiles[i + 1 + repeatCount];
                nextMark = this.visitMarks[i + 1 + repeatCount] != 0 ? 1 : 0;
                if (cell.overlayIndex != nextCell.overlayIndex || cell.flags != nextCell.flags || (mark != 0 ? 1 : 0) != nextMark) {
                    break;
                }
            }

            // a run of identical tiles is written once behind a repeat marker
            if (repeatCount >= 2) {
                packed = 15 | repeatCount - 2 << 4;
                dataOutputStream.writeByte(packed);
                i += repeatCount;
            }

            packed = cell.overlayIndex & 15;
            // Flags outside 0..6, negative bytes included, are escaped with 112 and written in
            // full in the following byte.
            boolean excessiveParam = cell.flags < 7 && cell.flags >= 0 ? false : true;
            int flagBits = excessiveParam ? 112 : cell.flags << 4;
            packed |= flagBits;
            packed |= mark;
            dataOutputStream.writeByte(packed);
            if (excessiveParam) {
                dataOutputStream.writeByte(cell.flags);
            }
        }

        // Objects are written as compact kind plus writeTo, the version 18 and later form the
        // reader expects.
        dataOutputStream.writeInt(this.objectList.size());
        Iterator iter = this.objectList.iterator();

        while(iter.hasNext()) {
            Occupant obj = (Occupant)iter.next();
            CommonUtils.writeCompactInt(dataOutputStream, obj.sprite.kind);
            obj.writeTo(dataOutputStream, is16BitCoords);
        }

        if ((flags & 2) != 0) {
            // The short kind here is the one the reader skips before building its Player.
            dataOutputStream.writeShort(this.player.sprite.kind);
            this.player.writeTo(dataOutputStream, is16BitCoords);
        }

        if ((flags & 4) != 0) {
            dataOutputStream.writeByte(this.floorTile.id);
        }

        InventorySlot ks;
        if ((flags & 32) != 0) {
            // At most three slots, one per companion; an empty slot is written as a zero mask with
            // nothing after it.
            i = Math.min(this.group.companions.size(), 3);
            dataOutputStream.writeByte(i);

            for(int idx = 0; idx < i; ++idx) {
                ks = this.handSlots[idx];
                mark = 0;
                if (ks != null) {
                    mark |= 1;
                    if (ks.actor != null) {
                        mark |= 2;
                    }

                    if (ks.firstSkillUsed) {
                        mark |= 16;
                    }

                    if (ks.demoralizeUsed) {
                        mark |= 32;
                    }

                    if (ks.leapUsed) {
                        mark |= 64;
                    }
                }

                dataOutputStream.writeByte(mark);
                if (ks != null) {
                    dataOutputStream.writeShort(ks.itemId);
                    // Charges are clamped at 0 because the reader takes them as an unsigned byte.
                    dataOutputStream.writeByte(Math.max(ks.charges.getDecoded(), 0));
                    dataOutputStream.writeInt(ks.uses.getDecoded());
                    dataOutputStream.writeByte(ks.slotIndex);
                }
            }
        }

        if ((flags & 64) != 0) {
            dataOutputStream.writeByte(this.critterProtos.length);

            for(BuildingRef proto : this.critterProtos) {
                proto.write(dataOutputStream, false);
            }
        }

        dataOutputStream.writeInt(this.critterList.size());
        iter = this.critterList.iterator();

        while(iter.hasNext()) {
            Actor critter = (Actor)iter.next();
            CommonUtils.writeCompactInt(dataOutputStream, critter.sprite.kind);
            critter.writeTo(dataOutputStream, is16BitCoords);
        }

        // Mirrors the reader: spawnHex only when there is no player critter.
        if (this.playerCritter == null) {
            dataOutputStream.writeShort(this.spawnHex);
        }

        // Selected critters are stored as positions in critterList.
        if ((flags & 1) != 0) {
            dataOutputStream.writeShort(this.selectedCritters.size());
            iter = this.selectedCritters.iterator();

            while(iter.hasNext()) {
                Actor c = (Actor)iter.next();
                mark = this.critterList.indexOf(c);
                if (mark != -1) {
                    dataOutputStream.writeInt(mark);
                }
            }
        }

        if (this.exitPoints != null) {
            for(i = 0; i < 3; ++i) {
                Util.Point point = this.exitPoints[i];
                if (point != null) {
                    mark = point.x;
                    if (is16BitCoords) {
                        dataOutputStream.writeByte(mark);
                        dataOutputStream.writeByte(point.y);
                    } else {
                        dataOutputStream.writeShort(mark);
                        dataOutputStream.writeShort(point.y);
                    }
                }
            }
        }

        // The count of contained objects is written before the references themselves, so it is
        // computed in a pass of its own.
        if ((flags & 8) != 0) {
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(this.exitMapX);
            dataOutputStream.writeInt(this.exitMapY);
            dataOutputStream.writeInt(this.exitOrientation);
            dataOutputStream.writeInt(this.entryPoint == null ? 0 : this.entryPoint.x);
            dataOutputStream.writeInt(this.entryPoint == null ? 0 : this.entryPoint.y);
            dataOutputStream.writeInt(this.mapInfo == null ? 0 : this.mapInfo.id);
            dataOutputStream.writeInt(this.scriptData == null ? 0 : this.scriptData.itemId);
            this.writeObjectRef(dataOutputStream, this.anchorCritter, false);
            this.writeObjectRef(dataOutputStream, this.anchorObject, false);
            // This count must equal what writeObjectRef emits with skipIfMissing true; it skips
            // null and unlisted objects, exactly the entries this loop leaves out.
            int containedCount = 0;
            for(int k = 0; k < this.containedObjects.size(); ++k) {
                Occupant counted = (Occupant)this.containedObjects.get(k);
                if (counted != null && !this.isNotInMap(counted)) {
                    ++containedCount;
                }
            }

            dataOutputStream.writeInt(containedCount);
            Iterator containedIter = this.containedObjects.iterator();

            while(containedIter.hasNext()) {
                Occupant o = (Occupant)containedIter.next();
                this.writeObjectRef(dataOutputStream, o, true);
            }

            this.writeObjectRef(dataOutputStream, this.lastCritter, false);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
        }

    }

    /**
     * Checks only the critter's own tile; if taken, the clash is reported and the critter is
     * neither listed nor placed. isProto true attaches it first.
     */
    public final void addCritter(Actor critter, boolean isProto) {
        int idx = this.width * critter.position.y + critter.position.x;
        if (this.tileObjects[idx] != null) {
            ErrorLog.report("addCritter: tile occupied");
        } else {
            if (isProto) {
                critter.attachTo(this);
            }

            this.critterList.add(critter);
            this.tileObjects[idx] = critter;
        }
    }

    /**
     * Rejects actors, which belong in addCritter. The object joins objectList and then takes every
     * tile of its footprint; an occupied tile is reported and placement stops there.
     */
    public final void addObject(Occupant obj, boolean isProto) {
        if (obj.isActor()) {
            ErrorLog.report("addObj: critter");
        } else {
            if (isProto) {
                obj.attachTo(this);
            }

            this.objectList.add(obj);
            int i;
            int idx;
            if (obj.sprite.hasTile()) {
                // The footprint grows upward from position.y and rightward from position.x, and
                // nextToWall swaps the sprite's tileWidth and tileHeight. Example: tileWidth 2,
                // tileHeight 3, not nextToWall covers rows y, y-1, y-2 in columns x and x+1.
                for(i = 0; i < (obj.nextToWall ? obj.sprite.tileWidth : obj.sprite.tileHeight); ++i) {
                    for(int j = 0; j < (obj.nextToWall ? obj.sprite.tileHeight : obj.sprite.tileWidth); ++j) {
                        idx = (obj.position.y - i) * this.width + obj.position.x + j;
                        if (this.tileObjects[idx] != null) {
                            ErrorLog.report("addObj: tile occupied");
                            return;
                        }

                        this.tileObjects[idx] = obj;
                    }
                }
            } else {
                idx = this.width * obj.position.y + obj.position.x;
                if (this.tileObjects[idx] != null) {
                    ErrorLog.report("addObj: tile occupied");
                    return;
                }

                this.tileObjects[idx] = obj;
            }

        }
    }

    /**
     * Sizes follow tileCount, which must be set first; new arrays are zeroed, so regions start
     * unassigned and every mark reads as never seen.
     */
    public final void allocateArrays(boolean allocateTiles, boolean allocVisitMarks) {
        if (allocateTiles) {
            this.tiles = new Cell2[this.tileCount];
            this.tileObjects = new Occupant[this.tileCount];
            this.tileRegions = new short[this.tileCount];
        }

        if (allocVisitMarks) {
            this.visitMarks = new byte[this.tileCount];
        }

    }

    /**
     * Counts objects visible in this map and critters whose sprite is stacked; biome.skipCounting
     * makes the result 0.
     */
    public final int countActiveObjects() {
        if (biome.skipCounting) {
            return 0;
        } else {
            int count = 0;
            Iterator iter = this.objectList.iterator();

            while(iter.hasNext()) {
                Occupant obj = (Occupant)iter.next();
                if (obj.isVisibleIn(this)) {
                    ++count;
                }
            }

            iter = this.critterList.iterator();

            while(iter.hasNext()) {
                Actor critter = (Actor)iter.next();
                if (critter.sprite.stacked) {
                    ++count;
                }
            }

            // One more when the biome has a bonus slot and no lit light source is on the map.
            if (biome.hasBonusSlot && !this.hasLightSource()) {
                ++count;
            }

            return count;
        }
    }

    /**
     * Clears the footprint, unlinks the occupant from lists and special roles, and updates
     * remainingCapacity if it counted as visible.
     */
    public final void removeObject(Occupant obj, boolean spawnDecorOnFail) {
        // Read before anything is cleared; it decides at the end whether remainingCapacity is
        // recomputed.
        boolean wasActive = obj.isVisibleIn(this);

        int j;
        int idx;
        if (obj.sprite.hasTile()) {
            for(j = 0; j < (obj.nextToWall ? obj.sprite.tileWidth : obj.sprite.tileHeight); ++j) {
                for(int k = 0; k < (obj.nextToWall ? obj.sprite.tileHeight : obj.sprite.tileWidth); ++k) {
                    idx = (obj.position.y - j) * this.width + obj.position.x + k;
                    this.tileObjects[idx] = null;
                }
            }
        } else {
            idx = this.width * obj.position.y + obj.position.x;
            this.tileObjects[idx] = null;
        }

        Iterator iter;
        Actor c;
        if (obj.isActor()) {
            Actor r = (Actor)obj;
            // Removing the player critter also clears isDirty; removing the mapper drops
            // floorTile; a hand owner is unlinked from the first slot that points at it.
            if (this.playerCritter == r) {
                this.playerCritter = null;
                if (this.isDirty) {
                    this.isDirty = false;
                }
            } else if (this.mapperCritter == r) {
                this.mapperCritter = null;
                this.floorTile = null;
            } else if (r.isHandOwner()) {
                for(j = 0; j < this.handSlots.length; ++j) {
                    InventorySlot ks = this.handSlots[j];
                    if (ks != null && ks.actor == r) {
                        ks.actor = null;
                        break;
                    }
                }
            }

            this.selectedCritters.remove(r);
            this.critterList.remove(r);
            // Critters owned by the removed one lose their owner, so no reference to it stays
            // behind.
            iter = this.critterList.iterator();

            while(iter.hasNext()) {
                c = (Actor)iter.next();
                if (c.owner == r) {
                    c.owner = null;
                }
            }

            // A critter spawned over decor (flag 512) leaves a fresh kind 84 decor on its tile
            // when spawnDecorOnFail is true.
            if (spawnDecorOnFail && r.hasFlag(512)) {
                this.spawnTileObject(r.position.x, r.position.y);
            }
        } else {
            this.objectList.remove(obj);
        }

        if (wasActive) {
            this.remainingCapacity = this.elevation - this.countActiveObjects();
        }

    }

    /**
     * Flood fill from one tile over matching overlays, using the shared floodQueue as a stack, so
     * the order is depth-first. Coordinates are packed as column | row << 16; a tile pushed twice
     * is ignored on its second pop because it no longer qualifies.
     */
    public final void floodFillRegion(int columnIndex, int rowIndex, short regionId, boolean flagMode) {
        ArrayDeque deque = floodQueue;
        deque.clear();
        int coord = columnIndex | rowIndex << 16;

        while(true) {
            int currentColumnIndex = coord & '\uffff';
            int currentRowIndex = coord >>> 16;
            int idx = currentRowIndex * this.width + currentColumnIndex;
            boolean markAsVisited = false;
            short targetRegion;
            if (flagMode) {
                // Flag mode only touches tiles with no flag bits yet, ORing the id in and keeping
                // the walk bits; walk mode needs the whole entry zero.
                if ((this.tileRegions[idx] & -1024) == 0 && GameTables.overlays[this.tiles[idx].overlayIndex].canFlagRegion) {
                    targetRegion = this.tileRegions[idx];
                    targetRegion = (short)(targetRegion | regionId);
                    this.tileRegions[idx] = targetRegion;
                    markAsVisited = true;
                }
            } else {
                if (this.tileRegions[idx] == 0 && GameTables.overlays[this.tiles[idx].overlayIndex].canRegion) {
                    this.tileRegions[idx] = regionId;
                    markAsVisited = true;
                }
            }

            if (markAsVisited) {
                if (currentColumnIndex > 0) {
                    deque.push(currentRowIndex << 16 | currentColumnIndex - 1);
                }

                if (currentColumnIndex < this.width - 1) {
                    deque.push(currentRowIndex << 16 | currentColumnIndex + 1);
                }

                if (currentRowIndex > 0) {
                    deque.push(currentRowIndex - 1 << 16 | currentColumnIndex);
                }

                if (currentRowIndex < this.height - 1) {
                    deque.push(currentRowIndex + 1 << 16 | currentColumnIndex);
                }
            }

            if (deque.isEmpty()) {
                return;
            }

            coord = (Integer)deque.pop();
        }
    }

    // the low 10 bits of a region entry hold the walk region id, the upper bits the flag region id
    public final void assignRegions(boolean flagsOnly) {
        // flagsOnly true zeroes every entry, walk bits included, so both passes rebuild the map;
        // with false it relies on the entries already being zero, as after allocateArrays.
        int i;
        if (flagsOnly) {
            for(i = 0; i < this.tileCount; ++i) {
                this.tileRegions[i] = 0;
            }
        }

        // Ids count from 1 in scan order, top row first; the first unconnected walkable area gets
        // 1, the next 2. The flag pass restarts at 1 and shifts ids left by 10, so flag id 3 is
        // stored as 3072.
        short regionId = 1;

        int x;
        int idx;
        for(i = 0; i < this.height; ++i) {
            for(x = 0; x < this.width; ++x) {
                idx = i * this.width + x;
                if (this.tileRegions[idx] == 0 && GameTables.overlays[this.tiles[idx].overlayIndex].canRegion) {
                    this.floodFillRegion(x, i, regionId, false);
                    ++regionId;
                }
            }
        }

        regionId = 1;

        for(i = 0; i < this.height; ++i) {
            for(x = 0; x < this.width; ++x) {
                idx = i * this.width + x;
                if ((this.tileRegions[idx] & -1024) == 0 && GameTables.overlays[this.tiles[idx].overlayIndex].canFlagRegion) {
                    this.floodFillRegion(x, i, (short)(regionId << 10), true);
                    ++regionId;
                }
            }
        }

    }

    /**
     * Floods the start tile's flag region, turning marks of -1 into 127, or into 1 when
     * excludeTile is true. Returns false for a tile with no flag region, otherwise whether
     * anything changed; with ignoreInitial it returns true even if nothing floods.
     */
    public final boolean markReachable(int columnIndex, int rowIndex, boolean ignoreInitial, boolean excludeTile) {
        int markValue = excludeTile ? 1 : 127;
        int startRegion = this.tileRegions[this.width * rowIndex + columnIndex] & -1024;
        if (startRegion == 0) {
            return false;
        } else {
            boolean changed = false;
            // Every nonzero mark becomes -1 first; only -1 tiles can be flooded, so never-seen
            // tiles (0) stay unseen.
            if (ignoreInitial) {
                changed = true;

                for(int i = 0; i < this.height; ++i) {
                    for(int j = 0; j < this.width; ++j) {
                        int idx = this.width * i + j;
                        if (this.visitMarks[idx] != 0) {
                            this.visitMarks[idx] = -1;
                        }
                    }
                }
            }

            final ArrayDeque deque = floodQueue;
            deque.clear();
            int coord = columnIndex | rowIndex << 16;

            while(true) {
                int currentColumnIndex = coord & '\uffff';
                int currentRowIndex = coord >>> 16;
                int idx = this.width * currentRowIndex + currentColumnIndex;
                if (this.visitMarks[idx] == -1 && (this.tileRegions[idx] & -1024) == startRegion) {
                    markValue = this.visitMarks[idx] = (byte)markValue;
                    changed = true;
                    Cell2 tile = this.tiles[idx];

                    // Overlays 3, 8 and 9 stop the spread unless bit 32 is set; such a tile is
                    // marked itself but marks no neighbours and queues nothing.
                    if (!CommonUtils.equalsAny(tile.overlayIndex, 3, 8, 9) || (tile.flags & 32) != 0) {
                        for(int nc = currentRowIndex > 0 ? currentRowIndex - 1 : currentRowIndex; nc < this.height && nc <= currentRowIndex + 1; ++nc) {
                            for(int nr = currentColumnIndex > 0 ? currentColumnIndex - 1 : currentColumnIndex; nr < this.width && nr <= currentColumnIndex + 1; ++nr) {
                                if (nr != currentColumnIndex || nc != currentRowIndex) {
                                    int neighborIdx = nc * this.width + nr;
                                    // Neighbours outside any flag region that were already seen
                                    // take the same mark, so walls around a region show with it.
                                    if ((this.tileRegions[neighborIdx] & -1024) == 0 && this.visitMarks[neighborIdx] != 0) {
                                        this.visitMarks[neighborIdx] = (byte)markValue;
                                    }
                                }
                            }
                        }

                        if (currentColumnIndex > 0) {
                            deque.push(currentRowIndex << 16 | currentColumnIndex - 1);
                        }

                        if (currentColumnIndex < this.width - 1) {
                            deque.push(currentRowIndex << 16 | currentColumnIndex + 1);
                        }

                        if (currentRowIndex > 0) {
                            deque.push(currentRowIndex - 1 << 16 | currentColumnIndex);
                        }

                        if (currentRowIndex < this.height - 1) {
                            deque.push(currentRowIndex + 1 << 16 | currentColumnIndex);
                        }
                    }
                }

                if (deque.isEmpty()) {
                    return changed;
                }

                coord = (Integer)deque.pop();
            }
        }
    }

    /**
     * Reveals from the player's tile and reports whether any mark changed; when moveContext is
     * given, found tells whether a newly revealed tile holds an actor that GameTables.isOneAndTwo
     * pairs with moveContext.kind.
     */
    public final boolean updateFieldOfView(MoveContext moveContext) {
        if (moveContext != null) {
            moveContext.found = false;
        }

        int px = this.player.position.x;
        int py = this.player.position.y;
        boolean changed = this.markTileVisible(px, py, moveContext);
        // On overlay 3, 8 or 9 the player also reveals the four neighbours, and in the 3 by 3 ring
        // any unmarked tile without a walk region, or a closed overlay 9, is marked 1.
        if (CommonUtils.equalsAny(this.tiles[this.width * py + px].overlayIndex, 3, 8, 9)) {
            changed |= this.markTileVisible(px - 1, py, moveContext);
            changed |= this.markTileVisible(px + 1, py, moveContext);
            changed |= this.markTileVisible(px, py - 1, moveContext);
            changed |= this.markTileVisible(px, py + 1, moveContext);

            for(int y = py > 0 ? py - 1 : py; y < this.height && y <= py + 1; ++y) {
                for(int x = px > 0 ? px - 1 : px; x < this.width && x <= px + 1; ++x) {
                    int idx = y * this.width + x;
                    if (this.visitMarks[idx] <= 0 && ((this.tileRegions[idx] & 1023) == 0 || this.tiles[idx].overlayIndex == 9 && (this.tiles[idx].flags & 32) == 0)) {
                        changed = true;
                        this.visitMarks[idx] = 1;
                        if (moveContext != null && !moveContext.found) {
                            Occupant o = this.tileObjects[idx];
                            if (o instanceof Actor) {
                                Actor a = (Actor)o;
                                if (GameTables.isOneAndTwo(moveContext.kind, a.team)) {
                                    moveContext.found = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Reveals the walk area containing a tile. Out of grid or already marked returns false; a tile
     * without walk region returns false; a -1 tile is handed to markReachable instead.
     */
    public final boolean markTileVisible(int columnIndex, int rowIndex, MoveContext moveContext) {
        if (columnIndex >= 0 && columnIndex < this.width && rowIndex >= 0 && rowIndex < this.height) {
            int idx = rowIndex * this.width + columnIndex;
            if (this.visitMarks[idx] > 0) {
                return false;
            } else if (this.visitMarks[idx] == -1) {
                // Pending tiles are re-marked through markReachable with value 1, the
                // field-of-view mark.
                return this.markReachable(columnIndex, rowIndex, false, true);
            } else {
                boolean changed = false;
                short regionId = this.tileRegions[idx];
                if ((regionId & 1023) != 0) {
                    final ArrayDeque deque = floodQueue;
                    deque.clear();
                    int coord = columnIndex | rowIndex << 16;

                    while(true) {
                        int currentColumnIndex = coord & '\uffff';
                        int currentRowIndex = coord >>> 16;
                        idx = this.width * currentRowIndex + currentColumnIndex;
                        // The whole entry must match, so the flood stays inside the same walk
                        // region and the same flag region.
                        if (this.tileRegions[idx] == regionId && this.visitMarks[idx] <= 0) {
                            Cell2 tile = this.tiles[idx];
                            // A closed overlay 9 (bit 32 clear) is not expanded; it can still be
                            // marked as a neighbour of an open tile.
                            if (tile.overlayIndex != 9 || (tile.flags & 32) != 0) {
                                for(int nr = currentRowIndex > 0 ? currentRowIndex - 1 : currentRowIndex; nr < this.height && nr <= currentRowIndex + 1; ++nr) {
                                    for(int nc = currentColumnIndex > 0 ? currentColumnIndex - 1 : currentColumnIndex; nc < this.width && nc <= currentColumnIndex + 1; ++nc) {
                                        int neighborIdx = nr * this.width + nc;
                                        // Marks the tile itself plus any unmarked neighbour
                                        // without a walk region or that is a closed overlay 9; for
                                        // example the walls and closed doors around a lit room
                                        // become visible with its floor.
                                        if (this.visitMarks[neighborIdx] <= 0 && (nr == currentRowIndex && nc == currentColumnIndex || (this.tileRegions[neighborIdx] & 1023) == 0 || this.tiles[neighborIdx].overlayIndex == 9 && (this.tiles[neighborIdx].flags & 32) == 0)) {
                                            this.visitMarks[neighborIdx] = 1;
                                            if (moveContext != null && !moveContext.found) {
                                                Occupant other = this.tileObjects[neighborIdx];
                                                if (other instanceof Actor) {
                                                    Actor a = (Actor)other;
                                                    if (GameTables.isOneAndTwo(moveContext.kind, a.team)) {
                                                        moveContext.found = true;
                                                    }
                                                }
                                            }

                                            changed = true;
                                        }
                                    }
                                }

                                if (currentColumnIndex > 0) {
                                    deque.push(currentRowIndex << 16 | currentColumnIndex - 1);
                                }

                                if (currentColumnIndex < this.width - 1) {
                                    deque.push(currentRowIndex << 16 | currentColumnIndex + 1);
                                }

                                if (currentRowIndex > 0) {
                                    deque.push(currentRowIndex - 1 << 16 | currentColumnIndex);
                                }

                                if (currentRowIndex < this.height - 1) {
                                    deque.push(currentRowIndex + 1 << 16 | currentColumnIndex);
                                }
                            }
                        }

                        if (deque.isEmpty()) {
                            return changed;
                        }

                        coord = (Integer)deque.pop();
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the first critter in list order whose team is 0 and whose groupId equals the
     * argument, or null.
     */
    public final Actor findCritterById(int alliance) {
        Iterator iter = this.critterList.iterator();

        Actor c;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            c = (Actor)iter.next();
        } while(c.team != 0 || c.groupId != alliance);

        return c;
    }

    /**
     * Finds the partner of a linked object: kinds 88 and 126 find another object in the same group
     * (88 preferred, itself excluded); kind 40 finds the first 38 or 39 in its group; 38 or 39
     * find kind 40. Other kinds return null.
     */
    public final Occupant findLinkedObject(Occupant object) {
        int kind = object.sprite.kind;
        if (kind != 88 && kind != 126) {
            Iterator iter;
            Occupant obj;
            if (kind == 40) {
                kind = object.groupId;
                iter = this.objectList.iterator();

                while(iter.hasNext()) {
                    obj = (Occupant)iter.next();
                    if (CommonUtils.equalsAny(obj.sprite.kind, 38, 39) && obj.groupId == kind) {
                        return obj;
                    }
                }
            } else if (CommonUtils.equalsAny(kind, 38, 39)) {
                return this.findObjectByType(40, object.groupId);
            }

            return null;
        } else {
            Occupant result = this.findOtherObject(88, object.groupId, object);
            return result == null ? this.findOtherObject(126, object.groupId, object) : result;
        }
    }

    /**
     * First object in list order with both the kind and the groupId, or null.
     */
    public final Occupant findObjectByType(int kind, int groupId) {
        Iterator iter = this.objectList.iterator();

        Occupant obj;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            obj = (Occupant)iter.next();
        } while(obj.sprite.kind != kind || obj.groupId != groupId);

        return obj;
    }

    /**
     * Like findObjectByType but skips start, so an object never finds itself.
     */
    public final Occupant findOtherObject(int kind, int groupId, Occupant start) {
        Iterator iter = this.objectList.iterator();

        Occupant obj;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            obj = (Occupant)iter.next();
        } while(obj == start || obj.sprite.kind != kind || obj.groupId != groupId);

        return obj;
    }

    /**
     * Cheapest four-way path cost from fromPosition to toPosition, or 0 when the two are equal,
     * the target is off grid or no path fits the step limits. moveList, when given, receives
     * direction indices.
     */
    public final int findPath(Util.Point fromPosition, Util.Point toPosition, ArrayList moveList, int startX, int startY, int weightModel, boolean bypassTerrain, int flagMask) {
        if (moveList != null) {
            moveList.clear();
        }

        if (fromPosition.x == toPosition.x && fromPosition.y == toPosition.y) {
            return 0;
        } else if (toPosition.x >= 0 && toPosition.y >= 0 && toPosition.x < this.width && toPosition.y < this.height) {
            int dificulty = 0;
            int moveDir = -1;
            boolean interceptor = false;
            Occupant tgt = this.tileObjects[toPosition.y * this.width + toPosition.x];
            if (tgt != null && CommonUtils.equalsAny(tgt.sprite.kind, 40, 126)) {
                interceptor = true;
            }

            // Direction indices: 0 for x - 1, 1 for x + 1, 2 for y - 1, 3 for y + 1, the same
            // values the search stores in node depth.
            dificulty = toPosition.x - fromPosition.x;
            int deltaY = toPosition.y - fromPosition.y;
            if (deltaY == 0) {
                if (dificulty == -1) {
                    moveDir = 0;
                } else if (dificulty == 1) {
                    moveDir = 1;
                }
            } else if (dificulty == 0) {
                if (deltaY == -1) {
                    moveDir = 2;
                } else if (deltaY == 1) {
                    moveDir = 3;
                }
            }

            // An adjacent target is one move and returns 1, not the 100-per-step scale. An
            // interceptor target (kind 40 or 126) is only entered this way from its approach side:
            // x - 1 when nextToWall, y + 1 otherwise.
            if (moveDir != -1 && (!interceptor || (tgt.nextToWall ? dificulty == 1 && deltaY == 0 : dificulty == 0 && deltaY == -1))) {
                if (moveList != null) {
                    moveList.add(moveDir);
                }

                return 1;
            } else {
                // For an interceptor the search aims at its approach tile; the final step into it
                // is added afterwards with 100 more cost.
                if (interceptor) {
                    toPosition = new Util.Point(toPosition);
                    if (tgt.nextToWall) {
                        --toPosition.x;
                    } else {
                        ++toPosition.y;
                    }
                }

                // startX, 1000 when not positive, is the most steps a result may have; startY, at
                // least startX plus 7, is the depth past which nodes are not expanded.
                if (startX <= 0) {
                    startX = 1000;
                }

                if (startY < startX) {
                    startY = startX;
                }

                startY += 7;
                RangeNode foundNode;
                pathHeap.reset();
                pathNodes.clear();
                RangeNode initialNode = new RangeNode(fromPosition.x, fromPosition.y);
                pathHeap.add(initialNode);
                pathNodes.put(fromPosition.x | fromPosition.y << 16, initialNode);

                while(true) {
                    // take the cheapest node off the heap
                    int size = pathHeap.size;
                    // Pops the cheapest node by hand: takes the root, moves the last entry into
                    // its place and sifts it down.
                    if (size == 0) {
                        foundNode = null;
                    } else {
                        Object[] queue = (Object[])pathHeap.queue;
                        foundNode = (RangeNode)queue[0];
                        --size;
                        pathHeap.size = size;
                        Object tail = queue[size];
                        queue[size] = null;
                        if (size != 0) {
                            pathHeap.siftDown(0, tail);
                        }
                    }

                    if (foundNode == null) {
                        break;
                    }

                    int nodeY = foundNode.end;
                    int nodeX = foundNode.start;
                    if (nodeX == toPosition.x && nodeY == toPosition.y) {
                        break;
                    }

                    // Nodes at or past the startY step limit stay in the table but are not
                    // expanded.
                    if (foundNode.height >= startY) {
                        continue;
                    }

                    for(int dir = 0; dir < 4; ++dir) {
                        Util.Point dif = scratchPoint;
                        dif.x = nodeX;
                        dif.y = nodeY;
                        dif.step(dir);
                        if (dif.x >= 0 && dif.x < this.width && dif.y >= 0 && dif.y < this.height) {
                            int idx0 = dif.y * this.width + dif.x;
                            Cell2 tile = this.tiles[idx0];
                            Occupant obj = this.tileObjects[idx0];
                            // Costs: 500 default; 85 through decor kind 84; with bypassTerrain,
                            // 300 for fading-only sprites and 500 for looped ones; 800 for
                            // occupants excluded by weightModel -2 (actors, kind 30) or -3 (actors
                            // of teams 1 and 2); 1500 for actors of team weightModel; 800 on
                            // overlay 3 or 8 next to a tile whose entry equals a nonzero flagMask;
                            // empty tiles 90 with a blocking object, else 0; 500 for a closed
                            // overlay 10 under bypassTerrain.
                            int cost = 500;
                            if (obj != null) {
                                Sprite objr = obj.sprite;
                                if (objr.kind == 84) {
                                    cost = 85;
                                } else if (bypassTerrain && (objr.looped || objr.fading)) {
                                    if (!objr.looped) {
                                        cost = 300;
                                    }
                                } else if ((weightModel != -2 || !obj.isActor() && obj.sprite.kind != 30) && (weightModel != -3 || !obj.isActor() || !CommonUtils.equalsAny(((Actor)obj).team, 1, 2))) {
                                    if (weightModel != -1 && obj.isActor() && ((Actor)obj).team == weightModel) {
                                        cost = 1500;
                                    } else if (flagMask == 0 || !CommonUtils.equalsAny(tile.overlayIndex, 3, 8)) {
                                        cost = 0;
                                    } else if ((dif.x <= 0 || this.tileRegions[idx0 - 1] != flagMask) && (dif.x >= this.width - 1 || this.tileRegions[idx0 + 1] != flagMask) && (dif.y <= 0 || this.tileRegions[idx0 - this.width] != flagMask) && (dif.y >= this.height - 1 || this.tileRegions[idx0 + this.width] != flagMask)) {
                                        cost = 0;
                                    } else {
                                        cost = 800;
                                    }
                                } else {
                                    cost = 800;
                                }
                            } else if (!bypassTerrain || tile.overlayIndex != 10 || (tile.flags & 32) != 0) {
                                if (tile.hasBlockingObject(false)) {
                                    cost = 90;
                                } else {
                                    cost = 0;
                                }
                            }

                            // Except for the target itself, a tile with cost 0 that is not free is
                            // a wall and is skipped, and so is any tile not yet seen (mark 0 or
                            // -1).
                            if (dif.x != toPosition.x || dif.y != toPosition.y) {
                                Overlay ov = GameTables.overlays[tile.overlayIndex];
                                boolean freeTile = obj == null && (ov.walkableAlways || ov.walkableIfFlag && (tile.flags & 32) != 0);
                                if (!freeTile && cost == 0) {
                                    continue;
                                }

                                if (this.visitMarks[idx0] <= 0) {
                                    continue;
                                }
                            }

                            // A zero cost means a plain step worth 100; three straight free steps
                            // cost 300, and each change of direction after the first step adds 3.
                            int newCost = cost == 0 ? 100 : cost;
                            newCost += foundNode.completed;
                            if (dir != foundNode.depth && foundNode != initialNode) {
                                newCost += 3;
                            }

                            int key = dif.y << 16 | dif.x;
                            RangeNode cachedNode = (RangeNode)pathNodes.get(key);
                            // A tile gets a new node only when reached more cheaply than before;
                            // pending adds the Manhattan distance, plus 3 when neither coordinate
                            // lines up with the target.
                            if (cachedNode == null || newCost < cachedNode.completed) {
                                RangeNode newNode = new RangeNode(dif.x, dif.y);
                                newNode.completed = newCost;
                                newNode.next = foundNode;
                                newNode.depth = dir;
                                newNode.pending = dif.manhattanDistance(toPosition) + newCost;
                                if (dif.x != toPosition.x && dif.y != toPosition.y) {
                                    newNode.pending += 3;
                                }

                                newNode.height = foundNode.height + 1;
                                pathNodes.put(key, newNode);
                                pathHeap.push(new MultiTypeHolder(10, newNode));
                                pathHeap.add(newNode);
                            }
                        }
                    }
                }

                // A path counts only if the target was reached, it has at least one step and it
                // fits within startX steps; its total cost is the result.
                if (foundNode != null && foundNode.next != null && foundNode.height <= startX) {
                    dificulty = foundNode.completed;
                } else {
                    dificulty = 0;
                }

                if (dificulty != 0 && moveList != null) {
                    if (interceptor) {
                        moveList.add(tgt.nextToWall ? 1 : 2);
                        dificulty += 100;
                    }

                    // Following next from the target yields directions last step first, so
                    // moveList ends with the first move.
                    for(; foundNode.next != null; foundNode = foundNode.next) {
                        moveList.add(foundNode.depth);
                    }
                }

                // The shared heap and node table are emptied so the next call starts clean.
                pathHeap.reset();
                pathNodes.clear();
                return dificulty;
            }
        } else {
            return 0;
        }
    }

    /**
     * True when the overlay is passable or any occupant stands on the tile, whatever the terrain.
     */
    public final boolean isPassable(int index) {
        Cell2 tile = this.tiles[index];
        Overlay ent = GameTables.overlays[tile.overlayIndex];
        return ent.passable || this.tileObjects[index] != null;
    }

    /**
     * False when the left or right neighbour matches Cell2.matches(1, 31, altFlag); neighbours
     * outside the grid are not checked.
     */
    public final boolean canStepTo(int columnIndex, int rowIndex, int altFlag) {
        int idx;
        if (columnIndex > 0) {
            idx = rowIndex * this.width + columnIndex - 1;
            if (this.tiles[idx].matches(1, 31, altFlag)) {
                return false;
            }
        }

        if (columnIndex < this.width - 1) {
            idx = IndexUtil.toIndex(rowIndex, this.width, columnIndex, 1);
            if (this.tiles[idx].matches(1, 31, altFlag)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the occupant is in neither list that matches its type, which is when
     * writeObjectRef would write -1.
     */
    public final boolean isNotInMap(Occupant object) {
        return !(object.isActor() ? this.critterList.contains((Actor)object) : this.objectList.contains(object));
    }

    /**
     * Scans every tile for overlay 5 with subtype 2 or 3 and bit 32 set; countActiveObjects calls
     * it on every count.
     */
    public final boolean hasLightSource() {
        for(Cell2 cell : this.tiles) {
            if (cell.overlayIndex == 5 && CommonUtils.equalsAny(cell.flags & 15, 2, 3) && (cell.flags & 32) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opacity test used by hasClearLine: opaque always, or opaque while bit 32 is set. No bounds
     * check.
     */
    public final boolean isBlockingTile(int columnIndex, int rowIndex) {
        Cell2 tile = this.tiles[rowIndex * this.width + columnIndex];
        Overlay ent = GameTables.overlays[tile.overlayIndex];
        return ent.opaqueAlways || ent.opaqueIfFlag && (tile.flags & 32) != 0;
    }

    /**
     * Free means inside the grid, with no occupant, on an overlay walkable always or walkable
     * while bit 32 is set.
     */
    public final boolean isTileFree(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
            int idx = y * this.width + x;
            if (this.tileObjects[idx] != null) {
                return false;
            } else {
                Cell2 cell = this.tiles[idx];
                Overlay ov = GameTables.overlays[cell.overlayIndex];
                return ov.walkableAlways || ov.walkableIfFlag && (cell.flags & 32) != 0;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds an empty map without arrays: width, height and tileCount must be set and
     * allocateArrays called before any tile method runs.
     */
    public TileMap(int levelId, FamiliarGroup familiarGroup) {
        this.levelId = levelId;
        this.group = familiarGroup;
        this.initLayers();
    }

    // Run state the fight reads and writes (BoardController).
    public boolean combatMode;
    public final ArrayList turnQueue = new ArrayList();
    public final ArrayList targets = new ArrayList();
    public boolean roundStarted;
    public int turnPhase;
    public boolean turnActionDone;
    public int busyState;
    public boolean leaderTurn;
    public boolean hidden;
    public boolean moved;
    public int steps;
    public int savedSteps;
    public int timer;
    public int mentalPower;
    public int playerId;
    public int puzzleIndex;
    public int facingType;
    public Occupant firstTarget;
    public Util.Point targetCell;
    public Actor summon;
    public boolean summonReady;
    public int summonHealth;
    public Actor pet;
    public BuildingRef petData;
    public FamiliarGroup companionHero;
    public boolean doubleQuest;
    public int[] tileData;
    public int spellPower;
    /** A scripted event in progress; the fight waits until it ends. */
    public Runnable activeEvent;
    /** The companions taken along, one per hand slot. */
    public final CompanionSlot[] companions = new CompanionSlot[3];
    public final SpellInfo spellInfo = new SpellInfo();

    /** What the hero's spell costs now and whether he holds the key spell. */
    public static final class SpellInfo {
        public int castCost;
        public boolean hasKey;
    }

    /** Steps taken before the last level section; the step count since then is steps minus this. */
    public final int getStepOffset() {
        // steps minus this value gives the steps taken since the last saved point.
        return savedSteps;
    }

    /**
     * Off-grid coordinates give null; a multi-tile object is found from any tile of its footprint.
     */
    public final Occupant findEntity(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return null;
        }
        return this.tileObjects[y * this.width + x];
    }

    /**
     * First critter in list order whose sprite has the kind, or null.
     */
    public final Actor findByKind(int kind) {
        for (int i = 0; i < this.critterList.size(); i++) {
            Actor a = (Actor) this.critterList.get(i);
            if (a.sprite.kind == kind) {
                return a;
            }
        }
        return null;
    }

    /** The tile's kind lets a creature stand on it, whoever is there now. */
    public final boolean isWalkable(int x, int y) {
        // Unlike isTileFree, an occupant on the tile does not make this false.
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        Cell2 cell = this.tiles[y * this.width + x];
        Overlay ov = GameTables.overlays[cell.overlayIndex];
        return ov.walkableAlways || ov.walkableIfFlag && (cell.flags & 32) != 0;
    }

    /** After a tile changed (a door opened), the regions and what the player sees are redone. */
    public final void refreshCell(int x, int y) {
        // Regions are rebuilt for the whole map and then re-revealed around the player; marks set
        // earlier are kept.
        this.assignRegions(true);
        this.updateFieldOfView(null);
    }

    /** Reveals the tile and its neighbours; returns whether any mark changed. */
    public final boolean revealAround(int x, int y, boolean withNeighbours, boolean ignored) {
        // Neighbours outside the grid are passed along too; markTileVisible's bounds check turns
        // them into false.
        boolean changed = this.markTileVisible(x, y, null);
        if (withNeighbours) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dy != 0) {
                        changed |= this.markTileVisible(x + dx, y + dy, null);
                    }
                }
            }
        }
        return changed;
    }

    /** A creature stuck in place (stunned, held, in a web) cannot move on by itself. */
    public final boolean isBlocked(Actor actor) {
        // Any one of the three counters above zero is enough.
        return actor.stunTurns > 0 || actor.immobileTurns > 0 || actor.webTurns > 0;
    }

    /** Living monsters (team 2) left on the map. */
    public final int remainingEnemies() {
        // Counts living critters that GameTables.areHostile reports as hostile to team 1.
        int count = 0;
        for (int i = 0; i < this.critterList.size(); i++) {
            Actor a = (Actor) this.critterList.get(i);
            if (GameTables.areHostile(1, a.team) && a.isAlive()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final TileMap getTileMap() {
        return this;
    }
}
