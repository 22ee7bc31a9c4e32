package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class StringConcat {
    public static String withPrefix(String p0, String p1) {
        return null;
    }
}
