package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class LocalCachingSource extends ValueSource {
    public final ValueSource source;

    public LocalCachingSource(ValueSource source) {
        this.source = source;
    }
}
