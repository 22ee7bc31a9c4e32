/*
 * Abstract base holding a mutable x and y float offset for subclasses.
 */
package unnamed;

public abstract class FloatOffset {
    public float offsetX;
    public float offsetY;
}
