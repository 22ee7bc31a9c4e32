/*
 * Future that forwards to a DelegateFuture built with this wrapper and holds its CompleterHandle
 * owner only weakly, so the future does not keep the owner alive. Most calls pass straight
 * through. cancel also clears the owner's callback and pending fields and sets its result to null,
 * but only when cancellation succeeds and the owner is still reachable.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class WeakOwnerFuture implements Result {

    public final DelegateFuture delegate = new DelegateFuture( this );
    public final WeakReference ownerRef;

    public WeakOwnerFuture(CompleterHandle owner) {
        this.ownerRef = new WeakReference<>( owner );
    }

    @Override
    public final void addListener(Runnable listener, Executor executor) {
        delegate.addListener( listener, executor );
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Once cancelled, release the owner's references
        CompleterHandle owner = (CompleterHandle) ownerRef.get();
        // If the owner has already been collected, ownerRef yields null and only the delegate is
        // cancelled.
        boolean cancelled = delegate.cancel( mayInterruptIfRunning );
        if (cancelled && owner != null) {
            owner.callback = null;
            owner.pending = null;
            owner.result.setValue( null );
        }
        return cancelled;
    }

    @Override
    public final Object get() throws InterruptedException {
        return delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        return delegate.get( timeout, unit );
    }

    @Override
    public final boolean isCancelled() {
        // Reads the delegate's stored value for a CancelledState instead of asking the delegate.
        return delegate.value instanceof CancelledState;
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }
}
