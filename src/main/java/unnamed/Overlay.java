package unnamed;

/**
 * The rules of one tile kind (GameTables.overlays): whether it can be walked on, blocks an object
 * or the view, and takes part in the walk and flag regions. The "IfFlag" rules apply while the
 * tile's open bit 0x20 is clear. A kind is its own Frame (its tile sprites) unless frame holds
 * another one for the flags frameMask/frameValue pick.
 */
public class Overlay extends Frame {
    public boolean walkableAlways;
    public boolean walkableIfFlag;
    public boolean blockedAlways;
    public boolean blockedIfFlag;
    public boolean opaqueAlways;
    public boolean opaqueIfFlag;
    public boolean passable;
    public boolean canRegion;
    public boolean canFlagRegion;
    public boolean markable;
    public boolean linkable;
    public boolean passableWhenOpen;
    /** Sprite refs of the kind's tile; frameMask/frameValue pick the alternate by flags. */
    public Frame frame;
    public int frameMask;
    public int frameValue;

    public Overlay(boolean walkable, boolean openable, boolean opaque) {
        super(0, -1);
        this.walkableAlways = walkable;
        this.walkableIfFlag = openable;
        this.blockedAlways = !walkable && !openable;
        this.blockedIfFlag = openable;
        this.opaqueAlways = opaque;
        this.opaqueIfFlag = openable;
        this.passable = walkable || openable;
        this.canRegion = walkable;
        this.canFlagRegion = walkable || openable;
        this.markable = walkable;
        this.passableWhenOpen = openable;
    }
}
