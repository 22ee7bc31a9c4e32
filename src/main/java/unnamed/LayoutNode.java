package unnamed;

/**
 * A sprite placed on the guild map (a part of a building, a cart, a creature): its frame in the
 * atlas, its offset, scale and turn, and the parts drawn with it. It shows only once its quest
 * (requiredUnit) is unlocked and, with allyIndex, while that building owns the allyFlag upgrade.
 */
public final class LayoutNode extends FloatOffset {
    public final int sprite;
    public final float x;
    public final float y;
    public float scale = 1.0F;
    public int angle;
    public int id;
    public float spinSpeed;
    public LayoutNode[] children;
    public int requiredUnit;
    /** Shown from this building stage on. */
    public int minStage;
    public int allyIndex;
    public int allyFlag;

    public LayoutNode(int sprite, float x, float y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.offsetX = x;
        this.offsetY = y;
    }

    /** The atlas frame (the name Pages uses). */
    public final int frame() {
        return sprite;
    }
}
