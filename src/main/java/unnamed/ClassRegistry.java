/*
 * Lookup contract that reports whether a class is registered and returns its MessageLayout.
 */
package unnamed;

public interface ClassRegistry {
    boolean isRegistered(Class<?> type);
    MessageLayout findFactory(Class<?> type);
}
