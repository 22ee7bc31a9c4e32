package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StatusCode and by stand-ins ParcelReader; members as their callers use them.
public class CompletionStub {
    public CompletionStub() {
    }

    public CompletionStub(CompletionListener p0) {
    }
}
