package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class EntryChecks {
    public static void checkEntryNotNull(Object p0, Object p1) {
    }
}
