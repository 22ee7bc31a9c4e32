package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class FailureException extends RuntimeException {
    public FailureException() {
    }

    public FailureException(String p0, int p1) {
    }
}
