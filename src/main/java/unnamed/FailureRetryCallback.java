/*
 * When one child fails, tries to hand the parent's completion wait on to the next child. If no
 * child takes it, the state's list is closed, the next child is looked up again, and only then is
 * the state finalized.
 */
package unnamed;

public final class FailureRetryCallback extends DisposableBase {
    public final JobController parent;
    public final FinishingState state;
    public final ChildNode child;
    public final Object proposedUpdate;

    public FailureRetryCallback(JobController parent, FinishingState state, ChildNode child, Object proposedUpdate) {
        this.parent = parent;
        this.state = state;
        this.child = child;
        this.proposedUpdate = proposedUpdate;
    }

    @Override
    public final boolean isCancellable() {
        return false;
    }

    @Override
    public final void onFailure(Throwable t) {
        // If tryWaitForChild returns true, the next child now carries the wait and nothing more
        // happens here.
        ChildNode continuation = JobController.nextChild(this.child);
        if (continuation == null || !this.parent.tryWaitForChild(this.state, continuation, this.proposedUpdate)) {
            // After closing the list with marker 2, the search is repeated. Only when this second
            // attempt also fails is the state finalized with proposedUpdate and passed to
            // afterCompletion.
            this.state.list.close(new ClosedMarker(2), 2);
            continuation = JobController.nextChild(this.child);
            if (continuation == null || !this.parent.tryWaitForChild(this.state, continuation, this.proposedUpdate)) {
                this.parent.afterCompletion(this.parent.finalizeState(this.state, this.proposedUpdate));
            } else {
                return;
            }
        }
    }
}
