package unnamed;

// Stand-in for renamed library internals (guava) used by AtomicHelperBase; members as their callers use them.
public class FutureState {
    public volatile Object value;
}
