package unnamed;

// Stand-in for renamed library internals (ump) used by HermeticOverrides; members as their callers use them.
public final class PrefKey {
    public String fileName;
    public String keyName;
}
