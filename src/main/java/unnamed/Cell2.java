package unnamed;

/**
 * One tile of a dungeon map: overlayIndex is the tile kind (0 void, 1 floor, 2 wall, 3 pit,
 * 5 exit, 7 tree, 8 to 10 doors, ...) and flags its state bits (0x20 open, low six bits a
 * sub-kind; 12 on a floor is the start tile). GameTables.overlays[overlayIndex] holds the kind's
 * rules.
 */
public class Cell2 {
    public byte overlayIndex;
    public byte flags;

    public Cell2(int overlayIndex) {
        this.overlayIndex = (byte) overlayIndex;
    }

    public final Overlay overlay() {
        return GameTables.overlays[overlayIndex];
    }

    /** Kind kind with (flags & mask) == value. */
    public final boolean matches(int kind, int mask, int value) {
        return overlayIndex == kind && (flags & mask) == value;
    }

    public final boolean isSolid() {
        return overlay().opaqueAlways || overlay().opaqueIfFlag && (flags & 0x20) == 0;
    }

    public final boolean isWall() {
        return overlayIndex == 2;
    }

    public final boolean hasTile() {
        return overlayIndex != 0;
    }

    /** Can be walked on: always, or (with openOnly false) also while closed but openable. */
    public final boolean isOpen(boolean openOnly) {
        Overlay o = overlay();
        return o.walkableAlways || o.walkableIfFlag && ((flags & 0x20) != 0 || !openOnly);
    }

    /** A closed openable tile (a door): the route may pass it, opening it; a wall is no such tile. */
    public final boolean hasBlockingObject(boolean ignoreOpen) {
        Overlay o = overlay();
        return o.blockedIfFlag && (ignoreOpen || (flags & 0x20) == 0);
    }

    public final boolean hasOverlay(boolean any) {
        return any ? flags != 0 : (flags & 0x3f) != 0;
    }

    public final boolean hasBits(int kind, int bits) {
        return overlayIndex == kind && (flags & bits) == bits;
    }

    /** The ground's state bits: 0x20 open or trampled, 0x40 trampled. */
    public final int getGroundType() {
        return flags & 0x60;
    }

    public final boolean isWater(boolean deepOnly) {
        return overlayIndex == 6 && (!deepOnly || (flags & 0x0f) != 0);
    }

    /** A floor tile whose low six flag bits are 13. */
    public final boolean isPressurePlate() {
        return overlayIndex == 1 && (flags & 0x3f) == 13;
    }

    /** Kind kind with any of the mask bits equal to value's. */
    public final boolean matchesAny(int kind, int mask, int value) {
        return overlayIndex == kind && (flags & mask & value) != 0;
    }

    public final int getDecorType() {
        return (flags >> 4) & 3;
    }

    public final int getStateBits() {
        return flags & 0x60;
    }

    public final void setFlags(byte clear, byte set) {
        flags = (byte) (flags & ~clear | set);
    }
}
