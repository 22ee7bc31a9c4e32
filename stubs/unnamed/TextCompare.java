package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class TextCompare {
    public static boolean equalsText(String p0, String p1, boolean p2) {
        if (p0 == null || p1 == null) {
            return p0 == p1;
        }
        return p2 ? p0.equalsIgnoreCase(p1) : p0.equals(p1);
    }

    public static boolean startsWithText(String p0, String p1, boolean p2) {
        return p0.regionMatches(p2, 0, p1, 0, p1.length());
    }
}
