/*
 * Abstract sprite base that passes 0 to its superclass constructor and exposes a zero
 * DEFAULT_FLAGS constant.
 */
package unnamed;

public abstract class BaseSpriteNode extends SpriteNode implements SpriteNodeInterface {
    public static final int DEFAULT_FLAGS;

    protected BaseSpriteNode() {
        super(0);
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
