package unnamed;

// Stand-in for renamed library internals (phenotype) that the mixed classes reach; members as their callers use them.
public abstract class Optional2 {
    public abstract boolean isPresent();

    public abstract Object get();
}
