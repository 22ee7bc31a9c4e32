/*
 * A continuation that is always cancellable and can be resumed with a value or an exception.
 * resumeWithException wraps the error in an unhandled CompletedExceptionally before tryResume, so
 * both paths store a single state value. awaitResult suspends through trySuspend, then calls
 * checkState before returning.
 */
package continuation;

import continuation.coroutines.Continuation;
import continuation.intrinsics.IntrinsicsKt;

final class CancellableContinuationImpl extends AbstractCancellable implements CancellableContinuation {
    public CancellableContinuationImpl(CoroutineScope scope) {
        super(true);
        this.initParentJob(scope);
    }
    @Override
    public boolean resumeWithException(Throwable exception) {
        return tryResume(new CompletedExceptionally(exception, false, 2, null));
    }
    @Override
    public boolean resume(Object data) {
        return tryResume(data);
    }
    @Override
    public boolean isCancellable() {
        return true;
    }
    @Override
    public Object awaitResult(Continuation cont) {
        Object obj = trySuspend(cont);
        IntrinsicsKt.checkState();
        return obj;
    }
    @Override
    public Object getState() {
        return stateValue();
    }
}
