package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides; members as their callers use them.
public final class HermeticConfig {
    public static final Object DEFAULT = new Object();
}
