package unnamed;

/** A point of a building's picture (atlas units). */
public class SpritePoint {
    public final float x;
    public final float y;

    public SpritePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
