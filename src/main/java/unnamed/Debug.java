package unnamed;

/** A broken internal expectation: throws with the message. */
public final class Debug {
    private Debug() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
