package unnamed;

/** How a learned tech changes a building's picture: the base sprite and the parts behind and before it. */
public final class TechSprite {
    public final Object base;
    public Object backParts;
    public Object frontParts;

    public TechSprite(SpriteInfo base) {
        this.base = base;
    }
}
