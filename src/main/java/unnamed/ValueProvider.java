/*
 * Interface whose default get returns getValue, so implementors supply only getValue.
 */
package unnamed;

public interface ValueProvider {
    abstract Object getValue();

    default Object get() {
        return getValue();
    }
}
