package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class IndexPredicate {
    public boolean test(int p0) {
        return false;
    }
}
