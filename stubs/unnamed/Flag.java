package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Flag {
    public Object get(Object p0) {
        return null;
    }
}
