/*
 * Data holder for one layout entry: an offset inherited from FloatOffset, a mode, weight and flags
 * fixed at construction, and mutable sizing fields.
 */
package unnamed;

public final class Formatter extends FloatOffset {
    public final int mode;
    public final float weight;
    public final int flags;
    public Formatter[] children;
    public int index;
    public int minHeight;
    public int minWidth;
    public int paddingX;
    public int paddingY;
    public float scale;

    /**
     * This short constructor leaves weight and flags at zero.
     */
    public Formatter(int mode, float offsetX, float offsetY) {
        this.mode = mode;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.weight = 0.0F;
        this.flags = 0;
    }

    /**
     * Sets only the two paddings; all other mutable fields keep their current values.
     */
    public final void setDefaults() {
        this.paddingX = 7;
        this.paddingY = 14;
    }

    public Formatter(float offsetX, float offsetY, float weight, int mode, int flags) {
        this.mode = mode;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.weight = weight;
        this.flags = flags;
    }
}
