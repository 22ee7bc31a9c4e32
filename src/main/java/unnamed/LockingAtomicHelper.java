/*
 * Provides compare-and-set on a FutureNode's value, listeners and waiters by synchronizing on the
 * node, so each check-and-assign is atomic with respect to any other call that locks the same
 * node. putNext and putThread are plain field writes on a ListenerNode and take no lock.
 */
package unnamed;

public final class LockingAtomicHelper extends CasHelper {
    @Override
    public final boolean casListeners(FutureNode futureNode, WaiterNode waiterNode, WaiterNode waiterNode2) {
        synchronized (futureNode) {
            // The check uses reference comparison (!=), so an equal but distinct object counts as
            // a mismatch and the swap fails.
            if (futureNode.listeners != waiterNode) {
                return false;
            }
            futureNode.listeners = waiterNode2;
            return true;
        }
    }

    @Override
    public final boolean casValue(FutureNode futureNode, Object obj, Object obj2) {
        synchronized (futureNode) {
            if (futureNode.value != obj) {
                return false;
            }
            futureNode.value = obj2;
            return true;
        }
    }

    @Override
    public final boolean casWaiters(FutureNode futureNode, ListenerNode listenerNode, ListenerNode listenerNode2) {
        synchronized (futureNode) {
            if (futureNode.waiters != listenerNode) {
                return false;
            }
            futureNode.waiters = listenerNode2;
            return true;
        }
    }

    @Override
    public final void putNext(ListenerNode listenerNode, ListenerNode listenerNode2) {
        listenerNode.next = listenerNode2;
    }

    @Override
    public final void putThread(ListenerNode listenerNode, Thread thread) {
        listenerNode.thread = thread;
    }
}
