package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by AtomicHelperBase, CompletionRunnable, FutureAtomicHelper, TaskRunner and by stand-ins FutureHolder; members as their callers use them.
public class FutureBase {
    public Object value;
}
