/*
 * Continuation frame for emitAllFrom: it stores the resumed result, sets the top bit of label and
 * re-enters emitAllFrom with only this frame.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public FlowSink source;
    public ChannelSource handler;
    public ChannelCursor owner;
    public boolean finished;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return CharUtils.emitAllFrom(null, null, false, this);
    }

    public SuspendContinuation(CoroutineContinuation continuation) {
        super(continuation);
    }
}
