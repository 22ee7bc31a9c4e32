package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by WeakOwnerFuture and by stand-ins CompleterHandle; members as their callers use them.
public class SettableValue {
    public void setValue(Object p0) {
    }
}
