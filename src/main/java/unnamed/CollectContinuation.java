/*
 * Keeps the suspension state of a collect call on ErrorHandlingFlow: the resume label, the value
 * delivered on resume, and a value and emitter saved across the suspension. On resume it stores
 * the result and re-enters collect with itself as the continuation.
 */
package unnamed;

public final class CollectContinuation extends ContinuationImpl {
    public final ErrorHandlingFlow flow;
    public int label;
    public Object result;
    public Object savedValue;
    public Emitter stateHolder;

    public CollectContinuation(ErrorHandlingFlow errorHandlingFlow, Continuation continuation) {
        super(continuation);
        this.flow = errorHandlingFlow;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return this.flow.collect(null, this);
    }
}
