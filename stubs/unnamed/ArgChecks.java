package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public class ArgChecks {
    public static void checkNotNull(EmojiInitCallback p0, String p1) {
        if (p0 == null) {
            throw new NullPointerException(p1);
        }
    }
}
