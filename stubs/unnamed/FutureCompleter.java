package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class FutureCompleter extends CompleterHandle {
    public Object cancellationFuture;
    public Object future;
    public Object tag;

    public void set(Object p0) {
    }
}
