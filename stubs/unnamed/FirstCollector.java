package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers; members as their callers use them.
public final class FirstCollector {
    public final ObjectRef result;
    public final int kind;

    public FirstCollector(ObjectRef result, int kind) {
        this.result = result;
        this.kind = kind;
    }
}
