package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ArgChecks {
    public static void checkNotNull(EmojiInitCallback p0, String p1) {
        if (p0 == null) {
            throw new NullPointerException(p1);
        }
    }
}
