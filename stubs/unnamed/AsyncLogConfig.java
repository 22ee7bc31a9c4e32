package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HermeticOverrides; members as their callers use them.
public final class AsyncLogConfig {
    public static int flags;
}
