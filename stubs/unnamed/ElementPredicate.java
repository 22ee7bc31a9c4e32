package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers and by stand-ins PredicateCollector; members as their callers use them.
public interface ElementPredicate {
    boolean test(Object element);
}
