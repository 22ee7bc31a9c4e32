package unnamed;

// Stand-in for renamed library internals (unidentified library) used by WeakOwnerFuture and by stand-ins CompleterHandle; members as their callers use them.
public class SettableValue {
    public void setValue(Object p0) {
    }
}
