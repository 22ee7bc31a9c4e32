/*
 * Base for sprites that are both a SpriteNode and Renderable, built with argument 0 and
 * DEFAULT_FLAGS of 0.
 */
package unnamed;

public abstract class AbstractSprite extends SpriteNode implements Renderable
{
    public static final int DEFAULT_FLAGS;

    static
    {
        DEFAULT_FLAGS = 0;
    }

    protected AbstractSprite()
    {
        super(0);
    }
}
