package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides; members as their callers use them.
public final class FileOverrides extends Optional2 {
    public final Object value;

    public FileOverrides(Object value) {
        this.value = value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public Object get() {
        return value;
    }
}
