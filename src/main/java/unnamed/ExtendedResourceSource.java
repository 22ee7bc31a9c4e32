/*
 * A BiConsumer that adds no members of its own.
 */
package unnamed;

public interface ExtendedResourceSource extends BiConsumer {
}
