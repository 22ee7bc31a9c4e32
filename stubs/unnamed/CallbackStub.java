package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CallbackStub {
    public CallbackStub() {
    }

    public CallbackStub(int p0, CompletionListener p1) {
    }
}
