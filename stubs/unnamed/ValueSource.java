package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase, SequentialExecutorWorker and by stand-ins CachingSource, LocalCachingSource; members as their callers use them.
public class ValueSource {
    public Object value;
}
