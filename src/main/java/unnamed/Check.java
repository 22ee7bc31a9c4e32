/*
 * Static helpers that always throw and never return normally. fail, error, illegalState and
 * stateError throw IllegalStateException; the other six throw IllegalArgumentException, with the
 * message passed in.
 */
package unnamed;

/**
 * Throws the exception that a failed check calls for.
 */
public final class Check {
    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private Check() {
    }

    /**
     * Declared void, so compiled code after a call is still reachable and a caller must still
     * return or throw.
     */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Same as the five helpers below it: IllegalArgumentException with the message.
     */
    public static void j(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
