package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StatusCode and by stand-ins ParcelCompat; members as their callers use them.
public class CallbackStub {
    public CallbackStub() {
    }

    public CallbackStub(int p0, CompletionListener p1) {
    }
}
