/*
 * Mutable holder of a Pen reference and its x and y offsets.
 */
package unnamed;

public final class ScaledPosition {
    public Pen target;
    public float offsetX;
    public float offsetY;
}
