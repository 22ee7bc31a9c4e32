package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CoroutineContinuation and by 1 library file that nothing calls; members as their callers use them.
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
