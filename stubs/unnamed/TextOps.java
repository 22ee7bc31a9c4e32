package unnamed;

import java.util.ArrayList;
import java.util.List;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
// Kotlin's text helpers (contains, isBlank, split on delimiters with a limit, substringAfter, trim).
public class TextOps {
    public static boolean contains(String p0, String p1, boolean p2) {
        return p2 ? p0.toLowerCase().contains(p1.toLowerCase()) : p0.contains(p1);
    }

    public static boolean isBlank(String p0) {
        return p0.trim().isEmpty();
    }

    public static List split(String p0, String[] p1, int p2) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int at = -1;
            String found = null;
            if (p2 <= 0 || parts.size() < p2 - 1) {
                for (String d : p1) {
                    int i = p0.indexOf(d, start);
                    if (i >= 0 && (at < 0 || i < at)) {
                        at = i;
                        found = d;
                    }
                }
            }
            if (at < 0) {
                parts.add(p0.substring(start));
                return parts;
            }
            parts.add(p0.substring(start, at));
            start = at + found.length();
        }
    }

    public static String substringAfter(String p0, String p1, String p2) {
        int i = p0.indexOf(p1);
        return i < 0 ? p2 : p0.substring(i + p1.length());
    }

    public static Object trim(String p0) {
        return p0.trim();
    }
}
