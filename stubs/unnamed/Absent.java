package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides; members as their callers use them.
public final class Absent extends Optional2 {
    public static final Absent INSTANCE = new Absent();

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public Object get() {
        throw new IllegalStateException("Optional.get() cannot be called on an absent value");
    }
}
