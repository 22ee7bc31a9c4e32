package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class StringConcat {
    public static String withPrefix(String p0, String p1) {
        return null;
    }
}
