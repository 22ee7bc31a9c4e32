package unnamed;

// Stand-in for renamed library internals (guava) used by DispatchRunnable and by stand-ins FontFamilyParser and by 1 library file that nothing calls; members as their callers use them.
public interface ListenableFutureLite {
    Object get() throws InterruptedException, java.util.concurrent.ExecutionException;

    boolean isDone();
}
