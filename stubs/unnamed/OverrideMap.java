package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides; members as their callers use them.
public final class OverrideMap {
    public final OverrideTable files;

    public OverrideMap(OverrideTable files) {
        this.files = files;
    }
}
