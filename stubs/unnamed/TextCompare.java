package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class TextCompare {
    public static boolean equalsText(String p0, String p1, boolean p2) {
        return false;
    }

    public static boolean startsWithText(String p0, String p1, boolean p2) {
        return false;
    }
}
