package unnamed;

/**
 * An extra sprite layer of a sprite view: an atlas frame at an offset from the main frame, scaled
 * (0 counts as 1) and turned; stickToCenter centres it on the main frame.
 */
public final class SpriteFrame {
    public final int spriteFrameIndex;
    public final float offsetX;
    public final float offsetY;
    public final float scale;
    public final float rotation;
    public boolean stickToCenter;

    public SpriteFrame(int spriteFrameIndex, float offsetX, float offsetY, float scale, float rotation) {
        this.spriteFrameIndex = spriteFrameIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.rotation = rotation;
    }
}
