/*
 * Wraps a completion continuation so results are passed on to it either directly or through an
 * intercepted dispatch, and exposes that completion as the caller frame when it is one.
 */
package unnamed;

public class CoroutineContinuation extends BaseCoroutine implements StackFrame {
    public final Resumable completion;

    public CoroutineContinuation(Resumable completion, ServiceContainer serviceContainer) {
        super(serviceContainer, true);
        this.completion = completion;
    }

    @Override
    public final boolean shouldTrackCaller() {
        return true;
    }

    @Override
    public final StackFrame getCallerFrame() {
        // The completion is the caller frame only if it also implements StackFrame; otherwise the
        // frame chain ends with null.
        Resumable resumable = this.completion;
        if (resumable instanceof StackFrame) {
            return (StackFrame) resumable;
        }
        return null;
    }

    @Override
    public void resumeWithoutStack(Object result) {
        // The result is converted with ResultUtils.toState and handed to
        // TextFormatter.dispatchResume with the intercepted form of the completion rather than
        // resumed inline.
        TextFormatter.dispatchResume(TraceHelper.interceptedContinuation(this.completion), ResultUtils.toState(result));
    }

    @Override
    public void resumeCompletion(Object result) {
        // Unlike resumeWithoutStack, this resumes the completion directly on the current call.
        this.completion.resumeWith(ResultUtils.toState(result));
    }
}
