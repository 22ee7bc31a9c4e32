package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by HermeticOverrides; members as their callers use them.
public final class AsyncLogConfig {
    public static int flags;
}
