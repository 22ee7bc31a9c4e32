package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class MessageText {
    public static String join(int p0, String p1) {
        return null;
    }
}
