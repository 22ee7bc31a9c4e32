package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by DispatchRunnable, FutureWrapper and by stand-ins FontFamilyParser; members as their callers use them.
public interface ListenableFutureLite {
    Object get() throws InterruptedException, java.util.concurrent.ExecutionException;

    boolean isDone();
}
