/*
 * Holds the suspended state of a FlowEmitter.emit call and resumes it: invokeSuspend stores the
 * delivered result, sets the sign bit of label, and calls emit again with itself and a null value.
 */
package unnamed;

public final class EmitContinuation extends SuspendContinuation {
    public FlowEmitter L$0;
    public Object result;
    public int label;
    public Object L$1;
    public final FlowEmitter this$0;

    public EmitContinuation(FlowEmitter emitter, ContinuationRef completion) {
        super(completion);
        this.this$0 = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing in Integer.MIN_VALUE keeps the low bits of label, which mark the resume point,
        // and flags that emit is being re-entered.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.emit(null, this);
    }
}
