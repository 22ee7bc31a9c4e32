/*
 * Coroutine whose body is created from the given block at construction, with this object passed as
 * both arguments to create. resumeBody starts it through its intercepted continuation with a unit
 * value. On failure it completes this coroutine with the error and rethrows.
 */
package unnamed;

public final class ResumingCoroutine extends CoroutineBase {
    public final ContinuationHandle lambda;

    public ResumingCoroutine(ServiceContainer parentContext, FlowPayload block) {
        super(parentContext, false);
        this.lambda = ((CreatableBlock) block).create(this, this);
    }

    @Override
    public final void resumeBody() {
        ContinuationHandle lambda = this.lambda;
        try {
            TextFormatter.resumeCancellable(TraceHelper.interceptedContinuation(lambda), VoidResult.INSTANCE);
            return;
        } catch (Throwable e) {
            // Report the failure to this coroutine before propagating it
            resumeWith(new FailureResult(e));
            throw e;
        }
    }
}
