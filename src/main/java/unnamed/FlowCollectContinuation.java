/*
 * Holds the suspended state of one emit call on an EmittingCollector. On resume it stores the
 * result, sets the sign bit of label and calls collector.emit(null, this) again with itself as the
 * continuation.
 */
package unnamed;

public final class FlowCollectContinuation extends ContinuationImpl {
    public final EmittingCollector collector;
    public int label;
    public EmittingCollector owner;
    public Object result;
    public Object savedValue;

    public FlowCollectContinuation(EmittingCollector collector, Continuation continuation) {
        super(continuation);
        this.collector = collector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
