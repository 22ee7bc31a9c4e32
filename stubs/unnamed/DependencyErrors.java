package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
// Firebase components: an undeclared or missing dependency fails with the message around its name.
public class DependencyErrors {
    public static void failWith(Class p0, String p1, String p2) {
        throw new IllegalArgumentException(p1 + p0 + p2);
    }

    public static void failWith(DependencyKey p0, String p1, String p2) {
        throw new IllegalArgumentException(p1 + p0 + p2);
    }
}
