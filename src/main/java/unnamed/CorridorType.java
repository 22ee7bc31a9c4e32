/*
 * Corridor definition holding fixed geometry, group, layer and spawns set at construction, plus
 * mutable status flags and spawn requirements. canSpawn reads the shared BoardState.instance, so
 * its answer can change between calls as flags, bits and units change.
 */
package unnamed;

public final class CorridorType {
    public final int id;
    public final int width;
    public final int height;
    public final int offsetX;
    public final int offsetY;
    public final int group;
    public final int layer;
    public final Spawn[] spawns;
    public Orientation orientation;
    public boolean active;
    public boolean locked;
    public boolean removed;
    public boolean hidden;
    public boolean disabled;
    public boolean revealed;
    public int priority;
    public int requiredFlag;
    /**
     * -1 marks no bit requirement, so bit index 0 is a real requirement here, unlike the other
     * requirement fields where 0 means none.
     */
    public int requiredBit = -1;
    public int requiredUnitId;
    public int requiredSecondUnit;
    public TileOverride[] tileOverrides;
    public int[] yPositions;
    public int[] xPositions;

    public CorridorType(final int id, final int width, final int height, final int offsetX, final int offsetY, final int group, final int layer, final Spawn... spawns) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.group = group;
        this.layer = layer;
        this.spawns = spawns;
    }

    public final void lock() {
        this.locked = true;
    }

    // Every requirement that is set (non-zero, or not -1 for the bit) must be met.
    public final boolean canSpawn() {
        if (this.requiredFlag != 0 && !BoardState.instance.allies[22].hasFlag(this.requiredFlag)) {
            return false;
        }
        // With a bit required but unset the method falls through to false; e.g. requiredBit 5 with
        // bit 5 clear returns false without looking at any unit.
        if (this.requiredBit == -1 || BoardState.instance.isBitSet(this.requiredBit)) {
            // The first unit must be available, while the second must be completed.
            if (this.requiredUnitId != 0 && !BoardState.instance.getUnitById(this.requiredUnitId).isAvailable()) {
                return false;
            }
            if (this.requiredSecondUnit != 0 && !BoardState.instance.getUnitById(this.requiredSecondUnit).isCompleted()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void reveal() {
        this.revealed = true;
    }

    public final void disable() {
        this.disabled = true;
    }

    public final void remove() {
        this.removed = true;
    }

    public final void setOrientation(final Orientation orientation) {
        this.orientation = orientation;
        this.priority = 10003;
    }

    public final void hide() {
        this.hidden = true;
    }
}
