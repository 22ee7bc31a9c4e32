/*
 * Lock-based implementation of the atomic steps a future needs. Each compare-and-set and each
 * take-and-tombstone runs inside synchronized on the future, so these steps are atomic with
 * respect to one another for the same future. A compare-and-set replaces value, waiters or
 * listeners only when the current field is the same reference as expect.
 */
package unnamed;

public final class FutureAtomicHelper extends AtomicHelperBase {
    @Override
    public final boolean compareAndSetValue(final FutureBase future, final Object expect, final Object update) {
        synchronized (future) {
            if (future.value == expect) {
                future.value = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final void linkHandles(final WaiterNode waiter, final WaiterNode next) {
        waiter.next = next;
    }

    @Override
    public final void bindToThread(final WaiterNode waiter, final Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final WaiterNode getHandle(final ObservableFuture future) {
        synchronized (future) {
            final WaiterNode waiters = future.waiters;
            final WaiterNode tombstone = WaiterNode.TOMBSTONE;
            if (waiters != tombstone) {
                future.waiters = tombstone;
            }
            return waiters;
        }
    }

    @Override
    public final boolean compareAndSetState(final ObservableFuture future, final ListenerNode expect, final ListenerNode update) {
        synchronized (future) {
            if (future.listeners == expect) {
                future.listeners = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean tryCompareAndSet(final FutureBase future, final WaiterNode expect, final WaiterNode update) {
        synchronized (future) {
            if (future.waiters == expect) {
                future.waiters = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final ListenerNode getSnapshot(final ObservableFuture future) {
        synchronized (future) {
            final ListenerNode listeners = future.listeners;
            final ListenerNode tombstone = ListenerNode.TOMBSTONE;
            if (listeners != tombstone) {
                future.listeners = tombstone;
            }
            return listeners;
        }
    }
}
