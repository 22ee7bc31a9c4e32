package unnamed;

// Stand-in for renamed library internals (androidx concurrent: a future's completer) used by
// MultiTypeHolder; members as their callers use them. set() completes the future it made (a WeakOwnerFuture).
public class FutureCompleter extends CompleterHandle {
    public Object cancellationFuture;
    public Object future;
    public Object tag;

    public void set(Object value) {
        if (future instanceof WeakOwnerFuture) ((WeakOwnerFuture) future).delegate.set(value);
    }
}
