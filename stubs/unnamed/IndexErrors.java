package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ObjectArrayList2; members as their callers use them.
public class IndexErrors {
    public static void fail(Object p0) {
        throw new IndexOutOfBoundsException(String.valueOf(p0));
    }
}
