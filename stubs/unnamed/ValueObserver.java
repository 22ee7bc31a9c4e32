package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ValueObserver {
    public Object currentValue;
    public Object tag;

    public void notifyChanged(Object p0, Object p1) {
    }
}
