/*
 * Wraps another timeout and passes every call straight to it, returning whatever the delegate
 * returns.
 */
package unnamed;

import java.io.InterruptedIOException;

public final class ForwardingTimeout extends BaseTimeout {
    /**
     * This field is public and not final, so it can be replaced to redirect all later calls.
     */
    public BaseTimeout delegate;

    public ForwardingTimeout(BaseTimeout baseTimeout) {
        this.delegate = baseTimeout;
    }

    @Override
    public final BaseTimeout clearDeadline() {
        return this.delegate.clearDeadline();
    }

    @Override
    public final BaseTimeout clearTimeout() {
        return this.delegate.clearTimeout();
    }

    @Override
    public final long timeoutNanos() {
        return this.delegate.timeoutNanos();
    }

    @Override
    public final BaseTimeout deadlineNanoTime(long j) {
        // The setters return the delegate's result rather than this wrapper, so chained calls
        // continue on whatever the delegate returned.
        return this.delegate.deadlineNanoTime(j);
    }

    @Override
    public final boolean hasDeadline() {
        return this.delegate.hasDeadline();
    }

    @Override
    public final void throwIfReached() throws InterruptedIOException {
        this.delegate.throwIfReached();
    }

    @Override
    public final BaseTimeout timeout(long j) {
        return this.delegate.timeout(j);
    }
}
