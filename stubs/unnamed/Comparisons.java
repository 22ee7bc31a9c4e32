package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComparatorByKind; members as their callers use them.
// Kotlin's compareValues: null is smaller than any value.
public class Comparisons {
    public static int compareValues(Object p0, Object p1) {
        if (p0 == p1) {
            return 0;
        }
        if (p0 == null) {
            return -1;
        }
        if (p1 == null) {
            return 1;
        }
        return ((Comparable) p0).compareTo(p1);
    }

    public static int compareValues(String p0, String p1) {
        return compareValues((Object) p0, (Object) p1);
    }

    public static int compareValues(int p0, int p1) {
        return Integer.compare(p0, p1);
    }
}
