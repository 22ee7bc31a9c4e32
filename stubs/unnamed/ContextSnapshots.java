package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HermeticOverrides; members as their callers use them.
public final class ContextSnapshots {
    public static Object current() {
        return null;
    }
}
