package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class EntryChecks {
    public static void checkEntryNotNull(Object p0, Object p1) {
        if (p0 == null) {
            throw new NullPointerException("null key in entry: null=" + p1);
        }
        if (p1 == null) {
            throw new NullPointerException("null value in entry: " + p0 + "=null");
        }
    }
}
