/*
 * Error callback that is never recoverable and, on any error, resumes its continuation with
 * VoidResult.INSTANCE, so the waiting code continues as on success and never sees the throwable.
 */
package unnamed;

public final class ResumeOnErrorCallback extends DisposableBase {

    public final ResumeTarget continuation;

    public ResumeOnErrorCallback(final ResumeTarget continuation) {
        this.continuation = continuation;
    }

    @Override
    public final boolean isRecoverable() {
        return false;
    }

    @Override
    public final void onError(Throwable error) {
        continuation.resumeWith(VoidResult.INSTANCE);
    }
}
