/*
 * Abstract node base that passes its FLAGS constant, 0, to the SpriteNode constructor.
 */
package unnamed;

public abstract class ConstantBase extends SpriteNode implements NodeTrait {
    public static final int FLAGS = 0;
    protected ConstantBase() {
        super(FLAGS);
    }
}
