package unnamed;

/** A sprite placed on a building's picture: its atlas frame, position, scale and turn. */
public final class SpriteInfo extends SpritePoint {
    public final int spriteId;
    public float scale;
    public float angle;

    public SpriteInfo(int spriteId, float x, float y) {
        super(x, y);
        this.spriteId = spriteId;
    }
}
