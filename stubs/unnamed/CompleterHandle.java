package unnamed;

// Stand-in for renamed library internals (unidentified library) used by WeakOwnerFuture and by stand-ins FutureCompleter; members as their callers use them.
public class CompleterHandle {
    public Object callback;
    public Object pending;
    public SettableValue result;
}
