package unnamed;

// Stand-in for a renamed Kotlin string helper (concatenation); members as their callers use them.
public class lz0 {
    public static String p(String p0, String p1, String p2) {
        return p0 + p1 + p2;
    }

    public static String r(StringBuilder p0, String p1, String p2) {
        return p0.append(p1).append(p2).toString();
    }
}
