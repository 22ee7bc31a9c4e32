package unnamed;

/** A value that must have been set was null: throws. */
public final class NullGuard {
    private NullGuard() {
    }

    public static void fail() {
        throw new NullPointerException("required value not set");
    }
}
