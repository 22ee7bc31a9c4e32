/*
 * Declares an abstract subclass of GamesLog that adds no members.
 */
package unnamed;

public abstract class AbstractTaskNode extends GamesLog {
}
