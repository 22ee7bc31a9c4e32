package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HermeticOverrides, RequestHolder, SharedUtils and by 1 library file that nothing calls; members as their callers use them.
// Kotlin/Guava's failure helpers: each throws.
public class Errors {
    public static void fail(String p0) {
        throw new IllegalStateException(p0);
    }

    public static void illegalArgument(String p0) {
        throw new IllegalArgumentException(p0);
    }

    public static void illegalState(String p0) {
        throw new IllegalStateException(p0);
    }
}
