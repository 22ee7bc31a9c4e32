/*
 * Empty abstract base that leaves all of EntityContract to subclasses.
 */
package unnamed;

public abstract class BaseTypedEntity implements EntityContract {
}
