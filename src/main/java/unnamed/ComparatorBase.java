/*
 * An abstract AtomicHelperBase that adds no members of its own.
 */
package unnamed;

public abstract class ComparatorBase extends AtomicHelperBase {
}
