/*
 * Immutable holder of three ints and a boolean; the constructor takes the boolean last.
 */
package unnamed;

public final class SizeSpec {
    public final int depth;
    public final boolean height;
    public final int width;
    public final int x;

    public SizeSpec(int depth, int width, int x, boolean height) {
        this.depth = depth;
        this.height = height;
        this.width = width;
        this.x = x;
    }
}
