package unnamed;

// Stand-in for renamed library internals (guava) used by AtomicHelperBase, TaskRunner and by stand-ins FutureHolder and by 2 library files that nothing calls; members as their callers use them.
public class FutureBase {
    public Object value;
}
