package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers; members as their callers use them.
public final class PredicateCollector {
    public final ElementPredicate predicate;
    public final ObjectRef result;
    public final int kind;

    public PredicateCollector(ElementPredicate predicate, ObjectRef result, int kind) {
        this.predicate = predicate;
        this.result = result;
        this.kind = kind;
    }
}
