package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by TraceHelper; members as their callers use them.
public class RestrictedContinuation extends BaseContinuation {
    public RestrictedContinuation() {
    }

    public RestrictedContinuation(pr p0) {
    }
}
