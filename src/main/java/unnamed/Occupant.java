package unnamed;

import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something that stands on a dungeon tile: an object of a Sprite kind (door, chest, torch, trap)
 * or, as Actor, a creature. TileMap keeps objects in objectList and creatures in critterList, and
 * every occupied tile in tileObjects.
 */
public class Occupant {
    public Sprite sprite;
    public final Util.Point position = new Util.Point();
    /** Swaps the sprite's tileWidth and tileHeight (the object is turned along the wall). */
    public boolean nextToWall;
    public boolean flipped;
    public int flags;
    public int groupId;
    public int tag;
    public int actionId;
    /** Item id the object holds (a chest's loot); 0 is none. */
    public int itemId;
    public int amount;
    public byte data;
    public boolean placed;
    public boolean revealed;
    public boolean opened;
    public boolean activated;
    public boolean done;
    public boolean handled;
    public boolean discovered;
    public boolean known;
    public boolean solid;
    public boolean showCount;
    public int cooldown;
    public int stealth;
    public int hiddenUntil;
    public TileMap map;

    public Occupant(Sprite sprite) {
        this.sprite = sprite;
    }

    public boolean isActor() {
        return false;
    }

    public final void attachTo(TileMap map) {
        this.map = map;
    }

    public Sprite getSprite(TileMap map) {
        return sprite;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    /** The item the object holds (a chest's loot); 0 when it holds none or was opened. */
    public final int lootId() {
        return opened ? 0 : itemId;
    }

    public final int getAmount() {
        return amount;
    }

    /** Uses up one charge of the object. */
    public final void consume() {
        if (amount > 0) {
            amount--;
        }
        done = true;
    }

    public boolean isVisible() {
        return !sprite.hidden || revealed;
    }

    /** Counts toward the map's active objects: a visible kind not yet opened or used up. */
    public final boolean isVisibleIn(TileMap map) {
        return sprite.visible && !opened && !done;
    }

    /** A trap springs once; returns whether it was still armed. */
    public final boolean checkTrigger(TileMap map) {
        if (activated) {
            return false;
        }
        activated = true;
        return true;
    }

    /** A closed door or a solid object blocks passage. */
    public final boolean blocks(TileMap map) {
        return solid && !opened;
    }

    public final int countAdjacent(byte[] known) {
        if (map == null) {
            return 0;
        }
        int count = 0;
        for (int y = Math.max(position.y - 1, 0); y <= position.y + 1 && y < map.height; y++) {
            for (int x = Math.max(position.x - 1, 0); x <= position.x + 1 && x < map.width; x++) {
                if (known[y * map.width + x] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Turns left before the object can be used again by the group. */
    public final int getCooldown(FamiliarGroup group) {
        return cooldown;
    }

    /** How much mental power is missing to use the object. */
    public final int getPowerShortage(int mentalPower) {
        return Math.max(sprite.level - mentalPower, 0);
    }

    /** Turns left while the occupant is out of play (unseen, phased out); 0 when present. */
    public final int statusAt(int tick) {
        return hiddenUntil > tick ? hiddenUntil - tick : 0;
    }

    /** How many of this object's item the inventory holds. */
    public final int countFor(Inventory inventory) {
        return itemId == 0 ? 0 : inventory.count(itemId);
    }

    public int getStealth(Object state) {
        return stealth;
    }

    /** Charges left for the player's group; objects have their amount. */
    public int getCount(FamiliarGroup group) {
        return amount;
    }

    public void writeTo(DataOutputStream out, boolean is16BitCoords) throws IOException {
        if (is16BitCoords) {
            out.writeByte(position.x);
            out.writeByte(position.y);
        } else {
            out.writeShort(position.x);
            out.writeShort(position.y);
        }
        out.writeInt(flags);
        out.writeInt(itemId);
        out.writeInt(amount);
        out.writeShort(tag);
        out.writeShort(groupId);
        int bits = (nextToWall ? 1 : 0) | (flipped ? 2 : 0) | (opened ? 4 : 0) | (activated ? 8 : 0) | (done ? 16 : 0)
                | (revealed ? 32 : 0) | (discovered ? 64 : 0) | (solid ? 128 : 0) | (placed ? 256 : 0);
        out.writeShort(bits);
    }

    public void readFrom(TileMap map, DataInputStream in, int version, boolean is16BitCoords) throws IOException {
        this.map = map;
        if (is16BitCoords) {
            position.x = in.readByte() & 255;
            position.y = in.readByte() & 255;
        } else {
            position.x = in.readShort();
            position.y = in.readShort();
        }
        flags = in.readInt();
        itemId = in.readInt();
        amount = in.readInt();
        tag = in.readShort();
        groupId = in.readShort();
        int bits = in.readShort();
        nextToWall = (bits & 1) != 0;
        flipped = (bits & 2) != 0;
        opened = (bits & 4) != 0;
        activated = (bits & 8) != 0;
        done = (bits & 16) != 0;
        revealed = (bits & 32) != 0;
        discovered = (bits & 64) != 0;
        solid = (bits & 128) != 0;
        placed = (bits & 256) != 0;
    }
}
