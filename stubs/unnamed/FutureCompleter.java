package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class FutureCompleter extends CompleterHandle {
    public Object cancellationFuture;
    public Object future;
    public Object tag;

    public void set(Object p0) {
    }
}
