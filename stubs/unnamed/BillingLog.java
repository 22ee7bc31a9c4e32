package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class BillingLog {
    public static void warn(String p0, String p1) {
    }
}
