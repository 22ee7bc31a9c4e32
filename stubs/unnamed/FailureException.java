package unnamed;

// Stand-in for renamed library internals (unidentified library) used by FailedFuture; members as their callers use them.
public class FailureException extends RuntimeException {
    public FailureException() {
    }

    public FailureException(String p0, int p1) {
    }
}
