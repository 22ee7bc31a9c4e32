package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by TaskRunnable2; members as their callers use them.
public class ResultFuture {
    public void a(DispatchRunnable p0, Object p1) {
    }
}
