package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class BaseCoroutine {
    public BaseCoroutine() {
    }

    public BaseCoroutine(ServiceContainer p0, boolean p1) {
    }

    public void resumeCompletion(Object p0) {
    }

    public boolean shouldTrackCaller() {
        return false;
    }
}
