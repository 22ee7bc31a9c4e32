package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers and by stand-ins FirstCollector, PredicateCollector; members as their callers use them.
public final class ObjectRef {
    public Object element;
}
