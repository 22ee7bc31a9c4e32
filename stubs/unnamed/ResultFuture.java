package unnamed;

// Stand-in for renamed library internals (androidx-work) used by TaskRunnable2; members as their callers use them.
public class ResultFuture {
    public void a(DispatchRunnable p0, Object p1) {
    }
}
