package unnamed;

import java.util.List;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class TextOps {
    public static boolean contains(String p0, String p1, boolean p2) {
        return false;
    }

    public static boolean isBlank(String p0) {
        return false;
    }

    public static List split(String p0, String[] p1, int p2) {
        return null;
    }

    public static String substringAfter(String p0, String p1, String p2) {
        return null;
    }

    public static Object trim(String p0) {
        return null;
    }
}
