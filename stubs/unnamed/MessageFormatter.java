package unnamed;

import java.util.concurrent.Future;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class MessageFormatter {
    public static String format(String p0, Future p1) {
        return null;
    }

    public static String format(String p0, Object p1) {
        return null;
    }

    public static String format(String p0, String p1, Integer p2) {
        return null;
    }

    public static String format(String p0, String p1, Integer p2, Integer p3) {
        return null;
    }

    public static String format(String p0, String p1, int p2) {
        return null;
    }

    public static String format(String p0, String p1, int p2, int p3) {
        return null;
    }

    public static String format(String p0, int p1, int p2) {
        return null;
    }
}
