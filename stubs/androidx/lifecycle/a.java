package androidx.lifecycle;

// Stand-in for renamed library internals (androidx.lifecycle) that the mixed classes reach; members as their callers use them.
public class a {
    public Object b;

    public a() {
    }

    public a(Object p0) {
    }

    /** Hands a lifecycle event to the registry (VariantHolder.scheduleOnFrame's posted DeferredTask3). */
    public void e(unnamed.LifecycleEventKind event) {
    }
}
