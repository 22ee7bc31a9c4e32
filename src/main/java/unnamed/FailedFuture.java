/*
 * Holds one throwable as the failure result of a future.
 */
package unnamed;

public final class FailedFuture {
    public final Throwable failure;

    static {
        new FailedFuture(new FailureException("Failure occurred while trying to finish a future.", 4));
    }

    public FailedFuture(Throwable th2) {
        boolean checksEnabled = FutureSupport.checksEnabled;
        this.failure = th2;
    }
}
