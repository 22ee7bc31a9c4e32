package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides and by stand-ins Absent, FileOverrides; members as their callers use them.
public abstract class Optional2 {
    public abstract boolean isPresent();

    public abstract Object get();
}
