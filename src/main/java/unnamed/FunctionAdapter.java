/*
 * Adapts one of four target kinds to a three-argument callback, choosing the behaviour from the
 * kind code fixed at construction. Kind 0 builds a select handle, and kinds 1 to 3 run a handler,
 * unlock a lock or release a pool, then return the unit value.
 */
package unnamed;

public final class FunctionAdapter implements Callback3 { // callback taking three arguments

    public final int kind;
    public final Object target;

    public FunctionAdapter(int type, Object target) {
        this.kind = type;
        this.target = target;
    }

    /**
     * The waiter argument is not stored; this form always builds kind 2 with the lock as its
     * target.
     */
    public FunctionAdapter(LockImpl lock, LockWaiter waiter) {
        this.kind = 2;
        this.target = lock;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int kind = this.kind;
        // Every branch except kind 0 returns this unit value as its result.
        UnitValue result = UnitValue.VALUE;
        Object target = this.target;
        switch (kind) {
            // Kind 0 builds a SelectHandle from the third argument, the source and the first
            // argument cast to Selector; the second argument is ignored.
            case 0: {
                ChannelSource source = (ChannelSource) target;
                Selector selector = (Selector) p1;
                return new SelectHandle(p3, source, selector);
            }
            // Kind 1 passes the first argument, cast to Throwable, to the handler; the third
            // argument is cast but not used.
            case 1: {
                ResumeHandler handler = (ResumeHandler) target;
                Throwable error = (Throwable) p1;
                ServiceContainer context = (ServiceContainer) p3;
                handler.invoke(error);
                return result;
            }
            case 2: {
                LockImpl lock = (LockImpl) target;
                Throwable error = (Throwable) p1;
                UnitValue value = (UnitValue) p2;
                ServiceContainer context = (ServiceContainer) p3;
                // The owner field is cleared through the shared updater before unlock is called
                // with a null owner.
                LockImpl.ownerUpdater.set(lock, null);
                lock.unlock(null);
                return result;
            }
            // Any kind other than 0, 1 or 2 treats the target as a PermitPool and calls release on
            // it, ignoring all three arguments apart from their casts.
            default: {
                PermitPool pool = (PermitPool) target;
                Throwable error = (Throwable) p1;
                UnitValue value = (UnitValue) p2;
                ServiceContainer context = (ServiceContainer) p3;
                pool.release();
                return result;
            }
        }
    }
}
