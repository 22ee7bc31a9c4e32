/*
 * Scheduler decorator that wraps each incoming payload in a new FlowContext, with null and 0 as
 * its other arguments, before delegating collect; getData passes straight through.
 */
package unnamed;

public final class ForwardingFlow implements Scheduler {
    public final Scheduler delegate;

    public ForwardingFlow(Scheduler scheduler) {
        this.delegate = scheduler;
    }

    @Override
    public final Object collect(FlowPayload flowPayload, rr continuation) {
        FlowContext flowContext = new FlowContext(flowPayload, null, 0);
        return this.delegate.collect(flowContext, continuation);
    }

    @Override
    public final FlowData getData() {
        return this.delegate.getData();
    }
}
