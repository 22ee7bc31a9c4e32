package androidx.lifecycle;

// Stand-in for renamed library internals (androidx.lifecycle) that the mixed classes reach; members as their callers use them.
public class a {
    public Object b;

    public a() {
    }

    public a(Object p0) {
    }
}
