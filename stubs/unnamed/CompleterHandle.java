package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CompleterHandle {
    public Object callback;
    public Object pending;
    public SettableValue result;
}
