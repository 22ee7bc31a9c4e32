/*
 * Exposes a WaitQueue as a listenable future while holding its OwnerRef only weakly. Calls to
 * addListener, get, isDone and toString go straight to the queue. setFailure installs a
 * FailedFuture only if the queue's value is still null and then completes the queue. A cancel that
 * succeeds also clears the owner's tag and future and sets its cancellationFuture to null.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureWrapper implements ListenableFutureLite {
    public final WaitQueue delegate = new WaitQueue(this);
    public final WeakReference owner;

    public FutureWrapper(OwnerRef ownerRef) {
        this.owner = new WeakReference(ownerRef);
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.delegate.addListener(runnable, executor);
    }

    public final void setFailure(Throwable th) {
        FailedFuture failedFuture = new FailedFuture(th);
        TimeUtils helper = FutureSupport.atomicHelper;
        WaitQueue waitQueue = this.delegate;
        // The compare-and-set from null drops the failure once the queue already holds any
        // non-null value, such as a result or a cancellation.
        if (helper.casValue(waitQueue, null, failedFuture)) {
            FutureSupport.complete(waitQueue);
        }
    }

    @Override
    public final boolean cancel(boolean z) {
        OwnerRef ownerRef = (OwnerRef) this.owner.get();
        boolean cancel = this.delegate.cancel(z);
        // If the cancel did not take effect, or the owner has already been collected, the owner is
        // left untouched and the queue's answer is returned.
        if (!cancel || ownerRef == null) {
            return cancel;
        }
        ownerRef.tag = null;
        ownerRef.future = null;
        ownerRef.cancellationFuture.set(null);
        return true;
    }

    @Override
    public final Object get() throws InterruptedException {
        return this.delegate.get();
    }

    @Override
    public final boolean isCancelled() {
        return this.delegate.value instanceof CancelledState;
    }

    @Override
    public final boolean isDone() {
        return this.delegate.isDone();
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }

    @Override
    public final Object get(long j, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        return this.delegate.get(j, timeUnit);
    }
}
