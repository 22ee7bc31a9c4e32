package androidx.activity;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class a {
    public Object b(Object p0) {
        return null;
    }
}
